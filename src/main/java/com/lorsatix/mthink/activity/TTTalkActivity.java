/*
 * Base activity that registers each instance with the shared lifecycle manager when created and
 * removes it when destroyed, inflates the layout a subclass supplies, and tracks visibility and
 * destruction flags from the lifecycle callbacks. Subclasses call its helpers to open chooser
 * dialogs for camera capture, image picking or video picking through startActivityForResult, and
 * receive the outcome in onActivityResult under the request code they passed. Memory callbacks are
 * forwarded to Glide so its caches shrink with the app.
 */
package com.lorsatix.mthink.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.hywu.R;

import app.profile.ActivityLifecycleManager;
import app.settings.AppConfig;
import app.util.DisplayUtils;
import debug.Logger;

import java.io.File;

public abstract class TTTalkActivity extends FragmentActivity {

    public static final int INVALID_ID = -1;

    protected static int pendingRequest = -1;
    protected static long lastId = -1L;

    protected ActivityLifecycleManager lifecycleManager = ActivityLifecycleManager.getInstance();

    protected boolean visible = false;
    private boolean destroyed = false;

    public void onInit() {
    }

    public int getInvalidId() {
        return INVALID_ID;
    }

    public String getScreenName() {
        return null;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean isAlive() {
        // Turns false as soon as finish() has been called, even before onDestroy runs, and stays
        // false after onDestroy.
        return !this.destroyed && !this.isFinishing();
    }

    public void onEvent(ChatBaseFragment event) {
    }

    protected abstract int getLayoutId();

    /**
     * Returns the URI sent as EXTRA_OUTPUT, which the caller must keep because the camera writes
     * the picture there rather than returning it in the result; returns null when no path could be
     * generated or no activity handles the chooser.
     */
    protected Uri pickPhotoFromCamera(int requestCode) {
        try {
            File imagePath = FileLoader.generatePicturePath(TTTalkApplication.appContext);
            if (imagePath != null) {
                Uri imageUri;
                // File URI is the default; it is replaced below on platforms where AppConfig
                // requires a content URI.
                imageUri = Uri.fromFile(imagePath);

                // newer platforms need a content URI from the FileProvider instead of a file URI
                if (AppConfig.isAndroid11OrLater())
                    imageUri = FileProvider.getUriForFile(this,
                            TTTalkApplication.appContext.getPackageName() + ".provider",
                            imagePath.getAbsoluteFile());

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                Intent chooser = Intent.createChooser(captureIntent, getText(R.string.popup_title_pick_choose_photo));
                startActivityForResult(chooser, requestCode);
                return imageUri;
            }
        } catch (ActivityNotFoundException e) {
            Logger.error("MTHINK", "pickPhotoFromCamera - ActivityNotFoundException", e);
        }
        return null;
    }

    protected void pickImageFromGallery(int requestCode) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Multiple selection is requested only when AppConfig.isNotificationsSupported() is true;
        // both branches allow non-local content, and with multiple selection the result may carry
        // ClipData instead of a single data URI.
        if (AppConfig.isNotificationsSupported()) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        } else {
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        }
        Intent chooser = Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_photo));
        startActivityForResult(chooser, requestCode);
    }

    protected void pickVideoFromGallery(int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
            // Only mp4 videos are offered to the picker.
            intent.setType("video/mp4");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);

            Intent chooser = Intent.createChooser(intent, getText(R.string.popup_title_pick_choose_video));
            startActivityForResult(chooser, requestCode);
        } catch (ActivityNotFoundException e) {
            Logger.error("MTHINK", "doPickVideoFromGallery - ActivityNotFoundException", e);
        }
    }

    /**
     * Requires the view to already have layout params, for example from inflation inside a parent;
     * otherwise getLayoutParams returns null and the field assignment throws.
     */
    protected void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams viewParams = view.getLayoutParams();
        viewParams.width = width;
        viewParams.height = height;
        view.setLayoutParams(viewParams);
    }

    protected void setupTextButton(Button button, int resId) {
        setViewSize(button, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 8dp of horizontal padding and no vertical padding, so the wrap-content transparent
        // button sizes to its label.
        button.setPadding(DisplayUtils.dpToPx(8.0F), 0, DisplayUtils.dpToPx(8.0F), 0);
        button.setBackgroundResource(android.R.color.transparent);
        button.setText(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide VM policy on each activity creation with one that only logs
        // violations.
        StrictMode.setVmPolicy(
                new StrictMode.VmPolicy.Builder()
                    .penaltyLog()
                    .build());
        // Registration happens before the layout is set, so the manager already holds this
        // activity while subclass views are inflated.
        lifecycleManager.addTask(this);
        setContentView(getLayoutId());
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy so isAlive already reports false during teardown.
        this.destroyed = true;
        this.lifecycleManager.removeTask(this);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Visibility is false from onPause onward, so a started activity sitting behind a dialog
        // reads false, while between onStart and onResume it reads true.
        this.visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.visible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.visible = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.visible = false;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The level is passed unchanged so Glide trims its caches as far as the system asks.
        Glide.get(this).trimMemory(level);
    }
}
