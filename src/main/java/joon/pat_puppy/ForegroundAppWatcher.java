/*
 * Polls once a second for the package in the foreground and may show or hide the dog and house
 * views, depending on preferences and on whether that package is a home launcher. The foreground
 * package comes from usage events, usage stats, running processes or the top task, chosen by SDK
 * level and useProcessState. Those paths use "uptest" for an unknown name, and checkForegroundApp
 * returns early on it. startPolling must run first, since it fills prefs, packageManager and the
 * launcher list that the check reads.
 */
package joon.pat_puppy;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class ForegroundAppWatcher {

    private static SharedPreferences prefs = null;
    

    private static PackageManager packageManager = null;
    private static List<ResolveInfo> homeApps = null;

    private static Timer pollTimer = null;
    private static TimerTask pollTask = null;


    /**
     * Lists the activities that answer the HOME intent, that is the installed launchers. A failed
     * query leaves homeApps as it was, null at first, so no package counts as home.
     */
    private static void loadHomeApps(Context context) {
        Intent homeIntent = new Intent();
        homeIntent.setAction(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        context.getPackageManager().resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        try {
            homeApps = packageManager.queryIntentActivities(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
        }
    }


    private static boolean useProcessState = false;


    /**
     * Reads the hidden processState field by reflection and returns the first foreground process
     * with no importance reason and state 2. If the field lookup failed, getInt throws on the null
     * field and every process is skipped.
     */
    private static String getProcessForegroundPackage(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo foreground = null;
        Field procStateField = null;

        try {
            procStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
        }

        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo rp : procList) {

            if (rp.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                continue;
            if (rp.importanceReasonCode != ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN)
                continue;

            Integer procState = null;
            try {
                procState = procStateField.getInt(rp);
            } catch (Exception e) {
            }

            if (procState == null)
                continue;

            // process state 2 is the hidden PROCESS_STATE_TOP value
            if (procState != 2)
                continue;

            foreground = rp;
            break;
        }

        String result = foreground.processName;
        if (result == null)
            result = "uptest";

        return result;
    }


    /**
     * Returns the package of the top activity in the most recent task, or "uptest" when that
     * package is null.
     */
    private static String getTopTaskPackage(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        String packageName = taskInfo.get(0).topActivity.getPackageName();

        if (packageName == null)
            packageName = "uptest";

        return packageName;
    }


    static UsageStatsManager usageStatsManager;

    /**
     * On SDK 21 and above, usage data is read unless useProcessState is set. Any failure yields
     * null, which makes checkForegroundApp throw inside the poll's catch, so that tick does
     * nothing. The process path falls back to the top task on "uptest"; older versions use the top
     * task alone.
     */
    private static String getForegroundPackage(Context context) {
        String foregroundPackage;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (useProcessState)
                foregroundPackage = getProcessForegroundPackage(context);
            else {
                try {
                    foregroundPackage = getLastUsedPackage(context);
                } catch (Exception e) {
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
                        e.printStackTrace();
                    foregroundPackage = null;
                }

                return foregroundPackage;

            }

            if (foregroundPackage.equals("uptest"))
                foregroundPackage = getTopTaskPackage(context);
            return foregroundPackage;
        } else {
            foregroundPackage = getTopTaskPackage(context);
            return foregroundPackage;
        }
    }
    
    
    /**
     * Scans usage events from the last 10 seconds and keeps the last move-to-foreground event
     * seen. Both entries stay null before SDK 21 or when no such event occurred.
     */
    private static String[] getLastUsedActivity(Context context) {
        String[] result = new String[] { null, null };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long timeNow = System.currentTimeMillis();
            UsageEvents usageEvents = usageStatsManager.queryEvents(timeNow - 10000, timeNow);
            String pkgName = null;
            String className = null;

            while (usageEvents.hasNextEvent()) {
                UsageEvents.Event usageEvent = new UsageEvents.Event();
                usageEvents.getNextEvent(usageEvent);

                if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    pkgName = usageEvent.getPackageName();
                    className = usageEvent.getClassName();
                }
            }

            result[0] = pkgName;
            result[1] = className;
        }

        return result;
    }
    
    
    private static String getLastUsedPackage(Context context) 
    {
        // From Android P on, the event-based lookup is used; earlier, daily usage stats over the
        // last 10 seconds are sorted by last-used time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String[] found = getLastUsedActivity(context);
            return found[0] == null ? "uptest" : found[0];
        } 
        
        // SDK 21+ UsageStats usage:
        
        String topPackageName = null;
        usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = 
            usageStatsManager.queryUsageStats
                (UsageStatsManager.INTERVAL_DAILY, time - 1000 * 10, time);
        
        if (stats == null)
            return "uptest";
        
        // Keys are last-used times, so lastKey gives the most recent package. Stats that share a
        // time overwrite each other, and the later one in the list wins.
        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
        
        for (UsageStats usageStats : stats) {
            mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
        }
        
        if (!mySortedMap.isEmpty()) {
            topPackageName = (mySortedMap.get(mySortedMap.lastKey())).getPackageName();
            return topPackageName;
        }
        else
            return "uptest";
    }
    
    
    private static void checkForegroundApp(Context context) {
        
        String foregroundApp = getForegroundPackage(context);

        // Unknown results and the framework or system UI packages change nothing, so the views
        // keep their current state.
        if (foregroundApp.contains("uptest"))
            return;
        if (foregroundApp.equals("android") || foregroundApp.equals("com.android.systemui"))
            foregroundApp = "uptest";

        if (foregroundApp.contains("uptest"))
            return;

        boolean is_fg_home = false;

        if (homeApps != null && homeApps.size() > 0) {
            for (int i = 0; i < homeApps.size(); i++) {
                if (foregroundApp.equals(homeApps.get(i).activityInfo.packageName)) {
                    is_fg_home = true;
                    break;
                }
            }
        }

        // With run_main off, the dog is shown while a launcher is in front. Otherwise it is
        // hidden, DogMover is reset, and the renderer switches to autoNext mode with its current
        // state reloaded.
        if (!prefs.getBoolean("run_main", true)) {
            if (is_fg_home) {
                glViewService.showPuppyViews();
            } else {
                DogMover.reset();
                glViewService.hidePuppyViews();
                DogRenderer.paused = false;
                DogRenderer.autoRepeat = false;
                DogRenderer.autoNext = true;
                DogRenderer.applyAnimState();
            }
        }
        // With go_home on, the house view is present only while a launcher is in front.
        if (prefs.getBoolean("go_home", false))
            if (is_fg_home) {
                glViewService.addHouseView();
            } else {
                glViewService.removeHouseView();
            }
    }


    static void startPolling(final Context context) {
        packageManager = context.getPackageManager();
        loadHomeApps(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A second call refreshes prefs and the launcher list but starts no second timer.
        if (pollTimer == null) {

            pollTask = new TimerTask() {

                @Override
                public void run() {
                    // The timer runs on its own thread, so each tick posts the check to the main
                    // looper, where views may be changed. Exceptions are swallowed so one failed
                    // tick does not stop polling.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                checkForegroundApp(context);
                            } catch (Exception ex) {
                            }
                            handler.removeMessages(0);
                        }

                    }, 0);
                }

            };

            pollTimer = new Timer();
            // The first check runs after one second, then every second.
            pollTimer.schedule(pollTask, 1000, 1000);
        }
    }


    /**
     * Each cancel sits in its own try, so a call before startPolling just does nothing. Nulling
     * the timer lets startPolling create a new one.
     */
    public static void stopPolling() {
        try {
            pollTimer.cancel();
            pollTimer = null;
        } catch (Exception ex) {
        }
        try {
            pollTask.cancel();
            pollTask = null;
        } catch (Exception ex) {
        }
    }

}
