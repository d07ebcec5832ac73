/*
 * Builds the application's start window: a fixed-size frame whose button panel lies over a
 * greeting image, with buttons to connect to a server, load a game file, open a local server
 * frame, change preferences, get help or exit, plus a version line. The setup button is disabled
 * while its dialog is open, and the connect button is too unless a beta version is configured.
 * Window-closed listeners enable them again. loadFile and createConnection are static so other
 * windows can open files and build connections from the current settings.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.UIManager;

public final class WelcomeFrame extends AppFrame {

    private final JButton connectButton;
    private final JButton setupButton;
    private ServerFrame serverFrame = null;
    private boolean connecting = false;

    public WelcomeFrame() {
        super(Messages.getString(681));
        final Container contentPane = getContentPane();
        ((JPanel) contentPane).setBorder(null);
        // The button panel is added before the image, so in Swing's stacking order it paints on
        // top. Making it non-opaque lets the image show through.
        contentPane.setLayout(new OverlayLayout(contentPane));
        final JPanel panel = new JPanel(new CellGridLayout());
        final int pad = UIManager.getInt("org.igoweb.fontH");
        // Padding is one font height at the top and sides and none at the bottom.
        panel.setBorder(BorderFactory.createEmptyBorder(pad, pad, 0, pad));
        panel.setOpaque(false);
        contentPane.add(panel);
        contentPane.add(new ImagePanel(bV.loadImage("org/igoweb/cgoban/images/greeting.png")));
        panel.add("xGrow=t,yGrow=t,xBorder=l,yBorder=l", new JLabel());   // Filler
        panel.add("x=0", new JLabel());
        panel.add("x=0", new JLabel());
        final JButton connectButton = new JButton(Messages.getString(698));
        this.connectButton = connectButton;
        panel.add("x=0", connectButton);
        connectButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) { openConnectDialog(); }
        });
        final JButton loadButton = new JButton(Messages.getString(690));
        panel.add(loadButton);
        loadButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) { chooseFile(); }
        });
        final JButton localServerButton = new JButton(Messages.getString(689));
        panel.add(localServerButton);
        localServerButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) { openServerFrame(); }
        });
        final JButton setupButton = new JButton(Messages.getString(686));
        this.setupButton = setupButton;
        setupButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) { openOptions(); }
        });
        panel.add("x=0,yBorder=0", setupButton);
        final JButton helpButton = new JButton(Messages.getString(14));
        panel.add(helpButton);
        helpButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                bV.showHelp("app/main.html");
            }
        });
        final JButton exitButton = new JButton(Messages.getString(704));
        panel.add(exitButton);
        exitButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) { exit(); }
        });
        // The version text is formatted from three integer config values. new Integer throws
        // NumberFormatException if any of them is missing or not a number. A configured beta
        // suffix is appended as is.
        final StringBuffer versionStringBuf = new StringBuffer(Messages.formatArgs(699, new Object[] {
            new Integer(Config.getConfig("version.major")),
            new Integer(Config.getConfig("version.minor")),
            new Integer(Config.getConfig("version.bugfix"))
        }));
        final String betaVersion = Config.getConfig("version.beta");
        versionStringBuf.append(betaVersion == null ? "" : betaVersion);
        final JLabel versionLabel = new JLabel(versionStringBuf.toString());
        final Font versionFont = versionLabel.getFont().deriveFont(Font.BOLD);
        versionLabel.setFont(versionFont);
        final JPanel copySubPanel = new JPanel(new BorderLayout());
        copySubPanel.setOpaque(false);
        panel.add("x=0,xSpan=3,yGrow=f", copySubPanel);
        copySubPanel.add("Before", versionLabel);
        final JLabel copyLabel = new JLabel("\u00A9 2000-2005 Sam Example", JLabel.RIGHT);
        copyLabel.setFont(versionFont);
        copySubPanel.add("After", copyLabel);
        pack();
        // Size is fixed once packed, so the square shape from getDefaultPreferredSize is kept.
        setResizable(false);
        setVisible(true);
    }

    /**
     * Resize to a square
     **/
    public final Dimension getDefaultPreferredSize() {
        final Dimension result = super.getDefaultPreferredSize();
        final Insets insets = getInsets();
        // Works on the inner area without insets: the larger of inner width and height becomes
        // both sides, then the insets are added back. Example: inner 300 by 420, side insets 4
        // each, top 24, bottom 4, gives width 428 and height 448.
        int size = result.width - (insets.left + insets.right);
        int otherSize = result.height - (insets.top + insets.bottom);
        if (size < otherSize) size = otherSize;
        result.width = insets.left + insets.right + size;
        result.height = insets.top + insets.bottom + size;
        return result;
    }

    /**
     * Open the connection dialog
     **/
    public final void openConnectDialog() {
        // A disabled button means a dialog or connection started here is still active, so the call
        // does nothing.
        if (!connectButton.isEnabled()) return;
        // In a beta build the button stays enabled, so several dialogs can be opened at once.
        if (Config.getConfig("version.beta") == null)
            connectButton.setEnabled(false);
        final AdDialog dialog = new AdDialog(this);
        dialog.setCloseListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                // Only a non-Cancel close with a chosen user name starts a connection. Any other close
                // re-enables the button at once.
                if (!ev.getActionCommand().equals("Cancel")
                    && dialog.adPanel.userName != null) {
                    // connecting stops the dialog's own windowClosed listener from re-enabling the
                    // button. The button is re-enabled instead when the dispatcher's window
                    // closes.
                    connecting = true;
                    final Dispatcher dispatcher = new Dispatcher(
                        dialog.adPanel.userName, dialog.adPanel.password, "Swing app", createConnection()
                    );
                    dispatcher.window.addWindowListener(new WindowAdapter() {
                        public final void windowClosed(WindowEvent ev) {
                            connecting = false;
                            connectButton.setEnabled(true);
                        }
                    });
                } else {
                    connectButton.setEnabled(true);
                }
                dialog.dispose();
            }
        });
        dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosed(WindowEvent ev) {
                // Re-enables the button whenever the dialog closes without a connection having
                // been started.
                if (!connecting) connectButton.setEnabled(true);
            }
        });
    }


    /**
     * Save current settings and exit
     **/
    private void exit() {
        // Settings.save reports failure as a string. The error is printed, but the program still
        // exits with status 0.
        final String errorString = Settings.save();
        if (errorString != null) {
            System.err.println(errorString);
        }
        System.exit(0);
    }


    /**
     * Open the options dialog
     **/
    private void openOptions() {
        setupButton.setEnabled(false);
        final PreferencesDialog dialog = new PreferencesDialog(WelcomeFrame.this);
        dialog.addWindowListener(new WindowAdapter() {
            public final void windowClosed(WindowEvent ev) {
                setupButton.setEnabled(true);
            }
        });
    }


    /**
     * Open a new server frame, replacing any one already open
     **/
    private void openServerFrame() {
        // Only one server frame is kept, and any earlier one is disposed first.
        if (serverFrame != null) {
            serverFrame.dispose();
            serverFrame = null;
        }
        serverFrame = new ServerFrame();
        serverFrame.addWindowListener(new WindowAdapter() {
            public final void windowClosed(WindowEvent ev) {
                // The source check ignores the closed event of a frame that a later call already
                // replaced; without it, that event would clear the reference to the newer frame.
                if (ev.getSource() == serverFrame) {
                    if (serverFrame.document != null) {
                        // A document left in the closed server frame opens in a new editor frame
                        // that has no parent window.
                        new DocumentFrame(168, null, new GameEditor(new SgfFile(serverFrame.document)));
                    }
                    serverFrame = null;
                }
            }
        });
    }

    /**
     * Choose file to open
     **/
    private void chooseFile() {
        final File file = FileDialogs.chooseFile(WelcomeFrame.this, Messages.getString(680), (File) null, false);
        // Nothing is loaded when the chooser returns no file.
        if (file != null) loadFile(file, WelcomeFrame.this);
    }


    /**
     * Load and display the given file
     **/
    public static final DocumentFrame loadFile(final File file, final AppFrame p) {
        try {
            // Files ending in .go are parsed by SgfLoader first. Any other name is read directly
            // as an SGF file, and its parser warnings are attached to the new frame.
            if (file.toString().endsWith(".go")) {
                return new DocumentFrame(168, p, new GameEditor(new SgfFile(SgfLoader.load(file))));
            } else {
                final SgfFile sgfFile = new SgfFile(file);
                final DocumentFrame result = new DocumentFrame(168, p, new GameEditor(sgfFile));
                GameLoader.attach(sgfFile.getWarnings(), result);
                return result;
            }
        } catch (final CodecException ce) {
            // Decode and I/O errors show a message dialog naming the file and return null. Any
            // other exception is printed and rethrown as a RuntimeException.
            new MessageDialog3(Messages.formatArgs(193, new Object[] { file, ce.getMessage() }), p);
            return null;
        } catch (final IOException ioe) {
            new MessageDialog3(Messages.formatArgs(193, new Object[] { file, ioe.toString() }), p);
            return null;
        } catch (final Exception ex) {
            ex.printStackTrace(); throw new RuntimeException("Exception " + ex + " caught.");
        }
    }


    /**
     * Create a new connection based on the current settings
     **/
    public static final Transport createConnection() {
        // Host and port come from saved settings, falling back to the configured default host and
        // to port 2379.
        return new SocketConnection(
            Settings.getString("~qzMstG?", Config.getConfig("defaultHost")),
            Settings.getInt("ia9sW4oV", 2379)
        );
    }
}
