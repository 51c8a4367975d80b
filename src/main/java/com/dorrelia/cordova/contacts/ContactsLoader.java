/*
 * Builds a flat list that pairs each contact's display name with each of its phone numbers, using
 * two content-provider queries. The first pass reads every phone row into a map from contact id to
 * that contact's numbers. The second pass walks the contacts table and looks up that map for each
 * contact flagged as having a phone. It needs read-contacts permission, which ContactPlugin checks
 * before calling.
 */
package com.dorrelia.cordova.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Hashtable;

public class ContactsLoader {
    public static ArrayList<String> all(Context context)
    {
        // Even positions hold a name and the next odd position holds one of its numbers, so a
        // contact N with numbers p1 and p2 adds N, p1, N, p2.
        ArrayList<String> ret = new ArrayList<>();

        // 统计所有的电话号码
        Hashtable<Long, ArrayList<String>> numbers = new Hashtable<>();
        String[] phoneProjection = new String[]
                {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                };
        Cursor phoneCursor = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                phoneProjection,
                null,
                null,
                null);
        // A null cursor leaves the map empty, so the second pass emits nothing.
        if (phoneCursor!=null)
        {
            int idxId = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            int idxNumber = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

            // Rows of the same contact share CONTACT_ID, so numbers accumulate per contact in
            // cursor order.
            while (phoneCursor.moveToNext()) {
                long id = phoneCursor.getLong(idxId);
                ArrayList<String> list = numbers.get(id);
                if (list==null) {
                    list = new ArrayList<>();
                    numbers.put(id, list);
                }
                String number = phoneCursor.getString(idxNumber);
                list.add(number);
            }

            phoneCursor.close();
        }

        String[] contactProjection = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER
        };

        Cursor contactCursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                contactProjection,
                null,
                null,
                null);

        if (contactCursor!=null)
        {
            int idxId = contactCursor.getColumnIndex(ContactsContract.Contacts._ID);
            int idxDisplayName = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int idxHasPhoneNumber = contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

            while (contactCursor.moveToNext()) {
                int hasNumber = Integer.parseInt(contactCursor.getString( idxHasPhoneNumber ));
                // HAS_PHONE_NUMBER arrives as text and is treated only as zero or non-zero; zero
                // skips the map lookup.
                if (hasNumber!=0) {
                    String displayName = contactCursor.getString(idxDisplayName);
                    long id = contactCursor.getLong(idxId);
                    ArrayList<String> list = numbers.get(id);
                    // A flagged contact with no collected phone row contributes nothing.
                    if (list!=null) {
                        for (int i=0; i<list.size(); ++i)
                        {
                            ret.add(displayName);
                            ret.add(list.get(i));
                        }
                    }
                }
            }

            contactCursor.close();
        }

        return ret;
    }
}
