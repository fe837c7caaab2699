/*
 * Shows the user's groups in a list and reports a tap on a group, or on the title's back button,
 * to a GroupListener. Creating the view starts an init task that reads the groups from the content
 * store off the main thread, copies them into the groups list and attaches a lazily built
 * DragSortListView whose adapter is given that list. The fragment registers with ChatConnection in
 * onCreate and unregisters in onDestroy. While it is registered, each group update starts a reload
 * task unless one is already running, and that task refreshes the existing list. Each row shows
 * the group's name, photo and a section label chosen by group type.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import app.http.ServerApis;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import ui.adapter.ListAdapterBase;

import java.util.ArrayList;
import java.util.List;

public class GroupSettingsFragment extends ChatBaseFragment {
	/**
	 * Receives close and selection events; while null, taps are ignored.
	 */
	private GroupListener listener = null;

	/**
	 * Saved in onCreateView and used by the row factory to inflate new rows.
	 */
	private LayoutInflater inflater = null;
	private Activity activity = null;
	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();

	private SettingsStore preferences = null;
	private RequestManager requestManager = null;
	private ChatConnection eventBus = null;

	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;

	private DragSortListView listView = null;
	/**
	 * Layout holder into which populateList adds the list view.
	 */
	private ViewGroup container = null;

	private DragSortListView.DragSortAdapter<TTTalkContent.GroupInfo> adapter = null;
	/**
	 * Both load tasks replace its contents on the main thread; the reload task then asks the
	 * adapter to refresh.
	 */
	private ArrayList<TTTalkContent.GroupInfo> groups = new ArrayList<>();

	/**
	 * Non-null while a reload is running, which stops further updates from starting a second one.
	 */
	private GroupsLoadTask loadTask = null;

	public GroupSettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = getActivity();
		preferences = SettingsStore.getInstance(activity);

		requestManager = ImageLoader.requestManagerFor(this);
		eventBus = ChatConnection.getInstance(activity);
		// Registering here means group updates can arrive before the view or adapter exists.
		eventBus.addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_group_list_fragment, container, false);

		this.inflater = inflater;

		View titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
		titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);

		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(clickListener);

		this.container = (ViewGroup)ViewFinder.findChildView(view, R.id.group_list_container);
		titleText.setText(R.string.settings_notification_group);

		// The list appears only after the task reads the groups and calls populateList.
		new GroupsInitTask().executeTask();

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering stops further group updates from reaching this fragment.
		eventBus.removeListener(this);

		if (adapter != null) {
			adapter.clear();
		}
	}

	@Override
	public void onGroupsUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.GroupInfo[] groupInfos) {
		// The groups passed in are ignored and the store is read again; an update that arrives
		// while a reload runs starts nothing, since loadTask is cleared only in onPostExecute.
		if (loadTask == null) {
			loadTask = new GroupsLoadTask();
			loadTask.execute();
		}
	}

	public static GroupSettingsFragment newInstance() {
		return new GroupSettingsFragment();
	}

	public void setOnGroupListener(GroupListener listener) {
		this.listener = listener;
	}

	public interface GroupListener {
		void onClose(GroupSettingsFragment fragment);
		void onGroupSelected(GroupSettingsFragment fragment, String groupId);
	}

	/**
	 * Builds the list view on first use with dragging off, a one-pixel divider and single choice,
	 * then returns the same instance on later calls.
	 */
	private DragSortListView getListView() {
		if(listView == null){
			ColorDrawable dr = new ColorDrawable(activity.getResources().getColor(R.color.color_divider));
			listView = new DragSortListView(activity, R.id.group_drag_handle);
			listView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			listView.setVerticalFadingEdgeEnabled(false);
			listView.setVerticalScrollBarEnabled(false);
			listView.setHorizontalFadingEdgeEnabled(false);
			listView.setHorizontalScrollBarEnabled(false);
			listView.setSelector(android.R.color.transparent);
			listView.setDivider(dr);
			listView.setDividerHeight(1);
			listView.setDragEnabled(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			listView.setHeightCollapsed(1);
			listView.setOnItemClickListener(itemClickListener);
		}
		return listView;
	}

	/**
	 * Creates the adapter if the list view has none yet and shows the list
	 */
	private void populateList(){
		container.removeAllViews();
		DragSortListView dragView = getListView();
		// The cached list view may still sit in the container of an earlier view; it is detached
		// first because a view can have only one parent.
		ViewGroup oldParent = (ViewGroup) dragView.getParent();
		if (oldParent != null) {
			oldParent.removeView(dragView);
		}
		// The adapter is created once per list view, so when the view is created again the
		// existing adapter is kept.
		if (dragView.getAdapter() == null){
			adapter = new DragSortListView.DragSortAdapter<>(activity, groups);
			adapter.setViewProvider(groupRowFactory);
			dragView.setAdapter(adapter);
		}
		container.addView(dragView);
		// Scrolls back to the first row each time the list is shown.
		dragView.setSelection(0);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onClose(GroupSettingsFragment.this);
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked item is cast to GroupInfo, and only its groupId is passed to the
			// listener.
			TTTalkContent.GroupInfo groupInfo = (TTTalkContent.GroupInfo)parent.getItemAtPosition(position);
			if (listener != null) {
				listener.onGroupSelected(GroupSettingsFragment.this, groupInfo.groupId);
			}
		}
	};


	/**
	 * Reuses convertView and the holder stored in its tag, so child views are looked up only for
	 * newly inflated rows.
	 */
	private ListAdapterBase.ViewProvider groupRowFactory = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter adapter, int index, View convertView, ViewGroup parent) {
			GroupViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_settings_group, null);
				holder = new GroupViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (GroupViewHolder)convertView.getTag();
			}

			TTTalkContent.GroupInfo groupInfo = (TTTalkContent.GroupInfo) adapter.getItem(index);
			holder.photoImage.setVisibility(View.VISIBLE);
			holder.nameText.setText(groupInfo.name);

			// Type 10 shows the base group section label; any other type shows the work group
			// label.
			if(10 == groupInfo.type){
				holder.typeText.setText(SettingsStore.getInstance(activity).getSectionBaseGroup());
			}else{
				holder.typeText.setText(SettingsStore.getInstance(activity).getSectionWorkGroup());
			}

			// The stored image path is resolved through ServerApis before the thumbnail is loaded
			// into the circular image view.
			String imageUrl = ServerApis.resolveUrl(groupInfo.imageUrl);
			ImageLoader.displayGroupThumb(requestManager, imageUrl, holder.photoImage);

			return convertView;
		}
	};

	/**
	 * Caches a row's child views so that rebinding a reused row needs no lookups.
	 */
	private static class GroupViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView photoImage;
		public TextView nameText;
		public TextView typeText;
		public TextView valueText;

		public GroupViewHolder(View view) {
			super(view);

			photoImage = (CircleImageView) ViewFinder.findChildView(view, R.id.group_photo_image);
			nameText = (TextView) ViewFinder.findChildView(view, R.id.group_name_text);
			typeText = (TextView) ViewFinder.findChildView(view, R.id.group_type_text);
			valueText = (TextView) ViewFinder.findChildView(view, R.id.item_value_text);
		}
	}

	/**
	 * Reload started by a group update; it reads the store off the main thread and refreshes the
	 * existing adapter instead of rebuilding the list.
	 */
	private class GroupsLoadTask extends AsyncTask<Void, Void, List<TTTalkContent.GroupInfo>> {
		@Override
		protected List<TTTalkContent.GroupInfo> doInBackground(Void... voids) {
			return contentStore.getGroups();
		}

		@Override
		protected void onPostExecute(List<TTTalkContent.GroupInfo> list) {
			groups.clear();
			groups.addAll(list);
			// The adapter exists only once the init task has created it.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			loadTask = null;
		}
	}

	/**
	 * First load, run from onCreateView; unlike the reload, it attaches the list view through
	 * populateList.
	 */
	private class GroupsInitTask extends AsyncTask<Void, Void, List<TTTalkContent.GroupInfo>> {
		@Override
		protected List<TTTalkContent.GroupInfo> doInBackground(Void... voids) {
			return contentStore.getGroups();
		}

		@Override
		protected void onPostExecute(List<TTTalkContent.GroupInfo> list) {
			// This replaces the contents, since it runs each time the view is created.
			groups.clear();
			groups.addAll(list);
			populateList();
		}

		/**
		 * Starts this task through AppUtils.executeParallel, passing no parameters.
		 */
		public void executeTask() {
			AppUtils.executeParallel(this, new Void[0]);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public int getInvalidId() {
		return 18;
	}
}
