/*
 * Enumerates gaze trigger modes with integer codes 1 to 3, looked up through a static
 * code-to-constant map, and makes them Parcelable.
 */
package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum GazeTriggerType implements Parcelable {
    /**
     * Trigger by timeout. */
    GazeTriggerType_Timeout(1),
    /**
     * Trigger by button. */
    GazeTriggerType_Button(2),
    /**
     * Trigger by timeout or button. */
    GazeTriggerType_TimeoutButton(3);

    private final int type;

    /**
     * Filled by the static block once all constants exist; intToEnum returns null for an unknown
     * code.
     */
    private static Map<Integer, GazeTriggerType> map = new HashMap<Integer, GazeTriggerType>();

    static {
        for (GazeTriggerType typeEnum : GazeTriggerType.values()) {
            map.put(typeEnum.type, typeEnum);
        }
    }

    private GazeTriggerType(int type) {
        this.type = type;
    }

    public int getValue() {
        return type;
    }

    public static GazeTriggerType intToEnum(int value) {
        return map.get(value);
    }

    public static boolean contains(int value) {
        return map.containsKey(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal, not the code: GazeTriggerType_Button has code 2 but is written as 1,
        // so reordering the constants changes the parcel format.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<GazeTriggerType> CREATOR = new Parcelable.Creator<GazeTriggerType>() {
        public GazeTriggerType createFromParcel(Parcel in) {
            // An int outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return GazeTriggerType.values()[in.readInt()];
        }

        public GazeTriggerType[] newArray(int size) {
            return new GazeTriggerType[size];
        }
    };
}
