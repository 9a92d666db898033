/*
 * Resolves a phone number to a Contact through the contacts provider's phone-lookup filter URI. It
 * uses one shared instance that keeps no state, so it can be called from anywhere. Only the first
 * matching row is used. Missing permission or input gives null instead of an exception.
 */
package com.calldorado.android.contact;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** Looks numbers up in the phone's contacts. */
public final class ContactApi {

    private static final ContactApi instance = new ContactApi();

    public static ContactApi getInstance() {
        return instance;
    }

    /** The contact holding number, or null (also for a null or empty number, or without READ_CONTACTS). */
    public final Contact getContactByNumber(Context context, String number) {
        if (number == null || number.isEmpty() || context.checkCallingOrSelfPermission(
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Uri.encode escapes characters such as + or spaces, so the whole number becomes one path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{
                ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        Contact contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Indexes 0 and 1 follow the projection order, _ID then DISPLAY_NAME.
                contact = new Contact(cursor.getLong(0), cursor.getString(1));
            }
            cursor.close();
        }
        return contact;
    }
}
