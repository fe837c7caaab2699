/*
 * Builds a recipient entry field. Each added contact becomes a TextView chip that is placed by
 * hand, through its top and left margins, inside recipientsLayout, and the EditText is moved to
 * sit after the last chip or on the next row. Every chip carries a RecipientItem tag with its
 * contact, its computed position and a selected flag. The items list keeps the chips in display
 * order, and each relayout walks it to chain positions from the first chip. Backspace on an empty
 * input, chip clicks and the button remove chips and then re-place the input. Losing focus
 * collapses the chips into a one-line summary, and a touch or setShortDisplayMode(false) expands
 * them again.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

import app.util.InputUtils;

import debug.Logger;

public class EditTextEmailRecipient extends RelativeLayout {
	
	private static final String TAG = "EditTextRecipient";

	private RecipientListener listener= null;

	/**
	 * Callbacks to the host. Whatever onBackspace returns is passed back as the key listener's
	 * result, so returning true consumes the key event.
	 */
	public interface RecipientListener {
		public void onOpenContactsClicked(EditTextEmailRecipient editText);

		public void onRecipientSelected(EditTextEmailRecipient editText);

		public void onRecipientsChanged(EditTextEmailRecipient editText);

		public boolean onBackspace(EditTextEmailRecipient editText);

		/**
		 * Fired for the IME done action, for IME_NULL, or for an Enter key event.
		 */
		public void onEditorDone(EditTextEmailRecipient editText);
		
	}
	/*----------------------------------------------------------------------------------------------
	 *
	 *                                       	Internal Variable
	 * 
	 *---------------------------------------------------------------------------------------------*/
	private int itemTextMargin = 10;
	/**
	 * Pixel sizes read from dimension resources in onFinishInflate. itemWidthMargin is the gap
	 * between chips in a row, itemHeightMargin is the gap between rows, and itemHeight is the row
	 * height used when a chip has no measured height yet.
	 */
	private int itemWidthMargin;
	private int itemHeightMargin;
	private int itemHeight;
	private float itemTextSize = 15f;
	private int itemTextColor, altColor;
	
	/**
	 * Subtracted twice, once per side, from the landscape width in getAvailableWidth.
	 */
	private int horizontalMargin = 0;

	/**
	 * Gap between the last chip and the input; it also lowers the threshold in placeInput.
	 */
	private int editerMargin;
	
	private RelativeLayout recipientsLayout = null;
	private LinearLayout editTextLayout = null;
	private EditText inputEditText = null;
	
	private String hintText = null;
	private Button openContactsButton = null;
	/**
	 * Chips in display order. Index 0 names the summary, and the last one decides where the input
	 * goes.
	 */
	private ArrayList<TextView> items = new ArrayList<TextView>();
	/**
	 * Margins last applied by placeInput; updateLayoutMargin(false) restores them when the summary
	 * is dismissed.
	 */
	private Point lastOffset = new Point(0, 0);

	/**
	 * True while the EditText shows summary text and the chips are hidden.
	 */
	private boolean summaryShown = false;

	/**
	 * When true, the next addRecipient leaves the hint alone and resets this flag.
	 */
	private boolean skipHint = false;
	private Resources resources = null;
	
	/**
	 * Receives the forwarded TextWatcher calls after inputTextWatcher has done its own handling.
	 */
	private TextWatcher externalTextWatcher = null;

	public EditTextEmailRecipient(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inf != null) {
			// The inflated layout must provide every id looked up below, otherwise the casts or
			// the later calls fail.
			inf.inflate(R.layout.edittext_recipient, this);
		}
		recipientsLayout = (RelativeLayout) findViewById(R.id.layout_recipients);
		editTextLayout = (LinearLayout) findViewById(R.id.layout_edit_text);

		inputEditText = (EditText) findViewById(R.id.edit_text_input);
		inputEditText.setFocusable(true);
		inputEditText.setFocusableInTouchMode(true);
		inputEditText.setOnKeyListener(keyListener);
		inputEditText.setOnTouchListener(touchListener);
		inputEditText.setOnFocusChangeListener(focusListener);
		inputEditText.addTextChangedListener(inputTextWatcher);
		inputEditText.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					if(Logger.DEBUG) Logger.debug(TAG, "onEditorAction - action=["+actionId+"], action=["+ (event != null ? event.getKeyCode() : "NULL") + "]");
					// event can be null for IME actions, so it is checked before reading the key
					// code. Returning true stops the EditText's default action handling.
					if (actionId == EditorInfo.IME_ACTION_DONE
							|| actionId == EditorInfo.IME_NULL
							|| (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
						if (listener != null) {
							listener.onEditorDone(EditTextEmailRecipient.this);
						}
						return true;
					}
				} catch (Exception e) {
					Logger.error(TAG, "onEditorAction - Exception="+e.getMessage(), e);
				}
				return false;
			}
		});
		
		openContactsButton = (Button) findViewById(R.id.btn_open_contect);
		openContactsButton.setOnClickListener(mOnClickListener);
		// Starts hidden; setEnabled(true) or setVisibilityBtnAddRecipient makes it visible.
		openContactsButton.setVisibility(View.INVISIBLE);
		
		// Empty until setHintText runs; the hint is also used as the summary prefix.
		this.hintText = "";
	}
	

	/**
	 * TextWatcher removing the '\n' typed by the user
	 */
	private TextWatcher inputTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Scans from the end so that deleting a character never shifts the indices still to be
			// checked. For example, in "a\nb\n" it removes index 3 first and then index 1.
			for (int i = s.length(); i > 0; i--) {
				if (s.subSequence(i - 1, i).toString().equals("\n")) {
					s.replace(i - 1, i, "");
				}
			}
			// Forwarded only after the newlines are gone, so the external watcher never sees a
			// line break.
			if (externalTextWatcher != null) {
				externalTextWatcher.afterTextChanged(s);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			if (externalTextWatcher != null) {
				externalTextWatcher.beforeTextChanged(s, start, count, after);
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Every text change, including the clears made below, is reported as a recipient
				// change.
				listener.onRecipientsChanged(EditTextEmailRecipient.this);
				
				// With count 1, s.charAt(start) is the single inserted character. A lone space or
				// newline is never forwarded to the external watcher.
				if (count == 1
						&& (s.charAt(start) == ' ' || s.charAt(start) == '\n')) {
					if (inputEditText.length() == 1) {// 若只有空白或換行鍵,不採增加文件符
						inputEditText.setText("");
					}
					return;
				} else {
					if (externalTextWatcher != null) {
						externalTextWatcher.onTextChanged(s, start, before, count);
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, "onTextChanged - Exception="+e.getMessage(), e);
			}
		}
		
	};
	
	private OnKeyListener keyListener = new OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			try {
				if (Logger.DEBUG)Logger.info(TAG, "onKey - keyCode=["+ keyCode +"], action=["+ event.getAction() + "]");
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Backspace on an empty input acts on the chips instead of on the text.
					if (event.getKeyCode() == KeyEvent.KEYCODE_DEL &&
						inputEditText.length() == 0) {

						if (hasSelectedItem()) {// 刪除已被選取的收件者
							removeSelectedRecipients();
						} else {// 刪除最後一個收件者
							removeLastRecipient();

							if (isItemsEmpty()) {
								inputEditText.setHint(hintText);
								listener.onRecipientsChanged(EditTextEmailRecipient.this);
							}
							// Only the remove-last branch asks the host. After removing selected
							// chips, the method falls through and returns false.
							if (listener != null) {
								return listener.onBackspace(EditTextEmailRecipient.this);
							}
						}
					}
				} else if (event.getAction() == KeyEvent.ACTION_UP) {
					// Back is handled on key release and routed to the same onBackspace callback.
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						if (listener != null) {
							return listener.onBackspace(EditTextEmailRecipient.this);
						}
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, "onKey - Exception="+e.getMessage(), e);
			}
			// False lets the EditText process the key normally.
			return false;
		}
	};
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button either removes the selected chips or asks the host to open contacts,
			// never both.
			if (v.getId() == R.id.btn_open_contect) {
				try {
					if (hasSelectedItem()) {// 刪除已被選取的收件者
						removeSelectedRecipients();

						if (isItemsEmpty()) {
							inputEditText.setHint(hintText);
						}
					} else if (listener != null){
						listener.onOpenContactsClicked(EditTextEmailRecipient.this);
					}
				} catch (Exception e) {
					Logger.error(TAG, "mOnClickListener.onClick - Exception="+e.getMessage(), e);
				}
			}
		}
	};
	
	private OnTouchListener touchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning false on every event lets the EditText still place the cursor and take
			// focus.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				try {
					// Undoes the collapse from focus loss: the chips are shown again and the input
					// goes back to the offset saved by placeInput.
					recipientsLayout.setVisibility(View.VISIBLE);
					
					updateLayoutMargin(false);
					
					// Clears the summary text left by focus loss and leaves the summary state.
					if (summaryShown) {
						summaryShown = false;
						inputEditText.setText("");
					}
					InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is shown only when the input method is not already active for
					// this field.
					if (!inputMethodManager.isActive(inputEditText)) {
						InputUtils.showKeyboard(getContext(), inputMethodManager, inputEditText, null);
						if (Logger.DEBUG)Logger.info(TAG, "onTouch - [MotionEvent.ACTION_UP] Show And Change inputType");
					}
				} catch (Exception e) {
					Logger.error(TAG, "mOnTouchListener.onTouch - Exception="+e.getMessage(), e);
				}
				
				
			}
			return false;
		}
	};

	private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean isFocusesd) {
			if (Logger.DEBUG)Logger.verbose(TAG, "onFocusChange, mTextHint=["+hintText+"], isFocusesd=["+isFocusesd+"]");
			// Gaining focus changes nothing. Only focus loss with at least one chip collapses the
			// field.
			if (isFocusesd) {
				return;
			}
			try {
				int count = items.size();
				if (count > 0) {
					recipientsLayout.setVisibility(View.GONE);
					RecipientItem item = getFirstRecipientTag();
					if (item != null) {
						TTTalkContent.Contact contact = item.contact;
						// Example: with hint "To" and three chips whose first is Ann, the text is
						// "To: " followed by the formatted string built from "Ann" and 2 (the
						// other chips).
						if (count > 1) {
							inputEditText.setText(String.format("%s: %s",
									hintText,
									getContext().getString(R.string.edittext_recipient_display_name,
											contact.getDisplayName(), (items.size() - 1))));
						} else {
							inputEditText.setText(String.format("%s: %s",
									hintText,
									contact.getDisplayName()));
						}
						summaryShown  = true;
						// With the chips GONE, the input moves to the top-left with zero margins.
						updateLayoutMargin(true);
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, "mOnFocusChangeListener.onFocusChange - Exception="+e.getMessage(), e);
			}
		}
	};
	
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click removes the chip immediately. onRecipientsChanged fires only when the last
			// chip is gone, while onRecipientSelected fires on every click.
			TextView view = (TextView) v;
			if (null != view) {
				removeRecipientAndRelayout(view);
				if (isItemsEmpty()) {
					inputEditText.setHint(hintText);
					if (listener != null) {
						listener.onRecipientsChanged(EditTextEmailRecipient.this);
					}
				}
				if(listener != null) {
					listener.onRecipientSelected(EditTextEmailRecipient.this);
				}
			}
		}
	};
	
	/**
	 * The view tree and items must change together, because layout code reads positions only
	 * through items.
	 */
	private void removeItemView(TextView value) {
		recipientsLayout.removeView(value);
		items.remove(value);
	}
	
	private void updateLayoutMargin(boolean shortMode) {
		ViewGroup.MarginLayoutParams margin = null;
		RelativeLayout. LayoutParams layoutParams = null;
		// Copying the current params keeps the width and height. ALIGN_PARENT_LEFT is added again
		// because new RelativeLayout params start without rules.
		margin = new ViewGroup.MarginLayoutParams(editTextLayout.getLayoutParams());
		if (shortMode) {
			margin.setMargins(0, 0, 0, 0);
			layoutParams = new RelativeLayout.LayoutParams(margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			editTextLayout.setLayoutParams(layoutParams);
		} else {
			margin.setMargins(lastOffset.x, lastOffset.y, 0, 0);
			layoutParams = new RelativeLayout.LayoutParams(margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			editTextLayout.setLayoutParams(layoutParams);
		}
	}
	
	/**
	 * recipientsWidth is the right edge of the last chip. If it passes half the input's measured
	 * width minus editerMargin, the input wraps below that chip's row. Example: width 600 and
	 * margin 10 give a threshold of 290. An edge at 300 wraps to offset.y + itemHeight, while an
	 * edge at 200 stays on the row with left margin 210. Before the input is measured its width is
	 * 0, so any positive edge wraps.
	 */
	private void placeInput(Point offset, int recipientsWidth) {
		int editTextWidth = editTextLayout.getMeasuredWidth();

		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(editTextLayout.getLayoutParams());
		if (recipientsWidth > 0 && recipientsWidth > editTextWidth / 2 - editerMargin) {
			margin.setMargins(0, offset.y + itemHeight, 0, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			editTextLayout.setLayoutParams(layoutParams);
		} else {
			margin.setMargins(recipientsWidth == 0 ? 0 : recipientsWidth + editerMargin, offset.y, 0, 0);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			editTextLayout.setLayoutParams(layoutParams);
		}
		// Saved so that updateLayoutMargin(false) can restore this spot after a summary.
		lastOffset.x = margin.leftMargin;
		lastOffset.y = margin.topMargin;
	}

	private TextView getLastItemView() {
		int pos = items.size() - 1;
		if (pos < 0) {
			return null;
		}
		return items.get(pos);
	}

	private RecipientItem getFirstRecipientTag() {
		// Throws on an empty list, which is why the focus listener checks count > 0 first.
		TextView view = items.get(0);
		if (view != null)
			return (RecipientItem) view.getTag();
		return null;
	}

	/**
	 * 相容螢幕轉, 重新測量收件者區域可供使用的寬度
	 * @return 收件者元件可供使用寬度
	 */
	private int getAvailableWidth(int screenOrientation) {
		// Based on the whole display, not on this view's size. Example: 1080x1920 with
		// horizontalMargin 20 gives 1880 in landscape and 1080 in portrait or an undefined
		// orientation.
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;
		int minor = screenWidth < screenHeight ? screenWidth : screenHeight;
		int major = screenWidth < screenHeight ? screenHeight : screenWidth;

		switch (screenOrientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			return major - horizontalMargin * 2;
		case Configuration.ORIENTATION_PORTRAIT:
		default:
			return minor;
		}
	}

	/**
	 * Text width plus itemTextMargin on each side, used for chips not yet measured. An empty
	 * display name gives 0.
	 */
	private int measureItemWidth(TextView item, TTTalkContent.Contact contact) {
		if (contact.getDisplayName().length() == 0)
			return 0;
		int width = (int) item.getPaint().measureText(contact.getDisplayName());
		return width + itemTextMargin * 2;/* Add Margins and Padding */
	}

	private boolean hasSelectedItem() {
		for (TextView item : items) {
			RecipientItem entry = getItemTag(item);
			if (entry.selected) {
				return true;
			}
		}
		return false;
	}
	
	public void removeRecipient(TTTalkContent.Contact recipient) {
		// Remove recipient
		TextView[] array = items.toArray(new TextView[0]);
		boolean removed = false;
		for (TextView item : array) {
			RecipientItem entry = getItemTag(item);
			if (recipient.equals(entry.contact)) {
				removeItemView(item);
				removed = true;
				break;
			}
		}

		// Positions chain from chip to chip, so all remaining chips are re-placed starting from
		// the first. When no chip remains or no match was found, the input goes to the origin.
		if (removed == true && !isItemsEmpty()) {
			TextView prevObj = null;

			for (TextView item : items) {
				Point pos = computeItemPosition(prevObj, item);

				RecipientItem entry = getItemTag(item);
				entry.position = pos;

				ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(item.getLayoutParams());
				margin.setMargins(pos.x, pos.y, 0, 0);
				item.setLayoutParams(new RelativeLayout.LayoutParams(margin));
				prevObj = item;
			}

			TextView last = getLastItemView();
			if (last != null) {
				RecipientItem entry = getItemTag(last);
				Point pos = entry.position;
				placeInput(pos, pos.x + last.getMeasuredWidth());
			}
		} else {
			placeInput(new Point(0, 0), 0);
		}
	}
	
	/**
	 * Uses the position already stored on previous, so callers must assign positions in display
	 * order. Example: with 1080 available, a previous chip at x=700 that is 300 wide leaves 80. A
	 * current chip 120 wide therefore starts a new row at y + height + itemHeightMargin.
	 */
	public Point computeItemPosition(TextView previous, TextView current) {
		Point pos = null;
		int currentWidth = current.getMeasuredWidth();
		if (null != previous) {
			RecipientItem previousEntry = getItemTag(previous);
			pos = previousEntry.position;
			int width = previous.getMeasuredWidth();
			int height = previous.getMeasuredHeight();
			if (width == 0) {
				width = measureItemWidth(previous, previousEntry.contact);
			}
			if (height == 0) {
				height = itemHeight;
			}

			// Unmeasured sizes fall back to text measurement and itemHeight, which avoids a zero
			// width or height for chips not yet laid out.
			int remainingSpace = getAvailableWidth(resources.getConfiguration().orientation) - (pos.x + width);
			if (remainingSpace < currentWidth) {
				pos = new Point(0, pos.y + height + itemHeightMargin);
			} else {
				pos = new Point(pos.x + width + itemWidthMargin, pos.y);
			}
		} else {
			pos = new Point(0, 0);
		}
		return pos;
	}
	
	public TTTalkContent.Contact[] getRecipients() {
	
		TTTalkContent.Contact[] noEntry = null;
		// Returns null rather than an empty array when there are no chips, so callers must check
		// for null.
		if (hasNoRecipients()) {
			return noEntry;
		}
		ArrayList<TTTalkContent.Contact> list = new ArrayList<TTTalkContent.Contact>();
		for (TextView item : items) {
			RecipientItem entry = getItemTag(item);
			list.add(entry.contact);
		}

		return list.toArray(new TTTalkContent.Contact[0]);
	}
	
	/**
	 * Same wrapping rule as computeItemPosition, applied to the last chip in items. requiredHeight
	 * does not affect the result.
	 */
	public Point computeNextPosition(int requiredWidth, int requiredHeight) {
		TextView last = this.getLastItemView();
		if (null != last) {
			RecipientItem entry = getItemTag(last);
			Point pos = entry.position;
			
			int width = last.getMeasuredWidth();
			int height = last.getMeasuredHeight();

			if (width == 0) {
				width = measureItemWidth(last, entry.contact);
			}
			if (height == 0) {
				height = itemHeight;
			}

			int remainingSpace = getAvailableWidth(resources.getConfiguration().orientation) - (pos.x + width);
			if (remainingSpace < requiredWidth) {
				return new Point(0, pos.y + height + itemHeightMargin);
			}
			return new Point(pos.x + width + itemWidthMargin, pos.y);
		}
		return new Point(0, 0);
	}
	
	public void addRecipient(TTTalkContent.Contact recipient) {
		// Duplicates are detected with Contact.equals; a duplicate only shows a toast.
		if (containsRecipient(recipient)) {
			Toast.makeText(this.getContext(), R.string.edittext_recipient_duplicate_recipient,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (Logger.DEBUG)
			Logger.debug(TAG, "addRecipient - add recipient, recpt=" + recipient.getDisplayName());
		TextView recipientItem = new TextView(getContext());
		recipientItem.setSingleLine(true);
		recipientItem.setTextSize(itemTextSize);
		recipientItem.setTextColor(itemTextColor);
		recipientItem.setGravity(Gravity.CENTER);
		recipientItem.setEllipsize(TextUtils.TruncateAt.END);
		recipientItem.setBackgroundResource(R.drawable.bg_recipient);
		recipientItem.setText(recipient.getDisplayName());
		recipientItem.setOnClickListener(itemClickListener);

		recipientsLayout.addView(recipientItem, new ViewGroup.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The new view has not been measured, so its width comes from the text.
		int width = measureItemWidth(recipientItem, recipient);
		// Must run before items.add below, so the position is computed relative to the previous
		// chip and not to this one.
		Point currentPos = computeNextPosition(width, recipientItem.getHeight());
		recipientItem.setTag(new RecipientItem(recipient, currentPos));

		placeInput(currentPos, currentPos.x + measureItemWidth(recipientItem, recipient));

		// Replaces the plain params used in addView with RelativeLayout params that carry the
		// computed margins.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(recipientItem.getLayoutParams());
		margin.setMargins(currentPos.x, currentPos.y, 0, 0);
		recipientItem.setLayoutParams(new RelativeLayout.LayoutParams(margin));
		items.add(recipientItem);
		// Once a chip exists the hint is cleared, unless skipHint asked to keep it for this one
		// call.
		if (skipHint) {
			skipHint = false;
		} else {
			inputEditText.setHint("");

		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// resources stays null until this runs, and the layout methods dereference it. The view
		// therefore has to come from XML inflation before recipients are added.
		resources = getResources();

		editerMargin = (int) resources.getDimension(R.dimen.edittext_recipient_editer_width_margin);
		itemTextMargin = (int) resources.getDimension(R.dimen.edittext_recipient_item_text_margin);
		itemHeight = (int) resources.getDimension(R.dimen.edittext_recipient_item_height);
		itemWidthMargin = (int) resources.getDimension(R.dimen.edittext_recipient_item_width_margin);
		itemHeightMargin = (int) resources.getDimension(R.dimen.edittext_recipient_item_height_margin);
		horizontalMargin = (int) resources.getDimension(R.dimen.edittext_recipient_horizontal_margin);
		// setTextSize(float) interprets this value in scaled pixels.
		itemTextSize = resources.getInteger(R.integer.edittext_recipient_item_text_size);
		int r = 220;
		int g = 220;
		int b = 220;

		itemTextColor = Color.rgb(r, g, b);
		altColor = Color.rgb(240, 240, 240);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Disabling collapses the chips unless the summary is already shown. Enabling only shows
		// the button and does not expand the summary.
		if (!enabled) {
			if (!summaryShown) {
				setShortDisplayMode(true);
			}
			openContactsButton.setVisibility(View.INVISIBLE);
		} else {
			openContactsButton.setVisibility(View.VISIBLE);
		}
		inputEditText.setEnabled(enabled);
	}
	

	public void setHintText(String hintMessage) {
		// Kept so that the summary prefix and the restored hint can use it later.
		this.hintText = hintMessage;
		this.inputEditText.setHint(hintMessage);
	}
	
		
	public void setShortDisplayMode(boolean compress) {
		if (compress) {
			// Reuses the focus-loss path, so the field collapses only when at least one chip
			// exists.
			focusListener.onFocusChange(inputEditText, false /* hasFocus */);
		} else {
			// Focus is requested before the text is cleared; gaining focus leaves the focus
			// listener's state untouched.
			if (summaryShown) {
				summaryShown = false;
				recipientsLayout.setVisibility(View.VISIBLE);
				updateLayoutMargin(false);
				inputEditText.requestFocus();
				inputEditText.setText(""); // remove the summary text
			}
		}
	}
	
	/**
	 * 檢測收人者列表中是否有已存在的收件者
	 */
	public boolean containsRecipient(TTTalkContent.Contact newRecipient) {
		// Linear search using Contact.equals.
		boolean recptExists = false;
		for (TextView item : items) {
			RecipientItem entry = getItemTag(item);
			if (newRecipient.equals(entry.contact)) {
				recptExists = true;
				break;
			}
		}
		
		return recptExists;
	}
	
	/**
	 * 刪除收人者
	 */
	public void removeLastRecipient() {
		Point pos;
		TextView last = getLastItemView();
		if (last != null) {
			removeItemView(last);
		}
		
		if (!isItemsEmpty()) {
			TextView lastObj = getLastItemView();
			RecipientItem entry = getItemTag(lastObj);
			pos = entry.position;
			placeInput(pos, pos.x + lastObj.getMeasuredWidth());
		} else {
			placeInput(new Point(0, 0), 0);
		}
	}
	
	/**
	 * 重新佈局收件者列表
	 * @param item
	 */
	public void removeRecipientAndRelayout(TextView item) {
		Point pos;
		if (!isItemsEmpty()) {
			removeItemView(item);
			if (!isItemsEmpty()) {
				TextView prevObj = null;

				for (TextView candidate : items) {
					pos = computeItemPosition(prevObj, candidate);
					RecipientItem entry = getItemTag(candidate);
					entry.position = pos;
					
					ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(candidate.getLayoutParams());
					margin.setMargins(pos.x, pos.y, 0, 0);
					candidate.setLayoutParams(new RelativeLayout.LayoutParams(margin));
					prevObj = candidate;
				}

				TextView last = getLastItemView();
				if (last != null) {
					RecipientItem entry = getItemTag(last);
					pos = entry.position;
					placeInput(pos, pos.x + last.getMeasuredWidth());
				}
			} else {
				placeInput(new Point(0, 0), 0);
			}
		}
	}
	/**
	 * 刪除已被選取的收件者
	 */
	public void removeSelectedRecipients() {
		Point pos;
		if (!isItemsEmpty()) {
			// Iterates over a copy because removing from items while looping over it would throw
			// ConcurrentModificationException.
			TextView[] array = items.toArray(new TextView[0]);
			for (TextView candidate : array) {
				RecipientItem entry = getItemTag(candidate);
				if (entry.selected) {
					removeItemView(candidate);
				}
			}
			if (!isItemsEmpty()) {
				TextView prevObj = null;

				for (TextView candidate : items) {
					pos = computeItemPosition(prevObj, candidate);
					RecipientItem entry = getItemTag(candidate);
					entry.position = pos;

					ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(candidate.getLayoutParams());
					margin.setMargins(pos.x, pos.y, 0, 0);
					candidate.setLayoutParams(new RelativeLayout.LayoutParams(margin));
					prevObj = candidate;
				}

				TextView last = getLastItemView();
				if (last != null) {
					RecipientItem entry = getItemTag(last);
					pos = entry.position;
					placeInput(pos, pos.x + last.getMeasuredWidth());
				}
			} else {
				placeInput(new Point(0, 0), 0);
			}
		}
		
	}
	// ================= Getter and Setter =========================
	public void setHintText(int resourceId) {
		this.hintText = getContext().getString(resourceId);;
		this.inputEditText.setHint(hintText);
	}
	
	/**
	 * Tag data kept on each recipient view
	 */
	private static class RecipientItem {
		public RecipientItem(TTTalkContent.Contact contact, Point position) {
			this.contact = contact;
			this.position = position;
			this.selected = false;
		}
		public TTTalkContent.Contact contact;
		public Point position;
		public boolean selected;
	}
	
	private RecipientItem getItemTag(TextView item) {
		return (RecipientItem) item.getTag();
	}
	
	private boolean isItemsEmpty() {
		return items.isEmpty();
	}
		
	public String getEditTextInputText() {
		// Lower-cased with the default locale.
		return inputEditText.getText().toString().toLowerCase();
	}
	
	public EditText getInputText() {
		return inputEditText;
	}

	public void setExternalTextWatcher(TextWatcher watcher) {
		externalTextWatcher = watcher;
	}

	public void setOnClickEmailRecipientListener(RecipientListener _listener){
		this.listener = _listener;
	}
	
	public void setVisibilityBtnAddRecipient(int visibilityType) {
		// Overrides the visibility that setEnabled last chose.
		openContactsButton.setVisibility(visibilityType);
	}
	
	public void clearInput() {
		inputEditText.setText("");
	}
	
	public boolean hasNoRecipients() {
		return isItemsEmpty();
	}
	
}
