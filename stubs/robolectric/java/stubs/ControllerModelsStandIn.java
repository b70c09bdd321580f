/*
 * Stand-in for the runtime service's extension API (IVRServiceExtension_api1, answered by
 * VRService.getExtension_2): it serves, for each controller type, the model zip file it was given.
 */
package stubs;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.htc.vr.core.IVRServiceExtension_api1;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ControllerModelsStandIn extends IVRServiceExtension_api1.Stub {
    public final Map<Integer, File> models = new ConcurrentHashMap<>();

    @Override
    public AssetFileDescriptor getControllerModelFileDescriptor(int controllerIndex) {
        File zip = models.get(controllerIndex);
        if (zip == null) {
            return null;
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(zip, ParcelFileDescriptor.MODE_READ_ONLY),
                    0, zip.length());
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
