/*
 * Exposes the device's contacts to Cordova. Every call to execute, whatever its action, ends with
 * one result: a success holding a flat JSON array of name and number strings, or an error if
 * read-contacts permission is refused. When permission is missing, the callback is parked under a
 * fresh request code. onRequestPermissionResult later releases it and either runs the same load or
 * sends the denial.
 */
package com.dorrelia.cordova.contacts;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.Hashtable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ContactPlugin extends CordovaPlugin {
    /**
     * Pending permission requests keyed by request code. Each entry is removed when its result
     * arrives, so two overlapping calls each get their own answer.
     */
    private Hashtable<Integer, CallbackContext> callbackContexts = new Hashtable<Integer, CallbackContext>();
    private int requestCodeSeed = 0;
    public static final int PERMISSION_DENIED_ERROR = 20;
    public static final String READ = Manifest.permission.READ_CONTACTS;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        if (!PermissionHelper.hasPermission(this, READ)) {
            // Pre-incrementing makes the codes start at 1 and differ for every request this
            // instance makes.
            int rc = ++this.requestCodeSeed;
            this.callbackContexts.put(rc, callbackContext);
            PermissionHelper.requestPermission(this, rc, READ);
        }
        else
        {
            all(callbackContext);
        }
        return true;
    }
    private void all(final CallbackContext callbackContext) {
        // Loading runs on Cordova's thread pool so the content queries stay off the calling
        // thread, and success is sent from that worker.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                callbackContext.success( new JSONArray(ContactsLoader.all(cordova.getActivity())));
            }
        });
    }
    /**
     * processes the result of permission request
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        PluginResult result;
        // An empty results array means the request was cancelled, so it counts as denied.
        boolean hasPermission = grantResults.length > 0;
        CallbackContext callbackContext = this.callbackContexts.remove(requestCode);

        //Check for permission denial
        for (int grantResult : grantResults) {
            // Any single denied entry fails the whole request.
            hasPermission = hasPermission && (grantResult == PackageManager.PERMISSION_GRANTED);
        }

        if(hasPermission)
        {
            all(callbackContext);
        }
        else {
            //Create plugin result with permission denied error
            result = new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR);
            callbackContext.sendPluginResult(result);
        }
    }

}
