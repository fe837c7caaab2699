/*
 * Turns images, video frames and arbitrary Uris into files under the app's external cache, and
 * supplies file-name, size and MIME helpers. Photo flows run getFile to resolve the Uri, then
 * decodeBitmap to read a down-sampled and Exif-rotated bitmap, then scaleAndSaveBitmap to fit it
 * into a box and write a JPEG. The result comes back as a FileImage, which can be parcelled.
 * getRealPath maps content and document Uris to filesystem paths through the MediaStore "_data"
 * column. The chat, once and temp subdirectories under getCacheRootPath are created on demand and
 * emptied by the clean methods. extensionIndex is static and shared by every FileIcons lookup.
 */
package com.lorsatix.mthink.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import app.settings.AppConfig;
import app.util.AppUtils;
import debug.Logger;
import model.PhotoSetType;

public class FileLoader {

    /**
     * Result of a save: file name, absolute path, byte length and the pixel size that was written.
     */
    public static class FileImage
    implements Parcelable{
		
		public long size;
		public String name;
		public String path;
		public int width;
		public int height;

		/**
		 * Parameters come in a different order (name, path, size, width, height) from the one
		 * writeToParcel uses.
		 */
		public FileImage(String fileName, String filePath, long fileSize, int widthFile, int heightFile){
			name = fileName;
			path = filePath;
			width = widthFile;
			height = heightFile;
			size = fileSize;
		}
		
		public int describeContents() { return 0;}

		/**
		 * Field order here must match the Parcel constructor below: name, path, width, height,
		 * size.
		 */
		public void writeToParcel(Parcel dest, int flags){
			dest.writeString(name);
			dest.writeString(path);
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeLong(size);
		}
		
		/**
		 * Lets Android rebuild FileImage objects and arrays from a Parcel.
		 */
		public static final Creator<FileImage> CREATOR = new Creator<FileImage>(){
			public FileImage createFromParcel(Parcel in){
				return new FileImage(in);
			}
			
			public FileImage[] newArray(int size){
				return new FileImage[size];
			}
		};
		
		/**
		 * Reads the fields back in the exact order writeToParcel wrote them, so adding a field
		 * means changing both methods together.
		 */
		public FileImage(Parcel src){
			name = src.readString();
			path = src.readString();
			width = src.readInt();
			height = src.readInt();
			size = src.readLong();	
		}
    }

	/**
	 * Maps a lower-case extension such as "pdf" to an index into FileIcons.icons. Any value stored
	 * here must lie between 0 and 13, because getIconDrawable uses it directly as an array index.
	 */
	public static HashMap<String, Integer> extensionIndex = new HashMap<String, Integer>();

	/**
	 * Picks a drawable for a file name by its extension. When extensionIndex has no entry, it
	 * falls back to index 0.
	 */
	public static class FileIcons {

		/**
		 * Fourteen slots, indexes 0 to 13. Every slot currently holds the same unknown-file
		 * drawable.
		 */
		private int []icons = new int[]{
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown,
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown,
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown,
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown,
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown,
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown,
				R.drawable.ic_file_unknown, R.drawable.ic_file_unknown};
		
		private static FileIcons instance;

		/**
		 * The instance is created on the first call and then reused for every later call.
		 */
		public static FileIcons getInstance() {
			if (instance == null)
				instance = new FileIcons();
			return instance;
		}
		
		private FileIcons(){}

		/**
		 * Returns the text after the last dot, or null when there is no dot or the name is empty.
		 * For example, "a.tar.gz" gives "gz" and "name." gives "". This differs from the static
		 * getFileExtension, which returns "" instead of null.
		 */
		public String getExtension(String name) {
			String ext = null;

			if (!TextUtils.isEmpty(name)) {
				int i = name.lastIndexOf(".");
				if (i != -1)
					ext = name.substring(i + 1);
			}
			return ext;
		}

		/**
		 * The lookup is case-insensitive because the extension is lower-cased first. Both a null
		 * extension and an unmapped one give 0.
		 */
		public int getIconIndex(String ext) {
			int iconIndex = 0;
			if (!TextUtils.isEmpty(ext)) {
				ext = ext.toLowerCase();
				Integer index = extensionIndex.get(ext);
				if (index != null)
					iconIndex = index.intValue();
			}

			return iconIndex;
		}

		public int getIconIndexForName(String name) {
			String ext = getExtension(name);
			int index = getIconIndex(ext);

			return index;
		}

		/**
		 * Repeats the getIconIndex lookup inline, then resolves the drawable through the
		 * application context's resources.
		 */
		public Drawable getIconDrawable(String name) {
			String ext = getExtension(name);
			Drawable iconDrawable;
			Resources res = TTTalkApplication.appContext.getResources();

			if (ext != null) {
				ext = ext.toLowerCase();
				Integer index = extensionIndex.get(ext);
				if (index != null) {
					iconDrawable = res.getDrawable(icons[index.intValue()]);
				} else {
					iconDrawable = res.getDrawable(icons[0]);
				}

			} else {
				iconDrawable = res.getDrawable(icons[0]);
			}

			return iconDrawable;
		}
	}

	/**
	 * Writes the bitmap unscaled as a quality-100 JPEG in the once directory and returns a file
	 * Uri for it. Any exception is logged and null is returned.
	 */
	public static Uri saveBitmapAsUri(Bitmap bitmap){
		Uri photoUri = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String dateTime = formatter.format(new Date());
			String fileName = String.format("IMG_%s.jpg", dateTime);
			// The name has one-second resolution, so uniqueFile adds a "-2", "-3" and so on suffix
			// when two saves land in the same second.
			File photoFile = FileLoader.uniqueFile(FileLoader.getOnceDir(TTTalkApplication.appContext), fileName);
			FileOutputStream fs = new FileOutputStream(photoFile);
			
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fs);

			fs.close();
			
			photoUri = Uri.fromFile(photoFile);
		} catch (Exception e) {
			Logger.error("FileLoader", "scaleAndSaveImageCache - Exception=" + e.getMessage(),e);
		}
		
		return photoUri;
	}

	/**
	 * Saves into the temp directory, fitted into a maxImageWidth by maxImageWidth box. It always
	 * recycles the input bitmap, so the caller must not use that bitmap afterwards.
	 */
	public static FileImage saveBitmapToTemp(Bitmap bitmap) {
		if(bitmap == null){
			Logger.warn("FileLoader", "savePhotoToCacheChatt - Bitmap is NULL");
			return null;
		}

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateTime = formatter.format(new Date());
		String fileName = String.format("IMG_%s.jpg", dateTime);

		File cacheFile = FileLoader.uniqueFile(FileLoader.getTempDir(TTTalkApplication.appContext), fileName);
		float width = AppConfig.maxImageWidth;
		float height = AppConfig.maxImageWidth;
		// A minimum size of 0,0 turns off the upscaling branch in scaleAndSaveBitmap, so this call
		// can only shrink the image.
		FileImage image = scaleAndSaveBitmap(cacheFile, bitmap, width, height, 100, 0, 0);

		if(!bitmap.isRecycled()){
			bitmap.recycle();
		}

		return image;
	}
	
	/**
	 * Resolves the Uri to a file, decodes it with the CHATT sizing, fits it into an 800 by 800 box
	 * and writes it to the chat directory.
	 */
	public static FileImage saveChatPhoto(Uri uri) {
		
		// When getFile cannot resolve the Uri, it falls back to a File built from the Uri string,
		// and the exists() check below then decides whether to go on.
		File photoFile = getFile(uri);
		if(!photoFile.exists()){
			Logger.warn("FileLoader", "savePhotoToCacheChatt - Photo File not exists");
			return null;
		}
		
		// This pre-decode only reduces memory use through sampling. The exact fit to 800 by 800
		// happens in scaleAndSaveBitmap.
		Bitmap src = decodeScaledForType(uri, PhotoSetType.CHATT);
		if(src == null){
			Logger.warn("FileLoader", "savePhotoToCacheChatt - Bitmap is NULL");
			return null;
		}
		
		// Takes the source file's extension and reuses it in the new name. The bytes written are
		// JPEG whatever the extension is.
		String fileName  = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(photoFile).toString());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateTime = formatter.format(new Date());
		fileName = String.format("IMG_%s.%s", dateTime, fileName);
		
		FileImage image;
		File cacheFile = FileLoader.uniqueFile(FileLoader.getChatDir(TTTalkApplication.appContext), fileName);
		float width = 800;
		float height = 800;
		image = scaleAndSaveBitmap(cacheFile, src, width, height, 100, 0, 0);
		
		if(src != null && !src.isRecycled()){
			src.recycle();
		}
				
		return image;
	}
	
	/**
	 * Same flow as saveChatPhoto, but with FEED decode sizing, a maxImageWidth box and the temp
	 * directory as the target.
	 */
	public static FileImage saveFeedPhoto(Uri uri) {
		
		File photoFile = getFile(uri);
		if(!photoFile.exists()){
			Logger.warn("FileLoader", "savePhotoToCacheChatt - Photo File not exists");
			return null;
		}
		
		Bitmap src = decodeScaledForType(uri, PhotoSetType.FEED);
		if(src == null){
			Logger.warn("FileLoader", "savePhotoToCacheChatt - Bitmap is NULL");
			return null;
		}
		
		String fileName  = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(photoFile).toString());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateTime = formatter.format(new Date());
		fileName = String.format("IMG_%s.%s", dateTime, fileName);
		
		FileImage image;
		File cacheFile = FileLoader.uniqueFile(FileLoader.getTempDir(TTTalkApplication.appContext), fileName);
		float width = AppConfig.maxImageWidth;
		float height = AppConfig.maxImageWidth;
		image = scaleAndSaveBitmap(cacheFile, src, width, height, 100, 0, 0);
		
		if(src != null && !src.isRecycled()){
			src.recycle();
		}
				
		return image;
	}
	
	/**
	 * Builds a MINI_KIND thumbnail from the video path with ThumbnailUtils, fits it into 800 by
	 * 800 and saves it as a JPEG in the chat directory.
	 */
	public static FileImage saveVideoThumbToChat(Uri uri) {
		
		FileImage image = null;
		
		File videoFile = getFile(uri);
		if(!videoFile.exists()){
			Logger.warn("FileLoader", "saveVideoThumbToCacheChatt - Video File not exists");
			return null;
		}
		
		Bitmap src = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		
		if (src == null) {
			Logger.warn("FileLoader", "saveVideoThumbToCacheChatt - Bitmap is NULL");
			return null;
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateTime = formatter.format(new Date());
		String fileName = String.format("IMG_%s.jpg", dateTime);
		
		
		File cacheFile = FileLoader.uniqueFile(FileLoader.getChatDir(TTTalkApplication.appContext), fileName);
		int width = 800;
		int height = 800;
		
		image = scaleAndSaveBitmap(cacheFile, src, width, height, 100, 0, 0);
		
		if(src != null && !src.isRecycled()){
			src.recycle();
		}
		
		return image;
	}
	
	/**
	 * Any exception in this body, including one from the retriever, makes the method return null.
	 */
	public static FileImage saveVideoFrameToTemp(Uri uri) {
		try{
			File videoFile = getFile(uri);
			if(!videoFile.exists()){
				Logger.warn("FileLoader", "saveVideoThumbToCacheChatt - Video File not exists");
				return null;
			}
			
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoFile.getAbsolutePath());
			// The time argument is in microseconds, so this asks for the frame nearest the very
			// start of the video.
			Bitmap src = retriever.getFrameAtTime(1);
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String dateTime = formatter.format(new Date());
			String fileName = String.format("IMG_%s.jpg", dateTime);
			
			File cacheFile = FileLoader.uniqueFile(FileLoader.getTempDir(TTTalkApplication.appContext), fileName);
			float width = AppConfig.maxImageWidth;
			float height = AppConfig.maxImageWidth;
			
			FileImage image = scaleAndSaveBitmap(cacheFile, src, width, height, 100, 0, 0);
			
			if(src != null && !src.isRecycled()){
				src.recycle();
			}
			
			return image;
		}catch(Exception e){
			return null;
		}
	}

    /**
     * Chooses a square decode target for each photo use and always decodes with fill set to true.
     * FEED uses maxImageWidth, CHATT uses maxImageHeight, PROFILE uses thumbnailWidth and GROUP
     * uses thumbnailHeight.
     */
    public static Bitmap decodeScaledForType(Uri uri, PhotoSetType poSetType) {
        float reqWidth = 0;
        float reqHeight = 0;

        switch (poSetType) {
		    case FEED:
			reqWidth = AppConfig.maxImageWidth;
			reqHeight = AppConfig.maxImageWidth;
			break;
			case CHATT:
		    reqWidth = AppConfig.maxImageHeight;
		    reqHeight = AppConfig.maxImageHeight;
		    break;
            case PROFILE:
                reqWidth = AppConfig.thumbnailWidth;
                reqHeight = AppConfig.thumbnailWidth;
                break;
            case GROUP:
                reqWidth = AppConfig.thumbnailHeight;
                reqHeight = AppConfig.thumbnailHeight;
                break;
        }
		
		// Passing a null path makes decodeBitmap resolve the source from the Uri.
		return decodeBitmap(null, uri, reqWidth, reqHeight, true);
	}
	
	/**
	 * Decodes in two passes. The first pass reads only the dimensions and picks inSampleSize. The
	 * second pass decodes the pixels and applies any Exif rotation. A given pathName takes
	 * priority. Otherwise a file: Uri gives its own path, and other schemes go through
	 * getRealPath. When no path can be found, it falls back to a content-resolver file descriptor.
	 * It returns null when decoding fails.
	 */
	public static Bitmap decodeBitmap(String pathName, Uri uri, float reqWidth, float reqHeight, boolean fill){
		Bitmap targetBmp = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// In the bounds-only pass, BitmapFactory fills outWidth and outHeight without allocating
		// pixel memory.
		options.inJustDecodeBounds = true;
		
		int decodeSampling;
		float scaleFactor;
		String filePath = pathName;
		
		// The scheme is checked with contains("file"), so any scheme containing that text is
		// treated as a plain path.
		if(pathName == null && uri != null && uri.getScheme() != null){
			if(uri.getScheme().contains("file"))
				filePath = uri.getPath();
			else{
				try{
					filePath = FileLoader.getRealPath(uri);
				}catch(Throwable t){
					Logger.error("FileLoader", "loadBitmap - Exception=" + t.getMessage(), t);
				}
			}
		}
		
		ParcelFileDescriptor parcelFileDescriptor = null;
		FileDescriptor fileDescriptor = null;
		
		if(filePath != null){
			BitmapFactory.decodeFile(filePath, options);
		}
		else if(uri != null){
			try{
				// This descriptor is kept open for the second decode below. In the uri branch it
				// is closed in that branch's finally block.
				parcelFileDescriptor = TTTalkApplication.appContext.getContentResolver().openFileDescriptor(uri, "r");
				fileDescriptor = parcelFileDescriptor.getFileDescriptor();
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
			} catch (Throwable e) {
				Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);
				if(parcelFileDescriptor != null){
					try{
						parcelFileDescriptor.close();
					} catch (Throwable t) {
						Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);
					}
				}
				// If the descriptor cannot be opened or read, there is nothing to decode, so the
				// method returns null right away.
				return targetBmp;
			}
		}

		// Calculate inSampleSize
		float widthScale = options.outWidth / reqWidth;
		float heightScale = options.outHeight / reqHeight;
		
		// With fill set, the larger ratio wins. For example, a 4000x3000 image with a 1000x1000
		// target gives max(4, 3) = 4, which decodes to about 1000x750. Without fill, min(4, 3) =
		// 3.
		if(fill)
			scaleFactor = Math.max(widthScale, heightScale);
		else
			scaleFactor = Math.min(widthScale, heightScale);
		
		// A failed bounds decode leaves outWidth at -1, and a small image gives a ratio below 1.
		// Both are clamped here, so the decoder never upsamples.
		if (scaleFactor < 1) {
			scaleFactor = 1;
		}
		
		// The cast truncates, so 3.9 becomes 3. BitmapFactory also rounds inSampleSize down to a
		// power of two, so 3 samples as 2.
		decodeSampling = (int) scaleFactor;
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = decodeSampling;

		// Now we are ready to load
		String exifPath = null;
		
		// The Exif data is read from a real path, because ExifInterface is built from a file name
		// here.
		if(filePath != null)
			exifPath = filePath;
		else if(uri != null)
			exifPath = FileLoader.getRealPath(uri);
		
		Matrix m = null;
		// rotate bitmap
		if(exifPath != null){
			int orientation = ExifInterface.ORIENTATION_UNDEFINED;
			try {
				ExifInterface exif = new ExifInterface(exifPath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// The matrix stays identity for orientations other than 90, 180 and 270, including
				// flips. If Exif reading throws, m stays null and createBitmap copies without
				// rotating.
				m = new Matrix();
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					m.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					m.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					m.postRotate(270);
					break;
				}
			} catch (Throwable e) {
				Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);
			}
		}
		
		// Throwable is caught so that errors such as OutOfMemoryError are logged here rather than
		// thrown to the caller.
		if(filePath != null){
			try{
				targetBmp = BitmapFactory.decodeFile(filePath, options);
				if(targetBmp != null)
					targetBmp = Bitmap.createBitmap(targetBmp, 0, 0, targetBmp.getWidth(), targetBmp.getHeight(), m, true);
			} catch(Throwable e){
				Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);
				// Retry path: it decodes again only if the first decode produced nothing, then
				// tries the rotation once more.
				try{
					if(targetBmp == null)
						targetBmp = BitmapFactory.decodeFile(filePath, options);
					if(targetBmp != null)
						targetBmp = Bitmap.createBitmap(targetBmp, 0, 0, targetBmp.getWidth(), targetBmp.getHeight(), m, true);
				}catch(Throwable e2){
					Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);					
				}
			}
		}
		else if(uri != null){
			try{
				// Reuses the descriptor that was opened for the bounds pass.
				targetBmp = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				if(targetBmp != null)
					targetBmp = Bitmap.createBitmap(targetBmp, 0, 0, targetBmp.getWidth(), targetBmp.getHeight(), m, true);
			} catch (Throwable e) {
				Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);
			}finally{
				if(parcelFileDescriptor != null){
					try{
						parcelFileDescriptor.close();
					} catch (Throwable e) {
						Logger.error("FileLoader", "loadBitmap - Exception=" + e.getMessage(), e);
					}
				}
			}			
		}
		
		return targetBmp;
	}

	/**
	 * Fits the bitmap into reqWidth by reqHeight while keeping its aspect ratio, and only ever
	 * shrinks in that step. When both minimums are non-zero and the image is smaller than either
	 * one, it scales so that the image reaches at least one minimum. It writes a JPEG at the given
	 * quality to cacheFile and returns null on empty input or any failure.
	 */
	public static FileImage scaleAndSaveBitmap(File cacheFile, Bitmap bitmap, float reqWidth, float reqHeight, int quality, int minWidth, int minHeight) {
		
		if (bitmap == null)
			return null;

		float srcWidth = bitmap.getWidth();
		float srcHeight = bitmap.getHeight();

		// A zero side would make the scale ratios and the output size meaningless, so such a
		// bitmap is rejected.
		if (srcWidth == 0 || srcHeight == 0) {
			return null;
		}

		Bitmap createdBitmap = bitmap;
		float widthScale = srcWidth / reqWidth;
		float heightScale = srcHeight / reqHeight;
		// Example: a 4000x3000 source with an 800x800 box gives max(5, 3.75) = 5, so the output is
		// 800x600.
		float scaleFactor = Math.max(widthScale, heightScale);

		float calcWidth = srcWidth / scaleFactor;
		float calcHeight = srcHeight / scaleFactor;

		int width = (int) srcWidth;
		int height = (int) srcHeight;
		
		boolean needsScale = false;

		// Example: a 100x50 source with minimums of 200x200 gives ratios 0.5 and 0.25. The
		// maximum, 0.5, enlarges the image to 200x100.
		if(minWidth != 0 && minHeight != 0)
			if (srcWidth < minWidth || srcHeight < minHeight) {
				widthScale = srcWidth / minWidth;
				heightScale = srcHeight / minHeight;
				scaleFactor = Math.max(widthScale, heightScale);
				needsScale = true;
			}

		// With a scale factor of 1 or less and no minimum rule in force, the original dimensions
		// are kept and no scaled copy is made.
		if (scaleFactor > 1 || needsScale) {
			calcWidth = srcWidth / scaleFactor;
			calcHeight = srcHeight / scaleFactor;
			width = (int) calcWidth;
			height = (int) calcHeight;
		}
		// Truncating to int can give 0 for a very thin image, which createScaledBitmap cannot
		// accept.
		if (height == 0 || width == 0) {
			return null;
		}

		try {
			
			if(scaleFactor > 1 || needsScale)
				createdBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			
			FileOutputStream fs = new FileOutputStream(cacheFile);

			createdBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fs);

			fs.close();
			
			// Only the scaled copy this method created is recycled. The caller's bitmap is left
			// for the caller to release.
			if (createdBitmap != bitmap) {
				createdBitmap.recycle();
			}
			
			// The size reported is the on-disk length after the stream has been closed.
			return new FileImage(cacheFile.getName(), cacheFile.getAbsolutePath(), cacheFile.length(), width,height);

		} catch (Exception e) {
			Logger.error("FileLoader", "scaleAndSaveImageCache - Exception=" + e.getMessage(),e);
			return null;
		}
	}

	/**
	 * Deletes only the regular files at the top level of the chat directory, and leaves
	 * subdirectories alone. A file that cannot be deleted is scheduled with deleteOnExit.
	 */
	public static void cleanChatCache(Context context) {
		
		Logger.info("FileLoader", "cleanCacheChatFiles - clear chat files");
		
		File dir = new File(getChatCachePath(context));
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if(files[i] != null && files[i].exists()){
						if(files[i].isFile()){
							if(!files[i].delete())
								files[i].deleteOnExit();
						}
					}
				}

			}

		}

	}
	
	/**
	 * Same rule as cleanChatCache, applied to the mqtt directory. getMqttDir does not create that
	 * directory, so the exists() check matters here.
	 */
	public static void cleanMqttCache(Context context) {
		File dir = new File(getMqttPath(context));
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if(files[i] != null && files[i].exists()){
						if(files[i].isFile()){
							if(!files[i].delete())
								files[i].deleteOnExit();
						}
					}
				}

			}

		}

	}
	
	public static void cleanOnceCache(Context context) {
		
		Logger.info("FileLoader", "cleanCacheOnceFiles - clear once files");
		
		// Clears the temp directory from getTempPath, the same one cleanTempFiles clears.
		File dir = new File(getTempPath(context));
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if(files[i] != null && files[i].exists()){
						if(files[i].isFile()){
							if(!files[i].delete())
								files[i].deleteOnExit();
						}
					}
				}

			}

		}

	}
	
	/**
	 * Same rule as the other clean methods, applied to the app's temp cache directory.
	 */
	public static void cleanTempFiles(Context context) {
		
		Logger.info("FileLoader", "cleanCacheTempFiles - clear Temp files");
		
		File dir = new File(getTempPath(context));
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if(files[i] != null && files[i].exists()){
						if(files[i].isFile()){
							if(!files[i].delete())
								files[i].deleteOnExit();
						}
					}
				}

			}

		}

	}

	/**
	 * Returns dir/fileName if it is free. Otherwise it inserts "-N" before the extension, counting
	 * from 2. For example, "IMG_1.jpg" becomes "IMG_1-2.jpg", then "IMG_1-3.jpg". A name without a
	 * dot becomes "name-2".
	 */
	public static File uniqueFile(File dir, String fileName) {
		
        File file = new File(dir, fileName);
        if (!file.exists()) {
            return file;
        }
        
        // Get the extension of the file, if any.
        int index = fileName.lastIndexOf('.');
        String format;
        // The name is split at the last dot, so "a.tar.gz" yields "a.tar-2.gz".
        if (index != -1) {
            String name = fileName.substring(0, index);
            String extension = fileName.substring(index);
            format = name + "-%d" + extension;
        } else {
            format = fileName + "-%d";
        }
        
        Integer itemNr = 2;
        while (itemNr < Integer.MAX_VALUE) {
            fileName = String.format(format, itemNr);
            file = new File(dir, fileName);
            if (!file.exists()) {
                return file;
            }
            itemNr++;
        }

        // This is reached only if every suffix up to Integer.MAX_VALUE is taken.
        return null;
    }

	/**
	 * Uses 1024-based units with one decimal. For example, 1536 gives "1.5 KB" and 5242880 gives
	 * "5.0 MB". The default-locale format may print a comma as the decimal mark.
	 */
	public static String formatFileSize(long size) {

		if (size < 1024)
			return String.format("%d B", Long.valueOf(size));

		if (size < 1024 * 1024) {
			return String.format("%.1f KB", Float.valueOf(size / 1024f));
		}

		// 1024*1024*1024 still fits in an int, so this comparison does not overflow.
		if (size < 1024 * 1024 * 1024) {
			return String.format("%.1f MB", Float.valueOf(size / 1024f / 1024));
		}

		return String.format("%.1f GB", Float.valueOf(size / 1024f / 1024 / 1024));
	}
	
	/**
	 * Unlike generateTextPath, this path is not passed through uniqueFile, so a file with the same
	 * name may already exist.
	 */
	public static File generatePicturePath(Context context) {
		try {
			File imageStorage = getTempDir(context);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String dateTime = formatter.format(new Date());
			File imagePath = new File(imageStorage, "IMG_"+ dateTime + ".jpg");
			return imagePath;
		} catch (Exception e) {
			Logger.error("FileLoader", "generatePicturePath - Exception=" + e.getMessage(), e);
		}
		return null;
	}

	public static File generateTextPath(Context context) {
		try {
			File textStorage = getTempDir(context);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			String dateTime = formatter.format(new Date());
			String fileName = String.format("MThink_%s.txt", dateTime);
			
			// uniqueFile guards against two text files created within the same second.
			File textPath = FileLoader.uniqueFile(textStorage, fileName);
			return textPath;
		} catch (Exception e) {
			Logger.error("FileLoader", "generatePicturePath - Exception=" + e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * mkdir creates only this last level, so it depends on the external cache root already
	 * existing.
	 */
	public static File getChatDir(Context context) {
		File chatDir = new File(getCacheRootPath(context) + "/chat");
		if (!chatDir.exists()) {
			chatDir.mkdir();
		}
		return chatDir;
	}
	
	public static File getOnceDir(Context context) {
		File onceDir = new File(getCacheRootPath(context) + "/once");
		if (!onceDir.exists()) {
			onceDir.mkdir();
		}
		return onceDir;
	}
	
	public static File getTempDir(Context context) {
		File tempDir = new File(getCacheRootPath(context) + "/temp");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return tempDir;
	}
		
	/**
	 * Queries the single "_data" column and returns its value from the first row. It returns null
	 * when there is no row or the query throws, and the cursor is closed in every case.
	 */
	public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

	    Cursor cursor = null;
	    final String column = "_data";
	    final String[] projection = {column};

	    try {
	        cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,null);
	        if (cursor != null && cursor.moveToFirst()) {
	                final int column_index = cursor.getColumnIndexOrThrow(column);
	                if (Logger.debugEnabled) 
	                	Logger.debug("FileLoader", "getDataColumn - _data=" + cursor.getString(column_index));

	                return cursor.getString(column_index);
	            }
	    } catch (Exception e) {
	        Logger.error("FileLoader", "getDataColumn - Exception=" + e.getMessage(), e);
	    }finally{
	    	if(cursor != null)
	    		cursor.close();
	    }
	    
	    return null;
	}
	
	/**
	 * Returns the shared public Downloads directory and creates it on first use.
	 */
	public static File getDownloadsDir(Context context) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!downloads.exists()) {
			downloads.mkdir();
		}
		return downloads;
	}
	
	public static String getDownloadsPath(Context context) {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (!downloads.exists()) {
			downloads.mkdir();
		}
		return downloads.getAbsolutePath();
	}
	
	/**
	 * Logs the external cache path on every call, and every directory helper here goes through
	 * this method.
	 */
	public static String getCacheRootPath(Context context){
		File extCacheDir = context.getExternalCacheDir();
		String absolutePath = extCacheDir.getAbsolutePath();
		Logger.info("FileLoader", "getExternalCacheDir : " + absolutePath);
		return absolutePath;
	}

	/**
	 * Tries three routes in order. A file: scheme uses the path directly. Otherwise getRealPath is
	 * used, and when it returns null, new File(null) throws and lands in the catch. Last, on
	 * devices where isBackgroundSyncSupported holds, a content: Uri is copied to a file through
	 * AppUtils.copyUriToFile.
	 */
	public static File getFile(Uri uri){
		if(uri != null && uri.getScheme() != null){
			if(uri.getScheme().contains("file"))
				return new File(uri.getPath());

			String filePath = null;

			try{
				filePath = FileLoader.getRealPath(uri);
				
				return new File(filePath);
				
			}catch(Throwable t){
				Logger.error("FileLoader", "getFile - Exception=" + t.getMessage(), t);
			}
		}
		
		if(AppConfig.isBackgroundSyncSupported() && ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())){

			try {
				return AppUtils.copyUriToFile(TTTalkApplication.appContext, uri);
			} catch (IOException e) {
				Logger.error("FileLoader", "getFile - IOException=" + e.getMessage(), e);
			}
			
		}
		// This last resort builds a File from the whole Uri string, and callers test it with
		// exists().
		return new File(uri.toString());
	}
	
	/**
	 * The string is parsed as a Uri, so a bare path ends up with a null scheme.
	 */
	public static File getFileFromPath(String uriFilePath){
		return getFile(Uri.parse(uriFilePath));
	}
	
    public static String getExtension(String fileName) {
        return getFileExtension(fileName);
    }

    /**
     * Returns "" rather than null when there is no extension, so callers can use the result
     * without a null check.
     */
    public static String getFileExtension(String fileName){
    	if (!TextUtils.isEmpty(fileName)) {
    		int index = fileName.lastIndexOf('.');
    		if (index != -1)
    			return fileName.substring(index + 1);
    	}
    	return "";
	}
    
    /**
     * Example: "photo.JPG" becomes "jpg", which maps to "image/jpeg". A missing dot or an unknown
     * extension gives "application/octet-stream".
     */
    public static String getMimeType(String url) {
        String type = "application/octet-stream";
        if(url != null && url.lastIndexOf('.') != -1) {      
            // Locale.US keeps lower-casing stable in locales such as Turkish.
            String extension = url.substring(url.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String mimeType = mime.getMimeTypeFromExtension(extension);
            if (!TextUtils.isEmpty(mimeType)) {
                return mimeType;             
            }
        }
        return type;
    }
    
	/**
	 * Resolves a Uri to a filesystem path. When isBackgroundSyncSupported is on, document Uris are
	 * decoded by provider authority. Other content: Uris are queried for "_data", and file: Uris
	 * return their path. All other cases, including any exception, give null.
	 */
	public static String getRealPath(Uri contentUri) {
		
		if(Logger.debugEnabled){
			StringBuilder stringBuilder = new StringBuilder();
			
			stringBuilder.append("Authority: "); 
			stringBuilder.append(contentUri.getAuthority());
			stringBuilder.append(", Fragment: "); 
			stringBuilder.append(contentUri.getFragment());
			stringBuilder.append(", Port: "); 
			stringBuilder.append(contentUri.getPort());
			stringBuilder.append(", Query: "); 
			stringBuilder.append(contentUri.getQuery());
			stringBuilder.append(", Scheme: "); 
			stringBuilder.append(contentUri.getScheme());
			stringBuilder.append(", Host: "); 
			stringBuilder.append(contentUri.getHost());
			stringBuilder.append(", Segments: "); 
			stringBuilder.append(contentUri.getPathSegments().toString());
			
			Logger.debug("FileLoader" + "getRealPath, File -", stringBuilder.toString());
		}

		try{

			// The content-scheme branch below is an else of this whole condition, so a document
			// Uri handled here never falls through to it.
			if (AppConfig.isBackgroundSyncSupported() && DocumentsContract.isDocumentUri(TTTalkApplication.appContext, contentUri)) {
				if (isExternalStorageDocument(contentUri)) {
					final String docId = DocumentsContract.getDocumentId(contentUri);
					// Document IDs have the form "type:rest". For example, "primary:DCIM/a.jpg"
					// yields "DCIM/a.jpg" under the primary storage root.
					final String[] split = docId.split(":");
					final String type = split[0];

					if ("primary".equalsIgnoreCase(type)) {
						return Environment.getExternalStorageDirectory() + "/" + split[1];
					}
					else{
				        return null;
					}
				}
				else if (isDownloadsDocument(contentUri)) {
					// A downloads ID is either "raw:" followed by an absolute path, or a numeric
					// row ID. Any other ID makes Long.valueOf fail, and the method returns null.
					String id = DocumentsContract.getDocumentId(contentUri);
					if(!TextUtils.isEmpty(id)){
						if(id.startsWith("raw:")){
							return id.replaceFirst("raw:", "");
						}
						try {
				            contentUri = ContentUris.withAppendedId(
				                    Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
					        return getDataColumn(TTTalkApplication.appContext, contentUri, null, null);
				        } catch (NumberFormatException e) {
				        	return null;
				        }
					}
					else{
				        return null;
					}
				}
				else if (isMediaDocument(contentUri)) {
						// For example, "image:42" selects MediaStore.Images external content with
						// _id = 42.
						final String docId = DocumentsContract.getDocumentId(contentUri);
						final String[] split = docId.split(":");
						final String type = split[0];
						
						if(!TextUtils.isEmpty(docId)){
							Uri baseUri = null;
							
							if (type.equals("image"))
								baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							else if (type.equals("video"))
								baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
							else if (type.equals("audio"))
								baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

							final String selection = "_id=?";
							final String[] selectionArgs = new String[] {split[1]};

							
					        return getDataColumn(TTTalkApplication.appContext, baseUri, selection, selectionArgs);
						}
						else{
					        return null;
						}
				}
			}
	        else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(contentUri.getScheme())){
	        	final String[] ai_projection = null;
	            // This call passes a null selection and null selection arguments, so the query
	            // returns the Uri's own row.
	            return getDataColumn(TTTalkApplication.appContext, contentUri, null, ai_projection);
	        }
	        else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(contentUri.getScheme())) {
	            return contentUri.getPath();
	        }
		}catch(Exception e){
			Logger.error("FileLoader", "getRealPath - Exception=" + e.getMessage(), e);
		}

        return null;
    }
    
	/**
	 * These three authority checks select the document-Uri branch used in getRealPath.
	 */
	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	// Message type codes 4, 5 and 6 count as media.
	public static boolean isMediaTypeCode(int type) {
		return type == 4 || type == 5 || type == 6;
	}
	
	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}
	
	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}
	
	public static String getChatCachePath(Context context){
		return getChatDir(context).getAbsolutePath();
	}
	
	/**
	 * Unlike the other directory helpers, this one does not create the directory.
	 */
	public static File getMqttDir(Context context) {
		File chatDir = new File(getCacheRootPath(context) + "/mqtt");
		return chatDir;
	}
	
	public static String getMqttPath(Context context){
		return getMqttDir(context).getAbsolutePath();
	}
	
	public static String getTempPath(Context context){
		return getTempDir(context).getAbsolutePath();
	}

	/**
	 * Reads the primary external storage root, the same root getRealPath prefixes for "primary"
	 * documents.
	 */
	public static String getExternalStoragePath(Context context){
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
