/*
 * WebView that pins vertical scroll at zero and controls when size changes reach the WebView base
 * class. onSizeChanged records each new size in lastWidth/lastHeight and passes it on through
 * dispatchSuperSizeChanged, but only while resizePending is unset and the previous change is at
 * least 200 ms old. A touch or the DelayedRunner callback sets resizePending. If useDelayedResize
 * was set at inflation, sizes go straight to the base class and none of this filtering applies.
 */
package com.lorsatix.mthink.ui.view.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.profile.DelayedRunner;

import app.settings.AppConfig;

import debug.Logger;

public class MessageWebView extends WebView
{
    private static Handler sharedMainHandler;

    /**
     * Creates the main-looper Handler on first call and returns that same instance to every later
     * caller in any instance of this class.
     */
    public static Handler getMainThreadHandler()
    {
        if (sharedMainHandler == null)
        {
            sharedMainHandler = new Handler(Looper.getMainLooper());
        }
        return sharedMainHandler;
    }
    /**
     * The runner's callback is performSizeChangeDelayed, and it is given the shared main-looper
     * handler; its two numeric arguments are passed to DelayedRunner as they are.
     */
    private final DelayedRunner resizeDelayer = new DelayedRunner("MessageWebViewContent", new Runnable()
    {
        @Override
        public void run()
        {
            performSizeChangeDelayed();
        }
    }, getMainThreadHandler(), 200, 300);
    /**
     * Set by onTouchEvent and performSizeChangeDelayed, and nothing in this class clears it, so
     * once true, onSizeChanged stops forwarding sizes.
     */
    private boolean resizePending;
    private final static String TAG = "MessageWebView";
    private int lastWidth;
    private int lastHeight;
    private long lastSizeChangeTime;
    private boolean useDelayedResize;
    public MessageWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Starting at -1 makes the first interval large: with now = 1000, 1000 - (-1) = 1001,
        // which is not under 200, so the first change does not count as recent.
        lastSizeChangeTime = -1L;
        useDelayedResize = false;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Read only after inflation, so any size change before this point takes the filtering
        // path.
        useDelayedResize = AppConfig.isLollipopOrLater();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if(useDelayedResize)
        {
            super.onSizeChanged(w, h, oldw, oldh);
            return;
        }
        // Stored before the filter so that any later dispatch, including the delayed one, reports
        // the newest size rather than the one current at that call.
        lastWidth = w;
        lastHeight = h;
        long now = System.currentTimeMillis();
        boolean isRecentlySized = now - lastSizeChangeTime < 200L;
        if(Logger.enabled)
            Logger.debug(TAG, (new StringBuilder()).append("onSizeChanged - w=").append(w).append(", h=").append(h).append(", ow=").append(oldw).append(", oh=").append(oldh).append(", y=").append(getScrollY()).toString());
        // Brings scroll state up to date before deciding whether the base class sees the new size.
        computeScroll();
        // Size changes are passed on only until the user has touched the view or a delayed resize ran
        if(!resizePending && !isRecentlySized)
        {
            if(isRecentlySized)
                resizeDelayer.reschedule();
            else
                dispatchSuperSizeChanged(oldw, oldh);
        } else
        if(Logger.enabled)
            Logger.debug(TAG, (new StringBuilder()).append("onSizeChanged - recentlySized=").append(isRecentlySized).append(", interval=").append(now - lastSizeChangeTime).toString());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        resizePending = true;
        // A touch also snaps any vertical offset back to the top, in line with scrollTo dropping
        // y.
        if(getScrollY() > 0)
            scrollTo(getScrollX(), 0);
        return super.onTouchEvent(event);
    }

    private void performSizeChangeDelayed()
    {
        resizePending = true;
        if(Logger.enabled)
            Logger.debug(TAG, (new StringBuilder()).append("performSizeChangeDelayed - getHeight=").append(getHeight()).toString());
        // The view's current width and height go in as the old size, and the recorded
        // lastWidth/lastHeight as the new one.
        dispatchSuperSizeChanged(getWidth(), getHeight());
    }
    
    private void dispatchSuperSizeChanged(int oldw, int oldh)
    {
        // The new size always comes from the recorded fields; only the old size varies with the
        // caller.
        super.onSizeChanged(lastWidth, lastHeight, oldw, oldh);
    }

    // Vertical scrolling is locked; only the horizontal offset is applied
    @Override
    public void scrollTo(int x, int y)
    {
        super.scrollTo(x, 0);
    }

}
