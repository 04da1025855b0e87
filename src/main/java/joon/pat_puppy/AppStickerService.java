/*
 * Keeps a foreground service running that watches call state, unlocks and screen-off, and starts
 * or stops glViewService in response. onCreate stores the service in the static appContext, which
 * the static notification helpers cast back to Service. onStartCommand then registers the
 * receivers (which also loads prefs), puts up the foreground notification, and starts
 * glViewService when the use_puppy preference is on (default true). On API 26+ an inline receiver
 * drives the shared glViewService.pendingAction and ScreenOnReceviver.screenOn state, while older
 * versions hand screen events to ScreenOnReceviver.
 */
package joon.pat_puppy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class AppStickerService extends Service {

    /**
     * Static so the static helpers startNotificationService and refreshNotification can reach the
     * running service. It is set in onCreate, so those helpers must not run before it.
     */
    private static Context appContext;
    /**
     * Fetched lazily by the notification helpers on first use and reused afterwards.
     */
    private static NotificationManager notificationManager;
    /**
     * Created once in registerReceivers; onDestroy also uses its callStateListener to stop
     * telephony callbacks.
     */
    PhoneBroadcastReceiver phoneReceiver = null;
    ScreenOnReceviver screenReceiver = null;
    /**
     * Holds whichever screen receiver registerReceivers chose (the inline one on API 26+,
     * screenReceiver below), so onDestroy can unregister it with one call.
     */
    private BroadcastReceiver userReceiver = null;
    /**
     * Null until the first registerReceivers call, so every read of it must come after that call.
     */
    private SharedPreferences prefs;

    public AppStickerService() {
        new ServiceBinder();
    }

    /**
     * Returns no binder, so the service works only when started, not when bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // Must run before onStartCommand and the static notification helpers, which all read
        // appContext.
        appContext = AppStickerService.this;
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        if (userReceiver != null) {
            unregisterReceiver(userReceiver);
            userReceiver = null;
        }

        if (phoneReceiver != null) {
            unregisterReceiver(phoneReceiver);
            // The listener was registered with TelephonyManager, not through registerReceiver, so
            // it has to be switched off separately with LISTEN_NONE.
            if (phoneReceiver.callStateListener != null)
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneReceiver.callStateListener, PhoneStateListener.LISTEN_NONE);
            phoneReceiver = null;
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Picks the short unlock delay when more than 12 hours have passed since the stored food_time.
     * With no stored value the default is 13 hours ago, so the answer is true. A value 10 hours
     * old gives 10 h < 12 h, which is false.
     */
    private boolean isFoodTimeDue() {
        long currentTime = System.currentTimeMillis();
        long lastFedTime = prefs.getLong("food_time", currentTime - 13 * 60 * 60 * 1000);
        long twelveHours = 12 * 60 * 60 * 1000; // 12 hours in ms
        return (currentTime - lastFedTime) > twelveHours;
    }

    private void showForegroundNotification() {
        // On API 26+ the notification needs a channel, so the work goes to
        // startNotificationService; the code below runs only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            startNotificationService();
            return;
        }
        String ticker, title, content;

        ticker = getString(R.string.app_name);
        title = getString(R.string.app_name);
        content = getString(R.string.message1);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // update it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setTicker(ticker);                                               //부가 메시지
        builder.setContentTitle(title);                                           //제목
        builder.setContentText(content);                                               //세부 메시지
        builder.setAutoCancel(true);                                              //사라지게...
        builder.setContentIntent(contentIntent);                                               // 노티피 클릭시 수행할 동작

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), this.getApplicationInfo().icon));       //푸시에 보일 프로필 아이콘
        builder.setSmallIcon(R.mipmap.mind);                                  //노티피 아이콘
        builder.setPriority(Notification.PRIORITY_MIN);                         //푸시 우선순위

        // ID 1234 is used only on pre-26 versions; the API 26+ path posts under 1003.
        startForeground(1234, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeated starts do not register twice, because registerReceivers skips any receiver it
        // has already created.
        registerReceivers();

        // On API 26+ the notification is re-posted twice, after 100 ms and 300 ms, each time
        // dropping the current foreground notification first. Both runnables run on the thread
        // that called onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    stopForeground(true);
                    showForegroundNotification();

                    handler.removeMessages(0);

                }
            }, 100);

            final Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {

                    stopForeground(true);
                    showForegroundNotification();

                    handler2.removeMessages(0);

                }
            }, 300);


        } else {

            // Below API 26 the notification is shown at once, with no delay.
            stopForeground(true);
            showForegroundNotification();
        }

        // prefs is assigned inside registerReceivers, so that call has to stay above this read.
        if (prefs.getBoolean("use_puppy", true) == true) {
            // Uses appContext, which onCreate set to this service.
            Intent i = new Intent(appContext, glViewService.class);
            startService(i);
        }

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * Promotes appContext to a foreground service under ID 1003 on channel my_package_channel_21,
     * then hands off to refreshNotification. Callers must stay behind an API 26 check, since
     * builder is assigned only inside that branch.
     */
    private static void startNotificationService() {

        ((Service) appContext).stopForeground(true);

        // Any exception from cancelAll is swallowed, so the notification is still rebuilt.
        try {
            if (notificationManager != null)
                notificationManager.cancelAll();
        } catch (Exception e) {
        }

        Notification.Builder builder = null;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Looks the channel up first. The settings below are applied only when the channel
            // does not exist yet; an existing channel is reused as it is.
            NotificationChannel notificationChannel = notificationManager != null ? notificationManager.getNotificationChannel("my_package_channel_21") : null;

            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("my_package_channel_21", "my_package_channel", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setDescription("my_package_first_channel");
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new Notification.Builder(appContext, "my_package_channel_21");
            String ticker, title, content;

            ticker = appContext.getString(R.string.app_name);
            title = appContext.getString(R.string.app_name);
            content = appContext.getString(R.string.message1);
            Intent notificationIntent = new Intent(appContext, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // setOngoing(true) keeps the user from swiping the notification away.
            builder.setTicker(ticker).setContentTitle(title).setContentText(content).setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), appContext.getApplicationInfo().icon))
                    .setSmallIcon(R.mipmap.mind)
                    .setOngoing(true);

        }

        Notification mNotification = builder.build();
        ((Service) appContext).startForeground(1003, mNotification);

        refreshNotification();

    }

    /**
     * Posts ID 1003 again on a second channel, my_package_channel_2, through notify rather than
     * startForeground. The same API 26 rule for builder applies here.
     */
    private static void refreshNotification() {

        try {
            if (notificationManager != null)
                notificationManager.cancel(1003);
        } catch (Exception e) {
        }

        Notification.Builder builder = null;

        if (notificationManager == null) {
            notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = notificationManager != null ? notificationManager.getNotificationChannel("my_package_channel_2") : null;

            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("my_package_channel_2", "my_package_channel", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setDescription("my_package_first_channel");
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setVibrationPattern(new long[]{0});
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new Notification.Builder(appContext, "my_package_channel_2");
            String ticker, title, content;

            ticker = appContext.getString(R.string.app_name);
            title = appContext.getString(R.string.app_name);
            content = appContext.getString(R.string.message1);
            Intent notificationIntent = new Intent(appContext, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setTicker(ticker).setContentTitle(title).setContentText(content).setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), appContext.getApplicationInfo().icon))
                    .setSmallIcon(R.mipmap.mind)
                    .setOngoing(true);

        }

        Notification mNotification = builder.build();

        notificationManager.cancelAll();
        notificationManager.notify(1003, mNotification);
    }

    /**
     * Registers the call-state receiver, then either an inline unlock and screen-off receiver on
     * API 26+ or ScreenOnReceviver below 26. prefs is assigned here.
     */
    private void registerReceivers() {
        // Registered only on the first call; later calls skip it because phoneReceiver stays
        // non-null until onDestroy.
        if (phoneReceiver == null) {
            phoneReceiver = new PhoneBroadcastReceiver();

            IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneReceiver, intentFilter);
        }

        if (userReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();

            // prefs is loaded only on this first pass, inside the userReceiver check.
            prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

            BroadcastReceiver receiver;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                intentFilter.addAction(Intent.ACTION_USER_PRESENT);  // unlocked
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // Runs for both actions; on screen off the branch below sets it back to
                        // false.
                        ScreenOnReceviver.screenOn = true;
                        if (intent.getAction() != null) {

                            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT) == true) {

                                // An unlock starts the sequence only when pendingAction is -1; any
                                // other value makes this unlock a no-op.
                                if (glViewService.pendingAction != -1)
                                    return;

                                // Set to 1 before the timer, so a second unlock within the delay
                                // is ignored. For example, an unlock at 0 s sets 1, and another
                                // unlock at 1 s sees 1 and returns.
                                glViewService.pendingAction = 1;

                                if (prefs.getBoolean("use_puppy", true) == true) {

                                    context.startService(new Intent(context, glViewService.class));
                                }

                                // 2 s when isFoodTimeDue reports more than 12 hours since
                                // food_time, otherwise 5 s.
                                int delay = isFoodTimeDue() ? 2000 : 5000;
                                Timer time = new Timer();
                                time.schedule(new TimerTask() {

                                    @Override
                                    public void run() {

                                        // If the screen went off during the delay, screenOn is
                                        // false and pendingAction goes back to -1 instead, so the
                                        // next unlock can start again.
                                        if (ScreenOnReceviver.screenOn == true) {
                                            glViewService.pendingAction = 0;
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                AppStickerService.appContext.startService(new Intent(AppStickerService.appContext, glViewService.class));
                                            else
                                                AppStickerService.appContext.startService(new Intent(AppStickerService.appContext, glViewService.class));

                                        } else
                                            glViewService.pendingAction = -1;
                                        // Cancelling ends the Timer's background thread once its
                                        // single task has run.
                                        time.cancel();

                                    }
                                }, delay);


                            }

                            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) == true) {

                                // The flag is always reset, so a waiting unlock task sees it; the
                                // service stops only when pendingAction is already -1.
                                ScreenOnReceviver.screenOn = false;
                                if (glViewService.pendingAction != -1)
                                    return;

                                // Uses appContext, the service, to stop glViewService.
                                stopService(new Intent(appContext, glViewService.class));
                                glViewService.pendingAction = -1;
                            }

                        }

                    }
                };
            } else {

                // Below API 26 the screen events go to ScreenOnReceviver, which also handles
                // ACTION_SCREEN_ON to set screenOn.
                screenReceiver = new ScreenOnReceviver();

                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                receiver = screenReceiver;
            }
            userReceiver = receiver;

            // Registered at runtime on the service, and onDestroy unregisters it through
            // userReceiver.
            registerReceiver(receiver, intentFilter);
        }
    }

    private class ServiceBinder extends Binder {
    }
}
