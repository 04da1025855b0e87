package joon.pat_puppy;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room's items, each driven as a person drives it, with the dog's frames drawn. */
@RunWith(RobolectricTestRunner.class)
public class RoomItemsTest {

    private final Host host = new Host().grant();

    static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
    }

    @Test
    public void cushionCallsTheDog() {
        MainActivity room = host.launch();
        host.frames(5);
        View cushion = room.findViewById(R.id.image_cushion);
        touch(cushion, MotionEvent.ACTION_DOWN);
        touch(cushion, MotionEvent.ACTION_UP);
        assertEquals(PuppySurfaceView.toWorld(MainActivity.cushionX), PuppySurfaceView.renderer.targetX);
        assertEquals(PuppySurfaceView.toWorld(MainActivity.cushionY), PuppySurfaceView.renderer.targetY);
        host.frames(400);
        assertEquals(PuppySurfaceView.renderer.targetX, DogRenderer.state.currentX);
        System.out.println("cushion " + MainActivity.cushionX + "," + MainActivity.cushionY + " walker " + DogRenderer.state.currentX + "," + DogRenderer.state.currentY + " anim " + DogRenderer.animState);
    }
}
