/*
 * Holds the shared constants of the keyboard service: error codes, service states, mode flag bits
 * and controller button masks. It also resolves the manager service's action into an explicit
 * intent that can be used to bind to it. getManagerServiceIntent queries the package manager and
 * returns null when nothing handles the action.
 */
package com.htc.vr.ime.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IMEServiceSetting {

    /**
     * Failures are negative and success is 0, so callers can test for a result below 0.
     */
    public final static int ERROR_NONE = 0;
    public final static int ERROR_BUSY = -1;
    public final static int ERROR_DISCONNECT_OVERLAY = -20;
    public final static int ERROR_CHARACTER_LIBRARY = -30;
    public final static int ERROR_INVALID_OPERATION = -40;
    public final static int ERROR_INVALID_PARAMETER = -50;
    public final static int ERROR_RE_SHOW_KEYBOARD = -60;

    /**
     * States run from 0 to 5 as separate values, not bit flags.
     */
    public final static int SERVICE_STATE_STARTING = 0;
    public final static int SERVICE_STATE_IDLE = 1;
    public final static int SERVICE_STATE_BUSY = 2;
    public final static int SERVICE_STATE_DRAWING = 3;
    public final static int SERVICE_STATE_ERROR = 4;
    public final static int SERVICE_STATE_DESTROY = 5;

    /**
     * Do not hide keyboard when press hide keyboard button
     */
    public final static int MODE_FLAG_NO_HIDE_KEYBOARD = 0x01;

    /**
     * Fix keyboard motion
     */
    public final static int MODE_FLAG_FIX_MOTION = 0x02;

    /**
     * Auto adjust keyboard distance depend on camera setup
     */
    public final static int MODE_FLAG_AUTO_FIT_CAMERA = 0x04;


    /**
     * MAX 0x7F is all seven button bits together, and DEFAULT 0x70 is 0x10 | 0x20 | 0x40.
     */
    public final static int CONTROLLER_BUTTON_MIN = 0x00;
    public final static int CONTROLLER_BUTTON_MAX = 0x7F;
    // touch pad | trigger | bumper
    public final static int CONTROLLER_BUTTON_DEFAULT = 0x70;
    public final static int CONTROLLER_BUTTON_MENU = 0x01;
    public final static int CONTROLLER_BUTTON_GRIP = 0x02;
    public final static int CONTROLLER_BUTTON_VOLUME_UP = 0x04;
    public final static int CONTROLLER_BUTTON_VOLUME_DOWN = 0x08;
    public final static int CONTROLLER_BUTTON_TOUCH_PAD = 0x10;
    public final static int CONTROLLER_BUTTON_TRIGGER = 0x20;
    public final static int CONTROLLER_BUTTON_BUMPER = 0x40;

    /**
     * The implicit action that the manager service must declare in order to be found.
     */
    private static final String ManagerServiceAction = "com.htc.vr.singleton.ime.manager.service";

    /**
     * Returns a copy of the action intent with its component set to the first matching service, or
     * null when none matches.
     */
    public static Intent getManagerServiceIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent actionImplicitIntent = new Intent(ManagerServiceAction);
        List<ResolveInfo> resolveInfoList = pm.queryIntentServices(actionImplicitIntent, 0);
        if (resolveInfoList == null || resolveInfoList.size() == 0) {
            return null;
        }
        // When several services match, the first one the package manager returns is used.
        ResolveInfo resolveInfo = resolveInfoList.get(0);

        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;

        // Build an explicit intent targeting the resolved service
        ComponentName component = new ComponentName(packageName, className);
        // Copying the implicit intent keeps its action, and the component then makes it explicit,
        // as the platform requires for binding to a service.
        Intent intent = new Intent(actionImplicitIntent);
        intent.setComponent(component);

        return intent;
    }
}
