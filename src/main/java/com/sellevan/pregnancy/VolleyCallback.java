/*
 * Receives a JSONArray on success, or a string on failure.
 */
package com.sellevan.pregnancy;

import org.json.JSONArray;

public interface VolleyCallback{
    void onSuccess(JSONArray result);
    void onFailed(String result);
}
