/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The occupants an owner registers for a unit (eResident, table occupant_units)
 * and the community event albums with their photos (table event_albums; the photos are
 * placeholder images under stubs/backend/files/images).
 * Callers: eResident/eResidentActivity, eResidentContentActivity, eResidentUpdateContentActivity,
 * EventAlbum/eventlbumActivity, eventalbumContentActivity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ResidentHandlers {

    private static final String[] OCCUPANT_FIELDS = {"relationship", "salutation", "full_name", "id_no_type",
            "id_no_value", "contact_type_1", "contact_value_1", "contact_type_2", "contact_value_2"};

    private ResidentHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("MY_ERESIDENT", true, ResidentHandlers::myEresident);
        r.add("ADD_ERESIDENT", true, ResidentHandlers::addEresident);
        r.add("UPDATE_ERESIDENT", true, ResidentHandlers::updateEresident);
        r.add("REMOVE_ERESIDENT", true, ResidentHandlers::removeEresident);
        r.add("EVENT_ALBUM", true, ResidentHandlers::eventAlbum);
        r.add("EVENTALBUM_PAGE", true, ResidentHandlers::eventAlbumPage);
        r.add("EVENTALBUM_SINGLE", true, ResidentHandlers::eventAlbumSingle);
    }

    // ------------------------------------------------------------------ eResident

    /**
     * {api_token} → Data {occupant_units: [{occupant_unit_id, tenant_property_id, property_id,
     * property_unit_id, role, status ("pending"|"enabled"|"disabled"), email_input,
     * email_err_code, full_name, salutation, relationship, id_no_type, id_no_value,
     * contact_type_1/2, contact_value_1/2, tenancy_start_date, tenancy_end_date
     * ("yyyy-MM-dd HH:mm:ss" or "")}]}: the occupants of every unit of the user.
     */
    static Reply myEresident(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.assignments(c.user())) {
            for (JSONObject o : c.store.findAll("occupant_units", "property_unit_id", a.optString("property_unit_id"))) {
                out.put(Store.copy(o));
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "occupant_units", out);
        return Reply.success(data);
    }

    /**
     * {api_token, tenant_property_id (the owner's record of the unit), occupant_email, role
     * (occupant_unit_roles value), buyer_info_id (joint buyer id for joint/rto, or ""),
     * full_name, relationship, salutation, id_no_type, id_no_value, contact_type_1/2,
     * contact_value_1/2, tenancy_start_date, tenancy_end_date ("yyyy-MM-dd" or ""), imei} →
     * a new occupant of the unit with status "pending"; Data {the occupant}.
     */
    static Reply addEresident(Call c) {
        JSONObject owner = ownerAssignment(c);
        String unitId = owner.optString("property_unit_id");
        String email = c.required("occupant_email", "The occupant email field is required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.failed("The occupant email must be a valid email address.");
        }
        for (JSONObject o : c.store.findAll("occupant_units", "property_unit_id", unitId)) {
            if (email.equalsIgnoreCase(o.optString("email_input"))) {
                return Reply.failed("This e-mail is already registered to an occupant of this unit.");
            }
        }
        String role = checkRole(c);
        String buyerId = c.str("buyer_info_id").trim();
        if (!buyerId.isEmpty() && jointBuyer(c.store.unit(unitId), buyerId) == null) {
            return Reply.failed("The selected joint buyer is invalid.");
        }
        JSONObject row = new JSONObject();
        Store.put(row, "occupant_unit_id", c.store.nextId("occupant_units", "occupant_unit_id"));
        Store.put(row, "tenant_property_id", owner.optString("tenant_property_id"));
        Store.put(row, "property_id", c.store.unit(unitId).optString("property_id"));
        Store.put(row, "property_unit_id", unitId);
        Store.put(row, "role", role);
        Store.put(row, "status", "pending");
        Store.put(row, "email_input", email);
        Store.put(row, "email_err_code", "");
        Store.put(row, "buyer_info_id", buyerId);
        fill(c, row, role);
        Store.put(row, "created_at", Store.now());
        c.store.insert("occupant_units", row);
        return Reply.success(Store.copy(row)).message("eResident is created.");
    }

    /**
     * {api_token, tenant_property_id, occupant_unit_id, occupant_email, role, status
     * ("enabled"|"disabled"|"pending"), the same person fields as the add} → the occupant
     * changed (the e-mail stays as registered); Data {the occupant}.
     */
    static Reply updateEresident(Call c) {
        JSONObject row = occupant(c, ownerAssignment(c));
        String role = checkRole(c);
        String status = c.str("status").trim().toLowerCase();
        if (!status.equals("enabled") && !status.equals("disabled") && !status.equals("pending")) {
            return Reply.failed("The selected status is invalid.");
        }
        Store.put(row, "role", role);
        Store.put(row, "status", status);
        fill(c, row, role);
        Store.put(row, "updated_at", Store.now());
        return Reply.success(Store.copy(row)).message("eResident is updated.");
    }

    /** {api_token, tenant_property_id, occupant_unit_id} → the occupant removed; Data {occupant_unit_id}. */
    static Reply removeEresident(Call c) {
        JSONObject row = occupant(c, ownerAssignment(c));
        JSONArray table = c.store.table("occupant_units");
        for (int i = 0; i < table.length(); i++) {
            if (table.optJSONObject(i) == row) {
                table.remove(i);
                break;
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "occupant_unit_id", row.optString("occupant_unit_id"));
        return Reply.success(data).message("eResident is removed.");
    }

    /** The user's ownership record named by tenant_property_id; only owners manage occupants. */
    private static JSONObject ownerAssignment(Call c) {
        String id = c.str("tenant_property_id").trim();
        for (JSONObject a : c.store.assignments(c.user())) {
            if (!id.isEmpty() && id.equals(a.optString("tenant_property_id"))
                    && "owner".equalsIgnoreCase(a.optString("occupant_role"))) {
                return a;
            }
        }
        throw new Reply.Failure("Only the owner of the unit can manage its eResidents.");
    }

    private static JSONObject occupant(Call c, JSONObject owner) {
        JSONObject row = c.store.find("occupant_units", "occupant_unit_id", c.str("occupant_unit_id").trim());
        if (row == null || !owner.optString("property_unit_id").equals(row.optString("property_unit_id"))) {
            throw new Reply.Failure("eResident not found.");
        }
        return row;
    }

    private static String checkRole(Call c) {
        String role = c.str("role").trim();
        JSONArray roles = c.store.object("lookup").optJSONArray("occupant_unit_roles");
        for (int i = 0; roles != null && i < roles.length(); i++) {
            if (roles.optJSONObject(i).optString("value").equals(role)) {
                return role;
            }
        }
        throw new Reply.Failure("The selected role is invalid.");
    }

    /** Copies the person fields and the tenancy period (tenants only, end after start) into row. */
    private static void fill(Call c, JSONObject row, String role) {
        String name = c.required("full_name", "The full name field is required.");
        for (String f : OCCUPANT_FIELDS) {
            Store.put(row, f, c.str(f).trim());
        }
        Store.put(row, "full_name", name);
        if ("nric".equalsIgnoreCase(c.str("id_no_type").trim())
                && !c.str("id_no_value").trim().matches("\\d{6}-\\d{2}-\\d{4}")) {
            throw new Reply.Failure("The ID No format is invalid.");
        }
        String start = c.str("tenancy_start_date").trim();
        String end = c.str("tenancy_end_date").trim();
        boolean tenant = "tenant".equals(role);
        if (tenant && !start.isEmpty() && !end.isEmpty() && end.compareTo(start) <= 0) {
            throw new Reply.Failure("The tenancy end date must be a date after the tenancy start date.");
        }
        Store.put(row, "tenancy_start_date", tenant && !start.isEmpty() ? start + " 00:00:00" : "");
        Store.put(row, "tenancy_end_date", tenant && !end.isEmpty() ? end + " 00:00:00" : "");
    }

    private static JSONObject jointBuyer(JSONObject unit, String id) {
        JSONObject info = unit == null ? null : unit.optJSONObject("buyers_info");
        JSONArray buyers = info == null ? null : info.optJSONArray("joint_buyers");
        for (int i = 0; buyers != null && i < buyers.length(); i++) {
            if (id.equals(buyers.optJSONObject(i).optString("id"))) {
                return buyers.optJSONObject(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ event albums

    /**
     * {api_token} → Data {event_albums: [{id, name, description, event_datetime ("yyyy-MM-dd
     * hh:mm:ss"), by_type ("client"|"property"), by_type_id, for_type ("all"|"selected"|
     * "excepted"), for_property_ids ([ids]), event_images: [{id, file_path, description,
     * isThumbnail ("1"|"0")}]}]}: the albums of the user's properties and their clients,
     * newest first; the app narrows them to the current property.
     */
    static Reply eventAlbum(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject album : albums(c.store)) {
            for (String pid : c.store.propertyIds(c.user())) {
                if (shownFor(c.store, album, pid)) {
                    out.put(Store.copy(album));
                    break;
                }
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "event_albums", out);
        return Reply.success(data);
    }

    /**
     * {api_token, property_id, limit, from_id ("0" = first page, else the last id shown)} →
     * Data {event_albums: [...]}: the next limit albums shown for that property (id descending,
     * ids below from_id); [] after the last page.
     */
    static Reply eventAlbumPage(Call c) {
        String pid = c.str("property_id").trim();
        if (!c.store.propertyIds(c.user()).contains(pid)) {
            return Reply.failed("Property not found.");
        }
        long from = c.integer("from_id", 0);
        int limit = Math.max(1, c.integer("limit", 10));
        JSONArray out = new JSONArray();
        for (JSONObject album : albums(c.store)) {
            if (out.length() < limit && shownFor(c.store, album, pid)
                    && (from <= 0 || Long.parseLong(album.optString("id")) < from)) {
                out.put(Store.copy(album));
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "event_albums", out);
        return Reply.success(data);
    }

    /** {api_token, id} → Data {event_albums: {the album}} when shown for one of the user's properties. */
    static Reply eventAlbumSingle(Call c) {
        JSONObject album = c.store.find("event_albums", "id", c.str("id").trim());
        for (String pid : c.store.propertyIds(c.user())) {
            if (album != null && shownFor(c.store, album, pid)) {
                JSONObject data = new JSONObject();
                Store.put(data, "event_albums", Store.copy(album));
                return Reply.success(data);
            }
        }
        return Reply.failed("Event album not found.");
    }

    /** All albums, id descending. */
    private static List<JSONObject> albums(Store s) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray table = s.table("event_albums");
        for (int i = 0; i < table.length(); i++) {
            list.add(table.optJSONObject(i));
        }
        list.sort((a, b) -> Long.compare(Long.parseLong(b.optString("id")), Long.parseLong(a.optString("id"))));
        return list;
    }

    /** A property album of pid, or a client album of pid's client whose for_type admits pid. */
    private static boolean shownFor(Store s, JSONObject album, String pid) {
        if ("property".equals(album.optString("by_type"))) {
            return pid.equals(album.optString("by_type_id"));
        }
        JSONObject property = s.property(pid);
        if (!"client".equals(album.optString("by_type")) || property == null
                || !property.optString("client_id").equals(album.optString("by_type_id"))) {
            return false;
        }
        JSONArray ids = album.optJSONArray("for_property_ids");
        boolean listed = false;
        for (int i = 0; ids != null && i < ids.length(); i++) {
            listed |= pid.equals(ids.optString(i));
        }
        String forType = album.optString("for_type");
        return "selected".equals(forType) ? listed : !"excepted".equals(forType) || !listed;
    }
}
