/*
 * Stand-in for the native streaming engine, library native-wvr-jni (RRClient's natives): it opens
 * the RTSP session with the PC for real (OPTIONS over TCP), keeps the stream's socket on its own
 * thread, paces the decode loop at one frame interval, keeps and logs each setting, and calls the
 * activity back as the engine does (RRInit: ResetLog and loadConfigs; the headset menu:
 * setConfigs for each "-Dset=Type=value,..." entry once the stream runs).
 */
package stubs;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.Surface;

import com.ralrinix.rrclient.RRClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(RRClient.class)
public class ShadowRRClient extends ShadowActivity {
    private static final String TAG = "native-wvr-jni";
    private static final long FRAME_INTERVAL_MS = 16;

    @RealObject
    private RRClient mActivity;

    /** Every value the app handed to a setter, by setter name. */
    public final Map<String, Object> settings = new LinkedHashMap<>();
    public volatile String openedUrl;
    public volatile Surface leftWindow;
    public volatile Surface rightWindow;
    public volatile Boolean storageEnabled;
    private final int[] mTextures = new int[2];
    private volatile Socket mSocket;
    private volatile Thread mStream;
    private volatile boolean mRunning;

    private void keep(String name, Object value) {
        settings.put(name, value);
        Log.i(TAG, name + ": " + value);
    }

    @Implementation
    protected void initJNIContext(AssetManager assetManager) {
    }

    @Implementation
    protected void initRenderContext() {
        mTextures[0] = 1;
        mTextures[1] = 2;
    }

    @Implementation
    protected int wvrGetTextureHandle(int eye) {
        return mTextures[eye];
    }

    @Implementation
    protected void waitDecodeFinished() throws InterruptedException {
        Thread.sleep(FRAME_INTERVAL_MS);
    }

    @Implementation
    protected void RRInit(boolean isStorageEnable) {
        storageEnabled = isStorageEnable;
        Log.i(TAG, "RRInit: storage " + isStorageEnable);
        if (isStorageEnable) {
            mActivity.ResetLog();
            mActivity.loadConfigs();
        }
    }

    @Implementation
    protected boolean RRClientOpenRTSPUrl(String url) {
        openedUrl = url;
        closeSocket();
        try {
            URI uri = URI.create(url);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : 554), 3000);
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            out.write(("OPTIONS " + url + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
            Log.i(TAG, "RRClientOpenRTSPUrl " + url + ": " + status);
            if (status == null || !status.startsWith("RTSP/1.0 200")) {
                socket.close();
                return false;
            }
            socket.setSoTimeout(0);
            mSocket = socket;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "RRClientOpenRTSPUrl " + url + ": " + e);
            return false;
        }
    }

    @Implementation
    protected void RRClientRun() {
        final Socket socket = mSocket;
        if (socket == null || mStream != null) {
            return;
        }
        mRunning = true;
        mStream = new Thread(new Runnable() {
            public void run() {
                applyMenuSettings();
                byte[] buffer = new byte[4096];
                try {
                    InputStream in = socket.getInputStream();
                    while (mRunning && in.read(buffer) >= 0) {
                        // the stream's data would go to the decoder windows
                    }
                } catch (Exception e) {
                    // closed by RRClientStop
                }
                mRunning = false;
                Log.i(TAG, "stream ended");
            }
        }, "RRClientStream");
        mStream.start();
    }

    /** The headset menu: each "-Dset" entry reaches the activity as a setting the user changed. */
    private void applyMenuSettings() {
        String set = System.getProperty("set", "");
        for (String entry : set.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                mActivity.setConfigs(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
            }
        }
    }

    @Implementation
    protected boolean RRClientIsRunning() {
        return mRunning;
    }

    @Implementation
    protected int RRClientGetConnectStatus() {
        Socket socket = mSocket;
        return socket != null && socket.isConnected() && !socket.isClosed() ? 1 : 0;
    }

    @Implementation
    protected void RRClientStop() throws InterruptedException {
        mRunning = false;
        closeSocket();
        Thread stream = mStream;
        if (stream != null) {
            stream.join(1000);
        }
        mStream = null;
    }

    @Implementation
    protected void RRClientRelease() {
        openedUrl = null;
    }

    private void closeSocket() {
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // already closed
            }
        }
    }

    @Implementation
    protected void setLeftDecoderWindow(Surface window) {
        leftWindow = window;
    }

    @Implementation
    protected void setRightDecoderWindow(Surface window) {
        rightWindow = window;
    }

    @Implementation
    protected void RRVersionInfo(String appVersion) {
        Log.i(TAG, "version " + appVersion);
    }

    @Implementation
    protected void logDebug(String logInfo) {
        Log.d(TAG, logInfo);
    }

    @Implementation
    protected void setRenderTextureSize(int width, int height) {
        keep("setRenderTextureSize", width + "x" + height);
    }

    @Implementation
    protected void setRenderTargetScale(float scale) {
        keep("setRenderTargetScale", scale);
    }

    @Implementation
    protected void setRenderOverfillScale(float scale) {
        keep("setRenderOverfillScale", scale);
    }

    @Implementation
    protected void setHmdDevice(String hmdName) {
        keep("setHmdDevice", hmdName);
    }

    @Implementation
    protected void setAutoPredict(boolean autoPredict) {
        keep("setAutoPredict", autoPredict);
    }

    @Implementation
    protected void setCtlPredictRate(int hz) {
        keep("setCtlPredictRate", hz);
    }

    @Implementation
    protected void setHmdPredictRatio(float ratio) {
        keep("setHmdPredictRatio", ratio);
    }

    @Implementation
    protected void setCtlPredictRatio(float ratio) {
        keep("setCtlPredictRatio", ratio);
    }

    @Implementation
    protected void setMaxHmdPredictTime(float time) {
        keep("setMaxHmdPredictTime", time);
    }

    @Implementation
    protected void setMaxCtlPredictTime(float time) {
        keep("setMaxCtlPredictTime", time);
    }

    @Implementation
    protected void setHmdPredictTime(float seconds) {
        keep("setHmdPredictTime", seconds);
    }

    @Implementation
    protected void setControllerPredictTime(float seconds) {
        keep("setControllerPredictTime", seconds);
    }

    @Implementation
    protected void setRoomHeight(float height) {
        keep("setRoomHeight", height);
    }
}
