package unnamed;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * A JFrame subclass that remembers its bounds, closes with its parent window and ends the
 * program when the last frame is gone.
 */
public class AppFrame extends JFrame {
    // ===================================================================================
    // - Implementation methods
    // --------------------------------------------------------------
    // ===================================================================================
    private boolean painted = false;

    /**
     * Creates a new AppFrame that is closed together with the parent's window.
     */
    public AppFrame(final Component parent) {
        super();
        initialize(parent);
    } // end constructor

    public AppFrame() {
        super();
        initialize(null);
    } // end constructor

    /**
     * Creates a new AppFrame with the given title.
     */
    public AppFrame(final String title)
    {
        super(title);
        initialize(null);
    } // end constructor

    /** Creates a new AppFrame. */
    public AppFrame(final String title, final Component parent) {
        super(title);
        initialize(parent);
    } // end constructor


    // ===================================================================================
    // - Private Data Members
    // ---------------------------------------------------------
    // ===================================================================================
    private static WindowBounds hooks;

    // ===================================================================================
    // - Implementation Methods
    // -------------------------------------------------------
    // ===================================================================================
    /**
     * Applies the orientation to all components below the container.
     */
    private static void applyOrientation(final Container container,
            final ComponentOrientation orientation) {
        Component child;
        for (int i = container.getComponentCount() - 1; i >= 0; i--) {
            (child = container.getComponent(i)).setComponentOrientation(orientation);
            if (child instanceof Container)
                applyOrientation((Container) child, orientation);
        } // end for all components
    } // end applyOrientation()


    // ---------------------------------------------------------------------------------------
    // initialize()
    //
    // Sets up the hooks, the content pane, the icon and the listener on the parent window.
    // ---------------------------------------------------------------------------------------
    private void initialize(final Component parent) {
        // Shared by all frames and set once. The default always allows restoring and saves bounds
        // under getBoundsKey; the class named "ag" replaces it if it loads and casts, and any
        // failure keeps the default.
        if (hooks == null) {
            hooks = new WindowBounds();
            try {
                hooks = (WindowBounds) Class.forName("unnamed.WindowState").newInstance();
            } catch (Throwable t) {}
        }
        setContentPane(new AppFrameContentPane());
        Image im;
        // The icon is set only when the look and feel supplies "AFrame.defaultIcon".
        if ((im = (Image) UIManager.getDefaults().get("AFrame.defaultIcon")) != null)
            setIconImage(im);
        // Closing goes through dispose(), which saves the bounds and may end the program.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        if (parent != null) {
            Component topmost = parent;
            // A parent that is not inside a window gets no close listener.
            while (!(topmost instanceof Window) && topmost.getParent() != null)
                topmost = topmost.getParent();
            if (topmost instanceof Window) {
                final Window parentWindow = (Window) topmost;
                // Registered on both windows. When the parent closes, this frame is disposed; when
                // this frame closes first, the listener removes itself from the parent, which
                // would otherwise keep this frame reachable.
                final WindowAdapter lsnr = new WindowAdapter() {
                    private final Window window;
                    public final void windowClosed(final WindowEvent we) {
                        if (we.getSource() == window)
                            dispose();
                        else
                            window.removeWindowListener(this);
                    }

                    {
                        // Anonymous classes have no constructors, so the final field is set in an
                        // instance initializer.
                        window = parentWindow;
                    }
                };
                parentWindow.addWindowListener(lsnr);
                addWindowListener(lsnr);
            } // end if
        } // end if we have a parent
    } // end initialize()
        
    // ===================================================================================
    // - Frame interface
    // --------------------------------------------------------------
    // ===================================================================================
    /** Handles disposal conditions for this frame. */
    public void dispose() {
        // Bounds are saved only while showing, so a frame disposed before being shown, or disposed
        // twice, leaves the stored bounds alone.
        if (isShowing())
            hooks.save(this);
        super.dispose();
        // Deferred so the check runs after the current event, once this frame is no longer
        // displayable.
        SwingUtilities.invokeLater(exitOnLastFrameClosed);
    } // end dispose()

    private static Runnable exitOnLastFrameClosed = new Runnable() {
        public final void run() {
            Frame all[];
            // Exits only when no frame of any kind is displayable; a hidden but undisposed frame
            // keeps the program running.
            if ((all = Frame.getFrames()) != null)
                for (int i = 0; i < all.length; i++)
                    if (all[i].isDisplayable())
                        return;
            System.exit(0);
        } // end run()
    };


    /** Paints the frame and schedules onFirstPaint() after the first paint. */
    public final void paint(final Graphics g) {
        super.paint(g);
        // Set before scheduling, so onFirstPaint runs at most once per frame however often paint
        // is called.
        if (!painted) {
            painted = true;
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    onFirstPaint();
                }
            });
        }
    } // end paint()

    /**
     * Called when the frame is first painted. This permits "first-time-visible" stuff to be
     * performed in response to paint() events.
     */
    public void onFirstPaint() {}


    /**
     * Returns the saved size, if any, limited to the screen and at least the minimum size.
     */
    public Dimension getPreferredSize() {
        final String boundsKey = getBoundsKey();
        final Rectangle r;
        if (boundsKey != null
                && (r = (Rectangle) Settings.getObject(boundsKey, null)) != null) {
            final Dimension screen = getToolkit().getScreenSize();
            // The saved size is cut to the screen less 15 pixels, then raised to the minimum size:
            // a 1024 by 768 screen, a saved 1100 by 500 and a minimum of 300 by 200 give 1009 by
            // 500.
            if (r.width > screen.width - 15)
                r.width = screen.width - 15;
            if (r.height > screen.height - 15)
                r.height = screen.height - 15;
            final Dimension d = (Dimension) getMinimumSize().clone();
            if (d.width < r.width)
                d.width = r.width;
            if (d.height < r.height)
                d.height = r.height;
            return d;
        } // end if
        else
            return getDefaultPreferredSize();
    } // end getPreferredSize()

    public Dimension getDefaultPreferredSize() {
        return super.getPreferredSize();
    }

    /** Returns key used to save bounds. */
    public String getBoundsKey() {
        // Null means bounds are neither saved nor restored; a subclass returns a Settings key to
        // enable both.
        return null;
    }


    /**
     * Packs this frame and places it at its saved position or in the middle of the screen.
     */
    public final void pack() {
        packRelativeTo(null);
    }

    public final void packRelativeTo(final Component parent) {
        // Set on every descendant before packing, so layouts are computed in the locale's
        // direction.
        applyOrientation(this, ComponentOrientation.getOrientation(Locale.getDefault()));
        super.pack();
        // Only a frame not yet showing is placed, and only when the hooks allow it.
        if (!isShowing()
                && hooks.restore(this)) {
            final Dimension screen = getToolkit().getScreenSize();
            final Dimension size = getSize();
            // Integer.MAX_VALUE in x marks "no position found", which falls back to centring on
            // the screen.
            int x = Integer.MAX_VALUE, y = 0;

            final String boundsKey = getBoundsKey();
            final Rectangle r;
            if (boundsKey != null
                    && (r = (Rectangle) Settings.getObject(boundsKey, null)) != null) {
                x = r.x;
                y = r.y;
                // Pulled back so the frame's centre stays on screen: a screen 1024 wide, a frame
                // 400 wide and a saved x of 900 put the centre at 1100, so x becomes 824.
                if (x + size.width / 2 > screen.width)
                    x = screen.width - size.width / 2;
                else if (x + size.width / 2 < 0)
                    x = -size.width / 2;
                if (y + size.height / 2 > screen.height)
                    y = screen.height - size.height / 2;
                else if (y + size.height / 2 < 0)
                    y = -size.height / 2;
            } // end if
            else {
                Component p = parent;
                // The nearest showing ancestor is used, since only a showing component has a
                // screen location.
                while (p != null && !p.isShowing())
                    p = p.getParent();
                if (p != null) {
                    final Point ploc = p.getLocationOnScreen();
                    // The offset is negative when the frame is larger than that ancestor.
                    x = ploc.x + (p.getWidth() - size.width) / 2;
                    y = ploc.y + (p.getHeight() - size.height) / 2;
                } // end if
            } // end else

            if (x == Integer.MAX_VALUE) {
                x = (screen.width - size.width) / 2;
                y = (screen.height - size.height) / 2;
            }
            setLocation(x, y);
        } // end if
    } // end packRelativeTo()

    // ===================================================================================
    // - Window interface
    // --------------------------------------------------------------
    // ===================================================================================
    /**
     * Brings the frame to the front. If the frame was iconified, it is restored first.
     */
    public void toFront() {
        if (getState() != JFrame.NORMAL)
            setState(JFrame.NORMAL); // Un-minimize window
        super.toFront();
    } // end toFront()

    // ===================================================================================
    // - Convenience Methods
    // --------------------------------------------------------------
    // ===================================================================================
    public final static JPanel createPanel(final LayoutManager layout) {
        return applyBorder(new JPanel(layout));
    }

    public final static JPanel applyBorder(final JPanel panel) {
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory
                .createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(2, 2, 2,
                2)));
        return panel;
    }


} // end class AppFrame
