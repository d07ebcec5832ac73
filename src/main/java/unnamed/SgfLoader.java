/*
 * Reads a line-based game record into a GameTree, where the first word of each line is looked up
 * in propertyIds to get an id, and each new Token reads the next line from the stream in its
 * initializer. load opens the file and lets parseGameTree store the header lines in the tree. It
 * then calls parseSequence once per node until the input ends or a second "event" line appears.
 * parseSequence turns a move, diagram or setup line and the lines after it into a node, recursing
 * for "var" blocks, while parseComment and parseUserData copy free text up to their closing
 * keyword. Each parse method returns the first line it did not handle, and its caller decides what
 * to do with it.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds only static members; the shared keyword map and the Token reader are used by every parse
 * method.
 */
public final class SgfLoader {
    // Keyword at the start of a line, mapped to its id.
    private static HashMap propertyIds = new HashMap();

    static {
        // The string holds keyword and id pairs; keys are lowercase because lookups lowercase the
        // first word of a line, and ids run from 0 to 28, leaving 29 to mark an unknown keyword.
        StringTokenizer st = new StringTokenizer(
                " event 0 " + " analysis 1 " + " black 2 " + " date 3 "
                        + " handicap 4 " + " komi 5 " + " place 6 "
                        + " recorder 7 " + " result 8 " + " rules 9 "
                        + " source 10 " + " timelimit 11 " + " white 12 "
                        + " b 13 " + " boardsize 14 " + " com 15 "
                        + " diagram 16 " + " endcom 17 " + " enduser 18 "
                        + " endvar 19 " + " hide 20 " + " mark 21 "
                        + " prisoner 22 " + " remark 23 " + " setup 24 "
                        + " unmark 25 " + " user 26 " + " var 27 " + " w 28");

        // Each pass takes two tokens, a keyword and then its number, so the string must hold an
        // even count of tokens.
        while (st.hasMoreTokens()) {
            String k = st.nextToken();
            Integer v = Integer.parseInt(st.nextToken());
            propertyIds.put(k, v);
        }
    }

    public final static GameTree load(File file) throws IOException {
        // The stream is read one byte at a time by the Token initializers and is closed in the
        // finally block on every path.
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        GameTree result = new GameTree();
        try {
        Token t = parseGameTree(result, in);
        // Property 0 of the root is the Rules object that parseGameTree adds before it reads the
        // header, where boardsize lines set its size; parsePoint uses this size to turn row
        // numbers into y coordinates.
        int size = result.root.getProperty(0).getRules().size;
        // Read node sequences until the end of the file or the next "event" line.
        while (t.type != -1 && t.type != 0) {
            // Each call adds one node and returns the line after it, so the loop also stops when a
            // later "event" line begins another record.
            t = parseSequence(result, t, in, size);
        }
        } catch (RuntimeException e) {
            // Bad numbers, missing points and unexpected lines make the file unreadable.
            throw new IOException(e.toString());
        } finally {
            in.close();
        }
        return result;
    }

    private final static Token parseGameTree(GameTree tree, final InputStream in)
            throws IOException {
        Token t;
        Rules r = new Rules(19);
        tree.addProperty(new NodeProperty(0, r));
        // Each Token reads the next non-blank line in its initializer; this loop skips "remark"
        // lines that come before the header.
        for (t = new Token() {
            {int val;String s;Integer oVal;done:{do{
            StringBuffer buff = new StringBuffer();while(true){val=in.read();
            // End of input with nothing read gives type -1 and null line, value and tokens; a last
            // line without a newline is still returned.
            if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
            break done;} else {break;}}if(val==(int)'\n')break;
            if(val==(int)'\t'){buff.append(' ');continue;}
            // Only printable ASCII from space to tilde is kept, so carriage returns, other control
            // bytes and bytes above 126 are dropped.
            if(val >= ' ' && val <= '~'){buff.append((char)val);}
            }s=buff.toString().trim();if(false||s.length()>0)break;}while(
            true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
            // Only the first word is lowercased for lookup; the tokenizer keeps the remaining
            // words for addStone.
            s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
            }else{s="";oVal=null;}if(oVal == null){type=29;
            // Because the line is trimmed, the keyword starts at index 0, so cutting its length
            // leaves the rest; for "komi 6.5" the value is "6.5".
            value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
            trim();}}};

                t.type == 23; t = new Token() {
            {int val;String s;Integer oVal;done:{do{
            StringBuffer buff = new StringBuffer();while(true){val=in.read();
            if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
            break done;} else {break;}}if(val==(int)'\n')break;
            if(val==(int)'\t'){buff.append(' ');continue;}
            if(val >= ' ' && val <= '~'){buff.append((char)val);}
            }s=buff.toString().trim();if(false||s.length()>0)break;}while(
            true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
            s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
            }else{s="";oVal=null;}if(oVal == null){type=29;
            value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
            trim();}}}) {
            // skip remark lines before the header
        }

        // An "event" line starts the header; skip it.
        if (t.type == 0) {
            // The text of the "event" line is not stored.
            t = new Token() {
                {int val;String s;Integer oVal;done:{do{
                StringBuffer buff = new StringBuffer();while(true){val=in.read();
                if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                break done;} else {break;}}if(val==(int)'\n')break;
                if(val==(int)'\t'){buff.append(' ');continue;}
                if(val >= ' ' && val <= '~'){buff.append((char)val);}
                }s=buff.toString().trim();if(false||s.length()>0)break;}while(
                true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                }else{s="";oVal=null;}if(oVal == null){type=29;
                value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                trim();}}};
        }

        // Header lines are handled until one comes that is not a header keyword, such as the first
        // move, a remark, an unknown word or the end of input, and that token is returned to load.
        for (;;) {
            switch (t.type) {
                case 2: // black
                    // The player names take colour 0 for black and 1 for white, the same codes
                    // addStone gets for "b" and "w" lines.
                    tree.addProperty(new NodeProperty(2, 0,
                            t.value));
                    break;

                case 12: // white
                    tree.addProperty(new NodeProperty(2, 1,
                            t.value));
                    break;

                case 1: // analysis
                    tree.addProperty(new NodeProperty(12, t.value));
                    break;

                case 6: // place
                    tree.addProperty(new NodeProperty(9, t.value));
                    break;

                case 3: // date
                case 7: // recorder
                case 8: // result
                case 9: // rules
                case 10: // source
                case 11: // timelimit
                    // These header lines are read and dropped.
                    break;

                case 5: // komi
                    // A value that is not a number throws NumberFormatException, which load
                    // reports as an IOException.
                    r.setKomi(Float.parseFloat(t.value));
                    break;

                case 14: // boardsize
                    r.setSize(Integer.parseInt(t.value));
                    break;

                case 4: // handicap
                    r.setHandicap(Integer.parseInt(t.value));
                    break;

                case 15: // com
                    // The "endcom" token that parseComment returns is dropped, and the header loop
                    // reads the line after it.
                    parseComment(tree, t, in);
                    break;

                default:
                    return t;
            }

            t = new Token() {
                {int val;String s;Integer oVal;done:{do{
                StringBuffer buff = new StringBuffer();while(true){val=in.read();
                if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                break done;} else {break;}}if(val==(int)'\n')break;
                if(val==(int)'\t'){buff.append(' ');continue;}
                if(val >= ' ' && val <= '~'){buff.append((char)val);}
                }s=buff.toString().trim();if(false||s.length()>0)break;}while(
                true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                }else{s="";oVal=null;}if(oVal == null){type=29;
                value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                trim();}}};
        }
    }

    private final static Token parseSequence(GameTree tree, Token t,
            final InputStream in, int boardSize) throws IOException {
        // A node is added on every call, even when the input ends at once and it stays empty.
        tree.addChildToCurrent();

        // Remarks before the move are stored as property 24 text, each ending with a newline.
        while (t.type == 23) {
            tree.addProperty(new NodeProperty(24,
                    t.value + '\n'), true);
            t = new Token() {
                {int val;String s;Integer oVal;done:{do{
                StringBuffer buff = new StringBuffer();while(true){val=in.read();
                if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                break done;} else {break;}}if(val==(int)'\n')break;
                if(val==(int)'\t'){buff.append(' ');continue;}
                if(val >= ' ' && val <= '~'){buff.append((char)val);}
                }s=buff.toString().trim();if(false||s.length()>0)break;}while(
                true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                }else{s="";oVal=null;}if(oVal == null){type=29;
                value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                trim();}}};
        }

        // The first line of a node must be a move, "diagram" or "setup". At the end of the input the
        // node just added stays empty; anything else is an error in the file.
        switch (t.type) {
            case 28: // w
                addStone(1, tree, t.tokens, boardSize);
                break;

            case 13: // b
                addStone(0, tree, t.tokens, boardSize);
                break;

            case 16: // diagram
            case 24: // setup
                break;

            case -1:
                return t;

            default:
                // This IOException is not a RuntimeException, so it leaves load unchanged, with
                // the offending line as its message.
                throw new IOException(t.line);
        }

        // Reads the rest of the node's lines; comments, user data and variations are handled here
        // and do not end the node.
        for (;;) {
            t = new Token() {
                {int val;String s;Integer oVal;done:{do{
                StringBuffer buff = new StringBuffer();while(true){val=in.read();
                if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                break done;} else {break;}}if(val==(int)'\n')break;
                if(val==(int)'\t'){buff.append(' ');continue;}
                if(val >= ' ' && val <= '~'){buff.append((char)val);}
                }s=buff.toString().trim();if(false||s.length()>0)break;}while(
                true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                }else{s="";oVal=null;}if(oVal == null){type=29;
                value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                trim();}}};
            switch (t.type) {
                // These lines start the next node, close a variation or end the input, so they go
                // back to the caller to handle.
                case -1:
                case 13: // b
                case 16: // diagram
                case 19: // endvar
                case 24: // setup
                case 28: // w
                    return t;

                case 15: // com
                    parseComment(tree, t, in);
                    continue;

                case 22: // prisoner
                    // Prisoner lines are read and ignored.
                    continue;

                case 26: // user
                    parseUserData(tree, t, in);
                    continue;

                case 27: // var
                    // The first node of the variation is added under the parent of start, which
                    // makes it an alternative to start rather than a move after it.
                    GameNode start = tree.current;
                    tree.setCurrent(start.parent);

                    for (Token t2 = new Token() {
                        {int val;String s;Integer oVal;done:{do{
                        StringBuffer buff = new StringBuffer();while(true){val=in.read();
                        if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                        break done;} else {break;}}if(val==(int)'\n')break;
                        if(val==(int)'\t'){buff.append(' ');continue;}
                        if(val >= ' ' && val <= '~'){buff.append((char)val);}
                        }s=buff.toString().trim();if(false||s.length()>0)break;}while(
                        true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                        s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                        }else{s="";oVal=null;}if(oVal == null){type=29;
                        value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                        trim();}}};
                            t2.type != -1 && t2.type != 19;
                            t2 = parseSequence(tree, t2, in, boardSize)) {
                        // read the variation until its "endvar" line
                    }

                    // Current goes back to start, so later lines of this node, and the next node
                    // in the main line, attach to start again.
                    tree.setCurrent(start);
                    continue;

                default:
                    // Any other line inside a node, such as a remark, an "event" line or an
                    // unknown word, throws here; load turns it into an IOException.
                    throw new RuntimeException();
            }
        }
    }

    private final static void addStone(int color, GameTree tree,
            StringTokenizer st, int boardSize) {
        // The "b" or "w" keyword was read with the line. A line with no point throws
        // NoSuchElementException.
        BoardPoint p = parsePoint(st.nextToken(), boardSize);
        // Property 14 is added even for a pass, with BoardPoint.INVALID as its point.
        tree.addProperty(new NodeProperty(14, color, p));

        // Property 15 is added only for a real point, never for a pass.
        if (!p.equals(BoardPoint.INVALID)) {
            tree.addProperty(new NodeProperty(15, p));
        }
    }

    private final static BoardPoint parsePoint(String str, int boardSize) {
        // Lowercasing makes "PASS" and "D4" read the same as "pass" and "d4".
        str = str.toLowerCase(Locale.US);

        if (str.equals("pass")) {
            return BoardPoint.INVALID;
        }

        // For "d4", x is 'd' minus 'a', which is 3; for "k10", x is 10 and drops to 9 below.
        int x = str.charAt(0) - 'a';

        // Column letters skip 'i'.
        if (x > 8) {
            --x;
        }

        // Rows count up from the bottom edge: with size 19, "d4" gives y 15 and "a19" gives y 0; a
        // row that is not a number throws NumberFormatException.
        int y = boardSize - Integer.parseInt(str.substring(1));

        return BoardPoint.at(x, y);
    }

    private final static Token parseComment(GameTree tree, Token t,
            final InputStream in) throws IOException {
        // Text after "com" on its own line is stored first, but only when there is some.
        if (t.value.length() > 0) {
            tree.addProperty(new NodeProperty(24,
                    t.value + '\n'), true);
        }

        // Unlike the other readers, these Tokens return blank lines as well, with an empty line
        // and type 29, so empty lines in the comment are kept.
        for (t = new Token() {
            {int val;String s;Integer oVal;done:{do{
            StringBuffer buff = new StringBuffer();while(true){val=in.read();
            if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
            break done;} else {break;}}if(val==(int)'\n')break;
            if(val==(int)'\t'){buff.append(' ');continue;}
            if(val >= ' ' && val <= '~'){buff.append((char)val);}
            }s=buff.toString().trim();if(true||s.length()>0)break;}while(
            true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
            s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
            }else{s="";oVal=null;}if(oVal == null){type=29;
            value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
            trim();}}};
                t.type != -1 && t.type != 17; t = new Token() {
                {int val;String s;Integer oVal;done:{do{
                StringBuffer buff = new StringBuffer();while(true){val=in.read();
                if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                break done;} else {break;}}if(val==(int)'\n')break;
                if(val==(int)'\t'){buff.append(' ');continue;}
                if(val >= ' ' && val <= '~'){buff.append((char)val);}
                }s=buff.toString().trim();if(true||s.length()>0)break;}while(
                true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                }else{s="";oVal=null;}if(oVal == null){type=29;
                value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                trim();}}}
                ) {
            // The whole line is stored, keyword included, so a line such as "b d4" inside a
            // comment is kept as text and is never played.
            tree.addProperty(new NodeProperty(24, t.line
                    + '\n'), true);
        }

        // Returns the "endcom" token or the end-of-input token; callers read their next line after
        // it.
        return t;
    }

    private final static Token parseUserData(GameTree tree, Token t,
            final InputStream in) throws IOException {
        // Any text after "user" on its own line is not stored, unlike in parseComment; the lines
        // after it are kept, blank lines included, until "enduser" or the end of input.
        for (t = new Token() {
            {int val;String s;Integer oVal;done:{do{
            StringBuffer buff = new StringBuffer();while(true){val=in.read();
            if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
            break done;} else {break;}}if(val==(int)'\n')break;
            if(val==(int)'\t'){buff.append(' ');continue;}
            if(val >= ' ' && val <= '~'){buff.append((char)val);}
            }s=buff.toString().trim();if(true||s.length()>0)break;}while(
            true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
            s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
            }else{s="";oVal=null;}if(oVal == null){type=29;
            value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
            trim();}}};
                t.type != -1 && t.type != 18; t = new Token() {
                {int val;String s;Integer oVal;done:{do{
                StringBuffer buff = new StringBuffer();while(true){val=in.read();
                if (val == -1) {if(buff.length()==0){line=null;type=-1;value=null;tokens=null;
                break done;} else {break;}}if(val==(int)'\n')break;
                if(val==(int)'\t'){buff.append(' ');continue;}
                if(val >= ' ' && val <= '~'){buff.append((char)val);}
                }s=buff.toString().trim();if(true||s.length()>0)break;}while(
                true);line=s;tokens=new StringTokenizer(line);if(tokens.hasMoreTokens()){
                s=tokens.nextToken().toLowerCase(Locale.US);oVal=(Integer)getPropertyIds().get(s);
                }else{s="";oVal=null;}if(oVal == null){type=29;
                value=line;break done;}type=oVal.intValue();value=line.substring(s.length()).
                trim();}}}
                ) {
            // Lines are stored whole as property 24 text, the same property that remarks and
            // comments use.
            tree.addProperty(new NodeProperty(24, t.line
                    + '\n'), true);
        }

        return t;
    }

    /**
     * Returns the shared map itself, which every Token lookup reads, so changing it changes how
     * later lines are parsed.
     */
    public final static HashMap getPropertyIds() {
        return propertyIds;
    }

    /**
     * One line of the file: the line itself, the id of its keyword (-1 at the
     * end of the file, 29 for an unknown keyword) and the text after the keyword.
     */
    private static class Token {
        public String line;
        public int type;
        /**
         * It is empty when the keyword is the only word, and holds the whole line when the keyword
         * is unknown.
         */
        public String value;
        /**
         * The words after the keyword, which was read from it; addStone reads the point here.
         */
        public StringTokenizer tokens;
    }
}
