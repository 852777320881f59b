/*
 * Tests the util helpers on a Robolectric activity subclass that Worker is set up with. It covers
 * SPUtil flags lasting across activities, Worker's lookups and formatting, and Logger's on/off
 * switch. It also covers the update query, sent through a local HTTP server used as a proxy.
 * askUpdate blocks on a latch until the query reports newData or pass, and returns that answer as
 * a one-item list.
 */
package com.evrimex.libvivox.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.widget.FrameLayout;

import com.evrimex.libvivox.Kite;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * An activity with a known FrameLayout field, so getLayout can be checked against it by class
     * name and field name.
     */
    public static class BannerGame extends Activity {
        FrameLayout banner;
    }

    private Application app;
    private BannerGame game;

    @Before
    public void setUpGame() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(BannerGame.class).setup().get();
        Worker.setApplication(app);
        Worker.setupGameActivity(game);
    }

    @Test
    public void spUtilKeepsTheGamesFlags() {
        // Consent, first entry, and a recommendation count checked against a limit are all read
        // and written through the store opened for this game.
        SPUtil.initSp(game);
        assertFalse(SPUtil.checkAgree());
        SPUtil.userOk();
        assertTrue(SPUtil.checkFirst());
        SPUtil.entryGame();
        // With a limit of 2, the check holds at counts 0 and 1 and fails once addRecCount has run
        // twice.
        assertTrue(SPUtil.checkRecommend(2));
        SPUtil.addRecCount();
        assertTrue(SPUtil.checkRecommend(2));
        SPUtil.addRecCount();
        assertFalse(SPUtil.checkRecommend(2));

        // A store opened from another activity sees the same values, so they are kept for the app,
        // not for one activity.
        SPUtil.initSp(Robolectric.buildActivity(Activity.class).setup().get());
        assertTrue(SPUtil.checkAgree());
        assertFalse(SPUtil.checkFirst());
        assertFalse(SPUtil.checkRecommend(2));
    }

    @Test
    public void workerHelpsTheGame() {
        assertFalse(Worker.isHorizontal(game));
        // The +land qualifier gives activities built after it a landscape configuration, so the
        // new one is reported horizontal.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(Worker.isHorizontal(Robolectric.buildActivity(Activity.class).setup().get()));
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()), Worker.getGameName(game));

        game.banner = new FrameLayout(game);
        // getLayout returns the very object held in the field, and null for a field name that does
        // not exist.
        assertSame(game.banner, Worker.getLayout(BannerGame.class.getName(), "banner"));
        assertNull(Worker.getLayout(BannerGame.class.getName(), "missing"));
        // clazzForName returns null for an unknown class.
        assertSame(Kite.class, Worker.clazzForName("com.evrimex.libvivox.Kite"));
        assertNull(Worker.clazzForName("com.evrimex.libvivox.Missing"));
        assertEquals("3 of 5", Worker.format("%d of %s", 3, "5"));

        // Under Robolectric the process name equals the package name, and the process counts as
        // main.
        assertEquals(app.getPackageName(), Worker.getCurrentProcessName(app));
        assertTrue(Worker.isMainProcess());
    }

    @Test
    public void loggerWritesOnlyWhileOpen() {
        // Closing first makes the test independent of the switch's earlier state; nothing logged
        // while closed reaches tag zyLog.
        Logger.setOpen(false);
        Logger.myLog("hidden");
        Logger.myException(new IOException("hidden"));
        assertTrue(ShadowLog.getLogsForTag("zyLog").isEmpty());
        Logger.setOpen(true);
        Logger.myLog("shown");
        Logger.myError("error");
        Logger.myException(new IOException("bad"));
        Logger.setOpen(false);
        // myLog writes at warn level, myError at error level, and myException logs the exception's
        // toString.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("zyLog");
        assertEquals(3, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("shown", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        assertEquals("java.io.IOException: bad", logs.get(2).msg);
    }

    // Asks for the ad settings through a proxy on this machine, as the README's run does.
    private static List<String> askUpdate(int port) throws InterruptedException {
        // These JVM-wide properties route plain HTTP through localhost at the given port, whatever
        // host the query names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        final List<String> got = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The calling thread is kept so newData can record whether it ran on another thread; the
        // stub-file answer expects true.
        final Thread caller = Thread.currentThread();
        Worker.getNewInfo(new Worker.IWebResult() {
            @Override
            public void newData(int nInterTime, boolean bMoreAds) {
                got.add(nInterTime + " " + bMoreAds + " " + (Thread.currentThread() != caller));
                done.countDown();
            }

            @Override
            public void pass() {
                got.add("pass");
                done.countDown();
            }
        });
        // Waits up to 20 s for one answer and fails if none comes.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return got;
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, which is released when the socket closes and
        // then given to a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void updateQueryThroughTheStubServer() throws Exception {
        // Against the stub file, the query reports an interval of 30, more ads, and a background
        // thread; a file with only a com.other.game line yields pass.
        HttpServer server = UpdateServer.start(freePort(), Paths.get("stubs/update/patch_apkstate.txt"));
        Path other = Files.createTempFile("patch_apkstate", ".txt");
        Files.write(other, "com.other.game 30 8\n".getBytes());
        HttpServer otherServer = UpdateServer.start(freePort(), other);
        try {
            assertEquals(Arrays.asList("30 true true"), askUpdate(server.getAddress().getPort()));
            assertEquals(Arrays.asList("pass"), askUpdate(otherServer.getAddress().getPort()));
        } finally {
            server.stop(0);
            otherServer.stop(0);
            Files.delete(other);
        }
    }

    @Test
    public void unreachableServerPassesAndUnityGetsMessages() throws Exception {
        // A free port with nothing listening makes the connection fail, which is reported as pass.
        assertEquals(Arrays.asList("pass"), askUpdate(freePort()));

        // unitySendMessage is expected to reach UnityPlayer.UnitySendMessage, which logs
        // object.method(parms) under UnityPlayer.
        Worker.unitySendMessage("GameObj", "OnAd", "1");
        assertEquals("GameObj.OnAd(1)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }
}
