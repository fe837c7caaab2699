package com.lorsatix.mthink.hywu;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.settings.DatabankSettings;

import app.settings2.ScreenNavigator;

/**
 * Application that keeps all TTTalkApplication startup and supplies DatabankSettings as its
 * settings screen navigator.
 */
public class DatabankApplication extends TTTalkApplication {

    @Override
    protected ScreenNavigator createAppSettings() {
        return new DatabankSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
