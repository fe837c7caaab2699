/*
 * Edits one multiple-choice poll question: an editable title plus a container of option editors.
 * onFinishInflate looks up the children, limits the title to 90 UTF-8 bytes and attaches a watcher
 * that creates the backing ObjectiveQuestion on the first text change. getJsonObjItem walks the
 * option container and numbers each option editor from 1 in order. On the first empty option it
 * scrolls the enclosing ScrollView to that option and returns null in place of an array, so
 * callers treat null as failed input.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import debug.Logger;

import app.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemPollComposeObjective extends LinearLayout {

    public EditText sectionText = null;

    public ViewGroup optChoiceLayout = null;
    public View addFooter = null;
    public Button deleteButton = null;

    /**
     * Stays null until the title text first changes; see createTextWatcher.
     */
    public TTTalkContent.Poll.ObjectiveQuestion question = null;


    public ItemPollComposeObjective(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * 滚动外层ScrollView，使指定view可见
     */
    private void scrollToView(View view) {

        // offTop and offBottom start as the view's edges in its parent's coordinates. Each
        // ancestor shifts them by its top minus its scroll offset, so once a ScrollView is reached
        // they are positions within its content.
        try {
            int offTop = view.getTop();
            int offBottom = view.getBottom();
            while (true) {
                ViewParent parent = view.getParent();
                // Reaching the root without meeting a ScrollView scrolls nothing.
                if (parent == null || !(parent instanceof ViewGroup)) {
                    break;
                }
                ViewGroup group = (ViewGroup) parent;
                if (group instanceof ScrollView) {
                    ScrollView scroll = (ScrollView) group;
                    int height = scroll.getHeight();
                    int scrollY = scroll.getScrollY();
                    int scrollBottom = scrollY + height;
                    // The fading edge length is kept clear at the top unless the view starts at
                    // the very top, and at the bottom unless it ends at the content's end, so the
                    // target is not left under a fade.
                    int space = scroll.getVerticalFadingEdgeLength();
                    if (offTop > 0) {
                        scrollY += space;
                    }
                    if (offBottom < scroll.getChildAt(0).getHeight()) {
                        scrollBottom -= space;
                    }
                    // The view reaches below the window. It scrolls down by the bottom overshoot,
                    // or, for a view taller than the window, until its top meets the window top,
                    // capped by the content left below. Example: window 0 to 500, view 520 to 600,
                    // no fade, scroll by 100.
                    if (offBottom > scrollBottom && offTop > scrollY) {
                        int max = offBottom - offTop;
                        if (max > height) {
                            max = offTop - scrollY;
                        } else {
                            max = offBottom - scrollBottom;
                        }
                        max = Math.min(max, scroll.getChildAt(0).getBottom() - scrollBottom);
                        scroll.smoothScrollBy(0, max);
                    } else if (offTop < scrollY && offBottom < scrollBottom) {
                        int max = offBottom - offTop;
                        if (max > height) {
                            max = -(scrollBottom - offBottom);
                        } else {
                            max = -(scrollY - offTop);
                        }
                        max = Math.max(max, -scroll.getScrollY());
                        scroll.smoothScrollBy(0, max);
                    } else {
                        scroll.smoothScrollBy(0, 0);
                    }
                    // Only the nearest ScrollView ancestor is scrolled.
                    return;
                }
                offTop = offTop + group.getTop() - group.getScrollY();
                offBottom = offBottom + group.getTop() - group.getScrollY();
                view = group;
            }
        } catch (Exception e) {
            // Any exception while measuring, for example a ScrollView with no child, is logged and
            // the scroll is dropped.
            Logger.warn("ItemPollComposeObjective", "Exception - scrollToView Exception=" + e.getMessage(), e);
        }
    }


    public JSONArray getJsonObjItem() {
        JSONObject reJsonObj = new JSONObject();
        JSONArray objArray = new JSONArray();
        // Only ItemPollComposeOptChoice children count; other children are skipped and use up no
        // number.
        for (int i = 0; i < optChoiceLayout.getChildCount(); i++) {

            View childView = optChoiceLayout.getChildAt(i);
            if (childView instanceof ItemPollComposeOptChoice) {
                ItemPollComposeOptChoice itemView = (ItemPollComposeOptChoice) childView;
                try {
                    String content = itemView.getContent();
                    if (TextUtils.isEmpty(content)) {
                        scrollToView(itemView);
                        return null;
                    }
                    JSONObject optionJsonObj = new JSONObject();
                    // The number is the array length plus one, as a string, so numbers stay
                    // consecutive; for example, the third option editor gets "3".
                    optionJsonObj.put("pollOptNo", Integer.toString(objArray.length() + 1));
                    optionJsonObj.put("pollOptContent", content);
                    objArray.put(optionJsonObj);

                } catch (JSONException e) {
                    // A JSONException drops only that option, and numbering continues from the
                    // array's current length.
                    e.printStackTrace();
                }


            }
        }
        return objArray;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sectionText = (EditText) ViewFinder.findChildView(this, R.id.section_text);

        optChoiceLayout = (ViewGroup) ViewFinder.findChildView(this, R.id.layout_opt_choice);

        addFooter = ViewFinder.findChildView(this, R.id.objective_question_footer_add);

        deleteButton = (Button) ViewFinder.findChildView(this, R.id.section_delete);


        sectionText.setFilters(new InputFilter[]{new AppUtils.ByteLengthFilter(90, "UTF-8")});
        sectionText.addTextChangedListener(createTextWatcher());


    }

    public TextWatcher createTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The question is created once, on the first edit, with that edit's text as its
                // title. Later edits leave question.title as it was, so read the current title
                // through getSectionTitle.
                if (question == null) {
                    question = new TTTalkContent.Poll.ObjectiveQuestion();
                    question.title = s.toString();
                }
            }
        };
    }

    public String getSectionTitle() {
        return sectionText.getText().toString();
    }


}
