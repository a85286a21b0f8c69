package com.lanralin.snapmobileandroid.utilities;

/** An int that a called method can set, such as the HTTP status of a request. */
public class MutableInteger {
    public int value;

    public MutableInteger(int value) {
        this.value = value;
    }
}
