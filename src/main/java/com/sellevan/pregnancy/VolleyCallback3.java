/*
 * Receives a JSONObject response, which SListener3 forwards here.
 */
package com.sellevan.pregnancy;

import org.json.JSONObject;

public interface VolleyCallback3{
    void onSuccess(JSONObject result);
}
