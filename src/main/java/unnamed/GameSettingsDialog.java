/*
 * Shows a dialog in which the local user sets up a game (players, colours, game type, privacy and
 * rule rows) and exchanges these settings with other players through a game session. The
 * constructor builds the controls and registers gameListener on the session. handleEvent then
 * routes session events into handleConfigUpdate, removeConfig, setGameSession or disposal. The
 * state field (0 to 5) decides which controls are enabled, and updateControls recomputes all of
 * them after each change. configList and configCopies are parallel lists, one entry per
 * challenger, and the player combo boxes hold the local user at index 0 and configList entry i at
 * index i + 1. The updating flag is set around programmatic combo changes so their listeners don't
 * call selectConfig again.
 */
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public final class GameSettingsDialog
  extends FramePanel
  implements ActionListener {
  /**
   * Set to 0 in the constructor when the session key is 3 and to 2 otherwise. It becomes 1 after
   * the first submit from state 0, 3 when the last challenger is removed, 4 after a challenger's
   * settings arrive, and 5 after propose is sent.
   */
  private int state;
  private SettingsPanel settingsPanel;
  public final boolean newGameMode;
  /**
   * True only while this class itself changes combo selections or items, so the player-box
   * listeners skip selectConfig.
   */
  private boolean updating = false;
  /**
   * Maintained by windowListener; toFront reads it to decide whether to move focus.
   */
  private boolean windowActive = false;
  private final WindowHolder taskQueue = new WindowHolder();
  private final JComboBox gameTypeBox;
  /**
   * One flag per game type 0..6. gameTypeBox holds only the enabled types, in ascending type
   * order, so the position of a type in the box is the number of enabled types below it.
   */
  private boolean[] gameTypeEnabled = new boolean[7];
  private final JComboBox blackBox = new JComboBox();
  private final JComboBox whiteBox = new JComboBox();
  private final JButton blackButton;
  private final JButton whiteButton;
  private final JCheckBox privateCheck;
  private final JButton helpButton;
  private final JButton closeButton;
  private final JButton okButton;
  private final JButton declineButton;
  private final PromptField nameField;
  private JCheckBox defaultCheck;
  /**
   * Set by cancel when it can't close yet; setGameSession calls cancel again after the next Game
   * arrives.
   */
  private boolean pendingClose = false;
  private final BlinkingLabel statusLabel;
  private final StoneIcon blackStone = new StoneIcon(1, 0, 2.0D);
  private final StoneIcon whiteStone = new StoneIcon(1, 0, 2.0D);
  private final JLabel blackStoneLabel = new JLabel(blackStone);
  private final JLabel whiteStoneLabel = new JLabel(whiteStone);
  /**
   * current is the settings object shown and edited. savedSettings is the baseline that
   * updateBackgrounds and markChangedRows compare against to highlight edits. defaults seeds new
   * settings and copyConfig.
   */
  private GameSettings current;
  private GameSettings savedSettings;
  private GameSettings defaults;
  private KeyedEntity gameSession;
  private GameRoom creator;
  /**
   * Parallel lists: configCopies.get(i) is the baseline for configList.get(i). Insertions and
   * removals are applied to both lists and to both combo boxes together.
   */
  private final ArrayList configList = new ArrayList();
  private final ArrayList configCopies = new ArrayList();
  private final ClientSession owner;
  /**
   * -1 while no challenger is selected, so selectedIndex + 1 is always a valid combo index, with 0
   * meaning the local user.
   */
  private int selectedIndex = -1;
  private final Component parentComponent;
  private final Listener gameListener;
  private WindowAdapter windowListener;


  public GameSettingsDialog(ClientSession client, KeyedEntity gameSession, GameSettings settings, Component parent) {
    super(Messages.getString(545), parent);

    this.blackButton = new JButton(Messages.getString(284));
    this.whiteButton = new JButton(Messages.getString(284));

    ErrorDialog[] dialogs = { null, null, null, null, null, null };
    this.gameListener = new Listener()
      {
        public final void onEvent(CacheKey event) {
          handleEvent(event);
        }
      };

    this.windowListener = new WindowAdapter() {
        public final void windowClosing(WindowEvent e) {
          cancel();
        }

        public final void windowActivated(WindowEvent e) {
          windowActive = true;
        }

        public final void windowDeactivated(WindowEvent e) {
          windowActive = false;
        }

      };


    this.owner = client;
    this.parentComponent = parent;
    Player self = client.getSelf();
    // Closing the window goes through windowListener into cancel, which closes the dialog only in
    // state 0 and otherwise leaves the game or defers.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    this.gameSession = gameSession;
    // This registration is undone by cancel, by handleEvent on closing events and by
    // setGameSession.
    this.gameSession.addListener(this.gameListener);
    this.defaults = client.getStoredSettings();
    // Stored defaults are overridden with privacy off and with scoreTerritory and gameType read
    // back from Settings under the same keys that submit writes, falling back to true and 5.
    this.defaults.isPrivate = false;
    this.defaults.scoreTerritory = Settings.getBoolean(",-IB_Nk8", true);
    this.defaults.gameType = Settings.getInt(".v\\ljw,T", 5);
    String name;

    // Key 3 marks a session that creates a new game. Any other key is treated as the Game of
    // an existing game.
    if (this.gameSession.key == 3) {
      this.creator = ((GameRoom) this.gameSession);
      name = client.getStoredName();
      this.newGameMode = true;
      this.current = new GameSettings(this.defaults);
      this.state = 0;
    } else {
      name = ((Game) this.gameSession).gameName;
      if (name == null) name = "";
      this.current = settings;
      this.newGameMode = false;
      this.configList.add(this.current);
      this.configCopies.add(copyConfig(this.current));
      this.selectedIndex = 0;
      this.state = 2;
    }

    // Types above 4 need hasExtendedTypes, so a stored or received type 5 or 6 drops to 4 for a
    // user without them.
    if ((this.current.gameType > 4) && (!self.hasExtendedTypes())) {
      this.current.gameType = 4;
    }

    JPanel statusPanel = new JPanel(new CellGridLayout());
    this.content.add("xSpan=2", statusPanel);
    statusPanel.add("xGrow=f", this.blackStoneLabel);
    this.statusLabel = new BlinkingLabel(Messages.getString(500), 0);
    statusPanel.add("xGrow=t", this.statusLabel);
    statusPanel.add("xGrow=f", this.whiteStoneLabel);
    this.statusLabel.setFont(this.statusLabel.getFont().deriveFont(Font.BOLD));
    repaintStones();
    NodeCellRenderer renderer = new NodeCellRenderer(client);
    int rank;
    // A rank below 1 is replaced by Integer.MAX_VALUE for an expert and Integer.MIN_VALUE
    // otherwise before the renderer gets it.
    if ((rank = self.rank()) < 1)
      rank = self.isExpert() ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    renderer.setMode(true, rank);
    this.blackBox.setRenderer(renderer);
    this.whiteBox.setRenderer(renderer);

    JPanel namePanel = new JPanel(new CellGridLayout());
    this.content.add("x=0", namePanel);
    namePanel.add("xGrow=f", new JLabel(Messages.getString(436)));
    // The name field is editable only in state 0; submit makes it read-only once the game is
    // created.
    this.nameField = new PromptField(name, 1, this.state == 0);
    namePanel.add("xGrow=t", this.nameField);

    JPanel whitePanel = new JPanel(new CellGridLayout());
    this.content.add("x=0,xSpan=1,xGrow=t", whitePanel);
    whitePanel.add(this.whiteButton);
    // Both colour buttons start disabled; updateControls enables the one beside the box that holds
    // the selected challenger.
    this.whiteButton.setEnabled(false);
    this.whiteButton.addActionListener(this);
    whitePanel.add(new JLabel(Messages.getString(448)));
    whitePanel.add("xGrow=t", this.whiteBox);
    this.whiteBox.addItem(self);
    JPanel blackPanel = new JPanel(new CellGridLayout());
    this.content.add(blackPanel);
    blackPanel.add(this.blackButton);
    this.blackButton.setEnabled(false);
    this.blackButton.addActionListener(this);
    blackPanel.add(new JLabel(Messages.getString(313)));
    blackPanel.add("xGrow=t", this.blackBox);
    this.blackBox.addItem(self);
    // For an existing game, combo index 1 is the opponent from settings, matching configList entry
    // 0 added above.
    if (this.state != 0) {
      this.whiteBox.addItem(this.current.player);
      this.blackBox.addItem(this.current.player);
    }

    JPanel gameTypePanel = new JPanel(new CellGridLayout());
    this.content.add("x=0", gameTypePanel);
    gameTypePanel.add(new JLabel(Messages.getString(383)));
    this.gameTypeBox = new JComboBox();
    gameTypePanel.add("xGrow=t", this.gameTypeBox);
    this.privateCheck = new JCheckBox(Messages.getString(322));
    this.privateCheck.setEnabled(false);
    // defaultCheck exists only in state 0, and submit reads it only on that path.
    if (this.state == 0) {
      JPanel checkPanel;
      (checkPanel = new JPanel(new GridLayout(1, 2))).add(this.privateCheck);
      this.defaultCheck = new JCheckBox(Messages.getString(462));
      this.defaultCheck.setSelected(this.current.scoreTerritory);
      checkPanel.add("x=0", this.defaultCheck);
      this.content.add(checkPanel);
    } else {
      this.content.add(this.privateCheck);
    }

    this.content.add("x=0,xSpan=2", this.settingsPanel = new SettingsPanel(this.current));
    this.whiteBox.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          // Index 0 (the local user) maps to -1, and challenger entries map to their configList
          // index.
          if (!updating)
            selectConfig(whiteBox.getSelectedIndex() - 1, 1);
        }
      });
    this.blackBox.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          if (!updating)
            selectConfig(blackBox.getSelectedIndex() - 1, 0);
        }
      });
    this.gameTypeBox.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          runGameTypeChange();
        }
      });
    this.privateCheck.addActionListener(new ActionListener() {
        public final void actionPerformed(ActionEvent e) {
          current.isPrivate = privateCheck.isSelected();
        }
      });
    // declineButton is created only when state starts at 0, which is exactly when newGameMode is
    // true, so the newGameMode checks later never reach a null button.
    this.okButton = addButton(Messages.getString(16), this);
    if (this.state == 0) {
      this.declineButton = addButton(Messages.getString(482), this);
      this.declineButton.setEnabled(false);
    } else {
      this.declineButton = null;
    }
    this.closeButton = addButton(Messages.getString(8), this);
    this.helpButton = addButton(Messages.getString(14), this);
    // gameTypeBox starts empty; updateControls inserts its items through setGameTypeEnabled, so it
    // must run before pack sizes the window.
    updateControls();
    pack();
    setResizable(false);
    ComponentFactory.installOn(client, this);
    addWindowListener(this.windowListener);
    setVisible(true);
    this.okButton.requestFocus();
    this.settingsPanel.resetAll();
  }


  private void cancel() {
    // State 0 closes at once. A session with key 4 is left through Game.leave. In any other state
    // the close waits in pendingClose for setGameSession.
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
   * index is a configList index, or -1 when the local user was picked. color is the colour
   * of the box used: 0 black, 1 white.
   */
  public final void selectConfig(int index, int color) {
    // Set to 1 when a different challenger's settings were loaded, so the full updateControls runs
    // instead of just toggling the buttons.
    int switched = 0;
    int previousIndex = this.selectedIndex;

    if (index == -1) {
      // With type 3 in new-game mode the local user can't be picked from a box; the black box is
      // put back on the selected challenger and nothing else changes.
      if ((this.newGameMode) && (this.current.gameType == 3)) {
        if (!this.configList.isEmpty())
          this.blackBox.setSelectedIndex(this.selectedIndex + 1);
        return;
      }
      if (color == this.current.playerOrder) return;

      // Choosing the local user in the box of a colour makes that colour playerOrder; color then
      // becomes the opposite colour so the challenger is placed in the other box below.
      this.current.playerOrder = color;
      color = RankUtil.opponentOf(color);
    } else {
      // Nothing to do when the same challenger is picked again in the box it already occupies.
      if ((index == this.selectedIndex) && (this.current.playerOrder == RankUtil.opponentOf(color))) {
        return;
      }

      if ((this.newGameMode) && (this.current.gameType == 3) && (!this.settingsPanel.validateInput())) {
        return;
      }
      // Example: picking configList entry 2 in the white box (combo index 3, color 1) loads entry
      // 2 and its baseline, sets playerOrder to RankUtil.opponentOf(1), and then shows index 3 in
      // the white box and 0 in the black box.
      this.selectedIndex = index;
      this.current = ((GameSettings) this.configList.get(this.selectedIndex));
      this.savedSettings = ((GameSettings) this.configCopies.get(this.selectedIndex));
      this.settingsPanel.setSettings(this.current);
      this.current.playerOrder = RankUtil.opponentOf(color);
      switched = 1;
    }

    // Without updating set, these setSelectedIndex calls would re-enter selectConfig through the
    // box listeners.
    this.updating = true;
    if (color == 0) {
      this.blackBox.setSelectedIndex(this.selectedIndex + 1);
      this.whiteBox.setSelectedIndex(0);
    }
    else {
      this.blackBox.setSelectedIndex(0);
      this.whiteBox.setSelectedIndex(this.selectedIndex + 1);
    }
    this.updating = false;
    repaintStones();

    if (switched != 0)
      updateControls();
    else {
      this.blackButton.setEnabled((color == 0) && (this.selectedIndex >= 0));
      this.whiteButton.setEnabled((color == 1) && (this.selectedIndex >= 0));
    }

    // The baseline changes only when another challenger was loaded, so highlights are recomputed
    // only then.
    if (previousIndex != this.selectedIndex) {
      updateBackgrounds();
    }
    updateControls();
  }


  public final void actionPerformed(ActionEvent e) {
    Object source;
    if ((source = e.getSource()) == this.closeButton) {
      cancel();
    } else if ((source == this.whiteButton) || (source == this.blackButton))
    {
      // Both colour buttons do the same thing: they pass the selected challenger's name to
      // owner.requestUser.
      this.owner.requestUser(this.current.player.name);
    } else {
      if (source == this.helpButton) {
        bV.showHelp("newGameWin.html");
        return;
      }
      if (source == this.okButton) {
        submit();
        return;
      }
      if (source == this.declineButton)
        ((Game) this.gameSession).sendDecline(this.current.player.name, this.defaults);
    }
  }

  private void submit() {
    // If validation fails, nothing changes except the rule rows being reset by resetAll at the
    // end.
    if (this.settingsPanel.validateInput()) {
      this.savedSettings = new GameSettings(this.current);
      String name;
      if ((name = this.nameField.getText()).length() > 80) {
        new ErrorDialog(Messages.formatInt(469, 80)); return;
      }
      if (this.state != 0) {
        // The new baseline replaces the copy at the first configList entry equal to current, so
        // the highlights clear for that challenger.
        for (int i = 0; i < this.configList.size(); i++) {
          if (this.current.equals(this.configList.get(i))) {
            this.configCopies.set(i, this.savedSettings);
            break;
          }
        }
      } else {
        // In state 0 the territory choice and game type are saved to Settings and become defaults,
        // which copyConfig uses for later challengers' baselines.
        this.current.scoreTerritory = this.defaultCheck.isSelected();
        this.savedSettings.scoreTerritory = this.current.scoreTerritory;
        this.defaults = this.savedSettings;
        Settings.setBoolean(",-IB_Nk8", this.current.scoreTerritory);
        Settings.setInt(".v\\ljw,T", this.current.gameType);
      }

      updateBackgrounds();
      // The path after validation: state 0 creates the game and moves to state 1. Type 3 in
      // new-game mode opens a selection dialog over configList and keeps the state. Any other case
      // proposes current and moves to state 5.
      if (this.state == 0) {
        this.nameField.setEditable(false);
        this.defaultCheck.setEnabled(false);
        this.state = 1;
        this.owner.storeSettings(this.current, name);
        setTitle(Messages.getString(541));
        this.statusLabel.setText(Messages.getString(557));
        this.statusLabel.setBlinking(false);
        // Once the game exists, type 0 leaves the type box unless it is the type in use.
        if (this.current.gameType != 0) {
          setGameTypeEnabled(0, false);
        }
        this.creator.createGame(this.current, name, this.gameListener);
      } else if ((this.newGameMode) && (this.current.gameType == 3)) {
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

  private void handleConfigUpdate(GameSettings settings) {
    // An update is ignored entirely when owner.isInList(1, ...) holds for the sender's name.
    if (this.owner.isInList(1, settings.player.name)) {
      return;
    }
    // While our own proposal is pending in state 5, settings matching current are sent back
    // through propose, and the switch below is skipped.
    if ((settings.sameSettingsAs(this.current)) && (this.state == 5)) {
      ((Game) this.gameSession).propose(settings);
    }
    else
    {
      // States 1, 2 and 3 move to 4 with a title naming the sender and a blinking status. In state
      // 4 only the bell sounds, and type 3 also raises the window. In state 5 a settings object
      // equal to current is adopted as the new current.
      switch (this.state) {
      case 1:
      case 3:
        this.state = 4;
        setTitle(Messages.formatObject(542, settings.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(287));
        toFront();
        Messages.playBell();
        this.statusLabel.setBlinking(true);
        break;
      case 2:
        this.state = 4;
        setTitle(Messages.formatObject(544, settings.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(287));
        toFront();
        this.statusLabel.setBlinking(true);
        break;
      case 4:
        Messages.playBell();
        if (this.current.gameType == 3)
          toFront();
        break;
      case 5:
        Messages.playBell();
        if (!settings.equals(this.current))
          break;
        this.state = 4;
        setTitle(Messages.formatObject(542, settings.player.getDisplayName()));
        this.statusLabel.setText(Messages.getString(287));
        toFront();
        this.statusLabel.setBlinking(true);
        this.current = settings;
        this.settingsPanel.setSettings(this.current);
        repaintStones();
        updateControls();
        updateBackgrounds();
        // This path returns before the list merge below, so configList keeps its existing entry.
        return;
      default:
        throw new RuntimeException("Weird state " + this.state);
      }
      this.settingsPanel.resetAll();
    }

    // An update equal to a known entry replaces it in place. An unknown one is appended to both
    // lists and both boxes with a fresh baseline from copyConfig.
    for (int i = 0; i < this.configList.size(); i++) {
      if (settings.equals(this.configList.get(i))) {
        this.configList.set(i, settings);
        repaintStones();
        return;
      }
    }
    this.configList.add(settings);
    this.configCopies.add(copyConfig(settings));
    this.updating = true;
    this.blackBox.addItem(settings.player);
    this.whiteBox.addItem(settings.player);
    this.updating = false;

    // The first challenger to arrive becomes the selection; its baseline is the copy just
    // appended.
    if (this.selectedIndex == -1) {
      this.selectedIndex = 0;
      this.current = settings;
      this.savedSettings = ((GameSettings) this.configCopies.get(this.configCopies.size() - 1));
      repaintStones();
      updateControls();
      this.settingsPanel.setSettings(this.current);
      updateBackgrounds();
    }
  }

  private void updateControls() {
    this.updating = true;
    // playerOrder 0 puts the local user (index 0) in the black box and the challenger in the white
    // box, and playerOrder 1 does the reverse. Only the button beside the challenger's box can be
    // enabled, and only when a challenger is selected.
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
      (this.current.gameType >= 5)) {
      // Types 5 and up are lowered to 4 when the user lacks extended types or the creating room
      // restricts types.
      this.current.gameType = 4;
    }
    // Type 3 becomes fixed once the dialog has left state 0.
    boolean typeLocked = (this.current.gameType == 3) && (this.state != 0);

    // Only types 0, 2, 3, 4 and 5 are switched here, so types 1 and 6 never appear in the box.
    // selectGameType must come after these calls because box positions depend on the flags.
    setGameTypeEnabled(0, (this.state == 0) || (this.current.gameType == 0));
    setGameTypeEnabled(2, !typeLocked);
    setGameTypeEnabled(3, (typeLocked) || (this.state == 0));
    setGameTypeEnabled(4, (!typeLocked) && (!this.current.isPrivate));
    setGameTypeEnabled(5, (	
      (!typeLocked) && (this.owner.getSelf().hasExtendedTypes()) && (!this.current.isPrivate) &&
      ((this.creator == null) || (this.creator.allowsExtendedTypes())) && 
      ((this.current.player == null) || (this.current.player.hasExtendedTypes()))));

    selectGameType(this.current.gameType);
    // The type can't be changed while waiting in states 1, 3 or 5, nor, outside state 0, once type
    // 3 is in use. The renderer's opacity follows this so a locked box looks inactive.
    boolean typeEditable = (this.state != 5) && (this.state != 1) && (this.state != 3) && 
      ((this.state == 0) || (this.current.gameType != 3));

    this.gameTypeBox.setEnabled(typeEditable);
    ListCellRenderer renderer;
    if ((renderer = this.gameTypeBox.getRenderer()) instanceof JComponent) {
      ((JComponent) renderer).setOpaque(typeEditable);
    }
    this.privateCheck.setSelected(this.current.isPrivate);
    // Privacy can be toggled only for types 0 to 2 in new-game mode.
    this.privateCheck.setEnabled((this.newGameMode) && (typeEditable) && (this.current.gameType <= 2));

    boolean awaitingAnswer = (this.state == 5) || (this.state == 1) || (this.state == 3);
    // The player boxes need at least one challenger and no pending answer. With a locked type 3
    // only the black box stays usable, and only in new-game mode.
    boolean playersEditable = (!this.configList.isEmpty()) && (!awaitingAnswer) && ((!typeLocked) || (this.newGameMode));
    this.whiteBox.setEnabled((playersEditable) && (!typeLocked));
    this.blackBox.setEnabled(playersEditable);
    this.okButton.setEnabled(!awaitingAnswer);
    if (this.newGameMode)
      this.declineButton.setEnabled(this.configList.size() > 0);
    this.updating = false;
  }

  private void removeConfig(String name) {
    // The local user's own departure is not handled here.
    if (this.owner.getSelf().equals(name))
      return;
    for (int i = 0; i < this.configList.size(); i++) {
      if (((GameSettings) this.configList.get(i)).player.equals(name)) {
        this.configList.remove(i);
        this.configCopies.remove(i);
        this.updating = true;
        // configList index i is combo index i + 1 in both boxes.
        this.blackBox.removeItemAt(i + 1);
        this.whiteBox.removeItemAt(i + 1);
        this.updating = false;

        // With no challengers left the dialog returns to the defaults in state 3. Removing the
        // selected challenger selects entry 0 and moves to state 4. Removing an earlier entry
        // shifts selectedIndex down by one to keep it pointing at the same challenger.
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

  public final void setGameSession(Game game) {
    // The old session is always detached, but the new one is attached only if the dialog is still
    // displayable.
    this.gameSession.removeListener(this.gameListener);
    if (isDisplayable()) {
      this.gameSession = game;
      game.addListener(this.gameListener);

      // Replays a close that cancel couldn't perform against the previous session.
      if (this.pendingClose)
        cancel();
    }
  }

  private void leaveGame() {
    dispose();
    // A session with key 4 is also left through Game.leave before the message is shown.
    if (this.gameSession.key == 4) {
      ((Game) this.gameSession).leave();
    }
    ComponentFactory.createMessage(Messages.getString(224), 7, this.parentComponent);
  }

  /**
   * Reads savedSettings without a null check, so every caller sets a baseline first. Any control
   * whose value differs from the baseline gets the highlight colour.
   */
  private void updateBackgrounds() {
    Color normal = getHighlightColor(false);
    Color highlight = getHighlightColor(true);

    boolean orderChanged = this.current.playerOrder != this.savedSettings.playerOrder;

    this.blackBox.setBackground(orderChanged ? highlight : normal);
    this.whiteBox.setBackground(orderChanged ? highlight : normal);

    this.gameTypeBox.setBackground(this.savedSettings.gameType == this.current.gameType ? 
      normal : highlight);

    this.privateCheck.setBackground(this.savedSettings.isPrivate == this.current.isPrivate ? 
      normal : highlight);

    this.settingsPanel.markChangedRows();
  }

  public final void toFront()
  {
    // Focus moves to the name field only when the window isn't already active, so focus inside an
    // active window isn't taken away.
    if (!this.windowActive) this.nameField.requestFocus();
    super.toFront();
  }

  private void setGameTypeEnabled(int type, boolean enabled) {
    // Example: with types 0, 2 and 4 enabled, enabling type 3 counts the two enabled types below
    // it and inserts its label at position 2. The label text is Messages.getString(210 + type).
    // The flag is updated only after the box, so the count sees the old flags.
    if (enabled != this.gameTypeEnabled[type]) {
      int position = 0;
      for (int j = 0; j < type; j++) {
        if (this.gameTypeEnabled[j]) {
          position++;
        }
      }
      if (enabled) {
        this.gameTypeBox.insertItemAt(Messages.getString(210 + type), position);
      } else {
        this.gameTypeBox.removeItemAt(position);
      }
      this.gameTypeEnabled[type] = enabled;
    }
  }

  private void selectGameType(int type) {
    // Example: with type 5 disabled and type 4 enabled, a request for 5 selects 4. The step limit
    // stops the loop with an exception when every flag is false.
    int steps = 0;
    // Step back, wrapping around, to the nearest enabled game type
    while (!this.gameTypeEnabled[type]) {
      if (--type < 0) type = this.gameTypeEnabled.length - 1;
      if (++steps > this.gameTypeEnabled.length + 2) throw new RuntimeException("No game types enabled!");
    }
    int position = 0;
    for (int k = 0; k < type; k++) {
      if (this.gameTypeEnabled[k]) position++;

    }
    this.gameTypeBox.setSelectedIndex(position);
  }

  private void runGameTypeChange() {
    int type;
    // Types above 2 clear and disable the private box. This listener has no updating guard, so
    // programmatic selections from selectGameType also update current.gameType.
    if ((type = selectedGameType()) > 2) {
      this.privateCheck.setSelected(false);
      this.privateCheck.setEnabled(false);
    } else {
      this.privateCheck.setEnabled(true);
    }
    this.current.gameType = type;
    // In state 0 a type change resets rule rows 2 and 3, whose editability depends on the type
    // being 0.
    if (this.state == 0) {
      this.settingsPanel.resetRestrictedFields();
    }
  }

  private int selectedGameType() {
    int position = this.gameTypeBox.getSelectedIndex();
    int type;
    // Map the combo box position back to the game type, skipping disabled types
    for (type = 0; !this.gameTypeEnabled[type] || --position >= 0; type++) {
    }
    return type;
  }

  private GameSettings copyConfig(GameSettings settings)
  {
    // The baseline starts from defaults for the challenger's player rather than from the received
    // values.
    GameSettings copy = new GameSettings(this.defaults, settings.player);
    int ownRank = this.owner.getSelf().rank();
    int opponentRank = copy.player.rank();
    int order;
    // Type 3 fixes the order: 1 in new-game mode, 0 otherwise. When both ranks are at least 1 and
    // differ, the order is 1 if the own rank is higher (own 5 and opponent 3 gives 1). Otherwise
    // the received playerOrder is kept.
    if (settings.gameType == 3) {
      order = this.newGameMode ? 1 : 0;
    } else if ((ownRank >= 1) && (opponentRank >= 1) && (ownRank != opponentRank))
      order = ownRank > opponentRank ? 1 : 0;
    else {
      order = settings.playerOrder;
    }
    copy.playerOrder = order;
    // Order 1 passes (own rank, opponent rank) to applyRanks, and order 0 swaps them.
    copy.applyRanks(order == 1 ? ownRank : opponentRank, order == 1 ? opponentRank : ownRank);
    return copy;
  }

  /**
   * Under type 0, or with no challenger, the stones are fixed at 1 and 0. Otherwise they take
   * playerOrder and its opposite.
   */
  private void repaintStones() {
    int blackStoneColor;
    int whiteStoneColor;
    if ((this.current.gameType == 0) || (this.configList.isEmpty())) {
      blackStoneColor = 1;
      whiteStoneColor = 0;
    } else {
      blackStoneColor = this.current.playerOrder;
      whiteStoneColor = RankUtil.opponentOf(this.current.playerOrder);
    }

    // A label is repainted only when setColor returns true.
    if (this.blackStone.setColor(blackStoneColor))
      this.blackStoneLabel.repaint();
    if (this.whiteStone.setColor(whiteStoneColor))
      this.whiteStoneLabel.repaint();
  }

  private void handleEvent(CacheKey event)
  {
    // Event indices handled: 12 merges incoming settings; 25 switches the session; 15, 14 and 9
    // detach and close; 5, 6 and 7 show a message; 64 leaves; 65 only logs; 30 forces type 4; 23
    // removes a player's entry. Any other index is ignored.
    switch (event.index) {
    case 12:
      handleConfigUpdate((GameSettings) event.extra);
      return;
    case 25:
      setGameSession((Game) event.owner);
      return;
    case 15:
      this.gameSession.removeListener(this.gameListener);
      dispose();
      // After closing, a warning dialog appears when getSeat() returns 2, unless the dialog is in
      // state 2.
      if ((((Game) this.gameSession).getSeat() == 2) && (this.state != 2)) {
        new MessageDialog3(Messages.getString(561), Messages.getString(452), JOptionPane.WARNING_MESSAGE, this.parentComponent);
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
      ComponentFactory.showMessage(event, this.parentComponent);
      return;
    case 64:
      leaveGame();
      return;
    case 65:
      System.err.println("??? Can't create the game?");
      return;
    case 30:
      // Forces type 4 into the selection, highlights the type box and uses the event's extra
      // string as its tooltip.
      selectGameType(4);
      this.gameTypeBox.setBackground(getHighlightColor(true));
      this.gameTypeBox.setToolTipText((String)event.extra);
      return;
    case 23:
      removeConfig(((Player) event.extra).name);
    }
  }

  private Color getHighlightColor(boolean highlighted) {
    // The highlight colour comes from the custom UIManager key and the normal colour from the
    // combo box default, so both follow the installed look and feel.
    return UIManager.getColor(highlighted ? "org.igoweb.highlightBg" : "ComboBox.background");
  }

  /**
   * Edits the rules of current in nine rows; the enclosing dialog's state and game type decide
   * which rows can be edited or shown. Changes to rows 4 to 8 are coalesced through ColorFlipper
   * into one updateTitle, whose title blinks on blinkTimer.
   */
  final class SettingsPanel extends RulesEditorBase
    implements ActionListener
  {
    private Timer blinkTimer;

    public SettingsPanel(GameSettings settings)
    {
      super(settings, true);
      this.blinkTimer = new Timer(500, this);
      setOptions(true, true);
      ColorFlipper flipper = new ColorFlipper();
      addRowListener(4, flipper);
      addRowListener(5, flipper);
      addRowListener(6, flipper);
      addRowListener(7, flipper);
      addRowListener(8, flipper);
    }

    public final boolean isRowEditable(int row)
    {
      switch (row) {
      case 0:
      case 4:
        // Rows 0 and 4 use the same test as typeEditable in updateControls.
        return (GameSettingsDialog.this.state != 5) && (GameSettingsDialog.this.state != 1) && (GameSettingsDialog.this.state != 3) && ((GameSettingsDialog.this.current.gameType != 3) || (GameSettingsDialog.this.state == 0));
      case 2:
      case 3:
        // Rows 2 and 3 are editable in states 4 and 2, and in state 0 only with type 0.
        return (GameSettingsDialog.this.state == 4) || (GameSettingsDialog.this.state == 2) || ((GameSettingsDialog.this.state == 0) && (GameSettingsDialog.this.current.gameType == 0));
      }

      // Every other row also needs the base editor's consent, excludes the waiting states, and
      // locks under type 3 outside state 0.
      return ((GameSettingsDialog.this.state == 0) || (GameSettingsDialog.this.state == 4) || (GameSettingsDialog.this.state == 2)) && (super.isRowEditable(row)) && ((GameSettingsDialog.this.current.gameType != 3) || (GameSettingsDialog.this.state == 0));
    }

    public final boolean isRowShown(int row)
    {
      switch (row) {
      case 2:
      case 3:
        // Rows 2 and 3 stay hidden during setup (states 0 and 1) unless the type is 0.
        return (GameSettingsDialog.this.state >= 2) || (GameSettingsDialog.this.current.gameType == 0);
      }

      return super.isRowShown(row);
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

    public final void markChangedRows() {
      // With no baseline yet, the rows are left unmarked; otherwise each of the nine rows is
      // compared with savedSettings.
      if (GameSettingsDialog.this.savedSettings != null) {
        Rules rules;

        markChanged(0, GameSettingsDialog.this.savedSettings.ruleSet != (rules = this.rules).ruleSet);
        markChanged(1, GameSettingsDialog.this.savedSettings.size != rules.size);
        markChanged(2, GameSettingsDialog.this.savedSettings.handicap != rules.handicap);
        markChanged(3, GameSettingsDialog.this.savedSettings.komi != rules.komi);
        markChanged(4, GameSettingsDialog.this.savedSettings.timeSystem != rules.timeSystem);
        markChanged(5, GameSettingsDialog.this.savedSettings.getMainTime() != rules.getMainTime());
        markChanged(6, GameSettingsDialog.this.savedSettings.getByoYomiTime() != rules.getByoYomiTime());
        markChanged(7, GameSettingsDialog.this.savedSettings.getByoYomiPeriods() != rules.getByoYomiPeriods());
        markChanged(8, GameSettingsDialog.this.savedSettings.getByoYomiStones() != rules.getByoYomiStones());
      }
    }

    public final void resetAll()
    {
      // Resets all nine rows, matching getFieldCount, and then refreshes the title.
      for (int i = 0; i < 9; i++) resetRow(i);
      updateTitle();
    }

    private void updateTitle() {
      if (!isReady(false)) return;
      long totalTime;
      // Pick the title by comparing the total time with the board area
      int messageId = ((totalTime = GameSettingsDialog.this.current.getTotalTime()) * 19 * 19 > 450 * GameSettingsDialog.this.current.size * GameSettingsDialog.this.current.size) ? (totalTime * 19 * 19 > 900 * GameSettingsDialog.this.current.size * GameSettingsDialog.this.current.size) ? 96 : 441 : 285;
      String title = Messages.getString(messageId);
      boolean blink = false;
      Font font = getFont();
      if (messageId != 96) {
        font = font.deriveFont(Font.BOLD);
        // Any title other than 96 is bold, and it blinks in states 4 and 2.
        blink = (GameSettingsDialog.this.state == 4) || (GameSettingsDialog.this.state == 2);
      }
      // blinkTimer is null after removeNotify, and the border is updated only when the text or the
      // blink mode actually changes.
      if ((this.blinkTimer != null) && ((!title.equals(this.titleBorder.getTitle())) || (blink != this.blinkTimer.isRunning())))
      {
        this.titleBorder.setTitle(title);
        if (blink) {
          if (!this.blinkTimer.isRunning()) {
            this.titleBorder.setTitleFont(font);
            this.blinkTimer.start();
          }
        } else {
          this.titleBorder.setTitle(Messages.getString(messageId));
          this.titleBorder.setTitleColor(getForeground());
          this.titleBorder.setTitleFont(font);
          this.blinkTimer.stop();
        }

        repaint();
      }
    }

    public final void removeNotify() {
      // Stopping and dropping the timer when the panel leaves its hierarchy ends the blinking, and
      // later updateTitle calls do nothing because they check for null.
      if (this.blinkTimer != null) {
        this.blinkTimer.stop();
        this.blinkTimer = null;
      }
      super.removeNotify();
    }

    public final void actionPerformed(ActionEvent e) {
      Color foreground = getForeground();
      // Each timer tick, every 500 ms, swaps the title colour between the foreground and
      // background colours, which produces the blink.
      this.titleBorder.setTitleColor(this.titleBorder.getTitleColor().equals(foreground) ? getBackground() : foreground);

      repaint();
    }

    final class ColorFlipper implements ActionListener, Runnable {
      private ColorFlipper() {
      }
      private boolean pending = false;

      public final void actionPerformed(ActionEvent e) {
        // pending collapses a burst of row changes into one queued updateTitle per pass of the
        // event queue.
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
