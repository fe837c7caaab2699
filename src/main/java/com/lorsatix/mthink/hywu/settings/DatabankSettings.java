/*
 * Supplies the Databank tenant's settings by overriding DefaultSettings getters. Each server
 * getter reads a JVM system property and falls back to the inherited value. The two agreement
 * getters read string resources through the application context, and the tab list is one fixed
 * shared list.
 */
package com.lorsatix.mthink.hywu.settings;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.settings.DefaultSettings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Settings of the Databank tenant. Its servers are those of DefaultSettings unless a system
 * property names others, so a build or test can point the app at a server of its own:
 * mthink.server.url (HTTP base, e.g. http://127.0.0.1:8080), mthink.server.port (HTTP port),
 * mthink.server.sslPort (HTTPS port), mthink.mqtt.uri (broker, e.g. tcp://127.0.0.1:1883) and
 * mthink.places.url (Google Places web service base, e.g. http://127.0.0.1:8080).
 */
public class DatabankSettings extends DefaultSettings {
    /**
     * The getters read these properties on every call and cache nothing, so setting one at run
     * time changes what later calls return.
     */
    public static final String PROP_SERVER_URL = "mthink.server.url";
    public static final String PROP_SERVER_PORT = "mthink.server.port";
    public static final String PROP_SERVER_SSL_PORT = "mthink.server.sslPort";
    public static final String PROP_MQTT_URI = "mthink.mqtt.uri";
    public static final String PROP_PLACES_URL = "mthink.places.url";

    /** Tab order of the main screen: feeds, chat rooms, alerts, calendar, members, dashboard. */
    private static final ArrayList<Integer> tabCodes = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5));

    /** HTTP server base. */
    @Override
    public String getSubtitle() {
        return System.getProperty(PROP_SERVER_URL, super.getSubtitle());
    }

    /** MQTT broker URI. */
    @Override
    public String getDescription() {
        return System.getProperty(PROP_MQTT_URI, super.getDescription());
    }

    /** HTTP port. */
    @Override
    public int getCount() {
        // A property value that is not a number makes Integer.parseInt throw
        // NumberFormatException, with no fallback to the inherited port. The default path turns
        // the inherited int into text and back, e.g. 8080 becomes "8080" and then 8080.
        return Integer.parseInt(System.getProperty(PROP_SERVER_PORT, Integer.toString(super.getCount())));
    }

    /** HTTPS port. */
    @Override
    public int getIndex() {
        // The same parse rule as the HTTP port applies to the HTTPS port.
        return Integer.parseInt(System.getProperty(PROP_SERVER_SSL_PORT, Integer.toString(super.getIndex())));
    }

    /** Google Places web service base. */
    @Override
    public String getPlacesUrl() {
        return System.getProperty(PROP_PLACES_URL, super.getPlacesUrl());
    }

    /** Text of the personal-information agreement. */
    @Override
    public String getTitle() {
        // TTTalkApplication.appContext is read on each call, so it must be set before this is
        // asked for.
        return TTTalkApplication.appContext.getString(R.string.agree_personal_information_text);
    }

    /** Text of the service terms. */
    @Override
    public String getUrl() {
        return TTTalkApplication.appContext.getString(R.string.agree_service_text);
    }

    @Override
    public ArrayList<Integer> getCodeList() {
        // Every call and every instance gets the same list object, not a copy, so any change a
        // caller makes shows in all later calls.
        return tabCodes;
    }
}
