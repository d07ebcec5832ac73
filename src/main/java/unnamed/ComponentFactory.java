/*
 * Static helpers shared by the client's windows: createMessage turns a numeric message type into a
 * titled dialog, a replaceable ViewBridge handler answers view requests, and loadImage resolves a
 * player's picture through a shared cache. The default handler can only build a preferences dialog
 * and an About item that opens an error dialog. Its other actions throw
 * UnsupportedOperationException and isAvailable reports false, so callers must check it or install
 * a working bridge with setHandler first. Images fetched through a session callback are cached
 * under player.imageKey, so later calls for the same key answer at once.
 */
package unnamed;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public final class ComponentFactory {

    /**
     * Identity key under which a WindowMenu is stored in each session's pendingRequests; its only
     * role is to be a unique object.
     */
    public static final Object sentinel = new Object();
    private static final ReferenceMap imageCache;

    static {
        imageCache = new ReferenceMap();
    }

    private ComponentFactory() {
    }

    /**
     * Reads the message text from event.extra, which must be a String, and the type code from
     * event.index.
     */
    public static final MessageDialog3 showMessage(CacheKey event, Component parent) {
        return createMessage((String) event.extra, event.index, parent);
    }

    public static final MessageDialog3 createMessage(String message, int type, Component parent) {
        int iconType = -1;
        String title = null;

        // Only codes 5, 6 and 7 pick an icon and a title: information, warning and error. Any
        // other code keeps iconType at -1, which is JOptionPane.PLAIN_MESSAGE, and leaves the
        // title null.
        switch (type) {
            case 5:
                iconType = JOptionPane.INFORMATION_MESSAGE;
                title = Messages.getString(399);
                break;
            case 6:
                iconType = JOptionPane.WARNING_MESSAGE;
                title = Messages.getString(561);
                break;
            case 7:
                iconType = JOptionPane.ERROR_MESSAGE;
                title = Messages.getString(13);
                break;
        }

        return new MessageDialog3(title, message, iconType, parent);
    }

    /**
     * Requires that the session already holds a WindowMenu under sentinel; a missing entry gives a
     * NullPointerException and any other type a ClassCastException.
     */
    public static final void installOn(ClientSession session, JFrame frame) {
        ((WindowMenu) session.pendingRequests.get(sentinel)).addFrame(frame);
    }
    /**
     * Default bridge, in use until setHandler replaces it.
     */
    static private ViewBridge handler = new ViewBridge() {

        @Override
		public void close() {
            throw new UnsupportedOperationException();
        }

        @Override
		public void attachTree(Component parentComponent, final GameTree tree) {
            throw new UnsupportedOperationException();
        }

        @Override
		public void setTree(GameTree tree) {
            throw new UnsupportedOperationException();
        }

        @Override
		public AppFrame createPreferencesDialog(AppFrame parent) {
            return new BasePreferencesDialog(parent);
        }

        @Override
		public void notifyRoom(ClientSession session, GameRoom room, AppFrame parentFrame, boolean autoClose) {
            throw new UnsupportedOperationException();
        }

        @Override
		public JMenuItem createMenuItem(BaseWindow parent) {
            throw new UnsupportedOperationException();
        }

        @Override
		public JMenuItem createAboutItem(final AppFrame frame, final ClientSession session) {
            JMenuItem item;
            item = new JMenuItem(Messages.getString(446));
            item.addActionListener(new ActionListener() {

                @Override
				public final void actionPerformed(ActionEvent e) {
                    // The dialog shows itself as soon as it is constructed, so no reference to it
                    // is kept.
                    new MessageDialog3(Messages.getString(13),
                            Messages.getString(321), JOptionPane.ERROR_MESSAGE, frame);
                }
            });
            return item;
        }

        @Override
		public boolean isAvailable() {
            return false;
        }

        @Override
		public void showHelp(String string, Component parentComponent) {
            throw new UnsupportedOperationException();
        }

        @Override
		public void showDialog(AppFrame parent, String imageName, String message) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Replaces the bridge for every later getHandler caller; the argument is not checked for null.
     */
    public static final void setHandler(ViewBridge newHandler) {
        handler = newHandler;
    }

    public static final ViewBridge getHandler() {
        return handler;
    }

    public static final void loadImage(
            Player player, ClientSession session, final Toolkit toolkit, final Listener listener) {
        Image image;
        // On a cache hit the listener is called right away on the calling thread; on a miss the
        // answer arrives later through the session callback bound to the same key.
        image = (Image) imageCache.get(player.imageKey);
        if (image == null) {
            session.bindCallback(player.imageKey, new Listener() {

                @Override
				public final void onEvent(CacheKey event) {
                    Image image;
                    // The cache is checked again because another callback for the same key may
                    // have stored the image after the first lookup.
                    image = (Image) getImageCache().get(player.imageKey);
                    if (image == null) {
                        byte[] data;
                        // A payload whose first three bytes are the ASCII letters G, I, F ends
                        // here: nothing is cached and the listener is not called.
                        data = (byte[]) event.extra;
                        if (data[0] == (byte)'G' &&
                            data[1] == (byte)'I' &&
                            data[2] == (byte)'F') {

                            return;
                        }
                        image = toolkit.createImage((byte[]) event.extra);
                        getImageCache().put(player.imageKey, image);
                    }
                    // Both paths hand the listener a CacheKey made of the player, index 0 and the
                    // image.
                    listener.onEvent(
                        new CacheKey(player, 0, image));
                }
            });
        } else {
            listener.onEvent(
                new CacheKey(player, 0, image));
        }
    }

    public static final ReferenceMap getImageCache() {
        return imageCache;
    }
}
