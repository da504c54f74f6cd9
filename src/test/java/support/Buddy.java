/*
 * Acts as a second client on a loopback socket, so tests can exchange gate lines with the MIDlet.
 * Each message either way is the byte 0xFE and then a writeUTF string. A daemon thread splits
 * incoming messages on newlines into the shared lines vector, which waitFor polls and drains.
 * signIn runs in a fixed order: registration gives inst, Id gives sid, and Login needs that sid to
 * encode the password.
 */
package support;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Vector;

import protocol.ProtocolCommand;

/**
 * A second installation: a client that speaks the gate protocol over TCP/IP on loopback.
 */
public class Buddy {
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Guarded by its own monitor; the reader thread fills it and waitFor takes lines out.
     */
    public final Vector lines = new Vector();
    public String sid;

    public Buddy(int port) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = new DataOutputStream(socket.getOutputStream());
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    // Bytes other than the 0xFE marker are skipped until one arrives.
                    if (in.read() == 0xFE) {
                        String[] got = in.readUTF().split("\n");
                        synchronized (lines) {
                            for (String line : got) {
                                lines.addElement(line.trim());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        // Daemon, so a reader left blocked on the socket does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Registers, logs on and signs in to the service as login with password. */
    public static Buddy signIn(int port, char tr, String login, String password) throws Exception {
        Buddy b = new Buddy(port);
        b.send("AskGateOpt lckey() br(IM_MIDP_LITE_ADS) ver(1.6)");
        String inst = b.param(b.waitFor("Id inst("), "inst");
        b.send("Id inst(" + inst + ") digest(x) cversion(1.6) prtcl(200)");
        b.sid = b.param(b.waitFor("Id sid("), "sid");
        // The gate undoes the xor with the same sid, so the sid of this logon must be used.
        b.send("Login tr(" + tr + ") enc(Cp1252) lgn(" + login + ") pwd("
                + ProtocolCommand.stringToHex(ProtocolCommand.xor(password, b.sid)) + ") st(online) crtLgn(false)");
        b.waitFor("Auth tr(" + tr + ")");
        return b;
    }

    public void send(String line) throws Exception {
        // Locked so that frames sent from different threads do not interleave.
        synchronized (out) {
            out.write(0xFE);
            out.writeUTF(line + "\n");
            out.flush();
        }
    }

    /** Waits for a line that starts with prefix and contains each of parts; returns it. */
    public String waitFor(String prefix, String... parts) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    String l = (String) lines.elementAt(i);
                    boolean ok = l.startsWith(prefix);
                    for (String p : parts) {
                        ok = ok && l.contains(p);
                    }
                    if (ok) {
                        // Removing the match returns each line once; with two matching lines, two
                        // calls get them oldest first.
                        lines.removeElementAt(i);
                        return l;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("buddy got no " + prefix + " " + String.join(",", parts) + "; got " + lines);
    }

    public String param(String line, String name) {
        // Skips past the name and its open bracket: for "Id sid(ABC)" and sid, i is 3 + 3 + 1 = 7,
        // giving ABC.
        int i = line.indexOf(name + "(") + name.length() + 1;
        return line.substring(i, line.indexOf(')', i));
    }

    public void close() throws Exception {
        // Closing the socket makes the reader's blocked read throw, which ends its loop.
        socket.close();
    }
}
