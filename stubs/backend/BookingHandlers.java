/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Facility booking: the facilities of the user's properties (table facilities,
 * grouped by table facility_groups) with their free and taken time slots, computed from each
 * facility's operating hours and the bookings kept in table bookings; the unit's bookings as
 * upcoming and history pages; adding and cancelling a booking. Callers: Fragment/MyBooking_Fragment,
 * MyBooking/Add_MyBooking_Activity(2), Menu_Fragment/Facilites_Fragment, Content/BookingActivity,
 * Content/FacilityActivity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class BookingHandlers {

    private static final String AVAILABLE = "Available";
    private static final String TAKEN = "Not Available";
    private static final String CANCELLED = "Cancelled";

    private BookingHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("FACILITY", true, BookingHandlers::facility);
        r.add("FACILITY_V2", true, BookingHandlers::facilityV2);
        r.add("MY_BOOKING", true, BookingHandlers::myBooking);
        r.add("MY_BOOKING_UPCOMING", true, c -> page(c, true));
        r.add("MY_BOOKING_HISTORY", true, c -> page(c, false));
        r.add("MY_BOOKING_SINGLE", true, BookingHandlers::single);
        r.add("ADD_BOOKING", true, BookingHandlers::addBooking);
        r.add("DELETE_BOOKING", true, BookingHandlers::deleteBooking);
    }

    // ------------------------------------------------------------------ facilities

    /**
     * {api_token} → Data [facility, ...]: every facility of the user's properties (see
     * facilityView), each with property_name.
     */
    static Reply facility(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONObject property = c.store.property(pid);
            for (JSONObject f : c.store.findAll("facilities", "property_id", pid)) {
                JSONObject view = facilityView(c.store, f);
                Store.put(view, "property_name", property == null ? "" : property.optString("name"));
                out.put(view);
            }
        }
        return Reply.success(out);
    }

    /**
     * {api_token} → Data [{property_id, property_name, facility_groups: [{id, name, picture,
     * description, facilities: [facility, ...]}]}] for each of the user's properties.
     */
    static Reply facilityV2(Call c) {
        JSONArray out = new JSONArray();
        for (String pid : c.store.propertyIds(c.user())) {
            JSONObject property = c.store.property(pid);
            JSONArray groups = new JSONArray();
            for (JSONObject g : c.store.findAll("facility_groups", "property_id", pid)) {
                JSONObject group = Store.copy(g);
                JSONArray facilities = new JSONArray();
                for (JSONObject f : c.store.findAll("facilities", "facility_group_id", g.optString("id"))) {
                    facilities.put(facilityView(c.store, f));
                }
                Store.put(group, "facilities", facilities);
                groups.put(group);
            }
            JSONObject item = new JSONObject();
            Store.put(item, "property_id", pid);
            Store.put(item, "property_name", property == null ? "" : property.optString("name"));
            Store.put(item, "facility_groups", groups);
            out.put(item);
        }
        return Reply.success(out);
    }

    /** A facility record plus booking_date_slot (see slots). */
    private static JSONObject facilityView(Store s, JSONObject f) {
        JSONObject view = Store.copy(f);
        Store.put(view, "booking_date_slot", slots(s, f));
        return view;
    }

    /**
     * [{date: "yyyy-MM-dd", timeslot: [{time_start: "HH:mm", time_end, time_start_formatted:
     * "h:mm AM", time_end_formatted, status: "Available"|"Not Available"}]}] for each day from
     * today + min_days_booking to today + days_booking_ahead, in date order. The slots run from
     * operating_hours_from in steps of slot_minutes up to operating_hours_to; a slot that a
     * booking not cancelled holds is "Not Available". [] when the facility needs no booking.
     */
    static JSONArray slots(Store s, JSONObject f) {
        JSONArray days = new JSONArray();
        if (!"1".equals(f.optString("require_booking"))) {
            return days;
        }
        List<String> taken = takenStarts(s, f.optString("id"));
        int from = minutes(f.optString("operating_hours_from"));
        int to = minutes(f.optString("operating_hours_to"));
        int step = Math.max(1, integer(f.optString("slot_minutes"), 60));
        Calendar day = today();
        day.add(Calendar.DAY_OF_MONTH, integer(f.optString("min_days_booking"), 0));
        Calendar last = today();
        last.add(Calendar.DAY_OF_MONTH, integer(f.optString("days_booking_ahead"), 0));
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        while (!day.after(last)) {
            String date = ymd.format(day.getTime());
            JSONArray timeslot = new JSONArray();
            for (int start = from; from >= 0 && start + step <= to; start += step) {
                JSONObject slot = new JSONObject();
                Store.put(slot, "time_start", hhmm(start));
                Store.put(slot, "time_end", hhmm(start + step));
                Store.put(slot, "time_start_formatted", ampm(start));
                Store.put(slot, "time_end_formatted", ampm(start + step));
                Store.put(slot, "status", taken.contains(date + " " + hhmm(start) + ":00") ? TAKEN : AVAILABLE);
                timeslot.put(slot);
            }
            JSONObject entry = new JSONObject();
            Store.put(entry, "date", date);
            Store.put(entry, "timeslot", timeslot);
            days.put(entry);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    /** "yyyy-MM-dd HH:mm:ss" starts of the slots held by the facility's bookings not cancelled. */
    private static List<String> takenStarts(Store s, String facilityId) {
        List<String> out = new ArrayList<>();
        for (JSONObject b : s.findAll("bookings", "facility_id", facilityId)) {
            if (CANCELLED.equalsIgnoreCase(b.optString("status"))) {
                continue;
            }
            JSONArray slots = b.optJSONArray("timeslots");
            for (int i = 0; slots != null && i < slots.length(); i++) {
                out.add(slots.optJSONObject(i).optString("time_start"));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ bookings

    /** {api_token} → Data [booking, ...]: the bookings of all the user's units (see bookingView). */
    static Reply myBooking(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject a : c.store.assignments(c.user())) {
            for (JSONObject b : c.store.findAll("bookings", "property_unit_id", a.optString("property_unit_id"))) {
                out.put(bookingView(c.store, b));
            }
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_unit_id, limit, from_id} → Data: one page of the unit's bookings,
     * upcoming (book_from today or later, soonest first) or history (earlier, latest first); the
     * page starts after the booking whose id is from_id ("0": at the start).
     */
    static Reply page(Call c, boolean upcoming) {
        String unitId = c.str("property_unit_id").trim();
        if (c.store.assignment(c.user(), unitId) == null) {
            return Reply.failed("You have no access to this unit.");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today().getTime()) + " 00:00:00";
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : c.store.findAll("bookings", "property_unit_id", unitId)) {
            if (upcoming == (b.optString("book_from").compareTo(today) >= 0)) {
                list.add(b);
            }
        }
        Comparator<JSONObject> order = Comparator.comparing((JSONObject b) -> b.optString("book_from"))
                .thenComparing(b -> integer(b.optString("id"), 0));
        list.sort(upcoming ? order : order.reversed());
        String fromId = c.str("from_id").trim();
        int start = 0;
        for (int i = 0; !fromId.isEmpty() && !fromId.equals("0") && i < list.size(); i++) {
            if (list.get(i).optString("id").equals(fromId)) {
                start = i + 1;
            }
        }
        int limit = c.integer("limit", 10);
        JSONArray out = new JSONArray();
        for (int i = start; i < list.size() && (limit <= 0 || out.length() < limit); i++) {
            out.put(bookingView(c.store, list.get(i)));
        }
        return Reply.success(out);
    }

    /** {api_token, from_id: id or booking_id} → Data [booking] of one of the user's units. */
    static Reply single(Call c) {
        JSONObject b = ownBooking(c, c.required("from_id", "Booking not found."));
        return Reply.success(new JSONArray().put(bookingView(c.store, b)));
    }

    /**
     * {api_token, unit_id, facility_id, booking_date: "yyyy-MM-dd", timeslots: [{time_start:
     * "yyyy-MM-dd HH:mm[:ss]", time_end}]} → a booking of the free slots, "Pending" where the
     * facility needs approval, else "Approved"; Data [booking].
     */
    static Reply addBooking(Call c) {
        String unitId = c.str("unit_id").trim();
        JSONObject unit = c.store.unit(unitId);
        if (unit == null || c.store.assignment(c.user(), unitId) == null) {
            return Reply.failed("Please choose your unit.");
        }
        JSONObject f = c.store.find("facilities", "id", c.str("facility_id").trim());
        if (f == null || !f.optString("property_id").equals(unit.optString("property_id"))) {
            return Reply.failed("Facility not found.");
        }
        String date = c.str("booking_date").trim();
        JSONArray free = null;
        JSONArray days = slots(c.store, f);
        for (int i = 0; i < days.length(); i++) {
            if (days.optJSONObject(i).optString("date").equals(date)) {
                free = days.optJSONObject(i).optJSONArray("timeslot");
            }
        }
        if (free == null) {
            return Reply.failed("This facility cannot be booked on " + (date.isEmpty() ? "that day" : date) + ".");
        }
        JSONArray wanted = c.data.optJSONArray("timeslots");
        if (wanted == null || wanted.length() == 0) {
            return Reply.failed("Please choose your time.");
        }
        String status = "1".equals(f.optString("require_booking_approval")) ? "Pending" : "Approved";
        JSONArray held = new JSONArray();
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject w = wanted.optJSONObject(i);
            String start = seconds(w == null ? "" : w.optString("time_start"));
            String end = seconds(w == null ? "" : w.optString("time_end"));
            JSONObject slot = null;
            for (int j = 0; j < free.length(); j++) {
                JSONObject o = free.optJSONObject(j);
                if (start.equals(date + " " + o.optString("time_start") + ":00")
                        && end.equals(date + " " + o.optString("time_end") + ":00")) {
                    slot = o;
                }
            }
            if (slot == null || !AVAILABLE.equals(slot.optString("status")) || held.toString().contains("\"time_start\":\"" + start)) {
                String shown = start.length() >= 16 ? start.substring(11, 16) + " - " + end.substring(Math.min(11, end.length()), Math.min(16, end.length())) : start;
                return Reply.failed("The time slot " + shown + " is no longer available.");
            }
            JSONObject h = new JSONObject();
            Store.put(h, "time_start", start);
            Store.put(h, "time_end", end);
            Store.put(h, "status", status);
            held.put(h);
        }
        String id = c.store.nextId("bookings", "id");
        String now = Store.now();
        JSONObject b = new JSONObject();
        Store.put(b, "id", id);
        Store.put(b, "booking_id", String.format(Locale.US, "FB%06d", Integer.parseInt(id)));
        Store.put(b, "facility_id", f.optString("id"));
        Store.put(b, "property_unit_id", unitId);
        Store.put(b, "user_id", c.user().optString("id"));
        Store.put(b, "status", status);
        Store.put(b, "book_from", held.optJSONObject(0).optString("time_start"));
        Store.put(b, "created_at", now);
        Store.put(b, "updated_at", now);
        Store.put(b, "timeslots", held);
        c.store.insert("bookings", b);
        return Reply.success(new JSONArray().put(bookingView(c.store, b))).message("Booking success.");
    }

    /**
     * {api_token, booking_id} → the booking (made by the user, not yet past, not cancelled) and its
     * slots become "Cancelled", which frees the slots.
     */
    static Reply deleteBooking(Call c) {
        JSONObject b = ownBooking(c, c.required("booking_id", "Booking not found."));
        if (!b.optString("user_id").equals(c.user().optString("id"))) {
            return Reply.failed("Only the resident who made this booking can cancel it.");
        }
        if (CANCELLED.equalsIgnoreCase(b.optString("status"))) {
            return Reply.failed("This booking has already been cancelled.");
        }
        if (b.optString("book_from").compareTo(Store.now()) < 0) {
            return Reply.failed("A past booking cannot be cancelled.");
        }
        Store.put(b, "status", CANCELLED);
        Store.put(b, "updated_at", Store.now());
        JSONArray slots = b.optJSONArray("timeslots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            Store.put(slots.optJSONObject(i), "status", CANCELLED);
        }
        return Reply.success(new JSONArray()).message("Your booking has been cancelled.");
    }

    /** The booking with that id or booking_id in one of the user's units; else failed. */
    private static JSONObject ownBooking(Call c, String key) {
        JSONObject b = c.store.find("bookings", "booking_id", key);
        if (b == null) {
            b = c.store.find("bookings", "id", key);
        }
        if (b == null || c.store.assignment(c.user(), b.optString("property_unit_id")) == null) {
            throw new Reply.Failure("Booking not found.");
        }
        return b;
    }

    /**
     * A booking as the app reads it: the record plus user {id, full_name}, facility {id, name,
     * picture, agreement} and property_unit {id, unit_number}.
     */
    private static JSONObject bookingView(Store s, JSONObject b) {
        JSONObject view = Store.copy(b);
        JSONObject user = s.user(b.optString("user_id"));
        if (user != null) {
            JSONObject u = new JSONObject();
            Store.put(u, "id", user.optString("id"));
            Store.put(u, "full_name", user.optString("full_name"));
            Store.put(view, "user", u);
        }
        JSONObject f = s.find("facilities", "id", b.optString("facility_id"));
        JSONObject facility = new JSONObject();
        Store.put(facility, "id", b.optString("facility_id"));
        Store.put(facility, "name", f == null ? "" : f.optString("name"));
        Store.put(facility, "picture", f == null ? "" : f.optString("picture"));
        Store.put(facility, "agreement", f == null ? "" : f.optString("agreement"));
        Store.put(view, "facility", facility);
        JSONObject unit = s.unit(b.optString("property_unit_id"));
        JSONObject pu = new JSONObject();
        Store.put(pu, "id", b.optString("property_unit_id"));
        Store.put(pu, "unit_number", unit == null ? "" : unit.optString("unit_number"));
        Store.put(view, "property_unit", pu);
        return view;
    }

    // ------------------------------------------------------------------ helpers

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "HH:mm" → minutes of the day; -1 when unreadable. */
    private static int minutes(String hhmm) {
        try {
            Date d = new SimpleDateFormat("HH:mm", Locale.US).parse(hhmm);
            Calendar c = Calendar.getInstance();
            c.setTime(d);
            return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        } catch (ParseException e) {
            return -1;
        }
    }

    private static String hhmm(int minutes) {
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String ampm(int minutes) {
        int h = minutes / 60 % 24;
        return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, minutes % 60, h < 12 ? "AM" : "PM");
    }

    /** "yyyy-MM-dd HH:mm" → "yyyy-MM-dd HH:mm:00"; other text unchanged. */
    private static String seconds(String time) {
        String t = time.trim();
        return t.length() == 16 ? t + ":00" : t;
    }

    private static int integer(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
