package com.htc.vr.sdk.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VRTypes {
    private static final String TAG = "VRTypes";

    /**
     * Legacy event code to current WVR_EventType value, filled once in the static block below.
     */
    private static Map< Integer, Integer> mNewEventType = new HashMap<>();

    /**
     * WVR_InputId_System system key.
     */
    public static final int WVR_InputId_System = 0;

    /**
     * WVR_InputId_Menu Menu key.
     */
    public static final int WVR_InputId_Menu = 1;
    /**
     * WVR_InputId_Grip Grip key.
     */
    public static final int WVR_InputId_Grip = 2;
    /**
     * WVR_InputId_DPad_Left Directional Pad Left key.
     */
    public static final int WVR_InputId_DPad_Left = 3;
    /**
     * WVR_InputId_DPad_Up Directional Pad Up key.
     */
    public static final int WVR_InputId_DPad_Up = 4;
    /**
     * WVR_InputId_DPad_Right Directional Pad Right key.
     */
    public static final int WVR_InputId_DPad_Right = 5;
    /**
     * WVR_InputId_DPad_Down Directional Pad Down key.
     */
    public static final int WVR_InputId_DPad_Down = 6;
    /**
     * WVR_InputId_Volume_Up Volume up key.
     */
    public static final int WVR_InputId_Volume_Up = 7;
    /**
     * WVR_InputId_Volume_Down Volume down key.
     */
    public static final int WVR_InputId_Volume_Down = 8;
    /**
     * WVR_InputId_Digital_Trigger digital trigger key.
     */
    public static final int WVR_InputId_Digital_Trigger = 9;
    /**
     * WVR_InputId_Touchpad Touchpad.
     */
    public static final int WVR_InputId_Touchpad = 16;
    /**
     * WVR_InputId_Trigger Trigger.
     */
    public static final int WVR_InputId_Trigger = 17;
    /**
     * WVR_InputId_Enter Enter key.
     */
    public static final int WVR_InputId_Enter = 15;
    /**
     * WVR_InputId_Thumbstick Thumbstick.
     */
    public static final int WVR_InputId_Thumbstick = 18;
    /**
     * WVR_EventType_DeviceConnected Connected event.
     */
    public static final int WVR_EventType_DeviceConnected = 2000;
    /**
     * WVR_EventType_DeviceDisconnected Disconnected event.
     */
    public static final int WVR_EventType_DeviceDisconnected = 2001;
    /**
     * WVR_EventType_DeviceStatusUpdate Device Status updated event.
     */
    public static final int WVR_EventType_DeviceStatusUpdate = 2002;
    /**
     * WVR_EventType_DeviceSuspend Device will go to suspend event.
     */
    public static final int WVR_EventType_DeviceSuspend = 2003;
    /**
     * WVR_EventType_DeviceResume Resume event.
     */
    public static final int WVR_EventType_DeviceResume = 2004;
    /**
     * WVR_EventType_IpdChanged Interpupillary Distance changed event.
     */
    public static final int WVR_EventType_IpdChanged = 2005;
    /**
     * WVR_EventType_DeviceRoleChanged The device role has changed.
     */
    public static final int WVR_EventType_DeviceRoleChanged = 2006;
    public static final int WVR_EventType_BatteryStatusUpdate = 2007;
    public static final int WVR_EventType_ChargeStatusUpdate = 2008;
    public static final int WVR_EventType_DeviceErrorStatusUpdate = 2009;
    public static final int WVR_EventType_BatteryTemperatureStatusUpdate = 2010;
    public static final int WVR_EventType_RecenterSuccess = 2011;
    public static final int WVR_EventType_RecenterFail = 2012;
    public static final int WVR_EventType_RecenterSuccess3DoF = 2013;
    public static final int WVR_EventType_RecenterFail3DoF = 2014;
    /**
     * WVR_EventType_Quit Quit event
     */
    public static final int WVR_EventType_Quit = 1000;
    public static final int WVR_EventType_SystemInteractionModeChanged = 1001;
    public static final int WVR_EventType_SystemGazeTriggerTypeChanged = 1002;
    public static final int WVR_EventType_TrackingModeChanged = 1003;

    /**
     * WVR_EventType_ButtonPressed Button Pressed event.
     */
    public static final int WVR_EventType_ButtonPressed = 3000;
    /**
     * WVR_EventType_ButtonUnpressed Button Unpressed event.
     */
    public static final int WVR_EventType_ButtonUnpressed = 3001;
    /**
     * WVR_EventType_TouchTapped Touch tapped event.
     */
    public static final int WVR_EventType_TouchTapped = 3002;
    /**
     * WVR_EventType_TouchUntapped Touch untapped event.
     */
    public static final int WVR_EventType_TouchUntapped = 3003;
    /**
     * WVR_EventType_LeftToRightSwipe The user has swiped to right in TouchPad.
     */
    public static final int WVR_EventType_LeftToRightSwipe = 3004;
    /**
     * WVR_EventType_RightToLeftSwipe The user has swiped to left in TouchPad.
     */
    public static final int WVR_EventType_RightToLeftSwipe = 3005;
    /**
     * WVR_EventType_DownToUpSwipe The user has swiped to top in TouchPad.
     */
    public static final int WVR_EventType_DownToUpSwipe = 3006;
    /**
     * WVR_EventType_UpToDownSwipe The user has swiped to bottom in TouchPad.
     */
    public static final int WVR_EventType_UpToDownSwipe = 3007;

    // Maps legacy event type values to the current WVR_EventType values
    static {
        // For example, legacy code 100 becomes 2000 (DeviceConnected) and 30014 becomes 3004
        // (LeftToRightSwipe).
        mNewEventType.put(100, WVR_EventType_DeviceConnected);
        mNewEventType.put(101, WVR_EventType_DeviceDisconnected);
        mNewEventType.put(102, WVR_EventType_DeviceStatusUpdate);
        mNewEventType.put(105, WVR_EventType_IpdChanged);
        mNewEventType.put(106, WVR_EventType_DeviceSuspend);
        mNewEventType.put(107, WVR_EventType_DeviceResume);
        mNewEventType.put(200, WVR_EventType_ButtonPressed);
        mNewEventType.put(201, WVR_EventType_ButtonUnpressed);
        mNewEventType.put(202, WVR_EventType_TouchTapped);
        mNewEventType.put(203, WVR_EventType_TouchUntapped);
        mNewEventType.put(30004, WVR_EventType_BatteryStatusUpdate);
        mNewEventType.put(30005, WVR_EventType_ChargeStatusUpdate);
        mNewEventType.put(30006, WVR_EventType_DeviceErrorStatusUpdate);
        mNewEventType.put(30007, WVR_EventType_BatteryTemperatureStatusUpdate);
        mNewEventType.put(30014, WVR_EventType_LeftToRightSwipe);
        mNewEventType.put(30015, WVR_EventType_RightToLeftSwipe);
        mNewEventType.put(30016, WVR_EventType_DownToUpSwipe);
        mNewEventType.put(30017, WVR_EventType_UpToDownSwipe);
    }

    /**
     * Default Flags: touchpad, trigger, digital trigger and enter.
     */
    public static final int DefaultFlag = 240;
    /**
     * Each flag is a single bit, so a mask can combine several input ids with OR.
     */
    public static final int MenuFlag = 1;
    public static final int GripFlag = 2;
    public static final int VRInputId_Volume_UpFlag = 4;
    public static final int VRInputId_Volume_DownFlag = 8;
    public static final int TouchpadFlag = 16;
    public static final int TriggerFlag = 32;
    public static final int DigitalTriggerFlag = 64;
    public static final int EnterFlag = 128;
    public static final int ThumbstickFlag = 256;
    /**
     * MaxFlag is 511 (bits 0 through 8 set). The System key has no bit and so is never part of it.
     */
    public static final int MaxFlag = MenuFlag | GripFlag | VRInputId_Volume_UpFlag | VRInputId_Volume_DownFlag |
        TouchpadFlag | TriggerFlag | DigitalTriggerFlag | EnterFlag | ThumbstickFlag;

    /**
     * VRInputId_Flag
     * VRInputIdFlag::VRInputId_System is not included in MaxFlag.
     * If a mask need contain the flag, should be defined in caller side.
     */
    public static int getInputIdFlag(int inputId) {

        // Input ids and flag bits do not match: for example, Touchpad id 16 maps to bit 16 while
        // Enter id 15 maps to bit 128.
        switch (inputId) {
        case WVR_InputId_System:
            // The System key and any unknown id return 0, which no mask test can ever match.
            return 0;
        case WVR_InputId_Menu:
            return MenuFlag;
        case WVR_InputId_Grip:
            return GripFlag;
        case WVR_InputId_Volume_Up:
            return VRInputId_Volume_UpFlag;
        case WVR_InputId_Volume_Down:
            return VRInputId_Volume_DownFlag;
        case WVR_InputId_Touchpad:
            return TouchpadFlag;
        case WVR_InputId_Trigger:
            return TriggerFlag;
        case WVR_InputId_Digital_Trigger:
            return DigitalTriggerFlag;
        case WVR_InputId_Enter:
            return EnterFlag;
        case WVR_InputId_Thumbstick:
            return ThumbstickFlag;
        default:
            return 0;
        }
    }

    /**
     * Returns false for the System key or any unknown id, whatever flags holds, because their flag
     * is 0.
     */
    public static boolean containInputIdFlag(int flags, int inputId) {
        int inputIdFlags = getInputIdFlag(inputId);
        return ( (inputIdFlags & flags) != 0);
    }

    /**
     * Ids come back in fixed bit order, not numeric order. For example, DefaultFlag 240 gives
     * [Touchpad 16, Trigger 17, Digital_Trigger 9, Enter 15]. The System key is never listed.
     */
    public static List< Integer> getInputIdsFromFlags(int flags) {
        List< Integer> inputIds = new ArrayList< Integer>();
        if (containInputIdFlag(flags, WVR_InputId_Menu)) {
            inputIds.add(WVR_InputId_Menu);
        }
        if (containInputIdFlag(flags, WVR_InputId_Grip)) {
            inputIds.add(WVR_InputId_Grip);
        }
        if (containInputIdFlag(flags, WVR_InputId_Volume_Up)) {
            inputIds.add(WVR_InputId_Volume_Up);
        }
        if (containInputIdFlag(flags, WVR_InputId_Volume_Down)) {
            inputIds.add(WVR_InputId_Volume_Down);
        }
        if (containInputIdFlag(flags, WVR_InputId_Touchpad)) {
            inputIds.add(WVR_InputId_Touchpad);
        }
        if (containInputIdFlag(flags, WVR_InputId_Trigger)) {
            inputIds.add(WVR_InputId_Trigger);
        }
        if (containInputIdFlag(flags, WVR_InputId_Digital_Trigger)) {
            inputIds.add(WVR_InputId_Digital_Trigger);
        }
        if (containInputIdFlag(flags, WVR_InputId_Enter)) {
            inputIds.add(WVR_InputId_Enter);
        }
        if (containInputIdFlag(flags, WVR_InputId_Thumbstick)) {
            inputIds.add(WVR_InputId_Thumbstick);
        }

        return inputIds;
    }

    /**
     * Maps a legacy code to its current value; any other value comes back unchanged, so calling
     * this again on a result gives the same result.
     */
    public static int getNewEventType(int type) {
        if (mNewEventType.containsKey(type)) {
            return mNewEventType.get(type);
        }
        return type;
    }
}
