/*
 * Lists feed recipients and lets the user tick entries, which are returned as a list. The factory
 * arguments choose the query: groupOnly reads the current user's group recipients, showAll reads
 * all recipients, and otherwise the user's own recipients are read. LoadRecipientsTask runs that
 * query in the background 300 ms after the view is built and hands the cursor to
 * DataCursorAdapter, while text typed in the search header filters it. Rows are bound through
 * adapterCallback, which reads each cursor row as a FeedRecipient and shows entries from the
 * pre-added array as status rows that a tap cannot toggle. The selected list, matched by type and
 * id, is what onConfirm receives.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import app.http.ServerApis;
import app.settings.AppConfig.DeviceInfo;
import app.settings.AppConfig.UserSettings;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import app.util.InputUtils;
import debug.Logger;
import ui.adapter.DataCursorAdapter;
import ui.adapter.DataCursorAdapter.DataCursorAdapterListener;

import java.util.ArrayList;

public class RecipientPickerFragment extends ChatBaseFragment {

	public interface PickerListener {
		public void onConfirm(RecipientPickerFragment sender, ArrayList<FeedRecipient> selected);
		public void onCancel(RecipientPickerFragment sender);
	}
	
	private PickerListener listener = null;

	private LayoutInflater inflater = null;
	private Activity activity = null;
	
	private LoadState loadingFooter = null;
	
	private View titleLayout = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	
	private EditText searchInput = null;
	private UiListView memberList = null;
	
	private DataCursorAdapter adapter = null;
	/**
	 * Empty default, so isPreAdded can loop safely when no array was passed.
	 */
	private FeedRecipient[] preAdded = new FeedRecipient[0];
	/**
	 * The same list instance is handed to onConfirm, so the host sees later changes made to it.
	 */
	private ArrayList<FeedRecipient> selected = new ArrayList<FeedRecipient>();

	private ContentStore contentStore = ContentStore.getInstance();
	private RequestManager imageManager = null;
	
	private LoadRecipientsTask loadTask = null;
	
	/**
	 * Set when the search field is touched and cleared once a scroll hides the keyboard.
	 */
	private boolean searchFocused = false;
	private String currentUserId = DeviceInfo.getEmail();
	private boolean showAll = false;
	private boolean groupOnly = false;
	
	/**
	 * Only the pre-added array is stored; onCreate reads both flags as false.
	 */
	public static RecipientPickerFragment newInstance(FeedRecipient[] already) {
		final Bundle args = new Bundle();
		args.putParcelableArray("pickfragment_added", already);

		final RecipientPickerFragment result = new RecipientPickerFragment();
		result.setArguments(args);
		
		return result;
	}
	
	public static RecipientPickerFragment newInstanceAll(FeedRecipient[] already, boolean showAll) {
		final Bundle args = new Bundle();
		args.putParcelableArray("pickfragment_added", already);
		args.putBoolean("pickfragment_isall", showAll);

		final RecipientPickerFragment result = new RecipientPickerFragment();
		result.setArguments(args);
		
		return result;
	}
	
	/**
	 * groupOnly wins over showAll, both in the adapter choice and in the query.
	 */
	public static RecipientPickerFragment newInstanceGroupOnly(FeedRecipient[] already) {
		final Bundle args = new Bundle();
		args.putParcelableArray("pickfragment_added", already);
		args.putBoolean("pickfragment_grouponly", true);

		final RecipientPickerFragment result = new RecipientPickerFragment();
		result.setArguments(args);
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		configureSoftInput();
		
		Bundle args = getArguments();
		// A missing array keeps the empty default.
		FeedRecipient[] added = (FeedRecipient[])args.getParcelableArray("pickfragment_added");
		if(added != null) {
			preAdded = added;
		}
		
		showAll = args.getBoolean("pickfragment_isall", false);
		groupOnly = args.getBoolean("pickfragment_grouponly", false);
		
		imageManager = ImageLoader.requestManagerFor(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		final View result = inflater.inflate(R.layout.member_picker_fragment, parent, false);
		this.inflater = inflater;
		
		titleLayout = ViewFinder.findChildView(result, R.id.layout_title);
		titleLayout.setVisibility(View.VISIBLE);
		titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
		titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
		
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		// The Add button stays disabled until the item click handler finds a non-empty selection.
		rightButton.setEnabled(false);
		
		titleText.setText(R.string.popup_title_pick_add_member);

		leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
		
		styleButton(rightButton, R.string.action_add);
		
		View headerView = inflater.inflate(R.layout.header_search, null);
		searchInput = (EditText)ViewFinder.findChildView(headerView, R.id.edit_text_search);
		searchInput.setHint(R.string.member_input_search_hint);
		searchInput.addTextChangedListener(textWatcher);
		// Returns false so the touch still reaches the EditText for focus and cursor placement.
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				searchFocused = true;
				return false;
			}
		});
		
		final Button deleteButton = (Button)ViewFinder.findChildView(headerView, R.id.btn_delete_memeber);
		deleteButton.setOnClickListener(clickListener);
		
		// Shown as progress until LoadRecipientsTask finishes, which removes it whatever the
		// result.
		loadingFooter = (LoadState)(inflater.inflate(R.layout.load_state, null));
		
		memberList = (UiListView)ViewFinder.findChildView(result, R.id.list_member);
		memberList.addHeaderView(headerView);
		memberList.addFooterView(loadingFooter);
		
		memberList.setOnItemClickListener(itemClickListener);
		memberList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll that leaves the idle state hides the keyboard if the search field was
				// touched.
				if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isAutoRefreshEnabled();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		if(groupOnly) {
			adapter = new DataCursorAdapter(activity, R.layout.item_list_recipient_picker, null, showAll, groupOnly);
		}
		else if(showAll) {
			adapter = new DataCursorAdapter(activity, R.layout.item_list_recipient_picker, null, true);
		}
		else {
			adapter = new DataCursorAdapter(activity, R.layout.item_list_recipient_picker, null);
		}
		
		adapter.setListener(adapterCallback);
		memberList.setAdapter(adapter);

		loadingFooter.showProgress();

		// Loading is delayed 300 ms after the view is created, then runs in the background.
		memberList.postDelayed(new Runnable() {
			@Override
			public void run() {
				new LoadRecipientsTask().start();
			}
		}, 300L);

		return result;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Detaches the watcher, gives up the cursor through replaceCursor(null) and unbinds the
		// list from the adapter.
		searchInput.removeTextChangedListener(textWatcher);
		
		final DataCursorAdapter tempAdapter = adapter;
		if(tempAdapter != null) {
			tempAdapter.replaceCursor(null);
		}
		
		memberList.setAdapter(null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	private void configureSoftInput() {
		Window window = activity.getWindow();
		// ADJUST_NOTHING keeps the list from resizing when the keyboard appears, and STATE_HIDDEN
		// keeps the keyboard closed on entry.
		window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
								| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public int getInvalidId() {
		return 14;
	}
	
	@Override
	public boolean isLoadMoreEnabled() {
		return true;
	}
	
	@Override
	public boolean isAutoRefreshEnabled() {
		// Returns true only when it actually hid the keyboard, that is when the search field had
		// been touched.
		if(isAdded()
			&& searchFocused) {
			InputUtils.hideKeyboard(activity, searchInput);
			searchFocused = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Matches on both type and id, so a user and a group that share an id are treated as
	 * different.
	 */
	private boolean isPreAdded(FeedRecipient recpt) {
		for(FeedRecipient entry : preAdded) {
			if(entry.type == recpt.type) {
				if(entry.id.equals(recpt.id)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean isSelected(FeedRecipient recpt) {
		for(FeedRecipient entry : selected) {
			if(entry.type == recpt.type) {
				if(entry.id.equals(recpt.id)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean removeSelected(FeedRecipient recpt) {
		// Returns right after removing, so the for-each never advances over the changed list.
		for(FeedRecipient entry : selected) {
			if(entry.type == recpt.type) {
				if(entry.id.equals(recpt.id)) {
					selected.remove(entry);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Adds without a duplicate check; the item click handler calls isSelected first.
	 */
	public void addSelected(FeedRecipient recipient) {
		selected.add(recipient);
	}
	
	public void setPickerListener(PickerListener listener) {
		this.listener = listener;
	}

	private Button.OnClickListener clickListener = new Button.OnClickListener() {

		@Override
		public void onClick(View button) {
			final int buttonId = button.getId();
			if(buttonId == R.id.title_left_button) {
				if(listener != null) {
					listener.onCancel(RecipientPickerFragment.this);
				}
			}
			else if(buttonId == R.id.title_right_button) {
				if(listener != null) {
					// Passes the live selected list, not a copy.
					listener.onConfirm(RecipientPickerFragment.this, selected);
				}
			}
			else if(buttonId == R.id.btn_delete_memeber) {
				// Clearing the text fires the watcher, which resets the filter to the empty
				// string.
				searchInput.setText("");
			}
		}
	};
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			final String newFilter = s.toString();
			
			try {
				// Exceptions from filtering are logged rather than thrown out of the text
				// callback.
				adapter.getFilter().filter(newFilter);
			}
			catch(Exception e) {
				Logger.error("RecipientPickerFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows without a RecipientViewHolder tag are ignored.
			final RecipientViewHolder holder = (RecipientViewHolder)view.getTag();
			if(holder == null) {
				return;
			}
			
			FeedRecipient selectedEntry = holder.recipient;
			// Pre-added rows have a hidden selection icon from showStatus, so tapping them does
			// nothing.
			if(holder.selectedIcon.getVisibility() != View.VISIBLE) {
				return;
			}

			// 그룹 선택 가능은 1개만 가능
			if(groupOnly && selected != null && selected.size() > 0
					) {
				// When a group is already chosen, only tapping a selected entry has an effect, and
				// that deselects it; other taps return here.
				if(isSelected(selectedEntry)) {
					removeSelected(selectedEntry);
					holder.updateSelection(false);
				}
				return;
			}
			
			if(isSelected(selectedEntry)) {
				removeSelected(selectedEntry);
				holder.updateSelection(false);
			}
			else {
				addSelected(selectedEntry);
				holder.updateSelection(true);
			}

			// The Add button is enabled exactly when something is selected after this tap.
			if(selected.isEmpty()) {
				rightButton.setEnabled(false);
			}
			else {
				rightButton.setEnabled(true);
			}
		}
	};
	
	private DataCursorAdapterListener adapterCallback = new DataCursorAdapterListener() {

		@Override
		public void bindView2(View view, Context context, Cursor cursor) {
			// Each bound row is rebuilt from the cursor, and the holder keeps it so a click reads
			// the same entry.
			final FeedRecipient entry = (FeedRecipient)TTTalkContent.fromCursor(cursor, FeedRecipient.class);
			final RecipientViewHolder viewHolder = (RecipientViewHolder)view.getTag();

			if(viewHolder != null) {
				viewHolder.recipient = entry;
				viewHolder.nameText.setText(entry.name);

				// With auto-save on, type 0 rows show the stored user's name joined with title in
				// place of the cursor name, when the user is found.
				if(UserSettings.isAutoSaveEnabled()
					&& (entry.type == 0)) {
					final UserInfo user = ContentStore.getInstance().getUser(entry.id);
					if(user != null) {
						final String nameInfo = AppUtils.formatName(user.name, user.title);
						viewHolder.nameText.setText(nameInfo);
					}
				}
				
				// Types 10 and 20 show the section labels from SettingsStore as secondary text;
				// other types show deptName.
				if(entry.type == 10) {
					viewHolder.deptText.setText(SettingsStore.getInstance(activity).getSectionBaseGroup());
				}
				else if(entry.type == 20) {
					viewHolder.deptText.setText(SettingsStore.getInstance(activity).getSectionWorkGroup());
				}
				else {
					viewHolder.deptText.setText(entry.deptName);
				}
				
				// Type 0 rows load a user thumbnail; every other type loads a group thumbnail,
				// both from the resolved photo url.
				if(entry.type == 0) {
					final String thumbUrl = ServerApis.resolveUrl(entry.photoUrl);
					ImageLoader.displayUserThumb(imageManager, thumbUrl, viewHolder.photo);
				}
				else {
					final String thumbUrl = ServerApis.resolveUrl(entry.photoUrl);
					ImageLoader.displayGroupThumb(imageManager, thumbUrl, viewHolder.photo);
				}
				
				// Recycled rows get their icon state again from the selected list, so an old check
				// mark never carries over to a different recipient.
				if(isPreAdded(entry)) {
					viewHolder.showStatus();
				}
				else {
					viewHolder.updateSelection(isSelected(entry));
				}
			}
		}

		@Override
		public void newView2(Context context, View view, ViewGroup parent) {
			// The holder is stored as the row tag so both binding and clicks can find it.
			RecipientViewHolder viewHolder = new RecipientViewHolder(view);
			view.setTag(viewHolder);
		}

		@Override
		public void onQueryResult(DataCursorAdapter source, int queryResult) {
			if(Logger.DEBUG) {
				Logger.debug("RecipientPickerFragment", "onDataSetChanged - result=" + queryResult);
			}
			
			// After each query result the list is refreshed and scrolled to the first row, unless
			// it is already at the top.
			adapter.notifyDataSetChanged();
			
			if(!memberList.isAtTop()) {
				memberList.setSelection(0);
			}
		}
	};
	
	/**
	 * Caches a row's child views and the FeedRecipient last bound to it.
	 */
	private static class RecipientViewHolder 
		extends RecyclerView.ViewHolder {
		
		public ImageView photo = null;
		public TextView nameText = null;
		public TextView deptText = null;
		public ImageView selectedIcon = null;
		public TextView statusText = null;
		
		public FeedRecipient recipient = null;
		
		public RecipientViewHolder(View row) {
			super(row);

			photo = (ImageView)ViewFinder.findChildView(row, R.id.recpt_photo_image);
			nameText = (TextView)ViewFinder.findChildView(row, R.id.recpt_name_text);
			deptText = (TextView)ViewFinder.findChildView(row, R.id.recpt_dept_text);
			selectedIcon = (ImageView)ViewFinder.findChildView(row, R.id.selected_icon);
			statusText = (TextView)ViewFinder.findChildView(row, R.id.status_text);
		}

		/**
		 * Status and selection icon are exclusive: showStatus shows the status text, and
		 * updateSelection shows the on or off icon.
		 */
		public void showStatus() {
			statusText.setVisibility(View.VISIBLE);
			selectedIcon.setVisibility(View.GONE);
		}
		
		public void updateSelection(boolean selected) {
			statusText.setVisibility(View.GONE);
			selectedIcon.setVisibility(View.VISIBLE);
			if(selected) {
				selectedIcon.setImageResource(R.drawable.ic_selected_on);
			}
			else {
				selectedIcon.setImageResource(R.drawable.ic_selected_off);
			}
		}
	}
	
	private class LoadRecipientsTask 
		extends AsyncTask<Void, Void, Cursor> {
		
		@Override
		protected Cursor doInBackground(Void... params) {
			// The flags are checked in the same order as in onCreateView, so groupOnly takes
			// priority over showAll.
			if(groupOnly) {
				return contentStore.queryGroupRecipients(currentUserId);
			}
			if(showAll) {
				return contentStore.queryAllRecipients();
			}
			else {
				return contentStore.queryRecipients(currentUserId);
			}
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// A null cursor leaves the adapter as it was, but the loading footer is still removed.
			if(result != null) {
				adapter.replaceCursor(result);
				adapter.notifyDataSetChanged();
			}
			
			memberList.removeFooterView(loadingFooter);
			loadTask = null;
		}
		
		public void start() {
			AppUtils.executeTask(this, new Void[0]);
		}
				
	}
}
