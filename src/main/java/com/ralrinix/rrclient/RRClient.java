/*
 * Runs a VR activity that receives a video stream over RTSP and shows its decoded frames in two
 * eye textures, with streaming, decoding and rendering done by native code through JNI. onCreate
 * reads the server address from the launch intent and from a JSON config file on external storage,
 * initialises the native side, and starts a handler thread whose runnable builds the render
 * context and one Surface per eye, then loops latching decoded frames into the textures. onResume
 * and onPause hand the stream start and stop to a single worker thread under one lock, and the
 * start waits until the handler thread has set mIsContextInit. A Choreographer callback passes
 * each vsync time to native code, and onDestroy sets mIsExited to end the waiting and decoding
 * loops before killing the process.
 */
package com.ralrinix.rrclient;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;

import com.htc.vr.sdk.VRActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Choreographer.FrameCallback so doFrame receives each vsync timestamp; the callback is
 * posted in onCreate and onResume and removed in onPause and onDestroy.
 */
public class RRClient extends VRActivity implements Choreographer.FrameCallback {
    /**
     * Taken by every worker task, so stopClient and the stream start sequence never run at the
     * same time.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * One thread runs the lifecycle tasks one by one in submission order, so a stop queued by
     * onPause finishes before a start queued by a later onResume begins.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private static final String TAG = "SimulatorServer";
    /**
     * Runs hardwareDecodeThread for the activity's lifetime and is quit in onDestroy.
     */
    private HandlerThread mThread;
    private Handler mHandler;
    static {
        // Loaded when the class is initialised, before any of the native methods below can be
        // called.
        System.loadLibrary("native-wvr-jni");
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Passed whole to the permission request, although only WRITE_EXTERNAL_STORAGE is checked
     * before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.INTERNET",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Created on the handler thread from native eye texture handles 0 and 1; the decode loop
     * latches frames into them, and their Surfaces become the decoder windows in onResume.
     */
    private SurfaceTexture mLeftSurfaceTexture;
    private SurfaceTexture mRightSurfaceTexture;
    private Surface mLeftSurface;
    private Surface mRightSurface;

    /**
     * Set only in onDestroy; volatile so the resume wait loop and the decode loop, both on other
     * threads, see the change.
     */
    volatile boolean mIsExited = false;
    /**
     * Decides whether onCreate and loadConfigs read config.json; set by verifyStoragePermissions
     * at the start of onCreate and not changed by the permission result.
     */
    boolean mIsStoragePermission = false;
    /**
     * Written by the handler thread once both Surfaces exist; the onResume task polls it before
     * handing mLeftSurface and mRightSurface to native code.
     */
    volatile boolean mIsContextInit = false;
    /**
     * Parsed config.json shared by the load, set and save methods; stays null until a file is read
     * or a setting is changed.
     */
    JSONObject mJsonConfigs = null;

    /**
     * Server address from the config file; a non-empty mIntentIP replaces it on each resume.
     */
    String mUrlIp = "";
    String mIntentIP = "";
    String mHmdDevice = "";
    String mHostUrl = "";
    /**
     * -1 means the intent carried no port, so mPort keeps its config or default value.
     */
    int mIntentPort = -1;

    int mRenderWidth = 0;
    int mRenderHeight = 0;
    float mRenderSizeScale = 0.0f, mRenderOverfillScale = 0.0f;
    /**
     * Default RTSP port, replaced by the config Port and then by an intent port greater than zero.
     */
    int mPort = 554;
    boolean mUseAutoPrecdictTime = false;
    int mCtlPredcitRate = 0;
    float mHmdPredictRatio = 0, mCtlPredictRatio = 0;
    /**
     * -1 marks a prediction time or room height that was never set; loadConfigs forwards these
     * only when they are zero or more.
     */
    float mHmdPredict = -1, mControllerPredict = -1;
    float mMaxHmdPredictTime = 0, mMaxCtlPredictTime = 0;
    float mRoomHeight = -1;

    public RRClient() {
        super.setUsingRenderBaseActivity(true);
    }

    private String getPoseDeviceIp() {
        Log.i("SimulatorServer", "<log begin> getPoseDeviceIp:");
        WifiManager wifi_service = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        Log.i("SimulatorServer", "<log end> getPoseDeviceIp: wifi_service");
        WifiInfo wifi_info = wifi_service.getConnectionInfo();
        Log.i("SimulatorServer", "<log end> getPoseDeviceIp: wifi_info");
        int ipAddress = wifi_info.getIpAddress();
        Log.i("SimulatorServer", "<log end> getPoseDeviceIp: getIpAddress()");
        String ip = String.format("%d.%d.%d.%d",
                (ipAddress & 0xff),
                (ipAddress >> 8 & 0xff),
                (ipAddress >> 16 & 0xff),
                (ipAddress >> 24 & 0xff));
        Log.i("SimulatorServer", "<log end> getPoseDeviceIp: ip parser");
        Log.i("SimulatorServer", "<log end> getPoseDeviceIp:");
        return ip;
    }

    /**
     * Records whether write access is already granted; when it is not, the request dialog is shown
     * and the flag stays false for this launch.
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            Log.i("spdlog", "verifyStoragePermissions() no permission ");
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            mIsStoragePermission = false;
        } else {
            mIsStoragePermission = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only logs the outcome; mIsStoragePermission is not updated here, so a grant takes effect
        // on a later onCreate.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                if (grantResults.length > 0) {
                    Log.i("spdlog", "onRequestPermissionsResult() " + grantResults[0] + "," + grantResults[1] + "," + grantResults[2]);
                }
            }
        }
    }

    /**
     * Rotates rrClient.log once it passes 3,000,000 bytes: any old rrClient1.log is deleted and
     * the current file renamed to it, so one older file is kept.
     */
    public void ResetLog() {
        String storagePath = android.os.Environment.getExternalStorageDirectory().getPath();
        File file = new File(storagePath, "rrClient.log");
        File file1 = new File(storagePath, "rrClient1.log");

        if (file.exists() && file.length() > 3000000) {
            if (file1.exists()) {
                file1.delete();
            }
            file.renameTo(file1);
        }
    }

    /**
     * Reads DirectPreview/config.json from external storage in a single read and parses it; a
     * missing file, a read error or malformed JSON all yield null, which callers treat as no
     * config.
     */
    public JSONObject getConfigJson() {
        String path = android.os.Environment.getExternalStorageDirectory().getPath() +
                "/" + "DirectPreview";
        File file = new File(path, "config.json");

        try {
            Log.d("spdlog", "getConfigJson() file.exists:" + file.exists() + ", path:" + file.getPath());
            if (file.exists()) {
                try (FileInputStream fin = new FileInputStream(file)) {
                    byte[] buffer = new byte[fin.available()];
                    fin.read(buffer);
                    return new JSONObject(new String(buffer));
                }
            } else {
                return null;
            }
        } catch (IOException e) {
            Log.e("spdlog", "getConfigJson() IOException:" + e.getMessage());
            return null;
        } catch (JSONException e) {
            Log.e("spdlog", "getConfigJson() JSONException:" + e.getMessage());
            return null;
        }
    }

    /**
     * Replaces DirectPreview/config.json with the whole in-memory object; write errors are only
     * logged.
     */
    public void saveConfigs() {
        String path = android.os.Environment.getExternalStorageDirectory().getPath() +
                "/" + "DirectPreview" + "/config.json";

        // The FileWriter is only opened, and the file truncated, when there is a config to write.
        if (mJsonConfigs == null) {
            return;
        }
        try (FileWriter fileWriter = new FileWriter(path, false)) {
            fileWriter.write(mJsonConfigs.toString());
            logDebug("saveConfigs() Successfully save JSON Object to File.");
        } catch (IOException e) {
            logDebug("saveConfigs() IOException:" + e.getMessage());
        }
    }

    /**
     * Parses one setting from a string, updates its field and the JSON object, then saves. An
     * unknown type changes nothing but still rewrites the file.
     */
    public void setConfigs(String type, String value) {
        try {
            logDebug("setConfigs() type:" + type + ",value:" + value);
            // No config.json was read at launch: the settings changed here go into the saved one,
            // or start a new one when there is none.
            if (mJsonConfigs == null) mJsonConfigs = getConfigJson();
            if (mJsonConfigs == null) mJsonConfigs = new JSONObject();
            if (type.equals("RenderSizeScale")) {
                // Truncates to one decimal place: "0.87" gives 8.7, cast to 8, so 0.8 is kept in
                // the field and the JSON.
                int nVal = (int) (Float.parseFloat(value) * 10);
                mRenderSizeScale = (float) nVal / 10.0f;
                mJsonConfigs.put(type, mRenderSizeScale);
                logDebug("setConfigs() mRenderSizeScale:" + mRenderSizeScale +
                        ",Json value:" + mJsonConfigs.getDouble("RenderSizeScale"));
            } else if (type.equals("UseAutoPrecdictTime")) {
                mUseAutoPrecdictTime = Boolean.parseBoolean(value);
                mJsonConfigs.put(type, mUseAutoPrecdictTime);
                logDebug("setConfigs() mUseAutoPrecdictTime:" + mUseAutoPrecdictTime +
                        ",Json value:" + mJsonConfigs.getBoolean("UseAutoPrecdictTime"));
            } else if (type.equals("HmdPredict")) {
                // The value is whole milliseconds: "30" is stored as 30 in the JSON and as 0.03
                // seconds in the field, matching the division loadConfigs applies on read.
                int nVal = Integer.parseInt(value);
                mHmdPredict = (float) nVal / 1000.0f;
                mJsonConfigs.put(type, nVal);
                logDebug("setConfigs() mHmdPredict:" + mHmdPredict +
                        ",Json value:" + mJsonConfigs.getInt("HmdPredict"));
            } else if (type.equals("ControllerPredict")) {
                // Same millisecond-to-second handling as HmdPredict.
                int nVal = Integer.parseInt(value);
                mControllerPredict = (float) nVal / 1000.0f;
                mJsonConfigs.put(type, nVal);
                logDebug("setConfigs() mControllerPredict:" + mControllerPredict +
                        ",Json value:" + mJsonConfigs.getInt("ControllerPredict"));
            } else if (type.equals("RoomHeight")) {
                // Truncates to two decimal places: "1.756" gives 175.6, cast to 175, so 1.75 is
                // kept and stored.
                int nVal = (int) (Float.parseFloat(value) * 100);
                mRoomHeight = (float) nVal / 100.0f;
                mJsonConfigs.put(type, mRoomHeight);
                logDebug("setConfigs() mRoomHeight nVal:" + nVal +
                        ",mRoomHeight:" + mJsonConfigs.getDouble("RoomHeight"));
            }
        } catch (JSONException e) {
            logDebug("setConfigs() JSONException:" + e.getMessage());
        }

        // Also runs after a JSONException, saving whatever was put before the failure.
        saveConfigs();
        // A render scale change also stops and releases the native client and closes the activity
        // once the file is saved.
        if (type.equals("RenderSizeScale")) {
            stopClient();
            finish();
        }
    }

    /**
     * Merges config.json into the fields and then pushes them to native code. Without storage
     * permission nothing is read or pushed; keys absent from the file leave their fields as they
     * were.
     */
    public void loadConfigs() {
        if (!mIsStoragePermission) {
            Log.e("loadConfigs", "No storage permission. Cannot load config!");
            return;
        }
        if (mJsonConfigs == null) {
            mJsonConfigs = getConfigJson();
        }

        if (mJsonConfigs != null) {
            try {
                if (mJsonConfigs.has("IP")) mUrlIp = mJsonConfigs.getString("IP");

                if (mJsonConfigs.has("HMD")) mHmdDevice = mJsonConfigs.getString("HMD");

                if (mJsonConfigs.has("RenderWidth")) mRenderWidth = mJsonConfigs.getInt("RenderWidth");

                if (mJsonConfigs.has("RenderHeight")) mRenderHeight = mJsonConfigs.getInt("RenderHeight");

                if (mJsonConfigs.has("RenderSizeScale"))
                    mRenderSizeScale = (float) mJsonConfigs.getDouble("RenderSizeScale");

                if (mJsonConfigs.has("RenderOverfillScale")) mRenderOverfillScale = (float) mJsonConfigs.getDouble("RenderOverfillScale");

                if (mJsonConfigs.has("UseAutoPrecdictTime"))
                    mUseAutoPrecdictTime = mJsonConfigs.getBoolean("UseAutoPrecdictTime");

                if (mJsonConfigs.has("CtlPredictRate"))
                    mCtlPredcitRate = mJsonConfigs.getInt("CtlPredictRate");

                if (mJsonConfigs.has("HmdPredictRatio"))
                    mHmdPredictRatio = (float) mJsonConfigs.getDouble("HmdPredictRatio");

                if (mJsonConfigs.has("CtlPredictRatio"))
                    mCtlPredictRatio = (float) mJsonConfigs.getDouble("CtlPredictRatio");

                if (mJsonConfigs.has("MaxHmdPredictTimeInMs"))
                    mMaxHmdPredictTime = (float) mJsonConfigs.getDouble("MaxHmdPredictTimeInMs");

                if (mJsonConfigs.has("MaxCtlPredictTimeInMs"))
                    mMaxCtlPredictTime = (float) mJsonConfigs.getDouble("MaxCtlPredictTimeInMs");

                // The file holds milliseconds and the field holds seconds, so 30 becomes 0.03.
                if (mJsonConfigs.has("HmdPredict"))
                    mHmdPredict = (float) mJsonConfigs.getDouble("HmdPredict") / 1000.0f;

                if (mJsonConfigs.has("ControllerPredict"))
                    mControllerPredict = (float) mJsonConfigs.getDouble("ControllerPredict") / 1000.0f;

                if (mJsonConfigs.has("RoomHeight"))
                    mRoomHeight = (float) mJsonConfigs.getDouble("RoomHeight");
            } catch (org.json.JSONException e) {
                Log.e("spdlog", "loadConfigs() JSONException:" + e.getMessage());
            }
        }

        // Each setter runs only when its field holds a usable value: an empty HMD name,
        // non-positive sizes, scales or rate, and negative times are skipped. Ratios and maximum
        // times default to 0, so they are sent unless the file sets them negative; setAutoPredict
        // is always called.
        if (!mHmdDevice.isEmpty()) {
            setHmdDevice(mHmdDevice);
        }
        if (mRenderWidth > 0 && mRenderHeight > 0) {
            setRenderTextureSize(mRenderWidth, mRenderHeight);
        }
        if (mRenderSizeScale > 0) {
            setRenderTargetScale(mRenderSizeScale);
        }
        if (mRenderOverfillScale > 0) {
            setRenderOverfillScale(mRenderOverfillScale);
        }
        setAutoPredict(mUseAutoPrecdictTime);
        if (mCtlPredcitRate > 0) {
            setCtlPredictRate(mCtlPredcitRate);
        }
        if (mHmdPredictRatio >= 0) {
            setHmdPredictRatio(mHmdPredictRatio);
        }
        if (mCtlPredictRatio >= 0) {
            setCtlPredictRatio(mCtlPredictRatio);
        }
        if (mMaxHmdPredictTime >= 0) {
            setMaxHmdPredictTime(mMaxHmdPredictTime);
        }
        if (mMaxCtlPredictTime >= 0) {
            setMaxCtlPredictTime(mMaxCtlPredictTime);
        }
        if (mHmdPredict >= 0) {
            setHmdPredictTime(mHmdPredict);
        }
        if (mControllerPredict >= 0) {
            setControllerPredictTime(mControllerPredict);
        }
        if (mRoomHeight >= 0) {
            setRoomHeight(mRoomHeight);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs first so mIsStoragePermission is known before the config read and RRInit below.
        verifyStoragePermissions(this);
        super.onCreate(savedInstanceState);
        String versionInfo = "0.4.2" + "-build-20190710163358";

        String setIP = getIntent().getStringExtra("SetIP");
        if (setIP != null && setIP.length() > 0) {
            // The split happens only when a ':' follows at least one character. "host:port" sets
            // both values, "host:" only the IP. A value such as ":80" is taken whole as the IP. A
            // non-numeric port throws NumberFormatException out of onCreate.
            if (setIP.indexOf(":") > 0) {
                String[] arrIP = setIP.split(":");
                mIntentIP = arrIP[0];
                mIntentPort = arrIP.length > 1 ? Integer.valueOf(arrIP[1]) : -1;
            } else {
                mIntentIP = setIP;
                mIntentPort = -1;
            }
        }

        // Only IP, Port and HMD are read here; the remaining settings are handled by loadConfigs.
        if (mIsStoragePermission) {
            if (mJsonConfigs == null) {
                mJsonConfigs = getConfigJson();
            }

            if (mJsonConfigs != null) {
                try {
                    if (mJsonConfigs.has("IP")) mUrlIp = mJsonConfigs.getString("IP");

                    if (mJsonConfigs.has("Port")) mPort = mJsonConfigs.getInt("Port");

                    if (mJsonConfigs.has("HMD")) mHmdDevice = mJsonConfigs.getString("HMD");
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d("spdlog", "onCreate() mIsStoragePermission:" + mIsStoragePermission);
        // Native init and the JNI context are set up before the handler thread starts calling
        // further native methods.
        RRInit(mIsStoragePermission);
        initJNIContext(this.getResources().getAssets());

        // Starts the vsync feed; doFrame re-posts itself each frame.
        Choreographer.getInstance().postFrameCallback(this);
        mThread = new HandlerThread("H264StreamThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The runnable loops until mIsExited, so anything else posted to this handler would wait
        // behind it.
        mHandler.post(hardwareDecodeThread);
        RRVersionInfo(versionInfo);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // A posted callback fires once, so it is re-posted at the start of every frame to keep the
        // feed running.
        Choreographer.getInstance().postFrameCallback(this);

        // The long frame time is widened to double for the native call.
        updateVsyncTime(frameTimeNanos);
    }

    @Override
    protected void onPause() {
        logDebug("onPause() start ");

        // stopClient runs off the UI thread under the same lock as onResume's start sequence. A
        // pause and a resume therefore never stop and open the stream at the same time, and the
        // worker runs them in the order they came.
        mWorker.execute(new Runnable() {
            public void run() {
                lock.lock();
                try {
                    stopClient();
                } catch (Exception ex) {
                    logDebug("onResume() Exception: " + ex.getMessage());
                } finally {
                    lock.unlock();
                }
            }
        });
        super.onPause();

        // Stops vsync updates while paused; onResume posts the callback again.
        Choreographer.getInstance().removeFrameCallback(this);
        logDebug("onPause() done ");
    }

    @Override
    protected void onResume() {

        logDebug("onResume() start ");
        // The stream start runs on a worker because it may block until the render context is
        // ready. The worker and the lock keep it ordered with a pending stopClient from onPause.
        mWorker.execute(new Runnable() {
            public void run() {

                lock.lock();
                try {
                    logDebug("onResume() RRClientOpenRTSPUrl() start ");
                    // Intent values win over config values and are reapplied on every resume.
                    if (mIntentIP.length() > 0) mUrlIp = mIntentIP;
                    if (mIntentPort > 0) mPort = mIntentPort;
                    // Fallback URL used when neither the intent nor the config supplied an IP; the
                    // chosen port applies either way.
                    String url = "rtsp://192.168.137.214:" + mPort + "/live";
                    if (mUrlIp != null && mUrlIp.length() > 0) {
                        url = "rtsp://" + mUrlIp + ":" + mPort + "/live";
                    }

                    // Polls every 500 ms until the decode thread has built the Surfaces or
                    // onDestroy sets mIsExited; the lock is held throughout, so a later stop task
                    // waits as well.
                    while (!mIsContextInit && !mIsExited) {
                        try {
                            Thread.sleep(500);
                            logDebug("onResume() wait wvr init");
                        } catch (Exception ex) {
                        }
                    }

                    // False here only when the wait ended because of exit, in which case no stream
                    // is opened.
                    if (mIsContextInit) {
                        // Both decoder windows are handed over before the URL is opened and the
                        // client is run.
                        setLeftDecoderWindow(mLeftSurface);
                        setRightDecoderWindow(mRightSurface);

                        RRClientOpenRTSPUrl(url);
                        RRClientRun();
                    }
                    logDebug("onResume() RRClientOpenRTSPUrl() done ");
                } catch (Exception ex) {
                    logDebug("onResume() Exception: " + ex.getMessage());
                } finally {
                    lock.unlock();
                }
            }
        });

        Choreographer.getInstance().postFrameCallback(this);
        super.onResume();

        logDebug("onResume() done ");
    }

    @Override
    protected void onStop() {
        logDebug("onStop() start ");
        super.onStop();
        logDebug("onStop() done ");
    }

    @Override
    protected void onDestroy() {
        logDebug("onDestroy()");

        Choreographer.getInstance().removeFrameCallback(this);

        // mIsExited is set before the thread is quit so the decode loop and any waiting resume
        // task stop at their next check; killing the process then ends every thread, native ones
        // included.
        finish();
        mIsExited = true;
        mThread.quit();
        mWorker.shutdown();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public native void initJNIContext(AssetManager assetManager);

    public native int wvrGetTextureHandle(int eye);

    public native void waitDecodeFinished();

    public native void updateVsyncTime(double fVsyncTimeNano);

    public native void RRInit(boolean isStorageEnable);

    public native boolean RRClientOpenRTSPUrl(String rtspurl);

    public native boolean RRClientIsRunning();

    public native void RRClientRun();

    public native void RRClientStop();

    public native void RRClientRelease();

    public native int RRClientGetConnectStatus();

    public native void setLeftDecoderWindow(Surface window);

    public native void setRightDecoderWindow(Surface window);

    public native void RRVersionInfo(String appVersion);

    public native void logDebug(String logInfo);

    public native void initRenderContext();

    public native void stampUpdateTexture();

    public native void notifyRender();

    public native void setRenderTextureSize(int width, int height);

    public native void setRenderTargetScale(float fScale);

    public native void setRenderOverfillScale(float fScale);

    public native void setHmdDevice(String hmdName);

    public native void setAutoPredict(boolean bAutoPredict);

    public native void setCtlPredictRate(int hz);

    public native void setHmdPredictRatio(float fRatio);

    public native void setCtlPredictRatio(float fRatio);

    public native void setMaxHmdPredictTime(float fTimeInMs);

    public native void setMaxCtlPredictTime(float fTimeInMs);

    public native void setHmdPredictTime(float fInSec);

    public native void setControllerPredictTime(float fInSec);

    public native void setRoomHeight(float fHeight);

    public static native void dumpMatrix(String name, float[] matrix);

    /**
     * Stops the native client and then releases it; called from onPause's worker task and from
     * setConfigs after a render scale change.
     */
    protected void stopClient() {
        logDebug("stopClient() start ");
        RRClientStop();
        RRClientRelease();
        logDebug("stopClient() done ");
    }

    Runnable hardwareDecodeThread = new Runnable() {
        public void run() {

            logDebug("H264StreamThread() start ");
            // Runs on this thread before the texture handles are fetched; the same thread later
            // calls updateTexImage on the SurfaceTextures built from those handles.
            initRenderContext();

            mLeftSurfaceTexture = new SurfaceTexture(wvrGetTextureHandle(0));
            mRightSurfaceTexture = new SurfaceTexture(wvrGetTextureHandle(1));
            mLeftSurface = new Surface(mLeftSurfaceTexture);
            mRightSurface = new Surface(mRightSurfaceTexture);
            // Set only after both Surfaces are assigned, so a resume task that sees true finds
            // them ready.
            mIsContextInit = true;

            logDebug("H264StreamThread() wvrInit() done ");
            // Ends when onDestroy sets mIsExited or the thread is interrupted.
            while (!Thread.interrupted() && !mIsExited) {
                try {
                    // Waits in native code for a decode to finish; each pass then pauses 1 ms plus
                    // 300000 ns (1.3 ms) before latching the newest frame of each eye, and stamps
                    // the update.
                    waitDecodeFinished();

                    if (!mIsExited) {
                        Thread.sleep(1, 300000);
                        mLeftSurfaceTexture.updateTexImage();
                        Thread.sleep(1, 300000);
                        mRightSurfaceTexture.updateTexImage();
                        stampUpdateTexture();
                    }
                    // Called on every pass, including the last one after exit is requested.
                    notifyRender();
                } catch (Exception ex) {
                    // Exceptions are printed and the loop goes on, so one failed pass does not end
                    // decoding.
                    ex.printStackTrace();
                }
            }
            logDebug("H264StreamThread() done ");
        }
    };

}
