package com.lanralin.instavoip.android.softphone.devices;

/** A product's entry of the device database (named by the models that belong to it). */
public class Product extends DeviceProperties {
    public String name;
}
