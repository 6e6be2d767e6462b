/*
 * Stand-in for Google sign-in's GoogleSignInApi: reads the result of the sign-in intent.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
    /** The sign-in result carried by the intent that answered the sign-in intent, or null without one. */
    default GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return GoogleSignIn.result(data);
    }
}
