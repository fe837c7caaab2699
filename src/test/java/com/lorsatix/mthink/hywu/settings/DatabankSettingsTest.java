package com.lorsatix.mthink.hywu.settings;

import static org.junit.Assert.assertEquals;

import com.lorsatix.mthink.settings.DefaultSettings;

import org.junit.After;
import org.junit.Test;

public class DatabankSettingsTest {
    @After
    public void clear() {
        System.clearProperty(DatabankSettings.PROP_MQTT_URI);
        System.clearProperty(DatabankSettings.PROP_SERVER_URL);
    }

    @Test
    public void serversComeFromPropertiesWithTheDefaultsOtherwise() {
        DatabankSettings settings = new DatabankSettings();
        assertEquals(new DefaultSettings().getDescription(), settings.getDescription());

        System.setProperty(DatabankSettings.PROP_MQTT_URI, "tcp://127.0.0.1:1883");
        System.setProperty(DatabankSettings.PROP_SERVER_URL, "http://127.0.0.1:8080");
        assertEquals("tcp://127.0.0.1:1883", settings.getDescription());
        assertEquals("http://127.0.0.1:8080", settings.getSubtitle());
    }
}
