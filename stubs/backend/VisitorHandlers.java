/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Visitor registrations of the user's units (table visitor_registrations: one
 * record per registration, its visitors in "vehicles", each with its own pass code shown as a
 * QR image) and the user's favourite visitors (table favourite_visitors).
 * Callers: Fragment/Visitor_Fragment, Visitor_Registration/Add_Visitor_Activity,
 * Favourite_visitor/FavouriteActivity, AddFavouriteActivity, FromFavouriteActivity,
 * View_QR/ViewQR_Activity.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class VisitorHandlers {

    private static final String VISITS = "visitor_registrations";
    private static final String FAVOURITES = "favourite_visitors";

    private VisitorHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("MY_VISITOR", true, VisitorHandlers::myVisitor);
        r.add("MY_VISITOR_UPCOMING", true, c -> page(c, true));
        r.add("MY_VISITOR_HISTORY", true, c -> page(c, false));
        r.add("MY_VISITOR_SINGLE", true, VisitorHandlers::myVisitorSingle);
        r.add("ADD_MY_VISITOR", true, VisitorHandlers::addMyVisitor);
        r.add("DELETE_MY_VISITOR", true, VisitorHandlers::deleteMyVisitor);
        r.add("MY_FAVOURITE_VISITOR", true, VisitorHandlers::myFavouriteVisitor);
        r.add("ADD_MY_FAVOURITE_VISITOR", true, c -> saveFavourite(c, false));
        r.add("UPDATE_MY_FAVOURITE_VISITOR", true, c -> saveFavourite(c, true));
        r.add("DELETE_MY_FAVOURITE_VISITOR", true, VisitorHandlers::deleteMyFavouriteVisitor);
    }

    // ------------------------------------------------------------------ registrations

    /** {api_token} → Data [registration (see view)] of all the user's units, oldest first. */
    static Reply myVisitor(Call c) {
        JSONArray out = new JSONArray();
        JSONArray rows = c.store.table(VISITS);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject v = rows.optJSONObject(i);
            if (v != null && c.store.assignment(c.user(), v.optString("property_unit_id")) != null) {
                out.put(view(c.store, v));
            }
        }
        return Reply.success(out);
    }

    /**
     * {api_token, limit, from_id ("0" = first page, else the id of the last record already
     * received), property_unit_id} → Data [registration]: one page of the unit's upcoming
     * registrations (not cancelled, a visitor still "registered", arrival today or later;
     * earliest arrival first) or of its history (all others; latest arrival first).
     */
    static Reply page(Call c, boolean upcoming) {
        String unitId = ownUnit(c);
        int limit = Math.max(1, c.integer("limit", 10));
        String fromId = c.str("from_id").trim();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 00:00:00";
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject v : c.store.findAll(VISITS, "property_unit_id", unitId)) {
            if (isUpcoming(v, today) == upcoming) {
                list.add(v);
            }
        }
        list.sort((a, b) -> {
            int byArrival = a.optString("expected_time_arrival").compareTo(b.optString("expected_time_arrival"));
            int order = byArrival != 0 ? byArrival : Long.compare(num(a), num(b));
            return upcoming ? order : -order;
        });
        int start = 0;
        if (!fromId.isEmpty() && !fromId.equals("0")) {
            start = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (fromId.equals(list.get(i).optString("id"))) {
                    start = i + 1;
                }
            }
        }
        JSONArray out = new JSONArray();
        for (int i = start; i < list.size() && i < start + limit; i++) {
            out.put(view(c.store, list.get(i)));
        }
        return Reply.success(out);
    }

    /** {api_token, from_id (the registration id)} → Data [registration]. */
    static Reply myVisitorSingle(Call c) {
        JSONObject v = ownVisit(c, c.required("from_id", "The from id field is required."));
        JSONArray out = new JSONArray();
        out.put(view(c.store, v));
        return Reply.success(out);
    }

    /**
     * {api_token, property_unit_id, expected_time_arrival ("yyyy-MM-dd HH:mm:ss", today or
     * later), remarks, vehicles: [[name, id_number, phone, transport_method, plate_number, email,
     * fav ("1" = keep as favourite), transport_remark], ...]} → a new registration (status
     * "Approved", each visitor "registered" with a pass code); visitors marked fav are added to
     * the user's favourites (nickname = name) unless one with that ID number is there. Data:
     * the registration.
     */
    static Reply addMyVisitor(Call c) {
        String unitId = ownUnit(c);
        String arrival = c.required("expected_time_arrival", "The expected time arrival field is required.");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setLenient(false);
        try {
            format.parse(arrival);
        } catch (ParseException e) {
            return Reply.failed("The expected time arrival does not match the format Y-m-d H:i:s.");
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 00:00:00";
        if (arrival.compareTo(today) < 0) {
            return Reply.failed("The expected time arrival must be a date after or equal to today.");
        }
        JSONArray given = c.data.optJSONArray("vehicles");
        if (given == null && c.str("vehicles").trim().startsWith("[")) {
            try {
                given = new JSONArray(c.str("vehicles").trim());
            } catch (JSONException e) {
                given = null;
            }
        }
        if (given == null || given.length() == 0) {
            return Reply.failed("The vehicles field is required.");
        }
        String id = c.store.nextId(VISITS, "id");
        JSONArray vehicles = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONArray g = given.optJSONArray(i);
            if (g == null || g.optString(0).trim().isEmpty()) {
                return Reply.failed("The visitor name field is required.");
            }
            if (g.optString(1).trim().isEmpty()) {
                return Reply.failed("The visitor ID number field is required.");
            }
            JSONObject vehicle = new JSONObject();
            Store.put(vehicle, "name", g.optString(0).trim());
            Store.put(vehicle, "nric", g.optString(1).trim());
            Store.put(vehicle, "phone", g.optString(2));
            Store.put(vehicle, "type", g.optString(3));
            Store.put(vehicle, "plate", g.optString(4));
            Store.put(vehicle, "email", g.optString(5));
            Store.put(vehicle, "fav", g.optString(6, "0"));
            Store.put(vehicle, "transport_remark", g.optString(7));
            Store.put(vehicle, "status", "registered");
            Store.put(vehicle, "pass_code", "VP" + id + "-" + (i + 1));
            Store.put(vehicle, "arrival_datetime", "");
            Store.put(vehicle, "departure_datetime", "");
            vehicles.put(vehicle);
        }
        JSONObject v = new JSONObject();
        Store.put(v, "id", id);
        Store.put(v, "property_id", c.store.unit(unitId).optString("property_id"));
        Store.put(v, "property_unit_id", unitId);
        Store.put(v, "user_id", c.user().optString("id"));
        Store.put(v, "status", "Approved");
        Store.put(v, "expected_time_arrival", arrival);
        Store.put(v, "remarks", c.str("remarks"));
        Store.put(v, "created_at", Store.now());
        Store.put(v, "vehicles", vehicles);
        c.store.insert(VISITS, v);
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            if ("1".equals(vehicle.optString("fav")) && !hasFavourite(c, vehicle.optString("nric"))) {
                JSONObject f = new JSONObject();
                Store.put(f, "id", c.store.nextId(FAVOURITES, "id"));
                Store.put(f, "user_id", c.user().optString("id"));
                Store.put(f, "nickname", vehicle.optString("name"));
                Store.put(f, "name", vehicle.optString("name"));
                Store.put(f, "id_number", vehicle.optString("nric"));
                Store.put(f, "phone", vehicle.optString("phone"));
                Store.put(f, "email", vehicle.optString("email"));
                Store.put(f, "transport_method", vehicle.optString("type"));
                Store.put(f, "plate_number", vehicle.optString("plate"));
                Store.put(f, "transport_remark", vehicle.optString("transport_remark"));
                c.store.insert(FAVOURITES, f);
            }
        }
        return Reply.success(view(c.store, v)).message("Visitor registered successfully.");
    }

    /**
     * {api_token, visitor_id} → the registration is cancelled (status "Cancelled", each visitor
     * "cancelled"); only by its creator and while no visitor has arrived. Data {id, status}.
     */
    static Reply deleteMyVisitor(Call c) {
        JSONObject v = ownVisit(c, c.required("visitor_id", "The visitor id field is required."));
        if (!c.user().optString("id").equals(v.optString("user_id"))) {
            return Reply.failed("Only the resident who registered this visitor can cancel it.");
        }
        if ("Cancelled".equals(v.optString("status"))) {
            return Reply.failed("This registration has already been cancelled.");
        }
        JSONArray vehicles = v.optJSONArray("vehicles");
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            if (!vehicles.optJSONObject(i).optString("arrival_datetime").isEmpty()) {
                return Reply.failed("The visitor has already arrived.");
            }
        }
        Store.put(v, "status", "Cancelled");
        Store.put(v, "cancelled_at", Store.now());
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            Store.put(vehicles.optJSONObject(i), "status", "cancelled");
        }
        JSONObject data = new JSONObject();
        Store.put(data, "id", v.optString("id"));
        Store.put(data, "status", "Cancelled");
        return Reply.success(data);
    }

    /** A visitor still "registered", the registration not cancelled, arrival today or later. */
    private static boolean isUpcoming(JSONObject v, String today) {
        if ("Cancelled".equals(v.optString("status")) || v.optString("expected_time_arrival").compareTo(today) < 0) {
            return false;
        }
        JSONArray vehicles = v.optJSONArray("vehicles");
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            if ("registered".equalsIgnoreCase(vehicles.optJSONObject(i).optString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A registration as the app reads it: the record plus unit_number, user {id, full_name},
     * number_of_visitors and for each visitor qrcode (the pass image's address).
     */
    private static JSONObject view(Store s, JSONObject v) {
        JSONObject o = Store.copy(v);
        JSONObject unit = s.unit(v.optString("property_unit_id"));
        Store.put(o, "unit_number", unit == null ? "" : unit.optString("unit_number"));
        JSONObject creator = s.user(v.optString("user_id"));
        if (creator != null) {
            JSONObject user = new JSONObject();
            Store.put(user, "id", creator.optString("id"));
            Store.put(user, "full_name", creator.optString("full_name", creator.optString("name")));
            Store.put(o, "user", user);
        }
        JSONArray vehicles = o.optJSONArray("vehicles");
        Store.put(o, "number_of_visitors", String.valueOf(vehicles == null ? 0 : vehicles.length()));
        for (int i = 0; vehicles != null && i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            Store.put(vehicle, "qrcode", s.baseUrl() + "/files/images/qrcode.png?pass=" + vehicle.optString("pass_code"));
        }
        return o;
    }

    /** property_unit_id of the request, which must be one of the user's units. */
    private static String ownUnit(Call c) {
        String unitId = c.required("property_unit_id", "The property unit id field is required.");
        if (c.store.unit(unitId) == null || c.store.assignment(c.user(), unitId) == null) {
            throw new Reply.Failure("The selected property unit id is invalid.");
        }
        return unitId;
    }

    /** The registration with that id in one of the user's units. */
    private static JSONObject ownVisit(Call c, String id) {
        JSONObject v = c.store.find(VISITS, "id", id);
        if (v == null || c.store.assignment(c.user(), v.optString("property_unit_id")) == null) {
            throw new Reply.Failure("Visitor registration not found.");
        }
        return v;
    }

    private static long num(JSONObject o) {
        try {
            return Long.parseLong(o.optString("id", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ favourites

    /**
     * {api_token} → Data [{id, user_id, nickname, name, id_number, phone, email,
     * transport_method, plate_number, transport_remark}] of the user, in the order added.
     */
    static Reply myFavouriteVisitor(Call c) {
        JSONArray out = new JSONArray();
        for (JSONObject f : c.store.findAll(FAVOURITES, "user_id", c.user().optString("id"))) {
            out.put(Store.copy(f));
        }
        return Reply.success(out);
    }

    /**
     * Add: {api_token, nickname, name, id_number, phone, email, transport_method, plate_number}.
     * Update: the same plus favourite_visitor_id and transport_remark. The transport is one of
     * the lookup's car-types; the plate is needed unless it is "Nil"; the email must be valid.
     * Data: the favourite.
     */
    static Reply saveFavourite(Call c, boolean update) {
        JSONObject f = null;
        if (update) {
            f = ownFavourite(c);
        }
        String nickname = c.required("nickname", "The nickname field is required.");
        String name = c.required("name", "The name field is required.");
        String idNumber = c.required("id_number", "The id number field is required.");
        String phone = c.required("phone", "The phone field is required.");
        String transport = c.required("transport_method", "The transport method field is required.");
        String known = null;
        JSONArray types = c.store.object("lookup").optJSONArray("car-types");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (types.optString(i).equalsIgnoreCase(transport)) {
                known = types.optString(i);
            }
        }
        if (known == null) {
            return Reply.failed("The selected transport method is invalid.");
        }
        String plate = known.equalsIgnoreCase("nil") ? c.str("plate_number").trim()
                : c.required("plate_number", "The plate number field is required.");
        String email = c.required("email", "The email field is required.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Reply.failed("The email must be a valid email address.");
        }
        if (f == null) {
            f = new JSONObject();
            Store.put(f, "id", c.store.nextId(FAVOURITES, "id"));
            Store.put(f, "user_id", c.user().optString("id"));
            Store.put(f, "transport_remark", "");
            c.store.insert(FAVOURITES, f);
        } else {
            Store.put(f, "transport_remark", c.str("transport_remark"));
        }
        Store.put(f, "nickname", nickname);
        Store.put(f, "name", name);
        Store.put(f, "id_number", idNumber);
        Store.put(f, "phone", phone);
        Store.put(f, "email", email);
        Store.put(f, "transport_method", known);
        Store.put(f, "plate_number", plate);
        return Reply.success(Store.copy(f));
    }

    /** {api_token, favourite_visitor_id} → the favourite is removed; Data {id}. */
    static Reply deleteMyFavouriteVisitor(Call c) {
        JSONObject f = ownFavourite(c);
        JSONArray rows = c.store.table(FAVOURITES);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.optJSONObject(i) == f) {
                rows.remove(i);
                break;
            }
        }
        JSONObject data = new JSONObject();
        Store.put(data, "id", f.optString("id"));
        return Reply.success(data);
    }

    private static JSONObject ownFavourite(Call c) {
        String id = c.required("favourite_visitor_id", "The favourite visitor id field is required.");
        JSONObject f = c.store.find(FAVOURITES, "id", id);
        if (f == null || !c.user().optString("id").equals(f.optString("user_id"))) {
            throw new Reply.Failure("Favourite visitor not found.");
        }
        return f;
    }

    private static boolean hasFavourite(Call c, String idNumber) {
        for (JSONObject f : c.store.findAll(FAVOURITES, "user_id", c.user().optString("id"))) {
            if (Store.normalizeIdNo(f.optString("id_number")).equals(Store.normalizeIdNo(idNumber))) {
                return true;
            }
        }
        return false;
    }
}
