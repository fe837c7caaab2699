/*
 * Row for one attached file on a compose screen. After inflation it binds its icon, name and size
 * views and forwards taps on the delete button and on the selector area to a single listener. Each
 * call passes the row itself, so one listener can serve many rows and tell which was tapped. The
 * owner fills the text fields directly.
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

public class ItemComposeAttachFile extends RelativeLayout {
	public View fileIcon = null;
	public TextView fileNameText = null;
	public TextView fileSizeText = null;
	public Button deleteButton = null;
	
	private AttachFileListener attachFileListener = null;
	
	public ItemComposeAttachFile(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		fileIcon = ViewFinder.findChildView(this, R.id.file_icon);
		fileNameText = (TextView)ViewFinder.findChildView(this, R.id.file_name_text);
		fileSizeText = (TextView)ViewFinder.findChildView(this, R.id.file_size_text);
		
		deleteButton = (Button)ViewFinder.findChildView(this, R.id.btn_delete_attached);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made before a listener is set are ignored.
				if(null != attachFileListener) {
					attachFileListener.onDeleteClick(ItemComposeAttachFile.this);
				}
			}
		});
		
		final View layoutSelector = ViewFinder.findChildView(this, R.id.layout_selector);
		
		layoutSelector.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(null != attachFileListener) {
					attachFileListener.onSelectClick(ItemComposeAttachFile.this);
				}
			}
		});
	}
	
	public void setOnAttachFileListener(AttachFileListener listener) {
		attachFileListener = listener;
	}
	
	/**
	 * Implemented by the screen that owns the rows; the row itself neither removes nor replaces
	 * anything, that is left to these callbacks.
	 */
	public interface AttachFileListener {
		void onDeleteClick(ItemComposeAttachFile item);
		void onSelectClick(ItemComposeAttachFile item);
	}
}
