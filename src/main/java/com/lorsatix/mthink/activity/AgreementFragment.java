/*
 * Shows one of two agreement screens: a title bar with a back button over a description text. The
 * text is chosen once, in onCreateView, from agreementType and the app settings object. Back
 * clicks go through clickListener and onLeftClick to the registered AgreementListener.
 * setAgreementType and setListener must be called before the view is created and before the user
 * taps back.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;

import app.settings2.ScreenNavigator;

public class AgreementFragment extends ChatBaseFragment {
    public interface AgreementListener {
        void onBack(AgreementFragment f);
    }

    private AgreementListener listener = null;
    private Activity activity = null;
    private View titleLayout = null;
    private TextView titleText = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private TextView descriptionText = null;
    /**
     * Defaults to the personal information agreement. It is read only in onCreateView, so changing
     * it later does not refresh a view that is already built.
     */
    private long agreementType = 240L;

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    @Override
    public int getInvalidId() {
        return 34;
    }

    public void setListener(AgreementListener listener) {
        this.listener = listener;
    }

    public void setAgreementType(long agreementType) {
        this.agreementType = agreementType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_agreement_fragment, container, false);
        // May be null. The null checks below then leave the description with whatever text the
        // layout gives it.
        ScreenNavigator settings = TTTalkApplication.AppSettingsProvider.getAppSettings();
        this.titleLayout = ViewFinder.findChildView(rootView, R.id.layout_title);
        this.titleLayout.setVisibility(0);
        this.titleText = (TextView) ViewFinder.findChildView(this.titleLayout, R.id.title_title_text);
        this.leftButton = (Button) ViewFinder.findChildView(this.titleLayout, R.id.title_left_button);
        this.rightButton = (Button) ViewFinder.findChildView(this.titleLayout, R.id.title_right_button);
        // INVISIBLE rather than GONE, so the unused right button still takes its place in the
        // title bar.
        this.rightButton.setVisibility(4);
        this.leftButton.setOnClickListener(this.clickListener);
        this.descriptionText = (TextView) ViewFinder.findChildView(rootView, R.id.agree_description_text);
        // 240: personal information agreement, 15: service agreement
        if (this.agreementType == 240L) {
            this.titleText.setText(R.string.agree_personal_information_used_title_3);
            if (settings != null) {
                this.descriptionText.setText(settings.getTitle());
            }
        } else if (this.agreementType == 15L) {
            this.titleText.setText(R.string.agree_service_title_3);
            if (settings != null) {
                this.descriptionText.setText(settings.getUrl());
            }
        }
        return rootView;
    }

    private void onLeftClick(View v) {
        // The id check ignores clicks from any other view. With no listener set, tapping back does
        // nothing.
        if (v.getId() == R.id.title_left_button && this.listener != null) {
            this.listener.onBack(this);
        }
    }

    private final View.OnClickListener clickListener = v -> {
        AgreementFragment.this.onLeftClick(v);
    };
}
