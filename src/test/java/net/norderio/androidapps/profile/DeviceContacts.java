/*
 * Serves a fixed contacts provider for tests: a query on the contacts URI returns two contact
 * rows, and any other query returns a one-column mail cursor. That cursor holds an address only
 * when the URI is the email URI and the first selection argument is "1". Insert, delete, update
 * and getType return null or zero, so nothing the provider serves can change.
 */
package net.norderio.androidapps.profile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** The device's contacts provider as the test (the host) fills it: two contacts, one with a mail. */
public class DeviceContacts extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as ready; there is no state to set up because each
        // query builds a new cursor.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The match is exact equality, so a contacts URI with an appended id or path falls through
        // to the mail branch.
        if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
            // The thumbnail column is null, so a reader of these rows sees no photo for either
            // contact.
            contacts.addRow(new Object[]{"1", "Marta", 9, null});
            contacts.addRow(new Object[]{"2", "Pablo", 3, null});
            return contacts;
        }
        MatrixCursor mails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
        // A mail query must pass at least one selection argument, compared against the contact id:
        // contact 1 gets one mail row and contact 2 gets an empty cursor.
        if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && "1".equals(args[0])) {
            mails.addRow(new Object[]{"marta@example.com"});
        }
        return mails;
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
