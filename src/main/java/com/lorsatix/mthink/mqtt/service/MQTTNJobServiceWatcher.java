/*
 * Runs as a scheduled job that reads an action string from the job extras and, through the chat
 * repository, starts a connection, forces a reconnect, disconnects, or arms a retry alarm. A
 * failure or a forced reconnect arms an AlarmManager alarm that starts MQTTNServiceWatcher with
 * the start-watcher action after a backoff delay from nextWakeupDelay. That delay depends on a
 * static retry counter, shared by every instance in the process and cleared on a successful
 * connect. jobParameters is saved at the start of onStartJob so endJob, called directly or later
 * from connect callbacks, can finish the job without rescheduling.
 */
package com.lorsatix.mthink.mqtt.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.settings.AppConfig;

import debug.Logger;

import chat.ChatRepository;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Marked for API 26 (O), so lint does not flag the newer platform calls below against a lower
 * minimum SDK.
 */
@TargetApi(Build.VERSION_CODES.O)
public class MQTTNJobServiceWatcher extends JobService {
    //--------------------------------------------------------------------------------------
    // Variable
    //--------------------------------------------------------------------------------------
    private static int retryCount = 0;
    /**
     * Set on each onStartJob and read by endJob; the connect callbacks fire after onStartJob
     * returns, so the parameters must be kept in a field.
     */
    private JobParameters jobParameters;

    //--------------------------------------------------------------------------------------
    // Methods
    //--------------------------------------------------------------------------------------
    private void cancelWatchdog() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Logger.enabled)
            Logger.debug("MQTTNJobServiceWatcher", "cancelWatchdog - cancel Watchdog !!!");

        // Built to match setWatchdog's intent in target class, action and request code 710420,
        // because AlarmManager finds the alarm to cancel by an equal PendingIntent; extras take no
        // part in that match.
        Intent intent = new Intent();
        intent.setClass(this, MQTTNServiceWatcher.class);
        intent.setAction("com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION_STAR_WATCHER");

        // Android 12 (S) and later require an explicit mutability flag on every PendingIntent, so
        // FLAG_IMMUTABLE is added only on those versions.
        PendingIntent pendingIntent =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                PendingIntent.getService(this, 710420, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT) :
                                PendingIntent.getService(this, 710420, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        alarmManager.cancel(pendingIntent);
        // Besides removing the scheduled alarm, the PendingIntent token itself is invalidated.
        pendingIntent.cancel();
    }

    private PendingIntent createWatchdogIntent(Context context, String startIntent, boolean isBootReceiverEnabled ) {
        Intent intent = new Intent();
        intent.setClass(context, MQTTNServiceWatcher.class);
        intent.setAction(startIntent);
        // Same request code and flags as cancelWatchdog; FLAG_CANCEL_CURRENT drops any existing
        // PendingIntent for an equal intent and issues a new one.
        PendingIntent pendingIntent =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                 PendingIntent.getService(context, 710420, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT) :
                                 PendingIntent.getService(context, 710420, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

    private void endJob() {
        Logger.debug("MQTTNJobServiceWatcher", "endJob");
        // false tells JobScheduler not to reschedule this job; retries come from the watchdog
        // alarm instead.
        jobFinished(jobParameters, false);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.debug("MQTTNJobServiceWatcher", "onStartJob");
        jobParameters = params;
        // A missing extra yields null, which matches none of the action branches below.
        String action = params.getExtras().getString("com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION", null);

        Logger.debug("MQTTNJobServiceWatcher", "onStartJob action=" + action);

        // One repository instance serves every branch; its isConnected state decides whether a
        // connect is issued.
        final ChatRepository repository = ChatRepository.getInstance(this);

        ChatRepository.ActionListener callback = null;

        if ("com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION_STAR_WATCHER".equals(action)) {
            Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_START] start connect");

            // Email 尚未登入
            if (AppConfig.DeviceInfo.hasCredentials() == false) {
                Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_START] isLogin FALSE, Please login !!!");
                endJob();
                return false;
            }

            try {
                // When already connected there is nothing to do, so the job ends at once;
                // otherwise ending the job is left to the connect callback.
                if (!repository.isConnected()) {
                    Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_START] start connect - isConnected FALSE");
                    callback = new ChatRepository.ActionListener() {

                        @Override
                        public void onSuccess(ChatRepository.ActionType action, IMqttToken token) {
                            if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "MQTT.Connect.Callback.onSuccess - action=" + ChatRepository.ActionType.CONNECT);
                            resetRetryCount(); // 重置重連次數
                            endJob();
                        }

                        @Override
                        public void onFailure(ChatRepository.ActionType action, IMqttToken token, Throwable throwable) {
                            if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "MQTT.Connect.Callback.onFailure - [Failure.CONNECT]");
                            // The token's exception, not the throwable argument, decides the case;
                            // it can be null, so it is checked before its reason code is read.
                            final MqttException mqttException = token.getException();

                            if (mqttException != null && mqttException.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                                if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "MQTT.Connect.Callback.onFailure [ACTION_START] - [Failure.CONNECT.REASON_CODE_FAILED_AUTHENTICATION]");
                                // no re-connect watcher needed
                            } else {/* Getting this failure when attempting to connect, other than failure authentication, is an indication
                                which means that the client is not currently connected Set the watchdog so that we can try
                                to reconnect again */
                                setWatchdog(nextWakeupDelay(false));
                            }

                            endJob();
                        }
                    };
                    // Returns before the connection completes; onSuccess or onFailure later resets
                    // or advances the backoff and ends the job.
                    repository.connect(callback);
                } else {
                    Logger.debug("MQTTNJobServiceWatcher", "onStartCommand [ACTION_START] - connect is already connected");
                    endJob();
                }
            } catch (Exception e) {
                // An exception while checking or connecting is handled like a connect failure: the
                // backoff advances one step, an alarm is armed and the job ends here.
                Logger.error("MQTTNJobServiceWatcher", "onStartCommand [ACTION_START] - Exception=" + e.getMessage(), e);
                setWatchdog(nextWakeupDelay(false));
                endJob();
            }
        } else if ("com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION_RECONNECT_WATCHER".equals(action)) {
            // Email 尚未登入
            if (AppConfig.DeviceInfo.hasCredentials() == false) {
                Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_RECONNECT] isLogin FALSE, Please login !!!");
                endJob();
                return false;
            }

            try {
                // Unlike the start action, an existing connection is torn down in this branch
                // instead of being kept.
                if (!repository.isConnected()) {
                    Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_RECONNECT] start connect - isConnected FALSE");
                    callback = new ChatRepository.ActionListener() {

                        @Override
                        public void onSuccess(ChatRepository.ActionType action, IMqttToken token) {
                            if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "MQTT.Connect.Callback.onSuccess [ACTION_RECONNECT] - action=" + ChatRepository.ActionType.CONNECT);
                            resetRetryCount(); // 重置重連次數
                            endJob();
                        }

                        @Override
                        public void onFailure(ChatRepository.ActionType action, IMqttToken token, Throwable throwable) {
                            if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "MQTT.Connect.Callback.onFailure [ACTION_RECONNECT] - [Failure.CONNECT]");
                            final MqttException mqttException = token.getException();

                            if (mqttException != null && mqttException.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                                if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "MQTT.Connect.Callback.onFailure [ACTION_RECONNECT] - [Failure.CONNECT.REASON_CODE_FAILED_AUTHENTICATION]");
                                // no re-connect watcher needed
                            } else {/* Getting this failure when attempting to connect, other than failure authentication, is an indication
                                which means that the client is not currently connected Set the watchdog so that we can try
                                to reconnect again */
                                setWatchdog(nextWakeupDelay(false));
                            }

                            endJob();
                        }
                    };

                    repository.connect(callback);
                } else {
                    if (repository.isConnected()) {
                        Logger.debug("MQTTNJobServiceWatcher", "onStartCommand [ACTION_RECONNECT] - start reconnect - isConnected TRUE");
                        // After disconnecting, the watchdog is armed so a start-watcher alarm
                        // reaches MQTTNServiceWatcher after the backoff delay; no new connection
                        // is made within this job.
                        repository.disconnect();
                        setWatchdog(nextWakeupDelay(false));
                    } else {
                        Logger.debug("MQTTNJobServiceWatcher", "onStartCommand [ACTION_RECONNECT] - skipping - isConnected FALSE");
                    }
                    endJob();
                }
            } catch (Exception e) {
                Logger.error("MQTTNJobServiceWatcher", "onStartCommand [ACTION_RECONNECT] - Exception=" + e.getMessage(), e);
                setWatchdog(nextWakeupDelay(false));
                endJob();
            }
        } else if ("com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION_STOP_WATCHER".equals(action)) {
            Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_STOP] stop connect");

            // Stop skips the credentials check; when not connected nothing is disconnected and any
            // armed watchdog alarm is left in place.
            if (repository.isConnected()) {
                Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_STOP] stop connect - isConnected TRUE");
                try {
                    repository.disconnect();
                    // Cancelled after disconnecting so no pending watchdog alarm fires after the
                    // stop.
                    cancelWatchdog();
                    endJob();
                } catch (Exception e) {
                    Logger.error("MQTTNJobServiceWatcher", "onStartCommand [ACTION_STOP] - Exception=" + e.getMessage(), e);
                    endJob();
                }
            } else {
                endJob();
            }
        } else if ("com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION_WATCHDOG_ENABLE".equals(action)) {
            // A connect already in progress gets a flat 5-second recheck that leaves retryCount
            // untouched; otherwise the normal backoff advances. Nothing is armed when already
            // connected.
            Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_WATCHDOG] set watchdog !!!");

            // Email 尚未登入
            if (AppConfig.DeviceInfo.hasCredentials() == false) {
                Logger.debug("MQTTNJobServiceWatcher", "onStartCommand - [ACTION_START] isLogin FALSE, Please login !!!");
                endJob();
                return false;
            }

            // if not connected, set the watchdog to keep trying to connect
            if (!repository.isConnected())
                setWatchdog(nextWakeupDelay(repository.isConnecting()));

            endJob();
        }

        // true keeps the job running after this method returns, which the asynchronous connect
        // callbacks need before they call endJob.
        return true;
    }

    /**
     * Returns the alarm delay in milliseconds. By the counter's value after its increment: 1 to 10
     * gives 5 s, 11 to 15 gives 30 s, 16 to 20 gives 60 s, 21 gives 10 min, 22 to 25 gives 30 min,
     * and 26 gives 5 s while setting the counter to 15, so the next call yields 16 and 60 s.
     */
    private long nextWakeupDelay(boolean isConnecting)
    {
        long delayTime = 0;

        if(isConnecting) {
            delayTime = 5000L;
            Logger.debug("MQTTNJobServiceWatcher", "getTimeWakeup - isConnecting TRUE, Delay Time 5 sec");
        } else {
            // Static, so the count carries over between job runs in the same process and starts
            // again at 0 when the process restarts.
            retryCount++;

            if (retryCount > 10) {
                if (retryCount <= 15) {
                    delayTime += 30000L;
                } else if (retryCount <= 20) {
                    delayTime += 60000L;
                } else if (retryCount <= 21) {
                    delayTime += 600000L;
                } else if (retryCount <= 25) {
                    delayTime += 1800000L;
                } else { // reset the retry count back to the 60 sec level
                    delayTime = 5000L;
                    retryCount = 15;
                }
            } else {
                delayTime = 5000L; // Set initial value
            }
            if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "getTimeWakeup - mRetryCount=" + retryCount + ", delayTime=" + delayTime);
        }

        return delayTime;
    }

    /**
     * Schedules a wakeup of the watcher after a delay
     */
    private void setWatchdog(long delayTime)
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Always targets the start-watcher action, whichever action armed the watchdog.
        PendingIntent pendingIntent = createWatchdogIntent(this, "com.lorsatix.mthink.mqtt.chat.service.MQTTNJobServiceWatcher.ACTION_STAR_WATCHER", true);
        // Elapsed realtime counts time since boot, including deep sleep, and ignores wall-clock
        // changes; for example 100000 ms now plus a 30000 ms delay fires at 130000.
        long nextAlarmInMilliseconds = SystemClock.elapsedRealtime() + delayTime;
        if (Logger.enabled) Logger.debug("MQTTNJobServiceWatcher", "setWatchdog - set Watchdog, delay="+ delayTime);

        // Setting an alarm with a PendingIntent equal to one already scheduled replaces that alarm
        // rather than adding another; since API 19 set() is inexact, so delivery may come later
        // than requested.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextAlarmInMilliseconds, pendingIntent);
    }

    private static void resetRetryCount()
    {
        // Called only from the connect onSuccess callbacks, so the next failure starts again at
        // the 5-second level.
        retryCount = 0;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Runs if the system stops the job before endJob is called; nothing is undone here, and
        // recovery is left to any watchdog alarm already armed.
        Logger.debug("MQTTNJobServiceWatcher", "onStopJob");
        return false; // Answers the question: "Should this job be retried?"
    }
}
