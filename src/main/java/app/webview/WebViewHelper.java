/*
 * Sets up a WebView with fixed settings, a custom user agent and a chrome client that answers
 * geolocation, JavaScript alert and confirm, and camera or microphone requests through
 * non-cancelable dialogs, and shows page load progress. Downloads that the WebView starts go to
 * startDownload. It picks a file name from the Content-Disposition header, the URL and the MIME
 * type, then enqueues a request with the system DownloadManager. The constructor runs initWebView,
 * which fetches downloadManager, so that call must happen before any download. The context must be
 * an Activity, because it is cast to one for window flags and progress.
 */
package app.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lorsatix.mthink.hywu.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.dialog.DialogHelper;
import app.settings.AppConfig;
import compat.PermissionHelper;

public class WebViewHelper {
	
	private Context context;
	private final String TAG = "WebViewSetting";
	private WebView webView;
	private WebViewClient webViewClient;
	private ProgressBar progressBar;
	
	/**
	 * One entry per enqueued download, with the id that DownloadManager returned and a status that
	 * this class sets only to 0.
	 */
	public ArrayList<DownloadRecord> downloads = new ArrayList<DownloadRecord>();
	public DownloadManager downloadManager;
	
	public class DownloadRecord {
		   public long downloadId;
		   public int status;
		   
		   DownloadRecord(long downloadId, int status) {
		      this.downloadId = downloadId;
		      this.status = status;
		   }
	}
	/**
	 * Only the URL, Content-Disposition and MIME type are passed on; the user agent and content
	 * length the WebView reports are ignored.
	 */
	DownloadListener downloadListener = new  DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
		    String contentDisposition, String mimeType,long contentLength) {
			
				startDownload(url,contentDisposition,mimeType);
		}
		};
	
	/**
	 * Group 1 captures an optional opening quote and \1 requires the same closing quote; group 2
	 * is the name. Example: attachment; filename="report.pdf" gives report.pdf, while an inline
	 * disposition does not match at all.
	 */
	private final static Pattern CONTENT_DISPOSITION_PATTERN =
			  Pattern.compile(
			    "attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
			    Pattern.CASE_INSENSITIVE);


	public static final String guessFileName(String url, String contentDisposition, String mimeType) {
		String filename = null;
		String filenameFromUrl = null;
			
		// Try the content disposition first
		if (contentDisposition != null) {
		  filename = parseDispositionFileName(contentDisposition);
		  if (filename != null) {
		     int index = filename.lastIndexOf('/') + 1;
		    if (index > 0) {
		      filename = filename.substring(index);
		    }
		  }
		}
		// If all the other http-related approaches failed, use the plain uri
		if (filename == null) {
		  String decodedUrl = Uri.decode(url);
		  if (decodedUrl != null) {
		    int queryIndex = decodedUrl.indexOf('?');
		    // If there is a query string strip it
		    if (queryIndex > 0) {
		      decodedUrl = decodedUrl.substring(0, queryIndex);
		    }
		    // A URL ending in '/' has no last segment, so filename stays null and the generic name
		    // is used.
		    if (!decodedUrl.endsWith("/")) {
		      int index = decodedUrl.lastIndexOf('/') + 1;
		      if (index > 0) {
		        filename = decodedUrl.substring(index);
		      }
		    }
		  }
		}
		
		// Finally, if couldn't get filename from URI, get a generic filename
		if (filename == null) {
		  filename = "downloadfile";
		}
		
		// The first dot is used, so in archive.tar.gz everything from .tar on is treated as the
		// extension.
		int dotIndex = filename.indexOf('.');
		String extension = null;
		     
		if (dotIndex < 0) {
		   if (mimeType != null) {
		     extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		     if (extension != null) {
		         extension = "." + extension;
		     }
		   }
		   if (extension == null) {
		     if (mimeType != null && mimeType.toLowerCase(Locale.ROOT).startsWith("text/")) {
		             if (mimeType.equalsIgnoreCase("text/html")) {
		               extension = ".html";
		             } else {
		               extension = ".txt";
		             }
		     } else {
		        extension = ".bin";
		     }
		   }
		} else {
		   if (!TextUtils.isEmpty(mimeType)) {
		     /*
		      * Compare the last segment of the extension against the mime type.
		      * If there's a mismatch, discard the entire extension.
		      */
		      int lastDotIndex = filename.lastIndexOf('.');
		      String typeFromExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(lastDotIndex + 1));
		      if (typeFromExt == null || !typeFromExt.equalsIgnoreCase(mimeType)) {
		         extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
		           if (extension != null) {
		               extension = "." + extension;
		           }
		       }
		   }
		   // Type matched, was empty, or has no known extension: the name keeps its original
		   // extension.
		   if (extension == null) {
		       extension = filename.substring(dotIndex);
		   }
		   filename = filename.substring(0, dotIndex);
		}

		return filename + extension;
	}
	
	/**
	 * Returns null when the header does not match the pattern.
	 */
	static String parseDispositionFileName(String contentDisposition) {
		  String filename = null;
		  
		  try {
			  Matcher m  = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
			  if(m.find()) {
				  filename = m.group(2);
		   }
		  }
		  catch (IllegalStateException ex) {
		    // This function is defined as returning null when it can't parse the header
		  }
		  
		  return filename;
	}
	
	public void startDownload(String url, String contentDisposition, String mimeType) {
		Uri uri = Uri.parse(url);
		String filename = uri.getLastPathSegment();
		
		filename = guessFileName(url,contentDisposition,mimeType);
		String externalStorageState = Environment.getExternalStorageState();
		// Without mounted external storage nothing is enqueued; the user instead sees a dialog
		// that reads "busy" when storage is shared and "no storage" otherwise.
		if (!externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
			
			Dialog d = null;
			int resId = R.string.download_no_sdcard_dlg_msg;
			if (externalStorageState.equals(Environment.MEDIA_SHARED)) {
				resId = R.string.download_sdcard_busy_dlg_msg;
			}
			
			d = DialogHelper.create(context, 4278190080L, resId, null);
			d.setCancelable(false);
			d.show();
		}
		else {
		
			DownloadManager.Request request = new DownloadManager.Request(uri);
			// The page's cookies and the WebView's user agent are sent with the download, so the
			// server sees the same session as the page.
			CookieManager cookieManager = CookieManager.getInstance();
			request.addRequestHeader("cookie", cookieManager.getCookie(url));
			request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
		
			request.setTitle(filename);
			
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			
			// The file lands in the public Downloads directory under the guessed name.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			
			request.allowScanningByMediaScanner();
			
			if (downloads == null) {
				downloads = new ArrayList<DownloadRecord>();
			}
			
			// enqueue needs downloadManager, which initWebView sets; the returned id is the only
			// handle to the download later.
			DownloadRecord dlRecord = new DownloadRecord(downloadManager.enqueue(request), 0);
			
			downloads.add(dlRecord);
		}
	}
	
	
	public WebViewHelper(Activity activity, WebView webView,WebViewClient webViewClient,ProgressBar progressBar) {
		this.webView = webView;
		this.webViewClient = webViewClient;
		this.progressBar = progressBar;
		this.context = activity;
		initWebView();
	}
	
	public void initWebView() {
		int currentApiVersion = android.os.Build.VERSION.SDK_INT;
		// Fetched here rather than in the constructor, so calling initWebView again also refreshes
		// it.
		downloadManager = (DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
		
		((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
	
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build()); 
		
		// A null client leaves the WebView's current client in place.
		if(webViewClient != null)
			webView.setWebViewClient(webViewClient);
		
		webView.setWebChromeClient(new ChromeClient());
		
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setLoadWithOverviewMode(true);	    
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Applied only on API levels above 21, so level 21 itself keeps the default.
		if(currentApiVersion > 21)
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			
		
		webView.setVerticalScrollBarEnabled(true);
		webView.setScrollbarFadingEnabled(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setDownloadListener(downloadListener);
		
		//Cache Disable 설정
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		String sDefaultUserAgent = webView.getSettings().getUserAgentString();
		// The suffix is added only when it is not already there, so repeated calls to initWebView
		// do not append it twice.
		if(!sDefaultUserAgent.contains("platForm:A;deviceId")) {
			String sNewUA = sDefaultUserAgent + ";platForm:A;deviceId=" + AppConfig.DeviceInfo.getDeviceUuid();
			//사용자 정의 UA 세팅
			webView.getSettings().setUserAgentString(sNewUA);
		}
	}
	
	/**
	 * With no header or MIME type, the name comes from the URL alone, and a name without a dot
	 * gets .bin.
	 */
	public void download(String url) {
		this.startDownload(url, null, null);
	}
	
	public class ChromeClient extends WebChromeClient {
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
		        final GeolocationPermissions.Callback callback) {
			// Positive grants the origin; any other button denies it. The third argument is false,
			// so the answer is not remembered for later requests.
			Dialog d = DialogHelper.create(context, 4278190335L, R.string.webview_alter_geo_message,
					new DialogHelper.DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(i == DialogInterface.BUTTON_POSITIVE) {
                                callback.invoke(origin, true, false);
                            } else {
								callback.invoke(origin, false, false);
                            }
                            dialogInterface.dismiss();
                        }
				    });

			// Not cancelable, so a back press cannot close the dialog without a button being
			// chosen.
			d.setCancelable(false);
			d.show();
		}
		
		@Override
		public boolean onJsAlert( WebView view, String url, String message, final JsResult result ) {
			
			Dialog d = DialogHelper.create(context, 4278190080L, message,
            new DialogHelper.DialogClickListener() {
                 @Override
                 public void onClick(DialogInterface dialogInterface, int i) {
                     if (i == DialogInterface.BUTTON_POSITIVE) {
                         result.confirm();
                     }
                     dialogInterface.dismiss();
                 }
             });

			d.setCancelable(false);
			d.show();

			return true;
		}
		
		@Override
		public boolean onJsConfirm( WebView view, String url, String message, final JsResult result ) {
			
			// Positive confirms and any other button cancels, so the page's confirm() gets true or
			// false.
			Dialog d = DialogHelper.create(context, 4278190335L, message,
			new DialogHelper.DialogClickListener() {
			     @Override
			     public void onClick(DialogInterface dialog, int which) {
			         if (which == DialogInterface.BUTTON_POSITIVE) {
			             result.confirm();
			         }
			         else {
			             result.cancel();
			         }
			         dialog.dismiss();
			     }
			 });

			d.setCancelable(false);
			d.show();

			return true;
		}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    	@Override
		public void onPermissionRequest(final PermissionRequest request) {
			// Each requested resource is mapped to an Android permission, and a resource is
			// offered only if the app already holds that permission; no permission is requested
			// here. Example: audio and video asked while only CAMERA is held gives a grant list of
			// video capture alone.
			String[] requestedResources = request.getResources();
			ArrayList<String> permissions = new ArrayList<String>();
			final ArrayList<String> grantedList = new ArrayList<>();
			 
			for(int i=0; i<requestedResources.length ; i++){
				 if(requestedResources[i].equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
					 permissions.add(Manifest.permission.RECORD_AUDIO);
				 }else if(requestedResources[i].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)){
					 permissions.add(Manifest.permission.CAMERA);
				 }
			}
			
			for(int i=0 ; i<permissions.size(); i++) {
				int result = PermissionHelper.checkSelfPermission(context, permissions.get(i));
				if(result == PackageManager.PERMISSION_GRANTED) {
					if(permissions.get(i).equals(Manifest.permission.RECORD_AUDIO)) {
						grantedList.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
					}else if(permissions.get(i).equals(Manifest.permission.CAMERA)) {
						grantedList.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
					}
				};
			}
			
			// Resources other than audio or video capture are never granted. An empty grant list
			// denies the whole request. Otherwise the user is asked, with the page's origin shown.
			if(grantedList.isEmpty()) {
				request.deny();
			}else {
				// Shows the origin on the first line, then one line per resource that would be
				// granted.
				String message = request.getOrigin() + "\n" + TextUtils.join("\n", grantedList);
				Dialog d = DialogHelper.create(context, 4278190335L, message,
				new DialogHelper.DialogClickListener() {
				     @Override
				     public void onClick(DialogInterface dialog, int which) {
				         if (which == DialogInterface.BUTTON_POSITIVE) {
				             // Only the resources in grantedList are granted, never the full
				             // requested set.
				             request.grant((String[])grantedList.toArray(new String[grantedList.size()]));
				         }
				         else {
				             request.deny();
				         }
				         dialog.dismiss();
				     }
				 });

				d.setCancelable(false);
				d.show();
			}
			
		}
		
		@Override
		public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
        }
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			
		
			if( progressBar != null ) {
				((Activity)context).setProgress(newProgress * 100); //Make the bar disappear after URL is loaded
				// The bar is hidden once progress reaches its max, 100 by default, and is shown
				// again on the next lower value.
				if(newProgress == progressBar.getMax()) {
						progressBar.setVisibility(View.GONE);
				}else {
					progressBar.setProgress(newProgress);
					progressBar.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
}
