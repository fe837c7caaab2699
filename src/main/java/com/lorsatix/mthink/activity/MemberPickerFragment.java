/*
 * Shows a searchable list of users from the content store for picking members, with a horizontal
 * header strip of picked users, and reports the picks or a close through MemberPickerListener.
 * onCreateView builds both lists and, 300 ms later, starts LoadMembersTask, which loads the user
 * cursor in the background and hands it to the list's cursor adapter. Typing in the search box
 * filters that cursor through filterProvider. Tapping a selectable row adds or removes the user in
 * addedMembers, which backs the header adapter, and each row rebind compares against that list by
 * userId to draw its selection icon. The mode from setMode must be set before the view is created,
 * because it picks the title, the button text and the per-row status checks.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.InputUtils;
import ui.adapter.AbstractDataCursorAdapter;

public class MemberPickerFragment extends ChatBaseFragment {
	private MemberPickerListener listener = null;
	/**
	 * Set by setMode and read in onCreateView, bindView and LoadMembersTask. Value 4 switches to
	 * the invite title and the install and chat-permission checks.
	 */
	private int mode = ChatBaseFragment.invalidId;

	private LayoutInflater inflater = null;
	private Activity activity = null;

	/**
	 * Horizontal manager for the header strip of picked users.
	 */
	private LinearLayoutManager layoutManager = null;
	private LoadState loadStateView = null;

	private View titleBar = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;

	private EditText searchInput = null;

	private View headerLayout = null;
	private RecyclerView headerRecycler = null;
	/**
	 * Header strip adapter built over addedMembers; its delegate reads that same list for the
	 * count and for binding.
	 */
	private ParallaxRecyclerAdapter<UserInfo> pickerAdapter = null;
	private UiListView listView = null;
	/**
	 * Receives the loaded or searched cursor and is closed in onDestroy.
	 */
	private AbstractDataCursorAdapter cursorAdapter = null;

	/** 장신된 멤버중에 선택한 멤버들 */
	private ArrayList<UserInfo> addedMembers = new ArrayList<UserInfo>();

	/** 이미 속해있는 사용자 아이디들. 변경되더라도 추가됨 멤버와 리스트에서 동기화되지 않음. */
	private ArrayList<String> addedIds = new ArrayList<String>();

	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();

	private RequestManager imageManager = null;

	private String groupId;
	/**
	 * Non-null only while the initial load runs; onPostExecute clears it.
	 */
	private LoadMembersTask loadTask = null;
	/**
	 * Set when the user touches the search box, and cleared by isAutoRefreshEnabled once the
	 * keyboard is hidden.
	 */
	private boolean searchFocused = false;
	private String currentUserId = AppConfig.DeviceInfo.getEmail();

	@SuppressWarnings("unused")
	private LoadingDialogFactory loadingDialogFactory = null;
	/**
	 * Last server search; checked so that a second search is not started while one is running.
	 */
	private HttpRequests.HttpTaskAsync searchRequest = null;

	public static MemberPickerFragment newInstance() {
		Bundle args = new Bundle();

		MemberPickerFragment fragment = new MemberPickerFragment();
		fragment.setArguments(args);

		return(fragment);
	}
	
	/**
	 * Passes the group used for the title colour and the ids of users already in it, which show as
	 * added and cannot be picked.
	 */
	public static MemberPickerFragment newInstance(String groupId, ArrayList<String> ids) {
		Bundle args = new Bundle();

		args.putString("tttalk_fragment_group_id", groupId);
		args.putStringArrayList("pickfragment_added", ids);

		MemberPickerFragment fragment = new MemberPickerFragment();
		fragment.setArguments(args);

		return(fragment);
	}

	public static MemberPickerFragment newInstance(ArrayList<String> ids) {
		Bundle args = new Bundle();
		args.putStringArrayList("pickfragment_added", ids);

		MemberPickerFragment fragment = new MemberPickerFragment();
		fragment.setArguments(args);

		return(fragment);
	}

	/**
	 * Hides the search keyboard and clears focus when the search box was touched, then returns
	 * true; otherwise it returns false and changes nothing. The scroll listener calls it when a
	 * drag or fling starts.
	 */
	@Override
	public boolean isAutoRefreshEnabled() {
		if(isAdded() && searchFocused) {
			InputUtils.hideKeyboard(activity, searchInput);
			searchInput.clearFocus();
			searchFocused = false;

			return(true);
		} else {
			return(false);
		}
	}

	/**
	 * Cancels the initial load if it is still running, and always returns true.
	 */
	@Override
	public boolean isLoadMoreEnabled() {
		if(loadTask != null) {
			loadTask.cancel(true);
		}

		return(true);
	}

	/**
	 * getArguments() is read without a null check, and every newInstance sets arguments. The local
	 * addedIds list shadows the field and is copied into it, so a missing or empty list leaves the
	 * field empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();

		Bundle args = getArguments();
		groupId = args.getString("tttalk_fragment_group_id");

		ArrayList<String> addedIds = args.getStringArrayList("pickfragment_added");
		if(addedIds != null && !addedIds.isEmpty()) {
			this.addedIds.addAll(addedIds);
		}

		imageManager = ImageLoader.requestManagerFor(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.member_picker_fragment, container, false);
		this.inflater = inflater;

		LinearLayout rootLayout = (LinearLayout)view;
		// The 200 ms delays used below, when the header is shown or hidden, match this transition
		// duration.
		rootLayout.getLayoutTransition().setDuration(200L);

		layoutManager = new LinearLayoutManager(activity);
		layoutManager.setOrientation(OrientationHelper.HORIZONTAL);

		titleBar = ViewFinder.findChildView(view, R.id.layout_title);
		titleBar.setVisibility(View.VISIBLE);
		titleBackground = ViewFinder.findChildView(titleBar, R.id.title_background);
		titleText = ViewFinder.findChildView(titleBar, R.id.title_title_text);
		leftButton = ViewFinder.findChildView(titleBar, R.id.title_left_button);
		rightButton = ViewFinder.findChildView(titleBar, R.id.title_right_button);
		
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		// Stays disabled until at least one member is picked.
		rightButton.setEnabled(false);

		// The title background takes the group's palette colour only when a group id was passed
		// and the store knows that group; otherwise the layout's own background stays.
		if(groupId != null) {
			GroupInfo group = contentStore.getGroup(groupId);
			if(group != null) {
				int paletteColor = AppConfig.paletteColor(group.colorCode);
				titleBackground.setBackgroundColor(paletteColor);
			}
		}

		leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

		// Mode 4 uses the invite title and button text; any other mode uses the add-member text.
		if(mode == 4) {
			titleText.setText(R.string.chatt_zone_invite);
			styleButton(rightButton, R.string.action_invite);
		} else {
			titleText.setText(R.string.popup_title_pick_add_member);
			styleButton(rightButton, R.string.action_add);
		}

		if(Logger.DEBUG) {
			Logger.d("MemberListFragment", "onCreateView - create view of MemberListFragment");
		}

		headerLayout = ViewFinder.findChildView(view, R.id.picker_header_layout);
		headerLayout.setVisibility(View.GONE);

		headerRecycler = ViewFinder.findChildView(view, R.id.recycler_header);
		headerRecycler.setLayoutManager(layoutManager);
		headerRecycler.setItemAnimator(new DefaultItemAnimator());
		headerRecycler.getItemAnimator().setChangeDuration(300);
		headerRecycler.getItemAnimator().setMoveDuration(300);

		pickerAdapter = new ParallaxRecyclerAdapter<UserInfo>(headerRecycler, addedMembers);
		pickerAdapter.setParallaxEnabled(false);
		pickerAdapter.setAdapterDelegate(addedAdapterListener);
		pickerAdapter.setRemoveCallback(addedItemListener);
		headerRecycler.setAdapter(pickerAdapter);

		View searchView = inflater.inflate(R.layout.header_search, null);
		searchInput = ViewFinder.findChildView(searchView, R.id.edit_text_search);
		searchInput.setHint(R.string.member_input_search_hint);
		searchInput.addTextChangedListener(textWatcher);

		// Records that the user touched the box. Returning false lets the EditText still handle
		// the touch and take focus.
		searchInput.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchFocused = true;
				return(false);
			}
		});

		// This button clears the search text, which fires textWatcher and refilters the list with
		// an empty query.
		Button deleteButton = ViewFinder.findChildView(searchView, R.id.btn_delete_memeber);
		deleteButton.setOnClickListener(clickListener);

		loadStateView = (LoadState) inflater.inflate(R.layout.load_state, null);

		listView = (UiListView) ViewFinder.findChildView(view, R.id.list_member);
		listView.setOnListCurosrEventListener(pickerCursorListener);
		listView.addHeaderView(searchView);

		// The load-state footer is attached only when data saver is on, where it can later become
		// the server search button.
		if(AppConfig.UserSettings.isDataSaverEnabled()) {
			listView.addFooterView(loadStateView);
		}

		listView.setOnItemClickListener(itemClickListener);

		// The adapter starts without a cursor; LoadMembersTask supplies one.
		cursorAdapter = listView.createCursorAdapter(activity, null);
		cursorAdapter.setFilterQueryProvider(filterProvider);

		listView.setAdapter(cursorAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Only touch scrolling and flinging hide the keyboard; the idle state is ignored.
				switch(arg1) {
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isAutoRefreshEnabled();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		loadStateView.showProgress();

		// The first load runs 300 ms after the view is built instead of during onCreateView.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadTask = new LoadMembersTask();
				loadTask.start();
			}
		}, 300);

		return(view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Unregisters the watcher and closes the adapter's cursor when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		searchInput.removeTextChangedListener(textWatcher);
		if(cursorAdapter != null) {
			cursorAdapter.closeCursor();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override public void afterTextChanged(Editable s) {}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		// Each text change runs the adapter filter, which passes the full current text to
		// filterProvider; failures are only logged.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String query = s.toString();

			try {
				cursorAdapter.getFilter().filter(query);
			} catch(Exception e) {
				Logger.e("MemberListFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
			}
		}
	};

	/**
	 * Sends the search box text to the server. A request that is still running, or an empty query,
	 * stops it here. Otherwise a non-cancelable loading dialog stays up until the callback
	 * dismisses it on success or failure.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				String queryName = searchInput.getText().toString();

				if(TaskUtils.isRunning(searchRequest)) {
					Logger.w("MemberListFragment", "mOnClickSearchListener.onClick - requestUserQuery is running !!!");
				} else {
					if(TextUtils.isEmpty(queryName)) {
						DialogHelper.create(activity,
							4278190080L, R.string.error_input_empty_search, null).show();
					} else {
						final BaseDialog dialog = LoadingDialogFactory.create(activity);
						dialog.setCancelable(false);
						dialog.show();

						searchRequest = ServerApis.searchUsers(activity, 0, queryName, new UploadCallback() {
							@Override
							public ResponseBase parseResponse(int code, String message, String result) {
								SearchResultParser parser = new SearchResultParser().parse(result);
								return(parser);
							}

							@Override
							public void onStart(int code, String message) {}

							@Override
							public void onFailure(int code, int subCode, ErrorResponse response) {
								try {
									dialog.dismiss();
									DialogHelper.create(activity,
										4278190080L, response.message, null).show();
								} catch(Exception e) {
									Logger.w("MemberListFragment", "onHttpSendFailure - [requestUserQuery] Exception=" + e);
								}
							}

							@Override
							public void onSuccess(int code, String isPass, ResponseBase response) {
								try {
									dialog.dismiss();

									// A parse failure marks the response failed, so the list keeps
									// its current cursor.
									if(!response.isFailed()) {
										SearchResultParser parser = (SearchResultParser) response;
										
										// The search cursor goes to the adapter the same way
										// LoadMembersTask hands over its loaded cursor.
										cursorAdapter.isCursorUsable(parser.getCursor());
										cursorAdapter.notifyDataSetChanged();
									}
								} catch(Exception e) {
									Logger.w("MemberListFragment", "onHttpSendSuccess - [requestUserQuery] Exception=" + e);
								}
							}
						});
					}
				}
			} catch(Exception e) {
				Logger.e("MemberListFragment",
					"mOnClickSearchListener.onClick - Exception=" + e.getMessage(), e);
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if(id == R.id.title_left_button) {
				if(listener != null) {
					listener.onClose(MemberPickerFragment.this);
				}
			} else if(id == R.id.title_right_button) {
				if(listener != null) {
					// Picks are inserted at position 0, so addedMembers holds the newest first.
					// Copying each one to index 0 reverses that into pick order, e.g. picks A, B,
					// C are held as C, B, A and delivered as A, B, C. A single pick is passed as
					// the list itself.
					if(addedMembers.size() == 1) {
						listener.onSelected(MemberPickerFragment.this, addedMembers);
					} else {
						ArrayList<TTTalkContent.UserInfo> members = new ArrayList<UserInfo>();

						for (UserInfo info : addedMembers) {
							members.add(0, info);
						}

						listener.onSelected(MemberPickerFragment.this, members);
					}
				}
			} else if(id == R.id.btn_delete_memeber) {
				searchInput.setText("");
			}
		}
	};

	/**
	 * Runs when a chip is removed from the header. The chip's member is looked up by userId so
	 * that the instance in addedMembers is removed, and the list is redrawn so the row's icon
	 * turns off.
	 */
	private ParallaxRecyclerAdapter.RemoveCallback addedItemListener = new ParallaxRecyclerAdapter.RemoveCallback() {
		@Override
		public void onRemove(RecyclerView.ViewHolder vh) {
			AddedMemberViewHolder holder = (AddedMemberViewHolder)vh;

			UserInfo member = holder.member;
			UserInfo exist = findAddedMember(member);

			if(exist != null) {
				pickerAdapter.removeItem(exist);

				// When the last chip goes, the list refresh waits 200 ms so the header's hide
				// animation can finish first. The right button is disabled on this path as well.
				if(addedMembers.isEmpty()) {
					rightButton.setEnabled(false);
					headerLayout.setVisibility(View.GONE);
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							cursorAdapter.notifyDataSetChanged();
						}
					}, 200L);
				} else {
					cursorAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Views without a holder tag are ignored.
			MemberViewHolder holder = (MemberViewHolder)view.getTag();

			if(holder == null) {
				return;
			}

			UserInfo member = holder.member;

			// rows showing a status text instead of the selection icon cannot be picked
			if(holder.selectedIcon.getVisibility() != View.VISIBLE) {
				return;
			}

			// Tapping a user already picked removes it; tapping any other selectable user adds it.
			UserInfo exist = findAddedMember(member);

			if(exist != null) {
				pickerAdapter.removeItem(exist);

				if(pickerAdapter.getItemCount() == 0) {
					rightButton.setEnabled(false);
				}

				if(Logger.DEBUG) {
					Logger.d("MemberListFragment",
							"onItemClick - member contains is true, remove member, name=" + member.userName);
				}

				holder.setSelected(false);

				// When the last pick is removed here, the header is hidden and the list refresh
				// waits 200 ms, the same as in addedItemListener.
				if(headerLayout.getVisibility() == View.VISIBLE && addedMembers.isEmpty()) {
					headerLayout.setVisibility(View.GONE);
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							cursorAdapter.notifyDataSetChanged();
						}
					}, 200L);
				}
			} else {
				if(Logger.DEBUG) {
					Logger.d("MemberListFragment",
							"onItemClick - member contains is false, add member, name" + member.userName);
				}

				// The first pick shows the header. The refresh is posted so it runs after this
				// layout pass, and then it waits another 200 ms for the show transition.
				if(headerLayout.getVisibility() != View.VISIBLE) {
					headerLayout.setVisibility(View.VISIBLE);

					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.postDelayed(new Runnable() {
								@Override
								public void run() {
									cursorAdapter.notifyDataSetChanged();
								}
							}, 200L);
						}
					});
				}

				// The newest pick goes to index 0, and the strip scrolls there so it is visible.
				pickerAdapter.addItem(member, 0);
				headerRecycler.scrollToPosition(0);

				if(pickerAdapter.getItemCount() >= 1) {
					rightButton.setEnabled(true);
				}

				holder.setSelected(true);
			}
		}
	};

	/**
	 * Binds the header chips straight from addedMembers by position.
	 */
	private ParallaxRecyclerAdapter.AdapterDelegate addedAdapterListener = new ParallaxRecyclerAdapter.AdapterDelegate() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
			if(Logger.DEBUG) {
				Logger.d("MemberListFragment",
						"AddedAdapter.onCreateViewHolder - position=" + position);
			}

			return(new AddedMemberViewHolder(inflater.inflate(R.layout.item_grid_member, null)));
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			if(Logger.DEBUG) {
				Logger.d("MemberListFragment",
						"AddedAdapter.onBindViewHolder - position=" + position);
			}

			UserInfo member = addedMembers.get(position);
			AddedMemberViewHolder holder = (AddedMemberViewHolder)vh;
			holder.member = member;
			holder.nameView.setText(member.getDisplayName());

			String userThumbUrl = ServerApis.resolveUrl(member.thumbUrl);
			ImageLoader.displayUserThumb(imageManager, userThumbUrl, holder.avatar);
		}

		@Override
		public int getItemCount() {
			return(addedMembers.size());
		}
	};

	/**
	 * Matches by userId, not by reference, because each row's member is built by
	 * TTTalkContent.fromCursor on bind and is not taken from addedMembers.
	 */
	private UserInfo findAddedMember(UserInfo member) {
		for(UserInfo info : addedMembers) {
			if(info.userId.equals(member.userId)) {
				return(info);
			}
		}
		
		return(null);
	}

	/**
	 * Uses the same userId test as findAddedMember, but only reports whether a match exists.
	 */
	private boolean containsAddedMember(UserInfo member) {
		for(UserInfo info : addedMembers) {
			if(info.userId.equals(member.userId)) {
				return(true);
			}
		}
		
		return(false);
	}

	private AbstractDataCursorAdapter.ViewBinder pickerCursorListener = new AbstractDataCursorAdapter.ViewBinder() {
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.item_list_member_picker, parent, false);
			view.setTag(new MemberViewHolder(view));

			return(view);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			MemberViewHolder holder = (MemberViewHolder)view.getTag();

			if(holder != null) {
				UserInfo info = TTTalkContent.fromCursor(cursor, UserInfo.class);
				holder.member = info;
				holder.nameView.setText(info.getDisplayName());
				holder.deptView.setText(info.deptName);

				// The order sets the row state. Users already in the group show as added first;
				// then, in mode 4 only, a missing app and then disallowed chatting. Only rows that
				// pass all three get the selection icon and can be tapped.
				if(addedIds.contains(info.userId)) {
					// 기존에 속해 있음.
					holder.showStatus(R.string.state_added);
				} else if(mode == 4 && !info.appInstalled) {
					// 앱이 설치되어있지 않음.
					holder.showStatus(R.string.state_uninstalled);
				} else if(mode == 4 && !info.chattingAllowed) {
					// 대화 초대 불가.
					holder.showStatus(R.string.state_chatt_not_allow);
				} else {
					// Rows are recycled, so each bind resets the icon to off as well as on.
					if(containsAddedMember(info)) {
						holder.setSelected(true);
					} else {
						holder.setSelected(false);
					}
				}

				String userThumbUrl = ServerApis.resolveUrl(info.thumbUrl);
				ImageLoader.displayUserThumb(imageManager, userThumbUrl, holder.avatar);
			}
		}

		@Override
		public void release() {
		}
	};

	/**
	 * Holds one list row's views and the user it shows. statusView and selectedIcon are shown one
	 * at a time, and the click listener uses the icon's visibility to decide whether the row can
	 * be picked.
	 */
	private static class MemberViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public TextView nameView;
		public TextView deptView;
		public ImageView selectedIcon;
		public TextView statusView;
		public UserInfo member;

		public MemberViewHolder(View view) {
			super(view);

			avatar = ViewFinder.findChildView(view, R.id.user_photo_image);
			nameView = ViewFinder.findChildView(view, R.id.user_name_text);
			deptView = ViewFinder.findChildView(view, R.id.user_dept_text);
			selectedIcon = ViewFinder.findChildView(view, R.id.selected_icon);

			statusView = ViewFinder.findChildView(view, R.id.status_text);
		}

		public void showStatus(int resourceId) {
			statusView.setText(resourceId);
			statusView.setVisibility(View.VISIBLE);

			selectedIcon.setVisibility(View.GONE);
		}

		/**
		 * Also hides any status text, so a recycled row that showed one becomes selectable again.
		 */
		public void setSelected(boolean selected) {
			statusView.setVisibility(View.GONE);
			selectedIcon.setVisibility(View.VISIBLE);

			if(selected) {
				selectedIcon.setImageResource(R.drawable.ic_selected_on);
			} else {
				selectedIcon.setImageResource(R.drawable.ic_selected_off);
			}
		}
	}

	/**
	 * A chip in the header strip; member is set on bind so that removal can find the user.
	 */
	private static class AddedMemberViewHolder extends RecyclerView.ViewHolder {
		public CircleImageView avatar;
		public TextView nameView;
		public UserInfo member = null;

		public AddedMemberViewHolder(View view) {
			super(view);

			avatar = ViewFinder.findChildView(view, R.id.user_photo_image);
			nameView = ViewFinder.findChildView(view, R.id.user_name_text);
		}
	}

	/**
	 * Queries the store with the typed text. Any exception, including one from a null constraint,
	 * gives a null cursor instead of propagating.
	 */
	private FilterQueryProvider filterProvider = new FilterQueryProvider() {
		@Override
		public Cursor runQuery(CharSequence constraint) {
			try {
				return(contentStore.filterUsers(constraint.toString(), true));
			} catch(Exception e) {
				return(null);
			}
		}
	};

	/**
	 * An asynchronous task to load the user content.
	 */
	private class LoadMembersTask extends AsyncTask<Void, Void, Cursor> {
		public void start() {
			AppUtils.executeTask(this);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			// Loads the user cursor off the main thread, passing the current user's id from the
			// device config.
			return(contentStore.loadUsers(currentUserId));
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			// In mode 4 the footer is removed, so no server search is offered. Otherwise, with
			// data saver on, the progress footer becomes a search button wired to
			// searchClickListener.
			if(mode == 4) {
				listView.removeFooterView(loadStateView);
			} else {
				if(AppConfig.UserSettings.isDataSaverEnabled()) {
					loadStateView.showErrorMessage(R.string.action_search);
					loadStateView.setOnClickStateListener(searchClickListener);
				}
			}

			// onCreateView normally sets cursorAdapter already; the null branch builds one around
			// the loaded cursor.
			if(cursorAdapter == null) {
				cursorAdapter = listView.createCursorAdapter(activity, cursor);
				cursorAdapter.setFilterQueryProvider(filterProvider);
				listView.setAdapter(cursorAdapter);
			} else {
				cursorAdapter.isCursorUsable(cursor);
				cursorAdapter.notifyDataSetChanged();
			}

			// Cleared so that isLoadMoreEnabled no longer cancels a finished task.
			loadTask = null;
		}
	}

	/**
	 * Picks and the close are reported only when a listener is set; otherwise the title buttons do
	 * nothing.
	 */
	public void setListener(MemberPickerListener listener) {
		this.listener = listener;
	}

	public static interface MemberPickerListener {
		public void onSelected(MemberPickerFragment fragment, ArrayList<UserInfo> members);
		public void onClose(MemberPickerFragment fragment);
	}

	/**
	 * Call this before the view is created for it to affect the title; bindView and the load task
	 * read it later.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public int getInvalidId() {
		return(13);
	}

	/**
	 * Turns the server's JSON into a MatrixCursor with UserInfo.COLUMNS, so search results bind
	 * like stored users.
	 */
	private static class SearchResultParser extends ResponseBase {
		private MatrixCursor cursor = new MatrixCursor(UserInfo.COLUMNS);

		@Override
		public SearchResultParser parse(String json) {
			String myId = AppConfig.DeviceInfo.getEmail();

			try {
				JSONObject object = new JSONObject(json);
				// A missing "list" array leaves the cursor empty. Malformed JSON is caught below
				// and marks the response failed, so onSuccess skips it.
				JSONArray array = object.optJSONArray("list");

				if(array != null) {
					for(int loop = 0; loop < array.length(); ++loop) {
						object = array.optJSONObject(loop);

						// The entry whose userId equals this device's email is skipped, so the
						// current user is not offered.
						if(myId.equals(object.optString("userId"))) {
							continue;
						} else {
							MatrixCursor.RowBuilder builder = cursor.newRow();

							// Values go in the UserInfo.COLUMNS order: -1 first, then the text
							// fields, the three Yn flags as ints and a constant 1. The last is the
							// sort sequence, which defaults to "999999" when it is missing.
							builder.add(-1);
							builder.add(object.optString("userId"));
							builder.add(object.optString("userName"));
							builder.add(object.optString("tel"));
							builder.add(object.optString("email"));
							builder.add(object.optString("deptName"));
							builder.add(object.optString("thumbUrl"));
							builder.add(object.optString("imageUrl"));
							builder.add(object.optInt("telOpenYn"));
							builder.add(object.optInt("chattingAllowYn"));
							builder.add(object.optInt("appInstallYn"));
							builder.add(1);

							builder.add(object.optString("userSortSeq", "999999"));
						}
					}
				}
			} catch(Exception e) {
				Logger.e("MemberListFragment",
					"parse - Exception=" + e.getMessage(), e);

				markFailed(e);
			}

			return(this);
		}
		
		public Cursor getCursor() {
			return(cursor);
		}
	}
}
