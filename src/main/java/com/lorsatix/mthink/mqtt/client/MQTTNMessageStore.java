package com.lorsatix.mthink.mqtt.client;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Keeps arrived messages until the application has handled them, so a message is not lost when
 * nobody listens at the moment it arrives.
 */
public interface MQTTNMessageStore {
    /**
     * Stores a message that arrived on a connection and returns the id it was stored under.
     */
    String storeArrived(String clientHandle, String topic, MqttMessage message);

    /**
     * Removes a stored message once the application has handled it. True if it was stored.
     */
    boolean discardArrived(String clientHandle, String id);
}
