/*
 * Holds one caller match as Search.fromJson fills it and as Search.toJson writes it back. Search
 * sets the package-private fields directly. The lists start empty, so hasPhone and hasAddress work
 * on a new item.
 */
package com.calldorado.data;

import java.util.ArrayList;

/** One entry of a Search: a name, where it came from ("contact" for a phone contact), phones, addresses. */
public final class Item {

    String name;
    /**
     * Defaults to empty rather than null, the same value fromJson's optString gives for a missing
     * key.
     */
    String source = "";
    boolean business;
    float rating;
    ArrayList<Phone> phones = new ArrayList<>();
    ArrayList<Address> addresses = new ArrayList<>();

    public final String getName() {
        return name;
    }

    public final String getSource() {
        return source;
    }

    public final ArrayList<Address> getAddresses() {
        return addresses;
    }

    public final ArrayList<Phone> getPhones() {
        return phones;
    }

    public final void setPhones(ArrayList<Phone> phones) {
        this.phones = phones;
    }

    public final boolean isBusiness() {
        return business;
    }

    public final void setBusiness(Boolean business) {
        this.business = business;
    }

    /** The callers' rating, 0 to 5. */
    public final float getRating() {
        return rating;
    }

    /** True when the item has an address. */
    public final boolean hasAddress() {
        return !addresses.isEmpty();
    }

    /** True when the item has a phone. */
    public final boolean hasPhone() {
        return !phones.isEmpty();
    }
}
