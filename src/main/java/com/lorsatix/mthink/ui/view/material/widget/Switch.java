package com.lorsatix.mthink.ui.view.material.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The material switch of com.github.rey5137:material. Its listener is told about this class, so
 * the app's listeners take this type.
 */
public class Switch extends com.rey.material.widget.Switch {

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
        super.setOnCheckedChangeListener(listener == null ? null : new com.rey.material.widget.Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(com.rey.material.widget.Switch view, boolean checked) {
                listener.onCheckedChanged(Switch.this, checked);
            }
        });
    }
}
