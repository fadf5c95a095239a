/*
 * StandInServer: a plain stand-in for the game's servers, NOT the real ones. It serves both
 * channels on 127.0.0.1 from small data files, so the client can be run and tested on one machine.
 *
 *   channel 1 (game)    default port 7001 (client Port3)
 *   channel 2 (content) default port 7002 (client Port1/Port2)
 *   java stubs.StandInServer [gamePort [contentPort [dataDir]]]   (defaults 7001 7002 stubs/data)
 *
 * Every TCP frame is varint(len) + payload; on handshake 11 the server answers the key
 * 9,1,0 (key {0}, so the client's XOR changes nothing and nothing here is XORed).
 *
 * Channel 2: every request 100 (reqId, key[, boundary, bodyLen, body]) gets exactly one
 * 101, reqId, len, body, by kind = reqId % 100:
 *   4 start-up form upload -> data/worlds.txt (lines "world:..." and "LayerMove:..."; # comments dropped)
 *   1 resource batch (key ...a0=name&...&a1=name) -> len 0, count, items (type, id, n, data[, rev 1]), 0
 *       img_N -> data/img/N.png (type 1); obj_N, view_N, world_N, snd_N -> data/res/<name>.txt (types 2,3,7,4)
 *       (snd_N may also be data/res/snd_N.bin, raw). Serving world_N fires the "@world_N" lines of game.txt.
 *   2 page (the key's a=<value>) -> data/pages/<value>.xml, or a small "not found" page; a form POST is
 *       parsed and kept (formPosts()), and ${field} in the page is replaced by the posted field. A page
 *       holding <data name="userid" val=".."/> and <data name="pass" val=".."/> adds that account.
 *   3 image by key: img_N -> data/img/N.png, other keys -> data/img/<key>; missing -> len 0
 *
 * Channel 1: data/accounts.txt ("userId password [nick]" per line). Login 1 with a known account:
 * 24 "game", 2 id x y session, 3 (the player, from game.txt "player type x y moveMode"; its object id
 * is PLAYER_IDS + userId), the "@login" lines of
 * game.txt, then 14 1 (loading screen, restart semantics: the client answers 14 1 and leaves it).
 * Otherwise 2 -1 0 0 "message". Chat 10 comes back as 29 nick text. Other packets are only kept.
 *
 * DATA TEXT FORMAT (res/*.txt, game.txt lines, console): whitespace-separated tokens; an integer is
 * a varint, "quoted text" a NUL-terminated UTF-8 string (escapes \" \\ \n), ~ the no-value byte
 * 0x40; # starts a comment to the end of the line. In game.txt, "@event" starts a section whose
 * lines are "channel code fields..." packets; $ID and $NICK are replaced by the player's id and nick.
 *
 * Templates (data/res/obj_N.txt) use the client's records: 2 view ids, 24 select type, 25 hit rect
 * (makes the object clickable), 26 command (Play, Exit, ShowWorld <scene>, ShowVideo <file>,
 * a=<query>), 33 tag (Close), 1 static, 7 layer, 5 collision polygon (count, xs, ys; closed: the
 * first point again last), 106 kind (actionbg, actionselect, path); an object's label
 * ("slot actionId caption iconType text") comes from packet 21 kind 0 subtype 10 (game.txt @world_1).
 * Each world holds a background on the bottom layer (0): obj_18, a screen-sized image (mainmenu,
 * shop, loading), or obj_19, tiles (game), so that every screen is drawn over, frame after frame.
 *
 * CONSOLE (stdin, when run through main): "1 8 "show a=news"" sends code 8 with that string on
 * channel 1; "quit" stops. Every received packet is printed as one line.
 *
 * TEST API: start, stop, waitFor(channel, code, timeoutMs), received(channel, code),
 * send(channel, fields...), sendText(line), formPosts(), addAccount(id, pass, nick).
 */
package stubs;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** Where received packets are printed; null for silence (main sets System.out). */
    public volatile PrintStream log;
    private File dataDir;
    private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
    private final List<Conn> conns = new CopyOnWriteArrayList<Conn>();
    private final List<Packet> received = new ArrayList<Packet>();
    private final List<FormPost> posts = new CopyOnWriteArrayList<FormPost>();
    private final Map<Integer, String[]> accounts = new HashMap<Integer, String[]>();
    private final Map<String, List<String>> events = new HashMap<String, List<String>>();
    private final List<String> pendingGame = new ArrayList<String>();
    private String[] player = { "1", "100", "100", "-1" };
    /** Players' object ids: from the client's minObjectId (drawn with the camera), below its maxPlayerId. */
    static final int PLAYER_IDS = 1000;
    private Timer timer;

    public void start(int gamePort, int contentPort, File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : lines("accounts.txt")) {
            String[] words = line.split("\\s+");
            addAccount(Integer.parseInt(words[0]), words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : null);
        }
        String section = "";
        for (String line : lines("game.txt")) {
            if (line.startsWith("@")) {
                section = line.substring(1).trim();
            } else if (line.startsWith("player ")) {
                player = line.substring(7).trim().split("\\s+");
            } else {
                List<String> list = events.get(section);
                if (list == null) {
                    events.put(section, list = new ArrayList<String>());
                }
                list.add(line);
            }
        }
        timer = new Timer("stand-in timer", true);
        listen(gamePort, 1);
        listen(contentPort, 2);
    }

    public void stop() {
        for (ServerSocket s : listeners) {
            close(s);
        }
        for (Conn c : conns) {
            close(c.socket);
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public synchronized void addAccount(int userId, String password, String nick) {
        accounts.put(userId, new String[] { password, nick != null ? nick : "player" + userId });
    }

    /** The oldest matching packet not yet returned by waitFor, waiting up to timeoutMs; else null. */
    public Packet waitFor(int channel, int code, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Packet p : received) {
                    if (!p.taken && p.channel == channel && p.code == code) {
                        p.taken = true;
                        return p;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    public List<Packet> received(int channel, int code) {
        List<Packet> out = new ArrayList<Packet>();
        synchronized (received) {
            for (Packet p : received) {
                if (p.channel == channel && p.code == code) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    public List<Packet> received() {
        synchronized (received) {
            return new ArrayList<Packet>(received);
        }
    }

    public List<FormPost> formPosts() {
        return new ArrayList<FormPost>(posts);
    }

    /** Sends code and fields (Integer varint, String, byte[] raw) to the newest client on channel. */
    public boolean send(int channel, Object... fields) {
        Conn target = null;
        for (Conn c : conns) {
            if (c.channel == channel) {
                target = c;
            }
        }
        if (target == null) {
            return false;
        }
        target.write(Wire.encode(fields));
        return true;
    }

    /** Console syntax: "channel code fields...", e.g. 1 8 "show a=news". */
    public boolean sendText(String line) {
        List<Object> tokens = Wire.parse(line);
        int channel = (Integer) tokens.remove(0);
        return send(channel, tokens.toArray());
    }

    private void listen(int port, final int channel) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        listeners.add(server);
        Thread t = new Thread("stand-in accept ch" + channel) {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        new Conn(server.accept(), channel).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private final class Conn extends Thread {
        final Socket socket;
        final int channel;
        final OutputStream out;
        int playerId;
        String nick = "guest";

        Conn(Socket socket, int channel) throws IOException {
            super("stand-in ch" + channel);
            setDaemon(true);
            this.socket = socket;
            this.channel = channel;
            this.out = socket.getOutputStream();
            conns.add(this);
        }

        synchronized void write(byte[] payload) {
            try {
                out.write(Wire.frame(payload));
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        public void run() {
            try {
                InputStream in = new java.io.BufferedInputStream(socket.getInputStream());
                while (true) {
                    int b = in.read();
                    if (b < 0) {
                        break;
                    }
                    int len = b & 0x7F;
                    for (int mult = 64; (b & 0x80) != 0; mult *= 128) {
                        len += ((b = readByte(in)) & 0x7F) * mult;
                    }
                    byte[] frame = new byte[len];
                    for (int n = 0; n < len; n++) {
                        frame[n] = (byte) readByte(in);
                    }
                    Packet p = new Packet(channel, frame);
                    PrintStream logStream = log;
                    if (logStream != null) {
                        logStream.println(p);
                    }
                    try {
                        if (channel == 1) {
                            onGame(this, p);
                        } else {
                            onContent(this, p);
                        }
                    } finally {
                        p.rewind();
                        synchronized (received) {
                            received.add(p);
                            received.notifyAll();
                        }
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed() && log != null) {
                    log.println("ch" + channel + " connection error: " + e);
                }
            } finally {
                conns.remove(this);
                close(socket);
            }
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private void onGame(Conn c, Packet p) {
        if (p.code == 11) {
            c.write(Wire.encode(9, 1, 0));
            fire(null);
        } else if (p.code == 1) {
            int userId = p.readVarint();
            String pass = p.readString();
            String[] account;
            synchronized (this) {
                account = accounts.get(userId);
            }
            if (account == null || !account[0].equals(pass) || userId <= 0 || PLAYER_IDS + userId >= 100000) {
                c.write(Wire.encode(2, -1, 0, 0, "Wrong user id or password"));
                return;
            }
            c.playerId = PLAYER_IDS + userId;
            c.nick = account[1];
            int x = Integer.parseInt(player[1]);
            int y = Integer.parseInt(player[2]);
            c.write(Wire.encode(24, "game"));
            c.write(Wire.encode(2, c.playerId, x, y, "s" + userId + "-" + System.currentTimeMillis()));
            c.write(Wire.encode(3, c.playerId, Integer.parseInt(player[0]), x, y, 0, 0,
                    Integer.parseInt(player[3]), 0, 0, 1));
            for (String line : section("login")) {
                sendText(line.replace("$ID", "" + c.playerId).replace("$NICK", c.nick));
            }
            c.write(Wire.encode(14, 1));
        } else if (p.code == 10) {
            c.write(Wire.encode(29, c.nick, p.readString()));
        }
    }

    private void onContent(Conn c, Packet p) throws IOException {
        if (p.code == 11) {
            c.write(Wire.encode(9, 1, 0));
            return;
        }
        if (p.code != 100) {
            return;
        }
        int reqId = p.readVarint();
        String key = p.readString();
        int kind = reqId % 100;
        FormPost post = null;
        if (p.remaining() > 0) {
            String boundary = p.readString();
            post = new FormPost(kind, key, boundary, p.readBytes(p.readVarint()));
            posts.add(post);
            if (log != null) {
                log.println(post);
            }
        }
        byte[] body;
        if (kind == 4) {
            StringBuilder sb = new StringBuilder();
            for (String line : lines("worlds.txt")) {
                sb.append(line).append('\n');
            }
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else if (kind == 1) {
            c.write(Wire.encode(101, reqId, 0, batch(key)));
            return;
        } else if (kind == 2) {
            body = page(param(key, "a"), post).getBytes(StandardCharsets.UTF_8);
        } else if (kind == 3) {
            Matcher m = Pattern.compile("img_(\\d+)").matcher(key);
            File f = m.matches() ? new File(dataDir, "img/" + m.group(1) + ".png")
                    : new File(dataDir, "img/" + new File(key).getName());
            body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
        } else {
            body = new byte[0];
        }
        c.write(Wire.encode(101, reqId, body.length, body));
    }

    private byte[] batch(String key) throws IOException {
        List<Object> items = new ArrayList<Object>();
        int count = 0;
        List<String> worlds = new ArrayList<String>();
        for (String part : key.split("[?&]")) {
            Matcher m = Pattern.compile("a\\d+=(img|obj|view|snd|world)_(\\d+)").matcher(part);
            if (!m.matches()) {
                continue;
            }
            String name = m.group(1) + "_" + m.group(2);
            int type = "img".equals(m.group(1)) ? 1 : "obj".equals(m.group(1)) ? 2
                    : "view".equals(m.group(1)) ? 3 : "snd".equals(m.group(1)) ? 4 : 7;
            File png = new File(dataDir, "img/" + m.group(2) + ".png");
            File txt = new File(dataDir, "res/" + name + ".txt");
            File bin = new File(dataDir, "res/" + name + ".bin");
            byte[] data = type == 1 ? (png.isFile() ? Files.readAllBytes(png.toPath()) : null)
                    : txt.isFile() ? Wire.encodeText(new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8))
                    : bin.isFile() ? Files.readAllBytes(bin.toPath()) : null;
            if (data == null) {
                if (log != null) {
                    log.println("missing resource " + name);
                }
                continue;
            }
            count++;
            items.add(type);
            items.add(Integer.valueOf(m.group(2)));
            items.add(data.length);
            items.add(data);
            if (type != 4) {
                items.add(1);
            }
            if (type == 7) {
                worlds.add(name);
            }
        }
        items.add(0, count);
        items.add(0);
        for (final String world : worlds) {
            fire(world);
        }
        return Wire.encode(items.toArray());
    }

    /** Sends an @event section to the game client after a second, or keeps it until one connects. */
    private void fire(String event) {
        final List<String> todo = new ArrayList<String>();
        synchronized (pendingGame) {
            if (event != null) {
                pendingGame.addAll(section(event));
            }
            boolean connected = false;
            for (Conn c : conns) {
                connected |= c.channel == 1;
            }
            if (connected && !pendingGame.isEmpty()) {
                todo.addAll(pendingGame);
                pendingGame.clear();
            }
        }
        if (!todo.isEmpty()) {
            timer.schedule(new TimerTask() {
                public void run() {
                    for (String line : todo) {
                        sendText(line);
                    }
                }
            }, 1000);
        }
    }

    private List<String> section(String name) {
        List<String> list = events.get(name);
        return list != null ? list : new ArrayList<String>();
    }

    private String page(String name, FormPost post) throws IOException {
        File f = new File(dataDir, "pages/" + (name == null ? "" : name.replaceAll("[^A-Za-z0-9_-]", "")) + ".xml");
        if (!f.isFile()) {
            return "<page><b>Not found</b><br/><font>No page " + name + "</font></page>";
        }
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        if (post != null) {
            for (Map.Entry<String, String> e : post.fields.entrySet()) {
                text = text.replace("${" + e.getKey() + "}", e.getValue());
            }
        }
        text = text.replaceAll("\\$\\{[^}]*\\}", "");
        String id = dataValue(text, "userid");
        if (id != null && id.matches("\\d+") && dataValue(text, "pass") != null) {
            addAccount(Integer.parseInt(id), dataValue(text, "pass"), null);
        }
        return text;
    }

    private static String dataValue(String page, String name) {
        Matcher m = Pattern.compile("<data\\s+name=\"" + name + "\"\\s+val=\"([^\"]*)\"").matcher(page);
        return m.find() ? m.group(1) : null;
    }

    private static String param(String url, String name) {
        for (String part : url.split("[?&]")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** Non-empty lines of a data file, without # comment lines; none if the file is missing. */
    private List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<String>();
        File f = new File(dataDir, file);
        if (f.isFile()) {
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    out.add(line);
                }
            }
        }
        return out;
    }

    private static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer();
        server.log = System.out;
        int game = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        int content = args.length > 1 ? Integer.parseInt(args[1]) : 7002;
        server.start(game, content, new File(args.length > 2 ? args[2] : "stubs/data"));
        System.out.println("stand-in server: game (channel 1) on 127.0.0.1:" + game
                + ", content (channel 2) on 127.0.0.1:" + content);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                System.out.println(server.sendText(line) ? "sent" : "no client on that channel");
            } catch (RuntimeException e) {
                System.out.println("bad line: " + e);
            }
        }
        server.stop();
    }
}
