/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The user's notifications (the bell list and its badge). Callers:
 * LoginActivity, notification/Notification_MainActivity, the home screen.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class NotificationHandlers {

    private NotificationHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("NOTIFI", true, NotificationHandlers::notifi);
    }

    /**
     * {api_token, action ("check"|"download"), limit, offset, property_id, property_unit_id,
     * tenant_property_id, occupant_unit_id, occupant_role} → Data {badgeCount: unread,
     * totalCount: all, results: [page of {notification_receiver_id, notification_module_code,
     * notification_item_id, notification_title, notification_message, actor_full_name,
     * received_at, read_at ("" = unread), property_id, property_unit_id}] newest first}.
     * Only the user's notifications of the given unit (all of the user's when no unit is given).
     */
    static Reply notifi(Call c) {
        String unitId = c.str("property_unit_id").trim();
        if (!unitId.isEmpty() && !c.store.isStaff(c.user()) && c.store.assignment(c.user(), unitId) == null) {
            return Reply.failed("You do not have access to this unit.");
        }
        List<JSONObject> mine = forUser(c.store, c.user().optString("id"), unitId);
        int unread = 0;
        for (JSONObject n : mine) {
            if (n.optString("read_at").isEmpty()) {
                unread++;
            }
        }
        int limit = Math.max(0, c.integer("limit", 20));
        int offset = Math.max(0, c.integer("offset", 0));
        JSONArray results = new JSONArray();
        for (int i = offset; i < mine.size() && i < offset + limit; i++) {
            JSONObject n = Store.copy(mine.get(i));
            n.remove("user_id");
            results.put(n);
        }
        JSONObject data = new JSONObject();
        Store.put(data, "badgeCount", unread);
        Store.put(data, "totalCount", mine.size());
        Store.put(data, "results", results);
        return Reply.success(data);
    }

    /** The user's notifications (of one unit when unitId is not empty), newest first. */
    static List<JSONObject> forUser(Store s, String userId, String unitId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : s.findAll("notifications", "user_id", userId)) {
            if (unitId.isEmpty() || unitId.equals(n.optString("property_unit_id"))) {
                out.add(n);
            }
        }
        out.sort((a, b) -> b.optString("received_at").compareTo(a.optString("received_at")));
        return out;
    }
}
