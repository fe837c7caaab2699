/*
 * Shows a list of people: either every user, or the members of one group when a group id is passed
 * in. The list comes from local database cursors, or from a server fetch when the preview setting
 * is on for a group. Without a group and with anonymous mode on, a second tab browses an
 * organization tree fetched from the server: department rows drill down and a row of breadcrumb
 * tabs jumps back up. The search box filters whichever view is active, and the atRoot flag decides
 * which one that is. onCreate must read the arguments before onCreateView builds the views, and
 * onResume starts each load.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.ItemOrganizationObjective;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import ui.adapter.AbstractDataCursorAdapter;
import ui.adapter.ListAdapterBase;
import app.http.ResponseListener;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.profile.ProfileViewer;
import app.settings.AppConfig;
import app.dialog.DialogHelper;
import app.dialog.BaseDialog;
import app.dialog.LoadingDialogFactory;
import app.dialog.PopupDialogs;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.GroupMembersResponse;
import app.response.OrganizationResponse;
import app.response.ResponseBase;
import app.util.AppUtils;
import app.util.InputUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Must be created through newInstance or newGroupInstance. onCreate reads getArguments() without a
 * null check, so a fragment created without arguments fails there.
 */
public class MemberListFragment extends ChatBaseFragment {

	/**
	 * Called only from the title bar's left button, and that button is wired only when the
	 * fragment has a title.
	 */
	public interface OnCloseListener {
		public void onClose(MemberListFragment owner);
	}

	private OnCloseListener listener = null;

	/**
	 * A null value selects the all-users list. Most loading and search branches test this field,
	 * and it is fixed once onCreate has read it.
	 */
	private String groupId = null;
	/**
	 * Looked up only when groupId is non-null, and it can still be null if the database has no
	 * such group. Pull-to-refresh and the top tabs test this field rather than groupId.
	 */
	private TTTalkContent.GroupInfo group;
	private boolean hasTitle = false;
	private String titleText = null;

	private View titleLayout = null;
	private View titleBackground = null;
	private TextView titleTextView = null;
	private Button leftButton = null;
	private Button rightButton = null;

	private HorizontalScrollView scrollView = null;
	private LinearLayout contentLayout = null;
	private LayoutInflater inflater = null;

	private Activity activity = null;

	private LoadState loadStateView = null;
	private EditText searchEdit = null;
	private UiListView listView = null;
	private AbstractDataCursorAdapter cursorAdapter = null;
	private ListAdapterBase memberListAdapter = null;
	/**
	 * Holds the full server list in preview mode. filterMembers searches it, and each successful
	 * member response replaces it.
	 */
	private ArrayList<TTTalkContent.MemberItem> allMembers = new ArrayList<>();

	/**
	 * True while the user list tab is active and false on the organization tab. This is a boxed
	 * Boolean, so it is unboxed wherever it is tested.
	 */
	private Boolean atRoot = true;
	private ListAdapterBase organizationListAdapter = null;
	/**
	 * organizationViewProvider reads rows from this list by position, not from the adapter. It
	 * must always hold the same items the organization adapter was given.
	 */
	private ArrayList<TTTalkContent.OrganizationMember> currentOrganizations = new ArrayList<TTTalkContent.OrganizationMember>();
	/**
	 * Set from every request-0 response, including department drill-downs. It therefore holds the
	 * most recently opened department, and clearing the search text restores that list.
	 */
	private ArrayList<TTTalkContent.OrganizationMember> rootOrganizations = new ArrayList<TTTalkContent.OrganizationMember>();

	private View topTabLayout = null;
	private View topDivider = null;

	private BaseDialog progressDialog = null;

	/**
	 * Supplies the thumbnail handed to the profile viewer. Entries for updated users are dropped
	 * in onMembersUpdated, and the whole cache is cleared in onDestroy.
	 */
	private ImageLoader.BitmapPool imageCache = new ImageLoader.BitmapPool();
	private TTTalkContent.ContentStore database = TTTalkContent.ContentStore.getInstance();
	private RequestManager requestManager = null;
	private ChatConnection syncManager = null;
	/**
	 * Non-null from the moment a delayed LoadCursorTask is created until its onPostExecute runs.
	 * While it is set, member and group update events skip their own reload.
	 */
	private LoadCursorTask loadTask = null;
	/**
	 * Set when the search box is touched. isAutoRefreshEnabled uses it to hide the keyboard once,
	 * then resets it.
	 */
	private boolean searchFocused = false;

	/**
	 * The current user's own membership row, filled by the background loads. Until it arrives,
	 * isManager is false and the self checks return false.
	 */
	private TTTalkContent.GroupMemberInfo myMember = null;
	/**
	 * Read once when the fragment object is built. It is used as the current user's id for
	 * membership lookups and the preview fetch.
	 */
	private String userId = AppConfig.DeviceInfo.getEmail();

	private SwipeRefreshLayout refreshLayout = null;

	/**
	 * Holds the pending debounced organization search, which runs on the main-looper handler
	 * created in onCreate.
	 */
	private Runnable searchRunnable = null;
	private Handler handler = null;

	private TextWatcher searchWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Three cases apply. On the organization tab, an empty query restores the last
			// department list and any other query schedules a server search. On the user tab, the
			// list is filtered locally or through the database.
			String query = s.toString();

			// The query is trimmed for this check, so a query of only spaces counts as empty and
			// restores rootOrganizations.
			if (isSearchMode() && query.trim().length() == 0) {
				currentOrganizations = rootOrganizations;
				organizationListAdapter.setItems(currentOrganizations);
				organizationListAdapter.notifyDataSetChanged();
			}
			else if(isSearchMode()) {
				// Each keystroke cancels the previous pending search. Typing "a" then "b" within
				// 500 ms therefore sends a single search for "ab".
				if(searchRunnable != null) {
					handler.removeCallbacks(searchRunnable);
				}

				// Debounce organization search while the user is typing
				searchRunnable = new Runnable() {
					@Override
					public void run() {
						// Request id 1 marks a search. The response listener shows no progress
						// dialog for it and replaces only currentOrganizations, leaving
						// rootOrganizations untouched.
						ServerApis.searchOrg(activity, 1, query, organizationResponseListener);
					}
				};

				handler.postDelayed(searchRunnable, 500);
			}
			else {
				try {
					// In preview mode the search filters the in-memory server list. Emptiness here
					// is tested on the untrimmed text, so a query of spaces goes through
					// filterMembers instead of restoring the full list.
					if (groupId != null && AppConfig.UserSettings.isPreviewEnabled()) {
						if (TextUtils.isEmpty(searchEdit.getText().toString())) {
							memberListAdapter.setItems(allMembers);
							memberListAdapter.notifyDataSetChanged();
						}
						else {
							memberListAdapter.setItems(filterMembers(query));
							memberListAdapter.notifyDataSetChanged();
						}
					} else if (groupId != null) {
						// The manager flag is passed to the database search together with the
						// group. The adapter's cursor is replaced by the search result cursor.
						Cursor cursor = database.searchGroupMembers(isManager(), groupId, query);
						cursorAdapter.changeCursor(cursor);
						cursorAdapter.notifyDataSetChanged();
					} else {
						Cursor cursor = database.searchUsers(query, true);
						cursorAdapter.changeCursor(cursor);
						cursorAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Logger.error("MemberListFragment", "mTextWatcher.onTextChanged - Exception=[" + e.getMessage() + "]", e);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			// The title close button reports to the owner, and the owner decides what closing
			// means.
			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onClose(MemberListFragment.this);
				}
			}
			else if(id == R.id.title_right_button) {

			}
			else if(id == R.id.top_right_button) {
				// Switches to the organization tab. The text is cleared while still in user mode
				// so the watcher filters the user list, not the organization list. Only then is
				// atRoot set to false and the tree loaded from its top.
				if(!isSearchMode()) {
					searchEdit.setText("");

					topDivider.setVisibility(View.VISIBLE);
					scrollView.setVisibility(View.VISIBLE);

					atRoot = false;
					loadOrganization("ROOT");
				}
			}
			else if(id == R.id.top_left_button) {
				// Returns to the user tab. The text is cleared while still in organization mode,
				// so the watcher restores rootOrganizations through the old adapter. The adapter
				// is then dropped so the next organization load builds a new one and registers its
				// view provider again.
				if(isSearchMode()) {
					isAutoRefreshEnabled();

					searchEdit.setText("");

					organizationListAdapter = null;

					atRoot = true;

					topDivider.setVisibility(View.GONE);
					scrollView.setVisibility(View.GONE);

					// The organization adapter replaced the cursor binding, footer and adapter, so
					// all of them are attached again in the same order onCreateView uses.
					listView.setOnListCurosrEventListener(listCursorListener);
					listView.addFooterView(loadStateView);
					listView.setOnItemClickListener(itemClickListener);
					listView.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							if (scrollState != SCROLL_STATE_IDLE) {
								isAutoRefreshEnabled();
							}
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						}
					});

					// User List
					cursorAdapter = listView.createCursorAdapter(activity, null);
					listView.setAdapter(cursorAdapter);

					// The reload waits 300 ms, using the same delayed pattern as onResume and
					// syncListener.
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							loadTask = new LoadCursorTask();
							loadTask.start();
						}
					}, 300);

				}
			}
			else if(id == R.id.btn_delete_memeber) {
				// Clearing the text makes searchWatcher reset the list for the current tab.
				searchEdit.setText("");
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Rows come from three view providers, and the type of each row's tag tells which one
			// built it.
			if (view.getTag() instanceof OrganizationHolder) {
				OrganizationHolder holder = (OrganizationHolder) view.getTag();
				if(holder == null) {
					Logger.warn("MemberListFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
					return;
				}

				// Type "D" rows are departments and drill down into the tree. Other rows open a
				// profile, but only when the row has a local user record and a thumbnail could be
				// obtained.
				if(holder.organizationType.equals("D")) {
					loadOrganization(holder.organizationId);
				}
				else {
					if(holder.member != null) {
						Bitmap thumb = imageCache.getOrCreateBitmap(holder.member.userId, holder.photoView);
						if (thumb != null) {
							ProfileViewer viewer = ProfileViewer.getInstance();
							viewer.attach(activity);

							// The profile is opened with the user record from the local database,
							// not with the organization entry.
							TTTalkContent.UserInfo user = database.getUser(holder.member.userId);
							viewer.openProfile(requestManager, holder.photoView, thumb, user);
						}
					}
				}
			} else if(view.getTag() instanceof PrivacyMemberHolder) {
				PrivacyMemberHolder holder = (PrivacyMemberHolder) view.getTag();
				if(holder == null) {
					Logger.warn("MemberListFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
					return;
				}

				// Preview rows carry only a MemberItem, so the full user record is fetched from
				// the database by userId.
				Bitmap thumb = imageCache.getOrCreateBitmap(holder.member.userId, holder.photoView);
				if (thumb != null) {
					ProfileViewer viewer = ProfileViewer.getInstance();
					viewer.attach(activity);

					TTTalkContent.UserInfo user = database.getUser(holder.member.userId);
					viewer.openProfile(requestManager, holder.photoView, thumb, user);
				}
			} else {
				// Any other view is treated as a cursor row. A view without a tag yields a null
				// holder here and is ignored.
				MemberHolder holder = (MemberHolder) view.getTag();
				if (holder == null) {
					Logger.warn("MemberListFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
					return;
				}

				if (Logger.DEBUG) {
					Logger.debug("MemberListFragment", "onItemClick - position=" + position + ", isGroupMember=" + holder.isGroupMember());
				}

				// Cursor rows already hold the bound user record, so it is passed to the profile
				// viewer directly without a database lookup.
				Bitmap thumb = imageCache.getOrCreateBitmap(holder.member.userId, holder.photoView);
				if (thumb != null) {
					ProfileViewer viewer = ProfileViewer.getInstance();
					viewer.attach(activity);
					viewer.openProfile(requestManager, holder.photoView, thumb, holder.member);
				}
			}
		}
	};

	/**
	 * Passed to every LoadMembersTask that the update events start.
	 */
	private BackgroundTask.TaskExecutor loadCallback = new BackgroundTask.TaskExecutor();

	/**
	 * Binds cursor rows for both the all-users list and the group list. onCreateView and the
	 * return to the user tab register it with the list view.
	 */
	private AbstractDataCursorAdapter.ViewBinder listCursorListener = new AbstractDataCursorAdapter.ViewBinder() {
		private void showProfile(String memberId, View view) {
			CircleImageView photoView = (CircleImageView) view;
			TTTalkContent.UserInfo user = database.getUser(memberId);
			Bitmap thumb = imageCache.getOrCreateBitmap(memberId, photoView);
			if (thumb != null) {
				ProfileViewer viewer = ProfileViewer.getInstance();
				viewer.attach(activity);
				viewer.openProfile(requestManager, photoView, thumb, user);
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// newView always sets a MemberHolder tag, so a missing tag means the view was not
			// built by this binder.
			MemberHolder holder = (MemberHolder) view.getTag();
			if (holder == null) {
				return;
			}

			TTTalkContent.UserInfo user;
			// In group mode each row is parsed as a GroupMemberInfo, and tapping the avatar opens
			// that member's profile directly. A new listener is set on every bind, so recycled
			// views capture the current row's id.
			if (groupId != null) {
				user = TTTalkContent.fromCursor(cursor, TTTalkContent.GroupMemberInfo.class);
				String memberId = user.userId;
				holder.photoView.setOnClickListener(view1 -> showProfile(memberId, view1));
			} else {
				user = TTTalkContent.fromCursor(cursor, TTTalkContent.UserInfo.class);
			}

			holder.member = user;
			// Role labels and state labels apply only to group members. Plain users have the
			// leader label hidden.
			if (user.isGroupMember()) {
				TTTalkContent.GroupMemberInfo member = (TTTalkContent.GroupMemberInfo) user;

				// Role 1 shows the owner label and role 2 the leader label, each hiding the state
				// text. These are the same two roles for which isManager returns true.
				if (member.role == 1) {
					holder.leaderNameView.setVisibility(View.VISIBLE);
					holder.stateView.setVisibility(View.GONE);
					holder.leaderNameView.setText(R.string.member_owner);
				} else if (member.role == 2) {
					holder.leaderNameView.setVisibility(View.VISIBLE);
					holder.stateView.setVisibility(View.GONE);
					holder.leaderNameView.setText(R.string.member_leader);
				} else {
					holder.leaderNameView.setVisibility(View.GONE);
				}

				// Only managers see membership states, and never on their own row. State 1 hides
				// the label, 2 and 4 show request, 3 shows dropped and 5 shows refused; any other
				// value is logged and leaves the label unchanged.
				if (isManager()) {
					if (!isSelfMember(member)) {
						switch (member.state) {
							case 1:
								holder.stateView.setVisibility(View.GONE);

								break;
							case 2:
							case 4:
								holder.stateView.setVisibility(View.VISIBLE);
								holder.stateView.setText(R.string.state_request);

								break;
							case 3:
								holder.stateView.setVisibility(View.VISIBLE);
								holder.stateView.setText(R.string.state_dropped);

								break;
							case 5:
								holder.stateView.setVisibility(View.VISIBLE);
								holder.stateView.setText(R.string.state_refused);

								break;
							default:
								Logger.warn("MemberListFragment", "onBindView - [NAVER GET HERE] - Unkown mState=" + member.state);

								break;
						}
					}
				}
			} else {
				holder.leaderNameView.setVisibility(View.GONE);
			}

			holder.nameView.setText(user.getDisplayName());
			holder.deptView.setText(user.dept);
			holder.setOnline(user.online);
			// The stored photo field is turned into a server URL before it is loaded into the
			// avatar.
			ImageLoader.displayUserThumb(requestManager, ServerApis.getPhotoUrl(user.photo), holder.photoView);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is stored as the view tag, and bindView and the item click handler both
			// depend on it.
			View view = inflater.inflate(R.layout.item_list_member, parent, false);
			view.setTag(new MemberHolder(view));

			return view;
		}

		@Override
		public void release() {
		}
	};

	/**
	 * Receives the result of syncManager.requestGroupMembers, which onRefresh sends when the
	 * preview setting is off.
	 */
	private ChatConnection.ChatListener syncListener = new ChatConnection.ChatListener() {
		@Override
		public void onResult(int result) {
			refreshLayout.setRefreshing(false);
			// In preview mode for a group the list comes from memberResponseListener, so sync
			// results are ignored after the spinner stops.
			if(groupId != null && AppConfig.UserSettings.isPreviewEnabled()) {
				return;
			}

			// A result of 0 shows an error dialog, and the list is not reloaded. Any other result
			// reloads the cursor after 300 ms.
			if (result == 0) {
				Dialog dialog = DialogHelper.create(activity, 0xff000000L, R.string.error_empty_group_user_cache, new DialogHelper.DialogClickListener() {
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
			}
			else {
				listView.postDelayed(new Runnable() {
					@Override
					public void run() {
						loadTask = new LoadCursorTask();
						loadTask.start();
					}
				}, 300);
			}
		}

		@Override
		public void onError(ErrorResponse error) {
			refreshLayout.setRefreshing(false);
			if(groupId != null && AppConfig.UserSettings.isPreviewEnabled()) {
				return;
			}

			// Error code 40106 gets a special link dialog, and its button finishes the host
			// activity. Any other error is shown only if it has a message; an empty message is
			// dropped silently.
			if(error.code == 40106) {
				PopupDialogs.showLinkDialog(activity, error, new DialogHelper.DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
			}
			else if(!TextUtils.isEmpty(error.message)) {
				Dialog dialog = DialogHelper.create(activity, 0xFF000000L, error.message, null);
				dialog.show();
			}
		}
	};

	/**
	 * Registered only when a group was found in onCreateView, so without a group a pull never
	 * reaches this listener.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			isAutoRefreshEnabled();

			if (Logger.DEBUG) {
				Logger.debug("MemberListFragment", "onRefresh - isRefreshing=" + refreshLayout.isRefreshing());
			}

			if (group != null) {
				if(AppConfig.UserSettings.isPreviewEnabled()) {
					// Both paths send the same fixed timestamp string that onResume sends. Preview
					// mode fetches from the server, and otherwise a sync request goes out whose
					// result arrives in syncListener.
					ServerApis.fetchGroupMemberSecurity(0, userId, groupId, "19700101000000", memberResponseListener);
				}
				else {
					syncManager.requestGroupMembers(groupId, "19700101000000");
				}
			}
			else {
				// Without a group there is nothing to refresh, so the spinner is stopped at once.
				refreshLayout.setRefreshing(false);
			}
		}
	};

	/**
	 * Builds preview rows from MemberItem objects for the adapter created in
	 * memberResponseListener. Views are recycled through the holder stored as their tag.
	 */
	private ListAdapterBase.ViewProvider privacyViewProvider = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
			final PrivacyMemberHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_member_privacy, parent, false);
				holder = new PrivacyMemberHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (PrivacyMemberHolder) convertView.getTag();
			}

			final TTTalkContent.MemberItem item = (TTTalkContent.MemberItem) adapter.getItem(position);
			holder.member = item;
			ImageLoader.displayUserThumb(requestManager, ServerApis.getPhotoUrl(item.photo), holder.photoView);
			holder.nameView.setText(item.name);
			holder.subNameView.setText(item.subName);
			holder.deptView.setText(item.dept);

			// Uses the same role labels as the cursor binder: 1 for owner and 2 for leader.
			if (item.role == 1) {
				holder.leaderNameView.setVisibility(View.VISIBLE);
				holder.stateView.setVisibility(View.GONE);
				holder.leaderNameView.setText(R.string.member_owner);
			} else if (item.role == 2) {
				holder.leaderNameView.setVisibility(View.VISIBLE);
				holder.stateView.setVisibility(View.GONE);
				holder.leaderNameView.setText(R.string.member_leader);
			} else {
				holder.leaderNameView.setVisibility(View.GONE);
			}

			// Uses the same state mapping as the cursor binder, but the self check compares
			// against a MemberItem.
			if (isManager()) {
				if (!isSelfUser(item)) {
					switch (item.state) {
						case 1:
							holder.stateView.setVisibility(View.GONE);

							break;
						case 2:
						case 4:
							holder.stateView.setVisibility(View.VISIBLE);
							holder.stateView.setText(R.string.state_request);

							break;
						case 3:
							holder.stateView.setVisibility(View.VISIBLE);
							holder.stateView.setText(R.string.state_dropped);

							break;
						case 5:
							holder.stateView.setVisibility(View.VISIBLE);
							holder.stateView.setText(R.string.state_refused);

							break;
						default:
							Logger.warn("MemberListFragment", "onBindView - [NAVER GET HERE] - Unkown mState=" + item.state);

							break;
					}
				}
			}

			return convertView;
		}
	};

	/**
	 * Builds organization rows. Each row is read from currentOrganizations by position, so that
	 * list must match the adapter's items.
	 */
	private ListAdapterBase.ViewProvider organizationViewProvider = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
			final OrganizationHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_organization_member, parent, false);
				holder = new OrganizationHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (OrganizationHolder) convertView.getTag();
			}

			final TTTalkContent.OrganizationMember item = currentOrganizations.get(position);
			holder.nameView.setText(item.name);
			holder.deptView.setText(item.dept);

			holder.organizationType = item.type;
			holder.organizationId = item.id;

			// "D" marks a department entry that can be opened
			if(item.type.equals("D")) {
				// Departments get a default group image and a next arrow, and show no online icon.
				ImageLoader.displayResource(requestManager, R.drawable.default_group_thumb, holder.photoView);

				holder.nextIconView.setVisibility(View.VISIBLE);
				holder.onlineIcon.setVisibility(View.GONE);
			}
			else {
				// A person row looks up the local user record by id. It shows that record's photo
				// when one exists and the default user image otherwise, and keeps the record on
				// the holder for the click handler.
				holder.setOnline(item.online);

				holder.onlineIcon.setVisibility(View.VISIBLE);
				holder.nextIconView.setVisibility(View.GONE);

				TTTalkContent.UserInfo member = database.getUser(item.id);
				holder.member = member;
				if(holder.member != null) {
					ImageLoader.displayUserThumb(requestManager, ServerApis.getPhotoUrl(holder.member.photo), holder.photoView);
				}
				else {
					ImageLoader.displayResource(requestManager, R.drawable.default_user_thumb, holder.photoView);
				}
			}

			return convertView;
		}
	};

	/**
	 * Handles the preview-mode member fetch that onResume and onRefresh start.
	 */
	private ResponseListener memberResponseListener = new ResponseListener() {
		@Override
		public ResponseBase parseJson(int i, JsonReader jsonReader) {
			Logger.debug("MemberListFragment", "message = " + jsonReader.toString());
			return new GroupMembersResponse().readMembers(jsonReader);
		}

		@Override
		public void onSuccess(int type, ResponseBase response) {
			refreshLayout.setRefreshing(false);

			GroupMembersResponse members = (GroupMembersResponse) response;

			ArrayList<TTTalkContent.MemberItem> newList = members.getMembers();
			// Sorts the returned member list, using a MemberItem instance as the comparator.
			Collections.sort(members.getMembers(), new TTTalkContent.MemberItem());
			allMembers = newList;

			// The first response builds the list adapter and moves the list view from cursor
			// binding to privacyViewProvider. Later responses only swap the items in.
			if (memberListAdapter == null) {
				memberListAdapter = listView.createListAdapter(activity, allMembers);

				listView.setOnGetListViewEventListener(privacyViewProvider);
				listView.setOnItemClickListener(itemClickListener);
				listView.setOnListCurosrEventListener(null);
				listView.setStackFromBottom(false);
				listView.setLoadMoreFromTop(true);
				listView.setMoreLoadEnable(false);
				listView.setAdapter(memberListAdapter);
				memberListAdapter.notifyDataSetChanged();
			} else {
				memberListAdapter.setItems(allMembers);
				memberListAdapter.notifyDataSetChanged();
			}

			// The footer progress that onResume showed is removed once data has arrived.
			listView.removeFooterView(loadStateView);
		}

		@Override
		public void onFailure(int i, int i1, ErrorResponse errorResponse) {
			// On failure the footer and spinner are cleared and the list keeps its previous
			// contents.
			listView.removeFooterView(loadStateView);
			refreshLayout.setRefreshing(false);
		}
	};

	/**
	 * Request id 0 covers tree loads from loadOrganization, and id 1 covers debounced searches.
	 * Only request-0 loads show the blocking progress dialog.
	 */
	private UploadCallback organizationResponseListener = new UploadCallback() {
		@Override
		public void onStart(int requestId, String inputText) {
			if(requestId != 1) {
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}
		@Override
		public void onFailure(int requestId, int progress, ErrorResponse error) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public ResponseBase parseResponse(int requestId, String outputText, String input) {
			return ResponseBase.create(OrganizationResponse.class, input);
		}

		@Override
		public void onSuccess(int requestId, String outputText, ResponseBase response) {
			if(progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A tree load rebuilds the breadcrumb tabs and sets both the current and root lists.
			// The first load builds the adapter and moves the list view over to
			// organizationViewProvider.
			if(requestId == 0) {
				OrganizationResponse result = (OrganizationResponse) response;
				showObjectiveTabs(result.organization);

				currentOrganizations = result.members;
				rootOrganizations = currentOrganizations;

				if(organizationListAdapter == null) {
					organizationListAdapter = listView.createListAdapter(activity, currentOrganizations);

					listView.setOnGetListViewEventListener(organizationViewProvider);
					listView.setOnItemClickListener(itemClickListener);
					listView.setOnListCurosrEventListener(null);
					listView.setStackFromBottom(false);
					listView.setLoadMoreFromTop(true);
					listView.setMoreLoadEnable(false);
					listView.setAdapter(organizationListAdapter);
					organizationListAdapter.notifyDataSetChanged();
				}
				else {
					organizationListAdapter.setItems(result.members);
					organizationListAdapter.notifyDataSetChanged();
				}
			}
			else if(requestId == 1) {
				// Search results replace only the visible list. rootOrganizations keeps the last
				// department, so clearing the query goes back to it.
				OrganizationResponse result = (OrganizationResponse) response;
				showObjectiveTabs(result.organization);
				currentOrganizations = result.members;
				organizationListAdapter.setItems(result.members);
				organizationListAdapter.notifyDataSetChanged();
			}
		}
	};

	private void loadOrganization(String organizationId) {
		// The length guard avoids firing the watcher when the box is already empty. On the first
		// load, the watcher's empty branch would otherwise use an organization adapter that does
		// not exist yet.
		if(searchEdit != null && searchEdit.getText().length() > 0) {
			searchEdit.setText("");
		}

		// Every tree load uses request id 0. This applies to the top of the tree, a department row
		// and a breadcrumb tab alike.
		ServerApis.fetchOrgDept(activity, 0, organizationId, organizationResponseListener);
	}

	private View.OnClickListener objectiveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the section id that showObjectiveTabs set.
			String organizationId = String.valueOf(v.getTag());
			loadOrganization(organizationId);
		}
	};

	private void showObjectiveTabs(TTTalkContent.Organization organization) {
		// A null organization or one with no sections leaves the existing tabs in place. Otherwise
		// every tab is rebuilt.
		if(organization != null) {
			if (organization.sections.length > 0) {
				contentLayout.removeAllViews();
				for (int i = 0; i < organization.sections.length; i++) {
					// Each entry is "id:_:title"
					String[] items = organization.sections[i].split(":_:");

					ItemOrganizationObjective item = (ItemOrganizationObjective) inflater.inflate(R.layout.item_organization_objective, null);
					item.setSectionTitle(items[1]);
					item.setTag(items[0]);
					item.setOnClickListener(objectiveClickListener);

					// The last tab, which is also the only tab when there is one, is highlighted
					// and drawn without a divider.
					if((organization.sections.length == 1) || organization.sections.length - 1 == i) {
						item.setDividerVisble(View.GONE);
						item.setSectionTitleColor(getResources().getColor(R.color.title_bar_background_color));
						item.setSectionTitleBackground(R.drawable.organization_item_list_selected_selector);
					}
					else {
						item.setDividerVisble(View.VISIBLE);
					}

					contentLayout.addView(item);
				}
			}
		}
	}

	/**
	 * Runs the same queries as LoadCursorTask when member or group update events arrive. Unlike
	 * that task, it closes the old cursor itself, and it neither sets loadTask nor removes the
	 * footer.
	 */
	private class LoadMembersTask extends BackgroundTask<Void, Void, Cursor> {

		public LoadMembersTask(BackgroundTask.TaskExecutor callback) {
			super(callback);
		}

		@Override
		protected Cursor loadInBackground(Void... arg) {
			if (groupId != null) {
				// The membership row is loaded before the list query so that isManager can pick
				// the managers' query.
				myMember = database.getGroupMember(groupId, userId);
				return database.queryGroupMembers(isManager(), groupId);
			}

			return database.queryUsers();
		}

		@Override
		protected void onLoadFinished(Cursor data) {
			super.onLoadFinished(data);

			// The adapter's current cursor is closed before the new one is attached.
			cursorAdapter.closeCursor();

			cursorAdapter.changeCursor(data);
			cursorAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps members whose department, sub name or name matches, in their original order. For
	 * example, the query "sal" keeps a member whose department is "Sales".
	 */
	private ArrayList<TTTalkContent.MemberItem> filterMembers(String query) {
		final ArrayList<TTTalkContent.MemberItem> filteredMembers = new ArrayList<>();

		for (TTTalkContent.MemberItem member : allMembers) {
			if (matchesKeyword(member.dept, query) ||
				matchesKeyword(member.subName, query) ||
				matchesKeyword(member.name, query)
			) {
				filteredMembers.add(member);
			}
		}

		return filteredMembers;
	}

	/**
	 * Returns false when either string is empty, so members with a blank field never match on that
	 * field. The check is whether the target contains the query, or whether the
	 * initial-matching helper accepts the pair; case is ignored.
	 */
	private boolean matchesKeyword(String target, String query) {
		if (TextUtils.isEmpty(query) || TextUtils.isEmpty(target)) {
			return false;
		}

		// toLowerCase() without a Locale uses the device's default locale.
		target = target.toLowerCase();
		query = query.toLowerCase();

		return target.contains(query) || AppUtils.StringMatcher.matchesInitial(target, query);
	}

	/**
	 * Returns false while myMember is unloaded. isManager is also false then, so no state labels
	 * appear.
	 */
	private boolean isSelfMember(TTTalkContent.GroupMemberInfo member) {
		if ((myMember == null) || (member == null)) {
			return false;
		}

		return myMember.userId.equals(member.userId);
	}

	/**
	 * Does the same comparison as isSelfMember, but for the MemberItem rows used in preview mode.
	 */
	private boolean isSelfUser(TTTalkContent.MemberItem member) {
		if ((myMember == null) || (member == null)) {
			return false;
		}

		return myMember.userId.equals(member.userId);
	}

	/**
	 * Holds one organization row. The type and id copied from the entry drive the click handler,
	 * and member is set only for person rows that exist in the local database.
	 */
	private static class OrganizationHolder extends RecyclerView.ViewHolder {

		public String organizationType;
		public String organizationId;

		public TTTalkContent.UserInfo member;
		public CircleImageView photoView;
		public TextView leaderNameView;
		public TextView nameView;
		public TextView deptView;
		public ImageView onlineIcon;
		public View nextIconView;

		public OrganizationHolder(View item) {
			super(item);

			photoView = (CircleImageView) ViewFinder.findChildView(item, R.id.user_photo_image);
			leaderNameView = (TextView) ViewFinder.findChildView(item, R.id.leader_name_text);
			nameView = (TextView) ViewFinder.findChildView(item, R.id.user_name_text);
			deptView = (TextView) ViewFinder.findChildView(item, R.id.user_dept_text);
			nextIconView = ViewFinder.findChildView(item, R.id.view_next_icon);
			onlineIcon = (ImageView) ViewFinder.findChildView(item, R.id.online_icon);
			// The online icon starts visible. The provider hides it for department rows.
			onlineIcon.setVisibility(View.VISIBLE);
		}

		public void setOnline(boolean isOnline) {
			if (isOnline) {
				onlineIcon.setImageResource(R.drawable.ic_online_on);
			}
			else {
				onlineIcon.setImageResource(R.drawable.ic_online_off);
			}
		}

	}

	/**
	 * Holds one cursor row. member is set on each bind, and the click handler uses it.
	 */
	private static class MemberHolder extends RecyclerView.ViewHolder {

		public TTTalkContent.UserInfo member;
		public CircleImageView photoView;
		public TextView leaderNameView;
		public TextView nameView;
		public TextView deptView;
		public TextView stateView;
		public ImageView onlineIcon;

		public MemberHolder(View item) {
			super(item);

			photoView = (CircleImageView) ViewFinder.findChildView(item, R.id.user_photo_image);
			leaderNameView = (TextView) ViewFinder.findChildView(item, R.id.leader_name_text);
			nameView = (TextView) ViewFinder.findChildView(item, R.id.user_name_text);
			deptView = (TextView) ViewFinder.findChildView(item, R.id.user_dept_text);
			stateView = (TextView) ViewFinder.findChildView(item, R.id.state_text);
			onlineIcon = (ImageView) ViewFinder.findChildView(item, R.id.online_icon);
			onlineIcon.setVisibility(View.VISIBLE);
		}

		public void setOnline(boolean isOnline) {
			if (isOnline) {
				onlineIcon.setImageResource(R.drawable.ic_online_on);
			}
			else {
				onlineIcon.setImageResource(R.drawable.ic_online_off);
			}
		}

		/**
		 * Delegates to the user record stored by bindView.
		 */
		public boolean isGroupMember() {
			return member.isGroupMember();
		}

	}

	/**
	 * Holds one preview row. Its online icon is always hidden, and member is set in
	 * privacyViewProvider.
	 */
	private static class PrivacyMemberHolder extends RecyclerView.ViewHolder {

		public TTTalkContent.MemberItem member;

		public CircleImageView photoView;
		public TextView leaderNameView;
		public TextView nameView;
		public TextView subNameView;
		public TextView deptView;
		public TextView stateView;
		public ImageView onlineIcon;

		public PrivacyMemberHolder(View item) {
			super(item);

			photoView = (CircleImageView) ViewFinder.findChildView(item, R.id.user_photo_image);
			leaderNameView = (TextView) ViewFinder.findChildView(item, R.id.leader_name_text);
			nameView = (TextView) ViewFinder.findChildView(item, R.id.user_name_text);
			subNameView = (TextView) ViewFinder.findChildView(item, R.id.user_name_text_sub);
			deptView = (TextView) ViewFinder.findChildView(item, R.id.user_dept_text);
			stateView = (TextView) ViewFinder.findChildView(item, R.id.state_text);
			onlineIcon = (ImageView) ViewFinder.findChildView(item, R.id.online_icon);
			onlineIcon.setVisibility(View.GONE);
		}

	}

	/**
	 * Runs the main cursor load from onResume, syncListener and the return to the user tab.
	 * Clearing loadTask when it finishes lets update events start their own reloads again.
	 */
	private class LoadCursorTask extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... arg) {
			if (groupId != null) {
				myMember = database.getGroupMember(groupId, userId);
				return database.queryGroupMembers(isManager(), groupId);
			}

			return database.queryUsers();
		}

		@Override
		protected void onPostExecute(Cursor data) {
			// Removes the progress footer that onResume added and swaps the query result into the
			// adapter.
			listView.removeFooterView(loadStateView);

			cursorAdapter.changeCursor(data);
			cursorAdapter.notifyDataSetChanged();
			loadTask = null;
		}

		public void start() {
			// Runs the task on a thread pool through the AppUtils helper.
			AppUtils.executeOnPool(this, new Void[0]);
		}
	}

	/**
	 * Creates the all-users variant, with no title bar and no group id.
	 */
	public static MemberListFragment newInstance() {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", false);

		MemberListFragment fragment = new MemberListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Creates the group variant, with a title bar and the group's id.
	 */
	public static MemberListFragment newGroupInstance(String groupId) {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", true);
		args.putString("tttalk_fragment_group_id", groupId);

		MemberListFragment fragment = new MemberListFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onMembersUpdated(BackgroundTask.TaskExecutor task, TTTalkContent.UserInfo[] newValue) {
		if(groupId != null && AppConfig.UserSettings.isPreviewEnabled()) {
			return;
		}

		if (!isAdded()) {
			return;
		}

		for (TTTalkContent.UserInfo item : newValue) {
			imageCache.remove(item.userId);
		}

		if (loadTask == null) {
			new LoadMembersTask(loadCallback).executeTask(new Void[0]);
		}
	}

	@Override
	public void onGroupsUpdated(BackgroundTask.TaskExecutor task, TTTalkContent.GroupInfo[] newValue) {
		if(groupId != null && AppConfig.UserSettings.isPreviewEnabled()) {
			return;
		}

		if (!isAdded()) {
			return;
		}

		if (groupId != null && newValue != null) {
			if (newValue.length > 0){
				if (groupId.equals(newValue[0].groupId)) {
					if (loadTask == null) {
						new LoadMembersTask(loadCallback).executeTask(new Void[0]);
					}
				}
			}
		}
	}

	@Override
	public boolean isAutoRefreshEnabled() {
		if (isAdded()) {
			if (searchFocused) {
				InputUtils.hideKeyboard(activity, searchEdit);
				searchEdit.clearFocus();
				searchFocused = false;

				return true;
			}
		}

		return false;
	}

	@Override
	public boolean isLoadMoreEnabled() {
		ProfileViewer viewer = ProfileViewer.getInstance();
		if (viewer.isOpened()) {
			viewer.close();

			if (viewer.isReported()) {
				onResume();
			}

			return false;
		}

		return true;
	}

	@Override
	public int getInvalidId() {
		return 7;
	}

	/**
	 * A main-looper handler is created for the search debounce. This fragment and syncListener are
	 * registered with the chat connection, and onDestroy removes both.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler(Looper.getMainLooper());

		Bundle args = getArguments();

		this.hasTitle = args.getBoolean("tttalk_fragment_title_has", false);
		this.titleText = args.getString("tttalk_fragment_title_text", null);
		this.groupId = args.getString("tttalk_fragment_group_id");

		if (this.groupId != null) {
			group = database.getGroup(this.groupId);
		}

		activity = getActivity();

		requestManager = ImageLoader.requestManagerFor(this);

		syncManager = ChatConnection.getInstance(activity);
		syncManager.registerEvent(this);
		syncManager.addListener(syncListener);

		// Shown and dismissed only by organizationResponseListener.
		progressDialog = LoadingDialogFactory.create(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.member_list_fragment, container, false);

		this.inflater = inflater;

		if (Logger.DEBUG) {
			Logger.debug("MemberListFragment", "onCreateView - create view of MemberListFragment");
		}

		if (this.hasTitle) {
			this.titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
			this.titleLayout.setVisibility(View.VISIBLE);
			this.titleBackground = ViewFinder.findChildView(this.titleLayout, R.id.title_background);
			this.titleTextView = (TextView) ViewFinder.findChildView(this.titleLayout, R.id.title_title_text);
			this.leftButton = (Button) ViewFinder.findChildView(this.titleLayout, R.id.title_left_button);
			this.rightButton = (Button) ViewFinder.findChildView(this.titleLayout, R.id.title_right_button);

			this.rightButton.setVisibility(View.INVISIBLE);
			this.leftButton.setOnClickListener(this.buttonClickListener);

			this.titleTextView.setText(R.string.main_title_member);
			this.leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

			// A group's palette colour and name override the default title. Without a group, the
			// argument title is used only if it is non-empty.
			if (this.group != null) {
				int color = AppConfig.paletteColor(this.group.color);
				this.titleBackground.setBackgroundColor(color);
				this.titleTextView.setText(this.group.name);
			}
			else {
				if (!TextUtils.isEmpty(this.titleText)) {
					this.titleTextView.setText(this.titleText);
				}
			}
		}
		else {
			this.titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
			this.titleLayout.setVisibility(View.GONE);
		}

		this.refreshLayout = (SwipeRefreshLayout) ViewFinder.findChildView(view, R.id.refresh_layout);
		// Pull-to-refresh is enabled only for a group that was found. The spinner starts one
		// title-bar height above the top and ends the same distance below it.
		if(group != null) {
			this.refreshLayout.setOnRefreshListener(refreshListener);

			int h = (int) getResources().getDimension(R.dimen.title_bar_height);
			this.refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));
			this.refreshLayout.setProgressViewOffset(false, -h, h);
			this.refreshLayout.setEnabled(true);
		}
		else {
			this.refreshLayout.setRefreshing(false);
			this.refreshLayout.setEnabled(false);
		}

		scrollView = (HorizontalScrollView) ViewFinder.findChildView(view, R.id.scroll_view);
		contentLayout = (LinearLayout) ViewFinder.findChildView(view, R.id.layout_content);

		this.topTabLayout = ViewFinder.findChildView(view, R.id.layout_top_tab);
		this.topDivider = ViewFinder.findChildView(view, R.id.divider_view_top);

		scrollView.setVisibility(View.GONE);
		topDivider.setVisibility(View.GONE);

		// The tab row appears only for the all-users list when anonymous mode is on. This is the
		// same condition isSearchMode needs, apart from atRoot.
		if (group == null && AppConfig.UserSettings.isAnonymousModeEnabled()) {
			topTabLayout.setVisibility(View.VISIBLE);

			Button topLeft = (Button) ViewFinder.findChildView(view, R.id.top_left_button);
			Button topRight = (Button) ViewFinder.findChildView(view, R.id.top_right_button);
			topLeft.setOnClickListener(buttonClickListener);
			topRight.setOnClickListener(buttonClickListener);
		}
		else {
			topTabLayout.setVisibility(View.GONE);
		}

		// The header is inflated without a parent because addHeaderView attaches it.
		View headerView = inflater.inflate(R.layout.header_search, null);
		searchEdit = (EditText) ViewFinder.findChildView(headerView, R.id.edit_text_search);
		searchEdit.setHint(R.string.member_input_search_hint);
		searchEdit.addTextChangedListener(searchWatcher);
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				searchFocused = true;
				// Returning false lets the touch still reach the EditText, so it gets focus and
				// the cursor as usual.
				return false;
			}
		});

		Button delMember = (Button) ViewFinder.findChildView(headerView, R.id.btn_delete_memeber);
		delMember.setOnClickListener(buttonClickListener);

		// The footer shows progress until a load finishes and removes it.
		loadStateView = (LoadState)inflater.inflate(R.layout.load_state, null);

		listView = (UiListView) ViewFinder.findChildView(view, R.id.list_member);
		listView.setOnListCurosrEventListener(listCursorListener);
		listView.addHeaderView(headerView);
		listView.addFooterView(loadStateView);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE) {
					isAutoRefreshEnabled();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// User List
		cursorAdapter = listView.createCursorAdapter(activity, null);
		listView.setAdapter(cursorAdapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		syncManager.unregisterEvent(this);
		syncManager.removeListener(syncListener);
		ProfileViewer.getInstance().release();

		searchEdit.removeTextChangedListener(searchWatcher);

		if (cursorAdapter != null) {
			cursorAdapter.closeCursor();
		}

		imageCache.clear();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Logger.DEBUG) {
			Logger.info("MemberListFragment", "onPause - Fragment Member");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Logger.DEBUG) {
			Logger.info("MemberListFragment", "onResume - Fragment Member");
		}

		if(AppConfig.UserSettings.isPreviewEnabled() && groupId != null) {
			ServerApis.fetchGroupMemberSecurity(0, userId, groupId, "19700101000000", memberResponseListener);
		}
		else if(!isSearchMode()) {
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadTask = new LoadCursorTask();
					loadTask.start();
				}
			}, 300);
		}

		loadStateView.showProgress();
	}

	/**
	 * Roles 1 and 2 count as managers. This is false until myMember has been loaded.
	 */
	private boolean isManager() {
		if (myMember != null && (myMember.role == 2 || myMember.role == 1)) {
			return true;
		}

		return false;
	}

	/**
	 * True only on the organization tab. That needs atRoot false, anonymous mode on and no group,
	 * which is reached only through the top right button.
	 */
	private boolean isSearchMode() {
		if(!atRoot && AppConfig.UserSettings.isAnonymousModeEnabled() && group == null) {
			return true;
		}

		return false;
	}

	/**
	 * A null listener makes the close button do nothing.
	 */
	public void setListener(OnCloseListener listener) {
		this.listener = listener;
	}

}
