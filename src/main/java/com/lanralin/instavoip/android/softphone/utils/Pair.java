/*
 * An immutable holder of two values of possibly different types, read back through getElement0 and
 * getElement1.
 */
package com.lanralin.instavoip.android.softphone.utils;

public class Pair<A, B> {
    private final A element0;
    private final B element1;

    public Pair(A element0, B element1) {
        this.element0 = element0;
        this.element1 = element1;
    }

    public A getElement0() {
        return element0;
    }

    public B getElement1() {
        return element1;
    }
}
