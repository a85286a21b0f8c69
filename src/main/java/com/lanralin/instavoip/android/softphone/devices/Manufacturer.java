package com.lanralin.instavoip.android.softphone.devices;

/** A manufacturer's entry of the device database (matched against Build.MANUFACTURER). */
public class Manufacturer extends DeviceProperties {
    public String name;
}
