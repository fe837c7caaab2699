/*
 * Edits an existing feed comment. onCreate uses the ids from the arguments bundle that newInstance
 * fills to load the comment from the shared ContentStore and wrap it in a CommentEdit request.
 * onCreateView then fills the tag-aware input and the image preview from that comment, and one
 * click listener handles close, image removal, image picking and submission. A picked photo comes
 * back through onActivityResult, is saved in the background and becomes the tag of attachedLayout;
 * that tag and the layout's visibility together decide which attachment the update carries.
 * Submission goes through ServerApis.updateComment, whose callback parses the response, applies it
 * and hands the resulting comment to the EditListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;

import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.FeedCommentUpdateResponse;
import app.response.ResponseBase;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.settings.AppConfig;
import app.settings.AppConfig.DeviceInfo;
import app.tags.TagParser;
import app.util.AppUtils;
import app.util.InputUtils;
import debug.Logger;

public class FeedDetailCommentEditFragment extends ChatBaseFragment {

	/**
	 * Host callbacks: onClose for the close and cancel buttons, onUpdateFailed for the comment
	 * taken from a non-failed update response.
	 */
	public interface EditListener {
		public void onClose(FeedDetailCommentEditFragment sender);
		public void onUpdateFailed(FeedDetailCommentEditFragment sender, FeedComment comment);
	}
	
	private EditListener listener = null;
	
	private Activity activity = null;
	private LayoutInflater inflater = null;
	
	private View titleView = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	
	private EditTextTagCompose commentInput = null;
	private Button attachImageButton = null;
	private View attachedLayout = null;
	private ImageView attachedImage = null;
	private Button doneButton = null;
	private Button cancelButton = null;
	
	/**
	 * Loaded in onCreate; request is built from it and is changed in place with the new text and
	 * attachment on each submit.
	 */
	private FeedComment comment = null;
	private ServerApis.CommentEdit request = null;
	private String commentId = null;
	private String groupId = null;
	private ContentStore contentStore = ContentStore.getInstance();
	
	private RequestManager imageManager = null;
	
	/**
	 * One listener for every clickable view; it branches on the view id set in the layout.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			if(viewId == R.id.title_left_button) {
				if(listener != null) {
					listener.onClose(FeedDetailCommentEditFragment.this);
				}
			}
			else if(viewId == R.id.attached_image) {
				// Tapping the preview removes the attachment: the slide-out starts, the attachment
				// is released and the tag is cleared right away, so a submit during the animation
				// finds a null tag and sends no new image.
				setAttachVisible(false);
				FeedAttachImage attachInfo = (FeedAttachImage)attachedLayout.getTag();
				if(attachInfo != null) {
					attachInfo.release();
				}
				attachedLayout.setTag(null);
			}
			else if(viewId == R.id.btn_attch_image) {
				try {
					// Request code 1 is the case handled in onActivityResult.
					pickSinglePhoto(1);
				}
				catch(ActivityNotFoundException e) {
					Logger.warn("FeedDetailCommentEditFragment", "pickPhotoFromCallery - ActivityNotFoundException");
				}
			}
			else if(viewId == R.id.btn_edit_done) {
				final String userId = DeviceInfo.getEmail();
				
				String content = commentInput.getTagText();
				// Blocks the submit only when both the text is empty and no attachment is showing;
				// text alone or an image alone is enough.
				if(android.text.TextUtils.isEmpty(content)
					&& (attachedLayout.getVisibility() != View.VISIBLE)) {
					DialogHelper.create(activity, 4278190080L, R.string.feed_compose_message_empty, null).show();
					return;
				}

				// Not cancelable, so the user cannot leave it; only onSuccess or onFailure
				// dismisses it.
				final BaseDialog progress = LoadingDialogFactory.create(activity);
				progress.setCancelable(false);
				progress.show();
				
				String inputImagePath = null;
				// With the preview showing, only an attachment without a url is sent as a new
				// image, for example one picked in onActivityResult, which sets no url; a shown
				// attachment that has a url sends null. With the preview hidden and an original
				// image url present, that url is passed on as inputImagePath.
				if(attachedLayout.getVisibility() == View.VISIBLE) {
					FeedAttachImage attached = (FeedAttachImage)attachedLayout.getTag();
					if((attached != null)
						&& TextUtils.isEmpty(attached.url)) {
						request.setAttachImage(attached);
					}
					else {
						request.setAttachImage((FeedAttachImage)null);
					}
				}
				else {
					if(comment.hasAttachImage()
						&& !TextUtils.isEmpty(comment.getAttachImage().url)) {
						inputImagePath = comment.getAttachImage().url;
					}
				}
				
				// The same text goes both into the raw content field and through setTagText.
				request.content = content;
				request.setTagText(content);

				ServerApis.updateComment( activity
						, 0
						, userId
						, inputImagePath
						, request
						, new UploadCallback() {
					
					@Override
					public void onStart(int requestCode, String filePath) {
					}
					
					@Override
					public void onSuccess(int requestCode, String filePath, ResponseBase response) {
						progress.dismiss();
						
						// A failed response that still arrives here only dismisses the progress
						// dialog; no message is shown.
						if(!response.isFailed()) {
							final FeedCommentUpdateResponse res = (FeedCommentUpdateResponse)response;
							if(listener != null) {
								listener.onUpdateFailed(FeedDetailCommentEditFragment.this, res.comment);
							}							
						}
					}
					
					@Override
					public void onFailure(int requestCode, int errorCode, ErrorResponse errorInfo) {
						progress.dismiss();
						
						try {
							// Any exception while building or showing the error dialog is logged
							// rather than thrown from the callback.
							DialogHelper.create(activity, 4278190080L, errorInfo.message, null).show();
						}
						catch(Exception e) {
							Logger.warn("FeedDetailCommentEditFragment", "onHttpSendSuccess - [requestFeedCommentUpdate] Exception=" + e);
						}
					}
					
					@Override
					public ResponseBase parseResponse(int requestCode, String url, String responseBody) {
						// Parses the body against the same request and, if it did not fail,
						// applies it with the activity as context before returning it.
						final FeedCommentUpdateResponse res = (FeedCommentUpdateResponse)(new FeedCommentUpdateResponse(request).parse(responseBody));
						if(!res.isFailed()) {
							res.apply(activity);
						}
						return res;
					}
				});
			}
			else if(viewId == R.id.btn_edit_cancel) {
				if(listener != null) {
					listener.onClose(FeedDetailCommentEditFragment.this);
				}
			}
		}
	};
	
	/**
	 * Must run on the freshly inflated layout before any field below is used; the right title
	 * button is hidden because done and cancel live in the body.
	 */
	private void initViews(View parent) {
		titleView = ViewFinder.findChildView(parent, R.id.layout_title);
		titleBackground = ViewFinder.findChildView(titleView, R.id.title_background);
		titleText = (TextView)ViewFinder.findChildView(titleView, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleView, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleView, R.id.title_right_button);
		
		leftButton.setOnClickListener(clickListener);
		rightButton.setVisibility(View.INVISIBLE);
		
		leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

		// The title is tinted with the group's palette color only when the group id was given and
		// is found in the store; otherwise the layout's background stays.
		if(groupId != null) {
			final GroupInfo group = contentStore.getGroup(groupId);
			if(group != null) {
				final int paletteColor = AppConfig.paletteColor(group.colorIndex);
				titleBackground.setBackgroundColor(paletteColor);
			}
		}

		titleText.setText(R.string.action_edit);
		
		attachImageButton = (Button)ViewFinder.findChildView(parent, R.id.btn_attch_image);
		attachImageButton.setOnClickListener(clickListener);
		
		commentInput = (EditTextTagCompose)ViewFinder.findChildView(parent, R.id.edit_comment_input);
		
		attachedLayout = ViewFinder.findChildView(parent, R.id.layout_image_attached);
		attachedImage = (ImageView)ViewFinder.findChildView(parent, R.id.attached_image);
		attachedImage.setOnClickListener(clickListener);
		
		doneButton = (Button)ViewFinder.findChildView(parent, R.id.btn_edit_done);
		cancelButton = (Button)ViewFinder.findChildView(parent, R.id.btn_edit_cancel);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
	}
	
	public static FeedDetailCommentEditFragment newInstance(String groupId, String feedCommentId) {
		final Bundle args = new Bundle();
		args.putString("tttalk_fragment_group_id", groupId);
		args.putString("tttalk_fragment_feed_comment_id", feedCommentId);
		
		final FeedDetailCommentEditFragment result = new FeedDetailCommentEditFragment();
		result.setArguments(args);

		return result;
	}
	
	/**
	 * Returns at once if the preview is already in the asked state, so repeated calls do not
	 * restart animations. When hiding, GONE is set only when the slide-out ends, so the layout
	 * still reports VISIBLE until then.
	 */
	private void setAttachVisible(boolean visible) {
		if(visible) {
			if(attachedLayout.getVisibility() == View.VISIBLE) {
				return;
			}
			
			attachedLayout.setVisibility(View.VISIBLE);
			
			final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_from_bottom);
			attachedLayout.startAnimation(animation);
		}
		else {
			if(attachedLayout.getVisibility() != View.VISIBLE) {
				return;
			}
			
			final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_to_bottom);
			animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					attachedLayout.setVisibility(View.GONE);
				}
			});
			attachedLayout.startAnimation(animation);
		}
	}
	
	@Override
	public boolean isAutoRefreshEnabled() {
		// Hides the keyboard as a side effect while attached and always returns true.
		if(isAdded()) {
			InputUtils.hideKeyboard(activity, commentInput);
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picks are ignored, so the current attachment stays.
		if(resultCode != Activity.RESULT_OK) {
			return;
		}
		
		switch(requestCode) {
		case 1:
			final Uri imageUri = data.getData();
			if(imageUri != null) {
				// Saving the picked image runs off the main thread; onPostExecute then builds an
				// attachment from only the local file fields, with no url, which is how the done
				// button tells it is new.
				AsyncTask<Void, Void, FileLoader.FileImage> savePhoto = new AsyncTask<Void, Void, FileLoader.FileImage>() {
				
					@Override
					protected void onPostExecute(FileLoader.FileImage result) {
						// A null result leaves the preview and its tag unchanged.
						if(result != null) {
							final FeedAttachImage attach = new FeedAttachImage();
							attach.name = result.name;
							attach.size = result.size;
							attach.width = result.width;
							attach.height = result.height;
							attach.path = result.path;
							
							final String imageUri = attach.getImageUri();
							final ImageView imageView = attachedImage;
							ImageLoader.displayImage(imageManager, imageUri, imageView);

							attachedLayout.setTag(attach);
							setAttachVisible(true);
						}
					}

					@Override
					protected FileLoader.FileImage doInBackground(
							Void... params) {
						return FileLoader.saveFeedPhoto(imageUri);
					}
					
				};
				
				AppUtils.executeTask(savePhoto, new Void[0]);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		// Glide manager bound to this fragment's lifecycle, used for both the original and picked
		// previews.
		imageManager = ImageLoader.requestManagerFor(this);
		
		final Bundle args = getArguments();
		
		commentId = args.getString("tttalk_fragment_feed_comment_id");
		groupId = args.getString("tttalk_fragment_group_id");
		comment = contentStore.getFeedComment(commentId);
		
		request = new ServerApis.CommentEdit(comment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.feed_detail_comment_edit_fragment, parent, false);
		this.inflater = inflater;
		
		initViews(result);
		
		final TagParser parser = new TagParser();
		// Stored content is turned into badge spans for the tag editor; getTagText turns the
		// edited text back on submit.
		final Spanned string = parser.toBadgeSpanned(comment.content);
		commentInput.setText(string);
		
		if(comment.hasAttachImage()) {
			final FeedAttachImage accessory = comment.getAttachImage();
			if(accessory != null) {
				final String imageUri = accessory.getImageUri();
				final ImageView imageView = attachedImage;
				
				ImageLoader.displayImage(imageManager, imageUri, imageView);
				attachedLayout.setTag(accessory);
				setAttachVisible(true);
			}
		}
		else {
			// No image: hidden at once without the slide-out, so setAttachVisible(true) later
			// animates it in.
			attachedLayout.setVisibility(View.GONE);
		}
		
		commentInput.requestFocus();
		
		// The keyboard is shown 300 ms after focusing the input, once the view has been posted.
		commentInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputUtils.showKeyboard(activity, commentInput, null);
			}
		}, 300L);
		
		return result;
	}

	@Override
	public int getInvalidId() {
		return 3;
	}
	
	/**
	 * Without a listener, close, cancel and a finished update only affect this fragment's own
	 * views and dialogs.
	 */
	public void setEditListener(EditListener listener) {
		this.listener = listener;
	}
}
