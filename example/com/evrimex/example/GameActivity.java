/*
 * Runs the example game's start-up against libvivox. onCreate sets up Worker, hands this activity
 * and this callback object to Kite, and opens the privacy step. Each IFlyer callback prints its
 * name and starts the next step: privacy, then permissions, then startS, which leads to checkSpl
 * or turn2App. checkSpl calls startGame, and turn2App lays the health notice over base and shows
 * the float ball. The permission step goes on only when the system's answer arrives with
 * Globals.PermissionCode.
 */
package com.evrimex.example;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.evrimex.libvivox.Kite;
import com.evrimex.libvivox.ball.SyFloatView;
import com.evrimex.libvivox.inter.IFlyer;
import com.evrimex.libvivox.util.Globals;
import com.evrimex.libvivox.util.Worker;

/**
 * The game's side: its activity hands itself to libvivox, and each IFlyer callback is printed.
 */
public class GameActivity extends Activity implements IFlyer {
    /**
     * Root of the content view; the health notice is added to it and covers it.
     */
    RelativeLayout base;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = new RelativeLayout(this);
        setContentView(base);
        Worker.setApplication(getApplication());
        Worker.setupGameActivity(this);
        Kite.getIns().setZhiYuan(this);
        Kite.getIns().fly(this);
        Kite.getIns().beginPrivacy(0, "privacy.txt");
    }

    @Override
    public void passPrivacy() {
        System.out.println("passPrivacy");
        // Camera is the must list and record-audio the better list, with no optional ones;
        // GameStart grants only the camera and still gets past this step.
        Kite.getIns().beginPermission(new String[]{Manifest.permission.CAMERA},
                new String[]{Manifest.permission.RECORD_AUDIO}, new String[0]);
    }

    @Override
    public void allGetPMS() {
        System.out.println("allGetPMS");
        Kite.getIns().startS();
    }

    @Override
    public void checkSpl() {
        System.out.println("checkSpl"); // a splash ad would show here, then the game starts
        Kite.getIns().startGame();
    }

    @Override
    public void turn2App() {
        System.out.println("turn2App");
        // 12 fills the age line of the notice, and 4 is the number of seconds before it is
        // removed.
        Kite.getIns().beginHealth(base, 12, 4);
        SyFloatView.getInstance(this).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Globals.PermissionCode) Kite.getIns().permission();
    }
}
