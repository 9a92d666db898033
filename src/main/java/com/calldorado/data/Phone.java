/*
 * Holds one phone number of an item; it is null when the JSON lacks "number".
 */
package com.calldorado.data;

public final class Phone {

    private String number;

    public final String getNumber() {
        return number;
    }

    public final void setNumber(String number) {
        this.number = number;
    }
}
