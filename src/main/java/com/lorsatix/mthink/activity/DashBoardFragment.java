/*
 * Hosts the dashboard web page in a WebView and lets that page drive native features through a
 * JavaScript bridge named toNative. loadWebPage picks the start address and sends it with a Base64
 * auth header, and the web client turns special schemes into Android intents. Bridge calls that
 * need a result (camera, gallery, file picker, map) store the page's callback name in jsCallback
 * and launch an activity with request code 1 to 4. onActivityResult then uploads the chosen files,
 * or packs the place into JSON, and sendToJs hands the result back to that callback.
 * Download-complete broadcasts are matched against the downloads tracked by WebViewHelper, and
 * ticket requests are limited to the host of the start address.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ProgressUploadCallback;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.settings2.SettingsStore;
import app.response.ChatUploadResponse;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.TicketResponse;
import app.settings.AppConfig;
import app.util.AppUtils;
import app.util.InputUtils;
import app.webview.WebViewHelper;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.explore.FileItem;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CustomSwipeRefreshLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 대시보드 중계를 위한 웹뷰.
 * 딥링크 및 앱 브리지 처리
 *
 */
public class DashBoardFragment extends ChatBaseFragment implements CustomSwipeRefreshLayout.ScrollUpCallback {
	
	/**
	 * Activity captured in onCreate and used for permissions, dialogs, uploads and unregistering
	 * the receiver, so it is null until onCreate has run.
	 */
	private Context context;
    private CustomSwipeRefreshLayout refreshLayout = null;
	private WebView webView = null;
	private WebViewHelper downloader = null;
	private ProgressBar progressBar;
	/**
	 * Start address chosen in loadWebPage. Besides being loaded, its host is what isDashboardHost
	 * compares ticket targets against, so no runJWT call is honoured until it is set.
	 */
	private String url = null;
	/**
	 * Each takePhoto, uploadPhoto, uploadFile or fetchCurrentLocation call overwrites this name,
	 * so results go to whichever of those was requested last.
	 */
	private String jsCallback = null;
	/**
	 * Camera output location returned by pickPhotoFromCamera and read back when request code 2
	 * completes.
	 */
	private Uri photoUri = null;

	/**
	 * 대시보드 웹뷰를 구동한다
	 */
	public void loadWebPage() {
		// onCreateView must have assigned webView and progressBar first; with no view nothing is
		// loaded.
		if(webView != null) {
			downloader = new WebViewHelper(getActivity(), webView, new CustomWebViewClient(), progressBar);
			// Added before loadUrl so the first page already sees window.toNative.
			webView.addJavascriptInterface(new JsBridge(), "toNative");

			// The device-name setting is the default address, and a non-empty region setting
			// replaces it.
			url = AppConfig.DeviceInfo.getDeviceName();

			String region = AppConfig.UserSettings.getRegion();
			if(!TextUtils.isEmpty(region)) {
				url = region;
			}

			if(!TextUtils.isEmpty(url)) {
				Map<String, String> httpHeaders = new HashMap<>();
				// The token text is the user level, a space and the login id; for example, level 3
				// and login user1 give "3 user1".
				String authTockenStr = new StringBuilder().append(AppConfig.DeviceInfo.getUserLevel()).append(" ").append(SettingsStore.getInstance(getActivity()).getLoginId()).toString();
				// Base64.DEFAULT ends its output with a line break, which is removed because
				// header values cannot contain one; "3 user1" becomes "MyB1c2VyMQ==".
				httpHeaders.put("auth_token", Base64.encodeToString(authTockenStr.getBytes(), Base64.DEFAULT).replace("\n", ""));
				// The header goes only with this request; later navigation and loadUrlWithTicket
				// send none.
				webView.loadUrl(url, httpHeaders);
			}else {
				Toast.makeText(getActivity(), "Invalid Url", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 
	 * 대시보드 중계를 위한 웹뷰 처리
	 * deeplink와 url등을 처리한다
	 *
	 */
	public class CustomWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.notification_error_ssl_cert_invalid);
			builder.setPositiveButton(R.string.action_ok, (dialog, which) -> proceedSsl(handler, dialog, which));
			builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> cancelSsl(handler, dialog, which));
			final AlertDialog dialog = builder.create();
			dialog.show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for a handled scheme stops the WebView from loading it itself; any
			// other address falls through to the default handling at the end.
			if (url.startsWith("tel:")) {
				Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			} else if (url.startsWith("mailto:")) {
				final Intent i = new Intent(android.content.Intent.ACTION_SEND);
				// The scheme prefix is stripped, and the remaining text becomes the single
				// recipient offered through a chooser.
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {url.replace("mailto:", "")});
				// message/rfc822 narrows the chooser to mail apps.
				i.setType("message/rfc822");
				startActivity(Intent.createChooser(i, "Choose Email Client"));
				return true;
			} else if (url.startsWith("market://")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			} else if (url.startsWith("rtsp://")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			} else if (url.toLowerCase().startsWith("externalurl://")) {
				if (url.length() > 14) {
					url = url.replace("externalurl://", "");
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
					return true;
				}
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		private static void proceedSsl(SslErrorHandler handler, DialogInterface dialog, int which) {
			handler.proceed();
		}

		private static void cancelSsl(SslErrorHandler handler, DialogInterface dialog, int which) {
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * 
	 * 대시보드 중계를 위한 TTTalk 네이티브 브리지
	 *
	 */
	private class JsBridge {

		/**
		 * 웹뷰 닫기 요청 (현재는 로그만 남긴다)
		 */
        @JavascriptInterface
        public void closeWebview() {
            Logger.info("DashBoardFragment", "closeWebview");
            webView.post( new Runnable() {
                @Override public void run() {
                }
            });
        }

		/**
		 * 액션을 포함한 접속 브라우저에 url을 던져준다
		 * @param url 접속하려는 url
		 */
		@JavascriptInterface
        public void runBrowser(final String url) {
            // JavascriptInterface methods run on a WebView background thread, so each UI action is
            // posted to the WebView's UI thread.
            Logger.info("DashBoardFragment", "runBrowser " + url);

            webView.post( new Runnable() {
                @Override public void run() {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
        }

		/**
		 * 티켓을 발급받아 url에 붙여 접속 브라우저로 던져준다
		 * @param url 접속하려는 url
		 */
		@JavascriptInterface
		public void runJWTBrowser(final String url) {
			Logger.info("DashBoardFragment", "runJWTBrowser " + url);
			// Only addresses whose host matches the start address get a ticket; any other host
			// returns with no request and no message.
			if (!isDashboardHost(url)) {
				return;
			}

			webView.post( new Runnable() {
				@Override public void run() {

					// The callback object, and with it the loading dialog, is built here on the UI
					// thread, where the dialog can be created.
					ServerApis.newTicket(getActivity(), 0, new UploadCallback() {
						final BaseDialog loading = LoadingDialogFactory.create(getActivity());
						@Override
						public void onStart(int id, String ticketStr) {
							// Shown non-cancelable, so the user waits for onSuccess or onFailure,
							// both of which dismiss it.
							loading.setCancelable(false);
							loading.show();
						}

						@Override
						public ResponseBase parseResponse(int statusCode, String responseString, String jwt) {
							return ResponseBase.create(TicketResponse.class, jwt);
						}

						@Override
						public void onSuccess(int id, String responseString, ResponseBase response) {
							if (loading.isShowing()) {
								loading.dismiss();
							}

							String newUrl;
							TicketResponse ticketResponse = (TicketResponse) response;

							// The ticket is appended verbatim with no separator, so the page
							// passes a url that already ends in the query parameter prefix;
							// loadUrlWithTicket adds "?ticket=" itself instead.
							newUrl = url + ticketResponse.ticket;
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
							startActivity(intent);
						}

						@Override
						public void onFailure(int id, int statusCode, ErrorResponse errorResponse) {

							if (loading.isShowing()) {
								loading.dismiss();
							}

							try {
								// A failure shows the server's message in a dialog, and any
								// exception while building it is only logged.
								final Dialog dialog = DialogHelper.create(getActivity(), 0xFF000000L, errorResponse.message, new DialogHelper.DialogClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {

									}
								});
								dialog.show();
							} catch (Exception e) {
								Logger.exception("DashBoardFragment", "onHttpSendFailure - Exception=" + e.getMessage(), e);
							}
						}
					});
				}
			});
		}

		/**
		 * 티켓을 발급받아 url에 붙여 webview에 던져준다
		 * @param url 접속하려는 url
		 */
		@JavascriptInterface
		public void runJWTWebview(final String url) {
			Logger.info("DashBoardFragment", "runJWTWebview " + url);

			webView.post( new Runnable() {
				@Override public void run() {
					// The host check, ticket request and load all happen in loadUrlWithTicket,
					// which keeps the result inside this WebView.
					loadUrlWithTicket(url);
				}
			});
		}

		/**
		 * 카메라 실행해서 선택한 이미지 응답에 담아준다. 파라메터는 응답 trigger할 function 명
		 * @param js 응답 필드 명
		 */
        @JavascriptInterface
        public void takePhoto(String js) {
            // Stored before the permission check, so the callback name is already set when the
            // camera result arrives after a grant.
            jsCallback = js;
            // Below Android M, camera permission is granted at install, so the camera opens
            // directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Permissions.isGranted(context, Manifest.permission.CAMERA)) {
                    String[] permissions = {Manifest.permission.CAMERA};
                    Permissions.Options options = new Permissions.Options();

                    String permission_content = String.format(getResources().getString(R.string.permission_content), getResources().getString(R.string.permission_external_stroage));
                    options.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                    options.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                    options.setSettingsDialogMessage(permission_content);

                    // On grant, the camera opens with request code 2, and the returned location is
                    // kept in photoUri for onActivityResult.
                    Permissions.check(context, permissions, null, options, new PermissionHandler() {

                        @Override
                        public void onGranted() {
                            photoUri = pickPhotoFromCamera(2);
                        }
                    });
                } else {
                    photoUri = pickPhotoFromCamera(2);
                }
            } else {
                photoUri = pickPhotoFromCamera(2);
            }
        }

		/**
		 * 갤러리 실행하여 선택한 이미지 응답에 담아준다. 파라메터는 응답 trigger할 function 명
		 * @param js 응답 필드 명
		 */
        @JavascriptInterface
        public void uploadPhoto(String js) {
            jsCallback = js;
            // 여러 사진들
            pickMultiplePhotos(1);
        }

		/**
		 * 파일선택창 실행하여 선택한 파일 응답에 담아준다. 파라메터는 응답 trigger할 function 명
		 * @param js 응답 필드 명
		 */
        @JavascriptInterface
        public void uploadFile(String js) {
            jsCallback = js;
            // Request code 3; the selected files come back in onActivityResult and are uploaded as
            // type "10" items.
            FilePickerActivity.startPickerFromFragment(DashBoardFragment.this, 3);
        }

		/**
		 * 다운로드를 시작한다
		 * @param url 다운로드할 url
		 */
        @JavascriptInterface
        public void downloadFile(final String url) {

            webView.post( new Runnable() {
                @Override
                public void run() {
                    // Completion is reported by downloadReceiver, which looks for the download id
                    // in downloader.downloads.
                    downloader.download(url);
                }
            });
        }

		/**
		 * QR코드 스캐너를 실행한다
		 */
        @JavascriptInterface
        public void runQRCode() {
            // No jsCallback is set, so nothing is sent back to the page from here.
            AppUtils.startQrScanner(context);
        }


		/**
		 * 위치선택창 실행하여 응답의 콜백 tirgger 함수명으로 위치 선택정보를 던져준다
		 * @param js 응답 필드 명
		 */
        @JavascriptInterface
        public void fetchCurrentLocation(String js) {
            jsCallback = js;
            // Request code 4; the chosen place is returned to the page as JSON with address,
            // latitude and longitude.
            MapActivity.launchFromFragment(DashBoardFragment.this, 4,true);
        }

    }

	/**
	 * 다운로드 완료 broadcast 수신
	 */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The id is 0 when the broadcast carries none.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            int lastStatus = -1;
            // Entries with status 0 or 1 are still waiting. The matched entry is moved to 2 and
            // its previous status is kept, so a repeated broadcast for the same id no longer
            // matches.
            for (int i = 0; i < downloader.downloads.size(); i++) {
                if (downloader.downloads.get(i).downloadId == downloadId) {
                    if (downloader.downloads.get(i).status == 0 || downloader.downloads.get(i).status == 1) {
                        lastStatus = downloader.downloads.get(i).status;
                        downloader.downloads.get(i).status = 2;
                    }
                }
            }
            // An untracked id, or one already marked 2, leaves -1 and shows only the failure
            // toast.
            if (lastStatus == -1) {
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // ORing all five status flags (1|2|4|8|16 = 31) makes the filter accept any state, so
            // only the id narrows the query.
            query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);

            Cursor c = downloader.downloadManager.query(query);
            if (c.moveToFirst()) {
                // Each state gets its own toast, and only the success case can go on to open the
                // file.
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_PAUSED:
                        Toast.makeText(context, R.string.download_pause, Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Toast.makeText(context, R.string.download_pending, Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Toast.makeText(context, R.string.download_ing, Toast.LENGTH_SHORT).show();
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Toast.makeText(context, R.string.download_success, Toast.LENGTH_SHORT).show();
                        // Only downloads tracked with status 1 are opened after success; status 0
                        // downloads just show the toast.
                        if (lastStatus == 1) {
                            // COLUMN_LOCAL_URI holds a file URI string. Its path gives the File,
                            // whose extension is lowercased to pick the MIME type, e.g. "PDF"
                            // becomes "pdf" and maps to "application/pdf".
                            String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            File downloadFile = new File(Uri.parse(filename).getPath());
                            String downloadFileExt = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(
                                downloadFile).toString());
                            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(downloadFileExt.toLowerCase());

                            if (Logger.enabled) {
                                Logger.debug("DashBoardFragment",
                                    "file open...  " + downloadFile.getAbsolutePath() + " \n "
                                        + downloadFileExt + " \n " + mime);
                            }
                            Intent i = new Intent();
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.setDataAndType(Uri.fromFile(downloadFile), mime);
                            // When no app handles the type, a toast reports it instead of the
                            // exception propagating.
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, R.string.download_file_open_fail,
                                    Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    };

	public static DashBoardFragment newInstance() {
		DashBoardFragment fragment = new DashBoardFragment();    	
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached once here; every later use of context depends on this running before the bridge
		// or the receiver fires.
		context = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dash_board_fragment, container, false);
		webView = (WebView) ViewFinder.findChildView(v, R.id.webview);
		progressBar = (ProgressBar) ViewFinder.findChildView(v, R.id.webview_loading_bar);
        refreshLayout = (CustomSwipeRefreshLayout) ViewFinder.findChildView(v, R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(onRefreshListener);
        // Lets the refresh gesture defer to the WebView's own scroll position through
        // canChildScrollUp.
        refreshLayout.setCanChildScrollUpCallback(this);
        int offset_top = (int) getResources().getDimension(R.dimen.title_bar_height);
        // The spinner starts one title bar height above the top and stops one title bar height
        // down, so it appears below the title bar.
        refreshLayout.setProgressViewOffset(false, -offset_top, offset_top);
        refreshLayout.setColorSchemeColors(getResources().getColor(
                R.color.title_bar_background_color));

        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.title_bar_background_color), PorterDuff.Mode.SRC_IN);

        // Runs last so that webView and progressBar are already found.
        loadWebPage();

        return v;
    }

    @Override
    public void onDestroy() {
        if(webView != null) {
            webView.clearCache(true);
            // Detached from its parent before destroy, so the view tree no longer holds it.
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
        }
        if (downloadReceiver != null) {
            try {
                // The receiver may already have been unregistered in onStop, which makes this
                // throw IllegalArgumentException; the exception is caught and logged.
                context.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                Logger.error("DashBoardFragment", "unregisterReceiver error", e);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
		super.onResume();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on each resume and unregistered in onStop, so download toasts appear only
        // between those two callbacks.
        getActivity().registerReceiver(downloadReceiver, filter);
	}	

	@Override
	public void onStop() {
		super.onStop();
        if (downloadReceiver != null) {
            try {
                // Same guard as in onDestroy, for a receiver that is not currently registered.
                context.unregisterReceiver(downloadReceiver);
            } catch (IllegalArgumentException e) {
                Logger.error("DashBoardFragment", "unregisterReceiver error", e);
            }
        }
	}

	/**
	 * 응답 function name을 달고 응답메세지 전달한다.
	 * 메세지는 JS 문자열 리터럴로 감싸서 넘긴다.
	 * @param js 전달할 메세지
	 */
    private void sendToJs(String js) {
		// JSONObject.quote wraps the text as an escaped string literal, so the callback receives a
		// string: {"a":1} becomes javascript:cb("{\"a\":1}"), and the page parses it itself.
		String txt = "javascript:" + jsCallback + "(" + JSONObject.quote(js) + ")";
		webView.loadUrl(txt);
    }
    
	private boolean isDashboardHost(String target) {
		// If either address is empty the result is false, so ticket calls do nothing until
		// loadWebPage has set url.
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(target)) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		// Hosts are compared ignoring case, so "Dash.Host" matches "dash.host"; a relative target
		// has no host and fails.
		return host != null && host.equalsIgnoreCase(Uri.parse(target).getHost());
	}

	private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// The spinner is cleared right after the reload starts, not when the page finishes
			// loading.
			webView.reload();
			refreshLayout.setRefreshing(false);
		}
	};

	/**
	 * 티켓을 발급받아서 url에 붙여 웹뷰에 로드한다
	 * @param baseUrl 티켓을 붙일 url
	 */
	private void loadUrlWithTicket(String baseUrl) {
		// Same host rule as runJWTBrowser.
		if (!isDashboardHost(baseUrl)) {
			return;
		}

		// Runs on the UI thread because runJWTWebview posts it, so the loading dialog and the
		// webView calls are on the thread they need.
		ServerApis.newTicket(getActivity(), 0, new UploadCallback() {
			final BaseDialog loading = LoadingDialogFactory.create(getActivity());
			@Override
			public void onStart(int id, String ticketStr) {
				loading.setCancelable(false);
				loading.show();
			}
			@Override
			public ResponseBase parseResponse(int statusCode, String responseString, String jwt) {
				return ResponseBase.create(TicketResponse.class, jwt);
			}

			@Override
			public void onSuccess(int id, String responseString, ResponseBase response) {
				if (loading.isShowing()) {
					loading.dismiss();
				}

				String newUrl;
				TicketResponse ticketResponse = (TicketResponse) response;

				// For example, base "/page" with ticket "T1" loads "/page?ticket=T1".
				newUrl = baseUrl + "?ticket=" + ticketResponse.ticket;
				// Loaded without the auth_token header that loadWebPage sends.
				webView.loadUrl(newUrl);
			}

			@Override
			public void onFailure(int id, int statusCode, ErrorResponse errorResponse) {

				if (loading.isShowing()) {
					loading.dismiss();
				}

				try {
					Dialog dialog = DialogHelper.create(getActivity(), 0xFF000000L, errorResponse.message, new DialogHelper.DialogClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					dialog.show();
				} catch (Exception e) {
					Logger.exception("DashBoardFragment", "onHttpSendFailure - Exception=" + e.getMessage(), e);
				}
			}
			});
		}

    @Override
    public boolean isLoadMoreEnabled() {
        // Back navigation consumes the page history first. False means the WebView went back; true
        // means no history is left and the cache has been cleared.
        if (webView.canGoBack()) {
            webView.goBack();
            return false;
        } else {
            if ( webView != null ) webView.clearCache( true );
            return true;
        }
    }

	@Override
	public boolean canChildScrollUp() {
		// Any scroll offset above 0 blocks pull-to-refresh, so refreshing only starts at the top
		// of the page.
		return webView.getScrollY() > 0;
	}

	@Override
	public int getInvalidId() {
		// The same all-status mask as downloadReceiver's query, which is 31.
		return DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Cancelled or failed results return here without calling super.onActivityResult.
		if (resultCode != Activity.RESULT_OK) {
			return;
		} else {
			switch (requestCode) {
				case 3:
					// Each picked file becomes a type "10" upload item that carries the picker's
					// name, size and path.
					ArrayList<FileItem> attachFiles = intent.getParcelableArrayListExtra("filepicker_activity_attach_files");
					ArrayList<TTTalkContent.UploadItem> items = new ArrayList<TTTalkContent.UploadItem>();
					for (FileItem attachFile : attachFiles) {
						if (Logger.enabled) {
							Logger.info("DashBoardFragment", "onActivityResult - attachFile=" + attachFile.path);
						}
						TTTalkContent.UploadItem item = new TTTalkContent.UploadItem();
						item.type = "10";
						item.name = attachFile.name;
						item.size = attachFile.size;
						item.path = attachFile.path;

						// The limit is 20 × 1024 × 1024 = 20,971,520 bytes. One oversized file
						// aborts the whole batch before any upload starts, so a 25 MB second file
						// of three means none are sent. Items without a File object skip this
						// check.
						if (attachFile.file != null && attachFile.file.length() > 1024 * 1024 * 20) {
							String errMsg = getResources().getString(R.string.error_upload_file_size_over);
							DialogHelper.create(this.context, 0xFF000000L, errMsg, null).show();
							return;
						}
						items.add(item);
					}
					// Uploads start only after every file has passed the size check, and each one
					// reports its own result to the page.
					for(TTTalkContent.UploadItem i : items) uploadAttachment(i);
					break;
				case 2:
					// photoUri is null if the camera never started, and then nothing happens.
					if (photoUri != null) {

						new AsyncTask<Void, Void, FileLoader.FileImage>() {
							@Override
							protected FileLoader.FileImage doInBackground(Void... params) {
								// The photo is copied off the UI thread, and the upload starts in
								// onPostExecute back on the UI thread.
								return FileLoader.saveFeedPhoto(photoUri);
							}

							@Override
							protected void onPostExecute(FileLoader.FileImage file) {
								if (file != null) {
									TTTalkContent.UploadItem item = new TTTalkContent.UploadItem();
									item.type = "20";
									item.name = file.name;
									item.size = file.size;
									item.path = file.path;
									item.width = file.width;
									item.height = file.height;

									uploadAttachment(item);
								} else {
									// Only the camera path shows an error when saving fails; the
									// gallery paths drop failed images silently.
									String errMsg = "사진 파일 업로드가 실패했습니다.";
									DialogHelper.create(context, 0xFF000000L, errMsg, null).show();
								}
							}
						}.execute();
					}
					break;
				case 4:

					// 웹뷰에 던져주겠다
					java.io.Serializable parcelable = intent.getSerializableExtra(MapActivity.EXTRA_PLACE);

					TTTalkContent.FeedAttachPlace place = (TTTalkContent.FeedAttachPlace)parcelable;

					// A missing place logs a warning and returns, which also skips
					// super.onActivityResult.
					if (place == null) {
						Logger.warn("DashBoardFragment", "onActivityResult - [RESULT_PICKER_PLACE_DATE] place is NULL");
						return;
					}

					final JSONObject json = new JSONObject();
					try {
						json.put("address", place.address);
						json.put("latitude", place.latitude);
						json.put("longitude", place.longitude);

						// Goes to the callback set by fetchCurrentLocation, unless another bridge
						// call replaced it in the meantime.
						sendToJs(json.toString());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 1:
					// ClipData is present when several images were picked; a single image comes
					// back as the intent's data URI instead.
					final ClipData clipData = InputUtils.getClipData(intent);
					if (clipData != null) {
						final ArrayList<Uri> uriList = new ArrayList<>();
						for (int i = 0; i < clipData.getItemCount(); i++) {
							uriList.add(clipData.getItemAt(i).getUri());
						}
						if ( !uriList.isEmpty() ) {
							new AsyncTask<Void, Void, Void>() {
								private final ArrayList<FileLoader.FileImage> images = new ArrayList<>();
									
								private void uploadImage(FileLoader.FileImage file) {
									if (file != null) {

										TTTalkContent.UploadItem item = new TTTalkContent.UploadItem();
										item.type = "20";
										item.name = file.name;
										item.size = file.size;
										item.path = file.path;
										item.width = file.width;
										item.height = file.height;

										uploadAttachment(item);
									}
								}
									
								@Override
								protected Void doInBackground(Void... params) {										
									// Each image is saved in turn on the background thread, and
									// its upload is posted to the UI thread at once, so uploads
									// overlap with saving the rest; images that fail to save are
									// skipped.
									for (Uri uri : uriList) {
										FileLoader.FileImage fileImage = FileLoader.saveFeedPhoto(uri);
										if ( fileImage != null ) {
											images.add(fileImage);
											TTTalkApplication.UiThreadPoster.post(() -> {
												uploadImage(fileImage);
											});
										}
									}									
									return null;
								}
									
								@Override
								protected void onPostExecute(Void result) {
									
								}
							}.execute();
						}													
					} else {
						final Uri uri = intent.getData();
						if ( uri != null ) {
							new AsyncTask<Void, Void, FileLoader.FileImage>() {
								@Override
								protected FileLoader.FileImage doInBackground(Void... params) {
									// Single-image path, where a failed save ends with no message.
									return FileLoader.saveFeedPhoto(uri);
								}
									
								@Override
								protected void onPostExecute(FileLoader.FileImage file) {
									if (file != null) {
								
										TTTalkContent.UploadItem item = new TTTalkContent.UploadItem();
										item.type = "20";
										item.name = file.name;
										item.size = file.size;
										item.path = file.path;
										item.width = file.width;
										item.height = file.height;
								
										uploadAttachment(item);
									}
								}
							}.execute();
						}							
					}
					break;
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * 서버 업로드 처리
	 * @param upload 업로드할 항목
	 */
	private void uploadAttachment(TTTalkContent.UploadItem upload) {
		// Each upload shows its own loading dialog, so several uploads stack dialogs, and each is
		// closed by its own callback.
		final BaseDialog loading = LoadingDialogFactory.create(context);
		loading.show();
		// 서버에 업로드
		ServerApis.uploadChatFile(context, 0, AppConfig.DeviceInfo.getEmail(), upload.toChatUpload(), new ProgressUploadCallback() {
			@Override
			public ResponseBase parseResponse(int statusCode, String responseString, String content) {
				return ResponseBase.create(ChatUploadResponse.class, content);
			}
			@Override
			public void onStart(int id, String ticketStr) {
			}
			@Override
			public void onProgress(int id, String ticketStr, float progress) { }

			@Override
			public void onSuccess(int id, String responseString, ResponseBase response) {
				loading.dismiss();
				ChatUploadResponse uploadResponse = (ChatUploadResponse) response;
				try {
					JSONObject json = new JSONObject();
					// The JSON keys depend on the item type: imgUrl and imgName for "20", fileUrl
					// and fileName otherwise. Both use webUrl resolved through
					// ServerApis.resolveUrl.
					if(upload.type == "20") {
						json.put("imgUrl", ServerApis.resolveUrl(uploadResponse.webUrl));
						json.put("imgName", uploadResponse.orgFileName);
					}else {
						json.put("fileUrl", ServerApis.resolveUrl(uploadResponse.webUrl));
						json.put("fileName", uploadResponse.orgFileName);
					}

					// Called once per uploaded file, so a multi-image pick invokes the page
					// callback once per image.
					sendToJs(json.toString());
					Logger.info("DashBoardFragment", "Upload - filename= " + uploadResponse.orgFileName + ",mContentType=" + uploadResponse.contentType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int id, int statusCode, ErrorResponse errorResponse) {
				// The loading dialog closes first; any exception while showing the error dialog is
				// only logged.
				loading.dismiss();
				try {
					final Dialog dialog = DialogHelper.create(context, 0xFF000000L, errorResponse.message, null);
					dialog.show();
				} catch (Exception e) {
					Logger.exception("DashBoardFragment", "onHttpSendSuccess - [requestMyUserProfilePost] Exception=" + e.getMessage(), e);
				}
			}
		});
	}

}
