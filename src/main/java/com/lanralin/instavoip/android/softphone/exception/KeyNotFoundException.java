/*
 * A checked exception whose message names the key that had no stored value.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String key) {
        super("No value stored for key " + key);
    }
}
