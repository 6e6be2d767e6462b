/*
 * Offers a reflective way to empty Android's static TextLine cache, plus Volley listener adapters
 * that hold the calling Activity and callback only through weak references. Each listener reads
 * both referents when Volley delivers a result and forwards it to the callback's onSuccess only if
 * both are still reachable; otherwise the result is dropped silently. SStringRequest pairs an
 * SListener2 and an SListenerError with a caller-supplied parameter map. Because only weak
 * references are kept, callers must hold the callback strongly elsewhere, or it may be collected
 * before the response arrives.
 */
package com.sellevan.pregnancy;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    // Reflective handle to the static TextLine.sCached array, or null if unavailable
    public static final Field TEXT_LINE_CACHED;

    static {
        // A local temporary lets the final static field be assigned exactly once, leaving it null
        // when the lookup throws.
        Field tmp = null;
        try {
            // The field is not public, so setAccessible is required before it can be read.
            tmp = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            tmp.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        TEXT_LINE_CACHED = tmp;
    }

    // Clears every slot of the cached TextLine array
    public static void clearTextLineCache() {
        // A null handle means the lookup failed at class load, so clearing becomes a no-op.
        if (TEXT_LINE_CACHED == null) return;
        Object cached = null;
        try {
            // The null receiver works because the field is static; any access failure leaves
            // cached null and ends the method.
            cached = TEXT_LINE_CACHED.get(null);
        } catch (Exception ignore) { }
        if (cached == null) return;
        // The array is accessed through java.lang.reflect.Array because its element type is not
        // visible here; with three slots, indices 0, 1 and 2 are each set to null.
        int length = Array.getLength(cached);
        for (int i = 0; i < length; i++) {
            Array.set(cached, i, null);
        }
    }

    /**
     * Volley reads the stored map through getParams when it builds the request body.
     */
    public static class SStringRequest extends StringRequest {
        public Map<String, String> params;
        public SStringRequest(int method, String url, SListener2 sListener2, SListenerError sListenerError, Map<String,String> params) {
            super(method, url, sListener2, sListenerError);
            this.params = params;
        }
        /**
         * Returns the map passed to the constructor, without copying it, so later changes to that
         * map by the caller are visible to Volley.
         */
        @Override
        public Map<String,String> getParams() {
            return params;
        }
    }

    /**
     * Delivers JSONArray responses to a VolleyCallback; it never calls onFailed.
     */
    public static class SListener implements Response.Listener<JSONArray> {
        public final WeakReference<Activity> activityWeakReference;
        public final WeakReference<VolleyCallback> callbackWeakReference;

        public SListener(Activity activity, VolleyCallback callback) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.callbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        public void onResponse(JSONArray response) {
            Activity activity = activityWeakReference.get();
            VolleyCallback callback = callbackWeakReference.get();
            // The activity is fetched only to test that it is still alive; a collected activity or
            // callback suppresses delivery.
            if (activity == null || callback == null) {
                return;
            }
            callback.onSuccess(response);
        }
    }

    public static class SListener2 implements Response.Listener<String> {
        public final WeakReference<Activity> activityWeakReference;
        public final WeakReference<VolleyCallback2> callbackWeakReference;

        public SListener2(Activity activity, VolleyCallback2 callback) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.callbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        public void onResponse(String response) {
            Activity activity = activityWeakReference.get();
            VolleyCallback2 callback = callbackWeakReference.get();
            if (activity == null || callback == null) {
                return;
            }
            callback.onSuccess(response);
        }
    }

    public static class SListener3 implements Response.Listener<JSONObject> {
        public final WeakReference<Activity> activityWeakReference;
        public final WeakReference<VolleyCallback3> callbackWeakReference;
        public SListener3(Activity activity, VolleyCallback3 callback) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.callbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        public void onResponse(JSONObject response) {
            Activity activity = activityWeakReference.get();
            VolleyCallback3 callback = callbackWeakReference.get();
            if (activity == null || callback == null) {
                return;
            }
            callback.onSuccess(response);
        }
    }

    /**
     * Forwards Volley errors to the callback's onSuccess, guarded by the same liveness check as
     * the response listeners.
     */
    public static class SListenerError implements Response.ErrorListener {
        public final WeakReference<Activity> activityWeakReference;
        public final WeakReference<VolleyCallbackError> callbackWeakReference;
        public SListenerError(Activity activity, VolleyCallbackError callback) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.callbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        public void onErrorResponse(VolleyError response) {
            Activity activity = activityWeakReference.get();
            VolleyCallbackError callback = callbackWeakReference.get();
            if (activity == null || callback == null) {
                return;
            }
            callback.onSuccess(response);
        }
    }
}
