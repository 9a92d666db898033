package com.calldorado.data;

public final class Phone {

    private String number;

    public final String a() {
        return number;
    }

    public final void b(String number) {
        this.number = number;
    }
}
