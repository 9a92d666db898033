package com.calldorado.data;

import java.util.ArrayList;

/** One entry of a Search: a name, where it came from ("contact" for a phone contact), phones, addresses. */
public final class Item {

    String name;
    String source = "";
    boolean business;
    float rating;
    ArrayList<Phone> phones = new ArrayList<>();
    ArrayList<Address> addresses = new ArrayList<>();

    public final String c() {
        return name;
    }

    public final String e() {
        return source;
    }

    public final ArrayList<Address> f() {
        return addresses;
    }

    public final ArrayList<Phone> g() {
        return phones;
    }

    public final void b(ArrayList<Phone> phones) {
        this.phones = phones;
    }

    public final boolean j() {
        return business;
    }

    public final void a(Boolean business) {
        this.business = business;
    }

    /** The callers' rating, 0 to 5. */
    public final float getRating() {
        return rating;
    }

    /** True when the item has an address. */
    public final boolean k() {
        return !addresses.isEmpty();
    }

    /** True when the item has a phone. */
    public final boolean l() {
        return !phones.isEmpty();
    }
}
