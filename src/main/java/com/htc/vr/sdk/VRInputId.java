/*
 * Deprecated mapping between input ids and bit flags: each constant carries a numeric id, a static
 * map resolves ids back to constants, and the Flag constants form a separate bit set that
 * getInputIdsFromFlags expands into constants. Parcels carry the ordinal, not the id.
 */
package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public enum
VRInputId implements Parcelable {
	System(0),
	Menu(1),
	Grip(2),
	VRInputId_Volume_Up(7),
	VRInputId_Volume_Down(8),
	Digital_Trigger(9),
	Touchpad(16),
	Trigger(17);

	public static final int MenuFlag				= 1;
	public static final int GripFlag				= 2;
	public static final int VRInputId_Volume_UpFlag		= 4;
	public static final int VRInputId_Volume_DownFlag	= 8;

	public static final int DigitalTriggerFlag = 64;
	public static final int TouchpadFlag = 16;
	public static final int TriggerFlag = 32;

	/**
	 * 16 | 32 | 64 = 112; MaxFlag sets all seven flag bits, giving 127.
	 */
	public static final int DefaultFlag = (TouchpadFlag | TriggerFlag | DigitalTriggerFlag);

	public static final int MaxFlag = (MenuFlag | GripFlag | VRInputId_Volume_UpFlag | VRInputId_Volume_DownFlag | DigitalTriggerFlag |
			TouchpadFlag | TriggerFlag) ;

	private final int id;

	private static final String TAG = "VRInputId";

	VRInputId(int value) {
		this.id = value;
	}

	public int getValue() {
		return this.id;
	}

	/**
	 * Filled in the static block after all constants exist; intToEnum returns null for an unknown
	 * id such as 3, and contains reports false.
	 */
	private static Map<Integer, VRInputId> map = new HashMap<Integer, VRInputId>();

	public static VRInputId intToEnum(int id) {
		return map.get(id);
	}

	public static boolean contains(int id){
		return map.containsKey(id);
	}

    static {
        for (VRInputId statueEnum : VRInputId.values()) {
            map.put(statueEnum.id, statueEnum);
        }
    }

    @Override
    public int describeContents(){
    	return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
    	// Writes the ordinal, which createFromParcel indexes into values(), so Touchpad is written
    	// as 6, not 16; reordering the constants changes what a parcel decodes to.
    	out.writeInt(this.ordinal());
    }

    public static final Creator<VRInputId> CREATOR = new Creator<VRInputId>() {
    	@Override
        public VRInputId createFromParcel(Parcel in) {
    		return VRInputId.values()[in.readInt()];
    	}

    	@Override
        public VRInputId[] newArray(int size) {
    		return new VRInputId[size];
    	}
    };

    public static int getInputIdFlag(VRInputId inputId) {
		switch (inputId) {
			case Menu:
				return MenuFlag;

			case Grip:
				return GripFlag;

			case VRInputId_Volume_Up:
				return VRInputId_Volume_UpFlag;

			case VRInputId_Volume_Down:
				return VRInputId_Volume_DownFlag;

			case Touchpad:
				return TouchpadFlag;

			case Trigger :
				return TriggerFlag;

			case Digital_Trigger:
				return DigitalTriggerFlag;

            // System has no flag of its own and falls here, so containInputIdFlag(flags, System)
            // is true whenever any of the Touchpad, Trigger or Digital_Trigger bits is set.
            default:
				return DefaultFlag;
		}
    }

    public static boolean containInputIdFlag(int flags, VRInputId inputId) {
        int inputIdFlags = getInputIdFlag(inputId);
        return (inputIdFlags & flags) != 0;
    }

    /**
     * System is never added. Example: flags 48 (16 | 32) yield Touchpad then Trigger, in the fixed
     * order of the checks below.
     */
    public static List<VRInputId> getInputIdsFromFlags(int flags) {
        List<VRInputId> inputIds = new ArrayList<>();
        if (containInputIdFlag(flags, Menu)) inputIds.add(Menu);
        if (containInputIdFlag(flags, Grip)) inputIds.add(Grip);
        if (containInputIdFlag(flags, VRInputId_Volume_Up)) inputIds.add(VRInputId_Volume_Up);
        if (containInputIdFlag(flags, VRInputId_Volume_Down)) inputIds.add(VRInputId_Volume_Down);
        if (containInputIdFlag(flags, Touchpad)) inputIds.add(Touchpad);
        if (containInputIdFlag(flags, Trigger)) inputIds.add(Trigger);
        if (containInputIdFlag(flags, Digital_Trigger)) inputIds.add(Digital_Trigger);
        return inputIds;
    }
}
