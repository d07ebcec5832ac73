package unnamed;

/** A BaseWriter with word wrapping. */
public final class WordWrapWriter extends BaseWriter
{
	/** Last style. */
	public int lastStyle = -2;


	// Session
	private final ClientSession session;


	/** Create an attached writer */
	public WordWrapWriter(ClientSession s)
	  {super(s, 100); session = s;}


	/** Reset the writer. */
	public final void reset() {lastStyle = -2;  super.clear();}


	/** Write a line. */
	public final void writeLine(String line, int style)
	  {writeWrapped(line, 0, style);}


	/** Write the text line by line, skipping lines whose command key is listed. */
	public final void writeWrapped(String line, int indent, int style) {

		// Non-null only while the style differs from lastStyle; it is sent once, before the first
		// line that is written. After reset, lastStyle -2 forces it.
		String changeStyle = null;

		// Prepare style command
		if (style != lastStyle)
		  changeStyle = Messages.formatInt(106, style) +
		  "\n";

		StringBuffer word = new StringBuffer();
		char         c;
		int   lineStart;
		int  lineLength = line.length();
		int   spacePos;
		String commandKey;
		int   li = 0;

		while (li < lineLength) {

			// Read up to the next newline; the text before the first space is the key
			lineStart = li;
			word      .setLength(0);
			spacePos = -1;
			while (li < lineLength && ((c = line.charAt(li)) != '\n'))
			  {word.append(c); if ((spacePos == -1) && (c == ' ')) spacePos=li-lineStart;   li++;}
			if (spacePos >= 0)
			  commandKey = word.substring(0, spacePos);
			else commandKey = "*";

			// Keep the newlines unless the key is listed.
			while (li < lineLength && line.charAt(li) == '\n') {
				// All consecutive newlines are consumed here, so blank lines stay with the line
				// before them.
				if (!session.isInList(1, commandKey))
				  word.append('\n');
				li++;
			}

			// Write the line, changing the style first if needed
			if (!session.isInList(1, commandKey)) {
				// A line whose key is in list 1 is skipped together with its newlines and does not
				// use up the style change.
				if (changeStyle != null)
				   {appendStyled(changeStyle, 1, false);
				    lastStyle = style;
				    changeStyle = null;}
				appendStyled(word.toString(), indent, false);
			}
		}
	}
}
