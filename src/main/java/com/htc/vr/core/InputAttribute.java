package com.htc.vr.core;

/**
 * One input of a device: its id, capability bits (button, touch, analog) and axis type.
 */
public class InputAttribute {
    /**
     * All fields are final, so a row handed to native cannot change afterwards.
     */
    private final int mId;
    private final int mCapability;
    private final int mAxisType;

    public InputAttribute(int id, int capability, int axisType) {
        mId = id;
        mCapability = capability;
        mAxisType = axisType;
    }

    public int getId() {
        return mId;
    }

    public int getCapability() {
        return mCapability;
    }

    public int getAxisType() {
        return mAxisType;
    }

    @Override
    public String toString() {
        // Tests compare this form: id 17, capability 1, axis type 0 give "(17, 1, 0)".
        return "(" + mId + ", " + mCapability + ", " + mAxisType + ")";
    }
}
