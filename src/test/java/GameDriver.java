import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the game for a test the way the start command does: MicroEmulator 2.0.4 loads the MIDlet
 * class "Midlet" through its own MIDlet class loader (so the game's classes and statics are new for
 * every start, and "x".getClass().getResourceAsStream(..) finds the shipped resources), on a
 * 240x320 device, without a window (java.awt.headless) and with RecordStores kept in memory.
 *
 * Keys go in through the device's input method by their MIDP key codes, as the emulator window
 * sends them (the constants below). A frame is one repaint that reached the screen; screen() is
 * the last one. get/set/call reach the static members of the game's classes through the class
 * loader that loaded them. The game has ended when its MIDlet is destroyed (notifyDestroyed):
 * hasEnded() turns true, MicroEmulator shows its own launcher and never calls System.exit.
 * Every start() is a new emulator with empty in-memory RecordStores; restart() keeps them.
 *
 * The readers and steps the tests share are here too: scene(), flag(..), the sprites and the
 * leader's position, money and items; the way to the title menu (reachTitleMenu), a new game
 * played up to free walking on stage 4 (newGame), the story played with the keys (playUntil,
 * playToWalking) and walking on the map (walkTo, walkUntil).
 *
 * <pre>
 * GameDriver game = GameDriver.start();
 * try {
 *     game.waitUntil(() -> ((Number) game.get("GameCanvas", "currentScene")).intValue() == 13, 20000);
 *     game.tap(GameDriver.FIRE);
 * } finally {
 *     game.close();
 * }
 * </pre>
 */
public final class GameDriver implements AutoCloseable {

    // MIDP key codes of MicroEmulator's default and resizable devices (ButtonDetaultDeviceKeyCodes).
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT1 = -6;
    public static final int SOFT2 = -7;
    public static final int STAR = 42;
    public static final int POUND = 35;
    public static final int NUM0 = 48;
    public static final int NUM1 = 49;
    public static final int NUM2 = 50;
    public static final int NUM3 = 51;
    public static final int NUM4 = 52;
    public static final int NUM5 = 53;
    public static final int NUM6 = 54;
    public static final int NUM7 = 55;
    public static final int NUM8 = 56;
    public static final int NUM9 = 57;

    public static final String MIDLET_CLASS = "Midlet";
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /** Milliseconds a wait gives each frame before it gives up (the game draws one per 50 ms). */
    private static final long FRAME_TIMEOUT = 1000;

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final Object lock = new Object();
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private final List<String> platformRequests = new ArrayList<String>();
    private Common emulator;
    private MIDlet midlet;
    private Set<Thread> threadsBefore;
    private long frames;
    private BufferedImage lastFrame;

    private GameDriver() {
    }

    /** Boots a new emulator (empty RecordStores) and starts a fresh game in it. */
    public static GameDriver start() {
        GameDriver driver = new GameDriver();
        driver.boot();
        driver.launch();
        return driver;
    }

    /** Ends the running game and starts a fresh one (new class loader, new statics); RecordStores stay. */
    public void restart() {
        stopGame();
        launch();
    }

    private void boot() {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                synchronized (lock) {
                    platformRequests.add(url);
                }
                return false;
            }
        };
        emulator = new Common(context);
        List<String> params = new ArrayList<String>(Arrays.asList(
                "--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT, MIDLET_CLASS));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        displayComponent.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                BufferedImage src = (BufferedImage) ((J2SEMutableImage) image).getImage();
                synchronized (lock) {
                    if (lastFrame == null) {
                        lastFrame = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                    }
                    java.awt.Graphics g = lastFrame.getGraphics();
                    g.drawImage(src, 0, 0, null);
                    g.dispose();
                    frames++;
                    lock.notifyAll();
                }
            }
        });
    }

    private void launch() {
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !MIDLET_CLASS.equals(midlet.getClass().getName())
                || !(midlet.getClass().getClassLoader() instanceof MIDletClassLoader)) {
            throw new IllegalStateException("MicroEmulator did not start " + MIDLET_CLASS + " (see its log)");
        }
    }

    // ---- keys ----

    /** Presses a key (MIDP key code), as the emulator window does on a key-down. */
    public void press(int keyCode) {
        J2SEButton button = button(keyCode);
        if (button != null) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button, '\0');
        } else {
            displayAccess().keyPressed(keyCode);
        }
    }

    /** Releases a key; like the emulator window, the release reaches the game 50 ms later. */
    public void release(int keyCode) {
        J2SEButton button = button(keyCode);
        if (button != null) {
            ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button, '\0');
        } else {
            displayAccess().keyReleased(keyCode);
        }
    }

    /** Presses a key, lets the game see it for two frames, releases it and waits three frames. */
    public void tap(int keyCode) {
        hold(keyCode, 2);
        waitFrames(3);
    }

    /** Presses a key, keeps it down for the given number of frames and releases it. */
    public void hold(int keyCode, int frameCount) {
        press(keyCode);
        waitFrames(frameCount);
        release(keyCode);
    }

    /** Taps the keys one after the other. */
    public void tapAll(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            tap(keyCodes[i]);
        }
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (b instanceof J2SEButton && ((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        return null;
    }

    private DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        if (access == null || access.getDisplayAccess() == null) {
            throw new IllegalStateException("the game has no display");
        }
        return access.getDisplayAccess();
    }

    // ---- time ----

    /** Frames drawn since the emulator booted. */
    public long frames() {
        synchronized (lock) {
            return frames;
        }
    }

    /** Waits until the game has drawn the given number of further frames, or has ended. */
    public void waitFrames(int count) {
        synchronized (lock) {
            long target = frames + count;
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT * (count + 1);
            while (frames < target && !hasEnded()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("the game drew " + (count - (target - frames)) + " of " + count
                            + " frames in time");
                }
                try {
                    lock.wait(Math.min(left, 50));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Polls the condition (every 10 ms) until it holds; fails the test after timeoutMillis. */
    public void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        if (!waitFor(condition, timeoutMillis)) {
            throw new AssertionError("condition not met within " + timeoutMillis + " ms");
        }
    }

    /** Like waitUntil, but tells whether the condition came true instead of failing. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            sleep(10);
        }
        return true;
    }

    // ---- the game's classes ----

    /** The class loader MicroEmulator loaded this game with. */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** A class of the game, as loaded (and initialised) by the game's own class loader. */
    public Class<?> gameClass(String name) {
        try {
            return Class.forName(name, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Value of a static field of a game class (arrays come back as the live array). */
    public Object get(String className, String fieldName) {
        try {
            return field(gameClass(className), fieldName).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a static field of a game class; numbers are converted to the field's type. */
    public void set(String className, String fieldName, Object value) {
        Field f = field(gameClass(className), fieldName);
        try {
            f.set(null, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of an instance field of an object of the game, e.g. field(get("Midlet", "gameScreen"), "sound"). */
    public Object field(Object target, String fieldName) {
        try {
            return field(target.getClass(), fieldName).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a game class by name and argument count; numbers are converted. */
    public Object call(String className, String methodName, Object... args) {
        return invoke(gameClass(className), null, methodName, args);
    }

    /** Calls an instance method on an object of the game. */
    public Object callOn(Object target, String methodName, Object... args) {
        return invoke(target.getClass(), target, methodName, args);
    }

    /** The number field as an int (byte, short, int, long, char or boolean 0/1). */
    public int getInt(String className, String fieldName) {
        Object v = get(className, fieldName);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof Character) {
            return ((Character) v).charValue();
        }
        return ((Number) v).intValue();
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + c.getName() + "." + name);
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                Class<?>[] types = m.getParameterTypes();
                if (!m.getName().equals(name) || types.length != args.length) {
                    continue;
                }
                Object[] converted = new Object[args.length];
                boolean fits = true;
                for (int i = 0; i < args.length && fits; i++) {
                    converted[i] = convert(args[i], types[i]);
                    fits = converted[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(converted[i]);
                }
                if (!fits) {
                    continue;
                }
                m.setAccessible(true);
                try {
                    return m.invoke(target, converted);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new IllegalStateException(cause);
                }
            }
        }
        throw new IllegalArgumentException("no method " + c.getName() + "." + name + " taking " + args.length
                + " matching arguments");
    }

    private static Object convert(Object value, Class<?> type) {
        if (!(value instanceof Number)) {
            return value;
        }
        Number n = (Number) value;
        Class<?> t = box(type);
        if (t == Byte.class) {
            return Byte.valueOf(n.byteValue());
        } else if (t == Short.class) {
            return Short.valueOf(n.shortValue());
        } else if (t == Integer.class) {
            return Integer.valueOf(n.intValue());
        } else if (t == Long.class) {
            return Long.valueOf(n.longValue());
        }
        return value;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == char.class) {
            return Character.class;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == float.class) {
            return Float.class;
        }
        return Double.class;
    }

    // ---- the screen ----

    /** A copy of the last frame the game drew (240x320, RGB), or null before the first frame. */
    public BufferedImage screen() {
        synchronized (lock) {
            if (lastFrame == null) {
                return null;
            }
            BufferedImage copy = new BufferedImage(lastFrame.getWidth(), lastFrame.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            lastFrame.copyData(copy.getRaster());
            return copy;
        }
    }

    /** The colour at (x, y) of the last frame, as 0xRRGGBB. */
    public int pixel(int x, int y) {
        synchronized (lock) {
            if (lastFrame == null) {
                throw new AssertionError("nothing drawn yet");
            }
            return lastFrame.getRGB(x, y) & 0xFFFFFF;
        }
    }

    /** URLs the game handed to platformRequest (the emulator opens none). */
    public List<String> platformRequests() {
        synchronized (lock) {
            return new ArrayList<String>(platformRequests);
        }
    }

    // ---- reading the game ----

    /**
     * The scene the game shows (GameCanvas.currentScene): 3 the music question, 4 the title, 6 the
     * prologue, 7 loading, 8 a battle, 9 a script on the map, 10 the map, 11 the status menu or shop.
     */
    public int scene() {
        return getInt("GameCanvas", "currentScene");
    }

    /** A flag of GameCanvas (a boolean or a number): true when it is not 0. */
    public boolean flag(String fieldName) {
        return getInt("GameCanvas", fieldName) != 0;
    }

    /** The sprite with that index on the current stage (Resources.sprites). */
    public Object sprite(int index) {
        return ((Object[]) get("Resources", "sprites"))[index];
    }

    /** The sprite of the party member in the slot (GameData.partyIds); slot 0 is the leader. */
    public Object member(int slot) {
        return sprite(((byte[]) get("GameData", "partyIds"))[slot]);
    }

    /** World x of the sprite's foot point (Sprite.posX). */
    public int x(Object sprite) {
        return ((Number) field(sprite, "posX")).intValue();
    }

    /** World y of the sprite's foot point (Sprite.posY). */
    public int y(Object sprite) {
        return ((Number) field(sprite, "posY")).intValue();
    }

    /** The animation the sprite plays (Sprite.animation). */
    public int animation(Object sprite) {
        return ((Number) field(sprite, "animation")).intValue();
    }

    /** World x of the leader. */
    public int heroX() {
        return x(member(0));
    }

    /** World y of the leader. */
    public int heroY() {
        return y(member(0));
    }

    /** World x of the camera's left edge. */
    public int cameraX() {
        return getInt("Layout", "cameraX");
    }

    /** World y of the camera's top edge. */
    public int cameraY() {
        return getInt("Layout", "cameraY");
    }

    /** The party's money (GameData.getGold). */
    public int money() {
        return ((Number) call("GameData", "getGold")).intValue();
    }

    /** Count of the item category*100+id in the inventory, 0 when it has no row. */
    public int itemCount(int code) {
        for (short[][] list : (short[][][]) get("GameData", "itemSlots")) {
            for (short[] row : list) {
                if (row[0] * 100 + row[1] == code) {
                    return row[2];
                }
            }
        }
        return 0;
    }

    /** True while the party may walk: the map (scene 10) with no transition running. */
    public boolean walking() {
        return scene() == 10 && !flag("transitionActive");
    }

    // ---- playing ----

    /** Waits for the frame after the next state change to reach the screen. */
    public void settle() {
        waitFrames(3);
    }

    /**
     * Lets the start-up (logo, splash) run to the music question and answers it with the key
     * (SOFT1 or FIRE yes, SOFT2 no); returns on the title picture (scene 4).
     */
    public void answerMusic(int key) {
        waitUntil(() -> scene() == 3, 30000);
        if (getInt("GameCanvas", "previousScene") != 1) {
            throw new AssertionError("the music question came after scene " + getInt("GameCanvas", "previousScene")
                    + ", not after the splash (1)");
        }
        tap(key);
        waitUntil(() -> scene() == 4, 20000);
    }

    /** Passes the title picture with the key once it takes one (after about 60 frames); returns on the drawn menu. */
    public void callUpMenu(int key) {
        waitUntil(() -> getInt("GameCanvas", "introTimer") > 62, 15000);
        tap(key);
        waitUntil(() -> !flag("introActive"), 5000);
        settle();
    }

    /**
     * From the start to the title menu, saying no to music. The cursor is on the menu's first row:
     * "new game", or "continue" when a save exists.
     */
    public void reachTitleMenu() {
        answerMusic(SOFT2);
        callUpMenu(FIRE);
    }

    /** A new game from the start: see newGame(Runnable), without a watcher. */
    public void newGame() {
        newGame(null);
    }

    /**
     * From the start to free walking on stage 4 at task level 1: the title menu, "new game", then
     * the opening played with the keys (playToWalking, which hands the watcher every round).
     */
    public void newGame(Runnable watcher) {
        reachTitleMenu();
        tap(FIRE); // the cursor is on "new game"
        playToWalking(watcher);
        if (getInt("GameCanvas", "stageId") != 4 || getInt("GameCanvas", "playerLevel") != 1) {
            throw new AssertionError("the new game walks on stage " + getInt("GameCanvas", "stageId")
                    + " at task level " + getInt("GameCanvas", "playerLevel") + ", not on stage 4 at level 1");
        }
    }

    /** Plays the story until the party walks freely: see playToWalking(Runnable), without a watcher. */
    public void playToWalking() {
        playToWalking(null);
    }

    /** Plays the story (playUntil) until the party walks freely (walking()); a battle on the way fails. */
    public void playToWalking(Runnable watcher) {
        playUntil(this::walking, () -> {
            if (scene() == 8) {
                throw new AssertionError("no battle on the way to free walking");
            }
            if (watcher != null) {
                watcher.run();
            }
        });
    }

    /** Plays the story until the goal holds: see playUntil(BooleanSupplier, Runnable), without a watcher. */
    public void playUntil(BooleanSupplier goal) {
        playUntil(goal, null);
    }

    /**
     * Plays the story as a player does: FIRE answers each dialogue line and pop-up, SOFT1 skips the
     * prologue (scene 6); returns once the goal has held for 8 frames in a row with nothing of that
     * on show. The watcher, when not null, sees every round first (e.g. to keep a frame). Fails
     * after two minutes.
     */
    public void playUntil(BooleanSupplier goal, Runnable watcher) {
        long deadline = System.currentTimeMillis() + 120000;
        for (int quiet = 0; quiet < 8; ) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the story did not get there in time (scene " + scene() + ")");
            }
            if (watcher != null) {
                watcher.run();
            }
            if (flag("dialogActive") || flag("rewardShown")) {
                tap(FIRE);
                quiet = 0;
            } else if (scene() == 6) {
                tap(SOFT1); // skip the prologue
                quiet = 0;
            } else {
                quiet = goal.getAsBoolean() ? quiet + 1 : 0;
                waitFrames(1);
            }
        }
    }

    /**
     * Walks the leader along one axis until he stands within the tolerance (in pixels) of the
     * target: a long hold while he is far, then single steps. Fails when the map gives way to
     * another scene, or after 40 tries.
     */
    public void walkTo(int target, boolean horizontal, int tolerance) {
        for (int i = 0; i < 40; i++) {
            int d = target - (horizontal ? heroX() : heroY());
            if (Math.abs(d) <= tolerance) {
                return;
            }
            int key = horizontal ? (d > 0 ? RIGHT : LEFT) : (d > 0 ? DOWN : UP);
            press(key);
            if (Math.abs(d) > 12) {
                waitFor(() -> Math.abs(target - (horizontal ? heroX() : heroY())) <= 8, 10000);
            } else {
                waitFrames(1);
            }
            release(key);
            settle();
            if (scene() != 10) {
                throw new AssertionError("still walking, but the game is in scene " + scene());
            }
        }
        throw new AssertionError("could not walk to " + target + ", at " + heroX() + "," + heroY());
    }

    /** Holds the key until the condition holds (fails after 20 s), then releases it and settles. */
    public void walkUntil(int key, BooleanSupplier condition) {
        boolean met;
        press(key);
        try {
            met = waitFor(condition, 20000);
        } finally {
            release(key);
        }
        settle();
        if (!met) {
            throw new AssertionError("key " + key + " did not reach its goal; hero at " + heroX() + "," + heroY());
        }
    }

    // ---- the end ----

    /** True once the game's MIDlet has been destroyed, e.g. after it called notifyDestroyed. */
    public boolean hasEnded() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /**
     * Waits for the game to end; fails the test if it is still running after timeoutMillis. Then
     * gives the game's own threads up to a second to finish what follows their notifyDestroyed.
     */
    public void waitForEnd(long timeoutMillis) {
        if (!waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return hasEnded();
            }
        }, timeoutMillis)) {
            throw new AssertionError("the game did not end within " + timeoutMillis + " ms");
        }
        long deadline = System.currentTimeMillis() + 1000;
        for (Thread t : gameThreads()) {
            try {
                t.join(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private List<Thread> gameThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && !threadsBefore.contains(t)) {
                threads.add(t);
            }
        }
        return threads;
    }

    /** Destroys the game, if it still runs, and stops the threads it started. */
    public void close() {
        stopGame();
    }

    @SuppressWarnings("deprecation")
    private void stopGame() {
        if (midlet == null) {
            return;
        }
        if (!hasEnded()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Throwable e) {
                // the game is stopped below either way
            }
        }
        // A MIDlet's loop usually runs until a flag of its own says stop; MicroEmulator only
        // interrupts such threads, so stop the ones this game started.
        for (Thread t : gameThreads()) {
            try {
                t.join(200);
                if (t.isAlive()) {
                    t.stop();
                    t.join(1000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        midlet = null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
