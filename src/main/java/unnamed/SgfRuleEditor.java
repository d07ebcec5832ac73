package unnamed;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows, and if editable edits, a game's rules in rows labelled with their SGF codes: the board
 * rows RU (ruleset), SZ (size, shown only: the board cannot change size), HA and KM, and the time
 * rows TM (main time, seconds) and OT (byo-yomi seconds, periods, Canadian stones). The time
 * system follows from the time values.
 */
public final class SgfRuleEditor extends JPanel {
    private final Rules rules;
    private final JComboBox ruleSet = new JComboBox(SgfFile.rulesetNames);
    /** HA, KM, TM, byo-yomi seconds, periods, stones. */
    private final PromptField[] fields = new PromptField[6];

    public SgfRuleEditor(Rules rules, boolean boardRows, boolean timeRows, boolean editable) {
        super(new CellGridLayout());
        this.rules = rules;
        ruleSet.setSelectedIndex(rules.ruleSet);
        ruleSet.setEnabled(editable);
        String[] values = {Integer.toString(rules.handicap), Float.toString(rules.komi),
            Integer.toString(rules.getMainTime()), Integer.toString(rules.getByoYomiTime()),
            Integer.toString(rules.getByoYomiPeriods()), Integer.toString(rules.getByoYomiStones())};
        for (int i = 0; i < fields.length; i++)
            fields[i] = new PromptField(values[i], 5, editable);
        if (boardRows) {
            add("x=0", new JLabel("RU"));
            add(ruleSet);
            add("x=0", new JLabel("SZ"));
            add(new PromptField(Integer.toString(rules.size), 5, false));
            add("x=0", new JLabel("HA"));
            add(fields[0]);
            add("x=0", new JLabel("KM"));
            add(fields[1]);
        }
        if (timeRows) {
            add("x=0", new JLabel("TM"));
            add(fields[2]);
            add("x=0", new JLabel("OT"));
            for (int i = 3; i < 6; i++)
                add(fields[i]);
        }
    }

    /**
     * The rules as edited. Throws NumberFormatException naming the text of a field that holds no
     * number, IllegalArgumentException for a value out of range.
     */
    public Rules getRules() {
        Rules result = new Rules(rules);
        int[] times = new int[4];
        for (int i = 0; i < 4; i++)
            times[i] = Integer.parseInt(fields[i + 2].getText().trim());
        result.setType(ruleSet.getSelectedIndex());
        result.setHandicap(Integer.parseInt(fields[0].getText().trim()));
        result.setKomi(Float.parseFloat(fields[1].getText().trim()));
        result.setMainTime(times[0]);
        result.setByoYomiTime(times[1]);
        result.setByoYomiPeriods(times[2]);
        result.setByoYomiStones(times[3]);
        result.setTimeSystem(times[3] > 0 ? 3 : times[2] > 0 ? 2 : times[0] > 0 ? 1 : 0);
        return result;
    }
}
