package com.lanralin.instavoip.android.softphone.devices;

/** A model's entry of the device database (matched against Build.MODEL) and its product. */
public class Device extends DeviceProperties {
    public String model;
    public String product;
}
