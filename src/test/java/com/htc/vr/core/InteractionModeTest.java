/*
 * Launches the client on a simulated headset, sets the shadowed native interaction mode and checks
 * that the client reports it. It then writes every InteractionMode and GazeTriggerType through a
 * Parcel and reads each one back. The headset must be running before the mode is queried, and it
 * is closed and waited down before the parcel checks.
 */
package com.htc.vr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrinix.rrclient.RRClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DefaultNatives;
import stubs.Headset;
import stubs.ShadowRenderBase;

@RunWith(RobolectricTestRunner.class)
public class InteractionModeTest {
    @After
    public void resetNativeMode() {
        // Resets the shadowed native mode after each test, so the value one test writes does not
        // carry into the next test in the same JVM.
        DefaultNatives.ShadowVRJniBridge.reset();
    }

    /**
     * Writes the value at offset 0 and rewinds the data position so the creator reads from the
     * start. Without the rewind, createFromParcel would read past the written bytes. The parcel is
     * recycled once the copy has been read.
     */
    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void clientAnswersTheNativeModeAndModesCrossParcels() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        Headset<RRClient> headset = new Headset<>(RRClient.class, intent).launch();
        assertTrue(headset.runUntil(ShadowRenderBase::isRunning, 10000));
        // The native side reports 2, which the test expects the client to return as
        // InteractionMode_Gaze.
        DefaultNatives.ShadowVRJniBridge.interactionMode = 2;
        assertEquals(InteractionMode.InteractionMode_Gaze, headset.service.api1.client.getInteractionMode());
        headset.close();
        // Waits for the render loop to stop, so no running runtime is left behind for later tests.
        assertTrue(headset.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));

        // Each constant must equal itself after the round trip, so CREATOR has to map the written
        // value back to the same enum constant.
        for (InteractionMode mode : InteractionMode.values()) {
            assertEquals(mode, throughParcel(mode, InteractionMode.CREATOR));
        }
        for (GazeTriggerType type : GazeTriggerType.values()) {
            assertEquals(type, throughParcel(type, GazeTriggerType.CREATOR));
        }
    }
}
