/*
 * Drives the example game under Robolectric as a player would, printing what each step shows. The
 * privacy dialog is accepted, and the permission request is answered with the camera granted and
 * audio denied. The health notice is read off base, and the float ball is found as the newest
 * window and tapped. Idling the main looper runs posted work and moves its clock, which lets the
 * notice's 4-second removal be checked.
 */
package com.evrimex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.evrimex.libvivox.util.Globals;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the example game under Robolectric and plays the player's part: agrees to the privacy
 * text, allows the camera, waits out the health notice and taps the help ball.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("privacy dialog:\n" + shadowOf(privacy).getMessage());
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained so the work posted by the click runs before the permission request
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        String[] asked = shadowOf(game).getLastRequestedPermission().requestedPermissions;
        System.out.println("asked for " + String.join(", ", asked) + "; the player allows the camera");
        // The grant through the application's shadow is what checkSelfPermission will report;
        // GameActivity ignores the result array below and checks only the request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        game.onRequestPermissionsResult(Globals.PermissionCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        System.out.println("health notice: " + ((TextView) game.base.getChildAt(0)).getText());
        // One second of looper time here and three more at the end add up to the 4 s that turn2App
        // gave the notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View ball = windows.get(windows.size() - 1); // the help ball, over the game's window
        System.out.println("help ball shown: " + ((TextView) ball).getText());
        // A down and an up at the same point make a tap; the ball's reaction is read from the
        // latest toast.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ball.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        }
        System.out.println("a tap on it toasts: " + ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // base held only the notice, so a child count of zero means the notice was removed.
        System.out.println("health notice gone after 4 s: " + (game.base.getChildCount() == 0));
    }
}
