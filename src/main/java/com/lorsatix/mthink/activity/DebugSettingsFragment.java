/*
 * Builds a settings screen that shows the app version, lets the user start or stop file logging,
 * sends the collected log file through an email chooser, and checks or re-registers the push
 * token. onCreateView inflates the layout and wires every button to one shared click listener. It
 * sets the title and debug panel from Logger.debugEnabled first, then LogConfig.enabled, so the
 * second flag can only reveal the panel. The logging toggle flips several static Logger flags
 * together with the shared file logger, so the state set here affects logging across the process.
 * Token checks compare the push id stored in SettingsStore with the one FirebaseInstanceId
 * returns, and a resend uploads the token through ServerApis and stores it on success.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import app.settings.AppConfig;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.LogConfig;
import debug.Logger;
import app.settings2.SettingsStore;
import com.google.firebase.iid.InstanceIdResult;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class DebugSettingsFragment extends ChatBaseFragment {
	/**
	 * Notified when the title's left button is tapped; while null, that tap does nothing.
	 */
	private CloseListener listener = null;

	private Activity activity = null;
	private View titleLayout = null;
	private View titleBackground = null;
	private View debugLayout = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;

	private TextView versionText = null;
	private TextView stateText = null;

	private Button actionButton = null;
	private Button sendButton = null;

	/**
	 * Loading dialog shown while the token upload runs; every upload callback path dismisses it.
	 */
	private BaseDialog progressDialog = null;

	/**
	 * Shared file logger whose isStarted state decides the button labels and how the action and
	 * send buttons behave.
	 */
	private Logger.DebugFileLogger  debugLogger = Logger.getFileLogger();

	/**
	 * Assigned in onCreateView, so the click handlers and the upload callback rely on the view
	 * having been created first.
	 */
	private SettingsStore preferences = null;

	public DebugSettingsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached host activity, used later by the logging and send handlers for the log file path,
		// dialogs and starting the logger.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_debug_fragment, container, false);
		// The user cannot cancel the loading dialog, so it stays up until an upload callback
		// dismisses it.
		progressDialog = LoadingDialogFactory.create(getActivity());
		progressDialog.setCancelable(false);
		preferences = SettingsStore.getInstance(getActivity());

		titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
		titleLayout.setVisibility(View.VISIBLE);
		titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
		titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);

		debugLayout = ViewFinder.findChildView(view, R.id.debug_layout);

		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(clickListener);

		// The title and debug panel follow Logger.debugEnabled first; the LogConfig check below
		// can only turn the panel on, never hide it.
		if (Logger.debugEnabled) {
			titleText.setText("Debug Mode");
			debugLayout.setVisibility(View.VISIBLE);
		} else {
			titleText.setText(R.string.settings_etc_program);
			debugLayout.setVisibility(View.GONE);
		}

		if (LogConfig.enabled) {
			titleText.setText("Debug Mode");
			debugLayout.setVisibility(View.VISIBLE);
		}

		// The push section is shown whatever the debug flags are.
		View pushView = ViewFinder.findChildView(view, R.id.debug_push_layout);
		pushView.setVisibility(View.VISIBLE);
		Button pushCheckButton = (Button)ViewFinder.findChildView(pushView, R.id.debug_push_action_check);
		Button pushSendButton = (Button)ViewFinder.findChildView(pushView, R.id.debug_push_action_resend);
		pushCheckButton.setOnClickListener(clickListener);
		pushSendButton.setOnClickListener(clickListener);

		versionText = (TextView)ViewFinder.findChildView(view, R.id.version_text);
		versionText.setText(AppConfig.DeviceInfo.getVersionName());
		stateText = (TextView)ViewFinder.findChildView(view, R.id.debug_state_text);
		actionButton = (Button)ViewFinder.findChildView(view, R.id.debug_action_button);
		sendButton = (Button)ViewFinder.findChildView(view, R.id.debug_send_button);

		actionButton.setOnClickListener(clickListener);
		sendButton.setOnClickListener(clickListener);

		// Labels reflect the logger's current state, since logging can already be running when the
		// screen is opened again.
		if (debugLogger.isStarted()) {
			stateText.setText(R.string.debug_state_started);
			actionButton.setText(R.string.debug_action_stop);
		} else {
			stateText.setText(R.string.debug_state_stopped);
			actionButton.setText(R.string.debug_action_start);
		}

		// With LogConfig enabled the start/stop toggle is hidden, and the send button reads a
		// fixed file in external storage instead of the logger's file.
		if (LogConfig.enabled) {
			actionButton.setVisibility(View.GONE);
		}
		sendButton.setText(R.string.debug_action_send);

		return view;
	}

	public static DebugSettingsFragment newInstance() {
		return new DebugSettingsFragment();
	}

	/**
	 * Uploads the token for the device's email and saves it as the push id only when the response
	 * reports success, so a later check compares against the last token that registered
	 * successfully. The caller must show progressDialog first, because each callback dismisses it.
	 */
	private void registerToken(final String token) {
		UploadCallback callback = new UploadCallback() {
			@Override
			public void onStart(int requestCode, String apiName) {
			}

			@Override
			public void onSuccess(int requestCode, String apiName, ResponseBase responseBase) {
				progressDialog.dismiss();
				// The cast holds because parseResponse below always builds a StatusResponse.
				StatusResponse response = (StatusResponse)responseBase;
				if (response.isSuccess()) {
					// The token is written through an editor and then committed, so a later check
					// reads the new value.
					SharedPreferences.Editor editor = preferences.edit();
					preferences.setGcmPushId(editor, token);
					preferences.commitEditor(editor);

					DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_registration_successful, null).show();
				} else {
					DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_registration_fail, null).show();
				}
			}

			@Override
			public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
				progressDialog.dismiss();
				// Example: status 500 with error message "x" gives the fail text followed by ",
				// httpCode = 500, errMessage = x"; an empty message leaves out the errMessage
				// part.
				String message = getResources().getString(R.string.info_fcm_registration_fail) + ", httpCode = " + statusCode;
				if (!TextUtils.isEmpty(error.message)) {
					message += ", errMessage = " + error.message;
				}
				DialogHelper.create(getActivity(), 0xFF000000L, message, null).show();
			}

			@Override
			public ResponseBase parseResponse(int requestCode, String apiName, String content) {
				return ResponseBase.create(StatusResponse.class, content);
			}
		};
		ServerApis.registerDeviceToken(getActivity(), 0, AppConfig.DeviceInfo.getEmail(), token, callback);
	}

	/**
	 * Single handler for every button on the screen, dispatched by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			final int id = view.getId();
			if (id == R.id.title_left_button) {
				if (listener != null) {
					listener.onClose(DebugSettingsFragment.this);
				}
			} else if (id == R.id.debug_push_action_resend) {
				// Fetches the current instance id asynchronously; a failed fetch is only logged,
				// while a successful one shows the loading dialog and then uploads the token.
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(Task<InstanceIdResult> task) {
								if (!task.isSuccessful()) {
									Logger.error("TTTalkFragment", "getInstanceId failed", task.getException());
									return;
								}

								String token = task.getResult().getToken();
								Logger.debug("TTTalkFragment", "token isSuccessful");
								if (task.isSuccessful()) {
									progressDialog.show();
									registerToken(token);
								} else {
									GoogleApiAvailability services = GoogleApiAvailability.getInstance();
									int resultCode = services.isGooglePlayServicesAvailable(getActivity());
									if (services.isUserResolvableError(resultCode)) {
										services.getErrorDialog(getActivity(), resultCode, 1000).show();
									}
								}
							}
						});
			} else if (id == R.id.debug_push_action_check) {
				// A Play services problem the user can resolve ends the check here with the
				// system's error dialog.
				GoogleApiAvailability services = GoogleApiAvailability.getInstance();
				int resultCode = services.isGooglePlayServicesAvailable(getActivity());
				if (services.isUserResolvableError(resultCode)) {
					services.getErrorDialog(getActivity(), resultCode, 1000).show();
					return;
				}

				// Without a stored push id there is nothing to compare against, so the check ends
				// with an informational dialog.
				final String savedToken = preferences.getGcmPushId();
				if (TextUtils.isEmpty(savedToken)) {
					DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_not_save, null).show();
					return;
				}

				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(Task<InstanceIdResult> task) {
								// A failed fetch falls back to the Play services check; an error
								// the user cannot resolve ends the check without any dialog.
								if (!task.isSuccessful()) {
									GoogleApiAvailability services = GoogleApiAvailability.getInstance();
									int resultCode = services.isGooglePlayServicesAvailable(getActivity());
									if (services.isUserResolvableError(resultCode)) {
										services.getErrorDialog(getActivity(), resultCode, 1000).show();
									}
									return;
								}
								String token = task.getResult().getToken();
								// The stored id is the one last registered successfully, so a
								// different current token is reported to the user instead of the
								// all-clear message.
								if (!savedToken.equals(token)) {
									DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_different_token, null).show();
									return;
								}
								DialogHelper.create(getActivity(), 0xFF000000L, R.string.info_fcm_no_problems, null).show();
							}
						});


			} else if (id == R.id.debug_action_button) {
				// Stopping resets the labels, clears four Logger flags, deletes any existing log
				// file and then stops the file logger.
				if (debugLogger.isStarted()) {
					stateText.setText(R.string.debug_state_stopped);
					actionButton.setText(R.string.debug_action_start);
					Logger.consoleEnabled = false;
					Logger.debugEnabled = false;
					Logger.fileLogging = false;
					Logger.networkEnabled = false;

					File file = new File(debugLogger.resolveLogFile(activity), "thingthingtalk_debug.log");
					if (file.exists()) {
						// If the file cannot be deleted now, it is scheduled for deletion when the
						// JVM exits.
						if (!file.delete()) {
							file.deleteOnExit();
						}
					}
					debugLogger.stop();
				} else {
					// Starting turns the Logger flags on and then starts the file logger with the
					// cached activity.
					stateText.setText(R.string.debug_state_started);
					actionButton.setText(R.string.debug_action_stop);
					Logger.started = true;
					Logger.consoleEnabled = true;
					Logger.debugEnabled = true;
					Logger.fileLogging = true;
					Logger.networkEnabled = true;
					Logger.verboseEnabled = true;
					debugLogger.start(activity);
				}
			} else if (id == R.id.debug_send_button) {
				// The file to send depends on LogConfig: either a fixed file in the external
				// download folder or the logger's own log file.
				File destLogFile;
				if (LogConfig.enabled) {
					destLogFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/download/mthink-debug.txt");
				} else {
					destLogFile = new File(debugLogger.resolveLogFile(activity), "thingthingtalk_debug.log");
				}

				// A missing or empty file is never sent; the user is offered to start logging
				// instead, or is told to retry if logging is already running.
				if(destLogFile.exists() && destLogFile.length() > 0) {
					final File logFile = destLogFile;
					DialogHelper.create(activity, 0xFF0000FFL, R.string.debug_send_message, new DialogHelper.DialogClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// Confirming stops a running logger and resets the screen to the
								// stopped state before the file is attached.
								if (debugLogger.isStarted()) {
									stateText.setText(R.string.debug_state_stopped);
									actionButton.setText(R.string.debug_action_start);
									Logger.consoleEnabled = false;
									Logger.debugEnabled = false;
									Logger.fileLogging = false;
									Logger.networkEnabled = false;
									Logger.verboseEnabled = false;
									debugLogger.stop();
								}

								// The log is attached by a file URI, and the body carries the
								// version code.
								Uri emailUri = Uri.fromFile(logFile);
								String emailBody = String.format("MThink Version : %s \n\n", AppConfig.DeviceInfo.getVersionCode());
								// ACTION_SENDTO with a mailto URI limits the chooser to apps that
								// handle email.
								Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","debug-report@mail.example", null));
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug Message [MThink]");
								emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
								emailIntent.putExtra(Intent.EXTRA_STREAM, emailUri);
								startActivity(Intent.createChooser(emailIntent,"Send Email"));
							}
							// The dialog is dismissed whichever button was pressed.
							dialogInterface.dismiss();
						}
					}).show();
				} else {
					// Offers to start logging so that a later send has a file to attach.
					if (!debugLogger.isStarted()) {
						DialogHelper.create(activity, 0xFF0000FFL, R.string.debug_start_message, new DialogHelper.DialogClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									stateText.setText(R.string.debug_state_started);
									actionButton.setText(R.string.debug_action_stop);
									Logger.consoleEnabled = true;
									Logger.debugEnabled = true;
									Logger.fileLogging = true;
									Logger.networkEnabled = true;
									Logger.verboseEnabled = true;
									debugLogger.start(activity);
								}
								dialogInterface.dismiss();
							}
						}).show();
					} else {
						DialogHelper.create(activity, 0xFF000000L, "Debug message isnt't created. Try again", null).show();
					}
				}
			}
		}
	};

	/**
	 * Replaces any earlier close listener; passing null makes the title button do nothing.
	 */
	public void setOnCloseListener(CloseListener listener) {
		this.listener = listener;
	}

	public interface CloseListener {
		void onClose(DebugSettingsFragment debugFragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public int getInvalidId() {
		return 24;
	}
}
