/*
 * Stand-in for the headset's GPU: Robolectric's EGL14 and GLES20 shadows, which draw nothing,
 * extended to keep what the code asks of them: the windows EGL surfaces are made on, the surface
 * made current, the buffer swaps, the textures bound, the vertex arrays pointed at and the draws.
 */
package stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Gpu {
    @Implements(EGL14.class)
    public static class ShadowEGL extends ShadowEGL14 {
        public static final List<Object> windows = new CopyOnWriteArrayList<>();
        public static volatile EGLSurface current;
        public static final AtomicInteger swaps = new AtomicInteger();

        /** EGL's class init makes the handles that stand for no display, context and surface. */
        @Implementation
        protected static void _nativeClassInit() {
            EGL14.EGL_NO_CONTEXT = ReflectionHelpers.callConstructor(EGLContext.class, ClassParameter.from(long.class, 0L));
            EGL14.EGL_NO_DISPLAY = ReflectionHelpers.callConstructor(EGLDisplay.class, ClassParameter.from(long.class, 0L));
            EGL14.EGL_NO_SURFACE = ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, 0L));
        }

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                int[] attributes, int offset) {
            windows.add(window);
            return ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        }

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            current = draw;
            return ShadowEGL14.eglMakeCurrent(display, draw, read, context);
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            swaps.incrementAndGet();
            return ShadowEGL14.eglSwapBuffers(display, surface);
        }

        public static void reset() {
            windows.clear();
            current = null;
            swaps.set(0);
        }
    }

    @Implements(GLES20.class)
    public static class ShadowGL extends ShadowGLES20 {
        public static final List<Integer> textures = new CopyOnWriteArrayList<>();
        public static final List<float[]> pointers = new CopyOnWriteArrayList<>();
        public static final AtomicInteger draws = new AtomicInteger();

        /**
         * Only records the texture name, in call order; nothing is bound, unlike GLES20, where the
         * name becomes the target's texture.
         */
        @Implementation
        protected static void glBindTexture(int target, int texture) {
            textures.add(texture);
        }

        /**
         * Copies the floats from the buffer's position without moving the caller's position;
         * index, size, type and stride are ignored, unlike GLES20, which points the attribute at
         * the buffer.
         */
        @Implementation
        protected static void glVertexAttribPointerBounds(int index, int size, int type, boolean normalized, int stride,
                Buffer pointer, int remaining) {
            float[] floats = new float[remaining];
            ((FloatBuffer) pointer).duplicate().get(floats);
            pointers.add(floats);
        }

        /**
         * Only counts the call; nothing is drawn.
         */
        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            draws.incrementAndGet();
        }

        public static void reset() {
            textures.clear();
            pointers.clear();
            draws.set(0);
        }
    }
}
