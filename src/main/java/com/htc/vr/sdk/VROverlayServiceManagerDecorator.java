/*
 * Connects a VR activity to a bound overlay service and to native overlay rendering. onCreate
 * binds the service through a rebindable connection and keys every native call by an identity hash
 * of the activity. Lifecycle, button, ray and mode events are then forwarded to the service
 * whenever it is connected. In the other direction, the service calls the Binder callback object,
 * which turns overlay requests into VRPlatform native calls and hands out Surfaces held by
 * OverlaySurfaces. An activity status moves through resume, render-ready, pause and destroy;
 * render-ready is reached only after triggerClientReady has built the loading and gaze bitmaps on
 * the handler thread, and surface requests are refused before then.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.opengl.EGL14;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.htc.vr.R;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.ImageSlider;
import com.htc.vr.sdk.overlay.OverlaySurfaces;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.util.BitmapUsage;
import com.htc.vr.sdk.util.CustomizeHandler;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class VROverlayServiceManagerDecorator extends VRServiceConnectorDecorator {
	private static final String TAG = "VROverlaySMD";

	/**
	 * Lifecycle stage held in mActivityStatus: UNKNOWN until the first resume, ONRESUME from
	 * onVRActivityResume, ONRENDERREADY once the client-ready runnable has finished, ONPAUSE from
	 * onVRActivityPause and ONDESTROY from onDestroy.
	 */
	private enum ActivityStatus {
		ACTIVITY_ONRESUME,
		ACTIVITY_ONRENDERREADY,
		ACTIVITY_ONPAUSE,
		ACTIVITY_ONDESTROY,
		ACTIVITY_UNKNOWN;
	}

	private IVROverlayServiceManager mOverlayServiceManager = null;
	private VRConfigServiceConnector mConfigConnector = null;
	private LayoutInflater mInflater;
	private ViewGroup mGazeRoot = null;
	private ProgressBar mGaze = null;
	/**
	 * Static, so it is shared by every instance of this class; the index equals the gaze progress
	 * percent (0 to 100, 101 frames). initGazeView fills it and releaseGaze recycles and empties
	 * it.
	 */
	protected static List<Bitmap> mGazeAnimation = new ArrayList<Bitmap>();
	/**
	 * Created in triggerClientReady from the caller's current EGL context, then quit and nulled on
	 * pause while holding the callback object's monitor.
	 */
	private OverlaySurfaces mOverlaySurfaces;
	private ImageSlider mImageSlider = null;

	private int mImageSliderIndexMax75Hz = 100; // 75 fps : 0 ~ 99 = 100 images
	private int mImageSlideMs75Hz = 13; // 13.3ms -> 13ms
	private int mImageSlideNs75Hz = 333333; // 13.3ms -> 0.33333ms

	private int mImageSliderIndexMax60Hz = 80; // 60 fps : 0 ~ 79 = 80 images
	private int mImageSlideMs60Hz = 16; // 16.6ms -> 16ms
	private int mImageSlideNs60Hz = 666666; // 16.6ms -> 0.66666ms

	/**
	 * Timing currently applied to the image slider. The ms and ns parts together make one frame:
	 * 13 ms + 333333 ns ≈ 1000/75 ms, and 16 ms + 666666 ns ≈ 1000/60 ms. It starts at the 75 Hz
	 * pair and only setImageSliderFps replaces it.
	 */
	private int mImageSlideMs = mImageSlideMs75Hz;
	private int mImageSlideNs = mImageSlideNs75Hz;
	
	/**
	 * Cached on every change, whether or not the service is connected, so the callback getters can
	 * return the latest value to the service.
	 */
	private int mInteractionMode = 1;
	private int mGazeTriggerType = 1;
	private CustomizeHandler mMainThreadHandler = new CustomizeHandler();
	/**
	 * Identity hash of the owner activity, passed first to the native calls so each activity
	 * addresses its own native state; set to 0 again after destroy.
	 */
	private int mContextId = 0;
	private ActivityStatus mActivityStatus = ActivityStatus.ACTIVITY_UNKNOWN;

	private void printActivityStatus(String funcName) {
		if (mOwner != null) {
			Log.d(TAG, funcName + " Activity Statue = " + mActivityStatus);
		}
	}

	/**
	 * Like the two status checks below, this returns false whenever no owner is set, so every
	 * check is false before onCreate.
	 */
	public boolean isDestroyed() {
		if (mOwner != null) {
			return (mActivityStatus == ActivityStatus.ACTIVITY_ONDESTROY);
		}
		return false;
	}

	public boolean isResumed() {
		if (mOwner != null) {
			return (mActivityStatus == ActivityStatus.ACTIVITY_ONRESUME);
		}
		return false;
	}

	public boolean isRenderReady() {
		if (mOwner != null) {
			return (mActivityStatus == ActivityStatus.ACTIVITY_ONRENDERREADY);
		}
		return false;
	}

	public VROverlayServiceManagerDecorator() {
		super();
	}

	public VROverlayServiceManagerDecorator(VRConfigServiceConnector connect) {
		super();
		this.mConfigConnector = connect;
	}

	private ServiceRebindableConnection mRebindConn = null;

	@Override
	public void onCreate(Activity owner, Bundle savedInstanceState) {
		super.onCreate(owner, savedInstanceState);
		this.mOwner = owner;
		// Computed once per onCreate; every VRPlatform call made from this object and its callback
		// uses this value.
		mContextId = System.identityHashCode(mOwner);
		// The connection's callbacks only swap mOverlayServiceManager between the bound interface
		// and null, which is why every forwarding method below checks it for null first.
		mRebindConn = new ServiceRebindableConnection(
				"OverlayServiceManagerConnection") {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder boundService) {
				mOverlayServiceManager = IVROverlayServiceManager.Stub
						.asInterface(boundService);
				Log.d(TAG, "onServiceConnected() connected mOverlayServiceManager = " + String.valueOf(mOverlayServiceManager));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mOverlayServiceManager = null;
				Log.d(TAG, "onServiceDisconnected() disconnected mOverlayServiceManager");
			}

			@Override
			protected Intent getBindServiceIntent() {
				Intent intent = new Intent().setClassName(SERVICE_PACKAGE_NAME,
						SERVICE_CLASS_NAME);
				return intent;
			}

			@Override
			protected Context getContext() {
				return mOwner;
			}
		};

		// Publishes the underlying ServiceConnection through the inherited mConnection field
		// before binding starts.
		mConnection = mRebindConn.getConnection();
		mRebindConn.bindService();
	}

	/**
	 * Chooses slider timing from a display's refresh rate. With an external display, it takes the
	 * first display whose flags mark it as a public presentation; otherwise it takes the window
	 * manager's default display.
	 */
	private void setImageSliderFps(boolean hasExternalDisplay) {
		Display display = null;
		Log.d(TAG, "setImageSliderFps() hasExternalDisplay = " + hasExternalDisplay);
		if (hasExternalDisplay == true) {
			DisplayManager dispflyMgr = (DisplayManager) mOwner.getSystemService(Context.DISPLAY_SERVICE);
			Display[] displays = dispflyMgr.getDisplays();

			for (Display d : displays) {
				Log.d(TAG, "setImageSliderFps() d.getRefreshRate() = " + d.getRefreshRate());
				Log.d(TAG, "setImageSliderFps() isPublicPresentation() = " + isPublicPresentation(d.getFlags()));
				if (isPublicPresentation(d.getFlags())) {
					display = d;
					Log.d(TAG, "setImageSliderFps() use external display");
					break;
				}
			}
		} else {
			WindowManager wmg = (WindowManager) mOwner.getSystemService(Context.WINDOW_SERVICE);
			if(wmg != null)
				display = wmg.getDefaultDisplay();
		}

		if (display != null) {
			// The threshold is 70 Hz. For example, a 72 Hz display selects the 75 Hz pair (13 ms,
			// 333333 ns), while a 60 Hz display selects 16 ms and 666666 ns.
			if (display.getRefreshRate() > (60.0f + 10.0f)) {
				mImageSlideMs = mImageSlideMs75Hz;
				mImageSlideNs = mImageSlideNs75Hz;
				Log.d(TAG, "setImageSliderFps() Use display rate: 75hz");
			} else {
				mImageSlideMs = mImageSlideMs60Hz;
				mImageSlideNs = mImageSlideNs60Hz;
				Log.d(TAG, "setImageSliderFps() Use display rate: 60hz");
			}
		} else {
			// No display was found, so the timing fields keep their current values, which are the
			// 75 Hz pair unless an earlier call changed them.
			Log.d(TAG, "setImageSliderFps() Use default rate: 60hz");
		}
	}

	/**
	 * Same bit values as android.view.Display.FLAG_PRESENTATION (8) and FLAG_PRIVATE (4).
	 */
	static final int FLAG_PRESENTATION = 1 << 3;
	static final int FLAG_PRIVATE = 1 << 2;

	/**
	 * Masks both bits and requires exactly the presentation bit. For example, flags 8 gives 8 == 8
	 * (true), flags 12 gives 12 != 8 (false), and flags 0 gives false.
	 */
	private boolean isPublicPresentation(int flags) {
		return (flags & (FLAG_PRESENTATION | FLAG_PRIVATE)) == FLAG_PRESENTATION;
	}
	
	/**
	 * Reads the integer meta-data key overlayMSAA from the app's manifest, defaulting to 0 when
	 * the key is absent, and hands it to native code. It returns true only when that call was
	 * reached.
	 */
	private boolean setOverlayMSAAFromManifest() {
		if(mOwner != null) {
			try {
				ApplicationInfo appInfo =  mOwner.getPackageManager().getApplicationInfo(mOwner.getPackageName(), PackageManager.GET_META_DATA);
				// When the manifest has no meta-data at all, ApplicationInfo.metaData is null and
				// this throws; the catch below turns that into a logged warning and a false
				// result.
				int overlayMSAA = appInfo.metaData.getInt("overlayMSAA", 0);
				
				Log.d(TAG, "setOverlayMSAAFromManifest() overlayMSAA = " + overlayMSAA);
				VRPlatform.nativeSetOverlayMSAA(mContextId, overlayMSAA);
				return true;
			}
			catch (Exception e) {
				Log.w(TAG, "setOverlayMSAAFromManifest() Cannot find overlayMSAA e = " + e);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Runs after the VR environment check. It first fixes slider timing, then builds an
	 * ImageSlider only when the inherited mLoadingAnimation holds frames, so mImageSlider stays
	 * null otherwise and later start and stop calls are skipped.
	 */
	@Override
	public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
		setImageSliderFps(hasExternalDisplay);

		Log.d(TAG, "onVrEnvironmentVerifyCompleted() load from oem_service");

		if (mLoadingAnimation.size() > 0) {
			mImageSlider = new ImageSlider(mOwner, mLoadingAnimation);
			mImageSlider.setSlideMs(mImageSlideMs);
			mImageSlider.setSlideNs(mImageSlideNs);

			// Each frame the slider draws is pushed to the native loading layer for this context;
			// null frames are dropped.
			mImageSlider.setOnDrawListener(new ImageSlider.OnDrawListener() {
				@Override
				public void onDraw(Bitmap bitmap) {
					if (bitmap != null) {
						VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
					}
				}
			});

			// Reports true whenever the status is anything other than render-ready.
			mImageSlider.setOnErrorListener(new ImageSlider.OnErrorListener() {
				@Override
				public boolean onError() {
					return (mActivityStatus != ActivityStatus.ACTIVITY_ONRENDERREADY);
				}
			});
		} else {
			Log.d(TAG, "onVrEnvironmentVerifyCompleted() mLoadingAnimation.size() = 0");
		}
	}

	@Override
	public void onVRActivityResume() {
		Log.d(TAG, "onVROverlayResume()");
		super.onVRActivityResume();
		mActivityStatus = ActivityStatus.ACTIVITY_ONRESUME;
	}

	/**
	 * Status changes to ONPAUSE before the surfaces are torn down, so a getOverlaySurface or
	 * setOverlaySurfaceSize call that arrives afterwards fails its isRenderReady check and does
	 * nothing.
	 */
	@Override
	public void onVRActivityPause() {
		Log.d(TAG, "onVROverlayPause()");
		mActivityStatus = ActivityStatus.ACTIVITY_ONPAUSE;
		super.onVRActivityPause();
		// The callback's surface calls check and use the surfaces under this lock.
		synchronized (mOverlayActivityCallback) {
			if(mOverlaySurfaces != null)
				mOverlaySurfaces.quit();
			mOverlaySurfaces = null;
		}
		if (mImageSlider != null) {
			mImageSlider.stop();
		}

		// Recycling is posted to the handler thread, so the gaze list may still hold frames for a
		// short time after this method returns.
		releaseGaze();

		if (mOverlayServiceManager != null) {
			try {
				mOverlayServiceManager.onVROverlayPause();
			} catch (RemoteException e) {
				Log.d(TAG, "onVROverlayPause() e = " + e);
			}
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		// Set before the service is told, so callback queries such as isActivityDestroyed and the
		// draw methods already see the destroyed state while the service handles the notification.
		mActivityStatus = ActivityStatus.ACTIVITY_ONDESTROY;
		super.onDestroy();
		if (mOverlayServiceManager != null) {
			try {
				mOverlayServiceManager.onVROverlayDestroy();
			} catch (RemoteException e) {
				Log.d(TAG, "onVROverlayDestroy() e = " + e);
			}
		}
		// Unbinding comes after the remote destroy call, because that call needs the still-bound
		// interface.
		mRebindConn.unbindService();
		mContextId = 0;
	}

	@Override
	public void onButtonEvent(int type, int id) {
		int newEventType = VREventType.getNewEventType(type);
		if (mOverlayServiceManager != null) {
			try {
				if (VREventType.contains(newEventType) && VRInputId.contains(id)) {
					VREventType eventType = VREventType.intToEnum(newEventType);
					VRInputId inputId = VRInputId.intToEnum(id);

					Log.d(TAG, "onButtonEvent() eventType = " + eventType + "inputId = " + inputId);
					mOverlayServiceManager.onButtonEvent(eventType, inputId);
				}

			} catch (RemoteException e) {
				Log.d(TAG, "onButtonEvent() e = " + e);
			}
		}
	}

	@Override
	public void onButtonEvent(int type, int id, int deviceIndex) {
		int newEventType = VREventType.getNewEventType(type);
		if (mOverlayServiceManager != null) {
			try {
				if (VREventType.contains(newEventType) && VRInputId.contains(id)) {
					VREventType eventType = VREventType.intToEnum(newEventType);
					VRInputId inputId = VRInputId.intToEnum(id);

					Log.d(TAG, "onButtonEvent() eventType = " + eventType + " inputId = " + inputId);
					mOverlayServiceManager.onButtonDeviceEvent(eventType, inputId, deviceIndex);
				}
				Log.d(TAG, "onButtonEvent() type = " + type + " id = " + id);
				mOverlayServiceManager.onReceiveEvent(type, id, deviceIndex);
			} catch (RemoteException e) {
				Log.d(TAG, "onButtonEvent() e = " + e);
			}
		}
	}

	@Override
	public void onRayEvent(int id, float x, float y, int deviceIndex) {
		if (mOverlayServiceManager != null) {
			try {
				mOverlayServiceManager.onRayEvent(id, x, y, deviceIndex);
			} catch (RemoteException e) {
				Log.d(TAG, "onRayEvent() e = " + e);
			}
		}
	}

	@Override
	public void onInteractionModeChange(int mode) {
		Log.d(TAG, "onInteractionModeChange(), mode = " + mode);
		mInteractionMode = mode;
		if (mOverlayServiceManager != null) {
			try {
				mOverlayServiceManager.onInteractionModeChange(mode);
			} catch (RemoteException e) {
				Log.d(TAG, "onRayEvent() e = " + e);
			}
		}
	}

	@Override
	public void onGazeTriggerChange(int mode) {
		Log.d(TAG, "onGazeTriggerChange(), mode = " + mode);
		mGazeTriggerType = mode;
		if (mOverlayServiceManager != null) {
			try {
				mOverlayServiceManager.onGazeTriggerTypeChange(mode);
			} catch (RemoteException e) {
				Log.d(TAG, "onRayEvent() e = " + e);
			}
		}
	}

	public void notifyControlMode(int mode) {
	}

	@Override
	public void onOverlayShow(int overlayId) {
		if (mOverlayServiceManager == null) { return; }

		Log.d(TAG, "onOverlayEvent() Activity_onResume");
		try {
			mOverlayServiceManager.onOverlayShow(overlayId);
		} catch (RemoteException e) {
			Log.d(TAG, "onOverlayShow() e = " + e);
		}
	}

	@Override
	public void onOverlayDismiss(int overlayId) {
		if (mOverlayServiceManager == null) { return; }

		Log.d(TAG, "onOverlayEvent() Activity_onPause");
		try {
			mOverlayServiceManager.onOverlayDismiss(overlayId);
		} catch (RemoteException e) {
			Log.d(TAG, "onOverlayDismiss() e = " + e);
		}
	}

	@Override
	public void onDefaultTriggerIdChanged(int id) {
		Log.d(TAG, "onDefaultTriggerIdChanged() id = " + id);
		if (mOverlayServiceManager == null) { return; }

		try {
			if (VRInputId.contains(id)) {
				VRInputId inputId = VRInputId.intToEnum(id);

				Log.d(TAG, "onDefaultTriggerIdChanged() inputId = " + inputId);
				mOverlayServiceManager.onDefaultTriggerIdChanged(inputId);
			}
		} catch (RemoteException e) {
			Log.d(TAG, "onOverlayDismiss() e = " + e);
		}
	}

	/**
	 * Pushes gaze frame 0 (progress 0) to native code so the gaze starts empty. It does nothing if
	 * the list has not been filled.
	 */
	private void initGaze() {
		Log.d(TAG, "initGaze()");
		try {
			if (mGazeAnimation.size() > 0) {
				Bitmap bitmap = mGazeAnimation.get(0);
				if (bitmap != null) {
					VRPlatform.nativeGazeBitmap(mContextId, bitmap);
				} else {
					Log.d(TAG, "initGaze() cannot find progress = 0");
				}
			}

		} catch (Exception e) {
			Log.d(TAG, "initGaze e = " + e);
		}
		Log.d(TAG, "initGaze() End");
	}

	/**
	 * Pushes the first loading frame to native code so a loading image exists before the slider
	 * animates.
	 */
	private void initLoading() {
		Log.d(TAG, "initLoading()");
		if (mLoadingAnimation.size() > 0) {
			Bitmap bitmap = mLoadingAnimation.get(0);
			if (bitmap != null) {
				VRPlatform.nativeLoadingBitmap(mContextId, bitmap);
			} else {
				Log.d(TAG, "initLoading() bitmap is null");
			}
		} else {
			Log.d(TAG, "initLoading() mLoadingAnimation.size() = 0");
		}
		Log.d(TAG, "initLoading() End");
	}

	/**
	 * Renders the gaze progress bar into bitmaps for progress 0 through 100 and appends them to
	 * the static list. At ARGB_8888's 4 bytes per pixel, a 100 by 100 layout gives 40000 bytes per
	 * frame and 4040000 bytes for all 101 frames, which is the total logged.
	 */
	private void initGazeView() {
		Log.d(TAG, "initGazeView()");

		if(mOwner == null) return;
		
		int totalByteCount = 0;
		mInflater = (LayoutInflater) mOwner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGazeRoot = (LinearLayout) mInflater.inflate(R.layout.gaze_layout, null);
		mGaze = (ProgressBar) mGazeRoot.findViewById(R.id.progressBar1);
		mGaze.setScaleX(1.f);
		mGaze.setScaleY(1.f);

		for (int i = 0; i <= 100; i++) {
			mGaze.setProgress(i);
			Bitmap bitmap = getViewBitmap(mGazeRoot);
			mGazeAnimation.add(bitmap);
			totalByteCount = totalByteCount + bitmap.getByteCount();
		}
		Log.d(TAG, "initGazeView() mGazeAnimation byteCount = " + totalByteCount);
		Log.d(TAG, "initGazeView() End");
	}

	/**
	 * Recycles every gaze frame that is not already recycled, then clears the list, all on the
	 * handler thread; an exception from one bitmap is logged and the loop moves on.
	 */
	private void releaseGaze() {
		Log.d(TAG, "releaseGaze()");
		mMainThreadHandler.runOnThreadAsync(new Runnable() {
			@Override
			public void run() {
				for (Bitmap bitmap : mGazeAnimation) {
					if (bitmap != null) {
						try {
							if (!bitmap.isRecycled()) {
								bitmap.recycle();
							}
						} catch (Exception e) {
							Log.d(TAG, "releaseGaze() e = " + e);
						}
					}
				}
				mGazeAnimation.clear();
			}
		});
	}

	/**
	 * Posts to the handler thread. The thread registers the callback object with the service,
	 * fetches the config attribute only to log when it is missing, and then calls the service's
	 * resume and triggerClientReady in that order. Nothing is done if the service is not connected
	 * when the runnable runs.
	 */
	@Override
	public void onVROverlayResume() {
		Log.d(TAG, "onVROverlayResume() Begin");
		
		if(mOwner == null){
			Log.d(TAG, "onVROverlayResume() mOwner = null !?");
			return;
		}
		
		mMainThreadHandler.runOnThreadAsync(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "onVROverlayResume() ActivityStatus = " + mActivityStatus);
				if (mOverlayServiceManager != null) {
					try {
						Log.d(TAG, "onVROverlayResume() registerCallback()");
						registerCallback();

						if (mConfigConnector != null) {
							VRConfigServiceConnector.OverlayAttribute att = mConfigConnector.getOverlayAttribute();
							if (att == null) {
								Log.d(TAG, "onVROverlayResume() attribute = null !?");
							}
						} else {
							Log.d(TAG, "onVROverlayResume() mConfigConnector = null !?");
						}
						Log.d(TAG, "onVROverlayResume() onVROverlayResume()");
						mOverlayServiceManager.onVROverlayResume();
						Log.d(TAG, "onVROverlayResume() triggerClientReady()");
						mOverlayServiceManager.triggerClientReady();
					} catch (RemoteException e) {
						Log.d(TAG, "onVROverlayResume() e = " + e);
					}
				}
				Log.d(TAG, "triggerClientReady() End");
			}
		});
	}

	/**
	 * Sets MSAA from the manifest and creates the surface holder on the calling thread, then
	 * builds the loading and gaze bitmaps on the handler thread.
	 */
	@Override
	public void triggerClientReady() {
		Log.d(TAG, "triggerClientReady() Begin");
		
		if(mOwner == null){
			Log.d(TAG, "triggerClientReady() mOwner = null !?");
			return;
		}
		
		setOverlayMSAAFromManifest();

		try {
			// Captures whatever EGL context is current on the calling thread. If the constructor
			// rejects it, mOverlaySurfaces keeps its previous value, which is null after a pause,
			// and surface requests return null.
			mOverlaySurfaces = new OverlaySurfaces(mContextId, EGL14.eglGetCurrentContext());
		}
		catch (IllegalArgumentException e) {
			Log.e(TAG, "triggerClientReady() egl context is null !?");
		}
		
		// ensure init bitmaps have been finished before client ready
		mMainThreadHandler.runOnThreadAsync(new Runnable() {
			@Override
			public void run() {
				initLoading();
				initGazeView();
				initGaze();

				// Set last, so surface requests keep being refused until the loading and gaze
				// bitmaps exist.
				mActivityStatus = ActivityStatus.ACTIVITY_ONRENDERREADY;
				Log.d(TAG, "triggerClientReady() End");
			}
		});

	}

	@Override
	public void onHMDLostTracking(boolean tracking) {
		Log.d(TAG, "onHMDLostTracking() tracking = " + tracking);
		final boolean tk = tracking;
		
		if(mOwner == null){
			Log.d(TAG, "onHMDLostTracking() mOwner = null !?");
			return;
		}
		
		mMainThreadHandler.runOnThreadAsync(new Runnable() {
			@Override
			public void run() {
				if (tk) {
					Log.d(TAG, "onHMDLostTracking() switch to loading");
					if (mImageSlider != null) {
						mImageSlider.start();
					}
				} else {
					Log.d(TAG, "onHMDLostTracking() switch to gaze");
					if (mImageSlider != null) {
						mImageSlider.stop();
					}
				}
			}
		});
	}

	/**
	 * Renders a detached view into a new ARGB_8888 bitmap sized by measuring with both specs
	 * UNSPECIFIED. It returns null when the measured width and height are both 0.
	 */
	Bitmap getViewBitmap(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		if (view.getMeasuredWidth() > 0 || view.getMeasuredHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			// Disable to dirty draw check
			try {
				// Uses reflection on the view's attach info; when the view is not attached or the
				// fields are not found, the error is only logged and drawing still goes ahead.
				Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
				attachInfoField.setAccessible(true);
				Object attachInfo = attachInfoField.get(view);
				if (attachInfo != null) {
					Field ignoreDirtyState = attachInfo.getClass().getDeclaredField("mIgnoreDirtyState");
					ignoreDirtyState.setAccessible(true);
					ignoreDirtyState.setBoolean(attachInfo, true);
				}
			} catch (Exception e) {
				Log.d(TAG, "getViewBitmap() e = " + e);
			}

			int oldVisibility = view.getVisibility();

			// A view that is not visible would draw nothing, so it is made visible before layout
			// and draw.
			if (oldVisibility != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			view.draw(canvas);

			return bitmap;
		}
		return null;
	}

	private void registerCallback() {
		if (mOverlayServiceManager != null) {
			try {
				Log.d(TAG, "registerCallback()");
				// Hands the service the callback object below together with a client version
				// string; RemoteException is only logged.
				mOverlayServiceManager.registerCallbackVersion("3.0.4", mOverlayActivityCallback);
			} catch (RemoteException e) {
				Log.d(TAG, "registerCallback() e = " + e);
			}
		}
	}

	/**
	 * Binder object that the service calls to drive native overlays. Its synchronized methods lock
	 * this same object, which is the monitor onVRActivityPause holds while quitting
	 * mOverlaySurfaces.
	 */
	private IVROverlayActivityCallback mOverlayActivityCallback = new IVROverlayActivityCallback.Stub() {

		// Built with 0.25f. Both draw methods add each incoming bitmap's size before deciding and
		// remove it afterwards, and isLowMemory consults it before checking the heap.
		private BitmapUsage mBmpUsage = new BitmapUsage(0.25f);

		@Override
		public int getNextDashboardSerialNumber() throws RemoteException {
			return 0; // deprecated
		}

		@Override
		public boolean isActivityResumed() throws RemoteException {
			boolean result = VROverlayServiceManagerDecorator.this.isResumed();
			Log.d(TAG, "IVROverlayActivityCallback isActivityResumed " + result);
			return result;
		}

		@Override
		public boolean isActivityDestroyed() throws RemoteException {
			boolean result = VROverlayServiceManagerDecorator.this.isDestroyed();
			Log.d(TAG, "IVROverlayActivityCallback isActivityDestroyed " + result);
			return result;
		}

		@Override
		public int genOverlay(int type) throws RemoteException {
			int id = VRPlatform.nativeCreateOverlay(mContextId, type);

			Log.d(TAG, "IVROverlayActivityCallback genOverlay() id = " + id);
			return id;
		}

		@Override
		public int regenOverlay(int preId, int type) throws RemoteException {
			printActivityStatus("regenOverlay()");

			int id = VRPlatform.nativeRecreateOverlay(mContextId, preId, type);

			Log.d(TAG, "regenOverlay() id = " + id);
			if (id == -1) {
				if (isRenderReady()) {
					Log.d(TAG, "In this case, unity already suspend but VRActivity has not yet been notified");
				}
			}
			try {
				if (mGazeAnimation.size() > 0) {
					Bitmap bitmap = mGazeAnimation.get(0);
					if (bitmap != null) {
						VRPlatform.nativeGazeBitmap(mContextId, bitmap);
					} else {
						Log.d(TAG, "regenOverlay() cannot progress = 0");
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "regenOverlay e = " + e);
			}

			return id;
		}

		@Override
		public VROverlayError asyncDrawBitmapToDashboard(Bitmap updatedBitmap, int serialNumber) throws RemoteException {
			return VROverlayError.OverlayUnavailable; // deprecated
		}

		@Override
		public VROverlayError drawBitmapToDashboard(Bitmap updatedBitmap) throws RemoteException {
			return VROverlayError.OverlayUnavailable; // deprecated
		}

		@Override
		public VROverlayError setDashboardPose(double[] matrix) throws RemoteException {
			return VROverlayError.OverlayUnavailable; // deprecated
		}

		@Override
		public VROverlayError delOverlay(int id) throws RemoteException {
			printActivityStatus("delOverlay()");
			int res = VRPlatform.nativeDestroyOverlay(mContextId, id);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public int getNextSerialNumber(int id) throws RemoteException {
			return VRPlatform.nativeGetNextSerialNumber(mContextId, id);
		}

		@Override
		public VROverlayError asyncDrawBitmapToVRActivity(int id, Bitmap updatedBitmap, int serialNumber) throws RemoteException {
			if (updatedBitmap == null) { return VROverlayError.OverlayUnavailable; }

			int res = VROverlayError.None.getValue();
			int heapSize = mBmpUsage.plusSize(updatedBitmap);

			if (isDestroyed()) {
				Log.d(TAG, "isActivityDestroyed()");
				VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
				res = VROverlayError.OverlayUnavailable.getValue();
			} else if (mBmpUsage.isOverUsage()) {
				VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
				res = VROverlayError.OnLowMemory.getValue();
			} else {
				try {
					res = VRPlatform.nativeWaitSetOverlay(mContextId, id, updatedBitmap, serialNumber);
				} catch (Exception e) {
					Log.d(TAG, "asyncDrawBitmapToVRActivity(id=" + id + ", serialNumber=" + serialNumber + ") e = " + e);
					VRPlatform.nativeRemoveOverlaySerialNumber(mContextId, id, serialNumber);
					res = VROverlayError.OverlayUnavailable.getValue();
				}
			}

			// Reached on every path after the null check, so every non-null bitmap passed in is
			// subtracted from usage and recycled here.
			mBmpUsage.recycleAndMinusBitmap(heapSize, updatedBitmap);

			return VROverlayError.intToEnumType(res);
		}

		@Override
		public VROverlayError drawBitmapToVRActivity(int id, Bitmap updatedBitmap) throws RemoteException {

			if (updatedBitmap == null) { return VROverlayError.OverlayUnavailable; }

			int res = VROverlayError.None.getValue();
			int heapSize = mBmpUsage.plusSize(updatedBitmap);
			if (isDestroyed()) {
				Log.d(TAG, "isActivityDestroyed()");
				res = VROverlayError.OverlayUnavailable.getValue();
			} else if (mBmpUsage.isOverUsage()) {
				res = VROverlayError.OnLowMemory.getValue();
			} else {
				try {
					res = VRPlatform.nativeSetOverlay(mContextId, id, updatedBitmap);
				} catch (Exception e) {
					Log.d(TAG, "drawBitmapToVRActivity(id=" + id + ") e = " + e);
					res = VROverlayError.OverlayUnavailable.getValue();
				}
			}
			mBmpUsage.recycleAndMinusBitmap(heapSize, updatedBitmap);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public VROverlayError setBlendOverlayColor(int id, float fRed, float fGreen, float fBlue) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayColor(mContextId, id, fRed, fGreen, fBlue);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public float[] getBlendOverlayColor(int id) throws RemoteException {
			return VRPlatform.nativeGetOverlayColor(mContextId, id);
		}

		@Override
		public VROverlayError setBlendOverlayAlpha(int id, float fAlpha) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayAlpha(mContextId, id, fAlpha);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public float getBlendOverlayAlpha(int id) throws RemoteException {
			return VRPlatform.nativeGetOverlayAlpha(mContextId, id);
		}

		@Override
		public VROverlayError setOverlayPose(int id, double[] matrix) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayPose(mContextId, id, matrix);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public VROverlayError setOverlayAbsolutePosition(int id, double[] transform) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayTransformAbsolute(mContextId, id, transform);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public VROverlayError setOverlayFixedPosition(int id, double[] transform) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayTransformTrackedDeviceRelative(mContextId, id, transform);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public float[] getOverlayFixedPosition(int id) throws RemoteException {
			return VRPlatform.nativeGetOverlayTransformTrackedDeviceRelative(mContextId, id);
		}

		@Override
		public int getOverlayTransformType(int id) throws RemoteException {
			return VRPlatform.nativeGetOverlayTransformType(mContextId, id);
		}

		@Override
		public VROverlayError showOverlay(int id) throws RemoteException {
			printActivityStatus("showOverlay()");
			int res = VRPlatform.nativeShowOverlay(mContextId, id);
			Log.d(TAG, "showOverlay() id = " + id + " res = " + res);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public boolean isLowMemory() throws RemoteException {
			if (mBmpUsage.isOverUsage()) { return true; }

			long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			int rate = (int) Math.ceil(usedMemory * 100 / Runtime.getRuntime().maxMemory());
			boolean result = false;
			if (rate > 80) {
				result = true;
			} else {
				result = false;
			}

			Log.d(TAG, "isLowMemory() " + result);
			return result;
		}

		@Override
		public VROverlayError showDashboard() throws RemoteException {
			return VROverlayError.OverlayUnavailable; // deprecated
		}

		@Override
		public boolean isDashboardShown() throws RemoteException {
			return false; // deprecated
		}

		@Override
		public VROverlayError hideOverlay(int id) throws RemoteException {
			printActivityStatus("hideOverlay()");
			int res = VRPlatform.nativeHideOverlay(mContextId, id);
			Log.d(TAG, "hideOverlay() id = " + id + " res = " + res);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public boolean isOverlayShow(int id) throws RemoteException {
			return VRPlatform.nativeIsOverlayShow(mContextId, id);
		}

		@Override
		public VROverlayError setSystemOverlayDuration(int timeout_in_millis) {
			Log.d(TAG, "IVROverlayActivityCallback setSystemOverlayDuration() duration = " + timeout_in_millis);
			int res = VRPlatform.nativeSetSystemOverlayDuration(timeout_in_millis);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public void setGazePercentage(int percentage) throws RemoteException {
			Log.d(TAG, "setGazePercentage() percentage = " + percentage);
			try {
				if (mGazeAnimation.size() > 0) {
					Bitmap bitmap = mGazeAnimation.get(percentage);
					if (bitmap != null) {
						VRPlatform.nativeGazeBitmap(mContextId, bitmap);
					} else {
						Log.d(TAG, "setGazePercentage() cannot progress = " + percentage);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "setGazePercentage() e = " + e);
			}
		}

		@Override
		public VROverlayError setOverlayFocus(boolean focus) throws RemoteException {
			Log.d(TAG, "IVROverlayActivityCallback setOverlayFocus(), focus = " + focus);
			int res = VRPlatform.nativeSetOverlayFocus(mContextId, focus);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public VROverlayError setShadowAlpha(float alpha) throws RemoteException {
			int res = VRPlatform.nativeSetShadowAlpha(mContextId, alpha);
			return VROverlayError.intToEnumType(res);
		}

		@Override
		public boolean isNativeDashboardCreated() throws RemoteException {
			return false;
		}

		@Override
		public VROverlayError hideDashboard() throws RemoteException {
			return VROverlayError.OverlayUnavailable; // deprecated
		}

		@Override
		public VROverlayError setOverlaySize(int id, float ratio) throws RemoteException {
			int res = VRPlatform.nativeSetOverlaySize(mContextId, id, ratio);
			return VROverlayError.intToEnumType(res);		
		}

		@Override
		public VROverlayError setOverlayWidth(int id, float ratio) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayWidth(mContextId, id, ratio);
			return VROverlayError.intToEnumType(res);			
		}

		@Override
		public VROverlayError setOverlayHeight(int id, float ratio) throws RemoteException {
			int res = VRPlatform.nativeSetOverlayHeight(mContextId, id, ratio);
			return VROverlayError.intToEnumType(res);
		}
		
		@Override
		public VROverlayError triggerRecenter() throws RemoteException {
			int res = VRPlatform.nativeResetZeroPose();
			return VROverlayError.intToEnumType(res);
		}
		
		@Override
		public VROverlayError setShowShadow(int id, boolean show) throws RemoteException {
			int res = VRPlatform.nativeSetShowShadow(mContextId, id, show);
			return VROverlayError.intToEnumType(res);	
		}

		@Override
		public VROverlayError setShowGaze(int id, boolean show) throws RemoteException {
			int res = VRPlatform.nativeSetShowGaze(mContextId, id, show);
			return VROverlayError.intToEnumType(res);	
		}
		
		@Override
		public int getInteractionMode() throws RemoteException {
			Log.d(TAG, "getInteractionMode");
			return mInteractionMode;
		}
		
		@Override
		public int getGazeTriggerType() throws RemoteException {
			Log.d(TAG, "getGazeTriggerType");
			return mGazeTriggerType;
		}
		
		@Override
		public synchronized Surface[] getOverlaySurface( int id ) throws RemoteException 
		{
			 if(mOverlaySurfaces!= null && isRenderReady()){
				 Log.d(TAG, "getOverlaySurface mOverlaySurfaces.containsId("+id+") = " + mOverlaySurfaces.containsId(id));
				 if(mOverlaySurfaces.containsId(id) == false)
				 {
					 mOverlaySurfaces.add(id);
				 }	
				 if(mOverlaySurfaces.isSurfaceValid(id) == false)
				 {
					 Log.d(TAG, "getOverlaySurface surface is invalid, re-generate surface.");
					 mOverlaySurfaces.remove(id);
					 mOverlaySurfaces.add(id);
				 }
				 return mOverlaySurfaces.containsId(id)?mOverlaySurfaces.getSurface(id):null;
			 }
			 return null;			
		}

		@Override
		public synchronized void setOverlaySurfaceSize( int id, int width, int height ) throws RemoteException {
			if(mOverlaySurfaces != null && isRenderReady())
			{
				mOverlaySurfaces.setSurfaceSize( id, width,  height );
			}
		}
		
		@Override
		public synchronized int getClientVersion() throws RemoteException {
			return 3000004;
		}

		@Override
		public int getTaskCountInQueueVRActivity() throws RemoteException {
			return VRPlatform.nativeGetTotalCountInQueue(mContextId);
		}
	};
}
