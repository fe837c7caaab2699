/*
 * A single shared full-window photo viewer that is bound to an Activity by attach and added to the
 * WindowManager when a thumbnail is opened. It draws the current page and, during a horizontal
 * swipe, one neighbouring page itself on a canvas view, using three ImageReceiver slots that
 * rotate as the index changes. Opening first flies a ClippingImageView from the thumbnail's window
 * position to its fitted size; PhotoPreDrawListener runs that animation and then starts the page
 * loads. Touches on the root layout drive pan, pinch zoom, vertical drag-to-close and page slides,
 * all sharing scale, panX, panY and their bounds, while drawFrame eases toward targetScale,
 * targetPanX and targetPanY over 250 ms. animState, animStartMillis and endAction block input and
 * reopening until an open or close animation has finished, and closePhoto ends in
 * destroyPhotoViewer, which removes the window.
 */
package com.lorsatix.mthink.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.ClippingImageView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import anim.AnimListener;
import anim.AnimatorBuilder;
import android.animation.ObjectAnimator;
import androidx.core.view.ViewCompat;
import debug.Logger;
import app.http.ServerApis;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.DisplayUtils;

public class ImageViewer implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private static final String TAG = "ImageViewer";
    /**
     * Horizontal gap in pixels between neighbouring pages; slide targets and neighbour positions
     * each add half of it.
     */
    private static final int PAGE_GAP = DisplayUtils.dpToPx(30);
    /**
     * Read once into a local in getInstance for double-checked locking; release sets it back to
     * null, so the next getInstance builds a new viewer that must be attached again.
     */
    private static volatile ImageViewer instance = null;
    /**
     * Glide request manager created in attach; used for the avatar thumbnails and for loading the
     * full bitmap when saving.
     */
    private RequestManager glide = null;

    public static class ViewerState { }
    /**
     * Data for one page; a width or height of 0 means the size is unknown, and openPhoto then
     * sizes the transition image from the thumbnail view alone.
     */
    public interface PhotoItem {
        String getId();
        String getFileName();
        String getImageUrl();
        String getThumbnailUrl();
        String getUserName();
        long getCreateTime();
        int getWidth();
        int getHeight();
    }

    /**
     * closePhoto asks for the cached bitmap first and only calls getImageView when that bitmap is
     * non-null; without both, the close animation fades and slides away instead of flying back to
     * a thumbnail.
     */
    public interface ImageProvider {
        ImageView getImageView(PhotoItem photoItem);
        Bitmap getCachedBitmap(PhotoItem photoItem);
    }

    public interface ImageItemMarker {

    }

    /**
     * Set by attach; while it is null, closePhoto and all three open methods do nothing.
     */
    Activity activity;
    private LayoutInflater inflater = null;
    private WindowManager.LayoutParams windowParams = null;
    /**
     * Black window background; drawFrame lowers its alpha, down to 127, while the page is dragged
     * vertically, and both close animations take it to 0.
     */
    private ColorDrawable backgroundDrawable = new ColorDrawable(0xff000000);
    private PhotoRootLayout rootLayout = null;
    /**
     * Package-visible so PhotoPreDrawListener can register on it, invalidate it and fade it in.
     */
    PhotoCanvasView canvasView = null;
    /**
     * Transition image shown only during the open and close animations; it is hidden once the
     * current page's bitmap has loaded.
     */
    ClippingImageView photoImage = null;
    /**
     * Index 0 belongs to the current page, 1 to prevSlot and 2 to nextSlot; setImageIndex swaps
     * entries together with the slots so each indicator stays with its page.
     */
    private LoadingIndicator[] loadingIndicators = new LoadingIndicator[3];

    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(1.5f);
    private GestureDetector gestureDetector;
    /**
     * Drives flings while zoomed; drawFrame reads its position on each frame once no animateTo
     * easing is running.
     */
    private Scroller scroller = null;
    /**
     * True during a vertical drag-to-close; while set, pinch and horizontal pan are ignored and a
     * new pointer down is rejected.
     */
    private boolean dragging = false;
    /**
     * Offset in pixels of the page centre from the canvas centre; min and max bounds come from
     * updateBounds for a given scale.
     */
    private float panX = 0, panY = 0;
    private float minPanX, maxPanX;
    private float minPanY, maxPanY;
    /**
     * Zoom relative to the fitted size; 1 means fit to screen, and releasing a pinch brings it
     * back within 1 to 3.
     */
    private float scale = 1f;
    /**
     * Snapshot taken at the second pointer down; every pinch move scales relative to it rather
     * than to the previous move, so rounding does not build up.
     */
    private float pinchStartDistance = 0, pinchStartScale = 1;
    private float pinchCenterX, pinchCenterY, pinchStartPanX, pinchStartPanY;
    /**
     * lastTouchX and lastTouchY are the previous move position used for pan deltas; touchDownY is
     * the origin of the vertical drag.
     */
    private float lastTouchX, lastTouchY, touchDownY;
    private boolean zoomEnabled = true, swipeInProgress = false, pinching = false, panning = false;
    private boolean doubleTapped = false, layoutPending = false, verticalSwipeAllowed = true, animatingClose = false;
    private boolean moved = false;
    /**
     * Targets of animateTo; drawFrame interpolates toward them and copies them into scale, panX
     * and panY once the 250 ms have passed.
     */
    private float targetPanX, targetPanY, targetScale;
    /**
     * 0 means no slide; slideToPrevious sets 1 and slideToNext sets 2, and drawFrame changes the
     * index once the slide animation has ended.
     */
    private int pendingSlide = 0;
    /**
     * animStartTime is 0 when no animateTo easing is running; handleTouchEvent ignores input while
     * it is non-zero.
     */
    private long animStartTime, animDuration;
    private VelocityTracker velocityTracker = null;

    /**
     * 0 is idle; 1 is set while the open animation or the animated close runs, and drawFrame draws
     * nothing then; 2 is the plain close, during which drawFrame keeps drawing.
     */
    int animState = 0;
    /**
     * Start time of the open or close animator; checkPendingAction forces the end action once 500
     * ms have passed since this time.
     */
    long animStartMillis = 0;
    /**
     * Runs once at the end of the open or close animation, whether the animator ends, is
     * cancelled, or checkPendingAction times it out; each caller nulls it after running it.
     */
    Runnable endAction = null;

    /**
     * nextSlot holds item currentIndex - 1 and prevSlot holds currentIndex + 1; setImageIndex
     * rotates the three references, so loaded bitmaps move with their pages instead of being
     * fetched again.
     */
    private ImageReceiver nextSlot = new ImageReceiver();
    private ImageReceiver currentSlot = new ImageReceiver();
    private ImageReceiver prevSlot = new ImageReceiver();

    private boolean open = false;
    /**
     * Set to -1 by the open methods and by destroyPhotoViewer; setImageIndex treats a previous
     * value of -1 as the first load.
     */
    private int currentIndex = 0;
    /**
     * Factor from the transition image's layout size to its on-screen fitted size; written in
     * openPhoto and read by PhotoPreDrawListener as the target scale.
     */
    float fitScale = 1f;
    private View placeholderView = null;
    private CheckBox selectCheckBox = null;
    private ArrayList<PhotoItem> items = new ArrayList();
    private ImageProvider imageProvider = null;
    private ImageItemMarker itemMarker = null;

    private View overlayView = null;
    private TextView titleText = null;
    private View leftButton = null;
    private View rightButton = null;
    private ImageView userPhotoImage = null;
    private TextView userNameText = null;
    private TextView photoDateText = null;

    private AnimatorBuilder overlayAnimator = null;
    /**
     * Tracks the title and info overlay; tapping toggles it and a vertical drag hides it.
     */
    private boolean overlayVisible = true;

    /**
     * Draws a rotating progress arc centred on the canvas and fades out a previous state after an
     * animated change; draw both paints the arc and advances it.
     */
    private static class LoadingIndicator {
        /**
         * Shared by every indicator and created by the first constructor; draw sets the paint
         * alpha before each use, so one indicator's alpha does not carry over to another.
         */
        private static DecelerateInterpolator interpolator = null;
        private static Paint paint = null;

        private long lastFrameTime = 0;
        private float rotation = 0;
        private float targetProgress = 0;
        private float startProgress = 0;
        private long elapsedMillis = 0;
        private float progress = 0;
        private RectF arcBounds = new RectF();

        /**
         * Only states 0 and 1 are drawn; -1 hides the indicator, and a prevState of -2 means no
         * earlier state is fading out.
         */
        private int state = -1;
        private View view = null;
        /**
         * 64 dp square; onSingleTapConfirmed hit-tests the same 64 dp box at the canvas centre.
         */
        private int sizePx = DisplayUtils.dpToPx(64);
        private int prevState = -2;
        private float fadeAlpha = 1f;
        private float alphaScale = 1f, sizeScale = 1f;

        public LoadingIndicator(Context context, View view) {
            if (interpolator == null) {
                interpolator = new DecelerateInterpolator(1.5f);
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(DisplayUtils.dpToPx(2));
                paint.setColor(0xffffffff);
            }
            this.view = view;
        }

        /**
         * Uses the wall-clock time since the last frame, so speed does not depend on frame rate;
         * lastFrameTime is reset in setState so the first delta stays small.
         */
        private void advance() {
            long now = System.currentTimeMillis();
            long delta = now - lastFrameTime;

            lastFrameTime = now;
            if (progress != 1.0f) {
                // One full turn every 3000 ms; a 16 ms frame adds 1.92 degrees.
                rotation += (360 * delta) / 3000f;
                // Progress eases from startProgress to targetProgress over 300 ms and then snaps
                // to the target; invalidating keeps redraws coming while progress is below 1.
                if (targetProgress-startProgress > 0) {
                    elapsedMillis += delta;
                    if (elapsedMillis >= 300) {
                        startProgress = progress = targetProgress;
                        elapsedMillis = 0;
                    } else {
                        float t = interpolator.getInterpolation(elapsedMillis / 300f);
                        progress = startProgress+(targetProgress-startProgress)*t;
                    }
                }
                view.invalidate();
            }
            // Once progress is full and a previous state is fading, alpha drops by delta/200, so
            // the fade lasts 200 ms; at 0, prevState goes back to -2 to stop it.
            if (progress >= 1f && prevState != -2) {
                fadeAlpha -= delta / 200f;
                if (fadeAlpha <= 0) {
                    fadeAlpha = 0f;
                    prevState = -2;
                }
                view.invalidate();
            }
        }

        public void draw(Canvas canvas) {
            // sizeScale shrinks the square around the canvas centre; at sizeScale 0.7, a 64 dp
            // indicator draws at about 45 dp.
            int size = (int) ((float) sizePx * sizeScale);
            int x = (canvas.getWidth() - size) / 2;
            int y = (canvas.getHeight() - size) / 2;

            // Draws while either the current state or the fading previous state is 0 or 1; advance
            // is only called from here, so a hidden indicator stops animating.
            if (state == 0 || state == 1 || prevState == 0 || prevState == 1) {
                int r = size;
                int sw = DisplayUtils.dpToPx(1);
                // The fade multiplier applies only while a previous state is fading; alphaScale
                // always applies, so a neighbour indicator fades together with its page.
                if (prevState != -2) {
                    paint.setAlpha((int) (255 * fadeAlpha * alphaScale));
                } else {
                    paint.setAlpha((int) (255 * alphaScale));
                }
                // Inset by 1 dp so the 2 dp stroke stays inside the square.
                arcBounds.set(x + sw, y + sw, x + r - sw, y + r - sw);
                // The arc starts at the top (-90 degrees) plus the rotation, with a sweep of at
                // least 4 degrees so a dot still shows at zero progress.
                canvas.drawArc(arcBounds, -90 + rotation, Math.max(4, 360f * progress), false, paint);
                advance();
            }
        }

        /**
         * An animated change to a different state keeps the old state as prevState at full alpha
         * so it fades out; any other call drops the fade at once.
         */
        public void setState(int state, boolean animate) {
            lastFrameTime = System.currentTimeMillis();
            if (animate && this.state != state) {
                prevState = this.state;
                fadeAlpha = 1f;
            } else {
                prevState = -2;
            }
            this.state = state;
            view.invalidate();
        }

        public void setAlphaScale(float alpha) {
            alphaScale = alpha;
        }

        public void setSizeScale(float scale) {
            sizeScale = scale;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The left title button closes with an animation; the right one saves the current
            // page's image to the downloads folder.
            int id = v.getId();
            if (id == R.id.title_left_button) {
                closePhoto(true);
                return;
            }

            if (id == R.id.title_right_button) {
                PhotoItem item = items.get(currentIndex);
                if (item == null) {
                    return;
                }
                Context appContext = TTTalkApplication.appContext;

                // Saving is refused with a toast when the first entry of the device tab list is
                // "ALL", compared case-insensitively.
                ArrayList<String> tabLIst = AppConfig.DeviceInfo.getTabList();
                if(tabLIst != null && !tabLIst.isEmpty() && tabLIst.get(0).equalsIgnoreCase("ALL")) {
                    Toast.makeText(appContext, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
                    return;
                }

                final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // Write permission is checked only on API levels from M up to, but not including,
                // TIRAMISU; on any other level saving goes ahead directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean isPermissionOn = Permissions.isGranted(appContext, permissions[0]);
                    if (!isPermissionOn) {
                        Permissions.Options options = new Permissions.Options();
                        String rationale = appContext.getResources().getString(R.string.permission_content);
                        String message = String.format(rationale, appContext.getResources().getString(R.string.permission_external_stroage));
                        options.setRationaleDialogTitle(appContext.getResources().getString(R.string.permission_title));
                        options.setSettingsDialogTitle(appContext.getResources().getString(R.string.settings_title));
                        options.setSettingsDialogMessage(message);

                        // onGranted is empty and the click returns right after the request, so
                        // saving starts only on a later tap once the permission is held.
                        Permissions.check(appContext, permissions, null, options, new PermissionHandler() {
                            @Override
                            public void onGranted() {

                            }
                        });
                        return;
                    }
                }

                // Download the image and save it to the download folder
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            Context appContext = TTTalkApplication.appContext;
                            Bitmap bitmap = ImageLoader.loadBitmap(glide, item.getImageUrl());
                            if (bitmap != null) {
                                String fileName = item.getFileName();
                                String extension = FileLoader.getFileExtension(fileName);
                                // A name without an extension gets ".jpg", so "photo" becomes
                                // "photo.jpg"; the data is always written as JPEG at quality 100,
                                // whatever the extension.
                                if (TextUtils.isEmpty(extension)) {
                                    fileName = String.format("%s.%s", fileName, "jpg");
                                }
                                // The scanner broadcast that follows the write uses a file Uri for
                                // this file so it appears in the gallery.
                                File file = FileLoader.uniqueFile(FileLoader.getDownloadsDir(appContext), fileName);
                                FileOutputStream outputStream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                outputStream.flush();
                                outputStream.close();
                                //show in gallery
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                Uri contentUri = Uri.fromFile(file);
                                mediaScanIntent.setData(contentUri);
                                appContext.sendBroadcast(mediaScanIntent);
                                return Boolean.TRUE;
                            }
                        } catch (Exception e) {
                            Logger.warn(TAG, "onClick - try download and save, Exception=" + e.getMessage(), e);
                        }
                        return Boolean.FALSE;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            Toast.makeText(activity, R.string.download_success_message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, R.string.download_fail_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.execute();
            }
        }
    };

    /**
     * Root view placed in the window; it forwards layout and every touch event to the shared
     * instance instead of handling them itself.
     */
    private class PhotoRootLayout extends FrameLayout {
        public PhotoRootLayout(Context context) {
            super(context);
        }

        @SuppressLint("WrongCall")
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Runs after the children are laid out, so onRootLayout sees the canvas at its new
            // size.
            getInstance().onRootLayout(changed, l, t, r, b);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return getInstance().handleTouchEvent(event);
        }
    }

    /**
     * setWillNotDraw(false) is needed because a FrameLayout skips onDraw by default; all page
     * drawing goes to drawFrame, and children such as the overlay are drawn on top of it.
     */
    class PhotoCanvasView extends FrameLayout {
        public PhotoCanvasView(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @SuppressLint("WrongCall")
        protected void onDraw(Canvas canvas) {
            getInstance().drawFrame(canvas);
        }
    }

    /**
     * Returns true while an open or close animation still blocks new actions. Once 500 ms have
     * passed since animStartMillis, it runs any pending endAction and clears animState itself, so
     * a close started 600 ms ago that has not reported its end is finished here and the caller
     * goes on.
     */
    private boolean checkPendingAction() {
        if (animState != 0) {
            long diff = Math.abs(animStartMillis-System.currentTimeMillis());
            if (diff >= 500) {
                if (endAction != null) {
                    endAction.run();
                    endAction = null;
                }
                animState = 0;
            }
        }
        return animState != 0;
    }

    /**
     * Passes animate=false, which leaves animatingClose false, so neighbour pages keep being drawn
     * during a slide or a drag release.
     */
    private void animateToNoSnap(float targetScale, float targetPanX, float targetPanY) {
        animateTo(targetScale, targetPanX, targetPanY, false);
    }

    /**
     * Clamps each axis to the bounds for the current scale and animates there; if nothing changed,
     * animateTo returns at once. For example, panX 500 with maxPanX 300 targets 300.
     */
    private void snapToBounds(boolean animate) {
        float targetPanX = this.panX;
        float targetPanY = this.panY;

        updateBounds(scale);
        if (panX < minPanX) {
            targetPanX = minPanX;
        } else if (panX > maxPanX) {
            targetPanX = maxPanX;
        }
        if (panY < minPanY) {
            targetPanY = minPanY;
        } else if (panY > maxPanY) {
            targetPanY = maxPanY;
        }
        animateTo(scale, targetPanX, targetPanY, animate);
    }
    /**
     * Returns the slot whose placeholder id equals the given item index, checking current,
     * previous and next in that order, or null if none matches; the Integer is unboxed only after
     * the null check.
     */
    final ImageReceiver findSlotById(int id) {
        Integer placeholderId = currentSlot.getPlaceholderId();
        if (placeholderId != null && placeholderId == id) {
            return currentSlot;
        }
        placeholderId = prevSlot.getPlaceholderId();
        if (placeholderId != null && placeholderId == id) {
            return prevSlot;
        }
        placeholderId = nextSlot.getPlaceholderId();
        if (placeholderId != null && placeholderId == id) {
            return nextSlot;
        }
        return null;
    }

    /**
     * The local copy means the volatile field is read only once on the usual path; the second
     * check inside the lock keeps two threads from each creating a viewer.
     */
    public static ImageViewer getInstance() {
        ImageViewer localInstance = instance;
        if (localInstance == null) {
            synchronized (ImageViewer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new ImageViewer();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Targets one canvas width plus half the gap beyond the left bound; when zoomed, the scaled
     * side margin is added as well. With a 1080 px canvas, scale 1 and minPanX 0, the target is
     * -1080 - PAGE_GAP/2.
     */
    private void slideToPrevious() {
        float extraOffset = 0;
        if (scale != 1f) {
            float scaledWidth = (canvasView.getWidth() - currentSlot.getWidth()) / 2 * scale;
            extraOffset = scaledWidth;
        }
        // 1 makes drawFrame move to currentIndex + 1 when the slide finishes, which is the item
        // prevSlot holds.
        pendingSlide = 1;
        animateToNoSnap(scale, minPanX - canvasView.getWidth() - extraOffset - PAGE_GAP / 2, panY);
    }

    /**
     * Mirror of slideToPrevious toward the right; pendingSlide 2 makes drawFrame move to
     * currentIndex - 1, the item in nextSlot.
     */
    private void slideToNext() {
        float extraOffset = 0;
        if (scale != 1) {
            float scaledWith = (canvasView.getWidth() - currentSlot.getWidth()) / 2 * scale;
            extraOffset = scaledWith;
        }
        pendingSlide = 2;
        animateToNoSnap(scale, maxPanX + canvasView.getWidth() + extraOffset + PAGE_GAP / 2, panY);
    }

    /**
     * Local panX, panY and scale are what gets drawn this frame; while an animateTo easing runs
     * they are interpolated values, and the fields are only overwritten when it ends.
     */
    @SuppressLint("WrongCall")
    private void drawFrame(Canvas canvas) {
        float panX, panY, scale;
        // vertical offset that fades the background, -1 keeps it opaque
        float dragOffsetY;

        // Skips drawing while the transition image covers the screen (animState 1), and after
        // closing unless the plain close animation (animState 2) is running.
        if (animState == 1 || (!open && animState != 2)) {
            return;
        }

        // t is the eased progress, or -1 once the duration has passed; with animStartTime 0, dt is
        // the whole clock value, so t is -1 whenever no easing is running.
        long dt = System.currentTimeMillis()-animStartTime;
        float t = dt >= animDuration ? -1 : decelerateInterpolator.getInterpolation(dt / (float) animDuration);
        if (t >= 1) {
            t = -1;
        }
        // During easing, any fling is stopped and the frame keeps invalidating itself until the
        // duration has passed.
        if (t != -1) {
            if (scroller.isFinished() == false) {
                scroller.abortAnimation();
            }
            scale = this.scale+(targetScale-this.scale)*t;
            panX = this.panX+(targetPanX-this.panX)*t;
            panY = this.panY+(targetPanY-this.panY)*t;

            // The background fades with panY only while returning from a vertical drag at fit
            // scale with no horizontal offset; any other easing keeps it opaque.
            if (targetScale == 1.0f && this.scale == 1.0f && this.panX == 0) {
                dragOffsetY = panY;
            } else {
                dragOffsetY = -1;
            }

            canvasView.invalidate();
        } else {
            // The first frame after easing ends commits the targets, recomputes the bounds and
            // clears animatingClose.
            if (animStartTime != 0) {
                this.panX = targetPanX;
                this.panY = targetPanY;
                this.scale = targetScale;
                animStartTime = 0;
                updateBounds(this.scale);
                hideOverlay(activity);
                animatingClose = false;
            }
            if (scroller.isFinished() == false) {
                if (scroller.computeScrollOffset()) {
                    // A fling position is applied only on an axis whose fling began strictly
                    // inside the bounds; when both bounds of an axis are 0, that axis never moves.
                    if (scroller.getStartX() < maxPanX && scroller.getStartX() > minPanX) {
                        this.panX = scroller.getCurrX();
                    }
                    if (scroller.getStartY() < maxPanY && scroller.getStartY() > minPanY) {
                        this.panY = scroller.getCurrY();
                    }
                    canvasView.invalidate();
                }
            }

            // The slide has landed, so the index changes now; setImageIndex also resets pan and
            // scale, which recentres the new page.
            if (pendingSlide != 0) {
                if (pendingSlide == 1) {
                    setImageIndex(currentIndex + 1, false);
                } else if (pendingSlide == 2) {
                    setImageIndex(currentIndex - 1, false);
                }
                pendingSlide = 0;
            }
            scale = this.scale;
            panX = this.panX;
            panY = this.panY;
            // Outside easing, the background follows panY unless a horizontal pan is under way.
            if (!panning) {
                dragOffsetY = panY;
            } else {
                dragOffsetY = -1;
            }
        }

        // Alpha falls with vertical offset up to a quarter of the canvas height and never drops
        // below 127. With a 2000 px canvas, maxOffset is 500: an offset of 100 gives 204, and 250
        // or more gives 127.
        if (this.scale == 1.0f && dragOffsetY != -1) {
            float maxOffset = canvasView.getHeight() / 4.0f;
            backgroundDrawable.setAlpha((int) Math.max(127.0f, (1.0f - Math.min(Math.abs(dragOffsetY), maxOffset) / maxOffset) * 255.0f));
        } else {
            backgroundDrawable.setAlpha(255);
        }

        // A neighbour is drawn only at scale 1 or more, outside animatingClose and pinching, once
        // pan passes a bound by more than 5 dp: beyond maxPanX shows nextSlot, beyond minPanX
        // shows prevSlot.
        ImageReceiver side = null;
        if (this.scale >= 1.0f && !animatingClose && !pinching) {
            if (panX > maxPanX+DisplayUtils.dpToPx(5)) {
                side = nextSlot;
            } else if (panX < minPanX-DisplayUtils.dpToPx(5)) {
                side = prevSlot;
            }
        }
        // While a neighbour shows, a new pointer down is rejected and a pinch move is not applied.
        swipeInProgress = side != null;

        float placeholderAlpha;
        float placeholderX;
        float placeholderShrink;

        // prevSlot appears centred behind the current page, growing from 70 % to full size and
        // fading in as the pull covers one canvas width; at half a width, s is 0.5, so shrink is
        // 0.15 and alpha 0.5.
        if (side == prevSlot) {
            placeholderX = panX;
            placeholderAlpha = 1.0f;
            placeholderShrink = 0.0f;
            if (!animatingClose && panX < minPanX) {
                float s = Math.min(1.0f, (minPanX-panX) / canvas.getWidth());
                placeholderShrink = (1.0f-s) * 0.3f;
                placeholderX = -canvas.getWidth() - PAGE_GAP / 2;
                placeholderAlpha = s;
            }
            Bitmap bitmap = side.getBitmap();
            if (bitmap != null) {
                canvas.save();
                canvas.translate(canvasView.getWidth() / 2, canvasView.getHeight() / 2);
                canvas.translate(canvas.getWidth() + PAGE_GAP / 2+placeholderX, 0);
                float s = (1.0f-placeholderShrink);
                canvas.scale(s, s);

                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                int bl = canvasView.getWidth();
                int bt = canvasView.getHeight();

                // Fit-inside scale is the smaller ratio; a 2000x1000 bitmap on a 1080x1920 canvas
                // gives 0.54 against 1.92, so it draws at 1080x540.
                float scX = bl / (float) bw;
                float scY = bt / (float) bh;
                if (scX > scY) {
                    scX = scY;
                }
                int w = (int) (bw * scX);
                int h = (int) (bh * scX);
                side.setAlpha(placeholderAlpha);
                side.setBounds(-w / 2, -h / 2, w, h);
                side.draw(canvas);
                canvas.restore();
            }
            // The two translations cancel vertically and shift placeholderX +
            // (width*(scale+1)+PAGE_GAP)/2 horizontally before the indicator centres itself on the
            // canvas.
            canvas.save();
            canvas.translate(placeholderX, panY / scale);
            canvas.translate((canvas.getWidth()*(this.scale+1.0f)+PAGE_GAP)/2, -panY/scale);
            loadingIndicators[1].setSizeScale(1.0f-placeholderShrink);
            loadingIndicators[1].setAlphaScale(placeholderAlpha);
            loadingIndicators[1].draw(canvas);
            canvas.restore();
        }

        // Pulled beyond maxPanX, the current page stays pinned at maxPanX and shrinks by up to 30
        // % while fading, as the next page slides over it; pulled half a 1080 px canvas past,
        // shrink is 0.15 and alpha 0.5.
        placeholderX = panX;
        placeholderAlpha = 1.0f;
        placeholderShrink = 0.0f;
        if (!animatingClose && panX > maxPanX) {
            placeholderX = maxPanX;
            float s = Math.min(1.0f, (panX - maxPanX) / canvas.getWidth());
            placeholderShrink = 0.3f*s;
            placeholderAlpha = 1.0f-s;
        }

        Bitmap bitmap = currentSlot.getBitmap();
        if (bitmap != null) {
            canvas.save();
            canvas.translate(canvasView.getWidth() / 2, canvasView.getHeight() / 2);
            canvas.translate(placeholderX, panY);
            // Page zoom minus the shrink; at scale 1 with shrink 0.15, the page draws at 0.85.
            canvas.scale(scale-placeholderShrink, scale-placeholderShrink);

            int bw = bitmap.getWidth();
            int bh = bitmap.getHeight();
            int vw = canvasView.getWidth();
            int vh = canvasView.getHeight();


            float scaleX = vw / (float) bw;
            float scaleY = vh / (float) bh;
            if (scaleX > scaleY) {
                scaleX = scaleY;
            }
            int drawW = (int) (bw * scaleX);
            int drawH = (int) (bh * scaleX);
            if (placeholderView != null) {
                canvas.save();
                placeholderView.setAlpha((int) (255 * placeholderAlpha));
                placeholderView.draw(canvas);
                canvas.restore();
            } else {
                currentSlot.setAlpha(placeholderAlpha);
                currentSlot.setBounds(-drawW / 2, -drawH / 2, drawW, drawH);
                currentSlot.draw(canvas);
            }
            canvas.restore();
        }
        canvas.save();
        // The current page's indicator follows the page horizontally and is lowered by panY/scale.
        canvas.translate(placeholderX, panY / scale);
        loadingIndicators[0].setSizeScale(1.0f-placeholderShrink);
        loadingIndicators[0].setAlphaScale(placeholderAlpha);
        loadingIndicators[0].draw(canvas);
        canvas.restore();

        // The next page draws at full size and alpha, entering from the left: at scale 1 its
        // centre sits panX - width - PAGE_GAP/2 from the canvas centre.
        if (side == nextSlot) {
            bitmap = side.getBitmap();
            if (bitmap != null) {
                canvas.save();
                canvas.translate(canvasView.getWidth() / 2, canvasView.getHeight() / 2);
                canvas.translate(-(canvas.getWidth()*(this.scale+1.0f)+PAGE_GAP)/2+panX, 0);
                int bw = bitmap.getWidth();
                int bh = bitmap.getHeight();
                int vw = canvasView.getWidth();
                int vh = canvasView.getHeight();
                float scaleX = vw / (float) bw;
                float scaleY = vh / (float) bh;
                if (scaleX > scaleY) {
                    scaleX = scaleY;
                }

                int drawW = (int) (bw * scaleX);
                int drawH = (int) (bh * scaleX);
                side.setAlpha(1.0f);
                side.setBounds(-drawW / 2, -drawH / 2, drawW, drawH);
                side.draw(canvas);
                canvas.restore();
            }
            canvas.save();
            canvas.translate(panX, panY / scale);
            canvas.translate(-(canvas.getWidth()*(this.scale+1.0f)+PAGE_GAP)/2, -panY/scale);
            loadingIndicators[2].setSizeScale(1.0f);
            loadingIndicators[2].setAlphaScale(1.0f);
            loadingIndicators[2].draw(canvas);
            canvas.restore();
        }
    }

    /**
     * A size change such as rotation resets zoom and pan to the fitted state and recomputes the
     * bounds, since the old offsets belong to the old size.
     */
    @SuppressLint("DrawAllocation")
    private void onRootLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            scale = 1.0f;
            panX = 0;
            panY = 0;
            updateBounds(scale);

            if (selectCheckBox != null) {
                selectCheckBox.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Removes itself so it runs once; returning false cancels this draw pass
                        // so the next one uses the new margin, 58 dp for display rotation values 1
                        // and 3 and 68 dp otherwise.
                        selectCheckBox.getViewTreeObserver().removeOnPreDrawListener(this);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) selectCheckBox.getLayoutParams();
                        Context context = TTTalkApplication.appContext;
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        int rotation = wm.getDefaultDisplay().getRotation();
                        if (rotation == 3 || rotation == 1) {
                            params.topMargin = DisplayUtils.dpToPx(58);
                        } else {
                            params.topMargin = DisplayUtils.dpToPx(68);
                        }
                        selectCheckBox.setLayoutParams(params);
                        return false;
                    }
                });
            }
        }
    }

    private void openPhoto(final ImageView view, final Bitmap bitmap, final int index) {
        // Adding a view that is already attached to a window throws, so any earlier copy of the
        // window is removed first.
        try {
            if (rootLayout.getParent() != null) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(rootLayout);
            }
        } catch (Exception e) {
            Logger.warn(TAG, "openPhoto - Exception=" + e.getMessage(), e);
        }

        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        try {
            // If adding fails, the open stops here with open still false.
            wm.addView(rootLayout, windowParams);
        } catch (Exception e) {
            Logger.warn(TAG, "openPhoto - Exception=" + e.getMessage(), e);
            return;
        }

        for (int i = 0; i < 3; i++) {
            if (loadingIndicators[i] != null) {
                loadingIndicators[i].setState(-1, false);
            }
        }
        // Visible part and window position of the thumbnail; they set the start position and
        // clipping of the transition image.
        Rect rect = new Rect();
        view.getLocalVisibleRect(rect);
        int[] position = new int[2];
        view.getLocationInWindow(position);
        int x = position[0];
        int y = position[1];

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // Setting animState first makes loadNeighborImages inside setImageIndex do nothing, so
        // page loading waits for endAction in PhotoPreDrawListener.
        animState = 1;
        setImageIndex(index, true);

        open = true;
        backgroundDrawable.setAlpha(255);

        setOverlayVisible(true, false);
        photoImage.setVisibility(View.VISIBLE);
        photoImage.setRadius(0);
        photoImage.setNeedRadius(false);
        photoImage.setImageBitmap(bitmap);

        ViewGroup.LayoutParams layoutParams = photoImage.getLayoutParams();
        layoutParams.width = view.getWidth();
        layoutParams.height = view.getHeight();
        PhotoItem item = items.get(index);
        // With an unknown image size, the thumbnail box itself is fitted to the screen below the
        // status bar; a 200x150 view on 1080x2280 gives min(5.4, 15.2) = 5.4.
        if (item == null || item.getWidth() == 0 || item.getHeight() == 0) {
            float fitScaleX = DisplayUtils.displaySize.x / (float) layoutParams.width;
            float fitScaleY = (DisplayUtils.displaySize.y-DisplayUtils.statusBarHeight) / (float) layoutParams.height;
            fitScale = fitScaleX > fitScaleY ? fitScaleY : fitScaleX;
            photoImage.setLayoutParams(layoutParams);
        } else {
            float fitScaleX = DisplayUtils.displaySize.x / (float) item.getWidth();
            float fitScaleY = (DisplayUtils.displaySize.y-DisplayUtils.statusBarHeight) / (float) item.getHeight();
            float fitScale = fitScaleX > fitScaleY ? fitScaleY : fitScaleX;
            int drawW = Math.round(item.getWidth() * fitScale);
            int drawH = Math.round(item.getHeight() * fitScale);

            fitScaleX = drawW / (float) layoutParams.width;
            fitScaleY = drawH / (float) layoutParams.height;
            this.fitScale = fitScaleX > fitScaleY ? fitScaleY : fitScaleX;
            layoutParams = photoImage.getLayoutParams();
            layoutParams.width = (int) (drawW/this.fitScale);
            layoutParams.height = (int) (drawH/this.fitScale);
            photoImage.setLayoutParams(layoutParams);
        }

        // Clears any transforms left by an earlier close and puts the transition image over the
        // thumbnail, with window y reduced by the status bar height.
        ViewCompat.setAlpha(photoImage, 1.0f);
        ViewCompat.setRotation(photoImage, 0);
        ViewCompat.setRotationX(photoImage, 0);
        ViewCompat.setScaleX(photoImage, 1.0f);
        ViewCompat.setScaleY(photoImage, 1.0f);
        ViewCompat.setTranslationX(photoImage, (float) x);
        ViewCompat.setTranslationY(photoImage, (float) (y-DisplayUtils.statusBarHeight));

        // The grow animation starts on the next pre-draw, after the new layout params have been
        // applied.
        canvasView.getViewTreeObserver().addOnPreDrawListener(new PhotoPreDrawListener(this, layoutParams, rect, view, index));
    }

    /**
     * Clears all three slot bitmaps and listeners so a load that finishes late does not act on the
     * viewer.
     */
    private void destroyPhotoViewer() {
        open = false;
        currentIndex = -1;

        for (int i = 0; i < 3; i++) {
            if (loadingIndicators[i] != null) {
                loadingIndicators[i].setState(-1, false);
            }
        }
        currentSlot.setImageBitmap(null);
        nextSlot.setImageBitmap(null);
        prevSlot.setImageBitmap(null);
        currentSlot.setListener(null);
        nextSlot.setListener(null);
        prevSlot.setListener(null);

        // Runs on a later turn of the main loop, after the animator callback that called this
        // method has returned.
        canvasView.post(new Runnable() {
            public void run() {
                photoImage.setImageBitmap(null);
                try {
                    if (rootLayout.getParent() != null) {
                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                        wm.removeView(rootLayout);
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "destroyPhotoViewer - Exception=" + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * All gestures are ignored while animState or an animateTo easing is active; in that case the
     * method returns false.
     */
    private boolean handleTouchEvent(MotionEvent event) {
        if (event != null && animState == 0 && animStartTime == 0) {
            // The gesture detector sees only single-pointer events; a handled double tap has
            // already started its zoom, and snapToBounds leaves those targets alone when the pan
            // is within bounds.
            if (event.getPointerCount() == 1 && gestureDetector.onTouchEvent(event)) {
                if (doubleTapped) {
                    doubleTapped = false;
                    panning = false;
                    pinching = false;
                    snapToBounds(false);
                    return true;
                }
            }

            // Any new pointer clears moved and stops a running fling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                moved = false;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // A new touch is rejected while a vertical drag is in progress or a neighbour page
                // is showing.
                if (dragging || swipeInProgress) {
                    return false;
                }
                // Without a two-pointer start, only a single pointer records the start point; zoom
                // is off while the current indicator is in state 0.
                if (!zoomEnabled || event.getPointerCount() != 2) {
                    if (event.getPointerCount() == 1) {
                        lastTouchX = event.getX();
                        lastTouchY = touchDownY = event.getY();
                        dragging = false;
                        verticalSwipeAllowed = true;
                        notifyAttached(activity);
                        if (velocityTracker != null) {
                            velocityTracker.clear();
                        }
                    }
                    return false;
                }
                // Captures the finger distance, midpoint and current pan so each move scales
                // relative to the pinch start.
                pinchStartDistance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                pinchStartScale = scale;
                pinchCenterX = (event.getX(0) + event.getX(1)) / 2.0f;
                pinchCenterY = (event.getY(0) + event.getY(1)) / 2.0f;
                pinchStartPanX = panX;
                pinchStartPanY = panY;
                pinching = true;
                panning = false;
                if (velocityTracker != null) {
                    velocityTracker.clear();
                }
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                if (zoomEnabled && event.getPointerCount() == 2 && !dragging) {
                    if (pinching && !swipeInProgress) {
                        moved = true;
                        float xDist = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                        // Scale is not clamped during the pinch; the release handler brings it
                        // back within 1 to 3.
                        scale = pinchStartScale * (xDist / pinchStartDistance);
                        // Keeps the content under the pinch midpoint fixed. With the midpoint 200
                        // px right of centre, a start pan of 0 and a zoom from 1 to 2, panX
                        // becomes 200 - 200*2 = -200, which keeps that point at +200.
                        panX = pinchCenterX - canvasView.getWidth() / 2 - (pinchCenterX - canvasView.getWidth() / 2 - pinchStartPanX) * (scale / pinchStartScale);
                        panY = pinchCenterY - canvasView.getHeight() / 2 - (pinchCenterY - canvasView.getHeight() / 2 - pinchStartPanY) * (scale / pinchStartScale);
                        updateBounds(scale);
                        canvasView.invalidate();
                        return false;
                    }
                } else if (event.getPointerCount() == 1) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    float dx = Math.abs(event.getX()-lastTouchX);
                    float dy = Math.abs(event.getY()-touchDownY);
                    // More than 3 dp of motion sets moved, which stops onSingleTapConfirmed from
                    // toggling the overlay.
                    if (dx > DisplayUtils.dpToPx(3) || dy > DisplayUtils.dpToPx(3)) {
                        moved = true;
                    }
                    // A vertical drag starts at fit scale after 30 dp of vertical motion that is
                    // more than twice the horizontal; touchDownY is reset so the page starts from
                    // zero offset.
                    if (verticalSwipeAllowed && !dragging && scale == 1.0f && dy >= DisplayUtils.dpToPx(30) && dy / 2 > dx) {
                        dragging = true;
                        panning = false;
                        touchDownY = event.getY();
                        if (overlayVisible) {
                            setOverlayVisible(false, true);
                        }
                        return true;
                    } else if (dragging) {
                        // Only panY follows the finger during the drag; the release decides
                        // whether to close.
                        panY = (event.getY() - touchDownY);
                        canvasView.invalidate();
                        return false;
                    } else {
                        // The first move after a pinch or during easing only resets the reference
                        // point, so the page does not jump.
                        if (layoutPending || animStartTime != 0) {
                            layoutPending = false;
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();
                        } else {
                            float xd = lastTouchX - event.getX();
                            float yd = lastTouchY - event.getY();
                            // Horizontal panning starts at fit scale once the horizontal motion
                            // exceeds the vertical by more than 12 dp, and at once when zoomed;
                            // the starting move's delta is zeroed and vertical drag is turned off.
                            if (panning || scale == 1.0f && Math.abs(yd) + DisplayUtils.dpToPx(12) < Math.abs(xd) || scale != 1.0f) {
                                if (!panning) {
                                    panning = true;
                                    verticalSwipeAllowed = false;
                                    xd = 0;
                                    yd = 0;
                                }
                                lastTouchX = event.getX();
                                lastTouchY = event.getY();
                                updateBounds(scale);
                                // Rubber band: beyond a bound with no page on that side,
                                // horizontal motion is divided by 3, so 30 px of finger motion
                                // moves 10 px.
                                if ((panX < minPanX && !prevSlot.hasDrawable()) || (panX > maxPanX && !nextSlot.hasDrawable())) {
                                    xd /= 3;
                                }
                                // When the page fits vertically, both bounds are 0 and panY is
                                // held at 0; otherwise vertical motion beyond a bound is divided
                                // by 3.
                                if (maxPanY == 0.0f && minPanY == 0.0f) {
                                    if (panY - yd < minPanY) {
                                        yd = 0;
                                        panY = minPanY;
                                    } else if (panY - yd > maxPanY) {
                                        panY = maxPanY;
                                        yd = 0;
                                    }
                                } else if (panY < minPanY || panY > maxPanY) {
                                    yd /= 3;
                                }

                                panX -= xd;
                                // Vertical panning applies only when zoomed; at fit scale only the
                                // horizontal axis moves.
                                if (scale != 1.0f) {
                                    panY -= yd;
                                }

                                canvasView.invalidate();
                                return false;
                            }
                        }
                    }
                }

            } else {
                // Only up, pointer up and cancel end a gesture; other actions are ignored.
                if (event.getActionMasked() != MotionEvent.ACTION_CANCEL && event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_POINTER_UP) {
                    return false;
                }
                // Pinch release: below 1 returns to fit and centre; above 3 lands where the pinch
                // would be at exactly 3 times its start, clamped; otherwise the pan is clamped at
                // the current scale.
                if (pinching) {
                    // Makes the next single-finger move reset its reference point instead of
                    // jumping from where the second finger lifted.
                    layoutPending = true;
                    if (scale < 1.0f) {
                        updateBounds(1.0f);
                        animateTo(1.0f, 0.0f, 0.0f, true);
                    } else if (scale > 3.0f) {
                        float newPanX = pinchCenterX - canvasView.getWidth() / 2 - (pinchCenterX - canvasView.getWidth() / 2 - pinchStartPanX) * (3f / pinchStartScale);
                        float newPanY = pinchCenterY - canvasView.getHeight() / 2 - (pinchCenterY - canvasView.getHeight() / 2 - pinchStartPanY) * (3f / pinchStartScale);
                        updateBounds(3f);
                        if (newPanX < minPanX) {
                            newPanX = minPanX;
                        } else if (newPanX > maxPanX) {
                            newPanX = maxPanX;
                        }
                        if (newPanY < minPanY) {
                            newPanY = minPanY;
                        } else if (newPanY > maxPanY) {
                            newPanY = maxPanY;
                        }
                        animateTo(3f, newPanX, newPanY, true);
                    } else {
                        snapToBounds(true);
                    }
                    pinching = false;
                } else if (dragging) {
                    // A drag longer than a sixth of the canvas height closes; on a 1920 px canvas
                    // that is 320 px, and a shorter drag springs back.
                    if (Math.abs(touchDownY - event.getY()) > canvasView.getHeight() / 6.0f) {
                        closePhoto(true);
                    } else {
                        animateToNoSnap(1.0f, 0.0f, 0.0f);
                    }
                    dragging = false;
                } else if (panning) {
                    float finalMoveX = panX;
                    float finalMoveY = panY;
                    float velocityX = 0;
                    updateBounds(scale);
                    panning = false;
                    verticalSwipeAllowed = true;

                    if (velocityTracker != null && scale == 1.0f) {
                        velocityTracker.computeCurrentVelocity(1000);
                        velocityX = velocityTracker.getXVelocity();
                    }

                    if ((panX < (minPanX-canvasView.getWidth()/3) || velocityX < -DisplayUtils.dpToPx(650)) && prevSlot.hasDrawable()) {
                        slideToPrevious();
                        return true;
                    } else if ((panX > (maxPanX+canvasView.getWidth()/3) || velocityX > DisplayUtils.dpToPx(650)) && nextSlot.hasDrawable()) {
                        slideToNext();
                        return true;
                    }

                    // No slide happened, so the pan eases back inside the bounds.
                    if (panX < minPanX) {
                        finalMoveX = minPanX;
                    } else if (panX > maxPanX) {
                        finalMoveX = maxPanX;
                    }
                    if (panY < minPanY) {
                        finalMoveY = minPanY;
                    } else if (panY > maxPanY) {
                        finalMoveY = maxPanY;
                    }
                    animateToNoSnap(scale, finalMoveX, finalMoveY);
                } else {
                    hideOverlay(activity);
                }
            }
        } else {
            if (animStartTime == 0) {
                hideOverlay(activity);
            }
            return false;
        }
        return false;
    }

    /**
     * Only adjacent moves are prepared by rotating slots; a first load (previous index -1) resets
     * every indicator and requests all three pages instead.
     */
    private void setImageIndex(int index, boolean init) {
        if (currentIndex == index) {
            return;
        }
        int prevIndex = currentIndex;
        currentIndex = index;
        if (!items.isEmpty()) {
            // An index past either end closes the viewer without an animation.
            if (currentIndex < 0 || currentIndex >= items.size()) {
                closePhoto(false);
                return;
            }
            if (Logger.fileLogging) {
                Logger.debug(TAG, "setImageIndex - set titlebar and bootombar");
            }
            PhotoItem photoItem = items.get(currentIndex);
            // The title is 1-based, so index 2 of 5 items shows "3/5".
            titleText.setText(String.format("%d/%d", index + 1, items.size()));
            // Without a thumbnail URL, the device's own avatar is shown only when the item id
            // equals the device email; otherwise the avatar view keeps its previous image.
            if (!TextUtils.isEmpty(photoItem.getThumbnailUrl())) {
                ImageLoader.displayUserThumb(glide, ServerApis.resolveUrl(photoItem.getThumbnailUrl()), userPhotoImage);
            } else {
                String email = AppConfig.DeviceInfo.getEmail();
                if (email != null && email.equals(photoItem.getId())) {
                    String avatarName = AppConfig.DeviceInfo.getAvatarUrl();
                    String thumbnail = ServerApis.resolveUrl(avatarName);
                    ImageLoader.displayUserThumb(glide, thumbnail, userPhotoImage);
                }
            }
            if (!TextUtils.isEmpty(photoItem.getUserName())) {
                userNameText.setText(photoItem.getUserName());
            } else {
                // The name falls back to the device signature under the same email match;
                // otherwise the previous name stays.
                String email = AppConfig.DeviceInfo.getEmail();
                if (email != null && email.equals(photoItem.getId())) {
                    String signature = AppConfig.DeviceInfo.getSignature();
                    userNameText.setText(signature);
                }
            }
            photoDateText.setText(AppUtils.formatDate(TTTalkApplication.appContext, new Date(photoItem.getCreateTime())));
        }
        // Every gesture and easing field returns to the fitted, centred state so nothing from the
        // old page carries over.
        dragging = false;
        panX = 0;
        panY = 0;
        scale = 1.0f;
        targetPanX = 0;
        targetPanY = 0;
        targetScale = 1.0f;
        animStartTime = 0;
        animDuration = 0;
        pinchStartDistance = 0;
        pinchStartScale = 1.0f;
        pinchCenterX = 0;
        pinchCenterY = 0;
        pinchStartPanX = 0;
        pinchStartPanY = 0;
        lastTouchX = 0;
        lastTouchY = 0;
        pinching = false;
        panning = false;
        doubleTapped = false;
        layoutPending = false;
        verticalSwipeAllowed = true;
        swipeInProgress = false;
        pendingSlide = 0;
        // Zoom is allowed unless the current indicator is in state 0; this reads the indicator
        // before the rotation below.
        zoomEnabled = loadingIndicators[0].state != 0;
        updateBounds(scale);
        if (prevIndex == -1) {
            loadNeighborImages();
            for (int i = 0; i < 3; i++) {
                setLoadingIndex(i, false);
            }
            return;
        }
        setLoadingIndex(0, false);
        // Moving to a lower index: the old current becomes prevSlot, the old nextSlot becomes
        // current, and the freed slot is loaded with currentIndex - 1 as the new nextSlot.
        if (prevIndex > currentIndex) {
            ImageReceiver tempSlot = prevSlot;
            prevSlot = currentSlot;
            currentSlot = nextSlot;
            nextSlot = tempSlot;

            LoadingIndicator tempIndicator = loadingIndicators[0];
            loadingIndicators[0] = loadingIndicators[2];
            loadingIndicators[2] = tempIndicator;

            setIndexToImage(tempSlot, currentIndex - 1);
            setLoadingIndex(1, false);
            setLoadingIndex(2, false);
        } else if (prevIndex < currentIndex) {
            ImageReceiver tempSlot = nextSlot;
            nextSlot = currentSlot;
            currentSlot = prevSlot;
            prevSlot = tempSlot;

            LoadingIndicator loadingIndicator = loadingIndicators[0];
            loadingIndicators[0] = loadingIndicators[1];
            loadingIndicators[1] = loadingIndicator;

            setIndexToImage(tempSlot, currentIndex + 1);
            setLoadingIndex(1, false);
            setLoadingIndex(2, false);
        }
    }

    /**
     * Records only the index as the placeholder id, without requesting a bitmap, so findSlotById
     * can find the current slot before loading starts.
     */
    private void setIndexToImageLazy(ImageReceiver receiver, int index) {
        if (!items.isEmpty()) {
            if (index >= 0 && index < items.size()) {
                if (Logger.fileLogging) {
                    Logger.info(TAG, "setIndexToImage - index=" + index + ", size=" + items.size() + ", Bitmap NOT NULL");
                }
                PhotoItem item = items.get(index);
                receiver.setPlaceholderId(index);
            }
        }
    }

    /**
     * Keeps the layout where nextSlot holds currentIndex - 1 and prevSlot holds currentIndex + 1;
     * it does nothing while animState is not 0.
     */
    final void loadNeighborImages() {
        if (animState == 0) {
            setIndexToImage(currentSlot, currentIndex);
            setIndexToImage(nextSlot, currentIndex - 1);
            setIndexToImage(prevSlot, currentIndex + 1);
        }
    }

    final void refreshNeighborImages() {
        if (animState == 0) {
            setIndexToImageLazy(currentSlot, currentIndex);
            setIndexToImageLazy(nextSlot, currentIndex - 1);
            setIndexToImageLazy(prevSlot, currentIndex + 1);
        }
    }
    /**
     * An index outside the list, or an empty list, clears the slot's bitmap, so hasDrawable then
     * blocks sliding toward that end.
     */
    private void setIndexToImage(ImageReceiver receiver, int index) {
        if (!items.isEmpty()) {
            if (index >= 0 && index < items.size()) {
                if (Logger.fileLogging) {
                    Logger.info(TAG, "setIndexToImage - index=" + index + ", size=" + items.size() + ", Bitmap NOT NULL");
                }
                receiver.setImageUri(items.get(index).getImageUrl());
                receiver.setPlaceholderId(index);
            } else {
                if (Logger.fileLogging) {
                    Logger.info(TAG, "setIndexToImage - index=" + index + ", size=" + items.size() + ", Bitmap IS NULL");
                }
                receiver.setImageBitmap(null);
            }
        } else {
            receiver.setImageBitmap(null);
        }
    }

    private void setOverlayVisible(boolean visible, boolean animate) {
        // Made visible before any fade-in so the animation can be seen; hiding sets GONE only when
        // the fade ends.
        if (visible) {
            overlayView.setVisibility(View.VISIBLE);
        }
        overlayVisible = visible;
        if (animate) {
            overlayAnimator = new AnimatorBuilder();
            overlayAnimator.playTogether(new Object[]{ObjectAnimator.ofFloat(overlayView, "alpha", visible ? 1.0f : 0.0f)});
            // The listener sets GONE only if the ending animator is still the current one, so an
            // older hide cannot cut short a newer show.
            if (!visible) {
                overlayAnimator.addListener(new AnimListener() {
                    public void onAnimationEnd(Object animation) {
                        if (overlayAnimator.equals(animation)) {
                            overlayView.setVisibility(View.GONE);
                            overlayAnimator = null;
                        }
                    }
                });
            }
            overlayAnimator.setDuration(200L);
            overlayAnimator.start();
        } else {
            // Without animation, the alpha and visibility change at once.
            ViewCompat.setAlpha(overlayView, visible ? 1.0f : 0.0f);
            if (!visible) {
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each bound is half the amount by which the scaled page overflows the canvas. A 1080 px wide
     * page at scale 3 on a 1080 px canvas gives (3240 - 1080)/2 = 1080, so panX ranges over
     * -1080..1080; a page that fits gets 0 and 0.
     */
    private void updateBounds(float scale) {
        int pbx = (int) ((currentSlot.getWidth() * scale - canvasView.getWidth()) / 2);
        int pby = (int) ((currentSlot.getHeight() * scale - canvasView.getHeight()) / 2);
        if (pbx > 0) {
            minPanX = -pbx;
            maxPanX = pbx;
        } else {
            minPanX = maxPanX = 0;
        }

        if (pby > 0) {
            minPanY = -pby;
            maxPanY = pby;
        } else {
            minPanY = maxPanY = 0;
        }
    }

    private void animateTo(float newScale, float newPanX, float newPanY, boolean animate) {
        // Already at the target, so no easing starts.
        if (scale == newScale && panX == newPanX && panY == newPanY) {
            hideOverlay(activity);
            return;
        }

        // When true, drawFrame hides neighbour pages and the shrink effect for the whole easing;
        // slides pass false so the neighbour stays in view.
        animatingClose = animate;

        targetScale = newScale;
        targetPanX = newPanX;
        targetPanY = newPanY;
        animStartTime = System.currentTimeMillis();
        animDuration = 250L;
        canvasView.postInvalidate();
        notifyAttached(activity);
    }

    public void closePhoto(boolean animated) {
        if (activity == null || !open) {
            return;
        }
        // Calls during a running open or close are ignored until checkPendingAction lets them
        // through.
        if (checkPendingAction()) {
            return;
        }
        // Released here; openPhoto obtains a new tracker on the next open.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        overlayVisible = false;

        // The flight back to the thumbnail needs a valid current index; otherwise, or when not
        // animated, the plain shrink-and-fade close runs.
        if(currentIndex >= 0 && currentIndex <= items.size()-1 && animated) {
            notifyAttached(activity);
            animState = 1;

            photoImage.getVisibility();
            photoImage.setVisibility(View.VISIBLE);
            canvasView.invalidate();
            final AnimatorBuilder builder = new AnimatorBuilder();
            ViewGroup.LayoutParams layoutParams = photoImage.getLayoutParams();
            ImageView view = null;
            PhotoItem item = items.get(currentIndex);
            // The provider's image view is used only when a cached bitmap exists; otherwise the
            // current slot's bitmap and size stand in.
            Bitmap bitmap = imageProvider.getCachedBitmap(item);
            if(bitmap != null) {
                view = imageProvider.getImageView(item);
            }

            if (view != null) {
                photoImage.setNeedRadius(false);
                layoutParams.width = view.getWidth();
                layoutParams.height = view.getHeight();
                photoImage.setImageBitmap(bitmap);
            } else {
                photoImage.setNeedRadius(false);
                layoutParams.width = currentSlot.getWidth();
                layoutParams.height = currentSlot.getHeight();
                photoImage.setImageBitmap(currentSlot.getBitmap());
            }
            photoImage.setLayoutParams(layoutParams);
            // Places the transition image over the page exactly as currently zoomed and panned. A
            // 1080x810 layout on a 1080x2280 area at scale 1 gives fitImageScale 1, sx 0 and sy
            // (2280 - 810)/2 = 735.
            float scaleX = DisplayUtils.displaySize.x / (float) layoutParams.width;
            float scaleY = (DisplayUtils.displaySize.y-DisplayUtils.statusBarHeight) / (float) layoutParams.height;
            float fitImageScale = scaleX > scaleY ? scaleY : scaleX;
            float sx = (DisplayUtils.displaySize.x - (layoutParams.width * scale * fitImageScale)) / 2;
            float sy = (DisplayUtils.displaySize.y - DisplayUtils.statusBarHeight - (layoutParams.height * scale * fitImageScale)) / 2;

            ViewCompat.setTranslationX(photoImage, panX+sx);
            ViewCompat.setTranslationY(photoImage, panY+sy);
            ViewCompat.setScaleX(photoImage, scale*fitImageScale);
            ViewCompat.setScaleY(photoImage, scale*fitImageScale);

            Rect rect = new Rect();
            if (view != null) {
                view.getLocalVisibleRect(rect);

                int[] location = new int[2];
                view.getLocationInWindow(location);
                int x = location[0];
                int y = location[1];
                // The top clip is the hidden top of the thumbnail and the bottom clip is its
                // height minus the visible rect's bottom, each at least 0.
                int top2 = rect.top < 0 ? 0 : rect.top;
                int bottom2 = view.getHeight() - rect.bottom;
                if (bottom2 < 0) {
                    bottom2 = 0;
                }
                // The image shrinks back to scale 1 at the thumbnail's window position while the
                // background and canvas fade out.
                builder.playTogether(ObjectAnimator.ofFloat(photoImage, "scaleX", 1.0f),
                        ObjectAnimator.ofFloat(photoImage, "scaleY", 1.0f),
                        ObjectAnimator.ofFloat(photoImage, "translationX", (float) x),
                        ObjectAnimator.ofFloat(photoImage, "translationY", (float) (y-DisplayUtils.statusBarHeight)),
                        ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0),
                        ObjectAnimator.ofInt(photoImage, "clipTop", top2),
                        ObjectAnimator.ofInt(photoImage, "clipBottom", bottom2),
                        ObjectAnimator.ofInt(photoImage, "radius", 0),
                        ObjectAnimator.ofFloat(canvasView, "alpha", 0.0f)
                );
            } else {
                // With no thumbnail, the image fades and slides one display height off screen in
                // the direction of the current vertical offset.
                builder.playTogether(ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0),
                        ObjectAnimator.ofFloat(photoImage, "alpha", 0.0f),
                        ObjectAnimator.ofFloat(photoImage, "translationY", panY < 0 ? -DisplayUtils.displaySize.y : DisplayUtils.displaySize.y),
                        ObjectAnimator.ofFloat(canvasView, "alpha", 0.0f));
            }

            // Runs only once, whichever comes first: the animator's end or cancel, or
            // checkPendingAction after 500 ms.
            endAction = new Runnable() {
                public void run() {
                    hideOverlay(activity);
                    animState = 0;
                    destroyPhotoViewer();
                }
            };

            builder.setDuration(200L);
            builder.addListener(new AnimListener() {
                public void onAnimationCancel(Object animation) {
                    onAnimationEnd(animation);
                }

                public void onAnimationEnd(Object animation) {
                    if (endAction != null) {
                        endAction.run();
                        endAction = null;
                    }
                }
            });

            animStartMillis = System.currentTimeMillis();
            builder.start();
        } else {
            // Plain close: the canvas shrinks to 90 % and fades with the background; animState 2
            // keeps drawFrame drawing meanwhile.
            AnimatorBuilder builder = new AnimatorBuilder();
            builder.playTogether(ObjectAnimator.ofFloat(canvasView, "scaleX", 0.9f),
                    ObjectAnimator.ofFloat(canvasView, "scaleY", 0.9f),
                    ObjectAnimator.ofInt(backgroundDrawable, "alpha", 0),
                    ObjectAnimator.ofFloat(canvasView, "alpha", 0.0f));

            animState = 2;
            endAction = new Runnable() {
                public void run() {
                    animState = 0;
                    destroyPhotoViewer();
                    // Restores the canvas scale so the next open starts at full size.
                    ViewCompat.setScaleX(canvasView, 1.0f);
                    ViewCompat.setScaleY(canvasView, 1.0f);
                    canvasView.clearAnimation();
                }
            };
            builder.setDuration(200);
            builder.addListener(new AnimListener() {
                public void onAnimationEnd(Object animation) {
                    if (endAction != null) {
                        endAction.run();
                        endAction = null;
                    }
                }
            });
            animStartMillis = System.currentTimeMillis();
            builder.start();
        }
    }

    /**
     * Does anything only while attached with a root layout; the window is removed at once, and
     * clearing the shared instance means the next user must attach a new viewer.
     */
    public void release() {
        if (activity != null && rootLayout != null) {
            try {
                if (rootLayout.getParent() != null) {
                    WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.removeViewImmediate(rootLayout);
                }
                rootLayout = null;
            } catch (Exception e) {
                Logger.warn(TAG, "destroyPhotoViewer - Exception=" + e.getMessage(), e);
            }
            instance = null;
        }
    }

    /**
     * Keeps only chat messages of type 2 as pages and opens at the clicked message's position;
     * resetting currentIndex to -1 makes setImageIndex treat this as a first load.
     */
    public void openFromList(ImageView imageView, Bitmap bitmap, ArrayList<TTTalkContent.ChatMessage> messages, TTTalkContent.ImageMessage imageMessage, ImageProvider provider) {
        if (activity != null && !messages.isEmpty()) {
            if (checkPendingAction()) {
                return;
            }
            items.clear();
            currentIndex = -1;
            imageProvider = provider;
            for (TTTalkContent.ChatMessage item : messages) {
                if (item.type == 2) {
                    items.add((PhotoItem) item);
                }
            }
            if (!items.isEmpty()) {
                // If the clicked message is not among the kept items, indexOf returns -1.
                int index = items.indexOf(imageMessage);
                openPhoto(imageView, bitmap, index);
            }
        }
    }

    /**
     * Pages are comments whose attachment is present and whose status is 0; the commenter's id,
     * name, photo and time are written onto each image object itself.
     */
    public void openFromFeed(ImageView imageView, Bitmap bitmap, ArrayList<TTTalkContent.FeedComment> comments, TTTalkContent.FeedAttachImage feedAttachImage, ImageProvider provider) {
        if (activity != null && !comments.isEmpty()) {
            if (checkPendingAction()) {
                return;
            }
            items.clear();
            currentIndex = -1;
            imageProvider = provider;
            for (TTTalkContent.FeedComment comment : comments) {
                if (comment.hasAttachment() && comment.attachment != null && comment.status == 0) {
                    TTTalkContent.FeedAttachImage image = comment.getAttachImage();
                    image.userId = comment.userId;
                    image.userName = comment.userName;
                    image.userPhoto = comment.userPhoto;
                    image.createTime = comment.createTime;
                    items.add(image);
                }
            }
            if (!items.isEmpty()) {
                int index = items.indexOf(feedAttachImage);
                openPhoto(imageView, bitmap, index);
            }
        }
    }

    /**
     * Pages are the post's attachments of attach type 20, each given the post author's id, name,
     * photo and time.
     */
    public void openFromPost(ImageView imageView, Bitmap bitmap, TTTalkContent.FeedItem feedItem, TTTalkContent.FeedAttachImage feedAttachImage, ImageProvider provider) {
        if (activity != null && feedItem != null) {
            if (checkPendingAction()) {
                return;
            }
            items.clear();
            currentIndex = -1;
            imageProvider = provider;
            if (feedItem.hasAttachments()) {
                for (TTTalkContent.FeedAttachImage image : feedItem.getAttachImages()) {
                    if (image.getAttachType() == 20) {
                        image.userId = feedItem.userId;
                        image.userName = feedItem.userName;
                        image.userPhoto = feedItem.userPhoto;
                        image.createTime = feedItem.createTime;
                        items.add(image);
                    }
                }
            }
            if (!items.isEmpty()) {
                int index = items.indexOf(feedAttachImage);
                openPhoto(imageView, bitmap, index);
            }
        }
    }

    /**
     * Binding the same activity again does nothing; a different activity rebuilds the overlay,
     * window params, root and canvas views, indicators and gesture detector.
     */
    public void attach(Activity activity) {
        if (this.activity == activity) {
            return;
        }
        this.activity = activity;

        glide = ImageLoader.requestManagerFor(activity);

        nextSlot.bindActivity(this.activity);
        currentSlot.bindActivity(this.activity);
        prevSlot.bindActivity(this.activity);

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = inflater.inflate(R.layout.photo_viewer, null);
        titleText = (TextView) overlayView.findViewById(R.id.title_title_text);
        leftButton = overlayView.findViewById(R.id.title_left_button);
        rightButton = overlayView.findViewById(R.id.title_right_button);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        userPhotoImage = (ImageView) overlayView.findViewById(R.id.user_photo_image);
        userNameText = (TextView) overlayView.findViewById(R.id.user_name_text);
        photoDateText = (TextView) overlayView.findViewById(R.id.photo_date_text);

        windowParams = new WindowManager.LayoutParams();
        // -1 is MATCH_PARENT, so the window fills the screen.
        windowParams.height = -1;
        windowParams.format = PixelFormat.TRANSLUCENT;
        windowParams.width = -1;
        windowParams.gravity = Gravity.TOP;
        windowParams.type = 99;
        // FLAG_NOT_FOCUSABLE leaves key input and the soft keyboard with the window behind.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        scroller = new Scroller(activity);
        rootLayout = new PhotoRootLayout(activity);
        if(AppConfig.isNotificationsSupported())
            rootLayout.setBackground(backgroundDrawable);
        else
            rootLayout.setBackgroundDrawable(backgroundDrawable);
        rootLayout.setFocusable(false);

        photoImage = new ClippingImageView(rootLayout.getContext());
        // Added before canvasView, so the canvas and its overlay draw on top of the transition
        // image.
        rootLayout.addView(photoImage);
        canvasView = new PhotoCanvasView(activity);
        canvasView.setFocusable(false);
        rootLayout.addView(canvasView);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) canvasView.getLayoutParams();
        layoutParams.width = -1;
        layoutParams.height = -1;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        canvasView.setLayoutParams(layoutParams);

        // All three indicators start in state 0; openPhoto sets them to -1 before each open.
        loadingIndicators[0] = new LoadingIndicator(canvasView.getContext(), canvasView);
        loadingIndicators[0].setState(0, false);
        loadingIndicators[1] = new LoadingIndicator(canvasView.getContext(), canvasView);
        loadingIndicators[1].setState(0, false);
        loadingIndicators[2] = new LoadingIndicator(canvasView.getContext(), canvasView);
        loadingIndicators[2].setState(0, false);

        gestureDetector = new GestureDetector(canvasView.getContext(), this);
        gestureDetector.setOnDoubleTapListener(this);

        currentSlot.setView(canvasView);
        nextSlot.setView(canvasView);
        prevSlot.setView(canvasView);

        // The overlay is a child of the canvas view, so it draws after drawFrame and stays above
        // the pages.
        canvasView.addView(overlayView);
    }

    /**
     * Works only with zoom enabled, no easing or open or close animation, and either a zoomed page
     * or a centred one.
     */
    public boolean onDoubleTap(MotionEvent motionEvent) {
        if (zoomEnabled) {
            if (scale != 1.0f || (panY == 0 && panX == 0)) {
                if (animStartTime == 0 && animState == 0) {
                    // At fit scale it zooms to 3 while keeping the tapped point fixed, clamped to
                    // the 3x bounds; a tap 300 px right of centre gives 300 - 300*3 = -600 before
                    // clamping. At any other scale it returns to fit and centre.
                    if (scale == 1.0f) {
                        float newPanX = motionEvent.getX() - canvasView.getWidth() / 2 - (motionEvent.getX() - canvasView.getWidth() / 2 - panX) * (3 / scale);
                        float newPanY = motionEvent.getY() - canvasView.getHeight() / 2 - (motionEvent.getY() - canvasView.getHeight() / 2 - panY) * (3 / scale);
                        updateBounds(3);
                        if (newPanX < minPanX) {
                            newPanX = minPanX;
                        } else if (newPanX > maxPanX) {
                            newPanX = maxPanX;
                        }
                        if (newPanY < minPanY) {
                            newPanY = minPanY;
                        } else if (newPanY > maxPanY) {
                            newPanY = maxPanY;
                        }
                        animateTo(3f, newPanX, newPanY, true);
                    } else {
                        animateTo(1f, 0, 0, true);
                    }
                    doubleTapped = true;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Flings apply only when zoomed; the scroller is limited to the current bounds and drawFrame
     * moves the pan from it.
     */
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        if (scale != 1.0f) {
            scroller.abortAnimation();
            scroller.fling(Math.round(panX), Math.round(panY), Math.round(velocityX), Math.round(velocityY), (int) minPanX, (int) maxPanX, (int) minPanY, (int) maxPanY);
            canvasView.postInvalidate();
        }
        return false;
    }

    public void onLongPress(MotionEvent motionEvent) {
    }

    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        return false;
    }

    public void onShowPress(MotionEvent motionEvent) {
    }

    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        // A tap that moved more than 3 dp counts as a drag, not a tap.
        if (moved) {
            return false;
        }
        // With the current indicator in state 1 to 3, a tap inside the central 64 dp box hides it
        // with a fade instead of toggling the overlay.
        if (loadingIndicators[0] != null && canvasView != null &&
                loadingIndicators[0].state > 0 && loadingIndicators[0].state <= 3) {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            if (x >= (canvasView.getWidth() - DisplayUtils.dpToPx(64)) / 2.0f && x <= (canvasView.getWidth() + DisplayUtils.dpToPx(64)) / 2.0f
                    && y >= (canvasView.getHeight() - DisplayUtils.dpToPx(64)) / 2.0f && y <= (canvasView.getHeight() + DisplayUtils.dpToPx(64)) / 2.0f) {
                setLoadingIndex(0, true);
                return true;
            }
        }
        setOverlayVisible(!overlayVisible, true);
        return true;
    }

    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    /**
     * Sets the indicator to -1, which hides it; with animate true, the earlier state fades out
     * over 200 ms.
     */
    private void setLoadingIndex(int index, boolean animate) {
        loadingIndicators[index].setState(-1, animate);
    }

    private void notifyAttached(Activity activity) {
    }

    final void hideOverlay(Activity activity) {
    }

    /**
     * True from a successful openPhoto until destroyPhotoViewer.
     */
    public boolean isOpen() {
        return open;
    }
}
