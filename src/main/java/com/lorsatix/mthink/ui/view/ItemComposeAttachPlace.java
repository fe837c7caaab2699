/*
 * Row for an attached place on a compose screen. It binds the address text and sends delete and
 * selector taps to one listener, passing the row so the owner knows which was tapped. The owner
 * sets the address through the public field.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

public class ItemComposeAttachPlace extends RelativeLayout {
	public TextView addressText = null;
	public Button deleteButton = null;
	
	private AttachPlaceListener attachPlaceListener = null;
	
	public ItemComposeAttachPlace(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		addressText = (TextView)ViewFinder.findChildView(this, R.id.place_address_text);
		
		deleteButton = (Button)ViewFinder.findChildView(this, R.id.btn_delete_attached);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while no listener is set.
				if(null != attachPlaceListener) {
					attachPlaceListener.onDeleteClick(ItemComposeAttachPlace.this);
				}
			}
		});
		
		final View layoutSelector = ViewFinder.findChildView(this, R.id.layout_selector);
		
		layoutSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(null != attachPlaceListener) {
					attachPlaceListener.onSelectClick(ItemComposeAttachPlace.this);
				}
			}
		});
	}
	
	public void setOnAttachPlaceListener(AttachPlaceListener listener) {
		attachPlaceListener = listener;
	}
	
	/**
	 * Select and delete are reported separately. The row does nothing itself in either case, so
	 * removal from the screen is up to the listener.
	 */
	public interface AttachPlaceListener {
		void onSelectClick(ItemComposeAttachPlace item);
		void onDeleteClick(ItemComposeAttachPlace item);
	}
}
