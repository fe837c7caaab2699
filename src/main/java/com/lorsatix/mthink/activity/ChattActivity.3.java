package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.ImageViewer;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ChatFileMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatImageMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ChatVideoMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContentRepository;
import com.lorsatix.mthink.store.TTTalkContent.OutgoingMessage;
import com.lorsatix.mthink.store.TTTalkContent.UploadEvent;
import com.lorsatix.mthink.store.TTTalkContent.UserProfile;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.UiListView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import ui.adapter.ListAdapterBase;
import app.dialog.DialogHelper;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.UploadCallback;
import log.LogConfig;
import log.Logger;
import popup.AppMenu;
import popup.AttachPopup;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.profile.ChatMessageSender;
import app.profile.ProfileViewer;
import app.profile.ServiceRegistry;
import settings.AppConfig;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class ChattActivity extends TTTalkActivity {

	private Button sendButton;
	private LayoutInflater inflater = null;
	private SlidingPageStack chatPanel = null;
	private View anchorView = null;
	private Button attachButton1 = null;
	private View editPanel = null;
	UiListView chatListView = null;
	private Button attachButton2 = null;
	private View bottomPanel = null;
	private ImageView attachImage = null;
	private EditTextInputChatt chatInput = null;
	private AttachPopup keyboardHelper = null;
	private ViewGroup extraPanel = null;

	ChatRoom chatRoom = null;
	private int pendingCount = 0;
	ListAdapterBase messageAdapter = null;
	private ListAdapterBase memberAdapter = null;

	final ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();

	final ContentRepository chatStore = ContentRepository.getInstance();
	private RequestManager glideManager = null;
	private final ImageLoader.BitmapPool imageLoadCallback = new ImageLoader.BitmapPool();

	private final ServiceRegistry eventRegistry = ServiceRegistry.getInstance();

	private NotificationController fileHelper = null;
	final String currentUserId = AppConfig.DeviceInfo.getEmail();
	private String searchKeyword = null;
	private long conversationId = TTTalkActivity.lastId;
	private HttpRequests.HttpTaskAsync makeRoomTask = null;

	private final View.OnClickListener memberClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ChatMessage message = (ChatMessage) view.getTag();
			// The read-member popup opens only while some members have not read the message.
			if (message.unreadCount > 0) {
				MemberPopActivity.startWithChatRead(ChattActivity.this, message, 16);
				memberPopOpened = true;
			}
		}
	};

	private final MessageViewHolder.ItemListener messageEventListener = new MessageViewHolder.ItemListener() {
		@Override
		public void onPhotoClick(ImageView imageview, String userId) {
			UserProfile user = chatStore.findUser(userId);
			if (user == null) {
				Logger.warn("ChattActivity", "onClickUser - user is NULL!!!");
				return;
			}

			// The profile opens only when a bitmap for the user's photo is available; otherwise
			// the tap is ignored.
			Bitmap bitmap = imageLoadCallback.getOrCreateBitmap(userId, imageview);
			if (bitmap != null) {
				ProfileViewer viewer = ProfileViewer.getInstance();
				viewer.attach(ChattActivity.this);
				viewer.openProfile(glideManager, imageview, bitmap, user);
			}
		}

		@Override
		public void onItemLongClick(final View anchor, final ChatMessage message) {
			int direction = 5;

			// Type 1 messages are treated as OutgoingMessage and get copy plus the optional delete
			// and report items; every other type offers delete only.
			if (message.messageType == 1) {
				final OutgoingMessage outgoing = (OutgoingMessage) message;

				AppMenu menu = new AppMenu(ChattActivity.this);
				menu.addItem(
						new AppMenu.OptionItem(R.string.action_copy));
				// Delete is offered only when user settings do not restrict it; report only when
				// reporting is enabled.
				if (!AppConfig.UserSettings.isDeleteRestricted()) {
					menu.addItem(
							new AppMenu.OptionItem(R.string.action_delete));
				}
				if (AppConfig.UserSettings.isReportEnabled()) {
					menu.addItem(
							new AppMenu.OptionItem(R.string.action_report_chat));
				}

				menu.setOnSelectListener(new AppMenu.OptionSelectListener() {
					@Override
					public void onSelected(AppMenu menu, AppMenu.OptionItem option) {
						try {
							int title = option.titleRes;
							if (title == R.string.action_copy) {
								// In debug mode Copy shows the message id and timestamp in a
								// dialog instead of touching the clipboard.
								if (LogConfig.debugMode) {
									String detailInfo = "messageid=" + message.messageId + ", mTimeStamp=" + message.timeStamp;
									DialogHelper.createTextDialog(ChattActivity.this,
											4278190080L,
											detailInfo, null).show();
								} else {
									ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData pasteData = ClipData.newPlainText("Text label", outgoing.getText());
									clip.setPrimaryClip(pasteData);
								}
							} else if (title == R.string.action_delete) {
								// The stored message is deleted first, then the in-memory list and
								// adapter, so the list never shows a message that is gone from the
								// store.
								outgoing.delete(ChattActivity.this);
								messages.remove(message);
								messageAdapter.notifyDataSetChanged();
							} else if (title == R.string.action_report_chat) {
								DialogHelper.createDialog(ChattActivity.this, 4278190335L,
										R.string.app_report_info, new DialogHelper.DialogClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (which == Dialog.BUTTON_POSITIVE) {
													ServerApis.requestReport(ChattActivity.this,
															0,
															currentUserId,
															new UploadCallback() {
																@Override
																public void onStart(int taskId, String url) {
																}

																@Override
																public void onSuccess(int taskId, String url, ResponseBase response) {
																	Toast.makeText(ChattActivity.this,
																			R.string.app_report_info_success,
																			Toast.LENGTH_SHORT).show();
																}

																@Override
																public void onFailure(int taskId, int statusCode, ErrorResponse errorResponse) {
																	Toast.makeText(ChattActivity.this,
																			R.string.error_network_invalid_reponse,
																			Toast.LENGTH_SHORT).show();
																}

																@Override
																public ResponseBase parseResponse(int taskId, String response, String contentType) {
																	return null;
																}
															});
												}

												// The report dialog is dismissed whatever button was
												// pressed; the report request is sent only on the
												// positive button.
												dialog.dismiss();
											}
										}).show();
							}

						} catch (Exception e) {
							Logger.error("ChattActivity", "onLongClick.onSelected - menu selected, Exception=" + e.getMessage(), e);
						}
					}
				});

				// The menu opens in direction 5 for the current user's own messages and 3 for
				// others', matching the side the bubble is drawn on.
				if (!currentUserId.equals(message.senderId)) {
					direction = 3;
				}
				menu.show(anchor, direction);
			} else {
				AppMenu menu = new AppMenu(ChattActivity.this);
				menu.addItem(
						new AppMenu.OptionItem(R.string.action_delete));

				menu.setOnSelectListener(new AppMenu.OptionSelectListener() {
					@Override
					public void onSelected(AppMenu menu, AppMenu.OptionItem option) {
						try {
							int title = option.titleRes;
							if (title == R.string.action_delete) {
								message.delete(ChattActivity.this);
								messages.remove(message);
								messageAdapter.notifyDataSetChanged();
							}

						} catch (Exception e) {
							Logger.error("ChattActivity", "onLongClick.onSelected - menu selected, Exception=" + e.getMessage(), e);
						}
					}
				});

				if (!currentUserId.equals(message.senderId)) {
					direction = 3;
				}
				menu.show(anchor, direction);
			}
		}

		@Override
		public void onImageClick(View view, ChatImageMessage message) {
			try {
				ImageView imageview = (ImageView) view;
				// The full viewer starts from the thumbnail bitmap; with no bitmap it is not
				// opened and the case is only logged.
				Bitmap bitmap = imageLoadCallback.getOrCreateBitmap(message.getImageKey(), imageview);
				if (bitmap != null) {
					ImageViewer viewer = ImageViewer.getInstance();
					viewer.attach(ChattActivity.this);
					viewer.show(imageview, bitmap, messages, message, thumbnailProvider);
				} else {
					if (Logger.debugEnabled || Logger.traceEnabled) {
						Logger.warn("ChattActivity", "onClickPhoto - thumbnail is NULL");
					}
				}
			} catch (Exception e) {
				Logger.error("ChattActivity", "onClickPhoto - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onVideoClick(View view, final ChatVideoMessage videoFile) {
			if (!AppConfig.UserSettings.isDownloadEnabled()) {
				DialogHelper.createDialog(ChattActivity.this, 4278190080L,
						R.string.download_disable_message, null).show();
				return;
			}

			// storage permission is only requested on API 23 to 32
			if (Build.VERSION.SDK_INT < 33) {
				if (Build.VERSION.SDK_INT >= 23) {
					// When the permission is missing this only starts the request and returns; the
					// granted callback does nothing, so the user must tap the video again after
					// granting.
					if (!Permissions.b(ChattActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						Permissions.Options options = new Permissions.Options();
						String permission_content = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
						options.c(getResources().getString(R.string.permission_title));
						options.d(getResources().getString(R.string.settings_title));
						options.b(permission_content);
						Permissions.check(ChattActivity.this, permissionList, null,
								options, new PermissionHandler() {
							@Override
							public void onGranted() {
								return;
							}
						});
						return;
					}
				}
			}
			try {
				String realPath = videoFile.getVideoPath();
				String ext = FileLoader.getExtension(videoFile.fileName);
				// getExtension may return the extension with its dot, so it is stripped to build a
				// MIME type such as "video/mp4" from "clip.mp4".
				ext = ext.replace(".", "");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(realPath), "video/" + ext);
				// Any failure here, including no app for the MIME type, is caught and only logged,
				// so the user sees nothing.
				startActivity(intent);
			} catch (Exception e) {
				Logger.error("ChattActivity", "onClickVideo - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onFileClick(View view, final ChatFileMessage chatFile) {
			// Text files stay viewable when downloads are disabled, because they open in the
			// in-app TextViewFragment rather than being saved.
			if (!AppConfig.UserSettings.isDownloadEnabled() && !chatFile.isTextFile()) {
				DialogHelper.createDialog(ChattActivity.this, 4278190080L,
						R.string.download_disable_message, null).show();
				return;
			}

			// storage permission is only requested on API 23 to 32
			if (Build.VERSION.SDK_INT < 33) {
				if (Build.VERSION.SDK_INT >= 23) {
					// As with video, a missing permission only triggers the request; the tap has
					// to be repeated once it is granted.
					if (!Permissions.b(ChattActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						Permissions.Options options = new Permissions.Options();
						String permission_content = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
						options.c(getResources().getString(R.string.permission_title));
						options.d(getResources().getString(R.string.settings_title));
						options.b(permission_content);
						Permissions.check(ChattActivity.this, permissionList, null,
								options, new PermissionHandler() {
									@Override
									public void onGranted() {
										return;
									}
								});
						return;
					}
				}
			}

			// Text files are shown in-app on the sliding page stack, and closing the fragment
			// routes through onBackPressed so the stack pops the page.
			if (chatFile.isTextFile()) {
				TextViewFragment fragment = TextViewFragment.newInstance(chatRoom.roomId, chatFile.messageId);
				fragment.setListener(new TextViewFragment.PreviewListener() {
					@Override
					public void onSelect(TextViewFragment fragment, String selectedText, long messageId, String colorType) {

					}

					@Override
					public void onClose(TextViewFragment fragment) {
						onBackPressed();
					}
				});
				chatPanel.pushPage(fragment, R.anim.slide_from_bottom, R.anim.hold);
			} else {
				if (chatFile.isDownloaded()) {
					try {
						String mimeType = FileLoader.getMimeType(chatFile.fileName);
						if (Logger.debugEnabled || Logger.traceEnabled) {
							Logger.info("ChattActivity", "onFile - LocalPath=" + chatFile.getLocalPath());
							Logger.info("ChattActivity", "onFile - mFilaName=" + chatFile.fileName + ", mimeType=" + mimeType);
						}

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(chatFile.getLocalPath()), mimeType);
						// The read grant lets the viewer app open the local file URI; NEW_DOCUMENT
						// opens it as a separate task entry.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						DialogHelper.createDialog(ChattActivity.this, 4278190080L,
								R.string.error_attached_file_not_open, null).show();
					}
				} else {
					DialogHelper.createDialog(ChattActivity.this, 4278190335L,
							R.string.feed_deatil_download_file_question, new DialogHelper.DialogClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										if (which == Dialog.BUTTON_POSITIVE) {
											// The download is started only if one is not already
											// running for this file, so a second confirm does not
											// queue a duplicate.
											if (!eventRegistry.isDownloading(chatFile)) {
												eventRegistry.download(chatFile);
											}
										}
										// The dialog is dismissed for every button, not only the
										// positive one.
										dialog.dismiss();
									} catch (Exception e) {
										Logger.error("ChattActivity", "onFile - open Exception=" + e.getMessage(), e);
									}
								}
							}).show();
				}
			}
		}

		@Override
		public void onUserClick(View view, String userId) {
			// An empty or null id inserts nothing; otherwise "@id " goes in at the cursor, e.g.
			// "@kim " for id "kim".
			if (!TextUtils.isEmpty(userId)) {
				chatInput.getEditableText().insert(chatInput.getSelectionStart(),
						String.format("@%s ", userId));
			}
		}
	};
	private final ImageViewer.ThumbnailProvider thumbnailProvider = new ImageViewer.ThumbnailProvider() {
		@Override
		public Bitmap getThumbnail(ImageViewer.ViewerItem item) {
			// Items from the viewer are the ChatMessage objects passed in as the messages list, so
			// the cast holds.
			ChatMessage message = (ChatMessage) item;
			MessageViewHolder holder = findMessageHolder(message);
			if (holder != null) {
				// Side 1 uses the left photo view and side 2 the right; any other side yields no
				// thumbnail.
				int side = sideOf(message);

				if (side == 1) {
					return imageLoadCallback.getOrCreateBitmap(item.getImageKey(), holder.leftPhotoImage);
				} else if (side == 2) {
					return imageLoadCallback.getOrCreateBitmap(item.getImageKey(), holder.rightPhotoImage);
				}
			}
			return null;
		}

		@Override
		public ImageView getThumbnailView(ImageViewer.ViewerItem item) {
			ChatMessage message = (ChatMessage) item;
			MessageViewHolder holder = findMessageHolder(message);
			if (holder != null) {
				int side = sideOf(message);
				if (side == 1) {
					return holder.leftPhotoImage;
				} else if (side == 2) {
					return holder.rightPhotoImage;
				}
			}
			return null;
		}
	};

	private final ArrayList<MessageLoadTask> memberTasks = new ArrayList<MessageLoadTask>();
	private final AdapterView.OnItemClickListener memberItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MemberViewHolder holder = (MemberViewHolder) view.getTag();
			if (holder != null) {
				CircleImageView imageView = holder.photoImage;
				Bitmap bitmap = imageLoadCallback.getOrCreateBitmap(holder.member.userId, imageView);
				if (bitmap != null) {
					ProfileViewer viewer = ProfileViewer.getInstance();
					viewer.attach(ChattActivity.this);
					viewer.openProfile(glideManager, imageView, bitmap, holder.member);
				}
			}
		}
	};
	private final ChatMessageSender.UploadListener uploadListener = new ChatMessageSender.UploadListener() {
		@Override
		public void onUploadFailed(UploadEvent chattUpload) {
			// Upload events for other rooms are ignored, since the sender reports uploads from
			// every room.
			if (chatRoom.isSameRoom(chattUpload.roomId)) {
				if (Logger.debugEnabled || Logger.traceEnabled) {
					Logger.debug("ChattActivity", "onFailureUpload - chattUpload.mMessageState=" + chattUpload.messageState);
				}

				ChatMessage message = findMessage(chattUpload.localId);
				if (message != null) {
					message.messageState = chattUpload.messageState;
				}
				// After a failure the list is re-sorted with the OutgoingMessage comparator, since
				// the changed state can move where the message belongs.
				Collections.sort(messages, new OutgoingMessage());
				refreshChatList();
			}
		}

		@Override
		public void onUploadSucceeded(UploadEvent chattUpload) {
			try {
				if (chatRoom.isSameRoom(chattUpload.roomId)) {
					ChatMessage message = findMessage(chattUpload.localId);
					if (message != null) {
						message.messageState = chattUpload.messageState;

						// The sent notification fires only for type 4 messages and only when send
						// notification is enabled in the config.
						if (message.messageType == 4 && AppConfig.isSendNotifyEnabled()) {
							AppUtils.notifySent(ChattActivity.this);
						}
					}

					// The holder is looked up after updating the message; if the row is off screen
					// there is no holder and only the data changes.
					MessageViewHolder holder = findMessageHolder(chattUpload);
					if (holder != null) {
						holder.setUploadProgressVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Logger.error("ChattActivity", "onSuccessUpload - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onUploadProgress(UploadEvent chattUpload, float progressValue) {
			if (chatRoom.isSameRoom(chattUpload.roomId)) {
				if (Logger.debugEnabled || Logger.traceEnabled) {
					Logger.debug("ChattActivity", "onProgressUpload - progress=" + progressValue);
				}
				MessageViewHolder holder = findMessageHolder(chattUpload);
				if (holder != null) {
					// The float progress is truncated to an int for the view, e.g. 42.9 shows as
					// 42.
					holder.updateUploadProgress((int) progressValue);
				}
			}
		}

		@Override
		public void onUploadStarted(UploadEvent chattUpload) {
			if (chatRoom.isSameRoom(chattUpload.roomId)) {
				MessageViewHolder holder = findMessageHolder(chattUpload);
				if (holder != null) {
					holder.updateUploadProgress(0);
				}
			}
		}
	};

	private final ServiceRegistry.DownloadListener downloadListener = new ServiceRegistry.DownloadListener() {
		@Override
		public void onDownloadChanged(ChatFileMessage file) {
			// If the file's row is visible the holder's own message is updated and rebound to its
			// side; otherwise only the message in the list is updated so it binds correctly later.
			if (chatRoom.isSameRoom(file.roomId)) {
				MessageViewHolder holder = findMessageHolder(file);
				if (holder != null) {
					ChatFileMessage message = (ChatFileMessage) holder.chatt;
					if (message != null) {
						message.downloadStatus = file.downloadStatus;
						if (sideOf(message) == 1) {
							holder.bindLeftFile(message);
						} else {
							holder.bindRightFile(message);
						}
					}
				} else {
					ChatFileMessage message = (ChatFileMessage) findMessage(file.localId);
					if (message != null) {
						message.downloadStatus = file.downloadStatus;
					}
				}
			}
		}

		@Override
		public void onDownloadStateChanged(ChatFileMessage file, int state) {
			chatRoom.isSameRoom(file.roomId);
		}
	};

	private final ListAdapterBase.ViewProvider memberViewFactory = new ListAdapterBase.ViewProvider() {
		@Override
		public View getView(ListAdapter adapter, int position, View view, ViewGroup parent) {
			MemberViewHolder holder = null;
			// Rows are recycled: a new view gets its holder stored as the tag, and a reused view
			// takes its holder back from the tag.
			if (view == null) {
				view = inflater.inflate(R.layout.item_list_member, parent, false);
				holder = new MemberViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (MemberViewHolder) view.getTag();
			}

			UserProfile memberItem = (UserProfile) adapter.getItem(position);
			// The member is kept on the holder so the item click listener can open that member's
			// profile.
			holder.member = memberItem;

			ImageLoader.load(glideManager, ServerApis.getPhotoUrl(memberItem.photoId), holder.photoImage);

			holder.nameText.setText(memberItem.getDisplayName());
			holder.deptText.setText(memberItem.department);
			holder.setInstalled(memberItem.installed);

			return view;
		}
	};

}
