// Replacement for the app's server (stand-in for tests and local runs): drugs, formularies, favourites, recent drugs.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

final class DrugRoutes {
    private DrugRoutes() {
    }

    static void register(StubServer s) {
        OrderData d = OrderData.of(s);

        s.route("GET", "/drug", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            if (c.has("id")) {
                OrderData.Drug drug = d.drug((int) c.num("id"));
                if (drug == null) throw new Fail(404, "e_drug_not_found");
                d.drugSeen(u, drug.id);
                return drug;
            }
            if (c.has("q") || c.has("formulary_id")) {
                Integer formulary = c.has("formulary_id") ? (int) c.num("formulary_id") : null;
                if (formulary != null && formulary != 0 && formulary(d, formulary) == null)
                    throw new Fail(404, "e_formulary_not_found");
                List<OrderData.Drug> found = new ArrayList<>();
                for (OrderData.Drug drug : d.drugs)
                    if ((formulary == null || formulary == 0 || drug.formularyId == formulary) && matches(drug, c.query("q")))
                        found.add(drug);
                return rows(found);
            }
            return home(d, u);
        });

        s.route("GET", "/drug/favourites", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            List<OrderData.Drug> found = new ArrayList<>();
            for (OrderData.Drug drug : drugs(d, d.favourites.get(u.id)))
                if (matches(drug, c.query("q"))) found.add(drug);
            return rows(found);
        });

        // The app names the parameter drug_product_id but sends a drug id (favourites are drugs).
        s.route("POST", "/drug/favourites", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            OrderData.Drug drug = d.drug((int) c.num("drug_product_id"));
            if (drug == null) throw new Fail(404, "e_drug_not_found");
            d.favourites.computeIfAbsent(u.id, k -> new LinkedHashSet<>()).add(drug.id);
            return home(d, u);
        });

        s.route("DELETE", "/drug/favourites", c -> {
            Db.User u = c.user();
            OrderData.require(u, "doctor", "pharmacist");
            int id = (int) c.num("drug_product_id");
            LinkedHashSet<Integer> fav = d.favourites.get(u.id);
            if (fav == null || !fav.remove(id)) throw new Fail(404, "e_favourite_not_found");
            return home(d, u);
        });
    }

    /** DrugHomeContext: {history (most recent first), formularies, favourites}, all three always present. */
    private static JsonObject home(OrderData d, Db.User u) {
        List<OrderData.Drug> history = drugs(d, d.drugHistory.get(u.id));
        Collections.reverse(history);
        JsonObject o = new JsonObject();
        o.add("history", rows(history));
        o.add("formularies", StubServer.GSON.toJsonTree(d.formularies));
        o.add("favourites", rows(drugs(d, d.favourites.get(u.id))));
        return o;
    }

    private static List<OrderData.Drug> drugs(OrderData d, LinkedHashSet<Integer> ids) {
        List<OrderData.Drug> out = new ArrayList<>();
        if (ids != null)
            for (int id : ids) {
                OrderData.Drug drug = d.drug(id);
                if (drug != null) out.add(drug);
            }
        return out;
    }

    private static OrderData.Formulary formulary(OrderData d, int id) {
        for (OrderData.Formulary f : d.formularies) if (f.id == id) return f;
        return null;
    }

    /** Name, product name or DIN contains q (case-insensitive); an empty q matches all. */
    private static boolean matches(OrderData.Drug drug, String q) {
        if (q == null || q.trim().isEmpty()) return true;
        String n = q.trim().toLowerCase();
        if (drug.name != null && drug.name.toLowerCase().contains(n)) return true;
        for (OrderData.Product p : drug.products)
            if ((p.productName != null && p.productName.toLowerCase().contains(n)) || (p.din != null && p.din.contains(n)))
                return true;
        return false;
    }

    private static JsonArray rows(List<OrderData.Drug> drugs) {
        JsonArray a = new JsonArray();
        for (OrderData.Drug drug : drugs) a.add(drug.row());
        return a;
    }
}
