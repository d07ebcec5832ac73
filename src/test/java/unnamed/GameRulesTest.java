package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.EditorWindowTest.edt;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the game windows rest on: the settings' time rows and the clocks. */
class GameRulesTest {
    @BeforeAll
    static void setUp() {
        Messages.load("unnamed/strings");
    }

    /** Types into a row of the rules editor (rows are label, input pairs). */
    static void type(RulesEditorBase editor, int row, String text) {
        ((PromptField) editor.getComponent(2 * row + 1)).setText(text);
    }

    @Test
    void timeRowsParseHoursOrMinutesAndRefuseEmptyPeriods() throws Exception {
        edt(() -> {
            Rules rules = new Rules();
            RulesEditorBase editor = new RulesEditorBase(rules, true);
            ((JComboBox) editor.getComponent(9)).setSelectedIndex(3);
            type(editor, 5, "1:02:03");
            type(editor, 6, "5:00");
            type(editor, 8, "25");
            assertTrue(editor.isReady(false));
            assertEquals(3723, rules.getMainTime());
            assertEquals(300, rules.getByoYomiTime());
            assertEquals(25, rules.getByoYomiStones());
            type(editor, 8, "0");
            assertFalse(editor.isReady(false));
            type(editor, 8, "25");
            type(editor, 6, "0:00");
            assertFalse(editor.isReady(false));
            type(editor, 6, "five");
            assertFalse(editor.isReady(false));
        });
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
    }
}
