/*
 * Bridges a push backend to the Cordova page through one long-lived callback. pluginInitialize
 * picks a provider from a system-property check, registers a one-shot receiver for the client-id
 * broadcast, starts the provider and inspects the launch intent for a tapped notification.
 * onNewIntent does the same for later taps. The JavaScript initialize action supplies the callback
 * and tags, while the client id arrives through PushReceiver, PushHandler and onGetClientId.
 * PushNotificationHandler holds both halves and queues notifications until the callback and the
 * client id are both present, then sends the client message followed by the queue.
 */
package com.dorrelia.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPlugin extends CordovaPlugin {
    private PushNotificationHandler handler = null;

    public PushPlugin() {
        super();
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        PushProvider provider;
        // Utilities.isMIUI checks build properties; if those could not be read, the else provider
        // is chosen.
        if (Utilities.isMIUI()) {
            provider = new com.dorrelia.push.xiaomi.PushProvider(this.cordova.getActivity().getApplicationContext());
        }
        else {
            provider = new com.dorrelia.push.getui.PushProvider(this.cordova.getActivity().getApplicationContext());
        }
        handler = new PushNotificationHandler(provider);
        BroadcastReceiver receiver = new PushReceiver(this);
        IntentFilter filter = new IntentFilter(PushPlugin.class.getPackage().getName());
        Context appContext = this.cordova.getActivity().getApplicationContext();
        // RECEIVER_NOT_EXPORTED, available from Tiramisu, keeps other apps from delivering to this
        // receiver; older levels use the flagless overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }

        // Starting the provider after the receiver is registered means a client-id broadcast sent
        // during startup finds a listener.
        provider.initialize();

        Intent intent = cordova.getActivity().getIntent();
        // Covers a cold start from a notification tap, where the extras sit on the activity's
        // original intent.
        handleIntent(intent, true);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Taps on a notification while the activity is alive arrive here because Utilities builds
        // its intents with CLEAR_TOP and SINGLE_TOP.
        handleIntent(intent, false);
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;

        if ("initialize".equals(action)) {
            // Tags are optional: a missing or non-array first argument gives an empty array, so
            // the client message always carries a tags array.
            JSONArray jsonTags = args.optJSONArray(0);
            String[] tags;
            if (jsonTags==null) {
                tags = new String[0];
            } else {
                tags = new String[jsonTags.length()];
                for (int i = 0; i < tags.length; ++i) {
                    tags[i] = jsonTags.getString(i);
                }
            }
            // No result is sent here. The callback is kept and later receives the client and
            // notification messages, each with keepCallback.
            handler.setCordovaCallbackContext(callbackContext, tags);
        } else if ("goBack".equals(action)) {
            // Success is sent before the back navigation is posted to the main thread, as execute
            // runs on the bridge thread.
            callbackContext.success();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = PushPlugin.this.cordova.getActivity();
                    // Pops one fragment back-stack entry if there is one. With nothing to pop, the
                    // activity itself is finished, with its exit transition where supported.
                    if (!activity.getFragmentManager().popBackStackImmediate()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            activity.finishAfterTransition();
                        } else {
                            activity.finish();
                        }
                    }
                }
            });
        } else {
            ret = super.execute(action, args, callbackContext);
        }

        return ret;
    }
    @Override
    public void onReset() {
        super.onReset();
        // Dropping the callback on page reset makes later notifications queue until the reloaded
        // page calls initialize again.
        handler.setCordovaCallbackContext(null, null);
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only intents that carry extras and whose action is ACTION_NOTIFICATION are used. The
     * notification extra is the JSON string Utilities stored, and parse errors are logged and
     * dropped.
     */
    private void handleIntent(Intent intent, boolean initial) {
        Bundle bundle = intent.getExtras();
        if (bundle!=null) {
            if (Constants.ACTION_NOTIFICATION.equals(intent.getAction())) {
                String notification = bundle.getString("notification");
                try {
                    JSONObject json = new JSONObject(notification);
                    handler.handleNotification(json);
                } catch (JSONException ex) {
                    Log.w(Constants.TAG, ex);
                }
            }
        }
    }

    private void onGetClientId(String clientType, String clientId) {
        handler.handleClientId(clientType, clientId);
    }

    /**
     * All public methods are synchronized, so the receiver path and the bridge thread cannot
     * interleave updates to the callback, the client id and the queue.
     */
    static class PushNotificationHandler {
        private PushProvider provider;
        private CallbackContext callbackContext = null;
        private ArrayList<JSONObject> pending = new ArrayList<JSONObject>();
        private String clientType = null;
        private String clientId = null;
        private String[] tags = null;

        PushNotificationHandler(PushProvider provider) {
            this.provider = provider;
        }

        public synchronized void setCordovaCallbackContext(CallbackContext callbackContext, String[] tags) {
            this.callbackContext = callbackContext;
            this.tags = tags;
            tryReady();
        }

        public synchronized void handleClientId(String clientType, String clientId)
        {
            this.clientType = clientType;
            this.clientId = clientId;
            tryReady();
        }

        public synchronized void handleNotification(JSONObject data) {
            if ((callbackContext==null) || (clientId==null)) {
                pending.add(data);
            }
            else {
                doSendNotification(data);
            }
        }

        /**
         * Runs after every callback or client-id update, so a repeated initialize call resends the
         * client message and calls setTags with the new tags.
         */
        private void tryReady() {
            if ((callbackContext!=null) && (clientId!=null))
            {
                provider.setTags(tags);
                doSendClientId(clientType, clientId);
                // Both fields are non-null here, so each handleNotification call goes straight to
                // doSendNotification and never appends to the list being iterated.
                for (JSONObject j : pending) {
                    handleNotification(j);
                }
                pending.clear();
            }
        }

        private void doSendNotification(JSONObject data) {
            try {
                // The incoming object is modified in place, gaining action notification-click so
                // the page can tell it apart from the client message.
                data.put("action", "notification-click");
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        private void doSendClientId(String clientType, String clientId) {
            try {
                JSONObject message = new JSONObject();
                message.put("action", "client");
                message.put("clientType", clientType);
                message.put("clientId", clientId);
                // tags is never null here, because onReset clears it only together with
                // callbackContext, which stops tryReady from reaching this call.
                message.put("tags", new JSONArray(tags));

                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    static class PushHandler extends Handler {
        /**
         * Held weakly so a queued message doesn't keep the plugin alive; if the plugin has been
         * collected, the message is a no-op.
         */
        WeakReference<PushPlugin> owner;
        PushHandler(PushPlugin owner) {
            super();
            this.owner = new WeakReference<PushPlugin>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PushPlugin owner;
            if ((owner = this.owner.get())==null) {
                return;
            }
            switch (msg.what) {
                // client id received from the push service
                case 10002: {
                    // The receiver packs clientType, then clientId, into a two-element array.
                    String[] data = (String[]) msg.obj;
                    owner.onGetClientId(data[0], data[1]);
                    break;
                }
            }
        }

    }

    static class PushReceiver extends BroadcastReceiver {
        PushHandler handler;
        PushPlugin owner;
        PushReceiver(PushPlugin owner)
        {
            super();
            this.owner = owner;
            this.handler = new PushHandler(owner);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String clientType = bundle.getString("clientType");
            String clientId = bundle.getString("clientId");
            Message msg = handler.obtainMessage(10002, new String[]{clientType, clientId});
            handler.sendMessage(msg);
            // After the first broadcast the receiver drops its handler and unregisters itself, so
            // later client-id broadcasts are not processed.
            handler = null;
            context.getApplicationContext().unregisterReceiver(this);
        }
    }
}
