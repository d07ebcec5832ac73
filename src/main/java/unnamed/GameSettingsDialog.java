package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Settings dialog for one game, either a new game being set up or an existing one. It keeps one
 * GameSettings per challenger, and its state field drives which controls can be edited.
 */
public final class GameSettingsDialog
  extends FramePanel
  implements ActionListener {
  /**
   * 0 while a new game is being set up, 1 after that game is submitted, 2 when opened on an
   * existing game, 3 once every challenger has left, 4 after a challenger's settings arrive, 5
   * after our proposal is sent.
   */
  private int state;
  private SettingsPanel settingsPanel;
  public final boolean newGameMode;
  /**
   * Set while this class changes the player boxes itself, so their listeners do not treat the
   * change as a user choice.
   */
  private boolean updating = false;
  private boolean windowActive = false;
  private final WindowHolder taskQueue = new WindowHolder();
  private final JComboBox gameTypeBox;
  /**
   * Indexed by game type; true means that type currently has an item in gameTypeBox.
   */
  private boolean[] gameTypeEnabled = new boolean[7];
  private final JComboBox blackBox = new JComboBox();
  private final JComboBox whiteBox = new JComboBox();
  private final JButton blackButton;
  private final JButton whiteButton;
  private final JCheckBox flagCheck;
  private final JButton helpButton;
  private final JButton closeButton;
  private final JButton okButton;
  private final JButton offerButton;
  private final PromptField nameField;
  private JCheckBox defaultCheck;
  private boolean pendingClose = false;
  private final BlinkingLabel statusLabel;
  private final StoneIcon blackStone = new StoneIcon(1, 0, 2.0D);
  private final StoneIcon whiteStone = new StoneIcon(1, 0, 2.0D);
  private final JLabel blackStoneLabel = new JLabel(blackStone);
  private final JLabel whiteStoneLabel = new JLabel(whiteStone);
  private GameSettings current;
  private GameSettings savedSettings;
  private GameSettings defaults;
  private KeyedEntity gameSession;
  private GameRoom creator;
  /**
   * One entry per challenger. Entry i here, entry i in configCopies and item i+1 in each player
   * box always belong to the same challenger. Item 0 of each box is the local user.
   */
  private final ArrayList configList = new ArrayList();
  private final ArrayList configCopies = new ArrayList();
  private final ClientSession owner;
  /**
   * Index into configList, or -1 while there is no challenger.
   */
  private int selectedIndex = -1;
  private final Component parentComponent;
  private final Listener gameListener;
  private WindowAdapter windowListener;


  public GameSettingsDialog(ClientSession paramContext, KeyedEntity paramKeyedEntity, GameSettings paramGameSettings, Component paramComponent) {
    super(Messages.getString(545), paramComponent);

    this.blackButton = new JButton(Messages.getString(284));
    this.whiteButton = new JButton(Messages.getString(284));

    ErrorDialog[] dialogs = { null, null, null, null, null, null };
    this.gameListener = new Listener()
      {
        public final void onEvent(CacheKey param1GameEvent) {
          handleEvent(param1GameEvent);
        }
      };

    this.windowListener = new WindowAdapter() {
        public final void windowClosing(WindowEvent paramWindowEvent) {
          cancel();
        }

        public final void windowActivated(WindowEvent paramWindowEvent) {
          windowActive = true;
        }

        public final void windowDeactivated(WindowEvent paramWindowEvent) {
          windowActive = false;
        }

      };


    this.owner = paramContext;
    this.parentComponent = paramComponent;
    Player localEntry = paramContext.getSelf();
    // DO_NOTHING_ON_CLOSE, so closing the window always goes through cancel() in windowListener.
    setDefaultCloseOperation(0);

    this.gameSession = paramKeyedEntity;
    this.gameSession.addListener(this.gameListener);
    this.defaults = paramContext.getGroups();
    this.defaults.allowSuicide = false;
    this.defaults.scoreTerritory = Settings.getBoolean(",-IB_Nk8", true);
    this.defaults.koRule = Settings.getInt(".v\\ljw,T", 5);
    String str;

    // Key 3 marks a session that creates a new game. Any other key is treated as the Game of
    // an existing game.
    if (this.gameSession.key == 3) {
      this.creator = ((GameRoom) this.gameSession);
      str = paramContext.getServerName();
      this.newGameMode = true;
      this.current = new GameSettings(this.defaults);
      this.state = 0;
    } else {
      str = ((Game) this.gameSession).gameName;
      if (str == null) str = "";
      this.current = paramGameSettings;
      this.newGameMode = false;
      this.configList.add(this.current);
      this.configCopies.add(copyConfig(this.current));
      this.selectedIndex = 0;
      this.state = 2;
    }

    // Users without extended types cannot keep a game type above 4; it is clamped to 4.
    if ((this.current.koRule > 4) && (!localEntry.hasExtendedTypes())) {
      this.current.koRule = 4;
    }

    JPanel localJPanel1 = new JPanel(new CellGridLayout());
    this.content.add("xSpan=2", localJPanel1);
    localJPanel1.add("xGrow=f", this.blackStoneLabel);
    this.statusLabel = new BlinkingLabel(Messages.getString(500), 0);
    localJPanel1.add("xGrow=t", this.statusLabel);
    localJPanel1.add("xGrow=f", this.whiteStoneLabel);
    this.statusLabel.setFont(this.statusLabel.getFont().deriveFont(1));
    repaintStones();
    NodeCellRenderer localEmptyEntry = new NodeCellRenderer(paramContext);
    int i;
    // A rank below 1 is replaced by an extreme value: Integer.MAX_VALUE for experts,
    // Integer.MIN_VALUE otherwise.
    if ((i = localEntry.rank()) < 1)
      i = localEntry.isExpert() ? 2147483647 : -2147483648;
    localEmptyEntry.setMode(true, i);
    this.blackBox.setRenderer(localEmptyEntry);
    this.whiteBox.setRenderer(localEmptyEntry);

    JPanel localJPanel2 = new JPanel(new CellGridLayout());
    this.content.add("x=0", localJPanel2);
    localJPanel2.add("xGrow=f", new JLabel(Messages.getString(436)));
    this.nameField = new PromptField(str, 1, this.state == 0);
    localJPanel2.add("xGrow=t", this.nameField);

    JPanel localJPanel3 = new JPanel(new CellGridLayout());
    this.content.add("x=0,xSpan=1,xGrow=t", localJPanel3);
    localJPanel3.add(this.whiteButton);
    this.whiteButton.setEnabled(false);
    this.whiteButton.addActionListener(this);
    localJPanel3.add(new JLabel(Messages.getString(448)));
    localJPanel3.add("xGrow=t", this.whiteBox);
    this.whiteBox.addItem(localEntry);
    JPanel localJPanel4 = new JPanel(new CellGridLayout());
    this.content.add(localJPanel4);
    localJPanel4.add(this.blackButton);
    this.blackButton.setEnabled(false);
    this.blackButton.addActionListener(this);
    localJPanel4.add(new JLabel(Messages.getString(313)));
    localJPanel4.add("xGrow=t", this.blackBox);
    this.blackBox.addItem(localEntry);
    // For an existing game, the opponent from the given settings becomes item 1 of both boxes,
    // which matches configList index 0.
    if (this.state != 0) {
      this.whiteBox.addItem(this.current.player);
      this.blackBox.addItem(this.current.player);
    }

    JPanel localJPanel5 = new JPanel(new CellGridLayout());
    this.content.add("x=0", localJPanel5);
    localJPanel5.add(new JLabel(Messages.getString(383)));
    this.gameTypeBox = new JComboBox();
    localJPanel5.add("xGrow=t", this.gameTypeBox);
    this.flagCheck = new JCheckBox(Messages.getString(322));
    this.flagCheck.setEnabled(false);
    if (this.state == 0) {
      JPanel localJPanel6;
      (localJPanel6 = new JPanel(new GridLayout(1, 2))).add(this.flagCheck);
      this.defaultCheck = new JCheckBox(Messages.getString(462));
      this.defaultCheck.setSelected(this.current.scoreTerritory);
      localJPanel6.add("x=0", this.defaultCheck);
      this.content.add(localJPanel6);
    } else {
      this.content.add(this.flagCheck);
    }

    this.content.add("x=0,xSpan=2", this.settingsPanel = new SettingsPanel(this.current));
    // Box index minus one gives the configList index, so picking the local user at item 0 passes
    // -1. The second argument is the colour the box stands for: 0 black, 1 white.
    this.whiteBox.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent paramActionEvent) {
          if (!updating)
            selectConfig(whiteBox.getSelectedIndex() - 1, 1);
        }
      });
    this.blackBox.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent paramActionEvent) {
          if (!updating)
            selectConfig(blackBox.getSelectedIndex() - 1, 0);
        }
      });
    this.gameTypeBox.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent paramActionEvent) {
          runGameTypeChange();
        }
      });
    this.flagCheck.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent paramActionEvent) {
          current.allowSuicide = flagCheck.isSelected();
        }
      });
    this.okButton = addButton(Messages.getString(16), this);
    if (this.state == 0) {
      this.offerButton = addButton(Messages.getString(482), this);
      this.offerButton.setEnabled(false);
    } else {
      this.offerButton = null;
    }
    this.closeButton = addButton(Messages.getString(8), this);
    this.helpButton = addButton(Messages.getString(14), this);
    updateControls();
    pack();
    setResizable(false);
    ComponentFactory.installOn(paramContext, this);
    addWindowListener(this.windowListener);
    setVisible(true);
    this.okButton.requestFocus();
    this.settingsPanel.resetAll();
  }


  /**
   * A close requested before the session can be left is only recorded here. setGameSession repeats
   * cancel() once the new session arrives.
   */
  private void cancel() {
    if (this.state == 0) {
      this.gameSession.removeListener(this.gameListener);
      dispose();
    } else if (this.gameSession.key == 4) {
      ((Game) this.gameSession).leave();
    } else {
      this.pendingClose = true;
    }
  }


  /**
   * paramInt1 is a configList index, or -1 when the local user was picked. paramInt2 is the colour
   * of the box used: 0 black, 1 white.
   */
  public final void selectConfig(int paramInt1, int paramInt2) {
    int i = 0;
    int j = this.selectedIndex;

    // Picking yourself only swaps colours. While game type 3 is set in a new game the pick is
    // undone instead, by reselecting the challenger in the black box.
    if (paramInt1 == -1) {
      if ((this.newGameMode) && (this.current.koRule == 3)) {
        if (!this.configList.isEmpty())
          this.blackBox.setSelectedIndex(this.selectedIndex + 1);
        return;
      }
      if (paramInt2 == this.current.playerOrder) return;

      this.current.playerOrder = paramInt2;
      paramInt2 = RankUtil.opponentOf(paramInt2);
    } else {
      // Reselecting the same challenger on the same side would change nothing.
      if ((paramInt1 == this.selectedIndex) && (this.current.playerOrder == RankUtil.opponentOf(paramInt2))) {
        return;
      }

      // Under game type 3 in a new game, invalid input in the panel blocks switching to another
      // challenger.
      if ((this.newGameMode) && (this.current.koRule == 3) && (!this.settingsPanel.validateInput())) {
        return;
      }
      this.selectedIndex = paramInt1;
      this.current = ((GameSettings) this.configList.get(this.selectedIndex));
      this.savedSettings = ((GameSettings) this.configCopies.get(this.selectedIndex));
      this.settingsPanel.setSettings(this.current);
      this.current.playerOrder = RankUtil.opponentOf(paramInt2);
      i = 1;
    }

    // Both boxes are set together: the challenger sits at selectedIndex + 1 in one box and the
    // local user at 0 in the other.
    this.updating = true;
    if (paramInt2 == 0) {
      this.blackBox.setSelectedIndex(this.selectedIndex + 1);
      this.whiteBox.setSelectedIndex(0);
    }
    else {
      this.blackBox.setSelectedIndex(0);
      this.whiteBox.setSelectedIndex(this.selectedIndex + 1);
    }
    this.updating = false;
    repaintStones();

    if (i != 0)
      updateControls();
    else {
      this.blackButton.setEnabled((paramInt2 == 0) && (this.selectedIndex >= 0));
      this.whiteButton.setEnabled((paramInt2 == 1) && (this.selectedIndex >= 0));
    }

    if (j != this.selectedIndex) {
      updateBackgrounds();
    }
    updateControls();
  }


  public final void actionPerformed(ActionEvent paramActionEvent) {
    Object localObject;
    if ((localObject = paramActionEvent.getSource()) == this.closeButton) {
      cancel();
    } else if ((localObject == this.whiteButton) || (localObject == this.blackButton))
    {
      this.owner.requestUser(this.current.player.name);
    } else {
      if (localObject == this.helpButton) {
        bV.showHelp("newGameWin.html");
        return;
      }
      if (localObject == this.okButton) {
        submit();
        return;
      }
      if (localObject == this.offerButton)
        ((Game) this.gameSession).offer(this.current.player.name, this.defaults);
    }
  }

  /**
   * Nothing is sent unless the panel validates. resetAll runs either way, so the panel title is
   * refreshed.
   */
  private void submit() {
    if (this.settingsPanel.validateInput()) {
      this.savedSettings = new GameSettings(this.current);
      String str;
      // Names longer than 80 characters are refused before any state changes.
      if ((str = this.nameField.getText()).length() > 80) {
        new ErrorDialog(Messages.formatInt(469, 80)); return;
      }
      // Outside setup, the snapshot replaces the saved copy for the matching challenger, so later
      // highlighting compares against what was sent.
      if (this.state != 0) {
        for (int i = 0; i < this.configList.size(); i++) {
          if (this.current.equals(this.configList.get(i))) {
            this.configCopies.set(i, this.savedSettings);
            break;
          }
        }
      } else {
        // During setup, the submitted settings become the defaults, and two of them are kept in
        // preferences for the next dialog.
        this.current.scoreTerritory = this.defaultCheck.isSelected();
        this.savedSettings.scoreTerritory = this.current.scoreTerritory;
        this.defaults = this.savedSettings;
        Settings.setBoolean(",-IB_Nk8", this.current.scoreTerritory);
        Settings.setInt(".v\\ljw,T", this.current.koRule);
      }

      updateBackgrounds();
      if (this.state == 0) {
        this.nameField.setEditable(false);
        this.current.scoreTerritory = this.defaultCheck.isSelected();
        this.defaultCheck.setEnabled(false);
        this.state = 1;
        this.owner.sendText(this.current, str);
        setTitle(Messages.getString(541));
        this.statusLabel.setText(Messages.getString(557));
        this.statusLabel.setBlinking(false);
        // Once a game of a type other than 0 is created, type 0 can no longer be picked.
        if (this.current.koRule != 0) {
          setGameTypeEnabled(0, false);
        }
        this.creator.createGame(this.current, str, this.gameListener);
      } else if ((this.newGameMode) && (this.current.koRule == 3)) {
        this.taskQueue.show(new ItemSelectionDialog(this, this.configList, this.creator, (Game) this.gameSession));
      } else
      {
        this.state = 5;
        setTitle(Messages.formatObject(543, this.current.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(560));
        this.statusLabel.setBlinking(false);
        ((Game) this.gameSession).propose(this.current);
      }

      updateControls();
    }
    this.settingsPanel.resetAll();
  }

  /**
   * Runs when a challenger's settings arrive. Players in the owner's list 1 are ignored entirely.
   */
  private void handleConfigUpdate(GameSettings paramGameSettings) {
    if (this.owner.isInList(1, paramGameSettings.player.name)) {
      return;
    }
    // In state 5, an answer whose settings match the ones we sent is proposed straight back.
    if ((paramGameSettings.sameSettingsAs(this.current)) && (this.state == 5)) {
      ((Game) this.gameSession).propose(paramGameSettings);
    }
    else
    {
      // Any other answer moves the dialog to state 4 and draws attention to it. A state outside 1
      // to 5 here is a programming error.
      switch (this.state) {
      case 1:
      case 3:
        this.state = 4;
        setTitle(Messages.formatObject(542, paramGameSettings.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(287));
        toFront();
        Messages.playBell();
        this.statusLabel.setBlinking(true);
        break;
      case 2:
        this.state = 4;
        setTitle(Messages.formatObject(544, paramGameSettings.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(287));
        toFront();
        this.statusLabel.setBlinking(true);
        break;
      case 4:
        Messages.playBell();
        if (this.current.koRule == 3)
          toFront();
        break;
      // In state 5, only the current challenger's answer is adopted and shown; answers from others
      // just ring the bell.
      case 5:
        Messages.playBell();
        if (!paramGameSettings.equals(this.current))
          break;
        this.state = 4;
        setTitle(Messages.formatObject(542, paramGameSettings.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(287));
        toFront();
        this.statusLabel.setBlinking(true);
        this.current = paramGameSettings;
        this.settingsPanel.setSettings(this.current);
        repaintStones();
        updateControls();
        updateBackgrounds();
        return;
      default:
        throw new RuntimeException("Weird state " + this.state);
      }
      this.settingsPanel.resetAll();
    }

    // A challenger already in the list has its entry replaced. The saved copy and the box items
    // stay as they were.
    for (int i = 0; i < this.configList.size(); i++) {
      if (paramGameSettings.equals(this.configList.get(i))) {
        this.configList.set(i, paramGameSettings);
        repaintStones();
        return;
      }
    }
    // A new challenger is appended to both lists and both boxes, which keeps index i matching box
    // item i+1.
    this.configList.add(paramGameSettings);
    this.configCopies.add(copyConfig(paramGameSettings));
    this.updating = true;
    this.blackBox.addItem(paramGameSettings.player);
    this.whiteBox.addItem(paramGameSettings.player);
    this.updating = false;

    // The first challenger to arrive is selected automatically.
    if (this.selectedIndex == -1) {
      this.selectedIndex = 0;
      this.current = paramGameSettings;
      this.savedSettings = ((GameSettings) this.configCopies.get(this.configCopies.size() - 1));
      repaintStones();
      updateControls();
      this.settingsPanel.setSettings(this.current);
      updateBackgrounds();
    }
  }

  /**
   * Rebuilds colours, buttons and game types from current and state. It changes the boxes under
   * the updating flag, so no listener sees it as user input.
   */
  private void updateControls() {
    this.updating = true;
    if (this.current.playerOrder == 0) {
      this.blackBox.setSelectedIndex(0);
      this.whiteBox.setSelectedIndex(this.selectedIndex + 1);
      this.blackButton.setEnabled(false);
      this.whiteButton.setEnabled(this.selectedIndex >= 0);
    }
    else {
      this.blackBox.setSelectedIndex(this.selectedIndex + 1);
      this.whiteBox.setSelectedIndex(0);
      this.blackButton.setEnabled(this.selectedIndex >= 0);
      this.whiteButton.setEnabled(false);
    } if (
      ((!this.owner.getSelf().hasExtendedTypes()) || ((this.creator != null) && (this.creator.restrictsTypes()))) && 
      (this.current.koRule >= 5)) {
      // Types 5 and above need extended types on our side and no restriction from the creator;
      // otherwise the type falls back to 4.
      this.current.koRule = 4;
    }
    // True when an existing game uses type 3. Settings are then locked, except the choice of
    // challenger in a new game.
    boolean bool = (this.current.koRule == 3) && (this.state != 0);

    setGameTypeEnabled(0, (this.state == 0) || (this.current.koRule == 0));
    setGameTypeEnabled(2, !bool);
    setGameTypeEnabled(3, (bool) || (this.state == 0));
    setGameTypeEnabled(4, (!bool) && (!this.current.allowSuicide));
    setGameTypeEnabled(5, (	
      (!bool) && (this.owner.getSelf().hasExtendedTypes()) && (!this.current.allowSuicide) &&
      ((this.creator == null) || (this.creator.allowsExtendedTypes())) && 
      ((this.current.player == null) || (this.current.player.hasExtendedTypes()))));

    selectGameType(this.current.koRule);
    // Game type can be changed only while no answer is awaited (states 1, 3, 5), and not under
    // type 3 outside setup.
    boolean bool2 = (this.state != 5) && (this.state != 1) && (this.state != 3) && 
      ((this.state == 0) || (this.current.koRule != 3));

    this.gameTypeBox.setEnabled(bool2);
    ListCellRenderer renderer;
    if ((renderer = this.gameTypeBox.getRenderer()) instanceof JComponent) {
      ((JComponent) renderer).setOpaque(bool2);
    }
    this.flagCheck.setSelected(this.current.allowSuicide);
    this.flagCheck.setEnabled((this.newGameMode) && (bool2) && (this.current.koRule <= 2));

    boolean bool1 = (this.state == 5) || (this.state == 1) || (this.state == 3);
    // Player boxes need at least one challenger.
    boolean bool3 = (!this.configList.isEmpty()) && (!bool1) && ((!bool) || (this.newGameMode));
    this.whiteBox.setEnabled((bool3) && (!bool));
    this.blackBox.setEnabled(bool3);
    this.okButton.setEnabled(!bool1);
    if (this.newGameMode)
      this.offerButton.setEnabled(this.configList.size() > 0);
    this.updating = false;
  }

  /**
   * The local user is never removed. Box items are removed at i+1 because item 0 is the local
   * user.
   */
  private void removeConfig(String paramString) {
    if (this.owner.getSelf().equals(paramString))
      return;
    for (int i = 0; i < this.configList.size(); i++) {
      GameSettings localGameSettings;
      if ((localGameSettings = (GameSettings) this.configList.get(i)).player.equals(paramString)) {
        this.configList.remove(i);
        this.configCopies.remove(i);
        this.updating = true;
        this.blackBox.removeItemAt(i + 1);
        this.whiteBox.removeItemAt(i + 1);
        this.updating = false;

        // With no challengers left, the dialog returns to the defaults in state 3.
        if (this.configList.size() == 0) {
          setTitle(Messages.getString(541));
          this.statusLabel.setText(Messages.getString(557));
          this.statusLabel.setBlinking(false);
          this.selectedIndex = -1;
          this.current = new GameSettings(this.defaults);
          this.state = 3;
          this.settingsPanel.setSettings(this.current);
          repaintStones();
        } else if (i == this.selectedIndex) {
          this.selectedIndex = 0;
          this.current = ((GameSettings) this.configList.get(0));
          this.savedSettings = ((GameSettings) this.configCopies.get(0));
          this.state = 4;
          this.settingsPanel.setSettings(this.current);
          updateBackgrounds();
          repaintStones();
        } else if (i < this.selectedIndex) {
          this.selectedIndex -= 1;
        }
        updateControls(); } 
    }
  }

  /**
   * The listener is always taken off the old session. It is attached to the new one only while
   * this dialog is still displayable.
   */
  public final void setGameSession(Game paramGameDisplay) {
    this.gameSession.removeListener(this.gameListener);
    if (isDisplayable()) {
      this.gameSession = paramGameDisplay;
      paramGameDisplay.addListener(this.gameListener);

      if (this.pendingClose)
        cancel();
    }
  }

  /**
   * Disposes first, then leaves the session if it is a GameDisplay (key 4), then shows a message.
   */
  private void leaveGame() {
    dispose();
    if (this.gameSession.key == 4) {
      ((Game) this.gameSession).leave();
    }
    ComponentFactory.createMessage(Messages.getString(224), 7, this.parentComponent);
  }

  /**
   * Highlights controls whose value differs from savedSettings, the last snapshot sent or received
   * for this challenger.
   */
  private void updateBackgrounds() {
    Color localColor1 = getHighlightColor(false);
    Color localColor2 = getHighlightColor(true);

    boolean bool = this.current.playerOrder != this.savedSettings.playerOrder;

    this.blackBox.setBackground(bool ? localColor2 : localColor1);
    this.whiteBox.setBackground(bool ? localColor2 : localColor1);

    this.gameTypeBox.setBackground(this.savedSettings.koRule == this.current.koRule ? 
      localColor1 : localColor2);

    this.flagCheck.setBackground(this.savedSettings.allowSuicide == this.current.allowSuicide ? 
      localColor1 : localColor2);

    this.settingsPanel.syncFromGame();
  }

  /**
   * Moves focus to the name field when the window is not active, then brings the window to the
   * front.
   */
  public final void toFront()
  {
    if (!this.windowActive) this.nameField.requestFocus();
    super.toFront();
  }

  /**
   * The combo position of a type equals the number of enabled types before it. Example: with types
   * 0 and 2 enabled, type 3 is inserted at position 2.
   */
  private void setGameTypeEnabled(int paramInt, boolean paramBoolean) {
    if (paramBoolean != this.gameTypeEnabled[paramInt]) {
      int i = 0;
      for (int j = 0; j < paramInt; j++) {
        if (this.gameTypeEnabled[j]) {
          i++;
        }
      }
      if (paramBoolean) {
        this.gameTypeBox.insertItemAt(Messages.getString(210 + paramInt), i);
      } else {
        this.gameTypeBox.removeItemAt(i);
      }
      this.gameTypeEnabled[paramInt] = paramBoolean;
    }
  }

  private void selectGameType(int paramInt) {
    // Counts steps so the search fails after length + 2 steps instead of looping forever when no
    // type is enabled.
    int i = 0;
    // Step back, wrapping around, to the nearest enabled game type
    while (!this.gameTypeEnabled[paramInt]) {
      if (--paramInt < 0) paramInt = this.gameTypeEnabled.length - 1;
      if (++i > this.gameTypeEnabled.length + 2) throw new RuntimeException("No game types enabled!");
    }
    // Converts the type to its combo position by counting the enabled types before it.
    int j = 0;
    for (int k = 0; k < paramInt; k++) {
      if (this.gameTypeEnabled[k]) j++;

    }
    this.gameTypeBox.setSelectedIndex(j);
  }

  /**
   * Types above 2 force the flag off and disable it.
   */
  private void runGameTypeChange() {
    int i;
    if ((i = gameTypeIndex()) > 2) {
      this.flagCheck.setSelected(false);
      this.flagCheck.setEnabled(false);
    } else {
      this.flagCheck.setEnabled(true);
    }
    this.current.koRule = i;
    if (this.state == 0) {
      this.settingsPanel.resetRestrictedFields();
    }
  }

  private int gameTypeIndex() {
    int i = this.gameTypeBox.getSelectedIndex();
    // Example: types 2 and 4 enabled, position 1 gives type 4. With nothing selected (-1), the
    // result is the first enabled type.
    int j;
    // Map the combo box position back to the game type, skipping disabled types
    for (j = 0; !this.gameTypeEnabled[j] || --i >= 0; j++) {
    }
    return j;
  }

  /**
   * Builds the reference copy for a challenger from the defaults. Colour: 1 or 0 under type 3
   * depending on the mode; otherwise 1 when our rank is higher, when both ranks are at least 1 and
   * differ; otherwise the incoming order.
   */
  private GameSettings copyConfig(GameSettings paramGameSettings)
  {
    GameSettings localGameSettings = new GameSettings(this.defaults, paramGameSettings.player);
    Player localEntry = this.owner.getSelf();
    int i = localEntry.rank();
    int j = localGameSettings.player.rank();
    int k;
    if (paramGameSettings.koRule == 3) {
      k = this.newGameMode ? 1 : 0;
    } else if ((i >= 1) && (j >= 1) && (i != j))
      k = i > j ? 1 : 0;
    else {
      k = paramGameSettings.playerOrder;
    }
    localGameSettings.playerOrder = k;
    // Ranks are passed in colour order: ours first when playerOrder is 1.
    localGameSettings.applyRanks(k == 1 ? i : j, k == 1 ? j : i);
    return localGameSettings;
  }

  /**
   * Under type 0, or with no challenger, the stones are fixed at 1 and 0. Otherwise they take
   * playerOrder and its opposite.
   */
  private void repaintStones() {
    int i;
    int j;
    if ((this.current.koRule == 0) || (this.configList.isEmpty())) {
      i = 1;
      j = 0;
    } else {
      i = this.current.playerOrder;
      j = RankUtil.opponentOf(this.current.playerOrder);
    }

    if (this.blackStone.setColor(i))
      this.blackStoneLabel.repaint();
    if (this.whiteStone.setColor(j))
      this.whiteStoneLabel.repaint();
  }

  private void handleEvent(CacheKey paramGameEvent)
  {
    switch (paramGameEvent.index) {
    case 12:
      handleConfigUpdate((GameSettings) paramGameEvent.extra);
      return;
    case 25:
      setGameSession((Game) paramGameEvent.owner);
      return;
    // Closes the dialog. The message appears only if the game has status 2 and the dialog was not
    // opened on an existing game.
    case 15:
      this.gameSession.removeListener(this.gameListener);
      dispose();
      if ((((Game) this.gameSession).getSeat() == 2) && (this.state != 2)) {
        new MessageDialog3(Messages.getString(561), Messages.getString(452), 2, this.parentComponent);
      }

      return;
    case 14:
    case 9:
      this.gameSession.removeListener(this.gameListener);
      dispose();
      return;
    case 6:
    case 5:
    case 7:
      ComponentFactory.showMessage(paramGameEvent, this.parentComponent);
      return;
    case 64:
      leaveGame();
      return;
    case 65:
      System.err.println("??? Can't create the game?");
      return;
    // Forces type 4, highlights it, and shows the event text as the tooltip.
    case 30:
      selectGameType(4);
      this.gameTypeBox.setBackground(getHighlightColor(true));
      this.gameTypeBox.setToolTipText((String)paramGameEvent.extra);
      return;
    case 23:
      removeConfig(((Player) paramGameEvent.extra).name);
    }
  }

  private Color getHighlightColor(boolean paramBoolean) {
    return UIManager.getColor(paramBoolean ? "org.igoweb.highlightBg" : "ComboBox.background");
  }

  /**
   * Rules editor for the current settings. It decides which rows are editable from the dialog
   * state, and blinks its title while an answer is due.
   */
  final class SettingsPanel extends RulesEditorBase
    implements ActionListener
  {
    private Timer blinkTimer;

    public SettingsPanel(GameSettings paramGameSettings)
    {
      super(paramGameSettings, true);
      // Fires every 500 ms to swap the title colour. It is stopped and set to null in
      // removeNotify.
      this.blinkTimer = new Timer(500, this);
      setOptions(true, true);
      // One shared listener on the time rows, so several changes trigger one title update.
      ColorFlipper localColorFlipper = new ColorFlipper();
      addRowListener(4, localColorFlipper);
      addRowListener(5, localColorFlipper);
      addRowListener(6, localColorFlipper);
      addRowListener(7, localColorFlipper);
      addRowListener(8, localColorFlipper);
    }

    /**
     * Rows 0 and 4 follow the same lock as the game type box. Rows 2 and 3 stay editable in states
     * 2 and 4, or during setup under type 0.
     */
    public final boolean isRowEditable(int paramInt)
    {
      switch (paramInt) {
      case 0:
      case 4:
        return (GameSettingsDialog.this.state != 5) && (GameSettingsDialog.this.state != 1) && (GameSettingsDialog.this.state != 3) && ((GameSettingsDialog.this.current.koRule != 3) || (GameSettingsDialog.this.state == 0));
      case 2:
      case 3:
        return (GameSettingsDialog.this.state == 4) || (GameSettingsDialog.this.state == 2) || ((GameSettingsDialog.this.state == 0) && (GameSettingsDialog.this.current.koRule == 0));
      }

      return ((GameSettingsDialog.this.state == 0) || (GameSettingsDialog.this.state == 4) || (GameSettingsDialog.this.state == 2)) && (super.isRowEditable(paramInt)) && ((GameSettingsDialog.this.current.koRule != 3) || (GameSettingsDialog.this.state == 0));
    }

    public final boolean isRowShown(int paramInt)
    {
      switch (paramInt) {
      case 2:
      case 3:
        return (GameSettingsDialog.this.state >= 2) || (GameSettingsDialog.this.current.koRule == 0);
      }

      return super.isRowShown(paramInt);
    }

    public final float getMaxKomi()
    {
      return 100.0F;
    }

    public final int getFieldCount() {
      return 9;
    }

    public final void resetRestrictedFields() {
      resetRow(2);
      resetRow(3);
    }

    /**
     * Marks each of the 9 rows whose value differs from savedSettings. Does nothing before a
     * snapshot exists.
     */
    public final void syncFromGame() {
      if (GameSettingsDialog.this.savedSettings != null) {
        Rules localRules;

        markChanged(0, GameSettingsDialog.this.savedSettings.ruleSet != (localRules = this.rules).ruleSet);
        markChanged(1, GameSettingsDialog.this.savedSettings.size != localRules.size);
        markChanged(2, GameSettingsDialog.this.savedSettings.handicap != localRules.handicap);
        markChanged(3, GameSettingsDialog.this.savedSettings.komi != localRules.komi);
        markChanged(4, GameSettingsDialog.this.savedSettings.timeSystem != localRules.timeSystem);
        markChanged(5, GameSettingsDialog.this.savedSettings.getMainTime() != localRules.getMainTime());
        markChanged(6, GameSettingsDialog.this.savedSettings.getByoYomiTime() != localRules.getByoYomiTime());
        markChanged(7, GameSettingsDialog.this.savedSettings.getByoYomiPeriods() != localRules.getByoYomiPeriods());
        markChanged(8, GameSettingsDialog.this.savedSettings.getByoYomiStones() != localRules.getByoYomiStones());
      }
    }

    public final void resetAll()
    {
      for (int i = 0; i < 9; i++) resetRow(i);
      updateTitle();
    }

    private void updateTitle() {
      if (!isReady(false)) return;
      // The board area is scaled to 19x19. On a 19x19 board, a total time above 900 picks message
      // 96, above 450 picks 441, else 285. The title blinks only for 441 or 285 in states 2 and 4.
      long l;
      // Pick the title by comparing the total time with the board area
      int i = ((l = GameSettingsDialog.this.current.getTotalTime()) * 19 * 19 > 450 * GameSettingsDialog.this.current.size * GameSettingsDialog.this.current.size) ? (l * 19 * 19 > 900 * GameSettingsDialog.this.current.size * GameSettingsDialog.this.current.size) ? 96 : 441 : 285;
      String str = Messages.getString(i);
      boolean bool1 = false;
      Font localFont = getFont();
      if (i != 96) {
        localFont = localFont.deriveFont(1);
        bool1 = (GameSettingsDialog.this.state == 4) || (GameSettingsDialog.this.state == 2);
      }
      if ((this.blinkTimer != null) && ((!str.equals(this.titleBorder.getTitle())) || (bool1 != this.blinkTimer.isRunning())))
      {
        this.titleBorder.setTitle(str);
        if (bool1) {
          if (!this.blinkTimer.isRunning()) {
            this.titleBorder.setTitleFont(localFont);
            this.blinkTimer.start();
          }
        } else {
          this.titleBorder.setTitle(Messages.getString(i));
          this.titleBorder.setTitleColor(getForeground());
          this.titleBorder.setTitleFont(localFont);
          this.blinkTimer.stop();
        }

        repaint();
      }
    }

    /**
     * Stopping the timer here keeps it from firing after the panel leaves the screen. updateTitle
     * checks for null.
     */
    public final void removeNotify() {
      if (this.blinkTimer != null) {
        this.blinkTimer.stop();
        this.blinkTimer = null;
      }
      super.removeNotify();
    }

    public final void actionPerformed(ActionEvent paramActionEvent) {
      Color localColor = getForeground();
      this.titleBorder.setTitleColor(this.titleBorder.getTitleColor().equals(localColor) ? getBackground() : localColor);

      repaint();
    }

    final class ColorFlipper implements ActionListener, Runnable {
      private ColorFlipper() {
      }
      private boolean pending = false;

      /**
       * Multiple events before the queued run share a single updateTitle call.
       */
      public final void actionPerformed(ActionEvent paramActionEvent) {
        if (!this.pending) {
          SwingUtilities.invokeLater(this);
          this.pending = true;
        }
      }

      public final void run() {
        this.pending = false;
        updateTitle();
      }
    }
  }
}
