/*
 * Enumerates interaction modes with codes 1 to 3 (system-defined, gaze, controller), which can be
 * looked up from their code through a static map, and makes them Parcelable.
 */
package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public enum InteractionMode implements Parcelable {
    /**
     * Set Interaction Mode as system defined. */
    InteractionMode_SystemDefult(1),
    /**
     * Set Interaction Mode as Gaze Interaction. */
    InteractionMode_Gaze(2),
    /**
     * Set Interaction Mode as Controller Interaction. */
    InteractionMode_Controller(3);

    private final int mode;

    /**
     * Filled once after the constants are built; intToEnum returns null for codes not present.
     */
    private static Map<Integer, InteractionMode> map = new HashMap<Integer, InteractionMode>();

    static {
        for (InteractionMode modeEnum : InteractionMode.values()) {
            map.put(modeEnum.mode, modeEnum);
        }
    }

    private InteractionMode(int type) {
        this.mode = type;
    }

    public int getValue() {
        return mode;
    }

    public static InteractionMode intToEnum(int value) {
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
        // Parcels carry the ordinal: InteractionMode_Controller has code 3 but is written as 2,
        // and createFromParcel indexes values() with it, so the declared order must stay stable.
        dest.writeInt(this.ordinal());
    }

    public static final Parcelable.Creator<InteractionMode> CREATOR = new Parcelable.Creator<InteractionMode>() {
        public InteractionMode createFromParcel(Parcel in) {
            // A value outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return InteractionMode.values()[in.readInt()];
        }

        public InteractionMode[] newArray(int size) {
            return new InteractionMode[size];
        }
    };
}
