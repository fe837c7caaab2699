/*
 * Keeps the chat connection up by running as a started service that reacts to four intent actions.
 * The static helpers send an action. onStartCommand checks the stored credentials and asks
 * ChatRepository to connect or disconnect. After a failure it uses AlarmManager to send
 * ACTION_STAR_WATCHER back to this service after a delay from nextRetryDelay. The static
 * retryCount is shared by the helpers, the connect callbacks and each alarm round; the start and
 * reconnect helpers and a successful connect set it to zero. Each handled action calls
 * stopSelf(startId) once its work ends, which for a connect happens inside the asynchronous
 * callback.
 */
package com.lorsatix.mthink.mqtt.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import app.settings.AppConfig;
import debug.Logger;
import chat.ChatRepository;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * MQTT-N 서비스 Watchdog 서비스
 *
 */
public class MQTTNServiceWatcher extends Service {
	private static final String TAG = "MQTTNServiceWatcher";
	/**
	 * Base delay in milliseconds, used while a connect is in progress and for the first ten
	 * counted failures.
	 */
	private static final long WATCHDOG_INTERVAL = 5000L;
    public static final String ACTION_STAR_WATCHER = "com.lorsatix.mthink.mqtt.chat.service.MQTTNServiceWatcher.ACTION_STAR_WATCHER";
    public static final String ACTION_RECONNECT_WATCHER = "com.lorsatix.mthink.mqtt.chat.service.MQTTNServiceWatcher.ACTION_RECONNECT_WATCHER";
    public static final String ACTION_WATCHDOG_ENABLE = "com.lorsatix.mthink.mqtt.chat.service.MQTTNServiceWatcher.ACTION_WATCHDOG_ENABLE";
	public static final String ACTION_STOP_WATCHER = "com.lorsatix.mthink.mqtt.chat.service.MQTTNServiceWatcher.ACTION_STOP_WATCHER";
	/**
	 * Request code shared by createActionIntent and cancelWatchdog; with the same class and action
	 * it makes both resolve to one PendingIntent, which is what lets the cancel reach the
	 * scheduled alarm.
	 */
	private static final int ALARM_WAKEUP_CODE = 710420;
	/**
	 * Static so the failure count outlives each service instance, which stops itself after every
	 * command; it only grows through nextRetryDelay(false).
	 */
	private static int retryCount = 0;


    private static void resetRetryCount() {
		retryCount = 0;
	}

	/**
	 * Picks the next alarm delay. A connect in progress gets 5 s without touching the counter;
	 * otherwise the counter goes up first, so after a reset the first failure counts as 1 and
	 * still gets 5 s.
	 */
	private long nextRetryDelay(boolean isConnecting) {
		long delayTime = WATCHDOG_INTERVAL;

		// 접속중인 상태라면, 5초후에 다시 반복
		if(isConnecting) {
			Logger.debug(TAG, "getTimeWakeup - isConnecting TRUE, Delay Time "+(WATCHDOG_INTERVAL/1000)+" sec");
			return WATCHDOG_INTERVAL;
		}

		// 실패 횟수에 따라 재시도 간격을 늘림
		retryCount++;
		// Tiers by count: 1-10 give 5 s, 11-15 give 30 s, 16-20 give 1 min, 21 gives 10 min, 22-25
		// give 30 min. Example: the 16th counted failure returns 60000.
		if(retryCount > 10) {
			if(retryCount <= 15) {
				delayTime = 1000 * 30;			//	30초마다 접속 시도
			} else if(retryCount <= 20) {
				delayTime = 1000 * 60;			//	1분마다 접속 시도
			} else if(retryCount <= 21) {
				delayTime = 1000 * 60 * 10;		//	10분마다 접속 시도
			} else if(retryCount <= 25) {
				delayTime = 1000*60*30;			//	30분마다 접속 시도
			} else {
				// Past 25 the counter drops back to 15, so the following call counts 16 and gets
				// the 1-minute tier.
				retryCount = 15;
			}
		}

		if(Logger.enabled) {
			Logger.debug(TAG, "getTimeWakeup - mRetryCount="+retryCount+", delayTime="+delayTime);
		}

		return delayTime;
	}

	/**
	 * Builds the service PendingIntent that the alarm fires. FLAG_UPDATE_CURRENT with the fixed
	 * request code reuses one PendingIntent per action, and AlarmManager.set with an equal
	 * PendingIntent replaces the earlier alarm, so at most one watchdog alarm is pending.
	 */
	private PendingIntent createActionIntent(Context ctx, String action, boolean isWakeup) {
		PendingIntent pi;

		Intent i = new Intent();
		i.setClass(ctx, MQTTNServiceWatcher.class);
		i.setAction(action);

        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; older versions get only FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getService(ctx, ALARM_WAKEUP_CODE, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getService(ctx, ALARM_WAKEUP_CODE, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

		return pi;
	}

	/**
	 * Resets the backoff and asks for an immediate connect. Any exception from startService is
	 * swallowed, so the caller gets no sign that the request was dropped.
	 */
	public static void startConnectWatcher(Context ctx) {
		try {
			resetRetryCount();

			Intent i = new Intent();
			i.setClass(ctx, MQTTNServiceWatcher.class);
			i.setAction(MQTTNServiceWatcher.ACTION_STAR_WATCHER);
			ctx.startService(i);

		} catch(Exception e) {
			// silently ignored!!
		}
	}

	public static void startReconnectWatcher(Context ctx) {
		try {
			resetRetryCount();

			Intent i = new Intent();
			i.setClass(ctx, MQTTNServiceWatcher.class);
			i.setAction(MQTTNServiceWatcher.ACTION_RECONNECT_WATCHER);
			ctx.startService(i);

		} catch(Exception e) {
			// silently ignored!!
		}
	}

	/**
	 * Only schedules an alarm and leaves retryCount as it is, so repeated calls while disconnected
	 * and not connecting keep lengthening the delay.
	 */
	public static void enableWatchdog(Context ctx) {
		try {
			Intent i = new Intent();
			i.setClass(ctx, MQTTNServiceWatcher.class);
			i.setAction(MQTTNServiceWatcher.ACTION_WATCHDOG_ENABLE);
			ctx.startService(i);

		} catch(Exception e) {
			// silently ignored!!
		}
	}

	public static void stopWatcher(Context ctx) {
		try {
			Intent i = new Intent();
			i.setClass(ctx, MQTTNServiceWatcher.class);
			i.setAction(MQTTNServiceWatcher.ACTION_STOP_WATCHER);
			ctx.startService(i);

		} catch(Exception e) {
			// silently ignored!!
		}
	}

	public MQTTNServiceWatcher() {
		super();
	}

	/**
	 * Arms a one-shot alarm on the elapsed-since-boot clock, which also counts deep sleep and
	 * wakes the device. Example: a delay of 30000 fires 30 s from now and restarts this service
	 * with ACTION_STAR_WATCHER, so every retry goes through the connect branch.
	 */
	private void setWatchdog(long delayTime) {
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		PendingIntent pi = createActionIntent(MQTTNServiceWatcher.this, ACTION_STAR_WATCHER, true);
		long nextShotTime = SystemClock.elapsedRealtime()+delayTime;
		if(Logger.enabled) {
			Logger.debug(TAG, "setWatchdog - set Watchdog, delay="+delayTime);
		}
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextShotTime, pi);
	}

	/**
	 * Rebuilds an intent equal to the one from createActionIntent so the cancel matches it;
	 * am.cancel drops the alarm and pi.cancel invalidates the PendingIntent itself.
	 */
	private void cancelWatchdog() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		if(Logger.enabled) {
			Logger.debug(TAG, "cancelWatchdog - cancel Watchdog !!!");
		}

		Intent i = new Intent();
		i.setClass(MQTTNServiceWatcher.this, MQTTNServiceWatcher.class);
		i.setAction(ACTION_STAR_WATCHER);

        PendingIntent pi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pi = PendingIntent.getService(MQTTNServiceWatcher.this, ALARM_WAKEUP_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getService(MQTTNServiceWatcher.this, ALARM_WAKEUP_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
		am.cancel(pi);
		pi.cancel();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if(Logger.enabled) {
			Logger.info(TAG, "onCreate - create Service");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(Logger.enabled) {
			Logger.info(TAG, "onDestroy - destory Service");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		// Fetched once up front because all four action branches use it.
		final ChatRepository mqttRepo = ChatRepository.getInstance(MQTTNServiceWatcher.this);

		// 접속시도
		if(MQTTNServiceWatcher.ACTION_STAR_WATCHER.equals(action)) {
			Logger.debug(TAG, "onStartCommand - [ACTION_START] start connect");

			// 자격증명이 없다면 접속하지 않음
			if(AppConfig.DeviceInfo.hasCredentials() == false) {
				Logger.debug(TAG, "onStartCommand - [ACTION_START] isLogin FALSE, Please login !!!");
				// Returning here schedules no alarm, so the retry chain ends until one of the
				// static helpers runs again.
				stopSelf(startId);
				return START_NOT_STICKY;
			}

			try {
				if(mqttRepo.isConnected() == false) {
					Logger.debug(TAG, "onStartCommand - [ACTION_START] start connect - isConnected FALSE");
					// connect is asynchronous, so stopSelf is left to the callbacks and the
					// service stays alive until one of them fires.
					mqttRepo.connect(new ChatRepository.ActionListener() {
						@Override
						public void onSuccess(ChatRepository.ActionType actionType, IMqttToken asyncActionToken) {
							if (Logger.enabled)
								Logger.debug(TAG, "MQTT.Connect.Callback.onSuccess - action=" + ChatRepository.ActionType.CONNECT);
							resetRetryCount();
							stopSelf(startId);
						}

						@Override
						public void onFailure(ChatRepository.ActionType actionType, IMqttToken asyncActionToken, Throwable exception) {
							if (Logger.enabled)
								Logger.debug(TAG, "MQTT.Connect.Callback.onFailure - [Failure.CONNECT]");
							MqttException mqttException = asyncActionToken.getException();
							// An authentication failure schedules no retry and ends the chain;
							// every other failure schedules the next backoff step.
							if (mqttException != null && mqttException.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
								if (Logger.enabled)
									Logger.debug(TAG, "MQTT.Connect.Callback.onFailure [ACTION_START] - [Failure.CONNECT.REASON_CODE_FAILED_AUTHENTICATION]");
							} else {
								setWatchdog(nextRetryDelay(false));
							}
							stopSelf(startId);
						}
					});

				} else {
					Logger.debug(TAG, "onStartCommand [ACTION_START] - connect is already connected");
					stopSelf(startId);
				}

			} catch (Exception e) {
				Logger.error(TAG, "onStartCommand [ACTION_START] - Exception=" + e.getMessage(), e);
				// A synchronous exception from isConnected or connect is treated like a failed
				// connect and backs off.
				setWatchdog(nextRetryDelay(false));
				stopSelf(startId);
			}

			// 재시작
		} else if(MQTTNServiceWatcher.ACTION_RECONNECT_WATCHER.equals(action)) {
			// 자격증명이 없다면 접속하지 않음
			if(AppConfig.DeviceInfo.hasCredentials() == false) {
				Logger.debug(TAG, "onStartCommand - [ACTION_RECONNECT] isLogin FALSE, Please login !!!");
				stopSelf(startId);
				return START_NOT_STICKY;
			}

			try {
				if(mqttRepo.isConnected() == false) {
					Logger.debug(TAG, "onStartCommand - [ACTION_RECONNECT] start connect - isConnected FALSE");
					mqttRepo.connect(new ChatRepository.ActionListener() {
						@Override
						public void onSuccess(ChatRepository.ActionType actionType, IMqttToken asyncActionToken) {
							if (Logger.enabled)
								Logger.debug(TAG, "MQTT.Connect.Callback.onSuccess [ACTION_RECONNECT] - action=" + ChatRepository.ActionType.CONNECT);
							resetRetryCount();
							stopSelf(startId);
						}

						@Override
						public void onFailure(ChatRepository.ActionType actionType, IMqttToken asyncActionToken, Throwable exception) {
							if (Logger.enabled)
								Logger.debug(TAG, "MQTT.Connect.Callback.onFailure [ACTION_RECONNECT] - [Failure.CONNECT]");
							MqttException mqttException = asyncActionToken.getException();
							if (mqttException != null && mqttException.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
								if (Logger.enabled)
									Logger.debug(TAG, "MQTT.Connect.Callback.onFailure [ACTION_RECONNECT] - [Failure.CONNECT.REASON_CODE_FAILED_AUTHENTICATION]");
							} else {
								setWatchdog(nextRetryDelay(false));
							}
							stopSelf(startId);
						}
					});

				} else if(mqttRepo.isConnected() == true) {
					Logger.debug(TAG, "onStartCommand [ACTION_RECONNECT] - start reconnect - isConnected TRUE");
					mqttRepo.disconnect();
					final long delayTime = nextRetryDelay(false);
					setWatchdog(delayTime);
					stopSelf(startId);

				} else {
					Logger.debug(TAG, "onStartCommand [ACTION_RECONNECT] - skipping - isConnected FALSE");
					stopSelf(startId);
				}

			} catch(Exception e) {
				Logger.error(TAG, "onStartCommand [ACTION_RECONNECT] - Exception=" + e.getMessage(), e);
				setWatchdog(nextRetryDelay(false));
				stopSelf(startId);
			}

			// 중지
		} else if(MQTTNServiceWatcher.ACTION_STOP_WATCHER.equals(action)) {
			Logger.debug(TAG, "onStartCommand - [ACTION_STOP] stop connect");
			// Cancelled first so an alarm that is already pending cannot start a new connect after
			// the stop.
			cancelWatchdog();
			if(mqttRepo.isConnected() == true) {
				Logger.debug(TAG, "onStartCommand - [ACTION_STOP] stop connect - isConnected TRUE");
				try {
					mqttRepo.disconnect();
					stopSelf(startId);
				} catch(Exception e) {
					Logger.error(TAG, "onStartCommand [ACTION_STOP] - Exception=" + e.getMessage(),e);
					stopSelf(startId);
				}
			} else {
				stopSelf(startId);
			}

			// Watchdog 설정
		} else if(MQTTNServiceWatcher.ACTION_WATCHDOG_ENABLE.equals(action)) {
			Logger.debug(TAG, "onStartCommand - [ACTION_WATCHDOG] set watchdog !!!");

			// 자격증명이 없다면 접속하지 않음
			if(AppConfig.DeviceInfo.hasCredentials() == false) {
				Logger.debug(TAG, "onStartCommand - [ACTION_START] isLogin FALSE, Please login !!!");
				stopSelf(startId);
				return START_NOT_STICKY;
			}

			// Only arms an alarm when disconnected; the connect itself happens when the alarm
			// delivers ACTION_STAR_WATCHER. While a connect is running, the 5 s poll is not
			// counted as a failure.
			if(mqttRepo.isConnected() == false) {
				final boolean isConnecting = mqttRepo.isConnecting();
				final long timeWakeup = nextRetryDelay(isConnecting);
				setWatchdog(timeWakeup);
			}
			stopSelf(startId);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing the
		// process; a pending alarm or a helper call brings it back.
		return START_NOT_STICKY;
	}
}
