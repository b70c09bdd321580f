package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of an overlay request. The value is the result code of the native overlay calls, where 0
 * means success; the enum crosses both overlay binders as its ordinal.
 */
public enum VROverlayError implements Parcelable {
    /**
     * Here each value equals the ordinal, but the parcel uses the ordinal and native codes use the
     * value; a constant added out of order would make them differ.
     */
    None(0),
    OverlayUnavailable(1),
    RequestFailed(2),
    InvalidParameter(3),
    InvalidView(4),
    OnLowMemory(5),
    ServerBusy(6),
    RemoteException(7),
    DeadObjectException(8);

    private final int value;

    VROverlayError(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Every constant except None counts as an error.
     */
    public boolean hasErrors() {
        return this != None;
    }

    /**
     * Filled by the static block below, which must stay after this declaration.
     */
    private static Map<Integer, VROverlayError> map = new HashMap<Integer, VROverlayError>();

    static {
        for (VROverlayError error : VROverlayError.values()) {
            map.put(error.value, error);
        }
    }

    /**
     * A code with no constant, such as a negative native result, is a failed request.
     */
    public static VROverlayError intToEnumType(int value) {
        VROverlayError error = map.get(value);
        // Code 3 gives InvalidParameter; -1 or 42 give RequestFailed, never null.
        return (error != null) ? error : RequestFailed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }

    public static final Creator<VROverlayError> CREATOR = new Creator<VROverlayError>() {
        @Override
        public VROverlayError createFromParcel(Parcel in) {
            // An ordinal outside 0 to 8 throws ArrayIndexOutOfBoundsException.
            return VROverlayError.values()[in.readInt()];
        }

        @Override
        public VROverlayError[] newArray(int size) {
            return new VROverlayError[size];
        }
    };
}
