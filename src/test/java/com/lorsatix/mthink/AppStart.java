/*
 * Walks the app from its launch intent through every activity it starts and saves a PNG of each
 * screen. `start` builds each activity the last intent names, then `run` polls the main looper for
 * the next started activity. The walk ends when one wait starts nothing. At most once, if a login
 * dialog is showing and a user was given, it fills the dialog in and clicks login, and the walk
 * carries on from whatever that starts. `save` draws the activity window plus its showing dialogs,
 * and the shared `shot` counter numbers the files in the order they are taken.
 */
package com.lorsatix.mthink;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorsatix.mthink.hywu.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program: the backend stand-in and broker, then the app the way the launcher does (the
 * real Application, the manifest's MAIN/LAUNCHER activity, the main looper running), following each
 * screen the app starts and saving a picture of it as target/screens/NN-Name.png.
 * With -Dstart.user=... -Dstart.password=... it logs in through the splash's login dialog.
 * Not a test (its name matches no surefire pattern): run it with
 * mvn -B test -Dtest=AppStart [-Dstart.user=alice -Dstart.password=alice1234]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    /**
     * Relative to the working directory; emptied at the start of each run so the numbering begins
     * fresh.
     */
    private final File dir = new File("target/screens");
    /**
     * Incremented before use, so the first picture is 01.
     */
    private int shot = 0;

    @Test
    public void start() throws Exception {
        // Comes before every use of AppSession.app() below and is paired with the reset at the
        // end.
        AppSession.start();
        dir.mkdirs();
        // Only files directly in the folder are deleted, so pictures from an earlier run can't mix
        // with this run's numbers.
        for (File old : dir.listFiles()) old.delete();
        String user = System.getProperty("start.user", "");
        String password = System.getProperty("start.password", "");
        // Defaults to 3; `run` polls ten times a second, so 3 means 30 polls.
        long seconds = Long.getLong("start.seconds", 3);

        // This is the intent a launcher uses; if the package has no launcher activity it is null
        // and the loop never runs.
        Intent intent = AppSession.app().getPackageManager().getLaunchIntentForPackage(AppSession.app().getPackageName());
        boolean loggedIn = false;
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("[start] screen " + activity.getClass().getName());
            intent = run(seconds);
            // A screen that led on is pictured after its wait, unless it finished itself on the
            // way out.
            if (intent != null && !activity.isFinishing()) save(activity);
            // No new screen came, so this is the last screen: it is pictured, and then the login
            // is tried.
            if (intent == null) {
                save(activity);
                Dialog login = loginDialog();
                // An empty user (the default) skips the login, and `loggedIn` limits it to one
                // try, so a refused login can't loop.
                if (login != null && !user.isEmpty() && !loggedIn) {
                    loggedIn = true;
                    ((EditText) login.findViewById(R.id.edit_user_id)).setText(user);
                    ((EditText) login.findViewById(R.id.edit_user_password)).setText(password);
                    ((CheckBox) login.findViewById(R.id.chk_agree_personal)).setChecked(true);
                    ((CheckBox) login.findViewById(R.id.chk_agree_service)).setChecked(true);
                    save(activity);
                    System.out.println("[start] logging in as " + user);
                    login.findViewById(R.id.btn_login).performClick();
                    // The login gets at least ten seconds (100 polls), even when start.seconds is
                    // lower; if nothing starts, the screen after the attempt is pictured and the
                    // loop ends.
                    intent = run(Math.max(seconds, 10));
                    if (intent == null) save(activity);
                }
            }
        }
        System.out.println("[start] pictures in " + dir.getAbsolutePath());
        AppSession.reset();
    }

    /** Runs the main looper (and lets the background HTTP work finish) until a screen starts or the time is up. */
    private Intent run(long seconds) throws InterruptedException {
        // Each pass idles the looper and then sleeps 100 ms; for example, 3 seconds gives 30
        // passes.
        for (long i = 0; i < seconds * 10; i++) {
            AppSession.idle();
            Intent next = shadowOf(AppSession.app()).getNextStartedActivity();
            if (next != null) {
                // An intent without a component can't be built into an activity here, so it is
                // logged and polling goes on.
                if (next.getComponent() != null) return next;
                System.out.println("[start] not followed (no screen in this app): " + next);
            }
            // Real time passes so that work on other threads can finish between looper runs.
            Thread.sleep(100);
        }
        return null;
    }

    /**
     * Returns the first shown dialog that is still showing and holds a login button, or null.
     */
    private static Dialog loginDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.btn_login) != null) return d;
        }
        return null;
    }

    /** The screen as the phone shows it: the activity's window, then each showing dialog's window over it (dimmed if the dialog dims). */
    private void save(Activity activity) throws Exception {
        // lets pending layout run; state animations (a checked box's check mark) are ended below
        for (int i = 0; i < 5; i++) AppSession.idle();
        // The size comes from the laid-out decor view, and the bitmap takes that size.
        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White goes under any part of the window that draws nothing.
        canvas.drawColor(Color.WHITE);
        // Ends state animations so the picture shows their final state.
        decor.jumpDrawablesToCurrentState();
        decor.draw(canvas);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Dialogs with no owner activity are drawn over any screen; dialogs owned by another
            // activity are skipped.
            if (!d.isShowing() || d.getOwnerActivity() != null && d.getOwnerActivity() != activity) continue;
            View dv = d.getWindow().getDecorView();
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount runs from 0 to 1 and scales to alpha; for example, 0.6 gives
                // round(153.0) = 153 of black over everything drawn so far.
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            dv.jumpDrawablesToCurrentState();
            canvas.save();
            // Centres the dialog window; for example, with a 1080-wide screen and a 900-wide
            // dialog the x offset is 90.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
            // Undoes the translation so the next dialog is centred from the origin again.
            canvas.restore();
        }
        // For example, the third picture of an activity named Foo becomes 03-Foo.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            // The quality value has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] saved " + file);
    }
}
