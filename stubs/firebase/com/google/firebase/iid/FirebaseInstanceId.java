/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (firebase-iid is not served
 * on Maven Central, and the token service it talks to is a host that can't be had here). Written
 * from its callers: getInstance().getInstanceId() gives a Task of the push token. The token is
 * made here, from a random UUID, and kept in the app's SharedPreferences until deleteInstanceId()
 * drops it, after which the next getInstanceId() makes a new one.
 */
package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences prefs;

    private FirebaseInstanceId(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The instance of the running application (found as Firebase's own start-up would). */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    private static Application currentApplication() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
        throw new IllegalStateException("no running application");
    }

    /** A completed task holding the current token, made first if there is none. */
    public Task<InstanceIdResult> getInstanceId() {
        String token;
        synchronized (this) {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                // The token is a random UUID made on the device, unlike Firebase's, which comes
                // from its token service.
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
        }
        final String result = token;
        // This task is already complete when returned, whereas Firebase's getInstanceId task
        // completes later, after its token request.
        return Tasks.forResult(() -> result);
    }

    /** Drops the current token; the next getInstanceId() makes a new one. */
    public synchronized void deleteInstanceId() {
        prefs.edit().remove(KEY_TOKEN).commit();
    }
}
