// Replacement for the app's server (stand-in for tests and local runs): one HTTP request as handlers see it.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Call {
    private final StubServer server;
    private final HttpExchange ex;
    private final Map<String, String> query = new HashMap<>();
    private final byte[] body;
    private Db.User user;

    Call(StubServer server, HttpExchange ex, byte[] body) {
        this.server = server;
        this.ex = ex;
        this.body = body;
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
    }

    public String method() {
        return ex.getRequestMethod();
    }

    /** Query parameter, null if absent. */
    public String query(String name) {
        return query.get(name);
    }

    public boolean has(String name) {
        return query.containsKey(name);
    }

    /** Query parameter as a number; Fail 400 e_invalid_params if absent or not a number. */
    public long num(String name) throws Fail {
        String v = query.get(name);
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            throw new Fail(400, "e_invalid_params");
        }
    }

    public String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public byte[] bytes() {
        return body;
    }

    /** The JSON body read into a class (snake_case names, dates as epoch ms); null for an empty body. */
    public <T> T body(Class<T> type) throws Fail {
        if (body.length == 0) return null;
        try {
            return StubServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), type);
        } catch (RuntimeException e) {
            throw new Fail(400, "e_invalid_body");
        }
    }

    /** The JSON body as an object; an empty object for an empty body. */
    public JsonObject json() throws Fail {
        if (body.length == 0) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Fail(400, "e_invalid_body");
    }

    /** The signed-in caller (Authorization header, or ?token= for the avatar); Fail 401 e_auth otherwise. */
    public Db.User user() throws Fail {
        if (user != null) return user;
        String token = header("Authorization");
        if (token == null || token.isEmpty()) token = query("token");
        Db.User u = server.db.userByToken(token);
        if (u == null) throw new Fail(401, "e_auth");
        return user = u;
    }

    /** The caller's token as sent. */
    public String token() {
        String token = header("Authorization");
        return token == null || token.isEmpty() ? query("token") : token;
    }
}
