package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class LinkTextPane extends JTextPane
{
    // Underlines valid http:// addresses while the pane is not editable.
    private final class LinkDocument extends DefaultStyledDocument {
        private final LinkTextPane owner = LinkTextPane.this;

        @Override
        public final void insertString(final int offs, final String s, final AttributeSet set) throws BadLocationException {
            if (this.owner.isEditable()) {
                super.insertString(offs, s, set);
                return;
            }
            // Created lazily, only once a valid link is found, then shared by every link in this
            // insert.
            SimpleAttributeSet linkSet = null;
            // Copying the caller's attributes keeps their styling while forcing underline off, so
            // plain runs never inherit an underline.
            final SimpleAttributeSet plainSet = (set == null) ? new SimpleAttributeSet() : new SimpleAttributeSet(set);
            StyleConstants.setUnderline(plainSet, false);
            this.getLength();
            int copied = 0;
            int found = 0;
            while ((found = s.indexOf("http://", found)) != -1) {
                if (found != 0 && !Character.isWhitespace(s.charAt(found - 1))) {
                    ++found;
                }
                else {
                    if (found > copied) {
                        super.insertString(offs + copied, s.substring(copied, found), plainSet);
                    }
                    copied = found + 1;
                    // The link runs from found to the next whitespace or to the end of s.
                    while (copied < s.length() && !Character.isWhitespace(s.charAt(copied))) {
                        ++copied;
                    }
                    try {
                        final String link = s.substring(found, copied);
                        // Constructed only to validate the text; a MalformedURLException leaves it
                        // plain.
                        new URL(link);
                        if (linkSet == null) {
                            linkSet = new SimpleAttributeSet(plainSet);
                            StyleConstants.setUnderline(linkSet, true);
                        }
                        super.insertString(offs + found, link, linkSet);
                        found = copied;
                    }
                    catch (MalformedURLException ex) {
                        // Resetting copied to found keeps the rejected text in the next plain run,
                        // and the increment moves the search past it.
                        copied = found++;
                    }
                }
            }
            if (copied < s.length()) {
                super.insertString(offs + copied, s.substring(copied), plainSet);
            }
        }
    }

    public LinkTextPane() {
        if (Messages.getApplet() != null || PlatformServices.isAvailable()) {
            this.setDocument(new LinkDocument());
            this.addMouseListener(new MouseAdapter() {
                private final LinkTextPane owner = LinkTextPane.this;

                public final void mouseClicked(final MouseEvent mouseEvent) {
                    this.owner.openLinkAt(mouseEvent);
                }
            });
        }
    }
    
    public final boolean openLinkAt(final MouseEvent mouseEvent) {
        if (this.isEditable()) {
            return false;
        }
        if (mouseEvent.getClickCount() == 1) {
            final DefaultStyledDocument doc = (DefaultStyledDocument)this.getDocument();
            final int offset = this.viewToModel(mouseEvent.getPoint());
            final Element paragraphElement = doc.getParagraphElement(offset);
            // A click on the first position of a paragraph, or at or past its end, is ignored.
            if (offset <= paragraphElement.getStartOffset() || offset >= paragraphElement.getEndOffset()) {
                return false;
            }
            String text;
            try {
                text = doc.getText(paragraphElement.getStartOffset(), paragraphElement.getEndOffset() - paragraphElement.getStartOffset());
            }
            catch (BadLocationException ex) {
                throw new RuntimeException(ex.toString());
            }
            final int caret;
            int wordStart = caret = offset - paragraphElement.getStartOffset();
            while (wordStart > 0 && !Character.isWhitespace(text.charAt(wordStart - 1))) {
                --wordStart;
            }
            int wordEnd = caret;
            while (wordEnd < text.length() && !Character.isWhitespace(text.charAt(wordEnd))) {
                ++wordEnd;
            }
            // A click exactly at the start or end of a word, as on whitespace, is ignored.
            if (wordStart == caret || wordEnd == caret) {
                return false;
            }
            final String word = text.substring(wordStart, wordEnd);
            if (word.startsWith("http://")) {
                try {
                    // Returns true if showUrl accepts the word, or else if isUrlAllowed accepts it
                    // as a URL; isUrlAllowed is consulted only when showUrl returns false.
                    if (!Messages.showUrl(word, false) && !PlatformServices.isUrlAllowed(new URL(word))) {
                        return false;
                    }
                    return true;
                }
                catch (MalformedURLException ex2) {
                    return false;
                }
            }
        }
        return false;
    }
    
    @Override
    public final void setEditable(final boolean b) {
        // The instanceof check covers panes built without link support, which keep a plain
        // document.
        if (b && this.getDocument() != null && this.getDocument() instanceof LinkDocument) {
            // Passing false to setCharacterAttributes merges, so only the underline is cleared and
            // the other styling remains.
            final SimpleAttributeSet set = new SimpleAttributeSet();
            StyleConstants.setUnderline(set, false);
            ((LinkDocument)this.getDocument()).setCharacterAttributes(0, this.getDocument().getLength(), set, false);
        }
        super.setEditable(b);
    }
}
