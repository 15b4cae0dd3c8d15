package com.cymeza.kiev.referral_tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/*
    * Referral tracking for Unity
    * - stores the install referrer received from the Play Store
    * - sends it once to the Unity GameObject and method registered via Listen, if one is registered
*/

public class Tracker extends BroadcastReceiver
{
    /**
     * Static so that GetReferrer can still read the value after this receiver instance is gone. It
     * stays null until the broadcast arrives.
     */
    private static String _referrer = null;
    private static String _targetGameObject;
    private static String _method;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Play Store broadcasts this when the app is installed
        if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
        {
            // Contains the referrer string passed by the Play Store
            Bundle extras = intent.getExtras();
            if(extras != null)
            {
                _referrer = extras.getString("referrer");
                Log.i("REFERRER", "Referrer is: "+_referrer);
                DispatchIfNeed();
            }
        }
    }

    /**
     * This only records the target. A referrer that arrived earlier is not sent from here, so
     * callers must read it with GetReferrer.
     */
    public static void Listen(String targetGameObject, String method)
    {
       _targetGameObject = targetGameObject;
        _method = method;
    }

    /**
     * Sends at most once per Listen. The target is cleared after sending, so a later broadcast
     * goes nowhere until Listen is called again.
     */
    private static void DispatchIfNeed()
    {
        if(_targetGameObject != null)
        {
            UnityPlayer.UnitySendMessage(_targetGameObject, _method, _referrer);
            _targetGameObject = null;
            _method = null;
        }
    }

    public static String GetReferrer()
    {
        return _referrer;
    }
}
