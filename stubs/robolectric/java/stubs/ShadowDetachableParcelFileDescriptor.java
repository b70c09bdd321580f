/*
 * Stand-in for the part of ParcelFileDescriptor a JVM lacks: detachFd, which hands the descriptor
 * number over to native code (Robolectric's shadow covers the rest). A JVM cannot give up a file's
 * ownership, so the file stays open.
 */
package stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDetachableParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        return getFd();
    }
}
