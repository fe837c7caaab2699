/*
 * Infers whether the soft keyboard is open from layout measurements and from the back key, and
 * tells an optional listener when that changes. Both paths update one shared flag and call the
 * listener only on a real change, so repeated measures or back presses do not repeat events.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import debug.Logger;

public class SoftKeyboardHandle extends LinearLayout {

    private boolean keyboardShown;

    private KeyboardChangeListener keyboardListener;

    /**
     * Pre-IME dispatch sees the back key before the input method does. Only the key-up of a back
     * press while the flag is set counts, and the event is always passed on to super afterwards.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)
                && keyboardShown) {
            keyboardShown = false;

            if (Logger.enabled) {
                Logger.log("MTHINK", "dispatchKeyEventPreIme - mIsShownKeyboard=true");
            }

            // Read once into a local so the null check and the call use the same listener.
            KeyboardChangeListener listener = keyboardListener;
            if (null != listener) {
                listener.onKeyboardHidden();
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A view taller than the proposed height means the soft keyboard took up space
        int heightPropose = View.MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is the size from the last layout, compared before super measures again. Equal
        // heights leave the flag unchanged.
        int heightActual = getHeight();
        if (heightActual > heightPropose) {
            if (!keyboardShown) {

                keyboardShown = true;

                KeyboardChangeListener listener = keyboardListener;
                if (null != listener) {
                    listener.onKeyboardShown();
                }
            }
        } else if (heightActual < heightPropose) {
            if (keyboardShown) {
                if (Logger.enabled) {
                    Logger.log("MTHINK", "onMeasure - mIsShownKeyboard=true, (heightActual < heightPropose)");
                }
                keyboardShown = false;

                KeyboardChangeListener listener = keyboardListener;
                if (null != listener) {
                    listener.onKeyboardHidden();
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public SoftKeyboardHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void setOnKeyboardChangeListener(KeyboardChangeListener listener) {
        this.keyboardListener = listener;
    }

    public static interface KeyboardChangeListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

}
