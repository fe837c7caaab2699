/*
 * Shows a list of ActionMenuItem entries in a popup window and reports the tapped entry to a
 * listener. The constructor inflates the popup layout once and wraps it in a focusable,
 * outside-touchable PopupWindow that both show methods reuse. show(View) docks the list at the
 * bottom-left, as wide as the anchor, with position-based row backgrounds and a cancel button.
 * show(View, int) opens a 160dp list near the anchor's top edge with plain rows and no cancel
 * button. Items added with addItem are bound to the list when show builds its adapter, and a tap
 * calls the listener and then posts a dismiss.
 */
package app.ui.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.util.DisplayUtils;

import com.lorsatix.mthink.hywu.R;

import debug.Logger;

import java.util.ArrayList;

public class ActionMenu {
	/**
	 * Created once in the constructor; every show call reconfigures and reopens this same window.
	 */
	private PopupWindow popupWindow;
	/**
	 * The adapters built in show receive this same list object, not a copy.
	 */
	private ArrayList<ActionMenuItem> items;
	/**
	 * While this is null, tapping a row neither notifies anyone nor closes the popup.
	 */
	private ActionMenuListener listener;
	private LayoutInflater inflater;
	private Context context;
	private int layoutResId;
	private View contentView;

	public interface ActionMenuListener {
		void onItemSelected(ActionMenu sender, ActionMenuItem item);
	}

	public ActionMenu(Context context) {
		this.items = new ArrayList<ActionMenuItem>();
		this.inflater = null;
		this.listener = null;

		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		context.getResources();
		this.layoutResId = R.layout.popup_menu;

		this.context = context;
		// Inflated without a parent; both show methods look up the list, the cancel button and the
		// panel inside this view.
		this.contentView = inflater.inflate(R.layout.popup_menu, null);
		// The WRAP_CONTENT width is only a starting value, because each show method sets its own
		// width.
		popupWindow = new PopupWindow(contentView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);
		// Keeps the soft keyboard from being attached to this focusable popup.
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		popupWindow.setOutsideTouchable(true);
	}

	public void addItem(ActionMenuItem item) {
		this.items.add(item);
	}

	/**
	 * Same as setListener; either one replaces any earlier listener.
	 */
	public void setOnMenuItemSelectedListener(ActionMenuListener listener) {
		setListener(listener);
	}

	public void setListener(ActionMenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Passed straight to the window, so it affects the next time the popup is laid out or shown.
	 */
	public void setHeight(int height) {
		popupWindow.setHeight(height);
	}

	public void dismiss() {
		// Any exception from the window's dismiss is logged and swallowed, so callers, including
		// the posted runnables, never see it.
		try {
			this.popupWindow.dismiss();
		} catch (Exception e) {
			Logger.warn("MTHINK", "dismiss - Exception=" + e.getMessage(), e);
		}
	}
	
	/**
	 * Row adapter for show(View). Each row's background depends on its position in the list.
	 */
	private class ItemAdapter extends BaseAdapter {

		private ArrayList<ActionMenuItem> items;

		public ItemAdapter(ArrayList<ActionMenuItem> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ActionMenuItem item = items.get(position);
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_list_popup_menu, null);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.menu_item_text);
			// With a null or empty title the int id goes to TextView.setText(int), which reads it
			// as a string resource id, so an untitled item's id must name a string resource.
			if (item != null) {
				if (!TextUtils.isEmpty(item.title))
					text.setText(item.title);
				else
					text.setText(item.id);
			}
		    // Recycled rows keep their old background, so every branch sets one; with 3 items size
		    // is 2, giving position 0 top, 1 middle and 2 bottom.
		    if(items.size() == 1)
			{
				convertView.setBackgroundResource(R.drawable.item_list_selector_single);
			}
			else
			{
				int size = items.size() - 1;
				if(position == 0)
					convertView.setBackgroundResource(R.drawable.item_list_selector_top);
				else if(position == size)
					convertView.setBackgroundResource(R.drawable.item_list_selector_bottom);
				else
					convertView.setBackgroundResource(R.drawable.item_list_selector_middle);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	/**
	 * Row adapter for show(View, int): left-aligned text, 10dp side padding, one background for
	 * every row.
	 */
	private class PlainItemAdapter extends BaseAdapter {

		private ArrayList<ActionMenuItem> items;

		public PlainItemAdapter(ArrayList<ActionMenuItem> items) {
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ActionMenuItem item = items.get(position);
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.item_list_popup_menu, null);
			}
			TextView text = (TextView) convertView
					.findViewById(R.id.menu_item_text);
			if (item != null) {
				if (!TextUtils.isEmpty(item.title))
					text.setText(item.title);
				else
					text.setText(item.id);
			}
		    
			// Gravity and padding are set on every call because a recycled row may come from
			// anywhere in the list.
			text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			text.setPadding(DisplayUtils.dpToPx(10.0f), 0, DisplayUtils.dpToPx(10.0f), 0);
			
			// The selector goes on the TextView itself, so every row looks the same whatever its
			// position.
			text.setBackgroundResource(R.drawable.item_list_selector_menu_popup);
			
			return convertView;
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	public void show(View view) {
		Resources r = context.getResources();
		Drawable modelMaskDrawable = r
				.getDrawable(R.color.color_black);
		// Alpha 60 out of 255 makes the black mask roughly 24 percent opaque.
		modelMaskDrawable.setAlpha(60);
		popupWindow.setBackgroundDrawable(modelMaskDrawable);
		popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		// The width copies the anchor's measured width, so the anchor must already have been
		// measured or the width is 0.
		popupWindow.setWidth(view.getMeasuredWidth());
		// The window opens before the list gets its adapter; the rows are filled in right after it
		// appears.
		popupWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.LEFT, 0, 0);

		ListView list = (ListView) contentView.findViewById(R.id.list_view);
		// A fresh adapter is built on each show, so items added since the last show appear.
		list.setAdapter(new ActionMenu.ItemAdapter(this.items));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					ActionMenuItem item = (ActionMenuItem) parent
							.getItemAtPosition(position);
					if (item != null) {
						listener.onItemSelected(ActionMenu.this, item);
						// Dismiss is posted instead of called here, so the listener runs first and
						// the window closes after the current click handling returns.
						contentView.post(new Runnable() {
							@Override
							public void run() {
								ActionMenu.this.dismiss();
							}
						});
					}
				}
			}
		});

		Button btn_cancel = (Button) contentView
				.findViewById(R.id.btn_cancel_button);
		// The cancel button is optional in this layout path; it only posts a dismiss and never
		// calls the listener.
		if (btn_cancel != null) {
			btn_cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					view.post(new Runnable() {
						@Override
						public void run() {
							ActionMenu.this.dismiss();
						}
					});
				}
			});
		}
	}

	public void show(View view, int gravity) {
		Resources r = context.getResources();
		Rect frame = new Rect();
		view.getGlobalVisibleRect(frame);
		Drawable modelMaskDrawable = r
				.getDrawable(R.color.color_black);
		modelMaskDrawable.setAlpha(60);
		popupWindow.setBackgroundDrawable(modelMaskDrawable);
		popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		popupWindow.setWidth(DisplayUtils.dpToPx(160.0f));
		
		int screenHeightPixels = DisplayUtils.getScreenHeightPixels(r);
		// Estimated list height is the row height dimension, truncated to int, times the item
		// count; for example, 48px rows and 5 items give 240.
		int listHeight = (int)(r.getDimension(R.dimen.item_list_menu_popup_height)) * items.size();
		// With a 1920px screen and an anchor top of 1800, only 120px remain, which is less than
		// 240, so y becomes 1800 - 120 = 1680; otherwise the list starts 5dp below the anchor's
		// top.
		if((screenHeightPixels - frame.top) < listHeight)
			popupWindow.showAtLocation(view, gravity | Gravity.TOP, DisplayUtils.dpToPx(5.0f), frame.top - listHeight / 2);
		else
			popupWindow.showAtLocation(view, gravity | Gravity.TOP, DisplayUtils.dpToPx(5.0f), frame.top + DisplayUtils.dpToPx(5.0f));

		View v = contentView.findViewById(R.id.layout_popup_menu);
		// These paddings are raw pixels, not dp.
		v.setPadding(2, 1, 1, 2);
		
		ListView list = (ListView) contentView.findViewById(R.id.list_view);
		// Dividers are a colour drawable, 1 pixel high.
		list.setDivider(r.getDrawable(R.color.color_divider));
		list.setDividerHeight(1);
		
		list.setAdapter(new ActionMenu.PlainItemAdapter(this.items));
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (listener != null) {
					ActionMenuItem item = (ActionMenuItem) parent
							.getItemAtPosition(position);
					if (item != null) {
						listener.onItemSelected(ActionMenu.this, item);
						contentView.post(new Runnable() {
							@Override
							public void run() {
								ActionMenu.this.dismiss();
							}
						});
					}
				}
			}
		});
		Button btn_cancel = (Button) contentView
				.findViewById(R.id.btn_cancel_button);
		// Here the button is hidden without a null check, so the layout must contain
		// btn_cancel_button for this overload.
		btn_cancel.setVisibility(View.GONE);
	}

	
	/**
	 * An immutable menu entry whose title, when null or empty, is replaced in the row by the id.
	 */
	public static class ActionMenuItem {

		public final int id;

		public final String title;

		public ActionMenuItem(int id) {
			this.id = id;
			this.title = null;
		}

		public ActionMenuItem(int id, String title) {
			this.id = id;
			this.title = title;
		}
	}
}
