package schedule.task;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import joon.pat_puppy.R;
import joon.pat_puppy.SessionTracker;

/**
 * Sets the room's next hunger check for the moment its food comes due (food_time + 12 h, in the
 * default preferences), one pending task per name, held by SessionTracker. When it fires, the
 * food image is laid out again, and its layout listener runs the room's hunger check.
 */
public class Scheduler {

    public Scheduler(Context context, final Activity activity, String name) {
        long now = System.currentTimeMillis();
        long due = PreferenceManager.getDefaultSharedPreferences(context).getLong("food_time", now) + 43200000L + 1;
        SessionTracker.hold(name, new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.image_food).requestLayout();
            }
        }, Math.max(0, due - now));
    }
}
