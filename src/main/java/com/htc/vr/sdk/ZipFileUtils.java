/*
 * Reads a zip stream fully into memory, mapping each non-directory entry name to its bytes and
 * keeping the text of an entry named Readme.txt as a string. The public constructor runs the whole
 * parse once, and the read must finish within five seconds of its start or the map is dropped. A
 * separate static path builds a shared instance with no stream: it fills the map from three asset
 * files of one render model, stored under "Overlay/" keys, and sets a fixed readme text. It caches
 * that instance, so later calls return the same object.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFileUtils {
    private static final String TAG = "ZipFileUtils";
    /**
     * Null after construction when the stream was null or parsing timed out or failed, so callers
     * must check before use.
     */
    HashMap<String, byte[]> fileMap = new HashMap<>();
    /**
     * Stays "None" when no Readme.txt entry is found, and also when parsing times out or fails.
     */
    String readme = "None";

    /**
     * Leaves fileMap as the empty map from its initializer, so loacDefault can put entries into it
     * directly.
     */
    private ZipFileUtils() {
    }

    public ZipFileUtils(InputStream inputStream) {
        fileMap = parser(inputStream);
    }

    /**
     * Returns null for a null stream, on timeout, or if an IOException stops the read. The stream
     * is not closed here.
     */
    private HashMap<String, byte[]> parser(InputStream inputStream) {
        Log.d(TAG, "ZipFileUtils::parser() Begin");
        HashMap<String, byte[]> files = null;
        if (inputStream != null) {
            files = new HashMap<>();
            try {
                ZipEntry ze = null;
                ZipInputStream zipIn = new ZipInputStream(inputStream);
                int totalCPFS = 0;
                int totalFS = 0;
                int totalRS = 0;
                int freadSize = 0;
                byte buff[];
                // One 1 KB buffer is reused for every entry in the general copy loop, and only the
                // count returned by each read is written out.
                byte writeBuffer[] = new byte[1024];
                ByteArrayOutputStream contentWriteStream;
                // Milliseconds from the monotonic nanoTime clock. The 5000 ms limit covers the
                // whole archive, not each entry, so many small entries that together take 5001 ms
                // still make the parse return null.
                long startTime = System.nanoTime() / 1000000;
                long timeoutMilliSecond = 5000;

                Log.d(TAG, "ZipFileUtils::parser() loading");
                // getNextEntry moves the stream to the next entry's data, and read then returns -1
                // at that entry's end, which ends the inner copy loops.
                while ((ze = zipIn.getNextEntry()) != null) {
                    // Directory entries add nothing to the map but still pass through the timeout
                    // check below.
                    if (!ze.isDirectory()) {
                        contentWriteStream = new ByteArrayOutputStream();
                        // Readme.txt is read here into the entry's content and also falls through
                        // to the general copy below, which finds nothing left to add.
                        if (ze.getName().equals("Readme.txt")) {
                            int len;
                            buff = new byte[1024];
                            while ((len = zipIn.read(buff)) > 0) {
                                contentWriteStream.write(buff, 0, len);
                                long endTime = System.nanoTime() / 1000000;
                                // On timeout the partly filled map is dropped and null returned,
                                // so callers never see half an archive, although readme may
                                // already hold the Readme.txt text.
                                if ((endTime - startTime) > timeoutMilliSecond) {
                                    Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                                    zipIn.closeEntry();
                                    return null;
                                }
                            }
                            // Decoding uses the platform default charset.
                            readme = contentWriteStream.toString();
                        }

                        String fn = ze.getName();
                        // Both sizes come from the entry header and are -1 when the header does
                        // not give them, and that -1 then goes into the totals and the log line.
                        long fsize = ze.getSize();
                        long fcompSize = ze.getCompressedSize();

                        while ((freadSize = zipIn.read(writeBuffer, 0,
                                writeBuffer.length)) != -1) {
                            contentWriteStream.write(writeBuffer, 0, freadSize);

                            long endTime = System.nanoTime() / 1000000;
                            if ((endTime - startTime) > timeoutMilliSecond) {
                                Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                                zipIn.closeEntry();
                                return null;
                            }
                        }

                        byte[] fileContent = contentWriteStream.toByteArray();
                        if (fileContent == null) {
                            Log.d(TAG, "Load compFile [" + fn + "] failure");
                        } else {
                            // A later entry with the same name replaces the bytes stored for the
                            // earlier one.
                            files.put(fn, fileContent);

                            totalCPFS += (int) fcompSize;
                            totalFS += (int) fsize;
                            totalRS += fileContent.length;

                            Log.d(TAG, "file [" + fn + "] => FS:" + (int) fsize + " CPS:" +
                                    (int) fcompSize + " RS:" + fileContent.length);
                        }
                        zipIn.closeEntry();
                    }

                    // Checked after every entry as well, so a run of directories or empty files is
                    // also bound by the limit.
                    long endTime = System.nanoTime() / 1000000;
                    if ((endTime - startTime) > timeoutMilliSecond) {
                        Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                        zipIn.closeEntry();
                        return null;
                    }
                }
                Log.i(TAG, "Compress Data Info : FS = " + totalFS +
                        " CPS = " + totalCPFS + " RS = " + totalRS);
            } catch (IOException e) {
                Log.d(TAG, "ZipFileUtils::parser() e = " + e);
                files = null;
            }
        }
        Log.d(TAG, "ZipFileUtils::parser() End");
        return files;
    }

    /**
     * Reads a whole asset into memory, or returns null on failure.
     */
    static byte[] read(Context ctx, String filename) {
        Log.i(TAG, "open " + filename);
        // try-with-resources closes the asset stream on both the success and failure paths.
        try (InputStream is = ctx.getAssets().open(filename)) {
            // The buffer is sized from available() and filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cache for loacDefault; once set, every later call returns this same instance unchanged.
     */
    static ZipFileUtils defaultZip;

    static ZipFileUtils loacDefault(Context ctx) {
        if (defaultZip != null)
            return defaultZip;
        defaultZip = new ZipFileUtils();

        // Each file is read from "rendermodels/<model>/<model><ext>" and stored under
        // "Overlay/<model><ext>". For example, ".obj" maps asset
        // rendermodels/vr_controller_tank_0_8/vr_controller_tank_0_8.obj to key
        // Overlay/vr_controller_tank_0_8.obj.
        String modelName = "vr_controller_tank_0_8";
        String typeName = ".mtl";
        String filename = "rendermodels/" + modelName + "/" + modelName + typeName;
        byte[] buff = read(ctx, filename);
        // A missing or unreadable asset is left out of the map instead of failing the whole load.
        if (buff != null) {
            defaultZip.fileMap.put("Overlay/" + modelName + typeName, buff);
        }

        typeName = ".obj";
        filename = "rendermodels/" + modelName + "/" + modelName + typeName;
        buff = read(ctx, filename);
        if (buff != null) {
            defaultZip.fileMap.put("Overlay/" + modelName + typeName, buff);
        }

        typeName = ".png";
        filename = "rendermodels/" + modelName + "/" + modelName + typeName;
        buff = read(ctx, filename);
        if (buff != null) {
            defaultZip.fileMap.put("Overlay/" + modelName + typeName, buff);
        }

        defaultZip.readme = "I am client testing render model file for Default";
        return defaultZip;
    }

}
