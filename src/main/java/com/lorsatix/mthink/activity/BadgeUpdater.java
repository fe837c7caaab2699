/*
 * Keeps one shared helper that makes AppConfig.BadgeCounter reload its unread counts after a
 * settings change or after stored notifications are deleted; only the deletion path also passes
 * the stored badge number on to NotificationController.
 */
package com.lorsatix.mthink.activity;

import android.content.Context;

import com.lorsatix.mthink.common.NotificationController;

import app.settings.AppConfig;
import app.settings2.SettingsStore;

/**
 * Brings the badge counts in step after the settings screens change what they count.
 */
public class BadgeUpdater {
    private static BadgeUpdater instance;
    private final Context context;

    private BadgeUpdater(Context context) {
        // The application context is kept so the shared instance does not hold on to whichever
        // activity first asked for it.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context given on later
     * calls is ignored.
     */
    public static synchronized BadgeUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new BadgeUpdater(context);
        }
        return instance;
    }

    /**
     * A display setting of the side menu changed (its id: 8 preview lines, 9 group/channel count,
     * 11 channel feeds in "all", 16 notice count, 17 link count, 18 side menu): the unread counts
     * are read again from the store.
     */
    public void update(int settingId) {
        AppConfig.BadgeCounter.getInstance().reload();
    }

    /**
     * The stored notifications of one type (1 feed, 3 comment, 7 profile) were deleted: the unread
     * counts are read again without them and the launcher badge is sent again.
     */
    public void resetNotifications(int type) {
        AppConfig.BadgeCounter.getInstance().reload();
        NotificationController.getInstance(context).updateBadgeIfBelowLimit(SettingsStore.getInstance(context).getBadgeNumber());
    }
}
