/*
 * Stand-in for the media framework's native image buffers (libmedia_jni) behind an ImageReader's
 * images, which Robolectric leaves without planes: a producer (a camera) draws a YUV picture into
 * the reader's surface, and each image the reader then hands out shows that picture's planes, Y
 * then U and V, either planar (one byte per sample, rows of half the width) or with U and V
 * interleaved in one buffer (two bytes per sample, the U plane starting at U0 and the V plane at
 * V0), as camera producers lay them out. An image of a surface no picture was drawn into has no
 * planes, as under plain Robolectric. As in the framework, a reader once closed is told of no more
 * images, also of those drawn before it closed, and an acquire from it gives none.
 */
package stubs;

import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowYuvImage extends ShadowImageReader.ShadowSurfaceImage {
    private static final Map<Surface, byte[][]> sPictures = new ConcurrentHashMap<>();

    @RealObject
    private Image realImage;

    /**
     * Draws one picture (its Y, U and V samples, each plane packed) into the surface and posts it,
     * with U and V interleaved or not.
     */
    public static void draw(Surface surface, byte[] y, byte[] u, byte[] v, boolean interleaved) {
        byte[] uv = null;
        if (interleaved) {
            uv = new byte[u.length * 2];
            for (int i = 0; i < u.length; i++) {
                uv[2 * i] = u[i];
                uv[2 * i + 1] = v[i];
            }
        }
        Canvas canvas = surface.lockCanvas(null);
        sPictures.put(surface, interleaved ? new byte[][] {y, uv} : new byte[][] {y, u, v});
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * Ignores its arguments and always builds three YUV planes, where the framework builds as many
     * as the reader's format has.
     */
    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) {
        // Reads the surface's latest picture, not one kept for this image, unlike the framework,
        // where each image keeps its own buffer.
        byte[][] picture = sPictures.get(ReflectionHelpers.<Surface>callInstanceMethod(
                ReflectionHelpers.callInstanceMethod(realImage, "getReader"), "getSurface"));
        if (picture == null) {
            return null;
        }
        int width = realImage.getWidth();
        Class<?> planeClass = ReflectionHelpers.loadClass(
                realImage.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
        Object planes = Array.newInstance(planeClass, 3);
        Array.set(planes, 0, plane(planeClass, width, 1, ByteBuffer.wrap(picture[0])));
        if (picture.length == 3) {
            Array.set(planes, 1, plane(planeClass, width / 2, 1, ByteBuffer.wrap(picture[1])));
            Array.set(planes, 2, plane(planeClass, width / 2, 1, ByteBuffer.wrap(picture[2])));
        } else {
            int length = picture[1].length - 1;
            Array.set(planes, 1, plane(planeClass, width, 2, ByteBuffer.wrap(picture[1], 0, length).slice()));
            Array.set(planes, 2, plane(planeClass, width, 2, ByteBuffer.wrap(picture[1], 1, length).slice()));
        }
        return planes;
    }

    private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
        return ReflectionHelpers.callConstructor(planeClass,
                ClassParameter.from(realImage.getClass(), realImage),
                ClassParameter.from(int.class, rowStride),
                ClassParameter.from(int.class, pixelStride),
                ClassParameter.from(ByteBuffer.class, buffer));
    }

    public static void reset() {
        sPictures.clear();
    }

    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject
        private ImageReader realReader;

        @Override
        @Implementation
        protected void close() {
            super.close();
            // The framework's close marks the reader invalid, so a later acquire hands out no image.
            ReflectionHelpers.setField(realReader, "mIsReaderValid", false);
            Handler listenerHandler = ReflectionHelpers.getField(realReader, "mListenerHandler");
            if (listenerHandler != null) {
                listenerHandler.removeCallbacksAndMessages(null);
            }
        }
    }
}
