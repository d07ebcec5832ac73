package unnamed;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.swing.JMenuItem;

/**
 * The view handler of the connected client when it runs on its own (not inside a page): its
 * preferences window is PreferencesDialog, which holds the standalone settings too, a room
 * picked in the file menu's room lists gets a game file loaded from disk (the room's
 * ChatRoomPanel posts it), a game window's tree opens in the editor or is saved to a file, and a
 * profile's archived game is read from the server's web host into the editor. Everything else
 * goes to the handler it replaces.
 */
public final class ClientViewBridge extends ViewBridge {
    private final ViewBridge base;

    public ClientViewBridge(ViewBridge base) {
        this.base = base;
    }

    public final void close() {
        base.close();
    }

    public final void attachTree(Component parentComponent, GameTree tree) {
        new DocumentFrame(168, parentComponent, new GameEditor(document(tree)));
    }

    /** Asks for a file, as the editor's save-as does, and writes the game there as SGF. */
    public final void setTree(GameTree tree) {
        File file = FileDialogs.chooseFile(null, Messages.getString(162), (File) null, true);
        if (file == null)
            return;
        try {
            document(tree).save(file);
        } catch (IOException e) {
            new ErrorDialog(Messages.formatArgs(159, new Object[] { file, e.toString() }));
        }
    }

    /**
     * A copy of a game window's tree in a file's form: the server's first node (the rules, with
     * rules of its own) becomes the root, the reverse of what notifyRoom does.
     */
    private static SgfFile document(GameTree tree) {
        GameTree copy = new GameTree();
        GameNode first = tree.root.getChild(0);
        for (Iterator props = first.propertyIterator(); props.hasNext(); ) {
            NodeProperty prop = (NodeProperty) props.next();
            copy.root.addProperty(prop.type == 0 ? new NodeProperty(0, new Rules(prop.getRules())) : prop);
        }
        for (Iterator children = first.getChildren().iterator(); children.hasNext(); )
            copy.copySubtree((GameNode) children.next(), copy.root);
        return new SgfFile(copy);
    }

    public final AppFrame createPreferencesDialog(AppFrame parent) {
        return new PreferencesDialog(parent);
    }

    /**
     * Reads a game file the user picks and hands its tree to the room's panel, which asks the room
     * for a game to show it in; a file that does not read gives message 193, as on the start
     * window. A server's tree has an empty root with the game's first node (the rules) under it,
     * where a file's tree holds the rules in its root, so the file's nodes go one level down.
     */
    public final void notifyRoom(ClientSession session, GameRoom room, AppFrame parentFrame, boolean autoClose) {
        File file = FileDialogs.chooseFile(parentFrame, Messages.getString(680), (File) null, false);
        ChatRoomPanel panel = (ChatRoomPanel) session.pendingRequests.get(room);
        if (file == null || panel == null)
            return;
        GameTree posted = new GameTree();
        try {
            posted.copySubtree(new SgfFile(file).gameTree.root, posted.root);
        } catch (Exception e) {
            new MessageDialog3(Messages.formatArgs(193, new Object[] { file, e.getMessage() }), parentFrame);
            return;
        }
        panel.startGame(posted, file.getName(), autoClose);
    }

    public final JMenuItem createMenuItem(BaseWindow parent) {
        return base.createMenuItem(parent);
    }

    public final JMenuItem createAboutItem(AppFrame frame, ClientSession session) {
        return base.createAboutItem(frame, session);
    }

    public final boolean isAvailable() {
        return base.isAvailable();
    }

    /**
     * The game window hands back the file name given with a posted tree once it shows that tree;
     * nothing more is needed here.
     */
    public final void showHelp(String string, Component parentComponent) {
    }

    /**
     * Reads an archived game from the server's web host (the sub-directory and file name the
     * profile gives) into a file of that name in the temporary directory, and opens it in the
     * editor as the start window opens a file; a game that can't be read gives message 193.
     */
    public final void showDialog(AppFrame parent, String subDirectory, String fileName) {
        String name = new File(fileName).getName();
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (InputStream in = new URL("http://" + Config.getConfig("httpMasterHost") + '/' + subDirectory + fileName).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            new MessageDialog3(Messages.formatArgs(193, new Object[] { file, e.toString() }), parent);
            return;
        }
        WelcomeFrame.loadFile(file, parent);
    }
}
