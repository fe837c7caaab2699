/*
 * Keeps MQTT messages that have arrived in a one-table SQLite database. storeArrived writes one
 * row per message under a fresh random UUID and returns that id. discardArrived deletes the row
 * that matches both the connection handle and the id. The SQLiteOpenHelper creates the table on
 * first use. On a schema version change it drops the table and creates it again, so stored
 * messages do not survive an upgrade.
 */
package com.lorsatix.mthink.mqtt.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT-N message store kept in an SQLite table of the application's private database.
 */
public class MQTTNMessageStoreDB implements MQTTNMessageStore {
    private static final String DB_NAME = "mqttn_arrived.db";
    private static final String TABLE = "arrived_message";

    private final SQLiteOpenHelper helper;

    public MQTTNMessageStoreDB(Context context) {
        // Schema version 1. Raising this number runs onUpgrade, which deletes every stored
        // message.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (message_id TEXT PRIMARY KEY, client_handle TEXT, topic TEXT, "
                        + "payload BLOB, qos INTEGER, retained INTEGER, duplicate INTEGER, arrived_at INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    @Override
    public String storeArrived(String clientHandle, String topic, MqttMessage message) {
        // A random UUID gives each row a unique key without a database sequence. The caller keeps
        // it and passes it back to discardArrived.
        String id = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("message_id", id);
        values.put("client_handle", clientHandle);
        values.put("topic", topic);
        values.put("payload", message.getPayload());
        values.put("qos", message.getQos());
        values.put("retained", message.isRetained() ? 1 : 0);
        values.put("duplicate", message.isDuplicate() ? 1 : 0);
        values.put("arrived_at", System.currentTimeMillis());
        helper.getWritableDatabase().insertOrThrow(TABLE, null, values);
        return id;
    }

    @Override
    public boolean discardArrived(String clientHandle, String id) {
        int rows = helper.getWritableDatabase().delete(TABLE, "client_handle=? AND message_id=?", new String[]{clientHandle, id});
        // Zero rows means the id is unknown or belongs to another connection handle. message_id is
        // the primary key, so more than one row can never match.
        return rows == 1;
    }
}
