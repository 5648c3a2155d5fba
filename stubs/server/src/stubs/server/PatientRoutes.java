// Replacement for the app's server (stand-in for tests and local runs): patients (profile, allergies, notes,
// diagnoses and their notes, vitals), notifications, facilities and the address catalog.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class PatientRoutes {
    private PatientRoutes() {
    }

    private static final List<String> GENDERS = Arrays.asList("M", "F", "U");
    private static final List<String> SEVERITIES = Arrays.asList("moderate", "severe", "low");

    static void register(StubServer s) {
        Db db = s.db;

        // ------------------------------------------------------------ patients

        s.route("GET", "/patient", c -> {
            Db.User u = c.user();
            if (c.has("id")) {
                JsonObject p = visiblePatient(db, u, c.num("id"));
                db.touch(u, p.get("id").getAsInt());
                return db.patientDetailed(p);
            }
            if ("patient".equals(u.role)) {
                if (c.has("q")) throw new Fail(403, "e_access_denied");
                return db.patientDetailed(own(db, u));
            }
            SignRoutes.require(u, "patient", "view");
            List<JsonObject> found = new ArrayList<>();
            if (c.has("q")) {
                String q = c.query("q").trim().toLowerCase();
                for (JsonObject p : db.patients) if (matches(p, q)) found.add(p);
            } else {
                List<Integer> ids = new ArrayList<>(db.history.getOrDefault(u.id, new java.util.LinkedHashSet<>()));
                for (int i = ids.size() - 1; i >= 0; i--) {
                    JsonObject p = db.patient(ids.get(i));
                    if (p != null) found.add(p);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject p : found) list.add(Db.patientSimple(p));
            JsonObject rs = new JsonObject();
            rs.add("patients", list);
            return rs;
        });

        s.route("POST", "/patient", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "create");
            JsonObject rq = c.json();
            JsonObject p = new JsonObject();
            p.addProperty("id", db.nextId());
            writePatient(db, p, rq, true);
            for (String k : new String[] {"notes", "diagnosis", "medications"}) p.add(k, new JsonArray());
            db.patients.add(p);
            db.touch(u, p.get("id").getAsInt());
            return "ok";
        });

        s.route("PUT", "/patient", c -> {
            Db.User u = c.user();
            JsonObject p = visiblePatient(db, u, c.num("id"));
            SignRoutes.require(u, "patient", "edit");
            writePatient(db, p, c.json(), false);
            db.touch(u, p.get("id").getAsInt());
            return "ok";
        });

        s.route("POST", "/patient/note", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "edit");
            JsonObject p = visiblePatient(db, u, c.num("patient_id"));
            JsonObject n = new JsonObject();
            n.addProperty("id", db.nextId());
            n.addProperty("created_at", System.currentTimeMillis());
            n.addProperty("content", content(c));
            array(p, "notes").add(n);
            db.touch(u, p.get("id").getAsInt());
            return "ok";
        });

        s.route("PUT", "/patient/note", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "edit");
            JsonObject[] found = find(db, "notes", c.num("id"));
            if (found == null) throw new Fail(404, "e_note_not_found");
            visiblePatient(db, u, found[0].get("id").getAsLong());
            found[1].addProperty("content", content(c));
            return "ok";
        });

        // ------------------------------------------------------------ diagnoses

        s.route("POST", "/patient/diagnosis", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "edit");
            JsonObject p = visiblePatient(db, u, c.num("patient_id"));
            JsonObject rq = c.json();
            String name = name(rq);
            unique(p, name, null);
            long now = System.currentTimeMillis();
            JsonObject d = new JsonObject();
            d.addProperty("id", db.nextId());
            d.addProperty("created_at", now);
            d.addProperty("modified_at", now);
            d.addProperty("name", name);
            copy(rq, d, "goal", "plan");
            d.addProperty("status", "active");
            d.add("notes", new JsonArray());
            array(p, "diagnosis").add(d);
            db.touch(u, p.get("id").getAsInt());
            db.notifyPatient(p.get("id").getAsInt(), "New diagnosis: " + name, "diagnose", d.get("id").getAsLong());
            return "ok";
        });

        s.route("PUT", "/patient/diagnosis", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "edit");
            JsonObject[] found = find(db, "diagnosis", c.num("id"));
            if (found == null) throw new Fail(404, "e_diagnose_not_found");
            visiblePatient(db, u, found[0].get("id").getAsLong());
            JsonObject rq = c.json(), d = found[1];
            String name = name(rq);
            unique(found[0], name, d);
            d.addProperty("name", name);
            d.remove("goal");
            d.remove("plan");
            copy(rq, d, "goal", "plan");
            String status = Db.str(rq, "status");
            if (status != null) {
                if (!status.equals("active") && !status.equals("inactive")) throw new Fail(400, "e_invalid_status");
                d.addProperty("status", status);
            }
            d.addProperty("modified_at", System.currentTimeMillis());
            return "ok";
        });

        s.route("POST", "/patient/diagnosis/notes", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "edit");
            JsonObject[] found = find(db, "diagnosis", c.num("diagnose_id"));
            if (found == null) throw new Fail(404, "e_diagnose_not_found");
            visiblePatient(db, u, found[0].get("id").getAsLong());
            long now = System.currentTimeMillis();
            JsonObject n = new JsonObject();
            n.addProperty("id", db.nextId());
            n.addProperty("created_at", now);
            n.addProperty("created_by", u.name());
            n.addProperty("modified_at", now);
            n.addProperty("modified_by", u.id);
            n.addProperty("content", content(c));
            array(found[1], "notes").add(n);
            found[1].addProperty("modified_at", now);
            return "ok";
        });

        s.route("PUT", "/patient/diagnosis/notes", c -> {
            Db.User u = c.user();
            SignRoutes.require(u, "patient", "edit");
            long id = c.num("id");
            for (JsonObject p : db.patients)
                for (JsonElement d : array(p, "diagnosis"))
                    for (JsonElement e : array(d.getAsJsonObject(), "notes")) {
                        JsonObject n = e.getAsJsonObject();
                        if (n.get("id").getAsLong() != id) continue;
                        visiblePatient(db, u, p.get("id").getAsLong());
                        n.addProperty("content", content(c));
                        n.addProperty("modified_at", System.currentTimeMillis());
                        n.addProperty("modified_by", u.id);
                        return "ok";
                    }
            throw new Fail(404, "e_note_not_found");
        });

        // ------------------------------------------------------------ the patient's own record (patient app)

        s.route("POST", "/patient/allergy", c -> {
            JsonObject p = own(db, c.user());
            JsonObject a = new JsonObject();
            a.addProperty("id", db.nextId());
            writeAllergy(a, c.json());
            array(p, "allergies").add(a);
            return "ok";
        });

        s.route("PUT", "/patient/allergy", c -> {
            JsonObject p = own(db, c.user());
            JsonObject rq = c.json();
            if (!rq.has("id")) throw new Fail(400, "e_invalid_params");
            JsonObject a = Db.byId(list(array(p, "allergies")), rq.get("id").getAsLong());
            if (a == null) throw new Fail(404, "e_allergy_not_found");
            writeAllergy(a, rq);
            return "ok";
        });

        s.route("GET", "/patient/vital", c -> {
            Db.User u = c.user();
            JsonObject p = visiblePatient(db, u, c.num("patient_id"));
            long pid = p.get("id").getAsLong();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject v : db.vitals) if (v.get("patient_id").getAsLong() == pid) out.add(v);
            out.sort(Comparator.comparingLong((JsonObject v) -> v.get("created_at").getAsLong()).reversed());
            return out;
        });

        s.route("POST", "/patient/vital", c -> {
            Db.User u = c.user();
            JsonObject p = visiblePatient(db, u, c.num("patient_id"));
            if (!"patient".equals(u.role)) SignRoutes.require(u, "patient", "edit");
            JsonObject rq = c.json();
            if (SignRoutes.blank(Db.str(rq, "param")) || SignRoutes.blank(Db.str(rq, "value")))
                throw new Fail(400, "e_invalid_params");
            JsonObject v = new JsonObject();
            v.addProperty("id", db.nextId());
            v.add("patient_id", p.get("id"));
            v.addProperty("param", Db.str(rq, "param").trim());
            v.addProperty("value", Db.str(rq, "value").trim());
            v.addProperty("unit", Db.str(rq, "unit") == null ? "" : Db.str(rq, "unit"));
            v.addProperty("created_at", System.currentTimeMillis());
            db.vitals.add(v);
            return "ok";
        });

        s.route("GET", "/notification", c -> {
            Db.User u = c.user();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : db.notifications) if (n.get("person_id").getAsInt() == u.id) out.add(n);
            out.sort(Comparator.comparingLong((JsonObject n) -> n.get("created_at").getAsLong()).reversed());
            return out;
        });

        // ------------------------------------------------------------ facilities and addresses

        s.route("GET", "/facility", c -> {
            SignRoutes.require(c.user(), "facility", "view");
            String q = c.has("q") ? c.query("q").trim().toLowerCase() : "";
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : db.facilities) {
                String name = Db.str(f, "name"), addr = Db.str(f.getAsJsonObject("address"), "description");
                if ((name != null && name.toLowerCase().contains(q)) || (addr != null && addr.toLowerCase().contains(q)))
                    out.add(f);
            }
            out.sort(Comparator.comparingLong((JsonObject f) -> f.get("id").getAsLong()).reversed());
            return out;
        });

        s.route("POST", "/facility", c -> {
            SignRoutes.require(c.user(), "facility", "create");
            JsonObject f = new JsonObject();
            f.addProperty("id", db.nextId());
            writeFacility(db, f, c.json());
            db.facilities.add(f);
            return "ok";
        });

        s.route("PUT", "/facility", c -> {
            SignRoutes.require(c.user(), "facility", "edit");
            JsonObject f = db.facility(c.num("id"));
            if (f == null) throw new Fail(404, "e_facility_not_found");
            writeFacility(db, f, c.json());
            return "ok";
        });

        s.route("GET", "/data/address", c -> {
            c.user();
            return db.addressSearch(c.query("q"));
        });
    }

    // ---------------------------------------------------------------- helpers

    /** The caller's own patient record (patient role); Fail otherwise. */
    private static JsonObject own(Db db, Db.User u) throws Fail {
        if (!"patient".equals(u.role)) throw new Fail(403, "e_access_denied");
        JsonObject p = db.patient(u.patientId);
        if (p == null) throw new Fail(404, "e_patient_not_found");
        return p;
    }

    /** A patient the caller may see: staff with patient:view, or a patient their own record. */
    private static JsonObject visiblePatient(Db db, Db.User u, long id) throws Fail {
        JsonObject p = db.patient(id);
        if (p == null) throw new Fail(404, "e_patient_not_found");
        if ("patient".equals(u.role) ? u.patientId != id : !SignRoutes.can(u, "patient", "view"))
            throw new Fail(403, "e_access_denied");
        return p;
    }

    private static boolean matches(JsonObject p, String q) {
        JsonObject prof = p.getAsJsonObject("profile");
        String first = Db.str(prof, "first_name"), last = Db.str(prof, "last_name");
        String full = (first == null ? "" : first) + " " + (last == null ? "" : last);
        for (String v : new String[] {full, Db.str(prof, "email"), Db.str(prof, "phone_number"), Db.str(p, "phn")})
            if (v != null && v.toLowerCase().contains(q)) return true;
        return false;
    }

    /** Profile, phn, facility and allergies of POST/PUT /patient into the stored record. */
    private static void writePatient(Db db, JsonObject p, JsonObject rq, boolean create) throws Fail {
        JsonObject prof = rq.getAsJsonObject("profile");
        if (prof == null || SignRoutes.blank(Db.str(prof, "first_name")) || SignRoutes.blank(Db.str(prof, "last_name")))
            throw new Fail(400, "e_invalid_params");
        String email = Db.str(prof, "email"), phone = Db.str(prof, "phone_number");
        if (!SignRoutes.blank(email) && SignRoutes.emailInUse(db, email, create ? null : p))
            throw new Fail(409, "e_email_exists");
        if (!SignRoutes.blank(phone))
            for (JsonObject o : db.patients)
                if (o != p && SignRoutes.samePhone(phone, Db.str(o.getAsJsonObject("profile"), "phone_number")))
                    throw new Fail(409, "e_phone_number_exists");
        String gender = Db.str(prof, "gender");
        if (gender != null && !GENDERS.contains(gender)) throw new Fail(400, "e_invalid_params");
        JsonObject facility = rq.getAsJsonObject("facility");
        Integer facilityId = null;
        if (facility != null && facility.has("id")) {
            if (db.facility(facility.get("id").getAsLong()) == null) throw new Fail(404, "e_facility_not_found");
            facilityId = facility.get("id").getAsInt();
        }
        JsonArray allergies = new JsonArray();
        JsonArray old = array(p, "allergies");
        JsonArray sent = rq.getAsJsonArray("allergies");
        if (sent != null)
            for (JsonElement e : sent) {
                JsonObject in = e.getAsJsonObject();
                JsonObject a = in.has("id") && !in.get("id").isJsonNull()
                        ? Db.byId(list(old), in.get("id").getAsLong()) : null;
                if (a == null) {
                    a = new JsonObject();
                    a.addProperty("id", db.nextId());
                }
                writeAllergy(a, in);
                allergies.add(a);
            }

        JsonObject stored = new JsonObject();
        JsonObject before = p.getAsJsonObject("profile");
        for (String k : new String[] {"first_name", "last_name", "email", "phone_number", "gender"})
            if (prof.has(k) && !prof.get(k).isJsonNull()) stored.addProperty(k, prof.get(k).getAsString().trim());
        long dob = prof.has("dob") ? prof.get("dob").getAsLong() : 0;
        if (dob == 0 && before != null && before.has("dob")) dob = before.get("dob").getAsLong();
        stored.addProperty("dob", dob);
        JsonObject address = db.resolveAddress(prof.getAsJsonObject("address"));
        if (address != null) stored.add("address", address);
        p.add("profile", stored);
        if (rq.has("phn") && !rq.get("phn").isJsonNull()) p.addProperty("phn", rq.get("phn").getAsString());
        else p.remove("phn");
        if (facilityId != null) p.addProperty("facility_id", facilityId);
        else p.remove("facility_id");
        p.add("allergies", allergies);
    }

    private static void writeAllergy(JsonObject a, JsonObject rq) throws Fail {
        String name = Db.str(rq, "name");
        if (SignRoutes.blank(name)) throw new Fail(400, "e_invalid_params");
        String severity = Db.str(rq, "severity");
        if (severity != null && !SEVERITIES.contains(severity)) throw new Fail(400, "e_invalid_params");
        a.addProperty("name", name.trim());
        if (Db.str(rq, "reaction") != null) a.addProperty("reaction", Db.str(rq, "reaction"));
        else a.remove("reaction");
        if (severity != null) a.addProperty("severity", severity);
        else a.remove("severity");
    }

    private static void writeFacility(Db db, JsonObject f, JsonObject rq) throws Fail {
        String name = Db.str(rq, "name");
        JsonObject address = rq.getAsJsonObject("address");
        if (SignRoutes.blank(name) || address == null) throw new Fail(400, "e_invalid_params");
        JsonObject contact = rq.getAsJsonObject("primary_contact");
        if (contact != null) {
            String email = Db.str(contact, "email"), phone = Db.str(contact, "phone_number");
            for (JsonObject o : db.facilities) {
                JsonObject oc = o.getAsJsonObject("primary_contact");
                if (o == f || oc == null) continue;
                if (email != null && email.trim().equalsIgnoreCase(Db.str(oc, "email"))) throw new Fail(409, "e_email_exists");
                if (SignRoutes.samePhone(phone, Db.str(oc, "phone_number"))) throw new Fail(409, "e_phone_number_exists");
            }
            contact = contact.deepCopy();
            if (contact.has("address")) contact.add("address", db.resolveAddress(contact.getAsJsonObject("address")));
        }
        f.addProperty("name", name.trim());
        f.add("address", db.resolveAddress(address));
        for (String k : new String[] {"main_phone", "main_fax"}) {
            if (rq.has(k) && !rq.get(k).isJsonNull()) f.add(k, rq.get(k));
            else f.remove(k);
        }
        if (contact != null) f.add("primary_contact", contact);
        else f.remove("primary_contact");
    }

    private static String content(Call c) throws Fail {
        String content = Db.str(c.json(), "content");
        if (SignRoutes.blank(content)) throw new Fail(400, "e_invalid_params");
        return content;
    }

    private static String name(JsonObject rq) throws Fail {
        String name = Db.str(rq, "name");
        if (SignRoutes.blank(name)) throw new Fail(400, "e_invalid_params");
        return name.trim();
    }

    /** A patient's diagnosis names are unique (case-insensitive). */
    private static void unique(JsonObject patient, String name, JsonObject except) throws Fail {
        for (JsonElement e : array(patient, "diagnosis"))
            if (e != except && name.equalsIgnoreCase(Db.str(e.getAsJsonObject(), "name")))
                throw new Fail(409, "e_diagnose_exists");
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) if (from.has(k) && !from.get(k).isJsonNull()) to.add(k, from.get(k));
    }

    /** {patient, record} of the record with that id in a patient's array, or null. */
    private static JsonObject[] find(Db db, String key, long id) {
        for (JsonObject p : db.patients)
            for (JsonElement e : array(p, key))
                if (e.getAsJsonObject().get("id").getAsLong() == id) return new JsonObject[] {p, e.getAsJsonObject()};
        return null;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        if (a == null) o.add(key, a = new JsonArray());
        return a;
    }

    private static List<JsonObject> list(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }
}
