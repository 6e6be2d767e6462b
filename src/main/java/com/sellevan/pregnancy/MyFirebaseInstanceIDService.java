/*
 * Firebase instance-ID service whose token-refresh callback calls into FirebaseInstanceId;
 * sendRegistrationToServer is never called here.
 */
package com.sellevan.pregnancy;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String TAG = "MyFirebaseIIDService";

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId.getInstance().getToken();
    }

    private void sendRegistrationToServer(String token) {
    }
}
