/*
 * Connects a VR activity to Android platform features: VR mode with a fixed listener component,
 * sustained performance, the VR thread and exclusive CPU cores. Configuration strings are read
 * through getConfigValue after environment verification, and on resume when mBundle is set. They
 * fill flags and hint texts that setVrModeEnable later uses for its dialog when the listener is
 * installed but not enabled. Each platform call checks the SDK level first and reports failure by
 * returning false rather than throwing. mOwner is set in onCreate and must be set before the set
 * and get methods run.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VRVrModeService extends VRBaseServiceConnector {
    private final String TAG = "VRVrModeService";
    /**
     * Flags and hint texts keep these defaults until configuration is parsed; with show-notify
     * false, no dialog is ever built.
     */
    private boolean mShowEnableNofity=false;
    private boolean mNavigateToVRhelper=false;
    private boolean mAndroidVRModeEnabled=false;
    private String enableWaveVRServiceTextHintTitle="";
    private String enableWaveVRServiceTextHintContent="";
    private String navigate_to_vrhelper_context="";
    private native boolean nativeInitVRPerformanceManager();

    public VRVrModeService(VRActivityDecorator decorator) {
        this.mDecorator=decorator;
        // The native result is ignored.
        nativeInitVRPerformanceManager();
    }

    @Override
    public void onCreate(Activity activity,Bundle bundle) {
        this.mOwner = activity;
    }

    @Override
    public void onVRActivityResume() {
        Log.d(TAG, "onVRActivityResume mBundle = "+mBundle);
        if (mBundle != null) { //need check VR engine flow, case : VrSDK set vrmode failed
            if(mDecorator!=null)
            {
                Log.i(TAG, "setVrModeServiceAttribute");
                setVrModeServiceAttribute();
            }
            else
            {
                Log.e(TAG, "decorator in NULL");
            }
        }
    }

    @Override
    public void onVrEnvironmentVerifyCompleted(boolean hasExternalDisplay) {
        super.onVrEnvironmentVerifyCompleted(hasExternalDisplay);
        // Configuration is reloaded after the base class has handled verification.
        setVrModeServiceAttribute();
    }

    private void setVrModeServiceAttribute() {
        try {
            String wavevr_service_config = getConfigValue("wavevr_service");
            Log.d(TAG, "wavevr_service_config = "+wavevr_service_config);

            // A missing or empty config leaves the flags as they were.
            if (wavevr_service_config == null || wavevr_service_config.isEmpty()) {
                Log.w(TAG, "wavevr_service_config is empty.");
            } else {
                try {
                    JSONObject obj = new JSONObject(wavevr_service_config);
                    // getBoolean throws when a key is missing, so a missing first key also skips
                    // the second, leaving it unchanged.
                    mShowEnableNofity = obj.getBoolean("show_enable_notify");
                    Log.d(TAG, "wavevr_service_config : show_enable_notify = " + mShowEnableNofity);
                    mNavigateToVRhelper = obj.getBoolean("navigate_to_VR_helper");
                    Log.d(TAG, "wavevr_service_config : navigate_to_VR_helper = " + mNavigateToVRhelper);
                } catch (JSONException e) {
                    Log.w(TAG, "Parsing wavevr_service_config error : " + e);
                } catch (Exception e) {
                    Log.w(TAG, "Parsing wavevr_service_config error :" + e);
                }
            }

            // Expected as three parts joined by "&&": title, content and navigation text. With
            // fewer parts, the index throws and the outer catch logs it, and any parts already
            // assigned stay set. A null value would throw at isEmpty and be caught the same way.
            String wavevr_service_enable_hint=getConfigValue("enableWaveVRServiceTextHint");

            if(!wavevr_service_enable_hint.isEmpty())
            {
                enableWaveVRServiceTextHintTitle=wavevr_service_enable_hint.split("&&")[0];
                enableWaveVRServiceTextHintContent=wavevr_service_enable_hint.split("&&")[1];
                navigate_to_vrhelper_context=wavevr_service_enable_hint.split("&&")[2];
            }
            else
            {
                Log.w(TAG, "Can't find enableWaveVRServiceTextHint");
            }
        } catch (Exception e) {
            Log.w(TAG, "SetVrModeServiceAttribute fail : "+e);
        }
    }

    public boolean isVrModeEnabled(){
        return mAndroidVRModeEnabled;
    }
    public boolean setVrModeEnable(boolean VRModeEnable){
        // Activity.setVrModeEnabled exists only from API 24.
        if (Build.VERSION.SDK_INT < 24) {
            Log.w(TAG, "Failed to set VR mode: setVrModeEnabled are not support Android SDK API level < 24 : "+Build.VERSION.SDK_INT);
            return false;
        }
        String helperPackage = "com.htc.vr.core.server";
        String helperClass = "com.htc.vr.core.server.VRListenerService";
        if (!mOwner.getPackageManager().hasSystemFeature("android.software.vr.mode"))
        {
            Log.w(TAG,"Failed to set VR mode: This platform don't support android vr");
            return false;
        }
        ComponentName component = new ComponentName(helperPackage, helperClass);
        try {
            // The platform throws NameNotFoundException when this listener component is not
            // installed or not enabled in settings. mAndroidVRModeEnabled changes only when the
            // call succeeds.
            mOwner.setVrModeEnabled(VRModeEnable, component);
            if(VRModeEnable==true)
            {
                mAndroidVRModeEnabled =true;
            }
            else
            {
                mAndroidVRModeEnabled =false;
            }
            Log.i(TAG,"SetVrModeEnabled success :"+VRModeEnable);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Scans installed apps to tell an installed-but-disabled helper from one that is
            // absent.
            List<ApplicationInfo> pkgList = mOwner.getPackageManager().getInstalledApplications(0);
            boolean Install = false;
                for (ApplicationInfo pkg : pkgList) {
                    if (pkg.packageName.equals(helperPackage)) {
                        Install = true;
                        break;
                    }
                }
            if (Install == true) {
                // The dialog appears only when the config asked for it; either way the result is
                // false.
                if (mShowEnableNofity) {
                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(mOwner, android.R.style.Theme_DeviceDefault_Light_Dialog))
                        .setTitle(enableWaveVRServiceTextHintTitle)
                        .setMessage(enableWaveVRServiceTextHintContent)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if(mNavigateToVRhelper)
                                {
                                    Log.d(TAG,"Navigate to VR helper services");
                                    mOwner.startActivity(new Intent(Settings.ACTION_VR_LISTENER_SETTINGS));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d(TAG,"Canceled, force close activity from VRVrModeService.");
                                // Cancelling closes the whole activity.
                                mOwner.finish();
                            }
                        })
                        .create();
                    dialog.setCanceledOnTouchOutside(false);
                    // Not cancelable by back or by an outside touch, so the user must choose OK or
                    // Cancel.
                    dialog.setCancelable(false);
                    // With navigation off, the message becomes the third hint part and OK only
                    // dismisses the dialog.
                    if(!mNavigateToVRhelper)
                    {
                        dialog.setMessage(navigate_to_vrhelper_context);
                    }
                    dialog.show();
                    // Looked up after show() so the message view exists.
                    TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                    messageText.setTextSize(16);
                }
                Log.d(TAG,"VrModeEnable failed. To have a better VR experience, suggest to enable WaveVR service in VR helper services");
                return false;
            } else {
                Log.w(TAG,"Can't find any VRListenerService");
                return false;
            }
        } catch (UnsupportedOperationException e) {
            Log.w(TAG,"Failed to set VR mode: "+e);
                return false;
        } catch (Exception e) {
            Log.w(TAG,"Failed to set VR mode:"+e.getMessage());
            return false;
        }
    }
    public boolean setSustainedPerformanceMode(boolean enable) {
        if (Build.VERSION.SDK_INT < 24) {
            Log.w(TAG,"setSustainedPerformanceMode are not support Android SDK API level < 24 : "+Build.VERSION.SDK_INT);
            return false;
        }
        PowerManager pm = (PowerManager) mOwner.getSystemService(Context.POWER_SERVICE);
        // Each of these checks returns false instead of calling the window method it guards.
        if (!pm.isSustainedPerformanceModeSupported()) {
            Log.d(TAG, "Sustained performance mode is not supported on this device.");
            return false;
        }
        Window window = mOwner.getWindow();
        if (window == null) {
            Log.w(TAG, "Activity does not have a window");
            return false;
        }
        window.setSustainedPerformanceMode(enable);
        Log.d(TAG, "SetSustainedPerformanceMode success:"+enable);
        return true;
    }

    public boolean setVrThread(int tid) {
        // ActivityManager.setVrThread needs API 26: below it the call is skipped but true is still
        // returned; false means only that the platform call threw.
        if (Build.VERSION.SDK_INT < 26) {
            Log.w(TAG, "SetVrThread is not support under SDK version 26");
        }
        else {
            try {
                ActivityManager.setVrThread(tid);
                Log.i(TAG, "Set Android VR thread : "+ tid);
            } catch (Exception e) {
                Log.w(TAG, "Set Android VR thread failed");
                Log.w(TAG, "Warning: " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    public int[] getExclusiveCores() {
        // Process.getExclusiveCores needs API 24; below it there are none.
        if (Build.VERSION.SDK_INT < 24) {
            // Returns an empty array, never null, below API 24.
            return new int[0];
        }
        int[] excl_cores = Process.getExclusiveCores();
        if(excl_cores.length > 0) Log.v(TAG, "HasExclusiveCores:" +excl_cores.length);
        for(int i=0; i< excl_cores.length; i++)
            Log.v(TAG, "excl_cores : "+excl_cores[i]);
        return excl_cores;
    }
}
