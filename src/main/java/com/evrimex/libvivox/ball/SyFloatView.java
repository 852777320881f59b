/*
 * Shows a draggable floating ball as a dialog-type window attached to an Activity, and tucks it
 * partly off the screen edge when it is idle. The constructor inflates the view and places it at
 * the left edge, two-thirds of the way down. show() then polls for the Activity's window token,
 * because the window can only be added once that token exists. Touch handling runs down → move →
 * up: a short tap fires the listener, a drag clamps the position, and release either slides the
 * ball to the nearer edge or pops a half-hidden ball back out. A delayed HIDE_ORDER message on
 * mHandler later moves the ball to its half-hidden border position. borderState, the LayoutParams
 * and the timers are shared by the touch code, the animation and the handler.
 */
package com.evrimex.libvivox.ball;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.evrimex.libvivox.R;
import com.evrimex.libvivox.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The singleton keeps the first Context it receives for the life of the process, and show() casts
 * that Context to Activity.
 */
@SuppressLint("StaticFieldLeak")
public final class SyFloatView {
    private static SyFloatView instance;
    private final Context mContext;
    /**
     * Delay in milliseconds before the first token attempt and between retries.
     */
    private final int COMMON_DELAY = 500;
    /**
     * The message `what` used for every scheduled hide, so deleteMessage can remove all pending
     * hides at once.
     */
    private final int HIDE_ORDER = 5;
    private boolean isShowBall = false;

    private WindowManager mWindowManager;
    private View mPopView;
    private WindowManager.LayoutParams mBallParams;
    private int mScreenWidth, mScreenHeight;

    private boolean isNearLeft = true;                    // 靠左边还是右边悬浮
    /**
     * FULL means fully visible (the initial state and the state after a spread), SIDE means slid
     * to an edge, and HALF means partly pushed off-screen by ballActionSide.
     */
    private EBallState borderState = EBallState.FULL;//贴边类型

    private float mPrevX, mPrevY;
    private long mLastTouchDownTime, mLastClickTime;
    /**
     * -1 is a sentinel meaning initBorder has not run yet. mBorderRight stays 0 until initBorder
     * runs.
     */
    private int mBorderLeft = -1, mBorderRight;//贴边值
    private float stickRightWidth;//紧贴右边值

    private AnimationTimerTask mAnimationTask;//贴边动画任务
    private Timer mAnimationTimer;//定时器

    /**
     * Bound to the constructing thread's looper, so hides and posted layout updates run on that
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HIDE_ORDER) ballActionSide();
        }
    };

    private GetTokenRunnable mGetTokenRunnable;
    private IFloatingListener mFloatListener;

    public static SyFloatView getInstance(Context context) {
        if (instance == null) instance = new SyFloatView(context);
        return instance;
    }

    private SyFloatView(Context context) {
        this.mContext = context;
        initView();
        initWindowManager();
        initLayoutParams();
        initDrag();
    }

    public void show() {
        if (isShowBall) return;
        isShowBall = true;
        mGetTokenRunnable = new GetTokenRunnable((Activity) mContext);
        mHandler.postDelayed(mGetTokenRunnable, COMMON_DELAY);
        mFloatListener = new IFloatingListener() {
            @Override
            public void onClick() {
                Toast.makeText(mContext,
                        "联系客服：\nsupport@helpdesk.example", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onClose() {
                Logger.myError("关闭悬浮球");
            }
        };
        timeToHide(2);
    }

    /**
     * 初始化View
     */
    private void initView() {
        mPopView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.sy_floating_view, null);
    }

    /**
     * 初始化WindowManager
     */
    private void initWindowManager() {
        mWindowManager = ((WindowManager) mContext.
                getSystemService(Context.WINDOW_SERVICE));
    }

    /**
     * 初始化LayoutParams
     */
    private void initLayoutParams() {
        mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
        // An attached-dialog window needs a parent token, which show() supplies later. NO_LIMITS
        // lets x go negative, off-screen. NOT_FOCUSABLE leaves key input with the Activity.
        mBallParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mBallParams.gravity = Gravity.START | Gravity.TOP;
        mBallParams.x = 0;
        // The division happens first, so a height of 1920 gives 640 * 2 = 1280.
        mBallParams.y = mScreenHeight / 3 * 2;
    }

    /**
     * 初始化拖动事件
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void initDrag() {
        mPopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        ballDown(e);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        ballMove(e);
                        break;
                    case MotionEvent.ACTION_UP:
                        ballOut(e);
                        break;
                }
                v.performClick();
                return false;
            }
        });
    }

    // 触摸事件
    private void ballDown(MotionEvent e) {
        // Stops any running edge slide so that it does not fight the drag.
        if (mAnimationTimer != null) mAnimationTimer.cancel();
        mLastTouchDownTime = getNow();
        mPrevX = e.getRawX();
        mPrevY = e.getRawY();
    }

    // 移动事件
    private void ballMove(MotionEvent e) {
        float deltaX = e.getRawX() - mPrevX, deltaY = e.getRawY() - mPrevY;
        // The float deltas are truncated to int by the compound assignment.
        mBallParams.x += deltaX;
        mBallParams.y += deltaY;            //更新悬浮窗控件布局
        mPrevX = e.getRawX();//更新上一次触摸位置
        mPrevY = e.getRawY();
        int maxX = (mScreenWidth - mPopView.getWidth()),//最大宽度
                maxY = (mScreenHeight - mPopView.getHeight() * 2);       //最大高度
        if (mBallParams.x < 0) mBallParams.x = 0;                //最左侧
        else if (mBallParams.x > maxX) mBallParams.x = maxX;     //最右侧
        if (mBallParams.y < 0) mBallParams.y = 0;                //最上方
        else if (mBallParams.y > maxY) mBallParams.y = maxY;     //最下方
        mWindowManager.updateViewLayout(mPopView, mBallParams);//刷新View对象
    }

    // 结束事件
    private void ballOut(MotionEvent e) {
        // A click that was handled ends the gesture. Otherwise the pending hide is dropped, and
        // later steps reschedule one.
        if (clickFlow()) return;
        deleteMessage();
        checkDirection((int) e.getRawX());
        // A visible ball always slides to the nearer edge. Only a HALF ball can be expanded below.
        if (borderState == EBallState.FULL || borderState == EBallState.SIDE) {
            ballActionAttach();
            return;
        }
        if (isNearLeft) {
            // For a left-hidden ball, x is mBorderLeft (-d), which is below 0, so the spread
            // subtracts -d and returns x to 0.
            if (mBallParams.x < stickRightWidth) {
                // 贴边
                ballActionSpread(-hiddenWidth());
                return;
            }
        } else {
            // For a right-hidden ball, x equals mBorderRight, so subtracting d leaves it flush
            // with the right edge.
            if (mBallParams.x == stickRightWidth) {
                // 紧贴右侧
                ballActionSpread(hiddenWidth());
                return;
            }
        }
        ballActionAttach();
    }

    // 如果是点击事件
    private boolean clickFlow() {
        // A tap must be shorter than 159 ms and must not fall within 1000 ms of the last accepted
        // click. A tap on a HALF ball returns false, so ballOut goes on to expand it.
        if (!isOnClickEvent()) return false;
        if (!isFastDoubleClick()) {
            if (borderState == EBallState.FULL || borderState == EBallState.SIDE) {
                mFloatListener.onClick();
                timeToHide(1);
                return true;
            }
        }
        return false;
    }

    // 展开球
    private void ballActionSpread(int w) {
        mBallParams.x -= w;
        mWindowManager.updateViewLayout(mPopView, mBallParams);//刷新View对象
        // An expanded ball hides again after 4 s. After an edge slide, ballActionAttach uses 3 s.
        timeToHide(4);
        borderState = EBallState.FULL;
    }

    // 贴边动画
    private void ballActionAttach() {
        mAnimationTimer = new Timer();
        mAnimationTask = new AnimationTimerTask();
        // Ticks every 16 ms on the Timer's own thread, starting immediately.
        mAnimationTimer.schedule(mAnimationTask, 0, 16);
        timeToHide(3);
        borderState = EBallState.SIDE;
    }

    // 执行贴边
    private void ballActionSide() {
        initBorder();
        if (isNearLeft) mBallParams.x = mBorderLeft;
        else mBallParams.x = mBorderRight;
        mWindowManager.updateViewLayout(mPopView, mBallParams);//刷新View对象
        // Runs only from the HIDE_ORDER message, which makes HALF the idle state.
        borderState = EBallState.HALF;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 计算值
    ///////////////////////////////////////////////////////////////////////////

    // 隐藏大小
    private int hiddenWidth() {
        // Integer math hides three-fifths of the width: 100 px gives 60, and 99 px gives 19 * 3 =
        // 57.
        return mPopView.getWidth() / 5 * 3;
    }

    // 是否为点击事件
    private boolean isOnClickEvent() {
        long timeDuration = getNow() - mLastTouchDownTime;
        return timeDuration < 159;
    }

    // 是否为双击
    private boolean isFastDoubleClick() {
        long time = getNow(), timeD = time - mLastClickTime;
        // mLastClickTime is updated only for accepted clicks, so each rapid tap is measured
        // against the last accepted one.
        if (timeD < 1000) return true;
        mLastClickTime = time;
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // 推入和移除 handler message 队列
    ///////////////////////////////////////////////////////////////////////////
    // 发送贴边消息
    private void timeToHide(int t) {
        Message msg = new Message();
        msg.what = HIDE_ORDER;
        // Each call queues an extra message, so several hides can be pending until deleteMessage
        // clears them.
        mHandler.sendMessageDelayed(msg, t * 1000);
    }

    // 删除贴边消息
    private void deleteMessage() {
        mHandler.removeMessages(HIDE_ORDER);
    }

    // 获取当前时间戳
    private long getNow() {
        return System.currentTimeMillis();
    }

    // 确定贴边值
    private void initBorder() {
        // Computed only once, from the view width at the first hide.
        if (mBorderLeft != -1) return;
        int d = hiddenWidth();
        mBorderLeft = -d;
        // With a 1080 px screen, a 100 px ball and d = 60, the right border is 980 + 60 = 1040.
        mBorderRight = (mScreenWidth - (mPopView.getWidth())) + d;
    }

    // 确定贴边方向
    private void checkDirection(int xp) {
        if (xp <= (mScreenWidth / 2)) {
            isNearLeft = true;
            stickRightWidth = 0;
        } else {
            isNearLeft = false;
            // Takes mBorderRight, which is still 0 if initBorder has not run yet.
            stickRightWidth = mBorderRight;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //贴边动画任务
    ///////////////////////////////////////////////////////////////////////////
    private class AnimationTimerTask extends TimerTask {
        private final int mTargetX;  //目标X坐标
        private final int mStepX;    //步数

        public AnimationTimerTask() {
            // 有左移和右移两种情况
            if (isNearLeft) {
                mTargetX = 0; // 悬浮窗左移时：X坐标=0
                // Each step is a tenth of the distance, at least 1, so x=500 gives a step of -50,
                // about 10 ticks.
                mStepX = -Math.max(mBallParams.x / 10, 1);// 步数
            } else { // 悬浮窗右移时：
                mTargetX = mScreenWidth - mPopView.getWidth();
                // Starting at x = 500 on a 1080 px screen gives a step of 58 toward the right
                // edge.
                mStepX = (mScreenWidth - mBallParams.x) / 10;// 步数
            }
        }

        @Override
        public void run() {
            // 若已接近目标则直接移到目标位置
            if ((Math.abs(mTargetX - mBallParams.x)) <= Math.abs(mStepX)) {
                mBallParams.x = mTargetX;
            } else {
                mBallParams.x += mStepX;                        // 微移
            }
            // updateViewLayout is posted to the handler thread rather than called from the Timer
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWindowManager.updateViewLayout(mPopView, mBallParams);//刷新View对象
                }
            });
            if (mBallParams.x == mTargetX) {
                // Both the task and the Timer are cancelled, and ballDown creates a new pair on
                // the next drag release.
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //获取 Token
    ///////////////////////////////////////////////////////////////////////////
    private class GetTokenRunnable implements Runnable {
        private int count = 0;
        private Activity mActivity;

        public GetTokenRunnable(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void run() {
            // mActivity is cleared after a successful add, so a stray rerun does nothing.
            if (null == mActivity) return;
            IBinder token = null;
            try {
                token = mActivity.getWindow().getDecorView().getWindowToken();
            } catch (Exception ignored) {
            }
            if (null != token) {
                mBallParams.token = token;
                if (null != mWindowManager && null != mPopView)
                    mWindowManager.addView(mPopView, mBallParams);
                mActivity = null;
            } else {
                count++;
                mBallParams.token = null;
                // Allows 10 attempts in total, spaced COMMON_DELAY apart, after which the ball is
                // never added.
                if (count < 10) mHandler.postDelayed(mGetTokenRunnable, COMMON_DELAY);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //定义点击事件监听
    ///////////////////////////////////////////////////////////////////////////
    private interface IFloatingListener {
        void onClick();

        void onClose();
    }

}
