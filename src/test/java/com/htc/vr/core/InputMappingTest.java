package com.htc.vr.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.ralrinix.rrclient.RRClient;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Headset;
import stubs.ShadowRenderBase;
import stubs.WvrInput;

@RunWith(RobolectricTestRunner.class)
public class InputMappingTest {
    /**
     * Device types, used as the keys of requests and tables.
     */
    private static final int RIGHT = 2;
    private static final int LEFT = 3;
    private Headset<RRClient> mHeadset;

    @Before
    public void launch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WvrInput.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RRClient.class).putExtra("SetIP", "127.0.0.1:1");
        mHeadset = new Headset<>(RRClient.class, intent).launch();
        assertTrue(mHeadset.runUntil(ShadowRenderBase::isRunning, 10000));
    }

    @After
    public void close() throws Exception {
        mHeadset.close();
        assertTrue(mHeadset.runUntil(() -> !ShadowRenderBase.isRunning(), 5000));
    }

    /** The table pushed to native for a device type, as "from->to" rows of (id, capability, axis type). */
    private static List<String> table(int type) {
        // Sorted and deduplicated, so tests do not depend on the row order native receives.
        TreeSet<String> rows = new TreeSet<>();
        for (InputAttribute[] row : WvrInput.tables.get(type)) {
            rows.add(row[0] + "->" + row[1]);
        }
        return Arrays.asList(rows.toArray(new String[0]));
    }

    /** A right controller with a digital trigger (9) and a touchpad (2, button and touch, axis 16). */
    private static DeviceInformation rightController() {
        // Capability bits here are 1 button, 2 touch, 4 analog: the touchpad row reads (2, 3, 0).
        return new DeviceInformation(1, RIGHT, (1 << 9) | (1 << 2), 1 << 2, 1 << 16);
    }

    /** A left controller with an analog trigger (17) and a touchpad. */
    private static DeviceInformation leftController() {
        // Its trigger maps with capability 4 and axis type 2, reading (17, 4, 2).
        return new DeviceInformation(2, LEFT, 1 << 2, 1 << 2, (1 << 17) | (1 << 16));
    }

    @Test
    public void tablesForBothHandsFollowTheControllersWhenTheySwap() {
        WvrInput.devices.add(rightController());
        assertEquals(0, WvrInput.init(0));
        // Each array is one requested input {id, capability, axis type}: the device's digital 9
        // serves the requested analog 17, and its touchpad 2 serves the request for 2.
        WvrInput.setInputRequest(RIGHT, new int[] {17, 4, 2}, new int[] {2, 1, 0});
        assertEquals(Arrays.asList("(2, 3, 0)->(2, 1, 0)", "(9, 1, 0)->(17, 4, 2)"), table(RIGHT));

        // A request made before its controller comes is applied when it attaches.
        WvrInput.setInputRequest(LEFT, new int[] {9, 1, 0});
        // No table is pushed for a hand with no controller.
        assertFalse(WvrInput.tables.containsKey(LEFT));
        DeviceInformation left = leftController();
        WvrInput.attach(left);
        // The left controller's analog 17 serves the request for 9.
        assertEquals(Arrays.asList("(17, 4, 2)->(9, 1, 0)"), table(LEFT));

        // The user swaps hands: each controller keeps its request under its new type.
        DeviceInformation nowRight = new DeviceInformation(left);
        nowRight.setType(RIGHT);
        DeviceInformation nowLeft = new DeviceInformation(WvrInput.devices.get(0));
        nowLeft.setType(LEFT);
        WvrInput.devices.clear();
        WvrInput.devices.addAll(Arrays.asList(nowRight, nowLeft));
        // 108 is the device-type-changed event; the mapper rereads the device list on it.
        WvrInput.event(108);
        assertEquals(Arrays.asList("(17, 4, 2)->(9, 1, 0)"), table(RIGHT));
        assertEquals(Arrays.asList("(2, 3, 0)->(2, 1, 0)", "(9, 1, 0)->(17, 4, 2)"), table(LEFT));
    }

    @Test
    public void detachClearsTheTableAndAControllerChangingHandTakesItsRequest() {
        DeviceInformation left = leftController();
        WvrInput.devices.add(left);
        WvrInput.init(0);
        WvrInput.setInputRequest(LEFT, new int[] {9, 1, 0});
        WvrInput.detach(left);
        // Detaching removes the pushed table but keeps the request.
        assertFalse(WvrInput.tables.containsKey(LEFT));

        WvrInput.attach(left);
        // The kept request is pushed again when the controller returns.
        assertEquals(Arrays.asList("(17, 4, 2)->(9, 1, 0)"), table(LEFT));
        left.setType(RIGHT);
        WvrInput.event(108);
        // Changing hand moves the request and its table to the new type.
        assertEquals(Arrays.asList("(17, 4, 2)->(9, 1, 0)"), table(RIGHT));

        // After WVR_Quit the mapper no longer follows the runtime's events.
        WvrInput.quit();
        left.setType(LEFT);
        // Cleared, so any push after quit would show.
        WvrInput.tables.clear();
        WvrInput.event(108);
        assertFalse(WvrInput.tables.containsKey(LEFT));
    }

    @Test
    public void aControllerWithoutARequestTakesTheRequestsOfItsNewHand() {
        // A controller moves from the left hand to the right before anything was asked of it.
        DeviceInformation left = leftController();
        WvrInput.devices.add(left);
        WvrInput.init(0);
        left.setType(RIGHT);
        // Nothing was asked of it yet, so no table is pushed on the move.
        WvrInput.event(108);
        WvrInput.setInputRequest(RIGHT, new int[] {9, 1, 0});
        assertEquals(Arrays.asList("(17, 4, 2)->(9, 1, 0)"), table(RIGHT));

        // A second controller comes to the left hand and the two swap, while only the right hand has a request.
        DeviceInformation right = rightController();
        // It attaches as the left hand first.
        right.setType(LEFT);
        WvrInput.attach(right);
        left.setType(LEFT);
        right.setType(RIGHT);
        WvrInput.event(108);
        // The request stays with its controller as it returns to the left hand.
        assertEquals(Arrays.asList("(17, 4, 2)->(9, 1, 0)"), table(LEFT));
        WvrInput.setInputRequest(RIGHT, new int[] {17, 4, 2}, new int[] {2, 1, 0});
        // A new right-hand request is applied to the controller now in that hand.
        assertEquals(Arrays.asList("(2, 3, 0)->(2, 1, 0)", "(9, 1, 0)->(17, 4, 2)"), table(RIGHT));
    }
}
