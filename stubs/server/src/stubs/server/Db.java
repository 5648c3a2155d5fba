// Replacement for the app's server (stand-in for tests and local runs): the in-memory data, seeded from seed.json.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * All data of one server instance. Plain records are small classes (User, Session); records that travel
 * in the app's own shapes are Gson JsonObjects in their wire form (snake_case keys, dates as epoch ms).
 * Ids come from {@link #nextId()} (one counter for everything, above every seeded id).
 */
public class Db {
    public static final long TOKEN_TTL_MS = 30L * 24 * 3600 * 1000;

    /** A person who can sign in (staff or patient). status is a Person.Status name ("approved" to sign in). */
    public static class User {
        public int id;
        public String login;
        public String password;
        /** doctor, pharmacist, delivery, pharmacy_admin, patient (anything else = admin). */
        public String role;
        public String firstName, lastName, phone, npi, fax, gender;
        public long dob;
        /** Address.Detailed wire form or null. */
        public JsonObject address;
        /** Pharmacy of pharmacist / delivery / pharmacy_admin, 0 if none. */
        public int pharmacyId;
        /** Patient record of a patient user, 0 if none. */
        public int patientId;
        public String deviceToken;
        public String status = "approved";

        public boolean approved() {
            return "approved".equals(status);
        }

        public String name() {
            return (nz(firstName) + " " + nz(lastName)).trim();
        }

        /** Profile wire form. */
        public JsonObject profile() {
            JsonObject p = new JsonObject();
            p.addProperty("first_name", firstName);
            p.addProperty("last_name", lastName);
            p.addProperty("email", login);
            p.addProperty("phone_number", phone);
            if (gender != null) p.addProperty("gender", gender);
            p.addProperty("dob", dob);
            if (address != null) p.add("address", address.deepCopy());
            return p;
        }

        /** Profile.Simple wire form {id, first_name, last_name}. */
        public JsonObject simple() {
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("first_name", firstName);
            p.addProperty("last_name", lastName);
            return p;
        }
    }

    /** A sign-in token. */
    public static class Session {
        public String token;
        public User user;
        public long expireAt;
    }

    /** A sign-up in progress (POST /sign/up/1 .. POST /sign/up/2). */
    public static class SignUp {
        /** Session id the app holds now (replaced once the e-mail link is opened). */
        public String session;
        /** Code in the e-mail link. */
        public String emailCode;
        public User user;
        public String digits;
    }

    /** Lets other route classes add their parts (orders, med_reviews) to a patient's detailed view. */
    public interface PatientView {
        void fill(JsonObject stored, JsonObject out);
    }

    public final List<User> users = new ArrayList<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final List<SignUp> signUps = new ArrayList<>();
    /** reset session → user. */
    public final Map<String, User> resets = new HashMap<>();
    /**
     * Patient records: the Patient.Detailed wire form, except that the facility is kept as "facility_id"
     * (see {@link #patientDetailed}); holds id, phn, profile, facility_id, allergies, notes, diagnosis, medications.
     */
    public final List<JsonObject> patients = new ArrayList<>();
    /** Facility wire form {id, name, address, main_phone, main_fax, primary_contact}. */
    public final List<JsonObject> facilities = new ArrayList<>();
    /** Pharmacy wire form {id, type, name, address, main_phone, main_fax, rx_phone, working_hours}. */
    public final List<JsonObject> pharmacies = new ArrayList<>();
    /** Address catalog {place_id, description, lat, lon}. */
    public final List<JsonObject> addresses = new ArrayList<>();
    /** Notifications {id, person_id (user id), created_at, text, item_table, item_id}. */
    public final List<JsonObject> notifications = new ArrayList<>();
    /** Vitals {id, patient_id, param, value, unit, created_at}. */
    public final List<JsonObject> vitals = new ArrayList<>();
    /** Staff user id → patient ids recently created/edited/viewed/ordered by them (most recent last). */
    public final Map<Integer, LinkedHashSet<Integer>> history = new HashMap<>();
    public final List<PatientView> patientViews = new ArrayList<>();
    /** Per-server data of other route classes (e.g. orders), dropped with everything else by {@link #clear()}. */
    public final Map<String, Object> extra = new HashMap<>();

    private final SecureRandom random = new SecureRandom();
    private int lastId = 1000;

    /** Drops all data (before re-seeding). */
    public void clear() {
        users.clear();
        sessions.clear();
        signUps.clear();
        resets.clear();
        patients.clear();
        facilities.clear();
        pharmacies.clear();
        addresses.clear();
        notifications.clear();
        vitals.clear();
        history.clear();
        patientViews.clear();
        extra.clear();
        lastId = 1000;
    }

    public int nextId() {
        return ++lastId;
    }

    /** Raises the id counter above an id read from a seed file. */
    public void seenId(int id) {
        if (id > lastId) lastId = id;
    }

    public String randomToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    public String randomDigits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    // ---------------------------------------------------------------- users and sessions

    public User user(int id) {
        for (User u : users) if (u.id == id) return u;
        return null;
    }

    public User userByLogin(String login) {
        if (login == null) return null;
        for (User u : users) if (login.trim().equalsIgnoreCase(u.login)) return u;
        return null;
    }

    public User userOfPatient(int patientId) {
        for (User u : users) if (u.patientId != 0 && u.patientId == patientId) return u;
        return null;
    }

    public List<User> usersByRole(String role) {
        List<User> list = new ArrayList<>();
        for (User u : users) if (role.equals(u.role)) list.add(u);
        return list;
    }

    public Session newSession(User u) {
        Session s = new Session();
        s.token = randomToken();
        s.user = u;
        s.expireAt = System.currentTimeMillis() + TOKEN_TTL_MS;
        sessions.put(s.token, s);
        return s;
    }

    /** The user of a live token, or null (missing, unknown, expired). */
    public User userByToken(String token) {
        if (token == null) return null;
        Session s = sessions.get(token.trim());
        if (s == null) return null;
        if (s.expireAt <= System.currentTimeMillis()) {
            sessions.remove(s.token);
            return null;
        }
        return s.user;
    }

    // ---------------------------------------------------------------- records

    public static JsonObject byId(List<JsonObject> list, long id) {
        for (JsonObject o : list) if (o.has("id") && o.get("id").getAsLong() == id) return o;
        return null;
    }

    public JsonObject patient(long id) {
        return byId(patients, id);
    }

    public JsonObject facility(long id) {
        return byId(facilities, id);
    }

    public JsonObject pharmacy(long id) {
        return byId(pharmacies, id);
    }

    /** Profile.Simple wire form of a patient record {id, first_name, last_name}. */
    public static JsonObject patientSimple(JsonObject p) {
        JsonObject prof = p.getAsJsonObject("profile");
        JsonObject s = new JsonObject();
        s.add("id", p.get("id"));
        if (prof != null) {
            if (prof.has("first_name")) s.add("first_name", prof.get("first_name"));
            if (prof.has("last_name")) s.add("last_name", prof.get("last_name"));
        }
        return s;
    }

    /**
     * The Patient.Detailed wire form of a stored patient: a copy with the facility object in place of
     * facility_id, empty orders and med_reviews, then each registered {@link PatientView} fills its part.
     */
    public JsonObject patientDetailed(JsonObject stored) {
        JsonObject out = stored.deepCopy();
        JsonElement fid = out.remove("facility_id");
        if (fid != null && !fid.isJsonNull()) {
            JsonObject f = facility(fid.getAsLong());
            if (f != null) out.add("facility", f.deepCopy());
        }
        for (String k : new String[] {"allergies", "notes", "diagnosis", "medications", "orders"})
            if (!out.has(k)) out.add(k, new JsonArray());
        if (!out.has("med_reviews")) {
            JsonObject mr = new JsonObject();
            for (String k : new String[] {"list", "pharmacists", "doctors", "pharmacies", "patients"})
                mr.add(k, new JsonArray());
            out.add("med_reviews", mr);
        }
        for (PatientView v : patientViews) v.fill(stored, out);
        return out;
    }

    /** Records that a staff member dealt with a patient (their "recent patients" list). */
    public void touch(User staff, int patientId) {
        if (staff == null || "patient".equals(staff.role)) return;
        LinkedHashSet<Integer> h = history.computeIfAbsent(staff.id, k -> new LinkedHashSet<>());
        h.remove(patientId);
        h.add(patientId);
    }

    // ---------------------------------------------------------------- addresses

    public JsonObject addressByPlaceId(String placeId) {
        if (placeId == null) return null;
        for (JsonObject a : addresses)
            if (placeId.equals(str(a, "place_id"))) return a;
        return null;
    }

    /**
     * An Address.Detailed as the app sends it (lat/lon 0.0) made whole from the catalog by place_id
     * (else by description); an address not in the catalog is added to it as sent. Null stays null.
     */
    public JsonObject resolveAddress(JsonObject sent) {
        if (sent == null) return null;
        JsonObject out = sent.deepCopy();
        JsonObject known = addressByPlaceId(str(sent, "place_id"));
        if (known == null && str(sent, "description") != null)
            for (JsonObject a : addresses)
                if (str(sent, "description").equalsIgnoreCase(str(a, "description"))) known = a;
        if (known != null) {
            out.add("place_id", known.get("place_id"));
            out.add("description", known.get("description"));
            out.add("lat", known.get("lat"));
            out.add("lon", known.get("lon"));
        } else {
            if (!out.has("place_id")) out.addProperty("place_id", "p" + nextId());
            if (!out.has("lat") || out.get("lat").isJsonNull()) out.addProperty("lat", 0.0);
            if (!out.has("lon") || out.get("lon").isJsonNull()) out.addProperty("lon", 0.0);
            JsonObject cat = new JsonObject();
            cat.add("place_id", out.get("place_id"));
            cat.add("description", out.get("description"));
            cat.add("lat", out.get("lat"));
            cat.add("lon", out.get("lon"));
            addresses.add(cat);
        }
        return out;
    }

    /** Catalog rows whose description contains q (case-insensitive), as Address {place_id, description}. */
    public JsonArray addressSearch(String q) {
        JsonArray out = new JsonArray();
        String needle = q == null ? "" : q.trim().toLowerCase();
        for (JsonObject a : addresses) {
            String d = str(a, "description");
            if (d != null && d.toLowerCase().contains(needle)) {
                JsonObject r = new JsonObject();
                r.add("place_id", a.get("place_id"));
                r.add("description", a.get("description"));
                out.add(r);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- notifications

    /** Adds a notification for a user (shown by GET /notification). */
    public JsonObject notify(User to, String text, String itemTable, long itemId) {
        JsonObject n = new JsonObject();
        n.addProperty("id", nextId());
        n.addProperty("person_id", to.id);
        n.addProperty("created_at", System.currentTimeMillis());
        n.addProperty("text", text);
        n.addProperty("item_table", itemTable);
        n.addProperty("item_id", itemId);
        notifications.add(n);
        return n;
    }

    /** Notification for the user of a patient record, if the patient has one. */
    public void notifyPatient(int patientId, String text, String itemTable, long itemId) {
        User u = userOfPatient(patientId);
        if (u != null) notify(u, text, itemTable, itemId);
    }

    // ---------------------------------------------------------------- helpers

    public static String str(JsonObject o, String key) {
        if (o == null) return null;
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }
}
