/*
 * Runs UpgradeManager under Robolectric against a local HttpServer on a loopback port, collecting
 * listener progress and errors and polling the shadow application for a started installer
 * activity. One test checks that the download is saved under the MD5 hex name of its URL, that the
 * install intent uses a FileProvider content URI, and that an existing file is installed without
 * being fetched again. Another checks the error reports for an empty URL and a failing one. The
 * last holds a download partway through its body with two latches, then cancels it.
 */
package com.obnodex.sbd.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {

    /**
     * Twenty-byte payload served by both handlers and compared byte for byte with the saved file.
     */
    private static final byte[] APK = "PK-game-update-bytes".getBytes();

    /**
     * Listener callbacks can arrive from the manager's worker thread, so copy-on-write lists let
     * the test thread read them without extra locking.
     */
    private final List<Float> progress = new CopyOnWriteArrayList<>();
    private final List<Exception> errors = new CopyOnWriteArrayList<>();
    /**
     * Counted down once the first four bytes are flushed, so the test knows the download is under
     * way.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    /**
     * Lets the held handler send the rest; stopServer also counts it down so a waiting handler
     * does not block for its full timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // each test has its own files dir, but FileProvider keeps the paths it read in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Port 0 lets the system pick a free port, and the real port is read back into base once
        // the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.createContext("/held.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream body = exchange.getResponseBody();
            // Content-Length announces all 20 bytes but only 4 go out, so the client keeps waiting
            // for the other 16.
            body.write(APK, 0, 4);
            body.flush();
            held.countDown();
            try {
                // On timeout the wait simply ends and the remaining bytes are sent anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            body.write(APK, 4, APK.length - 4);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private UpgradeManager start(String url) {
        UpgradeManager manager = new UpgradeManager(app, url, new UpgradeManager.UpgradeListener() {
            @Override
            public void onProgress(float value) {
                progress.add(value);
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }
        });
        manager.start();
        return manager;
    }

    /**
     * Polls every 100 ms for up to 100 rounds (about 10 s), and stops early once any error is
     * recorded or an activity has started; returns null if none started.
     */
    private Intent awaitInstall() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 100 && errors.isEmpty() && intent == null; i++) {
            Thread.sleep(100);
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Builds the name the test expects: the 32-digit zero-padded hex of the URL's MD5 plus ".apk"
     * in the external files dir; BigInteger(1, ...) keeps the digest positive so %032x pads
     * leading zeros.
     */
    private File apkFile(String url) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes());
        return new File(app.getExternalFilesDir(null), String.format("%032x", new BigInteger(1, md5)) + ".apk");
    }

    @Test
    public void downloadsThenInstallsThroughFileProvider() throws Exception {
        String url = base + "/game.apk";
        start(url);
        Intent intent = awaitInstall();

        assertEquals(0f, progress.get(0), 0f);
        assertEquals(1.0f, progress.get(progress.size() - 1), 0f);
        File apk = apkFile(url);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The authority and the "apk" path segment come from the FileProvider configuration, which
        // the expected URI assumes.
        assertEquals("content://com.util.web.fileProvider/apk/" + apk.getName(), intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        // Overwrites the download with 20 zero bytes; a second start must report only 1.0 and
        // leave the zeros intact, showing the existing file is installed without a new download.
        byte[] kept = new byte[APK.length];
        Files.write(apk.toPath(), kept);
        progress.clear();
        start(url);
        assertNotNull(awaitInstall());
        assertEquals(Collections.singletonList(1.0f), progress);
        assertArrayEquals(kept, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void emptyOrFailedDownloadReportsErrorAndInstallsNothing() throws Exception {
        // The error is read at once with no waiting, so for an empty URL it must be reported from
        // within start().
        start("");
        assertEquals("文件下载路径为空", errors.get(0).getMessage());

        errors.clear();
        // The server has no /missing.apk context and answers 404, which must give exactly one
        // error and no install.
        start(base + "/missing.apk");
        assertNull(awaitInstall());
        assertEquals(1, errors.size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        UpgradeManager manager = start(base + "/held.apk");
        assertTrue(held.await(10, TimeUnit.SECONDS));
        assertTrue(manager.cancel());
        // the JVM's HttpURLConnection reads on after the interrupt: send the rest, the loop must stop there
        release.countDown();
        // Shuts down the manager's private executor and waits for it to finish, so the checks
        // below run only after the worker has stopped.
        Field executor = UpgradeManager.class.getDeclaredField("mExecutor");
        executor.setAccessible(true);
        ExecutorService thread = (ExecutorService) executor.get(manager);
        thread.shutdown();
        assertTrue(thread.awaitTermination(10, TimeUnit.SECONDS));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(errors.isEmpty());
    }
}
