import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * A new game on stage 4 (src/main/resources/w/4.hy, its map m/4.hy) and the map jobs: loading
 * screen, stage banner, walking, walls, camera, the task hint (key 0), the kite (key 9), depth
 * order and the followers. Every test starts a new game from the title menu and plays the opening
 * with the keys.
 */
public class MapTest extends GameTestBase {

    // Stage 4: start point, the Elder (sprite 3) south of it, the walls it is measured against.
    private static final int START_X = 200;
    private static final int START_Y = 200;
    private static final int ELDER = 3;
    private static final int WALL_ABOVE_Y = 184;
    private static final int WALL_LEFT_X = 168;
    private static final int MAX_CAMERA_X = 384 - 240 - 1;

    // lastDirection values and colours of the placeholder art in src/main/resources: the tiles m/4m.p,
    // heroes n/0.p and n/1.p, the Elder n/5.p, the kite n/4.p.
    private static final int DIR_RIGHT = 3;
    private static final int FLOOR = 0x468C46;
    private static final int WALL = 0x6E6E6E;
    private static final int HERO0 = 0x3C5AC8;
    private static final int HERO1 = 0x3CA03C;
    private static final int ELDER_LOOK = 0x8C3CA0;
    private static final int KITE = 0xF0F0F0;
    private static final int BOX_EDGE = 0x33787A; // HudPainter.drawCornerBox outer line

    private BufferedImage loadingScreen;
    private String loadingTip;
    private BufferedImage bannerScreen;

    // ---- reading the game ----

    private boolean shown(Object sprite) {
        return (Boolean) game.field(sprite, "visible") && !(Boolean) game.field(sprite, "inactive");
    }

    private int animation() {
        return game.animation(game.member(0));
    }

    private Object kite() {
        return game.get("Resources", "flyer");
    }

    private boolean flying() {
        return game.flag("flyerMode");
    }

    /** Colour on screen at a world point of the map. */
    private int worldPixel(int wx, int wy) {
        return game.pixel(wx - game.cameraX(), wy - game.cameraY());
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

    /**
     * Start-up, music off, title menu, new game, the opening played until the party walks
     * (GameDriver.newGame). On the way it keeps a frame of the loading screen (scene 7 showing its
     * percentage) and the tip it shows, and a frame of the map while the stage banner is up.
     */
    private void newGame() {
        game.newGame(this::keepOpeningFrames);
    }

    /** Keeps the first frame of the loading screen and of the stage banner that come by. */
    private void keepOpeningFrames() {
        if (game.scene() == 7 && loadingScreen == null && game.getInt("GameCanvas", "titleState") == -1
                && game.getInt("GameCanvas", "sceneTimer") >= 5) {
            String tip = (String) game.get("GameCanvas", "hintText");
            game.waitFrames(1);
            BufferedImage frame = game.screen();
            if (game.scene() == 7) {
                loadingScreen = frame;
                loadingTip = tip;
            }
        } else if ((game.scene() == 9 || game.scene() == 10) && bannerScreen == null && !game.flag("transitionActive")
                && game.getInt("GameCanvas", "titleState") == -1 && game.getInt("GameCanvas", "bannerTimer") < 40) {
            game.waitFrames(1);
            BufferedImage frame = game.screen();
            if (game.scene() == 9 || game.scene() == 10) {
                bannerScreen = frame;
            }
        }
    }

    /** Holds the key until the sprite (leader or kite) stays put for 4 frames: something is in the way. */
    private void holdToStop(int key, Object mover) {
        game.press(key);
        int[] last = {game.x(mover), game.y(mover), -1};
        game.waitUntil(() -> {
            game.waitFrames(1);
            boolean still = game.x(mover) == last[0] && game.y(mover) == last[1];
            last[0] = game.x(mover);
            last[1] = game.y(mover);
            last[2] = still ? last[2] + 1 : 0;
            return last[2] >= 4;
        }, 10000);
        game.release(key);
        game.settle();
    }

    /** Walks along one axis to the exact coordinate: a long hold, then single steps. */
    private void walkTo(int target, boolean horizontal) {
        game.walkTo(target, horizontal, 0);
    }

    /**
     * Presses the key and holds it until the leader moves. True when, before he moved, he was
     * seen already turned to the direction (read before the position, so a frame that turned and
     * moved at once never counts). A frame can slip by unseen on a slow machine, so a caller
     * tries a few presses.
     */
    private boolean turnsInPlace(int key, int direction) {
        int x0 = game.heroX();
        int y0 = game.heroY();
        boolean[] seen = {false};
        game.press(key);
        boolean moved = game.waitFor(() -> {
            boolean turned = game.getInt("GameCanvas", "lastDirection") == direction;
            boolean still = game.heroX() == x0 && game.heroY() == y0;
            seen[0] |= turned && still;
            return !still;
        }, 5000);
        game.release(key);
        game.settle();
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
        int line = game.getInt("FontInfo", "lineHeight");
        assertEquals(0, loadingScreen.getRGB(2, 160) & 0xFFFFFF);
        assertTrue("tip text", hasText(loadingScreen, WHITE_TEXT, 5, 2 * line, 235, 3 * line));
        assertTrue("loading text", hasText(loadingScreen, RED_TEXT, 100, 295 - line, 220, 295));
        assertTrue("percentage", hasText(loadingScreen, GOLD_TEXT, 160, 299, 220, Math.min(320, 299 + line)));

        // The map: the leader alone at the start point, facing down, the camera at (80, 0).
        assertEquals(10, game.scene());
        assertEquals(START_X, game.heroX());
        assertEquals(START_Y, game.heroY());
        assertEquals(2, animation());
        assertTrue(shown(game.member(0)));
        assertFalse(shown(game.sprite(1)));
        assertEquals(80, game.cameraX());
        assertEquals(0, game.cameraY());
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
        assertTrue("and holding it walks right", game.heroX() > START_X);
        assertEquals(START_Y, game.heroY());
        assertEquals(6, animation()); // let go: idle, facing right
        assertEquals(-1, game.getInt("GameCanvas", "lastDirection"));

        // The fence two tiles up stops him at y 184.
        walkTo(START_X, true);
        holdToStop(GameDriver.UP, game.member(0));
        assertEquals(START_X, game.heroX());
        assertEquals(WALL_ABOVE_Y, game.heroY());
        assertEquals(0, animation());
        assertEquals(HERO0, worldPixel(START_X, WALL_ABOVE_Y - 12));

        // 8 and 4 walk too: back down to the lane, then into the wall on the left.
        game.walkUntil(GameDriver.NUM8, () -> game.heroY() >= START_Y);
        walkTo(START_Y, false);
        holdToStop(GameDriver.NUM4, game.member(0));
        assertEquals(WALL_LEFT_X, game.heroX());
        assertEquals(START_Y, game.heroY());
        assertEquals(HERO0, worldPixel(WALL_LEFT_X, START_Y - 12));
    }

    @Test
    public void theCameraFollowsTheLeaderToTheEdgeOfTheMap() {
        newGame();
        assertEquals(FLOOR, game.pixel(232, 88)); // world (312, 88)

        // Past x 260 (180 px into the screen) the camera keeps him 180 px from its left edge.
        game.walkUntil(GameDriver.RIGHT, () -> game.heroX() >= 292);
        assertEquals(START_Y, game.heroY());
        assertEquals(game.heroX() - 180, game.cameraX());
        assertEquals(0, game.cameraY());
        assertEquals(HERO0, worldPixel(game.heroX(), START_Y - 12));

        // Near the east end it stops at the map's edge (384 - 240 - 1): the border wall shows.
        walkTo(336, true);
        assertEquals(MAX_CAMERA_X, game.cameraX());
        game.settle();
        assertEquals(WALL, game.pixel(232, 88)); // world (375, 88)
        assertEquals(HERO0, worldPixel(336, START_Y - 12));
    }

    @Test
    public void keyZeroShowsTheCurrentTaskHint() {
        newGame();
        int level = game.getInt("GameCanvas", "playerLevel");
        String hint = ((String[]) game.get("Sprites", "tags"))[2 * level + 1];
        assertEquals(FLOOR, game.pixel(4, 300));

        game.tap(GameDriver.NUM0);
        assertTrue(game.flag("dialogActive"));
        assertEquals("\u4efb\u52a1\u63d0\u793a\uff1a" + hint, new String((char[]) game.get("GameCanvas", "dialogChars")));
        game.tap(GameDriver.FIRE); // the whole page at once
        game.settle();
        assertEquals(BOX_EDGE, game.pixel(1, 290)); // the dialog box at the bottom
        assertTrue("gold task text", hasText(game.screen(), GOLD_TEXT, 18, 262, 222, 316));

        game.tap(GameDriver.FIRE);
        assertFalse(game.flag("dialogActive"));
        game.settle();
        assertEquals(10, game.scene());
        assertEquals(FLOOR, game.pixel(4, 300));
        game.walkUntil(GameDriver.DOWN, () -> game.heroY() > START_Y); // walking again
    }

    @Test
    public void theKiteFliesOverWallsAndLandsOnlyOnFreeTiles() {
        newGame();
        assertEquals(HERO0, worldPixel(START_X, START_Y - 18));

        // 9: the party hides and the kite rises over the leader's tile.
        game.tap(GameDriver.NUM9);
        game.settle();
        assertTrue(flying());
        assertFalse(shown(game.member(0)));
        assertTrue(shown(kite()));
        assertEquals(START_X, game.x(kite()));
        assertEquals(START_Y + 4, game.y(kite()));
        assertEquals(FLOOR, worldPixel(START_X, START_Y - 18));
        assertEquals(KITE, worldPixel(START_X, START_Y - 2));

        // LEFT flies 8 px a frame over the wall at tile (9,12) that stops the hero, and on to
        // the map's edge, where it stops; the camera follows it to 0.
        holdToStop(GameDriver.LEFT, kite());
        assertTrue(game.x(kite()) < 16);
        assertEquals(START_Y + 4, game.y(kite()));
        assertEquals(0, game.cameraX());

        // It will not land on the border wall (tile (0,12)).
        game.tap(GameDriver.NUM9);
        assertTrue(flying());
        assertFalse(shown(game.member(0)));

        // One step right is floor: FIRE lands the party on that tile's centre and the kite is gone.
        game.walkUntil(GameDriver.RIGHT, () -> game.x(kite()) >= 16);
        int tile = game.x(kite()) >> 4;
        assertTrue(tile >= 1 && tile <= 8);
        game.tap(GameDriver.FIRE);
        game.settle();
        assertFalse(flying());
        assertEquals(tile * 16 + 8, game.heroX());
        assertEquals(START_Y + 4, game.heroY());
        assertTrue(shown(game.member(0)));
        assertFalse(shown(kite()));
        assertEquals(HERO0, worldPixel(game.heroX(), game.heroY() - 12));
    }

    @Test
    public void spritesAreDrawnInTheOrderOfTheirFootLine() {
        newGame();
        Object elder = game.sprite(ELDER);

        // From the north the leader stops just above the Elder: the Elder stands in front.
        holdToStop(GameDriver.DOWN, game.member(0));
        assertEquals(256, game.heroY());
        assertTrue(depth(0) < depth(ELDER));
        assertEquals(ELDER_LOOK, worldPixel(START_X, 250));
        assertEquals(HERO0, worldPixel(START_X, 240));

        // Round to the south side and up against him: now the leader is in front.
        walkTo(176, true);
        walkTo(288, false);
        walkTo(START_X, true);
        holdToStop(GameDriver.UP, game.member(0));
        assertTrue(game.heroY() > game.y(elder));
        assertTrue(depth(0) > depth(ELDER));
        assertEquals(HERO0, worldPixel(START_X, 262));
        assertEquals(ELDER_LOOK, worldPixel(START_X, 248));

        int[] order = (int[]) game.get("Resources", "drawOrder");
        for (int i = 1; i < order.length; i++) {
            assertTrue("sorted by posY", game.y(game.sprite(order[i - 1])) <= game.y(game.sprite(order[i])));
        }
    }

    @Test
    public void aMemberWhoJoinsFollowsFiveStepsBehind() {
        newGame();
        holdToStop(GameDriver.DOWN, game.member(0));
        assertEquals(32, game.getInt("GameCanvas", "pickupState")); // the Elder's name banner
        game.tap(GameDriver.FIRE);
        game.playToWalking();
        assertEquals(1, game.getInt("GameData", "lastSlotIndex"));
        Object follower = game.member(1);
        assertTrue(shown(follower));
        assertEquals(game.x(game.member(0)), game.x(follower));
        assertEquals(game.y(game.member(0)), game.y(follower));

        game.walkUntil(GameDriver.UP, () -> game.heroY() <= 216);
        assertEquals(game.heroX(), game.x(follower));
        assertEquals(game.heroY() + 20, game.y(follower));
        assertEquals(HERO1, worldPixel(game.heroX(), game.y(follower) - 2));
        assertEquals(HERO0, worldPixel(game.heroX(), game.heroY() - 12));
    }
}
