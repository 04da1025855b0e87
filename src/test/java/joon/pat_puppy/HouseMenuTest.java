package joon.pat_puppy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The house that glViewService shows while the dog is at home, and its circle menu. */
@RunWith(RobolectricTestRunner.class)
public class HouseMenuTest {

    private final Host host = new Host().grant();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /** Starts glViewService with the dog at home and the room closed, and returns the house it shows. */
    static ImageView startHome(Host host) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("go_home", true).putBoolean("run_main", false)
                .putLong("wc_time", Host.now()).commit();
        host.app.startService(new Intent(host.app, glViewService.class));
        host.pump();
        java.lang.reflect.Field f = glViewService.class.getDeclaredField("houseView");
        f.setAccessible(true);
        return (ImageView) f.get(null);
    }

    private static void drag(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static ViewGroup menu() {
        for (View w : Host.windows()) {
            View m = w.findViewById(R.id.id_menulayout2);
            if (m != null) return (ViewGroup) m;
        }
        return null;
    }

    static ViewGroup openMenu(View house) {
        if (menu() == null) {
            drag(house, MotionEvent.ACTION_DOWN, 50, 50);
            drag(house, MotionEvent.ACTION_UP, 53, 52);
        }
        return menu();
    }

    /** A drag moves the house, kept on screen, and saves its place under the orientation's keys. */
    @Test
    public void dragMovesHouseWithinScreen() throws Exception {
        ImageView house = startHome(host);
        assertTrue(Host.windows().contains(house));
        drag(house, MotionEvent.ACTION_DOWN, 100, 100);
        drag(house, MotionEvent.ACTION_MOVE, 150, 80);
        assertEquals(50, ((WindowManager.LayoutParams) house.getLayoutParams()).x);
        drag(house, MotionEvent.ACTION_UP, 5000, -5000);
        assertEquals(300, prefs.getInt("house_last_x", 0));
        assertEquals(-580, prefs.getInt("house_last_y", 0));

        RuntimeEnvironment.setQualifiers("+land");
        house = startHome(host);
        drag(house, MotionEvent.ACTION_DOWN, 100, 100);
        drag(house, MotionEvent.ACTION_UP, 5000, 5000);
        assertEquals(580, prefs.getInt("house_last_x2", 0));
        assertEquals(300, prefs.getInt("house_last_y2", 0));
        assertEquals(300, prefs.getInt("house_last_x", 0));
        assertNull(menu());
    }

    /** A tap opens the menu of four items around a centre; a tap on the centre closes it. */
    @Test
    public void tapOpensMenuAndCentreClosesIt() throws Exception {
        ViewGroup menu = openMenu(startHome(host));
        assertNotNull(menu);
        assertEquals(5, menu.getChildCount());
        menu.getChildAt(4).performClick();
        assertNull(menu());
    }

    /** The first item brings the dog out of the house and clears go_home. */
    @Test
    public void outDoorBringsDogOut() throws Exception {
        ImageView house = startHome(host);
        openMenu(house).getChildAt(0).performClick();
        assertNotNull(glViewService.puppyView);
        assertTrue(Host.windows().contains(glViewService.puppyView));
        assertFalse(prefs.getBoolean("go_home", true));
        host.idle(100);
        assertFalse(Host.windows().contains(house));
        assertNull(menu());
    }

    /** The room, food and wc items open the room, the last two with a feed or a wc pending. */
    @Test
    public void roomFoodAndWcOpenRoom() throws Exception {
        ImageView house = startHome(host);
        for (int item = 1; item <= 3; item++) {
            openMenu(house).getChildAt(item).performClick();
            Intent started = shadowOf(host.app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(item == 2, MainActivity.isFeeding);
            assertEquals(item == 3, MainActivity.isWcPending);
            if (item == 1) assertFalse(prefs.getBoolean("go_home", true));
        }
    }
}
