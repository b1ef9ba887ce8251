/*
 * Tests AudioCacheService against a local HttpServer. It covers downloads started by intent or
 * through the bound AudioCacheProvider, cache hits, HTML answers, cancellation and deletion, and
 * saving, loading and merging the cache file. The service hands work to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by starting them. runNext takes each
 * started intent in order, runs the worker until it stops itself, then idles the main looper so
 * its broadcasts arrive. Every broadcast is recorded as a short string in received, and about()
 * filters those for one URI. While work is pending the service stays in the foreground, and it
 * leaves the foreground once the last piece ends.
 */
package com.cyvinex.iucollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix of every action and extra name the service uses.
     */
    private static final String P = "com.cyvinex.iucollectionalbum.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String FILENAME = P + "extra.FILENAME";
    /**
     * Action suffixes listened for; each full action is P + "AudioCache.broadcast." + suffix.
     */
    private static final String[] BROADCASTS = { "STATUS_CHANGE", "ERROR", "ALREADY_IN_CACHE",
        "DOWNLOADED", "DOWNLOADING", "DELETED", "LOADED", "CANCELLED", "SAVED" };
    /**
     * Body served for every request; setUp fills it with a pattern, so a truncated or shifted copy
     * fails the byte comparison.
     */
    private static final byte[] TRACK = new byte[50000];

    private Application app;
    private HttpServer server;
    /**
     * Released once the slow response has started streaming, so the cancel test knows the download
     * is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /** The service's broadcasts, as "ACTION uri-or-file status-or-error-message". */
    private final List<String> received = new ArrayList<>();
    private BroadcastReceiver receiver;
    /** LocalBroadcastManager outlives a test, so the services' receivers are removed after it. */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException
    {
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) (i * 7);
        app = RuntimeEnvironment.getApplication();
        // Storage is set to mounted because the service refuses to download without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            // Paths ending in .html are served as text/html to trigger the content-type error; all
            // other paths are served as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            // A length of 0 means a chunked body of open length, which lets the slow response run
            // on; other answers declare exactly TRACK.length bytes.
            exchange.sendResponseHeaders(200, slow ? 0 : TRACK.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(TRACK);
                // The slow track keeps coming until the client hangs up.
                for (int i = 0; slow && i < 1000; i++)
                {
                    out.flush();
                    slowStarted.countDown();
                    Thread.sleep(10);
                    out.write(TRACK, 0, 1000);
                }
            }
            catch (IOException | InterruptedException e) { }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String b : BROADCASTS) filter.addAction(P + "AudioCache.broadcast." + b);
        // Without this category, intents sent with CATEGORY_DEFAULT would not match, because a
        // filter rejects any intent category it doesn't list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The subject is the first extra present among FILE, FROM_URI and FILENAME, and
                // the detail is STATUS or else ERROR_MESSAGE.
                String about = intent.getStringExtra(P + "extra.FILE");
                if (about == null) about = intent.getStringExtra(FROM_URI);
                if (about == null) about = intent.getStringExtra(FILENAME);
                String status = intent.getStringExtra(P + "extra.STATUS");
                if (status == null) status = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // P.length() + 21 cuts off P plus "AudioCache.broadcast.", which is 21 characters,
                // leaving for example "DOWNLOADED".
                received.add(intent.getAction().substring(P.length() + 21) + " " + about +
                             (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // Stopping with a delay of 0 closes the server at once, which ends any slow response still
        // streaming.
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) service.destroy();
    }

    private String url(String path)
    {
        return("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private static Intent action(String name)
    {
        // Returns an intent addressed to AudioCacheService with action P + "AudioCache.action." +
        // name.
        return(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
                   .setAction(P + "AudioCache.action." + name));
    }

    private AudioCacheService start(Intent intent)
    {
        // Creates the service and delivers the intent as start id 1, keeping the controller so
        // tearDown can destroy it.
        services.add(Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1));
        return(services.get(services.size() - 1).get());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each round so
        // that posted callbacks run; the test fails if the condition never holds.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent nextStarted()
    {
        // Takes the next recorded startService intent, or null when none is queued.
        return(shadowOf(app).getNextStartedService());
    }

    /** Runs the next service the code started as Android would: onStartCommand, onHandleIntent on
     *  the service's worker thread, then the broadcasts on the main thread. */
    @SuppressWarnings("unchecked")
    private IntentService runNext(String expectedClass) throws Exception
    {
        Intent intent = nextStarted();
        // Fails early if a different worker was started, so the order of the workers in each test
        // is checked too.
        assertEquals(P + expectedClass, intent.getComponent().getClassName());
        ServiceController<IntentService> controller = Robolectric.buildService(
            (Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent)
            .create().startCommand(0, 1);
        IntentService service = controller.get();
        // isStoppedBySelf becomes true once the IntentService has handled its intent and stopped
        // itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        return(service);
    }

    private List<String> about(String uri)
    {
        List<String> output = new ArrayList<>();
        // Keeps the lines that name the URI and strips the URI from them, leaving for example
        // "STATUS_CHANGE QUEUED".
        for (String line : received) if (line.contains(" " + uri)) output.add(line.replace(" " + uri, ""));
        return(output);
    }

    private File cachedFile(AudioCacheService service, String uri) throws IOException
    {
        // Puts a full copy of TRACK in the cache directory and marks the URI as cached at that
        // path, with no download involved.
        File file = new File(service.cache.getDirectory(), "cached.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        service.cache.setCached(uri, true);
        service.cache.setPath(uri, file.getPath());
        return(file);
    }

    @Test
    public void downloadsThroughIntentAndProviderAndStaysForegroundUntilBothEnd() throws Exception
    {
        String a = url("/a/track.mp3");
        String b = url("/b/track.mp3");
        // a is requested by intent and b through the provider returned by onBind, so two downloads
        // are pending at once.
        AudioCacheService service = start(action("DOWNLOAD").putExtra(FROM_URI, a));
        AudioCacheProvider provider =
            (AudioCacheProvider) ((ServiceBinder<?>) service.onBind(action("START"))).getService();
        // true means the download was accepted; without storage the call returns false, as the
        // next test shows.
        assertTrue(provider.download(b, false, false, null));

        runNext("FileDownloader");
        // The first worker handles a: a STATUS_CHANGE for each step comes before the matching
        // broadcast, from QUEUED through DOWNLOADED.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                             "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), about(a));
        // b is still pending, so the service stays in the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext("FileDownloader");
        // The service leaves the foreground only after the second worker ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Both are named track.mp3: the second download gets a path of its own.
        assertNotEquals(provider.getCachedPath(a), provider.getCachedPath(b));
        for (String uri : new String[] { a, b })
        {
            assertTrue(provider.isInCache(uri));
            assertEquals(CacheItem.Status.DOWNLOADED, provider.getCacheItem(uri).status);
            assertArrayEquals(TRACK, Files.readAllBytes(new File(provider.getCachedPath(uri)).toPath()));
        }
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainAndNoStorageMeansNoDownload() throws Exception
    {
        String uri = url("/track.mp3");
        AudioCacheService service = start(action("START"));
        File file = cachedFile(service, uri);
        service.onStartCommand(action("DOWNLOAD").putExtra(FROM_URI, uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // A cached URI is answered with ALREADY_IN_CACHE: no downloader is started, the file is
        // left alone and nothing keeps the service in the foreground.
        assertTrue(received.contains("ALREADY_IN_CACHE " + uri));
        assertNull(nextStarted());
        assertTrue(file.exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, download returns false at once and starts nothing.
        assertFalse(service.download(url("/other.mp3"), false, false, null));
        assertNull(nextStarted());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithNothingCached() throws Exception
    {
        String uri = url("/page.html");
        AudioCacheService service = start(action("DOWNLOAD").putExtra(FROM_URI, uri));
        runNext("FileDownloader");
        // The error message is the answer's content type.
        assertTrue(received.contains("ERROR " + uri + " text/html; charset=utf-8"));
        assertFalse(service.isInCache(uri));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
        // A path was assigned, but no file is left at it.
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadCancelledWhileRunningEndsCancelled() throws Exception
    {
        String uri = url("/slow.mp3");
        AudioCacheService service = start(action("DOWNLOAD").putExtra(FROM_URI, uri));
        ServiceController<FileDownloader> downloader =
            Robolectric.buildService(FileDownloader.class, nextStarted()).create().startCommand(0, 1);
        // Waits up to ten seconds for the slow body to start, so the cancel lands in the middle of
        // the download.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(uri);
        // cancelDownload starts the downloader again with a cancel intent, which is delivered here
        // to the running instance as start id 2.
        downloader.withIntent(nextStarted()).startCommand(0, 2);
        waitFor(() -> received.contains("STATUS_CHANGE " + uri + " CANCELLED"));
        // The cancelled download leaves no cache entry and no file.
        assertFalse(service.isInCache(uri));
        assertFalse(new File(service.getCachedPath(uri)).exists());
        downloader.destroy();
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception
    {
        String uri = url("/track.mp3");
        AudioCacheService service = start(action("START"));
        File file = cachedFile(service, uri);
        // The delete finishes away from the test thread, so the test waits for the DELETED
        // broadcast before checking the file.
        service.onStartCommand(action("DELETE").putExtra(FROM_URI, uri), 0, 2);
        waitFor(() -> received.contains("DELETED " + uri));
        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
    }

    @Test
    public void savedCacheLoadsBack() throws Exception
    {
        AudioCacheService service = start(action("START"));
        // Switching names the cache file and starts a loader for it.
        service.switchToFile("saved.json");
        runNext("AudioCacheLoader"); // no file yet
        // Gives "u" an ERROR status and a set cached flag, so both fields are in the save.
        service.setItemStatus("u", CacheItem.Status.ERROR);
        service.setItemFlag("u", true);

        service.onStartCommand(action("SAVE_CACHE"), 0, 2);
        // The saver runs in the foreground, as shown by its notification.
        assertNotNull(shadowOf(runNext("AudioCacheSaver")).getLastForegroundNotification());
        assertTrue(received.contains("SAVED saved.json"));

        service.setItemStatus("u", CacheItem.Status.CANCELLED); // not saved
        service.onStartCommand(action("LOAD_CACHE"), 0, 3);
        runNext("AudioCacheLoader");
        assertTrue(received.contains("LOADED saved.json"));
        // Loading replaced the unsaved CANCELLED with the saved ERROR.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("u").status);
        assertTrue(service.isInCache("u"));
    }

    @Test
    public void switchFromUnnamedCacheKeepsItsEntries() throws Exception
    {
        AudioCacheService service = start(action("START"));
        service.setItemFlag("u", true);
        // Entries made before any file is named carry over into the named cache instead of being
        // replaced by the absent file's content.
        service.switchToFile("unnamed.json");
        runNext("AudioCacheLoader"); // no file yet
        assertTrue(service.isInCache("u"));
    }

    @Test
    public void onlyIfChangedSavesOnlyUnsavedChanges() throws Exception
    {
        AudioCacheService service = start(action("START"));
        // ONLY_IF_CHANGED skips the save when nothing has changed since the last save.
        Intent saveIfChanged = action("SAVE_CACHE").putExtra(FILENAME, "changes.json")
                                   .putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(saveIfChanged, 0, 2);
        // Nothing has changed yet, so no saver is started.
        assertNull(nextStarted());

        service.setItemStatus("u", CacheItem.Status.ERROR);
        Thread.sleep(5); // the service stamps changes and saves with the wall clock
        // The change is stamped later than any save, so a saver starts.
        service.onStartCommand(saveIfChanged, 0, 3);
        runNext("AudioCacheSaver");
        service.onStartCommand(saveIfChanged, 0, 4);
        // Right after that save no change is newer, so no saver is started.
        assertNull(nextStarted());

        Thread.sleep(5); // the service stamps changes and saves with the wall clock
        service.setItemStatus("u", CacheItem.Status.READY);
        service.onStartCommand(saveIfChanged, 0, 5);
        // A change stamped after the save makes the next check start a saver again.
        assertNotNull(nextStarted());
    }

    @Test
    public void loadCacheMergesAnotherFileAndDeletesIt() throws Exception
    {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("v", true);
        // Writes a separate cache file that holds only "v", marked as cached.
        other.write(app, "other.json");
        AudioCacheService service = start(action("START"));
        service.switchToFile("main.json");
        runNext("AudioCacheLoader");
        service.setItemStatus("u", CacheItem.Status.ERROR);

        // Loading another file while main.json is current merges that file's entries into the
        // current cache and then deletes the file.
        service.loadCache("other.json");
        runNext("AudioCacheLoader");
        assertTrue(received.contains("LOADED other.json"));
        assertTrue(service.isInCache("v"));
        // The entry that existed before the merge survives it.
        assertTrue(service.hasEntry("u"));
        // The file is deleted after the LOADED broadcast, so the test waits until it is gone.
        waitFor(() -> !app.getFileStreamPath("other.json").exists());
        service.loadCache("other.json");
        // With the file gone, a second loadCache starts no loader.
        assertNull(nextStarted());
    }

    @Test
    public void downloadEndingAfterSwitchIsWrittenToItsOwnFile() throws Exception
    {
        String uri = url("/track.mp3");
        AudioCacheService service = start(action("START"));
        service.switchToFile("first.json");
        runNext("AudioCacheLoader");
        service.enqueueDownload(uri);
        // The switch happens before the download runs, so the download's result must still be
        // written to first.json.
        service.switchToFile("second.json");
        // The workers start in this order: the download, a saver, the loader for second.json, then
        // an updater, which runs in the foreground.
        runNext("FileDownloader");
        runNext("AudioCacheSaver");
        runNext("AudioCacheLoader");
        assertNotNull(shadowOf(runNext("AudioCacheUpdater")).getLastForegroundNotification());
        assertTrue(received.contains("DOWNLOADED " + uri));
        // The current cache, now second.json, has no entry for the URI.
        assertFalse(service.hasEntry(uri));
        AudioCacheMap first = AudioCacheMap.read(app, "first.json");
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getStatus(uri));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(first.getPath(uri)).toPath()));
    }
}
