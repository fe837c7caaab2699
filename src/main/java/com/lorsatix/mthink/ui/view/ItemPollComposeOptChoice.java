/*
 * Edits the text of one poll option. onFinishInflate looks up the content input and the delete
 * button and limits the input to 100 UTF-8 bytes. getContent returns the text as typed, and the
 * OptionChoice model is only held here for the caller.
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

public class ItemPollComposeOptChoice extends LinearLayout {

    public EditText contentEdit = null;

    public Button deleteButton = null;
    public TTTalkContent.Poll.OptionChoice optChoice = null;

    public ItemPollComposeOptChoice(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        contentEdit = (EditText) ViewFinder.findChildView(this, R.id.opt_edt_content);

        deleteButton = (Button) ViewFinder.findChildView(this, R.id.item_delete);


        contentEdit.setFilters(new InputFilter[]{new AppUtils.ByteLengthFilter(100, "UTF-8")});

    }


    public String getContent() {
        return contentEdit.getText().toString();
    }

    public TTTalkContent.Poll.OptionChoice getOptChoice() {
        return optChoice;
    }

    /**
     * Stores the OptionChoice that getOptChoice returns; the typed text is never written into it
     * here.
     */
    public void setQuestion(TTTalkContent.Poll.OptionChoice optChoice) {
        this.optChoice = optChoice;
    }
}
