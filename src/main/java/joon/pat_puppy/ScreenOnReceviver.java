/*
 * Handles screen-on, screen-off and unlock broadcasts below API 26, showing glViewService on
 * unlock and stopping it on screen off. The static screenOn flag is shared with
 * AppStickerService's API 26+ receiver and with the delayed unlock task, which reads it to decide
 * whether to keep the puppy or reset pendingAction to -1.
 */
package joon.pat_puppy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

public class ScreenOnReceviver extends BroadcastReceiver {

    Context context;

    private SharedPreferences prefs;

    /**
     * Static, so the timer task and AppStickerService's receiver read the same value; it starts as
     * true.
     */
    public static boolean screenOn = true;

    public ScreenOnReceviver() {
        context = null;
    }

    /**
     * Worked example: a food_time 13 hours old, or none stored, gives more than 12 hours and
     * returns true; a value 11 hours old returns false.
     */
    private boolean isFoodTimeDue() {
        long currentTime = System.currentTimeMillis();
        long lastFedTime = prefs.getLong("food_time", currentTime - 13 * 60 * 60 * 1000);
        long twelveHours = 12 * 60 * 60 * 1000; // 12 hours in ms
        return (currentTime - lastFedTime) > twelveHours;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);


        if (intent.getAction() == null)
            return;

        // On API 26+ AppStickerService registers its own inline receiver, so this one does nothing
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return;

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) == true) {

            screenOn = true;
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) == true) {

            // The flag is always reset, so a waiting unlock task sees it; the service stops only
            // when pendingAction is already -1.
            screenOn = false;
            if (glViewService.pendingAction != -1)
                return;

            context.stopService(new Intent(context, glViewService.class));
            glViewService.pendingAction = -1;
        }
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) == true) {


            // As in the service's receiver, an unlock starts only when pendingAction is -1 and
            // then marks it 1, so repeat unlocks during the delay are ignored.
            if (glViewService.pendingAction != -1)
                return;

            glViewService.pendingAction = 1;

            if (prefs.getBoolean("use_puppy", true) == true) {
                context.startService(new Intent(context, glViewService.class));
            }

            // The delay is 2 s when food is due and 5 s otherwise. The task then keeps
            // glViewService showing with pendingAction 0 if the screen is still on, or resets
            // pendingAction to -1.
            int delay = isFoodTimeDue() ? 2000 : 5000;
            Timer time = new Timer();
            time.schedule(new TimerTask() {

                @Override
                public void run() {

                    if (ScreenOnReceviver.screenOn == true) {
                        glViewService.pendingAction = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            ScreenOnReceviver.this.context.startService(new Intent(ScreenOnReceviver.this.context, glViewService.class));
                        else
                            ScreenOnReceviver.this.context.startService(new Intent(ScreenOnReceviver.this.context, glViewService.class));

                    } else
                        glViewService.pendingAction = -1;
                    time.cancel();

                }
            }, delay);

        }

    }
}
