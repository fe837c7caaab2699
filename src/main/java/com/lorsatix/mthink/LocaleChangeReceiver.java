/*
 * On each broadcast it receives, shows a short locale-change toast and starts the login screen.
 * The login intent comes from the app's ScreenNavigator, with a new DefaultSettings as the
 * fallback when that intent is null.
 */
package com.lorsatix.mthink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.settings.DefaultSettings;

import androidx.core.content.ContextCompat;

public class LocaleChangeReceiver extends BroadcastReceiver {
    private final String logTag = LocaleChangeReceiver.class.getSimpleName();;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Toast.makeText(context, R.string.info_change_locale, Toast.LENGTH_SHORT).show();

            // If getAppSettings returns null, this call throws, and the empty catch below ends
            // onReceive right after the toast.
            Intent loginIntent = TTTalkApplication.AppSettingsProvider.getAppSettings().createLoginIntent(context);
            if (loginIntent == null) {
                loginIntent = new DefaultSettings().createLoginIntent(context);
            }

            ContextCompat.startActivity(context, loginIntent, null);
        }
        catch (Exception e) {
        }
    }
}
