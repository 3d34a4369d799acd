/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). What the home screen and the push alerts need: the banner carousel (table
 * banners) and the ad-hoc visitors waiting at the guardhouse for the unit's approval (table
 * adhoc_visitors).
 * Callers: Fragment/Timeline_Fragment, LoginActivity, Fragment/Visitor_Fragment, MainActivity
 * (ad-hoc visitor alert).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class HomeHandlers {

    private HomeHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("BANNER", true, HomeHandlers::banner);
        r.add("MY_PENDING_ADHOC_VISITOR", true, HomeHandlers::myPendingAdhocVisitor);
        r.add("ADHOC", true, HomeHandlers::adhoc);
    }

    /**
     * {api_token, imei ("AND:<device id>", not used)} → Data {banners: [{id, title, seq,
     * isForever ("1" = no period), period_start, period_end ("yyyy-MM-dd HH:mm:ss"), by_type
     * ("client"|"property"), by_type_id, for_type ("all"|"selected"|"excepted", client banners),
     * for_property_ids (text of the id list, e.g. "[\"1\"]"), palm_img (image URL), type
     * (none, url, ANNC_MGMT, FACT_MGMT, VISIT_MGMT, EVT_ALB_MGMT, ...), value (URL or item id,
     * "" when none)}] in seq order}:
     * the banners of the clients and properties of the user's units (staff: of their user
     * groups' properties) whose period has begun and not ended. The app narrows them to the
     * current property. It parses the periods strictly with "yyyy-MM-dd HH:mm:ss".
     */
    static Reply banner(Call c) {
        List<String> propertyIds = c.store.propertyIds(c.user());
        List<String> clientIds = new ArrayList<>();
        for (String pid : propertyIds) {
            JSONObject p = c.store.property(pid);
            String client = p == null ? "" : p.optString("client_id");
            if (!client.isEmpty() && !clientIds.contains(client)) {
                clientIds.add(client);
            }
        }
        String now = Store.now();
        List<JSONObject> shown = new ArrayList<>();
        JSONArray banners = c.store.table("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject b = banners.optJSONObject(i);
            if (b == null || !inPeriod(b, now)) {
                continue;
            }
            String byId = b.optString("by_type_id");
            boolean forUser = false;
            if ("property".equals(b.optString("by_type"))) {
                forUser = propertyIds.contains(byId);
            } else if ("client".equals(b.optString("by_type")) && clientIds.contains(byId)) {
                for (String pid : propertyIds) {
                    JSONObject p = c.store.property(pid);
                    if (p != null && byId.equals(p.optString("client_id")) && forProperty(b, pid)) {
                        forUser = true;
                        break;
                    }
                }
            }
            if (forUser) {
                shown.add(b);
            }
        }
        shown.sort((a, b) -> Integer.compare(seqOf(a), seqOf(b)));
        JSONArray out = new JSONArray();
        for (JSONObject b : shown) {
            JSONObject item = Store.copy(b);
            // sent as the text of the id list, which the app searches for "<current id>"
            Store.put(item, "for_property_ids", propertyIdsOf(b).toString());
            out.put(item);
        }
        JSONObject data = new JSONObject();
        Store.put(data, "banners", out);
        return Reply.success(data);
    }

    /** isForever "1", or period_start <= now <= period_end. */
    private static boolean inPeriod(JSONObject b, String now) {
        if ("1".equals(b.optString("isForever"))) {
            return true;
        }
        String start = b.optString("period_start");
        String end = b.optString("period_end");
        return !start.isEmpty() && !end.isEmpty() && start.compareTo(now) <= 0 && end.compareTo(now) >= 0;
    }

    /** A client banner's for_type against one property: all, selected (listed) or excepted (not listed). */
    private static boolean forProperty(JSONObject b, String propertyId) {
        JSONArray ids = propertyIdsOf(b);
        boolean listed = false;
        for (int i = 0; i < ids.length(); i++) {
            if (propertyId.equals(ids.optString(i))) {
                listed = true;
            }
        }
        String forType = b.optString("for_type");
        if ("selected".equals(forType)) {
            return listed;
        } else if ("excepted".equals(forType)) {
            return !listed;
        }
        return true;
    }

    /** for_property_ids of a banner record: a JSON array, or its text; [] when absent. */
    private static JSONArray propertyIdsOf(JSONObject b) {
        JSONArray ids = b.optJSONArray("for_property_ids");
        if (ids != null) {
            return ids;
        }
        String text = b.optString("for_property_ids").trim();
        if (text.startsWith("[")) {
            try {
                return new JSONArray(text);
            } catch (JSONException e) {
                return new JSONArray();
            }
        }
        return new JSONArray();
    }

    private static int seqOf(JSONObject b) {
        try {
            return Integer.parseInt(b.optString("seq", "0").trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * {api_token} → Data [{property_id, property_name, property_units: [{property_unit_id,
     * unit_number, pending_adhoc_visitors: [{uuid, registration_id, name, id_no_value,
     * contact_no, vehicle_no, arrival_datetime ("yyyy-MM-dd HH:mm:ss"), unit_number,
     * application_status "Pending", remarks, property_id, property_unit_id}]}]}] for every unit
     * of the user; only visitors still waiting for approval, oldest arrival first.
     */
    static Reply myPendingAdhocVisitor(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.assignments(c.user())) {
            String unitId = a.optString("property_unit_id");
            JSONObject unit = c.store.unit(unitId);
            if (unit == null) {
                continue;
            }
            String pid = unit.optString("property_id");
            JSONObject entry = null;
            for (int i = 0; i < out.length(); i++) {
                if (pid.equals(out.optJSONObject(i).optString("property_id"))) {
                    entry = out.optJSONObject(i);
                }
            }
            if (entry == null) {
                JSONObject property = c.store.property(pid);
                entry = new JSONObject();
                Store.put(entry, "property_id", pid);
                Store.put(entry, "property_name", property == null ? "" : property.optString("name"));
                Store.put(entry, "property_units", new JSONArray());
                out.put(entry);
            }
            List<JSONObject> pending = new ArrayList<>();
            for (JSONObject v : c.store.findAll("adhoc_visitors", "property_unit_id", unitId)) {
                if ("Pending".equals(v.optString("application_status"))) {
                    pending.add(v);
                }
            }
            pending.sort((x, y) -> x.optString("arrival_datetime")
                    .compareTo(y.optString("arrival_datetime")));
            JSONArray visitors = new JSONArray();
            for (JSONObject v : pending) {
                JSONObject item = Store.copy(v);
                Store.put(item, "unit_number", unit.optString("unit_number"));
                visitors.put(item);
            }
            JSONObject u = new JSONObject();
            Store.put(u, "property_unit_id", unitId);
            Store.put(u, "unit_number", unit.optString("unit_number"));
            Store.put(u, "pending_adhoc_visitors", visitors);
            entry.optJSONArray("property_units").put(u);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, visitor_registration_id (the entry's registration_id, or the push id),
     * approval_status ("Approved"|"Rejected")} → sets the pending ad-hoc visitor's
     * application_status (it then leaves MY_PENDING_ADHOC_VISITOR) with approved_by and
     * approved_at; only for a visitor of one of the user's units and only once; Data
     * {registration_id, application_status}.
     */
    static Reply adhoc(Call c) {
        String id = c.required("visitor_registration_id", "The visitor registration id field is required.");
        String status = c.required("approval_status", "The approval status field is required.");
        if (status.equalsIgnoreCase("Approved")) {
            status = "Approved";
        } else if (status.equalsIgnoreCase("Rejected")) {
            status = "Rejected";
        } else {
            throw new Reply.Failure("The selected approval status is invalid.");
        }
        JSONObject v = c.store.find("adhoc_visitors", "registration_id", id);
        if (v == null || c.store.assignment(c.user(), v.optString("property_unit_id")) == null) {
            return Reply.failed("Visitor registration not found.");
        }
        if (!"Pending".equals(v.optString("application_status"))) {
            String done = v.optString("application_status").toLowerCase(Locale.ROOT);
            return Reply.failed("This visitor has already been " + done + ".");
        }
        Store.put(v, "application_status", status);
        Store.put(v, "approved_by", c.user().optString("id"));
        Store.put(v, "approved_at", Store.now());
        JSONObject data = new JSONObject();
        Store.put(data, "registration_id", id);
        Store.put(data, "application_status", status);
        return Reply.success(data).message("Approved".equals(status)
                ? "The visitor has been approved." : "The visitor has been rejected.");
    }
}
