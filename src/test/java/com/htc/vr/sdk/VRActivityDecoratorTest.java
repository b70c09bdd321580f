/*
 * Tests for VRActivityDecorator: how it registers with the runtime service, passes the activity
 * lifecycle on, answers before any connection, refuses a connection after the service dies, and
 * shows error text before finishing. Most tests launch RRClient through the shared headset()
 * factory; one builds a decorator on a plain Activity that never binds.
 * assertErrorShownThenFinished pins both the text on the two eye views and the timing of the
 * finish.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.htc.vr.R;
import com.htc.vr.core.VRClientConfiguration;
import com.ralrinix.rrclient.RRClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Headset;
import stubs.ShadowVRCoreBridge;
import stubs.VRServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class VRActivityDecoratorTest {
    /**
     * Shared with other test classes, which launch RRClient the same way.
     */
    static Headset<RRClient> headset() {
        return new Headset<>(RRClient.class, new Intent(RuntimeEnvironment.getApplication(), RRClient.class)
                .putExtra("SetIP", "127.0.0.1:1"));
    }

    /**
     * The message must be on both eye views. After the 100 ms run, the activity is still open at
     * 4.8 s more and finishing 200 ms later, so the finish lands between 4.9 s and 5.1 s of looper
     * time.
     */
    private static void assertErrorShownThenFinished(Headset<RRClient> headset, String message) throws Exception {
        headset.run(100);
        Activity activity = headset.activity();
        assertEquals(message, ((TextView) activity.findViewById(R.id.left)).getText().toString());
        assertEquals(message, ((TextView) activity.findViewById(R.id.right)).getText().toString());
        ShadowLooper.idleMainLooper(4800, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registersTheClientAndFollowsItsLifecycle() throws Exception {
        Headset<RRClient> headset = headset().launch();
        VRServiceStandIn.Api1 server = headset.service.api1;
        assertTrue(headset.runUntil(() -> server.readySent, 5000));
        // The client info bundle carries build version, validation flag, API level and the app and
        // activity infos of RRClient.
        Bundle info = server.clientInfo;
        assertEquals("3.0.4", info.getString("buildVersion"));
        assertTrue(info.getBoolean("validate"));
        assertTrue(info.containsKey("APILevel"));
        assertEquals("com.ralrinix.rrclient", info.<ApplicationInfo>getParcelable("applicationInfo").packageName);
        assertEquals(RRClient.class.getName(), info.<ActivityInfo>getParcelable("activityInfo").name);
        assertTrue(server.started && server.resumed && server.focused);

        // Pause clears focus, stop clears resumed, and destroy clears started and drops the
        // registered client.
        headset.controller.pause();
        assertFalse(server.focused);
        headset.controller.stop();
        assertFalse(server.resumed);
        headset.controller.destroy();
        assertFalse(server.started);
        assertNull(server.client);
    }

    @Test
    public void runtimeCallsBeforeTheServiceConnectsGiveNullOrTheDefaultConfiguration() {
        // The decorator sits on a plain Activity with no service connected, so each runtime call
        // below gets null or the default configuration.
        VRActivityDecorator decorator = new VRActivityDecorator(Robolectric.buildActivity(Activity.class).get());
        assertNull(decorator.getControllerModelFileDescriptor(0));
        assertEquals(new VRClientConfiguration(), decorator.getClientConfiguration());
        assertNull(decorator.getCompositorManager());
        assertNull(decorator.getCameraManager());
        assertNull(decorator.getAssetManager());
        assertNull(decorator.getPluginModule("InputMapper"));
    }

    @Test
    public void runtimeConnectionAskedForAfterTheServiceDiedIsRefused() throws Exception {
        Headset<RRClient> headset = headset().launch();
        assertTrue(headset.runUntil(() -> headset.service.api1.readySent, 5000));
        // Finds the decorator's own connections by their enclosing class and reports a disconnect,
        // as if the runtime died.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getEnclosingClass() == VRActivityDecorator.class)
                .forEach(c -> c.onServiceDisconnected(VRServiceStandIn.COMPONENT));
        assertEquals(-1, ShadowVRCoreBridge.requestConnection());
        headset.close();
    }

    @Test
    public void incompatibleRuntimeShowsTheErrorAndFinishes() throws Exception {
        Headset<RRClient> headset = headset();
        // A server range of 2 to 4 excludes Api1; the error quotes both bounds and no client gets
        // registered.
        headset.service.minApi = 2;
        headset.service.maxApi = 4;
        headset.launch();
        assertErrorShownThenFinished(headset, "Api1 is not supported by the server: min=2 max=4");
        assertNull(headset.service.api1.client);
    }

    @Test
    public void missingRuntimeShowsTheErrorAndFinishes() throws Exception {
        Headset<RRClient> headset = headset();
        // Making the service unbindable gives the bind error text instead.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(VRServiceStandIn.COMPONENT);
        headset.launch();
        assertErrorShownThenFinished(headset, "Could not bind VRService");
    }
}
