/*
 * Lifecycle hub for a VR activity: an activity decorator calls these lifecycle, input and service
 * callbacks, and each one is fanned out to the config, Miracast, audio and VR-mode helpers built
 * in the constructor, and to mConnector whenever it is non-null. Android VR mode is switched on
 * and off only after onVrEnvironmentVerifyCompleted has set its flag. Touch events feed a
 * VRViewportWorker that runs on a Handler. Native code initialises the overlay and screenshot
 * layers and reports screenshot results back through onScreenshotResult. JSON parsers turn
 * controller asset bytes into plane and battery-level records.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract; it has no abstract methods of its own, so any it lacks come from VRPlatformInterface.
 * Much of the work sits in the native methods declared at the end.
 */
public abstract class VRPlatform implements VRPlatformInterface {
  private final String TAG = "VRPlatform";
  /**
   * Created in the constructor and never reassigned here, so the only null checks it needs guard
   * against changes made elsewhere.
   */
  private VRVrModeService mVrModeService = null;
  protected VRConfigServiceConnector mConfigServiceConnector = null;
  /**
   * Set in the constructor. registerMirrorScreenSettingCallback dereferences it without a null
   * check.
   */
  private VRMiracastConnector mMiracastConnector = null;
  /**
   * new Handler() binds to the Looper of the thread that builds this object, so mViewWorker runs
   * on that thread.
   */
  private Handler mViewportHandler = new Handler();
  /**
   * Built lazily in onCreate. dispatchTouchEvent uses it without a null check, so touch input must
   * not arrive before onCreate.
   */
  private VRViewportWorker mViewWorker;
  /**
   * Set once in onVrEnvironmentVerifyCompleted and never cleared here; it gates the VR-mode
   * toggling in onResume and onPause.
   */
  private boolean mVrEnvironmentVerifyCompleted = false;
  protected Context mContext = null;
  /**
   * Identity hash of mContext, used as the key for the instance-bound native overlay calls. It is
   * reset to 0 once the native overlay is destroyed.
   */
  protected int mContextId = 0;
  protected VRActivityDecorator mDecorator = null;
  protected VRAudioManager mVRAudioManager;
  /**
   * Guards the one-time native setup in triggerClientReady, so repeated ready calls skip that
   * setup.
   */
  private boolean mNativeSDKInited = false;

  /**
   * Static, so it is shared by every instance. onCreate compares it with "SVR" to configure the
   * viewport worker.
   */
  protected static String mVRPlatformType = "unknown";
  /**
   * Null by default. Each use in this class checks for null first, so overlay events are dropped
   * silently while it is unset.
   */
  protected VRBaseServiceConnector mConnector = null;
  /**
   * Static default of true, replaced in onCreate by the manifest boolean "loadingLogo" when that
   * read succeeds.
   */
  private static boolean mShowLoadingLogo = true;

  /**
   * Request codes sent to nativeTakeScreenshotAsync. onScreenshotResult branches on them to send
   * the bitmap to the decorator or to save it as a file.
   */
  private static final int REQUEST_SCREENSHOT_BITMAP = 0;
  private static final int REQUEST_SCREENSHOT_FILE = 1;

  /**
   * Filled by ParseBatteryLevelInfoByArray: a ratio range from min to max and the texture path for
   * that range. As a non-static inner class, it needs an enclosing VRPlatform to be created.
   */
  public class BatteryLevelInfo{
    public int mMinRatio = 0;
    public int mMaxRatio = 0;
    public String mTexturePath = "";
  }//end BatteryLevelInfo
  /**
   * Filled by ParseTDMPlaneInfoByArray. The mForward fields take their values from the JSON "up"
   * object, not from a key named forward.
   */
  public class TouchDotMovingPlaneInfo{
    public float mCenterX = 0.0f;
    public float mCenterY = 0.0f;
    public float mCenterZ = 0.0f;
    public float mRightX = 0.0f;
    public float mRightY = 0.0f;
    public float mRightZ = 0.0f;
    public float mForwardX = 0.0f;
    public float mForwardY = 0.0f;
    public float mForwardZ = 0.0f;
    public float mFloatingDistance = 0.0f;
  }//end TouchDotMovingPlaneInfo

  /**
   * Builds every helper except mConnector and the viewport worker. Native overlay setup waits for
   * onCreate.
   */
  public VRPlatform(Context ctx,VRActivityDecorator decorator)
  {
    mContext = ctx;
    // identityHashCode ignores any overridden hashCode, so the id stays the same for this context
    // object.
    mContextId = System.identityHashCode(mContext);
    Log.d(TAG, "VRPlatform() mContextId = " + mContextId);
    mDecorator = decorator;
    Log.d(TAG, "Constructor");
    mConfigServiceConnector = new VRConfigServiceConnector(mDecorator);
    mMiracastConnector = new VRMiracastConnector(mDecorator);
    mVRAudioManager = new VRAudioManager(mContext);
    mVrModeService = new VRVrModeService(mDecorator);
  }
  public void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "[CheckPoint_B_1] onCreate");
    // The native overlay and screenshot layers start only when mConnector is set. The overlay id
    // passed here is recomputed the same way as mContextId, so both match while mContext is
    // unchanged.
    if(mConnector != null) {
        mConnector.onCreate((Activity)mContext, savedInstanceState);
        nativeOverlayInit(mContext.getAssets(),System.identityHashCode(mContext));
        // Native screenshots are told whether the window is secure. getSecureState returns true
        // when there is no window, and otherwise true only when FLAG_SECURE is set.
        nativeScreenshotInit(getSecureState(mContext));
    }
    if(mConfigServiceConnector != null)
        mConfigServiceConnector.onCreate((Activity)mContext, savedInstanceState);
    if(mMiracastConnector != null)
        mMiracastConnector.onCreate((Activity)mContext, savedInstanceState);
    if(mVrModeService != null)
        mVrModeService.onCreate((Activity)mContext, savedInstanceState);       
    // Created only once. A later onCreate on the same instance keeps the first worker and its
    // chosen display.
    if (mViewWorker == null) {
      mViewWorker = new VRViewportWorker(getTargetDisplay(), getPlatformType().equals("SVR"));
    }
    if (mVRAudioManager != null)
      mVRAudioManager.onCreate(savedInstanceState);

    // ApplicationInfo.metaData is null when the manifest declares no meta-data. The exception
    // raised then, like any other, lands in the catch and keeps the previous mShowLoadingLogo
    // value.
    try {
      ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
              PackageManager.GET_META_DATA);
      mShowLoadingLogo = ai.metaData.getBoolean("loadingLogo", true);
    } catch (Exception e) {
      Log.e(TAG, "Exception when read 'showLogoImage' meta-data from AndroidManifest.xml");
    }
  }

  public void onStart() {
    Log.d(TAG, "onStart");
    if (mVRAudioManager != null)
      mVRAudioManager.onStart();

  }

  public void onResume() {
    Log.d(TAG, "onResume");
    if(mConfigServiceConnector != null)
        mConfigServiceConnector.onVRActivityResume();

    if(mMiracastConnector != null)
        mMiracastConnector.onVRActivityResume();
    if(mVrModeService != null)
        mVrModeService.onVRActivityResume();
    if (mVRAudioManager != null)
      mVRAudioManager.onResume();

    // Before verification completes, resume leaves Android VR mode alone.
    // onVrEnvironmentVerifyCompleted enables it the first time.
    if(mVrEnvironmentVerifyCompleted) {
        enableAndroidVrMode(true);
    }
  }

  public void onPause() {
    Log.d(TAG, "onPause");
    if(mConfigServiceConnector != null)
        mConfigServiceConnector.onVRActivityPause();
    if(mMiracastConnector != null)
        mMiracastConnector.onVRActivityPause();
    if (mVRAudioManager != null)
      mVRAudioManager.onPause();
    // Mirrors onResume, so VR mode is disabled on pause only when it could have been enabled.
    if(mVrEnvironmentVerifyCompleted) {
        enableAndroidVrMode(false);
    }
  }

  public void onPostPause() {
  }

  public void onStop() {
    Log.d(TAG, "onStop");
    if (mVRAudioManager != null)
      mVRAudioManager.onStop();
  }

  /**
   * mConnector and the native overlay are released separately, in onOverlayDestroy.
   */
  public void onDestroy() {
    Log.d(TAG, "onDestroy");
    if(mConfigServiceConnector != null)
        mConfigServiceConnector.onDestroy();
    if(mMiracastConnector != null)
        mMiracastConnector.onDestroy();
    if (mVRAudioManager != null)
      mVRAudioManager.onDestroy();
  }

  /**
   * The connector and native overlay are torn down only when mConnector is set. Afterwards
   * mContextId is 0, and any later instance-bound native call such as triggerClientPause passes 0.
   */
  public void onOverlayDestroy()
  {
    Log.d(TAG, "onOverlayDestroy");
    if(mConnector != null)
    {
      Log.d(TAG, "releasing mConnector");
      mConnector.onDestroy();
      Log.d(TAG, "releasing nativeOverlayOnDestroy");
      nativeOverlayOnDestroy(mContextId);
      mContextId = 0;
    }
    Log.d(TAG, "onOverlayDestroy End");
  }

  /**
   * Returns whatever the audio manager decides for the key event.
   */
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    return mVRAudioManager.dispatchKeyEvent(event);
  }

  /**
   * Key-down handling goes only to the audio manager's volume-key interception, and its boolean is
   * returned unchanged.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    return mVRAudioManager.interceptVolumeKeyevent(keyCode,event);
  }

  /**
   * Sets the flag before enabling VR mode, so onResume and onPause only toggle Android VR mode
   * once verification has happened. VR mode is enabled with or without an external display.
   */
  public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
    Log.i(TAG, "[CheckPoint_C] onVrEnvironmentVerifyCompleted");
    mVrEnvironmentVerifyCompleted = true;
    enableAndroidVrMode(true);

    if(mConfigServiceConnector != null)
        mConfigServiceConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    if(mMiracastConnector != null)
        mMiracastConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    if(mConnector != null)
        mConnector.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
    if(mVrModeService != null)
        mVrModeService.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
  }

  /**
   * Returns mContext whether it is null or not.
   */
  protected Context getContext() {
    if (mContext != null) {
      return mContext;
    }
    return null;
  }

  /**
   * This forwarder and the ones below it pass input and overlay events on to mConnector, and drop
   * them when it is null.
   */
  public void onButtonEvent(int event, int buttonId) {
    if(mConnector != null)
      mConnector.onButtonEvent(event, buttonId);
  }

  public void onButtonEvent(int event, int buttonId, int deviceIndex) {
    if(mConnector != null)
      mConnector.onButtonEvent(event, buttonId, deviceIndex);
  }

  public void onRayEvent(int id, float x, float y, int deviceIndex) {
    if(mConnector != null)
      mConnector.onRayEvent(id, x, y, deviceIndex);
  }

  public void onInteractionModeChange(int mode) {
    if(mConnector != null)
      mConnector.onInteractionModeChange(mode);
  }

  public void onGazeTriggerChange(int type) {
    if(mConnector != null) {
      mConnector.onGazeTriggerChange(type);
    }
  }

    public void onOverlayShow(int overlayID) {
        Log.d(TAG,"VRActivity::onOverlayShow(int overlayId) overlayId="+overlayID);
        if(mConnector != null)
            mConnector.onOverlayShow(overlayID);
    }

    public void onOverlayDismiss(int overlayID) {
        Log.d(TAG,"VRActivity::onOverlayDismiss(int overlayId) overlayId="+overlayID);
        if(mConnector != null)
            mConnector.onOverlayDismiss(overlayID);
    }

  public void onVROverlayResume() {
    Log.d(TAG, "onVROverlayResume()");
    if(mConnector != null)
      mConnector.onVROverlayResume();
  }

    /**
     * The three connectors get the ready signal on every call. On the first call only, the current
     * interaction mode and gaze trigger type are pushed to mConnector, and the server version name
     * goes to the native bridge; the flag is set before that native call.
     */
    public void triggerClientReady() {
        Log.i(TAG, "[CheckPoint_F] triggerClientReady()");
        if(mConnector != null)
            mConnector.triggerClientReady();
        if(mConfigServiceConnector != null)
            mConfigServiceConnector.triggerClientReady();
        if(mMiracastConnector != null)
            mMiracastConnector.triggerClientReady();
        if(!mNativeSDKInited) {
            notifyInteractionMode();
            mNativeSDKInited = true;
            VRJniBridge.nativeSetServerVersionName(getServerVersionNameFromPackageInfo());
        }
    }

  /**
   * Pauses only the overlay side: the connector and the native overlay keyed by the current
   * mContextId.
   */
  public void triggerClientPause() {
    Log.d(TAG, "triggerClientPause()");
    if(mConnector != null) {
      mConnector.onVRActivityPause();
      nativeOverlayOnPause(mContextId);
    }
  }

  public void onHMDLostTracking(boolean isFollowHead) {
    Log.d(TAG, "onHMDLostTracking()");
    if(mConnector != null) {
      mConnector.onHMDLostTracking(isFollowHead);
    }
  }

  public void onDefaultTriggerIdChanged(int id) {
    if(mConnector != null) {
      mConnector.onDefaultTriggerIdChanged(id);
    }
  }

  /**
   * Returns null when the asset cannot be opened or decoded.
   */
  public Bitmap createBitmapFromAssets(String fileName)
  {
      return getBitmapFromAsset(fileName);
  }

  /**
   * Reads the asset descriptor that the decorator supplies for the device type and returns the
   * fileMap that ZipFileUtils builds from its stream. Returns null when there is no descriptor or
   * an IOException occurs; try-with-resources closes the stream in both cases.
   */
  public HashMap<String, byte[]> getControllerModel(int deviceType)
  {
      AssetFileDescriptor afd = mDecorator.getControllerModelFileDescriptor(deviceType);
      if(afd != null) {
        try(FileInputStream in = afd.createInputStream()){
          return new ZipFileUtils(in).fileMap;
        }catch(IOException ex){
          ex.printStackTrace();
        }
      }
      return null;
  }

  /**
   * BitmapFactory.decodeStream returns null for data it cannot decode. An IOException from open is
   * logged and also yields null.
   */
  private Bitmap getBitmapFromAsset(String filePath) {
      AssetManager assetManager = mContext.getAssets();
      Bitmap bitmap = null;
      try (InputStream input = assetManager.open(filePath)) {
          bitmap = BitmapFactory.decodeStream(input);
      } catch (IOException e) {
          Log.d(TAG,"getBitmapFromAsset() e = " + e);
      }
      return bitmap;
  }

    /**
     * Called only from the first triggerClientReady. It reads both values from the native bridge,
     * so that layer must be ready by then.
     */
    private void notifyInteractionMode() {
        Log.d(TAG, "notifyInteractionMode()");
        if (mConnector != null) {
            mConnector.onInteractionModeChange(VRJniBridge.nativeGetInteractionMode());
            mConnector.onGazeTriggerChange(VRJniBridge.nativeGetGazeTriggerType());
        } else {
            Log.w(TAG, "The object of mConnector should not be null.");
        }
    }

    /**
     * Keeps the part of the server package's versionName before the first "-": "1.2.3-abc" gives
     * "1.2.3", and a name with no dash is kept whole. Returns null when the context is null, the
     * package is missing or versionName is null.
     */
    private String getServerVersionNameFromPackageInfo() {
        Log.d(TAG, "getServerVersionNameFromPackageInfo()");
        String serverVersionName = null;
        try {
            Context tmpCtx = getContext();
            if (tmpCtx != null) {
                PackageInfo info = tmpCtx.getPackageManager().getPackageInfo("com.htc.vr.core.server", 0);

                if (info != null && info.versionName != null) {
                    String APK_DELIMITER = "-";
                    String[] versionStrings = info.versionName.split(APK_DELIMITER);
                    if (versionStrings.length >= 1) {
                        serverVersionName = versionStrings[0];
                    }
                    Log.d(TAG, "info.versionName = " + info.versionName + ", after split = " + serverVersionName);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.w(TAG, "getServerVersionNameFromPackageInfo() got ex = " + ex.toString());
        }
        return serverVersionName;
    }


    /**
     * Consumes every touch event by always returning true. Each pointer id maps to a pair of
     * points: the down position and a move position that starts at (0,0).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();
        int ID = event.getPointerId(index);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                int maxPoint = event.getPointerCount();
                // Stored points are kept only when this down adds exactly one pointer to them.
                // With 2 points stored, a third finger gives a count of 3 = 2 + 1, so they stay;
                // any other count clears them first, which resynchronises after missed events.
                if (maxPoint != mViewWorker.getTouchPointSize() + 1) {
                    mViewWorker.clearTouchPoint();
                }

                PointF startPoint = new PointF(event.getX(index), event.getY(index));
                PointF movePoint = new PointF();

                mViewWorker.addTouchPoint(ID, new PointF[] { startPoint, movePoint });
                // The worker runs once right after a down.
                mViewportHandler.post(mViewWorker);
                break;
            case MotionEvent.ACTION_MOVE:
                // Delay in milliseconds before the worker runs after movement. It is cast to long
                // at the postDelayed call.
                final float CLICK_DELAY = 300;
                maxPoint = event.getPointerCount();
                for (int i = 0; i < maxPoint; i++) {
                    int moveID = event.getPointerId(i);
                    PointF[] pointArray = mViewWorker.getTouchPoint(moveID);

                    // Pointers the worker is not tracking are ignored, so a move never adds new
                    // points.
                    if (pointArray != null) {
                        float newX = event.getX(i);
                        float newY = event.getY(i);
                        mViewWorker.setMovePoint(moveID, newX, newY);
                    }
                }

                // Each move posts another delayed run without removing earlier ones. Only up,
                // pointer-up and cancel remove pending runs.
                mViewportHandler.postDelayed(mViewWorker, (long)CLICK_DELAY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // removeCallbacks drops every pending post of the worker. Lifting any single
                // finger clears all tracked points, not just that pointer's.
                mViewportHandler.removeCallbacks(mViewWorker);
                mViewWorker.clearTouchPoint();
                break;
        }

        return true;
    }

    /**
     * Picks the first presentation display whose name contains "Overlay" or "HDMI". Otherwise it
     * falls back to the activity's default display, which requires mContext to be an Activity.
     */
    private Display getTargetDisplay() {
        DisplayManager mgr = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentDisps = mgr.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        if (presentDisps.length > 0) {
            String targetStr = "Overlay";

            for (Display mDisp : presentDisps) {
                if (mDisp.getName().contains(targetStr) || mDisp.getName().contains("HDMI")) {
                    return mDisp;
                }
            }
        }

        return ((Activity) mContext).getWindowManager().getDefaultDisplay();
    }

    /**
     * Static, so it returns the value shared by all instances; it is "unknown" unless reassigned.
     */
    public static String getPlatformType() {
        return mVRPlatformType;
    }

    public void registerMirrorScreenSettingCallback(VRMiracastConnector.Callback callback)
    {
        mMiracastConnector.registerCallback(callback);
    }
    
    public static boolean showLoadingLogo() {
        return mShowLoadingLogo;
    }

    public static final int MIRROR_SCREEN_OFF         = -1;
    public static final int MIRROR_SCREEN_STEREO      = 0;
    public static final int MIRROR_SCREEN_MONO        = 1;
    public static final int MIRROR_SCREEN_DISTORTED_MONO   = 2;

    /**
     * Asynchronous: the boolean only reports whether the request was issued. The bitmap comes back
     * through onScreenshotResult with REQUEST_SCREENSHOT_BITMAP, which sends it to the decorator.
     */
    @Override
    public boolean takeScreenshot(int type){
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_BITMAP, type);
    }

    /**
     * Asks for a file-destination screenshot with screen type 0. onScreenshotResult saves that
     * result as a PNG.
     */
    protected boolean takeScreenshotForUT() {
        return nativeTakeScreenshotAsync(REQUEST_SCREENSHOT_FILE, 0);
    }

    public void onScreenshotResult(int requestCode, Bitmap bmp) {
        // A null bitmap is ignored for both request codes, and unknown request codes do nothing.
        if(bmp == null) return;

        if (requestCode == REQUEST_SCREENSHOT_BITMAP) {
            mDecorator.sendScreenshot(bmp);
        } else if (requestCode == REQUEST_SCREENSHOT_FILE) {
            // The file name follows the pattern yyyyMMdd-HHmmss in the default locale and time
            // zone, giving Screenshot_<date>-<time>.png under Pictures/Screenshots.
            SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String path = makeScreenshotsPath();
            String filename = "Screenshot_" + formater.format(new Date()) + ".png";
            File outputfile = new File(path, filename);

            FileOutputStream fos;
            try {
                fos = new FileOutputStream(outputfile);
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
            }

            // The broadcast runs after either outcome of the write. It carries the image/png type
            // and the intended path in the "file_location" extra.
            Intent intent = new Intent("com.htc.ACTION_SCREENSHOT_SAVED");
            intent.setType("image/png");
            intent.putExtra("file_location", outputfile.getPath());
            mContext.sendBroadcast(intent);
        }
    }

    private String makeScreenshotsPath() {
        // The path ends with "/"; File(path, filename) joins it to the name. The directory is
        // created on first use.
        String path  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Screenshots/";
        File dir = new File(path);

        if(!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    /**
     * Only the config, Miracast and VR-mode helpers get config changes; mConnector and audio do
     * not.
     */
    public void onConfigChanged(Bundle data) {
        if(mConfigServiceConnector != null)
            mConfigServiceConnector.onConfigChanged(data);
        if(mMiracastConnector != null)
            mMiracastConnector.onConfigChanged(data);
        if(mVrModeService != null)
            mVrModeService.onConfigChanged(data);
    }

    /**
     * Android VR mode exists from API 24 (N). Older devices only log a warning, so callers need no
     * version check.
     */
    private void enableAndroidVrMode(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mVrModeService.setVrModeEnable(enable);
        } else {
            Log.w(TAG, "Ignore enableAndroidVrMode call : Android SDK version < 24");
        }
    }

    /**
     * Requires context to be an Activity, since the cast would fail otherwise. A missing window
     * counts as secure.
     */
    private boolean getSecureState (Context context) {
        Activity activity = (Activity) context;
        Window win = activity.getWindow();
        if(win == null) {
            return true;
        }

        int flags = win.getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_SECURE) == WindowManager.LayoutParams.FLAG_SECURE;
    }


    //touchdot moving plane info
    private static final String BYTE_X = "x";
    private static final String BYTE_Y = "y";
    private static final String BYTE_Z = "z";
    private static final String BYTE_CENTER = "center";
    private static final String BYTE_RIGHT = "right";
    private static final String BYTE_UP = "up";
    private static final String BYTE_FLOATINGDISTANCE = "FloatingDistance";

    /**
     * The bytes are decoded with the platform default charset. In org.json, getJSONObject and
     * getDouble throw JSONException for a missing key rather than returning null, so an absent
     * "center", "up", "right" or "FloatingDistance" ends in the catch and returns null. Expected
     * shape: {"center":{"x":0,"y":0,"z":1},"up":{...},"right":{...},"FloatingDistance":0.5}.
     */
    public TouchDotMovingPlaneInfo  ParseTDMPlaneInfoByArray(byte[] iFileData) {
        Log.d(TAG, "Loading TouchDotMovingPlaneInfo start !!!");
        try {
            TouchDotMovingPlaneInfo tmpTDMPlaneInfo = new TouchDotMovingPlaneInfo();

            JSONObject jsonRoot = new JSONObject(new String(iFileData));
            JSONObject jsonPcenter = jsonRoot.getJSONObject(BYTE_CENTER);
            if (jsonPcenter != null) {
                tmpTDMPlaneInfo.mCenterX = (float) jsonPcenter.getDouble(BYTE_X);
                tmpTDMPlaneInfo.mCenterY = (float) jsonPcenter.getDouble(BYTE_Y);
                tmpTDMPlaneInfo.mCenterZ = (float) jsonPcenter.getDouble(BYTE_Z);
            } else {
                Log.w(TAG, "Attribute center is not in this json file !!!");
                return null;
            }

            JSONObject jsonPup = jsonRoot.getJSONObject(BYTE_UP);
            if (jsonPup != null) {
                tmpTDMPlaneInfo.mForwardX = (float) jsonPup.getDouble(BYTE_X);
                tmpTDMPlaneInfo.mForwardY = (float) jsonPup.getDouble(BYTE_Y);
                tmpTDMPlaneInfo.mForwardZ = (float) jsonPup.getDouble(BYTE_Z);
            } else {
                Log.w(TAG, "Attribute up is not in this json file !!!");
                return null;
            }

            JSONObject jsonPright = jsonRoot.getJSONObject(BYTE_RIGHT);
            if (jsonPright != null) {
                tmpTDMPlaneInfo.mRightX = (float) jsonPright.getDouble(BYTE_X);
                tmpTDMPlaneInfo.mRightY = (float) jsonPright.getDouble(BYTE_Y);
                tmpTDMPlaneInfo.mRightZ = (float) jsonPright.getDouble(BYTE_Z);
            } else {
                Log.w(TAG, "Attribute right is not in this json file !!!");
                return null;
            }

            // FloatingDistance is a number at the root of the JSON, not inside one of the vector
            // objects.
            tmpTDMPlaneInfo.mFloatingDistance = (float) jsonRoot.getDouble(BYTE_FLOATINGDISTANCE);
            return tmpTDMPlaneInfo;
        } catch (Exception e) {
            Log.e(TAG, "[TDV] Exception fail: " + e);
        }
        return null;
    }


    //Battery Info per level
    private static final String BLI_LEVEL_COUNT = "LevelCount";
    private static final String BLI_INFOS = "BatteryLevel";
    private static final String BLI_MIN = "min";
    private static final String BLI_MAX = "max";
    private static final String BLI_PATH = "path";

    /**
     * LevelCount sets the array size, and a value of 0 or less returns null. With
     * {"LevelCount":2,"BatteryLevel":[{"min":0,"max":50,"path":"a"},{"min":51,"max":100,"path":"b"}]}
     * the result has two entries. If the array is shorter than LevelCount, getJSONObject throws,
     * and the catch returns null for the whole parse.
     */
    public BatteryLevelInfo[] ParseBatteryLevelInfoByArray(byte[] iFileData) {
        Log.d(TAG, "Loading BatteryLevelInfo start !!!");

        try {
            JSONObject jsonRoot = new JSONObject(new String(iFileData));

            int tmpLevelCountNum = jsonRoot.getInt(BLI_LEVEL_COUNT);
            if (tmpLevelCountNum <= 0) {
                Log.w(TAG, "Attribute " + BLI_LEVEL_COUNT + " is not in this json file or the value is zero !!!");
                return null;
            }

            // A missing "BatteryLevel" key makes getJSONArray throw rather than return null, so
            // that case also ends in the catch.
            JSONArray jsonBLsInfo = jsonRoot.getJSONArray(BLI_INFOS);
            if (jsonBLsInfo != null) {
                BatteryLevelInfo[] tmpBLInfos = new BatteryLevelInfo[tmpLevelCountNum];
                JSONObject jsonBLInfo;
                for (int i = 0; i < tmpLevelCountNum; i++) {
                    jsonBLInfo = jsonBLsInfo.getJSONObject(i);
                    if(jsonBLInfo != null){
                        tmpBLInfos[i] = new BatteryLevelInfo();
                        tmpBLInfos[i].mMinRatio = jsonBLInfo.getInt(BLI_MIN);
                        tmpBLInfos[i].mMaxRatio = jsonBLInfo.getInt(BLI_MAX);
                        tmpBLInfos[i].mTexturePath = jsonBLInfo.getString(BLI_PATH);
                    }else{
                        Log.w(TAG,"Get blInfo["+ i +"] is failure.");
                    }
                }
                return tmpBLInfos;
            } else{
                Log.w(TAG, "Attribute blInfos is not in this json file or the value is zero !!!");
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "[BLI] Exception fail: " + e);
        }
        return null;
    }


    /**
     * Instance-bound natives keyed by the context id; nativeOverlayInit, nativeOverlayOnPause and
     * nativeOverlayOnDestroy take mContextId from the lifecycle methods above.
     */
    native protected int nativeOverlayOnPause(int contextId);
    native protected int nativeOverlayOnResume(int contextId);
    native private int nativeOverlayInit(AssetManager assetManager, int contextId);
    native private int nativeOverlayOnDestroy(int contextId);
    /**
     * Screenshot natives: nativeScreenshotInit runs in onCreate with the secure flag, and the
     * async request carries one of the REQUEST_SCREENSHOT codes.
     */
    native private boolean nativeTakeScreenshotAsync(int requestCode, int screenType);
    native private boolean nativeScreenshotInit(boolean isSecure);

    /**
     * Static overlay natives addressed by overlay id and overlay type. Their int results pass
     * straight through to Java callers.
     */
    public static native int nativeCreateOverlay(int overlayID, int overlayType);
    public static native int nativeDestroyOverlay(int overlayID, int overlayType);
    public static native int nativeRecreateOverlay(int overlayID, int overlayType, int param);

    public static native int nativeSetOverlaySize(int overlayID, int overlayType, float size);
    public static native int nativeSetOverlayWidth(int overlayID, int overlayType, float width);
    public static native int nativeSetOverlayHeight(int overlayID, int overlayType, float height);
    public static native int nativeSetOverlayAlpha(int overlayID, int overlayType, float alpha);
    public static native int nativeSetOverlayColor(int overlayID, int overlayType, float red, float green, float blue);

    /**
     * Bitmap variants that hand image content for an overlay to native code.
     */
    public static native int nativeSetOverlay(int overlayID, int overlayType, Bitmap bitmap);
    public static native int nativeLoadingBitmap(int overlayID, Bitmap bitmap);
    public static native int nativeGazeBitmap(int overlayID, Bitmap bitmap);

    public static native int nativeShowOverlay(int overlayID, int overlayType);
    public static native int nativeHideOverlay(int overlayID, int overlayType);
    public static native void nativeRemoveOverlaySerialNumber(int overlayID, int overlayType, int serialNumber);

    public static native int nativeSetOverlayFocus(int overlayID, boolean focus);

    public static native int nativeSetShowGaze(int overlayID, int overlayType, boolean showgaze);
    public static native int nativeSetShowShadow(int overlayID, int overlayType, boolean showshadow);
    public static native int nativeSetShadowAlpha(int overlayID, float darknessScale);

    public static native int nativeSetOverlayEGLImage(int overlayID, int overlayType, int eglImage, int eglInternalFormat,
            int eglContext);
    /**
     * Takes a serial number, which nativeGetNextSerialNumber below can supply for the same overlay
     * id and type.
     */
    public static native int nativeWaitSetOverlay(int overlayID, int overlayType, Bitmap bitmap, int serialNumber);
    
    public static native void nativeCustomizeChaperone(int overlayID, Bitmap bitmap, Bitmap groundbitmap, float roomwidth, float roomlength, float roomCornerPointX);

    public static native int nativeSetSystemOverlayDuration(int duration);

    public static native int nativeSetOverlayMSAA(int overlayID, int msaaLevel);

    /**
     * Transform setters take a double[] matrix and an origin id. The tracked-device-relative
     * getter returns a float[].
     */
    public static native int nativeSetOverlayTransformAbsolute(int overlayID, int originID, double[] matrix);
    public static native int nativeSetOverlayTransformTrackedDeviceRelative(int overlayID, int originID, double[] matrix);

    public static native float[] nativeGetOverlayTransformTrackedDeviceRelative(int overlayID, int originID);
    public static native int nativeGetOverlayTransformType(int overlayID, int overlayType);

    public static native int nativeSetOverlayPose(int overlayID, int overlayType, double[] poses);



    /**
     * Adds a virtual display for a Surface with an int mirror type and returns an int.
     * nativeVirtualDisplayRemove takes a display id.
     */
    public native static int nativeVirtualDisplayAdd(Surface surface, int mirrorType);
    public native static void nativeVirtualDisplayRemove(int displayId);

    public native static int nativeGetNextSerialNumber(int overlayID, int overlayType);
    public native static boolean nativeIsOverlayShow(int overlayID, int overlayType);

    public native static int nativeGetTotalCountInQueue(int overlayID);

    public native static float nativeGetOverlayAlpha(int overlayID, int type);
    public native static float[] nativeGetOverlayColor(int overlayID, int type);

    public static native String nativeGetSetting(String key);

    /**
     * Package-private, unlike the public natives around it, so only classes in this package can
     * call it.
     */
    static native void setViewportOffset(float u, float v, boolean enableFlipX);

    /**
     * Config natives that take attribute objects defined in VRConfigServiceConnector, so native
     * code reads their fields.
     */
    public static native void nativeSetStencilMeshConfig(VRConfigServiceConnector.StencilMeshConfigAttribute attribute);

    public static native void nativeSetBatteryShowHidePolicy(int value);

    public static native void nativeSetFoveationConfig(VRConfigServiceConnector.FoveationConfig attribute);

    //Controller config interfaces starts from here
    public static native void nativeSetControllerTranslation(float x, float y, float z);
    /**
     * Controller config setters come in two forms: one takes raw float arrays, the other attribute
     * objects from VRConfigServiceConnector.
     */
    public static native void nativeSetControllerArmModeAttribute(float[] array, int handed);
    public static native void nativeSetControllerArmModeAttributeClass(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
    public static native void nativeSetOverlayAttributeClass(VRConfigServiceConnector.OverlayAttribute attribute);

    public static native void nativeSetControllerPointAttribute(float[] array);
    public static native void nativeSetControllerPointAttributeClass(VRConfigServiceConnector.ControllerPointAttribute attribute);

    public static native void nativeSetArmModel(VRConfigServiceConnector.ControllerArmModelAttribute attribute);
    public static native void nativeSetControllerBeamAttribute(float[] array);
    public static native void nativeSetControllerBeamAttributeClass(VRConfigServiceConnector.ControllerBeamAttribute attribute);

    public static native void nativeSetControllerBeamWidth(float widthStart, float widthEnd);
    public static native void nativeSetControllerBeamStartColor(float sR, float sG, float sB, float sA);

    /**
     * Performance and watchdog settings, passed as VRConfigServiceConnector objects.
     */
    public static native void nativeSetPerformanceAttribute(VRConfigServiceConnector.PerformanceConfigAttribute performanceAttribute);
    public static native void nativeSetWatchDogConfig(VRConfigServiceConnector.WatchDogConfig watchDogConfig);

    /**
     * Takes no arguments and returns an int status from native code.
     */
    public static native int nativeResetZeroPose();
}
