package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Starts the program: string table, settings, language, sound, look and feel, help, then the
 * start window, with the files named on the command line opened in the editor.
 */
public final class Main {
	/** The string table, read by Messages. */
	private static final String STRINGS = "unnamed/strings";

	private Main() {
	}

	public static void main(final String[] args) throws Exception {
		readResourceUrls();
		Messages.load(STRINGS);
		Settings.initBackend("goclient", Main.class);
		String language = Settings.getString("w49,rOM\"", null);
		if (language != null) {
			String[] parts = language.split("_");
			Locale.setDefault(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
			Messages.load(STRINGS);
		}
		Messages.setSoundEnabled(Settings.getBoolean("?x,`>/$bI_", true));
		SwingUtilities.invokeAndWait(Main::setLookAndFeel);
		bV.setHelpClass(HelpDialog.class);
		SwingUtilities.invokeLater(() -> {
			WelcomeFrame welcome = new WelcomeFrame();
			for (String arg : args)
				WelcomeFrame.loadFile(new File(arg), welcome);
			try {
				new SingleInstanceHandler().addActivationListener(event -> {
					for (String arg : (String[]) event.extra)
						WelcomeFrame.loadFile(new File(arg), welcome);
				});
			} catch (Throwable noLauncher) {
				// Started outside a JNLP launcher: there is no single-instance service.
			}
		});
	}

	/** Help pages are resources; string 15 names them with the "res" scheme. */
	static void readResourceUrls() {
		URL.setURLStreamHandlerFactory(protocol -> !"res".equals(protocol) ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL url) throws IOException {
				URL resource = Main.class.getResource(url.getPath().replaceAll("[^/]+/\\.\\./", ""));
				if (resource == null)
					throw new IOException(url.toString());
				return resource.openConnection();
			}
		});
	}

	/** Metal with the program's own button and tab delegates, its font size and its colours. */
	static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel(new MetalLookAndFeel());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		UIDefaults defaults = UIManager.getDefaults();
		defaults.put("ButtonUI", RoundButtonUI.class.getName());
		defaults.put("TabbedPaneUI", ColoredTabbedPaneUI.class.getName());
		int size = Settings.getInt("v.93.DUX", 12);
		for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray()) {
			if (key instanceof String && ((String) key).endsWith(".font"))
				defaults.put(key, new FontUIResource(defaults.getFont(key).deriveFont((float) size)));
		}
		Font font = defaults.getFont("Label.font");
		defaults.put("org.igoweb.fontH", new JLabel().getFontMetrics(font).getHeight());
		defaults.put("org.igoweb.stdBg", defaults.getColor("Panel.background"));
		defaults.put("org.igoweb.inputBg", defaults.getColor("TextField.background"));
		defaults.put("org.igoweb.outputBg", defaults.getColor("TextArea.background"));
		defaults.put("org.igoweb.selTextBg", defaults.getColor("TextField.selectionBackground"));
		defaults.put("org.igoweb.activeBg", defaults.getColor("textHighlight").darker());
		defaults.put("org.igoweb.highlightBg", new Color(255, 255, 160));
	}
}
