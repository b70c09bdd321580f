/*
 * Static bridge between Java and the vrcore native library: activity creation builds a
 * DeviceConnector and initializes native code, pause and resume mark the client inactive or
 * active, and connection requests wait until setActions supplies an Actions implementation that
 * opens them.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.htc.vr.core.DeviceConnector;

public class VRCoreBridge {
    private static final String TAG = "VRCORE";

    interface Actions {
        ParcelFileDescriptor makeConnection();
    }

    private static Object sActionsLock = new Object();
    private static Actions sActions;

    static private DeviceConnector sDeviceConnector;

    static {
        System.loadLibrary("vrcore");
    }

    private static native void nativeSetClientActive(boolean active);

    public static void notifyActivityCreate(Activity activity) {
        Log.i(TAG, "VRCoreBridge.notifyActivityCreate");
        // Must run before launchServer or shutdownServer, which use sDeviceConnector without a
        // null check.
        sDeviceConnector = new DeviceConnector(activity.getApplicationContext());
        nativeInit();
    }

    static void notifyActivityPause() {
        nativeSetClientActive(false);
    }

    static void notifyActivityResume() {
        nativeSetClientActive(true);
    }

    private static void waitActions() {
        synchronized (sActionsLock) {
            // The loop rechecks sActions after each wake, and an interrupt is logged and the wait
            // resumes, so this returns only once actions are set.
            while (sActions == null) {
                try {
                    // No worries about spurious wakeups
                    sActionsLock.wait();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "exception", ex);
                }
            }
        }
    }

    static void setActions(Actions actions) {
        synchronized (sActionsLock) {
            sActions = actions;
            // Wakes every thread blocked in waitActions.
            sActionsLock.notifyAll();
        }
    }

    private static int launchServer(String serviceName) {
        return sDeviceConnector.launchServer(serviceName);
    }

    private static void shutdownServer(String serviceName) {
        sDeviceConnector.shutdownServer(serviceName);
    }

    private static synchronized int makeConnection() {
        waitActions();

        ParcelFileDescriptor fd = sActions.makeConnection();
        if (fd != null) {
            // detachFd hands the raw descriptor to the caller, who then owns it; -1 signals that
            // no connection was made.
            return fd.detachFd();
        } else {
            return -1;
        }
    }

    private static native void nativeInit();
}
