/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). e-Forms and digital forms: the published templates of each property (tables
 * eform_configs and digital_forms, each with its configuration: [{type, rules, question,
 * required, choices, seq, value}]) and the residents' submissions of them (tables
 * eform_submissions and digital_form_applications), which keep a copy of the configuration with
 * the answers as values, so that the list and the edit screen show what was sent.
 * An e-form answer is kept as value {item_value: answer}; a digital form answer as the value
 * itself. Photos and signatures come as image parts named by the entry's index.
 * Callers: Content/Eform_*, Content/Digital_*, Content/InboxActivity (the thread's e-form link).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class EformHandlers {

    private EformHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("EFORM", true, EformHandlers::eform);
        r.add("MY_EFORM", true, EformHandlers::myEform);
        r.add("SUBMIT_EFORM", true, EformHandlers::submitEform);
        r.add("UPDATE_EFORM", true, EformHandlers::updateEform);
        r.add("DIGITAL_FORM", true, EformHandlers::digitalForm);
        r.add("MY_DIGITAL", true, EformHandlers::myDigital);
        r.add("SUBMIT_DIGITAL", true, EformHandlers::submitDigital);
        r.add("UPDATE_DIGITAL", true, EformHandlers::updateDigital);
    }

    // ------------------------------------------------------------------ e-forms

    /**
     * {api_token} → Data [{property_id, property_name, eforms: [{access_type ("all"|"owner"|
     * "tenant"), eform_configs: [{id, property_id, name, title, description, status, configuration}]}]}]
     * for each property of the user. The app lists the configs with status "publish" whose
     * access type fits the occupant's role.
     */
    static Reply eform(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray groups = new JSONArray();
            for (JSONObject config : c.store.findAll("eform_configs", "property_id", pid)) {
                JSONObject group = null;
                for (int i = 0; i < groups.length(); i++) {
                    if (groups.optJSONObject(i).optString("access_type").equals(config.optString("access_type"))) {
                        group = groups.optJSONObject(i);
                    }
                }
                if (group == null) {
                    group = new JSONObject();
                    Store.put(group, "access_type", config.optString("access_type"));
                    Store.put(group, "eform_configs", new JSONArray());
                    groups.put(group);
                }
                group.optJSONArray("eform_configs").put(Store.copy(config));
            }
            JSONObject entry = propertyEntry(c, pid);
            Store.put(entry, "eforms", groups);
            out.put(entry);
        }
        return Reply.success(out);
    }

    /**
     * {api_token} → Data [{property_id, property_name, property_units: [{property_unit_id,
     * unit_number, eform_submissions: [submission, latest first]}]}]: the user's submissions per
     * unit. A submission: {id, form_id, form_number, name, status, form_locked ("0"|"1"),
     * show_further_action, allow_edit_further_action ("true"|"false"), user_id, user {full_name},
     * property_id, property_unit_id, message_id, configuration (with the answers), created_at}.
     */
    static Reply myEform(Call c) {
        return Reply.success(mine(c, "eform_submissions"));
    }

    /**
     * {api_token, property_id, property_unit_id, eform_config_id, details: [answer per
     * configuration entry]} + image parts named by entry index → a new submission; Data {id,
     * form_number}.
     */
    static Reply submitEform(Call c) {
        String unitId = unitOf(c);
        JSONObject config = c.store.find("eform_configs", "id", c.required("eform_config_id", "The eform config id field is required."));
        JSONObject unit = c.store.unit(unitId);
        if (config == null || !"publish".equals(config.optString("status"))
                || !config.optString("property_id").equals(unit.optString("property_id"))) {
            return Reply.failed("The selected form is invalid.");
        }
        if (!allowed(config.optString("access_type"), c.store.assignment(c.user(), unitId).optString("occupant_role"))) {
            return Reply.failed("This form is not available to you.");
        }
        JSONArray answers = answers(c, config.optJSONArray("configuration"), new JSONArray(), true);
        JSONObject row = newSubmission(c, "eform_submissions", "EF", config, unit);
        Store.put(row, "form_id", config.optString("id"));
        Store.put(row, "configuration", answers);
        c.store.insert("eform_submissions", row);
        return created(row);
    }

    /**
     * {api_token, property_id, property_unit_id, eform_submission_id, eform_config_id, details}
     * + image parts → the answers of the user's submission are replaced (a photo or signature
     * not sent again is kept); not when the form is locked (unless further edits are allowed).
     */
    static Reply updateEform(Call c) {
        JSONObject row = ownSubmission(c, "eform_submissions",
                c.required("eform_submission_id", "The eform submission id field is required."));
        return update(c, row, true);
    }

    // ------------------------------------------------------------------ digital forms

    /**
     * {api_token} → Data [{property_id, property_name, digital_forms: [{id, property_id, name,
     * title, description, configuration}]}] for each property of the user.
     */
    static Reply digitalForm(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray forms = new JSONArray();
            for (JSONObject form : c.store.findAll("digital_forms", "property_id", pid)) {
                forms.put(Store.copy(form));
            }
            JSONObject entry = propertyEntry(c, pid);
            Store.put(entry, "digital_forms", forms);
            out.put(entry);
        }
        return Reply.success(out);
    }

    /** {api_token} → as MY_EFORM, with digital_form_applications per unit. */
    static Reply myDigital(Call c) {
        return Reply.success(mine(c, "digital_form_applications"));
    }

    /**
     * {api_token, property_id, property_unit_id, form_id, details} + image parts → a new
     * application; Data {id, form_number}.
     */
    static Reply submitDigital(Call c) {
        String unitId = unitOf(c);
        JSONObject form = c.store.find("digital_forms", "id", c.required("form_id", "The form id field is required."));
        JSONObject unit = c.store.unit(unitId);
        if (form == null || !form.optString("property_id").equals(unit.optString("property_id"))) {
            return Reply.failed("The selected form is invalid.");
        }
        JSONArray answers = answers(c, form.optJSONArray("configuration"), new JSONArray(), false);
        JSONObject row = newSubmission(c, "digital_form_applications", "DF", form, unit);
        Store.put(row, "form_id", form.optString("id"));
        Store.put(row, "configuration", answers);
        c.store.insert("digital_form_applications", row);
        return created(row);
    }

    /** {api_token, property_id, property_unit_id, form_application_id, form_id, details} + image parts. */
    static Reply updateDigital(Call c) {
        JSONObject row = ownSubmission(c, "digital_form_applications",
                c.required("form_application_id", "The form application id field is required."));
        return update(c, row, false);
    }

    // ------------------------------------------------------------------ helpers

    private static JSONObject propertyEntry(Call c, String pid) {
        JSONObject property = c.store.property(pid);
        JSONObject entry = new JSONObject();
        Store.put(entry, "property_id", pid);
        Store.put(entry, "property_name", property == null ? "" : property.optString("name"));
        return entry;
    }

    /** The user's rows of table per property and unit, latest first. */
    private static JSONArray mine(Call c, String table) {
        String key = table;
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray units = new JSONArray();
            for (JSONObject a : c.store.assignments(c.user())) {
                JSONObject unit = c.store.unit(a.optString("property_unit_id"));
                if (unit == null || !pid.equals(unit.optString("property_id"))) {
                    continue;
                }
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject row : c.store.findAll(table, "property_unit_id", unit.optString("property_unit_id"))) {
                    if (row.optString("user_id").equals(c.user().optString("id"))) {
                        rows.add(row);
                    }
                }
                rows.sort((x, y) -> y.optString("created_at").compareTo(x.optString("created_at")));
                JSONArray list = new JSONArray();
                for (JSONObject row : rows) {
                    JSONObject item = Store.copy(row);
                    JSONObject user = new JSONObject();
                    Store.put(user, "full_name", c.user().optString("full_name"));
                    Store.put(item, "user", user);
                    list.put(item);
                }
                JSONObject u = new JSONObject();
                Store.put(u, "property_unit_id", unit.optString("property_unit_id"));
                Store.put(u, "unit_number", unit.optString("unit_number"));
                Store.put(u, key, list);
                units.put(u);
            }
            JSONObject entry = propertyEntry(c, pid);
            Store.put(entry, "property_units", units);
            out.put(entry);
        }
        return out;
    }

    /** The call's property_unit_id; answers failed unless the user occupies it. */
    private static String unitOf(Call c) {
        String unitId = c.required("property_unit_id", "The property unit id field is required.");
        if (c.store.assignment(c.user(), unitId) == null || c.store.unit(unitId) == null) {
            throw new Reply.Failure("You do not have access to this unit.");
        }
        return unitId;
    }

    /** "all", or the occupant's role ("joint" counts as owner). */
    private static boolean allowed(String accessType, String role) {
        String r = role.toLowerCase(Locale.ROOT).equals("joint") ? "owner" : role.toLowerCase(Locale.ROOT);
        return accessType.isEmpty() || accessType.equalsIgnoreCase("all") || accessType.equalsIgnoreCase(r);
    }

    private static JSONObject ownSubmission(Call c, String table, String id) {
        JSONObject row = c.store.find(table, "id", id);
        if (row == null || !row.optString("user_id").equals(c.user().optString("id"))) {
            throw new Reply.Failure("Submission not found.");
        }
        return row;
    }

    private static JSONObject newSubmission(Call c, String table, String prefix, JSONObject form, JSONObject unit) {
        String id = c.store.nextId(table, "id");
        String now = Store.now();
        JSONObject row = new JSONObject();
        Store.put(row, "id", id);
        Store.put(row, "form_number", String.format(Locale.ROOT, "%s-%05d", prefix, Integer.parseInt(id)));
        Store.put(row, "name", form.optString("name"));
        Store.put(row, "status", "Submitted");
        Store.put(row, "form_locked", "0");
        Store.put(row, "show_further_action", "0");
        Store.put(row, "allow_edit_further_action", "false");
        Store.put(row, "user_id", c.user().optString("id"));
        Store.put(row, "property_id", unit.optString("property_id"));
        Store.put(row, "property_unit_id", unit.optString("property_unit_id"));
        Store.put(row, "message_id", "");
        Store.put(row, "created_at", now);
        Store.put(row, "updated_at", now);
        return row;
    }

    private static Reply created(JSONObject row) {
        JSONObject data = new JSONObject();
        Store.put(data, "id", row.optString("id"));
        Store.put(data, "form_number", row.optString("form_number"));
        return Reply.success(data).message("Your form has been submitted.");
    }

    private static Reply update(Call c, JSONObject row, boolean eform) {
        if ("1".equals(row.optString("form_locked")) && !"true".equals(row.optString("allow_edit_further_action"))) {
            return Reply.failed("This form is locked and can no longer be changed.");
        }
        JSONArray previous = row.optJSONArray("configuration");
        Store.put(row, "configuration", answers(c, previous, previous, eform));
        Store.put(row, "updated_at", Store.now());
        JSONObject data = new JSONObject();
        Store.put(data, "id", row.optString("id"));
        return Reply.success(data).message("Your form has been updated.");
    }

    /**
     * The configuration with the call's details as values (details[i] answers entry i; image
     * part "i" is the photo or signature of entry i, else the previous one stays). Answers
     * failed "The {question} field is required." for an empty required entry the resident fills.
     */
    private static JSONArray answers(Call c, JSONArray config, JSONArray previous, boolean eform) {
        JSONArray details = c.data.optJSONArray("details");
        if (details == null) {
            try {
                details = new JSONArray(c.str("details"));
            } catch (org.json.JSONException e) {
                details = new JSONArray();
            }
        }
        JSONArray out = new JSONArray();
        for (int i = 0; config != null && i < config.length(); i++) {
            JSONObject entry = Store.copy(config.optJSONObject(i));
            String type = entry.optString("type").toLowerCase(Locale.ROOT);
            boolean filled = "non_official".equalsIgnoreCase(entry.optString("rules")) && !type.equals("label");
            Object answer = details.opt(i);
            if (answer == null || answer == JSONObject.NULL) {
                answer = "";
            }
            if (type.equals("file") || type.equals("image") || type.equals("digital_signature")) {
                Multipart.Part part = c.file(String.valueOf(i));
                if (part != null) {
                    String url = c.store.saveUpload(part).optString("url");
                    if (type.equals("digital_signature")) {
                        JSONObject sign = new JSONObject();
                        Store.put(sign, "img", url);
                        Store.put(sign, "datetime", Store.now());
                        answer = sign;
                    } else {
                        answer = url;
                    }
                } else {
                    Object old = valueOf(previous.optJSONObject(i), eform);
                    answer = old == null ? "" : old;
                }
            }
            if (filled && "yes".equalsIgnoreCase(entry.optString("required")) && empty(answer)) {
                throw new Reply.Failure("The " + entry.optString("question") + " field is required.");
            }
            if (!filled && previous.optJSONObject(i) != null) {
                Object old = valueOf(previous.optJSONObject(i), eform);
                answer = old == null ? "" : old;
            }
            if (eform) {
                JSONObject value = new JSONObject();
                Store.put(value, "item_value", answer);
                Store.put(entry, "value", value);
            } else {
                Store.put(entry, "value", answer);
            }
            out.put(entry);
        }
        return out;
    }

    private static Object valueOf(JSONObject entry, boolean eform) {
        if (entry == null) {
            return null;
        }
        Object value = entry.opt("value");
        if (eform && value instanceof JSONObject) {
            return ((JSONObject) value).opt("item_value");
        }
        return eform ? null : value;
    }

    private static boolean empty(Object answer) {
        String s = answer.toString().trim();
        return s.isEmpty() || s.equals("[]") || s.equals("[\"\"]");
    }
}
