/*
 * A checked exception with no message or fields of its own.
 */
package com.lanralin.instavoip.android.softphone.exception;

public class IVServiceNotConnectedException extends Exception {
}
