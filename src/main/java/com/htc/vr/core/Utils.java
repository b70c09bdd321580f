package com.htc.vr.core;

/**
 * Bit helpers for the 32-bit input masks of DeviceInformation.
 */
public class Utils {
    public static int getValueInt(int mask, int bit) {
        // Shifts then masks, so bit 31 of a negative mask still gives 1; mask 0b100 with bit 2
        // gives 1.
        return (mask >> bit) & 1;
    }

    public static boolean getValueBoolean(int mask, int bit) {
        return getValueInt(mask, bit) != 0;
    }

    // Bit 0 first, a space before each group of four, lining up with DeviceInformation's header.
    public static String getBitmaskString(int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; ++i) {
            // Mask 1 gives " 0001"-style groups starting " 1000 0000 ...", with a leading space.
            if (i % 4 == 0) sb.append(" ");
            sb.append(getValueInt(mask, i));
        }
        return sb.toString();
    }
}
