/*
 * Bridges an Android Activity's lifecycle and input to a VR platform chosen at run time, with a
 * decorator that connects to a VR service. Each lifecycle call goes first to the decorator and
 * then to mVRPlatform. That field starts as a deferred platform object and is replaced inside the
 * decorator's onConnected callback by an SVR or WVR platform. The same callback builds the
 * VRAndroidContext, wires the compositor, camera and asset managers, loads a client plugin from a
 * dex file and swaps the no-op input mapper for a real one. Server-ready and config-change events
 * go to the owner when it is a VRActivity, and otherwise to this class, which also notifies an
 * optional runtime event listener.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.InputMapper;
import com.htc.vr.core.InputMapperInterface;
import com.htc.vr.core.NopInputMapper;
import com.htc.vr.core.VRAssetManager;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.VRCompositor;
import com.htc.vr.core.VRCompositorManager;
import com.htc.vr.core.plugin.VRPlugin;
import com.htc.vr.sdk.svrvrplatform.SvrVRPlatform;
import com.htc.vr.sdk.wvrvrplatform.WvrVRPlatform;

public final class VR {

	private static final String TAG = "VRCORE_VR";
	/**
	 * Receives the platform calls made before the service connects; onConnected hands it the real
	 * platform through execute.
	 */
	private DeferredVRPlatform mDeferredPlatform = new DeferredVRPlatform();
	/**
	 * Package-private so VRActivity can call the current platform directly; it is reassigned once,
	 * in onConnected.
	 */
	VRPlatformInterface mVRPlatform = mDeferredPlatform;
	/**
	 * Guards callOnVrEnvironmentVerifyCompleted so the verify-completed event is delivered at most
	 * once per instance.
	 */
	private boolean mVrEnvironmentVerifyCompleted = false;
	/**
	 * Set once in the constructor from native code. It decides between the SVR and WVR platforms
	 * and whether the remote camera manager is used, and VRActivity uses it for orientation and
	 * process-kill behavior.
	 */
	private boolean mbSVRPlatform = false;

	public VR(Activity owner) {
        Log.i(TAG, "[CheckPoint_A] VR Class: start (constructor)");

		mOwner = owner;
		// Needs vr_jni loaded, which the static initializer ensures before any constructor runs.
		mbSVRPlatform = nativeIsSupportSvr();

        Log.i(TAG, "IsSupportSVR:"+mbSVRPlatform);

        mDecorator = new VRActivityComplexDecorator(mOwner);
        mDecorator.setListener(mDecoratorListener);
        // A no-op mapper stays in place until onConnected gets an asset manager binder and
        // replaces it.
        mInputMapper = new NopInputMapper(owner, null, null);

        Log.i(TAG, "VR Class: end (constructor)");
	}
    private Activity mOwner;
    private VRAndroidContext mVRContext;

    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate() start (" + mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        // Decorator first, then platform; the other lifecycle methods keep the same order.
        mDecorator.onCreate(savedInstanceState);
		mVRPlatform.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate: end");
    }

    public void setRequestedOrientation(int requestedOrientation) {
        Log.d(TAG, "setRequestedOrientation(" + requestedOrientation + ")");
    }

    public void onStart() {
        Log.v(TAG, "onStart() start (" + mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        mDecorator.onStart();
		mVRPlatform.onStart();

        Log.v(TAG, "onStart() end");
    }

    public void onResume() {
        Log.v(TAG, "onResume() start (" + mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        mDecorator.onResume();
        mVRPlatform.onResume();

        Log.v(TAG, "onResume() end");
    }

    public void onPause() {
        Log.v(TAG, "onPause() start ("+ mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        mDecorator.onPause();
        mVRPlatform.onPause();

        Log.v(TAG, "onPause() end");
    }

    public void onPostPause() {
        Log.v(TAG, "onPostPause() start ("+ mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        mVRPlatform.onPostPause();
    }

    public void onStop() {
        Log.v(TAG, "onStop() start (" + mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        mDecorator.onStop();
        mVRPlatform.onStop();

        Log.v(TAG, "onStop() end");
    }

    public void onDestroy() {
        Log.v(TAG, "onDestroy() (" + mOwner.getApplicationContext().getPackageName() + ") reversion is 3.0.4");

        mDecorator.onDestroy();
        mVRPlatform.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        mVRPlatform.onWindowFocusChanged(hasFocus);
    }

    public void onLowMemory() {
    	Log.v(TAG, "onLowMemory");
    	mVRPlatform.onLowMemory();
	}

    /**
     * Runs the stop and destroy steps on the decorator and the platform, in that order, as a
     * direct call rather than through the Activity's own lifecycle callbacks.
     */
    protected void informStop() {
        Log.v(TAG, "informStop() start (" + mOwner.getApplicationContext().getPackageName() + ")");

        mDecorator.onStop();
        mVRPlatform.onStop();
        mDecorator.onDestroy();
        mVRPlatform.onDestroy();

        Log.v(TAG, "informStop() end");
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
    	return mVRPlatform.dispatchKeyEvent(event);
    }

    /**
     * Picks the first presentation display whose name contains "Overlay" or "HDMI"; with no
     * presentation displays, or no match, it falls back to the window's default display.
     */
    private Display getTargetDisplay() {
        DisplayManager displayManager = (DisplayManager)mOwner.getSystemService(Context.DISPLAY_SERVICE);
        Display[] presentationDisplays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        if ((presentationDisplays.length > 0)) {
            for(Display d : presentationDisplays){
                if (d.getName().contains("Overlay") || d.getName().contains("HDMI"))
                    return d;
            }
        }
        return mOwner.getWindowManager().getDefaultDisplay();
    }
    public Context getContext() {
        return mOwner;
    }

    public void closeVrActivity() {
    	mVRPlatform.closeVrActivity();
    }

    /**
     * Entry used when the owner is not a VRActivity: forwards to the platform and then to the
     * runtime event listener, if one is set.
     */
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
		Log.d(TAG, "onVrEnvironmentVerifyCompleted");
		mVRPlatform.onVrEnvironmentVerifyCompleted(hasExternalDisplay);

        if (mOnRuntimeEventListener != null) {
            mOnRuntimeEventListener.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        }

    }
    /**
     * The platform sees every touch event, but this returns false every time, leaving the event
     * unconsumed for the caller.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
		mVRPlatform.dispatchTouchEvent(ev);
		return false;
	}

	public void setPresentView(View surface) {
		mVRPlatform.setPresentView(surface);
	}
	public void setUsingRenderBaseActivity(boolean usingBaseActivity) {
		mVRPlatform.setUsingRenderBaseActivity(usingBaseActivity);
	}
	public void setCustomContextSurfaceType(int Type) {
		mVRPlatform.setCustomContextSurfaceType(Type);
	}

	public boolean IsSVRPlatform() { return mbSVRPlatform; }

    private InputMapperInterface mInputMapper;

	private OnRuntimeEventListener mOnRuntimeEventListener = null;

    private VRActivityDecorator mDecorator;

    /**
     * Subscribed only in onConnected when the client configuration asks for a remote compositor;
     * each available compositor is stored in mVRContext together with a DoubleWideRenderer built
     * on it.
     */
    private VRCompositorManager.Listener mCompositorListener = new VRCompositorManager.Listener() {
        @Override
        public void onCompositorAvailable(VRCompositor compositor) {
            Log.d(TAG, "onCompositorAvailable: compositor="+compositor);
            mVRContext.setCompositor(compositor);
            mVRContext.setDoubleWideRenderer(new DoubleWideRenderer(compositor));
        }

        @Override
        public void onCompositorUnavailable(VRCompositor compositor) {
            Log.d(TAG, "onCompositorUnavailable: compositor="+compositor);
        }
    };

    /**
     * Callbacks from the decorator's service connection; onConnected is where the real platform
     * and the VR context are created.
     */
    private final VRActivityDecorator.Listener mDecoratorListener =
		new VRActivityDecorator.Listener() {
			@Override
			public void onFinishActivity() {
				Log.d(TAG, "onFinishActivity");
				closeVrActivity();
			}

			@Override
			public void onServerReady(boolean hasExternalDisplay) {
				Log.d(TAG, "onServerReady, hasExternalDisplay = " + hasExternalDisplay +
						" mVrEnvironmentVerifyCompleted = " + mVrEnvironmentVerifyCompleted);

				callOnVrEnvironmentVerifyCompleted(hasExternalDisplay);
			}

			// The first call sets the flag and dispatches, and later server-ready events are
			// dropped. A VRActivity owner gets the event through its own override, which reaches
			// only the platform. Other owners go through VR's version, which also informs the
			// runtime listener.
			private void callOnVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
				if(!mVrEnvironmentVerifyCompleted) {
					mVrEnvironmentVerifyCompleted = true;
					if(mOwner instanceof VRActivity) {
						((VRActivity)mOwner).onVrEnvironmentVerifyCompleted(hasExternalDisplay);
					} else {
						onVrEnvironmentVerifyCompleted(hasExternalDisplay);
					}
				}
			}

			@Override
			public void onConnected() {
				Log.d(TAG, "client decorator connected");

                // mVRContext is first created here from the decorator's configuration; the
                // compositor listener subscribed below writes into it.
                mVRContext = new VRAndroidContext(mDecorator.getClientConfiguration());
                Log.i(TAG, "clientConfiguration="+mVRContext.getClientConfiguration());


                VRPlatformInterface platform;
                // Remote compositor on gives WVR; off gives SVR if the native check said so, else
                // WVR. For example, remote compositor false with mbSVRPlatform true gives
                // SvrVRPlatform, the only path to it.
                if( mVRContext.getClientConfiguration().getUseRemoteCompositor()) {
                    platform = new WvrVRPlatform(mOwner, mDecorator, mVRContext);
                } else {
                    if(mbSVRPlatform)
                        platform = new SvrVRPlatform(mOwner, mDecorator);
                    else
                        platform = new WvrVRPlatform(mOwner, mDecorator, mVRContext);
                }

                // From here on, calls through mVRPlatform reach the chosen platform instead of the
                // deferred one.
                mVRPlatform = platform;

				mDeferredPlatform.execute(platform);

                if(mVRContext.getClientConfiguration().getUseRemoteCompositor()) {
                    mVRContext.setCompositorManager(mDecorator.getCompositorManager());
                    mVRContext.getCompositorManager().subscribeListener(mCompositorListener);
                }

                // The remote camera manager is only used off the SVR platform.
                Log.i(TAG, "mVRContext.getClientConfiguration().getUseRemoteCamera() : " + mVRContext.getClientConfiguration().getUseRemoteCamera());
                if (mVRContext.getClientConfiguration().getUseRemoteCamera() && !mbSVRPlatform) {
                    mVRContext.setCameraManager(mDecorator.getCameraManager());
                }

                // Runs whether or not a camera manager was set above, passing whatever mVRContext
                // currently holds; init, resource setup and service-connected are called in that
                // order.
                VRClientCameraManager.initVRCameraManager(mOwner,mVRContext.getCameraManager());
                VRClientCameraManager.getVRCameraManager().initCameraResource();
                VRClientCameraManager.getVRCameraManager().onServiceConnected();

                IVRAssetManager binder = mDecorator.getAssetManager();
                // Without an asset manager binder, no plugin is loaded and the no-op input mapper
                // stays in place.
                if (binder != null) {
                    VRAssetManager assetManager = new VRAssetManager(binder);
                    mVRContext.setAssetManager(assetManager);
                    mVRContext.setDexManager(new DexManager(mOwner, assetManager));

                    // The dex is read through the DexManager built on the service's asset manager;
                    // the plugin class is then instantiated by reflection and applied.
                    ClassLoader clazzLoader = mVRContext.getDexManager().load("dex/vr.plugin.client.dex");
                    try {
                        Class<?> clazz = clazzLoader.loadClass("com.htc.vr.core.plugin.VRClientPlugin");
                        VRPlugin plugin = (VRPlugin) clazz.newInstance();
                        plugin.apply();
                    } catch (Exception e) {
                        Log.e(TAG, "failed to load plugin", e);
                    }

                    mInputMapper = new InputMapper(mOwner, mVRContext,  mDecorator.getPluginModule(InputMapper.class.getSimpleName()));
                }
			}

			@Override
            public void onRequestScreenshot(final int type) {
                Log.d(TAG, "onRequestScreenshot, type = " + type);

                if (mVRPlatform == null) {
                    Log.d(TAG, "request screenshot failed. platform inst invalid.");
                    return;
                }

                // A false result means the platform did not take the request.
                boolean requestResult = mVRPlatform.takeScreenshot(type);
                //check if request is handle by platform
                if (!requestResult) {
                    // The decorator is answered with a null screenshot on a new thread, so the
                    // send does not run on the callback's thread.
                    new Thread(new Runnable() {
                            @Override
                            public void run() {
                                mDecorator.sendScreenshot(null);
                            }
                        }).start();
                }
            }

            @Override
            public void onConfigChanged(Bundle data) {

                // Same routing as the verify event: a VRActivity owner handles it in its own
                // onConfigChanged, which calls back into VR.onConfigChanged.
                if(mOwner instanceof VRActivity) {
                    ((VRActivity)mOwner).onConfigChanged(data);
                } else {
                    VR.this.onConfigChanged(data);
                }
            }
        };

    private native boolean nativeIsSupportSvr();

    public AssetFileDescriptor getControllerModelFileDescriptor(final int type) {
        return mDecorator.getControllerModelFileDescriptor(type);
    }

    public String getConfigData(final String key) {
        return mDecorator.getConfigData(key);
    }

    public Bundle getConfigBundle(final String key) {
        return mDecorator.getConfigBundle(key);
    }

    public interface OnRuntimeEventListener {
        void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay);
        void onConfigChanged(Bundle data);
    }

    /**
     * Platform first, then the optional runtime listener.
     */
    public void onConfigChanged(Bundle data) {
        if (mVRPlatform == null) {
            Log.d(TAG, "notify config changed failed. platform inst invalid.");
            return;
        }

        mVRPlatform.onConfigChanged(data);

        if (mOnRuntimeEventListener != null) {
            mOnRuntimeEventListener.onConfigChanged(data);
        }
    }

	/**
	 * Only one listener is kept; a new call replaces it, and null removes it.
	 */
	public void setRuntimeEventListener(OnRuntimeEventListener listener) {
		mOnRuntimeEventListener = listener;
	}

	static {
		// Loaded when the class is initialised, before the first constructor calls
		// nativeIsSupportSvr.
		System.loadLibrary("vr_jni");
		System.loadLibrary("wvr_api");
    }
}
