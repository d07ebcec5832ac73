/*
 * A ClockPanel whose layout fills it with its first child and, when a second child exists, gives
 * it a full-height column on the right. populate adds an ImagePanel with the player's image.
 * asComponent returns the first child, first adding an empty JPanel when there is none. The width
 * of the column depends only on the height, so a taller panel has a wider side column and a
 * narrower first child.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

public final class RatioPanel extends ClockPanel
{
    static {
        new LayoutManager() {
            public final void addLayoutComponent(final String s, final Component component) {
            }
            
            public final void removeLayoutComponent(final Component component) {
            }
            
            public final void layoutContainer(final Container container) {
                final Insets insets = container.getInsets();
                final Dimension size = container.getSize();
                final int innerHeight = size.height - (insets.top + insets.bottom);
                final int innerWidth = size.width - (insets.left + insets.right);
                if (container.getComponentCount() == 1) {
                    container.getComponent(0).setBounds(insets.left, insets.top, innerWidth, innerHeight);
                }
                else {
                    final int sideWidth = (innerHeight * 141 + 100) / 200;
                    container.getComponent(0).setBounds(insets.left, insets.top, innerWidth - (sideWidth + 2), innerHeight);
                    container.getComponent(1).setBounds(size.width - (insets.right + sideWidth), insets.top, sideWidth, innerHeight);
                }
            }
            
            public final Dimension minimumLayoutSize(final Container container) {
                final Insets insets = container.getInsets();
                final Dimension minimumSize = container.getComponent(0).getMinimumSize();
                final Dimension dimension = new Dimension(minimumSize.width + insets.left + insets.right, minimumSize.height + insets.top + insets.bottom);
                if (container.getComponentCount() == 2) {
                    dimension.width += 2 + (minimumSize.height * 141 + 100) / 200;
                }
                return dimension;
            }
            
            public final Dimension preferredLayoutSize(final Container container) {
                final Insets insets = container.getInsets();
                final Dimension preferredSize = container.getComponent(0).getPreferredSize();
                final Dimension dimension = new Dimension(preferredSize.width + insets.left + insets.right, preferredSize.height + insets.top + insets.bottom);
                if (container.getComponentCount() == 2) {
                    dimension.width += 2 + (preferredSize.height * 141 + 100) / 200;
                }
                return dimension;
            }
        };
    }
    
    public RatioPanel(final int number, final BoardController boardController, final String text) {
        super(number, boardController, text);
        // A second component, if present, sits on the right with a width of 141/200 of the inner height.
        this.setLayout(new LayoutManager() {
            public final void addLayoutComponent(final String s, final Component component) {
            }
            
            public final void removeLayoutComponent(final Component component) {
            }
            
            // With one child, that child takes the whole inner area. With two or more, only the
            // first two are placed.
            public final void layoutContainer(final Container container) {
                final Insets insets = container.getInsets();
                final Dimension size = container.getSize();
                final int innerHeight = size.height - (insets.top + insets.bottom);
                final int innerWidth = size.width - (insets.left + insets.right);
                if (container.getComponentCount() == 1) {
                    container.getComponent(0).setBounds(insets.left, insets.top, innerWidth, innerHeight);
                }
                else {
                    // (h*141+100)/200 rounds h*141/200 to the nearest integer. E.g. an inner
                    // height of 300 gives (42300+100)/200 = 212, so the side child is 212 wide
                    // against the right inset and the first child gets innerWidth - 214, leaving a
                    // 2-pixel gap.
                    final int sideWidth = (innerHeight * 141 + 100) / 200;
                    container.getComponent(0).setBounds(insets.left, insets.top, innerWidth - (sideWidth + 2), innerHeight);
                    container.getComponent(1).setBounds(size.width - (insets.right + sideWidth), insets.top, sideWidth, innerHeight);
                }
            }
            
            // Minimum and preferred size are the first child's size plus the insets, widened by
            // the same 2-pixel gap and column. The column here is computed from that child's
            // height, not from the container's.
            public final Dimension minimumLayoutSize(final Container container) {
                final Insets insets = container.getInsets();
                final Dimension minimumSize = container.getComponent(0).getMinimumSize();
                final Dimension dimension = new Dimension(minimumSize.width + insets.left + insets.right, minimumSize.height + insets.top + insets.bottom);
                if (container.getComponentCount() == 2) {
                    dimension.width += 2 + (minimumSize.height * 141 + 100) / 200;
                }
                return dimension;
            }
            
            public final Dimension preferredLayoutSize(final Container container) {
                final Insets insets = container.getInsets();
                final Dimension preferredSize = container.getComponent(0).getPreferredSize();
                final Dimension dimension = new Dimension(preferredSize.width + insets.left + insets.right, preferredSize.height + insets.top + insets.bottom);
                if (container.getComponentCount() == 2) {
                    dimension.width += 2 + (preferredSize.height * 141 + 100) / 200;
                }
                return dimension;
            }
        });
    }
    
    @Override
    public final void populate(final Player player, final ClientSession clientSession) {
        // The image is loaded through ComponentFactory.loadImage before the panel is added as a
        // child.
        final ImagePanel imagePanel = new ImagePanel(null);
        ComponentFactory.loadImage(player, clientSession, this.getToolkit(), imagePanel);
        imagePanel.setToolTipText(Messages.getString(564));
        // The ThumbnailMenuItem gets the player name and the panel; this class keeps no reference
        // to it.
        new ThumbnailMenuItem(player.name, imagePanel);
        this.add(imagePanel);
    }
    
    @Override
    public final JComponent asComponent() {
        // Makes sure a first child exists, so the call also works before populate has run.
        if (this.getComponentCount() == 0) {
            this.add(new JPanel());
        }
        return (JComponent)this.getComponent(0);
    }
}
