/*
 * Asks the player to accept the privacy text once. beginCheck reports agree at once when consent
 * is stored; otherwise it shows a dialog whose message is read from the asset named in setConfig.
 * Accepting stores consent before calling agree, so later checks skip the dialog; refusing calls
 * refuse and stores nothing. setConfig must run before beginCheck, which uses its mode as the
 * dialog theme and its file name.
 */
package com.evrimex.libvivox.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrimex.libvivox.inter.IUserChoose;
import com.evrimex.libvivox.util.Logger;
import com.evrimex.libvivox.util.SPUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 隐私协议弹窗，协议文本来自游戏的 assets 文件
 */
public final class PrivacyEr {
    private final Activity mActivity;
    private int mMode; // 弹窗主题，0 为默认
    private String mTxtName;

    public PrivacyEr(Activity activity) {
        mActivity = activity;
    }

    public void setConfig(int mode, String txtName) {
        mMode = mode;
        mTxtName = txtName;
    }

    public void beginCheck(final IUserChoose choose) {
        if (SPUtil.checkAgree()) {
            choose.agree();
            return;
        }
        // setCancelable(false) stops back presses from closing the dialog, so it ends only through
        // one of its two buttons.
        new AlertDialog.Builder(mActivity, mMode)
                .setMessage(readText())
                .setCancelable(false)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Consent is saved before agree runs, so anything agree sets off already
                        // sees it stored.
                        SPUtil.userOk();
                        choose.agree();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose.refuse();
                    }
                })
                .show();
    }

    // 读取协议文本，读不到则为空
    private String readText() {
        // Bytes are gathered in 1 KB reads and decoded only at the end, so a multi-byte UTF-8
        // character split across two reads stays whole.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = mActivity.getAssets().open(mTxtName)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.myException(e);
            return "";
        }
    }
}
