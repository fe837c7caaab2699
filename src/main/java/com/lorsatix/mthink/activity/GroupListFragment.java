/*
 * Lists the groups of one type from the content store, as a grid or as a reorderable drag-sort
 * list, under a shared title bar and tab bar. onCreateView builds the chrome and starts
 * LoadGroupsTask. Its result fills the groups list and opens the stored tab. After that,
 * onGroupsUpdated from ChatConnection runs ReloadGroupsTask, which refills groups and only
 * notifies the current adapter. In edit mode the view is forced to the list and drag handles are
 * shown. Leaving edit mode with groups present writes each group's position back as group_order in
 * one provider batch. Clicks, back and add requests go to the GroupListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.UiGridView;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import ui.adapter.ListAdapterBase;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.settings.AppConfig.UserSettings;
import app.settings2.SettingsStore;
import app.http.ServerApis;
import app.util.DisplayUtils;
import debug.Logger;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends ChatBaseFragment {
    public interface GroupListener {
        void onBack(GroupListFragment f);

        void onAddGroup(GroupListFragment f);

        void onGroupClick(GroupListFragment f, String groupKey);
    }

    /**
     * Holds the child views of one item_list_group row. It is stored in the row's tag so that
     * recycled rows are bound without new lookups.
     */
    private static class ListViewHolder extends RecyclerView.ViewHolder {
        public View dragHandle = null;
        public TextView unreadText = null;
        public CircleImageView photoView = null;
        public TextView nameText = null;

        public ListViewHolder(View item) {
            super(item);
            this.unreadText = (TextView) ViewFinder.findChildView(item, R.id.unread_count_text);
            this.dragHandle = ViewFinder.findChildView(item, R.id.group_drag_handle);
            this.photoView = (CircleImageView) ViewFinder.findChildView(item, R.id.group_photo_image);
            this.nameText = (TextView) ViewFinder.findChildView(item, R.id.group_name_text);
            // The unread badge starts GONE and no binder in this class shows it. Unread counts
            // appear in the name text instead.
            this.unreadText.setVisibility(8);
        }
    }

    /**
     * Grid cell counterpart of ListViewHolder, without a drag handle because the grid is never in
     * edit mode.
     */
    private static class GridViewHolder extends RecyclerView.ViewHolder {
        public TextView unreadText = null;
        public CircleImageView photoView = null;
        public TextView nameText = null;

        public GridViewHolder(View item) {
            super(item);
            this.unreadText = (TextView) ViewFinder.findChildView(item, R.id.unread_count_text);
            this.photoView = (CircleImageView) ViewFinder.findChildView(item, R.id.group_photo_image);
            this.nameText = (TextView) ViewFinder.findChildView(item, R.id.group_name_text);
            this.unreadText.setVisibility(8);
        }
    }

    private GroupListener listener = null;
    private LayoutInflater inflater = null;
    private Activity activity = null;
    /**
     * Content store read by both load tasks through getGroups(groupType).
     */
    private TTTalkContent.ContentStore store = TTTalkContent.ContentStore.getInstance();
    private SettingsStore prefs = null;
    private RequestManager glideManager = null;
    private ChatConnection groupManager = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private Button addGroupButton = null;
    private Button gridTabButton = null;
    private Button listTabButton = null;
    private DragSortListView listView = null;
    private UiGridView gridView = null;
    private ViewGroup container = null;
    private DragSortListView.DragSortAdapter<TTTalkContent.GroupInfo> listAdapter = null;
    private ListAdapterBase gridAdapter = null;
    /**
     * Set from the fragment arguments in onCreate. 10 means base groups; any other value is shown
     * as work groups.
     */
    private int groupType = 0;
    /**
     * 0 is the grid, 1 is the list, and -1 means no tab has been shown yet. switchTab uses this to
     * skip a tab that is already showing.
     */
    private int currentTab = -1;
    /**
     * While true, switchTab refuses to change tabs, item clicks are ignored and the list rows show
     * drag handles.
     */
    private boolean editing = false;
    /**
     * Backing data for both adapters, refilled in place by the load tasks. The adapters are
     * created from this object and later only notified, so it must not be replaced.
     */
    private ArrayList<TTTalkContent.GroupInfo> groups = new ArrayList<>();
    /**
     * Owner passed to every BackgroundTask this fragment starts.
     */
    private BackgroundTask.TaskExecutor taskOwner = new BackgroundTask.TaskExecutor();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int vid = v.getId();
            if (vid == R.id.title_left_button) {
                if (GroupListFragment.this.listener != null) {
                    GroupListFragment.this.listener.onBack(GroupListFragment.this);
                }
            } else if (vid == R.id.title_right_button) {
                // The order is saved only when leaving edit mode with at least one group. The
                // editing flag toggles even if the save throws, because the exception is logged
                // and not rethrown.
                if (!GroupListFragment.this.groups.isEmpty() && GroupListFragment.this.editing) {
                    try {
                        GroupListFragment.this.applyGroupOrder();
                        ChatConnection.getInstance(GroupListFragment.this.activity).updateGroupList();
                    } catch (Exception e) {
                        Logger.error("GroupListFragment", "onClick.applyGroupOrder - Exception=" + e.getMessage(), e);
                    }
                }
                GroupListFragment.this.setEditing(!GroupListFragment.this.editing);
            } else if (vid == R.id.btn_tab_gridview) {
                // The tab is saved even when switchTab returns early, for example while editing.
                GroupListFragment.this.switchTab(0);
                GroupListFragment.this.saveTabType(0);
            } else if (vid == R.id.btn_tab_listview) {
                GroupListFragment.this.switchTab(1);
                GroupListFragment.this.saveTabType(1);
            } else if (vid == R.id.btn_tab_add_group && GroupListFragment.this.listener != null) {
                GroupListFragment.this.listener.onAddGroup(GroupListFragment.this);
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (GroupListFragment.this.editing) {
                return;
            }
            // Clicks are looked up by position through the adapter view, so they follow the
            // current row order after any drags.
            TTTalkContent.GroupInfo group = (TTTalkContent.GroupInfo) adapterView.getItemAtPosition(position);
            if (GroupListFragment.this.listener != null) {
                GroupListFragment.this.listener.onGroupClick(GroupListFragment.this, group.key);
            }
        }
    };
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            TTTalkContent.GroupInfo group;
            if (!GroupListFragment.this.editing) {
                return;
            }
            // Dropping a row where it started changes nothing. Otherwise the item is removed and
            // inserted at the target index, so a move from 0 to 2 on A,B,C gives B,C,A.
            if (from != to && (group = (TTTalkContent.GroupInfo) GroupListFragment.this.listAdapter.getItem(from)) != null) {
                GroupListFragment.this.listAdapter.remove(group);
                GroupListFragment.this.listAdapter.insert(group, to);
                GroupListFragment.this.listView.moveItem(from, to);
            }
        }
    };
    private ListAdapterBase.ViewProvider listItemFactory = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            ListViewHolder holder;
            if (convertView == null) {
                // The row is inflated with no parent, so the list sets its layout params when the
                // row is attached.
                convertView = GroupListFragment.this.inflater.inflate(R.layout.item_list_group, (ViewGroup) null);
                holder = new ListViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolder) convertView.getTag();
            }
            TTTalkContent.GroupInfo group = (TTTalkContent.GroupInfo) adapter.getItem(position);
            // Edit mode swaps the photo for the drag handle in the same place. Both branches set
            // both views because recycled rows keep their old visibility.
            if (GroupListFragment.this.editing) {
                holder.dragHandle.setVisibility(0);
                holder.photoView.setVisibility(8);
            } else {
                holder.dragHandle.setVisibility(8);
                holder.photoView.setVisibility(0);
            }
            int unreadCount = 0;
            // Unread counts are used only when UserSettings.isCameraEnabled() is true; otherwise
            // the count stays 0 and only the name is shown.
            if (UserSettings.isCameraEnabled() && group != null) {
              unreadCount = group.unreadCount;
            }
            if (unreadCount > 0) {
                // For example, a group named Team with 3 unread becomes "Team(3)". A count of 0 or
                // below shows just the name.
                String title = String.format("%s(%d)", group.name, unreadCount);
                holder.nameText.setText(title);
            } else {
                holder.nameText.setText(group.name);
            }
            ImageLoader.displayGroupThumb(GroupListFragment.this.glideManager, ServerApis.resolveUrl(group.photoUrl), holder.photoView);
            return convertView;
        }
    };
    private ListAdapterBase.ViewProvider gridItemFactory = new ListAdapterBase.ViewProvider() {
        @Override
        public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            GridViewHolder holder = null;
            if (convertView == null) {
                convertView = GroupListFragment.this.inflater.inflate(R.layout.item_grid_group, (ViewGroup) null);
                holder = new GridViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            final TTTalkContent.GroupInfo groupInfo = (TTTalkContent.GroupInfo) adapter.getItem(position);
            // A new listener is attached on every bind, so a recycled cell reports the group it
            // shows now and not the one it first showed. Unlike list rows, this path has no
            // editing check. The grid is not shown while editing, because setEditing moves to the
            // list first.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GroupListFragment.this.listener != null) {
                        GroupListFragment.this.listener.onGroupClick(GroupListFragment.this, groupInfo.key);
                    }
                }
            });
            int unreadCount = 0;
            if (UserSettings.isCameraEnabled() && groupInfo != null) {
              unreadCount = groupInfo.unreadCount;
            }
            if (unreadCount > 0) {
                String title = String.format("%s(%d)", groupInfo.name, unreadCount);
                holder.nameText.setText(title);
            } else {
                holder.nameText.setText(groupInfo.name);
            }
            ImageLoader.displayGroupThumb(GroupListFragment.this.glideManager, ServerApis.resolveUrl(groupInfo.photoUrl), holder.photoView);
            return convertView;
        }
    };

    /**
     * The group type goes into the arguments bundle, so it survives fragment recreation and is
     * read back in onCreate.
     */
    public static GroupListFragment newInstance(int groupType) {
        Bundle args = new Bundle();
        args.putInt("tttalk_fragment_group_type", groupType);
        GroupListFragment fragment = new GroupListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument falls back to 10, the base group type.
        this.groupType = getArguments().getInt("tttalk_fragment_group_type", 10);
        this.activity = getActivity();
        this.prefs = SettingsStore.getInstance(this.activity);
        this.glideManager = ImageLoader.requestManagerFor(this);
        this.groupManager = ChatConnection.getInstance(this.activity);
        // Registered here and removed in onDestroy, so group updates reach onGroupsUpdated for the
        // whole life of the fragment, including while no view exists.
        this.groupManager.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_list_fragment, container, false);
        this.inflater = inflater;
        // A recreated view must not reuse list or grid views or a tab state that belonged to the
        // old view hierarchy. Resetting these makes switchTab and the create methods build fresh
        // ones.
        this.currentTab = -1;
        this.listView = null;
        this.gridView = null;
        View titleView = ViewFinder.findChildView(rootView, R.id.layout_title);
        this.titleText = (TextView) ViewFinder.findChildView(titleView, R.id.title_title_text);
        this.leftButton = (Button) ViewFinder.findChildView(titleView, R.id.title_left_button);
        this.rightButton = (Button) ViewFinder.findChildView(titleView, R.id.title_right_button);
        this.leftButton.setOnClickListener(this.clickListener);
        this.rightButton.setOnClickListener(this.clickListener);
        styleButton(this.rightButton, R.string.action_edit);
        this.rightButton.setVisibility(4);
        this.container = (ViewGroup) ViewFinder.findChildView(rootView, R.id.group_list_container);
        this.gridTabButton = (Button) ViewFinder.findChildView(rootView, R.id.btn_tab_gridview);
        this.listTabButton = (Button) ViewFinder.findChildView(rootView, R.id.btn_tab_listview);
        this.gridTabButton.setOnClickListener(this.clickListener);
        this.listTabButton.setOnClickListener(this.clickListener);
        this.addGroupButton = (Button) ViewFinder.findChildView(rootView, R.id.btn_tab_add_group);
        this.addGroupButton.setOnClickListener(this.clickListener);
        // The base type gets its section title and no add button; every other type gets the work
        // group title and a visible add button.
        if (this.groupType == 10) {
            this.titleText.setText(SettingsStore.getInstance(this.activity).getSectionBaseGroup());
            this.addGroupButton.setVisibility(4);
        } else {
            this.titleText.setText(SettingsStore.getInstance(this.activity).getSectionWorkGroup());
            this.addGroupButton.setVisibility(0);
        }
        // Checked after the type, so a false UserSettings.isVibrationEnabled() hides the add
        // button for every group type.
        if (!UserSettings.isVibrationEnabled()) {
            this.addGroupButton.setVisibility(4);
        }
        // Runs before the load starts. The stored type that LoadGroupsTask reads back was
        // therefore just set to the list tab.
        saveTabType(1);
        new LoadGroupsTask(this.taskOwner).execute(new Void[0]);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.groupManager.removeListener(this);
        // Clearing the adapter empties its items as the fragment is destroyed.
        DragSortListView.DragSortAdapter<TTTalkContent.GroupInfo> listAdapter = this.listAdapter;
        if (listAdapter != null) {
            listAdapter.clear();
        }
    }

    public void setListener(GroupListener listener) {
        this.listener = listener;
    }

    @Override
    public int getInvalidId() {
        return 9;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onGroupsUpdated(BackgroundTask.TaskExecutor source, TTTalkContent.GroupInfo[] groups) {
        new ReloadGroupsTask(this.taskOwner).start(new Void[0]);
    }

    private class LoadGroupsTask extends BackgroundTask<Void, Void, List<TTTalkContent.GroupInfo>> {
        public LoadGroupsTask(BackgroundTask.TaskExecutor owner) {
            super(owner);
        }

        @Override
        protected List<TTTalkContent.GroupInfo> doInBackground(Void... params) {
            return GroupListFragment.this.store.getGroups(GroupListFragment.this.groupType);
        }

        @Override
        protected void onPostExecute(List<TTTalkContent.GroupInfo> result) {
            // The list is cleared and refilled in place rather than replaced, keeping the object
            // that any existing adapter was built from.
            GroupListFragment.this.groups.clear();
            GroupListFragment.this.groups.addAll(result);
            int listType = GroupListFragment.this.prefs.getGroupListType();
            if (Logger.debugEnabled) {
                Logger.debug("GroupListFragment", "LoadGroupTask.onPostExecute - listType=" + listType);
            }
            for (TTTalkContent.GroupInfo item : result) {
                Logger.debug("GroupListFragment", "LoadGroupTask.onSuccess - group=" + item.toString());
            }
            // switchTab creates the adapter for the chosen tab on its first use, so this is where
            // the groups first appear.
            GroupListFragment.this.switchTab(listType);
        }
    }

    private class ReloadGroupsTask extends BackgroundTask<Void, Void, List<TTTalkContent.GroupInfo>> {
        public ReloadGroupsTask(BackgroundTask.TaskExecutor owner) {
            super(owner);
        }

        @Override
        protected List<TTTalkContent.GroupInfo> doInBackground(Void... params) {
            return GroupListFragment.this.store.getGroups(GroupListFragment.this.groupType);
        }

        @Override
        protected void onPostExecute(List<TTTalkContent.GroupInfo> result) {
            GroupListFragment.this.groups.clear();
            GroupListFragment.this.groups.addAll(result);
            // Only the adapter of the visible tab is notified. An adapter for the other tab is
            // built from groups and sees the new contents when it is next shown.
            if (GroupListFragment.this.currentTab == 0) {
                GroupListFragment.this.gridAdapter.notifyDataSetChanged();
            } else if (GroupListFragment.this.currentTab == 1) {
                // Before the first load has shown a view, no adapter exists yet and nothing is
                // notified.
                GroupListFragment.this.listAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Built once and cached until onCreateView resets it. Dragging starts disabled and is turned
     * on only by setEditing.
     */
    private DragSortListView createListView() {
        if (this.listView == null) {
            ColorDrawable shape = new ColorDrawable(this.activity.getResources().getColor(R.color.color_divider));
            this.listView = new DragSortListView(this.activity, R.id.group_drag_handle);
            this.listView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            this.listView.setVerticalFadingEdgeEnabled(false);
            this.listView.setVerticalScrollBarEnabled(false);
            this.listView.setHorizontalFadingEdgeEnabled(false);
            this.listView.setHorizontalScrollBarEnabled(false);
            // android.R.color.transparent
            this.listView.setSelector(17170445);
            this.listView.setDivider(shape);
            this.listView.setDividerHeight(1);
            this.listView.setDragEnabled(false);
            // 1 is ListView's single choice mode.
            this.listView.setChoiceMode(1);
            this.listView.setHeightCollapsed(1);
            this.listView.setDropListener(this.dropListener);
            this.listView.setOnItemClickListener(this.itemClickListener);
        }
        return this.listView;
    }

    /**
     * Built once and cached like the list view. Cells are supplied by gridItemFactory rather than
     * by an adapter set here.
     */
    private UiGridView createGridView() {
        if (this.gridView == null) {
            this.gridView = new UiGridView(this.activity);
            this.gridView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            this.gridView.setVerticalFadingEdgeEnabled(false);
            this.gridView.setVerticalScrollBarEnabled(false);
            this.gridView.setHorizontalFadingEdgeEnabled(false);
            this.gridView.setHorizontalScrollBarEnabled(false);
            // In GridView terms, -1 is auto-fit and stretch mode 2 stretches column widths. As
            // many 90dp columns as fit are laid out, with 10dp gaps and the spare width shared
            // among them.
            this.gridView.setNumColumns(-1);
            this.gridView.setColumnWidth(DisplayUtils.dpToPx(90.0f));
            this.gridView.setHorizontalSpacing(DisplayUtils.dpToPx(10.0f));
            this.gridView.setVerticalSpacing(DisplayUtils.dpToPx(0.0f));
            this.gridView.setFadingEdgeLength(0);
            // android.R.color.transparent
            this.gridView.setSelector(17170445);
            this.gridView.setStretchMode(2);
            this.gridView.setOnGetListViewEventListener(this.gridItemFactory);
        }
        return this.gridView;
    }

    private void setEditing(boolean e) {
        // The tab must be switched before editing is set. switchTab returns at once while editing
        // is true, so starting edit mode on the grid would otherwise leave the grid on screen.
        if (this.currentTab == 0) {
            switchTab(1);
        }
        this.editing = e;
        // createListView ensures the list exists even if no tab was ever shown.
        createListView().setDragEnabled(this.editing);
        if (!this.editing) {
            this.rightButton.setText(R.string.action_edit);
            // Rebinding every row shows or hides the drag handles for the new mode.
            this.listAdapter.notifyDataSetChanged();
            return;
        }
        this.rightButton.setText(R.string.action_done);
        this.listAdapter.notifyDataSetChanged();
    }

    private void saveTabType(int listType) {
        // Stores the tab through the settings store's editor, which LoadGroupsTask reads on the
        // next load.
        SharedPreferences.Editor editor = this.prefs.edit();
        this.prefs.setGroupListType(editor, listType);
        this.prefs.commitEditor(editor);
    }

    private void switchTab(int tabId) {
        // Tab buttons do nothing while editing. Choosing the visible tab again skips the view
        // rebuild and keeps the list scroll position.
        if (this.editing || this.currentTab == tabId) {
            return;
        }
        if (tabId == 0) {
            this.gridTabButton.setSelected(true);
            this.listTabButton.setSelected(false);
            // Only one view lives in the container at a time. The cached other view keeps its
            // adapter for the next switch.
            this.container.removeAllViews();
            UiGridView gridView = createGridView();
            // An adapter is created only the first time a given view is shown; later switches
            // reuse it.
            if (gridView.getAdapter() == null) {
                this.gridAdapter = gridView.createAdapter(this.activity, this.groups);
                gridView.setAdapter(this.gridAdapter);
            }
            this.container.addView(gridView);
        } else if (tabId == 1) {
            this.gridTabButton.setSelected(false);
            this.listTabButton.setSelected(true);
            this.container.removeAllViews();
            DragSortListView listView = createListView();
            if (listView.getAdapter() == null) {
                this.listAdapter = new DragSortListView.DragSortAdapter<>(this.activity, this.groups);
                this.listAdapter.setViewProvider(this.listItemFactory);
                listView.setAdapter((ListAdapter) this.listAdapter);
            }
            this.container.addView(listView);
            // Switching to the list always scrolls back to the top.
            listView.setSelection(0);
        }
        // Any tabId other than 0 or 1 changes no views but is still stored as currentTab.
        this.currentTab = tabId;
    }

    // Stores each group's current list position as its group_order.
    private void applyGroupOrder() throws OperationApplicationException, RemoteException {
        // For groups A, B and C in that order, three updates set group_order 0, 1 and 2 on each
        // group's URI.
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (int i = 0; i < this.groups.size(); i++) {
            final TTTalkContent.GroupInfo groupInfo = this.groups.get(i);
            ContentValues values = new ContentValues();
            values.put("group_order", Integer.valueOf(i));
            operations.add(ContentProviderOperation.newUpdate(TTTalkContent.GroupInfo.buildUri(groupInfo.key)).withValues(values).build());
        }
        // An empty batch is not sent. Otherwise all updates go to the provider in a single
        // applyBatch call, and its exceptions reach the caller.
        if (!operations.isEmpty()) {
            this.activity.getContentResolver().applyBatch("com.lorsatix.mthink.hywu.store.provider", operations);
        }
    }
}
