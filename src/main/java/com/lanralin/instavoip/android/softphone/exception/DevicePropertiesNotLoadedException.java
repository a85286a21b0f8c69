package com.lanralin.instavoip.android.softphone.exception;

/** Thrown when device properties are asked for before DeviceDatabase.loadProperties ran. */
public class DevicePropertiesNotLoadedException extends RuntimeException {
}
