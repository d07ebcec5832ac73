/*
 * Stand-in game server: no part of the program and never in its jar. It lets the client be tried
 * and tested on this machine, since the real server cannot be had. It speaks the wire protocol as
 * the client's own classes write and read it, and is compiled against them (target/classes):
 * Packet and LittleEndianReader for frames, Player's record, BoardState's board commands and
 * properties, Rules, and BoardController for captures, ko and the score. All it holds is in memory.
 *
 * Start: stubs/server/run.sh [--admin NAME]... [--port 2379] [--http-port 2380] [--motd TEXT] [--idle SECONDS]
 * and type operator lines on its standard input (see command()).
 * In a test: StandInServer s = new StandInServer(port, httpPort, "admin"); s.start(); ... s.stop();
 *
 * Choices of its own, where the client does not fix them:
 * - Login: a new name is registered with the password it comes with (or as a guest, for the
 *   session only); refused with 0x04 for an invalid name, 0x05 for a wrong password or a guest
 *   using a registered name, 0x06 when the user is already connected. The users named by --admin
 *   get level 5. No user is a subscriber (flag 0x4): the stand-in sells no subscription, so
 *   clients answer the recent list's items themselves and send no 1093.
 * - One room, "Lobby" (id 1, type 0), at the start. Global list 0 holds the started games, list 1
 *   the challenges.
 * - Rooms: 794 numbered -1 from a registered user makes a room (the next number) with the owner,
 *   type, name, description and flags given (the password is kept nowhere: entering sends none);
 *   numbered as a listed room, from an administrator, it changes that room. Either way its 0x318
 *   entry goes to everyone and its 0x4319 [owner, description] to its members. The owner may warn
 *   (0x4306) as moderators do and keeps a name list: 0x4311 adds, 0x4312 removes, each answered,
 *   as the owner's 0x4319 is, with the whole list (0x4316, reset and announced).
 * - Rank graph (0x1E): one value a day from the account's first day to now, at least the two a
 *   line needs: the rank held then as rating points, the middle of those the client reads as
 *   that rank (value / 100 + 31, rounded toward 0), or Short.MAX_VALUE where there was none.
 *   Only 26 sets a rank.
 * - A tell (46) to a registered user offline is kept (the sender gets its line back as when
 *   delivered) and sent as 0x29 [sender, time, text]* at each login until the user drops them
 *   (36); to an unknown name it gets 0x0A. The operator's line "tell FROM NAME TEXT" is such a
 *   tell from FROM (a name, a user or not) to the user NAME.
 * - Recent games (0x44E): one entry a game, when a user first joins another's game (a challenge
 *   or a started game), naming its creator, and for the creator when its game starts, naming the
 *   opponent; timed then, with the named user's level, and sent at once. A login gets 0x44F (the
 *   server's time) and the entries of the 35 days the recent menu shows; 1102 [start, end] gets
 *   those in that range.
 * - A challenge (0x4305) is a game with no handicap byte, its creator in all three seats. A joiner
 *   gets the creator's settings as 0x4400 (joiner black, creator white); proposals are relayed
 *   between the creator and each challenger, and the game starts when one side proposes what the
 *   other proposed last (black and white as in that proposal, whatever the game's type). A game's
 *   first board is 0x4428, its whole tree with its history loaded: the players' names on its
 *   root, as the game window reads them, and the rules on the first node under it.
 * - 0x4317 from a challenge's creator starts a game of the type it names at once with a challenger
 *   still in the challenge, in the order named (first black, as in proposals), listed in the room
 *   and joined by both players; the creator then leaves the challenge as usual.
 * - Undo: 0x440C from a player asks the opponent (server 0x440E); the opponent's 0x440F takes back
 *   the asker's last move (and the opponent's after it); an admin's 0x4438 takes back one move.
 * - Two passes in a row start the scoring: territory (type 22 properties) and each seat's score
 *   (type 34, half points) on the current node, dead stones marked and unmarked by whole chains
 *   (0x4407), accepted by 0x4408 (command 5); when both accept, 0x440B (side 0 black, side 1
 *   white: points, territory, prisoners, dead stones taken, komi, margin, stones; quarters where
 *   the client reads quarters) and the result.
 * - Clocks: at the start, after each move or undo, when the scoring starts or ends and at the end,
 *   0x4437 (both seats' milliseconds and stones, as GoClock holds them) and 0x440A (the time of
 *   the colour to play, whether its clock runs, never the warning); a joiner gets both. The server
 *   charges the mover's time as GoClock counts it (byo-yomi periods folded in, a period used in
 *   part given back; Canadian stones counted down, a new period after the last). A move after the
 *   time ran out, or the time running out unmoved, loses on time: result 0x4000 (type 25 kind 2).
 *   0x440D from a player adds the seconds to the opponent's clock (the colour it names), the
 *   running clock charged first; then 0x4437 and 0x440A as after a move.
 * - A started game both players left unfinished is kept: its clock stops, it leaves the lists, and
 *   both players' histories get its record with no result (0x4003).
 *   0x430A from one of them brings it back to that room as a setup game (flag 0x2000000, clocks
 *   stopped) that the asker joins and others may join; it goes when all have left, and may come
 *   back again. Its replay shows the nodes at the times they were made: a joiner gets 0x4449 (the
 *   time from the first node to the last), 0x444B and the replay's node as current (0x4406); it
 *   starts paused at the first node. 0x444B from anyone in it sets the speed (hundredths) and the
 *   time (-1: where it is) for everyone; playing, it reaches the end with 0x4448, then 0x444C.
 * - Game chat 0x4436 (and 0x4450 from level 3) goes to everyone in the game as 0x4450 "name: text"
 *   and a line end (the client writes the text as it comes). 0x4434 [mode] from anyone in a game
 *   (the lecture mode) goes to everyone in it, and is kept for the game's lines but not sent to
 *   later joiners. In mode 2 a 0x4436 from anyone but the opponent colour (the creator, or
 *   White in a started game of type 3 and up, as Game.getOpponentColor) goes to that player
 *   alone as 0x4436 "name: text", and the opponent colour's notes (0x443F) go as its game lines
 *   (a note, a paragraph of the pane, comes with its line end).
 * - Voice: the first 0x4442 of a game sends 0x443D with the game id, which listeners send back
 *   after 0x05; they get every chunk so far, then each new one; 0x4443 sends them 0x0001.
 * - Admin (level 4 and up): 256 broadcast, 23 shutdown after the seconds given, 26 sets a rating,
 *   12 removes an account, 43 disconnects a user; MOTD (25) from level 3, served over HTTP. 15
 *   names one name only: the account under it (ignoring case) takes its spelling, which the
 *   user's session takes from 0x202 (the client keeps itself when the names equal ignoring case).
 *   0x4440 sets a game's owner (0x800000) and teaching (0x1000000) flags; its record (0x4401)
 *   goes to all who hold the game.
 * - Notices: with --idle, 0x16 to a user that sent nothing but the client's timed refreshes (792,
 *   0x430B, 0x4504) for that time, once until it sends again. The others go out by the
 *   operator's line "notice NAME TYPE [TEXT] [NUMBER]" (TYPE as command() lists). The answers
 *   22, 35 and 1051 are printed.
 * - Records (0x202 reason 2, the profile's history): id the time the game was saved, duplicate
 *   index the number of the pair's games saved earlier that day. Archive: each finished game as
 *   SGF on the HTTP port, at its record's path (named by the creator alone in types 0 and 1).
 * - Control of a board: a game has an owner, none at first, its creator in a started game of type 0
 *   or 1. 0x441A [name] from the owner, a player, the creator of a game of type 0 to 2 or level 4
 *   and up makes the named user in the game the owner (an empty name: none); everyone in it gets
 *   0x441A [owner], but one given control by another gets 0x441E [giver], and a later joiner gets
 *   0x441A after its first board. The owner's tree edits are taken as a player's; when it leaves
 *   the game, 0x441D to all in it. 0x4422 [name][sender] from the opponent colour in the lecture
 *   mode, naming a user in the game, goes to that user and back; that user's lines then go to all.
 * Not done: a locked room's name list lets in or keeps out no one; 1093 (only a subscriber's
 * client sends it).
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

public final class StandInServer {
    private final int port, httpPort;
    private final HashSet<String> admins = new HashSet<>();
    private final HashMap<String, User> users = new HashMap<>();
    private final ArrayList<Conn> conns = new ArrayList<>();
    private final ArrayList<Room> rooms = new ArrayList<>();
    private final TreeMap<Integer, Hold> games = new TreeMap<>();
    /** Finished games no longer held in games, for the archive. */
    private final TreeMap<Integer, Hold> ended = new TreeMap<>();
    /** Games both players left unfinished, by their record's id, for 0x430A to load. */
    private final HashMap<Long, Hold> kept = new HashMap<>();
    private final HashMap<String, String> motd = new HashMap<>();
    private final long startTime = System.currentTimeMillis();
    private final Timer timer = new Timer(true);
    private ServerSocket listener;
    private HttpServer http;
    private boolean stopped;
    private int nextGame = 1;
    /** Milliseconds idle before the 0x16 warning (--idle seconds); 0: never. */
    long idle;
    private static final long DAY = 86400000L;
    // Counters for the statistics (0x15).
    private long logins, guestLogins, maxOnline, maxGuests, chatLines, gamesMade, maxPlaying, gamesEnded,
            moves, messages, broadcasts, framesIn, framesOut, bytesIn, bytesOut, audioBytes, listens;

    public StandInServer(int port, int httpPort, String... admins) {
        this.port = port;
        this.httpPort = httpPort;
        for (String name : admins)
            this.admins.add(Player.normalize(name));
        rooms.add(new Room(1, "Lobby"));
    }

    public static void main(String[] args) throws IOException {
        int port = 2379, httpPort = 2380, idle = 0;
        ArrayList<String> admins = new ArrayList<>();
        String text = "";
        for (int i = 0; i + 1 < args.length; i += 2)
            switch (args[i]) {
            case "--admin": admins.add(args[i + 1]); break;
            case "--port": port = Integer.parseInt(args[i + 1]); break;
            case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
            case "--motd": text = args[i + 1]; break;
            case "--idle": idle = Integer.parseInt(args[i + 1]); break;
            default: throw new IllegalArgumentException(args[i]);
            }
        StandInServer server = new StandInServer(port, httpPort, admins.toArray(new String[0]));
        server.motd.put("", text);
        server.idle = idle * 1000L;
        server.start();
        System.out.println("Stand-in server on localhost:" + port + ", message of the day on localhost:" + httpPort
                + ", admins " + admins);
        BufferedReader operator = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = operator.readLine()) != null; )
            server.command(line);
    }

    /**
     * An operator's line: "notice NAME TYPE [TEXT] [NUMBER]" sends the user online under NAME the
     * notice TYPE: 0x16 and 0x2C bare; 0x25-0x28 and 0x2A the name TEXT and the short NUMBER;
     * 0x2B, 0x314 and 0x315 the name TEXT; 0x30D NAME, the text TEXT and the long NUMBER.
     * "tell FROM NAME TEXT" is a tell from FROM to the user NAME, kept while NAME is offline.
     */
    synchronized void command(String line) {
        Matcher m = TELL.matcher(line.trim());
        User t = m.matches() ? user(m.group(2)) : null;
        if (t != null) {
            Packet p = new Packet((short) 0x2E);
            User from = user(m.group(1));
            if (from != null)
                from.write(p);
            else
                new Player(m.group(1)).write(p);
            p.writeName(t.name);
            p.write(m.group(3));
            tell(p, m.group(1), t, m.group(3));
            return;
        }
        m = NOTICE.matcher(line.trim());
        t = m.matches() ? user(m.group(1)) : null;
        if (t == null || t.conn == null) {
            System.out.println("stand-in server: notice NAME TYPE [TEXT] [NUMBER], NAME online,"
                    + " TYPE 0x16 0x25-0x28 0x2A-0x2C 0x30D 0x314 0x315; tell FROM NAME TEXT, NAME registered");
            return;
        }
        int type = Integer.decode(m.group(2));
        String text = m.group(3) == null ? "" : m.group(3);
        long number = m.group(4) == null ? 0 : Long.parseLong(m.group(4));
        Packet p = new Packet((short) type);
        if (type == 0x30D) {
            p.writeName(t.name);
            p.writeChars(text, 50);
            p.writeLong(number);
        } else if (type != 0x16 && type != 0x2C)
            p.writeName(text);
        if (type >= 0x25 && type <= 0x2A)
            p.writeShort((short) number);
        t.conn.send(p);
    }

    private static final Pattern TELL = Pattern.compile("(?i)tell (\\S+) (\\S+) (.+)");
    private static final Pattern NOTICE = Pattern.compile(
            "(?i)notice (\\S+) (0x(?:16|2[5-8a-c]|30d|31[45]))(?: (.*?))??(?: (-?\\d+))?");

    /** Listens on this machine's loopback address; a port of 0 takes a free one (see port()). */
    public synchronized void start() throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::serve);
        http.start();
        new Thread(this::accept, "stand-in server").start();
        timer.schedule(new TimerTask() { public void run() { warnIdle(); } }, 1000, 1000);
    }

    /** 0x16 to each user that sent nothing but the client's timed refreshes for the idle time. */
    private synchronized void warnIdle() {
        long now = System.currentTimeMillis();
        for (Conn k : conns)
            if (idle > 0 && k.user != null && now - k.active >= idle) {
                k.active = Long.MAX_VALUE;
                k.send(new Packet((short) 0x16));
            }
    }

    public int port() { return listener.getLocalPort(); }

    public void stop() {
        synchronized (this) {
            stopped = true;
            for (Conn c : conns)
                c.close();
            for (Hold g : games.values())
                for (Socket s : g.listeners)
                    close(s);
        }
        close(listener);
        http.stop(0);
        timer.cancel();
    }

    private static void close(java.io.Closeable c) {
        try { c.close(); } catch (IOException e) { }
    }

    private void accept() {
        for (;;) {
            Socket socket;
            try { socket = listener.accept(); } catch (IOException e) { return; }
            Thread t = new Thread(() -> serve(socket), "stand-in connection");
            t.setDaemon(true);
            t.start();
        }
    }

    /** One connection: the 0x04 session (zlib to the client) or the 0x05 voice channel. */
    private void serve(Socket socket) {
        Conn c = null;
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            int kind = in.read();
            if (kind == 5) {
                listen(socket, in);
                return;
            }
            if (kind != 4)
                return;
            socket.getOutputStream().write(3);
            c = new Conn(socket, new DeflaterOutputStream(socket.getOutputStream(), true));
            synchronized (this) {
                if (stopped)
                    return;
                conns.add(c);
            }
            for (;;) {
                LittleEndianReader r = new LittleEndianReader(in);
                int size = r.remaining() + 2, type = r.readShort() & 0xFFFF;
                if (type == 0xFFFF)
                    return;
                synchronized (this) {
                    framesIn++;
                    bytesIn += size;
                    if (type != 792 && type != 0x430B && type != 0x4504)
                        c.active = System.currentTimeMillis();
                    try {
                        handle(c, type, r);
                    } catch (RuntimeException e) {
                        System.err.println("stand-in server: packet 0x" + Integer.toHexString(type) + ": " + e);
                    }
                }
            }
        } catch (IOException e) {
        } finally {
            if (c != null)
                synchronized (this) { drop(c); }
        }
    }

    private void handle(Conn c, int type, LittleEndianReader r) {
        if (c.user == null) {
            if (type == 0)
                login(c, r);
            return;
        }
        User u = c.user;
        if ((type & 0x4000) != 0) {
            int key = r.readShort();
            int kind = (type >> 8) & 0x3F;
            if (kind == 3)
                for (Room room : rooms)
                    if (room.id == key)
                        room(c, room, type, r);
            if (kind == 4 && games.containsKey(key))
                game(c, games.get(key), type, r);
            if (kind == 5 && (key == 0 || key == 1) && (c.lists[key] = type != 0x4501))
                c.send(entries(key, listed(key)));
            return;
        }
        User t;
        Packet p;
        switch (type) {
        case 7:
            profile(c, r.readName());
            return;
        case 8:
            saveProfile(c, r);
            return;
        case 12:
            if (u.level >= 4 && (t = users.remove(Player.normalize(r.readName()))) != null && t.conn != null)
                t.conn.close();
            return;
        case 15:
            String spelling = r.readName();
            if (u.level >= 4 && (t = user(spelling)) != null) {
                t.name = spelling;
                update(t, 0, c);
                // The client names its connection with what 0x202 said from the next frame on.
                if (t.conn != null)
                    t.conn.host = spelling;
            }
            return;
        case 20:
            stats(c);
            return;
        case 22:
            System.out.println("stand-in server: " + u.name + " answered the idle warning (22)");
            return;
        case 29:
            return;
        case 35:
            r.readName();
            System.out.println("stand-in server: " + u.name + " answered request " + r.readShort() + " (35): "
                    + r.readStringUntilNull());
            return;
        case 36:
            u.pending = null;
            return;
        case 23:
            if (u.level >= 4)
                timer.schedule(new TimerTask() { public void run() { stop(); } }, Math.max(0, r.readInt()) * 1000L);
            return;
        case 25:
            if (u.level >= 3)
                motd.put(r.readFixedAscii(5), r.readStringUntilNull());
            return;
        case 26:
            if (u.level >= 4 && (t = user(r.readName())) != null) {
                t.rating = r.readShort();
                t.ranks.put(System.currentTimeMillis(), t.rating);
                update(t, 0, c);
            }
            return;
        case 30:
            String name = r.readStringUntilNull();
            p = new Packet((short) 0x1E);
            p.writeName(name);
            if ((t = user(name)) != null)
                for (long now = System.currentTimeMillis(), i = Math.max(1, (now - t.created) / DAY); i >= 0; i--) {
                    Map.Entry<Long, Integer> at = t.ranks.floorEntry(now - i * DAY);
                    int rank = at == null ? 0 : at.getValue();
                    p.writeShort(rank < 1 ? Short.MAX_VALUE : (short) ((rank - 31) * 100 + (rank > 30 ? 50 : -50)));
                }
            c.send(p);
            return;
        case 31:
            p = new Packet((short) 0x1F);
            p.writeInt(r.readInt());
            c.send(p);
            return;
        case 33:
            avatar(c, r);
            return;
        case 43:
            if (u.level >= 4 && (t = user(r.readName())) != null && t.conn != null)
                t.conn.close();
            return;
        case 45:
            r.readName();
            if ((t = user(r.readName())) != null && t.conn != null) {
                p = new Packet((short) 0x2D);
                p.writeName(u.name);
                t.conn.send(p);
            }
            return;
        case 46:
            r.readName();
            r.readInt();
            String to = r.readName(), text = r.readStringUntilNull();
            if ((t = user(to)) == null) {
                p = new Packet((short) 0x0A);
                p.writeName(to);
                c.send(p);
                return;
            }
            p = new Packet((short) 0x2E);
            u.write(p);
            p.writeName(t.name);
            p.write(text);
            tell(p, u.name, t, text);
            c.send(p);
            return;
        case 256:
            if (u.level >= 4) {
                broadcasts++;
                p = new Packet((short) 0x100);
                p.write(r.readStringUntilNull());
                for (Conn k : conns)
                    if (k.user != null)
                        k.send(p);
            }
            return;
        case 512:
            c.watched.add(Player.normalize(name = r.readStringUntilNull()));
            if ((t = user(name)) != null) {
                p = new Packet((short) 0x202);
                p.writeInt(0);
                t.write(p);
                c.send(p);
            }
            return;
        case 513:
            c.watched.remove(Player.normalize(r.readStringUntilNull()));
            return;
        case 792:
            int roomType = r.readByte();
            p = new Packet((short) 0x318);
            for (Room room : rooms)
                if (room.type == roomType)
                    roomEntry(p, room);
            c.send(p);
            return;
        case 794:
            saveRoom(c, r);
            return;
        case 795:
            p = new Packet((short) 0x318);
            while (r.remaining() > 0) {
                int id = r.readShort();
                for (Room room : rooms)
                    if (room.id == id)
                        roomEntry(p, room);
            }
            c.send(p);
            return;
        case 1043:
            name = r.readName();
            long since = r.readLong();
            p = new Packet((short) 0x414);
            p.writeName(name);
            p.writeBoolean(false);
            if ((t = user(name)) != null)
                for (byte[] record : t.history)
                    if (since == 0 || readLong(record) > since)
                        p.writeBytes(record, 0, record.length);
            c.send(p);
            return;
        case 1051:
            System.out.println("stand-in server: " + u.name + " answered 0x30D for " + r.readName() + " (1051): "
                    + r.readLong());
            return;
        case 1102:
            long start = r.readLong();
            c.send(recentList(u.recent.subMap(start, Math.max(start, r.readLong()))));
            return;
        }
        unhandled(type);
    }

    private static void unhandled(int type) {
        System.err.println("stand-in server: packet 0x" + Integer.toHexString(type) + " not handled");
    }

    /** A tell (0x2E) to t: sent when t is online, else its text kept with the sender's name for t's logins. */
    private void tell(Packet p, String from, User t, String text) {
        messages++;
        if (t.conn != null)
            t.conn.send(p);
        else {
            if (t.pending == null)
                t.pending = new Packet((short) 0x29);
            t.pending.writeName(from);
            t.pending.writeLong(System.currentTimeMillis());
            t.pending.writeString(text);
        }
    }

    private User user(String name) { return users.get(Player.normalize(name)); }

    private void login(Conn c, LittleEndianReader r) {
        r.readInt();
        r.readInt();
        r.readInt();
        String name = r.readName();
        long password = r.readLong();
        boolean guest = r.readBoolean();
        r.readShort();
        String locale = r.readFixedAscii(5);
        // The client keeps the checksum with the name it logged in with until 0x01 names it.
        c.host = name.length() > 0 ? name : " ";
        User u = user(name);
        int refusal = !Player.isValidName(name) ? 4 : u == null ? 0 : u.conn != null ? 6
                : guest || u.guest || u.password != password ? 5 : 0;
        if (refusal != 0) {
            c.send(new Packet((short) refusal));
            c.close();
            return;
        }
        if (u == null) {
            users.put(Player.normalize(name), u = new User(name, guest, password));
            if (admins.contains(Player.normalize(name)))
                u.level = 5;
        }
        String lang = locale.length() >= 2 ? locale.substring(0, 2) : "en";
        u.locale = locale.length() == 5 ? locale : lang + "_" + lang.toUpperCase(Locale.ROOT);
        u.conn = c;
        c.user = u;
        logins++;
        guestLogins += guest ? 1 : 0;
        maxOnline = Math.max(maxOnline, online(false));
        maxGuests = Math.max(maxGuests, online(true));
        Packet ok = new Packet((short) 1);
        u.write(ok);
        ok.writeShort((short) 0);
        ok.writeShort((short) 0);
        c.send(ok);
        update(u, 0, null);
        if (u.pending != null)
            c.send(u.pending);
        long now = System.currentTimeMillis();
        Packet time = new Packet((short) 0x44F);
        time.writeLong(now);
        c.send(time);
        // The entries of the 35 days the client's recent menu shows; older ones on its asking (1102).
        c.send(recentList(u.recent.tailMap(now - 35 * DAY)));
    }

    private int online(boolean guests) {
        int n = 0;
        for (Conn k : conns)
            n += k.user != null && (!guests || k.user.guest) ? 1 : 0;
        return n;
    }

    /** The connection has ended: the user leaves its rooms and games and goes offline. */
    private void drop(Conn c) {
        conns.remove(c);
        User u = c.user;
        if (u == null)
            return;
        for (Room room : rooms)
            if (room.members.contains(c))
                leaveRoom(c, room);
        for (Hold g : new ArrayList<>(games.values()))
            leaveGame(c, g);
        u.conn = null;
        if (u.guest)
            users.remove(Player.normalize(u.name));
        update(u, 0, null);
    }

    /** 0x202 about the user to itself, to those who watch it (512) and to one more connection. */
    private void update(User t, int reason, Conn also) {
        Packet p = new Packet((short) 0x202);
        p.writeInt(reason);
        t.write(p);
        for (Conn k : conns)
            if (k.user != null && (k.user == t || k == also || k.watched.contains(Player.normalize(t.name))))
                k.send(p);
    }

    private void profile(Conn c, String name) {
        User t = user(name);
        Packet p = new Packet((short) (t == null ? 0x09 : 0x08));
        if (t == null) {
            p.writeName(name);
            c.send(p);
            return;
        }
        p.writeBoolean(false);
        t.write(p);
        p.writeLong(0);
        p.writeChars(t.title, 50);
        p.writeChars(t.summary, 70);
        p.writeChars(t.notes, 1000);
        p.writeFixedString("", 100);
        p.writeLong(t.created);
        p.writeLong(t.modified);
        p.writeFixedString(t.locale, 5);
        p.writeLong(t.lastPlayed);
        c.send(p);
    }

    /** Packet 8, from the user itself or an admin; 0x202 reason 1 makes the client ask again. */
    private void saveProfile(Conn c, LittleEndianReader r) {
        boolean newPassword = r.readBoolean();
        Player owner = new Player(r);
        long password = r.readLong();
        String title = r.readChars(50), summary = r.readChars(70), notes = r.readChars(1000);
        User t = user(owner.name), u = c.user;
        if (t == null || t != u && u.level < 4)
            return;
        t.title = title;
        t.summary = summary;
        t.notes = notes;
        if (newPassword && !t.guest)
            t.password = password;
        t.flags = (owner.isPublic() ? 0x40000 : 0) | (owner.isPrivateMode() ? 0x200000 : 0)
                | (owner.isNotified() ? 0x400000 : 0);
        if (u.level >= 4)
            t.level = owner.getLevel();
        t.modified = System.currentTimeMillis();
        update(t, 1, c);
    }

    /** Packet 33: a name alone asks for the avatar (0x21), a name and bytes store it. */
    private void avatar(Conn c, LittleEndianReader r) {
        String name = r.readName();
        User t = user(name);
        if (r.remaining() == 0) {
            Packet p = new Packet((short) 0x21);
            p.writeName(name);
            if (t != null && t.avatar != null)
                p.writeBytes(t.avatar, 0, t.avatar.length);
            c.send(p);
        } else if (t != null && (t == c.user || c.user.level >= 4)) {
            t.avatar = rest(r);
            update(t, 0, null);
        }
    }

    private void stats(Conn c) {
        int members = 0, watching = 0, playing = 0, accounts = 0;
        for (Room room : rooms)
            members += room.members.size();
        for (Hold g : games.values()) {
            watching += g.watchers.size();
            playing += g.started && !g.finished ? 1 : 0;
        }
        for (User t : users.values())
            accounts += t.guest ? 0 : 1;
        Packet p = new Packet((short) 0x15);
        p.writeShort((short) 1);
        p.writeShort((short) 0);
        p.writeShort((short) 0);
        p.writeLong(startTime / 1000);
        long[] cells = { online(false), maxOnline, logins, online(true), maxGuests, guestLogins, accounts,
                rooms.size(), members, chatLines, games.size(), playing, gamesMade, watching, gamesEnded, moves,
                messages, broadcasts };
        for (long cell : cells)
            p.writeInt((int) cell);
        for (long total : new long[] { framesIn, framesOut, bytesIn, bytesOut, audioBytes, listens })
            p.writeLong(total);
        c.send(p);
    }

    private void roomEntry(Packet p, Room room) {
        int count = 0;
        for (Hold g : games.values())
            count += g.room == room ? 1 : 0;
        p.writeShort((short) room.id);
        p.writeByte((byte) room.flags);
        p.writeByte((byte) room.type);
        p.writeShort((short) room.members.size());
        p.writeShort((short) count);
        p.writeString(room.name);
    }

    private void room(Conn c, Room room, int type, LittleEndianReader r) {
        User u = c.user;
        switch (type) {
        case 0x4300:
            room.members.add(c);
            Packet all = ent(0x4300, room.id), one = ent(0x4300, room.id);
            // The newcomer first: the client keeps the members listed from its own record on.
            u.write(all);
            for (Conn m : room.members)
                if (m != c)
                    m.user.write(all);
            c.send(all);
            u.write(one);
            for (Conn m : room.members)
                if (m != c)
                    m.send(one);
            c.send(roomGames(room));
            return;
        case 0x4301: case 0x4306:
            r.readName();
            if (!room.members.contains(c) || type == 0x4306 && u.level < 3 && !owns(u, room))
                return;
            chatLines++;
            Packet line = ent(type, room.id);
            line.writeName(u.name);
            line.write(r.readRemainingString());
            for (Conn m : room.members)
                m.send(line);
            return;
        case 0x4302:
            if (room.members.contains(c))
                leaveRoom(c, room);
            return;
        case 0x4305:
            create(c, room, r);
            return;
        case 0x4317:
            place(c, room, r);
            return;
        case 0x430A:
            load(c, room, kept.get(r.readLong()));
            return;
        case 0x430B:
            if (room.members.contains(c))
                c.send(roomGames(room));
            return;
        case 0x4319:
            c.send(topic(room));
            if (owns(u, room))
                c.send(names(room));
            return;
        case 0x4311: case 0x4312:
            String name = Player.normalize(r.readName());
            if (owns(u, room)) {
                if (type == 0x4311)
                    room.names.add(name);
                else
                    room.names.remove(name);
                c.send(names(room));
            }
            return;
        }
        unhandled(type);
    }

    private static boolean owns(User u, Room room) {
        return Player.normalize(u.name).equals(Player.normalize(room.owner));
    }

    /** 0x4319: the room's owner and description. */
    private static Packet topic(Room room) {
        Packet p = ent(0x4319, room.id);
        p.writeName(room.owner);
        p.write(room.topic);
        return p;
    }

    /** 0x4316 to the owner: the room's whole name list, announced. */
    private static Packet names(Room room) {
        Packet p = ent(0x4316, room.id);
        p.writeBoolean(true);
        p.writeBoolean(true);
        for (String name : room.names)
            p.writeName(name);
        return p;
    }

    /**
     * 794: a new room (number -1) from a registered user, or a listed room's record from an
     * administrator; its 0x318 entry goes to everyone, its 0x4319 to its members.
     */
    private void saveRoom(Conn c, LittleEndianReader r) {
        String owner = r.readName();
        r.readFixedAscii(5);
        int id = r.readShort(), type = r.readByte();
        String name = r.readStringUntilNull(), topic = r.readStringUntilNull();
        Room room = null;
        for (Room k : rooms)
            if (k.id == id)
                room = k;
        if (id == -1 ? c.user.guest : room == null || c.user.level < 4)
            return;
        if (room == null)
            rooms.add(room = new Room(rooms.size() + 1, name));
        room.name = name;
        room.type = type;
        room.flags = r.readByte();
        room.owner = owner;
        room.topic = topic;
        Packet entry = new Packet((short) 0x318);
        roomEntry(entry, room);
        for (Conn k : conns)
            if (k.user != null)
                k.send(entry);
        for (Conn m : room.members)
            m.send(topic(room));
    }

    /** A recent game of the user, now, unless it has the game: the other user and the game, sent (0x44E). */
    private void recent(User u, User other, Hold g) {
        for (Object[] seen : u.recent.values())
            if (seen[1] == g)
                return;
        long now = System.currentTimeMillis();
        u.recent.put(now, new Object[] { other, g });
        if (u.conn != null)
            u.conn.send(recentList(u.recent.subMap(now, now + 1)));
    }

    /** 0x44E: the entries added, each its time, the other user's name and level. */
    private static Packet recentList(SortedMap<Long, Object[]> entries) {
        Packet p = new Packet((short) 0x44E);
        for (Map.Entry<Long, Object[]> e : entries.entrySet()) {
            User other = (User) e.getValue()[0];
            p.writeBoolean(true);
            p.writeLong(e.getKey());
            p.writeName(other.name);
            p.writeByte((byte) other.level);
        }
        return p;
    }

    private void leaveRoom(Conn c, Room room) {
        Packet left = ent(0x4302, room.id);
        left.writeName(c.user.name);
        for (Conn m : room.members)
            m.send(left);
        room.members.remove(c);
    }

    private Packet roomGames(Room room) {
        Packet p = ent(0x4304, room.id);
        for (Hold g : games.values())
            if (g.room == room) {
                p.writeShort((short) g.id);
                writeGame(p, g);
            }
        return p;
    }

    /** 0x4305: a challenge made from a room request; 0x412 when it cannot be made. */
    private void create(Conn c, Room room, LittleEndianReader r) {
        short request = r.readShort();
        int mode = r.readByte() & 0xFF, flags = r.readByte();
        Rules rules = new Rules();
        try {
            BoardState.readRules(rules, r);
        } catch (IllegalArgumentException e) {
            mode = 0x7F;
        }
        if (!room.members.contains(c) || (mode & 0x7F) > 6) {
            Packet no = new Packet((short) 0x412);
            no.writeShort(request);
            c.send(no);
            return;
        }
        Hold g = new Hold(nextGame++, room, c.user, r.readRemainingString(), mode, flags, rules);
        games.put(g.id, g);
        gamesMade++;
        g.watchers.add(c);
        toRoom(g);
        toList(1, g);
        Packet made = ent(0x442F, g.id), in = ent(0x4403, g.id);
        made.writeShort(request);
        c.send(made);
        c.user.write(in);
        c.send(in);
    }

    /** The game's entry (0x4304) to its room's members. */
    private void toRoom(Hold g) {
        Packet entry = ent(0x4304, g.room.id);
        entry.writeShort((short) g.id);
        writeGame(entry, g);
        for (Conn m : g.room.members)
            m.send(entry);
    }

    /**
     * 0x4317 from a challenge's creator: a game of the type named with one of its challengers, in
     * the order named (first black), started at once, listed in the room and joined by both.
     */
    private void place(Conn c, Room room, LittleEndianReader r) {
        Hold g = games.get((int) r.readShort());
        User a = user(new Player(r).name), b = user(new Player(r).name), challenger = a == c.user ? b : a;
        int mode = r.readByte() & 0xFF, flags = r.readByte();
        Rules rules = new Rules();
        BoardState.readRules(rules, r);
        if (g == null || g.started || c.user != g.creator || a != c.user && b != c.user || challenger == null
                || challenger.conn == null || !g.watchers.contains(challenger.conn) || (mode & 0x7F) > 6)
            return;
        Hold h = new Hold(nextGame++, room, c.user, g.name, mode, flags, rules);
        games.put(h.id, h);
        gamesMade++;
        start(h, a, b, mode, rules);
        toRoom(h);
        join(c, h);
        join(challenger.conn, h);
    }

    /**
     * 0x430A: a kept game back in the room as a setup game (flag 0x2000000) that replays its moves,
     * joined by the player asking.
     */
    private void load(Conn c, Room room, Hold g) {
        if (g == null || c.user != g.black && c.user != g.white || !room.members.contains(c))
            return;
        if (!games.containsKey(g.id)) {
            g.room = room;
            g.setup = true;
            g.position = g.speed = 0;
            games.put(g.id, g);
            toList(0, g);
            toRoom(g);
        }
        join(c, g);
    }

    private void game(Conn c, Hold g, int type, LittleEndianReader r) {
        User u = c.user;
        int seat = !g.started ? 2 : u == g.black ? 0 : u == g.white ? 1 : 2;
        boolean playing = g.started && !g.finished && !g.setup && seat < 2 && g.watchers.contains(c);
        User lecturer = g.started && (g.mode & 0x7F) > 2 ? g.white : g.creator;
        switch (type) {
        case 0x4403:
            join(c, g);
            return;
        case 0x4404:
            leaveGame(c, g);
            return;
        case 0x4400:
            propose(c, g, r);
            return;
        case 0x4429:
            User out = user(r.readStringUntilNull());
            if (!g.started && u == g.creator && out != null && out.conn != null && g.watchers.contains(out.conn)) {
                out.conn.send(ent(0x4429, g.id));
                leaveGame(out.conn, g);
            }
            return;
        case 0x4427: case 0x440E:
            BoardPoint point = type == 0x440E ? BoardPoint.INVALID : readPoint(r, g.rules.size);
            if (playing && !g.scoring && point != null)
                move(g, seat, point);
            return;
        case 0x440C:
            Conn other = (seat == 0 ? g.white : g.black).conn;
            if (playing && other != null && g.watchers.contains(other)) {
                g.undoBy = seat;
                other.send(ent(0x440E, g.id));
            }
            return;
        case 0x440F:
            if (playing && g.undoBy == 1 - seat)
                undo(g, g.undoBy);
            return;
        case 0x4438:
            if (g.started && !g.finished && u.level >= 4)
                undo(g, 2);
            return;
        case 0x440D:
            int seconds = r.readInt();
            if (playing && !g.scoring && r.readByte() == 1 - seat) {
                charge(g, g.turn, false);
                g.time[1 - seat] += seconds * 1000;
                run(g, g.turn);
            }
            return;
        case 0x4410:
            if (playing) {
                Packet won = ent(0x4410, g.id);
                won.writeByte((byte) (1 - seat));
                toWatchers(g, won);
                finish(g, seat == 0 ? 0x4001 : -0x4001, new NodeProperty(25, 1, seat == 0 ? 1.0 : -1.0));
            }
            return;
        case 0x4407:
            point = readPoint(r, g.rules.size);
            if (playing && g.scoring && point != null && point != BoardPoint.INVALID)
                mark(g, point, r.readBoolean());
            return;
        case 0x4408:
            if (playing && g.scoring)
                accept(g, seat);
            return;
        case 0x4406:
            if (g.started && g.watchers.contains(c) && (seat < 2 || u.level >= 4 || u == g.owner))
                edit(g, r);
            return;
        case 0x441A:
            String named = r.readStringUntilNull();
            User to = named.isEmpty() ? null : user(named);
            if (g.watchers.contains(c) && (u == g.owner || u == g.black || u == g.white || u.level >= 4
                    || u == g.creator && (g.mode & 0x7F) <= 2) && (to == null ? named.isEmpty() : g.watchers.contains(to.conn))) {
                g.owner = to;
                for (Conn w : g.watchers)
                    w.send(w.user == to && to != u ? name(ent(0x441E, g.id), u) : owner(g));
            }
            return;
        case 0x4422:
            to = user(r.readStringUntilNull());
            if (g.chat == 2 && u == lecturer && to != null && g.watchers.contains(to.conn)) {
                g.speaker = to;
                Packet leave = name(name(ent(0x4422, g.id), to), u);
                to.conn.send(leave);
                if (to != u)
                    c.send(leave);
            }
            return;
        case 0x4436: case 0x4450: case 0x443F:
            boolean lecture = g.chat == 2 && g.watchers.contains(c);
            if (lecture && type == 0x4436 && u != lecturer && u != g.speaker) {
                Packet line = ent(0x4436, g.id);
                line.write(u.name + ": " + r.readRemainingString());
                if (g.watchers.contains(lecturer.conn))
                    lecturer.conn.send(line);
            } else if (g.watchers.contains(c) && (type == 0x4436 || type == 0x4450 && u.level >= 3
                    || lecture && type == 0x443F && u == lecturer)) {
                Packet line = ent(0x4450, g.id);
                String text = r.readRemainingString();
                line.write(u.name + ": " + text + (text.endsWith("\n") ? "" : "\n"));
                toWatchers(g, line);
            }
            return;
        case 0x4434:
            if (g.watchers.contains(c)) {
                Packet mode = ent(0x4434, g.id);
                mode.writeByte((byte) (g.chat = r.readByte()));
                toWatchers(g, mode);
            }
            return;
        case 0x4442:
            byte[] data = rest(r);
            g.audio.add(data);
            audioBytes += data.length;
            if (!g.voice) {
                g.voice = true;
                toWatchers(g, clock(g));
            }
            toListeners(g, data);
            return;
        case 0x4443:
            toListeners(g, new byte[] { 0, 1 });
            return;
        case 0x4440:
            if (u.level >= 4) {
                g.marks = r.readInt() & 0x1800000;
                toKnowers(g, record(g));
            }
            return;
        case 0x444B:
            if (g.setup && g.watchers.contains(c)) {
                int speed = r.readShort(), time = r.readInt();
                g.position = time < 0 ? replayed(g, line(g)) : time;
                g.since = System.currentTimeMillis();
                g.speed = speed;
                toWatchers(g, speed(g));
                step(g);
            }
            return;
        }
        unhandled(type);
    }

    private void join(Conn c, Hold g) {
        g.watchers.add(c);
        if (c.user != g.creator)
            recent(c.user, g.creator, g);
        Packet all = ent(0x4403, g.id), one = ent(0x4403, g.id);
        for (Conn w : g.watchers)
            w.user.write(all);
        c.send(all);
        c.user.write(one);
        for (Conn w : g.watchers)
            if (w != c)
                w.send(one);
        if (g.started) {
            c.send(tree(g));
            if (g.owner != null)
                c.send(owner(g));
            times(g, c);
        } else if (c.user != g.creator)
            c.send(proposal(g, c.user, g.creator, g.mode, g.flags, g.rules));
        if (g.setup) {
            ArrayList<Node> line = line(g);
            Packet length = ent(0x4449, g.id);
            length.writeInt((int) (line.get(line.size() - 1).made - line.get(0).made));
            c.send(length);
            c.send(speed(g));
            step(g);
        }
        if (g.voice)
            c.send(clock(g));
    }

    private void leaveGame(Conn c, Hold g) {
        if (!g.watchers.contains(c))
            return;
        Packet left = ent(0x4404, g.id);
        left.writeName(c.user.name);
        for (Conn w : g.watchers)
            w.send(left);
        g.watchers.remove(c);
        if (c.user == g.owner) {
            g.owner = null;
            toWatchers(g, ent(0x441D, g.id));
        }
        if (!g.started && c.user == g.creator) {
            for (Conn w : g.watchers) {
                Packet out = ent(0x4404, g.id);
                out.writeName(w.user.name);
                w.send(out);
            }
            g.watchers.clear();
            removeGame(g);
        } else if (!g.started)
            g.proposals.remove(Player.normalize(c.user.name));
        else if ((g.finished || g.setup) && g.watchers.isEmpty())
            removeGame(g);
        else if (!g.finished && !g.setup
                && g.watchers.stream().noneMatch(w -> w.user == g.black || w.user == g.white))
            adjourn(g);
    }

    /**
     * Both players left the unfinished game: its clock stops, it leaves the lists, and it is kept
     * with a record of no result (0x4003) in their histories, for 0x430A to load.
     */
    private void adjourn(Hold g) {
        if (!g.scoring)
            charge(g, g.turn, false);
        if (g.timeout != null)
            g.timeout.cancel();
        removeGame(g);
        save(g, 0x4003);
        kept.put(g.recorded, g);
    }

    private void removeGame(Hold g) {
        Packet gone = ent(0x4402, g.id);
        for (Conn k : knowers(g))
            k.send(gone);
        games.remove(g.id);
        if (g.finished)
            ended.put(g.id, g);
        for (Socket s : g.listeners)
            close(s);
    }

    /** 0x4400 between the creator and a challenger; equal proposals from both sides start it. */
    private void propose(Conn c, Hold g, LittleEndianReader r) {
        User a = user(new Player(r).name), b = user(new Player(r).name), u = c.user;
        int mode = r.readByte() & 0xFF, flags = r.readByte();
        Rules rules = new Rules();
        BoardState.readRules(rules, r);
        if (g.started || a == null || b == null || a == b || (mode & 0x7F) > 6 || u != a && u != b
                || a != g.creator && b != g.creator)
            return;
        User challenger = a == g.creator ? b : a, other = u == g.creator ? challenger : g.creator;
        Object[] last = g.proposals.put(Player.normalize(challenger.name), new Object[] { u, a, b, mode, rules });
        if (last != null && last[0] == other && last[1] == a && last[2] == b && last[3].equals(mode)
                && last[4].equals(rules))
            start(g, a, b, mode, rules);
        else if (other.conn != null && g.watchers.contains(other.conn))
            other.conn.send(proposal(g, a, b, mode, flags, rules));
    }

    /** 0x441A [the owner's name, or empty]. */
    private static Packet owner(Hold g) {
        return name(ent(0x441A, g.id), g.owner);
    }

    private static Packet name(Packet p, User u) {
        p.writeName(u == null ? "" : u.name);
        return p;
    }

    private Packet proposal(Hold g, User first, User second, int mode, int flags, Rules rules) {
        Packet p = ent(0x4400, g.id);
        first.write(p);
        second.write(p);
        p.writeByte((byte) mode);
        p.writeByte((byte) flags);
        BoardState.writeRules(rules, p);
        return p;
    }

    private void start(Hold g, User black, User white, int mode, Rules rules) {
        g.started = true;
        g.black = black;
        g.white = white;
        g.mode = mode;
        g.rules = rules;
        g.proposals.clear();
        recent(g.creator, g.creator == black ? white : black, g);
        Node first = g.node(g.root);
        first.props.add(new NodeProperty(0, rules));
        g.root.props.add(new NodeProperty(2, 0, black.name));
        g.root.props.add(new NodeProperty(2, 1, white.name));
        for (BoardPoint p : handicap(rules))
            first.props.add(new NodeProperty(17, 0, p));
        g.current = first;
        int playing = 0;
        for (Hold h : games.values())
            playing += h.started && !h.finished ? 1 : 0;
        maxPlaying = Math.max(maxPlaying, playing);
        Packet gone = ent(0x4502, 1);
        gone.writeShort((short) g.id);
        for (Conn k : conns)
            if (k.lists[1])
                k.send(gone);
        toList(0, g);
        toKnowers(g, record(g));
        toWatchers(g, tree(g));
        if ((mode & 0x7F) <= 1) {
            g.owner = g.creator;
            toWatchers(g, owner(g));
        }
        for (int i = 0; i < 2; i++)
            g.time[i] = (rules.getMainTime()
                    + (rules.timeSystem == 2 ? rules.getByoYomiTime() * rules.getByoYomiPeriods() : 0)) * 1000;
        run(g, position(g).mode);
    }

    /** Handicap stones on the lines GoBoard.distribute gives: corners, then sides, the centre if odd. */
    private static ArrayList<BoardPoint> handicap(Rules rules) {
        ArrayList<BoardPoint> stones = new ArrayList<>();
        int[] d = GoBoard.distribute(rules.size);
        int h = rules.handicap;
        if (h < 2 || d.length < 2)
            return stones;
        int[][] at = { { d[1], d[0] }, { d[0], d[1] }, { d[1], d[1] }, { d[0], d[0] } };
        for (int i = 0; i < Math.min(h, 4); i++)
            stones.add(BoardPoint.at(at[i][0], at[i][1]));
        if (d.length == 3 && h >= 6) {
            stones.add(BoardPoint.at(d[0], d[2]));
            stones.add(BoardPoint.at(d[1], d[2]));
        }
        if (d.length == 3 && h >= 8) {
            stones.add(BoardPoint.at(d[2], d[0]));
            stones.add(BoardPoint.at(d[2], d[1]));
        }
        if (d.length == 3 && h >= 5 && h % 2 == 1)
            stones.add(BoardPoint.at(d[2], d[2]));
        return stones;
    }

    private static BoardPoint readPoint(LittleEndianReader r, int size) {
        int x = r.readByte(), y = r.readByte();
        return x < 0 ? BoardPoint.INVALID : x < size && y >= 0 && y < size ? BoardPoint.at(x, y) : null;
    }

    /** A move or a pass of the colour to play; a second pass in a row starts the scoring. */
    private void move(Hold g, int seat, BoardPoint point) {
        BoardController board = position(g);
        if (board.mode != seat || board.stateAt(point) != 0)
            return;
        if (!charge(g, seat, true)) {
            timeUp(g, seat);
            return;
        }
        moves++;
        Packet out = ent(0x4406, g.id);
        Node n = g.node(g.current);
        command(out, 0, g.current.id).writeInt(n.id);
        put(n, new NodeProperty(14, seat, point), out);
        command(out, 1, n.id);
        g.current = n;
        NodeProperty before = n.parent.find(14);
        if (point == BoardPoint.INVALID && before != null && before.getPoint() == BoardPoint.INVALID) {
            g.scoring = true;
            territory(g, out);
        }
        toWatchers(g, out);
        run(g, 1 - seat);
    }

    /** Takes back the moves back to and with one of the given colour (2: one move of either). */
    private void undo(Hold g, int color) {
        int count = 0;
        Node n = g.current;
        for (int i = 0; i < 2 && count == 0 && n.find(14) != null; i++, n = n.parent)
            if (color == 2 || n.find(14).getValue() == color)
                count = i + 1;
        if (count == 0)
            return;
        if (!g.scoring)
            charge(g, g.turn, false);
        Packet out = ent(0x4406, g.id);
        for (int i = 0; i < count; i++) {
            command(out, 4, g.current.id);
            g.current.parent.children.remove(g.current);
            g.current = g.current.parent;
        }
        command(out, 1, g.current.id);
        g.undoBy = -1;
        g.scoring = false;
        g.dead.clear();
        toWatchers(g, out);
        run(g, position(g).mode);
    }

    /** Marks or unmarks the chain at the point dead and scores the position again. */
    private void mark(Hold g, BoardPoint point, boolean dead) {
        BoardController board = position(g);
        int color = board.getColor(point);
        if (color == 2)
            return;
        for (Iterator i = board.reachableIterator(point, 7 & ~(1 << color), null); i.hasNext();)
            if (dead)
                g.dead.add((BoardPoint) i.next());
            else
                g.dead.remove(i.next());
        Packet out = ent(0x4406, g.id);
        territory(g, out);
        toWatchers(g, out);
    }

    /** Puts the territory and scores of the position with its dead stones on the current node, afresh. */
    private void territory(Hold g, Packet out) {
        for (NodeProperty p : new ArrayList<>(g.current.props))
            if (p.type == 22 || p.type == 34) {
                g.current.props.remove(p);
                BoardState.writeProperty(p, command(out, 3, g.current.id));
            }
        BoardController board = position(g);
        for (Object p : board.markTerritory(g.dead))
            put(g.current, (NodeProperty) p, out);
        for (int i = 0; i < 2; i++)
            put(g.current, new NodeProperty(34, i, board.getValue(i)), out);
        g.accepted = 0;
        out.writeByte((byte) 5);
        out.writeByte((byte) 0);
    }

    private void accept(Hold g, int seat) {
        g.accepted |= 1 << seat;
        Packet out = ent(0x4406, g.id);
        out.writeByte((byte) 5);
        out.writeByte((byte) g.accepted);
        toWatchers(g, out);
        if (g.accepted != 3)
            return;
        BoardController board = position(g);
        ArrayList land = board.markTerritory(g.dead);
        Packet score = ent(0x440B, g.id);
        for (int i = 0; i < 2; i++) {
            int territory = 0, taken = 0, stones = 0;
            for (Object p : land)
                territory += ((NodeProperty) p).getValue() == i ? 1 : 0;
            for (Iterator it = board.pointIterator(); it.hasNext();) {
                BoardPoint p = (BoardPoint) it.next();
                taken += board.getColor(p) == 1 - i && g.dead.contains(p) ? 1 : 0;
                stones += board.getColor(p) == i && !g.dead.contains(p) ? 1 : 0;
            }
            score.writeInt((int) Math.round(board.getScore(i) * 4));
            score.writeInt(territory);
            score.writeInt(board.captured[i]);
            score.writeInt(taken);
            score.writeInt(i == 1 ? Math.round(g.rules.komi * 4) : 0);
            score.writeInt((int) Math.round((board.getScore(i) - board.getScore(1 - i)) * 4));
            score.writeInt(stones);
        }
        toWatchers(g, score);
        double margin = board.getScore(1) - board.getScore(0);
        finish(g, (int) Math.round(margin * 2), new NodeProperty(25, 0, margin));
    }

    /**
     * The result (short code, above 0 White: points x 2, 0x4001 resigned, 0x4000 on time) on the
     * tree and lists; the clocks stop.
     */
    private void finish(Hold g, int result, NodeProperty prop) {
        if (!g.scoring)
            charge(g, g.turn, false);
        g.finished = true;
        g.scoring = false;
        g.result = result;
        gamesEnded++;
        Packet out = ent(0x4406, g.id);
        put(g.current, prop, out);
        toWatchers(g, out);
        toKnowers(g, record(g));
        run(g, g.turn);
        save(g, result);
    }

    /** The game's record in both players' histories, to them and those who watch them (0x202 reason 2). */
    private void save(Hold g, int result) {
        g.recorded = System.currentTimeMillis();
        ArrayList<Hold> held = new ArrayList<>(ended.values());
        held.addAll(games.values());
        held.addAll(kept.values());
        for (int i = 0; i < held.size(); i++)
            if (held.get(i) != g && held.get(i).recorded != 0 && archivePath(held.get(i)).equals(archivePath(g))) {
                g.duplicate++;
                i = -1;
            }
        Packet saved = new Packet((short) 0);
        saved.writeLong(g.recorded);
        saved.writeByte((byte) g.mode);
        saved.writeByte((byte) 0);
        saved.writeShort((short) g.duplicate);
        g.black.write(saved);
        g.white.write(saved);
        g.creator.write(saved);
        saved.writeShort((short) (Math.round(g.rules.komi * 2) & 0xFFF));
        saved.writeShort((short) result);
        saved.writeShort((short) 0);
        byte[] record = Arrays.copyOfRange(saved.toByteArray(), 2, saved.size());
        for (User t : new User[] { g.black, g.white }) {
            t.history.add(0, record);
            t.lastPlayed = System.currentTimeMillis();
            Packet p = new Packet((short) 0x202);
            p.writeInt(2);
            t.write(p);
            p.writeBytes(record, 0, record.length);
            for (Conn k : conns)
                if (k.user == t || k.watched.contains(Player.normalize(t.name)))
                    k.send(p);
        }
    }

    /**
     * Charges the seat for the time since its clock started, as GoClock counts it: a Canadian main
     * time used up starts a period; after a move a byo-yomi period used in part is given back and
     * a Canadian period's stones count down, a new period after the last. False: the time ran out.
     */
    private static boolean charge(Hold g, int seat, boolean moved) {
        Rules r = g.rules;
        int byo = r.getByoYomiTime() * 1000;
        long now = System.currentTimeMillis();
        g.time[seat] -= (int) (now - g.since);
        g.since = now;
        if (r.timeSystem == 0)
            return true;
        if (r.timeSystem == 3 && g.stones[seat] == 0 && g.time[seat] <= 0) {
            g.time[seat] += byo;
            g.stones[seat] = r.getByoYomiStones();
        }
        if (g.time[seat] <= 0 || !moved)
            return g.time[seat] > 0;
        if (r.timeSystem == 2 && g.time[seat] < byo * r.getByoYomiPeriods())
            g.time[seat] = (g.time[seat] + byo - 1) / byo * byo;
        if (r.timeSystem == 3 && g.stones[seat] > 0 && --g.stones[seat] == 0) {
            g.time[seat] = byo;
            g.stones[seat] = r.getByoYomiStones();
        }
        return true;
    }

    private void timeUp(Hold g, int seat) {
        finish(g, seat == 0 ? 0x4000 : -0x4000, new NodeProperty(25, 2, seat == 0 ? 1.0 : -1.0));
    }

    /**
     * The seat's clock runs from now, unless the game is being scored or has ended, until its time
     * runs out; both clocks go to everyone in the game.
     */
    private void run(Hold g, int turn) {
        g.turn = turn;
        g.since = System.currentTimeMillis();
        if (g.timeout != null)
            g.timeout.cancel();
        g.timeout = null;
        Rules r = g.rules;
        if (!g.finished && !g.scoring && r.timeSystem != 0) {
            TimerTask out = g.timeout = new TimerTask() {
                public void run() {
                    synchronized (StandInServer.this) {
                        if (g.timeout == this)
                            timeUp(g, turn);
                    }
                }
            };
            timer.schedule(out, Math.max(0, g.time[turn]
                    + (r.timeSystem == 3 && g.stones[turn] == 0 ? r.getByoYomiTime() * 1000 : 0)));
        }
        for (Conn w : g.watchers)
            times(g, w);
    }

    /** 0x4437 (each seat's time and stones left now) and 0x440A (the time to play, running). */
    private static void times(Hold g, Conn c) {
        boolean running = !g.finished && !g.scoring && !g.setup;
        int elapsed = running ? (int) (System.currentTimeMillis() - g.since) : 0;
        Packet times = ent(0x4437, g.id), state = ent(0x440A, g.id);
        for (int i = 0; i < 2; i++) {
            times.writeInt(Math.max(0, g.time[i] - (i == g.turn ? elapsed : 0)));
            times.writeShort((short) g.stones[i]);
        }
        state.writeInt(Math.max(0, g.time[g.turn] - elapsed));
        state.writeBoolean(running);
        state.writeBoolean(false);
        c.send(times);
        c.send(state);
    }

    /** A client's batch of tree edits (0x4406), its new node ids replaced, sent to everyone in the game. */
    private void edit(Hold g, LittleEndianReader r) {
        Packet out = ent(0x4406, g.id);
        HashMap<Integer, Node> made = new HashMap<>();
        while (r.remaining() > 0) {
            int command = r.readByte();
            if (command == 5) {
                r.readByte();
                continue;
            }
            int id = r.readInt();
            Node n = id < 0 ? made.get(id) : g.nodes.get(id);
            if (command == 0) {
                Node child = g.node(n);
                made.put(r.readInt(), child);
                command(out, 0, n.id).writeInt(child.id);
            } else if (command == 1) {
                g.current = n;
                command(out, 1, n.id);
            } else if (command == 2 || command == 3) {
                NodeProperty p = BoardState.readProperty(r);
                if (command == 2)
                    n.props.add(p);
                else
                    n.props.remove(p);
                BoardState.writeProperty(p, command(out, command, n.id));
            } else if (command == 4 && n.parent != null) {
                n.parent.children.remove(n);
                for (Node k = g.current; k != null; k = k.parent)
                    if (k == n)
                        g.current = n.parent;
                command(out, 4, n.id);
            }
        }
        toWatchers(g, out);
    }

    /** The board at the current node, replayed from the root. */
    private static BoardController position(Hold g) {
        BoardController board = new BoardController(g.rules);
        for (Node n : line(g))
            for (NodeProperty p : n.props)
                if (p.type == 14)
                    board.addStone(p.getValue(), p.getPoint());
                else if (p.type == 17 && p.getValue() == 2)
                    board.removeStone(p.getPoint());
                else if (p.type == 17)
                    board.playMove(p.getPoint(), p.getValue(), false);
                else if (p.type == 26)
                    board.setActiveColor(p.getValue());
        return board;
    }

    /** The nodes from the first (the rules) to the current one. */
    private static ArrayList<Node> line(Hold g) {
        ArrayList<Node> line = new ArrayList<>();
        for (Node n = g.current; n != g.root; n = n.parent)
            line.add(0, n);
        return line;
    }

    /** A setup game's replay time now: ms after its first node, on at its speed, up to its current node. */
    private static int replayed(Hold g, ArrayList<Node> line) {
        return (int) Math.min(line.get(line.size() - 1).made - line.get(0).made,
                g.position + (System.currentTimeMillis() - g.since) * g.speed / 100);
    }

    /** 0x444B: a setup game's replay speed (hundredths) and time now. */
    private static Packet speed(Hold g) {
        Packet p = ent(0x444B, g.id);
        p.writeShort((short) g.speed);
        p.writeInt(replayed(g, line(g)));
        return p;
    }

    /**
     * Everyone in a setup game gets the node its replay has reached (the last played by the replay
     * time) as current; while it plays, the next node is timed, and at the end it stops: 0x4448,
     * then 0x444C.
     */
    private void step(Hold g) {
        ArrayList<Node> line = line(g);
        int now = replayed(g, line);
        Node at = line.get(0), next = null;
        for (Node n : line)
            if (n.made - line.get(0).made <= now)
                at = n;
            else if (next == null)
                next = n;
        toWatchers(g, command(ent(0x4406, g.id), 1, at.id));
        if (g.speed != 0 && next == null) {
            g.position = now;
            g.speed = 0;
            toWatchers(g, ent(0x4448, g.id));
            toWatchers(g, ent(0x444C, g.id));
        } else if (g.speed != 0) {
            TimerTask due = g.timeout = new TimerTask() {
                public void run() {
                    synchronized (StandInServer.this) {
                        if (g.timeout == this)
                            step(g);
                    }
                }
            };
            timer.schedule(due, ((next.made - line.get(0).made - now) * 100 + g.speed - 1) / g.speed);
        }
    }

    /** The whole tree as one board packet: 0x4428, a game's first board with its history. */
    private Packet tree(Hold g) {
        Packet p = ent(0x4428, g.id);
        walk(g.root, p);
        command(p, 1, g.current.id);
        if (g.scoring) {
            p.writeByte((byte) 5);
            p.writeByte((byte) g.accepted);
        }
        return p;
    }

    private static void walk(Node n, Packet p) {
        for (NodeProperty prop : n.props)
            BoardState.writeProperty(prop, command(p, 2, n.id));
        for (Node child : n.children) {
            command(p, 0, n.id).writeInt(child.id);
            walk(child, p);
        }
    }

    private static Packet command(Packet p, int command, int id) {
        p.writeByte((byte) command);
        p.writeInt(id);
        return p;
    }

    private static void put(Node n, NodeProperty prop, Packet out) {
        n.props.add(prop);
        BoardState.writeProperty(prop, command(out, 2, n.id));
    }

    /** A game record as Game.readGame reads it: a challenge has no handicap byte and carries its name. */
    private static void writeGame(Packet p, Hold g) {
        int moveCount = 0;
        for (Node n = g.current; n != null; n = n.parent)
            moveCount += n.find(14) != null ? 1 : 0;
        p.writeByte((byte) g.mode);
        (g.started ? g.black : g.creator).write(p);
        (g.started ? g.white : g.creator).write(p);
        g.creator.write(p);
        p.writeByte((byte) g.rules.size);
        p.writeByte((byte) (g.started ? g.rules.handicap : -1));
        p.writeShort((short) Math.round(g.rules.komi * 2));
        p.writeInt((g.finished ? 0x10000 | g.result & 0xFFFF : moveCount & 0xFFFF) | g.marks | (g.setup ? 0x2000000 : 0));
        p.writeInt(moveCount);
        p.writeBoolean(g.finished);
        if (!g.started)
            p.writeString(g.name);
    }

    private Packet record(Hold g) {
        Packet p = ent(0x4401, g.id);
        p.writeShort((short) g.room.id);
        writeGame(p, g);
        return p;
    }

    private Packet clock(Hold g) {
        Packet p = ent(0x443D, g.id);
        p.writeInt(g.id);
        return p;
    }

    private ArrayList<Hold> listed(int list) {
        ArrayList<Hold> held = new ArrayList<>();
        for (Hold g : games.values())
            if (g.started == (list == 0))
                held.add(g);
        return held;
    }

    private Packet entries(int list, ArrayList<Hold> held) {
        Packet p = ent(0x4503, list);
        for (Hold g : held) {
            p.writeShort((short) g.id);
            p.writeShort((short) g.room.id);
            writeGame(p, g);
        }
        return p;
    }

    private void toList(int list, Hold g) {
        ArrayList<Hold> one = new ArrayList<>();
        one.add(g);
        for (Conn k : conns)
            if (k.lists[list])
                k.send(entries(list, one));
    }

    private void toWatchers(Hold g, Packet p) {
        for (Conn w : g.watchers)
            w.send(p);
    }

    /** Everyone who holds the game: its room's members, its watchers, its global list's subscribers. */
    private LinkedHashSet<Conn> knowers(Hold g) {
        LinkedHashSet<Conn> all = new LinkedHashSet<>(g.room.members);
        all.addAll(g.watchers);
        for (Conn k : conns)
            if (k.lists[g.started ? 0 : 1])
                all.add(k);
        return all;
    }

    private void toKnowers(Hold g, Packet p) {
        for (Conn k : knowers(g))
            k.send(p);
    }

    private void toListeners(Hold g, byte[] data) {
        for (Socket s : new ArrayList<>(g.listeners))
            try {
                s.getOutputStream().write(data);
                s.getOutputStream().flush();
            } catch (IOException e) {
                g.listeners.remove(s);
            }
    }

    /** The voice channel: 0x05 and the id from 0x443D, then byte 3 and the game's audio, unpacked. */
    private void listen(Socket socket, InputStream in) throws IOException {
        int id = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
        Hold g;
        synchronized (this) {
            if ((g = games.get(id)) == null)
                return;
            listens++;
            OutputStream out = socket.getOutputStream();
            out.write(3);
            for (byte[] data : g.audio)
                out.write(data);
            out.flush();
            g.listeners.add(socket);
        }
        while (in.read() >= 0) {
        }
        synchronized (this) { g.listeners.remove(socket); }
    }

    private void serve(HttpExchange x) throws IOException {
        String[] path = x.getRequestURI().getPath().split("/");
        byte[] body = null;
        synchronized (this) {
            if (path.length == 3 && path[2].equals("motd.unicode"))
                body = motd.getOrDefault(path[1], motd.getOrDefault("", "")).getBytes(StandardCharsets.UTF_16LE);
            else if (path.length == 6 && path[1].equals("games"))
                body = archived(x.getRequestURI().getPath());
        }
        x.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0)
            x.getResponseBody().write(body);
        x.close();
    }

    /**
     * The path the client makes from a game's record (UserProfileDialog.openArchive: the record's
     * game id as a date, then GameRecord.getFileName).
     */
    private static String archivePath(Hold g) {
        GregorianCalendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(g.recorded);
        return "/games/" + day.get(Calendar.YEAR) + '/' + (day.get(Calendar.MONTH) + 1) + '/' + day.get(Calendar.DATE)
                + '/' + ((g.mode & 0x7F) <= 1 ? g.creator.name : g.white == g.black ? g.white.name
                : g.white.name + '-' + g.black.name) + (g.duplicate > 0 ? "-" + (g.duplicate + 1) : "") + ".sgf";
    }

    /** The finished game at the path, as SgfFile writes its tree from the rules node down. */
    private byte[] archived(String path) throws IOException {
        TreeMap<Integer, Hold> held = new TreeMap<>(ended);
        held.putAll(games);
        Hold found = null;
        for (Hold g : held.values())
            if (g.finished && path.equals(archivePath(g)))
                found = g;
        if (found == null)
            return null;
        GameTree tree = new GameTree();
        for (NodeProperty p : found.root.props)
            tree.root.addProperty(p);
        copy(found.root.children.get(0), tree.root, tree);
        File file = File.createTempFile("archive", ".sgf");
        new SgfFile(tree).save(file);
        byte[] sgf = Files.readAllBytes(file.toPath());
        file.delete();
        return sgf;
    }

    private static void copy(Node n, GameNode into, GameTree tree) {
        for (NodeProperty p : n.props)
            into.addProperty(p);
        for (Node child : n.children)
            copy(child, tree.addChild(into), tree);
    }

    private static Packet ent(int type, int key) {
        Packet p = new Packet((short) type);
        p.writeShort((short) key);
        return p;
    }

    private static byte[] rest(LittleEndianReader r) {
        byte[] data = new byte[r.remaining()];
        for (int i = 0; i < data.length; i++)
            data[i] = r.readByte();
        return data;
    }

    private static long readLong(byte[] data) {
        long value = 0;
        for (int i = 7; i >= 0; i--)
            value = value << 8 | data[i] & 0xFF;
        return value;
    }

    /** One user, registered or a guest while connected. */
    private static final class User {
        String name;
        final boolean guest;
        long password, created = System.currentTimeMillis(), modified = created, lastPlayed;
        int level, rating, flags;
        String title = "", summary = "", notes = "", locale;
        byte[] avatar;
        Conn conn;
        final ArrayList<byte[]> history = new ArrayList<>();
        /** Its rank from each time it was set (26) on. */
        final TreeMap<Long, Integer> ranks = new TreeMap<>();
        /** Tells kept while it was offline (0x29), until it drops them (36). */
        Packet pending;
        /** Its recent games by the time it joined or started them: the other user and the game. */
        final TreeMap<Long, Object[]> recent = new TreeMap<>();

        User(String name, boolean guest, long password) {
            this.name = name;
            this.guest = guest;
            this.password = password;
        }

        /** Player's record: name, flags (guest 0x1, online 0x8, avatar 0x20000), level, rating. */
        void write(Packet p) {
            p.writeName(name);
            p.writeInt(flags | (guest ? 0x1 : 0) | (conn != null ? 0x8 : 0) | (avatar != null ? 0x20000 : 0));
            p.writeByte((byte) level);
            p.writeShort((short) rating);
        }
    }

    /** A session connection: frames to the client go through zlib and the rolling tag checksum. */
    private final class Conn {
        final Socket socket;
        final OutputStream out;
        String host;
        int checksum = 0;
        User user;
        /** When it last sent more than the client's timed refreshes; Long.MAX_VALUE once warned idle. */
        long active = System.currentTimeMillis();
        final HashSet<String> watched = new HashSet<>();
        final boolean[] lists = new boolean[2];

        Conn(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        void send(Packet packet) {
            byte[] body = packet.toByteArray();
            int type = (short) (body[0] & 0xFF | body[1] << 8);
            if (body.length - 2 > 40) {
                body[0] = (byte) (type - checksum);
                body[1] = (byte) ((type - checksum) >> 8);
            }
            checksum = checksum * (type - 27869) + host.charAt(type % host.length());
            if (type == 1) {
                host = user.name;
                checksum = host.charAt(1 % host.length());
            }
            framesOut++;
            bytesOut += body.length + 2;
            try {
                out.write(body.length + 2);
                out.write((body.length + 2) >> 8);
                out.write(body);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() { StandInServer.close(socket); }
    }

    private static final class Room {
        final int id;
        String name, owner = "", topic = "";
        /** Its type (0..6) and flags (1 open, 8 hidden, 16 locked), as 794 gives them. */
        int type, flags;
        final LinkedHashSet<Conn> members = new LinkedHashSet<>();
        /** The owner's name list (0x4311 adds, 0x4312 removes), normalized. */
        final TreeSet<String> names = new TreeSet<>();

        Room(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A game the server holds: a challenge until started, then its tree (root id 0) and result. */
    private static final class Hold {
        final int id;
        Room room;
        final User creator;
        final String name;
        int mode, flags, result, accepted, undoBy = -1, lastId, turn;
        /** The chat mode 0x4434 set last (2: the lecture). */
        int chat;
        /** The owner (0x800000) and teaching (0x1000000) bits of its flags, as 0x4440 sets them. */
        int marks;
        /** Its record's id (the time it was saved) and duplicate index (games of the pair that day). */
        long recorded;
        int duplicate;
        /** Each seat's time left (ms) and stones left in its Canadian period, as GoClock holds them. */
        final int[] time = new int[2], stones = new int[2];
        long since;
        TimerTask timeout;
        Rules rules;
        User black, white;
        /** Who controls its board (0x441A), and who may speak to all in the lecture mode (0x4422). */
        User owner, speaker;
        boolean started, finished, scoring, voice, setup;
        /**
         * A setup game's replay: its time (ms after the first node) at since and its speed in
         * hundredths (0: paused); timeout times its next node.
         */
        int position, speed;
        final LinkedHashSet<Conn> watchers = new LinkedHashSet<>();
        final HashMap<String, Object[]> proposals = new HashMap<>();
        final HashMap<Integer, Node> nodes = new HashMap<>();
        final Node root = new Node(0, null);
        Node current = root;
        final HashSet<BoardPoint> dead = new HashSet<>();
        final ArrayList<byte[]> audio = new ArrayList<>();
        final ArrayList<Socket> listeners = new ArrayList<>();

        Hold(int id, Room room, User creator, String name, int mode, int flags, Rules rules) {
            this.id = id;
            this.room = room;
            this.creator = creator;
            this.name = name;
            this.mode = mode;
            this.flags = flags;
            this.rules = rules;
            nodes.put(0, root);
        }

        /** A new last child of the parent, with the next id. */
        Node node(Node parent) {
            Node n = new Node(++lastId, parent);
            parent.children.add(n);
            nodes.put(n.id, n);
            return n;
        }
    }

    private static final class Node {
        final int id;
        final Node parent;
        final ArrayList<Node> children = new ArrayList<>();
        final ArrayList<NodeProperty> props = new ArrayList<>();
        /** When it was made: a replay shows the moves at the times they were played. */
        final long made = System.currentTimeMillis();

        Node(int id, Node parent) {
            this.id = id;
            this.parent = parent;
        }

        NodeProperty find(int type) {
            for (NodeProperty p : props)
                if (p.type == type)
                    return p;
            return null;
        }
    }
}
