package com.lorsatix.mthink.activity;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.progress.DonutProgress;

import app.log.Logger;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.DisplayUtils;
import state.ChatState;

/**
 * This activity shows a chat conversation. Incoming messages use the left bubble layout and the
 * user's own messages use the right layout.
 */
public class ChattActivity extends TTTalkActivity {

	private int lastSelection;
	private int pagingCount = 0;
	private ChatState chatState = null;

	private final View.OnClickListener memberClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The view's tag has to be the ChatMessage the row was bound with. Anything else fails
			// the cast.
			TTTalkContent.ChatMessage chatt = (TTTalkContent.ChatMessage) v.getTag();
			// The read-member popup opens only when there is at least one reader. The popup is
			// opened with request code 16.
			if (chatt.readCount>0) {
				MemberPopActivity.startWithChatRead(ChattActivity.this, chatt, 16);
				ChattActivity.this.memberPopOpened = true;
			}
		}
	};

	/**
	 * One row holds both the left and right bubble trees. The bind methods choose which child of
	 * one side is visible, so each bind call has to reset every sibling view on that side.
	 */
	private static class MessageViewHolder extends RecyclerView.ViewHolder {

		public View timeLineLayout,unreadLineLayout;
		public TextView timeLineText;
		public TextView userStateText;

		public View leftLayout;
		public CircleImageView userPhotoImage;
		public TextView userNameText;

		public View leftImageLayout;
		public View leftFileLayout;

		public TextView leftMessageText;

		public ImageView leftPhotoImage;
		public ImageView leftVideoIcon;

		public View leftFileIcon;
		public TextView leftFileNameText;
		public TextView leftFileSizeText;
		public TextView leftFilePreviewText;
		public View leftFilePreviewLine;
		public View leftFileIndicator;

		public TextView leftReadCountText;
		public TextView leftTimestampText;

		public View rightLayout;
		public View rightImageLayout;
		public View rightFileLayout;

		public TextView rightMessageText;

		public ImageView rightPhotoImage;
		public ImageView rightVideoIcon;

		public View rightFileIcon;
		public TextView rightFileNameText;
		public TextView rightFileSizeText;
		public TextView rightFilePreviewText;
		public View rightFilePreviewLine;
		public View rightFileIndicator;

		public TextView rightReadCountText;
		public TextView rightTimestampText;

		public DonutProgress imageUploadProgress;
		public DonutProgress fileUploadProgress;

		public ImageView sendingStateIcon;
		public Button failSendButton;


		public TTTalkContent.ChatMessage chatt;
		private ItemListener listener = null;


		public MessageViewHolder(View itemView) {
			super(itemView);

			timeLineLayout = ViewFinder.findChildView(itemView,R.id.time_line_layout);
			timeLineText = (TextView) ViewFinder.findChildView(itemView, R.id.time_line_text);

			unreadLineLayout = ViewFinder.findChildView(itemView, R.id.unread_line_layout);

			userStateText = (TextView) ViewFinder.findChildView(itemView, R.id.user_state_text);

			leftLayout = ViewFinder.findChildView(itemView,R.id.l_layout_content);
			userPhotoImage = (CircleImageView) ViewFinder.findChildView(leftLayout,R.id.user_photo_image);
			userNameText = (TextView) ViewFinder.findChildView(leftLayout, R.id.user_name_text);

			leftImageLayout = ViewFinder.findChildView(leftLayout, R.id.l_image_layout);
			leftFileLayout = ViewFinder.findChildView(leftLayout, R.id.l_file_layout);

			leftMessageText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_message_text);
			leftPhotoImage = (ImageView) ViewFinder.findChildView(leftLayout, R.id.l_chatt_photo_image);
			leftVideoIcon = (ImageView) ViewFinder.findChildView(leftLayout, R.id.l_video_play_icon);
			leftFileIcon = ViewFinder.findChildView(leftLayout, R.id.l_file_icon);
			leftFileNameText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_file_name_text);
			leftFileSizeText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_file_size_text);
			leftFilePreviewText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_file_preview_text);
			leftFilePreviewLine = ViewFinder.findChildView(leftLayout, R.id.l_file_preview_line);
			leftFileIndicator = ViewFinder.findChildView(leftLayout, R.id.l_file_ind);
			leftReadCountText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_read_count_text);
			leftTimestampText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_timestamp_text);

			rightLayout = ViewFinder.findChildView(itemView,R.id.r_layout_content);
			rightImageLayout = ViewFinder.findChildView(rightLayout, R.id.r_image_layout);
			rightFileLayout = ViewFinder.findChildView(rightLayout, R.id.r_file_layout);
			rightMessageText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_message_text);

			rightPhotoImage = (ImageView) ViewFinder.findChildView(rightLayout, R.id.r_chatt_photo_image);
			rightVideoIcon = (ImageView) ViewFinder.findChildView(rightLayout, R.id.r_video_play_icon);
			rightFileIcon = ViewFinder.findChildView(rightLayout, R.id.r_file_icon);
			rightFileNameText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_file_name_text);
			rightFileSizeText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_file_size_text);
			rightFilePreviewText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_file_preview_text);
			rightFilePreviewLine = ViewFinder.findChildView(rightLayout, R.id.r_file_preview_line);
			rightFileIndicator = ViewFinder.findChildView(rightLayout, R.id.r_file_ind);
			rightReadCountText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_read_count_text);
			rightTimestampText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_timestamp_text);

			imageUploadProgress = (DonutProgress) ViewFinder.findChildView(rightLayout, R.id.image_upload_progress);
			fileUploadProgress = (DonutProgress) ViewFinder.findChildView(rightLayout, R.id.file_upload_progress);

			sendingStateIcon = (ImageView) ViewFinder.findChildView(rightLayout, R.id.chatt_sending_state);
			failSendButton = (Button) ViewFinder.findChildView(rightLayout, R.id.chatt_btn_fail_send);

			// The indicator and retry button start INVISIBLE rather than GONE, so they keep their
			// space and the bubble does not shift when updateSendState toggles them.
			sendingStateIcon.setVisibility(View.INVISIBLE);
			failSendButton.setVisibility(View.INVISIBLE);

			// Progress is on a 0..100 scale. The text is cleared so only the ring is drawn.
			imageUploadProgress.setMax(100);
			imageUploadProgress.setProgress(0);
			imageUploadProgress.setText("");
			fileUploadProgress.setMax(100);
			fileUploadProgress.setProgress(0);
			fileUploadProgress.setText("");

			imageUploadProgress.setVisibility(View.INVISIBLE);
			fileUploadProgress.setVisibility(View.INVISIBLE);

			// Selectable text takes touch events, so these views need their own long-click
			// listeners below. A long click on the item root would not reach them.
			leftMessageText.setTextIsSelectable(true);
			rightMessageText.setTextIsSelectable(true);

			// Every click handler reads the holder's chatt field at click time rather than
			// capturing it, so it always acts on the message bound most recently. chatt must be
			// set before the view can be clicked.
			userPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onPhotoClick((ImageView)v,chatt.photoUrl);
					}
				}
			});
			userNameText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onUserClick(v,chatt.userId);
					}
				}
			});
			leftMessageText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
					// Long clicks always return true, even with no listener, so the text selection
					// menu never opens on top of the item action.
					return true;
				}
			});
			leftPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						// type 2 is an image message, anything else here is a video
						if (chatt.type==2) {
							listener.onImageClick(v, (TTTalkContent.ChatImageMessage) chatt);
						} else {
							listener.onVideoClick(v, (TTTalkContent.ChatVideoMessage) chatt);
						}
					}
				}
			});
			leftPhotoImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
					return true;
				}
			});
			leftFileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The cast assumes the file layout is visible only for file messages. Any
						// other message type here throws ClassCastException.
						listener.onFileClick(v, (TTTalkContent.ChatFileMessage) chatt);
					}
				}
			});
			leftFileLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
					return true;
				}
			});
			rightMessageText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
					return true;
				}
			});
			rightPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						// Type 2 is an image message. Every other type reaching this view is cast
						// as a video, so a new media type would need its own branch here.
						if (chatt.type==2) {
							listener.onImageClick(v, (TTTalkContent.ChatImageMessage) chatt);
						} else {
							listener.onVideoClick(v, (TTTalkContent.ChatVideoMessage) chatt);
						}
					}
				}
			});
			rightPhotoImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
					return true;
				}
			});
			rightFileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onFileClick(v, (TTTalkContent.ChatFileMessage) chatt);
					}
				}
			});
			rightFileLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
					return true;
				}
			});
		}


		// Fits the media into the bubble while keeping its aspect ratio.
		private int[] computeImageSize(int width,int height) {
			// Landscape or square media (width >= height) gets 60% of the shorter screen side and
			// portrait gets 42%, so tall pictures do not take over the screen.
			float ct = width>=height ? 0.6f : 0.42f;
			Point displaySize = DisplayUtils.displaySize;
			int targetImageWidth = (int) (Math.min(displaySize.x, displaySize.y) * ct);
			// The height cap is the width cap plus 80dp. On a 1080px short side with a density of
			// 3, a landscape image gets 648px wide and 648 + 240 = 888px tall, before the
			// AppConfig limit is applied.
			int targetImageHeight = DisplayUtils.dpToPx(80) + targetImageWidth;
			if (targetImageWidth > AppConfig.getImageWidth()) {
				targetImageWidth = AppConfig.getImageWidth();
			}
			// The height is capped by the configured image width as well, not by a separate height
			// setting, so neither side is ever larger than AppConfig.getImageWidth().
			if (targetImageHeight > AppConfig.getImageWidth()) {
				targetImageHeight = AppConfig.getImageWidth();
			}
			float imageWidth = width;
			float maxImageWidth = targetImageWidth;
			// The scale maps the source width onto the target width. If width is 0, the scale is 0
			// and the divisions below give infinity or NaN. The zero checks that follow only catch
			// results that truncate to 0.
			float scale = imageWidth / maxImageWidth;
			int scaledWidth = (int) (imageWidth / scale);
			float imageHeight = height;
			int scaledHeight = (int) (imageHeight / scale);
			// A degenerate result is replaced by an 80dp square side, so the view never gets a
			// zero layout size and still shows as a placeholder.
			if (scaledWidth==0) scaledWidth = DisplayUtils.dpToPx(80);
			if (scaledHeight==0) scaledHeight = DisplayUtils.dpToPx(80);
			// If the image is too tall, the width is shrunk by the same factor the height
			// overflows by, which keeps the aspect ratio. The returned height is then the cap
			// itself.
			if (scaledHeight > targetImageHeight) {
				scaledWidth = (int) (scaledWidth / ((float) scaledHeight / targetImageHeight));
			} else if (scaledHeight<DisplayUtils.dpToPx(100)){
				targetImageHeight = DisplayUtils.dpToPx(100);
				float fittedWidth = imageWidth/(imageHeight/targetImageHeight);
				if (fittedWidth<maxImageWidth){
					scaledWidth = (int) fittedWidth;
				}
			} else {
				targetImageHeight = scaledHeight;
			}
			// Index 0 is the width and index 1 is the height, both in pixels, ready to be written
			// into LayoutParams.
			return new int[]{scaledWidth,targetImageHeight};
		}

		/**
		 * Fills the incoming file bubble. A preview group shows a "view all" label with the
		 * preview text, and a single file shows its name and size.
		 */
		public void bindLeftFile(TTTalkContent.ChatFileMessage file) {
			leftMessageText.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.VISIBLE);
			if (!file.isPreviewGroup()) {
				leftFilePreviewText.setVisibility(View.GONE);
				leftFilePreviewLine.setVisibility(View.GONE);
				leftFileSizeText.setVisibility(View.VISIBLE);
				leftFileNameText.setText(file.fileName);
				leftFileSizeText.setText(FileLoader.formatFileSize(file.fileSize));
				if (file.isDownloaded()) {
					leftFileSizeText.setPadding(0, 0, 0, 0);
					leftFileNameText.setPadding(0, 0, 0, 0);
					leftFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
					leftFileIndicator.setVisibility(View.VISIBLE);
				} else {
					// An undownloaded file hides the indicator and reserves 12dp of right padding
					// for the download icon, so the text does not run under it.
					leftFileNameText.setPadding(0, 0, DisplayUtils.dpToPx(12), 0);
					leftFileSizeText.setPadding(0, 0, DisplayUtils.dpToPx(12), 0);

					leftFileIcon.setBackgroundResource(R.drawable.attach_ic_download);
					leftFileIndicator.setVisibility(View.GONE);
				}
			} else {
				leftFilePreviewText.setVisibility(View.VISIBLE);
				leftFilePreviewLine.setVisibility(View.VISIBLE);
				leftFileSizeText.setVisibility(View.GONE);
				leftFileNameText.setText(R.string.chatt_preview_view_all);
				leftFileSizeText.setPadding(0, 0, 0, 0);
				leftFileNameText.setPadding(0, 0, 0, 0);
				leftFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
				leftFileIndicator.setVisibility(View.VISIBLE);
			}
			// The preview text is set even when its view is GONE, so a recycled holder never shows
			// stale text once it is made visible.
			leftFilePreviewText.setText(file.previewText);
		}

		public void bindRightFile(TTTalkContent.ChatFileMessage file) {
			rightMessageText.setVisibility(View.GONE);
			rightImageLayout.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.VISIBLE);
			if (!file.isPreviewGroup()) {
				rightFilePreviewText.setVisibility(View.GONE);
				rightFilePreviewLine.setVisibility(View.GONE);
				rightFileSizeText.setVisibility(View.VISIBLE);
				rightFileNameText.setText(file.fileName);
				rightFileSizeText.setText(FileLoader.formatFileSize(file.fileSize));
				if (file.isDownloaded()) {
					rightFileSizeText.setPadding(0, 0, 0, 0);
					rightFileNameText.setPadding(0, 0, 0, 0);
					rightFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
					rightFileIndicator.setVisibility(View.VISIBLE);
				} else {
					rightFileNameText.setPadding(0, 0, DisplayUtils.dpToPx(12), 0);
					rightFileSizeText.setPadding(0, 0, DisplayUtils.dpToPx(12), 0);

					rightFileIcon.setBackgroundResource(R.drawable.attach_ic_download);
					rightFileIndicator.setVisibility(View.GONE);
				}
			} else {
				rightFilePreviewText.setVisibility(View.VISIBLE);
				rightFilePreviewLine.setVisibility(View.VISIBLE);
				rightFileSizeText.setVisibility(View.GONE);
				rightFileNameText.setText(R.string.chatt_preview_view_all);
				rightFileSizeText.setPadding(0, 0, 0, 0);
				rightFileNameText.setPadding(0, 0, 0, 0);
				rightFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
				rightFileIndicator.setVisibility(View.VISIBLE);
			}
			rightFilePreviewText.setText(file.previewText);
		}

		/**
		 * The highlighted spanned text is stored back on the message, so the message object
		 * carries the last keyword it was bound with.
		 */
		public void bindLeftText(TTTalkContent.OutgoingMessage chatt,String highlight) {
			leftImageLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			leftMessageText.setVisibility(View.VISIBLE);
			// Empty or null text is set to "" explicitly, so a recycled view does not keep the
			// previous message's text.
			if (!TextUtils.isEmpty(chatt.text)) {
				chatt.spannedText =  AppUtils.highlightKeyword(highlight, chatt.text);
				leftMessageText.setText(chatt.spannedText);
			} else {
				leftMessageText.setText("");
			}
		}

		public void bindRightText(TTTalkContent.OutgoingMessage chatt,String highlight) {
			rightImageLayout.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightMessageText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(chatt.text)) {
				chatt.spannedText =  AppUtils.highlightKeyword(highlight, chatt.text);
				rightMessageText.setText(chatt.spannedText);
			} else {
				rightMessageText.setText("");
			}
		}

		/**
		 * The media bubble is sized before the image is requested, so the loader draws into the
		 * final bounds and the list row does not jump when the image arrives.
		 */
		public void bindLeftImage(RequestManager rm,TTTalkContent.ChatImageMessage image) {
			leftMessageText.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.VISIBLE);
			// The play icon is set INVISIBLE for images, because a recycled holder may last have
			// shown a video.
			leftVideoIcon.setVisibility(View.INVISIBLE);
			int[] imsz1 = computeImageSize(image.width,image.height);
			ViewGroup.LayoutParams param = leftPhotoImage.getLayoutParams();
			param.width = imsz1[0];
			param.height = imsz1[1];
			leftPhotoImage.setLayoutParams(param);
			ImageLoader.displayColorOrImage(rm,image.getImageUrl(), leftPhotoImage);
		}

		public void bindRightImage(RequestManager rm,TTTalkContent.ChatImageMessage image) {
			rightMessageText.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightImageLayout.setVisibility(View.VISIBLE);
			rightVideoIcon.setVisibility(View.INVISIBLE);
			int[] imsz1 = computeImageSize(image.width,image.height);
			ViewGroup.LayoutParams param = rightPhotoImage.getLayoutParams();
			param.width = imsz1[0];
			param.height = imsz1[1];
			rightPhotoImage.setLayoutParams(param);
			ImageLoader.displayColorOrImage(rm,image.getImageUrl(), rightPhotoImage);
		}

		public void bindLeftPlainText(TTTalkContent.OutgoingMessage chatt) {
			leftImageLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			leftMessageText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(chatt.text)) {
				leftMessageText.setText(chatt.text);
			} else {
				leftMessageText.setText("");
			}
		}

		public void bindRightPlainText(TTTalkContent.OutgoingMessage chatt) {
			rightImageLayout.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightMessageText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(chatt.text)) {
				rightMessageText.setText(chatt.text);
			} else {
				rightMessageText.setText("");
			}
		}

		public void bindLeftVideo(RequestManager rm,TTTalkContent.ChatVideoMessage video) {
			leftMessageText.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.VISIBLE);
			leftVideoIcon.setVisibility(View.VISIBLE);
			int[] imsz1 = computeImageSize(video.width,video.height);
			ViewGroup.LayoutParams param = leftPhotoImage.getLayoutParams();
			param.width = imsz1[0];
			param.height = imsz1[1];
			leftPhotoImage.setLayoutParams(param);
			ImageLoader.displayColorOrImage(rm,video.getVideoUrl(), leftPhotoImage);
		}

		public void bindRightVideo(RequestManager rm,TTTalkContent.ChatVideoMessage video) {
			rightMessageText.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightImageLayout.setVisibility(View.VISIBLE);
			rightVideoIcon.setVisibility(View.VISIBLE);
			int[] imsz1 = computeImageSize(video.width,video.height);
			ViewGroup.LayoutParams param = rightPhotoImage.getLayoutParams();
			param.width = imsz1[0];
			param.height = imsz1[1];
			rightPhotoImage.setLayoutParams(param);
			ImageLoader.displayColorOrImage(rm,video.getVideoUrl(), rightPhotoImage);
		}

		/**
		 * Only upload messages are handled. For anything else, a warning is logged and nothing
		 * changes.
		 */
		private void showUploadProgress(TTTalkContent.ChatUploadMessage chatt,int progress) {
			if (!chatt.isUpload()) {
				Logger.warn("ChattActivity","showUploadProgress - chatt is not ChattUpload");
				return;
			}
			// Send state 3 means the upload is running and the ring is shown. Any other state
			// hides the ring. The progress value comes from the message, so the progress argument
			// is not used.
			if (chatt.sendState==3) {
				// Image and video uploads use the ring over the right image layout, and everything
				// else uses the file ring. The choice depends on which layout is currently
				// visible, so it must run after the bind call.
				if (isRightVisible()) {
					if (imageUploadProgress.getVisibility()!=View.VISIBLE) {
						imageUploadProgress.setVisibility(View.VISIBLE);
					}
					imageUploadProgress.setProgress(chatt.getUploadProgress());
				} else {
					if (fileUploadProgress.getVisibility()!=View.VISIBLE) {
						fileUploadProgress.setVisibility(View.VISIBLE);
					}
					fileUploadProgress.setProgress(chatt.getUploadProgress());
				}
			} else {
				if (isRightVisible()) {
					imageUploadProgress.setVisibility(View.GONE);
				} else {
					fileUploadProgress.setVisibility(View.GONE);
				}
			}
		}

		// Shows the sending indicator or the retry button depending on the send state.
		public void updateSendState(TTTalkContent.ChatMessage chatt) {
			// States 0, 3 and 4 show the sending indicator, 1 hides both views, and 2 and 5 offer
			// the retry button. Any other value leaves both views as they were.
			switch (chatt.sendState) {
				case 0:
				case 3:
				case 4:{
					failSendButton.setVisibility(View.INVISIBLE);
					sendingStateIcon.setVisibility(View.VISIBLE);
				}break;
				case 1:{
					failSendButton.setVisibility(View.INVISIBLE);
					sendingStateIcon.setVisibility(View.INVISIBLE);
				}break;
				case 2:{
					failSendButton.setVisibility(View.VISIBLE);
					sendingStateIcon.setVisibility(View.INVISIBLE);
				}break;
				case 5: {
					failSendButton.setVisibility(View.VISIBLE);
					sendingStateIcon.setVisibility(View.INVISIBLE);
				}break;
			}
		}

		public void setUnreadVisible(boolean show) {
			if (show) {
				unreadLineLayout.setVisibility(View.VISIBLE);
			} else {
				unreadLineLayout.setVisibility(View.GONE);
			}
		}
		public void bindTime(boolean showTime,long time) {
			if (showTime) {
				timeLineLayout.setVisibility(View.VISIBLE);
				timeLineText.setText(AppUtils.formatTime(itemView.getContext(), time));
			} else {
				timeLineLayout.setVisibility(View.GONE);
			}
		}

		public void bindUserState(TTTalkContent.OutgoingMessage stateMessage) {
			userStateText.setText(stateMessage.text);
		}

		public void updateUploadProgress(int progress) {
			// This cast requires the bound message to be an upload message. The progress is stored
			// on the message first, so refreshUploadProgress can restore it after the view is
			// rebound.
			TTTalkContent.ChatUploadMessage upload = (TTTalkContent.ChatUploadMessage) this.chatt;
			upload.setUploadProgress(progress);
			showUploadProgress(upload,progress);
		}

		public void setUploadProgressVisibility(int visible) {
			if (isRightVisible()) {
				imageUploadProgress.setVisibility(visible);
			} else {
				fileUploadProgress.setVisibility(visible);
			}
		}

		/**
		 * The right image layout being visible means the outgoing row holds an image or video
		 * rather than a file.
		 */
		private boolean isRightVisible() {
			return rightImageLayout.getVisibility()==View.VISIBLE;
		}

		private void refreshUploadProgress(TTTalkContent.ChatUploadMessage chatt) {
			showUploadProgress(chatt, chatt.getUploadProgress());
		}


		/**
		 * The match is by messageId only. A holder with no message or no id never matches. The
		 * argument must be non-null when the held id is set.
		 */
		public boolean isSameChatt(TTTalkContent.ChatMessage chatt) {
			return this.chatt!=null && this.chatt.messageId!=null && this.chatt.messageId.equals(chatt.messageId);
		}

		/**
		 * A null listener is allowed and turns every click into a no-op. Long clicks are still
		 * consumed.
		 */
		public void setItemListener(ItemListener l) {
			this.listener = l;
		}

		public interface ItemListener {
			void onPhotoClick(ImageView v,String photoUrl);
			void onImageClick(View v, TTTalkContent.ChatImageMessage img);
			void onFileClick(View v, TTTalkContent.ChatFileMessage fil);
			void onItemLongClick(View v,TTTalkContent.ChatMessage chatt);
			void onVideoClick(View v, TTTalkContent.ChatVideoMessage video);
			void onUserClick(View v,String userId);
		}

	}

}
