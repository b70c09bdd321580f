/*
 * Binds to a plugin-kit service inside a calling package and returns a socket file descriptor
 * obtained from it. launchServer keeps one bound connection per package with a reference count; on
 * first use it binds and blocks until connected. shutdownServer decrements the count and unbinds
 * at zero. Both are synchronized on the connector, so the map and the counts change under one
 * lock.
 */
package com.htc.vr.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.sdk.pluginkit.IVRDeviceConnector;

import java.util.HashMap;

public class DeviceConnector {
	private static final String TAG = "VRCORE";

	private final Context mContext;
	private HashMap<String, ServiceConnectionWaiter> mConnectionMap = new HashMap<>();

	public DeviceConnector(Context context) {
		mContext = context;
	}

	/**
	 * Turns the asynchronous bind callback into a blocking wait: the connected callback stores the
	 * binder and wakes any waiter.
	 */
	private static class ServiceConnectionWaiter implements ServiceConnection {
		boolean mBound;
		int mRefCount;
		IBinder mBinder;

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.i(TAG, "DeviceConnector.onServiceConnected: " + name.toString());
			synchronized(this) {
				mBound = true;
				mBinder = binder;
				notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "DeviceConnector.onServiceDisconnected: " + name.toString());
			synchronized(this) {
				notifyAll();
			}
		}

		/**
		 * Waits only once, so any wake-up before the connect callback, including a disconnect
		 * notification, returns the current mBound, which is false if never bound; an interrupt
		 * returns false.
		 */
		boolean waitConnected() {
			synchronized(this) {
				if(mBound) {
					return true;
				}
				try {
					wait();
				} catch(InterruptedException ex) {
					Log.e(TAG, "DeviceConnector.waitConnected: interrupted, ex=" + ex.toString());
					return false;
				}
				return mBound;
			}
		}
	}

	private int callMakeSocketConnectionLocked(IBinder binder) {
		IVRDeviceConnector service = IVRDeviceConnector.Stub.asInterface(binder);
		try {
			Log.d(TAG, "DeviceConnector: call IVRDeviceConnector makeSocketConnection");
			ParcelFileDescriptor pfd = service.makeSocketConnection();
			// detachFd hands ownership of the raw descriptor to the caller, who must close it; -1
			// means no descriptor or a failed remote call.
			return (pfd != null) ? pfd.detachFd() : -1;
		} catch(RemoteException e) {
			Log.e(TAG, "RemoteException", e);
			return -1;
		}
	}

	public synchronized int launchServer(String callingPackage) {
		Log.i(TAG, "DeviceConnector.launchServer: " + callingPackage);

		ServiceConnectionWaiter connection = mConnectionMap.get(callingPackage);
		if(connection != null) {
			// Each launch for a package must be paired with one shutdownServer call, and every
			// launch asks the service for a new socket.
			++connection.mRefCount;
			return callMakeSocketConnectionLocked(connection.mBinder);
		}

		connection = new ServiceConnectionWaiter();
		Intent intent = new Intent().setClassName(callingPackage, "com.htc.vr.sdk.pluginkit.WVRPluginkitService");
		boolean bound = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		if(bound && connection.waitConnected()) {
			connection.mRefCount = 1;
			mConnectionMap.put(callingPackage, connection);
			return callMakeSocketConnectionLocked(connection.mBinder);
		}
		Log.e(TAG, "DeviceConnector: failed to launch server: " + callingPackage);
		// A bind that succeeded but never connected is undone, so no binding is left without a map
		// entry.
		if(bound) {
			mContext.unbindService(connection);
		}
		return -1;
	}

	public synchronized void shutdownServer(String callingPackage) {
		Log.i(TAG, "DeviceConnector.shutdownServer: " + callingPackage);
		ServiceConnectionWaiter connection = mConnectionMap.get(callingPackage);
		if(connection != null) {
			--connection.mRefCount;
			if(connection.mRefCount <= 0) {
				mConnectionMap.remove(callingPackage);
				mContext.unbindService(connection);
			}
		}
	}
}
