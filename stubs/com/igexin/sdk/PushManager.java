/*
 * Stand-in for the Getui push SDK's PushManager, which no registry reached here serves. It reaches
 * no push service: initialize gives this app a client id, made once and kept across starts, and
 * hands it to the app's receiver as the SDK does; setTag keeps the tag names for the app.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class PushManager {
    /** The action that the app's receiver is registered for in its manifest. */
    static final String ACTION = "com.igexin.sdk.action.PUSH";
    static final String PREFERENCES = "com.igexin.sdk";
    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String clientId = preferences.getString("clientid", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientid", clientId).apply();
        }
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", 10002);
        intent.putExtra("clientid", clientId);
        context.sendBroadcast(intent);
    }

    public void setTag(Context context, Tag[] tags, String sn) {
        Set<String> names = new LinkedHashSet<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putStringSet("tags", names).apply();
    }
}
