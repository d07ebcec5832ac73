/*
 * Edits a list of player names through a sorted list, a text field, add and remove buttons, and a
 * context menu that requests a user's profile. The add and remove actions do not change the list
 * themselves. They clear the field and send an event, type 0 for add and 1 for remove, to the
 * registered listener. The list changes only when insertWord, deleteWord, setWords or clearAll is
 * called. updateButtons runs on every text change and list update; it enables add only for a valid
 * name not yet listed, and remove only for a listed one.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class WordListPanel extends JPanel {
    private final ListModel2 wordSet = new ListModel2();
    private Listener listener = null;

    private final JButton addButton = new JButton(Messages.getString(303));
    private final JButton removeButton = new JButton(Messages.getString(483));
    private final JTextField inputField = new JTextField();
    private final JList wordList;
    private final JMenuItem profileItem = new JMenuItem(Messages.getString(553));

    public WordListPanel(final ClientSession clientSession) { this(clientSession, null); }
    public WordListPanel(final ClientSession clientSession, final String namesPhrase) {
        super(new CellGridLayout());

        if (namesPhrase != null) {
            add("xSpan=2", new WrappedTextArea(namesPhrase, 10));
        }


        final DefaultListCellRenderer wordRenderer = new DefaultListCellRenderer();
        wordRenderer.setMinimumSize(new Dimension(
            5 * UIManager.getInt("org.igoweb.fontH"),
            UIManager.getInt("org.igoweb.fontH")
        ));
        final ListPane listPane = new ListPane(wordRenderer, 3, listener, wordSet);
        wordList = listPane.list;
        add("x=0,xSpan=2,yGrow=t", listPane);
        wordList.addListSelectionListener(new ListSelectionListener() {
            public final void valueChanged(final ListSelectionEvent ev) {
                // Selecting a name copies it into the field, and the document listener then
                // updates the buttons.
                final String word = (String) wordList.getSelectedValue();
                if (word != null) {
                    inputField.setText(word);
                }
            }
        });
        add("x=0,yGrow=f", inputField);

        final ActionListener addAction = new ActionListener() {
            public final void actionPerformed(final ActionEvent ev) {
                addWord(inputField.getText().trim());
            }
        };

        addButton.addActionListener(addAction);
        addButton.setEnabled(false);
        // Pressing Enter in the field runs the same action as the add button. addWord checks the
        // name again, so Enter cannot add a name while the button is disabled.
        inputField.addActionListener(addAction);
        add("x=0,xSpan=1,xGrow=t", addButton);


        removeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent ev) {
                removeWord(inputField.getText().trim());
            }
        });
        removeButton.setEnabled(false);
        add(removeButton);
        final ContextMenu contextMenu = new ContextMenu() {
            public final void showAt(final Component component, final int x, final int y, final Object target) {
                // The profile item is enabled only when the menu was opened with a target.
                profileItem.setEnabled(target != null);
                super.showAt(component, x, y, target);
            }
        };
        listPane.setPopupHandler(contextMenu);
        contextMenu.add(profileItem);
        profileItem.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent ev) {
                clientSession.requestUser((String) contextMenu.target);
            }
        });

        inputField.getDocument().addDocumentListener(new DocumentListener() {
            public final void changedUpdate(DocumentEvent ev) { updateButtons(); }
            public final void insertUpdate(DocumentEvent ev) { updateButtons(); }
            public final void removeUpdate(DocumentEvent ev) { updateButtons(); }
        });
    }


    private void updateButtons() {
        final String name = inputField.getText().trim();
        boolean existingName = false;
        boolean validName = Player.isValidName(name);
        if (validName) {
            // Names are compared in normalized form, so spellings that normalize alike count as
            // already listed.
            existingName = wordSet.contains(Player.normalize(name));
        }
        addButton.setEnabled(validName && !existingName);
        removeButton.setEnabled(validName && existingName);
    }


    public final void addWord(final String word) {
        // The checks from updateButtons are repeated here because this method can also be reached
        // through Enter or by direct calls.
        if (Player.isValidName(word) && !wordSet.contains(Player.normalize(word)))
            fireEvent(0, word);
    }


    public final void removeWord(final String word) {
        if (Player.isValidName(word) && wordSet.contains(Player.normalize(word)))
            fireEvent(1, word);
    }


    /**
     * Insert a new word into the list
     **/
    public final void insertWord(String word) {
        // Words are stored normalized, and the list is sorted again after each change.
        word = Player.normalize(word);
        wordSet.add(word);
        wordSet.sort();
        updateButtons();
    }


    /**
     * Delete all words
     **/
    public final void clearAll() {
        wordList.clearSelection();
        wordSet.clear();
        updateButtons();
    }


    /**
     * Replace the list of words
     **/
    public final void setWords(final Collection words) {
        wordSet.clear();
        // A null collection leaves the list empty and only refreshes the buttons.
        if (words == null) { updateButtons(); return; }
        for (Iterator i = words.iterator(); i.hasNext(); ) {
            wordSet.add(Player.normalize((String) i.next()));
        }
        wordSet.sort();
        updateButtons();
    }


    /**
     * Remove a word from the list
     **/
    public final void deleteWord(final String pName) {
        String name = Player.normalize(pName);
        // A word that is currently selected is deselected before it is removed.
        if (name.equals(wordList.getSelectedValue())) {
            wordList.clearSelection();
        }
        wordSet.remove(name);
        wordSet.sort();
        updateButtons();
    }


    /**
     * Add a callback to handle user input
     **/
    public final void setListener(final Listener listener) {
        // Listeners build up: each call combines the new one with any already set instead of
        // replacing it.
        this.listener = CompositeListener.combine(this.listener, listener);
    }



    public final void fireEvent(final int eventType, final Object eventData) {
        // The field is cleared before the event is sent, even when no listener is set.
        inputField.setText("");
        if (listener != null) {
            listener.onEvent(new CacheKey(this, eventType, eventData));
        }
    }
}
