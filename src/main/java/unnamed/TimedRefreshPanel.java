/*
 * Shows one server list, chosen by listType, in a side panel that asks the server to refresh it
 * every intervalMs milliseconds. The constructor subscribes the list and registers the view as its
 * listener; apply undoes both, stops the timer and fires action 2, and runs when prevButton is
 * pressed.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/** Panel that displays a server-side list that refreshes on a timer. */
public final class TimedRefreshPanel
extends SidePanel
implements ActionListener {
  private final MatchList matchList;
  private final BoardMenu view;
  private Timer timer;
  private static int intervalMs = 60000;
  
  /**
   * Constructs the panel.
   *
   * @param owner      the owning client session
   * @param listType   the type of the list to show
   */
  public TimedRefreshPanel(ClientSession owner, short listType){
    setLayout(new BorderLayout());
    matchList = owner.getMatchList(listType);
    add("North", buttonPanel);
    buttonPanel.add("xGrow=t", new JLabel(getTitle()));
    buttonPanel.add("xGrow=f", nextButton);
    buttonPanel.add(prevButton);
    prevButton.addActionListener(this);
    matchList.subscribe();
    // List type 0 gives flags 3, any other type gives 6.
    int flags = (listType == 0 ? 1 : 4) | 2;
    view = new BoardMenu(matchList.items, owner, flags);
    matchList.addListener(view);
    add(view);
    timer = new Timer(intervalMs, this);
    timer.start();
  }

  public final String getTitle(){
    // For example, list type 2 uses message 652.
    return Messages.getString(650 + matchList.getListType());
  }
  
  public final void apply(){
    matchList.unsubscribe();
    matchList.removeListener(view);
    timer.stop();
    fireAction(2);
  }
  
  public final void addNotify(){
    super.addNotify();
  }
  
  public final void removeNotify(){
    super.removeNotify();
  }
  
  public final boolean canApply(){
    return false;
  }
  
  /**
   * The button and the timer share this listener, so the source decides whether to close or
   * refresh.
   */
  public final void actionPerformed(ActionEvent e){
    Object source = e.getSource();
    if (source == prevButton){
      apply();
    }else if (source == timer){
      matchList.refresh();
    }
  }
  
  public final short getListType(){
    return matchList.getListType();
  }
}
