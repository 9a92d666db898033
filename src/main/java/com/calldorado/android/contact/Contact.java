/*
 * An immutable value pairing a contact's numeric id with its display name, as built by ContactApi
 * from a lookup row.
 */
package com.calldorado.android.contact;

/** A phone contact: its ContactsContract id and display name. */
public final class Contact {

    private final long id;
    private final String name;

    public Contact(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public final long getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
