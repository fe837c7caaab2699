/*
 * Shows a section header made of a title text and a divider. onFinishInflate looks up both
 * children and hides the divider. The setters then restyle the title or change the divider's
 * visibility, so none of them may run before inflation finishes.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

public class ItemOrganizationObjective extends LinearLayout {

    public TextView sectionText = null;
    public View dividerView = null;

    public ItemOrganizationObjective(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sectionText = (TextView) ViewFinder.findChildView(this, R.id.section_text);

        dividerView = ViewFinder.findChildView(this, R.id.view_space);
        dividerView.setVisibility(View.GONE);

    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and passes it through
     * unchanged.
     */
    public void setDividerVisble(int visblle) {
        dividerView.setVisibility(visblle);
    }

    public void setSectionTitle(String title) {
        sectionText.setText(title);
    }

    /**
     * Takes a drawable resource id, while the colour setter below takes a resolved colour int.
     */
    public void setSectionTitleBackground(int resid) {
        sectionText.setBackgroundResource(resid);
    }
    public void setSectionTitleColor(int color) {
        sectionText.setTextColor(color);
    }


}
