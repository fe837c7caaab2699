/*
 * Defines request holder objects, each a BaseRequest subclass that fixes its own integer type code
 * and keeps the caller's tag as payload. Some subclasses add fields such as a group, a channel or
 * paging values.
 */
package com.lorsatix.mthink.activity;

import com.lorsatix.mthink.store.TTTalkContent.Channel;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;

public class ChatRequests extends ChatBaseFragment {
	/**
	 * Uses type 0 unless the two-argument constructor supplies another code.
	 */
	public static class DefaultRequest extends BaseRequest {
		public DefaultRequest(String tag) {
			super(0, tag);
		}

		public DefaultRequest(int type, String tag) {
			super(type, tag);
		}
	}

	public static class RoomInfoRequest extends BaseRequest {
		public GroupInfo group;

		public RoomInfoRequest(String tag) {
			super(1, tag);
		}
	}

	public static class RoomRequest extends BaseRequest {
		public GroupInfo group;

		public RoomRequest(String tag) {
			super(2, tag);
		}
	}
	
	public static class ProfileRequest extends BaseRequest {
		public ProfileRequest(String tag) {
			super(6, tag);
		}		
	}
	
	public static class ChannelRequest extends BaseRequest {
		public Channel channel;
		
		public ChannelRequest(String tag) {
			super(7, tag);
		}
	}
	
	public static class GroupRequest extends BaseRequest {
		public GroupRequest(String tag) {
			super(10, tag);
		}
	}
	
	public static class UserRequest extends BaseRequest {
		public UserRequest(String tag) {
			super(11, tag);
		}		
	}
	
	public static class PageSizeRequest extends BaseRequest {
		/**
		 * pageSize starts at 30 and flag at false until a caller overwrites them.
		 */
		public int pageSize = 30;
		public boolean flag = false;

		public PageSizeRequest(String tag) {
			super(13, tag);
		}
	}
	
	/**
	 * Paging request with type 12. enabled starts true, and each setter returns this so calls can
	 * be chained, e.g. new PagedRequest(0, 20, tag).setTimestamp(t).setNotify(true).
	 */
	public static class PagedRequest extends BaseRequest {
		public int offset;
		public int limit;
		public boolean enabled;
		public long timestamp;
		public boolean notify;
		public String message;

		public PagedRequest(int offset, int limit, String tag) {
			super(12, tag);
			this.limit = limit;
			this.offset = offset;
			this.enabled = true;
		}
		
		public PagedRequest setEnabled(boolean enable) {
			this.enabled = enable;
			return(this);
		}
		
		public PagedRequest setTimestamp(long time) {
			this.timestamp = time;
			return(this);
		}

		/**
		 * The Boolean argument is unboxed into the primitive field, so passing null throws a
		 * NullPointerException.
		 */
		public PagedRequest setNotify(Boolean notify) {
			this.notify = notify;
			return(this);
		}

		public PagedRequest setMessage(String message) {
			this.message = message;
			return(this);
		}
	}
	
	/**
	 * Fields shared by every request. The constructor is private, so only classes nested in
	 * ChatRequests can extend it.
	 */
	public static abstract class BaseRequest {
		public String url;
		public String token;
		public String userId;
		public String extra;

		public int type;
		public String payload;

		public boolean success;
		public int retries;
		public int timeout;
		public int maxRetries;

		public String sectionTitle;
		public int sectionIcon;
		public int itemIcon;
		public int iconType;
		public boolean hasPlusButton;

		private BaseRequest(int type, String tag) {
			// Retry, timeout and icon fields all start at ChatBaseFragment.noneCode rather than 0,
			// success starts false, and the tag is stored in payload.
			this.maxRetries = this.timeout = this.retries = ChatBaseFragment.noneCode;
			this.sectionIcon = this.itemIcon = this.iconType = ChatBaseFragment.noneCode;
			this.success = false;
			this.type = type;
			this.payload = tag;
		}
	}	
}
