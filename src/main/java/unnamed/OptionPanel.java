/*
 * Edits one game node's property 25 through two combo boxes, a mode list and an editable value
 * list, stacked by a cell grid layout. The constructor reads the existing property back into the
 * combos, and apply turns the current selections into a new property or removes it. Both combos
 * report to actionPerformed, which enables the value controls for the two signed modes and checks
 * typed values. A typed value that fails to parse raises a single error dialog, replacing any
 * earlier one.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class OptionPanel extends JPanel implements ActionListener {
    private final GameNode node;
    private ErrorDialog errorDialog = null;
    private final JComboBox modeCombo;
    private final JComboBox valueCombo;
    private final JLabel valueLabel;


    public OptionPanel(GameNode node) {
	super(new CellGridLayout());
	this.node = node;

	valueCombo = new JComboBox(
	    new String[] { ClockPanel.scoreFormat.format(.5),
	    Messages.getString(144), Messages.getString(148),
	    Messages.getString(39) });
	valueCombo.setEditable(true);

	modeCombo = new JComboBox( new String[] {
	    Messages.getString(156),
	    Messages.getString(121),
	    Messages.getString(133),
	    Messages.getString(139),
	    Messages.getString(152),
	    Messages.getString(150) });
	add("xGrow=f,yGrow=f", modeCombo);

	valueLabel = new JLabel(Messages.getString(124));
	add(valueLabel);
	add("xGrow=t", valueCombo);

	// Registered before the initial selections below, so those selections run through
	// actionPerformed and set the enabled state.
	valueCombo.addActionListener(this);
	modeCombo.addActionListener(this);

	// Maps the stored kind and amount back to combo indexes, the inverse of apply; for example
	// kind 0 with amount -2.5 selects mode 1 and shows 2.5 in the value box.
	NodeProperty prop = node.getProperty(25);
	if (prop == null) {
	    modeCombo.setSelectedIndex(5);
	    return;
	}
	double amt = prop.getDouble();
	// Kinds 1 to 3 keep only a sign in the amount, so the sign picks mode 0 for a positive amount
	// and mode 1 otherwise.
	int ofs = amt > 0 ? 0 : 1;
	switch (prop.getInt()) {
	  case 0:
	    if (amt == 0) {
		modeCombo.setSelectedIndex(2);
		return;
	    }
	    else if (amt > 0) {
		modeCombo.setSelectedIndex(0);
		valueCombo.setSelectedItem(ClockPanel.scoreFormat.format(amt));
		return;
	    }
	    else {
		modeCombo.setSelectedIndex(1);
		valueCombo.setSelectedItem(
		    ClockPanel.scoreFormat.format(-amt));
		return;
	    }
	  case 1:
	    modeCombo.setSelectedIndex(ofs);
	    valueCombo.setSelectedIndex(1);
	    return;
	  case 2:
	    modeCombo.setSelectedIndex(ofs);
	    valueCombo.setSelectedIndex(2);
	    return;
	  case 3:
	    modeCombo.setSelectedIndex(ofs);
	    valueCombo.setSelectedIndex(3);
	    return;
	  case 4:
	    modeCombo.setSelectedIndex(3);
	    return;
	  case 5:
	    modeCombo.setSelectedIndex(4);
	}
    }

    public final void actionPerformed(ActionEvent ae) {
	if (ae.getSource() == modeCombo)
	    updateEnabled();
	else
	    onValueChanged();
    }

    private void updateEnabled() {
	int index = modeCombo.getSelectedIndex();
	// Only modes 0 and 1 carry a value, so the value controls are disabled for every other mode.
	boolean enabled = index < 2;
	valueLabel.setEnabled(enabled);
	valueCombo.setEnabled(enabled);
    }


    private void onValueChanged() {
	String value = (String)valueCombo.getSelectedItem();
	int index = valueCombo.getSelectedIndex();
	// Index -1 means typed text that is not in the list; if it parses, it replaces the old first
	// entry so slot 0 always holds the custom number.
	if (index == -1) {
	    if (apply(false)) {
		DefaultComboBoxModel model =
		    (DefaultComboBoxModel)valueCombo.getModel();
		model.insertElementAt(value, 0);
		model.removeElementAt(1);
	    }
	}
	else
	    valueCombo.setEditable(index == 0);
    }

    /**
     * Returns false after showing an error when a typed value is negative or unparsable; when
     * commit is false it only validates and leaves the node unchanged.
     */
    public final boolean apply(boolean commit) {
	int kind = 0;
        double amt = 0;
	switch (modeCombo.getSelectedIndex()) {
	  case 0:
	    amt = 1;
	    break;
	  case 1:
	    amt = -1;
	    break;
	  case 3:
	    kind = 4;
	    break;
	  case 4:
	    kind = 5;
	    break;
	  case 5:
	    if (commit)
		node.removeProperty(25);
	    return true;
	}
	// The value combo is read only for modes 0 and 1, whose amount is a sign; for example mode 1
	// with typed "2.5" gives kind 0 and amount -2.5.
	if (amt != 0)
	switch (valueCombo.getSelectedIndex()) {
	  case -1:
	  case 0:
	    String value = (String)valueCombo.getSelectedItem();
	    try {
		double d = ClockPanel.scoreFormat.parse(value).doubleValue();
		if (d < 0) {
		    showError(value);
		    return false;
		}
		else
		    amt *= d;
	    } catch (ParseException ex) { 
		showError(value);
		return false;
	    }
	    break;
	  case 1:
	    kind = 1;
	    break;
	  case 2:
	    kind = 2;
	    break;
	  case 3:
	    kind = 3;
	    break;
	  default:
	    throw new IllegalArgumentException("Index " +
		valueCombo.getSelectedIndex() + "?");
	}
	if (commit)
	    node.addProperty(new NodeProperty(25, kind, amt));
	return true;
    }

    private void showError(String value) {
	// Disposing the previous dialog keeps at most one error dialog open from this panel.
	if (errorDialog != null)
	    errorDialog.dispose();
	String message = Messages.formatObject(123, value);
	errorDialog = new ErrorDialog(message, (AppFrame)getTopLevelAncestor());
    }
}
