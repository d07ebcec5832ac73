/*
 * Paints a repeating tile image behind a viewport's children, creating the tile lazily on first
 * paint at twenty times an integer UIManager property.
 */
package unnamed;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JViewport;
import javax.swing.UIManager;

public final class TiledViewport extends JViewport {
   private TileImage tileLayer;
   private int tileSize;

   public final void paintChildren(Graphics g) {
      if (tileLayer == null) {
         tileSize = UIManager.getInt("org.igoweb.fontH")*20;
         tileLayer = TileImage.getInstance(this, tileSize, 1,
               false, Settings.getBoolean("d][N'B&\"", true));
      }
      Rectangle clip = g.getClipBounds();
      Point scroll = getViewPosition();
      clip.x += scroll.x;
      clip.y += scroll.y;
      // Tiles sit on a grid fixed in view coordinates, so they scroll with the content: with tile
      // 240, clip x 50 and scroll 100, the first tile starts at view 0 and is drawn at -100.
      for (int x=clip.x - (clip.x%tileSize); x<clip.x + clip.width; x+=tileSize) {
         for (int y=clip.y - (clip.y%tileSize); y<clip.y + clip.height; y+=tileSize) {
            g.drawImage(tileLayer.image, x - scroll.x, y - scroll.y, null);
         }
      }
      super.paintChildren(g);
   }
}
