package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a Rules in place, one row per value, labelled with its SGF code: 0 ruleset, 1 size,
 * 2 handicap, 3 komi, 4 time system (none, absolute, byo-yomi, Canadian), 5 main time, 6 byo-yomi
 * time, 7 byo-yomi periods, 8 stones per Canadian period. Times are typed as minutes:seconds or
 * hours:minutes:seconds (Messages.parseTime). A row shows while isRowShown and takes input
 * while isRowEditable; subclasses narrow both. isReady stores each value that takes input in the
 * rules once it parses and is in range.
 */
public class RulesEditorBase extends JPanel {
    private static final String[] CODES = {"RU", "SZ", "HA", "KM", "OT", "TM", "OT", "OT x", "OT /"};
    private static final String[] TIME_SYSTEMS = {"-", "TM", "byo-yomi", "Canadian"};
    public Rules rules;
    public final TitledBorder titleBorder = BorderFactory.createTitledBorder("");
    private final boolean editable;
    private boolean boardRows = true, timeRows = true;
    private final JLabel[] labels = new JLabel[getFieldCount()];
    private final JComponent[] inputs = new JComponent[getFieldCount()];
    private final ArrayList[] rowListeners = new ArrayList[getFieldCount()];
    /** Set while a row is filled from the rules, so the fill is not taken as input. */
    private boolean filling;

    public RulesEditorBase(Rules rules, boolean editable) {
        super(new CellGridLayout());
        this.rules = rules;
        this.editable = editable;
        setBorder(titleBorder);
        for (int row = 0; row < inputs.length; row++) {
            final int r = row;
            rowListeners[row] = new ArrayList();
            add("x=0", labels[row] = new JLabel(CODES[row]));
            if (row == 0 || row == 4) {
                JComboBox box = new JComboBox(row == 0 ? SgfFile.rulesetNames : TIME_SYSTEMS);
                box.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        changed(r);
                    }
                });
                inputs[row] = box;
            } else {
                PromptField field = new PromptField("", 6, editable);
                field.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) { changed(r); }
                    public void removeUpdate(DocumentEvent e) { changed(r); }
                    public void changedUpdate(DocumentEvent e) { changed(r); }
                });
                inputs[row] = field;
            }
            add("xGrow=t", inputs[row]);
            fill(row);
        }
    }

    /** Which rows are shown: the board rows (0 to 3), the time rows (4 to 8). */
    public final void setOptions(boolean boardRows, boolean timeRows) {
        this.boardRows = boardRows;
        this.timeRows = timeRows;
        for (int row = 0; row < inputs.length; row++)
            resetRow(row);
    }

    /** The listener hears every change the user makes in the row. */
    public final void addRowListener(int row, ActionListener listener) {
        rowListeners[row].add(listener);
    }

    /** Whether the row takes input. */
    public boolean isRowEditable(int row) {
        return editable && isRowShown(row);
    }

    /** Whether the row is shown: the time rows that the time system uses. */
    public boolean isRowShown(int row) {
        if (row < 4)
            return boardRows;
        int system = rules.timeSystem;
        return timeRows && (row == 4 || row == 5 && system != 0 || row == 6 && system >= 2 ||
            row == 7 && system == 2 || row == 8 && system == 3);
    }

    /** The largest komi, either way, that may be entered. */
    public float getMaxKomi() {
        return Short.MAX_VALUE / 2;
    }

    public int getFieldCount() {
        return 9;
    }

    /** Shows or hides the row and lets it take input or not; a row that takes none shows the rules. */
    public final void resetRow(int row) {
        if (!isRowEditable(row))
            fill(row);
        labels[row].setVisible(isRowShown(row));
        inputs[row].setVisible(isRowShown(row));
        inputs[row].setEnabled(isRowEditable(row));
        if (inputs[row] instanceof PromptField)
            ((PromptField) inputs[row]).setEditable(isRowEditable(row));
        revalidate();
    }

    private void fill(int row) {
        filling = true;
        switch (row) {
        case 0:
            ((JComboBox) inputs[0]).setSelectedIndex(rules.ruleSet);
            break;
        case 4:
            ((JComboBox) inputs[4]).setSelectedIndex(rules.timeSystem);
            break;
        default:
            ((PromptField) inputs[row]).setText(text(row));
        }
        filling = false;
    }

    /** Highlights a row whose value differs from the one it is compared with. */
    public final void markChanged(int row, boolean changed) {
        inputs[row].setBackground(UIManager.getColor(changed ? "org.igoweb.highlightBg" :
            inputs[row] instanceof JComboBox ? "ComboBox.background" : "TextField.background"));
    }

    /**
     * Whether every shown row holds a value that parses and is in range; each such value is
     * stored in the rules. With report, the first bad value is shown to the user.
     */
    public final boolean isReady(boolean report) {
        for (int row = 0; row < inputs.length; row++) {
            if (isRowEditable(row) && !store(row)) {
                if (report)
                    new ErrorDialog(Messages.formatObject(123, ((PromptField) inputs[row]).getText()), this);
                return false;
            }
        }
        return true;
    }

    public final boolean validateInput() {
        return isReady(true);
    }

    /** Edits other rules from now on. */
    public final void setSettings(Rules rules) {
        this.rules = rules;
        for (int row = 0; row < inputs.length; row++) {
            fill(row);
            resetRow(row);
        }
    }

    private String text(int row) {
        switch (row) {
        case 1: return Integer.toString(rules.size);
        case 2: return Integer.toString(rules.handicap);
        case 3: return Float.toString(rules.komi);
        case 5: return Messages.formatTime(rules.getMainTime());
        case 6: return Messages.formatTime(rules.getByoYomiTime());
        case 7: return Integer.toString(rules.getByoYomiPeriods());
        default: return Integer.toString(rules.getByoYomiStones());
        }
    }

    /** Stores the row's value in the rules; false if it does not parse or is out of range. */
    private boolean store(int row) {
        if (row == 0 || row == 4) {
            int index = ((JComboBox) inputs[row]).getSelectedIndex();
            if (row == 0)
                rules.setType(index);
            else
                rules.setTimeSystem(index);
            return true;
        }
        String text = ((PromptField) inputs[row]).getText().trim();
        try {
            switch (row) {
            case 1:
                rules.setSize(Integer.parseInt(text));
                return true;
            case 2:
                rules.setHandicap(Integer.parseInt(text));
                return true;
            case 3:
                float komi = Float.parseFloat(text);
                if (Math.abs(komi) > getMaxKomi())
                    return false;
                rules.setKomi(komi);
                return true;
            case 5:
                rules.setMainTime(Messages.parseTime(text));
                return true;
            case 6:
                // A byo-yomi or Canadian period of no time would never end.
                int seconds = Messages.parseTime(text);
                if (seconds == 0)
                    return false;
                rules.setByoYomiTime(seconds);
                return true;
            default:
                int count = Integer.parseInt(text);
                if (count == 0)
                    return false;
                if (row == 7)
                    rules.setByoYomiPeriods(count);
                else
                    rules.setByoYomiStones(count);
                return true;
            }
        } catch (ParseException e) {
            return false;
        } catch (IllegalArgumentException e) {
            // NumberFormatException included
            return false;
        }
    }

    private void changed(int row) {
        if (filling)
            return;
        // The time system decides which time rows show.
        if (row == 4 && store(4))
            for (int r = 5; r < inputs.length; r++)
                resetRow(r);
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CODES[row]);
        for (int i = 0; i < rowListeners[row].size(); i++)
            ((ActionListener) rowListeners[row].get(i)).actionPerformed(event);
    }
}
