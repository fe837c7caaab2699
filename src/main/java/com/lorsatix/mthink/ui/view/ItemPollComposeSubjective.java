/*
 * Edits one open-answer poll question. onFinishInflate looks up the title input and the delete
 * button and limits the title to 90 UTF-8 bytes, and getSectionTitle returns the current text. The
 * SubjectiveQuestion passed to setQuestion is held for the caller and is neither read nor written
 * here.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import app.util.AppUtils;

public class ItemPollComposeSubjective extends LinearLayout {

    public EditText sectionText = null;

    public Button deleteButton = null;
    public TTTalkContent.Poll.SubjectiveQuestion question;

    public ItemPollComposeSubjective(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sectionText = (EditText) ViewFinder.findChildView(this, R.id.section_text);

        deleteButton = (Button) ViewFinder.findChildView(this, R.id.section_delete);

        sectionText.setFilters(new InputFilter[]{new AppUtils.ByteLengthFilter(90, "UTF-8")});

    }

    public String getSectionTitle() {
        return sectionText.getText().toString();
    }

    /**
     * The stored question is not kept in step with the title input; callers read the title
     * separately.
     */
    public void setQuestion(TTTalkContent.Poll.SubjectiveQuestion question) {
        this.question = question;
    }
}
