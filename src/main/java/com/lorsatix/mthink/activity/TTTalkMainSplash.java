/*
 * Splash and login screen. On create it refuses rooted devices and shows any auth error passed in
 * the launch intent. It then opens the local chat store and chat connection, and either shows a
 * login dialog when no credentials are stored or starts a sync straight away. A login from the
 * dialog may first resolve server hosts through DNS SRV lookups; it then sends an encoded login
 * whose reply SplashCallback handles, while the agreement and error helpers in this package work
 * on the package-private fields here. A finished sync triggers a badge count fetch and then opens
 * the main screen, unless a back press has set exiting.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.settings.DefaultSettings;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import app.settings.AppConfig;
import chat.ChatRepository;
import app.dialog.DialogHelper;
import app.dialog.LoginDialog;
import app.dialog.PopupDialogs;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.settings2.ScreenNavigator;
import app.settings2.SettingsStore;
import app.profile.ActivityLifecycleManager;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.ResponseLogin;
import app.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class TTTalkMainSplash extends Activity {
	// [[START] Extras key
	public static String LAUNCH_ERROR_EXTRA = "splash_launch_error";
	// [[END] Extras key

	protected View loadingLayout = null;
	/**
	 * Shown while a login request runs; canCancelLogin requires it to be VISIBLE before it ignores
	 * a back press.
	 */
	protected View progressLayout = null;
	/**
	 * Set to GONE in every path that changes it, including both branches of setLoginFormVisible.
	 */
	protected View bottomLayout = null;

	private TextView findPasswdButton = null;
	private ImageView logoView = null;

	/**
	 * Set in onCreate; SplashCallback uses it to inflate the agreement panel.
	 */
	LayoutInflater inflater = null;
	/**
	 * Terms panel while it is attached to the root layout; AgreeClickListener animates it and
	 * AgreeAnimationListener removes it.
	 */
	View agreementView = null;

	/**
	 * The login dialog while it exists. dismissListener resets it to null, which lets
	 * setLoginFormVisible create a fresh one.
	 */
	protected LoginDialog dialog = null;
	/**
	 * Latest login request; canCancelLogin checks whether it is still running.
	 */
	HttpRequests.HttpTaskAsync currentRequest = null;
	/**
	 * Typed user id, set in onLogin and reused for every retry, the forced login and the
	 * id/password comparison in openMainScreen.
	 */
	protected String userName = null;
	protected String password = null;
	SettingsStore settings = null;
	ChatConnection chatService = null;

	/**
	 * Starts from device info, is replaced by the server's userId after a successful login, and is
	 * sent with the badge count request.
	 */
	String userId = AppConfig.DeviceInfo.getEmail();
	/**
	 * Sent as the consent flag with each login request; AgreeClickListener refuses to continue
	 * while it is false.
	 */
	protected boolean requiredTermsAgreed = true;
	protected String deviceToken = null;
	/**
	 * Set after a back press lets the activity close; loadNoticeUnreadCount and openMainScreen
	 * return early once it is true.
	 */
	public boolean exiting = false;

	/**
	 * Set in onCreate from the package name and passed as isHit to createLoginRequest.
	 */
	boolean isHitBuild = false;

	View.OnClickListener findPasswdClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_find_passwd) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The value from getAppToken serves as the URL prefix, with the find-password page
				// path appended, and the result opens through ACTION_VIEW.
				intent.setData(Uri.parse(AppConfig.DeviceInfo.getAppToken() + "/web/#/findPasswd"));
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forces light mode for AppCompat components before the layout is inflated.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

		this.setContentView(R.layout.splash_activity);
		// On a rooted device only this dialog is shown and the rest of setup is skipped; clicking
		// the dialog finishes the activity.
		if (AppUtils.isRooted(this)) {
			DialogHelper.create(this, 4278190080L, "This device is Rooted. It is not available.", new DialogHelper.DialogClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			}).show();
			return;
		}

		NotificationController.getInstance(this).resetBadgeCount(this);

		// 인증 오류로 다시 시작된 경우 안내 메시지를 표시한다.
		final int launchError = this.getIntent().getIntExtra(LAUNCH_ERROR_EXTRA, 0);
		ActivityLifecycleManager lifecycleManager = ActivityLifecycleManager.getInstance();
		// For these two launch error codes, other tasks are killed, the matching message appears
		// after 200 ms and the stored app state is reset. Any other value, including the default
		// 0, only clears pending lifecycle state.
		if (launchError == 40104 ||
				launchError == 40108) {
			lifecycleManager.killAllTasks();
			TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (launchError == 40104) {
						DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_network_device_token_invalid, null)
								.show();
					} else {
						DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_network_device_other_login, null)
								.show();
					}
				}
			}, 200L);
			AppConfig.DeviceInfo.resetAppState();
		} else {
			lifecycleManager.clearPending();
		}

		inflater = LayoutInflater.from(this);

		settings = SettingsStore.getInstance(this);
		ChatRepository repository = ChatRepository.getInstance(this);
		repository.open();
		repository.prepare();

		chatService = ChatConnection.getInstance(this);
		chatService.init();
		// dataCallback stays registered until onDestroy removes it; its onLoaded and onError
		// decide what happens after a sync.
		chatService.addListener(dataCallback);

		loadingLayout = ViewFinder.findActivityView(this, R.id.layout_loading_state);

		progressLayout = ViewFinder.findActivityView(this, R.id.layout_login_progress);
		bottomLayout = ViewFinder.findActivityView(this, R.id.layout_login_bottom);
		bottomLayout.setVisibility(View.GONE);

		findPasswdButton = (TextView) ViewFinder.findActivityView(this, R.id.btn_find_passwd);
		findPasswdButton.setOnClickListener(this.findPasswdClickListener);
		isHitBuild = getPackageName().equals("com.lorsatix.mthink.hit");

		// Without stored credentials the loading views are hidden and the login dialog is shown.
		// Otherwise sync starts right away, and the dialog appears only if an error reopens the
		// form.
		if (!AppConfig.DeviceInfo.hasCredentials()) {
			TTTalkApplication.AppSettingsProvider.getAppSettings().getTitle();

			loadingLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.INVISIBLE);
			bottomLayout.setVisibility(View.GONE);
			showDefaultLoginDialog(this);
			TTTalkApplication.appSettings.canOpenMessages(this);
		} else {
			bottomLayout.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.GONE);
			chatService.startSync(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering stops the shared ChatConnection instance from calling back into a
			// destroyed activity; any exception during cleanup is only logged.
			if (chatService != null && dataCallback != null) {
				chatService.removeListener(dataCallback);
			}
			if (dialog != null) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Logger.error("TTTalkMainSplash", "onDestory - Execption=" + e.getMessage(), e);
		}
	}

	public void bindAgreementText(View _dialog, Button button, String appLabel) {

		TextView textView = (TextView) ViewFinder.findChildView(_dialog, R.id.agree_description_text);

		textView.setText(appLabel);
	}

	/**
	 * Receives replies for every request that createLoginRequest sends, both normal and forced.
	 */
	protected UploadCallback loginCallback = new SplashCallback(this);

	/**
	 * Handles the terms-agreement request sent by AgreeAnimationListener. A successful reply sends
	 * the login with the stored credentials, and a failed one shows its message and reopens the
	 * form.
	 */
	final UploadCallback httpCallback = new UploadCallback() {
		@Override
		public void onStart(int code, String url) {
		}

		@Override
		public ResponseBase parseResponse(int responseCode, String url, String body) {
			Logger.debug("TTTalkMainSplash", "onHttpSendResponse : " + body);
			ResponseBase responseBase = ResponseBase.create(ResponseLogin.class, body);
			return responseBase;
		}

		@Override
		public void onFailure(int code, int responseCode, final ErrorResponse errorResponse) {
			// Runs on the UI thread 450 ms later. When the message is empty, only the form returns
			// and no dialog is shown.
			progressLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					setLoginFormVisible(true);
					if (!TextUtils.isEmpty(errorResponse.message)) {
						DialogHelper.create(TTTalkMainSplash.this, 4278190080L, errorResponse.message, null).show();
					}
				}
			}, 450L);
		}

		@Override
		public void onSuccess(int callbackCode, String parseUrl, ResponseBase responsebase) {
			ResponseLogin login = (ResponseLogin) responsebase;
			if (!login.isFailed()) {
				currentRequest = createLoginRequest(isHitBuild, false, userName, password, requiredTermsAgreed, deviceToken);
			} else if (!TextUtils.isEmpty(login.msg)) {
				Dialog dialog = DialogHelper.create(TTTalkMainSplash.this,
						4278190080L,
						login.msg,
						null);
				dialog.show();
				setLoginFormVisible(true);
			}
		}
	};

	/**
	 * Encodes the activity's userName and password fields; the passed id and pw stay in use only
	 * where encoding throws. It sends a login with code 0, or a forced login with code 2 when
	 * forceLogin is set, and both report to loginCallback.
	 */
	final HttpRequests.HttpTaskAsync createLoginRequest(boolean isHit, boolean forceLogin, String id, String pw, boolean isAgree, String token) {

		try {
			id = AppUtils.encode(userName);
			pw = AppUtils.encode(password);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (isHit) {
			if (forceLogin) {
				return ServerApis.loginAesForce(this, 2, id, pw, isAgree, token, loginCallback);
			} else {
				return ServerApis.loginAes(this, 0, id, pw, isAgree, token, loginCallback);
			}
		} else {
			if (forceLogin) {
				return ServerApis.loginAesForce(this, 2, id, pw, isAgree, token, loginCallback);
			} else {
				return ServerApis.loginAes(this, 0, id, pw, isAgree, token, loginCallback);
			}
		}
	}

	/**
	 * Called when the user submits the login dialog; it saves the credentials, then either asks
	 * for phone permission or resolves servers and logs in.
	 */
	protected LoginDialog.LoginListener loginListener = new LoginDialog.LoginListener() {
		@Override
		public void onLogin(final DialogInterface dialog, String id, final String password) {
			userName = id;
			TTTalkMainSplash.this.password = password;

			// 9774d56d682e549c: duplicate ANDROID_ID shared by some devices
			if ("9774d56d682e549c".equals(Settings.Secure.getString(getContentResolver(), "android_id"))
					&& Build.VERSION.SDK_INT >= 23
					&& !Permissions.isGranted(TTTalkMainSplash.this, Manifest.permission.READ_PHONE_STATE)) {
				// This branch sends no login. The user is told why the permission is needed and
				// the request runs, then must submit the dialog again because both permission
				// handlers below do nothing.
				DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.permission_info_phone_state, new DialogHelper.DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog_s, int which) {
						dialog_s.dismiss();

						String[] PERMISSIONS = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG};

						Permissions.Options permissionOptions = new Permissions.Options();
						String content = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_phone_state));
						permissionOptions.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
						permissionOptions.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
						permissionOptions.setSettingsDialogMessage(content);

						Permissions.check(TTTalkMainSplash.this,
								PERMISSIONS,
								null,
								permissionOptions,
								new PermissionHandler() {
									@Override
									public void onDenied(Context context, ArrayList<String> deniedList) {

									}

									@Override
									public void onGranted() {
									}
								});
					}
				}).show();
			} else {
				final ScreenNavigator navigator = TTTalkApplication.AppSettingsProvider.getAppSettings();
				// When option 2 is allowed, the web and MQTT hosts come from SRV records of the
				// email domain in the user id.
				boolean hasServerDomain = navigator.isOptionAllowed(2);
				if (hasServerDomain) {
					int pos = id.indexOf("@");
					if (pos <= 0) {
						DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_dns_user_id_format, null).show();
					} else {
						final String domain = id.substring(pos + 1);
						AppUtils.executeTask(new AsyncTask<Void, Void, Integer>() {
							@Override
							protected Integer doInBackground(Void... params) {
								try {
									// 33 = SRV record type
									Lookup httpClient = new Lookup("_mthink-web._tcp." + domain, 33);
									// Lookup.run returns null when nothing is found, so both
									// lookups must succeed; only the first record of each is used.
									Record[] httpLookups = httpClient.run();
									Lookup mqttbase = new Lookup("_mthink-mqtt._tcp." + domain, 33);
									Record[] mqttLookups = mqttbase.run();
									if (httpLookups != null && mqttLookups != null) {
										SRVRecord httpInfo = (SRVRecord) httpLookups[0];
										SRVRecord tcpInfo = (SRVRecord) mqttLookups[0];
										String httpHost = httpInfo.getTarget().toString();
										String mqttHost = tcpInfo.getTarget().toString();
										String httpBase = String.format("%s://%s", new Object[]{"https", httpHost.substring(0, httpHost.lastIndexOf("."))});
										navigator.setTabTitle(httpBase);
										navigator.setCount(httpInfo.getPort());
										String mqttBase = String.format("%s://%s:%d", new Object[]{"tcp", mqttHost.substring(0, mqttHost.lastIndexOf(".")), tcpInfo.getPort()});
										navigator.addName(mqttBase);

										return 0;
									} else {
										return -1;
									}
								} catch (Exception e) {
									Logger.error("TTTalkMainSplash", "onLoginSubmit - Exception=" + e.getMessage(), e);
								}
								// Any exception is logged and reported as -1, like a failed
								// lookup, which leads to the server-not-found dialog.
								return -1;
							}

							@Override
							protected void onPostExecute(Integer errorCode) {
								// onPostExecute runs after the background lookup; if the activity
								// is already finishing, nothing is shown or sent.
								if (isFinishing()) {
									return;
								}
								if (errorCode == 0) {
									setLoginFormVisible(false);
									// This dialog is the login dialog passed to onLogin, so the
									// form closes only after the servers resolve.
									dialog.dismiss();
									currentRequest = createLoginRequest(isHitBuild, false, userName, TTTalkMainSplash.this.password, requiredTermsAgreed, deviceToken);
								} else {
									DialogHelper.create(TTTalkMainSplash.this, 4278190080L, R.string.error_dns_server_url_notfound, null).show();
								}
							}
						}, new Void[0]);
					}
				} else {
					// Without the DNS option the login dialog closes and the login is sent at
					// once.
					setLoginFormVisible(false);
					dialog.dismiss();
					currentRequest = createLoginRequest(isHitBuild, false, userName, TTTalkMainSplash.this.password, requiredTermsAgreed, deviceToken);
				}
			}
		}
	};

	/**
	 * Only onLoaded and onError act on sync results; the other callbacks do nothing on this
	 * screen.
	 */
	private final ChatConnection.ChatListener dataCallback = new ChatConnection.ChatListener() {
		@Override
		public void onUsers(BackgroundTask.TaskExecutor execution, TTTalkContent.UserInfo[] users) {
		}

		@Override
		public void onGroups(BackgroundTask.TaskExecutor execution, TTTalkContent.GroupInfo[] groups) {
		}

		@Override
		public void onChannels(BackgroundTask.TaskExecutor execution, TTTalkContent.Channel[] chatInfo) {
		}

		@Override
		public void onText(BackgroundTask.TaskExecutor execution, String text) {
		}

		@Override
		public void onReset(BackgroundTask.TaskExecutor execution) {
		}

		@Override
		public void onComplete(BackgroundTask.TaskExecutor execution) {
		}

		@Override
		public void onCancel(BackgroundTask.TaskExecutor execution) {
		}

		@Override
		public void onReady(BackgroundTask.TaskExecutor execution) {
		}

		@Override
		public void onRefresh(BackgroundTask.TaskExecutor execution) {
		}

		@Override
		public void onCountChanged(int count) {
		}

		@Override
		public void onTotalChanged(int count) {
		}

		@Override
		public void onRoomJoined(BackgroundTask.TaskExecutor execution, TTTalkContent.ChatRoom newRoom) {
		}

		@Override
		public void onStringResult(BackgroundTask.TaskExecutor execution, String str) {

		}

		@Override
		public void onPollResult(BackgroundTask.TaskExecutor execution, TTTalkContent.Poll pollInfo) {

		}

		@Override
		public void onRoomCreated(BackgroundTask.TaskExecutor execution, TTTalkContent.ChatRoom newRoom) {
		}

		@Override
		public void onRoomLeft(BackgroundTask.TaskExecutor execution, TTTalkContent.ChatRoom leftRoom) {
		}

		@Override
		public void onRoomUpdated(BackgroundTask.TaskExecutor execution, String roomId, boolean isUpdated, int usersCount) {
		}

		@Override
		public void onFeedItemsLoaded(BackgroundTask.TaskExecutor execution, String roomId, TTTalkContent.FeedItem[] feedItems) {
		}

		@Override
		public void onFeedRemoved(BackgroundTask.TaskExecutor execution, TTTalkContent.FeedItem item) {
		}

		@Override
		public void onFeedPost(BackgroundTask.TaskExecutor execution, String roomId, ServerApis.FeedPost postInfo) {
		}

		@Override
		public void onFeedItemUpdated(BackgroundTask.TaskExecutor execution, TTTalkContent.FeedItem updatedItem) {
		}

		@Override
		public void onSyncComplete(BackgroundTask.TaskExecutor execution) {
		}

		@Override
		public void onFeedItem(BackgroundTask.TaskExecutor execution, String roomId, TTTalkContent.FeedItem newItem) {

		}

		@Override
		public void onFeedItems(BackgroundTask.TaskExecutor execution, String roomId, TTTalkContent.FeedItem[] feedItems) {

		}

		@Override
		public void onRoomInfo(BackgroundTask.TaskExecutor execution, String roomStr) {
		}

		@Override
		public void onMenus(BackgroundTask.TaskExecutor execution, TTTalkContent.ExtendMenu[] menus) {
		}

		@Override
		public void onSetting(BackgroundTask.TaskExecutor execution, int status, String message, boolean completed) {
		}

		@Override
		public void onMessageStatus(BackgroundTask.TaskExecutor execution, int status, String message, long time, int count) {
		}

		@Override
		public void onErrorMessage(BackgroundTask.TaskExecutor execution, String errorMessage) {
		}

		@Override
		public void onStatusChanged(String status, boolean statusFlag) {
		}

		@Override
		public void onListLoaded(BackgroundTask.TaskExecutor execution, TTTalkContent.ListItem[] list) {
		}

		@Override
		public void onPollUpdated(BackgroundTask.TaskExecutor execution, TTTalkContent.Poll pollInfo) {
		}

		@Override
		public void onPollCreated(BackgroundTask.TaskExecutor execution, TTTalkContent.Poll pollInfo) {

		}

		@Override
		public void onProgress(BackgroundTask.TaskExecutor execution, int progress) {

		}

		@Override
		public void onLoaded(int listCount) {
			// An empty list after sync shows the empty-cache error, and the activity finishes once
			// that dialog is dismissed.
			if (listCount == 0) {
				Dialog errorDialog = DialogHelper.create(TTTalkMainSplash.this,
						4278190080L,
						R.string.error_empty_user_cache,
						new DialogHelper.DialogClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				errorDialog.show();
				errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				return;
			}
			loadNoticeUnreadCount();
		}

		@Override
		public void onError(ErrorResponse error) {
			// These codes show a link dialog whose button closes the splash screen, the same as in
			// LoginErrorRunnable.
			if (error.code == 40106) {
				PopupDialogs.showLinkDialog(TTTalkMainSplash.this, error, new DialogHelper.DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else if (error.code == 40123 || error.code == 40122) {
				PopupDialogs.showLinkDialog(TTTalkMainSplash.this, error, new DialogHelper.DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			} else {
				// When the stored cache time equals the fixed value compared below, the error
				// dialog closes the activity on dismiss. Any other cache time continues to the
				// badge fetch and the main screen.
				String serverCacheTime = settings.getLastCacheTime();

				if (serverCacheTime.equals("19700101000000")) {
					String message = error.message;
					if (TextUtils.isEmpty(message)) {
						message = getResources().getString(R.string.error_empty_user_cache);
					}
					Dialog errorDialog = DialogHelper.create(TTTalkMainSplash.this,
							4278190080L,
							message,
							new DialogHelper.DialogClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					errorDialog.show();
					errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					return;
				}
				loadNoticeUnreadCount();
			}
		}
	};

	/**
	 * Fetches notice and poll badge counts and then opens the main screen whether the request
	 * succeeds or fails.
	 */
	private void loadNoticeUnreadCount() {
		if (exiting) {
			return;
		}

		ServerApis.fetchBadgeCount(this, 0, userId, new UploadCallback() {
			@Override
			public void onStart(int responseCode, String url) {

			}

			@Override
			public ResponseBase parseResponse(int responseCode, String url, String body) {
				try {
					JSONObject object = new JSONObject(body);
					// Missing keys count as 0. The notice count goes to setFollowCount and the
					// poll count to setLikeCount, and null is returned because no response object
					// is used.
					int unreadCount = object.optInt("notice", 0);
					int newsCount = object.optInt("poll", 0);
					AppConfig.BadgeCounter counter = AppConfig.BadgeCounter.getInstance();
					counter.setFollowCount(unreadCount);
					counter.setLikeCount(newsCount);
				} catch (Exception e) {
					Logger.error("TTTalkMainSplash", "getNoticeUneradCount - Exception=" + e.getMessage(), e);
				}
				return null;
			}

			@Override
			public void onFailure(int responseCode, int errorCode, ErrorResponse error) {
				openMainScreen();
			}

			@Override
			public void onSuccess(int responseCode, String url, ResponseBase resData) {
				openMainScreen();
			}
		});
	}

	/**
	 * exiting is checked before posting and again after the 300 ms delay, so a back press during
	 * the wait still stops navigation.
	 */
	private void openMainScreen() {
		if (exiting) {
			return;
		}

		TTTalkApplication.UiThreadPoster.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (exiting) {
					return;
				}

				// When canOpenMessages returns false, nothing is started and the splash stays
				// open.
				if (!TTTalkApplication.appSettings.canOpenMessages(TTTalkMainSplash.this)) {
					return;
				}

				// Starts either the notice category screen or the navigator's settings intent,
				// falling back to DefaultSettings when the navigator returns null.
				if (AppConfig.DeviceInfo.isTypeFourEnabled()) {
					NoticeActivity.openCategory(TTTalkMainSplash.this);
				} else {
					ScreenNavigator navigator = TTTalkApplication.AppSettingsProvider.getAppSettings();
					Intent intent = navigator.createSettingsIntent(TTTalkMainSplash.this);
					if (intent == null) {
						intent = new DefaultSettings().createSettingsIntent(TTTalkMainSplash.this);
					}
					// Flags the main screen when the typed password equals the user id, for
					// example id "user1" with password "user1". After an auto-login both fields
					// are still null, so no flag is set.
					if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && userName.equals(password)) {
						intent.putExtra("MAIN_EXTRA_EQUAL_ID_PW", true);
					}
					startActivity(intent);
				}

				// Removes the transition animation and finishes the splash so that it is not left
				// behind the new screen.
				overridePendingTransition(0, 0);
				finish();
			}
		}, 300L);
	}

	/**
	 * true restores the login dialog unless one is already showing; false switches to the progress
	 * view used while a request runs.
	 */
	final void setLoginFormVisible(boolean visible) {
		if (visible) {
			progressLayout.setVisibility(View.INVISIBLE);
			if (dialog == null || !dialog.isShowing()) {
				showLoginDialog(this, userName, password);
				bottomLayout.setVisibility(View.GONE);
			}
		} else {
			bottomLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.VISIBLE);
		}
	}

	protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	};

	protected DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			TTTalkMainSplash.this.dialog = null;
		}
	};

	public void showLoginDialog(Context context, String id, String password) {
		dialog = LoginDialog.create(context, loginListener);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the activity, such as the
		// find-password button.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		// Cancelling the dialog finishes the activity, while any dismissal only clears the dialog
		// field.
		dialog.setOnCancelListener(cancelListener);
		dialog.setOnDismissListener(dismissListener);
		if (!TextUtils.isEmpty(id)) {
			dialog.setId(id);
		}
		if (!TextUtils.isEmpty(password)) {
			dialog.setPassword(password);
		}
		dialog.show();
	}

	public void showDefaultLoginDialog(Context context) {
		showLoginDialog(context, null, null);
	}

	/**
	 * True while the progress view is visible and the last login request is still running; a back
	 * press is then ignored.
	 */
	private boolean canCancelLogin() {
		return progressLayout.getVisibility() == View.VISIBLE && TaskUtils.isRunning(currentRequest);
	}

	@Override
	public void onBackPressed() {
		if (Logger.DEBUG) {
			Logger.debug("TTTalkMainSplash", "onBackPressed - pressed back");
		}
		if (canCancelLogin()) {
			return;
		}
		super.onBackPressed();
		// Set after super.onBackPressed, so a pending badge fetch or delayed main-screen launch
		// stops.
		exiting = true;
	}

	/**
	 * Sends a forced login (code 2) through createLoginRequest with the stored credentials and
	 * consent flag.
	 */
	protected HttpRequests.HttpTaskAsync loginWithUserId(String userId) {
		return createLoginRequest(false, true, userId, password, requiredTermsAgreed, deviceToken);
	}
}
