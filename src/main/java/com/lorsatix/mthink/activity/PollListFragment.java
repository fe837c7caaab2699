/*
 * Shows a paged list of polls, either all polls or one group's polls, with two tabs that switch
 * between polls in progress and finished polls. Every list fetch goes through requestPolls, which
 * disables pull-to-refresh until httpCallback handles the reply. A first load or a refresh
 * replaces the list, while a next-page load appends to it. The polls list is shared by the adapter
 * delegate, the push listener and the background poll callbacks, which insert, mark or remove
 * entries in place and then notify the adapter. Each trigger checks isHttpTaskRunning first, so
 * overlapping list requests are refused.
 */
package com.lorsatix.mthink.activity;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import android.animation.ObjectAnimator;
import androidx.recyclerview.widget.DefaultItemAnimator;
import chat.ChatRepository;
import app.dialog.BaseDialog;
import app.dialog.LoadingDialogFactory;
import app.util.AppUtils;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.profile.ChatConnection;
import app.profile.BackgroundTask;
import app.response.ErrorResponse;
import app.response.PollDetailResponse;
import app.response.PollResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;

import java.util.ArrayList;

public class PollListFragment extends ChatBaseFragment {
	// 0 = polls in progress, 1 = finished polls
	private int filterMode = 0;
	
	/**
	 * Receives back, write and item-click events; it stays null until setListener is called, and
	 * every use checks for null.
	 */
	private PollListListener listener = null;
	private TTTalkActivity activity = null;
	/**
	 * Kept from onCreateView so the adapter delegate can inflate rows later.
	 */
	private LayoutInflater inflater = null;
	private LinearLayoutManager layoutManager = null;

	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private TextView processCategoryText = null;
	private TextView endCategoryText = null;
	
	private ViewGroup statusContainer = null;
	/**
	 * Full-screen loading view, added to statusContainer when the view is built and removed when a
	 * first load or refresh finishes.
	 */
	private View loadingView = null;
	private Button writePollButton = null;
	private SnackBar errorSnackBar = null;
	/**
	 * List footer whose visibility doubles as the "more pages available" flag read by
	 * hasMoreItems.
	 */
	private LoadState loadState = null;
	
	private SwipeRefreshLayout refreshLayout = null;
	private RecyclerView recyclerView = null;
	private ParallaxRecyclerAdapter<TTTalkContent.Poll> pollAdapter = null;
	/**
	 * The delegate binds rows from this list and counts items in it directly, so every change to
	 * it must be followed by an adapter notification.
	 */
	private ArrayList<TTTalkContent.Poll> polls = new ArrayList<TTTalkContent.Poll>();

	private ChatRepository pushManager = null;
	/**
	 * Read once when the fragment is constructed and sent with single-poll fetches.
	 */
	private final String userId = AppConfig.DeviceInfo.getEmail();

	private boolean hasTitle = false;
	/**
	 * Null or empty means all polls; otherwise requests use the group endpoint and the title bar
	 * takes the group's colour.
	 */
	private String groupId = null;

	private TTTalkContent.ContentStore pollStore = TTTalkContent.ContentStore.getInstance();
	private ChatConnection pollNotifier = null;
	private RequestManager glideManager = null;
	/**
	 * Its like count holds the number of polls the user has not joined, synced after each first
	 * load or refresh.
	 */
	private AppConfig.BadgeCounter pollCountStore = AppConfig.BadgeCounter.getInstance();
	
	/**
	 * The latest list request; isHttpTaskRunning checks it.
	 */
	private HttpRequests.HttpTaskAsync httpTask = null;
	/**
	 * Non-null only while the category-switch dialog is showing; the dismiss listener clears it.
	 */
	private BaseDialog progressDialog = null;
	/**
	 * Taken once in onCreate, so row countdowns do not advance while the fragment lives; a poll
	 * ending 3,600,000 ms after it shows one hour left.
	 */
	private long nowMillis = 0;
	
	public interface PollListListener {
		public void onBackClick(PollListFragment fragment);
		public void onWriteClick(PollListFragment fragment, String groupId);
		public void onPollClick(PollListFragment fragment, String groupId, TTTalkContent.Poll poll);
	}
	
	/**
	 * Linear search of the loaded polls that returns the first match, or null for a null or empty
	 * id or when nothing matches.
	 */
	private TTTalkContent.Poll findPollById(String pollId) {
		if (!TextUtils.isEmpty(pollId)) {
			for (TTTalkContent.Poll poll : polls) {
				if (pollId.equals(poll.pollId)) {
					return poll;
				}
			}
		}

		return null;
	}
	
	private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	private boolean buttonHidden = false;
	/**
	 * Slides the write button down by floating_button_animation_scope when hiding and back to
	 * offset zero when showing, over 300 ms. A call with the state already set returns at once, so
	 * a stream of scroll events does not restart the animation. Clickability switches immediately
	 * rather than at the end of the animation.
	 */
	private void animateWriteButton(boolean hide) {
		if (buttonHidden == hide) {
			return;
		}
		
		buttonHidden = hide;
		float scope = getResources().getDimension(R.dimen.floating_button_animation_scope);
		float offset = buttonHidden ? scope : 0F;
		ObjectAnimator animator = ObjectAnimator.ofFloat(writePollButton, "translationY", offset)
				.setDuration(300L);
		animator.setInterpolator(interpolator);
		writePollButton.setClickable(!hide);
		animator.start();
	}
	
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		// Position and top edge of the first visible row at the previous event; hasLast stays
		// false until one event has been recorded, so the first event only records.
		private int lastFirst = 0;
		private int lastTop = 0;
		private boolean hasLast = false;
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			pollAdapter.isAtTop();
			
			// While the button is not visible, the saved position is also left unchanged.
			if (writePollButton.getVisibility() != View.VISIBLE) {
				return;
			}
			
			boolean doAnim = false;
			boolean hide = false;
			int first = layoutManager.findFirstVisibleItemPosition();
			View firstView = layoutManager.getChildAt(0);
			int firstTop = 0;
			if (firstView != null) {
				firstTop = firstView.getTop();
			}
			
			if (lastFirst == first) {
				hide = (firstTop < lastTop);
				if (Math.abs(lastTop - firstTop) > 1) {
					doAnim = true;	
				}
			} else {
				doAnim = true;
				hide = (first > lastFirst);
			}

			if (doAnim && hasLast) {
				animateWriteButton(hide);
			}

			lastFirst = first;
			lastTop = firstTop;
			hasLast = true;
		}
	};
	
	private ChatRepository.PushListener pushListener = new ChatRepository.PushListener() {
		@Override
		public void onPushMessageArrived(TTTalkContent.Notification2 notify) {
			// 5 = poll notification
			if (notify.type == 5) {
				if (Logger.enabled) {
					Logger.debug("PollListFragment", "mOnPushListener.OnPushMessageArrived - [TYPE_POLL] notification");
				}

				// Only the unfiltered in-progress list takes pushed polls; group lists and the
				// finished tab ignore them.
				if (filterMode != 0 || !TextUtils.isEmpty(groupId)) {
					return;
				}

				TTTalkContent.Poll poll = (TTTalkContent.Poll)notify.data;
				if (poll != null && !TextUtils.isEmpty(poll.pollId)) {
					// Fetches the poll's detail by id with request code 0 and inserts the returned
					// poll at the head of the list; a failed fetch leaves the list unchanged.
					ServerApis.fetchPollItem(activity, 0, poll.pollId, userId, new UploadCallback() {
						@Override
						public ResponseBase parseResponse(int requestCode, String filePath, String body) {
							return ResponseBase.create(PollDetailResponse.class, body);
						}

						@Override
						public void onStart(int requestCode, String filePath) {
						}

						@Override
						public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
						}

						@Override
						public void onSuccess(int requestCode, String filePath, ResponseBase data) {
							// The response is cast to PollDetailResponse only when it did not
							// fail.
							if (!data.isFailed()) {
								TTTalkContent.Poll pollItem = ((PollDetailResponse) data).getPoll();
								if (pollItem != null) {
									pollAdapter.addItem(pollItem, 0);
								}
							}
						}
					});
				}
			}
		}
	};
	
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			if (Logger.enabled) {
				Logger.debug("PollListFragment", "onRefresh - isRefreshing=" + refreshLayout.isRefreshing());
			}
			
			// The gesture is dropped while a request is running, and the spinner set below stays
			// on until httpCallback clears it.
			if (isHttpTaskRunning()) {
				return;
			}
			
			refreshLayout.setRefreshing(true);
			// Request code 1 with page 1 replaces the whole list on success.
			httpTask = requestPolls(filterMode, 1, 1);
		}
	};
	
	private ParallaxRecyclerAdapter.LoadMoreListener loadMoreListener = new ParallaxRecyclerAdapter.LoadMoreListener() {
		@Override
		public boolean onLoadMore(RecyclerView recyclerView) {
			// More pages exist only while the footer is visible, and setLoadMoreVisible hides it
			// after a short page.
			if (hasMoreItems() && !isHttpTaskRunning()) {
				loadState.showLoading();
				
				// The next page comes from the number of loaded polls: 45 polls is 45 / 20 = 2
				// full pages, so page 3 is requested. Returns true only when a request was
				// started.
				int pageCount = polls.size() / 20;
				if (Logger.enabled) {
					Logger.warn("PollListFragment", "onLoadMore - [REQ_CODE_POLL_MORE]"
							+ " ItemCount=" + polls.size()
							+ ", PageCount=20"
							+ ", pageCurrent=" + pageCount);
				}
				httpTask = requestPolls(filterMode, 2, pageCount + 1);
				return true;
			}
			
			return false;
		}
	};
	
	private ParallaxRecyclerAdapter.ItemClickListener itemClickListener = new ParallaxRecyclerAdapter.ItemClickListener() {
		@Override
		public void onItemClick(RecyclerView.ViewHolder holder) {
			// The cast holds because pollViewFactory creates only PollViewHolder rows.
			PollViewHolder pollHolder = (PollViewHolder)holder;
			TTTalkContent.Poll poll = pollHolder.poll;
			// A row without a bound poll or poll id is logged and not forwarded.
			if (poll == null || poll.pollId == null) {
				Logger.warn("PollListFragment", "onItemClick - PollItem is NULL");
				return;
			}
			
			if (listener != null) {
				listener.onPollClick(PollListFragment.this, groupId, poll);
			}
		}
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// One handler serves the back button, the write button and both category tabs,
			// dispatched by view id.
			int id = view.getId();
			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onBackClick(PollListFragment.this);
				}
			} else if (id == R.id.write_poll_button) {
				if (listener != null) {
					listener.onWriteClick(PollListFragment.this, groupId);
				}
			} else if (id == R.id.poll_category_end) {
				// A tab switch is refused while a request runs, so the selection and filterMode do
				// not change under an unfinished request.
				if (isHttpTaskRunning()) {
					return;	
				}

				processCategoryText.setSelected(false);
				endCategoryText.setSelected(true);
				filterMode = 1;
				showProgressDialog();
				// Request code 0 replaces the list on success, and the non-cancelable dialog stays
				// up until a callback dismisses it.
				httpTask = requestPolls(filterMode, 0, 1);
			} else if (id == R.id.poll_category_process) {
				if (isHttpTaskRunning()) {
					return;
				}
				
				processCategoryText.setSelected(true);
				endCategoryText.setSelected(false);
				filterMode = 0;
				showProgressDialog();
				httpTask = requestPolls(filterMode, 0, 1);
			}
		}
	};
	
	private ParallaxRecyclerAdapter.AdapterDelegate pollViewFactory = new ParallaxRecyclerAdapter.AdapterDelegate() {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			View itemLayout = inflater.inflate(R.layout.item_list_poll, null);
			return new PollViewHolder(itemLayout);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PollViewHolder itemHolder = (PollViewHolder)holder;
			// The adapter position indexes polls directly, and the poll is stored on the holder
			// for the click listener.
			TTTalkContent.Poll poll = polls.get(position);
			itemHolder.poll = poll;
			
			if (Logger.enabled) {
				Logger.debug("PollListFragment", "onBindViewHolder"
						+ " - endDateTime=" + poll.endDateTime
						+ ", TIMESTAMP_NOW=" + nowMillis
						+ ", left=" + (poll.endDateTime - nowMillis));
			}
			
			itemHolder.nameText.setText(poll.userName);
			itemHolder.titleText.setText(poll.title);
			itemHolder.contentText.setText(poll.content);
			if (poll.voted) {
				itemHolder.stateText.setVisibility(View.VISIBLE);
			} else {
				itemHolder.stateText.setVisibility(View.GONE);
			}
			
			// voteState 4 or 5 shows stopped, 3 complete and 1 pending; any other value shows the
			// time left from nowMillis to endDateTime.
			if (poll.voteState == 4 || poll.voteState == 5) {
				itemHolder.dateTimeText.setText(R.string.poll_stopped);
			} else if (poll.voteState == 3) {
				itemHolder.dateTimeText.setText(R.string.poll_complete);
			} else if (poll.voteState == 1) {
				itemHolder.dateTimeText.setText(R.string.poll_vote_pending);
			} else {
				String text = AppUtils.formatLeftTime(activity, poll.endDateTime - nowMillis);
				itemHolder.dateTimeText.setText(text);
			}
			
			ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(poll.userPhoto), itemHolder.photoImage);
		}

		@Override
		public int getItemCount() {
			return polls.size();
		}
	};
	
	public int getFilterMode() {
		return filterMode;
	}
	
	public void setListener(PollListListener listener) {
		this.listener = listener;
	}

	/**
	 * Looks up each row's subviews once per inflated row; poll is reassigned at every bind.
	 */
	private static class PollViewHolder extends RecyclerView.ViewHolder {
		public ImageView photoImage = null;
		public TextView nameText = null;
		public TextView titleText = null;
		public TextView contentText = null;
		public TextView dateTimeText = null;
		public TextView stateText = null;
		public TTTalkContent.Poll poll = null;
		
		public PollViewHolder(View itemLayout) {
			super(itemLayout);
			
			photoImage = (ImageView)ViewFinder.findChildView(itemLayout, R.id.user_photo_image);
			nameText = (TextView)ViewFinder.findChildView(itemLayout, R.id.poll_item_name);
			titleText = (TextView)ViewFinder.findChildView(itemLayout, R.id.poll_item_title);
			contentText = (TextView)ViewFinder.findChildView(itemLayout, R.id.poll_item_content);
			dateTimeText = (TextView)ViewFinder.findChildView(itemLayout, R.id.poll_item_atetime);
			stateText = (TextView)ViewFinder.findChildView(itemLayout, R.id.poll_item_state);
		}
	}
	
	@Override
	public int getInvalidId() {
		return 29;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity.onEvent(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Group variant: the title bar is shown and the group id stored, under the keys onCreate reads
	 * back.
	 */
	public static PollListFragment newInstance(String groupId) {
		Bundle arg = new Bundle();
		arg.putString("tttalk_fragment_group_id", groupId);
		arg.putBoolean("tttalk_fragment_title_has", true);

		PollListFragment fragment = new PollListFragment();
		fragment.setArguments(arg);
		return fragment;
	}
	
	/**
	 * No group id and no title bar, which gives the all-polls list.
	 */
	public static PollListFragment newInstance() {
		Bundle arg = new Bundle();
		arg.putBoolean("tttalk_fragment_title_has", false);
		
		PollListFragment fragment = new PollListFragment();
		fragment.setArguments(arg);
		return fragment;
	}
	
	// requestCode: 0 = first load, 1 = refresh, 2 = next page; pages hold 20 polls
	private HttpRequests.HttpTaskAsync requestPolls(int filterMode, int requestCode, int page) {
		// Both callback paths of httpCallback turn pull-to-refresh back on.
		refreshLayout.setEnabled(false);

		// Both endpoints take a page size of 20 and the shared httpCallback, which receives
		// requestCode back to tell a load, a refresh and a page apart.
		if (hasGroupId()) {
			return ServerApis.fetchGroupPolls(activity, requestCode, groupId, filterMode, page, 20, httpCallback);
		} else {
			return ServerApis.fetchPollPage(activity, requestCode, filterMode, page, 20, httpCallback);	
		}
	}
	
	private void setLoadMoreVisible(boolean more) {
		if (Logger.enabled) {
			Logger.debug("PollListFragment", "setMoreLoad - more=" + more);
		}
		
		// Hiding the footer also stops further page loads, because hasMoreItems reads its
		// visibility.
		if (more) {
			loadState.setVisibility(View.VISIBLE);
		} else {
			loadState.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Matches by id and sets only the voted flag; a poll not in the list is ignored.
	 */
	private void markPollVoted(TTTalkContent.Poll newPoll) {
		TTTalkContent.Poll poll = findPollById(newPoll.pollId);
		if (poll != null) {
			poll.voted = true;
			pollAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns true after showing the empty message; callers set the load-more footer only when
	 * this returns false.
	 */
	private boolean updateEmptyState() {
		if (polls.isEmpty()) {
			loadState.showEmptyData();
			return true;
		} else {
			loadState.hideAll();
			return false;
		}
	}
	
	private boolean isHttpTaskRunning() {
		boolean running = TaskUtils.isRunning(httpTask);
		if (running) {
			Logger.warn("PollListFragment", "isHttpTaskRunning - HttpTask is running !!!!");
		}
		return running;
	}
	
	private void showProgressDialog() {
		// Non-cancelable, so only the success or failure callback dismisses it.
		progressDialog = LoadingDialogFactory.create(activity);
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				progressDialog = null;
			}
		});
		progressDialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be present, so instances should come from newInstance.
		Bundle arg = getArguments();
		hasTitle = arg.getBoolean("tttalk_fragment_title_has", false);
		groupId = arg.getString("tttalk_fragment_group_id");

		// The push listener and this fragment are registered here and removed in onDestroy.
		nowMillis = System.currentTimeMillis();
		// The host activity must be a TTTalkActivity, or this cast throws.
		activity = (TTTalkActivity)getActivity();
		pushManager = ChatRepository.getInstance(activity);
		pushManager.addPushListener(pushListener);
		glideManager = ImageLoader.requestManagerFor(this);
		pollNotifier = ChatConnection.getInstance(activity);
		pollNotifier.addListener(this);
	}
	
	private boolean hasGroupId() {
		return !TextUtils.isEmpty(groupId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cancels any earlier request and empties the list, so new views start from an empty list
		// and a fresh first load.
		TaskUtils.cancelInterrupting(httpTask);
		polls.clear();

		View fragment = inflater.inflate(R.layout.poll_list_fragment, container, false);
		this.inflater = inflater;
		layoutManager = new LinearLayoutManager(activity);
		final Resources resources = getResources();
		
		if (Logger.enabled) {
			Logger.debug("PollListFragment", "onCreateView - create view of NoticeListFragment");
		}

		View titleLayout = ViewFinder.findChildView(fragment, R.id.layout_title);
		// The title views are looked up only when hasTitle is set; otherwise the whole title
		// layout is hidden.
		if (hasTitle) {
			titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
			leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
			rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
			leftButton.setOnClickListener(clickListener);
			rightButton.setVisibility(View.INVISIBLE);
			titleText.setText(R.string.side_menu_poll);
		} else {
			titleLayout.setVisibility(View.GONE);
		}

		refreshLayout = (SwipeRefreshLayout)ViewFinder.findChildView(fragment, R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(refreshListener);
		
		int titleHeight = (int)resources.getDimension(R.dimen.title_bar_height);
		// Offsets the spinner by the title bar height; refresh stays disabled until the first
		// request ends.
		refreshLayout.setProgressViewOffset(false, -titleHeight, titleHeight);
		refreshLayout.setEnabled(false);
		
		TTTalkContent.GroupInfo group = null;
		if (hasGroupId()) {
			group = pollStore.getGroupInfo(groupId);
		}
		
		if (group != null) {
			View colorBgView = ViewFinder.findChildView(titleLayout, R.id.title_background);

			int color = AppConfig.paletteColor(group.colorIndex);
			colorBgView.setBackgroundColor(color);
			leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
			refreshLayout.setColorSchemeColors(color);
		} else {
			refreshLayout.setColorSchemeColors(resources.getColor(R.color.title_bar_background_color));
		}
		
		endCategoryText = (TextView)ViewFinder.findChildView(fragment, R.id.poll_category_end);
		processCategoryText = (TextView)ViewFinder.findChildView(fragment, R.id.poll_category_process);
		endCategoryText.setOnClickListener(clickListener);
		processCategoryText.setOnClickListener(clickListener);
		// filterMode lives in the fragment, so the tab selection survives view recreation.
		processCategoryText.setSelected(filterMode == 0);
		endCategoryText.setSelected(filterMode == 1);
		
		writePollButton = (Button)ViewFinder.findChildView(fragment, R.id.write_poll_button);
		writePollButton.setOnClickListener(clickListener);
		
		statusContainer = (ViewGroup)ViewFinder.findChildView(fragment, R.id.container_status);
		loadingView = inflater.inflate(R.layout.layout_loading, null);
		loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		loadState = (LoadState)inflater.inflate(R.layout.load_state, recyclerView, false);
		loadState.setTextColor(resources.getColor(R.color.item_text_gray_color));
		loadState.setTextBackgroudResource(R.color.color_feed_list_background);
		
		errorSnackBar = (SnackBar)ViewFinder.findChildView(fragment, R.id.error_snack_bar);
		
		recyclerView = (RecyclerView)ViewFinder.findChildView(fragment, R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.getItemAnimator().setChangeDuration(300L);
				
		// The delegate set below creates and binds rows from polls.
		pollAdapter = new ParallaxRecyclerAdapter<TTTalkContent.Poll>(recyclerView, polls);
		pollAdapter.setLoadMoreEnabled(false);
		pollAdapter.setLoadMoreView(loadState, loadMoreListener);
		pollAdapter.setAdapterDelegate(pollViewFactory);

		pollAdapter.setScrollListener(scrollListener);
		recyclerView.setAdapter(pollAdapter);
		pollAdapter.setOnItemClickListener(itemClickListener);
		
		statusContainer.addView(loadingView);
		// First load: request code 0, page 1, with the loading view shown until httpCallback
		// removes it.
		httpTask = requestPolls(filterMode, 0, 1);
		
		return fragment;
	}

	@Override
	public void onPollAdded(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {
		if (!isAdded()) {
			return;
		}
		
		// Only the in-progress tab takes new polls, and a poll without an id is dropped.
		if (filterMode != 0 || poll == null || TextUtils.isEmpty(poll.pollId)) {
			return;
		}
		
		if (pollAdapter.isAtTop()) {
			pollAdapter.addItem(poll, 0);
			// When the list is at its top and row 0 is fully visible, it scrolls back to 0 so the
			// inserted row shows.
			if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
				layoutManager.scrollToPosition(0);
			}
		} else {
			pollAdapter.addItem(poll, 0);
		}
	}

	@Override
	public void onPollVoted(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {
		if (!isAdded()) {
			return;
		}
		
		markPollVoted(poll);
	}

	@Override
	public void onPollRemoved(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {
		if (!isAdded()) {
			return;
		}
		
		// Removals are applied only on the in-progress tab, matched by poll id.
		if (filterMode != 0) {
			return;
		}
		
		TTTalkContent.Poll item = findPollById(poll.pollId);
		if (item != null) {
			polls.remove(item);
			pollAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Shared by every list request; requestCode 0, 1 or 2 selects how the result is applied.
	 */
	private UploadCallback httpCallback = new UploadCallback() {
		@Override
		public ResponseBase parseResponse(int requestCode, String filePath, String content) {
			return ResponseBase.create(PollResponse.class, content);
		}

		@Override
		public void onStart(int requestCode, String filePath) {
		}

		@Override
		public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// The loading view is removed only if still attached, since a refresh can fail after
			// it is gone; the empty state shows when nothing was loaded. A page failure only ends
			// the adapter's load-more state.
			if (requestCode == 0 || requestCode == 1) {
				if (isLoadingViewAttached()) {
					statusContainer.removeView(loadingView);
				}
				refreshLayout.setRefreshing(false);
				updateEmptyState();
			} else if (requestCode == 2) {
				pollAdapter.completeLoadMore();
			}
			
			refreshLayout.setEnabled(true);
			// The retry waits 200 ms, then reads the failed request code back from the snackbar: 0
			// or 1 reloads page 1 as a refresh, and 2 recomputes the next page from the list size.
			showSnackBar(errorSnackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.SnackBarActionListener() {
				@Override
				public void onAction(SnackBar snackbar, int buttonID) {
					if (isHttpTaskRunning()) {
						return;
					}
					
					errorSnackBar.postDelayed(new Runnable() {
						@Override
						public void run() {
							int error = snackbar.getError();
							if (error == 0 || error == 1) {
								refreshLayout.setRefreshing(true);
								httpTask = requestPolls(filterMode, 1, 1);
							} else if (error == 2) {
								loadState.showLoading();	
								int pageCount = polls.size() / 20;
								httpTask = requestPolls(filterMode, 2, pageCount + 1);
							}
						}
					}, 200);
				}
			});
			// Stored after the snackbar is shown; the retry action reads it when tapped.
			errorSnackBar.setError(requestCode);
		}

		@Override
		public void onSuccess(int requestCode, String filePath, ResponseBase data) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			boolean more = false;
			PollResponse pollResponse = (PollResponse)data;
			
			if (requestCode == 0 || requestCode == 1) {
				layoutManager.scrollToPosition(0);
				polls.clear();
				polls.addAll(pollResponse.getPolls());
				pollAdapter.notifyDataSetChanged();
				refreshLayout.setRefreshing(false);
				statusContainer.removeView(loadingView);
				// A full page means more may follow: 20 polls keeps the footer, while 7 hides it.
				more = pollResponse.getPollCount() >= 20;
				
				if (Logger.enabled) {
					Logger.debug("PollListFragment", "onHttpSendSuccess - [REQ_CODE_POLL_LIST]"
						+ " newItems=" + pollResponse.getPollCount()
						+ ", hasLoadMore=" + more);
				}
				
				// The footer's load-more visibility is set only when the list is not empty.
				if (!updateEmptyState()) {
					setLoadMoreVisible(more);
				}
				
				// Listeners are notified only when the not-joined count actually changed.
				int poll = pollCountStore.getLikeCount();
				if (pollResponse.getNoJoinCount() != poll) {
					pollCountStore.setLikeCount(pollResponse.getNoJoinCount());
					pollNotifier.notifyPollCount();
				}
			} else if (requestCode == 2) {
				// Appends the next page after the polls already loaded.
				polls.addAll(pollResponse.getPolls());
				pollAdapter.completeLoadMore();
				pollAdapter.notifyDataSetChanged();
				more = pollResponse.getPollCount() >= 20;
				
				if (Logger.enabled) {
					Logger.debug("PollListFragment", "onHttpSendSuccess - [REQ_CODE_POLL_MORE]"
							+ " newItems=" + pollResponse.getPollCount()
							+ ", hasLoadMore=" + more);
				}
				
				setLoadMoreVisible(more);
			}
			
			refreshLayout.setEnabled(true);
		}
	};
	
	private boolean isLoadingViewAttached() {
		return loadingView.getParent() != null;
	}
	
	private boolean hasMoreItems() {
		// Footer visibility is the load-more flag set by setLoadMoreVisible.
		return loadState.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Removes the two listeners registered in onCreate.
		pushManager.removePushListener(pushListener);
		pollNotifier.removeListener(this);
	}
}
