/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The user's notifications (the bell list and its badge) and what the user has
 * read: one notification, all of a unit, all of them, or an item of a module (table
 * read_states). Callers: LoginActivity, notification/Notification_MainActivity, the home screen,
 * MainActivity, utils/AppDelegate (checkNotification_Ignore, UPDATE_READ_STATE).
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
        r.add("READ_NOTIFI", true, NotificationHandlers::readNotifi);
        r.add("READ_NOTIFI_LIST", true, NotificationHandlers::readNotifiList);
        r.add("READ_ALL_NOTIFICATION", true, NotificationHandlers::readAllNotification);
        r.add("UPDATE_READ_STATE", true, NotificationHandlers::updateReadState);
    }

    /**
     * {api_token, action ("check"|"download"), limit, offset, property_id, property_unit_id,
     * tenant_property_id, occupant_unit_id, occupant_role} → Data {badgeCount: unread,
     * totalCount: all, results: [page of {notification_receiver_id, notification_module_code,
     * notification_item_id, notification_title, notification_message, actor_full_name,
     * received_at, read_at ("" = unread), property_id, property_unit_id}] newest first}.
     * Only the user's notifications of the given unit (all of the user's when no unit is given).
     * Paging as Notification_MainActivity sends it: it grows limit by the page size and sends
     * offset = limit - page size (20/0, 40/20, 60/40 ...), so the page is rows [offset, limit);
     * a limit not above offset is taken as a page size (rows [offset, offset + limit)).
     * No search term is sent: the screen searches the rows it has loaded.
     */
    static Reply notifi(Call c) {
        String unitId = unitOf(c);
        List<JSONObject> mine = forUser(c.store, c.user().optString("id"), unitId);
        int limit = Math.max(0, c.integer("limit", 20));
        int offset = Math.max(0, c.integer("offset", 0));
        int end = limit > offset ? limit : offset + limit;
        JSONArray results = new JSONArray();
        for (int i = offset; i < mine.size() && i < end; i++) {
            JSONObject n = Store.copy(mine.get(i));
            n.remove("user_id");
            results.put(n);
        }
        JSONObject data = new JSONObject();
        Store.put(data, "badgeCount", unread(mine));
        Store.put(data, "totalCount", mine.size());
        Store.put(data, "results", results);
        return Reply.success(data);
    }

    /**
     * {api_token, notification_receiver_id, property_id, property_unit_id, tenant_property_id,
     * occupant_unit_id, occupant_role} → marks that one notification of the user read (read_at
     * kept when it was read before); Data {notification_receiver_id, read_at, badgeCount: unread
     * left in the unit}.
     */
    static Reply readNotifi(Call c) {
        String id = c.required("notification_receiver_id", "The notification receiver id field is required.");
        String unitId = unitOf(c);
        JSONObject n = c.store.find("notifications", "notification_receiver_id", id);
        if (n == null || !n.optString("user_id").equals(c.user().optString("id"))) {
            return Reply.failed("Notification not found.");
        }
        markRead(n, Store.now());
        JSONObject data = new JSONObject();
        Store.put(data, "notification_receiver_id", id);
        Store.put(data, "read_at", n.optString("read_at"));
        Store.put(data, "badgeCount", unread(forUser(c.store, c.user().optString("id"), unitId)));
        return Reply.success(data);
    }

    /**
     * {api_token, property_id, property_unit_id, tenant_property_id, occupant_unit_id,
     * occupant_role} → marks all the user's notifications of that unit read (the notification
     * screen sends it before loading the list); Data {updated: how many were unread,
     * badgeCount: 0}.
     */
    static Reply readNotifiList(Call c) {
        String unitId = c.required("property_unit_id", "The property unit id field is required.");
        unitOf(c);
        String now = Store.now();
        int updated = 0;
        for (JSONObject n : forUser(c.store, c.user().optString("id"), unitId)) {
            if (markRead(n, now)) {
                updated++;
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "updated", updated);
        Store.put(data, "badgeCount", 0);
        return Reply.success(data);
    }

    /**
     * {api_token} → marks all the user's notifications read, in every unit; Data {updated,
     * badgeCount: 0}.
     */
    static Reply readAllNotification(Call c) {
        String now = Store.now();
        int updated = 0;
        for (JSONObject n : forUser(c.store, c.user().optString("id"), "")) {
            if (markRead(n, now)) {
                updated++;
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "updated", updated);
        Store.put(data, "badgeCount", 0);
        return Reply.success(data).message("All notifications have been marked as read.");
    }

    /**
     * {api_token, module (e.g. ANNC_MGMT), id (the item's id)} → records in table read_states
     * {user_id, module, item_id, read_at} that the user has read that item (first read kept);
     * Data {module, id, read_at}.
     */
    static Reply updateReadState(Call c) {
        String module = c.required("module", "The module field is required.");
        String id = c.required("id", "The id field is required.");
        String userId = c.user().optString("id");
        JSONObject row = readState(c.store, userId, module, id);
        if (row == null) {
            row = new JSONObject();
            Store.put(row, "user_id", userId);
            Store.put(row, "module", module);
            Store.put(row, "item_id", id);
            Store.put(row, "read_at", Store.now());
            c.store.insert("read_states", row);
        }
        JSONObject data = new JSONObject();
        Store.put(data, "module", module);
        Store.put(data, "id", id);
        Store.put(data, "read_at", row.optString("read_at"));
        return Reply.success(data);
    }

    private static JSONObject readState(Store s, String userId, String module, String id) {
        for (JSONObject row : s.findAll("read_states", "user_id", userId)) {
            if (module.equals(row.optString("module")) && id.equals(row.optString("item_id"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The call's property_unit_id ("" when none is given); answers failed when the user (a
     * resident) does not occupy that unit.
     */
    private static String unitOf(Call c) {
        String unitId = c.str("property_unit_id").trim();
        if (!unitId.isEmpty() && !c.store.isStaff(c.user()) && c.store.assignment(c.user(), unitId) == null) {
            throw new Reply.Failure("You do not have access to this unit.");
        }
        return unitId;
    }

    /** Sets read_at when the notification is unread; true when it was. */
    private static boolean markRead(JSONObject n, String now) {
        if (!n.optString("read_at").isEmpty()) {
            return false;
        }
        Store.put(n, "read_at", now);
        return true;
    }

    private static int unread(List<JSONObject> list) {
        int unread = 0;
        for (JSONObject n : list) {
            if (n.optString("read_at").isEmpty()) {
                unread++;
            }
        }
        return unread;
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
