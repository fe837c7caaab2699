package com.lorsatix.mthink.activity;

import ui.adapter.ListAdapterBase;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.PaneLayoutHelper;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextInputChatt;
import com.lorsatix.mthink.ui.view.PanelGridMenu;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import app.http.ServerApis;
import java.util.ArrayList;
import logging.Logger;
import messaging.ChatRepository;
import popup.AttachPopup;
import settings.AppConfig;
import app.profile.BackgroundTask;
import app.util.DisplayUtils;
import app.util.InputUtils;

public class ChattActivity extends TTTalkActivity {

  private final int dp100Px = DisplayUtils.dpToPx(100.0F);
  private LayoutInflater inflater = null;
  private PaneLayoutHelper chatPanel = null;
  private Resources resources = null;
  private View anchorView = null;
  private TextView titleView = null;
  private Button actionButton = null;
  private TextView subtitleView = null;
  private Button attachButton = null;
  private Button attachButton2 = null;
  private View editPanel = null;
  private EditText messageInput = null;
  private SoftKeyboardHandle keyboardHandle = null;

  UiListView chatListView = null;
  private Button galleryButton = null;
  private Button attachButton3 = null;
  private Button attachButton4 = null;
  private View emptyView = null;
  private EditTextInputChatt chatInput = null;
  private View placeholderView = null;
  private AttachPopup keyboardHelper = null;
  private ViewGroup extraPanel = null;
  private PanelGridMenu attachMenu = null;
  private DrawerLayout drawerLayout = null;
  private View drawerContent = null;
  private UiListView searchListView = null;

  TTTalkContent.ChatRoom chatRoom = null;

  private int pendingCount = 0;

  ListAdapterBase messageAdapter = null;
  private ListAdapterBase memberAdapter = null;
  final ArrayList<TTTalkContent.ChatMessage> messages = new ArrayList<>();
  final TTTalkContent.ContentStore chatStore = TTTalkContent.ContentStore.getInstance();
  private com.lorsatix.mthink.common.NotificationController fileHelper = null;
  ChatRepository chatMessenger = null;
  final String currentUserId = AppConfig.DeviceInfo.getEmail();

  private String searchKeyword = null;
  private long searchCurrentId = TTTalkActivity.lastId;
  private final ArrayList<Long> searchIds = new ArrayList<>();
  private Button prevButton;
  private Button nextButton;
  private int totalRecordCount = 0;
  private boolean hasMoreHistory = true;

  private LoadChattTask chatLoadTask = null;
  private final BackgroundTask.TaskExecutor taskState = new BackgroundTask.TaskExecutor();
  private Button moreButton;
  private View bottomBar;
  private View emptyView2;
  private Button deleteButton;

  private final SoftKeyboardHandle.OnKeyboardChangeListener keyboardChangeListener =
      new SoftKeyboardHandle.OnKeyboardChangeListener() {
        @Override
        public void onShown() {
          // When the keyboard opens, the attach panel is closed so the two don't take space at the
          // same time.
          if (isAttachmentPending()) {
            hideAttachPanel();
          }
        }

        @Override
        public void onHidden() {
          // When the keyboard closes, the list height changes, so the list may need to scroll back
          // to the bottom.
          scrollToBottomIfNeeded();
        }
      };

  private final View.OnClickListener profileClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      TTTalkContent.ChatMessage tag = (TTTalkContent.ChatMessage) view.getTag();
      // Only messages with a positive memberNo open the member popup. The view's tag must be a
      // ChatMessage.
      if (tag.memberNo > 0) {
        MemberPopActivity.launch(ChattActivity.this, tag, 16);
        memberPopOpened = true;
      }
    }
  };

  private long getNextSearchId() {
    if (hasNextSearchResult()) {
      int size = searchIds.size() - 1;
      // indexOf gives -1 when the current id is not in the list, so pos becomes 0 and the first
      // result is returned. If pos runs past the last index, lastId is returned instead.
      int pos = searchIds.indexOf(searchCurrentId) + 1;
      return size < pos ? TTTalkActivity.lastId : searchIds.get(pos);
    }
    return TTTalkActivity.lastId;
  }

  private long getPrevSearchId() {
    if (hasPrevSearchResult()) {
      // A current id missing from the list gives -2 here, and that falls back to lastId.
      int pos = searchIds.indexOf(searchCurrentId) - 1;
      return pos < 0 ? TTTalkActivity.lastId : searchIds.get(pos);
    }
    return TTTalkActivity.lastId;
  }

  private boolean hasNextSearchResult() {
    // There is a next result only when the current id sits before the last entry. An id that is
    // not in the list (index -1) counts as having a next result, as long as the list is not empty.
    return !searchIds.isEmpty() && searchIds.size() - 1 > searchIds.indexOf(searchCurrentId);
  }

  private boolean hasPrevSearchResult() {
    // This is false when the current id is first in the list or not in it at all.
    return !searchIds.isEmpty() && searchIds.indexOf(searchCurrentId) > 0;
  }

  final int getListCount() {
    // For room type 10 with a member adapter, an empty adapter reports 999 rather than 0. Every
    // other case uses the room's own member count.
    return (chatRoom.roomType == 10 && memberAdapter != null) ?
      (memberAdapter.getCount() < 1 ? 999 : memberAdapter.getCount()) : ChattActivity.this.chatRoom.getMemberCount();
  }

  final TTTalkContent.ChatMessage findMessageByKey(String key) {
    TTTalkContent.ChatMessage result = null;

    if (!TextUtils.isEmpty(key)) {
      // An empty or null key matches nothing. Messages with a null key are skipped, and the first
      // match wins.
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

    // The first message with the given id is returned, or null if there is none.
    for (TTTalkContent.ChatMessage m : messages) {
      if (m.messageId == messageId) {
        result = m;
        break;
      }
    }
    return result;
  }

  private int indexOfMessageId(long messageId) {
    final int size = messages.size();

    for (int i = 0; i < size; i++) {
      TTTalkContent.ChatMessage m = messages.get(i);
      if (m.messageId == messageId) {
        return i;
      }
    }
    // pendingRequest is the "not found" value. Callers compare against it, as the search handler
    // does, before treating the result as a list position.
    return TTTalkActivity.pendingRequest;
  }

  /**
   * Returns 0 for message types 3 to 5, 2 for messages sent by the current user
   * and 1 for messages of others.
   */
  private int getMessageViewType(TTTalkContent.ChatMessage message) {
    int type = message.type;
    // Types 3, 4 and 5 get view type 0 no matter who sent them.
    if (type != 3 && type != 5 && type != 4) {
      // A message counts as the user's own only when senderId equals the device email exactly. A
      // null senderId gives type 1.
      return currentUserId.equals(message.senderId) ? 2 : 1;
    }
    return 0;
  }

  /**
   * Builds the video conference link for this room; with placeholders left as "%s"
   * for the caller's own fields when {@code withPlaceholders} is set.
   */
  private String buildVideoCallUrl(boolean withPlaceholders) {
    String userName = chatStore.getProfile(this.currentUserId).name;
    chatRoom.getCreatorId();
    // The creator id is fetched and thrown away. Both roomCreateUserId and the title use the
    // current user's id.
    String roomCreateUserId = this.currentUserId;
    String userKey = AppConfig.DeviceInfo.getUserKey();
    ArrayList list = new ArrayList<>();
    TTTalkContent.Group group = chatRoom.getGroup();
    if (group != null) {
      // Group rooms take their member list from the store's group members. Other rooms use the
      // room's members and then ask the room to sync them.
      list.addAll(chatStore.getGroupMembers(false, group.groupId));
    } else {
      list.addAll(chatRoom.getMembers());
      chatRoom.syncMembers(this);
    }
    String title = "엠씽크 텔레페이스[" + roomCreateUserId + "]";
    Logger.log("ChattActivity", "roomCreateUserId=" + roomCreateUserId);
    if (withPlaceholders) {
      // The three literal "%s" arguments are written into the link unchanged, so a second
      // String.format on the result can fill them in. The topic has "/chat/" removed first.
      return String.format("info://thingthing?203.0.113.17|:140|video|kr|%s|%s|%s|%s|%s|%s|%s|%s",
          getChatTopic().replace("/chat/", ""), title, "%s", "%s", "%s", roomCreateUserId, userKey, userName);
    }
    return String.format("info://thingthing?203.0.113.17|:140|video|kr|%s|%s|%s|%s|%s|%s|%s|%s",
        getChatTopic().replace("/chat/", ""), title, this.currentUserId, AppConfig.DeviceInfo.getUserKey(),
        userName, roomCreateUserId, userKey, userName);
  }

  private boolean hideKeyboardIfShown() {
    // Both inputs are hidden, since either one may hold focus. The return value tells the caller
    // whether a keyboard was open.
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
    if (keyboardHelper != null) {
      keyboardHelper.hide();
    }
    // The panel is emptied and collapsed even when keyboardHelper is null, so extraPanel must
    // already exist. It is set up in setupTitleBar.
    extraPanel.removeAllViews();
    extraPanel.setVisibility(View.GONE);
  }

  final void setChatRoom(TTTalkContent.ChatRoom room) {
    chatRoom = room;
    updateTitle();
    // memberAdapter must already be set, otherwise this throws.
    memberAdapter.setItems(chatRoom.getMembers());
    ChattActivity.this.memberAdapter.notifyDataSetChanged();
  }

  public static void launchWithMembers(Activity activity, String[] members) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 4);
    intent.putExtra("chatt_room_members", members);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
  }

  public static void launchWithTopicAnimated(Activity activity, String topic) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 1);
    intent.putExtra("chatt_room_topic", topic);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
  }

  public static void launchWithTopic(Activity activity, String topic) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 1);
    intent.putExtra("chatt_room_topic", topic);
    activity.startActivity(intent);
  }

  public static void launchWithUserId(Activity activity, String userId) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 2);
    intent.putExtra("tttalk_fragment_user_id", userId);
    activity.startActivity(intent);
    activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
  }

  public static void launchWithSearch(Activity activity, String topic, String search, long msgId) {
    Intent intent = new Intent(activity, ChattActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatt_room_action", 1);
    intent.putExtra("chatt_room_topic", topic);
    intent.putExtra("chatt_search_word", search);
    intent.putExtra("chatt_search_chat_id", msgId);
    activity.startActivity(intent);
  }

  @SuppressLint("NewApi")
  private void setupTitleBar() {

    resources = getResources();

    final View root = ViewFinder.findInActivity(this, R.id.drawer_layout);
    final View view1 = ViewFinder.findInActivity(this, R.id.one_pane);
    chatPanel = new PaneLayoutHelper(this, view1, root);

    anchorView = ViewFinder.findInView(root, R.id.title_background);

    titleView = (TextView) ViewFinder.findInView(root, R.id.title_title_text);
    actionButton = (Button) ViewFinder.findInView(root, R.id.title_left_button);
    subtitleView = (TextView) ViewFinder.findInView(root, R.id.title_counselling_button);
    attachButton = (Button) ViewFinder.findInView(root, R.id.title_right_button);
    attachButton2 = (Button) ViewFinder.findInView(root, R.id.title_search_button);

    actionButton.setOnClickListener(clickListener);
    attachButton.setOnClickListener(clickListener);
    attachButton2.setOnClickListener(clickListener);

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

      subtitleView.setOnClickListener(counselButtonListener);
    }
    attachButton.setBackgroundResource(R.drawable.btn_title_more_selector);
    if (Logger.verboseEnabled) {
      titleView.setOnClickListener(clickListener);
    }
    // pendingCount is used here as the colour value, so with the default of 0 the title background
    // is fully transparent.
    anchorView.setBackgroundColor(pendingCount);
    updateTitle();
    if (AppConfig.isNotificationsSupported()) {
      ViewGroup ll = (ViewGroup) ViewFinder.findInView(root, R.id.layout_title);
      LayoutTransition transition = new LayoutTransition();
      transition.enableTransitionType(LayoutTransition.CHANGING);
      transition.setDuration(250);
      ll.setLayoutTransition(transition);
    }

    ViewFinder.findInView(root, R.id.search_cancel_button).setOnClickListener(clickListener);
    editPanel = ViewFinder.findInView(root, R.id.layout_search);
    messageInput = (EditText) ViewFinder.findInView(root, R.id.edit_text_search);

    // The inner getString already fills in the hint's argument. The outer String.format only has
    // an effect if the result still holds format specifiers.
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
          // Each search starts over: the cursor is reset to lastId and earlier matches are cleared
          // before the store is searched again.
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
              // If the first match is already in the list, it is scrolled into view. Otherwise it
              // is fetched in the background with LoadSearchTask.
              if (selection != TTTalkActivity.pendingRequest) {
                MessageViewHolder holder = getViewHolderAt(selection);
                // If the row is already on screen, refreshing is enough to show the highlight. If
                // not, the list jumps there 100dp below the top padding and refreshes after
                // layout.
                if (holder != null && holder.chatt != null && holder.chatt.messageId == searchCurrentId) {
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
                new LoadSearchTask(taskState).execute(new String[]{searchKeyword});
              }
            }
          } else {
            // An empty keyword still refreshes the list, so any earlier highlight is cleared.
            chatListView.post(new Runnable() {
              @Override
              public void run() {
                messageAdapter.notifyDataSetChanged();
              }
            });
          }
          // prevButton and nextButton are looked up further down. This only works because the
          // listener runs later, after setup has finished.
          prevButton.setEnabled(hasPrevSearchResult());
          nextButton.setEnabled(hasNextSearchResult());
          return true;
        }
        return false;
      }
    });
    prevButton = (Button) ViewFinder.findInView(root, R.id.title_prev_button);
    nextButton = (Button) ViewFinder.findInView(root, R.id.title_next_button);
    prevButton.setOnClickListener(clickListener);
    nextButton.setOnClickListener(clickListener);
    prevButton.setEnabled(false);
    nextButton.setEnabled(false);

    drawerLayout = (DrawerLayout) ViewFinder.findInView(root, R.id.drawer_layout);
    drawerContent = ViewFinder.findInView(root, R.id.drawer_menu_pane);
    searchListView = (UiListView) ViewFinder.findInView(root, R.id.drawer_list);
    moreButton = (Button) ViewFinder.findInView(root, R.id.drawer_btn_add_member);
    bottomBar = ViewFinder.findInView(root, R.id.drawer_btn_leave);
    emptyView2 = ViewFinder.findInView(root, R.id.drawer_btn_delete);
    deleteButton = (Button) ViewFinder.findInView(root, R.id.drawer_btn_refresh_member);

    moreButton.setOnClickListener(clickListener);
    bottomBar.setOnClickListener(clickListener);
    emptyView2.setOnClickListener(clickListener);
    deleteButton.setOnClickListener(clickListener);

    if (chatRoom.roomType != 10) {
      deleteButton.setVisibility(View.GONE);
    }

    if (AppConfig.UserSettings.isBackupEnabled()) {
      emptyView2.setVisibility(View.GONE);
    }
    int screenWidth = DisplayUtils.getScreenWidthPixels(resources);
    ViewGroup.LayoutParams drawerLayoutParams = drawerContent.getLayoutParams();
    // Integer division happens first, so for a width of 1080 the drawer is 108 * 8.5 = 918 pixels.
    // Widths that are not a multiple of 10 lose their remainder before scaling.
    drawerLayoutParams.width = (int) ((screenWidth / 10) * 8.5f);
    drawerLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    drawerContent.setLayoutParams(drawerLayoutParams);

    drawerLayout.setDrawerListener(drawerListener);
    drawerLayout.d(drawerContent);

    if (chatRoom.roomType == 50 ||
        chatRoom.roomType == 51) {
      // Rooms of type 50 and 51 keep the drawer closed, just as they hide the search button above.
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    searchListView.setOnGetListViewEventListener(memberViewFactory);
    searchListView.setOnItemClickListener(memberItemClickListener);

    keyboardHandle = (SoftKeyboardHandle) ViewFinder.findInView(root, R.id.kayboar_handler);
    keyboardHandle.setOnKeyboardChangeListener(keyboardChangeListener);

    // inflater must be set before this method runs, because the menu is inflated with it.
    attachMenu = (PanelGridMenu) inflater.inflate(R.layout.panel_grid_menu, null);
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
    placeholderView = ViewFinder.findInView(root, R.id.chatt_input_layout);
    chatInput = (EditTextInputChatt) ViewFinder.findInView(root, R.id.edit_chatt_input);
    galleryButton = (Button) ViewFinder.findInView(root, R.id.btn_chatt_send);
    attachButton3 = (Button) ViewFinder.findInView(root, R.id.btn_attachement);
    attachButton4 = (Button) ViewFinder.findInView(root, R.id.btn_new_chatt_arrived);
    galleryButton.setOnClickListener(clickListener);
    attachButton3.setOnClickListener(clickListener);
    attachButton4.setOnClickListener(clickListener);
    attachButton4.setVisibility(View.GONE);
    chatInput.setOnResizeListener(new EditTextInputChatt.ResizeListener() {
      @Override
      public void onResize(EditTextInputChatt view) {
        scrollToBottomIfNeeded();
      }
    });
    chatInput.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Touching the input closes the attach panel. Returning false lets the touch still reach
        // the EditText.
        if (isAttachmentPending()) {
          hideAttachPanel();
        }
        return false;
      }
    });

    chatListView = (UiListView) ViewFinder.findInView(root, R.id.list_view);
    // The list grows from the bottom and loads more at the top, matching chat order. Load-more
    // starts off disabled.
    chatListView.setStackFromBottom(true);
    chatListView.setLoadMoreFromTop(true);
    chatListView.setMoreLoadEnable(false);
    chatListView.setOnGetListViewEventListener(messageGetView);
    // The adapter is backed by the messages list itself, so any change to that list needs a
    // notifyDataSetChanged call.
    messageAdapter = chatListView.createListAdapter(ChattActivity.this, messages);
    chatListView.setAdapter(messageAdapter);
    chatListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        action = action & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_UP) {
          // The keyboard is hidden only on a tap that ends while the list is idle, not at the end
          // of a fling or drag.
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
        // The new-message button is hidden once the user has reached the bottom of the list.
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
        // Above 200 records, history is paged from the local store in pages of 200; the next page
        // is messages.size() / 200 + 1, so 450 loaded messages gives page 3. At or below 200,
        // older history is instead requested from the server, 50 at a time, only while
        // hasMoreHistory holds and backup is enabled.
        if (ChattActivity.this.totalRecordCount > 200) {
          final int currentPage = messages.size() / 200;
          // Nothing is loaded once every counted record is in the list, and in that case
          // onLoadMoreComplete is not called here either.
          if (ChattActivity.this.totalRecordCount > messages.size()) {
            final int pos = chatStore.loadPage(messages, chatRoom.roomId, currentPage + 1,
                ChattActivity.this.totalRecordCount);
            messageAdapter.notifyDataSetChanged();
            // loadPage returns a position that is selected after the refresh, so the view stays
            // near where it was when older rows are added above.
            chatListView.setSelection(pos);
            chatListView.onLoadMoreComplete();
          }
        } else {
          if (hasMoreHistory) {
            if (AppConfig.UserSettings.isBackupEnabled()) {
              TTTalkContent.ChatMessage m = chatStore.findLastMessage(chatRoom.roomId);
              // With no stored message for the room there is no server id to page back from, so no
              // request is sent.
              if (m != null) {
                ServerApis.saveChatList(ChattActivity.this, 11, TTTalkContent.ChatRoom.buildRoomKey(chatRoom.roomId),
                    m.serverId, 1, 50, httpListener);
              }
            }
          }
        }
      }
    });
  }

  private MessageViewHolder getViewHolderAt(int index) {
    // Adapter positions are turned into child positions by subtracting the first visible position.
    // A row that is off screen gives null, as does a row whose holder has no chatt.
    return chatListView.getChildAt(index - chatListView.getFirstVisiblePosition()) != null &&
        ((MessageViewHolder) chatListView.getChildAt(index - chatListView.getFirstVisiblePosition()).getTag()).chatt != null ?
        (MessageViewHolder) chatListView.getChildAt(index - chatListView.getFirstVisiblePosition()).getTag() : null;
  }

  private MessageViewHolder findHolderForMessage(TTTalkContent.ChatMessage message) {
    for (int i = 0; i < chatListView.getChildCount(); i++) {
      // Only the children currently laid out are searched, so a message that is scrolled away
      // returns null.
      MessageViewHolder holder = (MessageViewHolder) chatListView.getChildAt(i).getTag();
      if (holder.isSameChatt(message)) {
        return holder;
      }
    }
    return null;
  }

}
