/*
 * Builds the dog renderer the way PuppySurfaceView builds it, with the texture chosen by the
 * kind_dog preference, and calls its surface and frame methods by hand against a proxy GL10 that
 * keeps only the last vertex array and the last triangle count. A Robolectric shadow of GLUtils
 * records the top-left pixel of each texture bitmap instead of uploading it. Tests set the
 * renderer's static animation fields through play, step frames 16 ms apart on the main looper
 * clock, and compare what was drawn with the model's per-frame parts.
 */
package joon.pat_puppy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The dog's renderer as PuppySurfaceView makes it, driven through a GL10 stand-in that records what it draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RendererTest.TextureSpy.class)
public class RendererTest {

    /** Notes the colour of the bitmap that becomes the texture. */
    @Implements(GLUtils.class)
    public static class TextureSpy {
        /**
         * Top-left pixel of the most recent bitmap passed to texImage2D; it is static, so it holds
         * whichever upload came last.
         */
        static int color;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            color = bitmap.getPixel(0, 0);
        }
    }

    private final Host host = new Host();
    private float[] drawn;
    private int drawnCount;

    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glVertexPointer")) {
                    // duplicate has its own position, so reading here leaves the renderer's buffer
                    // position as it was; only the floats from position to limit are copied.
                    FloatBuffer b = ((FloatBuffer) args[3]).duplicate();
                    drawn = new float[b.remaining()];
                    b.get(drawn);
                } else if (method.getName().equals("glDrawArrays") && (Integer) args[0] == GL10.GL_TRIANGLES) {
                    drawnCount = (Integer) args[2];
                }
                return null;
            });

    /**
     * The kind is written before the view is built because the texture depends on it, as
     * unknownKindFallsBackToDog1 shows with kind 7. The surface callbacks are then called directly
     * for a 720 by 1280 surface.
     */
    private DogRenderer surface(int kind) {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("kind_dog", kind).commit();
        new PuppySurfaceView(host.app, 0, 0);
        DogRenderer renderer = PuppySurfaceView.renderer;
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 720, 1280);
        return renderer;
    }

    /**
     * Each round moves the main looper clock 16 ms and then draws, so 60 rounds cover about 960 ms
     * of animation time.
     */
    private void frames(DogRenderer renderer, int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            renderer.onDrawFrame(gl);
        }
    }

    /**
     * With autoNext on, savedState is -1; otherwise it holds the chosen state. applyAnimState then
     * takes up animState.
     */
    private void play(int state, boolean autoNext) {
        DogRenderer.paused = false;
        DogRenderer.autoRepeat = false;
        DogRenderer.autoNext = autoNext;
        DogRenderer.savedState = autoNext ? -1 : state;
        DogRenderer.animState = state;
        DogRenderer.applyAnimState();
    }

    @Test
    public void drawsTheFrameItIsOnWithTheKindsTexture() {
        DogRenderer renderer = surface(3);
        assertEquals(0xFF505050, TextureSpy.color);
        assertEquals(541, renderer.modelData.parts.length);
        play(0, false);
        DogRenderer.savedState = -1;
        frames(renderer, 60);
        // State 0 runs frames 1 to 24 and then holds its last frame.
        assertEquals(renderer.modelData.parts[24].vertices.length / 3, drawnCount);
        assertArrayEquals(renderer.modelData.parts[24].vertices, drawn, 0f);
    }

    @Test
    public void itemAnimationLoopsAndAutoNextPicksFromItsTable() {
        DogRenderer renderer = surface(1);
        play(11, false);
        // Ten rounds of 13 frames, about two seconds in all, never leave state 11 and always land
        // on a part from 448 to 508, so the item animation loops inside its own range.
        for (int i = 0; i < 10; i++) {
            frames(renderer, 13);
            assertEquals(11, DogRenderer.animState);
            assertTrue(frameIn(renderer, 448, 509));
        }
        play(8, true);
        frames(renderer, 40);
        assertTrue(Arrays.asList(9, 10, 11, 13).contains(DogRenderer.animState));
    }

    @Test
    public void unknownKindFallsBackToDog1() {
        surface(7);
        assertEquals(0xFFC8A064, TextureSpy.color);
    }

    /**
     * Exact array match against each part from from up to, but not including, to.
     */
    private boolean frameIn(DogRenderer renderer, int from, int to) {
        for (int f = from; f < to; f++) {
            if (Arrays.equals(renderer.modelData.parts[f].vertices, drawn)) return true;
        }
        return false;
    }
}
