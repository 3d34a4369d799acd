/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The intercom: the management user groups a unit can call (table
 * intercom_usergroups) and the call sessions (table intercom_calls): a unit's call to a group,
 * opened by INTECOM_GET_SESSION and rung by INTECOM_MAKE_CALL, and the calls from management
 * that ring on a unit's phone; their status, and the rejection that ends a ringing call. The
 * video credentials (apiKey, token) are only handed on: the video service cannot be had here.
 * Callers: Intercom/IntercomActivity, popwindow/Main3Activity, utils/AppDelegate.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.UUID;

final class IntercomHandlers {

    private IntercomHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("INTECOM_GET_USERGROUP_LIST", true, IntercomHandlers::usergroupList);
        r.add("INTECOM_GET_SESSION", true, IntercomHandlers::getSession);
        r.add("INTECOM_MAKE_CALL", true, IntercomHandlers::makeCall);
        r.add("INTECOM_CALL_STATUS", true, IntercomHandlers::callStatus);
        r.add("INTECOM_REJECT_CALL", true, IntercomHandlers::rejectCall);
    }

    /**
     * {api_token} → Data [{property_id, intercom_usergroups: [{id, name}]}], one entry for each
     * property of the user (the app keeps the entry of its current property).
     */
    static Reply usergroupList(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONArray groups = new JSONArray();
            for (JSONObject g : c.store.findAll("intercom_usergroups", "property_id", pid)) {
                JSONObject group = new JSONObject();
                Store.put(group, "id", g.optString("id"));
                Store.put(group, "name", g.optString("name"));
                groups.put(group);
            }
            JSONObject entry = new JSONObject();
            Store.put(entry, "property_id", pid);
            Store.put(entry, "intercom_usergroups", groups);
            out.put(entry);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_id, module_type, to_type, item_id (user group id)} → a new session
     * (status "open") to a group of one of the user's properties; Data {sessionId, token, apiKey}.
     */
    static Reply getSession(Call c) {
        String propertyId = c.required("property_id", "The property id field is required.");
        String groupId = c.required("item_id", "The item id field is required.");
        JSONObject group = c.store.find("intercom_usergroups", "id", groupId);
        if (!c.store.propertyIds(c.user()).contains(propertyId) || group == null
                || !propertyId.equals(group.optString("property_id"))) {
            return Reply.failed("User group not found.");
        }
        JSONObject call = new JSONObject();
        Store.put(call, "session_id", "2_" + UUID.randomUUID().toString().replace("-", ""));
        Store.put(call, "token", "T1==" + UUID.randomUUID().toString().replace("-", ""));
        Store.put(call, "property_id", propertyId);
        Store.put(call, "module_type", c.str("module_type"));
        Store.put(call, "to_type", c.str("to_type"));
        Store.put(call, "item_id", groupId);
        Store.put(call, "item_name", group.optString("name"));
        Store.put(call, "created_by", c.user().optString("id"));
        Store.put(call, "status", "open");
        c.store.insert("intercom_calls", call);
        JSONObject data = new JSONObject();
        Store.put(data, "sessionId", call.optString("session_id"));
        Store.put(data, "token", call.optString("token"));
        Store.put(data, "apiKey", c.store.object("intercom").optString("api_key"));
        return Reply.success(data);
    }

    /**
     * {api_token, property_id, session_id, caller_type, caller_property_unit_id, module_type,
     * to_type, item_type, item_id} → the user's open session rings the group from one of the
     * user's units: status "ringing", caller fields, started_at; Data {session_id, status}.
     */
    static Reply makeCall(Call c) {
        String propertyId = c.required("property_id", "The property id field is required.");
        String sessionId = c.required("session_id", "The session id field is required.");
        String unitId = c.required("caller_property_unit_id", "The caller property unit id field is required.");
        JSONObject call = c.store.find("intercom_calls", "session_id", sessionId);
        if (call == null || !propertyId.equals(call.optString("property_id"))
                || !c.user().optString("id").equals(call.optString("created_by"))
                || !call.optString("item_id").equals(c.str("item_id"))) {
            return Reply.failed("Call session not found.");
        }
        JSONObject unit = c.store.unit(unitId);
        if (c.store.assignment(c.user(), unitId) == null || unit == null || !propertyId.equals(unit.optString("property_id"))) {
            return Reply.failed("Unit not found.");
        }
        if (!"open".equals(call.optString("status"))) {
            return Reply.failed("This call has already been made.");
        }
        Store.put(call, "status", "ringing");
        Store.put(call, "caller_type", c.str("caller_type"));
        Store.put(call, "property_unit_id", unitId);
        Store.put(call, "caller_name", unit.optString("unit_number"));
        Store.put(call, "item_type", c.str("item_type"));
        Store.put(call, "started_at", Store.now());
        JSONObject data = new JSONObject();
        Store.put(data, "session_id", sessionId);
        Store.put(data, "status", "ringing");
        return Reply.success(data);
    }

    /**
     * {api_token, property_id, session_id} → Data {session_id, status}: "failed" once the call
     * has ended (rejected), else its status ("open", "ringing"). The session must be the user's
     * own or ring on one of the user's units.
     */
    static Reply callStatus(Call c) {
        String propertyId = c.required("property_id", "The property id field is required.");
        JSONObject call = userCall(c, propertyId, c.required("session_id", "The session id field is required."));
        if (call == null) {
            return Reply.failed("Call session not found.");
        }
        String status = call.optString("status");
        JSONObject data = new JSONObject();
        Store.put(data, "session_id", call.optString("session_id"));
        Store.put(data, "status", status.equals("rejected") ? "failed" : status);
        return Reply.success(data);
    }

    /**
     * {api_token, property_id, session_id} → the ringing call of that session on one of the
     * user's units is rejected, which ends it: status "rejected", rejected_by, ended_at; Data
     * {session_id, status}. A call that is no longer ringing cannot be rejected.
     */
    static Reply rejectCall(Call c) {
        String propertyId = c.required("property_id", "The property id field is required.");
        String sessionId = c.required("session_id", "The session id field is required.");
        JSONObject call = c.store.find("intercom_calls", "session_id", sessionId);
        if (call == null || !propertyId.equals(call.optString("property_id"))
                || c.store.assignment(c.user(), call.optString("property_unit_id")) == null) {
            return Reply.failed("Call session not found.");
        }
        if (!"ringing".equals(call.optString("status"))) {
            return Reply.failed("This call has already ended.");
        }
        Store.put(call, "status", "rejected");
        Store.put(call, "rejected_by", c.user().optString("id"));
        Store.put(call, "ended_at", Store.now());
        JSONObject data = new JSONObject();
        Store.put(data, "session_id", sessionId);
        Store.put(data, "status", "rejected");
        return Reply.success(data);
    }

    /** The call of the session in that property that the user made or that rings on their unit. */
    private static JSONObject userCall(Call c, String propertyId, String sessionId) {
        JSONObject call = c.store.find("intercom_calls", "session_id", sessionId);
        if (call == null || !propertyId.equals(call.optString("property_id"))) {
            return null;
        }
        boolean own = c.user().optString("id").equals(call.optString("created_by"));
        return own || c.store.assignment(c.user(), call.optString("property_unit_id")) != null ? call : null;
    }
}
