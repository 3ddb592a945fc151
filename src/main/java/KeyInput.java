/**
 * Tracks keys as bit masks, one bit for each code that keyToMask knows: 50 and 1 both give 1, 53
 * and 5 give 16384, and an unknown code gives 0. Each update takes the next value from a six-slot
 * ring queue as the held set, or repeats lastKey once the head meets the tail. Newly pressed bits
 * are those held now but not on the previous update, so a key kept down counts as pressed only on
 * its first update. A new press equal to the last one fewer than 6 updates later is reported by
 * isDoubleTapped for one update and clears lastPressed, so a third tap starts a new pair.
 * isPressed(0) is true exactly when nothing was newly pressed, and reset clears all of this state,
 * including the queue.
 */
public final class KeyInput {

    private static int keysHeld;

    private static int keysPressed;

    private static int keysDoubled;

    private static int lastPressed;

    private static int framesSincePress;
    public static int lastKey;

    private static int[] keyQueue = new int[6];

    private static int queueTail;

    private static int queueHead;

    public static final void reset() {
        keysHeld = 0;
        keysPressed = 0;
        keysDoubled = 0;
        lastPressed = 0;
        framesSincePress = 0;
        lastKey = 0;
        int idx = 0;
        while (idx < 6) {
            keyQueue[idx] = 0;
            idx++;
        }
        queueHead = 0;
        queueTail = 0;
    }

    private static int pollKey() {
        if (queueTail == queueHead) {
            return lastKey;
        }
        int key = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return key;
    }

    public static final void update() {
        int pressed = pollKey();
        keysPressed = ~keysHeld & pressed;
        keysHeld = pressed;
        framesSincePress++;
        if (keysPressed != 0) {
            if (lastPressed != 0 && framesSincePress < 6 && lastPressed == keysPressed) {
                keysDoubled = keysPressed;
                lastPressed = 0;
                return;
            }
            framesSincePress = 0;
            keysDoubled = 0;
            lastPressed = keysPressed;
            return;
        }
        if (keysDoubled != 0) {
            keysDoubled = 0;
        }
    }

    public static final boolean isHeld(int key) {
        if ((keysHeld & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isAnyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isDoubleTapped(int key) {
        if ((keysDoubled & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed(int key) {
        if (key == 0 && keysPressed == 0) {
            return true;
        }
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }

    public static final int keyToMask(int key) {
        switch (key) {
            case 5:
            case 53:
                return 16384;
            case -1:
                return 32768;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 49:
                return 32;
            case 51:
                return 64;
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 48:
                return 16;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
        }
        return 0;
    }
}
