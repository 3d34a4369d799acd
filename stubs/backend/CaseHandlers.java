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
import java.util.Arrays;
import java.util.List;

final class CaseHandlers {

    /** Defect items a case may hold (the app stops at the same number). */
    static final int MAX_DEFECTS = 20;
    /** The statuses of the Pending tab, and of the Closed tab. */
    static final List<String> PENDING = Arrays.asList("open", "in_progress", "pending_owner_acceptance", "rejected_by_owner");
    static final List<String> CLOSED = Arrays.asList("closed");

    private CaseHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("DEFECT_SELECTION_PICKLIST", true, CaseHandlers::defectSelectionPicklist);
        r.add("REQUEST_CASE", true, CaseHandlers::requestCase);
        r.add("ADD_DEFECT_ITEM", true, CaseHandlers::addDefectItem);
        r.add("SUBNIT_CASE", true, CaseHandlers::subnitCase);
        r.add("EDIT_DEFECT_ITEM", true, CaseHandlers::editDefectItem);
        r.add("DELETE_DEFECT_ITEM", true, CaseHandlers::deleteDefectItem);
        r.add("DELETE_CASES", true, CaseHandlers::deleteCases);
        r.add("MY_CASES", true, CaseHandlers::myCases);
        r.add("MY_CASES_PAGE", true, c -> casesPage(c, null));
        r.add("MY_CASES_PAGE_PENDING", true, c -> casesPage(c, PENDING));
        r.add("MY_CASES_PAGE_COMPLETED", true, c -> casesPage(c, CLOSED));
        r.add("MY_CASES_SINGLE", true, CaseHandlers::myCasesSingle);
        r.add("MY_CASE_TRAIL", true, CaseHandlers::myCaseTrail);
        r.add("SUBMIT_CASE_TRAIL_MESSAGE", true, CaseHandlers::submitCaseTrailMessage);
        r.add("MY_CASE_ACCEPTANCE_TRANSACTION", true, CaseHandlers::myCaseAcceptanceTransaction);
        r.add("MY_CASE_APPROVAL", true, CaseHandlers::myCaseApproval);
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
        addTrail(c, kase, "both", "action", "submit_case", "", new JSONArray());
        JSONObject data = new JSONObject();
        Store.put(data, "case_id", kase.optString("id"));
        return Reply.success(data).message("Case " + kase.optString("case_number") + " has been submitted.");
    }


    /**
     * {api_token, property_id, property_unit_id, case_id, defect_item_id, defect_type, remark} +
     * photo parts "attachments[0]" / "attachments[1]" (the photos the item now shows; none =
     * no photos) → the item of a draft case is changed.
     */
    static Reply editDefectItem(Call c) {
        JSONObject kase = draftCase(c);
        JSONObject row = defectOf(c, kase);
        Store.put(row, "defect_type", defectType(c, c.store.unit(kase.optString("property_unit_id"))));
        Store.put(row, "remark", c.str("remark").trim());
        Store.put(row, "attachments", photos(c, new JSONArray()));
        JSONObject data = new JSONObject();
        Store.put(data, "defect_item_id", row.optString("id"));
        return Reply.success(data);
    }

    /** {api_token, case_id, defect_item_id} → the item is removed from the draft case. */
    static Reply deleteDefectItem(Call c) {
        JSONObject kase = draftCase(c);
        remove(c.store, "case_defects", defectOf(c, kase));
        return Reply.success(new JSONArray()).message("Defect item has been deleted.");
    }

    /** {api_token, case_id} → a draft case (the user's own) and its items are removed. */
    static Reply deleteCases(Call c) {
        JSONObject kase = caseFor(c);
        if (!"draft".equals(kase.optString("status"))) {
            return Reply.failed("Submitted cases cannot be delete.");
        }
        if (!kase.optString("creator_id").equals(c.user().optString("id"))) {
            return Reply.failed("Only the creator can delete this case.");
        }
        for (JSONObject d : c.store.findAll("case_defects", "case_id", kase.optString("id"))) {
            remove(c.store, "case_defects", d);
        }
        remove(c.store, "cases", kase);
        return Reply.success(new JSONArray()).message("Case has been deleted.");
    }

    /**
     * {api_token} → Data [{property_id, cases: [case]}] per property the user reaches, each case
     * as caseView (newest first; drafts only for their creator).
     */
    static Reply myCases(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray cases = new JSONArray();
            for (JSONObject kase : visibleCases(c, pid, null)) {
                cases.put(caseView(c.store, kase));
            }
            JSONObject entry = new JSONObject();
            Store.put(entry, "property_id", pid);
            Store.put(entry, "cases", cases);
            out.put(entry);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, limit, from_id ("0" = first page, else the id of the last case already
     * shown), property_unit_id} → Data [{total_cases, cases: [case]}]: the unit's cases newest
     * first (statuses: all, or the tab's), the page after from_id.
     */
    static Reply casesPage(Call c, List<String> statuses) {
        JSONObject unit = unitFor(c, c.required("property_unit_id", "The property unit id field is required."));
        int limit = Math.max(1, c.integer("limit", 10));
        long from = c.integer("from_id", 0);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject kase : visibleCases(c, unit.optString("property_id"), unit.optString("property_unit_id"))) {
            if (statuses == null || statuses.contains(kase.optString("status"))) {
                all.add(kase);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject kase : all) {
            if (page.length() < limit && (from <= 0 || idOf(kase) < from)) {
                page.put(caseView(c.store, kase));
            }
        }
        JSONObject entry = new JSONObject();
        Store.put(entry, "total_cases", String.valueOf(all.size()));
        Store.put(entry, "cases", page);
        return Reply.success(new JSONArray().put(entry));
    }

    /** {api_token, id} → Data [case] (see caseView). */
    static Reply myCasesSingle(Call c) {
        JSONObject kase = c.store.find("cases", "id", c.required("id", "The id field is required."));
        if (kase == null || !canReach(c.store, c.user(), c.store.unit(kase.optString("property_unit_id")))) {
            return Reply.failed("The selected case is invalid.");
        }
        return Reply.success(new JSONArray().put(caseView(c.store, kase)));
    }

    /**
     * {api_token} → Data [{property_id, cases: [{case_id, case_trails: [trail]}]}]: the
     * messages and actions of the cases the user reaches, oldest first; residents do not get
     * the internal ones.
     */
    static Reply myCaseTrail(Call c) {
        boolean staff = c.store.isStaff(c.user());
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray cases = new JSONArray();
            for (JSONObject kase : visibleCases(c, pid, null)) {
                JSONArray trails = new JSONArray();
                for (JSONObject t : c.store.findAll("case_trails", "case_id", kase.optString("id"))) {
                    if (staff || !"internal".equals(t.optString("communication_category"))) {
                        trails.put(Store.copy(t));
                    }
                }
                JSONObject entry = new JSONObject();
                Store.put(entry, "case_id", kase.optString("id"));
                Store.put(entry, "case_trails", trails);
                cases.put(entry);
            }
            JSONObject entry = new JSONObject();
            Store.put(entry, "property_id", pid);
            Store.put(entry, "cases", cases);
            out.put(entry);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_id, property_unit_id, case_id, communication_category ("external" |
     * "internal", staff only), message} + optional image part "attachments[0]" → a message in
     * the case's trail; Data: the trail entry.
     */
    static Reply submitCaseTrailMessage(Call c) {
        JSONObject kase = caseFor(c);
        String category = c.str("communication_category").trim();
        if (!"external".equals(category) && !"internal".equals(category)) {
            return Reply.failed("The selected communication category is invalid.");
        }
        if ("internal".equals(category) && !c.store.isStaff(c.user())) {
            return Reply.failed("Only staff can post internal messages.");
        }
        JSONArray files = photos(c, new JSONArray());
        String message = c.str("message").trim();
        if (message.isEmpty() && files.length() == 0) {
            return Reply.failed("The message field is required.");
        }
        return Reply.success(addTrail(c, kase, category, "message", "", message, files));
    }

    /**
     * {api_token} → Data [{property_id, property_name, cases: [{case_id,
     * case_acceptance_transactions: [transaction]}]}] for the cases the user reaches, newest
     * transaction first.
     */
    static Reply myCaseAcceptanceTransaction(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray cases = new JSONArray();
            for (JSONObject kase : visibleCases(c, pid, null)) {
                List<JSONObject> rows = c.store.findAll("case_acceptances", "case_id", kase.optString("id"));
                JSONArray list = new JSONArray();
                for (int i = rows.size() - 1; i >= 0; i--) {
                    list.put(Store.copy(rows.get(i)));
                }
                JSONObject entry = new JSONObject();
                Store.put(entry, "case_id", kase.optString("id"));
                Store.put(entry, "case_acceptance_transactions", list);
                cases.put(entry);
            }
            JSONObject property = c.store.property(pid);
            JSONObject entry = new JSONObject();
            Store.put(entry, "property_id", pid);
            Store.put(entry, "property_name", property == null ? "" : property.optString("name"));
            Store.put(entry, "cases", cases);
            out.put(entry);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_id, property_unit_id, case_id, case_acceptance_status ("accept" |
     * "reject"), defect_acceptance_details [{defect_id, defect_acceptance_status, defect_remark}],
     * signature_user_name, signature_user_datetime, signature_staff_name,
     * signature_staff_datetime, case_remark} + image parts "signature_user_image" (needed to
     * accept) and "signature_staff_image" → the owner's answer to a case pending acceptance:
     * every defect answered, a remark for each rejected one; the case becomes "closed"
     * (accepted) or "rejected_by_owner", and a transaction is recorded; Data: the transaction.
     */
    static Reply myCaseApproval(Call c) {
        JSONObject kase = caseFor(c);
        if (!"pending_owner_acceptance".equals(kase.optString("status"))) {
            return Reply.failed("The case is not pending owner acceptance.");
        }
        JSONObject assignment = c.store.assignment(c.user(), kase.optString("property_unit_id"));
        String role = assignment == null ? "" : assignment.optString("occupant_role");
        if (!kase.optString("user_id").equals(c.user().optString("id")) && !"owner".equals(role) && !"joint".equals(role)) {
            return Reply.failed("Only the owner can accept or reject this case.");
        }
        String status = c.str("case_acceptance_status").trim();
        if (!"accept".equals(status) && !"reject".equals(status)) {
            return Reply.failed("The selected case acceptance status is invalid.");
        }
        JSONArray details = c.data.optJSONArray("defect_acceptance_details");
        if (details == null) {
            try {
                details = new JSONArray(c.str("defect_acceptance_details"));
            } catch (org.json.JSONException e) {
                details = new JSONArray();
            }
        }
        List<JSONObject> defects = c.store.findAll("case_defects", "case_id", kase.optString("id"));
        JSONArray contents = new JSONArray();
        boolean anyReject = false;
        for (JSONObject d : defects) {
            JSONObject answer = null;
            for (int i = 0; i < details.length(); i++) {
                JSONObject a = details.optJSONObject(i);
                if (a != null && d.optString("id").equals(a.optString("defect_id"))) {
                    answer = a;
                }
            }
            boolean declined = "declined".equals(d.optString("status"));
            String result = answer == null ? "" : answer.optString("defect_acceptance_status");
            String remark = answer == null ? "" : answer.optString("defect_remark").trim();
            if (declined) {
                result = result.isEmpty() ? "N/A" : result;
            } else if (!"accept".equals(result) && !"reject".equals(result)) {
                return Reply.failed("Please select either accept or reject the defec item.");
            } else if ("reject".equals(result) && remark.isEmpty()) {
                return Reply.failed("Please enter remark for reject item.");
            }
            anyReject |= "reject".equals(result);
            JSONObject content = new JSONObject();
            Store.put(content, "defect_id", d.optString("id"));
            Store.put(content, "defect_type", Store.copy(d.optJSONArray("defect_type")));
            Store.put(content, "defect_acceptance_status", result);
            Store.put(content, "defect_remark", remark);
            contents.put(content);
        }
        if ("accept".equals(status) && anyReject) {
            return Reply.failed("A case with rejected defects cannot be accepted.");
        }
        Multipart.Part userSign = c.file("signature_user_image");
        if ("accept".equals(status) && userSign == null) {
            return Reply.failed("Signature cant be empty");
        }
        Multipart.Part staffSign = c.file("signature_staff_image");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.optJSONObject(i);
            JSONObject d = c.store.find("case_defects", "id", content.optString("defect_id"));
            Store.put(d, "defect_acceptance_status", content.optString("defect_acceptance_status"));
            Store.put(d, "defect_remark", content.optString("defect_remark"));
        }
        Store.put(kase, "status", "accept".equals(status) ? "closed" : "rejected_by_owner");
        JSONObject unit = c.store.unit(kase.optString("property_unit_id"));
        JSONObject owner = c.store.user(kase.optString("user_id"));
        JSONObject row = new JSONObject();
        String id = c.store.nextId("case_acceptances", "id");
        Store.put(row, "id", id);
        Store.put(row, "case_id", kase.optString("id"));
        Store.put(row, "code", String.format("AT%05d", Integer.parseInt(id)));
        Store.put(row, "created_at", Store.now());
        Store.put(row, "acceptance_status", status);
        Store.put(row, "property_unit_number", unit == null ? "" : unit.optString("unit_number"));
        Store.put(row, "owner_full_name", owner == null ? "" : owner.optString("full_name"));
        Store.put(row, "signature_user_name", c.str("signature_user_name").trim());
        Store.put(row, "signature_user_datetime", userSign == null ? "" : c.str("signature_user_datetime").trim());
        Store.put(row, "signature_user_image", userSign == null ? "" : c.store.saveUpload(userSign).optString("url"));
        Store.put(row, "signature_staff_name", c.str("signature_staff_name").trim());
        Store.put(row, "signature_staff_datetime", staffSign == null ? "" : c.str("signature_staff_datetime").trim());
        Store.put(row, "signature_staff_image", staffSign == null ? "" : c.store.saveUpload(staffSign).optString("url"));
        Store.put(row, "case_remark", c.str("case_remark").trim());
        Store.put(row, "contents", contents);
        c.store.insert("case_acceptances", row);
        return Reply.success(Store.copy(row));
    }

    // ------------------------------------------------------------------ helpers

    /**
     * The cases of a property (and unit, when unitId is not null) that the user reaches, newest
     * first: residents those of their units, staff all; a draft only for its creator.
     */
    private static List<JSONObject> visibleCases(Call c, String propertyId, String unitId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject kase : c.store.findAll("cases", "property_id", propertyId)) {
            if ((unitId == null || unitId.equals(kase.optString("property_unit_id")))
                    && canReach(c.store, c.user(), c.store.unit(kase.optString("property_unit_id")))
                    && (!"draft".equals(kase.optString("status"))
                    || kase.optString("creator_id").equals(c.user().optString("id")))) {
                out.add(kase);
            }
        }
        out.sort((a, b) -> Long.compare(idOf(b), idOf(a)));
        return out;
    }

    private static long idOf(JSONObject row) {
        try {
            return Long.parseLong(row.optString("id"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A case as the lists send it: {id, property_id, property_unit_id, case_number, subject,
     * category, status, created_at, reported_at, property_unit_number, user_id (the owner it is
     * for), user_full_name (who reported it), defects: [{id, case_id, defect_type, remark,
     * attachments [url], status, developer_remark, last_trail_status, defect_acceptance_status,
     * defect_remark}]}.
     */
    static JSONObject caseView(Store s, JSONObject kase) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "property_id", "property_unit_id", "case_number", "subject",
                "category", "status", "created_at", "reported_at", "user_id"}) {
            Store.put(o, k, kase.optString(k));
        }
        JSONObject unit = s.unit(kase.optString("property_unit_id"));
        Store.put(o, "property_unit_number", unit == null ? "" : unit.optString("unit_number"));
        JSONObject creator = s.user(kase.optString("creator_id"));
        Store.put(o, "user_full_name", creator == null ? "" : creator.optString("full_name"));
        JSONArray defects = new JSONArray();
        for (JSONObject d : s.findAll("case_defects", "case_id", kase.optString("id"))) {
            JSONObject v = new JSONObject();
            for (String k : new String[]{"id", "case_id", "remark", "status", "developer_remark",
                    "last_trail_status", "defect_acceptance_status", "defect_remark"}) {
                Store.put(v, k, d.optString(k));
            }
            Store.put(v, "defect_type", Store.copy(d.optJSONArray("defect_type")));
            JSONArray files = d.optJSONArray("attachments");
            Store.put(v, "attachments", files == null ? new JSONArray() : Store.copy(files));
            defects.put(v);
        }
        Store.put(o, "defects", defects);
        return o;
    }

    /** Adds an entry to the case's trail, by the caller; returns a copy of it. */
    private static JSONObject addTrail(Call c, JSONObject kase, String communication, String type,
                                       String categoryType, String message, JSONArray attachments) {
        JSONObject t = new JSONObject();
        Store.put(t, "id", c.store.nextId("case_trails", "id"));
        Store.put(t, "case_id", kase.optString("id"));
        Store.put(t, "communication_category", communication);
        Store.put(t, "type", type);
        Store.put(t, "category", "case");
        Store.put(t, "category_type", categoryType);
        Store.put(t, "message", message);
        Store.put(t, "attachments", attachments);
        Store.put(t, "creator_name", c.user().optString("name"));
        Store.put(t, "creator_full_name", c.user().optString("full_name"));
        Store.put(t, "creator_photo", c.user().optString("photo"));
        Store.put(t, "content_changes_from", "");
        Store.put(t, "content_changes_to", "");
        Store.put(t, "created_at", Store.now());
        c.store.insert("case_trails", t);
        return Store.copy(t);
    }

    /** The item named by defect_item_id, failing unless it belongs to the case. */
    private static JSONObject defectOf(Call c, JSONObject kase) {
        JSONObject row = c.store.find("case_defects", "id", c.required("defect_item_id", "The defect item id field is required."));
        if (row == null || !kase.optString("id").equals(row.optString("case_id"))) {
            throw new Reply.Failure("The selected defect item is invalid.");
        }
        return row;
    }

    private static void remove(Store s, String table, JSONObject row) {
        JSONArray rows = s.table(table);
        for (int i = rows.length() - 1; i >= 0; i--) {
            if (rows.opt(i) == row) {
                rows.remove(i);
            }
        }
    }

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
