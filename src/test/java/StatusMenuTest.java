import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The status menu (scene 11, MainMenuScreen menu mode 0), the shop a shopkeeper's dialogue opens
 * (menu mode 1), and a save in the system tab loaded again with "continue" from the title. Every
 * test starts a new game on stage 4 and walks it with the device keys.
 */
public class StatusMenuTest extends GameTestBase {

    // Status menu tabs (MainMenuScreen.tabIndex); the shop's buy and sell tabs.
    private static final int MEMBERS = 0;
    private static final int EQUIPMENT = 1;
    private static final int ITEMS = 2;
    private static final int SYSTEM = 4;
    private static final int BUY = 5;
    private static final int SELL = 6;

    // Stage 4 (src/main/resources/w/4.hy): shopkeeper, plain chest (sprite 7, flag bit 1).
    private static final int SHOP_X = 264;
    private static final int CHEST_X = 56;
    private static final int CHEST_SPRITE = 7;

    // ---- reading the game ----

    private int menu(String field) {
        return game.getInt("MainMenuScreen", field);
    }

    private String message() {
        assertTrue("a message is shown", menu("messageShown") != 0);
        return (String) game.get("MainMenuScreen", "messageText");
    }

    private short[][][] items() {
        return (short[][][]) game.get("GameData", "itemSlots");
    }

    private short[] stats(String table) {
        return ((short[][]) game.get("GameData", table))[0];
    }

    private byte[] equipment() {
        return ((byte[][]) game.get("GameData", "equipment"))[0];
    }

    /** The inventory row the item-list cursor is on, as cat*100+id. */
    private int listItem() {
        short[] row = ((short[][]) game.get("MainMenuScreen", "itemList"))[menu("itemCursor")];
        return row[0] * 100 + row[1];
    }

    // ---- driving ----

    private void until(BooleanSupplier condition) {
        game.waitUntil(condition, 20000);
    }

    /** Holds the key until the leader is within 8 px of the target, then steps to within 4 px. */
    private void walkTo(int target, boolean horizontal) {
        game.walkTo(target, horizontal, 4);
    }

    /** Walks down from a free lane until the leader stands at something (NPC or chest banner). */
    private void walkDownTo(int pickupState) {
        game.walkUntil(GameDriver.DOWN, () -> game.getInt("GameCanvas", "pickupState") == pickupState);
    }

    private void openStatusMenu() {
        game.tap(GameDriver.SOFT1);
        until(() -> game.scene() == 11);
        game.settle();
        assertEquals(0, menu("menuMode"));
        assertEquals(-1, menu("focusState"));
    }

    /** On the tab bar: RIGHT (or LEFT) to the tab, then into its page. */
    private void enterTab(int tab, int key) {
        for (int i = 0; i < 5 && menu("tabIndex") != tab; i++) {
            game.tap(key);
        }
        assertEquals(tab, menu("tabIndex"));
        game.tap(GameDriver.FIRE);
        assertEquals(0, menu("focusState"));
    }

    /** DOWN through the item list to the item. */
    private void pickItem(int code) {
        for (int i = 0; i < 10 && listItem() != code; i++) {
            game.tap(GameDriver.DOWN);
        }
        assertEquals(code, listItem());
    }

    private void dismissMessage() {
        game.tap(GameDriver.FIRE);
        assertFalse(menu("messageShown") != 0);
    }

    /** On the title menu, whose cursor stands on "continue": slot 1, then play until the party walks. */
    private void continueSlot1() {
        assertEquals(1, ((byte[]) game.get("GameCanvas", "menuOrder"))[game.getInt("GameCanvas", "menuCursor")]);
        game.tap(GameDriver.FIRE);
        until(() -> game.scene() == 16);
        assertEquals(0, game.getInt("GameCanvas", "saveCursor"));
        game.tap(GameDriver.FIRE);
        game.playToWalking();
    }

    private void closeMenu() {
        for (int i = 0; i < 4 && game.scene() == 11; i++) {
            game.tap(GameDriver.SOFT2);
        }
        until(() -> game.scene() == 10);
        game.settle();
    }

    // ---- the jobs ----

    @Test
    public void newGameStatusMenuShowsTheStartingParty() {
        game.newGame();
        openStatusMenu();
        assertEquals(0x33787A, game.pixel(33, 200)); // the menu frame

        // Members tab: hero 0 alone at level 5 with the growth of 4 levels and his start equipment.
        enterTab(MEMBERS, GameDriver.RIGHT);
        assertEquals(0, game.getInt("GameData", "lastSlotIndex"));
        assertEquals(0, ((byte[]) game.get("GameData", "partyIds"))[0]);
        assertEquals(0, game.getInt("MainMenuScreen", "imageId"));
        assertEquals(5, ((byte[]) game.get("GameData", "levels"))[0]);
        assertEquals(0, ((int[]) game.get("GameData", "experience"))[0]);
        // stats 0-5 after 4 levels of growth: 51 35 34 22 112 36; 木剑 adds 5/3 to stats 0/2, 布衣 3/2 to 1/3
        assertArrayEquals(new short[] {56, 38, 37, 24, 112, 36, 100, 22, 36, 12}, stats("maxStats"));
        assertArrayEquals(new short[] {56, 38, 37, 24, 112, 36, 100, 22, 36, 12}, stats("heroStats"));
        assertArrayEquals(new byte[] {0, -1, 0, -1, -1}, equipment());
        game.tap(GameDriver.RIGHT); // one member: stays on hero 0
        assertEquals(0, game.getInt("MainMenuScreen", "imageId"));
        game.tap(GameDriver.SOFT2);
        assertEquals(-1, menu("focusState"));

        // Money in the footer, and the starting items in the items tab.
        assertEquals(500, game.money());
        enterTab(ITEMS, GameDriver.RIGHT);
        assertEquals(2, menu("itemCount"));
        assertEquals(500, listItem());
        assertEquals(3, game.itemCount(500));
        assertEquals(3, game.itemCount(505));
        assertEquals(0, items()[1].length);
        game.tap(GameDriver.RIGHT);
        game.tap(GameDriver.RIGHT);
        assertEquals(2, menu("cursor"));
        assertEquals(5, menu("itemCount"));
        for (int id = 0; id < 5; id++) {
            assertEquals(1, game.itemCount(600 + id));
        }

        closeMenu();
    }

    @Test
    public void equippingChangesStatsAndRefusesLevelAndOwner() {
        game.newGame();
        // As if bought: 铁剑 (level 3), 钢剑 (level 10), 短刀 (hero 1's own).
        game.call("GameData", "addItem", 1, 1);
        game.call("GameData", "addItem", 3, 1);
        game.call("GameData", "addItem", 2, 1);
        openStatusMenu();
        enterTab(EQUIPMENT, GameDriver.RIGHT);
        assertEquals(0, menu("cursor")); // weapon slot

        // Change: the candidates are the swords hero 0 may hold (not hero 1's 短刀).
        game.tap(GameDriver.FIRE);
        assertTrue(menu("popupOpen") != 0);
        game.tap(GameDriver.FIRE);
        assertEquals(1, menu("focusState"));
        assertEquals(2, menu("itemCount"));
        pickItem(1);
        game.tap(GameDriver.FIRE);
        assertEquals("装备成功", message());
        assertEquals(1, equipment()[0]);
        assertEquals(51 + 10, stats("maxStats")[0]);
        assertEquals(34 + 5, stats("maxStats")[2]);
        assertEquals(1, game.itemCount(0)); // 木剑 back in the bag
        assertEquals(0, game.itemCount(1));
        dismissMessage();

        // 钢剑 needs level 10.
        pickItem(3);
        game.tap(GameDriver.FIRE);
        assertEquals("等级不足", message());
        assertEquals(1, equipment()[0]);
        assertEquals(61, stats("maxStats")[0]);
        assertEquals(1, game.itemCount(3));
        dismissMessage();

        // Remove: the slot empties and the stats drop to the bare values.
        game.tap(GameDriver.SOFT2);
        assertEquals(0, menu("focusState"));
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.DOWN);
        game.tap(GameDriver.FIRE);
        assertEquals(-1, equipment()[0]);
        assertEquals(51, stats("maxStats")[0]);
        assertEquals(34, stats("maxStats")[2]);
        assertEquals(1, game.itemCount(1));
        game.tap(GameDriver.SOFT2);

        // From the items tab, hero 1's 短刀 goes to hero 1 only, who is not in the party.
        enterTab(ITEMS, GameDriver.RIGHT);
        game.tap(GameDriver.RIGHT);
        assertEquals(1, menu("cursor"));
        pickItem(2);
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.FIRE); // equip
        assertEquals(1, menu("chosenId"));
        game.tap(GameDriver.FIRE);
        assertEquals("不在队伍中", message());
        assertEquals(1, game.itemCount(2));
        assertEquals(-1, equipment()[0]);
        dismissMessage();
        closeMenu();
    }

    @Test
    public void potionHealsAndIsUsedUp() {
        game.newGame();
        ((short[][]) game.get("GameData", "heroStats"))[0][4] = 20; // hurt in a fight
        openStatusMenu();
        enterTab(ITEMS, GameDriver.RIGHT);
        assertEquals(0, menu("cursor")); // recovery list
        assertEquals(500, listItem());   // 小还丹 HP+50 x3
        int[] expected = {70, 112, 112};
        for (int i = 0; i < 3; i++) {
            assertEquals(500, listItem());
            game.tap(GameDriver.FIRE);   // options: use / discard
            game.tap(GameDriver.FIRE);   // use: choose the member
            assertEquals(-1, menu("chosenId"));
            game.tap(GameDriver.FIRE);   // hero 0
            assertFalse(menu("popupOpen") != 0);
            assertEquals(expected[i], stats("heroStats")[4]);
            assertEquals(2 - i, game.itemCount(500));
        }
        assertEquals(1, menu("itemCount")); // its row is gone
        assertEquals(505, listItem());

        // 万灵丹 (HP+300) kept for hero 1: it heals hero 1, the one the popup shows.
        game.call("GameData", "addUnit", 1);
        ((short[][][]) game.get("GameData", "itemStats"))[5][5][2] = 1;
        short[][] hp = (short[][]) game.get("GameData", "heroStats");
        hp[1][4] = 20;
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE);
        assertEquals(1, menu("chosenId"));
        game.tap(GameDriver.FIRE);
        assertEquals(((short[][]) game.get("GameData", "maxStats"))[1][4], hp[1][4]);
        assertEquals(112, hp[0][4]);
        closeMenu();
    }

    @Test
    public void shopBuysSellsAndRefusesWithoutMoney() {
        game.newGame();
        walkTo(SHOP_X, true);
        walkDownTo(32);
        assertEquals(6, game.getInt("GameCanvas", "contactActorId")); // the shopkeeper's banner
        game.tap(GameDriver.FIRE);
        for (int i = 0; i < 6 && game.scene() != 11; i++) {
            game.waitUntil(() -> game.flag("dialogActive") || game.scene() == 11, 5000);
            if (game.scene() != 11) {
                game.tap(GameDriver.FIRE);
            }
        }
        until(() -> game.scene() == 11);
        game.settle();
        assertEquals(1, menu("menuMode"));
        assertEquals(BUY, menu("tabIndex"));
        assertEquals(-1, menu("focusState"));

        // Buy 3 大还丹 (sell price 20): 3 x 80 = 240.
        game.tap(GameDriver.FIRE);
        assertEquals(4, menu("itemCount"));
        pickItem(502);
        game.tap(GameDriver.FIRE);
        assertTrue(menu("quantityOpen") != 0);
        game.tapAll(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(3, menu("quantityValue"));
        assertEquals(240, menu("quantityCost"));
        game.tap(GameDriver.FIRE);
        assertEquals(260, game.money());
        assertEquals(3, game.itemCount(502));

        // 99 of them (LEFT from 1 wraps) cost 7920: refused, nothing changes.
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.LEFT);
        assertEquals(99, menu("quantityValue"));
        game.tap(GameDriver.FIRE);
        assertEquals("金币不足", message());
        assertEquals(260, game.money());
        assertEquals(3, game.itemCount(502));
        dismissMessage();

        // Sell one back for its price, 20.
        game.tap(GameDriver.SOFT2);
        assertEquals(-1, menu("focusState"));
        game.tap(GameDriver.RIGHT);
        assertEquals(SELL, menu("tabIndex"));
        game.tap(GameDriver.FIRE);
        pickItem(502);
        game.tap(GameDriver.FIRE);
        assertEquals(20, menu("quantityCost"));
        game.tap(GameDriver.FIRE);
        assertEquals(280, game.money());
        assertEquals(2, game.itemCount(502));

        closeMenu();
        assertFalse(game.flag("shopAfterDialog"));
    }

    @Test
    public void saveInSlot1AndContinueRestoresIt() {
        game.newGame();
        // Save at the start point into the empty slot 1: no overwrite question.
        openStatusMenu();
        enterTab(SYSTEM, GameDriver.LEFT);
        assertEquals(0, menu("cursor"));
        game.tap(GameDriver.FIRE);
        assertEquals(1, menu("focusState"));
        assertEquals(0, menu("itemCursor")); // slot 1
        assertEquals(-1, ((byte[][]) game.get("GameCanvas", "saveSlots"))[0][3]);
        game.tap(GameDriver.FIRE);
        assertEquals("存档成功", message());
        assertEquals(0, ((byte[][]) game.get("GameCanvas", "saveSlots"))[0][3]);
        dismissMessage();
        closeMenu();

        // Open the plain chest (铁剑), wear it, and have some money.
        walkTo(232, false);
        walkTo(CHEST_X, true);
        walkDownTo(128);
        game.tap(GameDriver.FIRE);
        until(() -> game.flag("rewardShown"));
        game.tap(GameDriver.FIRE);
        until(() -> !game.flag("rewardShown"));
        assertEquals(1, game.itemCount(1));
        assertTrue((game.getInt("GameCanvas", "eventFlags") & 2) != 0);
        game.call("GameData", "setGold", 1234);
        openStatusMenu();
        enterTab(EQUIPMENT, GameDriver.RIGHT);
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("装备成功", message());
        dismissMessage();
        game.tap(GameDriver.SOFT2);
        game.tap(GameDriver.SOFT2);
        assertEquals(-1, menu("focusState"));

        // Slot 1 is taken now: the first confirm asks, SOFT2 cancels, two confirms overwrite.
        enterTab(SYSTEM, GameDriver.LEFT);
        game.tap(GameDriver.FIRE);
        game.tap(GameDriver.FIRE);
        assertTrue(menu("overwriteConfirm") != 0);
        assertFalse(menu("messageShown") != 0);
        game.tap(GameDriver.SOFT2);
        assertFalse(menu("overwriteConfirm") != 0);
        assertEquals(1, menu("focusState"));
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE);
        assertEquals("存档成功", message());
        dismissMessage();

        int x = game.heroX();
        int y = game.heroY();
        short[][][] items = items();
        short[] max = stats("maxStats").clone();
        short[] now = stats("heroStats").clone();
        byte[] equipment = equipment().clone();
        long chests = ((Number) game.get("GameCanvas", "eventFlags")).longValue();
        assertEquals(1, equipment[0]);

        // A new run of the game; continue, slot 1.
        game.restart();
        game.reachTitleMenu();
        continueSlot1();

        assertEquals(4, game.getInt("GameCanvas", "stageId"));
        assertEquals(1, game.getInt("GameCanvas", "playerLevel"));
        assertEquals(x, game.heroX());
        assertEquals(y, game.heroY());
        assertEquals(1234, game.money());
        assertEquals(5, ((byte[]) game.get("GameData", "levels"))[0]);
        assertEquals(0, game.getInt("GameData", "lastSlotIndex"));
        for (int list = 0; list < 3; list++) {
            assertArrayEquals(items[list], items()[list]);
        }
        assertArrayEquals(equipment, equipment());
        assertArrayEquals(max, stats("maxStats"));
        assertArrayEquals(now, stats("heroStats"));
        assertEquals(chests, ((Number) game.get("GameCanvas", "eventFlags")).longValue());
        assertEquals(1, ((Number) game.field(((Object[]) game.get("Resources", "sprites"))[CHEST_SPRITE],
                "animation")).intValue()); // the chest stands open

        // At the Elder's banner, 返回主菜单 and continue slot 1: the banner is gone and the party walks.
        walkTo(232, false);
        walkTo(200, true);
        walkDownTo(32);
        openStatusMenu();
        enterTab(SYSTEM, GameDriver.LEFT);
        game.tapAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.FIRE);
        until(() -> game.scene() == 4 && !game.flag("transitionActive"));
        game.settle(); // the menu stands at once: the title picture was passed before
        continueSlot1();
        assertEquals(-1, game.getInt("GameCanvas", "pickupState"));
        walkTo(y - 8, false);
    }
}
