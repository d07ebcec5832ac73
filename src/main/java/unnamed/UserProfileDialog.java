/*
 * Shows and edits one user's profile in a window: identity fields, points and rank, contact and
 * option settings, a bio with an optional avatar, a sortable and filterable list of that user's
 * games, and a results chart. The constructor lays out widgets according to who owns the profile
 * and the viewer's level. It registers recordListener on both the profile and a channel
 * subscription, then calls refreshFields to fill everything before packing and showing. Channel
 * events come back through recordListener into refreshFields or updateList, while buttons, popup
 * entries and sort items all go through actionPerformed. Edits reach the profile only via
 * saveChanges, called from the OK button or from confirmClose, and dispose releases the profile
 * and detaches the listeners.
 */
package unnamed;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

/**
 * Serves as the action listener for its own buttons, sort items, popup entries and the
 * confirm-close dialog's buttons, and as the item listener for the show-points check box.
 */
public final class UserProfileDialog extends FramePanel implements ActionListener, ItemListener {

  // preference keys
  private static final String LIST_MODE_KEY = "lwUn!^J#";
  private static final String FILTER_MODE_KEY = "^sX>,]Rd";
  private static final String PASSWORD_KEY = "W'*Diq8";
  private static final String WINDOW_KEY = "E\\iDYA'E";

  /**
   * Orders GameRecord entries for sortedList and stores its mode in Settings so the chosen order
   * persists. Mode 0 uses the records' own compareTo; any other mode compares the other player's
   * name, relative to the given player, without regard to case.
   */
  private final class ModeComparator implements Comparator {
    /**
     * Starts from the stored value, defaulting to 0; it is public so the constructor can select
     * the matching radio item.
     */
    public int mode = Settings.getInt(LIST_MODE_KEY, 0);
    private final Player player;

    private ModeComparator(Player player) {
      this.player = player;
    }

    public final int compare(final Object o1, final Object o2) {
      final GameRecord a = (GameRecord) o1;
      final GameRecord b = (GameRecord) o2;
      if (mode == 0) {
        return a.compareTo(b);
      }
      // sort by the other player's name first, then by the default order
      int ret = GameRecord.getOtherName(a, player).name.compareToIgnoreCase(GameRecord.getOtherName(b, player).name);
      if (ret == 0) {
        ret = a.compareTo(b);
      }
      return ret;
    }

    /**
     * Only stores the mode; callers must run sortedList.sort() afterwards for the list to show the
     * new order.
     */
    public final void setMode(int mode) {
      this.mode = mode;
      Settings.setInt(LIST_MODE_KEY, mode);
    }
  }

  /**
   * True only when a viewer of level 4 or above opens someone else's profile; the OK button then
   * acts as an unlock that clears this flag and sets editable.
   */
  private boolean locked = false;
  /**
   * Starts as whether the current user owns the profile, and becomes true after an unlock.
   */
  private boolean editable;
  private final RecordHeader  profile;
  /**
   * Shared by the filter combo and updateList: when true, only records with gameType 5 are kept.
   */
  private boolean filterActive = Settings.getBoolean(FILTER_MODE_KEY, false);
  private final ItemSubscription subscription;

  /**
   * Dispatches profile and channel events by key.index. CHAN_CLOSE brings the window to the front,
   * CHAN_REMOVE hands key.extra, a Collection of GameRecord, to updateList, CHAN_LIST_UPDATE runs
   * a full refreshFields and CHAN_REFRESH_BOX a soft one. Any other index is ignored.
   */
  private final Listener recordListener = new Listener() {
    public final void onEvent(final CacheKey key) {
      if (key.index == CHAN_CLOSE) {
        toFront();
      }
      else if (key.index != CHAN_LIST_UPDATE && key.index != CHAN_REFRESH_BOX) {
        if (key.index == CHAN_REMOVE) {
          updateList((Collection) key.extra);
        }
      }
      else {
        refreshFields(key.index == CHAN_REFRESH_BOX);
      }
    }
  };

  /**
   * Registered on both client lists while the window is displayable; passing the event lets
   * updateCheckBoxes refresh only the box for the list that changed.
   */
  private final Listener refreshListener = new Listener() {
    public final void onEvent(final CacheKey key) {
      updateCheckBoxes(key);
    }
  };

  private final JPasswordField passwordField;
  private final JPasswordField confirmField;
  private final PromptField nameField;
  private final PromptField emailField;
  private final PromptField scoreField;
  private final PromptField createdField;
  private final PromptField lastLoginField;
  private final PromptField expiryField;

  /**
   * Holds two cards in rankOuterPanel: the plain rankLabel first and rankCombo last; first and
   * last pick which one is shown.
   */
  private final CardLayout rankLayout = new CardLayout();
  private final JComboBox rankCombo = new JComboBox();

  private final JLabel rankLabel = new JLabel("", SwingConstants.CENTER);

  /**
   * Stays null unless the profile is editable or locked, so code that reads it either checks for
   * null or runs only in those layouts.
   */
  private final JCheckBox showPointsOption;
  /**
   * optionCombo and optionCheckBox exist only in the editable-or-locked layout; index 1 of
   * optionCombo means private mode.
   */
  private final JComboBox optionCombo;
  private final JCheckBox optionCheckBox;
  private final LinkTextPane bioArea;
  private final ClientSession client;
  private final ImagePanel avatarPanel;

  /**
   * The two invite entries in the popup; showAt sets their enabled state, their flags and the
   * GameRecord they act on each time the menu opens.
   */
  private final DynamicMenu increaseItem;
  private final DynamicMenu decreaseItem;
  private final JMenuItem archiveItem;
  private final JMenuItem joinItem;
  private final JRadioButtonMenuItem nameSortItem;
  private final JRadioButtonMenuItem defaultSortItem;
  private final ListModel2 sortedList;
  private final ModeComparator comparator;
  private final Listener closeListener;
  private final boolean embedded;
  /**
   * Holds two boxes, for client lists 0 and 1, and is created only in standalone mode when viewing
   * someone else's profile; otherwise it is null.
   */
  private JCheckBox[] checkBoxes;
  private JButton cancelButton;
  /**
   * Public-points state captured by the last refreshFields; saveChanges compares it with the check
   * box to decide whether the profile is dirty.
   */
  private boolean wasSelected;
  /**
   * Formatted points text, or "-" when the owner's points are not public; itemStateChanged puts it
   * into scoreField or takes it out.
   */
  private String pointsString;
  /**
   * Null in the embedded layout, which has no chart tab.
   */
  private final ChartPanel historyPanel;
  /**
   * Attached to scoreField only for viewers of level 4 or above, and to emailField when the real
   * address is hidden. A click on the score opens a RankAnchorDialog. A click anywhere else
   * replaces the placeholder with the stored summary and, if editable, enables the field so
   * saveChanges writes it back.
   */
  public final MouseAdapter clickListener = new MouseAdapter() {
    public final void mouseClicked(final MouseEvent e) {
      if (e.getSource() == scoreField) {
        new RankAnchorDialog(client, profile.owner, UserProfileDialog.this);
      }
      else {
        emailField.setText(profile.summary);
        if (editable) {
          emailField.setEnabled(true);
        }
      }
    }
  };

  /**
   * Labels are checked in order, so a hidden game gets 378 even if it is also private or has a
   * result.
   */
  private final ContextMenu popupMenu = new ContextMenu() {
    // target is the GameRecord under the pointer, or null for empty space. Null gives label 380
    // and leaves join, archive and both invite entries disabled.
    public final void showAt(final Component component, final int x, final int y, final Object target) {
      final GameRecord game = (GameRecord) target;
      int labelKey;
      if (game == null) {
        labelKey = 380;
      }
      else if (game.hidden) {
        labelKey = 378;
      }
      else if (game.isPrivate) {
        labelKey = 379;
      }
      else if (game.hasResult) {
        labelKey = 380;
      }
      else {
        labelKey = 377;
      }
      // Private games and empty space cannot be archived.
      archiveItem.setEnabled(game != null && !game.isPrivate);
      setLabel(Messages.getString(labelKey));

      final Player self = client.getSelf();
      // selfGame is true for empty space or for a private game where the viewer is at name index
      // 2. Because the null case makes it true, the tests on game below short-circuit before game
      // is dereferenced.
      final boolean selfGame = game == null || game.isPrivate && game.indexOfName(self) == 2;
      // Joining is offered only for hidden games.
      joinItem.setEnabled(!selfGame && game.hidden);
      archiveItem.setEnabled(game != null && !game.isPrivate);

      // An invite needs a visible game that is not the viewer's own and that has a result, has
      // gameType below 4, or has gameType other than 6 without the viewer at index 2. Example:
      // gameType 6, no result and the viewer at index 2 gives false.
      final boolean canInvite = !selfGame && !game.hidden &&
         (game.hasResult || game.gameType < 4 || game.indexOfName(self) != 2 && game.gameType != 6);
      // When gameType is 5 and there is no result, only the decrease entry can be enabled, and its
      // flags become 0.
      final boolean isInviter = game != null && !game.hasResult && game.gameType == 5;
      decreaseItem.setEnabled(canInvite);
      decreaseItem.flags = isInviter ? 0 : 1;
      decreaseItem.data  = game;
      increaseItem.setEnabled(!isInviter && canInvite);
      increaseItem.data  = game;
      super.showAt(component, x, y, target);
    }

  };

  /**
   * Index values carried by the CacheKey events that recordListener dispatches on.
   */
  private static final int CHAN_LIST_UPDATE = 0;
  private static final int CHAN_REFRESH_BOX = 1;
  private static final int CHAN_CLOSE = 2;
  private static final int CHAN_REMOVE = 3;

  /**
   * Feeds the results chart: run registers this object with the client under the chart's title,
   * and each event's extra is an Object[] whose element 1 holds the short[] values given to
   * historyPanel.
   */
  private final class ResultTask implements Runnable, Listener {
    public final void run() {
      // Reads historyPanel, so this works only after the constructor has assigned the chart that
      // owns this task.
      client.registerHandler(historyPanel.title, this);
    }

    public final void onEvent(final CacheKey key) {
      final Object[] data = (Object[]) key.extra;
      historyPanel.setValues((short[]) data[1]);
    }
  }

  /**
   * The title message is 481 for one's own guest profile, 359 for one's own other profile, 552
   * when a viewer of level 4 or above looks at another profile, and 555 otherwise, each formatted
   * with the owner's name.
   */
  public UserProfileDialog(final RecordHeader profile, final AppFrame frame, final ClientSession client, final Listener closeListener) {
    super(Messages.formatObject(profile.isOwnedByCurrent() ?
      (profile.owner.isGuest() ? 481 : 359) :
      (client.getSelf().getLevel() >= 4 ? 552 : 555), profile.owner.name), frame);
    this.profile = profile;
    this.client = client;
    this.closeListener = closeListener;

    final ButtonGroup sortGroup = new ButtonGroup();
    defaultSortItem = new JRadioButtonMenuItem(Messages.getString(513));
    sortGroup.add(defaultSortItem);
    nameSortItem = new JRadioButtonMenuItem(Messages.getString(512));
    sortGroup.add(nameSortItem);
    // The same listener is also passed to openChannel below, so profile events and channel events
    // share one dispatcher.
    profile.addListener(recordListener);

    final Player player =profile.owner;
    comparator = new ModeComparator(player);
    // Mode 0 selects nameSortItem, which is consistent with actionPerformed setting mode 0 for
    // that item.
    if (comparator.mode == 0) {
      nameSortItem.setSelected(true);
    }
    else {
      defaultSortItem.setSelected(true);
    }

    defaultSortItem.addActionListener(this);
    nameSortItem.addActionListener(this);

    sortedList = new ListModel2(comparator);

    subscription = client.openChannel(player, recordListener);

    final Player self = client.getSelf();
    // Only a non-owner can be locked, and only when the viewer's level is 4 or above.
    editable = profile.isOwnedByCurrent();
    if (!editable) {
      locked = self.getLevel() >= 4;
    }

    // Embedded means a guest viewing their own profile: content goes straight into the frame's
    // content panel, with no tabs, game list or chart, and closing asks nothing.
    embedded = profile.isOwnedByCurrent() && self.isGuest();
    if (!embedded) {
      // Close requests go to confirmClose so unsaved edits can be saved or discarded.
      setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        public final void windowClosing(final WindowEvent e) {
          confirmClose();
        }
      });
    }
    ComponentFactory.installOn(client, this);

    JTabbedPane tabPane;
    JPanel mainPanel;
    if (embedded) {
      tabPane = null;
      mainPanel = (JPanel) content;
      mainPanel.add("yGrow=f,xGrow=t,xSpan=2", new WrappedTextArea(Messages.getString(477), 30));
      mainPanel.add("x=0", new WrappedTextArea(Messages.getString(478), 30));
    }
    else {
      tabPane = new JTabbedPane();
      setContent(tabPane);
      mainPanel = new JPanel(new CellGridLayout());
      tabPane.add(Messages.getString(429), mainPanel);
    }

    final JPanel descriptionPanel = new JPanel(new CellGridLayout());
    mainPanel.add("x=0,xSpan=1,xGrow=t,yGrow=f", descriptionPanel);

    descriptionPanel.add("fill=h,yGrow=t", new JLabel(Messages.getString(428)));
    descriptionPanel.add("xGrow=t", new PromptField(profile.owner.name, 10, false));

    descriptionPanel.add("x=0,xGrow=f", new JLabel(Messages.getString(474)));
    descriptionPanel.add(nameField = new PromptField("", 15, editable));

    if (editable || locked) {
      descriptionPanel.add("x=0", showPointsOption = new JCheckBox(Messages.getString(467), false));
      // Enabled only for an editable, non-guest viewer; a locked viewer gets it enabled on unlock.
      showPointsOption.setEnabled(editable && !self.isGuest());
      showPointsOption.addItemListener(this);
      showPointsOption.setToolTipText(Messages.getString(328));
    }
    else {
      descriptionPanel.add("x=0", new JLabel(Messages.getString(467)));
      showPointsOption = null;
    }

    pointsString = "";
    descriptionPanel.add(scoreField = new PromptField("", 5, false));

    // Only viewers of level 4 or above can click the score to open the rank dialog.
    if (self.getLevel() >= 4) {
      scoreField.addMouseListener(clickListener);
    }

    final JPanel rankOuterPanel = new JPanel(rankLayout);

    rankOuterPanel.add(rankLabel, "");
    rankOuterPanel.add(rankCombo, "x=0");
    // Level 5 viewers get six rank choices and others four; item i shows message 652+i, the same
    // key refreshFields uses for the label.
    final int comboLength = self.getLevel() == 5 ? 6 : 4;
    for (int i = 0; i < comboLength; i++) {
      this.rankCombo.addItem(Messages.getString(652 + i));
    }

    if (!embedded) {
      descriptionPanel.add("x=0,xSpan=2", rankOuterPanel);
    }
    // Level 5 viewers, or level 4 viewers looking at a level 3 user, get the combo card for
    // non-guest profiles; everyone else sees the label. Here the combo is enabled only on one's
    // own profile, and refreshFields later enables it from editable instead.
    if ((self.getLevel() == 5 ||
       self.getLevel() == 4 && player.getLevel() == 3) && !player.isGuest()) {
      rankLayout.last(rankOuterPanel);
      rankCombo.setSelectedIndex(player.getLevel());
      rankCombo.setEditable(false);
      rankCombo.setEnabled(profile.isOwnedByCurrent());
    }
    else {
      rankLabel.setText(Messages.getString(player.isGuest() ? 393 : 652 + player.getLevel()));
      rankLayout.first(rankOuterPanel);
      rankCombo.setEnabled(false);
    }

    if (embedded) {
      createdField = null;
    }
    else {
      descriptionPanel.add("x=0,xSpan=1", new JLabel(Messages.getString(479)));
      descriptionPanel.add(createdField = new PromptField("", 20, false));
    }

    final JPanel bottomPanel = new JPanel(new CellGridLayout());
    mainPanel.add(bottomPanel);
    // Password, email, the option combo and the notify box appear only for the owner or a locked
    // staff viewer; the embedded layout leaves out the password rows.
    if (editable || locked) {
      if (!embedded) {
        bottomPanel.add("xGrow=f,yGrow=t,fill=h", new JLabel(Messages.getString(458)));
        bottomPanel.add("xGrow=t", passwordField = new JPasswordField(10));
        bottomPanel.add("x=0,xGrow=f", new JLabel(Messages.getString(459)));
        bottomPanel.add(confirmField = new JPasswordField(10));
        // A locked viewer sees the password fields read-only until the unlock in actionPerformed
        // makes them editable.
        if (!editable) {
          passwordField.setEditable(false);
          passwordField.setBackground(UIManager.getColor("org.igoweb.outputBg"));
          confirmField.setEditable(false);
          confirmField.setBackground(UIManager.getColor("org.igoweb.outputBg"));
        }
        bottomPanel.add("x=0,xSpan=2,yGrow=f", new Separator());
        bottomPanel.add("x=0,xGrow=f,xSpan=1,yGrow=t,fill=h", new JLabel(Messages.getString(361)));
      }
      else {
        passwordField = null;
        confirmField = null;
        bottomPanel.add("x=0,xGrow=f,xSpan=1,yGrow=t,fill=h", new JLabel(Messages.getString(361)));
      }
      bottomPanel.add("xGrow=t", emailField = new PromptField("", 15, editable));
      bottomPanel.add("x=0,xGrow=f", new JLabel(Messages.getString(501)));
      optionCombo = new JComboBox(new Object[] { Messages.getString(433), Messages.getString(397) });
      optionCombo.setEditable(false);
      optionCombo.setOpaque(false);
      bottomPanel.add(optionCombo);
      bottomPanel.add("x=0,xSpan=2", optionCheckBox = new JCheckBox(Messages.getString(394)));
      if (!editable) {
        optionCombo.setEnabled(false);
        optionCheckBox.setEnabled(false);
      }
    }
    else {
      // Other viewers get a read-only email field and no option widgets; both password fields stay
      // null.
      bottomPanel.add("x=0,xGrow=f,xSpan=1,yGrow=t,fill=h", new JLabel(Messages.getString(361)));
      emailField = new PromptField("", 15, false);
      bottomPanel.add("xGrow=t", emailField);
      optionCombo = null;
      optionCheckBox = null;
      passwordField = null;
      confirmField = null;
    }

    if (!embedded) {
      bottomPanel.add("x=0,xGrow=f,xSpan=1", new JLabel(Messages.getString(470)));
      bottomPanel.add(new JLabel(profile.locale.getDisplayName()));
    }

    JPanel bottomPanel2 = bottomPanel;
    // A date row appears only when lastPlayedAt is set; otherwise an invited user gets a centered
    // notice instead, and expiryField stays null in both of those cases.
    if (profile.lastPlayedAt != null) {
      bottomPanel.add("x=0,xGrow=f,xSpan=1", new JLabel(Messages.getString(409)));
      expiryField = new PromptField("", 20, false);
      bottomPanel.add(expiryField);
    }
    else if (player.isInvited()) {
      bottomPanel.add("x=0,xGrow=f,xSpan=2", new JLabel(Messages.getString(636), SwingConstants.CENTER));
      expiryField = null;
    }
    else {
      expiryField = null;
    }

    // On one's own profile the last-login row goes into the upper description panel instead of the
    // lower one.
    if (profile.isOwnedByCurrent()) {
      bottomPanel2 = descriptionPanel;
    }

    if (embedded) {
      lastLoginField = null;
    }
    else {
      bottomPanel2.add("x=0,yGrow=f,xSpan=1", new JLabel(Messages.getString(403)));
      lastLoginField = new PromptField("", 15, false);
      bottomPanel2.add(lastLoginField);
    }


    if (Messages.isStandalone() && !profile.isOwnedByCurrent()) {
      final JPanel listPanel = new JPanel(new GridLayout(1, 2));
      bottomPanel2.add("x=0,xSpan=2", listPanel);
      checkBoxes = new JCheckBox[2];
      for (int i = 0; i < checkBoxes.length; i++) {
        final int listIndex = i;
        final JCheckBox box = new JCheckBox(Messages.getString(670 + i));
        checkBoxes[i] = box;
        listPanel.add(box);
        // Toggling a box changes the client-side list at once, without waiting for OK.
        box.addActionListener(new ActionListener() {
          public final void actionPerformed(final ActionEvent e) {
            if (box.isSelected()) {
              client.addToList(listIndex, profile.owner.name);
            }
            else {
              client.removeFromList(listIndex, profile.owner.name);
            }
          }
        });
      }
    }

    final JPanel bioPanel = new JPanel(new CellGridLayout());

    bioPanel.add("xGrow=t,yGrow=f", new JLabel(Messages.getString(436)));

    // Only users with an avatar get the 141 by 200 image panel, which spans the label row and the
    // bio row.
    if (profile.owner.hasAvatar()) {
      avatarPanel = new ImagePanel(141, 200);
      bioPanel.add("xGrow=f,ySpan=2", avatarPanel);
      ComponentFactory.loadImage(profile.owner, client, getToolkit(), avatarPanel);
    }
    else {
      avatarPanel = null;
    }

    bioArea = new LinkTextPane();

    final JScrollPane areaPane = new JScrollPane(bioArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    bioPanel.add("yGrow=t,x=0,ySpan=1", areaPane);
    // The bio's background and editability follow editable at build time; an unlock changes both
    // later.
    bioArea.setBackground(UIManager.getColor(editable ? "org.igoweb.inputBg" : "org.igoweb.outputBg"));
    bioArea.setEditable(editable);

    mainPanel.add("x=0,xSpan=2,xGrow=t,yGrow=t", bioPanel);

    if (!embedded) {
      final JPanel goPanel = new JPanel(new CellGridLayout());
      tabPane.add(Messages.getString(385), goPanel);

      goPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

      final JLabel listLabel = new JLabel(Messages.getString(386));
      listLabel.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
      goPanel.add("xGrow=t", listLabel);

      final JComboBox filterCombo = new JComboBox();
      filterCombo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2), filterCombo.getBorder()));
      goPanel.add("xGrow=f", filterCombo);
      // The filter choices come from one message split on '|'. Index 1 keeps only records with
      // gameType 5.
      final StringTokenizer st = new StringTokenizer(Messages.getString(508), "|");
      while (st.hasMoreElements()) {
        filterCombo.addItem(st.nextElement());
      }

      filterCombo.addActionListener(new ActionListener() {
        public final void actionPerformed(final ActionEvent e) {
          // Refills from the subscription's full item set so a filter change applies to every
          // record, not only to ones arriving later, and sorts after refilling.
          filterActive = ((JComboBox) e.getSource()).getSelectedIndex() == 1;
          Settings.setBoolean(FILTER_MODE_KEY, filterActive);
          sortedList.clear();
          updateList(subscription.getItems());
          sortedList.sort();
        }
      });

      filterCombo.setSelectedIndex(this.filterActive ? 1 : 0);

      // The list's activation listener receives the GameRecord in key.extra and tries to join it.
      final ListPane gameList = new ListPane(new GameListRenderer(), 3, new Listener() {
        public final void onEvent(final CacheKey key) {
          joinGame((GameRecord) key.extra);
        }
      }, sortedList);
      goPanel.add("x=0,yGrow=t,xSpan=2", gameList);
      gameList.setPopupHandler(popupMenu);

      tabPane.add(Messages.getString(466), historyPanel = new ChartPanel(profile.owner.name, new ResultTask()));
    }
    else {
      historyPanel = null;
    }

    // Owners get OK (16) and Cancel (8); locked viewers get an unlock button (357) with 16 as
    // Cancel; other viewers get a single button labelled 16 that closes.
    JButton okButton;
    if (editable) {
      okButton = addButton(Messages.getString(16), this);
      cancelButton = addButton(Messages.getString(8), this);
    }
    else {
      if (locked) {
        okButton = addButton(Messages.getString(357), this);
      }
      else {
        okButton = null;
      }
      cancelButton = addButton(Messages.getString(16), this);
    }
    if (okButton != null) {
      okButton.setActionCommand("OK");
    }
    // actionPerformed matches these commands rather than the labels, which differ by mode.
    cancelButton.setActionCommand("Cancel");

    joinItem = new JMenuItem(Messages.getString(400));
    joinItem.addActionListener(this);

    if (Messages.isStandalone()) {
      archiveItem = new JMenuItem(Messages.getString(337));
    }
    else {
      archiveItem = new JMenuItem(Messages.getString(556));
    }
    archiveItem.addActionListener(this);

    // Invite entries call back here: key.owner is the GameRoom that sends key.extra, with a flag
    // that is true when key.index is 1.
    final Listener sendListener = new Listener() {
      public final void onEvent(final CacheKey key) {
        ((GameRoom) key.owner).sendInvite((GameRecord) key.extra, key.index == 1);
      }
    };
    decreaseItem = new DynamicMenu(Messages.getString(405), client, -1, sendListener, 0, null);
    increaseItem = new DynamicMenu(Messages.getString(406), client, 1, sendListener, 1, null);

    // The popup is filled only when the game list exists, which is outside the embedded layout.
    if (!embedded) {
      popupMenu.add(joinItem);
      popupMenu.add(archiveItem);
      popupMenu.add(decreaseItem);
      popupMenu.add(increaseItem);
      popupMenu.addSeparator();
      popupMenu.add(nameSortItem);
      popupMenu.add(defaultSortItem);
    }

    // Fills every field before pack so the window is sized for real content.
    refreshFields(false);

    pack();

    setVisible(true);
  }

  /**
   * Example: a full size of 400 by 300 with insets summing to 20 vertically and 10 horizontally
   * gives content 390 wide and 280 tall, so the height becomes 390 + 20 = 410. The embedded layout
   * keeps the superclass size.
   */
  public final Dimension getDefaultPreferredSize() {
    final Dimension full = super.getDefaultPreferredSize();
    final Insets insets = getInsets();
    // make the content area at least as tall as it is wide
    if (!embedded && (full.height - (insets.top + insets.bottom)) < (full.width - (insets.left + insets.right))) {
      full.height = (full.width - (insets.left + insets.right)) + (insets.top + insets.bottom);
    }
    return full;
  }

  /**
   * File copies are taken out of the list; every other record is added when the filter is off, or
   * only when its gameType is 5 while the filter is on.
   */
  private void updateList(final Collection added) {
    for (final Iterator it = added.iterator(); it.hasNext(); ) {
      final GameRecord rec = (GameRecord) it.next();
      if (rec.isFileCopy()) {
        sortedList.remove(rec);
      }
      else if (!this.filterActive || rec.gameType == 5) {
        sortedList.add(rec);
      }
    }
  }

  /**
   * Popup entries act on popupMenu.target, the record the menu was last opened on. The OK and
   * Cancel commands also arrive from the confirm-close dialog's buttons.
   */
  public final void actionPerformed(final ActionEvent event) {
    final Object source = event.getSource();

    if (source == joinItem) {
      joinGame((GameRecord) this.popupMenu.target);
    }
    else if (source == archiveItem) {
      openArchive((GameRecord) this.popupMenu.target);
    }
    else if (source == this.nameSortItem) {
      comparator.setMode(0);
      sortedList.sort();
    }
    else if (source == this.defaultSortItem) {
      comparator.setMode(1);
      sortedList.sort();
    }
    else if (event.getActionCommand().equals("OK")) {
      if (this.locked) {
        // OK/Unlock button
        this.locked = false;
        this.editable = true;
        JTextComponent comps[] = this.passwordField == null ?
          new JTextComponent[] { this.nameField, this.emailField, this.bioArea } :
          new JTextComponent[] { this.passwordField, this.confirmField, this.nameField, this.emailField, this.bioArea };
        for (int i = 0; i < comps.length; i++) {
          comps[i].setEditable(true);
          comps[i].setBackground(UIManager.getColor("org.igoweb.inputBg"));
        }
        // A hidden address stays disabled so saveChanges skips it and the placeholder text cannot
        // replace the stored summary; clicking the field re-enables it.
        if (this.emailField.getText().equals(Messages.getString(464))) {
          this.emailField.setEnabled(false);
        }
        // These are non-null here because locked is only ever set in the layout that built them.
        this.showPointsOption.setEnabled(true);
        this.optionCombo.setEnabled(true);
        this.optionCheckBox.setEnabled(true);
        // The combo is visible only when the combo card is shown, so it is enabled only for
        // viewers allowed to change the rank.
        this.rankCombo.setEnabled(this.rankCombo.isVisible());
        ((JButton) source).setText(Messages.getString(16));
        this.cancelButton.setText(Messages.getString(8));
      }
      else {
        // OK button
        if (saveChanges(true)) {
          this.profile.save();
          this.dispose();
        }
      }
    }
    else if (event.getActionCommand().equals("Cancel")) {
      // Cancel button
      if (embedded && closeListener != null) {
        closeListener.onEvent(new CacheKey(this, 82));
      }
      this.dispose();
    }
  }

  /**
   * Fires only from showPointsOption. Turning it on shows pointsString, which is still "-" when
   * the owner's points were not public at the last refresh.
   */
  public final void itemStateChanged(final ItemEvent event) {
    if (this.showPointsOption.isSelected()) {
      this.scoreField.setText(pointsString);
    }
    else {
      this.scoreField.setText("-");
    }
  }

  /**
   * Here player is the profile owner and viewer is the viewer. A soft update leaves the name,
   * email, bio and dates alone. The points, rank and options are always refreshed.
   */
  private void refreshFields(final boolean softUpdate) {
    // refresh the display fields
    final Player player = this.profile.owner;

    if (this.showPointsOption != null) {
      // Also records the state in wasSelected for the dirty check in saveChanges.
      this.showPointsOption.setSelected(wasSelected = player.isPublic());
    }

    if (player.isPublic()) {
      pointsString = RankUtil.formatDefault(player.rank());
      // A rank of 1 or more that is not verified gets suffix 284 appended.
      if (player.rank() >= 1 && !player.isVerified()) {
        pointsString += Messages.getString(284);
      }
    }
    else {
      pointsString = "-";
    }
    this.scoreField.setText(pointsString);

    // The guard skips levels beyond the items the combo has, such as level 5 in a four-item combo.
    if (player.getLevel() < this.rankCombo.getItemCount()) {
      this.rankCombo.setSelectedIndex(player.getLevel());
    }

    // Banned users take message 447 before guests (393); others get 652 plus their level.
    int key;
    if (player.isBanned()) {
      key = 447;
    }
    else if (player.isGuest()) {
      key = 393;
    }
    else {
      key = 652 + player.getLevel();
    }
    this.rankLabel.setText(Messages.getString(key));

    final Container parent = this.rankLabel.getParent();
    final Player viewer = client.getSelf();
    // Same visibility rule as the constructor, but the combo is enabled from editable, so it
    // becomes usable after an unlock.
    if ((viewer.getLevel() == 5 || viewer.getLevel() == 4 && player.getLevel() == 3) && !player.isGuest()) {
      this.rankLayout.last(parent);
      this.rankCombo.setEnabled(this.editable);
    }
    else {
      this.rankLayout.first(parent);
      this.rankCombo.setEnabled(false);
    }

    if (this.optionCombo != null) {
      this.optionCombo.setSelectedIndex(player.isPrivateMode() ? 1 : 0);
      this.optionCheckBox.setSelected(player.isNotified());
    }

    if (!softUpdate) {
      this.nameField.setText(this.profile.title);
      // When the owner chose notification and the viewer is someone else, the address is replaced
      // by placeholder 464; staff get the real address as a tooltip and can click to reveal it.
      if (player.isNotified() && !player.equals(viewer)) {
        this.emailField.setText(Messages.getString(464));
        if (viewer.getLevel() >= 4) {
          this.emailField.setToolTipText(this.profile.summary);
          this.emailField.addMouseListener(clickListener);
        }
      }
      else {
        this.emailField.setText(this.profile.summary);
      }
      this.bioArea.setText(this.profile.notes);
      this.bioArea.setCaretPosition(0);
      if (this.createdField != null) {
        // Guests show "-" instead of a creation date.
        this.createdField.setText(player.isGuest() ? "-" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(this.profile.createdAt));
      }

      if (this.expiryField != null) {
        this.expiryField.setText(this.profile.lastPlayedAt == null ? "-" :
          DateFormat.getDateInstance(DateFormat.MEDIUM).format(this.profile.lastPlayedAt));
      }
      if (this.lastLoginField != null) {
        // Timed users show status message 440 when paused and 439 otherwise; everyone else shows
        // modifiedAt as date and time.
        if (player.isTimed()) {
          if (player.isPaused()) {
            this.lastLoginField.setText(Messages.getString(440));
          }
          else {
            this.lastLoginField.setText(Messages.getString(439));
          }
        }
        else {
          this.lastLoginField.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
              DateFormat.SHORT).format(this.profile.modifiedAt));
        }
      }
    }
  }

  /**
   * Only hidden games can be joined, through client.applyUpdate; anything else just rings the
   * bell.
   */
  public final void joinGame(final GameRecord game) {
    if (game.hidden) {
      client.applyUpdate(game);
    }
    else {
      Messages.playBell();
    }
  }

  /**
   * A null key refreshes both boxes; otherwise only the box whose client list is key.owner is
   * updated. Requires checkBoxes to be non-null, which addNotify ensures before registering.
   */
  private void updateCheckBoxes(final CacheKey key) {
    for (int i = 0; i < checkBoxes.length; i++) {
      if (key == null || client.getList(i) == key.owner) {
        checkBoxes[i].setSelected(client.isInList(i, profile.owner.name));
      }
    }
  }

  private boolean isValidEmail(final String email) {
    if (email.indexOf(' ') != -1) {
      return false;
    }
    final int atIndex = email.indexOf('@');
    if (atIndex == -1) {
      return false;
    }
    final int dotIndex = email.indexOf('.', atIndex);
    if (dotIndex < atIndex + 2) {
      return false;
    }
    return true;
  }

  private void openArchive(final GameRecord game) {
    // gameId is read as milliseconds since the epoch and split into calendar fields in UTC.
    final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    gc.setTime(new Date(game.gameId));
    if (Messages.isStandalone()) {
      // Months are stored from zero, so the directory adds 1, while the URL subtracts the minimum
      // of 0; a game in March gives 3 in the path and 2 in the URL.
      final String subDirectory = "games/" + gc.get(GregorianCalendar.YEAR) + '/' +
        (gc.get(GregorianCalendar.MONTH) + 1) + '/' + gc.get(GregorianCalendar.DATE) + '/';
      ComponentFactory.getHandler().showDialog(this, subDirectory, game.getFileName());
    }
    else {
      final String url = '/' + Messages.getString(240) + "/gameArchives.jsp?user=" + this.profile.owner.name + "&y=" +
        gc.get(GregorianCalendar.YEAR) + "&m=" + (gc.get(GregorianCalendar.MONTH) - gc.getMinimum(GregorianCalendar.MONTH));
      Messages.showDocument2(url, "_blank");
    }
  }

  public final String getBoundsKey() {
    // The embedded window returns null instead of the shared bounds key.
    return embedded ? null : WINDOW_KEY;
  }

  public final void dispose() {
    // Releases the profile and detaches recordListener from both places the constructor registered
    // it before the superclass disposes.
    this.profile.release();
    subscription.removeListener(this.recordListener);
    this.profile.removeListener(this.recordListener);
    super.dispose();
  }

  public final void addNotify() {
    // List listeners are registered only when the check boxes exist, and the boxes are synced once
    // from the current list contents.
    if (checkBoxes != null) {
      for (int i = 0; i < 2; i++) {
        client.getList(i).addListener(refreshListener);
      }
      updateCheckBoxes(null);
    }
    super.addNotify();
  }

  public final void removeNotify() {
    // Removes from both lists unconditionally, even if addNotify never registered.
    for (int i = 0; i < 2; i++) {
      client.getList(i).removeListener(refreshListener);
    }
    super.removeNotify();
  }

  /**
   * Copies the widgets into the profile and player and marks the profile dirty on changes; returns
   * false on a password mismatch, an oversized bio or a bad email, showing a message only when
   * doError is true. Fields copied before a failing check stay copied.
   */
  private boolean saveChanges(boolean doError) {
    // copy the edited fields into the profile
    if (this.passwordField != null) {
      String password = new String(this.passwordField.getPassword());
      final String confirm = new String(this.confirmField.getPassword());
      // Any typed password marks the profile dirty even when the pair then mismatches; a match
      // replaces linkedKey and clears the stored password preference for the owner.
      if (password.length() != 0 || confirm.length() != 0) {
        this.profile.markDirty(true);
        if (!password.equals(confirm)) {
          if (doError) {
            new MessageDialog3(Messages.getString(460), this);
          }
          return false;
        }
        this.profile.linkedKey = password;
        if (this.profile.isOwnedByCurrent()) {
          Settings.clearValue(PASSWORD_KEY);
        }
      }
    }

    this.profile.setTitle(nameField.getText());
    if (emailField.isEnabled()) {
      this.profile.setSummary(emailField.getText().trim());
    }
    // setNotes reports a bio that is too long; message 398 is formatted with 1000.
    if (!this.profile.setNotes(this.bioArea.getText())) {
      if (doError) {
        new MessageDialog3(Messages.formatInt(398, 1000));
      }
      return false;
    }
    // Email format is enforced only for viewers below level 4.
    if (client.getSelf().getLevel() < 4 && !isValidEmail(emailField.getText().trim())) {
      if (doError) {
        new MessageDialog3(Messages.getString(308));
      }
      return false;
    }
    final Player player = this.profile.owner;
    if (player.isGuest()) {
      player.setGuest(false);
    }
    // The rank is written only when the combo is enabled and differs, stored as a byte.
    if (this.rankCombo.isEnabled()) {
      if (this.rankCombo.getSelectedIndex() != player.getLevel()) {
        this.profile.markDirty(true);
        player.setLevel((byte) this.rankCombo.getSelectedIndex());
      }
    }
    if (this.showPointsOption != null) {
      if (player.isPublic() != this.showPointsOption.isSelected()) {
        this.profile.markDirty(true);
      }
      player.setPublic(this.showPointsOption.isSelected());
    }
    if (player.equals(this.client.getSelf())) {
      player.setGuest(false);
    }
    final boolean wasPrivate = player.isPrivateMode();
    // optionCombo and optionCheckBox are dereferenced without checks; callers reach this only in
    // layouts where they exist.
    player.setPrivateMode(this.optionCombo.getSelectedIndex() == 1);
    final boolean wasNotify = player.isNotified();
    player.setNotified(this.optionCheckBox.isSelected());
    if (wasPrivate != player.isPrivateMode() || wasNotify != player.isNotified() ||
       this.showPointsOption != null && this.wasSelected != this.showPointsOption.isSelected()) {
      this.profile.markDirty(true);
    }
    return true;
  }

  /**
   * Read-only windows close at once. Otherwise edits are saved silently into the profile, and the
   * window closes only if nothing failed and nothing is dirty. Otherwise a two-button dialog
   * appears whose buttons reuse the OK and Cancel paths in actionPerformed: OK validates, saves
   * and closes, while Cancel closes without calling profile.save.
   */
  private void confirmClose() {
    if (!this.bioArea.isEditable()) {
      this.dispose();
      return;
    }
    boolean error = !saveChanges(false);
    if (!error && !this.profile.dirty) {
      this.dispose();
      return;
    }
    final MessageDialog3 dialog = new MessageDialog3(Messages.getString(561),
      Messages.getString(324),
      2, this,
      new String[] { Messages.getString(494), Messages.getString(495) }, null);
    dialog.getButton(0).setActionCommand("OK");
    dialog.getButton(0).addActionListener(this);
    dialog.getButton(1).setActionCommand("Cancel");
    dialog.getButton(1).addActionListener(this);
  }

}
