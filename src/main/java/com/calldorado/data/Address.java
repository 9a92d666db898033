package com.calldorado.data;

public final class Address {

    String city;
    String country;

    public final String c() {
        return city;
    }

    public final String e() {
        return country;
    }
}
