package joon.pat_puppy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The room's session: it holds the tasks that the room leaves pending, one per name, and stop
 * cancels them.
 */
public class SessionTracker {

    private static Handler handler;
    private static final Map<String, Runnable> tasks = new HashMap<String, Runnable>();

    public static void start() {
        handler = new Handler(Looper.getMainLooper());
    }

    /** Runs task after delayMillis in place of the pending task of that name. */
    public static void hold(String name, Runnable task, long delayMillis) {
        if (handler == null) return;
        Runnable pending = tasks.put(name, task);
        if (pending != null) handler.removeCallbacks(pending);
        handler.postDelayed(task, delayMillis);
    }

    public static void stop(Context context) {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        tasks.clear();
        handler = null;
    }
}
