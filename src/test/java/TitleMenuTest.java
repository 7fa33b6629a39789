import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Start-up and the title menu, driven with the device keys as a new player does: logo, splash,
 * the music question, the title picture, and every entry of the title menu (leaving the game is
 * in StartAndExitTest), and the pause screen the game shows when the host hides it.
 */
public class TitleMenuTest extends GameTestBase {

    // Title menu rows (menuOrder values; the label row of /u/m).
    private static final int NEW_GAME = 0;
    private static final int CONTINUE = 1;
    private static final int SOUND = 3;
    private static final int HELP = 4;
    private static final int ABOUT = 5;
    private static final int EXIT = 6;

    // Fill colours of HudPainter.drawButton: plain and highlighted.
    private static final int BUTTON = 0x122732;
    private static final int BUTTON_LIT = 0x655120;

    private int cursorRow() {
        return ((byte[]) game.get("GameCanvas", "menuOrder"))[game.getInt("GameCanvas", "menuCursor")];
    }

    /** Moves the cursor down to the row and confirms it. */
    private void choose(int row) {
        int count = game.getInt("GameCanvas", "menuCount");
        for (int i = 0; i < count && cursorRow() != row; i++) {
            game.tap(GameDriver.DOWN);
        }
        assertEquals(row, cursorRow());
        game.tap(GameDriver.FIRE);
    }

    /** Colour of the title menu button in line i (left end of its fill, clear of label and arrows). */
    private int menuButton(int i) {
        return game.pixel(76, 78 + i * 23 + 9);
    }

    /** Colour of the card of save slot i on the continue page (clear of its texts and icons). */
    private int slotCard(int i) {
        return game.pixel(45 + i * 84, 220);
    }

    /** How many of the 8 volume bars are lit (yellow); the others are black. */
    private int litBars() {
        int lit = 0;
        for (int i = 0; i < 8; i++) {
            int colour = game.pixel(84 + i * 10, 176);
            assertTrue("bar " + i + " is " + Integer.toHexString(colour), colour == 0xFFFF00 || colour == 0);
            lit += colour == 0xFFFF00 ? 1 : 0;
        }
        return lit;
    }

    @Test
    public void startUpLeadsThroughMusicQuestionToTitleMenu() {
        // Logo, then splash: white screens that pass by themselves.
        game.waitUntil(() -> game.scene() == -1 && game.frames() > 0, 10000);
        assertEquals(0xFFFFFF, game.pixel(2, 2));
        game.waitUntil(() -> game.scene() == 1, 10000);
        game.waitFrames(1);
        assertEquals(0xFFFFFF, game.pixel(2, 2));

        // The music question on black; SOFT1 says yes: level 2 and the title music.
        game.waitUntil(() -> game.scene() == 3, 30000);
        assertEquals(1, game.getInt("GameCanvas", "previousScene"));
        game.settle();
        assertEquals(0, game.pixel(2, 2));
        game.tap(GameDriver.SOFT1);
        game.waitUntil(() -> game.scene() == 4, 5000);
        assertEquals(2, game.getInt("Resources", "soundLevel"));
        assertEquals(2, game.getInt("Resources", "musicTrack"));

        // The title picture swallows keys while it builds up, then any key shows the menu.
        game.tap(GameDriver.STAR);
        assertTrue(game.flag("introActive"));
        game.callUpMenu(GameDriver.STAR);
        assertEquals(6, game.getInt("GameCanvas", "menuCount"));
        assertEquals(NEW_GAME, cursorRow());
        assertEquals(BUTTON_LIT, menuButton(0));
        assertEquals(BUTTON, menuButton(1));

        // UP and DOWN move the lit button, wrapping round; SOFT2 goes back to the title picture.
        game.tap(GameDriver.DOWN);
        game.settle();
        assertEquals(CONTINUE, cursorRow());
        assertEquals(BUTTON, menuButton(0));
        assertEquals(BUTTON_LIT, menuButton(1));
        game.tapAll(GameDriver.UP, GameDriver.UP);
        game.settle();
        assertEquals(EXIT, cursorRow());
        assertEquals(BUTTON_LIT, menuButton(5));
        game.tap(GameDriver.SOFT2);
        assertTrue(game.flag("introActive"));
        game.callUpMenu(GameDriver.NUM7);
        assertEquals(EXIT, cursorRow());
    }

    @Test
    public void newGameStartsLoading() {
        game.reachTitleMenu();
        choose(NEW_GAME);
        game.waitUntil(() -> game.scene() == 7, 5000);
        game.settle();
        assertEquals(0, game.pixel(2, 2)); // the black loading screen
        // The new-game step of the loading sets the first map.
        game.waitUntil(() -> game.getInt("GameCanvas", "stageId") == 4, 5000);
    }

    @Test
    public void continueShowsBothSlotsAndRefusesAnEmptyOne() throws Exception {
        // A save summary as the game writes it: slot 2 (saved last) holds hero 0 alone at level 5.
        RecordStore store = RecordStore.openRecordStore("ss_llv", true);
        byte[] summary = { 1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, 0, 5, 1, 1 };
        store.addRecord(summary, 0, summary.length);
        store.closeRecordStore();
        game.restart();

        game.reachTitleMenu();
        assertEquals(CONTINUE, cursorRow()); // a save exists: the cursor starts on continue
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> game.scene() == 16, 5000);
        game.settle();
        assertEquals(-1, ((byte[][]) game.get("GameCanvas", "saveSlots"))[0][3]);
        assertEquals(0, ((byte[][]) game.get("GameCanvas", "saveSlots"))[1][3]);
        assertEquals(0, game.getInt("GameCanvas", "saveCursor"));
        assertEquals(BUTTON_LIT, slotCard(0));
        assertEquals(BUTTON, slotCard(1));
        assertEquals(BUTTON_LIT, game.pixel(52, 131)); // slot 1 has no hero icon ("empty")
        int icon = game.pixel(136, 131); // slot 2 shows its hero's icon
        assertTrue(Integer.toHexString(icon), icon != BUTTON && icon != BUTTON_LIT);

        // Slot 1 is empty: FIRE does nothing.
        game.tap(GameDriver.FIRE);
        game.waitFrames(5);
        assertEquals(16, game.scene());
        assertFalse(game.getInt("GameCanvas", "transitionActive") != 0);

        // SOFT2 goes back to the menu; RIGHT picks slot 2, which loads.
        game.tap(GameDriver.SOFT2);
        game.waitUntil(() -> game.scene() == 4, 5000);
        assertFalse(game.flag("introActive"));
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> game.scene() == 16, 5000);
        game.tap(GameDriver.RIGHT);
        game.settle();
        assertEquals(1, game.getInt("GameCanvas", "saveCursor"));
        assertEquals(BUTTON, slotCard(0));
        assertEquals(BUTTON_LIT, slotCard(1));
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> game.scene() == 7, 5000);
        assertFalse(game.getInt("GameCanvas", "startRequested") != 0); // loading a save, not a new game
    }

    @Test
    public void soundVolumeFollowsLeftAndRight() {
        game.answerMusic(GameDriver.FIRE); // yes: level 2
        game.callUpMenu(GameDriver.FIRE);
        choose(SOUND);
        game.waitUntil(() -> game.scene() == 3, 5000);
        game.settle();
        assertEquals(2, litBars());

        for (int i = 0; i < 7; i++) {
            game.tap(GameDriver.RIGHT);
        }
        game.settle();
        assertEquals(8, game.getInt("Resources", "soundLevel"));
        assertEquals(8, litBars());
        for (int i = 0; i < 9; i++) {
            game.tap(GameDriver.LEFT);
        }
        game.settle();
        assertEquals(0, game.getInt("Resources", "soundLevel"));
        assertEquals(0, litBars());
        game.tap(GameDriver.NUM6);
        game.settle();
        assertEquals(1, game.getInt("Resources", "soundLevel"));
        assertEquals(1, litBars());

        game.tap(GameDriver.SOFT1);
        game.waitUntil(() -> game.scene() == 4, 5000);
        assertFalse(game.flag("introActive"));
    }

    @Test
    public void helpScrollsIntroductionAndControlsWithUpAndDown() {
        game.reachTitleMenu();
        choose(HELP);
        game.waitUntil(() -> game.scene() == 5, 5000);
        game.settle();
        int lines = game.getInt("GameCanvas", "introCount");
        int last = game.getInt("GameCanvas", "listVisible") - 1;
        assertEquals(6, game.getInt("GameCanvas", "listCount"));
        assertEquals(lines - 6, last);
        assertEquals(0, game.getInt("GameCanvas", "listScroll"));
        assertEquals(BUTTON_LIT, game.pixel(193, 89)); // scroll bar knob at the top
        assertEquals(BUTTON, game.pixel(193, 217));

        // Holding DOWN scrolls a line a frame down to the last line of the controls.
        game.hold(GameDriver.DOWN, last + 10);
        game.settle();
        assertEquals(last, game.getInt("GameCanvas", "listScroll"));
        assertEquals(BUTTON, game.pixel(193, 89));
        assertEquals(BUTTON_LIT, game.pixel(193, 217));
        game.hold(GameDriver.UP, last + 10);
        game.settle();
        assertEquals(0, game.getInt("GameCanvas", "listScroll"));

        game.tap(GameDriver.SOFT2);
        game.waitUntil(() -> game.scene() == 4, 5000);
        assertEquals(HELP, cursorRow());
    }

    @Test
    public void aboutShowsTheCredits() {
        game.reachTitleMenu();
        choose(ABOUT);
        game.waitUntil(() -> game.scene() == 5, 5000);
        game.settle();
        assertEquals(ABOUT, cursorRow()); // paintTextList draws creditLines for this row
        assertEquals(game.getInt("GameCanvas", "creditCount") - 5, game.getInt("GameCanvas", "listVisible"));
        assertEquals(0, game.getInt("GameCanvas", "listScroll"));
        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> game.scene() == 4, 5000);
    }

    @Test
    public void exitQuestionGoesBackWithSoft2() {
        game.reachTitleMenu();
        choose(EXIT);
        game.waitUntil(() -> game.scene() == 12, 5000);
        game.tap(GameDriver.SOFT2);
        game.waitUntil(() -> game.scene() == 4, 5000);
        assertFalse(game.flag("introActive"));
        assertEquals(EXIT, cursorRow());
        game.waitFrames(5);
        assertFalse(game.hasEnded());
    }

    @Test
    public void pauseScreenReturnsToTheScreenItLeft() throws Exception {
        game.reachTitleMenu();
        game.tapAll(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(HELP, cursorRow());

        // What MicroEmulator does when its window is minimised and restored (Main's window listener).
        assertTrue(game.pixel(2, 2) != 0);
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        assertEquals(-10, game.scene());
        assertTrue(game.getInt("GameCanvas", "paused") != 0); // the loop draws nothing while hidden
        access.startApp();
        game.waitFrames(3);
        assertEquals(-10, game.scene());
        assertEquals(0, game.pixel(2, 2)); // the black pause screen

        game.tap(GameDriver.NUM1);
        game.waitUntil(() -> game.scene() == 4, 5000);
        game.settle();
        assertFalse(game.flag("introActive"));
        assertEquals(HELP, cursorRow());
        assertEquals(BUTTON_LIT, menuButton(3));
    }
}
