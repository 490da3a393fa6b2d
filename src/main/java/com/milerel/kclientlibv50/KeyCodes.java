/*
 * Converts an Android key code into a stored key number. Letters, digits and F1 to F12 are mapped
 * by offsets within their ranges, and a few other keys come from a fixed table. Any other key
 * gives 0.
 */
package com.milerel.kclientlibv50;

import android.view.KeyEvent;

/**
 * Android key codes as the key numbers stored in MFACT.ACTEVN (Windows virtual-key numbers).
 */
public class KeyCodes {
    public static int fromAndroid(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // Letters keep their order, so KEYCODE_C, two past KEYCODE_A, gives 65 + 2 = 67.
            return 65 + keyCode - KeyEvent.KEYCODE_A;
        }
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return 48 + keyCode - KeyEvent.KEYCODE_0;
        }
        // Only F1 to F12 are covered; higher function keys fall through to the switch and get 0.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
            return 112 + keyCode - KeyEvent.KEYCODE_F1;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                return 13;
            case KeyEvent.KEYCODE_BACK:
            // The back key and escape both give 27, so either acts as the escape key.
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_TAB:
                return 9;
            case KeyEvent.KEYCODE_SPACE:
                return 32;
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 46;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 37;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 39;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            default:
                return 0;
        }
    }
}
