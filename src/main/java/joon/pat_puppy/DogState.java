package joon.pat_puppy;

/**
 * What the room asks of the dog, handed to DogRenderer's state machine by update(). To walk to an
 * item: motion 6, then the item's animation (itemType) loops; to stop: isStopped, motion 7, and
 * the dog wanders.
 */
public class DogState {

    public static boolean isStopped = false, isWaiting = false, isRunning = false, isItemAction = false;
    public static int itemType = -1, motion = 6;

    public static void update() {
        DogRenderer.paused = isStopped;
        DogRenderer.autoNext = isWaiting;
        DogRenderer.autoRepeat = isRunning;
        DogRenderer.resumePending = isItemAction;
        DogRenderer.savedState = itemType;
        DogRenderer.animState = motion;
        // The walker is static and made by the first DogRenderer.
        if (DogRenderer.walker != null) DogRenderer.applyAnimState();
    }
}
