/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Calls that need no session: the app configuration (about page, statement
 * disclaimers), the lookup lists (case categories, priorities, vehicle types, occupant roles,
 * ID types, the units of each property ...) and the contact-customer-service form.
 * Callers: AboutActivity, Fragment/AboutFragment, SOA/SOAActivity, the LOOKUP readers,
 * Customer/CustomerServiceActivity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportHandlers {

    private SupportHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("APP_CONFIG", false, SupportHandlers::appConfig);
        r.add("LOOKUP", false, SupportHandlers::lookup);
        r.add("CONTACT_SUBMISSION", false, SupportHandlers::contactSubmission);
    }

    /** {} → Data {app_config: {about_url, general_disclaimer_short/_long/_pre_short/_pre_long}}. */
    static Reply appConfig(Call c) {
        JSONObject data = new JSONObject();
        Store.put(data, "app_config", Store.copy(c.store.object("app_config")));
        return Reply.success(data);
    }

    /**
     * {} → Data: the seed's lookup lists plus property_unit_list [{property_id, property_name,
     * property_units: [unit (see VpHandlers.unitView)]}] built from the current properties
     * and units.
     */
    static Reply lookup(Call c) {
        JSONObject data = Store.copy(c.store.object("lookup"));
        JSONArray list = new JSONArray();
        JSONArray properties = c.store.table("properties");
        for (int i = 0; i < properties.length(); i++) {
            JSONObject p = properties.optJSONObject(i);
            if (p == null) {
                continue;
            }
            JSONArray units = new JSONArray();
            for (JSONObject u : c.store.findAll("units", "property_id", p.optString("id"))) {
                // The ad-hoc checklist and its sign-off read the unit as the staff screens do (owner_id ...).
                units.put(VpHandlers.unitView(c.store, u));
            }
            JSONObject entry = new JSONObject();
            Store.put(entry, "property_id", p.optString("id"));
            Store.put(entry, "property_name", p.optString("name"));
            Store.put(entry, "property_units", units);
            list.put(entry);
        }
        Store.put(data, "property_unit_list", list);
        return Reply.success(data);
    }

    /**
     * {name, contact_no, message, username (ID number typed at login, may be "")} + optional
     * image part "attachment" → stored in table contact_submissions (attachment kept as an
     * upload); Data {id}.
     */
    static Reply contactSubmission(Call c) {
        String name = c.required("name", "The name field is required.");
        String contact = c.required("contact_no", "The contact no field is required.");
        String message = c.str("message");
        JSONObject row = new JSONObject();
        Store.put(row, "id", c.store.nextId("contact_submissions", "id"));
        Store.put(row, "name", name);
        Store.put(row, "contact_no", contact);
        Store.put(row, "message", message);
        Store.put(row, "username", c.str("username").trim());
        JSONObject user = c.store.userForToken(c.str("api_token").trim());
        Store.put(row, "user_id", user == null ? "" : user.optString("id"));
        Multipart.Part file = c.file("attachment");
        Store.put(row, "attachment", file == null ? JSONObject.NULL : c.store.saveUpload(file));
        Store.put(row, "created_at", Store.now());
        c.store.insert("contact_submissions", row);

        JSONObject data = new JSONObject();
        Store.put(data, "id", row.optString("id"));
        return Reply.success(data).message("Thank you for your submission.");
    }
}
