/*
 * Turns one- or two-finger touches into a clamped viewport offset and pushes it to
 * VRPlatform.setViewportOffset. Callers register points by key as two-element PointF arrays:
 * element 0 is the current position and element 1 is the last move delta. setMovePoint updates
 * both elements and marks the key as moved. run() reads only keys 0 and 1. A first touch places
 * the offset from its absolute distance to the screen centre, and later moves add their deltas to
 * the last offset. Each axis is clamped to ±mRatioLimit, and any touch outside a central vertical
 * strip resets the offset to zero.
 */
package com.htc.vr.sdk;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Display;

public class VRViewportWorker implements Runnable {
    private static final String TAG = "VRViewportWorker";

    private int mDisplayWidth;
    private int mDisplayHeight;

    private int mHalfDisplayWidth;
    private int mHalfDisplayHeight;

    /**
     * A vertical strip a quarter of the display wide, centred, and spanning the full height.
     * Example: width 1440 gives half 720 and half-strip 180, so x ranges from 540 to 900.
     */
    private RectF mActiveRegion;
    /**
     * Each axis offset is clamped to ±this fraction of the display size; the default is 0.2.
     */
    private float mRatioLimit;
    /**
     * Used only for the first two-finger touch, where it moves the vertical reference point down
     * by this fraction of the height.
     */
    private float mYCompensation;

    /**
     * The last offset sent, as x and y fractions; getViewportRatio returns this same array, so
     * callers see later updates.
     */
    private float[] mViewportRatio = new float[2];

    /**
     * Maps each key to its {position, delta} pair; the arrays are stored as given and changed in
     * place.
     */
    private SparseArray<PointF[]> mTouchPointers = new SparseArray<PointF[]>();
    /**
     * Maps each key to whether it has moved since it was added: false selects absolute placement
     * in run(), true selects delta accumulation.
     */
    private SparseArray<Boolean> mTouchTypes = new SparseArray<Boolean>();

    private boolean mSupportSvr = false;

    public VRViewportWorker(Display display, boolean isSupportSvr) {
        mRatioLimit = 0.2f;
        mYCompensation = 0.0f;

        mSupportSvr = isSupportSvr;
        setDisplaySize(display.getWidth(), display.getHeight());
    }

    public void setDisplaySize(int w, int h) {
        mDisplayWidth = w;
        mDisplayHeight = h;

        // Integer division rounds down, so a width of 1441 gives a half of 720.
        mHalfDisplayWidth = w / 2;
        mHalfDisplayHeight = h / 2;

        final float xActHalfWidth = (float)mDisplayWidth * 0.125f;
        mActiveRegion = new RectF(
            (float)mHalfDisplayWidth - xActHalfWidth,
            0.0f,
            (float)mHalfDisplayWidth + xActHalfWidth,
            (float)mDisplayHeight
        );
    }

    public void setLimit(float l) {
        mRatioLimit = l;
    }

    public void setYCompensation(float c) {
        mYCompensation = c;
    }

    /**
     * Unknown keys are ignored. The delta is taken from the stored position before that position
     * is overwritten. Example: stored (100,200) and a move to (110,190) give a delta of (10,-10).
     */
    public void setMovePoint(int key, float ex, float ey) {
        PointF[] p = mTouchPointers.get(key);
        if (p == null) {
            return;
        }

        mTouchTypes.put(key, true);
        p[1].x = ex - p[0].x;
        p[1].y = ey - p[0].y;
        p[0].x = ex;
        p[0].y = ey;
    }

    public float[] getViewportRatio() {
        return mViewportRatio;
    }

    public PointF[] getTouchPoint(int key) {
        return mTouchPointers.get(key);
    }

    public int getTouchPointSize() {
        return mTouchPointers.size();
    }

    /**
     * pts needs at least two elements, because setMovePoint and run() index [1].
     */
    public void addTouchPoint(int key, PointF[] pts) {
        mTouchPointers.put(key, pts);
        mTouchTypes.put(key, false);
    }

    public void removeTouchPoint(int key) {
        mTouchPointers.remove(key);
        mTouchTypes.remove(key);
    }

    public void clearTouchPoint() {
        mTouchPointers.clear();
        mTouchTypes.clear();
    }

    public void run() {
        // Only one or two points are handled; any other count leaves the offset unchanged. Because
        // keys 0 and 1 are read directly, points stored under other keys return early on null.
        if (mTouchPointers.size() == 1) {
            final PointF[] pts = mTouchPointers.get(0); // key is fixed
            if (pts == null) return;

            if (!mActiveRegion.contains(pts[0].x, pts[0].y)) {
                // do not traslate...
                mViewportRatio[1] = mViewportRatio[0] = 0.0f;

                VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
                return;
            }

            final float[] ratio = new float[2];
            // Absolute mode example: a display of 1440x1600 and a touch at (720,1000) give x = 0
            // and y = (1000-800)/1600 = 0.125, which is inside the limit. y is negated when sent.
            if (!mTouchTypes.get(0)) {
                ratio[0] = (pts[0].x - mHalfDisplayWidth) / mDisplayWidth;
                ratio[1] = (pts[0].y - mHalfDisplayHeight) / mDisplayHeight;
            }
            else {
                // Relative mode adds this move's delta, as a fraction of the display size, to the
                // offset already sent.
                ratio[0] = mViewportRatio[0] + (pts[1].x) / mDisplayWidth;
                ratio[1] = mViewportRatio[1] + (pts[1].y) / mDisplayHeight;
            }

            // Clamps each axis: with a limit of 0.2, a ratio of 0.35 becomes 0.2 and -0.3 becomes
            // -0.2.
            for (int i = 0; i < 2; ++i) {
                if (ratio[i] > mRatioLimit) {
                    mViewportRatio[i] = mRatioLimit;
                }
                else if (ratio[i] < -mRatioLimit) {
                    mViewportRatio[i] = -mRatioLimit;
                }
                else {
                    mViewportRatio[i] = ratio[i];
                }
            }

            VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
        }
        else if (mTouchPointers.size() == 2) {
            final PointF[] pts1 = mTouchPointers.get(0); // key is fixed
            final PointF[] pts2 = mTouchPointers.get(1); // key is fixed
            if (pts1 == null || pts2 == null) return;

            // Both fingers must be inside the strip; if either is outside, the offset returns to
            // zero.
            if (!mActiveRegion.contains(pts1[0].x, pts1[0].y) || !mActiveRegion.contains(pts2[0].x, pts2[0].y)) {
                // do not traslate...
                mViewportRatio[1] = mViewportRatio[0] = 0.0f;

                VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
                return;
            }

            final float[] ratio = new float[2];
            // Only key 0's moved flag picks the mode for the pair. In absolute mode the two
            // fingers' midpoint is compared with the centre, which is shifted down by
            // mYCompensation times the height.
            if (!mTouchTypes.get(0)) {
                ratio[0] = (0.5f * (pts1[0].x + pts2[0].x) - mHalfDisplayWidth) / mDisplayWidth;
                ratio[1] = (0.5f * (pts1[0].y + pts2[0].y) - (mHalfDisplayHeight + mYCompensation * mDisplayHeight)) / mDisplayHeight;
            }
            else {
                // Averages the two fingers' latest deltas, so opposite moves cancel out.
                ratio[0] = mViewportRatio[0] + (0.5f * (pts1[1].x + pts2[1].x)) / mDisplayWidth;
                ratio[1] = mViewportRatio[1] + (0.5f * (pts1[1].y + pts2[1].y)) / mDisplayHeight;
            }

            for (int i = 0; i < 2; ++i) {
                if (ratio[i] > mRatioLimit) {
                    mViewportRatio[i] = mRatioLimit;
                }
                else if (ratio[i] < -mRatioLimit) {
                    mViewportRatio[i] = -mRatioLimit;
                }
                else {
                    mViewportRatio[i] = ratio[i];
                }
            }

            VRPlatform.setViewportOffset(mViewportRatio[0], -mViewportRatio[1], mSupportSvr);
        }
    }
}
