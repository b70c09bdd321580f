package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;
import vive.wave.vr.oem.lib.IVRCustomizedOEMClient_api1;

interface IVRCustomizedOEMService_api1 {
    void registerClient(IVRCustomizedOEMClient_api1 client);
    void unregisterClient();
    void registerClientLocked(IVRCustomizedOEMClient_api1 client);
    void unregisterClientLocked(IVRCustomizedOEMClient_api1 client);
    void setScreenshotBitmap(in Bitmap bitmap);
}
