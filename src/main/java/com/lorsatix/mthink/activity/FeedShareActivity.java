/*
 * Lets the user share an existing feed item with chosen recipients while the feed's content is
 * shown below the recipient field. onCreate loads the feed by type and id and may overwrite its
 * author fields from a serialized share object. It then wires the title bar, the recipient editor
 * and the search list, and fills the header through setDetailHeader. Typing in the editor filters
 * a cursor adapter, whose result swaps the result list in for the message layout; tapping a row
 * adds that recipient. The done button saves a share request, closes the screen and posts the send
 * 400 ms later, while a sliding page stack hosts the recipient picker and takes back presses
 * before the activity does.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.TTTalkApplication.UiThreadPoster;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAuthor;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.FeedShareObject;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.EditTextRecipient;
import com.lorsatix.mthink.ui.view.HeaderFeedDetail;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.UiListView;
import com.lorsatix.mthink.ui.view.webview.ScrollTouchView;

import app.http.ServerApis;
import app.http.ServerApis.FeedShareRequest;
import app.profile.FeedSender;
import app.settings.AppConfig;
import app.settings.AppConfig.UserSettings;
import app.settings2.SettingsStore;
import app.dialog.DialogHelper;
import app.util.AppUtils;
import app.util.InputUtils;
import app.tags.TagParser;
import ui.adapter.DataCursorAdapter;
import debug.Logger;

import java.util.ArrayList;

/**
 * Needs the extras set by one of the two static start methods. When the feed cannot be resolved,
 * onCreate returns before any view is wired.
 */
public class FeedShareActivity extends TTTalkActivity
{
	private View titleLayout = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	/**
	 * Group the share is sent to. It also picks the title bar color and is returned as the screen
	 * name, and it may be null.
	 */
	private String groupId = null;
	private LayoutInflater layoutInflater = null;
	private SlidingPageStack pageController = null;
	private SoftKeyboardHandle keyboardHandle = null;
	private ScrollTouchView scrollView = null;

	private EditTextRecipient recipientInput = null;
	private View scrollLayout = null;
	private View messageLayout = null;
	private HeaderFeedDetail headerDetail = null;
	private UiListView resultList = null;
	private DataCursorAdapter resultAdapter = null;
	private ArrayList<FeedAttachImage> attachments = new ArrayList<>();

	private TagParser contentFormatter = new TagParser();
	private ContentStore contentRepository = ContentStore.getInstance();
	private RequestManager requestManager = null;
	private FeedSender feedSender = FeedSender.getInstance();
	/**
	 * Stays null when the id extra is empty or the store has no matching feed. In that case no
	 * views are set up.
	 */
	private FeedItem feed = null;

	/**
	 * Handles both title buttons: the left one closes without sending, and the right one checks
	 * recipients and then sends.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.title_left_button) {
				onInit();
			} else if (id == R.id.title_right_button) {
				final FeedRecipient[] recipients = recipientInput.getRecipients();
				// An empty recipient list shows an error dialog and leaves the screen open with
				// its input kept.
				if (recipients.length == 0) {
					DialogHelper.create(FeedShareActivity.this, 4278190080L,
							R.string.error_empty_recipient, null).show();
					return;
				}

				final FeedShareRequest feedRequest = new FeedShareRequest(
						feed
				);

				// The request is filled and saved before onInit finishes the activity.
				feedRequest.setRecipients(recipients);
				feedRequest.save(FeedShareActivity.this);
				onInit();
				// Send after the closing animation has started
				UiThreadPoster.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Uses the application context because the activity was already finished
						// by onInit before this delayed runnable runs.
						feedSender.sendFeedShare(TTTalkApplication.appContext, groupId, feedRequest);
					}
				}, 400L);
			}
		}

	};

	/**
	 * Reacts to the editor's add-recipient button, its back key and its done action.
	 */
	private EditTextRecipient.RecipientListener recipientListener = new EditTextRecipient.RecipientListener()
	{
		@Override
		public void onOpenContacts(final EditTextRecipient editor) {
			hideKeyboard();
			// The keyboard is hidden first. The picker then receives the recipients already
			// entered in the editor.
			RecipientPickerFragment pickerFragment = RecipientPickerFragment.newInstance(
					editor.getRecipients()
			);

			pickerFragment.setPickerListener(new RecipientPickerFragment.PickerListener() {
				@Override
				public void onConfirm(RecipientPickerFragment fragment, final ArrayList<FeedRecipient> selectedRecipients) {
					// Pops the picker page through onBackPressed. Each selected recipient is then
					// added 350 ms later on the editor's own queue, after short display mode has
					// been turned off.
					onBackPressed();
					final Runnable postPickerAction = new Runnable() {
						@Override
						public void run() {
							for (FeedRecipient recipient : selectedRecipients) {
								editor.addRecipient(recipient);
								editor.requestLayout();
							}
						}};

					if (editor.isShortDisplayMode()) {
						editor.setShortDisplayMode(false);
					}

					editor.postDelayed(postPickerAction, 350L);
				}

				@Override
				public void onCancel(RecipientPickerFragment fragment) {
					onBackPressed();
				}});
			pageController.pushPage(pickerFragment,
					R.anim.slide_from_bottom, R.anim.hold);
		}

		@Override
		public boolean onBackKey(EditTextRecipient editor) {
			// Consumes back only while search results are showing and the keyboard is hidden,
			// clearing the typed text. Otherwise returning false lets normal back handling run.
			if (isListVisible() && !keyboardHandle.isKeyboardShown()) {
				recipientInput.clearInput();
				return true;
			}

			return false;
		}

		@Override
		public void onEditorDone(EditTextRecipient editor) {
			editor.setShortDisplayMode(true);
		}
	};

	/**
	 * Binds recipient search rows and switches between the result list and the message layout when
	 * a query finishes.
	 */
	private DataCursorAdapter.DataCursorAdapterListener resultBinder = new DataCursorAdapter.DataCursorAdapterListener()
	{
		@Override
		public void onQueryResult(final DataCursorAdapter adapter, int result)
		{
			if (Logger.DEBUG) {
				Logger.debug("FeedShareActivity", "onDataSetChanged - result=" + result);
			}

			// A result above zero shows the list and zero restores the message layout. For
			// example, result 3 shows the list and result 0 hides it.
			setListVisible(result > 0);
			resultAdapter.notifyDataSetChanged();

			// A new result set while the list is scrolled down jumps back to the first row.
			if (!resultList.isAtTop()) {
				resultList.setSelection(0);
			}
		}

		@Override
		public void newView2(Context context, View view, ViewGroup container) {
			// The holder is kept as the row tag so bindView2 and the item click listener can read
			// it without another lookup.
			view.setTag(new RecipientViewHolder(view));
		}

		@Override
		public void bindView2(View view, Context context, Cursor cursor) {
			FeedRecipient recpt = TTTalkContent.fromCursor(cursor, FeedRecipient.class);
			RecipientViewHolder holder = (RecipientViewHolder)view.getTag();

			if (holder != null) {
				holder.recipient = recpt;
				holder.nameView.setText(recpt.name);
				// Types 10 and 20 show a label from settings in the department line, and any other
				// type shows the recipient's own department.
				if (recpt.type == 10) {
					holder.deptView.setText(SettingsStore.getInstance(FeedShareActivity.this).getSectionBaseGroup());
				} else if (recpt.type == 20) {
					holder.deptView.setText(SettingsStore.getInstance(FeedShareActivity.this).getSectionWorkGroup());
				} else {
					holder.deptView.setText(recpt.dept);
				}

				// Type 0 is a single user, anything else is a group
				if (recpt.type == 0) {
					ImageLoader.displayUserThumb(requestManager,
							ServerApis.resolveUrl(recpt.photoUrl), holder.photoView);
				} else {
					ImageLoader.displayGroupThumb(requestManager,
							ServerApis.resolveUrl(recpt.photoUrl), holder.photoView);
				}
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			try {
				// Non-empty text starts an adapter filter, whose count comes back through
				// onQueryResult. Cleared text hides the list at once.
				if (s.length() > 0) {
					resultAdapter.getFilter().filter(s.toString());
				} else {
					setListVisible(false);
				}

			} catch (Exception e) {
				// A failing filter call is only logged, so typing keeps working.
				Logger.error("FeedShareActivity", "mTextWatcher.onTextChanged - Exception=["
						+ e.getMessage() + "]", e);
			}
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Uses the recipient stored by bindView2. Rows without a holder or bound recipient are
			// ignored.
			RecipientViewHolder holder = (RecipientViewHolder)view.getTag();
			if (holder != null && holder.recipient != null) {
				recipientInput.addRecipient(holder.recipient);
				recipientInput.clearInput();
				setListVisible(false);
			}
		}
	};

	/**
	 * Closes the screen with a slide-down exit. The left button, the done button and back with an
	 * empty page stack all end here.
	 */
	@Override
	public void onInit()
	{
		hideKeyboard();
		finish();
		overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
	}

	@Override
	public void onBackPressed()
	{
		// While a page is on the stack, back goes to its first page instead of closing the
		// activity.
		if (pageController != null && !pageController.isEmpty()) {
			final ChatBaseFragment page = pageController.getFirstPage();
			// A page reporting load-more disabled swallows back entirely.
			if (!page.isLoadMoreEnabled()) {
				return;
			}

			// The pop happens now, unless auto refresh is on and the page index is not 2. In that
			// case it is posted to the next UI-thread turn.
			if (!page.isAutoRefreshEnabled() || page.getPageIndex() == 2) {
				pageController.popWithDefaultAnimation();
			} else {
				UiThreadPoster.post(new Runnable() {
					@Override
					public void run() {
						pageController.popWithDefaultAnimation();
					}
				});
			}
		} else {
			onInit();
		}
	}

	private boolean isListVisible() {
		return resultList.getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns true only when the keyboard was showing and a hide was requested.
	 */
	private boolean hideKeyboard() {
		if (keyboardHandle != null && keyboardHandle.isKeyboardShown()) {
			InputUtils.hideKeyboardFromActivity(FeedShareActivity.this);
			return true;
		}

		return false;
	}

	/**
	 * Fills the header from the feed with recipient summary, sender, date, title, body and any
	 * image, file, calendar or place attachments.
	 */
	private void setDetailHeader(FeedItem item) {
		Resources resources = getResources();
		// One recipient shows just its name. More show the first name plus the count of others:
		// four recipients format the string with the name and 3.
		int count = item.recipients.size();
		if (count > 0) {
			FeedRecipient recipient = item.getFirstRecipient();
			String name = !TextUtils.isEmpty(recipient.name) ?
					recipient.name : resources.getString(R.string.user_unknown);

			// When auto save is on and the first recipient is a single user, a stored user record
			// replaces the name with one built from name and position.
			if (UserSettings.isAutoSaveEnabled() && recipient.type == 0) {
				FeedAuthor author = ContentStore.getInstance().findUser(recipient.userId);
				if (author != null) {
					name = AppUtils.formatUserName(author.name, author.position);
				}
			}

			if (count == 1) {
				headerDetail.recipientText.setText(name);
			} else {
				headerDetail.recipientText.setText(
						getResources().getString(R.string.recipient_display_name,
								name, (count - 1)));
			}
		} else {
			Logger.warn("FeedShareActivity", "setDetailHeader - [NAVER GET HERE] recpts is 0");
			headerDetail.recipientText.setText("");
		}

		// An empty sender name falls back to the unknown-user string.
		if (!TextUtils.isEmpty(item.getSenderName())) {
			headerDetail.userNameText.setText(item.getSenderName());
		} else {
			headerDetail.userNameText.setText(R.string.user_unknown);
		}

		headerDetail.feedDateText.setText(AppUtils.formatDate(this, item.createTime, true));
		if (!TextUtils.isEmpty(item.title)) {
			headerDetail.titleText.setVisibility(View.VISIBLE);
			headerDetail.titleText.setText(item.title);
		} else {
			headerDetail.titleText.setVisibility(View.GONE);
		}

		// Content type 0 is tag markup turned into HTML and then wrapped. If wrapping throws, the
		// unwrapped HTML is loaded. Other types load the content unchanged.
		if (item.contentType == 0) {
			String content = contentFormatter.toHtml(item.content);
			try {
				headerDetail.loadHtmlContent(AppUtils.toHtml(content));
			} catch (Exception ex) {
				Logger.error("FeedShareActivity", "loadDataWithFeed - Exception=" +
						ex.getMessage(), ex);
				headerDetail.loadHtmlContent(content);
			}
		} else {
			headerDetail.loadHtmlContent(item.content);
		}

		ImageLoader.displayUserThumb(requestManager,
				ServerApis.resolveUrl(item.authorPhoto), headerDetail.userPhotoImage);

		if (item.hasImages()) {
			headerDetail.setAttachImages(item.getImages(), requestManager);
		}

		if (item.hasFiles()) {
			headerDetail.setFileAttach(item.getFiles());
		}

		if (item.hasCalendar()) {
			long startTime = item.startTime;
			long endTime = item.endTime;
			boolean allDay = item.allDay;
			headerDetail.setCalendar(startTime, endTime, allDay);
		}

		if (item.hasPlace()) {
			headerDetail.setAttachPlace(item.getPlace(), requestManager);
		}

		// Hides the recipient row, reader and bottom bar. The bookmark uses INVISIBLE, so its
		// space stays reserved.
		headerDetail.setRecipientVisibility(View.GONE);
		headerDetail.setBookmarkVisibilty(View.INVISIBLE);
		headerDetail.setReaderVisibility(View.GONE);
		headerDetail.setBottomBarVisibility(View.GONE);
	}

	/**
	 * Exactly one of the result list and the message layout is shown after each call.
	 */
	private void setListVisible(boolean visible) {
		if (visible) {
			if (resultList.getVisibility() != View.VISIBLE) {
				resultList.setVisibility(View.VISIBLE);
			}
			messageLayout.setVisibility(View.GONE);
		} else {
			if (messageLayout.getVisibility() != View.VISIBLE) {
				messageLayout.setVisibility(View.VISIBLE);
			}
			resultList.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The feed type defaults to 0 when absent. startWithShareObject never sets it, so those
		// shares look the feed up with type 0.
		int feedType = intent.getIntExtra("tttalk_fragment_feed_type", 0);
		String feedId = intent.getStringExtra("tttalk_fragment_feed_id");
		groupId = intent.getStringExtra("tttalk_fragment_group_id");
		FeedShareObject author = (FeedShareObject) intent.getSerializableExtra("tttalk_fragment_feed_share_ojbect");
		if (!TextUtils.isEmpty(feedId)) {
			feed = contentRepository.findFeed(feedType, feedId);
		}

		// Overlay the author data carried by the share object onto the loaded feed
		if (author != null && feed != null) {
			// The share object's author fields and creation time replace those loaded with the
			// feed, so the header shows them.
			feed.authorId = author.authorId;
			feed.authorName = author.authorName;
			feed.authorDept = author.authorDept;
			feed.authorPosition = author.authorPosition;
			feed.authorPhoto = author.authorPhoto;
			feed.createTime = author.createTime;
		}

		// With no feed, no view is looked up or wired. The field-initialized listeners are never
		// attached either.
		if (feed == null) {
			Logger.warn("FeedShareActivity", "onCreate - [NAVER GET HERE] mFeed is NULL, mFeedId="
					+ feedId);
			return;
		}

		// Must be set before setDetailHeader and the adapter binder, which both load thumbnails
		// with it.
		requestManager = ImageLoader.requestManagerFor(this);
		layoutInflater = getLayoutInflater();
		keyboardHandle = (SoftKeyboardHandle)ViewFinder.findActivityView(this
				, R.id.kayboar_handler);
		View layoutPane = ViewFinder.findActivityView(this, R.id.one_pane);
		pageController = new SlidingPageStack(this, layoutPane, keyboardHandle);
		titleLayout = ViewFinder.findChildView(keyboardHandle, R.id.layout_title);
		titleLayout.setVisibility(View.VISIBLE);
		titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
		titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
		rightButton.setOnClickListener(clickListener);
		leftButton.setOnClickListener(clickListener);
		leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
		setupTextButton(rightButton, R.string.action_done);
		titleText.setText(R.string.feed_share_title);
		// The title bar takes the group's palette color only when a group id is given and the
		// store finds that group.
		if (groupId != null) {
			GroupInfo group = contentRepository.findGroup(groupId);
			if (group != null) {
				int bgcolor = AppConfig.paletteColor(group.color);
				titleBackground.setBackgroundColor(bgcolor);
			}
		}

		scrollLayout = ViewFinder.findChildView(keyboardHandle, R.id.layout_scroll_view);
		messageLayout = ViewFinder.findChildView(keyboardHandle, R.id.layout_message);
		scrollView = (ScrollTouchView)ViewFinder.findChildView(keyboardHandle, R.id.scroll_view);
		resultList = (UiListView)ViewFinder.findChildView(keyboardHandle, R.id.list_search);
		// Stops the enclosing scroll view from intercepting touches, so the list can scroll inside
		// it. Returning false still lets the list handle the event itself.
		resultList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scrollView.requestDisallowInterceptTouchEvent(true);
				return false;
			}});
		resultList.setVisibility(View.GONE);
		resultList.setOnItemClickListener(itemClickListener);
		// Starts with no cursor. Rows appear only after the text watcher runs a filter.
		resultAdapter = new DataCursorAdapter(this,
				R.layout.item_list_feed_recipient, null);
		resultAdapter.setListener(resultBinder);
		resultList.setAdapter(resultAdapter);
		recipientInput = (EditTextRecipient)ViewFinder.findChildView(keyboardHandle,
				R.id.edit_to_recipient);
		recipientInput.setVisibilityBtnAddRecipient(View.VISIBLE);
		recipientInput.setHintText(R.string.feed_compose_recipient_hint);
		// The text watcher drives the search, and the recipient listener handles picker, back and
		// done events from the same editor.
		recipientInput.setTextWatcher(textWatcher);
		recipientInput.setOnClickRecipientListener(recipientListener);
		recipientInput.setShortDisplayMode(true);
		headerDetail = (HeaderFeedDetail)ViewFinder.findChildView(keyboardHandle,
				R.id.layout_share);

		headerDetail.setOriginalSenderVisible(false);
		scrollView.addChild(headerDetail.contentHtml);
		// Runs last because it needs headerDetail and requestManager, both assigned above.
		setDetailHeader(feed);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because onCreate returns before headerDetail is assigned when the feed is
		// missing.
		if (headerDetail != null) {
			headerDetail.destroyWebView();
		}
	}

	/**
	 * Caches a search row's views and the recipient bound to it, and is stored as the row's tag.
	 */
	private static class RecipientViewHolder extends RecyclerView.ViewHolder {
		public FeedRecipient recipient;
		public ImageView photoView;
		public TextView nameView;
		public TextView deptView;

		public RecipientViewHolder(View view) {
			super(view);
			photoView = (ImageView)ViewFinder.findChildView(view, R.id.recpt_photo_image);
			nameView  = (TextView)ViewFinder.findChildView(view, R.id.recpt_name_text);
			deptView  = (TextView)ViewFinder.findChildView(view, R.id.recpt_dept_text);
		}
	}

	@Override
	public int getInvalidId() {
		return 50;
	}

	@Override
	public String getScreenName() {
		// May be null when the starting intent carried no group id.
		return groupId;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.feed_share_activity;
	}

	/**
	 * Both start methods send the group and feed ids with CLEAR_TOP and a slide-up entry. This one
	 * also passes the feed type for the store lookup.
	 */
	public static void startWithFeedType(Activity activity,
			String groupId, int feedType, String feedId) {
		Intent intent = new Intent(activity, FeedShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tttalk_fragment_group_id", groupId);
		intent.putExtra("tttalk_fragment_feed_id", feedId);
		intent.putExtra("tttalk_fragment_feed_type", feedType);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
	}

	/**
	 * Passes the share object whose author fields onCreate copies onto the loaded feed. No feed
	 * type is sent, so the lookup uses 0.
	 */
	public static void startWithShareObject(Activity activity,
			String groupId, String feedId, FeedShareObject author) {
		Intent intent = new Intent(activity, FeedShareActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tttalk_fragment_group_id", groupId);
		intent.putExtra("tttalk_fragment_feed_id", feedId);
		intent.putExtra("tttalk_fragment_feed_share_ojbect", author);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
	}
}
