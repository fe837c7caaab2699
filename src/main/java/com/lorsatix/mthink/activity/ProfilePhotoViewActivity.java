/*
 * Shows a user's profile photo full screen with pinch zoom, double-tap zoom, panning, and a title
 * bar that a single tap fades in or out. onCreate looks the user up by the id extra, sets the name
 * as the title and starts LoadPhotoTask. That task fetches the photo off the UI thread and hands
 * it to the TouchImageView. One touch listener feeds events to a tap detector and a scale
 * detector, while currentScale keeps the zoom level that pinch steps multiply. Closing through
 * back or the title button slides the screen down.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.TouchImageView;

import anim.AnimListener;
import anim.AnimatorBuilder;
import android.animation.ObjectAnimator;
import androidx.core.view.ViewCompat;
import app.http.ServerApis;
import app.util.AppUtils;

public class ProfilePhotoViewActivity extends TTTalkActivity {

    private View headerLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private TouchImageView imageViewer = null;

    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    private RequestManager imageRequests = null;
    private TTTalkContent.UserInfo user = null;
    /**
     * Holds the running fade; the end listener compares against it so that only the latest hide
     * animation removes the header.
     */
    private AnimatorBuilder fadeAnimator = null;
    private boolean headerVisible = true;
    private final float minScale = 1f;
    /**
     * Starts at 1.1 rather than 1 and is reset to that value whenever the image returns to scale
     * 1.
     */
    private float currentScale = minScale + 0.1f;

    public static void openUserPhoto(Activity activity, String userId) {
        Intent intent = new Intent(activity, ProfilePhotoViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("tttalk_fragment_user_id", userId);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    private void setHeaderVisible(boolean visible, boolean useAnimate) {
        // The header is made visible before a show fade so the alpha change can be seen; hiding
        // sets GONE only after the fade ends.
        if (visible) {
            headerLayout.setVisibility(View.VISIBLE);
        }
        this.headerVisible = visible;
        if (useAnimate) {
            this.fadeAnimator = new AnimatorBuilder();
            this.fadeAnimator.with(ObjectAnimator.ofFloat(headerLayout, "alpha", visible ? 1f : 0f));
            if (!visible) {
                this.fadeAnimator.addListener(new AnimListener() {
                    @Override
                    public void onAnimationEnd(Object animator) {
                        // If another toggle started a newer animator meanwhile, this older one
                        // ends without hiding the header.
                        if (fadeAnimator.equals(animator)) {
                            headerLayout.setVisibility(View.GONE);
                            fadeAnimator = null;
                        }
                    }
                });
            }
            this.fadeAnimator.setDuration(200);
            this.fadeAnimator.start();
        } else {
            // Without animation the alpha is set directly, and a hidden header leaves the layout
            // at once.
            ViewCompat.setAlpha(headerLayout, visible ? 1f : 0);
            if (!visible) {
                headerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onInit() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String userId = intent.getStringExtra("tttalk_fragment_user_id");
        imageRequests = ImageLoader.requestManagerFor(this);

        headerLayout = ViewFinder.findActivityView(this, R.id.title_layout);
        titleText = (TextView) ViewFinder.findActivityView(this, R.id.title_title_text);
        leftButton = (Button) ViewFinder.findActivityView(this, R.id.title_left_button);
        leftButton.setOnClickListener(backClickListener);

        final GestureDetector tapDetector = new GestureDetector(this, new TapListener());
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

        imageViewer = (TouchImageView) ViewFinder.findActivityView(this, R.id.image_viewer);
        imageViewer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops parent views from taking over the gesture once a finger is down on
                        // the image.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // When a pinch leaves the image smaller than its base size, lifting the
                        // finger snaps it back to 1 and resets currentScale to 1.1. That event is
                        // consumed without reaching the detectors.
                        if (imageViewer.getScale() < 1f) {
                            imageViewer.setScale(1f);
                            currentScale = minScale + 0.1f;
                            return true;
                        }
                        break;
                }
                // Every other event goes to both detectors, and the listener always reports it as
                // handled.
                tapDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                return true;
            }
        });
        setHeaderVisible(true, false);

        this.user = contentStore.getUserById(userId);
        // An unknown user leaves the title unchanged and loads no photo.
        if (user != null) {
            titleText.setText(user.name);
            new LoadPhotoTask().start();
        }
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the title's left button closes the screen.
            if (v.getId() == R.id.title_left_button) {
                onInit();
            }
        }
    };


    private class LoadPhotoTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs off the UI thread; the stored photo path is turned into a full URL before the
            // thumbnail is loaded.
            String url = ServerApis.resolveUrl(user.photoPath);
            Bitmap bitmap = ImageLoader.loadThumbBitmap(imageRequests, url);
            return bitmap;
        }

        public void start() {
            AppUtils.executeAsync(this, new Void[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed load leaves the viewer without an image.
            if (bitmap != null) {
                imageViewer.setBitmap(bitmap, true);
            }
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            TouchImageView imageView = imageViewer;
            // Dragging pans only while zoomed past the base scale.
            if (imageView.getScale() > 1f) {
                imageView.panBy(-distanceX, -distanceY);
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            setHeaderVisible(!headerVisible, true);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            TouchImageView imageView = imageViewer;
            // Double tap toggles: above 2x it returns to 1 and resets currentScale to 1.1;
            // otherwise it zooms to 2.1 around the tap point.
            if (imageView.getScale() > 2f) {
                imageView.setScale(1f);
                currentScale = minScale + 0.1f;
            } else {
                imageView.zoomToPoint(2f + 0.1f, e.getX(), e.getY());
                currentScale = 2f + 0.1f;
            }
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each pinch step multiplies the tracked scale. For example, 1.1 with a factor of 1.5
            // becomes 1.65, applied around the pinch focus.
            float newScale = currentScale * detector.getScaleFactor();
            currentScale = newScale;
            imageViewer.zoomToPoint(newScale, detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    @Override
    public void onBackPressed() {
        onInit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        // Uses its own layout rather than a page stack, so no contentController is created.
        return R.layout.profile_photo_view_activity;
    }

    @Override
    public int getInvalidId() {
        return 140;
    }
}
