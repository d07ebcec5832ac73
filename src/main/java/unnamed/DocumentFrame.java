package unnamed;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *  An AppFrame that holds a BaseWindow.  It manages the title of
 *  the window based on events from the document, and calls requestClose
 *  when the user tries to close the window.
 */
public class DocumentFrame extends AppFrame {
	/** The document currently held. */
	private BaseWindow document;
	/** A Listener for document events and window closing. */
	public final FrameListener listener = new FrameListener();
	/** The resource name of the title format. */
	private final int titleKey;


	/**
	 *  Create a DocumentFrame.
	 *  @param key The resource name of the title format
	 *  @param parent The parent component
	 *  @param doc The document to put in the new window (may be null)
	 */
	public DocumentFrame(int key, Component parent, BaseWindow doc) {
		super(parent);
		titleKey = key;
		// Closing goes through windowClosing to requestClose. The frame disposes only when the
		// document sends event 2.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		if (doc != null)
			setDocument(doc);
		this.addWindowListener(listener);
	}

	/**
	 *  Install a document into the frame.
	 *  @param doc The document to put into the frame
	 */
	public final void setDocument(BaseWindow doc) {
		// A frame holds at most one document; a second call throws even for the same document.
		if (document != null)
			throw new IllegalStateException();
		(document = doc).addListener(listener);
		this.getContentPane().add(doc);
		updateTitle(doc.getTitle());
		this.pack();
		this.setVisible(true);
	}

	/**
	 *  Get the key used for window bounds management.
	 *  @return The key used for appFrame bounds management.
	 */
	public final String getBoundsKey() {
		// Every instance returns the same fixed key.
		return "9MX~JG~b";
	}

	/**
	 *  Set the window title from the title format and the given object.
	 *  @param value The object to format into the title
	 */
	public void updateTitle(Object value) {
		this.setTitle(Messages.formatObject(titleKey, value));
	}

	/**
	 *  The window is about to close.  Pass the request on to the document.
	 */
	public void requestClose() {
		document.promptEndGame();
	}

	public void onClose(BaseWindow doc) {
		this.dispose();
	}

	/**
	 *  Process events from the document and the close action.
	 */
	private final class FrameListener extends WindowAdapter implements Listener {
		public final void onEvent(CacheKey event) {
			switch (event.index) {
				// Event 0 carries the new title object in extra; event 2 goes to onClose.
				case 0 :
					updateTitle(event.extra);
					break;
				case 2 :
					onClose((BaseWindow)event.owner);
					break;
			}
		}
		public final void windowClosing(WindowEvent ev) {
			requestClose();
		}
	}
}
