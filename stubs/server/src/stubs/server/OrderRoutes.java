// Replacement for the app's server (stand-in for tests and local runs): Rx orders — drafts and their items, the doctor's
// signature and sending to a pharmacy, the pharmacy's pickup or delivery scheduling.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;

final class OrderRoutes {
    private OrderRoutes() {
    }

    static void register(StubServer s) {
        OrderData d = OrderData.of(s);
        Db db = s.db;
        d.registerPatientView();

        // POST /order?patient_id= creates a draft with its first item (body OrderWrapperRequest);
        // POST /order?id= adds an item (body Order.Item) to a draft.
        s.route("POST", "/order", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor");
            if (c.has("id")) {
                OrderData.Rx o = draft(d, c.num("id"));
                OrderData.RxItem item = item(d, db, o.patientId, c.body(OrderData.RxItem.class));
                o.items.add(item);
                d.drugSeen(u, d.drugOfProduct(item.drugProductId).id);
                return null;
            }
            JsonObject rq = c.json();
            JsonObject patient = db.patient(c.num("patient_id"));
            if (patient == null) throw new Fail(404, "e_patient_not_found");
            if (!rq.has("item") || !rq.get("item").isJsonObject()) throw new Fail(400, "e_invalid_body");
            OrderData.Rx o = new OrderData.Rx();
            o.patientId = patient.get("id").getAsInt();
            OrderData.RxItem item = item(d, db, o.patientId, StubServer.GSON.fromJson(rq.get("item"), OrderData.RxItem.class));
            String via = Db.str(rq, "preferred_via");
            o.preferredVia = via == null ? null : OrderData.oneOf(via, "delivery", "pickup") ? via : fail("e_invalid_preferred_via");
            o.id = db.nextId();
            o.doctorId = u.id;
            o.createdAt = System.currentTimeMillis();
            o.setStatus("draft");
            o.items.add(item);
            d.orders.add(o);
            db.touch(u, o.patientId);
            d.drugSeen(u, d.drugOfProduct(item.drugProductId).id);
            return o.row();
        });

        // Edits an item of a draft; the product stays.
        s.route("PUT", "/order", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            OrderData.Rx o = d.orderOfItem(c.num("item_id"));
            if (o == null) throw new Fail(404, "e_order_item_not_found");
            draft(d, o.id);
            OrderData.RxItem old = null;
            for (OrderData.RxItem i : o.items) if (i.id == c.num("item_id")) old = i;
            OrderData.RxItem rq = c.body(OrderData.RxItem.class);
            if (rq == null) throw new Fail(400, "e_invalid_body");
            rq.drugProductId = old.drugProductId;
            rq.drugName = old.drugName;
            OrderData.RxItem item = item(d, db, o.patientId, rq);
            item.id = old.id;
            item.createdAt = old.createdAt;
            o.items.set(o.items.indexOf(old), item);
            return null;
        });

        s.route("DELETE", "/order", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor");
            OrderData.Rx o = d.orderOfItem(c.num("item_id"));
            if (o == null) throw new Fail(404, "e_order_item_not_found");
            draft(d, o.id);
            long id = c.num("item_id");
            o.items.removeIf(i -> i.id == id);
            return null;
        });

        // GET /order?id= is Order.Detailed; GET /order is the caller's OrdersContext.
        s.route("GET", "/order", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist", "pharmacy_admin", "patient");
            if (c.has("id")) {
                OrderData.Rx o = d.order(c.num("id"));
                if (o == null || (OrderData.is(u, "patient") && o.patientId != u.patientId))
                    throw new Fail(404, "e_order_not_found");
                return detailed(db, o);
            }
            JsonArray list = new JsonArray();
            LinkedHashSet<Integer> patients = new LinkedHashSet<>(), pharmacies = new LinkedHashSet<>(),
                    doctors = new LinkedHashSet<>();
            for (OrderData.Rx o : d.orders) {
                boolean mine = OrderData.isAdmin(u)
                        || (OrderData.is(u, "doctor") && o.doctorId == u.id)
                        || (OrderData.is(u, "patient") && o.patientId == u.patientId)
                        || (u.pharmacyId != 0 && o.pharmacyId == u.pharmacyId);
                if (!mine) continue;
                list.add(o.row());
                patients.add(o.patientId);
                if (o.pharmacyId != 0) pharmacies.add(o.pharmacyId);
                doctors.add(o.doctorId);
            }
            JsonObject ctx = new JsonObject();
            JsonArray pa = new JsonArray();
            for (int id : patients) {
                JsonObject p = db.patient(id);
                if (p != null) pa.add(Db.patientSimple(p));
            }
            ctx.add("patients", pa);
            ctx.add("pharmacies", d.pharmacies(pharmacies));
            ctx.add("doctors", d.users(doctors));
            ctx.add("list", list);
            return ctx;
        });

        // The doctor signs (raw PNG body) and sends a draft to a pharmacy; its items become the patient's medications.
        s.route("PATCH", "/order/send_to_pharmacy", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor");
            OrderData.Rx o = draft(d, c.num("id"));
            if (!OrderData.isAdmin(u) && o.doctorId != u.id) throw new Fail(403, "e_access_denied");
            String via = OrderData.param(c, "preferred_via", "delivery", "pickup");
            JsonObject pharmacy = db.pharmacy(c.num("pharmacy_id"));
            if (pharmacy == null) throw new Fail(404, "e_pharmacy_not_found");
            if (o.items.isEmpty()) throw new Fail(409, "e_order_empty");
            o.doctorSign = OrderData.png(c);
            o.pharmacyId = pharmacy.get("id").getAsInt();
            o.preferredVia = via;
            o.setStatus("sent_to_pharmacy");
            d.toMedications(o);
            for (Db.User staff : db.users)
                if (staff.pharmacyId == o.pharmacyId && OrderData.is(staff, "pharmacist")) db.touch(staff, o.patientId);
            db.notifyPatient(o.patientId, "Your prescription Rx Order #" + o.id + " was sent to " + Db.str(pharmacy, "name"),
                    "order", o.id);
            return null;
        });

        s.route("GET", "/order/sign", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            OrderData.Rx o = d.order(c.num("id"));
            if (o == null) throw new Fail(404, "e_order_not_found");
            if (!"doctor".equals(c.query("type")) || o.doctorSign == null) throw new Fail(404, "e_sign_not_found");
            return new Png(o.doctorSign);
        });

        // The pharmacy has the order ready: for pickup, or for delivery in a time window (a delivery order is made
        // and the pharmacy's delivery staff get a push).
        s.route("PATCH", "/order/done_by_pharmacy", c -> {
            Db.User u = c.user();
            OrderData.require(u, "pharmacist");
            OrderData.Rx o = d.order(c.num("id"));
            if (o == null) throw new Fail(404, "e_order_not_found");
            if (!OrderData.isAdmin(u) && o.pharmacyId != u.pharmacyId) throw new Fail(403, "e_access_denied");
            if (!"sent_to_pharmacy".equals(o.status)) throw new Fail(409, "e_order_not_sent_to_pharmacy");
            String status = OrderData.param(c, "status", "waiting_for_pickup", "waiting_for_delivery");
            if (status.equals("waiting_for_pickup")) {
                o.setStatus(status);
                db.notifyPatient(o.patientId, "Rx Order #" + o.id + " is waiting for pickup", "order", o.id);
                return null;
            }
            long from = c.num("time_from"), to = c.num("time_to");
            if (to <= from) throw new Fail(400, "e_invalid_time");
            OrderData.DeliveryOrder dlv = new OrderData.DeliveryOrder();
            dlv.id = db.nextId();
            dlv.createdAt = System.currentTimeMillis();
            dlv.timeFrom = from;
            dlv.timeTo = to;
            dlv.status = status;
            dlv.orderId = o.id;
            dlv.pharmacyId = o.pharmacyId;
            JsonObject patient = db.patient(o.patientId);
            if (patient != null && patient.has("facility_id") && !patient.get("facility_id").isJsonNull()
                    && db.facility(patient.get("facility_id").getAsLong()) != null)
                dlv.facilityId = patient.get("facility_id").getAsInt();
            else
                dlv.patientId = o.patientId;
            d.deliveryOrders.add(dlv);
            o.setStatus(status);
            for (Db.User staff : db.users)
                if (OrderData.is(staff, "delivery") && staff.pharmacyId == o.pharmacyId)
                    s.push(staff, "{\"model\":\"delivery_order\",\"action\":\"create\"}");
            db.notifyPatient(o.patientId, "Rx Order #" + o.id + " is scheduled for delivery", "delivery_order", dlv.id);
            return null;
        });
    }

    private static String fail(String m) throws Fail {
        throw new Fail(400, m);
    }

    /** The order, which must be a draft. */
    private static OrderData.Rx draft(OrderData d, long id) throws Fail {
        OrderData.Rx o = d.order(id);
        if (o == null) throw new Fail(404, "e_order_not_found");
        if (!"draft".equals(o.status)) throw new Fail(409, "e_order_not_draft");
        return o;
    }

    /** A new item from a request: a known product, the patient's diagnosis (or none), a new id. */
    private static OrderData.RxItem item(OrderData d, Db db, int patientId, OrderData.RxItem rq) throws Fail {
        if (rq == null) throw new Fail(400, "e_invalid_body");
        OrderData.Product p = d.product(rq.drugProductId);
        if (p == null) throw new Fail(404, "e_drug_not_found");
        if (rq.qty < 0 || rq.numberOfRefills < 0 || rq.dosageValue < 0 || rq.durationValue < 0)
            throw new Fail(400, "e_invalid_params");
        if (rq.diagnoseId != 0 && !OrderData.hasDiagnose(db.patient(patientId), rq.diagnoseId))
            throw new Fail(404, "e_diagnose_not_found");
        if (rq.drugName == null) rq.drugName = p.productName;
        rq.id = db.nextId();
        if (rq.createdAt <= 0) rq.createdAt = System.currentTimeMillis();
        return rq;
    }

    /** Order.Detailed: the order with its patient (Patient.Detailed), pharmacy, signature flag and items. */
    static JsonObject detailed(Db db, OrderData.Rx o) {
        JsonObject r = o.row();
        JsonObject patient = db.patient(o.patientId);
        if (patient != null) r.add("patient", db.patientDetailed(patient));
        JsonObject pharmacy = db.pharmacy(o.pharmacyId);
        if (pharmacy != null) r.add("pharmacy", pharmacy.deepCopy());
        r.addProperty("has_doctor_sign", o.doctorSign != null);
        r.add("items", StubServer.GSON.toJsonTree(o.items));
        return r;
    }
}
