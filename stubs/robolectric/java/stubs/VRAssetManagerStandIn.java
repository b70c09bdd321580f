/*
 * Stand-in for the VR runtime's asset manager (IVRAssetManager, in com.htc.vr.core.server): it
 * serves the files the runtime ships, each under its asset path, and lists them by folder.
 */
package stubs;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.htc.vr.core.IVRAssetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VRAssetManagerStandIn extends IVRAssetManager.Stub {
    public final Map<String, File> files = new ConcurrentHashMap<>();

    @Override
    public String[] list(String path) {
        List<String> names = new ArrayList<>();
        for (String name : files.keySet()) {
            if (name.startsWith(path + "/")) {
                names.add(name.substring(path.length() + 1));
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public AssetFileDescriptor open(String fileName) {
        File file = files.get(fileName);
        if (file == null) {
            return null;
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                    file.length());
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
