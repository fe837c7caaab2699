package com.lorsatix.mthink.activity;

/**
 * A base for fragments that have a subtitle. setSubtitle accepts the value and does nothing here.
 */
public class TitledFragment extends ChatBaseFragment {
    public void setSubtitle(CharSequence subtitle) {
    }
}
