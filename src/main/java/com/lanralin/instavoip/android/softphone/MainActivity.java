/*
 * Binds to IVService when created and unbinds when destroyed, keeping the service object the
 * binder hands back so subclasses and fragments can reach it. Binding completes asynchronously, so
 * getService throws until onServiceConnected has run, and again after onServiceDisconnected.
 */
package com.lanralin.instavoip.android.softphone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.lanralin.instavoip.android.softphone.base.ServiceAttachedActivity;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.IVService.IVServiceBinder;
import com.lanralin.snapmobileandroid.SNAPApplication;

/**
 * Base of the main screen: applies the app theme and stays bound to IVService while it lives.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection,
        ServiceAttachedActivity {
    private IVService mIVService;
    private boolean mIsServiceBound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SNAPApplication.setTheme(this);
        super.onCreate(savedInstanceState);
        // The service is not yet connected when onCreate returns; it arrives later through
        // onServiceConnected.
        doBindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded by the flag, so unbinding happens at most once per bind.
        doUnbindService();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder ibinder) {
        // The cast requires the binder to be the IVServiceBinder that IVService returns.
        mIVService = ((IVServiceBinder) ibinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing the reference makes getService throw until a new connection arrives.
        mIVService = null;
    }

    @Override
    public IVService getService() throws IVServiceNotConnectedException {
        if (mIVService != null) {
            return mIVService;
        } else {
            throw new IVServiceNotConnectedException();
        }
    }

    private void doBindService() {
        Intent intent = new Intent(getApplicationContext(), IVService.class);
        bindService(intent, this, Context.BIND_AUTO_CREATE);
        // The flag is set whatever bindService returns; doUnbindService relies on it alone.
        mIsServiceBound = true;
    }

    private void doUnbindService() {
        if (mIsServiceBound) {
            unbindService(this);
            mIsServiceBound = false;
        }
    }
}
