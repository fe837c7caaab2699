/*
 * Shows a web page inside a title bar with close and reload buttons, a loading bar and a
 * swipe-refresh layout, all wired in onCreate, which then POSTs either the stored password as an
 * access key or an SSO id to the start URL, depending on the launch type. TalkWebClient sends
 * telephone, mail, market, streaming, QR-scan and external-browser links to other apps, and the
 * JsBridge object exposed as toNative lets the page close the screen, open a browser, or fetch a
 * ticket and append it to a URL. QR results come back through onActivityResult and are handed to
 * the page by calling a JavaScript function. A download receiver, live only between onResume and
 * onPause, matches finished download ids against the helper's list and may open the file.
 * startHost is captured once from the start URL, and isTrustedPage compares the current page's
 * host against it before either ticket call runs.
 */
package com.lorsatix.mthink.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.TicketResponse;
import app.settings.AppConfig;
import app.webview.WebViewHelper;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CustomSwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import debug.Logger;

import java.io.File;
import java.net.URLEncoder;

/**
 * The activity is passed to the refresh layout in onCreate as its scroll-up callback, and
 * canChildScrollUp answers from the WebView's scroll position.
 */
public class TTTalkWebview extends TTTalkActivity implements CustomSwipeRefreshLayout.ScrollUpCallback {
    private WebView webView;

    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;

    private CustomSwipeRefreshLayout refreshLayout = null;
    private ProgressBar progressBar;

    private WebViewHelper webViewHelper = null;
    private IntentIntegrator qrScanner;
    /**
     * Null when the start URL is empty, and then isTrustedPage always returns false.
     */
    private String startHost = null;


    /**
     * The right button reloads the current page and the left one closes the screen; clicks from
     * any other view id do nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.title_right_button:
                    webView.reload();
                    break;
                case R.id.title_left_button:
                    finish();
                    break;
            }
        }
        
    };

    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id defaults to 0 when the extra is absent, so it only matches a tracked download
            // whose id is 0.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            // state stays -1 unless a tracked download with this id is still in status 0 or 1. The
            // matched entry's old status is kept and the entry is then marked 2, so a repeated
            // broadcast is handled once. For example, an entry {id 42, status 1} gives state 1 and
            // becomes status 2, and a second broadcast for 42 then lands in the failure toast.
            int state = -1;
            for (int i = 0; i < webViewHelper.downloads.size(); i++) {
                if (webViewHelper.downloads.get(i).downloadId == id &&
                        (webViewHelper.downloads.get(i).status == 0 || webViewHelper.downloads.get(i).status == 1)) {
                    state = webViewHelper.downloads.get(i).status;
                    webViewHelper.downloads.get(i).status = 2;
                }
            }

            // Unknown ids and ids that were already handled stop here, without querying
            // DownloadManager.
            if (state == -1) {
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            // All five status bits are ORed so the row is returned whatever state it is in, and
            // the id filter limits the cursor to at most one row.
            query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
            Cursor cursor = webViewHelper.downloadManager.query(query);
            // An empty cursor, for example after the download entry was removed, ends the method
            // with no toast.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                switch (status) {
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

                        // Only entries tracked with status 1 are opened automatically, while
                        // status 0 only shows the success toast.
                        if (state == 1) {
                            String filepath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            File file = new File(Uri.parse(filepath).getPath());

                            // The extension comes from the file URI and is lowercased before the
                            // MIME lookup, so a local URI ending in report.PDF gives extension PDF
                            // and a lookup for pdf. For an unknown extension the MIME type may be
                            // null.
                            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                            if (Logger.enabled) {
                                Logger.info("TTTalkWebview", "file open...  " + file.getAbsolutePath() + " \n " + extension + " \n " + mimeType);
                            }
                            Intent i = new Intent();
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.setAction(android.content.Intent.ACTION_VIEW);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.setDataAndType(Uri.fromFile(file), mimeType);
                            // If no installed app handles that type, the user gets a toast instead
                            // of a crash.
                            try {
                                startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(context, R.string.download_file_open_fail, Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
        
    };

    /**
     * The spinner is cleared right after reload starts, so it does not track page loading.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            webView.reload();
            refreshLayout.setRefreshing(false);
        }
        
    };

    /**
     * Type 1 makes onCreate POST ssoid=<ssoId> to url, with the id sent exactly as given.
     * SINGLE_TOP reuses the screen when it is already on top.
     */
    public static void startWithSso(Context context, String title, String url , String ssoId) {
        Intent i = new Intent(context, TTTalkWebview.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("EXTRA_WEBVIEW_TITLE", title);
        i.putExtra("EXTRA_WEBVIEW_URL", url);
        i.putExtra("EXTRA_WEBVIEW_SSOID", ssoId);
        i.putExtra("EXTRA_WEBVIEW_TYPE", 1);
        context.startActivity(i);
    }

    /**
     * Type 2 makes onCreate POST acckey= followed by the stored password, URL-encoded, to url.
     */
    public static void start(Context context, String title, String url) {
        Intent i = new Intent(context, TTTalkWebview.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("EXTRA_WEBVIEW_TITLE", title);
        i.putExtra("EXTRA_WEBVIEW_URL", url);
        i.putExtra("EXTRA_WEBVIEW_TYPE", 2);
        context.startActivity(i);
    }

    /**
     * clearCache(true) also removes the disk cache. This is used when Back leaves the screen with
     * no page history left.
     */
    public void clearWebViewCache() {
        if (webView != null) {
            webView.clearCache(true);
        }
        
    }

    // Recursively deletes the files below the given directory, the cache directory by default.
    public void clearDirectory(File f) {
        // Null selects the activity's cache directory. Only files are deleted, so subdirectories
        // are emptied but stay in place.
        if (f == null) {
            f = this.getCacheDir();
        }
        if (f != null) {
            // listFiles returns null for a non-directory or on an I/O error. The catch swallows
            // the resulting exception, as well as any failure that stops the remaining deletions
            // in that directory.
            File[] child = f.listFiles();
            try {
                for (int i = 0; i < child.length; i++) {
                    if (child[i].isDirectory()) {
                        clearDirectory(child[i]);
                    } else {
                        child[i].delete();
                    }
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * The decor views are removed before finishing, which detaches the WebView from the window
     * first.
     */
    @Override
    public void finish() {
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        super.finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.webview_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // Session cookies and cached files are wiped on every launch before anything loads, so no
        // session carries over from earlier use. Any failure here is ignored.
        try {
            CookieManager.getInstance().removeSessionCookie();
            clearDirectory(null);
        } catch (Exception e) {
        }

        titleLayout = ViewFinder.findActivityView(this, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);

        titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);

        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);

        leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);

        rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);

        progressBar = (ProgressBar) ViewFinder.findActivityView(this, R.id.webview_loading_bar);

        refreshLayout = (CustomSwipeRefreshLayout) ViewFinder.findActivityView(this, R.id.refresh_layout);

        webView = (WebView) findViewById(R.id.webview);

        rightButton.setVisibility(View.VISIBLE);
        rightButton.setBackgroundResource(R.drawable.btn_title_refresh_selector);

        leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);

        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        refreshLayout.setOnRefreshListener(refreshListener);
        refreshLayout.setCanChildScrollUpCallback(this);
        // The spinner starts one title-bar height above the top and rests one height below it.
        // With a 48 px bar, for example, it travels from -48 to 48 and appears under the title
        // bar.
        int top = (int) getResources().getDimension(R.dimen.title_bar_height);
        refreshLayout.setProgressViewOffset(false, -top, top);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));

        progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.title_bar_background_color), PorterDuff.Mode.SRC_IN);

        String url = getIntent().getStringExtra("EXTRA_WEBVIEW_URL");
        String title = getIntent().getStringExtra("EXTRA_WEBVIEW_TITLE");
        int value = getIntent().getIntExtra("EXTRA_WEBVIEW_TYPE", -1);

        // The hidden-title flag hides the bar and replaces whatever URL was passed with a fixed
        // portal address.
        if (getIntent().getBooleanExtra("EXTRA_WEBVIEW_HIDDEN_TITLE", false)) {
            titleLayout.setVisibility(View.GONE);
            url = "http://www.campus-portal.example/index.php";
        }

        if (url.indexOf("mail.messaging-portal.example") != -1) {
            refreshLayout.setEnabled(false);
        }
        // This disables pull-to-refresh for every page, so reloads come from the title bar's right
        // button.
        refreshLayout.setEnabled(false);

        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }

        // The helper must exist before onResume registers the download receiver, because the
        // receiver reads webViewHelper.downloads and webViewHelper.downloadManager.
        webViewHelper = new WebViewHelper(this, webView, new TalkWebClient(), progressBar);
        // Page JavaScript reaches the bridge as toNative, and only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(new JsBridge(), "toNative");

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "Invalid Url", Toast.LENGTH_SHORT).show();
            finish();
        }

        Logger.debug("TTTalkWebview", "URL = " + url);
        // The host is taken after the hidden-title override, so in that mode the fixed portal's
        // host is the trusted one.
        startHost = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();

        // The scanner is bound to this activity, so its result arrives in onActivityResult.
        qrScanner = new IntentIntegrator(this);
        qrScanner.setPrompt("빨간선에 맞추어 스캔하세요.");

        // Any other type, such as -1 when the extra is missing, leaves the WebView without a load.
        if (value == 2) {
            String postdata = "acckey=" + Uri.encode(AppConfig.DeviceInfo.getStoredPassword());
            webView.postUrl(url, postdata.getBytes());
        } else if (value == 1) {
            String postdata = "ssoid=" + getIntent().getStringExtra("EXTRA_WEBVIEW_SSOID");
            webView.postUrl(url, postdata.getBytes());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            final String msg = scanResult.getContents();
            // Null contents, for example from a cancelled scan, show a retry dialog 500 ms later
            // on the UI thread.
            if (msg == null) {
                Logger.warn("qrcode :::::::::::", "no contents");
                webView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        DialogHelper.create(TTTalkWebview.this,
                                4278190080L,
                                "내용이 비어있습니다.\n 다시 시도하세요.",
                                null)
                                .show();
                    }
                }, 500);
            } else {
                webView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            String dataUrl = "javascript:callNativeDataReturn('%s')";
                            // The scan text is URL-encoded before it goes inside the single-quoted
                            // JavaScript argument. URLEncoder turns a space into + and a quote
                            // into %27, so A B'1 becomes A+B%271 and cannot end the string literal
                            // early.
                            String encodeMsg = URLEncoder.encode(msg, "UTF-8");
                            dataUrl = String.format(dataUrl, encodeMsg);
                            Logger.debug("TTTalkWebview", "msg= " + msg + ", encode = " + dataUrl);
                            webView.loadUrl(dataUrl);
                        } catch (Exception e) {
                            Logger.warn("Exception :::::::::::::", "QR code fail");
                        }
                    }
                }, 500);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.clearCache(true);
            webView.destroy();
        }
        webView.setVisibility(View.GONE);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the page history. Only when no history is left is the cache
        // cleared and the default handling, which closes the screen, allowed to run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            clearWebViewCache();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration and unregistration must stay paired, because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered. Downloads that finish
        // while the screen is paused are missed and keep status 0 or 1.
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, intentFilter);
        super.onResume();
    }

    /**
     * Only the scheme routing and the SSL prompt change behaviour; the other overrides log and
     * then defer to WebViewClient.
     */
    public class TalkWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug("TTTalkWebview", "onPageStarted url = " + url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.debug("TTTalkWebview", "onReceivedError errorCode = " + errorCode
                    + ", description = " + description
                    + ", failingUrl = " + failingUrl);

        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            Logger.debug("TTTalkWebview", "onReceivedSslError error = " + error.toString() + ", error.getPrimaryError() = " + error.getPrimaryError());

            // The load waits for the user's choice: OK calls proceed and Cancel calls cancel on
            // the handler.
            AlertDialog.Builder builder = new AlertDialog.Builder(TTTalkWebview.this);
            builder.setMessage(R.string.notification_error_ssl_cert_invalid);
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handler.proceed();
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug("TTTalkWebview", "shouldOverrideUrlLoading url " + url);

            // Returning true stops the WebView from loading the URL itself, and falling through to
            // super lets it load normally. The first four prefix checks are case-sensitive.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Only the prefix is stripped, and the rest of the mailto URL becomes the single
                // recipient entry.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { url.replace("mailto:", "") });
                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, "Choose Email Client"));
                return true;
            }
            if (url.startsWith("market://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
            if (url.startsWith("rtsp://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }

            if (url.toLowerCase().startsWith("qrhandler://qrreader")) {
                qrScanner.initiateScan();
                return true;
            }

            if (url.toLowerCase().startsWith("externalurl://") && url.length() > 14) {
                String externalUrl = url.replace("externalurl://", "");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(externalUrl));
                startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Logger.debug("TTTalkWebview", "onReceivedError error = " + request.toString() + "error " + error.toString());
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private class JsBridge {

        @JavascriptInterface
        public void closeWebview() {
            Logger.debug("TTTalkWebview", "closeWebview");
            webView.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        /**
         * Opens whatever URL the page passes with ACTION_VIEW.
         */
        @JavascriptInterface
        public void runBrowser(final String url) {
            Logger.debug("TTTalkWebview", "runBrowser " + url);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });

        }

        @JavascriptInterface
        public void runJWTBrowser(final String url) {
            Logger.debug("TTTalkWebview", "runJWTBrowser " + url);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Trust is checked on the UI thread against the page shown at that moment, and
                    // an untrusted host ends the call silently.
                    if (!isTrustedPage()) {
                        return;
                    }
                    ServerApis.newTicket(TTTalkWebview.this, 0, new UploadCallback() {
                        // One loading dialog is created for each request. onStart shows it as
                        // non-cancelable, and success or failure dismisses it.
                        final BaseDialog loadingDialog = LoadingDialogFactory.create(TTTalkWebview.this);

                        @Override
                        public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            try {
                                // The failure dialog shows the server's error message and closes
                                // on its button.
                                Dialog dialog = DialogHelper.create(TTTalkWebview.this, 4278190080L, errorResponse.message, new DialogHelper.DialogClickListener() {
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
                                Logger.error("TTTalkWebview", "onHttpSendFailure - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onStart(int requestId, String tag) {
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                        }

                        @Override
                        public void onSuccess(int requestId, String tag, ResponseBase response) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            // The cast depends on parseResponse building a TicketResponse for this
                            // request. The page URL and the ticket are joined as plain strings, so
                            // p?t= plus abc gives p?t=abc.
                            TicketResponse res = (TicketResponse) response;
                            final String sloLink = url + res.ticket;

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sloLink));
                            startActivity(i);
                        }

                        @Override
                        public ResponseBase parseResponse(int requestId, String tag, String responseString) {
                            return ResponseBase.create(TicketResponse.class, responseString);
                        }
                        
                    });

                }
            });

        }

        /**
         * Follows the same ticket flow as runJWTBrowser, but loads the result into this WebView.
         * That changes the current page, which later isTrustedPage checks will use.
         */
        @JavascriptInterface
        public void runJWTWebview(final String url) {
            Logger.debug("TTTalkWebview", "runJWTWebview " + url);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isTrustedPage()) {
                        return;
                    }

                    ServerApis.newTicket(TTTalkWebview.this, 0, new UploadCallback() {
                        final BaseDialog loadingDialog = LoadingDialogFactory.create(TTTalkWebview.this);

                        @Override
                        public void onFailure(int requestId, int statusCode, ErrorResponse errorResponse) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            try {
                                Dialog dialog = DialogHelper.create(TTTalkWebview.this, 4278190080L, errorResponse.message, new DialogHelper.DialogClickListener() {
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
                                Logger.error("TTTalkWebview", "onHttpSendFailure - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onStart(int requestId, String tag) {
                            loadingDialog.setCancelable(false);
                            loadingDialog.show();
                        }

                        @Override
                        public void onSuccess(int requestId, String tag, ResponseBase response) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            TicketResponse res = (TicketResponse) response;

                            String sloLink = url + res.ticket;

                            Logger.debug("TTTalkWebview", "runJWTWebview sloLink = " + sloLink);

                            // Once this page loads, isTrustedPage compares the new page's host
                            // with startHost.
                            webView.loadUrl(sloLink);
                        }

                        @Override
                        public ResponseBase parseResponse(int requestId, String tag, String responseString) {
                            return ResponseBase.create(TicketResponse.class, responseString);
                        }
                    });
                }
            });
        }

    }

    /**
     * The host comparison ignores case, and scheme and port are not compared, so http and https
     * pages on the start host both count. It returns false before any page has loaded.
     */
    private boolean isTrustedPage() {
        String current = webView.getUrl();
        return current != null && startHost != null && startHost.equalsIgnoreCase(Uri.parse(current).getHost());
    }

    @Override
    public boolean canChildScrollUp() {
        // Returns true whenever the WebView is scrolled below its top, so the refresh layout knows
        // the content can still scroll up.
        return webView.getScrollY() > 0;
    }

}
