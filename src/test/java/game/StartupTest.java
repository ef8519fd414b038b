package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends Harness {
    @Test
    public void bootReachesMainMenu() throws Throwable {
        if (outside()) return;
        toMainMenu();
        assertEquals(9, game.getState());
        assertEquals(2, Engine.state);
        assertTrue(visible("mainmenu"));
    }
}
