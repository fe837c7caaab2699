/*
 * Shows a two-sided poll question as a left and a right option, each with a label, an optional
 * photo and a checkbox, in one of three modes. bindVoting makes both sides tappable, and a tap on
 * a row or its checkbox goes through selectOption, which records the vote on the held PollQuestion
 * and then redraws the checkboxes from the options' selected flags. bindVoted shows the same
 * checkboxes but locked. bindResult swaps them for result rows with vote counts, percentages and
 * progress bars. Child views are looked up once in onFinishInflate, so every bind method,
 * loadPhotos and setSectionTitle need inflation to have finished first.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollOption;
import com.lorsatix.mthink.store.TTTalkContent.Poll.PollQuestion;
import com.lorsatix.mthink.ui.ViewFinder;

import app.http.ServerApis;

public class ItemPollVSObjective extends LinearLayout {

    /**
     * Heading above the poll, written only through setSectionTitle.
     */
    public TextView sectionText;

    public TextView leftText;
    public TextView rightText;
    public View leftLayout;
    public CheckBox leftCheckBox;

    public View rightLayout;
    public CheckBox rightCheckBox;

    public View leftResultLayout;
    public CheckBox leftResultCheck;
    public TextView leftResultText;
    public ProgressBar leftProgress;

    public View rightResultLayout;
    public CheckBox rightResultCheck;
    public TextView rightResultText;
    public ProgressBar rightProgress;


    /**
     * Question that taps vote on. The click handlers read it, so setQuestion must be called before
     * the user can tap. It is separate from the question passed to the bind methods.
     */
    public PollQuestion question;

    /**
     * Photo views and their wrappers start hidden in onFinishInflate and are shown only by
     * loadPhotos for a non-empty path.
     */
    public ImageView rightPhoto =null;
    public LinearLayout rightPhotoLayout = null;
    public ImageView leftPhoto = null;
    public LinearLayout leftPhotoLayout = null;
    public ItemPollVSObjective(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Votes, then reads the outcome back rather than trusting optionIndex, so the checkboxes
     * mirror whatever selected flags vote left on the options. If neither option ends up selected,
     * both checkboxes keep their previous state.
     */
    private void selectOption(int optionIndex) {
        question.vote(optionIndex);
        int index = getSelectedIndex(question);
        if (index == 0) {
            leftCheckBox.setSelected(true);
            rightCheckBox.setSelected(false);
        } else if (index == 1) {
            leftCheckBox.setSelected(false);
            rightCheckBox.setSelected(true);
        }
    }

    /**
     * Maps the options' selected flags to 0 for left, 1 for right or -1 for none. Left is checked
     * first, so it wins if both flags are set. For example, left unselected and right selected
     * gives 1, which isRightChoice turns into a checked right box.
     */
    private int getSelectedIndex(PollQuestion question) {
        if (question.leftOption().selected) {
            return 0;
        } else if (question.rightOption().selected) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Each side is handled alone. A null or empty path hides that side's photo wrapper; otherwise
     * the wrapper is shown, the path is resolved to a full URL through ServerApis, and the image
     * is loaded with the given Glide manager without transforms.
     */
    public void loadPhotos(RequestManager glide, String photoLeft, String photoRight) {
        if (TextUtils.isEmpty(photoLeft)) {
            leftPhotoLayout.setVisibility(GONE);
        } else {
            leftPhotoLayout.setVisibility(VISIBLE);
            ImageLoader.displayImageNoTransform(glide, ServerApis.resolveUrl(photoLeft), leftPhoto);
        }

        if (TextUtils.isEmpty(photoRight)) {
            rightPhotoLayout.setVisibility(GONE);
        } else {
            rightPhotoLayout.setVisibility(VISIBLE);
            ImageLoader.displayImageNoTransform(glide, ServerApis.resolveUrl(photoRight), rightPhoto);
        }

    }

    /**
     * Read-only state after voting: result rows hidden, checkboxes visible but disabled, rows not
     * clickable, and the chosen side marked selected.
     */
    public void bindVoted(PollQuestion q) {
        leftResultLayout.setVisibility(View.GONE);
        rightResultLayout.setVisibility(View.GONE);

        PollOption leftOption = q.leftOption();
        PollOption rightOption = q.rightOption();
        leftText.setText(leftOption.label);
        rightText.setText(rightOption.label);

        // 左侧问题内容
        leftCheckBox.setVisibility(View.VISIBLE);
        leftLayout.setClickable(false);
        leftCheckBox.setEnabled(false);

        // 右侧问题内容
        rightCheckBox.setVisibility(View.VISIBLE);
        rightLayout.setClickable(false);
        rightCheckBox.setEnabled(false);

        int choice = getSelectedIndex(q);
        leftCheckBox.setSelected(isLeftChoice(choice));
        rightCheckBox.setSelected(isRightChoice(choice));
    }

    /**
     * Result state: both result rows are shown and the voting checkboxes removed. Each side's text
     * formats its vote count and percent through one string resource, and its bar takes the raw
     * percent as progress. Its result checkbox is disabled and marked only when it is the chosen
     * side, so a choice of -1 leaves both unmarked.
     */
    public void bindResult(PollQuestion q) {
        int choice = getSelectedIndex(q);
        Resources res = getResources();
        PollOption leftOption = q.leftOption();
        PollOption rightOption = q.rightOption();
        String leftVote = res.getString(R.string.poll_format_result_count, leftOption.voteCount, leftOption.percent);
        String rightVote = res.getString(R.string.poll_format_result_count, rightOption.voteCount, rightOption.percent);

        leftResultLayout.setVisibility(View.VISIBLE);
        rightResultLayout.setVisibility(View.VISIBLE);

        leftText.setText(leftOption.label);
        rightText.setText(rightOption.label);

        leftCheckBox.setVisibility(View.GONE);
        rightCheckBox.setVisibility(View.GONE);

        leftProgress.setProgress(leftOption.percent);
        leftResultText.setText(leftVote);
        leftResultCheck.setEnabled(false);
        leftResultCheck.setSelected(isLeftChoice(choice));

        rightProgress.setProgress(rightOption.percent);
        rightResultText.setText(rightVote);
        rightResultCheck.setEnabled(false);
        rightResultCheck.setSelected(isRightChoice(choice));
    }

    /**
     * Open state: same layout as bindVoted, but rows and checkboxes accept taps, and any existing
     * choice is shown as already selected.
     */
    public void bindVoting(PollQuestion q) {
        leftResultLayout.setVisibility(View.GONE);
        rightResultLayout.setVisibility(View.GONE);

        PollOption leftOption = q.leftOption();
        PollOption rightOption = q.rightOption();
        leftText.setText(leftOption.label);
        rightText.setText(rightOption.label);

        // 左侧问题内容
        leftCheckBox.setVisibility(View.VISIBLE);
        leftLayout.setClickable(true);
        leftCheckBox.setEnabled(true);

        // 右侧问题内容
        rightCheckBox.setVisibility(View.VISIBLE);
        rightLayout.setClickable(true);
        rightCheckBox.setEnabled(true);

        int choice = getSelectedIndex(q);
        leftCheckBox.setSelected(isLeftChoice(choice));
        rightCheckBox.setSelected(isRightChoice(choice));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Lookups run here because the children exist only once inflation ends. The casts assume
        // the layout uses these widget types.
        sectionText = (TextView) ViewFinder.findChildView(this, R.id.section_text);
        leftText = (TextView) ViewFinder.findChildView(this, R.id.item_left_text);
        rightText = (TextView) ViewFinder.findChildView(this, R.id.item_right_text);
        leftLayout = ViewFinder.findChildView(this, R.id.layout_item_left);
        rightLayout = ViewFinder.findChildView(this, R.id.layout_item_right);
        leftCheckBox = (CheckBox)ViewFinder.findChildView(this, R.id.left_checkbox);
        rightCheckBox = (CheckBox)ViewFinder.findChildView(this, R.id.right_checkbox);

        leftResultLayout = ViewFinder.findChildView(this, R.id.layout_result_left);
        leftResultCheck = (CheckBox)ViewFinder.findChildView(this, R.id.result_check_left);
        leftResultText = (TextView) ViewFinder.findChildView(this, R.id.result_txt_left);
        leftProgress = (ProgressBar)ViewFinder.findChildView(this, R.id.result_progress_left);

        rightResultLayout = ViewFinder.findChildView(this, R.id.layout_result_right);
        rightResultCheck = (CheckBox)ViewFinder.findChildView(this, R.id.result_check_right);
        rightResultText = (TextView) ViewFinder.findChildView(this, R.id.result_txt_right);
        rightProgress = (ProgressBar)ViewFinder.findChildView(this, R.id.result_progress_right);

        leftPhoto = (ImageView) ViewFinder.findChildView(this, R.id.photo_left);
        leftPhotoLayout = (LinearLayout) ViewFinder.findChildView(this, R.id.layout_photo_left);
        rightPhoto = (ImageView) ViewFinder.findChildView(this,R.id.photo_right);
        rightPhotoLayout = (LinearLayout)ViewFinder.findChildView(this,R.id.layout_photo_right);
        leftPhotoLayout.setVisibility(GONE);
        rightPhotoLayout.setVisibility(GONE);
        // The row and its checkbox both vote for the same side, so a tap anywhere on a side has
        // the same effect.
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(0);
            }
        });

        leftCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(0);
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(1);
            }
        });

        rightCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(1);
            }
        });
    }

    /**
     * Both helpers treat -1 as not chosen, so no box is marked when nothing is selected.
     */
    private boolean isLeftChoice(int choice) {
        return choice == 0;
    }

    private boolean isRightChoice(int choice) {
        return choice == 1;
    }

    public PollQuestion getQuestion() {
        return question;
    }

    public void setQuestion(PollQuestion question) {
        this.question = question;
    }

    /**
     * Depends on onFinishInflate having set sectionText.
     */
    public void setSectionTitle(String title) {
        this.sectionText.setText(title);
    }

}
