/*
 * Declares getService for activities bound to IVService; callers must handle
 * IVServiceNotConnectedException.
 */
package com.lanralin.instavoip.android.softphone.base;

import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;

/** An activity bound to IVService. */
public interface ServiceAttachedActivity {
    IVService getService() throws IVServiceNotConnectedException;
}
