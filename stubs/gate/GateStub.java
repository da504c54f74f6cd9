// Stand-in for the gate, the IM gateway server the MIDlet talks to, which can't be had.
// Written from the client's side of the protocol (net/TransportManager, net/HttpPoster,
// net/Poster, protocol/ProtocolCommand, protocol/CommandParser), not from the real gate: it
// does the plainest thing that lets the client's own handling run. It is its own small IM
// network in memory, refuses every licence key, and binds 127.0.0.1 only. Plain JDK.
//
// Usage: java stubs/gate/GateStub.java [tcpPort] [httpPort] [--data=FILE] [--trial-days=N]
//            [--new-version=X --update-url=URL] [--redirect-port=P]
// Defaults: 30000, 8080, gate-installations.txt, 30 days. Each option may also be given as a
// system property gate.NAME (e.g. -Dgate.trial-days=5).

package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** All state is guarded by the GateStub instance's lock. */
public class GateStub {

    private static final String HOST = "127.0.0.1";
    /** Service chars and the names TransportManager.getTransportName gives them. */
    private static final String SERVICES = "MIAYGJP";
    private static final String[] SERVICE_NAMES = {"MSN", "ICQ", "AOL", "Yahoo", "Google Talk", "Jabber", "MySpace"};
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** An HTTP session that has not polled for this long (or 3 x its pltime) is ended. */
    private static final long IDLE_MS = 10L * 60 * 1000;
    /** writeUTF limit: one message either way holds at most this many encoded bytes. */
    private static final int MAX_UTF = 65535;
    /** Name param(value) param(value) ..., as CommandParser reads it. */
    private static final Pattern COMMAND = Pattern.compile("([A-Za-z]+)((?: +[A-Za-z]+\\((?:[^\\\\)]|\\\\.)*\\))*) *");
    private static final Pattern PARAM = Pattern.compile("([A-Za-z]+)\\(((?:[^\\\\)]|\\\\.)*)\\)");

    private final File dataFile;
    private final Map<String, Long> installations = new HashMap<>(); // id -> registration time
    private final Map<String, Session> sessions = new HashMap<>();   // sid -> session
    private final Map<String, User> users = new HashMap<>();         // service char + login -> user
    private final Set<Conn> conns = new HashSet<>();
    private final List<String> received = new ArrayList<>();
    private final Random random = new Random();
    private long nextMsgId = 1;
    private int trialDays = 30;
    private String newVersion;
    private String updateUrl;
    private int redirectPort;
    private boolean redirectDone;
    private volatile boolean verbose;
    private volatile boolean stopped;
    private ServerSocket tcpServer;
    private HttpServer httpServer;
    private ExecutorService httpPool;

    // ------------------------------------------------------------------ public API

    /** Starts a gate on 127.0.0.1; port 0 picks a free one; a null dataFile keeps no file. */
    public static GateStub start(int tcpPort, int httpPort, File dataFile) throws IOException {
        GateStub gate = new GateStub(dataFile);
        gate.open(tcpPort, httpPort);
        return gate;
    }

    /** A loopback port that nothing listens on at the moment. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }

    public int tcpPort() { return tcpServer.getLocalPort(); }

    public int httpPort() { return httpServer.getAddress().getPort(); }

    /** Every command line received over either port, in order. */
    public synchronized List<String> received() { return new ArrayList<>(received); }

    public synchronized void setTrialDays(int days) { trialDays = days; }

    /** Offers version (UpdAvail) after logon to clients whose cversion is older; null: no offer. */
    public synchronized void setNewVersion(String version, String url) {
        newVersion = version;
        updateUrl = url;
    }

    /** Answers the next logon that is not itself redirected with Rdr to port; 0: none. */
    public synchronized void setRedirectPort(int port) {
        redirectPort = port;
        redirectDone = false;
    }

    /** Closes the listening sockets and every client connection. */
    public void stop() {
        stopped = true;
        quietlyClose(tcpServer);
        if (httpServer != null) httpServer.stop(0);
        if (httpPool != null) httpPool.shutdownNow();
        List<Conn> all;
        synchronized (this) {
            all = new ArrayList<>(conns);
        }
        for (Conn conn : all) conn.close();
    }

    public static void main(String[] args) throws Exception {
        int[] ports = {30000, 8080};
        int portCount = 0;
        Map<String, String> opts = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (arg.matches("--(data|trial-days|new-version|update-url|redirect-port)=.*")) {
                opts.put(arg.substring(2, eq), arg.substring(eq + 1));
            } else if (portCount < 2 && arg.matches("\\d+")) {
                ports[portCount++] = Integer.parseInt(arg);
            } else {
                usage("unexpected argument " + arg);
            }
        }
        String data = option(opts, "data", "gate-installations.txt");
        String version = option(opts, "new-version", null);
        String url = option(opts, "update-url", null);
        if ((version == null) != (url == null)) usage("--new-version and --update-url go together");
        GateStub gate = new GateStub(new File(data));
        gate.verbose = true;
        gate.setTrialDays(Integer.parseInt(option(opts, "trial-days", "30")));
        gate.setNewVersion(version, url);
        gate.setRedirectPort(Integer.parseInt(option(opts, "redirect-port", "0")));
        gate.open(ports[0], ports[1]);
        System.err.println("gate stand-in: socket://" + HOST + ":" + gate.tcpPort()
                + "  http://" + HOST + ":" + gate.httpPort() + "/gate  data " + data);
        Thread.currentThread().join();
    }

    private static String option(Map<String, String> opts, String name, String def) {
        String value = opts.containsKey(name) ? opts.get(name) : System.getProperty("gate." + name);
        return value == null || value.isEmpty() ? def : value;
    }

    private static void usage(String problem) {
        System.err.println(problem + "\nusage: java stubs/gate/GateStub.java [tcpPort] [httpPort] [--data=FILE]"
                + " [--trial-days=N] [--new-version=X --update-url=URL] [--redirect-port=P]");
        System.exit(2);
    }

    // ------------------------------------------------------------------ model

    /** One parsed command line: Name param(value) param(value). */
    private static final class Cmd {
        final String name;
        final Map<String, String> params = new HashMap<>();

        Cmd(String name) { this.name = name; }

        String get(String param, String def) { return params.getOrDefault(param, def); }
    }

    /** A user of one service, keyed by (service, login); signed in while session is set. */
    private static final class User {
        final char tr;
        final String login;
        String password;
        String status = "offline";
        String psm;
        Session session;
        final Map<String, String> contacts = new LinkedHashMap<>(); // id -> nick, default group
        final Set<String> allowed = new HashSet<>();                // logins that may see my status
        final Set<String> pendingAReq = new LinkedHashSet<>();      // who asked while I was away
        final List<String[]> pendingMsgs = new ArrayList<>();       // {from, text} kept while away

        User(char tr, String login) { this.tr = tr; this.login = login; }
    }

    private static final class Session {
        final String sid;
        final Conn conn; // null for HTTP, whose lines wait in out for the session's next request
        final List<String> out = new ArrayList<>();
        final Map<Character, User> users = new HashMap<>();
        boolean ignoreNonCL;
        long idleMs = IDLE_MS;
        long seen = System.currentTimeMillis();

        Session(String sid, Conn conn) { this.sid = sid; this.conn = conn; }
    }

    /** One request being handled: its session (Id may change it) and lines for no session. */
    private static final class Ctx {
        Session session;
        final Conn conn;
        final List<String> loose = new ArrayList<>();
        boolean sessionErrSent;

        Ctx(Session session, Conn conn) { this.session = session; this.conn = conn; }
    }

    // ------------------------------------------------------------------ setup

    private GateStub(File dataFile) throws IOException {
        this.dataFile = dataFile;
        if (dataFile == null || !dataFile.isFile()) return;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+"); // installation id, registration time in ms
            if (f.length >= 2 && f[1].matches("\\d{1,18}")) installations.put(f[0], Long.parseLong(f[1]));
        }
    }

    private void open(int tcpPort, int httpPort) throws IOException {
        try {
            InetAddress host = InetAddress.getByName(HOST);
            tcpServer = new ServerSocket(tcpPort, 50, host);
            daemon("gate-tcp-accept", this::acceptLoop).start();
            httpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
            httpPool = Executors.newCachedThreadPool(r -> daemon("gate-http", r));
            httpServer.setExecutor(httpPool);
            httpServer.createContext("/", this::handleHttp);
            // The HTTP dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = daemon("gate-http-start", httpServer::start);
            starter.start();
            starter.join();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void quietlyClose(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void log(String s) {
        if (verbose) System.err.println(s);
    }

    // ------------------------------------------------------------------ TCP/IP

    /** A socket client: each message either way is the byte 0xFE, then writeUTF(text). */
    private final class Conn {
        final Socket socket;
        final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
        volatile boolean closed;
        Session session;

        Conn(Socket socket) { this.socket = socket; }

        void readLoop() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                for (int b = in.read(); b >= 0; b = in.read()) {
                    if (b == 0xFE) tcpRequest(this, in.readUTF());
                }
            } catch (IOException e) {
                // connection lost
            } finally {
                close();
                tcpClosed(this);
            }
        }

        void writeLoop() {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                for (String text = outgoing.take(); !closed; text = outgoing.take()) {
                    out.write(0xFE);
                    out.writeUTF(text);
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }

        void close() {
            if (closed) return;
            closed = true;
            outgoing.add(""); // wakes the writer
            quietlyClose(socket);
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Conn conn = new Conn(tcpServer.accept());
                synchronized (this) {
                    conns.add(conn);
                }
                daemon("gate-tcp-read", conn::readLoop).start();
                daemon("gate-tcp-write", conn::writeLoop).start();
            } catch (IOException e) {
                if (tcpServer.isClosed()) return;
            }
        }
    }

    private synchronized void tcpRequest(Conn conn, String text) {
        Ctx ctx = new Ctx(conn.session, conn);
        process(ctx, text);
        sendTcp(conn, answer(ctx));
        flushTcp();
    }

    private synchronized void tcpClosed(Conn conn) {
        conns.remove(conn);
        if (conn.session != null) endSession(conn.session);
        flushTcp();
    }

    /** Sends lines in as few messages as writeUTF allows (the answer to a request is one). */
    private static void sendTcp(Conn conn, List<String> lines) {
        while (!lines.isEmpty()) {
            int n = fitting(lines);
            conn.outgoing.add(String.join("\n", lines.subList(0, n)));
            lines = lines.subList(n, lines.size());
        }
    }

    /** Pushes whatever the TCP sessions have waiting. */
    private void flushTcp() {
        for (Session s : sessions.values()) {
            if (s.conn == null || s.out.isEmpty()) continue;
            sendTcp(s.conn, new ArrayList<>(s.out));
            s.out.clear();
        }
    }

    /** The lines for the requester: those sent while it had no session, then its session's. */
    private static List<String> answer(Ctx ctx) {
        List<String> lines = new ArrayList<>(ctx.loose);
        if (ctx.session != null) {
            lines.addAll(ctx.session.out);
            ctx.session.out.clear();
        }
        return lines;
    }

    // ------------------------------------------------------------------ HTTP

    /** POST .../register, .../login or .../im?id=SID; body and answer are writeUTF text. */
    private void handleHttp(HttpExchange ex) {
        try {
            String request = "";
            try {
                request = new DataInputStream(ex.getRequestBody()).readUTF();
            } catch (IOException e) {
                // empty or not writeUTF: taken as an empty request
            }
            URI uri = ex.getRequestURI();
            String answer = httpRequest(uri.getPath(), sessionId(uri.getRawQuery()), request);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(answer);
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, bytes.size()); // writeUTF gives >= 2 bytes, so never chunked
            ex.getResponseBody().write(bytes.toByteArray());
        } catch (IOException | RuntimeException e) {
            log("http: " + e);
        } finally {
            ex.close();
        }
    }

    private synchronized String httpRequest(String path, String sid, String request) {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.conn == null && now - s.seen > s.idleMs) endSession(s);
        }
        Session session = sid == null ? null : sessions.get(sid);
        if (session == null && path.endsWith("/im")) {
            split(request);
            return line("Err", "code", "1", "desc", "Session lost");
        }
        Ctx ctx = new Ctx(session, null);
        process(ctx, request);
        if (ctx.session != null) ctx.session.seen = now;
        List<String> lines = answer(ctx);
        int n = fitting(lines);
        if (ctx.session != null) ctx.session.out.addAll(lines.subList(n, lines.size())); // the rest waits
        flushTcp();
        return String.join("\n", lines.subList(0, n));
    }

    private static String sessionId(String query) throws IOException {
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("id=") && part.length() > 3) return URLDecoder.decode(part.substring(3), "UTF-8");
        }
        return null;
    }

    // ------------------------------------------------------------------ commands

    /** Splits a request on \n and \r and records each line. */
    private List<String> split(String request) {
        List<String> lines = new ArrayList<>();
        for (String raw : request.split("[\n\r]")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            lines.add(line);
            received.add(line);
        }
        return lines;
    }

    private void process(Ctx ctx, String request) {
        for (String line : split(request)) {
            log("<- " + (ctx.session == null ? "" : ctx.session.sid + " ") + line);
            Cmd cmd = parse(line);
            if (cmd == null) continue; // malformed: ignored
            try {
                dispatch(ctx, cmd);
            } catch (RuntimeException e) {
                log("failed on " + line + ": " + e);
            }
        }
    }

    private void dispatch(Ctx ctx, Cmd cmd) {
        if ("AskGateOpt".equals(cmd.name) || "UpdRg".equals(cmd.name)) {
            register(ctx, cmd);
            return;
        } else if ("Id".equals(cmd.name)) {
            logon(ctx, cmd);
            return;
        } else if ("Nop".equals(cmd.name)) {
            if ("true".equals(cmd.get("back", ""))) reply(ctx, "Nop");
            return;
        }
        Session s = ctx.session;
        if (s == null) {
            if (!ctx.sessionErrSent) reply(ctx, line("Err", "code", "1", "desc", "No session"));
            ctx.sessionErrSent = true;
            return;
        }
        String tr = cmd.get("tr", "");
        String id = cmd.get("id", "");
        User me = tr.length() == 1 ? s.users.get(tr.charAt(0)) : null;
        if ("Mode".equals(cmd.name)) {
            mode(s, cmd);
        } else if ("Login".equals(cmd.name)) {
            login(s, cmd);
        } else if (me == null || (id.isEmpty() && !"ChS".equals(cmd.name))) {
            return; // the service is not signed in here, or no contact given
        } else if ("ChS".equals(cmd.name)) {
            changeStatus(me, cmd);
        } else if ("Msg".equals(cmd.name)) {
            message(me, id, cmd.get("text", ""));
        } else if ("Add".equals(cmd.name)) {
            add(me, id, cmd.get("nick", ""));
        } else if ("ARes".equals(cmd.name)) {
            authResponse(me, id, "true".equals(cmd.get("auth", "")));
        } else if ("Rem".equals(cmd.name)) {
            me.contacts.remove(id);
            send(s, line("Rem", "tr", tr, "id", id));
        }
        // MsgAck, and anything else this stand-in does not know: nothing to do
    }

    /** AskGateOpt / UpdRg: an empty key registers an unlicensed installation; keys are refused. */
    private void register(Ctx ctx, Cmd cmd) {
        if (!cmd.get("lckey", "").isEmpty()) {
            reply(ctx, line("Err", "code", "22", "desc", "The licence key is not accepted."));
            return;
        }
        String inst = cmd.get("inst", "");
        if (!"UpdRg".equals(cmd.name) || !installations.containsKey(inst)) {
            do {
                inst = newId(15);
            } while (installations.containsKey(inst));
            long now = System.currentTimeMillis();
            installations.put(inst, now);
            save(inst + " " + now);
        }
        reply(ctx, line("Id", "inst", inst));
    }

    private void save(String record) {
        if (dataFile == null) return;
        try {
            Files.write(dataFile.toPath(), (record + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("gate stand-in: cannot write " + dataFile + ": " + e);
        }
    }

    /** Id inst [rdr] [digest] [cversion] [prtcl]: opens a session (also the TCP re-connect). */
    private void logon(Ctx ctx, Cmd cmd) {
        Long registered = installations.get(cmd.get("inst", ""));
        if (registered == null) {
            reply(ctx, line("Err", "code", "30", "desc", "Unknown installation."));
        } else if (System.currentTimeMillis() - registered >= trialDays * DAY_MS) {
            reply(ctx, line("Err", "code", "32", "desc", "The trial period has expired."));
        } else if (redirectPort > 0 && !redirectDone && !"true".equals(cmd.get("rdr", ""))) {
            redirectDone = true;
            reply(ctx, line("Rdr", "ip", HOST, "port", String.valueOf(redirectPort)));
        } else {
            if (ctx.session != null) endSession(ctx.session); // the same client logs on anew
            String sid;
            do {
                sid = newId(20);
            } while (sessions.containsKey(sid));
            Session s = new Session(sid, ctx.conn);
            sessions.put(sid, s);
            if (ctx.conn != null) ctx.conn.session = s;
            ctx.session = s;
            send(s, line("Id", "sid", sid));
            for (int i = 0; i < SERVICES.length(); i++) {
                send(s, line("Transp", "tr", SERVICES.substring(i, i + 1), "desc", SERVICE_NAMES[i],
                        "end", i == SERVICES.length() - 1 ? "true" : null));
            }
            String cversion = cmd.get("cversion", null);
            if (newVersion != null && updateUrl != null && cversion != null && older(cversion, newVersion)) {
                send(s, line("UpdAvail", "ulevel", "2", "uversion", newVersion, "uurl", updateUrl,
                        "unote", "Version " + newVersion + " is available."));
            }
        }
    }

    private void endSession(Session s) {
        sessions.remove(s.sid);
        if (s.conn != null && s.conn.session == s) s.conn.session = null;
        for (User u : new ArrayList<>(s.users.values())) signOut(u);
    }

    private void mode(Session s, Cmd cmd) {
        String ignore = cmd.get("ignoreNonCLMsg", null);
        if (ignore != null) s.ignoreNonCL = "true".equals(ignore);
        String pltime = cmd.get("pltime", "");
        if (pltime.matches("\\d{1,9}")) s.idleMs = Math.max(IDLE_MS, 3000L * Integer.parseInt(pltime));
    }

    /** Login tr enc [hst prt] lgn pwd(stringToHex(xor(password, sid))) [st] crtLgn [psm] [clehash]. */
    private void login(Session s, Cmd cmd) {
        String tr = cmd.get("tr", "");
        String login = cmd.get("lgn", "");
        if (tr.length() != 1 || SERVICES.indexOf(tr.charAt(0)) < 0 || login.isEmpty()) {
            send(s, line("Fail", "tr", tr.isEmpty() ? null : tr, "code", "1", "rsn", "Unknown service or no login."));
            return;
        }
        char t = tr.charAt(0);
        String password = decodePassword(cmd.get("pwd", ""), s.sid);
        User u = user(t, login);
        if (password == null || (u.password != null && !u.password.equals(password))) {
            send(s, line("Fail", "tr", tr, "code", "1", "rsn", "Wrong password."));
            return;
        }
        if (u.password == null) u.password = password; // the first login sets it
        User previous = s.users.get(t);
        if (previous != null && previous != u) signOut(previous);
        if (u.session != null && u.session != s) {
            u.session.users.remove(t);
            send(u.session, line("Fail", "tr", tr, "code", "2", "rsn", "Signed in from another place."));
        }
        u.session = s;
        s.users.put(t, u);
        String st = cmd.get("st", "");
        u.status = st.isEmpty() || "offline".equals(st) ? "online" : st;
        u.psm = cmd.get("psm", u.psm);
        String hash = listHash(u);
        send(s, line("Auth", "tr", tr, "st", u.status, "clehash", hash));
        if (!hash.equals(cmd.get("clehash", ""))) sendList(s, u);
        for (String id : u.contacts.keySet()) {
            User other = users.get(t + id);
            if (other != null && other.allowed.contains(login) && !"offline".equals(visibleStatus(other))) {
                send(s, statusLine(other));
            }
        }
        broadcast(u);
        for (String asker : u.pendingAReq) send(s, line("AReq", "tr", tr, "id", asker));
        u.pendingAReq.clear();
        for (String[] m : u.pendingMsgs) {
            if (!s.ignoreNonCL || u.contacts.containsKey(m[0])) send(s, msgLine(t, m[0], m[1]));
        }
        u.pendingMsgs.clear();
    }

    /** The contact list, end(true) on the last; a lone Cle tr(X) end(true) when it is empty. */
    private void sendList(Session s, User u) {
        String tr = String.valueOf(u.tr);
        if (u.contacts.isEmpty()) send(s, line("Cle", "tr", tr, "end", "true"));
        int left = u.contacts.size();
        for (Map.Entry<String, String> k : u.contacts.entrySet()) {
            send(s, line("Cle", "tr", tr, "id", k.getKey(), "nick", k.getValue(), "end", --left == 0 ? "true" : null));
        }
    }

    /** ChS tr st [psm] [lgn]: offline signs the service out of this session. */
    private void changeStatus(User u, Cmd cmd) {
        u.psm = cmd.get("psm", u.psm);
        String st = cmd.get("st", "online");
        if ("offline".equals(st)) {
            signOut(u);
        } else {
            u.status = st;
            broadcast(u);
        }
    }

    private void signOut(User u) {
        if (u.session != null && u.session.users.get(u.tr) == u) u.session.users.remove(u.tr);
        u.session = null;
        u.status = "offline";
        broadcast(u);
    }

    private void message(User from, String to, String text) {
        User r = user(from.tr, to);
        if (r.session == null) {
            r.pendingMsgs.add(new String[] {from.login, text});
        } else if (!r.session.ignoreNonCL || r.contacts.containsKey(from.login)) {
            send(r.session, msgLine(from.tr, from.login, text));
        }
    }

    /** Add: into the default group; the contact looks offline until it authorizes u. */
    private void add(User u, String id, String nick) {
        String tr = String.valueOf(u.tr);
        u.contacts.put(id, nick.isEmpty() ? id : nick);
        send(u.session, line("Cle", "tr", tr, "id", id, "nick", u.contacts.get(id), "end", "true"));
        User other = user(u.tr, id);
        if (other.allowed.contains(u.login)) {
            send(u.session, statusLine(other));
            return;
        }
        send(u.session, line("St", "tr", tr, "id", id, "st", "offline"));
        if (other.session != null) {
            send(other.session, line("AReq", "tr", tr, "id", u.login));
        } else {
            other.pendingAReq.add(u.login);
        }
    }

    /** ARes: true lets the asker see u's status. */
    private void authResponse(User u, String asker, boolean allow) {
        u.pendingAReq.remove(asker);
        if (!allow) {
            u.allowed.remove(asker);
            return;
        }
        u.allowed.add(asker);
        User a = users.get(u.tr + asker);
        if (a != null && a.session != null && a.contacts.containsKey(u.login)) send(a.session, statusLine(u));
    }

    /** Sends u's status to every signed-in user who has u in their list and may see it. */
    private void broadcast(User u) {
        for (User w : users.values()) {
            if (w.tr == u.tr && w.session != null && w.contacts.containsKey(u.login) && u.allowed.contains(w.login)) {
                send(w.session, statusLine(u));
            }
        }
    }

    private User user(char tr, String login) {
        return users.computeIfAbsent(tr + login, k -> new User(tr, login));
    }

    /** What others see: signed out or invisible looks offline. */
    private static String visibleStatus(User u) {
        return u.session == null || "invisible".equals(u.status) ? "offline" : u.status;
    }

    private static String statusLine(User u) {
        String st = visibleStatus(u);
        String psm = "offline".equals(st) ? null : u.psm;
        return line("St", "tr", String.valueOf(u.tr), "id", u.login, "st", st, "psm", psm);
    }

    private String msgLine(char tr, String from, String text) {
        return line("Msg", "tr", String.valueOf(tr), "id", from, "text", text, "msgId", String.valueOf(nextMsgId++));
    }

    /** Hash of the contact list (ids and nicks; everyone is in the default group), as clehash. */
    private static String listHash(User u) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> k : u.contacts.entrySet()) {
            sb.append(k.getKey()).append('\1').append(k.getValue()).append('\2');
        }
        return Integer.toHexString(sb.toString().hashCode()).toUpperCase();
    }

    private void reply(Ctx ctx, String line) {
        if (ctx.session != null) {
            send(ctx.session, line);
        } else {
            log("-> " + line);
            ctx.loose.add(line);
        }
    }

    private void send(Session s, String line) {
        if (utfLength(line) > MAX_UTF) return; // could never be sent
        log("-> " + s.sid + " " + line);
        s.out.add(line);
    }

    private String newId(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
        return sb.toString();
    }

    // ------------------------------------------------------------------ text helpers

    /** Parses Name param(value) ... and unescapes the values; null when malformed. */
    private static Cmd parse(String line) {
        Matcher m = COMMAND.matcher(line);
        if (!m.matches()) return null;
        Cmd cmd = new Cmd(m.group(1));
        for (Matcher p = PARAM.matcher(m.group(2)); p.find(); ) cmd.params.put(p.group(1), unescape(p.group(2)));
        return cmd;
    }

    /** Undoes ProtocolCommand.escape: \( \) \\ \l (for |) \n \r. */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 'l' ? '|' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Same as ProtocolCommand.escape. */
    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("|", "\\l")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Name k(v) k(v) ..., leaving out params whose value is null. */
    private static String line(String name, String... kv) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) sb.append(' ').append(kv[i]).append('(').append(escape(kv[i + 1])).append(')');
        }
        return sb.toString();
    }

    /** Undoes ProtocolCommand.stringToHex(xor(password, sid)); null when not 4-digit hex. */
    private static String decodePassword(String hex, String sid) {
        if (!hex.matches("([0-9A-Fa-f]{4})*")) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 4) {
            int c = Integer.parseInt(hex.substring(i, i + 4), 16);
            sb.append((char) (c ^ sid.charAt(sb.length() % sid.length())));
        }
        return sb.toString();
    }

    /** True when version is older than other, comparing the numbers in them one by one. */
    private static boolean older(String version, String other) {
        String[] a = version.split("\\D+");
        String[] b = other.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && a[i].matches("\\d{1,18}") ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && b[i].matches("\\d{1,18}") ? Long.parseLong(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /** Bytes writeUTF needs for s. */
    private static int utfLength(String s) {
        int len = 0;
        for (char c : s.toCharArray()) len += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
        return len;
    }

    /** How many of the lines, joined by \n, fit in one writeUTF (at least one, if any). */
    private static int fitting(List<String> lines) {
        int len = -1;
        for (int i = 0; i < lines.size(); i++) {
            len += 1 + utfLength(lines.get(i));
            if (len > MAX_UTF && i > 0) return i;
        }
        return lines.size();
    }
}
