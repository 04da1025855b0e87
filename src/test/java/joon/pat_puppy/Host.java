package joon.pat_puppy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays Android's part for the tests and the start command: grants overlay and usage access as
 * a person does in Settings, launches activities as the launcher does, and runs the services that
 * the app starts and stops (Robolectric only records those calls).
 */
class Host {

    /** The app keeps its state in statics, which outlive a test: each Host starts from their first values. */
    private static final Class<?>[] STATEFUL = {glViewService.class, MainActivity.class, DogRenderer.class,
            DogState.class, PuppySurfaceView.class, ForegroundAppWatcher.class, ScreenOnReceviver.class,
            MyServiceReceiver.class, AppstickerActivity.class, AppStickerService.class};
    private static Map<Field, Object> initial;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final List<ActivityController<?>> activities = new ArrayList<>();

    Host() {
        ForegroundAppWatcher.stopPolling();
        SessionTracker.stop(app);
        try {
            if (initial == null) {
                initial = new HashMap<>();
                for (Class<?> c : STATEFUL) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                        f.setAccessible(true);
                        initial.put(f, f.get(null));
                    }
                }
            }
            for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, e.getValue());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    Host grant() {
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return this;
    }

    /** MainActivity through its launcher intent, with what it starts running. */
    MainActivity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        pump();
        return room();
    }

    MainActivity room() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Object a = activities.get(i).get();
            if (a instanceof MainActivity && !((MainActivity) a).isDestroyed()) return (MainActivity) a;
        }
        return null;
    }

    /** Runs the main looper and what the app started or stopped, until nothing is left. */
    void pump() {
        ShadowApplication shadow = shadowOf(app);
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (ActivityController<?> c : activities) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                    busy = true;
                }
            }
            Intent i;
            while ((i = shadow.getNextStoppedService()) != null) {
                ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
                if (c != null) c.destroy();
                busy = true;
            }
            while ((i = shadow.getNextStartedService()) != null) {
                start(i);
                busy = true;
            }
            while ((i = shadow.getNextStartedActivity()) != null) {
                start(i);
                busy = true;
            }
        }
    }

    /** Moves the clock on by ms, running what comes due and what the app starts meanwhile. */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /** A GL10 that draws nothing, for driving the renderer: GLSurfaceView makes no GL thread here. */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);
    private DogRenderer surfaced;

    /** Draws n frames of the live dog, 16 ms apart, as its GL thread would, running what comes due. */
    void frames(int n) {
        DogRenderer renderer = PuppySurfaceView.renderer;
        if (renderer != surfaced) {
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, 720, 1280);
            surfaced = renderer;
        }
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            renderer.onDrawFrame(GL);
        }
        pump();
    }

    /** The app's clock: Robolectric's, which the app's own System.currentTimeMillis calls follow. */
    static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    /** Waits ms of real time, for the app's Timer threads, then runs what they handed on. */
    void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
        pump();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) return;
        String name = intent.getComponent().getClassName();
        Class<?> cls;
        try {
            cls = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (android.app.Activity.class.isAssignableFrom(cls)) {
            activities.add(Robolectric.buildActivity((Class<android.app.Activity>) cls, intent).setup());
            return;
        }
        ServiceController<? extends Service> c = services.get(name);
        if (c == null) {
            c = Robolectric.buildService((Class<Service>) cls, intent).create();
            services.put(name, c);
        }
        c.withIntent(intent).startCommand(0, 1);
        if (shadowOf(c.get()).isStoppedBySelf()) services.remove(name).destroy();
    }

    boolean running(Class<?> cls) {
        return services.containsKey(cls.getName());
    }

    /** The views that the app has added as windows. */
    static List<View> windows() {
        WindowManager wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
    }
}
