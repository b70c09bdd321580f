/*
 * Keeps a running estimate of bitmap memory in megabytes and compares it with a cap set to a
 * fraction of the VM's maximum heap. Bitmaps made through createBitmap, or reported through
 * plusSize, add their byte count converted to MB, and the recycle and minus methods subtract it,
 * with every update made under one lock. checkAndWaitBitmapUsage polls isOverUsage with 1 ms
 * sleeps, up to the wait count, and reports OnLowMemory if usage is still over the cap. The total
 * is only correct when each added size is later subtracted with the same count, and clear resets
 * it to zero.
 */
package com.htc.vr.sdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.htc.vr.sdk.overlay.VROverlayError;

public class BitmapUsage {
    private static String TAG = "BitmapUsage";
    /**
     * Divisor that turns a byte count into MB; it is a float so the division keeps the fraction.
     */
    private static final float BitmapSizeUnit = 1024 * 1024;
    private static final int MaxWaitTimeWhenLowMemory = 60;
    private static final int DefaultWaitTimeWhenLowMemory = 10;
    private static final float DefaultUsageRatio = 0.15f;
    /**
     * Static, so the wait count set through any instance applies to every instance.
     */
    private static int mWaitTimeWhenLowMemory = DefaultWaitTimeWhenLowMemory;
    private final Object lock = new Object();
    private float mTotalBitmapSize = 0;
    private float mUsageRatio = DefaultUsageRatio;
    private float mMaxTotalBitmapSize;
    private int mMemoryThreshold = 1024;

    public BitmapUsage() {
        calculateMaxTotalBitmapSize(mUsageRatio);
    }

    public BitmapUsage(float usageRatio) {
        calculateMaxTotalBitmapSize(usageRatio);
    }

    public void setWaitTimeWhenLowMemory(int millisecond) {
        if (millisecond > MaxWaitTimeWhenLowMemory) {
            new RuntimeException("The max value(>" + MaxWaitTimeWhenLowMemory + ") of WaitTime is invalid.");
        }

        // Values below the default of 10 are raised to 10, so the poll loop always gets at least
        // 10 passes.
        mWaitTimeWhenLowMemory = millisecond > DefaultWaitTimeWhenLowMemory ? millisecond : DefaultWaitTimeWhenLowMemory;
    }

    private void calculateMaxTotalBitmapSize(float usageRatio) {
        synchronized (lock) {
            mUsageRatio = usageRatio;
            // The shift turns bytes into whole MB, dropping the remainder, before scaling; for
            // example a 512 MB heap with ratio 0.15 gives a cap of 76.8 MB.
            mMaxTotalBitmapSize = (Runtime.getRuntime().maxMemory() >> 20) * usageRatio;
        }
    }

    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        plusSize(bitmap);
        return bitmap;
    }

    private void recycleAndCheckBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Subtracts the count the caller passes instead of reading it from the bitmap, so it still
     * works when the bitmap is null; the count should equal the one added for that bitmap.
     */
    public void recycleAndMinusBitmap(int byteCount, Bitmap bitmap) {
        recycleAndCheckBitmap(bitmap);
        minusSize(byteCount);
    }

    public void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The size is read while the bitmap is still live, before recycle() is called.
        final float size = getBitmapSize(bitmap);
        bitmap.recycle();
        minus(size);
    }

    private int getByteCount(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        } else {
            return bitmap.getByteCount();
        }
    }

    public float getBitmapSize(Bitmap bitmap) {
        return getBitmapSize(getByteCount(bitmap));
    }

    public int plusSize(Bitmap bitmap) {
        final int byteCount = getByteCount(bitmap);
        plusSize(byteCount);
        return byteCount;
    }

    public int minusSize(Bitmap bitmap) {
        final int byteCount = getByteCount(bitmap);
        minusSize(byteCount);
        return byteCount;
    }

    public void plusSize(int byteCount) {
        final float size = getBitmapSize(byteCount);
        plus(size);
    }

    public void minusSize(int byteCount) {
        final float size = getBitmapSize(byteCount);
        minus(size);
    }

    /**
     * For example, a 1920x1080 ARGB_8888 bitmap of 8,294,400 bytes counts as about 7.91 MB.
     */
    private float getBitmapSize(int byteCount) {
        return (byteCount / BitmapSizeUnit);
    }

    private void plus(float size) {
        synchronized (lock) {
            mTotalBitmapSize += size;
        }
    }

    private void minus(float size) {
        synchronized (lock) {
            mTotalBitmapSize -= size;
        }
    }

    public boolean isOverUsage() {
        // Reads both values without the lock, and the comparison is strict, so a total exactly
        // equal to the cap is not over.
        return (mTotalBitmapSize > mMaxTotalBitmapSize);
    }

    public VROverlayError checkAndWaitBitmapUsage() {
        boolean isOverUsage = true;

        // Ends as soon as a check finds usage under the cap; otherwise it stops after
        // mWaitTimeWhenLowMemory checks, about 10 ms with the default. The sleep still runs once
        // after the last check.
        for (int i = 0; isOverUsage && i < mWaitTimeWhenLowMemory; i++) {
            isOverUsage = isOverUsage();

            try {
                Thread.currentThread().sleep(1);
            } catch (InterruptedException e) {
                // An interrupt is only logged and the loop keeps polling.
                Log.d(BitmapUsage.TAG, "checkAndWaitBitmapUsage() e = " + e);
            }
        }

        if (isOverUsage == true) {
            Log.d(TAG, "Out of bitmap usage : (TotalBitmapSize= " + mTotalBitmapSize + "MB , mMaxTotalBitmapSize = " + mMaxTotalBitmapSize + " MB)");
            return VROverlayError.OnLowMemory;
        }

        return VROverlayError.None;
    }

    public void clear() {
        synchronized (lock) {
            mTotalBitmapSize = 0;
        }
    }

    public int getMemoryThreshold() {
        return mMemoryThreshold;
    }
}
