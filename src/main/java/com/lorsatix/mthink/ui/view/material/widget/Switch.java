/*
 * Filters the library switch's change callbacks with a flag raised only while onTouchEvent or
 * toggle runs. Only a change reported during one of those calls reaches the app listener, and
 * setChecked from code passes nothing on.
 */
package com.lorsatix.mthink.ui.view.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The material switch of com.github.rey5137:material. Its listener is told about this class, so
 * the app's listeners take this type, and only of changes the user makes (touch or toggle): the
 * app's list rows set the switch while binding and replay a row tap from the listener.
 */
public class Switch extends com.rey.material.widget.Switch {

    /**
     * True only while onTouchEvent or toggle runs; a change callback arriving outside those calls
     * is dropped.
     */
    private boolean byUser;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Switch view, boolean checked);
    }

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        // Passing null clears the library listener; otherwise the adapter hands the listener this
        // subclass.
        super.setOnCheckedChangeListener(listener == null ? null : new com.rey.material.widget.Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(com.rey.material.widget.Switch view, boolean checked) {
                if (byUser) listener.onCheckedChanged(Switch.this, checked);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        byUser = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            // finally resets the flag even if the library call throws, so a later change from code
            // is not taken for a user one.
            byUser = false;
        }
    }

    @Override
    public void toggle() {
        byUser = true;
        try {
            super.toggle();
        } finally {
            byUser = false;
        }
    }
}
