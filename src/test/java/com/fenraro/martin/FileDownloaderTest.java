/*
 * Checks AudioCacheService downloads against a local HTTP server that returns each request's path
 * as the body, so every downloaded file holds its own URL path. Each test starts the cache service
 * through Host with a download intent and lets settle deliver the FileDownloader work it starts.
 * It then checks the files on disk, the item status and the recorded broadcasts. The server
 * answers 404 for paths containing "missing" and text/html for ".html". It holds back the rest of
 * any "slow" body until the released latch opens.
 */
package com.fenraro.martin;

import static com.fenraro.martin.AudioCacheServiceTest.CACHE;
import static com.fenraro.martin.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    HttpServer server;
    String base;
    /**
     * Counts every request the server receives, so a test can prove that a cached file was not
     * fetched a second time.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened only by the cancel test; until then a slow answer stalls after its first part for up
     * to five seconds.
     */
    final CountDownLatch released = new CountDownLatch(1);
    Host host;
    AudioCacheService service;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, and base is built afterwards from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // For slow paths, a length of 0 makes the server use chunked encoding, so the client
            // cannot tell from a length that the body ended after the first write.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                // A slow answer goes on only once the test lets it
                if (path.contains("slow") && released.await(5, TimeUnit.SECONDS)) out.write(body);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The network is marked connected before the service starts, because with no network
        // downloadFile returns false and starts nothing.
        setNetwork(true);
        host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.SAVED");
        // The instance is kept so tests can ask it for item status and paths directly; settle then
        // runs whatever the start and cache selection queued.
        service = host.start(AudioCacheService.class, new Intent(CACHE + "action.START"));
        service.selectCache("downloads", false);
        host.settle();
    }

    @After
    public void stop() {
        host.close();
        server.stop(0);
    }

    /**
     * Replaces the active network with a connected or disconnected Wi-Fi network, then broadcasts
     * the connectivity change and idles the main looper so receivers see it before the next step.
     */
    void setNetwork(boolean connected) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    Intent download(String url) {
        return new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadsIntoCacheAndSaves() throws IOException {
        // Both downloads are queued before a single settle, so they run one after another inside
        // one foreground session.
        for (String name : new String[] {"/a.mp3", "/b.mp3"}) host.start(AudioCacheService.class, download(base + name));
        host.settle();
        for (String name : new String[] {"/a.mp3", "/b.mp3"}) {
            String url = base + name;
            // The expected bytes are the name itself, because the server echoes the request path
            // as the body.
            assertArrayEquals(name.getBytes("UTF-8"), Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
            assertTrue(service.isItemCached(url));
        }
        assertEquals(2, host.sent(CACHE + "broadcast.DOWNLOADING").size());
        assertEquals(2, host.sent(CACHE + "broadcast.DOWNLOADED").size());
        // Only the first SAVED broadcast is checked; it names the cache chosen in setup.
        assertEquals("downloads", host.sent(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersAreErrors() {
        // The two refusals are a 404 status and a 200 answer with an HTML content type; neither
        // may leave a final or a partial file.
        for (String name : new String[] {"/missing.mp3", "/page.html"}) {
            String url = base + name;
            host.start(AudioCacheService.class, download(url));
            host.settle();
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
            assertFalse(new File(service.getItemPartialPath(url)).exists());
        }
        // ERROR broadcasts arrive in request order, so index 0 is the 404 and index 1 names the
        // refused content type.
        assertEquals("HTTP 404 Not Found", host.sent(CACHE + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(base + "/missing.mp3", host.sent(CACHE + "broadcast.ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(host.sent(CACHE + "broadcast.ERROR").get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(host.sent(CACHE + "broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void downloadedFileIsNotFetchedAgain() {
        host.start(AudioCacheService.class, download(base + "/a.mp3"));
        host.settle();
        host.start(AudioCacheService.class, download(base + "/a.mp3"));
        host.settle();
        // One request in all shows that the second start was answered from the cache, with no
        // foreground notification.
        assertEquals(1, requests.get());
        assertEquals(base + "/a.mp3", host.sent(CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void emptyUrlOrNoNetworkStartsNothing() {
        // An empty URL is checked while the network is still up, so only the empty URL can explain
        // that nothing was started.
        host.start(AudioCacheService.class, download(""));
        assertNull(shadowOf(host.context).peekNextStartedService());
        setNetwork(false);
        try {
            assertFalse(service.downloadFile(base + "/a.mp3", false, false, null));
            assertNull(shadowOf(host.context).peekNextStartedService());
            assertNull(shadowOf(service).getLastForegroundNotification());
        } finally {
            setNetwork(true);
        }
    }

    @Test
    public void autoplayIntentIsSentOnceDownloaded() {
        PendingIntent play = PendingIntent.getBroadcast(host.context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(AudioCacheService.class, download(base + "/a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        host.settle();
        assertTrue(shadowOf(host.context).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
    }

    @Test
    public void destroyedDownloaderCancelsRunningDownload() throws InterruptedException {
        String url = base + "/slow.mp3";
        host.start(AudioCacheService.class, download(url));
        // The started FileDownloader intent is delivered by hand instead of by settle, so the test
        // holds the instance and can destroy it mid-download.
        FileDownloader downloader = host.start(FileDownloader.class, shadowOf(host.context).getNextStartedService());
        File partial = new File(service.getItemPartialPath(url));
        // Waits up to 5 seconds (500 × 10 ms) for the partial file, which shows the first chunk
        // has arrived.
        for (int i = 0; i < 500 && !partial.exists(); i++) Thread.sleep(10);
        // The downloader is destroyed before the server is released, so cancellation hits a
        // download that is still streaming; releasing afterwards lets the handler finish at once
        // instead of waiting five seconds.
        downloader.onDestroy();
        released.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(partial.exists());
        assertFalse(new File(service.getItemPath(url)).exists());
    }
}
