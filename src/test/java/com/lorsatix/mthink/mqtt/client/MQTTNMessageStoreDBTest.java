package com.lorsatix.mthink.mqtt.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MQTTNMessageStoreDBTest {
    @Test
    public void arrivedMessageIsDiscardedOnceAndOnlyByItsConnection() {
        MQTTNMessageStore store = new MQTTNMessageStoreDB(RuntimeEnvironment.getApplication());
        String id = store.storeArrived("tcp://host:1883:client", "/chat/room", new MqttMessage(new byte[]{1, 2, 3}));

        assertFalse(store.discardArrived("tcp://host:1883:other", id));
        assertTrue(store.discardArrived("tcp://host:1883:client", id));
        assertFalse(store.discardArrived("tcp://host:1883:client", id));
    }
}
