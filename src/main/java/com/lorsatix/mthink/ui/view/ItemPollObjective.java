/*
 * Shows one multiple-choice poll question for voting: a title, an optional multi-choice hint, an
 * optional photo and a container of option rows. Each row added through addOptChoice gets the
 * shared click listener. A click toggles that option in the ObjectiveQuestion, and then every
 * row's selected state is copied back from the model, so the question's own selection rules decide
 * what stays checked. setQuestion must be called before any click, because the listener uses
 * question directly.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import app.http.ServerApis;

public class ItemPollObjective extends LinearLayout {

    public TextView sectionText = null;
    public TextView choiceText = null;

    public ViewGroup optChoiceLayout = null;

    public ImageView photo = null;

    public LinearLayout photoLayout = null;

    public TTTalkContent.Poll.ObjectiveQuestion question;


    public ItemPollObjective(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void addOptChoice(ItemPollOptChoice optChoiceItem) {


        // Rows added straight to optChoiceLayout without this method get no click listener.
        optChoiceLayout.addView(optChoiceItem);

        optChoiceItem.setOnClickOptListener(optListener);

    }


    /**
     * A field initializer, so the listener already exists before onFinishInflate and before any
     * row is added.
     */
    private ItemPollOptChoice.OnOptClickListener optListener = new ItemPollOptChoice.OnOptClickListener() {
        @Override
        public void onOptClick(ItemPollOptChoice itemView, int optionNo) {
            // The requested state is the opposite of the row's current selected flag. Every row is
            // then refreshed from the model, so any change the model made to other options shows
            // too.
            question.selectOption(optionNo, !itemView.isVoteSelected());

            for (int i = 0; i < optChoiceLayout.getChildCount(); i++) {
                View childView = optChoiceLayout.getChildAt(i);
                if (childView instanceof ItemPollOptChoice) {
                    ItemPollOptChoice itemOpt = (ItemPollOptChoice) childView;

                    // A row whose optNumber matches no option keeps its current state.
                    TTTalkContent.Poll.OptionChoice option = question.findOption(itemOpt.optNumber);
                    if (option != null) {
                        itemOpt.setVoteSelected(option.selected);
                    }
                }
            }
        }
    };

    public void loadPhoto(RequestManager manager, String url) {
        // A null or empty url hides the whole photo block; otherwise the url goes through
        // ServerApis.resolveUrl and is loaded without a transform.
        if (TextUtils.isEmpty(url)) {
            photoLayout.setVisibility(View.GONE);
        } else {
            photoLayout.setVisibility(View.VISIBLE);
            ImageLoader.displayImageNoTransform(manager, ServerApis.resolveUrl(url), photo);

        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sectionText = (TextView) ViewFinder.findChildView(this, R.id.section_text);

        choiceText = (TextView) ViewFinder.findChildView(this, R.id.choice_text);

        optChoiceLayout = (ViewGroup) ViewFinder.findChildView(this, R.id.layout_opt_choice);

        photoLayout = (LinearLayout) ViewFinder.findChildView(this, R.id.layout_photo);

        photo = (ImageView) ViewFinder.findChildView(this, R.id.photo);


        // The photo and the hint start hidden; loadPhoto and setChoiceTitle show them.
        photoLayout.setVisibility(View.GONE);


        choiceText.setVisibility(View.GONE);

    }


    /***
     * 设置多选提示文案
     *
     * @param isMulChoice
     */
    public void setChoiceTitle(boolean isMulChoice) {
        if (isMulChoice) {
            choiceText.setVisibility(View.VISIBLE);
            choiceText.setText(R.string.poll_multiple_choice);
        } else {
            choiceText.setVisibility(View.GONE);
        }

    }

    /**
     * Counts every child of the option container, including any that are not option rows.
     */
    public int getOptChildViewCount() {
        return optChoiceLayout.getChildCount();
    }

    public TTTalkContent.Poll.ObjectiveQuestion getQuestion() {
        return question;
    }

    public void setQuestion(TTTalkContent.Poll.ObjectiveQuestion question) {
        this.question = question;
    }

    public void setSectionTitle(String title) {
        sectionText.setText(title);
    }
}
