/*
 * Builds a preferences form inside the frame panel's content, with each control filled from
 * Settings, ClockPanel, BoardPanel or Messages, and sends every button and field event to one
 * actionPerformed. Most values are written back only when OK passes validation, but the
 * sound-enabled checkbox and the warning-time fields store their values as soon as they fire. In
 * standalone mode an extra empty panel spans the top for a subclass to fill, and the dialog then
 * leaves packing and showing to that subclass; otherwise it shows itself at the end of the
 * constructor.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The preferences dialog box.
 *
 */
public class BasePreferencesDialog extends FramePanel implements ActionListener {
    /** Button to accept changes and close the dialog. 
	 */
	public final JButton okButton;

	// The button to cancel changes and close the dialog.
	private final JButton cancelButton;

	/**
	 * Edits ClockPanel warning threshold 1; an event from it stores the value at once through
	 * validateAndStore.
	 */
	private final PromptField warnTimeField;

	/**
	 * Edits ClockPanel warning threshold 2, handled the same way as warnTimeField.
	 */
	private final PromptField byoYomiWarnTimeField;

	// The field to enter the font size.
	private final PromptField fontSizeField;

	/**
	 * Mirrors a boolean setting and is written back only on OK.
	 */
	private final JCheckBox moveDelayCheckBox;

	/**
	 * Three entries whose index encodes two boolean settings: 0 means the first is false, 1 means
	 * the first is true and the second false, and 2 means both are true.
	 */
	private final JComboBox moveSoundCombo = new JComboBox();
    /**
     * Its index is the ClockPanel warn flag, read at construction and written back on OK.
     */
    private final JComboBox warnModeCombo;
    /**
     * Enabled only while sound is enabled, and toggled together with moveSoundCombo.
     */
    private final JCheckBox soundCheckBox;
	/**
	 * Applies to Messages and Settings as soon as it is clicked, so Cancel does not undo it.
	 */
	private final JCheckBox soundEnabledCheckBox;
	/**
	 * Stays null when the handler is unavailable, and a null field never matches an event source.
	 */
	private JButton helpButton;
	/**
	 * These three mirror BoardPanel display flags and are written back only on OK.
	 */
	private final JCheckBox coordinatesCheckBox;
	private final JCheckBox highlightCheckBox;
    private final JCheckBox markersCheckBox;
	/**
	 * Non-null only in standalone mode; a subclass adds its own controls here, and a non-null
	 * panel tells the constructor not to show the dialog itself.
	 */
	public final JPanel panel;

    /**
	 * Constructs a preferences dialog at the position of the parent component.
	 */
    public BasePreferencesDialog(final AppFrame frame) {
        this(Messages.getString(550), frame);
    }

	/**
	 * Generic constructor. The title is set from the first argument.
	 */
    public BasePreferencesDialog(final String title, final AppFrame frame) {
		super(title, frame);
        if (Messages.isStandalone()) {
            this.panel = new JPanel(new CellGridLayout());
            this.content.add("xSpan=2", this.panel);
        } else
            this.panel = null;
        this.content.add("x=0,xSpan=1", new JLabel(Messages.getString(528)));
		// The field gets this dialog as its listener, so an edit event reaches actionPerformed and
		// is stored right away.
		this.content.add("xGrow=t", this.warnTimeField = new PromptField(Integer.toString(ClockPanel.getWarnThreshold(1)), this));
		this.content.add("x=0,xSpan=1", new JLabel(Messages.getString(317)));
		this.content.add("xGrow=t", this.byoYomiWarnTimeField = new PromptField(Integer.toString(ClockPanel.getWarnThreshold(2)), this));
		this.content.add("x=0,xGrow=f", new JLabel(Messages.getString(562)));
		this.warnModeCombo = new JComboBox(new Object[] {Messages.getString(437), Messages.getString(370), Messages.getString(312), Messages.getString(316)});
		// The flag value is used directly as the combo index, so it must lie within the four
		// options or setSelectedIndex throws.
		this.warnModeCombo.setSelectedIndex(ClockPanel.getWarnFlag());
        this.content.add(this.warnModeCombo);
        if (Messages.isStandalone()) {
            this.content.add("x=0,xGrow=f", new JLabel(Messages.getString(371)));
			// Created without a listener, so the font size is checked only on OK; the default is
			// 12.
			this.content.add(this.fontSizeField = new PromptField(Integer.toString(Settings.getInt("v.93.DUX", 12))));
        }
        else
            this.fontSizeField = null;
        this.content.add("x=0,xSpan=2", this.moveDelayCheckBox = new JCheckBox(Messages.getString(422), Settings.getBoolean("sF)R3377", false)));
		final boolean soundEnabled = Messages.isSoundEnabled();
		this.content.add("x=0", this.soundEnabledCheckBox = new JCheckBox(Messages.getString(598), soundEnabled));
		this.soundEnabledCheckBox.addActionListener(this);
		this.content.add("x=0,xSpan=1", new JLabel(Messages.getString(518)));
        this.content.add(this.moveSoundCombo);
        this.moveSoundCombo.addItem(Messages.getString(434));
        this.moveSoundCombo.addItem(Messages.getString(426));
        this.moveSoundCombo.addItem(Messages.getString(301));
        // The else belongs to the inner if. With the first setting false the combo keeps index 0,
        // which it selected when the first item was added; true then false gives index 1.
        if (Settings.getBoolean("bPL-wjB5", true))
            if (Settings.getBoolean("$gr^6i1Q", false))
                this.moveSoundCombo.setSelectedIndex(2);
            else
                this.moveSoundCombo.setSelectedIndex(1);
        this.content.add("x=0,xSpan=2", this.soundCheckBox = new JCheckBox(Messages.getString(299), Settings.getBoolean(":14_`9Lf", true)));
        // Sound-dependent controls start disabled when sound is off, and the soundEnabledCheckBox
        // branch of actionPerformed keeps them in step afterwards.
        this.soundCheckBox.setEnabled(soundEnabled);
        this.moveSoundCombo.setEnabled(soundEnabled);
        this.content.add("x=0", this.coordinatesCheckBox = new JCheckBox(Messages.getString(630), BoardPanel.isCoordinatesShown()));
        this.content.add("x=0", this.highlightCheckBox = new JCheckBox(Messages.getString(449), BoardPanel.isHighlightShown()));
        this.content.add("x=0", this.markersCheckBox = new JCheckBox(Messages.getString(509), BoardPanel.isMarkersShown()));
		if (ComponentFactory.getHandler().isAvailable()) {
			this.content.add("x=0", this.helpButton = new JButton(Messages.getString(605)));
			this.helpButton.addActionListener(this);
		}
        // The third button is kept in no field, so its clicks fall through to the final help
        // branch of actionPerformed.
        this.okButton = this.addButton(Messages.getString(16), this);
        this.cancelButton = this.addButton(Messages.getString(8), this);
		this.addButton(Messages.getString(14), this);
		if (this.panel == null) {
			this.packRelativeTo(frame);
			this.setVisible(true);
		}
	}

	/**
	 * Processes a button-click or field edit event.
	 */
	@Override
	public void actionPerformed(final ActionEvent event) {
        Object source;
		if ((source = event.getSource()) == this.warnTimeField)
            this.validateAndStore(this.warnTimeField, 1);
		else if (source == this.byoYomiWarnTimeField)
            this.validateAndStore(this.byoYomiWarnTimeField, 2);
		else if (source == this.okButton) {
			// Runs only in standalone mode, where the font field exists.
			if (this.fontSizeField != null) {
				// Starting at -1 makes unparsable text fail the range check; text such as 40000
				// overflows a short, throws, and is rejected the same way.
				short fontSize = -1;
				try {
					fontSize = Short.parseShort(this.fontSizeField.getText());
				} catch (final NumberFormatException exception) {
				}
				// Accepts 8 to 24 inclusive; otherwise an error dialog shows and the dialog stays
				// open with nothing else saved.
				if ((fontSize < 8) || (fontSize > 24)) {
					new MessageDialog3(Messages.formatObject(314, this.fontSizeField.getText()), this);
					return;
				}
				// Only a size that differs from the current label font triggers the information
				// dialog.
				if (fontSize != UIManager.getFont("Label.font").getSize())
					new MessageDialog3(Messages.getString(399), Messages.getString(372), JOptionPane.INFORMATION_MESSAGE);
                // The font size is stored before the warning times are validated, so it persists
                // even if they are rejected.
                Settings.setInt("v.93.DUX", fontSize);
            }
            // Short-circuit: the second time is not checked when the first fails, but an accepted
            // first is already stored.
            if (this.validateAndStore(this.warnTimeField, 1) && this.validateAndStore(this.byoYomiWarnTimeField, 2)) {
                // Both warning times passed, so the remaining controls are written and the dialog
                // closes; a failure leaves it open.
                Settings.setBoolean("sF)R3377", this.moveDelayCheckBox.isSelected());
                // Index 0 stores false and false, 1 stores true and false, and 2 stores true and
                // true, matching the decoding in the constructor.
                Settings.setBoolean("bPL-wjB5", this.moveSoundCombo.getSelectedIndex() > 0);
                Settings.setBoolean("$gr^6i1Q", this.moveSoundCombo.getSelectedIndex() > 1);
                BoardPanel.setCoordinatesShown(this.coordinatesCheckBox.isSelected());
                BoardPanel.setHighlightShown(this.highlightCheckBox.isSelected());
                BoardPanel.setMarkersShown(this.markersCheckBox.isSelected());
                Settings.setBoolean(":14_`9Lf", this.soundCheckBox.isSelected());
                ClockPanel.setWarnFlag(this.warnModeCombo.getSelectedIndex());
                this.dispose();
            }
		} else if (source == this.cancelButton)
			this.dispose();
		else if (source == this.helpButton)
			ComponentFactory.getHandler().close();
		else if (source == this.soundEnabledCheckBox) {
			// The setting, the Messages state and the dependent controls all change immediately.
			final boolean selected = this.soundEnabledCheckBox.isSelected();
			Settings.setBoolean("?x,`>/$bI_", selected);
			Messages.setSoundEnabled(selected);
			this.soundCheckBox.setEnabled(selected);
			this.moveSoundCombo.setEnabled(selected);
		} else
            bV.showHelp("setPrefsWin.html");
	}

	/**
	 * Parses the field into a threshold. The -1 default means non-numeric or negative text shows
	 * an error and returns false, while 0 or more is stored for the given slot and returns true.
	 * OK uses the result; field events ignore it.
	 */
	private boolean validateAndStore(final PromptField field, final int which) {
		int threshold = -1;
		final String numberString = field.getText();
		try {
			threshold = Integer.parseInt(numberString);
		} catch (final NumberFormatException exception) {
		}
		if (threshold < 0) {
			new MessageDialog3(Messages.formatObject(315, numberString), this);
			return false;
		}
		ClockPanel.setWarnThreshold(which, threshold);
		return true; 
	}
}
