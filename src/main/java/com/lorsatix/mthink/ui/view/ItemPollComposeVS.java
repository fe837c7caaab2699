/*
 * Edits a two-sided poll question: a title plus a left and a right choice text, each read back as
 * a plain string by its getter. onFinishInflate must run before those getters. It looks up the
 * three texts and the delete button and limits the title to 90 UTF-8 bytes and each side to 100.
 * The VsQuestion model is held only for the caller and is not filled from the texts here.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import app.util.AppUtils;

public class ItemPollComposeVS extends LinearLayout {

    public TextView sectionEdit = null;
    public TextView leftText = null;
    public TextView rightText = null;

    public Button deleteButton = null;
    public TTTalkContent.Poll.VsQuestion question;

    public ItemPollComposeVS(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sectionEdit = (TextView) ViewFinder.findChildView(this, R.id.section_edittext);
        leftText = (TextView) ViewFinder.findChildView(this, R.id.item_left_text);

        rightText = (TextView) ViewFinder.findChildView(this, R.id.item_right_text);

        deleteButton = (Button) ViewFinder.findChildView(this, R.id.section_delete);

        // Each setFilters call replaces any input filters the layout declared for that view.
        sectionEdit.setFilters(new InputFilter[]{new AppUtils.ByteLengthFilter(90, "UTF-8")});
        leftText.setFilters(new InputFilter[]{new AppUtils.ByteLengthFilter(100, "UTF-8")});
        rightText.setFilters(new InputFilter[]{new AppUtils.ByteLengthFilter(100, "UTF-8")});


    }


    public String getLeftText() {
        return leftText.getText().toString();
    }

    public TTTalkContent.Poll.VsQuestion getQuestion() {
        return question;
    }

    public String getRightText() {
        return rightText.getText().toString();
    }

    public String getSectionText() {
        return sectionEdit.getText().toString();
    }

    public void setQuestion(TTTalkContent.Poll.VsQuestion question) {
        this.question = question;
    }
}
