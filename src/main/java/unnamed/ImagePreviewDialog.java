/*
 * Shows a scaled avatar for confirmation before upload: the bytes are decoded into a fixed 141 by
 * 200 ImagePanel below an explanatory text. The first button closes the dialog and sends all the
 * bytes under the user's own name through the session; the second only closes it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ImagePreviewDialog extends FramePanel {	
	public ImagePreviewDialog(AppFrame owner, final ClientSession context, 
			final byte[] avatar) {
		super(Messages.getString(673), owner);		
		content.setLayout(new BorderLayout());		
		content.add(
			"North", new WrappedTextArea(
				Messages.formatArgs(675, new Object[] {
					new Integer(141),
					new Integer(200),
					new Integer(7)
				}),
				50));
		content.add(
			new ImagePanel(
				getToolkit().createImage(avatar), 
				141, 
				200));
		
		addButton(
			Messages.getString(16), new ActionListener() {
				private final ClientSession sender;
				private final byte[] data;
				private final ImagePreviewDialog dialog;
				{
					dialog = ImagePreviewDialog.this;
					sender = context;
					data = avatar;
				}
				
				// Disposes first, then sends data.length bytes, the whole encoded array.
				public final void actionPerformed(ActionEvent e) {
					dialog.dispose();
					sender.sendBytes(
					        sender.getSelf().name, 
					        data, 
					        data.length);
				}
			});
		addButton(
			Messages.getString(8), new ActionListener() {
				private final ImagePreviewDialog dialog;
				{
					dialog = ImagePreviewDialog.this;
				}
				
				public final void actionPerformed(ActionEvent e) {
					dialog.dispose();
				}
			});
		pack();

		setVisible(true);
	}
}
