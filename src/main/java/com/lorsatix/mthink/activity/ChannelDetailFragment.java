/*
 * Shows the detail screen for one channel and lets the user subscribe to it or unsubscribe from
 * it. newInstance puts the channel id into the arguments, onCreate looks the channel up in the
 * shared ContentStore, and onCreateView fills the views from that Channel. The subscribe button
 * starts one of three requests, each behind a loading dialog, and all three report to
 * subscribeCallback, which tells them apart by call id 0 (subscribe) or 1 (unsubscribe). On
 * success the callback updates the Channel, the button text and the ChatConnection, then tells the
 * ChannelDetailListener when the user answers the confirmation dialog.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.ui.ViewFinder;

import app.dialog.BaseDialog;
import app.dialog.ChannelLoginDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.settings.AppConfig;
import app.settings2.SettingsStore;

public class ChannelDetailFragment extends ChatBaseFragment {
	
	private ChannelDetailListener listener = null;
	private LayoutInflater inflater = null;
	private Activity activity = null;
	private View titleBackground = null; 
	private TextView titleText = null;
	private Button titleLeftButton = null;
	private Button titleRightButton = null;
	
	private ImageView channelPhotoImage = null; 
	private TextView channelNameText = null; 
	private TextView channelDescText = null; 
	private TextView channelStateText = null; 
	
	private TextView subscribeText = null;
	private Button subscribeButton = null;
	private Button reportButton = null;
	
	/**
	 * Holds the login dialog for type 10 channels from when it is shown until it is dismissed;
	 * subscribeCallback closes it only after a successful request, so on failure it stays open.
	 */
	private ChannelLoginDialog confirmDialog = null;
	
	/**
	 * Non-null only while a loading dialog is showing, because every dismiss listener sets it back
	 * to null; subscribeCallback checks it before dismissing.
	 */
	private BaseDialog loadingDialog = null; // loading

	private ContentStore channelStore = ContentStore.getInstance();
	private ChatConnection channelManager = null;
	
	private RequestManager glideManager = null;
	/**
	 * Handle of the most recently started subscribe or unsubscribe request; each new request
	 * overwrites it, and onDestroy hands it to TaskUtils.cancelInterrupting.
	 */
	private HttpRequests.HttpTaskAsync requestHandle = null;
	
	private String channelId = null;
	private Channel channel = null;
	
	/**
	 * The id is stored in the argument Bundle under the same key that onCreate reads, so it is
	 * still there when the framework recreates the fragment.
	 */
	public static ChannelDetailFragment newInstance(String channelId) {
		Bundle args = new Bundle();
        args.putString("tttalk_fragment_channel_id", channelId);
        
        ChannelDetailFragment fragment = new ChannelDetailFragment();
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public int getInvalidId() {
		// Fixed value for this class; ChannelListFragment returns 12.
		return 11;
	}
	
	/**
	 * State 0 shows closed and any other value shows opened, so state 1 and state 5 both read as
	 * opened.
	 */
	private void updateStateText(int state) {
		if (state == 0) {
			channelStateText.setText(R.string.channel_state_closed);
		}
		else {
			channelStateText.setText(R.string.channel_state_opened);
		}
	}
	
	/**
	 * When the state is 0 the subscribed flag is ignored and the text always reads unsubscribed.
	 */
	private void updateSubscribeText(int state, boolean subscribed) {
		if (state == 0) {
			subscribeText.setText(R.string.channel_unsubscribed);
		}
		else {
			if (subscribed) {
				subscribeText.setText(R.string.channel_subscribed);
			}
			else {
				subscribeText.setText(R.string.channel_unsubscribed);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cached for use in dialogs, requests and toasts, including from the callbacks below.
		activity = getActivity();
		
		Bundle args = getArguments();
        channelId = args.getString("tttalk_fragment_channel_id");
        if (Logger.enabled) {
        	Logger.debug("ChannelDetailFragment", "onCreate - mChannelId =" + channelId);
        }
        
        // If the store has no such channel, the method returns early and channelManager and
        // glideManager stay null. onCreateView then only sets up the title bar.
        channel = channelStore.getChannel(channelId);
        if (channel == null) {
        	return;
        }

        channelManager = ChatConnection.getInstance(activity);
     	glideManager = ImageLoader.requestManagerFor(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.channel_detail_fragment, container, false);
		
		this.inflater = inflater;
		
		titleBackground = ViewFinder.findChildView(contentView, R.id.title_background);
		titleText = (TextView) ViewFinder.findChildView(contentView, R.id.title_title_text);
		titleLeftButton = (Button) ViewFinder.findChildView(contentView, R.id.title_left_button);
		titleRightButton = (Button) ViewFinder.findChildView(contentView, R.id.title_right_button);
		titleRightButton.setVisibility(View.INVISIBLE);
		titleLeftButton.setOnClickListener(clickListener);
		titleText.setText(SettingsStore.getInstance(activity).getSectionChannel());
		// Without a channel only the title bar is wired, and the channel view fields stay null.
		if (channel == null) {
			return contentView;
		}
		
		channelPhotoImage = (ImageView) ViewFinder.findChildView(contentView, R.id.channel_photo_image);
		channelNameText = (TextView) ViewFinder.findChildView(contentView, R.id.channel_name_text);
		channelDescText = (TextView) ViewFinder.findChildView(contentView, R.id.channel_desc_text);
		channelStateText = (TextView) ViewFinder.findChildView(contentView, R.id.channel_state_text);
		subscribeText = (TextView) ViewFinder.findChildView(contentView, R.id.subscribe_text);
		subscribeButton = (Button) ViewFinder.findChildView(contentView, R.id.btn_subscribe);
		reportButton = (Button) ViewFinder.findChildView(contentView, R.id.btn_report);
		subscribeButton.setOnClickListener(clickListener);
		reportButton.setOnClickListener(clickListener);
		
		// Made visible only when AppConfig reports the notification sound as enabled; otherwise
		// the button keeps the visibility the layout gives it.
		if (AppConfig.UserSettings.isNotificationSoundEnabled()){
			reportButton.setVisibility(View.VISIBLE);			
		}

		// glideManager is non-null here, because onCreate sets it whenever the channel was found.
		ImageLoader.displayUserThumbOnError(glideManager, ServerApis.resolveUrl(channel.photoUrl), channelPhotoImage);
		channelNameText.setText(channel.name);
		channelDescText.setVisibility(View.GONE);
		updateStateText(channel.state);
		updateSubscribeText(channel.state, channel.subscribed);
		
		// Closed channels hide the button. For open channels of type 30 the button only shows the
		// current state in blue and is disabled. All other open channels get the opposite action,
		// so state 1, subscribed and type 5 shows the unsubscribe label.
		if (channel.state == 0) {
			subscribeButton.setVisibility(View.INVISIBLE);
		}
		else {
    		if (channel.subscribed) {
    			if (channel.type == 30) {
					subscribeButton.setText(R.string.channel_subscribed);
					subscribeButton.setTextColor(getResources().getColor(R.color.color_blue_text));
					subscribeButton.setEnabled(false);
    			}
    			else {
					subscribeButton.setText(R.string.action_unsubscribe);
    			}
    		}
    		else {
    			if (channel.type == 30) {
					subscribeButton.setText(R.string.channel_unsubscribed);
					subscribeButton.setTextColor(getResources().getColor(R.color.color_blue_text));
					subscribeButton.setEnabled(false);
    			}
    			else {
					subscribeButton.setText(R.string.action_subscribe);    			
    			}
    		}  
    		
    		subscribeButton.setVisibility(View.VISIBLE);
		}
		return contentView;
	}
	
	public void setListener(ChannelDetailListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}		

	@Override
	public void onDestroy() {
		super.onDestroy();
		// requestHandle is null if no request was ever started.
		TaskUtils.cancelInterrupting(requestHandle);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
    /**
     * One listener serves the title back button, the subscribe button and the report button, and
     * branches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	final int vid = v.getId();
        	if (vid == R.id.title_left_button) {
    			if (listener != null) {
    				listener.onClose(ChannelDetailFragment.this);
    			}
        	}
        	else if (vid == R.id.btn_subscribe) {
    			// The id is copied into a final local so the anonymous dialog listener can use it.
    			final String channelId = channel.id;
    			if (!channel.subscribed) {
    				// Type 10 channels ask for a username and password first; the request is sent
    				// only from onLogin, with call id 0 so the callback treats it as a subscribe.
    				if (channel.type == 10) {
    		            confirmDialog = ChannelLoginDialog.create(activity, new ChannelLoginDialog.ChannelLoginListener() {
    		                @Override
    		                public void onLogin(DialogInterface dlg, String username, String password) {
    		    				loadingDialog = LoadingDialogFactory.create(activity);
    		    				loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		    					@Override
    		    					public void onDismiss(DialogInterface dialog) {
    		    						loadingDialog = null;
    		    					}
    		    		    	});
    		    				loadingDialog.show();
    		    				
    		    				requestHandle = ServerApis.subscribeChannel(activity, 
    		    						0, channelId, username, password, subscribeCallback);
    		                }
    		            });
    		            confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    		                @Override
    		                public void onDismiss(DialogInterface dlg) {
    		                	confirmDialog = null;
    		                }
    		            });
    		            confirmDialog.show();
    				}
    				else {
    					// Subscribe
        				loadingDialog = LoadingDialogFactory.create(activity);
        				loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
        					@Override
        					public void onDismiss(DialogInterface dialog) {
        						loadingDialog = null;
        					}
        		    	});
        				loadingDialog.show();
        				
        				// Also uses call id 0; subscribeCallback treats both subscribe paths the
        				// same way.
        				requestHandle = ServerApis.subscribeChannelById(activity, 
        						0, channelId, subscribeCallback);
    				}				
    			}
    			else {
    				// Unsubscribe
    				final String memberId = AppConfig.DeviceInfo.getEmail();
    				
    				loadingDialog = LoadingDialogFactory.create(activity);
    				loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
    					@Override
    					public void onDismiss(DialogInterface dialog) {
    						loadingDialog = null;
    					}
    		    	});
    				loadingDialog.show();
    				
    				// Call id 1 is how subscribeCallback tells that an unsubscribe finished; the
    				// device email is sent as the member id.
    				requestHandle = ServerApis.unsubscribeChannel(activity, 
    						1, memberId, channelId, subscribeCallback);
    			}
        	}
        	else if (vid == R.id.btn_report) {
				final String email = AppConfig.DeviceInfo.getEmail();

				// Asks for confirmation first. Only the positive button sends the request, with
				// the device email, and the outcome is shown as a toast.
				DialogHelper.create(activity, 4278190335L,
						R.string.app_report_info, new DialogHelper.DialogClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									ServerApis.fetchBadgeCount(activity, 0,
											email, new UploadCallback() {
												@Override
												public ResponseBase parseResponse(int callId, String respCode,
																				  String respJson) {
													return null;
												}

												@Override
												public void onStart(int callId, String tag) {

												}

												@Override
												public void onSuccess(int action, String tag, ResponseBase response) {
													Toast.makeText(activity, R.string.app_report_info_success, Toast.LENGTH_SHORT).show();
												}

												@Override
												public void onFailure(int action, int respCode, ErrorResponse errorResponse) {
													Toast.makeText(activity, R.string.error_network_invalid_reponse, Toast.LENGTH_SHORT).show();
												}
											});

								}
								// The dialog is dismissed whichever button was pressed.
								dialog.dismiss();
							}
						}).show();
			}
        }		
    };
    
    /**
     * Shared by all three requests. parseResponse turns the body into a StatusResponse, which
     * onSuccess casts back.
     */
    private UploadCallback subscribeCallback = new UploadCallback() {
		@Override
		public ResponseBase parseResponse(int callId, String respCode, String respJson) {
			return ResponseBase.create(StatusResponse.class, respJson);
		}
		
		@Override
		public void onStart(int callId, String tag) {
		}

		@Override
		public void onSuccess(int callId, String tag, ResponseBase response) {
			// The null check covers a loading dialog that was already dismissed and whose listener
			// cleared the field.
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			final StatusResponse resp = (StatusResponse) response;
			// The request counts as successful only when the response is not failed and also
			// reports success; any other result falls through to the generic error dialog.
			if (!resp.isFailed() && resp.isSuccess()) {
				if (callId == 0) {
					channel.setSubscribed(activity, true);
					
					DialogHelper.create(activity, 4278190080L,
							R.string.channel_subscribed_done, new DialogHelper.DialogClickListener(){
				    			@Override
								public void onClick(DialogInterface dialog, int which) {
				    				dialog.dismiss();
				    				if (listener != null) {
				    					listener.onSubscribed(ChannelDetailFragment.this, channelId);
				    				}
								}
				    }).show();
				}
				else if (callId == 1) {
					channel.setSubscribed(activity, false);
					
					DialogHelper.create(activity, 4278190080L,
							R.string.channel_unsubscribed_done, new DialogHelper.DialogClickListener(){
				    			@Override
								public void onClick(DialogInterface dialog, int which) {
				    				dialog.dismiss();
				    				if (listener != null) {
				    					listener.onUnsubscribed(ChannelDetailFragment.this, channelId);
				    				}
								}
				    }).show();
				}		
				
				// update button
    			updateSubscribeText(channel.state, channel.subscribed);
        		// After setSubscribed the flag holds the new state, so the button offers the
        		// reverse action, for example unsubscribe right after a subscribe.
        		if (channel.subscribed) {
        			subscribeButton.setText(R.string.action_unsubscribe);
        		}
        		else {
        			subscribeButton.setText(R.string.action_subscribe);    			
        		}
        		
        		// Passes the changed Channel to ChatConnection so that it sees the new
        		// subscription.
        		channelManager.updateChannel(channel);
        		
        		// Closes the login dialog, which stays open after onLogin, once the subscribe has
        		// succeeded.
        		if (confirmDialog != null) {
        			confirmDialog.dismiss();
        		}
			}
			else {
				// Errors while building or showing the dialog are logged rather than thrown out of
				// the callback.
				try {
	        		DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
	            }
	            catch (Exception e) {
	            	Logger.error("ChannelDetailFragment", "onHttpSendSuccess - [requestChannel Subscribe|Unsubscribe] Exception=" + e.getMessage(), e);
	            }
			}
		}

		@Override
		public void onFailure(int callId, int respCode, ErrorResponse error) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			try {
        		// Shows the message that came in the ErrorResponse.
        		DialogHelper.create(activity, 4278190080L, error.message, null).show();
            }
            catch (Exception e) {
            	Logger.error("ChannelDetailFragment", "onHttpSendSuccess - [requestChannel Subscribe|Unsubscribe] Exception=" + e.getMessage(), e);
            }
		}
    };
	
	/**
	 * Implemented by the host: onClose for the back button, and the other two after the user
	 * answers the success dialog.
	 */
	public interface ChannelDetailListener {
		void onClose(ChannelDetailFragment fragment);
		void onSubscribed(ChannelDetailFragment fragment, String channelId);
		void onUnsubscribed(ChannelDetailFragment fragment, String channelId);
	}
}
