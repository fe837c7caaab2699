/*
 * Builds and maintains the side navigation menu. A background task reads groups, channels and
 * extend menus from the content store, then on the UI thread rebuilds the shared menuItems list in
 * a fixed section order (feed, notices, basic groups, work groups, channels, links, settings,
 * logout) and hands it to the list adapter. Rows are inflated or reused through MenuViewHolder,
 * which applies badges, section headers and per-type indicators. Row clicks are dispatched by item
 * type to a MenuActionListener, and the header QR text requests a ticket from the server before
 * opening a web view. The fragment registers with ChatConnection in onCreate and unregisters in
 * onDestroy; its change callbacks either rebuild the whole menu or refresh one badge in place.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.HeaderSlidingMenu;
import com.lorsatix.mthink.ui.view.UiListView;

import app.profile.BackgroundTask;
import app.profile.BackgroundTask.TaskExecutor;
import app.profile.ChatConnection;
import debug.Logger;
import app.util.AppUtils;
import app.util.DisplayUtils;
import app.settings.AppConfig;
import app.settings.AppConfig.BadgeCounter;
import app.settings.AppConfig.UserSettings;
import app.settings2.Preferences;
import app.settings2.SettingsStore;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ResponseBase;
import app.response.TicketResponse;
import app.response.ErrorResponse;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import ui.adapter.ListAdapterBase;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenuFragment extends ChatRequests {
    /**
     * Tag used for the warning, error and debug log lines written by this fragment.
     */
    private static String logTag = SlidingMenuFragment.class.getSimpleName();

    // Sub Classes
    //= ================================
    private static class MenuViewHolder extends RecyclerView.ViewHolder {
        // variables
        private View sectionLayout = null;
        private ImageView sectionIcon = null;
        private TextView sectionText = null;
        private TextView sectionBadge = null;

        private TextView plusButton = null;

        private ImageView itemIcon = null;
        private TextView itemText = null;
        private TextView itemBadge = null;
        private ImageView nextIcon = null;

        /**
         * Request last bound to this row; findHolderByType reads its iconType to locate a visible
         * row, so it is assigned on every bind before any badge refresh can find the holder.
         */
        private BaseRequest menuItem = null;

        // Constructors
        //= =======================================
        public MenuViewHolder(View view) {
            super(view);

            // All child views are looked up once per inflated row and cached here; the holder is
            // stored as the view's tag, so recycled rows skip these lookups.
            this.sectionLayout = (View)ViewFinder.findChildView(view, R.id.section_layout);
            this.sectionIcon = (ImageView) ViewFinder.findChildView(view, R.id.section_icon);
            this.sectionText = (TextView)ViewFinder.findChildView(view, R.id.section_text);
            this.sectionBadge = (TextView)ViewFinder.findChildView(view, R.id.section_item_badge_text);

            this.plusButton = (TextView)ViewFinder.findChildView(view, R.id.btn_plus_button);

            this.itemIcon = (ImageView) ViewFinder.findChildView(view, R.id.item_icon_image);
            this.itemText = (TextView)ViewFinder.findChildView(view, R.id.item_item_text);
            this.itemBadge = (TextView)ViewFinder.findChildView(view, R.id.item_badge_text);
            this.nextIcon = (ImageView) ViewFinder.findChildView(view, R.id.item_next_icon);
        }

        /**
         * A channel with status 0 always shows the off icon whatever its online flag; otherwise
         * the online flag picks the icon, e.g. status 1 with online true shows the on icon.
         */
        private void updateOnlineIcon(TTTalkContent.Channel channel) {
            if ( channel.status == 0 ) {
                this.nextIcon.setImageResource(R.drawable.ic_online_off);
            } else {
                if ( channel.online ) {
                    this.nextIcon.setImageResource(R.drawable.ic_online_on);
                } else {
                    this.nextIcon.setImageResource(R.drawable.ic_online_off);
                }
            }
        }

        // Interface Methods
        //= ========================================
        public void bindItem(BaseRequest menuItem) {
            // item
            if (menuItem.itemIcon != ChatBaseFragment.noneCode) {
                // Any value other than the noneCode sentinel is used as a drawable resource id;
                // with the sentinel the icon is removed from layout (GONE), not just hidden.
                this.itemIcon.setImageResource(menuItem.itemIcon);
                this.itemIcon.setVisibility(View.VISIBLE);
            } else {
                this.itemIcon.setVisibility(View.GONE);
            }

            this.itemText.setText(menuItem.payload);
            // Colour is reset to black on every bind because rows are recycled; without this a row
            // that last showed a "show all" entry would keep its red text.
            this.itemText.setTextColor(Color.BLACK);

            // "show all" entries get a next indicator and red text
            if ( menuItem.type == 3 ||
                    menuItem.type == 4 || menuItem.type == 8 ||
                    menuItem.type == 14 || menuItem.type == 15) {
                // Types 3, 4, 8, 14 and 15 are the "show all" rows appended after sections; their
                // margins are reset to zero because a recycled row may still carry the 5 dp and 10
                // dp margins set for a channel row.
                this.nextIcon.setVisibility(View.VISIBLE);
                this.nextIcon.setImageResource(R.drawable.ic_next_ind);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.nextIcon.getLayoutParams();
                params.setMargins(0, 0, 0, 0);
                this.nextIcon.setLayoutParams(params);

                this.itemText.setTextColor(Color.RED);
            } else if ( menuItem.type == 7 ) {
                // Type 7 rows are channels; the cast relies on every type 7 item being a
                // ChannelRequest, which findChannel also assumes, and the indicator shows online
                // state instead of the arrow.
                this.nextIcon.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.nextIcon.getLayoutParams();
                params.setMargins(DisplayUtils.dpToPx(5.0F), 0, DisplayUtils.dpToPx(10.0F), 0);
                this.nextIcon.setLayoutParams(params);

                ChannelRequest item = (ChannelRequest) menuItem;
                this.updateOnlineIcon(item.channel);
            } else {
                // Every other type hides the indicator, so a recycled arrow or online icon never
                // leaks into plain rows.
                this.nextIcon.setVisibility(View.GONE);
            }
        }

        /**
         * The header appears only on rows whose sectionTitle was set, which onPostExecute does for
         * the first entry of each section and for the settings and placeholder rows.
         */
        public void bindSection(BaseRequest menuItem) {
            // section
            if (menuItem.sectionIcon != ChatBaseFragment.noneCode) {
                this.sectionIcon.setVisibility(View.VISIBLE);
                this.sectionIcon.setImageResource(menuItem.sectionIcon);
            } else {
                this.sectionIcon.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(menuItem.sectionTitle)) {
                this.sectionText.setText(menuItem.sectionTitle);
                this.sectionLayout.setVisibility(View.VISIBLE);
            } else {
                this.sectionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads menu data off the UI thread and rebuilds menuItems in onPostExecute; a new instance is
     * created for each load or refresh.
     */
    private class MenuLoadTask extends BackgroundTask<Void, Void, Void> {
        /// variables
        private List<TTTalkContent.GroupInfo> basicGroups = null;
        private List<TTTalkContent.GroupInfo> workGroups = null;
        private List<TTTalkContent.Channel> channels = null;
        private List<TTTalkContent.ExtendMenu> workExtendMenus = null;
        private List<TTTalkContent.ExtendMenu> basicExtendMenus = null;

        /// Constructors
        //= ==============================================
        public MenuLoadTask(TaskExecutor executor) {
            super(executor);
        }

        // Other Methods
        //= =====================================
        private boolean isGroupLimitReached(int index) {
            // Returns true at the last allowed index, so loops break after adding that many rows.
            // Example: a count of 3 is reached at index 2, giving rows 0, 1 and 2; a count of 0 or
            // 1 is reached at index 0, so one row is still added.
            return index >= appSettings.getSideMenuGroupCount() - 1;
        }

        private boolean isChannelLimitReached(int index) {
            return index >= appSettings.getSideMenuChannelCount() - 1;
        }

        private boolean isExtendLimitReached(int index) {
            return index >= appSettings.getSideMenuLinkCount() - 1;
        }

        private boolean isMenuLimitReached(int index) {
            // The notice count limits the basic extend menu section, not a separate notice list.
            return index >= appSettings.getSideMenuNoticeCount() - 1;
        }

        // BackgroundTask Overrides
        //= ==================================================
        @Override
        protected Void doInBackground(Void... voids) {
            // required objects
            this.basicGroups = contentStore.getGroups(10);
            // The 10 and 20 arguments select basic and work lists; the click handler passes the
            // same 10 and 20 values on for the matching "show all" rows.
            this.workGroups = contentStore.getGroups(20);
            this.channels = contentStore.getChannels();
            this.workExtendMenus = contentStore.getExtendMenus(20);
            this.basicExtendMenus = contentStore.getExtendMenus(10);
            // Nothing is returned; the loaded lists travel in fields that onPostExecute reads on
            // the UI thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // clear
            Resources resources = activity.getResources();
            // The list is cleared and refilled in place on each run, rather than replaced, before
            // the adapter is created or notified at the end.
            menuItems.clear();

            // This local shadows the fragment's userInfo field, so the section titles below reach
            // the field through SlidingMenuFragment.this.
            SettingsStore userInfo = SettingsStore.getInstance(activity);

            // my feed
            ArrayList<BaseRequest> posts = AppConfig.DeviceInfo.getPostsForContext(activity);
            // A non-empty post list from DeviceInfo replaces the whole default feed block; only a
            // null or empty list produces the default rows.
            if ( posts != null && posts.size() > 0 ) {
                menuItems.addAll(posts);
            } else {
                // iconType codes 0 to 4 mark the feed rows; createMenuView and refreshBadge show
                // the notice count on iconType 1 and the like count on iconType 4.
                BaseRequest allFeedMenu = new DefaultRequest(resources.getString(R.string.side_menu_all_feed));
                allFeedMenu.iconType = 0;
                allFeedMenu.itemIcon = R.drawable.menu_ic_all_feed;
                menuItems.add(allFeedMenu);

                // The sent-feed row is added only when the write-feed option is on, so the row
                // count of this block is four or five.
                if (userInfo.isOptionWriteFeed()) {
                    BaseRequest myPostsMenu = new DefaultRequest(resources.getString(R.string.side_menu_sent_feed));
                    myPostsMenu.iconType = 2;
                    myPostsMenu.itemIcon = R.drawable.menu_ic_my_feed;
                    menuItems.add(myPostsMenu);
                }

                BaseRequest unreadPostsMenu = new DefaultRequest(resources.getString(R.string.side_menu_unread_feed));
                unreadPostsMenu.iconType = 1;
                unreadPostsMenu.itemIcon = R.drawable.menu_ic_not_read;
                menuItems.add(unreadPostsMenu);

                BaseRequest scrappedPostsMenu = new DefaultRequest(resources.getString(R.string.side_menu_bookmark));
                scrappedPostsMenu.iconType = 3;
                scrappedPostsMenu.itemIcon = R.drawable.menu_ic_scrap_feed;
                menuItems.add(scrappedPostsMenu);

                BaseRequest pollMenu = new DefaultRequest(resources.getString(R.string.side_menu_poll));
                pollMenu.iconType = 4;
                pollMenu.itemIcon = R.drawable.menu_ic_poll;
                menuItems.add(pollMenu);
            }

            // extend menu
            if (!basicExtendMenus.isEmpty()) {
                // Basic extend menus form the notice section; the nulls in the list are skipped
                // but still counted by the limit check below.
                for (int i = 0; i < basicExtendMenus.size(); i++) {
                    TTTalkContent.ExtendMenu extendMenu = basicExtendMenus.get(i);
                    if (extendMenu != null) {
                        BaseRequest item = addExtendMenuItem(extendMenu);
                        // Only the entry at index 0 carries the section header and iconType 5,
                        // which makes the follow count appear on the section badge; if that entry
                        // is null, no row gets the header.
                        if (i == 0) {
                            item.sectionTitle = SlidingMenuFragment.this.userInfo.getSectionNotice();
                            item.sectionIcon = R.drawable.menu_ic_notice;
                            item.iconType = 5;
                        }
                    }

                    // The limit is checked for every index, null or not, so with a limit of 2 and
                    // a null at index 0 only one row is added.
                    if (this.isMenuLimitReached(i)) {
                        break;
                    }
                }

                // The type 15 "show all" row appears only with two or more entries; clicking it
                // calls onSectionMore with 10.
                if (basicExtendMenus.size() > 1) {
                    menuItems.add(new DefaultRequest(15, resources.getString(R.string.side_menu_all_show)));
                }
            }

            // basic Group
            if (!basicGroups.isEmpty()) {
                // Basic groups become RoomInfoRequest rows (type 1) through addCountedGroupItem,
                // with the header on the row for index 0.
                for (int i = 0; i < basicGroups.size(); i++) {
                    TTTalkContent.GroupInfo group = basicGroups.get(i);
                    if (group != null) {
                        BaseRequest item = addCountedGroupItem(group);
                        if (i == 0) {
                            item.sectionTitle = SlidingMenuFragment.this.userInfo.getSectionBaseGroup();
                            item.sectionIcon = R.drawable.menu_ic_section_basic_group;
                        }

                        // Here the limit check sits inside the null guard, so null entries do not
                        // count toward the group limit, unlike the extend and channel loops.
                        if (this.isGroupLimitReached(i)) {
                            break;
                        }
                    }
                }

                // The type 3 "show all" row needs two or more groups; clicking it calls
                // onTabOpened with 10.
                if ( basicGroups.size() > 1 ) {
                    menuItems.add(new DefaultRequest(3, resources.getString(R.string.side_menu_all_show)));
                }
            }

            // work Group
            if (!workGroups.isEmpty()) {
                // Work groups become RoomRequest rows (type 2); the first also has its plus button
                // turned off.
                for (int i = 0; i < workGroups.size(); i++) {
                    TTTalkContent.GroupInfo group = workGroups.get(i);
                    if (group != null) {
                        BaseRequest item = addGroupItem(group);
                        if (i == 0) {
                            item.sectionTitle = SlidingMenuFragment.this.userInfo.getSectionWorkGroup();
                            item.sectionIcon = R.drawable.menu_ic_section_work_group;
                            item.hasPlusButton = false;
                        }

                        if (this.isGroupLimitReached(i)) {
                            break;
                        }
                    }
                }

                // Unlike the basic section, the type 4 "show all" row is added whenever the
                // section is non-empty, even for a single group; clicking it calls onTabOpened
                // with 20.
                menuItems.add(new DefaultRequest(4, resources.getString(R.string.side_menu_all_show)));
            } else {
                // With no work groups, a single placeholder row carrying the work group header is
                // added only when the vibration setting is on.
                if ( UserSettings.isVibrationEnabled() ) {
                    BaseRequest item = new ProfileRequest(SlidingMenuFragment.this.userInfo.getSectionWorkGroup());
                    item.sectionTitle = SlidingMenuFragment.this.userInfo.getSectionWorkGroup();
                    item.sectionIcon = R.drawable.menu_ic_section_work_group;
                    item.hasPlusButton = false;
                    menuItems.add(item);
                }
            }

            // channel
            if ( UserSettings.isPushEnabled() ) {
                // The whole channel section depends on the push setting; with it off no channel
                // rows or "show all" row are built.
                if (!this.channels.isEmpty()) {
                    for (int i = 0; i < this.channels.size(); i++) {
                        TTTalkContent.Channel channel = channels.get(i);
                        if (channel != null) {
                            BaseRequest item = addChannelItem(channel);
                            if (i == 0) {
                                item.sectionTitle = SlidingMenuFragment.this.userInfo.getSectionChannel();
                                item.sectionIcon = R.drawable.menu_ic_section_chanel;
                            }
                        }

                        if (this.isChannelLimitReached(i)) {
                            break;
                        }
                    }

                    // The type 8 row follows the channels; the click handler maps type 8 to
                    // onSettingsOpened.
                    menuItems.add(new DefaultRequest(8, resources.getString(R.string.side_menu_all_show)));
                }
            }

            // work extendmenu
            if (!workExtendMenus.isEmpty()) {
                // Work extend menus form the link section, titled by getSectionLink and sharing
                // the channel section icon.
                for (int i = 0; i < workExtendMenus.size(); i++) {
                    TTTalkContent.ExtendMenu extendMenu = workExtendMenus.get(i);
                    if (extendMenu != null) {
                        BaseRequest item = addExtendMenuItem(extendMenu);
                        if (i == 0) {
                            item.sectionTitle = SlidingMenuFragment.this.userInfo.getSectionLink();
                            item.sectionIcon = R.drawable.menu_ic_section_chanel;
                        }
                    }

                    if (this.isExtendLimitReached(i)) {
                        break;
                    }
                }

                // The type 14 "show all" row needs two or more entries; clicking it calls
                // onSectionMore with 20.
                if (workExtendMenus.size() > 1) {
                    menuItems.add(new DefaultRequest(14, resources.getString(R.string.side_menu_all_show)));
                }
            } else {
                // With no work extend menus, the DeviceInfo post list is appended in their place
                // when it is non-empty.
                if ( AppConfig.DeviceInfo.getPostList() != null && AppConfig.DeviceInfo.getPostList().size() > 0 )
                    menuItems.addAll(AppConfig.DeviceInfo.getPostList());
            }

            // setting
            BaseRequest item = new GroupRequest(resources.getString(R.string.settings_title));
            // The settings row is always added, with both a header and an item icon, and is last
            // unless the logout row follows.
            item.sectionTitle = resources.getString(R.string.settings_title);
            item.sectionIcon = R.drawable.menu_ic_section_setting;
            item.itemIcon = R.drawable.menu_ic_setting;
            menuItems.add(item);

            // logout
            if ( UserSettings.isDarkModeEnabled() ) {
                // The logout row is appended only when the dark mode setting is on.
                item = new UserRequest(resources.getString(R.string.settings_etc_logout));
                item.itemIcon = R.drawable.menu_ic_logout;
                menuItems.add(item);
            }

            // update adapter
            if (adapter == null) {
                // The adapter is created on the first completed load because menuList exists only
                // after onCreateView; later loads just notify it of the refilled list.
                adapter = menuList.createListAdapter(activity, menuItems);
                menuList.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // clear data
            this.basicGroups.clear();
            // The group lists are emptied after the rows are built; each row keeps its own
            // GroupInfo reference from addGroupItem or addCountedGroupItem.
            this.workGroups.clear();
        }
    }

    // Interfaces
    //= ================================
    public interface MenuActionListener {
        /**
         * tabType and menuType receive 10 for basic and 20 for work, as sent by the click handler.
         */
        void onTabOpened(SlidingMenuFragment fragment, int tabType);

        void onItemSelected(SlidingMenuFragment fragment, BaseRequest menuItem);

        void onItemClicked(SlidingMenuFragment fragment, View v, BaseRequest menuItem);

        void onGroupClicked(SlidingMenuFragment fragment, TTTalkContent.GroupInfo groupInfo);

        void onChannelClicked(SlidingMenuFragment fragment, TTTalkContent.Channel channelInfo);

        void onSettingsOpened(SlidingMenuFragment fragment);

        void onSectionMore(SlidingMenuFragment fragment, int menuType);
    }

    // Variables
    //= ===============================
    private MenuActionListener listener = null;

    /**
     * Saved in onCreateView so createMenuView can inflate rows later.
     */
    private LayoutInflater inflater = null;
    private HeaderSlidingMenu headerMenu = null;
    private TextView qrCodeText = null;
    private UiListView menuList = null;
    /**
     * Null until the first MenuLoadTask completes; onPostExecute uses this to choose between
     * creating and notifying.
     */
    private ListAdapterBase adapter = null;
    private Activity activity = null;

    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    private SettingsStore userInfo = null;
    private Preferences appSettings = null;

    private RequestManager glideManager = null;
    /**
     * Executor handed to every MenuLoadTask this fragment starts.
     */
    private TaskExecutor connection = new TaskExecutor();

    /**
     * The single list that every add*Item helper appends to and that onPostExecute passes to the
     * adapter.
     */
    private ArrayList<BaseRequest> menuItems = new ArrayList<>();

    /**
     * Shared counter holder read whenever a row is bound or a badge refreshed.
     */
    private BadgeCounter badgeCounts = BadgeCounter.getInstance();

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long groupId) {
            // For ListView rows added as plain header or footer views, getItemAtPosition returns
            // null, so header and footer clicks end in this warning.
            BaseRequest item = (BaseRequest) parent.getItemAtPosition(position);
            if (item == null) {
                Logger.warn(logTag, "onItemClick - menuItem is NULL");
                return;
            }

            // Type 1 and 2 rows open a group, 3 and 4 open a tab, 7 opens a channel, 14 and 15
            // request more of a section, 6 and 13 go to item callbacks, and all other types fall
            // to the default.
            switch (item.type) {
                case 1:
                    RoomInfoRequest ri = (RoomInfoRequest) item;
                    if ( listener != null ) listener.onGroupClicked(SlidingMenuFragment.this, ri.group);
                    break;
                case 2:
                    RoomRequest r = (RoomRequest) item;
                    if ( listener != null ) listener.onGroupClicked(SlidingMenuFragment.this, r.group);
                    break;
                case 3:
                    if ( listener != null )
                        listener.onTabOpened(SlidingMenuFragment.this, 10);
                    break;
                case 4:
                    if ( listener != null )
                        listener.onTabOpened(SlidingMenuFragment.this, 20);
                    break;
                case 6:
                    if ( listener != null )
                        listener.onItemSelected(SlidingMenuFragment.this, item);
                    break;
                case 7:
                    ChannelRequest c = (ChannelRequest) item;
                    if ( listener != null ) listener.onChannelClicked(SlidingMenuFragment.this, c.channel);
                    break;
                case 8:
                    if ( listener != null )
                        listener.onSettingsOpened(SlidingMenuFragment.this);
                    break;
                case 13:
                    if ( listener != null )
                        listener.onItemClicked(SlidingMenuFragment.this, v, item);
                    break;
                case 14:
                    if ( listener != null )
                        listener.onSectionMore(SlidingMenuFragment.this, 20);
                    break;
                case 15:
                    if ( listener != null )
                        listener.onSectionMore(SlidingMenuFragment.this, 10);
                    break;
                default:
                    listener.onItemClicked(SlidingMenuFragment.this, v, item);
                    break;
            }
        }
    };

    /**
     * Shared by the header view, the QR text and the footer; only the QR text id triggers any
     * action.
     */
    private View.OnClickListener clickListener = v -> {
        if ( v.getId() == R.id.qr_code_text ) {
            // On API 23 and above the camera permission is requested first unless the package name
            // contains the given fragment; onGranted calls this listener again with qrCodeText, so
            // the flow restarts with the permission held, and the return ends the current pass.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                if (!com.nabinbhandari.android.permissions.Permissions.isGranted(activity, android.Manifest.permission.CAMERA) && !activity.getPackageName().contains("com.lorsatix.mthink.cu")) {
                    String[] permissions = {android.Manifest.permission.CAMERA};

                    com.nabinbhandari.android.permissions.Permissions.Options options = new com.nabinbhandari.android.permissions.Permissions.Options();
                    String content = String.format(activity.getResources().getString(R.string.permission_content), activity.getResources().getString(R.string.action_camera));
                    options.setRationaleDialogTitle(activity.getResources().getString(R.string.permission_title));
                    options.setSettingsDialogTitle(activity.getResources().getString(R.string.settings_title));
                    options.setSettingsDialogMessage(content);

                    com.nabinbhandari.android.permissions.Permissions.check(activity, permissions, null, options, new com.nabinbhandari.android.permissions.PermissionHandler() {
                        @Override
                        public void onGranted() {
                            clickListener.onClick(qrCodeText);
                        }
                    });
                    return;
                }
            }

            // The loading dialog is built when this callback is constructed, shown non-cancelable
            // in onStart, and dismissed in both onSuccess and onFailure.
            ServerApis.newTicket(activity, 0, new UploadCallback() {
                final BaseDialog loadingDialog = LoadingDialogFactory.create(activity);

                @Override
                public void onStart(int id, String hostUrl) {
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }

                @Override
                public ResponseBase parseResponse(int id, String path, String content) {
                    // The body is parsed as a TicketResponse, which lets onSuccess cast the
                    // response directly.
                    return ResponseBase.create(TicketResponse.class, content);
                }

                @Override
                public void onSuccess(int id, String hostUrl, ResponseBase response) {
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();

                    TicketResponse res = (TicketResponse) response;
                    // The package name picks one of two web pages, and the ticket is appended to
                    // each as a query parameter.
                    if ( activity.getPackageName().contains("com.lorsatix.mthink.cu") ) {
                        String url = "https://portal.campus.example/Edu/pages/include/tcontrol.jsp?PAGE_ID=p01&ticket=" + res.ticket;
                        TTTalkWebview.start(activity, "QR체크인", url);
                    } else {
                        String url = "mthinkslo://" + ServerApis.resolveUrl("/web/conn/qr");
                        // substring(12) drops exactly the 12-character scheme prefix added on the
                        // line before, leaving the resolved URL, then the suffix from
                        // getPathSuffix, then the ticket parameter.
                        String startUrl = url.substring(12) + AppUtils.getPathSuffix(url) + "ticket=" + res.ticket;
                        TTTalkWebview.start(activity, "전자출입등록", startUrl);
                    }
                }

                @Override
                public void onFailure(int id, int errorCode, ErrorResponse error) {
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();

                    try {
                        // Any exception while building or showing the error dialog is logged here
                        // rather than thrown from the callback.
                        Dialog alertDialog = DialogHelper.create(activity, 4278190080L, error.message,
                                (dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                });

                        alertDialog.setOnDismissListener(dialogInterface -> {
                        });

                        alertDialog.show();
                    } catch (Exception ex) {
                        Logger.error(logTag, "onHttpSendFailure - Exception=" + ex.getMessage(), ex);
                    }
                }
            });
        }
    };

    /**
     * The list calls this for each row, so row building is routed through createMenuView.
     */
    private ListAdapterBase.ViewProvider listViewEventListener = (adapter, position, convertView, parent) -> createMenuView(adapter, position, convertView, parent);

    // Constructors
    //= ======================================
    public SlidingMenuFragment() {
        super();
    }

    public static SlidingMenuFragment newInstance() {
        return new SlidingMenuFragment();
    }

    // Other Methods
    //= ===================================
    private BaseRequest addGroupItem(TTTalkContent.GroupInfo g) {
        // With the camera setting on and a positive member count, the title gets the count
        // appended, e.g. name "Dev" with 5 members gives "Dev(5)"; otherwise the bare name is
        // used. The row is appended to menuItems and returned so the caller can add section
        // fields.
        Logger.debug(logTag, "groupCount= " + g.memberCount);
        BaseRequest request = null;
        if ( UserSettings.isCameraEnabled() ) {
            if (g.memberCount > 0) {
                String title = String.format("%s(%d)", g.name, g.memberCount);
                request = new RoomRequest(title);
            } else {
                request = new RoomRequest(g.name);
            }
        } else {
            request = new RoomRequest(g.name);
        }

        ((RoomRequest)request).group = g;
        menuItems.add(request);
        return request;
    }

    /**
     * Same title rule as addGroupItem but builds a RoomInfoRequest (type 1); the null check on g
     * applies only to the first branch.
     */
    private BaseRequest addCountedGroupItem(TTTalkContent.GroupInfo g) {
        BaseRequest request = null;
        if ( UserSettings.isCameraEnabled() && g != null ) {
            if (g.memberCount > 0) {
                String title = String.format("%s(%d)", g.name, g.memberCount);
                request = new RoomInfoRequest(title);
            } else {
                request = new RoomInfoRequest(g.name);
            }
        } else {
            request = new RoomInfoRequest(g.name);
        }

        ((RoomInfoRequest)request).group = g;
        menuItems.add(request);
        return request;
    }

    /**
     * Appends a channel row and keeps the Channel object on it for findChannel and
     * updateOnlineIcon.
     */
    private BaseRequest addChannelItem(TTTalkContent.Channel c) {
        ChannelRequest request = new ChannelRequest(c.name);
        request.channel = c;
        menuItems.add(request);
        return request;
    }

    /**
     * Type 10 extend menus get a page size of 999; any other type parses pageSizeText, and a null
     * or non-numeric value makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    private BaseRequest addExtendMenuItem(TTTalkContent.ExtendMenu e) {
        PageSizeRequest request = new PageSizeRequest(e.name);
        if ( e.type == 10 ) {
            request.pageSize = 999;
        } else {
            request.pageSize = Integer.parseInt(e.pageSizeText);
        }
        request.token = e.token;
        request.url = e.url;
        request.userId = e.userId;
        menuItems.add(request);
        return request;
    }

    /**
     * Linear scan of type 7 rows that returns the Channel object held by the row itself, so
     * changing it changes what the next bind shows; returns null when no row matches. id must be
     * non-null.
     */
    private TTTalkContent.Channel findChannel(String id) {
        for ( BaseRequest menuItem : menuItems ) {
            if (menuItem.type == 7 ) {
                ChannelRequest pr = (ChannelRequest) menuItem;
                TTTalkContent.Channel p = pr.channel;
                if ( id.equals(p.id) ) {
                    return p;
                }
            }
        }

        return null;
    }

    /**
     * Scans only the rows currently attached to the list and returns the first whose bound item
     * has the given iconType; a row scrolled off screen gives null and gets its badge when next
     * bound.
     */
    private MenuViewHolder findHolderByType(int iconType) {
        for ( int i = 0; i < this.menuList.getChildCount(); i++ ) {
            View child = this.menuList.getChildAt(i);
            MenuViewHolder holder = (MenuViewHolder)child.getTag();
            if ( holder != null && holder.menuItem.iconType == iconType ) {
                return holder;
            }
        }

        return null;
    }

    /**
     * Plus button presses reach the listener as onItemSelected.
     */
    private void notifyItemClicked(BaseRequest menuItem, View v) {
        if ( this.listener != null )
            this.listener.onItemSelected(this, menuItem);
    }

    /**
     * groupId is the adapter position; a new view is inflated only when there is no convertView to
     * reuse.
     */
    private View createMenuView(ListAdapter adapter, int groupId, View convertView, ViewGroup parent) {
        // create view(if needed)
        MenuViewHolder holder = null;
        if (convertView == null) {
            convertView = SlidingMenuFragment.this.inflater.inflate(R.layout.item_list_sliding_menu, null);
            holder = new MenuViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        // get menu item
        final BaseRequest menuItem = (BaseRequest) adapter.getItem(groupId);
        holder.menuItem = menuItem;
        // Both badges are hidden first because rows are recycled; only iconTypes 1, 5 and 4 turn
        // one back on below.
        holder.itemBadge.setVisibility(View.GONE);
        holder.sectionBadge.setVisibility(View.GONE);

        // item - badge
        if ( menuItem.iconType == 1 ) {
            int notice = badgeCounts.getNoticeCount();
            if ( notice > 0 ) {
                holder.itemBadge.setVisibility(View.VISIBLE);
                holder.itemBadge.setText(AppUtils.formatCount(notice));
            } else {
                holder.itemBadge.setVisibility(View.GONE);
            }
        } else if ( menuItem.iconType == 5 ) {
            int follow = badgeCounts.getFollowCount();
            if ( follow > 0 ) {
                holder.sectionBadge.setVisibility(View.VISIBLE);
                holder.sectionBadge.setText(AppUtils.formatCount(follow));
            } else {
                holder.sectionBadge.setVisibility(View.GONE);
            }
        } else if ( menuItem.iconType == 4 ) {
            int like = badgeCounts.getLikeCount();
            if ( like > 0 ) {
                holder.itemBadge.setVisibility(View.VISIBLE);
                holder.itemBadge.setText(AppUtils.formatCount(like));
            } else {
                holder.itemBadge.setVisibility(View.GONE);
            }
        }

        // section
        holder.bindSection(menuItem);

        // The plus listener is set or cleared on every bind so a recycled row never keeps a
        // handler for a different item.
        if ( menuItem.hasPlusButton ) {
            holder.plusButton.setVisibility(View.VISIBLE);
            holder.plusButton.setOnClickListener((View v) -> {
                notifyItemClicked(menuItem, v);
            });
        } else {
            holder.plusButton.setVisibility(View.GONE);
            holder.plusButton.setOnClickListener(null);
        }

        // item
        holder.bindItem(menuItem);
        return convertView;
    }

    // Interface Method
    //= ======================================
    public void setMenuActionListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public void refreshBadge(final int iconType) {
        // Does nothing when the fragment is not attached; otherwise it applies the same badge
        // rules as createMenuView to the one visible row with that iconType.
        if ( !isAdded() ) return;

        MenuViewHolder holder = this.findHolderByType(iconType);

        if ( holder != null ) {
            if (iconType == 1) {
                int total = badgeCounts.getNoticeCount();
                if (total > 0) {
                    holder.itemBadge.setVisibility(View.VISIBLE);
                    holder.itemBadge.setText(AppUtils.formatCount(total));
                } else {
                    holder.itemBadge.setVisibility(View.GONE);
                }
            } else if (iconType == 5) {
                int follow = badgeCounts.getFollowCount();
                if (follow > 0) {
                    holder.sectionBadge.setVisibility(View.VISIBLE);
                    holder.sectionBadge.setText(AppUtils.formatCount(follow));
                } else {
                    holder.sectionBadge.setVisibility(View.GONE);
                }
            } else if (iconType == 4) {
                int like = badgeCounts.getLikeCount();
                if (like > 0) {
                    holder.itemBadge.setVisibility(View.VISIBLE);
                    holder.itemBadge.setText(AppUtils.formatCount(like));
                } else {
                    holder.itemBadge.setVisibility(View.GONE);
                }
            }
        }
    }

    // EventListener Methods
    //= =========================================
    @Override
    public boolean isMenuEnabled() {
        // Always reports the menu as enabled.
        return true;
    }

    @Override
    public void onUnreadCountChanged(TaskExecutor executor, int count) {
        // Unread count changes rebuild the whole menu instead of touching a single badge.
        MenuLoadTask task = new MenuLoadTask(this.connection);
        task.refresh();
    }

    @Override
    public void onMessageCountChanged(TaskExecutor executor) {
        // Message count changes refresh only the iconType 1 row's badge.
        this.refreshBadge(1);
    }

    @Override
    public void onConnectionRestored(TaskExecutor executor) {
        MenuLoadTask task = new MenuLoadTask(this.connection);
        task.refresh();
    }

    @Override
    public void onMemberProfilesUpdated(TaskExecutor executor, TTTalkContent.UserInfo[] members) {
        // update user info
        String email = userInfo.getUserId();
        // The first member whose userId equals the stored user id updates the header name,
        // department and photo; the others are ignored.
        for (TTTalkContent.UserInfo userInfo : members) {
            if (email.equals(userInfo.userId)) {
                this.headerMenu.userNameText.setText(userInfo.name);
                this.headerMenu.userDeptText.setText(userInfo.department);

                ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(userInfo.thumbUrl), this.headerMenu.userPhoto);
                break;
            }
        }
    }

    @Override
    public void onNoticeChanged(TaskExecutor executor, String id) {
        this.refreshBadge(5);
    }

    @Override
    public void onFeedChanged(TaskExecutor executor, String id) {
        this.refreshBadge(1);
    }

    @Override
    public void onFollowChanged(TaskExecutor executor) {
        this.refreshBadge(5);
    }

    @Override
    public void onPollUpdated(TaskExecutor executor, TTTalkContent.Poll poll) {
        this.refreshBadge(4);
    }

    @Override
    public void onPollCountChanged(TaskExecutor executor) {
        this.refreshBadge(4);
    }

    @Override
    public void onChannelOnlineChanged(String id, boolean online) {
        // A null id is ignored; otherwise the online flag is written onto the channel held by the
        // row and the whole list is redrawn so updateOnlineIcon runs again.
        if ( id == null ) return;

        TTTalkContent.Channel channel = this.findChannel(id);
        if ( channel != null ) {
            channel.online = online;
            adapter.notifyDataSetChanged();
        }
    }

    // Activity methods
    //= ========================================
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The activity captured here is used later by the load task, the click handlers and the
        // list setup.
        activity = this.getActivity();
        userInfo = SettingsStore.getInstance(activity);
        appSettings = Preferences.getInstance(activity);

        glideManager = ImageLoader.requestManagerFor(this);

        // Registration makes this fragment receive the change callbacks below; onDestroy removes
        // it.
        ChatConnection.getInstance(activity).addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.sliding_menu_fragment, container, false);

        this.inflater = inflater;

        // The header is inflated without a parent and added as a list header below, so it scrolls
        // with the menu rows.
        this.headerMenu = (HeaderSlidingMenu) inflater.inflate(R.layout.header_sliding_menu, null);
        this.headerMenu.setOnClickListener(this.clickListener);

        this.qrCodeText = (TextView)ViewFinder.findChildView(this.headerMenu, R.id.qr_code_text);
        // The QR entry is shown only when the enter-univ option is set, and its text changes for
        // the matching package name.
        if ( SettingsStore.getInstance(activity).isOptionEnterUniv() ) {
            this.qrCodeText.setVisibility(View.VISIBLE);
            this.qrCodeText.setOnClickListener(this.clickListener);

            if ( activity.getPackageName().contains("com.lorsatix.mthink.cu") )
                this.qrCodeText.setText("QR체크인");
        } else {
            this.qrCodeText.setVisibility(View.GONE);
        }

        // create footer
        View footerView = new View(activity);
        // A 10 dp white spacer is added as the list footer; it shares clickListener, whose id
        // check leaves it without an action.
        footerView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(10.0F)));
        footerView.setBackgroundResource(R.color.color_white);
        footerView.setOnClickListener(this.clickListener);

        // create list view
        this.menuList = (UiListView) ViewFinder.findChildView(rootView, R.id.menu_list);
        this.menuList.setDividerHeight(0);
        // The row provider must be in place before the adapter is created in onPostExecute, since
        // createMenuView builds every row.
        this.menuList.setOnGetListViewEventListener(this.listViewEventListener);
        this.menuList.addHeaderView(headerMenu);
        this.menuList.addFooterView(footerView);
        this.menuList.setOnItemClickListener(this.itemClickListener);

        if(Logger.enabled) Logger.info("MTHINK", "onCreateView - create FragmentTemp View");
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ChatConnection.getInstance(activity).removeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Bind user info
        TTTalkContent.UserInfo userInfo = this.contentStore.findUser(AppConfig.DeviceInfo.getEmail());

        // The header is filled from the stored user matching the device email; the photo loads
        // only when a thumbnail URL exists.
        if (userInfo != null) {
            this.headerMenu.userNameText.setText(userInfo.name);
            this.headerMenu.userDeptText.setText(userInfo.department);

            if(userInfo.thumbUrl != null) {
                ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(userInfo.thumbUrl), this.headerMenu.userPhoto);
            }
        }

        // Load menus
        MenuLoadTask task = new MenuLoadTask(this.connection);
        // The first load uses execute; later rebuilds from callbacks use refresh.
        task.execute();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onGroupsUpdated(TaskExecutor executor, TTTalkContent.GroupInfo[] groups) {
        // Group, extend menu and channel updates all rebuild the whole menu from the content
        // store.
        new MenuLoadTask(this.connection).refresh();
    }

    @Override
    public void onExtendMenusUpdated(TaskExecutor executor, TTTalkContent.ExtendMenu[] extendMenus) {
        new MenuLoadTask(this.connection).refresh();
    }

    @Override
    public void onChannelsUpdated(TaskExecutor executor, TTTalkContent.Channel[] channels) {
        new MenuLoadTask(this.connection).refresh();
    }

    @Override
    public void onCountChanged(int countType) {
        // Only count types 9, 10, 16 and 17 trigger a rebuild; every other count type is ignored
        // here.
        if ( countType == 9
                || countType == 10
                || countType == 16
                || countType == 17 ) {
            new MenuLoadTask(this.connection).refresh();
        }
    }
}
