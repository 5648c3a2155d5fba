// Replacement for the app's server (stand-in for tests and local runs): an HTTP server on 127.0.0.1 answering
// the app's /api calls from in-memory data seeded from stubs/server/seed.json (+ seed-orders.json), plus
// stand-ins for the outside services (mail, phone call, approval, push) under /stub.
//
// Run alone (from the project root, or pass -Dstubserver.dir=<dir holding the seed files>):
//   javac -d /tmp/stubserver -cp gson.jar stubs/server/src/stubs/server/*.java
//   java -cp /tmp/stubserver:gson.jar stubs.server.StubServer 8080      (prints http://127.0.0.1:8080/api)
// and point the app at it with -Dmiqarerx.endpoint=http://127.0.0.1:8080/api.
// In-process (tests): StubServer.start(0), endpoint(), reset() (re-seed), stop(); db (the data); mails() (the
// e-mails with their links), keyDigits(phone, digits) (the person keys the digits into the sign-up call),
// approve(login) (a signed-up person gets approved), pushes() (push messages to device tokens).
// Over HTTP: GET /stub/mail, POST /stub/call?phone=&digits=, POST /stub/approve?login=, GET /stub/push.
package stubs.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    /** snake_case names, java.util.Date as epoch ms, nulls omitted. */
    public static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (d, t, c) -> new JsonPrimitive(d.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (j, t, c) -> new Date(j.getAsLong()))
            .create();

    /** A mail the server "sent". */
    public static class Mail {
        public final String to, subject, link;

        Mail(String to, String subject, String link) {
            this.to = to;
            this.subject = subject;
            this.link = link;
        }
    }

    /** A push message the server "sent" to a device token (null if the user registered no device). */
    public static class Push {
        public final String token, login, content;

        Push(String token, String login, String content) {
            this.token = token;
            this.login = login;
            this.content = content;
        }
    }

    public final Db db = new Db();
    private final Map<String, Handler> routes = new HashMap<>();
    private final List<Mail> mails = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();
    private HttpServer http;

    private StubServer() {
    }

    /** Starts a freshly seeded server on 127.0.0.1:port (0 = a free port). */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        s.init();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    /** Seeds the data and registers every route. */
    private void init() {
        StubServer s = this;
        Seed.load(s.db, seedFile("seed.json"));
        SignRoutes.register(s);
        PatientRoutes.register(s);
        OrderRoutes.register(s);
        DrugRoutes.register(s);
        PharmacyRoutes.register(s);
        DeliveryRoutes.register(s);
        MedReviewRoutes.register(s);
    }

    /** Back to the seeded state (same port, same Db object): data, mails and pushes are dropped and re-seeded. */
    public void reset() {
        synchronized (db) {
            db.clear();
            routes.clear();
            mails.clear();
            pushes.clear();
            init();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The app's endpoint: http://127.0.0.1:<port>/api */
    public String endpoint() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] a) throws InterruptedException {
        StubServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println(s.endpoint());
        Thread.currentThread().join();
    }

    /** Registers a handler for a method and a path below /api (e.g. "GET", "/patient"). */
    public void route(String method, String path, Handler h) {
        if (path.startsWith("/api/")) path = path.substring(4);
        routes.put(method.toUpperCase() + " " + path, h);
    }

    /** A seed file by name: from the system property stubserver.dir, else stubs/server/ or ./; null if absent. */
    public static JsonObject seedFile(String name) {
        List<File> tries = new ArrayList<>();
        String dir = System.getProperty("stubserver.dir");
        if (dir != null) tries.add(new File(dir, name));
        tries.add(new File("stubs/server", name));
        tries.add(new File(name));
        for (File f : tries) {
            if (!f.isFile()) continue;
            try {
                return JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- outside-service stand-ins

    public List<Mail> mails() {
        synchronized (db) {
            return new ArrayList<>(mails);
        }
    }

    /** Records a mail (the server's outgoing mail). */
    public void mail(String to, String subject, String link) {
        synchronized (db) {
            mails.add(new Mail(to, subject, link));
        }
    }

    /** The person on the phone keys digits into the call placed by PATCH /sign/up/call. */
    public boolean keyDigits(String phone, String digits) {
        synchronized (db) {
            return SignRoutes.keyDigits(db, phone, digits);
        }
    }

    /** The pharmacy's admin approves a signed-up person. */
    public boolean approve(String login) {
        synchronized (db) {
            Db.User u = db.userByLogin(login);
            if (u == null || !"approval_waiting".equals(u.status)) return false;
            u.status = "approved";
            return true;
        }
    }

    /** Sends a push message to the user's device (from POST /sign/device). */
    public void push(Db.User to, String contentJson) {
        synchronized (db) {
            pushes.add(new Push(to.deviceToken, to.login, contentJson));
        }
    }

    public List<Push> pushes() {
        synchronized (db) {
            return new ArrayList<>(pushes);
        }
    }

    private Object stub(String path, Call c) throws Fail {
        switch (c.method() + " " + path) {
            case "GET /stub/mail":
                return mails();
            case "POST /stub/call":
                if (!keyDigits(c.query("phone"), c.query("digits"))) throw new Fail(404, "e_no_call");
                return "ok";
            case "POST /stub/approve":
                if (!approve(c.query("login"))) throw new Fail(404, "e_not_found");
                return "ok";
            case "GET /stub/push":
                return pushes();
            default:
                throw new Fail(404, "e_not_found");
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String path = ex.getRequestURI().getPath();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Call c = new Call(this, ex, body);
            int status = 200;
            Object result;
            try {
                if (path.startsWith("/stub/")) {
                    result = stub(path, c);
                } else if (path.startsWith("/api/")) {
                    synchronized (db) {
                        Handler h = routes.get(ex.getRequestMethod().toUpperCase() + " " + path.substring(4));
                        if (h == null) throw new Fail(404, "e_not_found");
                        result = h.handle(c);
                    }
                } else {
                    throw new Fail(404, "e_not_found");
                }
            } catch (Fail f) {
                status = f.status;
                JsonObject m = new JsonObject();
                m.addProperty("m", f.m);
                result = m;
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                JsonObject m = new JsonObject();
                m.addProperty("m", "e_internal");
                result = m;
            }
            if (result instanceof Png) {
                send(ex, 200, "image/png", ((Png) result).bytes);
                return;
            }
            String json;
            if (status != 200) {
                json = GSON.toJson(result);
            } else {
                JsonObject rs = new JsonObject();
                rs.add("result", GSON.toJsonTree(result == null ? "ok" : result));
                json = GSON.toJson(rs);
            }
            send(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
