/*
 * Exercises the float ball window on a Robolectric activity by sending it touch events and reading
 * the x and y of its WindowManager.LayoutParams. Each test clears the singleton by reflection,
 * shows a fresh ball, and takes the newest window as the ball. A drag moves the ball at once. On
 * lift, a slide to the left or right edge runs on a timer thread, so tests sleep real time and
 * then drain the main looper. About 3 s after the lift, the ball is pushed three fifths of its
 * width past the edge.
 */
package com.evrimex.libvivox.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyFloatViewTest {
    private View ball;

    @Before
    public void showBall() throws Exception {
        Field instance = SyFloatView.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // the singleton of an earlier test holds that test's activity
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SyFloatView view = SyFloatView.getInstance(game);
        view.show();
        view.show();
        // 500 ms of looper time runs whatever show posted before the window list is read.
        idle(500);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        ball = windows.get(windows.size() - 1);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Waits for the slide, which a timer thread runs, and for its layout updates.
    private static void slide() throws InterruptedException {
        // The sleep is real time because the timer thread does not follow the paused looper clock;
        // the layout updates it posts apply only once the looper is drained.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        ball.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private void drag(float fromX, float fromY, float toX, float toY) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        Thread.sleep(200);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    private int x() {
        return ((WindowManager.LayoutParams) ball.getLayoutParams()).x;
    }

    private int y() {
        return ((WindowManager.LayoutParams) ball.getLayoutParams()).y;
    }

    @Test
    public void showTapDragSnapAndTuck() throws Exception {
        int height = ball.getResources().getDisplayMetrics().heightPixels;
        assertTrue(ball.isAttachedToWindow());
        assertEquals(48, ball.getWidth()); // 48dp at Robolectric's mdpi
        assertEquals(0, x());
        // The ball starts at the left edge, two thirds down, with integer division: for example, a
        // height of 470 gives 470 / 3 * 2 = 312.
        assertEquals(height / 3 * 2, y());

        // The first tap shows a toast with the support text.
        tap(10, y() + 10);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("联系客服："));

        touch(MotionEvent.ACTION_DOWN, 10, y() + 10);
        Thread.sleep(200);
        // A move far above the screen is clamped to y 0, while x follows the finger by 100 px.
        touch(MotionEvent.ACTION_MOVE, 10 + 100, -1000);
        assertEquals(100, x()); // read before the lift, which starts the slide at once
        assertEquals(0, y());
        touch(MotionEvent.ACTION_UP, 10 + 100, -1000);
        long lifted = SystemClock.uptimeMillis();
        // The slide from x 100 ends at the left edge, x 0.
        slide();
        assertEquals(0, x());
        // Looper time also advanced during the slide, so the wait is measured from the lift. At
        // 2999 ms the ball is still whole; at 3000 ms it moves left by 48 / 5 * 3 = 27 px.
        idle(lifted + 2999 - SystemClock.uptimeMillis()); // the slide's frames move the clock too
        assertEquals(0, x());
        idle(1);
        assertEquals(-(48 / 5 * 3), x());
    }

    @Test
    public void rightEdgeTuckedTapAndFastSecondTap() throws Exception {
        int width = ball.getResources().getDisplayMetrics().widthPixels;
        int height = ball.getResources().getDisplayMetrics().heightPixels;
        tap(10, y() + 10);
        tap(10, y() + 10);
        // The second tap right after the first shows no new toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // A drag far past the bottom right clamps x to the width minus the ball width, and y to
        // the height minus twice the ball height.
        drag(10, y() + 10, 5000, 5000);
        assertEquals(width - ball.getWidth(), x());
        assertEquals(height - 2 * ball.getHeight(), y());
        slide();
        assertEquals(width - ball.getWidth(), x());
        idle(3000);
        // At the right edge, tucking moves x right by the same 27 px for a 48 px ball.
        int hidden = ball.getWidth() / 5 * 3;
        assertEquals(width - ball.getWidth() + hidden, x());

        // Tapping the tucked ball brings it fully back on screen, and the toast count stays at 1.
        tap(width - 5, y() + 10);
        assertEquals(width - ball.getWidth(), x());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shortSlideEndsAndSecondSlideStopsFirst() throws Exception {
        // Even a 5 px drag starts a slide, which must end at x 0.
        drag(10, y() + 10, 15, y() + 10); // lifted 5 px from the left edge
        slide();
        assertEquals(0, x());

        tap(10, y() + 10);
        drag(10, y() + 10, 110, y() + 10);
        tap(110, y() + 10); // within 1 s of the counted tap: starts a second slide
        slide();
        assertEquals(0, x());
        idle(3000);
        slide(); // a slide left running would push the tucked ball on
        assertEquals(-(48 / 5 * 3), x());
    }
}
