/*
 * Switches an inflated pair of views, a progress indicator and a status text, between hidden,
 * loading and message states. The message states hide the progress and show one string, while the
 * loading states also make this container visible. Both children are found and hidden in
 * onFinishInflate, so no method may run before inflation.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

public class LoadState extends LinearLayout {

    public View progressView = null;
    public TextView stateText = null;


    public LoadState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void hideAll() {
        stateText.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * The message methods hide the progress only if it was showing. Unlike showLoading, they leave
     * this container's own visibility unchanged, so a container hidden elsewhere stays hidden.
     */
    public void showEmptyData() {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.INVISIBLE);
        }
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(R.string.error_empty_data);
    }

    public void showEmptyFeed() {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.INVISIBLE);
        }
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(R.string.error_empty_feed);
    }

    public void showEmptySearch() {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.INVISIBLE);
        }
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(R.string.error_empty_search);
    }

    /**
     * Does the same steps as showProgress.
     */
    public void showLoading() {
        setVisibility(View.VISIBLE);
        if (stateText.getVisibility() == View.VISIBLE) {
            stateText.setVisibility(View.INVISIBLE);
        }
        progressView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        setVisibility(View.VISIBLE);
        if (stateText.getVisibility() == View.VISIBLE) {
            stateText.setVisibility(View.INVISIBLE);
        }
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * stringId is a string resource id, passed to TextView.setText(int).
     */
    public void showErrorMessage(int stringId) {
        if (progressView.getVisibility() == View.VISIBLE) {
            progressView.setVisibility(View.INVISIBLE);
        }
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(stringId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressView = ViewFinder.findChildView(this, R.id.load_progress);
        stateText = (TextView) ViewFinder.findChildView(this, R.id.load_state_text);
        // INVISIBLE rather than GONE keeps both children's space in the layout, so switching
        // states does not shift surrounding views.
        stateText.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
    }

    /**
     * Also gives the text a selector background so the tappable message shows press feedback. A
     * later setTextBackgroudResource call replaces it.
     */
    public void setOnClickStateListener(final OnClickListener listener) {
        stateText.setBackgroundResource(R.drawable.item_list_selector);
        stateText.setOnClickListener(listener);
    }

    public void setTextBackgroudResource(int resId){
        stateText.setBackgroundResource(resId);
    }

    public void setTextColor(int color){
        stateText.setTextColor(color);
    }
}
