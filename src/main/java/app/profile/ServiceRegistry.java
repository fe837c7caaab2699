/*
 * Tracks chat file downloads queued with the system DownloadManager and loads the members of group
 * rooms. download needs the completion receiver. It registers the receiver itself if
 * register(Context) has not been called, then queues the request and remembers the file under its
 * download id. When a download completes, completed looks the id up, reads the final status,
 * updates the file and tells the listeners on the main thread. fetchMembers passes
 * ChatConnection's outcome to the single connection listener.
 */
package app.profile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.store.TTTalkContent;

import app.http.ServerApis;
import app.response.ErrorResponse;

import debug.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat-side services: downloads of chat files through the system DownloadManager (the receiver
 * is registered by the MQTT-N service while it runs, else by the first download) and the member
 * loads of chat rooms.
 */
public class ServiceRegistry {
    private static final String TAG = "ServiceRegistry";
    /**
     * Created lazily by the synchronized getInstance, so the receiver and the pending map are
     * shared.
     */
    private static ServiceRegistry instance;

    /** Download events of chat files; state is a DownloadManager status. */
    public interface DownloadListener {
        void onDownloadChanged(TTTalkContent.ChatFileMessage file);

        void onDownloadStateChanged(TTTalkContent.ChatFileMessage file, int state);
    }

    /** Result of fetchMembers: the number of members loaded, or the error. */
    public interface ConnectionListener {
        void onLoaded(int count);

        void onFailed(ErrorResponse error);
    }

    /**
     * Listener calls are posted here, so listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Maps download id to file. Entries are added by download and removed by completed; it also
     * backs isDownloading.
     */
    private final ConcurrentHashMap<Long, TTTalkContent.ChatFileMessage> pending = new ConcurrentHashMap<>();
    private DownloadManager downloadManager;
    private BroadcastReceiver receiver;
    /**
     * The application context saved by register(Context). fetchMembers prefers it and falls back
     * to the app context.
     */
    private Context context;
    private ConnectionListener connectionListener;

    private ServiceRegistry() {
    }

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) instance = new ServiceRegistry();
        return instance;
    }

    public static ServiceRegistry getInstance(Context context) {
        // The context is ignored; this returns the same instance as getInstance().
        return getInstance();
    }

    public void register(DownloadListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(DownloadListener listener) {
        listeners.remove(listener);
    }

    /** Registers the download completion receiver; downloads need it. */
    public synchronized void register(Context ctx) {
        // A second call is a no-op, so both the MQTT-N service and download may call it without
        // registering the receiver twice.
        if (receiver != null) return;
        // The application context is kept so the receiver is not tied to a screen.
        context = ctx.getApplicationContext();
        downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // If the broadcast has no id, -1 is passed on; completed finds nothing under it
                // and returns.
                completed(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
            }
        };
        context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    public synchronized void unregister(Context ctx) {
        if (receiver == null) return;
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. That is only logged.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "unregister - " + e.getMessage());
        }
        // Clearing the receiver lets a later register or download register it again. The saved
        // context and downloadManager stay set.
        receiver = null;
    }

    public boolean isDownloading(TTTalkContent.ChatFileMessage file) {
        // A file without a messageId is never treated as downloading.
        if (file == null || file.messageId == null) return false;
        // Compares by messageId, not by object, so a second copy of the same message is also seen
        // as in progress.
        for (TTTalkContent.ChatFileMessage f : pending.values()) {
            if (file.messageId.equals(f.messageId)) return true;
        }
        return false;
    }

    /**
     * Queues the file's download into the public Downloads folder; the completion receiver is
     * registered first when no one has (the MQTT-N service that registers it may not run).
     */
    public void download(final TTTalkContent.ChatFileMessage file) {
        // The receiver is registered before enqueueing, so the completion of this download cannot
        // be missed.
        if (receiver == null) register(TTTalkApplication.appContext);
        // An empty url or a download already in progress for this message returns without queueing
        // anything.
        if (TextUtils.isEmpty(file.url) || isDownloading(file)) return;
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ServerApis.resolveUrl(file.url)));
        request.setTitle(file.fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // baseName keeps only the last path part, so the file lands directly in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, baseName(file.fileName));
        request.setMimeType(FileLoader.getMimeType(file.fileName));
        // enqueue returns the download's id, which is the key the completion broadcast brings
        // back.
        pending.put(downloadManager.enqueue(request), file);
        file.downloadStatus = DownloadManager.STATUS_RUNNING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener l : listeners) l.onDownloadChanged(file);
            }
        });
    }

    private static String baseName(String name) {
        // Cuts at the last '/' or '\'. Example: "a/b\\c.pdf" gives "c.pdf"; "dir/" gives "" and
        // ".." is kept as is, and both then become "download".
        String base = name == null ? "" : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return TextUtils.isEmpty(base) || ".".equals(base) || "..".equals(base) ? "download" : base;
    }

    private void completed(long downloadId) {
        // Removing first means a repeated broadcast for the same id, or an id this class never
        // queued, finds nothing and stops here.
        final TTTalkContent.ChatFileMessage file = pending.remove(downloadId);
        if (file == null) return;
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
            // An empty query result, such as a download that no longer exists, is treated as
            // STATUS_FAILED.
            final int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
            file.downloadStatus = status;
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // The local path is set only on success. It is taken from the content uri
                // DownloadManager gives for the finished file.
                file.localPath = FileLoader.getFile(downloadManager.getUriForDownloadedFile(downloadId)).getAbsolutePath();
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadListener l : listeners) {
                        if (status == DownloadManager.STATUS_SUCCESSFUL) l.onDownloadChanged(file);
                        else l.onDownloadStateChanged(file, status);
                    }
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "completed - downloadId=" + downloadId + ", Exception=" + e.getMessage(), e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /** Loads the members of a group room's group and reports to the connection listener. */
    public void fetchMembers(String groupId) {
        ChatConnection.getInstance(context != null ? context : TTTalkApplication.appContext)
                .syncGroupMembers(groupId, "19700101000000", new ChatConnection.Outcome() {
                    public void done(int count, ErrorResponse error) {
                        // The listener is read once, so a concurrent setConnectionListener cannot
                        // change it between the null check and the call.
                        ConnectionListener l = connectionListener;
                        if (l == null) return;
                        if (error == null) l.onLoaded(count);
                        else l.onFailed(error);
                    }
                });
    }
}
