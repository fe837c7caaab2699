/*
 * Shows a full-screen incoming video-call prompt that wakes the screen and appears over the lock
 * screen, with the caller's name, picture and a title taken from a '|'-separated schema string in
 * the intent. Accept hands the schema as data to a fixed activity of another app, or opens a
 * download URL when that app has no launch intent. Cancel only closes the prompt.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.http.ServerApis;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import debug.Logger;

public class TelefaceActivity extends Activity {

    /**
     * The raw schema string supplies the title and is also forwarded unchanged as the Uri on
     * accept.
     */
    private String schema;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.videocall_btn_ok:
                    Logger.debug("VideoCallingActivity", "schema" + schema);
                    // A launch intent exists only when the target package is installed. An empty
                    // schema also leads to the download branch.
                    if (!TextUtils.isEmpty(schema) && getPackageManager().getLaunchIntentForPackage("air.thingthing") != null) {
                        try {
                            Intent i = new Intent();
                            i.setClassName("air.thingthing", "air.thingthing.AppEntry");
                            i.setData(Uri.parse(schema));
                            startActivity(i);

                            // The prompt closes only after the start succeeds; if the start
                            // throws, it stays open.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse("http://203.0.113.10:140/thingthing.apk"));
                        startActivity(i);
                    }
                    break;
                case R.id.videocall_btn_cancel:
                    finish();
                    break;

            }
        }
    };
    Ringtone ringtone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These flags turn the screen on, keep it on, and show the prompt above the keyguard, so
        // it is visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.teleface_activity);

        Uri notification = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                notification);

        String url = getIntent().getStringExtra("SCHEMA_VIDEO_CALLING_IMGURL");
        schema = getIntent().getStringExtra("SCHEMA_VIDEO_CALLING_SCHEMA");

        TextView title = (TextView) ViewFinder.findActivityView(this, R.id.videocall_txt_title);
        TextView userName = (TextView) ViewFinder.findActivityView(this, R.id.videocall_txt_user_name);
        Button ok = (Button) ViewFinder.findActivityView(this, R.id.videocall_btn_ok);
        Button cancel = (Button) ViewFinder.findActivityView(this, R.id.videocall_btn_cancel);

        ok.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);

        // The title is the sixth '|' field, at index 5, so the schema must hold at least six
        // fields; a|b|c|d|e|T gives T. [|] matches a literal bar, because a bare | would mean
        // alternation in the regex.
        title.setText(schema.split("[|]")[5]);
        userName.setText(getIntent().getStringExtra("SCHEMA_VIDEO_CALLING_SENDERNAME"));
        // The image URL is resolved through ServerApis.resolveUrl before it loads into the
        // circular view.
        ImageLoader.displayGroupThumb(ImageLoader.requestManagerFor(this), ServerApis.resolveUrl(url), (CircleImageView) findViewById(R.id.videocall_img));
    }
}
