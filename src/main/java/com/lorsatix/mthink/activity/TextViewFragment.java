/*
 * Shows the full text of a chat file message in a scrollable preview. onCreate looks up the
 * message by topic and message id in the shared content store and keeps it only when it is a file
 * message. onCreateView builds the title bar and a loading overlay, then after 250 ms either
 * starts LoadChatTask or shows an error dialog. The task reads the text from the local file when
 * the message is downloaded; otherwise it fetches the text over HTTP, saves a copy and records
 * that copy's path on the message. When the task finishes, the text is shown, the overlay is
 * removed, and the listener hears of a selection or a close.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialog.DialogHelper;
import app.http.ServerApis;
import debug.Logger;
import app.util.AppUtils;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TextViewFragment extends ChatBaseFragment {
	
	/**
	 * Callbacks to the host: onClose fires from the close button and from either error dialog,
	 * while onSelect fires only after text was loaded from an already downloaded local file.
	 */
	public interface PreviewListener {
		public void onSelect(TextViewFragment fragment, String topic, long fileId, String path);
		public void onClose(TextViewFragment fragment);
	}
	
	private PreviewListener listener = null;
	
	private Activity activity = null;
	private LayoutInflater inflater = null;
	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
	
	private View titleView = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private ViewGroup statusContainer = null;
	private View loadingView = null;
	
	private ScrollView scrollView = null;
	private TextView previewText = null;
	
	private String topic = null;
	private String messageId = null;
	/**
	 * Stays null unless the stored message has type 4; a null message makes the delayed step show
	 * the error dialog instead of loading.
	 */
	private TTTalkContent.ChatFileMessage message = null;
	
	/**
	 * Puts topic and message id in the arguments under the keys onCreate reads back; a fragment
	 * built without these arguments would get a null bundle from getArguments and fail on the
	 * first getString.
	 */
	public static TextViewFragment newInstance(final String topic, final String messageId) {
		Bundle bundle = new Bundle();
		bundle.putString("tttalk_fragment_chat_topic", topic);
		bundle.putString("tttalk_fragment_chat_message_id", messageId);
		TextViewFragment fragment = new TextViewFragment();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        
        Bundle bundle = this.getArguments();
        this.topic = bundle.getString("tttalk_fragment_chat_topic");
		this.messageId = bundle.getString("tttalk_fragment_chat_message_id");
		
		TTTalkContent.ChatMessage msg = this.contentStore.getMessage(this.topic, this.messageId);
		// type 4 is a file message
		if (msg != null && msg.type == 4) {
			// The cast relies on type 4 always being stored as a ChatFileMessage; any other class
			// would throw ClassCastException here.
			this.message = (TTTalkContent.ChatFileMessage) msg;
		}
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.text_view_fragment, container, false);
        this.inflater = inflater;
        
        this.titleView = ViewFinder.findChildView(view, R.id.layout_title);
        this.titleView.setVisibility(View.VISIBLE);
		
		this.titleBackground = ViewFinder.findChildView(this.titleView, R.id.title_background);
		this.titleText = (TextView) ViewFinder.findChildView(this.titleView, R.id.title_title_text);
		this.leftButton = (Button) ViewFinder.findChildView(this.titleView, R.id.title_left_button);
		this.rightButton = (Button) ViewFinder.findChildView(this.titleView, R.id.title_right_button);
		
		this.leftButton.setOnClickListener(this.closeClickListener);
		
		this.rightButton.setVisibility(View.INVISIBLE);
		this.titleText.setText(R.string.chatt_preview_view_all);
		this.leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
		
		this.previewText = (TextView) ViewFinder.findChildView(view, R.id.text_preview_text);
		this.statusContainer = (ViewGroup) ViewFinder.findChildView(view, R.id.container_status);
		
		// Inflated without a parent, so full-size layout params are set by hand before adding; it
		// covers the status container until onPostExecute removes it.
		this.loadingView = this.inflater.inflate(R.layout.layout_loading, null);
		this.loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		this.statusContainer.addView(this.loadingView);
		
		this.scrollView = (ScrollView) ViewFinder.findChildView(view, R.id.scroll_view);
		// Posting through the scroll view runs the check on the UI thread after 250 ms, so the
		// task is started and any dialog is shown from the main thread.
		this.scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (message != null) {
					new LoadChatTask().execute();
				} else {
					DialogHelper.create(
							activity, 
							4278190080L, 
							R.string.error_load_error,
							new DialogHelper.DialogClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (listener != null) {
										listener.onClose(TextViewFragment.this);
									}
								}
							}
					).show();
				}
			}
		}, 250L);
		
        return view;
    }
	
	public void setListener(final PreviewListener listener) {
    	this.listener = listener;
    }
	
	@Override
	public int getInvalidId() {
		return 15;
	}
	
	private View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onClose(TextViewFragment.this);
			}
		}
	};
	
	/**
	 * Produces the decoded text, or null on any exception; onPostExecute treats null as a load
	 * failure.
	 */
	private class LoadChatTask extends AsyncTask<Void, Void, String> {
		private int responseCode = 200;
		/**
		 * True only for the local-file branch, and gates the onSelect callback.
		 */
		private boolean fromLocal = false;
	  	
	  	@Override
	  	protected String doInBackground(Void... params) { 
			try {
				this.fromLocal = message.isDownloaded();
				// Reads the whole file into memory in 512-byte chunks and decodes it as UTF-8.
				if (this.fromLocal) {
					File localFile = FileLoader.getFileFromPath(message.localPath);
					
					BufferedInputStream bin = new BufferedInputStream(new FileInputStream(localFile));
					ByteArrayOutputStream out = new ByteArrayOutputStream();
			        
					byte[] tmp = new byte[512];
					int readed = 0;
					while ((readed = bin.read(tmp)) != -1) {
						out.write(tmp, 0, readed);
					}
			        bin.close();
					
			        return out.toString("UTF-8");
			    } else {
					// Connect and read each time out after 2500 ms.
					// HttpURLConnection.getInputStream throws on error statuses such as 404, which
					// lands in the catch below and yields null.
					URL url = new URL(ServerApis.resolveUrl(message.url));
				  	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				  	urlConnection.setConnectTimeout(2500);
				  	urlConnection.setReadTimeout(2500);
				  	urlConnection.setUseCaches(false);
				  	urlConnection.connect();
				  	
				  	this.responseCode = urlConnection.getResponseCode();
					
					BufferedInputStream bin = new BufferedInputStream(urlConnection.getInputStream());
					ByteArrayOutputStream out = new ByteArrayOutputStream();
			        
					byte[] tmp = new byte[512];
					int readed = 0;
					while ((readed = bin.read(tmp)) != -1) {
						out.write(tmp, 0, readed);
					}
			        bin.close();
			        
			        // keep a local copy of the downloaded text
			        FileOutputStream fout = null;
			        // setLocalPath runs only after the copy is written and flushed; if writing
			        // fails, the exception skips it and also discards the downloaded text, because
			        // the outer catch returns null.
			        try {
			        	File localFile = FileLoader.generateTextPath(activity);
						fout = new FileOutputStream(localFile);
						out.writeTo(fout);
						fout.flush();
						
						message.setLocalPath(localFile.getAbsolutePath());
					} finally {
						if (fout != null) {
							fout.close();
						}
					}
			        
			        return out.toString("UTF-8");
			    }
		  	} catch (Exception e) {
		  		Logger.error("TextViewFragment", "LoadChattTask - Exception=" + e.getMessage(), e);
		  	}
			
	  		return null;
	  	}  

	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread; a download that succeeded shows its text but does not call
	    	// onSelect, because fromLocal is false.
	    	if (result != null) {
	    		if (this.fromLocal && listener != null) {
	    			listener.onSelect(TextViewFragment.this, topic, message.localId, message.localPath);
	    		}
	    		
	    		previewText.setText(result);
	    	} else {
	    		DialogHelper.create(
						activity, 
						4278190080L, 
						R.string.error_load_error,
						new DialogHelper.DialogClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (listener != null) {
									listener.onClose(TextViewFragment.this);
								}
							}
						}
				).show();
	    	}
	    	
	    	// Done on both the success and the failure branch, so the overlay never outlives the
	    	// task.
	    	statusContainer.removeView(loadingView);
	    }
	    
	    /**
	     * This no-argument overload is what the call in onCreateView resolves to, ahead of the
	     * varargs AsyncTask.execute, so the task is always started through AppUtils.executeAsync.
	     */
	    public void execute() {
	    	AppUtils.executeAsync(this, new Void[0]);
        }

	}
}
