/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The user's properties and units: the side menu with the access rights per
 * property, and the list of the user's units. Callers: LoginActivity (and the property,
 * booking, case and e-resident screens, which read the same MY_PROPERTY reply).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class PropertyHandlers {

    private PropertyHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("SIDEMENU", true, PropertyHandlers::sidemenu);
        r.add("MY_PROPERTY", true, PropertyHandlers::myProperty);
    }

    /**
     * {api_token} → Data [{id: property_id, name: property_name, sidemenu: {MODULE_CODE:
     * ["read","create","update","delete","show","call","remove ownership"...]}}] for each
     * property of the user (residents: by their units; staff: by their user groups, using the
     * property's staff_sidemenu). A module that is absent is not granted at all.
     */
    static Reply sidemenu(Call c) {
        boolean staff = c.store.isStaff(c.user());
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONObject property = c.store.property(pid);
            if (property == null) {
                continue;
            }
            JSONObject menu = staff && property.optJSONObject("staff_sidemenu") != null
                    ? property.optJSONObject("staff_sidemenu") : property.optJSONObject("sidemenu");
            JSONObject item = new JSONObject();
            Store.put(item, "id", property.optString("id"));
            Store.put(item, "name", property.optString("name"));
            Store.put(item, "sidemenu", menu == null ? new JSONObject() : Store.copy(menu));
            out.put(item);
        }
        return Reply.success(out);
    }

    /** {api_token} → Data [unit, ...]: the user's units (see unitView); [] for staff. */
    static Reply myProperty(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.assignments(c.user())) {
            JSONObject unit = unitView(c.store, c.user(), a);
            if (unit != null) {
                out.put(unit);
            }
        }
        return Reply.success(out);
    }

    /**
     * One unit as the app stores it (MY_PROPERTY Data[i] / CURRENT_PROPERTY[0]): the unit record
     * of the seed plus id (= property_unit_id), property_name, property_logo, property_image,
     * client_id, and the user's occupancy: occupant_role, tenant_property_id (ownership record,
     * "0" for occupants), occupant_unit_id (occupancy record, "0" for owners), is_tenanted
     * ("true"/"false"), occupant_official_full_name, occupant_id_no_value.
     */
    static JSONObject unitView(Store s, JSONObject user, JSONObject assignment) {
        String unitId = assignment.optString("property_unit_id");
        JSONObject unit = s.unit(unitId);
        if (unit == null) {
            return null;
        }
        JSONObject property = s.property(unit.optString("property_id"));
        JSONObject o = new JSONObject();
        Store.put(o, "id", unitId);
        Store.put(o, "property_id", unit.optString("property_id"));
        Store.put(o, "property_name", property == null ? "" : property.optString("name"));
        Store.put(o, "property_unit_id", unitId);
        JSONObject copy = Store.copy(unit);
        for (java.util.Iterator<String> it = copy.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!o.has(k)) {
                Store.put(o, k, copy.opt(k));
            }
        }
        Store.put(o, "client_id", property == null ? "" : property.optString("client_id"));
        Store.put(o, "property_logo", property == null ? "" : property.optString("logo"));
        Store.put(o, "property_image", property == null ? "" : property.optString("image"));
        Store.put(o, "occupant_role", assignment.optString("occupant_role"));
        Store.put(o, "tenant_property_id", assignment.optString("tenant_property_id", "0"));
        Store.put(o, "occupant_unit_id", assignment.optString("occupant_unit_id", "0"));
        Store.put(o, "is_tenanted", s.isTenanted(unitId) ? "true" : "false");
        Store.put(o, "occupant_official_full_name", user.optString("full_name", user.optString("name")));
        Store.put(o, "occupant_id_no_value", user.optString("id_no_value"));
        return o;
    }
}
