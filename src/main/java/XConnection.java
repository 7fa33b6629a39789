/*
 * The game's readiness check. Midlet creates the one instance while its class loads; the game loop
 * starts only once that has happened.
 */
public class XConnection {

    private static boolean ready;

    public XConnection() {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }
}
