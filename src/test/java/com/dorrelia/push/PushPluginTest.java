/*
 * Drives PushPlugin in Robolectric with the stub Getui PushManager. push sends the app's receiver
 * a payload broadcast; the notification the plugin posts is then found by message id, and its tap
 * intent is fed back through controller.newIntent. The page side is the callback given to
 * "initialize". It stays open and receives a "client" message first, then one "notification-click"
 * message per tap. Each test calls start itself, so one test can relaunch the activity with a tap
 * as its launch intent, and goBack is called from a separate thread.
 */
package com.dorrelia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorrelia.zhaohuo.Harness;
import com.dorrelia.zhaohuo.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {
    /**
     * The payload shape the plugin posts a notification for: type "notification", a title and
     * content that are shown, and data that goes back to the page on a tap (the job 7 that
     * assertClick checks).
     */
    private static final String NOTIFICATION = "{\"type\":\"notification\",\"title\":\"New job\",\"content\":\"Painter wanted\",\"data\":{\"job\":7}}";

    private Application application;
    private ActivityController<MainActivity> controller;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
    }

    /**
     * A new activity comes with its own plugin manager, so the plugin is fetched again after each
     * start.
     */
    private void start(Intent intent) {
        controller = Harness.start(intent);
        plugin = Harness.plugin(controller.get(), "PushPlugin");
    }

    private String clientId() {
        // The stub PushManager stores the client id it makes under this name, so this is the id
        // the page should receive.
        return application.getSharedPreferences("com.igexin.sdk", Context.MODE_PRIVATE).getString("clientid", null);
    }

    private Harness.Callback initialize(String args) throws Exception {
        Harness.Callback callback = new Harness.Callback();
        plugin.execute("initialize", args, callback);
        // The callback is returned without waiting, and message reads results directly, so these
        // tests rely on the plugin having answered by the time execute or the looper step returns.
        return callback;
    }

    /** Delivers a payload message to the app's receiver as the Getui SDK does. */
    private void push(String messageId, String payload) {
        Intent intent = new Intent("com.igexin.sdk.action.PUSH").setPackage(application.getPackageName());
        // The integer action tells the receiver what the broadcast carries: the stub PushManager
        // sends 10002 with a client id, while 10001 here carries a payload.
        intent.putExtra("action", 10001);
        intent.putExtra("taskid", "task-" + messageId);
        intent.putExtra("messageid", messageId);
        // The payload travels as UTF-8 bytes, not as a string.
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        application.sendBroadcast(intent);
        // Runs the main looper, so the broadcast is delivered and any notification is posted
        // before the caller looks.
        Harness.idle();
    }

    private Notification posted(String messageId) {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The plugin posts under the message id as tag, with id 0, which is how the notification
        // is found here.
        return shadowOf(manager).getNotification(messageId, 0);
    }

    /** The intent that tapping the notification sends. */
    private Intent tap(String messageId) {
        push(messageId, NOTIFICATION);
        // The saved intent is what the notification's PendingIntent would start, ready to hand to
        // the activity.
        return shadowOf(posted(messageId).contentIntent).getSavedIntent();
    }

    private static void assertClick(JSONObject click, String messageId) throws Exception {
        assertEquals("notification-click", click.getString("action"));
        // The broadcast's taskid and messageid come back as taskId and messageId, and the
        // payload's data object comes back as data.
        assertEquals("task-" + messageId, click.getString("taskId"));
        assertEquals(messageId, click.getString("messageId"));
        assertEquals(7, click.getJSONObject("data").getInt("job"));
    }

    @Test
    public void initializeAnswersTheClientIdAndSetsTheTags() throws Exception {
        start(null);
        Harness.Callback callback = initialize("[[\"a\",\"b\"]]");

        JSONObject client = callback.message(0);
        assertEquals("client", client.getString("action"));
        assertEquals("getui", client.getString("clientType"));
        assertEquals(clientId(), client.getString("clientId"));
        // The tags given as the first argument are echoed to the page, and the set saved by the
        // stub shows setTag got the same names.
        assertEquals("[\"a\",\"b\"]", client.getJSONArray("tags").toString());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")),
                application.getSharedPreferences("com.igexin.sdk", Context.MODE_PRIVATE).getStringSet("tags", null));

        // With no argument, the echoed tags are an empty array.
        assertEquals(0, initialize("[]").message(0).getJSONArray("tags").length());
    }

    @Test
    public void showsANotificationForANotificationPayload() {
        start(null);
        push("m1", NOTIFICATION);

        Notification notification = posted("m1");
        assertEquals("New job", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Painter wanted", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // A tap reopens MainActivity with the plugin's own action rather than the launcher's.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.dorrelia.push.notification", tap.getAction());
    }

    @Test
    public void showsNoNotificationForOtherPayloads() {
        start(null);
        push("m1", "{\"type\":\"silent\",\"title\":\"t\",\"content\":\"c\",\"data\":{}}");
        // A blank payload and a non-JSON payload post nothing, as does a type other than
        // "notification"; size counts every notification the manager holds.
        push("m2", "  ");
        push("m3", "not json");
        assertEquals(0, shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void aTapReachesThePage() throws Exception {
        start(null);
        Harness.Callback callback = initialize("[]");
        // newIntent delivers the tap to the running activity; the click follows the "client"
        // message, hence index 1.
        controller.newIntent(tap("m1"));

        assertClick(callback.message(1), "m1");
    }

    @Test
    public void holdsTapsUntilThePageIsReadyAndAgainAfterAReset() throws Exception {
        start(null);
        // Taps that arrive before initialize are held, then delivered after the "client" message
        // in the order they came.
        controller.newIntent(tap("m1"));
        controller.newIntent(tap("m2"));
        Harness.Callback callback = initialize("[]");
        assertEquals("client", callback.message(0).getString("action"));
        assertClick(callback.message(1), "m1");
        assertClick(callback.message(2), "m2");

        // After onReset, as on a page reload, the old callback gets nothing more (its count stays
        // 3). The next tap is held until a new initialize, which receives it after its own
        // "client" message.
        plugin.onReset();
        controller.newIntent(tap("m3"));
        assertEquals(3, callback.results.size());
        Harness.Callback again = initialize("[]");
        assertEquals("client", again.message(0).getString("action"));
        assertClick(again.message(1), "m3");
        assertEquals(3, callback.results.size());
    }

    @Test
    public void aColdStartTapIsDeliveredOnInitialize() throws Exception {
        start(null);
        Intent tap = tap("m1");
        // The first activity is torn down, so the tap reaches the next one only as its launch
        // intent.
        controller.pause().stop().destroy();

        start(tap);
        Harness.Callback callback = initialize("[]");
        assertEquals("client", callback.message(0).getString("action"));
        // A tap that arrives as the launch intent is kept until the page calls initialize.
        assertClick(callback.message(1), "m1");
    }

    @Test
    public void goBackPopsAFragmentElseFinishes() throws Exception {
        start(null);
        MainActivity activity = controller.get();
        // A fragment on the back stack gives goBack something to pop.
        activity.getFragmentManager().beginTransaction().add(new Fragment(), "page").addToBackStack(null).commit();
        activity.getFragmentManager().executePendingTransactions();

        Harness.Callback callback = goBack();
        // The OK answer is already there when the bridge thread ends, before the looper runs; the
        // pop itself waits for idle.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.results.get(0).getStatus());
        Harness.idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("page"));
        // With a fragment to pop, goBack pops it and does not finish the activity.
        assertFalse(activity.isFinishing());

        goBack();
        Harness.idle();
        // With the back stack empty, goBack finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** Calls goBack as the JS bridge does, from a thread of its own with no looper. */
    private Harness.Callback goBack() throws Exception {
        Harness.Callback callback = new Harness.Callback();
        Thread bridge = new Thread(() -> {
            try {
                // execute runs on this thread, which has no Looper, so the plugin must post any UI
                // work to the main thread.
                plugin.execute("goBack", "[]", callback);
            } catch (JSONException ex) {
                // Runnable cannot throw checked exceptions, so JSONException is wrapped.
                throw new AssertionError(ex);
            }
        });
        bridge.start();
        bridge.join();
        return callback;
    }
}
