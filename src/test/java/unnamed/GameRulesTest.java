package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the game windows rest on: the settings' time rows and the clocks. */
class GameRulesTest {
    @BeforeAll
    static void setUp() {
        Messages.load("unnamed/strings");
    }

    @Test
    void aClockRunsOutAndCanadianTimeGoesOnWithItsStones() throws Exception {
        Rules rules = new Rules();
        rules.setTimeSystem(1);
        GoClock absolute = new GoClock(rules);
        absolute.setTimeAndStones(30, -1);
        absolute.start();
        Thread.sleep(60);
        assertEquals(0, absolute.getDisplaySeconds());
        assertTrue(absolute.isExpired());
        rules.setTimeSystem(3);
        rules.setByoYomiTime(300);
        rules.setByoYomiStones(25);
        GoClock canadian = new GoClock(rules);
        canadian.setTimeAndStones(30, 0);
        canadian.start();
        Thread.sleep(60);
        assertEquals(300, canadian.getDisplaySeconds());
        assertFalse(canadian.isExpired());
        assertEquals(Messages.formatArgs(21, new Object[] {5, 0, 25}), canadian.getTimeText());
        // Paused past its main time before any refresh, it goes on into byo-yomi all the same.
        GoClock paused = new GoClock(rules);
        paused.setTimeAndStones(30, 0);
        paused.start();
        Thread.sleep(60);
        paused.setPaused(true);
        assertFalse(paused.isExpired());
        assertEquals(300, paused.getDisplaySeconds());
    }
}
