/*
 * Shows a user's profile as a full-screen overlay window added through WindowManager above an
 * activity, animating a copy of the tapped thumbnail up to the large profile photo on open and
 * back down on close. attach inflates the layout and builds the overlay and window params for one
 * activity; openProfile and close use those views, so attach must run first. openProfile fills the
 * views from a UserInfo, adds the overlay and starts the open animation. close reverses it and
 * removes the overlay. The fields state, animStartTime and pendingEndAction track the running
 * animation, and flushStalePending uses them to finish one that has run too long. One click
 * listener handles every button: dial, text, add a contact, open chat or settings, or report the
 * user.
 */
package app.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.ChattActivity;
import com.lorsatix.mthink.activity.ProfilePhotoViewActivity;
import com.lorsatix.mthink.activity.SettingsActivity;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.ClippingImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.dialog.DialogHelper;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.ProfileChatNameResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.settings2.ScreenNavigator;
import app.util.BlockListStore;
import app.util.DisplayUtils;
import app.util.InputUtils;

import debug.Logger;

import anim.AnimListener;
import anim.AnimatorBuilder;
import android.animation.ObjectAnimator;
import androidx.core.view.ViewCompat;

/**
 * Kept as one process-wide instance from getInstance; its views are bound to the last attached
 * activity, and release clears the instance so the next getInstance builds a new one.
 */
public class ProfileViewer {
	/**
	 * Used both as the overlay window root and as the content layer above the flying photo; both
	 * overrides only call the superclass, so it behaves as a plain FrameLayout.
	 */
	@SuppressLint("WrongCall")
	private class OverlayLayout extends FrameLayout {

		public OverlayLayout(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}
	}

	private final static String TAG = "ProfileViewer";

	/**
	 * volatile so that the double-checked locking in getInstance never hands another thread a
	 * reference before construction is visible.
	 */
	private static volatile ProfileViewer instance = null;

	private OverlayLayout overlay = null;
	private OverlayLayout contentLayer = null;
	private ClippingImageView photoView = null;
	private WindowManager.LayoutParams overlayParams = null;
	/**
	 * Semi-transparent black background of the overlay; openProfile sets its alpha to full and
	 * close animates it to 0, so the dim fades out together with the photo.
	 */
	private final ColorDrawable dimBackground = new ColorDrawable(0xd1000000);
	private LayoutInflater inflater = null;
	private Activity activity;

	/**
	 * 1 while an open or close animation is running, 0 when idle; close refuses to start while
	 * flushStalePending still reports it as running.
	 */
	private int state = 0;
	/**
	 * Wall-clock millis when the current animation started; flushStalePending compares it with the
	 * current time to decide whether the animation is stale.
	 */
	private long animStartTime = 0;
	/**
	 * Work to run once when the current animation ends; every caller sets it to null after running
	 * it, so end, cancel and flushStalePending cannot run it twice.
	 */
	private Runnable pendingEndAction = null;
	/**
	 * True from openProfile's animation setup until removeOverlay; close and the root touch
	 * handler act only while it is set.
	 */
	private boolean opened = false;

	/**
	 * Smaller of the width and height ratios between the large photo and the thumbnail, computed
	 * in the open pre-draw and reused by close so shrinking starts from the same size.
	 */
	private float scale = 1;
	/**
	 * Visible part of the thumbnail in its own coordinates, captured at open; it gives the
	 * clipping that close restores.
	 */
	private final Rect sourceRect = new Rect();
	/**
	 * Window position of the thumbnail captured at open; close animates the flying copy back to
	 * this point.
	 */
	private final int[] sourceLocation = new int[2];

	/**
	 * Pixels of the thumbnail hidden at its top and bottom at open, clamped to 0, so the flying
	 * copy starts and ends clipped like the partly visible thumbnail.
	 */
	private int clipTop = 0;
	private int clipBottom = 0;

	/**
	 * Set after a successful report and not reset anywhere in this class; read through isReported.
	 */
	private boolean reported = false;
	private View rootView = null;
	private View closeButton = null;

	private View buttonsLayout = null;

	private View reportButton = null;

	private View selfLayout = null;
	private View otherLayout = null;
	private View contactLayout = null;

	private TextView nameText = null;
	private TextView phoneText = null;
	private TextView deptText = null;

	private Button profileButton = null;
	private Button callButton = null;
	private Button smsButton = null;
	private Button contactButton = null;

	private Button chatButton = null;

	private CircleImageView photoImage = null;

	/**
	 * The unsynchronized read avoids locking once the instance exists; the second read inside the
	 * lock stops two threads that both saw null from each creating a viewer. The local copy reads
	 * the volatile field only once on the fast path.
	 */
	public static ProfileViewer getInstance() {
		ProfileViewer localInstance = instance;
		if (localInstance == null) {
			synchronized (ProfileViewer.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new ProfileViewer();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Profile currently shown; the click listener ignores every tap while this is null.
	 */
	private TTTalkContent.UserInfo user = null;

	/**
	 * One listener for every button, dispatching on view id; any exception is logged instead of
	 * thrown, so a failing intent or dialog does not crash the activity.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		private void hideProfile() {
			ProfileViewer.this.close(false);
		}

		@Override
		public void onClick(View v) {
			try {
				final int id = v.getId();
				if (user == null)
					return;
				// Tapping the photo opens the full photo only when the user has an image URL.
				if (id == R.id.user_photo_image) {
					if (TextUtils.isEmpty(user.imageUrl))
						return;
					ProfilePhotoViewActivity.openUserPhoto(activity, user.id);
				} else if (id == R.id.btn_profile) {
					// Settings are launched first and the overlay closes without animation 300 ms
					// later, posted on rootView so it runs on the UI thread.
					SettingsActivity.startProfileSettings(activity);
					rootView.postDelayed(new Runnable() {

						@Override
						public void run() {
							hideProfile();
						}
					}, 300);
				} else if (id == R.id.btn_call) {
					// ACTION_DIAL only opens the dialer with the number filled in and does not
					// place the call; an empty phone shows the no-number dialog instead.
					if (!TextUtils.isEmpty(user.phone)) {
						Uri uri = Uri.parse("tel:" + user.phone);
						Intent it = new Intent(Intent.ACTION_DIAL, uri);
						activity.startActivity(it);
					} else
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_phone_number, null).show();
				} else if (id == R.id.btn_sms) {
					if (!TextUtils.isEmpty(user.phone)) {
						// The phone is URI-encoded so characters such as '+' or spaces survive
						// inside the smsto: URI.
						Uri uri = Uri.parse("smsto:" + Uri.encode(user.phone));
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						sendIntent.setData(uri);
						activity.startActivity(sendIntent);
					} else
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_phone_number, null).show();
				} else if (id == R.id.btn_contact) {

					// The name is sanitized before the checks, so a name made only of symbols,
					// such as a single emoji, ends up empty and shows the no-name dialog; a phone
					// is required as well.
					String displayName = sanitizeName(user.getDisplayName());

					if (TextUtils.isEmpty(user.phone)) {
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_phone_number, null).show();
						return;
					}

					if (TextUtils.isEmpty(displayName)) {
						DialogHelper.create(activity, 0xff000000L, R.string.profile_no_name, null).show();
						return;
					}

					try {

						// INSERT_OR_EDIT lets the user choose a new or existing contact, prefilled
						// with name, phone and, when present, email.
						Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
						intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
						intent.putExtra(ContactsContract.Intents.Insert.NAME, displayName);
						intent.putExtra(ContactsContract.Intents.Insert.PHONE, user.phone);
						if (!TextUtils.isEmpty(user.email))
							intent.putExtra(ContactsContract.Intents.Insert.EMAIL, user.email);

						// The photo is optional: any failure here is only logged and the intent
						// below still starts without a photo.
						try {
							if (!TextUtils.isEmpty(user.photoUrl)) {
								Bitmap bitmap = getPhotoBitmap();
								if (bitmap != null) {
									ByteArrayOutputStream stream = new ByteArrayOutputStream();
									// The shown bitmap is stored as JPEG at quality 100 in a Photo
									// data row passed through Insert.DATA.
									bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
									ArrayList<ContentValues> data = new ArrayList<ContentValues>();
									ContentValues row = new ContentValues();
									row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
									row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray());
									data.add(row);
									intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
								} else if (Logger.enabled)
									Logger.info(TAG, "mOnClickListener.onClick - [R.id.btn_contact] - bitmap is null");
							}
						} catch (Exception e) {
							Logger.error(TAG, "mOnClickListener.onClick - [R.id.btn_contact] Exception=" + e.getMessage(), e);
						}

						activity.startActivity(intent);
					} catch (Exception e) {
						Logger.error(TAG, "mOnClickListener.onClick - [R.id.btn_contact] Exception=" + e.getMessage(), e);
					}
				} else if (id == R.id.btn_chat) {
					// The overlay closes without animation 300 ms after posting, while the chat
					// screen is launched right away.
					rootView.postDelayed(new Runnable() {

						@Override
						public void run() {
							close(false);
						}
					}, 300);
					ChattActivity.launchWithUserId(activity, user.id);
				} else if (id == R.id.title_right_button) {
					// The request is sent only when the positive button is pressed; the dialog is
					// dismissed on every button.
					DialogHelper.create(activity, 0xff0000ffL, R.string.app_report_info, new DialogHelper.DialogClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// parseResponse below returns null, so onSuccess gets a null
								// response and does not use it. On success the user is added to
								// the block list under the own account's email, reported is set
								// and a back press is sent to the activity.
								ServerApis.fetchBadgeCount(activity, 0, user.id, new UploadCallback() {

									@Override
									public void onFailure(int id, int statusCode, ErrorResponse errorResponse) {
										Toast.makeText(activity, R.string.error_network_invalid_reponse, Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onStart(int id, String url) {

									}

									@Override
									public void onSuccess(int id, String url, ResponseBase response) {
										Toast.makeText(activity, R.string.app_report_info_success, Toast.LENGTH_SHORT).show();
										BlockListStore.addBlockedUser(activity, AppConfig.DeviceInfo.getEmail(), user.id);
										reported = true;
										activity.onBackPressed();
									}

									@Override
									public ResponseBase parseResponse(int id, String table, String json) {
										return null;
									}
								});
							}
							dialog.dismiss();
						}
					}).show();
				}
			} catch (Exception e) {
				Logger.error(TAG, "mOnClickListener.onClick - Exception=" + e.getMessage(), e);
			}
		}
	};

	/**
	 * Shared by the three slide animators in animateSlide.
	 */
	private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
	/**
	 * Whether the last slide request was a show; animateSlide ignores a repeated request for the
	 * same direction.
	 */
	private boolean animating = false;

	/**
	 * opened is cleared at once, but removal from the window is posted to contentLayer's queue, so
	 * it runs after the current callback, such as an animator end, has returned. The image is
	 * cleared first to drop the bitmap reference; removal errors are only logged.
	 */
	private void removeOverlay() {
		opened = false;
		contentLayer.post(new Runnable() {

			@Override
			public void run() {
				photoView.setImageBitmap(null);
				try {
					if (overlay.getParent() != null) {
						final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
						wm.removeView(overlay);
					}
				} catch (Exception e) {
					Logger.error(TAG, "destroyPhotoViewer - Exception=" + e.getMessage(), e);
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void animateSlide(boolean show) {
		if (animating == show) {
			return;
		}

		animating = show;

		ObjectAnimator closeAnimator;
		ObjectAnimator deptAnimator;
		ObjectAnimator buttonLayoutAnimator;

		int[] xyOffset = new int[2];

		// Holds the status bar height, added so the top views end up fully above the screen edge
		// including the bar.
		float screenHeightPx = DisplayUtils.statusBarHeight;

		closeButton.getLocationInWindow(xyOffset);
		// A window y of 0 skips the off-screen placement, and the animator starts from the view's
		// current translation.
		if (show && xyOffset[1] != 0) {
			closeButton.setY(-(xyOffset[1] + screenHeightPx));
		}

		closeAnimator = ObjectAnimator.ofFloat(closeButton, "translationY", show ? 0 : -(xyOffset[1] + screenHeightPx)).setDuration(260);
		closeAnimator.setInterpolator(interpolator);

		deptText.getLocationInWindow(xyOffset);
		if (show && xyOffset[1] != 0) {
			deptText.setY(-(xyOffset[1] + screenHeightPx));
		}

		deptAnimator = ObjectAnimator.ofFloat(deptText, "translationY", show ? 0 : -(xyOffset[1] + screenHeightPx)).setDuration(260);
		deptAnimator.setInterpolator(interpolator);

		buttonsLayout.getLocationInWindow(xyOffset);
		if (show && xyOffset[1] != 0) {
			buttonsLayout.setY(xyOffset[1] * 2);
		}
		buttonLayoutAnimator = ObjectAnimator.ofFloat(buttonsLayout, "translationY", show ? 0 : xyOffset[1]).setDuration(260);
		buttonLayoutAnimator.setInterpolator(interpolator);

		closeAnimator.start();
		deptAnimator.start();
		buttonLayoutAnimator.start();
	}

	/**
	 * An animation marked running that started 500 ms or more ago, with the animators set to 300
	 * ms, is treated as finished: its end action runs and state resets. Returns true only while an
	 * animation is still considered running. Example: close 200 ms after open starts returns true
	 * and close does nothing; at 600 ms the open end action runs and false lets close proceed.
	 */
	private boolean flushStalePending() {
		if (state != 0 && Math.abs(animStartTime - System.currentTimeMillis()) >= 500) {
			if (pendingEndAction != null) {
				pendingEndAction.run();
				pendingEndAction = null;
			}
			state = 0;
		}
		return state != 0;
	}

	/**
	 * Unwraps whatever drawable the circle view holds: Glide's bitmap drawable and a plain
	 * BitmapDrawable expose their bitmap directly, anything else falls back to the view's
	 * getImageBitmap. The result can be null and the contact handler checks for it.
	 */
	public Bitmap getPhotoBitmap() {
		Drawable drawable = photoImage.getDrawable();
		if (drawable instanceof GlideBitmapDrawable) {
			if (Logger.enabled)
				Logger.debug(TAG, "BitmapPool.getDrawableBitmap - return GlideBitmapDrawable instance");
			return ((GlideBitmapDrawable) drawable).getBitmap();
		} else if (drawable instanceof BitmapDrawable) {
			if (Logger.enabled)
				Logger.debug(TAG, "BitmapPool.getDrawableBitmap - return BitmapDrawable instance");
			return ((BitmapDrawable) drawable).getBitmap();
		} else
			return photoImage.getImageBitmap();
	}

	/**
	 * Null or empty input is returned unchanged; otherwise the name is trimmed, leading and
	 * trailing newlines are stripped and runs of "other symbol" characters such as emoji are
	 * removed. Example: "  ☺Lee\n" becomes "Lee".
	 */
	public String sanitizeName(String name) {
		if (TextUtils.isEmpty(name))
			return name;
		name = name.trim();

		if (name.length() == 0)
			return name;

		while (name.startsWith("\n")) {
			name = name.substring(1);
		}

		while (name.endsWith("\n")) {
			name = name.substring(0, name.length() - 1);
		}

		// 이모티콘 제거하기
		name = name.replaceAll("\\p{So}+", "");
		return name;
	}

	/**
	 * 프로파일 창 열기
	 * 
	 * @param user 유저 정보
	 */
	@SuppressLint({"ServiceCast", "NewApi"})
	@SuppressWarnings({"deprecation", "unchecked"})
	public void openProfile(RequestManager imageloader, ImageView photo, final Bitmap bitmap, final TTTalkContent.UserInfo user) {
		// Only users of type 1 are shown; for any other type a profile still open is closed with
		// animation and nothing new opens.
		if(user.type != 1){
			close();
			return;
		}
		
		
		// An overlay still attached from an earlier open is removed first, since
		// WindowManager.addView throws when the view already has a parent.
		try {
			if (overlay.getParent() != null) {
				final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				wm.removeView(overlay);
			}
		} catch (Exception e) {
			Logger.error(TAG, "openPhoto - Exception=" + e.getMessage(), e);
		}

		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		try {
			// If adding the window fails the method returns before the user is stored or any state
			// changes.
			wm.addView(overlay, overlayParams);
		} catch (Exception e) {
			Logger.error(TAG, "openPhoto - Exception=" + e.getMessage(), e);
			return;
		}

		ProfileViewer.this.user = user;
		if (Logger.enabled)
			Logger.info(TAG, "openProfile - userId=" + user.id + ", name=" + user.name + ", imageUrl=" + user.imageUrl);
        
        // The chat name is fetched only for other users and only when a language setting exists; a
        // non-empty result replaces the txt_chat text whenever the reply arrives, and failure
        // leaves the text unchanged.
        if (AppConfig.UserSettings.getLanguage() != null && user != null && !AppConfig.DeviceInfo.getEmail().equals(user.id)) {
            ServerApis.fetchUserProfileOpt(overlay.getContext(), 0, AppConfig.DeviceInfo.getEmail(),
                    user.id, new UploadCallback() {

                        @Override
                        public void onStart(int id, String url) {
                        }

                        @Override
                        public void onFailure(int id, int statusCode, ErrorResponse errorResponse) {

                        }

                        @Override
                        public void onSuccess(int id, String url, ResponseBase response) {
                            if (response != null) {
                            	ProfileChatNameResponse chatNameResponse=(ProfileChatNameResponse)response;
                                if(chatNameResponse != null){
                                	if (!TextUtils.isEmpty(chatNameResponse.getChatName())) {
                                        TextView textMessage = (TextView) rootView.findViewById(R.id.txt_chat);
                                        textMessage.setText(chatNameResponse.getChatName());
                                	}
                                	
                                }
                                
                            }
                        }

                        @Override
                        public ResponseBase parseResponse(int id, String url, String json) {
                            // Builds the ProfileChatNameResponse that onSuccess casts back.
                            return ResponseBase.create(ProfileChatNameResponse.class, json);
                        }
                    });
        }
		
		
		// Thumbnail geometry is captured before anything moves; the pre-draw below and close both
		// rely on it.
		photo.getLocalVisibleRect(sourceRect);
		photo.getLocationInWindow(sourceLocation);

		rootView.setVisibility(View.VISIBLE);
		// The real photo stays invisible while photoView flies in; the open end action makes it
		// visible.
		photoImage.setVisibility(View.INVISIBLE);

		photoImage.setImageBitmap(bitmap);
        
		// The passed bitmap is the placeholder until the full image from the resolved URL is
		// loaded.
		ImageLoader.displayUserThumbWithPlaceholder(imageloader,
				new BitmapDrawable(activity.getResources(), bitmap),
				ServerApis.resolveUrl(user.imageUrl), photoImage);
		nameText.setText(user.getDisplayName());
		deptText.setText(user.dept);
		// Unavailable users get the disabled icons for call, SMS and contact; chat depends on both
		// chatReady and chatEnabled.
		if(!user.available){
			callButton.setBackgroundResource(R.drawable.ic_profile_call_disable);
			smsButton.setBackgroundResource(R.drawable.ic_profile_sms_disable);
			contactButton.setBackgroundResource(R.drawable.ic_profile_contact_disable);
		}else{
			callButton.setBackgroundResource(R.drawable.btn_profile_call_selector);
			smsButton.setBackgroundResource(R.drawable.btn_profile_sms_selector);
			contactButton.setBackgroundResource(R.drawable.btn_profile_contact_selector);
		}
		if(user.chatReady && user.chatEnabled){
			chatButton.setBackgroundResource(R.drawable.btn_profile_chat_selector);
			chatButton.setClickable(true);
		}else{
			chatButton.setBackgroundResource(R.drawable.ic_profile_chat_disable);
			chatButton.setClickable(false);
		}

		// Phone is formatted for the default locale's country; "-" when the user is unavailable or
		// has no phone.
		if (user.available && !TextUtils.isEmpty(user.phone)) {
			phoneText.setText(PhoneNumberUtils.formatNumber(user.phone, Locale.getDefault().getCountry()));
		} else
			phoneText.setText("-");

		// Own profile shows only selfLayout. When option 13 is allowed, only the contact layout
		// shows, the phone is hidden, layout_contact is gone and the chat row is centered with no
		// left margin. Otherwise both other layouts show and buttons are enabled from the user's
		// flags.
		final boolean isMine = user.id.equals(AppConfig.DeviceInfo.getEmail());
		final ScreenNavigator appSettings = TTTalkApplication.AppSettingsProvider.getAppSettings();
		if (isMine) {
			selfLayout.setVisibility(View.VISIBLE);
			otherLayout.setVisibility(View.GONE);
			contactLayout.setVisibility(View.GONE);
		} else if (appSettings.isOptionAllowed(13)) {
			phoneText.setText("-");
			selfLayout.setVisibility(View.GONE);
			otherLayout.setVisibility(View.GONE);
			contactLayout.setVisibility(View.VISIBLE);

			rootView.findViewById(R.id.layout_contact).setVisibility(View.GONE);
			LinearLayout layout01 = (LinearLayout) rootView.findViewById(R.id.layout_chatt);
			layout01.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout01.getLayoutParams();
			layoutParams.leftMargin = 0;
			layout01.setLayoutParams(layoutParams);
		} else {
			selfLayout.setVisibility(View.GONE);
			otherLayout.setVisibility(View.VISIBLE);
			contactLayout.setVisibility(View.VISIBLE);

			chatButton.setEnabled(user.chatEnabled);
			callButton.setEnabled(user.available);
			smsButton.setEnabled(user.available);
			contactButton.setEnabled(user.available);
		}

		// Report button shows only for other users and only when isNotificationSoundEnabled is
		// true; its listener is attached in attach.
		if (AppConfig.UserSettings.isNotificationSoundEnabled() && !isMine)
			reportButton.setVisibility(View.VISIBLE);
		else
			reportButton.setVisibility(View.GONE);

		// state is set before the pre-draw starts the animator, so a close arriving in between is
		// refused by flushStalePending until 500 ms pass.
		state = 1;
		this.opened = true;
		dimBackground.setAlpha(0xff);
		photoView.setVisibility(View.VISIBLE);
		photoView.setNeedCircle(true);
		photoView.setImageBitmap(bitmap);

		// The flying copy is sized to the thumbnail with its pivot at the top-left corner, so
		// scaling grows from the same corner that translation places; y is offset by the status
		// bar height like in close.
		final ViewGroup.LayoutParams photoParams = photoView.getLayoutParams();
		photoParams.width = photo.getWidth();
		photoParams.height = photo.getHeight();
		photoView.setLayoutParams(photoParams);

		ViewCompat.setAlpha(photoView, 1);
		ViewCompat.setPivotX(photoView, 0);
		ViewCompat.setPivotY(photoView, 0);
		ViewCompat.setScaleX(photoView, 1);
		ViewCompat.setScaleY(photoView, 1);
		ViewCompat.setTranslationX(photoView, sourceLocation[0]);
		ViewCompat.setTranslationY(photoView, sourceLocation[1] - DisplayUtils.statusBarHeight);

		// photoImage's size and window position are known only after layout, so the animation is
		// set up on the first pre-draw; the listener removes itself so it runs once, and returning
		// true lets that frame draw.
		contentLayer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@SuppressLint("ResourceAsColor")
			@Override
			public boolean onPreDraw() {
				contentLayer.getViewTreeObserver().removeOnPreDrawListener(this);

				// Example: photoImage 300x280 over a 60x60 thumbnail gives 5 and about 4.67; the
				// smaller value is used so the scaled copy fits inside the large photo.
				final float scaleX = (float) photoImage.getWidth() / (float) photoParams.width;
				final float scaleY = (float) photoImage.getHeight() / (float) photoParams.height;
				scale = scaleX > scaleY ? scaleY : scaleX;

				int[] o = new int[2];
				photoImage.getLocationInWindow(o);
				int x = o[0];
				int y = o[1];

				// Example: a 60 px thumbnail whose visible rect runs from 20 to 60 gives clipTop
				// 20 and clipBottom 60 - 40 = 20; opening animates both clips to 0.
				clipTop = sourceRect.top;
				if (clipTop < 0)
					clipTop = 0;
				clipBottom = photo.getHeight() - (sourceRect.bottom - sourceRect.top);
				if (clipBottom < 0)
					clipBottom = 0;

				AnimatorBuilder animatorBuilder = new AnimatorBuilder();
				animatorBuilder.playTogether(ObjectAnimator.ofFloat(photoView, "scaleX", scale), ObjectAnimator.ofFloat(photoView, "scaleY", scale),
						ObjectAnimator.ofFloat(photoView, "translationX", x), ObjectAnimator.ofFloat(photoView, "translationY", y),
						ObjectAnimator.ofInt(photoView, "alpha", 0, 255), ObjectAnimator.ofInt(photoView, "clipTop", clipTop, 0),
						ObjectAnimator.ofInt(photoView, "clipBottom", clipBottom, 0), ObjectAnimator.ofInt(photoView, "radius", 0),
						ObjectAnimator.ofFloat(contentLayer, "alpha", 0f, 1f));
				// Runs once when the open animation ends: resets state, swaps the flying copy for
				// the real photo and hides the soft keyboard.
				pendingEndAction = new Runnable() {

					@Override
					public void run() {
						state = 0;
						animStartTime = 0;
						photoImage.setVisibility(View.VISIBLE);
						contentLayer.invalidate();
						photoView.setVisibility(View.GONE);
						afterClose(activity);
						InputUtils.hideKeyboardFromActivity(activity);
					}
				};

				animatorBuilder.setDuration(300);
				// Cancel is routed to end so the end action still runs once; the null check
				// prevents a second run after flushStalePending.
				animatorBuilder.addListener(new AnimListener() {

					@Override
					public void onAnimationEnd(Object animation) {
						if (pendingEndAction != null) {
							pendingEndAction.run();
							pendingEndAction = null;
						}
					}

					@Override
					public void onAnimationCancel(Object animation) {
						onAnimationEnd(animation);
					}
				});
				// Recorded just before start so flushStalePending measures from the real start.
				animStartTime = System.currentTimeMillis();
				animatorBuilder.start();

				animateSlide(true);

				// One-shot listener that unregisters itself on the copy's first draw.
				photoView.setOnDrawListener(new ClippingImageView.OnDrawListener() {

					@Override
					public void onDraw() {
						photoView.setOnDrawListener(null);
					}
				});

				return true;
			}
		});

	}

	/**
	 * Calling again with the same activity does nothing; a different activity gets a newly
	 * inflated layout, overlay and window params bound to it.
	 */
	public void attach(Activity activity) {
		if (this.activity == activity) {
			return;
		}

		this.activity = activity;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.profile_viewer, null);
		
		closeButton = rootView.findViewById(R.id.title_left_button);
		reportButton = rootView.findViewById(R.id.title_right_button);
		buttonsLayout = rootView.findViewById(R.id.layout_buttons);
		selfLayout = rootView.findViewById(R.id.button_layout01);
		otherLayout = rootView.findViewById(R.id.button_layout02);
		contactLayout = rootView.findViewById(R.id.button_layout03);
		
		// Hidden by default and made visible with its listener only when
		// isNotificationSoundEnabled is true; openProfile later sets visibility per user.
		reportButton.setVisibility(View.GONE);
		if (AppConfig.UserSettings.isNotificationSoundEnabled()) {
			reportButton.setVisibility(View.VISIBLE);
			reportButton.setOnClickListener(clickListener);
		}

		// Any touch on the root while open sends a back press to the activity; returning false
		// leaves the touch unconsumed here.
		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (ProfileViewer.this.isOpened()) {
					ProfileViewer.this.activity.onBackPressed();
				}
				return false;
			}
		});

		// 멤버 초기화
		photoImage = (CircleImageView) rootView.findViewById(R.id.user_photo_image);
		nameText = (TextView) rootView.findViewById(R.id.user_name_text);
		deptText = (TextView) rootView.findViewById(R.id.user_dept_text);
		phoneText = (TextView) rootView.findViewById(R.id.user_phone_text);

		profileButton = (Button) rootView.findViewById(R.id.btn_profile);
		callButton = (Button) rootView.findViewById(R.id.btn_call);
		smsButton = (Button) rootView.findViewById(R.id.btn_sms);
		contactButton = (Button) rootView.findViewById(R.id.btn_contact);
		
		chatButton = (Button) rootView.findViewById(R.id.btn_chat);
		
		photoImage.setOnClickListener(clickListener);
		profileButton.setOnClickListener(clickListener);
		callButton.setOnClickListener(clickListener);
		smsButton.setOnClickListener(clickListener);
		contactButton.setOnClickListener(clickListener);
		
        chatButton.setOnClickListener(clickListener);
        LinearLayout linearLayout= (LinearLayout) rootView.findViewById(R.id.layout_chatt);
        // INVISIBLE rather than GONE keeps the chat row's space in the layout when
        // isTypeThreeEnabled is false.
        if(AppConfig.DeviceInfo.isTypeThreeEnabled()){
            linearLayout.setVisibility(View.VISIBLE);
        }else{
        	linearLayout.setVisibility(View.INVISIBLE);
        }
		
		photoImage.setBorderColorResource(R.color.color_white);
		photoImage.setBorderWidth(DisplayUtils.dpToPx(1));
		photoImage.setClickable(true);
		
		
		// Full-screen translucent window at the top; FLAG_NOT_FOCUSABLE keeps key events such as
		// back going to the activity underneath.
		overlayParams = new WindowManager.LayoutParams();
		overlayParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		overlayParams.format = PixelFormat.TRANSLUCENT;
		overlayParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		overlayParams.gravity = Gravity.TOP;
		overlayParams.type = WindowManager.LayoutParams.LAST_APPLICATION_WINDOW;
		overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		overlay = new OverlayLayout(activity);
		// setBackground or the deprecated setBackgroundDrawable is chosen by
		// isNotificationsSupported.
		if (AppConfig.isNotificationsSupported())
			overlay.setBackground(dimBackground);
		else
			overlay.setBackgroundDrawable(dimBackground);
		overlay.setFocusable(false);

		// photoView is added before contentLayer, so FrameLayout draws the content layer above the
		// flying copy while its alpha animates.
		photoView = new ClippingImageView(overlay.getContext());
		overlay.addView(photoView);

		contentLayer = new OverlayLayout(activity);
		contentLayer.setFocusable(false);
		overlay.addView(contentLayer);
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentLayer.getLayoutParams();
		layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
		layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		contentLayer.setLayoutParams(layoutParams);

		contentLayer.addView(rootView);

	}

	/**
	 * Does nothing without an attached activity, when nothing is open, or while a recent animation
	 * still runs. Without animation the root is hidden and the overlay removed at once. With
	 * animation the real photo is hidden and the copy, placed over it at the open scale, flies
	 * back to the thumbnail's position with its clips restored while dim and content fade out; the
	 * end action then removes the overlay.
	 */
	public void close(boolean animation) {
		if (this.activity == null)
			return;

		if (!opened)
			return;
		if (flushStalePending())
			return;

		beforeClose(activity);

		if (!animation) {
			afterClose(activity);

			rootView.setVisibility(View.INVISIBLE);

			state = 0;
			removeOverlay();

			return;
		}

		state = 1;

		photoImage.setVisibility(View.INVISIBLE);
		photoView.setVisibility(View.VISIBLE);

		contentLayer.invalidate();

		final int[] o = new int[2];
		photoImage.getLocationInWindow(o);
		ViewCompat.setTranslationX(photoView, o[0]);
		ViewCompat.setTranslationY(photoView, o[1] - DisplayUtils.statusBarHeight);
		// Starting at the open scale makes the copy cover the large photo exactly before it
		// shrinks.
		ViewCompat.setScaleX(photoView, scale);
		ViewCompat.setScaleY(photoView, scale);

		AnimatorBuilder animatorBuilder = new AnimatorBuilder();

		animatorBuilder.playTogether(ObjectAnimator.ofFloat(photoView, "scaleX", 1f), ObjectAnimator.ofFloat(photoView, "scaleY", 1f),
				ObjectAnimator.ofFloat(photoView, "translationX", sourceLocation[0]),
				ObjectAnimator.ofFloat(photoView, "translationY", sourceLocation[1] - DisplayUtils.statusBarHeight),
				ObjectAnimator.ofInt(dimBackground, "alpha", 0), ObjectAnimator.ofInt(photoView, "clipTop", clipTop),
				ObjectAnimator.ofInt(photoView, "clipBottom", clipBottom), ObjectAnimator.ofInt(photoView, "radius", 0),
				ObjectAnimator.ofFloat(contentLayer, "alpha", 0f));

		pendingEndAction = new Runnable() {

			@Override
			public void run() {
				afterClose(activity);

				rootView.setVisibility(View.INVISIBLE);

				state = 0;
				removeOverlay();

			}
		};

		animatorBuilder.setDuration(300);
		animatorBuilder.addListener(new AnimListener() {

			@Override
			public void onAnimationEnd(Object animation) {
				if (pendingEndAction != null) {
					pendingEndAction.run();
					pendingEndAction = null;
				}
			}

			@Override
			public void onAnimationCancel(Object animation) {
				onAnimationEnd(animation);
			}
		});
		// Start time for flushStalePending, which may finish this close if its end callback has
		// not run after 500 ms.
		animStartTime = System.currentTimeMillis();
		animatorBuilder.start();

		// Slides the header and buttons out alongside the photo animation.
		animateSlide(false);
	}

	/**
	 * removeViewImmediate detaches the overlay synchronously; the instance is cleared even when
	 * removal throws, so the next getInstance creates a new viewer that needs attach again.
	 */
	public void release() {
		if (activity == null)
			return;
		if (overlay == null)
			return;

		try {
			if (overlay.getParent() != null) {
				final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				wm.removeViewImmediate(overlay);
			}
			overlay = null;
		} catch (Exception e) {
			Logger.error(TAG, "destroyPhotoViewer - Exception=" + e.getMessage(), e);
		}
		instance = null;
	}

	/**
	 * Called at the start of each close that gets past the guards; it has no body.
	 */
	private void beforeClose(Activity activity) {
	}

	/**
	 * Called when a close finishes and when the open animation ends; it has no body.
	 */
	private void afterClose(Activity activity) {
	}

	public boolean isReported() {
		return this.reported;
	}
	
	public boolean isOpened(){
		return this.opened;
	}
    /**
     * Animated close used by openProfile and outside callers.
     */
    public void close() {
        close(true);
    }
}
