/*
 * Stand-in for the MiPush SDK's MiPushClient, which no registry reached here serves. It reaches no
 * push service: registerPush gives this app a registration id, made once and kept across starts,
 * and hands the result to the app's PushMessageReceiver by a broadcast; the topic calls keep this
 * app's topic set.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
    /** The action that the app's receiver is registered for in its manifest. */
    static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    static final String PREFERENCES = "com.xiaomi.mipush.sdk";
    static final long ERROR_INVALID_APP = 1L;

    public static void registerPush(Context context, String appId, String appKey) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", "register");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            intent.putExtra("resultCode", ERROR_INVALID_APP);
        } else {
            SharedPreferences preferences = preferences(context);
            String regId = preferences.getString("regid", null);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("regid", regId).apply();
            }
            intent.putExtra("resultCode", 0L);
            intent.putExtra("arguments", new String[] { regId });
        }
        context.sendBroadcast(intent);
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<>(topics(context));
    }

    public static void subscribe(Context context, String topic, String category) {
        Set<String> topics = topics(context);
        topics.add(topic);
        preferences(context).edit().putStringSet("topics", topics).apply();
    }

    public static void unsubscribe(Context context, String topic, String category) {
        Set<String> topics = topics(context);
        topics.remove(topic);
        preferences(context).edit().putStringSet("topics", topics).apply();
    }

    private static Set<String> topics(Context context) {
        return new HashSet<>(preferences(context).getStringSet("topics", new HashSet<String>()));
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
