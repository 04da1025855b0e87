package joon.pat_puppy;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The overlay's translucent GL surface, drawn on top, whose renderer is a DogRenderer. The room
 * speaks in pixel offsets from the screen centre and the renderer in world units: half the screen
 * height spans dogScale world units, on both axes.
 */
public class PuppySurfaceView extends GLSurfaceView {

    /** World units in half the screen height; glViewService sets it from the camera distance. */
    public static float dogScale = 150 * 0.41f;
    /** Set while the dog is being dragged; the house ignores touches meanwhile. */
    public static boolean isDragging = false;
    /** A view shown and hidden with the dog; this overlay needs none, so it stays null. */
    public static View shadowView;
    /** The live renderer, or null before the first dog. */
    static DogRenderer renderer;
    static int screenWidth, screenHeight;

    public PuppySurfaceView(Context context, int x, int y) {
        super(context);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        setEGLContextClientVersion(1);
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        renderer = new DogRenderer(context, toWorld(x), toWorld(y));
        setRenderer(renderer);
    }

    static int toWorld(int px) {
        return (int) (px * dogScale / (screenHeight / 2f));
    }

    /** The dog walks to the pixel offset (x, y) from the screen centre. */
    public static void moveDogTo(int x, int y) {
        if (renderer == null) return;
        renderer.targetX = toWorld(x);
        renderer.targetY = toWorld(y);
        renderer.updateTarget();
    }

    public static void showDog() {
        glViewService.showPuppyViews();
    }

    /** The dog goes home: its views hide and the house shows. */
    public static void hideDog() {
        glViewService.hidePuppyViews();
        glViewService.addHouseView();
    }

    /** Frees what the dog holds: its sounds. */
    public static void releaseDog() {
        DogRenderer.releaseSound();
    }
}
