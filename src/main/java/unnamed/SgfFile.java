/*
 * Reads SGF game records into a GameTree and writes them back out. On load, the constructor opens
 * an SgfReader, which scans the root node for CA to pick the character encoding. parseNodes then
 * tokenizes the stream and recursively builds nodes, turning each property into NodeProperty
 * values through the static code table and applyProperty. Root rules accumulate in the rules
 * field, while legacyCoords, rootPropsSeen and moveSeen steer point parsing, and recoverable
 * problems collect in warnings. Saving removes redundant setup stones, then writes the header and
 * tree using propertyCodes for names; setModified attaches or detaches changeListener to track
 * unsaved edits.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.CharConversionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Reading and writing of SGF files.
 */
public final class SgfFile
{
	/** Variation style read from the ST property. */
	private int variationStyle = 2;

	/** Wraps an existing game tree. */
	public SgfFile(GameTree gameTree)
	{
		// No parsing happens here, so the rules field stays null and the modified flag keeps its
		// initial true value.
		this.gameTree = gameTree;
	}

	/** Loads a game from the given file, or creates an untitled game if the file is null. */
	public SgfFile(File file) throws IOException, CodecException
	{
		// A fresh 19x19 Rules is put on the root first, so SZ, RU, KM and the other root
		// properties read later have an object to update through setRootProperty.
		gameTree = new GameTree();
		rules = new Rules(19);
		gameTree.root.addProperty(new NodeProperty(0, rules));

		if (file == null)
		{
			// An untitled game gets a default file name from the message table, so a later save()
			// without an argument still has a target.
			this.file = new File(Messages.getString(45));
			gameTree.root.setProperty(new NodeProperty(0, new Rules()));
		}
		else
		{
			// Try to parse
			this.file = file;
			// The reader has already consumed the opening '(' and the first ';', so the top-level
			// parseNodes call starts among the root node's properties and returns at the matching
			// ')'.
			SgfReader sgfReader = new SgfReader(file);
			try
			{
				parseNodes(sgfReader);
				selectMainLineEnd(gameTree.root);
			}
			catch (CharConversionException cce)
			{
				// A byte sequence that the chosen encoding cannot decode is reported with the
				// encoding name and the reader's current line.
				throw new CodecException(1,
					Messages.formatArgs(35, new Object[] {
						sgfReader.encoding, new Integer(sgfReader.lineNumber)}));
			}
			finally
			{
				// The reader is closed on success and on every failure path.
				sgfReader.close();
			}
		}

		// Uses the ST value read from the file, or 2 when the file has none; only styles 0 and 1
		// add labels.
		fillLabels(variationStyle);
		gameTree.setCurrent(gameTree.root);

		// modified starts true, so this call runs and attaches changeListener to the tree and every
		// node.
		setModified(false);
		// rules is only needed while reading; parsePoint and setRootProperty depend on it during
		// loading.
		rules = null;
	}

	/** Character source for parsing that tracks line numbers and allows one character of push back. */
	private final class SgfReader
	{
		/**
		 * Decodes the bytes after the first ';' using the encoding found by openReader.
		 */
		private Reader reader;
		/**
		 * Counts "\r\n", "\r" and "\n" each as one line break; used in error messages.
		 */
		public int lineNumber = 1;

		/**
		 * Trimmed contents of the CA value, or ISO-8859-1 when the root node has none.
		 */
		public String encoding;

		public SgfReader(File file) throws IOException, CodecException
		{
			// If openReader throws, the finally block closes this stream, since no Reader yet owns
			// it.
			FileInputStream in = new FileInputStream(file);
			boolean opened = false;
			try
			{
				reader = openReader(in);
				opened = true;
			}
			finally
			{
				if (!opened)
					in.close();
			}
		}

		/** Scans the root node for a CA property to pick the encoding, then rewinds to just after the first ';'. */
		private Reader openReader(InputStream in) throws IOException, CodecException
		{
			// Walks a small state machine one byte at a time: wait for '(' then ';', then step
			// over root properties, skipping bracketed values and their escapes, until the CA
			// value is captured or the root node ends.
			int c;
			in = new BufferedInputStream(in);
			// Holds the default encoding; it is cleared only once a CA value actually starts.
			StringBuffer encodingBuffer = new StringBuffer("ISO-8859-1");
			int line = 1;

			State state = new State();

			while (true)
			{
				c = in.read();
				if (c == '\n')
					++line;
				else if (c == -1)
				{
					// End of file before the scan finishes is an error, with a different code
					// depending on whether a '(' followed by ';' was ever found.
					throw new CodecException(
						state.isUnseen() ? 0 : 3,
						Messages.formatInt(
							state.isUnseen() ? 43 : 52, line));
				}
				switch (state.current)
				{
				// Any text before the first '(' is skipped.
				case State.UNSEEN:
					if (c == '(')
						state.current = State.PAREN;
					break;

				// Inside the CA value backslashes are dropped and every other byte is kept; ']'
				// ends the scan.
				case State.KEY:
					if (c == ']')
						state.current = State.ENDED;
					else if (c != '\\')
						encodingBuffer.append((char) c);
					break;

				// Only more '(' or whitespace may sit between '(' and ';'; anything else restarts
				// the search. The mark lets the buffer grow without limit, so reset() can return
				// to just after the ';' however long the root node is.
				case State.PAREN:
					if (c == ';')
					{
						state.current = State.SEMICOLON;
						in.mark(Integer.MAX_VALUE);
					}
					else if (c != '(' && !Character.isWhitespace((char) c))
						state.current = State.UNSEEN;
					break;

				// Between root properties: a 'C' may begin CA, '[' begins a value to skip, and
				// ')', ';' or '(' mean the root node ended without CA. Lower-case letters are
				// allowed, because long property names mix cases.
				case State.SEMICOLON:
					if (c == 'C')
						state.current = State.C;
					else if (c == '[')
						state.current = State.BRACKET;
					else if (c == ')' || c == ';' || c == '(')
						state.current = State.ENDED;
					else if (c >= 'a' && c <= 'z' || Character.isWhitespace((char) c))
					{
					}
					else
						state.current = State.OTHER;
					break;

				// After "CA", lower-case letters and whitespace may come before '['; any other
				// character means the name is longer and is not CA.
				case State.CA:
					if (c == '[')
					{
						state.current = State.KEY;
						encodingBuffer.setLength(0);
					}
					else if (!Character.isWhitespace((char) c) && (c < 'a' || c > 'z'))
						state.current = State.OTHER;
					break;

				// A value right after "C" belongs to the property C itself and is skipped like any
				// other value.
				case State.C:
					if (c == 'A')
						state.current = State.CA;
					else if (c == '[')
						state.current = State.BRACKET;
					else if (c >= 'a' && c <= 'z')
					{
					}
					else
						state.current = State.OTHER;
					break;

				// Inside some other property name: wait for its value or the end of the node.
				case State.OTHER:
					if (c == '[')
						state.current = State.BRACKET;
					else if (c == ')' || c == ';' || c == '(')
						state.current = State.ENDED;
					break;

				// Skips a property value, then returns to the between-properties state.
				case State.BRACKET:
					if (c == '\\')
						state.current = State.BACKSLASH;
					else if (c == ']')
						state.current = State.SEMICOLON;
					break;

				// The escaped character is skipped, so "\]" does not end the value.
				case State.BACKSLASH:
					state.current = State.BRACKET;
					break;
				}
				if (state.current == State.ENDED)
					break;
			}
			// Rewinds to just after the first ';'. mark(0) then drops the mark so the buffer can
			// shrink again.
			in.reset();
			in.mark(0);
			encoding = encodingBuffer.toString().trim();
			try
			{
				// An unknown encoding name fails here rather than later during decoding.
				return new InputStreamReader(in, encoding);
			}
			catch (UnsupportedEncodingException ue)
			{
				throw new CodecException(15,
					Messages.formatArgs(30, new Object[] {
						encoding, new Integer(line)}));
			}
		}

		/**
		 * Push-back state: read() returns lastChar again once, without recounting lines.
		 */
		private boolean pushedBack = false;
		private int lastChar;

		public final int read() throws IOException
		{
			if (pushedBack)
			{
				pushedBack = false;
				return lastChar;
			}
			int c = reader.read();
			// A '\n' directly after '\r' is the second half of one line break, so it is not
			// counted again.
			if (c == '\r' || (c == '\n' && lastChar != '\r'))
				++lineNumber;
			lastChar = (char) c;
			return c;
		}

		public final void close() throws IOException
		{
			reader.close();
		}

		public final void unread()
		{
			// Only one character of look-ahead is supported; callers unread at most once between
			// reads.
			if (pushedBack)
				throw new IllegalStateException(
					"Attempt to push back more than one character.");
			pushedBack = true;
		}
	}

	/**
	 * Parses the nodes of one sequence and its nested variations until the matching ')'. Each '('
	 * recurses, and the caller's current node is restored afterwards, so sibling variations all
	 * hang from the same parent. propInfo and fallback remember the last property name, so later
	 * bracketed values repeat that property.
	 */
	private void parseNodes(SgfReader reader) throws IOException, CodecException
	{
		PropInfo propInfo = null;
		String fallback = null;
		int type;
		int repeatIndex = 0;
		while (true)
		{
			type = nextTokenType(reader);
			int lineNumber = reader.lineNumber;
			switch (type)
			{
			case TOK_END_PAREN:
				return;
			case TOK_START_PAREN:
				// SZ must come before the first new node: when a node boundary is reached without
				// it, checkStonesFit fixes the size at 19, and a later SZ is rejected as a
				// duplicate.
				if (!(rootPropsSeen[INT_BOARD_SIZE]))
					checkStonesFit();
				GameNode currentNode = gameTree.current;
				// nextTokenType has already consumed the ';' after '(', so this child is the first
				// node of the variation.
				gameTree.addChildToCurrent();
				parseNodes(reader);
				gameTree.setCurrent(currentNode);
				// A value directly after a node boundary has no property name and is rejected.
				propInfo = null;
				fallback = null;
				break;
			case TOK_SEMICOLON:
				if (!(rootPropsSeen[INT_BOARD_SIZE]))
					checkStonesFit();
				gameTree.addChildToCurrent();
				propInfo = null;
				fallback = null;
				break;
			case TOK_PROP_NAME:
				repeatIndex = 0;
				// Unknown names are kept as type-29 text "NAME value", which writeProperty splits
				// at the first space to write them back unchanged.
				fallback = readPropertyName(reader);
				if ((propInfo = (PropInfo) propertyTypes.get(fallback)) == null)
				{ // unknown -> fallback
					gameTree.addProperty(new NodeProperty(29,
						new StringBuffer(fallback).append(' ').append(readPropertyValue(reader)).toString()));
				}
				else if (propInfo.type == -5)
				{
					// Ignore
				}
				else
				{
					try
					{
						// The line is taken before the name was read, so errors point at the start
						// of the property. repeatIndex 0 marks the first value.
						applyProperty(propInfo.type, propInfo.index,
							readPropertyValue(reader), lineNumber, 0);
					}
					catch (SgfPropertyException spe)
					{
						// Whatever property the exception carries is stored on the root, not on
						// the current node.
						gameTree.root.addProperty(spe.property);
					}
				}
				break;

			case TOK_PROP_VALUE:
				if (propInfo == null)
				{
					if (fallback == null)
						throw new CodecException(2,
							Messages.formatInt(48, reader.lineNumber));
					gameTree.addProperty(new NodeProperty(29,
						new StringBuffer(fallback).append(' ').append(readPropertyValue(reader)).toString()));
				}
				else
				{
					try
					{
						applyProperty(propInfo.type, propInfo.index,
							readPropertyValue(reader), lineNumber, ++repeatIndex);
					}
					catch (SgfPropertyException spe)
					{
						gameTree.root.addProperty(spe.property);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/** Checks that no point in the root node lies outside a 19x19 board. */
	private void checkStonesFit() throws CodecException
	{
		// Marked as seen before checking, so later SZ properties are rejected as duplicates and
		// the board stays 19x19.
		rootPropsSeen[INT_BOARD_SIZE] = true;

		for (Iterator it = gameTree.root.propertyIterator(); it.hasNext(); )
		{
			NodeProperty prop = (NodeProperty) it.next();
			if (prop.isPoint())
			{
				BoardPoint bp = prop.getPoint();
				// For example, a root AB at "ta" (x 19) fails, because points up to 51 parse while
				// the size is still undecided.
				if (bp.x >= 19 || bp.y >= 19)
				{
					throw new CodecException(10,
						Messages.formatArgs(40, new Object[] {
							formatPoint(bp), new Integer(1)}));
				}
			}
		}
	}

	/** Next token types. */
	private static final int    TOK_PROP_NAME = 0,
					TOK_PROP_VALUE = 1,
					TOK_SEMICOLON = 2,
					TOK_START_PAREN = 3,
					TOK_END_PAREN = 4;

	/** Find the next token: property name, property value, semicolon or paren.
	 * For a property name or value, the first character is pushed back. */
	private int nextTokenType(SgfReader reader) throws IOException, CodecException
	{
		// Skips whitespace and returns the kind of the next token. Name and value tokens push back
		// their first character for the matching reader; '(' consumes the following ';' as well.
		int c;

		// Taken before the whitespace is skipped, so an end-of-file error names the line where the
		// search began.
		int lineNumber = reader.lineNumber;

		while (true)
		{
			c = reader.read();
			if (c == -1)
				throw new CodecException(3,
					Messages.formatInt(52, lineNumber));
			else if (c == ';')
			{
				return TOK_SEMICOLON;
			}
			else if (c == ')')
			{
				return TOK_END_PAREN;
			}
			else if (c == '(')
			{
				int parenLine = reader.lineNumber;
				while (true)
				{
					c = reader.read();
					if (c == ';')
						return TOK_START_PAREN;
					// Only whitespace may separate '(' from ';'; a variation starting with
					// anything else, or end of file, is an error.
					if (c == -1 || !Character.isWhitespace((char) c))
						throw new CodecException(4,
							Messages.formatInt(36, parenLine));
				}
			}
			else if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z')
			{
				reader.unread();
				return TOK_PROP_NAME;
			}
			else if (c == '[')
			{
				reader.unread();
				return TOK_PROP_VALUE;
			}
			else if (!Character.isWhitespace((char) c))
			{
				throw new CodecException(5,
					Messages.formatInt(33, lineNumber));
			}
		}
	}

	/** Read a property name made of letters, keeping only the upper case ones. Leave the next
	 * character in the reader. If none read, throw a CodecException. */
	private String readPropertyName(SgfReader reader) throws IOException, CodecException
	{
		// Keeps only the upper-case letters of a mixed-case name, so "AddBlack" is read as "AB".
		int lineNumber = reader.lineNumber;
		int c;

		StringBuffer buffer = new StringBuffer(2);
		while (true)
		{
			c = reader.read();
			if (c >= 'A' && c <= 'Z')
				buffer.append((char) c);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
			{
			}
			else
				break;
		}
		// After end of file nothing is pushed back, so the next read sees -1 again.
		if (c != -1)
			reader.unread();
		// Reached when the name has no upper-case letter, for example "ab".
		if (buffer.length() == 0)
			throw new CodecException(6,
				Messages.formatInt(31, lineNumber));

		return buffer.toString();
	}

	/** Apply a property based on a single string. */
	public final void applyProperty(int type, int typeIndex, String val, int lineNumber, int repeatIndex)
		throws IOException, CodecException
	{
		// Dispatches on the property type from the code table. Types at or below zero change
		// reader or rules state; the others add NodeProperty values to the current node. typeIndex
		// is the code's position within its group, for example 0 for B and 1 for W; repeatIndex
		// counts values after the first.
		NodeProperty prop;

		switch (type)
		{
		default:
			throw new IllegalArgumentException("Don't know how to read type " + type);

		case -5: // Ignore
			break;

		case -4: // ST
			// Only remembered here; fillLabels uses it after the whole file is read.
			variationStyle = parseInt(val, lineNumber);
			break;

		case -3: // AP, ignore
			break;

		case -2: // GM
			// Any game type other than 1 stops loading.
			if (parseInt(val, lineNumber) != 1)
				throw new CodecException(7,
					Messages.formatObject(38, truncateForError(val)));
			break;

		case -1: // FF
			setFileFormat(parseInt(val, lineNumber));
			break;

		case 0: // SZ RU TM HA KM OT
			// For type 0, typeIndex is the position in "SZ RU TM HA KM OT", which matches the INT_
			// constants used by setRootProperty.
			setRootProperty(typeIndex, val, lineNumber);
			break;

		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 24:
		case 28:
			// Text properties; takesIndex decides whether the code's index, such as black or white
			// for PB/PW, is stored with the text.
			if (NodeProperty.takesIndex(type))
				gameTree.addProperty(new NodeProperty(type, typeIndex, val));
			else
				gameTree.addProperty(new NodeProperty(type, val), true);
			break;

		case 3: // rank
			try
			{
				// A rank that cannot be parsed is turned into a warning instead of stopping the
				// load.
				gameTree.addProperty(new NodeProperty(3, typeIndex, parseRank(val, lineNumber)));
			}
			catch (CodecException ie1)
			{
				warnings.append(ie1.getMessage()).append('\n');
			}
			break;
		case 14: // move
			prop = new NodeProperty(14, typeIndex, parsePoint(val, lineNumber));
			// A second value for the same move property on one node is still added, but it
			// produces a warning.
			if (gameTree.current.hasProperty(prop))
			{
				warnings.append(Messages.formatArgs(34, new Object[] {getPropertyName(prop), new Integer(lineNumber)}));
				warnings.append('\n');
			}
			gameTree.addProperty(prop);
			break;
		case 15:
		case 17:
		case 20:
		case 21:
		case 22:
		case 23:
		case 30:
			// Each value may be one point or a rectangle "aa:cc", which parsePointList expands
			// into separate points.
			for (Iterator it = parsePointList(val, lineNumber); it.hasNext(); )
			{
				BoardPoint point = (BoardPoint) it.next();
				if (NodeProperty.takesIndex(type))
				{
					prop = new NodeProperty(type, typeIndex, point);
					if (gameTree.current.hasProperty(prop))
					{
						warnings.append(Messages.formatArgs(34, new Object[] {
							getPropertyName(prop), new Integer(lineNumber)}));
						warnings.append('\n');
					}
					gameTree.addProperty(prop);
				}
				else
					gameTree.addProperty(new NodeProperty(type, point));
			}
			break;

		case 18: // time left / stones left, bit 0 is the color, bit 1 set for stones
			// BL, WL, OB and OW have indexes 0 to 3. For OB (2), the color is 2 & 1 = 0 and real
			// is false, so the value is stored as an integer stone count.
			setNumericProperty(18, typeIndex & 0x1,
				(typeIndex & 0x2) == 0, val, lineNumber);
			break;

		case 19: // label
			if ((typeIndex == 0))
			{
				// Old-style L values carry no text, so letters are assigned by position, capped at
				// 'Z': L[aa][bb] labels aa "A" and bb "B".
				if (repeatIndex > 25) repeatIndex = 25;
				gameTree.addProperty(new NodeProperty(19,
					parsePoint(val, lineNumber), "" + (char) ('A' + repeatIndex)));
			}
			else
				gameTree.addProperty(parseLabel(val, lineNumber));
			break;

		case 25: // result
			try
			{
				// A result that cannot be parsed becomes a warning.
				gameTree.addProperty(parseResult(val, lineNumber));
			}
			catch (CodecException ie1)
			{
				warnings.append(ie1.getMessage()).append('\n');
			}
			break;

		case 26: // player to move
			// Ignored when the current node already has a move property.
			if ((gameTree.current.getProperty(14) == null))
			{
				val = val.trim();
				// Accepts both letters and the numbers 1/2; the stored value 0 or 1 matches the
				// "BW" lookup used when writing.
				if (val.equals("B") || val.equals("1"))
					gameTree.addProperty(new NodeProperty(26, 0));
				else if (val.equals("W") || val.equals("2"))
					gameTree.addProperty(new NodeProperty(26, 1));
				else
					throw new CodecException(8,
						Messages.formatArgs(27, new Object[] {truncateForError(val), new Integer(lineNumber)}));
			}
			break;

		case 27:
			gameTree.addProperty(new NodeProperty(type, parseInt(val, lineNumber)));
			break;
		}
	}

	private String readPropertyValue(SgfReader reader) throws IOException, CodecException
	{
		int c;
		int lineNumber = reader.lineNumber;

		while (true)
		{
			// Skips anything before '['; end of file instead throws, because (char) -1 is not
			// whitespace.
			c = reader.read();
			if (c == '[')
				break;
			else if (c == -1 && !Character.isWhitespace((char) c))
				throw new CodecException(9,
					Messages.formatInt(47, lineNumber));
		}

		StringBuffer valBuffer = new StringBuffer();
		boolean escaped = false;
		boolean done = false;
		// Line of the opening '[', reported if the value never closes.
		int vLine = reader.lineNumber;
		do
		{
			c = reader.read();
			// A backslash keeps the next character literally, including ']' and '\\'; at end of
			// file the switch below throws instead.
			if (escaped && c != -1)
			{
				valBuffer.append((char) c);
				escaped = false;
				continue;
			}
			switch (c)
			{
			case '\\':
				escaped = true;
				break;
			case ']':
				done = true;
				break;
			case -1:
				throw new CodecException(3,
					Messages.formatInt(42, vLine));
			default:
				valBuffer.append((char) c);
			}
		}
		while (!done);
		return valBuffer.toString();
	}

	/** Save to the current file. */
	public final void save() throws IOException
	{
		save(null);
	}

	/**
	 * A non-null file becomes the file used by later save() calls.
	 */
	public final void save(File file)
		throws IOException
	{
		if (file == null)
		{
			if (this.file == null)
				throw new IllegalStateException("Saving with null file name!");
			file = this.file;
		}
		else
			this.file = file;

		// Edits the tree before writing, so removed setup properties are also gone from memory.
		removeRedundantSetup(gameTree);

		try
		{
			// Always UTF-8, matching the CA[UTF-8] that writeHeader puts in the root.
			Writer out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));

			try
			{
				out.write("(;");
				writeHeader(out);
				writeTree(out, gameTree.root);
				out.write("\n");
			}
			finally
			{
				out.close();
			}
		}
		catch (SecurityException se)
		{
			// A denied file access is reported as an IOException with a message from the message
			// table.
			throw new IOException(Messages.getString(50));
		}

		// Clears the modified flag and reattaches the change listener only after the whole file
		// was written.
		setModified(false);
	}

	public final void writeHeader(Writer out)
		throws IOException
	{
		// The caller has already written "(;", so these are the first root properties. ST comes
		// from getVariationStyle, not from the ST read at load time.
		out.write("GM[1]FF[4]CA[UTF-8]AP[");
		out.write(getApplicationName());
		out.write("]ST[");
		out.write(Integer.toString(getVariationStyle()));
		out.write("]");
	}

	/**
	 * Walks a chain of single children in a loop, writing "\n;" before each node; at a branch,
	 * each child starts "\n(;" and is written recursively. Each call writes the closing ")" of the
	 * sequence the caller opened.
	 */
	private void writeTree(Writer out, GameNode subRoot)
		throws IOException
	{
		GameNode node = subRoot;
		while (true)
		{
			// Cleared per node, so the first property of every node writes its name even when it
			// matches the last name in the previous node.
			resetWriteState();
			// Write the node
			for (Iterator it = node.propertyIterator(); it.hasNext(); )
				writeProperty(out, (NodeProperty) it.next());

			switch (node.childCount())
			{
			case 0:
				out.write(")");
				return;
			case 1:
				out.write("\n;");
				node = node.getChild(0);
				break;
			default:
				for (Iterator it = node.getChildren().iterator(); it.hasNext(); )
				{
					out.write("\n(;");
					writeTree(out, (GameNode) it.next());
				}
				out.write(")");
				return;
			}
		}
	}

	/**
	 * Write a property to an SGF file.
	 */
	public final void writeProperty(Writer out, NodeProperty prop)
		throws IOException
	{
		String name;
		switch (prop.type)
		{
		case 0: // rules
			Rules rules = prop.getRules();
			out.write('\n');
			// Root rules go on their own lines; HA and TM are left out when rules.handicap and
			// rules.timeSystem are 0.
			writeNamedValue(out, "RU", rulesetNames[rules.ruleSet]);
			// KM uses two decimals, so 6.5 is written as "KM[6.50]".
			writeNamedValue(out, "SZ", Integer.toString(rules.size));
			if (rules.handicap != 0)
				writeNamedValue(out, "HA", Integer.toString(rules.handicap));
			writeNamedValue(out, "KM", komiFormat.format(rules.komi));

			if (rules.timeSystem != 0)
			{
				writeNamedValue(out, "TM", Integer.toString(rules.getMainTime()));
			}
			if (rules.timeSystem == 2)
			{
				// Periods 5 and time 30 give "OT[5x30 byo-yomi]", which setRootProperty reads back
				// by splitting on 'x' and spaces.
				writeNamedValue(out, "OT",
					Integer.toString(rules.getByoYomiPeriods()) + 'x' +
						rules.getByoYomiTime() + " byo-yomi");
			}
			else if (rules.timeSystem == 3)
			{
				// Stones 25 and time 600 give "OT[25/600 Canadian]", which setRootProperty reads
				// back by splitting on '/' and spaces.
				writeNamedValue(out, "OT",
					Integer.toString(rules.getByoYomiStones()) + '/' +
						rules.getByoYomiTime() + " Canadian");
			}
			out.write('\n');
			return;

		case 18:
			// The value selects the color: value 1 with double 120.5 and int 3 writes
			// "WL[120.5]OW[3]".
			char color = "BW".charAt(prop.getValue());
			writeNamedValue(out, new StringBuffer().append(color).append("L").toString(), this.scoreFormat.format(prop.getDouble()));

			if (prop.getInt() != 0)
				writeNamedValue(out, new StringBuffer().append("O").append(color).toString(), Integer.toString(prop.getInt()));
			break;

		case 29: // unknown property, stored as "name value"
			// Names are stored with a space after them when read, so the first space always splits
			// name from value.
			int spaceIndex = prop.getText().indexOf(' ');
			writeNamedValue(out, prop.getText().substring(0, spaceIndex), prop.getText().substring(spaceIndex + 1));
			return;

		default:
			// Types without a registered code give null and are not written.
			if ((name = getPropertyName(prop)) != null)
				writeNamedValue(out, getPropertyName(prop), formatValue(prop));
		}
	}

	/**
	 * Turns a property into its SGF value text, the inverse of the parsing helpers.
	 */
	public final String formatValue(NodeProperty prop)
	{
		switch (prop.type)
		{
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 24:
		case 28:
			return prop.getText();

		case 3:
			return formatRank(prop.getInt());
		case 14:
		case 15:
		case 17:
		case 20:
		case 21:
		case 22:
		case 30:
			return formatPoint(prop.getPoint());
		case 19:
			return new StringBuffer().append(formatPoint(prop.getPoint())).append(':').append(prop.getText()).toString();
		case 25:
			String text = null;
			// Positive results are white wins and all others black, matching parseResult, which
			// stores black wins as negative numbers.
			if (prop.getDouble() > 0.0D)
				text = "W+";
			else
			{
				text = "B+";
			}
			switch (prop.getInt())
			{
			case 1:
				return new StringBuffer().append(text).append("Resign").toString();
			case 3:
				return new StringBuffer().append(text).append("Forfeit").toString();
			case 2:
				return new StringBuffer().append(text).append("Time").toString();
			case 4:
				return "Void";
			case 5:
				return "?";
			case 0:
				// A score of zero is a draw, written "0". Otherwise the magnitude uses two
				// decimals: -3.5 becomes "B+3.50".
				if (prop.getDouble() == 0.0D)
					return "0";
				return new StringBuffer().append(text).append(this.komiFormat.format(Math.abs(prop.getDouble()))).toString();
			}
			throw new IllegalArgumentException(new StringBuffer().append("Result int val ").append(prop.getInt()).toString());

		case 26:
			if (prop.getValue() == 0)
				return "B";
			return "W";
		case 27:
			return Integer.toString(prop.getInt());
		}

		throw new IllegalArgumentException(new StringBuffer().append("Don't know how to format arg for param ").append(prop).toString());
	}

	public final void writeNamedValue(Writer out, String name, String value)
		throws IOException
	{
		if (name.length() == 0)
			throw new IllegalArgumentException();
		// Repeated names on one node are merged into one list, so two AB values come out as
		// AB[aa][bb] when they are written one after another.
		if (!(name.equals(this.lastWrittenName)))
			out.write(name);

		out.write(escapeText(value));
		this.lastWrittenName = name;
	}

	private static String escapeText(String value)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append('[');
		for (int i = 0; i < value.length(); ++i)
		{
			char c = value.charAt(i);
			// Only '\\' and ']' need escaping inside a value: "a]b" becomes "[a\]b]".
			if ((c == '\\') || (c == ']'))
				buffer.append('\\');
			buffer.append(c);
		}
		buffer.append(']');
		return buffer.toString();
	}

	/**
	 * Register the space-separated SGF codes for a given type. Codes containing
	 * '?' are not registered for reading; the last code becomes the one used
	 * for writing a non-negative type.
	 */
	public static final void registerCodes(int type, String names)
	{
		// Codes of one type are numbered in the order they are registered. For "B W ?", B gets
		// index 0 and W index 1, and "?" is skipped for reading.
		StringTokenizer st = new StringTokenizer(names);
		int index = 0;
		String name = null;
		while (st.hasMoreElements())
		{
			name = st.nextToken();
			// Codes with '?' are only templates that getPropertyName fills in with B, W or E.
			if (name.indexOf('?') != -1)
				continue;
			if (propertyTypes.put(name, new PropInfo(type, index++)) != null)
				throw new IllegalArgumentException("SGF code " + name + " maps to multiple parameters!");
		}

		// Types below zero exist only for reading and are never written.
		if (type < 0)
			return;

		// Pads the list with nulls, so types that have no codes yield a null name.
		while (SgfFile.propertyCodes.size() < (type + 1))
			SgfFile.propertyCodes.add(null);
		if (SgfFile.propertyCodes.get(type) != null)
			throw new IllegalArgumentException("Prop type " + type + " has multiple codes.");
		// The last token, template or not, becomes the write code: "AB AW AE A?" is written from
		// "A?".
		SgfFile.propertyCodes.set(type, name);
	}

	public final BoardPoint parsePoint(String value, int lineNumber)
		throws CodecException
	{
		// Reads two letters as column then row; an empty value is a pass.
		value = value.trim();
		if (value.length() == 0) // Pass
			return BoardPoint.INVALID;

		if (value.length() == 2)
		{
			BoardPoint point = BoardPoint.at(letterToCoord(value.charAt(0)),
							 letterToCoord(value.charAt(1)));
			// moveSeen is set once any point is read while legacy coordinates are in force, which
			// setRootProperty later uses to refuse a size change.
			this.moveSeen |= this.legacyCoords;
			// tt, that is (19, 19), is a pass on boards up to 19 in any format; in legacy formats
			// so is the point with both coordinates equal to rules.size.
			if ((((this.legacyCoords == true) && (point.x == this.rules.size) && (point.y == this.rules.size)))
				|| ((point.x == 19) && (point.y == 19) && (this.rules.size <= 19)))
				return BoardPoint.INVALID;

			// Bounds against rules.size are checked only in legacy formats or once SZ is seen;
			// otherwise any non-negative point passes, and checkStonesFit tests root points later.
			if ((point.x >= 0) && (point.y >= 0)
				&& ((this.legacyCoords || this.rootPropsSeen[0]) == false
				|| (point.x < this.rules.size) && (point.y < this.rules.size)))
				return point;

		}

		throw new CodecException(10, Messages.formatArgs(40, new Object[] {
			truncateForError(value), new Integer(lineNumber)}));
	}

	public final Iterator parsePointList(String value, int lineNumber)
		throws CodecException
	{
		// "aa:cb" names a rectangle by two opposite corners; a single point is a 1x1 rectangle.
		int colon = value.indexOf(':');
		BoardPoint pt2;
		BoardPoint pt1;
		if (colon == -1)
		{
			pt1 = pt2 = parsePoint(value, lineNumber);
		}
		else
		{
			pt1 = parsePoint(value.substring(0, colon), lineNumber);
			pt2 = parsePoint(value.substring(colon + 1), lineNumber);
		}
		final int minX, maxX, minY, maxY;
		// Passes cannot take part in a list, so an empty value fails here.
		if ((pt1 == BoardPoint.INVALID) || (pt2 == BoardPoint.INVALID))
			throw new CodecException(10,
				Messages.formatArgs(40, new Object[] {truncateForError(value),
				new Integer(lineNumber)}));
		// Corners may come in any order; "cb:aa" gives the same rectangle as "aa:cb".
		minX = (pt1.x < pt2.x) ? pt1.x : pt2.x;
		maxX = (pt1.x < pt2.x) ? pt2.x : pt1.x;
		minY = (pt1.y < pt2.y) ? pt1.y : pt2.y;
		maxY = (pt1.y < pt2.y) ? pt2.y : pt1.y;
		// Yields the rectangle row by row: "aa:cb" gives (0,0), (1,0), (2,0), (0,1), (1,1), (2,1).
		return new Iterator() {
			// Starting one column left of minX lets the first next() move onto the first point.
			private int x = minX - 1;
			private int y = minY;
			public final boolean hasNext()
			{
				return (x < maxX) || (y < maxY);
			}

			public final Object next()
			{
				if (++x > maxX)
				{
					x = minX;
					++y;
				}
				return BoardPoint.at(x, y);
			}

			public final void remove()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	private int letterToCoord(char ch)
	{
		// 'a' to 'z' give 0 to 25.
		if ((ch >= 'a') && (ch <= 'z')) // no accented chars!
			return ch - 'a';
		if ((ch >= 'A') && (ch <= 'Z')) // no accented chars!
			return ch - 'A' + 'z' - 'a' + 1;
		return -1;
	}

	/**
	 * Maps ranks onto one increasing scale: 0 unknown, 1 to 30 for 30k to 1k, 31 to 39 for 1d to
	 * 9d, and 40 upward for pro ranks. For example "5k" gives 26 and "3d" gives 33.
	 */
	private int parseRank(String val, int lineNumber)
		throws CodecException
	{
		val = val.trim();
		if (val.length() >= 2)
		{
			int numEnd = 0;
			while ((numEnd < val.length()) && (val.charAt(numEnd) >= '0') && (val.charAt(numEnd) <= '9'))
				++numEnd;

			int letterStart = numEnd;
			// Spaces may separate number and letter, as in "5 k"; only the first letter is
			// checked, so "5kyu" also works.
			while ((letterStart < val.length()) && (val.charAt(letterStart) == ' '))
				++letterStart;
			if ((numEnd > 0) && (letterStart < val.length()))
			{
				char type = Character.toLowerCase(val.charAt(letterStart));
				try
				{
					int num = Integer.parseInt(val.substring(0, numEnd));
					if ((type == 'k') && (num <= 30) && (num > 0))
						return 30 - num + 1;
					if ((type == 'd') && (num <= 9) && (num > 0))
						return 30 + num;
					// Dan ranks above 9 are treated as pro: "10d" gives 49, which formatRank
					// writes as "10p".
					if (((type == 'p') || (type == 'd')) && (num > 0))
						return 39 + num;
				} catch (NumberFormatException ignored)
				{
				}
			}
		} else if ((val.length() == 1) && (val.equals("?")))
			return 0;
		throw new CodecException(11,
			Messages.formatArgs(54, new Object[] {truncateForError(val), new Integer(lineNumber)}));
	}

	private static String formatRank(int rank)
	{
		if (rank == 0)
			return "?";
		// Inverse of parseRank: 26 gives 30 - 26 + 1 = 5, written "5k".
		if (rank <= 30)
			return new StringBuffer().append(Integer.toString(30 - rank + 1)).append("k").toString();
		if (rank <= 39)
			return new StringBuffer().append(Integer.toString(rank - 30)).append("d").toString();
		return new StringBuffer().append(Integer.toString(rank - 39)).append("p").toString();
	}

	private NodeProperty parseResult(String val, int lineNumber)
		throws CodecException
	{
		// Upper-cased first, so "b+r" and "B+R" read the same. The result type goes in the int and
		// the signed score or winner in the double.
		val = val.trim().toUpperCase();

		double mult = 0.0D;
		if (val.length() <= 0)
			throw new CodecException(11,
				Messages.formatArgs(55, new Object[] {truncateForError(val), new Integer(lineNumber)}));
		char firstChar = val.charAt(0);
		if (firstChar == '?')
			return new NodeProperty(25, 5, 0.0D);
		// A leading '0', 'D' or 'J' means a draw with score 0.
		if ((firstChar == '0') || (firstChar == 'D') || (firstChar == 'J'))
			return new NodeProperty(25, 0, 0.0D);
		if ((firstChar == 'N') || (firstChar == 'V'))
			return new NodeProperty(25, 4, 0.0D);
		if (firstChar == 'B')
			mult = -1.0D;
		else
			if (firstChar == 'W')
				mult = 1.0D;
			else
			{
				throw new CodecException(11, Messages.formatArgs(55, new Object[] {
					truncateForError(val), new Integer(lineNumber)}));
			}
		if ((val.length() < 3) || (val.charAt(1) != '+'))
		{
			throw new CodecException(11, Messages.formatArgs(55, new Object[] {
				truncateForError(val), new Integer(lineNumber)}));
		}
		switch (val.charAt(2))
		{
		case 'F':
			return new NodeProperty(25, 3, mult);
		case 'R':
			return new NodeProperty(25, 1, mult);
		case 'T':
			return new NodeProperty(25, 2, mult);
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case '0':
			// "B+3.5" parses to -1 times 3.5, that is -3.5; a score must start with a digit.
			return new NodeProperty(25, 0, mult * parseDouble(val.substring(2), lineNumber));
		}

		throw new CodecException(11, Messages.formatArgs(55, new Object[] {
			truncateForError(val), new Integer(lineNumber)}));
	}

	public final String truncateForError(String str)
	{
		// Long values are cut to 20 characters and wrapped in a message template, so error texts
		// stay short.
		if (str.length() > 20)
			return Messages.formatObject(26, str.substring(0, 20));
		return str;
	}

	/**
	 * Time left (double) and stones left (int) for one color share one property: BL[300] followed
	 * by OB[5] first stores (0, 300.0), then finds that property, keeps 300.0 and adds 5.
	 */
	private void setNumericProperty(int type, int index, boolean real, String val, int lineNumber)
		throws CodecException
	{
		try
		{
			double dbVal = 0.0D;
			int intVal = 0;
			NodeProperty oldProp = this.gameTree.current.findProperty(type, index);
			if (oldProp != null)
			{
				dbVal = oldProp.getDouble();
				intVal = oldProp.getInt();
			}
			if (real)
			{
				dbVal = this.scoreFormat.parse(val.trim()).doubleValue();
			}
			else
			{
				intVal = Integer.parseInt(val);
			}
			NodeProperty prop = new NodeProperty(type, index, intVal, dbVal);
			// If merging into the existing property fails, the combined property is added as a new
			// one.
			if (!this.gameTree.current.mergeProperty(prop))
				this.gameTree.addProperty(prop);
		} catch (Exception exc) {
			throw new CodecException(11,
				Messages.formatArgs(44, new Object[] {truncateForError(val), new Integer(lineNumber)}));
		}
	}

	public final int parseInt(String val, int lineNumber)
		throws CodecException
	{
		try {
			return Integer.parseInt(val.trim());
		}
		catch (NumberFormatException nfe) {
			throw new CodecException(12, Messages.formatArgs(28, new Object[] {
				truncateForError(val), new Integer(lineNumber)}));
		}
	}

	public final double parseDouble(String val, int lineNumber)
		throws CodecException
	{
		try {
			return Double.parseDouble(val.trim());
		}
		catch (NumberFormatException nfe) {
			throw new CodecException(13, Messages.formatArgs(29, new Object[] {
				truncateForError(val), new Integer(lineNumber)}));
		}
	}

	private NodeProperty parseLabel(String val, int lineNumber)
		throws CodecException
	{
		// Leading whitespace is dropped, then "cd:Hello" becomes point (2,3) with text "Hel",
		// since label text is cut to at most 3 characters.
		int i, end = val.length();
		for (i = 0; (i < end) && Character.isWhitespace(val.charAt(i)); ++i);
		if (i > 0)
		{
			val = val.substring(i);
			end = val.length();
		}
		if ((end < 4) || (val.charAt(2) != ':'))
			throw new CodecException(14, Messages.formatArgs(46, new Object[] {
				truncateForError(val), new Integer(lineNumber)}));
		return new NodeProperty(19, parsePoint(val.substring(0, 2), lineNumber),
			val.substring(3, ((end > 6) ? 6 : end)));
	}

	/** Makes the end of the line through the first children the current node. */
	private void selectMainLineEnd(GameNode node)
	{
		int childCount;
		while ((childCount = node.childCount()) == 1)
			node = node.getChild(0);
		if (childCount == 0)
		{
			this.gameTree.setCurrent(node);
			return;
		}

		--childCount;
		while (childCount >= 0)
		{
			selectMainLineEnd(node.getChild(childCount));
			--childCount;
		}
	}

	public final void fillLabels(int variationStyle)
	{
		// Style 0 adds the variation letters to the branching node; style 1 adds them to every
		// child, that is, to each sibling. Any other style leaves the tree unchanged.
		if ((variationStyle == 0) || (variationStyle == 1))
		{
			GameNode.NodeIterator nodeIt = this.gameTree.nodeIterator();
			while (nodeIt.hasNext())
			{
				GameNode node = nodeIt.nextNode();
				if (node.childCount() > 1)
				{
					// Letters follow child position, so a child without a move, or one that
					// passes, leaves a gap: children 0 and 2 get "A" and "C" when child 1 passes.
					for (int i = 0; (i < node.childCount()) && (i < 26); ++i)
					{
						GameNode child = node.getChild(i);
						NodeProperty moveProp = child.getProperty(14);
						if ((moveProp == null) || (moveProp.getPoint() == BoardPoint.INVALID))
							continue;
						NodeProperty attachProp = new NodeProperty(19,
							moveProp.getPoint(), "" + (char) ('A' + i));
						if (variationStyle == 0)
						{
							if (node.hasProperty(attachProp))
								continue;
							node.addProperty(attachProp);
						}
						else
						{
							for (int j = 0; j < node.childCount(); ++j)
							{
								if (node.getChild(j).hasProperty(attachProp))
									continue;
								node.getChild(j).addProperty(attachProp);
							}
						}
					}
				}
			}
		}
	}

	public final String getWarnings()
	{
		// Null means the load finished without warnings.
		return (warnings.length() == 0) ? null : warnings.toString();
	}


	public final void resetWriteState()
	{
		lastWrittenName = null;
	}

	/**
	 * Creates a number formatter for scores: no thousands separators and up
	 * to 3 decimal places.
	 */
	private static NumberFormat createScoreFormat()
	{
		// Locale.US keeps '.' as the decimal separator whatever the default locale is. Scores show
		// up to 3 decimals, so 0.5 is written as "0.5".
		NumberFormat f = NumberFormat.getInstance(Locale.US);
		f.setMaximumFractionDigits(3);
		f.setGroupingUsed(false);
		return f;
	}

	private static NumberFormat createKomiFormat()
	{
		NumberFormat f = NumberFormat.getInstance(Locale.US);
		// Exactly two decimals, so komi 6.5 becomes "6.50" and 0 becomes "0.00".
		f.setMinimumFractionDigits(2);
		f.setMaximumFractionDigits(2);
		f.setGroupingUsed(false);
		return f;
	}

	public final void setModified(boolean modified)
	{
		// Repeated calls with the same value do nothing, so listeners are never attached twice.
		if (modified == this.modified)
			return;

		this.modified = modified;

		GameNode.NodeIterator nodeEnum = this.gameTree.nodeIterator();
		// While the game is unmodified, the listener sits on the tree and every node, ready to
		// catch the first change. After that change it is removed from all of them until the next
		// save.
		if (!this.modified)
		{
			this.gameTree.addListener(changeListener);
			while (nodeEnum.hasNext())
				nodeEnum.nextNode().addListener(changeListener);
		}
		else {
			this.gameTree.removeListener(changeListener);
			while (nodeEnum.hasNext())
				(nodeEnum.nextNode()).removeListener(changeListener);
		}
	}

	/**
	 * Returns the SGF code for the given NodeProperty.
	 *
	 * @param prop
	 *            The NodeProperty.
	 * @return The code, representing the property, or null if the node property
	 *         type has no code.
	 */
	public final String getPropertyName(NodeProperty prop)
	{
		String name;
		try {
			// Types beyond the registered range yield null instead of an exception.
			name = (String) SgfFile.propertyCodes.get(prop.type);
		}
		catch (IndexOutOfBoundsException ioobe) {
			return null;
		}

		if (prop.isColorDependent() && name != null)
			name = name.replace('?', "BWE".charAt(prop.getValue()));
		return name;
	}

	/**
	 * Removes setup stone properties that set a point to the colour it already has.
	 */
	private static void removeRedundantSetup(GameTree tree)
	{
		// The current node is saved and restored around the pass, so saving does not move the
		// user's position.
		GameNode save = tree.current;
		GameNode.NodeIterator iter = tree.nodeIterator();
		while (iter.hasNext())
		{
			GameNode node = iter.nextNode();
			if (node.getProperty(17) != null)
				removeRedundantSetupFrom(tree, node);
		}
		tree.setCurrent(save);
	}

	private static void removeRedundantSetupFrom(GameTree tree, GameNode node)
	{
		GoBoard board;
		if (node.parent != null)
		{
			Iterator it;
			// Builds the board as it stands at the parent, then drops setup entries that give a
			// point the color it already has, such as AB on a point that is already black.
			board = BoardSync.buildPosition(tree, node.parent);
			for (it = node.propertyIterator(); it.hasNext(); )
			{
				NodeProperty prop = (NodeProperty) it.next();
				if ((prop.type != 17) || (prop.getValue() != board.getColor(prop.getPoint())))
					continue;
				it.remove();
			}
			return;
		}
		// The root has no parent position, so only value-2 entries, which getPropertyName writes
		// as AE, are dropped there.
		for (Iterator it = node.propertyIterator(); it.hasNext(); )
		{
			NodeProperty prop = (NodeProperty) it.next();
			if ((prop.type != 17) || (prop.getValue() != 2))
				continue;
			it.remove();
		}
	}

	/**
	 * Gets the application name to be written into the AP property.
	 */
	public final String getApplicationName()
	{
		return "CGoban:2";
	}

	/**
	 * Gets the variation style to write as the ST property.
	 */
	public final int getVariationStyle()
	{
		return 2;
	}

	/**
	 * Set the file format (FF) being read.
	 */
	public final void setFileFormat(int format)
		throws CodecException
	{
		if ((format < 1) || (format > 4))
			throw new CodecException(16, Messages.formatInt(37,
				format));
		// Only FF[4] uses the newer point rules in parsePoint; files without FF are read as
		// legacy.
		this.legacyCoords = (format != 4);
	}

	/**
	 * Find ruleset index by exact name.
	 */

	private int findRulesetIndex(String value)
	{
		// The match is exact and case-sensitive; the index goes to rules.setType, and
		// writeProperty maps rules.ruleSet back through the same array.
		for (int i = 0; i < rulesetNames.length; ++i)
		{
			if (value.equals(rulesetNames[i]))
				return i;
		}
		// -1 means no match; setRootProperty then leaves the ruleset unchanged.
		return -1;
	}

	/**
	 * Create a formatted point string from a BoardPoint. aa is top left
	 */
	public static final String formatPoint(BoardPoint pt)
	{
		// A pass is written as an empty value, for example B[].
		if (pt.equals(BoardPoint.INVALID))
			return "";
		StringBuffer result = new StringBuffer(2);
		// Inverse of letterToCoord: 0 to 25 become 'a' to 'z', and 26 upward become 'A' onward.
		result.append((char) ((pt.x < 26) ? ('a' + pt.x) : ('A' + pt.x - 26)));
		result.append((char) ((pt.y < 26) ? ('a' + pt.y) : ('A' + pt.y - 26)));
		return result.toString();
	}

	/**
	 * Sets a rules property of the root node. Complains about properties
	 * that are seen twice.
	 */
	private void setRootProperty(int type, String val, int lineNumber)
		throws CodecException
	{
		val = val.trim();
		// Each root rules property may appear only once per file.
		if (rootPropsSeen[type])
		{
			throw new CodecException(17, Messages.formatInt(49,
				lineNumber));
		}
		rootPropsSeen[type] = true;

		switch (type)
		{
		case INT_BOARD_SIZE:
			int newSize = parseInt(val, lineNumber);
			// Sizes from 2 to 38 are accepted.
			if ((newSize > 38) || (newSize < 2))
			{
				throw new CodecException(18, Messages.formatArgs(32, new Object[] {
					truncateForError(val), new Integer(lineNumber)}));
			}
			// Points already read with legacy coordinates were checked against size 19, so a
			// different size after that stops loading.
			if ((newSize != 19) && (this.moveSeen))
			{
				throw new IllegalStateException(Messages.getString(51));
			}

			rules.setSize(newSize);
			break;

		case INT_RULESET:
			int ruleIndex = findRulesetIndex(val.trim());
			if (ruleIndex != -1)
				rules.setType(ruleIndex);
			break;

		case INT_KOMI:
			float komi = (float) parseDouble(val, lineNumber);
			this.rootPropsSeen[INT_KOMI] = true;

			rules.setKomi(komi);
			break;

		case INT_HANDICAP:
			int handicap = parseInt(val, lineNumber);
			if (handicap < 0)
			{
				throw new CodecException(19, Messages.formatArgs(41, new Object[] {
					truncateForError(val), new Integer(lineNumber)}));
			}
			// A handicap of 1 is not stored.
			if (handicap != 1)
				rules.setHandicap(handicap);
			break;

		case INT_TIME:
			// An empty TM turns the time system off. A number that does not parse is ignored.
			if (val.length() == 0)
				rules.setTimeSystem(0);
			else
			{
				try
				{
					int val2 = Integer.parseInt(val);
					// TM[600] alone gives time system 1 with main time 600; after OT the system
					// that OT chose is kept. A TM of 0 switches to system 3.
					if (rules.timeSystem == 0)
							rules.setTimeSystem(1);
					if (val2 == 0)
						rules.setTimeSystem(3);
					rules.setMainTime(val2);
				}
				catch (NumberFormatException nfe)
				{
				}
			}
			break;

		case INT_OVERTIME:
			String delimiter = null;
			int newTimeSystem = 0;

			// Time system is canadian if you see '/', byo yomi if you see 'x';
			// otherwise it is left unchanged
			if (val.indexOf('x') != -1)
			{
				delimiter = "x ";
				newTimeSystem = 2;
			}
			else if (val.indexOf('/') != -1)
			{
				delimiter = "/ ";
				newTimeSystem = 3;
			}

			if (newTimeSystem != 0)
			{
				try
				{
					StringTokenizer st = new StringTokenizer(val, delimiter);
					int periodsOrStones = Integer.parseInt(st.nextToken());
					int time = Integer.parseInt(st.nextToken());
					rules.setTimeSystem(newTimeSystem);
					rules.setByoYomiTime(time);
					if (newTimeSystem == 3)
						rules.setByoYomiStones(periodsOrStones);
					else
						rules.setByoYomiPeriods(periodsOrStones);
				}
				catch (NumberFormatException nfe)
				{
				}
				catch (IllegalArgumentException iae)
				{
				}
			}
			break;
		}
	}

	/** Flags for root rules properties already seen. */
	private final boolean[] rootPropsSeen = new boolean[6];
	/** Rules being built from the SZ through OT properties while reading. */
	public Rules rules;
	/** Set once a point has been read while using legacy coordinates. */
	private boolean moveSeen = false;
	/** True if the file format is older than FF[4]. In these formats, the point at
	* (board size, board size) is a pass. */
	private boolean legacyCoords = true;

	/** Used for formatting/parsing of real numbers in scores. */
	private final NumberFormat scoreFormat = createScoreFormat();

	/** Used for formatting/parsing of komis. */
	public final NumberFormat komiFormat = createKomiFormat();

	/** Tree being read or written. */
	public final GameTree gameTree;

	/** Set while there are unsaved changes; toggled by setModified. */
	public boolean modified = true;

	/** Last name used. */
	private String lastWrittenName = null;

	/** Stores accumulated parsing warnings. */
	private StringBuffer warnings = new StringBuffer();

	/**
	 * Any tree or node event except indexes 3 and 6 marks the game as modified.
	 */
	private final Listener changeListener = new Listener() {
		@Override
		public final void onEvent(CacheKey event)
		{
			if ((event.index != 3) && (event.index != 6))
				setModified(true);
		}
	};

	public File file = null;

	/** States of the scan for the CA property. */
	private static class State {
		/**
		 * The values only need to be distinct.
		 */
		public static final int
			UNSEEN = 0,
			PAREN = 40,
			SEMICOLON = 59,
			BRACKET = 91,
			BACKSLASH = 92,
			ENDED = 41,
			OTHER = 88,
			C = 67,
			CA = 65,
			KEY = 33;

		public int current = UNSEEN;

		public final boolean isUnseen()
		{
			// True until the scan has seen both '(' and ';'.
			return (current == UNSEEN) || (current == PAREN);
		}
	}

	/** Names of rulesets. */
	static final String[] rulesetNames = { "Japanese", "Chinese", "AGA", "NZ" };

	/** Found property type codes and indexes */
	private static final HashMap propertyTypes = new HashMap();

	/** Maps type codes back to names. */
	private static final ArrayList propertyCodes = new ArrayList();

	// --------------------------------------------------------------------------
	// Toplevel properties
	// --------------------------------------------------------------------------
	/** Indexes of the root properties SZ, RU, TM, HA, KM and OT in rootPropsSeen. */
	private static final int    INT_BOARD_SIZE = 0,
					INT_RULESET = 1,
					INT_TIME = 2,
					INT_HANDICAP = 3,
					INT_KOMI = 4,
					INT_OVERTIME = 5;

	/** Each '|'-separated group holds the codes of one property type, starting at -5; "-" skips a type. */
	static
	{
		// Groups are numbered from -5 upward, so "SZ RU TM HA KM OT" is type 0 and "B W ?" is type
		// 14. "-" only advances the counter, so types 16 and 23 get no codes.
		int type = -5;
		StringTokenizer st = new StringTokenizer(
			"CA|ST|AP|GM|FF|SZ RU TM HA KM OT|GN|PB PW P?|BR WR ?R|DT|CP|GC|EV|RO|PC|BT WT ?T|SO|AN|US|B W ?|CR|-|AB AW AE A?|BL WL OB OW|L LB|M TR|SQ|TB TW T?|-|C|RE|PL|MN|N|x|MA|",
			"|");
		while (st.hasMoreElements())
		{
			String s = st.nextToken();
			if (!(s.equals("-")))
				registerCodes(type, s);
			++type;
		}
	}
}
