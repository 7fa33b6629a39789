import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** The game starts on its own up to the music question, shows the title menu and quits from it. */
public class StartAndExitTest extends GameTestBase {

    @Test
    public void startsAndQuitsFromTheTitleMenu() {
        // Logo and splash pass by themselves; then the game asks whether to play music (scene 3).
        game.waitUntil(() -> game.scene() == 3, 30000);
        game.waitFrames(2);
        BufferedImage screen = game.screen();
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());

        game.answerMusic(GameDriver.SOFT2); // no music
        // The title intro takes a key only after about 60 frames.
        game.callUpMenu(GameDriver.FIRE);

        byte[] order = (byte[]) game.get("GameCanvas", "menuOrder");
        int count = game.getInt("GameCanvas", "menuCount");
        for (int i = 0; i < count && order[game.getInt("GameCanvas", "menuCursor")] != 6; i++) {
            game.tap(GameDriver.UP);
        }
        assertEquals(6, order[game.getInt("GameCanvas", "menuCursor")]);

        game.tap(GameDriver.FIRE);
        game.waitUntil(() -> game.scene() == 12, 5000); // "quit the game?"
        assertFalse(game.hasEnded());
        game.tap(GameDriver.FIRE);
        game.waitForEnd(5000);
        assertTrue(game.hasEnded());
    }
}
