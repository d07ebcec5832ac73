package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Stand-in for the start window's local server window (button 689), which this program lacks: it
 * speaks no server protocol and hands back an empty new game, which the start window opens in
 * the editor when this window closes.
 */
public final class ServerFrame extends AppFrame {
    public GameTree document = new GameTree();

    public ServerFrame() {
        super(Messages.getString(689));
        document.root.addProperty(new NodeProperty(0, new Rules()));
        JPanel content = (JPanel) getContentPane();
        content.setLayout(new CellGridLayout());
        content.add("xGrow=t", new WrappedTextArea(Messages.getString(689), 20));
        JButton okButton = new JButton(Messages.getString(16));
        content.add("x=0,xGrow=f", okButton);
        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                dispose();
            }
        });
        pack();
        setVisible(true);
    }
}
