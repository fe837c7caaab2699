package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import ui.adapter.AbstractDataCursorAdapter;
import ui.adapter.AbstractDataCursorAdapter.ViewBinder;
import ui.adapter.ListAdapterBase;
import ui.adapter.ListAdapterBase.ItemTypeSource;
import ui.adapter.ListAdapterBase.ViewProvider;

import java.util.List;

import debug.Logger;

/**
 * <ul>
 * <li>Feature: Add load more work to listview</li>
 * </ul>
 */
public class UiListView extends ListView implements AbsListView.OnScrollListener
{
	private View footerView = null;
	private TextView footerTextView = null;
	private OnScrollListener scrollListener = null;
	private OnLoadMoreListener loadMoreListener = null;

	private int beforeHand = 0;
	private boolean isMoreLoading = false;
	private boolean moreLoadEnable = false;
	private boolean loadMoreFromTop = false;
	private int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private final String loadMoreText = "Load More", loadingText = "Loading..."; // I18N required
	private int firstVisibleItem = 0;
	private boolean lastItemVisible = false;
	private ItemTypeSource viewTypeListener = null;
	private ViewProvider viewListener = null;
	private ViewBinder cursorEventListener = null;

	public static interface OnLoadMoreListener
	{
		void onLoadMore(ListView v);
	}

	public UiListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Routes ListView scroll callbacks to this class; a caller's listener set later is only
		// forwarded to, never replacing this one.
		init(context);
	}

	/**
	 * Call this when your asyn task is complete
	 * @return true if need auto complete, false otherwise
	 */
	public boolean onLoadMoreComplete()
	{
		boolean autoComplete = true;
		if (loadMoreFromTop)
		{
			isMoreLoading = false;
		} else if (isLoadMoreEnabled())
		{
			int lastVisibleItem = getLastVisiblePosition();
			int tmp = getCount();
			// Counts from the last index, e.g. 20 rows give 19, so with beforeHand 0 loading
			// restarts only when position 19 is visible.
			int totalItemCount = tmp > 0 ? tmp - 1 : tmp;
			// If the newly added rows still leave the end within reach, the next page is asked for
			// at once and isMoreLoading stays true.
			boolean doLoading = lastVisibleItem + beforeHand >= totalItemCount;
			if (doLoading)
			{
				if (loadMoreListener != null)
				{
					loadMoreListener.onLoadMore(this);
					// A false return tells the caller that another load is already running.
					autoComplete = false;
					if (Logger.enabled)
						Logger.log("MTHINK", "MailListView - onLoadMoreComplete, lastPosition=" + lastVisibleItem + ", totalItemCount=" + totalItemCount);
				}
			} else
			{
				isMoreLoading = false;
				// footerTextView is non-null here because isLoadMoreEnabled checked footerView,
				// and removeFooterView clears both together.
				footerTextView.setText(loadMoreText);
				if (Logger.enabled)
					Logger.log("MTHINK", "MailListView - onLoadMoreComplete, mIsMoreLoading=FALSE");
			}
		}
		return autoComplete;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (loadMoreListener != null)
		{
			if (loadMoreFromTop)
			{
				// Top mode needs onLoadMoreComplete to clear isMoreLoading, otherwise reaching the
				// top again never loads.
				if (!isMoreLoading && moreLoadEnable && firstVisibleItem == 0 && visibleItemCount > 0)
				{
					this.isMoreLoading = true;
					loadMoreListener.onLoadMore(this);
				}
			}
			// 可以加载更多。关键属性，决定是否使用加载更多
			else if (isLoadMoreEnabled())
			{
				// 当前只有一页，无需加载
				if (visibleItemCount == totalItemCount)
				{
					// Resets the footer label when every row fits on screen, so no load starts.
					footerTextView.setText(loadMoreText);
					return;
				}

				// 只在向下滚动时检查
				if (isFirstVisibleBefore(firstVisibleItem))
				{
					// 当前已经是最后一个，可触发加载
					boolean doLoading = firstVisibleItem + visibleItemCount
							+ beforeHand >= totalItemCount;
					if (!isMoreLoading && doLoading)
					{
						footerTextView.setText(loadingText);
						isMoreLoading = true;
						loadMoreListener.onLoadMore(this);
					}
				}
			}
		}

		// Stored after the checks above, which still need the previous first position.
		this.firstVisibleItem = firstVisibleItem;
		// True only when the last row is in view; an empty list (0 + 0 == 0) counts as being at
		// the bottom.
		lastItemVisible = firstVisibleItem + visibleItemCount == totalItemCount;

		if (scrollListener != null)
		{
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		this.scrollState = scrollState;
		if (scrollState == SCROLL_STATE_IDLE) {
			// Redraws all rows once scrolling stops.
			view.invalidateViews();
        }
		if (scrollListener != null)
		{
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * <p>
	 * 為了避免自行刪除footer view導致footer view相關參數不會清空
	 * 利用此方法讓上層主動刪除
	 * </p>
	 * {@inheritDoc}
	 */
	@Override
	public boolean removeFooterView(View v)
	{
		// Clears the footer fields so isLoadMoreEnabled turns false and the code above never
		// touches a detached footer.
		footerView = null;
		footerTextView = null;
		return super.removeFooterView(v);
	}

	/**
	 * Enable/disable load more function
	 * 
	 * @param enable
	 *            true enable listview load more function.
	 */
	public void setMoreLoadEnable(boolean enable)
	{
		// blocks loading while disabled
		isMoreLoading = !enable;
		// Disabling also sets isMoreLoading, so no load fires until loading is enabled again.
		this.moreLoadEnable = enable;
		// Loading at the bottom shows its state in a footer, added the first time it is enabled.
		if (enable && !loadMoreFromTop && footerView == null)
		{
			footerView = footerTextView = new TextView(getContext());
			footerTextView.setText(loadMoreText);
			addFooterView(footerView);
		}
	}

	/** read-only property, set it with {@link #setMoreLoadEnable} */
	private boolean isLoadMoreEnabled()
	{
		// Load-more needs both the flag and the footer that setMoreLoadEnable adds.
		return footerView != null && moreLoadEnable;
	}

	private boolean isFirstVisibleBefore(int firstVisibleItem)
	{
		// True only for strictly increasing positions, which means scrolling down.
		return this.firstVisibleItem < firstVisibleItem;
	}

	/**
	 * Call this method to create listview data adapter, extend it if need.
	 * 
	 * @param context
	 * @param items
	 */
	public ListAdapterBase createListAdapter(Context context, List<?> items)
	{
		return new ListDataAdapter(context, items);
	}

	/**
	 * Call this method to create listview cursor adapter, extend it if need.
	 * 
	 * @param context
	 * @param c
	 */
	public AbstractDataCursorAdapter createCursorAdapter(Context context, Cursor c)
	{
		return new ListCursorAdapter(context, c);
	}

	public void init(Context context)
	{
		// call super method(android.widget.ListView.setOnScrollListener), for
		// instead of the overrided one
		super.setOnScrollListener(this);
	}

	public int getScrollState()
	{
		return scrollState;
	}
	public boolean isAtTop()
	{
		return firstVisibleItem == 0;
	}
	public boolean isAtBottom()
	{
		return lastItemVisible;
	}
	/**
	 * The items scroll this value before {@link OnLoadMoreListener} trigger.
	 * 
	 * @param pix
	 *            items scrolled totally will trigger
	 *            {@link OnLoadMoreListener#onLoadMore(ListView)}
	 */
	public void setBeforeHand(int pix)
	{
		// Number of rows before the end at which loading starts; 0 waits until the last row is
		// visible.
		beforeHand = pix;
	}

	/**
	 * Indicate the load more action will be triggered from top by scrolling up
	 * manually 
	 * 
	 * @param value
	 *            true for yes
	 */
	public void setLoadMoreFromTop(boolean value)
	{
		loadMoreFromTop = value;
	}

	public void setOnGetListViewEventListener(ViewProvider listener)
	{
		viewListener = listener;
	}

	public void setOnGetListViewTypeListener(ItemTypeSource listener)
	{
		this.viewTypeListener = listener;
	}

	public void setOnListCurosrEventListener(ViewBinder listener)
	{
		cursorEventListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener l)
	{
		loadMoreListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		// Keeps the caller's listener for forwarding, so ListView's own listener stays this view.
		scrollListener = l;
	}

	public class ListDataAdapter extends ListAdapterBase
	{
		private Context context;
		private List<?> items;
		private List<?> headerItems;

		public ListDataAdapter(Context context, List<?> items)
		{
			this.context = context;
			this.items = items;
		}

		@Override
		public void setItems(List<?> items)
		{
			this.items = items;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			/* has delete item buttons */
			if (headerItems != null && headerItems.size() > 0)
			{ return items.size() + headerItems.size(); }
			if (items == null)
			{ return 0; }
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			if (items == null)
			{ return null; }
			// Positions past items.size() are not handled here, even when header rows raise the
			// count.
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Ids are the positions, so they change when rows are inserted or removed.
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			return viewTypeListener != null ? viewTypeListener.getItemType(position) : super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Without a ViewProvider the recycled view is returned as is, which may be null.
			return viewListener != null ? viewListener.createView(this, position, convertView, parent) : convertView;
		}

		@Override
		public int getViewTypeCount()
		{
			return viewTypeListener != null ? viewTypeListener.getTypeCount() : super.getViewTypeCount();
		}
	}

	public class ListCursorAdapter extends AbstractDataCursorAdapter
	{
		public ListCursorAdapter(Context context, Cursor c)
		{
			super(context, c);
		}

		@Override
		public boolean isCursorUsable(Cursor cursor)
		{
			// Stores the cursor and releases the binder on every check; the cursor is always
			// reported usable.
			changeCursor(cursor);
			if (cursorEventListener != null)
				cursorEventListener.release();
			return true;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			if (cursorEventListener != null)
				cursorEventListener.bindView(view, context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			// Returns null when no ViewBinder is set, so one should be set before rows are bound.
			return cursorEventListener != null ? cursorEventListener.newView(context, cursor, parent) : null;
		}

	}
}
