/*
 * Builds and at once shows a window with a LoginPanel in the center and a 468x60 banner image,
 * loaded from a remote URL, across the top. The panel's close action disposes the window until
 * setCloseListener replaces it, and the preferred size is stretched toward a square-root-of-two
 * aspect.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;

public final class AdDialog extends AppFrame {
   public final LoginPanel adPanel;

   public AdDialog(AppFrame parent) {
      super(Messages.getString(701), parent);
      ActionListener closeListener = new ActionListener() {
         public final void actionPerformed(ActionEvent ev) {
            dispose();
         }
      };
      getContentPane().add(adPanel = new LoginPanel(closeListener));

      ImagePanel adImagePanel;
      try {
         adImagePanel = new ImagePanel(
               new URL("http://ads.example/images/bannerAd-"
                     +Messages.getString(240)+".png"),
               468,60);

         adImagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
         getContentPane().add("North",adImagePanel);
      } catch (MalformedURLException e) {
         // A malformed URL becomes an unchecked exception, so construction fails rather than
         // showing a window without its banner.
         throw new RuntimeException(e.toString());
      }

      packRelativeTo(parent);
      setVisible(true);
   }

   public final void setCloseListener(ActionListener l) {
      adPanel.listener = l;
   }

   public final Dimension getDefaultPreferredSize() {
      Dimension size = super.getDefaultPreferredSize();
      Insets ins = getInsets();
      int w = size.width - (ins.left + ins.right);
      int h = size.height - (ins.top + ins.bottom);
      double r = Math.sqrt(2);
      // Only the inner area is resized, and only one side grows: 400x400 becomes 565x400, while
      // 800x400 becomes 800x565.
      if (w<h*r) w = (int) (h*r);
      else h = (int) (w / r);
      size.width = w + ins.left + ins.right;
      size.height = h + ins.top + ins.bottom;
      return size;
   }
}
