/*
 * Adapts MiPushClient to the shared provider interface. initialize reads the app id and key from
 * the application's manifest meta-data and registers with them. setTags reconciles the currently
 * subscribed topics with the requested list.
 */
package com.dorrelia.push.xiaomi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public final class PushProvider implements com.dorrelia.push.PushProvider {
    private final Context applicationContext;

    public PushProvider(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void initialize() {
        ApplicationInfo applicationInfo = null;
        try {
            String pkgName = applicationContext.getPackageName();
            applicationInfo = applicationContext.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the trace is printed and registration is skipped
            // because applicationInfo stays null.
            e.printStackTrace();
        }
        if (applicationInfo != null) {
            String appId = applicationInfo.metaData.getString("XIAOMI_APP_ID");
            String appKey = applicationInfo.metaData.getString("XIAOMI_APP_KEY");
            MiPushClient.registerPush(applicationContext, appId, appKey);
        }
    }

    @Override
    public void setTags(String[] tags) {
        // Subscribes each requested tag that is not yet a topic, then unsubscribes each topic
        // missing from tags. For example, old [a, b] and tags [b, c] subscribes c, unsubscribes a
        // and leaves b alone. oldTags is not updated inside the loop, so a repeated tag is
        // subscribed once per repeat.
        List<String> oldTags = MiPushClient.getAllTopic(applicationContext);
        for (String tag : tags) {
            if (oldTags.indexOf(tag) < 0) {
                MiPushClient.subscribe(applicationContext, tag, null);
            }
        }
        for (String old : oldTags) {
            if (indexOf(tags, old) < 0) {
                MiPushClient.unsubscribe(applicationContext, old, null);
            }
        }
    }

    /**
     * Linear search by equals that returns the first matching index or -1.
     */
    private int indexOf(String[] arr, String item) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }
}
