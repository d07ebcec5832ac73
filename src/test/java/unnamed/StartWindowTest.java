/*
 * Starts the whole program in this JVM with a game file and drives the start window through Swing.
 * It covers the window's version and opened file, loading files with warnings or refusal, the
 * options port check before a login, help, the sound test, and exit. The exit test runs main in
 * two child JVMs that share one preferences store. edt, waitFor and button run each query on the
 * event thread, poll until a condition holds, and find buttons by message text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start window's jobs, from the program's own start (needs a display). */
class StartWindowTest {
	@TempDir
	static File dir;
	static WelcomeFrame welcome;

	/**
	 * Started in a second JVM by the exit test: stores the language and the font size, then
	 * presses Exit; started again, ends with 0 only if the program took both up.
	 */
	public static void main(String[] args) throws Exception {
		Main.main(new String[0]);
		SwingUtilities.invokeAndWait(() -> {
			// On the second run this check comes first: the run exits 0 only if the language and
			// font size stored by the first run were applied at start, else 3.
			if (args[0].equals("again"))
				System.exit(Locale.getDefault().equals(Locale.GERMANY)
					&& javax.swing.UIManager.getFont("Label.font").getSize() == 20 ? 0 : 3);
			// The first run stores both settings and then presses Exit, and the test needs that
			// run's exit value to be 0 as well.
			Settings.setString("w49,rOM\"", "de_DE");
			Settings.setInt("v.93.DUX", 20);
			button(EditorWindowTest.windows(WelcomeFrame.class).get(0), 704).doClick();
		});
	}

	@BeforeAll
	static void start() throws Exception {
		File game = new File(dir, "start.sgf");
		Files.writeString(game.toPath(), "(;SZ[9]PB[first])");
		// The file path is passed as an argument, and the program must open it in an editor window
		// beside the start window.
		Main.main(new String[] {game.getPath()});
		welcome = edt(() -> EditorWindowTest.windows(WelcomeFrame.class).get(0));
	}

	@Test
	void startShowsTheWindowWithItsVersionAndOpensTheFilesNamed() throws Exception {
		String version = Messages.formatArgs(699, new Object[] {1, 0, 0});
		assertTrue(edt(() -> EditorWindowTest.find(welcome, JLabel.class).stream().anyMatch(l -> version.equals(l.getText()))));
		assertTrue(edt(() -> EditorWindowTest.windows(DocumentFrame.class).stream().anyMatch(f -> f.getTitle().contains("start.sgf"))));
	}

	@Test
	void loadOpensTheEditorWithTheParseWarningsOrRefusesAFile() throws Exception {
		File warned = new File(dir, "warned.sgf"), broken = new File(dir, "broken.go");
		Files.writeString(warned.toPath(), "(;SZ[9]BR[strong])");
		Files.writeString(broken.toPath(), "nothing a game file holds");
		int messages = edt(() -> EditorWindowTest.windows(MessageDialog3.class).size());
		// A file that can be read returns a result and shows one message with its warnings; the
		// unreadable one returns null and shows a second message.
		assertNotNull(edt(() -> WelcomeFrame.loadFile(warned, welcome)));
		assertEquals(messages + 1, (int) edt(() -> EditorWindowTest.windows(MessageDialog3.class).size()));
		assertNull(edt(() -> WelcomeFrame.loadFile(broken, welcome)));
		assertEquals(messages + 2, (int) edt(() -> EditorWindowTest.windows(MessageDialog3.class).size()));
	}

	@Test
	void optionsRefuseABadPortAndTheNextConnectionUsesTheStoredOne() throws Exception {
		StandInServer server = new StandInServer(0, 0);
		server.start();
		try {
			PreferencesDialog options = edt(() -> {
				button(welcome, 686).doClick();
				return EditorWindowTest.windows(PreferencesDialog.class).get(0);
			});
			PromptField port = edt(() -> EditorWindowTest.find(options, PromptField.class).stream()
				.filter(f -> f.getText().equals(Integer.toString(Settings.getInt("ia9sW4oV", 2379)))).findFirst().get());
			SwingUtilities.invokeAndWait(() -> {
				port.setText("port");
				// With text that is no number, the button labelled by message 16 shows message 697
				// about that text and leaves the dialog open.
				button(options, 16).doClick();
			});
			assertTrue(edt(() -> EditorWindowTest.windows(MessageDialog3.class).stream().anyMatch(m ->
				EditorWindowTest.find(m, javax.swing.JTextArea.class).get(0).getText().equals(Messages.formatObject(697, "port")))));
			assertTrue(options.isDisplayable());
			SwingUtilities.invokeAndWait(() -> {
				port.setText(Integer.toString(server.port()));
				button(options, 16).doClick();
			});
			// A valid port closes the dialog; the login after it reaches a visible main window
			// only by connecting on that stored port.
			assertFalse(options.isDisplayable());
			AdDialog login = edt(() -> {
				button(welcome, 698).doClick();
				return EditorWindowTest.windows(AdDialog.class).get(0);
			});
			SwingUtilities.invokeAndWait(() -> {
				EditorWindowTest.find(login, PromptField.class).get(0).setText("carol");
				EditorWindowTest.find(login, javax.swing.JPasswordField.class).get(0).setText("secret");
				button(login, 16).doClick();
			});
			waitFor(() -> EditorWindowTest.windows(MainFrame.class).stream().anyMatch(Window::isVisible));
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}

	@Test
	void helpShowsTheStartPage() throws Exception {
		HelpDialog help = edt(() -> {
			button(welcome, 14).doClick();
			return EditorWindowTest.windows(HelpDialog.class).get(0);
		});
		waitFor(() -> EditorWindowTest.find(help, JEditorPane.class).get(0).getText().contains("app/main.html"));
	}

	@Test
	void exitSavesTheSettingsAndTheNextStartTakesThemUp() throws Exception {
		File prefs = new File(dir, "prefs");
		for (String run : new String[] {"first", "again"}) {
			Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.util.prefs.userRoot=" + prefs,
				StartWindowTest.class.getName(), run).inheritIO().start();
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, program.exitValue());
		}
	}

	@Test
	void soundTestFromTheOptionsRecordsAClipAndPlaysItBack() throws Exception {
		File in = new File(dir, "voice.wav"), out = new File(dir, "heard.wav");
		byte[] pcm = GamesTest.writeVoice(in, 12000);
		// The properties name the clip to record from and the file whose playback is read back
		// below.
		System.setProperty("sound.in", in.getPath());
		System.setProperty("sound.out", out.getPath());
		SoundRecorderFrame test = edt(() -> {
			button(welcome, 686).doClick();
			button(EditorWindowTest.windows(PreferencesDialog.class).get(0), 707).doClick();
			return EditorWindowTest.windows(SoundRecorderFrame.class).get(0);
		});
		SwingUtilities.invokeAndWait(() -> button(test, 708).doClick());
		Thread.sleep(500);
		// The gain slider's setting reaches the running recorder.
		SwingUtilities.invokeAndWait(() -> EditorWindowTest.find(test, javax.swing.JSlider.class).get(0).setValue(100));
		// Slider value 100 must reach the running recorder as a level of 2, within 0.01.
		assertEquals(2f, AudioRecorder.getLevel(), 0.01f);
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> button(test, 709).doClick());
		WrappedTextArea report = edt(() -> EditorWindowTest.find(test, WrappedTextArea.class).stream()
			.filter(t -> t.getText().equals(Messages.getString(712))).findFirst().get());
		// The report starts at message 712 and must change to 713 or 716.
		waitFor(() -> report.getText().equals(Messages.getString(713)) || report.getText().equals(Messages.getString(716)));
		try (javax.sound.sampled.AudioInputStream heard = javax.sound.sampled.AudioSystem.getAudioInputStream(out)) {
			byte[] got = heard.readAllBytes();
			// The playback must hold at least 16000 bytes and keep more than 30 percent of the
			// input's RMS level.
			assertTrue(got.length >= 8000 * 2, got.length + " bytes");
			assertTrue(GamesTest.rms(got) > 0.3 * GamesTest.rms(pcm));
		}
	}

	static <T> T edt(Callable<T> body) throws Exception {
		// One-element arrays carry the result and any exception out of the lambda, which cannot
		// assign locals; the exception is rethrown on the calling thread.
		Object[] result = {null};
		Exception[] failure = {null};
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = body.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks up to 200 times, 50 ms apart, about 10 seconds in all, then makes a last check
		// that fails the test if the condition still does not hold.
		for (int i = 0; i < 200 && !edt(condition); i++)
			Thread.sleep(50);
		assertTrue(edt(condition));
	}

	static AbstractButton button(Container c, int label) {
		// Takes the first button whose text is the message for label; get throws if none matches.
		return EditorWindowTest.find(c, AbstractButton.class).stream()
			.filter(b -> Messages.getString(label).equals(b.getText())).findFirst().get();
	}
}
