/*
 * Shows the age and health notice as a full-size white TextView added on top of the given layout.
 * It removes that same view after a delay on the main looper. Each showHealth call adds its own
 * view and schedules its own removal, so calls that overlap stack their notices.
 */
package com.evrimex.libvivox.internal;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrimex.libvivox.util.Worker;

/**
 * 健康游戏忠告，盖住整个 base，second 秒后移除
 */
public final class AgeHealth {
    private static final String AGE_TIP = "适龄提示：本游戏适合%d岁以上用户";
    private static final String HEALTH_TIP = "健康游戏忠告：抵制不良游戏，拒绝盗版游戏。注意自我保护，谨防受骗上当。"
            + "适度游戏益脑，沉迷游戏伤身。合理安排时间，享受健康生活。";
    private final Activity mActivity;
    private final RelativeLayout mBase;

    public AgeHealth(Activity activity, RelativeLayout base) {
        mActivity = activity;
        mBase = base;
    }

    /**
     * mode fills the %d of the age line. second is multiplied by 1000L, so the product is a long:
     * 6 becomes a 6000 ms delay without int overflow.
     */
    public void showHealth(int mode, int second) {
        final TextView notice = new TextView(mActivity);
        notice.setText(Worker.format(AGE_TIP, mode) + "\n\n" + HEALTH_TIP);
        notice.setGravity(Gravity.CENTER);
        notice.setBackgroundColor(Color.WHITE);
        notice.setTextColor(Color.BLACK);
        mBase.addView(notice, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mBase.removeView(notice);
            }
        }, second * 1000L);
    }
}
