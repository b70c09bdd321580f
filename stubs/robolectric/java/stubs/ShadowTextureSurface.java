/*
 * Stand-in for the device's buffer queue behind a Surface made from a SurfaceTexture, which
 * Robolectric's native graphics leaves without a native surface (never valid, every lock throws):
 * such a surface is valid until released, a lock hands out a canvas over a buffer of the texture's
 * default size, and each post tells the texture that a frame is available, as the framework does.
 * Every other surface is Robolectric's.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Surface.class)
public class ShadowTextureSurface extends ShadowNativeSurface {
    /** Handles of texture surfaces are negative, so they never stand for a native surface. */
    private static final AtomicLong sHandles = new AtomicLong();
    private static final Map<Long, Queue> sQueues = new ConcurrentHashMap<>();

    private static class Queue {
        final SurfaceTexture texture;
        /** The surface holds one reference, and each lock one more until its post. */
        final AtomicInteger references = new AtomicInteger(1);
        Bitmap buffer;

        Queue(SurfaceTexture texture) {
            this.texture = texture;
        }
    }

    @Implementation
    protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
        long handle = sHandles.decrementAndGet();
        sQueues.put(handle, new Queue(texture));
        return handle;
    }

    @Implementation
    protected static boolean nativeIsValid(long handle) {
        return handle < 0 ? sQueues.containsKey(handle) : ShadowNativeSurface.nativeIsValid(handle);
    }

    @Implementation
    protected static long nativeLockCanvas(long handle, Canvas canvas, Rect dirty) {
        if (handle >= 0) {
            return ShadowNativeSurface.nativeLockCanvas(handle, canvas, dirty);
        }
        Queue queue = sQueues.get(handle);
        Texture texture = Shadow.extract(queue.texture);
        // Dirty is left as passed here, unlike the platform's lock, which sets it to the region it
        // locked.
        if (queue.buffer == null || queue.buffer.getWidth() != texture.width || queue.buffer.getHeight() != texture.height) {
            queue.buffer = Bitmap.createBitmap(texture.width, texture.height, Bitmap.Config.ARGB_8888);
        }
        canvas.setBitmap(queue.buffer);
        queue.references.incrementAndGet();
        return handle;
    }

    @Implementation
    protected static void nativeUnlockCanvasAndPost(long handle, Canvas canvas) {
        if (handle >= 0) {
            ShadowNativeSurface.nativeUnlockCanvasAndPost(handle, canvas);
            return;
        }
        canvas.setBitmap(null);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(sQueues.get(handle).texture)));
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        if (handle >= 0) {
            ShadowNativeSurface.nativeRelease(handle);
            return;
        }
        Queue queue = sQueues.get(handle);
        if (queue != null && queue.references.decrementAndGet() == 0) {
            sQueues.remove(handle);
        }
    }

    /** The texture keeps the default size of the buffers its producers draw (1 by 1 until set). */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        private volatile int width = 1;
        private volatile int height = 1;

        @Implementation
        protected void nativeSetDefaultBufferSize(int width, int height) {
            this.width = Math.max(width, 1);
            this.height = Math.max(height, 1);
        }
    }
}
