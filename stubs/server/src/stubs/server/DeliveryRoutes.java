// Replacement for the app's server (stand-in for tests and local runs): delivery orders — list, accept, notes,
// barcodes, delivery and recipient signatures, completion.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;

final class DeliveryRoutes {
    private DeliveryRoutes() {
    }

    static void register(StubServer s) {
        OrderData d = OrderData.of(s);
        Db db = s.db;

        // GET /delivery/order?id= is DeliveryOrder.Detailed; GET /delivery/order is the caller's DeliveryOrdersContext.
        s.route("GET", "/delivery/order", c -> {
            Db.User u = c.user();
            OrderData.require(u, "delivery", "pharmacist", "pharmacy_admin");
            if (c.has("id")) return detailed(db, visible(d, u, c.num("id")));
            JsonArray orders = new JsonArray();
            LinkedHashSet<Integer> patients = new LinkedHashSet<>(), facilities = new LinkedHashSet<>();
            for (OrderData.DeliveryOrder o : d.deliveryOrders) {
                if (!sees(u, o)) continue;
                orders.add(o.row());
                if (o.patientId != 0) patients.add(o.patientId);
                if (o.facilityId != 0) facilities.add(o.facilityId);
            }
            JsonArray pa = new JsonArray(), fa = new JsonArray();
            for (int id : patients) {
                JsonObject p = db.patient(id);
                if (p != null) pa.add(Db.patientSimple(p));
            }
            for (int id : facilities) {
                JsonObject f = db.facility(id);
                if (f != null) fa.add(f.deepCopy());
            }
            JsonObject ctx = new JsonObject();
            ctx.add("orders", orders);
            ctx.add("patients", pa);
            ctx.add("facilities", fa);
            return ctx;
        });

        s.route("PATCH", "/delivery/order/accept", c -> {
            Db.User u = c.user();
            OrderData.require(u, "delivery");
            OrderData.DeliveryOrder o = visible(d, u, c.num("id"));
            if (!"waiting_for_delivery".equals(o.status)) throw new Fail(409, "e_delivery_order_not_open");
            o.deliveryUserId = u.id;
            setStatus(d, o, "in_delivery");
            return null;
        });

        s.route("PUT", "/delivery/order", c -> {
            Db.User u = c.user();
            OrderData.DeliveryOrder o = mine(d, u, c.num("id"));
            JsonObject rq = c.json();
            o.notes = Db.str(rq, "notes");
            return null;
        });

        s.route("POST", "/delivery/order/barcode", c -> {
            Db.User u = c.user();
            OrderData.require(u, "delivery");
            OrderData.DeliveryOrder o = visible(d, u, c.num("delivery_order_id"));
            OrderData.Barcode b = c.body(OrderData.Barcode.class);
            if (b == null || b.content == null || b.content.trim().isEmpty()) throw new Fail(400, "e_invalid_body");
            if (b.source == null) b.source = "camera";
            if (!OrderData.oneOf(b.source, "camera", "linear_pro")) throw new Fail(400, "e_invalid_body");
            b.id = db.nextId();
            o.barcodes.add(b);
            return null;
        });

        s.route("DELETE", "/delivery/order/barcode", c -> {
            Db.User u = c.user();
            OrderData.require(u, "delivery");
            long id = c.num("id");
            for (OrderData.DeliveryOrder o : d.deliveryOrders)
                if (sees(u, o) && o.barcodes.removeIf(b -> b.id == id)) return null;
            throw new Fail(404, "e_barcode_not_found");
        });

        s.route("PATCH", "/delivery/order/sign", c -> {
            Db.User u = c.user();
            OrderData.DeliveryOrder o = mine(d, u, c.num("id"));
            String type = OrderData.param(c, "type", "delivery", "recipient");
            byte[] png = OrderData.png(c);
            if (type.equals("delivery")) o.deliverySign = png;
            else o.recipientSign = png;
            return null;
        });

        s.route("GET", "/delivery/order/sign", c -> {
            Db.User u = c.user();
            OrderData.require(u, "delivery", "pharmacist", "pharmacy_admin");
            OrderData.DeliveryOrder o = visible(d, u, c.num("id"));
            String type = OrderData.param(c, "type", "delivery", "recipient");
            byte[] png = type.equals("delivery") ? o.deliverySign : o.recipientSign;
            if (png == null) throw new Fail(404, "e_sign_not_found");
            return new Png(png);
        });

        // Delivered: only with every required signature.
        s.route("PATCH", "/delivery/order/done_by_delivery", c -> {
            Db.User u = c.user();
            OrderData.DeliveryOrder o = mine(d, u, c.num("id"));
            if (o.recipientSignRequired && o.recipientSign == null) throw new Fail(409, "e_recipient_sign_required");
            if (o.deliverySignRequired && o.deliverySign == null) throw new Fail(409, "e_delivery_sign_required");
            setStatus(d, o, "delivered");
            OrderData.Rx rx = d.order(o.orderId);
            if (rx != null) db.notifyPatient(rx.patientId, "Rx Order #" + rx.id + " was delivered", "delivery_order", o.id);
            return null;
        });
    }

    /** Delivery staff see their pharmacy's open orders and the ones they accepted; pharmacy staff their pharmacy's. */
    static boolean sees(Db.User u, OrderData.DeliveryOrder o) {
        if (OrderData.isAdmin(u)) return true;
        if (OrderData.is(u, "delivery"))
            return o.deliveryUserId == u.id || (o.pharmacyId == u.pharmacyId && "waiting_for_delivery".equals(o.status));
        return u.pharmacyId != 0 && o.pharmacyId == u.pharmacyId;
    }

    private static OrderData.DeliveryOrder visible(OrderData d, Db.User u, long id) throws Fail {
        OrderData.DeliveryOrder o = d.deliveryOrder(id);
        if (o == null || !sees(u, o)) throw new Fail(404, "e_delivery_order_not_found");
        return o;
    }

    /** A delivery order the caller accepted and is delivering now. */
    private static OrderData.DeliveryOrder mine(OrderData d, Db.User u, long id) throws Fail {
        OrderData.require(u, "delivery");
        OrderData.DeliveryOrder o = visible(d, u, id);
        if (!OrderData.isAdmin(u) && o.deliveryUserId != u.id) throw new Fail(403, "e_access_denied");
        if (!"in_delivery".equals(o.status)) throw new Fail(409, "e_delivery_order_not_in_delivery");
        return o;
    }

    /** Sets the delivery order's status and its Rx order's. */
    private static void setStatus(OrderData d, OrderData.DeliveryOrder o, String status) {
        o.status = status;
        OrderData.Rx rx = d.order(o.orderId);
        if (rx != null) rx.setStatus(status);
    }

    /** DeliveryOrder.Detailed: recipient {patient | facility}, pharmacy, signature flags, barcodes, notes. */
    static JsonObject detailed(Db db, OrderData.DeliveryOrder o) {
        JsonObject r = new JsonObject();
        r.addProperty("id", o.id);
        r.addProperty("created_at", o.createdAt);
        r.addProperty("time_from", o.timeFrom);
        r.addProperty("time_to", o.timeTo);
        r.addProperty("status", o.status);
        JsonObject recipient = new JsonObject();
        JsonObject f = o.facilityId != 0 ? db.facility(o.facilityId) : null;
        JsonObject p = o.patientId != 0 ? db.patient(o.patientId) : null;
        if (f != null) recipient.add("facility", f.deepCopy());
        else if (p != null) recipient.add("patient", db.patientDetailed(p));
        r.add("recipient", recipient);
        JsonObject ph = db.pharmacy(o.pharmacyId);
        if (ph != null) r.add("pharmacy", ph.deepCopy());
        r.addProperty("has_recipient_sign", o.recipientSign != null);
        r.addProperty("has_delivery_sign", o.deliverySign != null);
        r.addProperty("recipient_sign_required", o.recipientSignRequired);
        r.addProperty("delivery_sign_required", o.deliverySignRequired);
        r.add("barcodes", StubServer.GSON.toJsonTree(o.barcodes));
        if (o.notes != null) r.addProperty("notes", o.notes);
        return r;
    }
}
