/*
 * Builds every dialog in this package from a layout resource. The same id picks the window style
 * through resolveTheme, becomes the content view, and decides which size or behavior adjustments
 * the constructor applies. Message, menu, color, channel-login and number layouts get a
 * screen-bound width, and the login layout also gets half the screen height. The agreement layout
 * spans the full screen width. The barcode layout closes on tap and, in one application package,
 * runs a 60-second countdown that closes it. The other methods fill views by id after
 * construction, while dismiss and onStop absorb teardown failures and stop the countdown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;

import app.http.ServerApis;
import debug.Logger;
import app.util.DisplayUtils;

public class BaseDialog extends Dialog {
    public static class Params {
        public Context context;
        public int themeRes;

        public Params(Context context, int themeId) {
            this.context = context;
            this.themeRes = themeId;
        }
    }

    /**
     * Despite the parameter name, themeId must be a layout resource; build passes it unchanged to
     * the constructor.
     */
    public static class Builder {
        private Params params = null;

        public Builder(Context context, int themeId) {
            params = new Params(context, themeId);
        }

        public BaseDialog build() {
            return new BaseDialog(params.context, params.themeRes);
        }
    }

    protected boolean flag = false;
    protected boolean enabled = false;
    protected Object tag = null;
    private CountDownTimer timer = null;

    protected BaseDialog(Context context, int themeId) {
        // resolveTheme is static because super must be called first, so it maps the layout id to a
        // style before any view exists.
        super(context, resolveTheme(context, themeId));

        // the id is the layout to show; the theme is chosen from it
        setContentView(themeId);

        int dialogBoxWidth = DisplayUtils.getScreenWidthPixels(context.getResources());

        int box_width = (int) context.getResources().getDimension(R.dimen.dialig_box_width);
        context.getResources().getDimension(R.dimen.dialig_box_height);
        int margin = (int) context.getResources().getDimension(R.dimen.dialig_box_margin);

        // Example with a 900 px box width and a 20 px margin: a 1080 px screen is not narrower, so
        // the width becomes 900 - 40 = 860. A 720 px screen gives 720 - 40 = 680. Either way the
        // margin is kept on both sides.
        int newWidth = dialogBoxWidth;

        if (newWidth < box_width) {
            newWidth -= (margin * 2);
        } else {
            newWidth = box_width - (margin * 2);
        }

        // Each branch below expects the layout to contain a view with id dialog_layout; a layout
        // without it leaves the container null here.
        if (themeId == R.layout.dialog_message || themeId == R.layout.dialog_menu
                || themeId == R.layout.dialog_colors || themeId == R.layout.dialog_login_channel
                || themeId == R.layout.dialog_number) {
            // Set width by screen width.
            View container = this.findViewById(R.id.dialog_layout);
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = newWidth;
            container.setLayoutParams(params);
        } else if (themeId == R.layout.dialog_login) {
            int screenHeight = DisplayUtils.getScreenHeightPixels(context.getResources());
            // For a 1920 px tall screen and a 20 px margin this gives 960 - 20 = 940.
            int newHeight = (screenHeight / 2) - margin;

            View container = this.findViewById(R.id.dialog_layout);
            ViewGroup.LayoutParams params = container.getLayoutParams();

            params.width = newWidth;
            params.height = newHeight;
            container.setLayoutParams(params);
        } else if (themeId == R.layout.dialog_barcode) {
            final LinearLayout container = (LinearLayout) this.findViewById(R.id.dialog_layout);
            container.setOnClickListener((View v) -> onContainerClick(v));

            // The countdown is shown only for this package.
            if("com.lorsatix.mthink.kumoh".equals(context.getPackageName())) {
                // Runs for 60 seconds with a tick each second. The child-index lookups below
                // depend on the barcode layout's nesting, so reordering its views breaks the
                // casts.
                timer = new CountDownTimer(60 * 1000, 1000) {
                    final ProgressBar progressBar = (ProgressBar) ((LinearLayout) ((LinearLayout) container.getChildAt(0)).getChildAt(3)).getChildAt(1);
                    final TextView timerText = (TextView) ((LinearLayout) ((LinearLayout) container.getChildAt(0)).getChildAt(3)).getChildAt(2);
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Integer division rounds down, so with the + 1 the text reads 60 at 59998
                        // ms left and 1 in the final second rather than 0.
                        int remain = (int) (millisUntilFinished / 1000);
                        timerText.setText(String.format("%d초", remain + 1));
                        progressBar.setProgress(remain + 1);
                    }

                    @Override
                    public void onFinish() {
                        // Goes through the overriding dismiss, so a failure while closing is only
                        // logged.
                        BaseDialog.this.dismiss();
                    }
                };
                timer.start();
            }
        } else if (themeId == R.layout.dialog_agreement) {
            View container = this.findViewById(R.id.dialog_layout);
            ViewGroup.LayoutParams params = container.getLayoutParams();
            params.width = dialogBoxWidth;
            container.setLayoutParams(params);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void dismiss() {
        // Wraps the framework dismiss so that any exception, such as one raised when the window is
        // no longer attached, is logged instead of reaching callers.
        try {
            super.dismiss();
        } catch (Exception e) {
            Logger.error("MTHINK", "Exception=" + e.getMessage(), e);
        }
    }

    public void setBarcodeImage(Bitmap bitmap) {
        ImageView image = (ImageView) this.findViewById(R.id.dialog_barcode_image);
        image.setImageBitmap(bitmap);
    }

    public void setBarcodeInfo(String text) {
        TextView info = (TextView) this.findViewById(R.id.dialog_barcode_txt_info);
        info.setText(text);
    }

    /**
     * Does nothing outside one application package. Inside it, child indexes find the thumbnail
     * under the first child's second child and the texts under its third child. The path is
     * resolved to a full server URL before the image loads.
     */
    public void setBarcodeDetails(String path, String id, String company, String department) {
        if("com.lorsatix.mthink.kumoh".equals(getContext().getPackageName())) {
            LinearLayout container = (LinearLayout) this.findViewById(R.id.dialog_layout);
            LinearLayout layout = (LinearLayout) container.getChildAt(0);
            LinearLayout image = (LinearLayout) layout.getChildAt(1);
            ImageLoader.displayUserThumbOnError(ImageLoader.requestManagerFor(getContext()), ServerApis.resolveUrl(path), (ImageView) image.getChildAt(0));

            TextView id2 = (TextView) this.findViewById(R.id.dialog_barcode_txt_info);
            id2.setText(id);

            LinearLayout company_text = (LinearLayout) layout.getChildAt(2);
            ((TextView) ((LinearLayout) company_text.getChildAt(0)).getChildAt(2)).setText(company);

            LinearLayout department_text = (LinearLayout) layout.getChildAt(2);
            ((TextView) ((LinearLayout) department_text.getChildAt(0)).getChildAt(3)).setText(department);
        }
    }

    public void setBarcodeNumber(String text) {
        TextView number = (TextView) this.findViewById(R.id.dialog_barcode_txt_number);
        number.setText(text);
    }

    /**
     * The button text setters quietly skip layouts that lack the target button.
     */
    public void setButton2Text(int resId) {
        TextView button = (TextView) this.findViewById(R.id.dialog_button2);
        if (null != button) {
            button.setText(resId);
        }
    }

    public void setButton2Text(String value) {
        TextView button = (TextView) this.findViewById(R.id.dialog_button2);
        if (null != button) {
            button.setText(value);
        }
    }

    public void setButtonMiddleText(String value) {
        TextView button = (TextView) this.findViewById(R.id.dialog_btn_middle);
        if (null != button) {
            button.setText(value);
        }
    }

    public void setButton1Text(int resId) {
        TextView button = (TextView) this.findViewById(R.id.dialog_button1);
        if (null != button) {
            button.setText(resId);
        }
    }

    public void setButton1Text(String value) {
        TextView button = (TextView) this.findViewById(R.id.dialog_button1);
        if (null != button) {
            button.setText(value);
        }
    }

    /**
     * Example: flags 0xFF0000FFL set bits under the top and low masks but none under 0xffff00, so
     * button 1 and button 2 get the paint flags and the middle button does not. Flags is a long,
     * so a masked value is never negative, and > 0 means any bit is set.
     */
    public void applyButtonFlags(long flags, int paintFlags) {
        TextView btn_0 = (TextView) this.findViewById(R.id.dialog_button1);
        TextView btn_1 = (TextView) this.findViewById(R.id.dialog_button2);
        TextView btn_2 = (TextView) this.findViewById(R.id.dialog_btn_middle);

        // high byte: button 1, middle bytes: middle button, low byte: button 2
        if ((flags & 0xff000000L) > 0) {
            applyPaintFlags(btn_0, paintFlags);
        }
        if ((flags & 0xffff00L) > 0) {
            applyPaintFlags(btn_2, paintFlags);
        }
        if ((flags & 0xffL) > 0) {
            applyPaintFlags(btn_1, paintFlags);
        }
    }

    private void applyPaintFlags(TextView button, int paintFlags) {
        // A mask of -33 is ANDed in, clearing the bits it lacks; any other value is ORed in,
        // adding its bits to the current ones.
        if (paintFlags == -33) {
            button.setPaintFlags(paintFlags & button.getPaintFlags());
        } else {
            button.setPaintFlags(paintFlags | button.getPaintFlags());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The timer is only created under the same package check. Stopping the dialog cancels it,
        // so no further ticks or dismiss calls arrive.
        if("com.lorsatix.mthink.kumoh".equals(getContext().getPackageName())) {
            if(timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Login and progress layouts get one style, the number layout another, and every other layout
     * the default style.
     */
    private static final int resolveTheme(Context context, int resId) {
        if (resId == R.layout.dialog_login || resId == R.layout.dialog_progress) {
            return R.style.Theme_DimDiable_Dialog;
        }
        if (resId == R.layout.dialog_number) {
            return R.style.Theme_HoloLight_Dialog;
        }
        return R.style.Theme_DimEnable_Dialog;
    }

    private void onContainerClick(View view) {
        this.dismiss();
    }
}
