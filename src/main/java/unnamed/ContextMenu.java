/*
 * A popup menu that remembers what it was opened for in target and ignores a show request while a
 * press on its invoker is still closing it. installClickListener watches presses on a component. A
 * press that arrives while the menu is visible and comes from its invoker stores that source in
 * lastComponent, and any other press clears it. showRelativeTo and showAt open the menu only when
 * it is hidden and the invoker differs from lastComponent, and either way they clear
 * lastComponent. Both shift the menu so that it stays on screen.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

public class ContextMenu extends JPopupMenu
{
    private Listener listener;
    /**
     * The object the menu was last opened for: the invoker in showRelativeTo and show, or the
     * object the caller passed to showAt.
     */
    public Object target;
    private Object lastComponent;
    
    public ContextMenu() {
        this.target = null;
    }
    
    public ContextMenu(final String s) {
        super(s);
        this.target = null;
    }
    
    public final void installClickListener(final Component component) {
        component.addMouseListener(new MouseAdapter() {
            public final void mousePressed(final MouseEvent mouseEvent) {
                final Object source;
                if (ContextMenu.this.isVisible() && (source = mouseEvent.getSource()) == ContextMenu.this.getInvoker()) {
                    setLastComponent(ContextMenu.this, source);
                }
                else {
                    setLastComponent(ContextMenu.this, null);
                }
            }
        });
    }
    
    public final void showRelativeTo(final Component invoker) {
        if (!this.isVisible() && this.lastComponent != invoker) {
            this.lastComponent = null;
            this.target = invoker;
            this.setInvoker(invoker);
            final Dimension screenSize = invoker.getToolkit().getScreenSize();
            final Dimension size = invoker.getSize();
            final Dimension preferredSize = this.getPreferredSize();
            final Point locationOnScreen = invoker.getLocationOnScreen();
            int x = 0;
            int y = size.height;
            // Right-align the menu to the invoker only when the menu is wider than the invoker,
            // would run past the right screen edge, and still starts on screen once aligned. E.g.
            // an 80-wide invoker at x 1900, a 150-wide menu and a 1920 screen: 1900+150 > 1920 and
            // 1900+80-150 = 1830 >= 0, so x = -70.
            if (preferredSize.width > size.width && locationOnScreen.x + preferredSize.width > screenSize.width && locationOnScreen.x + size.width - preferredSize.width >= 0) {
                x = size.width - preferredSize.width;
            }
            // Open above the invoker instead of below it when the menu would pass the bottom
            // screen edge and there is room above.
            if (locationOnScreen.y + y + preferredSize.height > screenSize.height && locationOnScreen.y - preferredSize.height >= 0) {
                y = -preferredSize.height;
            }
            super.show(invoker, x, y);
        }
        else {
            this.lastComponent = null;
        }
    }
    
    @Override
    public final void show(final Component component, final int x, final int y) {
        this.showAt(component, x, y, component);
    }
    
    public void showAt(final Component invoker, int x, int y, final Object target) {
        if (!this.isVisible() && this.lastComponent != invoker) {
            this.lastComponent = null;
            this.target = target;
            this.setInvoker(invoker);
            final Dimension screenSize = invoker.getToolkit().getScreenSize();
            final Dimension preferredSize = this.getPreferredSize();
            final Point locationOnScreen = invoker.getLocationOnScreen();
            // Unlike showRelativeTo, this flips the menu left of or above the given point by its
            // own size, with no check that the flipped position stays on screen.
            if (locationOnScreen.x + x + preferredSize.width > screenSize.width) {
                x -= preferredSize.width;
            }
            if (locationOnScreen.y + y + preferredSize.height > screenSize.height) {
                y -= preferredSize.height;
            }
            if (this.listener != null) {
                // Listeners get a CacheKey with index 0 and the target before the menu appears.
                this.listener.onEvent(new CacheKey(this, 0, target));
            }
            super.show(invoker, x, y);
        }
        else {
            this.lastComponent = null;
        }
    }
    
    /**
     * Static setter used by the anonymous mouse listener; it returns the stored value.
     */
    public static final Object setLastComponent(final ContextMenu contextMenu, final Object lastComponent) {
        return contextMenu.lastComponent = lastComponent;
    }
}
