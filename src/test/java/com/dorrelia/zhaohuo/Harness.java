package com.dorrelia.zhaohuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does and reaches its plugins as the JS bridge does. */
public final class Harness {
    public static ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The plugin that the activity's plugin manager gives for its config.xml name. */
    public static CordovaPlugin plugin(Activity activity, String name) {
        // CordovaActivity gives its web view the id 100.
        CordovaWebViewEngine.EngineView view = (CordovaWebViewEngine.EngineView) activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(name);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A callback context that keeps the results sent to the page. */
    public static class Callback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<>();

        public Callback() {
            super("callback", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
            notifyAll();
        }

        /** Waits up to five seconds for the n-th result, which plugins may send from another thread. */
        public synchronized PluginResult await(int n) throws InterruptedException {
            long end = System.currentTimeMillis() + 5000;
            while (results.size() < n && System.currentTimeMillis() < end) {
                wait(100);
            }
            return results.get(n - 1);
        }

        /** The n-th result, counted from 0: a kept OK message to the page. */
        public JSONObject message(int n) throws JSONException {
            PluginResult result = results.get(n);
            assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
            assertTrue(result.getKeepCallback());
            return new JSONObject(result.getMessage());
        }
    }
}
