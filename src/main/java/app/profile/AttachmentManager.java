/*
 * Starts attachment downloads through the platform DownloadManager and reports their outcome to
 * registered listeners. registerReceiver must run first: it obtains the DownloadManager and
 * registers a receiver for download-complete broadcasts, and download throws FeedDownloadException
 * until that has happened. Each enqueued request is remembered in pendingDownloads under the id
 * the DownloadManager returns. When a completion broadcast carries that id, the receiver removes
 * the entry, queries the download's status and posts either onDownloadCompleted or
 * onDownloadFailed to the listeners on the handler's thread. The listener list is guarded by its
 * own lock.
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
import android.text.TextUtils;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.NoticeDetail.AttachmentInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import app.http.ServerApis;
import debug.Logger;

public class AttachmentManager {
    private static String TAG = "FeedFileDownloader";
    private static AttachmentManager instance;

    private DownloadManager downloadManager;

    private TTTalkContent.ContentStore content = TTTalkContent.ContentStore.getInstance();
    private DownloadCompleteReceiver receiver = null;
    /**
     * Created with the constructing thread's looper, so listener callbacks run on the thread that
     * first called getInstance. That thread must have a Looper, or the Handler constructor throws.
     */
    private Handler handler = new Handler();

    /**
     * Maps the id returned by DownloadManager.enqueue to the attachment it fetches; an entry
     * exists from enqueue until its completion broadcast is handled.
     */
    private ConcurrentHashMap<Long, AttachmentInfo> pendingDownloads;
    private ArrayList<AttachmentManager.FeedDownloadListener> listeners;


    private AttachmentManager() {
        downloadManager = null;

        pendingDownloads = new ConcurrentHashMap<Long, AttachmentInfo>();
        listeners = new ArrayList<FeedDownloadListener>();
    }

    public static AttachmentManager getInstance() {
        if (instance == null) {
            instance = new AttachmentManager();
        }
        return instance;
    }

    public void addListener(AttachmentManager.FeedDownloadListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(AttachmentManager.FeedDownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void registerReceiver(Context context) {
        try {
            // Guarded by receiver being null, so repeat calls neither register a second receiver
            // nor replace downloadManager.
            if (receiver == null) {
                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                receiver = new DownloadCompleteReceiver();
                context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                if(Logger.fileLogging)
                    Logger.debug(TAG, "registerDownloadReceiver - register receiver");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "registerDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }

    public void unregisterReceiver(Context context) {
        try {
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                // Reset so registerReceiver can register again. Downloads that complete while
                // unregistered are not seen, and their entries stay in pendingDownloads.
                receiver = null;
                if(Logger.fileLogging)
                    Logger.debug(TAG, "unregisterDownloadReceiver - unregister receiver");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "unregisterDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }

    public void download(final AttachmentInfo info) throws FeedDownloadException {
        if (receiver == null) {
            if(Logger.fileLogging) {
                Logger.warn(TAG, "DownloadReceiver is not registered");
            }
            throw new FeedDownloadException("DownloadReceiver is not registered");
        }

        // An attachment with no URL is ignored silently, without an exception.
        if (TextUtils.isEmpty(info.url)) {
            return;
        }

        String url = ServerApis.resolveUrl(info.url);

        // A second request for an attachment whose uniqueId is already pending is dropped, so the
        // same file is not enqueued twice.
        if (isDownloading(info)) {
            return;
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(info.fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is saved in the public Downloads directory under the attachment's fileName, and
        // its MIME type is derived from that same name.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, info.fileName);
        String mimeType = FileLoader.getMimeType(info.fileName);
        request.setMimeType(mimeType);
        request.allowScanningByMediaScanner();
        long downloadId = downloadManager.enqueue(request);

        // Recorded only after enqueue returns, keyed by the new id so the receiver can match the
        // broadcast to this attachment.
        pendingDownloads.put(downloadId, info);
    }

    public boolean isDownloading(AttachmentInfo info) {
        // An attachment without a uniqueId is never reported as pending, so it can be enqueued any
        // number of times.
        if (info == null || info.uniqueId == null) {
            return false;
        }

        Enumeration<AttachmentInfo> infos = pendingDownloads.elements();
        while (infos.hasMoreElements()) {
            AttachmentInfo pendingInfo = infos.nextElement();
            if (info.uniqueId.equals(pendingInfo.uniqueId)) {
                return true;
            }
        }

        return false;
    }

    private class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast has no id extra, so such broadcasts are
            // ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == -1) {
                Logger.warn(TAG, "onReceive - downloadId is INVALID value");
                return;
            }

            if(Logger.fileLogging)
                Logger.warn(TAG, "onReceive - downloadId=" + downloadId);

            // Removing the entry first means each id is handled at most once. Ids this manager did
            // not enqueue come back null and are ignored.
            final AttachmentInfo info = pendingDownloads.remove(downloadId);
            if (info == null)
                return;

            Cursor cursor = null;
            DownloadManager.Query query = null;
            try {
                query = new DownloadManager.Query();
                query.setFilterById(downloadId);

                cursor = downloadManager.query(query);

                // No row for the id means there is no download record to read, and no listener is
                // told.
                if (!cursor.moveToFirst()) {
                    return;
                }

                int nStatusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int nStatus = cursor.getInt(nStatusColumnIndex);
                // Check if the download is successful
                if (nStatus != DownloadManager.STATUS_SUCCESSFUL) {
                    // Any status other than successful is passed unchanged as the errorCode
                    // argument of onDownloadFailed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (listeners) {
                                for (FeedDownloadListener listener : listeners) {
                                    listener.onDownloadFailed(info, nStatus);
                                }
                            }
                        }
                    });
                    return;
                }

                Uri downloadUri = downloadManager.getUriForDownloadedFile(downloadId);
                // The downloaded URI is turned into a File so its existence can be checked before
                // success is reported.
                File localPath = FileLoader.getFile(downloadUri);
                if(Logger.fileLogging)
                    Logger.debug(TAG, "onReceive - downloadUri=" + downloadUri.toString()
                            + ", localPath=" + localPath.getAbsolutePath());

                if (localPath.exists()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (listeners) {
                                for (FeedDownloadListener listener : listeners) {
                                    listener.onDownloadCompleted(info);
                                }
                            }
                        }
                    });
                } else {
                    // A successful status whose file is missing reaches neither listener method,
                    // only the log.
                    Logger.warn(TAG, "onReceive - local File isn't exist !!!");
                }
            } catch (Exception ex) {
                // Any exception in the query or file lookup is only logged. The entry was already
                // removed, so this download is not reported again.
                Logger.warn(TAG, "onReceive - Exception=" + ex.getMessage(), ex);
            } finally {
                // The cursor is closed on every path, including the early returns inside the try.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }


    /**
     * Both callbacks are invoked on the handler's thread while the listener lock is held.
     */
    public static interface FeedDownloadListener {
        public void onDownloadCompleted(AttachmentInfo info);
        public void onDownloadFailed(AttachmentInfo info, int errorCode);
    }

    /**
     * Inner, non-static class, so each instance is tied to an AttachmentManager.
     */
    public class FeedDownloadException extends Exception {
        public FeedDownloadException(String message) {
            super(message);
        }
    }
}
