/*
 * Shows a message with a score description, a board panel and an OK button, packing and displaying
 * itself in the constructor. The frame's lifetime is tied to the parent's window: closing that
 * window disposes this frame, and once this frame is closed, the listener it added to that window
 * is removed. The window close box and the button both just dispose.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public final class MessageDialog2 extends AppFrame {
	/** The board panel. */
	public final BoardPanel view;
	private final WindowAdapter closeListener;

	public MessageDialog2(BoardController ctlr, Component parent, String msg, float score) {
		super(Messages.getString(171));
		
		// Window of parent
		Window owner = (parent instanceof Window) ? (Window)parent : (Window)((JComponent)parent).getTopLevelAncestor();

		// Layout: Label + score at top, board below, button at bottom
		Container content = this.getContentPane();
		content.setLayout(new CellGridLayout());

		// Score description
		String scoreText;

			// A non-zero score is passed as a sign flag (1 if positive, 0 if negative) and a
			// magnitude; for example, -3.5 gives sign 0 and 3.5. Zero uses a fixed message.
			if (score != 0.0f) {
				int sign = (score > 0.0f) ? 1 : 0;
				float pts = Math.abs(score);
				scoreText = Messages.formatArgs(178, new Object[] {new Integer(sign), new Float(pts)});
			} else {
				scoreText = Messages.getString(170);
			}

		JPanel panel = this.createPanel(new BorderLayout());
		content.add("xGrow=t,yGrow=f", panel);
		panel.add(new JLabel(Messages.formatArgs(186, new Object[] {msg, scoreText }), JLabel.CENTER));

		// board
		content.add("x=0,yGrow=t", view = new BoardPanel(ctlr));
		view.setBoard((BoardController) null);
		// Parent must be a Window or a JComponent, otherwise the cast above throws.
		owner.addWindowListener(closeListener = new WindowAdapter() {
			public final void windowClosed(WindowEvent e) {
				MessageDialog2.this.dispose();
			}
		});
		this.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				MessageDialog2.this.dispose();
			}
			public final void windowClosed(WindowEvent e) {
				// Removing the listener stops the owner from holding this frame after it closes.
				owner.removeWindowListener(closeListener);
			}});

		// button
		JButton button = new JButton(new AbstractAction(Messages.getString(16)) {
			public final void actionPerformed(ActionEvent e) {
				MessageDialog2.this.dispose();
			}});
		content.add("x=0,yGrow=f", button);

		// Show the window
		this.pack();
		this.setVisible(true);
	}

	public final String getBoundsKey() {
		return "1jh2?x0Z/GfP/Lbe";
	}

	public final Dimension getDefaultPreferredSize() {
		Dimension pSize = super.getDefaultPreferredSize();
		// Sets each dimension to at least 30 font heights; with fontH 14, a 300x500 size becomes
		// 420x500.
		int h = 30 * UIManager.getInt("org.igoweb.fontH");
		if (h > pSize.width) pSize.width = h;
		if (h > pSize.height) pSize.height = h;
		return pSize;
	}
}
