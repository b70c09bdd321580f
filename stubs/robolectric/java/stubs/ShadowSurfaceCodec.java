/*
 * Stand-in for the input surface of the device's encoders (MediaCodec.createInputSurface, which
 * Robolectric's MediaCodec leaves null): an encoder hands out a surface of its own for producers
 * (the VR runtime's virtual display) to draw into. Everything else is Robolectric's MediaCodec.
 */
package stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(false));
    }
}
