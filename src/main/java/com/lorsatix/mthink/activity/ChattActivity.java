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

import app.chat.ChatRepository;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.popup.AttachPopup;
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

public class ChattActivity extends TTTalkActivity
{
	// Opens the member popup for the sender of the tapped message
	private final View.OnClickListener profileClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			TTTalkContent.ChatMessage message = (TTTalkContent.ChatMessage) view.getTag();
			// Only messages with a positive sender number open the member popup; zero or negative
			// senders are ignored, which keeps taps on messages with no member sender from opening
			// it.
			if(message.senderNo > 0)
			{
				// Request code 16 identifies this popup's result when it returns to the activity.
				MemberPopActivity.startForResult(ChattActivity.this, message, 16);
				// Set after the popup is started so later lifecycle handling can tell that the
				// popup, not another screen, caused the activity to pause.
				ChattActivity.this.memberPopOpened = true;
			}
		}
	};

	private final int dp100Px = DisplayUtils.dpToPx(100.0f);

	private LayoutInflater inflater = null;
	private SlidingPageStack chatPanel = null;
	private Resources resources = null;
	private View anchorView = null;

	private TextView titleView = null;
	private Button actionButton = null;

    private TextView subtitleView = null;
	private Button attachButton = null;
	private Button attachButton2 = null;

	private View editPanel = null;
	private EditText messageInput = null;
	private Button extraButton;
	private Button sendButton;
	private SoftKeyboardHandle keyboardHandle = null;
	UiListView chatListView = null;
	private Button galleryButton = null;
	private Button attachButton3 = null;
	private Button attachButton4 = null;
	private View attachRow = null;
	private ImageView attachImage = null;
	private EditTextInputChatt chatInput = null;
	private View emptyView = null;
	private AttachPopup keyboardHelper = null;
	private ViewGroup extraPanel = null;

	private PanelGridMenu attachMenu = null;
	private DrawerLayout drawerLayout = null;

	private View drawerContent = null;
	private UiListView searchListView = null;
	private Button drawerActionButton;
	private View drawerHeaderView;
	private View drawerFooterView;
	private Button drawerExitButton;

	TTTalkContent.ChatRoom chatRoom = null;
	private int roomMode = 0;
	private int selectedIndex;

	ListAdapterBase messageAdapter = null;
	private ListAdapterBase memberAdapter = null;
	final ArrayList<TTTalkContent.ChatMessage> messages = new ArrayList<TTTalkContent.ChatMessage>();
	private ArrayList<TTTalkContent.ChatMember> counsellingMenus = new ArrayList<TTTalkContent.ChatMember>();
	final TTTalkContent.ContentStore chatStore = TTTalkContent.ContentStore.getInstance();
	private SettingsStore avatarLoader = null;
	private RequestManager glideManager = null;

	private ChatConnection chatLoader = null;
	private final ImageLoader.BitmapPool imageLoadCallback = new ImageLoader.BitmapPool();

	private final ServiceRegistry eventRegistry = ServiceRegistry.getInstance();
	private final ChatMessageSender chattSender = ChatMessageSender.getInstance();

	private final AppConfig.BadgeCounter prefs = AppConfig.BadgeCounter.getInstance();

	private NotificationController fileHelper = null;
	ChatRepository chatMessenger = null;

	final String currentUserId = AppConfig.DeviceInfo.getEmail();
	private final String clientId = AppConfig.AccountInfo.getUsername();

	private String searchKeyword = null;
	/**
	 * Both search position and conversation id start from lastId, meaning no position has been
	 * chosen yet.
	 */
	private long searchCurrentId = lastId;
	private final ArrayList<Long> searchIds = new ArrayList<Long>();
	private long conversationId = lastId;

	private HttpRequests.HttpTaskAsync makeRoomTask = null;
	private HttpRequests.HttpTaskAsync exitRoomTask = null;
	private int totalRecordCount = 0;


	private Uri cameraImageUri = null;
	private boolean hasMoreHistory = true;

	private TTTalkContent.ChatDraft draft = null;
	private LoadChattTask chatLoadTask = null;

	private final HashSet<String> readerEnabledIds = new HashSet<String>();
	/**
	 * Concurrent map because reader sets are updated from chat callbacks that may run off the UI
	 * thread.
	 */
	final ConcurrentHashMap<String, HashSet<String>> mapReaders = new ConcurrentHashMap<String, HashSet<String>>();

	boolean draftLoaded = false;
	boolean memberPopOpened = false;
	private boolean drawerOpenPending = false;

	private BaseDialog progressDialog = null;
	private long lastSendTime = 0L;
	TranslateAnimation shakeAnimation = null;
	private final BackgroundTask.TaskExecutor taskState = new BackgroundTask.TaskExecutor();

	private final ChatRepository.ChatRepositoryListener chatListener = new ChatEventListener(this);

	private final SoftKeyboardHandle.KeyboardChangeListener keyboardChangeListener = new SoftKeyboardHandle.KeyboardChangeListener()
	{
		@Override
		public void onKeyboardHidden()
		{
			// With an attachment pending, hiding the keyboard also closes the attach menu so it
			// does not stay open over the input area.
			if(ChattActivity.this.isAttachmentPending())
			{
				ChattActivity.this.dismissAttachMenu();
			}
		}

		@Override
		public void onKeyboardShown()
        {
            // Showing the keyboard shrinks the list, so the view scrolls back to the newest
            // message when it needs to.
            ChattActivity.this.scrollToBottomIfNeeded();
        }
	};

	private final DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener()
	{
		@Override
		public void c(View paramView)
		{
			// Group members are fetched only when the drawer opens with an empty member list in a
			// group room; drawerOpenPending stops a second open from starting another load while
			// the first is still in flight.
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

			// The pending flag is cleared after the check on every call, so a member load can be
			// started again on any later open that still finds the list empty.
			ChattActivity.this.clearDrawerPending();
		}

		@Override
		public void d(View view)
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

	private boolean sendingActive = false;
	private final View.OnClickListener attachMenuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			final int viewId = view.getId();
			if(viewId == com.lorsatix.mthink.hywu.R.id.title_counselling_button)//close counselling
			{
				// These two package names take a server call through the SSO endpoint instead of
				// showing the save dialog; the result comes back to httpListener with request code
				// 10.
				if(getPackageName().equals("com.lorsatix.mthink.bu") || getPackageName().equals("com.lorsatix.mthink.qa"))
				{
					ChattActivity.this.progressDialog.show();
					ServerApis.fetchSsoBu(ChattActivity.this, 10, ChattActivity.this.httpListener);
				}
				else {
					// Outside the two package names above, ending a counselling session asks
					// whether to save the conversation to the counselling log before leaving the
					// room.
					BaseDialog dialog = DialogHelper.createConfirm(ChattActivity.this, 0xFFFFFFFFL, "상담이 종료됩니다.\n상담톡 내용을 상담일지에 저장하시겠습니까?\n상담 저장시 상담 내용의 구분을 추가로 선택하셔야합니다.", new DialogHelper.DialogClickListener () {
						@Override
						public void onClick (DialogInterface dialog, int which)
						{
							// Neutral ("저장안함") leaves without saving; negative ("저장후 종료") saves
							// first, which needs a category picked from counsellingMenus; positive
							// is cancel and only dismisses.
							if(which == DialogInterface.BUTTON_NEUTRAL)
							{
								sendExitUser();
							}
							else if(which == DialogInterface.BUTTON_NEGATIVE)
							{
								// When the category list has not been loaded yet, it is fetched
								// first and the picker is shown later from the HTTP result;
								// otherwise the picker opens at once from the cached list.
								if (counsellingMenus == null || counsellingMenus.size() < 1) {
									progressDialog.show();
									ServerApis.fetchCode910(ChattActivity.this, 8, httpListener);

								} else {
									showMemberPicker();
								}
							}
							// Runs for every button, so the dialog closes whichever choice was
							// made, including while a fetch is still pending.
							dialog.dismiss();
						}
					});

					dialog.setPositiveText (com.lorsatix.mthink.hywu.R.string.action_cancel);
					dialog.setNeutralText ("저장안함");
					dialog.setNegativeText ("저장후 종료");
					dialog.setButtonColor (0xFFFFFF00L, -33);
					dialog.setButtonColor (0xFFL, 32);

					dialog.show ();
				}
			}
		}
	};

}
