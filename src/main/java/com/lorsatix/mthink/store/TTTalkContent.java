/*
 * Rows travel both ways through the provider. For reads, ContentStore's raw SELECT strings feed
 * fromCursor, which builds each entity (choosing the ChatMessage subclass by content_type) and
 * calls its restore. For writes, each entity's toContentValues or buildValues goes to
 * ContentResolver calls on URIs made by tableUri and keyUri. Most entities can address their row
 * either by local _id or by a server-key path such as groupGroupIdField, and several save methods
 * try an update first and insert only when nothing matched. Some restore methods call back into
 * the ContentStore singleton to fill author names and photos, so reading a list can issue one
 * extra query per row. Each entity also keeps a per-object map of remembered alias values that the
 * sync helpers read and update, so normalize has to run after fields are assigned and before they
 * are read or written.
 */
package com.lorsatix.mthink.store;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.util.Pair;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.ImageViewer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's content contract over {@link TTTalkDBProvider}: the provider's authority and URIs, the
 * entities its tables hold (each one is a TTTalkContent and knows its row), and {@link ContentStore},
 * the facade that reads and writes those rows.
 * <p>
 * Callers name several fields of one entity in different ways (for example a feed's text is
 * {@code feedContent} and {@code content}). Each entity keeps those names as fields and
 * {@code normalize()} makes the names of one value agree; it runs whenever an entity is stored or
 * read back, so a value written under one name is seen under the others after a save or a load.
 */
public abstract class TTTalkContent {
    private static final String TAG = "TTTalkContent";

    /**
     * The resolver routes by this authority, so it must equal the one the provider is registered
     * under. BASE_URI and every table and key URI below are built on it, and GroupBatch.apply
     * passes it to applyBatch.
     */
    public static final String AUTHORITY = "com.lorsatix.mthink.hywu.store.provider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Table names appear only inside the raw SELECT strings that ContentStore and GroupOption.load
     * hand to the provider. Writes go through path URIs such as tableUri("group") instead.
     */
    static final String TTT_GROUP = "TTT_GROUP";
    static final String TTT_USER = "TTT_USER";
    static final String TTT_USER_GROUP = "TTT_USER_GROUP";
    static final String TTT_FEED = "TTT_FEED";
    static final String TTT_FEED_COMMENT = "TTT_FEED_COMMENT";
    static final String TTT_CHATT_ROOM = "TTT_CHATT_ROOM";
    static final String TTT_CHATT = "TTT_CHATT";
    static final String TTT_CHATT_READER = "TTT_CHATT_READER";
    static final String TTT_GROUP_ALARM = "TTT_GROUP_ALARM";
    static final String TTT_NOTIFICATION = "TTT_NOTIFICATION";
    static final String TTT_CHANNEL = "TTT_CHANNEL";
    static final String TTT_DRAFT = "TTT_DRAFT";
    static final String TTT_EXTEND_MENU = "TTT_EXTEND_MENU";

    /** Local row id (_id); -1 while the entity is not stored. */
    public long id = -1;

    /** The provider URI of this entity's table ("group", "user", "feed", ...). */
    protected Uri contentUri() {
        // Entities without a table keep null here, which turns the inherited delete into a no-op.
        // Stored entities override this with their table URI.
        return null;
    }

    /** Local row id used for row URIs; entities with other names for it override this. */
    protected long localRowId() {
        // Entities that have several names for the row id override this to take the first positive
        // one. hasLocalId and delete then follow whichever name was set.
        return id;
    }

    /** Fills this entity from a provider row; columns the cursor lacks are left alone. */
    protected void restore(Cursor c) {
        // Subclasses call this first, or set their own row-id field, before reading their columns.
        // getLong keeps the current id when the cursor has no _id column, so projections without
        // one still restore.
        id = getLong(c, "_id", id);
    }

    /**
     * Only positive ids count as stored. The -1 default and 0 both mean there is no local row yet.
     */
    public boolean hasLocalId() {
        return localRowId() > 0;
    }

    /** Deletes this entity's row. */
    public void delete(Context context) {
        // Deletes by row URI (table URI plus local id). Entities with no table URI or no stored
        // row are left alone, so calling this on an unsaved entity, or twice, does nothing.
        Uri uri = contentUri();
        if (uri != null && hasLocalId()) {
            context.getContentResolver().delete(ContentUris.withAppendedId(uri, localRowId()), null, null);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Static helpers

    static Uri tableUri(String path) {
        return Uri.withAppendedPath(BASE_URI, path);
    }

    static Uri keyUri(String path, String key) {
        // Adds a key segment after a path such as "groupGroupIdField". Uri.encode escapes the key,
        // so an id containing '/' or spaces stays one segment; for example key "a/b" ends in
        // a%2Fb. A null key becomes an empty segment.
        return Uri.withAppendedPath(BASE_URI, path + "/" + Uri.encode(key == null ? "" : key));
    }

    static Context appContext() {
        // The static application context used wherever no Context is passed in, such as
        // ContentStore.resolver and the Channel settings. It has to be set before any store call.
        return TTTalkApplication.appContext;
    }

    /** Builds an entity of the given type from the current row of a provider cursor. */
    public static <T extends TTTalkContent> T fromCursor(Cursor cursor, Class<T> type) {
        // ChatMessage rows need the subclass chosen by their content_type, so that column must be
        // in the cursor; getColumnIndexOrThrow fails otherwise. Only the exact ChatMessage.class
        // takes that branch, and asking for a subclass builds the subclass directly. Every other
        // type is built through its public no-argument constructor, and a reflection failure comes
        // out as IllegalArgumentException.
        try {
            // A stored chat message is built as the class of its content type.
            T item = type == ChatMessage.class
                    ? type.cast(ChatMessage.fromType(cursor.getInt(cursor.getColumnIndexOrThrow("content_type"))))
                    : type.newInstance();
            // restore reads whichever row the cursor is on, so the caller positions the cursor
            // first (moveToNext or moveToFirst in ContentStore).
            item.restore(cursor);
            return item;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName(), e);
        }
    }

    /** The local day of a time as a sortable number yyyyMMdd, e.g. 20240315. */
    public static long toDayKey(long millis) {
        // Uses the device's default time zone, so the same instant can give different keys on
        // devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar.MONTH counts from zero, hence the +1. Example: 5 January 2024 gives 2024*10000
        // + 1*100 + 5 = 20240105, an eight-digit number that sorts in date order.
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** The "date text" of a schedule time: its day key (see {@link #toDayKey}). */
    public static long formatDate(long millis) {
        // These keys go into event_start_date and event_end_date. FeedItem.restore compares them
        // against 100,000,000 to tell a day key from a millisecond value.
        return toDayKey(millis);
    }

    /** The day of a time as a number that grows by one per local day. */
    public static long toDayIndex(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // The zone and daylight offsets in force at that instant move UTC time onto the local
        // clock before the division.
        long offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        // Floor-divides by the 86,400,000 ms in a day, so each local midnight starts a new index.
        // Example: with a +9 h offset (32,400,000 ms), millis 54,000,000 gives (54,000,000 +
        // 32,400,000) / 86,400,000 = 1. floorDiv keeps times before 1970 on the right day, where
        // plain division would round toward zero.
        return Math.floorDiv(millis + offset, 86400000L);
    }

    /** A message timestamp in milliseconds; values in seconds (before 1973 as millis) are scaled. */
    public static long timestampOf(long timestamp) {
        // Example: 1,700,000,000 is taken as seconds and becomes 1,700,000,000,000, while
        // 1,700,000,000,000 is left as it is. Zero and negative values pass through unchanged.
        return (timestamp > 0 && timestamp < 100000000000L) ? timestamp * 1000L : timestamp;
    }

    /** True when the reader's next token starts an array. */
    public static boolean isArray(JsonReader reader) throws IOException {
        // Only peeks, so the token is still there for the caller to consume.
        return reader.peek() == JsonToken.BEGIN_ARRAY;
    }

    // Cursor access by column name; a missing column or NULL gives the default.

    static String getString(Cursor c, String column, String def) {
        // getColumnIndex gives -1 for an absent column. This lets restore methods read cursors
        // from different SELECTs (plain rows, joins, recipient unions) without failing. A SQL NULL
        // also yields the default, so NULL and absent are handled the same way.
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) return def;
        return c.getString(index);
    }

    static long getLong(Cursor c, String column, long def) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) return def;
        return c.getLong(index);
    }

    static int getInt(Cursor c, String column, int def) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) return def;
        return c.getInt(index);
    }

    /**
     * Any nonzero integer counts as true, which matches the 1/0 the toContentValues methods write.
     */
    static boolean getBool(Cursor c, String column, boolean def) {
        int index = c.getColumnIndex(column);
        if (index < 0 || c.isNull(index)) return def;
        return c.getInt(index) != 0;
    }

    // Names of one value. An entity remembers the value each group of names had when it was last
    // normalized; a name holding another value was assigned since, so that value wins and is
    // copied to every name of the group.

    private transient HashMap<String, Object> aliasState;

    /** Forgets the remembered values, so the next sync takes the first set name of each group. */
    protected void resetAliases() {
        // After a reset, the next sync of each group starts from its default (null, 0, false or
        // the def passed to syncL), so the first name that differs from that default wins. The
        // copyFrom methods reset before assigning so that the copied values, not stale remembered
        // ones, decide.
        aliasState = null;
    }

    /**
     * Creates the map on first use. The sync methods rely on this call having created it before
     * they put. A group that has never been synced yields def.
     */
    private Object lastValue(String group, Object def) {
        if (aliasState == null) aliasState = new HashMap<String, Object>();
        return aliasState.containsKey(group) ? aliasState.get(group) : def;
    }

    /**
     * Walks the names in order and takes the first one that differs from the remembered value; if
     * none differs, the remembered value stays. Example: after a sync where every name held "a",
     * setting only the third name to "b" gives "b" for all. If two names were changed to different
     * values, the earlier one in the list wins. Setting a name back to null also counts as a
     * change, so null can win. With nothing remembered yet, the first non-null name wins.
     */
    protected String syncS(String group, String... values) {
        String last = (String) lastValue(group, null);
        String result = last;
        for (String v : values) {
            // TextUtils.equals treats two nulls as equal, so a null name only counts as changed
            // when the remembered value is not null.
            if (!TextUtils.equals(v, last)) {
                result = v;
                break;
            }
        }
        aliasState.put(group, result);
        return result;
    }

    /**
     * Same rule as syncS for longs. def stands in for the remembered value the first time, which
     * is why row-id groups pass -1 and time groups pass 0: an initial -1 or 0 then never beats a
     * real value. A group key has to stay with one sync method, because the remembered value is
     * cast to that method's type.
     */
    protected long syncL(String group, long def, long... values) {
        long last = (Long) lastValue(group, def);
        long result = last;
        for (long v : values) {
            if (v != last) {
                result = v;
                break;
            }
        }
        aliasState.put(group, result);
        return result;
    }

    /**
     * Starts from 0, so on a fresh object the first nonzero name wins. Example: type 0 and
     * groupType 20 give 20 for both.
     */
    protected int syncI(String group, int... values) {
        int last = (Integer) lastValue(group, 0);
        int result = last;
        for (int v : values) {
            if (v != last) {
                result = v;
                break;
            }
        }
        aliasState.put(group, result);
        return result;
    }

    /**
     * Starts from false, so on a fresh object the first true name wins. After that, whichever name
     * was flipped since the last sync wins, in either direction.
     */
    protected boolean syncB(String group, boolean... values) {
        boolean last = (Boolean) lastValue(group, Boolean.FALSE);
        boolean result = last;
        for (boolean v : values) {
            if (v != last) {
                result = v;
                break;
            }
        }
        aliasState.put(group, result);
        return result;
    }

    // The first non-empty (or non-zero) of several values.

    static String pick(String... values) {
        // Prefers the first non-empty value. If every value is null or empty, it returns the first
        // empty string rather than null. Examples: pick(null, "", "x") gives "x", pick(null, "")
        // gives "", and pick(null, null) gives null.
        for (String v : values) {
            if (!TextUtils.isEmpty(v)) return v;
        }
        for (String v : values) {
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Zero counts as unset. Negative values are returned as they are, unlike pickId.
     */
    static long pickLong(long... values) {
        for (long v : values) {
            if (v != 0) return v;
        }
        return 0;
    }

    static int pickInt(int... values) {
        for (int v : values) {
            if (v != 0) return v;
        }
        return 0;
    }

    /**
     * Returns the first positive id, skipping the -1 and 0 of unstored entities, or -1 when none
     * is positive. Example: pickId(-1, 42, 7) gives 42.
     */
    static long pickId(long... values) {
        for (long v : values) {
            if (v > 0) return v;
        }
        return -1;
    }

    static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    // ==========================================================================================
    // Users

    /**
     * Who wrote a feed or a comment: a user or a channel. Users ({@link UserInfo}) are authors too,
     * so a looked-up user can stand where an author is expected.
     */
    public static class FeedAuthor extends FeedShareObject {
        private static final long serialVersionUID = 1L;
        /** The user (or channel) id; hides the base row id, which stays the local row. */
        public String id;
        public String userId;
        public String name;
        /** 0 user, 1 channel. */
        public int type;
        public String thumbUrl;
        public String thumbPath;
        public String position;
        public long timestamp;
        public long date;

        /** Makes the author names (userId/authorId, name/authorName, ...) agree. */
        void normalizeAuthor() {
            // The group keys carry an "author." prefix so they never clash with the keys
            // UserInfo.normalize uses ("uid", "date", ...). UserInfo overrides this method so that
            // only its own keys are used on a user object. The id here is this class's String
            // field, not the base long row id.
            userId = id = authorId = syncS("author.id", userId, id, authorId);
            name = authorName = syncS("author.name", name, authorName);
            position = authorDept = authorPosition = syncS("author.position", position, authorDept, authorPosition);
            thumbUrl = thumbPath = authorPhoto = syncS("author.photo", thumbUrl, thumbPath, authorPhoto);
            // date, timestamp and FeedShareObject.createTime are one value, with 0 meaning unset.
            date = timestamp = createTime = syncL("author.date", 0, date, timestamp, createTime);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A user as the chat screens see it. */
    public static class User extends FeedAuthor {
        private static final long serialVersionUID = 1L;
        public String photo;
        public String dept;
        public String rank;

        /**
         * UserInfo overrides this to prefer userName. Here it is only name, which can be null.
         */
        public String getDisplayName() {
            return name;
        }

        /**
         * Reads userId as it stands, without normalizing. An id that was set only under another
         * name (id, loginId) shows up only after the user has been normalized. List order and
         * duplicates are kept.
         */
        public static String[] toIdArray(List<? extends User> users) {
            String[] ids = new String[users.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = users.get(i).userId;
            }
            return ids;
        }

        /**
         * List form of toIdArray, with the same order and the same reading of userId.
         */
        public static ArrayList<String> toIdList(List<? extends User> users) {
            ArrayList<String> ids = new ArrayList<String>(users.size());
            for (User user : users) {
                ids.add(user.userId);
            }
            return ids;
        }
    }

    /** A row of TTT_USER. */
    public static class UserInfo extends User {
        private static final long serialVersionUID = 1L;
        /** Column order of a TTT_USER row, as MatrixCursors built from server results use it. */
        public static final String[] COLUMNS = {
                "_id", "user_id", "user_name", "cell_phone", "email", "dept_name", "thumb_url", "image_url",
                "open_cell_phone", "chatt_allow", "app_install", "user_state", "user_sort"
        };

        // The id of the user is userId; id (the base row id) keeps the local row.
        public String loginId;
        public String userName;
        public String signature;
        public String nickName;
        public String firstName;
        public String realName;
        public String lastName;
        public String deptName;
        public String department;
        public String subtitle;
        public String title;
        public String userTitle;
        public String cellPhone;
        public String phone;
        public String tel;
        public String email;
        public String photoUrl;
        public String avatarUrl;
        public String thumbnailPath;
        public String imageUrl;
        public String photoPath;
        public boolean openCellPhone;
        public boolean telOpen;
        public boolean available;
        public boolean chattingAllowed;
        public boolean chattAllow;
        public boolean chatEnabled;
        public boolean chatReady;
        public boolean appInstalled;
        /**
         * A new UserInfo starts with state 1 and the sort key "999999", so it sorts after stored
         * users until a row or server response gives it a real key.
         */
        public int status = 1;
        public String sortSeq = "999999";
        public boolean online;
        public long version;

        /**
         * Users live in the "user" table. The inherited delete uses this URI together with the
         * local row id.
         */
        @Override
        protected Uri contentUri() {
            return tableUri("user");
        }

        /** Makes the several names of each value agree. */
        public void normalize() {
            // Each line merges one group of names for the same value. The hidden String id and
            // FeedShareObject's authorId join the user id, and authorName joins the display names.
            // A subclass that syncs the same value must use the same group key.
            userId = id = loginId = authorId = syncS("uid", userId, id, loginId, authorId);
            userName = name = signature = nickName = firstName = authorName =
                    syncS("name", userName, name, signature, nickName, firstName, authorName);
            realName = lastName = syncS("real", realName, lastName);
            // position, rank, authorDept and authorPosition join the department, so a department
            // read from dept_name also shows wherever a FeedAuthor position is read.
            deptName = department = dept = subtitle = title = userTitle = position = rank = authorDept = authorPosition =
                    syncS("dept", deptName, department, dept, subtitle, title, userTitle, position, rank, authorDept, authorPosition);
            cellPhone = phone = tel = syncS("phone", cellPhone, phone, tel);
            thumbUrl = photo = photoUrl = avatarUrl = thumbPath = thumbnailPath = authorPhoto =
                    syncS("thumb", thumbUrl, photo, photoUrl, avatarUrl, thumbPath, thumbnailPath, authorPhoto);
            imageUrl = photoPath = syncS("image", imageUrl, photoPath);
            // telOpen, which GroupMember.read fills from telOpenYn, and available follow
            // openCellPhone. On a fresh object any true name wins over false.
            openCellPhone = telOpen = available = syncB("open", openCellPhone, telOpen, available);
            chattingAllowed = chattAllow = chatEnabled = syncB("chat", chattingAllowed, chattAllow, chatEnabled);
            // A plain copy, not a synced group. chatReady is overwritten on every normalize, so a
            // value assigned to it directly does not last.
            chatReady = appInstalled;
            // UserInfo syncs dates under "date" rather than "author.date", because normalizeAuthor
            // is redirected to this method.
            date = timestamp = createTime = syncL("date", 0, date, timestamp, createTime);
        }

        /**
         * A UserInfo that stands where a FeedAuthor is expected syncs its own, larger groups
         * instead of the author ones. This way the two sets of group keys never compete on one
         * object.
         */
        @Override
        void normalizeAuthor() {
            normalize();
        }

        /**
         * super.restore sets the local row id. Columns the cursor lacks keep their current values,
         * so both plain user rows and the MEMBER_SELECT join work. normalize runs last so that
         * aliases such as name, dept and phone pick up the column values.
         */
        @Override
        protected void restore(Cursor c) {
            super.restore(c);
            userId = getString(c, "user_id", userId);
            userName = getString(c, "user_name", userName);
            cellPhone = getString(c, "cell_phone", cellPhone);
            email = getString(c, "email", email);
            deptName = getString(c, "dept_name", deptName);
            thumbUrl = getString(c, "thumb_url", thumbUrl);
            imageUrl = getString(c, "image_url", imageUrl);
            openCellPhone = getBool(c, "open_cell_phone", openCellPhone);
            chattingAllowed = getBool(c, "chatt_allow", chattingAllowed);
            appInstalled = getBool(c, "app_install", appInstalled);
            status = getInt(c, "user_state", status);
            // The profile card opens for users whose kind (the row's state) is 1, an active user.
            type = status;
            sortSeq = getString(c, "user_sort", sortSeq);
            // user_name_real is read when the projection has it, and toContentValues writes it
            // back.
            realName = getString(c, "user_name_real", realName);
            normalize();
        }

        /**
         * normalize runs first, so a value set under any alias (phone, tel, thumbPath, ...)
         * reaches its column. Booleans are stored as 1/0. A null sortSeq is stored as "999999" so
         * the user sorts last under USER_ORDER.
         */
        public ContentValues toContentValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("user_id", userId);
            values.put("user_name", userName);
            values.put("cell_phone", cellPhone);
            values.put("email", email);
            values.put("dept_name", deptName);
            values.put("thumb_url", thumbUrl);
            values.put("image_url", imageUrl);
            values.put("open_cell_phone", openCellPhone ? 1 : 0);
            values.put("chatt_allow", chattingAllowed ? 1 : 0);
            values.put("app_install", appInstalled ? 1 : 0);
            values.put("user_state", status);
            values.put("user_sort", sortSeq == null ? "999999" : sortSeq);
            values.put("user_name_real", realName);
            return values;
        }

        /** Stores the user (a row with the same user id is replaced). */
        public void save(Context context) {
            // Inserts through the user table URI. The cast reaches the base class's long row id,
            // which FeedAuthor hides with a String id of the same name. A null URI leaves the row
            // id unchanged.
            Uri uri = context.getContentResolver().insert(contentUri(), toContentValues());
            if (uri != null) {
                ((TTTalkContent) this).id = ContentUris.parseId(uri);
            }
        }

        /** Writes profile columns of this user's row and applies them to this object. */
        public void updateProfileValues(Context context, ContentValues values) {
            // normalize runs first so userId holds the id even if it was set under another name.
            // The row is addressed by user id, not by local row id. Only the columns listed below
            // are copied into fields, each into all of its aliases; other keys are written to the
            // row but not to this object. The final normalize spreads each new value to the
            // aliases the lines below do not set, for example from userName to signature and
            // nickName.
            normalize();
            context.getContentResolver().update(keyUri("userUserIdField", userId), values, null, null);
            if (values.containsKey("user_name")) userName = name = values.getAsString("user_name");
            if (values.containsKey("cell_phone")) cellPhone = phone = tel = values.getAsString("cell_phone");
            if (values.containsKey("thumb_url")) thumbUrl = photo = photoUrl = values.getAsString("thumb_url");
            if (values.containsKey("image_url")) imageUrl = photoPath = values.getAsString("image_url");
            if (values.containsKey("email")) email = values.getAsString("email");
            if (values.containsKey("open_cell_phone")) openCellPhone = telOpen = available = asBool(values, "open_cell_phone");
            if (values.containsKey("chatt_allow")) chattingAllowed = chattAllow = chatEnabled = asBool(values, "chatt_allow");
            normalize();
        }

        /**
         * Accepts the types a ContentValues entry can hold: a Boolean, any Number (nonzero is
         * true), or the text "1" or "true" in any case. Null and any other text are false.
         * Examples: "TRUE" gives true, while "0" and "yes" give false.
         */
        static boolean asBool(ContentValues values, String key) {
            Object value = values.get(key);
            if (value instanceof Boolean) return (Boolean) value;
            if (value instanceof Number) return ((Number) value).intValue() != 0;
            return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
        }

        /**
         * normalize runs first, so an id set as id, loginId or authorId is returned here.
         */
        public String getUserId() {
            normalize();
            return userId;
        }

        /** Only group members ({@link GroupMember}) answer true. */
        public boolean isGroupMember() {
            return false;
        }

        /**
         * pick prefers a non-empty userName, then name. If both are empty strings it returns ""
         * rather than null.
         */
        @Override
        public String getDisplayName() {
            return pick(userName, name);
        }

        /** A copy of any user as a UserInfo (users that already are one are returned as they are). */
        public static UserInfo of(User user) {
            // A user that is already a UserInfo is returned as the same object, so changing the
            // result changes the caller's object; null gives null. Otherwise only the id, name,
            // photo and department are copied.
            if (user == null || user instanceof UserInfo) return (UserInfo) user;
            UserInfo info = new UserInfo();
            info.userId = user.userId;
            // This is FeedAuthor's String id on both sides, so the local row id is not carried
            // over.
            info.id = user.id;
            info.name = user.name;
            info.thumbUrl = pick(user.thumbUrl, user.photo);
            // pick takes the first non-empty of dept, rank and position. Example: dept "" and rank
            // "R" give "R".
            info.dept = pick(user.dept, user.rank, user.position);
            info.normalize();
            return info;
        }

        @Override
        public String toString() {
            return "UserInfo{userId=" + userId + ", name=" + pick(userName, name) + "}";
        }
    }

    /** A user together with a membership in a group (TTT_USER joined with TTT_USER_GROUP). */
    public static class GroupMember extends UserInfo {
        public String groupId;
        /** 0 member, 1 owner, 2 leader (TTT_USER_GROUP.member). */
        public int memberType;
        public int role;
        /** 1 active, 2/4 requested, 3 dropped, 5 refused (TTT_USER_GROUP.state). */
        public int memberState;
        public int state;
        /**
         * Taken as text from mbrStatus and not part of any sync group. It starts as "" so it is
         * never null.
         */
        public String memberStatus = "";
        public int joined;

        /**
         * Adds the membership groups on top of the user groups. memberType/role and
         * memberState/state use their own keys, so they never mix with UserInfo's groups.
         */
        @Override
        public void normalize() {
            super.normalize();
            memberType = role = syncI("memberType", memberType, role);
            memberState = state = syncI("memberState", memberState, state);
        }

        /**
         * The join's group_id, state and member columns are read first. super.restore ends with
         * normalize, which dispatches to this class's override, so the membership fields get
         * synced as well. The join exposes the membership state as state (read here as
         * memberState), while UserInfo reads the user's own user_state into status.
         */
        @Override
        protected void restore(Cursor c) {
            groupId = getString(c, "group_id", groupId);
            memberState = getInt(c, "state", memberState);
            memberType = getInt(c, "member", memberType);
            super.restore(c);
        }

        @Override
        public boolean isGroupMember() {
            return true;
        }

        /** Reads one member object of a group member list. */
        public void read(JsonReader reader) throws IOException {
            // Reads one member object field by field. userId and joinUserId both fill userId, and
            // whichever comes later in the object wins. Flags arrive as integers where only 1
            // means true. Unknown keys are skipped with skipValue, so the reader stays lined up
            // for the next object in the list.
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // JSON nulls are consumed and skipped before the switch, so nextString and nextInt
                // never see a null and the field keeps its earlier value.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (key) {
                    case "userId":
                    case "joinUserId":
                        userId = reader.nextString();
                        break;
                    case "userName":
                        userName = reader.nextString();
                        break;
                    case "deptName":
                        deptName = reader.nextString();
                        break;
                    case "tel":
                        tel = reader.nextString();
                        break;
                    case "email":
                        email = reader.nextString();
                        break;
                    case "thumbUrl":
                        thumbUrl = reader.nextString();
                        break;
                    case "imageUrl":
                        imageUrl = reader.nextString();
                        break;
                    case "telOpenYn":
                        // Only telOpen is set here. The "open" group in normalize carries the
                        // value over to openCellPhone and available.
                        telOpen = reader.nextInt() == 1;
                        break;
                    case "chattingAllowYn":
                        chattingAllowed = reader.nextInt() == 1;
                        break;
                    case "appInstallYn":
                        appInstalled = reader.nextInt() == 1;
                        break;
                    case "userSortSeq":
                        sortSeq = reader.nextString();
                        break;
                    case "grpId":
                        groupId = reader.nextString();
                        break;
                    case "mbrType":
                        memberType = reader.nextInt();
                        break;
                    case "mbrState":
                        memberState = reader.nextInt();
                        break;
                    case "mbrStatus":
                        memberStatus = reader.nextString();
                        break;
                    case "joinYn":
                        joined = reader.nextInt();
                        break;
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
            // Spreads tel, telOpen and the member values to their aliases. tel reaches cellPhone
            // through the "phone" group.
            normalize();
        }
    }

    /** A group member row of the member list screen. */
    public static class GroupMemberInfo extends GroupMember {
    }

    /** A member shown in the member list; also orders members (by sort sequence, then name). */
    public static class MemberItem extends GroupMember implements Comparator<UserInfo> {
        public String subName;

        /**
         * subName falls back to the real name only while it is null. Once set, even to "", it is
         * kept.
         */
        @Override
        public void normalize() {
            super.normalize();
            if (subName == null) subName = realName;
        }

        /**
         * Sort keys are compared as strings, so "10" sorts before "2". A missing key counts as
         * "999999". Ties break on the display name, ignoring case, with null read as "". The
         * method does not use this object's own fields, so any MemberItem can serve as the
         * comparator.
         */
        @Override
        public int compare(UserInfo a, UserInfo b) {
            String sa = a.sortSeq == null ? "999999" : a.sortSeq;
            String sb = b.sortSeq == null ? "999999" : b.sortSeq;
            int result = sa.compareTo(sb);
            if (result != 0) return result;
            String na = a.getDisplayName() == null ? "" : a.getDisplayName();
            String nb = b.getDisplayName() == null ? "" : b.getDisplayName();
            return na.compareToIgnoreCase(nb);
        }
    }

    /** A row of TTT_USER_GROUP: one user's membership in one group. */
    public static class GroupMembership extends TTTalkContent {
        public String userId;
        public String groupId;
        /** TTT_USER_GROUP.state: 1 active, 2/4 requested, 3 dropped, 5 refused. */
        public int state;
        public int status;
        /** TTT_USER_GROUP.member: 0 member, 1 owner, 2 leader. */
        public int role;

        @Override
        protected Uri contentUri() {
            return tableUri("userGroup");
        }

        /**
         * status is a plain copy of state, not a synced alias. updateState keeps the two in step.
         */
        @Override
        protected void restore(Cursor c) {
            super.restore(c);
            userId = getString(c, "user_id", userId);
            groupId = getString(c, "group_id", groupId);
            state = getInt(c, "state", state);
            status = state;
            role = getInt(c, "member", role);
        }

        /**
         * The fields change first, then only the state column is written. A membership without a
         * local row keeps the new fields but nothing is written.
         */
        public void updateState(Context context, int newState) {
            state = newState;
            status = newState;
            ContentValues values = new ContentValues();
            values.put("state", newState);
            update(context, values);
        }

        /**
         * Writes the member column (0 member, 1 owner, 2 leader) the same way, also only for a
         * stored row.
         */
        public void updateLeader(Context context, int newRole) {
            role = newRole;
            ContentValues values = new ContentValues();
            values.put("member", newRole);
            update(context, values);
        }

        /**
         * Addresses the row by local id. This class does not hide the base id, so it is used
         * directly.
         */
        private void update(Context context, ContentValues values) {
            if (hasLocalId()) {
                context.getContentResolver().update(ContentUris.withAppendedId(contentUri(), id), values, null, null);
            }
        }

        /** Only memberships that are not active (requests, dropped or refused ones) can be removed. */
        public boolean isDeletable() {
            // State 1 is active. Every other value counts as deletable, including the 0 of an
            // object that was never restored.
            return state != 1;
        }

        /**
         * Deletes only the local TTT_USER_GROUP row, through the inherited delete, which needs the
         * local id.
         */
        public void removeLocal(Context context) {
            delete(context);
        }
    }

    /** A person or department entry of the organization tree. */
    public static class OrganizationMember extends TTTalkContent {
        // Hides the row id: organization entries are identified by their server id.
        public String id;
        /** "D" department, "U" user. */
        public String type = "";
        public String name;
        public String dept;
        public boolean online;

        /**
         * Each field falls back to a second key: id comes from "id", else "userId". optString
         * without a fallback gives "" when both keys are missing, so no field is null after
         * parsing. type defaults to "U", and only onlineYn 1 means online.
         */
        public OrganizationMember parse(JSONObject json) {
            id = json.optString("id", json.optString("userId"));
            type = json.optString("type", "U");
            name = json.optString("name", json.optString("userName"));
            dept = json.optString("dept", json.optString("deptName"));
            online = json.optInt("onlineYn", 0) == 1;
            return this;
        }
    }

    /** The organization node being browsed: its path from the root as "id:_:name" sections. */
    public static class Organization extends TTTalkContent {
        public String[] sections = new String[0];

        public Organization parse(JSONObject json) {
            // A "sections" array is used when present.
            JSONArray array = json.optJSONArray("sections");
            if (array != null) {
                sections = new String[array.length()];
                for (int i = 0; i < sections.length; i++) {
                    sections[i] = array.optString(i);
                }
            } else {
                // Otherwise "path" is split on '|', which needs escaping because split takes a
                // regular expression. Example: "a:_:A|b:_:B" gives two sections. An empty path
                // gives an empty array, where "".split would have given one empty section.
                String path = json.optString("path", "");
                sections = path.isEmpty() ? new String[0] : path.split("\\|");
            }
            return this;
        }
    }

    /** An option of the counselling menu (the content list of a counselling room). */
    public static class ChatMember extends TTTalkContent {
        public int optionType;
        public String optionLabel;

        public ChatMember parse(JSONObject json) {
            // Each value goes through three keys. The type uses optionType, then optCode, then
            // code, and is 0 when all are missing. The label uses optionLabel, optName and name,
            // and stays null when all are missing.
            optionType = json.optInt("optionType", json.optInt("optCode", json.optInt("code")));
            optionLabel = json.optString("optionLabel", json.optString("optName", json.optString("name", null)));
            return this;
        }
    }

    // ==========================================================================================
    // Groups

    /** A row of TTT_GROUP. Screens name it Group or GroupInfo; every group object is a GroupInfo. */
    public static class Group extends TTTalkContent {
        /** The group id (server key); hides the base row id, which is {@link #rowId} here. */
        public String id;
        public String groupId;
        public String key;
        public long rowId = -1;
        public String name;
        public String title;
        public String groupName;
        /** 10 basic (organization) group, 20 work group. */
        public int type;
        public int groupType;
        public int order;
        public int color;
        public int colorIndex;
        public int colorCode;
        public int themeColor;
        public int skinColor;
        public String thumbUrl;
        public String photoUrl;
        public String photoKey;
        public String thumbPath;
        public String thumbnailUrl;
        public String imageUrl;
        public boolean chatEnabled = true;
        public int memberCount;
        public boolean leader;
        public int joinOption;
        public String ownerId;
        public long regDate;
        public String detail;
        public int unreadCount;
        /**
         * Status 2 marks a group the current user left (see markLeft). It is neither read from nor
         * written to the row, so it lives only in this object.
         */
        public int status;
        /** Set by a batch when applying it changed the stored group. */
        public boolean changed;

        @Override
        protected Uri contentUri() {
            return tableUri("group");
        }

        /**
         * Group hides the base id with a String, so hasLocalId and the inherited delete use rowId,
         * which restore and save set.
         */
        @Override
        protected long localRowId() {
            return rowId;
        }

        /**
         * Merges the aliases of the group id, name, type, color and thumbnail. imageUrl,
         * memberCount and the other fields have one name each and are not synced. Example: a group
         * built with only title set shows that title as name afterwards.
         */
        public void normalize() {
            groupId = id = key = syncS("gid", groupId, id, key);
            name = title = groupName = syncS("name", name, title, groupName);
            type = groupType = syncI("type", type, groupType);
            color = colorIndex = colorCode = themeColor = skinColor = syncI("color", color, colorIndex, colorCode, themeColor, skinColor);
            thumbUrl = photoUrl = photoKey = thumbPath = thumbnailUrl = syncS("thumb", thumbUrl, photoUrl, photoKey, thumbPath, thumbnailUrl);
        }

        /**
         * rowId comes from _id because the base restore is not called here; the base id is hidden
         * by the String id.
         */
        @Override
        protected void restore(Cursor c) {
            rowId = getLong(c, "_id", rowId);
            groupId = getString(c, "group_id", groupId);
            name = getString(c, "group_name", name);
            type = getInt(c, "group_type", type);
            order = getInt(c, "group_order", order);
            color = getInt(c, "group_color", color);
            thumbUrl = getString(c, "thumb_url", thumbUrl);
            imageUrl = getString(c, "image_url", imageUrl);
            chatEnabled = getBool(c, "group_chat", chatEnabled);
            memberCount = getInt(c, "member_count", memberCount);
            // leaderYn is read only when the query selects it. Plain group rows without that
            // column keep the current leader value.
            leader = getBool(c, "leaderYn", leader);
            normalize();
        }

        /**
         * normalize runs first, so a value set under title, groupType, colorCode or photoUrl
         * reaches its column. Every stored column is written, so an update with these values
         * replaces all of them.
         */
        public ContentValues buildValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("group_name", name);
            values.put("group_type", type);
            values.put("group_order", order);
            values.put("group_color", color);
            values.put("thumb_url", thumbUrl);
            values.put("image_url", imageUrl);
            values.put("group_chat", chatEnabled ? 1 : 0);
            values.put("member_count", memberCount);
            values.put("leaderYn", leader ? 1 : 0);
            return values;
        }

        /** Writes the values to this group's row, creating the row when there is none. */
        public void save(Context context, ContentValues values) {
            // First tries an update by group id. Only when no row matched does it insert, using
            // the full column set with the given values laid over it, so a partial values set
            // still creates a complete row. After a successful update rowId is left as it was.
            normalize();
            ContentResolver resolver = context.getContentResolver();
            int rows = resolver.update(uriFor(groupId), values, null, null);
            if (rows == 0) {
                ContentValues all = buildValues();
                all.putAll(values);
                Uri uri = resolver.insert(tableUri("group"), all);
                if (uri != null) rowId = ContentUris.parseId(uri);
            }
        }

        /** Work groups can be left; basic (organization) groups and groups already left cannot. */
        public boolean canLeave() {
            // Type 10 groups are basic organization groups and can never be left. Status 2 is set
            // only by markLeft on this same object, because the row does not store it. Example: a
            // work group (20) with status 0 can be left.
            normalize();
            return type != 10 && status != 2;
        }

        /** Records locally that the current user left this group: its rows are removed. */
        public void markLeft(Context context) {
            // Sets status 2 on this object, then deletes every row that the group-id URI
            // addresses. The object stays usable but is no longer stored.
            normalize();
            status = 2;
            context.getContentResolver().delete(uriFor(groupId), null, null);
        }

        /**
         * Deletes by group id instead of local row id, so it also works on a group read without
         * _id.
         */
        @Override
        public void delete(Context context) {
            normalize();
            context.getContentResolver().delete(uriFor(groupId), null, null);
        }

        /** The row URI of a group by its group id. */
        public static Uri uriFor(String groupId) {
            // Addresses a group by its server id through the groupGroupIdField path. A null id
            // becomes an empty key.
            return keyUri("groupGroupIdField", groupId);
        }

        public static Uri buildUri(String groupId) {
            return uriFor(groupId);
        }

        /**
         * Returns the first non-empty of the three name aliases. The result can still be "" or
         * null.
         */
        @Override
        public String toString() {
            return pick(name, title, groupName);
        }
    }

    public static class GroupInfo extends Group {
    }

    /**
     * A group returned by a group request (create, edit, invite, accept) with its members: parsing
     * fills it, applying stores the group, its members and its chat room in one batch.
     */
    public static class GroupBatch extends GroupInfo {
        /** The group's chat room. */
        public ChatRoom group;
        /**
         * After apply, group and room point to the same ChatRoom. Both are null before apply runs.
         */
        public ChatRoom room;
        /**
         * Members that came as full objects. Each one becomes a user row plus a membership row.
         */
        protected final ArrayList<GroupMember> members = new ArrayList<GroupMember>();
        /**
         * Ids that came as bare strings. They get active plain memberships (state 1, member 0) and
         * no user rows.
         */
        protected final ArrayList<String> memberIds = new ArrayList<String>();

        /**
         * Keeps first-seen order and ignores empty or repeated ids.
         */
        public void addMemberId(String memberId) {
            if (!TextUtils.isEmpty(memberId) && !memberIds.contains(memberId)) memberIds.add(memberId);
        }

        public void load(String json) throws JSONException {
            // The group object is looked up under "group", then "data", then the root itself, so
            // both wrapped and flat responses parse.
            JSONObject root = new JSONObject(json);
            JSONObject g = root.optJSONObject("group");
            if (g == null) g = root.optJSONObject("data");
            if (g == null) g = root;
            // An empty or missing grpId leaves the current groupId, so an edit response without it
            // keeps the known id.
            String gid = g.optString("grpId", null);
            if (!TextUtils.isEmpty(gid)) groupId = gid;
            // The has checks leave fields the response omits at null or 0. apply relies on that to
            // fill them from the stored group.
            if (g.has("grpName")) name = g.optString("grpName");
            if (g.has("grpType")) type = g.optInt("grpType");
            if (g.has("skinColor")) color = g.optInt("skinColor");
            if (g.has("thumbUrl")) thumbUrl = g.optString("thumbUrl");
            if (g.has("imageUrl")) imageUrl = g.optString("imageUrl");
            if (g.has("mbrCnt")) memberCount = g.optInt("mbrCnt");
            // When the key is present, only 1 enables chat; any other value disables it.
            if (g.has("chattYn")) chatEnabled = g.optInt("chattYn", 1) == 1;
            if (g.has("regUserId")) ownerId = g.optString("regUserId");
            if (g.has("regDatetime")) regDate = g.optLong("regDatetime");
            // The member list is looked up inside the group object first, then at the root under
            // "members" and then "groupMembers".
            JSONArray list = g.optJSONArray("members");
            if (list == null) list = root.optJSONArray("members");
            if (list == null) list = root.optJSONArray("groupMembers");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject m = list.optJSONObject(i);
                    // An entry that is not an object is taken as a bare member id.
                    if (m == null) {
                        addMemberId(list.optString(i));
                        continue;
                    }
                    GroupMember member = new GroupMember();
                    // Missing keys get defaults: sort key "999999", member type 0 (member) and
                    // state 1 (active). optString without a fallback gives "" rather than null, so
                    // names and phone numbers become empty strings. email is the exception and
                    // stays null when missing. The member's groupId is the batch id as parsed so
                    // far.
                    member.userId = m.optString("userId", m.optString("joinUserId"));
                    member.userName = m.optString("userName");
                    member.deptName = m.optString("deptName");
                    member.tel = m.optString("tel");
                    member.email = m.optString("email", null);
                    member.thumbUrl = m.optString("thumbUrl");
                    member.imageUrl = m.optString("imageUrl");
                    member.telOpen = m.optInt("telOpenYn") == 1;
                    member.chattingAllowed = m.optInt("chattingAllowYn") == 1;
                    member.appInstalled = m.optInt("appInstallYn") == 1;
                    member.sortSeq = m.optString("userSortSeq", "999999");
                    member.memberType = m.optInt("mbrType", 0);
                    member.memberState = m.optInt("mbrState", 1);
                    member.groupId = groupId;
                    member.normalize();
                    // Members without an id are dropped.
                    if (!TextUtils.isEmpty(member.userId)) members.add(member);
                }
            }
            // memberCount falls back to the size of the parsed list only when the response gave no
            // count, or 0.
            normalize();
            if (memberCount == 0 && !members.isEmpty()) memberCount = members.size();
        }

        public void parse(String json) throws JSONException {
            load(json);
        }

        /** Stores the group, its members and its chat room. */
        public void apply(Context context) throws Exception {
            // normalize runs first, so an id set as id or key counts as the group id. Without a
            // group id nothing is written and the call throws.
            normalize();
            if (TextUtils.isEmpty(groupId)) throw new IllegalStateException("batch without group id");
            ContentStore store = ContentStore.getInstance();
            // The stored group, read before the batch runs, decides between insert and update.
            GroupInfo before = store.findGroup(groupId);
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // A group that was not stored is always marked changed.
            if (before == null) {
                operations.add(ContentProviderOperation.newInsert(tableUri("group")).withValues(buildValues()).build());
                changed = true;
            } else {
                // Fields the response left at null or 0 take the stored values, so the update
                // below writes them back unchanged. Example: a response with only a new name keeps
                // the stored color and member count.
                if (name == null) name = before.name;
                if (type == 0) type = before.type;
                if (color == 0) color = before.color;
                if (thumbUrl == null) thumbUrl = before.thumbUrl;
                if (imageUrl == null) imageUrl = before.imageUrl;
                if (memberCount == 0) memberCount = before.memberCount;
                // order always comes from the stored row, because load never sets it.
                order = before.order;
                normalize();
                // Counts as changed if the name, color, count or thumbnail differ, or if the
                // response carried any members or ids at all, even unchanged ones. A change of
                // type or imageUrl alone does not set it.
                changed = !TextUtils.equals(name, before.name) || color != before.color
                        || memberCount != before.memberCount || !TextUtils.equals(thumbUrl, before.thumbUrl)
                        || !members.isEmpty() || !memberIds.isEmpty();
                operations.add(ContentProviderOperation.newUpdate(uriFor(groupId)).withValues(buildValues()).build());
            }
            // For each full member, the user row is inserted, then any existing membership of this
            // user in the group is deleted, then a fresh one is inserted. Deleting first keeps a
            // single membership row per group and user. A member state of 0 is stored as 1
            // (active).
            for (GroupMember member : members) {
                operations.add(ContentProviderOperation.newInsert(tableUri("user")).withValues(member.toContentValues()).build());
                operations.add(ContentProviderOperation.newDelete(tableUri("userGroup"))
                        .withSelection("group_id=? AND user_id=?", new String[]{groupId, member.userId}).build());
                operations.add(ContentProviderOperation.newInsert(tableUri("userGroup"))
                        .withValues(membershipValues(groupId, member.userId, member.memberState == 0 ? 1 : member.memberState, member.memberType)).build());
            }
            // Bare ids get the same delete-then-insert, always as active plain members (state 1,
            // member 0). Their user rows are not touched.
            for (String memberId : memberIds) {
                operations.add(ContentProviderOperation.newDelete(tableUri("userGroup"))
                        .withSelection("group_id=? AND user_id=?", new String[]{groupId, memberId}).build());
                operations.add(ContentProviderOperation.newInsert(tableUri("userGroup"))
                        .withValues(membershipValues(groupId, memberId, 1, 0)).build());
            }
            // The operations run in list order. A failure throws out of apply before the chat room
            // step, so no room is created or updated.
            context.getContentResolver().applyBatch(AUTHORITY, operations);

            // Group rooms use "/chat/" + group id as their topic. A missing room is created as
            // type 10 and stored by attach, which updates by topic or else inserts. An existing
            // room only gets this group attached in memory; it is not written.
            ChatRoom chatRoom = store.findChatRoom(groupId);
            if (chatRoom == null) {
                chatRoom = new ChatRoom();
                chatRoom.topic = ChatRoom.topicFromId(groupId);
                chatRoom.roomType = 10;
                chatRoom.initFromGroup(this);
                chatRoom.attach(context);
            } else {
                chatRoom.setGroup(this);
            }
            // Both fields end up pointing to the same room object.
            group = chatRoom;
            room = chatRoom;
        }

        public void applyBatch(Context context) throws Exception {
            apply(context);
        }

        public void applyChanges(Context context) throws Exception {
            apply(context);
        }

        /**
         * Column set of one TTT_USER_GROUP row. state and member use the codes documented on
         * GroupMembership.
         */
        static ContentValues membershipValues(String groupId, String userId, int state, int member) {
            ContentValues values = new ContentValues();
            values.put("group_id", groupId);
            values.put("user_id", userId);
            values.put("state", state);
            values.put("member", member);
            return values;
        }
    }

    /** The batch of an edited group (added member ids) or of an invitation. */
    public static class ContentBatch extends GroupBatch {
    }

    /** A pending request to join a group that the current user leads. */
    public static class GroupAccept extends TTTalkContent {
        public String groupKey;
        public String groupId;
        public String userId;
        public String title;
        public long date;
        public String message;
        public String owner;

        /**
         * optString without a fallback gives "" for missing keys, which the isEmpty checks below
         * treat as absent.
         */
        public GroupAccept parse(JSONObject json) {
            groupId = json.optString("grpId");
            userId = json.optString("userId", json.optString("joinUserId"));
            // groupKey is "groupId/userId" when both ids are present, the group id alone when
            // there is no user, and null without a group. Example: grpId "g1" and userId "u2" give
            // "g1/u2". ContentStore.removeGroup matches notification keys of exactly these two
            // forms.
            groupKey = TextUtils.isEmpty(groupId) ? null : (TextUtils.isEmpty(userId) ? groupId : groupId + "/" + userId);
            title = json.optString("grpName");
            // The date comes from regDatetime, then reqDatetime, then the current time. message
            // falls back to the group name.
            date = json.optLong("regDatetime", json.optLong("reqDatetime", System.currentTimeMillis()));
            message = json.optString("message", title);
            owner = userId;
            return this;
        }
    }

    /** The payload of a group invitation notification. */
    public static class GroupRequest extends TTTalkContent {
        public String groupId;
        public String userId;
        public String groupName;
    }

    /**
     * Notification settings of one group or channel (a row of TTT_GROUP_ALARM). Flag bits: 0x01
     * notifications on, 0x02 vibrate, 0x04 feeds, 0x08 comments, 0x20 chats.
     */
    public static class GroupOption extends TTTalkContent {
        /**
         * 63 is 0x3F, the bits 0x01 through 0x20 all set. A group or channel without stored
         * settings therefore has every flag on.
         */
        public static final int DEFAULT_FLAGS = 63;

        public String groupId;
        protected int flags = DEFAULT_FLAGS;
        protected String ringtone;

        @Override
        protected Uri contentUri() {
            return tableUri("groupAlarm");
        }

        /**
         * Reads the groupId, notification and ringtone columns. Missing columns keep the defaults,
         * so a row read without notification still has every bit on.
         */
        @Override
        protected void restore(Cursor c) {
            super.restore(c);
            groupId = getString(c, "groupId", groupId);
            flags = getInt(c, "notification", flags);
            ringtone = getString(c, "ringtone", ringtone);
        }

        public int getFlags() {
            return flags;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public String getRingtone() {
            return ringtone;
        }

        public String getRingtoneUri() {
            return ringtone;
        }

        public void setRingtone(String ringtone) {
            this.ringtone = ringtone;
        }

        /**
         * Empty, null and the literal "default" all mean no custom sound.
         */
        public boolean hasCustomSound() {
            return !TextUtils.isEmpty(ringtone) && !"default".equals(ringtone);
        }

        public String getCustomSound() {
            return hasCustomSound() ? ringtone : null;
        }

        /**
         * Tests bit 0x01 only. The feed, comment and chat tests below check their own bits and
         * ignore this one. Example: flags 0x24 (36) give false here but true for isFeedEnabled and
         * isChatEnabled.
         */
        public boolean isNotifyEnabled() {
            return (flags & 0x01) != 0;
        }

        /**
         * isPushAlarm, isGroupNotifyOn and the other pairs below are alternative names that return
         * the same bit tests.
         */
        public boolean isPushAlarm() {
            return isNotifyEnabled();
        }

        public boolean isGroupNotifyOn() {
            return isNotifyEnabled();
        }

        public boolean isFeedEnabled() {
            return (flags & 0x04) != 0;
        }

        public boolean isFeedAlarm() {
            return isFeedEnabled();
        }

        public boolean isFeedNotifyOn() {
            return isFeedEnabled();
        }

        public boolean isCommentEnabled() {
            return (flags & 0x08) != 0;
        }

        public boolean isCmntAlarm() {
            return isCommentEnabled();
        }

        public boolean isCommentNotifyOn() {
            return isCommentEnabled();
        }

        public boolean isChatEnabled() {
            return (flags & 0x20) != 0;
        }

        public boolean isChatAlarm() {
            return isChatEnabled();
        }

        public boolean isChatNotifyOn() {
            return isChatEnabled();
        }

        /** Writes flags and ringtone to the settings row of this group. */
        public void save(Context context) {
            // Updates the settings row found by group id. If no row matched, inserts one and
            // records its row id.
            ContentValues values = new ContentValues();
            values.put("groupId", groupId);
            values.put("notification", flags);
            values.put("ringtone", ringtone);
            ContentResolver resolver = context.getContentResolver();
            if (resolver.update(keyUri("groupAlarmGroupIdField", groupId), values, null, null) == 0) {
                Uri uri = resolver.insert(tableUri("groupAlarm"), values);
                if (uri != null) id = ContentUris.parseId(uri);
            }
        }

        /** The settings of a group or channel; defaults (all on, no custom sound) when none are stored. */
        public static GroupSettings load(Context context, String groupId) {
            // A group with no settings row gets the defaults, with groupId set so a later save
            // creates the row.
            GroupSettings settings = new GroupSettings();
            settings.groupId = groupId;
            // Like ContentStore.query, this passes a whole SELECT as the selection, here against
            // the groupAlarm URI. Only the first matching row is read, and the cursor is always
            // closed.
            Cursor c = context.getContentResolver().query(tableUri("groupAlarm"), null,
                    "SELECT * FROM " + TTT_GROUP_ALARM + " WHERE groupId=?", new String[]{groupId}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) settings.restore(c);
                } finally {
                    c.close();
                }
            }
            return settings;
        }
    }

    public static class GroupSettings extends GroupOption {
    }

    // ==========================================================================================
    // Feeds

    /** Reference to a shared feed: the feed shared and who wrote it (an author is one, see FeedAuthor). */
    public static class FeedShare extends TTTalkContent implements Serializable {
        private static final long serialVersionUID = 1L;
        public String feedId;

        /**
         * The base JSON of a share carries only feedId. shareToJson adds the author fields when
         * the share is a FeedAuthor.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("feedId", feedId);
            return json;
        }
    }

    /** The author data a share carries into the share screen. */
    public static class FeedShareObject extends FeedShare {
        private static final long serialVersionUID = 1L;
        /**
         * These author fields have no reader of their own here. FeedAuthor.normalizeAuthor and
         * UserInfo.normalize keep them equal to userId, name, position, thumbUrl and date.
         */
        public String authorId;
        public String authorName;
        public String authorDept;
        public String authorPosition;
        public String authorPhoto;
        public long createTime;
    }

    /** Reads the share column (a FeedAuthor as JSON) back into an author. */
    static FeedAuthor shareFromJson(String text) {
        // Empty text means there is no share. Only the fields shareToJson writes are read back,
        // and missing ones become null or 0. normalizeAuthor then fills the aliases.
        if (TextUtils.isEmpty(text)) return null;
        try {
            JSONObject json = new JSONObject(text);
            FeedAuthor author = new FeedAuthor();
            author.feedId = json.optString("feedId", null);
            author.type = json.optInt("type");
            author.userId = json.optString("userId", null);
            author.name = json.optString("name", null);
            author.position = json.optString("position", null);
            author.thumbUrl = json.optString("thumbUrl", null);
            author.date = json.optLong("date");
            author.normalizeAuthor();
            return author;
        } catch (JSONException e) {
            // Malformed JSON is logged and gives null, so the feed reads as having no share
            // object.
            Log.w(TAG, "share - " + e.getMessage());
            return null;
        }
    }

    /**
     * A null share stores null in the column, and shares that are not authors store only feedId.
     * The author is normalized first, so a value set under authorName or timestamp is written
     * under its main name.
     */
    static String shareToJson(FeedShare share) {
        if (share == null) return null;
        try {
            JSONObject json = share.toJson();
            if (share instanceof FeedAuthor) {
                FeedAuthor author = (FeedAuthor) share;
                author.normalizeAuthor();
                json.put("type", author.type);
                json.put("userId", author.userId);
                json.put("name", author.name);
                json.put("position", author.position);
                json.put("thumbUrl", author.thumbUrl);
                json.put("date", author.date);
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** A recipient of a feed or a poll: a user (type 0) or a group (any other type). */
    public static class FeedRecipient extends TTTalkContent implements Serializable, android.os.Parcelable {
        private static final long serialVersionUID = 1L;
        /** 0 user, 1 group not stored here, 10 basic group, 20 work group. */
        public int type;
        /**
         * id, userId, groupId and userGroupId are one value whatever the type. Code that needs to
         * tell users from groups checks type, as isSame and belongsToGroup do.
         */
        public String id;
        public String userId;
        public String groupId;
        public String userGroupId;
        public String name;
        public String subtitle;
        public String detail;
        public String deptName;
        public String dept;
        public String department;
        public String photoUrl;
        public String thumbUrl;

        /**
         * All four id names form one group, so a user recipient also reports its user id as
         * groupId. Read groupId only after checking type.
         */
        public void normalize() {
            id = userId = groupId = userGroupId = syncS("rid", id, userId, groupId, userGroupId);
            detail = deptName = dept = department = syncS("detail", detail, deptName, dept, department);
            photoUrl = thumbUrl = syncS("photo", photoUrl, thumbUrl);
        }

        /** Rows of the recipient queries: id, type, name, subtitle, detail, photo_url. */
        @Override
        protected void restore(Cursor c) {
            // Reads the columns of ContentStore's USER_RECIPIENTS and GROUP_RECIPIENTS. Group rows
            // carry a negated _id there, so for groups the base restore sets a negative id and
            // hasLocalId is false. For groups, type holds the group type (10 or 20).
            super.restore(c);
            id = getString(c, "recipient_id", id);
            type = getInt(c, "type", type);
            name = getString(c, "name", name);
            subtitle = getString(c, "subtitle", subtitle);
            detail = getString(c, "detail", detail);
            photoUrl = getString(c, "photo_url", photoUrl);
            normalize();
        }

        /**
         * Writes into the given object and returns it. A JSONException is logged, and the object
         * comes back filled up to that point.
         */
        public JSONObject toJson(JSONObject json) {
            normalize();
            try {
                json.put("type", type);
                json.put("id", id);
                json.put("name", name);
                json.put("subtitle", subtitle);
                json.put("detail", detail);
                json.put("photoUrl", photoUrl);
            } catch (JSONException e) {
                Log.w(TAG, "recipient - " + e.getMessage());
            }
            return json;
        }

        public JSONObject toJson() {
            return toJson(new JSONObject());
        }

        /**
         * The reverse of toJson. Missing keys give null strings and type 0, so an entry without a
         * type reads as a user. normalize then copies id and photoUrl to their aliases.
         */
        public FeedRecipient fromJson(JSONObject json) {
            type = json.optInt("type");
            id = json.optString("id", null);
            name = json.optString("name", null);
            subtitle = json.optString("subtitle", null);
            detail = json.optString("detail", null);
            photoUrl = json.optString("photoUrl", null);
            normalize();
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Only the six toJson fields travel through the parcel, as one JSON string. fromJson
         * rebuilds the alias fields from them.
         */
        @Override
        public void writeToParcel(android.os.Parcel out, int flags) {
            out.writeString(toJson(new JSONObject()).toString());
        }

        public static final android.os.Parcelable.Creator<FeedRecipient> CREATOR =
                new android.os.Parcelable.Creator<FeedRecipient>() {
                    @Override
                    public FeedRecipient createFromParcel(android.os.Parcel in) {
                        // A parse failure is logged and an empty recipient (type 0, no id) is
                        // returned instead of throwing.
                        FeedRecipient recipient = new FeedRecipient();
                        try {
                            recipient.fromJson(new JSONObject(in.readString()));
                        } catch (JSONException e) {
                            Log.w(TAG, "recipient parcel - " + e.getMessage());
                        }
                        return recipient;
                    }

                    @Override
                    public FeedRecipient[] newArray(int size) {
                        return new FeedRecipient[size];
                    }
                };

        /** Same kind (user or group) and same id. */
        public boolean isSame(FeedRecipient other) {
            // Compares only user versus group, not the exact group type, so a basic group (10) and
            // a work group (20) with the same id count as the same recipient. Both sides are
            // normalized, which writes alias fields on the other object too.
            if (other == null) return false;
            normalize();
            other.normalize();
            return ((type == 0) == (other.type == 0)) && TextUtils.equals(id, other.id);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A JSON array of toJson objects, stored in the feed's recipients column. An empty list stores
     * "[]". The list must not be null.
     */
    static String recipientsToJson(List<FeedRecipient> recipients) {
        JSONArray array = new JSONArray();
        for (FeedRecipient recipient : recipients) {
            array.put(recipient.toJson(new JSONObject()));
        }
        return array.toString();
    }

    /**
     * Always returns a new list, never null. Empty text gives an empty list, and entries that are
     * not objects are skipped. A malformed array is logged and also gives an empty list.
     */
    static ArrayList<FeedRecipient> recipientsFromJson(String text) {
        ArrayList<FeedRecipient> list = new ArrayList<FeedRecipient>();
        if (TextUtils.isEmpty(text)) return list;
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) list.add(new FeedRecipient().fromJson(json));
            }
        } catch (JSONException e) {
            Log.w(TAG, "recipients - " + e.getMessage());
        }
        return list;
    }

    /**
     * A file, image, video or place attached to a feed or a comment. Content types: 10 file, 20
     * image, 30 video, 50 place.
     */
    public static abstract class FeedAttachment extends TTTalkContent implements Serializable {
        private static final long serialVersionUID = 1L;
        public String attachId;
        public String fileId;
        public int fileSeq;
        public String fileName;
        public String originalName;
        public long fileSize;
        public String webUrl;
        public String url;
        public String feedId;
        public String ownerId;
        /** A file on this device: the downloaded copy, or the picked file of an upload. */
        public String localPath;
        public String filePath;

        /**
         * The content type code. It is written as contentType, and fromJson reads it back to
         * choose the class.
         */
        public abstract int getType();

        /**
         * originalName is a fallback copy of fileName, filled only while it is null; it is not a
         * synced alias. Subclasses extend this method with their own groups.
         */
        void normalizeAttachment() {
            attachId = fileId = syncS("fileId", attachId, fileId);
            if (originalName == null) originalName = fileName;
            webUrl = url = syncS("url", webUrl, url);
            localPath = filePath = syncS("path", localPath, filePath);
        }

        /**
         * normalize runs first, so each key gets the merged value of its group. Subclasses add
         * their fields in writeJson. Errors are logged and the object written so far is returned.
         */
        public JSONObject toJson() {
            normalizeAttachment();
            JSONObject json = new JSONObject();
            try {
                json.put("contentType", getType());
                json.put("fileId", fileId);
                // fileSeq is written under "seq". FeedAttachUpload keeps its own seq field equal
                // to it.
                json.put("seq", fileSeq);
                json.put("fileName", fileName);
                json.put("originalName", originalName);
                json.put("fileSize", fileSize);
                json.put("webUrl", webUrl);
                json.put("feedId", feedId);
                json.put("ownerId", ownerId);
                json.put("localPath", localPath);
                writeJson(json);
            } catch (JSONException e) {
                Log.w(TAG, "attachment - " + e.getMessage());
            }
            return json;
        }

        /**
         * Hook for subclass fields. The base class adds nothing.
         */
        void writeJson(JSONObject json) throws JSONException {
        }

        /**
         * Missing string keys give null through the explicit null fallback, fileSize gives 0, and
         * seq keeps the current fileSeq. contentType is not read here, because fromJson has
         * already used it to choose the class.
         */
        void readJson(JSONObject json) {
            fileId = json.optString("fileId", null);
            fileSeq = json.optInt("seq", fileSeq);
            fileName = json.optString("fileName", null);
            originalName = json.optString("originalName", null);
            fileSize = json.optLong("fileSize");
            webUrl = json.optString("webUrl", null);
            feedId = json.optString("feedId", null);
            ownerId = json.optString("ownerId", null);
            localPath = json.optString("localPath", null);
        }

        /** The attachment a stored JSON object describes, or null for an unknown content type. */
        public static FeedAttachment fromJson(JSONObject json) {
            // Accepts contentType, or "type" as a fallback key. Every known type is a
            // FeedAttachUpload, which is why item has that static type. Unknown codes give null,
            // and the callers skip such entries.
            FeedAttachUpload item;
            switch (json.optInt("contentType", json.optInt("type"))) {
                case 10:
                    item = new FeedAttachFile();
                    break;
                case 20:
                    item = new FeedAttachImage();
                    break;
                case 30:
                    item = new FeedAttachVideo();
                    break;
                case 50:
                    item = new FeedAttachPlace();
                    break;
                default:
                    return null;
            }
            item.readJson(json);
            // seq is copied from fileSeq so both names hold the stored sequence before the "seq"
            // group is synced.
            item.seq = item.fileSeq;
            item.normalizeAttachment();
            return item;
        }

        /** Deletes this attachment's local file, if there is one. */
        public void deleteFile() {
            // Only the local file is touched. A missing file is fine, a failed delete is just
            // logged, and the server copy is not affected.
            normalizeAttachment();
            if (!TextUtils.isEmpty(localPath)) {
                File file = new File(localPath);
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "deleteFile - cannot delete " + localPath);
                }
            }
        }
    }

    /** An attachment of a post being sent: its upload order (seq) and its upload task. */
    public static abstract class FeedAttachUpload extends FeedAttachment {
        private static final long serialVersionUID = 1L;
        public int seq;
        /** The running upload (a MultipartUploader.UploadTask). */
        public transient Object request;

        /**
         * super runs first, so fileId, url and path are merged before seq and fileSeq are joined
         * into one group. The request field is transient, so a serialized attachment does not
         * carry its running upload.
         */
        @Override
        void normalizeAttachment() {
            super.normalizeAttachment();
            seq = fileSeq = syncI("seq", seq, fileSeq);
        }
    }

    public static class FeedAttachFile extends FeedAttachUpload {
        private static final long serialVersionUID = 1L;

        @Override
        public int getType() {
            return 10;
        }

        /** Where the file is or will be on this device: its local path, else Downloads/fileName. */
        public File getLocalFile() {
            // Without a local path, this points at the public Downloads directory under the file
            // name, or "Unknown.dat" when the name is null. That file may not exist yet.
            normalizeAttachment();
            if (!TextUtils.isEmpty(localPath)) return new File(localPath);
            File downloads = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            return new File(downloads, fileName == null ? "Unknown.dat" : fileName);
        }

        /**
         * Checks only the recorded local path, not the Downloads fallback that getLocalFile
         * returns.
         */
        public boolean isFileExist() {
            normalizeAttachment();
            return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        }

        public boolean isDownloaded() {
            return isFileExist();
        }
    }

    /** An image of a feed or a comment; images show in the photo viewer. */
    public static class FeedAttachImage extends FeedAttachUpload implements ImageViewer.PhotoItem {
        private static final long serialVersionUID = 1L;
        public String thumbUrl;
        public int width;
        public int height;
        /**
         * name, size and path are aliases of fileName, fileSize and the local path;
         * normalizeAttachment keeps them equal.
         */
        public String name;
        public long size;
        public String path;
        // Set by the photo viewer: who posted the image and when.
        public String userId;
        public String userName;
        public String userPhoto;
        public long createTime;

        /**
         * Merges this class's aliases first and then the base groups.
         */
        @Override
        void normalizeAttachment() {
            fileName = name = syncS("name", fileName, name);
            fileSize = size = syncL("size", 0, fileSize, size);
            // The local path is synced under "localPath" across all three names. By the time the
            // base "path" group runs, localPath and filePath already agree.
            String p = syncS("localPath", localPath, filePath, path);
            localPath = filePath = path = p;
            super.normalizeAttachment();
        }

        @Override
        public int getType() {
            return 20;
        }

        public int getAttachType() {
            return getType();
        }

        public int getMediaType() {
            return getType();
        }

        @Override
        void writeJson(JSONObject json) throws JSONException {
            json.put("thumbUrl", thumbUrl);
            json.put("width", width);
            json.put("height", height);
        }

        /**
         * A missing thumbUrl reads as null, and missing width and height read as 0.
         */
        @Override
        void readJson(JSONObject json) {
            super.readJson(json);
            thumbUrl = json.optString("thumbUrl", null);
            width = json.optInt("width");
            height = json.optInt("height");
        }

        /**
         * Passes server paths through ServerApis.resolveUrl. null stays null.
         */
        private static String resolve(String url) {
            return url == null ? null : app.http.ServerApis.resolveUrl(url);
        }

        /** The image to show: the local file of an image not uploaded yet, else the server image. */
        public String getUrl() {
            // An image that is not uploaded yet has no webUrl, so its local path is returned as it
            // is, without resolving. With neither value the result is null.
            normalizeAttachment();
            if (TextUtils.isEmpty(webUrl) && !TextUtils.isEmpty(localPath)) return localPath;
            return resolve(webUrl);
        }

        public String getFullUrl() {
            return getUrl();
        }

        /** The small image: the thumbnail if the server made one, else the image itself. */
        public String getPreviewUrl() {
            // Uses the resolved thumbnail when the server gave one. Otherwise it falls back to
            // getUrl, which gives the full image or the local file.
            normalizeAttachment();
            if (!TextUtils.isEmpty(thumbUrl)) return resolve(thumbUrl);
            return getUrl();
        }

        /**
         * Unlike getPreviewUrl, this returns the raw value without resolving: the thumbnail, else
         * webUrl, else the local path.
         */
        public String getThumbUrl() {
            normalizeAttachment();
            if (!TextUtils.isEmpty(thumbUrl)) return thumbUrl;
            return TextUtils.isEmpty(webUrl) ? localPath : webUrl;
        }

        /** The picked image of a draft (a local path or content URI). */
        public String getImageUri() {
            normalizeAttachment();
            return localPath;
        }

        /** Forgets the picked image of a draft. */
        public void clear() {
            // Forgets the picked file under all of its names, along with the size and dimensions.
            // fileId, webUrl and thumbUrl are kept.
            name = fileName = originalName = null;
            path = localPath = filePath = null;
            size = fileSize = 0;
            width = height = 0;
        }

        /**
         * Drops the reference to the upload task before clearing, so both the picked image and its
         * upload are forgotten.
         */
        public void release() {
            request = null;
            clear();
        }

        /**
         * The server file id, or null for an image not uploaded yet. getImageUrl and
         * getThumbnailUrl below go through getFullUrl and getPreviewUrl.
         */
        @Override
        public String getId() {
            normalizeAttachment();
            return fileId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public String getImageUrl() {
            return getFullUrl();
        }

        @Override
        public String getThumbnailUrl() {
            return getPreviewUrl();
        }

        /**
         * getUserName and getCreateTime return only what the photo viewer set. They are neither
         * read from JSON nor stored.
         */
        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public long getCreateTime() {
            return createTime;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    public static class FeedAttachVideo extends FeedAttachImage {
        private static final long serialVersionUID = 1L;
        /** The picked thumbnail of a video being uploaded. */
        public String thumbPath;

        /**
         * A video is a subclass of the image class, so it sits in FeedItem's images list.
         * getAttachVideo and getThumbImage tell the two apart by class.
         */
        @Override
        public int getType() {
            return 30;
        }

        @Override
        void writeJson(JSONObject json) throws JSONException {
            super.writeJson(json);
            json.put("thumbPath", thumbPath);
        }

        @Override
        void readJson(JSONObject json) {
            super.readJson(json);
            thumbPath = json.optString("thumbPath", null);
        }

        @Override
        public String getPreviewUrl() {
            // Falls back to the picked local thumbnail, not to the video URL. The result is null
            // when neither thumbnail exists.
            normalizeAttachment();
            if (!TextUtils.isEmpty(thumbUrl)) return app.http.ServerApis.resolveUrl(thumbUrl);
            return thumbPath;
        }
    }

    /** A place: coordinates and address, with the map image uploaded for it. */
    public static class FeedAttachPlace extends FeedAttachUpload {
        private static final long serialVersionUID = 1L;
        public double latitude;
        public double longitude;
        public String address;
        public String placeName;
        public int imageWidth;
        public int imageHeight;
        public int width;
        public int height;
        public String name;
        public long size;
        public String path;

        /**
         * Merges name, size and path the same way FeedAttachImage does, then adds the width,
         * height and address groups. address and placeName are one value.
         */
        @Override
        void normalizeAttachment() {
            fileName = name = syncS("name", fileName, name);
            fileSize = size = syncL("size", 0, fileSize, size);
            String p = syncS("localPath", localPath, filePath, path);
            localPath = filePath = path = p;
            super.normalizeAttachment();
            imageWidth = width = syncI("width", imageWidth, width);
            imageHeight = height = syncI("height", imageHeight, height);
            address = placeName = syncS("address", address, placeName);
        }

        @Override
        public int getType() {
            return 50;
        }

        /** A place needs both coordinates. */
        public boolean isValid() {
            // A coordinate of exactly 0.0 counts as unset, so a point lying on the equator or the
            // prime meridian is not valid.
            return latitude != 0.0 && longitude != 0.0;
        }

        /** The map image of the place. */
        public String getUrl() {
            // Returns the local map image until it is uploaded, then the resolved server image, or
            // null with neither.
            normalizeAttachment();
            if (TextUtils.isEmpty(webUrl) && !TextUtils.isEmpty(localPath)) return localPath;
            return webUrl == null ? null : app.http.ServerApis.resolveUrl(webUrl);
        }

        /**
         * imageWidth and imageHeight are written under "width" and "height", the same keys an
         * image uses.
         */
        @Override
        void writeJson(JSONObject json) throws JSONException {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("address", address);
            json.put("placeName", placeName);
            json.put("width", imageWidth);
            json.put("height", imageHeight);
        }

        @Override
        void readJson(JSONObject json) {
            super.readJson(json);
            // Missing coordinates read as 0.0, which isValid then rejects.
            latitude = json.optDouble("latitude", 0.0);
            longitude = json.optDouble("longitude", 0.0);
            address = json.optString("address", null);
            placeName = json.optString("placeName", null);
            imageWidth = json.optInt("width");
            imageHeight = json.optInt("height");
        }
    }

    /**
     * A feed (post) row of TTT_FEED. Local feed types: 0 individual, 1 channel, 2 share. Sync states
     * for {@link TTTalkDBProvider#applyFeedBatch}: 0 new, 1 changed, 2 removed, other values update
     * only the counters.
     */
    public static class FeedItem extends TTTalkContent {
        // Local row id: id (base), itemId, localId, rowId.
        public long itemId = -1;
        /**
         * localId and rowId are further names of the local row id; normalize keeps all four equal.
         */
        public long localId = -1;
        public long rowId = -1;
        public String feedId;
        public String feedToken;
        public String threadId;
        public String key;
        public String groupId;
        public String roomId;

        /**
         * feedType, type, scope and feedNo are one value: 0 individual, 1 channel, 2 share.
         */
        public int feedType;
        public int type;
        public int scope;
        public int feedNo;
        public int category;
        /** content_type: 1 HTML, 0 tagged text. */
        public int contentType;
        /**
         * isHtml and contentFormat are aliases of contentType, so 1 means HTML in every one of
         * them.
         */
        public int isHtml;
        public int contentFormat;

        /** 1 sending, 0 sent, 2 sending failed, 3 refused by the server. */
        public int state;
        public int status;
        /**
         * 2 marks a removed feed. normalize copies it into syncState, and isDeleted checks either
         * field.
         */
        public int deleteState;
        public int syncState;

        /**
         * The author's id, name, department and photo each have several names. The registerUser...
         * fields are the ones restore, resolveAuthor and getAuthor use. Only the id is stored, as
         * sender_id; name, department and photo come from the user or channel row in
         * resolveAuthor.
         */
        public String registerUserId;
        public String authorId;
        public String writerId;
        public String userId;
        public String registerUserName;
        public String authorName;
        public String senderName;
        public String userName;
        public String sender;
        public String registerUserDepartment;
        public String authorDept;
        public String authorPosition;
        public String registerUserThumbUrl;
        public String authorAvatar;
        public String authorPhoto;
        public String userThumbUrl;
        public String userPhoto;
        public String thumbPath;
        public String writerPhotoUrl;

        /**
         * feedContent (the message column) holds the raw tagged or HTML text. displayContent
         * (sumuptext) holds its plain summary, and feedTitle holds the title.
         */
        public String feedContent;
        public String content;
        public String body;
        public String message;
        public String text;
        public String displayContent;
        public String summary;
        public String sumupText;
        public String feedTitle;
        public String title;
        public String subject;
        public String headline;

        /**
         * The create_date and update_date values as stored; 0 means unknown.
         */
        public long regDatetime;
        public long createdAt;
        public long createTime;
        public long createdTime;
        public long createDate;
        public long updDatetime;
        public long updatedAt;
        public long updateDate;

        public int likeCount;
        public int likes;
        /**
         * liked is the current user's own like, while likeCount is the total across users.
         */
        public boolean liked;
        public int commentCount;
        public int comments;
        public int readCount;
        public int reads;
        public boolean read;
        public boolean bookmarked;
        public boolean bookmark;
        /**
         * hidden is set by hide just before the row is removed. pinned and unreadCount are not
         * stored either.
         */
        public boolean hidden;
        public boolean pinned;
        public boolean shared;
        public int unreadCount;

        // Schedule: times in milliseconds, and the days they fall on as day keys (see toDayKey).
        public long startTime;
        public long startDate;
        public long eventStart;
        public long calendarStart;
        public long endTime;
        public long endDate;
        public long eventEnd;
        public long calendarEnd;
        /**
         * Day keys (yyyyMMdd), whatever the field names say. startMillis and endMillis are aliases
         * that hold the same day key, not milliseconds.
         */
        public long startDateText;
        public long startMillis;
        public long endDateText;
        public long endMillis;
        /**
         * allDay is stored in event_allday. The repeat pair below is stored in event_repeat.
         */
        public boolean allDay;
        public int repeatOption;
        public int repeatType;
        /**
         * Filled from the place's address when unset. It is not stored in the row.
         */
        public String location;

        /**
         * Stored as JSON in the recipients column. normalize takes the first group recipient's id
         * as groupId when no group is set.
         */
        public ArrayList<FeedRecipient> recipients = new ArrayList<FeedRecipient>();
        /**
         * Images and videos share this list, while files and the single place are kept separately.
         * All of them are stored together as one JSON array in the attachments column.
         */
        protected ArrayList<FeedAttachImage> images = new ArrayList<FeedAttachImage>();
        protected ArrayList<FeedAttachFile> files = new ArrayList<FeedAttachFile>();
        protected FeedAttachPlace place;
        /**
         * Tags are unique and kept in insertion order; they are stored comma-joined in hash_tags.
         */
        protected ArrayList<String> hashtags = new ArrayList<String>();
        /** The original of a share: its feed and its author. */
        protected FeedShare shareObject;
        /**
         * The same object as shareObject when that is a FeedAuthor. normalize keeps the two in
         * step.
         */
        public FeedAuthor sharedSender;

        @Override
        protected Uri contentUri() {
            return tableUri("feed");
        }

        /**
         * Takes the first positive of the four id names, itemId first, or -1 when none is
         * positive.
         */
        @Override
        protected long localRowId() {
            return pickId(itemId, id, localId, rowId);
        }

        /** Makes the several names of each value agree. */
        public void normalize() {
            // The row group uses -1 as its default, so a real id set under any name wins. Example:
            // a feed with only rowId 7 gets 7 in all four names.
            id = itemId = localId = rowId = syncL("row", -1, itemId, id, localId, rowId);
            feedId = feedToken = threadId = key = syncS("feedId", feedId, feedToken, threadId, key);
            feedType = type = scope = feedNo = syncI("feedType", feedType, type, scope, feedNo);
            // category is filled once from feedType, except for shares (2). It is not an alias,
            // and a value already set is kept.
            if (category == 0 && feedType != 2) category = feedType;
            contentType = isHtml = contentFormat = syncI("contentType", contentType, isHtml, contentFormat);
            state = status = syncI("state", state, status);
            // Only moves syncState to 2. Setting deleteState back later does not undo it.
            if (deleteState == 2) syncState = 2;

            registerUserId = authorId = writerId = userId = syncS("author", registerUserId, authorId, writerId, userId);
            registerUserName = authorName = senderName = userName = sender =
                    syncS("authorName", registerUserName, authorName, senderName, userName, sender);
            registerUserDepartment = authorDept = authorPosition = syncS("authorDept", registerUserDepartment, authorDept, authorPosition);
            registerUserThumbUrl = authorAvatar = authorPhoto = userThumbUrl = userPhoto = thumbPath = writerPhotoUrl =
                    syncS("authorPhoto", registerUserThumbUrl, authorAvatar, authorPhoto, userThumbUrl, userPhoto, thumbPath, writerPhotoUrl);

            feedContent = content = message = text = syncS("content", feedContent, content, message, text);
            // body is the list row's text: the summary without markup (FeedListParser's sumuptext).
            displayContent = summary = sumupText = body = syncS("summary", displayContent, summary, sumupText, body);
            // This runs only when no summary name holds a value. Syncing the single derived value
            // through the "summary" group records it as remembered, so the next normalize does not
            // mistake it for a new change.
            if (displayContent == null && feedContent != null) {
                // A post written here has no summary yet: its text without the tag markup.
                displayContent = summary = sumupText = body = syncS("summary",
                        contentType == 1 ? feedContent : new app.tags.TagParser().toClickableSpanned(feedContent).toString());
            }
            feedTitle = title = subject = headline = syncS("title", feedTitle, title, subject, headline);

            // The creation and update times each form one group, with 0 as the unset default.
            regDatetime = createdAt = createTime = createdTime = createDate =
                    syncL("created", 0, regDatetime, createdAt, createTime, createdTime, createDate);
            updDatetime = updatedAt = updateDate = syncL("updated", 0, updDatetime, updatedAt, updateDate);

            likeCount = likes = syncI("likes", likeCount, likes);
            commentCount = comments = syncI("comments", commentCount, comments);
            readCount = reads = syncI("reads", readCount, reads);
            bookmarked = bookmark = syncB("bookmark", bookmarked, bookmark);

            startTime = startDate = eventStart = calendarStart = syncL("start", 0, startTime, startDate, eventStart, calendarStart);
            endTime = endDate = eventEnd = calendarEnd = syncL("end", 0, endTime, endDate, eventEnd, calendarEnd);
            // The day keys come from the stored columns. When they are absent but a start or end
            // time exists, toDayKey derives them; for example a startTime on 15 March 2024 gives
            // 20240315. Passing the derived key through syncL records it as the remembered value.
            startDateText = startMillis = syncL("startDay", 0, startDateText, startMillis);
            if (startDateText == 0 && startTime != 0) startDateText = startMillis = syncL("startDay", 0, toDayKey(startTime));
            endDateText = endMillis = syncL("endDay", 0, endDateText, endMillis);
            if (endDateText == 0 && endTime != 0) endDateText = endMillis = syncL("endDay", 0, toDayKey(endTime));
            repeatOption = repeatType = syncI("repeat", repeatOption, repeatType);
            if (location == null && place != null) location = place.address;

            // When no group is set, the first recipient that is a group (type other than 0)
            // supplies groupId and roomId. User recipients are skipped.
            groupId = roomId = syncS("groupId", groupId, roomId);
            if (groupId == null) {
                for (FeedRecipient recipient : recipients) {
                    if (recipient.type != 0) {
                        recipient.normalize();
                        groupId = roomId = syncS("groupId", recipient.id);
                        break;
                    }
                }
            }

            // A FeedAuthor share also becomes sharedSender, and a sharedSender without a share
            // object becomes the share. Within normalize, shared only ever turns on.
            if (shareObject instanceof FeedAuthor) sharedSender = (FeedAuthor) shareObject;
            else if (shareObject == null && sharedSender != null) shareObject = sharedSender;
            shared = shared || shareObject != null;
        }

        /**
         * Sets id and itemId from _id, so the row group starts from the stored id.
         */
        @Override
        protected void restore(Cursor c) {
            id = getLong(c, "_id", id);
            itemId = id;
            feedId = getString(c, "feed_id", feedId);
            registerUserId = getString(c, "sender_id", registerUserId);
            // recipients is replaced only when the column is present and not NULL. Otherwise the
            // current list stays.
            String recipientsText = getString(c, "recipients", null);
            if (recipientsText != null) recipients = recipientsFromJson(recipientsText);
            feedType = getInt(c, "feed_type", feedType);
            contentType = getInt(c, "content_type", contentType);
            String shareText = getString(c, "share", null);
            if (shareText != null) shareObject = shareFromJson(shareText);
            feedTitle = getString(c, "title", feedTitle);
            feedContent = getString(c, "message", feedContent);
            displayContent = getString(c, "sumuptext", displayContent);
            state = getInt(c, "state", state);
            bookmarked = getBool(c, "bookmark", bookmarked);
            likeCount = getInt(c, "likes", likeCount);
            liked = getBool(c, "like", liked);
            commentCount = getInt(c, "comments", commentCount);
            readCount = getInt(c, "reads", readCount);
            read = getBool(c, "read", read);
            startTime = getLong(c, "event_start", startTime);
            endTime = getLong(c, "event_end", endTime);
            startDateText = getLong(c, "event_start_date", startDateText);
            endDateText = getLong(c, "event_end_date", endDateText);
            repeatOption = getInt(c, "event_repeat", repeatOption);
            allDay = getBool(c, "event_allday", allDay);
            // Attachments and tags are likewise replaced only when their columns hold text.
            String attachments = getString(c, "attachments", null);
            if (attachments != null) setAttachmentsJson(attachments);
            String tags = getString(c, "hash_tags", null);
            if (tags != null) setHashtags(splitTags(tags));
            regDatetime = getLong(c, "create_date", regDatetime);
            updDatetime = getLong(c, "update_date", updDatetime);
            // A start day above 100,000,000 cannot be a yyyyMMdd key, which has at most eight
            // digits, so it is taken as milliseconds and converted; the end day is converted along
            // with it. This check runs only when a start time is set.
            if (startTime != 0 && startDateText > 100000000L) {
                // A stored millisecond value instead of a day key.
                startDateText = toDayKey(startDateText);
                endDateText = endDateText == 0 ? 0 : toDayKey(endDateText);
            }
            // normalize runs before resolveAuthor so that registerUserId holds the sender id.
            // resolveAuthor then queries the user or channel table for every feed that is read.
            normalize();
            resolveAuthor();
        }

        /** Fills the author's name, department and photo from the stored user or channel. */
        void resolveAuthor() {
            // Fills only the fields that are still null, so values already set are kept. Channel
            // feeds (feedType 1) look up the channel by the sender id, and every other feed looks
            // up the user. The closing normalize lets the filled values win over the remembered
            // null in their groups.
            if (TextUtils.isEmpty(registerUserId)) return;
            ContentStore store = ContentStore.getInstance();
            if (feedType == 1) {
                Channel channel = store.getChannel(registerUserId);
                if (channel != null) {
                    if (registerUserName == null) registerUserName = channel.name;
                    if (registerUserDepartment == null) registerUserDepartment = channel.department;
                    if (registerUserThumbUrl == null) registerUserThumbUrl = channel.photoUrl;
                }
            } else {
                UserInfo user = store.getUser(registerUserId);
                if (user != null) {
                    if (registerUserName == null) registerUserName = user.userName;
                    if (registerUserDepartment == null) registerUserDepartment = user.deptName;
                    if (registerUserThumbUrl == null) registerUserThumbUrl = user.thumbUrl;
                }
            }
            normalize();
        }

        /**
         * normalize runs first, so every column gets the merged value. sender_id is never null; an
         * empty string is stored instead. The author name, department and photo, groupId,
         * location, hidden and pinned are not columns and are not written. groupId comes back
         * through the recipients.
         */
        public ContentValues toContentValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("feed_id", feedId);
            values.put("sender_id", registerUserId == null ? "" : registerUserId);
            values.put("recipients", recipientsToJson(recipients));
            values.put("feed_type", feedType);
            values.put("content_type", contentType);
            values.put("share", shareToJson(shareObject));
            values.put("title", feedTitle);
            values.put("message", feedContent);
            values.put("sumuptext", displayContent);
            values.put("state", state);
            values.put("bookmark", bookmarked ? 1 : 0);
            values.put("likes", likeCount);
            values.put("like", liked ? 1 : 0);
            values.put("comments", commentCount);
            values.put("reads", readCount);
            values.put("read", read ? 1 : 0);
            values.put("event_start", startTime);
            values.put("event_end", endTime);
            values.put("event_start_date", startDateText);
            values.put("event_end_date", endDateText);
            values.put("event_repeat", repeatOption);
            values.put("event_allday", allDay ? 1 : 0);
            values.put("attachments", getAttachmentsJson());
            values.put("hash_tags", getHashTagString());
            values.put("create_date", regDatetime);
            values.put("update_date", updDatetime);
            return values;
        }

        /** Copies every stored field of another feed into this one. */
        public void copyFrom(FeedItem src) {
            // Normalizes the source so its main names hold every value, then resets this object's
            // remembered values and copies the main names. Lists are new copies, but the recipient
            // and attachment objects inside them, the place and the share are shared with the
            // source. hidden, pinned, location, deleteState and syncState are not copied.
            src.normalize();
            resetAliases();
            // src.localRowId takes the source's first positive id, which is then written to all
            // four names here.
            id = itemId = localId = rowId = src.localRowId();
            feedId = src.feedId;
            groupId = src.groupId;
            feedType = src.feedType;
            category = src.category;
            contentType = src.contentType;
            state = src.state;
            registerUserId = src.registerUserId;
            registerUserName = src.registerUserName;
            registerUserDepartment = src.registerUserDepartment;
            registerUserThumbUrl = src.registerUserThumbUrl;
            feedContent = src.feedContent;
            displayContent = src.displayContent;
            feedTitle = src.feedTitle;
            regDatetime = src.regDatetime;
            updDatetime = src.updDatetime;
            likeCount = src.likeCount;
            liked = src.liked;
            commentCount = src.commentCount;
            readCount = src.readCount;
            read = src.read;
            bookmarked = src.bookmarked;
            startTime = src.startTime;
            endTime = src.endTime;
            startDateText = src.startDateText;
            endDateText = src.endDateText;
            allDay = src.allDay;
            repeatOption = src.repeatOption;
            recipients = new ArrayList<FeedRecipient>(src.recipients);
            images = new ArrayList<FeedAttachImage>(src.images);
            files = new ArrayList<FeedAttachFile>(src.files);
            place = src.place;
            hashtags = new ArrayList<String>(src.hashtags);
            shareObject = src.shareObject;
            sharedSender = src.sharedSender;
            shared = src.shared;
            // Other names of the copied values follow from them.
            feedToken = threadId = key = null;
            // After resetAliases the first non-null name wins, so every other alias is cleared
            // here. Otherwise a stale alias would replace a copied null value in the closing
            // normalize.
            type = scope = feedNo = 0;
            isHtml = contentFormat = 0;
            status = 0;
            authorId = writerId = userId = null;
            authorName = senderName = userName = sender = null;
            authorDept = authorPosition = null;
            authorAvatar = authorPhoto = userThumbUrl = userPhoto = thumbPath = writerPhotoUrl = null;
            content = message = text = null;
            summary = sumupText = body = null;
            title = subject = headline = null;
            createdAt = createTime = createdTime = createDate = 0;
            updatedAt = updateDate = 0;
            likes = comments = reads = 0;
            bookmark = false;
            startDate = eventStart = calendarStart = endDate = eventEnd = calendarEnd = 0;
            startMillis = endMillis = 0;
            repeatType = 0;
            roomId = null;
            normalize();
        }

        // --- Owner of a share

        /** Records the original of a share: its feed, and its owner (kind 0 user, 1 channel). */
        public void setOwner(String sharedFeedId, int ownerKind, String ownerId, String ownerName, String ownerDept, long regDatetime) {
            // Builds a fresh FeedAuthor for the shared original and makes it both shareObject and
            // sharedSender. The owner's department goes into position.
            FeedAuthor owner = new FeedAuthor();
            owner.feedId = sharedFeedId;
            owner.type = ownerKind;
            owner.userId = ownerId;
            owner.name = ownerName;
            owner.position = ownerDept;
            owner.date = regDatetime;
            owner.normalizeAuthor();
            shareObject = owner;
            sharedSender = owner;
            shared = true;
        }

        /** Like setOwner, with the owner's photo instead of the department. */
        public void init(String sharedFeedId, int ownerKind, String ownerId, String ownerName, String ownerPhoto, long regDatetime) {
            // ownerPhoto goes into thumbUrl, whose "author.photo" group also fills thumbPath and
            // authorPhoto.
            FeedAuthor owner = new FeedAuthor();
            owner.feedId = sharedFeedId;
            owner.type = ownerKind;
            owner.userId = ownerId;
            owner.name = ownerName;
            owner.thumbUrl = ownerPhoto;
            owner.date = regDatetime;
            owner.normalizeAuthor();
            shareObject = owner;
            sharedSender = owner;
            shared = true;
        }

        public boolean hasShareObject() {
            return shareObject != null;
        }

        public FeedShare getShareObject() {
            return shareObject;
        }

        /**
         * normalize runs first, so a share that was set only as shareObject is also reported as
         * sharedSender.
         */
        public boolean hasSharedSender() {
            normalize();
            return sharedSender != null;
        }

        public FeedAuthor getSharedSender() {
            normalize();
            return sharedSender;
        }

        // --- Author

        public boolean hasAuthor() {
            normalize();
            return !TextUtils.isEmpty(registerUserId);
        }

        /** The writer of this feed (user or channel, see {@link FeedAuthor#type}). */
        public FeedAuthor getAuthor() {
            // Builds a new FeedAuthor on every call, so changing it does not change this feed.
            // Channel feeds (feedType 1) give type 1, and every other feed type gives 0.
            normalize();
            FeedAuthor author = new FeedAuthor();
            author.feedId = feedId;
            author.type = feedType == 1 ? 1 : 0;
            author.userId = registerUserId;
            author.name = registerUserName;
            author.position = registerUserDepartment;
            author.thumbUrl = registerUserThumbUrl;
            author.date = regDatetime;
            author.normalizeAuthor();
            return author;
        }

        /**
         * The name filled from the row or by resolveAuthor, or null when the author is not known
         * locally.
         */
        public String getWriterName() {
            normalize();
            return registerUserName;
        }

        public String getUserName() {
            return getWriterName();
        }

        public String getSenderName() {
            return getWriterName();
        }

        /** The row's name line (FeedListAdapter): who wrote it, or the channel's name. */
        public String getTitle() {
            return getWriterName();
        }

        /** The first web link in the text, or null. */
        public String getLinkUrl() {
            // pick prefers a non-empty feedContent and falls back to the summary. The first
            // WEB_URL match is returned exactly as it appears in the text.
            normalize();
            String source = pick(feedContent, displayContent);
            if (source == null) return null;
            java.util.regex.Matcher m = android.util.Patterns.WEB_URL.matcher(source);
            return m.find() ? m.group() : null;
        }

        public boolean isDeleted() {
            return deleteState == 2 || syncState == 2;
        }

        /**
         * True when the id equals the feed's own groupId or the id of any group recipient. A user
         * recipient with the same id does not count.
         */
        public boolean belongsToGroup(String id) {
            if (TextUtils.isEmpty(id)) return false;
            normalize();
            if (id.equals(groupId)) return true;
            for (FeedRecipient recipient : recipients) {
                recipient.normalize();
                if (recipient.type != 0 && id.equals(recipient.id)) return true;
            }
            return false;
        }

        // --- Counters

        public boolean hasCommentCount() {
            // The has and get counters below normalize first, so a count set under comments or
            // likes is seen.
            normalize();
            return commentCount > 0;
        }

        public int getCommentCount() {
            normalize();
            return commentCount;
        }

        public boolean hasLikes() {
            normalize();
            return likeCount > 0;
        }

        public boolean hasBookmark() {
            normalize();
            return bookmarked;
        }

        // --- Schedule

        public boolean hasCalendar() {
            // A feed counts as a schedule when its start time is positive. An end time is not
            // required.
            normalize();
            return startTime > 0;
        }

        public boolean isEvent() {
            return hasCalendar();
        }

        public boolean hasSchedule() {
            return hasCalendar();
        }

        public boolean isCalendarAvailable() {
            return hasCalendar();
        }

        // --- Recipients

        public ArrayList<FeedRecipient> getRecipients() {
            // Returns the live list. Changes made to it are written by the next save.
            return recipients;
        }

        public boolean hasRecipients() {
            return !recipients.isEmpty();
        }

        public FeedRecipient getFirstRecipient() {
            return recipients.isEmpty() ? null : recipients.get(0);
        }

        // --- Attachments (images hold videos too)

        public void addMedia(FeedAttachImage image) {
            // The attachment lists are not deduplicated, so adding the same attachment twice
            // stores it twice.
            images.add(image);
        }

        public void addFile(FeedAttachFile file) {
            files.add(file);
        }

        /**
         * location follows the place's address, and clearing the place clears location too.
         */
        public void setPlace(FeedAttachPlace place) {
            this.place = place;
            location = place == null ? null : place.address;
        }

        /**
         * The index is clamped into 0..size, so a negative index inserts at the front and a large
         * one appends. Example: index 9 with 2 files appends the new file as the third.
         */
        public void addFileRecord(int index, FeedAttachFile file) {
            files.add(Math.min(Math.max(index, 0), files.size()), file);
        }

        public void addImageRecord(int index, FeedAttachImage image) {
            images.add(Math.min(Math.max(index, 0), images.size()), image);
        }

        public void addPlaceRecord(FeedAttachPlace place) {
            setPlace(place);
        }

        /**
         * This getter and the ones below hand out the live lists, not copies.
         */
        public List<FeedAttachImage> getImages() {
            return images;
        }

        public List<FeedAttachImage> getAttachImages() {
            return images;
        }

        public List<FeedAttachImage> getImageAttaches() {
            return images;
        }

        public boolean hasImages() {
            return !images.isEmpty();
        }

        public boolean hasAttachImages() {
            return hasImages();
        }

        public boolean hasAttachedImage() {
            return hasImages();
        }

        public List<FeedAttachFile> getFiles() {
            return files;
        }

        public List<FeedAttachFile> getAttachFiles() {
            return files;
        }

        public List<FeedAttachFile> getFileAttaches() {
            return files;
        }

        public List<FeedAttachFile> getFileAttach() {
            return files;
        }

        public boolean hasFiles() {
            return !files.isEmpty();
        }

        public boolean hasFileAttach() {
            return hasFiles();
        }

        public boolean hasAttachedFiles() {
            return hasFiles();
        }

        public int getAttachedFileCount() {
            return files.size();
        }

        public FeedAttachPlace getPlace() {
            return place;
        }

        public FeedAttachPlace getPlaceAttach() {
            return place;
        }

        public boolean hasPlace() {
            return place != null;
        }

        public boolean hasLocation() {
            return hasPlace();
        }

        /** The first video among the images, or null. */
        public FeedAttachVideo getAttachVideo() {
            for (FeedAttachImage image : images) {
                if (image instanceof FeedAttachVideo) return (FeedAttachVideo) image;
            }
            return null;
        }

        /** The first image that is not a video, or null. */
        public FeedAttachImage getThumbImage() {
            for (FeedAttachImage image : images) {
                if (!(image instanceof FeedAttachVideo)) return image;
            }
            return null;
        }

        /** Number of images and videos. */
        public int getAttachCount() {
            // Counts images and videos only. Files and the place are left out, unlike
            // countAttachments.
            return images.size();
        }

        /** Any image, video, file or place. */
        public boolean hasAttachments() {
            return !images.isEmpty() || !files.isEmpty() || place != null;
        }

        public boolean hasUploads() {
            return hasAttachments();
        }

        /**
         * Example: 2 images, 1 file and a place give 4.
         */
        public int countAttachments() {
            return images.size() + files.size() + (place != null ? 1 : 0);
        }

        /**
         * One "type:name" token per attachment, with the place last and shown by its address.
         * Example: "20:a.jpg 10:b.pdf 50:Main St". A null name prints as "null".
         */
        public String describeAttachments() {
            StringBuilder sb = new StringBuilder();
            for (FeedAttachImage image : images) {
                sb.append(image.getType()).append(':').append(image.fileName).append(' ');
            }
            for (FeedAttachFile file : files) {
                sb.append(file.getType()).append(':').append(file.fileName).append(' ');
            }
            if (place != null) sb.append(place.getType()).append(':').append(place.address);
            return sb.toString().trim();
        }

        /**
         * Writes files first, then images, then the place. setAttachmentsJson sorts them back by
         * class, so the order between kinds does not survive a round trip.
         */
        String getAttachmentsJson() {
            JSONArray array = new JSONArray();
            for (FeedAttachFile file : files) array.put(file.toJson());
            for (FeedAttachImage image : images) array.put(image.toJson());
            if (place != null) array.put(place.toJson());
            return array.toString();
        }

        /**
         * The lists are replaced before parsing, so empty text or a parse error leaves the feed
         * with no attachments at all.
         */
        void setAttachmentsJson(String text) {
            images = new ArrayList<FeedAttachImage>();
            files = new ArrayList<FeedAttachFile>();
            place = null;
            if (TextUtils.isEmpty(text)) return;
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.optJSONObject(i);
                    FeedAttachment item = json == null ? null : FeedAttachment.fromJson(json);
                    // Videos land in images because FeedAttachVideo is a FeedAttachImage. Unknown
                    // types are dropped, and when several places are stored, the last one wins.
                    if (item instanceof FeedAttachImage) images.add((FeedAttachImage) item);
                    else if (item instanceof FeedAttachFile) files.add((FeedAttachFile) item);
                    else if (item instanceof FeedAttachPlace) place = (FeedAttachPlace) item;
                }
            } catch (JSONException e) {
                Log.w(TAG, "attachments - " + e.getMessage());
            }
        }

        // --- Hash tags

        public void addHashtag(String tag) {
            // Ignores empty and repeated tags. The comparison is exact, so "Tag" and "tag" are
            // both kept.
            if (!TextUtils.isEmpty(tag) && !hashtags.contains(tag)) hashtags.add(tag);
        }

        public List<String> getHashtags() {
            return hashtags;
        }

        /**
         * Clears the list first; null gives no tags.
         */
        public void setHashtags(String[] tags) {
            hashtags.clear();
            if (tags != null) {
                for (String tag : tags) addHashtag(tag);
            }
        }

        public boolean isHashtagsEmpty() {
            return hashtags.isEmpty();
        }

        /** The tags as stored: joined by commas. */
        public String getHashTagString() {
            // Tags are joined with commas, so a tag must not contain a comma if it is to come back
            // unchanged through splitTags.
            return TextUtils.join(",", hashtags);
        }

        /**
         * Empty text gives no tags; "a,b" gives two.
         */
        static String[] splitTags(String text) {
            return TextUtils.isEmpty(text) ? new String[0] : text.split(",");
        }

        // --- Persistence

        /** The row of this feed by feed id. */
        public Uri getUri() {
            normalize();
            return uriFor(feedId);
        }

        /**
         * A row URI keyed by the server feed id rather than the local row id. A feed not yet sent
         * has a null id here.
         */
        public static Uri uriFor(String feedId) {
            return keyUri("feedMessageIdField", feedId);
        }

        public static Uri getUri(String feedId) {
            return uriFor(feedId);
        }

        /**
         * Prefers the local row. A feed that is not stored yet is addressed by feed id.
         */
        private Uri rowUri() {
            normalize();
            return hasLocalId() ? ContentUris.withAppendedId(contentUri(), localRowId()) : uriFor(feedId);
        }

        public boolean isSaved() {
            normalize();
            return hasLocalId();
        }

        /** Inserts or updates this feed's row. */
        public void save(Context context) {
            // Three steps. If the local id is known, update by it. Otherwise update by feed id,
            // and if that matched, look the stored row up to learn its local id. Insert only when
            // nothing was updated. The lookup passes this feed's type, so findFeedItem prefers a
            // row of the same type.
            ContentValues values = toContentValues();
            ContentResolver resolver = context.getContentResolver();
            int rows = 0;
            if (hasLocalId()) {
                rows = resolver.update(ContentUris.withAppendedId(contentUri(), localRowId()), values, null, null);
            } else if (!TextUtils.isEmpty(feedId)) {
                rows = resolver.update(uriFor(feedId), values, null, null);
                if (rows > 0) {
                    FeedItem stored = ContentStore.getInstance().findFeedItem(feedType, feedId);
                    if (stored != null) id = itemId = localId = rowId = stored.localRowId();
                }
            }
            if (rows == 0) {
                Uri uri = resolver.insert(contentUri(), values);
                if (uri != null) id = itemId = localId = rowId = ContentUris.parseId(uri);
            }
        }

        /** Writes this feed's row, the given values over the current ones. */
        public void update(Context context, ContentValues values) {
            // Writes the full column set with the given values laid over it. The values can
            // therefore make a column differ from this object's field, and the object itself is
            // not changed.
            ContentValues all = toContentValues();
            all.putAll(values);
            context.getContentResolver().update(rowUri(), all, null, null);
        }

        /** Writes only the given columns and applies known ones to this object. */
        public void saveValues(Context context, ContentValues values) {
            // An unsaved feed is first saved in full so rowUri has a row to address. Only state,
            // feed_id and the two dates are copied back into fields; other columns are written but
            // this object keeps its old values for them.
            if (!hasLocalId()) {
                save(context);
            }
            context.getContentResolver().update(rowUri(), values, null, null);
            if (values.containsKey("state")) state = status = values.getAsInteger("state");
            if (values.containsKey("feed_id")) feedId = feedToken = threadId = key = values.getAsString("feed_id");
            if (values.containsKey("create_date")) regDatetime = values.getAsLong("create_date");
            if (values.containsKey("update_date")) updDatetime = values.getAsLong("update_date");
            normalize();
        }

        /**
         * The fields change before the write, so the save inside saveValues already stores the new
         * state for an unsaved feed.
         */
        public void updateState(Context context, int newState) {
            ContentValues values = new ContentValues();
            values.put("state", newState);
            state = status = newState;
            saveValues(context, values);
        }

        /**
         * Writes only the two like columns and does not normalize, which is why likes is set
         * alongside likeCount here.
         */
        public void updateLike(Context context, boolean like, int count) {
            liked = like;
            likeCount = likes = count;
            ContentValues values = new ContentValues();
            values.put("like", like ? 1 : 0);
            values.put("likes", count);
            context.getContentResolver().update(rowUri(), values, null, null);
        }

        /** Records the current user's like (count moves by one) of this feed. */
        public void setLikedState(Context context, boolean like, String roomId) {
            // The count moves by one only when the like actually changes, and never goes below 0.
            // Example: liked false and count 3, then like true, give 4; calling again with true
            // leaves 4.
            normalize();
            if (liked != like) {
                likeCount = likes = Math.max(0, likeCount + (like ? 1 : -1));
            }
            updateLike(context, like, likeCount);
        }

        public void updateBookmark(Context context, boolean value) {
            bookmarked = bookmark = value;
            ContentValues values = new ContentValues();
            values.put("bookmark", value ? 1 : 0);
            context.getContentResolver().update(rowUri(), values, null, null);
        }

        public void updateCommentCount(Context context, int count) {
            commentCount = comments = count;
            ContentValues values = new ContentValues();
            values.put("comments", count);
            context.getContentResolver().update(rowUri(), values, null, null);
        }

        /** Deletes this feed and its comments. */
        @Override
        public void delete(Context context) {
            // Uses the feed id URI whenever the feed has one. A feed still being sent has only its
            // local row id.
            normalize();
            if (!TextUtils.isEmpty(feedId)) {
                context.getContentResolver().delete(uriFor(feedId), null, null);
            } else if (hasLocalId()) {
                context.getContentResolver().delete(ContentUris.withAppendedId(contentUri(), localRowId()), null, null);
            }
        }

        /** Hides the feed from this device's lists: its local row is removed. */
        public void hide(Context context) {
            // hidden is set on this object only. The row is deleted, so the feed does not come
            // back on the next load.
            hidden = true;
            delete(context);
        }

        /** The local copy of the place attachment, for a response that fills it in. */
        public FeedAttachPlace attachPlace() {
            return place;
        }

        @Override
        public String toString() {
            return "FeedItem{feedId=" + feedId + ", type=" + feedType + "}";
        }
    }

    /** A feed read from a search or calendar row. */
    public static class FeedRowType extends FeedItem {
    }

    /** A comment row of TTT_FEED_COMMENT, with at most one image. */
    public static class FeedComment extends TTTalkContent {
        /**
         * Comments are addressed by this table URI plus the local id, or by the
         * feedCommentMessageIdField path plus the comment id.
         */
        public static final Uri CONTENT_URI = tableUri("feedComment");

        // Local row id: id (base), itemId, localId, rowId.
        public long itemId = -1;
        public long localId = -1;
        public long rowId = -1;
        public String commentId;
        public String feedId;
        public String userId;
        public String authorId;
        public String senderId;
        public String userName;
        public String authorName;
        public String displayName;
        /** The writer's name as the server sent it. */
        public String regUserName;
        public String userThumbUrl;
        public String avatarUrl;
        public String authorAvatar;
        public String userPhoto;
        public String content;
        /** 0 sent, 1 sending, 2 sending failed, 3 refused. */
        public int state;
        public int status;
        public long regDatetime;
        public long createdAt;
        public long createDate;
        public long createTime;
        public long updDatetime;
        public long updateDate;
        /**
         * version is a third name of the update time, in the "updated" group.
         */
        public long version;
        public int syncState;
        public int syncType;
        /** 1 when the comment carries an image. */
        public int type;
        /**
         * Upload progress while the comment is being sent. It is not stored.
         */
        public int progress;
        /**
         * A comment holds at most one image. setAttachmentJson keeps the first image of a stored
         * array.
         */
        public FeedAttachImage attachment;
        /** The comment text without markup. */
        protected CharSequence previewText;

        @Override
        protected Uri contentUri() {
            return CONTENT_URI;
        }

        @Override
        protected long localRowId() {
            return pickId(itemId, id, localId, rowId);
        }

        /**
         * type is derived from the attachment every time rather than synced. An attachment without
         * an owner takes the comment id as its owner, once the comment id is known.
         */
        public void normalize() {
            id = itemId = localId = rowId = syncL("row", -1, itemId, id, localId, rowId);
            userId = authorId = senderId = syncS("author", userId, authorId, senderId);
            userName = authorName = displayName = syncS("authorName", userName, authorName, displayName);
            userThumbUrl = avatarUrl = authorAvatar = userPhoto = syncS("authorPhoto", userThumbUrl, avatarUrl, authorAvatar, userPhoto);
            state = status = syncI("state", state, status);
            regDatetime = createdAt = createDate = createTime = syncL("created", 0, regDatetime, createdAt, createDate, createTime);
            updDatetime = updateDate = version = syncL("updated", 0, updDatetime, updateDate, version);
            syncState = syncType = syncI("sync", syncState, syncType);
            type = attachment != null ? 1 : 0;
            if (attachment != null && attachment.ownerId == null) attachment.ownerId = commentId;
        }

        /**
         * Reads the row and normalizes, then fills the writer's name and photo from the stored
         * user where they are still null, and normalizes again so those values reach their
         * aliases. Each comment read this way runs one user query.
         */
        @Override
        protected void restore(Cursor c) {
            id = getLong(c, "_id", id);
            feedId = getString(c, "feed_id", feedId);
            commentId = getString(c, "comment_id", commentId);
            userId = getString(c, "sender_id", userId);
            content = getString(c, "comment", content);
            state = getInt(c, "state", state);
            String attachments = getString(c, "attachments", null);
            if (attachments != null) setAttachmentJson(attachments);
            regDatetime = getLong(c, "create_date", regDatetime);
            updDatetime = getLong(c, "update_date", updDatetime);
            normalize();
            if (!TextUtils.isEmpty(userId)) {
                UserInfo user = ContentStore.getInstance().getUser(userId);
                if (user != null) {
                    if (userName == null) userName = user.userName;
                    if (userThumbUrl == null) userThumbUrl = user.thumbUrl;
                    normalize();
                }
            }
            // Builds the markup-free preview text from the raw content.
            parseContent(content);
        }

        /**
         * Only the main names are written, and sender_id becomes "" when unknown. The image is
         * stored as a one-element JSON array, or "[]" when there is none.
         */
        public ContentValues toContentValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("feed_id", feedId);
            values.put("comment_id", commentId);
            values.put("sender_id", userId == null ? "" : userId);
            values.put("comment", content);
            values.put("state", state);
            values.put("attachments", getAttachmentJson());
            values.put("create_date", regDatetime);
            values.put("update_date", updDatetime);
            return values;
        }

        String getAttachmentJson() {
            JSONArray array = new JSONArray();
            if (attachment != null) array.put(attachment.toJson());
            return array.toString();
        }

        /**
         * Takes the first image found and skips entries of other kinds. A non-object entry throws
         * and ends parsing, leaving no attachment.
         */
        void setAttachmentJson(String text) {
            attachment = null;
            if (TextUtils.isEmpty(text)) return;
            try {
                JSONArray array = new JSONArray(text);
                for (int i = 0; i < array.length(); i++) {
                    FeedAttachment item = FeedAttachment.fromJson(array.getJSONObject(i));
                    if (item instanceof FeedAttachImage) {
                        attachment = (FeedAttachImage) item;
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "comment attachments - " + e.getMessage());
            }
        }

        /** Copies the stored fields of another comment. */
        public void copyFrom(FeedComment src) {
            // Follows the same pattern as FeedItem.copyFrom: reset the remembered values, copy the
            // main names, clear the aliases, normalize. The attachment object is shared with the
            // source. syncState, syncType and progress are not copied, and type is recomputed by
            // normalize.
            src.normalize();
            resetAliases();
            id = itemId = localId = rowId = src.localRowId();
            commentId = src.commentId;
            feedId = src.feedId;
            userId = src.userId;
            userName = src.userName;
            userThumbUrl = src.userThumbUrl;
            regUserName = src.regUserName;
            content = src.content;
            state = src.state;
            regDatetime = src.regDatetime;
            updDatetime = src.updDatetime;
            attachment = src.attachment;
            previewText = src.previewText;
            authorId = senderId = null;
            authorName = displayName = null;
            avatarUrl = authorAvatar = userPhoto = null;
            status = 0;
            createdAt = createDate = createTime = 0;
            updateDate = version = 0;
            normalize();
        }

        /** Works out the plain text of the content (markup removed). */
        public CharSequence parseContent(String text) {
            // Empty text gives "" rather than null. If the tag parser throws a RuntimeException or
            // returns null, the raw text is used, so a comment always has some preview.
            if (TextUtils.isEmpty(text)) {
                previewText = "";
            } else {
                try {
                    previewText = new app.tags.TagParser().toClickableSpanned(text);
                } catch (RuntimeException e) {
                    previewText = text;
                }
                if (previewText == null) previewText = text;
            }
            return previewText;
        }

        public CharSequence getPreviewText() {
            // The preview is built lazily. setText clears it, so the next call parses again.
            if (previewText == null) parseContent(content);
            return previewText;
        }

        /**
         * Returns the markup-free preview, not the raw text; getText gives what is stored.
         */
        public CharSequence getContent() {
            return getPreviewText();
        }

        public String getText() {
            return content;
        }

        public void setText(String text) {
            content = text;
            previewText = null;
        }

        public void setTagText(String text) {
            setText(text);
        }

        /** A comment of only a photo (no text). */
        public boolean isPhotoOnly() {
            // True only for a comment with an image and empty text.
            return TextUtils.isEmpty(content) && attachment != null;
        }

        // --- The image

        public FeedAttachImage getImageAttachment() {
            // The getters below all return the same single image, or null.
            return attachment;
        }

        public FeedAttachImage getAttachImage() {
            return attachment;
        }

        public FeedAttachImage getImageAttach() {
            return attachment;
        }

        public FeedAttachImage getImage() {
            return attachment;
        }

        public FeedAttachImage firstImage() {
            return attachment;
        }

        public FeedAttachUpload getAttachment() {
            return attachment;
        }

        /**
         * Keeps type in step at once, and a null image removes the attachment. The owner is set
         * only if the image has none yet.
         */
        public void setImageAttachment(FeedAttachImage image) {
            attachment = image;
            type = image != null ? 1 : 0;
            if (image != null && image.ownerId == null) image.ownerId = commentId;
        }

        public void setImageAttach(FeedAttachImage image) {
            setImageAttachment(image);
        }

        public void setAttachImage(FeedAttachImage image) {
            setImageAttachment(image);
        }

        public void addImage(FeedAttachImage image) {
            setImageAttachment(image);
        }

        public boolean hasImage() {
            return attachment != null;
        }

        public boolean hasAttachImage() {
            return hasImage();
        }

        public boolean hasAttachment() {
            return hasImage();
        }

        // --- Persistence

        public boolean isSaved() {
            normalize();
            return hasLocalId();
        }

        /** The columns a server reply changes: ids, times and the image. */
        public ContentValues commentChanges() {
            // Like toContentValues without feed_id and sender_id, which stay as stored.
            normalize();
            ContentValues values = new ContentValues();
            values.put("comment_id", commentId);
            values.put("comment", content);
            values.put("state", state);
            values.put("attachments", getAttachmentJson());
            values.put("create_date", regDatetime);
            values.put("update_date", updDatetime);
            return values;
        }

        /** Writes the values to this comment's row (by local id, else by comment id). */
        public void saveComment(Context context, ContentValues values) {
            // Tries the local id first and the comment id second. A comment with neither is not
            // written, and nothing is inserted here.
            normalize();
            ContentResolver resolver = context.getContentResolver();
            if (hasLocalId()) {
                resolver.update(ContentUris.withAppendedId(CONTENT_URI, localRowId()), values, null, null);
            } else if (!TextUtils.isEmpty(commentId)) {
                resolver.update(keyUri("feedCommentMessageIdField", commentId), values, null, null);
            }
        }

        /** Inserts this comment, or updates its row when it is stored already. */
        public void save(Context context) {
            // Unlike FeedItem.save there is no lookup by comment id, so an unsaved comment is
            // always inserted.
            ContentValues values = toContentValues();
            if (hasLocalId()) {
                context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, localRowId()), values, null, null);
            } else {
                Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
                if (uri != null) id = itemId = localId = rowId = ContentUris.parseId(uri);
            }
        }

        /** Writes the given columns and applies known ones to this object. */
        public void update(Context context, ContentValues values) {
            // An unsaved comment is saved first so the local id exists. Only state, comment_id and
            // the two dates are copied back into fields.
            if (!hasLocalId()) save(context);
            context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, localRowId()), values, null, null);
            if (values.containsKey("state")) state = status = values.getAsInteger("state");
            if (values.containsKey("comment_id")) commentId = values.getAsString("comment_id");
            if (values.containsKey("create_date")) regDatetime = values.getAsLong("create_date");
            if (values.containsKey("update_date")) updDatetime = values.getAsLong("update_date");
            normalize();
        }

        public void updateState(Context context, int newState) {
            ContentValues values = new ContentValues();
            values.put("state", newState);
            state = status = newState;
            update(context, values);
        }

        @Override
        public void delete(Context context) {
            normalize();
            ContentResolver resolver = context.getContentResolver();
            if (hasLocalId()) {
                resolver.delete(ContentUris.withAppendedId(CONTENT_URI, localRowId()), null, null);
            } else if (!TextUtils.isEmpty(commentId)) {
                resolver.delete(keyUri("feedCommentMessageIdField", commentId), null, null);
            }
        }
    }

    /** The unsent comment of a feed, kept in TTT_DRAFT (type 1, parent_key the feed id). */
    public static class FeedDraft extends TTTalkContent {
        /**
         * Comment drafts (type 1) and chat drafts (type 2) share TTT_DRAFT. parent_key holds the
         * feed id or the room topic.
         */
        static final int TYPE_COMMENT = 1;
        public String feedId;
        /** The draft comment (its text and image). */
        public Object content;

        @Override
        protected Uri contentUri() {
            return tableUri("draft");
        }

        public long getId() {
            return id;
        }

        /**
         * Wraps the text and image in a new FeedComment. A null image leaves the draft without
         * one.
         */
        public void set(String feedId, String text, FeedAttachImage image) {
            this.feedId = feedId;
            FeedComment comment = new FeedComment();
            comment.feedId = feedId;
            comment.setText(text);
            comment.setImageAttachment(image);
            content = comment;
        }

        /**
         * message holds a small JSON object: the text under "content" and, when present, the
         * image's attachment JSON under "image". Content that is not a FeedComment stores "{}".
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("type", TYPE_COMMENT);
            values.put("parent_key", feedId);
            JSONObject json = new JSONObject();
            try {
                if (content instanceof FeedComment) {
                    FeedComment comment = (FeedComment) content;
                    json.put("content", comment.content);
                    if (comment.attachment != null) json.put("image", comment.attachment.toJson());
                }
            } catch (JSONException e) {
                Log.w(TAG, "draft - " + e.getMessage());
            }
            values.put("message", json.toString());
            return values;
        }

        /**
         * content is always a FeedComment after restore, even when the row has no message. A
         * message that is not JSON becomes the draft text as it is, and an image of another kind
         * is ignored.
         */
        @Override
        protected void restore(Cursor c) {
            super.restore(c);
            feedId = getString(c, "parent_key", feedId);
            String message = getString(c, "message", null);
            FeedComment comment = new FeedComment();
            comment.feedId = feedId;
            if (message != null) {
                try {
                    JSONObject json = new JSONObject(message);
                    comment.setText(json.optString("content", null));
                    JSONObject image = json.optJSONObject("image");
                    FeedAttachment attachment = image == null ? null : FeedAttachment.fromJson(image);
                    if (attachment instanceof FeedAttachImage) comment.setImageAttachment((FeedAttachImage) attachment);
                } catch (JSONException e) {
                    comment.setText(message);
                }
            }
            content = comment;
        }

        public void save(Context context) {
            // Always inserts a new row; update rewrites a known one. Repeated saves add rows, and
            // ContentStore.findDraft returns the newest by _id.
            Uri uri = context.getContentResolver().insert(contentUri(), toContentValues());
            if (uri != null) id = ContentUris.parseId(uri);
        }

        /** Rewrites the draft row with the given local id. */
        public void update(Context context, long rowId) {
            context.getContentResolver().update(ContentUris.withAppendedId(contentUri(), rowId), toContentValues(), null, null);
        }
    }

    // ==========================================================================================
    // Chat

    /**
     * A chat room row of TTT_CHATT_ROOM. The topic is "/chat/" + the server's room id; roomId is the
     * same value. Types: 10 group, 20 one-to-one, 30 several users, 40 one-to-one left, 50 counselling,
     * 51 counselling ended, 60 chatbot (shown only). Rooms also order a list: latest message first.
     */
    public static class ChatRoom extends TTTalkContent implements Comparator<ChatRoom> {
        /**
         * Topics are this prefix followed by the server room id; toRoomId adds it and roomIdFor
         * strips it.
         */
        static final String TOPIC_PREFIX = "/chat/";

        public long itemId = -1;
        public String topic;
        public String roomId;
        /**
         * type, roomType and status are one value: the room type.
         */
        public int type;
        public int roomType;
        public int status;
        /**
         * The creation time groups createdAt, openTime and createdTime. updateTime is separate and
         * stored in update_date.
         */
        public long createdAt;
        public long openTime;
        public long createdTime;
        public long updateTime;
        /** Summary and time of the latest message. */
        public String lastMessage;
        /**
         * lastTime comes from ROOM_SELECT's last_time subquery and is not stored in the room row.
         */
        public long lastTime;
        public long lastMessageTime;
        public String name;
        public String title;
        /**
         * Copied from the group on every normalize; 0 for rooms without a group.
         */
        public int color;
        /** For TTTalkDBProvider.applyChattRoomBatch: 0 new, 1 changed, 2 removed. */
        public int syncState;
        public int changeType;
        /**
         * Stored as a JSON array of user ids in the members column; restore looks each one up.
         */
        protected ArrayList<UserInfo> members = new ArrayList<UserInfo>();
        /**
         * Loaded on demand by getGroupInfo for type 10 rooms, or set by setGroup. It is not
         * stored.
         */
        protected GroupInfo group;
        /**
         * Defaults to the first member the first time getCreatorId is called.
         */
        protected String creatorId;

        @Override
        protected Uri contentUri() {
            return tableUri("chattRoom");
        }

        @Override
        protected long localRowId() {
            return pickId(itemId, id);
        }

        /**
         * color follows the group on each call, so a change to the group's color shows after the
         * next normalize.
         */
        public void normalize() {
            id = itemId = syncL("row", -1, itemId, id);
            topic = roomId = syncS("topic", topic, roomId);
            type = roomType = status = syncI("type", type, roomType, status);
            createdAt = openTime = createdTime = syncL("created", 0, createdAt, openTime, createdTime);
            lastTime = lastMessageTime = syncL("lastTime", 0, lastTime, lastMessageTime);
            name = title = syncS("name", name, title);
            syncState = changeType = syncI("sync", syncState, changeType);
            if (group != null) {
                group.normalize();
                color = group.color;
            }
        }

        /**
         * Every column is optional, as with the other entities. The summary of the newest message
         * is built with a message of the matching class, for example "[Photo]" for type 2, and
         * that message is not kept.
         */
        @Override
        protected void restore(Cursor c) {
            id = getLong(c, "_id", id);
            itemId = id;
            topic = getString(c, "topic", topic);
            type = getInt(c, "type", type);
            createdAt = getLong(c, "create_date", createdAt);
            updateTime = getLong(c, "update_date", updateTime);
            lastTime = getLong(c, "last_time", lastTime);
            // last_content and last_type come from ROOM_SELECT's subqueries. A room without
            // messages gets NULL, which leaves lastMessage as it was. The type falls back to 1
            // (text).
            String lastContent = getString(c, "last_content", null);
            if (lastContent != null) {
                ChatMessage last = ChatMessage.fromType(getInt(c, "last_type", 1));
                last.setContent(lastContent);
                lastMessage = last.getSummary();
            }
            // members is replaced only when the column holds text. Each stored id costs one user
            // query. An id with no stored user becomes a UserInfo holding just that id, so the
            // member count stays right.
            String memberText = getString(c, "members", null);
            normalize();
            if (memberText != null) {
                ContentStore store = ContentStore.getInstance();
                members = new ArrayList<UserInfo>();
                for (String userId : splitIds(memberText)) {
                    UserInfo user = store.getUser(userId);
                    if (user == null) {
                        user = new UserInfo();
                        user.userId = userId;
                        user.normalize();
                    }
                    members.add(user);
                }
            }
        }

        /**
         * Reads a JSON array of ids; text that is not JSON is split on commas instead. Example:
         * ["a","b"] and a,b both give a and b.
         */
        static String[] splitIds(String text) {
            if (TextUtils.isEmpty(text)) return new String[0];
            try {
                JSONArray array = new JSONArray(text);
                String[] ids = new String[array.length()];
                for (int i = 0; i < ids.length; i++) ids[i] = array.optString(i);
                return ids;
            } catch (JSONException e) {
                return text.split(",");
            }
        }

        /**
         * topic is never null; "" is written instead. members is written as a JSON array of the
         * members' user ids. name, lastTime and color are not stored.
         */
        public ContentValues toContentValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("topic", topic == null ? "" : topic);
            values.put("type", type);
            JSONArray ids = new JSONArray();
            for (UserInfo user : members) ids.put(user.userId);
            values.put("members", ids.toString());
            values.put("create_date", createdAt);
            values.put("update_date", updateTime);
            return values;
        }

        // --- Keys

        /** The topic of a server room id. */
        public static String toRoomId(String serverRoomId) {
            // Adds the prefix at most once: "123" and "/chat/123" both give "/chat/123". null
            // stays null.
            if (serverRoomId == null) return null;
            return serverRoomId.startsWith(TOPIC_PREFIX) ? serverRoomId : TOPIC_PREFIX + serverRoomId;
        }

        /** The topic of a group's room (group rooms use the group id as room id). */
        public static String topicFromId(String id) {
            return toRoomId(id);
        }

        /** The server room id of a topic; null when the topic is not a chat topic. */
        public static String roomIdFor(String topic) {
            // The reverse of toRoomId: "/chat/123" gives "123", and anything without the prefix
            // gives null.
            if (topic == null || !topic.startsWith(TOPIC_PREFIX)) return null;
            return topic.substring(TOPIC_PREFIX.length());
        }

        /**
         * getRoomKey, buildRoomKey and toKey all call roomIdFor, so they expect a full topic. A
         * value without the "/chat/" prefix gives null.
         */
        public static String getRoomKey(String topic) {
            return roomIdFor(topic);
        }

        public static String buildRoomKey(String roomId) {
            return roomIdFor(roomId);
        }

        public static String toKey(String roomId) {
            return roomIdFor(roomId);
        }

        /** The room number shown to the user. */
        public static String displayNumber(String topic) {
            // Falls back to the whole topic when it has no prefix.
            String id = roomIdFor(topic);
            return id != null ? id : topic;
        }

        /**
         * Addresses room rows by topic. More than one row can share a topic; see removeFrom, which
         * deletes a single row.
         */
        public static Uri uriForTopic(String topic) {
            return keyUri("chattRoomTopicField", topic);
        }

        public boolean matchesTopic(String other) {
            // An exact, case-sensitive comparison of full topics; a null topic matches nothing.
            normalize();
            return topic != null && topic.equals(other);
        }

        public boolean isSameRoom(String other) {
            return matchesTopic(other);
        }

        public boolean isSameTopic(String other) {
            return matchesTopic(other);
        }

        // --- Members

        public ArrayList<UserInfo> getMembers() {
            // The member getters hand out the live list.
            return members;
        }

        public ArrayList<UserInfo> getUsers() {
            return members;
        }

        public int getMemberCount() {
            return members.size();
        }

        public int getUserCount() {
            return members.size();
        }

        /**
         * Builds a new list, converting each user with UserInfo.of (objects that already are a
         * UserInfo are kept as they are) and dropping nulls. Unlike addMember, duplicates are not
         * removed here. Nothing is stored until syncMembers runs.
         */
        public void setMembers(List<? extends User> users) {
            ArrayList<UserInfo> list = new ArrayList<UserInfo>();
            if (users != null) {
                for (User user : users) {
                    if (user != null) list.add(UserInfo.of(user));
                }
            }
            members = list;
            normalize();
        }

        /**
         * Users already present by userId are skipped. A user with a null id is never found, so it
         * is always added.
         */
        public void addMember(User user) {
            UserInfo info = UserInfo.of(user);
            if (info != null && !hasMember(info)) members.add(info);
        }

        /** Adds the users not in the room yet and stores the member list. */
        public void addMembers(Context context, List<? extends User> users) {
            // Stores the whole member list afterwards, which happens only for a stored room.
            for (User user : users) addMember(user);
            syncMembers(context);
        }

        public boolean hasMember(User user) {
            return user != null && containsUser(user.userId);
        }

        public boolean containsUser(String userId) {
            if (userId == null) return false;
            for (UserInfo member : members) {
                if (userId.equals(member.userId)) return true;
            }
            return false;
        }

        /** Takes a member out of the room (the sender of a leave message). */
        public void setSender(String userId) {
            // Walks backwards so that removing an entry does not skip the next one. Every entry
            // with that id is removed. Nothing is written.
            if (userId == null) return;
            for (int i = members.size() - 1; i >= 0; i--) {
                if (userId.equals(members.get(i).userId)) members.remove(i);
            }
        }

        /** The member ids, sorted and joined: equal for rooms with the same members. */
        public String getMemberKey() {
            // Sorted, so member order does not matter: members b and a give "a,b". Null ids count
            // as "".
            ArrayList<String> ids = new ArrayList<String>();
            for (UserInfo member : members) ids.add(member.userId == null ? "" : member.userId);
            Collections.sort(ids);
            return TextUtils.join(",", ids);
        }

        /**
         * The first member's id is cached on the first call. An empty room gives null and caches
         * nothing.
         */
        public String getCreatorId() {
            if (creatorId == null && !members.isEmpty()) creatorId = members.get(0).userId;
            return creatorId;
        }

        /** Members that have not joined the chat yet (no app installed or chat not allowed). */
        public int getPendingCount() {
            // normalize runs for each member. A member counts when it lacks either the app or the
            // chat permission; for example, one member without the app and one with chat off give
            // 2.
            int count = 0;
            for (UserInfo member : members) {
                member.normalize();
                if (!member.appInstalled || !member.chattingAllowed) count++;
            }
            return count;
        }

        /** Stores the member list of this room. */
        public void syncMembers(Context context) {
            // Writes only the members column, addressed by topic. A room with no local row is
            // skipped.
            if (!isStored()) return;
            ContentValues values = new ContentValues();
            values.put("members", toContentValues().getAsString("members"));
            context.getContentResolver().update(uriForTopic(topic), values, null, null);
        }

        // --- The group of a group room

        public GroupInfo getGroupInfo() {
            // For group rooms, the group is looked up by the id inside the topic. A group that is
            // not found stays null and is looked up again on the next call.
            normalize();
            if (group == null && type == 10) {
                String groupId = roomIdFor(topic);
                if (groupId != null) group = ContentStore.getInstance().findGroup(groupId);
            }
            return group;
        }

        public GroupInfo getGroup() {
            return getGroupInfo();
        }

        /**
         * Also takes the group's color, and gives a room without a topic the group's topic.
         * Nothing is written.
         */
        public void setGroup(GroupInfo group) {
            this.group = group;
            if (group != null) {
                group.normalize();
                color = group.color;
                if (topic == null && roomId == null && group.groupId != null) topic = topicFromId(group.groupId);
            }
            normalize();
        }

        public void setGroupInfo(GroupInfo group) {
            setGroup(group);
        }

        /** Makes this the room of a group. */
        public void initFromGroup(Group group) {
            // A plain Group is copied field by field into a new GroupInfo; a GroupInfo, including
            // a GroupBatch, is used as it is. The room type becomes 10, and the room takes the
            // group's name only if it has none of its own.
            GroupInfo info;
            if (group instanceof GroupInfo) {
                info = (GroupInfo) group;
            } else {
                info = new GroupInfo();
                info.groupId = group.groupId;
                info.name = group.name;
                info.type = group.type;
                info.color = group.color;
                info.thumbUrl = group.thumbUrl;
                info.imageUrl = group.imageUrl;
                info.memberCount = group.memberCount;
                info.normalize();
            }
            setGroup(info);
            type = roomType = status = 10;
            if (TextUtils.isEmpty(name)) name = title = info.name;
        }

        // --- Names

        public void setName(String name) {
            // Sets both names at once, so the next normalize keeps the new value.
            this.name = name;
            this.title = name;
        }

        /** The room's name: its own, its group's, or its other members' names. */
        public String getDisplayName(Context context) {
            // Returns the room's own name, then the group's name (which may run a group query),
            // then the other members' names.
            normalize();
            if (!TextUtils.isEmpty(name)) return name;
            GroupInfo info = getGroupInfo();
            if (info != null && !TextUtils.isEmpty(info.name)) return info.name;
            return getRoomName();
        }

        public String getTitle(Context context) {
            return getDisplayName(context);
        }

        public String getTitle() {
            return getDisplayName(null);
        }

        /** The names of the members other than the current user. */
        public String getRoomName() {
            // The current user is recognized by e-mail and skipped only when the room has more
            // than one member, so a room holding only oneself still shows a name. Members without
            // a display name are left out, so the result can be "".
            String self = null;
            try {
                self = app.settings.AppConfig.DeviceInfo.getEmail();
            } catch (RuntimeException e) {
                // no signed-in user
            }
            ArrayList<String> names = new ArrayList<String>();
            for (UserInfo member : members) {
                if (members.size() > 1 && member.userId != null && member.userId.equals(self)) continue;
                String n = member.getDisplayName();
                if (!TextUtils.isEmpty(n)) names.add(n);
            }
            return TextUtils.join(", ", names);
        }

        /** Text a room search matches against: the room name and the members' names. */
        public String getSearchText() {
            // The room name followed by every member name, separated by spaces. For a room without
            // its own name the member names appear twice, which a contains-match tolerates.
            StringBuilder sb = new StringBuilder();
            String display = getDisplayName(null);
            if (display != null) sb.append(display);
            for (UserInfo member : members) {
                String n = member.getDisplayName();
                if (n != null) sb.append(' ').append(n);
            }
            return sb.toString();
        }

        // --- Persistence

        public boolean isStored() {
            normalize();
            return hasLocalId();
        }

        /** A stored row (another row may share its topic). */
        public boolean isDuplicate() {
            return isStored();
        }

        /** Stores the room (inserted, or updated by topic). */
        public void attach(Context context) {
            // Updates every row with this topic and inserts only when none matched. When the
            // update matched and this object has no local id, it takes the id of the oldest row
            // with the topic, since findRoomByTopic orders by _id.
            ContentValues values = toContentValues();
            ContentResolver resolver = context.getContentResolver();
            int rows = resolver.update(uriForTopic(topic), values, null, null);
            if (rows == 0) {
                Uri uri = resolver.insert(contentUri(), values);
                if (uri != null) id = itemId = ContentUris.parseId(uri);
            } else if (!hasLocalId()) {
                ChatRoom stored = ContentStore.getInstance().findRoomByTopic(topic);
                if (stored != null) id = itemId = stored.localRowId();
            }
        }

        /** Reads this room's row again. */
        public ChatRoom reload() {
            // Copies the row id, type, times and a non-empty member list from the stored row,
            // while name and lastTime stay as they are. resetAliases before normalize makes the
            // copied values win.
            normalize();
            ChatRoom stored = ContentStore.getInstance().findRoomByTopic(topic);
            if (stored != null) {
                id = itemId = stored.localRowId();
                type = roomType = status = stored.type;
                createdAt = openTime = createdTime = stored.createdAt;
                updateTime = stored.updateTime;
                if (!stored.members.isEmpty()) members = stored.members;
                resetAliases();
                normalize();
            }
            return this;
        }

        /** Changes the room type (for example a left one-to-one room back to 20) and stores it. */
        public void setStatus(Context context, int newType) {
            // The fields change even for an unstored room. The type column is written only when
            // the room is stored.
            type = roomType = status = newType;
            if (isStored()) {
                ContentValues values = new ContentValues();
                values.put("type", newType);
                context.getContentResolver().update(uriForTopic(topic), values, null, null);
            }
        }

        /** Deletes the room with its messages and read records. */
        @Override
        public void delete(Context context) {
            // Deletes by topic, so every row with the topic goes; removeFrom deletes a single row
            // instead.
            normalize();
            if (!TextUtils.isEmpty(topic)) {
                context.getContentResolver().delete(uriForTopic(topic), null, null);
            }
        }

        /** Deletes only this row (not others sharing the topic, nor the messages). */
        public void removeFrom(Context context) {
            // Deletes only this local row, so other rows with the same topic stay.
            if (hasLocalId()) {
                context.getContentResolver().delete(ContentUris.withAppendedId(contentUri(), localRowId()), null, null);
            }
        }

        /** Latest activity first. */
        @Override
        public int compare(ChatRoom a, ChatRoom b) {
            // A room's activity time is the later of its last message and its creation. The
            // arguments are swapped in Long.compare so newer rooms come first; rooms at 200 and
            // 100 sort 200, then 100. Any ChatRoom can serve as the comparator, and getAllRooms
            // uses a new, empty one.
            long ta = Math.max(a.lastTime, a.createdAt);
            long tb = Math.max(b.lastTime, b.createdAt);
            return Long.compare(tb, ta);
        }

        @Override
        public String toString() {
            return "ChatRoom{topic=" + topic + ", type=" + type + ", members=" + members.size() + "}";
        }
    }

    /** The chatbot screen's room. */
    public static class ChattRoom extends ChatRoom {
    }

    /**
     * A chat message row of TTT_CHATT. Content types (type, messageType, contentType): 1 text, 2
     * image, 3 video, 4 file. Send states (sendState, sendStatus, messageState): 0 sending, 1 sent,
     * 2 failed, 3 waiting for its upload.
     */
    public static class ChatMessage extends TTTalkContent {
        /**
         * Messages are addressed by this URI plus the local id, by chattMessageIdField plus the
         * server id, or by chattTopicField plus the topic.
         */
        public static final Uri CONTENT_URI = tableUri("chatt");

        public long localId = -1;
        public long rowId = -1;
        public String topic;
        public String roomId;
        public String messageId;
        public String messageKey;
        public String chatId;
        public String serverId;
        /**
         * Always reset to messageId by normalize.
         */
        public Object key;
        public int type;
        public int messageType;
        public int contentType;
        /** msg_type: 1 chat message; other values are room notices. */
        public int msgType;
        public int chatType;
        public String senderId;
        public String userId;
        public String sender;
        public String senderName;
        public String senderThumbUrl;
        public String senderImage;
        public String photoUrl;
        public String senderPhoto;
        public long timestamp;
        public long time;
        public long createdAt;
        public long timeStamp;
        public int sendState;
        public int sendStatus;
        public int messageState;
        public int state;
        /** 1 when the current user has read it (msg_read). */
        public int readState;
        /** 1 while unread. */
        public int unread;
        /** Members who have not read it (count). */
        public int unreadCount;
        public int readCount;
        /**
         * Set on restore by comparing the sender id with the current user, or forced on by
         * attachSender and prepare. direction is 1 for the current user's own messages.
         */
        public boolean isMine;
        public int direction;
        /**
         * True while a message waits for its upload, set by prepare and cleared by cancel. It is
         * not stored.
         */
        public boolean pending;
        public boolean visible = true;
        public int memberNo;
        public int senderNo;
        public String title;
        public String thumbnailUrl;
        /** The raw stored content. */
        protected String content;
        /**
         * Ordered and without duplicates; setReaders replaces the whole set.
         */
        protected final LinkedHashSet<String> readers = new LinkedHashSet<String>();

        @Override
        protected Uri contentUri() {
            return CONTENT_URI;
        }

        @Override
        protected long localRowId() {
            return pickId(id, localId, rowId);
        }

        /**
         * unread and readState are single names. They are synced only so that their values are
         * remembered like the others.
         */
        public void normalize() {
            id = localId = rowId = syncL("row", -1, id, localId, rowId);
            topic = roomId = syncS("topic", topic, roomId);
            messageId = messageKey = chatId = serverId = syncS("messageId", messageId, messageKey, chatId, serverId);
            key = messageId;
            type = messageType = contentType = syncI("type", type, messageType, contentType);
            msgType = chatType = syncI("msgType", msgType, chatType);
            senderId = userId = sender = syncS("sender", senderId, userId, sender);
            senderThumbUrl = senderImage = photoUrl = senderPhoto = syncS("photo", senderThumbUrl, senderImage, photoUrl, senderPhoto);
            timestamp = time = createdAt = timeStamp = syncL("time", 0, timestamp, time, createdAt, timeStamp);
            sendState = sendStatus = messageState = state = syncI("state", sendState, sendStatus, messageState, state);
            unread = syncI("unread", unread);
            readState = syncI("read", readState);
        }

        /**
         * Every column is optional except content_type, which fromCursor requires first.
         */
        @Override
        protected void restore(Cursor c) {
            id = getLong(c, "_id", id);
            topic = getString(c, "topic", topic);
            msgType = getInt(c, "msg_type", msgType);
            type = getInt(c, "content_type", type);
            messageId = getString(c, "msg_id", messageId);
            senderId = getString(c, "sender_id", senderId);
            timestamp = getLong(c, "msg_time", timestamp);
            unreadCount = getInt(c, "count", unreadCount);
            sendState = getInt(c, "msg_state", sendState);
            readState = getInt(c, "msg_read", readState);
            // unread is derived from msg_read (0 means unread) rather than stored.
            unread = readState == 0 ? 1 : 0;
            normalize();
            // setContent runs after normalize so the subclasses parse their JSON fields. The
            // sender's name and photo are then copied from the stored user on every read,
            // replacing what was there.
            setContent(getString(c, "content", content));
            if (senderId != null) {
                UserInfo user = ContentStore.getInstance().getUser(senderId);
                if (user != null) {
                    senderName = user.userName;
                    senderThumbUrl = user.thumbUrl;
                    normalize();
                }
            }
            // The sender is compared with the signed-in user's e-mail, which is what currentUserId
            // returns.
            isMine = senderId != null && senderId.equals(currentUserId());
            direction = isMine ? 1 : 0;
        }

        /**
         * Any RuntimeException from the settings lookup means no signed-in user and gives null.
         */
        static String currentUserId() {
            try {
                return app.settings.AppConfig.DeviceInfo.getEmail();
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * content comes from getContent, which the upload subclasses rebuild as JSON from their
         * fields.
         */
        public ContentValues toContentValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("topic", topic == null ? "" : topic);
            values.put("msg_type", msgType);
            values.put("content_type", type);
            values.put("msg_id", messageId);
            values.put("sender_id", senderId);
            values.put("content", getContent());
            values.put("msg_time", timestamp);
            values.put("count", unreadCount);
            values.put("msg_state", sendState);
            // msg_read is 0 while unread is 1. Otherwise it is 1 if the message was read or sent
            // by the current user. Example: unread 0, readState 0 and isMine true give 1.
            values.put("msg_read", unread == 1 ? 0 : (readState != 0 || isMine ? 1 : 0));
            return values;
        }

        /** Builds an empty message of the class for a content type. */
        public static ChatMessage fromType(int contentType) {
            // 2, 3 and 4 select the photo, video and file classes. Every other value, including 0
            // and unknown numbers, gives a text message.
            ChatMessage message;
            switch (contentType) {
                case 2:
                    message = new ChattPhoto();
                    break;
                case 3:
                    message = new ChattVideo();
                    break;
                case 4:
                    message = new ChattFile();
                    break;
                default:
                    message = new ChattText();
                    break;
            }
            // Content type 0 is stored as 1 (text). Other unknown values keep their number even
            // though they use the text class.
            message.type = contentType == 0 ? 1 : contentType;
            return message;
        }

        // --- URIs

        public static Uri getContentUri(String messageId) {
            // Addresses messages by server message id. uriFor and topicUri address a whole room by
            // topic, and messageUri addresses one local row.
            return keyUri("chattMessageIdField", messageId);
        }

        public static Uri uriFor(String topic) {
            return keyUri("chattTopicField", topic);
        }

        public static Uri topicUri(String topic) {
            return uriFor(topic);
        }

        public static Uri messageUri(long localId) {
            return ContentUris.withAppendedId(CONTENT_URI, localId);
        }

        // --- Content

        /** Stores the raw content; subclasses read their fields from it. */
        public void setContent(String content) {
            // The base class keeps the raw text as it is. Subclasses override this to parse their
            // fields from it.
            this.content = content;
            normalize();
        }

        /** The raw content to store. */
        public String getContent() {
            return content;
        }

        public String getText() {
            return content;
        }

        public String getMessage() {
            return getSummary();
        }

        /** One line for lists and notifications: the text, or the kind of attachment. */
        public String getSummary() {
            // Attachment messages give a fixed label regardless of their caption. Text has line
            // breaks turned into spaces so it fits on one line, and null text gives "". Example:
            // "hi\nthere" becomes "hi there".
            normalize();
            switch (type) {
                case 2:
                    return "[Photo]";
                case 3:
                    return "[Video]";
                case 4:
                    return "[File]";
                default:
                    String text = getText();
                    return text == null ? "" : text.replace('\n', ' ');
            }
        }

        // --- Readers (members to count as readers of a sent message)

        public void setReaders(Collection<String> ids) {
            readers.clear();
            if (ids != null) readers.addAll(ids);
        }

        public String[] getReaderIds() {
            return readers.toArray(new String[0]);
        }

        // --- State

        public void setSendState(int value) {
            sendState = sendStatus = messageState = state = value;
        }

        /**
         * Whether sending it again goes through the upload (a message carrying a file); a failed
         * text message is published again as it is.
         */
        public boolean isRetryable() {
            return this instanceof ChatUploadMessage;
        }

        /** Stops a message waiting to be sent: it is marked failed. */
        public void cancel() {
            // Marks the message failed (state 2) in memory only; nothing is written.
            pending = false;
            setSendState(2);
        }

        /** Fills the sender's name and photo with the current user's. */
        public void attachSender(Context context) {
            // The sender defaults to the current user only when none is set. isMine and direction
            // are set on whatever the sender id is. The name and photo are copied only when the
            // user is stored, and nothing is written.
            normalize();
            if (senderId == null) senderId = userId = sender = currentUserId();
            isMine = true;
            direction = 1;
            UserInfo user = ContentStore.getInstance().getUser(senderId);
            if (user != null) {
                senderName = user.userName;
                senderThumbUrl = user.thumbUrl;
            }
            normalize();
        }

        public boolean isStored() {
            normalize();
            return hasLocalId();
        }

        /** Stores the message unless a row with its message id exists; takes that row's id then. */
        public void attach(Context context) {
            // Deduplicates by server message id: an existing row lends its id and nothing is
            // written, so a message that arrives twice is stored once. A message without an id is
            // always inserted.
            normalize();
            ContentResolver resolver = context.getContentResolver();
            if (!TextUtils.isEmpty(messageId)) {
                long stored = ContentStore.getInstance().findMessageRowId(messageId);
                if (stored > 0) {
                    id = localId = rowId = stored;
                    return;
                }
            }
            Uri uri = resolver.insert(CONTENT_URI, toContentValues());
            if (uri != null) id = localId = rowId = ContentUris.parseId(uri);
        }

        /** Writes this message's row (inserting it when it is not stored). */
        public void save(Context context) {
            // Updates by local id when stored and inserts otherwise. Unlike attach, it does not
            // look for an existing row with the same message id.
            if (isStored()) {
                context.getContentResolver().update(messageUri(localRowId()), toContentValues(), null, null);
            } else {
                Uri uri = context.getContentResolver().insert(CONTENT_URI, toContentValues());
                if (uri != null) id = localId = rowId = ContentUris.parseId(uri);
            }
        }

        /** Deletes the message and its read records. */
        @Override
        public void delete(Context context) {
            // Tries the server id first and the local id second.
            normalize();
            if (!TextUtils.isEmpty(messageId)) {
                context.getContentResolver().delete(getContentUri(messageId), null, null);
            } else if (hasLocalId()) {
                context.getContentResolver().delete(messageUri(localRowId()), null, null);
            }
        }

        @Override
        public String toString() {
            return "ChatMessage{topic=" + topic + ", messageId=" + messageId + ", type=" + type + "}";
        }
    }

    /** A message of the chatbot screen (every stored message is one). */
    public static class ChattMessage extends ChatMessage {
        public static Uri getContentUri(String messageId) {
            return ChatMessage.getContentUri(messageId);
        }
    }

    /** A text message; also orders messages by time (oldest first). */
    public static class OutgoingMessage extends ChattMessage implements Comparator<ChatMessage> {
        public String text;
        /** The text as shown (for example with a search word highlighted). */
        public CharSequence spannedText;

        /**
         * Starts as content type 1. fromCursor builds text rows as ChattText, a subclass of this
         * class.
         */
        public OutgoingMessage() {
            type = messageType = contentType = 1;
        }

        /**
         * text and spannedText follow the raw content. spannedText can later be replaced with a
         * highlighted version.
         */
        @Override
        public void setContent(String content) {
            super.setContent(content);
            text = content;
            spannedText = content;
        }

        /**
         * text wins over content, so assigning text directly changes what toContentValues stores.
         */
        @Override
        public String getContent() {
            return text != null ? text : content;
        }

        @Override
        public String getText() {
            return text;
        }

        /**
         * Oldest first by timestamp, then by local id, so messages in the same millisecond keep
         * their insertion order. Both messages are normalized, which writes their alias fields.
         */
        @Override
        public int compare(ChatMessage a, ChatMessage b) {
            a.normalize();
            b.normalize();
            int result = Long.compare(a.timestamp, b.timestamp);
            if (result != 0) return result;
            return Long.compare(a.localRowId(), b.localRowId());
        }
    }

    /**
     * The class fromType builds for text messages and for unknown content types.
     */
    public static class ChattText extends OutgoingMessage {
        public CharSequence highlightedText;
    }

    /** A message with an attachment being uploaded; upload listeners get these. */
    public static class UploadEvent extends ChattMessage {
        /**
         * Kept in memory only; it is not stored.
         */
        protected int uploadProgress;
    }

    public static class ChattUpload extends UploadEvent {
        public int getProgress() {
            return uploadProgress;
        }

        public void setProgress(int progress) {
            uploadProgress = progress;
        }

        /** Whether this message still waits for its upload. */
        public boolean isUploadType() {
            // pending covers a message being prepared in this process. State 3 covers one read
            // back from the table, where pending is not stored.
            normalize();
            return pending || sendState == 3;
        }
    }

    /**
     * A message carrying a file (image, video or other file). Its content is JSON: fileId, fileName,
     * fileSize, url, thumbUrl, width, height and text.
     */
    public static class ChatUploadMessage extends ChattUpload {
        public String fileId;
        public String fileName;
        public long fileSize;
        public String url;
        public String thumbUrl;
        public int width;
        public int height;
        /** The local file: the picked one of an upload, or the downloaded copy. */
        public String filePath;
        public String localPath;
        public String caption;
        public String text;

        /**
         * Adds the path and text groups on top of the base groups.
         */
        @Override
        public void normalize() {
            super.normalize();
            filePath = localPath = syncS("path", filePath, localPath);
            caption = text = syncS("text", caption, text);
        }

        /**
         * super.setContent stores the raw text and normalizes before the JSON is parsed.
         * parseContent then sets each pair of aliases together.
         */
        @Override
        public void setContent(String content) {
            super.setContent(content);
            parseContent(content);
        }

        /** Reads the attachment fields from stored content. */
        public void parseContent(String content) {
            // Keys missing from the JSON keep the current values, because each optX call falls
            // back to the field. An empty string leaves everything as it is.
            if (TextUtils.isEmpty(content)) return;
            try {
                JSONObject json = new JSONObject(content);
                fileId = json.optString("fileId", fileId);
                fileName = json.optString("fileName", fileName);
                fileSize = json.optLong("fileSize", fileSize);
                url = json.optString("url", url);
                thumbUrl = json.optString("thumbUrl", thumbUrl);
                width = json.optInt("width", width);
                height = json.optInt("height", height);
                String t = json.optString("text", null);
                if (t != null) caption = text = t;
                String local = json.optString("localPath", null);
                if (local != null) filePath = localPath = local;
            } catch (JSONException e) {
                // Content that is not JSON is taken as the caption, so plain text in a file
                // message still shows.
                caption = text = content;
            }
        }

        @Override
        public String getContent() {
            normalize();
            JSONObject json = new JSONObject();
            try {
                json.put("fileId", fileId);
                json.put("fileName", fileName);
                json.put("fileSize", fileSize);
                json.put("url", url);
                json.put("thumbUrl", thumbUrl);
                json.put("width", width);
                json.put("height", height);
                json.put("text", text);
                json.put("localPath", localPath);
            } catch (JSONException e) {
                return content;
            }
            return json.toString();
        }

        @Override
        public String getText() {
            normalize();
            return text;
        }

        public boolean hasText() {
            normalize();
            return !TextUtils.isEmpty(text);
        }

        /** Stores the message as waiting for its upload. */
        public void prepare(Context context) {
            // Marks a new upload. State 0 becomes 3 (waiting for upload), a missing msgType
            // becomes 1 (chat message), and the row is saved. Other states, such as 2 after a
            // failure, are kept.
            normalize();
            pending = true;
            if (sendState == 0) setSendState(3);
            isMine = true;
            direction = 1;
            if (msgType == 0) msgType = chatType = 1;
            save(context);
        }

        public boolean isUpload() {
            return isUploadType();
        }

        public int getUploadProgress() {
            return getProgress();
        }

        public void setUploadProgress(int progress) {
            setProgress(progress);
        }

        /**
         * normalize runs first, so a path set only as filePath is returned too.
         */
        public String getLocalPath() {
            normalize();
            return localPath;
        }

        /**
         * Sets both names together, so the next normalize keeps the new path.
         */
        public void setLocalPath(String path) {
            filePath = localPath = path;
        }

        /**
         * Checks the file on disk, so a path whose file has since been deleted does not count.
         */
        public boolean isDownloaded() {
            normalize();
            return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
        }

        /** Key of the image in caches: the server file, else the local file. */
        public String getImageKey() {
            // Stays stable once the upload has produced a file id; before that, the local path is
            // the key.
            normalize();
            return !TextUtils.isEmpty(fileId) ? fileId : localPath;
        }

        /**
         * Passes server paths through ServerApis.resolveUrl; null stays null.
         */
        String resolved(String value) {
            return value == null ? null : app.http.ServerApis.resolveUrl(value);
        }
    }

    /** A message with an image; images show in the photo viewer. */
    public static class ImageMessage extends ChatUploadMessage implements ImageViewer.PhotoItem {
        /**
         * Starts as content type 2; fromCursor builds photo rows as ChattPhoto, a subclass of this
         * class.
         */
        public ImageMessage() {
            type = messageType = contentType = 2;
        }

        /** The image: the local file until it is uploaded, then the server image. */
        public String getImageUrl() {
            // The local path is used until the message has a server url, the same rule as
            // FeedAttachImage.getUrl.
            normalize();
            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(localPath)) return localPath;
            return resolved(url);
        }

        /**
         * The server message id, or null until the message is sent.
         */
        @Override
        public String getId() {
            normalize();
            return messageId;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        /**
         * Uses the resolved thumbnail when there is one, otherwise the full image or the local
         * file.
         */
        @Override
        public String getThumbnailUrl() {
            normalize();
            if (!TextUtils.isEmpty(thumbUrl)) return resolved(thumbUrl);
            return getImageUrl();
        }

        /**
         * The sender name, as filled from the user table by restore or attachSender.
         */
        @Override
        public String getUserName() {
            return senderName;
        }

        @Override
        public long getCreateTime() {
            normalize();
            return timestamp;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }

    public static class ChatImageMessage extends ImageMessage {
    }

    /**
     * The class fromType builds for content type 2.
     */
    public static class ChattPhoto extends ChatImageMessage {
    }

    public static class ChatVideoMessage extends ChatUploadMessage {
        /** The picked thumbnail of a video being uploaded. */
        public String thumbnailPath;

        public ChatVideoMessage() {
            type = messageType = contentType = 3;
        }

        /**
         * Reads thumbnailPath on top of the base fields. Plain-text content has none, so the
         * current value stays.
         */
        @Override
        public void parseContent(String content) {
            super.parseContent(content);
            if (TextUtils.isEmpty(content)) return;
            try {
                thumbnailPath = new JSONObject(content).optString("thumbnailPath", thumbnailPath);
            } catch (JSONException e) {
                // plain text content has no thumbnail
            }
        }

        /**
         * Parses the base JSON again to add thumbnailPath. If the base returned raw content that
         * is not JSON, that content is returned unchanged.
         */
        @Override
        public String getContent() {
            String json = super.getContent();
            try {
                JSONObject object = new JSONObject(json);
                object.put("thumbnailPath", thumbnailPath);
                return object.toString();
            } catch (JSONException e) {
                return json;
            }
        }

        /** The local video file, else the video on the server. */
        public String getVideoPath() {
            // Prefers the local file, whereas getVideoUrl prefers the server URL when both exist.
            return TextUtils.isEmpty(getLocalPath()) ? resolved(url) : localPath;
        }

        /** The video itself. */
        public String getVideoUrl() {
            normalize();
            if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(localPath)) return localPath;
            return resolved(url);
        }

        /** The still image of the video. */
        public String getThumbnailUrl() {
            // Returns the resolved server thumbnail, else the picked local thumbnail, else null.
            if (!TextUtils.isEmpty(thumbUrl)) return resolved(thumbUrl);
            return thumbnailPath;
        }
    }

    /**
     * The class fromType builds for content type 3.
     */
    public static class ChattVideo extends ChatVideoMessage {
    }

    public static class ChatFileMessage extends ChatUploadMessage {
        /** 0 not downloaded, 1 downloading, 2 downloaded, 3 failed. */
        public int downloadStatus;
        /**
         * A copy of the caption, taken whenever the content is parsed.
         */
        public String previewText;

        public ChatFileMessage() {
            type = messageType = contentType = 4;
        }

        /**
         * The caption becomes the preview text after the base fields are read.
         */
        @Override
        public void parseContent(String content) {
            super.parseContent(content);
            previewText = text;
        }

        /** A plain text file (shown in the app instead of opened elsewhere). */
        public boolean isTextFile() {
            // The extension check ignores case: "A.TXT" counts, while "a.txt.zip" does not.
            return fileName != null && fileName.toLowerCase(Locale.ROOT).endsWith(".txt");
        }

        /** A text file sent in place of a long message: it shows its preview text. */
        public boolean isPreviewGroup() {
            // A text file only counts as a preview when it also carries preview text.
            return isTextFile() && !TextUtils.isEmpty(previewText);
        }

        public boolean isPreview() {
            return isPreviewGroup();
        }

        /**
         * Either the file exists at the local path, or the status says downloaded (2); the status
         * alone counts even if the file has since been removed.
         */
        @Override
        public boolean isDownloaded() {
            return super.isDownloaded() || downloadStatus == 2;
        }
    }

    /**
     * The class fromType builds for content type 4.
     */
    public static class ChattFile extends ChatFileMessage {
        public String downloadPath;

        /**
         * downloadPath is filled from localPath only while it is null.
         */
        @Override
        public void normalize() {
            super.normalize();
            if (downloadPath == null) downloadPath = localPath;
        }
    }

    /** File data of a chat image to upload. */
    public static class ChatImage extends TTTalkContent {
        /**
         * Plain holders of upload data, with no table, restore or normalize.
         */
        public int imageWidth;
        public int imageHeight;
        public String fileName;
        public String imagePath;
    }

    /** File data of a chat video to upload. */
    public static class ChatVideo extends TTTalkContent {
        public int videoWidth;
        public int videoHeight;
        public String fileName;
        public String filePath;
        public String thumbPath;
    }

    /** File data of a chat file to upload; contentType is the media type ("10" file, "20" image, "30" video). */
    public static class ChatUpload extends TTTalkContent {
        public String contentType;
        public int width;
        public int height;
        public String fileName;
        public String filePath;
    }

    /** The unsent text of a chat room, kept in TTT_DRAFT (type 2, parent_key the topic). */
    public static class ChatDraft extends TTTalkContent {
        /**
         * Chat drafts share TTT_DRAFT with feed comment drafts (type 1), and parent_key holds the
         * room topic.
         */
        static final int TYPE_CHAT = 2;
        public String topic;
        /** The draft as a text message. */
        public ChatMessage message;

        @Override
        protected Uri contentUri() {
            return tableUri("draft");
        }

        public long getId() {
            return id;
        }

        /**
         * The text is held as a new OutgoingMessage for the topic.
         */
        public void setDraft(String topic, String text) {
            this.topic = topic;
            OutgoingMessage draft = new OutgoingMessage();
            draft.topic = topic;
            draft.setContent(text);
            message = draft;
        }

        /**
         * Unlike FeedDraft, message holds the plain text, not JSON. A draft without a message
         * stores NULL.
         */
        ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("type", TYPE_CHAT);
            values.put("parent_key", topic);
            values.put("message", message == null ? null : message.getContent());
            return values;
        }

        /**
         * parent_key and message rebuild the draft through setDraft.
         */
        @Override
        protected void restore(Cursor c) {
            super.restore(c);
            setDraft(getString(c, "parent_key", topic), getString(c, "message", null));
        }

        /**
         * Always inserts a new row and records its id.
         */
        public void insert(Context context) {
            Uri uri = context.getContentResolver().insert(contentUri(), toContentValues());
            if (uri != null) id = ContentUris.parseId(uri);
        }

        /**
         * Updates the known row and inserts otherwise, so saving repeatedly on one object keeps a
         * single row.
         */
        public void save(Context context) {
            if (hasLocalId()) update(context, id);
            else insert(context);
        }

        public void update(Context context, long rowId) {
            context.getContentResolver().update(ContentUris.withAppendedId(contentUri(), rowId), toContentValues(), null, null);
        }
    }

    /** Reports each message loadMessages reads: its index and local id. */
    public interface MessageCallback {
        void onMessage(int index, long id);
    }

    // ==========================================================================================
    // Notifications and notices

    /**
     * A notification row of TTT_NOTIFICATION. Types: 1, 2, 15 feeds, 3 comments, 4 notices, 5 polls,
     * 8, 9, 17 group requests and invitations. States: 0 none, 1 waiting for an answer, 2 accepted,
     * 3 refused. The stored message is the JSON the notification came as (see fromMessage).
     */
    public static class Notification extends TTTalkContent {
        public static final Uri CONTENT_URI = tableUri("notification");

        /**
         * The push message's id. ContentStore.hasArrived and findContent(pushId) use it to find a
         * push that is already stored.
         */
        public String pushId;
        public int type;
        /**
         * Together with type, this key addresses a row that has no local id, in update and delete.
         * buildPayload also uses it as the fallback id of the payload.
         */
        public String idKey;
        public String key;
        public int state;
        public boolean read;
        public boolean isRead;
        /** Deleted on the server (push_state). */
        public boolean deleted;
        /**
         * pushed is an alias of deleted, not a separate flag.
         */
        public boolean pushed;
        /** 1 when an arrival updates an existing item. */
        public int operation;
        public int category;
        public long time;
        public long timestamp;
        public long createdAt;
        /**
         * The sender. readMessage first sets it to the owner e-mail, and the JSON may replace it.
         */
        public String userId;
        public String owner;
        public String userName;
        public String title;
        public String message;
        public String alertText;
        public String thumbnailUrl;
        public String thumbUrl;
        /** What it is about: a FeedItem, FeedComment, Notice, Poll or GroupRequest. */
        public Object payload;
        public Object data;
        /**
         * A pending join request. normalize turns it into a GroupRequest payload when there is
         * none.
         */
        public GroupAccept accept;
        /** The shown text, kept once built. */
        public Spanned spannedText;
        /** The JSON the notification came as. */
        protected String source;

        @Override
        protected Uri contentUri() {
            return CONTENT_URI;
        }

        /**
         * payload and data are not synced like the other names. payload wins, data fills it only
         * when payload is null, and data is then set to payload.
         */
        public void normalize() {
            idKey = key = syncS("idKey", idKey, key);
            read = isRead = syncB("read", read, isRead);
            deleted = pushed = syncB("deleted", deleted, pushed);
            time = timestamp = createdAt = syncL("time", 0, time, timestamp, createdAt);
            userId = owner = syncS("userId", userId, owner);
            thumbnailUrl = thumbUrl = syncS("thumb", thumbnailUrl, thumbUrl);
            if (payload == null && data != null) payload = data;
            if (payload == null && accept != null) {
                GroupRequest request = new GroupRequest();
                request.groupId = accept.groupId;
                request.userId = accept.userId;
                request.groupName = accept.title;
                payload = request;
            }
            data = payload;
            // A type 8 notification with an accept and no state becomes state 1 (waiting for an
            // answer).
            if (type == 8 && accept != null && state == 0) state = 1;
        }

        /** Reads a notification message: a JSON object (see the class comment), or plain text. */
        void readMessage(ContentStore store, String ownerEmail, String text, long when) {
            // The owner e-mail is the starting sender and the arrival time is the time; a JSON
            // body may replace the sender but never the time. Text that is not JSON becomes the
            // message. The sender's name and photo come from the stored user only if still empty.
            source = text;
            time = when;
            userId = ownerEmail;
            JSONObject json = null;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                message = text;
            }
            if (json != null) readJson(json);
            if (store != null && !TextUtils.isEmpty(userId)) {
                UserInfo user = store.getUser(userId);
                if (user != null) {
                    if (TextUtils.isEmpty(userName)) userName = user.userName;
                    if (TextUtils.isEmpty(thumbnailUrl)) thumbnailUrl = user.thumbUrl;
                }
            }
            normalize();
        }

        void readJson(JSONObject json) {
            // type comes from "type", then "eventType", else stays as it is. idKey falls back from
            // "idKey" to "id".
            type = json.optInt("type", json.optInt("eventType", type));
            idKey = json.optString("idKey", json.optString("id", idKey));
            // An empty or missing userId keeps the current sender.
            String uid = json.optString("userId", null);
            if (!TextUtils.isEmpty(uid)) userId = uid;
            userName = json.optString("userName", userName);
            title = json.optString("title", title);
            // "text" is preferred over "message".
            message = json.optString("text", json.optString("message", message));
            alertText = json.optString("alert", alertText);
            state = json.optInt("state", state);
            operation = json.optInt("op", operation);
            category = json.optInt("category", category);
            thumbnailUrl = json.optString("thumbUrl", thumbnailUrl);
            // A missing data object is read as an empty one, so a payload is still built from the
            // notification's own fields.
            JSONObject d = json.optJSONObject("data");
            if (d == null) d = new JSONObject();
            payload = buildPayload(d);
        }

        /**
         * Builds the object the notification is about from its data object, using this
         * notification's fields as fallbacks, so type and the text fields must be set first.
         * Example: a type 1 push with data {"feedId":"f9"} gives a FeedItem with feedId f9 and the
         * notification text as its content.
         */
        Object buildPayload(JSONObject d) {
            switch (type) {
                case 1:
                case 2:
                case 15: {
                    FeedItem feed = new FeedItem();
                    feed.feedId = d.optString("feedId", idKey);
                    // Type 2 notifications become channel feeds (feedType 1) unless the data says
                    // otherwise, while types 1 and 15 default to 0.
                    feed.feedType = d.optInt("feedType", type == 2 ? 1 : 0);
                    feed.feedTitle = d.optString("feedTitle", null);
                    feed.feedContent = d.optString("feedContent", message);
                    feed.registerUserId = d.optString("regUserId", userId);
                    feed.groupId = d.optString("grpId", null);
                    // startDate and endDate fill startTime and endTime, and normalize derives the
                    // day keys from them.
                    feed.startTime = d.optLong("startDate");
                    feed.endTime = d.optLong("endDate");
                    if (!TextUtils.isEmpty(feed.groupId)) {
                        // the group the feed went to, whose alarm settings then apply
                        FeedRecipient group = new FeedRecipient();
                        group.type = 10;
                        group.groupId = feed.groupId;
                        group.normalize();
                        feed.recipients.add(group);
                    }
                    feed.normalize();
                    return feed;
                }
                case 3: {
                    FeedComment comment = new FeedComment();
                    comment.feedId = d.optString("feedId", null);
                    // The comment id comes from feedCmntId, else from the notification's idKey.
                    comment.commentId = d.optString("feedCmntId", idKey);
                    comment.content = d.optString("commentContent", message);
                    comment.userId = userId;
                    comment.normalize();
                    return comment;
                }
                case 4: {
                    Notice notice = new Notice();
                    // Notice uses its String id field here, not the base row id.
                    notice.id = d.optString("notiMsgId", idKey);
                    notice.title = d.optString("notiTitle", title);
                    notice.summary = d.optString("notiMessage", message);
                    notice.senderId = userId;
                    notice.senderName = userName;
                    notice.issueTime = time;
                    notice.normalize();
                    return notice;
                }
                case 5: {
                    Poll poll = new Poll();
                    poll.pollId = d.optString("pollId", idKey);
                    poll.title = d.optString("pollTitle", title);
                    poll.question = d.optString("pollContent", message);
                    poll.senderId = userId;
                    poll.senderName = userName;
                    poll.normalize();
                    return poll;
                }
                // Types 8, 9 and 17 all give a GroupRequest, with the group named by the data's
                // grpId or else idKey.
                case 8:
                case 9:
                case 17: {
                    GroupRequest request = new GroupRequest();
                    request.groupId = d.optString("grpId", idKey);
                    request.userId = d.optString("userId", userId);
                    request.groupName = d.optString("grpName", title);
                    return request;
                }
                // Other types have no payload, so shouldSave keeps them only when they carry a
                // message.
                default:
                    return null;
            }
        }

        /** A notification of a type with its data as JSON (for example a group request). */
        public static Notification2 create(String pushId, int type, String dataJson) {
            // Builds without readJson: the given JSON is treated as the data object itself, so its
            // top-level fields feed buildPayload directly. Text that is not JSON becomes the
            // message. No normalize runs here.
            Notification2 notification = new Notification2();
            notification.pushId = pushId;
            notification.type = type;
            notification.source = dataJson;
            if (!TextUtils.isEmpty(dataJson)) {
                try {
                    notification.payload = notification.buildPayload(new JSONObject(dataJson));
                } catch (JSONException e) {
                    notification.message = dataJson;
                }
            }
            return notification;
        }

        /**
         * time comes from create_date, and deleted comes from push_state, where nonzero means
         * deleted.
         */
        @Override
        protected void restore(Cursor c) {
            super.restore(c);
            pushId = getString(c, "push_id", pushId);
            deleted = getInt(c, "push_state", 0) != 0;
            userId = getString(c, "sender_id", userId);
            type = getInt(c, "type", type);
            idKey = getString(c, "id_key", idKey);
            state = getInt(c, "state", state);
            read = getBool(c, "read", read);
            time = getLong(c, "create_date", time);
            String stored = getString(c, "message", null);
            if (stored != null) {
                source = stored;
                try {
                    // The type, id_key and state columns are authoritative. The stored JSON is
                    // read for the text fields and payload, and then those three values are put
                    // back.
                    int savedType = type;
                    String savedKey = idKey;
                    int savedState = state;
                    readJson(new JSONObject(stored));
                    type = savedType;
                    idKey = savedKey;
                    state = savedState;
                    if (payload == null) payload = buildPayload(new JSONObject());
                } catch (JSONException e) {
                    message = stored;
                    payload = buildPayload(new JSONObject());
                }
            }
            normalize();
            // The user lookup runs only when the name or photo is missing, so rows that already
            // carry both make no extra query.
            if (!TextUtils.isEmpty(userId) && (TextUtils.isEmpty(userName) || TextUtils.isEmpty(thumbnailUrl))) {
                UserInfo user = ContentStore.getInstance().getUser(userId);
                if (user != null) {
                    if (TextUtils.isEmpty(userName)) userName = user.userName;
                    if (TextUtils.isEmpty(thumbnailUrl)) thumbnailUrl = user.thumbUrl;
                    normalize();
                }
            }
        }

        /** The row values of this notification. */
        public ContentValues toValues() {
            normalize();
            ContentValues values = new ContentValues();
            values.put("push_id", pushId);
            values.put("push_state", deleted ? 1 : 0);
            values.put("sender_id", userId);
            values.put("type", type);
            values.put("id_key", idKey);
            values.put("message", storedMessage());
            values.put("state", state);
            values.put("read", read ? 1 : 0);
            values.put("create_date", time);
            return values;
        }

        /**
         * Starts from the JSON the notification came as, so keys this class does not know,
         * including data, are kept; the known fields are then overwritten with their current
         * values. Null fields drop their keys, since put with null removes. A plain-text source
         * starts from an empty object.
         */
        String storedMessage() {
            JSONObject json;
            try {
                json = source != null ? new JSONObject(source) : new JSONObject();
            } catch (JSONException e) {
                json = new JSONObject();
            }
            try {
                json.put("type", type);
                json.put("idKey", idKey);
                json.put("userId", userId);
                json.put("userName", userName);
                json.put("title", title);
                json.put("text", message);
                json.put("alert", alertText);
                json.put("thumbUrl", thumbnailUrl);
                json.put("category", category);
                // An accept adds a data object only when none exists yet.
                if (accept != null && !json.has("data")) {
                    JSONObject d = new JSONObject();
                    d.put("grpId", accept.groupId);
                    d.put("userId", accept.userId);
                    d.put("grpName", accept.title);
                    json.put("data", d);
                }
            } catch (JSONException e) {
                Log.w(TAG, "notification - " + e.getMessage());
            }
            return json.toString();
        }

        public boolean isFromUser(String id) {
            normalize();
            return id != null && id.equals(userId);
        }

        /** Worth keeping: not deleted on the server and about something. */
        public boolean shouldSave(Context context) {
            // A notification deleted on the server is never kept. Otherwise it needs a payload or
            // message text, so a notification of an unknown type with empty text is dropped.
            normalize();
            return !deleted && (payload != null || !TextUtils.isEmpty(message));
        }

        /** Everything but a group request waiting for an answer can be removed. */
        public boolean isRemovable() {
            // Only a type 8 request still waiting for an answer (state 1) has to stay. Type 9 and
            // 17 requests can be removed in any state.
            return !(type == 8 && state == 1);
        }

        /**
         * Returns the title, else the sender's name, else "".
         */
        public String getTitle(Resources res) {
            normalize();
            if (!TextUtils.isEmpty(title)) return title;
            return userName == null ? "" : userName;
        }

        /**
         * alertText, when set, wins over the built text.
         */
        public String getSummary(Resources res) {
            normalize();
            if (!TextUtils.isEmpty(alertText)) return alertText;
            return buildText(res);
        }

        /** The notification text: its message, or the title of what it is about. */
        public String buildText(Resources res) {
            // The notification's own message comes first, then a text from the payload. For feeds
            // it reads feed.title and feed.text, the aliases that normalize fills from feedTitle
            // and feedContent.
            normalize();
            if (!TextUtils.isEmpty(message)) return message;
            if (payload instanceof FeedItem) {
                FeedItem feed = (FeedItem) payload;
                return TextUtils.isEmpty(feed.title) ? (feed.text == null ? "" : feed.text) : feed.title;
            }
            if (payload instanceof FeedComment) return ((FeedComment) payload).getText();
            if (payload instanceof Notice) return ((Notice) payload).title;
            if (payload instanceof Poll) return ((Poll) payload).title;
            if (payload instanceof GroupRequest) return ((GroupRequest) payload).groupName;
            return title == null ? "" : title;
        }

        /** The sender's name in bold, then the text. */
        public Spanned buildSpanned(Resources res) {
            normalize();
            String text = buildText(res);
            String name = userName == null ? "" : userName;
            // Both parts are HTML-escaped before fromHtml, so a name or text containing < or &
            // shows literally instead of as markup.
            return Html.fromHtml("<b>" + TextUtils.htmlEncode(name) + "</b> " + TextUtils.htmlEncode(text == null ? "" : text));
        }

        /** Inserts the notification, or rewrites its row when stored. */
        public void save(Context context) {
            // Rewrites by local id when stored, otherwise inserts and records the new id.
            ContentValues values = toValues();
            if (hasLocalId()) {
                context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
            } else {
                Uri uri = context.getContentResolver().insert(CONTENT_URI, values);
                if (uri != null) id = ContentUris.parseId(uri);
            }
        }

        public void setState(Context context, int newState) {
            state = newState;
            ContentValues values = new ContentValues();
            values.put("state", newState);
            update(context, values);
        }

        public void markRead(Context context) {
            read = isRead = true;
            ContentValues values = new ContentValues();
            values.put("read", 1);
            update(context, values);
        }

        public void markAsRead(Context context) {
            markRead(context);
        }

        /**
         * Uses the local id first. Without one, every row with the same type and id_key is
         * updated; with neither, nothing is written.
         */
        private void update(Context context, ContentValues values) {
            if (hasLocalId()) {
                context.getContentResolver().update(ContentUris.withAppendedId(CONTENT_URI, id), values, null, null);
            } else if (!TextUtils.isEmpty(idKey)) {
                context.getContentResolver().update(CONTENT_URI, values, "type=? AND id_key=?",
                        new String[]{Integer.toString(type), idKey});
            }
        }

        /**
         * Without a local id, the row is addressed by a notificationIdField path carrying the type
         * and the encoded key. Example: type 8 and key "g1/u2" give notificationIdField/8/g1%2Fu2.
         */
        @Override
        public void delete(Context context) {
            if (hasLocalId()) {
                context.getContentResolver().delete(ContentUris.withAppendedId(CONTENT_URI, id), null, null);
            } else if (!TextUtils.isEmpty(idKey)) {
                context.getContentResolver().delete(
                        Uri.withAppendedPath(BASE_URI, "notificationIdField/" + type + "/" + Uri.encode(idKey)), null, null);
            }
        }
    }

    public static class Notification2 extends Notification {
        /** Fills this notification from a message (see {@link Notification}) and returns it. */
        public Notification2 fromMessage(ContentStore store, String ownerEmail, String message, long when) {
            // A fluent form of readMessage. The notification queries in ContentStore build this
            // class.
            readMessage(store, ownerEmail, message, when);
            return this;
        }
    }

    /** Reports whether loadNotifications put group requests waiting for an answer on top. */
    public interface ReadCallback {
        void onReadState(boolean pending);
    }

    /** A notice of the notice list. */
    public static class Notice extends TTTalkContent {
        /** The notice id; hides the base row id. */
        public String id;
        /**
         * id and noticeId are one value, as are the two sender-name fields and the two time
         * fields.
         */
        public String noticeId;
        public String senderId;
        public String senderName;
        public String sender;
        public String title;
        public String summary;
        public long issueTime;
        public long time;
        public int readCount;
        public boolean read;
        public int fileCount;

        public void normalize() {
            id = noticeId = syncS("id", id, noticeId);
            senderName = sender = syncS("sender", senderName, sender);
            issueTime = time = syncL("time", 0, issueTime, time);
        }

        /**
         * Returns the count as given, not the size of NoticeDetail's attachment list.
         */
        public int getAttachCount() {
            return fileCount;
        }

        @Override
        public String toString() {
            normalize();
            return title;
        }
    }

    /** A notice with its text and attachments. */
    public static class NoticeDetail extends Notice {
        public String message;
        public String content;
        /** The text is HTML. */
        public boolean html;
        public boolean isRaw;
        public long createdTime;
        protected final ArrayList<AttachmentInfo> attachments = new ArrayList<AttachmentInfo>();

        @Override
        public void normalize() {
            // before super, which syncs the same "time" group without createdTime
            issueTime = time = createdTime = syncL("time", 0, issueTime, time, createdTime);
            super.normalize();
            // message and content form one value, and html and isRaw form one flag.
            message = content = syncS("message", message, content);
            html = isRaw = syncB("html", html, isRaw);
        }

        public void addAttachment(AttachmentInfo info) {
            attachments.add(info);
        }

        public boolean hasAttachments() {
            return !attachments.isEmpty();
        }

        /**
         * Normalizes each attachment before handing out the live list.
         */
        public ArrayList<AttachmentInfo> getAttachments() {
            for (AttachmentInfo info : attachments) info.normalize();
            return attachments;
        }

        /** A file attached to a notice. */
        public static class AttachmentInfo extends TTTalkContent {
            public String id;
            public String uniqueId;
            public String name;
            public String fileName;
            public long size;
            public long fileSize;
            public String url;

            /**
             * Each pair of id, name and size fields is one value.
             */
            public void normalize() {
                id = uniqueId = syncS("id", id, uniqueId);
                name = fileName = syncS("name", name, fileName);
                size = fileSize = syncL("size", 0, size, fileSize);
            }
        }
    }

    // ==========================================================================================
    // Polls

    /**
     * A poll and its items. States (state, status, voteState): 1 open and not voted, 2 closed with
     * results, 3, 4 and 5 voted or finished (see PollDetailFragment). Item types: 1 VS (two options),
     * 2 subjective (text answer), 3 objective (choice of options).
     */
    public static class Poll extends TTTalkContent implements android.os.Parcelable {
        /** The poll id; hides the base row id. */
        public String id;
        public String pollId;
        public String title;
        public String content;
        public String question;
        public int state;
        public int status;
        public int voteState;
        public boolean isVoted;
        public boolean voted;
        public boolean joined;
        /**
         * Turned on by normalize when the sender is the signed-in user. normalize never turns it
         * back off.
         */
        public boolean isMyPoll;
        public String senderId;
        public String userId;
        public String senderName;
        public String userName;
        public String signature;
        public String senderPhoto;
        public String userPhoto;
        public String avatarUrl;
        public long startTime;
        public long startDatetime;
        public long endTime;
        public long endDatetime;
        public long endDateTime;
        public int electorCount;
        public int joinCount;
        /**
         * Not synced. It travels through the parcel as 1/0.
         */
        public boolean shareDisabled;
        protected final ArrayList<PollItem> items = new ArrayList<PollItem>();

        /**
         * title has no alias. isMyPoll is compared against the current user's e-mail, which is
         * looked up on every normalize.
         */
        public void normalize() {
            id = pollId = syncS("id", id, pollId);
            content = question = syncS("content", content, question);
            state = status = voteState = syncI("state", state, status, voteState);
            isVoted = voted = joined = syncB("voted", isVoted, voted, joined);
            senderId = userId = syncS("sender", senderId, userId);
            senderName = userName = signature = syncS("senderName", senderName, userName, signature);
            senderPhoto = userPhoto = avatarUrl = syncS("senderPhoto", senderPhoto, userPhoto, avatarUrl);
            startTime = startDatetime = syncL("start", 0, startTime, startDatetime);
            endTime = endDatetime = endDateTime = syncL("end", 0, endTime, endDatetime, endDateTime);
            if (!isMyPoll && senderId != null && senderId.equals(ChatMessage.currentUserId())) isMyPoll = true;
        }

        /**
         * Normalizes the item first so its name and photo aliases agree. Items are not
         * deduplicated by number.
         */
        public void addItem(PollItem item) {
            item.normalize();
            items.add(item);
            normalize();
        }

        public ArrayList<PollItem> getItems() {
            return items;
        }

        /** The item with a number, or null. */
        public PollItem findItem(int itemNo) {
            // Returns the first item with the number, or null when there is none.
            for (PollItem item : items) {
                if (item.itemNo == itemNo) return item;
            }
            return null;
        }

        /** A poll without items to show. */
        public boolean isHidden() {
            return items.isEmpty();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes a fixed field order that createFromParcel reads back in the same order. Items are
         * not parcelled, so a poll from a parcel has no items and isHidden is true.
         */
        @Override
        public void writeToParcel(android.os.Parcel out, int flags) {
            normalize();
            out.writeString(pollId);
            out.writeString(title);
            out.writeString(content);
            out.writeInt(state);
            out.writeInt(isVoted ? 1 : 0);
            out.writeInt(isMyPoll ? 1 : 0);
            out.writeString(senderId);
            out.writeString(senderName);
            out.writeString(senderPhoto);
            out.writeLong(startTime);
            out.writeLong(endTime);
            out.writeInt(electorCount);
            out.writeInt(joinCount);
            out.writeInt(shareDisabled ? 1 : 0);
        }

        /**
         * Reads the fields in the order writeToParcel wrote them. normalize then fills the aliases
         * and may turn isMyPoll on from the sender id.
         */
        public static final android.os.Parcelable.Creator<Poll> CREATOR = new android.os.Parcelable.Creator<Poll>() {
            @Override
            public Poll createFromParcel(android.os.Parcel in) {
                Poll poll = new Poll();
                poll.pollId = in.readString();
                poll.title = in.readString();
                poll.content = in.readString();
                poll.state = in.readInt();
                poll.isVoted = in.readInt() != 0;
                poll.isMyPoll = in.readInt() != 0;
                poll.senderId = in.readString();
                poll.senderName = in.readString();
                poll.senderPhoto = in.readString();
                poll.startTime = in.readLong();
                poll.endTime = in.readLong();
                poll.electorCount = in.readInt();
                poll.joinCount = in.readInt();
                poll.shareDisabled = in.readInt() != 0;
                poll.normalize();
                return poll;
            }

            @Override
            public Poll[] newArray(int size) {
                return new Poll[size];
            }
        };

        /** An option to vote for (compose side: its text and whether it is picked). */
        public static class OptionChoice extends TTTalkContent {
            public String content;
            public boolean selected;
            public int voteCount;
            public int votePercent;
            /**
             * OptionChoice holds the compose-side names. PollOption aliases them, so a single
             * object serves both the compose and the result screens.
             */
            public int optNumber;
        }

        /** An option of a VS or objective item with its result. */
        public static class PollOption extends OptionChoice {
            public int optNo;
            public String optContent;
            public String label;
            public boolean checked;
            public int answerCount;
            public int answerRate;
            public int percent;
            public String thumbUrl;
            public String photoUrl;

            /**
             * Joins optNumber, content, selected, voteCount and votePercent from OptionChoice with
             * the result-side names.
             */
            public void normalize() {
                optNo = optNumber = syncI("optNo", optNo, optNumber);
                content = optContent = label = syncS("content", content, optContent, label);
                checked = selected = syncB("checked", checked, selected);
                answerCount = voteCount = syncI("count", answerCount, voteCount);
                answerRate = percent = votePercent = syncI("rate", answerRate, percent, votePercent);
                thumbUrl = photoUrl = syncS("photo", thumbUrl, photoUrl);
            }
        }

        /** One item of a poll. */
        public static abstract class PollItem extends TTTalkContent {
            public int itemNo;
            public String itemName;
            public String title;
            public String thumbUrl;
            public String photoUrl;

            /**
             * The item name and photo each form one group.
             */
            public void normalize() {
                itemName = title = syncS("name", itemName, title);
                thumbUrl = photoUrl = syncS("photo", thumbUrl, photoUrl);
            }

            /** 1 VS, 2 subjective, 3 objective. */
            public abstract int getType();
        }

        /** An item with options (a VS item: two options). */
        public static class PollQuestion extends PollItem {
            protected final ArrayList<PollOption> options = new ArrayList<PollOption>();

            @Override
            public int getType() {
                return 1;
            }

            public void addOption(PollOption option) {
                options.add(option);
            }

            /**
             * Normalizes every option on each call and returns the live list.
             */
            public ArrayList<PollOption> getOptions() {
                for (PollOption option : options) option.normalize();
                return options;
            }

            public PollOption findOption(int optNo) {
                for (PollOption option : options) {
                    option.normalize();
                    if (option.optNo == optNo) return option;
                }
                return null;
            }

            /**
             * The left option is the first and the right the second. A VS item with fewer options
             * gives null.
             */
            public PollOption leftOption() {
                return options.isEmpty() ? null : getOptions().get(0);
            }

            public PollOption rightOption() {
                return options.size() < 2 ? null : getOptions().get(1);
            }

            public PollOption getLeftOption() {
                return leftOption();
            }

            public PollOption getRightOption() {
                return rightOption();
            }

            /** Picks the option at an index (0 left, 1 right); the others are unpicked. */
            public void vote(int index) {
                // Sets checked and selected on every option, so exactly the option at the index is
                // picked. An index outside the list unpicks them all.
                List<PollOption> list = getOptions();
                for (int i = 0; i < list.size(); i++) {
                    PollOption option = list.get(i);
                    option.checked = option.selected = (i == index);
                }
            }

            /** (item number, picked option number), or null when nothing is picked. */
            public Pair<Integer, Integer> getVsAnswer() {
                // Reports the first picked option as (itemNo, optNo); for example, item 3 with
                // option 2 picked gives (3, 2).
                for (PollOption option : getOptions()) {
                    if (option.selected) return new Pair<Integer, Integer>(itemNo, option.optNo);
                }
                return null;
            }
        }

        /** A compose-side VS item. */
        public static class VsQuestion extends PollQuestion {
        }

        /** An objective item: a choice among options. */
        public static class PollChoiceItem extends PollQuestion {
            @Override
            public int getType() {
                return 3;
            }
        }

        /** An objective item being answered: single choice, or several options (choiceTitle). */
        public static class ObjectiveQuestion extends PollChoiceItem {
            /** Several options may be picked (server item type "CM"). */
            public boolean choiceTitle;
            /**
             * An alias of choiceTitle in the "multiple" group.
             */
            public boolean commentType;

            @Override
            public void normalize() {
                super.normalize();
                choiceTitle = commentType = syncB("multiple", choiceTitle, commentType);
            }

            /** Picks or unpicks an option; in a single choice picking one unpicks the others. */
            public void selectOption(int optNo, boolean select) {
                // In a single choice, picking one option unpicks all others, and unpicking never
                // touches them. When several are allowed, each option toggles on its own. Example:
                // single choice with options 1 and 2, picking 2 after 1 leaves only 2.
                normalize();
                for (PollOption option : getOptions()) {
                    if (option.optNo == optNo) {
                        option.checked = option.selected = select;
                    } else if (select && !choiceTitle) {
                        option.checked = option.selected = false;
                    }
                }
            }
        }

        public static class PollObjectiveItem extends ObjectiveQuestion {
            /**
             * (item number, answer) or null when nothing is picked. The answer is the picked option
             * number, or for several options their numbers joined by commas.
             */
            public Pair<Integer, Object> getObjectiveAnswer() {
                // For several choices the answer is a String such as "1,3", in option order. For a
                // single choice it is an Integer holding the first picked number.
                normalize();
                ArrayList<String> picked = new ArrayList<String>();
                Integer single = null;
                for (PollOption option : getOptions()) {
                    if (option.selected) {
                        picked.add(Integer.toString(option.optNo));
                        if (single == null) single = option.optNo;
                    }
                }
                if (picked.isEmpty()) return null;
                // Example: with options 1 and 3 picked, choiceTitle set gives (itemNo, "1,3"), and
                // choiceTitle unset gives (itemNo, 1).
                return new Pair<Integer, Object>(itemNo, choiceTitle ? TextUtils.join(",", picked) : single);
            }

            /** Whether the results are of a choice of several options. */
            public boolean getResultTitle() {
                normalize();
                return choiceTitle;
            }
        }

        /** An objective item as the poll detail response reads it. */
        public static class PollSelectItem extends PollObjectiveItem {
        }

        /** A subjective item as its result screen sees it: its title, number and answers. */
        public static class PollInfo extends PollItem {
            public int type;
            protected final ArrayList<String> answers = new ArrayList<String>();

            @Override
            public void normalize() {
                super.normalize();
                type = itemNo;
            }

            @Override
            public int getType() {
                return 2;
            }

            public ArrayList<String> getChoices() {
                return answers;
            }
        }

        /** A subjective item: the user's answer and the answers given. */
        public static class PollTextItem extends PollInfo {
            public String answer;

            public void addAnswer(String text) {
                answers.add(text);
            }
        }

        public static class SubjectiveQuestion extends PollTextItem {
        }

        public static class PollSubjectiveItem extends SubjectiveQuestion {
        }

        public static class PollAnswerItem extends PollSubjectiveItem {
        }
    }

    // ==========================================================================================
    // Channels, menus and small items

    /** A channel row of TTT_CHANNEL, with its notification settings (TTT_GROUP_ALARM). */
    public static class Channel extends TTTalkContent implements Serializable {
        private static final long serialVersionUID = 1L;
        /** The channel id; hides the base row id. */
        public String id;
        public String channelId;
        public String name;
        public String department;
        public String thumbnailUrl;
        public String photoUrl;
        /** 10 public, 20 private, 30 fixed subscription. */
        public int type;
        /** 0 closed, 1 open. */
        public int state;
        public int status;
        public int order;
        public boolean subscribed;
        public boolean commentEnabled = true;
        public boolean online;
        protected transient GroupSettings settings;

        public void normalize() {
            id = channelId = syncS("id", id, channelId);
            state = status = syncI("state", state, status);
        }

        @Override
        protected void restore(Cursor c) {
            channelId = getString(c, "channel_id", channelId);
            name = getString(c, "channel_name", name);
            thumbnailUrl = getString(c, "thumb_url", thumbnailUrl);
            photoUrl = getString(c, "image_url", photoUrl);
            if (photoUrl == null) photoUrl = thumbnailUrl;
            type = getInt(c, "type", type);
            state = getInt(c, "state", state);
            order = getInt(c, "channel_order", order);
            subscribed = getBool(c, "subscribed", subscribed);
            commentEnabled = getBool(c, "enable_cmnt", commentEnabled);
            normalize();
        }

        public static Uri getUri(String channelId) {
            return keyUri("channelIdField", channelId);
        }

        public void setSubscribed(Context context, boolean value) {
            normalize();
            subscribed = value;
            ContentValues values = new ContentValues();
            values.put("subscribed", value ? 1 : 0);
            context.getContentResolver().update(getUri(id), values, null, null);
        }

        /** Whether the notification settings are loaded. */
        public boolean isLoaded() {
            return settings != null;
        }

        public void load(Context context) {
            normalize();
            settings = GroupOption.load(context, id);
        }

        public int getFlags() {
            return settings == null ? GroupOption.DEFAULT_FLAGS : settings.getFlags();
        }

        public void setFlags(int flags) {
            settingsFor().setFlags(flags);
            settings.save(appContext());
        }

        public String getRingtone() {
            return settings == null ? null : settings.getRingtone();
        }

        public void setRingtone(String uri) {
            settingsFor().setRingtone(uri);
            settings.save(appContext());
        }

        private GroupSettings settingsFor() {
            if (settings == null) {
                normalize();
                settings = GroupOption.load(appContext(), id);
            }
            return settings;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A custom menu (link or notice board) of TTT_EXTEND_MENU. */
    public static class ExtendMenu extends TTTalkContent {
        /** The menu code; hides the base row id. */
        public String id;
        public String token;
        public String name;
        public String title;
        public String link;
        public String url;
        /** How the link opens, a number as text (for example "30" any app viewing the link). */
        public String linkType;
        public String pageSizeText;
        public String downloadUrl;
        /** 10 notice board, 20 link. */
        public int type;
        public int order;
        public String userId;

        /**
         * A side-menu row (SlidingMenuFragment) carries the menu code in userId (the notice category
         * of a type 10 menu), the link in token and the fallback address in url, as the tenant's
         * menu rows do.
         */
        public void normalize() {
            id = userId = syncS("id", id, userId);
            name = title = syncS("name", name, title);
            link = token = syncS("link", link, token);
            url = downloadUrl = syncS("url", url, downloadUrl);
            linkType = pageSizeText = syncS("linkType", linkType, pageSizeText);
        }

        @Override
        protected void restore(Cursor c) {
            id = getString(c, "menu_code", id);
            name = getString(c, "menu_name", name);
            link = getString(c, "link_text", link);
            linkType = getString(c, "link_type", linkType);
            downloadUrl = getString(c, "download_url", downloadUrl);
            type = getInt(c, "menu_type", type);
            order = getInt(c, "extend_menu_order", order);
            normalize();
        }

        public static Uri contentUri(String menuCode) {
            return keyUri("extendMenuCodeField", menuCode);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A chatbot of the room list. */
    public static class ChatbotItem extends TTTalkContent {
        public int botSeq;
        public String botId;
        public String name;
        public String imageUrl;
        public String thumbUrl;

        public ChatbotItem parse(JSONObject json) {
            botSeq = json.optInt("botSeq", json.optInt("seq"));
            botId = json.optString("botId", null);
            id = json.optLong("id", botSeq);
            name = json.optString("botName", json.optString("name", null));
            imageUrl = json.optString("imageUrl", null);
            thumbUrl = json.optString("thumbUrl", imageUrl);
            return this;
        }
    }

    /** An entry of the chatbot menu: 1 opens its sub menu, 2 shows its message, 3 goes back. */
    public static class BotMenuItem extends TTTalkContent {
        public String menuName;
        public int menuType;
        public String message;
        public JSONArray subMenu;
        public ArrayList<BotMenuItem> parentMenu;

        public BotMenuItem parse(JSONObject json) {
            menuName = json.optString("menuName", null);
            menuType = json.optInt("menuType", 1);
            message = json.optString("message", null);
            subMenu = json.optJSONArray("subMenu");
            if (subMenu == null) subMenu = new JSONArray();
            return this;
        }
    }

    /** A file picked for the dashboard upload. */
    public static class UploadItem extends TTTalkContent {
        /** Media type as text: "10" file, "20" image, "30" video. */
        public String type;
        public String name;
        public long size;
        public String path;
        public int width;
        public int height;

        /** The chat upload that ServerApis.uploadChatFile sends for this item. */
        public ChatUpload toChatUpload() {
            ChatUpload upload = new ChatUpload();
            upload.contentType = type;
            upload.fileName = name;
            upload.filePath = path;
            upload.width = width;
            upload.height = height;
            return upload;
        }
    }

    /** A place of the map search. */
    public static class PlaceItem extends TTTalkContent {
        public String placeId;
        public String name;
        public String address;

        @Override
        public String toString() {
            return name;
        }
    }

    /** A place the autocomplete suggests: main text (name) and secondary text (address). */
    public static class PlaceSuggestion extends PlaceItem {
        public PlaceSuggestion(String placeId, String mainText, String secondaryText) {
            this.placeId = placeId;
            this.name = mainText;
            this.address = secondaryText;
        }

        public PlaceSuggestion() {
        }
    }

    /** An address-book contact to invite by e-mail; contacts are equal when their e-mails are. */
    public static class Contact extends TTTalkContent {
        private int contactId;
        private String name;
        private String email;
        private String photoUri;

        public int getContactId() {
            return contactId;
        }

        public void setContactId(int contactId) {
            this.contactId = contactId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getPhotoUri() {
            return photoUri;
        }

        public void setPhotoUri(String photoUri) {
            this.photoUri = photoUri;
        }

        /** The text shown for the contact: the name, else the e-mail. */
        public String getDisplayName() {
            if (!TextUtils.isEmpty(name)) return name;
            return email == null ? "" : email;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Contact)) return false;
            String a = email == null ? null : email.trim().toLowerCase(Locale.ROOT);
            String b = ((Contact) other).email == null ? null : ((Contact) other).email.trim().toLowerCase(Locale.ROOT);
            return TextUtils.equals(a, b);
        }

        @Override
        public int hashCode() {
            return email == null ? 0 : email.trim().toLowerCase(Locale.ROOT).hashCode();
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    /** An item of a loaded list (sync progress). */
    public static class ListItem extends TTTalkContent {
    }

    /** A file of a loaded file list. */
    public static class FileInfo extends TTTalkContent {
    }

    // ==========================================================================================
    // The store

    /**
     * Reads and writes the app's rows through {@link TTTalkDBProvider}. Its queries hand the
     * provider a full SQL statement as the selection (the provider runs it as a raw query). One
     * instance serves the app.
     */
    public static class ContentStore {
        static final int PAGE_SIZE = 50;
        private static volatile ContentStore instance;

        protected ContentStore() {
        }

        public static ContentStore getInstance() {
            if (instance == null) {
                synchronized (ContentStore.class) {
                    if (instance == null) instance = new ContentStore();
                }
            }
            return instance;
        }

        public static ContentStore instance() {
            return getInstance();
        }

        public static ContentStore get() {
            return getInstance();
        }

        // --- Plumbing

        ContentResolver resolver() {
            return appContext().getContentResolver();
        }

        /** Runs a SELECT through the provider. */
        public Cursor query(String sql, String... args) {
            return resolver().query(BASE_URI, null, sql, args, null);
        }

        <T extends TTTalkContent> ArrayList<T> list(Class<T> type, String sql, String... args) {
            ArrayList<T> result = new ArrayList<T>();
            Cursor c = query(sql, args);
            if (c == null) return result;
            try {
                while (c.moveToNext()) result.add(fromCursor(c, type));
            } finally {
                c.close();
            }
            return result;
        }

        <T extends TTTalkContent> T first(Class<T> type, String sql, String... args) {
            Cursor c = query(sql, args);
            if (c == null) return null;
            try {
                return c.moveToFirst() ? fromCursor(c, type) : null;
            } finally {
                c.close();
            }
        }

        long longValue(long def, String sql, String... args) {
            Cursor c = query(sql, args);
            if (c == null) return def;
            try {
                return (c.moveToFirst() && !c.isNull(0)) ? c.getLong(0) : def;
            } finally {
                c.close();
            }
        }

        ArrayList<Long> ids(String sql, String... args) {
            ArrayList<Long> result = new ArrayList<Long>();
            Cursor c = query(sql, args);
            if (c == null) return result;
            try {
                while (c.moveToNext()) result.add(c.getLong(0));
            } finally {
                c.close();
            }
            return result;
        }

        static String like(String text) {
            String escaped = (text == null ? "" : text).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            return "%" + escaped + "%";
        }

        static String prefix(String text) {
            String escaped = (text == null ? "" : text).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            return escaped + "%";
        }

        static String self() {
            String id = ChatMessage.currentUserId();
            return id == null ? "" : id;
        }

        /** Forgets what the store keeps for the signed-in user (it keeps nothing beyond the rows). */
        public void reset() {
            // Rows live in the provider's database, which logout deletes; nothing is held here.
        }

        // --- Users

        public UserInfo findUser(String userId) {
            if (TextUtils.isEmpty(userId)) return null;
            return first(UserInfo.class, "SELECT * FROM " + TTT_USER + " WHERE user_id=?", userId);
        }

        public UserInfo getUser(String userId) {
            return findUser(userId);
        }

        public UserInfo getUserInfo(String userId) {
            return findUser(userId);
        }

        public UserInfo getUserById(String userId) {
            return findUser(userId);
        }

        /** The stored user, or a user with only the id when there is none. */
        public UserInfo getProfile(String userId) {
            UserInfo user = findUser(userId);
            if (user == null) {
                user = new UserInfo();
                user.userId = userId;
                user.normalize();
            }
            return user;
        }

        public boolean hasUserInfo(String userId) {
            return !TextUtils.isEmpty(userId)
                    && longValue(0, "SELECT COUNT(_id) FROM " + TTT_USER + " WHERE user_id=?", userId) > 0;
        }

        /** Whether the id belongs to a stored user of the organization. */
        public boolean isMember(String userId) {
            return hasUserInfo(userId);
        }

        static final String USER_ORDER = " ORDER BY user_sort, user_name";

        public ArrayList<UserInfo> getUsers() {
            return list(UserInfo.class, "SELECT * FROM " + TTT_USER + USER_ORDER);
        }

        /** The stored users among the ids, in the order of the ids. */
        public ArrayList<UserInfo> getUsers(Collection<String> userIds) {
            ArrayList<UserInfo> result = new ArrayList<UserInfo>();
            if (userIds == null) return result;
            for (String userId : userIds) {
                UserInfo user = findUser(userId);
                if (user != null) result.add(user);
            }
            return result;
        }

        public Cursor queryUsers() {
            return query("SELECT * FROM " + TTT_USER + USER_ORDER);
        }

        /** Users but the current one. */
        public Cursor loadUsers(String currentUserId) {
            return query("SELECT * FROM " + TTT_USER + " WHERE user_id<>?" + USER_ORDER,
                    currentUserId == null ? "" : currentUserId);
        }

        /** Users whose name or department contains the text, optionally without the current user. */
        public Cursor searchUsers(String text, boolean excludeSelf) {
            String sql = "SELECT * FROM " + TTT_USER + " WHERE (user_name LIKE ? ESCAPE '\\' OR dept_name LIKE ? ESCAPE '\\')";
            if (excludeSelf) return query(sql + " AND user_id<>?" + USER_ORDER, like(text), like(text), self());
            return query(sql + USER_ORDER, like(text), like(text));
        }

        public Cursor filterUsers(String text, boolean excludeSelf) {
            return searchUsers(text, excludeSelf);
        }

        /** Users for a mention: names starting with the text, optionally without the current user. */
        public Cursor searchMembers(String text, boolean includeSelf) {
            String sql = "SELECT * FROM " + TTT_USER + " WHERE (user_name LIKE ? ESCAPE '\\' OR user_id LIKE ? ESCAPE '\\')";
            if (includeSelf) return query(sql + USER_ORDER, prefix(text), prefix(text));
            return query(sql + " AND user_id<>?" + USER_ORDER, prefix(text), prefix(text), self());
        }

        // --- Recipients (users and groups in one list)

        static final String USER_RECIPIENTS = "SELECT _id, user_id AS recipient_id, 0 AS type, user_name AS name,"
                + " NULL AS subtitle, dept_name AS detail, thumb_url AS photo_url, user_sort AS sort_key FROM " + TTT_USER;
        static final String GROUP_RECIPIENTS = "SELECT -_id AS _id, group_id AS recipient_id, group_type AS type, group_name AS name,"
                + " NULL AS subtitle, NULL AS detail, thumb_url AS photo_url, group_order AS sort_key FROM " + TTT_GROUP;
        static final String RECIPIENT_ORDER = " ORDER BY type DESC, sort_key, name";

        public Cursor queryAllRecipients() {
            return query(GROUP_RECIPIENTS + " UNION ALL " + USER_RECIPIENTS + RECIPIENT_ORDER);
        }

        /** Groups and the users other than the current one. */
        public Cursor queryRecipients(String currentUserId) {
            return query(GROUP_RECIPIENTS + " UNION ALL " + USER_RECIPIENTS + " WHERE user_id<>?" + RECIPIENT_ORDER,
                    currentUserId == null ? "" : currentUserId);
        }

        /** The groups the current user belongs to. */
        public Cursor queryGroupRecipients(String currentUserId) {
            return query(GROUP_RECIPIENTS + " WHERE group_id IN (SELECT group_id FROM " + TTT_USER_GROUP
                    + " WHERE user_id=? AND state=1) OR NOT EXISTS (SELECT 1 FROM " + TTT_USER_GROUP + " WHERE user_id=?)"
                    + RECIPIENT_ORDER, currentUserId == null ? "" : currentUserId, currentUserId == null ? "" : currentUserId);
        }

        private Cursor searchRecipients(String userWhere, String groupWhere, String excludedUserId, String arg) {
            return query(GROUP_RECIPIENTS + " WHERE " + groupWhere + " UNION ALL " + USER_RECIPIENTS
                    + " WHERE user_id<>? AND (" + userWhere + ")" + RECIPIENT_ORDER,
                    arg, excludedUserId == null ? "" : excludedUserId, arg, arg);
        }

        /** Recipients whose name contains the text (users other than the given one). */
        public Cursor search(String excludedUserId, String text) {
            return searchRecipients("user_name LIKE ? ESCAPE '\\' OR user_id LIKE ? ESCAPE '\\'",
                    "group_name LIKE ? ESCAPE '\\'", excludedUserId, like(text));
        }

        /** Recipients whose name starts with the text. */
        public Cursor searchPrefix(String excludedUserId, String text) {
            return searchRecipients("user_name LIKE ? ESCAPE '\\' OR user_id LIKE ? ESCAPE '\\'",
                    "group_name LIKE ? ESCAPE '\\'", excludedUserId, prefix(text));
        }

        /** Recipients whose name or department contains the text. */
        public Cursor searchAlternate(String excludedUserId, String text) {
            return searchRecipients("user_name LIKE ? ESCAPE '\\' OR dept_name LIKE ? ESCAPE '\\'",
                    "group_name LIKE ? ESCAPE '\\'", excludedUserId, like(text));
        }

        // --- Groups and members

        public GroupInfo findGroup(String groupId) {
            if (TextUtils.isEmpty(groupId)) return null;
            return first(GroupInfo.class, "SELECT * FROM " + TTT_GROUP + " WHERE group_id=?", groupId);
        }

        public GroupInfo getGroup(String groupId) {
            return findGroup(groupId);
        }

        public GroupInfo getGroupInfo(String groupId) {
            return findGroup(groupId);
        }

        public GroupInfo findGroupInfo(String groupId) {
            return findGroup(groupId);
        }

        public GroupInfo findGroupById(String groupId) {
            return findGroup(groupId);
        }

        public ArrayList<GroupInfo> getGroups() {
            return list(GroupInfo.class, "SELECT * FROM " + TTT_GROUP + " ORDER BY group_type, group_order, group_name");
        }

        public ArrayList<GroupInfo> getGroups(int type) {
            return list(GroupInfo.class, "SELECT * FROM " + TTT_GROUP + " WHERE group_type=? ORDER BY group_order, group_name",
                    Integer.toString(type));
        }

        /** Another group than the given one already has the name. */
        public boolean isDuplicateGroupName(String groupId, String name) {
            return longValue(0, "SELECT COUNT(_id) FROM " + TTT_GROUP + " WHERE group_name=? AND group_id<>?",
                    name == null ? "" : name, groupId == null ? "" : groupId) > 0;
        }

        public boolean isDuplicateName(String name) {
            return longValue(0, "SELECT COUNT(_id) FROM " + TTT_GROUP + " WHERE group_name=?", name == null ? "" : name) > 0;
        }

        /** Removes what is left of a deleted group: its notifications and any remaining rows. */
        public void removeGroup(String groupId) {
            if (TextUtils.isEmpty(groupId)) return;
            ContentResolver resolver = resolver();
            resolver.delete(Notification.CONTENT_URI, "type IN (8, 9, 17) AND (id_key=? OR id_key LIKE ? ESCAPE '\\')",
                    new String[]{groupId, prefix(groupId + "/")});
            resolver.delete(GroupInfo.uriFor(groupId), null, null);
        }

        static final String MEMBER_SELECT = "SELECT u.*, ug.group_id AS group_id, ug.state AS state, ug.member AS member FROM "
                + TTT_USER + " u JOIN " + TTT_USER_GROUP + " ug ON u.user_id=ug.user_id";

        /** Members of a group: all of them for managers, else only active ones. */
        public Cursor queryGroupMembers(boolean all, String groupId) {
            return query(MEMBER_SELECT + " WHERE ug.group_id=?" + (all ? "" : " AND ug.state=1")
                    + " ORDER BY ug.member=0, u.user_sort, u.user_name", groupId == null ? "" : groupId);
        }

        public Cursor searchGroupMembers(boolean all, String groupId, String text) {
            return query(MEMBER_SELECT + " WHERE ug.group_id=?" + (all ? "" : " AND ug.state=1")
                    + " AND (u.user_name LIKE ? ESCAPE '\\' OR u.dept_name LIKE ? ESCAPE '\\')"
                    + " ORDER BY ug.member=0, u.user_sort, u.user_name",
                    groupId == null ? "" : groupId, like(text), like(text));
        }

        public GroupMemberInfo getGroupMember(String groupId, String userId) {
            return first(GroupMemberInfo.class, MEMBER_SELECT + " WHERE ug.group_id=? AND ug.user_id=?",
                    groupId == null ? "" : groupId, userId == null ? "" : userId);
        }

        public GroupMember findGroupMember(String userId, String groupId) {
            return getGroupMember(groupId, userId);
        }

        public GroupMembership findMembership(String userId, String groupId) {
            return first(GroupMembership.class, "SELECT * FROM " + TTT_USER_GROUP + " WHERE user_id=? AND group_id=?",
                    userId == null ? "" : userId, groupId == null ? "" : groupId);
        }

        public boolean isGroupMember(String groupId, String userId) {
            return longValue(0, "SELECT COUNT(_id) FROM " + TTT_USER_GROUP + " WHERE group_id=? AND user_id=? AND state=1",
                    groupId == null ? "" : groupId, userId == null ? "" : userId) > 0;
        }

        /** Members of a group; with all, also those not active. */
        public ArrayList<GroupMember> findMembers(boolean all, String groupId) {
            return new ArrayList<GroupMember>(list(GroupMemberInfo.class, MEMBER_SELECT + " WHERE ug.group_id=?"
                    + (all ? "" : " AND ug.state=1") + " ORDER BY ug.member=0, u.user_sort, u.user_name",
                    groupId == null ? "" : groupId));
        }

        public ArrayList<UserInfo> getGroupMembers(boolean all, String groupId) {
            return new ArrayList<UserInfo>(findMembers(all, groupId));
        }

        public ArrayList<UserInfo> getGroupUsers(boolean all, String groupId) {
            return getGroupMembers(all, groupId);
        }

        /** The active members of a group. */
        public ArrayList<UserInfo> findMembersByGroup(String groupId) {
            return getGroupMembers(false, groupId);
        }

        // --- Channels and menus

        public Channel getChannel(String channelId) {
            if (TextUtils.isEmpty(channelId)) return null;
            return first(Channel.class, "SELECT * FROM " + TTT_CHANNEL + " WHERE channel_id=?", channelId);
        }

        public ArrayList<Channel> getChannels() {
            return list(Channel.class, "SELECT * FROM " + TTT_CHANNEL + " ORDER BY channel_order, channel_name");
        }

        public ArrayList<ExtendMenu> getExtendMenus(int type) {
            return list(ExtendMenu.class, "SELECT * FROM " + TTT_EXTEND_MENU + " WHERE menu_type=? ORDER BY extend_menu_order",
                    Integer.toString(type));
        }

        // --- Chat rooms

        static final String ROOM_SELECT = "SELECT r.*, (SELECT content FROM " + TTT_CHATT + " c WHERE c.topic=r.topic"
                + " ORDER BY msg_time DESC LIMIT 1) AS last_content, (SELECT content_type FROM " + TTT_CHATT
                + " c WHERE c.topic=r.topic ORDER BY msg_time DESC LIMIT 1) AS last_type, (SELECT MAX(msg_time) FROM "
                + TTT_CHATT + " c WHERE c.topic=r.topic) AS last_time FROM " + TTT_CHATT_ROOM + " r";

        private ArrayList<ChatRoom> rooms(String sql, String... args) {
            ArrayList<ChatRoom> result = new ArrayList<ChatRoom>();
            Cursor c = query(sql, args);
            if (c == null) return result;
            try {
                while (c.moveToNext()) result.add(fromCursor(c, ChatRoom.class));
            } finally {
                c.close();
            }
            return result;
        }

        public ArrayList<ChatRoom> getAllRooms() {
            ArrayList<ChatRoom> result = rooms(ROOM_SELECT);
            Collections.sort(result, new ChatRoom());
            return result;
        }

        public ChatRoom findRoomByTopic(String topic) {
            if (TextUtils.isEmpty(topic)) return null;
            ArrayList<ChatRoom> result = rooms(ROOM_SELECT + " WHERE r.topic=? ORDER BY r._id", topic);
            return result.isEmpty() ? null : result.get(0);
        }

        public ChatRoom getChatRoom(String topic) {
            return findRoomByTopic(topic);
        }

        /** The room of a group. */
        public ChatRoom findChatRoom(String groupId) {
            if (TextUtils.isEmpty(groupId)) return null;
            ChatRoom room = findRoomByTopic(ChatRoom.topicFromId(groupId));
            if (room != null && room.getGroupInfo() == null) room.setGroup(findGroup(groupId));
            return room;
        }

        public ChatRoom findRoom(String groupId) {
            return findChatRoom(groupId);
        }

        /** The one-to-one room with a user. */
        public ChatRoom findRoomByUser(String userId) {
            if (TextUtils.isEmpty(userId)) return null;
            String me = self();
            for (ChatRoom room : rooms(ROOM_SELECT + " WHERE r.type IN (20, 40) AND r.members LIKE ? ESCAPE '\\'",
                    like("\"" + userId + "\""))) {
                boolean others = false;
                for (UserInfo member : room.getMembers()) {
                    if (!userId.equals(member.userId) && !me.equals(member.userId)) others = true;
                }
                if (!others) return room;
            }
            return null;
        }

        /** Rooms whose name, members' names or messages contain the text. */
        public Cursor searchRooms(String text) {
            String pattern = like(text);
            return query(ROOM_SELECT + " WHERE r.topic IN (SELECT topic FROM " + TTT_CHATT
                    + " WHERE content LIKE ? ESCAPE '\\')"
                    + " OR EXISTS (SELECT 1 FROM " + TTT_USER + " u WHERE u.user_name LIKE ? ESCAPE '\\'"
                    + " AND r.members LIKE '%\"' || u.user_id || '\"%')"
                    + " OR EXISTS (SELECT 1 FROM " + TTT_GROUP + " g WHERE g.group_name LIKE ? ESCAPE '\\'"
                    + " AND r.topic='" + ChatRoom.TOPIC_PREFIX + "' || g.group_id)"
                    + " ORDER BY last_time DESC", pattern, pattern, pattern);
        }

        /** Applies the rooms' change types (0 new, 1 changed, 2 removed) in one transaction. */
        public void saveRooms(ArrayList<ChatRoom> rooms) {
            for (ChatRoom room : rooms) room.normalize();
            TTTalkDBProvider.applyChattRoomBatch(rooms);
            // the chat session follows the stored rooms
            chat.ChatRepository.getInstance(appContext()).prepare();
        }

        /** Deletes a room with its messages, read records and draft. */
        public void deleteRoomFor(String topic, String userId) {
            if (TextUtils.isEmpty(topic)) return;
            deleteChatRoomData(topic, userId);
            resolver().delete(ChatRoom.uriForTopic(topic), null, null);
        }

        /** The current user left the room: it goes with its messages. */
        public void leaveRoom(String topic, String userId) {
            deleteRoomFor(topic, userId);
        }

        /** Deletes a room's messages (and their read records); the room stays. */
        public void clearChats(String topic, String userId) {
            if (TextUtils.isEmpty(topic)) return;
            deleteChatFiles("topic=?", topic);
            resolver().delete(ChatMessage.uriFor(topic), null, null);
        }

        /** Deletes what belongs to a room besides its row: messages, read records, files, draft. */
        public void deleteChatRoomData(String topic, String userId) {
            if (TextUtils.isEmpty(topic)) return;
            clearChats(topic, userId);
            resolver().delete(tableUri("draft"), "type=? AND parent_key=?",
                    new String[]{Integer.toString(ChatDraft.TYPE_CHAT), topic});
        }

        /** Deletes the downloaded files of messages older than a time (their rows go next). */
        public void deleteChatsBefore(long time, String userId) {
            deleteChatFiles("msg_time<? AND content_type IN (2, 3, 4)", Long.toString(time));
        }

        private void deleteChatFiles(String where, String... args) {
            for (ChatMessage message : list(ChatMessage.class, "SELECT * FROM " + TTT_CHATT + " WHERE " + where, args)) {
                if (message instanceof ChatUploadMessage && !message.isMine) {
                    String path = ((ChatUploadMessage) message).getLocalPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists() && !file.delete()) Log.w(TAG, "deleteChatFiles - cannot delete " + path);
                    }
                }
            }
        }

        // --- Chat messages

        static final String MESSAGE_ORDER = " ORDER BY msg_time, _id";

        public int countMessages(String topic) {
            return (int) longValue(0, "SELECT COUNT(_id) FROM " + TTT_CHATT + " WHERE topic=?", topic == null ? "" : topic);
        }

        public ArrayList<ChatMessage> getMessages(String topic) {
            return list(ChatMessage.class, "SELECT * FROM " + TTT_CHATT + " WHERE topic=?" + MESSAGE_ORDER,
                    topic == null ? "" : topic);
        }

        /** All messages of a room, oldest first; the callback hears each one's index and id. */
        public ArrayList<ChatMessage> loadMessages(String topic, MessageCallback callback) {
            ArrayList<ChatMessage> result = getMessages(topic);
            if (callback != null) {
                for (int i = 0; i < result.size(); i++) callback.onMessage(i, result.get(i).id);
            }
            return result;
        }

        public ArrayList<ChattMessage> getChatts(String topic) {
            ArrayList<ChattMessage> result = new ArrayList<ChattMessage>();
            for (ChatMessage message : getMessages(topic)) result.add((ChattMessage) message);
            return result;
        }

        /** The newest messages: the given page counting 50 per page from the newest, oldest first. */
        private ArrayList<ChatMessage> newest(String topic, int count) {
            ArrayList<ChatMessage> result = list(ChatMessage.class, "SELECT * FROM " + TTT_CHATT
                    + " WHERE topic=? ORDER BY msg_time DESC, _id DESC LIMIT " + Math.max(count, 0), topic == null ? "" : topic);
            Collections.reverse(result);
            return result;
        }

        /**
         * Adds the older messages of a page to the front of a list that holds the newer pages, and
         * returns how many were added (the list position of the first message shown before).
         */
        public int loadPage(ArrayList<ChatMessage> into, String topic, int page, int total) {
            int want = Math.min(page * PAGE_SIZE, Math.max(total, page * PAGE_SIZE));
            ArrayList<ChatMessage> loaded = newest(topic, want);
            HashSet<String> known = new HashSet<String>();
            for (ChatMessage message : into) known.add(message.messageId + "#" + message.id);
            ArrayList<ChatMessage> older = new ArrayList<ChatMessage>();
            for (ChatMessage message : loaded) {
                if (!known.contains(message.messageId + "#" + message.id)) older.add(message);
            }
            into.addAll(0, older);
            return older.size();
        }

        public int loadMoreChatts(ArrayList<ChattMessage> into, String topic, int page, int total) {
            ArrayList<ChatMessage> list = new ArrayList<ChatMessage>(into);
            int added = loadPage(list, topic, page, total);
            into.clear();
            for (ChatMessage message : list) into.add((ChattMessage) message);
            return added;
        }

        /** The messages from a found message to the newest, with (page - 1) pages older than it. */
        public ArrayList<ChatMessage> loadPage(String topic, long messageId, int page, int total) {
            long time = longValue(0, "SELECT msg_time FROM " + TTT_CHATT + " WHERE _id=?", Long.toString(messageId));
            int fromFound = (int) longValue(0, "SELECT COUNT(_id) FROM " + TTT_CHATT + " WHERE topic=? AND msg_time>=?",
                    topic == null ? "" : topic, Long.toString(time));
            return newest(topic, Math.max(PAGE_SIZE, fromFound + (page - 1) * PAGE_SIZE));
        }

        public ArrayList<ChattMessage> loadSearchChatts(String topic, long messageId, int page, int total) {
            ArrayList<ChattMessage> result = new ArrayList<ChattMessage>();
            for (ChatMessage message : loadPage(topic, messageId, page, total)) result.add((ChattMessage) message);
            return result;
        }

        /** Local ids of the room's text messages containing the text, newest first. */
        public ArrayList<Long> searchMessageIds(String topic, String text) {
            return ids("SELECT _id FROM " + TTT_CHATT + " WHERE topic=? AND content_type=1 AND content LIKE ? ESCAPE '\\'"
                    + " ORDER BY msg_time DESC, _id DESC", topic == null ? "" : topic, like(text));
        }

        public ArrayList<Long> findSearchIds(String topic, String text) {
            return searchMessageIds(topic, text);
        }

        public ArrayList<Long> searchChattIds(String topic, String text) {
            return searchMessageIds(topic, text);
        }

        /** The oldest stored message of a room: the point older (backed-up) history continues from. */
        public ChatMessage findLastMessage(String topic) {
            return first(ChatMessage.class, "SELECT * FROM " + TTT_CHATT + " WHERE topic=? ORDER BY msg_time, _id LIMIT 1",
                    topic == null ? "" : topic);
        }

        public ChatMessage getMessage(String topic, String messageId) {
            return first(ChatMessage.class, "SELECT * FROM " + TTT_CHATT + " WHERE topic=? AND msg_id=?",
                    topic == null ? "" : topic, messageId == null ? "" : messageId);
        }

        /** Whether a message with the local id is stored. */
        public boolean contains(long localId) {
            return localId > 0 && longValue(0, "SELECT COUNT(_id) FROM " + TTT_CHATT + " WHERE _id=?", Long.toString(localId)) > 0;
        }

        long findMessageRowId(String messageId) {
            return longValue(-1, "SELECT _id FROM " + TTT_CHATT + " WHERE msg_id=?", messageId);
        }

        /** How many of the given users have read the message. */
        public int countReaders(ChatMessage message, String[] userIds) {
            if (message == null || userIds == null || userIds.length == 0) return 0;
            message.normalize();
            HashSet<String> wanted = new HashSet<String>();
            Collections.addAll(wanted, userIds);
            int count = 0;
            Cursor c = query("SELECT DISTINCT reader_id FROM " + TTT_CHATT_READER + " WHERE msg_id=?",
                    message.messageId == null ? "" : message.messageId);
            if (c == null) return 0;
            try {
                while (c.moveToNext()) {
                    if (wanted.contains(c.getString(0))) count++;
                }
            } finally {
                c.close();
            }
            return count;
        }

        /** The users who have read a message. */
        public ArrayList<UserInfo> getChatReaders(String messageId, String topic) {
            return list(UserInfo.class, "SELECT u.* FROM " + TTT_USER + " u WHERE u.user_id IN (SELECT reader_id FROM "
                    + TTT_CHATT_READER + " WHERE msg_id=? AND topic=?)" + USER_ORDER,
                    messageId == null ? "" : messageId, topic == null ? "" : topic);
        }

        /** Time of the newest message of a room: the point up to which the open room is read. */
        public long getReadState(String topic, String userId) {
            return longValue(0, "SELECT MAX(msg_time) FROM " + TTT_CHATT + " WHERE topic=?", topic == null ? "" : topic);
        }

        public long getLastReadTimestamp(String topic, String userId) {
            return longValue(0, "SELECT MAX(msg_time) FROM " + TTT_CHATT + " WHERE topic=? AND msg_read=1",
                    topic == null ? "" : topic);
        }

        /** Marks the room's messages read and returns the time read up to. */
        public long loadReadStates(String topic, String userId) {
            if (TextUtils.isEmpty(topic)) return 0;
            ContentValues values = new ContentValues();
            values.put("msg_read", 1);
            resolver().update(ChatMessage.CONTENT_URI, values, "topic=? AND msg_read=0", new String[]{topic});
            return getReadState(topic, userId);
        }

        public ChatDraft loadDraft(String topic) {
            return first(ChatDraft.class, "SELECT * FROM " + TTT_DRAFT + " WHERE type=? AND parent_key=? ORDER BY _id DESC",
                    Integer.toString(ChatDraft.TYPE_CHAT), topic == null ? "" : topic);
        }

        // --- Feeds

        public FeedItem findFeedItem(int feedType, String feedId) {
            if (TextUtils.isEmpty(feedId)) return null;
            return first(FeedItem.class, "SELECT * FROM " + TTT_FEED + " WHERE feed_id=? ORDER BY feed_type=? DESC, _id",
                    feedId, Integer.toString(feedType));
        }

        public FeedItem findFeed(int feedType, String feedId) {
            return findFeedItem(feedType, feedId);
        }

        public FeedItem getFeedItem(int feedType, String feedId) {
            return findFeedItem(feedType, feedId);
        }

        /** The stored feed with the id (a feed of the group if there are several). */
        public FeedItem findContent(String groupId, String feedId) {
            if (TextUtils.isEmpty(feedId)) return null;
            ArrayList<FeedItem> feeds = list(FeedItem.class, "SELECT * FROM " + TTT_FEED + " WHERE feed_id=? ORDER BY _id", feedId);
            for (FeedItem feed : feeds) {
                if (groupId == null || feed.belongsToGroup(groupId)) return feed;
            }
            return feeds.isEmpty() ? null : feeds.get(0);
        }

        /** The local feed type of a stored feed, or -1. */
        public int getFeedType(String feedId) {
            return (int) longValue(-1, "SELECT feed_type FROM " + TTT_FEED + " WHERE feed_id=?", feedId == null ? "" : feedId);
        }

        /** Schedule feeds shared with a group (all schedule feeds for no group), by start time. */
        public ArrayList<FeedItem> getFeedsByGroup(String groupId) {
            // A post still being sent has no feed id yet: it is no event until it is sent.
            if (groupId == null) {
                return list(FeedItem.class, "SELECT * FROM " + TTT_FEED + " WHERE event_start>0 AND feed_id IS NOT NULL ORDER BY event_start");
            }
            ArrayList<FeedItem> events = list(FeedItem.class, "SELECT * FROM " + TTT_FEED
                    + " WHERE event_start>0 AND feed_id IS NOT NULL AND recipients LIKE ? ESCAPE '\\' ORDER BY event_start", like("\"" + groupId + "\""));
            ArrayList<FeedItem> result = new ArrayList<FeedItem>();
            for (FeedItem event : events) {
                if (event.belongsToGroup(groupId)) result.add(event);
            }
            return result;
        }

        /** Applies the feeds' sync states (0 new, 1 changed, 2 removed) in one transaction. */
        public void saveFeeds(ArrayList<FeedItem> feeds) {
            for (FeedItem feed : feeds) feed.normalize();
            TTTalkDBProvider.applyFeedBatch(feeds);
        }

        /** Feeds whose title or text contains the text (rows of TTT_FEED, newest first). */
        public Cursor searchFeeds(String text) {
            return query("SELECT * FROM " + TTT_FEED + " WHERE title LIKE ? ESCAPE '\\' OR message LIKE ? ESCAPE '\\'"
                    + " ORDER BY create_date DESC", like(text), like(text));
        }

        /** Schedule feeds whose title or text contains the text. */
        public Cursor searchEvents(String text) {
            return query("SELECT * FROM " + TTT_FEED + " WHERE event_start>0 AND (title LIKE ? ESCAPE '\\'"
                    + " OR sumuptext LIKE ? ESCAPE '\\' OR message LIKE ? ESCAPE '\\') ORDER BY event_start DESC",
                    like(text), like(text), like(text));
        }

        /** The plain text of a feed, for translation. */
        public String getTranslatableText(String feedId) {
            FeedItem feed = findFeedItem(0, feedId);
            if (feed == null) return null;
            return TextUtils.isEmpty(feed.displayContent) ? feed.feedContent : feed.displayContent;
        }

        /** Deletes the local attachment files of the user's feeds older than a time (rows go next). */
        public void deleteFeedsBefore(long time, String userId) {
            for (FeedItem feed : list(FeedItem.class, "SELECT * FROM " + TTT_FEED + " WHERE create_date<? AND sender_id=?",
                    Long.toString(time), userId == null ? "" : userId)) {
                for (FeedAttachImage image : feed.getImages()) image.deleteFile();
                for (FeedAttachFile file : feed.getFiles()) file.deleteFile();
                if (feed.getPlace() != null) feed.getPlace().deleteFile();
            }
        }

        /** Deletes the local image files of the user's comments older than a time. */
        public void deleteFeedCommentsBefore(long time, String userId) {
            for (FeedComment comment : list(FeedComment.class, "SELECT * FROM " + TTT_FEED_COMMENT
                    + " WHERE create_date<? AND sender_id=?", Long.toString(time), userId == null ? "" : userId)) {
                if (comment.attachment != null) comment.attachment.deleteFile();
            }
        }

        // --- Comments and drafts

        public ArrayList<FeedComment> getCommentsByFeed(String feedId) {
            return list(FeedComment.class, "SELECT * FROM " + TTT_FEED_COMMENT + " WHERE feed_id=? ORDER BY create_date, _id",
                    feedId == null ? "" : feedId);
        }

        public FeedComment getFeedComment(String commentId) {
            if (TextUtils.isEmpty(commentId)) return null;
            return first(FeedComment.class, "SELECT * FROM " + TTT_FEED_COMMENT + " WHERE comment_id=?", commentId);
        }

        /** Applies the comments' sync states (0 new, 1 changed, 2 removed) in one transaction. */
        public void saveComments(ArrayList<FeedComment> comments) {
            for (FeedComment comment : comments) comment.normalize();
            TTTalkDBProvider.applyFeedCommentBatch(comments);
        }

        /** Local ids of the feed's comments still marked as sending. */
        public ArrayList<Long> getPendingCommentIds(String feedId) {
            return ids("SELECT _id FROM " + TTT_FEED_COMMENT + " WHERE feed_id=? AND state=1", feedId == null ? "" : feedId);
        }

        public FeedDraft findDraft(String feedId) {
            return first(FeedDraft.class, "SELECT * FROM " + TTT_DRAFT + " WHERE type=? AND parent_key=? ORDER BY _id DESC",
                    Integer.toString(FeedDraft.TYPE_COMMENT), feedId == null ? "" : feedId);
        }

        // --- Notifications

        /** Stored notifications: group requests waiting for an answer first, then newest first. */
        public ArrayList<Notification2> loadNotifications(ReadCallback callback) {
            ArrayList<Notification2> result = list(Notification2.class, "SELECT * FROM " + TTT_NOTIFICATION
                    + " WHERE state<>3 ORDER BY (type=8 AND state=1) DESC, create_date DESC, _id DESC");
            if (callback != null) {
                Notification2 top = result.isEmpty() ? null : result.get(0);
                callback.onReadState(top != null && top.type == 8 && top.state == 1);
            }
            return result;
        }

        /** The notification of a push. */
        public Notification2 findContent(String pushId) {
            if (TextUtils.isEmpty(pushId)) return null;
            return first(Notification2.class, "SELECT * FROM " + TTT_NOTIFICATION + " WHERE push_id=?", pushId);
        }

        public boolean hasArrived(String pushId) {
            return !TextUtils.isEmpty(pushId)
                    && longValue(0, "SELECT COUNT(_id) FROM " + TTT_NOTIFICATION + " WHERE push_id=?", pushId) > 0;
        }

        public Notification2 findByTypeAndKey(int type, String idKey) {
            return first(Notification2.class, "SELECT * FROM " + TTT_NOTIFICATION + " WHERE type=? AND id_key=?",
                    Integer.toString(type), idKey == null ? "" : idKey);
        }

        public Notification findNotification(int type, String idKey) {
            return findByTypeAndKey(type, idKey);
        }

        /** Keys of the stored group requests. */
        public HashSet<String> existingIds() {
            HashSet<String> result = new HashSet<String>();
            Cursor c = query("SELECT id_key FROM " + TTT_NOTIFICATION + " WHERE type=8 AND id_key IS NOT NULL");
            if (c == null) return result;
            try {
                while (c.moveToNext()) result.add(c.getString(0));
            } finally {
                c.close();
            }
            return result;
        }

        /** Unread notifications. */
        public int getUnreadTotal() {
            return (int) longValue(0, "SELECT COUNT(_id) FROM " + TTT_NOTIFICATION + " WHERE read=0 AND state<>3");
        }

        /** Unread messages of others per room topic. */
        public Map<String, Integer> getCountsByKey() {
            HashMap<String, Integer> result = new HashMap<String, Integer>();
            Cursor c = query("SELECT topic, COUNT(_id) FROM " + TTT_CHATT + " WHERE msg_read=0 AND (sender_id IS NULL OR sender_id<>?)"
                    + " GROUP BY topic", self());
            if (c == null) return result;
            try {
                while (c.moveToNext()) {
                    if (!c.isNull(0)) result.put(c.getString(0), c.getInt(1));
                }
            } finally {
                c.close();
            }
            return result;
        }
    }
}
