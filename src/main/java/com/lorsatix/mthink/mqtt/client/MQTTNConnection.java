/*
 * Wraps one Paho MqttAsyncClient and reports every outcome as a Bundle through
 * service.broadcastStatus. result() starts each bundle. Success paths broadcast OK, and failed()
 * adds the message and exception, logs, and broadcasts ERROR. The Paho callbacks at the end reach
 * this object because connect registers it as the client's callback, and they broadcast with no
 * caller context. The volatile flags connecting, disconnecting and closed drive reconnect and the
 * state queries. The client is built on the first connect and built again when connect follows
 * close. Calls made while not connected broadcast ERROR "not connected".
 */
package com.lorsatix.mthink.mqtt.client;

import android.os.Bundle;

import com.lorsatix.mthink.mqtt.service.MQTTNService;

import callback.ServiceConstants;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * One MQTT connection of the MQTT-N service, identified by its client handle. Every operation
 * reports its outcome to the application through the service's status broadcast, with the
 * action name in EXTRA_CATEGORY and the caller's invocation context and activity token.
 */
public class MQTTNConnection implements MqttCallbackExtended {
    private static final String TAG = "MQTTNConnection";
    /**
     * Quiesce time in milliseconds that the two-argument disconnect gives Paho to finish work in
     * flight before it disconnects.
     */
    private static final long DEFAULT_QUIESCE = 30000L;

    private final MQTTNService service;
    private final String serverURI;
    private final String clientId;
    private final MqttClientPersistence persistence;
    private final String clientHandle;

    /**
     * Stays null until the first connect and is replaced when connect follows close.
     */
    private MqttAsyncClient client;
    /**
     * Kept as passed, even null. Reconnect runs only while this is non-null.
     */
    private MqttConnectOptions connectOptions;
    /**
     * These flags are volatile because Paho listeners change them on its own threads while callers
     * read them.
     */
    private volatile boolean connecting = false;
    private volatile boolean disconnecting = false;
    private volatile boolean closed = false;

    public MQTTNConnection(MQTTNService service, String serverURI, String clientId, MqttClientPersistence persistence, String clientHandle) {
        this.service = service;
        this.serverURI = serverURI;
        this.clientId = clientId;
        // A null persistence becomes MemoryPersistence, so in-flight QoS 1 and 2 state lives only
        // in memory.
        this.persistence = persistence != null ? persistence : new MemoryPersistence();
        this.clientHandle = clientHandle;
    }

    public void connect(MqttConnectOptions options, String invocationContext, String activityToken) {
        // The options are stored before any check, so even a call that finds the client already
        // connected updates what reconnect will use.
        connectOptions = options;
        // This one bundle is captured by both listener methods, so success and failure each report
        // with this caller's context and token.
        final Bundle data = result("connect", invocationContext, activityToken);
        try {
            // After close, a fresh client is built with the same URI, id and persistence, and
            // clearing closed lets reconnect work again.
            if (client == null || closed) {
                client = new MqttAsyncClient(serverURI, clientId, persistence);
                client.setCallback(this);
                closed = false;
            }
            // Already connected: the call reports OK at once without contacting the broker.
            if (client.isConnected()) {
                service.broadcastStatus(clientHandle, Status.OK, data);
                return;
            }
            // A second connect while one is pending returns with no broadcast, so only the first
            // caller receives a result.
            if (connecting) {
                service.traceDebug(TAG, "connect - already connecting, clientHandle=" + clientHandle);
                return;
            }
            // The flag is set before the call because the listener may clear it on another thread
            // before connect returns.
            connecting = true;
            // Null options mean Paho defaults, while the stored connectOptions stays null.
            client.connect(options != null ? options : new MqttConnectOptions(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    connecting = false;
                    service.broadcastStatus(clientHandle, Status.OK, data);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    connecting = false;
                    failed(data, exception);
                }
            });
        } catch (MqttException e) {
            // On a synchronous throw no listener will run, so the flag is cleared here.
            connecting = false;
            failed(data, e);
        }
    }

    public void close() {
        service.traceDebug(TAG, "close - clientHandle=" + clientHandle);
        // Closed is set first, even with no client, so isClosed is true and reconnect refuses
        // until the next connect.
        closed = true;
        if (client == null) return;
        try {
            if (client.isConnected()) {
                // The forced disconnect uses no quiesce and waits at most 1000 ms. Paho's close
                // requires a disconnected client.
                client.disconnectForcibly(0, 1000);
            }
            client.close();
        } catch (MqttException e) {
            service.traceException(TAG, "close", e);
        }
    }

    public void disconnect(long quiesceTimeout, String invocationContext, String activityToken) {
        final Bundle data = result("disconnect", invocationContext, activityToken);
        // This guard returns before the client is touched. Publish, subscribe and unsubscribe use
        // the same guard.
        if (client == null || !client.isConnected()) {
            data.putString(ServiceConstants.EXTRA_MESSAGE, "not connected");
            service.broadcastStatus(clientHandle, Status.ERROR, data);
            return;
        }
        // True only while a Paho disconnect is pending. It is cleared on either outcome or on a
        // synchronous throw.
        disconnecting = true;
        try {
            client.disconnect(quiesceTimeout, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    disconnecting = false;
                    service.broadcastStatus(clientHandle, Status.OK, data);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    disconnecting = false;
                    failed(data, exception);
                }
            });
        } catch (MqttException e) {
            disconnecting = false;
            failed(data, e);
        }
    }

    public void disconnect(String invocationContext, String activityToken) {
        disconnect(DEFAULT_QUIESCE, invocationContext, activityToken);
    }

    /**
     * Returns Paho's delivery token, or null when not connected or when publish throws. Either
     * outcome is also broadcast under category "send".
     */
    public IMqttDeliveryToken publish(String topic, MqttMessage message, String invocationContext, String activityToken) {
        Bundle data = result("send", invocationContext, activityToken);
        data.putString(ServiceConstants.EXTRA_TOPIC, topic);
        if (client == null || !client.isConnected()) {
            data.putString(ServiceConstants.EXTRA_MESSAGE, "not connected");
            service.broadcastStatus(clientHandle, Status.ERROR, data);
            return null;
        }
        try {
            // The user context array carries the caller's context and token, so deliveryComplete
            // can report them later as "messageDelivered".
            return client.publish(topic, message, new String[]{invocationContext, activityToken}, listener(data));
        } catch (MqttException e) {
            failed(data, e);
            return null;
        }
    }

    public IMqttDeliveryToken publish(String topic, byte[] payload, int qos, boolean retained, String invocationContext, String activityToken) {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        // For example, payload bytes with qos 1 and retained false give a QoS 1 non-retained
        // message.
        message.setRetained(retained);
        return publish(topic, message, invocationContext, activityToken);
    }

    public void subscribe(String topic, int qos, String invocationContext, String activityToken) {
        // A single topic becomes one-element arrays, e.g. ("a/b", 1) gives ["a/b"] and [1].
        subscribe(new String[]{topic}, new int[]{qos}, invocationContext, activityToken);
    }

    public void subscribe(String[] topics, int[] qos, String invocationContext, String activityToken) {
        Bundle data = result("subscribe", invocationContext, activityToken);
        if (client == null || !client.isConnected()) {
            data.putString(ServiceConstants.EXTRA_MESSAGE, "not connected");
            service.broadcastStatus(clientHandle, Status.ERROR, data);
            return;
        }
        try {
            // The Paho user context is null here. Caller context reaches the result only through
            // the captured bundle.
            client.subscribe(topics, qos, null, listener(data));
        } catch (MqttException e) {
            failed(data, e);
        }
    }

    public void unsubscribe(String topic, String invocationContext, String activityToken) {
        unsubscribe(new String[]{topic}, invocationContext, activityToken);
    }

    public void unsubscribe(String[] topics, String invocationContext, String activityToken) {
        Bundle data = result("unsubscribe", invocationContext, activityToken);
        if (client == null || !client.isConnected()) {
            data.putString(ServiceConstants.EXTRA_MESSAGE, "not connected");
            service.broadcastStatus(clientHandle, Status.ERROR, data);
            return;
        }
        try {
            client.unsubscribe(topics, null, listener(data));
        } catch (MqttException e) {
            failed(data, e);
        }
    }

    public IMqttDeliveryToken[] getPendingDeliveryTokens() {
        // Returns an empty array, never null, when connect was never called.
        return client != null ? client.getPendingDeliveryTokens() : new IMqttDeliveryToken[0];
    }

    /**
     * The network went away: drop the connection at once, without waiting for the broker.
     */
    public void offline() {
        // This does nothing when not connected, so no onConnectionLost broadcast is sent in that
        // case.
        if (client == null || !client.isConnected()) return;
        service.traceDebug(TAG, "offline - clientHandle=" + clientHandle);
        try {
            client.disconnectForcibly(0, 1000);
        } catch (MqttException e) {
            service.traceException(TAG, "offline", e);
        }
        // The callback is invoked by hand so the app receives the same onConnectionLost broadcast
        // as for a broker-side loss, here with no message or exception.
        connectionLost(null);
    }

    /**
     * Connects again with the options of the last connect, if it is not connected or connecting.
     */
    public void reconnect() {
        // Needs an earlier connect with non-null options and no close since then.
        if (closed || client == null || connectOptions == null) {
            service.traceError(TAG, "reconnect - never connected, clientHandle=" + clientHandle);
            return;
        }
        if (client.isConnected() || connecting) return;
        // With a null context and token, the resulting broadcast carries neither.
        connect(connectOptions, null, null);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isDisconnected() {
        // The disconnecting flag is ignored here, so a connection still being torn down counts as
        // connected until Paho reports.
        return !isConnected() && !connecting;
    }

    public boolean isDisconnecting() {
        return disconnecting;
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Paho calls this after each completed connect, including its own automatic reconnects. A
        // manual connect therefore yields both a "connect" and a "connectExtended" broadcast.
        Bundle data = result("connectExtended", null, null);
        data.putBoolean(ServiceConstants.EXTRA_RECONNECT, reconnect);
        data.putString(ServiceConstants.EXTRA_SERVER_URI, serverURI);
        service.broadcastStatus(clientHandle, Status.OK, data);
    }

    @Override
    public void connectionLost(Throwable cause) {
        service.traceDebug(TAG, "connectionLost - clientHandle=" + clientHandle + ", cause=" + cause);
        Bundle data = result("onConnectionLost", null, null);
        if (cause != null) {
            data.putString(ServiceConstants.EXTRA_MESSAGE, cause.getMessage());
            data.putSerializable(ServiceConstants.EXTRA_EXCEPTION, cause);
        }
        // Status is OK here; the category alone tells the app the connection is gone.
        service.broadcastStatus(clientHandle, Status.OK, data);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Bundle data = result("messageArrived", null, null);
        // The message id is added only when service.mqttService is set. Otherwise the bundle has
        // no EXTRA_MESSAGE_ID.
        if (service.mqttService != null) {
            data.putString(ServiceConstants.EXTRA_MESSAGE_ID, service.mqttService.storeArrived(clientHandle, topic, message));
        }
        data.putString(ServiceConstants.EXTRA_TOPIC, topic);
        data.putByteArray(ServiceConstants.EXTRA_PAYLOAD, message.getPayload());
        data.putInt(ServiceConstants.EXTRA_QOS, message.getQos());
        data.putBoolean(ServiceConstants.EXTRA_RETAINED, message.isRetained());
        service.broadcastStatus(clientHandle, Status.OK, data);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // When the context is not this class's array, for example on a null context, two nulls are
        // used instead of throwing.
        String[] caller = token.getUserContext() instanceof String[] ? (String[]) token.getUserContext() : new String[2];
        Bundle data = result("messageDelivered", caller[0], caller[1]);
        String[] topics = token.getTopics();
        // Only the first topic of the token is reported.
        if (topics != null && topics.length > 0) {
            data.putString(ServiceConstants.EXTRA_TOPIC, topics[0]);
        }
        service.broadcastStatus(clientHandle, Status.OK, data);
    }

    private Bundle result(String action, String invocationContext, String activityToken) {
        Bundle data = new Bundle();
        data.putString(ServiceConstants.EXTRA_CATEGORY, action);
        // Null context or token values are stored as null entries rather than left out.
        data.putString(ServiceConstants.EXTRA_INVOCATION_CONTEXT, invocationContext);
        data.putString(ServiceConstants.EXTRA_ACTIVITY_TOKEN, activityToken);
        return data;
    }

    private IMqttActionListener listener(final Bundle data) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                service.broadcastStatus(clientHandle, Status.OK, data);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                failed(data, exception);
            }
        };
    }

    private void failed(Bundle data, Throwable exception) {
        // Paho may pass a null exception, and then the message stored is null.
        data.putString(ServiceConstants.EXTRA_MESSAGE, exception != null ? exception.getMessage() : null);
        data.putSerializable(ServiceConstants.EXTRA_EXCEPTION, exception);
        // The log line reuses the category stored by result(), e.g. "subscribe failed -
        // clientHandle=h1, ...".
        service.traceError(TAG, data.getString(ServiceConstants.EXTRA_CATEGORY) + " failed - clientHandle=" + clientHandle + ", " + exception);
        service.broadcastStatus(clientHandle, Status.ERROR, data);
    }
}
