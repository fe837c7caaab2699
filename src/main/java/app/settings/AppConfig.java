/*
 * Static configuration for the app: a fixed twenty-color palette, image size constants,
 * build-version checks and mutable feature flags, plus nested holders that read stored values
 * through the SettingsStore singleton or the application settings provider. DeviceInfo also
 * derives and persists a device UUID, and can wipe app state by clearing stores, caches, databases
 * and notifications in a fixed sequence. BadgeCounter is a lazily created singleton with three
 * kinds of count: per-key counts in a concurrent map, four in-memory unread counters, and a
 * notification count persisted in the settings store. Reads and writes of that persisted count
 * lock on the singleton.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.ChatRequests;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkDBProvider;

import app.settings2.Preferences;
import app.settings2.SettingsStore;
import app.util.DisplayUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Application-wide configuration: palette colors, image sizes, feature flags
 * and accessors for stored settings and counters.
 */
public class AppConfig {

    // ==================== COLORS ====================

    private static class ColorPalette {
        /**
         * Built on the first getInstance call; the constructor fills the shared static list, after
         * which the palette holds twenty colors.
         */
        private static ColorPalette instance = null;
        /**
         * Static list shared by the class; its insertion order is the index order callers pass to
         * paletteColor.
         */
        private static final ArrayList<Integer> colors = new ArrayList<>();

        /**
         * Appends twenty opaque ARGB colors in a fixed order, giving valid indexes 0 through 19.
         */
        private ColorPalette() {
            colors.add(Color.parseColor("#FFB46A8F"));
            colors.add(Color.parseColor("#FFD39DB9"));
            colors.add(Color.parseColor("#FFE38A87"));
            colors.add(Color.parseColor("#FFE06E5A"));
            colors.add(Color.parseColor("#FFE69A62"));
            colors.add(Color.parseColor("#FFE2C86B"));
            colors.add(Color.parseColor("#FFC5AA7B"));
            colors.add(Color.parseColor("#FFA7A774"));
            colors.add(Color.parseColor("#FF98B975"));
            colors.add(Color.parseColor("#FF579475"));
            colors.add(Color.parseColor("#FF8AB8A4"));
            colors.add(Color.parseColor("#FF78A9C9"));
            colors.add(Color.parseColor("#FF5B8EB3"));
            colors.add(Color.parseColor("#FF4D739D"));
            colors.add(Color.parseColor("#FF7893B5"));
            colors.add(Color.parseColor("#FF8D88B2"));
            colors.add(Color.parseColor("#FF6F8590"));
            colors.add(Color.parseColor("#FF91867D"));
            colors.add(Color.parseColor("#FF9FA0A0"));
            colors.add(Color.parseColor("#FF646464"));
        }

        public static ColorPalette getInstance() {
            if (instance == null) {
                instance = new ColorPalette();
            }
            return instance;
        }

        /**
         * An index at or past the list size falls back to the title bar background color resource,
         * so index 20 returns that color instead of throwing; callers must pass a non-negative
         * index, since a negative one reaches ArrayList.get unchecked.
         */
        public int getColor(int index) {
            return colors.size() <= index
                ? TTTalkApplication.appContext.getResources().getColor(R.color.title_bar_background_color)
                : colors.get(index);
        }

        /**
         * Returns the live palette list itself rather than a copy, so a caller that changes it
         * also changes what paletteColor returns.
         */
        public ArrayList<Integer> getColors() {
            return colors;
        }
    }

    /**
     * Get color from palette by index.
     */
    public static int paletteColor(int index) {
        // Builds the palette on first use, then delegates the index lookup with its fallback.
        return ColorPalette.getInstance().getColor(index);
    }

    /**
     * Get all palette colors.
     */
    public static ArrayList<Integer> getPaletteColors() {
        return ColorPalette.getInstance().getColors();
    }

    // ==================== SIZES ====================

    public static final int maxHeapBytes = (int) Runtime.getRuntime().maxMemory();
    /**
     * A quarter of the maximum heap, truncated by integer division; a 268435456-byte heap gives a
     * 67108864-byte cache.
     */
    public static final int cacheSizeBytes = (int) (maxHeapBytes / 4);
    public static final int thumbnailWidth = 600;
    public static final int thumbnailHeight = 600;
    public static final int maxImageWidth = 1280;
    public static final int maxImageHeight = 800;
    /**
     * Stays null until getImageWidth first runs; a value assigned here beforehand is returned
     * instead of the 800 default.
     */
    public static Integer imageWidth = null;

    public static int getImageWidth() {
        if (imageWidth == null) {
            imageWidth = 800;
        }
        return imageWidth;
    }

    public static int feedImageWidth(Resources resources) {
        // Adds the feed margin dimension, in pixels, to the screen width and divides by 2.4; a
        // 1080-pixel screen with a 48-pixel margin gives 1128 / 2.4 = 470, and the cast below
        // drops any fraction.
        float width = (DisplayUtils.getScreenWidthPixels(resources) + resources.getDimension(R.dimen.feed_image_rest_margin)) / 2.4f;
        return (int) width;
    }

    // ==================== FEATURE FLAGS ====================

    public static boolean cacheEnabled = true;
    /**
     * These flags default to true and are plain public statics that any caller can reassign at run
     * time.
     */
    public static boolean compressionEnabled = true;
    public static boolean previewEnabled = true;
    /**
     * Whether a sent file message is confirmed to the user once its upload succeeds.
     */
    public static boolean sendNotifyEnabled = true;

    /**
     * Reads the static field on each call, so it reflects any later reassignment of
     * sendNotifyEnabled.
     */
    public static boolean isSendNotifyEnabled() {
        return sendNotifyEnabled;
    }

    public static boolean isNotificationsSupported() {
        // Fixed to true; no device or setting check is made, and the same holds for
        // isBackgroundSyncSupported.
        return true;
    }

    public static boolean isBackgroundSyncSupported() {
        return true;
    }

    public static boolean isLollipopOrLater() {
        // Each version check compares the running SDK_INT against a fixed API level: 21 here, then
        // 30 and 20 below.
        return Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isKitKatWatchOrLater() {
        return Build.VERSION.SDK_INT >= 20;
    }

    // ==================== USER SETTINGS ====================

    /**
     * Access user preference settings.
     */
    public static class UserSettings {
        public static String getLanguage() {
            // Each UserSettings getter fetches the SettingsStore singleton with the application
            // context and returns one stored option; the store accessor that is called, not the
            // getter's own name, decides which value comes back.
            return SettingsStore.getInstance(TTTalkApplication.appContext).getOptionChatName();
        }

        public static String getRegion() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getOptionDashboardUrl();
        }

        public static boolean isPushEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionChannel();
        }

        public static boolean isVibrationEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionCreateWorkgroup();
        }

        public static boolean isSoundEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionDownload();
        }

        public static boolean isAutoPlayEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionDuplicationNoti();
        }

        public static boolean isLocationEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionEmail();
        }

        public static boolean isCameraEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionGroupCount();
        }

        public static boolean isMicrophoneEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionInviteEmail();
        }

        public static boolean isDataSaverEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionInviteOutside();
        }

        public static boolean isDarkModeEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionLogout();
        }

        public static boolean isHapticEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionName();
        }

        public static boolean isAnonymousModeEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionOrganization();
        }

        public static boolean isReadReceiptEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionPassword();
        }

        public static boolean isTypingIndicatorEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionPhoneNumber();
        }

        public static boolean isOnlineStatusShown() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionPollPhoto();
        }

        public static boolean isPreviewEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionPrivacy();
        }

        public static boolean isAutoSaveEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionRealName();
        }

        public static boolean isBackupEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionRestChatList();
        }

        public static boolean isNotificationSoundEnabled() {
            // Reads the same store option as isReportEnabled, so these two getters always return
            // the same value.
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionAppReport();
        }

        public static boolean isSyncEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionShareOutside();
        }

        public static boolean isAdsEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionUserPhoto();
        }

        public static boolean isTrackingEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionWriteFeed();
        }

        public static boolean isReportEnabled() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionAppReport();
        }

        public static boolean isDownloadEnabled() {
            // Reads the same store option as isSoundEnabled, so both getters agree.
            return SettingsStore.getInstance(TTTalkApplication.appContext).isOptionDownload();
        }

        /**
         * No stored option restricts deleting a chat message, so delete is always offered.
         */
        public static boolean isDeleteRestricted() {
            return false;
        }
    }

    // ==================== DEVICE INFO ====================

    /**
     * Device and user information, version info, and app state reset.
     */
    public static class DeviceInfo {
        public static String getVersionName() {
            try {
                // Flag 0 requests the basic package info for the app's own package; a
                // NameNotFoundException is rethrown as an unchecked RuntimeException, so callers
                // see no checked exception.
                return TTTalkApplication.appContext.getPackageManager().getPackageInfo(
                    TTTalkApplication.appContext.getPackageName(), 0
                ).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                throw new RuntimeException("Could not get package name: " + ex);
            }
        }

        public static int getVersionCode() {
            try {
                // Same lookup as getVersionName, returning the integer versionCode field instead.
                return TTTalkApplication.appContext.getPackageManager().getPackageInfo(
                    TTTalkApplication.appContext.getPackageName(), 0
                ).versionCode;
            } catch (PackageManager.NameNotFoundException ex) {
                throw new RuntimeException("Could not get package name: " + ex);
            }
        }

        public static String getDeviceUuid() {
            UUID uuid;
            SettingsStore settingsStore = SettingsStore.getInstance(TTTalkApplication.appContext);
            // A stored UUID takes priority, so after the first call the same id is returned for as
            // long as the store keeps it.
            String storedUuid = settingsStore.getUuid();

            if (storedUuid != null) {
                // The stored string must be in standard UUID form, or UUID.fromString throws
                // IllegalArgumentException.
                uuid = UUID.fromString(storedUuid);
            } else {
                // Reached only when nothing is stored yet: the secure ANDROID_ID is read to derive
                // a new id.
                final String androidId = Settings.Secure.getString(
                    TTTalkApplication.appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                );

                SharedPreferences.Editor edit = settingsStore.edit();

                // The literal is the receiver of equals, so a null androidId compares false here
                // instead of throwing.
                if ("9774d56d682e549c".equals(androidId)) {
                    // Fixed ANDROID_ID value: derive the UUID from telephony identifiers instead
                    String deviceUuid = buildDeviceUuid(TTTalkApplication.appContext);
                    settingsStore.setUuid(edit, deviceUuid);
                    settingsStore.commitEditor(edit);
                    // Returns early with the string from buildDeviceUuid, skipping the UUID round
                    // trip at the end.
                    return deviceUuid;
                } else {
                    // nameUUIDFromBytes gives a name-based (version 3) UUID, so the same
                    // ANDROID_ID always maps to the same id, which is then committed for later
                    // calls.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
                    settingsStore.setUuid(edit, uuid.toString());
                    settingsStore.commitEditor(edit);
                }
            }

            return uuid.toString();
        }

        private static String buildDeviceUuid(Context context) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmDevice = tm.getDeviceId();
            final String tmSerial = tm.getSimSerialNumber();
            final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

            // The int hash is sign-extended to long and becomes the most significant 64 bits of
            // the UUID.
            long deviceSerialUuid = androidId.hashCode();
            // The device id hash is shifted into the top 32 bits of the low half and the SIM
            // serial hash is OR-ed in below it, with a null value counting as 0; hashes 1 and 2
            // give 0x0000000100000002.
            long serialIdUuid = ((long) (tmDevice == null ? 0 : tmDevice.hashCode()) << 32)
                | (tmSerial == null ? 0 : tmSerial.hashCode());

            return new UUID(deviceSerialUuid, serialIdUuid).toString();
        }

        public static String getPushToken() {
            // Each DeviceInfo getter from here reads a single value, without caching, from either
            // the SettingsStore singleton or the application settings provider, as its call shows.
            return SettingsStore.getInstance(TTTalkApplication.appContext).getCustomerId();
        }

        public static String getDeviceName() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getTabTitle();
        }

        public static int getUnreadCount() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getCount();
        }

        public static int getFollowerCount() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getIndex();
        }

        public static ArrayList<String> getTabList() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getNameList();
        }

        public static ArrayList<ChatRequests.BaseRequest> getPostList() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getTabItems();
        }

        public static ArrayList<Integer> getLikeIds() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getIdList();
        }

        public static ArrayList<Integer> getFollowIds() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getCodeList();
        }

        public static String getNickname() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserRealName();
        }

        public static String getAvatarUrl() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserThumbUrl();
        }

        public static String getEmail() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserId();
        }

        public static String getUserLevel() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserNo();
        }

        public static String getUserKey() {
            // Returns the same stored value as getUserLevel.
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserNo();
        }

        public static String getSignature() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserName();
        }

        public static String getStoredPassword() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getNetAccessKey();
        }

        public static ArrayList<ChatRequests.BaseRequest> getPostsForContext(Context context) {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getChannelItems(context);
        }

        public static String getAppToken() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getSubtitle();
        }

        public static boolean isTypeThreeEnabled() {
            // isOptionAllowed is queried with the codes 3 and 4 by this getter and the next one.
            return TTTalkApplication.AppSettingsProvider.getAppSettings().isOptionAllowed(3);
        }

        public static boolean isTypeFourEnabled() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().isOptionAllowed(4);
        }

        public static boolean hasCredentials() {
            SettingsStore settingsStore = SettingsStore.getInstance(TTTalkApplication.appContext);
            String username = settingsStore.getNetAccessKey();
            String password = settingsStore.getMqttClientId();

            // TextUtils.isEmpty treats null and an empty string alike, so the result is true only
            // when both the net access key and the MQTT client id hold text.
            return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
        }

        public static boolean resetAppState() {
            SettingsStore settingsStore = SettingsStore.getInstance(TTTalkApplication.appContext);
            // The store is cleared first and its singleton released after, so the next getInstance
            // call builds a fresh instance.
            settingsStore.clear();
            settingsStore.releaseInstance();

            // Reset all user preferences
            Preferences preferences = Preferences.getInstance(TTTalkApplication.appContext);
            // Same two-step order for the user preferences: stored values are cleared, then reset
            // runs.
            preferences.clearPreferences();
            preferences.reset();

            // Cleanup files and cache
            MQTTNServiceWatcher.stopWatcher(TTTalkApplication.appContext);
            // With the MQTT service watcher already stopped, the network receiver is unregistered
            // before the MQTT, once, chat and temp caches are deleted.
            app.profile.NetworkMonitor.getInstance().unregisterReceiver(TTTalkApplication.appContext);
            FileLoader.cleanMqttCache(TTTalkApplication.appContext);
            FileLoader.cleanOnceCache(TTTalkApplication.appContext);
            FileLoader.cleanChatCache(TTTalkApplication.appContext);
            FileLoader.cleanTempFiles(TTTalkApplication.appContext);

            // Reset databases
            TTTalkDBProvider.resetDatabase(TTTalkApplication.appContext);
            // Follows the database reset by also resetting the in-memory content store.
            TTTalkContent.ContentStore.getInstance().reset();

            // Clear notifications and badges
            NotificationController notificationController =
                NotificationController.getInstance(TTTalkApplication.appContext);
            notificationController.cancelAllNotifications();
            // Once every notification is cancelled, the badge count is set to 0.
            notificationController.sendBadgeCount(TTTalkApplication.appContext, 0);

            // Returns true unconditionally; no step is wrapped in a try, so an exception from any
            // step propagates and the steps after it do not run.
            return true;
        }
    }

    // ==================== ACCOUNT INFO ====================

    /**
     * User account credentials and session information.
     */
    public static class AccountInfo {
        public static String getUsername() {
            // The stored MQTT client id serves as the username.
            return SettingsStore.getInstance(TTTalkApplication.appContext).getMqttClientId();
        }

        public static char[] getPassword() {
            // Reads the net access key; null or empty text yields null rather than an empty array,
            // so callers must check for null.
            String password = SettingsStore.getInstance(TTTalkApplication.appContext).getNetAccessKey();
            if (!TextUtils.isEmpty(password)) {
                return password.toCharArray();
            }
            return null;
        }

        public static String getSessionToken() {
            return TTTalkApplication.AppSettingsProvider.getAppSettings().getDescription();
        }

        public static String getAccountEmail() {
            return SettingsStore.getInstance(TTTalkApplication.appContext).getUserId();
        }

        public static int getSessionTimeoutSeconds() {
            // Fixed at 30 minutes, that is 1800 seconds.
            return 30 * 60;
        }
    }

    // ==================== BADGE COUNTER ====================

    /**
     * Badge Counter - per-key counts plus message, notice, follow and like counters,
     * and a notification count kept in preferences.
     */
    public static class BadgeCounter {
        /**
         * Created lazily by getInstance, which the private constructor makes the only way to
         * obtain one; its monitor guards the persisted count in readStoredCount, saveStoredCount
         * and saveCount.
         */
        private static BadgeCounter instance = null;

        /**
         * Per-source counts; ConcurrentHashMap rejects null keys, and values may be negative
         * because putCount stores them unchanged.
         */
        private ConcurrentHashMap<String, Integer> countsByKey = new ConcurrentHashMap<>();

        /**
         * Held only in memory: reload zeroes messages and refills notices, while follows and likes
         * keep their values until set or added to.
         */
        private int unreadMessages = 0;
        private int unreadNotices = 0;
        private int unreadFollows = 0;
        private int unreadLikes = 0;

        private TTTalkContent.ContentStore contentStore;

        private BadgeCounter() {
            // Keeps the content store singleton that reload reads its totals from.
            contentStore = TTTalkContent.ContentStore.getInstance();
        }

        public static BadgeCounter getInstance() {
            if (instance == null) {
                instance = new BadgeCounter();
            }
            return instance;
        }

        /**
         * Get total count across all sources.
         */
        public int getTotalCount() {
            // Sums every per-key value and clamps a negative total to 0; counts a=3 and b=-5 sum
            // to -2, so 0 is returned.
            int total = 0;
            Collection<Integer> counts = countsByKey.values();

            for (Integer count : counts) {
                total += count;
            }

            return (total >= 0) ? total : 0;
        }

        /**
         * Get count for specific source key.
         */
        public int getCount(String sourceKey) {
            Integer sourceCount = countsByKey.get(sourceKey);

            // An absent key and a negative stored value both read as 0.
            if (sourceCount == null || sourceCount < 0) {
                return 0;
            }

            return sourceCount;
        }

        public int getMessageCount() {
            return unreadMessages;
        }

        public int getNoticeCount() {
            return unreadNotices;
        }

        public int getFollowCount() {
            return unreadFollows;
        }

        public int getLikeCount() {
            return unreadLikes;
        }

        /**
         * Read the stored notification count from preferences.
         */
        public int readStoredCount() {
            SettingsStore settingsStore = SettingsStore.getInstance(TTTalkApplication.appContext);

            // Locks on the singleton so this read does not fall between the read and the commit in
            // saveStoredCount.
            synchronized (instance) {
                return settingsStore.getNotifiedNumber();
            }
        }

        /**
         * Reload counts from content store.
         */
        public void reload() {
            // The message count starts over at 0, while notices take the content store's unread
            // total.
            unreadMessages = 0;
            unreadNotices = contentStore.getUnreadTotal();

            // The map is emptied and then refilled from the content store's per-key counts, so
            // keys the store no longer reports are dropped.
            countsByKey.clear();
            countsByKey.putAll(contentStore.getCountsByKey());
        }

        /**
         * Add to message count; a delta of exactly 1 also adds one to the notice count.
         */
        public void addMessageCount(int delta) {
            // Only a delta of exactly 1 also bumps notices; a delta of 2 leaves them unchanged.
            if (delta == 1) {
                addNoticeCount(1);
            }

            // Clamps at 0: with 2 unread and a delta of -5 the count becomes 0, not -3.
            if (unreadMessages + delta < 0) {
                unreadMessages = 0;
            } else {
                unreadMessages += delta;
            }
        }

        /**
         * Add to notice count.
         */
        public void addNoticeCount(int delta) {
            // Same clamp at 0 as addMessageCount.
            if (unreadNotices + delta < 0) {
                unreadNotices = 0;
            } else {
                unreadNotices += delta;
            }
        }

        /**
         * Add to follow count.
         */
        public void addFollowCount(int delta) {
            // Same clamp at 0: 1 unread follow plus -3 leaves 0.
            if (unreadFollows + delta < 0) {
                unreadFollows = 0;
            } else {
                unreadFollows += delta;
            }
        }

        /**
         * Save stored notification count to preferences with delta.
         */
        public void saveStoredCount(int delta) {
            SettingsStore settingsStore = SettingsStore.getInstance(TTTalkApplication.appContext);
            // The editor is taken outside the lock; only the read, the adjustment and the commit
            // run under it.
            SharedPreferences.Editor edit = settingsStore.edit();

            synchronized (instance) {
                // A stored 3 with a delta of -5 gives -2, which is clamped to 0 before saving.
                int newCount = settingsStore.getNotifiedNumber() + delta;

                if (newCount < 0) {
                    newCount = 0;
                }

                settingsStore.setNotifiedNumber(edit, newCount);
                settingsStore.commitEditor(edit);
            }
        }

        /**
         * Add to like count.
         */
        public void addLikeCount(int delta) {
            // Same clamp at 0 as the other add methods.
            if (unreadLikes + delta < 0) {
                unreadLikes = 0;
            } else {
                unreadLikes += delta;
            }
        }

        /**
         * Set count with specific source key.
         */
        public void putCount(String sourceKey, int count) {
            // Null or empty keys are ignored; any count, negative included, replaces the current
            // value.
            if (!TextUtils.isEmpty(sourceKey)) {
                countsByKey.put(sourceKey, count);
            }
        }

        /**
         * Add to count with specific source key.
         */
        public void addCount(String sourceKey, int delta) {
            // The key must be non-null, since ConcurrentHashMap rejects a null key with
            // NullPointerException.
            Integer currentCount = countsByKey.get(sourceKey);

            // A new key starts at the delta, or at 0 when the delta is negative, so a first call
            // with -2 stores the key with 0.
            if (currentCount == null) {
                if (delta < 0) {
                    delta = 0;
                }

                countsByKey.put(sourceKey, delta);
            } else {
                // An existing 4 plus a delta of -6 gives -2, which is stored as 0.
                int newCount = currentCount + delta;

                if (newCount < 0) {
                    newCount = 0;
                }

                countsByKey.put(sourceKey, newCount);
            }
        }

        /**
         * Set notice count.
         */
        public void setNoticeCount(int count) {
            // Negative input is stored as 0.
            if (count < 0) {
                count = 0;
            }

            unreadNotices = count;
        }

        /**
         * Set follow count.
         */
        public void setFollowCount(int count) {
            // Stored as given, with no clamp at 0, unlike setNoticeCount.
            unreadFollows = count;
        }

        /**
         * Save notification count to stored preferences.
         */
        public void saveCount(int count) {
            SettingsStore settingsStore = SettingsStore.getInstance(TTTalkApplication.appContext);
            SharedPreferences.Editor edit = settingsStore.edit();

            // Overwrites the persisted count under the singleton lock, storing negative input as
            // 0, and commits before the lock is released.
            synchronized (instance) {
                if (count < 0) {
                    count = 0;
                }

                settingsStore.setNotifiedNumber(edit, count);
                settingsStore.commitEditor(edit);
            }
        }

        /**
         * Set like count.
         */
        public void setLikeCount(int count) {
            // Stored as given, with no clamp, like setFollowCount.
            unreadLikes = count;
        }
    }
}
