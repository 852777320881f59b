/*
 * Coordinates the startup steps of a host Activity through a single shared instance that calls
 * back into a registered IFlyer. setZhiYuan stores the Activity, enables cutout drawing on Android
 * P and later, and initializes SPUtil. fly registers the IFlyer. After that, the caller drives the
 * privacy check, the permission requests, the health notice and the splash-or-game choice, and
 * each step reports its result through the flyer. setZhiYuan and fly must run before the other
 * public methods, because those methods dereference mActivity and bird.
 */
package com.evrimex.libvivox;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evrimex.libvivox.inter.IFlyer;
import com.evrimex.libvivox.inter.IPermissionResult;
import com.evrimex.libvivox.inter.IUserChoose;
import com.evrimex.libvivox.internal.AgeHealth;
import com.evrimex.libvivox.internal.PermissionEr;
import com.evrimex.libvivox.internal.PermissionUtil;
import com.evrimex.libvivox.internal.PrivacyEr;
import com.evrimex.libvivox.internal.RealConfig;
import com.evrimex.libvivox.util.SPUtil;

public final class Kite {
    private static Kite instance;
    private Activity mActivity;
    private IFlyer bird;

    /**
     * Shared by both permission paths: beginPermission hands it to PermissionEr, and permission()
     * calls it directly, so both paths end in the same outcome. prepared forwards to bird, while
     * notReady opens the settings screen and finishes the Activity.
     */
    private final IPermissionResult prepareResult = new IPermissionResult() {
        @Override
        public void prepared() {
            bird.allGetPMS();
        }

        @Override
        public void notReady() {
            PermissionUtil.getInstance().showUserSetting(); // 去设置打开权限
            mActivity.finish(); // 获取必要权限失败则退出app
        }
    };

    /**
     * Created on the first call without locking, and every later call returns the same object,
     * still holding the Activity and flyer set earlier.
     */
    public static Kite getIns() {
        if (instance == null) instance = new Kite();
        return instance;
    }

    private Kite() {
    }

    /**
     * 初始化或者配置Kite
     */
    public void setZhiYuan(Activity activity) {
        mActivity = activity;
        setScreenMode();
        createSP();
    }

    public void fly(IFlyer flyer) {
        bird = flyer;
    }

    public void beginPrivacy(int mode, String txtName) { // 进行隐私协议检测
        PrivacyEr privacy = new PrivacyEr(mActivity);
        privacy.setConfig(mode, txtName);
        // Only agree reaches the flyer, because refuse is empty, so a refusal leaves startup
        // waiting at this step.
        privacy.beginCheck(new IUserChoose() {
            @Override
            public void agree() {
                bird.passPrivacy();
            }

            @Override
            public void refuse() {
            }
        });
    }

    public void beginPermission(String[] mustGet, String[] betterGet, String[] optionalGet) {
        beginPermission(mustGet, betterGet, optionalGet, 0);
    }

    /**
     * @param betterCount 最好申请的权限中需要获取的数量，可以是0
     */
    public void beginPermission(String[] mustGet, String[] betterGet, String[] optionalGet, int betterCount) {
        // Each call builds a new PermissionEr. The three-argument overload passes a betterCount of
        // 0.
        PermissionEr permission = new PermissionEr(mActivity);
        permission.setMustPMS(mustGet);
        permission.setBetterPMS(betterGet, betterCount);
        permission.setOptionalPMS(optionalGet);
        permission.openPermission(prepareResult);
    }

    /**
     * Re-checks only the must-have permissions through PermissionUtil and routes the result to the
     * same prepareResult used by beginPermission.
     */
    public void permission() {
        if (PermissionUtil.getInstance().checkMustOk()) {
            prepareResult.prepared();
        } else {
            prepareResult.notReady();
        }
    }

    public void beginHealth(RelativeLayout base, int mode, int second) {
        // Enforces a minimum duration: a request for 2 seconds becomes 4, while 6 stays 6.
        if (second < 4) second = 4;
        new AgeHealth(mActivity, base).showHealth(mode, second);
    }

    public void startS() { // 判断是否有闪屏
        String splash = RealConfig.getInstance().PosSplash;
        // "".equals(null) is false, so a null PosSplash falls through to the null test and also
        // starts the game directly.
        if ("".equals(splash) || splash == null) startGame();
        else bird.checkSpl();
    }

    public void startGame() { // 开启游戏业务流程
        bird.turn2App();
    }

    private void setScreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
            // SHORT_EDGES lets the window draw into the display cutout. Older SDKs leave the
            // attributes untouched.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            mActivity.getWindow().setAttributes(lp);
        }
    }

    private void createSP() {
        SPUtil.initSp(mActivity);
    }


}
