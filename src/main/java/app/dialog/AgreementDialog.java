/*
 * Shows a modal agreement prompt inside a BaseDialog built from the agreement layout and reports
 * the user's choice. A caller gets an instance through create, which inflates the dialog and wires
 * both buttons to this object. The caller then calls setAgreementType to fill the title and
 * description, and then show. Either button reports the stored type and the agree or disagree
 * outcome to the listener, then closes the dialog.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;

import app.settings2.ScreenNavigator;

public class AgreementDialog implements View.OnClickListener {
    /**
     * Fetched once, when the instance is constructed. setAgreementType uses its title as the
     * description for type 240 and its URL for type 15.
     */
    private final ScreenNavigator navigator = TTTalkApplication.AppSettingsProvider.getAppSettings();
    private Context context = null;
    private BaseDialog dialog = null;

    // 240: personal information agreement, 15: service agreement
    private long agreementType = 240L;
    private TextView titleText = null;
    private TextView descriptionText = null;

    private AgreementListener listener = null;

    public static interface AgreementListener {
        void onResult(DialogInterface dialog, long type, boolean agree);
    }

    private AgreementDialog setup(Context context, AgreementListener listener) {
        this.context = context;

        dialog = new BaseDialog.Builder(context, R.layout.dialog_agreement).build();
        dialog.setCanceledOnTouchOutside(false);

        titleText = (TextView) dialog.findViewById(R.id.agree_title_text);
        descriptionText = (TextView) dialog.findViewById(R.id.agree_description_text);

        View agree = dialog.findViewById(R.id.btn_agree);
        View disagree = dialog.findViewById(R.id.btn_disagree);

        agree.setOnClickListener(this);
        disagree.setOnClickListener(this);

        this.listener = listener;

        return this;
    }

    public static AgreementDialog create(Context context, AgreementListener listener) {
        return (new AgreementDialog()).setup(context, listener);
    }

    /**
     * Needs create to have run first, because it writes to the text views found there. A type
     * other than 240 or 15 is still stored and later reported, but both texts stay as the layout
     * defines them.
     */
    public void setAgreementType(long type) {
        this.agreementType = type;
        if(agreementType == 240L) {
            titleText.setText(R.string.agree_personal_information_used_title_1);
            descriptionText.setText(navigator.getTitle());
        } else if(agreementType == 15L) {
            titleText.setText(R.string.agree_service_title_1);
            descriptionText.setText(navigator.getUrl());
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == R.id.btn_agree) {
                listener.onResult(dialog, this.agreementType, true);
            } else if (v.getId() == R.id.btn_disagree) {
                listener.onResult(dialog, this.agreementType, false);
            }
        }
        // Reached for any click routed here, so the dialog closes even when no listener is set.
        dialog.dismiss();
    }

    public Window getWindow() {
        return this.dialog.getWindow();
    }

    public void show() {
        this.dialog.show();
    }
}
