/*
 * Shows a Swing file chooser for opening or saving game files and remembers the folder last used.
 * The name-based chooseFile builds a full default path from that folder and passes it to the
 * File-based chooseFile. That overload sets up the chooser, filters for .sgf and .go files, adds
 * the .sgf extension on save and asks before overwriting. The remembered folder is one static
 * field shared by every caller. It is loaded lazily from Settings, falls back to the user.dir
 * system property, and is written back to Settings after each approved choice.
 */
package unnamed;

import java.awt.Component;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public abstract class FileDialogs {

    // ====================================================================================
    // - Private Data Members --------------------------------------------------------
    // ====================================================================================

    /** The last directory the user was in. */
    private static File lastDirectory = null;

    // ====================================================================================
    // - Implementation Methods --------------------------------------------------------
    // ====================================================================================
    /**
     * Displays a file chooser, given default name (no path), which is prepended with the
     * last directory used.
     */
    public static final File chooseFile(final Component owner, final String title,
            final String defaultName, final boolean save) {
        // A null name skips the folder lookup here; the File-based overload then opens the chooser
        // in the remembered folder with no file preselected.
        if (defaultName == null)
            return chooseFile(owner, title, (File) null, save);

        if (lastDirectory == null) {
            final String lastDirectoryStr = Settings.getString("rTwGpq!q", null);
            lastDirectory = new File((lastDirectoryStr == null) ? System
                    .getProperty("user.dir") : lastDirectoryStr);
        } // end if we should set lastDirectory
        // With a remembered folder games and a name a.sgf this passes games/a.sgf, so the chooser
        // opens in games with a.sgf filled in.
        return chooseFile(owner, title, new File(lastDirectory, defaultName), save);
    } // end chooseFile() (1 of 2)

    /**
     * Displays a file chooser, given default path, which defaults to the last directory
     * used.
     */
    public static final File chooseFile(final Component owner, final String title,
            final File defaultValue, final boolean save) {
        if (lastDirectory == null) {
            final String lastDirectoryStr = Settings.getString("rTwGpq!q", null);
            lastDirectory = new File((lastDirectoryStr == null) ? System
                    .getProperty("user.dir") : lastDirectoryStr);
        } // end if we should set lastDirectory

        final JFileChooser box = new JFileChooser();
        box.setDialogTitle(title);
        box.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // A default file with a parent folder takes precedence over the remembered folder; a bare
        // name like a.sgf has no parent and falls back to lastDirectory.
        if (defaultValue != null && defaultValue.getParent() != null)
            box.setCurrentDirectory(new File(defaultValue.getParent()));
        else
            box.setCurrentDirectory(lastDirectory);

        if (save) {
            box.setDialogType(JFileChooser.SAVE_DIALOG);
            box.setSelectedFile(defaultValue);
        } // end if
        else {
            box.setDialogType(JFileChooser.OPEN_DIALOG);
            if (defaultValue != null)
                box.setSelectedFile(defaultValue);
        } // end else

        box.setFileFilter(new FileFilter() {
            public final boolean accept(final File file) {
                // Matching is on the whole path string and is case-sensitive, so folders always
                // show and a.SGF is hidden.
                if (file != null
                        && (file.isDirectory() || file.toString().endsWith(".sgf")
                                || file.toString().endsWith(".go")))
                    return true;
                return false;
            } // end accept()

            public final String getDescription() {
                return Messages.getString(189);
            } // end getDescription()
        });
        final int option = (save) ? box.showSaveDialog(owner) : box.showOpenDialog(owner);
        if (option == JFileChooser.APPROVE_OPTION) {
            // The field keeps the new folder even if the overwrite question below is answered No;
            // only the Settings write at the end is skipped.
            lastDirectory = box.getCurrentDirectory();
            File result = box.getSelectedFile();
            // The check is case-sensitive too: a typed name a becomes a.sgf, and a.SGF becomes
            // a.SGF.sgf.
            if (save && !result.getPath().endsWith(".sgf"))
                result = new File(result.getPath() + ".sgf");

            if (save && result.exists()) {
                final JOptionPane dialogPane =
                    new JOptionPane(new WrappedTextArea(Messages.formatObject(181, result
                            .toString()), 15), JOptionPane.WARNING_MESSAGE,
                        JOptionPane.YES_NO_OPTION);
                final JDialog dialog = dialogPane.createDialog(owner, Messages.getString(163));
                dialog.setModal(true);
                dialog.addWindowListener(new DialogResizer(dialog));
                dialog.setVisible(true);

                final Object dialogResult = dialogPane.getValue();
                // getValue is null when the dialog is closed without a button, and 0 only for Yes
                // (JOptionPane.YES_OPTION); anything else cancels the whole choice.
                if (dialogResult == null || ((Integer) dialogResult).intValue() != 0)
                    return null;
            } // end if

            Settings.setString("rTwGpq!q", lastDirectory.toString());
            return result;
        } // end if approved
        else
            return null;
    } // end chooseFile() (2 of 2)

} // end class FileDialogs
