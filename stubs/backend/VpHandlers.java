/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The vacant-possession staff screens: the checklists of each unit layout
 * (table vp_checklists, types in vp_checklist_types) and their signed-off submissions (table
 * vp_checklist_submissions), the property units with their owners, the one-question
 * satisfaction survey (tables simple_surveys, simple_survey_submissions) and the unit keys and
 * access cards kept by the management office with their hand-over transactions (tables
 * case_access_items, case_access_item_transactions).
 * Callers: VacantPossession/VP_MainActivity, VP_SubmitActivity, PropertyUnitActivity,
 * SurveyMainActivity, AccessItemActivity, AccessItemDetailActivity, MakeTransactionActivity,
 * LoginActivity, Fragment/CasaFragment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VpHandlers {

    private VpHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("VP_CHECKLIST", true, VpHandlers::vpChecklist);
        r.add("SUNMIT_VP_CHECKLIST", true, VpHandlers::sunmitVpChecklist);
        r.add("PROPERTY_UNITS", true, VpHandlers::propertyUnits);
        r.add("SIMPLE_SURVEY", true, VpHandlers::simpleSurvey);
        r.add("SIMPLE_SURVEY_SUBMISSION", true, VpHandlers::simpleSurveySubmission);
        r.add("SUBMIT_SIMPLE_SURVEY", true, VpHandlers::submitSimpleSurvey);
        r.add("ALL_CASE_ACCESS_ITEM", true, VpHandlers::allCaseAccessItem);
        r.add("MY_CASE_ACCESS_ITEM", true, VpHandlers::myCaseAccessItem);
        r.add("MAKE_CASE_ACCESS_ITEM_TRANSACTION", true, VpHandlers::makeCaseAccessItemTransaction);
    }

    // ------------------------------------------------------------------ checklists

    /**
     * {api_token} → Data [{property_id, property_unit_layout_id, checklist_types: [{name, code}],
     * checklists: [{id, property_id, property_unit_layout_id, type, name, description, agreement,
     * configuration: [{section_id, section_content, items: [{item_id, item_content,
     * item_quantity}]}]}]}] for each unit layout of the user's properties.
     */
    static Reply vpChecklist(Call c) {
        JSONArray out = new JSONArray();
        List<String> layouts = new ArrayList<>();
        for (String pid : c.store.propertyIds(c.user())) {
            for (JSONObject u : c.store.findAll("units", "property_id", pid)) {
                String layout = u.optString("property_unit_layout_id");
                if (layouts.contains(pid + "/" + layout)) {
                    continue;
                }
                layouts.add(pid + "/" + layout);
                JSONArray checklists = new JSONArray();
                for (JSONObject cl : c.store.findAll("vp_checklists", "property_id", pid)) {
                    if (layout.equals(cl.optString("property_unit_layout_id"))) {
                        checklists.put(Store.copy(cl));
                    }
                }
                JSONObject entry = new JSONObject();
                Store.put(entry, "property_id", pid);
                Store.put(entry, "property_unit_layout_id", layout);
                Store.put(entry, "checklist_types", Store.copy(c.store.table("vp_checklist_types")));
                Store.put(entry, "checklists", checklists);
                out.put(entry);
            }
        }
        return Reply.success(out);
    }

    /**
     * Staff: {api_token, property_id, property_unit_layout_id, property_unit_id, checklist_id,
     * user_id, staff_id, signature_user_name, signature_user_id_no, signature_user_datetime,
     * signature_staff_name, signature_staff_position, signature_staff_datetime, remark, details
     * ([{section_id, items: [{item_id, item_checkbox ("yes"|"no")}]}]), car_park_bays,
     * access_cards, key_fobs ([{item_value}]), meter_records ([{category, reading, datetime}])}
     * + image parts signature_user_image and signature_staff_image → a submitted checklist
     * (item texts taken from the checklist); Data {checklist_submission_id}.
     */
    static Reply sunmitVpChecklist(Call c) {
        if (!c.store.isStaff(c.user())) {
            return Reply.failed("Only staff may submit a checklist.");
        }
        JSONObject unit = c.store.unit(c.required("property_unit_id", "The property unit id field is required."));
        if (unit == null || !c.store.propertyIds(c.user()).contains(unit.optString("property_id"))) {
            return Reply.failed("The selected unit is invalid.");
        }
        JSONObject checklist = c.store.find("vp_checklists", "id", c.required("checklist_id", "The checklist id field is required."));
        if (checklist == null || !checklist.optString("property_id").equals(unit.optString("property_id"))
                || !checklist.optString("property_unit_layout_id").equals(unit.optString("property_unit_layout_id"))) {
            return Reply.failed("The selected checklist is invalid for this unit.");
        }
        JSONArray answers = array(c, "details");
        JSONArray details = new JSONArray();
        JSONArray config = checklist.optJSONArray("configuration");
        for (int i = 0; config != null && i < config.length(); i++) {
            JSONObject section = config.optJSONObject(i);
            JSONObject done = new JSONObject();
            Store.put(done, "section_id", section.optString("section_id"));
            Store.put(done, "section_content", section.optString("section_content"));
            JSONArray items = new JSONArray();
            JSONArray wanted = section.optJSONArray("items");
            for (int j = 0; wanted != null && j < wanted.length(); j++) {
                JSONObject item = Store.copy(wanted.optJSONObject(j));
                String answer = answer(answers, section.optString("section_id"), item.optString("item_id"));
                if (!answer.equals("yes") && !answer.equals("no")) {
                    return Reply.failed("Please check all items before submitting the checklist.");
                }
                Store.put(item, "item_checkbox", answer);
                items.put(item);
            }
            Store.put(done, "items", items);
            details.put(done);
        }
        Multipart.Part userSign = c.file("signature_user_image");
        Multipart.Part staffSign = c.file("signature_staff_image");
        if (userSign == null || staffSign == null) {
            return Reply.failed("Signature is missing");
        }
        JSONObject row = new JSONObject();
        Store.put(row, "id", c.store.nextId("vp_checklist_submissions", "id"));
        Store.put(row, "checklist_id", checklist.optString("id"));
        Store.put(row, "property_id", unit.optString("property_id"));
        Store.put(row, "property_unit_id", unit.optString("property_unit_id"));
        Store.put(row, "user_id", c.str("user_id").trim());
        Store.put(row, "staff_id", c.user().optString("id"));
        Store.put(row, "status", "submitted");
        Store.put(row, "details", details);
        Store.put(row, "meter_records", array(c, "meter_records"));
        Store.put(row, "car_park_bays", array(c, "car_park_bays"));
        Store.put(row, "access_cards", array(c, "access_cards"));
        Store.put(row, "key_fobs", array(c, "key_fobs"));
        Store.put(row, "remark", c.str("remark"));
        for (String k : new String[]{"signature_user_name", "signature_user_id_no", "signature_user_datetime",
                "signature_staff_name", "signature_staff_position", "signature_staff_datetime"}) {
            Store.put(row, k, c.str(k).trim());
        }
        Store.put(row, "signature_user_image", c.store.saveUpload(userSign).optString("url"));
        Store.put(row, "signature_staff_image", c.store.saveUpload(staffSign).optString("url"));
        Store.put(row, "created_at", Store.now());
        c.store.insert("vp_checklist_submissions", row);
        JSONObject data = new JSONObject();
        Store.put(data, "checklist_submission_id", row.optString("id"));
        return Reply.success(data).message("Checklist submitted.");
    }

    private static String answer(JSONArray answers, String sectionId, String itemId) {
        for (int i = 0; i < answers.length(); i++) {
            JSONObject s = answers.optJSONObject(i);
            if (s == null || !sectionId.equals(s.optString("section_id"))) {
                continue;
            }
            JSONArray items = s.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                if (itemId.equals(items.optJSONObject(j).optString("item_id"))) {
                    return items.optJSONObject(j).optString("item_checkbox");
                }
            }
        }
        return "";
    }

    /** A field sent as a JSON array (or its text); [] when absent or unreadable. */
    static JSONArray array(Call c, String name) {
        Object v = c.data.opt(name);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        try {
            return v == null ? new JSONArray() : new JSONArray(v.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    // ------------------------------------------------------------------ units

    /**
     * Staff: {api_token} → Data [{property_id, property_name, property_units: [unit (see
     * unitView)]}] for each of their properties.
     */
    static Reply propertyUnits(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray units = new JSONArray();
            for (JSONObject u : c.store.findAll("units", "property_id", pid)) {
                units.put(unitView(c.store, u));
            }
            out.put(propertyEntry(c.store, pid, "property_units", units));
        }
        return Reply.success(out);
    }

    /**
     * A unit as the staff screens read it: property_id, property_unit_id, unit_number and the
     * property_unit_* fields (see AppointmentHandlers.putUnit), with its owner: owner_id,
     * owner_full_name, owner_contact, owner_email, owner_photo (the owning user, else the
     * primary buyer).
     */
    static JSONObject unitView(Store s, JSONObject u) {
        JSONObject o = new JSONObject();
        Store.put(o, "property_id", u.optString("property_id"));
        Store.put(o, "property_unit_id", u.optString("property_unit_id"));
        Store.put(o, "unit_number", u.optString("unit_number"));
        AppointmentHandlers.putUnit(o, u);
        JSONObject owner = owner(s, u.optString("property_unit_id"));
        JSONObject buyer = u.optJSONObject("buyers_info") == null ? null : u.optJSONObject("buyers_info").optJSONObject("primary_buyer");
        Store.put(o, "owner_id", owner == null ? "" : owner.optString("id"));
        Store.put(o, "owner_full_name", owner != null ? owner.optString("full_name") : buyer == null ? "" : buyer.optString("name"));
        Store.put(o, "owner_contact", owner != null ? owner.optString("contact_no") : buyer == null ? "" : buyer.optString("contact_no"));
        Store.put(o, "owner_email", owner != null ? owner.optString("email") : buyer == null ? "" : buyer.optString("email"));
        Store.put(o, "owner_photo", owner == null ? "" : owner.optString("photo"));
        return o;
    }

    /** The user who owns the unit, or null. */
    static JSONObject owner(Store s, String unitId) {
        JSONArray users = s.table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject a = s.assignment(users.optJSONObject(i), unitId);
            if (a != null && "owner".equals(a.optString("occupant_role"))) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject propertyEntry(Store s, String pid, String field, Object list) {
        JSONObject p = s.property(pid);
        JSONObject entry = new JSONObject();
        Store.put(entry, "property_id", pid);
        Store.put(entry, "property_name", p == null ? "" : p.optString("name"));
        Store.put(entry, field, list);
        return entry;
    }

    // ------------------------------------------------------------------ surveys

    /**
     * {api_token} → Data [{property_id, simple_survey: [{reference_no, module, category,
     * question, max_rate ("10.0"), hasRemark ("1"|"0")}]}] for each of the user's properties.
     */
    static Reply simpleSurvey(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray list = new JSONArray();
            for (JSONObject s : c.store.findAll("simple_surveys", "property_id", pid)) {
                list.put(Store.copy(s));
            }
            out.put(propertyEntry(c.store, pid, "simple_survey", list));
        }
        return Reply.success(out);
    }

    /**
     * {api_token} → Data [{property_id, simple_survey_submissions: [{id, reference_no,
     * submitted_for_type, submitted_for_id, submitted_for_name (unit number), submitted_rate,
     * max_rate, remark, status ("pending"|"submitted"), created_at}]}] newest first.
     */
    static Reply simpleSurveySubmission(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray list = new JSONArray();
            List<JSONObject> rows = c.store.findAll("simple_survey_submissions", "property_id", pid);
            rows.sort((x, y) -> y.optString("created_at").compareTo(x.optString("created_at")));
            for (JSONObject s : rows) {
                JSONObject o = Store.copy(s);
                JSONObject unit = c.store.unit(s.optString("submitted_for_id"));
                Store.put(o, "submitted_for_name", unit == null ? "" : unit.optString("unit_number"));
                list.put(o);
            }
            out.put(propertyEntry(c.store, pid, "simple_survey_submissions", list));
        }
        return Reply.success(out);
    }

    /**
     * Staff: {api_token, property_id, reference_no, module, category, question, submitted_rate
     * ("N.0"), max_rate, hasRemark, remark, submitted_for_type "property_unit", submitted_for_id}
     * → the unit's pending survey of that reference becomes submitted with the rating (a new
     * submitted one when none is pending).
     */
    static Reply submitSimpleSurvey(Call c) {
        String pid = c.required("property_id", "The property id field is required.");
        if (!c.store.isStaff(c.user()) || !c.store.propertyIds(c.user()).contains(pid)) {
            return Reply.failed("You may not submit surveys for this property.");
        }
        JSONObject survey = null;
        for (JSONObject s : c.store.findAll("simple_surveys", "property_id", pid)) {
            if (s.optString("reference_no").equals(c.str("reference_no").trim())) {
                survey = s;
            }
        }
        if (survey == null) {
            return Reply.failed("The survey could not be found.");
        }
        JSONObject unit = c.store.unit(c.required("submitted_for_id", "The unit field is required."));
        if (unit == null || !pid.equals(unit.optString("property_id"))) {
            return Reply.failed("The selected unit is invalid.");
        }
        double rate;
        try {
            rate = Double.parseDouble(c.str("submitted_rate").trim());
        } catch (NumberFormatException e) {
            rate = 0;
        }
        if (rate < 1 || rate > Double.parseDouble(survey.optString("max_rate", "10"))) {
            return Reply.failed("The rating must be between 1 and " + survey.optString("max_rate") + ".");
        }
        JSONObject row = null;
        for (JSONObject s : c.store.findAll("simple_survey_submissions", "submitted_for_id", unit.optString("property_unit_id"))) {
            if ("pending".equals(s.optString("status")) && survey.optString("reference_no").equals(s.optString("reference_no"))) {
                row = s;
            }
        }
        if (row == null) {
            row = new JSONObject();
            Store.put(row, "id", c.store.nextId("simple_survey_submissions", "id"));
            Store.put(row, "property_id", pid);
            Store.put(row, "reference_no", survey.optString("reference_no"));
            Store.put(row, "submitted_for_type", "property_unit");
            Store.put(row, "submitted_for_id", unit.optString("property_unit_id"));
            c.store.insert("simple_survey_submissions", row);
        }
        Store.put(row, "submitted_rate", String.format(Locale.US, "%.1f", rate));
        Store.put(row, "max_rate", survey.optString("max_rate"));
        Store.put(row, "remark", c.str("remark"));
        Store.put(row, "submitted_by", c.user().optString("id"));
        Store.put(row, "status", "submitted");
        Store.put(row, "created_at", Store.now());
        return Reply.success(new JSONObject()).message("Thank you for your rating.");
    }

    // ------------------------------------------------------------------ access items

    /**
     * Staff: {api_token} → Data [{property_id, property_name, property_units: [access unit (see
     * accessUnit)]}]: the units of their properties that hold access items or have
     * transactions.
     */
    static Reply allCaseAccessItem(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray units = new JSONArray();
            for (JSONObject u : c.store.findAll("units", "property_id", pid)) {
                String id = u.optString("property_unit_id");
                if (!c.store.findAll("case_access_items", "property_unit_id", id).isEmpty()
                        || !c.store.findAll("case_access_item_transactions", "property_unit_id", id).isEmpty()) {
                    units.put(accessUnit(c.store, u));
                }
            }
            out.put(propertyEntry(c.store, pid, "property_units", units));
        }
        return Reply.success(out);
    }

    /**
     * Resident: {api_token} → Data as ALL_CASE_ACCESS_ITEM, for each of their units. Staff:
     * {api_token, property_unit_id} → the same for that unit of their properties.
     */
    static Reply myCaseAccessItem(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray units = new JSONArray();
            for (JSONObject a : c.store.isStaff(c.user())
                    ? c.store.findAll("units", "property_unit_id", c.str("property_unit_id").trim()) : c.store.assignments(c.user())) {
                JSONObject u = c.store.unit(a.optString("property_unit_id"));
                if (u != null && pid.equals(u.optString("property_id"))) {
                    units.put(accessUnit(c.store, u));
                }
            }
            out.put(propertyEntry(c.store, pid, "property_units", units));
        }
        return Reply.success(out);
    }

    /**
     * {property_id, property_unit_id, property_unit_number, owner_full_name, submitted_items:
     * [{id, property_id, property_unit_id, category, type, code, name, quantity, isPrimary,
     * possessor ("management"|"handler"), possessor_label}] (items not back with the owner),
     * submitted_item_transactions: [{id, code, type, status, created_at, property_name,
     * owner_full_name, items: [{code, name, quantity}], possessor_from_label,
     * possessor_to_label, remark, signature_submit_name/_datetime/_image,
     * signature_receive_name/_datetime/_image}] newest first}.
     */
    static JSONObject accessUnit(Store s, JSONObject u) {
        String id = u.optString("property_unit_id");
        JSONObject o = new JSONObject();
        Store.put(o, "property_id", u.optString("property_id"));
        Store.put(o, "property_unit_id", id);
        Store.put(o, "property_unit_number", u.optString("unit_number"));
        JSONObject owner = unitView(s, u);
        Store.put(o, "owner_full_name", owner.optString("owner_full_name"));
        JSONArray items = new JSONArray();
        for (JSONObject item : s.findAll("case_access_items", "property_unit_id", id)) {
            if (!"owner".equals(item.optString("possessor"))) {
                JSONObject v = Store.copy(item);
                Store.put(v, "possessor_label", label(item.optString("possessor")));
                items.put(v);
            }
        }
        Store.put(o, "submitted_items", items);
        JSONArray txs = new JSONArray();
        List<JSONObject> rows = s.findAll("case_access_item_transactions", "property_unit_id", id);
        JSONObject property = s.property(u.optString("property_id"));
        for (int i = rows.size() - 1; i >= 0; i--) {
            JSONObject v = Store.copy(rows.get(i));
            Store.put(v, "property_name", property == null ? "" : property.optString("name"));
            Store.put(v, "owner_full_name", owner.optString("owner_full_name"));
            Store.put(v, "possessor_from_label", label(rows.get(i).optString("possessor_from")));
            Store.put(v, "possessor_to_label", label(rows.get(i).optString("possessor_to")));
            txs.put(v);
        }
        Store.put(o, "submitted_item_transactions", txs);
        return o;
    }

    static String label(String possessor) {
        switch (possessor) {
            case "management":
                return "Management Office";
            case "handler":
                return "Contractor";
            case "owner":
                return "Owner";
            default:
                return possessor;
        }
    }

    /**
     * Staff: {api_token, property_id, property_unit_id, type, items ([{category, type, code,
     * name, quantity (1-14), isPrimary}], for "submit"), item_ids (the items moved, for the
     * other types), remark, signature_submit_name, signature_submit_datetime,
     * signature_receive_name, signature_receive_datetime} + image parts signature_submit_image
     * and signature_receive_image → a transaction: "submit" (owner hands new items to the
     * management office), "return" (office gives them back to the owner), "handover_submit"
     * (office lends them to the contractor), "handover_return" (contractor gives them back).
     */
    static Reply makeCaseAccessItemTransaction(Call c) {
        if (!c.store.isStaff(c.user())) {
            return Reply.failed("Only staff may record access item transactions.");
        }
        JSONObject unit = c.store.unit(c.required("property_unit_id", "The property unit id field is required."));
        if (unit == null || !c.store.propertyIds(c.user()).contains(unit.optString("property_id"))) {
            return Reply.failed("The selected unit is invalid.");
        }
        String type = c.required("type", "The type field is required.");
        String from;
        String to;
        switch (type) {
            case "submit":
                from = "owner";
                to = "management";
                break;
            case "return":
                from = "management";
                to = "owner";
                break;
            case "handover_submit":
                from = "management";
                to = "handler";
                break;
            case "handover_return":
                from = "handler";
                to = "management";
                break;
            default:
                return Reply.failed("The selected type is invalid.");
        }
        String submitName = c.required("signature_submit_name", "The submitter name field is required.");
        String receiveName = c.required("signature_receive_name", "The receiver name field is required.");
        Multipart.Part submitSign = c.file("signature_submit_image");
        Multipart.Part receiveSign = c.file("signature_receive_image");
        if (submitSign == null || receiveSign == null) {
            return Reply.failed("Please make sure signature id signed. ");
        }
        String unitId = unit.optString("property_unit_id");
        List<JSONObject> moved = new ArrayList<>();
        if (type.equals("submit")) {
            JSONArray items = array(c, "items");
            if (items.length() == 0) {
                return Reply.failed("Please add at least one item.");
            }
            for (int i = 0; i < items.length(); i++) {
                JSONObject in = items.optJSONObject(i);
                int qty;
                try {
                    qty = Integer.parseInt(in == null ? "" : in.optString("quantity").trim());
                } catch (NumberFormatException e) {
                    qty = 0;
                }
                if (in == null || in.optString("name").trim().isEmpty() || qty < 1 || qty > 14) {
                    return Reply.failed("Each item needs a name and a quantity from 1 to 14.");
                }
                JSONObject item = new JSONObject();
                Store.put(item, "id", String.valueOf(Integer.parseInt(c.store.nextId("case_access_items", "id")) + moved.size()));
                Store.put(item, "property_id", unit.optString("property_id"));
                Store.put(item, "property_unit_id", unitId);
                Store.put(item, "category", in.optString("category", "access"));
                Store.put(item, "type", in.optString("type", "key"));
                Store.put(item, "code", in.optString("code").trim());
                Store.put(item, "name", in.optString("name").trim());
                Store.put(item, "quantity", String.valueOf(qty));
                Store.put(item, "isPrimary", in.optString("isPrimary", "0"));
                Store.put(item, "possessor", to);
                moved.add(item);
            }
            for (JSONObject item : moved) {
                c.store.insert("case_access_items", item);
            }
        } else {
            JSONArray ids = array(c, "item_ids");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject item = c.store.find("case_access_items", "id", ids.optString(i));
                if (item == null || !unitId.equals(item.optString("property_unit_id"))) {
                    return Reply.failed("The selected items are invalid.");
                }
                if (!from.equals(item.optString("possessor"))) {
                    return Reply.failed(item.optString("name") + " is not with the " + label(from) + ".");
                }
                if (!moved.contains(item)) {
                    moved.add(item);
                }
            }
            if (moved.isEmpty()) {
                return Reply.failed("Please select at least one item.");
            }
            for (JSONObject item : moved) {
                Store.put(item, "possessor", to);
            }
        }
        JSONArray txItems = new JSONArray();
        JSONArray txIds = new JSONArray();
        for (JSONObject item : moved) {
            JSONObject t = new JSONObject();
            Store.put(t, "code", item.optString("code"));
            Store.put(t, "name", item.optString("name"));
            Store.put(t, "quantity", item.optString("quantity"));
            txItems.put(t);
            txIds.put(item.optString("id"));
        }
        JSONObject tx = new JSONObject();
        String id = c.store.nextId("case_access_item_transactions", "id");
        Store.put(tx, "id", id);
        Store.put(tx, "code", String.format(Locale.US, "AIT-%05d", Integer.parseInt(id)));
        Store.put(tx, "property_id", unit.optString("property_id"));
        Store.put(tx, "property_unit_id", unitId);
        Store.put(tx, "type", type);
        Store.put(tx, "status", "completed");
        Store.put(tx, "items", txItems);
        Store.put(tx, "item_ids", txIds);
        Store.put(tx, "possessor_from", from);
        Store.put(tx, "possessor_to", to);
        Store.put(tx, "remark", c.str("remark"));
        Store.put(tx, "signature_submit_name", submitName);
        Store.put(tx, "signature_submit_datetime", c.str("signature_submit_datetime").trim());
        Store.put(tx, "signature_submit_image", c.store.saveUpload(submitSign).optString("url"));
        Store.put(tx, "signature_receive_name", receiveName);
        Store.put(tx, "signature_receive_datetime", c.str("signature_receive_datetime").trim());
        Store.put(tx, "signature_receive_image", c.store.saveUpload(receiveSign).optString("url"));
        Store.put(tx, "created_by", c.user().optString("id"));
        Store.put(tx, "created_at", Store.now());
        c.store.insert("case_access_item_transactions", tx);
        JSONObject data = new JSONObject();
        Store.put(data, "id", id);
        return Reply.success(data).message("Transaction recorded.");
    }
}
