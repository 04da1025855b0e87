/*
 * Moves an integer point toward a target in straight-line steps, using an error term in the manner
 * of Bresenham's line algorithm. A caller sets the target, calls begin to fix the deltas and raise
 * moving, then calls update on each tick. update snaps the point to the target once it is within
 * stepLimit on both axes, and otherwise advances up to stepLimit units along the major axis. The
 * methods act on the walker passed in, which may be this object or another, and begin and prepare
 * copy this object's stepLimit into it.
 */
package joon.pat_puppy;

public class LineWalker {

    public int targetX;
    public int currentX = 0;
    public int targetY;
    public int currentY = 0;
    /**
     * The number of major-axis unit moves per update, and also the snapping tolerance on each
     * axis.
     */
    public int stepLimit = 1;

    public int deltaX;
    public int deltaY;
    public int error;
    /**
     * A boxed Boolean that is null until begin runs, so update must not be called before begin or
     * unboxing it fails.
     */
    public Boolean moving;

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    int abs(int value) {
        if (value >= 0)
            return value;
        return -value;
    }

    public void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    void update(LineWalker walker) {
        if (walker.moving) {
            // Worked example: with target (10,0), current (8,0) and stepLimit 2, 8 lies within
            // 8..12 and 0 within -2..2, so the point snaps to (10,0) and moving turns false.
            if (walker.targetX - walker.stepLimit <= walker.currentX && walker.currentX <= walker.targetX + walker.stepLimit &&
                    walker.targetY - walker.stepLimit <= walker.currentY && walker.currentY <= walker.targetY + walker.stepLimit) {
                walker.currentX = walker.targetX;
                walker.currentY = walker.targetY;
                walker.moving = false;
            } else {
                step(walker);
            }
        }
    }

    // Bresenham-style stepping toward the target, one branch per quadrant of the delta
    void step(LineWalker walker) {

        // The deltas are fixed at begin, so each call continues the same line from the starting
        // point. A zero delta goes to the first branch whose signs fit: deltaX 0 with deltaY 5
        // runs this branch along Y. Worked example: with deltaX 4, deltaY 2 and error 0, x goes to
        // 1 (error 2, not above 4/2), then x to 2 and y to 1 (error 0), then x to 3 (error 2),
        // then x to 4 and y to 2, reaching (4,2).
        if (walker.deltaX >= 0 && walker.deltaY >= 0) {

            for (int i = 0; i < walker.stepLimit; i++) {
                // Ties go to the Y-major branch. With equal deltas, such as 3 and 3, the error
                // test passes every time, so both axes move on each unit and the point follows a
                // clean diagonal.
                if (abs(walker.deltaX) > abs(walker.deltaY)) {
                    walker.currentX++;
                    if (walker.error + walker.deltaY > walker.deltaX / 2) {
                        walker.currentY++;
                        walker.error = walker.error + walker.deltaY - walker.deltaX;

                    } else
                        walker.error = walker.error + walker.deltaY;

                } else {
                    walker.currentY++;
                    if (walker.error + walker.deltaX > walker.deltaY / 2) {
                        walker.currentX++;
                        walker.error = walker.error + walker.deltaX - walker.deltaY;

                    } else
                        walker.error = walker.error + walker.deltaX;

                }
            }
        } else if
                (walker.deltaX <= 0 && walker.deltaY <= 0) {

            for (int i = 0; i < walker.stepLimit; i++) {
                if (abs(walker.deltaX) > abs(walker.deltaY)) {
                    walker.currentX--;
                    if (walker.error - walker.deltaY > -walker.deltaX / 2) {
                        walker.currentY--;
                        walker.error = walker.error - walker.deltaY + walker.deltaX;

                    } else
                        walker.error = walker.error - walker.deltaY;

                } else {
                    walker.currentY--;
                    if (walker.error - walker.deltaX > -walker.deltaY / 2) {
                        walker.currentX--;
                        walker.error = walker.error - walker.deltaX + walker.deltaY;

                    } else
                        walker.error = walker.error - walker.deltaX;

                }
            }

        } else if
                (walker.deltaX >= 0 && walker.deltaY <= 0) {

            for (int i = 0; i < walker.stepLimit; i++) {
                if (abs(walker.deltaX) > abs(walker.deltaY)) {
                    walker.currentX++;
                    if (walker.error - walker.deltaY > walker.deltaX / 2) {

                        walker.currentY--;
                        walker.error = walker.error - walker.deltaY - walker.deltaX;

                    } else
                        walker.error = walker.error - walker.deltaY;

                } else {
                    walker.currentY--;
                    if (walker.error + walker.deltaX > -walker.deltaY / 2) {
                        walker.currentX++;
                        walker.error = walker.error + walker.deltaX + walker.deltaY;

                    } else
                        walker.error = walker.error + walker.deltaX;

                }
            }

        } else if
                (walker.deltaX <= 0 && walker.deltaY >= 0) {

            for (int i = 0; i < walker.stepLimit; i++) {
                if (abs(walker.deltaX) > abs(walker.deltaY)) {
                    walker.currentX--;
                    if (walker.error + walker.deltaY > -walker.deltaX / 2) {

                        walker.currentY++;
                        walker.error = walker.error + walker.deltaY + walker.deltaX;

                    } else
                        walker.error = walker.error + walker.deltaY;

                } else {
                    walker.currentY++;
                    if (walker.error - walker.deltaX > walker.deltaY / 2) {
                        walker.currentX--;
                        walker.error = walker.error - walker.deltaX - walker.deltaY;

                    } else
                        walker.error = walker.error - walker.deltaX;

                }
            }

        }


    }

    /**
     * Starts a move: recomputes the deltas from the current point, clears the error and sets
     * moving to true.
     */
    public void begin(LineWalker walker) {
        walker.deltaX = walker.targetX - walker.currentX;
        walker.deltaY = walker.targetY - walker.currentY;
        walker.error = 0;
        walker.stepLimit = this.stepLimit;
        walker.moving = true;
    }

    /**
     * Same setup as begin but leaves moving untouched, so this call neither starts nor stops the
     * walk.
     */
    public void prepare(LineWalker walker) {
        walker.deltaX = walker.targetX - walker.currentX;
        walker.deltaY = walker.targetY - walker.currentY;
        walker.error = 0;
        walker.stepLimit = this.stepLimit;
    }

}
