package com.mivorio.dev605364.app826250;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An background service to download a file on a background thread.
 *
 * Callers should provide the URL and the destination directory
 * or the full path of the target file.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;

    /**
     * These are written on the worker thread and read in onStartCommand on the main thread, hence
     * volatile.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    private volatile boolean cancelled;

    ProgressTracker progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already applied in onStartCommand before being queued.
        if ("com.mivorio.dev605364.app826250.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // The URL and timestamp are stored so a CANCEL request can be matched against the download
        // in progress. A missing timestamp reads as 0, which disables the timestamp check.
        downloadUrl = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev605364.app826250.extra.TIMESTAMP", 0);

        String targetPath = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev605364.app826250.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra, an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev605364.app826250.extra.OVERWRITE", true);

        if ((downloadUrl == null) || (targetPath == null)) {
            // Invalid parameters.
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(downloadUrl, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation wins over success, so even a returned file is reported as CANCELLED, never
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(downloadUrl, intent);
            return;
        }

        // A null file means downloadFile has already broadcast ERROR.
        if (file != null) {
            // Broadcast DOWNLOADED message.
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // The request's extras go in first, so the FROM_URI and TO_PATH put next replace
                // the caller's values. TO_PATH becomes the resolved absolute path.
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", downloadUrl);
            downloadedIntent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }

    }

    /**
     * Downloads the url and returns the downloaded file or <code>null</code>
     * if the url could not be downloaded.
     * 
     * @param from source URL
     * @param to destination directory or full path of the target file
     * @param acceptHeader HTTP Accept header field
     * @param unacceptableMimeTypes list of mime types not acceptable for download
     * @param overwrite whether an existing target file is downloaded again
     * @param originalIntent original intent
     * @return downloaded file
     */
    private File downloadFile(
            String from, 
            String to, 
            String acceptHeader, 
            Collection<String> unacceptableMimeTypes, 
            boolean overwrite, 
            Intent originalIntent) {
        if ((from == null) || (to == null)) {
            return null;
        }

        File file = new File(to);
        if (file.isDirectory()) {
            // For a directory target the name comes from the URL, so a URL ending in
            // /files/report.pdf saves as report.pdf there.
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                // This propagates out of onHandleIntent and, unlike an IOException, is not turned
                // into an ERROR broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is reported as DOWNLOADED with no DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps the Wi-Fi radio active during the transfer.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                /*
                 * Acquire single instance of a wifi lock (we can
                 * concurrently download only one file at the moment).
                 * Otherwise we will have to track each wifi lock so
                 * that they can be individually released. 
                 */
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the download still runs, just without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException unsopported) {
                    unsopported.printStackTrace();
                };
            }

            String toPath = file.getAbsolutePath();

            // Broadcast DOWNLOADING message.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", from);
            intent.putExtra("com.mivorio.dev605364.app826250.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(intent);

            // The tracker is kept in a field so onStartCommand and onDestroy can set stopped
            // mid-transfer. The copied request intent lets PROGRESS broadcasts carry its extras.
            this.progressListener
                    = new ProgressTracker(from, new Intent(originalIntent));
            Downloader.download(from, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage(), originalIntent);
            return null;
        } finally {
            // The held check is needed because acquire may have failed.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return file;
    }

    /**
     * Broadcasts <code>CANCELLED</code> message.
     *
     * @param from source URL
     * @param originalIntent original intent
     */
    private void broadcastCancelled(String from, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if ((originalIntent != null) && (originalIntent.getExtras() != null)) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", from);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts <code>ERROR</code> message.
     * 
     * @param from Source URL
     * @param errorMessage error message
     * @param originalIntent original intent
     */
    private void broadcastError(String from, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", from);
        intent.putExtra("com.mivorio.dev605364.app826250.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect during
     * the current download instead of waiting behind it on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev605364.app826250.FileDownloader.action.CANCEL")) {
                String cancelUrl = intent.getStringExtra("com.mivorio.dev605364.app826250.extra.FROM_URI");
                /*
                A null URL cancels the current download unconditionally.
                Otherwise the URL must match the current download and the
                cancel timestamp, if both are set, must not be less than
                the timestamp of the request that started the download.
                */
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev605364.app826250.extra.TIMESTAMP", 0);
                boolean cancellationTimestampSatisfied = ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp));
                // An empty URL never cancels. For example, a download started with timestamp 1000
                // ignores a cancel stamped 900 but accepts one stamped 1000 or 0.
                if ((cancelUrl == null) ||
                        (cancelUrl.length() > 0 && cancelUrl.equals(this.downloadUrl) && cancellationTimestampSatisfied)) {
                    cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.stopped = true;
                    }
                    // The message names the current download URL, not the cancel URL, which may be
                    // null.
                    broadcastCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // This makes the next progress callback return true without broadcasting.
        cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.stopped = true;
        }
        super.onDestroy();
    }

    /**
     * One tracker exists per download and relays progress as local PROGRESS broadcasts.
     */
    private final class ProgressTracker implements Downloader.ProgressCallback {

        boolean stopped;

        private Intent sourceIntent;
        private String fromUri;
        private long totalBytes;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once stopped, no PROGRESS broadcast is sent and true is handed back to Downloader.
            if (this.stopped) {
                return true;
            }

            // Broadcast PROGRESS message.
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev605364.app826250.FileDownloader.broadcast.PROGRESS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (this.sourceIntent != null) {
                intent.putExtras(this.sourceIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev605364.app826250.extra.FROM_URI", this.fromUri);
            intent.putExtra("com.mivorio.dev605364.app826250.extra.PROGRESS_BYTES", bytesDownloaded);
            intent.putExtra("com.mivorio.dev605364.app826250.extra.TOTAL_BYTES", this.totalBytes);
            broadcastManager.sendBroadcast(intent);

            return this.stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // The total stays 0 until set, so earlier PROGRESS broadcasts report a total of 0 and
            // the threshold is 2 MB.
            this.totalBytes = totalBytes;
        }

        /**
         * For example, a 100 MB total gives 5,242,880 bytes, while 10 MB gives 2,097,152, as does
         * an unset total of 0. The int cast caps the 5% share at Integer.MAX_VALUE.
         */
        @Override
        public final int getUpdateThreshold() {
            /*
             * Report only when 5% of the download is complete or
             * 2MB of partial download has completed, whichever is
             * higher.
             */
            return Math.max((int) (this.totalBytes * 0.05), 2*1024*1024);
        }

    };

}
