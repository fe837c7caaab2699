/*
 * Shows one poll option in one of two modes: a vote checkbox for answering, or a result block with
 * the option text, vote count, percentage bar and whether it was chosen. The bind methods switch
 * modes by choosing which of the two is visible. A click on the checkbox reports this row and its
 * optNumber to the listener from setOnClickOptListener. The owner then sets selection through
 * setVoteSelected. Selection lives in the view's selected state, not the checkbox's checked state,
 * so isVoteSelected reads the same flag that setVoteSelected writes.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

public class ItemPollOptChoice extends LinearLayout {

    public View checkboxLayout = null;

    public View resultLayout = null;

    public TextView resultItemText = null;
    public ProgressBar resultProgress = null;
    public TextView resultText = null;


    // 已提交回答后，标识有没有选中
    public CheckBox resultChecked = null;

    public CustomPaddingCheckBox voteCheckbox = null;

    private OnOptClickListener onClickOptListener = null;

    /**
     * Identifies this option to the owner; it stays 0 until setOptNumber is called.
     */
    public int optNumber;


    public ItemPollOptChoice(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /***
     * 绑定的数据 未回答
     *
     * @param option
     */
    public void bindVoteOption(TTTalkContent.Poll.OptionChoice option) {
        resultLayout.setVisibility(View.GONE);
        voteCheckbox.setVisibility(View.VISIBLE);

        voteCheckbox.setText(option.content);
        // Enabled, so the checkbox gets clicks and onOptClick fires in this state.
        voteCheckbox.setEnabled(true);
    }

    /**
     * 回答结束后，统计结果
     *
     * @param option
     */
    public void bindResult(TTTalkContent.Poll.OptionChoice option) {
        // Result mode hides the checkbox, so no vote clicks come in.
        resultLayout.setVisibility(View.VISIBLE);
        voteCheckbox.setVisibility(View.GONE);

        resultItemText.setText(option.content);
        // The format string gets the vote count first, then the percentage.
        resultText.setText(getResources().getString(R.string.poll_format_result_count, option.voteCount, option.votePercent));
        // votePercent goes straight into the bar, so how full it looks depends on the bar's max
        // from the layout.
        resultProgress.setProgress(option.votePercent);

        // The row's own choice is marked through the selected state, not checked.
        resultChecked.setSelected(option.selected);

    }

    /**
     * 已提交回答，绑定
     *
     * @param option
     */
    public void bindVoted(TTTalkContent.Poll.OptionChoice option) {
        resultLayout.setVisibility(View.GONE);
        voteCheckbox.setVisibility(View.VISIBLE);

        // Shows the earlier answer through the selected state; unlike bindVoteOption, the enabled
        // flag is left as it was.
        voteCheckbox.setText(option.content);
        voteCheckbox.setSelected(option.selected);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        checkboxLayout = ViewFinder.findChildView(this, R.id.layout_checkbox);


        resultLayout = ViewFinder.findChildView(this, R.id.result_layout);

        resultItemText = (TextView) ViewFinder.findChildView(this, R.id.result_item_txt);

        resultProgress = (ProgressBar) ViewFinder.findChildView(this, R.id.result_progress);

        resultText = (TextView) ViewFinder.findChildView(this, R.id.result_txt);

        resultChecked = (CheckBox) ViewFinder.findChildView(this, R.id.result_checked);


        voteCheckbox = (CustomPaddingCheckBox) ViewFinder.findChildView(this, R.id.vote_checkbox);

        voteCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that come before a listener is set are ignored.
                if (onClickOptListener != null) {
                    onClickOptListener.onOptClick(ItemPollOptChoice.this, optNumber);
                }
            }
        });

    }


    public boolean isVoteSelected() {

        // Reads the selected flag, not isChecked.
        return voteCheckbox.isSelected();
    }

    public int getOptNumber() {
        return optNumber;
    }


    public void setOnClickOptListener(OnOptClickListener onClickOptListener) {
        this.onClickOptListener = onClickOptListener;
    }

    public void setOptNumber(int optNumber) {
        this.optNumber = optNumber;
    }

    public void setVoteSelected(boolean isSelected) {
        voteCheckbox.setSelected(isSelected);
    }

    public interface OnOptClickListener {
        void onOptClick(ItemPollOptChoice view, int optionNo);
    }
}
