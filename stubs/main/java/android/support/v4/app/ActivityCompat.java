/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat (no registry here serves
 * a support library with these members): the two calls RRClient makes, handed on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Both calls need the API 23 framework methods here, unlike the support library, which also serves
 * older levels.
 */
public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
