/*
 * Keeps a process-wide ordered list of TTTalkActivity screens, with the oldest at index 0 (the
 * root) and the newest at the end (the top), so other code can query or close screens by position,
 * type or screen name. Screens enter and leave the list only through addTask and removeTask, so
 * the order is the order of those calls. Calling finish on a screen does not drop its entry;
 * clearPending sweeps out entries that are no longer alive. The single shared instance is created
 * lazily, and the list is a Vector, whose individual calls are synchronized.
 */
package app.profile;

import android.text.TextUtils;

import com.lorsatix.mthink.activity.TTTalkActivity;

import java.util.ArrayList;
import java.util.Vector;

import app.util.DisplayUtils;
import debug.Logger;

public class ActivityLifecycleManager {
    private static ActivityLifecycleManager instance;

    /**
     * Order matters: the accessors below read index 0 as the root and the last index as the top.
     */
    private Vector<TTTalkActivity> activities;

    private ActivityLifecycleManager() {
        activities = new Vector<TTTalkActivity>();
    }

    public static ActivityLifecycleManager getInstance() {
        // Created on the first call; later calls return the same instance and list.
        if (instance == null) {
            instance = new ActivityLifecycleManager();
        }
        return instance;
    }

    public void addTask(TTTalkActivity activity) {
        activities.add(activity);
    }

    public void removeTask(TTTalkActivity activity) {
        // Removes the first equal entry; removing an activity that is not listed leaves the list
        // unchanged.
        activities.remove(activity);
    }

    public boolean hasTasks() {
        return !activities.isEmpty();
    }

    public void clearTasks() {
        activities.clear();
    }

    /**
     * True while the top activity is visible and the screen is on.
     */
    public boolean isForeground() {
        return getVisibleTopActivity() != null;
    }

    /**
     * Drops the activities that are finishing or destroyed but still listed, so the top and root
     * are live screens again.
     */
    public void clearPending() {
        // Iterates over a copy so entries can be removed from the Vector during the loop without a
        // ConcurrentModificationException.
        for (TTTalkActivity activity : new ArrayList<TTTalkActivity>(activities)) {
            if (!activity.isAlive()) {
                activities.remove(activity);
            }
        }
    }


    public void killAllTasks() {
        try {
            for (TTTalkActivity activity : activities) {
                activity.finish();
            }
            // The list is cleared in one step after the loop rather than relying on each screen to
            // remove itself. If any finish throws, the loop stops, the clear is skipped and the
            // exception is only logged.
            activities.clear();
        } catch (Exception e) {
            Logger.warn("TaskManager", "killAllTask - Exception=["+e.getMessage()+"]", e);
        }
    }

    public TTTalkActivity getTopActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        int index = activities.size() - 1;
        return activities.get(index);
    }

    public TTTalkActivity getRootActivity() {
        if (activities.isEmpty()) {
            return null;
        }
        return activities.get(0);
    }

    public TTTalkActivity getVisibleTopActivity() {
        TTTalkActivity activity = getTopActivity();
        // Returns null when the list is empty, when the top screen reports not visible, or when
        // the display is off, so isForeground is false in each of these cases.
        if (activity == null || !activity.isVisible() || !DisplayUtils.isScreenOn(activity)) {
            return null;
        }

        return activity;
    }

    public TTTalkActivity getActivityByType(int ctype) {
        for (TTTalkActivity activity : activities) {
            // Returns the earliest-added activity whose getInvalidId equals ctype, or null when
            // none match.
            if (ctype == activity.getInvalidId()) {
                return activity;
            }
        }
        return null;
    }

    /*
    Collects the activities above the root that match the screen name (or whose type always
    matches), finishes them and re-initializes the last one. Returns the number collected.
    */
    public int finishMatchingActivities(String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            return 0;
        }

        int count = 0;
        ArrayList<TTTalkActivity> matchedActivities = new ArrayList<TTTalkActivity>();
        int size = activities.size();
        // Starts at 1 so the root screen is never collected or finished.
        for (int i = 1; i < size; ++i) {
            TTTalkActivity activity = activities.get(i);

            int ctype = activity.getInvalidId();
            boolean matchable = false;
            // Types 40, 50, 60, 130 and 132 are collected only when their screen name equals the
            // argument. Types 80 and 90 are collected whatever their name, and every other type is
            // skipped.
            if (ctype == 40 ||
                    ctype == 50 ||
                    ctype == 60) {
                matchable = true;
            } else if(ctype == 80){
                matchedActivities.add(activity);
            } else if(ctype == 90){
                matchedActivities.add(activity);
            } else if(ctype == 130 || ctype == 132){
                matchable = true;
            }

            if (matchable) {
                String activityScreenName = activity.getScreenName();
                if (activityScreenName != null && screenName.equals(activityScreenName)) {
                    matchedActivities.add(activity);
                }
            }
        }

        // Example: with [root, A type 80, B type 40 named "x", C type 40 named "y"] and screenName
        // "x", matchedActivities is [A, B]. A is finished, B gets onInit, and the result is 2.
        if (!matchedActivities.isEmpty()) {
            int index = matchedActivities.size() - 1;
            for (int i = 0; i <= index; ++i) {
                TTTalkActivity activity = matchedActivities.get(i);
                // Entries that are no longer alive are skipped but still counted in the result. If
                // the last collected entry is not alive, no screen receives onInit.
                if (!activity.isAlive()) {
                    continue;
                }

                // The newest match stays open and is re-initialized rather than finished.
                if (i == index) {
                    activity.onInit();
                } else {
                    activity.finish();
                }
            }

            count = matchedActivities.size();
        }

        return count;
    }

    public void finishAllExceptRoot() {
        int count = activities.size();
        // finish is called on each non-root entry, but none is removed here, so the list keeps
        // them until removeTask or clearPending drops them.
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                continue;
            }
            TTTalkActivity preActivity = activities.get(i);
            preActivity.finish();
        }
    }
}
