package unnamed;

import java.awt.Component;

import javax.swing.JMenuItem;

/**
 * The replaceable view handler of ComponentFactory: the parts of the program that a hosting
 * environment may supply in its own way.
 */
public abstract class ViewBridge {
    public abstract void close();

    public abstract void attachTree(Component parentComponent, GameTree tree);

    public abstract void setTree(GameTree tree);

    public abstract AppFrame createPreferencesDialog(AppFrame parent);

    public abstract void notifyRoom(ClientSession session, GameRoom room, AppFrame parentFrame, boolean autoClose);

    public abstract JMenuItem createMenuItem(BaseWindow parent);

    public abstract JMenuItem createAboutItem(AppFrame frame, ClientSession session);

    public abstract boolean isAvailable();

    public abstract void showHelp(String string, Component parentComponent);

    public abstract void showDialog(AppFrame parent, String subDirectory, String fileName);
}
