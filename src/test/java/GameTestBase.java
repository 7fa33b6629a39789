import org.junit.After;
import org.junit.Before;

/** What every test of the game shares: a fresh game (GameDriver.start()) before it, closed after it. */
public abstract class GameTestBase {

    protected GameDriver game;

    @Before
    public void startGame() {
        game = GameDriver.start();
    }

    @After
    public void closeGame() {
        game.close();
    }
}
