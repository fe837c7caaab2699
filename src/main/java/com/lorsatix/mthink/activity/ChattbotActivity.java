/*
 * Runs the chat screen for one room, named by the topic in the launch intent: a bottom-stacked
 * message list, a bot menu in a bottom sheet built from embedded JSON, a member drawer and an
 * attach panel. onCreate builds the room object, counts its stored messages and calls initViews,
 * which attaches the shared listener fields to the views. Those listeners route clicks, search
 * navigation, picker launches, upload and download progress and member loading back into
 * mChattList, mAdapter and the visible FileHolder rows. Search state lives in mSearchKeyword,
 * mSearchResultIds and mSearchCurrentId, and rows read those fields when rebound. Picker results
 * return through onActivityResult under the request codes 10, 12, 13 and 14 that the attach items
 * also use, and mFileChooser keeps isVisible false while a launched screen is in front.
 */
package com.lorsatix.mthink.activity;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.ImageViewer;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.progress.DonutProgress;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import ui.adapter.ListAdapterBase;
import app.settings.AppConfig;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.dialog.PopupDialogs;
import app.http.UploadCallback;
import app.http.HttpRequests;
import app.http.ServerApis;
import debug.LogConfig;
import debug.Logger;
import app.profile.BackgroundTask;
import app.profile.ChatMessageSender;
import manager.FileDownloader;
import app.profile.ProfileViewer;
import app.profile.ServiceRegistry;
import app.ui.popup.ActionMenu;
import app.ui.popup.AttachPopup;
import app.settings2.SettingsStore;
import app.response.ChatRoomPostResponse;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.ResponseGenericDefault;
import app.response.StatusResponse;
import app.util.AppUtils;
import app.util.DisplayUtils;
import app.util.InputUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lastId serves throughout as the "no message" value for search and unread ids, and pendingRequest
 * as the "not found" index returned by indexOfMessage; callers compare against them before using a
 * value.
 */
public class ChattbotActivity extends TTTalkActivity {

	private Button mPrevButton;
	private Button mNextButton;
	private Button mAddMemberButton;
	private View mLeaveButton;
	private View mDeleteButton;
	private int mAction;
	/**
	 * Vertical offset used for search jumps: setSelectionFromTop places the matched row this far,
	 * plus the list's top padding, below the list top. It is 100 dp converted to pixels once, when
	 * the activity object is created.
	 */
	private final int bottomOffsetPx = DisplayUtils.dpToPx(100.0F);
	private LayoutInflater mInflater = null;
	private SlidingPageStack panelManager = null;
	private Resources mResources = null;
	private View mTitleBackground = null;
	private TextView mTitleText = null;
	private Button mLeftButton = null;
	private Button mRightButton = null;
	private Button mSearchButton = null;
	private View mSearchLayout = null;
	private EditText mSearchEditText = null;
	private SoftKeyboardHandle mKeyboardHandle = null;
	private UiListView mChattListView = null;
	private Button mSendButton = null;
	private Button mAttachButton = null;
	private Button mNewArrivedButton = null;
	private View mAttachedImageLayout = null;
	private ImageView mAttachedImage = null;
	private EditTextInputChatt mChattInput = null;
	private View mInputLayout = null;
	private AttachPopup mAttachPopup = null;
	private ViewGroup mPanelLayout = null;
	private PanelGridMenu mPanelGridMenu = null;
	private DrawerLayout mMenuDrawerLayout = null;
	private View mMenuPane = null;
	private UiListView mDrawerList = null;
	private UiListView mBottomSheetList = null;
	private ListAdapterBase mBottomSheetAdapter = null;
	/**
	 * Created in onCreate with only the topic filled from the intent; search, upload, download and
	 * member code reads the topic, members and group info from this object.
	 */
	private TTTalkContent.ChattRoom mChatRoom = null;
	private int mTitleBarColor = 0;
	private ListAdapterBase mAdapter = null;
	private ListAdapterBase mMemberAdapter = null;
	/**
	 * Backing data of the chat list adapter. Rows are bound from it, upload and download callbacks
	 * look items up in it by localId, and deletions remove from it before notifyDataSetChanged.
	 */
	private ArrayList<TTTalkContent.ChattMessage> mChattList = new ArrayList<>();
	/**
	 * Entries currently shown in the bottom sheet. This same list object is the adapter's data, so
	 * submenu navigation clears and refills it in place. Received rows also show a button for its
	 * first entry.
	 */
	private ArrayList<TTTalkContent.BotMenuItem> menuList = new ArrayList<>();
	private TTTalkContent.ContentStore mStore = TTTalkContent.ContentStore.getInstance();
	private SettingsStore mAppHelper = null;
	private RequestManager mGlideManager = null;
	private ServiceRegistry roomManager = null;
	private ImageLoader.BitmapPool mImageLoader = new ImageLoader.BitmapPool();
	private FileDownloader mFileLoader = FileDownloader.getInstance();
	private ChatMessageSender mChattUpload = ChatMessageSender.getInstance();
	private AppConfig.BadgeCounter mSetting = AppConfig.BadgeCounter.getInstance();
	private String myUserId = AppConfig.DeviceInfo.getEmail();
	private String mSessionKey = AppConfig.AccountInfo.getUsername();
	/**
	 * Keyword of the current search; setSearchMode(false) resets it to null.
	 */
	private String mSearchKeyword = null;
	/**
	 * Local id of the search hit in focus; lastId means none, which also makes LoadSearchTask
	 * return without loading anything.
	 */
	private long mSearchCurrentId = lastId;
	/**
	 * Local ids the store returned for the keyword, in store order; previous and next navigation
	 * moves by index within this list.
	 */
	private ArrayList<Long> mSearchResultIds = new ArrayList<>();
	/**
	 * A received row whose localId equals this value shows the unread line; it starts as lastId.
	 */
	private long mNewArriveId = lastId;
	private HttpRequests.HttpTaskAsync mMemberManageRequest = null;
	private HttpRequests.HttpTaskAsync mUploadRequest2 = null;
	/**
	 * Message count for the topic, read once in onCreate; paging in onLoadMore and LoadSearchTask
	 * only runs when it exceeds 200.
	 */
	private int mTotalMessageCount = 0;
	/**
	 * Output uri given to the camera; onActivityResult sends this uri for request 12 instead of
	 * reading the result intent.
	 */
	private Uri mCameraPhotoPath = null;
	private HashSet<String> mReadMessageIds = new HashSet<>();
	private ConcurrentHashMap<String, HashSet<String>> mPendingReads = new ConcurrentHashMap<>();
	private boolean isChattActive = false;
	/**
	 * Set when a picker or the read-status screen is launched from here; isVisible reports false
	 * while it is set, and onActivityResult clears it 200 ms after any result.
	 */
	private boolean mFileChooser = false;
	/**
	 * Guards member fetches: set before fetchMembers and cleared only on an empty or failed load,
	 * so after a successful load the title button opens the drawer instead of fetching again.
	 */
	private boolean isLoadingRoom = false;
	private BaseDialog loadingDialog = null;
	private long lastRequestTime = 0L;
	/**
	 * Executor handed to each LoadSearchTask created by the search action and the next-result
	 * button.
	 */
	private BackgroundTask.TaskExecutor mSearchMessageCallback = new BackgroundTask.TaskExecutor();

	/**
	 * Keeps the inline attach panel and the keyboard apart: when the keyboard hides an open panel
	 * closes, and when it shows the list follows to the end if it was already there.
	 */
	private SoftKeyboardHandle.KeyboardChangeListener mKeyboardListener = new SoftKeyboardHandle.KeyboardChangeListener() {
		@Override
		public void onKeyboardHidden() {
			if (isAttachPanelShown()) {
				hideAttachPanel();
			}
		}

		@Override
		public void onKeyboardShown() {
			scrollToBottomIfAtEnd();
		}
	};

	private DrawerLayout.DrawerListener mDrawerListener = new DrawerLayout.DrawerListener() {
		// Loads the room members the first time the drawer is opened
		@Override
		public void onDrawerOpened(View drawerView) {
			// An empty member adapter means nothing has been loaded yet; the fetch starts only
			// when the room has group info and no fetch is in flight, and roomLoadListener fills
			// the adapter when it finishes.
			if (mMemberAdapter.getCount() < 1) {
				TTTalkContent.GroupInfo room = mChatRoom.getGroupInfo();

				if ((null != room) && !isLoadingRoom) {
					isLoadingRoom = true;
					loadingDialog.show();
					roomManager.fetchMembers(room.groupId);
				}
			}

			// The keyboard is hidden on each drawer open, whether or not a fetch started.
			hideKeyboard();
		}

		@Override
		public void onDrawerStateChanged(int newState) {
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerClosed(View drawerView) {
		}
	};

	/**
	 * Read by sendTestMessages between scheduling steps; the debug menu's stop item clears it.
	 */
	private boolean isTestSending = false;

	/**
	 * One click handler shared by the title, search, drawer, attach and new-message buttons and by
	 * the attached-image preview; it branches on the view id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();

			// initViews attaches this listener to the title text only when Logger.DEBUG is set.
			// With LogConfig.enabled the menu has one item that writes the room's messages as
			// timestamped "name : text" lines to a file named after the room title; otherwise a
			// debug menu controls the MQTT watcher, test sending and a JSON dump.
			if (id == R.id.title_title_text) {

				if (LogConfig.enabled) {
					ActionMenu menu = new ActionMenu(ChattbotActivity.this);
					menu.addItem(new ActionMenu.ActionMenuItem(0, "채팅 메시지 저장(Sdcrad/Download)"));
					menu.setListener(new ActionMenu.ActionMenuListener() {
						@Override
						public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
							if (item.id == 0) {
								ArrayList<TTTalkContent.ChattMessage> msgs = mStore.getChatts(mChatRoom.topic);
								StringBuilder sb = new StringBuilder();
								try {
								for (TTTalkContent.ChattMessage item1 : msgs) {
									sb.append("[" + AppUtils.formatTimestamp(ChattbotActivity.this, item1.timeStamp, true) + "]");
									sb.append(item1.senderName + " : ");
									sb.append(item1.getText() + "\n");
								}
									// A room with no messages writes no file and only shows a
									// toast.
									if (sb.length() > 0) {
										Toast.makeText(ChattbotActivity.this, "저장 완료", Toast.LENGTH_SHORT).show();
										LogConfig.writeFile(mChatRoom.getTitle() + ".txt", sb.toString());
									} else {
										Toast.makeText(ChattbotActivity.this, "저장 할 내용이 없습니다.", Toast.LENGTH_SHORT).show();
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							menu.dismiss();
						}
					});
					menu.show(mTitleBackground);
					return;
				}
			
				ActionMenu menu = new ActionMenu(ChattbotActivity.this);
				menu.addItem(new ActionMenu.ActionMenuItem(0, "Start MQTTClient"));
				menu.addItem(new ActionMenu.ActionMenuItem(1, "Stop MQTTClient"));
				menu.addItem(new ActionMenu.ActionMenuItem(2, "Reconnect MQTTClient"));
				menu.addItem(new ActionMenu.ActionMenuItem(3, "Send Messages"));
				menu.addItem(new ActionMenu.ActionMenuItem(4, "Stop Sending"));
				menu.addItem(new ActionMenu.ActionMenuItem(5, "Save Chat"));
				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
						int code = item.id;
						if (code == 0) {
							MQTTNServiceWatcher.startConnectWatcher(ChattbotActivity.this);
						} else if (code == 1) {
							MQTTNServiceWatcher.stopWatcher(ChattbotActivity.this);
						} else if (code == 2) {
							MQTTNServiceWatcher.startReconnectWatcher(ChattbotActivity.this);
						} else if (code == 3) {
                            sendTestMessages();
                        } else if (code == 4) {
                            isTestSending = false;
                        } else if (code == 5) {
							// Dumps message id, timestamp and text of each stored message for the
							// topic into chat.json; JSON and other errors are only printed.
							ArrayList<TTTalkContent.ChattMessage> msgs = mStore.getChatts(mChatRoom.topic);
							JSONArray array = new JSONArray();
							try {
								for (TTTalkContent.ChattMessage item1 : msgs) {
									JSONObject json = new JSONObject();
									json.put("msgid", item1.messageId);
									json.put("timeStamp", item1.timeStamp);
									json.put("message", item1.getText());
									array.put(json);
								}
								LogConfig.writeFile("chat.json", array.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						menu.dismiss();
					}
				});
				menu.show(mTitleBackground);
			}
			else if (id == R.id.title_left_button) {
				// The left title button leaves the screen through onInit.
				onInit();
			} else if (id == R.id.title_right_button) {
				// Fetches members while no fetch has succeeded; once isLoadingRoom stays set, or
				// when the room has no group info, the tap opens the drawer directly. After a
				// fetch the drawer is opened by roomLoadListener.
				TTTalkContent.GroupInfo room = mChatRoom.getGroupInfo();
				
				if ((null != room) && !isLoadingRoom) {
					isLoadingRoom = true;
					loadingDialog.show();
					roomManager.fetchMembers(room.groupId);
				} else if (!mMenuDrawerLayout.isDrawerOpen(mMenuPane)) {
					mMenuDrawerLayout.openDrawer(mMenuPane);
				}
			} else if (id == R.id.search_cancel_button) {
				setSearchMode(false);
			} else if (id == R.id.title_search_button) {
				setSearchMode(true);
			} else if (id == R.id.title_prev_button) {
				// Moving back one hit: if the row at the hit's index is on screen and already
				// bound to that message, a rebind alone moves the highlight; otherwise the list
				// jumps so the row sits bottomOffsetPx below the top and the rebind is posted to
				// run after the jump. A hit not present in mChattList is skipped here.
				if (hasPrevSearchResult()) {
					long prevSearchId = getPrevSearchId();
					
					if (prevSearchId != lastId) {

						mSearchCurrentId = prevSearchId;
						
						int selection = indexOfMessage(mSearchCurrentId);
						
						if (Logger.DEBUG) Logger.debug("ChattbotActivity", "onClick - [R.id.title_prev_button] prevId=" + prevSearchId + ", selection=" + selection);

						if (selection != pendingRequest) {
							FileHolder holder = getHolderAt(selection);
							
							if ( holder != null && holder.message  != null && holder.message.localId == mSearchCurrentId ) {
								mAdapter.notifyDataSetChanged();
							} else {
								mChattListView.setSelectionFromTop(selection, bottomOffsetPx + mChattListView.getPaddingTop());
								mChattListView.post(new Runnable() {
									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					}
				}
				
				// Both buttons are recomputed after each tap, since the focused index may now sit
				// at either end of the results.
				mPrevButton.setEnabled(hasPrevSearchResult());
				mNextButton.setEnabled(hasNextSearchResult());
			} else if (id == R.id.title_next_button) {
				// Same as the previous-hit branch, except that a hit not yet loaded into
				// mChattList starts a LoadSearchTask, whose onSuccess merges older messages and
				// scrolls to it. Example: with results [5, 9, 14] and 9 focused, the next id is
				// 14.
				if (hasNextSearchResult()) {
					long nextSearchId = getNextSearchId();
					
					if (nextSearchId != lastId) {

						mSearchCurrentId = nextSearchId;
						
						int selection = indexOfMessage(mSearchCurrentId);
							
						if (Logger.DEBUG) Logger.debug("ChattbotActivity", "onClick - [R.id.title_next_button] nextId=" + nextSearchId + ", selection=" + selection);

						if (selection != pendingRequest) {
							FileHolder holder = getHolderAt(selection);
							
							if ( holder != null && holder.message  != null && holder.message.localId == mSearchCurrentId ) {
								mAdapter.notifyDataSetChanged();
							} else {
								mChattListView.setSelectionFromTop(selection, bottomOffsetPx + mChattListView.getPaddingTop());
								mChattListView.post(new Runnable() {
									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						} else {
							new LoadSearchTask(mSearchMessageCallback).execute(new String[]{mSearchKeyword});
						}
					}
				}
				
				mPrevButton.setEnabled(hasPrevSearchResult());
				mNextButton.setEnabled(hasNextSearchResult());
			} else if (id == R.id.drawer_btn_add_member) {
	        	// Adding members: the drawer closes and a picker, pre-filled with the room's
	        	// current member ids, is pushed as a page sliding up from the bottom.
	        	if (mMenuDrawerLayout.isDrawerOpen(mMenuPane)) {
	        		mMenuDrawerLayout.closeDrawer(mMenuPane);
	        	}
	        	
	        	ArrayList<String> selectedMembers = new ArrayList<String>();

				for (TTTalkContent.User item : mChatRoom.getMembers()) {
					selectedMembers.add(item.userId);
				}

		        MemberPickerFragment memberPicker = MemberPickerFragment.newInstance(selectedMembers);
		  		memberPicker.setMode(4);
				memberPicker.setListener(new MemberPickerFragment.MemberPickerListener() {
					
					@Override
					public void onSelected(MemberPickerFragment pickerFragment, ArrayList<TTTalkContent.UserInfo> pickedMembers) {
						// An empty pick changes nothing and leaves the picker open.
						if ( pickedMembers.isEmpty() ) {
							Logger.warn("ChattbotActivity", "onClickPickMember - pick members is empty !!!");
							return;
						}
						
						// The picker page is popped first, after restoring the window's soft input
						// mode through adjustSoftInput.
						if ( !panelManager.isEmpty() ) {
							adjustSoftInput();
							pickerFragment.isAutoRefreshEnabled();
							panelManager.popWithDefaultAnimation();
						}
						
						// Room types 20 and 40 do not take new members in place: the current
						// members are put in front of the picked ones and a new multi-member chat
						// is started 300 ms later, only when that yields at least two ids. Type 30
						// adds members; any other type is only logged.
						if ( mChatRoom.roomType != 20 && mChatRoom.roomType != 40 ) {
							if (mChatRoom.roomType == 30) {
								if (Logger.DEBUG) {
									Logger.debug("ChattbotActivity", "onClickPickMember - nowRoom=ROOM_TYPE_MEMBER_MORE, add ChattMember !!!");
								}
								
								// Without a topic, members go only into the local room object and
								// the title and drawer list are refreshed; with a topic, the
								// server is asked to add them under request code 5.
								if (TextUtils.isEmpty(mChatRoom.topic)) {
									if (Logger.DEBUG) {
										Logger.debug("ChattbotActivity", "onClickPickMember - mTopic is null, it means that chatRoom is not created yet !!!");
									}
									
									for (TTTalkContent.User member : pickedMembers) {
										mChatRoom.addMember(member);
									}
									
									setTitleText();
									
									mMemberAdapter.setItems(mChatRoom.getMembers());
									mMemberAdapter.notifyDataSetChanged();
								} else {
									String[] targets = TTTalkContent.User.toIdArray(pickedMembers);
									mMemberManageRequest = ServerApis.addChatMembers(ChattbotActivity.this, 5, myUserId, mChatRoom.topic, targets, mHttpCallback);
								}
							} else {
								Logger.warn("ChattbotActivity", "onClickPickMember [ NAVER GET HERE ] - the room type(" + mChatRoom.roomType + ") is not supported the add memebr");	
							}
						} else {
							if (Logger.DEBUG) {
								Logger.debug("ChattbotActivity", "onClickPickMember - roomType=ROOM_TYPE_MEMBER_ONE, make ChattRoom !!!");
							}
							
							pickedMembers.addAll(0, mChatRoom.getMembers());
							
				            final String[] targets = TTTalkContent.User.toIdArray(pickedMembers);
				            if (targets.length > 1) {
				                mChattListView.postDelayed(new Runnable() {
				                    @Override
				                    public void run() {
										startMembersChatt(ChattbotActivity.this, targets);
				                    }
				                }, 300L);
							}
						}
					}
					
					@Override
					public void onClose(MemberPickerFragment fragment) {
						ChattbotActivity.this.onBackPressed();
					}

				});
				
				panelManager.pushPage(memberPicker, R.anim.slide_from_bottom, R.anim.hold);

			} else if (id == R.id.btn_attachement) {
				// A tap while the panel or popup is already up does nothing.
				if (!isAttachPanelShown()) {
					showAttachPanel();
				}
			} else if (id != R.id.btn_chatt_send && id != R.id.drawer_btn_leave) {
				if (id == R.id.drawer_btn_delete) {
					// Asks before deleting; on the positive button the drawer closes and then
					// deleteChatts runs. Either button dismisses the dialog.
					DialogHelper.create(ChattbotActivity.this, 4278190335L, R.string.chatt_zoon_message_delete_message, new DialogHelper.DialogClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (mMenuDrawerLayout.isDrawerOpen(mMenuPane)) {
									mMenuDrawerLayout.closeDrawer(mMenuPane);
								}
								
								deleteChatts();
							}
							
							dialog.dismiss();
						}
					}).show();
				} else if (id == R.id.btn_new_chatt_arrived) {
					
					// Jumps to the last message 200 ms after the tap. The very large negative top
					// offset asks for the last row's top far above the list, which leaves the list
					// scrolled as far down as it goes, so a tall last message is shown to its end.
					mChattListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							int selection = mChattList.size() - 1;
							mChattListView.setSelectionFromTop(selection, -100000 - mChattListView.getPaddingTop());
						}
					}, 200L);
				} else if (id == R.id.attached_image) {
					// Tapping the attached-image preview discards it: the preview slides away and
					// its stored uri tag is cleared.
					showAttachedImage(false);
					mAttachedImageLayout.setTag(null);
				}
			}
		}
	};

	/**
	 * Callback for the member and room requests made from this screen; parseResponse picks the
	 * response class by request code before onSuccess receives it.
	 */
	private UploadCallback mHttpCallback = new UploadCallback() {
		@Override
		public void onFailure(int reqCode, int errCode, ErrorResponse error) {
			// The loading dialog is dismissed first on failure and success alike; on failure the
			// server's message is shown as it came.
			loadingDialog.dismiss();
			Logger.warn("ChattbotActivity", "onHttpSendFailure - reqCode=" + reqCode + ", errCode=" + error.code + ", errMessage=" + error.message);
			try {
				DialogHelper.create(ChattbotActivity.this, 4278190080L, error.message, null).show();
			} catch (Exception e) {
				Logger.warn("ChattbotActivity", "onHttpSendSuccess - [requestGroupMakePost] Exception=" + e);
			}
		}

		@Override
		public void onSuccess(int reqCode, String url, ResponseBase response) {
			loadingDialog.dismiss();
			try {
				// A response that reports failure stops here with a generic invalid-response
				// dialog; only request 6 with a successful status has further handling.
				if (response.isFailed()) {
					DialogHelper.create(ChattbotActivity.this, 4278190080L, R.string.error_network_invalid_reponse, null).show();
					return;
				}
				if (reqCode == 6 && ((StatusResponse) response).isSuccess()) {
					onLeaveRoomSuccess();
				}
			} catch (Exception e) {
				Logger.error("ChattbotActivity", "onHttpSendSuccess - [requestChattRoomMake] Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public ResponseBase parseResponse(int reqCode, String url, String body) {
			// Request codes map to response classes: 0 to 3 give ChatRoomPostResponse and mark the
			// chat active, 4, 5 and 7 give ResponseGenericDefault, 6 gives StatusResponse, and any
			// other code yields null. Example: the add-member request uses code 5, so its body
			// parses as ResponseGenericDefault.
			if (reqCode != 0 && reqCode != 1 && reqCode != 2 && reqCode != 3) {
				if (reqCode != 4 && reqCode != 5 && reqCode != 7) {
					if (reqCode == 6) {
						return ResponseBase.create(StatusResponse.class, body);
					}
					return null;
				}
				return ResponseBase.create(ResponseGenericDefault.class, body);
			}
			isChattActive = true;
			return ResponseBase.create(ChatRoomPostResponse.class, body);
		}

		@Override
		public void onCancel(int reqCode, String url) {
		}

		@Override
		public void onStart(int reqCode, String url) {
		}
	};

	/**
	 * Handles the four attach items 10, 12, 13 and 14, doing the work 200 ms after the tap on the
	 * list's queue. The first tab-list entry can restrict attachments: FILE_VIDEO allows only
	 * items 10 and 12, and ALL blocks every item with a toast.
	 */
	private PanelGridMenu.OnItemClickListener mPanelItemClickListener = new PanelGridMenu.OnItemClickListener() {
		@Override
		public void onItemClick(final int itemId) {
			mChattListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> exceptExtensions = AppConfig.DeviceInfo.getTabList();
					if (exceptExtensions != null && !exceptExtensions.isEmpty() && exceptExtensions.get(0).equalsIgnoreCase("FILE_VIDEO")) {
						if (itemId != 10 && itemId != 12) {
							Toast.makeText(ChattbotActivity.this, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
							Logger.debug("ChattbotActivity", "onItemClick - EXCEPT_EXTENSION_FILE_VIDEO ");
							return;
						}
					} else if (exceptExtensions != null && !exceptExtensions.isEmpty() && exceptExtensions.get(0).equalsIgnoreCase("ALL")) {
						Toast.makeText(ChattbotActivity.this, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
						Logger.debug("ChattbotActivity", "onItemClick - EXCEPT_EXTENSION_ALL ");
						return;
					}
					// Permission checks depend on the platform level: from API 33 item 10 needs
					// READ_MEDIA_IMAGES and item 13 READ_MEDIA_VIDEO, while items 12 and 14 need
					// none here; from API 23 to 32 every item needs WRITE_EXTERNAL_STORAGE. When
					// one is missing, the request is shown and the tap ends without launching a
					// picker.
					int sdkInt = Build.VERSION.SDK_INT;
					if (sdkInt >= 33) {
						if (itemId == 10) {
							if (!Permissions.isGranted(ChattbotActivity.this, "android.permission.READ_MEDIA_IMAGES")) {
								String[] permissions = {"android.permission.READ_MEDIA_IMAGES"};
								Permissions.Options options = new Permissions.Options();
								String content = String.format(ChattbotActivity.this.getResources().getString(R.string.permission_content),
										ChattbotActivity.this.getResources().getString(R.string.permission_external_stroage));
								options.setRationaleDialogTitle(ChattbotActivity.this.getResources().getString(R.string.permission_title));
								options.setSettingsDialogTitle(ChattbotActivity.this.getResources().getString(R.string.settings_title));
								options.setSettingsDialogMessage(content);
								Permissions.check(ChattbotActivity.this, permissions, null, options, new PermissionHandler() {
									@Override
									public void onGranted() {
									}
								});
								return;
							}
						} else if (itemId == 13 && !Permissions.isGranted(ChattbotActivity.this, "android.permission.READ_MEDIA_VIDEO")) {
							String[] permissions = {"android.permission.READ_MEDIA_VIDEO"};
							Permissions.Options options = new Permissions.Options();
							String content = String.format(ChattbotActivity.this.getResources().getString(R.string.permission_content),
									ChattbotActivity.this.getResources().getString(R.string.permission_external_stroage));
							options.setRationaleDialogTitle(ChattbotActivity.this.getResources().getString(R.string.permission_title));
							options.setSettingsDialogTitle(ChattbotActivity.this.getResources().getString(R.string.settings_title));
							options.setSettingsDialogMessage(content);
							Permissions.check(ChattbotActivity.this, permissions, null, options, new PermissionHandler() {
								@Override
								public void onGranted() {
								}
							});
							return;
						}
					} else if (sdkInt >= 23 && !Permissions.isGranted(ChattbotActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
						String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
						Permissions.Options options = new Permissions.Options();
						String content = String.format(ChattbotActivity.this.getResources().getString(R.string.permission_content),
								ChattbotActivity.this.getResources().getString(R.string.permission_external_stroage));
						options.setRationaleDialogTitle(ChattbotActivity.this.getResources().getString(R.string.permission_title));
						options.setSettingsDialogTitle(ChattbotActivity.this.getResources().getString(R.string.settings_title));
						options.setSettingsDialogMessage(content);
						Permissions.check(ChattbotActivity.this, permissions, null, options, new PermissionHandler() {
							@Override
							public void onGranted() {
							}
						});
						return;
					}
					// Set just before the picker launch so that leaving for the chooser does not
					// trigger the pass lock.
					mFileChooser = true;
					// Each case launches a chooser whose request code equals the item id, which
					// onActivityResult switches on.
					switch (itemId) {
						case 10:
							doPickPhotoFromGallery();
							break;
						case 12:
							doPickPhotoFromCamera();
							break;
						case 13:
							doPickVideoFromGallery();
							break;
						case 14:
							doPickFile();
							break;
						default:
							break;
					}
				}
			}, 200L);
		}
	};

	/**
	 * Receives taps and long presses forwarded by each FileHolder, together with the message that
	 * row is bound to at that moment.
	 */
	private FileHolder.ChattItemListener mChattItemListener = new FileHolder.ChattItemListener() {
		@Override
		public void onClickUser(ImageView view, String userId) {
			// Users unknown to the store are ignored; the profile opens only when the bitmap pool
			// yields a bitmap for the avatar view.
			TTTalkContent.UserInfo user = mStore.getUser(userId);
			if (user == null) {
				Logger.warn("ChattbotActivity", "onClickUser - user is NULL!!!");
				return;
			}
			Bitmap bitmap = mImageLoader.getOrCreateBitmap(userId, view);
			if (bitmap != null) {
				ProfileViewer profileViewer = ProfileViewer.getInstance();
				profileViewer.attach(ChattbotActivity.this);
				profileViewer.openProfile(mGlideManager, view, bitmap, user);
			}
		}

		@Override
		public void onClickPhoto(View view, TTTalkContent.ChattPhoto photo) {
			// The viewer gets a copy of mChattList, so removals from the list while it is open do
			// not change its data, plus mThumbnailProvider to find the on-screen views of other
			// photos. A null thumbnail means nothing opens.
			try {
				ImageView imageView = (ImageView) view;
				Bitmap bitmap = mImageLoader.getOrCreateBitmap(photo.getImageUrl(), imageView);
				if (bitmap != null) {
					ImageViewer imageViewer = ImageViewer.getInstance();
					imageViewer.attach(ChattbotActivity.this);
					imageViewer.openFromList(imageView, bitmap, new ArrayList<TTTalkContent.ChatMessage>(mChattList), photo, mThumbnailProvider);
					return;
				}
				if (Logger.DEBUG || Logger.VERBOSE) {
					Logger.warn("ChattbotActivity", "onClickPhoto - thumbnail is NULL");
				}
			} catch (Exception e) {
				Logger.error("ChattbotActivity", "onClickPhoto - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onClickFile(View view, final TTTalkContent.ChattFile file) {
			// Downloads disabled in user settings block each file action, including opening a file
			// already downloaded.
			if (!AppConfig.UserSettings.isDownloadEnabled()) {
				DialogHelper.create(ChattbotActivity.this, 4278190080L, R.string.download_disable_message, null).show();
				return;
			}
			// Below API 23 no runtime check is made; without the permission the request is shown
			// and the tap ends.
			if (Build.VERSION.SDK_INT >= 23 && !Permissions.isGranted(ChattbotActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
				Permissions.Options options = new Permissions.Options();
				String content = String.format(ChattbotActivity.this.getResources().getString(R.string.permission_content),
						ChattbotActivity.this.getResources().getString(R.string.permission_external_stroage));
				options.setRationaleDialogTitle(ChattbotActivity.this.getResources().getString(R.string.permission_title));
				options.setSettingsDialogTitle(ChattbotActivity.this.getResources().getString(R.string.settings_title));
				options.setSettingsDialogMessage(content);
				Permissions.check(ChattbotActivity.this, permissions, null, options, new PermissionHandler() {
					@Override
					public void onGranted() {
					}
				});
				return;
			}
			// Three outcomes: preview files open a text page for the message, downloaded files
			// open in an external viewer with a MIME type from the file name, and others ask to
			// download. The download starts only on the positive button and not while the same
			// file is already downloading.
			if (file.isPreview()) {
				TextViewFragment preview = TextViewFragment.newInstance(mChatRoom.topic, file.messageId);
				preview.setListener(new TextViewFragment.PreviewListener() {
					@Override
					public void onSelect(TextViewFragment fragment, String text, long time, String extra) {
					}

					@Override
					public void onClose(TextViewFragment fragment) {
						ChattbotActivity.this.onBackPressed();
					}
				});
				panelManager.pushPage(preview, R.anim.slide_from_bottom, R.anim.hold);
			} else if (file.isDownloaded()) {
				try {
					String mimeType = FileLoader.getMimeType(file.fileName);
					if (Logger.DEBUG || Logger.VERBOSE) {
						Logger.info("ChattbotActivity", "onFile - LocalPath=" + file.getLocalPath());
						Logger.info("ChattbotActivity", "onFile - mFilaName=" + file.fileName + ", mimeType=" + mimeType);
					}
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setDataAndType(Uri.parse(file.getLocalPath()), mimeType);
					intent.addFlags(524289);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					DialogHelper.create(ChattbotActivity.this, 4278190080L, R.string.error_attached_file_not_open, null).show();
				}
			} else {
				DialogHelper.create(ChattbotActivity.this, 4278190335L, R.string.feed_deatil_download_file_question, new DialogHelper.DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (which == DialogInterface.BUTTON_POSITIVE && !mFileLoader.isDownloading(file)) {
								mFileLoader.download(file);
							}
							dialog.dismiss();
						} catch (Exception e) {
							Logger.error("ChattbotActivity", "onFile - open Exception=" + e.getMessage(), e);
						}
					}
				}).show();
			}
		}

		@Override
		public void onLongClick(View view, final TTTalkContent.ChattMessage chatt) {
			// The menu is shown with value 3 for others' messages and 5 for the user's own; text
			// messages offer copy and delete, other content types only delete.
			int contentType = chatt.contentType;
			int gravity = 5;
			if (contentType == 1) {
				final TTTalkContent.ChattText text = (TTTalkContent.ChattText) chatt;
				ActionMenu menu = new ActionMenu(ChattbotActivity.this);
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_copy));
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_delete));
				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
						try {
							int code = item.id;
							if (code == R.string.action_copy) {
								// With LogConfig.enabled, copy shows the message id and timestamp
								// in a dialog instead of copying the text.
								if (LogConfig.enabled) {
									String info = "messageid=" + chatt.messageId + ", mTimeStamp=" + chatt.timeStamp;
									DialogHelper.create(ChattbotActivity.this, 4278190080L, info, null).show();
									return;
								}
								((ClipboardManager) getSystemService("clipboard"))
										.setPrimaryClip(ClipData.newPlainText("Text label", text.getText()));
							} else if (code == R.string.action_delete) {
								// Delete runs the message's own delete, then removes it from
								// mChattList and rebinds the rows.
								text.delete(ChattbotActivity.this);
								mChattList.remove(chatt);
								mAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Logger.error("ChattbotActivity", "onLongClick.onSelected - menu selected, Exception=" + e.getMessage(), e);
						}
					}
				});
				menu.show(view, !myUserId.equals(chatt.senderId) ? 3 : gravity);
			} else {
				ActionMenu menu = new ActionMenu(ChattbotActivity.this);
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_delete));
				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
						try {
							if (item.id == R.string.action_delete) {
								chatt.delete(ChattbotActivity.this);
								mChattList.remove(chatt);
								mAdapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							Logger.error("ChattbotActivity", "onLongClick.onSelected - menu selected, Exception=" + e.getMessage(), e);
						}
					}
				});
				menu.show(view, !myUserId.equals(chatt.senderId) ? 3 : gravity);
			}
		}

		@Override
		public void onClickVideo(View view, TTTalkContent.ChattVideo video) {
			if (!AppConfig.UserSettings.isDownloadEnabled()) {
				DialogHelper.create(ChattbotActivity.this, 4278190080L, R.string.download_disable_message, null).show();
				return;
			}
			if (Build.VERSION.SDK_INT >= 23 && !Permissions.isGranted(ChattbotActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
				Permissions.Options options = new Permissions.Options();
				String content = String.format(ChattbotActivity.this.getResources().getString(R.string.permission_content),
						ChattbotActivity.this.getResources().getString(R.string.permission_external_stroage));
				options.setRationaleDialogTitle(ChattbotActivity.this.getResources().getString(R.string.permission_title));
				options.setSettingsDialogTitle(ChattbotActivity.this.getResources().getString(R.string.settings_title));
				options.setSettingsDialogMessage(content);
				Permissions.check(ChattbotActivity.this, permissions, null, options, new PermissionHandler() {
					@Override
					public void onGranted() {
					}
				});
				return;
			}
			try {
				// The MIME type is built from the file name's extension with dots removed: an
				// extension of ".mp4" gives video/mp4. A failure to start a viewer is logged, not
				// shown.
				String videoUrl = video.getVideoUrl();
				String extension = FileLoader.getExtension(video.fileName).replace(".", "");
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse(videoUrl), "video/" + extension);
				startActivity(intent);
			} catch (Exception e) {
				Logger.error("ChattbotActivity", "onClickVideo - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onClickUserName(View view, String name) {
			// Inserts an @mention followed by a space at the cursor, so a name "abc" inserts "@abc
			// "; an empty name inserts nothing.
			if (!TextUtils.isEmpty(name)) {
				mChattInput.getEditableText().insert(mChattInput.getSelectionStart(), String.format("@%s ", name));
			}
		}
	};

	/**
	 * Lets the image viewer reach the row now showing a photo. Both methods answer only for
	 * messages in a visible row: received messages map to the left photo view, own messages to the
	 * right, and system messages or off-screen rows give null.
	 */
	private ImageViewer.ImageProvider mThumbnailProvider = new ImageViewer.ImageProvider() {
		@Override
		public Bitmap getCachedBitmap(ImageViewer.PhotoItem item) {
			TTTalkContent.ChattMessage chatt = (TTTalkContent.ChattMessage) item;
			FileHolder holder = findHolder(chatt);
			if (holder != null) {
				int viewType = getChattViewType(chatt);
				if (viewType == 1) {
					return mImageLoader.getOrCreateBitmap(item.getImageUrl(), holder.leftPhotoImage);
				}
				if (viewType == 2) {
					return mImageLoader.getOrCreateBitmap(item.getImageUrl(), holder.rightPhotoImage);
				}
			}
			return null;
		}

		@Override
		public ImageView getImageView(ImageViewer.PhotoItem item) {
			TTTalkContent.ChattMessage chatt = (TTTalkContent.ChattMessage) item;
			FileHolder holder = findHolder(chatt);
			if (holder != null) {
				int viewType = getChattViewType(chatt);
				if (viewType == 1) {
					return holder.leftPhotoImage;
				}
				if (viewType == 2) {
					return holder.rightPhotoImage;
				}
			}
			return null;
		}
	};

	private ArrayList<Object> mChattRows = new ArrayList<>();

	/**
	 * Opens the profile of a tapped drawer member when the bitmap pool gives a bitmap for its
	 * photo view; rows without a holder tag are ignored.
	 */
	private AdapterView.OnItemClickListener mMemberItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MemberViewHolder holder = (MemberViewHolder) view.getTag();
			if (holder != null) {
				CircleImageView callerPhoto = holder.photo;
				Bitmap defaultBitmap = mImageLoader.getOrCreateBitmap(holder.member.userId, callerPhoto);
				
				if (null != defaultBitmap) {
					ProfileViewer profileViewer = ProfileViewer.getInstance();
					profileViewer.attach(ChattbotActivity.this);
					profileViewer.openProfile(mGlideManager, callerPhoto, defaultBitmap, TTTalkContent.UserInfo.of(holder.member));
				}
			}
		}
	};

	/**
	 * Receives upload events from the shared sender; each callback ignores uploads whose topic
	 * differs from this room's.
	 */
	private ChatMessageSender.UploadListener mChattUploadListener = new ChatMessageSender.UploadListener() {
		@Override
		public void onFailureUpload(TTTalkContent.ChattUpload upload) {
			if (mChatRoom.isSameTopic(upload.topic)) {
				if (Logger.DEBUG || Logger.VERBOSE) {
					Logger.debug("ChattbotActivity", "onFailureUpload - chattUpload.mMessageState=" + upload.state);
				}
				// The upload's state is copied onto the list item with the same localId, then the
				// list is re-sorted with the ChattText comparator and refreshed.
				TTTalkContent.ChattMessage chatt = findChatt(upload.localId);
				if (chatt != null) {
					chatt.state = upload.state;
				}
				Collections.sort(mChattList, new TTTalkContent.ChattText());
				refreshChattList();
			}
		}

		@Override
		public void onSuccessUpload(TTTalkContent.ChattUpload upload) {
			try {
				if (mChatRoom.isSameTopic(upload.topic)) {
					TTTalkContent.ChattMessage chatt = findChatt(upload.localId);
					if (chatt != null) {
						chatt.state = upload.state;
					}
					// Only a visible row can hide its progress ring here; an off-screen row picks
					// up the new state when rebound, since bindSendState and bindUploadProgress
					// read it from the message.
					FileHolder holder = findHolder(upload);
					if (holder != null) {
						holder.setProgressVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				Logger.error("ChattbotActivity", "onSuccessUpload - Exception=" + e.getMessage(), e);
			}
		}

		@Override
		public void onProgressUpload(TTTalkContent.ChattUpload upload, float progress) {
			if (mChatRoom.isSameTopic(upload.topic)) {
				if (Logger.DEBUG || Logger.VERBOSE) {
					Logger.debug("ChattbotActivity", "onProgressUpload - progress=" + progress);
				}
				FileHolder holder = findHolder(upload);
				if (holder != null) {
					// Progress arrives as a float and is truncated, so 42.9 shows as 42.
					holder.setUploadProgress((int) progress);
				}
			}
		}

		@Override
		public void onStartUpload(TTTalkContent.ChattUpload upload) {
			if (mChatRoom.isSameTopic(upload.topic)) {
				FileHolder holder = findHolder(upload);
				if (holder != null) {
					// A visible row's ring resets to 0 when its upload starts.
					holder.setUploadProgress(0);
				}
			}
		}
	};

	private FileDownloader.DownloadListener mChattDownloadListener = new FileDownloader.DownloadListener() {
		@Override
		public void onDownloadComplete(TTTalkContent.ChattFile file) {
			// The visible row's own message gets the local path and is rebound as a received file
			// when its view type is 1, or as an own file otherwise; with no visible row, the list
			// item found by localId gets the path so later binds see it.
			if (mChatRoom.isSameTopic(file.topic)) {
				FileHolder holder = findHolder(file);
				if (holder != null) {
					TTTalkContent.ChattFile message = (TTTalkContent.ChattFile) holder.message;
					if (message != null) {
						message.setLocalPath(file.downloadPath);
						if (getChattViewType(message) == 1) {
							holder.bindLeftFile(message);
						} else {
							holder.bindRightFile(message);
						}
					}
				} else {
					TTTalkContent.ChattFile chatt = (TTTalkContent.ChattFile) findChatt(file.localId);
					if (chatt != null) {
						chatt.setLocalPath(file.downloadPath);
					}
				}
			}
		}

		@Override
		public void onDownloadFailed(TTTalkContent.ChattFile file, int errorCode) {
			mChatRoom.isSameTopic(file.topic);
		}
	};

	/**
	 * Binds a bot menu row and installs a fresh click listener on each bind; the listener reads
	 * the row's tag, so it acts on whatever entry the row holds when tapped.
	 */
	private ListAdapterBase.ViewProvider mBottomSheetViewListener = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter adapter, int position, View view, ViewGroup parent) {
			BotMenuViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.chatt_bot_bottomsheet_item, parent, false);
				holder = new BotMenuViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (BotMenuViewHolder) view.getTag();
			}
			TTTalkContent.BotMenuItem menu = holder.menu = (TTTalkContent.BotMenuItem) adapter.getItem(position);
			holder.name.setText(menu.menuName);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BotMenuViewHolder tag = (BotMenuViewHolder) v.getTag();
					TTTalkContent.BotMenuItem item = tag.menu;
					int menuType = item.menuType;
					int i = 0;
					// Type 2 shows the entry's message, type 3 is a back entry that restores its
					// saved parent list, and any other type opens the entry's submenu.
					if (menuType == 2) {
						Toast.makeText(ChattbotActivity.this, item.message, Toast.LENGTH_SHORT).show();
					} else if (menuType == 3) {
						menuList.clear();
						menuList.addAll(tag.menu.parentMenu);
						mBottomSheetAdapter.notifyDataSetChanged();
					} else {
						try {
							JSONArray subMenu = item.subMenu;
							// The current entries are copied before the clear; that copy becomes
							// the parent of each sub entry and of the back entry, so going back
							// restores exactly this level. Example: opening an entry with two sub
							// entries leaves three rows, the two plus back.
							ArrayList<TTTalkContent.BotMenuItem> parentMenu = new ArrayList<>();
							parentMenu.addAll(menuList);
							menuList.clear();
							for (; i < subMenu.length(); i++) {
								JSONObject jsonObject = subMenu.getJSONObject(i);
								TTTalkContent.BotMenuItem subItem = new TTTalkContent.BotMenuItem();
								subItem.parse(jsonObject);
								subItem.parentMenu = parentMenu;
								menuList.add(subItem);
							}
							// "back" entry that restores the parent menu
							TTTalkContent.BotMenuItem backItem = new TTTalkContent.BotMenuItem();
							backItem.menuName = "\uc774\uc804";
							backItem.menuType = 3;
							backItem.parentMenu = parentMenu;
							menuList.add(backItem);
							mBottomSheetAdapter.notifyDataSetChanged();
						} catch (JSONException e) {
						}
					}
				}
			});
			return view;
		}
	};

	/**
	 * Binds a drawer member row: photo from the server photo url, display name and department.
	 */
	private ListAdapterBase.ViewProvider mMemberViewListener = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter adapter, int position, View view, ViewGroup parent) {
			MemberViewHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_list_member, parent, false);
				holder = new MemberViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (MemberViewHolder) view.getTag();
			}
			TTTalkContent.User member = (TTTalkContent.User) adapter.getItem(position);
			holder.member = member;
			ImageLoader.displayUserThumb(mGlideManager, ServerApis.getPhotoUrl(member.photo), holder.photo);
			holder.name.setText(member.getDisplayName());
			holder.dept.setText(member.dept);
			return view;
		}
	};

	/**
	 * Binds one chat row. A date line appears above the first row and above any row whose day
	 * differs from the previous row's as judged by isDateChanged; the view type then picks the
	 * system, received or own layout.
	 */
	private ListAdapterBase.ViewProvider mChattViewListener = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter adapter, int position, View view, ViewGroup parent) {
			FileHolder holder;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_chatt_message, parent, false);
				holder = new FileHolder(view);
				view.setTag(holder);
			} else {
				holder = (FileHolder) view.getTag();
			}
			TTTalkContent.ChattMessage chatt = (TTTalkContent.ChattMessage) adapter.getItem(position);
			holder.message = chatt;
			int viewType = getChattViewType(chatt);
			int contentType = chatt.contentType;
			if (position == 0) {
				holder.showTimeLine(true, chatt.timeStamp);
			} else {
				TTTalkContent.ChattMessage prev = (TTTalkContent.ChattMessage) adapter.getItem(position - 1);
				holder.showTimeLine(isDateChanged(prev, chatt), chatt.timeStamp);
			}
			if (viewType == 0) {
				holder.userStateText.setVisibility(View.VISIBLE);
				holder.leftLayout.setVisibility(View.GONE);
				holder.rightLayout.setVisibility(View.GONE);
				holder.bindSystemMessage((TTTalkContent.ChattText) chatt);
			} else if (viewType == 1) {
				holder.userStateText.setVisibility(View.GONE);
				holder.leftLayout.setVisibility(View.VISIBLE);
				holder.rightLayout.setVisibility(View.GONE);
				holder.userName.setVisibility(View.VISIBLE);
				holder.userPhoto.setVisibility(View.VISIBLE);
				holder.userName.setText(chatt.senderName);
				// With auto-save enabled, the sender's stored name and rank replace the name
				// carried by the message, when the store knows the user.
				if (AppConfig.UserSettings.isAutoSaveEnabled()) {
					TTTalkContent.User user = mStore.getUser(chatt.senderId);
					if (user != null) {
						holder.userName.setText(AppUtils.formatUserName(user.name, user.rank));
					}
				}
				ImageLoader.displayUserThumb(mGlideManager, ServerApis.getPhotoUrl(chatt.senderPhoto), holder.userPhoto);
				// Received rows show a button for the first entry currently in menuList instead of
				// message content, so their label follows bottom sheet navigation on the next
				// rebind.
				holder.bindBotMenu(ChattbotActivity.this, menuList.get(0));
				holder.leftTimestamp.setText(AppUtils.formatTime(ChattbotActivity.this, chatt.timeStamp));
				// The unread line marks the row whose localId equals mNewArriveId; the left read
				// count is blanked and the left timestamp and read count lose their tags and
				// listeners.
				holder.showUnreadLine(mNewArriveId == chatt.localId);
				holder.leftTimestamp.setTag(null);
				holder.leftTimestamp.setOnClickListener(null);
				holder.leftReadCount.setText("");
				holder.leftReadCount.setTag(null);
				holder.leftReadCount.setOnClickListener(null);
			} else {
				holder.userStateText.setVisibility(View.GONE);
				holder.leftLayout.setVisibility(View.GONE);
				holder.rightLayout.setVisibility(View.VISIBLE);
				if (contentType == 1) {
					TTTalkContent.ChattText text = (TTTalkContent.ChattText) chatt;
					// In search mode a text that is a hit is bound with the keyword highlighted,
					// and the focused hit also bounces 5 dp down and back twice over one second
					// through CycleInterpolator(2).
					if (isSearchMode() && isSearchResult(chatt.localId)) {
						holder.bindRightSearchText(text, mSearchKeyword);
						if (chatt.localId == mSearchCurrentId) {
							holder.itemView.animate().translationY(DisplayUtils.dpToPx(5.0F)).setInterpolator(new CycleInterpolator(2.0F))
									.setDuration(1000L);
						}
					} else {
						holder.bindRightText(text);
					}
					holder.bindSendState(text);
				} else if (contentType == 2) {
					TTTalkContent.ChattPhoto photo = (TTTalkContent.ChattPhoto) chatt;
					holder.bindRightPhoto(mGlideManager, photo);
					holder.bindSendState(photo);
					holder.bindUploadProgress(photo);
				} else if (contentType == 3) {
					TTTalkContent.ChattVideo video = (TTTalkContent.ChattVideo) chatt;
					holder.bindRightVideo(mGlideManager, video);
					holder.bindSendState(video);
					holder.bindUploadProgress(video);
				} else if (contentType == 4) {
					TTTalkContent.ChattFile file = (TTTalkContent.ChattFile) chatt;
					holder.bindRightFile(file);
					holder.bindSendState(file);
					holder.bindUploadProgress(file);
				}
				holder.rightTimestamp.setText(AppUtils.formatTime(ChattbotActivity.this, chatt.timeStamp));
				holder.showUnreadLine(false);
				// A count of zero shows nothing; otherwise the count is formatted into the
				// read-message string.
				if (chatt.unreadCount == 0) {
					holder.rightReadCount.setText("");
				} else {
					holder.rightReadCount.setText(mResources.getString(R.string.chatt_zone_read_msg, Integer.valueOf(chatt.unreadCount)));
				}
				// The message is stored as tag on the timestamp, read count and fail button, so
				// their shared listeners act on the row's current message.
				holder.rightTimestamp.setTag(chatt);
				holder.rightReadCount.setTag(chatt);
				holder.rightTimestamp.setOnClickListener(mReadCountClickListener);
				holder.rightReadCount.setOnClickListener(mReadCountClickListener);
				holder.failSendButton.setTag(chatt);
				holder.failSendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final TTTalkContent.ChattMessage failed = (TTTalkContent.ChattMessage) v.getTag();
						// The resend button calls resendChatt; the other button cancels the
						// message, deletes its stored record by content uri and removes it from
						// the list.
						BaseDialog dialog = DialogHelper.create(ChattbotActivity.this, 4278190335L, R.string.chatt_zone_send_error_network_fail, new DialogHelper.DialogClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									resendChatt(failed);
								} else {
									failed.cancel();
									Uri uri = TTTalkContent.ChattMessage.getContentUri(failed.messageId);
									getContentResolver().delete(uri, null, null);
									mChattList.remove(failed);
									mAdapter.notifyDataSetChanged();
								}
								di.dismiss();
							}
						});
						dialog.setButton1Text(R.string.chatt_zone_resend_msg);
						dialog.setButton2Text(R.string.chatt_zone_delete_msg);
						dialog.show();
					}
				});
			}
			holder.setListener(mChattItemListener);
			return view;
		}
	};

	/**
	 * Opens the read-status screen only for messages some members have not read, with request 16;
	 * mFileChooser is set so isVisible stays false while it is in front.
	 */
	private View.OnClickListener mReadCountClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TTTalkContent.ChattMessage tag = (TTTalkContent.ChattMessage) v.getTag();
			if (tag.unreadCount > 0) {
				MemberPopActivity.startWithChatRead(ChattbotActivity.this, tag, 16);
				mFileChooser = true;
			}
		}
	};

	/**
	 * Completes the fetchMembers calls made from the drawer and the title button.
	 */
	private ServiceRegistry.ConnectionListener roomLoadListener = new ServiceRegistry.ConnectionListener() {

		@Override
		public void onLoaded(int type) {
			loadingDialog.dismiss();
			
			// Type 0 means nothing was loaded: the guard is cleared so a later tap retries, and an
			// error dialog shows. Any other type fills the drawer from the store's group members
			// and opens it, leaving isLoadingRoom set so later title taps open the drawer without
			// fetching.
			if (type == 0) {
				isLoadingRoom = false;
				Dialog dialog = DialogHelper.create(ChattbotActivity.this, 4278190080L, R.string.error_empty_group_user_cache, new DialogHelper.DialogClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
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
				isLoadingRoom = true;
				mMemberAdapter.setItems(mStore.getGroupMembers(false, mChatRoom.getGroupInfo().groupId));
				mMemberAdapter.notifyDataSetChanged();
				
		    	if (!mMenuDrawerLayout.isDrawerOpen(mMenuPane)) {
		    		mMenuDrawerLayout.openDrawer(mMenuPane);
		    	}	
			}
		}

		@Override
		public void onFailed(ErrorResponse error) {
			loadingDialog.dismiss();
			isLoadingRoom = false;
			
			SettingsStore appHelper = SettingsStore.getInstance(ChattbotActivity.this);
			TTTalkContent.GroupInfo room = mChatRoom.getGroupInfo();

			// Without group info the failure shows nothing.
			if (room == null)	return ;
			
			// Code 40106 shows a link dialog whose button closes the screen. If the group's last
			// cache time equals the literal compared here, a dialog shows the server message or a
			// default text; otherwise the drawer opens with what the adapter already holds.
			if (error.code == 40106) {
				PopupDialogs.showLinkDialog(ChattbotActivity.this, error, 
						new DialogHelper.DialogClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else if (appHelper.getLastCacheTimeFor(room.groupId).equals("19700101000000")) {
				String message = error.message;
				String text = TextUtils.isEmpty(message)
						? getResources().getString(R.string.error_empty_user_cache) : message;
				
				Dialog dialog = DialogHelper.create(ChattbotActivity.this, 4278190080L, text, new DialogHelper.DialogClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
			} else if (!mMenuDrawerLayout.isDrawerOpen(mMenuPane)) {
				mMenuDrawerLayout.openDrawer(mMenuPane);
			}
		}
	};

	/**
	 * Hides the keyboard for both the chat and search inputs, only when the handle reports it
	 * shown; returns whether it did.
	 */
	private boolean hideKeyboard() {
		SoftKeyboardHandle handle = mKeyboardHandle;
		if (handle != null && handle.isKeyboardShown()) {
			InputUtils.hideKeyboard(this, mChattInput);
			InputUtils.hideKeyboard(this, mSearchEditText);
			return true;
		}
		return false;
	}

	/**
	 * Finds and wires the views. It needs mInflater, mChatRoom and mTitleBarColor, which onCreate
	 * sets before calling it, and it creates mAdapter, mMemberAdapter and mBottomSheetAdapter,
	 * which the listener fields use.
	 */
	@SuppressLint("NewApi")
	private void initViews() {
		mResources = getResources();
		View drawerView = ViewFinder.findActivityView(this, R.id.drawer_layout);
		View onePane = ViewFinder.findActivityView(this, R.id.one_pane);
		panelManager = new SlidingPageStack(this, onePane, drawerView);
		mTitleBackground = ViewFinder.findChildView(drawerView, R.id.title_background);
		mTitleText = (TextView) ViewFinder.findChildView(drawerView, R.id.title_title_text);
		mLeftButton = (Button) ViewFinder.findChildView(drawerView, R.id.title_left_button);
		mRightButton = (Button) ViewFinder.findChildView(drawerView, R.id.title_right_button);
		mSearchButton = (Button) ViewFinder.findChildView(drawerView, R.id.title_search_button);
		mLeftButton.setOnClickListener(mClickListener);
		mRightButton.setOnClickListener(mClickListener);
		mSearchButton.setOnClickListener(mClickListener);
		mRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
		if (Logger.DEBUG) {
			mTitleText.setOnClickListener(mClickListener);
		}
		mTitleBackground.setBackgroundColor(mTitleBarColor);
		setTitleText();
		// Title layout changes animate over 250 ms only when AppConfig.isNotificationsSupported()
		// is true.
		if (AppConfig.isNotificationsSupported()) {
			ViewGroup titleLayout = (ViewGroup) ViewFinder.findChildView(drawerView, R.id.layout_title);
			LayoutTransition transition = new LayoutTransition();
			transition.enableTransitionType(LayoutTransition.CHANGING);
			transition.setDuration(250L);
			titleLayout.setLayoutTransition(transition);
		}
		ViewFinder.findChildView(drawerView, R.id.search_cancel_button).setOnClickListener(mClickListener);
		mSearchLayout = ViewFinder.findChildView(drawerView, R.id.layout_search);
		(mSearchEditText = (EditText) ViewFinder.findChildView(drawerView, R.id.edit_text_search))
				.setHint(String.format(getResources()
				.getString(R.string.search_tab_hint,
				getResources().getString(R.string.search_tab_chat))));
		mSearchLayout.setVisibility(View.GONE);
		// The search key starts a fresh search: old results go, and a non-empty keyword asks the
		// store for matching ids and focuses the first. A hit already in mChattList is scrolled
		// to, one not loaded yet is fetched by LoadSearchTask, and an empty keyword only rebinds
		// rows to drop old highlights. Other editor actions are not consumed.
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (Logger.DEBUG) {
						Logger.debug("ChattbotActivity", "onEditorAction - [IME_ACTION_SEARCH] search=" + v.getText());
					}
					mSearchCurrentId = lastId;
					mSearchResultIds.clear();
					mSearchKeyword = v.getText().toString();
					if (!TextUtils.isEmpty(mSearchKeyword)) {
						mSearchResultIds.addAll(mStore.searchChattIds(mChatRoom.topic, mSearchKeyword));
						if (!mSearchResultIds.isEmpty()) {
							mSearchCurrentId = mSearchResultIds.get(0);
							int selection = indexOfMessage(mSearchCurrentId);
							if (Logger.DEBUG) {
								Logger.debug("ChattbotActivity", "onEditorAction - [IME_ACTION_SEARCH] mSearchCurrentId="
										+ mSearchCurrentId + ", selection=" + selection);
							}
							if (selection != pendingRequest) {
								FileHolder holder = getHolderAt(selection);
								if (holder != null && holder.message != null && holder.message.localId == mSearchCurrentId) {
									mAdapter.notifyDataSetChanged();
								} else {
									mChattListView.setSelectionFromTop(selection, bottomOffsetPx + mChattListView.getPaddingTop());
									mChattListView.post(new Runnable() {
										@Override
										public void run() {
											mAdapter.notifyDataSetChanged();
										}
									});
								}
							} else {
								new LoadSearchTask(mSearchMessageCallback).execute(new String[]{mSearchKeyword});
							}
						}
					} else {
						mChattListView.post(new Runnable() {
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
					mPrevButton.setEnabled(hasPrevSearchResult());
					mNextButton.setEnabled(hasNextSearchResult());
					return true;
				}
				return false;
			}
		});
		mPrevButton = (Button) ViewFinder.findChildView(drawerView, R.id.title_prev_button);
		mNextButton = (Button) ViewFinder.findChildView(drawerView, R.id.title_next_button);
		mPrevButton.setOnClickListener(mClickListener);
		mNextButton.setOnClickListener(mClickListener);
		mPrevButton.setEnabled(false);
		mNextButton.setEnabled(false);
		mMenuDrawerLayout = (DrawerLayout) ViewFinder.findChildView(drawerView, R.id.drawer_layout);
		mMenuPane = ViewFinder.findChildView(drawerView, R.id.drawer_menu_pane);
		mDrawerList = (UiListView) ViewFinder.findChildView(drawerView, R.id.drawer_list);
		mAddMemberButton = (Button) ViewFinder.findChildView(drawerView, R.id.drawer_btn_add_member);
		mLeaveButton = ViewFinder.findChildView(drawerView, R.id.drawer_btn_leave);
		mDeleteButton = ViewFinder.findChildView(drawerView, R.id.drawer_btn_delete);
		mAddMemberButton.setOnClickListener(mClickListener);
		mLeaveButton.setOnClickListener(mClickListener);
		mDeleteButton.setOnClickListener(mClickListener);
		int screenWidth = DisplayUtils.getScreenWidthPixels(mResources);
		ViewGroup.LayoutParams layoutParams = mMenuPane.getLayoutParams();
		// The drawer pane takes 85% of the screen width, computed after integer division by ten:
		// 1080 px gives 108 * 8.5 = 918 px, and 1085 px also gives 918.
		layoutParams.width = (int) (screenWidth / 10 * 8.5F);
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		mMenuPane.setLayoutParams(layoutParams);
		mMenuDrawerLayout.setDrawerListener(mDrawerListener);
		// The drawer starts closed and locked closed, so it cannot be swiped open; only the
		// openDrawer calls in this class show it.
		mMenuDrawerLayout.closeDrawer(mMenuPane);
		mMenuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerList.setOnGetListViewEventListener(mMemberViewListener);
		mDrawerList.setOnItemClickListener(mMemberItemClickListener);
		// The drawer list starts with the room's current members; the drawer listener fetches only
		// while this adapter is empty.
		mDrawerList.setAdapter(mMemberAdapter = mDrawerList.createListAdapter(this, mChatRoom.getMembers()));
		(mKeyboardHandle = (SoftKeyboardHandle) ViewFinder.findChildView(drawerView, R.id.kayboar_handler))
				.setOnKeyboardChangeListener(mKeyboardListener);
		(mPanelGridMenu = (PanelGridMenu) mInflater.inflate(R.layout.panel_grid_menu, null))
				.addItem(10, R.drawable.btn_chat_panel_image_selector,
				mResources.getString(R.string.chatt_zone_attach_menu_photo));
		// Item ids 10, 12, 13 and 14 double as the picker request codes, so they must stay in step
		// with mPanelItemClickListener and onActivityResult.
		mPanelGridMenu.addItem(12, R.drawable.btn_chat_panel_camera_selector,
				mResources.getString(R.string.chatt_zone_attach_menu_camera));
		mPanelGridMenu.addItem(13, R.drawable.btn_chat_panel_video_selector,
				mResources.getString(R.string.chatt_zone_attach_menu_video));
		mPanelGridMenu.addItem(14, R.drawable.btn_chat_panel_file_selector,
				mResources.getString(R.string.chatt_zone_attach_menu_file));
		mPanelGridMenu.setOnItemClickListener(mPanelItemClickListener);
		(mPanelLayout = (ViewGroup) findViewById(R.id.layout_panel)).setVisibility(View.GONE);
		mInputLayout = ViewFinder.findChildView(drawerView, R.id.chatt_input_layout);
		mChattInput = (EditTextInputChatt) ViewFinder.findChildView(drawerView, R.id.edit_chatt_input);
		mSendButton = (Button) ViewFinder.findChildView(drawerView, R.id.btn_chatt_send);
		mAttachButton = (Button) ViewFinder.findChildView(drawerView, R.id.btn_attachement);
		mNewArrivedButton = (Button) ViewFinder.findChildView(drawerView, R.id.btn_new_chatt_arrived);
		mSendButton.setOnClickListener(mClickListener);
		mAttachButton.setOnClickListener(mClickListener);
		mNewArrivedButton.setOnClickListener(mClickListener);
		mNewArrivedButton.setVisibility(View.GONE);
		// When the input resizes, the list follows to its end if the last row was visible.
		mChattInput.setOnResizeListener(new EditTextInputChatt.ResizeListener() {
			@Override
			public void onResize(EditTextInputChatt chatt) {
				scrollToBottomIfAtEnd();
			}
		});
		// Touching the input closes the attach panel; returning false lets the touch reach the
		// text field.
		mChattInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isAttachPanelShown()) {
					hideAttachPanel();
				}
				return false;
			}
		});
		(mChattListView = (UiListView) ViewFinder.findChildView(drawerView, R.id.list_view)).setStackFromBottom(true);
		// The list stacks from the bottom, so the newest messages sit at the end, and more
		// messages load from the top.
		mChattListView.setLoadMoreFromTop(true);
		mChattListView.setMoreLoadEnable(false);
		mChattListView.setOnGetListViewEventListener(mChattViewListener);
		// The adapter is built over mChattList itself, so changes to that list show after
		// notifyDataSetChanged.
		ListAdapterBase chattAdapter = mAdapter = mChattListView.createListAdapter(this, mChattList);
		mChattListView.setAdapter(chattAdapter);
		mChattListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A finger lifted while the list is idle (scroll state 0) hides the keyboard; the
				// event is not consumed.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && mChattListView.getScrollState() == 0) {
					hideKeyboard();
				}
				return false;
			}
		});
		mChattListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Reaching the bottom hides the new-message button.
				if (mChattListView.isAtBottom() && mNewArrivedButton.getVisibility() == View.VISIBLE) {
					mNewArrivedButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		mChattListView.setOnLoadMoreListener(new UiListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore(ListView view) {
				if (Logger.DEBUG) {
					Logger.debug("ChattbotActivity",
							"onLoadMore - mTotalRecordCount=" + mTotalMessageCount + ", mChattItems.size="
							+ mChattList.size());
				}
				// Paging works in blocks of 200: with 450 messages and 200 loaded, page is 1 and
				// page 2 is requested, and the list is set to the position the store returns.
				if (mTotalMessageCount > 200) {
					int page = mChattList.size() / 200;
					if (mTotalMessageCount > mChattList.size()) {
						int selection = mStore.loadMoreChatts(mChattList, mChatRoom.topic, page + 1, mTotalMessageCount);
						mAdapter.notifyDataSetChanged();
						mChattListView.setSelection(selection);
						mChattListView.onLoadMoreComplete();
					}
				}
			}
		});
		try {
			// Builds the initial bot menu from an embedded JSON array; each top-level object
			// becomes one BotMenuItem and keeps its subMenu as JSON until opened. A parse error
			// leaves menuList with whatever was added before it.
			JSONArray array = new JSONArray("[\n   {\n      \"menuName\":\"\uacf5\uc9c0\",\n      \"menuType\":1,\n      \"subMenu\":[\n         {\n            \"menuName\":\"\uc870\ud68c\",\n            \"menuType\":\"2\",\n            \"message\":\"\ucd5c\uadfc \uacf5\uc9c0 \uc870\ud68c\"\n         },\n         {\n            \"menuName\":\"\uc0ac\uc6a9\ubc95\",\n            \"menuType\":\"1\",\n            \"subMenu\":[\n               {\n                  \"menuName\":\"\ubc1c\uc1a1\",\n                  \"menuType\":\"2\",\n                  \"message\":\"\ubc1c\uc1a1\ud558\uae30\"\n               },\n               {\n                  \"menuName\":\"\uc608\uc57d\",\n                  \"menuType\":\"2\",\n                  \"message\":\"\uc608\uc57d\ud558\uae30\"\n               }\n            ]\n         }\n      ]\n   },\n   {\n      \"menuName\":\"\ucc44\ub110\",\n      \"menuType\":1,\n      \"subMenu\":[\n         {\n            \"menuName\":\"\ubc1c\uc1a1\",\n            \"menuType\":\"2\",\n            \"message\":\"\ucc44\ub110 \ubc1c\uc1a1 \ud558\uae30\"\n         },\n         {\n            \"menuName\":\"\uc0dd\uc131\",\n            \"menuType\":\"2\",\n            \"message\":\"\ucc44\ub110 \uc0dd\uc131\ud558\uae30\"\n         }\n      ]\n   },\n   {\n      \"menuName\":\"\ud53c\ub4dc\",\n      \"menuType\":1,\n      \"subMenu\":[\n         {\n            \"menuName\":\"\uac80\uc0c9\",\n            \"menuType\":\"2\",\n            \"message\":\"\ud53c\ub4dc \uac80\uc0c9\"\n         },\n         {\n            \"menuName\":\"\uc0ad\uc81c\",\n            \"menuType\":\"2\",\n            \"message\":\"\ud53c\ub4dc \uc0ad\uc81c\"\n         },\n         {\n            \"menuName\":\"\uacf5\uac10\uc218\",\n            \"menuType\":\"2\",\n            \"message\":\"\ud53c\ub4dc \uacf5\uac10\"\n         }\n      ]\n   }\n]");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				TTTalkContent.BotMenuItem botItem = new TTTalkContent.BotMenuItem();
				botItem.parse(jsonObject);
				menuList.add(botItem);
			}
		} catch (JSONException e) {
		}
		(mBottomSheetList = (UiListView) ViewFinder.findChildView(drawerView, R.id.chatt_bot_bottomsheet_list))
				.setStackFromBottom(false);
		// Unlike the chat list, the bottom sheet stacks from the top and never loads more.
		mBottomSheetList.setLoadMoreFromTop(false);
		mBottomSheetList.setMoreLoadEnable(false);
		mBottomSheetList.setOnGetListViewEventListener(mBottomSheetViewListener);
		ListAdapterBase bottomSheetAdapter = mBottomSheetAdapter = mBottomSheetList.createListAdapter(this, menuList);
		mBottomSheetList.setAdapter(bottomSheetAdapter);
		mBottomSheetAdapter.notifyDataSetChanged();
	}

	/**
	 * The popup, when it exists, decides alone; otherwise the inline panel counts as shown only
	 * when visible and holding the menu view.
	 */
	private boolean isAttachPanelShown() {
		AttachPopup popup = mAttachPopup;
		if (popup != null) {
			return popup.isShowing();
		}
		ViewGroup panel = mPanelLayout;
		return panel != null && panel.getVisibility() == View.VISIBLE && mPanelLayout.getChildCount() > 0;
	}

	/**
	 * Rebinds rows, then either follows to the last message when the list is at the bottom, or,
	 * when the newest message is a type 1 message from someone else, shows the new-message button
	 * as "name : summary", or the summary alone when the store has no name. The text is set in a
	 * posted runnable after the button is made visible.
	 */
	private void refreshChattList() {
		mAdapter.notifyDataSetChanged();
		if (mChattListView.isAtBottom()) {
			int last = mChattList.size() - 1;
			mChattListView.setSelection(last);
		} else {
			int last = mChattList.size() - 1;
			if (last >= 0) {
				final TTTalkContent.ChattMessage chatt = mChattList.get(last);
				if (chatt != null && !myUserId.equals(chatt.senderId) && chatt.msgType == 1) {
					if (mNewArrivedButton.getVisibility() != View.VISIBLE) {
						mNewArrivedButton.setVisibility(View.VISIBLE);
					}
					mChattListView.post(new Runnable() {
						@Override
						public void run() {
							TTTalkContent.User user = mStore.getUser(chatt.senderId);
							if (user != null && !TextUtils.isEmpty(user.name)) {
								mNewArrivedButton.setText(String.format("%s : %s", user.name, chatt.getSummary()));
							} else {
								mNewArrivedButton.setText(chatt.getSummary());
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Follows the end only when the last adapter item is the last visible row; posted so it runs
	 * after the pending layout change, such as the keyboard or panel resizing the list.
	 */
	private void scrollToBottomIfAtEnd() {
		final int last = mAdapter.getCount() - 1;
		if (last == mChattListView.getLastVisiblePosition()) {
			mChattListView.post(new Runnable() {
				@Override
				public void run() {
					mChattListView.setSelection(last);
				}
			});
		}
	}

	/**
	 * Schedules 70 numbered test messages on the UI poster with a delay of 250 ms per step:
	 * message 1 at 250 ms and message 70 at 17,500 ms.
	 */
	private void sendTestMessages() {
		isTestSending = true;
		String userName = AppConfig.DeviceInfo.getSignature();
		for (int i = 1; i <= 70; i++) {
			if (!isTestSending) {
				return;
			}
			final String message = String.format("[%s] Test Message [%d]", userName, Integer.valueOf(i));
			TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendTestMessage(message);
				}
			}, i * 250);
		}
	}

	/**
	 * Entering search shows the bar with the last keyword and focuses it; showing the keyboard,
	 * hiding the chat input and disabling the drawer wait for a posted runnable. Leaving drops the
	 * keyword and results, so rows rebound afterwards lose their highlights, and restores the
	 * input and drawer.
	 */
	private void setSearchMode(boolean enable) {
		if (enable) {
			mSearchLayout.setVisibility(View.VISIBLE);
			mSearchEditText.setText(mSearchKeyword);
			mSearchEditText.requestFocus();
			mSearchLayout.post(new Runnable() {
				@Override
				public void run() {
					InputUtils.showKeyboard(ChattbotActivity.this, mSearchEditText, null);
					mInputLayout.setVisibility(View.GONE);
					mMenuDrawerLayout.setEnabled(false);
				}
			});
		} else {
			mSearchKeyword = null;
			mSearchResultIds.clear();
			mSearchLayout.setVisibility(View.GONE);
			mInputLayout.setVisibility(View.VISIBLE);
			mChattInput.requestFocus();
			mMenuDrawerLayout.setEnabled(true);
		}
	}

    /**
     * Slides the single-image preview in or out. Each direction returns early when the layout is
     * already in that state; the chat input is disabled while a preview shows, and on hide the
     * layout becomes GONE only when the slide-out animation ends.
     */
    private void showAttachedImage(boolean show) {
		if (show) {
			if (mAttachedImageLayout.getVisibility() == View.VISIBLE) {
				return;
			}
			mAttachedImageLayout.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
			mAttachedImageLayout.startAnimation(animation);
			mChattInput.setEnabled(false);
		} else {
			if (mAttachedImageLayout.getVisibility() != View.VISIBLE) {
				return;
			}
			mChattInput.setEnabled(true);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_to_bottom);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					mAttachedImageLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			mAttachedImageLayout.startAnimation(animation);
		}
    }

	/**
	 * With the keyboard up, the grid menu goes into a popup placed by showAbove, whose dismiss
	 * listener clears mAttachPopup so isAttachPanelShown falls back to the inline panel. With the
	 * keyboard down, the inline panel is sized to the stored keypad height, receives the menu once
	 * and is shown.
	 */
	private void showAttachPanel() {
		boolean isShowKeyboard = mKeyboardHandle.isKeyboardShown();
		if (Logger.DEBUG || Logger.VERBOSE) {
			Logger.debug("ChattbotActivity", "showKeypadAttachPanel - isShowKeyboard=" + isShowKeyboard);
		}
		if (mKeyboardHandle.isKeyboardShown()) {
			(mAttachPopup = new AttachPopup(this)).setContentView(mPanelGridMenu);
			mAttachPopup.showAbove(mPanelLayout, mInputLayout);
			mAttachPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					mAttachPopup.removeAllViews();
					mAttachPopup = null;
				}
			});
		} else {
			int panelHeight = mAppHelper.getKeypadHeight();
			if (Logger.DEBUG || Logger.VERBOSE) {
				Logger.debug("ChattbotActivity", "showKeypadAttachPanel - panel height=" + panelHeight);
			}
			ViewGroup.LayoutParams layoutParams = mPanelLayout.getLayoutParams();
			layoutParams.height = panelHeight;
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mPanelLayout.setLayoutParams(layoutParams);
			if (mPanelLayout.getChildCount() == 0) {
				mPanelLayout.addView(mPanelGridMenu);
			}
			mPanelLayout.setVisibility(View.VISIBLE);
			scrollToBottomIfAtEnd();
		}
	}

	/**
	 * Starts this screen with action 4 and a member id array; CLEAR_TOP closes activities above an
	 * existing instance in the task.
	 */
	public static void startMembersChatt(Activity activity, String[] members) {
		Intent intent = new Intent(activity, ChattbotActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("chatt_room_action", 4);
		intent.putExtra("chatt_room_members", members);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
	}

	/**
	 * Same launch with action 1 and the room topic, which onCreate reads into the room object.
	 */
	public static void startTopicChatt(Activity activity, String topic) {
		Intent intent = new Intent(activity, ChattbotActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("chatt_room_action", 1);
		intent.putExtra("chatt_room_topic", topic);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
	}

	/**
	 * Creates an output file, passes its uri as the output extra and opens a chooser with request
	 * 12. On Android 11 or later the uri is a FileProvider content uri under the package name plus
	 * ".provider". No file means nothing launches; a missing camera app is only logged.
	 */
	private void doPickPhotoFromCamera() {
		try {
			File file = FileLoader.generatePicturePath(TTTalkApplication.appContext);
			if (file != null) {
				mCameraPhotoPath = Uri.fromFile(file);
				if (AppConfig.isAndroid11OrLater()) {
					mCameraPhotoPath = FileProvider.getUriForFile(this, TTTalkApplication.appContext.getPackageName() + ".provider",
							file.getAbsoluteFile());
				}
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				intent.putExtra("output", mCameraPhotoPath);
				startActivityForResult(Intent.createChooser(intent,
						getText(R.string.popup_title_pick_choose_photo)), 12);
			}
		} catch (ActivityNotFoundException e) {
			Logger.error("ChattbotActivity", "doPickPhotoFromCamera - Exception=" + e.getMessage(), e);
		}
	}

	/**
	 * Lets the user pick an mp4 video for request 13, including from non-local sources.
	 */
	private void doPickVideoFromGallery() {
		try {
			Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
			intent.setType("video/mp4");
			intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
			startActivityForResult(Intent.createChooser(intent,
					getText(R.string.popup_title_pick_choose_video)), 13);
		} catch (ActivityNotFoundException e) {
			Logger.error("ChattbotActivity", "doPickVideoFromGallery - Exception=" + e.getMessage(), e);
		}
	}

	/**
	 * Converts an adapter position to a child index by subtracting the first visible position:
	 * position 42 with 38 first visible reads child 4. Off-screen positions or rows without a
	 * bound message give null.
	 */
	private FileHolder getHolderAt(int position) {
		ListView listView = mChattListView;
		View childAt = listView.getChildAt(position - listView.getFirstVisiblePosition());
		if (childAt != null) {
			FileHolder holder = (FileHolder) childAt.getTag();
			if (holder.message != null) {
				return holder;
			}
		}
		return null;
	}

	/**
	 * Scans only the attached child rows and matches by messageId, so off-screen messages and
	 * those without a messageId are not found.
	 */
	private FileHolder findHolder(TTTalkContent.ChattMessage chatt) {
		for (int i = 0; i < mChattListView.getChildCount(); i++) {
			FileHolder holder = (FileHolder) mChattListView.getChildAt(i).getTag();
			if (holder.isSameChatt(chatt)) {
				return holder;
			}
		}
		return null;
	}

	// 0 = system message, 1 = received message, 2 = own message
	private int getChattViewType(TTTalkContent.ChattMessage chatt) {
		// Message types 3, 4 and 5 are system messages; any other type is classed by comparing the
		// sender with myUserId.
		int messageType = chatt.msgType;
		if (messageType != 3 && messageType != 5 && messageType != 4) {
			return myUserId.equals(chatt.senderId) ? 2 : 1;
		}
		return 0;
	}

	/**
	 * Returns the id after the focused one, or lastId at the end. When the focused id is not in
	 * the list, indexOf gives -1 and the first result comes back: with [5, 9, 14] and nothing
	 * focused, next is 5.
	 */
	private long getNextSearchId() {
		if (hasNextSearchResult()) {
			int lastIndex = mSearchResultIds.size() - 1;
			int nextIndex = mSearchResultIds.indexOf(mSearchCurrentId) + 1;
			if (lastIndex >= nextIndex) {
				return mSearchResultIds.get(nextIndex).longValue();
			}
		}
		return lastId;
	}

	/**
	 * Returns the id before the focused one, or lastId when the focused one is first or absent.
	 */
	private long getPrevSearchId() {
		if (hasPrevSearchResult()) {
			int prevIndex = mSearchResultIds.indexOf(mSearchCurrentId) - 1;
			if (prevIndex >= 0) {
				return mSearchResultIds.get(prevIndex).longValue();
			}
		}
		return lastId;
	}

	/**
	 * Linear search of mChattList by localId; null when absent.
	 */
	private TTTalkContent.ChattMessage findChatt(long localId) {
		for (TTTalkContent.ChattMessage chatt : mChattList) {
			if (chatt.localId == localId) {
				return chatt;
			}
		}
		return null;
	}

	/**
	 * Returns pendingRequest when the id is not in mChattList; each caller compares against that
	 * value before using the index as a list position.
	 */
	private int indexOfMessage(long localId) {
		int size = mChattList.size();
		for (int i = 0; i < size; i++) {
			if (mChattList.get(i).localId == localId) {
				return i;
			}
		}
		return pendingRequest;
	}

	/**
	 * With [5, 9, 14]: focused 9 has index 1 and 2 > 1 gives true, focused 14 gives false, and an
	 * id not in the list has index -1, so any non-empty list has a next result.
	 */
	private boolean hasNextSearchResult() {
		return !mSearchResultIds.isEmpty() && mSearchResultIds.size() - 1 > mSearchResultIds.indexOf(mSearchCurrentId);
	}

	/**
	 * True only when the focused id is in the list and not first.
	 */
	private boolean hasPrevSearchResult() {
		return !mSearchResultIds.isEmpty() && mSearchResultIds.indexOf(mSearchCurrentId) > 0;
	}

	/**
	 * Closes both forms of the panel: the popup is dismissed, and the inline panel loses its menu
	 * view and is hidden.
	 */
	private void hideAttachPanel() {
		if (Logger.DEBUG || Logger.VERBOSE) {
			Logger.debug("ChattbotActivity", "hideKeypadAttachPanel - hide KeypadAttachPanel");
		}
		AttachPopup popup = mAttachPopup;
		if (popup != null) {
			popup.dismiss();
		}
		mPanelLayout.removeAllViews();
		mPanelLayout.setVisibility(View.GONE);
	}

	/**
	 * Leaves the screen: marks the chat inactive, hides the keyboard and finishes with a slide
	 * transition. Both the left title button and the last back press end here.
	 */
	@Override
	public void onInit() {
		isChattActive = false;
		hideKeyboard();
		finish();
		overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
	}

	/**
	 * True only when the current message has a later day index than the previous one and both are
	 * in state 1; in any other state no date line is started.
	 */
	public boolean isDateChanged(TTTalkContent.ChattMessage prev, TTTalkContent.ChattMessage current) {
		return TTTalkContent.toDayIndex(prev.timeStamp) < TTTalkContent.toDayIndex(current.timeStamp) && prev.state == 1 && current.state == 1;
	}

	/**
	 * Reports the base class value except while mFileChooser is set, when it reports false.
	 */
	@Override
	public boolean isVisible() {
		boolean required = super.isVisible();
		return mFileChooser ? false : required;
	}

	/**
	 * Opens an image chooser with request 10; multiple selection is allowed only when
	 * AppConfig.isNotificationsSupported() is true.
	 */
	protected void doPickPhotoFromGallery() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.GET_CONTENT");
		intent.setType("image/*");
		if (AppConfig.isNotificationsSupported()) {
			intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
			intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
		} else {
			intent.putExtra("android.intent.extra.LOCAL_ONLY", false);
		}
		startActivityForResult(Intent.createChooser(intent,
				getText(R.string.popup_title_pick_choose_photo)), 10);
	}

	/**
	 * mFileChooser is cleared 200 ms after any result, OK or not, so isVisible returns to the base
	 * value; results other than RESULT_OK are then ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (Logger.DEBUG || Logger.VERBOSE) {
			Logger.debug("ChattbotActivity", "onActivityResult - requst code=" + requestCode + ", result code=" + resultCode);
		}
		mChattListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mFileChooser = false;
			}
		}, 200L);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case 10:
				{
					ClipData clipData = InputUtils.getClipData(intent);
					if (clipData != null) {
						// More than five images are refused with a warning and nothing is sent.
						// Exactly one is previewed above the input and kept as the preview tag;
						// two to five are sent at once.
						if (clipData.getItemCount() > 0 && clipData.getItemCount() > 5) {
							DialogHelper.create(this, 4278190080L,
									getResources().getString(R.string.error_max_photo_warning, Integer.valueOf(5)),
									null).show();
							return;
						}
						ArrayList<Uri> uris = new ArrayList<>();
						for (int i = 0; i < clipData.getItemCount(); i++) {
							uris.add(clipData.getItemAt(i).getUri());
						}
						if (!uris.isEmpty() && uris.size() == 1) {
							File file = FileLoader.getFile(uris.get(0));
							if (file != null) {
								ImageLoader.displayImage(mGlideManager, file.getPath(), mAttachedImage);
								mAttachedImageLayout.setTag(uris.get(0));
								showAttachedImage(true);
							}
							break;
						}
						if (!uris.isEmpty()) {
							sendImages(uris.toArray(new Uri[0]));
						}
						break;
					}
					// Without clip data, a single returned uri is previewed the same way.
					Uri uri = intent.getData();
					if (uri != null) {
						File file = FileLoader.getFile(uri);
						if (file != null) {
							ImageLoader.displayImage(mGlideManager, file.getPath(), mAttachedImage);
							mAttachedImageLayout.setTag(uri);
							showAttachedImage(true);
						}
					}
					break;
				}
			case 12:
				{
					// The camera result uses the uri stored when the camera was launched.
					Uri uri = mCameraPhotoPath;
					if (uri != null) {
						sendImages(new Uri[]{uri});
					}
					break;
				}
			case 13:
				{
					Uri uri = intent.getData();
					if (uri != null) {
						File file = FileLoader.getFile(uri);
						// Videos over 52,428,800 bytes (50 MiB) are refused; when the uri does not
						// resolve to a file the size is not checked and the video is sent.
						if (file != null && file.length() > 52428800L) {
							DialogHelper.create(this, 4278190080L,
									getResources().getString(R.string.error_upload_video_size_over),
									null).show();
							return;
						}
						sendVideo(uri);
					}
					break;
				}
			case 14:
				// Files are sent one by one; the first file over 20,971,520 bytes (20 MiB) shows a
				// warning and ends the loop, so files before it are already sent and those after
				// it are not.
				for (FileItem item : intent.<FileItem>getParcelableArrayListExtra("filepicker_activity_attach_files")) {
					if (Logger.DEBUG || Logger.VERBOSE) {
						Logger.debug("ChattbotActivity", "onActivityResult - [FILE_PICKED_WITH_DATA] path=" + item.path);
					}
					File file = item.file;
					if (file != null && file.length() > 20971520L) {
						DialogHelper.create(this, 4278190080L,
								getResources().getString(R.string.error_upload_file_size_over),
								null).show();
						return;
					}
					sendFile(Uri.parse(item.path));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Back closes one layer at a time in this order: profile viewer, image viewer, attach panel,
	 * drawer, search mode, then the top pushed page; only with none of these open does it leave
	 * through onInit.
	 */
	@Override
	public void onBackPressed() {
		ProfileViewer profileViewer = ProfileViewer.getInstance();
		if (profileViewer.isOpened()) {
			profileViewer.close();
			return;
		}
		ImageViewer imageViewer = ImageViewer.getInstance();
		if (imageViewer.isOpen()) {
			imageViewer.closePhoto(true);
			return;
		}
		if (isAttachPanelShown()) {
			hideAttachPanel();
			return;
		}
		if (mMenuDrawerLayout.isDrawerOpen(mMenuPane)) {
			mMenuDrawerLayout.closeDrawer(mMenuPane);
			return;
		}
		if (isSearchMode()) {
			setSearchMode(false);
			return;
		}
		if (!panelManager.isEmpty()) {
			ChatBaseFragment page = panelManager.getFirstPage();
			// A page can refuse to close. Auto-refreshing pages whose index is not 2 are popped on
			// a later pass of the UI poster rather than at once.
			if (!page.canClose()) {
				return;
			}
			adjustSoftInput();
			if (page.isAutoRefreshEnabled() && page.getPageIndex() != 2) {
				TTTalkApplication.UiThreadPoster.post(new Runnable() {
					@Override
					public void run() {
						panelManager.popWithDefaultAnimation();
					}
				});
			} else {
				panelManager.popWithDefaultAnimation();
			}
			return;
		}
		onInit();
	}

	/**
	 * Order matters: the loading dialog, room object, message count, image request manager,
	 * settings and inflater are set up before initViews uses them, and the listeners are
	 * registered last.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		(loadingDialog = LoadingDialogFactory.create(this)).setCancelable(false);
		adjustSoftInput();
		mTitleBarColor = getResources().getColor(R.color.title_bar_background_color);
		Intent intent = getIntent();
		// The launch action is stored; only the topic extra is read into the room here.
		mAction = intent.getIntExtra("chatt_room_action", 0);
		(mChatRoom = new TTTalkContent.ChattRoom()).topic = intent.getStringExtra("chatt_room_topic");
		mTotalMessageCount = mStore.countMessages(mChatRoom.topic);
		mGlideManager = ImageLoader.requestManagerFor(this);
		mAppHelper = SettingsStore.getInstance(this);
		mInflater = getLayoutInflater();
		initViews();
		if (!TextUtils.isEmpty(mSearchKeyword)) {
			mSearchLayout.setVisibility(View.VISIBLE);
			mSearchEditText.setText(mSearchKeyword);
			mInputLayout.setVisibility(View.GONE);
			mMenuDrawerLayout.setEnabled(false);
		}
		// The attached-image views are looked up after initViews; the preview image shares
		// mClickListener, where a tap discards it.
		mAttachedImageLayout = ViewFinder.findActivityView(this, R.id.layout_image_attached);
		(mAttachedImage = (ImageView) ViewFinder.findActivityView(this, R.id.attached_image)).setOnClickListener(mClickListener);
		(roomManager = ServiceRegistry.getInstance(this)).setConnectionListener(roomLoadListener);
		// Registered with the shared sender and downloader instances; onDestroy removes both.
		mChattUpload.addUploadListener(mChattUploadListener);
		mFileLoader.addDownloadListener(mChattDownloadListener);
	}

    @Override
    protected void onDestroy() {
		// Unregisters from the shared sender and downloader, releases the profile and image
		// viewers and empties the bitmap pool.
		super.onDestroy();
		if (Logger.DEBUG) {
			Logger.debug("ChattbotActivity", "onDestroy - chatActivity is destroied");
		}
		isChattActive = false;
		ProfileViewer.getInstance().release();
		ImageViewer.getInstance().release();
		if (mChattUpload != null) {
			mChattUpload.removeUploadListener(mChattUploadListener);
		}
		if (mFileLoader != null) {
			mFileLoader.removeDownloadListener(mChattDownloadListener);
		}
		mImageLoader.clear();
    }

	@Override
    protected void onPause() {
		// An open attach panel is closed before pausing.
		if (isAttachPanelShown()) {
			hideAttachPanel();
		}
		super.onPause();
    }

	@Override
    protected void onResume() {
		super.onResume();
		if (Logger.DEBUG) {
			Logger.debug("ChattbotActivity", "onResume - chatActivity is onResumed");
		}
	}

	private boolean isSearchResult(long localId) {
		// The long is boxed, and contains matches Long entries by value.
		return mSearchResultIds.contains(localId);
	}

	private boolean isSearchMode() {
		// Search mode is read from the search bar's visibility rather than a flag, so showing or
		// hiding mSearchLayout switches it.
		return mSearchLayout.getVisibility() == View.VISIBLE;
	}

	private void sendFile(Uri uri) {
		sendAttachments(4, new Uri[]{uri}, null);
	}

	private void sendAttachments(int type, Uri[] uris, String text) {
	}

	private void sendImages(Uri[] uris) {
		sendAttachments(2, uris, null);
	}

	private void sendVideo(Uri uri) {
		sendAttachments(3, new Uri[]{uri}, null);
	}

	private void deleteChatts() {
		Logger.debug("ChattbotActivity", "runTaskDeleteChatts - start");
	}

	private void onLeaveRoomSuccess() {
	}

	private void sendTestMessage(String message) {
		mChattListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int selection = mChattList.size() - 1;
				mChattListView.setSelectionFromTop(selection, -100000 - mChattListView.getPaddingTop());
			}
		}, 200L);
	}

	private void resendChatt(TTTalkContent.ChattMessage chatt) {
	}

	private void setTitleText() {
		mTitleText.setText("\ucc57\ubd07");
	}

	private void adjustSoftInput() {
		// Sets the window's soft input mode; called in onCreate and before each page pop.
		getWindow().setSoftInputMode(18);
	}

	private void doPickFile() {
		// Opens the single file picker with request 14; its result carries FileItem entries under
		// the filepicker_activity_attach_files extra.
		FilePickerActivity.startSinglePicker(this, 14);
	}

	@Override
	public int getInvalidId() {
		return 20;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chattbot_activity;
	}

	/**
	 * Holds the views of one chat row, with separate left (received) and right (own) layouts, plus
	 * the message the row is bound to. Click listeners are installed once in the constructor and
	 * read message at click time, so rebinding the field retargets them; they do nothing until
	 * setListener is called.
	 */
	private static class FileHolder extends RecyclerView.ViewHolder {
		public TTTalkContent.ChattMessage message;
		private ChattItemListener mListener = null;
		public View timeLineLayout;
		public TextView timeLineText;
		public View unreadLineLayout;
		public TextView userStateText;
		public View leftLayout;
		public CircleImageView userPhoto;
		public TextView userName;
		public View leftImageLayout;
		public View leftFileLayout;
		public TextView leftMessageText;
		public ImageView leftPhotoImage;
		public ImageView leftVideoPlayIcon;
		public View leftFileIcon;
		public TextView leftFileName;
		public TextView leftFileSize;
		public TextView leftFilePreview;
		public View leftFilePreviewLine;
		public View leftFileInd;
		public TextView leftReadCount;
		public TextView leftTimestamp;
		public View botButtonLayout;
		public LinearLayout botButtonContent;
		public View rightLayout;
		public View rightImageLayout;
		public View rightFileLayout;
		public TextView rightMessageText;
		public ImageView rightPhotoImage;
		public ImageView rightVideoPlayIcon;
		public View rightFileIcon;
		public TextView rightFileName;
		public TextView rightFileSize;
		public TextView rightFilePreview;
		public View rightFilePreviewLine;
		public View rightFileInd;
		public TextView rightReadCount;
		public TextView rightTimestamp;
		public DonutProgress imageProgress;
		public DonutProgress fileProgress;
		public ImageView sendingState;
		public Button failSendButton;

		public FileHolder(View view) {
			super(view);
			timeLineLayout = ViewFinder.findChildView(view, R.id.time_line_layout);
			timeLineText = (TextView) ViewFinder.findChildView(view, R.id.time_line_text);
			unreadLineLayout = ViewFinder.findChildView(view, R.id.unread_line_layout);
			userStateText = (TextView) ViewFinder.findChildView(view, R.id.user_state_text);
			userPhoto = (CircleImageView) ViewFinder.findChildView(leftLayout = ViewFinder.findChildView(view,
					R.id.l_layout_content), R.id.user_photo_image);
			userName = (TextView) ViewFinder.findChildView(leftLayout, R.id.user_name_text);
			leftImageLayout = ViewFinder.findChildView(leftLayout, R.id.l_image_layout);
			leftFileLayout = ViewFinder.findChildView(leftLayout, R.id.l_file_layout);
			leftMessageText = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_message_text);
			leftPhotoImage = (ImageView) ViewFinder.findChildView(leftLayout, R.id.l_chatt_photo_image);
			leftVideoPlayIcon = (ImageView) ViewFinder.findChildView(leftLayout, R.id.l_video_play_icon);
			leftFileIcon = ViewFinder.findChildView(leftLayout, R.id.l_file_icon);
			leftFileName = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_file_name_text);
			leftFileSize = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_file_size_text);
			leftFilePreview = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_file_preview_text);
			leftFilePreviewLine = ViewFinder.findChildView(leftLayout, R.id.l_file_preview_line);
			leftFileInd = ViewFinder.findChildView(leftLayout, R.id.l_file_ind);
			leftReadCount = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_read_count_text);
			leftTimestamp = (TextView) ViewFinder.findChildView(leftLayout, R.id.l_timestamp_text);
			botButtonLayout = ViewFinder.findChildView(leftLayout, R.id.l_chatbot_button_layout);
			botButtonContent = (LinearLayout) ViewFinder.findChildView(leftLayout, R.id.l_chatbot_button_scroll_content);
			rightImageLayout = ViewFinder.findChildView(rightLayout = ViewFinder.findChildView(view, R.id.r_layout_content),
					R.id.r_image_layout);
			rightFileLayout = ViewFinder.findChildView(rightLayout, R.id.r_file_layout);
			rightMessageText = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_message_text);
			rightPhotoImage = (ImageView) ViewFinder.findChildView(rightLayout, R.id.r_chatt_photo_image);
			rightVideoPlayIcon = (ImageView) ViewFinder.findChildView(rightLayout, R.id.r_video_play_icon);
			rightFileIcon = ViewFinder.findChildView(rightLayout, R.id.r_file_icon);
			rightFileName = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_file_name_text);
			rightFileSize = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_file_size_text);
			rightFilePreview = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_file_preview_text);
			rightFilePreviewLine = ViewFinder.findChildView(rightLayout, R.id.r_file_preview_line);
			rightFileInd = ViewFinder.findChildView(rightLayout, R.id.r_file_ind);
			rightReadCount = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_read_count_text);
			rightTimestamp = (TextView) ViewFinder.findChildView(rightLayout, R.id.r_timestamp_text);
			imageProgress = (DonutProgress) ViewFinder.findChildView(rightLayout, R.id.image_upload_progress);
			fileProgress = (DonutProgress) ViewFinder.findChildView(rightLayout, R.id.file_upload_progress);
			sendingState = (ImageView) ViewFinder.findChildView(rightLayout, R.id.chatt_sending_state);
			failSendButton = (Button) ViewFinder.findChildView(rightLayout, R.id.chatt_btn_fail_send);
			// Send-state and progress indicators start hidden and the bind methods show them as
			// needed; both progress rings count to 100.
			sendingState.setVisibility(View.INVISIBLE);
			failSendButton.setVisibility(View.INVISIBLE);
			imageProgress.setMax(100);
			imageProgress.setProgress(0);
			imageProgress.setText("");
			fileProgress.setMax(100);
			fileProgress.setProgress(0);
			fileProgress.setText("");
			imageProgress.setVisibility(View.INVISIBLE);
			fileProgress.setVisibility(View.INVISIBLE);
			userPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClickUser((ImageView) v, message.senderId);
					}
				}
			});
			userName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClickUserName(v, message.senderName);
					}
				}
			});
			leftMessageText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(v, message);
					}
					return true;
				}
			});
			leftPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// Photo and video share the image view: content type 2 means photo, and
						// anything else is handled as video.
						if (message.contentType == 2) {
							mListener.onClickPhoto(v, (TTTalkContent.ChattPhoto) message);
						} else {
							mListener.onClickVideo(v, (TTTalkContent.ChattVideo) message);
						}
					}
				}
			});
			leftPhotoImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(v, message);
					}
					return true;
				}
			});
			leftFileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClickFile(v, (TTTalkContent.ChattFile) message);
					}
				}
			});
			leftFileLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(v, message);
					}
					return true;
				}
			});
			rightMessageText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(v, message);
					}
					return true;
				}
			});
			rightPhotoImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						if (message.contentType == 2) {
							mListener.onClickPhoto(v, (TTTalkContent.ChattPhoto) message);
						} else {
							mListener.onClickVideo(v, (TTTalkContent.ChattVideo) message);
						}
					}
				}
			});
			rightPhotoImage.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(v, message);
					}
					return true;
				}
			});
			rightFileLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClickFile(v, (TTTalkContent.ChattFile) message);
					}
				}
			});
			rightFileLayout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(v, message);
					}
					return true;
				}
			});
		}

		// Fits the image into the bubble, bounded by the screen and the configured maximum
		private int[] calcImageSize(int width, int height) {
			// Landscape and square images may take 60% of the shorter screen side and portrait
			// ones 42%; the height limit is 80 dp more than that width, and
			// AppConfig.getImageWidth() caps both.
			float ratio = width >= height ? 0.6F : 0.42F;
			Point screenSize = DisplayUtils.displaySize;
			int maxWidth = (int) (Math.min(screenSize.x, screenSize.y) * ratio);
			int maxHeight = DisplayUtils.dpToPx(80.0F) + maxWidth;
			if (maxWidth > AppConfig.getImageWidth()) {
				maxWidth = AppConfig.getImageWidth();
			}
			if (maxHeight > AppConfig.getImageWidth()) {
				maxHeight = AppConfig.getImageWidth();
			}
			float fWidth = width;
			float fMaxWidth = maxWidth;
			// The image is scaled to the width limit, then adjusted by height. Example with a 1000
			// px shorter side, 3 px per dp and a larger cap (limits 600 wide, 840 high): 1200x800
			// scales to 600x400, which fits and is returned; 1200x100 scales to height 50, below
			// 100 dp, so 600x300 is returned.
			float scale = fWidth / fMaxWidth;
			int scaledWidth = (int) (fWidth / scale);
			float fHeight = height;
			int scaledHeight = (int) (fHeight / scale);
			if (scaledWidth == 0) {
				scaledWidth = DisplayUtils.dpToPx(80.0F);
			}
			if (scaledHeight == 0) {
				scaledHeight = DisplayUtils.dpToPx(80.0F);
			}
			if (scaledHeight > maxHeight) {
				// A scaled height above the limit shrinks the width in the same proportion, and
				// the limit height is returned.
				scaledWidth = (int) (scaledWidth / ((float) scaledHeight / maxHeight));
			} else if (scaledHeight < DisplayUtils.dpToPx(100.0F)) {
				maxHeight = DisplayUtils.dpToPx(100.0F);
				float fitWidth = fWidth / (fHeight / maxHeight);
				if (fitWidth < fMaxWidth) {
					scaledWidth = (int) fitWidth;
				}
			} else {
				maxHeight = scaledHeight;
			}
			return new int[]{scaledWidth, maxHeight};
		}

		/**
		 * Shows progress only while the upload is in state 3, on the image ring when the right
		 * image layout is visible and on the file ring otherwise; any other state hides the
		 * matching ring. Non-upload messages are only logged.
		 */
		private void showUploadProgress(TTTalkContent.ChattUpload upload, int progress) {
			if (!upload.isUploadType()) {
				Logger.warn("ChattbotActivity", "showUploadProgress - chatt is not ChattUpload");
				return;
			}
			if (upload.state == 3) {
				if (isImageLayout()) {
					if (imageProgress.getVisibility() != View.VISIBLE) {
						imageProgress.setVisibility(View.VISIBLE);
					}
					imageProgress.setProgress(upload.getProgress());
				} else {
					if (fileProgress.getVisibility() != View.VISIBLE) {
						fileProgress.setVisibility(View.VISIBLE);
					}
					fileProgress.setProgress(upload.getProgress());
				}
			} else if (isImageLayout()) {
				imageProgress.setVisibility(View.GONE);
			} else {
				fileProgress.setVisibility(View.GONE);
			}
		}

		/**
		 * Replaces received content with one button for the given menu entry; the container is
		 * emptied first so a recycled row does not collect buttons.
		 */
		public void bindBotMenu(Context context, TTTalkContent.BotMenuItem menu) {
			leftMessageText.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.GONE);
			botButtonLayout.setVisibility(View.VISIBLE);
			botButtonContent.removeAllViews();
			Button button = new Button(context);
			button.setText(menu.menuName);
			button.setTextSize(20.0F);
			button.setAllCaps(false);
			button.setBackgroundColor(-16711936);
			botButtonContent.addView(button);
		}

		/**
		 * Preview files show their preview text and a view-all label; other files show name and
		 * size, with the download icon and 12 dp right padding until downloaded, then the file
		 * icon and the indicator. The bot button area is hidden so the row shows only the file.
		 */
		public void bindLeftFile(TTTalkContent.ChattFile file) {
			leftMessageText.setVisibility(View.GONE);
			leftImageLayout.setVisibility(View.GONE);
			botButtonLayout.setVisibility(View.GONE);
			leftFileLayout.setVisibility(View.VISIBLE);
			if (!file.isPreview()) {
				leftFilePreview.setVisibility(View.GONE);
				leftFilePreviewLine.setVisibility(View.GONE);
				leftFileSize.setVisibility(View.VISIBLE);
				leftFileName.setText(file.fileName);
				leftFileSize.setText(FileLoader.formatFileSize(file.fileSize));
				if (file.isDownloaded()) {
					leftFileSize.setPadding(0, 0, 0, 0);
					leftFileName.setPadding(0, 0, 0, 0);
					leftFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
					leftFileInd.setVisibility(View.VISIBLE);
				} else {
					leftFileName.setPadding(0, 0, DisplayUtils.dpToPx(12.0F), 0);
					leftFileSize.setPadding(0, 0, DisplayUtils.dpToPx(12.0F), 0);
					leftFileIcon.setBackgroundResource(R.drawable.attach_ic_download);
					leftFileInd.setVisibility(View.GONE);
				}
			} else {
				leftFilePreview.setVisibility(View.VISIBLE);
				leftFilePreviewLine.setVisibility(View.VISIBLE);
				leftFileSize.setVisibility(View.GONE);
				leftFileName.setText(R.string.chatt_preview_view_all);
				leftFileSize.setPadding(0, 0, 0, 0);
				leftFileName.setPadding(0, 0, 0, 0);
				leftFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
				leftFileInd.setVisibility(View.VISIBLE);
			}
			leftFilePreview.setText(file.previewText);
		}

		/**
		 * Applies the same layout rules as bindLeftFile to the own-message side.
		 */
		public void bindRightFile(TTTalkContent.ChattFile file) {
			rightMessageText.setVisibility(View.GONE);
			rightImageLayout.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.VISIBLE);
			if (!file.isPreview()) {
				rightFilePreview.setVisibility(View.GONE);
				rightFilePreviewLine.setVisibility(View.GONE);
				rightFileSize.setVisibility(View.VISIBLE);
				rightFileName.setText(file.fileName);
				rightFileSize.setText(FileLoader.formatFileSize(file.fileSize));
				if (file.isDownloaded()) {
					rightFileSize.setPadding(0, 0, 0, 0);
					rightFileName.setPadding(0, 0, 0, 0);
					rightFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
					rightFileInd.setVisibility(View.VISIBLE);
				} else {
					rightFileName.setPadding(0, 0, DisplayUtils.dpToPx(12.0F), 0);
					rightFileSize.setPadding(0, 0, DisplayUtils.dpToPx(12.0F), 0);
					rightFileIcon.setBackgroundResource(R.drawable.attach_ic_download);
					rightFileInd.setVisibility(View.GONE);
				}
			} else {
				rightFilePreview.setVisibility(View.VISIBLE);
				rightFilePreviewLine.setVisibility(View.VISIBLE);
				rightFileSize.setVisibility(View.GONE);
				rightFileName.setText(R.string.chatt_preview_view_all);
				rightFileSize.setPadding(0, 0, 0, 0);
				rightFileName.setPadding(0, 0, 0, 0);
				rightFileIcon.setBackgroundResource(R.drawable.attach_ic_file);
				rightFileInd.setVisibility(View.VISIBLE);
			}
			rightFilePreview.setText(file.previewText);
		}

		/**
		 * Stores the highlighted text on the message and shows it; empty text shows nothing.
		 */
		public void bindRightSearchText(TTTalkContent.ChattText text, String keyword) {
			rightImageLayout.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightMessageText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(text.text)) {
				CharSequence sequence = text.highlightedText = AppUtils.highlightKeyword(keyword, text.text);
				rightMessageText.setText(sequence);
			} else {
				rightMessageText.setText("");
			}
		}

		/**
		 * Sizes the image view with calcImageSize from the photo's own width and height before the
		 * image loads, so the bubble already has its final size.
		 */
		public void bindRightPhoto(RequestManager manager, TTTalkContent.ChattPhoto photo) {
			rightMessageText.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightImageLayout.setVisibility(View.VISIBLE);
			rightVideoPlayIcon.setVisibility(View.INVISIBLE);
			int[] size = calcImageSize(photo.width, photo.height);
			ViewGroup.LayoutParams layoutParams = rightPhotoImage.getLayoutParams();
			layoutParams.width = size[0];
			layoutParams.height = size[1];
			rightPhotoImage.setLayoutParams(layoutParams);
			ImageLoader.displayColorOrImage(manager, photo.getImageUrl(), rightPhotoImage);
		}

		public void bindRightText(TTTalkContent.ChattText text) {
			rightImageLayout.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightMessageText.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(text.text)) {
				rightMessageText.setText(text.text);
			} else {
				rightMessageText.setText("");
			}
		}

		/**
		 * Same as bindRightPhoto, but loads the video thumbnail and shows the play icon.
		 */
		public void bindRightVideo(RequestManager manager, TTTalkContent.ChattVideo video) {
			rightMessageText.setVisibility(View.GONE);
			rightFileLayout.setVisibility(View.GONE);
			rightImageLayout.setVisibility(View.VISIBLE);
			rightVideoPlayIcon.setVisibility(View.VISIBLE);
			int[] size = calcImageSize(video.width, video.height);
			ViewGroup.LayoutParams layoutParams = rightPhotoImage.getLayoutParams();
			layoutParams.width = size[0];
			layoutParams.height = size[1];
			rightPhotoImage.setLayoutParams(layoutParams);
			ImageLoader.displayColorOrImage(manager, video.getThumbnailUrl(), rightPhotoImage);
		}

		/**
		 * Maps state to indicators: 0, 3 and 4 show the sending icon, 1 shows neither, 2 and 5
		 * show the fail button, and any other value leaves both as the previous bind left them.
		 */
		public void bindSendState(TTTalkContent.ChattMessage chatt) {
			int state = chatt.state;
			if (state != 0) {
				if (state == 1) {
					failSendButton.setVisibility(View.INVISIBLE);
					sendingState.setVisibility(View.INVISIBLE);
					return;
				}
				if (state == 2) {
					failSendButton.setVisibility(View.VISIBLE);
					sendingState.setVisibility(View.INVISIBLE);
					return;
				}
				if (state != 3 && state != 4) {
					if (state != 5) {
						return;
					}
					failSendButton.setVisibility(View.VISIBLE);
					sendingState.setVisibility(View.INVISIBLE);
					return;
				}
			}
			failSendButton.setVisibility(View.INVISIBLE);
			sendingState.setVisibility(View.VISIBLE);
		}

		public void showTimeLine(boolean show, long timeStamp) {
			if (show) {
				timeLineLayout.setVisibility(View.VISIBLE);
				timeLineText.setText(AppUtils.formatDate(itemView.getContext(), timeStamp));
			} else {
				timeLineLayout.setVisibility(View.GONE);
			}
		}

		public void showUnreadLine(boolean show) {
			if (show) {
				unreadLineLayout.setVisibility(View.VISIBLE);
			} else {
				unreadLineLayout.setVisibility(View.GONE);
			}
		}

		/**
		 * Stores the progress on the bound message before showing it, so a rebind restores the
		 * same value; the bound message must be an upload type for the cast to work.
		 */
		public void setUploadProgress(int progress) {
			TTTalkContent.ChattUpload upload = (TTTalkContent.ChattUpload) message;
			upload.setProgress(progress);
			showUploadProgress(upload, progress);
		}

		/**
		 * Picks the ring by which right layout is visible, as showUploadProgress does.
		 */
		public void setProgressVisibility(int visibility) {
			if (isImageLayout()) {
				imageProgress.setVisibility(visibility);
			} else {
				fileProgress.setVisibility(visibility);
			}
		}

		private boolean isImageLayout() {
			return rightImageLayout.getVisibility() == View.VISIBLE;
		}

		private void bindUploadProgress(TTTalkContent.ChattUpload upload) {
			showUploadProgress(upload, upload.getProgress());
		}

		/**
		 * Matches by messageId only; a bound message without a messageId never matches.
		 */
		public boolean isSameChatt(TTTalkContent.ChattMessage chatt) {
			TTTalkContent.ChattMessage current = message;
			if (current != null) {
				String messageId = current.messageId;
				if (messageId != null && messageId.equals(chatt.messageId)) {
					return true;
				}
			}
			return false;
		}

		public void setListener(ChattItemListener listener) {
			mListener = listener;
		}

		public void bindSystemMessage(TTTalkContent.ChattText text) {
			userStateText.setText(text.text);
		}

		/**
		 * Callbacks a row forwards; the activity's mChattItemListener implements them.
		 */
		public interface ChattItemListener {
			void onClickUser(ImageView view, String userId);

			void onClickPhoto(View view, TTTalkContent.ChattPhoto photo);

			void onClickFile(View view, TTTalkContent.ChattFile file);

			void onLongClick(View view, TTTalkContent.ChattMessage chatt);

			void onClickVideo(View view, TTTalkContent.ChattVideo video);

			void onClickUserName(View view, String name);
		}
	}

	/**
	 * Drawer member row; the online icon is hidden in the constructor and nothing here shows it.
	 */
	private static class MemberViewHolder extends RecyclerView.ViewHolder {
		public TTTalkContent.User member;
		public CircleImageView photo;
		public TextView name;
		public TextView dept;
		public ImageView onlineIcon;

		public MemberViewHolder(View view) {
			super(view);
			photo = (CircleImageView) ViewFinder.findChildView(view, R.id.user_photo_image);
			name = (TextView) ViewFinder.findChildView(view, R.id.user_name_text);
			dept = (TextView) ViewFinder.findChildView(view, R.id.user_dept_text);
			(onlineIcon = (ImageView) ViewFinder.findChildView(view, R.id.online_icon)).setVisibility(View.GONE);
		}
	}

	/**
	 * Bottom sheet row; menu is set on each bind and read by the row's click listener.
	 */
	private static class BotMenuViewHolder extends RecyclerView.ViewHolder {
		public TTTalkContent.BotMenuItem menu;
		public TextView name;

		public BotMenuViewHolder(View view) {
			super(view);
			name = (TextView) ViewFinder.findChildView(view, R.id.chatt_bot_menu_item_name);
		}
	}

	/**
	 * Loads the messages around a search hit not yet in mChattList and merges them into the list.
	 */
	private class LoadSearchTask extends BackgroundTask<String, Void, ArrayList<TTTalkContent.ChattMessage>> {
		public LoadSearchTask(BackgroundTask.TaskExecutor executor) {
			super(executor);
		}

		/**
		 * Returns null, so nothing is merged, when no hit is focused, search mode is off, the
		 * keyword is empty, the room has 200 messages or fewer, or all are loaded. Otherwise it
		 * asks the store for the page after those loaded: 400 loaded gives page 3.
		 */
		@Override
		protected ArrayList<TTTalkContent.ChattMessage> doInBackground(String... params) {
			if (mSearchCurrentId == lastId) {
				return null;
			}
			String keyword = params != null ? params[0] : null;
			if (isSearchMode() && !TextUtils.isEmpty(keyword) && mTotalMessageCount > 200) {
				int page = mChattList.size() / 200;
				if (mTotalMessageCount > mChattList.size()) {
					return mStore.loadSearchChatts(mChatRoom.topic, mSearchCurrentId, page + 1, mTotalMessageCount);
				}
			}
			return null;
		}

		/**
		 * Merges only if search is still active with a keyword, re-sorts with the same comparator
		 * used after upload failures, rebinds, and scrolls the hit to bottomOffsetPx below the top
		 * once it is found.
		 */
		@Override
		protected void onSuccess(ArrayList<TTTalkContent.ChattMessage> list) {
			if (list != null && isSearchMode() && !TextUtils.isEmpty(mSearchKeyword)) {
				mChattList.addAll(list);
				Collections.sort(mChattList, new TTTalkContent.ChattText());
				final int selection = indexOfMessage(mSearchCurrentId);
				if (Logger.DEBUG) {
					Logger.debug("ChattbotActivity",
							"LoadSearchTask.onSuccess -  mSearchCurrentId=" + mSearchCurrentId + ", selection="
							+ selection);
				}
				mAdapter.notifyDataSetChanged();
				if (selection != pendingRequest) {
					mChattListView.post(new Runnable() {
						@Override
						public void run() {
							mChattListView.setSelectionFromTop(selection, bottomOffsetPx + mChattListView.getPaddingTop());
						}
					});
				}
			}
		}
	}
}
