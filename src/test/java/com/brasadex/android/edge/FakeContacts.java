/*
 * Answers every contacts query, whatever its URI, from a static in-memory list of people. Each
 * person is returned whose display name equals the first selection argument, or everyone when
 * there are no arguments. register() empties the list and installs the provider under the contacts
 * authority, so add() calls must follow it. Each row is built from the caller's projection, and
 * columns a person lacks come back null.
 */
package com.brasadex.android.edge;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A contacts provider for the tests: every table holds the same people, and a selection argument
 * picks them by display name.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Static, so people added through the static add() are seen by the provider instance
     * Robolectric creates; the list lives until the next register().
     */
    private static final List<Map<String, Object>> people = new ArrayList<>();

    static void add(String name, String number, boolean primary) {
        Map<String, Object> person = new HashMap<>();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        person.put(ContactsContract.Contacts.LOOKUP_KEY, name + "-key");
        // Ids count from 1 in adding order; _ID is stored as an Integer and CONTACT_ID as the same
        // number in a string.
        person.put(ContactsContract.Contacts._ID, people.size() + 1);
        person.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, String.valueOf(people.size() + 1));
        person.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        // Flags are stored as "1" or "0" strings, as are the contact counts.
        person.put(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY, primary ? "1" : "0");
        person.put(ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED, "0");
        people.add(person);
    }

    static void register() {
        people.clear();
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> person : people) {
            // Only selectionArgs[0] is compared; the selection text, the URI and the sort order
            // are not used.
            if (selectionArgs != null && !selectionArgs[0].equals(person.get(ContactsContract.Contacts.DISPLAY_NAME))) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = person.get(projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider ready; it holds no state of its own beyond the
        // static list.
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
