/*
 * Shows a row-wrapping list of recipient items above a text input, with a button beside it, inside
 * an inflated RelativeLayout. Each item is a TextView placed only by top and left margins, and its
 * tag holds a RecipientHolder with the recipient and its computed position. Each add, removal or
 * reflow reads the previous item's stored position, so the list order and those positions must
 * stay in step. When the input loses focus, the items are hidden and the input shows a one-line
 * "hint: name" summary; a touch expands them again. Key, editor-action and button events go to a
 * RecipientListener, and text changes pass through an internal watcher before reaching the
 * caller's watcher.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;

import java.util.ArrayList;

import debug.Logger;

import app.util.InputUtils;

/**
 * Input field that shows the chosen recipients as items above an EditText,
 * with a button to open the contact selection.
 */
public class EditTextRecipient extends RelativeLayout {
    /**
     * Holds only the log tag that every Logger call in this class uses.
     */
    private static interface Constants {
        /* Debug */
        static final String TAG = "EditTextRecipient";
    }
    /** Property of item view */
    private static class RecipientHolder {
        /**
         * Stored as the tag of each recipient TextView; getRecipientData casts the tag back, so
         * every view in recipientViews must carry one before it is queried.
         */
        public FeedRecipient mData;
        /**
         * Top and left margins of the item inside recipientsLayout; the next item's position is
         * computed from this value, so it must be updated in list order.
         */
        public Point mPosition;
        /**
         * Starts false; the selection checks read it to decide whether a delete or button press
         * removes the selected items rather than the last one or opening contacts.
         */
        public boolean mIsSelected;

        public RecipientHolder(FeedRecipient recipient, Point position) {
            mData = recipient;
            mPosition = position;
            mIsSelected = false;
        }
    }
    /* Horizontal text padding inside an item */
    private int itemTextMargin = 10;
    /**
     * Row height in pixels, loaded in onFinishInflate; used as the fallback height of an
     * unmeasured item and as the row step when the editor wraps.
     */
    private int itemHeight;
    /**
     * Replaced in onFinishInflate by an integer resource; TextView.setTextSize reads it as sp.
     */
    private float textSize = 15.0f;
    private int textColor;
    private int backgroundColor;
    /**
     * Horizontal gap added between two items on the same row.
     */
    private int itemWidthMargin;
    /**
     * Vertical gap added between rows of items.
     */
    private int itemHeightMargin;
    /**
     * Gap between the last item and the editor; it is also subtracted from half the editor width
     * when deciding whether the editor must wrap.
     */
    private int editorWidthMargin;
    /**
     * Subtracted once from each side of the landscape width only; portrait width is used
     * unchanged.
     */
    private int horizontalMargin = 0;
    private RelativeLayout recipientsLayout = null;
    private LinearLayout editTextLayout = null;
    private EditText inputEditText = null;
    private String hintText = null;
    private Button openContactButton = null;
    /**
     * Kept in display order and in step with the children of recipientsLayout; the last element
     * anchors both the next item and the editor.
     */
    private ArrayList<TextView> recipientViews = new ArrayList<TextView>();
    /**
     * Last margins applied by positionEditor, read back by setEditorLayout(false) when the short
     * display is left.
     */
    private Point editorOffset = new Point(0, 0);
    /**
     * True while the input holds the collapsed summary instead of typed text; the touch handler
     * and setShortDisplayMode(false) clear the text only in that case.
     */
    private boolean isShortDisplay = false;
    /**
     * Consumed by the next addRecipient, which then keeps the hint once and resets the flag.
     */
    private boolean suppressHint = false; //Used when no need to show hint text
    private Resources resources = null;
    /**
     * The caller's watcher; it is called from internalTextWatcher, not registered on the EditText,
     * so it sees text only after line breaks are stripped.
     */
    private TextWatcher userTextWatcher = null;
    private RecipientListener recipientListener = null;
    private TextWatcher internalTextWatcher = new TextWatcher() {
        // Scans from the end towards the start and deletes every line break, so the input always
        // stays on one line. For example, "a\nb" becomes "ab".
        public void afterTextChanged(Editable s) {
            /* Strip line breaks from the input */
            int start = s.length();
            while (start > 0) {
                if (s.subSequence(start - 1, start)
                    .toString()
                    .equals("\n")) {
                    s.replace(start - 1, start, "");
                }
                // Each replace fires the watchers again on the same Editable, so a nested pass may
                // already have shortened the text; clamping to the current length keeps the next
                // index in range.
                start = Math.min(start - 1, s.length());
            }

            if (userTextWatcher != null) {
                userTextWatcher.afterTextChanged(s);
            }
        }

        // Passed straight through; no filtering is needed before the change.
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (userTextWatcher != null) {
                userTextWatcher.beforeTextChanged(s, start, count, after);
            }
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            try {
                // A single typed space or line break is never forwarded to the caller's watcher.
                // When it is the only character, the field is cleared, so the input cannot start
                // with blank text. Typing " " into an empty field clears it; typing " " after "ab"
                // keeps it but does not forward it. Pasted text longer than one character is
                // forwarded as usual.
                if (count == 1 &&
                    (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
                    //Ignore a single space or line break; clear it when it is the only text.
                    if (inputEditText.length() == 1) {
                        inputEditText.setText("");
                    }
                    return;
                }

                if (userTextWatcher != null) {
                    userTextWatcher.onTextChanged(s, start, before, count);
                }
            } catch (Exception e) {
                // Errors from indexing or from the caller's watcher are logged and swallowed
                // rather than thrown into the EditText's change dispatch.
                Logger.error(EditTextRecipient.Constants.TAG, "onTextChanged - Exception=" +
                e.getMessage(), e);
            }
        }
    };
    /**
     * Handles DEL on key down and BACK on key up for the input; every other key falls through to
     * the EditText with false.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            try {
                if (Logger.enabled) {
                    Logger.verbose(EditTextRecipient.Constants.TAG,
                                  "onKey - keyCode=[" + keyCode + "], action=[" +
                                  event.getAction() + "]");
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        /* Delete on an empty input removes recipients */
                        if (inputEditText.length() == 0) {
                            // Runs only when the input is empty, so DEL removes typed text first
                            // and recipients only after that. Selected items go first; without a
                            // selection, DEL removes the last item.
                            if (anyRecipientSelected()) {
                                removeSelectedRecipients();
                            } else {
                                removeLastRecipient();
                            }

                            /* Support removing of last recipient */
                            if (recipientViews.isEmpty() == true) {
                                // addRecipient clears the hint, so it has to be put back once the
                                // last item is gone.
                                inputEditText.setHint(hintText);
                            }
                        }
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        /* Notify listener of the back key */
                        if (recipientListener != null) {
                            // The listener's return value decides whether BACK is consumed;
                            // without a listener the method returns false.
                            return recipientListener.onBackKey(EditTextRecipient.this);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(EditTextRecipient.Constants.TAG, "onKey - Exception=" + e.getMessage(),
                         e);
            }
            return false;
        }
    };
    private OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            // The button doubles as a delete button: with any item selected it removes the
            // selection instead of asking the listener to open contacts.
            if (v.getId() == R.id.btn_open_contect) {
                /* Open contacts button - removes selected recipients when any are selected */
                try {
                    if (hasSelectedRecipient() == true) {
                        removeSelectedRecipients();

                        /* Support removing of last recipient */
                        if (recipientViews.isEmpty() == true) {
                            // Same hint restore as in the DEL path, because addRecipient blanked
                            // it.
                            inputEditText.setHint(hintText);
                        }
                    } else {
                        /* Notify listener that the button was clicked */
                        if (recipientListener != null) {
                            recipientListener.onOpenContacts(EditTextRecipient.this);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(EditTextRecipient.Constants.TAG,
                                  "mOnClickListener.onClick - Exception=" + e.getMessage(),
                                  e);
                }
            }
        }
    };
    private OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on ACTION_UP and always returns false, so the EditText still receives the
            // touch for focus and cursor placement.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                /* Expand displayed recipients */
                try {
                    recipientsLayout.setVisibility(View.VISIBLE);
                    // Restores the margins that positionEditor last saved, which puts the editor
                    // back after the last item.
                    setEditorLayout(false);

                    /* Clear the short display text when editing. */
                    if (isShortDisplay == true) {
                        isShortDisplay = false;
                        // The summary text is not user input, so it is removed before editing.
                        // This setText also passes through the watchers.
                        inputEditText.setText("");
                    }
                    InputMethodManager ime =
                        (InputMethodManager)
                        getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Asks InputUtils.showKeyboard to show the keyboard only when the input method
                    // is not already active for this input.
                    if (ime.isActive(inputEditText) == false) {
                        InputUtils.showKeyboard(getContext(), ime, inputEditText, null);
                        if (Logger.enabled) {
                            Logger.verbose(EditTextRecipient.Constants.TAG,
                                          "onTouch - [MotionEvent.ACTION_UP] Show And Change inputType");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(EditTextRecipient.Constants.TAG,
                                  "mOnTouchListener.onTouch - Exception=" + e.getMessage(),
                                  e);
                }
            }

            return false;
        }
    };
    private OnFocusChangeListener focusChangeListener =
        new OnFocusChangeListener() {
            // Acts only on focus loss, and only when there is at least one item; with no items the
            // field is left as it is.
            public void onFocusChange(View v, boolean isFocused) {
                if (Logger.enabled) {
                    Logger.info(EditTextRecipient.Constants.TAG, "onFocusChange, mTextHint=[" +
                                  hintText + "], isFocusesd=[" + isFocused + "]");
                }
                /* Nothing to do when gaining focus. */
                if (isFocused == true) {
                    return;
                }

                /* Collapse recipients into a short text when there are any. */
                try {
                    int recipientSize = recipientViews.size();
                    if (recipientSize > 0) {
                        recipientsLayout.setVisibility(View.GONE);

                        // getFirstRecipientData reads index 0 without a size check, so it is
                        // called only after the size test above.
                        RecipientHolder recipientData = getFirstRecipientData();
                        FeedRecipient firstRecipient = null;
                        if (recipientData != null) {
                            firstRecipient = recipientData.mData;
                            if (recipientSize > 1) {
                                // With hint "To" and items Ann, Bob and Cy, the count passed is 2,
                                // and the string resource formats the name and that count after
                                // "To: ". With a single item the text is just "To: Ann". While
                                // hintText is still its initial empty value, the text starts with
                                // ": ".
                                String hintAndrecipient =
                                    String.format("%s: %s", hintText,
                                                  getContext()
                                                  .getString(R.string.edittext_recipient_display_name,
                                                             firstRecipient.name,
                                                             recipientViews.size() - 1));
                                inputEditText.setText(hintAndrecipient);
                            } else {
                                String hintAndrecipient =
                                    String.format("%s: %s", hintText, firstRecipient.name);
                                inputEditText.setText(hintAndrecipient);
                            }
                            // The flag is set before the layout change so that later touches or
                            // setShortDisplayMode(false) know the text is a summary and clear it.
                            isShortDisplay = true;
                            // Zero margins move the editor to the top left, where the now hidden
                            // items were.
                            setEditorLayout(true);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(EditTextRecipient.Constants.TAG,
                                  "mOnFocusChangeListener.onFocusChange - Exception=" +
                                  e.getMessage(), e);
                }
            }
        };

    /* Called when user clicks on a recipient - remove it */
    private OnClickListener recipientClickListener =
        new OnClickListener() {
            public void onClick(View v) {
                // Tapping an item removes it at once, and the remaining items reflow.
                TextView item = (TextView)v;
                if (item != null) {
                    removeRecipient(item);
                }
            }
        };

    /**
     * Removes the view from both the layout and the list, but does not reposition anything;
     * callers must reflow afterwards.
     */
    private void removeRecipientView(TextView item) {
        recipientsLayout.removeView(item);
        recipientViews.remove(item);
    }

    /**
     * Swicth between short/full display mode
     */
    private void setEditorLayout(boolean isShortDisplayMode) {
        // Both modes rebuild the editor's RelativeLayout params with ALIGN_PARENT_LEFT and differ
        // only in margins. Short mode uses zero margins and full mode uses editorOffset.
        // editorOffset itself is not changed here, so full mode returns to the last position from
        // positionEditor.
        MarginLayoutParams layoutParams =
            new MarginLayoutParams(editTextLayout.getLayoutParams());
        /* Short display text at the begining */
        if (isShortDisplayMode) {
            layoutParams.setMargins(0, 0, 0, 0);
            LayoutParams parsms = new LayoutParams(layoutParams);
            parsms.addRule(ALIGN_PARENT_LEFT);
            editTextLayout.setLayoutParams(parsms);
        } else {
            layoutParams.setMargins(editorOffset.x, editorOffset.y, 0, 0);
            LayoutParams parsms = new LayoutParams(layoutParams);
            parsms.addRule(ALIGN_PARENT_LEFT);
            editTextLayout.setLayoutParams(parsms);
        }
    }

    /**
     * Set position of text editor
     */
    private void positionEditor(Point firstItemPosition, int widthOfLastItem) {
        // The editor moves to a new row when the last item's right edge is past half the editor
        // width minus editorWidthMargin; otherwise it sits to the right of that edge. Width 600
        // and margin 10 give a threshold of 290. An edge at 350 puts the editor at (0, y +
        // itemHeight); an edge at 200 puts it at (210, y). Before layout the measured width is 0,
        // so any positive edge wraps.
        int width = editTextLayout.getMeasuredWidth();
        MarginLayoutParams layoutParams =
            new MarginLayoutParams(editTextLayout.getLayoutParams());

        if (widthOfLastItem > 0 &&
            widthOfLastItem > ((width / 2) - editorWidthMargin)) {
            layoutParams.setMargins(0, (firstItemPosition.y + itemHeight), 0, 0);
            LayoutParams parsms = new LayoutParams(layoutParams);
            parsms.addRule(ALIGN_PARENT_LEFT);
            editTextLayout.setLayoutParams(parsms);
        } else {
            // A right edge of 0 means the list is empty, so the editor starts at the left with no
            // gap.
            layoutParams.setMargins((widthOfLastItem == 0 ?
                                     0 : widthOfLastItem + editorWidthMargin),
                                    firstItemPosition.y,
                                    0, 0);
            LayoutParams parsms = new LayoutParams(layoutParams);
            parsms.addRule(ALIGN_PARENT_LEFT);
            editTextLayout.setLayoutParams(parsms);
        }

        // Saved so that setEditorLayout(false) can put the editor back here after the short
        // display.
        editorOffset.x = layoutParams.leftMargin;
        editorOffset.y = layoutParams.topMargin;
    }

    /**
     * Get last item in ArrayList
     */
    private TextView getLastItemView() {
        // Returns null for an empty list; callers use that to tell the empty case apart.
        int positionOfLastItem = (recipientViews.size() - 1);

        if (positionOfLastItem < 0) {
            return null;
        }

        return recipientViews.get(positionOfLastItem);
    }

    /**
     * Get first recipient data in ArrayList
     */
    private RecipientHolder getFirstRecipientData() {
        RecipientHolder firstRecipientData = null;
        // List.get throws on an empty list, so the list must hold at least one item; the result is
        // null only if that view has no tag.
        TextView firstView = recipientViews.get(0);
        if (firstView != null) {
            firstRecipientData = (RecipientHolder)firstView.getTag();
        }

        return firstRecipientData;
    }

    /**
     * Uses the screen's shorter side for portrait and its longer side for landscape, so the answer
     * depends only on the orientation argument and not on how the metrics are rotated. With
     * 1080x1920 pixels and a margin of 16, landscape gives 1920 - 32 = 1888 and portrait gives
     * 1080. This is the screen width, not this view's width.
     */
    private int getAvailableWidth(int orientation) {
        int availableWidth = 0;
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int portraitWidth =
            (metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels :
             metrics.heightPixels);
        int landscapeWidth =
            (metrics.widthPixels < metrics.heightPixels ? metrics.heightPixels :
             metrics.widthPixels);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            availableWidth = landscapeWidth - (horizontalMargin * 2);
        } else {
            availableWidth = portraitWidth;
        }

        return availableWidth;
    }

    /**
     * Measure the text for item width
     */
    private int measureItemWidth(TextView item, FeedRecipient recipient) {
        int width = 0;
        // Expects a non-null name; an empty name returns 0 without measuring.
        int textLength = recipient.name.length();

        if (textLength == 0) {
            return 0;
        }

        String text = recipient.name;

        /* Measure text */
        Paint itemPaint = item.getPaint();
        // Uses the item's own Paint, so the text size must already be set on the view;
        // addRecipient does this before it measures.
        width = (int)itemPaint.measureText(text);

        // The truncated text width plus the padding on both sides: 84.7 px of text with a margin
        // of 10 gives 84 + 20 = 104.
        return width + itemTextMargin * 2;
    }

    private boolean hasSelectedRecipient() {
        // Stops at the first selected item; every view must carry a RecipientHolder tag, or the
        // cast fails.
        for (TextView recipientView : recipientViews) {
            RecipientHolder holder = getRecipientData(recipientView);
            if (holder.mIsSelected) {
                return true;
            }
        }

        return false;
    }

    public void removeRecipient(TextView selectedItem) {
        /* ArrayList is empty */
        if (isRecipientListEmpty()) {
            // Nothing to remove. A view that is not in the list makes the removal calls no-ops,
            // but the reflow below still runs.
            return;
        }

        //Remove item from layout
        removeRecipientView(selectedItem);

        /* ArrayList is clear after removal */
        if (isRecipientListEmpty()) {
            // With no items left, the editor returns to the origin, and a zero width keeps it on
            // the first row.
            positionEditor(new Point(0, 0), 0);
            return;
        }

        /* Re-arrange the view after removing an recipient */
        TextView previousItem = null;
        // Rebuilds every position from scratch. The first item goes to (0, 0), and each later one
        // is computed from the previous item's mPosition, which was just updated. For that reason
        // the holder is written before moving to the next item.
        for (TextView itemView : recipientViews) {
            Point position = computeItemPosition(previousItem, itemView);
            getRecipientData(itemView).mPosition = position;
            MarginLayoutParams layoutParams =
                new MarginLayoutParams(itemView.getLayoutParams());
            layoutParams.setMargins(position.x, position.y, 0, 0);
            itemView.setLayoutParams(new LayoutParams(layoutParams));
            previousItem = itemView;
        }

        /* Re-postion the text editor after removing a recipient */
        TextView lastItemView = getLastItemView();
        if (lastItemView != null) {
            Point lastItemPosition =
                getRecipientData(lastItemView).mPosition;
            // Uses the last item's measured width, which may still reflect the last layout pass
            // rather than the new positions.
            positionEditor(lastItemPosition,
                           (lastItemPosition.x + lastItemView.getMeasuredWidth()));
        }
    }

    /**
     * Remove recipients which are selected.
     */
    public void removeSelectedRecipients() {
        /* ArrayList is empty */
        if (isRecipientListEmpty()) {
            return;
        }

        /* Remove all selected recipients */
        TextView[] itemViews =
            recipientViews.toArray(new TextView[0]);
        // Iterates over an array copy because removeRecipientView changes recipientViews, and
        // removing while iterating the list itself would throw ConcurrentModificationException.
        for (TextView itemView : itemViews) {
            if (getRecipientData(itemView).mIsSelected) {
                removeRecipientView(itemView);
            }
        }

        /* ArrayList is clear after removal */
        if (isRecipientListEmpty()) {
            positionEditor(new Point(0, 0), 0);
            return;
        }

        /* Re-arrange the view after removing an recipient */
        TextView previousItem = null;
        // The same reflow as in removeRecipient, run once after all selected items are gone rather
        // than once per item.
        for (TextView itemView : recipientViews) {
            Point position = computeItemPosition(previousItem, itemView);
            getRecipientData(itemView).mPosition = position;
            MarginLayoutParams layoutParams =
                new MarginLayoutParams(itemView.getLayoutParams());
            layoutParams.setMargins(position.x, position.y, 0, 0);
            itemView.setLayoutParams(new LayoutParams(layoutParams));
            previousItem = itemView;
        }

        /* Re-postion the text editor after removing a recipient */
        TextView lastItemView = getLastItemView();
        if (lastItemView != null) {
            Point lastItemPosition =
                getRecipientData(lastItemView).mPosition;
            positionEditor(lastItemPosition,
                           (lastItemPosition.x + lastItemView.getMeasuredWidth()));
        }
    }

    /**
     * Remove the last recipient from the list
     */
    public void removeLastRecipient() {
        // On an empty list no view is removed, but the editor is still reset to the origin below.
        TextView lastRecipientView = getLastItemView();
        if (lastRecipientView != null) {
            removeRecipientView(lastRecipientView);
        }

        /* Reposition the text view after removing an recipient */
        if (isRecipientListEmpty() == false) {
            TextView lastItemView = getLastItemView();
            Point lastItemPosition = getRecipientData(lastItemView).mPosition;
            positionEditor(lastItemPosition,
                           (lastItemPosition.x + lastItemView.getMeasuredWidth()));
        } else {
            positionEditor(new Point(0, 0), 0);
        }
    }

    /* Get position of an item placed after the previous one, wrapping to a new line when needed */
    public Point computeItemPosition(TextView previousItem,
                                     TextView currentItem) {
        // Places currentItem after previousItem, or at (0, 0) when there is none. The remaining
        // width is the available width minus the previous item's right edge. If the current width
        // does not fit, the item starts a new row at x 0; otherwise it follows after
        // itemWidthMargin. With available width 1080 and a previous item at (500, 0) that is 300
        // wide, 280 remains: a 250-wide item goes to (800 + gap, 0), while a 300-wide one wraps to
        // (0, height + itemHeightMargin).
        Point position = null;

        // An item that has not been laid out yet has a measured width of 0, so it fits whenever
        // the remaining width is not negative.
        int widthItem = currentItem.getMeasuredWidth();
        if (previousItem != null) {
            RecipientHolder previousItemData = getRecipientData(previousItem);
            Point previousItemPosition = previousItemData.mPosition;
            int widthOfPreviousItem = previousItem.getMeasuredWidth();
            int heightOfPreviousItem = previousItem.getMeasuredHeight();

            // An item that has not been laid out yet reports zero size, so the width falls back to
            // the text measurement and the height to itemHeight.
            if (widthOfPreviousItem == 0) {
                /* Not measured yet - measure the text */
                widthOfPreviousItem =
                    measureItemWidth(previousItem, previousItemData.mData);
            }

            if (heightOfPreviousItem == 0) {
                heightOfPreviousItem = itemHeight;
            }
            int availableWidth =
                getAvailableWidth(resources.getConfiguration().orientation);
            int remainingWidth =
                availableWidth - (previousItemPosition.x + widthOfPreviousItem);
            if (remainingWidth < widthItem) {
                position = new Point(0,
                                     (previousItemPosition.y + heightOfPreviousItem +
                                      itemHeightMargin));
            } else {
                position = new Point((previousItemPosition.x + widthOfPreviousItem +
                                      itemWidthMargin), previousItemPosition.y);
            }
        } else {
            position = new Point(0, 0);
        }

        return position;
    }

    /**
     * Get list of recipients.
     */
    public FeedRecipient[] getRecipients() {
        // Returns a new array in display order, and an empty array rather than null when there are
        // no items.
        if (hasNoRecipients() == true) {
            return new FeedRecipient[0];
        }

        ArrayList<FeedRecipient> result = new ArrayList<FeedRecipient>();
        for (TextView recipientView : recipientViews) {
            FeedRecipient selected = getRecipientData(recipientView).mData;
            result.add(selected);
        }

        return result.toArray(new FeedRecipient[0]);
    }

    /* Get position for the next item, wrapping to a new line when needed */
    public Point computeNextPosition(int widthItem, int heightItem) {
        // Uses the same flow arithmetic as computeItemPosition, but anchors on the current last
        // item in the list and takes the new item's width from the caller.
        Point position = null;

        TextView lastItemView = getLastItemView();

        if (lastItemView != null) {
            RecipientHolder recipientData = null;

            recipientData = getRecipientData(lastItemView);
            Point lastItemPosition = recipientData.mPosition;
            int widthOfLastItem = lastItemView.getMeasuredWidth();
            int heightOfLastItem = lastItemView.getMeasuredHeight();

            if (widthOfLastItem == 0) {
                widthOfLastItem = measureItemWidth(lastItemView,
                                                   recipientData.mData);
            }

            if (heightOfLastItem == 0) {
                heightOfLastItem = itemHeight;
            }
            int availableWidth =
                getAvailableWidth(resources.getConfiguration().orientation);
            int remainingWidth =
                availableWidth - (lastItemPosition.x + widthOfLastItem);
            if (remainingWidth < widthItem) {
                position = new Point(0,
                                     (lastItemPosition.y + heightOfLastItem +
                                      itemHeightMargin));
            } else {
                position = new Point((lastItemPosition.x + widthOfLastItem +
                                      itemWidthMargin), lastItemPosition.y);
            }
        } else {
            position = new Point(0, 0);
        }

        return position;
    }

    /* Add a recipient to the view */
    public void addRecipient(FeedRecipient recipient) {
        // Any existing item for which isSame returns true blocks the add. A toast is shown and
        // nothing else changes.
        if (isDuplicate(recipient) == true) {
            Toast.makeText(getContext(),
                           R.string.edittext_recipient_duplicate_recipient,
                           Toast.LENGTH_SHORT).show();
            return;
        }

        if (Logger.enabled) {
            Logger.debug(EditTextRecipient.Constants.TAG,
                          "addRecipient - add recipient, recpt=" + recipient.name);
        }
        // Text size, gravity and text are set before measuring, because measureItemWidth reads
        // this view's Paint.
        TextView newRecipient = new TextView(getContext());
        newRecipient.setSingleLine(true);
        newRecipient.setTextSize(textSize);
        newRecipient.setTextColor(textColor);
        newRecipient.setGravity(Gravity.CENTER);
        newRecipient.setEllipsize(TextUtils.TruncateAt.END);
        newRecipient.setBackgroundResource(R.drawable.bg_recipient);
        newRecipient.setText(recipient.name);
        newRecipient.setOnClickListener(recipientClickListener);

        // The view is added to the layout but not yet to recipientViews, so computeNextPosition
        // still anchors on the previous last item.
        recipientsLayout.addView(newRecipient, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT));
        /* Compute position of item */
        Point position =
            computeNextPosition(measureItemWidth(newRecipient, recipient),
                                newRecipient.getHeight());

        // The tag must be set before the view joins the list, because every later reflow and query
        // casts it back.
        newRecipient.setTag(new RecipientHolder(recipient, position));

        // The item has not been laid out yet, so its text measurement stands in for its width when
        // placing the editor after it.
        positionEditor(position,
                       (position.x + measureItemWidth(newRecipient, recipient)));

        // The params carry no layout rules, so each item sits at the top left of recipientsLayout
        // and its position comes only from these margins.
        MarginLayoutParams layoutParams =
            new MarginLayoutParams(newRecipient.getLayoutParams());
        layoutParams.setMargins(position.x, position.y, 0, 0);
        newRecipient.setLayoutParams(new LayoutParams(layoutParams));

        // Appended last so that the next add and the removal paths treat it as the last item.
        recipientViews.add(newRecipient);

        /* Clear the hint unless it is suppressed once */
        if (suppressHint == true) {
            // The hint is kept for this one add when it was suppressed; otherwise it is blanked,
            // and the removal paths restore it once the list is empty.
            suppressHint = false;
        } else {
            inputEditText.setHint("");
        }
    }

    /**
     * Loads the pixel sizes used by all of the layout arithmetic; getDimension returns a float and
     * the casts truncate it. Until this has run, these fields are 0 and positions collapse onto
     * each other.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        resources = getResources();
        editorWidthMargin =
            (int)resources.getDimension(R.dimen.edittext_recipient_editer_width_margin);
        itemTextMargin =
            (int)resources.getDimension(R.dimen.edittext_recipient_item_text_margin);
        itemHeight =
            (int)resources.getDimension(R.dimen.edittext_recipient_item_height);
        itemWidthMargin =
            (int)resources.getDimension(R.dimen.edittext_recipient_item_width_margin);
        itemHeightMargin =
            (int)resources.getDimension(R.dimen.edittext_recipient_item_height_margin);
        horizontalMargin =
            (int)resources.getDimension(R.dimen.edittext_recipient_horizontal_margin);
        textSize =
            resources.getInteger(R.integer.edittext_recipient_item_text_size);
        // Fixed RGB values rather than values taken from resources.
        textColor = Color.rgb(220, 220, 220);
        backgroundColor = Color.rgb(240, 240, 240);
    }

    public EditTextRecipient(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout with this view as its parent and then looks up the inner views by
        // id, so every later method relies on those ids being present.
        LayoutInflater inflater =
            (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            inflater.inflate(R.layout.edittext_recipient, this);
        }

        recipientsLayout =
            (RelativeLayout)findViewById(R.id.layout_recipients);
        editTextLayout =
            (LinearLayout)findViewById(R.id.layout_edit_text);
        inputEditText =
            (EditText)findViewById(R.id.edit_text_input);

        // The input must be focusable by touch for the focus-loss collapse and the touch expand to
        // happen.
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);

        /* Some input functions */
        inputEditText.setOnKeyListener(keyListener);
        // The touch, focus and key listeners together switch between the full and short display.
        inputEditText.setOnTouchListener(touchListener);
        inputEditText.setOnFocusChangeListener(focusChangeListener);
        inputEditText.addTextChangedListener(internalTextWatcher);
        /* Done or Enter notifies the listener */
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    if (Logger.enabled) {
                        Logger.debug(EditTextRecipient.Constants.TAG,
                                      "onEditorAction - action=[" + actionId + "], action=[" +
                                      (event != null ? event.getKeyCode() : "NULL") +
                                      "]");
                    }
                    // Done, IME_NULL, or any key event with KEYCODE_ENTER is reported to the
                    // listener and always consumed by returning true, even when no listener is
                    // set.
                    if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL ||
                        (event != null &&
                         event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        if (recipientListener != null) {
                            recipientListener.onEditorDone(EditTextRecipient.this);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    Logger.error(EditTextRecipient.Constants.TAG, "onEditorAction - Exception=" +
                                  e.getMessage(), e);
                }
                return false;
            }
        });

        openContactButton =
            (Button)findViewById(R.id.btn_open_contect);
        openContactButton.setOnClickListener(clickListener);
        // The button starts hidden; it is shown by setEnabled(true) or
        // setVisibilityBtnAddRecipient.
        openContactButton.setVisibility(View.INVISIBLE);

        // Starts empty, so summaries read ": name" until setHintText is called.
        hintText = "";
    }

    /**
     * Disabling collapses the field and hides the button, but only when it is not already in short
     * display; if it is, the button's visibility is left unchanged. Enabling shows the button but
     * does not expand the items.
     */
    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (isEnabled == false) {
            if (isShortDisplay == false) {
                setShortDisplayMode(true);
                openContactButton.setVisibility(View.INVISIBLE);
            }
        } else {
            openContactButton.setVisibility(View.VISIBLE);
        }

        /* Lock/Unlock text input */
        inputEditText.setEnabled(isEnabled);
    }

    /**
     * Set hint text of the field.
     */
    public void setHintText(String hintText) {
        // Stored so that the summary and the empty-list paths can use it; it also becomes the
        // input's hint right away.
        this.hintText = hintText;
        inputEditText.setHint(hintText);
    }

    /**
     * Throws ClassCastException if a view carries a tag other than a RecipientHolder.
     */
    private RecipientHolder getRecipientData(TextView recipientView) {
        return (RecipientHolder)recipientView.getTag();
    }

    private boolean isRecipientListEmpty() {
        return recipientViews.isEmpty();
    }

    /**
     * Set display mode of the field
     */
    public void setShortDisplayMode(boolean isShort) {
        if (isShort == true) {
            // Calls the focus-loss handler directly, so it collapses even while the input has
            // focus; with no items it does nothing.
            focusChangeListener.onFocusChange(inputEditText, false);
        } else if (isShort == false && isShortDisplay == true) {
            // Acts only when currently collapsed. It expands the items, restores the editor
            // margins, takes focus and clears the summary, and each of these steps passes through
            // the watchers.
            isShortDisplay = false;
            recipientsLayout.setVisibility(View.VISIBLE);
            setEditorLayout(false);
            inputEditText.requestFocus();
            inputEditText.setText("");
        }
    }

    /**
     * Same check as hasSelectedRecipient, exposed publicly.
     */
    public boolean anyRecipientSelected() {
        for (TextView recipientView : recipientViews) {
            RecipientHolder holder = getRecipientData(recipientView);
            if (holder.mIsSelected) {
                return true;
            }
        }

        return false;
    }

    /**
     * Set hint text of the view
     */
    public void setHintText(int res) {
        // Resolves the string resource and then behaves like setHintText(String).
        hintText = getContext().getString(res);
        inputEditText.setHint(hintText);
    }

    /**
     * Request focus to inputview
     */
    public boolean requestInputFocus() {
        return inputEditText.requestFocus();
    }

    /**
     * Get text in text view
     */
    public String getEditTextInputText() {
        return inputEditText.getText().toString();
    }

    /**
     * Get text view: EDIT_TEXT_INPUT
     */
    public EditText getInputText() {
        return inputEditText;
    }

    /**
     * Set text watcher
     */
    public void setTextWatcher(TextWatcher watcher) {
        // Replaces any earlier watcher; internalTextWatcher calls only the one most recently set.
        this.userTextWatcher = watcher;
    }

    public void clearTextWatcher() {
        if (this.userTextWatcher != null) {
            // The user watcher is held in a field and called from the internal watcher, not added
            // to the EditText, so this removal does not stop those calls; clearing the field does.
            inputEditText.removeTextChangedListener(this.userTextWatcher);
            this.userTextWatcher = null;
        }
    }

    /**
     * Set visibility of the open contacts button.
     */
    public void setVisibilityBtnAddRecipient(int visibility) {
        // Accepts View visibility constants; setEnabled may change the value again later.
        openContactButton.setVisibility(visibility);
    }

    /**
     * Set listener for recipient field events
     */
    public void setOnClickRecipientListener(RecipientListener recipientListener) {
        this.recipientListener = recipientListener;
    }

    /**
     * Clears the shown text and hint but keeps hintText, so later empty-list paths and summaries
     * still use it.
     */
    public void clearInput() {
        inputEditText.setText("");
        inputEditText.setHint("");
    }

    /**
     * Linear scan that calls isSame on the argument, so the argument must be non-null.
     */
    public boolean isDuplicate(FeedRecipient checkRecipient) {
        for (TextView view : recipientViews) {
            FeedRecipient next = getRecipientData(view).mData;
            if (checkRecipient.isSame(next) == true) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same test as isRecipientListEmpty, exposed publicly.
     */
    public boolean hasNoRecipients() {
        return (recipientViews.isEmpty() == true);
    }

    public boolean isShortDisplayMode() {
        return isShortDisplay;
    }

    /**
     * onOpenContacts fires from the button when nothing is selected. onEditorDone fires on Done,
     * IME_NULL or Enter. onBackKey fires on BACK key up, and its return value decides whether that
     * key is consumed.
     */
    public interface RecipientListener {
        void onOpenContacts(EditTextRecipient dialog);
        void onEditorDone(EditTextRecipient dialog);
        boolean onBackKey(EditTextRecipient dialog);
    }
}
