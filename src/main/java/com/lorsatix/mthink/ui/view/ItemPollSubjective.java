/*
 * Shows one open-answer poll question with a title, an optional photo, an answer input and a
 * "more" block. The three bind methods set whether the input is enabled and whether the more block
 * shows, for the unanswered, answered and editable cases. Only bindAnswered fills the input, from
 * the question's answer. A tap on the more text passes the question from setQuestion to the
 * listener from setOnClickSubjective, so both must be set for a tap to do anything.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import app.http.ServerApis;

public class ItemPollSubjective extends LinearLayout {

    public TextView sectionText = null;
    // 回答输入框，可编辑时启用
    public EditText contentInput = null;

    // 已回答时显示的布局
    public View moreTextLayout = null;

    public ImageView photo = null;

    public LinearLayout photoLayout = null;

    public TTTalkContent.Poll.SubjectiveQuestion question;

    private OnMoreTextClickListener onMoreTextListener = null;


    public ItemPollSubjective(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void loadPhoto(RequestManager manager, String url) {
        // A null or empty url hides the photo block; otherwise the url goes through
        // ServerApis.resolveUrl and is loaded without a transform.
        if (TextUtils.isEmpty(url)) {
            photoLayout.setVisibility(View.GONE);
        } else {
            photoLayout.setVisibility(View.VISIBLE);
            ImageLoader.displayImageNoTransform(manager, ServerApis.resolveUrl(url), photo);

        }
    }

    /***
     * 绑定的数据 未回答
     *
     * @param questions
     */
    public void bindUnanswered(TTTalkContent.Poll.SubjectiveQuestion questions) {

        // The input is disabled and the more block hidden; the given question is not read.
        contentInput.setEnabled(false);
        moreTextLayout.setVisibility(GONE);

    }

    /**
     * 提交回答后，展示已回答的结果
     *
     * @param questions
     */
    public void bindAnswered(TTTalkContent.Poll.SubjectiveQuestion questions) {
        // The input is disabled and shows the stored answer, and the more block is shown.
        contentInput.setEnabled(false);
        contentInput.setText(questions.answer);

        moreTextLayout.setVisibility(VISIBLE);
    }

    public void bindEditable(TTTalkContent.Poll.SubjectiveQuestion data) {

        // Only this bind enables typing; getVoteAnswerText then returns what the user typed.
        contentInput.setEnabled(true);
        moreTextLayout.setVisibility(View.GONE);

    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sectionText = (TextView) ViewFinder.findChildView(this, R.id.section_text);
        contentInput = (EditText) ViewFinder.findChildView(this, R.id.content_input);
        moreTextLayout = ViewFinder.findChildView(this, R.id.layout_more_text);

        photoLayout = (LinearLayout) ViewFinder.findChildView(this, R.id.layout_photo);
        photo = (ImageView) ViewFinder.findChildView(this, R.id.photo);

        // 默认隐藏
        photoLayout.setVisibility(View.GONE);
        moreTextLayout.setVisibility(View.GONE);

        // The more text is looked up from this row, and its click listener is in place from
        // inflation on.
        View moreTextView = ViewFinder.findChildView(ItemPollSubjective.this, R.id.more_text);
        moreTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onMoreTextListener != null && question != null) {
                    onMoreTextListener.onSubjectiveClick(question);
                }
            }
        });

    }

    public TTTalkContent.Poll.SubjectiveQuestion getQuestion() {
        return question;
    }

    /**
     * Returns the input's current text in every mode, including an answer filled in by
     * bindAnswered.
     */
    public String getVoteAnswerText() {
        return contentInput.getText().toString();
    }

    public void setOnClickSubjective(OnMoreTextClickListener listen) {
        onMoreTextListener = listen;
    }

    public void setQuestion(TTTalkContent.Poll.SubjectiveQuestion question) {
        this.question = question;
    }

    public void setSectionTitle(String title) {
        sectionText.setText(title);
    }

    public interface OnMoreTextClickListener {
        void onSubjectiveClick(TTTalkContent.Poll.SubjectiveQuestion item);
    }
}
