/*
 * Stand-in for a package's plug-in kit service, <package>/com.htc.vr.sdk.pluginkit.WVRPluginkitService
 * (IVRDeviceConnector, another app on the headset): each makeSocketConnection hands out a new
 * descriptor, and it keeps the numbers it handed out. A JVM cannot make socket descriptors, so each
 * is a descriptor of a file of its own.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.htc.vr.sdk.pluginkit.IVRDeviceConnector;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginkitServiceStandIn extends IVRDeviceConnector.Stub {
    public static final String CLASS = "com.htc.vr.sdk.pluginkit.WVRPluginkitService";
    public final List<Integer> handedOut = new CopyOnWriteArrayList<>();

    /** Installs a stand-in for the package, for the intent the app binds with. */
    public static PluginkitServiceStandIn install(Application application, String packageName) {
        PluginkitServiceStandIn service = new PluginkitServiceStandIn();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName(packageName, CLASS), new ComponentName(packageName, CLASS), service);
        return service;
    }

    @Override
    public ParcelFileDescriptor makeSocketConnection() {
        try {
            File socket = File.createTempFile("socket", null);
            ParcelFileDescriptor descriptor =
                    ParcelFileDescriptor.open(socket, ParcelFileDescriptor.MODE_READ_WRITE);
            handedOut.add(descriptor.getFd());
            return descriptor;
        } catch (IOException e) {
            return null;
        }
    }
}
