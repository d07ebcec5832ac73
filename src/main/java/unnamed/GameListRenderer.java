/*
 * Draws one GameRecord per list row as a single line of text at fixed column offsets scaled from
 * the UI font height. Each line holds a type label, player names with a dot marking one result
 * kind, category and sequence, komi, the result, and a date taken from gameId.
 * getListCellRendererComponent stores the record and picks the background, and paint then draws
 * from that stored record, so paint depends on the earlier call.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;

/**
 * Show one record in the game list view
 */
public final class GameListRenderer
    extends JComponent
    implements ListCellRenderer
{

    public final Component getListCellRendererComponent(
        JList list, Object value, int index, boolean isSelected,
        boolean cellHasFocus
    ) {
        entry = (GameRecord)value;
        // The highlight follows the list's currentValue, compared by identity, not the isSelected
        // argument.
        setBackground(UIManager.getColor(
            (((ListPane.SelectableList)list).currentValue() == entry) ?
                "org.igoweb.selTextBg" : "org.igoweb.inputBg"
        ));
        return this;
    }

    public final void paint(Graphics g)
    {
        int x = 0, y;
        if (entry == null)
            return;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        int ascent = y = g.getFontMetrics().getAscent();
        int fontH = UIManager.getInt("org.igoweb.fontH");
        // Half the line height rounded up, used as dot size and gap; fontH 15 gives 8.
        int bitH = (fontH + 1)/2;

        // Hidden records are bold, and records with no result and a gameType of 2 or more are
        // italic.
        if (entry.hidden)
            g.setFont(boldFont);
        else if (!entry.hasResult && entry.gameType >= 2)
            g.setFont(italicFont);
        else
            g.setFont(labelFont);

        g.setColor(UIManager.getColor("Label.foreground"));
        // Private games show message 473; all others show message 658 plus gameType.
        g.drawString(
            Messages.getString(entry.isPrivate ? 473 : 658 +
                entry.gameType),
            x + 2, y
        );
        x += 2 + fontH;
        int qbitH = NodeCellRenderer.cellHeight(false);
        if (entry.gameType == 0) {
            x += bitH;
            g.drawString(
                entry.getName(2).getText(), x,
                y
            );
            // The advance matches the gameType 1 branch, so later columns line up across both
            // types.
            x += bitH + 2*qbitH;
        } else if (entry.gameType == 1) {
            x += bitH;
            g.drawString(
                bV.clipText(
                    Messages.formatArgs(204, new Object[] {
                        entry.getName(2).getText(),
                        entry.getName(1).getText(),
                        entry.getName(0).getText()
                    }), g, bitH + 2*qbitH
                ), x, y
            );
            x += bitH + 2*qbitH;
        } else {
            if (entry.getResultKind() == 1)
                g.fillOval(
                    x, y - ascent + (fontH - bitH)/2, bitH, bitH
                );
            x += bitH;
            g.drawString(
                entry.getName(1).getText(), x, y
            );
            x += qbitH;
            if (entry.getResultKind() == 0)
                g.fillOval(
                    x, y - ascent + (fontH - bitH)/2, bitH, bitH
                );
            x += bitH;
            g.drawString(
                entry.getName(0).getText(), x, y
            );
            x += qbitH;
        }
        g.drawString(
            Messages.formatArgs(205, new Object[] {
                new Integer(entry.category),
                new Integer(entry.sequence),
                null
            }), x, y
        );
        // Integer arithmetic: fontH 15 gives 165/2 = 82 pixels for this column.
        x += 11*fontH/2;
        g.drawString(
            Messages.formatFloat(402, entry.komi),
            x, y
        );
        x += 4*fontH;
        if (entry.hasResult)
            g.drawString(
                entry.getResultText(), x, y
            );
        x += 5*fontH;
        // gameId is used as milliseconds since the epoch to build the date.
        g.drawString(
            DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.MEDIUM
            ).format(new Date(entry.gameId)),
            x, y
        );
    }

    public final Dimension getMinimumSize()
    {
        int fontH = UIManager.getInt("org.igoweb.fontH");
        // 18 font heights plus 2 pixels, so fontH 16 gives 290; the preferred size returns the
        // same value.
        return new Dimension(2 + 18*fontH, fontH);
    }

    public final Dimension getPreferredSize() {
        return getMinimumSize();
    }

    private GameRecord entry = null;
    private final Font labelFont, boldFont, italicFont;

    public GameListRenderer()
    {
        labelFont = UIManager.getFont("Label.font");
        boldFont = labelFont.deriveFont(Font.BOLD);
        italicFont = labelFont.deriveFont(Font.ITALIC);
    }
}
