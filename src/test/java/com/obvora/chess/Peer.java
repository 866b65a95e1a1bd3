package com.obvora.chess;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/**
 * Test helper: the other side of an online game, a client built on the project's
 * NetworkConnection and MessageWriter that logs in to the server stand-in.
 */
public class Peer implements DataListener {
    public final NetworkConnection connection = new NetworkConnection(this);
    private final Vector inbox = new Vector();
    public String name;
    public Exception error;

    public Peer(String user, String password) throws Exception {
        connection.connect("socket://chess.example:1898");
        await(0);
        send(1, new Object[] {user, password, new Integer(4), "test|peer", "1.0L"});
        if (user.length() == 0) {
            name = await(6).readUTF();
        } else {
            name = user;
        }
        await(5);
    }

    /** Sends one message; Integer, Byte, Boolean and String fields go out as MessageWriter writes them. */
    public void send(int type, Object[] fields) {
        MessageWriter writer = new MessageWriter(type);
        for (int i = 0; i < fields.length; i++) {
            Object f = fields[i];
            if (f instanceof Integer) {
                writer.write(((Integer) f).intValue());
            } else if (f instanceof Byte) {
                writer.write(((Byte) f).byteValue());
            } else if (f instanceof Boolean) {
                writer.write(((Boolean) f).booleanValue());
            } else {
                writer.write((String) f);
            }
        }
        connection.send(writer.toBytes());
    }

    public void send(int type) {
        send(type, new Object[0]);
    }

    /** Waits for the next message of the type, dropping none of the others. */
    public synchronized DataInputStream await(int type) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            for (int i = 0; i < inbox.size(); i++) {
                Object[] m = (Object[]) inbox.elementAt(i);
                if (((Integer) m[0]).intValue() == type) {
                    inbox.removeElementAt(i);
                    return new DataInputStream(new ByteArrayInputStream((byte[]) m[1]));
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0 || error != null) {
                throw new AssertionError("peer " + name + " got no message " + type + (error == null ? "" : ": " + error));
            }
            wait(left);
        }
    }

    /** Drops what arrived so far, so a new game starts with an empty inbox. */
    public synchronized void clear() {
        inbox.removeAllElements();
    }

    public synchronized void receiveData(int type, byte[] data) {
        inbox.addElement(new Object[] {new Integer(type), data});
        notifyAll();
    }

    public synchronized void onError(Exception e, NetworkConnection source) {
        error = e;
        source.close();
        notifyAll();
    }
}
