/*
 * Small static helpers shared by the script, sprite, map and battle code: two script bytes joined
 * into one unsigned value, a byte read as unsigned, clamping, the map's depth sort and the game's
 * one random source.
 */
import java.util.Random;

public final class Bytes {

    // The one random source of the game
    private static final Random random = new Random();

    /**
     * Joins two bytes, high byte first, into an unsigned value from 0 to 65535. Callers that need a
     * signed word cast the result to short.
     */
    public static int join(byte hi, byte lo) {
        return (hi & 0xFF) << 8 | lo & 0xFF;
    }

    /** Reads a byte as unsigned, 0 to 255. */
    public static short unsigned(byte b) {
        return (short) (b & 0xFF);
    }

    /** Returns value limited to the range min to max. */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Sorts the indices into Resources.sprites by the sprites' foot line posY, lowest first, so that
     * nearer sprites are drawn over farther ones. Equal rows keep their order. Sorts in place and
     * returns the array.
     */
    public static int[] reorder(int[] order) {
        for (int i = 1; i < order.length; i++) {
            int index = order[i];
            int j = i - 1;
            while (j >= 0 && Resources.sprites[order[j]].posY > Resources.sprites[index].posY) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = index;
        }
        return order;
    }

    /** Returns a random value from lo to hi, both included. */
    public static int randomBetween(int lo, int hi) {
        return hi > lo ? lo + random.nextInt(hi - lo + 1) : lo;
    }
}
