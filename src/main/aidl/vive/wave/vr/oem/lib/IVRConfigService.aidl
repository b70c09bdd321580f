package vive.wave.vr.oem.lib;

import android.graphics.Bitmap;

interface IVRConfigService {
    String getConfigValue(String key);
    Bitmap getVirtualWallTileImage();
    Bitmap getVirtualWallCameraImage();
    float getVirtualWallScaledTile();
    float getVirtualWallScaledCamera();
    float getVirtualWallExtendHeight();
}
