/*
 * Paints one board point with a DigitFont renderer and turns mouse events on it into calls to a
 * MoveHandler. Entering, pressing and releasing ask the handler for a hover state, which paint
 * turns into extra draw flags; a release over the component after an accepted press calls play.
 * The public modifiers bits, the style and the label go to the renderer, and each setter repaints
 * only when something changed. Hover state 2 is the resting value, restored on exit and whenever
 * no handler is set or the parent is disabled.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.UIManager;

public final class ToolbarButton extends Component implements MouseListener {
    private boolean hovered;
    private boolean pressed = false;
    public int style = 2;
    /**
     * Paint maps 0 to flag 512, 1 to 1024 and 3 to 1; 2 adds nothing.
     */
    private int hoverMode;
    public int modifiers = 0;
    private String label = null;
    private final int variant;
    public int cellCode;
    public final BoardPoint point;
    private MoveHandler handler = null;
    /**
     * Set only by real mouse-enter events; mousePressed compares against it.
     */
    private long pressTime = 0L;
    private DigitFont renderer = null;
    public static String OPTION_KEY;

    public ToolbarButton(BoardPoint point, int boardSize, int style_, int cellCode) {
        // The point's linear index picks the shape, e.g. x 2, y 3 on a 19 board gives 41.
        this.variant = DigitFont.shapeFor(point.x * boardSize + point.y);
        this.hoverMode = 2;
        this.style = style_;
        this.point = point;
        this.addMouseListener(this);
        this.cellCode = cellCode;
    }

    public final void clearRenderer() {
        this.renderer = null;
    }

    public final void paint(Graphics graphics) {
        // E.g. a 30-pixel width with a margin of 0.5 gives size 20.
        int size_ = (int)Math.floor((double)this.getSize().width / (1.0D + DigitFont.margin));
        // The renderer is cached and rebuilt only when that size changes.
        if (this.renderer == null || this.renderer.size != size_) {
            this.renderer = DigitFont.forSize(size_);
        }

        Graphics2D g2 = (Graphics2D)graphics;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setColor(Color.black);
        int flags = this.modifiers;
        // Bit 256 is dropped when the setting is off; -257 is every bit but 256.
        if ((flags & 256) != 0 && !Settings.getBoolean(OPTION_KEY, true)) {
            flags &= -257;
        }

        switch (this.hoverMode) {
            case 0:
                flags |= 512;
                break;
            case 1:
                flags |= 1024;
                break;
            // State 3 adds bit 1, then falls into the empty case 2.
            case 3:
                flags |= 1;
            case 2:
        }

        this.renderer.draw(g2, this.style, flags, this.variant, this.label, this.cellCode);
    }

    public final Dimension getMinimumSize() {
        return new Dimension(5, 5);
    }

    public final Dimension getPreferredSize() {
        int fontHeight = UIManager.getInt("org.igoweb.fontH");
        return new Dimension(fontHeight, fontHeight);
    }

    public final void setHandler(MoveHandler handler) {
        this.handler = handler;
        if (this.hovered && !this.pressed) {
            // Passing null recomputes the hover state for the new handler without resetting
            // pressTime; skipped during a press.
            this.mouseEntered(null);
        }

    }

    public final void mouseClicked(MouseEvent me) {
    }

    public final void mousePressed(MouseEvent me) {
        // a press too soon after entering only rings the bell
        if (this.handler == null || !this.handler.needsDelay() || !this.getParent().isEnabled() || System.currentTimeMillis() > this.pressTime + 250L) {
            // A press only marks the component and updates the hover state; play waits for
            // mouseReleased.
            this.pressed = true;
            if (this.handler == null || !this.getParent().isEnabled()) {
                return;
            }

            int prevMode = this.hoverMode;
            int mods = me.getModifiers();
            boolean toggled = this.isToggled(mods);
            this.hoverMode = this.handler.hoverState(this.point, mods, toggled);
            if (this.hoverMode != prevMode) {
                this.repaint();
            }

            if (this.hoverMode != 2) {
                return;
            }

            return;
        }

        // Reached only when the gate failed, i.e. a delaying handler, an enabled parent and at
        // most 250 ms since entering.
        if (this.handler != null && this.handler.needsDelay() && this.getParent().isEnabled()) {
            Messages.playBell();
        }

    }

    public final void mouseReleased(MouseEvent me) {
        // Only a release after an accepted press while still hovered plays, so a drag ending here
        // does nothing.
        boolean wasPressed = this.pressed;
        this.pressed = false;
        int mods = me.getModifiers();
        boolean toggled = this.isToggled(mods);
        if (this.hovered && wasPressed && this.handler != null && this.getParent().isEnabled()) {
            this.handler.play(this.point, me.getModifiers(), toggled);
        }

        int prevMode = this.hoverMode;
        // Falls back to 2 unless still hovered with a handler and an enabled parent.
        this.hoverMode = 2;
        if (this.hovered && this.handler != null && this.getParent().isEnabled()) {
            this.hoverMode = this.handler.hoverState(this.point, mods, toggled);
        }

        if (this.hoverMode != prevMode) {
            this.repaint();
        }

    }

    public final void mouseEntered(MouseEvent me) {
        this.hovered = true;
        if (me != null) {
            this.pressTime = System.currentTimeMillis();
        }

        int prevMode = this.hoverMode;
        this.hoverMode = 2;
        if (this.handler != null && this.getParent().isEnabled()) {
            // Without an event the modifiers count as 0, though caps lock can still toggle.
            int mods = me == null ? 0 : me.getModifiers();
            this.hoverMode = this.handler.hoverState(this.point, mods, this.isToggled(mods));
        }

        if (prevMode != this.hoverMode) {
            this.repaint();
        }

    }

    public final void mouseExited(MouseEvent me) {
        this.hovered = false;
        if (this.hoverMode != 2) {
            this.hoverMode = 2;
            this.repaint();
        }

    }

    public final boolean isFocusTraversable() {
        return false;
    }

    public final void setStyle(int style_) {
        if (style_ != this.style) {
            this.style = style_;
            this.repaint();
        }

    }

    public final void clearFlags() {
        // -1538 is the complement of 1537, so this keeps only bits 1, 512 and 1024.
        this.clearFlag(-1538);
    }

    public final boolean clearFlag(int flag) {
        // True if any bit of flag was set and is now cleared.
        if ((this.modifiers & flag) != 0) {
            this.modifiers &= ~flag;
            this.repaint();
            return true;
        } else {
            return false;
        }
    }

    public final String getText() {
        // The label counts only while bit 2 is set.
        return (this.modifiers & 2) == 0 ? null : this.label;
    }

    public final boolean setFlag(int flag) {
        // True only when a bit was missing: with modifiers 1, setFlag(3) sets bit 2 and returns
        // true, and a repeat returns false.
        if ((this.modifiers & flag) != flag) {
            this.modifiers |= flag;
            this.repaint();
            return true;
        } else {
            return false;
        }
    }

    public final void setLabel(String label_) {
        // label_ must not be null once bit 2 is set, as equals is then called on it.
        if ((this.modifiers & 2) == 0 || !label_.equals(this.label)) {
            this.label = label_;
            this.modifiers |= 2;
            this.repaint();
        }

    }

    // shift held, or caps lock on when the handler honours it
    private boolean isToggled(int mods) {
        // Toolkit.getLockingKeyState throws UnsupportedOperationException where the caps lock
        // state can't be read, so that case counts as not toggled.
        try {
            return (mods & 1) != 0 || this.handler != null && this.handler.allowsPass() && this.getParent().isEnabled() && this.getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    static {
        OPTION_KEY = "i?AA3|zy";
    }
}
