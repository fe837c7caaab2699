package com.lorsatix.mthink.mqtt.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import app.profile.NetworkMonitor;
import app.profile.ServiceRegistry;
import app.settings.AppConfig;
import app.util.AppUtils;

import com.lorsatix.mthink.mqtt.client.MQTTNConnection;
import com.lorsatix.mthink.mqtt.client.MQTTNMessageStore;
import com.lorsatix.mthink.mqtt.client.MQTTNMessageStoreDB;
import com.lorsatix.mthink.mqtt.client.Status;

import debug.Logger;

import callback.ServiceConstants;
import org.eclipse.paho.android.service.MqttTraceHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * <p>
 * Service that keeps the MQTT connections of the application, each identified by a client handle,
 * and broadcasts their status and trace events to the parent application.
 * </p>
 */
public class MQTTNService extends Service implements MqttTraceHandler {
    /**
     * Message store created in onCreate and used by discardArrived. It is null before onCreate
     * runs.
     */
    public MQTTNMessageStore mqttService;
    // An intent receiver to deal with changes in network connectivity
    private ConnectivityReceiver networkReceiver;
    /**
     * Keyed by the handle built in createConnection. It is concurrent because callbacks and the
     * connectivity receiver iterate it while calls add and remove entries.
     */
    private Map<String, MQTTNConnection> connections = new ConcurrentHashMap<String, MQTTNConnection>();
    private MQTTNServiceBinder binder;
    /**
     * Package.toString() includes the "package " prefix, so the tag reads "package
     * com.lorsatix...MQTTNService" with no separator before the class name.
     */
    public static final String logTag = MQTTNService.class.getPackage().toString() + "MQTTNService";
    private boolean traceEnabled = false;
    private String callbackHandle;
    private volatile boolean running = true;

    /**
     * Safe to call repeatedly for the receiver, because the field is cleared after unregistering.
     */
    private void unregisterListeners() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        NetworkMonitor.getInstance().unregisterReceiver(this);
        ServiceRegistry.getInstance().unregister(this);
    }

    // clientHandle - ID的連線物件
    private MQTTNConnection getConnection(String clientHandle) {
        // Unknown or removed handles throw IllegalArgumentException rather than returning null.
        // Every per-handle operation below therefore fails fast on a stale handle.
        MQTTNConnection connection = connections.get(clientHandle);
        if (connection == null) {
            throw new IllegalArgumentException("Invalid ClientHandle");
        }
        return connection;
    }

    /**
     * The null check keeps repeated onStartCommand calls from registering a second connectivity
     * receiver. The monitor and registry are registered again on every call.
     */
    private void registerListeners() {
        // 註冊網路監聽
        if (networkReceiver == null) {
            networkReceiver = new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }
        NetworkMonitor.getInstance().registerReceiver(this);
        // 註冊Observer
        ServiceRegistry.getInstance().register(this);
    }

    // Broadcasts an intent so that parent application can be made aware of events.
    // This generic method will add a category and level to the intent and then broadcast it.
    private void traceCallback(String severity, String tag, String message) {
        if (Logger.traceEnabled )Logger.info(logTag, "traceCallback - [" + severity + "] tag=" + tag + ", message=" + message);
        // callbackHandle is null until setCallbackHandle has been called
        if (callbackHandle != null && traceEnabled) {
            Bundle data = new Bundle();
            data.putString(ServiceConstants.EXTRA_CATEGORY, "trace");
            data.putString(ServiceConstants.EXTRA_LEVEL, severity);
            data.putString(ServiceConstants.EXTRA_TAG, tag);
            data.putString(ServiceConstants.EXTRA_MESSAGE, message);
            // Trace events are sent with Status.ERROR regardless of severity. Receivers tell
            // traces apart by the category extra.
            broadcastStatus(callbackHandle, Status.ERROR, data);
        }
    }

    public void unsubscribe3(String clientHandle, String topic, String invocationContext, String activityToken) {
        getConnection(clientHandle).unsubscribe(topic, invocationContext, activityToken);
    }

    /**
     * Unsubscribe from multiple topics
     *
     * @param clientHandle      identifies the connection
     * @param topics            to unsubscribe from
     * @param invocationContext for identify call
     * @param activityToken     identifies the caller
     */
    public void unsubscribe2(String clientHandle, final String[] topics, String invocationContext, String activityToken) {
        getConnection(clientHandle).unsubscribe(topics, invocationContext, activityToken);
    }

    @Override
    public void traceError(String tag, String message) {
        if (Logger.enabled) Logger.debug(logTag, "traceError - tag=" + tag + ", message=" + message);
        traceCallback("error", tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        if (Logger.enabled) Logger.debug(logTag, "traceException - tag=" + tag + ", message=" + message);
        // Unlike traceCallback, exceptions are broadcast whenever a callback handle exists, even
        // with traceEnabled false.
        if (callbackHandle != null) {
            Bundle data = new Bundle();
            data.putString(ServiceConstants.EXTRA_CATEGORY, "trace");
            data.putString(ServiceConstants.EXTRA_LEVEL, "exception");
            data.putString(ServiceConstants.EXTRA_MESSAGE, message);
            data.putSerializable(ServiceConstants.EXTRA_EXCEPTION, e);
            data.putString(ServiceConstants.EXTRA_TAG, tag);
            broadcastStatus(callbackHandle, Status.ERROR, data);
        }
    }

    public void disconnect4(String clientHandle) {
        getConnection(clientHandle).close();
    }

    public void connect2(String clientHandle, MqttConnectOptions connectOptions, String invocationContext, String activityToken) {
        getConnection(clientHandle).connect(connectOptions, invocationContext, activityToken); // 為當前的Connect
    }

    public Status discardArrived(String clientHandle, String msgId) {
        // 刪除此訊息
        return mqttService.discardArrived(clientHandle, msgId) ? Status.OK : Status.ERROR;
    }

    /**
     * Removing the handle and stopping the service makes every later call with this handle throw.
     * It also stops the service for all other connections.
     */
    public void disconnect3(String clientHandle, long quiesceTimeout, String invocationContext, String activityToken) {
        getConnection(clientHandle).disconnect(quiesceTimeout, invocationContext, activityToken);
        connections.remove(clientHandle);
        stopSelf();
    }

    public void disconnect2(String clientHandle, String invocationContext, String activityToken) {
        getConnection(clientHandle).disconnect(invocationContext, activityToken); // 當前連線可進行斷線
        connections.remove(clientHandle);// 將此連線從Connect的清單中移除
        stopSelf(); // 此Service也跟著關閉
    }

    /**
     * creates a client connection object and adds it to the list of managed clients.
     *
     * @param serverURI          the address of the server to connect to
     * @param clientId           a client identifier
     * @param schemeSpecificPart not used
     * @param persistence        the persistence class to use to store in-flight messages
     * @return String a String handle which can to used to identify the client in later calls.
     */
    public String createConnection(String serverURI, String clientId, String schemeSpecificPart, MqttClientPersistence persistence) {
        // The handle is deterministic, so calling again with the same server and client id returns
        // the existing connection. In that case the newly supplied persistence is ignored.
        String clientHandle = serverURI + ":" + clientId; // 連線的ID固定為 serverURI + ":" + clientId

        if (!connections.containsKey(clientHandle)) { // 不存在此連線的ID, 則進行新增動作
            MQTTNConnection mqttConnection = new MQTTNConnection(this, serverURI, clientId, persistence, clientHandle);
            connections.put(clientHandle, mqttConnection);
        }

        return clientHandle;
    }

    public IMqttDeliveryToken[] getPendingDeliveryTokens2(String clientHandle) {
        return getConnection(clientHandle).getPendingDeliveryTokens();
    }

    public boolean isClosed(String clientHandle) {
        // getConnection throws for an unknown handle, so callers see an exception rather than
        // false.
        MQTTNConnection client = getConnection(clientHandle);
        if (client == null) {
            Logger.debug(logTag, "isConnected - client is NULL, clientHandle=" + clientHandle);
            return false;
        }

        return client.isClosed();
    }

    public boolean isConnected(String clientHandle) {
        MQTTNConnection client = getConnection(clientHandle);
        if (client == null) {
            Logger.debug(logTag, "isConnected - client is NULL, clientHandle=" + clientHandle);
            return false;
        }

        return client.isConnected();
    }

    public boolean isConnecting(String clientHandle) {
        MQTTNConnection client = getConnection(clientHandle);
        if (client == null) {
            Logger.debug(logTag, "isConnected - client is NULL, clientHandle=" + clientHandle);
            return false;
        }

        return client.isConnecting();
    }

    public boolean isDisconnected(String clientHandle) {
        MQTTNConnection client = getConnection(clientHandle);
        if (client == null) {
            Logger.debug(logTag, "isConnected - client is NULL, clientHandle=" + clientHandle);
            return false;
        }

        return client.isDisconnected();
    }

    public boolean isDisconnecting(String clientHandle) {
        MQTTNConnection client = getConnection(clientHandle);
        if (client == null) {
            Logger.debug(logTag, "isConnected - client is NULL, clientHandle=" + clientHandle);
            return false;
        }

        return client.isDisconnecting();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind overwrites the binder's client id with the latest caller's activity token.
        String activityToken = intent.getStringExtra(ServiceConstants.EXTRA_ACTIVITY_TOKEN);
        if (Logger.enabled) Logger.info(logTag, "onBind - bind Service, activityToken=" + activityToken);
        binder.setClientId(activityToken);

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.enabled) Logger.info(logTag, "onCreate - MQTTNService onCreate");
        binder = new MQTTNServiceBinder(this);

        mqttService = new MQTTNMessageStoreDB(this);
    }

    @Override
    public void onDestroy() {
        if (Logger.enabled) Logger.info(logTag, "onDestroy - MQTTNService destroy");

        // Every managed connection is asked to disconnect before listeners are removed. Entries
        // stay in the map, but the service instance is going away.
        for (Iterator<MQTTNConnection> iterator = connections.values().iterator(); iterator.hasNext(); ) {
            MQTTNConnection client = iterator.next();

            client.disconnect(null, null);
        }

        if (binder != null) {
            binder = null;
        }

        unregisterListeners();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.enabled) Logger.info(logTag, "onDestroy - MQTTNService destroy");
        registerListeners();
        
        // START_STICKY asks the system to recreate the service after killing it. The listeners are
        // then registered again here.
        return START_STICKY; // mqtt will be restarted if service is destroyed by android system
    }

    public void offlineAll() {
        for (Iterator<MQTTNConnection> iterator = connections.values().iterator(); iterator.hasNext(); ) {
            MQTTNConnection client = iterator.next();
            client.offline();
        }
    }

    public IMqttDeliveryToken publish3(String clientHandle, String topic, MqttMessage message, String invocationContext, String activityToken) {
        return getConnection(clientHandle).publish(topic, message, invocationContext, activityToken);
    }

    public IMqttDeliveryToken publish2(String clientHandle, String topic, byte[] payload, int qos, boolean retained, String invocationContext, String activityToken) {
        return getConnection(clientHandle).publish(topic, payload, qos, retained, invocationContext, activityToken);
    }

    /**
     * With network and no connections, the watchdog is enabled so connections get set up. With
     * network and existing connections, each one reconnects. Without network, or on any exception,
     * only the watchdog is enabled so a later wakeup retries.
     */
    public void reconnectAll() {
        traceDebug(logTag, "Reconnect to server, client size=" + connections.size());

        try {
            // 檢查網路狀態
            boolean isNetworkAvailable = AppUtils.isNetworkAvailable(this);
            if (isNetworkAvailable == true) {
                // Client is empty ...
                if (connections.isEmpty() == true) {
                    // Enable watchdog again and wake up to set up connections
                    MQTTNServiceWatcher.enableWatchdog(this);
                }
                else {
                    // 重連連線資訊
                    traceDebug(logTag, "TTTalkApplication.getMQTTUserName() : " + AppConfig.AccountInfo.getAccountEmail());

                    // Reconnect to server
                    for (Iterator<MQTTNConnection> iterator = connections.values().iterator(); iterator.hasNext(); ) {
                        MQTTNConnection client = iterator.next();

                        client.reconnect();
                    }
                }
            }
            else {
                // 啟動重連監聽服務
                MQTTNServiceWatcher.enableWatchdog(this);
                if (Logger.enabled) {
                    Logger.debug(logTag, "reconnect - Network isn't yet reached...");
                }
            }
        }
        catch (Exception e) {
            Logger.error(logTag, "reconnect - Exception=" + e.getMessage(), e);
            MQTTNServiceWatcher.enableWatchdog(this);
        }
    }

    /**
     * Send a broadcast intent to any listeners (e.g. Activities within the parent app) with a status
     * indicating the result of an operation in the Service.
     *
     * @param clientHandle identifies the client to which the status message relates
     * @param status       success/failure
     * @param dataBundle   including information for parent app. Should contain the invocation context
     *                     (if available) for the operation
     */
    public void broadcastStatus(String clientHandle, Status status, Bundle dataBundle) {
        // When clientHandle is null the extra is omitted. Receivers must then rely on the bundle
        // contents alone.
        Intent callbackIntent = new Intent(ServiceConstants.ACTION_BROADCAST);

        if (clientHandle != null) {
            callbackIntent.putExtra(ServiceConstants.EXTRA_CALLBACK_HANDLE, clientHandle);
        }

        callbackIntent.putExtra(ServiceConstants.EXTRA_STATUS, status);

        if (dataBundle != null) {
            callbackIntent.putExtras(dataBundle);
        }

        sendBroadcast(callbackIntent);
    }

    public void subscribe3(String clientHandle, String topic, int qos, String invocationContext, String activityToken) {
        getConnection(clientHandle).subscribe(topic, qos, invocationContext, activityToken);
    }

    public void subscribe2(String clientHandle, String[] topic, int[] qos, String invocationContext, String activityToken) {
        getConnection(clientHandle).subscribe(topic, qos, invocationContext, activityToken); // 由目前的連線上進行訂閱
    }

    @Override
    public void traceDebug(String tag, String message) {
        traceCallback("debug", tag, message);
    }

    public void setCallbackHandle(String callbackHandle) {
        this.callbackHandle = callbackHandle;
    }

    /**
     * Receiver which detects whether there is connectivity. The service should only attempt to
     * connect to a server deemed as being accessible. In the event of connectivity being lost
     * the connections are taken offline.
     * <p>
     * if the network connection state is changed, the reconnect will be triggered.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        public static final int STATE_NONE = 0;
        public static final int STATE_WIFI_CONNECTED = 1;
        public static final int STATE_MOBILE_CONNECTED = 2;
        private int networkState = STATE_NONE;

        @Override
        public void onReceive(Context context, Intent intent) {
            traceDebug(logTag, "Internal network status receive.");

            // we protect against the phone switching off
            // by requesting a wake lock - we request the minimum possible wake
            // lock - just enough to keep the CPU running until we've finished
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A partial wake lock keeps the CPU running while reconnectAll or offlineAll runs from
            // the broadcast. It is released at the end of onReceive.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MQTT");
            wl.acquire();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // network state changed
                switch (networkState) {
                    case STATE_NONE: {
                        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                            networkState = STATE_WIFI_CONNECTED;
                            Logger.debug(logTag, "NetworkConnectionIntentReceiver.onReceive - [STATE_NONE] Wifi CONNECTED, will reconnect");
                            reconnectAll();
                        } else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                            networkState = STATE_MOBILE_CONNECTED;
                            Logger.debug(logTag, "NetworkConnectionIntentReceiver.onReceive - [STATE_NONE] Mobile CONNECTED, will reconnect");
                            reconnectAll();
                        }
                        break;
                    }

                    case STATE_WIFI_CONNECTED: {
                        if (wifi.getState() == NetworkInfo.State.DISCONNECTED || wifi.getState() == NetworkInfo.State.DISCONNECTING) {
                            networkState = STATE_NONE;
                            Logger.debug(logTag, "NetworkConnectionIntentReceiver.onReceive - [STATE_WIFI_CONNECTED] Wifi DISCONNECTED||DISCONNECTING, will diconnect");
                            // Going offline only happens on a transition out of the recorded
                            // state. Repeated disconnect broadcasts are ignored once the state is
                            // back to none.
                            offlineAll();
                        }
                        break;
                    }

                    case STATE_MOBILE_CONNECTED: {
                        if (mobile.getState() == NetworkInfo.State.DISCONNECTED || mobile.getState() == NetworkInfo.State.DISCONNECTING) {
                            networkState = STATE_NONE;
                            Logger.debug(logTag, "NetworkConnectionIntentReceiver.onReceive - [STATE_MOBILE_CONNECTED] Mobile DISCONNECTED||DISCONNECTING, will diconnect");
                            offlineAll();
                        }
                        break;
                    }
                }
            }

            // we're finished. if the phone is switched off, it's okay for the CPU to shutdown.
            wl.release();
        }
    }
}
