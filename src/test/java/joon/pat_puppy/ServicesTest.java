/*
 * Starts AppStickerService, glViewService, MyServiceReceiver and AppstickerActivity the way the
 * system would, then sends the broadcasts, call states and foreground-app events that drive the
 * overlay, and checks notifications, registered receivers, overlay windows and the dog's static
 * state. Most tests first write a closed room, with run_main off and wc_time at the current time,
 * and grant through Host; the two permission tests skip the grant and add a window manager that
 * refuses the system alert window type. Receiver and service-start counts come from Robolectric's
 * application shadow, whose started-service queue is consumed as it is read.
 */
package joon.pat_puppy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The overlay's service and receiver jobs, each started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * Built without grant so each test chooses; the permission tests rely on it being left out.
     */
    private final Host host = new Host();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Pumps after the start, and stop pumps after the stop, so the service's lifecycle callbacks
     * have run before the next check.
     */
    private void start(Class<?> service) {
        host.app.startService(new Intent(host.app, service));
        host.pump();
    }

    private void stop(Class<?> service) {
        host.app.stopService(new Intent(host.app, service));
        host.pump();
    }

    /**
     * Returns the editor uncommitted so callers can add keys before committing. A wc_time of now
     * keeps the wc from being due, unlike the 13-hour-old time in wcIconComesDueAndGoesOnRelease.
     */
    private SharedPreferences.Editor roomClosed() {
        return prefs.edit().putBoolean("run_main", false).putLong("wc_time", Host.now());
    }

    /**
     * A receiver counts once if its filter holds either sticker action, so a count of two means
     * two separate receivers.
     */
    private int stickerReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers()) {
            IntentFilter f = w.getIntentFilter();
            if (f.hasAction(Intent.ACTION_USER_PRESENT) || f.hasAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) n++;
        }
        return n;
    }

    /**
     * First overlay window that is an ImageView; both the wc icon and the house are found this
     * way.
     */
    private static ImageView imageWindow() {
        for (View w : Host.windows()) if (w instanceof ImageView) return (ImageView) w;
        return null;
    }

    /** The sticker service posts its notification, registers its receivers once, starts the overlay, unregisters on destroy. */
    @Test
    public void stickerServiceNotifiesAndRegistersOnce() {
        host.grant();
        // Starting twice, once without a pump, checks that the receivers are registered once
        // rather than once per start.
        host.app.startService(new Intent(host.app, AppStickerService.class));
        start(AppStickerService.class);
        host.idle(400);
        Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1003);
        assertEquals("my_package_channel_2", n.getChannelId());
        assertEquals(R.mipmap.mind, n.getSmallIcon().getResId());
        assertEquals(host.app.getString(R.string.message1), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, stickerReceivers());
        assertTrue(host.running(glViewService.class));
        stop(AppStickerService.class);
        assertEquals(0, stickerReceivers());
    }

    /** Screen off stops the overlay; an unlock shows the dog paused, then sends it hungry to the centre, then ends. */
    @Test
    public void unlockShowsDogThenWalksItToFood() throws Exception {
        host.grant();
        roomClosed().putInt("house_last_x", 300).putInt("house_last_y", 400).commit();
        start(AppStickerService.class);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pump();
        assertFalse(host.running(glViewService.class));

        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.pump();
        // The unlock is checked at three moments: at once (pending action 1, dog shown paused),
        // after 3 s (walking in state 21 on repeat toward world (0, 0)), and 3 s later (pending
        // action back to -1).
        assertEquals(1, glViewService.pendingAction);
        assertTrue(host.running(glViewService.class));
        assertTrue(DogRenderer.paused);
        assertEquals(View.VISIBLE, glViewService.puppyView.getVisibility());
        host.frames(2);
        host.sleep(3000);
        assertFalse(DogRenderer.paused);
        assertTrue(DogRenderer.autoRepeat);
        assertEquals(21, DogRenderer.animState);
        assertEquals(0, DogRenderer.walker.targetX);
        assertEquals(0, DogRenderer.walker.targetY);
        host.idle(3000);
        assertEquals(-1, glViewService.pendingAction);
    }

    /** A screen off while an unlock waits ends the unlock: the dog is not woken with the screen off. */
    @Test
    public void screenOffWhileUnlockWaitsEndsIt() throws Exception {
        host.grant();
        roomClosed().commit();
        start(AppStickerService.class);
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.pump();
        // The screen goes off while the unlock waits; 2.5 s on, nothing is pending and the dog is
        // still paused, so the wake never ran.
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.pump();
        host.sleep(2500);
        assertEquals(-1, glViewService.pendingAction);
        assertTrue(DogRenderer.paused);
    }

    /** Without overlay permission an unlock leaves nothing pending, so later unlocks and the room still act. */
    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void unlockWithoutOverlayLeavesNothingPending() throws Exception {
        // Both the permission check and the refusing window manager are in place, so the overlay
        // cannot add its window; the unlock must still end with pendingAction at -1.
        ShadowSettings.setCanDrawOverlays(false);
        roomClosed().commit();
        start(AppStickerService.class);
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.pump();
        host.sleep(2500);
        assertEquals(-1, glViewService.pendingAction);
    }

    /** Each phone broadcast leaves one call listener, the newest, and it goes with the sticker service. */
    @Test
    public void phoneListenerIsOneAndGoesWithTheService() {
        host.grant();
        roomClosed().commit();
        start(AppStickerService.class);
        ShadowTelephonyManager phone = shadowOf(host.app.getSystemService(TelephonyManager.class));
        // Three phone broadcasts come before any call; if each left its own listener, ringing then
        // idle would start the overlay three times.
        for (int i = 0; i < 3; i++) host.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        host.pump();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        host.pump();
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // overlayStarts empties the queue here, so the count after the stop sees only starts
        // caused by the final idle.
        assertEquals(1, overlayStarts());
        stop(AppStickerService.class);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, overlayStarts());
    }

    /**
     * Consumes every queued started-service intent and counts those for glViewService, so each
     * call sees only starts since the previous one.
     */
    private int overlayStarts() {
        int n = 0;
        for (Intent i; (i = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(glViewService.class.getName())) n++;
        }
        return n;
    }

    /** Below O the screen receiver registers once however often the service starts, goes with it, and the compat notification shows. */
    @Test
    public void belowOScreenReceiverRegistersOnce() {
        // SDK_INT is forced to API 25 by reflection to take the pre-O path; after two starts the
        // receiver count must still be 2.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        host.grant();
        start(AppStickerService.class);
        start(AppStickerService.class);
        // Id 1234 is read from the running service's shadow as its last foreground notification.
        assertEquals(1234, shadowOf(host.services.get(AppStickerService.class.getName()).get()).getLastForegroundNotificationId());
        assertEquals(2, stickerReceivers());
        stop(AppStickerService.class);
        assertEquals(0, stickerReceivers());
    }

    /** A due wc spends a tissue, or else shows the wc icon; releasing the icon removes it and resets the time. */
    @Test
    public void wcIconComesDueAndGoesOnRelease() {
        host.grant();
        long due = Host.now() - 13 * 3600_000L;
        roomClosed().putInt("tissue_more", 1).putLong("wc_time", due).commit();
        start(glViewService.class);
        // With one tissue the due wc spends it and pushes wc_time forward with no icon; the second
        // start, with no tissues left, shows the icon instead.
        assertEquals(0, prefs.getInt("tissue_more", -1));
        assertTrue(prefs.getLong("wc_time", 0) > due);
        assertNull(imageWindow());

        prefs.edit().putLong("wc_time", due).commit();
        start(glViewService.class);
        ImageView wc = imageWindow();
        assertNotNull(wc);
        // Releasing the icon removes its window and again moves wc_time past the due time.
        RoomItemsTest.touch(wc, MotionEvent.ACTION_DOWN);
        RoomItemsTest.touch(wc, MotionEvent.ACTION_UP);
        assertFalse(Host.windows().contains(wc));
        assertTrue(prefs.getLong("wc_time", 0) > due);
    }

    /** With the room closed the dog shows over a launcher and hides over other apps; with go_home the house follows. */
    @Test
    public void watcherFollowsTheLauncher() throws Exception {
        host.grant();
        // Registers com.home as the package that answers the home intent, so a foreground event
        // from it counts as the launcher.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.home";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        roomClosed().commit();
        start(glViewService.class);
        host.frames(2);
        // The dog is set walking first so the hide can be seen to stop the walk as well as hide
        // the view.
        PuppySurfaceView.moveDogTo(300, 300);
        assertTrue(DogRenderer.walker.moving);

        front("com.other");
        assertEquals(View.GONE, glViewService.puppyView.getVisibility());
        assertFalse(DogRenderer.walker.moving);
        front("com.home");
        assertEquals(View.VISIBLE, glViewService.puppyView.getVisibility());

        // With go_home on, the house window appears over the launcher within the same 1800 ms wait
        // and goes when another app comes to the front.
        prefs.edit().putBoolean("go_home", true).commit();
        host.sleep(1800);
        assertNotNull(imageWindow());
        front("com.other");
        assertNull(imageWindow());
    }

    /**
     * Adds a foreground event for pkg at the current time, then sleeps 1800 ms for the watcher to
     * act on it.
     */
    private void front(String pkg) throws Exception {
        shadowOf(host.app.getSystemService(UsageStatsManager.class))
                .addEvent(pkg, Host.now(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        host.idle(10); // the app asks for events before now
        host.sleep(1800);
    }

    /** Boot and an update start the sticker service only while use_puppy is on. */
    @Test
    public void receiverRestartsStickerWhenPuppyOn() {
        // Both actions are tried with use_puppy on and off; getNextStartedService takes the start
        // off the queue, so each check sees only what its own onReceive started, and null means
        // nothing was.
        for (boolean on : new boolean[] {true, false}) {
            prefs.edit().putBoolean("use_puppy", on).commit();
            for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
                new MyServiceReceiver().onReceive(host.app, new Intent(action));
                Intent started = shadowOf(host.app).getNextStartedService();
                assertEquals(on ? AppStickerService.class.getName() : null, started == null ? null : started.getComponent().getClassName());
            }
        }
    }

    /** The sticker activity starts the overlay and finishes. */
    @Test
    public void stickerActivityStartsOverlayAndFinishes() {
        host.grant();
        // NEW_TASK is added because the start comes from the application context.
        host.app.startActivity(new Intent(host.app, AppstickerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        assertTrue(host.running(glViewService.class));
        assertTrue(host.activities.get(0).get().isFinishing());
    }

    /** Landscape starts the dog at the landscape house place with a near camera; portrait at its own with a far one. */
    @Test
    public void orientationPicksPlaceAndCamera() {
        host.grant();
        // Places are stored per orientation: the landscape start uses the x2 and y2 keys, the
        // portrait start the plain keys.
        roomClosed().putInt("house_last_x", 300).putInt("house_last_y", 400)
                .putInt("house_last_x2", 200).putInt("house_last_y2", 100).commit();
        RuntimeEnvironment.setQualifiers("+land");
        start(glViewService.class);
        // Landscape uses camera distance 90 and dog scale 36; portrait uses camera distance 150.
        assertEquals(90f, DogRenderer.cameraDistance, 0);
        assertEquals(36f, PuppySurfaceView.dogScale, 0.001);
        // Landscape place (200, 100) gives the dog (220, 160) and portrait place (300, 400) gives
        // (320, 460): the same offset of 20 across and 60 down, converted with toWorld.
        assertEquals(PuppySurfaceView.toWorld(220), DogRenderer.walker.currentX);
        assertEquals(PuppySurfaceView.toWorld(160), DogRenderer.walker.currentY);

        stop(glViewService.class);
        RuntimeEnvironment.setQualifiers("+port");
        start(glViewService.class);
        assertEquals(150f, DogRenderer.cameraDistance, 0);
        assertEquals(PuppySurfaceView.toWorld(320), DogRenderer.walker.currentX);
        assertEquals(PuppySurfaceView.toWorld(460), DogRenderer.walker.currentY);
    }

    /** Without overlay permission the overlay service stops itself. */
    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void overlayStopsWithoutPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        start(glViewService.class);
        assertFalse(host.running(glViewService.class));
        assertNull(glViewService.puppyView);
    }

    /** Android's window manager, which refuses the old system alert window type to apps targeting O or later. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        /**
         * Throws BadTokenException only for TYPE_SYSTEM_ALERT, as the platform does for a refused
         * window type; every other window is added through Robolectric's window manager. The cast
         * assumes the params are WindowManager.LayoutParams.
         */
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
                throw new WindowManager.BadTokenException("permission denied for window type 2003");
            }
            super.addView(view, params);
        }
    }
}
