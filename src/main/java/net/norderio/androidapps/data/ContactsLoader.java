/*
 * Builds, on a background thread, a list of share targets from the device contacts: up to 50
 * contacts ordered by how often they were contacted, each with display name, contact count and
 * thumbnail. When the first task argument is true it also reads a phone number from raw contacts
 * of one account type, and it always looks for the first well-formed email. Only contacts that end
 * up with an email or that phone number are kept, and the list reaches the listener on the main
 * thread.
 */
package net.norderio.androidapps.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Patterns;

import java.util.ArrayList;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.definition.ShareParams;
import net.norderio.androidapps.presenter.ContactsPresenter;

public class ContactsLoader extends AsyncTask<Boolean, Void, ArrayList<ShareParams>> {

    /**
     * Receives the finished list in onPostExecute.
     */
    private final ContactsPresenter.ContactsListener listener;

    public ContactsLoader(ContactsPresenter.ContactsListener listener) {
        this.listener = listener;
    }

    @Override
    protected ArrayList<ShareParams> doInBackground(Boolean... shouldPhoneNumbers) {
        final ArrayList<ShareParams> contacts = new ArrayList<>();
        final ContentResolver cr = AppApplication.getContext().getContentResolver();
        // The row limit rides on the sort order string, so the provider receives "times_contacted
        // DESC LIMIT 50".
        final Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.TIMES_CONTACTED + " DESC LIMIT 50");
        if (contactsCursor != null && contactsCursor.getCount() > 0) {
            // Counts rows read so at most 50 contacts are handled even if the provider ignores the
            // limit.
            int limit = 0;
            while (contactsCursor != null && contactsCursor.moveToNext() && limit < 50) {
                limit++;
                final String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                final String name = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                int contacted = contactsCursor.getInt(contactsCursor.getColumnIndex(ContactsContract.Contacts.TIMES_CONTACTED));
                String thumbnail = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                final ShareParams contact = new ShareParams();
                contact.setTitle(name);
                // The contact count is stored through reserved.
                contact.reserved(contacted);
                if (thumbnail != null) {
                    final Uri thumbnailUri = Uri.parse(thumbnail);
                    if (thumbnailUri != null) {
                        contact.setImageUri(thumbnailUri);
                    }
                }

                // The phone lookup takes two queries: raw contacts for this contact id with the
                // given account type, then the phone data rows of each such raw contact id.
                if (shouldPhoneNumbers[0]) {
                    //Check the WhatsApp contact table
                    final Cursor waRawContactCursor = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?", new String[]{id, "com.whatsapp"}, null);
                    if (waRawContactCursor != null && waRawContactCursor.getCount() > 0) {
                        while (waRawContactCursor != null && waRawContactCursor.moveToNext()) {
                            final String waRawContactId = waRawContactCursor.getString(waRawContactCursor.getColumnIndex(ContactsContract.RawContacts._ID));
                            final Cursor waDataCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?", new String[]{waRawContactId}, null);
                            if (waDataCursor != null && waDataCursor.moveToFirst()) {
                                // Only the first phone row of each raw contact is read, from
                                // DATA4, the normalized number column of the phone kind; with
                                // several matching raw contacts the last one read wins.
                                contact.setText(waDataCursor.getString(waDataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA4)));
                            }
                            if (waDataCursor != null) {
                                waDataCursor.close();
                            }
                        }
                    }

                    if (waRawContactCursor != null) {
                        waRawContactCursor.close();
                    }
                }

                boolean emailFound = false;
                final Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                while (emailCursor != null && emailCursor.moveToNext() && !emailFound) {
                    String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        contact.setSubject(email);
                        emailFound = true;
                    }
                }

                if (emailCursor != null) {
                    emailCursor.close();
                }

                // Contacts with neither an email nor a phone number are dropped, so the result can
                // hold fewer than 50 entries, or none.
                if (contact.getSubject() != null || contact.getText() != null) {
                    contacts.add(contact);
                }
            }
        }
        if (contactsCursor != null) {
            contactsCursor.close();
        }

        // An empty list comes back when the query yields no cursor or no rows.
        return contacts;
    }

    @Override
    protected void onPostExecute(ArrayList<ShareParams> shareParams) {
        // Runs on the main thread.
        listener.onContactsLoaded(shareParams);
    }
}
