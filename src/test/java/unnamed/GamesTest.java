package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.EditorWindowTest.edt;
import static unnamed.EditorWindowTest.find;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game windows' jobs against a loopback peer that speaks the server's side (needs a display). */
class GamesTest {
    final SessionTest net = new SessionTest();

    @BeforeAll
    static void setUp() throws Exception {
        EditorWindowTest.lookAndFeel();
    }

    @AfterAll
    static void tearDown() throws Exception {
        EditorWindowTest.dropSettings();
    }

    @AfterEach
    void close() throws Exception {
        net.close();
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w != EditorWindowTest.keeper)
                    w.dispose();
        });
    }

    /** Logs in as MainFrame leaves the session: with its window menu. */
    void login(String name) throws Exception {
        net.login(name, "secret");
        net.session.pendingRequests.put(ComponentFactory.sentinel, new WindowMenu(Messages.getString(539)));
    }

    static void type(RulesEditorBase editor, int row, String text) {
        ((PromptField) editor.getComponent(2 * row + 1)).setText(text);
    }

    static void press(Window w, int label) {
        for (JButton b : find(w, JButton.class))
            if (b.getText().equals(Messages.getString(label)))
                b.doClick();
    }

    @Test
    void aChallengeGoesOutWithTheSettingsTypedAndABadTimeIsRefused() throws Exception {
        login("alice");
        GameRoom room = net.enterRoom();
        GameSettingsDialog[] dialog = {null};
        edt(() -> {
            dialog[0] = new GameSettingsDialog(net.session, room, null, null);
            RulesEditorBase rules = find(dialog[0], RulesEditorBase.class).get(0);
            ((JComboBox) rules.getComponent(9)).setSelectedIndex(2);
            type(rules, 5, "10:xx");
            type(rules, 6, "0:30");
            type(rules, 7, "5");
            press(dialog[0], 16);
            type(rules, 5, "1:10:00");
            press(dialog[0], 16);
        });
        LittleEndianReader request = net.peer.read(17157);
        assertEquals(7, request.readShort());
        request.readShort();
        request.readShort();
        Rules sent = new Rules();
        BoardState.readExtras(sent, request);
        assertEquals(2, sent.timeSystem);
        assertEquals(4200, sent.getMainTime());
        assertEquals(30, sent.getByoYomiTime());
        assertEquals(5, sent.getByoYomiPeriods());
        assertEquals(Messages.getString(541), dialog[0].getTitle());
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
}
