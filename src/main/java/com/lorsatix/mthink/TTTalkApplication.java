/*
 * Installs multidex before the base context is used. onCreate then publishes static handles (the
 * instance, the app context, a main-thread Handler and the ScreenNavigator), which other classes
 * reach through the nested AppSettingsProvider and UiThreadPoster. onCreate also creates the
 * settings, preferences, chat connection, chat repository and hashtag singletons. Memory callbacks
 * are forwarded to Glide's cache.
 */
package com.lorsatix.mthink;

import android.content.Context;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.bumptech.glide.Glide;
import com.lorsatix.mthink.settings.DefaultSettings;

import app.profile.ChatConnection;
import app.settings.AppConfig;
import app.settings2.Preferences;
import app.settings2.ScreenNavigator;
import app.settings2.SettingsStore;
import app.settings2.HashTagStore;

import debug.Logger;

import chat.ChatRepository;

public class TTTalkApplication extends MultiDexApplication {
    private static String logTag = TTTalkApplication.class.getSimpleName();

    private static TTTalkApplication instance;

    public static volatile ScreenNavigator appSettings;
    public static volatile Context appContext;
    public static volatile Handler mainHandler;

    public static class AppSettingsProvider {
        public static ScreenNavigator getAppSettings() {
            // When onCreate produced null, creation is retried on each call. This dereferences
            // instance, so onCreate must have run first.
            if (appSettings == null) {
                appSettings = instance.createAppSettings();
            }
            return appSettings;
        }
    }

    public static class UiThreadPoster {
        public static void post(Runnable r) {
            // mainHandler is bound to the main looper in onCreate, so posted runnables run on the
            // UI thread. Before onCreate it is null.
            mainHandler.post(r);
        }

        public static void postDelayed(Runnable r, long delayMillis) {
            mainHandler.postDelayed(r, delayMillis);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any code from secondary dex files is loaded.
        androidx.multidex.MultiDex.install(this);
    }

    protected ScreenNavigator createAppSettings() {
        // Returns DefaultSettings only when AppConfig.cacheEnabled is set. Otherwise it returns
        // null, and AppSettingsProvider retries on its next call.
        if (AppConfig.cacheEnabled) {
            return new DefaultSettings();
        }
        Logger.w(logTag, "getAppSettings - No configuration !!!!");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.enabled) Logger.d(logTag, "onCreate - create TTTalkApplication");
        // instance is set before anything here can reach AppSettingsProvider.
        instance = this;

        appSettings = createAppSettings();
        appContext = getApplicationContext();
        // The handler is built from appContext's main looper, so appContext must be assigned
        // first.
        mainHandler = new Handler(appContext.getMainLooper());

        // init settings resource
        SettingsStore settings = SettingsStore.getInstance(appContext);
        Preferences.getInstance(appContext);

        // init chat connection
        ChatConnection chatconnection = ChatConnection.init(appContext);

        // init chat repository
        ChatRepository mainRepos = ChatRepository.getInstance(appContext);

        HashTagStore tags = HashTagStore.getInstance(appContext);
        // The tag is added and saved again on every launch.
        tags.addTag("#MThink");
        tags.save();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Glide.get(this).clearMemory();
        Logger.w(logTag, "onLowMemory - low memory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
        Logger.w(logTag, "onTrimMemory - onTrimMemory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (Logger.enabled) Logger.d(logTag, "onTerminate - terminate Appication");
    }
}
