/*
 * Keeps one menu item per registered frame, labelled with the frame's title minus a fixed prefix,
 * and brings the frame to the front when its item is chosen. Two maps link frames and items in
 * both directions. One shared FrameListener keeps labels in step with title changes and drops an
 * item when its frame closes.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public final class WindowMenu extends JMenu implements ActionListener {

    private String prefix;
    private final HashMap frameItems = new HashMap();
    private final HashMap itemFrames = new HashMap();
    private final FrameListener listener = new FrameListener();


    public WindowMenu(final String prefix) {
        super(Messages.getString(10), true);
        this.prefix = prefix;
    }


    private final class FrameListener extends WindowAdapter implements PropertyChangeListener {
        public final void windowClosed(final WindowEvent ev) {
            removeFrame((AppFrame) ev.getSource());
        }

        public final void propertyChange(final PropertyChangeEvent ev) {
            updateItemTitle(ev.getSource(), (String) ev.getNewValue());
        }
    }


    public final void addFrame(final JFrame frame) {
        // Adding the same frame twice is ignored, so it never gets duplicate items or listeners.
        if (frameItems.containsKey(frame)) return;
        frame.addWindowListener(listener);
        frame.addPropertyChangeListener("title", listener);
        final JMenuItem item = new JMenuItem(stripPrefix(frame.getTitle()));
        item.addActionListener(this);
        frameItems.put(frame, item);
        itemFrames.put(item, frame);
        super.add(item);
    }


    private void updateItemTitle(final Object frame, final String title) {
        final JMenuItem item = (JMenuItem) frameItems.get(frame);
        if (item == null) return;
        final String newText = stripPrefix(title);
        // A null title keeps the old label, and an unchanged label is not reset.
        if (newText == null || newText.equals(item.getText())) return;
        item.setText(newText);
    }


    private String stripPrefix(String s) {
        // A title without the prefix is shown in full.
        if (s != null && s.startsWith(prefix)) {
            s = s.substring(prefix.length());
        }
        return s;
    }


    public final void actionPerformed(final ActionEvent ev) {
        // Events from items that have no registered frame are ignored.
        final AppFrame frame = (AppFrame) itemFrames.get(ev.getSource());
        if (frame != null) frame.toFront();
    }

    public final void removeFrame(final AppFrame frame) {
        frame.removeWindowListener(listener);
        frame.removePropertyChangeListener("title", listener);
        final JMenuItem item = (JMenuItem) frameItems.remove(frame);
        super.remove(item);
        itemFrames.remove(item);
    }


    /**
     * A live view of the map's values, so it changes as frames are added or removed.
     */
    public final Collection getFrames() { return itemFrames.values(); }

}
