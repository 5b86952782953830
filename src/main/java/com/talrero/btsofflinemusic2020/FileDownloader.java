/*
 * Runs queued downloads on an IntentService worker thread and reports each stage through app-local
 * broadcasts. onStartCommand sees every intent first, on the main thread: a CANCEL intent there
 * sets the service's cancel flag and the current ProgressReporter's flag, and every intent is then
 * queued for onHandleIntent. onHandleIntent reads the URI, target path and options from the
 * extras. downloadFile then picks the destination, holds a Wi-Fi lock and hands the transfer to
 * HttpDownloader with a ProgressReporter. Each broadcast copies the starting intent's extras so
 * receivers can match it to their request.
 */
package com.talrero.btsofflinemusic2020;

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

public class FileDownloader extends IntentService
{
    /**
     * These fields describe the download now running. They are written on the main thread in
     * onStartCommand and onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    private volatile long startTimestamp;

    LocalBroadcastManager broadcastManager;

    volatile ProgressReporter progressListener;

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts. Its own cancelled flag is set from
     * the service, and the running transfer learns of a cancel through the return value of
     * publishProgress.
     */
    final class ProgressReporter implements HttpDownloader.ProgressCallback
    {
        volatile boolean cancelled;

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // Five percent of the total, but at least 2 MiB. A 100,000,000-byte file gives
            // 5,000,000 and a 10,000,000-byte one gives 2,097,152; before setTotalBytes the total
            // is 0, so the floor applies.
            return Math.max((int) (0.05 * totalBytes), 2048 * 1024);
        }

        @Override
        public final boolean publishProgress(long transferredBytes)
        {
            // Once cancelled, progress broadcasts stop and true is returned to the caller.
            if (!cancelled)
            {
                broadcastProgress(fromUri, transferredBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String
                action = intent.getAction();

            if (action != null)
            {
                if (action.equals("com.talrero.btsofflinemusic2020.FileDownloader.action.CANCEL"))
                {
                    String
                        fromUri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");

                    long
                        timestamp = intent.getLongExtra("com.talrero.btsofflinemusic2020.extra.TIMESTAMP", 0L);

                    boolean
                        isValid = true;

                    // Ignore cancel requests issued before the current download started
                    if (timestamp != 0L && startTimestamp != 0L && timestamp < startTimestamp)
                    {
                        isValid = false;
                    }

                    // A null URI cancels whatever is running, an empty one cancels nothing, and
                    // any other URI must equal the current one. Example: a download stamped 2000
                    // is not cancelled by a request stamped 1500, but is cancelled by one stamped
                    // 2500 or 0.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && isValid))
                    {
                        cancelled = true;

                        if (progressListener != null)
                        {
                            progressListener.cancelled = true;
                        }

                        // The broadcast carries currentUri, not the request's URI, so a null-URI
                        // cancel still reports the download it stopped.
                        broadcastCancelled(currentUri, intent);

                        stopSelf();
                    }
                }
            }
        }

        // Queues the intent, CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Raising both flags here means that any stop of the service makes the next
        // publishProgress call return true.
        cancelled = true;

        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; its queued copy starts no download.
        if ("com.talrero.btsofflinemusic2020.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            return;
        }

        // Recorded before the download starts, so a CANCEL arriving meanwhile can be compared
        // against them.
        currentUri = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI");

        startTimestamp = intent.getLongExtra("com.talrero.btsofflinemusic2020.extra.TIMESTAMP", 0);

        String
            toPath = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH"),
            acceptHeader = intent.getStringExtra("com.talrero.btsofflinemusic2020.extra.ACCEPT_HEADER");

        ArrayList<String>
            unacceptableMimeTypes = intent.getStringArrayListExtra("com.talrero.btsofflinemusic2020.extra.UNACCEPTABLE_MIME_TYPES");

        // Defaults to true, so without this extra an existing file is downloaded again.
        boolean
            overwrite = intent.getBooleanExtra("com.talrero.btsofflinemusic2020.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null)
        {
            // The error broadcast may carry a null URI when FROM_URI was missing.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
        else
        {
            File
                toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // A cancel during the transfer gives CANCELLED here in place of DOWNLOADED, whatever
            // downloadFile returned.
            if (cancelled)
            {
                broadcastCancelled(currentUri, intent);
            }
            else
            {
                // Null means an IOException that downloadFile already reported as ERROR, so
                // nothing more is sent.
                if (toFile != null)
                {
                    broadcastDownloaded(currentUri, toFile.getAbsolutePath(), intent);
                }
            }
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
    {
        if (fromUri == null || toPath == null)
        {
            return null;
        }

        File
            dest = new File(toPath);

        // For a directory the file name comes from the URI; for example, a URI ending in /song.mp3
        // with the directory /music gives /music/song.mp3.
        if (dest.isDirectory())
        {
            String
                filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            dest = new File(dest, filename);
        }

        // An existing file is kept and returned without using the network or sending a DOWNLOADING
        // broadcast, so onHandleIntent reports it as DOWNLOADED at once.
        if (!overwrite && dest.exists())
        {
            return dest;
        }

        WifiManager.WifiLock
            wifiLock = null;

        try
        {
            // A full Wi-Fi lock keeps the radio from sleeping during the transfer.
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null)
            {
                // Not reference-counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);

                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // If the lock is not supported, the download goes ahead without it.
                    e.printStackTrace();
                }
            }

            String
                path = dest.getAbsolutePath();

            broadcastDownloading(fromUri, path, originalIntent);

            // Stored in the field so onStartCommand and onDestroy can flag it from the main
            // thread; it gets its own copy of the intent.
            progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));

            HttpDownloader
                .download(fromUri
                    , dest
                    , acceptHeader
                    , unacceptableMimeTypes
                    , progressListener);

            // Returned even if cancelled midway; onHandleIntent checks the cancel flag before
            // treating the file as done.
            return dest;
        }
        catch (IOException e)
        {
            e.printStackTrace();

            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally
        {
            // Released only while held, since acquire may have failed above.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process.
     */
    private void broadcastLocalIntent(Intent intent)
    {
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long transferredBytes, long totalBytes, Intent originalIntent)
    {
        Intent
            intent = new Intent();

        intent.setAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The request's extras go in first, so the fixed keys below override any extras of the
        // same name, such as FROM_URI.
        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.talrero.btsofflinemusic2020.extra.PROGRESS_BYTES", transferredBytes);
        intent.putExtra("com.talrero.btsofflinemusic2020.extra.TOTAL_BYTES", totalBytes);

        broadcastLocalIntent(intent);
    }

    private void broadcastDownloading(String fromUri, String path, Intent originalIntent)
    {
        Intent
            intent = new Intent();

        intent.setAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", path);

        broadcastLocalIntent(intent);
    }

    private void broadcastDownloaded(String fromUri, String path, Intent originalIntent)
    {
        Intent
            intent = new Intent();

        intent.setAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", fromUri);
        intent.putExtra("com.talrero.btsofflinemusic2020.extra.TO_PATH", path);

        broadcastLocalIntent(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent
            intent = new Intent();

        intent.setAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            // The extras come straight from the intent passed in, which for a cancel sent from
            // onStartCommand is the CANCEL intent itself.
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", fromUri);

        broadcastLocalIntent(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent)
    {
        Intent
            intent = new Intent();

        intent.setAction("com.talrero.btsofflinemusic2020.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
        {
            intent.putExtras(originalIntent);
        }

        intent.putExtra("com.talrero.btsofflinemusic2020.extra.FROM_URI", fromUri);
        // ERROR_MESSAGE may be null when the exception had no message.
        intent.putExtra("com.talrero.btsofflinemusic2020.extra.ERROR_MESSAGE", message);

        broadcastLocalIntent(intent);
    }
}
