// Replacement for the app's server (stand-in for tests and local runs): medication reviews — the pharmacist's review
// (draft or sent to a doctor), the doctor's answer back to the pharmacy, review items, and the doctors to choose from.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

final class MedReviewRoutes {
    private MedReviewRoutes() {
    }

    /** ReviewProcessModel (pharmacist) and DoctorReviewProcessModel (doctor) bodies. */
    static class ReviewRq {
        int pharmacyId, pharmacistId, doctorId, patientId;
        String patientSignPng, pharmacistSignPng, doctorSignPng;
        List<RqItem> items;
    }

    static class RqItem {
        int id;
        long diagnoseId, medicationId;
        String pharmacistNotes, doctorNotes, dosage, dosageWhen, dosageEvery, goal, plan, assessment;
        boolean checked;
    }

    static void register(StubServer s) {
        OrderData d = OrderData.of(s);
        Db db = s.db;

        // DoctorModel list {id, npi, profile{first_name, last_name, phone_number, fax}}.
        s.route("GET", "/doctor", c -> {
            OrderData.require(c.user(), "doctor", "pharmacist");
            JsonArray out = new JsonArray();
            for (Db.User u : db.usersByRole("doctor")) {
                if (!u.approved()) continue;
                JsonObject o = new JsonObject(), p = new JsonObject();
                o.addProperty("id", u.id);
                o.addProperty("npi", u.npi);
                p.addProperty("first_name", u.firstName);
                p.addProperty("last_name", u.lastName);
                p.addProperty("phone_number", u.phone);
                p.addProperty("fax", u.fax);
                o.add("profile", p);
                out.add(o);
            }
            return out;
        });

        // The caller's reviews: a doctor's (once sent), or those of the pharmacist's pharmacy.
        s.route("GET", "/patient/med_review", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            List<OrderData.MedReview> list = new ArrayList<>();
            for (OrderData.MedReview r : d.medReviews)
                if (OrderData.isAdmin(u)
                        || (OrderData.is(u, "doctor") && r.doctorId == u.id && !"draft".equals(r.status))
                        || (OrderData.is(u, "pharmacist") && r.pharmacyId == u.pharmacyId))
                    list.add(r);
            return d.reviewContext(list);
        });

        // The pharmacist's review of a patient's medications, saved as a draft or sent to a doctor. The app sends no
        // review id: finishing a draft updates that pharmacist's open draft for the patient instead of adding one.
        s.route("POST", "/patient/med_review", c -> {
            Db.User u = c.user();
            OrderData.require(u, "pharmacist");
            String status = OrderData.param(c, "status", "draft", "sent_to_doctor");
            ReviewRq rq = c.body(ReviewRq.class);
            if (rq == null || rq.items == null || rq.items.isEmpty()) throw new Fail(400, "e_invalid_body");
            JsonObject patient = db.patient(rq.patientId);
            if (patient == null) throw new Fail(404, "e_patient_not_found");
            if (rq.doctorId != 0 && !isDoctor(db.user(rq.doctorId))) throw new Fail(404, "e_doctor_not_found");
            if (rq.doctorId == 0 && status.equals("sent_to_doctor")) throw new Fail(400, "e_doctor_required");
            int pharmacyId = u.pharmacyId != 0 ? u.pharmacyId : rq.pharmacyId;
            if (db.pharmacy(pharmacyId) == null) throw new Fail(404, "e_pharmacy_not_found");
            String patientSign = OrderData.pngDataUri(rq.patientSignPng), pharmacistSign = OrderData.pngDataUri(rq.pharmacistSignPng);
            if (status.equals("sent_to_doctor") && (patientSign == null || pharmacistSign == null))
                throw new Fail(400, "e_sign_required");

            OrderData.MedReview draft = null;
            for (OrderData.MedReview r : d.medReviews)
                if ("draft".equals(r.status) && r.pharmacistId == u.id && r.patientId == rq.patientId) draft = r;
            List<OrderData.ReviewItem> items = new ArrayList<>();
            for (RqItem i : rq.items) {
                for (RqItem j : rq.items) if (j != i && j.medicationId == i.medicationId) throw new Fail(400, "e_invalid_body");
                items.add(reviewItem(db, patient, draft, i));
            }

            OrderData.MedReview r = draft;
            if (r == null) {
                r = new OrderData.MedReview();
                r.id = db.nextId();
                r.createdAt = System.currentTimeMillis();
                r.patientId = rq.patientId;
                r.pharmacistId = u.id;
                d.medReviews.add(r);
            }
            r.pharmacyId = pharmacyId;
            r.doctorId = rq.doctorId;
            r.items = items;
            if (patientSign != null) r.patientSignPng = patientSign;
            if (pharmacistSign != null) r.pharmacistSignPng = pharmacistSign;
            r.setStatus(status);
            db.touch(u, r.patientId);
            if (status.equals("sent_to_doctor")) assigned(s, r, db.user(r.doctorId));
            return String.valueOf(r.id);
        });

        // The doctor's per-item answers (notes, continue or not, dosage) with the signature; the review returns to the pharmacy.
        s.route("PUT", "/patient/med_review", c -> {
            Db.User u = c.user();
            OrderData.MedReview r = doctorsOpen(d, u, c.num("id"));
            OrderData.param(c, "status", "sent_to_pharmacy");
            ReviewRq rq = c.body(ReviewRq.class);
            if (rq == null) throw new Fail(400, "e_invalid_body");
            String sign = OrderData.pngDataUri(rq.doctorSignPng);
            if (sign == null) throw new Fail(400, "e_sign_required");
            if (rq.items != null)
                for (RqItem i : rq.items)
                    if (find(r, i.id) == null) throw new Fail(404, "e_med_review_item_not_found");
            if (rq.items != null)
                for (RqItem i : rq.items) {
                    OrderData.ReviewItem item = find(r, i.id);
                    item.doctorNotes = i.doctorNotes;
                    item.checked = i.checked;
                    if (i.dosageWhen != null) item.dosageWhen = i.dosageWhen;
                    if (i.dosageEvery != null) item.dosageEvery = i.dosageEvery;
                }
            r.doctorSignPng = sign;
            r.setStatus("sent_to_pharmacy");
            assigned(s, r, db.user(r.pharmacistId));
            return "ok";
        });

        // Either the doctor's decision (approved / declined / amended, body {doctor_sign_png}) — it becomes the review's
        // result and the review returns to the pharmacy — or a plain status change (empty body, a MedReview.Status).
        s.route("PATCH", "/patient/med_review", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            String status = c.query("status");
            if (c.bytes().length > 0 && OrderData.oneOf(status, "approved", "declined", "amended")) {
                OrderData.MedReview r = doctorsOpen(d, u, c.num("id"));
                String sign = OrderData.pngDataUri(Db.str(c.json(), "doctor_sign_png"));
                if (sign == null) throw new Fail(400, "e_sign_required");
                r.doctorSignPng = sign;
                r.result = status;
                r.setStatus("sent_to_pharmacy");
                assigned(s, r, db.user(r.pharmacistId));
                return "ok";
            }
            if (!OrderData.oneOf(status, OrderData.REVIEW_STATUSES)) throw new Fail(400, "e_invalid_status");
            OrderData.MedReview r = d.medReview(c.num("id"));
            if (r == null) throw new Fail(404, "e_med_review_not_found");
            if (status.equals("sent_to_doctor")) {
                // The pharmacist sends a draft.
                if (!OrderData.isAdmin(u) && !(OrderData.is(u, "pharmacist") && r.pharmacyId == u.pharmacyId))
                    throw new Fail(403, "e_access_denied");
                if (!"draft".equals(r.status)) throw new Fail(409, "e_invalid_status_change");
                if (!isDoctor(db.user(r.doctorId))) throw new Fail(409, "e_doctor_required");
                if (r.items.isEmpty()) throw new Fail(409, "e_med_review_empty");
                r.setStatus(status);
                assigned(s, r, db.user(r.doctorId));
                return "ok";
            }
            if (status.equals("draft")) throw new Fail(409, "e_invalid_status_change");
            // The doctor answers: amend keeps it with the doctor; the others return it to the pharmacy.
            r = doctorsOpen(d, u, r.id);
            if (status.equals("amend")) {
                r.setStatus(status);
                return "ok";
            }
            if (!status.equals("sent_to_pharmacy")) r.result = status;
            r.setStatus("sent_to_pharmacy");
            assigned(s, r, db.user(r.pharmacistId));
            return "ok";
        });

        // Edits an item (the role's notes, dosage, diagnosis, product); "checked" has its own call.
        s.route("PUT", "/patient/med_review/item", c -> {
            Db.User u = c.user();
            OrderData.MedReview r = d.reviewOfItem(c.num("id"));
            if (r == null) throw new Fail(404, "e_med_review_item_not_found");
            editable(u, r);
            RqItemEdit rq = c.body(RqItemEdit.class);
            if (rq == null) throw new Fail(400, "e_invalid_body");
            OrderData.ReviewItem item = find(r, (int) c.num("id"));
            fill(d, db, u, r, item, rq);
            return "ok";
        });

        s.route("PATCH", "/patient/med_review/item", c -> {
            Db.User u = c.user();
            OrderData.MedReview r = d.reviewOfItem(c.num("id"));
            if (r == null) throw new Fail(404, "e_med_review_item_not_found");
            editable(u, r);
            find(r, (int) c.num("id")).checked = Boolean.parseBoolean(OrderData.param(c, "check", "true", "false"));
            return "ok";
        });

        s.route("POST", "/patient/med_review/item", c -> {
            Db.User u = c.user();
            OrderData.MedReview r = d.medReview(c.num("med_review_id"));
            if (r == null) throw new Fail(404, "e_med_review_not_found");
            editable(u, r);
            RqItemEdit rq = c.body(RqItemEdit.class);
            if (rq == null || rq.drugProductId == 0) throw new Fail(400, "e_invalid_body");
            OrderData.ReviewItem item = new OrderData.ReviewItem();
            fill(d, db, u, r, item, rq);
            item.id = db.nextId();
            r.items.add(item);
            return "ok";
        });
    }

    /** MedReview.Item as the item screens send it. */
    static class RqItemEdit {
        int diagnoseId, drugProductId;
        String dosage, pharmacistNotes, doctorNotes;
    }

    private static void fill(OrderData d, Db db, Db.User u, OrderData.MedReview r, OrderData.ReviewItem item, RqItemEdit rq)
            throws Fail {
        if (rq.drugProductId != 0 && rq.drugProductId != item.drugProductId) {
            OrderData.Product p = d.product(rq.drugProductId);
            if (p == null) throw new Fail(404, "e_drug_not_found");
            item.drugProductId = p.id;
            item.drugProductName = p.productName;
            item.din = p.din;
        }
        if (rq.diagnoseId != 0 && !OrderData.hasDiagnose(db.patient(r.patientId), rq.diagnoseId))
            throw new Fail(404, "e_diagnose_not_found");
        item.diagnoseId = rq.diagnoseId;
        item.diagnoseIds = rq.diagnoseId == 0 ? new int[0] : new int[] {rq.diagnoseId};
        if (rq.dosage != null) item.dosage = rq.dosage;
        if (OrderData.is(u, "doctor")) item.doctorNotes = rq.doctorNotes;
        else item.pharmacistNotes = rq.pharmacistNotes;
    }

    /** A review item from the pharmacist's input and the medication it reviews (in the draft being finished, or the patient's). */
    private static OrderData.ReviewItem reviewItem(Db db, JsonObject patient, OrderData.MedReview draft, RqItem i) throws Fail {
        JsonObject src = null;
        boolean fromDraft = false;
        if (draft != null)
            for (OrderData.ReviewItem di : draft.items)
                if (di.id == i.medicationId) {
                    src = StubServer.GSON.toJsonTree(di).getAsJsonObject();
                    fromDraft = true;
                }
        if (src == null) {
            JsonArray meds = patient.getAsJsonArray("medications");
            if (meds != null)
                for (JsonElement m : meds)
                    if (m.getAsJsonObject().get("id").getAsLong() == i.medicationId) src = m.getAsJsonObject();
        }
        if (src == null) throw new Fail(404, "e_medication_not_found");
        OrderData.ReviewItem r = new OrderData.ReviewItem();
        r.id = fromDraft ? (int) i.medicationId : db.nextId();
        r.drugProductId = src.has("drug_product_id") ? src.get("drug_product_id").getAsInt() : 0;
        r.drugProductName = Db.str(src, "drug_product_name");
        r.din = Db.str(src, "din");
        r.info = Db.str(src, "info");
        r.notes = Db.str(src, "notes");
        if (i.diagnoseId != 0 && OrderData.hasDiagnose(patient, (int) i.diagnoseId)) {
            r.diagnoseIds = new int[] {(int) i.diagnoseId};
        } else if (src.has("diagnose_ids")) {
            JsonArray ids = src.getAsJsonArray("diagnose_ids");
            r.diagnoseIds = new int[ids.size()];
            for (int k = 0; k < ids.size(); k++) r.diagnoseIds[k] = ids.get(k).getAsInt();
        }
        r.diagnoseId = r.diagnoseIds.length > 0 ? r.diagnoseIds[0] : 0;
        r.checked = i.checked;
        r.pharmacistNotes = i.pharmacistNotes;
        r.dosageValue = i.dosage;
        r.dosageWhen = i.dosageWhen;
        r.dosageEvery = i.dosageEvery;
        String srcDosage = Db.str(src, "dosage");
        r.dosage = i.dosage == null || i.dosage.equals(Db.str(src, "dosage_value")) ? srcDosage : i.dosage;
        r.goal = i.goal;
        r.plan = i.plan;
        r.assessment = i.assessment;
        return r;
    }

    private static boolean isDoctor(Db.User u) {
        return u != null && "doctor".equals(u.role);
    }

    private static OrderData.ReviewItem find(OrderData.MedReview r, int itemId) {
        for (OrderData.ReviewItem i : r.items) if (i.id == itemId) return i;
        return null;
    }

    /** A review assigned to the calling doctor and still open to them (sent_to_doctor or amend). */
    private static OrderData.MedReview doctorsOpen(OrderData d, Db.User u, long id) throws Fail {
        OrderData.require(u, "doctor");
        OrderData.MedReview r = d.medReview(id);
        if (r == null) throw new Fail(404, "e_med_review_not_found");
        if (!OrderData.isAdmin(u) && r.doctorId != u.id) throw new Fail(403, "e_access_denied");
        if (!OrderData.oneOf(r.status, "sent_to_doctor", "amend")) throw new Fail(409, "e_med_review_not_editable");
        return r;
    }

    /** The app's rule (MedReview.editable): the pharmacy edits draft / sent_to_pharmacy, the doctor sent_to_doctor (or amend). */
    private static void editable(Db.User u, OrderData.MedReview r) throws Fail {
        if (OrderData.isAdmin(u)) return;
        boolean pharmacy = OrderData.is(u, "pharmacist") && r.pharmacyId == u.pharmacyId;
        boolean doctor = OrderData.is(u, "doctor") && r.doctorId == u.id;
        if (!pharmacy && !doctor) throw new Fail(403, "e_access_denied");
        if (pharmacy ? !OrderData.oneOf(r.status, "draft", "sent_to_pharmacy") : !OrderData.oneOf(r.status, "sent_to_doctor", "amend"))
            throw new Fail(409, "e_med_review_not_editable");
    }

    /** Push (and notification) to the review's new holder: {"model":"med_review","action":"assign","new_status":…}. */
    private static void assigned(StubServer s, OrderData.MedReview r, Db.User to) {
        if (to == null) return;
        s.push(to, "{\"model\":\"med_review\",\"action\":\"assign\",\"new_status\":\"" + r.status + "\"}");
        s.db.notify(to, r.status.equals("sent_to_doctor") ? "Med Review assigned for review" : "Med Review completed by doctor",
                "med_review", r.id);
    }
}
