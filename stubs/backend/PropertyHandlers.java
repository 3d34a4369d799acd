/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The user's properties and units: the side menu with the access rights per
 * property, and the list of the user's units. Callers: LoginActivity (and the property,
 * booking, case and e-resident screens, which read the same MY_PROPERTY reply).
 * An owner adds and removes units (Add_MyProperty_Activity, MyPropertyDetailActivity) and
 * invites and removes the tenants of an owned unit (Tenant_Activity, Add_Tenant_Activity); a
 * tenant is a user with a "tenant" assignment (users[].units) on the unit.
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
        r.add("ADD_MY_PROPERTY", true, PropertyHandlers::addMyProperty);
        r.add("DELETE_MY_PROPERTY", true, PropertyHandlers::deleteMyProperty);
        r.add("MY_TENANT", true, PropertyHandlers::myTenant);
        r.add("ADD_MY_TENANT", true, PropertyHandlers::addMyTenant);
        r.add("DELETE_MY_TENANT", true, PropertyHandlers::deleteMyTenant);
    }

    /**
     * {unit_code, unit_number} → the unit whose code and number both match (any case) becomes
     * one of the user's units, as owner with a new tenant_property_id.
     */
    static Reply addMyProperty(Call c) {
        String code = c.required("unit_code", "The unit code field is required.");
        String number = c.required("unit_number", "The unit number field is required.");
        JSONObject unit = null;
        JSONArray units = c.store.table("units");
        for (int i = 0; i < units.length(); i++) {
            JSONObject u = units.optJSONObject(i);
            if (u != null && code.equalsIgnoreCase(u.optString("unit_code"))
                    && number.equalsIgnoreCase(u.optString("unit_number"))) {
                unit = u;
            }
        }
        if (unit == null) {
            return Reply.failed("The unit code and unit number do not match any unit.");
        }
        String unitId = unit.optString("property_unit_id");
        if (c.store.assignment(c.user(), unitId) != null) {
            return Reply.failed("This unit is already in your list.");
        }
        JSONObject a = new JSONObject();
        Store.put(a, "property_unit_id", unitId);
        Store.put(a, "occupant_role", "owner");
        Store.put(a, "tenant_property_id", nextAssignmentId("tenant_property_id", c.store));
        userUnits(c.user()).put(a);
        return Reply.success(unitView(c.store, c.user(), a)).message("Property Added.");
    }

    /** {tenant_property_id} → the user's ownership record is removed, with the unit. */
    static Reply deleteMyProperty(Call c) {
        String id = c.required("tenant_property_id", "The tenant property id field is required.");
        JSONObject a = ownership(c, id);
        if (a == null) {
            return Reply.failed("This property is not in your list.");
        }
        remove(userUnits(c.user()), a);
        return Reply.success(new JSONArray()).message("Ownership removed.");
    }

    /**
     * {api_token} → Data [{property_unit_id, occupant_id (the tenant's user id), occupant_unit_id,
     * tenant_property_id (the owner's record), unit_tenant {name, photo, email}}]: the tenants of
     * every unit the user owns.
     */
    static Reply myTenant(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject own : c.store.assignments(c.user())) {
            if (!"owner".equalsIgnoreCase(own.optString("occupant_role"))) {
                continue;
            }
            String unitId = own.optString("property_unit_id");
            JSONArray users = c.store.table("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.optJSONObject(i);
                JSONObject a = user == null ? null : c.store.assignment(user, unitId);
                if (a == null || !"tenant".equalsIgnoreCase(a.optString("occupant_role"))) {
                    continue;
                }
                JSONObject row = new JSONObject();
                Store.put(row, "property_unit_id", unitId);
                Store.put(row, "occupant_id", user.optString("id"));
                Store.put(row, "occupant_unit_id", a.optString("occupant_unit_id"));
                Store.put(row, "tenant_property_id", own.optString("tenant_property_id"));
                JSONObject tenant = new JSONObject();
                Store.put(tenant, "name", user.optString("name"));
                Store.put(tenant, "photo", user.optString("photo"));
                Store.put(tenant, "email", user.optString("email"));
                Store.put(row, "unit_tenant", tenant);
                out.put(row);
            }
        }
        return Reply.success(out);
    }

    /**
     * {tenant_property_id (the owner's record), occupant_email} → the user with that e-mail
     * becomes a tenant of the unit; an e-mail without an account gets an invited account (it
     * cannot log in until it sets a password).
     */
    static Reply addMyTenant(Call c) {
        JSONObject own = ownership(c, c.required("tenant_property_id", "The tenant property id field is required."));
        if (own == null) {
            return Reply.failed("Only the owner of the unit can add a tenant.");
        }
        String email = c.required("occupant_email", "The occupant email field is required.");
        if (!AuthHandlers.EMAIL.matcher(email).matches()) {
            return Reply.failed("The occupant email must be a valid email address.");
        }
        String unitId = own.optString("property_unit_id");
        JSONObject user = c.store.findUserByEmail(email);
        if (user != null && c.store.assignment(user, unitId) != null) {
            return Reply.failed("This user is already registered to the unit.");
        }
        if (user == null) {
            user = new JSONObject();
            Store.put(user, "id", c.store.nextId("users", "id"));
            Store.put(user, "name", email);
            Store.put(user, "full_name", email);
            Store.put(user, "email", email);
            Store.put(user, "password", "");
            Store.put(user, "photo", "");
            Store.put(user, "role", "user");
            Store.put(user, "api_type", "user_api");
            Store.put(user, "status", "invited");
            Store.put(user, "usergroups", new JSONArray());
            Store.put(user, "units", new JSONArray());
            c.store.insert("users", user);
        }
        JSONObject a = new JSONObject();
        Store.put(a, "property_unit_id", unitId);
        Store.put(a, "occupant_role", "tenant");
        Store.put(a, "occupant_unit_id", nextAssignmentId("occupant_unit_id", c.store));
        userUnits(user).put(a);
        return Reply.success(new JSONArray()).message("Tenant added.");
    }

    /** {tenant_property_id (the owner's record), occupant_id} → that tenant leaves the unit. */
    static Reply deleteMyTenant(Call c) {
        JSONObject own = ownership(c, c.required("tenant_property_id", "The tenant property id field is required."));
        JSONObject user = c.store.user(c.str("occupant_id"));
        JSONObject a = own == null || user == null ? null : c.store.assignment(user, own.optString("property_unit_id"));
        if (a == null || !"tenant".equalsIgnoreCase(a.optString("occupant_role"))) {
            return Reply.failed("This tenant is not registered to your unit.");
        }
        remove(userUnits(user), a);
        return Reply.success(new JSONArray()).message("Tenant deleted.");
    }

    /** The caller's ownership record with that tenant_property_id, or null. */
    private static JSONObject ownership(Call c, String tenantPropertyId) {
        for (JSONObject a : c.store.assignments(c.user())) {
            if (tenantPropertyId.equals(a.optString("tenant_property_id"))
                    && "owner".equalsIgnoreCase(a.optString("occupant_role"))) {
                return a;
            }
        }
        return null;
    }

    private static JSONArray userUnits(JSONObject user) {
        JSONArray units = user.optJSONArray("units");
        if (units == null) {
            units = new JSONArray();
            Store.put(user, "units", units);
        }
        return units;
    }

    private static void remove(JSONArray list, JSONObject item) {
        for (int i = 0; i < list.length(); i++) {
            if (list.opt(i) == item) {
                list.remove(i);
                return;
            }
        }
    }

    /** One more than the largest id of that field over every user's unit assignments. */
    private static String nextAssignmentId(String field, Store s) {
        long max = 0;
        JSONArray users = s.table("users");
        for (int i = 0; i < users.length(); i++) {
            for (JSONObject a : s.assignments(users.optJSONObject(i))) {
                try {
                    max = Math.max(max, Long.parseLong(a.optString(field, "0")));
                } catch (NumberFormatException ignored) {
                    // non-numeric ids do not take part
                }
            }
        }
        return String.valueOf(max + 1);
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
