/*
 * Stand-in for the input surface of the device's encoders (MediaCodec.createInputSurface, which
 * Robolectric's MediaCodec leaves null): an encoder hands out a surface of its own, of the size it
 * was configured with, for producers (the VR runtime's virtual display) to draw into, and each
 * frame posted to it becomes an input buffer of the encoder holding as much of the frame's pixels
 * as the buffer takes. Everything else is Robolectric's MediaCodec.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec mCodec;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = mCodec.getInputFormat();
        return new InputSurface(mCodec, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    private static class InputSurface extends Surface {
        private static final long TIMEOUT_US = 10000;
        private final MediaCodec mEncoder;
        private final Bitmap mFrame;
        private final Canvas mCanvas;
        private final ByteBuffer mPixels;
        private volatile boolean mReleased;

        InputSurface(MediaCodec encoder, int width, int height) {
            mEncoder = encoder;
            mFrame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mFrame);
            mPixels = ByteBuffer.allocate(mFrame.getByteCount());
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Every lock returns this one canvas and leaves dirty as passed, unlike Surface, whose
            // lock fills it with the locked region.
            return mCanvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // The canvas argument is ignored here; Surface throws for a canvas its lockCanvas did
            // not return.
            try {
                int index = mEncoder.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    return;
                }
                ByteBuffer input = mEncoder.getInputBuffer(index);
                mPixels.clear();
                mFrame.copyPixelsToBuffer(mPixels);
                mPixels.flip();
                mPixels.limit(Math.min(mPixels.limit(), input.remaining()));
                int size = mPixels.remaining();
                input.put(mPixels);
                mEncoder.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
            } catch (IllegalStateException e) {
                // The encoder has stopped: the frame goes nowhere.
            }
        }

        @Override
        public boolean isValid() {
            return !mReleased;
        }

        @Override
        public void release() {
            mReleased = true;
        }
    }
}
