/*
 * Runs the opening animation once, on the first pre-draw after openPhoto has sized the transition
 * image and placed it over the thumbnail. It grows that image to imageViewer.fitScale, centred
 * below the status bar, while removing the thumbnail clip and fading in the canvas. When the
 * animator ends or is cancelled, or checkPendingAction times it out, endAction clears animState,
 * tags and loads the three slots, and hides the transition image once the current page's bitmap
 * arrives, or at once if no slot matches the index.
 */
package com.lorsatix.mthink.common;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.lorsatix.mthink.ui.view.ClippingImageView;

import anim.AnimListener;
import anim.AnimatorBuilder;
import android.animation.ObjectAnimator;
import app.util.DisplayUtils;
import app.util.InputUtils;

class PhotoPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ImageViewer imageViewer;
    final ViewGroup.LayoutParams layoutParams;
    final Rect visibleRect;
    final ImageView thumbView;
    final int index;

    /**
     * Removes itself first so the animation starts only once; returning true lets this frame draw.
     */
    public boolean onPreDraw() {
        imageViewer.canvasView.getViewTreeObserver().removeOnPreDrawListener(this);
        // Despite the names, these are the target width and height in pixels; a 266x200 layout at
        // fitScale 4.05 gives about 1077x810, so sx is about 1.5 on a 1080 px screen.
        float scaleX = (float) layoutParams.width * imageViewer.fitScale;
        float scaleY = (float) layoutParams.height * imageViewer.fitScale;

        float sx = (DisplayUtils.displaySize.x - (float) scaleX) / 2;
        float sy = (DisplayUtils.displaySize.y - DisplayUtils.statusBarHeight - (float) scaleY) / 2;

        // The clip starts at the thumbnail's hidden part and animates to 0; a 200 px thumbnail
        // visible from 50 to 200 starts with top 50 and bottom 50.
        int top = visibleRect.top < 0 ? 0 : visibleRect.top;
        int bottom = thumbView.getHeight() - (visibleRect.bottom - visibleRect.top);
        if (bottom < 0) {
            bottom = 0;
        }
        AnimatorBuilder builder = new AnimatorBuilder();
        builder.playTogether(ObjectAnimator.ofFloat(imageViewer.photoImage, "scaleX", imageViewer.fitScale),
                ObjectAnimator.ofFloat(imageViewer.photoImage, "scaleY", imageViewer.fitScale),
                ObjectAnimator.ofFloat(imageViewer.photoImage, "translationX", (float) sx),
                ObjectAnimator.ofFloat(imageViewer.photoImage, "translationY", (float) sy),
                ObjectAnimator.ofInt(imageViewer.photoImage, "alpha", 0, 255),
                ObjectAnimator.ofInt(imageViewer.photoImage, "clipTop", top, 0),
                ObjectAnimator.ofInt(imageViewer.photoImage, "clipBottom", bottom, 0),
                ObjectAnimator.ofInt(imageViewer.photoImage, "radius", 0),
                ObjectAnimator.ofFloat(imageViewer.canvasView, "alpha", 0, 1f)
        );

        // animState is cleared first, so refreshNeighborImages actually tags the slots and
        // findSlotById can find the one holding the opened index.
        imageViewer.endAction = new Runnable() {
            public void run() {
                imageViewer.animState = 0;
                imageViewer.refreshNeighborImages();
                ImageReceiver receiver = imageViewer.findSlotById(index);
                if (receiver != null) {
                    // The transition image stays until the current page's bitmap has loaded, so
                    // the screen does not go blank in between; the listener removes itself after
                    // the first load.
                    receiver.setListener(new ImageReceiver.ImageListener() {
                        public void onImageLoaded(ImageReceiver imageReceiver, String key, Bitmap bitmap) {
                            imageViewer.animStartMillis = 0;
                            imageViewer.canvasView.invalidate();
                            imageViewer.photoImage.setVisibility(View.GONE);
                            imageReceiver.setListener(null);
                        }
                    });
                } else {
                    imageViewer.animStartMillis = 0;
                    imageViewer.canvasView.invalidate();
                    imageViewer.photoImage.setVisibility(View.GONE);
                }
                imageViewer.hideOverlay(imageViewer.activity);
                // Requests the bitmaps only after the listener above is in place.
                imageViewer.loadNeighborImages();
                InputUtils.hideKeyboardFromActivity(imageViewer.activity);
            }
        };
        builder.setDuration(250L);
        builder.addListener(new AnimListener() {
            public void onAnimationCancel(Object animation) {
                onAnimationEnd(animation);
            }
            public void onAnimationEnd(Object animation) {
                if (imageViewer.endAction != null) {
                    imageViewer.endAction.run();
                    imageViewer.endAction = null;
                }
            }
        });
        imageViewer.animStartMillis = System.currentTimeMillis();
        builder.start();
        // The draw listener removes itself on the transition image's first draw.
        imageViewer.photoImage.setOnDrawListener(new ClippingImageView.OnDrawListener() {
            public void onDraw() {
                imageViewer.photoImage.setOnDrawListener(null);
            }
        });
        return true;
    }

    PhotoPreDrawListener(ImageViewer imageViewer, ViewGroup.LayoutParams layoutParams, Rect rect, ImageView thumbView, int index) {
        this.imageViewer = imageViewer;
        this.layoutParams = layoutParams;
        this.visibleRect = rect;
        this.thumbView = thumbView;
        this.index = index;
    }

}
