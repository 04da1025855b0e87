/*
 * Opens MainActivity with three portions of food and one tissue preset, prints the title, both
 * counters, every item with its enabled state and the class of each overlay window, then draws the
 * window's decor view into a bitmap and writes it as a PNG. The checks come last, so the printout
 * and the picture are produced even when one of them fails.
 */
package joon.pat_puppy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the room as the launcher does and prints what it shows; also the README's start command,
 * which saves a picture of the room to target/room.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomTest {

    /**
     * Every item in the room, printed in this order; only the ball's enabled state is checked.
     */
    private static final int[] ITEMS = {R.id.image_cushion, R.id.image_ball, R.id.image_candy, R.id.image_umbrella,
            R.id.image_food, R.id.image_wc, R.id.image_wallet, R.id.image_dress, R.id.image_speaker, R.id.image_stand,
            R.id.image_shoes};

    @Test
    public void openRoom() throws Exception {
        Host host = new Host().grant();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("food_more", 3).putInt("tissue_more", 1).commit();
        MainActivity room = host.launch();

        String title = text(room, R.id.title);
        System.out.println("Room: " + title + ", food " + text(room, R.id.textView1) + ", tissues " + text(room, R.id.textView2));
        StringBuilder items = new StringBuilder("Items:");
        for (int id : ITEMS) {
            View v = room.findViewById(id);
            // substring(6) drops the six-character image_ prefix of each entry name, and a
            // disabled item gets (off).
            items.append(' ').append(room.getResources().getResourceEntryName(id).substring(6))
                    .append(v.isEnabled() ? "" : "(off)");
        }
        System.out.println(items);
        StringBuilder windows = new StringBuilder("Overlay windows:");
        for (View w : Host.windows()) windows.append(' ').append(w.getClass().getSimpleName());
        System.out.println(windows);

        // The bitmap takes the decor view's laid-out size; the target directory must already
        // exist, or FileOutputStream throws.
        View decor = room.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(picture));
        File png = new File("target/room.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());

        assertEquals("Puppy", title);
        assertEquals("3", text(room, R.id.textView1));
        assertEquals("1", text(room, R.id.textView2));
        assertTrue(room.findViewById(R.id.image_ball).isEnabled());
        assertTrue(host.running(glViewService.class));
        assertTrue(host.running(AppStickerService.class));
        assertNotNull(glViewService.puppyView);
        assertTrue(Host.windows().contains(glViewService.puppyView));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("run_main", false));
        assertFalse(room.isFinishing());
    }

    /**
     * Shared with RoomItemsTest; the id must name a TextView or the cast fails.
     */
    static String text(MainActivity room, int id) {
        return ((TextView) room.findViewById(id)).getText().toString();
    }
}
