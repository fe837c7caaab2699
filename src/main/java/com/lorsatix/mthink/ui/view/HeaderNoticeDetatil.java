package com.lorsatix.mthink.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.NoticeDetail;
import com.lorsatix.mthink.store.TTTalkContent.NoticeDetail.AttachmentInfo;
import com.lorsatix.mthink.ui.ViewFinder;

import java.util.List;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.ServerApis;
import app.http.UploadCallback;
import debug.Logger;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.TicketResponse;
import app.util.AppUtils;

public class HeaderNoticeDetatil extends RelativeLayout {

	public WebView contentWeb;
	public View imagesLayout;
	public ViewGroup imageGallery;
	
	/**
	 * Stays null until setOnDetailListener is called, and while it is null, taps on attachment
	 * rows do nothing.
	 */
	private OnDetailListener detailListener = null;
	/**
	 * Set to true by NoticeWebViewClient.onPageFinished once the WebView reports that the page has
	 * loaded.
	 */
	private boolean pageFinished = false;
	
	public View attachFileLayout;
	public View attachCalendarLayout;
	public View calendarDateLayout;
	public View calendarAttendeeLayout;
	public View attachPlaceLayout;
	public ViewGroup fileAttachList;
	public TextView calendarStartDateText;
	public TextView calendarEndDateText;
	public TextView calendarTimeText;
	public ViewGroup calendarAttendeeList;
	public Button acceptButton;
	public Button holdButton;
	public Button rejectButton;
	
	public ImageView placeImage;
	public TextView placeText;
	
	public HeaderNoticeDetatil(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	private final class NoticeChromeClient extends WebChromeClient {
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
		
	}

	/**
	 * Handles page-load events and decides where each link tapped inside the notice body goes.
	 */
	private final class NoticeWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			pageFinished = true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		/**
		 * Returning true stops the WebView from loading the URL itself, because an intent or the
		 * ticket request handles it instead. Only an exception makes this return false, which lets
		 * the WebView load the URL.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				final String url) {
			try {
				final Context context = view.getContext();
				
				if (Logger.DEBUG) {
					Logger.debug("ItemNoticeAttachment",
							"shouldOverrideUrlLoading - url=" + url);
				}

				// A null url skips this branch, and the startsWith call below then throws, so the
				// catch block returns false.
				if (url != null && url.toLowerCase().startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url));
					context.startActivity(intent);
					return true;
				}
				else if (url.startsWith("mthinkslo://")) {
					// The part after the scheme must pass ServerApis.isServerUrl. If it does not,
					// the link is consumed and nothing is opened.
					if (!ServerApis.isServerUrl(url.substring("mthinkslo://".length()))) {
						return true;
					}
					// The callback's onStart shows a loading dialog, and onSuccess or onFailure
					// dismisses it before acting on the result.
					ServerApis.newTicket(context, 0, new UploadCallback() {
						// This dialog is created once, when the callback object is built, so
						// onStart, onSuccess and onFailure all work on the same dialog.
						final BaseDialog loadingDialog;
						
						{
							loadingDialog = LoadingDialogFactory.create(context);
						}
						
						@Override
						public void onFailure(int id, int responseCode,
								ErrorResponse errorRes) {
							if(loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							
							try {
								// Shows the server's error message in a dialog whose button only
								// closes it. If errorRes is null, the exception is caught and
								// logged below.
								Dialog errDialog = DialogHelper.create(context, 4278190080L, errorRes.message, new DialogHelper.DialogClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int button) {
										dialog.dismiss();
									}
								});
								
								errDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
		
									@Override
									public void onDismiss(DialogInterface arg0) {
										
									}
									
								});
								
								errDialog.show();
							} catch (Exception ex) {
								Logger.error("ItemNoticeAttachment",
										"onHttpSendFailure - Exception="
												+ ex.getMessage(), ex);
							}
						}

						@Override
						public void onStart(int id, String url) {
							// The dialog is made non-cancelable, so the user cannot close it while
							// the ticket request is still running.
							loadingDialog.setCancelable(false);
							loadingDialog.show();
						}

						@Override
						public void onSuccess(int id, String requestUrl,
								ResponseBase response) {
							if(loadingDialog.isShowing()) {
								loadingDialog.dismiss();
							}
							
							TicketResponse ticketRes = (TicketResponse)response;
							
							// strip the "mthinkslo://" prefix and append the issued ticket
							String newUrl = url.substring(12)
									+ AppUtils.getQuerySeparator(url) + "ticket="
									+ ticketRes.ticket;

							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(newUrl));
							
							context.startActivity(intent);
						}

						@Override
						public ResponseBase parseResponse(int id, String url,
								String content) {
							// Turns the raw response body into a TicketResponse, which onSuccess
							// depends on.
							return ResponseBase.create(
									TicketResponse.class, content);
						}
					});
				} else {
					// For any other scheme, the BROWSABLE category and EXTRA_APPLICATION_ID set to
					// this package let the browser reuse one window for links opened from this
					// app.
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.putExtra(Browser.EXTRA_APPLICATION_ID,
							context.getPackageName());
					context.startActivity(intent);
				}
			} catch (Exception ex) {
				if (Logger.DEBUG) {
					Logger.error("ItemNoticeAttachment",
							"shouldOverrideUrlLoading - Exception=["
									+ ex.getMessage() + "]", ex);
				}

				// This is reached, for example, when no activity can handle the intent; the
				// WebView then tries to load the URL itself.
				return false;
			}

			return true;
		}
	}

	/**
	 * Hides the WebView's scrollbars and overscroll effect, installs the link-routing clients, and
	 * sets up zoom, caching and viewport fitting.
	 */
	private void setWebSettings(WebView webView) {
		// turn off horizontal scroll
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setWebViewClient(new NoticeWebViewClient());
		webView.setWebChromeClient(new NoticeChromeClient());
		// Focus is turned off for both keys and touch, while long-clicks stay enabled.
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setLongClickable(true);
		// configure the webview
		WebSettings s = webView.getSettings();
		// zooming of webview is ok
		s.setSupportZoom(true);
		s.setBuiltInZoomControls(true);
		// Pinch zoom keeps working through the built-in zoom, but the on-screen zoom buttons are
		// hidden.
		s.setDisplayZoomControls(false);
		// Content is always loaded from the network and never from the cache.
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setRenderPriority(WebSettings.RenderPriority.HIGH);
		s.setBlockNetworkLoads(false);

		// JavaScript is needed for the highlight function of the page
		s.setLoadsImagesAutomatically(true);
		s.setJavaScriptEnabled(true);

		// Together with the page's width=device-width viewport tag, these two settings fit the
		// page to the screen width when it first opens.
		s.setUseWideViewPort(true);

		s.setLoadWithOverviewMode(true);
	}

	/**
	 * Wraps the given HTML in a full page and loads it into contentWeb, so contentWeb must already
	 * be set by onFinishInflate. htmlContent is inserted unescaped between <tr> and </tr>.
	 */
	public void loadContent(String htmlContent) {
		if (Logger.DEBUG) {
			Logger.debug("ItemNoticeAttachment", "loadDataWithBaseURL - htmlContent="
					+ htmlContent);
		}

		// The page script defines highlight(text), which marks every match in yellow. It uses
		// window.find where that exists and createTextRange otherwise, and turns designMode on
		// only while the marking runs.
		StringBuffer sb = new StringBuffer();
		sb.append("<html><head>").append(
				"<meta name=\"viewport\" content=\"width=device-width\"/>")
				.append(
						"<script language=\"JavaScript\">")
				.append("	function highlight(text) {")
				.append("		if (window.find && window.getSelection) {")
				.append("			document.designMode = \"on\";")
				.append("			var sel = window.getSelection();")
				.append("			sel.collapse(document.body, 0);")
				.append("			while (window.find(text)) {")
				.append(
						"				document.execCommand(\"HiliteColor\", false, \"yellow\");")
				.append("				sel.collapseToEnd();")
				.append("			}")
				.append("			document.designMode = \"off\";")
				.append("		} ")
				.append("		else if (document.body.createTextRange) {")
				.append(
						"			var textRange = document.body.createTextRange();")
				.append("			while (textRange.findText(text)) {")
				.append(
						"				textRange.execCommand(\"BackColor\", false, \"yellow\");")
				.append("				textRange.collapse(false);")
				.append("			}").append("		}").append("	}").append(
						"</script>").append(
										"</head><body style=\"font-size : medium; word-wrap: break-word; padding-top: 0px; padding-left: 0px; padding-right: 0px;\">")
				.append("<table><tr>").append(htmlContent).append("</tr></table>")
				.append("</body></html>");

		contentWeb.loadDataWithBaseURL("mthink://", sb.toString(), "text/html",
				"utf-8", null);
		contentWeb.resumeTimers();

	}
	
	/**
	 * Each lookup assumes its id exists in the inflated layout. The image, file, place and
	 * calendar sections start hidden and stay hidden until a setter shows them.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		contentWeb = (WebView)ViewFinder.findChildView(this, R.id.content_html);
		
		imagesLayout = ViewFinder.findChildView(this, R.id.content_images);
		imageGallery = (ViewGroup)ViewFinder.findChildView(this, R.id.content_image_gallery);
		imagesLayout.setVisibility(View.GONE);
		
		setWebSettings(contentWeb);
		
		attachFileLayout = ViewFinder.findChildView(this, R.id.layout_attach_file);
		attachPlaceLayout = ViewFinder.findChildView(this, R.id.layout_attach_place);
		attachFileLayout.setVisibility(View.GONE);
		attachPlaceLayout.setVisibility(View.GONE);
		
		attachCalendarLayout = ViewFinder.findChildView(this, R.id.layout_attach_calendar);
		calendarDateLayout = ViewFinder.findChildView(this, R.id.attach_calendar_date_layout);
		calendarAttendeeLayout = ViewFinder.findChildView(this, R.id.attach_calendar_attendee_layout);
		attachCalendarLayout.setVisibility(View.GONE);
		calendarDateLayout.setVisibility(View.GONE);
		calendarAttendeeLayout.setVisibility(View.GONE);

		fileAttachList = (ViewGroup)ViewFinder.findChildView(this, R.id.layout_file_attach_list);
		calendarStartDateText = (TextView)ViewFinder.findChildView(this, R.id.attch_calendar_date_start_text);
		calendarEndDateText = (TextView)ViewFinder.findChildView(this, R.id.attch_calendar_date_end_text);
		calendarTimeText = (TextView)ViewFinder.findChildView(this, R.id.attch_calendar_time_text);
		calendarAttendeeList = (ViewGroup)ViewFinder.findChildView(this, R.id.attach_calendar_attendee_list);
		
		acceptButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_calendar_accept);
		holdButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_calendar_hold);
		rejectButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_calendar_reject);
		
		placeImage = (ImageView)ViewFinder.findChildView(this, R.id.attach_place_image);
		placeText = (TextView)ViewFinder.findChildView(this, R.id.attach_place_text);
	}
	
	/**
	 * Makes the file section visible and adds one row per attachment. Earlier rows are not
	 * removed, so each call appends more. An empty list shows the section with no rows.
	 */
	public void setFileAttach(List<AttachmentInfo> attachmentList) {
		
		attachFileLayout.setVisibility(View.VISIBLE);
		
		for(AttachmentInfo info:attachmentList) {
			// The row is inflated without a parent and then added to fileAttachList, so it takes
			// that container's layout parameters.
			View item = View.inflate(getContext(), R.layout.item_feed_attachment_file, null);
			fileAttachList.addView(item);
			
			TextView fileNameText = (TextView)ViewFinder.findChildView(item, R.id.file_name_text);
			TextView fileSizeText = (TextView)ViewFinder.findChildView(item, R.id.file_size_text);
			View fileIcon = ViewFinder.findChildView(item, R.id.file_icon);
			View fileInd = ViewFinder.findChildView(item, R.id.file_ind);
			
			fileNameText.setText(info.fileName);
			fileSizeText.setText(AppUtils.formatFileSize(info.fileSize));
			
			// The icon and indicator views are null-checked, so the row layout may leave either of
			// them out.
			if(null != fileIcon) {
				fileIcon.setBackgroundResource(R.drawable.attach_ic_download);
			}
			
			if(null != fileInd) {
				fileInd.setVisibility(View.INVISIBLE);
			}
			
			// Each row stores its own AttachmentInfo as its tag, and the click handler reads it
			// back from the tapped view.
			item.setTag(info);
			
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AttachmentInfo attachInfo = (NoticeDetail.AttachmentInfo)v.getTag();

					if(null != attachInfo && null != detailListener) {
						detailListener.onAttachmentClick(v, attachInfo);
					}
				}
			});
		}
	}
	
	public void setOnDetailListener(OnDetailListener listener) {
		detailListener = listener;
	}
	
	/**
	 * Receives taps on file attachment rows, along with the row's view and the attachment it
	 * shows.
	 */
	public interface OnDetailListener {
		void onAttachmentClick(View view, NoticeDetail.AttachmentInfo info);
	}
}
