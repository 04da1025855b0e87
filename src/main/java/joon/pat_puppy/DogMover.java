package joon.pat_puppy;

/**
 * Where the dog walks: to a pixel offset from the screen centre, on a wander step, back to its
 * cushion, or nowhere (the walk in progress ends where the dog stands).
 */
public class DogMover {

    /** World units of one wander step. */
    private static final int STEP = 20;

    public static void moveTo(int x, int y) {
        PuppySurfaceView.moveDogTo(x, y);
    }

    /** The next wander target: a step along a random heading, kept inside the visible area. */
    public static void nextMove() {
        DogRenderer renderer = PuppySurfaceView.renderer;
        if (renderer == null) return;
        double heading = Math.toRadians(DogRenderer.randomHeading());
        // updateTarget measures headings from +y (dx = sin, dy = cos); the screen keeps a 10% margin.
        float maxY = PuppySurfaceView.dogScale * 0.9f;
        float maxX = maxY * PuppySurfaceView.screenWidth / PuppySurfaceView.screenHeight;
        double x = DogRenderer.walker.currentX + STEP * Math.sin(heading);
        double y = DogRenderer.walker.currentY + STEP * Math.cos(heading);
        renderer.targetX = (int) Math.max(-maxX, Math.min(maxX, x));
        renderer.targetY = (int) Math.max(-maxY, Math.min(maxY, y));
        renderer.updateTarget();
    }

    public static void reset() {
        LineWalker walker = DogRenderer.walker;
        if (walker == null) return;
        walker.setTarget(walker.currentX, walker.currentY);
        walker.moving = false;
    }

    public static void resetPosition() {
        moveTo(MainActivity.cushionX, MainActivity.cushionY);
    }
}
