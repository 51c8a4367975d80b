/*
 * Helpers for the push code: detecting the device's system build from its build properties, and
 * turning a notification payload into an activity launch. Both showNotification and loadActivity
 * target the app's launcher activity with action ACTION_NOTIFICATION and the payload as a JSON
 * string extra, which PushPlugin.handleIntent parses. showNotification wraps that intent in a
 * posted notification, while loadActivity fires it immediately.
 */
package com.dorrelia.push;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.json.JSONObject;

public class Utilities {
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_EMUI_VERSION_CODE = "ro.build.version.emui";

    /**
     * Filled once at class load from build.prop in the system root. If reading fails it stays
     * empty, and every property check returns false.
     */
    private static final Properties properties = new Properties();

    static {
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(in);
        } catch (IOException ex) {
            ex.printStackTrace();
            Log.e(Constants.TAG, ex.getMessage(), ex);
        }
    }

    /**
     * True only when every key is present. Values are ignored, and a call with no keys returns
     * true.
     */
    private static Boolean isPropertiesExist(String ...keys)
    {
        for (String key : keys) {
            if (!properties.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public static Boolean isEMUI() {
        return isPropertiesExist(KEY_EMUI_VERSION_CODE);
    }

    public static Boolean isMIUI() {
        // Both the version-code key and the version-name key must exist.
        return isPropertiesExist(KEY_MIUI_VERSION_CODE, KEY_MIUI_VERSION_NAME);
    }

    public static void showNotification(Context context, String msgId, String title, String content, boolean defaultSound, JSONObject data) {
        Intent intent = null;
        PendingIntent contentIntent = null;
        Notification notification = null;
        Builder builder = null;
        NotificationManager notificationManager = null;

        {
            String packageName = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            intent = new Intent();
            intent.setComponent(launchIntent.getComponent());
            intent.setAction(Constants.ACTION_NOTIFICATION);
            // PendingIntent matching compares the type, so a per-message type keeps two
            // notifications from sharing one PendingIntent; if they shared one,
            // FLAG_UPDATE_CURRENT would overwrite the first one's extras.
            intent.setType("application/x-nothing-but-make-intents-different-" + msgId);
            intent.putExtra("notification", data.toString());
            // If the launcher activity is already on top, it receives the intent through
            // onNewIntent instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new Builder(context);

            // Without the default sound, subtracting DEFAULT_SOUND from DEFAULT_ALL clears that bit,
            // so the raw "notification" resource set below is used.
            builder.setContentTitle(title).setDefaults(Notification.DEFAULT_ALL - (defaultSound ? 0 : Notification.DEFAULT_SOUND)).setContentText(content).setContentIntent(contentIntent)
                .setAutoCancel(true).setSmallIcon(context.getApplicationContext().getApplicationInfo().icon);
            if (!defaultSound) {
                // The android.resource URI points at the raw resource named notification in this
                // app's package.
                builder.setSound(Uri.parse("android.resource://" + packageName + "/raw/notification"));
            }
        }
        // build() exists only from Jelly Bean; older levels use getNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        }
        else {
            notification = builder.build();
        }

        notificationManager = (NotificationManager) context.getSystemService("notification");
        // Using msgId as the tag with id 0 means a repeated msgId replaces its earlier
        // notification, while distinct ids stack.
        notificationManager.notify(msgId, 0, notification);
    }

    public static void loadActivity(Context context, JSONObject notification) {
        Intent intent = null;
        PendingIntent contentIntent = null;
        {
            String packageName = context.getApplicationContext().getPackageName();
            PackageManager pm = context.getApplicationContext().getPackageManager();
            Intent loadIntent = pm.getLaunchIntentForPackage(packageName);
            intent = new Intent();

            intent.setComponent(loadIntent.getComponent());
            intent.setAction(Constants.ACTION_NOTIFICATION);
            intent.putExtra("notification", notification.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Unlike showNotification, there is no per-message type and the flags are 0; the
            // PendingIntent here only serves to send the intent right away.
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }
        try
        {
            // send() starts the launcher activity now; a cancelled PendingIntent is only printed.
            contentIntent.send();
        }
        catch (PendingIntent.CanceledException e)
        {
            e.printStackTrace();
        }
    }
}
