/*
 * Holds one city and country pair; Search fills both fields directly from JSON.
 */
package com.calldorado.data;

public final class Address {

    String city;
    String country;

    public final String getCity() {
        return city;
    }

    public final String getCountry() {
        return country;
    }
}
