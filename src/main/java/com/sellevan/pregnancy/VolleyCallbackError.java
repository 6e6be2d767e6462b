/*
 * Receives a VolleyError, which SListenerError delivers through onSuccess.
 */
package com.sellevan.pregnancy;

import com.android.volley.VolleyError;

public interface VolleyCallbackError {
    void onSuccess(VolleyError result);
}
