/*
 * Adds language, host, port and proxy settings to the panel provided by the base dialog, plus a
 * button that opens a sound test window. On OK the extra values are saved first, and the event
 * goes on to the base handler only if the port is valid; the base handler then validates its own
 * fields and closes the dialog. This dialog packs and shows itself, because the base constructor
 * skips that when the panel exists.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * The preferences dialog box.
 *
 */
public final class PreferencesDialog extends BasePreferencesDialog {
    private final JComboBox languageBox = new JComboBox();
    private final PromptField hostField;
    private final PromptField portField;
    private final JCheckBox proxyCheckBox;
	/**
	 * Combo index i stands for LOCALES[i], and index 0 is the null entry meaning no stored
	 * language. A locale is saved by its toString, so Locale.FRANCE is saved as fr_FR.
	 */
	private static final Locale[] LOCALES = {null, Locale.US, new Locale("ca", "ES"), new Locale("cs", "CZ"),
		new Locale("el", "GR"), new Locale("es", "ES"), new Locale("eu", "ES"), new Locale("fi", "FI"),
		Locale.FRANCE, Locale.GERMANY, new Locale("hu", "HU"), Locale.ITALY, new Locale("iw", "IL"), Locale.JAPAN,
		Locale.KOREA, new Locale("pl", "PL"), new Locale("pt", "BR"), new Locale("ro", "RO"), new Locale("ru", "RU"),
		new Locale("sr", "YU"), new Locale("sv", "SE"), new Locale("tr", "TR"), Locale.CHINA, Locale.TAIWAN};

	/**
	 * Constructs a preferences dialog at the position of the parent component.
	 */
    public PreferencesDialog(final AppFrame frame) {
        super(Messages.getString(678), frame);
        this.panel.add(new JLabel(Messages.getString(700)));
        this.panel.add("xGrow=t", this.languageBox);
		// If the stored text matches no locale, the combo keeps index 0, which it selected when
		// the first item was added.
		final String language = Settings.getString("w49,rOM\"", null);
		for (int i = 0; i < PreferencesDialog.LOCALES.length; ++i) {
			this.languageBox.addItem(i == 0 ? Messages.getString(702) : PreferencesDialog.LOCALES[i].getDisplayName());
			if ((language != null) && (i != 0) && language.equals(PreferencesDialog.LOCALES[i].toString()))
				this.languageBox.setSelectedIndex(i);
		}
		this.panel.add("x=0,xGrow=f", new JLabel(Messages.getString(696)));
		this.panel.add("xGrow=t", this.hostField = new PromptField(Settings.getString("~qzMstG?", Config.getConfig("defaultHost"))));
		this.panel.add("x=0,xGrow=f", new JLabel(Messages.getString(703)));
		this.panel.add(this.portField = new PromptField(Integer.toString(Settings.getInt("ia9sW4oV", 2379))));
		this.panel.add("x=0", this.proxyCheckBox = new JCheckBox(Messages.getString(705), Settings.getBoolean("m'~8UDTe", false)));
		// The sound test window, whose strings follow this dialog's.
		this.addButton(Messages.getString(707), new ActionListener() {
			public final void actionPerformed(final ActionEvent event) {
				new SoundRecorderFrame();
			}
		});
		this.pack();
        this.setLocation(frame.getLocation());
        this.setResizable(false);
        this.setVisible(true);
    }

	@Override
	public final void actionPerformed(final ActionEvent event) {
		// A failed save stops the OK click here and the dialog stays open, although language and
		// host have already been stored.
		if ((event.getSource() != this.okButton) || this.savePreferences())
			super.actionPerformed(event);
	}

	private boolean savePreferences() {
		boolean succeeded = true;
		int index;
		if ((index = this.languageBox.getSelectedIndex()) == 0)
			Settings.clearValue("w49,rOM\"");
		else
			Settings.setString("w49,rOM\"", PreferencesDialog.LOCALES[index].toString());
		Settings.setString("~qzMstG?", this.hostField.getText());
		int port = -1;
		try {
			port = Integer.parseInt(this.portField.getText());
		} catch (final NumberFormatException exception) {
		}
		// Accepts 0 to 65535; unparsable text leaves -1 and is rejected, and so is a value such as
		// 70000.
		if ((port >= 0) && (port <= 65535))
			Settings.setInt("ia9sW4oV", port);
		else {
			succeeded = false;
			new MessageDialog3(Messages.formatObject(697, this.portField.getText()), this);
		}
		final boolean newUseProxy = this.proxyCheckBox.isSelected();
		// Acts only when the checkbox differs from the stored value: enabling shows a warning, and
		// disabling clears a related string setting.
		if (newUseProxy != Settings.getBoolean("m'~8UDTe", false)) {
			Settings.setBoolean("m'~8UDTe", newUseProxy);
			if (newUseProxy)
				new MessageDialog3(Messages.getString(561), Messages.getString(706), JOptionPane.WARNING_MESSAGE);
			else
				Settings.setString("W'*Diq8", "");
		}
		return succeeded;
	}
}
