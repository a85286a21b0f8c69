package com.lanralin.instavoip.android.softphone.events;

/** Posted when an activity binds to or loses IVService. */
public class ServiceConnectedEvent {
    private final boolean connected;

    public ServiceConnectedEvent(boolean connected) {
        this.connected = connected;
    }
}
