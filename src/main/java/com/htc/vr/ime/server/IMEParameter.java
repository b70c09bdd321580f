/*
 * Carries the parameters of one keyboard request through Android's Parcel, so it can cross process
 * boundaries. The overloaded constructors take shorter argument lists and set every omitted field
 * to 0 or null. writeToParcel, the Parcel constructor and readFromParcel must read and write the
 * fields in the same order: id through selectEnd, then pos and rot, width, height, shadow, locale,
 * title, buttonId, extraInt and extraString. A field added to one of them must be added at the
 * same position in the other two.
 */
package com.htc.vr.ime.server;

import android.os.Parcel;
import android.os.Parcelable;

public class IMEParameter implements Parcelable {
    /**
     * Sets every field. The arrays are stored by reference, so the caller's later changes to pos
     * or rot show up in this object.
     */
    public IMEParameter(int id, int type, int mode, String exist, int cursor, int selectStart, int selectEnd, double[] pos, double[] rot, int width, int height, int shadow, String locale, String title, int extraInt, String extraString, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = extraInt;
        this.extraString = extraString;
    }

    /**
     * Same as the full constructor, except that extraInt is 0 and extraString is null.
     */
    public IMEParameter(int id, int type, int mode, String exist, int cursor, int selectStart, int selectEnd, double[] pos, double[] rot, int width, int height, int shadow, String locale, String title, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;

        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Leaves out the selection and the extras; selectStart and selectEnd are both 0.
     */
    public IMEParameter(int id, int type, int mode, String exist, int cursor, double[] pos, double[] rot, int width, int height, int shadow, String locale, String title, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;

        this.selectStart = 0;
        this.selectEnd = 0;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Also leaves out exist and cursor, which become null and 0.
     */
    public IMEParameter(int id, int type, int mode, double[] pos, double[] rot, int width, int height, int shadow, String locale, String title, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;

        this.exist = null;
        this.cursor = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Only geometry, type, mode and buttonId are given; locale and title are null as well.
     */
    public IMEParameter(int id, int type, int mode, double[] pos, double[] rot, int width, int height, int shadow, int buttonId) {
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.buttonId = buttonId;

        this.exist = null;
        this.cursor = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.locale = null;
        this.title = null;
        this.extraInt = 0;
        this.extraString = null;
    }

    public int id;
    public int type;
    public int mode;

    public String exist;
    public int cursor;
    public int selectStart;
    public int selectEnd;

    /**
     * Written as length-prefixed double arrays, so arrays of any length, or null, come back as
     * they were sent.
     */
    public double[] pos;
    public double[] rot;
    public int shadow;

    public int width;
    public int height;

    public String locale;
    public String title;
    public int buttonId;

    public int extraInt;
    public String extraString;

    /**
     * Used by CREATOR. It reads values in exactly the order that writeToParcel writes them.
     */
    protected IMEParameter(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        mode = in.readInt();
        exist = in.readString();
        cursor = in.readInt();
        selectStart = in.readInt();
        selectEnd = in.readInt();
        pos = in.createDoubleArray();
        rot = in.createDoubleArray();
        width = in.readInt();
        height = in.readInt();
        shadow = in.readInt();
        locale = in.readString();
        title = in.readString();
        buttonId = in.readInt();
        extraInt = in.readInt();
        extraString = in.readString();
    }

    /**
     * Refills this existing instance in place rather than creating a new one. It uses the same
     * order as the Parcel constructor, and the two must change together.
     */
    public void readFromParcel(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        mode = in.readInt();
        exist = in.readString();
        cursor = in.readInt();
        selectStart = in.readInt();
        selectEnd = in.readInt();
        pos = in.createDoubleArray();
        rot = in.createDoubleArray();
        width = in.readInt();
        height = in.readInt();
        shadow = in.readInt();
        locale = in.readString();
        title = in.readString();
        buttonId = in.readInt();
        extraInt = in.readInt();
        extraString = in.readString();
    }

    /**
     * The static field that Parcel looks up to rebuild IMEParameter objects and arrays of them.
     */
    public static final Creator<IMEParameter> CREATOR = new Creator<IMEParameter>() {
        @Override
        public IMEParameter createFromParcel(Parcel in) {
            return new IMEParameter(in);
        }

        @Override
        public IMEParameter[] newArray(int size) {
            return new IMEParameter[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Strings are written with writeString, so null locale, title, exist or extraString are kept
     * as null on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(mode);
        dest.writeString(exist);
        dest.writeInt(cursor);
        dest.writeInt(selectStart);
        dest.writeInt(selectEnd);
        dest.writeDoubleArray(pos);
        dest.writeDoubleArray(rot);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(shadow);
        dest.writeString(locale);
        dest.writeString(title);
        dest.writeInt(buttonId);
        dest.writeInt(extraInt);
        dest.writeString(extraString);
    }
}
