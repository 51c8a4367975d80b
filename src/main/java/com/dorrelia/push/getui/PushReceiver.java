/*
 * Handles broadcasts from the Getui SDK. For a payload delivery it parses the payload as UTF-8
 * JSON and, only when its type is "notification", shows a local notification whose extras carry
 * the task id, message id and data. For a client id assignment it rebroadcasts the id, tagged as
 * getui, under an intent action equal to PushPlugin's package name.
 */
package com.dorrelia.push.getui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorrelia.push.Constants;
import com.dorrelia.push.PushPlugin;
import com.dorrelia.push.Utilities;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // A missing action key reads as 0, which matches neither branch, so the intent is ignored.
        int action = bundle.getInt("action");
        // payload message delivered
        if (action == 10001) {
            String taskId = bundle.getString("taskid");
            String messageId = bundle.getString("messageid");
            byte[] payload = bundle.getByteArray("payload");
            try {
                // A null result from an empty or whitespace-only payload skips the message. A
                // missing title, content or data key throws JSONException, which is caught below,
                // so no notification is shown.
                JSONObject json = parsePayload(payload);
                if (json != null) {
                    String type = json.getString("type");
                    if ("notification".equals(type)) {
                        String title = json.getString("title");
                        String content = json.getString("content");
                        JSONObject data = json.getJSONObject("data");
                        // Only defaultSound is optional, falling back to false; the other fields
                        // must be present.
                        boolean defaultSound = json.optBoolean("defaultSound", false);
                        JSONObject paras = new JSONObject();
                        paras.put("taskId", taskId);
                        paras.put("messageId", messageId);
                        paras.put("data", data);
                        Utilities.showNotification(context, messageId, title, content, defaultSound, paras);
                    }
                }
            } catch (Exception ex) {
                // Parse and display failures are only logged, so a malformed payload does not
                // escape onReceive.
                Log.w(Constants.TAG, ex);
            }
        // client id assigned
        } else if (action == 10002) {
            String cid = bundle.getString("clientid");
            // The action string is PushPlugin's package name, so receivers registered for that
            // action get the id.
            Intent broadcast = new Intent(PushPlugin.class.getPackage().getName());
            broadcast.putExtra("clientType", "getui");
            broadcast.putExtra("clientId", cid);
            context.getApplicationContext().sendBroadcast(broadcast);
        }
    }

    private JSONObject parsePayload(byte[] payload) throws UnsupportedEncodingException, JSONException {
        JSONObject object = null;
        if (payload != null && payload.length != 0) {
            // Trimming makes a payload of only whitespace count as empty, so parsePayload returns
            // null instead of handing a blank string to the JSONObject constructor.
            String json = new String(payload, "UTF-8").trim();
            if (json.length() != 0) {
                object = new JSONObject(json);
            }
        }
        return object;
    }
}
