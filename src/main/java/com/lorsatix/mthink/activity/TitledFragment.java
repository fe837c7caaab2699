package com.lorsatix.mthink.activity;

import app.util.InputUtils;

/**
 * A base for fragments that have a subtitle. setSubtitle accepts the value and does nothing here.
 */
public class TitledFragment extends ChatBaseFragment {
    public void setSubtitle(CharSequence subtitle) {
    }

    /**
     * Hides the soft keyboard of the hosting activity, if it shows one.
     */
    public void hideKeyboard() {
        InputUtils.hideKeyboardFromActivity(getActivity());
    }
}
