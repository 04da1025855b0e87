package joon.pat_puppy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room's hunger check: the dog eats when food comes due, at once or at the moment held for it. */
@RunWith(RobolectricTestRunner.class)
public class HungerTest {

    private static final long HOUR = 3600_000L;

    private final Host host = new Host().grant();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

    /** Opens the room over the running overlay, with two portions left and the last eaten ago ms before now. */
    private MainActivity openFedAgo(long ago) {
        prefs.edit().putBoolean("app_first", false).putInt("food_more", 2).putLong("food_time", Host.now() - ago).commit();
        host.app.startService(new Intent(host.app, AppStickerService.class));
        host.pump();
        return host.launch();
    }

    /** Food not yet due is not eaten, but at the due moment the dog walks to the food and eats a portion. */
    @Test
    public void dueMomentSendsDogToFood() {
        openFedAgo(12 * HOUR - 60_000);
        host.idle(59_000);
        assertEquals(-1, DogState.itemType);
        host.idle(1_300);
        assertEquals(1, DogState.itemType);
        assertEquals(2, prefs.getInt("food_more", -1));
        host.idle(5_000);
        assertEquals(1, prefs.getInt("food_more", -1));
        assertEquals(Host.now(), prefs.getLong("food_time", 0), 1_000);
    }

    /** Closing the room cancels its held check: nothing stays queued for the due moment, which passes with no walk or meal. */
    @Test
    public void closedRoomHoldsNoHungerCheck() {
        openFedAgo(12 * HOUR - 60_000).finish();
        host.pump();
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 30_000);
        host.idle(120_000);
        assertEquals(-1, DogState.itemType);
        assertEquals(2, prefs.getInt("food_more", -1));
    }

    /** A dog already due eats on opening; with no food left it goes to the wallet instead. */
    @Test
    public void dueDogEatsAtOnceOrGoesToWallet() {
        openFedAgo(13 * HOUR);
        host.idle(300);
        assertEquals(1, DogState.itemType);
        host.idle(5_000);
        assertEquals(1, prefs.getInt("food_more", -1));

        host.room().finish();
        host.pump();
        prefs.edit().putInt("food_more", 0).putLong("food_time", Host.now() - 13 * HOUR).commit();
        host.launch();
        host.idle(2_300);
        assertEquals(5, DogState.itemType);
    }
}
