/*
 * Intent action and extra keys for the MQTT-N status broadcast, so that the sender and its
 * receivers use the same strings. Every extra key shares the "mqttn." prefix.
 */
package callback;

/**
 * Names of the MQTT-N service's status broadcast and of the extras it carries.
 */
public interface ServiceConstants {
    /**
     * A receiver filters on this action, and the extras below travel on intents that carry it.
     */
    String ACTION_BROADCAST = "com.lorsatix.mthink.mqtt.service.MQTTNService.STATUS";

    String EXTRA_CALLBACK_HANDLE = "mqttn.clientHandle";
    String EXTRA_STATUS = "mqttn.status";
    String EXTRA_ACTIVITY_TOKEN = "mqttn.activityToken";
    String EXTRA_INVOCATION_CONTEXT = "mqttn.invocationContext";
    /** What the broadcast reports: "trace", or an action name such as "connect" or "messageArrived". */
    String EXTRA_CATEGORY = "mqttn.category";
    String EXTRA_LEVEL = "mqttn.level";
    String EXTRA_TAG = "mqttn.tag";
    String EXTRA_MESSAGE = "mqttn.message";
    String EXTRA_EXCEPTION = "mqttn.exception";
    String EXTRA_TOPIC = "mqttn.topic";
    String EXTRA_PAYLOAD = "mqttn.payload";
    String EXTRA_QOS = "mqttn.qos";
    String EXTRA_RETAINED = "mqttn.retained";
    String EXTRA_MESSAGE_ID = "mqttn.messageId";
    String EXTRA_RECONNECT = "mqttn.reconnect";
    String EXTRA_SERVER_URI = "mqttn.serverURI";
}
