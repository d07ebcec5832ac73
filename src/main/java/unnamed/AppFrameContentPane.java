package unnamed;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;

/** The content pane of a frame, filled with the look and feel's frame background paint. */
public final class AppFrameContentPane extends JPanel {
    public AppFrameContentPane() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }
    public final void paint(final Graphics graphics) {
        final Graphics2D g = (Graphics2D) graphics;
        Paint backgroundPaint;
        // Without "AFrame.backgroundPaint" the clip is filled with the current paint. Because
        // paint is replaced whole, the empty border only adds insets.
        if ((backgroundPaint = (Paint) UIManager.getDefaults().get("AFrame.backgroundPaint")) != null)
            g.setPaint(backgroundPaint);
        g.fill(g.getClip());
        paintChildren(graphics);
    } // end paint()
} // end class AppFrameContentPane
