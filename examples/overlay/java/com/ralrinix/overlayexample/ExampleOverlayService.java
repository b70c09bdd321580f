package com.ralrinix.overlayexample;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.vr.sdk.overlay.VRKeyboardOverlay;
import com.htc.vr.sdk.overlay.VROverlayParams;
import com.htc.vr.sdk.overlay.VROverlayService;
import com.htc.vr.sdk.overlay.VROverlayType;
import com.htc.vr.sdk.overlay.VRSystemDialogOverlay;

/**
 * An overlay app: once the VR app runs, it puts a system dialog into the VR view, with the text
 * typed so far and a "Keyboard" button. The button swaps the dialog for a keyboard overlay whose
 * keys type into that text; its "OK" key brings the dialog back. A press outside the dialog hides
 * it.
 */
public class ExampleOverlayService extends VROverlayService {
    /**
     * Both the dialog and the keyboard are rebuilt from scratch on every show, so the typed text
     * lives here and outlasts each of them.
     */
    public final StringBuilder typed = new StringBuilder();

    @Override
    protected void onVROverlayResume() {
        // The dialog is rebuilt on every resume, so a dialog hidden by an outside press comes back
        // the next time the VR app resumes.
        showDialog();
    }

    void showDialog() {
        VRSystemDialogOverlay dialog = (VRSystemDialogOverlay) getVROverlay(
                new VROverlayParams(new VROverlayType(VROverlayType.TYPE_SYSTEMDIALOGOVERLAY)));
        // No overlay of this type is available, so nothing is shown and no listener is set.
        if (dialog == null) {
            return;
        }
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(typed);
        panel.addView(text);
        Button keyboard = new Button(this);
        keyboard.setText("Keyboard");
        keyboard.setTag("Keyboard");
        keyboard.setOnClickListener(v -> showKeyboard());
        panel.addView(keyboard);
        // An outside press only hides the dialog; the typed text stays and the next showDialog
        // shows it.
        dialog.setOnOutOfBoundListener((eventType, inputId, deviceIndex) -> dialog.hideOverlay());
        dialog.showOverlay(panel);
    }

    void showKeyboard() {
        VRKeyboardOverlay keyboard = (VRKeyboardOverlay) getVROverlay(
                new VROverlayParams(new VROverlayType(VROverlayType.TYPE_KEYBOARDOVERLAY)));
        if (keyboard == null) {
            return;
        }
        LinearLayout keys = new LinearLayout(this);
        for (String key : new String[] {"a", "b", "c", "OK"}) {
            Button button = new Button(this);
            button.setText(key);
            button.setTag(key);
            // Only the first character is sent, so "OK" arrives as 'O' and "a" as 'a'.
            button.setOnClickListener(v -> keyboard.sendKeyboardViewKeyCode(key.charAt(0), new int[] {key.charAt(0)}));
            // The keyboard overlay clicks the key itself on a release; the touches it also sends
            // carry the position on the key, which these keys do not need.
            button.setOnTouchListener((v, event) -> true);
            keys.addView(button);
        }
        keyboard.setOverlayOnKeyboardEventListener(keys, (primaryCode, keyCodes) -> {
            // 'O' can only come from "OK" while no other key starts with 'O'; a key such as "O"
            // would close the keyboard instead of typing.
            if (primaryCode == 'O') {
                showDialog();
            } else {
                // The code is the key's first character, so "b" appends 'b'.
                typed.append((char) primaryCode);
            }
        });
        keyboard.showOverlay(keys);
    }
}
