/*
 * Process-wide holder of the PermissionEr that last started a request; the result check and the
 * settings page reach that request's activity through it. Both public methods need openPermission
 * to have run once, since the holder starts empty.
 */
package com.evrimex.libvivox.internal;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 保存最近一次申请权限的 PermissionEr，供 Kite.permission 检查结果
 */
public final class PermissionUtil {
    private static PermissionUtil instance;
    private PermissionEr mPermissionEr;

    public static PermissionUtil getInstance() {
        if (instance == null) instance = new PermissionUtil();
        return instance;
    }

    private PermissionUtil() {
    }

    void setPermissionEr(PermissionEr permissionEr) {
        mPermissionEr = permissionEr;
    }

    public boolean checkMustOk() {
        return mPermissionEr.checkMustOk();
    }

    // 打开本应用的系统设置页
    public void showUserSetting() {
        // The package: URI names this app, so the app's own details page opens; KiteTest expects
        // package:com.evrimex.libvivox.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + mPermissionEr.mActivity.getPackageName()));
        mPermissionEr.mActivity.startActivity(intent);
    }
}
