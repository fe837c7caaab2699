/*
 * Wraps Glide calls that put images into ImageViews or fetch Bitmaps, and sets Glide's disk and
 * memory caches as a GlideModule. Display helpers take a RequestManager from requestManagerFor;
 * the thumbnail helpers load a default drawable first and then the URL, using that drawable again
 * as the error image. The load*Bitmap helpers block on get() until Glide delivers a bitmap and
 * return null after logging any failure. BitmapPool is a separate keyed store of bitmaps that
 * recycles them when cleared or removed.
 */
package com.lorsatix.mthink.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import app.settings.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.module.GlideModule;
import com.lorsatix.mthink.activity.ChatBaseFragment;
import com.lorsatix.mthink.activity.TTTalkActivity;
import com.lorsatix.mthink.hywu.R;
import debug.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader implements GlideModule {
    private static final String TAG = "ImageLoader";

    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void displayResource(RequestManager requestManager, int resourceId, ImageView imageView) {
        requestManager.load(resourceId).into(imageView);
    }

    public static void displayUserThumbOnError(RequestManager requestManager, String imageUrl, ImageView imageView) {
        // The default thumb is loaded first so an empty URL still shows it; a non-empty URL then
        // issues a second request into the same view, with the default as error image.
        requestManager.load(R.drawable.default_user_thumb).into(imageView);

        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        requestManager.load(imageUrl)
                .dontAnimate()
                .error(R.drawable.default_user_thumb)
                .into(imageView);
    }

    public static void displayUserThumb(RequestManager requestManager, String imageUrl, ImageView imageView) {
        requestManager.load(R.drawable.default_user_thumb).into(imageView);

        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // thumbnail(1.0f) adds a thumbnail request at the full size multiplier next to the main
        // load.
        requestManager.load(imageUrl)
                .thumbnail(1.0f)
                .error(R.drawable.default_user_thumb)
                .into(imageView);
    }

    public static void displayGroupThumb(RequestManager requestManager, String imageUrl, ImageView imageView) {
        // Same two-step load as the user thumb, with the group default image.
        requestManager.load(R.drawable.default_group_thumb).into(imageView);

        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        requestManager.load(imageUrl)
                .thumbnail(1.0f)
                .error(R.drawable.default_group_thumb)
                .into(imageView);
    }

    public static RequestManager requestManagerFor(Context context) {
        return Glide.with(context);
    }

    public static RequestManager requestManagerFor(TTTalkActivity activity) {
        return Glide.with(activity);
    }

    public static RequestManager requestManagerFor(ChatBaseFragment fragment) {
        // Uses the fragment's activity, so the requests follow the activity's lifecycle, not the
        // fragment's.
        return Glide.with(fragment.getActivity());
    }

    public static void displayImage(RequestManager requestManager, String imageUrl, ImageView imageView) {
        requestManager.load(imageUrl).into(imageView);
    }

    public static void clearMemory2(Context context) {
        Glide.get(context).clearMemory();
    }

    public static void displayImageNoAnimate(RequestManager requestManager, String imageUrl, ImageView imageView) {
        // An empty URL leaves the view untouched, keeping whatever it already shows.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        requestManager
                .load(imageUrl)
                .dontAnimate()
                .into(imageView);
    }

    public static void displayImageNoTransform(RequestManager requestManager, String imageUrl, ImageView imageView) {
        // SOURCE keeps only the original data in the disk cache; a failed load shows white.
        requestManager
                .load(imageUrl)
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.color.color_white)
                .into(imageView);
    }

    public static void displayColorOrImage(RequestManager requestManager, String imageUrl, ImageView imageView) {
        // An empty URL shows plain white instead of an image.
        if (TextUtils.isEmpty(imageUrl)) {
            requestManager.load(R.color.color_white)
                    .into(imageView);

            return;
        }

        requestManager
                .load(imageUrl)
                .dontAnimate()
                .dontTransform()
                .thumbnail(0.5f)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageView);
    }

    public static Bitmap loadBitmap(RequestManager requestManager, String imageUrl) {
        Bitmap bitmap = null;

        try {
            // get() waits until the load finishes; any failure is logged and null is returned.
            bitmap = requestManager.load(imageUrl)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(-1, -1)
                    .get();
        } catch (Exception e) {
            Logger.error(TAG, "loadImageBitmap - Exception=" + e.getMessage(), e);
        }

        return bitmap;
    }

    public static Bitmap loadThumbBitmap(RequestManager requestManager, String imageUrl) {
        Bitmap bitmap = null;

        try {
            // Same as loadBitmap but with Glide's default disk cache strategy.
            bitmap = requestManager.load(imageUrl)
                    .asBitmap()
                    .into(-1, -1)
                    .get();
        } catch (Exception e) {
            Logger.error(TAG, "loadImageThumbUser - Exception=" + e.getMessage(), e);
        }

        return bitmap;
    }

    public static Bitmap loadUserThumbBitmap(RequestManager requestManager, String imageUrl) {
        Bitmap bitmap = null;

        try {
            // An empty URL yields the default user thumb as a bitmap; otherwise a failed URL load
            // falls back to that thumb.
            if (TextUtils.isEmpty(imageUrl)) {
                bitmap = requestManager.load(R.drawable.default_user_thumb)
                        .asBitmap()
                        .into(-1, -1)
                        .get();
            } else {
                bitmap = requestManager.load(imageUrl)
                        .asBitmap()
                        .error(R.drawable.default_user_thumb)
                        .into(-1, -1)
                        .get();
            }
        } catch (Exception e) {
            Logger.error(TAG, "loadImageThumbUser - Exception=" + e.getMessage(), e);
        }

        return bitmap;
    }

    public static void displayUserThumbWithPlaceholder(RequestManager requestManager, BitmapDrawable placeHolderDrawable, String imageUrl, ImageView imageView) {
        // With no URL the default thumb is shown; otherwise the caller's drawable shows while
        // loading and on error.
        if (TextUtils.isEmpty(imageUrl)) {
            requestManager.load(R.drawable.default_user_thumb).into(imageView);
            return;
        }

        requestManager
                .load(imageUrl)
                .dontAnimate()
                .placeholder(placeHolderDrawable)
                .error(placeHolderDrawable)
                .into(imageView);
    }

    public static void loadBitmapInto(RequestManager requestManager, String imageUrl, ImageReceiver.ImageTarget imageTarget) {
        // Priority.IMMEDIATE asks Glide to serve this load ahead of normal ones; the bitmap goes
        // to the given target, not a view.
        requestManager
                .load(imageUrl)
                .asBitmap()
                .dontAnimate()
                .priority(Priority.IMMEDIATE)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imageTarget);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void applyOptions(final Context context, GlideBuilder builder) {
        builder.setDiskCache(new DiskCache.Factory() {
            @Override
            public DiskCache build() {
                // The disk cache holds up to 20 MB in Glide's photo cache directory and is created
                // only when the factory's build is called.
                final int BUFFER_SIZE = 20 * 1024 * 1024;   // 20MB
                return DiskLruCacheWrapper.get(Glide.getPhotoCacheDir(context), BUFFER_SIZE);
            }
        });

        // Memory cache size comes from AppConfig.cacheSizeBytes.
        builder.setMemoryCache(new LruResourceCache(AppConfig.cacheSizeBytes));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    /**
     * Keyed bitmap store backed by ConcurrentHashMap, which rejects null keys, so lookups test the
     * key before touching the map.
     */
    public static class BitmapPool {
        private ConcurrentHashMap<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

        public void clear() {
            // Recycles every stored bitmap not yet recycled, then empties the map; bitmaps handed
            // out earlier are unusable afterwards.
            for(Bitmap bitmap : bitmaps.values()) {
                if(!bitmap.isRecycled()) {
                    if(Logger.DEBUG) {
                        Logger.debug(TAG, "BitmapPool.clear - recycle bitmap");
                    }

                    bitmap.recycle();
                }
            }

            bitmaps.clear();
        }

        /**
         * Returns the stored bitmap for the key; on a miss takes the view's drawable. A
         * GlideBitmapDrawable gives its own bitmap without storing it; for example a drawable with
         * intrinsic size -1 by -1 is drawn into a 1 by 1 bitmap.
         */
        public Bitmap getOrCreateBitmap(String key, ImageView imageView) {
            Bitmap bitmap = null;

            if(key != null) {
                bitmap = bitmaps.get(key);
            }

            if(bitmap == null) {
                Drawable drawable = imageView.getDrawable();
                if(drawable != null) {
                    if(drawable instanceof GlideBitmapDrawable) {
                        if (Logger.DEBUG) {
                            Logger.verbose(TAG, "BitmapPool.getDrawableBitmap - return GlideBitmapDrawable instance");
                        }

                        bitmap = ((GlideBitmapDrawable)drawable).getBitmap();
                    } else {
                        // Other drawables are drawn onto a new RGB_565 bitmap (no alpha) at their
                        // own size, or at least one pixel. This needs a key, so the result can be stored and reused.
                        if(key != null) {
                            bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.RGB_565);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);

                            bitmaps.put(key, bitmap);
                        }
                    }
                }
            }

            return bitmap;
        }

        public void put(String key, Bitmap bitmap) {
            // Empty keys are ignored, and the first bitmap stored under a key is kept; later puts
            // with that key do nothing.
            if((!TextUtils.isEmpty(key)) && !bitmaps.containsKey(key)) {
                bitmaps.put(key, bitmap);
            }
        }

        public void remove(String key) {
            try {
                // Removes the entry and recycles its bitmap; any exception is logged rather than
                // passed on.
                if ((!TextUtils.isEmpty(key)) && bitmaps.containsKey(key)) {
                    Bitmap bitmap = bitmaps.remove(key);
                    if (bitmap != null) {
                        if (bitmap.isRecycled() == false) {
                            bitmap.recycle();
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "removeBitmap - bitmapPool, Exception=" + e.getMessage(), e);
            }
        }

        public Bitmap get2(String key) {
            // A null key returns null instead of reaching the map.
            if(key == null) {
                return null;
            }

            return bitmaps.get(key);
        }
    }
}
