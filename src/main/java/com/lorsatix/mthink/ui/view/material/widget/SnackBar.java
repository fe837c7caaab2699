/*
 * Wraps the library snack bar with setter-style methods and an int error field the caller can set
 * and read back, for example from inside the action listener it passes in.
 */
package com.lorsatix.mthink.ui.view.material.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The snack bar of com.github.rey5137:material, with setter names for message, action and
 * action listener, and an error code the bar carries for its action listener.
 */
public class SnackBar extends com.rey.material.widget.SnackBar {

    public interface SnackBarActionListener {
        void onAction(SnackBar bar, int actionId);
    }

    /**
     * Only stored and returned here; 0 until set.
     */
    private int error;

    public SnackBar(Context context) {
        super(context);
    }

    public SnackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMessage(int textRes) {
        text(textRes);
    }

    public void setActionText(int textRes) {
        actionText(textRes);
    }

    /**
     * Adapts the app listener to the library one so callbacks receive this subclass rather than
     * the base type; null clears the library listener.
     */
    public void setActionListener(final SnackBarActionListener listener) {
        actionClickListener(listener == null ? null : new com.rey.material.widget.SnackBar.OnActionClickListener() {
            @Override
            public void onActionClick(com.rey.material.widget.SnackBar bar, int actionId) {
                listener.onAction(SnackBar.this, actionId);
            }
        });
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
