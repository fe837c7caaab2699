/*
 * Binder returned for in-process binding: it hands callers the MQTTNService that created it and
 * stores a client id that callers set.
 */
package com.lorsatix.mthink.mqtt.service;

import android.os.Binder;

/**
 * Binder for in-process communication to MQTT-N service.
 *
 */
public class MQTTNServiceBinder extends Binder {
	private String clientId;
	private MQTTNService service;

	MQTTNServiceBinder(MQTTNService service) {
		super();
		this.service = service;
	}

	public MQTTNService getService() {
		return service;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


}
