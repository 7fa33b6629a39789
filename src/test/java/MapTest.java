import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A new game on stage 4 (/work/gen/res-stage/STAGE.md) and the map jobs: loading screen, stage
 * banner, walking, walls, camera, the task hint (key 0), the kite (key 9), depth order and the
 * followers. Every test starts a new game from the title menu and plays the opening with the keys.
 */
public class MapTest {

    // Stage 4: start point, the Elder (sprite 3) south of it, the walls it is measured against.
    private static final int START_X = 200;
    private static final int START_Y = 200;
    private static final int ELDER = 3;
    private static final int WALL_ABOVE_Y = 184;
    private static final int WALL_LEFT_X = 168;
    private static final int MAX_CAMERA_X = 384 - 240 - 1;

    // lastDirection values and colours of the placeholder art (gen.py).
    private static final int DIR_RIGHT = 3;
    private static final int FLOOR = 0x468C46;
    private static final int WALL = 0x6E6E6E;
    private static final int HERO0 = 0x3C5AC8;
    private static final int HERO1 = 0x3CA03C;
    private static final int ELDER_LOOK = 0x8C3CA0;
    private static final int KITE = 0xF0F0F0;
    private static final int BOX_EDGE = 0x33787A; // HudPainter.drawCornerBox outer line

    private GameDriver game;
    private BufferedImage loadingScreen;
    private String loadingTip;
    private BufferedImage bannerScreen;

    @Before
    public void start() {
        game = GameDriver.start();
    }

    @After
    public void stop() {
        game.close();
    }

    // ---- reading the game ----

    private int num(String cls, String field) {
        return game.getInt(cls, field);
    }

    private int scene() {
        return num("GameCanvas", "currentScene");
    }

    private boolean flag(String field) {
        return num("GameCanvas", field) != 0;
    }

    private Object sprite(int index) {
        return ((Object[]) game.get("Resources", "sprites"))[index];
    }

    private Object member(int slot) {
        return sprite(((byte[]) game.get("GameData", "partyIds"))[slot]);
    }

    private int x(Object sprite) {
        return ((Number) game.field(sprite, "posX")).intValue();
    }

    private int y(Object sprite) {
        return ((Number) game.field(sprite, "posY")).intValue();
    }

    private boolean shown(Object sprite) {
        return (Boolean) game.field(sprite, "visible") && !(Boolean) game.field(sprite, "inactive");
    }

    private int heroX() {
        return x(member(0));
    }

    private int heroY() {
        return y(member(0));
    }

    private int animation() {
        return ((Number) game.field(member(0), "animation")).intValue();
    }

    private int cameraX() {
        return num("Layout", "cameraX");
    }

    private int cameraY() {
        return num("Layout", "cameraY");
    }

    private Object kite() {
        return game.get("Resources", "flyer");
    }

    private boolean flying() {
        return flag("useSaveSlotMode");
    }

    /** Colour on screen at a world point of the map. */
    private int worldPixel(int wx, int wy) {
        return game.pixel(wx - cameraX(), wy - cameraY());
    }

    /** Where the sprite stands in the draw order. */
    private int depth(int spriteIndex) {
        int[] order = (int[]) game.get("Resources", "drawOrder");
        for (int i = 0; i < order.length; i++) {
            if (order[i] == spriteIndex) {
                return i;
            }
        }
        throw new AssertionError("sprite " + spriteIndex + " is not drawn");
    }

    // Text is drawn smoothed, so its pixels are told by hue: white, red (0xFF0000) or gold (0xFAD989).
    private static final int WHITE_TEXT = 0;
    private static final int RED_TEXT = 1;
    private static final int GOLD_TEXT = 2;

    private boolean hasText(BufferedImage image, int kind, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int c = image.getRGB(x, y);
                int r = c >> 16 & 0xFF;
                int g = c >> 8 & 0xFF;
                int b = c & 0xFF;
                if (kind == WHITE_TEXT ? r > 0xC0 && g > 0xC0 && b > 0xC0
                        : kind == RED_TEXT ? r > 0xC0 && g < 0x40 && b < 0x40
                        : r > 0xA0 && r - b > 0x40 && g - b > 0x20) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- driving ----

    private void settle() {
        game.waitFrames(3);
    }

    private void until(BooleanSupplier condition) {
        game.waitUntil(condition, 20000);
    }

    /**
     * Start-up, music off, title menu, new game; then answers the opening's dialogs and pop-ups
     * and skips the prologue until the party walks. On the way it keeps a frame of the loading
     * screen (scene 7 showing its percentage) and the tip it shows, and a frame of the map while
     * the stage banner is up.
     */
    private void newGame() {
        until(() -> scene() == 3);
        game.tap(GameDriver.SOFT2);
        until(() -> scene() == 4);
        game.waitUntil(() -> num("GameCanvas", "introTimer") > 62, 15000);
        game.tap(GameDriver.FIRE);
        until(() -> !flag("introActive"));
        settle();
        game.tap(GameDriver.FIRE); // the cursor is on "new game"
        long deadline = System.currentTimeMillis() + 90000;
        int quiet = 0;
        while (quiet < 8) {
            assertTrue("free walking reached in time (scene " + scene() + ")", System.currentTimeMillis() < deadline);
            if (scene() == 7 && loadingScreen == null && num("GameCanvas", "titleState") == -1
                    && num("GameCanvas", "sceneTimer") >= 5) {
                String tip = (String) game.get("GameCanvas", "hintText");
                game.waitFrames(1);
                BufferedImage frame = game.screen();
                if (scene() == 7) {
                    loadingScreen = frame;
                    loadingTip = tip;
                }
            } else if ((scene() == 9 || scene() == 10) && bannerScreen == null && !flag("transitionActive")
                    && num("GameCanvas", "titleState") == -1 && num("GameCanvas", "transitionStep") < 40) {
                game.waitFrames(1);
                BufferedImage frame = game.screen();
                if (scene() == 9 || scene() == 10) {
                    bannerScreen = frame;
                }
            } else if (flag("dialogActive") || flag("rewardShown")) {
                game.tap(GameDriver.FIRE);
                quiet = 0;
            } else if (scene() == 6) {
                game.tap(GameDriver.SOFT1); // skip the prologue
                quiet = 0;
            } else {
                quiet = scene() == 10 && !flag("transitionActive") ? quiet + 1 : 0;
                game.waitFrames(1);
            }
        }
        assertEquals(4, num("GameCanvas", "playerSkill"));
        assertEquals(1, num("GameCanvas", "playerLevel"));
    }

    /** Answers dialogs and pop-ups until the party walks again. */
    private void playToWalking() {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        while (quiet < 8) {
            assertTrue("free walking reached in time (scene " + scene() + ")", System.currentTimeMillis() < deadline);
            if (flag("dialogActive") || flag("rewardShown")) {
                game.tap(GameDriver.FIRE);
                quiet = 0;
            } else {
                quiet = scene() == 10 && !flag("transitionActive") ? quiet + 1 : 0;
                game.waitFrames(1);
            }
        }
    }

    /** Holds the key until the condition holds (fails after 10 s), then releases it. */
    private void holdUntil(int key, BooleanSupplier condition) {
        game.press(key);
        boolean met = game.waitFor(condition, 10000);
        game.release(key);
        settle();
        assertTrue("key " + key + " reached its goal; hero at " + heroX() + "," + heroY(), met);
    }

    /** Holds the key until the sprite (leader or kite) stays put for 4 frames: something is in the way. */
    private void holdToStop(int key, Object mover) {
        game.press(key);
        int[] last = {x(mover), y(mover), -1};
        game.waitUntil(() -> {
            game.waitFrames(1);
            boolean still = x(mover) == last[0] && y(mover) == last[1];
            last[0] = x(mover);
            last[1] = y(mover);
            last[2] = still ? last[2] + 1 : 0;
            return last[2] >= 4;
        }, 10000);
        game.release(key);
        settle();
    }

    /** Walks along one axis to the exact coordinate: a long hold, then single steps. */
    private void walkTo(int target, boolean horizontal) {
        for (int i = 0; i < 40; i++) {
            int d = target - (horizontal ? heroX() : heroY());
            if (d == 0) {
                return;
            }
            int key = horizontal ? (d > 0 ? GameDriver.RIGHT : GameDriver.LEFT) : (d > 0 ? GameDriver.DOWN : GameDriver.UP);
            game.press(key);
            if (Math.abs(d) > 12) {
                game.waitFor(() -> Math.abs(target - (horizontal ? heroX() : heroY())) <= 8, 10000);
            } else {
                game.waitFrames(1);
            }
            game.release(key);
            settle();
            assertEquals("still walking", 10, scene());
        }
        throw new AssertionError("could not walk to " + target + ", at " + heroX() + "," + heroY());
    }

    /**
     * Presses the key and holds it until the leader moves. True when, before he moved, he was
     * seen already turned to the direction (read before the position, so a frame that turned and
     * moved at once never counts). A frame can slip by unseen on a slow machine, so a caller
     * tries a few presses.
     */
    private boolean turnsInPlace(int key, int direction) {
        int x0 = heroX();
        int y0 = heroY();
        boolean[] seen = {false};
        game.press(key);
        boolean moved = game.waitFor(() -> {
            boolean turned = num("GameCanvas", "lastDirection") == direction;
            boolean still = heroX() == x0 && heroY() == y0;
            seen[0] |= turned && still;
            return !still;
        }, 5000);
        game.release(key);
        settle();
        assertTrue("holding the key walks", moved);
        return seen[0];
    }

    // ---- the jobs ----

    @Test
    public void newGameLoadsStageFourAndShowsTheMapWithItsBanner() {
        newGame();

        // The loading screen: black, the tip in white under the title, the red "loading" line and
        // the percentage in gold at the bottom.
        assertNotNull("a frame of the loading screen", loadingScreen);
        boolean known = false;
        for (int i = 0; i < 5; i++) {
            known |= game.call("FontInfo", "tip", i).equals(loadingTip);
        }
        assertTrue("a control tip: " + loadingTip, known);
        int line = num("FontInfo", "lineHeight");
        assertEquals(0, loadingScreen.getRGB(2, 160) & 0xFFFFFF);
        assertTrue("tip text", hasText(loadingScreen, WHITE_TEXT, 5, 2 * line, 235, 3 * line));
        assertTrue("loading text", hasText(loadingScreen, RED_TEXT, 100, 295 - line, 220, 295));
        assertTrue("percentage", hasText(loadingScreen, GOLD_TEXT, 160, 299, 220, Math.min(320, 299 + line)));

        // The map: the leader alone at the start point, facing down, the camera at (80, 0).
        assertEquals(10, scene());
        assertEquals(START_X, heroX());
        assertEquals(START_Y, heroY());
        assertEquals(2, animation());
        assertTrue(shown(member(0)));
        assertFalse(shown(sprite(1)));
        assertEquals(80, cameraX());
        assertEquals(0, cameraY());
        assertEquals(HERO0, worldPixel(START_X, START_Y - 12));
        assertEquals(FLOOR, worldPixel(START_X + 24, START_Y - 12));
        assertEquals(WALL, worldPixel(WALL_LEFT_X - 24, START_Y - 8));

        // The stage name "山村" from /w/4.hy, shown in a box at the top for a while after the map
        // appears, and gone by the time the opening has been played.
        assertEquals("\u5c71\u6751", game.get("GameCanvas", "bannerText"));
        assertNotNull("the stage banner appeared", bannerScreen);
        int box = 20 + (line + 6) / 2;
        assertEquals(BOX_EDGE, bannerScreen.getRGB(61, box) & 0xFFFFFF);
        assertTrue("banner text", hasText(bannerScreen, WHITE_TEXT, 100, 25, 140, 25 + line));
        assertEquals(FLOOR, game.pixel(61, box));
    }

    @Test
    public void theFirstPressTurnsHoldingWalksAndWallsStop() {
        newGame();
        boolean turned = false;
        for (int i = 0; i < 3 && !turned; i++) {
            turned = turnsInPlace(GameDriver.RIGHT, DIR_RIGHT);
        }
        assertTrue("the first frame of RIGHT only turns the hero", turned);
        assertTrue("and holding it walks right", heroX() > START_X);
        assertEquals(START_Y, heroY());
        assertEquals(6, animation()); // let go: idle, facing right
        assertEquals(-1, num("GameCanvas", "lastDirection"));

        // The fence two tiles up stops him at y 184.
        walkTo(START_X, true);
        holdToStop(GameDriver.UP, member(0));
        assertEquals(START_X, heroX());
        assertEquals(WALL_ABOVE_Y, heroY());
        assertEquals(0, animation());
        assertEquals(HERO0, worldPixel(START_X, WALL_ABOVE_Y - 12));

        // 8 and 4 walk too: back down to the lane, then into the wall on the left.
        holdUntil(GameDriver.NUM8, () -> heroY() >= START_Y);
        walkTo(START_Y, false);
        holdToStop(GameDriver.NUM4, member(0));
        assertEquals(WALL_LEFT_X, heroX());
        assertEquals(START_Y, heroY());
        assertEquals(HERO0, worldPixel(WALL_LEFT_X, START_Y - 12));
    }

    @Test
    public void theCameraFollowsTheLeaderToTheEdgeOfTheMap() {
        newGame();
        assertEquals(FLOOR, game.pixel(232, 88)); // world (312, 88)

        // Past x 260 (180 px into the screen) the camera keeps him 180 px from its left edge.
        holdUntil(GameDriver.RIGHT, () -> heroX() >= 292);
        assertEquals(START_Y, heroY());
        assertEquals(heroX() - 180, cameraX());
        assertEquals(0, cameraY());
        assertEquals(HERO0, worldPixel(heroX(), START_Y - 12));

        // Near the east end it stops at the map's edge (384 - 240 - 1): the border wall shows.
        walkTo(336, true);
        assertEquals(MAX_CAMERA_X, cameraX());
        settle();
        assertEquals(WALL, game.pixel(232, 88)); // world (375, 88)
        assertEquals(HERO0, worldPixel(336, START_Y - 12));
    }

    @Test
    public void keyZeroShowsTheCurrentTaskHint() {
        newGame();
        int level = num("GameCanvas", "playerLevel");
        String hint = ((String[]) game.get("Sprites", "tags"))[2 * level + 1];
        assertEquals(FLOOR, game.pixel(4, 300));

        game.tap(GameDriver.NUM0);
        assertTrue(flag("dialogActive"));
        assertEquals("\u4efb\u52a1\u63d0\u793a\uff1a" + hint, new String((char[]) game.get("GameCanvas", "dialogChars")));
        game.tap(GameDriver.FIRE); // the whole page at once
        settle();
        assertEquals(BOX_EDGE, game.pixel(1, 290)); // the dialog box at the bottom
        assertTrue("gold task text", hasText(game.screen(), GOLD_TEXT, 18, 262, 222, 316));

        game.tap(GameDriver.FIRE);
        assertFalse(flag("dialogActive"));
        settle();
        assertEquals(10, scene());
        assertEquals(FLOOR, game.pixel(4, 300));
        holdUntil(GameDriver.DOWN, () -> heroY() > START_Y); // walking again
    }

    @Test
    public void theKiteFliesOverWallsAndLandsOnlyOnFreeTiles() {
        newGame();
        assertEquals(HERO0, worldPixel(START_X, START_Y - 18));

        // 9: the party hides and the kite rises over the leader's tile.
        game.tap(GameDriver.NUM9);
        settle();
        assertTrue(flying());
        assertFalse(shown(member(0)));
        assertTrue(shown(kite()));
        assertEquals(START_X, x(kite()));
        assertEquals(START_Y + 4, y(kite()));
        assertEquals(FLOOR, worldPixel(START_X, START_Y - 18));
        assertEquals(KITE, worldPixel(START_X, START_Y - 2));

        // LEFT flies 8 px a frame over the wall at tile (9,12) that stops the hero, and on to
        // the map's edge, where it stops; the camera follows it to 0.
        holdToStop(GameDriver.LEFT, kite());
        assertTrue(x(kite()) < 16);
        assertEquals(START_Y + 4, y(kite()));
        assertEquals(0, cameraX());

        // It will not land on the border wall (tile (0,12)).
        game.tap(GameDriver.NUM9);
        assertTrue(flying());
        assertFalse(shown(member(0)));

        // One step right is floor: FIRE lands the party on that tile's centre and the kite is gone.
        holdUntil(GameDriver.RIGHT, () -> x(kite()) >= 16);
        int tile = x(kite()) >> 4;
        assertTrue(tile >= 1 && tile <= 8);
        game.tap(GameDriver.FIRE);
        settle();
        assertFalse(flying());
        assertEquals(tile * 16 + 8, heroX());
        assertEquals(START_Y + 4, heroY());
        assertTrue(shown(member(0)));
        assertFalse(shown(kite()));
        assertEquals(HERO0, worldPixel(heroX(), heroY() - 12));
    }

    @Test
    public void spritesAreDrawnInTheOrderOfTheirFootLine() {
        newGame();
        Object elder = sprite(ELDER);

        // From the north the leader stops just above the Elder: the Elder stands in front.
        holdToStop(GameDriver.DOWN, member(0));
        assertEquals(256, heroY());
        assertTrue(depth(0) < depth(ELDER));
        assertEquals(ELDER_LOOK, worldPixel(START_X, 250));
        assertEquals(HERO0, worldPixel(START_X, 240));

        // Round to the south side and up against him: now the leader is in front.
        walkTo(176, true);
        walkTo(288, false);
        walkTo(START_X, true);
        holdToStop(GameDriver.UP, member(0));
        assertTrue(heroY() > y(elder));
        assertTrue(depth(0) > depth(ELDER));
        assertEquals(HERO0, worldPixel(START_X, 262));
        assertEquals(ELDER_LOOK, worldPixel(START_X, 248));

        int[] order = (int[]) game.get("Resources", "drawOrder");
        for (int i = 1; i < order.length; i++) {
            assertTrue("sorted by posY", y(sprite(order[i - 1])) <= y(sprite(order[i])));
        }
    }

    @Test
    public void aMemberWhoJoinsFollowsFiveStepsBehind() {
        newGame();
        holdToStop(GameDriver.DOWN, member(0));
        assertEquals(32, num("GameCanvas", "pickupState")); // the Elder's name banner
        game.tap(GameDriver.FIRE);
        playToWalking();
        assertEquals(1, num("GameData", "lastSlotIndex"));
        Object follower = member(1);
        assertTrue(shown(follower));
        assertEquals(x(member(0)), x(follower));
        assertEquals(y(member(0)), y(follower));

        holdUntil(GameDriver.UP, () -> heroY() <= 216);
        assertEquals(heroX(), x(follower));
        assertEquals(heroY() + 20, y(follower));
        assertEquals(HERO1, worldPixel(heroX(), y(follower) - 2));
        assertEquals(HERO0, worldPixel(heroX(), heroY() - 12));
    }
}
