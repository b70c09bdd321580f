package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.overlay.VRTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Event types with the current WVR_EventType values of {@link VRTypes}; legacy codes are mapped
 * to them by {@link #getNewEventType(int)}.
 */
public enum
VREventType implements Parcelable {
	/**
	 * Values are the current WVR codes, so a legacy code must go through getNewEventType before
	 * intToEnum or contains. Constants cross the parcel by ordinal, so reordering or inserting
	 * them must happen on both sides at once.
	 */
	Quit(VRTypes.WVR_EventType_Quit),
	SystemInteractionModeChanged(VRTypes.WVR_EventType_SystemInteractionModeChanged),
	SystemGazeTriggerTypeChanged(VRTypes.WVR_EventType_SystemGazeTriggerTypeChanged),
	TrackingModeChanged(VRTypes.WVR_EventType_TrackingModeChanged),
	DeviceConnected(VRTypes.WVR_EventType_DeviceConnected),
	DeviceDisconnected(VRTypes.WVR_EventType_DeviceDisconnected),
	DeviceStatusUpdate(VRTypes.WVR_EventType_DeviceStatusUpdate),
	DeviceSuspend(VRTypes.WVR_EventType_DeviceSuspend),
	DeviceResume(VRTypes.WVR_EventType_DeviceResume),
	IpdChanged(VRTypes.WVR_EventType_IpdChanged),
	DeviceRoleChanged(VRTypes.WVR_EventType_DeviceRoleChanged),
	BatteryStatusUpdate(VRTypes.WVR_EventType_BatteryStatusUpdate),
	ChargeStatusUpdate(VRTypes.WVR_EventType_ChargeStatusUpdate),
	DeviceErrorStatusUpdate(VRTypes.WVR_EventType_DeviceErrorStatusUpdate),
	BatteryTemperatureStatusUpdate(VRTypes.WVR_EventType_BatteryTemperatureStatusUpdate),
	RecenterSuccess(VRTypes.WVR_EventType_RecenterSuccess),
	RecenterFail(VRTypes.WVR_EventType_RecenterFail),
	RecenterSuccess3DoF(VRTypes.WVR_EventType_RecenterSuccess3DoF),
	RecenterFail3DoF(VRTypes.WVR_EventType_RecenterFail3DoF),
	ButtonPressed(VRTypes.WVR_EventType_ButtonPressed),
	ButtonUnpressed(VRTypes.WVR_EventType_ButtonUnpressed),
	TouchTapped(VRTypes.WVR_EventType_TouchTapped),
	TouchUntapped(VRTypes.WVR_EventType_TouchUntapped),
	LeftToRightSwipe(VRTypes.WVR_EventType_LeftToRightSwipe),
	RightToLeftSwipe(VRTypes.WVR_EventType_RightToLeftSwipe),
	DownToUpSwipe(VRTypes.WVR_EventType_DownToUpSwipe),
	UpToDownSwipe(VRTypes.WVR_EventType_UpToDownSwipe);

	/**
	 * The WVR code, which differs from the ordinal used in the parcel.
	 */
	private final int type;

	VREventType(int value) {
		this.type = value;
	}

	public int getValue() {
		return this.type;
	}

	/**
	 * Filled by the static block below, which must stay after this declaration.
	 */
	private static Map<Integer, VREventType> map = new HashMap<Integer, VREventType>();

	public static VREventType intToEnum(int type) {
		// Returns null for a value with no constant, such as a legacy code not yet mapped.
		return map.get(type);
	}

	/**
	 * Only current codes are found; a legacy code gives false until it is mapped with
	 * getNewEventType.
	 */
	public static boolean contains(int type) {
		return map.containsKey(type);
	}

	/**
	 * Maps a legacy event code to its current value; any other value comes back unchanged.
	 */
	public static int getNewEventType(int type) {
		return VRTypes.getNewEventType(type);
	}

    static {
        for (VREventType typeEnum : VREventType.values()) {
            // Two constants with the same value would leave only the later one reachable from
            // intToEnum.
            map.put(typeEnum.type, typeEnum);
        }
    }

    @Override
    public int describeContents(){
    	// No file descriptors are written, so no flags are reported.
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Writes the ordinal, not the value, so createFromParcel must index values() with the same
    	// enum order.
    	out.writeInt(this.ordinal());
    }

    public static final Creator<VREventType> CREATOR = new Creator<VREventType>() {
    	@Override
        public VREventType createFromParcel(Parcel in) {
    		// values() returns a new copy on every call; an ordinal outside 0 to 26 throws
    		// ArrayIndexOutOfBoundsException.
    		return VREventType.values()[in.readInt()];
    	}

    	@Override
        public VREventType[] newArray(int size) {
    		return new VREventType[size];
    	}
    };
}
