/*
 * Stand-in for the game server, which can't be had here. It speaks the client's protocol
 * (length-prefixed frames, see ../shared/GAPS.md "Server protocol") on port 1898 and lets several
 * clients log in, seek, challenge and play each other. The position of each game is kept with the
 * program's own Game class, so moves, ends, takebacks and resumed games follow the same rules.
 *
 * Start: mvn -q compile && java -cp target/classes stubs/server/GameServer.java [port] [accounts]
 */
package server;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obvora.chess.Game;
import com.obvora.chess.MoveRecord;
import com.obvora.chess.Profile;

public class GameServer {

    private final Map<String, String[]> accounts = new HashMap<>();
    private final List<Client> clients = new ArrayList<>();
    private final List<Seek> seeks = new ArrayList<>();
    private final List<Match> adjourned = new ArrayList<>();
    private final ServerSocket socket;
    private int nextId = 1;

    public GameServer(int port, String accountsFile) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(accountsFile))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 3 && !f[0].startsWith("#")) {
                    accounts.put(f[0], f);
                }
            }
        }
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(port));
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 1898,
                args.length > 1 ? args[1] : "stubs/accounts.txt");
        System.out.println("game server stand-in listening on " + server.socket.getLocalPort());
        server.run();
    }

    /** Accepts clients until the socket is closed; a clock thread runs the games' clocks. */
    public void run() {
        Thread clock = new Thread(this::tickClocks);
        clock.setDaemon(true);
        clock.start();
        try {
            while (true) {
                Client c = new Client(socket.accept());
                synchronized (this) {
                    clients.add(c);
                }
                Thread t = new Thread(c);
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private static byte[] message(int type, Object... fields) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(Short.reverseBytes((short) type));
            for (Object f : fields) {
                if (f instanceof Integer) {
                    out.writeInt((Integer) f);
                } else if (f instanceof Byte) {
                    out.writeByte((Byte) f);
                } else if (f instanceof Boolean) {
                    out.writeBoolean((Boolean) f);
                } else if (f instanceof String) {
                    out.writeUTF((String) f);
                } else {
                    out.write((byte[]) f);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Game type shown with a seek: 0 standard, 1 blitz, 2 lightning. */
    private static byte gameType(int minutes, int increment) {
        int seconds = minutes * 60 + 40 * increment;
        return (byte) (seconds >= 900 ? 0 : seconds >= 180 ? 1 : 2);
    }

    private Client online(String name) {
        for (Client c : clients) {
            if (name.equals(c.name)) {
                return c;
            }
        }
        return null;
    }

    /** Everything the lobby shows a client: the others' seeks and its adjourned games. */
    private void sendLobby(Client to) {
        for (Seek s : seeks) {
            if (s.owner != to) {
                to.send(s.message());
            }
        }
        for (Match m : adjourned) {
            int me = to.name.equals(m.names[0]) ? 0 : to.name.equals(m.names[1]) ? 1 : -1;
            if (me >= 0) {
                to.send(message(22, m.id, m.names[me ^ 1], m.minutes, m.increment, m.rated,
                        gameType(m.minutes, m.increment), (byte) (me == 0 ? 1 : 2)));
            }
        }
    }

    private void removeSeek(Client owner) {
        for (Seek s : new ArrayList<>(seeks)) {
            if (s.owner == owner) {
                seeks.remove(s);
                for (Client c : clients) {
                    if (c != owner && c.name != null) {
                        c.send(message(21, 1, s.id));
                    }
                }
            }
        }
    }

    /** Ends a match on the server; kept ones can be resumed later. Both lobbies are sent again. */
    private void end(Match m, boolean keep) {
        for (Client p : m.players) {
            if (p != null && p.match == m) {
                p.match = null;
            }
        }
        if (keep) {
            m.players = new Client[2];
            adjourned.add(m);
        }
        for (Client p : clients) {
            if (p.name != null && (p.name.equals(m.names[0]) || p.name.equals(m.names[1]))) {
                sendLobby(p);
            }
        }
    }

    private void tickClocks() {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                for (Client c : clients) {
                    Match m = c.match;
                    if (m != null && c == m.players[0] && m.moves.size() >= 2) {
                        int side = m.game.getTurn();
                        if (--m.clocks[side] < 0) {
                            for (Client p : m.players) {
                                p.send(message(36, m.clocks[0], m.clocks[1]));
                            }
                            end(m, false);
                        }
                    }
                }
            }
        }
    }

    private class Seek {
        final int id = nextId++;
        final Client owner;
        final int minutes, increment;
        final boolean rated;
        final byte colour;

        Seek(Client owner, int minutes, int increment, boolean rated, byte colour) {
            this.owner = owner;
            this.minutes = minutes;
            this.increment = increment;
            this.rated = rated;
            this.colour = colour;
        }

        byte[] message() {
            // colour as the seek list shows it: 0 auto, 1 white, 2 black
            return GameServer.message(20, id, owner.name, owner.rating, minutes, increment, rated,
                    gameType(minutes, increment), (byte) (colour == 2 ? 0 : colour + 1));
        }
    }

    /** A game between two clients; players[0] plays White. */
    private class Match {
        final int id = nextId++;
        Client[] players = new Client[2];
        final String[] names = new String[2];
        final int minutes, increment;
        final boolean rated;
        final List<int[]> moves = new ArrayList<>();
        final int[] clocks = new int[2];
        Game game;
        byte promotion = 5;
        boolean promoting;
        int takeBack;

        Match(Client white, Client black, int minutes, int increment, boolean rated) {
            players[0] = white;
            players[1] = black;
            names[0] = white.name;
            names[1] = black.name;
            this.minutes = minutes;
            this.increment = increment;
            this.rated = rated;
            clocks[0] = clocks[1] = minutes * 60;
            replay(0);
        }

        /** Rebuilds the position from the kept moves, less the last count of them. */
        void replay(int count) {
            while (count-- > 0 && !moves.isEmpty()) {
                moves.remove(moves.size() - 1);
            }
            game = new Game();
            game.newGame();
            for (int[] m : new ArrayList<>(moves)) {
                play(m);
            }
        }

        /** Plays one move on the kept position as the client does; false if it is not legal. */
        boolean play(int[] m) {
            int turn = game.getTurn();
            game.setPromotion((byte) m[4]);
            game.selectSquare(m[0], m[1], false);
            game.moveSelectedTo(m[2], m[3], false);
            if (game.getState() == Game.TURN_CONTINUE) {
                MoveRecord rook = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
                game.getLegalMoves().getAt(0, rook);
                game.selectSquare(rook.fromX, rook.fromY, false);
                game.moveSelectedTo(rook.toX, rook.toY, false);
            }
            if (game.getState() == Game.TURN_DONE || game.getState() == Game.CHECK) {
                game.finishTurn();
            }
            return game.getTurn() != turn || game.getState() != Game.SELECTING;
        }

        Client opponent(Client c) {
            return players[0] == c ? players[1] : players[0];
        }

        /** The position for message 30 as the player at the index reads it. */
        byte[] blob(int me) throws IOException {
            game.getPlayer(0).name = names[0];
            game.getPlayer(1).name = names[1];
            game.getPlayer(me).value = Profile.TYPE_HUMAN;
            game.getPlayer(me ^ 1).value = Profile.TYPE_ONLINE;
            game.setClock(0, clocks[0]);
            game.setClock(1, clocks[1]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            game.writeTo(new DataOutputStream(bytes));
            byte[] blob = bytes.toByteArray();
            // the client reads the side that moved last and flips it itself
            blob[64] ^= 1;
            return blob;
        }

        void start(boolean resumed) throws IOException {
            for (int i = 0; i < 2; i++) {
                players[i].match = this;
                players[i].send(message(11, names[i ^ 1], true));
                if (resumed) {
                    players[i].send(message(30, blob(i)));
                } else {
                    players[i].send(message(31, (byte) (i == 0 ? 1 : 0), names[i ^ 1], minutes, increment, rated));
                }
            }
        }
    }

    private class Client implements Runnable {
        final Socket socket;
        final OutputStream out;
        String name;
        int rating;
        boolean guest;
        Match match;
        /** Challenges waiting for this client's answer, by challenger name: a seek or a match. */
        final Map<String, Object> offers = new HashMap<>();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(byte[] payload) {
            synchronized (out) {
                try {
                    out.write(payload.length & 0xff);
                    out.write(payload.length >> 8);
                    out.write(payload);
                    out.flush();
                } catch (IOException e) {
                    // the reader sees the drop
                }
            }
        }

        public void run() {
            try {
                InputStream in = socket.getInputStream();
                send(message(0));
                while (true) {
                    int lo = in.read(), hi = in.read();
                    if (hi < 0) {
                        break;
                    }
                    byte[] frame = new byte[lo | hi << 8];
                    new DataInputStream(in).readFully(frame);
                    DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
                    int type = (frame[0] & 0xff) | (frame[1] & 0xff) << 8;
                    synchronized (GameServer.this) {
                        if (!handle(type, body)) {
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // dropped
            }
            synchronized (GameServer.this) {
                leave();
            }
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        /** Logout or a dropped connection: the seek goes, a running game ends for the opponent. */
        void leave() {
            clients.remove(this);
            removeSeek(this);
            if (match != null) {
                Match m = match;
                Client other = m.opponent(this);
                boolean saved = !guest && !other.guest;
                end(m, saved);
                other.send(message(40, saved));
            }
            name = null;
        }

        boolean handle(int type, DataInputStream in) throws IOException {
            Match m = match;
            Client other = m == null ? null : m.opponent(this);
            switch (type) {
                case 1: {
                    String user = in.readUTF();
                    String password = in.readUTF();
                    String[] account = accounts.get(user);
                    if (user.length() == 0) {
                        do {
                            user = "Guest";
                            for (int i = 0; i < 4; i++) {
                                user += (char) ('A' + (int) (Math.random() * 26));
                            }
                        } while (online(user) != null);
                        guest = true;
                        send(message(6, user));
                    } else if (account == null || !account[1].equals(password)) {
                        send(message(3));
                        return true;
                    } else if (online(user) != null) {
                        send(message(2, user + " is already logged in."));
                        return true;
                    } else {
                        rating = Integer.parseInt(account[2]);
                    }
                    name = user;
                    send(message(5, false));
                    sendLobby(this);
                    return true;
                }
                case 9:
                    return false;
                case 20: {
                    in.readInt();
                    int minutes = in.readInt();
                    int increment = in.readInt();
                    boolean rated = in.readBoolean() && !guest;
                    byte colour = in.readByte();
                    removeSeek(this);
                    Seek s = new Seek(this, minutes, increment, rated, colour);
                    seeks.add(s);
                    for (Client c : clients) {
                        if (c != this && c.name != null) {
                            c.send(s.message());
                        }
                    }
                    return true;
                }
                case 21:
                    removeSeek(this);
                    return true;
                case 12: {
                    int id = in.readInt();
                    for (Seek s : seeks) {
                        if (s.id == id) {
                            s.owner.offers.put(name, s);
                            s.owner.send(message(10, name, rating, s.minutes, s.increment, s.rated,
                                    gameType(s.minutes, s.increment), (byte) (s.colour == 2 ? 0 : s.colour + 1), false));
                            return true;
                        }
                    }
                    send(message(13, ""));
                    return true;
                }
                case 14: {
                    String opponent = in.readUTF();
                    Client c = online(opponent);
                    for (Match a : adjourned) {
                        if (c != null && (a.names[0].equals(name) && a.names[1].equals(opponent)
                                || a.names[1].equals(name) && a.names[0].equals(opponent))) {
                            c.offers.put(name, a);
                            c.send(message(10, name, rating, a.minutes, a.increment, a.rated,
                                    gameType(a.minutes, a.increment), (byte) 0, true));
                            return true;
                        }
                    }
                    send(message(13, opponent));
                    return true;
                }
                case 13: {
                    Client c = online(in.readUTF());
                    if (c != null && c.offers.remove(name) != null) {
                        c.send(message(13, name));
                    }
                    return true;
                }
                case 11: {
                    Client c = online(in.readUTF());
                    boolean accept = in.readBoolean();
                    Object offer = c == null ? null : offers.remove(c.name);
                    if (offer == null) {
                        return true;
                    }
                    if (!accept) {
                        c.send(message(11, name, false));
                    } else if (offer instanceof Seek) {
                        Seek s = (Seek) offer;
                        removeSeek(this);
                        removeSeek(c);
                        boolean seekerWhite = s.colour != 1;
                        new Match(seekerWhite ? this : c, seekerWhite ? c : this, s.minutes, s.increment, s.rated).start(false);
                    } else {
                        Match a = (Match) offer;
                        adjourned.remove(a);
                        a.players[0] = a.names[0].equals(name) ? this : c;
                        a.players[1] = a.players[0] == this ? c : this;
                        a.start(true);
                    }
                    return true;
                }
                case 45:
                    if (m != null) {
                        m.promotion = in.readByte();
                        m.promoting = true;
                    }
                    return true;
                case 32: {
                    if (m == null || m.players[m.game.getTurn()] != this) {
                        return true;
                    }
                    int[] move = {in.readByte(), in.readByte(), in.readByte(), in.readByte(), m.promotion};
                    if (!m.play(move)) {
                        return true;
                    }
                    m.moves.add(move);
                    m.promotion = 5;
                    int side = m.players[0] == this ? 0 : 1;
                    if (m.moves.size() > 2) {
                        m.clocks[side] += m.increment;
                    }
                    if (m.promoting) {
                        other.send(message(45, (byte) move[4]));
                        m.promoting = false;
                    }
                    other.send(message(32, (byte) move[0], (byte) move[1], (byte) move[2], (byte) move[3], true, m.clocks[0], m.clocks[1]));
                    if (m.game.getState() != Game.SELECTING) {
                        end(m, false);
                    }
                    return true;
                }
                case 33:
                case 41:
                case 43:
                    if (other != null) {
                        other.send(message(type));
                    }
                    return true;
                case 34:
                case 42:
                case 44: {
                    boolean accept = in.readBoolean();
                    if (other == null) {
                        return true;
                    }
                    other.send(message(type, accept));
                    if (accept && type != 34) {
                        send(message(type, true));
                    }
                    if (accept) {
                        end(m, type == 44);
                    }
                    return true;
                }
                case 35:
                    if (other != null) {
                        other.send(message(35));
                        end(m, false);
                    }
                    return true;
                case 37:
                    if (other != null) {
                        m.takeBack = in.readInt();
                        other.send(message(37, m.takeBack));
                    }
                    return true;
                case 38: {
                    boolean accept = in.readBoolean();
                    if (other == null) {
                        return true;
                    }
                    if (!accept) {
                        other.send(message(38, false));
                        return true;
                    }
                    m.replay(m.takeBack);
                    int[] last = m.moves.isEmpty() ? new int[] {-1, -1, -1, -1} : m.moves.get(m.moves.size() - 1);
                    for (Client p : m.players) {
                        p.send(message(39, m.takeBack, (byte) last[0], (byte) last[1], (byte) last[2], (byte) last[3],
                                true, m.clocks[0], m.clocks[1]));
                    }
                    return true;
                }
                case 30:
                    if (m != null) {
                        send(message(30, m.blob(m.players[0] == this ? 0 : 1)));
                    }
                    return true;
                case 101: {
                    String to = in.readUTF();
                    String text = in.readUTF();
                    Client c = online(to);
                    if (c == null) {
                        send(message(110, to + " is not online.", false));
                    } else {
                        c.send(message(101, name, text));
                    }
                    return true;
                }
                default:
                    return true;
            }
        }
    }
}
