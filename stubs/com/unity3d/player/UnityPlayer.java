package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's engine, which is not here: UnitySendMessage only logs what it is sent,
 * under the tag "UnityPlayer", as "object.method(parms)".
 */
public final class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String parms) {
        Log.i("UnityPlayer", object + "." + method + "(" + parms + ")");
    }
}
