/*
 * Caches display metrics in static fields and converts dp to pixels. A static initializer reads
 * density from the application context and fills displaySize and statusBarHeight through
 * checkDisplaySize, so TTTalkApplication.appContext must be set before this class is first
 * touched. checkDisplaySize can be called again to refresh the cached values. The screen-size
 * helpers instead read live metrics from the Resources they are given and choose the long or short
 * side by orientation.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import debug.Logger;
import app.settings.AppConfig;
import com.lorsatix.mthink.TTTalkApplication;

public class DisplayUtils {

    /**
     * Filled in place by Display.getSize, and stays 0,0 if no window manager or display is found.
     */
    public static Point displaySize = new Point();
    public static float density = 1;
    /**
     * Stays 0 when the platform dimen is not found or the lookup throws.
     */
    public static int statusBarHeight;
    static {
        density = TTTalkApplication.appContext.getResources().getDisplayMetrics().density;
        checkDisplaySize();
    }

    public static void checkDisplaySize() {
        try {
            Context context = TTTalkApplication.appContext;
            WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (manager != null) {
                Display display = manager.getDefaultDisplay();
                if (display != null) {
                    display.getSize(displaySize);
                    Logger.debug("MTHINK", "display size = " + displaySize.x + " " + displaySize.y);
                }
            }
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            Logger.error("MTHINK", "checkDisplaySize" + " - Exception=" + e.getMessage(), e);
        }
    }
    public static int getScreenHeightPixels(Resources resource){
        int orientation = resource.getConfiguration().orientation;

        // Device dimension without accounting for rotation. i. e. Height is longer than width.
        int width;
        int height;

        DisplayMetrics dm;

        dm = resource.getDisplayMetrics();

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        // Normalises to portrait so that width is the shorter side. For example, 1920x1080 gives
        // width 1080 and height 1920.
        if( w < h ){
            width = w;
            height = h;
        } else {
            width = h;
            height = w;
        }

        // In landscape the visible height is the short side, so the example above returns 1080.
        // Any other orientation, including undefined, returns the long side.
        if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
            return width;
        } else {
            return height;
        }


    }

    public static int getScreenWidthPixels(Resources resource){
        int orientation = resource.getConfiguration().orientation;

        // Device dimension without accounting for rotation. i. e. Height is longer than width.
        int width;
        int height;

        DisplayMetrics dm;

        dm = resource.getDisplayMetrics();

        int w = dm.widthPixels;
        int h = dm.heightPixels;

        if( w < h ){
            width = w;
            height = h;
        } else {
            width = h;
            height = w;
        }

        // Mirrors the height helper: landscape returns the long side, for example 1920 for a
        // 1080x1920 screen.
        if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
            return height;
        } else {
            return width;
        }


    }

    /**
     * Checks whether the screen is on.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive is used where the version check allows, and older releases fall back to
        // isScreenOn.
        if (AppConfig.isKitKatWatchOrLater()) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    public static int dpToPx(final float dp) {
        // Rounds up so that fractional results are not truncated. For example, density 2.75 and
        // 10dp give ceil(27.5), which is 28.
        return (int)Math.ceil(density * dp);
    }


}
