/*
 * Checks that VRClientConfiguration survives a Bundle round trip and that a null bundle or missing
 * keys fall back to defaults. It also checks that a key from does not know makes it throw
 * NoSuchFieldException.
 */
package com.htc.vr.core;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VRClientConfigurationTest {
    @Test
    public void bundleRoundTripKeepsEveryField() {
        VRClientConfiguration configuration = new VRClientConfiguration(true, false);
        Bundle bundle = configuration.toBundle();
        // The first constructor argument is stored under the "useRemoteCompositor" key.
        assertEquals(true, bundle.getBoolean("useRemoteCompositor"));
        assertEquals(configuration, VRClientConfiguration.Companion.from(bundle));
    }

    @Test
    public void missingBundleAndMissingKeysGiveDefaults() {
        assertEquals(new VRClientConfiguration(), VRClientConfiguration.Companion.from(null));
        Bundle partial = new Bundle();
        partial.putBoolean("useRemoteCompositor", true);
        // Only the first field is set, so the other field keeps its default; the expected object
        // shows that default is true.
        assertEquals(new VRClientConfiguration(true, true), VRClientConfiguration.Companion.from(partial));
    }

    @Test(expected = NoSuchFieldException.class)
    public void unknownKeyIsRefused() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("noSuchSetting", true);
        // from must refuse a key it does not recognise rather than skip it, or the expected
        // exception never comes.
        VRClientConfiguration.Companion.from(bundle);
    }
}
