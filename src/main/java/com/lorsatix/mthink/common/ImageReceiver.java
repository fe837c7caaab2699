/*
 * Holds one bitmap loaded through Glide and draws it onto a caller's canvas inside a box set by
 * setBounds. A caller binds an activity first, because setImageUri and reloadImage do nothing
 * without one. Each load lands in the inner target, which tells the listener, wraps the bitmap in
 * a drawable and invalidates the attached view so that its next draw picks the image up. Drawing
 * fits, crops or stretches the drawable to the box, and a failing draw call starts a reload of the
 * same URI.
 */
package com.lorsatix.mthink.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.lorsatix.mthink.TTTalkApplication;

import debug.Logger;

public class ImageReceiver {
	/**
	 * Called once per load outcome, with the loaded bitmap on success or with null when the load
	 * fails.
	 */
	public interface ImageListener {
		public void onImageLoaded(ImageReceiver imgReceiver, String srcUri, Bitmap loaderBitmap);
	}

	public class ImageTarget extends SimpleTarget<Bitmap> {

		@Override
		public void onLoadFailed(Exception e, Drawable errorDrawable) {
			super.onLoadFailed(e, errorDrawable);

			// On failure the current drawable is left as it is; only the listener hears of it,
			// with a null bitmap and whatever URI is stored when the callback fires.
			if (listener != null) {
                listener.onImageLoaded(ImageReceiver.this, imageUri, null);
			}
		}

		@Override
		public void onResourceReady(final Bitmap glideBitmap, GlideAnimation<? super Bitmap> glideAnimation) {
			if (Logger.DEBUG) Logger.debug("ImageReceiver", "onResourceReady - load is done, isRecycled=" + glideBitmap.isRecycled());

			// The listener is told before the recycled check, so it gets the bitmap even when it
			// is recycled and no drawable is made from it.
			if (listener != null) {
                listener.onImageLoaded(ImageReceiver.this, imageUri, glideBitmap);
			}
			if (glideBitmap.isRecycled()) {
				Logger.warn("ImageReceiver", "onResourceReady - loaded bitmap is recyvled !!!");
			} else {
                Context appContext = TTTalkApplication.appContext;

				// Replaces the drawable without going through releaseDrawable, then invalidates
				// the view so that its next draw pass calls draw() with the new image.
				drawable = new BitmapDrawable(appContext.getResources(), glideBitmap);
				if (view != null) {
					view.invalidate();
				}
			}
		}
	}

	private Matrix matrix;
	private BitmapShader shader;
	private Paint paint;
	private BitmapDrawable drawable = null;
	private RequestManager requestManager = null;
	private boolean centerCrop;
	private Rect bounds = new Rect();
	private int top;
	private int left;
	private int height;
	private int width;
	private RectF srcRect;
	private RectF destRect;
	/**
	 * visible only skips the drawing call while bounds are still laid out and true is still
	 * returned; hidden makes draw() ignore the drawable and return false.
	 */
	private boolean visible = true;
	private boolean hidden;
	private View view;
	private int cornerRadius;
	private boolean grayscale;
	private int alpha = 0xFF;
	private Activity context  = null;
	private ImageListener listener = null;
	private Integer placeholderId;

	/**
	 * One target is reused for every load, so each callback reports whatever imageUri holds at the
	 * moment it fires.
	 */
	private ImageTarget target = new ImageTarget();

	/**
	 * Returns true when there is a drawable to show and no exception escaped, and false when
	 * hidden or not loaded. An exception inside one drawable.draw call starts a reload and still
	 * returns true.
	 */
	public boolean draw(Canvas canvas) {
        try {
            BitmapDrawable drawable = null;

            if (!hidden && this.drawable != null) {
                drawable = this.drawable;
            }

            if (drawable != null) {
                final Paint imagePaint = drawable.getPaint();
                final boolean hasColorFilter = imagePaint != null && imagePaint.getColorFilter() != null;
                // The filter is changed only when it disagrees with the grayscale flag, so a
                // steady state allocates nothing per frame.
                if (hasColorFilter && !grayscale) {
                    drawable.setColorFilter(null);
                } else if (!hasColorFilter && grayscale) {
                    drawable.setColorFilter(new PorterDuffColorFilter(0xffdddddd, PorterDuff.Mode.MULTIPLY));
                }

                if (shader != null) {
                    bounds.set(left, top, left + width, top + height);
                    if (visible) {
                        destRect.set(bounds);
                        matrix.reset();
                        matrix.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.FILL);
                        shader.setLocalMatrix(matrix);
                        canvas.drawRoundRect(destRect, cornerRadius, cornerRadius, paint);
                    }
                } else {
                    final int real_w = drawable.getIntrinsicWidth();
                    final int real_h = drawable.getIntrinsicHeight();

                    // Ratios of image size to box size: a 200x100 image in a 100x100 box gives a
                    // w_rate of 2 and an h_rate of 1.
                    final float w_rate = (float)real_w / (float)width;
                    final float h_rate = (float)real_h / (float)height;

                    if (centerCrop) {
                        // Dividing by the larger ratio fits the whole image inside the box:
                        // 200x100 becomes 100x50, centered from top+25 to top+75.
                        float scale = Math.max(w_rate, h_rate);
                        canvas.save();

                        int scaleW = (int) (real_w / scale);
                        int scaleH = (int) (real_h / scale);

                        bounds.set(left + (width - scaleW) / 2, top + (height - scaleH) / 2, left + (width + scaleW) / 2, top + (height + scaleH) / 2);
                        drawable.setBounds(bounds);
                        try {
                            drawable.setAlpha(alpha);
                            drawable.draw(canvas);
                        } catch (Exception e) {
                            reloadImage();
                            Logger.error("ImageReceiver", "draw - Exception=" + e.getMessage(), e);
                        }

                        canvas.restore();
                    } else if (Math.abs(w_rate - h_rate) > 0.00001f) {
                        canvas.save();
                        canvas.clipRect(left, top, left + width, top+ height);
                        if ((float)real_w / h_rate > width) {
                            int neww = (int) ((float)real_w / h_rate);
                            bounds.set(left - (neww - width) / 2, top, left + (neww + width) / 2, top + height);
                        } else {
                            int newh = (int) ((float)real_h / w_rate);
                            bounds.set(left , top - (newh - height) / 2, left + width, top + (newh + height) / 2);
                        }
                        drawable.setBounds(bounds);
                        if (visible) {
                            try {
                                drawable.setAlpha(alpha);
                                drawable.draw(canvas);
                            } catch (Exception e) {
                                reloadImage();
                                Logger.error("ImageReceiver", "draw - Exception=" + e.getMessage(), e);
                            }
                        }
                        canvas.restore();
                        } else {
                        // Matching aspect ratios need no crop, so the drawable is stretched to the
                        // box.
                        bounds.set(left, top, left + width, top + height);
                        drawable.setBounds(bounds);
                        if (visible) {
                            try {
                                drawable.setAlpha(alpha);
                                drawable.draw(canvas);
                            } catch (Exception e) {
                                reloadImage();
                                Logger.error("ImageReceiver", "draw - Exception=" + e.getMessage(), e);
                            }
                        }
                    }
                }

                return true;
            }
        } catch (Exception e) {
            Logger.error("ImageReceiver", "draw - Exception=" + e.getMessage(), e);
        }

		return false;
	}

	public Bitmap getBitmap() {
		if (drawable != null) {
			return drawable.getBitmap();
		}
		return null;
	}

	/**
	 * Clearing the callback stops the dropped drawable from calling back into a host.
	 */
	public void releaseDrawable() {
		if (drawable != null) {
			drawable.setCallback(null);
			drawable = null;
		}
	}

	/**
	 * Must run before setImageUri, which needs both the activity and the request manager taken
	 * from it.
	 */
	public void bindActivity(Activity activity) {
		context = activity;
        requestManager = ImageLoader.requestManagerFor(activity);
	}

    private String imageUri;

    /**
     * Without a bound activity the call is dropped and imageUri keeps its old value.
     */
    public void setImageUri(String uriPath) {
        if (context == null) {
            Logger.warn("ImageReceiver", "setImage - mContext is NULL");
            return;
        }

        Logger.debug("ImageReceiver", "setImage - uri=" + uriPath);

        imageUri = uriPath;

        ImageLoader.loadBitmapInto(requestManager, uriPath, target);
    }

    /**
     * Fetches the stored imageUri again into the same target; draw calls this when drawing throws.
     */
    private void reloadImage() {
        if (context == null) {
            Logger.warn("ImageReceiver", "setImage - mContext is NULL");
            return;
        }

        Logger.debug("ImageReceiver", "setImage - mImageUriPath=" + imageUri);

        ImageLoader.loadBitmapInto(requestManager, imageUri, target);
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (Logger.DEBUG) Logger.debug("ImageReceiver", "setImageBitmap - " + (bitmap == null ? "bitmap is NULL" : "bitmap is NOT NULL"));

        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(null, bitmap);
            setDrawable(drawable);
        } else {
            setDrawable(null);
        }
	}

    /**
     * Releases the old drawable first so its callback is cleared; passing null clears the image,
     * after which draw returns false.
     */
    public void setDrawable(BitmapDrawable drawable) {
        releaseDrawable();
        this.drawable = drawable;
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Only stores the box; the next draw reads these fields to place the drawable.
     */
    public void setBounds(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getPlaceholderId() {
		return placeholderId;
	}

	public boolean hasDrawable() {
		return drawable != null;
	}
	
	/**
	 * Maps 0..1 to 0..255 by truncation, so 0.5 gives 127; it is applied on the next draw.
	 */
	public void setAlpha(float a) {
        alpha = (int)(a * 255);
	}

	public void setListener(ImageListener listener) {
		this.listener = listener;
	}

	public void setView(View view) {
		this.view = view;
	}

    public void setPlaceholderId(int res)  {
        this.placeholderId = res;
    }

}
