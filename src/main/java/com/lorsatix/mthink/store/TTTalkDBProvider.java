/*
 * Stores the app's groups, users, feeds, comments, chats, notifications, channels, drafts and
 * menus in one SQLite database and exposes it as a ContentProvider. Each URI is matched to an int
 * code: its upper bits, in steps of 0x1000, pick a table from tableNames, and its low bits pick
 * the key column. delete, update and insert use that split, while query runs the selection as raw
 * SQL. Every path shares one cached SQLiteDatabase, opened lazily by getDatabase through
 * DatabaseHelper, which builds the schema at version 15 and migrates older files step by step.
 * onCreate stores the provider in a static field so the static apply...Batch helpers can reach it
 * and run multi-row syncs and cascading deletes in transactions; until then those helpers do
 * nothing.
 */
package com.lorsatix.mthink.store;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent.ChatRoom;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachment;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;

import debug.Logger;
import app.settings.AppConfig;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-call state besides the cached database; the static instance field links the
 * framework-created object to the static helper methods further down.
 */
public class TTTalkDBProvider extends ContentProvider {

	/**
	 * Shared by every addURI pattern and by the ContentResolver.applyBatch call in
	 * applyGroupDeleteOps, so a URI is matched here only when it carries exactly this authority.
	 */
	private static final String AUTHORITY = "com.lorsatix.mthink.hywu.store.provider";
	private static final String TTT_GROUP = "TTT_GROUP";
	private static final String TTT_USER = "TTT_USER";
	private static final String TTT_USER_GROUP = "TTT_USER_GROUP";
	private static final String TTT_FEED = "TTT_FEED";
	private static final String TTT_FEED_COMMENT = "TTT_FEED_COMMENT";
	private static final String TTT_CHATT_ROOM = "TTT_CHATT_ROOM";
	private static final String TTT_CHATT = "TTT_CHATT";
	private static final String TTT_CHATT_READER = "TTT_CHATT_READER";
	private static final String TTT_GROUP_ALARM = "TTT_GROUP_ALARM";
	private static final String TTT_NOTIFICATION = "TTT_NOTIFICATION";
	private static final String TTT_CHANNEL = "TTT_CHANNEL";
	private static final String TTT_DRAFT = "TTT_DRAFT";
	private static final String TTT_EXTEND_MENU = "TTT_EXTEND_MENU";

	/**
	 * Table codes step by 0x1000 so that dividing a matched code by 0x1000 gives the table's index
	 * in tableNames; FEED_CODE 0x03000, for example, gives 3, which is TTT_FEED. Adding a table
	 * means appending its code and its name at the same position.
	 */
	private static final long GROUP_CODE = 0x00000L;
	private static final long USER_CODE = 0x01000L;
	private static final long USER_GROUP_CODE = 0x02000L;
	private static final long FEED_CODE = 0x03000L;
	private static final long FEED_COMMENT_CODE = 0x04000L;
	private static final long CHATT_ROOM_CODE = 0x05000L;
	private static final long CHATT_CODE = 0x06000L;
	private static final long READER_CODE = 0x07000L;
	private static final long GROUP_ALARM_CODE = 0x08000L;
	private static final long NOTIFICATION_CODE = 0x09000L;
	private static final long CHANNEL_CODE = 0x0a000L;
	private static final long DRAFT_CODE = 0x0b000L;
	private static final long EXTEND_MENU_CODE = 0x0c000L;

	/**
	 * Field codes sit in the low bits and are ORed onto a table code, so one value such as 0x0002
	 * can be reused by every table without clashing. ID_FIELD_CODE 0x0001 always stands for a
	 * numeric _id in the URI path.
	 */
	private static final int ID_FIELD_CODE = 0x0001;
	private static final int GROUP_GROUP_ID_FIELD_CODE = 0x0002;
	private static final int USER_USER_ID_FIELD_CODE = 0x0002;
	private static final int USER_GROUP_USER_ID_FIELD_CODE = 0x0002;
	private static final int FEED_MESSAGE_ID_FIELD_CODE = 0x0002;
	private static final int FEED_COMMENT_MESSAGE_ID_FIELD_CODE = 0x0002;
	private static final int CHATT_ROOM_TOPIC_FIELD_CODE = 0x0002;
	private static final int CHATT_MESSAGE_ID_FIELD_CODE = 0x0002;
	/**
	 * Uses 0x0003 because 0x0002 already belongs to the message-id pattern of the same table; two
	 * patterns of one table must differ in their low bits or UriMatcher would report the same code
	 * for both.
	 */
	private static final int CHATT_TOPIC_FIELD_CODE = 0x0003;
	private static final int READER_MESSAGE_ID_FIELD_CODE = 0x0002;
	private static final int GROUP_ALARM_GROUP_ID_FIELD_CODE = 0x0002;
	private static final int NOTIFICATION_ID_FIELD_CODE = 0x0002;
	private static final int CHANNEL_ID_FIELD_CODE = 0x0002;
	/**
	 * Equal to ID_FIELD_CODE, so CODE_DRAFT_ID is 0x0b001 and acts as the _id pattern for drafts.
	 */
	private static final int DRAFT_ID_FIELD_CODE = 0x0001;
	private static final int EXTEND_MENU_CODE_FIELD_CODE = 0x0002;

	// Query Uri Pattern Definition
	private static final int CODE_GROUP = (int) (GROUP_CODE);
	private static final int CODE_GROUP_ID = (int) (GROUP_CODE | ID_FIELD_CODE);
	private static final int CODE_GROUP_GROUPID = (int) (GROUP_CODE | GROUP_GROUP_ID_FIELD_CODE);

	private static final int CODE_USER = (int) (USER_CODE);
	private static final int CODE_USER_ID = (int) (USER_CODE | ID_FIELD_CODE);
	private static final int CODE_USER_USERID = (int) (USER_CODE | USER_USER_ID_FIELD_CODE);

	private static final int CODE_USER_GROUP = (int) (USER_GROUP_CODE);
	private static final int CODE_USER_GROUP_ID = (int) (USER_GROUP_CODE | ID_FIELD_CODE);
	private static final int CODE_USER_GROUP_USERID = (int) (USER_GROUP_CODE | USER_GROUP_USER_ID_FIELD_CODE);

	private static final int CODE_FEED = (int) (FEED_CODE);
	private static final int CODE_FEED_ID = (int) (FEED_CODE | ID_FIELD_CODE);
	private static final int CODE_FEED_MESSAGEID = (int) (FEED_CODE | FEED_MESSAGE_ID_FIELD_CODE);

	private static final int CODE_FEED_COMMENT = (int) (FEED_COMMENT_CODE);
	private static final int CODE_FEED_COMMENT_ID = (int) (FEED_COMMENT_CODE | ID_FIELD_CODE);
	private static final int CODE_FEED_COMMENT_MESSAGEID = (int) (FEED_COMMENT_CODE | FEED_COMMENT_MESSAGE_ID_FIELD_CODE);

	private static final int CODE_CHATT_ROOM = (int) (CHATT_ROOM_CODE);
	private static final int CODE_CHATT_ROOM_ID = (int) (CHATT_ROOM_CODE | ID_FIELD_CODE);
	private static final int CODE_CHATT_ROOM_TOPIC = (int) (CHATT_ROOM_CODE | CHATT_ROOM_TOPIC_FIELD_CODE);

	private static final int CODE_CHATT = (int) (CHATT_CODE);
	private static final int CODE_CHATT_ID = (int) (CHATT_CODE | ID_FIELD_CODE);
	private static final int CODE_CHATT_MESSAGEID = (int) (CHATT_CODE | CHATT_MESSAGE_ID_FIELD_CODE);
	/**
	 * 0x06000 | 0x0003 = 0x6003 (24579). Integer division gives 24579 / 4096 = 6, so this code
	 * resolves to TTT_CHATT while staying distinct from CODE_CHATT_MESSAGEID, 0x6002.
	 */
	private static final int CODE_CHATT_TOPIC = (int) (CHATT_CODE | CHATT_TOPIC_FIELD_CODE);

	private static final int CODE_READER = (int) (READER_CODE);
	private static final int CODE_READER_ID = (int) (READER_CODE | ID_FIELD_CODE);
	private static final int CODE_READER_MESSAGEID = (int) (READER_CODE | READER_MESSAGE_ID_FIELD_CODE);

	private static final int CODE_GROUP_ALARM = (int) (GROUP_ALARM_CODE);
	private static final int CODE_GROUP_ALARM_ID = (int) (GROUP_ALARM_CODE | ID_FIELD_CODE);
	private static final int CODE_GROUP_ALARM_GROUPID = (int) (GROUP_ALARM_CODE | GROUP_ALARM_GROUP_ID_FIELD_CODE);

	private static final int CODE_NOTIFICATION = (int) (NOTIFICATION_CODE);
	private static final int CODE_NOTIFICATION_ID = (int) (NOTIFICATION_CODE | ID_FIELD_CODE);
	private static final int CODE_NOTIFICATION_TYPE_IDKEY = (int) (NOTIFICATION_CODE | NOTIFICATION_ID_FIELD_CODE);

	private static final int CODE_CHANNEL = (int) (CHANNEL_CODE);
	private static final int CODE_CHANNEL_ID = (int) (CHANNEL_CODE | ID_FIELD_CODE);
	private static final int CODE_CHANNEL_CHANNELID = (int) (CHANNEL_CODE | CHANNEL_ID_FIELD_CODE);

	private static final int CODE_DRAFT = (int) (DRAFT_CODE);
	private static final int CODE_DRAFT_ID = (int) (DRAFT_CODE | DRAFT_ID_FIELD_CODE);

	private static final int CODE_EXTEND_MENU = (int) (EXTEND_MENU_CODE);
	private static final int CODE_EXTEND_MENU_ID = (int) (EXTEND_MENU_CODE | ID_FIELD_CODE);
	private static final int CODE_EXTEND_MENU_MENUCODE = (int) (EXTEND_MENU_CODE | EXTEND_MENU_CODE_FIELD_CODE);

	/**
	 * The single connection shared by every method of this instance. getDatabase fills it lazily
	 * and reopens it when it has been closed, for example after closeDatabase or resetDatabase.
	 */
	private SQLiteDatabase database = null;

	/**
	 * These index statements run only from DatabaseHelper.onCreate, after the tables exist; IF NOT
	 * EXISTS makes a repeated run harmless.
	 */
	private static final String userGroupIndexSql =
			String.format("CREATE INDEX IF NOT EXISTS TTT_USER_GROUP_GOUPID_USERID ON %s ( %s, %s )", TTT_USER_GROUP, "group_id", "user_id");

	private static final String chattIndexSql =
			String.format("CREATE INDEX IF NOT EXISTS TTT_CHATT_MSGID_SENDERID ON %s ( %s, %s )", TTT_CHATT, "msg_id", "sender_id");

	private static final String chattReaderIndexSql =
			String.format("CREATE INDEX IF NOT EXISTS TTT_CHATT_READER_MSGID ON %s ( %s )", TTT_CHATT_READER, "msg_id");

	private static final String feedTypeIndexSql =
			String.format("CREATE INDEX IF NOT EXISTS TTT_FEED_FEEDTYPE_SENDERID ON %s ( %s, %s )", TTT_FEED, "feed_type", "sender_id");

	private static final String feedIdIndexSql =
			String.format("CREATE INDEX IF NOT EXISTS TTT_FEED_FEEDID_SENDERID ON %s ( %s, %s )", TTT_FEED, "feed_id", "sender_id");

	private static final String feedCommentIndexSql =
			String.format("CREATE INDEX IF NOT EXISTS TTT_FEED_COMMENT_FEEDID_SENDERID ON %s (%s, %s)", TTT_FEED_COMMENT, "feed_id", "sender_id");

	/**
	 * Order must follow the table codes: position n holds the table whose code is n * 0x1000, so
	 * TTT_GROUP is 0 and TTT_EXTEND_MENU is 12 (0x0c000).
	 */
	private static final String[] tableNames = {
			TTT_GROUP, TTT_USER, TTT_USER_GROUP, TTT_FEED, TTT_FEED_COMMENT,
			TTT_CHATT_ROOM, TTT_CHATT, TTT_CHATT_READER, TTT_GROUP_ALARM,
			TTT_NOTIFICATION, TTT_CHANNEL, TTT_DRAFT, TTT_EXTEND_MENU
	};

	/**
	 * Starts from NO_MATCH (-1), so any unregistered URI yields -1, which every switch below sends
	 * to its default branch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// "#" accepts only a numeric segment and "*" any text. Key lookups use their own prefix,
		// such as groupGroupIdField/..., instead of group/..., so a numeric-looking key is never
		// taken for an _id.
		uriMatcher.addURI(AUTHORITY, "group", CODE_GROUP);
		uriMatcher.addURI(AUTHORITY, "group/#", CODE_GROUP_ID);
		uriMatcher.addURI(AUTHORITY, "groupGroupIdField/*", CODE_GROUP_GROUPID);

		uriMatcher.addURI(AUTHORITY, "user", CODE_USER);
		uriMatcher.addURI(AUTHORITY, "user/#", CODE_USER_ID);
		uriMatcher.addURI(AUTHORITY, "userUserIdField/*", CODE_USER_USERID);

		uriMatcher.addURI(AUTHORITY, "userGroup", CODE_USER_GROUP);
		uriMatcher.addURI(AUTHORITY, "userGroup/#", CODE_USER_GROUP_ID);
		uriMatcher.addURI(AUTHORITY, "userGroupUserIdField/*", CODE_USER_GROUP_USERID);

		uriMatcher.addURI(AUTHORITY, "feed", CODE_FEED);
		uriMatcher.addURI(AUTHORITY, "feed/#", CODE_FEED_ID);
		uriMatcher.addURI(AUTHORITY, "feedMessageIdField/*", CODE_FEED_MESSAGEID);

		uriMatcher.addURI(AUTHORITY, "feedComment", CODE_FEED_COMMENT);
		uriMatcher.addURI(AUTHORITY, "feedComment/#", CODE_FEED_COMMENT_ID);
		uriMatcher.addURI(AUTHORITY, "feedCommentMessageIdField/*", CODE_FEED_COMMENT_MESSAGEID);

		uriMatcher.addURI(AUTHORITY, "chattRoom", CODE_CHATT_ROOM);
		uriMatcher.addURI(AUTHORITY, "chattRoom/#", CODE_CHATT_ROOM_ID);
		uriMatcher.addURI(AUTHORITY, "chattRoomTopicField/*", CODE_CHATT_ROOM_TOPIC);

		uriMatcher.addURI(AUTHORITY, "chatt", CODE_CHATT);
		uriMatcher.addURI(AUTHORITY, "chatt/#", CODE_CHATT_ID);
		uriMatcher.addURI(AUTHORITY, "chattMessageIdField/*", CODE_CHATT_MESSAGEID);
		uriMatcher.addURI(AUTHORITY, "chattTopicField/*", CODE_CHATT_TOPIC);

		uriMatcher.addURI(AUTHORITY, "reader", CODE_READER);
		uriMatcher.addURI(AUTHORITY, "reader/#", CODE_READER_ID);
		uriMatcher.addURI(AUTHORITY, "readerMessageIdField/*", CODE_READER_MESSAGEID);

		uriMatcher.addURI(AUTHORITY, "groupAlarm", CODE_GROUP_ALARM);
		uriMatcher.addURI(AUTHORITY, "groupAlarm/#", CODE_GROUP_ALARM_ID);
		uriMatcher.addURI(AUTHORITY, "groupAlarmGroupIdField/*", CODE_GROUP_ALARM_GROUPID);

		uriMatcher.addURI(AUTHORITY, "notification", CODE_NOTIFICATION);
		uriMatcher.addURI(AUTHORITY, "notification/#", CODE_NOTIFICATION_ID);
		// Two wildcards: the first is the notification type and the second its id_key.
		uriMatcher.addURI(AUTHORITY, "notificationIdField/*/*", CODE_NOTIFICATION_TYPE_IDKEY);

		uriMatcher.addURI(AUTHORITY, "channel", CODE_CHANNEL);
		uriMatcher.addURI(AUTHORITY, "channel/#", CODE_CHANNEL_ID);
		uriMatcher.addURI(AUTHORITY, "channelIdField/*", CODE_CHANNEL_CHANNELID);

		uriMatcher.addURI(AUTHORITY, "draft", CODE_DRAFT);
		uriMatcher.addURI(AUTHORITY, "draft/#", CODE_DRAFT_ID);

		uriMatcher.addURI(AUTHORITY, "extendMenu", CODE_EXTEND_MENU);
		uriMatcher.addURI(AUTHORITY, "extendMenu/#", CODE_EXTEND_MENU_ID);
		uriMatcher.addURI(AUTHORITY, "extendMenuCodeField/*", CODE_EXTEND_MENU_MENUCODE);
	}

	/**
	 * Synchronized so that two threads racing on first use cannot each open their own connection.
	 * A new DatabaseHelper is built only when the cached database is missing or closed. The
	 * version 15 passed to SQLiteOpenHelper makes it call onCreate for a fresh file and onUpgrade
	 * when the file's stored version is lower. If getWritableDatabase throws, the assignment never
	 * happens and the field keeps its old value.
	 */
	public synchronized SQLiteDatabase getDatabase(Context context) {
		// Always return the cached database, if we've got one
		if (database != null && database.isOpen()) {
			return database;
		}

		// resetDatabase deletes a file with this same name, so the two must stay in step.
		DatabaseHelper databaseHelper = new DatabaseHelper(context, "TTTalkDBProvider.db", null, 15);

		if (Logger.debugEnabled) {
			Logger.d("TTTalkDBProvider", "getDatabase :: open Database");
		}
		database = databaseHelper.getWritableDatabase();

		return database;
	}

	/**
	 * Closes the cached connection but keeps the reference; because getDatabase checks isOpen, the
	 * next call opens a fresh one.
	 */
	public void closeDatabase(Context context) {
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * Creates and migrates the schema; SQLiteOpenHelper runs onCreate or onUpgrade inside its own
	 * transaction when getWritableDatabase first opens the file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			// ON CONFLICT REPLACE on group_id means inserting a group whose group_id already
			// exists deletes the old row and inserts the new one with a new _id, instead of
			// failing. The same rule applies below to user_id, channel_id and menu_code.
			database.execSQL("CREATE TABLE if not exists " + TTT_GROUP + " " +
					"(_id INTEGER primary key autoincrement, " +
					"group_id TEXT not null UNIQUE ON CONFLICT REPLACE, " +
					"group_name TEXT, " +
					"group_type INTEGER, " +
					"group_order INTEGER, " +
					"group_color INTEGER, " +
					"thumb_url TEXT, " +
					"image_url TEXT, " +
					"group_chat INTEGER DEFAULT 1, " +
					"member_count INTEGER DEFAULT 0, " +
					"leaderYn INTEGER DEFAULT 0 " +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_USER + " " +
					"(_id INTEGER primary key autoincrement, " +
					"user_id TEXT not null UNIQUE ON CONFLICT REPLACE, " +
					"user_name TEXT, " +
					"cell_phone TEXT, " +
					"email TEXT, " +
					"dept_name TEXT, " +
					"thumb_url TEXT, " +
					"image_url TEXT, " +
					"open_cell_phone INTEGER, " +
					"chatt_allow INTEGER, " +
					"app_install INTEGER, " +
					"user_state INTEGER DEFAULT 1, " +
					"user_sort TEXT DEFAULT '999999' ," +
					"user_name_real TEXT " +
					");");

			// There is no uniqueness constraint here, so the same user/group pair can be stored
			// twice; the TTT_USER_GROUP_GOUPID_USERID index only speeds up lookups.
			database.execSQL("CREATE TABLE if not exists " + TTT_USER_GROUP + " " +
					"(_id INTEGER primary key autoincrement, " +
					"group_id TEXT, " +
					"user_id TEXT, " +
					"state INTEGER, " +
					"member INTEGER" +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_CHANNEL + " " +
					"(_id INTEGER primary key autoincrement, " +
					"channel_id TEXT not null UNIQUE ON CONFLICT REPLACE, " +
					"channel_name TEXT, " +
					"thumb_url TEXT, " +
					"image_url TEXT, " +
					"type INTEGER, " +
					"state INTEGER, " +
					"channel_order INTEGER, " +
					"subscribed INTEGER, " +
					"enable_cmnt INTEGER DEFAULT 1 " +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_EXTEND_MENU + " " +
					"(_id INTEGER primary key autoincrement, " +
					"menu_code TEXT not null UNIQUE ON CONFLICT REPLACE, " +
					"menu_name TEXT, " +
					"link_text TEXT, " +
					"link_type TEXT, " +
					"download_url TEXT, " +
					"menu_type INTEGER, " +
					"extend_menu_order INTEGER" +
					");");

			// recipients and attachments hold JSON arrays as text; applyGroupDeleteOps parses
			// recipients into FeedRecipient objects and rewrites the column when a group is
			// removed.
			database.execSQL("CREATE TABLE if not exists " + TTT_FEED + " " +
					"(_id INTEGER primary key autoincrement, " +
					"feed_id TEXT, " +
					"sender_id TEXT not null, " +
					"recipients TEXT not null, " +
					"feed_type INTEGER, " +
					"content_type INTEGER, " +
					"share TEXT, " +
					"title TEXT, " +
					"message TEXT, " +
					"sumuptext TEXT, " +
					"state INTEGER, " +
					"bookmark INTEGER, " +
					"likes INTEGER, " +
					"like INTEGER, " +
					"comments INTEGER, " +
					"reads INTEGER, " +
					"read INTEGER, " +
					"event_start NUMERIC, " +
					"event_end NUMERIC, " +
					"event_start_date NUMERIC, " +
					"event_end_date NUMERIC, " +
					"event_repeat INTEGER, " +
					"event_allday INTEGER, " +
					"attachments TEXT, " +
					"hash_tags TEXT, " +
					"create_date NUMERIC, " +
					"update_date NUMERIC" +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_FEED_COMMENT + " " +
					"(_id INTEGER primary key autoincrement, " +
					"feed_id TEXT, " +
					"comment_id TEXT, " +
					"sender_id TEXT not null, " +
					"comment TEXT, " +
					"state INTEGER, " +
					"attachments TEXT, " +
					"temporary TEXT, " +
					"create_date NUMERIC, " +
					"update_date NUMERIC" +
					");");

			// Chat data is tied to a room by the topic text, not by a foreign key, so delete and
			// applyChattRoomOps remove a room's TTT_CHATT and TTT_CHATT_READER rows explicitly by
			// topic.
			database.execSQL("CREATE TABLE if not exists " + TTT_CHATT_ROOM + " " +
					"(_id INTEGER primary key autoincrement, " +
					"topic TEXT not null, " +
					"type INTEGER, " +
					"members TEXT, " +
					"create_date NUMERIC, " +
					"update_date NUMERIC" +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_CHATT + " " +
					"(_id INTEGER primary key autoincrement, " +
					"topic TEXT not null, " +
					"msg_type INTEGER, " +
					"content_type INTEGER, " +
					"msg_id TEXT, " +
					"sender_id TEXT, " +
					"content TEXT, " +
					"msg_time NUMERIC, " +
					"count INTEGER, " +
					"msg_state INTEGER, " +
					"msg_read INTEGER" +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_CHATT_READER + " " +
					"(_id INTEGER primary key autoincrement, " +
					"topic TEXT not null, " +
					"msg_id TEXT not null, " +
					"reader_id TEXT not null, " +
					"msg_time INTEGER" +
					");");

			// Uses the column name groupId rather than group_id, so deletes and updates of alarms
			// filter on "groupId=?".
			database.execSQL("CREATE TABLE if not exists " + TTT_GROUP_ALARM + " " +
					"(_id INTEGER primary key autoincrement, " +
					"groupId TEXT, " +
					"notification INTEGER, " +
					"ringtone TEXT" +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_NOTIFICATION + " " +
					"(_id INTEGER primary key autoincrement, " +
					"push_id TEXT, " +
					"push_state INTEGER, " +
					"sender_id TEXT, " +
					"type INTEGER, " +
					"id_key TEXT, " +
					"message TEXT, " +
					"state INTEGER, " +
					"read INTEGER, " +
					"create_date NUMERIC" +
					");");

			database.execSQL("CREATE TABLE if not exists " + TTT_DRAFT + " " +
					"(_id INTEGER primary key autoincrement, " +
					"type INTEGER, " +
					"parent_key TEXT, " +
					"message TEXT" +
					");");

			// The indexes are created after all the tables because each CREATE INDEX needs its
			// table to exist.
			database.execSQL(chattIndexSql);
			database.execSQL(chattReaderIndexSql);
			database.execSQL(userGroupIndexSql);
			database.execSQL(feedTypeIndexSql);
			database.execSQL(feedIdIndexSql);
			database.execSQL(feedCommentIndexSql);
		}

		@Override
		public synchronized void close() {
			super.close();
		}

		@Override
		public void onOpen(SQLiteDatabase database) {
			super.onOpen(database);
		}

		/**
		 * The cases have no break, so a file at version N runs the step for N and then every later
		 * step in order. For example, oldVersion 11 drops and recreates TTT_CHANNEL, which
		 * discards its rows, then adds leaderYn to TTT_GROUP and user_name_real to TTT_USER.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			switch (oldVersion) {
				case 1:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TTT_FEED, "share"));
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TTT_FEED, "hash_tags"));
				case 2:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1", TTT_USER, "user_state"));
				case 3:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '999999'", TTT_USER, "user_sort"));
				case 4:
					database.execSQL(
							"CREATE TABLE if not exists " + TTT_EXTEND_MENU + " " +
									"(_id INTEGER primary key autoincrement, " +
									"menu_code TEXT not null UNIQUE ON CONFLICT REPLACE, " +
									"menu_name TEXT, " +
									"link_text TEXT, " +
									"link_type TEXT, " +
									"download_url TEXT, " +
									"menu_type INTEGER, " +
									"extend_menu_order INTEGER" +
									");");
				case 5:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1", TTT_GROUP, "group_chat"));
				case 6:
					// Keeps only the lowest _id of each (user_id, group_id) pair; rows 4 and 9
					// with the same pair leave only row 4.
					database.execSQL(String.format("DELETE FROM %s WHERE _id NOT IN (SELECT min(_id) FROM %s GROUP BY %s, %s)",
							TTT_USER_GROUP, TTT_USER_GROUP, "user_id", "group_id"));
				// Versions 7 and 8 share one step. A file at 6 also reaches it after
				// deduplication, so its deduplicated table is then dropped and recreated empty.
				case 7:
				case 8:
					// DROP TABLE without IF EXISTS needs the table to exist; if it does not,
					// SQLite raises an error and the upgrade aborts.
					database.execSQL(String.format("DROP TABLE %s", TTT_USER_GROUP));
					database.execSQL("CREATE TABLE if not exists " + TTT_USER_GROUP + " " +
							"(_id INTEGER primary key autoincrement, " +
							"group_id TEXT, " +
							"user_id TEXT, " +
							"state INTEGER, " +
							"member INTEGER" +
							");");
				case 9:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TTT_GROUP, "member_count"));
				// Versions 10 and 11 both rebuild TTT_CHANNEL from scratch, so all stored channel
				// rows are discarded.
				case 10:
				case 11:
					database.execSQL(String.format("DROP TABLE %s", TTT_CHANNEL));
					database.execSQL("CREATE TABLE if not exists " + TTT_CHANNEL + " " +
							"(_id INTEGER primary key autoincrement, " +
							"channel_id TEXT not null UNIQUE ON CONFLICT REPLACE, " +
							"channel_name TEXT, " +
							"thumb_url TEXT, " +
							"image_url TEXT, " +
							"type INTEGER, " +
							"state INTEGER, " +
							"channel_order INTEGER, " +
							"subscribed INTEGER, " +
							"enable_cmnt INTEGER DEFAULT 1 " +
							");");
				case 12:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1", TTT_GROUP, "leaderYn"));
				case 13:
					database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TTT_USER, "user_name_real"));
				// Version 14 and any newer value land here and change nothing.
				default:
			}
		}
	}

	/**
	 * Wraps the default applyBatch in one transaction on the shared connection. The default calls
	 * this provider's insert, update and delete for each operation, so the whole batch commits or
	 * rolls back together. Transactions that delete opens become nested inside this one. If any
	 * operation throws, setTransactionSuccessful is skipped and endTransaction rolls everything
	 * back.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = getDatabase(getContext());
		try {
			db.beginTransaction();
			ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Chooses the WHERE clause from the matched code. Collection codes pass the caller's where and
	 * whereArgs through; _id and key codes build their own clause from the path and ignore the
	 * caller's. Returns the rows deleted from the matched table only, not the rows removed by
	 * cascades.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Context context = getContext();
		int match = uriMatcher.match(uri);
		// Integer division strips the field bits: 0x3002 / 0x1000 = 3 (TTT_FEED). For NO_MATCH, -1
		// / 4096 is 0 in Java, and the switch throws before tableNames is used.
		int table = match / 0x00001000;
		String id;
		SQLiteDatabase db = getDatabase(context);
		try {
			switch (match) {
				case CODE_GROUP:
				case CODE_USER:
				case CODE_USER_GROUP:
				case CODE_CHATT:
				case CODE_NOTIFICATION:
				case CODE_CHANNEL:
				case CODE_DRAFT:
				case CODE_EXTEND_MENU:
					// With a null where, this deletes every row of the table.
					int i = db.delete(tableNames[table], where, whereArgs);
					return i;
				case CODE_GROUP_ID:
				case CODE_USER_ID:
				case CODE_USER_GROUP_ID:
				case CODE_FEED_ID:
				case CODE_FEED_COMMENT_ID:
				case CODE_CHATT_ROOM_ID:
				case CODE_CHATT_ID:
				case CODE_GROUP_ALARM_ID:
				case CODE_NOTIFICATION_ID:
				case CODE_DRAFT_ID:
				case CODE_EXTEND_MENU_ID:
					// For "feed/17" the path segments are ["feed", "17"], so segment 1 is the _id.
					id = uri.getPathSegments().get(1);
					return db.delete(tableNames[table], "_id=?", new String[]{id});
				case CODE_GROUP_GROUPID:
					id = uri.getPathSegments().get(1);
					// Memberships and alarm settings are removed before the group row. These three
					// statements commit separately unless an outer transaction, such as the one in
					// applyBatch, is active.
					db.delete(TTT_USER_GROUP, "group_id=?", new String[]{id});
					db.delete(TTT_GROUP_ALARM, "groupId=?", new String[]{id});
					return db.delete(tableNames[table], "group_id=?", new String[]{id});
				case CODE_USER_USERID:
					id = uri.getPathSegments().get(1);
					// The user's membership rows and the user row are removed in one transaction,
					// so a failure leaves both in place.
					try {
						int ret;
						db.beginTransaction();
						db.delete(TTT_USER_GROUP, "user_id=?", new String[]{id});
						ret = db.delete(tableNames[table], "user_id=?", new String[]{id});
						db.setTransactionSuccessful();
						return ret;
					} finally {
						db.endTransaction();
					}
				case CODE_FEED_MESSAGEID:
					id = uri.getPathSegments().get(1);
					try {
						int ret;
						db.beginTransaction();
						// Comments point to feeds by feed_id, so they are deleted first, inside
						// the same transaction.
						db.delete(TTT_FEED_COMMENT, "feed_id=?", new String[]{id});
						ret = db.delete(tableNames[table], "feed_id=?", new String[]{id});
						db.setTransactionSuccessful();
						return ret;
					} finally {
						db.endTransaction();
					}
				case CODE_FEED_COMMENT_MESSAGEID:
					id = uri.getPathSegments().get(1);
					return db.delete(tableNames[table], "comment_id=?", new String[]{id});
				case CODE_CHATT_ROOM_TOPIC:
					id = uri.getPathSegments().get(1);
					try {
						int ret;
						db.beginTransaction();
						// Deletes readers, then messages, then the room, all keyed by the topic
						// text, within one transaction.
						db.delete(TTT_CHATT_READER, "topic=?", new String[]{id});
						db.delete(TTT_CHATT, "topic=?", new String[]{id});
						ret = db.delete(tableNames[table], "topic=?", new String[]{id});
						db.setTransactionSuccessful();
						return ret;
					} finally {
						db.endTransaction();
					}
				case CODE_CHATT_MESSAGEID:
					id = uri.getPathSegments().get(1);
					try {
						int ret;
						db.beginTransaction();
						// Read receipts for the message go first, so no reader row is left
						// pointing at a removed msg_id.
						db.delete(TTT_CHATT_READER, "msg_id=?", new String[]{id});
						ret = db.delete(tableNames[table], "msg_id=?", new String[]{id});
						db.setTransactionSuccessful();
						return ret;
					} finally {
						db.endTransaction();
					}
				case CODE_CHATT_TOPIC:
					id = uri.getPathSegments().get(1);
					try {
						int ret;
						db.beginTransaction();
						db.delete(TTT_CHATT_READER, "topic=?", new String[]{id});
						ret = db.delete(tableNames[table], "topic=?", new String[]{id});
						db.setTransactionSuccessful();
						return ret;
					} finally {
						db.endTransaction();
					}
				case CODE_READER_MESSAGEID:
					id = uri.getPathSegments().get(1);
					return db.delete(tableNames[table], "msg_id=?", new String[]{id});
				case CODE_GROUP_ALARM_GROUPID:
					id = uri.getPathSegments().get(1);
					return db.delete(tableNames[table], "groupId=?", new String[]{id});
				// Both key parts come from the path; the caller's where and whereArgs play no
				// part.
				case CODE_NOTIFICATION_TYPE_IDKEY:
					String type, idkey;
					type = uri.getPathSegments().get(1);
					idkey = uri.getPathSegments().get(2);
					return db.delete(tableNames[table], "type=? and id_key = ?", new String[]{type, idkey});
				case CODE_EXTEND_MENU_MENUCODE:
					id = uri.getPathSegments().get(1);
					return db.delete(tableNames[table], "menu_code=?", new String[]{id});
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			Logger.e("TTTalkDBProvider", "delete - SQLiteException=[" + e.getMessage() + "]", e);
			throw e;
		}
	}

	/**
	 * Maps each match code to a fixed MIME-like string; an unmatched URI throws
	 * IllegalArgumentException instead of returning null.
	 */
	@Override
	public String getType(Uri uri) {
		int match = uriMatcher.match(uri);
		switch (match) {
			case CODE_GROUP:
				return "vnd.android.cursor.dir.group";
			case CODE_GROUP_GROUPID:
				return "vnd.android.cursor.itm.group-group-id";
			case CODE_GROUP_ID:
				return "vnd.android.cursor.itm.group-id";
			case CODE_USER:
				return "vnd.android.cursor.dir.user";
			case CODE_USER_ID:
				return "vnd.android.cursor.item.user-id";
			case CODE_USER_USERID:
				return "vnd.android.cursor.itm.user-user-id";
			case CODE_USER_GROUP:
				return "vnd.android.cursor.dir.user-group";
			case CODE_USER_GROUP_ID:
				return "vnd.android.cursor.itm.user-group-id";
			case CODE_USER_GROUP_USERID:
				return "vnd.android.cursor.item.user-group-user-id";
			case CODE_FEED:
				return "vnd.android.cursor.dir.feed";
			case CODE_FEED_ID:
				return "vnd.android.cursor.item.feed-id";
			case CODE_FEED_MESSAGEID:
				return "vnd.android.cursor.item.feed-message-id";
			case CODE_FEED_COMMENT:
				return "vnd.android.cursor.dir.feed-comment";
			case CODE_FEED_COMMENT_ID:
				return "vnd.android.cursor.item.feed-comment-id";
			case CODE_FEED_COMMENT_MESSAGEID:
				return "vnd.android.cursor.item.feed-comment-message-id";
			case CODE_CHATT_ROOM:
				return "vnd.android.cursor.dir.chatt-room";
			case CODE_CHATT_ROOM_ID:
				return "vnd.android.cursor.item.chatt-room-id";
			case CODE_CHATT_ROOM_TOPIC:
				return "vnd.android.cursor.item.chatt-room-topic";
			case CODE_CHATT:
				return "vnd.android.cursor.dir.chatt";
			case CODE_CHATT_ID:
				return "vnd.android.cursor.item.chatt-id";
			case CODE_CHATT_MESSAGEID:
				return "vnd.android.cursor.item.chatt-messageid";
			case CODE_CHATT_TOPIC:
				return "vnd.android.cursor.item.chatt-topic";
			case CODE_READER:
				return "vnd.android.cursor.dir.reader";
			case CODE_READER_ID:
				return "vnd.android.cursor.item.reader-id";
			case CODE_GROUP_ALARM:
				return "vnd.android.cursor.dir.group-alarm";
			case CODE_GROUP_ALARM_GROUPID:
				return "vnd.android.cursor.item.group-alarm-groupid";
			case CODE_GROUP_ALARM_ID:
				return "vnd.android.cursor.item.group-alarm-id";
			case CODE_NOTIFICATION:
				return "vnd.android.cursor.dir.notification";
			case CODE_NOTIFICATION_ID:
				return "vnd.android.cursor.item.notification-id";
			case CODE_NOTIFICATION_TYPE_IDKEY:
				return "vnd.android.cursor.item.notification-delete";
			case CODE_CHANNEL:
				return "vnd.android.cursor.dir.channel";
			case CODE_CHANNEL_ID:
				return "vnd.android.cursor.item.channel-id";
			case CODE_CHANNEL_CHANNELID:
				return "vnd.android.cursor.item.channel-channel-id";
			case CODE_DRAFT:
				return "vnd.android.cursor.dir.draft";
			case CODE_DRAFT_ID:
				return "vnd.android.cursor.item.draft-id";
			case CODE_EXTEND_MENU:
				return "vnd.android.cursor.dir.extendmenu";
			case CODE_EXTEND_MENU_ID:
				return "vnd.android.cursor.item.extendmenu-id";
			case CODE_EXTEND_MENU_MENUCODE:
				return "vnd.android.cursor.item.extendmenu-menu-code";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Accepts only collection URIs, plus the group-key URI, whose code still maps to TTT_GROUP,
	 * and returns the request URI with the new row id appended. SQLiteDatabase.insert returns -1
	 * on failure instead of throwing, so a failed insert yields a URI ending in /-1. Because of ON
	 * CONFLICT REPLACE, inserting an existing group_id, user_id, channel_id or menu_code replaces
	 * that row.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Context context = getContext();
		int match = uriMatcher.match(uri);
		int table = match / 0x00001000;
		long rowId;
		SQLiteDatabase db = getDatabase(context);
		try {
			switch (match) {
				case CODE_GROUP:
				case CODE_USER:
				case CODE_USER_GROUP:
				case CODE_FEED:
				case CODE_FEED_COMMENT:
				case CODE_CHATT_ROOM:
				case CODE_CHATT:
				case CODE_READER:
				case CODE_GROUP_ALARM:
				case CODE_NOTIFICATION:
				case CODE_CHANNEL:
				case CODE_DRAFT:
				case CODE_EXTEND_MENU:
				case CODE_GROUP_GROUPID:
					// The values go to the table picked by the code's upper bits; the second
					// argument is SQLite's null-column hack, which is used only when values is
					// empty.
					rowId = db.insert(tableNames[table], "foo", values);
					return ContentUris.withAppendedId(uri, rowId);
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			Logger.e("TTTalkDBProvider", "insert - uri=" + uri, e);
			throw e;
		}
	}

	/**
	 * Records this object in the static instance so the static batch helpers can reach it; the
	 * database itself is not opened until the first call to getDatabase.
	 */
	@Override
	public boolean onCreate() {
		if (Logger.debugEnabled) {
			Logger.i("TTTalkDBProvider", "onCreate - TTTalkDBProvider is created");
		}
		instance = this;
		return false;
	}

	/**
	 * Key-based codes replace the caller's where with their own clause on the path value. Only
	 * CODE_CHATT and CODE_NOTIFICATION apply the caller's where, and other collection URIs throw.
	 * Returns the number of rows changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		Context context = getContext();
		int match = uriMatcher.match(uri);
		int table = match / 0x00001000;
		String id;
		SQLiteDatabase db = getDatabase(context);
		try {
			switch (match) {
				case CODE_GROUP_ID:
				case CODE_USER_ID:
				case CODE_USER_GROUP_ID:
				case CODE_FEED_ID:
				case CODE_FEED_COMMENT_ID:
				case CODE_CHATT_ROOM_ID:
				case CODE_CHATT_ID:
				case CODE_GROUP_ALARM_ID:
				case CODE_NOTIFICATION_ID:
				case CODE_CHANNEL_ID:
				case CODE_DRAFT_ID:
				case CODE_EXTEND_MENU_ID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "_id=?", new String[]{id});
				case CODE_CHATT:
				case CODE_NOTIFICATION:
					// With a null where, every row of the table is updated.
					int i = db.update(tableNames[table], values, where, whereArgs);
					return i;
				case CODE_GROUP_GROUPID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "group_id=?", new String[]{id});
				case CODE_USER_USERID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "user_id=?", new String[]{id});
				case CODE_USER_GROUP_USERID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "user_id=?", new String[]{id});
				case CODE_FEED_MESSAGEID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "feed_id=?", new String[]{id});
				case CODE_FEED_COMMENT_MESSAGEID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "comment_id=?", new String[]{id});
				case CODE_CHATT_ROOM_TOPIC:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "topic=?", new String[]{id});
				case CODE_CHATT_MESSAGEID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "msg_id=?", new String[]{id});
				case CODE_READER_MESSAGEID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "msg_id=?", new String[]{id});
				case CODE_GROUP_ALARM_GROUPID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "groupId=?", new String[]{id});
				case CODE_CHANNEL_CHANNELID:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "channel_id=?", new String[]{id});
				case CODE_EXTEND_MENU_MENUCODE:
					id = uri.getPathSegments().get(1);
					return db.update(tableNames[table], values, "menu_code=?", new String[]{id});
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			Logger.e("TTTalkDBProvider", "insert - uri=" + uri, e);
			throw e;
		}
	}

	/**
	 * Runs the selection string as a complete SQL statement, binding selectionArgs to its
	 * placeholders. The URI, projection and sortOrder play no part, so callers must write the full
	 * SELECT themselves. The caller owns the returned cursor and must close it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);
		return db.rawQuery(selection, selectionArgs);
	}

	//-------------------------------------------------------------------------------------------------
	private static TTTalkDBProvider instance = null;

	/**
	 * Removes a group from local data. It scans every feed, strips the group from the feed's
	 * recipient list or deletes the feed when no recipient is left, then queues deletion of the
	 * group's chat room and the group row. Feed changes are queued as operations and applied in
	 * one ContentResolver.applyBatch, so they commit together. Returns how many operations ran, or
	 * 0 if anything outside the per-feed handling throws.
	 */
	public int applyGroupDeleteOps(GroupInfo group) {
		Context context = getContext();

		SQLiteDatabase db = getDatabase(context);

		Cursor cursor = null;
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			String feedRawQuery = "SELECT feed_id, sender_id, recipients, attachments FROM TTT_FEED";
			cursor = db.rawQuery(feedRawQuery, null);

			// Each feed is handled in its own try block, so a malformed JSON value skips only that
			// feed.
			while (cursor.moveToNext()) {
				String deleteFeedId = cursor.getString(0);

				try {
					String senderId = cursor.getString(1);
					String recipients = cursor.getString(2);
					String attachments = cursor.getString(3);
					boolean feedRemoved = false;

					if (!TextUtils.isEmpty(recipients)) {
						boolean deleteAllRecipients = false;

						ArrayList<FeedRecipient> updatedRecipients = new ArrayList<FeedRecipient>();

						JSONArray arrayRecipients = new JSONArray(recipients);
						for (int j = 0; j < arrayRecipients.length(); j++) {
							JSONObject jsonRecipient = arrayRecipients.getJSONObject(j);
							FeedRecipient recipient = new FeedRecipient().fromJson(jsonRecipient);

							// A recipient matches when its type and its userId equal the group's
							// type and groupId; matches are dropped and every other recipient is
							// kept. Recipients [group A, user B] with group A deleted leave [user
							// B], so the feed is updated; [group A] alone leaves nothing, so the
							// feed is deleted.
							if ((recipient.type == group.type) && (recipient.userId != null) && (recipient.userId.equals(group.groupId))) {
								deleteAllRecipients = true;
							} else {
								updatedRecipients.add(recipient);
							}
						}

						if (deleteAllRecipients == true) {

							if (updatedRecipients.isEmpty()) {
								if (Logger.debugEnabled) {
									Logger.d("TTTalkDBProvider", "applyGroupDeleteBatch - deleteFeedId=" + deleteFeedId);
								}

								operations.add(ContentProviderOperation.newDelete(FeedItem.uriFor(deleteFeedId)).build());
								// feedRemoved gates the attachment cleanup below: files are
								// touched only when the whole feed is deleted, not when only its
								// recipients change.
								feedRemoved = true;
							} else {

								JSONArray newRecipientArray = new JSONArray();
								for (FeedRecipient recipient : updatedRecipients) {
									newRecipientArray.put(recipient.toJson(new JSONObject()));
								}

								ContentValues updateValues = new ContentValues();
								updateValues.put("recipients", newRecipientArray.toString());

								if (Logger.debugEnabled) {
									Logger.d("TTTalkDBProvider", "applyGroupDeleteBatch - updateFeeId=" + deleteFeedId);
								}
								// The remaining recipients are serialised again with toJson and
								// written over that feed's recipients column.
								operations.add(ContentProviderOperation.newUpdate(FeedItem.uriFor(deleteFeedId)).withValues(updateValues).build());
							}
						}
					}

					// Only the local user's own attachments have files to remove
					if (feedRemoved && !TextUtils.isEmpty(attachments) && (senderId.equals(AppConfig.DeviceInfo.getEmail()) == true)) {
						JSONArray arrayAttachments = new JSONArray(attachments);
						for (int j = 0; j < arrayAttachments.length(); j++) {
							JSONObject jsonAttachment = arrayAttachments.getJSONObject(j);

							FeedAttachment attachment = FeedAttachment.fromJson(jsonAttachment);
							// Attachments of type 10 are left alone. Every other parsed attachment
							// has its file removed right away, during the scan and before the
							// batch below is applied.
							if ((attachment != null) && (attachment.getType() != 10)) {
								attachment.deleteFile();
							}
						}
					}


				} catch (Exception e) {
					Logger.e("TTTalkDBProvider", "applyGroupDeleteBatch - deleteFeedId=" + deleteFeedId
							+ ", Exception=" + e.getMessage(), e);
				}
			}

			// The chat room is looked up in ContentStore by the group id, and only a room that has
			// a local row gets a delete operation.
			ContentStore contentStore = ContentStore.getInstance();
			ChatRoom chatRoom = contentStore.findChatRoom(group.groupId);

			if ((chatRoom != null) && chatRoom.hasLocalId()) {
				ContentProviderOperation deleteRoomOps = ContentProviderOperation.newDelete(ChatRoom.uriForTopic(chatRoom.topic)).build();
				operations.add(deleteRoomOps);

				try {
					// ContentStore's own data for the room is cleared now, outside the batch; a
					// failure here is logged and does not stop the group removal.
					contentStore.deleteChatRoomData(chatRoom.topic, AppConfig.DeviceInfo.getEmail());
				} catch (Exception e) {
					Logger.e("TTTalkDBProvider", "applyGroupDeleteBatch - Exception=" + e.getMessage(), e);
				}
			}

			// The group row comes last in the batch, after its feeds and its room.
			ContentProviderOperation deleteGroupOps = ContentProviderOperation.newDelete(GroupInfo.uriFor(group.groupId)).build();
			operations.add(deleteGroupOps);

			// Applying through the ContentResolver under AUTHORITY sends the operations to the
			// provider registered for it, which runs them in one transaction through applyBatch.
			ContentProviderResult[] results = context.getContentResolver().applyBatch(AUTHORITY, operations);

			// The group is removed from ContentStore only after the batch returns without
			// throwing.
			ContentStore.getInstance().removeGroup(group.groupId);

			if (Logger.debugEnabled) {
				Logger.d("TTTalkDBProvider", "applyGroupDeleteBatch - delete group finished, groupId=" + group.groupId
						+ ", groupName=" + group.groupName);
			}

			// applyBatch gives one result per queued operation, so a group with no feeds and no
			// room still returns 1, for the group delete.
			return ((results != null) ? results.length : 0);
		} catch (Exception e) {
			Logger.e("TTTalkDBProvider", "applyGroupDeleteBatch - Exception=" + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return 0;
	}

	/**
	 * Static entry point; it returns 0 without doing anything while onCreate has not yet run and
	 * instance is still null.
	 */
	public static int applyGroupDeleteBatch(GroupInfo group) {
		TTTalkDBProvider instance = TTTalkDBProvider.instance;
		if (instance != null) {
			return instance.applyGroupDeleteOps(group);
		}

		return 0;
	}

    // Sync states: 0 = new, 1 = changed, 2 = deleted
    public void applyFeedOps(ArrayList<FeedItem> feeds) {
        // Processes all feeds in one transaction, so any exception rolls back the whole list. Each
        // insert writes the new row id back into the feed's itemId, which is -1 if the insert
        // fails.
        Context context = getContext();

        // One ContentValues object is reused for the counter-only branch and cleared after each
        // update, so fields never carry over from one feed to the next.
        ContentValues values = new ContentValues();
        SQLiteDatabase db = getDatabase(context);
        try {
            db.beginTransaction();

            for (FeedItem feed : feeds) {
                Logger.d("TTTalkDBProvider", "applyFeedBatch - Feed, item.mSyncState=" + feed.syncState);

                if (feed.syncState == 0) {
                    if (!feed.hasLocalId()) {
                        // A new feed without a local row is inserted and receives its _id; one
                        // that is already stored is overwritten in full by its _id.
                        feed.itemId = db.insert(TTT_FEED, "foo", feed.toContentValues());
                    } else {
                        db.update(TTT_FEED, feed.toContentValues(), "_id=?",
                                new String[]{Long.toString(feed.itemId)});
                    }

                    if (Logger.debugEnabled) {
                        Logger.d("TTTalkDBProvider", "applyFeedBatch - insert Feed, feedId=" + feed.feedId
                                + ", message=" + feed.message);
                    }
                } else if (feed.syncState == 1) {
                    if (feed.hasLocalId()) {
                        db.update(TTT_FEED, feed.toContentValues(), "_id=?"
                                , new String[]{Long.toString(feed.itemId)});
                    } else {
                        // A changed feed that was never stored locally is inserted instead, so
                        // state 1 also acts as an upsert.
                        feed.itemId = db.insert(TTT_FEED, "foo", feed.toContentValues());
                    }
                } else if (feed.syncState == 2) {
                    // Deletion is keyed by feed_id, so a feed without one is skipped; its comments
                    // are removed before the feed itself.
                    if (!TextUtils.isEmpty(feed.feedId)) {
                        db.delete(TTT_FEED_COMMENT, "feed_id=?", new String[]{feed.feedId});
                        db.delete(TTT_FEED, "feed_id=?", new String[]{feed.feedId});
                    }
                } else {
                    // Any other state refreshes only the counters and the bookmark flag, stored as
                    // 1 or 0, and only for a feed that already has a local row.
                    if (feed.hasLocalId()) {
                        values.put("likes", feed.likes);
                        values.put("comments", feed.comments);
                        values.put("reads", feed.reads);
                        values.put("bookmark", feed.bookmark ? 1 : 0);

                        db.update(TTT_FEED, values, "_id=?",
                                new String[]{Long.toString(feed.itemId)});
                        values.clear();
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Does nothing until the provider has been created.
     */
    public static void applyFeedBatch(ArrayList<FeedItem> feeds) {
        TTTalkDBProvider instance = TTTalkDBProvider.instance;
        if (instance != null) {
            instance.applyFeedOps(feeds);
        }
    }
    /**
     * Unlike feeds, state 0 always inserts, even when the comment already has a local id. States 1
     * and 2 act only on comments with a local row, and other states are ignored. All changes share
     * one transaction.
     */
    public void applyFeedCommentOps(ArrayList<FeedComment> comments) {
        Context context = getContext();

        SQLiteDatabase db = getDatabase(context);
        try {
            db.beginTransaction();

            for (FeedComment comment : comments) {
                if (comment.syncState == 0) {
                    comment.itemId = db.insert(TTT_FEED_COMMENT, "foo", comment.toContentValues());

                    if (Logger.debugEnabled) {
                        Logger.d("TTTalkDBProvider", "applyFeedCommentBatch - insert Feed, itemId=" + comment.itemId);
                    }
                } else if (comment.syncState == 1) {
                    if (comment.hasLocalId()) {
                        db.update(TTT_FEED_COMMENT, comment.toContentValues(), "_id=?",
                                new String[]{Long.toString(comment.itemId)});
                    }
                } else if (comment.syncState == 2) {
                    if (comment.hasLocalId()) {
                        db.delete(TTT_FEED_COMMENT, "_id=?", new String[]{Long.toString(comment.itemId)});
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Does nothing until the provider has been created.
     */
    public static void applyFeedCommentBatch(ArrayList<FeedComment> feeds) {
        TTTalkDBProvider instance = TTTalkDBProvider.instance;
        if (instance != null) {
            instance.applyFeedCommentOps(feeds);
        }
    }

    /**
     * Uses the same state scheme as comments. A deleted room first loses its readers and messages
     * by topic, then its own row by _id, all inside the one transaction.
     */
    public void applyChattRoomOps(ArrayList<ChatRoom> rooms) {
        Context context = getContext();

        SQLiteDatabase db = getDatabase(context);
        try {
            db.beginTransaction();

            for (ChatRoom room : rooms) {
                if (room.syncState == 0) {
                    room.itemId = db.insert(TTT_CHATT_ROOM, "foo", room.toContentValues());

                    if (Logger.debugEnabled) {
                        Logger.d("TTTalkDBProvider", "applyChattRoomBatch - insert Feed, itemId=" + room.itemId);
                    }
                } else if (room.syncState == 1) {
                    if (room.hasLocalId()) {
                        db.update(TTT_CHATT_ROOM, room.toContentValues(), "_id=?",
                                new String[]{Long.toString(room.itemId)});
                    }
                } else if (room.syncState == 2) {
                    if (room.hasLocalId()) {
                        db.delete(TTT_CHATT_READER, "topic=?", new String[]{room.topic});
                        db.delete(TTT_CHATT, "topic=?", new String[]{room.topic});
                        db.delete(TTT_CHATT_ROOM, "_id=?", new String[]{Long.toString(room.itemId)});
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    /**
     * Does nothing until the provider has been created.
     */
    public static void applyChattRoomBatch(ArrayList<ChatRoom> rooms) {
        TTTalkDBProvider instance = TTTalkDBProvider.instance;
        if (instance != null) {
            instance.applyChattRoomOps(rooms);
        }
    }

    /**
     * Static entry to deleteOldData; it does nothing until the provider exists.
     */
    public static void applyDeleteBatch(int days) {
        TTTalkDBProvider instance = TTTalkDBProvider.instance;
        if (instance != null) {
            instance.deleteOldData(days);
        }
    }

    /**
     * Prunes feeds and chats older than a cutoff, but only where the volume is high: feeds when
     * the table holds more than 8000 rows, and chats only in topics with at least 2000 messages.
     * ContentStore is asked to drop the same ranges before the rows are deleted. Every exception
     * is caught and logged, and both cursors are always closed.
     */
    public void deleteOldData(int days) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        Cursor feedCursor = null;
        Cursor chatCursor = null;
        try {
            int rowsResult;

            // Starts from now, zeroes the hour, minute and second fields and steps back by the
            // given number of calendar days; with days = 30 the cutoff falls 30 days before today.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, -days);

            long deleteTime = calendar.getTimeInMillis();
            if (Logger.debugEnabled) {
                Logger.v("TTTalkDBProvider", "applyDeleteBatch - delete time=" + AppUtils.formatTime(context, deleteTime, true));
            }

            String email = AppConfig.DeviceInfo.getEmail();
            ContentStore contentStore = ContentStore.getInstance();

            // The total row count, not only the old rows, decides whether feeds are pruned at all.
            String feedSQL = "SELECT COUNT(_id) FROM " + TTT_FEED;
            feedCursor = db.rawQuery(feedSQL, null);

            int feedCounts = 0;
            if (feedCursor != null) {
                if (feedCursor.moveToFirst()) {
                    feedCounts = feedCursor.getInt(0);
                }
            }

            if (Logger.debugEnabled) {
                Logger.v("TTTalkDBProvider", "applyDeleteBatch - [FEED] days=" + days + ", feedCount=" + feedCounts);
            }

            long deleteFeedsTime = deleteTime;
            // The comparison is strict: 8000 feeds are left untouched, while 8001 trigger deletion
            // of every feed and comment whose create_date is before the cutoff.
            if (feedCounts > 8000) {
                try {
                    contentStore.deleteFeedsBefore(deleteTime, email);
                    contentStore.deleteFeedCommentsBefore(deleteTime, email);

                    db.beginTransaction();

                    rowsResult = db.delete(TTT_FEED, "create_date<?",
                            new String[]{Long.toString(deleteFeedsTime)});
                    if (Logger.debugEnabled) {
                        Logger.i("MTHINK", "applyDeleteBatch - [DELETE FEED] rowsResult=" + rowsResult);
                    }

                    rowsResult = db.delete(TTT_FEED_COMMENT, "create_date<?",
                            new String[]{Long.toString(deleteFeedsTime)});
                    if (Logger.debugEnabled) {
                        Logger.i("MTHINK", "applyDeleteBatch - [DELETE FEED COMMENT] rowsResult=" + rowsResult);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            ArrayList<String> deleteChatTopics = new ArrayList<String>();
            // Groups messages by topic, so each cursor row holds one topic and its message count.
            String countTopicChatSQL = "SELECT topic, COUNT(_id) FROM " + TTT_CHATT + " GROUP BY topic";
            chatCursor = db.rawQuery(countTopicChatSQL, null);
            while (chatCursor.moveToNext()) {
                String topic = chatCursor.getString(0);
                int count = chatCursor.getInt(1);

                // A topic with 2000 or more messages is marked for pruning; smaller topics keep
                // their whole history.
                if (count >= 2000) {
                    deleteChatTopics.add(topic);
                }
            }

            if (Logger.debugEnabled) {
                Logger.v("TTTalkDBProvider", "applyDeleteBatch - [CHATT] days=" + days + ", topics=" + deleteChatTopics.size());
            }

            if (!deleteChatTopics.isEmpty()) {
                try {
                    db.beginTransaction();

                    for (String topic : deleteChatTopics) {
                        try {
                            // Called once per listed topic with the same cutoff and email; its
                            // errors are logged so that the row deletes still run.
                            contentStore.deleteChatsBefore(deleteTime, email);
                        } catch (Exception e) {
                            Logger.e("TTTalkDBProvider", "applyDeleteBatch - Exception=" + e.getMessage(), e);
                        }

                        // Only messages of this topic older than the cutoff are removed; newer
                        // messages stay.
                        db.delete(TTT_CHATT, "topic=? AND msg_time<?",
                                new String[]{topic, Long.toString(deleteTime)});
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Once the messages are gone, reader rows whose msg_id no longer appears in
                // TTT_CHATT are removed; this statement runs after the transaction above has
                // committed.
                db.delete(TTT_CHATT_READER, "msg_id NOT IN (SELECT msg_id FROM " + TTT_CHATT + ")", null);
            }
        } catch (Exception e) {
            Logger.e("TTTalkDBProvider", "applyDeleteBatch - Exception=" + e.getMessage(), e);
        } finally {
            if (feedCursor != null) {
                feedCursor.close();
            }

            if (chatCursor != null) {
                chatCursor.close();
            }
        }
    }

    /**
     * Closes the shared connection first, if the provider exists, so the file is not held open
     * when it is deleted. The next getDatabase then finds the connection closed and builds a new
     * file through onCreate. Always returns true.
     */
    public static boolean resetDatabase(Context context) {
        TTTalkDBProvider instance = TTTalkDBProvider.instance;
        if (instance != null) {
            instance.closeDatabase(context);
        }

        context.deleteDatabase("TTTalkDBProvider.db");
        return true;
    }
}
