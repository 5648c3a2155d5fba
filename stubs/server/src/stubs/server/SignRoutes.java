// Replacement for the app's server (stand-in for tests and local runs): sign-in/out, device, avatar, sign-up
// (e-mail link, phone call with digits, approval) and password reset.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubs.server.Db.SignUp;

final class SignRoutes {
    private SignRoutes() {
    }

    /** Statuses of a sign-up still in progress (Person.Status). */
    private static final List<String> UNFINISHED =
            Arrays.asList("email_waiting", "phone_ready", "phone_error", "phone_waiting", "phone_calling", "signup_waiting");
    private static final List<String> SIGN_UP_ROLES = Arrays.asList("doctor", "delivery", "pharmacist", "pharmacy_admin");
    private static final List<String> PHARMACY_TYPES = Arrays.asList("ari", "kroll", "telus", "pharma_clik_rx", "pro");

    /** Permissions per role: resource → access words (the app builds its side menu and actions from these). */
    private static final Map<String, Map<String, String[]>> ACCESS = new LinkedHashMap<>();

    static {
        Map<String, String[]> m = new LinkedHashMap<>();
        m.put("patient", new String[] {"view", "create", "edit"});
        m.put("doctor", new String[] {"view"});
        m.put("order", new String[] {"view", "create", "edit", "delete", "process"});
        m.put("order_sign", new String[] {"view", "create"});
        m.put("drug", new String[] {"view"});
        m.put("facility", new String[] {"view", "create", "edit"});
        m.put("address", new String[] {"view"});
        m.put("pharmacy", new String[] {"view"});
        m.put("med_review", new String[] {"view", "edit", "process"});
        ACCESS.put("doctor", m);

        m = new LinkedHashMap<>();
        m.put("patient", new String[] {"view", "create", "edit"});
        m.put("doctor", new String[] {"view"});
        m.put("order", new String[] {"view", "edit"});
        m.put("order_sign", new String[] {"view"});
        m.put("delivery_order", new String[] {"view", "create"});
        m.put("delivery_order_sign", new String[] {"view"});
        m.put("drug", new String[] {"view"});
        m.put("facility", new String[] {"view", "create", "edit"});
        m.put("address", new String[] {"view"});
        m.put("pharmacy", new String[] {"view"});
        m.put("med_review", new String[] {"view", "create", "edit", "process"});
        ACCESS.put("pharmacist", m);

        m = new LinkedHashMap<>();
        m.put("delivery_order", new String[] {"view", "edit", "process"});
        m.put("delivery_order_sign", new String[] {"view", "create"});
        m.put("delivery_ping", new String[] {"create"});
        m.put("address", new String[] {"view"});
        ACCESS.put("delivery", m);

        m = new LinkedHashMap<>();
        m.put("pharmacy", new String[] {"view", "edit"});
        m.put("person_approval", new String[] {"view", "process"});
        m.put("role", new String[] {"view", "edit"});
        m.put("pharmacy_import", new String[] {"create"});
        m.put("drug_import", new String[] {"create"});
        m.put("delivery_order", new String[] {"view"});
        m.put("patient", new String[] {"view"});
        ACCESS.put("pharmacy_admin", m);

        m = new LinkedHashMap<>();
        m.put("patient", new String[] {"view", "edit"});
        ACCESS.put("patient", m);

        m = new LinkedHashMap<>();
        String[] all = {"view", "create", "delete", "edit", "process"};
        for (String r : new String[] {"patient", "doctor", "delivery", "delivery_ping", "order", "order_sign", "delivery_order",
                "delivery_order_sign", "drug", "drug_import", "facility", "address", "person_approval", "role", "pharmacy",
                "pharmacy_import", "med_review"})
            m.put(r, all);
        ACCESS.put("admin", m);
    }

    private static final Map<String, String> ROLE_NAMES = new LinkedHashMap<>();

    static {
        ROLE_NAMES.put("doctor", "Doctor");
        ROLE_NAMES.put("pharmacist", "Pharmacist");
        ROLE_NAMES.put("delivery", "Delivery");
        ROLE_NAMES.put("pharmacy_admin", "Pharmacy admin");
        ROLE_NAMES.put("patient", "Patient");
        ROLE_NAMES.put("admin", "Admin");
    }

    private static String roleKey(Db.User u) {
        return ACCESS.containsKey(u.role) ? u.role : "admin";
    }

    /** Whether the user's role grants that access word on that resource. */
    static boolean can(Db.User u, String resource, String word) {
        String[] words = ACCESS.get(roleKey(u)).get(resource);
        return words != null && Arrays.asList(words).contains(word);
    }

    /** Fail 403 e_access_denied unless the user's role grants it. */
    static void require(Db.User u, String resource, String word) throws Fail {
        if (!can(u, resource, word)) throw new Fail(403, "e_access_denied");
    }

    /** The P wire form {name, role, list:[{resource, access[]}]} of a user's role. */
    static JsonObject access(Db.User u) {
        String key = roleKey(u);
        JsonObject p = new JsonObject();
        p.addProperty("name", ROLE_NAMES.get(key));
        p.addProperty("role", key);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String[]> e : ACCESS.get(key).entrySet()) {
            JsonObject r = new JsonObject();
            r.addProperty("resource", e.getKey());
            JsonArray words = new JsonArray();
            for (String w : e.getValue()) words.add(w);
            r.add("access", words);
            list.add(r);
        }
        p.add("list", list);
        return p;
    }

    static void register(StubServer s) {
        Db db = s.db;

        s.route("POST", "/sign/in", c -> {
            JsonObject rq = c.json();
            Db.User u = db.userByLogin(Db.str(rq, "login"));
            if (u == null) throw new Fail(401, "e_invalid_credentials");
            if (UNFINISHED.contains(u.status)) {
                SignUp su = signUpOf(db, u);
                if (su != null) mailConfirm(s, su);
                throw new Fail(403, "e_sign_up_unfinished");
            }
            if (u.password == null || !u.password.equals(Db.str(rq, "password")))
                throw new Fail(401, "e_invalid_credentials");
            if ("approval_waiting".equals(u.status)) throw new Fail(403, "e_approval_waiting");
            if ("approval_declined".equals(u.status)) throw new Fail(403, "e_approval_declined");
            if (!u.approved()) throw new Fail(403, "e_banned");
            Db.Session session = db.newSession(u);
            JsonObject rs = new JsonObject();
            rs.addProperty("person_id", u.id);
            rs.addProperty("token", session.token);
            rs.addProperty("expire_at_millis", session.expireAt);
            rs.addProperty("direct_id", "patient".equals(u.role) ? u.patientId : u.pharmacyId);
            rs.add("access", access(u));
            return rs;
        });

        s.route("DELETE", "/sign/out", c -> {
            c.user();
            db.sessions.remove(c.token().trim());
            return "ok";
        });

        s.route("POST", "/sign/device", c -> {
            Db.User u = c.user();
            String token = Db.str(c.json(), "token");
            if (token == null || token.isEmpty()) throw new Fail(400, "e_invalid_params");
            u.deviceToken = token;
            return "ok";
        });

        s.route("GET", "/me/avatar", c -> {
            Db.User u = c.user();
            int[] colours = {0x3F51B5, 0x009688, 0xE91E63, 0xFF9800, 0x607D8B, 0x8BC34A};
            return Png.solid(64, colours[u.id % colours.length]);
        });

        // ------------------------------------------------------------ sign-up

        s.route("POST", "/sign/ch", c -> {
            String email = c.query("email");
            if (email == null || email.trim().isEmpty()) throw new Fail(400, "e_invalid_params");
            if (emailInUse(db, email, null)) throw new Fail(409, "e_email_exists");
            return "ok";
        });

        s.route("POST", "/sign/up/1", c -> {
            JsonObject rq = c.json();
            JsonObject profile = rq.getAsJsonObject("profile");
            String role = Db.str(rq, "role");
            if (profile == null || !SIGN_UP_ROLES.contains(role)) throw new Fail(400, "e_invalid_params");
            String email = Db.str(profile, "email"), phone = Db.str(profile, "phone_number");
            if (blank(email) || blank(phone) || blank(Db.str(profile, "first_name")) || blank(Db.str(profile, "last_name")))
                throw new Fail(400, "e_invalid_params");
            if ("doctor".equals(role) && blank(Db.str(rq, "npi"))) throw new Fail(400, "e_invalid_npi");
            if (emailInUse(db, email, null)) throw new Fail(409, "e_email_exists");
            for (Db.User o : db.users)
                if (samePhone(o.phone, phone)) throw new Fail(409, "e_phone_number_exists");
            Db.User u = new Db.User();
            u.id = db.nextId();
            u.login = email.trim();
            u.role = role;
            u.firstName = Db.str(profile, "first_name");
            u.lastName = Db.str(profile, "last_name");
            u.phone = phone.trim();
            u.gender = Db.str(profile, "gender");
            u.dob = profile.has("dob") ? profile.get("dob").getAsLong() : 0;
            u.address = db.resolveAddress(profile.getAsJsonObject("address"));
            if ("doctor".equals(role)) u.npi = Db.str(rq, "npi");
            u.status = "email_waiting";
            db.users.add(u);
            SignUp su = new SignUp();
            su.session = db.randomToken();
            su.emailCode = db.randomToken();
            su.user = u;
            db.signUps.add(su);
            mailConfirm(s, su);
            JsonObject rs = new JsonObject();
            rs.addProperty("session", su.session);
            rs.addProperty("person_id", u.id);
            return rs;
        });

        s.route("GET", "/sign/up/email", c -> {
            SignUp su = null;
            for (SignUp x : db.signUps) if (x.emailCode.equals(c.query("session"))) su = x;
            if (su == null) throw new Fail(404, "e_session_not_found");
            // confirms the e-mail; a call the app has lost track of (its digits) is offered anew
            if (UNFINISHED.contains(su.user.status) && !"signup_waiting".equals(su.user.status)) {
                su.user.status = "phone_waiting";
                su.digits = null;
            }
            JsonObject rs = new JsonObject();
            rs.addProperty("session", su.session);
            rs.addProperty("person_id", su.user.id);
            rs.add("profile", su.user.profile());
            if (su.user.npi != null) rs.addProperty("npi", su.user.npi);
            rs.addProperty("role", su.user.role);
            return rs;
        });

        s.route("GET", "/sign/up/status", c -> signUp(db, c, false).user.status);

        s.route("GET", "/sign/up/address", c -> {
            signUp(db, c, true);
            return db.addressSearch(c.query("q"));
        });

        s.route("GET", "/sign/up/pharmacy", c -> {
            signUp(db, c, true);
            String q = c.query("q") == null ? "" : c.query("q").trim().toLowerCase();
            JsonArray out = new JsonArray();
            for (JsonObject p : db.pharmacies) {
                String name = Db.str(p, "name"), addr = Db.str(p.getAsJsonObject("address"), "description");
                if ((name != null && name.toLowerCase().contains(q)) || (addr != null && addr.toLowerCase().contains(q)))
                    out.add(p.deepCopy());
            }
            return out;
        });

        s.route("POST", "/sign/up/call", c -> {
            SignUp su = signUp(db, c, true);
            String st = su.user.status;
            if (!st.equals("phone_waiting") && !st.equals("phone_error") && !st.equals("phone_ready"))
                throw new Fail(409, "e_invalid_status");
            su.digits = db.randomDigits(4);
            su.user.status = "phone_ready";
            JsonObject rs = new JsonObject();
            rs.addProperty("digits", su.digits);
            return rs;
        });

        s.route("PATCH", "/sign/up/call", c -> {
            SignUp su = signUp(db, c, true);
            if (!"phone_ready".equals(su.user.status) || su.digits == null) throw new Fail(409, "e_invalid_status");
            su.user.status = "phone_calling";
            return "ok";
        });

        s.route("POST", "/sign/up/2", c -> {
            SignUp su = signUp(db, c, true);
            Db.User u = su.user;
            if (!"signup_waiting".equals(u.status)) throw new Fail(409, "e_invalid_status");
            JsonObject rq = c.json();
            JsonObject address = rq.getAsJsonObject("address");
            String password = Db.str(rq, "password");
            if (address == null || blank(Db.str(address, "description"))) throw new Fail(400, "e_invalid_address");
            if (password == null || password.length() < 6) throw new Fail(400, "e_invalid_password");
            int pharmacyId = 0;
            if ("pharmacy_admin".equals(u.role)) {
                JsonObject ph = rq.getAsJsonObject("pharmacy");
                if (ph == null || blank(Db.str(ph, "name")) || ph.getAsJsonObject("address") == null)
                    throw new Fail(400, "e_invalid_pharmacy");
                JsonObject p = new JsonObject();
                p.addProperty("id", db.nextId());
                String type = Db.str(ph, "type");
                p.addProperty("type", PHARMACY_TYPES.contains(type) ? type : "pro");
                p.addProperty("name", Db.str(ph, "name").trim());
                p.add("address", db.resolveAddress(ph.getAsJsonObject("address")));
                for (String k : new String[] {"main_phone", "main_fax", "rx_phone", "working_hours"})
                    if (ph.has(k)) p.add(k, ph.get(k));
                db.pharmacies.add(p);
                pharmacyId = p.get("id").getAsInt();
            } else if (("pharmacist".equals(u.role) || "delivery".equals(u.role)) && rq.has("pharmacy_id")
                    && !rq.get("pharmacy_id").isJsonNull()) {
                pharmacyId = rq.get("pharmacy_id").getAsInt();
                if (db.pharmacy(pharmacyId) == null) throw new Fail(404, "e_pharmacy_not_found");
            }
            u.address = db.resolveAddress(address);
            u.password = password;
            u.pharmacyId = pharmacyId;
            u.status = "approval_waiting";
            su.digits = null;
            JsonObject rs = new JsonObject();
            rs.addProperty("approval_needed", true);
            return rs;
        });

        // ------------------------------------------------------------ password reset

        s.route("PATCH", "/reset_password", c -> {
            Db.User u = db.userByLogin(Db.str(c.json(), "email"));
            if (u == null) throw new Fail(404, "e_email_not_exists");
            String session = db.randomToken();
            db.resets.put(session, u);
            s.mail(u.login, "Reset your password", s.endpoint() + "/reset_password?session=" + session);
            return "ok";
        });

        s.route("PUT", "/reset_password", c -> {
            String session = c.query("session");
            Db.User u = session == null ? null : db.resets.get(session);
            if (u == null) throw new Fail(404, "e_invalid_session");
            String password = Db.str(c.json(), "new_password");
            if (password == null || password.length() < 6) throw new Fail(400, "e_invalid_password");
            db.resets.remove(session);
            u.password = password;
            return "ok";
        });
    }

    private static void mailConfirm(StubServer s, SignUp su) {
        s.mail(su.user.login, "Confirm your e-mail", s.endpoint() + "/sign/up/email?session=" + su.emailCode);
    }

    /** The sign-up of ?session=; with open, only while the sign-up is unfinished (e_invalid_session after stage 2). */
    private static SignUp signUp(Db db, Call c, boolean open) throws Fail {
        String session = c.query("session");
        for (SignUp su : db.signUps) {
            if (su.session.equals(session)) {
                if (open && !UNFINISHED.contains(su.user.status)) throw new Fail(409, "e_invalid_session");
                return su;
            }
        }
        throw new Fail(404, "e_session_not_found");
    }

    private static SignUp signUpOf(Db db, Db.User u) {
        for (SignUp su : db.signUps) if (su.user == u) return su;
        return null;
    }

    /** The phone stand-in: digits keyed into the call placed for that phone number. */
    static boolean keyDigits(Db db, String phone, String digits) {
        for (SignUp su : db.signUps) {
            if (!"phone_calling".equals(su.user.status) || !samePhone(su.user.phone, phone)) continue;
            if (su.digits != null && su.digits.equals(digits == null ? null : digits.trim())) {
                su.user.status = "signup_waiting";
            } else {
                su.user.status = "phone_error";
            }
            su.digits = null;
            return true;
        }
        return false;
    }

    /** Whether a user login or a patient's e-mail (other than that patient's) is this address. */
    static boolean emailInUse(Db db, String email, JsonObject exceptPatient) {
        String e = email.trim();
        for (Db.User u : db.users)
            if (e.equalsIgnoreCase(u.login) && (exceptPatient == null || u.patientId != exceptPatient.get("id").getAsInt()))
                return true;
        for (JsonObject p : db.patients)
            if (p != exceptPatient && e.equalsIgnoreCase(Db.str(p.getAsJsonObject("profile"), "email"))) return true;
        return false;
    }

    /** Phone numbers compared by their digits. */
    static boolean samePhone(String a, String b) {
        if (a == null || b == null) return false;
        String da = a.replaceAll("[^0-9]", ""), dbs = b.replaceAll("[^0-9]", "");
        return !da.isEmpty() && da.equals(dbs);
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
