/*
 * Shows a full-width panel at the bottom of the screen. Callers fill it by adding views into an
 * inner container. showAbove sizes the panel to the space left below a given line view and shows
 * it at the bottom of the root view. Before showing, it saves that height in SettingsStore as the
 * keypad height, and only writes it when the height has changed.
 */
package app.ui.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import app.settings2.SettingsStore;

import app.util.DisplayUtils;

import com.lorsatix.mthink.hywu.R;

import debug.Logger;

public class AttachPopup {
	private PopupWindow popupWindow;
	private LayoutInflater inflater;
	private Context context;
	private View panelView;
	/**
	 * Inner container for caller content; setContentView only appends, so removeAllViews must come
	 * first to swap the content.
	 */
	private ViewGroup panelContainer;

	public AttachPopup(Context context) {
		this.inflater = null;

		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.context = context;
		this.panelView = inflater.inflate(R.layout.popup_panel, null);
		
		this.panelContainer = (ViewGroup)this.panelView.findViewById(R.id.layout_panel);
		popupWindow = new PopupWindow(panelView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setFocusable(true);
		popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
	}

	 public void setContentView(View view)
	{
		// addView rejects a view that already has a parent, so a view must be detached from any
		// other layout before it is passed in.
		this.panelContainer.addView(view);
	}

	public void setOnDismissListener(OnDismissListener listener)
	{
		this.popupWindow.setOnDismissListener(listener);

	}
	
	public void removeAllViews()
	{
		this.panelContainer.removeAllViews();
	}
	
	public void dismiss() {
		this.popupWindow.dismiss();
	}

	public boolean isShowing()
	{
		return this.popupWindow.isShowing();
	}
	
	/**
	 * The panel height is the screen height minus the bottom edge of line; with a 1920px screen, a
	 * line top of 1000 and a line height of 100, the panel is 820px high.
	 */
	public void showAbove(View root, View line) {

		Resources r = context.getResources();
		SettingsStore settings = SettingsStore.getInstance(context);
        Rect frame = new Rect();
        root.getGlobalVisibleRect(frame);        
        int heightLcd = DisplayUtils.getScreenHeightPixels(r);
        
        
        Rect frame2 = new Rect();
		line.getGlobalVisibleRect(frame2);
        // Fill the space below the given line
        int heightPopup = heightLcd - (frame2.top + line.getMeasuredHeight());
        
        if(Logger.fileLogging)
            Logger.debug("PopupPanel", "show - PopupPanel heightPopup=" + heightPopup + ", heightLcd" + heightLcd + ", line.top=" + frame2.top + ", line.height=" + line.getMeasuredHeight());
        
		// If the line reaches or passes the bottom of the screen, the panel falls back to 200dp.
		if (heightPopup <= 0) {
			heightPopup = DisplayUtils.dpToPx(200.0f);
		}
		
		// The height is committed only when it differs from the stored value, which avoids a
		// preference write on every show.
		if(settings.getKeypadHeight() != heightPopup)
		{
			SharedPreferences.Editor editor = settings.edit();
			settings.setKeypadHeight(editor, heightPopup);
			settings.commitEditor(editor);
		}
		        
		popupWindow.setAnimationStyle(android.R.style.Animation_InputMethod);
		// The window has a background drawable set just below, so a tap outside the panel can
		// dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ffededed")));

		popupWindow.setHeight(heightPopup);
		// The panel is anchored to the bottom of root's window with no offset, so it fills exactly
		// the computed space.
		popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
	}
}
