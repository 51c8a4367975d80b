/*
 * Shared strings for the push code: a log tag and a notification intent action derived from
 * PushPlugin's package, plus short identifier and key strings.
 */
package com.dorrelia.push;

public final class Constants {
    public static final String TAG = PushPlugin.class.getPackage().getName();
    public static final String ACTION_NOTIFICATION = PushPlugin.class.getPackage().getName() + ".notification";

    public static final String GETUI = "getui";
    public static final String XIAOMI = "xiaomi";

    public static final String PUSH_TYPE_NOTIFICATION = "notification";
    public static final String PUSH_TYPE = "type";
}
