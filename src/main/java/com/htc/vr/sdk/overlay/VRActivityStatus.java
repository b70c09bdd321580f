package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lifecycle state of the VR activity, as the overlay service manager reports it to overlay
 * services. It crosses the binder as its ordinal.
 */
public enum VRActivityStatus implements Parcelable {
    /**
     * Ordinals 0 to 3 cross the binder, so the order must match on both sides; ON_UNKNOWN is 0.
     */
    ON_UNKNOWN,
    ON_RESUME,
    ON_PAUSE,
    ON_DESTROYED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.ordinal());
    }

    public static final Creator<VRActivityStatus> CREATOR = new Creator<VRActivityStatus>() {
        @Override
        public VRActivityStatus createFromParcel(Parcel in) {
            // An ordinal outside 0 to 3 throws ArrayIndexOutOfBoundsException.
            return VRActivityStatus.values()[in.readInt()];
        }

        @Override
        public VRActivityStatus[] newArray(int size) {
            return new VRActivityStatus[size];
        }
    };
}
