package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The pop-up menu item of a player's picture: it shows the picture at full size in its own window,
 * titled with the player's name.
 */
public final class ThumbnailMenuItem extends JMenuItem implements ActionListener {
    private final ImagePanel panel;

    public ThumbnailMenuItem(String name, ImagePanel panel) {
        super(name);
        this.panel = panel;
        JPopupMenu menu = new JPopupMenu();
        menu.add(this);
        panel.setComponentPopupMenu(menu);
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        FramePanel frame = new FramePanel(getText(), panel);
        frame.content.add(new ImagePanel(panel.image));
        frame.pack();
        frame.setVisible(true);
    }
}
