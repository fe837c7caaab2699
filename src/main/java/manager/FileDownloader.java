/*
 * Keeps one process-wide downloader. download() hands a request to the system DownloadManager and
 * records the returned id with its file in pending; the DownloadManager itself and a receiver for
 * its completion broadcasts are set up on the first download. When a completion arrives the
 * receiver takes the file back out of pending, checks the outcome in the DownloadManager's records
 * and posts one success or failure to every registered listener on the main thread.
 */
package manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.store.TTTalkContent;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.http.ServerApis;
import debug.Logger;

/**
 * Downloads chat-bot files (TTTalkContent.ChattFile) into the public Downloads folder through the
 * system DownloadManager and tells the listeners, on the main thread, when each one ends. The
 * chat twin of app.profile.NetworkMonitor, which does the same for feed attachments.
 */
public class FileDownloader {
    private static final String TAG = "FileDownloader";
    /**
     * Created lazily by getInstance, which is synchronized so two threads cannot make two.
     */
    private static FileDownloader instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent because download() may run on any caller's thread while the receiver removes
     * entries on the main thread.
     */
    private final ConcurrentHashMap<Long, TTTalkContent.ChattFile> pending = new ConcurrentHashMap<Long, TTTalkContent.ChattFile>(); // download id -> file
    private final ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
    /**
     * Null until the first manager() call; the receiver reads it, and it is always set by then
     * because the receiver is registered in the same step.
     */
    private DownloadManager downloadManager;

    /** Callbacks on the main thread; errorCode is a DownloadManager ERROR_ or PAUSED_ reason. */
    public interface DownloadListener {
        void onDownloadComplete(TTTalkContent.ChattFile file);

        void onDownloadFailed(TTTalkContent.ChattFile file, int errorCode);
    }

    private FileDownloader() {
    }

    public static synchronized FileDownloader getInstance() {
        if (instance == null) {
            instance = new FileDownloader();
        }
        return instance;
    }

    /**
     * Listeners are held until removed; the same listener added twice is told twice.
     */
    public void addDownloadListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeDownloadListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** True while a download of the same message (localId) is queued or running. */
    public boolean isDownloading(TTTalkContent.ChattFile file) {
        // Scans every pending entry, so the cost grows with the number of queued downloads; a
        // match is by localId, not by URL or object identity.
        for (TTTalkContent.ChattFile f : pending.values()) {
            if (f.localId == file.localId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queues the file's server URL (file.url) for download as file.fileName; on success
     * file.downloadPath holds the local path. A file without a URL fails at once with
     * DownloadManager.ERROR_UNKNOWN.
     */
    public void download(final TTTalkContent.ChattFile file) {
        // Posted like any other failure, so listeners hear of it on the main thread after this
        // call returns.
        if (TextUtils.isEmpty(file.url)) {
            notifyFailed(file, DownloadManager.ERROR_UNKNOWN);
            return;
        }
        DownloadManager manager = manager();
        // The stored URL is passed through ServerApis.resolveUrl before the request is built.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ServerApis.resolveUrl(file.url)));
        request.setTitle(file.fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved under file.fileName in the public Downloads directory; the same name is the
        // notification title and, through FileLoader.getMimeType, the source of the MIME type.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.fileName);
        request.setMimeType(FileLoader.getMimeType(file.fileName));
        // enqueue returns the id that the completion broadcast carries, which is how onReceive
        // finds this file again.
        pending.put(manager.enqueue(request), file);
    }

    /** The DownloadManager, with the completion receiver registered on the first call. */
    private synchronized DownloadManager manager() {
        // Runs once: the receiver is registered with the application context, so it lives as long
        // as the process, not a screen.
        if (downloadManager == null) {
            Context context = TTTalkApplication.appContext;
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 a receiver registered at runtime must say whether other apps may reach
            // it.
            if (Build.VERSION.SDK_INT >= 33) {
                // sent by the download provider, another app
                context.registerReceiver(new CompleteReceiver(), filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(new CompleteReceiver(), filter);
            }
        }
        return downloadManager;
    }

    /**
     * Both notify methods post to the main handler, so callbacks always run on the main thread in
     * post order, whatever thread raised them.
     */
    private void notifyFailed(final TTTalkContent.ChattFile file, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Held during the callbacks so addDownloadListener and removeDownloadListener on
                // other threads wait until this round ends.
                synchronized (listeners) {
                    for (DownloadListener l : listeners) {
                        l.onDownloadFailed(file, errorCode);
                    }
                }
            }
        });
    }

    private void notifyComplete(final TTTalkContent.ChattFile file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listeners) {
                    for (DownloadListener l : listeners) {
                        l.onDownloadComplete(file);
                    }
                }
            }
        });
    }

    private class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is missing, which then matches no pending entry.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removed before any check, so each download is reported at most once and leaves
            // pending even when it fails.
            TTTalkContent.ChattFile file = pending.remove(id);
            if (file == null) {
                return;   // not one of ours
            }
            Cursor cursor = null;
            try {
                cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                // A download whose record is gone, e.g. removed from the DownloadManager before
                // this ran, is reported as ERROR_UNKNOWN.
                if (cursor == null || !cursor.moveToFirst()) {
                    notifyFailed(file, DownloadManager.ERROR_UNKNOWN);
                    return;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                // For failed or paused downloads COLUMN_REASON holds the ERROR_ or PAUSED_ code
                // handed to listeners.
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    notifyFailed(file, cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
                    return;
                }
                // The DownloadManager's content URI is turned into a File by FileLoader.getFile; a
                // missing file counts as ERROR_FILE_ERROR even though the status was successful.
                File local = FileLoader.getFile(downloadManager.getUriForDownloadedFile(id));
                if (!local.exists()) {
                    notifyFailed(file, DownloadManager.ERROR_FILE_ERROR);
                    return;
                }
                // Set before posting so listeners see the path on the file they receive.
                file.downloadPath = local.getAbsolutePath();
                notifyComplete(file);
            } catch (Exception e) {
                // Any failure from the query, the column lookups or the file check ends as
                // ERROR_UNKNOWN, so listeners still hear back.
                Logger.warn(TAG, "onReceive - Exception=" + e.getMessage(), e);
                notifyFailed(file, DownloadManager.ERROR_UNKNOWN);
            } finally {
                // Runs on every early return too, so the cursor is closed on each path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
