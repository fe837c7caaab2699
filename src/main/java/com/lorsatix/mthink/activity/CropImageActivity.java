/*
 * Lets the user crop an image, passed as the intent's data Uri, to a square and hands the saved
 * crop back to the calling fragment. start launches the screen for a result. onCreate reads the
 * requested edge length and the source, loads the image into the crop view when its file exists,
 * and wires the two buttons. Done runs SaveCropTask, which crops and saves off the UI thread and
 * then sets the result. Cancel and the end of the task both leave through onInit, which finishes
 * with the slide-down exit animation.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.dialog.DialogHelper;
import app.settings.AppConfig;
import app.util.AppUtils;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.crop.CropImageView;
import debug.Logger;

import java.io.File;

public class CropImageActivity extends TTTalkActivity {
    /**
     * Source image taken from the launching intent's data; onCreate finishes at once if it is
     * null.
     */
    private Uri sourceUri = null;
    private int cropSize = 0;

    private CropImageView cropImageView = null;
    private Button doneButton = null;
    private Button cancelButton = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int btnId = view.getId();

            if (btnId == R.id.btn_done) {
                new SaveCropTask().runSave();
            } else if (btnId == R.id.btn_cancel) {
                // Cancel sets no result, so the caller receives RESULT_CANCELED, the platform
                // default.
                onInit();
            }
        }
    };

    /**
     * Launched through the fragment so that onActivityResult arrives at that fragment with
     * requestCode. The source goes in the intent data and the size in an extra that onCreate reads
     * back.
     */
    public static void start(Fragment fragment, Uri source, int requestedSize, int requestCode) {
        final Activity activity = fragment.getActivity();
        final Intent newIntent = new Intent(activity, CropImageActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_crop_size", requestedSize);
        newIntent.setData(source);
        fragment.startActivityForResult(newIntent, requestCode);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    public void onInit() {
        finish();

        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent getIntent = getIntent();
        // Edge length in pixels of the square crop, falling back to AppConfig.thumbnailHeight when
        // the launcher gave no size.
        cropSize = getIntent.getIntExtra("tttalk_crop_size", AppConfig.thumbnailHeight);
        sourceUri = getIntent.getData();
        if (sourceUri == null) {
            Logger.warn("CropImageActivity", "onCreate - mSourceUri is NULL");
            finish();
            // Returns before the buttons are looked up, so nothing on the screen is wired.
            return;
        }

        final File bitmapFile = FileLoader.getFile(sourceUri);
        if (bitmapFile.exists()) {
            try {
                cropImageView = (CropImageView) ViewFinder.findActivityView(this, R.id.crop_image_view);
                // A 1:1 ratio keeps the selection square, matching the cropSize by cropSize output
                // that SaveCropTask asks for.
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setGuidelines(0);
                cropImageView.setImageUri(sourceUri);
            }
            catch (Exception error) {
                // A failure in view setup is only logged; the screen stays open and the buttons
                // are still wired below.
                Logger.error("CropImageActivity",
                        "onCreate - Exception=" + error.getMessage(), error);
            }

        }
        else {
            Logger.warn("CropImageActivity",
                    "onCreate - bitmapFile isn't exist, path=" + sourceUri.toString());

            // Missing file: show an error dialog whose button closes the screen. cropImageView
            // stays null in this case.
            final Dialog popupDialog = DialogHelper.create(this,
                    4278190080L,
                    R.string.error_file_not_exist,
                    new DialogHelper.DialogClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int positionType) {
                            dialog.dismiss();
                            finish();
                        }

                    });
            popupDialog.show();
        }

        doneButton = (Button) ViewFinder.findActivityView(this, R.id.btn_done);
        cancelButton = (Button) ViewFinder.findActivityView(this, R.id.btn_cancel);

        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    @Override
    public int getInvalidId() {
        return 100;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.crop_image_activity;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /* Internal classes
     * ===================================================*/
    private class SaveCropTask extends AsyncTask<Void, Void, Uri> {
        @Override
        protected Uri doInBackground(Void... params) {
            Uri resultUri = null;
            try {
                // If cropImageView was never set up, this throws and is caught below, leaving
                // resultUri null.
                final Bitmap croppedBitmap = cropImageView.getCroppedImage(cropSize, cropSize);
                resultUri = FileLoader.saveBitmapAsUri(croppedBitmap);

                // The bitmap is only needed until it is saved, so its pixels are released here.
                // The null check covers a crop that produced no bitmap.
                if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                    croppedBitmap.recycle();
                }
            }
            catch (Exception error) {
                Logger.error("CropImageActivity",
                        "SaveCropTask - Exception=" + error.getMessage(), error);
            }

            return resultUri;
        }

        protected void onPostExecute(Uri resultUri) {
            if (resultUri != null) {
                // The launching intent is reused as the result with its data replaced by the saved
                // crop's Uri, so any other extras it carried go back too.
                final Intent getIntent = getIntent();
                getIntent.setData(resultUri);
                setResult(RESULT_OK, getIntent);
            }
            else {
                // A failed crop or save reports cancellation.
                setResult(RESULT_CANCELED);
            }
            // setResult has already run, so the result is in place before onInit finishes the
            // activity.
            onInit();
        }

        public void runSave() {
            AppUtils.executeTask(this, new Void[0]);
        }
    }
}
