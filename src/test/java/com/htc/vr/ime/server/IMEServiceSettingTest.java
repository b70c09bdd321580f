/*
 * Checks two IME server pieces. The first test finds the manager service through the package
 * manager by its intent action: a component and an intent filter are registered with the shadow
 * package manager, and the lookup is expected to return an explicit intent to it. The second test
 * writes an IMEParameter to a Parcel, reads it back and compares it field by field.
 */
package com.htc.vr.ime.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IMEServiceSettingTest {
    /**
     * The action a service must declare in its intent filter for getManagerServiceIntent to find
     * it.
     */
    private static final String ACTION = "com.htc.vr.singleton.ime.manager.service";

    @Test
    public void managerServiceIsFoundOnlyWhenAPackageProvidesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no package declaring the action, the lookup yields null rather than an intent.
        assertNull(IMEServiceSetting.getManagerServiceIntent(app));

        // The headset's IME package, a stand-in in the package manager.
        ComponentName manager = new ComponentName("com.example.vrime", "com.example.vrime.ManagerService");
        // The component is added first; the filter is then attached to that known service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(manager);
        shadowOf(app.getPackageManager()).addIntentFilterForService(manager, new IntentFilter(ACTION));
        // The returned intent carries both the resolved component and the action.
        Intent intent = IMEServiceSetting.getManagerServiceIntent(app);
        assertEquals(manager, intent.getComponent());
        assertEquals(ACTION, intent.getAction());
    }

    @Test
    public void parameterGoesThroughAParcelWhole() {
        IMEParameter sent = new IMEParameter(1, 2, IMEServiceSetting.MODE_FLAG_FIX_MOTION, "text", 3, 1, 2,
                new double[] {0, 1.5, -2}, new double[] {0, 0, 0, 1}, 800, 400, 1, "en_US", "Title", 7, "extra",
                IMEServiceSetting.CONTROLLER_BUTTON_DEFAULT);
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IMEParameter got = IMEParameter.CREATOR.createFromParcel(parcel);
        // Reading must consume exactly the bytes that were written. A field read twice or skipped
        // leaves the position short of, or past, the data size.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        // Each expected value is paired with one field of the copy. The test expects mode 2 for
        // MODE_FLAG_FIX_MOTION and buttonId 0x70 for CONTROLLER_BUTTON_DEFAULT. The pos and rot
        // arrays are left out here because Object comparison would only compare array references.
        assertArrayEquals(new Object[] {1, 2, 2, "text", 3, 1, 2, 800, 400, 1, "en_US", "Title", 0x70, 7, "extra"},
                new Object[] {got.id, got.type, got.mode, got.exist, got.cursor, got.selectStart, got.selectEnd,
                        got.width, got.height, got.shadow, got.locale, got.title, got.buttonId, got.extraInt,
                        got.extraString});
        // Zero delta: doubles copied through a parcel are expected unchanged.
        assertArrayEquals(sent.pos, got.pos, 0);
        assertArrayEquals(sent.rot, got.rot, 0);
        parcel.recycle();
    }
}
