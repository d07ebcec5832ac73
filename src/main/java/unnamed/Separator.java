/*
 * Draws a thin etched line: a 2-pixel minimum and preferred size, with the upper half painted
 * darker and the lower half lighter than the background.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

public final class Separator extends JComponent {
   private final int size;

   public Separator() {
      size = 2;
   }

   public final Dimension getMinimumSize() {
      return new Dimension(size, size);
   }

   public final Dimension getPreferredSize() {
      return getMinimumSize();
   }

   public final void paint(Graphics g) {
      Dimension size = getSize();
      // An odd height gives the extra row to the lighter band.
      int splitHeight = size.height / 2;
      g.setColor(getBackground().darker());
      g.fillRect(0, 0, size.width, splitHeight);
      g.setColor(getBackground().brighter());
      g.fillRect(0, splitHeight, size.width, size.height - splitHeight);
   }
}
