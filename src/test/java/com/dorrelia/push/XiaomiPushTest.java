/*
 * Exercises PushPlugin's Xiaomi side, com.dorrelia.push.xiaomi.PushProvider, with the stub
 * MiPushClient. register has the registration result relayed to the page through PushPlugin's
 * receiver, then reads the "client" message from "initialize". click sends the app's MiPush
 * receiver a click broadcast and returns the activity it started, which is then delivered to the
 * running activity like a tap. setUp starts MainActivity, so PushPlugin's start has already made a
 * Getui client id before any of this.
 */
package com.dorrelia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrelia.zhaohuo.Harness;
import com.dorrelia.zhaohuo.MainActivity;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The MiPush provider and receiver, run directly: this machine is not MIUI. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPushTest {
    private Application application;
    private ActivityController<MainActivity> controller;
    private PushPlugin plugin;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        controller = Harness.start(null);
        // The cast is needed because the test uses the concrete PushPlugin to build its
        // PushReceiver.
        plugin = (PushPlugin) Harness.plugin(controller.get(), "PushPlugin");
    }

    /** Registers with MiPush while PushPlugin's receiver listens, as its start does on MIUI. */
    private JSONObject register() throws Exception {
        // The receiver is registered before the provider initializes and before idle runs the
        // looper, so the result relayed on "com.dorrelia.push" has a listener when it is
        // delivered.
        application.registerReceiver(new PushPlugin.PushReceiver(plugin), new IntentFilter("com.dorrelia.push"), Context.RECEIVER_NOT_EXPORTED);
        new com.dorrelia.push.xiaomi.PushProvider(application).initialize();
        // Delivers the stub's register broadcast and whatever the app's receiver sends on from it.
        Harness.idle();
        Harness.Callback callback = new Harness.Callback();
        plugin.execute("initialize", "[]", callback);
        return callback.message(0);
    }

    @Test
    public void registrationGivesThePageTheXiaomiId() throws Exception {
        JSONObject client = register();
        assertEquals("xiaomi", client.getString("clientType"));
        // The page gets the registration id that the stub stored under "regid".
        assertEquals(application.getSharedPreferences("com.xiaomi.mipush.sdk", Context.MODE_PRIVATE).getString("regid", null),
                client.getString("clientId"));
    }

    @Test
    public void aFailedRegistrationSendsNoId() throws Exception {
        // With XIAOMI_APP_KEY gone from the app's meta-data, registration fails, and the page
        // keeps the Getui client type.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove("XIAOMI_APP_KEY");
        assertEquals("getui", register().getString("clientType"));
    }

    @Test
    public void setTagsMakesTheTopicsEqualToTheTags() {
        // Starts with one topic to drop ("old") and one to keep ("a").
        MiPushClient.subscribe(application, "old", null);
        MiPushClient.subscribe(application, "a", null);
        new com.dorrelia.push.xiaomi.PushProvider(application).setTags(new String[] { "a", "b" });
        // Compared as sets, because the stub keeps topics in a HashSet: "old" is removed, "b" is
        // added and "a" is kept.
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(MiPushClient.getAllTopic(application)));
    }

    /** Delivers a notification click to the app's receiver as the MiPush SDK does. */
    private Intent click(String content) {
        // Cleared first, so a click that opens nothing returns null rather than an earlier
        // activity.
        shadowOf(application).clearNextStartedActivities();
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(application.getPackageName());
        intent.putExtra("type", "click");
        intent.putExtra("content", content);
        application.sendBroadcast(intent);
        Harness.idle();
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void aClickWithJsonContentReachesThePage() throws Exception {
        // Content that is not JSON opens nothing.
        assertNull(click("not json"));

        Intent opened = click("{\"job\":7}");
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The opened intent is handed to the running activity, and initialize then gets the click
        // after the "client" message.
        controller.newIntent(opened);
        Harness.Callback callback = new Harness.Callback();
        plugin.execute("initialize", "[]", callback);
        JSONObject click = callback.message(1);
        assertEquals("notification-click", click.getString("action"));
        // The click's data is the parsed content itself.
        assertEquals(7, click.getJSONObject("data").getInt("job"));
    }
}
