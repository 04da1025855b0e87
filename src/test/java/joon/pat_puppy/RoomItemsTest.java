/*
 * Drives the room's items with touch and click events on MainActivity's views and checks the dog's
 * response through the static state of DogRenderer, its walker and PuppySurfaceView. Positions are
 * compared in world units: a view's screen rectangle is moved to a screen-centred origin and
 * converted with toWorld, then tested against the walker's current point or the renderer's target.
 * Time is moved through Host, by frames for walking and by idle for the room's delayed actions, so
 * waits such as 5 s for eating or 4 s for the wc are checked to the millisecond.
 */
package joon.pat_puppy;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The room's items, each driven as a person drives it, with the dog's frames drawn. */
@RunWith(RobolectricTestRunner.class)
public class RoomItemsTest {

    /**
     * Items whose enabled state must follow use_puppy; the wallet, speaker, stand and shoes are
     * not among them.
     */
    private static final int[] PLAYTHINGS = {R.id.image_cushion, R.id.image_ball, R.id.image_candy,
            R.id.image_umbrella, R.id.image_food, R.id.image_wc, R.id.image_dress};

    private final Host host = new Host().grant();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /**
     * Down time and event time are equal and the point is (1, 1) in the view; the tests vary only
     * the action.
     */
    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    /** Whether the world point (x, y) lies over v, to within a unit. */
    private static boolean over(View v, int x, int y) {
        // The view's screen corner is shifted so the screen centre is zero: with a 720-pixel-wide
        // screen a view at x 410 becomes 50 before toWorld. Both edges are converted, and one
        // world unit of slack is allowed on each side.
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        at[0] -= PuppySurfaceView.screenWidth / 2;
        at[1] -= PuppySurfaceView.screenHeight / 2;
        return PuppySurfaceView.toWorld(at[0]) - 1 <= x && x <= PuppySurfaceView.toWorld(at[0] + v.getWidth()) + 1
                && PuppySurfaceView.toWorld(at[1]) - 1 <= y && y <= PuppySurfaceView.toWorld(at[1] + v.getHeight()) + 1;
    }

    private static boolean dogOver(View v) {
        return over(v, DogRenderer.walker.currentX, DogRenderer.walker.currentY);
    }

    /**
     * Checks where the dog is heading rather than where it stands, so a test can see the
     * destination before any frame is drawn.
     */
    private static boolean targetOver(View v) {
        return over(v, PuppySurfaceView.renderer.targetX, PuppySurfaceView.renderer.targetY);
    }

    /**
     * Only a key-down is sent; the result says whether the room consumed it.
     */
    private static boolean back(MainActivity room) {
        return room.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static int drawable(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /** The cushion calls the dog back from where it played. */
    @Test
    public void cushionCallsTheDog() {
        MainActivity room = host.launch();
        View ball = room.findViewById(R.id.image_ball), cushion = room.findViewById(R.id.image_cushion);
        // Holding the ball for 200 frames first draws the dog away, so the cushion check starts
        // from a dog not already on it.
        touch(ball, ACTION_DOWN);
        host.frames(200);
        touch(ball, ACTION_UP);
        assertFalse(dogOver(cushion));
        touch(cushion, ACTION_DOWN);
        touch(cushion, ACTION_UP);
        // The target is set at release, before any frame, to the cushion's screen position
        // converted to world units.
        assertEquals(PuppySurfaceView.toWorld(MainActivity.cushionX), PuppySurfaceView.renderer.targetX);
        assertEquals(PuppySurfaceView.toWorld(MainActivity.cushionY), PuppySurfaceView.renderer.targetY);
        host.frames(200);
        assertTrue(dogOver(cushion));
    }

    /** Ball, candy, umbrella held: the dog walks there and plays (17, 11, 5); let go, it wanders. */
    @Test
    public void heldItemsCallTheDogToPlay() {
        MainActivity room = host.launch();
        // Each row pairs an item with the animation state expected while it is held.
        int[][] items = {{R.id.image_ball, 17}, {R.id.image_candy, 11}, {R.id.image_umbrella, 5}};
        for (int[] item : items) {
            View v = room.findViewById(item[0]);
            touch(v, ACTION_DOWN);
            host.frames(200);
            // The item's resource name is the failure message, so a failure says which of the
            // three items broke.
            assertTrue(room.getResources().getResourceEntryName(item[0]), dogOver(v));
            assertEquals(item[1], DogRenderer.animState);
            touch(v, ACTION_UP);
            // The spot at release is kept; five frames later the dog is in state 7 and aiming
            // elsewhere, so it has chosen a new place to wander.
            int x = DogRenderer.walker.currentX, y = DogRenderer.walker.currentY;
            host.frames(5);
            assertEquals(7, DogRenderer.animState);
            assertTrue(PuppySurfaceView.renderer.targetX != x || PuppySurfaceView.renderer.targetY != y);
        }
    }

    /** Shoes pressed send the dog toward them; let go, the room closes and the dog stays out. */
    @Test
    public void shoesLeaveTheRoomWithTheDogOut() {
        MainActivity room = host.launch();
        View shoes = room.findViewById(R.id.image_shoes);
        touch(shoes, ACTION_DOWN);
        // Pressing alone sets the target over the shoes; no frame is drawn before the check.
        assertTrue(targetOver(shoes));
        touch(shoes, ACTION_UP);
        assertLeftWithDogOut(room);
    }

    /** Food left: a portion is eaten 5 s after the release; none: the dog heads for the wallet at 2 s. */
    @Test
    public void foodIsEatenOrTheDogGoesForTheWallet() {
        prefs.edit().putInt("food_more", 1).commit();
        MainActivity room = host.launch();
        View food = room.findViewById(R.id.image_food), wallet = room.findViewById(R.id.image_wallet);
        assertEquals(R.drawable.food, drawable(food));
        touch(food, ACTION_DOWN);
        touch(food, ACTION_UP);
        // One millisecond before 5 s the portion is still there; the next millisecond eats it and
        // stamps food_time with that exact moment.
        host.idle(4999);
        assertEquals(1, prefs.getInt("food_more", 0));
        host.idle(1);
        assertEquals(0, prefs.getInt("food_more", 1));
        assertEquals(Host.now(), prefs.getLong("food_time", 0));
        assertEquals("0", RoomTest.text(room, R.id.textView1));
        assertEquals(R.drawable.food2, drawable(food));

        touch(food, ACTION_DOWN);
        touch(food, ACTION_UP);
        // With none left, the same press sends the target to the wallet at exactly 2 s, not a
        // millisecond sooner.
        host.idle(1999);
        assertFalse(targetOver(wallet));
        host.idle(1);
        assertTrue(targetOver(wallet));
    }

    /** The wc locks the room: the dog's view goes on arrival and is back there 4 s on, unlocked. */
    @Test
    public void wcLocksTheRoomUntilTheDogIsBack() {
        MainActivity room = host.launch();
        View wc = room.findViewById(R.id.image_wc);
        // The start is taken before the walk because the 150 frames already spend time; the idle
        // below makes up the rest to 3999 ms after the release.
        long start = Host.now();
        touch(wc, ACTION_DOWN);
        touch(wc, ACTION_UP);
        host.frames(150);
        assertTrue(dogOver(wc));
        // While the dog is in the wc its overlay view is gone, and the back key is neither
        // consumed nor finishes the room.
        assertNull(glViewService.puppyView);
        assertFalse(back(room) || room.isFinishing());
        host.idle(3999 - (Host.now() - start));
        assertTrue(MainActivity.isInputLocked);
        host.idle(1);
        assertFalse(MainActivity.isInputLocked);
        assertTrue(Host.windows().contains(glViewService.puppyView));
        assertTrue(dogOver(wc));
        // Unlocking also resets wc_time to the unlock moment.
        assertEquals(Host.now(), prefs.getLong("wc_time", 0));
    }

    /** The back key leaves the room; the dog stays out. */
    @Test
    public void backLeavesTheRoomWithTheDogOut() {
        MainActivity room = host.launch();
        assertTrue(back(room));
        assertLeftWithDogOut(room);
    }

    private void assertLeftWithDogOut(MainActivity room) {
        // Pumping first lets the finish reach destroy before the checks.
        host.pump();
        assertTrue(room.isDestroyed());
        assertTrue(host.running(glViewService.class));
        assertTrue(Host.windows().contains(glViewService.puppyView));
        assertEquals(View.VISIBLE, glViewService.puppyView.getVisibility());
        assertFalse(prefs.getBoolean("run_main", true));
    }

    /** The stand puts the dog away or brings it back on OK; Cancel keeps the setting. */
    @Test
    public void standPutsAwayAndBringsBack() {
        MainActivity room = host.launch();
        // The setting starts on, so the first question is not_use_puppy: Cancel keeps it on, OK
        // turns it off, the question then becomes use_puppy, Cancel keeps it off, and OK turns it
        // back on.
        stand(room, R.string.not_use_puppy, AlertDialog.BUTTON_NEGATIVE, true);
        stand(room, R.string.not_use_puppy, AlertDialog.BUTTON_POSITIVE, false);
        stand(room, R.string.use_puppy, AlertDialog.BUTTON_NEGATIVE, false);
        stand(room, R.string.use_puppy, AlertDialog.BUTTON_POSITIVE, true);
    }

    /** Presses the stand, checks its question, clicks button, and checks the dog is then on or off. */
    private void stand(MainActivity room, int question, int button, boolean on) {
        View stand = room.findViewById(R.id.image_stand);
        touch(stand, ACTION_DOWN);
        touch(stand, ACTION_UP);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(room.getString(question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.pump();
        // Every effect follows the one flag: the preference, each plaything's enabled state, the
        // ball's full opacity, both services and a visible dog view.
        assertEquals(on, prefs.getBoolean("use_puppy", true));
        for (int id : PLAYTHINGS) assertEquals(on, room.findViewById(id).isEnabled());
        assertEquals(on, room.findViewById(R.id.image_ball).getAlpha() == 1f);
        assertEquals(on, host.running(glViewService.class));
        assertEquals(on, host.running(AppStickerService.class));
        assertEquals(on, glViewService.puppyView != null && glViewService.puppyView.getVisibility() == View.VISIBLE);
    }

    /** The speaker switches the sound pref and its icon, both ways. */
    @Test
    public void speakerToggles() {
        MainActivity room = host.launch();
        View speaker = room.findViewById(R.id.image_speaker);
        // The speaker answers performClick rather than a touch; starting from on, one click turns
        // sound off and the next brings it back.
        speaker.performClick();
        assertFalse(prefs.getBoolean("speaker", true));
        assertEquals(R.drawable.no_speaker, drawable(speaker));
        speaker.performClick();
        assertTrue(prefs.getBoolean("speaker", false));
        assertEquals(R.drawable.speaker, drawable(speaker));
    }
}
