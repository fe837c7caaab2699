/*
 * Adds no behaviour of its own: both constructors pass straight to CheckBox, so it acts exactly
 * like the platform check box.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A check box used in poll option rows.
 */
public class CustomPaddingCheckBox extends CheckBox {

    public CustomPaddingCheckBox(Context context) {
        super(context);
    }

    public CustomPaddingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
