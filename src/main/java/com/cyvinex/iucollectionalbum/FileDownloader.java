/*
 * Streams an HTTP resource to a local file on the single worker thread of an IntentService and
 * reports each step as a local broadcast. A download sends DOWNLOADING, throttled PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. A request whose URI is already cancelled gets only CANCELLED.
 * Cancellation works through cancelledUris: a CANCEL start adds the URI at once on the main
 * thread, and the running loop checks the set between buffers. The CANCEL intent itself then waits
 * in the queue and removes the URI when reached. Because of that order, a download queued after
 * the CANCEL for the same URI runs normally.
 */
package com.cyvinex.iucollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads EXTRA_FROM_URI to EXTRA_TO_PATH, one request at a time. Every broadcast carries the
 *  request's extras. */
public class FileDownloader extends IntentService
{
    /**
     * A request with this action and EXTRA_FROM_URI cancels that URI's running download and any
     * queued before the CANCEL.
     */
    private static final String ACTION_CANCEL = "com.cyvinex.iucollectionalbum.FileDownloader.action.CANCEL";

    private static final String ACTION_BROADCAST_DOWNLOADING = "com.cyvinex.iucollectionalbum.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_PROGRESS = "com.cyvinex.iucollectionalbum.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.cyvinex.iucollectionalbum.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_CANCELLED = "com.cyvinex.iucollectionalbum.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.cyvinex.iucollectionalbum.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.cyvinex.iucollectionalbum.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cyvinex.iucollectionalbum.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyvinex.iucollectionalbum.extra.ERROR_MESSAGE";
    /**
     * Optional Accept header value; when it is absent, no Accept header is sent.
     */
    private static final String EXTRA_ACCEPT_HEADER = "com.cyvinex.iucollectionalbum.extra.ACCEPT_HEADER";
    /**
     * Optional list of MIME types that turn a 200 response into ERROR. Entries must be lowercase
     * with no parameters, because the match is exact.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyvinex.iucollectionalbum.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * A long: the number of bytes written so far, sent in PROGRESS broadcasts.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.cyvinex.iucollectionalbum.extra.PROGRESS_BYTES";
    /**
     * A long: the response's content length, or -1 when the server gives none.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.cyvinex.iucollectionalbum.extra.TOTAL_BYTES";

    /** PROGRESS is broadcast at most this often. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * URIs whose download is cancelled. Added in onStartCommand so that a running or queued
     * download sees it; removed when onHandleIntent reaches the CANCEL itself, after every
     * download queued before it.
     */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here on the main thread, because onHandleIntent would only see CANCEL after the
        // running download returns.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL without a URI changes nothing.
            if (fromUri != null) cancelledUris.add(fromUri);
        }
        // CANCEL still goes on to the queue, so onHandleIntent later clears the mark.
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // Every request queued before this CANCEL has now been handled, so the mark is no
            // longer needed.
            if (fromUri != null) cancelledUris.remove(fromUri);
        }
        else if (cancelledUris.contains(fromUri)) broadcast(ACTION_BROADCAST_CANCELLED, intent);
        else download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
    }

    private void download(Intent request, String fromUri, String toPath)
    {
        // Sent before connecting, so an ERROR from the connection still follows a DOWNLOADING.
        broadcast(ACTION_BROADCAST_DOWNLOADING, request);
        File file = new File(toPath);
        HttpURLConnection connection = null;
        OutputStream out = null;
        try
        {
            // A MalformedURLException is an IOException and is reported as ERROR by the catch
            // below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other code, for example 206, becomes ERROR with a message
            // such as "404 Not Found".
            if (code != HttpURLConnection.HTTP_OK)
            {
                broadcastError(request, code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // For example, "Text/HTML; charset=utf-8" is reduced to "text/html" before it is
            // looked up in the list.
            if (contentType != null && unacceptable != null &&
                unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
            {
                broadcastError(request, contentType);
                return;
            }

            // -1 when the length is unknown; PROGRESS then carries -1 as the total.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first buffer send PROGRESS at once.
            long nextProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // The target file is created or truncated only after the response passes the checks,
            // so a rejected response leaves an existing file untouched.
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0.
            while ((count = in.read(buffer)) > 0)
            {
                // Checked before writing, so a cancel takes effect within one 8192-byte buffer,
                // and the bytes just read are dropped.
                if (cancelledUris.contains(fromUri))
                {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.elapsedRealtime();
                // With the 500 ms interval, a buffer at 1000 ms sends PROGRESS and moves the next
                // one to 1500. Reads before 1500 send nothing, so the final bytes may go
                // unreported before DOWNLOADED.
                if (now >= nextProgressTime)
                {
                    nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                    Intent progress = reply(ACTION_BROADCAST_PROGRESS, request);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // Closed before DOWNLOADED is sent. Clearing out keeps a later IOException from
            // deleting a finished file. A failing close leaves out set, so the catch deletes the
            // file.
            out.close();
            out = null;
            if (cancelled)
            {
                // A cancelled download leaves no partial file.
                file.delete();
                broadcast(ACTION_BROADCAST_CANCELLED, request);
            }
            else broadcast(ACTION_BROADCAST_DOWNLOADED, request);
        }
        catch (IOException e)
        {
            // A partly written file is not left behind.
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException closeError) { }
                file.delete();
            }
            // toString gives the exception class and its message.
            broadcastError(request, e.toString());
        }
        finally
        {
            // Runs on every path, including the early returns for a bad status or type.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent reply(String action, Intent request)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every reply carries all the request's extras, including EXTRA_FROM_URI, so receivers can
        // match it to the download.
        broadcastIntent.putExtras(request);
        return(broadcastIntent);
    }

    private void broadcast(String action, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(action, request));
    }

    private void broadcastError(Intent request, String message)
    {
        Intent broadcastIntent = reply(ACTION_BROADCAST_ERROR, request);
        // Only ERROR replies carry EXTRA_ERROR_MESSAGE.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
