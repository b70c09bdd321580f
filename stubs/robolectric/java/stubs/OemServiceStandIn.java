/*
 * Stand-in for the headset's OEM service (vive.wave.vr.oem), whose binder the runtime hands to the
 * client with updateOEMInternalBinder: it keeps the client registered with it (through which it
 * asks for screenshots) and the screenshots it is sent.
 */
package stubs;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;
import vive.wave.vr.oem.lib.IVRCustomizedOEMService_api1;

public class OemServiceStandIn extends IVRCustomizedOEMService_api1.Stub {
    private static final String TAG = "OemServiceStandIn";

    public volatile IVRCustomizedOEMClient_api1 client;
    public volatile boolean locked;
    /** Each screenshot sent, null where the client had none. */
    public final List<Bitmap> screenshots = Collections.synchronizedList(new ArrayList<Bitmap>());

    @Override
    public void registerClient(IVRCustomizedOEMClient_api1 client) {
        Log.i(TAG, "registerClient");
        this.client = client;
        locked = false;
    }

    @Override
    public void unregisterClient() {
        Log.i(TAG, "unregisterClient");
        client = null;
    }

    @Override
    public void registerClientLocked(IVRCustomizedOEMClient_api1 client) {
        Log.i(TAG, "registerClientLocked");
        this.client = client;
        locked = true;
    }

    @Override
    public void unregisterClientLocked(IVRCustomizedOEMClient_api1 client) {
        Log.i(TAG, "unregisterClientLocked");
        if (this.client != null && this.client.asBinder() == client.asBinder()) {
            this.client = null;
        }
    }

    @Override
    public void setScreenshotBitmap(Bitmap bitmap) {
        Log.i(TAG, "setScreenshotBitmap " + bitmap);
        screenshots.add(bitmap);
    }
}
