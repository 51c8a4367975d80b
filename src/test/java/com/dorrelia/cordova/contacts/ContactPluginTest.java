/*
 * Runs ContactPlugin's "list" action in Robolectric against the Contacts provider below. The
 * provider is registered under the contacts authority, so the plugin's resolver queries return the
 * rows each test adds. One test grants READ_CONTACTS up front and checks which names and numbers
 * come back, and in what order. The others leave the permission ungranted and drive the request by
 * hand through the activity's onRequestPermissionsResult. Results are read from Harness.Callback,
 * which waits because the plugin may answer from another thread.
 */
package com.dorrelia.cordova.contacts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dorrelia.zhaohuo.Harness;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactPluginTest {
    private Application application;
    private Activity activity;
    private CordovaPlugin plugin;

    @Before
    public void setUp() {
        // The row lists are static, so they outlive each test in the same JVM; clearing them here
        // keeps one test's rows from reaching the next.
        Contacts.phones.clear();
        Contacts.contacts.clear();
        // Robolectric makes its own instance of the provider, which is why the rows live in static
        // lists rather than in instance fields.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        application = RuntimeEnvironment.getApplication();
        activity = Harness.start(null).get();
        plugin = Harness.plugin(activity, "ContactPlugin");
    }

    @Test
    public void listsOnePairPerPhoneRowGroupedByContact() throws Exception {
        // Granted before execute, so the plugin can read the provider at once instead of asking
        // for the permission.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        Contacts.contact(1, "Ann", "1");
        Contacts.contact(2, "Bob", "0");
        Contacts.contact(3, "Cy", "1");
        Contacts.contact(4, "Di", "1");
        // Phone rows are added out of contact order (4, 1, 2, 1), and the provider returns them as
        // added. The expected output lists Ann's two numbers, then Di's. So the grouping by
        // contact, and the order 111 before 222, must come from the plugin.
        Contacts.phone(4, "444");
        Contacts.phone(1, "111");
        Contacts.phone(2, "333");
        Contacts.phone(1, "222");

        Harness.Callback callback = new Harness.Callback();
        plugin.execute("list", "[]", callback);

        // Bob's flag is "0" and Cy has no phone rows: neither is listed.
        PluginResult result = callback.await(1);
        // getStatus gives an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // The message is one flat JSON array that alternates name and number, one pair per phone
        // row.
        assertEquals("[\"Ann\",\"111\",\"Ann\",\"222\",\"Di\",\"444\"]", result.getMessage());
    }

    @Test
    public void asksForThePermissionAndListsOnceGranted() throws Exception {
        Contacts.contact(1, "Ann", "1");
        Contacts.phone(1, "111");

        Harness.Callback callback = new Harness.Callback();
        plugin.execute("list", "[]", callback);
        // The shadow records the request the plugin made; its code and permissions are passed back
        // below, as Android would pass them with the user's answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // Nothing is answered while the request is open.
        assertEquals(0, callback.results.size());

        // Granted on the shadow before the answer is delivered, so a permission check made after
        // the callback finds it held.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The activity hands the result to Cordova, which routes it by request code back to the
        // plugin that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals("[\"Ann\",\"111\"]", callback.await(1).getMessage());
    }

    @Test
    public void answersADeniedAndAnOverlappingRequestEachOnItsOwnCallback() throws Exception {
        Harness.Callback first = new Harness.Callback();
        plugin.execute("list", "[]", first);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Android cancels a request made while another is open, with empty results: the plugin
        // answers that call at once as denied.
        Harness.Callback second = new Harness.Callback();
        plugin.execute("list", "[]", second);
        // The second call gets its error with no permission result delivered, while the first call
        // is still waiting.
        assertEquals(PluginResult.Status.ERROR.ordinal(), second.await(1).getStatus());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        PluginResult denied = first.await(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), denied.getStatus());
        // The denial message is exactly the string "20".
        assertEquals("20", denied.getMessage());
        // Gives any result that is sent late from another thread time to arrive, so that counts of
        // one show neither callback was answered twice.
        Thread.sleep(200);
        assertEquals(1, first.results.size());
        assertEquals(1, second.results.size());
    }

    /** Stands in for the device's contacts provider, answering from the rows a test gives. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows in column order: contact id, number and type, which is always mobile here.
         */
        static final List<Object[]> phones = new ArrayList<>();
        /**
         * Rows in column order: id, display name, and the has-phone flag as a string ("1" or "0"
         * in these tests).
         */
        static final List<Object[]> contacts = new ArrayList<>();

        static void phone(long contactId, String number) {
            phones.add(new Object[] { contactId, number, Phone.TYPE_MOBILE });
        }

        static void contact(long id, String name, String hasPhoneNumber) {
            contacts.add(new Object[] { id, name, hasPhoneNumber });
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only an exact match with Phone.CONTENT_URI selects the phone rows; any other URI
            // under the authority gets the contact rows.
            boolean phone = uri.equals(Phone.CONTENT_URI);
            // The projection argument is ignored: each table has fixed columns, and a column the
            // plugin asks for outside them is simply absent from the cursor.
            MatrixCursor cursor = new MatrixCursor(phone
                    ? new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE }
                    : new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
            // Selection, its arguments and sort order are ignored too, so every stored row comes
            // back, in insertion order.
            for (Object[] row : phone ? phones : contacts) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
