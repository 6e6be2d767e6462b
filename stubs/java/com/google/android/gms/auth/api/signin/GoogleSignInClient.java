/*
 * Stand-in for Google sign-in's GoogleSignInClient: hands out the sign-in intent (action
 * GoogleSignIn.ACTION_SIGN_IN, answered by whoever answers it) and signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("requestEmail", options.email);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
