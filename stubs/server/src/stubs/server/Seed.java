// Replacement for the app's server (stand-in for tests and local runs): loads seed.json into a fresh Db.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.Map;

final class Seed {
    private Seed() {
    }

    static void load(Db db, JsonObject seed) {
        if (seed == null) throw new IllegalStateException("stubs/server/seed.json not found (set -Dstubserver.dir)");
        seenIds(db, seed);
        for (JsonObject a : list(seed, "addresses")) db.addresses.add(a);
        for (JsonObject p : list(seed, "pharmacies")) {
            p.add("address", db.resolveAddress(p.getAsJsonObject("address")));
            db.pharmacies.add(p);
        }
        for (JsonObject f : list(seed, "facilities")) {
            f.add("address", db.resolveAddress(f.getAsJsonObject("address")));
            JsonObject pc = f.getAsJsonObject("primary_contact");
            if (pc != null && pc.has("address")) pc.add("address", db.resolveAddress(pc.getAsJsonObject("address")));
            db.facilities.add(f);
        }
        for (JsonObject u : list(seed, "users")) {
            Db.User user = StubServer.GSON.fromJson(u, Db.User.class);
            user.address = db.resolveAddress(user.address);
            db.users.add(user);
        }
        for (JsonObject p : list(seed, "patients")) {
            JsonObject prof = p.getAsJsonObject("profile");
            if (prof != null && prof.has("address")) prof.add("address", db.resolveAddress(prof.getAsJsonObject("address")));
            db.patients.add(p);
        }
        for (JsonObject n : list(seed, "notifications")) db.notifications.add(n);
        for (JsonObject v : list(seed, "vitals")) db.vitals.add(v);
        JsonObject history = seed.getAsJsonObject("history");
        if (history != null)
            for (Map.Entry<String, JsonElement> e : history.entrySet()) {
                LinkedHashSet<Integer> ids = new LinkedHashSet<>();
                for (JsonElement id : e.getValue().getAsJsonArray()) ids.add(id.getAsInt());
                db.history.put(Integer.parseInt(e.getKey()), ids);
            }
    }

    /** Every "id" in a seed file raises the id counter, so new ids never clash with seeded ones. */
    static void seenIds(Db db, JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) seenIds(db, x);
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                if ((x.getKey().equals("id") || x.getKey().endsWith("_id")) && x.getValue().isJsonPrimitive()
                        && x.getValue().getAsJsonPrimitive().isNumber())
                    db.seenId(x.getValue().getAsInt());
                else
                    seenIds(db, x.getValue());
            }
        }
    }

    private static Iterable<JsonObject> list(JsonObject seed, String key) {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        JsonArray a = seed.getAsJsonArray(key);
        if (a != null) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }
}
