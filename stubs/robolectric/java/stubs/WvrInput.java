/*
 * Stand-in for the input side of the native VR runtime (wvr_api): the controllers attached to the
 * headset (VRCoreApi's device list), the latest ExtensionFunc, through which the runtime's
 * WVR_Init, WVR_SetInputRequest and WVR_Quit call the app's input mapper, the core-event listener
 * registered with it, which it tells of device attach, detach, update and events, and the mapping
 * tables the mapper pushes per device type (InputMapper.nativeSet/nativeClear).
 */
package stubs;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.ExtensionFunc;
import com.htc.vr.core.InputAttribute;
import com.htc.vr.core.InputMapper;
import com.htc.vr.core.OnReceiveCoreEvent;
import com.htc.vr.core.VRCoreApi;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class WvrInput {
    private static final AtomicLong sHandles = new AtomicLong();
    /** The controllers attached to the headset. */
    public static final List<DeviceInformation> devices = new CopyOnWriteArrayList<>();
    /** The mapping table pushed for each device type, rows of [from, to]. */
    public static final Map<Integer, InputAttribute[][]> tables = new ConcurrentHashMap<>();
    private static volatile ExtensionFunc sExtension;
    private static volatile OnReceiveCoreEvent.Listener sListener;

    /** WVR_Init. */
    public static int init(int devType) {
        return ReflectionHelpers.callInstanceMethod(sExtension, "init", ClassParameter.from(int.class, devType));
    }

    /** WVR_SetInputRequest: each request is {id, capability, axis type}. */
    public static void setInputRequest(int devType, int[]... requests) {
        InputAttribute[] attributes = ReflectionHelpers.callStaticMethod(ExtensionFunc.class,
                "createInputAttributeArray", ClassParameter.from(int.class, requests.length));
        for (int i = 0; i < requests.length; i++) {
            attributes[i] = ReflectionHelpers.callStaticMethod(ExtensionFunc.class, "createInputAttribute",
                    ClassParameter.from(int.class, requests[i][0]), ClassParameter.from(int.class, requests[i][1]),
                    ClassParameter.from(int.class, requests[i][2]));
        }
        ReflectionHelpers.callInstanceMethod(sExtension, "setInputRequest", ClassParameter.from(int.class, devType),
                ClassParameter.from(InputAttribute[].class, attributes));
    }

    /** WVR_Quit. */
    public static void quit() {
        ReflectionHelpers.callInstanceMethod(sExtension, "quit");
    }

    public static void attach(DeviceInformation device) {
        devices.add(device);
        sListener.onDeviceAttach(device);
    }

    public static void detach(DeviceInformation device) {
        devices.remove(device);
        sListener.onDeviceDeattach(device);
    }

    public static void event(int event) {
        sListener.onEvent(event);
    }

    public static void reset() {
        devices.clear();
        tables.clear();
        sExtension = null;
        sListener = null;
    }

    @Implements(ExtensionFunc.class)
    public static class ShadowExtensionFunc {
        @RealObject
        private ExtensionFunc mExtension;

        @Implementation
        protected long nativeCreate() {
            sExtension = mExtension;
            return sHandles.incrementAndGet();
        }
    }

    @Implements(VRCoreApi.class)
    public static class ShadowVRCoreApi {
        @Implementation
        protected DeviceInformation[] nativeGetDevices() {
            return devices.toArray(new DeviceInformation[0]);
        }
    }

    @Implements(OnReceiveCoreEvent.class)
    public static class ShadowOnReceiveCoreEvent {
        @Implementation
        protected void nativeRegisterEventListener(OnReceiveCoreEvent.Listener listener) {
            sListener = listener;
        }
    }

    @Implements(InputMapper.class)
    public static class ShadowInputMapper {
        @Implementation
        protected static void nativeSet(int devType, InputAttribute[][] table) {
            tables.put(devType, table);
        }

        @Implementation
        protected static void nativeClear(int devType) {
            tables.remove(devType);
        }
    }
}
