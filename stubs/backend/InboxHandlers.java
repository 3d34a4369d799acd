/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). The inbox and the announcements. Inbox messages are threads of a unit (table
 * inbox_messages: the sender unit property_unit_id, the receiving unit receiver_property_unit_id,
 * read_by = the users who have read the latest post) whose posts are in table inbox_details
 * (message_id = the thread's id); the recipient types and their categories come from tables
 * inbox_types and inbox_categories. Announcements are per property (table announcements); what a
 * user has read is recorded by UPDATE_READ_STATE (NotificationHandlers).
 * Callers: Fragment/Inbox_Fragment, Content/InboxActivity, Inbox/New_inbox_activity,
 * Fragment/Announcement_Fragment.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class InboxHandlers {

    private InboxHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("INBOX", true, InboxHandlers::inbox);
        r.add("INBOX_PAGE", true, InboxHandlers::inboxPage);
        r.add("INBOX_SINGLE", true, InboxHandlers::inboxSingle);
        r.add("READ_INBOX", true, InboxHandlers::readInbox);
        r.add("REPLY_INBOX", true, InboxHandlers::replyInbox);
        r.add("DELETE_INBOX", true, InboxHandlers::deleteInbox);
        r.add("COMPOSS_INBOX", true, InboxHandlers::composeInbox);
        r.add("ANNOUNCEMENT", true, InboxHandlers::announcement);
        r.add("ANNOUNCEMENT_PAGE", true, InboxHandlers::announcementPage);
        r.add("ANNOUNCEMENT_SINGLE", true, InboxHandlers::announcementSingle);
    }

    // ------------------------------------------------------------------ inbox

    /**
     * {api_token} → Data {messages: [thread (see view)] of all the user's units, latest first;
     * myproperties: [{property_unit_id, unit_number, property_id, property_name}];
     * types: [{key, value, sub: [{property_unit_id, property_name, unit_number, category:
     * [{category_id, category_name}]}]}]}. The compose screen builds its From/To/Category pickers
     * from myproperties and types; a management_office message goes to the office of one of the
     * user's units.
     */
    static Reply inbox(Call c) {
        JSONArray units = new JSONArray();
        JSONArray sub = new JSONArray();
        for (JSONObject a : c.store.assignments(c.user())) {
            JSONObject unit = c.store.unit(a.optString("property_unit_id"));
            if (unit == null) {
                continue;
            }
            JSONObject property = c.store.property(unit.optString("property_id"));
            JSONObject u = new JSONObject();
            Store.put(u, "property_unit_id", unit.optString("property_unit_id"));
            Store.put(u, "unit_number", unit.optString("unit_number"));
            Store.put(u, "property_id", unit.optString("property_id"));
            Store.put(u, "property_name", property == null ? "" : property.optString("name"));
            units.put(u);
            JSONObject s = Store.copy(u);
            JSONArray categories = new JSONArray();
            for (JSONObject cat : c.store.findAll("inbox_categories", "property_id", unit.optString("property_id"))) {
                JSONObject item = new JSONObject();
                Store.put(item, "category_id", cat.optString("category_id"));
                Store.put(item, "category_name", cat.optString("category_name"));
                categories.put(item);
            }
            Store.put(s, "category", categories);
            sub.put(s);
        }
        JSONArray types = new JSONArray();
        JSONArray seeded = c.store.table("inbox_types");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject t = Store.copy(seeded.optJSONObject(i));
            Store.put(t, "sub", sub);
            types.put(t);
        }
        JSONArray messages = new JSONArray();
        for (JSONObject m : threads(c, "")) {
            messages.put(view(c, m));
        }
        JSONObject data = new JSONObject();
        Store.put(data, "messages", messages);
        Store.put(data, "myproperties", units);
        Store.put(data, "types", types);
        return Reply.success(data);
    }

    /**
     * {api_token, limit, from_id ("0" = first page, else the id of the last thread the app has),
     * property_unit_id, property_id} → Data {messages: the next limit threads of that unit (sent
     * or received), latest first}; an empty page ends the list.
     */
    static Reply inboxPage(Call c) {
        String unitId = c.required("property_unit_id", "The property unit id field is required.");
        if (c.store.assignment(c.user(), unitId) == null) {
            return Reply.failed("You do not have access to this unit.");
        }
        List<JSONObject> all = threads(c, unitId);
        JSONArray messages = new JSONArray();
        for (JSONObject m : page(all, c.str("from_id").trim(), c.integer("limit", 10))) {
            messages.put(view(c, m));
        }
        JSONObject data = new JSONObject();
        Store.put(data, "messages", messages);
        return Reply.success(data);
    }

    /** {api_token, id} → Data {messages: [that thread]} (a notification or banner opens it). */
    static Reply inboxSingle(Call c) {
        JSONObject m = visibleThread(c, c.required("id", "The id field is required."));
        JSONObject data = new JSONObject();
        Store.put(data, "messages", new JSONArray().put(view(c, m)));
        return Reply.success(data);
    }

    /** {api_token, message_id} → the thread is read by the user; Data {message_id, read_status "true"}. */
    static Reply readInbox(Call c) {
        JSONObject m = visibleThread(c, c.required("message_id", "The message id field is required."));
        markRead(m, c.user().optString("id"));
        JSONObject data = new JSONObject();
        Store.put(data, "message_id", m.optString("id"));
        Store.put(data, "read_status", "true");
        return Reply.success(data);
    }

    /**
     * {api_token, message_id, priority, message} + optional image part "images" → a post by the
     * user joins the thread (latest first), which moves to the top and is unread for the others;
     * only where the thread allows replies; Data {message_id, id (the post)}.
     */
    static Reply replyInbox(Call c) {
        JSONObject m = visibleThread(c, c.required("message_id", "The message id field is required."));
        if (!"1".equals(m.optString("allow_reply"))) {
            return Reply.failed("Replies are not allowed for this message.");
        }
        Multipart.Part photo = c.file("images");
        String text = c.str("message").trim();
        if (text.isEmpty() && photo == null) {
            return Reply.failed("The message field is required.");
        }
        JSONObject post = addPost(c, m.optString("id"), text, photo);
        JSONObject data = new JSONObject();
        Store.put(data, "message_id", m.optString("id"));
        Store.put(data, "id", post.optString("id"));
        return Reply.success(data).message("Reply sent.");
    }

    /** {api_token, message_id} → the thread and its posts are deleted; Data {message_id}. */
    static Reply deleteInbox(Call c) {
        JSONObject m = visibleThread(c, c.required("message_id", "The message id field is required."));
        String id = m.optString("id");
        remove(c.store.table("inbox_messages"), "id", id);
        remove(c.store.table("inbox_details"), "message_id", id);
        JSONObject data = new JSONObject();
        Store.put(data, "message_id", id);
        return Reply.success(data).message("Message deleted.");
    }

    /**
     * {api_token, property_unit_id (the recipient: a sub entry of the type), from_property_unit_id,
     * category (category_id or ""), priority (a LOOKUP priority_level, "" = the first), type (a
     * types key), subject, message} + optional image part "images" → a new thread with its first
     * post; Data {id}.
     */
    static Reply composeInbox(Call c) {
        String from = c.required("from_property_unit_id", "The from field is required.");
        String to = c.required("property_unit_id", "The to field is required.");
        String type = c.required("type", "The type field is required.");
        String subject = c.required("subject", "The subject field is required.");
        String text = c.required("message", "The message field is required.");
        if (c.store.assignment(c.user(), from) == null) {
            return Reply.failed("You do not have access to this unit.");
        }
        if (c.store.find("inbox_types", "key", type) == null) {
            return Reply.failed("The selected type is invalid.");
        }
        // management_office: the office of one of the user's units
        JSONObject toUnit = c.store.unit(to);
        if (toUnit == null || c.store.assignment(c.user(), to) == null) {
            return Reply.failed("The selected recipient is invalid.");
        }
        String category = c.str("category").trim();
        if (!category.isEmpty()) {
            JSONObject cat = c.store.find("inbox_categories", "category_id", category);
            if (cat == null || !cat.optString("property_id").equals(toUnit.optString("property_id"))) {
                return Reply.failed("The selected category is invalid.");
            }
        }
        JSONArray levels = c.store.object("lookup").optJSONArray("priority_level");
        String priority = c.str("priority").trim();
        if (priority.isEmpty() || priority.equals("-")) {
            priority = levels == null ? "" : levels.optString(0);
        } else if (levels != null && !levels.toString().contains("\"" + priority + "\"")) {
            return Reply.failed("The selected priority is invalid.");
        }
        String now = Store.now();
        JSONObject m = new JSONObject();
        Store.put(m, "id", c.store.nextId("inbox_messages", "id"));
        Store.put(m, "property_id", toUnit.optString("property_id"));
        Store.put(m, "property_unit_id", from);
        Store.put(m, "receiver_property_unit_id", to);
        Store.put(m, "type", type);
        Store.put(m, "category_id", category);
        Store.put(m, "subject", subject);
        Store.put(m, "priority", priority);
        Store.put(m, "allow_reply", "1");
        Store.put(m, "created_by", c.user().optString("id"));
        Store.put(m, "created_at", now);
        Store.put(m, "updated_at", now);
        Store.put(m, "read_by", new JSONArray());
        c.store.insert("inbox_messages", m);
        addPost(c, m.optString("id"), text, c.file("images"));
        JSONObject data = new JSONObject();
        Store.put(data, "id", m.optString("id"));
        return Reply.success(data).message("Message sent.");
    }

    /** The threads the user sees (of one unit when unitId is not empty), latest first. */
    private static List<JSONObject> threads(Call c, String unitId) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = c.store.table("inbox_messages");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject m = rows.optJSONObject(i);
            if (m == null) {
                continue;
            }
            String sender = m.optString("property_unit_id");
            String receiver = m.optString("receiver_property_unit_id");
            boolean mine = unitId.isEmpty()
                    ? c.store.assignment(c.user(), sender) != null || c.store.assignment(c.user(), receiver) != null
                    : unitId.equals(sender) || unitId.equals(receiver);
            if (mine) {
                out.add(m);
            }
        }
        out.sort((a, b) -> {
            int byTime = b.optString("updated_at").compareTo(a.optString("updated_at"));
            return byTime != 0 ? byTime : Long.compare(num(b.optString("id")), num(a.optString("id")));
        });
        return out;
    }

    /** A thread of one of the user's units; answers failed when there is none with that id. */
    private static JSONObject visibleThread(Call c, String id) {
        for (JSONObject m : threads(c, "")) {
            if (m.optString("id").equals(id)) {
                return m;
            }
        }
        throw new Reply.Failure("Message not found.");
    }

    /**
     * A thread as the app reads it: {id, subject, type, allow_reply, priority, read_status
     * ("true"/"false" for this user), updated_at, property_id, property_unit_id,
     * receiver_property_unit_id, category_id, details: [{id, message_id, message, attachments:
     * [{attachment (URL)}], updated_at, user: {name, photo}}] latest first}.
     */
    private static JSONObject view(Call c, JSONObject m) {
        JSONObject o = Store.copy(m);
        JSONArray readBy = m.optJSONArray("read_by");
        o.remove("read_by");
        o.remove("created_by");
        Store.put(o, "read_status", readBy != null && readBy.toString().contains("\"" + c.user().optString("id") + "\"")
                ? "true" : "false");
        List<JSONObject> posts = c.store.findAll("inbox_details", "message_id", m.optString("id"));
        posts.sort((a, b) -> {
            int byTime = b.optString("updated_at").compareTo(a.optString("updated_at"));
            return byTime != 0 ? byTime : Long.compare(num(b.optString("id")), num(a.optString("id")));
        });
        JSONArray details = new JSONArray();
        for (JSONObject p : posts) {
            JSONObject d = new JSONObject();
            Store.put(d, "id", p.optString("id"));
            Store.put(d, "message_id", p.optString("message_id"));
            Store.put(d, "message", p.optString("message"));
            Store.put(d, "attachments", p.optJSONArray("attachments") == null ? new JSONArray() : Store.copy(p.optJSONArray("attachments")));
            Store.put(d, "updated_at", p.optString("updated_at"));
            JSONObject author = p.optString("user_id").isEmpty() ? null : c.store.user(p.optString("user_id"));
            JSONObject user = new JSONObject();
            Store.put(user, "name", author == null ? p.optString("name", "Management Office") : author.optString("name"));
            Store.put(user, "photo", author == null ? "" : author.optString("photo"));
            Store.put(d, "user", user);
            details.put(d);
        }
        Store.put(o, "details", details);
        return o;
    }

    /** Adds a post by the user to thread id; the thread moves up and is read only by its author. */
    private static JSONObject addPost(Call c, String id, String text, Multipart.Part photo) {
        String now = Store.now();
        JSONObject post = new JSONObject();
        Store.put(post, "id", c.store.nextId("inbox_details", "id"));
        Store.put(post, "message_id", id);
        Store.put(post, "user_id", c.user().optString("id"));
        Store.put(post, "message", text.isEmpty() ? "Image" : text);
        JSONArray attachments = new JSONArray();
        if (photo != null) {
            JSONObject a = new JSONObject();
            Store.put(a, "attachment", c.store.saveUpload(photo).optString("url"));
            attachments.put(a);
        }
        Store.put(post, "attachments", attachments);
        Store.put(post, "updated_at", now);
        c.store.insert("inbox_details", post);
        JSONObject m = c.store.find("inbox_messages", "id", id);
        Store.put(m, "updated_at", now);
        Store.put(m, "read_by", new JSONArray().put(c.user().optString("id")));
        return post;
    }

    private static void markRead(JSONObject m, String userId) {
        JSONArray readBy = m.optJSONArray("read_by");
        if (readBy == null) {
            readBy = new JSONArray();
            Store.put(m, "read_by", readBy);
        }
        if (!readBy.toString().contains("\"" + userId + "\"")) {
            readBy.put(userId);
        }
    }

    // ------------------------------------------------------------------ announcements

    /**
     * {api_token} → Data [announcement (see announcementView)] of all the user's properties,
     * published ones only, latest first. The app keeps those of the current property whose
     * expired_at has not passed.
     */
    static Reply announcement(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject a : announcements(c, "")) {
            out.put(announcementView(c, a));
        }
        return Reply.success(out);
    }

    /**
     * {api_token, limit, from_id ("0" = first page, else the last id the app has), property_id}
     * → Data [the next limit announcements of that property, latest first].
     */
    static Reply announcementPage(Call c) {
        String propertyId = c.required("property_id", "The property id field is required.");
        if (!c.store.propertyIds(c.user()).contains(propertyId)) {
            return Reply.failed("You do not have access to this property.");
        }
        JSONArray out = new JSONArray();
        for (JSONObject a : page(announcements(c, propertyId), c.str("from_id").trim(), c.integer("limit", 10))) {
            out.put(announcementView(c, a));
        }
        return Reply.success(out);
    }

    /** {api_token, id} → Data {announcement} (a banner or notification opens it). */
    static Reply announcementSingle(Call c) {
        String id = c.required("id", "The id field is required.");
        for (JSONObject a : announcements(c, "")) {
            if (a.optString("id").equals(id)) {
                return Reply.success(announcementView(c, a));
            }
        }
        return Reply.failed("Announcement not found.");
    }

    /** Published announcements of the user's properties (of one when propertyId is not empty), latest first. */
    private static List<JSONObject> announcements(Call c, String propertyId) {
        List<String> mine = c.store.propertyIds(c.user());
        String now = Store.now();
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = c.store.table("announcements");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject a = rows.optJSONObject(i);
            if (a != null && mine.contains(a.optString("property_id"))
                    && (propertyId.isEmpty() || propertyId.equals(a.optString("property_id")))
                    && a.optString("published_at").compareTo(now) <= 0) {
                out.add(a);
            }
        }
        out.sort((a, b) -> {
            int byTime = b.optString("published_at").compareTo(a.optString("published_at"));
            return byTime != 0 ? byTime : Long.compare(num(b.optString("id")), num(a.optString("id")));
        });
        return out;
    }

    /**
     * {id, user_id, property_id, property_name, subject, content, content_richText (HTML), image,
     * published_at, published_by, expired_at ("yyyy-MM-dd HH:mm:ss")}.
     */
    private static JSONObject announcementView(Call c, JSONObject a) {
        JSONObject o = Store.copy(a);
        JSONObject property = c.store.property(a.optString("property_id"));
        Store.put(o, "property_name", property == null ? "" : property.optString("name"));
        return o;
    }

    // ------------------------------------------------------------------ helpers

    /** The rows after the one with id fromId ("0" or "": from the start), at most limit of them. */
    private static List<JSONObject> page(List<JSONObject> all, String fromId, int limit) {
        int start = 0;
        if (!fromId.isEmpty() && !fromId.equals("0")) {
            start = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).optString("id").equals(fromId)) {
                    start = i + 1;
                    break;
                }
            }
        }
        int size = limit > 0 ? limit : 10;
        return all.subList(start, Math.min(all.size(), start + size));
    }

    private static void remove(JSONArray rows, String field, String value) {
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value.equals(row.optString(field))) {
                rows.remove(i);
            }
        }
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
