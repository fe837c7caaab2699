/*
 * Lays out one feed image cell, with its inner frame, image and play-icon overlay, for either a
 * single full-width image or one image in a row of several. onFinishInflate must run first. It
 * reads the default square edge from AppConfig and the two margins from dimension resources, then
 * looks up the three children that the other methods use. Callers pick one sizing method per bind.
 * Each sizing method edits the cell's existing layout params in place, so the cell must already
 * hold params from its parent.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import app.settings.AppConfig;

import app.util.DisplayUtils;

/**
 * 布局展示 图片项，带video标志
 *
 */
public class ItemFeedAttachImage extends RelativeLayout {


    /**
     * 外层布局转换为图片size
     */
    public ViewGroup frameLayout = null;

    public ImageView attachImage = null;
    public ImageView videoPlayIcon = null;
    /**
     * Set once in onFinishInflate to the same value as itemWidth, so every image is square.
     */
    private int itemHeight = 0;
    private int itemWidth = 0;
    /**
     * Left and right padding of the cell, applied only in single-image mode.
     */
    private int sideMargin = 0;


    /**
     * Gap placed left of every image except the first in multi-image mode; it is added to that
     * cell's width instead of being set as a margin.
     */
    private int betweenMargin = 0;

    public ItemFeedAttachImage(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * 适应手机屏幕宽度的大小显示；单图
     */
    public void applyFixedSize() {


        Resources res = getResources();

        // The cell spans the whole screen while its height stays at the default edge; the
        // sideMargin padding then insets the frame, which fills what is left.
        int screenWidth = DisplayUtils.getScreenWidthPixels(res);
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = screenWidth;

        lp.height = itemHeight;

        setLayoutParams(lp);


        setPadding(sideMargin, 0, sideMargin, 0);

        RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);

        frameLayout.setLayoutParams(frameLp);
        // Insets the image by 1 pixel on every side inside the frame.
        frameLayout.setPadding(1, 1, 1, 1);

        FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight);

        attachImage.setLayoutParams(ivLp);
        // Both children get the same params object, so the play icon covers the image at the same
        // size.
        videoPlayIcon.setLayoutParams(ivLp);
    }

    /**
     * 显示播放按钮
     *
     * @param isShow
     */
    public void setVideoPlayVisible(boolean isShow) {
        // GONE rather than INVISIBLE, so the hidden icon takes no layout space.
        if (isShow) {
            videoPlayIcon.setVisibility(View.VISIBLE);
        } else {
            videoPlayIcon.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Resources res = getResources();
        // 图片默认大小

        itemHeight = itemWidth = AppConfig.feedImageWidth(res);
        // getDimension returns float pixels; the cast drops the fraction.
        sideMargin = (int) res.getDimension(R.dimen.item_list_feed_left_right_margin);

        betweenMargin = (int) res.getDimension(R.dimen.feed_image_between_margin);


        // Children are looked up here because they exist only once inflation is done.
        frameLayout = (ViewGroup) ViewFinder.findChildView(this, R.id.frame_layout);

        attachImage = (ImageView) ViewFinder.findChildView(this, R.id.attach_image);

        videoPlayIcon = (ImageView) ViewFinder.findChildView(this, R.id.video_play_icon);

    }


    /**
     * 多图时 选是否需要是否外围的空白Margin
     *
     * @param isFirst 是否第一个
     */
    public void setMultiSize(boolean isFirst) {


        // Example with itemWidth 200 and betweenMargin 8: the first cell is 200 wide with no left
        // gap and no left frame padding, and each later cell is 208 wide, its left 8 pixels being
        // padding.
        if (isFirst) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = itemWidth;

            lp.height = itemHeight;

            setLayoutParams(lp);

            RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);

            frameLayout.setLayoutParams(frameLp);
            frameLayout.setPadding(0, 1, 1, 1);

            FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(itemWidth, itemHeight);

            attachImage.setLayoutParams(ivLp);
            videoPlayIcon.setLayoutParams(ivLp);
        } else {

            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.width = itemWidth + betweenMargin;

            lp.height = itemHeight;

            setLayoutParams(lp);

            // Padding pushes the frame right by betweenMargin, so the gap belongs to this cell.
            setPadding(betweenMargin, 0, 0, 0);

            RelativeLayout.LayoutParams frameLp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);

            frameLayout.setLayoutParams(frameLp);
            frameLayout.setPadding(1, 1, 1, 1);

            FrameLayout.LayoutParams ivLp = new FrameLayout.LayoutParams(itemWidth, itemHeight);

            attachImage.setLayoutParams(ivLp);
            videoPlayIcon.setLayoutParams(ivLp);

        }

    }
}
