// Replacement for the app's server (stand-in for tests and local runs): pharmacy list, search and nearest pharmacies.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class PharmacyRoutes {
    private PharmacyRoutes() {
    }

    static void register(StubServer s) {
        Db db = s.db;

        // All pharmacies (or those matching q), nearest to the caller's own address first when it has one.
        s.route("GET", "/pharmacy", c -> {
            Db.User u = c.user();
            return list(db, c.query("q"), u.address);
        });

        // Pharmacies matching q, sorted by distance from the patient's address (or facility) or from lat/lon.
        s.route("GET", "/pharmacy/near_to", c -> {
            c.user();
            JsonObject from;
            if (c.has("patient_id")) {
                JsonObject p = db.patient(c.num("patient_id"));
                if (p == null) throw new Fail(404, "e_patient_not_found");
                from = place(db, p);
                if (from == null) throw new Fail(404, "e_address_not_found");
            } else {
                from = new JsonObject();
                try {
                    from.addProperty("lat", Double.parseDouble(c.query("lat")));
                    from.addProperty("lon", Double.parseDouble(c.query("lon")));
                } catch (RuntimeException e) {
                    throw new Fail(400, "e_invalid_params");
                }
            }
            return list(db, c.query("q"), from);
        });
    }

    /** The patient's own address, else their facility's; null if neither has a position. */
    static JsonObject place(Db db, JsonObject patient) {
        JsonObject prof = patient.getAsJsonObject("profile");
        JsonObject a = prof == null ? null : prof.getAsJsonObject("address");
        if (!located(a) && patient.has("facility_id") && !patient.get("facility_id").isJsonNull()) {
            JsonObject f = db.facility(patient.get("facility_id").getAsLong());
            a = f == null ? null : f.getAsJsonObject("address");
        }
        return located(a) ? a : null;
    }

    private static boolean located(JsonObject a) {
        return a != null && a.has("lat") && a.has("lon") && !a.get("lat").isJsonNull() && !a.get("lon").isJsonNull()
                && (a.get("lat").getAsDouble() != 0 || a.get("lon").getAsDouble() != 0);
    }

    /** Pharmacies whose name or address contains q, with "distance" (km) from a point and sorted by it, if one is given. */
    static JsonArray list(Db db, String q, JsonObject from) {
        String n = q == null ? "" : q.trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject p : db.pharmacies) {
            String name = Db.str(p, "name");
            String addr = Db.str(p.getAsJsonObject("address"), "description");
            if (n.isEmpty() || (name != null && name.toLowerCase().contains(n)) || (addr != null && addr.toLowerCase().contains(n))) {
                JsonObject r = p.deepCopy();
                JsonObject a = p.getAsJsonObject("address");
                if (from != null && from.has("lat") && located(a)) {
                    double km = km(from.get("lat").getAsDouble(), from.get("lon").getAsDouble(),
                            a.get("lat").getAsDouble(), a.get("lon").getAsDouble());
                    r.addProperty("distance", Math.round(km * 100) / 100.0);
                }
                found.add(r);
            }
        }
        found.sort(Comparator.comparingDouble(r -> r.has("distance") ? r.get("distance").getAsDouble() : Double.MAX_VALUE));
        JsonArray out = new JsonArray();
        for (JsonElement r : found) out.add(r);
        return out;
    }

    /** Great-circle distance in km (haversine). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
