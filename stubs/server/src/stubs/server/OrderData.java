// Replacement for the app's server (stand-in for tests and local runs): the in-memory drugs, orders, delivery orders
// and med reviews of one server instance, seeded from seed-orders.json; patients, users and pharmacies stay in Db.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Records are small classes whose field names are the wire names (StubServer.GSON writes them snake_case);
 * signatures are transient (never sent as JSON, only as image/png by the sign routes).
 */
final class OrderData {
    static final String[] REVIEW_STATUSES = {"approved", "declined", "draft", "amend", "sent_to_doctor", "sent_to_pharmacy"};

    static class Formulary {
        int id;
        String name;
    }

    static class Product {
        int id;
        String din, productName, strength, route, form, mfr;
        boolean ic, lcaProduct;
        double price, lcaOrMacPrice;
    }

    /** Drug.Detailed wire form; {@link #row()} is the plain Drug. */
    static class Drug {
        int id;
        String name;
        int formularyId;
        String ptc, ptcDescription;
        List<Product> products = new ArrayList<>();

        JsonObject row() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("name", name);
            o.addProperty("formulary_id", formularyId);
            return o;
        }
    }

    /** Order.Item wire form. */
    static class RxItem {
        int id;
        long createdAt;
        int qty;
        boolean refill;
        int numberOfRefills;
        int dosageValue;
        String dosageWhen, dosageEvery;
        int durationValue;
        String durationRange;
        boolean admWithFood, crushWithFood, insulinPreCheck;
        int drugProductId;
        String drugName, notes;
        int diagnoseId;
    }

    /** An Rx order; {@link #row()} is the Order wire form. */
    static class Rx {
        int id;
        long createdAt;
        int patientId, pharmacyId, doctorId;
        String status;
        long statusAt;
        String preferredVia;
        List<RxItem> items = new ArrayList<>();
        /** Seed only: the order carries a doctor signature (a plain image is made for it). */
        boolean doctorSigned;
        transient byte[] doctorSign;

        JsonObject row() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("created_at", createdAt);
            o.addProperty("patient_id", patientId);
            o.addProperty("pharmacy_id", pharmacyId);
            o.addProperty("doctor_id", doctorId);
            o.addProperty("status", status);
            o.addProperty("status_at", statusAt);
            if (preferredVia != null) o.addProperty("preferred_via", preferredVia);
            return o;
        }

        void setStatus(String s) {
            status = s;
            statusAt = System.currentTimeMillis();
        }
    }

    static class Barcode {
        int id;
        String content, source;
    }

    /** A delivery order; {@link #row()} is the DeliveryOrder wire form. */
    static class DeliveryOrder {
        int id;
        long createdAt, timeFrom, timeTo;
        String status;
        /** The Rx order it delivers. */
        int orderId;
        int pharmacyId;
        /** Recipient: a patient or a facility (0 = none). */
        int patientId, facilityId;
        /** The delivery person who accepted it (0 = not yet). */
        int deliveryUserId;
        String notes;
        boolean recipientSignRequired = true, deliverySignRequired = true;
        List<Barcode> barcodes = new ArrayList<>();
        transient byte[] recipientSign, deliverySign;

        JsonObject row() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("created_at", createdAt);
            o.addProperty("time_from", timeFrom);
            o.addProperty("time_to", timeTo);
            o.addProperty("status", status);
            o.addProperty("patient_id", patientId);
            o.addProperty("facility_id", facilityId);
            return o;
        }
    }

    /** MedReview.Item wire form (also the shape of a patient's medication). */
    static class ReviewItem {
        int id;
        boolean checked;
        int diagnoseId;
        int[] diagnoseIds = new int[0];
        String pharmacistNotes, doctorNotes, dosage;
        int drugProductId;
        String drugProductName, din, info, notes;
        String dosageWhen, dosageValue, dosageEvery;
        String assessment, goal, plan;
    }

    /** MedReview wire form; the three signatures are the data URIs the app sent. */
    static class MedReview {
        int id;
        String status;
        long statusAt, createdAt;
        int pharmacistId, pharmacyId, doctorId, patientId;
        List<ReviewItem> items = new ArrayList<>();
        String result;
        transient String patientSignPng, pharmacistSignPng, doctorSignPng;

        void setStatus(String s) {
            status = s;
            statusAt = System.currentTimeMillis();
        }
    }

    final Db db;
    final List<Formulary> formularies = new ArrayList<>();
    final List<Drug> drugs = new ArrayList<>();
    final List<Rx> orders = new ArrayList<>();
    final List<DeliveryOrder> deliveryOrders = new ArrayList<>();
    final List<MedReview> medReviews = new ArrayList<>();
    /** User id → favourite drug ids. */
    final Map<Integer, LinkedHashSet<Integer>> favourites = new HashMap<>();
    /** User id → recently viewed or prescribed drug ids (most recent last). */
    final Map<Integer, LinkedHashSet<Integer>> drugHistory = new HashMap<>();

    private OrderData(Db db) {
        this.db = db;
    }

    /** The data of a server (in db.extra), made and seeded on first use after a start or reset. */
    static OrderData of(StubServer s) {
        synchronized (s.db) {
            OrderData d = (OrderData) s.db.extra.get("orders");
            if (d == null) {
                d = new OrderData(s.db);
                d.load(StubServer.seedFile("seed-orders.json"));
                s.db.extra.put("orders", d);
            }
            return d;
        }
    }

    private void load(JsonObject seed) {
        if (seed == null) return;
        Seed.seenIds(db, seed);
        for (JsonElement e : arr(seed, "formularies")) formularies.add(StubServer.GSON.fromJson(e, Formulary.class));
        for (JsonElement e : arr(seed, "drugs")) drugs.add(StubServer.GSON.fromJson(e, Drug.class));
        for (JsonElement e : arr(seed, "pharmacies")) {
            JsonObject p = e.getAsJsonObject();
            p.add("address", db.resolveAddress(p.getAsJsonObject("address")));
            db.pharmacies.add(p);
        }
        readIdSets(seed.getAsJsonObject("favourites"), favourites);
        readIdSets(seed.getAsJsonObject("drug_history"), drugHistory);
        for (JsonElement e : arr(seed, "orders")) {
            Rx o = StubServer.GSON.fromJson(e, Rx.class);
            if (o.doctorSigned) o.doctorSign = Png.solid(48, 0x1F3A93).bytes;
            orders.add(o);
            if (!"draft".equals(o.status)) toMedications(o);
        }
        for (JsonElement e : arr(seed, "delivery_orders")) {
            JsonObject j = e.getAsJsonObject();
            DeliveryOrder d = StubServer.GSON.fromJson(j, DeliveryOrder.class);
            if (j.has("delivery_signed")) d.deliverySign = Png.solid(48, 0x2E7D32).bytes;
            if (j.has("recipient_signed")) d.recipientSign = Png.solid(48, 0x6A1B9A).bytes;
            deliveryOrders.add(d);
        }
        for (JsonElement e : arr(seed, "med_reviews")) medReviews.add(StubServer.GSON.fromJson(e, MedReview.class));
    }

    private static void readIdSets(JsonObject o, Map<Integer, LinkedHashSet<Integer>> into) {
        if (o == null) return;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            LinkedHashSet<Integer> ids = new LinkedHashSet<>();
            for (JsonElement id : e.getValue().getAsJsonArray()) ids.add(id.getAsInt());
            into.put(Integer.parseInt(e.getKey()), ids);
        }
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonArray a = o.getAsJsonArray(key);
        return a == null ? new JsonArray() : a;
    }

    // ---------------------------------------------------------------- lookups

    Drug drug(int id) {
        for (Drug d : drugs) if (d.id == id) return d;
        return null;
    }

    Drug drugOfProduct(int productId) {
        for (Drug d : drugs) for (Product p : d.products) if (p.id == productId) return d;
        return null;
    }

    Product product(int id) {
        for (Drug d : drugs) for (Product p : d.products) if (p.id == id) return p;
        return null;
    }

    Rx order(long id) {
        for (Rx o : orders) if (o.id == id) return o;
        return null;
    }

    Rx orderOfItem(long itemId) {
        for (Rx o : orders) for (RxItem i : o.items) if (i.id == itemId) return o;
        return null;
    }

    DeliveryOrder deliveryOrder(long id) {
        for (DeliveryOrder d : deliveryOrders) if (d.id == id) return d;
        return null;
    }

    MedReview medReview(long id) {
        for (MedReview r : medReviews) if (r.id == id) return r;
        return null;
    }

    MedReview reviewOfItem(long itemId) {
        for (MedReview r : medReviews) for (ReviewItem i : r.items) if (i.id == itemId) return r;
        return null;
    }

    /** Adds a drug to the front of a user's recent drugs. */
    void drugSeen(Db.User u, int drugId) {
        LinkedHashSet<Integer> h = drugHistory.computeIfAbsent(u.id, k -> new LinkedHashSet<>());
        h.remove(drugId);
        h.add(drugId);
    }

    // ---------------------------------------------------------------- roles

    /** Roles the app knows; any other role string is the app's admin (code 0), allowed everything. */
    static boolean isAdmin(Db.User u) {
        switch (u.role == null ? "" : u.role) {
            case "doctor": case "delivery": case "pharmacist": case "pharmacy_admin": case "patient":
                return false;
            default:
                return true;
        }
    }

    /** Fail 403 e_access_denied unless the caller has one of the roles (or is an admin). */
    static void require(Db.User u, String... roles) throws Fail {
        if (isAdmin(u)) return;
        for (String r : roles) if (r.equals(u.role)) return;
        throw new Fail(403, "e_access_denied");
    }

    static boolean is(Db.User u, String role) {
        return role.equals(u.role);
    }

    // ---------------------------------------------------------------- patients' parts

    /** The patient's medications: each item of a sent order, tied to its diagnosis; a drug already listed is updated. */
    void toMedications(Rx o) {
        JsonObject patient = db.patient(o.patientId);
        if (patient == null) return;
        JsonArray meds = patient.getAsJsonArray("medications");
        if (meds == null) patient.add("medications", meds = new JsonArray());
        for (RxItem i : o.items) {
            Drug drug = drugOfProduct(i.drugProductId);
            JsonObject m = null;
            for (JsonElement e : meds)
                if (e.getAsJsonObject().has("drug_product_id")
                        && drug != null && drugOfProduct(e.getAsJsonObject().get("drug_product_id").getAsInt()) == drug)
                    m = e.getAsJsonObject();
            if (m == null) {
                m = new JsonObject();
                m.addProperty("id", db.nextId());
                meds.add(m);
            }
            Product p = product(i.drugProductId);
            m.addProperty("drug_product_id", i.drugProductId);
            m.addProperty("drug_product_name", i.drugName != null ? i.drugName : p != null ? p.productName : null);
            if (p != null) m.addProperty("din", p.din);
            m.addProperty("dosage_value", String.valueOf(i.dosageValue));
            m.addProperty("dosage_when", i.dosageWhen);
            m.addProperty("dosage_every", i.dosageEvery);
            m.addProperty("dosage", join(i.dosageValue, i.dosageWhen, i.dosageEvery));
            m.addProperty("info", info(i));
            m.addProperty("notes", i.notes);
            JsonArray ids = new JsonArray();
            if (i.diagnoseId != 0 && hasDiagnose(patient, i.diagnoseId)) ids.add(i.diagnoseId);
            m.add("diagnose_ids", ids);
            m.addProperty("diagnose_id", ids.size() > 0 ? i.diagnoseId : 0);
            m.addProperty("checked", true);
        }
    }

    static boolean hasDiagnose(JsonObject patient, int diagnoseId) {
        JsonArray ds = patient.getAsJsonArray("diagnosis");
        if (ds != null) for (JsonElement d : ds) if (d.getAsJsonObject().get("id").getAsInt() == diagnoseId) return true;
        return false;
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            if (p == null || p.toString().trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(p.toString().trim());
        }
        return sb.toString();
    }

    /** "For 10 day(s), with food, 2 refill(s)" from an order item. */
    private static String info(RxItem i) {
        List<String> parts = new ArrayList<>();
        if (i.durationValue > 0) parts.add("For " + join(i.durationValue, i.durationRange));
        if (i.admWithFood) parts.add("with food");
        if (i.crushWithFood) parts.add("crush with food");
        if (i.insulinPreCheck) parts.add("insulin pre-check");
        if (i.qty > 0) parts.add("qty " + i.qty);
        if (i.refill) parts.add(i.numberOfRefills + " refill(s)");
        return String.join(", ", parts);
    }

    /** MedReviewContext wire form for these reviews: {list, pharmacists, doctors, patients, pharmacies}. */
    JsonObject reviewContext(List<MedReview> list) {
        LinkedHashSet<Integer> pharmacists = new LinkedHashSet<>(), doctors = new LinkedHashSet<>(),
                patients = new LinkedHashSet<>(), pharmacies = new LinkedHashSet<>();
        for (MedReview r : list) {
            pharmacists.add(r.pharmacistId);
            doctors.add(r.doctorId);
            patients.add(r.patientId);
            pharmacies.add(r.pharmacyId);
        }
        JsonObject o = new JsonObject();
        o.add("list", StubServer.GSON.toJsonTree(list));
        o.add("pharmacists", users(pharmacists));
        o.add("doctors", users(doctors));
        JsonArray pa = new JsonArray();
        for (int id : patients) {
            JsonObject p = db.patient(id);
            if (p != null) pa.add(Db.patientSimple(p));
        }
        o.add("patients", pa);
        o.add("pharmacies", pharmacies(pharmacies));
        return o;
    }

    JsonArray users(Iterable<Integer> ids) {
        JsonArray a = new JsonArray();
        for (int id : ids) {
            Db.User u = db.user(id);
            if (u != null) a.add(u.simple());
        }
        return a;
    }

    JsonArray pharmacies(Iterable<Integer> ids) {
        JsonArray a = new JsonArray();
        for (int id : ids) {
            JsonObject p = db.pharmacy(id);
            if (p != null) a.add(p.deepCopy());
        }
        return a;
    }

    /** Adds the orders and med reviews to every Patient.Detailed the server sends. */
    void registerPatientView() {
        db.patientViews.add((stored, out) -> {
            int pid = stored.get("id").getAsInt();
            JsonArray os = new JsonArray();
            for (Rx o : orders) if (o.patientId == pid) os.add(o.row());
            out.add("orders", os);
            List<MedReview> rs = new ArrayList<>();
            for (MedReview r : medReviews) if (r.patientId == pid) rs.add(r);
            out.add("med_reviews", reviewContext(rs));
        });
    }

    // ---------------------------------------------------------------- bodies

    /** The raw body as a PNG image; Fail 400 e_invalid_sign when it is not one. */
    static byte[] png(Call c) throws Fail {
        byte[] b = c.bytes();
        byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (b == null || b.length <= magic.length) throw new Fail(400, "e_invalid_sign");
        for (int i = 0; i < magic.length; i++) if (b[i] != magic[i]) throw new Fail(400, "e_invalid_sign");
        return b;
    }

    /** A "data:image/png;base64,…" signature as the app sends it (line breaks inside); null unless it is a PNG. */
    static String pngDataUri(String s) {
        if (s == null) return null;
        String b64 = s.startsWith("data:") && s.contains(",") ? s.substring(s.indexOf(',') + 1) : s;
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64.getBytes(StandardCharsets.US_ASCII));
            return b.length > 8 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? s : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static boolean oneOf(String s, String... values) {
        for (String v : values) if (v.equals(s)) return true;
        return false;
    }

    /** A query parameter that must be one of the values; Fail 400 e_invalid_params otherwise. */
    static String param(Call c, String name, String... values) throws Fail {
        String v = c.query(name);
        if (v == null || !oneOf(v, values)) throw new Fail(400, "e_invalid_params");
        return v;
    }
}
