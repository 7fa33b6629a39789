/*
 * Holds the party's shared static state: levels, experience, stat tables, equipment and item lists
 * for three units, plus their on-map placement and the trail that followers walk along. init
 * loads the item, text and battle tables from resources, then either builds a new party or
 * rebuilds stats from the current levels. Stats flow from baseStats, through level growth and
 * equipment bonuses, into maxStats and then heroStats. Party members sit in partyIds, packed
 * from index 0 up to lastSlotIndex. Item counts live in three growable lists keyed by category and
 * item id.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class GameData {
    /**
     * Indexed by unit 0 to 2; init overwrites entry 1 depending on GameCanvas.isHighTier().
     */
    public static String[] heroNames = {"浩易", "卓雁凡", "林萧"};

    /**
     * levelUp and predictLevelGain compare against this and give no gain once a unit has reached
     * it.
     */
    public static byte levelCap = 99;
    public static byte[] levels = new byte[3];

    public static int[] experience = new int[3];
    /**
     * Spendable points that only changeGold and setGold change; changeGold refuses a spend
     * that would take it below zero.
     */
    private static int gold = 0;

    /**
     * Rows are units and columns are stat indices 0 to 9; applyGrowth adds to columns 0 to 5, and
     * updateStats adds equipment bonuses on top to give maxStats.
     */
    public static short[][] baseStats = new short[3][10];
    public static short[][] heroStats = new short[3][10];
    public static short[][] maxStats = new short[3][10];
    /**
     * Per-unit growth added to baseStats for each level gained, one entry per stat 0 to 5; for
     * example unit 1 gains 10 in stat 4 per level.
     */
    public static final int[][] growthRates = new int[][] {{3, 3, 2, 2, 8, 3}, {2, 2, 3, 3, 10, 4},
            {3, 2, 3, 2, 9, 3}};
    /**
     * Six, taken from the row length, so applyGrowth only touches stats 0 to 5 and leaves 6 to 9
     * at their reset values.
     */
    private static final byte statCount = (byte) growthRates[0].length;
    /**
     * Five slots per unit holding an item id, or -1 for empty; slot i also serves as the item
     * category passed to itemStats and addItem.
     */
    public static byte[][] equipment = new byte[3][5];

    /**
     * Filled by loadTableData as [category][itemId][column]; updateStats and useItem read
     * columns 0 and 1 as stat bonuses, and findSlots reads column 2 as a filter.
     */
    public static short[][][] itemStats = null;
    public static String[][] itemNames = null;

    // For each equipment slot, the stat indices it modifies (-1 = none)
    public static final byte[][] statIndexPairs = new byte[][] {{0, 2}, {4, -1}, {1, 3}, {5, 9}, {7, 8}, {11, 12},
            {10, -1}};

    /**
     * Three lists whose rows are [category, itemId, count]; category 5 is stored in list 0,
     * category 6 in list 2 and everything else in list 1.
     */
    public static short[][][] itemSlots = new short[3][][];

    /**
     * Three row lists of [a, b, c] unsigned-byte triples, replaced whenever refreshShopStock picks
     * a new level band.
     */
    public static short[][][] shopStock = new short[3][][];

    /**
     * Map position used by renderUnits to place the party or current sprite, and to centre the
     * camera at an offset of 120 and 160.
     */
    public static int cursorX = 200;
    public static int cursorY = 200;
    /**
     * Passed as the third argument of setPosition, the same argument addUnit fills with an
     * animation.
     */
    public static byte cursorScale = 2;
    public static byte[] partyIds = new byte[3];
    /**
     * Highest occupied index in partyIds; the loops go up to and including it, so it must stay in
     * step with the slots that are filled.
     */
    public static byte lastSlotIndex = 0;
    /**
     * -1 means no band is loaded, so the next refreshShopStock always reloads shopStock.
     */
    private static byte shopBand = -1;
    // [step][follower][x, y, animation, frame]
    private static short[][][] history = new short[5][2][4];

    /**
     * Three rows of seven values that together cover 0 to 20; magicIds carries on with 21 to 23.
     */
    public static final byte[][] skillIdsByType = new byte[][] {{0, 1, 2, 3, 4, 5, 6}, {14, 15, 16, 17, 18, 19, 20},
            {7, 8, 9, 10, 11, 12, 13}};
    public static final byte[] magicIds = new byte[] {21, 22, 23};

    public static byte[][] skillData;
    public static String[] skillNames;
    public static byte skillCount;
    // First item animation of effect sprite 104; the 24 skill animations come before it
    public static final byte itemTypeBase = 24;

    public GameData() {
    }

    /**
     * Order matters: loadTableData must come before updateStats and refreshVitals, because both
     * read itemStats.
     */
    public static void init() {
        if (GameCanvas.isHighTier()) {
            heroNames[1] = "卓雁凡";
        } else {
            heroNames[1] = "林醉双";
        }
        // Resetting here forces refreshShopStock to reload shopStock after the tables are reloaded.
        shopBand = -1;
        loadTableData("i");
        loadSkillNames("sk");
        BattleScreen.loadBattleData("f");
        BattleScreen.loadBossData("fb");
        // New game: applyGrowth adds growth on top of whatever baseStats holds, so it expects
        // level-one values there, such as those set by reset; unit 0 at level 5 gets four
        // levels of growth.
        if (GameCanvas.startRequested == true) {
            initUnits();
            initSlots();
            for (byte i = 0; i < 3; i++) {
                experience[i] = 0;
                applyGrowth(i, levels[i] - 1);
                refreshVitals(i);
            }
        } else if (GameCanvas.continueRequested == true) {
            for (byte i = 0; i < 3; i++) {
                applyGrowth(i, levels[i] - 1);
                updateStats(i);
            }
        }
    }

    /**
     * Stat 6 starts at 100 for unit 0 and at 0 in heroStats for units 1 and 2, while its
     * maximum is 100 for all three.
     */
    public static void reset() {
        baseStats = new short[][] { { 39, 23, 26, 14, 80, 24, 100, 22, 36, 12 }, { 26, 10, 15, 3, 36, 9, 100, 18, 35, 10 }, { 25, 9, 14, 5, 45, 8, 100, 26, 38, 15 } };
		heroStats = new short[][] { { 39, 23, 26, 14, 80, 24, 100, 22, 36, 12 }, { 26, 10, 15, 3, 36, 9, 0, 18, 35, 10 }, { 25, 9, 14, 5, 45, 8, 0, 26, 38, 15 } };
		maxStats = new short[][] { { 39, 23, 26, 14, 80, 24, 100, 22, 36, 12 }, { 26, 10, 15, 3, 36, 9, 100, 18, 35, 10 }, { 25, 9, 14, 5, 45, 8, 100, 26, 38, 15 } };
        setGold(500);
    }

    /**
     * The level of the unit in slot 0 picks a band: below 15 gives 1, 15 to 29 gives 2, 30 and
     * above gives 3; a level-20 leader loads "s2". The file is only read when the band changes.
     */
    public static void refreshShopStock() {
        int newBand = 3;
        if (getLevel(partyIds[0]) < 15) {
            newBand = 1;
        } else if (getLevel(partyIds[0]) < 30) {
            newBand = 2;
        }
        if (shopBand == newBand) {
            return;
        }
        shopBand = (byte) newBand;
        loadShopStock("s" + newBand);
    }

    /**
     * Only unit 0 starts in the party; equipment slots 0 and 2 get starting items and the rest are
     * set to -1, which updateStats treats as unequipped.
     */
    private static void initUnits() {
        partyIds[0] = 0;
        partyIds[1] = -1;
        partyIds[2] = -1;
        lastSlotIndex = 0;
        levels[0] = 5;
        levels[1] = 12;
        levels[2] = 18;
        heroStats[0][6] = 100;
        equipment[0][0] = 0;
        equipment[0][1] = -1;
        equipment[0][2] = 0;
        equipment[0][3] = -1;
        equipment[0][4] = -1;
        equipment[1][0] = 11;
        equipment[1][1] = -1;
        equipment[1][2] = 11;
        equipment[1][3] = -1;
        equipment[1][4] = -1;
        equipment[2][0] = 19;
        equipment[2][1] = -1;
        equipment[2][2] = 19;
        equipment[2][3] = -1;
        equipment[2][4] = -1;
    }

    /**
     * In flyer mode only Resources.flyer is moved and the party sprites are hidden;
     * otherwise every party sprite is moved and shown. Either way a reposition also reseeds the
     * trail history and moves the camera.
     */
    public static void renderUnits(boolean reposition) {
        byte slot;
        if (GameCanvas.flyerMode) {
            if (reposition) {
                Resources.flyer.setPosition(cursorX,
                        cursorY, cursorScale);
                snapshotHistory();
                Layout.setCamera(cursorX - 120, cursorY - 160);
            }
            for (slot = 0; slot <= lastSlotIndex; slot++) {
                Resources.sprites[partyIds[slot]].setActive(false);
            }
        } else {
            for (slot = 0; slot <= lastSlotIndex; slot++) {
                if (reposition) {
                    Resources.sprites[partyIds[slot]].setPosition(
                            cursorX, cursorY, cursorScale);
                }
                Resources.sprites[partyIds[slot]].setActive(true);
            }
            if (reposition) {
                snapshotHistory();
                Layout.setCamera(cursorX - 120, cursorY - 160);
            }
        }
    }

    /**
     * Fills the first free slot from 1 up; slot 0 is never used here, and a full party leaves the
     * call with no effect.
     */
    public static void addUnit(byte id) {
        for (int i = 1; i < 3; i++) {
            if (partyIds[i] == -1) {
                partyIds[i] = id;
                // The new sprite appears at the position and animation of sprites[id - 1], so id
                // must be at least 1.
                Resources.sprites[id].setPosition(
                        Resources.sprites[id - 1].posX,
                        Resources.sprites[id - 1].posY,
                        Resources.sprites[id - 1].animation);
                Resources.sprites[id].setActive(true);
                lastSlotIndex += 1;
                break;
            }
        }
    }

    /**
     * Searches from the end of the party; visible decides whether the removed unit's sprite stays
     * drawn after it leaves.
     */
    public static void removeUnit(byte id, boolean visible) {
        for (int i = lastSlotIndex; i >= 0; i--) {
            if (partyIds[i] == id) {
                partyIds[i] = -1;
                Resources.sprites[id].setActive(visible);
                // Closes the gap so slots stay packed, which is what makes decrementing
                // lastSlotIndex correct: removing slot 1 from [0, 1, 2] gives [0, 2, -1].
                shiftUnitsLeft((byte) i);
                lastSlotIndex -= 1;
                break;
            }
        }
    }

    /**
     * Slots 1 and 2 are pulled one place left when filled; the loop stops at index 1 because
     * partyIds has length 3.
     */
    private static void shiftUnitsLeft(byte start) {
        for (byte i = start; i < 2; i++) {
            if (partyIds[i + 1] != -1) {
                partyIds[i] = partyIds[i + 1];
                partyIds[i + 1] = -1;
            }
        }
    }

    public static boolean containsUnit(byte id) {
        for (byte i = lastSlotIndex; i >= 0; i--) {
            if (partyIds[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entering the mode hides party sprites and moves them to the origin, and activates
     * flyer. Leaving it first lets flyer push sprites from index 4 upward out of
     * its way.
     */
    public static void toggleFlyer() {
        GameCanvas.flyerMode = !GameCanvas.flyerMode;
        if (GameCanvas.flyerMode) {
            Resources.setState((byte) 4);
            for (byte slot = 0; slot <= lastSlotIndex; slot++) {
                if (partyIds[slot] != -1) {
                    Resources.sprites[partyIds[slot]].setActive(false);
                    Resources.sprites[partyIds[slot]].setX(0);
                    Resources.sprites[partyIds[slot]].setY(0);
                }
            }
            GameCanvas.lastDirection = -1;
            Resources.flyer.setActive(true);
        } else {
            for (int i = 4; i < Resources.spriteCount; i++) {
                Resources.flyer.pushAway(Resources.sprites[i]);
            }
            // Pixel to tile with 16-pixel tiles; x 100 gives tile 6, and the party is placed at 6
            // * 16 + 8 = 104.
            int tileX = Resources.flyer.posX >> 4;
            int tileY = Resources.flyer.posY >> 4;
            // Cannot leave this mode on a blocked tile
            if (Layout.tileAt(tileX, tileY) == 0
                    || Layout.tileAt(tileX, tileY) == -2) {
                // Tile values 0 and -2 keep the mode switched on, so the party is never dropped
                // onto those tiles.
                GameCanvas.flyerMode = true;
            } else {
                for (byte slot = 0; slot <= lastSlotIndex; slot++) {
                    if (partyIds[slot] != -1) {
                        Resources.sprites[partyIds[slot]].setPosition(
                                (tileX << 4) + 8,
                                (tileY << 4) + 8 + 4, (byte) 2);
                        Resources.sprites[partyIds[slot]].setActive(true);
                    }
                }
                snapshotHistory();
                GameCanvas.lastDirection = -1;
                Resources.setState((byte) 3);
            }
        }
    }

    /**
     * Same placement as leaving the mode in toggleFlyer, without the tile check, so it always exits
     * the mode.
     */
    public static void leaveFlyerMode() {
        GameCanvas.flyerMode = false;
        int tileX = Resources.flyer.posX >> 4;
        int tileY = Resources.flyer.posY >> 4;
        for (byte slot = 0; slot <= lastSlotIndex; slot++) {
            if (partyIds[slot] != -1) {
                Resources.sprites[partyIds[slot]].setPosition(
                        (tileX << 4) + 8, (tileY << 4) + 8 + 4,
                        (byte) 2);
                Resources.sprites[partyIds[slot]].setActive(true);
            }
        }
        snapshotHistory();
        GameCanvas.lastDirection = -1;
        Resources.setState((byte) 3);
    }

    /**
     * Cases fall through on purpose: with three members slot 1 is pushed before slot 0, so slot
     * 1's position is recorded before slot 0's follower (slot 1) is moved.
     */
    public static void advanceFollowers() {
        switch (lastSlotIndex) {
            case 2:
                pushHistory(1);
            case 1:
                pushHistory(0);
            case 0:
            default:
                break;
        }
    }

    /**
     * Shifts entries 0 to 3 into 1 to 4, records the sprite in this slot as entry 0, then moves
     * the next slot's sprite to entry 4, which after the shift holds what was recorded four calls
     * earlier.
     */
    private static void pushHistory(int slot) {
        for (byte step = 4; step > 0; step--) {
            history[step][slot][0] = history[step - 1][slot][0];
            history[step][slot][1] = history[step - 1][slot][1];
            history[step][slot][2] = history[step - 1][slot][2];
            history[step][slot][3] = history[step - 1][slot][3];
        }
        history[0][slot][0] = (short) Resources.sprites[partyIds[slot]].posX;
        history[0][slot][1] = (short) Resources.sprites[partyIds[slot]].posY;
        history[0][slot][2] = (short) Resources.sprites[partyIds[slot]].animation;
        history[0][slot][3] = (short) Resources.sprites[partyIds[slot]].frame;
        // The follower takes the leader's state from five steps ago
        Resources.sprites[partyIds[slot + 1]].setPosition(
                history[4][slot][0], history[4][slot][1],
                (byte) history[4][slot][2]);
        Resources.sprites[partyIds[slot + 1]].frame = (byte) history[4][slot][3];
    }

    /**
     * Fills every step for both followers with the leader's current state, so after a reposition
     * the followers start stacked on the leader and do not jump back to old trail entries.
     */
    public static void snapshotHistory() {
        for (byte step = 0; step < 5; step++) {
            for (byte slot = 0; slot < 2; slot++) {
                history[step][slot][0] = (short) Resources.sprites[partyIds[0]].posX;
                history[step][slot][1] = (short) Resources.sprites[partyIds[0]].posY;
                history[step][slot][2] = (short) Resources.sprites[partyIds[0]].animation;
                history[step][slot][3] = (short) Resources.sprites[partyIds[0]].frame;
            }
        }
    }

    /**
     * The parameter gives the highest slot to process. It does nothing while
     * GameCanvas.lastDirection is -1; otherwise odd animations 1, 3, 5 and 7 change to 0, 2, 4
     * and 6.
     */
    public static void applyLeaderMode(int lastSlot) {
        if (GameCanvas.lastDirection == -1) {
            return;
        }
        for (byte slot = 0; slot < lastSlot + 1; slot++) {
            switch (Resources.sprites[partyIds[slot]].animation) {
                case 1:
                    Resources.sprites[partyIds[slot]].setAnimation((byte) 0);
                    GameCanvas.lastDirection = -1;
                    break;
                case 3:
                    Resources.sprites[partyIds[slot]].setAnimation((byte) 2);
                    GameCanvas.lastDirection = -1;
                    break;
                case 5:
                    Resources.sprites[partyIds[slot]].setAnimation((byte) 4);
                    GameCanvas.lastDirection = -1;
                    break;
                case 7:
                    Resources.sprites[partyIds[slot]].setAnimation((byte) 6);
                    GameCanvas.lastDirection = -1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the first five rows of statIndexPairs are read, one per equipment slot. Example: unit 0
     * with item 0 in slot 0 gets maxStats[0][0] = 39 + itemStats[0][0][0] and maxStats[0][2] = 26
     * + itemStats[0][0][1].
     */
    private static void updateStats(byte unit) {
        for (int i = 0; i < equipment[unit].length; i++) {
            if (equipment[unit][i] == -1) {
                maxStats[unit][statIndexPairs[i][0]] = baseStats[unit][statIndexPairs[i][0]];
                if (statIndexPairs[i][1] != -1) {
                    maxStats[unit][statIndexPairs[i][1]] = baseStats[unit][statIndexPairs[i][1]];
                }
            } else {
                maxStats[unit][statIndexPairs[i][0]] = (short) (baseStats[unit][statIndexPairs[i][0]] + itemStats[i][equipment[unit][i]][0]);
                if (statIndexPairs[i][1] != -1) {
                    maxStats[unit][statIndexPairs[i][1]] = (short) (baseStats[unit][statIndexPairs[i][1]] + itemStats[i][equipment[unit][i]][1]);
                }
            }
        }

        // Stats 4 and 5 are only clamped to their maximum; stat 6 is left untouched
        for (int i = 0; i < maxStats[unit].length; i++) {
            // Stats other than 4, 5 and 6 have no separate current value and always equal their
            // maximum.
            if (i != 4 && i != 5) {
                if (i != 6) {
                    heroStats[unit][i] = maxStats[unit][i];
                }
            } else if (heroStats[unit][i] > maxStats[unit][i]) {
                heroStats[unit][i] = maxStats[unit][i];
            }
        }
    }

    /**
     * Unlike updateStats alone, this also fills stats 4 and 5 to their new maximum.
     */
    private static void refreshVitals(byte unit) {
        updateStats(unit);
        heroStats[unit][4] = maxStats[unit][4];
        heroStats[unit][5] = maxStats[unit][5];
    }

    /**
     * Only units in the party are refilled.
     */
    public static void syncVitals() {
        for (byte slot = 0; slot <= lastSlotIndex; slot++) {
            heroStats[partyIds[slot]][4] = maxStats[partyIds[slot]][4];
            heroStats[partyIds[slot]][5] = maxStats[partyIds[slot]][5];
        }
    }

    /**
     * levelDelta counts levels gained and is multiplied by each growth rate, so a two-level gain
     * for unit 0 adds 6 to stat 0 and 16 to stat 4.
     */
    private static void applyGrowth(byte unit, int levelDelta) {
        for (int stat = 0; stat < statCount; stat++) {
            baseStats[unit][stat] += growthRates[unit][stat] * levelDelta;
        }
    }

    /**
     * Spends experience one level at a time. Level 5 with 200 experience spends 180 to reach 6 and
     * keeps 20, which is below the 252 needed next, so it returns 1 after applying growth and
     * refilling stats 4 and 5.
     */
    private static int levelUp(byte unit) {
        if (levels[unit] >= levelCap) {
            levels[unit] = levelCap;
            experience[unit] = 0;
            return 0;
        }
        byte oldLevel = levels[unit];
        while (getExperience(unit) >= expForLevel(levels[unit])) {
            experience[unit] -= expForLevel(levels[unit]);
            levels[unit] += 1;
        }
        if (oldLevel < levels[unit]) {
            applyGrowth(unit, levels[unit] - oldLevel);
            refreshVitals(unit);
            return levels[unit] - oldLevel;
        }
        return 0;
    }

    /**
     * The number of levels gained from levelUp is not passed on to the caller.
     */
    public static void addExperience(byte unit, int amount) {
        experience[unit] += amount;
        levelUp(unit);
    }

    /**
     * Runs the same loop as levelUp on a local copy without changing any state; the same 200
     * experience at level 5 predicts a gain of 1.
     */
    public static int predictLevelGain(byte unit, int amount) {
        if (levels[unit] >= levelCap) {
            return 0;
        }
        byte level = levels[unit];
        for (int remaining = experience[unit] + amount; remaining >= expForLevel(level); level++) {
            remaining -= expForLevel(level);
        }
        if (level > levels[unit]) {
            return level - levels[unit];
        }
        return 0;
    }

    /**
     * Experience needed to leave a level is 6 * level * (level + 1): 180 at level 5 and 936 at
     * level 12.
     */
    public static int expForLevel(byte level) {
        return level * (level + 1) * 6;
    }

    public static int getExperience(byte unit) {
        return experience[unit];
    }

    public static byte getLevel(byte unit) {
        return levels[unit];
    }

    /**
     * List 1 starts empty; lists 0 and 2 hold categories 5 and 6, as addItem expects.
     */
    private static void initSlots() {
        itemSlots[1] = new short[0][];
        itemSlots[0] = new short[][] { { 5, 0, 3 }, { 5, 5, 3 } };
        itemSlots[2] = new short[][] { { 6, 0, 1 }, { 6, 1, 1 }, { 6, 2, 1 },
                { 6, 3, 1 }, { 6, 4, 1 } };
    }

    // itemCode encodes category * 100 + item id
    public static void addItem(int itemCode, int amount) {
        // Example: 612 with amount 3 adds three of item 12 in category 6.
        addItem((byte) (itemCode / 100), (byte) (itemCode % 100), amount);
    }

    /**
     * Equipment slot doubles as the item category: the old item goes back to the inventory and one
     * of the new item is taken out. An id of -1 on either side is ignored by addItem, so
     * equipping into or out of an empty slot works.
     */
    public static void equipItem(byte unit, byte slot, byte itemId) {
        addItem(slot, equipment[unit][slot], 1);
        equipment[unit][slot] = itemId;
        addItem(slot, itemId, -1);
        updateStats(unit);
    }

    /**
     * Uses up one item, then adds bonus column 0 to stat 4 and column 1 to stat 5, capped at their
     * maxima; zero or negative bonuses are skipped.
     */
    public static void useItem(byte unit, byte category, byte itemId) {
        addItem(category, itemId, -1);
        if (itemStats[category][itemId][0] > 0) {
            heroStats[unit][4] += itemStats[category][itemId][0];
            if (heroStats[unit][4] > maxStats[unit][4]) {
                heroStats[unit][4] = maxStats[unit][4];
            }
        }
        if (itemStats[category][itemId][1] > 0) {
            heroStats[unit][5] += itemStats[category][itemId][1];
            if (heroStats[unit][5] > maxStats[unit][5]) {
                heroStats[unit][5] = maxStats[unit][5];
            }
        }
    }

    /**
     * Negative ids or categories and a zero delta are ignored. A match is adjusted and removed
     * once its count reaches 0 or less; a new entry is only added for a positive delta. The list
     * is rebuilt each time an entry is added or removed.
     */
    public static void addItem(byte category, byte itemId, int delta) {
        if (itemId < 0 || category < 0 || delta == 0) {
            return;
        }
        // Category 5 goes to list 0, category 6 to list 2, all others to list 1
        int group = 1;
        if (category == 5) {
            group = 0;
        } else if (category == 6) {
            group = 2;
        }
        int count = itemSlots[group].length;
        for (int i = 0; i < count; i++) {
            if (category == itemSlots[group][i][0]
                    && itemId == itemSlots[group][i][1]) {
                itemSlots[group][i][2] += delta;
                if (itemSlots[group][i][2] <= 0) {
                    removeSlot((byte) group, i, count);
                }
                return;
            }
        }
        if (delta < 0) {
            return;
        }
        short[][] old = itemSlots[group];
        itemSlots[group] = new short[count + 1][3];
        System.arraycopy(old, 0, itemSlots[group], 0, count);
        itemSlots[group][count][0] = (short) category;
        itemSlots[group][count][1] = (short) itemId;
        itemSlots[group][count][2] = (short) delta;
    }

    /**
     * Builds a list one shorter, copying the rows before and after index.
     */
    private static void removeSlot(byte group, int index, int count) {
        short[][] old = itemSlots[group];
        itemSlots[group] = new short[count - 1][3];
        System.arraycopy(old, 0, itemSlots[group], 0, index);
        System.arraycopy(old, index + 1, itemSlots[group], index, count - index - 1);
    }

    /**
     * Returns rows of the given category whose itemStats column 2 equals filter or is -1, which
     * matches any filter. The result holds the same row arrays as itemSlots, so changing one also
     * changes the inventory.
     */
    public static short[][] findSlots(byte category, byte filter) {
        short[][] empty = new short[0][];
        int group = 1;
        if (category == 5) {
            group = 0;
        } else if (category == 6) {
            group = 2;
        }
        // The group mapping is the same as in addItem.
        if (itemSlots[group] == null) {
            return empty;
        }
        int count = itemSlots[group].length;
        int[] indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = -1;
        }
        int found = 0;
        for (int i = 0; i < count; i++) {
            if (itemSlots[group][i][0] != category) {
                continue;
            }
            if (itemStats[category][itemSlots[group][i][1]][2] == filter
                    || itemStats[category][itemSlots[group][i][1]][2] == -1) {
                indices[found] = i;
                found++;
            }
        }
        if (found == 0) {
            return empty;
        }
        short[][] result = new short[found][3];
        for (int i = 0; i < found; result[i] = itemSlots[group][indices[i]], i++)
            ;
        return result;
    }

    /**
     * Positive deltas are always added. A spend that would go negative is undone: 500 with -600
     * gives -100, is reverted to 500 and returns false.
     */
    public static boolean changeGold(int delta) {
        gold += delta;
        if (delta < 0 && gold < 0) {
            gold -= delta;
            return false;
        }
        return true;
    }

    public static int getGold() {
        return gold;
    }

    public static void setGold(int amount) {
        gold = amount;
    }

    /**
     * Format per formation: one unsigned byte row count, then three unsigned bytes per row. An
     * IOException is swallowed, which can leave shopStock only partly filled.
     */
    private static void loadShopStock(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass()
                    .getResourceAsStream("/d/" + name + ".hy"));
            shopStock = new short[3][][];
            for (int i = 0; i < 3; i++) {
                int rows = stream.readUnsignedByte();
                shopStock[i] = new short[rows][3];
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < 3; col++) {
                        shopStock[i][row][col] = (short) stream.readUnsignedByte();
                    }
                }
            }
            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * Seven categories, each made of a name count byte, that many UTF strings, a column count
     * byte, then names times columns signed shorts.
     */
    private static void loadTableData(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass()
                    .getResourceAsStream("/d/" + name + ".hy"));
            itemStats = new short[7][][];
            itemNames = new String[7][];
            for (int i = 0; i < 7; i++) {
                int size = stream.readUnsignedByte();
                itemNames[i] = new String[size];
                for (int row = 0; row < size; row++) {
                    itemNames[i][row] = stream.readUTF();
                }
                size = stream.readUnsignedByte();
                itemStats[i] = new short[itemNames[i].length][size];
                for (int row = 0; row < itemNames[i].length; row++) {
                    for (int col = 0; col < size; col++) {
                        itemStats[i][row][col] = stream.readShort();
                    }
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * A count byte, that many UTF strings, a column count byte, then count times columns signed
     * bytes.
     */
    private static void loadSkillNames(String name) {
        try {
            DataInputStream stream = new DataInputStream(name.getClass()
                    .getResourceAsStream("/d/" + name + ".hy"));
            skillCount = (byte) stream.readUnsignedByte();
            skillNames = new String[skillCount];
            for (int i = 0; i < skillCount; i++) {
                skillNames[i] = stream.readUTF();
            }
            int columns = stream.readUnsignedByte();
            skillData = new byte[skillCount][columns];
            for (int i = 0; i < skillCount; i++) {
                for (int col = 0; col < columns; col++) {
                    skillData[i][col] = stream.readByte();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException e) {
        }
    }

    /**
     * updateStats, useItem and findSlots read itemStats, so they need init to reload the
     * tables after this is called.
     */
    public static void clearCaches() {
        skillNames = null;
        skillData = null;
        itemStats = null;
        itemNames = null;
        shopStock = null;
    }
}
