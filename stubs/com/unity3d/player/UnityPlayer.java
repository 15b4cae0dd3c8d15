// A stand-in for Unity's UnityPlayer: Unity is not rebuilt here. It only logs, under the tag
// "Unity", what the engine would deliver to the named GameObject's method.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
