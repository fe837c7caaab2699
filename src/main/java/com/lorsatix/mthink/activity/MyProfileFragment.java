/*
 * Lets the signed-in user edit their own profile: display name, cell phone, whether the phone is
 * open, chat invite permission, email and photo. onCreate loads the stored UserInfo for the device
 * email, and onCreateView fills the views from that copy. After that, text watchers and menu picks
 * call updateSaveButtonState, which enables the done button only when a value differs from the
 * loaded copy. A new photo goes from the gallery or camera through CropImageActivity and ends up
 * in pendingImage. Saving uploads that image first, if one is pending, and then posts the profile;
 * on success the result is written to preferences, the UserInfo, the ChatConnection and the
 * listener.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.dialog.MenuDialog;
import app.http.ProgressUploadCallback;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.ui.popup.ActionMenu;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.UserResponse;
import app.settings.AppConfig;
import app.settings2.ScreenNavigator;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import app.util.InputUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Hosts the profile editor. Nothing leaves the fragment except through the ProfileListener set
 * with setProfileListener.
 */
public class MyProfileFragment extends ChatBaseFragment {
	private static String TAG = "MyProfileFragment";

	/**
	 * Checked for null at every use, so cancel, save and password-change events are silently
	 * dropped when no listener is set.
	 */
	private ProfileListener listener = null;
	
	private LayoutInflater inflater = null;
	/**
	 * Captured in onCreate and used as the Context for dialogs, server calls and permission
	 * checks.
	 */
	private Activity activity = null;

	/**
	 * Read by isAutoRefreshEnabled to tell whether the soft keyboard is currently shown.
	 */
	private SoftKeyboardHandle keyboardHandle = null;
	private View titleLayout = null;
	private View titleBackground = null;
	private TextView titleText = null;
	private Button leftButton = null;
	/**
	 * The done button. Its enabled state is recomputed by updateSaveButtonState, and a click on it
	 * runs the save branch of clickListener.
	 */
	private Button rightButton = null;

	private CircleImageView userPhotoImage = null;
	private TextView realNameText = null;
	private TextView deptNameText = null;
    private EditText emailInput = null;
	private EditText userNameInput = null;
	private EditText cellNumberInput = null;
	private View emailInfoView = null;
	/**
	 * Both value views keep the current choice as a Boolean tag and show the label as text. Every
	 * reader casts the tag with (Boolean) and unboxes it, so the tag must be set before any
	 * watcher or save runs.
	 */
	private TextView phoneOpenValue = null;
	private TextView chattInviteValue = null;

	private TTTalkContent.ContentStore contentManager = TTTalkContent.ContentStore.getInstance();
	private RequestManager glideManager = null;
	private SettingsStore preferences = null;
	/**
	 * The profile as loaded in onCreate. It is the baseline for all change checks and receives the
	 * saved values through updateProfileValues.
	 */
	private TTTalkContent.UserInfo userInfo = null;
	/**
	 * Set when the fragment is constructed from the device email; used both for the local lookup
	 * and for the server fetch.
	 */
	private String userId = AppConfig.DeviceInfo.getEmail();

	/**
	 * Holds the camera target between pickPhotoFromCamera and the request-1 result in
	 * onActivityResult.
	 */
	private Uri cameraUri = null;
	/**
	 * The cropped image waiting to be uploaded. While it is non-null the done button counts as
	 * changed and saving takes the upload-first path.
	 */
	private FileLoader.FileImage pendingImage = null;
	private ChatConnection userDbHelper = null;
	/**
	 * Set by the default-image menu item. Cleared by every menu pick and after a successful save
	 * of the default image.
	 */
	private boolean useDefaultImage = false;
	/**
	 * nameEditable only disables the name input. phoneEditable also decides whether the phone is
	 * validated and whether cellPhone is sent at all.
	 */
	private boolean nameEditable = false;
	private boolean phoneEditable = false;
    /**
     * Set only by a successful fetchUserProfile; updateSaveButtonState compares the email input
     * against it.
     */
    private String serverEmail = null;

	/**
	 * Only afterTextChanged does work here: after each edit of the name or email, it re-evaluates
	 * the done button.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateSaveButtonState();
		}
	};

	/**
	 * Returns true when the stored thumb URL is null or differs from the server's. Because
	 * equals(null) is false, a null thumb URL from the server also counts as changed.
	 */
	private boolean isThumbChanged(TTTalkContent.UserInfo other) {
		if (userInfo.thumbUrl==null) return true;
		if (userInfo.thumbUrl.equals(other.thumbUrl) == false) return true;
		return false;
	}

	/**
	 * Same rule as isThumbChanged, applied to the name: a null stored name always counts as
	 * changed.
	 */
	private boolean isNameChanged(TTTalkContent.UserInfo other) {
		if (userInfo.name==null) return true;
		if (userInfo.name.equals(other.name) == false) return true;
		return false;
	}
	
	/**
	 * Accepts what PhoneNumberUtils.isReallyDialable accepts (digits, '*', '#', '+'), plus '-'.
	 * For example, "010-1234-5678" passes, while "010 1234" fails on the space.
	 */
	private boolean isDialableChar(char ch) {
		if (PhoneNumberUtils.isReallyDialable(ch))
			return true;
		if (ch == '-') return true;
		return false;
	}

	/**
	 * Reformats the number as it is typed. afterTextChanged calls super first, so the button check
	 * sees the formatted text.
	 */
	private PhoneNumberFormattingTextWatcher phoneTextWatcher = new PhoneNumberFormattingTextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			super.beforeTextChanged(s, start, count, after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			super.onTextChanged(s, start, before, count);
		}

		@Override
		public synchronized void afterTextChanged(Editable s) {
			super.afterTextChanged(s);
			updateSaveButtonState();
		}
	};

	/**
	 * One listener serves every clickable view and dispatches on the view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			// Back only notifies the listener; nothing typed or picked is saved.
			if (viewId == R.id.title_left_button) {
				if (listener!=null) {
					listener.onCancel(MyProfileFragment.this);
				}
			}
			else if (viewId == R.id.title_right_button) {
				// The raw field text is used for the character check below, while
				// newUser.cellPhone holds the trimmed copy built by buildUserInfo.
				String cellNumber = cellNumberInput.getText().toString();
				String userKey = AppUtils.getCurrentUserKey();
				String userEmail = AppConfig.DeviceInfo.getEmail();
				TTTalkContent.UserInfo newUser = buildUserInfo(userEmail);

				ScreenNavigator appSettings = TTTalkApplication.AppSettingsProvider.getAppSettings();

				// option 13 hides the phone input of the profile
				if (phoneEditable && !appSettings.isOptionAllowed(13)) {
					// The checks run in a fixed order: empty, characters, then the built value.
					// The first failure shows a dialog and returns before the loading dialog
					// appears, so no request is sent.
					if (TextUtils.isEmpty(cellNumber)) {
						DialogHelper.create(activity, 0xFF000000L, R.string.error_empty_user_cellphone, null).show();
						return;
					}
					
					boolean alphaValid = true;
					for (char ch:cellNumber.toCharArray()) {
						if (!isDialableChar(ch)) {
							alphaValid = false;
							break;
						}
					}
					if (!alphaValid) {
						DialogHelper.create(activity, 0xFF000000L, R.string.error_phone_allow_only_number, null).show();
						return;
					}

					// Checks the cell phone again, this time on the value buildUserInfo produced
					// after trimming and normalize().
					if (TextUtils.isEmpty(newUser.cellPhone)) {
						DialogHelper.create(activity, 0xFF000000L, R.string.error_empty_user_cellphone, null).show();
						return;
					}
				}

				// The name is always required. It was trimmed in buildUserInfo, so a name made
				// only of spaces fails here.
				if (TextUtils.isEmpty(newUser.name)) {
					DialogHelper.create(activity, 0xFF000000L, R.string.error_empty_user_name, null).show();
					return;
				}

				// Final copies so the anonymous upload and update callbacks can capture them.
				final String email = userEmail;
				final String key = userKey;
				final TTTalkContent.UserInfo info = newUser;
				// Every terminal callback of the last request dismisses this dialog, whether it
				// succeeds or fails.
				final BaseDialog dialog = LoadingDialogFactory.create(activity);
				dialog.show();
				
				// There are two paths. If a cropped image is pending and the default was not
				// chosen, the image is uploaded and the profile update runs only from the upload's
				// onSuccess. Otherwise the profile is updated directly.
				if (pendingImage != null && !useDefaultImage) {
					// If the upload fails, its onFailure shows the error and the profile update
					// never runs, so edited fields are not sent either.
					ServerApis.uploadGroupImageThumb40(activity, 0, userEmail, userKey, pendingImage,
							new ProgressUploadCallback() {
								@Override
								public void onStart(int requestTask, String message) {
								}

								@Override
								public void onSuccess(int requestTask, String message, ResponseBase reponse) {
									// This request runs only after the image upload reported
									// success.
									ServerApis.updateUserProfile(activity, 0, email, key, info, new UploadCallback() {
										@Override
										public void onStart(int requestTask, String message) {
										}

										@Override
										public void onSuccess(int requestTask, String message, ResponseBase reponse) {
											dialog.dismiss();
											// The cast relies on parseResponse below returning a
											// UserResponse.
											UserResponse response = (UserResponse)reponse;
											if (!response.isFailed()) {
												TTTalkContent.UserInfo user = response.user;
												// These column values are applied to userInfo
												// through updateProfileValues. The thumb and image
												// URLs come from the server's reply.
												ContentValues values = new ContentValues();
												values.put("user_name", user.name);
												values.put("cell_phone", user.cellPhone);
												values.put("open_cell_phone", user.openCellPhone);
												values.put("chatt_allow", user.chattAllow);
												values.put("thumb_url", user.thumbUrl);
												values.put("image_url", user.imageUrl);

												// The comparison runs before updateProfileValues on
												// the following lines, so it compares against the
												// values loaded before this save. When either value
												// changed, the name and the thumb URL are both
												// written in a single commit.
												if (isNameChanged(user) || isThumbChanged(user)) {
													SharedPreferences.Editor editor = preferences.edit();
													preferences.setUserName(editor, user.name);
													preferences.setUserThumbUrl(editor, user.thumbUrl);
													preferences.commitEditor(editor);
												}
												userInfo.updateProfileValues(activity, values);

												userDbHelper.updateUser(user);
												if (listener!=null) listener.onProfileSaved(MyProfileFragment.this, user);
											}
											else {
												// Any exception from building or showing the dialog
												// is logged instead of being thrown out of the
												// callback.
												try {
													DialogHelper.create(activity, 0xFF000000L, R.string.error_network_invalid_reponse, null).show();
												} catch (Exception e) {
													Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
												}
											}
										}

										@Override
										public void onFailure(int requestTask, int requestStatus, ErrorResponse error) {
											dialog.dismiss();
											try {
												DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
											} catch (Exception e) {
												Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
											}
										}

										@Override
										public ResponseBase parseResponse(int requestTask, String message, String content) {
											return ResponseBase.create(UserResponse.class, content);
										}
									});
								}

								@Override
								public void onProgress(int requestTask, String message, float progress) {
								}

								@Override
								public void onFailure(int requestTask, int requestStatus, ErrorResponse error) {
									dialog.dismiss();
									try {
										DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
									} catch (Exception e) {
										Logger.error(TAG, "onHttpSendSuccess - [requestUploadUserImage] Exception=" + e.getMessage(), e);
									}
								}

								@Override
								public ResponseBase parseResponse(int requestTask, String message, String content) {
									// Returns null, so the upload's onSuccess ignores its response
									// object and only uses the success signal to start the profile
									// update.
									return null;
								}
							});
				}
				else {

					// null when nothing about the photo changed, or "0" when the default image was
					// chosen. It is passed where the upload path passes the user key.
					String thumbUrl = null;
					if (useDefaultImage) thumbUrl = "0";

					ServerApis.updateUserProfile(activity, 0, userEmail, thumbUrl, info, new UploadCallback() {
						@Override
						public void onStart(int requestTask, String message) {
						}

						@Override
						public void onSuccess(int requestTask, String message, ResponseBase reponse) {
							dialog.dismiss();
							UserResponse response = (UserResponse)reponse;
							if (!response.isFailed()) {
								TTTalkContent.UserInfo user = response.user;
								ContentValues values = new ContentValues();
								values.put("user_name", user.name);
								values.put("cell_phone", user.cellPhone);
								values.put("open_cell_phone", user.openCellPhone);
								values.put("chatt_allow", user.chattAllow);

								// For the default image, the thumb and image columns and the
								// stored thumb URL are all set to a single space. That is the same
								// value updateSaveButtonState compares
								// AppConfig.DeviceInfo.getAvatarUrl() against.
								if (useDefaultImage) {
									values.put("thumb_url", " ");
									values.put("image_url", " ");

									SharedPreferences.Editor editor = preferences.edit();
									// This editor is committed here, so the blank thumb URL
									// reaches storage.
									preferences.setUserThumbUrl(editor, " ");
									preferences.commitEditor(editor);
									// Reset so that a later save without a new pick does not send
									// the default again.
									useDefaultImage = false;
								}

								// Only the name preference is touched here. On this path the thumb
								// preference changes only in the default-image case above.
								if (isNameChanged(user)) {
									SharedPreferences.Editor editor = preferences.edit();
									preferences.setUserName(editor, user.name);
									preferences.commitEditor(editor);
								}
								userInfo.updateProfileValues(activity, values);
								userDbHelper.updateUser(user);

								if (listener!=null) listener.onProfileSaved(MyProfileFragment.this, user);
							}
							else {
								try {
									DialogHelper.create(activity, 0xFF000000L, R.string.error_network_invalid_reponse, null).show();
								} catch (Exception e) {
									Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception="+e.getMessage(), e);
								}
							}
						}

						@Override
						public void onFailure(int requestTask, int requestStatus, ErrorResponse error) {
							dialog.dismiss();
							try {
								DialogHelper.create(activity, 0xFF000000L, error.message, null).show();
							} catch (Exception e) {
								Logger.error(TAG, "onHttpSendSuccess - [requestMyUserProfilePost] Exception="+e.getMessage(), e);
							}
						}

						@Override
						public ResponseBase parseResponse(int requestTask, String message, String content) {
							return ResponseBase.create(UserResponse.class, content);
						}
					});
				}
			}
			else if (viewId == R.id.user_photo_image) {
				// Tapping the photo needs READ_MEDIA_IMAGES on API 33 and above, or
				// WRITE_EXTERNAL_STORAGE on API 23 to 32. If it is missing, the permission is
				// requested and the method returns. onGranted is empty, so the user must tap the
				// photo again after granting.
				if (Build.VERSION.SDK_INT >= 33) {
					if (!Permissions.isGranted(getActivity(), Manifest.permission.READ_MEDIA_IMAGES)) {
						String [] permissions = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
						Permissions.Options options = new Permissions.Options();
						// The settings dialog message is the permission_content format filled with
						// the storage label. The rationale passed to check is null.
						String writeStroage = String.format(getResources().getString(R.string.permission_content),getResources().getString(R.string.permission_external_stroage) );

						options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
						options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
						options.setSettingsDialogMessage(writeStroage);

						Permissions.check(getActivity(), permissions, null, options, new PermissionHandler() {
							@Override
							public void onGranted() {
							}
						});
						return;
					}
				}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if(!Permissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						String [] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
						Permissions.Options options = new Permissions.Options();

						String writeStroage = String.format(getResources().getString(R.string.permission_content),getResources().getString(R.string.permission_external_stroage) );

						options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
						options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
						options.setSettingsDialogMessage(writeStroage);

						Permissions.check(activity, permissions, null, options, new PermissionHandler() {
							@Override
							public void onGranted() {
							}
						});
						return;
					}
				}

				// The menu order is gallery, camera, default image. onItemSelected dispatches on
				// each item's text resource, not on its position.
				final ArrayList<MenuDialog.MenuItem> menuItems = new ArrayList<MenuDialog.MenuItem>();
                menuItems.add(new MenuDialog.MenuItem(R.string.action_photo));
                menuItems.add(new MenuDialog.MenuItem(R.string.action_camera));
                menuItems.add(new MenuDialog.MenuItem(R.string.action_default_profile_img));

                final MenuDialog.MenuListener createListener = new MenuDialog.MenuListener() {
                    @Override
                    public void onItemSelected(DialogInterface dialog, MenuDialog.MenuItem item) {
            			try {
            				// Cleared on every pick, so choosing the gallery or camera after the
            				// default cancels the default choice.
            				useDefaultImage = false;
            				
                            int textResId = item.textRes;
		        			if (textResId == R.string.action_photo) {
		        				// Request code 0 is handled by the gallery case of
		        				// onActivityResult.
		        				pickSinglePhoto(0);
		        			}
		        			else if (textResId == R.string.action_camera) {
		        				// Follows the same pattern as the photo-tap check: if the camera
		        				// permission is missing, it is requested and the camera is not
		        				// opened on this tap. The dialog message reuses the storage label.
		        				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			        				if(!Permissions.isGranted(activity, Manifest.permission.CAMERA)) {
				        				String [] permissions = new String[] {Manifest.permission.CAMERA};
				        				Permissions.Options options = new Permissions.Options();

				        				String writeStroage = String.format(getResources().getString(R.string.permission_content),getResources().getString(R.string.permission_external_stroage) );

				        				options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
				        				options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
				        				options.setSettingsDialogMessage(writeStroage);

				        				Permissions.check(activity, permissions, null, options, new PermissionHandler() {
				        					@Override
				        					public void onGranted() {
				        					}
				        				});
				        				return;
				        			}
		        				}
		        				
		        				// Request code 1; the returned Uri is kept for the camera case of
		        				// onActivityResult.
		        				cameraUri = pickPhotoFromCamera(1);
		        			}
		        			else {
		        				// Dropping pendingImage makes both updateSaveButtonState and the
		        				// save path treat this as a default-image change. Until it is
		        				// saved, the default image is only shown locally.
		        				useDefaultImage = true;
		        				pendingImage = null;
		        				
		        				userPhotoImage.setImageDrawable(getResources().getDrawable(R.drawable.default_user_thumb));
		        				updateSaveButtonState();
		        			}
            			}
            			catch (Exception e) {
            				Logger.error(TAG, "onSelected - Exception=" + e.getMessage(), e);
            			}
                    }
                };
                MenuDialog.create(activity, menuItems, createListener).show();

			}
			else if (viewId == R.id.chatt_invite_layout) {
				// The allow item stores true in the tag and any other item stores false. The text
				// is set from item.id, which is a string resource id.
				ActionMenu menu = new ActionMenu(activity);
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.settings_value_allow));
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.settings_value_not_allow));
				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
						if (item.id == R.string.settings_value_allow) {
							chattInviteValue.setTag(true);
						}
						else {
							chattInviteValue.setTag(false);
						}
						chattInviteValue.setText(item.id);
						updateSaveButtonState();
					}
				});
				menu.show(v);
			}
			else if (viewId == R.id.phone_open_layout) {
				// Same menu and tag rule as the invite row, applied to whether the phone number is
				// open.
				ActionMenu menu = new ActionMenu(activity);
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.settings_value_allow));
				menu.addItem(new ActionMenu.ActionMenuItem(R.string.settings_value_not_allow));
				menu.setListener(new ActionMenu.ActionMenuListener() {
					@Override
					public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
						if (item.id == R.string.settings_value_allow) {
							phoneOpenValue.setTag(true);
						}
						else {
							phoneOpenValue.setTag(false);
						}
						phoneOpenValue.setText(item.id);
						updateSaveButtonState();
					}
				});
				menu.show(v);
			}
			else if (viewId == R.id.password_change_layout) {
				// Called for its side effect of hiding the keyboard; its return value is ignored.
				isAutoRefreshEnabled();
				
				if (listener!=null) listener.onPasswordChangeRequested(MyProfileFragment.this);
			}
		}
	};
	
    /**
     * Each callback passes the fragment itself. onProfileSaved receives the user object returned
     * by the server.
     */
    public interface ProfileListener {
    	void onCancel(MyProfileFragment fragment);
		void onProfileSaved(MyProfileFragment fragment, TTTalkContent.UserInfo profile);
		void onPasswordChangeRequested(MyProfileFragment fragment);
    }

    public static MyProfileFragment newInstance() {
        return new MyProfileFragment();
    }

    public void setProfileListener(ProfileListener listener) {
        this.listener = listener;
    }

	/**
	 * Three cases disable the button outright: an empty name; an empty or invalid email when
	 * AppConfig.UserSettings.isLocationEnabled() is true; and an empty number when the phone is
	 * editable and option 13 is not allowed. Otherwise the button is enabled if any value differs
	 * from userInfo. For example, flipping invite from allow to not allow gives isAllow false
	 * against chattAllow true, which enables the button; flipping it back disables the button
	 * again.
	 */
	private void updateSaveButtonState() {
		String newName = userNameInput.getText().toString();
		String newNumber = cellNumberInput.getText().toString();
		
		boolean isValidate = false;
		if (newName.equals(userInfo.name) == false) {
			isValidate = true;
			if (Logger.enabled) Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, myName=" + newName);
		}
		
		if (TextUtils.isEmpty(newName)) {
			rightButton.setEnabled(false);
			return;
		}
		
		if (AppConfig.UserSettings.isLocationEnabled()) {
			String userEmail = emailInput.getText().toString();
			if (TextUtils.isEmpty(userEmail) || AppUtils.isValidEmail(userEmail) == false) {
				rightButton.setEnabled(false);
				return;
			}

			// While serverEmail is still null, equals returns false, so any valid email counts as
			// a change.
			if (userEmail.equals(serverEmail) == false) {
				isValidate = true;
				if (Logger.enabled) Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, myEmail=" + userEmail);
			}
		}

		ScreenNavigator appSettings = TTTalkApplication.AppSettingsProvider.getAppSettings();
		if (phoneEditable && !appSettings.isOptionAllowed(13)) {
			if (TextUtils.isEmpty(newNumber)) {
				rightButton.setEnabled(false);
				return;
			}
			else {
				// PhoneNumberUtils.compare matches numbers loosely, ignoring separators, so the
				// dashes added by phoneTextWatcher alone do not count as a change.
				if (PhoneNumberUtils.compare(newNumber, userInfo.cellPhone) == false) {
					isValidate = true;
					if (Logger.enabled) Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, myNumber=" + newNumber);
				}

				boolean isOpen = (Boolean)phoneOpenValue.getTag();
				if (isOpen != userInfo.openCellPhone) {
					isValidate = true;
					if (Logger.enabled) Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, isOpen=" + isOpen);
				}
			}
		}
		else if (!phoneEditable && !appSettings.isOptionAllowed(13)) {
			boolean isOpen = (Boolean)phoneOpenValue.getTag();
			if (isOpen != userInfo.openCellPhone) {
				isValidate = true;
				if (Logger.enabled) Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, isOpen=" + isOpen);
			}
		}

		boolean isAllow = (Boolean)chattInviteValue.getTag();
		if (isAllow != userInfo.chattAllow) {
			isValidate = true;
			if (Logger.enabled) Logger.debug(TAG, "myUserProfileValidate - isValidate is TRUE, isAllow=" + isAllow);
		}
		
		// A pending cropped image always counts as a change.
		if (pendingImage!=null) isValidate = true;
		// The default image counts as a change only if the current avatar URL is not already the
		// single space written by an earlier default save.
		if (useDefaultImage && !AppConfig.DeviceInfo.getAvatarUrl().equals(" ")) isValidate = true;
		
		rightButton.setEnabled(isValidate);		
	}
	
	/**
	 * Builds a snapshot of the form for saving. When option 13 is allowed, the phone fields keep
	 * their defaults; cellPhone is filled only while the phone is editable. Both tag casts require
	 * the tags set in onCreateView.
	 */
	private TTTalkContent.UserInfo buildUserInfo(String userId) {
		TTTalkContent.UserInfo info = new TTTalkContent.UserInfo();
		info.loginId = userId;
		info.name = userNameInput.getText().toString().trim();
		if (!TTTalkApplication.AppSettingsProvider.getAppSettings().isOptionAllowed(13)) {
			if (phoneEditable)
				info.cellPhone = cellNumberInput.getText().toString().trim();
			info.openCellPhone = (Boolean)phoneOpenValue.getTag();
		}
		info.chattAllow = (Boolean)chattInviteValue.getTag();
		info.email = emailInput.getText().toString().trim();
		info.normalize();
		return info;
	}

	@Override
	public boolean isAutoRefreshEnabled() {
		if (isAdded()) {
			if (keyboardHandle!=null  &&  keyboardHandle.isKeyboardShown()) {
				InputUtils.hideKeyboard(activity, userNameInput);
				InputUtils.hideKeyboard(activity, cellNumberInput);

				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isLoadMoreEnabled() {
		return true;
	}

	@Override
	public int getInvalidId() {
		return 19;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Only RESULT_OK is handled. The gallery (0) and the camera (1) both hand the image to
	 * CropImageActivity with request 2, and request 2 turns the cropped file into pendingImage.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
            switch (requestCode) {
            case 0: // photo picked from the gallery
                // If the clip holds several items, the loop keeps only the last one. For example,
                // with three items the third Uri is cropped.
                ClipData clipData = InputUtils.getClipData(data);
        		Uri uri = null;
        		if (clipData != null) {
        			for (int i=0; i<clipData.getItemCount(); i++) {
        				ClipData.Item item = clipData.getItemAt(i);
        				uri = item.getUri();
        			}
        		}
        		else {
        			uri = data.getData();
        		}
        		// Crops the picked image to AppConfig.thumbnailWidth.
        		CropImageActivity.start(this, uri, AppConfig.thumbnailWidth, 2);
        		break;

            case 2: // cropped image
                Uri cropUri = data.getData();
        		if (cropUri != null) {
        			// Only a crop file that exists becomes pendingImage. It is recorded as a
        			// square, with width and height both set to thumbnailWidth.
        			File file = FileLoader.getFile(cropUri);
        			if (file.exists()) {
        	    		if (Logger.enabled) Logger.debug(TAG, "onActivityResult - [RESULT_CROPED_IMAGE_DATA] uri=" + cropUri.toString());
        	    		ImageLoader.displayImage(glideManager, cropUri.toString(), userPhotoImage);
        	    		
                		String fileName = file.getName();
                		String filePath = file.getAbsolutePath();
                		long fileSize = file.length();
                		int thumbWidth = AppConfig.thumbnailWidth;
                		int thumbHeight = AppConfig.thumbnailWidth;
                		pendingImage = new FileLoader.FileImage(fileName, filePath, fileSize, thumbWidth, thumbHeight);
                		updateSaveButtonState();
        			}
        		}
        		break;
        		
            case 1: // photo taken with the camera
            	// If no camera Uri was kept, the camera result is ignored.
            	if (cameraUri != null) {
            		CropImageActivity.start(this, cameraUri, AppConfig.thumbnailWidth, 2);
            	}
            	break;
            }
            break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the title bar, fills every view from userInfo, attaches watchers and, when
        // location is enabled, starts the server email fetch.
        View view = inflater.inflate(R.layout.myinfo_fragment, container, false);
        
        this.inflater = inflater;
        ScreenNavigator appSettings = TTTalkApplication.AppSettingsProvider.getAppSettings();

		if (Logger.enabled) Logger.debug(TAG, "onCreateView - create view of ChattListFragment");
        keyboardHandle = ViewFinder.findChildView(view, R.id.kayboar_handler);

        //  create & init title layout:  title-layout
        titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);
        titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
        titleText = ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        leftButton = ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        rightButton = ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        leftButton.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);

        titleText.setText(R.string.settings_my_profile);
        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        leftButton.setOnClickListener(clickListener);

        styleButton(rightButton, R.string.action_done);
        rightButton.setOnClickListener(clickListener);
        // Starts disabled until a watcher or a pick finds a change.
        rightButton.setEnabled(false);

        userPhotoImage = ViewFinder.findChildView(view, R.id.user_photo_image);
        realNameText = ViewFinder.findChildView(view, R.id.user_real_name_text);
        deptNameText = ViewFinder.findChildView(view, R.id.user_dept_name_text);
        emailInput = ViewFinder.findChildView(view, R.id.edit_email_input);
        userNameInput = ViewFinder.findChildView(view, R.id.edit_user_name_input);
        cellNumberInput = ViewFinder.findChildView(view, R.id.edit_cell_number_input);
        phoneOpenValue = ViewFinder.findChildView(view, R.id.phone_open_value_text);
        chattInviteValue = ViewFinder.findChildView(view, R.id.chatt_invite_value_text);
        emailInfoView = ViewFinder.findChildView(view, R.id.view_email_info);

        //  set properties for views
        if (!AppConfig.UserSettings.isAdsEnabled()) {
        	View addButton = ViewFinder.findChildView(view, R.id.user_photo_add_btn);
        	addButton.setVisibility(View.GONE);
        }
        else userPhotoImage.setOnClickListener(clickListener);

        ViewFinder.findChildView(view, R.id.phone_open_layout).setOnClickListener(clickListener);
        View inviteLayoutBtn = ViewFinder.findChildView(view, R.id.chatt_invite_layout);
        inviteLayoutBtn.setOnClickListener(clickListener);
        
        // The password row is clickable only when isReadReceiptEnabled() is true; otherwise its
        // layout is made invisible but still takes up space.
        if (AppConfig.UserSettings.isReadReceiptEnabled()) {
        	ViewFinder.findChildView(view, R.id.password_change_layout).setOnClickListener(clickListener);
        }
        else {
        	ViewFinder.findChildView(view, R.id.password_layout).setVisibility(View.INVISIBLE);
        }
        
        if (appSettings.isOptionAllowed(13)) {
        	ViewFinder.findChildView(view, R.id.view_phone_info).setVisibility(View.GONE);
        }

        // The tags are set here, before the watchers are attached below. userNameInput.setText
        // fires textWatcher, which unboxes both tags.
        if (userInfo.openCellPhone) {
        	phoneOpenValue.setText(R.string.settings_value_allow);
        	phoneOpenValue.setTag(true);
        }
        else {
        	phoneOpenValue.setText(R.string.settings_value_not_allow);
        	phoneOpenValue.setTag(false);
        }
        
        if (userInfo.chattAllow) {
        	chattInviteValue.setText(R.string.settings_value_allow);
        	chattInviteValue.setTag(true);
        }
        else {
        	chattInviteValue.setText(R.string.settings_value_not_allow);
        	chattInviteValue.setTag(false);
        }
        
        // Hides the invite section but leaves its tag set, so the change check and buildUserInfo
        // still read it.
        if (!AppConfig.DeviceInfo.isTypeThreeEnabled()) {
        	ViewFinder.findChildView(view, R.id.chatt_section_layout).setVisibility(View.GONE);
        	inviteLayoutBtn.setVisibility(View.GONE);
        }
        
        realNameText.setText(AppConfig.DeviceInfo.getNickname());
        deptNameText.setText(userInfo.deptName);
        
    	// The country code is passed to formatNumber on Lollipop and above.
    	String locale = Locale.getDefault().getCountry();
    	if (AppConfig.UserSettings.isLocationEnabled()) {
    		// Limits the email to 320 bytes in UTF-8. The name filter below allows 60 bytes, so 20
    		// three-byte characters fill it.
    		emailInput.setFilters(new InputFilter [] {new AppUtils.ByteLengthFilter(320, "UTF-8")});
    		emailInput.setText(userInfo.email);
    		emailInfoView.setVisibility(View.VISIBLE);
    		emailInput.addTextChangedListener(textWatcher);
    	}
    	else {
    		emailInfoView.setVisibility(View.GONE);
    	}
    	userNameInput.setFilters(new InputFilter [] {new AppUtils.ByteLengthFilter(60, "UTF-8")});
		userNameInput.addTextChangedListener(textWatcher);
		// Set after the watcher is attached, so the button state is evaluated once with the
		// initial name.
		userNameInput.setText(userInfo.name);

		// Attached before setText, so the initial number is formatted by the watcher as well.
		cellNumberInput.addTextChangedListener(phoneTextWatcher);
		if (!TextUtils.isEmpty(userInfo.cellPhone)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				cellNumberInput.setText(PhoneNumberUtils.formatNumber(userInfo.cellPhone, locale));
			}
			else {
				cellNumberInput.setText(PhoneNumberUtils.formatNumber(userInfo.cellPhone));
			}
		}


		// Shows the full image URL resolved by ServerApis.resolveUrl, not thumbUrl.
		String thumbUrl = ServerApis.resolveUrl(userInfo.imageUrl);
		ImageLoader.displayUserThumbOnError(glideManager, thumbUrl, userPhotoImage);

        // These flags are read after the initial texts are set; the only effect here is disabling
        // the inputs.
        nameEditable = AppConfig.UserSettings.isHapticEnabled();
        phoneEditable = AppConfig.UserSettings.isTypingIndicatorEnabled();
		if (!nameEditable) userNameInput.setEnabled(false);
		if (!phoneEditable) cellNumberInput.setEnabled(false);

		// On success with a non-empty email, the server email becomes serverEmail and fills the
		// input, which fires textWatcher. On failure, a dialog is shown whose click dismisses it
		// and reports onCancel to the listener.
		if (AppConfig.UserSettings.isLocationEnabled()) {
			ServerApis.fetchUserProfile(activity, 0, userId, new UploadCallback() {
				@Override
				public void onSuccess(int requestTask, String url, ResponseBase resposne) {
					UserResponse userProfileResponse = (UserResponse)resposne;
					if (!resposne.isFailed() && !TextUtils.isEmpty(userProfileResponse.user.email)) {
						serverEmail = userProfileResponse.user.email;
						emailInput.setText(userProfileResponse.user.email);
					}
				}

				@Override
				public void onFailure(int requestTask, int requestStatus, ErrorResponse error) {
					try {
						DialogHelper.create(activity, 0xFF000000L, error.message, new DialogHelper.DialogClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int buttonId) {
								dismissAndCancel(dialog, buttonId);
							}
						}).show();
					}
					catch (Exception e) {
						Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
					}
				}

				private void dismissAndCancel(DialogInterface dialog, int buttonId) {
					dialog.dismiss();
					if (listener!=null) listener.onCancel(MyProfileFragment.this);
				}

				@Override
				public void onStart(int requestTask, String url) {

				}

				@Override
				public ResponseBase parseResponse(int requestTask, String url, String contents) {
					// Parses the reply by calling parse on a new UserResponse.
					return (new UserResponse()).parse(contents);
				}
			});
		}

        return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Starts with the keyboard hidden and resizes the window when the keyboard opens.
        activity = getActivity();
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		preferences = SettingsStore.getInstance(activity);
		userDbHelper = ChatConnection.getInstance(activity);
		glideManager = ImageLoader.requestManagerFor(this);
		// userInfo is loaded here, so onCreateView depends on onCreate having run first and on
		// getUserInfo returning a non-null profile.
		userInfo = contentManager.getUserInfo(userId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the name and phone watchers from their inputs.
		userNameInput.removeTextChangedListener(textWatcher);
		cellNumberInput.removeTextChangedListener(phoneTextWatcher);
	}

	@Override 
	public void onPause() {
		super.onPause();
    	if (Logger.enabled) Logger.info(TAG, "onPause - Fragment Chatt");
	}

	@Override 
	public void onResume() {
		super.onResume();
    	if (Logger.enabled) Logger.info(TAG, "onResume - Fragment Chatt");
	}
}
