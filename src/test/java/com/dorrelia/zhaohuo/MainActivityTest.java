package com.dorrelia.zhaohuo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrelia.cordova.contacts.ContactPlugin;
import com.dorrelia.cordova.openSettings.OpenSettingsPlugin;
import com.dorrelia.push.PushPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity comes up with its three plugins, and PushPlugin loads at start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithItsThreePlugins() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = Harness.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();

        // PushPlugin's start, before any page call, initializes the push SDK, which makes a client id.
        assertNotNull(context.getSharedPreferences("com.igexin.sdk", Context.MODE_PRIVATE).getString("clientid", null));
        assertTrue(Harness.plugin(activity, "ContactPlugin") instanceof ContactPlugin);
        assertTrue(Harness.plugin(activity, "OpenSettingsPlugin") instanceof OpenSettingsPlugin);
        assertTrue(Harness.plugin(activity, "PushPlugin") instanceof PushPlugin);
        System.out.println("MainActivity started; plugins ContactPlugin, OpenSettingsPlugin, PushPlugin reachable");
    }
}
