/*
 * Checks Kite's start-up steps on Robolectric activities. Each test begins with a fresh activity
 * handed to setZhiYuan and a flyer that records callback names in calls. The tests then drive
 * privacy, permissions, the health notice and the splash choice. Kite is a singleton, so
 * newGameActivity registers the new activity whenever a test switches activity, while stored
 * consent and granted permissions carry into later steps of the same test. calls shows which
 * IFlyer callbacks each step made, and in what order.
 */
package com.evrimex.libvivox;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrimex.libvivox.inter.IFlyer;
import com.evrimex.libvivox.internal.RealConfig;
import com.evrimex.libvivox.util.SPUtil;
import com.evrimex.libvivox.util.Worker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KiteTest {
    /**
     * Camera is the must list, contacts and audio the better list, and location the optional one;
     * with a better count of 1, either contacts or audio is enough.
     */
    private static final String[] MUST = {CAMERA}, BETTER = {READ_CONTACTS, RECORD_AUDIO},
            OPTIONAL = {ACCESS_FINE_LOCATION};
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    @Before
    public void startGame() {
        activity = newGameActivity();
        // Each callback appends its name, so calls holds the order in which Kite invoked them.
        Kite.getIns().fly(new IFlyer() {
            public void passPrivacy() { calls.add("passPrivacy"); }
            public void allGetPMS() { calls.add("allGetPMS"); }
            public void checkSpl() { calls.add("checkSpl"); }
            public void turn2App() { calls.add("turn2App"); }
        });
    }

    /**
     * Builds and starts a plain activity and makes it Kite's current one; it is called again
     * mid-test to start from a new game screen.
     */
    private static Activity newGameActivity() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Kite.getIns().setZhiYuan(a);
        return a;
    }

    /**
     * Shows the privacy dialog for privacy.txt and returns the newest dialog Robolectric saw.
     */
    private static AlertDialog privacyDialog() {
        Kite.getIns().beginPrivacy(0, "privacy.txt");
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The dialog's dismiss after a click is posted to the main looper, so the looper must be
        // idled before isShowing turns false.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setZhiYuanDrawsIntoCutoutsAndOpensStorage() {
        // setZhiYuan is expected to let the window draw into short-edge display cutouts and to
        // leave consent not yet stored.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertFalse(SPUtil.checkAgree());
    }

    @Test
    public void agreeingPassesPrivacyOnceAndIsRemembered() throws Exception {
        AlertDialog dialog = privacyDialog();
        String text = new String(Files.readAllBytes(Paths.get("example/assets/privacy.txt")), StandardCharsets.UTF_8);
        // The dialog text must equal the asset file decoded as UTF-8.
        assertEquals(text, shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("passPrivacy"), calls);

        // With a new activity, a second beginPrivacy must call passPrivacy straight away from the
        // stored consent and show no second dialog.
        newGameActivity();
        Kite.getIns().beginPrivacy(0, "privacy.txt");
        assertEquals(Arrays.asList("passPrivacy", "passPrivacy"), calls);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusingTellsNothingAndAsksAgain() {
        AlertDialog dialog = privacyDialog();
        // A back press must leave the non-cancelable dialog open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertTrue(calls.isEmpty());

        // After a refusal, the dialog comes up again; a missing asset gives an empty message and
        // still no callback.
        Kite.getIns().beginPrivacy(0, "missing.txt");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals("", shadowOf(again).getMessage().toString());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void permissionsAskedForAndEnoughGranted() {
        // Nothing is granted yet, so all four permissions are requested together under code 12,
        // and no callback comes before the result is checked.
        Kite.getIns().beginPermission(MUST, BETTER, OPTIONAL, 1);
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA, READ_CONTACTS, RECORD_AUDIO, ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(calls.isEmpty());
        // Camera plus audio meets the must list and one of the two better ones, so permission
        // reports allGetPMS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        Kite.getIns().permission(); // what the game's onRequestPermissionsResult calls
        assertEquals(Arrays.asList("allGetPMS"), calls);

        // With all four granted, a new request sends nothing to the system and reports allGetPMS
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS, ACCESS_FINE_LOCATION);
        Activity next = newGameActivity();
        Kite.getIns().beginPermission(MUST, BETTER, OPTIONAL, 1);
        assertNull(shadowOf(next).getLastRequestedPermission());
        assertEquals(Arrays.asList("allGetPMS", "allGetPMS"), calls);
    }

    /**
     * Expects the app's details settings page to start, the activity to be finishing, and no
     * allGetPMS.
     */
    private void assertSentToSettings(Activity game) {
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evrimex.libvivox", settings.getDataString());
        assertTrue(game.isFinishing());
        assertFalse(calls.contains("allGetPMS"));
    }

    @Test
    public void missingPermissionsSendToSettingsAndFinish() {
        // Nothing is granted, so the must camera is missing.
        Kite.getIns().beginPermission(MUST, BETTER, OPTIONAL, 1);
        Kite.getIns().permission();
        assertSentToSettings(activity);

        // Camera alone still fails, because neither better permission is granted and the count of
        // 1 is not met.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        Activity next = newGameActivity();
        Kite.getIns().beginPermission(MUST, BETTER, OPTIONAL, 1);
        Kite.getIns().permission();
        assertSentToSettings(next);

        newGameActivity();
        // The three-argument form, which takes no better count, passes with the camera alone.
        Kite.getIns().beginPermission(MUST, BETTER, OPTIONAL);
        Kite.getIns().permission();
        assertEquals(Arrays.asList("allGetPMS"), calls);
    }

    @Test
    public void healthNoticeCoversBaseForItsSeconds() {
        RelativeLayout base = new RelativeLayout(activity);
        View game = new View(activity);
        base.addView(game);
        // Age 16 and 6 seconds: the notice is added as a second child over the game view, is still
        // there at 5900 ms and is gone at 6000 ms.
        Kite.getIns().beginHealth(base, 16, 6);
        assertEquals(2, base.getChildCount());
        assertTrue(((TextView) base.getChildAt(1)).getText().toString().startsWith("适龄提示：本游戏适合16岁以上用户"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5900));
        assertEquals(2, base.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, base.getChildCount());
        assertTrue(base.getChildAt(0) == game);

        // A time of 0 is expected to keep the notice for 4 s: present at 3900 ms, gone at 4000 ms.
        Kite.getIns().beginHealth(base, 12, 0);
        assertTrue(((TextView) base.getChildAt(1)).getText().toString().contains("适合12岁"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(2, base.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, base.getChildCount());
    }

    @Test
    public void startWithOrWithoutSplash() {
        // Empty and null splash positions both lead straight to turn2App, as startGame does; a set
        // position leads to checkSpl.
        RealConfig.getInstance().PosSplash = "";
        Kite.getIns().startS();
        RealConfig.getInstance().PosSplash = null;
        Kite.getIns().startS();
        Kite.getIns().startGame();
        assertEquals(Arrays.asList("turn2App", "turn2App", "turn2App"), calls);
        RealConfig.getInstance().PosSplash = "pos";
        Kite.getIns().startS();
        assertEquals("checkSpl", calls.get(3));

        RealConfig.getInstance().PosSplash = "";
        // A class loader whose only parent is the bootstrap loader cannot find
        // com.evrimex.core.AdConfig, so loadConfig leaves PosSplash empty. With the real activity,
        // AdConfig is found and sets a position, so startS reports checkSpl.
        Worker.setupGameActivity(new Activity() {
            @Override
            public ClassLoader getClassLoader() {
                return new ClassLoader(null) { }; // a game without com.evrimex.core.AdConfig
            }
        });
        Worker.loadConfig();
        assertEquals("", RealConfig.getInstance().PosSplash);
        Worker.setupGameActivity(activity);
        Worker.loadConfig();
        Kite.getIns().startS();
        assertEquals(Arrays.asList("turn2App", "turn2App", "turn2App", "checkSpl", "checkSpl"), calls);
    }
}
