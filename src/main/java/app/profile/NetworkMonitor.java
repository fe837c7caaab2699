/*
 * Starts feed attachment downloads through the system DownloadManager into the public Downloads
 * folder and reports when they finish. download() requires registerReceiver() to have run first,
 * because that call gets the DownloadManager and registers the completion receiver. Each enqueued
 * download id is mapped to its attachment in pendingFiles. When a completion broadcast arrives,
 * the receiver removes that entry and queries the download's status. It then writes the local path
 * into the matching attachment of the stored feed item and into the file object, and posts the
 * result to listeners through a Handler. After unregisterReceiver(), download() throws until the
 * receiver is registered again.
 */
package app.profile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.http.ServerApis;

import debug.Logger;

/**
 * 피드 첨부파일 다운로드(DownloadManager) 관리 및 완료 통지
 */
public class NetworkMonitor {
    private static String TAG = "FeedFileDownloader";
    private static NetworkMonitor sharedInstance;
    private DownloadManager downloadManager = null;
    private DownloadCompleteReceiver receiver;
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    /**
     * A Handler built with no Looper argument is bound to the thread that first calls getInstance,
     * so every listener callback runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Entries are added only in download() and removed only when the completion broadcast for that
     * id is received.
     */
    private ConcurrentHashMap<Long, TTTalkContent.FeedAttachFile> pendingFiles = new ConcurrentHashMap<>(); // key : downloadId, value : 다운로드 파일
    /**
     * Guarded by synchronizing on the list itself, in add/remove and in every notification loop.
     */
    private ArrayList<DownloadListener> listeners = new ArrayList<>();
    
    private NetworkMonitor() {
    }
    
    public static NetworkMonitor getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NetworkMonitor();
        }
        return sharedInstance;
    }
    
    public void addListener(DownloadListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * 다운로드를 시작한다.
     * 리시버가 등록되지 않은 상태는 Exception으로 처리한다.
     *
     * @param file
     */
    public void download(final TTTalkContent.FeedAttachFile file) throws FileDownloadException {
        if (receiver == null) {
            if (Logger.fileLogging) {
                Logger.warn(TAG, "DownloadReceiver is not registered");
            }
            // Without the receiver, completion would never be seen and the pendingFiles entry
            // would never be removed, so the call fails early instead.
            throw new FileDownloadException("DownloadReceiver is not registered");
        }
        
        // 파일이 이미 있으면 다운로드하지 않는다.
        if (file.isFileExist()) {
            if (Logger.fileLogging) {
                Logger.warn(TAG, "download - the file exist");
            }
            return;
        }
        
        // 서버파일 URL이 없으면 처리하지 않는다.
        if (TextUtils.isEmpty(file.url)) {
            return;
        }
        
        final String url = ServerApis.resolveUrl(file.url);
        
        // 다운로드 등록 상태라면 처리하지 않는다.
        if (isDownloading(file)) {
            return;
        }
        
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        
        request.setTitle(file.fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The saved file is named after file.fileName, while duplicate detection uses
        // originalName.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.fileName);
        request.setMimeType(FileLoader.getMimeType(file.fileName));
        request.allowScanningByMediaScanner();
        
        // enqueue returns the id that will come back in the completion broadcast's
        // EXTRA_DOWNLOAD_ID.
        pendingFiles.put(downloadManager.enqueue(request), file);
    }
    
    /**
     * 현재 다운로드 등록된 상태인가를 조회
     */
    public boolean isDownloading(TTTalkContent.FeedAttachFile file) {
        // A file with no originalName is never treated as downloading, so it can be enqueued again
        // each time.
        if (file == null || null == file.originalName) {
            return false;
        }
        
        for (TTTalkContent.FeedAttachFile f : pendingFiles.values()) {
            // 같은 원본파일명이 이미 다운로드 등록되어 있는지 확인한다.
            if (file.originalName.equals(f.originalName)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * DownloadManager에 리시버를 등록한다.
     * 
     * @param ctx
     */
    public void registerReceiver(Context ctx) {
        try {
            if (receiver == null) {
                // The DownloadManager is only fetched here, on first registration; the receiver
                // check in download() is what guarantees it is set before enqueue.
                downloadManager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
                receiver = new DownloadCompleteReceiver();
                
                ctx.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                
                if (Logger.fileLogging) {
                    Logger.debug(TAG, "registerDownloadReceiver - register receiver");
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so callers can't tell whether registration worked except
            // by download() throwing later.
            Logger.warn(TAG, "registerDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }
    
    public void removeListener(DownloadListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }
    
    /**
     * DownloadReceiver를 해제한다.
     * 
     * @param ctx
     */
    public void unregisterReceiver(Context ctx) {
        try {
            // A second call without registering in between does nothing. pendingFiles is left
            // unchanged.
            if (receiver != null) {
                ctx.unregisterReceiver(receiver);
                receiver = null;
                if (Logger.fileLogging) {
                    Logger.debug(TAG, "unregisterDownloadReceiver - unregister receiver");
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "unregisterDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }
    
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        /**
         * 다운로드 완료시 파일 경로를 반영하고 listener에게 통지한다.
         * 
         * @param context
         * @param intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            
            if (downloadId == -1) {
                Logger.warn(TAG, "onReceive - downloadId is INVALID value");
                return;
            }
            if (Logger.fileLogging) {
                Logger.warn(TAG, "onReceive - downloadId=" + downloadId);
            }

            // Removing the entry first means each id is handled at most once. Ids this class never
            // enqueued end here with no notification.
            final TTTalkContent.FeedAttachFile file = pendingFiles.remove(Long.valueOf(downloadId)); // 다운로드 처리된 파일 관리목록에서 삭제한다.
            if (file == null) {
                return;
            }
            
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            
            downloadQuery.setFilterById(downloadId);
            
            Cursor query = null;
            try {
                query = downloadManager.query(downloadQuery);
            
                // An empty cursor, for example after the download was removed, ends processing
                // without any listener call.
                if (query.moveToFirst()) {
                    final int status = query.getInt(query.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    
                    // For any status other than success, the raw DownloadManager status code goes
                    // to onDownloadStatus, and no path is written.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        // 성공이 아니면 listener에게만 통지한다.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listeners) {
                                    for (DownloadListener l : listeners) {
                                        l.onDownloadStatus(file, status);
                                    }
                                }
                            }
                        });

                        return;
                    }
                    
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    File cacheFile = FileLoader.getFile(uri);
                    
                    if (Logger.fileLogging) {
                        Logger.debug(TAG, "onReceive - downloadUri=" + uri.toString() + ", localPath=" + cacheFile.getAbsolutePath());
                    }
                    
                    // 내부DB 업데이트
                    if (cacheFile.exists()) {
                        // 다운로드된 경로를 피드의 첨부파일 정보에 반영한다.
                        TTTalkContent.FeedItem fItem = contentStore.findFeedItem(0, file.feedId);
                        
                        if (fItem != null) {
                            List<TTTalkContent.FeedAttachFile> files = fItem.getAttachFiles();
                        
                            // The loop stops at the first attachment with a matching original
                            // name, so only that one gets the path and only one update is made.
                            for (TTTalkContent.FeedAttachment f : files) {
                                // 원본파일명이 같은 첨부파일을 찾는다.
                                if (f.originalName.equals(file.originalName)) {
                                    f.localPath = cacheFile.getAbsolutePath();
                                    
                                    // 업데이트 처리
                                    fItem.update(context, new ContentValues());
                                    break;
                                }
                            }
                        }
                        
                        // File객체 업데이트 처리
                        file.localPath = cacheFile.getAbsolutePath();
                        
                        // listener에게 통지한다.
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
                    } else {
                        // No listener is notified in this case, so listeners can't tell it apart
                        // from a download that is still running.
                        Logger.warn(TAG, "onReceive - local File isn't exist !!!");
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from the feed item lookup or update, is only
                // logged, and listeners get no callback.
                Logger.warn(TAG, "onReceive - Exception=" + e.getMessage(), e);
            } finally {
                // The finally block also closes the cursor on the early return after a status
                // other than success.
                if (query != null) {
                    query.close();
                }
            }
        }
    };
    
    public interface DownloadListener {
        void onDownloadComplete(TTTalkContent.FeedAttachFile file);
        /**
         * status is the DownloadManager COLUMN_STATUS value read in onReceive; it is never
         * STATUS_SUCCESSFUL here.
         */
        void onDownloadStatus(TTTalkContent.FeedAttachFile file, int status);
    }
    
    public class FileDownloadException extends Exception {
        public FileDownloadException(String errStr) {
            super(errStr);
        }
    }
}
