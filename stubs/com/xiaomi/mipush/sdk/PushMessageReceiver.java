/*
 * Stand-in for the MiPush SDK's PushMessageReceiver (see MiPushClient): turns the SDK's broadcasts
 * into calls on the app's subclass. Extra "type" is "register" (with "resultCode" and "arguments")
 * or "click" (with "content").
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("register".equals(type)) {
            String[] arguments = intent.getStringArrayExtra("arguments");
            onReceiveRegisterResult(context, new MiPushCommandMessage("register",
                    intent.getLongExtra("resultCode", -1L), arguments == null ? null : Arrays.asList(arguments)));
        } else if ("click".equals(type)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent.getStringExtra("content")));
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
