/*
 * Collects three permission lists, asks the system for the ones not yet granted, and later judges
 * whether the grants are enough. openPermission registers this object with PermissionUtil before
 * asking, so a later PermissionUtil.checkMustOk reaches the checkMustOk here. All three lists must
 * be set before openPermission, since each one is iterated.
 */
package com.evrimex.libvivox.internal;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.evrimex.libvivox.inter.IPermissionResult;
import com.evrimex.libvivox.util.Globals;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请权限：必须的全部要有，最好有的至少要有 betterCount 个，可选的只申请不要求
 */
public final class PermissionEr {
    /**
     * Package-visible so PermissionUtil can open the settings page through this activity.
     */
    final Activity mActivity;
    private String[] mMust, mBetter, mOptional;
    private int mBetterCount;

    public PermissionEr(Activity activity) {
        mActivity = activity;
    }

    public void setMustPMS(String[] must) {
        mMust = must;
    }

    public void setBetterPMS(String[] better, int betterCount) {
        mBetter = better;
        mBetterCount = betterCount;
    }

    public void setOptionalPMS(String[] optional) {
        mOptional = optional;
    }

    public void openPermission(IPermissionResult result) {
        PermissionUtil.getInstance().setPermissionEr(this); // 结果回来后由 Kite.permission 检查
        List<String> lack = new ArrayList<>();
        // The lists are scanned in must, better, optional order, so the request keeps that order;
        // KiteTest expects camera, contacts, audio, location.
        for (String[] list : new String[][]{mMust, mBetter, mOptional}) {
            for (String permission : list) {
                if (!isGranted(permission)) lack.add(permission);
            }
        }
        // When everything is already granted, no request goes out and prepared runs at once;
        // otherwise the answer returns through the activity's onRequestPermissionsResult.
        if (lack.isEmpty()) result.prepared();
        else mActivity.requestPermissions(lack.toArray(new String[0]), Globals.PermissionCode);
    }

    /**
     * Every must permission has to be granted, plus at least mBetterCount of the better ones;
     * optional ones are ignored. With better {contacts, audio}, a count of 1, and camera plus
     * audio granted, the count reaches 1 and the check passes.
     */
    boolean checkMustOk() {
        for (String permission : mMust) {
            if (!isGranted(permission)) return false;
        }
        int count = 0;
        for (String permission : mBetter) {
            if (isGranted(permission)) count++;
        }
        return count >= mBetterCount;
    }

    private boolean isGranted(String permission) {
        return mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
