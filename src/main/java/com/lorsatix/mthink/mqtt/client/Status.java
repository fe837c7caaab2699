/*
 * Lists the three outcomes an MQTT-N service operation can report.
 */
package com.lorsatix.mthink.mqtt.client;

/**
 * Result of an MQTT-N service operation, sent with every status broadcast.
 */
public enum Status {
    OK,
    ERROR,
    NO_RESULT
}
