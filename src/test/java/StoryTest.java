import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The story on the map, from a new game on stage 4 (src/main/resources/w/4.hy, its script s/e4.hy
 * and lines s/d4.hy): the chapter script's opening with the prologue, talking to NPCs (dialogue,
 * portraits, rewards, a partner joining, the task update, the shop), the chests, and the chain of
 * events from the trigger zone through the guard's battle and the east gate to the epilogue.
 */
public class StoryTest extends GameTestBase {

    // Reward pop-up kinds (GameCanvas.rewardKind).
    private static final int TASK = -1;
    private static final int EXP = -2;
    private static final int ITEM = -4;
    private static final int MONEY = -5;

    // Colours on the screen: box fill (HudPainter.drawCornerBox), portrait placeholders /u/0, /u/1, /u/3.
    private static final int BOX = 0x122732;
    private static final int HERO0_FACE = 0x3C5AC8;
    private static final int HERO1_FACE = 0x3CA03C;
    private static final int ELDER_FACE = 0x808080;

    // Stage 4 sprites: hero 1, the Messenger, the plain and the password chest.
    private static final int HERO1 = 1;
    private static final int MESSENGER = 6;
    private static final int CHEST = 7;
    private static final int PASSWORD_CHEST = 8;

    // ---- reading the game ----

    private int level() {
        return game.getInt("GameCanvas", "playerLevel");
    }

    /** The text of the dialogue box as the game draws it, null when there is none. */
    private String shown() {
        char[] chars = (char[]) game.get("GameCanvas", "dialogChars");
        return chars == null ? null : new String(chars);
    }

    /** The dialogue reveal: 0 or 1 while that line is being typed in, 2 when the page is whole. */
    private int revealed() {
        return ((int[]) game.get("GameCanvas", "dialogProgress"))[0];
    }

    private boolean visible(Object sprite) {
        return !((Boolean) game.field(sprite, "inactive"));
    }

    private String task() {
        return ((String[]) game.get("Sprites", "tags"))[2 * level()];
    }

    // ---- driving ----

    private void until(BooleanSupplier condition) {
        game.waitUntil(condition, 30000);
    }

    /** Waits for the next dialogue line and returns it; its box is on the screen (a title line's in the middle). */
    private String line() {
        until(() -> game.flag("dialogActive"));
        game.settle();
        assertEquals(BOX, game.pixel(0, game.flag("dialogTitleMode") ? 160 : 300));
        return shown();
    }

    /** FIRE until the line is gone: the first press shows the page whole, the next turns it. */
    private void pass() {
        Object page = game.get("GameCanvas", "dialogChars");
        for (int i = 0; i < 4 && game.flag("dialogActive") && game.get("GameCanvas", "dialogChars") == page; i++) {
            game.tap(GameDriver.FIRE);
        }
        assertTrue(!game.flag("dialogActive") || game.get("GameCanvas", "dialogChars") != page);
    }

    /** Waits for the next pop-up and returns its kind; its box is on the screen. */
    private int popup() {
        until(() -> game.flag("rewardShown"));
        game.settle();
        assertEquals(BOX, game.pixel(3, 160));
        return game.getInt("GameCanvas", "rewardKind");
    }

    /** A pop-up takes one FIRE. */
    private void closePopup() {
        assertTrue(game.flag("rewardShown"));
        game.tap(GameDriver.FIRE);
    }

    private void awaitWalking() {
        until(() -> game.scene() == 10 && !game.flag("dialogActive") && !game.flag("rewardShown")
                && !game.flag("transitionActive"));
        game.settle();
    }

    /** Holds the key until the leader is within 8 px of the target, then steps 4 px until he is within 4 px. */
    private void walkTo(int target, boolean horizontal) {
        game.walkTo(target, horizontal, 3);
    }

    /** Walks to the Elder from the free lane at y 200 and shows his banner. */
    private void walkToTheElder() {
        walkTo(200, true);
        game.walkUntil(GameDriver.DOWN, () -> game.getInt("GameCanvas", "pickupState") == 32);
        assertEquals(0, game.getInt("GameCanvas", "contactActorId"));
        assertEquals(BOX, game.pixel(60, 25)); // the name banner
    }

    /** A chest stops the hero from above: walk down from the lane at y 232 to its banner. */
    private void walkToChest(int chestX) {
        walkTo(232, false);
        walkTo(chestX, true);
        game.walkUntil(GameDriver.DOWN, () -> game.getInt("GameCanvas", "pickupState") == 128);
        assertEquals(BOX, game.pixel(60, 25)); // the chest banner
    }

    private boolean opened(int chest) {
        return (Boolean) game.callOn(game.sprite(chest), "isFlagSet");
    }

    // ---- the jobs ----

    @Test
    public void newGameShowsTheChapterTitleThePrologueAndTheWakingScene() {
        game.reachTitleMenu();
        game.tap(GameDriver.FIRE);

        // Section A: the centred chapter title, the first task, and the prologue flag (command 20, 1).
        assertEquals("第一章　山村", line());
        assertEquals(9, game.scene());
        assertEquals(4, game.getInt("GameCanvas", "stageId"));
        assertTrue(game.flag("dialogTitleMode"));
        assertEquals(1, game.getInt("GameCanvas", "titleState"));
        pass();
        assertEquals(TASK, popup());
        assertEquals(0, level());
        assertEquals("醒来", task());
        closePopup();

        // The reload of the stage shows the prologue (scene 6); SOFT1 skips it.
        until(() -> game.scene() == 6);
        game.waitUntil(() -> game.pixel(2, 2) == 0x404040, 5000); // its picture /m/pt
        assertEquals(-2, game.getInt("GameCanvas", "titleState"));
        game.tap(GameDriver.SOFT1);

        // Section B in scene 9: the hero wakes with his portrait, the Elder calls with his.
        assertEquals("浩易：这是哪里？我怎么睡着了……", line());
        assertEquals(9, game.scene());
        assertEquals(-1, game.getInt("GameCanvas", "titleState"));
        assertEquals(200, game.heroX());
        assertEquals(200, game.heroY());
        assertEquals(HERO0_FACE, game.pixel(10, 200));
        pass();
        assertEquals("长老：你醒了？到南边来见我。", line());
        assertEquals(ELDER_FACE, game.pixel(10, 200));
        assertEquals(80, game.cameraX());
        pass();

        // The camera pans east to the gate for the system line and back for the task line.
        assertEquals("系统提示：东门被一股力量封住了。", line());
        assertEquals(143, game.cameraX());
        pass();
        assertEquals("任务提示：去南边拜见长老。", line());
        assertEquals(80, game.cameraX());
        pass();
        assertEquals(TASK, popup());
        assertEquals(1, level());
        assertEquals("拜见长老", task());
        closePopup();

        awaitWalking();
        assertEquals(200, game.heroX());
        assertEquals(200, game.heroY());
        assertEquals(0, game.getInt("GameData", "lastSlotIndex"));
    }

    @Test
    public void talkingToNpcsShowsTheirLinesRewardsAPartnerTheNextTaskAndTheShop() {
        game.newGame();
        assertEquals(500, game.money());
        assertEquals(0, game.itemCount(502));
        walkToTheElder();
        assertEquals(200, game.heroX());
        assertEquals(256, game.heroY());

        // FIRE runs his section: the line types itself in line by line, with his portrait.
        game.tap(GameDriver.FIRE);
        until(() -> game.flag("dialogActive"));
        Set<Integer> stages = new HashSet<Integer>();
        game.waitUntil(() -> {
            stages.add(revealed());
            return revealed() == 2;
        }, 20000);
        assertTrue(stages.toString(), stages.contains(0) && stages.contains(1));
        assertEquals("长老：孩子，近来村外很不太平。", line());
        assertEquals(ELDER_FACE, game.pixel(10, 200));
        game.tap(GameDriver.FIRE); // whole already: the next line, the hero's, with his portrait
        assertEquals("浩易：我能做些什么？", line());
        assertEquals(HERO0_FACE, game.pixel(10, 200));
        assertTrue(revealed() < 2);
        game.tap(GameDriver.NUM5); // shows it whole (FIRE, 5, SOFT1 and SOFT2 all page)
        assertEquals(2, revealed());
        assertEquals("浩易：我能做些什么？", shown());
        game.tap(GameDriver.SOFT1); // turns the page
        assertEquals("长老：带上这些，往东去找守卫。", line());
        pass();

        // Rewards: 大还丹 x2 and 500 gold, each in its pop-up.
        assertEquals(ITEM, popup());
        assertEquals(2, game.itemCount(502));
        closePopup();
        assertEquals(MONEY, popup());
        assertEquals(500, game.getInt("GameCanvas", "rewardAmount"));
        assertEquals(1000, game.money());
        closePopup();

        // Hero 1 says he comes along and joins; the task moves on to level 2.
        assertEquals("我和你一起去！", line());
        assertEquals(HERO1_FACE, game.pixel(10, 200));
        pass();
        assertEquals(TASK, popup());
        assertEquals(2, level());
        assertEquals("东行", task());
        assertArrayEquals(new byte[] {0, 1, -1}, (byte[]) game.get("GameData", "partyIds"));
        assertEquals(1, game.getInt("GameData", "lastSlotIndex"));
        assertTrue(visible(game.sprite(HERO1)));
        closePopup();
        awaitWalking();

        // Key 0 now shows the new task's hint.
        game.tap(GameDriver.NUM0);
        assertEquals("任务提示：沿东边的小路走。", line());
        pass();
        awaitWalking();

        // The shopkeeper (speaker 6) greets, and his shop opens when the line closes.
        game.walkUntil(GameDriver.RIGHT, () -> game.getInt("GameCanvas", "pickupState") == 32
                && game.getInt("GameCanvas", "contactActorId") == 6);
        game.tap(GameDriver.NUM5);
        assertEquals("掌柜：欢迎光临，随便看看。", line());
        pass();
        until(() -> game.scene() == 11);
        assertEquals(1, game.getInt("MainMenuScreen", "menuMode"));
        for (int i = 0; i < 4 && game.scene() == 11; i++) {
            game.tap(GameDriver.SOFT2);
        }
        awaitWalking();
        assertEquals(1000, game.money());
    }

    @Test
    public void chestsGiveTheirItemOnceThePasswordChestWants919AndBothStayOpenAfterContinue() {
        game.newGame();

        // The plain chest: 铁剑 x1, then it stands open and gives nothing more.
        walkToChest(56);
        assertEquals(CHEST, game.getInt("GameCanvas", "pickupIndex"));
        assertFalse(opened(CHEST));
        assertEquals(0, game.animation(game.sprite(CHEST)));
        game.tap(GameDriver.FIRE);
        assertEquals(ITEM, popup());
        assertEquals(1, game.itemCount(1));
        assertTrue(opened(CHEST));
        assertEquals(1, game.animation(game.sprite(CHEST)));
        closePopup();
        awaitWalking();
        game.tap(GameDriver.FIRE);
        game.waitFrames(5);
        assertFalse(game.flag("rewardShown"));
        assertEquals(1, game.itemCount(1));

        // The password chest: a wrong code says so, 9-1-9 opens it (灵珠 x1).
        walkToChest(104);
        assertEquals(PASSWORD_CHEST, game.getInt("GameCanvas", "pickupIndex"));
        game.tap(GameDriver.NUM5);
        until(() -> game.scene() == -4);
        assertEquals(0, game.getInt("GameCanvas", "passwordStage"));
        game.tap(GameDriver.FIRE); // 获得密码: its information page hands the local address to the phone
        assertEquals(2, game.getInt("GameCanvas", "passwordStage"));
        game.tap(GameDriver.FIRE);
        assertEquals(Collections.singletonList("http://localhost/"), game.platformRequests());
        game.tap(GameDriver.SOFT2);
        assertEquals(0, game.getInt("GameCanvas", "passwordStage"));
        game.tapAll(GameDriver.DOWN, GameDriver.FIRE); // "enter the code"
        assertEquals(1, game.getInt("GameCanvas", "passwordStage"));
        game.tap(GameDriver.FIRE); // 0-0-0
        assertEquals(3, game.getInt("GameCanvas", "passwordStage")); // wrong code
        assertFalse(opened(PASSWORD_CHEST));
        game.tap(GameDriver.SOFT2);
        assertEquals(0, game.getInt("GameCanvas", "passwordStage"));
        game.tapAll(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(1, game.getInt("GameCanvas", "passwordStage"));
        game.tapAll(GameDriver.UP, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.UP);
        assertArrayEquals(new byte[] {9, 1, 9}, (byte[]) game.get("GameCanvas", "passwordDigits"));
        game.tap(GameDriver.FIRE);
        assertEquals(ITEM, popup());
        assertEquals(10, game.scene());
        assertEquals(1, game.itemCount(302));
        assertTrue(opened(PASSWORD_CHEST));
        assertEquals(1, game.animation(game.sprite(PASSWORD_CHEST)));
        closePopup();
        awaitWalking();

        // Save in slot 1 from the status menu's system tab.
        game.tap(GameDriver.SOFT1);
        until(() -> game.scene() == 11);
        for (int i = 0; i < 5 && game.getInt("MainMenuScreen", "tabIndex") != 4; i++) {
            game.tap(GameDriver.LEFT);
        }
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("存档成功", game.get("MainMenuScreen", "messageText"));
        game.tap(GameDriver.FIRE);
        for (int i = 0; i < 4 && game.scene() == 11; i++) {
            game.tap(GameDriver.SOFT2);
        }
        awaitWalking();

        // Continue in a new run: both chests stand open and give nothing.
        game.restart();
        game.reachTitleMenu();
        game.tap(GameDriver.FIRE); // the cursor is on "continue"
        until(() -> game.scene() == 16);
        game.tap(GameDriver.FIRE);
        game.playToWalking();
        assertEquals(1, game.animation(game.sprite(CHEST)));
        assertEquals(1, game.animation(game.sprite(PASSWORD_CHEST)));
        walkTo(249, false);
        game.walkUntil(GameDriver.DOWN, () -> game.getInt("GameCanvas", "pickupState") == 128);
        assertEquals(PASSWORD_CHEST, game.getInt("GameCanvas", "pickupIndex"));
        assertTrue(opened(PASSWORD_CHEST));
        game.tap(GameDriver.FIRE);
        game.waitFrames(5);
        assertEquals(10, game.scene());
        assertFalse(game.flag("rewardShown"));
        assertEquals(1, game.itemCount(302));
        walkToChest(56);
        assertTrue(opened(CHEST));
        game.tap(GameDriver.FIRE);
        game.waitFrames(5);
        assertFalse(game.flag("rewardShown"));
        assertEquals(1, game.itemCount(1));
    }

    @Test
    public void triggerZoneGuardBattleAndTheEastGateLeadToTheEpilogueAndTheTitle() {
        game.newGame();
        walkToTheElder();
        game.tap(GameDriver.FIRE);
        game.playToWalking(); // his rewards; hero 1 joins
        assertEquals(2, level());

        // The trigger zone on the east lane (level 2) stops the hero and plays the Messenger's cutscene.
        Object messenger = game.sprite(MESSENGER);
        assertFalse(visible(messenger));
        walkTo(200, false);
        game.walkUntil(GameDriver.RIGHT, () -> game.scene() == 9);
        assertEquals(284, game.heroX());
        until(() -> visible(messenger) && game.x(messenger) == 312 && game.y(messenger) == 220); // appears, walks in
        assertEquals(136, game.cameraX()); // the camera panned east
        Object marker = game.get("Resources", "flyer");
        until(() -> visible(marker) && game.animation(marker) == 9); // the marker over it
        assertEquals(302, game.x(marker));
        assertEquals("信使：守卫要考验你，快去吧！", line());
        pass();
        until(() -> !visible(messenger)); // walks back out and is hidden
        assertEquals(360, game.x(messenger));
        assertEquals(TASK, popup());
        assertEquals(3, level());
        assertEquals("守卫的考验", task());
        closePopup();
        awaitWalking();

        // The guard's line starts the scripted battle; FIRE attacks until it is won.
        walkTo(328, true);
        game.walkUntil(GameDriver.UP, () -> game.getInt("GameCanvas", "pickupState") == 32);
        assertEquals(1, game.getInt("GameCanvas", "contactActorId"));
        game.tap(GameDriver.FIRE);
        assertEquals("守卫：站住！先让我看看你的本事！", line());
        pass();
        until(() -> game.scene() == 8);
        assertEquals(1, game.getInt("BattleScreen", "maxEnemies"));
        long end = System.currentTimeMillis() + 180000;
        while (game.scene() == 8) {
            assertTrue("the battle ended in time", System.currentTimeMillis() < end);
            game.tap(GameDriver.FIRE);
        }
        until(() -> game.scene() == 9 || game.scene() == 4);
        assertEquals("the battle was won", 9, game.scene());

        // After the victory: the guard's line, 2000 experience for hero 0, hero 1 leaves, level 4.
        assertEquals("守卫：好身手！东门已经打开了。", line());
        int heroLevel = ((byte[]) game.get("GameData", "levels"))[0];
        pass();
        assertEquals(EXP, popup());
        assertEquals(2000, game.getInt("GameCanvas", "rewardExp"));
        assertTrue(((byte[]) game.get("GameData", "levels"))[0] > heroLevel);
        closePopup();
        assertEquals("我该回家了，多保重。", line());
        pass();
        assertEquals(TASK, popup());
        assertEquals(4, level());
        assertEquals("归来", task());
        assertArrayEquals(new byte[] {0, -1, -1}, (byte[]) game.get("GameData", "partyIds"));
        assertEquals(0, game.getInt("GameData", "lastSlotIndex"));
        assertFalse(visible(game.sprite(HERO1)));
        closePopup();
        awaitWalking();

        // The east gate (event tile) now takes the party to stage 5; its west door brings it back.
        walkTo(204, false);
        game.walkUntil(GameDriver.RIGHT, () -> game.scene() == 7);
        awaitWalking();
        assertEquals(5, game.getInt("GameCanvas", "stageId"));
        assertEquals(40, game.heroX());
        assertEquals(104, game.heroY());
        assertEquals(-24, game.cameraX());
        assertEquals(-64, game.cameraY());
        game.walkUntil(GameDriver.LEFT, () -> game.scene() == 7);
        awaitWalking();
        assertEquals(4, game.getInt("GameCanvas", "stageId"));
        assertEquals(344, game.heroX());
        assertEquals(200, game.heroY());
        assertEquals(4, level());

        // The Elder's last line ends the chapter: the epilogue (command 20, 2), then the title.
        walkToTheElder();
        game.tap(GameDriver.FIRE);
        assertEquals("长老：你做得很好，好好歇息吧。", line());
        pass();
        until(() -> game.scene() == 15);
        until(() -> game.flag("endingShown"));
        game.tap(GameDriver.FIRE);
        until(() -> game.scene() == 4);
        assertFalse(game.hasEnded());
    }
}
