/*
 * Drives one chat room screen. onCreate resolves or builds the room from the launch intent, sets
 * up the title bar, member drawer, search bar, attachment panel and message list, then loads
 * stored messages on a background task. Typed text is published straight through the chat
 * messenger. Photos, videos and files become upload messages that are handed to the shared sender.
 * When the room has no topic yet, or its members must be re-added first, the send waits for an
 * HTTP room call, and httpListener replays it according to the request code. The shared messages
 * list and chatRoom are read by the adapters, tasks and callbacks. Read enter and leave,
 * notifications and the draft text follow onResume, onPause and onDestroy.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import chat.ChatRepository;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.ui.popup.AttachPopup;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.profile.ChatMessageSender;
import app.profile.ServiceRegistry;
import app.settings.AppConfig;
import app.settings2.SettingsStore;
import app.util.DisplayUtils;
import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import ui.adapter.ListAdapterBase;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;
import com.lorsatix.mthink.hywu.R;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import app.http.UploadCallback;
import java.util.Collections;
import debug.Logger;
import app.response.ChatRoomPostResponse;
import app.response.ContentListResponse;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.ResponseChatSaveList;
import app.response.SsoResponse;
import app.response.StatusResponse;
import app.util.AppUtils;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageViewer;
import com.lorsatix.mthink.store.TTTalkContent.ChatFileMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatImageMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ChatVideoMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.OutgoingMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChattUpload;
import com.lorsatix.mthink.ui.view.CircleImageView;
import debug.LogConfig;
import app.ui.popup.ActionMenu;
import app.profile.ProfileViewer;
import android.os.AsyncTask;
import app.dialog.PopupDialogs;
import app.http.TaskUtils;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.PopupWindow;
import androidx.core.content.FileProvider;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import app.util.InputUtils;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONArray;
import org.json.JSONObject;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ListView;
import com.lorsatix.mthink.ui.ViewFinder;
import android.os.Bundle;
import android.view.WindowManager;
import com.lorsatix.mthink.common.explore.FileItem;
import app.dialog.LoadingDialogFactory;
import android.graphics.Point;
import androidx.recyclerview.widget.RecyclerView;
import com.lorsatix.mthink.ui.view.progress.DonutProgress;
import android.webkit.MimeTypeMap;
import com.lorsatix.mthink.common.FileLoader.FileImage;
import com.lorsatix.mthink.store.TTTalkContent.ChatDraft;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.MessageCallback;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import app.profile.BackgroundTask.TaskExecutor;

/**
 * Activity 채팅 - 채팅방 화면
 */
public class ChattActivity extends TTTalkActivity
{
	// Opens the member popup for the sender of the tapped message
	private final View.OnClickListener profileClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The row view carries its ChatMessage as its tag, so no adapter position lookup is
			// needed. A senderNo of 0 or less opens nothing.
			TTTalkContent.ChatMessage message = (TTTalkContent.ChatMessage) view.getTag();
			if(message.senderNo > 0)
			{
				// Request code 16 goes to the popup. memberPopOpened makes isVisible report false
				// and stops onPause and onResume from sending read leave and read enter while the
				// popup is in front. onActivityResult clears the flag 200 ms after any result
				// comes back.
				MemberPopActivity.startWithChatRead(ChattActivity.this, message, 16);
				ChattActivity.this.memberPopOpened = true;
			}
		}
	};

    /**
     * Counselling button in the title bar. setupTitleBar shows it only for room types 50 and 51
     * and wires it to attachMenuClickListener.
     */
    private TextView subtitleView = null;
	/**
	 * Title search button. It is hidden for room types 50 and 51, and again when a room response
	 * reports status 50 or 51.
	 */
	private Button attachButton2 = null;

	/**
	 * Search bar container. Its visibility is the search-mode flag read by isSearchBarVisible, so
	 * showing it makes rows whose ids are in searchIds draw with keyword highlighting.
	 */
	private View editPanel = null;
	/**
	 * Keyword field inside the search bar. Its IME search action, set up in setupTitleBar, fills
	 * searchIds and jumps to the first hit.
	 */
	private EditText messageInput = null;
	private Button extraButton;
	private Button attachButton3 = null;
	private Button attachButton4 = null;
	private View attachRow = null;
	/**
	 * Thumbnail inside the single-photo preview panel. Tapping it hides the panel, so the picked
	 * photo is not sent.
	 */
	private ImageView attachImage = null;
	/**
	 * The chat input row. It is hidden while the search bar shows, and showAttachPanel uses it as
	 * the lower anchor of the popup.
	 */
	private View emptyView = null;

	/**
	 * Attachment grid built in setupTitleBar with items 10, 12, 13 and 14. The same numbers are
	 * the request codes that onActivityResult handles.
	 */
	private PanelGridMenu attachMenu = null;

	/**
	 * Member drawer pane. setupTitleBar sets its width to 85% of the screen and its height to
	 * match the parent.
	 */
	private View drawerContent = null;
	private Button drawerActionButton;
	private View drawerHeaderView;
	private View drawerFooterView;
	private Button drawerExitButton;
	private int roomMode = 0;
	private int selectedIndex;
	/**
	 * Category options for saving a counselling log. The request-8 response fills the list and
	 * showMemberPicker lists it. While the list is empty, the save path fetches it before showing
	 * the picker.
	 */
	private ArrayList<TTTalkContent.ChatMember> counsellingMenus = new ArrayList<TTTalkContent.ChatMember>();
	/**
	 * Settings store. showAttachPanel reads the saved keypad height from it to size the inline
	 * attachment panel when no keyboard is up.
	 */
	private SettingsStore avatarLoader = null;
	/**
	 * Glide request manager created in onCreate. It is passed to every thumbnail, photo and video
	 * bind so loads follow this activity's lifecycle.
	 */
	private RequestManager glideManager = null;

	/**
	 * Group member loader. Its results arrive in sendCallback, and room create, update and exit
	 * responses keep its room in step through attachRoom, updateRoom and removeRoom.
	 */
	private ChatConnection chatLoader = null;

	private final ServiceRegistry eventRegistry = ServiceRegistry.getInstance();
	/**
	 * Shared upload sender. It queues image, video and file messages built by MessageLoadTask and
	 * reports progress to uploadListener.
	 */
	private final ChatMessageSender chattSender = ChatMessageSender.getInstance();

	/**
	 * Badge counter. onDestroy resets this room's count to 0 so the unread badge clears after the
	 * user leaves the screen.
	 */
	private final AppConfig.BadgeCounter prefs = AppConfig.BadgeCounter.getInstance();

	/**
	 * Notification helper. onResume cancels this room's chat notification whenever the room has a
	 * topic.
	 */
	private NotificationController fileHelper = null;

	/**
	 * The signed-in user's email. It is the sender id on outgoing messages and the value compared
	 * with senderId to put a row on the right or the left.
	 */
	final String currentUserId = AppConfig.DeviceInfo.getEmail();
	/**
	 * Account user name used as the seed for message ids and keys in sendMessage, sendTextMessage
	 * and MessageLoadTask.
	 */
	private final String clientId = AppConfig.AccountInfo.getUsername();
	/**
	 * Id of the search hit in focus. lastId means no hit, which LoadSearchTask treats as nothing
	 * to load.
	 */
	private long searchCurrentId = lastId;
	/**
	 * Local ids of messages that match the keyword, in the order the store returns them. Prev and
	 * next navigation walk this list by index.
	 */
	private final ArrayList<Long> searchIds = new ArrayList<Long>();
	/**
	 * Pending leave-room HTTP task. sendExitUser skips a new leave while it runs, and
	 * cancelPendingTasks interrupts it.
	 */
	private HttpRequests.HttpTaskAsync exitRoomTask = null;


	/**
	 * Target file Uri handed to the camera. onActivityResult case 12 sends whatever the camera
	 * wrote there.
	 */
	private Uri cameraImageUri = null;
	/**
	 * Becomes false once a server history page (request 11) returns fewer than 50 messages.
	 * Load-more then stops asking the server.
	 */
	private boolean hasMoreHistory = true;

	/**
	 * Draft row loaded by LoadChattTask. Its text goes back into the input after loading, and
	 * onDestroy updates it, or deletes it when the input is empty.
	 */
	private TTTalkContent.ChatDraft draft = null;

	/**
	 * Users already confirmed as members by putMapReader. Later keys for them skip the store or
	 * room membership check.
	 */
	private final HashSet<String> readerEnabledIds = new HashSet<String>();
	/**
	 * Reader user id mapped to the set of keys still pending for that user. Its key set is
	 * attached as the reader list of every outgoing message and upload.
	 */
	final ConcurrentHashMap<String, HashSet<String>> mapReaders = new ConcurrentHashMap<String, HashSet<String>>();

	/**
	 * Set when stored messages finish loading or a room create response is parsed. onPause and
	 * onResume send read leave and read enter only when it is true, and isActiveState returns it.
	 */
	boolean draftLoaded = false;
	/**
	 * Set while a member load started by the drawer or sendCallback is in progress. onDrawerOpened
	 * checks it before starting another load.
	 */
	private boolean drawerOpenPending = false;
	/**
	 * Time of the last accepted send. sendMessage rejects a second send within 150 ms, and
	 * sendTextMessage rejects one within 160 ms when LogConfig is enabled.
	 */
	private long lastSendTime = 0L;
	TranslateAnimation shakeAnimation = null;
	/**
	 * Executor shared by LoadSearchTask instances started from search navigation and the IME
	 * search action.
	 */
	private final BackgroundTask.TaskExecutor taskState = new BackgroundTask.TaskExecutor();

	private final SoftKeyboardHandle.KeyboardChangeListener keyboardChangeListener = new SoftKeyboardHandle.KeyboardChangeListener()
	{
		@Override
		public void onKeyboardHidden()
		{
			// A keyboard hide also takes down the attachment popup or inline panel, which would
			// otherwise stay floating where the keyboard was.
			if(ChattActivity.this.isAttachmentPending())
			{
				ChattActivity.this.hideAttachPanel();
			}
		}

		@Override
		public void onKeyboardShown()
        {
            // Keeps the newest message in view when the keyboard shrinks the list, but only if the
            // user was already at the last row.
            ChattActivity.this.scrollToBottomIfLastVisible();
        }
	};

	private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener()
	{
		@Override
		public void onDrawerOpened(View paramView)
		{
			// Members are loaded only when the drawer opens with an empty list and the room has
			// group info. The result arrives in sendCallback, which fills the adapter.
			if (ChattActivity.this.memberAdapter.getCount() < 1)
			{
				final TTTalkContent.GroupInfo gi = ChattActivity.this.chatRoom.getGroupInfo();
				if(gi != null && !drawerOpenPending)
				{
					drawerOpenPending = true;
					ChattActivity.this.progressDialog.show();
					ChattActivity.this.chatLoader.loadGroupMembers(gi.id);
				}
			}

			// The flag is cleared at the end of every open, so the next open with an empty member
			// list starts another load.
			ChattActivity.this.drawerOpenPending = false;
		}

		@Override
		public void onDrawerClosed(View view)
		{

		}

		@Override
		public void onDrawerSlide(View paramView, float paramFloat)
		{

		}

		@Override
		public void onDrawerStateChanged(int paramInt)
		{

		}
	};

	/**
	 * True while sendTestMessages is scheduling. A second tap on the title clears it instead of
	 * starting another run.
	 */
	private boolean sendingActive = false;
	private final View.OnClickListener attachMenuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final int viewId = view.getId();
			// Handles the counselling button. Once a room response reports status 50 or 51,
			// httpListener also routes the right title button here.
			if(viewId == com.lorsatix.mthink.hywu.R.id.title_counselling_button || viewId == R.id.title_right_button)//close counselling
			{
				// For the two package names checked here, closing the session opens a web page
				// instead: an SSO lookup (request 10) whose URL the response hands to
				// TTTalkWebview.
				if(getPackageName().equals("com.lorsatix.mthink.bu") || getPackageName().equals("com.lorsatix.mthink.qa"))
				{
					ChattActivity.this.progressDialog.show();
					ServerApis.fetchSsoBu(ChattActivity.this, 10, ChattActivity.this.httpListener);
				}
				else {
					// Three-button dialog. The neutral button leaves the room without saving. The
					// negative button starts the save path, and any other button only dismisses.
					BaseDialog dialog = DialogHelper.create(ChattActivity.this, 0xFFFFFFFFL, "상담이 종료됩니다.\n상담톡 내용을 상담일지에 저장하시겠습니까?\n상담 저장시 상담 내용의 구분을 추가로 선택하셔야합니다.", new DialogHelper.DialogClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which)
						{
							if(which == DialogInterface.BUTTON_NEUTRAL)
							{
								sendExitUser();
							}
							else if(which == DialogInterface.BUTTON_NEGATIVE)
							{
								// Save path. The categories are fetched first (request 8) when
								// none are cached, and that response opens the picker. Otherwise
								// the picker opens at once, and a pick calls sendCounselLog.
								if (counsellingMenus == null || counsellingMenus.size() < 1) {
									progressDialog.show();
									ServerApis.fetchCode910(ChattActivity.this, 8, httpListener);

								} else {
									showMemberPicker();
								}
							}
							dialog.dismiss();
						}
					});

					dialog.setButton1Text (com.lorsatix.mthink.hywu.R.string.action_cancel);
					dialog.setButtonMiddleText ("저장안함");
					dialog.setButton2Text ("저장후 종료");
					dialog.applyButtonFlags (0xFFFFFF00L, -33);
					dialog.applyButtonFlags (0xFFL, 32);

					dialog.show ();
				}
			}
		}
	};

	// Dispatches the title bar, search bar, drawer and input buttons wired up in setupTitleBar.
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final int viewId = view.getId();
			if (viewId == R.id.title_left_button) {
				onBackPressed();
			} else if (viewId == R.id.title_right_button) {
				// Opens the member drawer. In rooms that httpListener switches to counselling
				// status, this button gets attachMenuClickListener instead.
				drawerLayout.openDrawer(drawerContent);
			} else if (viewId == R.id.title_search_button) {
				setEditMode(true);
			} else if (viewId == R.id.search_cancel_button) {
				// Leaving search clears the keyword and ids in setEditMode, so the rebind here
				// removes highlighting from rows that are still visible.
				setEditMode(false);
				messageAdapter.notifyDataSetChanged();
			} else if (viewId == R.id.title_prev_button || viewId == R.id.title_next_button) {
				// Moves searchCurrentId one step along searchIds. lastId comes back when there is
				// no neighbour in that direction.
				searchCurrentId = (viewId == R.id.title_prev_button) ? getPrevSearchId() : getNextSearchId();
				final int selection = indexOfMessageId(searchCurrentId);
				// pendingRequest is indexOfMessageId's not-found value. When the hit is outside
				// the loaded messages, LoadSearchTask loads another page and scrolls to it there.
				if (selection != TTTalkActivity.pendingRequest) {
					// Places the hit 100 dp plus the list's top padding below the top edge, so it
					// does not sit hidden under the title.
					chatListView.setSelectionFromTop(selection, dp100Px + chatListView.getPaddingTop());
					messageAdapter.notifyDataSetChanged();
				} else {
					new LoadSearchTask(taskState).execute(new String[]{searchKeyword});
				}
				// Both buttons are re-evaluated after every move. For example, with hits [5, 9,
				// 14] and the current id 14, next turns off and prev stays on.
				prevButton.setEnabled(hasPrevSearchResult());
				nextButton.setEnabled(hasNextSearchResult());
			} else if (viewId == R.id.drawer_btn_leave) {
				sendExitUser();
			} else if (viewId == R.id.drawer_btn_delete) {
				// Deletes every stored message of this room in the background, then clears the
				// list on success.
				runTaskDeleteChatts();
			} else if (viewId == R.id.drawer_btn_refresh_member) {
				progressDialog.show();
				// Forces a reload of group members. This button is visible only in group rooms
				// (type 10), whose group info is then present.
				chatLoader.loadGroupMembers(chatRoom.getGroupInfo().id);
			} else if (viewId == R.id.btn_chatt_send) {
				sendMessage();
			} else if (viewId == R.id.btn_attachement) {
				// The attachment button toggles: a showing popup or filled inline panel is hidden,
				// otherwise one is shown depending on whether the keyboard is up.
				if (isAttachmentPending()) {
					hideAttachPanel();
				} else {
					showAttachPanel();
				}
			} else if (viewId == R.id.btn_new_chatt_arrived) {
				// The new-message banner jumps to the newest row. The scroll listener hides the
				// banner once the list is at the bottom.
				chatListView.setSelection(messages.size() - 1);
			} else if (viewId == R.id.attached_image) {
				// Tapping the preview hides the panel. Its tag keeps the Uri, but sendMessage only
				// sends it while the panel is visible.
				setAttachPanelVisible(false);
			} else if (viewId == R.id.title_title_text) {
				// The title listener is set only when verbose logging is on. The first tap starts
				// the test run and the next tap clears sendingActive.
				if (sendingActive) {
					sendingActive = false;
				} else {
					sendTestMessages();
				}
			}
		}
	};
    /**
     * Backing list of messageAdapter. Positions here are list rows; merges re-sort it with the
     * OutgoingMessage comparator.
     */
    final ArrayList<TTTalkContent.ChatMessage> messages
            = new ArrayList<TTTalkContent.ChatMessage>();
    final TTTalkContent.ContentStore chatStore
            = TTTalkContent.ContentStore.getInstance();
    /**
     * Upload tasks waiting for a room create or member add response. The request 2, 3 and 7
     * handlers run them in order and then clear the list.
     */
    private final ArrayList<MessageLoadTask> memberTasks
            = new ArrayList<MessageLoadTask>();


    /**
     * Handles every HTTP request this screen makes; the request code picks both the parse class
     * and the branch. 0 and 1 create a room then send text, 2 and 3 create then run queued
     * uploads, 4 and 7 re-add members then send text or uploads, 5 adds members, 6 leaves, 8
     * fetches counselling options, 9 closes counselling, 10 gets an SSO URL and 11 pages history.
     */
    private final UploadCallback httpListener
            = new UploadCallback() {
        @Override
        public void onSuccess(final int reqCode, String reqTag, ResponseBase response) {
            // Dismissed for every response, including requests that never showed it, so a dialog
            // shown by the caller cannot be left on screen.
            progressDialog.dismiss();

            try {
                // A response marked failed shows the generic invalid-response dialog and skips
                // every request-specific branch.
                if (response.isFailed()) {
                    DialogHelper.create(ChattActivity.this, 4278190080L
                            , R.string.error_network_invalid_reponse, null).show();
                } else {
                    // 0 and 2 are 1:1 room creation: 0 comes from sendMessage and resends the
                    // text, 2 comes from launchUploadFile and runs the queued uploads.
                    if (reqCode == 0 || reqCode == 2) {
                        ChatRoomPostResponse result = (ChatRoomPostResponse) response;
                        TTTalkContent.ChatRoom newRoom = result.room;
                        // A created room that comes back with status 10 is treated as an error,
                        // and the screen keeps its unsaved room.
                        if (newRoom.status == 10) {
                            DialogHelper.create(ChattActivity.this, 4278190080L
                                    , R.string.error_network_invalid_reponse, null).show();
                            return;
                        }

                        // The new room replaces the local placeholder, so later sends carry the
                        // topic the server assigned.
                        newRoom.attach(ChattActivity.this);
                        chatRoom = result.room;
                        // Rooms with status 50 or 51 switch to the counselling layout: the search
                        // button is hidden, the right title button becomes a text button wired to
                        // attachMenuClickListener, and the drawer is locked closed.
                        if (chatRoom.status == 50 || chatRoom.status == 51) {
                            attachButton2.setVisibility(View.GONE);
                            attachButton.setText("\uc0c1\ub2f4\uc885\ub8cc ");
                            attachButton.setTextColor(Color.WHITE);
                            attachButton.setBackgroundResource(0);
                            attachButton.setOnClickListener(attachMenuClickListener);
                            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        }
                        chatLoader.attachRoom(chatRoom);
                        // Broadcasts the raw room JSON through the messenger so the other members
                        // learn about the new room.
                        sendRoomInfoUpdate(chatRoom.getMembers(), result);
                        // The 100 ms delay lets the room change settle before sendMessage runs
                        // again. It finds the text still in the input, because the first call
                        // returned before clearing it.
                        if (reqCode == 0) {
                            chatListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage();
                                }
                            }, 100);
                        } else {
                            if (!memberTasks.isEmpty()) {
                                for (MessageLoadTask messageTask : memberTasks) {
                                    AppUtils.executeTask(messageTask, new Void[0]);
                                }
                                memberTasks.clear();
                            }
                        }
                    } else if (reqCode == 1 || reqCode == 3) { // 전체 생성 후 메시지 전송 또는 채팅방 갱신
                        ChatRoomPostResponse result = (ChatRoomPostResponse) response;
                        TTTalkContent.ChatRoom newRoom = result.room;
                        if (newRoom.status == 10) {
                            DialogHelper.create(ChattActivity.this, 4278190080L
                                    , R.string.error_network_invalid_reponse, null).show();
                            return;
                        }

                        newRoom.attach(ChattActivity.this);
                        chatRoom = result.room;
                        chatRoom.reload();

                        chatLoader.attachRoom(chatRoom);
                        updateTitle();
                        memberAdapter.setItems(chatRoom.getMembers());
                        memberAdapter.notifyDataSetChanged();

                        messages.clear();
                        messageAdapter.notifyDataSetChanged();

                        // Room info is broadcast here only when the room reports pending members.
                        if (chatRoom.getPendingCount() > 0) {
                            sendRoomInfoUpdate(chatRoom.getMembers(), result);
                        }

                        chatListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (reqCode == 1) {
                                    sendMessage();
                                } else {
                                    if (!memberTasks.isEmpty()) {
                                        for (MessageLoadTask messageTask : memberTasks) {
                                            AppUtils.executeTask(messageTask, new Void[0]);
                                        }
                                        memberTasks.clear();
                                    }
                                }
                            }
                        }, 100);
                    } else if (reqCode == 4) {
                        ChatRoomPostResponse result = (ChatRoomPostResponse) response;
                        // A room in status 40 or 51 goes back to 20 after members are re-added, so
                        // the next sendMessage no longer asks the server first.
                        if (chatRoom.status == 40 || chatRoom.status == 51) {
                            chatRoom.setStatus(ChattActivity.this, 20);
                        }

                        // Tells the re-added members about the room before the text is resent 100
                        // ms later.
                        sendInviteUsers(chatRoom.getMembers(), result);
                        chatListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendMessage();
                            }
                        }, 100);
                    } else if (reqCode == 7) {
                        ChatRoomPostResponse httpResp = (ChatRoomPostResponse) response;
                        if (chatRoom.status == 40 || chatRoom.status == 51) {
                            chatRoom.setStatus(ChattActivity.this, 20);
                        }

                        httpResp.room.attach(ChattActivity.this);
                        sendInviteUsers(chatRoom.getMembers(), httpResp);

                        if (!memberTasks.isEmpty()) {
                            for (MessageLoadTask messageTask : memberTasks) {
                                AppUtils.executeTask(messageTask, new Void[0]);
                            }
                            memberTasks.clear();
                        }
                    } else if (reqCode == 5) {
                        final ChatRoomPostResponse memberResponse = (ChatRoomPostResponse) response;
                        final ArrayList<TTTalkContent.UserInfo> newMembers = new ArrayList<>();
                        ArrayList<TTTalkContent.UserInfo> members = memberResponse.room.getMembers();
                        if (members != null && !members.isEmpty()) {
                            // collect only the members that the room does not have yet
                            for (TTTalkContent.UserInfo member : members) {
                                if (!chatRoom.hasMember(member)) {
                                    newMembers.add(member);
                                }
                            }
                            // The membership check above runs before addMembers merges the full
                            // list, so newMembers holds only the newcomers who get the invite. For
                            // example, response [A, B, C] with A already present invites B and C.
                            chatRoom.addMembers(ChattActivity.this, members);
                            chatLoader.updateRoom(chatRoom);
                            updateTitle();
                            chatListView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    sendInviteUsers(newMembers, memberResponse);
                                }
                            }, 100);
                        }
                    } else if (reqCode == 6) { //대화방 나가기
                        // Leaving succeeded on the server; exitRoom then clears local data and
                        // closes the screen.
                        StatusResponse httpResp = (StatusResponse) response;
                        if (httpResp.isSuccess()) {
                            exitRoom();
                        }
                    } else if (reqCode == 8) { // 채팅 화면 1:N 메뉴
                        ContentListResponse listResponse = (ContentListResponse) response;
                        // Caches the options so a later save opens the picker without another
                        // request.
                        counsellingMenus = listResponse.items;
                        if (counsellingMenus == null) {
                            Logger.debug("ChattActivity", "onHttpSendSuccess - ResponseCounsellingMenu null");
                            return;
                        }
                        showMemberPicker();
                    } else if (reqCode == 9) { //대화방 종료
                        // The counselling log was stored; the user then leaves the room through
                        // the same path as the drawer's leave button.
                        StatusResponse httpResp = (StatusResponse) response;
                        if (httpResp.isSuccess()) {
                            sendExitUser();
                        }
                    } else if (reqCode == 10) { //SSO URL 연동
                        SsoResponse httpResp = (SsoResponse) response;
                        // An empty SSO URL opens nothing and shows no message.
                        if(!TextUtils.isEmpty(httpResp.ssoUrl)){
                            TTTalkWebview.startWithSso(ChattActivity.this, "\uc0c1\ub2f4", httpResp.ssoUrl, httpResp.ssoId);
                        }
                    } else if (reqCode == 11) { // 대화 내용 저장
                        // History page from the server, newest first. Messages already in the
                        // store are skipped, and the rest are inserted at the top and sorted.
                        ResponseChatSaveList httpResp = (ResponseChatSaveList) response;
                        if (httpResp.messages != null && httpResp.messages.size() > 0) {
                            for (TTTalkContent.ChatMessage message : httpResp.messages) {
                                if (chatStore.contains(message.id)) {
                                    continue;
                                }

                                message.attach(ChattActivity.this);
                                messages.add(0, message);
                            }

                            Collections.sort(messages, new TTTalkContent.OutgoingMessage());
                            // A page shorter than 50 means the server has no older messages, so
                            // load-more stops asking.
                            if (httpResp.messages.size() < 50)
                                hasMoreHistory = false;

                            messageAdapter.notifyDataSetChanged();
                            // Row 50 is where the old top row lands after a full page of 50 is
                            // prepended, so the view stays near where the user was.
                            chatListView.setSelection(50);
                        }
                        // Load-more is marked complete even when the page was empty or null, so
                        // the spinner at the top closes.
                        chatListView.onLoadMoreComplete();
                    }
                }
            } catch (Exception e) {
                // Cast or parse errors in any branch end here and are only logged.
                Logger.error("ChattActivity", "onHttpSendSuccess - [requestChattRoomMake] Exception=" + e.getMessage(), e);
            }
        }

        @Override
        public void onFailure(int reqCode, int httpStatus, ErrorResponse errResp) {
            progressDialog.dismiss();
            Logger.debug("ChattActivity", "onHttpSendFailure - reqCode=" + reqCode
                    + ", errCode=" + errResp.code
                    + ", errMessage=" + errResp.message);

            // The log treats 40005 as the member already being in the room. For a room in status
            // 40 or 51, the status is reset and the text is sent as if the add had succeeded.
            if (reqCode == 4) {
                if (errResp.code == 40005 &&
                        (chatRoom.status == 40
                                || chatRoom.status == 51)) {
                    chatRoom.setStatus(ChattActivity.this, 20);
                    chatListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendMessage();
                        }
                    }, 100);

                    if (Logger.debugEnabled || Logger.verboseEnabled)
                        Logger.debug("ChattActivity", "onHttpSendFailure - [HTTP_REQ_CODE_ADD_MEMBER_1VS1 | ROOM_TYPE_MEMBER_LEAVE] room member is already added, i will just send message !!!");

                    return;
                }
            } else if (reqCode == 6) {
                // The log treats 40023 as the user having already left, so the local exit still
                // runs.
                if (errResp.code == 40023) {
                    exitRoom();

                    if (Logger.debugEnabled || Logger.verboseEnabled)
                        Logger.debug("ChattActivity", "onHttpSendFailure - [HTTP_REQ_CODE_EXIT_ROOM] I'm already exited !!!");

                    return;
                }
            } else if (reqCode == 5) {
                // For request 5, a member already in the room is ignored silently.
                if (errResp.code == 40005) {
                    if (Logger.debugEnabled || Logger.verboseEnabled)
                        Logger.debug("ChattActivity", "onHttpSendFailure - [HTTP_REQ_CODE_ADD_MEMBER_1VS2] room member is alread added !!!");
                    return;
                }
            }

            // Other failures show the server's own error message.
            try {
                DialogHelper.create(ChattActivity.this, 4278190080L
                        , errResp.message, null).show();
            } catch (Exception e) {
                Logger.debug("ChattActivity", "onHttpSendSuccess - [requestGroupMakePost] Exception=" + e);
            }
        }

        @Override
        public ResponseBase parseResponse(int reqCode, String reqTag, String body) {
            if (reqCode == 0
                    || reqCode == 1
                    || reqCode == 2
                    || reqCode == 3) {
                // Room create responses mark the screen active, so read enter and leave start
                // working once a brand-new room exists.
                draftLoaded = true;
                return ResponseBase.create(ChatRoomPostResponse.class, body);
            } else if (reqCode == 4
                    || reqCode == 5
                    || reqCode == 7) {
                return ResponseBase.create(ChatRoomPostResponse.class, body);
            } else if (reqCode == 6) {
                return ResponseBase.create(StatusResponse.class, body);
            } else if (reqCode == 8)
                return ResponseBase.create(ContentListResponse.class, body);
            else if (reqCode == 9) {
                return ResponseBase.create(StatusResponse.class, body);
            } else if (reqCode == 10) {
                return ResponseBase.create(SsoResponse.class, body);
            } else if (reqCode == 11) {
                return ResponseBase.create(ResponseChatSaveList.class, body);
            }

            // Codes without a mapping return null.
            return null;
        }

        @Override
        public void onCancel(int reqCode, String reqTag) {
        }

        @Override
        public void onStart(int reqCode, String reqTag) {
        }
    };
    private final PanelGridMenu.OnItemClickListener attachmentMenuListener
            = new PanelGridMenu.OnItemClickListener() {
        @Override
        public void onItemClick(final int itemId) {
            // The work is delayed 200 ms; memberPopOpened is set only when a picker that returns
            // a result is started.
            chatListView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // The first entry of the device tab list restricts attachments: FILE_VIDEO
                    // allows only photo (10) and camera (12), ALL blocks every item with a toast.
                    ArrayList<String> extension_list = AppConfig.DeviceInfo.getTabList();

                    if (extension_list != null && !extension_list.isEmpty() && extension_list.get(0).equalsIgnoreCase("FILE_VIDEO")) {
                        if (itemId != 10 && itemId != 12) {
                            Toast.makeText(ChattActivity.this, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
                            Logger.info("ChattActivity", "onItemClick - EXCEPT_EXTENSION_FILE_VIDEO ");
                            return;
                        }
                    } else if (extension_list != null && !extension_list.isEmpty() && extension_list.get(0).equalsIgnoreCase("ALL")) {
                        Toast.makeText(ChattActivity.this, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
                        Logger.info("ChattActivity", "onItemClick - EXCEPT_EXTENSION_ALL ");
                        return;
                    }

                    // On API 33 and later, camera, images and video each need their own
                    // permission. Files (14) and calls (15) need none here.
                    if (Build.VERSION.SDK_INT >= 33) {

                        if (itemId == 12) {
                            if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.CAMERA)) {
                                String[] permission = new String[]{
                                        Manifest.permission.CAMERA};

                                Permissions.Options options = new Permissions.Options();

                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                                options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                                options.setSettingsDialogMessage(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                    }
                                });
                                // Returns after asking, so the camera opens only when the user
                                // taps the item again after granting.
                                return;
                            }
                        } else if (itemId == 10) {
                            if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.READ_MEDIA_IMAGES)) {
                                String[] permission = new String[]{
                                        Manifest.permission.READ_MEDIA_IMAGES};

                                Permissions.Options options = new Permissions.Options();
                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                                options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                                options.setSettingsDialogMessage(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                    }

                                });
                                return;
                            }
                        } else if (itemId == 13) {
                            if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.READ_MEDIA_VIDEO)) {
                                String[] permission = new String[]{
                                        Manifest.permission.READ_MEDIA_VIDEO};

                                Permissions.Options options = new Permissions.Options();
                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                                options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                                options.setSettingsDialogMessage(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {

                                    }
                                });
                                return;
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= 23) {
                        if (itemId == 12) {

                            if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.CAMERA)) {
                                String[] permission = new String[]{
                                        Manifest.permission.CAMERA};
                                Permissions.Options options = new Permissions.Options();
                                String reason = String.format(getResources().getString(
                                        R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                                options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                                options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                                options.setSettingsDialogMessage(reason);

                                Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                    }
                                });
                                return;
                            }
                        }

                        // Each branch returns after Permissions.check, so no picker starts on the
                        // tap that triggered a request.
                        if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            String[] permission = new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            Permissions.Options options = new Permissions.Options();
                            String reason = String.format(getResources().getString(
                                    R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                            options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                            options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                            options.setSettingsDialogMessage(reason);

                            Permissions.check(ChattActivity.this, permission, null, options, new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                }

                            });
                            return;
                        }
                    }

                    // memberPopOpened is set before an external picker starts, so the onPause that
                    // follows does not send read leave.
                    switch (itemId) {
                        case 10:
                            // Request codes 10, 12, 13 and 14 return in onActivityResult.
                            memberPopOpened = true;
                            openPhotoPicker();
                            break;

                        case 12:
                            memberPopOpened = true;
                            pickPhotoFromCamera();
                            break;

                        case 13:
                            memberPopOpened = true;
                            pickVideoFromGallery();
                            break;

                        case 14:
                            memberPopOpened = true;
                            openFilePicker();
                            break;

                        case 15:
                            // Starts an external video call. No picker is involved, so the popup
                            // flag stays unset.
                            sendVideoCall();
                            break;
                    }
                }
            }, 200);
        }
    };

	/**
	 * Send button of the input row; setupTitleBar assigns it to galleryButton.
	 */
	private Button sendButton;
	private Button attachButton1 = null;
	/**
	 * Single-photo preview panel. While visible, its tag holds the Uri that sendMessage uploads
	 * instead of the typed text.
	 */
	private View bottomPanel = null;

	private final MessageViewHolder.ItemListener messageEventListener = new MessageViewHolder.ItemListener() {
		@Override
		public void onPhotoClick(ImageView imageview, String userId) {
			// Unknown senders (not in the store) open nothing.
			UserInfo user = chatStore.findUser(userId);
			if (user == null) {
				Logger.warn("ChattActivity", "onClickUser - user is NULL!!!");
				return;
			}

			// The profile viewer opens only when the bitmap pool returns a bitmap for this avatar
			// view.
			Bitmap bitmap = imageLoadCallback.getOrCreateBitmap(userId, imageview);
			if (bitmap != null) {
				ProfileViewer viewer = ProfileViewer.getInstance();
				viewer.attach(ChattActivity.this);
				viewer.openProfile(glideManager, imageview, bitmap, user);
			}
		}

		@Override
		public void onItemLongClick(final View anchor, final ChatMessage message) {
			// Placement code for ActionMenu.show: 5 by default, 3 when the message came from
			// another user.
			int direction = 5;

			// Text messages (messageType 1) get copy, plus delete and report when settings allow.
			// Other types only get delete.
			if (message.messageType == 1) {
				final OutgoingMessage outgoing = (OutgoingMessage) message;

				ActionMenu menu = new ActionMenu(ChattActivity.this);
				menu.addItem(
						new ActionMenu.ActionMenuItem(R.string.action_copy));
				if (!AppConfig.UserSettings.isDeleteRestricted()) {
					menu.addItem(
							new ActionMenu.ActionMenuItem(R.string.action_delete));
				}
				if (AppConfig.UserSettings.isReportEnabled()) {
					menu.addItem(
							new ActionMenu.ActionMenuItem(R.string.action_report_chat));
				}

				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem option) {
						try {
							int title = option.id;
							if (title == R.string.action_copy) {
								// With LogConfig enabled, copy shows the message id and timestamp
								// in a dialog instead of using the clipboard.
								if (LogConfig.enabled) {
									String detailInfo = "messageid=" + message.messageId + ", mTimeStamp=" + message.timeStamp;
									DialogHelper.create(ChattActivity.this,
											4278190080L,
											detailInfo, null).show();
								} else {
									ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData pasteData = ClipData.newPlainText("Text label", outgoing.getText());
									clip.setPrimaryClip(pasteData);
								}
							} else if (title == R.string.action_delete) {
								// Removes the row from the store, from the list and from the
								// screen in that order.
								outgoing.delete(ChattActivity.this);
								messages.remove(message);
								messageAdapter.notifyDataSetChanged();
							} else if (title == R.string.action_report_chat) {
								DialogHelper.create(ChattActivity.this, 4278190335L,
										R.string.app_report_info, new DialogHelper.DialogClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												if (which == Dialog.BUTTON_POSITIVE) {
													// The report sends the current user id. The response
													// body is not parsed; only success or failure toasts
													// appear.
													ServerApis.fetchBadgeCount(ChattActivity.this,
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

												dialog.dismiss();
											}
										}).show();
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
			} else {
				ActionMenu menu = new ActionMenu(ChattActivity.this);
				menu.addItem(
						new ActionMenu.ActionMenuItem(R.string.action_delete));

				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem option) {
						try {
							int title = option.id;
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
				// The tapped view's bitmap seeds the viewer. The viewer pages through all loaded
				// messages using thumbnailProvider.
				ImageView imageview = (ImageView) view;
				Bitmap bitmap = imageLoadCallback.getOrCreateBitmap(message.getImageKey(), imageview);
				if (bitmap != null) {
					ImageViewer viewer = ImageViewer.getInstance();
					viewer.attach(ChattActivity.this);
					viewer.openFromList(imageview, bitmap, messages, message, thumbnailProvider);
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
			// Video playback counts as a download, so the user setting blocks it with a dialog.
			if (!AppConfig.UserSettings.isDownloadEnabled()) {
				DialogHelper.create(ChattActivity.this, 4278190080L,
						R.string.download_disable_message, null).show();
				return;
			}

			// storage permission is only requested on API 23 to 32
			if (Build.VERSION.SDK_INT < 33) {
				if (Build.VERSION.SDK_INT >= 23) {
					if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						Permissions.Options options = new Permissions.Options();
						String permission_content = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
						options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
						options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
						options.setSettingsDialogMessage(permission_content);
						Permissions.check(ChattActivity.this, permissionList, null,
								options, new PermissionHandler() {
							@Override
							public void onGranted() {
								return;
							}
						});
						// Returns after asking, so the video opens on a later tap once granted.
						return;
					}
				}
			}
			try {
				String realPath = videoFile.getVideoPath();
				String ext = FileLoader.getFileExtension(videoFile.fileName);
				// Any dot is stripped, so an extension of ".mp4" or "mp4" both give the type
				// video/mp4.
				ext = ext.replace(".", "");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(realPath), "video/" + ext);
				startActivity(intent);
			} catch (Exception e) {
				Logger.error("ChattActivity", "onClickVideo - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onFileClick(View view, final ChatFileMessage chatFile) {
			// Text files are exempt from the download block, since they open in the in-app preview
			// below.
			if (!AppConfig.UserSettings.isDownloadEnabled() && !chatFile.isTextFile()) {
				DialogHelper.create(ChattActivity.this, 4278190080L,
						R.string.download_disable_message, null).show();
				return;
			}

			// storage permission is only requested on API 23 to 32
			if (Build.VERSION.SDK_INT < 33) {
				if (Build.VERSION.SDK_INT >= 23) {
					if (!Permissions.isGranted(ChattActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String[] permissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						Permissions.Options options = new Permissions.Options();
						String permission_content = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
						options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
						options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
						options.setSettingsDialogMessage(permission_content);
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

			if (chatFile.isTextFile()) {
				// Text files open as a page pushed onto chatPanel. Its close callback goes through
				// onBackPressed, which pops pushed pages first.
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
				// A file already on the device opens in an outside viewer with read permission
				// granted. A missing viewer shows the cannot-open dialog.
				if (chatFile.isDownloaded()) {
					try {
						String mimeType = FileLoader.getMimeType(chatFile.fileName);
						if (Logger.debugEnabled || Logger.traceEnabled) {
							Logger.info("ChattActivity", "onFile - LocalPath=" + chatFile.getLocalPath());
							Logger.info("ChattActivity", "onFile - mFilaName=" + chatFile.fileName + ", mimeType=" + mimeType);
						}

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(chatFile.getLocalPath()), mimeType);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						DialogHelper.create(ChattActivity.this, 4278190080L,
								R.string.error_attached_file_not_open, null).show();
					}
				} else {
					DialogHelper.create(ChattActivity.this, 4278190335L,
							R.string.feed_deatil_download_file_question, new DialogHelper.DialogClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										if (which == Dialog.BUTTON_POSITIVE) {
											// A confirmed download is skipped if the registry
											// already has this file downloading. Progress then
											// arrives in downloadListener.
											if (!eventRegistry.isDownloading(chatFile)) {
												eventRegistry.download(chatFile);
											}
										}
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
			if (!TextUtils.isEmpty(userId)) {
				// Inserts "@userId " at the cursor. For example, with the cursor after "hi " the
				// input becomes "hi @kim ".
				chatInput.getEditableText().insert(chatInput.getSelectionStart(),
						String.format("@%s ", userId));
			}
		}
	};
	/**
	 * Lets the image viewer reach the thumbnail and view for a message while paging. Both return
	 * null when the row is off screen or is a state row (view type 0).
	 */
	private final ImageViewer.ImageProvider thumbnailProvider = new ImageViewer.ImageProvider() {
		@Override
		public Bitmap getCachedBitmap(ImageViewer.PhotoItem item) {
			ChatMessage message = (ChatMessage) item;
			MessageViewHolder holder = findHolderForMessage(message);
			if (holder != null) {
				int side = getMessageViewType(message);

				// View type 1 keeps its photo in the left view, 2 in the right.
				if (side == 1) {
					return imageLoadCallback.getOrCreateBitmap(((ChatImageMessage) item).getImageKey(), holder.leftPhotoImage);
				} else if (side == 2) {
					return imageLoadCallback.getOrCreateBitmap(((ChatImageMessage) item).getImageKey(), holder.rightPhotoImage);
				}
			}
			return null;
		}

		@Override
		public ImageView getImageView(ImageViewer.PhotoItem item) {
			ChatMessage message = (ChatMessage) item;
			MessageViewHolder holder = findHolderForMessage(message);
			if (holder != null) {
				int side = getMessageViewType(message);
				if (side == 1) {
					return holder.leftPhotoImage;
				} else if (side == 2) {
					return holder.rightPhotoImage;
				}
			}
			return null;
		}
	};
	private final AdapterView.OnItemClickListener memberItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MemberViewHolder holder = (MemberViewHolder) view.getTag();
			if (holder != null) {
				CircleImageView imageView = holder.photoImage;
				// Opens the member's profile from the drawer only if the avatar bitmap can be
				// taken from the pool.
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
		public void onUploadFailed(TTTalkContent.UploadEvent chattUpload) {
			// Events for other rooms are ignored, since the sender is shared across rooms.
			if (chatRoom.isSameRoom(chattUpload.roomId)) {
				if (Logger.debugEnabled || Logger.traceEnabled) {
					Logger.debug("ChattActivity", "onFailureUpload - chattUpload.mMessageState=" + chattUpload.messageState);
				}

				// The upload is matched to its row by local id. The list is re-sorted and
				// refreshed even when no row matched.
				ChatMessage message = findMessageById(chattUpload.localId);
				if (message != null) {
					message.sendState = chattUpload.messageState;
				}
				Collections.sort(messages, new OutgoingMessage());
				refreshChatList();
			}
		}

		@Override
		public void onUploadSucceeded(TTTalkContent.UploadEvent chattUpload) {
			try {
				if (chatRoom.isSameRoom(chattUpload.roomId)) {
					ChatMessage message = findMessageById(chattUpload.localId);
					if (message != null) {
						message.sendState = chattUpload.messageState;

						// A sent file (messageType 4) triggers the sent notice when the app
						// setting allows it.
						if (message.messageType == 4 && AppConfig.isSendNotifyEnabled()) {
							AppUtils.notifySent(ChattActivity.this);
						}
					}

					// Only a visible row is touched; an off-screen row shows its state from the
					// message at its next bind.
					MessageViewHolder holder = findHolderForMessage(chattUpload);
					if (holder != null) {
						holder.setUploadProgressVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Logger.error("ChattActivity", "onSuccessUpload - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onUploadProgress(TTTalkContent.UploadEvent chattUpload, float progressValue) {
			if (chatRoom.isSameRoom(chattUpload.roomId)) {
				if (Logger.debugEnabled || Logger.traceEnabled) {
					Logger.debug("ChattActivity", "onProgressUpload - progress=" + progressValue);
				}
				MessageViewHolder holder = findHolderForMessage(chattUpload);
				if (holder != null) {
					// The float progress is truncated, so 42.7 becomes 42 on the ring.
					holder.updateUploadProgress((int) progressValue);
				}
			}
		}

		@Override
		public void onUploadStarted(TTTalkContent.UploadEvent chattUpload) {
			if (chatRoom.isSameRoom(chattUpload.roomId)) {
				MessageViewHolder holder = findHolderForMessage(chattUpload);
				if (holder != null) {
					// Resets the ring to 0 as the upload begins.
					holder.updateUploadProgress(0);
				}
			}
		}
	};

	private final ServiceRegistry.DownloadListener downloadListener = new ServiceRegistry.DownloadListener() {
		@Override
		public void onDownloadChanged(ChatFileMessage file) {
			if (chatRoom.isSameRoom(file.roomId)) {
				// A visible row is rebound at once with the new status. An off-screen row only
				// gets the status written on its list message, shown at the next bind.
				MessageViewHolder holder = findHolderForMessage(file);
				if (holder != null) {
					ChatFileMessage message = (ChatFileMessage) holder.chatt;
					if (message != null) {
						message.downloadStatus = file.downloadStatus;
						// Left-side files are bound with the left layout, everything else with the
						// right.
						if (getMessageViewType(message) == 1) {
							holder.bindLeftFile(message);
						} else {
							holder.bindRightFile(message);
						}
					}
				} else {
					ChatFileMessage message = (ChatFileMessage) findMessageById(file.localId);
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
		public View createView(ListAdapter adapter, int position, View view, ViewGroup parent) {
			MemberViewHolder holder = null;
			// Rows are recycled. The holder rides on the view tag, and member is reset on each
			// bind so item clicks use the current user.
			if (view == null) {
				view = inflater.inflate(R.layout.item_list_member, parent, false);
				holder = new MemberViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (MemberViewHolder) view.getTag();
			}

			UserInfo memberItem = (UserInfo) adapter.getItem(position);
			holder.member = memberItem;

			// The member thumbnail URL is resolved against the server before Glide loads it.
			ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(memberItem.thumbUrl), holder.photoImage);

			holder.nameText.setText(memberItem.getDisplayName());
			holder.deptText.setText(memberItem.department);
			// Members without the app installed get the uninstalled label.
			holder.setInstalled(memberItem.appInstalled);

			return view;
		}
	};

    // Title Bar
    /** 이전 버튼 */
    private Button prevButton = null;
    /** 방정보 버튼 */
    private Button nextButton = null;
    /** 더보기 버튼 */
    private Button moreButton = null;
    /**
     * Not read or written by the code shown.
     */
    private View headerView;
    private View footerView;


    /**
     * Launch action from chatt_room_action: 1 topic, 2 user, 3 group, 4 member list. onInit picks
     * the closing animation from it.
     */
    private int lastSelection;

    /** 100dp 미리 계산해두기 - UI 개발시 MaxWidth를 미리 계산해 놓을 수 있으면 좋음 */
    private final int dp100Px = DisplayUtils.dpToPx(100.f);

    /** Inflater */
    private LayoutInflater inflater = null;

    /** 채팅창 페널 */
    private SlidingPageStack chatPanel = null;

    /** 리소스 */
    private Resources resources = null;

    /** 타이틀바의 채팅방 명 */
    private TextView titleView = null;
    /** 채팅방 타입에 따라 텍스트를 변경하기 위해 액션 버튼 */
    private Button actionButton = null;

    private Button attachButton = null;
    private View attachLayer = null;

    /**
     * Popup that floats the attachment grid above the keyboard. Its dismiss listener resets the
     * field to null.
     */
    private AttachPopup keyboardHelper = null;

    /**
     * Inline panel that takes the keyboard's place when the grid opens without a keyboard.
     */
    private ViewGroup extraPanel = null;

    private DrawerLayout drawerLayout = null;

    /**
     * Member list inside the drawer; its adapter is created in LoadChattTask.onPostExecute.
     */
    private UiListView searchListView = null;

    // database & webservices

    /** 채팅방 정보 */
    TTTalkContent.ChatRoom chatRoom = null;


    /** 데이터 어댑터(Chatt) */
    ListAdapterBase messageAdapter = null;
    /** 데이터 어댑터(Member) */
    private ListAdapterBase memberAdapter = null;
    /** 채팅방 메신져 클라이언트 */
    ChatRepository chatMessenger = null;


    /**
     * Current search keyword, also used to highlight text in matching rows. setEditMode(false)
     * clears it.
     */
    private String searchKeyword = null;

    /** 검색중인 메시지 ID */
    private long conversationId = TTTalkActivity.lastId;

    /** 방 생성 웹서비스 요청  */
    private HttpRequests.HttpTaskAsync makeRoomTask = null;

    /**
     * True while an external picker or the member popup is in front. It blocks read leave and read
     * enter and makes isVisible return false.
     */
    boolean memberPopOpened = false;
    // Activity Variables End


    // 프로그래스 바
    private BaseDialog progressDialog = null;

    // 방이 없거나 인원 추가가 필요하면 먼저 요청하고, 아니면 바로 전송한다.
    private void launchUploadFile(int messageType, Uri[] fileUris, String textContent) {

        // 방이 없기때문에 새로 생성한다
        if (TextUtils.isEmpty(chatRoom.topic)) {

            if (Logger.debugEnabled || Logger.traceEnabled)
                Logger.debug("ChattActivity", "launchUploadFile- "//
                        + " topic is empty, so i will send message after creating room");

            // Only one create or add request runs at a time. An upload started meanwhile is
            // dropped, not queued.
            if (TaskUtils.isRunning(makeRoomTask)) {
                Logger.debug("ChattActivity", "launchUploadFile - MakeRoom Task is running !!!");
                return;
            }

            // Without a messenger connection the upload is refused with the reconnect dialog,
            // before any task is queued.
            if (chatMessenger.isConnected() == false) {

                DialogHelper.create(this, 4278190080L,//
                        com.lorsatix.mthink.hywu.R.string.chatt_zone_info_reconnect, null).show();
                return;
            }

            // Queued before the request, so the request 2 or 3 response can run it once the room
            // exists.
            memberTasks.add(new MessageLoadTask(messageType, fileUris, textContent));

            // 방 생성을 호출한다.
            if (chatRoom.getUserCount() == 1) {

                // 1 : 1 로 방을 생성하는 경우
                String[] names = TTTalkContent.UserInfo.toIdArray(chatRoom.getUsers());
                // One other user makes a 1:1 room (request 2, type 20). Anything else makes a 1:N
                // room (request 3, type 30).
                makeRoomTask = ServerApis.createChatRoom(this, 2, 20, currentUserId, names, httpListener);

            } else {

                // 1 : N 로 방을 생성하는 경우
                String[] names = TTTalkContent.UserInfo.toIdArray(chatRoom.getUsers());
                makeRoomTask = ServerApis.createChatRoom(this, 3, 30, currentUserId, names, httpListener);
            }

        } else {

            if (TaskUtils.isRunning(makeRoomTask)) {
                Logger.debug("ChattActivity", "launchUploadFile - MakeRoom Task is running !!!");
                return;
            }

            if (chatMessenger.isConnected() == false) {

                DialogHelper.create(this, 4278190080L, //
                        com.lorsatix.mthink.hywu.R.string.chatt_zone_info_reconnect, null).show();
                return;
            }

            final int roomType = chatRoom.type;
            // Rooms of type 40 or 51 need their members re-added first (request 7). Every other
            // room uploads straight away.
            if (roomType != 40 && roomType != 51) {

                // 일반적인 채팅 메시지를 전송한다.
                AppUtils.execute(new MessageLoadTask(messageType, fileUris, textContent), new Void[0]);

            } else {

                // 채팅방 사람인원 추가가 필요한 경우
                memberTasks.add(new MessageLoadTask(messageType, fileUris, textContent));

                // 채팅방에 사람인원을 추가한다.
                String[] names = TTTalkContent.UserInfo.toIdArray(chatRoom.getUsers());
                makeRoomTask = ServerApis.addChatMembers(this, 7, currentUserId, chatRoom.topic, names, httpListener);
            }
        }
    }

    /**
     * read 해시맵 관련 함수들
     */
    final void popMapReader(final String userId, final String key) {

        // Removes one pending key. A user whose set becomes empty is dropped, so mapReaders' key
        // set only names users with keys still pending.
        if (!TextUtils.isEmpty(key)) {

            HashSet<String> readerIds = null;
            if (mapReaders.containsKey(userId)) {
                readerIds = mapReaders.get(userId);
                readerIds.remove(key);
                if (readerIds.isEmpty())
                    mapReaders.remove(userId);
                if (Logger.debugEnabled)
                    Logger.debug("ChattActivity", "popMapReader - mMapReader.size=" + mapReaders.size() + ", readerId=" + userId + ", clientId=" + key);
            }
        } else {
            Logger.warn("ChattActivity", "popMapReader - clientId is NULL");
        }
    }

    final void putMapReader(final String userId, final String key) {

        // Keys for the current user, or with an empty user id, are ignored.
        if (!TextUtils.isEmpty(userId) && !currentUserId.equals(userId)) {

            if (!TextUtils.isEmpty(key)) {

                // A user already confirmed gets the key added without another membership check.
                if (readerEnabledIds.contains(userId)) {
                    if (mapReaders.containsKey(userId))
                        mapReaders.get(userId).add(key);
                    else {
                        final HashSet<String> set = new HashSet<String>();
                        set.add(key);
                        mapReaders.put(userId, set);
                    }
                } else {

                    // Group rooms (type 10) check group membership in the store. A room without a
                    // group adds nothing.
                    if (chatRoom.type == 10) {

                        final TTTalkContent.GroupInfo g = chatRoom.getGroup();
                        if (g == null)
                            return;

                        boolean enabled = chatStore.isGroupMember(g.groupId, userId);
                        if (enabled == true) {

                            if (mapReaders.containsKey(userId))
                                mapReaders.get(userId).add(key);
                            else {
                                final HashSet<String> set = new HashSet<String>();
                                set.add(key);
                                mapReaders.put(userId, set);
                            }
                            readerEnabledIds.add(userId);
                        }
                    } else if (chatRoom.containsUser(userId) == true) {

                        if (mapReaders.containsKey(userId))
                            mapReaders.get(userId).add(key);
                        else {
                            final HashSet<String> set = new HashSet<String>();
                            set.add(key);
                            mapReaders.put(userId, set);
                        }
                        readerEnabledIds.add(userId);
                    }
                }
            } else {
                Logger.warn("ChattActivity", "putMapReader - clientId is NULL");
            }
        }
    }

    /**
     * At the bottom, the list jumps to the newest row. Otherwise, when the newest message came
     * from someone else with readState 1, the new-message banner shows the sender name and
     * summary.
     */
    final void refreshChatList() {
        messageAdapter.notifyDataSetChanged();
        if (chatListView.isAtBottom()) {
            chatListView.setSelection(messages.size() - 1);
        } else {
            final int lastIndex = messages.size() - 1;
            if (lastIndex >= 0) {
                final TTTalkContent.ChatMessage lastMessage = messages.get(lastIndex);
                if (lastMessage != null && !currentUserId.equals(lastMessage.senderId) && lastMessage.readState == 1) {
                    if (attachButton4.getVisibility() != View.VISIBLE) {
                        attachButton4.setVisibility(View.VISIBLE);
                    }
                    // The banner text is set in a posted runnable, so it uses the sender lookup on
                    // the next UI pass.
                    this.chatListView.post(new Runnable() { //
                        @Override
                        public void run() {
                            final TTTalkContent.UserInfo userInfo = chatStore.findUser(lastMessage.senderId);
                            if (userInfo != null && !TextUtils.isEmpty(userInfo.userName)) {
                                attachButton4.setText(String.format("%s : %s", userInfo.userName, lastMessage.getSummary()));
                            } else {
                                attachButton4.setText(lastMessage.getSummary());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the room's stored chats and deletes its message rows. An empty topic or an exception
     * returns false and leaves the list untouched.
     */
    private void runTaskDeleteChatts() {
        Logger.debug("ChattActivity", "runTaskDeleteChatts - start");
        AppUtils.execute(new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final String topic = chatRoom.topic;
                    if (TextUtils.isEmpty(topic)) {
                        Logger.warn("ChattActivity", "clearChatts - topic is NULL !!!");
                        return Boolean.FALSE;
                    }
                    // DB에서 대화 내용을 삭제한다.
                    chatStore.clearChats(topic, currentUserId);
                    final Uri uri = TTTalkContent.ChatMessage.topicUri(topic);
                    getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    Logger.error("ChattActivity", "clearChatts - Exception=" + e.getMessage(), e);
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    messages.clear();
                    messageAdapter.notifyDataSetChanged();
                }
            }
        }, new Void[0]);
    }

    // 마지막 항목이 보이는 중이면 목록 끝으로 이동한다.
    private void scrollToBottomIfLastVisible() {
        // Only acts when the last row is already visible. For example, with 30 rows and the last
        // visible position at 29, the list stays pinned; at 25 nothing moves. It is posted so it
        // runs after the relayout.
        final int lastPosition = messageAdapter.getCount() - 1;
        if (lastPosition == chatListView.getLastVisiblePosition()) {
            chatListView.post(new Runnable() {
                @Override
                public void run() {
                    chatListView.setSelection(lastPosition);
                }
            });
        }
    }

    // 상담 내용을 텍스트로 모아 대화 상대 정보와 함께 전송한다.
    private void sendCounselLog(int counselType) {
        // The log is sent only when the drawer lists members and the room has a user other than
        // the current one; otherwise the fallback dialog shows.
        final ListAdapterBase adapter = memberAdapter;
        if (adapter != null && adapter.getCount() > 0) {

            // 나를 제외한 첫 번째 대화 상대
            TTTalkContent.UserInfo partner = null;
            for (TTTalkContent.UserInfo user : chatRoom.getUsers()) {
                if (!currentUserId.equals(user.userId)) {
                    partner = user;
                    break;
                }
            }

            if (partner != null && !TextUtils.isEmpty(partner.userId)) {
                final String partnerId = partner.userId;
                final ArrayList<TTTalkContent.ChatMessage> list = chatStore.getMessages(chatRoom.topic);
                final StringBuilder builder = new StringBuilder();
                // Builds one line per stored message. Images (2), videos (3) and files (4) become
                // "name : [summary] url", other types become "name : text". A message that fails
                // to cast is skipped.
                for (TTTalkContent.ChatMessage message : list) {
                    try {
                        final int contentType = message.contentType;
                        if (contentType == 2) {
                            final TTTalkContent.ChatImageMessage msg = (TTTalkContent.ChatImageMessage) message;
                            builder.append(String.format("%s : [%s] %s\n", message.senderName, message.getSummary(), ServerApis.resolveUrl(msg.filePath)));
                            continue;
                        }
                        if (contentType == 4) {
                            final TTTalkContent.ChatFileMessage msg = (TTTalkContent.ChatFileMessage) message;
                            builder.append(String.format("%s : [%s] %s\n", message.senderName, message.getSummary(), ServerApis.resolveUrl(msg.filePath)));
                            continue;
                        }
                        if (contentType == 3) {
                            final TTTalkContent.ChatVideoMessage msg = (TTTalkContent.ChatVideoMessage) message;
                            builder.append(String.format("%s : [%s] %s\n", message.senderName, message.getSummary(), ServerApis.resolveUrl(msg.filePath)));
                            continue;
                        }
                        builder.append(String.format("%s : %s\n", message.senderName, message.getText()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final String log = builder.toString();
                if (TextUtils.isEmpty(log)) {
                    DialogHelper.create(this, 4278190080L, "\uc0c1\ub2f4\ub0b4\uc6a9\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.", null).show();
                    return;
                }
                // Request 9 carries the room name, log, chosen category, room key and partner id.
                // Its success leaves the room.
                progressDialog.show();
                ServerApis.closeCounsel(this, 9, chatRoom.getRoomName(), log, String.valueOf(counselType),
                        TTTalkContent.ChatRoom.getRoomKey(chatRoom.topic), partnerId, httpListener);
                return;
            }
        }
        DialogHelper.create(this, 4278190080L,
                "\ub300\ud654 \uc0c1\ub300\uac00 \uc874\uc7ac \ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.", null).show();
    }

    /** NOTE:
     * 채팅 목록 리스트 어댑터
     */
    private final ListAdapterBase.ViewProvider messageGetView = new ListAdapterBase.ViewProvider() {

        // Binds one chat row. View type 0 shows a state line, 1 a message from someone else on the
        // left, anything else the user's own message on the right.
        @Override
        public View createView(final ListAdapter adapter, final int position, View view, ViewGroup parent) {

            MessageViewHolder holder = null;

            if (view == null) {
                view = inflater.inflate(com.lorsatix.mthink.hywu.R.layout.item_chatt_message, parent, false);
                holder = new MessageViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (MessageViewHolder) view.getTag();
            }

            final TTTalkContent.ChatMessage message = (TTTalkContent.ChatMessage) adapter.getItem(position);
            holder.chatt = message;

            final int viewType = getMessageViewType(message);
            final int messageType = message.contentType;
            // The first row always shows its time line. Later rows show it when isOlderUnreadPair
            // holds for the previous and current message.
            if (position == 0) {
                holder.bindTime(true, message.createdAt);

            } else {
                final TTTalkContent.ChatMessage prevMessage = (TTTalkContent.ChatMessage) adapter.getItem(position - 1);
                holder.bindTime(isOlderUnreadPair(prevMessage, message), message.createdAt);
            }

            switch (viewType) {
                case 0: {
                    holder.userStateText.setVisibility(View.VISIBLE);
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightLayout.setVisibility(View.GONE);
                    holder.bindUserState((TTTalkContent.OutgoingMessage) message);
                } break;
                case 1: {
                    holder.userStateText.setVisibility(View.GONE);
                    holder.leftLayout.setVisibility(View.VISIBLE);
                    holder.rightLayout.setVisibility(View.GONE);
                    holder.userNameText.setVisibility(View.VISIBLE);
                    holder.userPhotoImage.setVisibility(View.VISIBLE);
                    holder.userNameText.setText(message.senderName);

                    // With auto save enabled, the sender name comes from the stored profile,
                    // formatted with the user's title.
                    if (AppConfig.UserSettings.isAutoSaveEnabled() == true) {

                        final TTTalkContent.UserInfo userInfo = chatStore.findUser(message.senderId);
                        if (userInfo != null) {
                            holder.userNameText.setText(AppUtils.formatUserName(userInfo.userName, userInfo.userTitle));
                        }
                    }
                    ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(message.senderImage), holder.userPhotoImage);

                    switch (messageType) {
                        case 1: { //left
                            // Only rows whose id is in searchIds, and only while the search bar
                            // shows, get keyword highlighting.
                            if (isSearchBarVisible() == true//
                                    && containsSearchId(message.id)) {
                                holder.bindLeftText((TTTalkContent.OutgoingMessage) message, searchKeyword);
                            } else {
                                holder.bindLeftPlainText((TTTalkContent.OutgoingMessage) message);
                            }
                        } break;
                        case 2: {
                            holder.bindLeftImage(glideManager, (TTTalkContent.ChatImageMessage) message);
                            if (Logger.debugEnabled) {
                                Logger.debug("ChattActivity", "onGetListView - [VIEW_TYPE_LEFT | CONTENT_IMAGE] mImageUrl=" + ((TTTalkContent.ChatImageMessage) message).getImageUrl());
                            }
                        } break;
                        case 3: {
                            holder.bindLeftVideo(glideManager, (TTTalkContent.ChatVideoMessage) message);
                        } break;
                        case 4: {
                            holder.bindLeftFile((TTTalkContent.ChatFileMessage) message);
                        } break;
                        default:
                            break;
                    }
                    //left
                    holder.leftTimestampText.setText(AppUtils.formatTime(ChattActivity.this, message.createdAt));
                    // The unread line marks the single message whose id equals conversationId.
                    holder.setUnreadVisible(conversationId == message.id//
                            ? true//
                            : false//
                    );
                    // Left rows have no read-count behaviour. Tags and listeners are cleared so a
                    // recycled view keeps nothing from an earlier bind.
                    holder.leftTimestampText.setTag(null);
                    holder.leftTimestampText.setOnClickListener(null);
                    holder.leftReadCountText.setText("");
                    holder.leftReadCountText.setTag(null);
                    holder.leftReadCountText.setOnClickListener(null);
                    break;
                }
                default: {
                    holder.userStateText.setVisibility(View.GONE);
                    holder.leftLayout.setVisibility(View.GONE);
                    holder.rightLayout.setVisibility(View.VISIBLE);
                    switch (messageType) {
                        case 1: {
                            //right error
                            final TTTalkContent.OutgoingMessage msg = (TTTalkContent.OutgoingMessage) message;
                            if (isSearchBarVisible() == true//
                                    && containsSearchId(message.id)) {
                                holder.bindRightText(msg, searchKeyword);
                            } else {
                                holder.bindRightPlainText(msg);
                                Logger.debug("ChattActivity", "mSearchCurrentId =" + searchCurrentId + ", item.mId =" + message.id + ", textContent =" + msg.text);
                            }

                            holder.updateSendState(msg);
                            break;
                        }
                        case 2: {
                            //right error
                            final TTTalkContent.ChatImageMessage msg = (TTTalkContent.ChatImageMessage) message;
                            holder.bindRightImage(glideManager, msg);
                            holder.updateSendState(msg);
                            holder.refreshUploadProgress(msg);
                            break;
                        }
                        //videoMessage
                        case 3: {
                            //right error
                            final TTTalkContent.ChatVideoMessage msg = (TTTalkContent.ChatVideoMessage) message;
                            holder.bindRightVideo(glideManager, msg);
                            holder.updateSendState(msg);
                            holder.refreshUploadProgress(msg);
                            break;
                        }

                        case 4: {
                            //right error
                            final TTTalkContent.ChatFileMessage msg = (TTTalkContent.ChatFileMessage) message;
                            holder.bindRightFile(msg);
                            holder.updateSendState(msg);
                            holder.refreshUploadProgress(msg);
                            break;
                        }
                        default:
                            break;
                    }
                    // right error
                    holder.rightTimestampText.setText(AppUtils.formatTime(ChattActivity.this, message.createdAt));
                    holder.setUnreadVisible(false);
                    // Shows the count of members who have not read the message, or nothing at 0.
                    if (message.unreadCount == 0) {
                        holder.rightReadCountText.setText("");
                    } else {
                        holder.rightReadCountText.setText(//
                                resources.getString(com.lorsatix.mthink.hywu.R.string.chatt_zone_read_msg, message.unreadCount));
                    }

                    // The tag lets memberClickListener open the reader list for this message.
                    holder.rightTimestampText.setTag(message);
                    holder.rightReadCountText.setTag(message);
                    holder.rightTimestampText.setOnClickListener(memberClickListener);
                    holder.rightReadCountText.setOnClickListener(memberClickListener);

                    // error 처리
                    holder.failSendButton.setTag(message);
                    // The retry dialog's positive button resends the message. Any other button
                    // cancels it, deletes its stored row and removes it from the list.
                    holder.failSendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {

                            final TTTalkContent.ChatMessage msg = (TTTalkContent.ChatMessage) v.getTag();
                            BaseDialog dialog = DialogHelper.create(ChattActivity.this, 4278190335L,//
                                    com.lorsatix.mthink.hywu.R.string.chatt_zone_send_error_network_fail, //
                                    new DialogHelper.DialogClickListener() { //
                                        @Override
                                        public void onClick(final DialogInterface dialog, int buttonPressed) {

                                            if (buttonPressed == DialogInterface.BUTTON_POSITIVE) {
                                                retrySendMessage(msg);
                                            } else {
                                                // DB에서 삭제한다.
                                                msg.cancel();
                                                final Uri uri = TTTalkContent.ChatMessage.messageUri(msg.localId);
                                                getContentResolver().delete(uri, null, null);
                                                // Adapter 에서 데이터를
                                                // 삭제한다
                                                messages.remove(msg);
                                                messageAdapter.notifyDataSetChanged();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.setButton1Text(com.lorsatix.mthink.hywu.R.string.chatt_zone_resend_msg);
                            dialog.setButton2Text(com.lorsatix.mthink.hywu.R.string.chatt_zone_delete_msg);
                            dialog.show();
                        }
                    });
                    break;
                }
            }
            //chatt message
            holder.setItemListener(messageEventListener);
            return view;
        }

    };

    /**
     * Member load results. 0 means no group users were cached and shows a dialog. Otherwise the
     * drawer list is filled from the store and the drawer opens.
     */
    private final ChatConnection.ResultListener sendCallback = new ChatConnection.ResultListener() {
        @Override
        public void onResult(final int result) {

            progressDialog.dismiss();

            if (result == 0) {

                drawerOpenPending = false;

                Dialog dialog = DialogHelper.create(ChattActivity.this, 4278190080L, //
                        com.lorsatix.mthink.hywu.R.string.error_empty_group_user_cache, //
                        new DialogHelper.DialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                dialog.dismiss();
                            }
                        });

                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {

                    }
                });

                return;
            }

            // Set on success; onDrawerOpened then skips another load only until its own reset at
            // the end of that call.
            drawerOpenPending = true;
            memberAdapter.setItems(chatStore.getGroupUsers(false, chatRoom.getGroup().groupId));
            memberAdapter.notifyDataSetChanged();
            if (!drawerLayout.isDrawerOpen(drawerContent)) {

                drawerLayout.openDrawer(drawerContent);
            }
        }

        @Override
        public void onError(final ErrorResponse error) {


            progressDialog.dismiss();
            drawerOpenPending = false;
            // 세션 오류 처리
            final SettingsStore mGlobal = SettingsStore.getInstance(ChattActivity.this);
            final TTTalkContent.GroupInfo g = chatRoom.getGroup();
            if (g == null)
                return;

            // 40106, 40122 and 40123 end the app: after the dialog the task is moved back,
            // finished and the process is killed.
            switch (error.code) {
                // NOTE: 세션 아이디 에러
                case 40106: {
                    PopupDialogs.showLinkDialog(ChattActivity.this, error, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int button) {
                            ChattActivity.this.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) {
                                ChattActivity.this.finishAndRemoveTask();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;
                }
                case 40123 :
                case 40122 : {
                    // 앱을 종료한다.
                    PopupDialogs.showLinkDialog(ChattActivity.this, error, new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int button) {
                            ChattActivity.this.moveTaskToBack(true);
                            if (Build.VERSION.SDK_INT > 20) {
                                ChattActivity.this.finishAndRemoveTask();
                            }
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    break;
                }
                default:{

                    final String lastUpdate = mGlobal.getLastCacheTimeFor(g.groupId);
                    // 시간 설정값이 없을때
                    if (lastUpdate.equals("19700101000000") == true) {
                        final String msg = error.message;
                        final String errorMsg = TextUtils.isEmpty(msg) == true //
                                ? getResources().getString(com.lorsatix.mthink.hywu.R.string.error_empty_user_cache) //
                                : msg;

                        Dialog dialog = DialogHelper.create(ChattActivity.this, 4278190080L, errorMsg, new DialogHelper.DialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                    } else {
                        if (!drawerLayout.isDrawerOpen(drawerContent)) {

                            drawerLayout.openDrawer(drawerContent);
                        }
                    }
                }
                break;
            }
        }

    };
    private View rootView;

    private void sendMessage() {
        // Two sends within 150 ms are refused with a dialog, and the input is kept.
        if (System.currentTimeMillis() - this.lastSendTime < 150) {
            DialogHelper.create(this, 4278190080L, com.lorsatix.mthink.hywu.R.string.chatt_room_send_short_period, null).show();
            return;
        }
        try {
            String text = AppUtils.normalizeText(this.chatInput.getText().toString());
            // A room not created yet (0: 1:1, 1: 1:N) or a 1:1 room its other member left (4) is
            // made ready first; the response sends the text still in the input.
            if ((TextUtils.isEmpty(this.chatRoom.topic) || this.chatRoom.type == 40 || this.chatRoom.type == 51)
                    && this.bottomPanel.getVisibility() != View.VISIBLE && !TextUtils.isEmpty(text)) {
                // A request already running is not repeated. Either way the method returns with
                // the text still in the input. With the photo preview showing, this step is
                // skipped and the photo goes through launchUploadFile.
                if (!TaskUtils.isRunning(this.makeRoomTask)) {
                    String[] names = TTTalkContent.UserInfo.toIdArray(this.chatRoom.getUsers());
                    this.makeRoomTask = TextUtils.isEmpty(this.chatRoom.topic)
                            ? ServerApis.createChatRoom(this, this.chatRoom.getUserCount() == 1 ? 0 : 1, this.chatRoom.getUserCount() == 1 ? 20 : 30, this.currentUserId, names, this.httpListener)
                            : ServerApis.addChatMembers(this, 4, this.currentUserId, this.chatRoom.topic, names, this.httpListener);
                }
                return;
            }
            // Updated only once a send actually proceeds, so room preparation does not count
            // toward the throttle.
            this.lastSendTime = System.currentTimeMillis();
            // A visible preview panel with a Uri wins over typed text. The text stays in the input
            // for a later send.
            if (this.bottomPanel.getVisibility() == View.VISIBLE && this.bottomPanel.getTag() != null) {
                sendImage((Uri) this.bottomPanel.getTag());
                setAttachPanelVisible(false);
            } else if (!TextUtils.isEmpty(text)) {
                this.chatInput.setText("");
                // For example, a 3,000-character text becomes a file holding all 3,000 characters,
                // with a 259-character caption (256 characters plus "..."). The bytes use the
                // platform default charset.
                if (text.length() > 1024) {
                    // Long text is sent as a text file, with its first 256 characters as the preview.
                    StringBuilder sb = new StringBuilder();
                    String subStr = text.substring(0, 256);
                    sb.append(subStr);
                    sb.append("...");
                    String shortText = sb.toString();
                    File filePath = FileLoader.generateTextPath(this);
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(filePath);
                        outputStream.write(text.getBytes());
                        outputStream.flush();
                    } catch (Throwable th) {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        throw th;
                    }
                    outputStream.close();
                    sendNamedFile(Uri.fromFile(filePath), shortText);
                    if (Logger.debugEnabled) {
                        Logger.debug("ChattActivity", "sendMessage - send long message by text file");
                    }
                } else {
                    // The timestamp is parsed out of the new message id, so local ordering matches
                    // the id.
                    String messageId = AppUtils.buildMessageId(this.clientId);
                    long sendTime = AppUtils.parseTimestamp(messageId);
                    TTTalkContent.OutgoingMessage chatMessage = new TTTalkContent.OutgoingMessage();
                    chatMessage.topic = this.chatRoom.topic;
                    chatMessage.messageType = 1;
                    chatMessage.chatType = 1;
                    chatMessage.messageId = messageId;
                    chatMessage.userId = this.currentUserId;
                    chatMessage.timestamp = sendTime;
                    chatMessage.sendState = 0;
                    chatMessage.isMine = true;
                    chatMessage.setContent(text);
                    chatMessage.attachSender(this);
                    // The message is added before publishing, so the row shows at once with send
                    // state 0 (the sending icon).
                    this.messages.add(chatMessage);
                    refreshChatList();
                    if (Logger.debugEnabled || Logger.infoEnabled) {
                        Logger.debug("ChattActivity", "sendMessage - topic=" + chatMessage.topic + ", message=" + text);
                    }
                    // After 200 ms, the large negative offset pushes the last row's bottom into
                    // view even when that row is taller than the screen.
                    this.chatListView.postDelayed(new Runnable() {
                        public void run() {
                            int count = ChattActivity.this.messages.size() - 1;
                            ChattActivity.this.chatListView.setSelectionFromTop(count, (-100000) - ChattActivity.this.chatListView.getPaddingTop());
                        }
                    }, 200);
                    try {
                        // Readers are the users with keys still pending in mapReaders at the
                        // moment of sending.
                        chatMessage.setReaders(this.mapReaders.keySet());
                        this.chatMessenger.publishMessage(this, this.currentUserId, chatMessage, new IMqttActionListener() {
                            public void onSuccess(IMqttToken asyncActionToken) {
                            }

                            // A failed publish refreshes the rows, and starts the reconnect
                            // watcher when the messenger is disconnected.
                            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                                ChattActivity.this.messageAdapter.notifyDataSetChanged();
                                if (!ChattActivity.this.chatMessenger.isConnected()) {
                                    MQTTNServiceWatcher.startReconnectWatcher(ChattActivity.this);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // A synchronous publish error marks a stored message as failed (2) in the
                        // database and in memory, which brings up its retry button.
                        if (chatMessage.isStored()) {
                            ContentValues values = new ContentValues();
                            values.put("msg_state", 2);
                            getContentResolver().update(ContentUris.withAppendedId(TTTalkContent.ChatMessage.CONTENT_URI, chatMessage.rowId), values, null, null);
                            chatMessage.sendState = 2;
                            this.messageAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (Exception ex2) {
            Logger.error("ChattActivity", "sendMessageRenew - Exception=" + ex2.getMessage(), ex2);
        }
    }

    /**
     * Same message build and publish as sendMessage, without room preparation, the preview panel
     * or long-text handling. The throttle applies only when LogConfig is enabled.
     */
    private void sendTextMessage(final String message) {
        if (LogConfig.enabled && System.currentTimeMillis() - this.lastSendTime < 160) {
            DialogHelper.create(this, 4278190080L, "짧은 시간에 많은 메시지를 보낼 수 없습니다.", null).show();
            return;
        }
        this.lastSendTime = System.currentTimeMillis();
        try {
            if (!TextUtils.isEmpty(message)) {
                String messageId = AppUtils.buildMessageId(this.clientId);
                long sendTime = AppUtils.parseTimestamp(messageId);
                TTTalkContent.OutgoingMessage chatMessage = new TTTalkContent.OutgoingMessage();
                chatMessage.topic = this.chatRoom.topic;
                chatMessage.messageType = 1;
                chatMessage.chatType = 1;
                chatMessage.messageId = messageId;
                chatMessage.userId = this.currentUserId;
                chatMessage.timestamp = sendTime;
                chatMessage.sendState = 0;
                chatMessage.isMine = true;
                chatMessage.setContent(message);
                chatMessage.attachSender(this);
                this.messages.add(chatMessage);
                refreshChatList();
                if (Logger.debugEnabled || Logger.infoEnabled) {
                    Logger.debug("ChattActivity", "sendMessage - topic=" + chatMessage.topic + ", message=" + message);
                }
                this.chatListView.postDelayed(new Runnable() {
                    public void run() {
                        int count = ChattActivity.this.messages.size() - 1;
                        ChattActivity.this.chatListView.setSelectionFromTop(count, (-100000) - ChattActivity.this.chatListView.getPaddingTop());
                    }
                }, 200);
                try {
                    chatMessage.setReaders(this.mapReaders.keySet());
                    this.chatMessenger.publishMessage(this, this.currentUserId, chatMessage, new IMqttActionListener() {
                        public void onSuccess(IMqttToken asyncActionToken) {
                        }

                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            if (!ChattActivity.this.chatMessenger.isConnected()) {
                                MQTTNServiceWatcher.startReconnectWatcher(ChattActivity.this);
                            }
                            ChattActivity.this.messageAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    if (chatMessage.isStored()) {
                        ContentValues values = new ContentValues();
                        values.put("msg_state", 2);
                        getContentResolver().update(ContentUris.withAppendedId(TTTalkContent.ChatMessage.CONTENT_URI, chatMessage.rowId), values, null, null);
                        chatMessage.sendState = 2;
                        this.messageAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception ex2) {
            Logger.error("ChattActivity", "sendMessageRenew - Exception=" + ex2.getMessage(), ex2);
        }
    }

    private void sendInviteUsers(ArrayList<TTTalkContent.UserInfo> members, ChatRoomPostResponse response) {
        try {
            JSONObject params = new JSONObject();
            JSONArray users = new JSONArray();
            // Payload sent through publishInvite: inviteUserIds as a JSON array of user ids, and
            // chatRoomInfo as the raw JSON of the room response.
            Iterator<TTTalkContent.UserInfo> it = members.iterator();
            while (it.hasNext()) {
                users.put(it.next().userId);
            }
            params.put("inviteUserIds", users);
            params.put("chatRoomInfo", new JSONObject(response.getRawJson()));
            this.chatMessenger.publishInvite(this, this.chatRoom.topic, this.currentUserId, params.toString());
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageInviteUser - Exception=" + ex.getMessage(), ex);
        }
    }

    private void sendExitUser() {
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "sendMessageExitUser - try send Message to exist room");
        }
        // A leave already on its way to the server is not started twice.
        if (TaskUtils.isRunning(this.exitRoomTask)) {
            Logger.debug("ChattActivity", "sendExitRoomMessage.onSuccess - ExitRoom Task is running !!!");
            return;
        }
        try {
            JSONObject params = new JSONObject();
            // Room type 50 is reported as 20 in the leave message. Other types are sent unchanged.
            if (this.chatRoom.roomType == 50) {
                params.put("chatRoomType", 20);
            } else {
                params.put("chatRoomType", this.chatRoom.roomType);
            }
            this.chatMessenger.publishExit(this, this.chatRoom.topic, this.currentUserId, params.toString(), new IMqttActionListener() {
                public void onSuccess(IMqttToken asyncActionToken) {
                    // The drawer is closed in a posted runnable when the leave was published from
                    // it.
                    if (ChattActivity.this.drawerLayout.isDrawerOpen(ChattActivity.this.drawerContent)) {
                        ChattActivity.this.chatListView.post(new Runnable() {
                            public void run() {
                                ChattActivity.this.drawerLayout.closeDrawer(ChattActivity.this.drawerContent);
                            }
                        });
                    }
                    // The server-side leave (request 6) starts only after the messenger publish
                    // succeeds. Its response runs exitRoom.
                    ChattActivity.this.exitRoomTask = ServerApis.removeChatRoomMember(ChattActivity.this, 6, ChattActivity.this.currentUserId, ChattActivity.this.chatRoom.roomType, ChattActivity.this.chatRoom.topic, ChattActivity.this.httpListener);
                }

                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (Logger.debugEnabled) {
                        try {
                            Logger.error("ChattActivity", "onFailure - [PUBLISH] sendExitRoomMessage - reasonCode=" + asyncActionToken.getException().getReasonCode(), exception);
                        } catch (Exception e) {
                        }
                    }
                    // A failed publish leaves nothing changed and shows the server connecting
                    // error.
                    DialogHelper.create(ChattActivity.this, 4278190080L, com.lorsatix.mthink.hywu.R.string.error_network_server_connecting, null).show();
                }
            });
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageExitUser - Exception=" + ex.getMessage(), ex);
        }
    }

    private void sendRoomInfoUpdate(ArrayList<TTTalkContent.UserInfo> members, ChatRoomPostResponse response) {
        try {
            JSONObject params = new JSONObject();
            // Publishes only the raw room JSON as chatRoomInfo.
            params.put("chatRoomInfo", new JSONObject(response.getRawJson()));
            this.chatMessenger.publishRoomInfo(this, this.chatRoom.topic, this.currentUserId, params.toString());
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageInviteUser - Exception=" + ex.getMessage(), ex);
        }
    }

    private void retrySendMessage(TTTalkContent.ChatMessage chatMessage) {
        try {
            String chatName = AppUtils.resolveDisplayName(this, this.chatRoom.getDisplayName(this));
            // A message that is retryable and in state 5 is re-uploaded through the sender with
            // state 3. Anything else is republished through the messenger with state 0.
            if (!chatMessage.isRetryable() || chatMessage.sendState != 5) {
                chatMessage.setSendState(0);
                this.messageAdapter.notifyDataSetChanged();
                chatMessage.setReaders(this.mapReaders.keySet());
                this.chatMessenger.publishMessage(this, this.currentUserId, chatMessage, new IMqttActionListener() {
                    public void onSuccess(IMqttToken arg0) {
                    }

                    public void onFailure(IMqttToken arg0, Throwable arg1) {
                        ChattActivity.this.messageAdapter.notifyDataSetChanged();
                        if (!ChattActivity.this.chatMessenger.isConnected()) {
                            MQTTNServiceWatcher.startReconnectWatcher(ChattActivity.this);
                        }
                    }
                });
                return;
            }
            chatMessage.setSendState(3);
            // The room display name is resolved for the sender, and the current readers are
            // attached to the re-upload.
            this.chattSender.sendMessages(this, this.chatRoom.roomType, chatName, new TTTalkContent.ChatMessage[]{chatMessage}, this.mapReaders.keySet());
            this.messageAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            Logger.error("ChattActivity", "sendMessageRetry - Exception=" + ex.getMessage(), ex);
        }
    }

    // Posts 70 numbered test messages, 250 ms apart, until sendingActive is cleared.
    private void sendTestMessages() {
        this.sendingActive = true;
        String sign = AppConfig.DeviceInfo.getSignature();
        // Each message is posted index × 250 ms ahead: message 1 at 250 ms, message 70 at 17,500
        // ms.
        for (int index = 1; index <= 70; index++) {
            if (!this.sendingActive) {
                return;
            }
            final String msg = String.format("[%s] Test Message [%d]", new Object[]{sign, Integer.valueOf(index)});
            TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
                public void run() {
                    ChattActivity.this.sendTextMessage(msg);
                }
            }, index * 250);
        }
    }

    /**
     * Finds the message by key and sets its send state. It returns the message, or null when the
     * key is empty or not loaded.
     */
    final TTTalkContent.ChatMessage setMessageState(String messageId, int newState) {
        TTTalkContent.ChatMessage messageInfo = findMessageByKey(messageId);
        if (messageInfo != null) {
            messageInfo.sendState = newState;
        }
        return messageInfo;
    }

    /**
     * Same lookup by key, but also replaces the timestamp. A missing key changes nothing.
     */
    final void setMessageSent(String messageId, long chatDate, int newState) {
        TTTalkContent.ChatMessage messageInfo = findMessageByKey(messageId);
        if (messageInfo != null) {
            messageInfo.timestamp = chatDate;
            messageInfo.sendState = newState;
        }
    }

    private void updateTitle() {
        TTTalkContent.GroupInfo groupMember = this.chatRoom.getGroupInfo();
        String roomTitle = this.chatRoom.getDisplayName(this);
        // More than one member gives "name (n)", for example "Team (3)". Otherwise a group with a
        // positive member count gives "name(n)" without the space, else just the name.
        if (this.chatRoom.getMemberCount() > 1) {
            this.titleView.setText(String.format("%s (%d)", new Object[]{roomTitle, Integer.valueOf(this.chatRoom.getMemberCount())}));
        } else if (groupMember == null || groupMember.memberCount <= 0) {
            this.titleView.setText(roomTitle);
        } else {
            this.titleView.setText(String.format("%s(%d)", new Object[]{roomTitle, Integer.valueOf(groupMember.memberCount)}));
        }
    }

    private void setEditMode(boolean visible) {
        if (visible) {
            // 0 and 8 are View.VISIBLE and View.GONE. Opening search shows the bar with the last
            // keyword, and a posted step opens the keyboard, hides the input row and disables the
            // drawer.
            this.editPanel.setVisibility(0);
            this.messageInput.setText(this.searchKeyword);
            this.messageInput.requestFocus();
            this.editPanel.post(new Runnable() {
                public void run() {
                    InputUtils.showKeyboard(ChattActivity.this, ChattActivity.this.messageInput, null);
                    ChattActivity.this.emptyView.setVisibility(8);
                    ChattActivity.this.drawerLayout.setEnabled(false);
                }
            });
            return;
        }
        // Closing search forgets the keyword and hits, so rows lose their highlights at the next
        // bind.
        this.searchKeyword = null;
        this.searchIds.clear();
        this.editPanel.setVisibility(8);
        this.emptyView.setVisibility(0);
        this.chatInput.requestFocus();
        this.drawerLayout.setEnabled(true);
    }

    private void startShakeAnimation(MessageViewHolder viewHolder) {
        if (viewHolder != null && viewHolder.itemView != null) {
            // A running shake is cancelled before a new one replaces it.
            if (this.shakeAnimation != null && this.shakeAnimation.hasStarted()) {
                this.shakeAnimation.cancel();
            }
            // A 5 dp vertical move with CycleInterpolator(2) swings twice over 1,000 ms.
            this.shakeAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, DisplayUtils.dpToPx(5.0f));
            this.shakeAnimation.setInterpolator(new CycleInterpolator(2.0f));
            this.shakeAnimation.setDuration(1000);
            viewHolder.itemView.setAnimation(this.shakeAnimation);
        }
    }

    private void showMemberPicker() {
        ActionMenu actionMenu = new ActionMenu(this);
        // Each option's optionType becomes the menu item id that sendCounselLog receives as the
        // category.
        for (int index = 0; index < this.counsellingMenus.size(); index++) {
            TTTalkContent.ChatMember item = this.counsellingMenus.get(index);
            actionMenu.addItem(new ActionMenu.ActionMenuItem(item.optionType, item.optionLabel));
        }
        actionMenu.setListener(new ActionMenu.ActionMenuListener() {
            public void onItemSelected(ActionMenu actionMenu, ActionMenu.ActionMenuItem menuItem) {
                ChattActivity.this.sendCounselLog(menuItem.id);
                actionMenu.dismiss();
            }
        });
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The menu is capped at half the screen height.
        actionMenu.setHeight(metrics.heightPixels / 2);
        actionMenu.show(this.chatListView);
    }

    private void setAttachPanelVisible(boolean visible) {
        if (visible) {
            // Showing twice does nothing. While shown, the text input is disabled, so the photo is
            // the only thing sent.
            if (this.bottomPanel.getVisibility() != View.VISIBLE) {
                this.bottomPanel.setVisibility(View.VISIBLE);
                Animation animation2 = AnimationUtils.loadAnimation(this, com.lorsatix.mthink.hywu.R.anim.slide_from_bottom);
                this.bottomPanel.startAnimation(animation2);
                this.chatInput.setEnabled(false);
                return;
            }
            return;
        }
        // Hiding re-enables the input at once. The panel becomes GONE only when the slide-out
        // animation ends.
        if (this.bottomPanel.getVisibility() == View.VISIBLE) {
            this.chatInput.setEnabled(true);
            Animation animation22 = AnimationUtils.loadAnimation(this, com.lorsatix.mthink.hywu.R.anim.slide_to_bottom);
            animation22.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    ChattActivity.this.bottomPanel.setVisibility(View.GONE);
                }
            });
            this.bottomPanel.startAnimation(animation22);
        }
    }

    private void pickPhotoFromCamera() {
        try {
            File filePath = FileLoader.generatePicturePath(TTTalkApplication.appContext);
            if (filePath != null) {
                // On Android 11 and later the file Uri is replaced by a FileProvider content Uri
                // with the package name plus ".provider" as authority.
                this.cameraImageUri = Uri.fromFile(filePath);
                if (AppConfig.isAndroid11OrLater()) {
                    this.cameraImageUri = FileProvider.getUriForFile(this, TTTalkApplication.appContext.getPackageName() + ".provider", filePath.getAbsoluteFile());
                }
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // "output" is the capture target extra. The camera writes the photo there, and
                // onActivityResult case 12 sends cameraImageUri.
                intent.putExtra("output", this.cameraImageUri);
                startActivityForResult(Intent.createChooser(intent, getText(com.lorsatix.mthink.hywu.R.string.popup_title_pick_choose_photo)), 12);
            }
        } catch (ActivityNotFoundException ex) {
            Logger.error("ChattActivity", "doPickPhotoFromCamera - Exception=" + ex.getMessage(), ex);
        }
    }

    private void showAttachPanel() {
        boolean isShowKeyboard = this.keyboardHandle.isKeyboardShown();
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "showKeypadAttachPanel - isShowKeyboard=" + isShowKeyboard);
        }
        // With the keyboard up, the grid floats in a popup between the extra panel and the input
        // row.
        if (this.keyboardHandle.isKeyboardShown()) {
            this.keyboardHelper = new AttachPopup(this);
            this.keyboardHelper.setContentView(this.attachMenu);
            this.keyboardHelper.showAbove(this.extraPanel, this.emptyView);
            this.keyboardHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    ChattActivity.this.keyboardHelper.dismiss();
                    ChattActivity.this.keyboardHelper = null;
                }
            });
            return;
        }
        // Without a keyboard, the inline panel takes the saved keypad height at full width (-1 is
        // MATCH_PARENT), so the layout does not jump when the keyboard would come back.
        int keypadHeight = this.avatarLoader.getKeypadHeight();
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "showKeypadAttachPanel - panel height=" + keypadHeight);
        }
        ViewGroup.LayoutParams layoutParams = this.extraPanel.getLayoutParams();
        layoutParams.height = keypadHeight;
        layoutParams.width = -1;
        this.extraPanel.setLayoutParams(layoutParams);
        // The grid is added only once; hideAttachPanel removes it again.
        if (this.extraPanel.getChildCount() == 0) {
            this.extraPanel.addView(this.attachMenu);
        }
        this.extraPanel.setVisibility(View.VISIBLE);
        scrollToBottomIfLastVisible();
    }

    /**
     * Opens the room by topic (action 1) with no transition animation. CLEAR_TOP reuses an
     * existing instance in the task.
     */
    public static void startChatWithTopic(Activity from, String topic) {
        Intent intent = new Intent(from, ChattActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("chatt_room_action", 1);
        intent.putExtra("chatt_room_topic", topic);
        from.startActivity(intent);
        from.overridePendingTransition(0, 0);
    }

    private void pickVideoFromGallery() {
        try {
            // Lets any app supply an MP4, not only local storage. The result arrives as request
            // 13.
            Intent intent = new Intent("android.intent.action.GET_CONTENT", (Uri) null);
            intent.setType("video/mp4");
            intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
            startActivityForResult(Intent.createChooser(intent, getText(com.lorsatix.mthink.hywu.R.string.popup_title_pick_choose_video)), 13);
        } catch (ActivityNotFoundException ex) {
            Logger.error("ChattActivity", "doPickVideoFromGallery - Exception=" + ex.getMessage(), ex);
        }
    }

    /**
     * Opens a group room (action 3). onInit later closes it with the matching slide to the bottom.
     */
    public static void startChatWithGroup(Activity from, String groupId) {
        Intent intent = new Intent(from, ChattActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("chatt_room_action", 3);
        intent.putExtra("tttalk_fragment_group_id", groupId);
        from.startActivity(intent);
        from.overridePendingTransition(com.lorsatix.mthink.hywu.R.anim.slide_from_bottom, com.lorsatix.mthink.hywu.R.anim.hold);
    }

    private void sendVideoCall() {
        if (Logger.debugEnabled || Logger.infoEnabled) {
            Logger.debug("ChattActivity", "sendMessageExitUser - try send Message to exist room");
        }
        // Without the call app installed, a toast appears and the install link opens in a viewer
        // instead.
        Intent intent = getPackageManager().getLaunchIntentForPackage("air.thingthing");
        if (intent == null) {
            Toast.makeText(this, com.lorsatix.mthink.hywu.R.string.teleface_not_install_app, Toast.LENGTH_LONG).show();
            Intent install = new Intent("android.intent.action.VIEW");
            install.setData(Uri.parse("http://203.0.113.10:140/thingthing.apk"));
            startActivity(install);
            return;
        }
        try {
            // The broadcast carries the link with placeholders for each receiver. On publish
            // success, this user opens the app with the fully filled link.
            String schema = buildVideoCallUrl(true);
            JSONObject params = new JSONObject();
            params.put("senderName", AppConfig.DeviceInfo.getSignature());
            params.put("teleFaceSchema", schema);
            this.chatMessenger.publishVideoCall(this, this.chatRoom.topic, this.currentUserId, params.toString(), new IMqttActionListener() {
                public void onSuccess(IMqttToken asyncActionToken) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("air.thingthing", "air.thingthing.AppEntry");
                        intent.setData(Uri.parse(ChattActivity.this.buildVideoCallUrl(false)));
                        ChattActivity.this.startActivity(intent);
                    } catch (Exception ex) {
                        Logger.error("ChattActivity", "sendVideoCalling - start Teleface Application, Exception=" + ex.getMessage(), ex);
                    }
                }

                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (Logger.debugEnabled) {
                        try {
                            Logger.error("ChattActivity", "onFailure - [PUBLISH] sendVideoCalling - reasonCode=" + asyncActionToken.getException().getReasonCode(), exception);
                        } catch (Exception e) {
                        }
                    }
                    DialogHelper.create(ChattActivity.this, 4278190080L, com.lorsatix.mthink.hywu.R.string.error_network_server_connecting, null).show();
                }
            });
        } catch (Exception ex2) {
            Logger.error("ChattActivity", "sendMessageExitUser - Exception=" + ex2.getMessage(), ex2);
        }
    }

  UiListView chatListView = null;

  /**
   * Holds the title bar colour: the resource colour from onCreate, or the group's palette colour
   * for group launches.
   */
  private int pendingCount = 0;

  /**
   * Task loading stored messages. It is cleared when it finishes and cancelled by
   * cancelPendingTasks.
   */
  private LoadChattTask chatLoadTask = null;
  private View emptyView2;
  private Button deleteButton;

  /**
   * For example, with searchIds [5, 9, 14] and current id 9, the index 1 gives 14. From lastId
   * (index -1) the first hit, 5, comes back.
   */
  private long getNextSearchId() {
    if (hasNextSearchResult()) {
      int size = searchIds.size() - 1;
      int pos = searchIds.indexOf(searchCurrentId) + 1;
      return size < pos ? TTTalkActivity.lastId : searchIds.get(pos);
    }
    return TTTalkActivity.lastId;
  }

  /**
   * For example, with [5, 9, 14] and current id 9, the index 1 gives 5. At 5 there is no previous
   * hit and lastId comes back.
   */
  private long getPrevSearchId() {
    if (hasPrevSearchResult()) {
      int pos = searchIds.indexOf(searchCurrentId) - 1;
      return pos < 0 ? TTTalkActivity.lastId : searchIds.get(pos);
    }
    return TTTalkActivity.lastId;
  }

  private boolean hasNextSearchResult() {
    // True while the current id is not the last entry, including when it is not in the list at all
    // (index -1).
    return !searchIds.isEmpty() && searchIds.size() - 1 > searchIds.indexOf(searchCurrentId);
  }

  private boolean hasPrevSearchResult() {
    // False for the first entry and for an id not in the list.
    return !searchIds.isEmpty() && searchIds.indexOf(searchCurrentId) > 0;
  }

  final int getListCount() {
    // Group rooms use the drawer's member count, or 999 while the drawer is still empty. Other
    // rooms use the room's member count.
    return (chatRoom.roomType == 10 && memberAdapter != null) ?
      (memberAdapter.getCount() < 1 ? 999 : memberAdapter.getCount()) : ChattActivity.this.chatRoom.getMemberCount();
  }

  final TTTalkContent.ChatMessage findMessageByKey(String key) {
    TTTalkContent.ChatMessage result = null;

    if (!TextUtils.isEmpty(key)) {
      // Linear scan over loaded messages by key. Messages without a key never match.
      for (TTTalkContent.ChatMessage m : messages) {
        if (m.key != null && key.equals(m.key)) {
          result = m;
          break;
        }
      }
    }
    return result;
  }

  private TTTalkContent.ChatMessage findMessageById(long messageId) {
    TTTalkContent.ChatMessage result = null;

    // Linear scan by local id. It returns the first match or null.
    for (TTTalkContent.ChatMessage m : messages) {
      if (m.localId == messageId) {
        result = m;
        break;
      }
    }
    return result;
  }

  private int indexOfMessageId(long messageId) {
    final int size = messages.size();

    // Gives the list position of a local id, or pendingRequest when that message is not loaded.
    for (int i = 0; i < size; i++) {
      TTTalkContent.ChatMessage m = messages.get(i);
      if (m.localId == messageId) {
        return i;
      }
    }
    return TTTalkActivity.pendingRequest;
  }

  /**
   * Returns 0 for message types 3 to 5, 2 for messages sent by the current user
   * and 1 for messages of others.
   */
  private int getMessageViewType(TTTalkContent.ChatMessage message) {
    int type = message.msgType;
    if (type != 3 && type != 5 && type != 4) {
      return currentUserId.equals(message.senderId) ? 2 : 1;
    }
    return 0;
  }

  /**
   * Builds the video conference link for this room; with placeholders left as "%s"
   * for the caller's own fields when {@code withPlaceholders} is set.
   */
  private String buildVideoCallUrl(boolean withPlaceholders) {
    // The room id is the topic with "/chat/" removed, for example "/chat/abc" gives "abc". The
    // conference title holds the current user's id.
    String userName = chatStore.getProfile(this.currentUserId).name;
    chatRoom.getCreatorId();
    String roomCreateUserId = this.currentUserId;
    String userKey = AppConfig.DeviceInfo.getUserKey();
    ArrayList list = new ArrayList<>();
    TTTalkContent.GroupInfo group = chatRoom.getGroup();
    if (group != null) {
      list.addAll(chatStore.getGroupMembers(false, group.groupId));
    } else {
      list.addAll(chatRoom.getMembers());
      chatRoom.syncMembers(this);
    }
    String title = "엠씽크 텔레페이스[" + roomCreateUserId + "]";
    Logger.log("ChattActivity", "roomCreateUserId=" + roomCreateUserId);
    // With placeholders, positions three to five stay literal "%s" tokens for each receiver's own
    // id, key and name. Without them, they carry the current user's id, key and name.
    if (withPlaceholders) {
      return String.format("info://thingthing?203.0.113.17|:140|video|kr|%s|%s|%s|%s|%s|%s|%s|%s",
          getTopic().replace("/chat/", ""), title, "%s", "%s", "%s", roomCreateUserId, userKey, userName);
    }
    return String.format("info://thingthing?203.0.113.17|:140|video|kr|%s|%s|%s|%s|%s|%s|%s|%s",
        getTopic().replace("/chat/", ""), title, this.currentUserId, AppConfig.DeviceInfo.getUserKey(),
        userName, roomCreateUserId, userKey, userName);
  }

  private boolean hideKeyboardIfShown() {
    // Hides the keyboard from both the chat input and the search field. It returns true only when
    // a keyboard was shown.
    if (keyboardHandle != null && keyboardHandle.isKeyboardShown()) {
      InputUtils.hideKeyboard(ChattActivity.this, chatInput);
      InputUtils.hideKeyboard(ChattActivity.this, messageInput);
      return true;
    } else {
      return false;
    }
  }

  private void hideAttachPanel() {
    if (Logger.verboseEnabled || Logger.debugEnabled) {
      Logger.log("ChattActivity", "hideKeypadAttachPanel - hide KeypadAttachPanel");
    }
    // The popup's dismiss listener resets keyboardHelper to null. The inline panel is also emptied
    // and hidden.
    if (keyboardHelper != null) {
      keyboardHelper.dismiss();
    }
    extraPanel.removeAllViews();
    extraPanel.setVisibility(View.GONE);
  }

  final void setChatRoom(TTTalkContent.ChatRoom room) {
    // Replaces the room and refreshes the title and the drawer list. The message list is left as
    // it is.
    chatRoom = room;
    updateTitle();
    memberAdapter.setItems(chatRoom.getMembers());
    ChattActivity.this.memberAdapter.notifyDataSetChanged();
  }

  /**
   * Action 4. onCreate accepts more than one id and closes the screen when any id is not in the
   * store.
   */
  public static void launchWithMembers(Activity activity, String[] members) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 4);
    intent.putExtra("chatt_room_members", members);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
  }

  /**
   * Action 1 with the slide-to-left transition.
   */
  public static void launchWithTopicAnimated(Activity activity, String topic) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 1);
    intent.putExtra("chatt_room_topic", topic);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
  }

  /**
   * Action 1 with the default transition.
   */
  public static void launchWithTopic(Activity activity, String topic) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 1);
    intent.putExtra("chatt_room_topic", topic);
    activity.startActivity(intent);
  }

  /**
   * Action 2. onCreate opens the stored 1:1 room with this user or builds a new one.
   */
  public static void launchWithUserId(Activity activity, String userId) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 2);
    intent.putExtra("tttalk_fragment_user_id", userId);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
  }

  /**
   * Action 1 with a keyword and message id. onCreate stores them, and the first load opens in
   * search mode at that message.
   */
  public static void launchWithSearch(Activity activity, String topic, String search, long msgId) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 1);
    intent.putExtra("chatt_room_topic", topic);
    intent.putExtra("chatt_search_word", search);
    intent.putExtra("chatt_search_chat_id", msgId);
    activity.startActivity(intent);
  }

  /**
   * Builds every view and listener of the screen. onCreate calls it after the room is resolved,
   * because several choices depend on chatRoom.roomType.
   */
  @SuppressLint("NewApi")
  private void setupTitleBar() {

    resources = getResources();

    final View root = ViewFinder.findActivityView(this, R.id.drawer_layout);
    final View view1 = ViewFinder.findActivityView(this, R.id.one_pane);
    // Page stack over the one-pane area. Pages pushed here, such as the text preview, are popped
    // by onBackPressed.
    chatPanel = new SlidingPageStack(this, view1, root);

    anchorView = ViewFinder.findChildView(root, R.id.title_background);

    titleView = (TextView) ViewFinder.findChildView(root, R.id.title_title_text);
    actionButton = (Button) ViewFinder.findChildView(root, R.id.title_left_button);
    subtitleView = (TextView) ViewFinder.findChildView(root, R.id.title_counselling_button);
    attachButton = (Button) ViewFinder.findChildView(root, R.id.title_right_button);
    attachButton2 = (Button) ViewFinder.findChildView(root, R.id.title_search_button);

    actionButton.setOnClickListener(clickListener);
    attachButton.setOnClickListener(clickListener);
    attachButton2.setOnClickListener(clickListener);

    // Counselling rooms (type 50 or 51) hide search and show the counselling button. Its label
    // depends on the package name.
    if (chatRoom.roomType == 50 ||
        chatRoom.roomType == 51) {

      attachButton2.setVisibility(View.GONE);

      if (getPackageName().equals("com.lorsatix.mthink.bu")) {
        subtitleView.setText("상담입력");
        subtitleView.setVisibility(View.VISIBLE);
      }
      else {
        subtitleView.setText("상담종료");
        subtitleView.setVisibility(View.VISIBLE);
      }

      subtitleView.setOnClickListener(attachMenuClickListener);
    }
    attachButton.setBackgroundResource(R.drawable.btn_title_more_selector);
    attachButton.setText(R.string.feed_list_action_more);
    if (Logger.verboseEnabled) {
      titleView.setOnClickListener(clickListener);
    }
    // Colours the title background with the colour chosen in onCreate.
    anchorView.setBackgroundColor(pendingCount);
    updateTitle();
    // Title layout changes animate over 250 ms when AppConfig.isNotificationsSupported() is true.
    if (AppConfig.isNotificationsSupported()) {
      ViewGroup ll = (ViewGroup) ViewFinder.findChildView(root, R.id.layout_title);
      LayoutTransition transition = new LayoutTransition();
      transition.enableTransitionType(LayoutTransition.CHANGING);
      transition.setDuration(250);
      ll.setLayoutTransition(transition);
    }

    ViewFinder.findChildView(root, R.id.search_cancel_button).setOnClickListener(clickListener);
    editPanel = ViewFinder.findChildView(root, R.id.layout_search);
    messageInput = (EditText) ViewFinder.findChildView(root, R.id.edit_text_search);

    messageInput.setHint(String.format(getResources()
        .getString(R.string.search_tab_hint, getResources().getString(R.string.search_tab_chat))));

    editPanel.setVisibility(View.GONE);
    messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          if (Logger.verboseEnabled) {
            Logger.log("ChattActivity", "onEditorAction - [IME_ACTION_SEARCH] search=" + v.getText());
          }
          // Each search starts fresh: the focus is reset and the old hits are dropped before the
          // store is queried.
          searchCurrentId = TTTalkActivity.lastId;
          searchIds.clear();
          searchKeyword = v.getText().toString();
          if (!TextUtils.isEmpty(searchKeyword)) {
            searchIds.addAll(chatStore.searchMessageIds(chatRoom.roomId, searchKeyword));
            if (!searchIds.isEmpty()) {
              searchCurrentId = searchIds.get(0);
              int selection = indexOfMessageId(searchCurrentId);
              if (Logger.verboseEnabled) {
                Logger.log("ChattActivity", "onEditorAction - [IME_ACTION_SEARCH] mSearchCurrmSearchCurrentIdentId=" +
                    searchCurrentId + ", selection=" + selection);
              }
              if (selection != TTTalkActivity.pendingRequest) {
                // When the hit's row is already on screen, a rebind is enough to highlight it.
                // Otherwise the list scrolls first and rebinds in a posted runnable.
                MessageViewHolder holder = getViewHolderAt(selection);
                if (holder != null && holder.chatt != null && holder.chatt.localId == searchCurrentId) {
                  messageAdapter.notifyDataSetChanged();
                } else {
                  chatListView.setSelectionFromTop(selection, dp100Px + chatListView.getPaddingTop());
                  chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                      messageAdapter.notifyDataSetChanged();
                    }
                  });
                }
              } else {
                // The first hit is not loaded yet, so LoadSearchTask fetches the next page.
                new LoadSearchTask(taskState).execute(new String[]{searchKeyword});
              }
            }
          } else {
            // An empty keyword only rebinds, which removes highlights from the visible rows.
            chatListView.post(new Runnable() {
              @Override
              public void run() {
                messageAdapter.notifyDataSetChanged();
              }
            });
          }
          prevButton.setEnabled(hasPrevSearchResult());
          nextButton.setEnabled(hasNextSearchResult());
          return true;
        }
        return false;
      }
    });
    prevButton = (Button) ViewFinder.findChildView(root, R.id.title_prev_button);
    nextButton = (Button) ViewFinder.findChildView(root, R.id.title_next_button);
    prevButton.setOnClickListener(clickListener);
    nextButton.setOnClickListener(clickListener);
    prevButton.setEnabled(false);
    nextButton.setEnabled(false);

    drawerLayout = (DrawerLayout) ViewFinder.findChildView(root, R.id.drawer_layout);
    drawerContent = ViewFinder.findChildView(root, R.id.drawer_menu_pane);
    searchListView = (UiListView) ViewFinder.findChildView(root, R.id.drawer_list);
    moreButton = (Button) ViewFinder.findChildView(root, R.id.drawer_btn_add_member);
    // The leave button of the drawer. onCreate hides it for group rooms.
    bottomBar = ViewFinder.findChildView(root, R.id.drawer_btn_leave);
    emptyView2 = ViewFinder.findChildView(root, R.id.drawer_btn_delete);
    deleteButton = (Button) ViewFinder.findChildView(root, R.id.drawer_btn_refresh_member);

    moreButton.setOnClickListener(clickListener);
    bottomBar.setOnClickListener(clickListener);
    emptyView2.setOnClickListener(clickListener);
    deleteButton.setOnClickListener(clickListener);

    // The refresh-members button exists only in group rooms (type 10).
    if (chatRoom.roomType != 10) {
      deleteButton.setVisibility(View.GONE);
    }

    // With backup enabled, the delete-chats button is hidden.
    if (AppConfig.UserSettings.isBackupEnabled()) {
      emptyView2.setVisibility(View.GONE);
    }
    int screenWidth = DisplayUtils.getScreenWidthPixels(resources);
    ViewGroup.LayoutParams drawerLayoutParams = drawerContent.getLayoutParams();
    // 85% width using integer division first. For example, 1080 px gives 108 × 8.5 = 918 px, and
    // 1085 px also gives 918.
    drawerLayoutParams.width = (int) ((screenWidth / 10) * 8.5f);
    drawerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    drawerContent.setLayoutParams(drawerLayoutParams);

    drawerLayout.setDrawerListener(drawerListener);
    drawerLayout.closeDrawer(drawerContent);

    // Counselling rooms cannot open the drawer by swipe.
    if (chatRoom.roomType == 50 ||
        chatRoom.roomType == 51) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    searchListView.setOnGetListViewEventListener(memberViewFactory);
    searchListView.setOnItemClickListener(memberItemClickListener);

    keyboardHandle = (SoftKeyboardHandle) ViewFinder.findChildView(root, R.id.kayboar_handler);
    keyboardHandle.setOnKeyboardChangeListener(keyboardChangeListener);

    attachMenu = (PanelGridMenu) inflater.inflate(R.layout.panel_grid_menu, null);
    // Item ids double as request codes: 10 photo, 12 camera, 13 video, 14 file.
    attachMenu.addItem(10, R.drawable.btn_chat_panel_image_selector,
        resources.getString(R.string.chatt_zone_attach_menu_photo));
    attachMenu.addItem(12, R.drawable.btn_chat_panel_camera_selector,
        resources.getString(R.string.chatt_zone_attach_menu_camera));
    attachMenu.addItem(13, R.drawable.btn_chat_panel_video_selector,
        resources.getString(R.string.chatt_zone_attach_menu_video));
    attachMenu.addItem(14, R.drawable.btn_chat_panel_file_selector,
        resources.getString(R.string.chatt_zone_attach_menu_file));

    attachMenu.setOnItemClickListener(attachmentMenuListener);

    extraPanel = (ViewGroup) findViewById(R.id.layout_panel);
    extraPanel.setVisibility(View.GONE);
    emptyView = ViewFinder.findChildView(root, R.id.chatt_input_layout);
    chatInput = (EditTextInputChatt) ViewFinder.findChildView(root, R.id.edit_chatt_input);
    galleryButton = (Button) ViewFinder.findChildView(root, R.id.btn_chatt_send);
    attachButton3 = (Button) ViewFinder.findChildView(root, R.id.btn_attachement);
    attachButton4 = (Button) ViewFinder.findChildView(root, R.id.btn_new_chatt_arrived);
    galleryButton.setOnClickListener(clickListener);
    attachButton3.setOnClickListener(clickListener);
    attachButton4.setOnClickListener(clickListener);
    attachButton4.setVisibility(View.GONE);
    chatInput.setOnResizeListener(new EditTextInputChatt.ResizeListener() {
      @Override
      public void onResize(EditTextInputChatt view) {
        scrollToBottomIfLastVisible();
      }
    });
    chatInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Touching the input hides the attachment grid. Returning false lets the text field still
        // handle the touch.
        if (isAttachmentPending()) {
          hideAttachPanel();
        }
        return false;
      }
    });

    chatListView = (UiListView) ViewFinder.findChildView(root, R.id.list_view);
    // Rows stack from the bottom and load more from the top. Load-more stays off until
    // LoadChattTask finishes.
    chatListView.setStackFromBottom(true);
    chatListView.setLoadMoreFromTop(true);
    chatListView.setMoreLoadEnable(false);
    chatListView.setOnGetListViewEventListener(messageGetView);
    messageAdapter = chatListView.createListAdapter(ChattActivity.this, messages);
    chatListView.setAdapter(messageAdapter);
    chatListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        action = action & MotionEvent.ACTION_MASK;
        // A tap lifted while the list is idle hides the keyboard. Returning false leaves scrolling
        // and clicks to the list.
        if (action == MotionEvent.ACTION_UP) {
          if (chatListView.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            hideKeyboardIfShown();
          }
        }
        return false;
      }
    });
    chatListView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
          int totalItemCount) {
        // Reaching the bottom hides the new-message banner.
        if (chatListView.isAtBottom() && attachButton4.getVisibility() == View.VISIBLE) {
          attachButton4.setVisibility(View.GONE);
        }
      }
    });
    chatListView.setOnLoadMoreListener(new UiListView.OnLoadMoreListener() {

      @Override
      public void onLoadMore(ListView listView) {
        if (Logger.verboseEnabled) {
          Logger.log("ChattActivity", "onLoadMore - mTotalRecordCount=" + totalRecordCount
              + ", mChattItems.size=" + messages.size());
        }
        // Above 200 stored messages, older pages come from the local store in pages of 200. For
        // example, with 450 stored and 200 loaded, page 2 is added.
        if (ChattActivity.this.totalRecordCount > 200) {
          final int currentPage = messages.size() / 200;
          if (ChattActivity.this.totalRecordCount > messages.size()) {
            final int pos = chatStore.loadPage(messages, chatRoom.roomId, currentPage + 1,
                ChattActivity.this.totalRecordCount);
            messageAdapter.notifyDataSetChanged();
            chatListView.setSelection(pos);
            chatListView.onLoadMoreComplete();
          }
        } else {
          // Otherwise, with backup enabled and history remaining, request 11 asks the server for
          // 50 messages from the last stored message's timestamp. Its handler completes the
          // load-more.
          if (hasMoreHistory) {
            if (AppConfig.UserSettings.isBackupEnabled()) {
              TTTalkContent.ChatMessage m = chatStore.findLastMessage(chatRoom.roomId);
              if (m != null) {
                ServerApis.saveChatList(ChattActivity.this, 11, TTTalkContent.ChatRoom.buildRoomKey(chatRoom.roomId),
                    m.timestamp, 1, 50, httpListener);
                return;
              }
            }
          }
          chatListView.onLoadMoreComplete();
        }
      }
    });
  }

  private MessageViewHolder getViewHolderAt(int index) {
    // Converts a list position to a child index. For example, with the first visible position 20,
    // position 23 is child 3. It returns null when the row is off screen or holds no message.
    return chatListView.getChildAt(index - chatListView.getFirstVisiblePosition()) != null &&
        ((MessageViewHolder) chatListView.getChildAt(index - chatListView.getFirstVisiblePosition()).getTag()).chatt != null ?
        (MessageViewHolder) chatListView.getChildAt(index - chatListView.getFirstVisiblePosition()).getTag() : null;
  }

  private MessageViewHolder findHolderForMessage(TTTalkContent.ChatMessage message) {
    // Searches only visible children and matches by messageId.
    for (int i = 0; i < chatListView.getChildCount(); i++) {
      MessageViewHolder holder = (MessageViewHolder) chatListView.getChildAt(i).getTag();
      if (holder.isSameChatt(message)) {
        return holder;
      }
    }
    return null;
  }

    private View                                     bottomBar;

    private Button                                   galleryButton                   = null;

    private final ImageLoader.BitmapPool             imageLoadCallback               = new ImageLoader.BitmapPool();

    private boolean isAttachmentPending() {
        // A popup counts when showing. Otherwise the inline panel counts only while visible and
        // holding the grid.
        final AttachPopup popup = keyboardHelper;
        if (popup != null) {
            return popup.isShowing();
        }
        final ViewGroup panel = extraPanel;
        return panel != null && panel.getVisibility() == View.VISIBLE && extraPanel.getChildCount() > 0;
    }

    private void cancelPendingTasks() {
        // Stops the message load and interrupts the create and leave HTTP tasks, so no callback
        // works on a closed screen.
        if (chatLoadTask != null) {
            chatLoadTask.cancel(true);
        }
        TaskUtils.cancelInterrupting(makeRoomTask);
        TaskUtils.cancelInterrupting(exitRoomTask);
    }

    @Override
    public void onInit() {
        // Closes the screen. A group launch (action 3) slides down to undo its slide-up entry,
        // other launches zoom and slide right.
        draftLoaded = false;
        cancelPendingTasks();
        finish();
        if (lastSelection == 3) {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        } else {
            overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean isVisible() {
        // Reported as not visible while an external picker or popup is in front.
        boolean ret = super.isVisible();
        if (!memberPopOpened) return ret;
        return false;
    }

    protected void openPhotoPicker() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        // Multiple selection is offered only when AppConfig.isNotificationsSupported() is true.
        if (AppConfig.isNotificationsSupported()) {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        } else {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        }
        startActivityForResult(Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo)), 10);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Logger.debugEnabled || Logger.verboseEnabled) {
            Logger.debug("ChattActivity", "onActivityResult - requst code=" + requestCode + ", result code=" + resultCode);
        }

        // the member popup flag is cleared shortly after any result comes back
        chatListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                memberPopOpened = false;
            }
        }, 200);
        // Cancelled or failed pickers send nothing.
        if (resultCode != RESULT_OK) {
            return;
        }

        // 채팅 연결이 안되었나?!
        if (!chatMessenger.isConnected()) {
            DialogHelper.create(this, 4278190080L, R.string.chatt_zone_info_reconnect, null).show();
            return;
        }

        switch (requestCode) {
            case 10: {
                final ClipData selectedUris = InputUtils.getClipData(data);
                if (selectedUris != null) {
                    if (selectedUris.getItemCount() > 0) {
                        // at most 5 photos can be picked at once
                        if (5 < selectedUris.getItemCount()) {
                            DialogHelper
                            .create(
                                    this,
                                    4278190080L,
                                    getResources().getString(R.string.error_max_photo_warning,
                                            5), null).show();
                            return;
                        }
                    }
                    final ArrayList<Uri> photoUris = new ArrayList<Uri>();
                    for (int index = 0; index < selectedUris.getItemCount(); index++) {
                        final ClipData.Item item = selectedUris.getItemAt(index);
                        photoUris.add(item.getUri());
                    }
                    // A single photo goes to the preview panel and waits for the send button. Two
                    // to five photos are uploaded at once.
                    if (!photoUris.isEmpty() && photoUris.size() == 1) {
                        final File dest = FileLoader.getFile(photoUris.get(0));
                        if (dest != null) {
                            ImageLoader.displayImage(glideManager, dest.getPath(), attachImage);
                            bottomPanel.setTag(photoUris.get(0));
                            setAttachPanelVisible(true);
                        }
                    } else if (!photoUris.isEmpty()) {
                        sendImages(photoUris.toArray(new Uri[0]));
                    }
                } else {
                    // Pickers that return a single data Uri without ClipData also go to the
                    // preview.
                    final Uri selectedUri = data.getData();
                    if (selectedUri != null) {
                        final File dest = FileLoader.getFile(selectedUri);
                        if (dest != null) {
                            ImageLoader.displayImage(glideManager, dest.getPath(), attachImage);
                            bottomPanel.setTag(selectedUri);
                            setAttachPanelVisible(true);
                        }
                    }
                }
                break;
            }
            case 12:
                if (cameraImageUri != null) {
                    sendImages(new Uri[] { cameraImageUri });
                }
                break;
            case 13: {
                final Uri videoUri = data.getData();
                if (videoUri != null) {
                    final File dest = FileLoader.getFile(videoUri);
                    // videos are limited to 50 MB
                    if (dest != null && dest.length() > 52428800L) {
                        DialogHelper.create(this, 4278190080L, getResources().getString(R.string.error_upload_video_size_over), null)
                        .show();
                        return;
                    }
                    sendVideo(videoUri);
                }
                break;
            }
            case 14: {
                final ArrayList<FileItem> items = data.getParcelableArrayListExtra("filepicker_activity_attach_files");
                // Files are checked one by one. An oversized file stops the loop, and files before
                // it have already been sent.
                for (final FileItem item : items) {
                    if (Logger.debugEnabled || Logger.verboseEnabled) {
                        Logger.debug("ChattActivity", "onActivityResult - [FILE_PICKED_WITH_DATA] path=" + item.path);
                    }
                    final File file = item.file;
                    // files are limited to 20 MB
                    if (file != null && file.length() > 20971520L) {
                        DialogHelper
                        .create(this, 4278190080L, getResources().getString(R.string.error_upload_file_size_over), null).show();
                        return;
                    }
                    sendDocument(Uri.parse(item.path));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Back closes the innermost layer first: profile viewer, photo viewer, attachment grid,
     * drawer, search bar, then a pushed page. Only when none is open does the screen close.
     */
    @Override
    public void onBackPressed() {
        final ProfileViewer profile = ProfileViewer.getInstance();
        if (profile.isOpened()) {
            profile.close(true);
            return;
        }
        ImageViewer popups = ImageViewer.getInstance();
        if (popups.isOpen()) {
            popups.closePhoto(true);
            return;
        }
        if (isAttachmentPending()) {
            hideAttachPanel();
            return;
        }

        if (drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
        } else if (isSearchBarVisible()) {
            setEditMode(false);
        } else {
            if (!chatPanel.isEmpty()) {
                final ChatBaseFragment page = chatPanel.getFirstPage();
                // A pushed page is popped only when it reports isLoadMoreEnabled, but back is
                // consumed either way while a page exists. Auto-refresh pages, except page index
                // 2, pop in a posted runnable.
                if (page.isLoadMoreEnabled()) {
                    adjustSoftInputMode();
                    if (page.isAutoRefreshEnabled() && page.getPageIndex() != 2) {
                        TTTalkApplication.UiThreadPoster.post(new Runnable() {
                            @Override
                            public void run() {
                                chatPanel.popWithDefaultAnimation();
                            }
                        });
                    } else {
                        chatPanel.popWithDefaultAnimation();
                    }
                }
                return;
            }
            onInit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog cannot be cancelled by the user. Each loading step that shows it must dismiss
        // it.
        progressDialog = LoadingDialogFactory.create(this);
        progressDialog.setCancelable(false);

        adjustSoftInputMode();

        // Default title colour. Group launches replace it with the group's palette colour.
        pendingCount = getResources().getColor(R.color.title_bar_background_color);

        // 부모 액티비티로 부터 채팅 방 정보를 가져 온다.
        final Intent intent = getIntent();
        // The launch action chooses how the room is found. Unknown actions close the screen.
        lastSelection = intent.getIntExtra("chatt_room_action", 0);
        final String[] memberIds;
        String topic, memberId;
        TTTalkContent.GroupInfo group;
        TTTalkContent.UserInfo member;
        switch (lastSelection) {
            case 2:
                memberId = intent.getStringExtra("tttalk_fragment_user_id");
                member = null;
                if (memberId != null) {
                    member = chatStore.findUser(memberId);
                }
                if (member == null) {
                    // An unknown user shows a dialog whose button closes the screen.
                    Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist User, userId=" + memberId);
                    DialogHelper.create(this, 4278190080L,
                            String.format("User isn't exist, user number is (%s)", memberId), new DialogHelper.DialogClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onInit();
                        }
                    }).show();
                    return;
                } else {
                    chatRoom = chatStore.findRoomByUser(memberId);
                    if (chatRoom == null) {
                        chatRoom = new TTTalkContent.ChatRoom();
                        // No stored 1:1 room yet: a new type-20 room with just this member. Its
                        // topic stays empty until sendMessage or launchUploadFile creates it on
                        // the server.
                        chatRoom.roomType = 20;
                        chatRoom.addMember(member);
                    } // 기존의 개인 채팅방에 멤버가 없으면 추가한다
                    else if (chatRoom.roomType == 20 || chatRoom.roomType == 40) {
                        if (chatRoom.getMemberCount() == 0) {
                            chatRoom.addMember(member);
                        }
                    }
                }
                break;
            case 3:
                final String groupId = intent.getStringExtra("tttalk_fragment_group_id");
                group = null;
                if (groupId != null) {
                    group = chatStore.findGroup(groupId);
                }
                if (group == null) {
                    Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist Group, groupId=" + groupId);

                    onInit();
                    return;
                }
                // The group's colour code picks the title colour.
                pendingCount = AppConfig.paletteColor(group.colorCode);
                chatRoom = chatStore.findRoom(groupId);
                if (chatRoom == null) {
                    // A group without a stored room gets a type-10 room whose topic is derived
                    // from the group id.
                    chatRoom = new TTTalkContent.ChatRoom();
                    topic = TTTalkContent.ChatRoom.topicFromId(groupId);
                    chatRoom.topic = topic;
                    chatRoom.roomType = 10;
                    chatRoom.initFromGroup(group);
                }
                break;

            case 4:
                memberIds = intent.getStringArrayExtra("chatt_room_members");
                // A member list needs at least two ids to form a type-30 room.
                if (memberIds != null && memberIds.length > 1) {
                    final ArrayList<TTTalkContent.UserInfo> members = new ArrayList<TTTalkContent.UserInfo>();
                    for (final String userId : memberIds) {
                        member = chatStore.findUser(userId);
                        if (member == null) {
                            Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist Member, memberId=" + userId);
                            onInit();
                            return;
                        }
                        members.add(member);
                    }
                    chatRoom = new TTTalkContent.ChatRoom();
                    chatRoom.roomType = 30;
                    chatRoom.setMembers(members);
                } else {
                    onInit();
                    return;
                }
                break;
            case 1:
                topic = intent.getStringExtra("chatt_room_topic");
                if (!TextUtils.isEmpty(topic)) {
                    chatRoom = chatStore.findRoomByTopic(topic);
                    if (chatRoom == null) {
                        Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist ChattRoom, topic=" + topic);
                        DialogHelper.create(this, 4278190080L,
                                String.format("Room isn't exist, room number is (%s)", TTTalkContent.ChatRoom.displayNumber(topic)), new DialogHelper.DialogClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onInit();
                            }
                        }).show();
                        return;
                    }
                    // Search extras put the first load into search mode at the given message.
                    searchKeyword = intent.getStringExtra("chatt_search_word");
                    searchCurrentId = intent.getLongExtra("chatt_search_chat_id", TTTalkActivity.lastId);
                    if (Logger.debugEnabled) {
                        Logger.warn("ChattActivity", "onCreate - mSearchCurrentId=" + searchCurrentId + ", mSearchWord=" + searchKeyword);
                    }

                }
                break;
            default:
                Logger.warn("ChattActivity", "onCreate - [NAVER GET HERE] no exist action- EXTRA_ROOM_ACTION is " + lastSelection);

                onInit();
                return;
        }
        if (Logger.debugEnabled || Logger.verboseEnabled) {
            Logger.debug("ChattActivity", "onCreate - action=" + lastSelection + ", topic=" + chatRoom.topic);
        }

        // listView 에 표시될 아이템 이미지 관리
        glideManager = ImageLoader.requestManagerFor(this);
        avatarLoader = SettingsStore.getInstance(this);

        // Initialize the view
        inflater = getLayoutInflater();
        setupTitleBar();
        // 그룹 방의 경우 멤버 추가 메뉴 숨기기
        if (chatRoom.roomType == 10) {
            final View drawerAddMember = ViewFinder.findActivityView(this, R.id.drawer_btn_add_member);
            drawerAddMember.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            final View itemDivider = ViewFinder.findActivityView(this, R.id.divider_btn_bottom);
            itemDivider.setVisibility(View.GONE);
        }

        // Opens the search bar at once when the launch carried a keyword.
        if (!TextUtils.isEmpty(searchKeyword)) {
            editPanel.setVisibility(View.VISIBLE);
            messageInput.setText(searchKeyword);
            emptyView.setVisibility(View.GONE);
            drawerLayout.setEnabled(false);
        }

        bottomPanel = ViewFinder.findActivityView(this, R.id.layout_image_attached);
        attachImage = (ImageView) ViewFinder.findActivityView(this, R.id.attached_image);
        attachImage.setOnClickListener(clickListener);

        chatMessenger = ChatRepository.getInstance(this);
        // The chat, upload and download listeners registered here are removed in onDestroy.
        chatMessenger.addListener(chatListener);
        chatLoader = ChatConnection.getInstance(this);
        chatLoader.addSendCallback(sendCallback);

        fileHelper = NotificationController.getInstance(this);
        chattSender.addListener(uploadListener);
        eventRegistry.register(downloadListener);

        // Starts loading stored messages. Read tracking, the draft and the member adapter are set
        // up when it finishes.
        chatLoadTask = new LoadChattTask();
        chatLoadTask.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Logger.debugEnabled) {
            Logger.debug("ChattActivity", "onDestroy - chatActivity is destroied");
        }
        draftLoaded = false;
        ProfileViewer.getInstance().release();
        ImageViewer.getInstance().release();
        if (chatMessenger != null) {
            chatMessenger.removeListener(chatListener);
        }
        if (chattSender != null) {
            chattSender.removeListener(uploadListener);
        }
        if (eventRegistry != null) {
            eventRegistry.unregister(downloadListener);
        }
        imageLoadCallback.clear();
        final String topic = getTopic();
        if (!TextUtils.isEmpty(topic)) {
            // Clears the room's badge, sends read leave and closes the room subscription before
            // the draft is saved.
            prefs.putCount(topic, 0);

            chatMessenger.sendChatReadLeave(chatRoom.topic, currentUserId);
            chatMessenger.closeRoom(topic);
            // 방에서 벗어나기 전에 입력필드에 문자열이 있는 지 확인하여
            // 드래프트에 저장한다.
            try {
                // Non-empty input updates the existing draft or inserts a new one. Empty input
                // deletes an existing draft.
                final String inputString = chatInput.getText().toString();
                if (!TextUtils.isEmpty(inputString)) {
                    if (draft != null) {
                        draft.setDraft(topic, inputString);
                        draft.update(this, draft.getId());
                    } else {
                        final TTTalkContent.ChatDraft newDraft = new TTTalkContent.ChatDraft();
                        newDraft.setDraft(topic, inputString);
                        newDraft.insert(this);
                    }
                } else if (draft != null) {
                    // 기존에 드래프트가 있었으나, 지우고 간다
                    draft.delete(this);
                }
            } catch (Exception e) {
                Logger.error("ChattActivity", "onDestroy - Exception=" + e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onPause() {
        // The attachment grid is hidden before pausing so it does not come back detached from the
        // keyboard.
        if (isAttachmentPending()) {
            hideAttachPanel();
        }
        super.onPause();
        // Read leave is sent only after loading finished and when no picker or popup caused the
        // pause.
        if (draftLoaded) {
            final String topic = chatRoom != null ? chatRoom.topic : null;
            if (!memberPopOpened && !TextUtils.isEmpty(topic)) {
                if (Logger.debugEnabled) {
                    Logger.debug("ChattActivity", "onPause - chatActivity is pause, so sendChatReadLeave");
                }
                chatMessenger.sendChatReadLeave(chatRoom.topic, currentUserId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.debugEnabled) {
            Logger.debug("ChattActivity", "onResume - chatActivity is onResumed");
        }

        final String topic = chatRoom != null ? chatRoom.topic : null;
        if (!TextUtils.isEmpty(topic)) {
            // Opening the room removes its pending chat notification.
            fileHelper.cancelChatNotification(topic);
            if (draftLoaded) {
                if (!memberPopOpened && !TextUtils.isEmpty(topic)) {
                    if (Logger.debugEnabled) {
                        Logger.debug("ChattActivity", "onResume - chatActivity is resumed, so sendChatReadEnter");
                    }
                    // Read enter carries the stored read state, so the server can update unread
                    // counts.
                    chatMessenger.sendChatReadEnter(chatRoom.topic, chatStore.getReadState(chatRoom.topic, currentUserId));
                }
            }
        }
    }

    public boolean isOlderUnreadPair(final TTTalkContent.ChatMessage t1, final TTTalkContent.ChatMessage t2) {
        // True only when t1 is older and both messages are unread (1). createView uses it to show
        // the time line.
        return TTTalkContent.timestampOf(t1.timestamp) < TTTalkContent.timestampOf(t2.timestamp) && t1.unread == 1
                && t2.unread == 1;
    }

    private void sendImage(final Uri uri) {
        // Single photo from the preview panel (type 2).
        launchUploadFile(2, new Uri[] { uri }, null);
    }

    private void sendImages(final Uri[] uris) {
        // Several photos from the picker or the camera (type 2).
        launchUploadFile(2, uris, null);
    }

    private void sendNamedFile(final Uri uri, final String fileName) {
        // Text file (type 4) whose second argument becomes the caption.
        launchUploadFile(4, new Uri[] { uri }, fileName);
    }

    private void sendVideo(final Uri uri) {
        // Video (type 3).
        launchUploadFile(3, new Uri[] { uri }, null);
    }

    private void exitRoom() {
        final AsyncTask<Void, Void, Boolean> exitRoomTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(final Void... voids) {
                if (Logger.debugEnabled || Logger.verboseEnabled) {
                    Logger.debug("ChattActivity", "runTaskExitRoom - try to exit room [" + chatRoom.getTitle(ChattActivity.this) + "]");
                }
                try {
                    final String topic = chatRoom.topic;
                    if (TextUtils.isEmpty(topic)) {
                        Logger.warn("ChattActivity", "exitRoom - topic is NULL !!!");
                        return false;
                    }
                    chatMessenger.leaveChat(topic);

                    if (chatRoom.isStored()) {
                        chatRoom.delete(ChattActivity.this);
                        chatLoader.removeRoom(chatRoom);
                    }

                    chatStore.leaveRoom(topic, currentUserId);
                    final Uri uri = TTTalkContent.ChatMessage.topicUri(topic);
                    getContentResolver().delete(uri, null, null);
                } catch (Exception e) {
                    Logger.error("ChattActivity", "clearChatts - Exception=" + e.getMessage(), e);
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(final Boolean ret) {
                if (ret) {
                    // Only a full local exit closes the screen.
                    onInit();
                }
            }
        };
        AppUtils.runTask(exitRoomTask, new Void[] {});
    }

    private void adjustSoftInputMode() {
        // The keyboard starts hidden, and the window resizes so the input row stays above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void openFilePicker() {
        // The picked files come back as request 14.
        FilePickerActivity.startSinglePicker(this, 14);
    }

    private boolean containsSearchId(final long id) {
        // Boxes the id to search the Long list.
        return searchIds.contains(id);
    }

    private boolean isSearchBarVisible() {
        // The search bar's visibility is the search-mode flag.
        return editPanel.getVisibility() == View.VISIBLE;
    }

    private void sendDocument(final Uri uri) {
        launchUploadFile(4, new Uri[] { uri }, null);
    }

    /**
     * Created with this activity, added to the messenger in onCreate and removed in onDestroy.
     */
    private final ChatRepository.ChatRepositoryListener chatListener      = new ChatEventListener(
                                                                                  this);

    @Override
    public int getInvalidId() {
        return 20;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.chatt_activity;
    }

    public String getTopic() {
        // Null-safe topic; it is null before a room is resolved.
        return chatRoom != null ? chatRoom.topic : null;
    }

    public boolean isActiveState() {
        // True once stored messages or a room create response have been loaded.
        return draftLoaded;
    }
	private int pagingCount = 0;

	private final View.OnClickListener memberClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TTTalkContent.ChatMessage chatt = (TTTalkContent.ChatMessage) v.getTag();
			// Own-message read counts open the reader popup only while someone has not read it.
			if (chatt.unreadCount>0) {
				MemberPopActivity.startWithChatRead(ChattActivity.this, chatt, 16);
				ChattActivity.this.memberPopOpened = true;
			}
		}
	};

	/**
	 * Each row holds both a left and a right layout. The bind methods show one side and one
	 * content type, and the click handlers read chatt at click time, so recycled rows act on their
	 * current message.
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

			// The state icon, retry button and both progress rings start hidden. updateSendState
			// and showUploadProgress turn them on.
			sendingStateIcon.setVisibility(View.INVISIBLE);
			failSendButton.setVisibility(View.INVISIBLE);

			imageUploadProgress.setMax(100);
			imageUploadProgress.setProgress(0);
			imageUploadProgress.setText("");
			fileUploadProgress.setMax(100);
			fileUploadProgress.setProgress(0);
			fileUploadProgress.setText("");

			imageUploadProgress.setVisibility(View.INVISIBLE);
			fileUploadProgress.setVisibility(View.INVISIBLE);

			// Selectable text. The long-click handlers return true so the action menu replaces the
			// default selection menu.
			leftMessageText.setTextIsSelectable(true);
			rightMessageText.setTextIsSelectable(true);

			userPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onPhotoClick((ImageView)v,chatt.senderId);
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
			// Long clicks on text, media or files all open the same action menu.
			leftMessageText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener!=null) {
						listener.onItemLongClick(v,chatt);
					}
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
			// Landscape media gets 60% of the shorter screen side, portrait 42%. The height limit
			// is 80 dp taller, and both are capped by AppConfig.getImageWidth(). For example, at
			// 3x density on a 1080 px side with a higher cap, 1200×800 gives width 648, height
			// limit 888, and scaled 648×432.
			float ct = width>=height ? 0.6f : 0.42f;
			Point displaySize = DisplayUtils.displaySize;
			int targetImageWidth = (int) (Math.min(displaySize.x, displaySize.y) * ct);
			int targetImageHeight = DisplayUtils.dpToPx(80) + targetImageWidth;
			if (targetImageWidth > AppConfig.getImageWidth()) {
				targetImageWidth = AppConfig.getImageWidth();
			}
			if (targetImageHeight > AppConfig.getImageWidth()) {
				targetImageHeight = AppConfig.getImageWidth();
			}
			float imageWidth = width;
			float maxImageWidth = targetImageWidth;
			float scale = imageWidth / maxImageWidth;
			int scaledWidth = (int) (imageWidth / scale);
			float imageHeight = height;
			int scaledHeight = (int) (imageHeight / scale);
			// A zero result falls back to 80 dp.
			if (scaledWidth==0) scaledWidth = DisplayUtils.dpToPx(80);
			if (scaledHeight==0) scaledHeight = DisplayUtils.dpToPx(80);
			// Too-tall media keep the height limit and shrink the width in proportion. Media
			// shorter than 100 dp are raised to 100 dp height, widened only while under the width
			// limit. Otherwise the scaled height is used.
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
			return new int[]{scaledWidth,targetImageHeight};
		}

		public void bindLeftFile(TTTalkContent.ChatFileMessage file) {
			leftMessageText.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.VISIBLE);
			// Preview groups show preview text with the view-all label. Other files show name and
			// size, with a download icon and 12 dp right padding until downloaded.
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

		public void bindLeftText(TTTalkContent.OutgoingMessage chatt,String highlight) {
			leftImageLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			leftMessageText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(chatt.text)) {
				// The highlighted text is stored on the message as spannedText.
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

		public void bindLeftImage(RequestManager rm,TTTalkContent.ChatImageMessage image) {
			leftMessageText.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.VISIBLE);
			leftVideoIcon.setVisibility(View.INVISIBLE);
			// The view takes the size from computeImageSize before the image loads, so rows keep
			// their height while loading.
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

		private void showUploadProgress(TTTalkContent.ChatUploadMessage chatt,int progress) {
			// Only upload messages have progress.
			if (!chatt.isUpload()) {
				Logger.warn("ChattActivity","showUploadProgress - chatt is not ChattUpload");
				return;
			}
			// State 3 shows the progress ring. The image ring is used while the right image layout
			// is visible, otherwise the file ring. Other states hide that ring.
			if (chatt.sendState==3) {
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
			// 0, 3 and 4 show the sending icon, 1 shows neither, 2 and 5 show the retry button.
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
			// Stores the progress on the bound message, so a rebind shows the same value.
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

		private boolean isRightVisible() {
			// The right image layout's visibility decides between the image ring and the file
			// ring.
			return rightImageLayout.getVisibility()==View.VISIBLE;
		}

		private void refreshUploadProgress(TTTalkContent.ChatUploadMessage chatt) {
			showUploadProgress(chatt, chatt.getUploadProgress());
		}


		public boolean isSameChatt(TTTalkContent.ChatMessage chatt) {
			// A message without a messageId never matches.
			return this.chatt!=null && this.chatt.messageId!=null && this.chatt.messageId.equals(chatt.messageId);
		}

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

    /**
     * Loads the room's members and stored messages in the background. Then it fills the lists,
     * picks the first scroll position and restores the draft on the UI thread.
     */
    private class LoadChattTask extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {
        private final ArrayList<UserInfo> participants = new ArrayList<>();

        @Override
        protected ArrayList<ChatMessage> doInBackground(Void... paramVarArgs) {
            try {
                GroupInfo groupInfo = chatRoom.getGroupInfo();
                if (groupInfo != null) {
                    // Group rooms list the group's members from the store. Other rooms list their
                    // own members.
                    participants.addAll(chatStore.findMembersByGroup(groupInfo.id));
                } else {
                    participants.addAll(chatRoom.getMembers());
                }

                ArrayList<ChatMessage> chatts = null;

                // A room without a stored id has no messages or draft to load, so only the member
                // list is filled.
                if (!TextUtils.isEmpty(chatRoom.roomId)) {
                    totalRecordCount = chatStore.countMessages(chatRoom.roomId);
                    if (isSearchBarVisible() && !TextUtils.isEmpty(searchKeyword)) {
                        searchIds.addAll(chatStore.findSearchIds(chatRoom.roomId, searchKeyword));
                        // Search launches load the page around searchCurrentId, then sort.
                        chatts = chatStore.loadPage(chatRoom.roomId, searchCurrentId, 1, totalRecordCount);
                        Collections.sort(chatts, new OutgoingMessage());
                    } else {
                        chatts = chatStore.loadMessages(chatRoom.roomId, new MessageCallback() {
                            @Override
                            public void onMessage(int index, long id) {
                                // keeps the id of a message lying more than 10 entries before the end as scroll anchor
                                if (totalRecordCount > 0 && ((totalRecordCount - index) > 10)) {
                                    conversationId = id;
                                }
                            }
                        });

                        if (Logger.debugEnabled) {
                            Logger.debug("ChattActivity", "LoadChattTask - mTotalRecordCount=" + totalRecordCount + ", chatts.size=" + chatts.size());
                        }
                    }

                    // Marks the loaded read states as read through the messenger.
                    chatMessenger.markRead(chatRoom.roomId, chatStore.loadReadStates(chatRoom.roomId, currentUserId));

                    draftLoaded = true;

                    try {
                        draft = chatStore.loadDraft(chatRoom.roomId);
                    } catch (Exception e) {
                        Logger.error("ChattActivity", "LoadChattTask - Fail Load Draft Exception=" + e.getMessage(), e);
                    }
                }
                return chatts;
            } catch (Exception e) {
                Logger.error("ChattActivity", "LoadChattTask - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<ChatMessage> resultList) {
            // The member adapter is created here, after members are known.
            memberAdapter = searchListView.createListAdapter(ChattActivity.this, participants);
            searchListView.setAdapter(memberAdapter);

            if (resultList != null) {
                if (Logger.debugEnabled) {
                    Logger.debug("ChattActivity", "LoadChattTask.onPostExecute - result.size=" + resultList.size());
                }

                messages.clear();
                messages.addAll(resultList);
                messageAdapter.notifyDataSetChanged();

                if (isSearchBarVisible()) {
                    int selection = indexOfMessageId(searchCurrentId);
                    // A hit or anchor outside the list falls back to the last row. The fallback
                    // needs at least two messages.
                    if (selection != pendingRequest) {
                        chatListView.setSelectionFromTop(selection, (dp100Px + chatListView.getPaddingTop()));
                    } else {
                        int last = messages.size() - 1;
                        if (last > 0) {
                            chatListView.setSelection(last);
                        }
                    }

                    prevButton.setEnabled(hasPrevSearchResult());
                    nextButton.setEnabled(hasNextSearchResult());
                } else {
                    int selection = (conversationId != lastId) ? indexOfMessageId(conversationId) : pendingRequest;
                    if (selection != pendingRequest) {
                        chatListView.setSelectionFromTop(selection, (dp100Px + chatListView.getPaddingTop()));
                    } else {
                        int last = messages.size() - 1;
                        if (last > 0) {
                            chatListView.setSelection(last);
                        }
                    }
                }

                // Older pages can be loaded only after the first load.
                chatListView.setMoreLoadEnable(true);

                chatListView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Restores the draft into the input, with the cursor after the text.
                            if (draft != null) {
                                OutgoingMessage msg = (OutgoingMessage) draft.message;
                                if (msg != null) {
                                    chatInput.setText(msg.getText());
                                    int length = chatInput.getText().length();
                                    if (length > 0) {
                                        chatInput.setSelection(length);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("ChattActivity", "LoadChattTask - Exception=" + e.getMessage(), e);
                        }
                    }
                });
            }
            chatLoadTask = null;

            // With backup enabled and nothing stored locally, request 11 fetches the first 50
            // messages from the server, starting at timestamp 0.
            if (AppConfig.UserSettings.isBackupEnabled() && chatRoom != null
                    && !TextUtils.isEmpty(chatRoom.roomId) && messages.size() == 0) {
                ServerApis.saveChatList(ChattActivity.this, 11, TTTalkContent.ChatRoom.toKey(chatRoom.roomId),
                        0L, 1, 50, httpListener);
            }
        }

        public void start() {
            AppUtils.executeTask(this, new Void[0]);
        }
    }

    /**
     * Loads the next 200-message page while searching, then merges it and scrolls to the current
     * hit.
     */
    private class LoadSearchTask extends BackgroundTask<String, Void, ArrayList<ChatMessage>> {

        public LoadSearchTask(TaskExecutor executor) {
            super(executor);
        }

        @Override
        protected ArrayList<ChatMessage> doInBackground(String... params) {
            // Nothing to load when no hit is in focus.
            if (searchCurrentId == lastId) {
                return null;
            }
            String keywordst = (params != null) ? params[0] : null;

            // Only in search mode, with a keyword and more than 200 stored messages, and only
            // while some remain unloaded.
            if (isSearchBarVisible() && !TextUtils.isEmpty(keywordst) && totalRecordCount > 200) {
                int pageIndex = messages.size() / 200;
                if (totalRecordCount > messages.size()) {
                    return chatStore.loadPage(chatRoom.roomId, searchCurrentId, pageIndex + 1, totalRecordCount);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        protected void onSuccess(final ArrayList<ChatMessage> result) {
            // The result is dropped when search ended while loading.
            if (result != null && isSearchBarVisible() && !TextUtils.isEmpty(searchKeyword)) {
                messages.addAll(result);
                Collections.sort(messages, new OutgoingMessage());

                final int selection = indexOfMessageId(searchCurrentId);
                if (Logger.debugEnabled) {
                    Logger.debug("ChattActivity", "LoadSearchTask.onSuccess -  mSearchCurrentId=" + searchCurrentId + ", selection=" + selection);
                }
                messageAdapter.notifyDataSetChanged();
                if (selection != pendingRequest) {
                    chatListView.post(new Runnable() {
                        @Override
                        public void run() {
                            chatListView.setSelectionFromTop(selection, (dp100Px + chatListView.getPaddingTop()));
                        }
                    });
                }
            }
        }
    }

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView photoImage;
        public TextView nameText, deptText, statusText;
        public ImageView onlineIcon;

        public UserInfo member;

        public MemberViewHolder(View view) {
            super(view);
            photoImage = (CircleImageView) ViewFinder.findChildView(view, R.id.user_photo_image);
            nameText = (TextView) ViewFinder.findChildView(view, R.id.user_name_text);
            deptText = (TextView) ViewFinder.findChildView(view, R.id.user_dept_text);
            onlineIcon = (ImageView) ViewFinder.findChildView(view, R.id.online_icon);
            statusText = (TextView) ViewFinder.findChildView(view, R.id.status_text);

            // The online icon and status text start hidden. setInstalled shows the uninstalled
            // label for members without the app.
            onlineIcon.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        public void setInstalled(boolean installed) {
            if (installed) {
                statusText.setVisibility(View.GONE);
            } else {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(R.string.state_uninstalled);
            }
        }
    }
    /**
     * Turns picked Uris into upload messages in the background, then adds them to the list and
     * hands them to the shared sender.
     */
    private class MessageLoadTask extends AsyncTask<Void, Void, ArrayList<ChatMessage>> {
        private final int uploadType;
        private final Uri[] uris;
        private final String message;

        public MessageLoadTask(int type, Uri[] uris, String message) {
            this.uploadType = type;
            this.uris = uris;
            this.message = message;
        }

        @Override
        protected ArrayList<ChatMessage> doInBackground(Void... paramVarArgs) {
            ArrayList<ChatMessage> result = new ArrayList<>();
            try {
                // Types: 2 image, 3 video, 4 file. An exception stops the loop but keeps the
                // messages already built.
                for (Uri uri : uris) {
                    switch (uploadType) {
                        case 2: {
                            FileImage image = FileLoader.saveChatPhoto(uri);
                            if (Logger.debugEnabled || Logger.traceEnabled) {
                                Logger.debug("ChattActivity", "UploadFileTask.doInBackground - uri=" + uri.toString() + ", location=" + image.path);
                            }
                            String messageKey = AppUtils.createMessageKey(clientId);
                            long timestamp = AppUtils.keyToTime(messageKey);
                            ChatImageMessage chatImage = new ChatImageMessage();
                            chatImage.roomId = chatRoom.roomId;
                            chatImage.messageType = 2;
                            chatImage.direction = 1;
                            chatImage.messageKey = messageKey;
                            chatImage.senderId = currentUserId;
                            chatImage.timestamp = timestamp;
                            chatImage.sendStatus = 3;
                            // Send state 3 with pending set shows the upload ring from the first
                            // bind.
                            chatImage.pending = true;
                            chatImage.filePath = image.path;
                            chatImage.fileName = image.name;
                            chatImage.width = image.width;
                            chatImage.height = image.height;
                            chatImage.prepare(ChattActivity.this);

                            result.add(chatImage);
                        }
                        break;

                        case 3: {
                            File videoFile = FileLoader.getFile(uri);
                            if (!videoFile.exists()) {
                                if (Logger.debugEnabled || Logger.traceEnabled) {
                                    Logger.debug("ChattActivity", "UploadFileTask.doInBackground - videoFile not exist, uri=" + uri.toString());
                                }
                            } else {
                                FileImage image = FileLoader.saveVideoThumbToChat(uri);
                                String fileUri = Uri.fromFile(videoFile).toString();

                                String ext = MimeTypeMap.getFileExtensionFromUrl(fileUri);
                                // Videos need a thumbnail and an mp4 extension. Others trigger the
                                // unsupported-format dialog on the UI thread.
                                if (image != null && !TextUtils.isEmpty(ext) && ext.equalsIgnoreCase("mp4")) {
                                    if (Logger.debugEnabled || Logger.traceEnabled) {
                                        Logger.debug("ChattActivity", "UploadFileTask.doInBackground - uri=" + uri.toString() + ", location=" + image.path);
                                    }
                                    String messageKey = AppUtils.createMessageKey(clientId);
                                    long timestamp = AppUtils.keyToTime(messageKey);
                                    ChatVideoMessage chatVideo = new ChatVideoMessage();
                                    chatVideo.roomId = chatRoom.roomId;
                                    chatVideo.messageType = 3;
                                    chatVideo.direction = 1;
                                    chatVideo.messageKey = messageKey;
                                    chatVideo.senderId = currentUserId;
                                    chatVideo.timestamp = timestamp;
                                    chatVideo.sendStatus = 3;
                                    chatVideo.pending = true;
                                    chatVideo.filePath = videoFile.getAbsolutePath();
                                    chatVideo.thumbnailPath = image.path;
                                    chatVideo.fileName = videoFile.getName();
                                    chatVideo.fileSize = videoFile.length();
                                    chatVideo.width = image.width;
                                    chatVideo.height = image.height;
                                    chatVideo.prepare(ChattActivity.this);
                                    result.add(chatVideo);
                                } else {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.create(ChattActivity.this, 4278190080L, R.string.error_midea_format_not_supported, null).show();
                                        }
                                    });
                                }
                            }
                        }
                        break;

                        case 4: {
                            File attachFile = FileLoader.getFile(uri);
                            // Missing files are skipped with only a log.
                            if (!attachFile.exists()) {
                                if (Logger.debugEnabled || Logger.traceEnabled) {
                                    Logger.debug("ChattActivity", "UploadFileTask.doInBackground - attachFile not exist, uri=" + uri.toString());
                                }
                            } else {
                                String messageKey = AppUtils.createMessageKey(clientId);
                                long timestamp = AppUtils.keyToTime(messageKey);
                                ChatFileMessage chatFile = new ChatFileMessage();
                                chatFile.roomId = chatRoom.roomId;
                                chatFile.messageType = 4;
                                chatFile.direction = 1;
                                chatFile.messageKey = messageKey;
                                chatFile.senderId = currentUserId;
                                chatFile.timestamp = timestamp;
                                chatFile.sendStatus = 3;
                                chatFile.pending = true;
                                chatFile.filePath = attachFile.getAbsolutePath();
                                chatFile.fileName = attachFile.getName();
                                chatFile.fileSize = attachFile.length();
                                // The caption carries the preview of long text sent by
                                // sendMessage. It is null for picked files.
                                chatFile.caption = message;
                                chatFile.prepare(ChattActivity.this);

                                result.add(chatFile);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error("ChattActivity", "UploadFileTask.doInBackground - Exception=" + e.getMessage(), e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ChatMessage> chatts) {
            // An empty result means nothing could be read, and the not-exist dialog shows.
            if (!chatts.isEmpty()) {
                Logger.debug("ChattActivity", "launchUploadFile - upload");

                for (ChatMessage chatt : chatts) {
                    messages.add(chatt);
                }

                refreshChatList();

                chatListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int last = messages.size() - 1;
                        // a large negative offset scrolls to the bottom of the last item
                        chatListView.setSelectionFromTop(last, (-100000 - chatListView.getPaddingTop()));
                    }
                }, 200);


                // The sender gets the room type, the display name for the notice and the current
                // readers.
                chattSender.send(ChattActivity.this, chatRoom.roomType, AppUtils.createSendInfo(ChattActivity.this, chatRoom.getDisplayName(ChattActivity.this)),
                        chatts.toArray(new ChatMessage[0]), mapReaders.keySet());

            } else {
                DialogHelper.create(ChattActivity.this, 4278190080L, R.string.error_attached_file_not_exist, null).show();
            }
        }

    }

    /**
     * Title background view that setupTitleBar colours.
     */
    private View anchorView = null;

    private SoftKeyboardHandle keyboardHandle = null;
    private View contentView = null;

    private EditTextInputChatt chatInput = null;

    /**
     * Number of stored messages in the room, counted by LoadChattTask. It chooses between local
     * paging (above 200) and server history.
     */
    private int totalRecordCount = 0;
}
