/*
 * Wraps an Android bound-service connection and rebinds automatically when the service's binder
 * dies, up to a set number of times. Subclasses supply the Context and bind Intent and receive the
 * connect and disconnect callbacks. On connection the binder is stored and a death recipient is
 * linked. When the recipient fires and the rebind count is under the limit, it unlinks itself,
 * clears the binder, raises the count and binds again. An optional listener hears every death,
 * whether or not a rebind was tried.
 */
package com.htc.vr.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public abstract class ServiceRebindableConnection {
    private static final String DEFAULT_TAG = "ServiceRebindableConnection";
    private String TAG = DEFAULT_TAG;
    private IBinder mIBinder = null;
    private OnBinderDiedListener mOnBinderDiedListener = null;
    /**
     * Rebind attempts so far; only release resets it.
     */
    private int mCount = 0;
    private int mMaxCountOfRebind = 10;

    public interface OnBinderDiedListener {
        void binderDied();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService) {
            mIBinder = boundService;
            Log.d(TAG, "onServiceConnected() connected mIBinder = " + mIBinder);

            try {
                // If linking throws, no recipient is registered, so this binding gets no automatic
                // rebind, but the subclass is still notified below.
                mIBinder.linkToDeath(mServiceDeathRecipient, 0);
            } catch (RemoteException e) {
                Log.d(TAG, "boundService.linkToDeath() e = " + e);
            }

            ServiceRebindableConnection.this.onServiceConnected(name, boundService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected() mIBinder = " + mIBinder);

            ServiceRebindableConnection.this.onServiceDisconnected(name);
        }
    };

    private IBinder.DeathRecipient mServiceDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "mServiceDeathRecipient() mCount = " + mCount);

            // With the default limit of 10, deaths seen at counts 0 through 9 rebind; later deaths
            // reach only the listener.
            if (mCount < mMaxCountOfRebind) {
                ServiceRebindableConnection.this.binderDied();
            }

            // Copied to a local so a concurrent release or listener change between the null check
            // and the call cannot cause a NullPointerException.
            OnBinderDiedListener listener = mOnBinderDiedListener;

            if (listener != null) {
                Log.d(TAG, "mServiceDeathRecipient() binderDied()");
                listener.binderDied();
            }
        }
    };

    public ServiceRebindableConnection() {
    }

    public ServiceRebindableConnection(String tag) {
        TAG = tag;
    }

    public int getCount() {
        return mCount;
    }

    public int getMaxCountOfRebind() {
        return mMaxCountOfRebind;
    }

    public void setMaxCountOfRebind(int max) {
        mMaxCountOfRebind = max;
    }

    /**
     * Returns false without binding when the context or intent is null; otherwise it returns the
     * result of Context.bindService on mConnection.
     */
    private boolean bindService(ServiceConnection connection) {
        Context context = getContext();
        boolean result = false;

        if (context == null) {
            Log.e(TAG, "bindService() error: getContext() = null.");
            return result;
        }

        Intent intent = getBindServiceIntent();

        if (intent == null) {
            Log.e(TAG, "bindService() error: getBindServiceIntent() = null.");
            return result;
        }

        // BIND_AUTO_CREATE starts the service if it is not already running.
        result = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        return result;
    }

    private void unbindService(ServiceConnection connection) {
        Context context = getContext();

        if (context == null) {
            Log.e(TAG, "unbindService() error: getContext() = null.");
            return;
        }

        // Unbinding leaves mIBinder, the death link and the count as they were.
        context.unbindService(mConnection);
    }

    /**
     * The same object used for binding, so binds made with it elsewhere still go through the
     * linking and rebind handling.
     */
    public ServiceConnection getConnection() {
        return mConnection;
    }

    /**
     * Clears state only; it does not unbind or unlink.
     */
    public void release() {
        mIBinder = null;
        mOnBinderDiedListener = null;
        mCount = 0;
        Log.d(TAG, "release() mIBinder = " + mIBinder);
    }

    private boolean binderDied() {
        boolean result = false;
        IBinder boundService = getIBinder();

        Log.d(TAG, "binderDied() boundService = " + boundService);

        // With no binder stored there is nothing to unlink, so nothing is rebound and the count
        // does not change.
        if (boundService == null) {
            Log.d(TAG, "binderDied() mServiceManager == null.");
            return result;
        }

        // Unlinks from the dead binder, and clearing mIBinder makes getIBinder return null until
        // the next onServiceConnected stores the new binder.
        boundService.unlinkToDeath(mServiceDeathRecipient, 0);
        mIBinder = null;

        ++mCount;

        result = bindService(mConnection);

        Log.d(TAG, "binderDied().  rebindService.  result=" + result);

        return result;
    }

    public IBinder getIBinder() {
        return mIBinder;
    }

    public boolean bindService() {
        return bindService(mConnection);
    }

    public void unbindService() {
        unbindService(mConnection);
    }

    public void setOnBinderDiedListener(OnBinderDiedListener listener) {
        mOnBinderDiedListener = listener;
    }

    public abstract void onServiceConnected(ComponentName name, IBinder boundService);

    public abstract void onServiceDisconnected(ComponentName name);

    /**
     * A null return makes bind and unbind log an error and do nothing.
     */
    protected abstract Context getContext();

    /**
     * A null return makes bindService log an error and return false.
     */
    protected abstract Intent getBindServiceIntent();
}
