package unnamed;

import java.util.HashMap;

/**
 * Escapes strings for display as HTML, turning line breaks into br tags.
 *
 * <P>This class has no public constructors; all methods are static.
 */
public final class HtmlEscaper {
    /**
     * Maps HTML entity names to the characters they stand for.
     */
    private static final HashMap entities = new HashMap();
    static {
	entities.put("&amp;",		new Character('&'));
	entities.put("&nbsp;",		new Character(' '));
	entities.put("&lt;",		new Character('<'));
	entities.put("&quot;",		new Character('"'));
	entities.put("&gt;",		new Character('>'));

	entities.put("&mdash;",		new Character('-'));
	entities.put("&agrave;",	new Character('\u00E0'));
	entities.put("&eacute;",	new Character('\u00E9'));
	entities.put("&egrave;",	new Character('\u00E8'));
	entities.put("&iacute;",	new Character('\u00ED'));
	entities.put("&scaron;",	new Character('\u0161')); }

    /** Utility class--cannot construct */
    private HtmlEscaper() { }

    /**
     * Escapes internal occurrences of EOL with &lt;br/&gt; (or &lt;br&gt;)
     * tags and some special characters (such as troublesome HTML manipulation
     * characters) as entity sequences.  Returns the input unchanged if
     * nothing had to be escaped and no html wrapping was asked for.
     */
    public static final String escape(String in, boolean xhtml, boolean forcedString) {
        // Prepare output; add <html> tag for forced strings
        StringBuffer result = new StringBuffer();
        if (forcedString)
            result.append("<html>");

      // The break text is never "\n", so every newline counts as a change.
      boolean changed = escapeInto(in, result, xhtml ? "<br/>" : "<br>");

	// Add an </html> tag for forced strings
        if (forcedString)
            result.append("</html>");

      // Unchanged input comes back as the same String instance. Example: "a<b\n" with xhtml
      // set gives "a&lt;b<br/>".
      if (changed || forcedString)
        return result.toString();
      else
        return in; }

  /** Escape the string, appending it to the specified string
     * buffer.  It returns true if any changes were made, and false if
     * the string was unchanged. */
  private static boolean escapeInto(String in, StringBuffer out, String lineBreak) {
      boolean changed = false;
    boolean breakIsNewline = lineBreak.equals("\n");
	// Escape each of five troublesome characters
      int len = in.length();
        for (int i = 0; i < len; i++) {
            // Escape five HTML tokens that might possibly mess up formatting
        char c = in.charAt(i);
	    // Only &, <, >, " and newline are rewritten; every other character is copied as is.
	    switch(c) {

	    case '&':
            changed = true;
            out.append("&amp;");
		break;

	    case '<':
            changed = true;
	    out.append("&lt;");
		break;

	    case '>':
            changed = true;
	    out.append("&gt;");
		break;

	    case '\n':
            changed |= !breakIsNewline;
	    out.append(lineBreak);
		break;

	    case '\"':
            changed = true;
	    out.append("&quot;");
		break;

	    default:
	    out.append(c); } }

      return changed; }
    }
