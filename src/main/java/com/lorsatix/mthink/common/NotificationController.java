/*
 * Builds and posts status-bar notifications for chat messages, feed posts and comments, alerts,
 * notices and polls, and broadcasts launcher badge counts. Each put method checks the global and
 * per-group switches, fetches a round avatar from cache or network, and stores a task in a
 * concurrent map keyed by category; a one-second debounce on a main-looper Handler starts every
 * unposted task 600 ms apart. When run, chat and feed tasks first skip if their screen is already
 * on top; a task that passes its switch check picks a channel, sets sound, vibration and lights,
 * and, for the types it handles, posts.
 */
package com.lorsatix.mthink.common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.ChattActivity;
import com.lorsatix.mthink.activity.FeedDetailActivity;
import com.lorsatix.mthink.activity.GroupActivity;
import com.lorsatix.mthink.activity.PollActivity;
import com.lorsatix.mthink.activity.RingtonePickerFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.activity.TTTalkMainActivity;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.settings.DefaultSettings;
import com.lorsatix.mthink.store.TTTalkContent;

import app.profile.ActivityLifecycleManager;
import app.settings.AppConfig;
import app.settings2.Preferences;
import app.settings2.SettingsStore;
import debug.Logger;
import app.http.ServerApis;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.app.NotificationCompat;

/**
 * One shared instance owns the pending-task map, the Handler and the avatar cache. The two
 * concrete task classes are inner classes, so they read context and call resolveChannelId,
 * setNotificationEffect and allocateNotificationId on this same instance.
 */
public class NotificationController {
    /**
     * Next id handed out by allocateNotificationId while auto play is enabled. It starts at 5,
     * above the fixed ids 0 to 4 that the tasks otherwise use, and grows by one for each
     * notification posted in that mode, so each one gets its own slot.
     */
    private int notificationIdCounter = 5;

    /**
     * Application context taken in the constructor, so the long-lived singleton holds no Activity.
     * Most service, resource and preference lookups go through it; the static channel setup and
     * the badge methods also use a context passed in by the caller.
     */
    private Context context = null;

    /**
     * Bound to the main looper, so the dispatch runnable, every queued task and the badge runnable
     * run on the main thread one at a time. removeCallbacks only cancels them because this same
     * Handler both posts and removes them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Round avatars keyed by the raw thumbnail URL as passed in, not the resolved one.
     * getBitmapFromUrl fills it after a successful download, and the put methods read it through
     * get2 before downloading.
     */
    private ImageLoader.BitmapPool imageCache = new ImageLoader.BitmapPool();

    /**
     * Used by putChatNotification and putNotification to find the chat room and the feed behind an
     * incoming item.
     */
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();

    /**
     * Newest task per category: the put methods use key 0 for chat, 1 for feeds and comments, 2
     * for alerts, 3 for notices and 4 for polls. Entries are replaced, not removed, so a task
     * stays here after it is posted and the cancel methods can still read what it showed.
     */
    private ConcurrentHashMap<Integer, NotificationTask> pendingNotifications = new ConcurrentHashMap<>();

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static NotificationController instance;

    /**
     * Private; getInstance is the way in, and it also creates the channels on first use.
     */
    private NotificationController(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Dispatch step, run one second after the last enqueueNotification call. It walks every stored
     * task and schedules those whose posted flag is still false, so a task skipped earlier, for
     * example because its screen was on top, is tried again on the next dispatch.
     */
    private Runnable notificationRunnable = new Runnable() {
        @Override
        public void run() {
            if (Logger.enabled) {
                Logger.debug("NotificationController", "NOTIFICATION.run - notificaion");
            }

            if (pendingNotifications.isEmpty() == false) {
                // Counts only the tasks actually scheduled, so the stagger has no gaps: with three
                // unposted tasks they run at 0, 600 and 1200 ms after this point.
                int index = 0;

                // The map's enumeration is weakly consistent, so a put from another thread during
                // this walk does not throw. The order of tasks follows the map, not the time they
                // arrived.
                Enumeration<NotificationTask> tasks = pendingNotifications.elements();
                while (tasks.hasMoreElements()) {
                    NotificationTask task = tasks.nextElement();
                    if (task.posted == false) {
                        if (Logger.enabled) {
                            Logger.debug("NotificationController", "NOTIFICATION.run - notification type=" + task.getNotificationType());
                        }

                        handler.postDelayed(task, 600 * index);
                        index++;
                    }
                }
            }
        }
    };

    /**
     * Debounced badge update started by scheduleBadgeBroadcast. It reads the stored badge number
     * rather than any argument, caps it at 99 and broadcasts BADGE_COUNT_UPDATE naming this
     * package and its launcher activity.
     */
    private Runnable badgeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                SettingsStore prefs = SettingsStore.getInstance(context);
                if(Logger.enabled) {
                    Logger.info("MTHINK", "mRunnableBroadCast.run - packageName=" + context.getPackageName()
                            + ", className=" + getLauncherActivityName(context) + ", number=" + prefs.getBadgeNumber());
                }

                int badgeNumber = prefs.getBadgeNumber();
                // Example: a stored count of 150 is sent as 99, while 42 is sent unchanged.
                int number = 99 < badgeNumber ? 99 : badgeNumber;
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count_package_name", context.getPackageName());
                // Looked up again on each run; an empty string goes out if no launcher activity is
                // found.
                intent.putExtra("badge_count_class_name", getLauncherActivityName(context));
                intent.putExtra("badge_count", number);

                context.sendBroadcast(intent);
            } catch (Exception e) {
                Logger.error("NotificationController", "mRunnableBroadCast.run - Exception=" + e.getMessage(), e);
            }
        }
    };

    /**
     * Returns true when the repeating do-not-disturb setting is on and the current time of day
     * falls inside its window; the local holding the answer is named taskForeground but only means
     * inside the window. When isNoDisturbRepeat is false the result is always false.
     */
    private boolean isSilentMode(Preferences prefs) {
        boolean taskForeground = false;
        boolean isSilentMode = prefs.isNoDisturbRepeat();

        if (isSilentMode == true) {
            Logger.debug("NotificationController", "isSilentMode - isSilentMode is TRUE");

            // now keeps its own seconds and milliseconds; only its date part is overwritten below.
            long now = System.currentTimeMillis();

            // Only the time of day is compared, so every value is moved to the same fixed date
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(2015, 2, 2);
            long nowDate = c.getTimeInMillis();

            c.setTimeInMillis(prefs.getNoDisturbStart());
            c.set(2015, 2, 2);
            // Seconds and milliseconds are cleared on start and end but not on now, so a now
            // inside the end minute, such as 18:00:40 against an end of 18:00, is still later than
            // end.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long start = c.getTimeInMillis();

            c.setTimeInMillis(prefs.getNoDisturbEnd());
            c.set(2015, 2, 2);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long end = c.getTimeInMillis();

            // One minute past end, so in the same-day case the whole end minute counts as quiet:
            // with end 18:00, any time up to 18:00:59.999 is inside.
            c.add(Calendar.MINUTE, 1);
            long endPlus5Minute = c.getTimeInMillis();

            // Window that wraps past midnight. Example: start 22:00, end 07:00; at 23:30 the time
            // is not before start, so it is quiet; at 12:00 it is before start and after end, so
            // it is not; at exactly 07:00:00.000 it is not after end, so it is still quiet.
            if (start > end) {
                long current = nowDate;

                if (current < start && current > end) {
                    taskForeground = false;
                } else {
                    taskForeground = true;
                }
            } else {
                // Same-day window with the start instant excluded. Example: start 09:00, end
                // 18:00; 09:00:00.000 is not after start and so not quiet, while 12:00 is quiet.
                // When start equals end, only the minute just after start counts as quiet.
                long current = nowDate;
                if (start < current && current < endPlus5Minute) {
                    taskForeground = true;
                }
            }
        }

        return taskForeground;
    }

    /**
     * Debounce: each call drops a pending badge run and schedules a new one a second later, so a
     * burst of calls sends one broadcast carrying the count stored at that moment.
     */
    private void scheduleBadgeBroadcast() {
        this.handler.removeCallbacks(badgeRunnable);
        this.handler.postDelayed(badgeRunnable, 1000);
    }

    /**
     * Stores the task under its category key and restarts the one-second dispatch timer. Example:
     * chat messages arriving at 0, 300 and 600 ms each replace key 0 and push the timer back, so
     * dispatch runs at 1600 ms and shows only the third message.
     */
    private void enqueueNotification(int type, NotificationTask task) {
        this.handler.removeCallbacks(notificationRunnable);

        // Both branches replace whatever was stored, so an earlier task for the same key that no
        // dispatch has scheduled yet is dropped.
        NotificationTask existTask = (NotificationTask)pendingNotifications.get(type);
        if (existTask == null) {
            pendingNotifications.put(type, task);
        } else {
            pendingNotifications.put(type, task);
        }

        handler.postDelayed(notificationRunnable, 1000);
    }

    /**
     * Adjusts a built Notification in place from the preferences: the quiet window wins, then
     * isNotificationBit0, then the phone's ringer mode. Only defaults and sound are changed, so it
     * must run after builder.build() and before notify. When the window is not active and
     * isNotificationBit0 is false, the notification keeps what the builder gave it.
     */
    private void setNotificationEffect(Notification notification, int notificationType,
                                       int notificationId, TTTalkContent.GroupSettings group) {
        Preferences prefs = Preferences.getInstance(context);

        boolean silentMode = isSilentMode(prefs);
        if (silentMode == true) {
            // Inside the window only lights remain and any sound is cleared; the builder's
            // defaults are replaced, not added to.
            notification.defaults = Notification.DEFAULT_LIGHTS;
            notification.sound = null;
        } else if (prefs.isNotificationBit0() == true) {
            AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            switch (audio.getRingerMode()) {
                // The phone is silent: lights only, again replacing the defaults.
                case AudioManager.RINGER_MODE_SILENT:
                    notification.defaults = Notification.DEFAULT_LIGHTS;
                    break;

                // In vibrate mode vibration and lights are added only when isNotificationBit1 is
                // true; otherwise the defaults are left as built.
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (prefs.isNotificationBit1() == true) {
                        notification.defaults = notification.defaults |
                                Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
                    }
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    // Below Android 8 the sound is set on the notification itself; from Android 8
                    // on the channel decides the sound, so this block is skipped there.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                        String groupSound;
                        String sound = prefs.getRingtone();

                        // A group with its own sound overrides the ringtone preference. The
                        // literal string "null" means no sound; for a group that value still wins,
                        // so no sound is set and the global ringtone is not used.
                        if ((group != null) && group.hasCustomSound()) {
                            groupSound = group.getCustomSound();
                            if (groupSound.equals("null") == false) {
                                notification.sound = Uri.parse(resolveSoundUri(groupSound));
                            }
                        } else {
                            if (sound.equals("null") == false) {
                                notification.sound = Uri.parse(resolveSoundUri(sound));
                            } else {
                                if (Logger.enabled) {
                                    Logger.debug("NotificationController", "setNotificationEffect - sound is NULL");
                                }
                            }
                        }
                    }

                    // In normal ringer mode lights are always added, plus vibration when
                    // isNotificationBit1 is true; both are ORed into the builder's defaults rather
                    // than replacing them.
                    notification.defaults |= Notification.DEFAULT_LIGHTS;
                    if (prefs.isNotificationBit1() == true) {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }

                    break;
            }
        }
    }

    /**
     * Returns the given channel id unchanged below Android 8, where channels do not exist. From
     * Android 8 on it swaps in the do-not-disturb channel while the quiet window is active, and
     * that channel is created without sound or vibration.
     */
    private String resolveChannelId(String channelId) {
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
            Logger.debug("NotificationController", "setNotificationChannelEffect - is not support notification channel");
            return channelId;
        }

        Preferences prefs = Preferences.getInstance(context);

        boolean silentMode = isSilentMode(prefs);
        if (silentMode == true) {
            channelId = context.getResources().getString(R.string.notification_channel_id_distrub);
        }

        return channelId;
    }

    /**
     * Creates the five channels used here: notice, post, comment and chat at high importance, plus
     * the quiet-window channel at low importance. Each is created only when the manager has none
     * with that id, so a channel that already exists, with any settings the user changed, is left
     * as it is.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        final int high = NotificationManager.IMPORTANCE_HIGH;
        final int low = NotificationManager.IMPORTANCE_LOW;

        // 1. 공지알림
        String noticeChannelName = context.getResources().getString(R.string.notification_channel_notice_name);
        String noticeChannelId = context.getResources().getString(R.string.notification_channel_id_notice);
        NotificationChannel noticeChannel = new NotificationChannel(noticeChannelId, noticeChannelName, high);
        if(notificationManager.getNotificationChannel(noticeChannelId) == null) {
            noticeChannel = new NotificationChannel(noticeChannelId, noticeChannelName, high);
            noticeChannel.setShowBadge(true);
            noticeChannel.enableVibration(true);
            noticeChannel.enableLights(true);
            noticeChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(noticeChannel);
        }

        // 2. 새글 알림
        String postChannelName = context.getResources().getString(R.string.notification_channel_post_name);
        String postChannelId = context.getResources().getString(R.string.notification_channel_id_post);

        if(notificationManager.getNotificationChannel(postChannelId) == null) {
            NotificationChannel postChannel = new NotificationChannel(postChannelId, postChannelName, high);
            postChannel.setShowBadge(true);
            postChannel.enableVibration(true);
            postChannel.enableLights(true);
            postChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(postChannel);
        }

        // 3. 댓글 알림
        String commentChannelName = context.getResources().getString(R.string.notification_channel_comment_name);
        String commentChannelId = context.getResources().getString(R.string.notification_channel_id_comment);

        if(notificationManager.getNotificationChannel(commentChannelId) == null) {
            NotificationChannel commentChannel = new NotificationChannel(commentChannelId, commentChannelName, high);
            commentChannel.setShowBadge(true);
            commentChannel.enableVibration(true);
            commentChannel.enableLights(true);
            commentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(commentChannel);
        }

        // 4. 채팅 알림
        String chatChannelName = context.getResources().getString(R.string.notification_channel_chat_name);
        String chatChannelId = context.getResources().getString(R.string.notification_channel_id_chat);

        if(notificationManager.getNotificationChannel(chatChannelId) == null) {
            NotificationChannel chatChannel = new NotificationChannel(chatChannelId, chatChannelName, high);
            chatChannel.setShowBadge(true);
            chatChannel.enableVibration(true);
            chatChannel.enableLights(true);
            chatChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(chatChannel);
        }

        // 5. 방해금지모드 알림
        String distrubChannelName = context.getResources().getString(R.string.notification_channel_distrub_name);
        String distrubChannelId = context.getResources().getString(R.string.notification_channel_id_distrub);

        if(notificationManager.getNotificationChannel(distrubChannelId) == null) {
            // Low importance, no vibration and no sound, so notifications routed here by
            // resolveChannelId still show and light up but stay quiet.
            NotificationChannel distrubChannel = new NotificationChannel(distrubChannelId, distrubChannelName, low);
            distrubChannel.setShowBadge(true);
            distrubChannel.enableVibration(false);
            distrubChannel.setSound(null, null);
            distrubChannel.enableLights(true);
            distrubChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(distrubChannel);
        }
    }

    /**
     * Each content intent built here starts from the home intent given by the configured app
     * settings, falling back to DefaultSettings when that returns null; callers then set the
     * action and extras that say what to open.
     */
    private Intent getMainIntent() {
        Intent mainIntent = TTTalkApplication.AppSettingsProvider.getAppSettings().createHomeIntent(context);
        if (mainIntent == null) {
            mainIntent = new DefaultSettings().createHomeIntent(context);
        }

        return mainIntent;
    }

    /**
     * Scales the source to the platform's large-icon size and clips it to a circle. Example: for a
     * 64 by 64 icon the circle is centred at 31.5, 31.5 with radius 32. The source bitmap is left
     * unchanged, and a null source throws.
     */
    private Bitmap makeCircularBitmap(String thumbnailUrl, Bitmap bitmap) {
        Resources res = context.getResources();
        int width = (int)res.getDimension(android.R.dimen.notification_large_icon_width);
        int height = (int)res.getDimension(android.R.dimen.notification_large_icon_height);

        Bitmap circularBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(circularBitmap);
        Path circularPath = new Path();
        circularPath.addCircle((width - 1) / 2f, (height - 1) / 2f, Math.min(width, height) / 2f, Path.Direction.CCW);
        canvas.clipPath(circularPath);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, width, height), null);

        return circularBitmap;
    }

    /**
     * Downloads a thumbnail after passing it through ServerApis.resolveUrl, makes it round and
     * caches it. For an empty URL or any failure it returns the round default user picture
     * instead; that fallback is not cached, so the next call for the same URL tries the network
     * again.
     */
    private Bitmap getBitmapFromUrl(String thumbnailUrl) {
        try {
            if (TextUtils.isEmpty(thumbnailUrl) == false) {
                String url = ServerApis.resolveUrl(thumbnailUrl);
                URL uri = new URL(url);

                HttpURLConnection connection = (HttpURLConnection)uri.openConnection();
                // Connect timeout of 2.5 seconds. The download runs on the thread that called the
                // put method, before anything is queued.
                connection.setConnectTimeout(2500);
                connection.setDoInput(true);
                connection.connect();

                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                // If the stream cannot be decoded, decodeStream gives null and makeCircularBitmap
                // throws on it, which also ends in the default picture.
                Bitmap circularBitmap = makeCircularBitmap(thumbnailUrl, bitmap);
                // The full-size download is recycled once the round copy exists; only the copy is
                // kept and returned.
                if (bitmap.isRecycled() == false) {
                    bitmap.recycle();
                }

                // Keyed by the original thumbnailUrl, matching the get2 lookups in the put
                // methods.
                imageCache.put(thumbnailUrl, circularBitmap);
                return circularBitmap;
            }
        } catch (Exception e) {
            Logger.error("NotificationController", "getBitmapFromURL - Exception=" + e.getMessage(), e);
        }

        Bitmap bitmap = getDrawableBitmap(R.drawable.default_user_thumb);
        return makeCircularBitmap(thumbnailUrl, bitmap);
    }

    /**
     * The resource must be a BitmapDrawable, otherwise the cast throws ClassCastException.
     */
    private Bitmap getDrawableBitmap(int resId) {
        BitmapDrawable source = (BitmapDrawable)context.getResources().getDrawable(resId);
        return source.getBitmap();
    }

    /**
     * Synchronized, so two threads calling at once cannot create two instances. On the first call
     * on Android 8 or later it also creates the channels with the caller's context; later calls
     * return the stored instance and ignore the context.
     */
    public static synchronized NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationController.createNotificationChannels(context);
            }
        }

        return instance;
    }

    /**
     * Resolves a MAIN/LAUNCHER intent limited to this package; when several activities match, the
     * first result is used, and an empty string comes back when none match.
     */
    private String getLauncherActivityName(Context context) {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(context.getPackageName());

        List<ResolveInfo> nameList = context.getPackageManager().queryIntentActivities(intent, 0);

        if(nameList != null && nameList.size() > 0) {
            ActivityInfo info =  nameList.get(0).activityInfo;
            String name = info.name;
            return name;
        }

        return "";
    }

    /**
     * With auto play disabled it returns the fixed id given, so a new notification of the same
     * category replaces the last one; with it enabled it returns 5, 6, 7 and so on, so each
     * notification is shown separately. The cancel methods target the fixed ids 0, 1, 3 and 4.
     */
    private int allocateNotificationId(int id) {
        if (AppConfig.UserSettings.isAutoPlayEnabled() == false) {
            return id;
        }

        return notificationIdCounter++;
    }

    /**
     * Turns a stored sound value into a URI string. From Android 8 on it returns the default
     * notification sound URI whatever was passed. Below that, a value matching a group ringtone
     * item maps to that item's uri, and any other value is checked against the ringtone manager.
     */
    private String resolveSoundUri(String soundUri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            soundUri = "content://settings/system/notification_sound";
            return soundUri;
        }

        ArrayList<RingtonePickerFragment.RingtoneItem> items =
                TTTalkApplication.AppSettingsProvider.getAppSettings().getGroupItems(context);
        if(items != null) {
            for (RingtonePickerFragment.RingtoneItem item : items) {
                if (soundUri.equals(item.value)) {
                    return item.uri;
                }
            }
        }

        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // A value counts as usable only if it is in the notification ringtone list and a Ringtone
        // can be made for it; failing either test, the default notification sound is used.
        if (manager.getRingtonePosition(Uri.parse(soundUri)) == -1 ||
                RingtoneManager.getRingtone(context, Uri.parse(soundUri)) == null) {
            soundUri = "content://settings/system/notification_sound";
        }

        return soundUri;
    }

    /**
     * True only when the lifecycle manager reports the app in the foreground and its visible top
     * activity is both alive and visible.
     */
    public boolean isAppInForeground() {
        boolean ret = false;
        ActivityLifecycleManager lifecycleManager = ActivityLifecycleManager.getInstance();

        if (lifecycleManager.isForeground() == true) {
            TTTalkActivity activity = lifecycleManager.getVisibleTopActivity();
            if (activity != null) {
                if ((activity.isAlive() == true) && (activity.isVisible() == true)) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * True when the top activity, which need not be the visible one, is a live chat screen in its
     * active state showing this topic. An empty or null topic gives false without any lookup.
     */
    public boolean isChatRoomForeground(String topic) {
        boolean ret = false;
        if (TextUtils.isEmpty(topic) == false) {
            TTTalkActivity activity = ActivityLifecycleManager.getInstance().getTopActivity();
            if (activity != null) {
                // An id of 20 is what this method treats as the chat screen, and the cast below
                // relies on that.
                if ((activity.isAlive() == true) && (activity.getInvalidId() == 20)) {
                    ChattActivity c = (ChattActivity)activity;
                    if ((c.isActiveState() == true) && (topic.equals(c.getTopic()) == true)) {
                        ret = true;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Same test for the feed detail screen, id 40; the feed id is handed to isCurrentFeed as
     * given.
     */
    public boolean isFeedDetailForeground(String feedId) {
        TTTalkActivity activity = ActivityLifecycleManager.getInstance().getTopActivity();
        if (activity != null) {
            if ((activity.isAlive() == true) && (activity.getInvalidId() == 40)) {
                FeedDetailActivity a = (FeedDetailActivity)activity;
                return a.isCurrentFeed(feedId);
            }
        }

        return false;
    }

    /**
     * Like isFeedDetailForeground, but it uses the visible top activity and returns false for a
     * null comment or a comment without a feed id.
     */
    public boolean isFeedCommentVisible(TTTalkContent.FeedComment comment) {
        if ((comment != null) && (comment.feedId != null)) {
            TTTalkActivity activity = ActivityLifecycleManager.getInstance().getVisibleTopActivity();
            if (activity != null) {
                if ((activity.isAlive() == true) && (activity.getInvalidId() == 40)) {
                    FeedDetailActivity a = (FeedDetailActivity)activity;
                    return a.isCurrentFeed(comment.feedId);
                }
            }
        }

        return false;
    }

    /**
     * do/while(false) forms a block that break can leave, so each failed check falls through to
     * return false. On a group screen (id 30) the feed counts as shown when it belongs to the
     * group on display, and an empty group id gives false. On the main screen (id 10) it counts
     * when that screen reports its feed list visible.
     */
    public boolean isFeedListForeground(TTTalkContent.FeedItem feed) {
        do {
            TTTalkActivity activity = ActivityLifecycleManager.getInstance().getTopActivity();
            if (activity == null) {
                break;
            }

            if (activity.isAlive() == false) {
                break;
            }

            if (activity.getInvalidId() == 30) {
                GroupActivity a = (GroupActivity)activity;
                String groupId = a.getCurrentGroupId();
                if (TextUtils.isEmpty(groupId) == false) {
                    return feed.belongsToGroup(groupId);
                }

                break;
            }

            if (activity.getInvalidId() == 10) {
                TTTalkMainActivity a = (TTTalkMainActivity)activity;
                return a.isFeedListVisible();
            }
        } while (false);

        return false;
    }

    /**
     * True only when the top activity is alive and reports id 120; no cast or further check is
     * made.
     */
    public boolean isForeground120() {
        TTTalkActivity activity = ActivityLifecycleManager.getInstance().getTopActivity();
        if (activity == null) {
            return false;
        }

        if (activity.isAlive() == false) {
            return false;
        }

        if (activity.getInvalidId() == 120) {
            return true;
        }

        return false;
    }

    /**
     * True only when the top activity is a live main screen (id 10) whose notification tab is
     * selected.
     */
    public boolean isMainListForeground() {
        do {
            TTTalkActivity activity = ActivityLifecycleManager.getInstance().getTopActivity();
            if (activity == null) {
                break;
            }

            if (activity.isAlive() == false) {
                break;
            }

            if (activity.getInvalidId() == 10) {
                TTTalkMainActivity a = (TTTalkMainActivity)activity;
                return a.isNotificationTabSelected();
            }

            activity.getInvalidId();
        } while (false);

        return false;
    }

    /**
     * True only when the top activity is a live poll screen (id 130) whose poll list is showing.
     */
    public boolean isPollForeground() {
        TTTalkActivity activity = ActivityLifecycleManager.getInstance().getTopActivity();
        if (activity == null) {
            return false;
        }

        if (activity.isAlive() == false) {
            return false;
        }

        if (activity.getInvalidId() == 130) {
            PollActivity a = (PollActivity)activity;
            return a.isPollListShowing();
        }

        return false;
    }

    /**
     * Queues an alert under key 2 with id 2, using the cached avatar or a downloaded one. Only
     * isNotificationBit0 gates it here; the task decides again when it runs.
     */
    public void putAlertNotification(TTTalkContent.Notification2 content) {
        Preferences prefs = Preferences.getInstance(context);
        if (prefs.isNotificationBit0() == false) {
            Logger.info("NotificationController", "putAlertNotifaction - global alarm is disabled !!!");
            return;
        }

        try {
            // A null from get2 leads to a download, and getBitmapFromUrl falls back to the default
            // picture when the download fails.
            Bitmap avatar = imageCache.get2(content.thumbnailUrl);
            if (avatar == null) {
                avatar = getBitmapFromUrl(content.thumbnailUrl);
            }

            enqueueNotification(2, new PostNotificationTask(2, content, avatar, null));
        } catch (Exception e) {
            Logger.error("NotificationController", "putChatNotification - Exception=" + e.getMessage(), e);
            enqueueNotification(2, new PostNotificationTask(2, content, null, null));
        }
    }

    /**
     * Queues a chat message under key 0. It is dropped at once when
     * AppConfig.DeviceInfo.isTypeThreeEnabled is false, when isNotificationBit0 or
     * isNotificationBit5 is false, or when a type 10 room's group settings turn off group or chat
     * notifications. That group's settings travel with the task so its custom sound can be used.
     */
    public void putChatNotification(TTTalkContent.ChatMessage message) {
        if (AppConfig.DeviceInfo.isTypeThreeEnabled() == false) {
            Logger.info("NotificationController", "putChatNotification - [NAVER GET HERE] Chatt is disabled !!!");
            return;
        }

        Preferences prefs = Preferences.getInstance(context);
        if ((prefs.isNotificationBit0() == false) ||
                (prefs.isNotificationBit5() == false)) {
            Logger.info("NotificationController", "putChatNotification - global alarm is disabled !!!");
            return;
        }

        TTTalkContent.GroupSettings destinedGroup = null;

        TTTalkContent.ChatRoom room = contentStore.getChatRoom(message.topic);
        if (room != null) {
            // Only rooms of type 10 with a non-empty group id are checked against group settings;
            // other rooms, and topics with no stored room, go through with no group.
            if (room.type == 10) {
                TTTalkContent.GroupInfo gi = room.getGroupInfo();
                if (gi != null && !TextUtils.isEmpty(gi.id)) {
                    destinedGroup = prefs.getGroupSettings(gi.id);
                    if ((destinedGroup.isGroupNotifyOn() == false) ||
                            (destinedGroup.isChatNotifyOn() == false)) {
                        Logger.info("NotificationController", "putChatNotification - " +
                                "group alarm is disabled, groupId=[" + destinedGroup.groupId + "]");
                        return;
                    }
                }
            }
        }

        try {
            Bitmap avatar = imageCache.get2(message.thumbnailUrl);
            if (avatar == null) {
                avatar = getBitmapFromUrl(message.thumbnailUrl);
            }

            enqueueNotification(0, new ChatNotificationTask(0, message, avatar, destinedGroup));
        } catch (Exception e) {
            Logger.error("NotificationController", "putChatNotification - Exception=" + e.getMessage(), e);
            enqueueNotification(0, new ChatNotificationTask(0, message, null, destinedGroup));
        }
    }

    /**
     * Queues a feed or comment notification under key 1. Comments (type 3) need isNotificationBit3
     * and posts of types 1, 2 and 15 need isNotificationBit2; any other type passes with only
     * isNotificationBit0. Each recipient group must allow that kind of notification, and the last
     * recipient's settings become the task's group.
     */
    public void putNotification(TTTalkContent.Notification2 content) {
        TTTalkContent.GroupSettings destinedGroup = null;

        Preferences prefs = Preferences.getInstance(context);
        if (prefs.isNotificationBit0() == false) {
            Logger.info("NotificationController", "putNotifaction - global alarm is disabled !!!");
            return;
        }

        switch (content.type) {
            case 3: {
                TTTalkContent.FeedComment comment = (TTTalkContent.FeedComment)content.payload;
                if (prefs.isNotificationBit3() == true) {
                    int feedType = contentStore.getFeedType(comment.feedId);

                    TTTalkContent.FeedItem feed = contentStore.getFeedItem(feedType, comment.feedId);
                    // A comment whose feed is not stored, or has no recipients, skips the
                    // per-group check and goes ahead with no group.
                    if ((feed != null) && (feed.hasRecipients() == true)) {
                        for (TTTalkContent.FeedRecipient recipient : feed.getRecipients()) {
                            TTTalkContent.GroupSettings group = prefs.getGroupSettings(recipient.groupId);

                            // One group that opts out is enough to drop the whole notification.
                            // Example: a feed shared with groups A and B, where B has comment
                            // notifications off, produces nothing even though A allows it.
                            if ((group.isGroupNotifyOn() == false) ||
                                    (group.isCommentNotifyOn() == false)) {
                                Logger.info("NotificationController", "putFeedNotifaction - " +
                                        "group comment alarm is disabled, groupId=[" + group.groupId + "]");
                                return;
                            }

                            // Keeps the settings of the last recipient checked, so with several
                            // groups the custom sound comes from the last one.
                            if (destinedGroup != group) {
                                destinedGroup = group;
                            }
                        }
                    }
                } else {
                    Logger.info("NotificationController", "putFeedNotifaction - comment alarm is disabled");
                    return;
                }

                break;
            }

            case 1:
            case 2:
            case 15: {
                // For these types the payload is cast to FeedItem, so it must be one.
                TTTalkContent.FeedItem feed = (TTTalkContent.FeedItem)content.payload;
                if (prefs.isNotificationBit2() == true) {
                    if (feed.hasRecipients() == true) {
                        for (TTTalkContent.FeedRecipient recipient : feed.getRecipients()) {
                            TTTalkContent.GroupSettings group = prefs.getGroupSettings(recipient.groupId);
                            if ((group.isGroupNotifyOn() == false) ||
                                    (group.isFeedNotifyOn() == false)) {
                                Logger.info("NotificationController", "putFeedNotifaction - " +
                                        "group alarm is disabled, groupId=[" + group.groupId + "]");
                                return;
                            } else if (destinedGroup != group) {
                                destinedGroup = group;
                            }
                        }
                    }
                } else {
                    Logger.info("NotificationController", "putFeedNotifaction - alarm is disabled");
                    return;
                }

                break;
            }
        }

        try {
            Bitmap avatar = imageCache.get2(content.thumbnailUrl);
            if (avatar == null) {
                avatar = getBitmapFromUrl(content.thumbnailUrl);
            }

            enqueueNotification(1, new PostNotificationTask(1, content, avatar, destinedGroup));
        } catch (Exception e) {
            Logger.error("NotificationController", "putChatNotification - Exception=" + e.getMessage(), e);
            enqueueNotification(1, new PostNotificationTask(1, content, null, destinedGroup));
        }
    }

    /**
     * Queues a notice under key 3 with no avatar and no group; only isNotificationBit0 is checked.
     */
    public void putNoticeNotification(TTTalkContent.Notification2 content) {
        Preferences prefs = Preferences.getInstance(context);
        if (prefs.isNotificationBit0() == false) {
            Logger.info("NotificationController", "putNoticeNotification - global alarm is disabled !!!");
            return;
        }

        enqueueNotification(3, new PostNotificationTask(3, content, null, null));
    }

    /**
     * Queues a poll under key 4 with a cached or downloaded avatar, after the isNotificationBit0
     * check.
     */
    public void putPollNotification(TTTalkContent.Notification2 content) {
        Preferences prefs = Preferences.getInstance(context);
        if (prefs.isNotificationBit0() == false) {
            Logger.info("NotificationController", "putPollNotification - global alarm is disabled !!!");
            return;
        }

        try {
            Bitmap avatar = imageCache.get2(content.thumbnailUrl);
            if (avatar == null) {
                avatar = getBitmapFromUrl(content.thumbnailUrl);
            }

            enqueueNotification(4, new PostNotificationTask(4, content, avatar, null));
        } catch (Exception e) {
            // On failure the poll is still queued, without an avatar.
            enqueueNotification(4, new PostNotificationTask(4, content, null, null));
        }
    }

    /**
     * Sends the given count at once, without the 99 cap used by the delayed badge runnable, and
     * cancels that pending runnable so it cannot overwrite this value a moment later. The
     * broadcast goes out through the caller's context, while the package and launcher names come
     * from the stored one.
     */
    public void sendBadgeCount(Context context, int number) {
        this.handler.removeCallbacks(badgeRunnable);

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", this.context.getPackageName());
        intent.putExtra("badge_count_class_name", getLauncherActivityName(this.context));
        intent.putExtra("badge_count", number);

        context.sendBroadcast(intent);
    }

    /**
     * Stores 0 as the badge number and commits it before broadcasting 0, so a badge run scheduled
     * later also reads 0.
     */
    public void resetBadgeCount(Context context) {
        this.handler.removeCallbacks(badgeRunnable);

        SettingsStore prefs = SettingsStore.getInstance(context);
        SharedPreferences.Editor editor = prefs.edit();

        prefs.setBadgeNumber(editor, 0);
        prefs.commitEditor(editor);

        sendBadgeCount(context, 0);
    }

    /**
     * Cancels the notification with fixed id 0 when the newest chat task stored under key 0 is for
     * this topic. Only that one task is compared, and only id 0 is cancelled.
     */
    public void cancelChatNotification(String topic) {
        if (TextUtils.isEmpty(topic) == false) {
            NotificationTask task = pendingNotifications.get(0);
            if (task != null) {
                // Key 0 is filled only by putChatNotification, so the cast to ChatNotificationTask
                // holds.
                if (topic.equals(((ChatNotificationTask)task).message.topic) == true) {
                    NotificationManager notificationManager =
                            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(0);

                    if (Logger.enabled) {
                        Logger.debug("NotificationController", "cancelChatNotification - topic=" + topic);
                    }
                }
            }
        }
    }

    /**
     * Cancels id 1 when the newest task under key 1 refers to this feed: for a comment (type 3)
     * the comment's feed id is compared, for post types 1, 2 and 15 the feed's own id.
     */
    public void cancelFeedNotification(String feedId) {
        if (TextUtils.isEmpty(feedId) == false) {
            NotificationTask task = pendingNotifications.get(1);
            if (task != null) {
                TTTalkContent.Notification2 content = ((PostNotificationTask)task).content;
                if (content != null) {
                    switch (content.type) {
                        case 3: {
                            TTTalkContent.FeedComment comment = (TTTalkContent.FeedComment) content.payload;
                            if ((comment != null) && (feedId.equals(comment.feedId) == true)) {
                                NotificationManager notificationManager =
                                        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(1);
                            }

                            break;
                        }

                        case 1:
                        case 2:
                        case 15: {
                            TTTalkContent.FeedItem feed = (TTTalkContent.FeedItem) content.payload;
                            if ((feed != null) && (feedId.equals(feed.feedId) == true)) {
                                NotificationManager notificationManager =
                                        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager.cancel(1);
                            }

                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels id 3 when the newest task under key 3 is a notice (type 4) with this id.
     */
    public void cancelNoticeNotification(String noticeId) {
        if (TextUtils.isEmpty(noticeId) == false) {
            NotificationTask task = pendingNotifications.get(3);
            if (task != null) {
                TTTalkContent.Notification2 content = ((PostNotificationTask)task).content;
                if ((content != null) && (content.type == 4)) {
                    TTTalkContent.Notice notice = (TTTalkContent.Notice)content.payload;
                    if ((notice != null) && (noticeId.equals(notice.id) == true)) {
                        NotificationManager notificationManager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(3);
                    }
                }
            }
        }
    }

    /**
     * Cancels id 4 when the newest task under key 4 is a poll (type 5) with this id.
     */
    public void cancelPollNotification(String pollId) {
        if (TextUtils.isEmpty(pollId) == false) {
            NotificationTask task = pendingNotifications.get(4);
            if (task != null) {
                TTTalkContent.Notification2 content = ((PostNotificationTask)task).content;
                if ((content != null) && (content.type == 5)) {
                    TTTalkContent.Poll poll = (TTTalkContent.Poll)content.payload;
                    if ((poll != null) && (pollId.equals(poll.id) == true)) {
                        NotificationManager notificationManager =
                                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(4);
                    }
                }
            }
        }
    }

    /**
     * Clears every notification this app has shown, counted ids included; the stored tasks stay in
     * the map.
     */
    public void cancelAllNotifications() {
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * False for a null comment; otherwise the result of isFeedDetailForeground for the comment's
     * feed, which looks at the top activity rather than the visible one.
     */
    public boolean isFeedCommentForeground(TTTalkContent.FeedComment comment) {
        if (!((comment == null) ?
                false : isFeedDetailForeground(comment.feedId))) {
            return false;
        }

        return true;
    }

    /**
     * Schedules the debounced badge broadcast only when the given number is below 99. Example: 98
     * schedules it, while 99 or 120 does nothing; the broadcast itself sends the stored count, not
     * this argument.
     */
    public void updateBadgeIfBelowLimit(int badgeNumber) {
        if (badgeNumber >= 99) {
            return;
        }

        scheduleBadgeBroadcast();
    }

    /**
     * Base of the queued tasks. A subclass sets posted once its foreground and enabled checks
     * pass, and the dispatch runnable skips tasks where it is already true.
     */
    private static abstract class NotificationTask implements Runnable {
        public boolean posted = false;

        public abstract int getNotificationType();
    }

    /**
     * Shows one chat message. It runs on the main thread after the dispatch delay, so it re-reads
     * the foreground state and the switches at that moment instead of relying on the checks made
     * when it was queued.
     */
    private class ChatNotificationTask extends NotificationTask {
        public final TTTalkContent.ChatMessage message;
        public final Bitmap avatar;
        public final TTTalkContent.GroupSettings group;
        public final int notificationId;

        ChatNotificationTask(int notificationId, TTTalkContent.ChatMessage message, Bitmap avatar,
                             TTTalkContent.GroupSettings group) {
            this.notificationId = notificationId;
            this.message = message;
            this.avatar = avatar;
            this.group = group;
        }

        /**
         * Repeats part of the check putChatNotification made: isNotificationBit0 and
         * isNotificationBit5 must both be true, while the device flag and group settings are not
         * looked at again.
         */
        private boolean isChatNotificationEnabled() {
            Preferences prefs = Preferences.getInstance(context);
            boolean enabled = prefs.isNotificationBit0() && prefs.isNotificationBit5();

            return enabled;
        }

        /**
         * Any exception during the check counts as not in the foreground, so the notification is
         * still shown.
         */
        private boolean isChatRoomForeground() {
            try {
                if (NotificationController.getInstance(context).isChatRoomForeground(message.topic) == true) {
                    Logger.info("NotificationController", "CHAT.run - chattRoom is foreground, skip!!!");
                    return true;
                }
            } catch (Exception e) {
                Logger.error("NotificationController", "isTaskForeground - Exception=" + e.getMessage(), e);
            }

            return false;
        }

        @Override
        public void run() {
            if (isChatRoomForeground() == false) {
                boolean enabled = isChatNotificationEnabled();
                if (enabled == true) {
                    posted = true;

                    if (Logger.enabled) {
                        Logger.debug("NotificationController", "CHAT.run - [CHAT] notificaion, mTitle=" + message.title
                                + ", mMessage=" + message.getMessage() + ", mTopic=" + message.topic);
                    }

                    String title = message.title;

                    String msg = message.getMessage();
                    // Collapses the text to one line. Example: "Hi\r\n\n  there " becomes "Hi
                    // there " after the first replace, "Hi there " after the second and "Hi there"
                    // after trim.
                    msg = msg.replaceAll("(\\r|\\n)+", " ");
                    msg = msg.replaceAll("\\s+", " ");
                    msg = msg.trim();

                    NotificationManager notificationManager =
                            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Chat channel normally, or the quiet channel inside the do-not-disturb
                    // window.
                    String channelId = resolveChannelId(context.getResources().getString(R.string.notification_channel_id_chat));
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

                    // When isAutoPlayEnabled is true, which also makes allocateNotificationId hand
                    // out new ids, the notification is marked as a group summary on Android 7 and
                    // later.
                    if (AppConfig.UserSettings.isAutoPlayEnabled() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setGroupSummary(true);
                        }
                    }

                    if (avatar != null) {
                        builder.setLargeIcon(avatar);
                    }

                    builder.setSmallIcon(R.drawable.ic_push_chat_small);
                    builder.setTicker(title);
                    builder.setContentTitle(title);
                    builder.setContentText(msg);

                    builder.setOngoing(false);
                    builder.setAutoCancel(true);
                    builder.setPriority(Notification.PRIORITY_MAX);

                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

                    // The action and the topic extra tell the home screen which chat to open.
                    Intent chatIntent = getMainIntent();
                    chatIntent.setAction("com.lorsatix.mthink.noti.action.CHAT");
                    chatIntent.putExtra("com.lorsatix.mthink.noti.TOPIC", message.topic);

                    PendingIntent pendingIntent = null;

                    // From Android 12 a PendingIntent must declare its mutability, so
                    // FLAG_IMMUTABLE is added there. Request code 0 with a fixed action makes all
                    // chat notifications share one PendingIntent, whose extras FLAG_UPDATE_CURRENT
                    // replaces with the newest topic.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(context, 0,
                                chatIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(context, 0,
                                chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    builder.setContentIntent(pendingIntent);

                    Notification notification = builder.build();

                    int notificationType = getNotificationType();
                    int notificationId = getNotificationId();
                    // Sound, vibration and lights change fields of the built object directly, so
                    // this call sits between build and notify.
                    setNotificationEffect(notification, notificationType, notificationId, group);

                    // Fixed id 0 unless auto play is on, so by default a new chat message replaces
                    // the previous chat notification.
                    int nId = allocateNotificationId(0);
                    notificationManager.notify(nId, notification);
                }
            }
        }

        /**
         * Chat tasks report 30 and post tasks 10; the value is logged at dispatch and passed to
         * setNotificationEffect.
         */
        @Override
        public int getNotificationType() {
            return 30;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }

    /**
     * Shows feed, comment, alert, notice and poll notifications from one Notification2;
     * content.type chooses the channel, texts, intent extras, request code and id.
     */
    private class PostNotificationTask extends NotificationTask {
        public final TTTalkContent.Notification2 content;
        public final Bitmap avatar;
        public final TTTalkContent.GroupSettings group;
        public final int notificationId;

        PostNotificationTask(int notificationId, TTTalkContent.Notification2 content, Bitmap avatar,
                             TTTalkContent.GroupSettings group) {
            this.notificationId = notificationId;
            this.content = content;
            this.avatar = avatar;
            this.group = group;
        }

        /**
         * Type 8 is shown whatever isNotificationBit0 says; every other type needs it to be true
         * when the task runs.
         */
        private boolean isNotificationEnabled() {
            Preferences prefs = Preferences.getInstance(context);

            boolean enabled = false;

            if (content.type == 8) {
                enabled = true;
            } else {
                enabled = prefs.isNotificationBit0();
            }

            return enabled;
        }

        /**
         * Only comments (type 3) and posts (types 1, 2, 15) are held back by a matching screen;
         * other types count as not in the foreground, and so does any exception during the check.
         */
        private boolean isNotificationForeground() {
            try {
                NotificationController nc = NotificationController.getInstance(context);

                switch (content.type) {
                    case 3: {
                        TTTalkContent.FeedComment comment = (TTTalkContent.FeedComment) content.payload;
                        if (nc.isFeedCommentForeground(comment) == true) {
                            Logger.info("NotificationController", "NOTIFICATION.isTaskForeground - feedDetail is foreground, skip!!!");
                            return true;
                        }

                        break;
                    }

                    case 1:
                    case 15:
                    case 2: {
                        TTTalkContent.FeedItem feed = (TTTalkContent.FeedItem) content.payload;
                        if (nc.isFeedListForeground(feed) == true) {
                            Logger.info("NotificationController", "NOTIFICATION.isTaskForeground - feedList is foreground, skip!!!");
                            return true;
                        }

                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error("NotificationController", "isTaskForeground - Exception=" + e.getMessage(), e);
            }

            return false;
        }

        @Override
        public void run() {
            if (isNotificationForeground() == false) {
                boolean enabled = isNotificationEnabled();
                if (enabled == true) {
                    posted = true;

                    Resources res = context.getResources();
                    NotificationManager notificationManager =
                            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = null;

                    if (Logger.enabled) {
                        Logger.debug("NotificationController", "POST.run - [NOTIFICATION] notificaion, mTitle=" + content.getTitle(res));
                    }

                    // Channel choice: types 3 and 31 go to the comment channel, 4 to the notice
                    // channel and the rest to the post channel, each swapped for the quiet channel
                    // inside the do-not-disturb window.
                    switch (content.type) {
                        case 3:
                        case 31: {
                            String channelId = resolveChannelId(context.getResources().getString(R.string.notification_channel_id_comment));
                            builder = new NotificationCompat.Builder(context, channelId);

                            break;
                        }

                        case 4: {
                            // 공지 새글 알림
                            String channelId = resolveChannelId(context.getResources().getString(R.string.notification_channel_id_notice));
                            builder = new NotificationCompat.Builder(context, channelId);

                            break;
                        }

                        default: {
                            String channelId = resolveChannelId(context.getResources().getString(R.string.notification_channel_id_post));
                            builder = new NotificationCompat.Builder(context, channelId);

                            break;
                        }
                    }

                    // Same group-summary rule as for chat notifications.
                    if (AppConfig.UserSettings.isAutoPlayEnabled() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setGroupSummary(true);
                        }
                    }

                    // Feed posts and comments share one layout: avatar, title and summary from the
                    // content, request code 1 and fixed id 1.
                    switch (content.type) {
                        case 1:
                        case 15:
                        case 2:
                        case 3: {
                            if (avatar != null) {
                                builder.setLargeIcon(avatar);
                            }

                            builder.setSmallIcon(R.drawable.ic_push_small);
                            builder.setTicker(content.getTitle(res));
                            builder.setContentTitle(content.getTitle(res));
                            builder.setContentText(content.getSummary(res));

                            builder.setOngoing(false);
                            builder.setAutoCancel(true);

                            builder.setPriority(Notification.PRIORITY_MAX);

                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content.getSummary(res)));

                            Intent feedCommentIntent = getMainIntent();
                            // Only type 3 reaches the first branch, so its payload is read as a
                            // FeedComment and the intent carries the feed and comment ids; the
                            // post types send the feed id and feed type instead.
                            if ((content.type != 1) &&
                                    (content.type != 15) &&
                                    (content.type != 2)) {
                                feedCommentIntent.setAction("com.lorsatix.mthink.noti.action.FEED_COMMENT");

                                TTTalkContent.FeedComment comment = (TTTalkContent.FeedComment)content.payload;
                                feedCommentIntent.putExtra("com.lorsatix.mthink.noti.FEED_ID", comment.feedId);
                                feedCommentIntent.putExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID", comment.commentId);
                            } else {
                                feedCommentIntent.setAction("com.lorsatix.mthink.noti.action.FEED");

                                TTTalkContent.FeedItem feed = (TTTalkContent.FeedItem)content.payload;
                                feedCommentIntent.putExtra("com.lorsatix.mthink.noti.FEED_ID", feed.feedId);
                                feedCommentIntent.putExtra("com.lorsatix.mthink.noti.FEED_TYPE", feed.type);
                            }

                            PendingIntent pendingIntent = null;
                            // 31 is the Android 12 level, the same test as Build.VERSION_CODES.S
                            // used elsewhere.
                            if (Build.VERSION.SDK_INT >= 31) {
                                pendingIntent = PendingIntent.getActivity(context, 1, feedCommentIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 1,
                                        feedCommentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            builder.setContentIntent(pendingIntent);

                            Notification notification = builder.build();

                            int notificationType = getNotificationType();
                            int notificationId = getNotificationId();
                            setNotificationEffect(notification, notificationType, notificationId, group);

                            // Fixed id 1 for feed and comment notifications unless auto play is
                            // on, the id that cancelFeedNotification cancels.
                            int nId = allocateNotificationId(1);
                            notificationManager.notify(nId, notification);

                            break;
                        }

                        // Alerts (types 8 and 63) use the alert text as title and the content
                        // title as body; the ALERT intent carries only the type, with request code
                        // 2 and fixed id 2.
                        case 8:
                        case 63: {
                            if (avatar != null) {
                                builder.setLargeIcon(avatar);
                            }

                            builder.setSmallIcon(R.drawable.ic_push_small);
                            builder.setTicker(content.alertText);
                            builder.setContentTitle(content.alertText);
                            builder.setContentText(content.getTitle(res));

                            builder.setOngoing(false);
                            builder.setAutoCancel(true);

                            builder.setPriority(Notification.PRIORITY_MAX);

                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content.getTitle(res)));

                            Intent alertContentIntent = getMainIntent();
                            alertContentIntent.setAction("com.lorsatix.mthink.noti.action.ALERT");
                            alertContentIntent.putExtra("com.lorsatix.mthink.noti.TYPE", content.type);

                            PendingIntent pendingIntent = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                pendingIntent = PendingIntent.getActivity(context, 2, alertContentIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 2,
                                        alertContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            builder.setContentIntent(pendingIntent);

                            Notification notification = builder.build();

                            int notificationType = getNotificationType();
                            int notificationId = getNotificationId();
                            setNotificationEffect(notification, notificationType, notificationId, group);

                            int nId = allocateNotificationId(2);
                            notificationManager.notify(nId, notification);

                            break;
                        }

                        // Type 14 takes its title from a string resource and shares request code 2
                        // and id 2 with the alerts, so without counted ids it replaces, or is
                        // replaced by, an alert notification.
                        case 14: {
                            if (avatar != null) {
                                builder.setLargeIcon(avatar);
                            }

                            builder.setSmallIcon(R.drawable.ic_push_small);
                            builder.setTicker(res.getString(R.string.notification_group_closed_posted));
                            builder.setContentTitle(res.getString(R.string.notification_group_closed_posted));
                            builder.setContentText(content.getTitle(res));

                            builder.setOngoing(false);
                            builder.setAutoCancel(true);

                            builder.setPriority(Notification.PRIORITY_MAX);

                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content.getTitle(res)));

                            Intent alertContentIntent = getMainIntent();
                            alertContentIntent.setAction("com.lorsatix.mthink.noti.action.ALERT");
                            alertContentIntent.putExtra("com.lorsatix.mthink.noti.TYPE", content.type);

                            PendingIntent pendingIntent = null;
                            if (Build.VERSION.SDK_INT >= 31) {
                                pendingIntent = PendingIntent.getActivity(context, 2, alertContentIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 2,
                                        alertContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            builder.setContentIntent(pendingIntent);

                            Notification notification = builder.build();

                            int notificationType = getNotificationType();
                            int notificationId = getNotificationId();
                            setNotificationEffect(notification, notificationType, notificationId, group);

                            int nId = allocateNotificationId(2);
                            notificationManager.notify(nId, notification);

                            break;
                        }

                        // Notices show no large icon and use a fixed ticker string; the payload
                        // must be a Notice, whose id goes into the NOTICE intent with request code
                        // 3 and fixed id 3.
                        case 4: {
                            builder.setSmallIcon(R.drawable.ic_push_small);
                            builder.setTicker(res.getString(R.string.notification_notice_arrived));
                            builder.setContentTitle(content.getTitle(res));
                            builder.setContentText(content.getSummary(res));

                            builder.setOngoing(false);
                            builder.setAutoCancel(true);

                            builder.setPriority(Notification.PRIORITY_MAX);

                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content.getSummary(res)));

                            TTTalkContent.Notice notice = (TTTalkContent.Notice)content.payload;

                            Intent noticeIntent = getMainIntent();
                            noticeIntent.setAction("com.lorsatix.mthink.noti.action.NOTICE");
                            noticeIntent.putExtra("com.lorsatix.mthink.noti.action.NOTICE_ID", notice.id);

                            PendingIntent pendingIntent = null;
                            if (Build.VERSION.SDK_INT >= 31) {
                                pendingIntent = PendingIntent.getActivity(context, 3, noticeIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 3,
                                        noticeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            builder.setContentIntent(pendingIntent);

                            Notification notification = builder.build();

                            int notificationType = getNotificationType();
                            int notificationId = getNotificationId();
                            setNotificationEffect(notification, notificationType, notificationId, group);

                            int nId = allocateNotificationId(3);
                            notificationManager.notify(nId, notification);

                            break;
                        }

                        // Polls carry the avatar, use request code 4 and fixed id 4, and put the
                        // Poll payload's id into the POLL intent.
                        case 5: {
                            if (avatar != null) {
                                builder.setLargeIcon(avatar);
                            }

                            builder.setSmallIcon(R.drawable.ic_push_small);
                            builder.setTicker(content.getTitle(res));
                            builder.setContentTitle(content.getTitle(res));
                            builder.setContentText(content.getSummary(res));

                            builder.setOngoing(false);
                            builder.setAutoCancel(true);

                            builder.setPriority(Notification.PRIORITY_MAX);

                            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content.getSummary(res)));

                            TTTalkContent.Poll poll = (TTTalkContent.Poll)content.payload;

                            Intent pollIntent = getMainIntent();
                            pollIntent.setAction("com.lorsatix.mthink.noti.action.POLL");
                            pollIntent.putExtra("com.lorsatix.mthink.noti.action.POLL_ID", poll.id);

                            PendingIntent pendingIntent = null;
                            if (Build.VERSION.SDK_INT >= 31) {
                                pendingIntent = PendingIntent.getActivity(context, 4, pollIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            } else {
                                pendingIntent = PendingIntent.getActivity(context, 4,
                                        pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }

                            builder.setContentIntent(pendingIntent);

                            Notification notification = builder.build();

                            int notificationType = getNotificationType();
                            int notificationId = getNotificationId();
                            setNotificationEffect(notification, notificationType, notificationId, group);

                            int nId = allocateNotificationId(4);
                            notificationManager.notify(nId, notification);

                            break;
                        }

                        default: {
                            getMainIntent().setAction("com.lorsatix.mthink.noti.action.FEED");

                            break;
                        }
                    }
                }
            }
        }

        @Override
        public int getNotificationType() {
            return 10;
        }

        public int getNotificationId() {
            return notificationId;
        }
    }
}
