package com.brasadex.android.edge;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;

/**
 * A class wrapper for a contact.
 */
class ContactEntry extends FavoriteItem implements Comparable {
    private static final String LOG_TAG = EdgeService.class.getSimpleName()+" "+ ContactEntry.class.getSimpleName();
    // The contact name.
    String displayName;
    // The contact's CONTACT_ID.
    String contactId;
    // The phone number, without '-', ' ', '(' and ')'.
    String phoneNumber;
    // The contact photo.
    Drawable photo;
    // How often the contact was contacted
    int timesContacted;
    // whether this entry is selected from grid
    boolean selected = false;

    public ContactEntry() {
    }

    /**
     * Compares display names ignoring case. A null name throws.
     */
    public int compareByName(ContactEntry contactEntry) {
        return displayName.compareToIgnoreCase(contactEntry.displayName);
    }

    /** Returns drawable from photo thumbnail if available */
    public Drawable loadPhoto(Context context) {
        // Rows are matched by display name, not contact id, so every contact with that name is
        // scanned. The last row that has photo bytes wins. The result is null when no row matches.
        Drawable drawable = null;
        String[] projection = new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.Data.CONTACT_ID,ContactsContract.CommonDataKinds.Photo.DISPLAY_NAME};
        // The name is bound as a "?" argument, not spliced into the selection string. PHOTO>0
        // skips rows with no photo.
        String selection = ContactsContract.CommonDataKinds.Photo.PHOTO + ">0 AND " + ContactsContract.CommonDataKinds.Photo.DISPLAY_NAME +"=?";
        String[] selectionArgs = {displayName};
        String order = null;
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, order);
        if (cursor != null) {
            // On an empty cursor isAfterLast is already true, so the loop does not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                byte[] photo = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                if (photo != null) {
                    Bitmap b = BitmapFactory.decodeByteArray(photo, 0, photo.length);
                    drawable = new BitmapDrawable(context.getResources(), b);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return drawable;
    }

    /**
     * Looks up the contact by display name and uses the lookup key from the first row. It shows
     * the QuickContact popup anchored to the given view, or nothing when no row has that name.
     */
    public void openQuickContact(Context context, String contactName, View view) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts.LOOKUP_KEY,ContactsContract.Contacts._ID },
                ContactsContract.Contacts.DISPLAY_NAME + "= ?",
                new String[] { contactName }, null);
        // Move to the first row (there should be only one); a name that no contact has any more
        // shows nothing
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Get the contact's lookup key
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
            /* Show quick contact popup */
                ContactsContract.QuickContact.showQuickContact(context, view, lookupUri, ContactsContract.QuickContact.MODE_MEDIUM, null);
            }
            cursor.close();
        }


    }

    @Override
    public boolean isLaunchable() {
        return false;
    }

    @Override
    public boolean isContact() {
        return true;
    }

    @Override
    public int compareTo(Object another) {
        return compareByName((ContactEntry) another);
    }
}
