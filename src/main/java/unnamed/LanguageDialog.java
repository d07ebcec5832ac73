/*
 * Dialog that shows the message of the day in a MotdPane; users whose level is at least 3 also get
 * a locale chooser and an edit button. The chooser starts with a default entry mapped to a null
 * code, then one entry per usable code from the "localeList" config. localeCodes is kept
 * index-aligned with the combo box, so a selected index maps straight to a code. Editing is a
 * two-step flow: the edit button unlocks the pane and chooser, then the first button saves the
 * text for the chosen locale while the relabeled edit button closes without saving.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class LanguageDialog extends FramePanel implements ActionListener, ItemListener
{

  private final MotdPane     motdPane;
  private final JButton      editButton;
  private final AppFrame     parent;
  private final JComboBox    localeBox;
  private final ClientSession      session;
  /**
   * Index 0 is null for the default entry; each later index matches the combo box item at the same
   * index.
   */
  private ArrayList          localeCodes = new ArrayList();
  /**
   * Starts at 0, the default entry, so the first real selection always triggers a load.
   */
  private int                lastSelectedIndex;

  public LanguageDialog(ClientSession session, AppFrame parent)
  {
    super(Messages.getString(421), parent);
    this.session = session;
    this.parent = parent;
    String motdConstraints;
    if (session.getSelf().getLevel() >= 3)
    {
      content.add("x=0,xGrow=t,yGrow=f", new JLabel(Messages.getString(407)));
      content.add("xGrow=f", localeBox = new JComboBox());
      localeBox.addItem(Messages.getString(300));
      localeCodes.add(null);
      for (StringTokenizer tokens = new StringTokenizer(Config.getConfig("localeList")); tokens.hasMoreElements();)
      {
        // Each whitespace-separated token is split at '/' and only the part before it is used;
        // codes starting with '!' are skipped.
        String code = new StringTokenizer(tokens.nextToken(), "/").nextToken();
        if (code.charAt(0) != '!')
        {
          localeCodes.add(code);
          Locale locale;
          int underscore = code.indexOf("_");
          if (underscore == -1)
          {
            locale = new Locale(code, "");
          }
          else
          {
            locale = new Locale(code.substring(0, underscore), code.substring(underscore + 1));
          }
          localeBox.addItem(locale.getDisplayName());
          if (code.equals(Messages.getString(240)))
          {
            // Preselection happens before the item listener is attached, so it does not load a
            // message.
            localeBox.setSelectedIndex(localeBox.getItemCount() - 1);
          }
        }
      }
      motdConstraints = "x=0,xSpan=2,yGrow=t";
      // The chooser stays disabled until edit mode begins.
      localeBox.setEnabled(false);
      localeBox.addItemListener(this);
    }
    else
    {
      localeBox = null;
      motdConstraints = "xGrow=t,yGrow=t";
    }
    content.add(motdConstraints, motdPane = new MotdPane());
    addButton(Messages.getString(16), this);
    if (session.getSelf().getLevel() >= 3)
    {
      editButton = addButton(Messages.getString(352), this);
    }
    else
    {
      editButton = null;
    }
    pack();
    ComponentFactory.installOn(session, this);
    setVisible(true);
  }

  public final Dimension getDefaultPreferredSize()
  {
    Dimension d = super.getDefaultPreferredSize();
    Insets insets = getInsets();
    // The size is made square on the content area, without insets. For example, 520x420 with 20 px
    // horizontal and 40 px vertical insets gives 500x380, then 500x500, then 520x540.
    d.width -= insets.left + insets.right;
    d.height -= insets.top + insets.bottom;
    if (d.width < d.height)
    {
      d.width = d.height;
    }
    else
    {
      d.height = d.width;
    }
    d.width += insets.left + insets.right;
    d.height += insets.top + insets.bottom;
    return d;
  }

  public final void actionPerformed(ActionEvent evt)
  {
    if (motdPane.isEditable())
    {
      // In edit mode, the relabeled edit button closes without saving. Any other button saves
      // under the selected locale's code, which is null for the default entry.
      if (evt.getSource() != editButton)
      {
        session.setMotd(motdPane.getText(), (String) localeCodes.get(localeBox.getSelectedIndex()));
        new MessageDialog3(Messages.getString(399), Messages.getString(418), JOptionPane.INFORMATION_MESSAGE, parent);
      }
      dispose();
    }
    else if (evt.getSource() == editButton)
    {
      motdPane.setEditableMode(true);
      editButton.setText(Messages.getString(8));
      localeBox.setEnabled(true);
    }
    else
    {
      dispose();
    }
  }

  public final void itemStateChanged(ItemEvent evt)
  {
    int selected = localeBox.getSelectedIndex();
    // Selection events fire for both deselection and selection; comparing with lastSelectedIndex
    // loads each choice once and ignores the default entry.
    if (selected != 0 && selected != lastSelectedIndex)
    {
      lastSelectedIndex = selected;
      motdPane.loadMotd((String) localeCodes.get(selected));
    }
  }

}
