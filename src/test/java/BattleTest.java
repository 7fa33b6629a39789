import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

/**
 * Battles (scene 8, BattleScreen) from a new game on stage 4: the roaming enemy touched on the
 * map, the battle commands (attack, skill, special attack, item, battle shop, flee), victory with
 * its rewards, defeat, and a scripted battle.
 */
public class BattleTest extends GameTestBase {

    // BattleScreen states
    private static final int HERO_TARGET = 0;
    private static final int COMMANDS = 1;
    private static final int ENEMY_TARGET = 2;
    private static final int SKILLS = 3;
    private static final int SPECIAL = 4;
    private static final int REWARDS = 11;
    // Stage 4: sprite index of the roaming enemy (tier 1: /d/f.hy type 0, level 1-2)
    private static final int ENEMY_SPRITE = 9;

    /** New game from the title; dialogs and the prologue are passed until the hero walks (scene 10). */
    @Before
    public void newGameOnTheMap() {
        game.newGame();
    }

    // ---- reading the game ----

    private Object battle() {
        return game.field(game.get("Midlet", "gameScreen"), "battleScreen");
    }

    private int battleInt(String name) {
        Object b = battle();
        return b == null ? -99 : ((Number) game.field(b, name)).intValue();
    }

    private int state() {
        return battleInt("state");
    }

    private short[] enemy(int i) {
        return ((short[][]) game.field(battle(), "enemyStats"))[i];
    }

    private short[] rewards() {
        return (short[]) game.field(battle(), "rewards");
    }

    private boolean message() {
        return game.getInt("MainMenuScreen", "messageShown") != 0;
    }

    private String messageText() {
        return (String) game.get("MainMenuScreen", "messageText");
    }

    /** Current stats of hero 0: 0 attack, 4 HP, 5 MP, 6 special gauge. */
    private short[] hero() {
        return ((short[][]) game.get("GameData", "heroStats"))[0];
    }

    // ---- playing ----

    /** Starts a random battle with the stage's roaming enemy the way touching it does (setup). */
    private void randomBattle() {
        game.set("BattleScreen", "enemyTier", 1);
        game.set("GameCanvas", "hitIndex", ENEMY_SPRITE);
        game.set("GameCanvas", "stageClear", true);
        game.call("GameCanvas", "startTransition", 7);
        game.waitUntil(() -> game.scene() == 8, 20000);
    }

    /** Waits for a hero's turn: the command ring. */
    private void awaitCommands() {
        game.waitUntil(() -> game.scene() == 8 && state() == COMMANDS && !message() && !game.flag("transitionActive"),
                30000);
        game.waitFrames(2);
    }

    /** Picks a command of the ring (2 attack, 3 skill, 4 item, 5 shop, 6 flee, 7 special) with the key. */
    private void command(int index, int key) {
        for (int i = 0; i < 3 && battleInt("menuIndex") != index; i++) {
            game.tap(key);
        }
        assertEquals(index, battleInt("menuIndex"));
        game.tap(GameDriver.FIRE);
    }

    /** Waits for the message the last key brought up and returns its text; any key closes it. */
    private String closeMessage() {
        game.waitUntil(this::message, 5000);
        String text = messageText();
        game.waitFrames(1);
        if (!game.flag("transitionActive")) { // a message over a wipe is left behind with the battle
            game.tap(GameDriver.FIRE);
            game.waitUntil(() -> !message(), 5000);
        }
        return text;
    }

    /** Attacks (and closes messages) until the condition holds. */
    private void attackUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120000;
        while (!done.getAsBoolean()) {
            assertTrue("the battle did not end", System.currentTimeMillis() < end);
            if (game.scene() == 8 && !message() && (state() == COMMANDS || state() == ENEMY_TARGET)) {
                game.tap(GameDriver.FIRE);
            } else if (message()) {
                game.tap(GameDriver.FIRE);
            } else {
                game.waitFrames(1);
            }
        }
    }

    // ---- the jobs ----

    @Test
    public void touchingTheRoamingEnemyStartsABattleWonForExperienceAndMoney() {
        // setup: experience just short of levels 6, 7 and 8, so the win shows the level-ups
        ((int[]) game.get("GameData", "experience"))[0] = 760;
        // Walk as a player: down, west to the gap in the fence, north, then east into the enemy.
        game.walkUntil(GameDriver.DOWN, () -> game.heroY() >= 232);
        game.walkUntil(GameDriver.LEFT, () -> game.heroX() <= 72);
        game.walkUntil(GameDriver.UP, () -> game.heroY() <= 92);
        game.walkUntil(GameDriver.RIGHT, () -> game.scene() != 10);
        game.waitUntil(() -> game.scene() == 8, 20000);
        awaitCommands();
        assertEquals(1, battleInt("enemyCount")); // a level-5 leader meets one enemy
        int level = ((byte[]) game.field(battle(), "enemyLevels"))[0];
        assertTrue("tier 1 enemy level " + level, level == 1 || level == 2);
        int goldBefore = game.money();
        attackUntil(() -> state() == REWARDS);
        short[] rewards = rewards();
        int base = (11 + (level - 1 >> 2)) * level;
        assertEquals(2 * (base * (100 - (5 - level) * 20 / 3) / 100), rewards[0]); // experience x2
        assertEquals(4 * (25 * level + level / 3), rewards[1]); // money x4 (no purchases: always on)
        List<String> shown = new ArrayList<String>();
        while (game.scene() == 8) {
            if (state() == REWARDS && !game.flag("transitionActive")) {
                int index = battleInt("rewardIndex");
                String what = index == -1 ? "win" : battleInt("learnTimer") > 0 ? "learn " + game.field(battle(), "learnedSkillName")
                        : battleInt("levelUpTimer") > 0 ? "level " + ((byte[]) game.field(battle(), "heroLevels"))[0]
                        : index == 0 ? "exp" : index == 1 ? "gold" : "item";
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(what)) {
                    shown.add(what);
                }
                game.tap(GameDriver.FIRE);
            } else {
                game.waitFrames(1);
            }
        }
        List<String> expected = new ArrayList<String>();
        for (String s : new String[] {"win", "exp", "level 6", "level 7", "level 8", "learn \u6e05\u98ce", "gold"}) {
            expected.add(s);
        }
        for (int i = 2; i < rewards.length; i++) {
            expected.add("item");
        }
        assertEquals(expected, shown);

        game.waitUntil(game::walking, 20000);
        assertTrue("the beaten enemy is gone", ((Boolean) game.field(game.sprite(ENEMY_SPRITE), "inactive")));
        assertEquals(goldBefore + rewards[1], game.money());
        assertEquals(8, ((byte[]) game.get("GameData", "levels"))[0]);
        assertEquals(760 + rewards[0] - 6 * (5 * 6 + 6 * 7 + 7 * 8), ((int[]) game.get("GameData", "experience"))[0]);
        assertEquals(((short[][]) game.get("GameData", "maxStats"))[0][4], hero()[4]); // refilled on level-up
    }

    @Test
    public void skillsNeedMpAndLearningAndTheSpecialAttackAFullGauge() {
        randomBattle();
        awaitCommands();
        // The special attack: hero 0 starts with a full gauge; it hits every enemy and empties it.
        assertEquals(100, hero()[6]);
        int before = enemy(0)[4];
        command(7, GameDriver.UP);
        assertEquals(SPECIAL, state());
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE); // use it, on all enemies
        game.waitUntil(() -> enemy(0)[4] != before, 10000);
        assertEquals(0, hero()[6]);

        // Next turn the ring no longer offers it; the skill list refuses what MP or level forbid.
        awaitCommands();
        game.tapAll(GameDriver.UP, GameDriver.UP);
        assertEquals(3, battleInt("menuIndex"));
        assertEquals(36, hero()[5]);
        game.tap(GameDriver.FIRE);
        assertEquals(SKILLS, state());
        assertEquals(3, battleInt("unlockedSkillCount")); // learnt at levels 1, 3 and 5
        game.tapAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("\u5143\u6c14\u4e0d\u8db3", closeMessage()); // skill 2 costs 40 MP
        game.tapAll(GameDriver.DOWN, GameDriver.FIRE);
        assertEquals("\u672a\u4e60\u5f97\u6b64\u6280\u80fd", closeMessage()); // skill 3: level 8
        assertEquals(SKILLS, state());
        assertEquals(36, hero()[5]);

        // Skill 0 (5 MP) on the enemy.
        game.tapAll(GameDriver.UP, GameDriver.UP, GameDriver.UP);
        int hp = enemy(0)[4];
        game.tap(GameDriver.FIRE);
        assertEquals(ENEMY_TARGET, state());
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> state() != 7, 10000);
        assertEquals(31, hero()[5]);
        assertTrue(enemy(0)[4] < hp);
    }

    @Test
    public void itemsHealAnAllyOrHitAnEnemyAndAreUsedUp() {
        randomBattle();
        awaitCommands();
        // Battle shop: buy one small pill (price 5 x 4).
        int gold = game.money();
        command(5, GameDriver.RIGHT);
        game.waitUntil(() -> game.scene() == 11, 5000);
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE); // pill 500, quantity 1
        assertEquals(gold - 20, game.money());
        assertEquals(4, game.itemCount(500));
        game.tap(GameDriver.SOFT2);
        game.waitUntil(() -> game.scene() == 8, 5000);
        awaitCommands();

        // Heal: the pill gives 50 HP and is used up.
        hero()[4] = 30; // setup: a wounded hero
        command(4, GameDriver.LEFT);
        game.waitUntil(() -> game.scene() == 11, 5000);
        game.tapAll(GameDriver.FIRE, GameDriver.FIRE); // pill 500, "use"
        game.waitUntil(() -> game.scene() == 8 && state() == HERO_TARGET, 5000);
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> hero()[4] != 30, 10000);
        assertEquals(80, hero()[4]);
        assertEquals(3, game.itemCount(500));

        // Hit: the fire charm takes 40 HP off the enemy and is gone.
        awaitCommands();
        int hp = enemy(0)[4];
        command(4, GameDriver.LEFT);
        game.waitUntil(() -> game.scene() == 11, 5000);
        game.tapAll(GameDriver.RIGHT, GameDriver.FIRE, GameDriver.FIRE); // list of charms, 600, "use"
        game.waitUntil(() -> game.scene() == 8 && state() == ENEMY_TARGET, 5000);
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> enemy(0)[4] != hp, 10000);
        assertEquals(Math.max(0, hp - 40), enemy(0)[4]);
        assertEquals(0, game.itemCount(600));
    }

    @Test
    public void aLostBattleShowsTheDefeatAndReturnsToTheTitle() {
        randomBattle();
        awaitCommands();
        hero()[4] = 1; // setup: a weak party
        hero()[0] = 1;
        List<String> messages = new ArrayList<String>();
        attackUntil(() -> {
            if (message() && (messages.isEmpty() || !messages.get(messages.size() - 1).equals(messageText()))) {
                messages.add(messageText());
            }
            return game.scene() == 4;
        });
        assertTrue(messages.toString(), messages.contains("\u5168\u519b\u9635\u4ea1"));
        game.waitUntil(() -> !game.flag("transitionActive"), 10000);
        assertEquals(4, game.scene());
    }

    @Test
    public void fleeingARandomBattleIsLeftToChance() {
        randomBattle();
        int gold = game.money();
        List<String> messages = new ArrayList<String>();
        while (messages.isEmpty() || messages.get(messages.size() - 1).equals("\u9003\u8dd1\u5931\u8d25")) {
            assertTrue(messages.toString(), messages.size() < 30);
            awaitCommands();
            command(6, GameDriver.DOWN);
            messages.add(closeMessage());
        }
        assertEquals("\u6210\u529f\u9003\u8dd1", messages.get(messages.size() - 1));
        game.waitUntil(game::walking, 20000);
        assertEquals(gold, game.money());
    }

    @Test
    public void theGuardsBattleRefusesFleeingAndTheStoryGoesOnAfterTheWin() {
        // Task levels 1-3 as a player plays them: the Elder, then the trigger zone on the east lane.
        game.walkUntil(GameDriver.DOWN, () -> game.getInt("GameCanvas", "contactActorId") == 0);
        game.tap(GameDriver.FIRE);
        game.playToWalking();
        assertEquals(2, game.getInt("GameCanvas", "playerLevel"));
        game.walkUntil(GameDriver.UP, () -> game.heroY() <= 212); // the lane below the Guard
        game.walkUntil(GameDriver.RIGHT, () -> game.scene() == 9);
        game.playToWalking();
        assertEquals(3, game.getInt("GameCanvas", "playerLevel"));
        game.walkUntil(GameDriver.RIGHT, () -> game.heroX() >= 328);
        game.walkUntil(GameDriver.UP, () -> game.getInt("GameCanvas", "contactActorId") == 1);
        game.tap(GameDriver.FIRE);
        game.playUntil(() -> game.scene() == 8);

        assertTrue(game.flag("gameOver")); // a scripted battle
        for (int i = 0; i < 2; i++) {
            awaitCommands();
            command(6, GameDriver.DOWN);
            assertEquals("\u9003\u8dd1\u5931\u8d25", closeMessage());
        }
        attackUntil(() -> state() == REWARDS);
        while (game.scene() == 8) {
            if (state() == REWARDS && !game.flag("transitionActive")) {
                game.tap(GameDriver.FIRE);
            } else {
                game.waitFrames(1);
            }
        }
        game.waitUntil(() -> game.flag("dialogActive"), 20000);
        assertEquals(9, game.scene());
        assertEquals("\u5b88\u536b\uff1a\u597d\u8eab\u624b\uff01\u4e1c\u95e8\u5df2\u7ecf\u6253\u5f00\u4e86\u3002",
                game.get("Sprites", "dialogText"));
        game.playToWalking();
        assertEquals(4, game.getInt("GameCanvas", "playerLevel"));
    }

    @Test
    public void theAttackHitsThePickedEnemy() {
        // setup: a scripted battle against boss rows 0-2, as the script's battle command sets it up
        game.set("BattleScreen", "maxEnemies", 3);
        byte[] bosses = (byte[]) game.get("BattleScreen", "bossIds");
        bosses[0] = 0;
        bosses[1] = 1;
        bosses[2] = 2;
        game.set("GameCanvas", "gameOver", true);
        game.call("GameCanvas", "startTransition", 7);
        awaitCommands();
        game.tap(GameDriver.FIRE); // attack
        assertEquals(ENEMY_TARGET, state());
        assertEquals(0, battleInt("selectedEnemy"));
        game.tap(GameDriver.DOWN);
        assertEquals(1, battleInt("selectedEnemy"));
        assertTrue((String) game.field(battle(), "menuTitle"), ((String) game.field(battle(), "menuTitle")).startsWith("\u72fc\u738b"));
        short[] hp = {enemy(0)[4], enemy(1)[4], enemy(2)[4]};
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> state() != 7, 10000);
        short[] damage = (short[]) game.field(battle(), "damageDealt");
        assertEquals(hp[0], enemy(0)[4]);
        assertEquals(hp[1] - damage[1], enemy(1)[4]);
        assertEquals(hp[2], enemy(2)[4]);
    }
}
