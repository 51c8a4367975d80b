/*
 * Receives Xiaomi push callbacks. Tapping a notification parses the message content as JSON and
 * loads the app activity with it under "data". A successful register command rebroadcasts the
 * client id, tagged as xiaomi. Pass-through messages and other command results are ignored.
 */
package com.dorrelia.push.xiaomi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorrelia.push.Constants;
import com.dorrelia.push.PushPlugin;
import com.dorrelia.push.Utilities;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        // The content must be a JSON object. Otherwise the exception is printed and logged, and no
        // activity is loaded.
        String content = message.getContent();
        try {
            JSONObject json = new JSONObject(content);
            JSONObject paras = new JSONObject();
            paras.put("data", json);
            Utilities.loadActivity(context, paras);
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.w(Constants.TAG, ex);
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if ("register".equals(message.getCommand())) {
            // result code 0 means success
            if (message.getResultCode() == 0L) {
                List<String> arguments = message.getCommandArguments();
                // The first command argument is taken as the client id. With no arguments, the
                // broadcast carries a null id.
                String clientId = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
                // This uses the same action string as the Getui receiver, so receivers for that
                // action get ids from either provider, told apart by clientType.
                Intent broadcast = new Intent(PushPlugin.class.getPackage().getName());
                broadcast.putExtra("clientType", "xiaomi");
                broadcast.putExtra("clientId", clientId);
                context.getApplicationContext().sendBroadcast(broadcast);
            }
        }
    }
}
