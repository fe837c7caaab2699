/*
 * Shows calendar events matching the text typed into a search activity. A query of two or more
 * characters is run through the cursor adapter's filter. Its background query asks the content
 * store for matching events, then on the UI thread hides the loading view and drops the
 * empty-search footer when rows came back. The fragment registers with the chat connection on
 * create and unregisters on destroy, and item updates or removals from that connection rerun the
 * current query. Tapping a row opens the feed detail screen for that event, along with the query.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import debug.Logger;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.util.AppUtils;
import app.util.DisplayUtils;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.Calendar;

public class SearchCalendarFragment extends TitledFragment {
   /**
    * Footer row shown under the list while a search runs or finds nothing; the footer count check
    * keeps it from being added twice.
    */
   private LoadState loadingFooter = null;
   private LayoutInflater inflater = null;
   private SearchActivity activity = null;
   private UiListView listView = null;
   private SearchCalendarFragment.CalendarResultAdapter adapter = null;
   private View loadingLayout = null;
   private TTTalkContent.ContentStore store;
   private ChatConnection dataManager;
   /**
    * Last query of two or more characters, used for highlighting, for reruns after updates and
    * when opening a result.
    */
   private String query;
   private long startTime;
   /**
    * One Calendar shared by every bindView call; its time is reset before each day is read.
    */
   private Calendar calendar;
   private AdapterView.OnItemClickListener itemClickListener;

   public SearchCalendarFragment() {
      this.store = TTTalkContent.ContentStore.getInstance();
      this.dataManager = null;
      this.query = null;
      this.startTime = 0L;
      this.calendar = Calendar.getInstance();
      this.itemClickListener = new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> itemView, View view, int position, long id) {
            SearchCalendarFragment.this.hideKeyboard();
            // The tag is the CalendarViewHolder set in newView; a row without one is logged and
            // ignored.
            SearchCalendarFragment.CalendarViewHolder holder = (SearchCalendarFragment.CalendarViewHolder) view.getTag();
            if (holder == null) {
               Logger.error("SearchCalendarFragment", "onItemClick - position=" + position + ", holder is NULL Excepton");
            } else {
               TTTalkContent.FeedItem event = holder.event;
               FeedDetailActivity.startSearch(SearchCalendarFragment.this.activity, event.type, event.feedId, SearchCalendarFragment.this.query);
            }

         }
      };
   }

   private void showLoading() {
      if(loadingLayout.getVisibility() != View.VISIBLE) {
         loadingLayout.setVisibility(View.VISIBLE);
      }

   }

   private void hideLoading() {
      loadingLayout.setVisibility(View.INVISIBLE);
   }

   @Override
   public void onItemUpdated(BackgroundTask.TaskExecutor task, TTTalkContent.FeedItem item) {
      // Rerunning the current query keeps the results in step with the chat connection's changes;
      // nothing runs while the fragment is detached.
      if(this.isAdded()) {
         this.setSubtitle(this.query);
      }
   }

   @Override
   public void onItemRemoved(BackgroundTask.TaskExecutor task, TTTalkContent.FeedItem item) {
      if(this.isAdded()) {
         this.setSubtitle(this.query);
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.activity = (SearchActivity)this.getActivity();
      this.startTime = System.currentTimeMillis();
      this.dataManager = ChatConnection.getInstance(this.activity);
      // Matched by unregister in onDestroy, so callbacks arrive for the fragment's whole life.
      this.dataManager.register(this);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.search_calendar_fragment, container, false);
      this.inflater = inflater;
      // Inflated without a parent so that it can be added to the list as a footer later.
      this.loadingFooter = (LoadState) inflater.inflate(R.layout.load_state, null);
      ProgressBar progress = (ProgressBar) ViewFinder.findChildView(view, R.id.loading_progress);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)progress.getLayoutParams();
      // Pushes the progress bar down by a sixth of the screen height, e.g. 320 pixels on a screen
      // 1920 pixels high.
      params.setMargins(0, DisplayUtils.getScreenHeightPixels(this.getResources()) / 6, 0, 0);
      this.loadingLayout = ViewFinder.findChildView(view, R.id.layout_loading);
      this.loadingLayout.setVisibility(View.INVISIBLE);
      this.listView = (UiListView) ViewFinder.findChildView(view, R.id.list_view);
      this.listView.setOnItemClickListener(this.itemClickListener);
      // The list stays hidden until the first query creates the adapter in setSubtitle.
      this.listView.setVisibility(View.GONE);
      this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         }

         @Override
         public void onScrollStateChanged(AbsListView view, int state) {
            // Any scroll state other than idle (0) hides the keyboard.
            if(state != 0) {
               SearchCalendarFragment.this.activity.hideSoftInput();
            }

         }
      });
      return view;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      this.dataManager.unregister(this);
      if(this.adapter != null) {
         // A null cursor makes changeCursor close the current one.
         this.adapter.changeResults((Cursor)null);
      }

      this.listView.setAdapter(null);
   }

   public static SearchCalendarFragment newInstance() {
      return new SearchCalendarFragment();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void setSubtitle(CharSequence subtitle) {
      try {
         if(this.adapter == null) {
            if(this.listView.getVisibility() != View.VISIBLE) {
               this.listView.setVisibility(View.VISIBLE);
            }

            this.adapter = new SearchCalendarFragment.CalendarResultAdapter(this.activity, R.layout.item_list_search_calendar, (Cursor)null);
            this.listView.setAdapter(this.adapter);
         }

         // queries shorter than two characters clear the results
         if(subtitle.length() < 2) {
            // A null cursor empties the list, and the footer is removed if present.
            this.adapter.changeResults((Cursor)null);
            if(this.listView.getFooterViewsCount() > 0) {
               this.listView.removeFooterView(this.loadingFooter);
            }
         } else {
            this.query = subtitle.toString();
            this.showLoading();
            // The filter calls runQueryOnBackgroundThread off the UI thread and then swaps in the
            // returned cursor.
            this.adapter.getFilter().filter(this.query);
            if(this.listView.getFooterViewsCount() == 0) {
               // The footer shows the empty-search state until a query that finds rows removes it.
               this.listView.addFooterView(loadingFooter);
               this.loadingFooter.showEmptySearch();
            }
         }
      } catch (Exception e) {
         Logger.error("SearchCalendarFragment", "search - Exception=[" + e.getMessage() + "]", e);
      }


   }

   private class CalendarResultAdapter extends ResourceCursorAdapter {
      public CalendarResultAdapter(Activity paramContext, int paramInt, Cursor paramCursor) {
         // The false flag turns off auto-requery, so the cursor changes only through the filter or
         // changeResults.
         super(paramContext, paramInt, paramCursor, false);
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         SearchCalendarFragment.CalendarViewHolder holder = (SearchCalendarFragment.CalendarViewHolder)view.getTag();
         Resources resources = SearchCalendarFragment.this.getResources();
         // Each row becomes a FeedItem, stored on the holder so a tap can open it.
         TTTalkContent.FeedItem event = TTTalkContent.fromCursor(cursor, TTTalkContent.FeedRowType.class);
         holder.event = event;
         // Query matches in the title and the sender are highlighted; a missing sender shows the
         // unknown-user string instead.
         holder.nameText.setText(AppUtils.highlightMatch(SearchCalendarFragment.this.query, event.title, 256));
         if (!TextUtils.isEmpty(event.sender)) {
            holder.senderText.setText(AppUtils.highlightText(SearchCalendarFragment.this.query, event.sender));
         } else {
            holder.senderText.setText(!TextUtils.isEmpty(event.sender)?event.sender:resources.getString(R.string.user_unknown));
         }

         SearchCalendarFragment.this.calendar.setTimeInMillis(event.startTime);
         // Field 6 is Calendar.DAY_OF_YEAR, so start and end are compared by their day within the
         // year.
         int startDay = SearchCalendarFragment.this.calendar.get(6);
         SearchCalendarFragment.this.calendar.setTimeInMillis(event.endTime);
         int endDay = SearchCalendarFragment.this.calendar.get(6);
         CharSequence startTime;
         CharSequence endTime;
         // an event within one day shows only the time of its end
         if (startDay == endDay) {
            startTime = AppUtils.formatDateTime(context, event.startTime);
            endTime = AppUtils.formatTime(context, event.endTime);
            // For example, an event from 09:00 to 11:00 on one day shows its start's date and
            // time, then " ~ ", then only 11:00.
            holder.dateText.setText(String.format("%s ~ %s", new Object[] {startTime, endTime}));
         } else {
            startTime = AppUtils.formatDateTime(context, event.startTime);
            endTime = AppUtils.formatDateTime(context, event.endTime);
            holder.dateText.setText(String.format("%s ~ %s", new Object[] {startTime, endTime}));
         }

      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         // The parent adapter inflates the layout given to the constructor; inflating here again
         // is a fallback for a null result.
         View view = super.newView(context, cursor, parent);
         if (view == null) {
            view = inflater.inflate(R.layout.item_list_search_calendar, null);
         }

         SearchCalendarFragment.CalendarViewHolder holder = new SearchCalendarFragment.CalendarViewHolder(view);
         // Keeping the holder as the view tag lets bindView and the click listener reach the row's
         // views without new lookups.
         view.setTag(holder);
         return view;
      }

      @Override
      public Cursor runQueryOnBackgroundThread(CharSequence s) {
         // A detached fragment runs no query and hands the filter a null cursor.
         if(!SearchCalendarFragment.this.isAdded()) {
            return null;
         }

         String aQuery;
         if(s == null) {
            aQuery = "";
         } else {
            aQuery = s.toString();
         }

         // Runs on the filter's worker thread, so the store query stays off the UI thread.
         final Cursor cursor = SearchCalendarFragment.this.store.searchEvents(aQuery);
         // The footer is removed only when rows were found, so an empty search keeps its
         // empty-search footer.
         TTTalkApplication.UiThreadPoster.post(new Runnable() {
            @Override
            public void run() {
               SearchCalendarFragment.CalendarResultAdapter.this.notifyDataSetChanged();
               SearchCalendarFragment.this.hideLoading();
               if (cursor.getCount() > 0&&listView.getFooterViewsCount() > 0) {
                  listView.removeFooterView(loadingFooter);
               }
            }
         });
         return cursor;
      }

      public boolean changeResults(Cursor cursor) {
         this.changeCursor(cursor);
         return true;
      }
   }

   /**
    * Holds a result row's three text views and the event last bound to it, for the click listener.
    */
   private static class CalendarViewHolder extends RecyclerView.ViewHolder {
      public TTTalkContent.FeedItem event = null;
      public TextView senderText;
      public TextView nameText;
      public TextView dateText;

      public CalendarViewHolder(View root) {
         super(root);
         this.senderText = (TextView) ViewFinder.findChildView(root, R.id.event_sender_text);
         this.nameText = (TextView) ViewFinder.findChildView(root, R.id.event_name_text);
         this.dateText = (TextView) ViewFinder.findChildView(root, R.id.event_date_text);
      }
   }
}
