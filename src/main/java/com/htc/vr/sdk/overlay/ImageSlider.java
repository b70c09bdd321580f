/*
 * Plays an image sequence frame by frame on a Handler and draws each frame through OnDrawListener.
 * The first constructor builds asset paths from a prefix, a three-digit zero-padded index and an
 * extension, then decodes and optionally scales each file in getBitmapFromAsset and recycles it
 * after drawing. The second constructor walks a caller-supplied bitmap list and never recycles its
 * entries. start() posts the shared Runnable, which draws one frame, sleeps and reposts itself
 * until stop() removes it or OnErrorListener.onError() returns true.
 */
package com.htc.vr.sdk.overlay;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Cycles through a sequence of images, either numbered asset files or a list of bitmaps,
 * and hands each one to the OnDrawListener.
 */

public class ImageSlider {
    private static final String TAG = "ImageSlider";

    /**
     * Guards start() against posting the Runnable twice; only stop() clears it.
     */
    private boolean mIsStarted = false;
    private OnDrawListener mOnDrawListener = null;
    private OnErrorListener mOnErrorListener = null;
    private String mFileNamePrefix = "Loading_128_80f/Loading_128_80f_0";
    private String mFileExt = ".png";
    /**
     * getBitmapFromAsset overwrites this with each decoded asset's own size, so comparisons use
     * the last decoded frame rather than this initial value.
     */
    private int mDefaultWidth = 128;
    private int mDefaultHeight = 128;
    /**
     * Target size for asset frames; scaling happens only when this differs from the decoded size.
     */
    private int mWidth = mDefaultWidth;
    private int mHeight = mDefaultHeight;
    private Context mContext = null;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * slider, and every frame runs on that thread.
     */
    private Handler mHandler = new Handler();
    private int mDefaultImageFileStartIndex = 1;
    /**
     * Index of the next frame to draw; stop() and wrap-around reset it to
     * mDefaultImageFileStartIndex.
     */
    private int mImageFileIndex = mDefaultImageFileStartIndex;
    private int mImageFileIndexMax = 80;
    /**
     * The pause between frames is mImageSlideMs milliseconds plus mImageSlideNs nanoseconds, both
     * passed to Thread.sleep.
     */
    private int mImageSlideMs = 16;
    private int mImageSlideNs = 666666;

    /**
     * Set only by the list constructor; the asset constructor leaves it null.
     */
    private List<Bitmap> mBitmap;

    private Runnable mRunnable;

    public ImageSlider(Context context, int fileIndexStart, int fileIndexMax, String prefix, String ext) {
        mContext = context;
        mDefaultImageFileStartIndex = fileIndexStart;
        mImageFileIndex = mDefaultImageFileStartIndex;
        mImageFileIndexMax = fileIndexMax;
        mFileNamePrefix = prefix;
        mFileExt = ext;

        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked before each frame, so a true return stops the loop before anything is
                // loaded or drawn.
                if (mOnErrorListener != null && mOnErrorListener.onError()) {
                    Log.d(TAG, "onError occurred, stop runnable");
                    stop();
                    return;
                }
                // Post-increment: the file for the current index is loaded while the field already
                // points at the next one.
                String fileName = getLoadingFileName(mImageFileIndex++);
                if (fileName != null && !fileName.isEmpty()) {
                    Bitmap bitmap = getBitmapFromAsset(fileName);
                    if (bitmap == null) {
                        //Should not run here
                        Log.d(TAG, "Invalid fileName from asset folder = " + fileName + "reset ImageSliders");
                        // stop() resets the index and ends the loop, so a later start() runs again.
                        stop();
                        return;
                    }
                    if (mOnDrawListener != null && bitmap != null)
                        mOnDrawListener.onDraw(bitmap);
                    if (null != bitmap) {
                        // The bitmap is recycled right after onDraw, so a listener must copy or
                        // upload it inside the callback instead of keeping the reference.
                        bitmap.recycle();
                    }
                    // Example with start 1 and max 80: after index 80 is drawn the field holds 81,
                    // which exceeds 80, so the next frame is index 1 again.
                    if (mImageFileIndex > mImageFileIndexMax) { //loop
                        mImageFileIndex = mDefaultImageFileStartIndex;
                    }
                    try {
                        // The sleep blocks the handler's thread between frames. Thread.sleep
                        // throws IllegalArgumentException for negative ms or for ns outside 0 to
                        // 999999; the empty catch swallows it, and the frame is then reposted
                        // without a pause.
                        Thread.sleep(mImageSlideMs, mImageSlideNs);
                    } catch (Exception e) {

                    }
                    mHandler.post(mRunnable);
                } else {
                    // An empty name comes only from a negative index. The index is reset but
                    // nothing is reposted, so the loop halts while mIsStarted stays true, and
                    // start() returns early until stop() is called.
                    Log.d(TAG, "Invalid fileName = " + fileName + "reset ImageSliders");
                    mImageFileIndex = mDefaultImageFileStartIndex;
                }
            }
        };
        Log.d(TAG, "ImageSlider() mImageFileIndex = " + mImageFileIndex + ", mImageFileIndexMax = " + mImageFileIndexMax + ", mFileNamePrefix = " + mFileNamePrefix + ", mFileExt = " + mFileExt);
    }

    public ImageSlider(Context context, List<Bitmap> bitmap) {
        mContext = context;
        mBitmap = bitmap;
        mDefaultImageFileStartIndex = 0;
        mImageFileIndex = mDefaultImageFileStartIndex;
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mOnErrorListener != null && mOnErrorListener.onError()) {
                    stop();
                    return;
                }
                // Counting starts at 0 in this mode. A null entry, or a missing listener, is only
                // logged, and the logged index is already the next one.
                Bitmap nextbitmap = mBitmap.get(mImageFileIndex++);
                if (mOnDrawListener != null && nextbitmap != null)
                    mOnDrawListener.onDraw(nextbitmap);
                else
                    Log.d(TAG, "cannot find index = " + mImageFileIndex);
                // Example with three bitmaps: after index 2 is drawn the field becomes 3, which
                // equals the size, so it wraps to 0.
                if (mImageFileIndex == mBitmap.size()) {
                    mImageFileIndex = mDefaultImageFileStartIndex;
                }
                try {
                    Thread.sleep(mImageSlideMs, mImageSlideNs);
                } catch (Exception e) {

                }
                mHandler.post(mRunnable);
            }
        };
        Log.d(TAG, "ImageSlider() mBitmap.size = " + mBitmap.size());
    }

    public interface OnDrawListener {
        /**
         * Callback for Bitmap.
         */
        void onDraw(Bitmap bitmap);
    }

    public interface OnErrorListener {
        /**
         * Callback for return if need stop runnable.
         */
        boolean onError();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void start() {
        if (mIsStarted) {
            Log.d(TAG, "start() failed, please call stop()");
            return;
        }
        // Calling stop() first resets the index and removes any queued run, so playback always
        // begins at the first frame.
        stop();
        Log.d(TAG, "start()");
        mIsStarted = true;
        mHandler.post(mRunnable);
    }

    public void stop() {
        Log.d(TAG, "stop()");
        // run() also calls this on error and returns before reposting, which ends the loop.
        mImageFileIndex = mDefaultImageFileStartIndex;
        mHandler.removeCallbacks(mRunnable);
        mIsStarted = false;
    }

    /**
     * Size the asset images are scaled to. Defaults to 128x128.
     */
    public void setResize(int width, int height) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "setResize() mWidth = " + mWidth + ", mHeight = " + mHeight);
    }

    public void setSlideMs(int ms) {
        mImageSlideMs = ms;
        Log.d(TAG, "setSlideMs() mImageSlideMs = " + mImageSlideMs);
    }

    public void setSlideNs(int ns) {
        mImageSlideNs = ns;
        Log.d(TAG, "setSlideNs() mImageSlideNs = " + mImageSlideNs);
    }

    /**
     * Returns null when the asset cannot be opened or decoded. Otherwise it records the decoded
     * size and, if setResize asked for a different size, returns a scaled copy and recycles the
     * original; for example, a 256x256 asset with the default 128x128 target yields a new 128x128
     * bitmap.
     */
    public Bitmap getBitmapFromAsset(String filePath) {
        AssetManager assetManager = mContext.getAssets();

        Bitmap bitmap = null;
        try (InputStream istr = assetManager.open(filePath)) {
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            Log.d(TAG, "getBitmapFromAsset() e = " + e);
        }
        if (bitmap != null) {
            mDefaultWidth = bitmap.getWidth();
            mDefaultHeight = bitmap.getHeight();
        }

        Bitmap resizeBitmap = bitmap;
        if (bitmap != null) {
            if (mWidth != mDefaultWidth || mHeight != mDefaultHeight) {
                resizeBitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, true);
                bitmap.recycle();
            }
        }
        return resizeBitmap;
    }

    /**
     * Pads the index to at least three digits: index 7 gives the prefix plus "007" plus the
     * extension, while 1234 stays "1234". A negative index returns an empty string.
     */
    public String getLoadingFileName(int index) {
        String name = "";
        if (index >= 0) {
            name = mFileNamePrefix + String.format("%03d", index) + mFileExt;
        }
        return name;
    }
}
