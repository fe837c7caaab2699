/*
 * Holds the app's persisted account, session and feature-option values in memory, backed by one
 * private SharedPreferences file. A single instance is created lazily, and its constructor reads
 * every stored key once through initFields, using fallback defaults for absent keys; some of those
 * defaults come from the application's ScreenNavigator. Setters update the in-memory field and
 * stage the matching key on an Editor that the caller supplies, and storage changes only when that
 * editor is committed, for example through commitEditor. clear empties the file and resets many
 * fields, and releaseInstance lets the next getInstance rebuild the store from storage.
 */
package app.settings2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import app.util.DisplayUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;

public class SettingsStore {

    /**
     * Preference key names. Changing any string here leaves values already saved under the old
     * name unread, so loads fall back to their defaults.
     */
    private static final String KEY_TTT_UUID = "TTT_UUID";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_USER_NO = "KEY_USER_NO";
    private static final String KEY_USER_NAME = "USER_NAME";
    private static final String KEY_BADGE_NUMBER = "BADGE_NUMBER";
    private static final String KEY_USER_REAL_NAME = "USER_REAL_NAME";
    private static final String KEY_CUSTOMER_ID = "CUSTOMER_ID";
    private static final String KEY_GCM_PUSH_ID = "GCM_PUSH_ID";
    private static final String KEY_KEYPAD_HEIGHT = "KEYPAD_HEIGHT";
    private static final String KEY_LAST_CACHE_TIME = "LAST_CACHE_TIME";
    private static final String KEY_LAST_PATH_FILE_PICKER = "LAST_PATH_FILE_PICKER";
    private static final String KEY_LOGIN_ID = "LOGIN_ID";
    private static final String KEY_LOGIN_TIME = "LOGIN_TIME";
    private static final String KEY_MQTT_CLIENT_ID = "MQTT_CLIENT_ID";
    private static final String KEY_NET_ACCESSKEY = "NET_ACCESSKEY";
    private static final String KEY_RUN_APP_LAST_TIME = "RUN_APP_LAST_TIME";
    private static final String KEY_OPTION_PASSWORD = "KEY_OPTION_PASSWORD";
    private static final String KEY_OPTION_INVITE_OUTSIDE = "KEY_OPTION_INVITE_OUTSIDE";
    private static final String KEY_OPTION_SHARE_OUTSIDE = "KEY_OPTION_SHARE_OUTSIDE";
    private static final String KEY_OPTION_POLLPHOTO = "KEY_OPTION_POLLPHOTO";
    private static final String KEY_OPTION_INVITE_EMAIL = "KEY_OPTION_INVITE_EMAIL";
    private static final String KEY_OPTION_PHONE_NUMBER = "KEY_OPTION_PHONE_NUMBER";
    private static final String KEY_OPTION_NAME = "KEY_OPTION_NAME";
    private static final String KEY_OPTION_CHANNEL = "KEY_OPTION_CHANNEL";
    private static final String KEY_OPTION_USER_PHOTO = "KEY_OPTION_USER_PHOTO";
    private static final String KEY_OPTION_LOGOUT = "KEY_OPTION_LOGOUT";
    private static final String KEY_OPTION_GROUP_COUNT = "KEY_OPTION_GROUP_COUNT";
    private static final String KEY_OPTION_APP_REPORT = "KEY_OPTION_APP_REPORT";
    private static final String KEY_OPTION_CREATE_WORKGROUP = "KEY_OPTION_CREATE_WORKGROUP";
    private static final String KEY_OPTION_WRITE_FEED = "KEY_OPTION_WRITE_FEED";
    private static final String KEY_OPTION_EMAIL = "KEY_OPTION_EMAIL";
    private static final String KEY_OPTION_REAL_NAME = "KEY_OPTION_REAL_NAME";
    private static final String KEY_OPTION_PRIVACY = "KEY_OPTION_PRIVACY";
    private static final String KEY_OPTION_ENTER_UNIV = "KEY_OPTION_ENTER_UNIV";
    private static final String KEY_OPTION_REST_CHAT_LIST = "KEY_OPTION_REST_CHAT_LIST";
    private static final String KEY_OPTION_CHAT_NAME = "KEY_OPTION_CHAT_NAME";
    private static final String KEY_OPTION_DUPLICATION_NOTI = "KEY_OPTION_DUPLICATION_NOTI";
    private static final String KEY_OPTION_DOWNLOAD = "KEY_OPTION_DOWNLOAD";
    private static final String KEY_OPTION_ORGANIZATION = "KEY_OPTION_ORGANIZATION";
    private static final String KEY_OPTION_DASHBOARD_URL = "KEY_OPTION_DASHBOARD_URL";
    private static final String KEY_NOTIFIED_NUMBER = "NOTIFIED_NUMBER";
    private static final String KEY_NOTI_LAST_TIME = "NOTI_LAST_TIME";
    private static final String KEY_NOTIFICAION_CHANNEL = "NOTIFICAION_CHANNEL";
    private static final String KEY_GROUP_LISTTYPE = "GROUP_LISTTYPE";
    private static final String KEY_SECT_WORKGROUP = "SECTION_WORKGROUP";
    private static final String KEY_SECT_BASEGROUP = "SECTION_BASEGROUP";
    private static final String KEY_SECT_NOTICE = "SECTION_NOTICE";
    private static final String KEY_SECT_LINK = "SECTION_LINK";
    private static final String KEY_SECT_CHANNEL = "SECTION_CHANNEL";
    private static final String KEY_SITE_CUSTOMER_ID = "SITE_CUSTOMER_ID";
    private static final String KEY_USER_THUMB_URL = "USER_THUMB_URL";
    private static final String KEY_SITE_IMAGE_URL = "SITE_IMAGE_URL";
    private static final String KEY_LAST_PATCH_TIME = "LAST_PATCH_TIME";
    /**
     * Same text as KEY_LAST_CACHE_TIME, but used as a prefix. A per-room key is this text followed
     * by the room id, so room "42" gives "LAST_CACHE_TIME42", while the global value uses the bare
     * key. An empty room id therefore maps onto the global key.
     */
    private static final String KEY_LAST_CACHE_TIME_HEAD = "LAST_CACHE_TIME";

    /**
     * Created by getInstance on first use and set back to null by releaseInstance.
     */
    private static SettingsStore instance = null;

    /**
     * Application context rather than the caller's, so the long-lived singleton keeps no reference
     * to an activity passed to getInstance. Default section labels are also read from its
     * resources.
     */
    private final Context appContext;
    /**
     * The private file "TTTalkSettingPreferences". Every loader, the per-room cache times, edit
     * and clear all go through it.
     */
    private final SharedPreferences preferences;

    /**
     * Assigned first in initFields, because several option loaders call isOptionAllowed on it for
     * their defaults. If it were null at that point, those loads would throw a
     * NullPointerException.
     */
    private ScreenNavigator navigator;
    private String uuid;
    private String userNo;
    private String userId;
    private String userRealName;
    private String userName;
    private String loginId;
    private String userThumbUrl;
    private int groupListType;
    private String netAccessKey;
    private String mqttClientId;
    private String gcmPushId;
    private String customerId;
    private String siteCustomerId;
    private String siteImageUrl;
    /**
     * Holds text in the same 14-digit form as its default "19700101000000". clear resets it to
     * that default text.
     */
    private String lastCacheTime;
    private long loginTime;
    private long lastPatchTime;
    /**
     * Its first-load default is DisplayUtils.dpToPx(200.0F) when nothing is stored.
     */
    private int keypadHeight;
    private int notifiedNumber;
    private int badgeNumber;
    private long notiLastTime;
    private long runAppLastTime;
    private String lastPathFilePicker;
    private boolean notificationChannel;

    private boolean optionName;
    private boolean optionPhoneNumber;
    private boolean optionUserPhoto;
    private boolean optionEmail;
    private boolean optionChannel;
    private boolean optionInviteOutside;
    private boolean optionInviteEmail;
    private boolean optionPollPhoto;
    private boolean optionLogout;
    private boolean optionShareOutside;
    private boolean optionPassword;
    private boolean optionGroupCount;
    private boolean optionCreateWorkgroup;
    private boolean optionWriteFeed;
    private boolean optionPrivacy;
    private boolean optionRealName;
    private boolean optionDownload;
    private boolean optionEnterUniv;
    private String optionChatName;
    private boolean optionRestChatList;
    private boolean optionDuplicationNoti;
    private boolean optionAppReport;
    private boolean optionOrganization;
    private String optionDashboardUrl;

    private String sectionBaseGroup;
    private String sectionWorkGroup;
    private String sectionChannel;
    private String sectionLink;
    private String sectionNotice;
    private String cachedPath;

    /**
     * Private, so instances come only from getInstance. Building one performs a full read of the
     * preferences and a call into the application's settings provider.
     */
    private SettingsStore(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences("TTTalkSettingPreferences", Context.MODE_PRIVATE);

        // Must run after preferences and appContext are assigned, since every loader reads
        // preferences and the section loaders read resources.
        initFields();
    }

    /**
     * Synchronized, so concurrent first calls build one instance. Later calls ignore the context
     * argument and return the existing instance, whichever context is passed.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if(instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    /**
     * Like every setter here, this updates the cached field at once but only stages the key on
     * editor. Storage changes when the caller commits that editor, and until then a newly built
     * instance would load the old value.
     */
    public void setLoginId(Editor editor, String str) {
        loginId = str;
        editor.putString(KEY_LOGIN_ID, str);
    }

    public void setUuid(Editor editor, String str) {
        uuid = str;
        editor.putString(KEY_TTT_UUID, uuid);
    }

    public void setUserId(Editor editor, String str) {
        userId = str;
        editor.putString(KEY_USER_ID, userId);
    }

    public void setUserNo(Editor editor, String str) {
        userNo = str;
        editor.putString(KEY_USER_NO, userNo);
    }

    /**
     * Overwrites the count. addBadgeNumber instead adds to it and commits in one step.
     */
    public void setBadgeNumber(Editor editor, int i) {
        badgeNumber = i;
        editor.putInt(KEY_BADGE_NUMBER, i);
    }

    public void setUserName(Editor editor, String str) {
        userName = str;
        editor.putString(KEY_USER_NAME, userName);
    }

    public void setUserRealName(Editor editor, String str) {
        userRealName = str;
        editor.putString(KEY_USER_REAL_NAME, userRealName);
    }

    public void setCustomerId(Editor editor, String str) {
        customerId = str;
        editor.putString(KEY_CUSTOMER_ID, customerId);
    }

    public void setUserThumbUrl(Editor editor, String str) {
        userThumbUrl = str;
        editor.putString(KEY_USER_THUMB_URL, userThumbUrl);
    }

    public void setGcmPushId(Editor editor, String str) {
        gcmPushId = str;
        editor.putString(KEY_GCM_PUSH_ID, gcmPushId);
    }

    public void setKeypadHeight(Editor editor, int i) {
        keypadHeight = i;
        editor.putInt(KEY_KEYPAD_HEIGHT, i);
    }

    /**
     * Sets the global cache time only. Per-room values go through setLastCacheTimeFor and have no
     * cached field.
     */
    public void setLastCacheTime(Editor editor, String value) {
        lastCacheTime = value;
        editor.putString(KEY_LAST_CACHE_TIME, value);
    }

    public void setLoginTime(Editor editor, long value) {
        loginTime = value;
        editor.putLong(KEY_LOGIN_TIME, value);
    }

    public void setLastPatchTime(Editor editor, long value) {
        lastPatchTime = value;
        editor.putLong(KEY_LAST_PATCH_TIME, value);
    }

    public void setLastPathFilePicker(Editor editor, String value) {
        lastPathFilePicker = value;
        editor.putString(KEY_LAST_PATH_FILE_PICKER, value);
    }

    public void setMqttClientId(Editor editor, String value) {
        mqttClientId = value;
        editor.putString(KEY_MQTT_CLIENT_ID, value);
    }

    /**
     * Once any value is stored for an option key, even one equal to the navigator default, later
     * loads use it and no longer consult isOptionAllowed for that flag.
     */
    public void setOptionPassword(Editor editor, boolean value) {
        optionPassword = value;
        editor.putBoolean(KEY_OPTION_PASSWORD, value);
    }

    public void setOptionInviteOutside(Editor editor, boolean value) {
        optionInviteOutside = value;
        editor.putBoolean (KEY_OPTION_INVITE_OUTSIDE, value);
    }

    public void setOptionShareOutside(Editor editor, boolean value) {
        optionShareOutside = value;
        editor.putBoolean (KEY_OPTION_SHARE_OUTSIDE, value);
    }

    public void setOptionPollPhoto(Editor editor, boolean value) {
        optionPollPhoto = value;
        editor.putBoolean (KEY_OPTION_POLLPHOTO, value);
    }

    public void setOptionPhoneNumber(Editor editor, boolean value) {
        optionPhoneNumber = value;
        editor.putBoolean (KEY_OPTION_PHONE_NUMBER, value);
    }

    public void setOptionName(Editor editor, boolean value) {
        optionName = value;
        editor.putBoolean (KEY_OPTION_NAME, value);
    }

    public void setOptionChannel(Editor editor, boolean value) {
        optionChannel = value;
        editor.putBoolean (KEY_OPTION_CHANNEL, value);
    }

    public void setOptionChatName(Editor editor, String value) {
        optionChatName = value;
        editor.putString(KEY_OPTION_CHAT_NAME, value);
    }

    public void setOptionOrganization(Editor editor, boolean value) {
        optionOrganization = value;
        editor.putBoolean(KEY_OPTION_ORGANIZATION, value);
    }

    public void setOptionDashboardUrl(Editor editor, String value) {
        optionDashboardUrl = value;
        editor.putString(KEY_OPTION_DASHBOARD_URL, value);
    }

    public void setOptionDownload(Editor editor, boolean value) {
        optionDownload = value;
        editor.putBoolean(KEY_OPTION_DOWNLOAD, value);
    }

    public void setOptionDuplicationNoti(Editor editor, boolean value) {
        optionDuplicationNoti = value;
        editor.putBoolean(KEY_OPTION_DUPLICATION_NOTI, value);
    }

    public void setOptionRestChatList(Editor editor, boolean value) {
        optionRestChatList = value;
        editor.putBoolean(KEY_OPTION_REST_CHAT_LIST, value);
    }

    public void setOptionUserPhoto(Editor editor, boolean value) {
        optionUserPhoto = value;
        editor.putBoolean (KEY_OPTION_USER_PHOTO, value);
    }

    public void setOptionLogout(Editor editor, boolean value) {
        optionLogout = value;
        editor.putBoolean (KEY_OPTION_LOGOUT, value);
    }

    public void setOptionAppReport(Editor editor, boolean value) {
        optionAppReport = value;
        editor.putBoolean (KEY_OPTION_APP_REPORT, value);
    }

    public void setOptionCreateWorkgroup(Editor editor, boolean value) {
        optionCreateWorkgroup = value;
        editor.putBoolean (KEY_OPTION_CREATE_WORKGROUP, value);
    }

    public void setOptionWriteFeed(Editor editor, boolean value) {
        optionWriteFeed = value;
        editor.putBoolean (KEY_OPTION_WRITE_FEED, value);
    }

    public void setOptionEnterUniv (Editor editor, boolean value) {
        optionEnterUniv = value;
        editor.putBoolean(KEY_OPTION_ENTER_UNIV, value);
    }

    public void setOptionEmail (Editor editor, boolean value) {
        optionEmail = value;
        editor.putBoolean (KEY_OPTION_EMAIL, value);
    }

    public void setOptionRealName (Editor editor, boolean value) {
        optionRealName= value;
        editor.putBoolean (KEY_OPTION_REAL_NAME, value);
    }

    public void setOptionPrivacy (Editor editor, boolean value) {
        optionPrivacy = value;
        editor.putBoolean (KEY_OPTION_PRIVACY, value);
    }

    public void setNetAccessKey(Editor editor, String value) {
        netAccessKey = value;
        editor.putString(KEY_NET_ACCESSKEY, value);
    }

    public void setNotiLastTime(Editor editor, long value) {
        notiLastTime = value;
        editor.putLong(KEY_NOTI_LAST_TIME, value);
    }

    public void setRunAppLastTime(Editor editor, long value) {
        runAppLastTime = value;
        editor.putLong(KEY_RUN_APP_LAST_TIME, value);
    }

    public void setNotifiedNumber(Editor editor, int value) {
        notifiedNumber = value;
        editor.putInt(KEY_NOTIFIED_NUMBER, value);
    }

    public void setSectionBaseGroup(Editor editor, String value) {
        sectionBaseGroup = value;
        editor.putString(KEY_SECT_BASEGROUP, value);
    }

    public void setSectionWorkGroup(Editor editor, String value) {
        sectionWorkGroup = value;
        editor.putString(KEY_SECT_WORKGROUP, value);
    }

    public void setSectionLink(Editor editor, String value) {
        sectionLink = value;
        editor.putString(KEY_SECT_LINK, value);
    }

    public void setSectionNotice(Editor editor, String value) {
        sectionNotice = value;
        editor.putString(KEY_SECT_NOTICE, value);
    }

    public void setSectionChannel(Editor editor, String value) {
        sectionChannel = value;
        editor.putString(KEY_SECT_CHANNEL, value);
    }

    /**
     * Getters return the cached field and never reread storage. Values written to the file through
     * some other editor path are seen only after a new instance is built.
     */
    public String getLoginId() {
        return loginId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserNo() {
        return userNo;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserRealName() {
        return userRealName;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getUserThumbUrl() {
        return userThumbUrl;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public String getGcmPushId() {
        return gcmPushId;
    }

    public int getKeypadHeight() {
        return keypadHeight;
    }

    public String getLastCacheTime() {
        return lastCacheTime;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public long getLastPatchTime() {
        return lastPatchTime;
    }

    public String getLastPathFilePicker() {
        return lastPathFilePicker;
    }

    public String getMqttClientId() {
        return mqttClientId;
    }

    public boolean isOptionPassword() {
        return optionPassword;
    }

    public boolean isOptionInviteOutside() {
        return optionInviteOutside;
    }

    public boolean isOptionShareOutside() {
        return optionShareOutside;
    }

    public boolean isOptionPollPhoto() {
        return optionPollPhoto;
    }

    public boolean isOptionPhoneNumber() {
        return optionPhoneNumber;
    }

    public boolean isOptionUserPhoto() {
        return optionUserPhoto;
    }

    public boolean isOptionName() {
        return optionName;
    }

    public boolean isOptionChannel() {
        return optionChannel;
    }

    public boolean isOptionOrganization() {
        return optionOrganization;
    }

    public boolean isOptionDownload() {
        return optionDownload;
    }

    public boolean isOptionDuplicationNoti() {
        return optionDuplicationNoti;
    }

    public boolean isOptionRestChatList() {
        return optionRestChatList;
    }

    public boolean isOptionLogout() {
        return optionLogout;
    }

    /**
     * Has no setter in this class, so it holds the stored value or, if none exists,
     * isOptionAllowed(12) as loaded at construction.
     */
    public boolean isOptionInviteEmail() {
        return optionInviteEmail;
    }

    /**
     * Also has no setter here; it keeps the stored value or isOptionAllowed(16) from construction.
     */
    public boolean isOptionGroupCount() {
        return optionGroupCount;
    }

    public boolean isOptionAppReport() {
        return optionAppReport;
    }

    public boolean isOptionCreateWorkgroup() {
        return optionCreateWorkgroup;
    }

    public boolean isOptionWriteFeed() {
        return optionWriteFeed;
    }

    public boolean isOptionEnterUniv() {
        return optionEnterUniv;
    }

    public boolean isOptionEmail() {
        return optionEmail;
    }

    public boolean isOptionRealName() {
        return optionRealName;
    }

    public boolean isOptionPrivacy() {
        return optionPrivacy;
    }

    public String getNetAccessKey() {
        return netAccessKey;
    }

    public long getNotiLastTime() {
        return notiLastTime;
    }

    public long getRunAppLastTime() {
        return runAppLastTime;
    }

    public int getNotifiedNumber() {
        return notifiedNumber;
    }

    public String getSectionBaseGroup() {
        return sectionBaseGroup;
    }

    public String getSectionWorkGroup() {
        return sectionWorkGroup;
    }

    public String getSectionLink() {
        return sectionLink;
    }

    public String getSectionNotice() {
        return sectionNotice;
    }

    public String getSectionChannel() {
        return sectionChannel;
    }

    public String getOptionChatName() {
        return optionChatName;
    }

    public String getOptionDashboardUrl() {
        return optionDashboardUrl;
    }

    /**
     * Fills each cached field once per instance from storage, falling back to that field's
     * default.
     */
    private void initFields() {
        // Must stay before the option loads below, which call navigator.isOptionAllowed for their
        // defaults.
        navigator = TTTalkApplication.AppSettingsProvider.getAppSettings();

        uuid = loadUuid();
        userNo = loadUserNo();
        userId = loadUserId();
        userRealName = loadUserRealName();
        userName = loadUserName();
        loginId = loadLoginId();
        userThumbUrl = loadUserThumbUrl();
        // Uses the public readGroupListType, which reads storage directly with default 0.
        groupListType = readGroupListType();
        netAccessKey = loadNetAccessKey();
        mqttClientId = loadMqttClientId();
        gcmPushId = loadGcmPushId();
        customerId = loadCustomerId();
        siteCustomerId = loadSiteCustomerId();
        siteImageUrl = loadSiteImageUrl();

        lastCacheTime = loadLastCacheTime();
        lastPatchTime = loadLastPatchTime();
        keypadHeight = loadKeypadHeight();
        notifiedNumber = loadNotifiedNumber();
        badgeNumber = loadBadgeNumber();
        lastPathFilePicker = loadLastPathFilePicker();

        sectionBaseGroup = loadSectionBaseGroup();
        sectionWorkGroup = loadSectionWorkGroup();
        sectionChannel = loadSectionChannel();
        sectionLink = loadSectionLink();
        sectionNotice = loadSectionNotice();

        loginTime = loadLoginTime();
        notiLastTime = loadNotiLastTime();
        runAppLastTime = loadRunAppLastTime();
        notificationChannel = loadNotificationChannel();

        optionName = loadOptionName();
        optionPhoneNumber = loadOptionPhoneNumber();
        optionUserPhoto = loadOptionUserPhoto();
        optionChannel = loadOptionChannel();
        optionEmail = loadOptionEmail();
        optionInviteOutside = loadOptionInviteOutside();
        optionInviteEmail = loadOptionInviteEmail();
        optionPollPhoto = loadOptionPollPhoto();
        optionLogout = loadOptionLogout();
        optionShareOutside = loadOptionShareOutside();
        optionPassword = loadOptionPassword();
        optionGroupCount = loadOptionGroupCount();
        optionCreateWorkgroup  = loadOptionCreateWorkgroup();
        optionWriteFeed = loadOptionWriteFeed();
        optionRealName = loadOptionRealName();
        optionPrivacy = loadOptionPrivacy();
        optionDownload = loadOptionDownload();
        optionEnterUniv = loadOptionEnterUniv();
        optionChatName = loadOptionChatName();
        optionRestChatList = loadOptionRestChatList();
        optionDuplicationNoti = loadOptionDuplicationNoti();
        optionAppReport = loadOptionAppReport();
        optionOrganization = loadOptionOrganization();
        optionDashboardUrl = loadOptionDashboardUrl();
    }

    // Falls back to an asynchronous write when the synchronous commit fails.
    public void commitEditor(Editor editor) {
        // commit writes synchronously and returns false when the disk write fails. apply then
        // queues the same changes in the background and reports no result, so callers get no
        // failure signal either way.
        if (!editor.commit()) {
            editor.apply();
        }
    }

    /**
     * Empties the whole file in one commit, so every key is removed, including option flags and
     * per-room cache times. Fields that are not reset here, such as most option flags and
     * gcmPushId, keep their cached values until a new instance reloads them with defaults.
     */
    public void clear() {
        uuid = null;
        loginId = null;
        userNo = null;
        userId = null;
        userRealName = null;
        userName = null;
        userThumbUrl = null;
        netAccessKey = null;
        mqttClientId = null;
        customerId = null;
        // Matches the default in loadLastCacheTime, so the cached value agrees with what a fresh
        // load of the emptied file returns.
        lastCacheTime = "19700101000000";
        lastPatchTime = 0;
        keypadHeight = 0;
        notifiedNumber = 0;
        badgeNumber = 0;
        cachedPath = null;
        sectionBaseGroup = null;
        sectionWorkGroup = null;
        sectionChannel = null;
        sectionLink = null;
        sectionNotice = null;
        optionEmail = false;
        notificationChannel = false;

        Editor editor = preferences.edit();
        // editor.clear removes every key in the file, not only the keys this class names.
        editor.clear();
        commitEditor(editor);
    }

    /**
     * Adds number to the cached count and returns the new total. The Editor stores the new total
     * and is committed at once.
     */
    public int addBadgeNumber(int number) {
        Editor editor = preferences.edit();
        // Example: with a cached value of 3, number 2 makes 5, which is stored and returned. A
        // negative number decrements, and nothing here stops the total going below zero or
        // overflowing int.
        badgeNumber += number;
        editor.putInt(KEY_BADGE_NUMBER, badgeNumber);
        // Unlike the setters, this commits immediately rather than leaving the write to the
        // caller.
        commitEditor(editor);
        return badgeNumber;
    }

    /**
     * Each call returns a new Editor. Pass the same one to all related setters, then to
     * commitEditor, so their keys are saved together.
     */
    public Editor edit() {
        return preferences.edit();
    }

    /**
     * Drops only the static reference. The next getInstance builds a new instance that reloads
     * every field from storage, while code still holding the old reference keeps seeing its cached
     * values.
     */
    public void releaseInstance() {
        instance = null;
    }

    /**
     * The cached value changes now, and readGroupListType returns the new value only after the
     * editor is committed.
     */
    public void setGroupListType(Editor editor, int listType) {
        groupListType = listType;
        editor.putInt(KEY_GROUP_LISTTYPE, listType);
    }

    public int getGroupListType() {
        return groupListType;
    }

    /**
     * Reads storage on every call rather than a field. For example, roomId "7" reads key
     * "LAST_CACHE_TIME7" and gives "19700101000000" when unset, and a null roomId is concatenated
     * as the text "null".
     */
    public String getLastCacheTimeFor(String roomId) {
        return preferences.getString(KEY_LAST_CACHE_TIME_HEAD + roomId, "19700101000000");
    }

    public void setLastCacheTimeFor(Editor editor, String roomId, String value) {
        // Only staged on editor; getLastCacheTimeFor sees the value once that editor is committed.
        editor.putString(KEY_LAST_CACHE_TIME_HEAD + roomId, value);
    }

    private String loadUuid() {
        // String loaders here return null for an absent key, so the matching getters return null
        // until a value is set and committed.
        return preferences.getString(KEY_TTT_UUID, null);
    }

    private String loadUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    private String loadUserNo() {
        return preferences.getString(KEY_USER_NO, null);
    }

    private String loadUserName() {
        return preferences.getString(KEY_USER_NAME, null);
    }

    private int loadBadgeNumber() {
        return preferences.getInt(KEY_BADGE_NUMBER, 0);
    }

    private String loadUserRealName() {
        return preferences.getString(KEY_USER_REAL_NAME, null);
    }

    private String loadCustomerId() {
        return preferences.getString(KEY_CUSTOMER_ID, null);
    }

    private String loadSiteCustomerId() {
        return preferences.getString(KEY_SITE_CUSTOMER_ID, null);
    }

    private String loadSiteImageUrl() { return preferences.getString(KEY_SITE_IMAGE_URL, null); }

    private String loadUserThumbUrl() {
        return preferences.getString(KEY_USER_THUMB_URL, null);
    }

    private String loadGcmPushId() {
        return preferences.getString(KEY_GCM_PUSH_ID, null);
    }

    private int loadKeypadHeight() {
        // Read only when no height is stored; once setKeypadHeight is committed, the stored pixel
        // value is used instead.
        return preferences.getInt(KEY_KEYPAD_HEIGHT, DisplayUtils.dpToPx(200.0F));
    }

    private String loadLastCacheTime() {
        return preferences.getString(KEY_LAST_CACHE_TIME, "19700101000000");
    }

    private long loadLastPatchTime() {
        return preferences.getLong(KEY_LAST_PATCH_TIME, 0);
    }

    private String loadLastPathFilePicker() {
        return preferences.getString(KEY_LAST_PATH_FILE_PICKER, null);
    }

    private String loadLoginId() {
        return preferences.getString(KEY_LOGIN_ID, null);
    }

    private long loadLoginTime() {
        return preferences.getLong(KEY_LOGIN_TIME, 0);
    }

    private String loadMqttClientId() {
        return preferences.getString(KEY_MQTT_CLIENT_ID, null);
    }

    private boolean loadOptionPassword() {
        // Defaults from isOptionAllowed apply only while the key is absent. Example: if
        // isOptionAllowed(1) is true and nothing is stored, this returns true; after
        // setOptionPassword(editor, false) is committed, it returns false.
        return preferences.getBoolean(KEY_OPTION_PASSWORD, navigator.isOptionAllowed(1));
    }

    private boolean loadOptionInviteOutside() {
        return preferences.getBoolean(KEY_OPTION_INVITE_OUTSIDE, navigator.isOptionAllowed(7));
    }

    private boolean loadOptionShareOutside() {
        return preferences.getBoolean(KEY_OPTION_SHARE_OUTSIDE, navigator.isOptionAllowed(9));
    }

    private boolean loadOptionPollPhoto() {
        return preferences.getBoolean(KEY_OPTION_POLLPHOTO, navigator.isOptionAllowed(8));
    }

    private boolean loadOptionPhoneNumber() {
        return preferences.getBoolean(KEY_OPTION_PHONE_NUMBER, navigator.isOptionAllowed(11));
    }

    private boolean loadOptionName() {
        return preferences.getBoolean(KEY_OPTION_NAME, navigator.isOptionAllowed(10));
    }

    private boolean loadOptionChannel() {
        return preferences.getBoolean(KEY_OPTION_CHANNEL, navigator.isOptionAllowed(5));
    }

    private boolean loadOptionOrganization() {
        // Unlike the navigator-based flags, this one has a fixed default, false, that does not
        // depend on the ScreenNavigator.
        return preferences.getBoolean(KEY_OPTION_ORGANIZATION, false);
    }

    private String loadOptionDashboardUrl() {
        return preferences.getString(KEY_OPTION_DASHBOARD_URL, null);
    }

    private boolean loadOptionDownload() {
        // Fixed default of true, as with loadOptionAppReport and loadOptionWriteFeed, so these
        // options read as on until a false value is stored.
        return preferences.getBoolean(KEY_OPTION_DOWNLOAD, true);
    }

    private boolean loadOptionDuplicationNoti() {
        return preferences.getBoolean(KEY_OPTION_DUPLICATION_NOTI, false);
    }

    private boolean loadOptionRestChatList() {
        return preferences.getBoolean(KEY_OPTION_REST_CHAT_LIST, false);
    }

    private boolean loadOptionUserPhoto() {
        return preferences.getBoolean(KEY_OPTION_USER_PHOTO, navigator.isOptionAllowed(14));
    }

    private boolean loadOptionLogout() {
        return preferences.getBoolean(KEY_OPTION_LOGOUT, navigator.isOptionAllowed(15));
    }

    private boolean loadOptionInviteEmail() {
        return preferences.getBoolean(KEY_OPTION_INVITE_EMAIL, navigator.isOptionAllowed(12));
    }

    private boolean loadOptionGroupCount() {
        return preferences.getBoolean(KEY_OPTION_GROUP_COUNT, navigator.isOptionAllowed(16));
    }

    private boolean loadOptionAppReport() {
        return preferences.getBoolean(KEY_OPTION_APP_REPORT, true);
    }

    private boolean loadOptionCreateWorkgroup() {
        return preferences.getBoolean(KEY_OPTION_CREATE_WORKGROUP, false);
    }

    private boolean loadOptionWriteFeed() {
        return preferences.getBoolean(KEY_OPTION_WRITE_FEED, true);
    }

    private boolean loadOptionEnterUniv() {
        return preferences.getBoolean(KEY_OPTION_ENTER_UNIV, false);
    }

    private boolean loadOptionEmail() {
        return preferences.getBoolean(KEY_OPTION_EMAIL, false);
    }

    /**
     * Public and reads storage directly. After setGroupListType without a commit, getGroupListType
     * returns the new value while this still returns the stored one.
     */
    public int readGroupListType() {
        return preferences.getInt(KEY_GROUP_LISTTYPE, 0);
    }

    private String loadSectionBaseGroup() {
        // The default is a resource string looked up at load time. An absent key therefore follows
        // the resources in effect when the instance is built, while a stored value keeps its saved
        // text.
        return preferences.getString(KEY_SECT_BASEGROUP, appContext.getResources().getString(R.string.group_base_group));
    }

    private String loadSectionWorkGroup() {
        return preferences.getString(KEY_SECT_WORKGROUP, appContext.getResources().getString(R.string.group_work_group));
    }

    private String loadSectionChannel() {
        return preferences.getString(KEY_SECT_CHANNEL, appContext.getResources().getString(R.string.channel_channel));
    }

    private String loadSectionLink() {
        // Unlike the base-group, work-group and channel sections, this has no resource default and
        // stays null until set; the same holds for loadSectionNotice.
        return preferences.getString(KEY_SECT_LINK, null);
    }

    private String loadSectionNotice() {
        return preferences.getString(KEY_SECT_NOTICE, null);
    }

    private String loadNetAccessKey() {
        return preferences.getString(KEY_NET_ACCESSKEY, null);
    }

    private long loadRunAppLastTime() {
        return preferences.getLong(KEY_RUN_APP_LAST_TIME, 0);
    }

    private long loadNotiLastTime() {
        return preferences.getLong(KEY_NOTI_LAST_TIME, 0);
    }

    private int loadNotifiedNumber() {
        return preferences.getInt(KEY_NOTIFIED_NUMBER, 0);
    }

    private boolean loadOptionRealName() {
        return preferences.getBoolean(KEY_OPTION_REAL_NAME, false);
    }

    private boolean loadOptionPrivacy() {
        return preferences.getBoolean(KEY_OPTION_PRIVACY, false);
    }

    private boolean loadNotificationChannel() {
        // Reads the stored flag with default false; clear resets the cached field to the same
        // value.
        return preferences.getBoolean(KEY_NOTIFICAION_CHANNEL, false);
    }

    private String loadOptionChatName() {
        // Returns null when absent, and getOptionChatName passes that null through.
        return preferences.getString(KEY_OPTION_CHAT_NAME, null);
    }
}
