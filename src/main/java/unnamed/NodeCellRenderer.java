/*
 * Paints a list cell for a Player entry, with two layouts: compact (plain name, with a '~' suffix
 * for some players) and full (role/friend icons before the name, highlight on the list's current
 * value). getListCellRendererComponent stores the entry and its JList, and paint and drawIcons
 * then read them, so each paint relies on that call having happened first. The shared blankNode
 * entry is drawn as a thin separator line instead of a name. Icons come from a single sprite sheet
 * six columns wide, loaded once on first need and shared by all instances.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

public final class NodeCellRenderer extends JComponent implements ListCellRenderer {
  private final Font labelFont;
  private Player node;
  private JList list;
  private final int fontHeight;
  private int minWidth;
  /**
   * Matched by identity, not by name, in sizing, highlighting and painting; it yields a
   * 5-pixel-high row with a black line.
   */
  public static final Player blankNode = new Player(" ");
  private boolean compact;
  private int limit;
  private static Image userIcons = null;
  private final ClientSession owner;
  
  public NodeCellRenderer(ClientSession owner){
    labelFont = UIManager.getFont("Label.font").deriveFont(Font.BOLD);
    node = null;
    list = null;
    fontHeight = UIManager.getInt("org.igoweb.fontH");
    // Starts at the big width; setMode recomputes it from the compact flag.
    minWidth = cellHeight(true);
    this.owner = owner;
  }
  
  public final void setMode(boolean compact, int rankLimit){
    this.compact = compact;
    limit = rankLimit;
    minWidth = computeHeight(!compact, fontHeight);
  }
  
  public final Component getListCellRendererComponent(
      JList list, Object value, int index, boolean isSelected,
      boolean cellHasFocus
  ){
    node = (Player)value;
    this.list = list;
    if (compact){
      setBackground(UIManager.getColor(isSelected
          ? "ComboBox.selectionBackground" : "org.igoweb.stdBg"));
    }else{
      // In full mode the highlight follows the list's current value, not isSelected. The blank
      // separator never highlights. The cast requires the list to be a ListPane.SelectableList.
      setBackground(UIManager.getColor((node != blankNode
          && ((ListPane.SelectableList)list).currentValue() == node)
          ? "org.igoweb.selTextBg" : "org.igoweb.inputBg"));
    }
    setEnabled(list.isEnabled());
    return this;
  }
  
  public static final int cellHeight(boolean big){
    return computeHeight(big, UIManager.getInt("org.igoweb.fontH"));
  }
  
  public static final int computeHeight(boolean big, int fontH){
    // Integer arithmetic; for fontH 12, big gives 219 / 2 = 109 and small gives 193 / 2 = 96.
    return (big ? fontH * 18 + 3 : fontH * 16 + 1) / 2;
  }
  
  public final Dimension getMinimumSize(){
    return new Dimension(minWidth,
        (node == blankNode) ? 5 : fontHeight);
  }
  
  public final Dimension getPreferredSize(){
    return getMinimumSize();
  }
  
  public final void paint(Graphics g){
    if (node == null)
      return;
    g.setColor(getBackground());
    g.fillRect(0, 0, getWidth(), getHeight());
    if (node == blankNode){
      g.setColor(Color.black);
      g.drawLine(0, 2, getWidth(), 2);
      return;
    }
    int textX = 2;
    g.setFont(labelFont);
    if (!compact){
      drawIcons(node, (Graphics2D)g, fontHeight);
      textX += fontHeight;
    }
    if (!compact && node.isHighlighted()){
      g.setColor(UIManager.getColor("org.igoweb.stdBg").darker());
    }else{
      g.setColor(UIManager.getColor("Label.foreground"));
    }
    String nodeName = node.getName();
    // Only in compact mode, and only for a visible player whose rank is at or below the limit from
    // setMode.
    if (compact && !node.isHidden() && node.rank() <= limit){
      nodeName += '~';
    }
    g.drawString(nodeName, textX, g.getFontMetrics().getAscent());
  }
  
  private void drawIcons(
      Player person, Graphics g, int iconSize
  ){
    int showIcon = -1;
    if (person.isTeamMember()){
      showIcon = 2;
    }else if (person.isPrimary()){
      showIcon = 3;
    }else if (person.isMarked()){
      showIcon = 4;
    }
    // A level of 3, 4 or 5 overrides any role icon chosen above.
    switch (person.getLevel()){
    case 4:
    case 5:
      showIcon = 0;
      break;
    case 3:
      showIcon = 1;
      break;
    }
    boolean isFriend = owner.isInList(1, person.name);
    if (showIcon == -1 && !isFriend)
      return;
    if (userIcons == null)
      userIcons = bV.loadImage(
          "org/igoweb/igoweb/client/swing/userIcons.png");
    // The list is the image observer; a width of zero or less means the sheet has not finished
    // loading, so nothing is drawn this time.
    int iw = userIcons.getWidth(list);
    if (iw <= 0)
      return;
    iw /= 6;
    int offset = 0;
    if (iconSize >= 12){
      // Picks a pre-sized icon row for this size; for iconSize 12 and iw 16, 12 * 11 / 2 + 16 - 66
      // = 16. If that row would run past the image height, offset 0 selects scaling the top row
      // instead.
      offset = iconSize * (iconSize - 1) / 2 + iw - 66;
      int ih = userIcons.getHeight(list);
      if (ih <= 0)
        return;
      if (offset + iconSize > ih)
        offset = 0;
    }
    // Clips drawing to one icon square at x = 1; the copy is disposed at the end.
    g = g.create(1, 0, iconSize, iconSize);
    if (offset == 0){
      Graphics2D g2 = (Graphics2D)g;
      g2.setRenderingHint(RenderingHints.KEY_RENDERING,
          RenderingHints.VALUE_RENDER_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      if (showIcon >= 0){
        g2.drawImage(userIcons, 0, 0, iconSize, iconSize,
            iw * showIcon, 0, iw * (showIcon + 1), iw, list);
      }
      // The friend icon (column 5) is drawn over any role icon in the same square.
      if (isFriend){
        g2.drawImage(userIcons, 0, 0, iconSize, iconSize,
            iw * 5, 0, iw * 6, iw, list);
      }
    }else{
      if (showIcon >= 0)
        g.drawImage(userIcons, -iconSize * showIcon, -offset, list);
      if (isFriend)
        g.drawImage(userIcons, -iconSize * 5, -offset, list);
    }
    g.dispose();
  }
}
