/*
 * Stand-in for Google sign-in's GoogleSignIn: the client, and the signed-in account read from the
 * intent that answered the sign-in intent. That intent carries the account as the Parcelable extra
 * EXTRA_ACCOUNT; without it the sign-in failed (cancelled), and without an intent it is an error.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The action of the sign-in intent (stand-in). */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The result intent's extra holding the GoogleSignInAccount (stand-in). */
    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInResult result = result(data);
        if (result == null) return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        if (result.isSuccess()) return Tasks.forResult(result.getSignInAccount());
        return Tasks.forException(new ApiException(result.getStatus()));
    }

    static GoogleSignInResult result(Intent data) {
        if (data == null) return null;
        GoogleSignInAccount account = data.getParcelableExtra(EXTRA_ACCOUNT);
        return new GoogleSignInResult(account, account != null ? Status.RESULT_SUCCESS : new Status(12501, "SIGN_IN_CANCELLED"));
    }
}
