/*
 * Checks OpenSettingsPlugin's "isSupported" and "open" actions in Robolectric. Each call goes
 * through call, which requires an OK result, so "false" from open means the plugin answered
 * normally but started nothing. install registers an activity and intent filter with the shadow
 * package manager, so that the plugin can resolve a settings screen. Tests then read the started
 * intent from the application's shadow, and ShadowBuild.setBrand sets the brand the vendor cases
 * depend on.
 */
package com.dorrelia.cordova.openSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorrelia.zhaohuo.Harness;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class OpenSettingsPluginTest {
    private Application application;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        Activity activity = Harness.start(null).get();
        plugin = Harness.plugin(activity, "OpenSettingsPlugin");
        // Cleared after the activity starts, so getNextStartedActivity below returns only what the
        // plugin itself starts.
        shadowOf(application).clearNextStartedActivities();
    }

    private String call(String action, String args) throws Exception {
        Harness.Callback callback = new Harness.Callback();
        plugin.execute(action, args, callback);
        PluginResult result = callback.await(1);
        // An ERROR result fails the test here, so the returned string is always the message of an
        // OK result.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getMessage();
    }

    /** Lets the package manager resolve the screen, as a device that has it does. */
    private void install(String packageName, String className, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, className);
        IntentFilter filter = new IntentFilter(action);
        // Android resolves implicit activity intents as if they carried CATEGORY_DEFAULT, so the
        // filter needs that category to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            // A scheme lets the filter match data such as "package:…". With null, the filter has
            // no data scheme and matches only intents without data.
            filter.addDataScheme(scheme);
        }
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void isSupportedAndUnknownActions() throws Exception {
        assertEquals("true", call("isSupported", "[]"));
        // execute returns false for an action it does not handle, which Cordova treats as an
        // invalid action.
        assertFalse(plugin.execute("close", "[]", new Harness.Callback()));
    }

    @Test
    public void opensTheAppDetailsScreen() throws Exception {
        // Before install nothing resolves the app details screen, so open answers "false" and
        // starts no activity.
        assertEquals("false", call("open", "[\"default\"]"));
        assertNull(shadowOf(application).getNextStartedActivity());

        install("com.android.settings", "com.android.settings.InstalledAppDetails",
                "android.settings.APPLICATION_DETAILS_SETTINGS", "package");
        assertEquals("true", call("open", "[\"Default\"]"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", started.getAction());
        // The data names this app's own package under the "package" scheme.
        assertEquals("package:com.dorrelia.zhaohuo", started.getDataString());
    }

    @Test
    public void opensTheVendorPermissionScreen() throws Exception {
        // With brand HUAWEI and no mode argument, open goes to the Huawei permission manager
        // component.
        ShadowBuild.setBrand("HUAWEI");
        install("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity", Intent.ACTION_MAIN, null);
        assertEquals("true", call("open", "[]"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("com.huawei.permissionmanager.ui.MainActivity", started.getComponent().getClassName());
        // The package goes in an extra, not in the intent data.
        assertEquals("com.dorrelia.zhaohuo", started.getStringExtra("packageName"));
    }

    @Test
    public void triesVendorFallbacksAndAnswersFalseForUnknownBrands() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        // Nothing is installed yet, so the Xiaomi screen does not resolve and the answer is
        // "false".
        assertEquals("false", call("open", "[\"vendor\"]"));

        install("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                "miui.intent.action.APP_PERM_EDITOR", null);
        assertEquals("true", call("open", "[\"vendor\"]"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("com.miui.permcenter.permissions.AppPermissionsEditorActivity", started.getComponent().getClassName());
        // Xiaomi's screen takes the package under extra_pkgname, where Huawei's takes packageName.
        assertEquals("com.dorrelia.zhaohuo", started.getStringExtra("extra_pkgname"));

        ShadowBuild.setBrand("nokia");
        // The Xiaomi editor is still installed, yet brand "nokia" answers "false" and starts
        // nothing, so the vendor screen is chosen by brand, not by whatever happens to resolve.
        assertEquals("false", call("open", "[\"vendor\"]"));
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
