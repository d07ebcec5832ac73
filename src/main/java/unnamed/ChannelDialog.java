/*
 * Shows the session's word list selected by index and keeps it in sync both ways. Edits in the
 * WordListPanel go to the session's addToList or removeFromList. Changes to the session's
 * ObservableSet arrive through listener and forwardEvent into handleEvent, which updates the view.
 * The set listener is attached in addNotify and removed in removeNotify, so the set holds it only
 * while the dialog is displayable.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public final class ChannelDialog extends FramePanel  {
	private int index;
	private ClientSession server;
	private WordListPanel view;
	private final Listener listener = new Listener() {
		public final void onEvent(CacheKey event) {
			ChannelDialog.forwardEvent(ChannelDialog.this, event);
		}
	};
	
	public ChannelDialog(Component parent, ClientSession server, int index) {
		super(Messages.getString(539) + Messages.getString(668 + index), parent);
		this.view = new WordListPanel(server);
		this.server = server;
		this.index = index;
		this.content.setLayout(new BorderLayout());
		this.content.add(this.view);
		JButton closeButton = new JButton(Messages.getString(12));
		this.addButton(closeButton);
		closeButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent event) {
				ChannelDialog.this.dispose();
			}
		});
		this.view.setListener(new Listener() {
			private final ClientSession session = server;
			private final int i = index;
			public final void onEvent(CacheKey event) {
				// event.index 0 means add and 1 means remove, with the word carried in extra; any
				// other index is ignored.
				String word = (String)event.extra;
				switch (event.index) {
					case 0:
						this.session.addToList(this.i, word);
						break;
					case 1:
						this.session.removeFromList(this.i, word);
						break;
				}
			}
		});
	}
	
	private void handleEvent(CacheKey event) {
		String word = (String)event.extra;
		switch (event.index) {
			case 0:
				this.view.insertWord(word);
				break;
			case 1:
				this.view.deleteWord(word);
				break;
		}
	}
	public final java.lang.String getBoundsKey() {
		return "c`Ev)2qza%";
	}
	public final Dimension getDefaultPreferredSize() {
		Dimension pref = super.getDefaultPreferredSize();
		// Keeps the default width but doubles the height.
		pref.height *= 2;
		return pref;
	}
	public final void addNotify() {
		ObservableSet set = this.server.getList(this.index);
		set.addListener(this.listener);
		this.view.setWords(set);
		super.addNotify();
	}
	public final void removeNotify() {
		ObservableSet set = this.server.getList(this.index);
		set.removeListener(this.listener);
		// Clearing pairs with setWords in addNotify, so a re-shown dialog reloads the set's
		// current contents.
		this.view.clearAll();
		super.removeNotify();
	}
	public static final void forwardEvent(ChannelDialog self, CacheKey event) {
		self.handleEvent(event);
	}
}
