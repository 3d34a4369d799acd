/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Cases and their defect items: the defect picklist (table defect_picklists),
 * creating a draft case, adding / editing / deleting its defects (photos kept as uploads and
 * served back by URL), submitting it, the case lists (whole and paged), deleting drafts, the
 * case messages (table case_trails) and the owner's acceptance (table case_acceptances).
 * State: tables cases and case_defects. Residents reach the cases of their units; staff those
 * of the units of their user groups' properties.
 * Callers: Fragment/CasaFragment, Case/CaseDetailActivity, Case/CaseViewActivity,
 * Case/CaseApprovalActivity, VacantPossession/VP_CreateDefecsActivity and the VP staff screens.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class CaseHandlers {

    /** Defect items a case may hold (the app stops at the same number). */
    static final int MAX_DEFECTS = 20;

    private CaseHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("DEFECT_SELECTION_PICKLIST", true, CaseHandlers::defectSelectionPicklist);
        r.add("REQUEST_CASE", true, CaseHandlers::requestCase);
        r.add("ADD_DEFECT_ITEM", true, CaseHandlers::addDefectItem);
        r.add("SUBNIT_CASE", true, CaseHandlers::subnitCase);
    }

    /**
     * {api_token} → Data [{property_id, property_unit_layout_id, defect_selection_picklist:
     * {area: [{id, code_name, name, type ("defect"|"complain"), locations: [{id, code_name, name,
     * defects: [{id, code_name, name}]}]}]}}]: the picklists of the layouts of the user's units
     * (staff: of every layout of their properties).
     */
    static Reply defectSelectionPicklist(Call c) {
        List<String> wanted = new ArrayList<>();
        if (c.store.isStaff(c.user())) {
            for (String pid : c.store.propertyIds(c.user())) {
                for (JSONObject u : c.store.findAll("units", "property_id", pid)) {
                    wanted.add(pid + "/" + u.optString("property_unit_layout_id"));
                }
            }
        } else {
            for (JSONObject a : c.store.assignments(c.user())) {
                JSONObject u = c.store.unit(a.optString("property_unit_id"));
                if (u != null) {
                    wanted.add(u.optString("property_id") + "/" + u.optString("property_unit_layout_id"));
                }
            }
        }
        JSONArray out = new JSONArray();
        JSONArray lists = c.store.table("defect_picklists");
        for (int i = 0; i < lists.length(); i++) {
            JSONObject p = lists.optJSONObject(i);
            if (p != null && wanted.contains(p.optString("property_id") + "/" + p.optString("property_unit_layout_id"))) {
                out.put(Store.copy(p));
            }
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_id, property_unit_id, category (a LOOKUP case_categories category),
     * subject, case_unique (the app's draft key; a draft with the same key is answered again),
     * owner_id (staff: the unit's owner the case is raised for)} → a draft case;
     * Data {case_id, case_number}.
     */
    static Reply requestCase(Call c) {
        JSONObject unit = unitFor(c, c.required("property_unit_id", "The property unit id field is required."));
        String category = c.required("category", "The category field is required.");
        if (!knownCategory(c.store, category)) {
            return Reply.failed("The selected category is invalid.");
        }
        boolean staff = c.store.isStaff(c.user());
        String subject = c.str("subject").trim();
        if (subject.isEmpty() && !staff) {
            return Reply.failed("The subject field is required.");
        }
        String unitId = unit.optString("property_unit_id");
        String unique = c.str("case_unique").trim();
        if (!unique.isEmpty()) {
            for (JSONObject old : c.store.findAll("cases", "case_unique", unique)) {
                if (unitId.equals(old.optString("property_unit_id")) && "draft".equals(old.optString("status"))) {
                    Store.put(old, "subject", subject);
                    Store.put(old, "category", category);
                    return caseIdReply(old);
                }
            }
        }
        String ownerId = c.user().optString("id");
        if (staff) {
            ownerId = c.str("owner_id").trim();
            if (ownerId.isEmpty() || c.store.user(ownerId) == null) {
                ownerId = unitOwner(c.store, unitId);
            }
        }
        JSONObject row = new JSONObject();
        String id = c.store.nextId("cases", "id");
        Store.put(row, "id", id);
        Store.put(row, "case_number", String.format("CS%05d", Integer.parseInt(id)));
        Store.put(row, "property_id", unit.optString("property_id"));
        Store.put(row, "property_unit_id", unitId);
        Store.put(row, "user_id", ownerId);
        Store.put(row, "creator_id", c.user().optString("id"));
        Store.put(row, "category", category);
        Store.put(row, "subject", subject);
        Store.put(row, "case_unique", unique);
        Store.put(row, "status", "draft");
        Store.put(row, "created_at", Store.now());
        Store.put(row, "reported_at", "");
        c.store.insert("cases", row);
        return caseIdReply(row);
    }

    /**
     * {api_token, property_id, property_unit_id, case_id, defect_type [{category "area", id,
     * code_name, name}, {category "location", ...}, {category "defect", ...}], remark,
     * defect_unique (the app's item key; the item with the same key is replaced)} + photo parts
     * "attachments" / "attachments[0]" / "attachments[1]" → a defect item of a draft case;
     * Data {defect_item_id}.
     */
    static Reply addDefectItem(Call c) {
        JSONObject kase = draftCase(c);
        JSONArray type = defectType(c, c.store.find("units", "property_unit_id", kase.optString("property_unit_id")));
        String unique = c.str("defect_unique").trim();
        JSONObject row = null;
        if (!unique.isEmpty()) {
            for (JSONObject d : c.store.findAll("case_defects", "case_id", kase.optString("id"))) {
                if (unique.equals(d.optString("defect_unique"))) {
                    row = d;
                }
            }
        }
        if (row == null) {
            if (c.store.findAll("case_defects", "case_id", kase.optString("id")).size() >= MAX_DEFECTS) {
                return Reply.failed("Defect can not exceed " + MAX_DEFECTS);
            }
            row = new JSONObject();
            Store.put(row, "id", c.store.nextId("case_defects", "id"));
            Store.put(row, "case_id", kase.optString("id"));
            Store.put(row, "status", "draft");
            Store.put(row, "developer_remark", "");
            Store.put(row, "last_trail_status", "");
            Store.put(row, "defect_unique", unique);
            Store.put(row, "creator_id", c.user().optString("id"));
            Store.put(row, "created_at", Store.now());
            c.store.insert("case_defects", row);
        }
        Store.put(row, "defect_type", type);
        Store.put(row, "remark", c.str("remark").trim());
        Store.put(row, "attachments", photos(c, new JSONArray()));
        JSONObject data = new JSONObject();
        Store.put(data, "defect_item_id", row.optString("id"));
        return Reply.success(data);
    }

    /**
     * {api_token, case_id} → the draft case (with at least one defect item) is opened: status
     * "open", reported_at now, its items "new".
     */
    static Reply subnitCase(Call c) {
        JSONObject kase = draftCase(c);
        List<JSONObject> defects = c.store.findAll("case_defects", "case_id", kase.optString("id"));
        if (defects.isEmpty()) {
            return Reply.failed("No defects added.\nPlease add defect(s) in order to submit a case.");
        }
        Store.put(kase, "status", "open");
        Store.put(kase, "reported_at", Store.now());
        for (JSONObject d : defects) {
            Store.put(d, "status", "new");
        }
        JSONObject data = new JSONObject();
        Store.put(data, "case_id", kase.optString("id"));
        return Reply.success(data).message("Case " + kase.optString("case_number") + " has been submitted.");
    }

    // ------------------------------------------------------------------ helpers

    private static Reply caseIdReply(JSONObject kase) {
        JSONObject data = new JSONObject();
        Store.put(data, "case_id", kase.optString("id"));
        Store.put(data, "case_number", kase.optString("case_number"));
        return Reply.success(data);
    }

    /** True when the user may reach the unit: one of their units, or (staff) of their property. */
    static boolean canReach(Store s, JSONObject user, JSONObject unit) {
        if (unit == null) {
            return false;
        }
        if (s.isStaff(user)) {
            return s.propertyIds(user).contains(unit.optString("property_id"));
        }
        return s.assignment(user, unit.optString("property_unit_id")) != null;
    }

    /** The unit of the call, failing when unknown or out of the user's reach. */
    private static JSONObject unitFor(Call c, String unitId) {
        JSONObject unit = c.store.unit(unitId);
        if (!canReach(c.store, c.user(), unit)) {
            throw new Reply.Failure("The selected property unit is invalid.");
        }
        return unit;
    }

    /** The case named by case_id, failing when unknown or out of the user's reach. */
    static JSONObject caseFor(Call c) {
        String id = c.required("case_id", "The case id field is required.");
        JSONObject kase = c.store.find("cases", "id", id);
        if (kase == null || !canReach(c.store, c.user(), c.store.unit(kase.optString("property_unit_id")))) {
            throw new Reply.Failure("The selected case is invalid.");
        }
        return kase;
    }

    /** caseFor, also failing when the case is no longer a draft. */
    private static JSONObject draftCase(Call c) {
        JSONObject kase = caseFor(c);
        if (!"draft".equals(kase.optString("status"))) {
            throw new Reply.Failure("The case has already been submitted.");
        }
        return kase;
    }

    private static boolean knownCategory(Store s, String category) {
        JSONArray cats = s.object("lookup").optJSONArray("case_categories");
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONObject cat = cats.optJSONObject(i);
            if (cat != null && category.equals(cat.optString("category"))) {
                return true;
            }
        }
        return false;
    }

    /** The id of the unit's owner (first owner assignment), or "" when none. */
    static String unitOwner(Store s, String unitId) {
        JSONArray users = s.table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.optJSONObject(i);
            JSONObject a = u == null ? null : s.assignment(u, unitId);
            if (a != null && "owner".equalsIgnoreCase(a.optString("occupant_role"))) {
                return u.optString("id");
            }
        }
        return "";
    }

    /**
     * defect_type as three picks (area, location, defect) that are in the picklist of the unit's
     * property and layout, the location under the area and the defect under the location.
     */
    private static JSONArray defectType(Call c, JSONObject unit) {
        JSONArray type = c.data.optJSONArray("defect_type");
        if (type == null) {
            try {
                type = new JSONArray(c.str("defect_type"));
            } catch (org.json.JSONException e) {
                type = null;
            }
        }
        if (type == null || type.length() < 3) {
            throw new Reply.Failure("The defect type field is required.");
        }
        JSONArray level = null;
        JSONArray lists = c.store.table("defect_picklists");
        for (int i = 0; unit != null && i < lists.length(); i++) {
            JSONObject p = lists.optJSONObject(i);
            if (p != null && unit.optString("property_id").equals(p.optString("property_id"))
                    && unit.optString("property_unit_layout_id").equals(p.optString("property_unit_layout_id"))) {
                level = p.optJSONObject("defect_selection_picklist").optJSONArray("area");
            }
        }
        String[] names = {"area", "location", "defect"};
        String[] below = {"locations", "defects", null};
        JSONArray out = new JSONArray();
        for (int k = 0; k < 3; k++) {
            JSONObject pick = type.optJSONObject(k);
            JSONObject match = null;
            for (int i = 0; pick != null && level != null && i < level.length(); i++) {
                JSONObject item = level.optJSONObject(i);
                if (item != null && item.optString("id").equals(pick.optString("id"))) {
                    match = item;
                }
            }
            if (match == null) {
                throw new Reply.Failure("The selected " + names[k] + " is invalid.");
            }
            JSONObject o = new JSONObject();
            Store.put(o, "category", names[k]);
            Store.put(o, "id", match.optString("id"));
            Store.put(o, "code_name", match.optString("code_name"));
            Store.put(o, "name", match.optString("name"));
            out.put(o);
            level = below[k] == null ? null : match.optJSONArray(below[k]);
        }
        return out;
    }

    /**
     * The photo parts of the call ("attachments", "attachments[0]", "attachments[1]"), each kept
     * as an upload: their URLs by slot, keeping the slots of kept that no part replaces.
     */
    static JSONArray photos(Call c, JSONArray kept) {
        JSONArray out = Store.copy(kept);
        String[][] slots = {{"attachments", "attachments[0]"}, {"attachments[1]"}};
        for (int slot = 0; slot < slots.length; slot++) {
            for (String name : slots[slot]) {
                Multipart.Part part = c.file(name);
                if (part != null && part.bytes.length > 0) {
                    try {
                        out.put(slot, c.store.saveUpload(part).optString("url"));
                    } catch (org.json.JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        for (int i = out.length() - 1; i >= 0; i--) {
            if (out.isNull(i)) {
                out.remove(i);
            }
        }
        return out;
    }
}
