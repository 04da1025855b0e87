/*
 * Listens for call-state changes, moves glViewService.pendingAction and DogRenderer.useRingtone
 * accordingly, and starts glViewService on each change that passes its guard.
 */
package joon.pat_puppy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * On each phone-state broadcast this registers a fresh PhoneStateListener in place of the previous
 * one. The listener shows or hides the puppy according to the call state and pendingAction.
 */
public class PhoneBroadcastReceiver extends BroadcastReceiver {

    Context context;
    private SharedPreferences prefs;
    PhoneStateListener callStateListener = null;

    public PhoneBroadcastReceiver() {
        context = null;
    }

    @Override
    public void onReceive(Context c, Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(c);

        // With use_puppy off the receiver returns before touching the listener, so any earlier
        // listener keeps running.
        if (prefs.getBoolean("use_puppy", true) == false)
            return;

        // Stored so the listener, which runs later, can start glViewService with this context.
        context = c;
        TelephonyManager telephonyManager = (TelephonyManager)
                c.getSystemService(Context.TELEPHONY_SERVICE);
        if (callStateListener != null)
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.i("ghi","     phone call state changed");

                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:

                        // Cleared before the guard, so it is switched off even when the rest of
                        // this case is skipped.
                        DogRenderer.useRingtone = false;

                        // Offhook acts only when pendingAction is neither -1 nor 0 (for example 1
                        // after ringing), and then moves it to 0.
                        if(glViewService.pendingAction == -1 || glViewService.pendingAction == 0) return;

                        glViewService.pendingAction = 0;
                        context.startService(new Intent(context, glViewService.class));


                        break;

                    case TelephonyManager.CALL_STATE_IDLE:

                        DogRenderer.useRingtone = false;

                        // Idle acts from any value except -1, setting pendingAction to 0 and
                        // starting glViewService again.
                        if(glViewService.pendingAction == -1) return;

                        glViewService.pendingAction = 0;

                        context.startService(new Intent(context, glViewService.class));

                        break;
                    case TelephonyManager.CALL_STATE_RINGING:

                        // Ringing acts only from -1; it sets useRingtone and pendingAction 1, so
                        // the offhook or idle handling can follow.
                        if(glViewService.pendingAction != -1) return;

                        DogRenderer.useRingtone = true;

                        glViewService.pendingAction = 1;

                        context.startService(new Intent(context, glViewService.class));

                        break;
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
