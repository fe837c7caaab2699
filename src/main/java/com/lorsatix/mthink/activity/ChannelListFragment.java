/*
 * Lists the channels from ContentStore in a drag-sortable list and lets the user reorder them. The
 * title's right button toggles edit mode. In edit mode each row shows a drag handle instead of its
 * photo, and drops move items in both the adapter and the list view. When edit mode is left with a
 * non-empty list, every channel's position is written as channel_order in one ContentProvider
 * batch and ChatConnection.saveChannelOrder is called. Row clicks go to the ChannelListListener,
 * split by the subscribed flag, and updateSubscribedState lets the host change one channel's flag
 * and redraw the list.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.sortlist.DragSortListView;

import app.http.ServerApis;
import debug.Logger;
import app.profile.ChatConnection;
import app.settings2.SettingsStore;
import ui.adapter.ListAdapterBase;

import java.util.ArrayList;

public class ChannelListFragment extends ChatBaseFragment {
	
	private ChannelListListener listener = null;
	private LayoutInflater inflater = null;
	private Activity activity = null;
	private View layoutTitle = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button titleLeftButton = null;
	private Button titleRightButton = null;
	
	private DragSortListView channelListView = null;
	private DragSortListView.DragSortAdapter<Channel> channelAdapter = null;

	private ContentStore channelStore = ContentStore.getInstance();
	private RequestManager glideManager = null;
	
	/**
	 * Handed to the DragSortAdapter; viewProvider and applyChannelOrder both read channels from it
	 * by position.
	 */
	private ArrayList<Channel> channels = new ArrayList<Channel>();

	/**
	 * Drives the drop listener, the row layout and whether the title button saves the order.
	 */
	private boolean editMode = false;


	/**
	 * Writes each channel's list index as channel_order. For [A, B, C] the batch sets A=0, B=1 and
	 * C=2. An empty list sends no batch, and provider exceptions propagate to the click handler,
	 * which logs them.
	 */
	private void applyChannelOrder() throws OperationApplicationException, RemoteException {
		// Apply new order
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		for (int ii = 0; ii < channels.size(); ++ii) {
			final Channel c = channels.get(ii);
			final ContentValues values = new ContentValues();
			values.put("channel_order", ii);
			final ContentProviderOperation op = ContentProviderOperation.newUpdate(Channel.getUri(c.id)).withValues(values).build();
			batch.add(op);
		}
		if (!batch.isEmpty()) {
			activity.getContentResolver().applyBatch("com.lorsatix.mthink.hywu.store.provider", batch);
		}
	}
	
	/**
	 * Linear search that returns the first channel whose id matches; a null or empty id returns
	 * null at once.
	 */
	private Channel findChannel(String channelId) {
		if (TextUtils.isEmpty(channelId)) {
			return null;
		}
		
		for (Channel c : channels) {
			if (c.id.equals(channelId)) {
				return c;
			}
		}
		return null;
	}
	
	public static ChannelListFragment newInstance() {
        Bundle args = new Bundle();
        
        ChannelListFragment fragment = new ChannelListFragment();
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		
		glideManager = ImageLoader.requestManagerFor(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.channel_list_fragment, container, false);
		
		this.inflater = inflater;
		
		layoutTitle = ViewFinder.findChildView(contentView, R.id.layout_title);
		layoutTitle.setVisibility(View.VISIBLE);
		
		titleBackground = ViewFinder.findChildView(layoutTitle, R.id.title_background);
		titleText = (TextView) ViewFinder.findChildView(layoutTitle, R.id.title_title_text);
		titleLeftButton = (Button) ViewFinder.findChildView(layoutTitle, R.id.title_left_button);
		titleRightButton = (Button) ViewFinder.findChildView(layoutTitle, R.id.title_right_button);
		titleLeftButton.setOnClickListener(clickListener);
		titleRightButton.setOnClickListener(clickListener);
		styleButton(titleRightButton, R.string.action_edit);
		titleText.setText(SettingsStore.getInstance(activity).getSectionChannel());

		final ColorDrawable divider = new ColorDrawable(activity.getResources().getColor(R.color.color_divider));
		// Cleared before refilling so that building the view a second time does not duplicate the
		// channels.
		channels.clear();
		channels.addAll(channelStore.getChannels());

		// Built in code and passed the id of the row view that serves as the drag handle.
		channelListView = new DragSortListView(activity, R.id.channel_drag_handle);
		channelListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Dragging stays off until setEditMode(true) turns it on.
		channelListView.setDragEnabled(false);

		channelListView.setOnItemClickListener(itemClickListener);

		channelListView.setVerticalFadingEdgeEnabled(false);
		channelListView.setVerticalScrollBarEnabled(false);
		channelListView.setHorizontalFadingEdgeEnabled(false);
		channelListView.setHorizontalScrollBarEnabled(false);
		channelListView.setSelector(android.R.color.transparent);
		channelListView.setDragEnabled(false);
		channelListView.setDivider(divider);
		channelListView.setDividerHeight(1);
		channelListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		
		channelListView.setHeightCollapsed(1);
		channelListView.setDropListener(dropListener);

		channelAdapter = new DragSortListView.DragSortAdapter<Channel>(activity, channels);
		channelAdapter.setViewProvider(viewProvider);
		channelListView.setAdapter(channelAdapter);
		
		final ViewGroup listContainer = (ViewGroup) ViewFinder.findChildView(contentView, R.id.list_container);
		listContainer.addView(channelListView);
		
		return contentView;
	}

	/**
	 * Updates the drag flag and the button label, then notifies the adapter so that every row
	 * rebinds and swaps between drag handle and photo.
	 */
	private void setEditMode(boolean editMode) {
		this.editMode = editMode;
		channelListView.setDragEnabled(editMode);
		if (!editMode) {
			titleRightButton.setText(R.string.action_edit);
			channelAdapter.notifyDataSetChanged();
     	}
     	else {
     		titleRightButton.setText(R.string.action_done);
			channelAdapter.notifyDataSetChanged();
     	}	
	}
	
	public void setListener(ChannelListListener listener) {
		this.listener = listener;
	}

	@Override
	public int getInvalidId() {
		// Fixed value for this class; ChannelDetailFragment returns 11.
		return 12;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}		

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void updateSubscribedState(String channelId, boolean subscribed) {
		// Outside the added state the call only logs a warning and changes nothing.
		if (!isAdded()) {
			Logger.warn("ChannelListFragment", "setSubsribedState - ChannelListFragment isn't added");
			return;
		}
		
		// An unknown id leaves the list untouched.
		Channel c = findChannel(channelId);
		if (c != null) {
			c.subscribed = subscribed;
			channelAdapter.notifyDataSetChanged();
		}
	}
	
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	final int vid = v.getId();
        	if (vid == R.id.title_left_button) {
    			if (listener != null) {
    				listener.onClose(ChannelListFragment.this);
    			}
        	}
        	else if (vid == R.id.title_right_button) {
        		// The order is saved only on the click that leaves edit mode, and only for a
        		// non-empty list. A save failure is logged, and edit mode is still toggled below.
        		if (!channels.isEmpty()) {
        			if (editMode) {
            			// Apply new channel order
            			try {
            				applyChannelOrder();
            				ChatConnection.getInstance(activity).saveChannelOrder();
            			}
            			catch (Exception e) {
            				Logger.error("ChannelListFragment", "onClick.applyChannelOrder - Exception=" + e.getMessage(), e);
            			}
            		}
        		}
        		setEditMode(!editMode);
        	}
        }
    };
    
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Channel c = (Channel) parent.getItemAtPosition(position);
			// Rows with no channel or no channel id are ignored.
			if ((c == null) || (c.id == null)) {
				return;
			}
			
			if (!c.subscribed) {
				if (listener != null) {
					listener.onUnsubscribedChannelClick(ChannelListFragment.this, c);
				}
			}
			else {
				if (listener != null) {
					listener.onSubscribedChannelClick(ChannelListFragment.this, c);
				}
			}
		}
	};
	
	// When something is dropped onto a list,
    // update the visible order.
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
			if (!editMode) {
				return; // Drops are ignored outside edit mode
			}
			// Moves the item by removing it and inserting it at the target index. From 0 to 2 in
			// [A, B, C], the remove leaves [B, C] and the insert gives [B, C, A].
			if (from != to) {
        		final Channel item = (Channel) channelAdapter.getItem(from);
                if (item != null) {
            		channelAdapter.remove(item);
            		channelAdapter.insert(item, to);
                    // The list view is told about the move as well as the adapter.
                    channelListView.moveItem(from, to);
            	}
        	}
        }
    };

    private ListAdapterBase.ViewProvider viewProvider = new ListAdapterBase.ViewProvider() {
		@Override
		public View createView(ListAdapter parent, int position, View convertView, ViewGroup container) {
			// Reuses the holder stored in the tag of a recycled row and inflates a new row only
			// when there is none.
			ChannelViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_list_channel, container, false);
				holder = new ChannelViewHolder(convertView);
				convertView.setTag(holder);
			}
			else {
				holder = (ChannelViewHolder) convertView.getTag();
			}
			
			// Reads by position from channels, so the row follows this list's current order.
			final Channel channel = channels.get(position);
			holder.channel = channel;
			
			if (channel != null) {
	    		if (editMode) {
	    			holder.dragHandle.setVisibility(View.VISIBLE);
	    			holder.photoImage.setVisibility(View.GONE);
	    		}
	    		else {
	    			holder.dragHandle.setVisibility(View.GONE);
	    			holder.photoImage.setVisibility(View.VISIBLE);
	    		}
	    		
				ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(channel.thumbnailUrl), holder.photoImage);
				holder.nameText.setText(channel.name);
				holder.updateState(channel.state, channel.subscribed);
				
				// A new listener is set on every bind; it calls onUnsubscribedChannelClick
				// whatever the channel's subscribed flag.
				holder.settingButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onUnsubscribedChannelClick(ChannelListFragment.this, channel);
						}
					}
				});
			}
			return convertView;
		}
    };
	
    /**
     * Caches a row's child views; channel records which Channel the row was last bound to.
     */
    private static class ChannelViewHolder extends RecyclerView.ViewHolder {
		public Channel channel = null;
		public View dragHandle;
		public ImageView photoImage;
		public TextView nameText;
		public TextView stateText;
		public ImageView onlineIcon;
		public ImageView settingButton;
	    
	    public ChannelViewHolder(final View view) {
			super(view);
			dragHandle = ViewFinder.findChildView(view, R.id.channel_drag_handle);
			photoImage = (ImageView) ViewFinder.findChildView(view, R.id.channel_photo_image);
			nameText = (TextView) ViewFinder.findChildView(view, R.id.channel_name_text);
			stateText = (TextView) ViewFinder.findChildView(view, R.id.channel_state_text);
			onlineIcon = (ImageView) ViewFinder.findChildView(view, R.id.online_icon);
			settingButton = (ImageView) ViewFinder.findChildView(view, R.id.setting_button);
	    }
	    
	    /**
	     * State 0 shows the off icon and closed text. Otherwise the subscribed flag picks between
	     * the on icon with subscribed text and the off icon with unsubscribed text.
	     */
	    public void updateState(int state, boolean subscribed) {
			onlineIcon.setVisibility(View.VISIBLE);
	    	if (state == 0) {
	    		onlineIcon.setImageResource(R.drawable.ic_online_off);
				stateText.setText(R.string.channel_state_closed);
	    	}
	    	else {
	    		if (subscribed) {
					stateText.setText(R.string.channel_subscribed);
		    		onlineIcon.setImageResource(R.drawable.ic_online_on);
	    		}
	    		else {
					stateText.setText(R.string.channel_unsubscribed);
		    		onlineIcon.setImageResource(R.drawable.ic_online_off);
	    		}
	    	}     	
	    }
	}

	public interface ChannelListListener {
		void onUnsubscribedChannelClick(ChannelListFragment fragment, Channel c);
		void onSubscribedChannelClick(ChannelListFragment fragment, Channel c);
		void onClose(ChannelListFragment fragment);
	}
}
