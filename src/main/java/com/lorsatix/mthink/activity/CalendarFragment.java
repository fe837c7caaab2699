/*
 * Shows a collapsible calendar above a sticky-header agenda list, with one day section per day
 * from the first of the month eleven months back through about a year ahead; each section lists
 * the group's event feeds or a placeholder row. Sections are built into `sections` and
 * `sectionsByDay`, then flattened into `items`, which the list adapter reads. Every rebuild path
 * (LoadCalendarTask, the server load in loadCalendar, LoadEventTask, ReloadEventTask) ends by
 * recomputing each section's firstItemPosition and notifying the adapter. The calendar and the
 * list keep each other in step: picking a date scrolls the list, and a new sticky header moves the
 * calendar's selected day, with scrollFromCalendar stopping the two from echoing each other. Feed
 * callbacks from ChatConnection are dropped while the first load task is pending; after that they
 * merge changed feeds into the existing sections.
 */
package com.lorsatix.mthink.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import android.animation.ObjectAnimator;
import calendar.CalendarRange;
import app.profile.BackgroundTask;
import app.profile.BackgroundTask.TaskExecutor;
import app.profile.ChatConnection;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.store.TTTalkContent.Notification2;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.calendar.CollapseCalendarView;
import com.lorsatix.mthink.ui.view.stickylist.StickyListHeadersAdapter;
import com.lorsatix.mthink.ui.view.stickylist.StickyListHeadersListView;
import app.settings.AppConfig;
import debug.Logger;
import app.http.HttpRequests;
import app.http.ResponseListener;
import app.http.ServerApis;
import app.http.ServerApis.FeedPost;
import chat.ChatRepository;
import app.response.ErrorResponse;
import app.response.FeedListParser;
import app.response.ResponseBase;
import app.settings2.SettingsStore;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CalendarFragment extends ChatBaseFragment {
	/**
	 * Callbacks to the hosting screen; each is skipped when no listener has been set.
	 */
	public interface CalendarListener {
		void onCloseClicked(CalendarFragment fragment);
		void onWriteFeedClicked(CalendarFragment fragment, String groupId, long timeMillis);
		void onEventClicked(CalendarFragment fragment, EventItem item);
	}

	private CalendarListener listener = null;

	// Arguments
	private boolean hasTitleBar = false;
	/**
	 * Null when created through newInstance, which makes feed queries cover all groups and lets
	 * onGroupUpdated trigger reloads.
	 */
	private String groupId;
	private String titleText = null;
	private GroupInfo groupInfo = null;

	private TTTalkActivity activity = null;
	private LayoutInflater layoutInflater = null;

	private View titleLayout = null;
	private View titleBackground = null;
	private TextView titleTextView = null;
	private Button leftButton = null;
	private Button rightButton = null;

	private CollapseCalendarView calendarView = null;
	private CalendarRange calendarAdapter = null;
	private StickyListHeadersListView stickyListView = null;
	private CalendarAdapter eventAdapter = null;
	private LoadState loadStateView = null;
	private Button writeFeedButton = null;

	private ContentStore feedStore = ContentStore.getInstance();

	/**
	 * Shared date helper used on the main thread and inside LoadCalendarTask's background step;
	 * ReloadEventTask builds its own helper instead.
	 */
	private CalendarHelper calendarHelper = new CalendarHelper();

	/**
	 * Bounds of the built day sections: rangeStart is the first of the month eleven months back,
	 * and rangeEnd is a day in the month one year ahead.
	 */
	private Date rangeStart = null;
	private Date rangeEnd = null;
	private Date selectedDate = null;

	/**
	 * Both managers are singletons registered in onCreate and unregistered in onDestroy;
	 * feedManager delivers the onFeed* and onGroupUpdated callbacks.
	 */
	private ChatConnection feedManager = null;
	private TaskExecutor feedCallback = new TaskExecutor();

	private ChatRepository eventManager = null;

	/**
	 * Non-null from the delayed start in onViewCreated until LoadCalendarTask.onPostExecute; while
	 * set, feed and group callbacks return early so they cannot rebuild sections mid-load.
	 */
	private LoadCalendarTask loadTask = null;
	/**
	 * Set only after a successful server fetch, so later loadCalendar calls return at once.
	 */
	private Boolean loaded = false;
	/**
	 * Handle of the schedule fetch; a running one blocks a second request.
	 */
	private HttpRequests.DataSyncTask runningTask = null;

	private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Current state of the floating button, so repeated requests for the same state start no
	 * animation.
	 */
	private boolean writeButtonHidden = false;

	/**
	 * Slides the write button down by the floating_button_animation_scope dimension to hide it, or
	 * back to translationY 0 to show it, over 300 ms.
	 */
	private void animateWriteButton(boolean hide) {
		if (writeButtonHidden == hide) {
			return;
		}
		writeButtonHidden = hide;

		final float scopeHeight = getResources().getDimension(R.dimen.floating_button_animation_scope);
		float hiddenY = writeButtonHidden ? scopeHeight : 0;

		ObjectAnimator transitionAnim = ObjectAnimator.ofFloat(writeFeedButton, "translationY", hiddenY).setDuration(300);
		transitionAnim.setInterpolator(interpolator);

		// Clicks are switched off right away so a half-hidden button cannot be pressed during the
		// slide.
		writeFeedButton.setClickable(!hide);
		transitionAnim.start();
	}

	/**
	 * Infers scroll direction from successive onScroll calls and hides the write button while the
	 * list moves toward later rows.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		private int lastFirstVisible = 0;
		private int lastTop = 0;
		private boolean hasScrolled = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Play animation only when the button is appeared
			if (writeFeedButton.getVisibility() == View.VISIBLE) {
				boolean moveDown = false;
				boolean moved = false;

				View firstChild = view.getChildAt(0);
				// An empty list has no first child, so its top is treated as 0.
				int currentTop = (firstChild != null) ? firstChild.getTop() : 0;
				// Same first row: compare its pixel top; content moving up (top decreasing, e.g. 0
				// to -40) means scrolling toward later days.
				if (lastFirstVisible == firstVisibleItem) {
					if (currentTop < lastTop) {
						moveDown = true;
					}
					// A change of one pixel or less counts as no movement, which filters layout
					// jitter.
					moved = (Math.abs(lastTop - currentTop) > 1);
				} else {
					// A different first row always counts as movement; a higher index means
					// scrolling down.
					if (firstVisibleItem > lastFirstVisible) {
						moveDown = true;
					}
					moved = true;
				}

				// Skip scrolls caused by selecting a date in the calendar
				if (moved && hasScrolled && !scrollFromCalendar) {
					animateWriteButton(moveDown);
				}

				// State is saved even when no animation runs; hasScrolled makes the very first
				// callback only record a baseline.
				lastFirstVisible = firstVisibleItem;
				lastTop = currentTop;
				hasScrolled = true;
			}
		}
	};

	/**
	 * Handles the title close button and the floating write button.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();

			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onCloseClicked(CalendarFragment.this);
				}

			} else if (id == R.id.write_feed_button) {
				// Writing needs a selected calendar date; its millis go to the listener along with
				// the fragment's groupId.
				Date date = calendarView.getSelectedDate();
				if (listener != null && date != null) {
					listener.onWriteFeedClicked(CalendarFragment.this, groupId, date.getTime());
				}
			}
		}
	};

	/**
	 * Only event rows are reported; placeholder rows for empty days do nothing when tapped.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			ListItem item = (ListItem) adapterView.getItemAtPosition(position);
			if (item != null) {
				if (item.getItemType() == ListItem.EVENT_ITEM) {
					if (listener != null) {
						listener.onEventClicked(CalendarFragment.this, (EventItem) item);
					}
				}
			}
		}
	};

	/**
	 * scrollFromCalendar marks a list scroll started by a calendar pick so the following
	 * sticky-header change does not move the calendar back.
	 */
	private boolean scrollFromCalendar = false;
	private boolean skipNextSelection = false;

	/**
	 * Bridges the calendar view to the day sections: it answers whether a date has events and
	 * scrolls the agenda when a date is picked.
	 */
	private CollapseCalendarView.Listener calendarListener = new CollapseCalendarView.Listener() {
		@Override
		public boolean hasEvents(Date date) {
			// Dates are looked up by the same day key used when sections were built, so any time
			// within the day finds the section.
			long dayKey = TTTalkContent.toDayKey(date.getTime());

			DaySection section = sectionsByDay.get(dayKey);
			// Sections hold only EventItems (EmptyDayItem rows live only in the flat list), so a
			// non-empty section means the day has at least one event; days outside the built range
			// report false.
			if (section != null && !section.hasNoItems()) {
				return true;
			}
			return false;
		}

		@Override
		public void onDateSelected(Date date) {
			// Show the floating button when a date is selected
			animateWriteButton(false);

			// If day clicked by scrolling agenda list, then all done
			if (skipNextSelection) {
				Logger.log("CalendarFragment", "onDateSelected - already selected in List");
				skipNextSelection = false;
				return;
			}

			long dayKey = TTTalkContent.toDayKey(date.getTime());

			// A date outside the built range has no section, and the list stays where it is.
			DaySection section = sectionsByDay.get(dayKey);
			if (section != null) {
				// Do not selected calendar date again
				scrollFromCalendar = true;

				stickyListView.setSelection(section.firstItemPosition);
			}
		}
	};

	/**
	 * Keeps the calendar cursor on the day whose header is pinned at the top of the list.
	 */
	private StickyListHeadersListView.OnStickyHeaderChangedListener stickyHeaderListener = new StickyListHeadersListView.OnStickyHeaderChangedListener() {
		@Override
		public void onStickyHeaderChanged(StickyListHeadersListView listView, View header, int position, long headerId) {
			// If day changed by selecting calendar, then all done
			if (scrollFromCalendar) {
				Logger.log("CalendarFragment", "onStickyHeaderChanged - already selected in Calendar");
				scrollFromCalendar = false;
				return;
			}

			// If day changed by scrolling agenda list, then update the calendar cursor
			SectionViewHolder viewHolder = (SectionViewHolder) header.getTag();
			// The header view carries the SectionViewHolder set in getHeaderView, which links back
			// to its DaySection.
			if (viewHolder != null) {
				DaySection section = viewHolder.section;

				// Moves the range's selected day, then redraws the calendar to show it.
				calendarAdapter.setSelectedDay(new Date(section.timeMillis));
				calendarView.refresh();
			}

			if (Logger.enabled) {
				Logger.log("CalendarFragment", "onStickyHeaderChanged - headerId=" + headerId);
			}
		}
	};

	private StickyListHeadersListView.OnStickyHeaderOffsetChangedListener stickyHeaderOffsetListener = new StickyListHeadersListView.OnStickyHeaderOffsetChangedListener() {
		@Override
		public void onStickyHeaderOffsetChanged(StickyListHeadersListView listView, View header, int offset) {
		}
	};

	/**
	 * Repository notifications of type 1 carry a FeedItem; only event feeds are merged, and this
	 * path does not check loadTask.
	 */
	private ChatRepository.Listener eventListener = new ChatRepository.Listener() {
		@Override
		public void onNotification(Notification2 notification) {
			if (notification.type == 1) {
				FeedItem event = (FeedItem)notification.payload;
				if (event.isEvent()) {
					// Update the only one event information
					new LoadEventTask(feedCallback).execute(new FeedItem[]{event});
				}
			}
		}
	};

	/**
	 * Creates the all-groups calendar: no title bar and no group id.
	 */
	public static CalendarFragment newInstance() {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", false);

		CalendarFragment fragment = new CalendarFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Creates a calendar for one group, with a title bar that shows the group's name and color.
	 */
	public static CalendarFragment newInstanceForGroup(String groupId) {
		Bundle args = new Bundle();
		args.putBoolean("tttalk_fragment_title_has", true);
		args.putString("tttalk_fragment_group_id", groupId);

		CalendarFragment fragment = new CalendarFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Wraps a single Calendar to normalize times to the start of a day; one instance is not meant
	 * for use from two threads at once.
	 */
	private static class CalendarHelper {
		private Calendar calendar = Calendar.getInstance();

		public CalendarHelper() {
		}

		/**
		 * Sets AM with hour, minute and second to 0, so for example 15:42:10 becomes 00:00:00 of
		 * the same day in the default time zone.
		 */
		public void setDate(Date date) {
			calendar.setTime(date);
			calendar.set(Calendar.AM_PM, Calendar.AM);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}

		public void setTimeMillis(long millis) {
			calendar.setTimeInMillis(millis);
			calendar.set(Calendar.AM_PM, Calendar.AM);
			calendar.set(Calendar.HOUR, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}

		/**
		 * Calendar.add carries over into larger fields, so adding one to the 31st of a month moves
		 * to the 1st of the next.
		 */
		public void addField(int field, int amount) {
			calendar.add(field, amount);
		}

		public void clear() {
			calendar.clear();
		}

		public int getField(int field) {
			return calendar.get(field);
		}

		public int getActualMaximum(int field) {
			return calendar.getActualMaximum(field);
		}

		public String getDisplayName(int field, int style, Locale locale) {
			return calendar.getDisplayName(field, style, locale);
		}

		public Date getDate() {
			return calendar.getTime();
		}

		public long getTimeInMillis() {
			return calendar.getTimeInMillis();
		}

		public void setField(int field, int value) {
			calendar.set(field, value);
		}
	}

	/**
	 * Row model for the flat agenda list; sectionIndex gives the owning day section and header id,
	 * and dayKey gives the day.
	 */
	private static abstract class ListItem {
		public static final int EVENT_ITEM = 0;
		public static final int NODATE_ITEM = 2;

		public int sectionIndex;
		public long dayKey;

		public abstract int getItemType();
	}

	/**
	 * One calendar day in the built range, holding the event rows that fall on it.
	 */
	private static class DaySection {
		public final int sectionIndex;
		public final long timeMillis;
		public final long dayKey;
		public final int dayOfMonth;
		public final String dayName;
		/**
		 * Index of this day's first row in the flat items list; reset on every flatten and used to
		 * scroll the list to the day.
		 */
		public int firstItemPosition;
		public ArrayList<ListItem> items = new ArrayList<ListItem>();

		public DaySection(int sectionIndex, long timeMillis, long dayKey, int dayOfMonth, String dayName) {
			this.sectionIndex = sectionIndex;
			this.timeMillis = timeMillis;
			this.dayKey = dayKey;
			this.dayOfMonth = dayOfMonth;
			this.dayName = dayName;
		}

		public void clearItems() {
			if (!items.isEmpty()) {
				items.clear();
			}
		}

		/**
		 * Matches only event rows by eventId; eventId must not be null.
		 */
		public boolean hasEvent(String eventId) {
			for (ListItem item : items) {
				if (item.getItemType() == ListItem.EVENT_ITEM) {
					if (eventId.equals(((EventItem)item).eventId)) {
						return true;
					}
				}
			}
			return false;
		}

		public ListItem findEvent(String eventId) {
			for (ListItem item : items) {
				if (item.getItemType() == ListItem.EVENT_ITEM) {
					if (eventId.equals(((EventItem)item).eventId)) {
						return item;
					}
				}
			}
			return null;
		}

		/**
		 * Removes the first matching event; returning right after the remove keeps the for-each
		 * from going on over a changed list, which would throw ConcurrentModificationException.
		 */
		public boolean removeEvent(String eventId) {
			for (ListItem item : items) {
				if (item.getItemType() == ListItem.EVENT_ITEM) {
					if (eventId.equals(((EventItem)item).eventId)) {
						items.remove(item);
						return true;
					}
				}
			}
			return false;
		}

		public void addItem(ListItem item) {
			items.add(item);
		}

		public boolean hasNoItems() {
			return items.isEmpty();
		}

		public ArrayList<ListItem> getItems() {
			return items;
		}
	}

	/**
	 * Agenda row for one event on one day; an event that spans several days gets a separate
	 * EventItem in each day's section.
	 */
	public static class EventItem extends ListItem {
		public String location;
		public String eventId;
		public String summary;
		public long startMillis;
		public long endMillis;
		public boolean allDay;
		/**
		 * Text shown for timed events, built from the start and end millis.
		 */
		public String timeRangeText;

		public EventItem(CalendarHelper helper, int sectionIndex, long dayKey, String eventId, String location, String summary, boolean allDay, long startMillis, long endMillis) {
			super();
			this.sectionIndex = sectionIndex;
			this.dayKey = dayKey;
			this.location = location;
			this.eventId = eventId;
			this.summary = summary;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.allDay = allDay;

			// Both ends are normalized to the start of their day, so equal results mean the event
			// starts and ends on the same day.
			helper.setTimeMillis(startMillis);
			long startDayKey = helper.getTimeInMillis();
			helper.setTimeMillis(endMillis);
			long endDayKey = helper.getTimeInMillis();

			Context context = TTTalkApplication.appContext;
			// Same-day events show times only (for example "09:00 ~ 11:00"), while multi-day
			// events show both dates.
			if (startDayKey == endDayKey) {
				this.timeRangeText = String.format("%s ~ %s", AppUtils.formatTime(context, startMillis), AppUtils.formatTime(context, endMillis));
			} else {
				this.timeRangeText = String.format("%s ~ %s", AppUtils.formatDate(context, startMillis), AppUtils.formatDate(context, endMillis));
			}
		}

		@Override
		public int getItemType() {
			return ListItem.EVENT_ITEM;
		}

		/**
		 * Refreshes the shown fields in place for an event already in a section; location and
		 * eventId are kept, and the time text is rebuilt the same way as in the constructor.
		 */
		public void updateDetails(CalendarHelper helper, String summary, boolean allDay, long startMillis, long endMillis) {
			this.summary = (summary != null) ? summary.trim() : summary;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.allDay = allDay;

			helper.setTimeMillis(startMillis);
			long startDayKey = helper.getTimeInMillis();
			helper.setTimeMillis(endMillis);
			long endDayKey = helper.getTimeInMillis();

			Context context = TTTalkApplication.appContext;
			if (startDayKey == endDayKey) {
				this.timeRangeText = String.format("%s ~ %s", AppUtils.formatTime(context, startMillis), AppUtils.formatTime(context, endMillis));
			} else {
				this.timeRangeText = String.format("%s ~ %s", AppUtils.formatDate(context, startMillis), AppUtils.formatDate(context, endMillis));
			}
		}
	};

	/**
	 * Placeholder row for a day with no events; it is added to the flat list only and never to a
	 * section.
	 */
	private static class EmptyDayItem extends ListItem {
		public EmptyDayItem(int sectionIndex, long dayKey) {
			super();
			this.sectionIndex = sectionIndex;
			this.dayKey = dayKey;
		}

		@Override
		public int getItemType() {
			return ListItem.NODATE_ITEM;
		}
	}

	/**
	 * Day sections in date order, each at the list index equal to its sectionIndex; onCreate wraps
	 * the list as synchronized.
	 */
	private List<DaySection> sections = null;
	/**
	 * Day key to section, used for calendar lookups; rebuilds overwrite entries for the same keys
	 * instead of clearing the map.
	 */
	private HashMap<Long, DaySection> sectionsByDay = new HashMap<Long, DaySection>();
	/**
	 * Flattened rows read by CalendarAdapter: each day contributes its events, or one
	 * EmptyDayItem.
	 */
	private ArrayList<ListItem> items = new ArrayList<ListItem>();

	/**
	 * Serves the flat items list to the sticky list, with one header per day section.
	 */
	private class CalendarAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
		@Override
		public ListItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * One layout serves both row types; the event block and the empty-day text are toggled, so
		 * a recycled view always has the right one visible.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EventViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_list_calendar_agenda, parent, false);

				viewHolder = new EventViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (EventViewHolder)convertView.getTag();
			}

			ListItem listItem = getItem(position);
			if (listItem.getItemType() == ListItem.EVENT_ITEM) {
				EventItem item = (EventItem) listItem;

				viewHolder.listItem = listItem;
				viewHolder.emptyText.setVisibility(View.GONE);
				viewHolder.eventLayout.setVisibility(View.VISIBLE);
				viewHolder.nameText.setText(item.summary);
				viewHolder.senderText.setText(item.location);

				if (item.allDay) {
					viewHolder.dateText.setText(R.string.state_all_day);
				} else {
					viewHolder.dateText.setText(item.timeRangeText);
				}

			} else {
				viewHolder.listItem = null;
				viewHolder.eventLayout.setVisibility(View.GONE);
				viewHolder.emptyText.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Rows of the same day share the section index, so the sticky list groups them under
			// one header.
			return getItem(position).sectionIndex;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			SectionViewHolder viewHolder = null;
			ListItem listItem = getItem(position);

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.item_list_calendar_header, parent, false);

				viewHolder = new SectionViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SectionViewHolder)convertView.getTag();
			}

			// The header shows the day of month and short weekday name, for example "7 Tue", and
			// keeps the section for the sticky-header listener.
			DaySection section = sections.get(listItem.sectionIndex);
			viewHolder.section = section;
			viewHolder.sectionText.setText(String.format("%d %s", section.dayOfMonth, section.dayName));

			return convertView;
		}

		/**
		 * Clamps the requested section index into 0..size-1 and returns it; for example 400 with
		 * 365 sections gives 364, and no sections gives 0.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			if (sections.isEmpty()) {
				return 0;
			}

			if (sectionIndex >= sections.size()) {
				sectionIndex = sections.size() - 1;
			} else if (sectionIndex < 0) {
				sectionIndex = 0;
			}
			return sectionIndex;
		}

		@Override
		public int getSectionForPosition(int position) {
			return getItem(position).sectionIndex;
		}

		@Override
		public Object[] getSections() {
			return sections.toArray(new DaySection[0]);
		}
	}

	/**
	 * Adds a newly sent event feed to the matching day sections; only posts of type 0 are passed
	 * on.
	 */
	@Override
	public void onFeedSent(TaskExecutor callback, String groupId, FeedPost post) {
		// Skip the update if the fragment is not currently added.
		if (!isAdded()) {
			return;
		}

		// While the first load is pending, loadTask still holds it and its onPostExecute rebuilds
		// the list.
		if (loadTask != null) {
			return; // Do not execute another task when calendar load task is running
		}

		// Check whether the feed message has event data
		if (post.isEvent()) {
			if (post.type == 0) {
				if (Logger.enabled) {
					Logger.log("CalendarFragment", "onFeedPostSent - add event to calendar, groupId=" + groupId);
				}

				new LoadEventTask(feedCallback).execute(new FeedItem[]{post});
			}
		}
	}

	/**
	 * Merges every reloaded feed; an empty array makes LoadEventTask fall back to all stored feeds
	 * of the group.
	 */
	@Override
	public void onFeedReloaded(TaskExecutor callback, String groupId, FeedItem[] feeds) {
		if (!isAdded()) {
			return;
		}
		if (loadTask != null) {
			return; // Do not execute another task when calendar load task is running
		}

		if (Logger.enabled) {
			Logger.log("CalendarFragment", "onFeedReloaded - reload events, groupId=" + groupId + ", feeds.length=" + feeds.length);
		}
		new LoadEventTask(feedCallback).execute(feeds);
	}

	/**
	 * The deleted feed is merged like any other; it is taken out of a section only when
	 * LoadEventTask sees syncState 2 or finds it outside the day's range.
	 */
	@Override
	public void onFeedDeleted(TaskExecutor callback, FeedItem feed) {
		if (!isAdded()) {
			return;
		}
		if (loadTask != null) {
			return; // Do not execute another task when calendar load task is running
		}

		if (Logger.enabled) {
			Logger.log("CalendarFragment", "onFeedDeleted - delete events, feedId=" + feed.feedId);
		}
		new LoadEventTask(feedCallback).execute(new FeedItem[]{feed});
	}

	@Override
	public void onFeedUpdated(TaskExecutor callback, FeedItem event) {
		if (!isAdded()) {
			return;
		}
		if (loadTask != null) {
			return; // Do not execute another task when calendar load task is running
		}

		new LoadEventTask(feedCallback).execute(new FeedItem[]{event});
	}

	/**
	 * Fetches the schedule from the server, stores the feeds locally, and rebuilds the range,
	 * sections and list on success; it runs at most once after a success.
	 */
	public void loadCalendar() {
		if (loaded) {
			return;
		}

		// Skip while a previous request is still running
		if (runningTask != null && AsyncTask.Status.RUNNING == runningTask.getStatus()) {
			return;
		}

		// The last cache time is sent so the server can return only changes since then.
		SettingsStore settingsStore = SettingsStore.getInstance(activity);
		String lastUpdated = settingsStore.getLastCacheTime();

		final String email = AppConfig.DeviceInfo.getEmail();
		runningTask = ServerApis.fetchSchedule(0, email, lastUpdated,
				new ResponseListener() {
					@Override
					public ResponseBase parseJson(int id, JsonReader reader) {
						// The parse step also writes feeds to the local store, so the store is
						// updated before onSuccess reads it back.
						FeedListParser parser = new FeedListParser().parseFeedList(reader);
						if (!parser.isFailed()) {
							ArrayList<FeedItem> items = parser.getFeeds();

							// Mark feeds as new or existing in the local database
							for (FeedItem item : items) {
								// Feeds in sync state 2 are removed ones
								if (item.syncState != 2) {
									// Check the feed item is exist in local database
									TTTalkContent existFeed = feedStore.findContent(item.groupId, item.feedId);
									if (existFeed != null) {
										// If existed, just update the item
										item.id = existFeed.id;
										// Existing feeds take the stored row id and syncState 1 so
										// saveFeeds updates them; new ones get 0, and removed ones
										// keep 2.
										item.syncState = 1;
									} else {
										item.syncState = 0;
									}
								}
							}

							feedStore.saveFeeds(items);
						}
						return parser;
					}

					@Override
					public void onSuccess(int id, ResponseBase response) {
						// A null calendarView means the view was never created, so there is
						// nothing to rebuild.
						if (calendarView == null) {
							return;
						}

						loaded = true;
						// Used only when no date is selected yet; it sets selectedDate to the
						// start of today.
						if (selectedDate == null) {
							Date today = new Date();
							calendarHelper.setDate(today);

							// Add one year
							calendarHelper.addField(Calendar.YEAR, 1);
							// Set calendar date to first day of month
							calendarHelper.setField(Calendar.DAY_OF_MONTH, 1);
							// Set calendar date to last day of month
							calendarHelper.setField(Calendar.DAY_OF_MONTH, calendarHelper.getActualMaximum(Calendar.DAY_OF_MONTH));
							// Set the date to today
							calendarHelper.setDate(today);

							selectedDate = calendarHelper.getDate();
						}

						long dayKey = TTTalkContent.toDayKey(selectedDate.getTime());

						DaySection section = sectionsByDay.get(dayKey);
						calendarView.refresh();
						if (section != null) {
							// Do not selected calendar date again
							scrollFromCalendar = true;

							stickyListView.setSelection(section.firstItemPosition);
						}

						// Recomputes the range from today: `day` is the last day of this month one
						// year later, so on the 10th of a month whose counterpart next year has 30
						// days, rangeEnd becomes the 30th of that month next year.
						Date today = new Date();
						calendarHelper.clear();
						calendarHelper.setDate(today);

						// Add one year
						calendarHelper.addField(Calendar.YEAR, 1);
						// Set calendar date to first day of month
						calendarHelper.setField(Calendar.DAY_OF_MONTH, 1);
						// Set calendar date to last day of month
						calendarHelper.setField(Calendar.DAY_OF_MONTH, calendarHelper.getActualMaximum(Calendar.DAY_OF_MONTH));
						// Get last day of month
						int day = calendarHelper.getField(Calendar.DAY_OF_MONTH);

						// Set the date to today
						calendarHelper.setDate(today);

						// The selection is always reset to the start of today after a server load.
						selectedDate = calendarHelper.getDate();

						// Range end: that day of this month, one year later
						calendarHelper.setDate(selectedDate);
						calendarHelper.setField(Calendar.DAY_OF_MONTH, day);
						calendarHelper.addField(Calendar.YEAR, 1);

						rangeEnd = calendarHelper.getDate();

						calendarHelper.setDate(selectedDate);
						// Start is the 1st of the current month minus 11 months, so twelve
						// calendar months are covered up to this one.
						calendarHelper.setField(Calendar.DAY_OF_MONTH, 1);
						// Sub eleven month
						calendarHelper.addField(Calendar.MONTH, -11);

						rangeStart = calendarHelper.getDate();

						// A new range object replaces the old one, so the calendar's selected day
						// becomes today.
						calendarAdapter = new CalendarRange(selectedDate, CalendarRange.Mode.WEEK, rangeStart, rangeEnd);
						calendarView.setRange(calendarAdapter);

						sections.clear();

						// currMillis starts at 0 so the loop runs at least once; since it is read
						// before each section is made, the section that first reaches rangeEnd is
						// still added.
						long currMillis = 0;
						int sectionIndex = 0;
						Locale locale = Locale.getDefault();

						calendarHelper.setDate(rangeStart);
						while (rangeEnd.getTime() > currMillis) {
							currMillis = calendarHelper.getTimeInMillis();

							String dayName = calendarHelper.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
							long day_key = TTTalkContent.toDayKey(currMillis);

							DaySection dateSection = new DaySection(sectionIndex, currMillis, day_key, calendarHelper.getField(Calendar.DAY_OF_MONTH), dayName);
							sections.add(dateSection);

							sectionsByDay.put(day_key, dateSection);

							// Calendar.DAY_OF_MONTH의 값에 1일 추가
							calendarHelper.addField(Calendar.DAY_OF_MONTH, 1);
							sectionIndex++;
						}

						// groupId null asks the store for feeds of all groups.
						ArrayList<FeedItem> events = feedStore.getFeedsByGroup(groupId);
						if (Logger.enabled) {
							Logger.log("CalendarFragment", "LoadCalendarTask - load feeds=" + events.size());
						}
						for (FeedItem event : events) {
							if (event.eventStart > 0) {
								Logger.log("CalendarFragment", "LoadCalendarTask - feed event.mEventStart = " + event.eventStart +
										", event.mEventEnd=" + event.eventEnd +
										", event.mSumupText=" + event.summary + ", event.mId=" + event.id);
							}
						}

						// Detect section item
						for (DaySection section2 : sections) {
							for (FeedItem event : events) {
								// An event joins a day when the day key lies within the feed's
								// startMillis..endMillis, inclusive, so an event spanning three
								// days lands in three sections.
								if (event.startMillis <= section2.dayKey && section2.dayKey <= event.endMillis) {
									section2.addItem(new EventItem(calendarHelper, section2.sectionIndex, section2.dayKey, event.feedId, event.location, event.summary, event.allDay, event.eventStart, event.eventEnd));
									Logger.log("CalendarFragment", "LoadCalendarTask - section.addEvents sumupText= " + event.summary + "event.mEventEnd=" + event.eventEnd);
								}
							}
						}

						// The progress footer is only needed until the first rebuild completes.
						stickyListView.removeFooterView(loadStateView);

						calendarView.refresh();
						items.clear();

						// Items
						for (DaySection section2 : sections) {
							// Example: day A empty, day B with two events, day C empty gives rows
							// [emptyA, e1, e2, emptyC] and first positions 0, 1 and 3.
							section2.firstItemPosition = items.size();
							if (section2.hasNoItems()) {
								items.add(new EmptyDayItem(section2.sectionIndex, section2.dayKey));
							} else {
								for (ListItem item : section2.getItems()) {
									items.add(item);
								}
							}
						}

						eventAdapter.notifyDataSetChanged();

						dayKey = TTTalkContent.toDayKey(selectedDate.getTime());
						DaySection section2 = sectionsByDay.get(dayKey);

						// Scrolls the list to today's section.
						stickyListView.setSelection(section2.firstItemPosition);
					}

					@Override
					public void onFailure(int id, int statusCode, ErrorResponse errorResponse) {
					}
				}
		);
	}

	/**
	 * Builds the day sections in the background from rangeStart and rangeEnd set in onCreateView,
	 * then flattens them on the main thread.
	 */
	private class LoadCalendarTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... args) {
			// Same walk as in loadCalendar: one section per day, the last one being the first day
			// at or past rangeEnd.
			long currMillis = 0;
			int sectionIndex = 0;
			Locale locale = Locale.getDefault();

			// A server load may have built the sections already.
			sections.clear();
			calendarHelper.setDate(rangeStart);
			while (rangeEnd.getTime() > currMillis) {
				currMillis = calendarHelper.getTimeInMillis();

				String day = calendarHelper.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
				long day_key = TTTalkContent.toDayKey(currMillis);

				DaySection section = new DaySection(sectionIndex, currMillis, day_key, calendarHelper.getField(Calendar.DAY_OF_MONTH), day);
				sections.add(section);

				sectionsByDay.put(day_key, section);

				// Add day 1
				calendarHelper.addField(Calendar.DAY_OF_MONTH, 1);
				sectionIndex++;
			}

			ArrayList<FeedItem> items = feedStore.getFeedsByGroup(groupId);
			if (Logger.enabled) {
				Logger.log("CalendarFragment", "LoadCalendarTask - load feeds=" + items.size());
			}

			for (DaySection section : sections) {
				for (FeedItem event : items) {
					// Events are matched to days from the local store only; no server call is made
					// here.
					if (event.startMillis <= section.dayKey && section.dayKey <= event.endMillis) {
						section.addItem(new EventItem(calendarHelper, section.sectionIndex, section.dayKey, event.feedId, event.location, event.summary, event.allDay, event.eventStart, event.eventEnd));
					}
				}
			}
			// The result is only the feed count; the sections themselves are shared state read in
			// onPostExecute.
			return items.size();
		}

		@Override
		protected void onPostExecute(Integer args) {
			// Runs on the main thread, so the flat list and adapter are changed only there.
			stickyListView.removeFooterView(loadStateView);

			calendarView.refresh();
			items.clear();

			// Items
			for (DaySection section : sections) {
				section.firstItemPosition = items.size();
				if (section.hasNoItems()) {
					items.add(new EmptyDayItem(section.sectionIndex, section.dayKey));
				} else {
					for (ListItem item : section.getItems()) {
						items.add(item);
					}
				}
			}

			eventAdapter.notifyDataSetChanged();

			// Scrolls to the selected day when it lies in the built range.
			long dayKey = TTTalkContent.toDayKey(selectedDate.getTime());
			DaySection section = sectionsByDay.get(dayKey);
			if (section != null) {
				stickyListView.setSelection(section.firstItemPosition);
			}

			//Show the floating button only when the settings of tracking enabled
			if (!AppConfig.UserSettings.isTrackingEnabled()) {
				// The write button stays GONE when tracking is off; otherwise it first appears
				// here, after the list is filled.
				writeFeedButton.setVisibility(View.GONE);
			} else {
				writeFeedButton.setVisibility(View.VISIBLE);
			}

			// Clearing this lets feed and group callbacks start their own update tasks again.
			loadTask = null;
		}

		/**
		 * Starts the task through AppUtils.executeTask with no arguments.
		 */
		public void execute() {
			AppUtils.executeTask(this, new Void[0]);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registers this fragment with the hosting activity once its activity has been created.
		activity.onEvent(this);
	}

	/**
	 * Reads the arguments and registers with both managers; arguments must be set, as newInstance
	 * and newInstanceForGroup do.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		hasTitleBar = args.getBoolean("tttalk_fragment_title_has", false);
		groupId = args.getString("tttalk_fragment_group_id");
		titleText = args.getString("tttalk_fragment_title_text", null);
		if (groupId != null) {
			groupInfo = feedStore.getGroupInfo(groupId);
		}

		activity = (TTTalkActivity)getActivity();
		// Synchronized because background tasks and main-thread code both touch the sections;
		// iteration still needs an explicit synchronized block, as the event tasks use.
		sections = Collections.synchronizedList(new ArrayList<DaySection>());

		feedManager = ChatConnection.getInstance(activity);
		feedManager.addListener(this);

		eventManager = ChatRepository.getInstance(activity);
		eventManager.addListener(eventListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.calendar_fragment, container, false);
		layoutInflater = inflater;

		// With a title bar, the close button is on the left, the right button is hidden, and the
		// group's color and name override any title text.
		if (hasTitleBar) {
			titleLayout = ViewFinder.findChildView(rootView, R.id.layout_title);
			titleLayout.setVisibility(View.VISIBLE);

			titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);

			titleTextView = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
			leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
			rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
			rightButton.setVisibility(View.INVISIBLE);

			leftButton.setOnClickListener(clickListener);
			leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

			if (groupInfo != null) {
				int titleColor = AppConfig.paletteColor(groupInfo.color);
				titleBackground.setBackgroundColor(titleColor);

				titleTextView.setText(groupInfo.name);
			} else {
				if (!TextUtils.isEmpty(titleText)) {
					titleTextView.setText(titleText);
				}
			}

		} else {
			titleLayout = ViewFinder.findChildView(rootView, R.id.layout_title);
			titleLayout.setVisibility(View.GONE);
		}

		writeFeedButton = (Button)ViewFinder.findChildView(rootView, R.id.write_feed_button);
		writeFeedButton.setOnClickListener(clickListener);
		// Kept invisible until LoadCalendarTask decides between VISIBLE and GONE.
		writeFeedButton.setVisibility(View.INVISIBLE);

		Date today = new Date();
		calendarHelper.setDate(today);

		// Add one year
		calendarHelper.addField(Calendar.YEAR, 1);
		// Set calendar date to first day of month
		calendarHelper.setField(Calendar.DAY_OF_MONTH, 1);
		// Set calendar date to last day of month
		calendarHelper.setField(Calendar.DAY_OF_MONTH, calendarHelper.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Get last day of month
		int day = calendarHelper.getField(Calendar.DAY_OF_MONTH);

		// Set the date to today
		calendarHelper.setDate(today);

		selectedDate = calendarHelper.getDate();

		// Range end: that day of this month, one year later
		calendarHelper.setDate(selectedDate);
		// Same range calculation as in loadCalendar; rangeStart and rangeEnd must be set here
		// before LoadCalendarTask reads them.
		calendarHelper.setField(Calendar.DAY_OF_MONTH, day);
		calendarHelper.addField(Calendar.YEAR, 1);

		rangeEnd = calendarHelper.getDate();

		calendarHelper.setDate(selectedDate);
		calendarHelper.setField(Calendar.DAY_OF_MONTH, 1);
		// Sub eleven month
		calendarHelper.addField(Calendar.MONTH, -11);

		rangeStart = calendarHelper.getDate();

		calendarAdapter = new CalendarRange(selectedDate, CalendarRange.Mode.WEEK, rangeStart, rangeEnd);

		calendarView = (CollapseCalendarView)ViewFinder.findChildView(rootView, R.id.calendar_view);
		calendarView.setRange(calendarAdapter);
		calendarView.setListener(calendarListener);

		// Progress footer shown below the list until the first load finishes.
		loadStateView = (LoadState)inflater.inflate(R.layout.load_state, null);

		eventAdapter = new CalendarAdapter();

		stickyListView = (StickyListHeadersListView)ViewFinder.findChildView(rootView, R.id.list_view);
		stickyListView.setOnStickyHeaderChangedListener(stickyHeaderListener);
		stickyListView.setOnStickyHeaderOffsetChangedListener(stickyHeaderOffsetListener);
		// Rows are drawn under the pinned header, and each header view carries its section for the
		// header-change listener.
		stickyListView.setDrawingListUnderStickyHeader(true);
		stickyListView.setFastScrollEnabled(false);
		stickyListView.setAreHeadersSticky(true);
		stickyListView.addFooterView(loadStateView);
		stickyListView.setOnItemClickListener(itemClickListener);
		stickyListView.setOnScrollListener(scrollListener);
		// The adapter starts with an empty items list; rows arrive after the delayed load.
		stickyListView.setAdapter(eventAdapter);
		loadStateView.showProgress();

		return rootView;
	}

	/**
	 * Unregisters both listeners added in onCreate so the managers stop calling back into this
	 * fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		eventManager.removeListener(eventListener);
		feedManager.removeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Logger.enabled) {
			Logger.debug("CalendarFragment", "onPause - Fragment Calendar");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Logger.enabled) {
			Logger.debug("CalendarFragment", "onResume - Fragment Calendar");
		}
	}

	/**
	 * Starting the load 300 ms after the view exists lets the first layout finish before the task
	 * runs, and loadTask holds back feed callbacks in the meantime.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Start loading after a short delay
		stickyListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadTask = new LoadCalendarTask();
				loadTask.execute();
			}
		}, 300);
	}

	@Override
	public int getInvalidId() {
		return 6;
	}

	@Override
	public boolean isLoadMoreEnabled() {
		return true;
	}

	/**
	 * Reloads all events only for the all-groups calendar, and only when at least one updated
	 * group has type 2; one reload covers every such group.
	 */
	@Override
	public void onGroupUpdated(TaskExecutor callback, GroupInfo[] groupInfos) {
		// Skip the update if the fragment is not currently added.
		if (!isAdded()) {
			return;
		}

		if (loadTask != null) {
			return; // Do not execute another task when calendar load task is running
		}

		for (GroupInfo group : groupInfos) {
			if (group.type == 2 && groupId == null) {
				new ReloadEventTask(feedCallback).start(new Void[0]);
				break;
			}
		}
	}

	/**
	 * Merges a set of feeds into the existing day sections: it adds new events, updates known
	 * ones, and removes deleted or moved ones.
	 */
	private class LoadEventTask extends BackgroundTask<FeedItem, Void, ArrayList<FeedItem>> {
		public LoadEventTask(TaskExecutor callback) {
			super(callback);
		}

		@Override
		protected ArrayList<FeedItem> doInBackgroundTask(FeedItem... events) {
			// A null or empty input means "reload everything": the group's stored feeds are used
			// instead.
			if (events == null || events.length <= 0) {
				events = null;
			}

			if (events != null && events.length > 0) {
				ArrayList<FeedItem> items = new ArrayList<FeedItem>();
				for (FeedItem event : events) {
					items.add(event);
				}
				return items;
			}

			return feedStore.getFeedsByGroup(groupId);
		}

		@Override
		protected void onPostExecuteTask(ArrayList<FeedItem> items) {
			super.onPostExecuteTask(items);

			// A cancelled task leaves the sections and list as they were.
			if (isCancelled()) {
				if (Logger.enabled) {
					Logger.log("CalendarFragment", "LoadEventTask - load cancelled !!!");
				}
				return;
			}
			if (Logger.enabled) {
				Logger.log("CalendarFragment", "LoadEventTask - load feeds=" + items.size());
			}

			// Holds the synchronized list's lock while iterating and changing sections so other
			// users of the list see it whole.
			synchronized (sections) {
				for (DaySection section2 : sections) {
					for (FeedItem event : items) {
						// Inside the event's range, the feed is either removed (syncState 2),
						// added once, or updated in place.
						if (event.startMillis <= section2.dayKey && section2.dayKey <= event.endMillis) {
							if (event.syncState == 2) {
								// Marked as removed feed item
								section2.removeEvent(event.feedId);
							} else {
								if (!section2.hasEvent(event.feedId)) {
									section2.addItem(new EventItem(calendarHelper, section2.sectionIndex, section2.dayKey, event.feedId, event.location, event.summary, event.allDay, event.eventStart, event.eventEnd));
								} else {
									EventItem item = (EventItem) section2.findEvent(event.feedId);
									if (item != null) {
										item.updateDetails(calendarHelper, event.summary, event.allDay, event.eventStart, event.eventEnd);
									}
								}
							}
						} else {
							// Outside the range, any copy is dropped, so an event whose dates
							// moved leaves the days it no longer covers.
							if (section2.hasEvent(event.feedId)) {
								section2.removeEvent(event.feedId);
							}
						}
					}
				}

				calendarView.refresh();
				// The flat list is rebuilt from scratch, the same way as after the first load.
				CalendarFragment.this.items.clear();

				// Items
				for (DaySection section2 : sections) {
					section2.firstItemPosition = CalendarFragment.this.items.size();
					if (section2.hasNoItems()) {
						CalendarFragment.this.items.add(new EmptyDayItem(section2.sectionIndex, section2.dayKey));
					} else {
						for (ListItem item : section2.getItems()) {
							CalendarFragment.this.items.add(item);
						}
					}
				}

				eventAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds every section's events from the local store, starting from empty sections, then
	 * flattens them on the main thread.
	 */
	private class ReloadEventTask extends BackgroundTask<Void, Void, Integer> {
		public ReloadEventTask(TaskExecutor callback) {
			super(callback);
		}

		@Override
		protected Integer doInBackgroundTask(Void... items) {
			ArrayList<FeedItem> events = feedStore.getFeedsByGroup(groupId);
			if (Logger.enabled) {
				Logger.log("CalendarFragment", "LoadCalendarTask - load feeds=" + events.size());
			}

			// A fresh helper keeps this background work off the fragment's shared calendarHelper.
			CalendarHelper helper = new CalendarHelper();
			for (DaySection section : sections) {
				// Clearing first means feeds no longer in the store vanish from their days.
				section.clearItems();
				for (FeedItem event : events) {
					if (event.startMillis <= section.dayKey && section.dayKey <= event.endMillis) {
						section.addItem(new EventItem(helper, section.sectionIndex, section.dayKey, event.feedId, event.location, event.summary, event.allDay, event.eventStart, event.eventEnd));
					}
				}
			}
			return events.size();
		}

		@Override
		protected void onPostExecuteTask(Integer result) {
			super.onPostExecuteTask(result);

			if (isCancelled()) {
				if (Logger.enabled) {
					Logger.log("CalendarFragment", "ReloadEventTask - load cancelled !!!");
				}
				return;
			}

			synchronized (sections) {
				calendarView.refresh();
				CalendarFragment.this.items.clear();

				for (DaySection section : sections) {
					section.firstItemPosition = CalendarFragment.this.items.size();
					if (section.hasNoItems()) {
						CalendarFragment.this.items.add(new EmptyDayItem(section.sectionIndex, section.dayKey));
					} else {
						for (ListItem item : section.getItems()) {
							CalendarFragment.this.items.add(item);
						}
					}
				}

				eventAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Replaces any earlier listener; null turns the callbacks off.
	 */
	public void setListener(CalendarListener l) {
		listener = l;
	}

	/**
	 * Header holder; section links the pinned header back to its day.
	 */
	class SectionViewHolder extends RecyclerView.ViewHolder {
		public DaySection section;
		public TextView sectionText;

		public SectionViewHolder(View itemView) {
			super(itemView);
			sectionText = (TextView)itemView.findViewById(R.id.section_text);
		}
	}

	class EventViewHolder extends RecyclerView.ViewHolder {
		/**
		 * The row's model for event rows, or null for empty-day rows.
		 */
		public ListItem listItem;
		public View eventLayout;
		public TextView nameText;
		public TextView senderText;
		public TextView dateText;
		public TextView emptyText;

		public EventViewHolder(View itemView) {
			super(itemView);
			eventLayout = ViewFinder.findChildView(itemView, R.id.event_layout);
			senderText = (TextView)ViewFinder.findChildView(itemView, R.id.event_sender_text);
			nameText = (TextView)ViewFinder.findChildView(itemView, R.id.event_name_text);
			dateText = (TextView)ViewFinder.findChildView(itemView, R.id.event_date_text);
			emptyText = (TextView)ViewFinder.findChildView(itemView, R.id.event_empty_text);
		}
	}
}
