/*
 * Renders the header of a feed detail screen: sender and recipient info, an HTML body in a
 * WebView, image, file, place and calendar attachments, and a like/share/comment bar.
 * onFinishInflate binds every child view, hides the attachment sections and configures the
 * WebView, so the public fields and setters are usable only after inflation. Callers then fill the
 * header through the setters and loadHtmlContent; the attachment setters only append rows, so
 * clearAttachments must run before the header is filled again. Taps on views, and on links inside
 * the body, go to the single FeedDetailListener, and every call is skipped while no listener is
 * set. Link taps never navigate the WebView itself: the view client sends them to the listener, to
 * other apps, or through a server ticket request first.
 */
package com.lorsatix.mthink.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.activity.TTTalkWebview;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachPlace;
import com.lorsatix.mthink.ui.ViewFinder;

import java.util.Calendar;
import java.util.List;

import app.http.ServerApis;
import app.http.UploadCallback;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.TicketResponse;
import app.settings.AppConfig;
import app.util.AppUtils;

import debug.Logger;

/**
 * Must be created from an XML layout that holds all the child ids looked up in onFinishInflate,
 * because the constructor binds nothing and any lookup that finds no view leaves a null field that
 * later calls will dereference.
 */
public class HeaderFeedDetail	extends RelativeLayout 
{
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Feed Detail Listener Class
	 */
	public static interface FeedDetailListener {
		/**
		 * Each callback is raised only from this class's click handlers or its WebViewClient, and
		 * only when a listener has been set through setOnDetailListener.
		 */
		public void onRecipientClick(View view);
		public void onReaderClick(View view);
		public void onSenderPhotoClick(ImageView imageView);
		public void onUserNameClick(View view);
		/**
		 * The url argument is not the full link: it is the text after the "thing:hash/" prefix,
		 * and this is called only when that text is non-empty.
		 */
		public void onHashLinkClick(WebView webView, String url);
		public void onLikerClick(View view);
		/**
		 * pressed is the bookmark icon's selected state after it has been toggled, so it is
		 * already the new state.
		 */
		public void onBookmarkChanged(View view, boolean pressed);
		public void onLikeClick(View view);
		public void onCommentClick(View view);
		public void onShareClick(View view);
		public void onAttachFileClick(View view, FeedAttachFile attachFile);	
		public void onAttachPlaceClick(View view, FeedAttachPlace attachPlace);
		/**
		 * imageView is the inner image of the tapped gallery item, and attachImage is the object
		 * stored as that item's tag by setAttachImages.
		 */
		public void onAttachImageClick(ImageView imageView, FeedAttachImage attachImage);
		/**
		 * Called from onPageFinished each time the WebView reports that a page has finished
		 * loading.
		 */
		public void onPageLoaded(WebView webView);
	}


	/**
	 * Installed by setWebSettings; it receives progress updates but does nothing with them.
	 */
	private final class DetailWebChromeClient extends WebChromeClient 
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
		}
	}
	
	private final class DetailWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Sets pageLoaded before notifying, so the flag is already true when the listener's
			// onPageLoaded runs.
			pageLoaded = true;
			if (listener != null) {
				listener.onPageLoaded(view);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Every exit from this method returns true, including a null url, so the WebView never
			// loads a tapped link itself and every link is handled by one of the branches below.
			try {
				Context context = view.getContext();
				
				if (Logger.debugEnabled) {
					Logger.log(TAG, "shouldOverrideUrlLoading - url=" + url);
				}
				
				if (url != null) {
					// The prefix test is case-insensitive, but the substring is taken from the
					// original url, so the hash keeps its case: "Thing:Hash/Abc" yields "Abc". An
					// empty hash is consumed without calling the listener.
					if (url.toLowerCase().startsWith("thing:hash/")) {
						String hash = url.substring("thing:hash/".length());
						if (listener != null && !TextUtils.isEmpty(hash)) {
							listener.onHashLinkClick(view, hash);
						}
						return true;
					}
					else if (url.toLowerCase().startsWith("mailto:")) {
						// Hands mailto links to an app that handles ACTION_SENDTO. If none exists,
						// startActivity throws, and the outer catch only logs the exception.
						Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						context.startActivity(intent);
						return true;
					}
					else if (url.startsWith("cocoread://")) {
						if (!ServerApis.isServerUrl(url.substring("cocoread://".length()))) {
							return true;
						}
						 // Asks the server for a ticket, with request tag 0 and a parameter that
						 // AppUtils.buildParam builds from the address after the scheme and the
						 // key "rcvMailSn". This branch shows no loading dialog, unlike the
						 // mthinkslo one.
						 ServerApis.fetchMailTicket(context, 0, AppUtils.buildParam(url.substring("cocoread://".length()), "rcvMailSn"), 
								 new UploadCallback()
						{
							@Override
							public ResponseBase parseResponse(int reqTag, String method, String jsonText) {
								return ResponseBase.create(TicketResponse.class, jsonText);
							}
							
							@Override
							public void onStart(int reqTag, String method) {
							}
							
							@Override
							public void onSuccess(int reqTag, String method, ResponseBase response) {
								TicketResponse res = (TicketResponse)response;
								Uri thisUri = Uri.parse(url.substring("cocoread://".length()));
								Uri uri = thisUri.buildUpon().clearQuery().build();
								String thingUrl = uri.toString() + AppUtils.getQuerySeparator(uri.toString()) + "ticket=" + res.ticket;
								TTTalkWebview.start(context, "", thingUrl);

							}

							@Override
							public void onFailure(int reqTag, int statusCode, ErrorResponse errorResp) {    
								try {
									// Shows the server's error message in a dialog whose button
									// only dismisses it. Any exception thrown while building or
									// showing it, including one from a null errorResp, is caught
									// and logged.
									final Dialog dialog = DialogHelper.create(context, 4278190080L, 
											errorResp.message, new DialogHelper.DialogClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {	
											dialog.dismiss();
										}
									});
									// The dismiss listener is empty, so closing the dialog has no
									// further effect.
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface di)
										{	
										}
									});
									dialog.show();
								} catch (Exception e) {
									Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
								}	

							}
						});
					}
					else if (mode == 1 && url.startsWith("mthinkslo://")) {
						if (!ServerApis.isServerUrl(url.substring("mthinkslo://".length()))) {
							return true;
						}
						final String theUrl = url;
						final Context theContext = context;
						 ServerApis.newTicket(context, 0, new UploadCallback()
						{
							final BaseDialog loadingDialog;

							{
								// The instance initializer creates the loading dialog when this
								// callback is built, before newTicket runs, so onStart, onSuccess
								// and onFailure can all use it without a null check.
								loadingDialog = LoadingDialogFactory.create(theContext);
							}
							
							@Override
							public ResponseBase parseResponse(int reqTag, String method, String jsonText) {
								return ResponseBase.create(TicketResponse.class, jsonText);
							}
							
							@Override
							public void onStart(int reqTag, String method) {
								// Not cancelable, so the user cannot dismiss the dialog while the
								// ticket request is pending. Only onSuccess or onFailure closes
								// it.
								loadingDialog.setCancelable(false);
								loadingDialog.show();
							}
							
							@Override
							public void onSuccess(int reqTag, String method, ResponseBase response) {
								// Dismisses only if the dialog is still showing, and does so
								// before opening the target, so the dialog is not left over the
								// next screen.
								if (loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								TicketResponse res = (TicketResponse)response;
								String thingUrl = theUrl.substring("mthinkslo://".length()) + AppUtils.getQuerySeparator(theUrl) + "ticket=" + res.ticket;
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(thingUrl));
								theContext.startActivity(intent);
							}

							@Override
							public void onFailure(int reqTag, int statusCode, ErrorResponse errorResp) {    
								// Closes the loading dialog before showing the error dialog, so
								// the two are never on screen together.
								if (loadingDialog.isShowing()) {
									loadingDialog.dismiss();
								}
								try {
									final Dialog dialog = DialogHelper.create(theContext, 4278190080L, 
											errorResp.message, new DialogHelper.DialogClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {	
											dialog.dismiss();
										}
									});
									dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface di)
										{	
										}
									});
									dialog.show();
								} catch (Exception e) {
									Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
								}	

							}
						});
					}
					else {	
						// Fallback for every other URL. CATEGORY_BROWSABLE and
						// Browser.EXTRA_APPLICATION_ID let a browser reuse one window for links
						// coming from this app instead of opening a new one for each link.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
						context.startActivity(intent);
					}
				}
			}
			catch (Exception e) {
				// Failures such as a missing activity are logged only when debug logging is on,
				// and the link is still reported as handled.
				if (Logger.debugEnabled) {
					Logger.error(TAG, "shouldOverrideUrlLoading - Exception=[" + e.getMessage() + "]", e);
				}
			}
			
			return true;
		}
	}
	
	/**
	 *  Log Tag
	 */
	private static final String TAG = "HeaderFeedDetail";

	/**
	 *  Variables
	 */
	public int mode;
	/**
	 * Only one listener is held; setting another replaces it, and null is allowed because every
	 * call site checks for it.
	 */
	private FeedDetailListener listener = null;
	/**
	 * Set to true by DetailWebViewClient.onPageFinished.
	 */
	private boolean pageLoaded = false;
	
	/**
	 *  Components
	 */
    public View originalSenderLayout;
    public View originalDivider;
    public ImageView originalSenderPhotoImage;
    public TextView originalSenderNameText;
    public TextView originalDatetimeText;
    
    public ImageView userPhotoImage;
    public TextView userNameText;
    public TextView feedDateText;
    public TextView feedStateText;
    public TextView recipientText;
    public View bookmarkLayout;
    public Button bookmarkIcon;
    
    public View readerLayout;
    
    public TextView feedLikerText;
    public TextView feedReaderText;
    
    public TextView titleText;
    public WebView contentHtml;
    public View contentImages;
    public ViewGroup contentImageGallery;
    
	public View attachFileLayout;
	public View attachCalendarLayout;
	public View attachCalendarDateLayout;
	public View attachCalendarAttendeeLayout;
	
	public View attachPlaceLayout;
	
	public ViewGroup fileAttachList;
	public TextView calendarStartDateText;
	public TextView calendarEndDateText;
    public TextView calendarTimeText;
    public ViewGroup calendarAttendeeList;
    public Button calendarAcceptButton;
    public Button calendarHoldButton;
    public Button calendarRejectButton;
    public ImageView placeImage;
    public TextView placeText;
	
	public View bottomBar;
	public View likeLayout;
	public View shareLayout;
	public View commentLayout;
    public Button likeButton;
    public Button shareButton;
    public Button commentButton;
	
	
	/**
	 *  초기화
	 */
	public HeaderFeedDetail(Context context, AttributeSet attrs) {
		// Binds nothing; the child views are looked up later, in onFinishInflate.
		super(context, attrs);
	}
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 *  All-Day Spanned 생성하기
	 */
	private Spanned createAllDaySpan(int sbgColor, String date, String allDay) 
	{
		// The date is followed by two spaces, and the second text is appended in the given color.
		// createAllDaySpan(c, "D", "A") yields "D  A" with only "A" colored. setCalendar also uses
		// it to color time strings, not only the all-day label, and a null second argument fails
		// on length().
		SpannableStringBuilder ssb = new SpannableStringBuilder(String.format("%s  ", date));
		SpannableString span = new SpannableString(allDay);
		span.setSpan(new ForegroundColorSpan(sbgColor), 0, allDay.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextUtils.copySpansFrom(SpannableString.valueOf(allDay), 0, allDay.length(), java.lang.Object.class, span, 0);
		ssb.append(span);
		
		return ssb;
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  WebSettings Setup
	 */
	private void setWebSettings(WebView webView) 
	{
		// The WebView sizes itself to its content inside the scrolling parent, so its own
		// scrollbars and overscroll glow are turned off.
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		// Routes every link tap through DetailWebViewClient; without this call,
		// shouldOverrideUrlLoading and onPageLoaded would never run.
		webView.setWebViewClient(new DetailWebViewClient());
		webView.setWebChromeClient(new DetailWebChromeClient());
		// The view cannot take focus by key or touch, but it stays long-clickable.
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setLongClickable(true);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		// Pinch zoom is enabled, while the on-screen zoom buttons are hidden by
		// setDisplayZoomControls(false).
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// Resources are always fetched from the network, never served from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setBlockNetworkLoads(false);
		webSettings.setLoadsImagesAutomatically(true);
		// JavaScript is required for the highlight() function that loadHtmlContent embeds in each
		// page.
		webSettings.setJavaScriptEnabled(true);
		// Together with the viewport meta tag from loadHtmlContent, wide viewport plus overview
		// mode fits wide content to the screen width when the page is first shown.
		webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  첨부내용 Component Clear
	 */
	public void clearAttachments() {
		// Removes the rows and gallery items added by setFileAttach and setAttachImages. Those
		// methods only append, so skipping this before filling the header again would duplicate
		// entries. The attendee layout and the place image listener are left as they are.
		fileAttachList.removeAllViews();
        contentImageGallery.removeAllViews();
        
		attachFileLayout.setVisibility(View.GONE);

        contentImages.setVisibility(View.GONE);
        
        attachPlaceLayout.setVisibility(View.GONE);
        
        attachCalendarLayout.setVisibility(View.GONE);
        attachCalendarDateLayout.setVisibility(View.GONE);
	}
	
	/**
	 * After this call contentHtml is null, so loadHtmlContent, setWebSettings or a second
	 * destroyWebView would throw. Only this method catches its own exception.
	 */
	public void destroyWebView() {
		try {
			contentHtml.clearCache(true);
			contentHtml.clearView();
			contentHtml.clearDisappearingChildren();
			contentHtml.clearFocus();
			contentHtml.clearFormData();
			contentHtml.clearMatches();
			// The view is detached and its children removed before destroy(), because a WebView is
			// destroyed only after it has left the view hierarchy; destroy() comes last, once the
			// clear calls no longer need a live instance.
			removeView(contentHtml);
			contentHtml.removeAllViews();
			contentHtml.destroy();
			contentHtml = null;
		}
		catch (Exception e) {
			Logger.error(TAG, "destroy - Exception=" + e.getMessage(), e);
		}
	}
	
	/**
	 *  지정된 첨부파일 ID를 가지고 있는 ImageView 찾기
	 */
	public ImageView findAttachImageView(String fileId) 
	{
		// An empty or null id returns null without scanning the gallery.
		if (TextUtils.isEmpty(fileId)) {
			return null;
		}
		
		// Scans the gallery in order and returns the inner ImageView of the first item whose
		// tagged fileId matches. It assumes that every child is an ItemFeedAttachImage tagged by
		// setAttachImages; any other child would fail the cast.
		for (int i=0 ; i<contentImageGallery.getChildCount() ; i++) {
			ItemFeedAttachImage imageLayout = (ItemFeedAttachImage)contentImageGallery.getChildAt(i);
			FeedAttachImage attachImage = (FeedAttachImage)imageLayout.getTag();
			if (fileId.equals(attachImage.fileId)) {
				return imageLayout.attachImage;
			}
		}
		
		return null;
	}

	/**
	 *  HTML 내용 Loading
	 */
	public void loadHtmlContent(String htmlContent) {
		if (Logger.debugEnabled) {
			// In debug builds the whole body is written to the log.
			Logger.log(TAG, "loadDataWithBaseURL - htmlContent=" + htmlContent);
		}
		
		StringBuffer html = new StringBuffer();
		html.append("<html><head>");
		html.append("<meta name=\"viewport\" content=\"width=device-width\"/>");
		// Defines highlight(text), for callers to run through the WebView. Where window.find
		// exists, it turns on design mode, moves the selection to the start of the body and paints
		// each match yellow, collapsing the selection after each one so the next find moves
		// forward. Browsers that offer createTextRange use a text range loop instead.
		html.append("<script language=\"JavaScript\">");
		html.append("\tfunction highlight(text) {");
		html.append("\t\tif (window.find && window.getSelection) {");
		html.append("\t\t\tdocument.designMode = \"on\";");
		html.append("\t\t\tvar sel = window.getSelection();");
		html.append("\t\t\tsel.collapse(document.body, 0);");		
		html.append("\t\t\twhile (window.find(text)) {");
		html.append("\t\t\t\tdocument.execCommand(\"HiliteColor\", false, \"yellow\");");
		html.append("\t\t\t\tsel.collapseToEnd();");
		html.append("\t\t\t}");
		html.append("\t\t\tdocument.designMode = \"off\";");
		html.append("\t\t} ");
		html.append("\t\telse if (document.body.createTextRange) {");
		html.append("\t\t\tvar textRange = document.body.createTextRange();");
		html.append("\t\t\twhile (textRange.findText(text)) {");
		html.append("\t\t\t\ttextRange.execCommand(\"BackColor\", false, \"yellow\");");
		html.append("\t\t\t\ttextRange.collapse(false);");
		html.append("\t\t\t}");
		html.append("\t\t}");
		html.append("\t}");
		html.append("</script>");
		html.append("</head><body style=\"font-size : medium; word-wrap: break-word; padding-top: 0px; padding-left: 0px; padding-right: 0px;\">");
		// The caller's HTML is wrapped in a table row inside the body, after the page head and
		// script.
		html.append("<table><tr>").append(htmlContent).append("</tr></table>");
		html.append("</body></html>");		

		contentHtml.loadDataWithBaseURL("mthink://", html.toString(), "text/html", "utf-8", null);	
		// resumeTimers resumes JavaScript timers for every WebView in the process, not only this
		// one, so pages stay live even if timers were paused elsewhere.
		contentHtml.resumeTimers();
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  Calendar 첨부 등록 
	 */
	public void setCalendar(long startTime, long endTime, boolean allDay) 
	{
		// The attendee layout is not shown here; callers that need it must make it visible
		// themselves.
		attachCalendarLayout.setVisibility(View.VISIBLE);
		attachCalendarDateLayout.setVisibility(View.VISIBLE);
		
		Context context = getContext();
		int sbgColor;
		String dateText;
		
		// One Calendar instance serves both week lookups, and each call receives its own
		// timestamp.
		Calendar cal = Calendar.getInstance();
		long sWeek = AppUtils.getWeek(cal, startTime);
		long eWeek = AppUtils.getWeek(cal, endTime);
		if (Logger.debugEnabled) {
			Logger.log("MTHINK", "HeaderFeedDetail.setCalendar - " + "sWeek=" + sWeek + ", eWeek=" + eWeek);
		}
		
        //// 현재 시스템 시간 - Date Format 에 사용
        long currentTime = System.currentTimeMillis();
        
        //// Start 주와 End 주가 같은지 먼저 확인
        //// 같은경우 한줄, 다른경우 2줄로 기간을 표시
        if (sWeek == eWeek) {
        	//// 하루 종일인 경우
        	//// Start 날짜만 출력하고, All Day 표시
	        if (allDay) {
	    		// Same week and all day: only the start date is shown, followed by the colored
	    		// all-day label. The end date and time lines are hidden.
	    		sbgColor = getResources().getColor(R.color.color_feed_attch_calendar_time_text);
        		calendarEndDateText.setVisibility(View.GONE);							
        		calendarTimeText.setVisibility(View.GONE);							
        		calendarStartDateText.setVisibility(View.VISIBLE);							
	    		dateText = AppUtils.formatDate(context, startTime, currentTime);
	    		String allDayText = context.getResources().getString(R.string.state_all_day);	    		
	    		calendarStartDateText.setText(createAllDaySpan(sbgColor, dateText, allDayText));
			}
	        else {
        		calendarEndDateText.setVisibility(View.GONE);							
        		calendarStartDateText.setVisibility(View.VISIBLE);							
        		calendarTimeText.setVisibility(View.VISIBLE);							
	    		// Same week with times: the date line shows only the start date, and the time line
	    		// shows "sTime ~ eTime", for example "S ~ E" for start S and end E.
	    		dateText = AppUtils.formatDate(context, startTime, currentTime);
	    		calendarStartDateText.setText(dateText);							

				String sTime = AppUtils.formatTime(context, startTime);
				String eTime = AppUtils.formatTime(context, endTime);
        		calendarTimeText.setText(String.format("%s %s %s", sTime, "~", eTime));							
			}
       }
        else {
	        // Different weeks: the shared time line is hidden, and start and end get separate
	        // lines.
	        calendarTimeText.setVisibility(View.GONE);
	        
	        calendarStartDateText.setVisibility(View.VISIBLE);							
    		calendarEndDateText.setVisibility(View.VISIBLE);
    		
	        if (allDay) {
	    		sbgColor = getResources().getColor(R.color.color_feed_attch_calendar_time_text);
	    		String sDate = AppUtils.formatDate(context, startTime, currentTime);
	    		String eDate = AppUtils.formatDate(context, endTime, currentTime);
	    		String allDayText = context.getResources().getString(R.string.state_all_day);
	    		// Only the start line carries the all-day label; the end line shows the plain end
	    		// date.
	    		calendarStartDateText.setText(createAllDaySpan(sbgColor, sDate, allDayText));
	    		calendarEndDateText.setText(eDate);
			}
	        else {
	    		sbgColor = getResources().getColor(R.color.color_feed_attch_calendar_time_text);
	    		String sDate = AppUtils.formatDate(context, startTime, currentTime);
	    		String sTime = AppUtils.formatTime(context, startTime);
	    		
	    		String eDate = AppUtils.formatDate(context, endTime, currentTime);
	    		String eTime = AppUtils.formatTime(context, endTime);

	    		// Each line shows its own date, followed by its time in the highlight color: "D1
	    		// T1" on the start line and "D2  T2" on the end line.
	    		calendarStartDateText.setText(createAllDaySpan(sbgColor, sDate, sTime));
	    		calendarEndDateText.setText(createAllDaySpan(sbgColor, eDate, eTime));
	        }
        }
	}
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 *  첨부 이미지 등록
	 */
	public void setAttachImages(List<FeedAttachImage> attachImages, RequestManager imageManager) 
	{
		//// Layout 크기 세팅
		ViewGroup.LayoutParams layoutParams = contentImages.getLayoutParams();
		layoutParams.width = LayoutParams.MATCH_PARENT;
		// The gallery's height is set to the configured feed image width, so the strip is as tall
		// as one image is wide.
		layoutParams.height = AppConfig.feedImageWidth(getContext().getResources());
		contentImages.setLayoutParams(layoutParams);		
		
		//// 첨부 Image Layout 보이도록 변경
		contentImages.setVisibility(View.VISIBLE);

		//// 첨부 이미지 추가
		int attachImageCount = attachImages.size();
		// Each image adds one inflated item. With an empty list the container is shown but left
		// empty; a null list throws.
		for (int i=0 ; i<attachImageCount ; i++) {
			FeedAttachImage attachImage = attachImages.get(i);
			ItemFeedAttachImage imageLayout = (ItemFeedAttachImage)View.inflate(getContext(), 
					R.layout.item_feed_attachment_image, null);
			contentImageGallery.addView(imageLayout);
			if (attachImageCount == 1) {
				// A single image uses the fixed layout. With several images, setMultiSize receives
				// true only for the first item.
				imageLayout.applyFixedSize();			/// single mode
			}
			else {
				imageLayout.setMultiSize(i == 0);	/// multi mode
			}
			
			//// Load Image
			boolean gif = (attachImage.getAttachType() == 30);
			// The code treats attach type 30 as gif and shows the video-play overlay on those
			// items only.
			imageLayout.setVideoPlayVisible(gif);
			imageLayout.attachImage.setDrawingCacheEnabled(true);
			// Only a lone non-gif image loads its full URL untransformed. A lone gif, and every
			// image in a multi-image set, loads its thumbnail URL instead.
			if (attachImageCount == 1) {
				if (gif) {
					ImageLoader.displayColorOrImage(imageManager, attachImage.getThumbnailUrl(), imageLayout.attachImage);
				}
				else {
					ImageLoader.displayImageNoTransform(imageManager, attachImage.getUrl(), imageLayout.attachImage);
				}
			}
			else {
				ImageLoader.displayColorOrImage(imageManager, attachImage.getThumbnailUrl(), imageLayout.attachImage);				
			}
			
			// The tag is read back by the click handler and by findAttachImageView, so it must
			// hold the FeedAttachImage.
			imageLayout.setTag(attachImage);
			
			//// Image Click 리스너 등록
			imageLayout.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View view) {
					ItemFeedAttachImage imageView = (ItemFeedAttachImage)view;
					// Reads the tag from the clicked view rather than capturing the loop variable,
					// so the listener receives whatever object the item currently holds.
					FeedAttachImage attachImage = (FeedAttachImage)view.getTag();
					if (attachImage == null) {
						return;
					}
					
					if (listener != null) {
						listener.onAttachImageClick(imageView.attachImage, attachImage);
					}
				}
			});
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  첨부 지도정보 설정
	 */
	public void setAttachPlace(final FeedAttachPlace place, final RequestManager imageManager) 
	{
		attachPlaceLayout.setVisibility(View.VISIBLE);
		placeText.setText(place.placeName);
		
		// The same size is used for the frame's height and the image's height, so the map preview
		// matches the height of the image gallery.
		int size = AppConfig.feedImageWidth(getResources());

		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size);
		FrameLayout parent = (FrameLayout)ViewFinder.findChildView(attachPlaceLayout, R.id.attach_place_image_frame_layout);
		parent.setLayoutParams(params1);
		// The 1-pixel padding leaves a thin edge of the frame visible around the image.
		parent.setPadding(1, 1, 1, 1);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, size);
		placeImage.setLayoutParams(params2);

		ImageLoader.displayImageNoTransform(imageManager, place.getUrl(), placeImage);
		// Each call replaces the previous click listener, and the new one captures this call's
		// place object.
		placeImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onAttachPlaceClick(view, place);
				}
			}
		});
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  원래 발신자 정보 보이기/감추기
	 */
	public void setOriginalSenderVisible(boolean visible) {
		// The sender block and its divider are always shown or hidden together.
		if (visible) {
			originalSenderLayout.setVisibility(View.VISIBLE);
			originalDivider.setVisibility(View.VISIBLE);
		}
		else {
			originalSenderLayout.setVisibility(View.GONE);
			originalDivider.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onFinishInflate() 
	{
		// Runs after the XML children exist. The two listener fields used below are set by field
		// initializers during construction, so they are already non-null here.
		super.onFinishInflate();
		
        originalSenderLayout = ViewFinder.findChildView(this, R.id.original_sender_layout);
        originalDivider = ViewFinder.findChildView(this, R.id.original_divider);
        originalSenderPhotoImage = (ImageView)ViewFinder.findChildView(this, R.id.original_sender_photo_image);
        originalSenderNameText = (TextView)ViewFinder.findChildView(this, R.id.original_sender_name_text);
        originalDatetimeText = (TextView)ViewFinder.findChildView(this, R.id.original_datetime_text);
        userPhotoImage = (ImageView)ViewFinder.findChildView(this, R.id.user_photo_image);
        userNameText = (TextView)ViewFinder.findChildView(this, R.id.user_name_text);
        feedDateText = (TextView)ViewFinder.findChildView(this, R.id.feed_date_text);
        feedStateText = (TextView)ViewFinder.findChildView(this, R.id.feed_state_text);
        
        recipientText = (TextView)ViewFinder.findChildView(this, R.id.recipient_text);
        bookmarkIcon = (Button)ViewFinder.findChildView(this, R.id.bookmark_icon);
        // The layout and the icon share bookmarkClickListener, so a tap on either one toggles the
        // same state.
        bookmarkLayout = ViewFinder.findChildView(this, R.id.bookmark_layout);
        //// Bookmark 상태변경 리스너
        bookmarkLayout.setOnClickListener(bookmarkClickListener);
        bookmarkIcon.setOnClickListener(bookmarkClickListener);
        
        //// Reader 
        readerLayout = ViewFinder.findChildView(this, R.id.layout_reader);
        
        //// Liker State
        feedLikerText = (TextView)ViewFinder.findChildView(this, R.id.feed_liker_text);
        
        //// Reader State
        feedReaderText = (TextView)ViewFinder.findChildView(this, R.id.feed_reader_text);
        
        //// Clicks
        userPhotoImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onSenderPhotoClick((ImageView)view);
				}
			}
		});

        //// User Name Click
        userNameText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onUserNameClick(view);
				}
			}
		});
        
        //// Recipient Click
        recipientText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onRecipientClick(view);
				}
			}
		});
        
        //// Liker Click
        feedLikerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onLikerClick(view);
				}
			}
		});

        //// Reader Click
        feedReaderText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onReaderClick(view);
				}
			}
		});
        
        //// 간단제목
        titleText = (TextView)ViewFinder.findChildView(this, R.id.title_text);
        
        //// 본문 HTML 내용
        contentHtml = (WebView)ViewFinder.findChildView(this, R.id.content_html); 
        
        //// 첨부 이미지 Layout
        contentImages = ViewFinder.findChildView(this, R.id.content_images);
        contentImageGallery = (ViewGroup)ViewFinder.findChildView(this, R.id.content_image_gallery);
        
        //// 첨부 이미지 Layout - 감추기
		contentImages.setVisibility(View.GONE);
		
		// Must run after contentHtml has been looked up; otherwise the WebView clients and
		// settings would go to a null reference.
		setWebSettings(contentHtml);
	
		//// 첨부파일 영역관련
		attachFileLayout = ViewFinder.findChildView(this, R.id.layout_attach_file);
		
		//// 첨부지도 영역관련
		attachPlaceLayout  = ViewFinder.findChildView(this, R.id.layout_attach_place);
		
		//// 첨부파일, 지도정보 - 초기에 감춘다.
		attachFileLayout.setVisibility(View.GONE);
		attachPlaceLayout.setVisibility(View.GONE);
		
		//// Calendar Attach 
		attachCalendarLayout = ViewFinder.findChildView(this, R.id.layout_attach_calendar);	
		attachCalendarDateLayout = ViewFinder.findChildView(this, R.id.attach_calendar_date_layout);	
		attachCalendarAttendeeLayout = ViewFinder.findChildView(this, R.id.attach_calendar_attendee_layout);	

		//// Calendar - 초기에 감춘다.
		attachCalendarLayout.setVisibility(View.GONE);
		attachCalendarDateLayout.setVisibility(View.GONE);
		attachCalendarAttendeeLayout.setVisibility(View.GONE);		
		
		//// 일반 Attach List 
		fileAttachList = (ViewGroup)ViewFinder.findChildView(this, R.id.layout_file_attach_list);
		
        //// Calendar
		calendarStartDateText = (TextView)ViewFinder.findChildView(this, R.id.attch_calendar_date_start_text);
		calendarEndDateText = (TextView)ViewFinder.findChildView(this, R.id.attch_calendar_date_end_text);
        calendarTimeText = (TextView)ViewFinder.findChildView(this, R.id.attch_calendar_time_text);
        calendarAttendeeList = (ViewGroup)ViewFinder.findChildView(this, R.id.attach_calendar_attendee_list);
        calendarAcceptButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_calendar_accept);
        calendarHoldButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_calendar_hold);
        calendarRejectButton = (Button)ViewFinder.findChildView(this, R.id.btn_attach_calendar_reject);
        
        //// Place
        placeImage = (ImageView)ViewFinder.findChildView(this, R.id.attach_place_image);
        placeText = (TextView)ViewFinder.findChildView(this, R.id.attach_place_text);
        
        //// Bottom Bar
        bottomBar = ViewFinder.findChildView(this, R.id.layout_bottom_bar);
        likeLayout = ViewFinder.findChildView(this, R.id.btn_like_layout);
        shareLayout = ViewFinder.findChildView(this, R.id.btn_share_layout);
        commentLayout = ViewFinder.findChildView(this, R.id.btn_comment_layout);
        // All three bottom-bar layouts share actionClickListener, which tells them apart by view
        // id.
        likeLayout.setOnClickListener(actionClickListener);
        shareLayout.setOnClickListener(actionClickListener);
        commentLayout.setOnClickListener(actionClickListener);
        likeButton = (Button)ViewFinder.findChildView(this, R.id.btn_like);
        shareButton = (Button)ViewFinder.findChildView(this, R.id.btn_share);
        commentButton = (Button)ViewFinder.findChildView(this, R.id.btn_comment);
        
        //// Tracking, Sync 모두 사용하지 않으면 Share 버튼을 감춘다
    	if (!AppConfig.UserSettings.isTrackingEnabled() && !AppConfig.UserSettings.isSyncEnabled()) {
        	// With both tracking and sync off, the share button is hidden and its layout disabled.
        	// A disabled view does not deliver clicks, so onShareClick cannot fire.
        	shareButton.setVisibility(View.GONE);
        	shareLayout.setEnabled(false);
        }
	}
	
	///////////////////////////////////////////////////////////////////////////
	/**
	 *  Liker 상태 설정
	 */
	public void setFeedLikerState(int likerCount) 
	{
		// A zero or negative count shows "-" in the format string; for example 3 shows "3". The
		// text is made visible either way.
		if (likerCount <= 0) {
			feedLikerText.setText(getResources().getString(R.string.feed_deatil_liker_count, "-"));
		}
		else {
			feedLikerText.setText(getResources().getString(R.string.feed_deatil_liker_count, String.valueOf(likerCount)));
		}
		feedLikerText.setVisibility(View.VISIBLE);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  Reader 상태 설정
	 */
	public void setFeedReaderState(int readerCount) 
	{
		// Same rule as the liker count: a count of zero or less shows "-", otherwise the number is
		// shown, and the text becomes visible.
		if (readerCount <= 0) {
			feedReaderText.setText(getResources().getString(R.string.feed_deatil_reader_count, "-"));
		}
		else {
			feedReaderText.setText(getResources().getString(R.string.feed_deatil_reader_count, String.valueOf(readerCount)));
		}
		feedReaderText.setVisibility(View.VISIBLE);
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  첨부파일 등록
	 */
	public void setFileAttach(List<FeedAttachFile> attachFiles) 
	{
		//// 첨부파일일 영역을 보이도록 설정
		attachFileLayout.setVisibility(View.VISIBLE);
		
		//// 첨부 파일 정보를 추가
		for (FeedAttachFile attachFile : attachFiles) {
	        // Each file adds one new row to fileAttachList without removing earlier rows, so
	        // clearAttachments must run first when the list is rebuilt.
	        View fileView = View.inflate(getContext(), R.layout.item_feed_attachment_file, null);
	        fileAttachList.addView(fileView);
	        
	        TextView nameText = (TextView)ViewFinder.findChildView(fileView, R.id.file_name_text);
			TextView sizeText = (TextView)ViewFinder.findChildView(fileView, R.id.file_size_text);
			View iconView = (View)ViewFinder.findChildView(fileView, R.id.file_icon);
			View indView = (View)ViewFinder.findChildView(fileView, R.id.file_ind);

			nameText.setText(attachFile.fileName);
			sizeText.setText(AppUtils.formatFileSize(attachFile.fileSize));
			
			//// 첨부파일 상태에 따라 UI 설정
			if (attachFile.isDownloaded()) {
				// The icon and indicator views are optional in the row layout and are updated only
				// if found. A downloaded file shows the file icon with the indicator visible;
				// otherwise it shows the download icon and hides the indicator while keeping its
				// space.
				if (iconView != null) {
					iconView.setBackgroundResource(R.drawable.attach_ic_file);
				}
				
				if (indView != null) {
					indView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (iconView != null) {
					iconView.setBackgroundResource(R.drawable.attach_ic_download);
				}
				
				if (indView != null) {
					indView.setVisibility(View.INVISIBLE);
				}
			}
			
			// The tag lets the click handler and the single-file setFileAttach find this row's
			// file object later.
			fileView.setTag(attachFile);
			fileView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					FeedAttachFile attachFile = (FeedAttachFile)view.getTag();
					if (attachFile == null) {
						return;
					}
					
					if (listener != null) {
						listener.onAttachFileClick(view, attachFile);
					}
				}
			});
		}
	}
	
	/**
	 * Updates the one existing row whose tagged fileId matches. A null file, a null fileId or no
	 * matching row changes nothing, and the scan stops at the first match.
	 */
	public void setFileAttach(FeedAttachFile attachFile) 
	{
		if (attachFile == null || attachFile.fileId == null) {
			return;
		}
		
		for (int i=0 ; i<fileAttachList.getChildCount() ; i++) {
			View fileView = (View)fileAttachList.getChildAt(i);
			FeedAttachFile cachedFile = (FeedAttachFile)fileView.getTag();
			if (cachedFile != null && attachFile.fileId.equals(cachedFile.fileId)) {
				View iconView = (View)ViewFinder.findChildView(fileView, R.id.file_icon);
				View indView = (View)ViewFinder.findChildView(fileView, R.id.file_ind);
				//// 첨부파일 상태에 따라 UI 설정
				if (attachFile.isDownloaded()) {
					if (iconView != null) {
						iconView.setBackgroundResource(R.drawable.attach_ic_file);
					}
					
					if (indView != null) {
						indView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (iconView != null) {
						iconView.setBackgroundResource(R.drawable.attach_ic_download);
					}
					
					if (indView != null) {
						indView.setVisibility(View.INVISIBLE);
					}
				}
				// Stores the new object in place of the old one, so later clicks pass the updated
				// file state to onAttachFileClick.
				fileView.setTag(attachFile);
				
				break;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  Button Click 이벤트 처리
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View testView)
		{
			// With no listener set, clicks on the bottom bar are ignored.
			if (listener == null) {
				return;
			}
			
			int id = testView.getId();
			if (id == R.id.btn_like_layout) {
				//// Like/Dislike
				listener.onLikeClick(likeButton);
			}
			else if (id == R.id.btn_share_layout) {
				listener.onShareClick(shareButton);
			}
			else if (id == R.id.btn_comment_layout) {
				listener.onCommentClick(commentButton);
			}
		}
	};

	///////////////////////////////////////////////////////////////////////////
	/**
	 *  Bookmark 정보 변경
	 */
	private View.OnClickListener bookmarkClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			//// Bookmark 상태 변경
			bookmarkIcon.setSelected(!bookmarkIcon.isSelected());
			//// Listener 호출
			if (listener != null) {
				listener.onBookmarkChanged(bookmarkIcon, bookmarkIcon.isSelected());
			}
		}
	};
	
	
	
	/**
	 *  Bookmark Layout 의 Visibility 변경
	 */
	public void setBookmarkVisibilty(int visibility) {
		// visibility takes a View constant: VISIBLE, INVISIBLE or GONE.
		bookmarkLayout.setVisibility(visibility);
	}
	
	/**
	 *  Reader Layout 의 Visibility 변경
	 */
	public void setReaderVisibility(int visibility) {
		readerLayout.setVisibility(visibility);
	}
	
	/**
	 *  Recipient Layout 의 Visibility 변경
	 */
	public void setRecipientVisibility(int visibility) {
		recipientText.setVisibility(visibility);
	}
	
	/**
	 *  Bottom Layout 의 Visibility 변경
	 */
	public void setBottomBarVisibility(int visibility) {
		bottomBar.setVisibility(visibility);
	}
	
	/**
	 *  Set Like for Feed
	 */
	public void setFeedLike(boolean like) {
		// Changes only the button's selected state; the listener is not notified.
		likeButton.setSelected(like);
	}
	
	/**
	 *  FeedDetailListener 설정하기
	 */
	public void setOnDetailListener(FeedDetailListener detailListener) {
		// Replaces any earlier listener; null disables every callback.
		listener = detailListener;
	}
	
}
