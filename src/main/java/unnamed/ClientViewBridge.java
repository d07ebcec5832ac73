package unnamed;

import java.awt.Component;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JMenuItem;

/**
 * The view handler of the connected client when it runs on its own (not inside a page): its
 * preferences window is PreferencesDialog, which holds the standalone settings too, and a room
 * picked in the file menu's room lists gets a game file loaded from disk (the room's
 * ChatRoomPanel posts it). Everything else goes to the handler it replaces.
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
        base.attachTree(parentComponent, tree);
    }

    public final void setTree(GameTree tree) {
        base.setTree(tree);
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
            HashMap copies = new HashMap();
            copies.put(null, posted.root);
            for (GameNode.NodeIterator it = new SgfFile(file).gameTree.nodeIterator(); it.hasNext(); ) {
                GameNode node = it.nextNode(), copy = new GameNode((GameNode) copies.get(node.parent), null, -1);
                copies.put(node, copy);
                for (Iterator props = node.propertyIterator(); props.hasNext(); )
                    copy.addProperty((NodeProperty) props.next());
            }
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

    public final void showDialog(AppFrame parent, String imageName, String message) {
        base.showDialog(parent, imageName, message);
    }
}
