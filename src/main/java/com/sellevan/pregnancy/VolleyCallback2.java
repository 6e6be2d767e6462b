/*
 * Receives a raw string response, which SListener2 forwards here.
 */
package com.sellevan.pregnancy;

public interface VolleyCallback2 {
    void onSuccess(String result);
}
