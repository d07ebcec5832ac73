/*
 * Paints Metal look-and-feel tabs so that a selected tab with its own background colour is filled
 * with a brighter version of that colour instead of the theme's selection colour. All other tabs
 * paint as usual.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTabbedPaneUI;

/**
 * TabbedPaneUI that shows backgrounds of the individual tabs
 */
public final class ColoredTabbedPaneUI
    extends MetalTabbedPaneUI
{
    public static final ComponentUI createUI(JComponent c) {
        return new ColoredTabbedPaneUI();
    }

    public final void paintTabBackground(
        Graphics g, int tabPlacement,
        int tabIndex,
        int x, int y, int w, int h, boolean isSelected
    ) {
        if (isSelected) {
            Color color = tabPane.getBackgroundAt(tabIndex);
            // Identity comparison: a tab whose background is the pane's own colour object keeps
            // the default look.
            if (color != tabPane.getBackground()) {
                Color oldColor = selectColor;
                selectColor = color.brighter();
                super.paintTabBackground(
                    g, tabPlacement, tabIndex, x, y, w, h, isSelected
                );
                // selectColor is restored right after painting, so later tabs and repaints use the
                // theme colour again.
                selectColor = oldColor;
            } else {
                super.paintTabBackground(
                    g, tabPlacement, tabIndex, x, y, w, h, isSelected
                );
            }
        } else
            super.paintTabBackground(
                g, tabPlacement, tabIndex, x, y, w, h, isSelected
            );
    }
}
