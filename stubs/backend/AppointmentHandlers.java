/*
 * Part of the local stand-in for the app's backend server (the real server cannot be had; see
 * BackendServer). Handover appointments and the handover checklists a unit has been signed off
 * with: the appointment sessions with their dates and time slots (table appointment_sessions;
 * a slot that holds a confirmed application is no longer free), the applications (table
 * appointment_applications: residents book and cancel theirs, staff see those assigned to
 * them), the submitted checklists (table vp_checklist_submissions, written by VpHandlers) and
 * a small PDF of one submission built from what is stored.
 * Callers: Appointment/AppointmentMainActivity, AppointmentActivity, ChecklistMainActivity,
 * ChecklistDetailsActivity, Menu_Fragment/MyProperty_Fragement, LoginActivity and the VP staff
 * screens (VacantPossession/VP_MainActivity).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

final class AppointmentHandlers {

    private AppointmentHandlers() {
    }

    static void register(BackendServer.Routes r) {
        r.add("MY_APPOINTMENT_APPLICATION", true, AppointmentHandlers::myAppointmentApplication);
        r.add("APPOINTMENT_SESSION", true, AppointmentHandlers::appointmentSession);
        r.add("SUBMIT_APPOINTMENT_APPLICATION", true, AppointmentHandlers::submitAppointmentApplication);
        r.add("CANCAL_APPOINTMENT_APPLICATION", true, AppointmentHandlers::cancalAppointmentApplication);
        r.add("MY_VP_CHECKLIST_SUBMISSON", true, AppointmentHandlers::myVpChecklistSubmisson);
        r.add("DL_VP_CHECKLIST_SUBMISSION", true, AppointmentHandlers::dlVpChecklistSubmission);
    }

    // ------------------------------------------------------------------ appointments

    /**
     * {api_token} → Data [{property_id, property_name, appointment_applications: [application
     * (see applicationView)]}] per property: a resident's own applications, a staff member's
     * the applications assigned to them; oldest date first.
     */
    static Reply myAppointmentApplication(Call c) {
        boolean staff = c.store.isStaff(c.user());
        String me = c.user().optString("id");
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = c.store.table("appointment_applications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.optJSONObject(i);
            if (a != null && me.equals(a.optString(staff ? "staff_id" : "user_id"))) {
                rows.add(a);
            }
        }
        rows.sort((x, y) -> (x.optString("application_date") + x.optString("timeslot_start"))
                .compareTo(y.optString("application_date") + y.optString("timeslot_start")));
        return Reply.success(byProperty(c.store, c.user(), rows, "appointment_applications", AppointmentHandlers::applicationView));
    }

    /**
     * One application as the appointment and VP screens read it: the stored row (id,
     * appointment_id, property_id, property_unit_id, user_id, staff_id, application_date,
     * timeslot_id, timeslot_start, timeslot_end, status, application_code, created_at) with the
     * session (appointment_name/_description/_location/_latitude/_longitude/_agreement/_remark,
     * property_contact_numbers, property_emails), the unit (property_unit_number,
     * property_unit_layout_id/_name/_description/_image, property_unit_car_park_bays,
     * property_unit_access_cards, property_unit_key_fobs, property_unit_buyers_info), the
     * resident (user_name, user_full_name, user_contact, user_email, user_photo) and the staff
     * member (staff_name, staff_full_name, staff_contact, staff_email, staff_photo).
     */
    static JSONObject applicationView(Store s, JSONObject a) {
        JSONObject o = Store.copy(a);
        JSONObject session = s.find("appointment_sessions", "id", a.optString("appointment_id"));
        JSONObject unit = s.unit(a.optString("property_unit_id"));
        JSONObject property = s.property(a.optString("property_id"));
        Store.put(o, "property_name", property == null ? "" : property.optString("name"));
        Store.put(o, "appointment_name", session == null ? "" : session.optString("name"));
        Store.put(o, "appointment_description", session == null ? "" : session.optString("description"));
        Store.put(o, "appointment_location", session == null ? "" : session.optString("location"));
        Store.put(o, "appointment_latitude", session == null ? "" : session.optString("latitude"));
        Store.put(o, "appointment_longitude", session == null ? "" : session.optString("longitude"));
        Store.put(o, "appointment_agreement", session == null ? "" : session.optString("agreement"));
        Store.put(o, "appointment_remark", session == null ? "" : session.optString("remark"));
        Store.put(o, "property_contact_numbers", session == null || session.optJSONArray("contact_numbers") == null
                ? new JSONArray() : Store.copy(session.optJSONArray("contact_numbers")));
        Store.put(o, "property_emails", session == null || session.optJSONArray("emails") == null
                ? new JSONArray() : Store.copy(session.optJSONArray("emails")));
        putUnit(o, unit);
        putPerson(o, "user", s.user(a.optString("user_id")));
        putPerson(o, "staff", s.user(a.optString("staff_id")));
        return o;
    }

    /** The unit fields the appointment, checklist and VP screens read, property_unit_* named. */
    static void putUnit(JSONObject o, JSONObject unit) {
        Store.put(o, "property_unit_number", unit == null ? "" : unit.optString("unit_number"));
        Store.put(o, "property_unit_layout_id", unit == null ? "" : unit.optString("property_unit_layout_id"));
        Store.put(o, "property_unit_layout_name", unit == null ? "" : unit.optString("property_unit_layout_name"));
        Store.put(o, "property_unit_layout_description", unit == null ? "" : unit.optString("property_unit_layout_description"));
        Store.put(o, "property_unit_layout_image", unit == null ? "" : unit.optString("property_unit_layout_image"));
        for (String k : new String[]{"car_park_bays", "access_cards", "key_fobs"}) {
            JSONArray list = unit == null ? null : unit.optJSONArray(k);
            Store.put(o, "property_unit_" + k, list == null ? new JSONArray() : Store.copy(list));
        }
        Object buyers = unit == null ? "[]" : unit.opt("buyers_info");
        Store.put(o, "property_unit_buyers_info", buyers instanceof JSONObject ? Store.copy((JSONObject) buyers) : "[]");
    }

    static void putPerson(JSONObject o, String prefix, JSONObject user) {
        Store.put(o, prefix + "_name", user == null ? "" : user.optString("name"));
        Store.put(o, prefix + "_full_name", user == null ? "" : user.optString("full_name", user.optString("name")));
        Store.put(o, prefix + "_contact", user == null ? "" : user.optString("contact_no"));
        Store.put(o, prefix + "_email", user == null ? "" : user.optString("email"));
        Store.put(o, prefix + "_photo", user == null ? "" : user.optString("photo"));
    }

    /**
     * {api_token} → Data [{id, name, property_id, property_unit_ids, start_date, end_date
     * ("yyyy-MM-dd"), agreement, appointment_date_slot: [{date, timeslots: [{id, start, end,
     * start_formatted, end_formatted, status ("available"|"unavailable")}]}]}]: the sessions of
     * the properties of the user's units (staff: of their properties). A slot is unavailable on
     * a date when a confirmed application holds it.
     */
    static Reply appointmentSession(Call c) {
        List<String> pids = c.store.propertyIds(c.user());
        JSONArray out = new JSONArray();
        JSONArray sessions = c.store.table("appointment_sessions");
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.optJSONObject(i);
            if (s == null || !pids.contains(s.optString("property_id"))) {
                continue;
            }
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "name", "property_id", "start_date", "end_date", "agreement"}) {
                Store.put(o, k, s.optString(k));
            }
            Store.put(o, "property_unit_ids", Store.copy(s.optJSONArray("property_unit_ids")));
            JSONArray days = new JSONArray();
            for (String date : dates(s.optString("start_date"), s.optString("end_date"))) {
                JSONArray slots = new JSONArray();
                JSONArray template = s.optJSONArray("timeslots");
                for (int j = 0; template != null && j < template.length(); j++) {
                    JSONObject t = template.optJSONObject(j);
                    JSONObject slot = new JSONObject();
                    Store.put(slot, "id", t.optString("id"));
                    Store.put(slot, "start", t.optString("start"));
                    Store.put(slot, "end", t.optString("end"));
                    Store.put(slot, "start_formatted", formatTime(t.optString("start")));
                    Store.put(slot, "end_formatted", formatTime(t.optString("end")));
                    Store.put(slot, "status", holder(c.store, s.optString("id"), date, t.optString("id")) == null
                            ? "available" : "unavailable");
                    slots.put(slot);
                }
                JSONObject day = new JSONObject();
                Store.put(day, "date", date);
                Store.put(day, "timeslots", slots);
                days.put(day);
            }
            Store.put(o, "appointment_date_slot", days);
            out.put(o);
        }
        return Reply.success(out);
    }

    /**
     * {api_token, property_id, property_unit_id, appointment_id (session), application_date
     * ("yyyy-MM-dd"), timeslot_id, timeslot_start, timeslot_end} → a confirmed application for
     * the user's unit in a free slot of the session; Data {id, application_code}. One confirmed
     * application per unit.
     */
    static Reply submitAppointmentApplication(Call c) {
        String unitId = c.required("property_unit_id", "The property unit id field is required.");
        if (c.store.assignment(c.user(), unitId) == null) {
            return Reply.failed("The selected unit is not yours.");
        }
        JSONObject session = c.store.find("appointment_sessions", "id", c.str("appointment_id").trim());
        if (session == null || !contains(session.optJSONArray("property_unit_ids"), unitId)) {
            return Reply.failed("The selected appointment is not open to this unit.");
        }
        String date = c.required("application_date", "The application date field is required.");
        if (!dates(session.optString("start_date"), session.optString("end_date")).contains(date)) {
            return Reply.failed("The application date is outside the appointment period.");
        }
        String slotId = c.required("timeslot_id", "The timeslot id field is required.");
        JSONObject slot = null;
        JSONArray template = session.optJSONArray("timeslots");
        for (int i = 0; template != null && i < template.length(); i++) {
            if (slotId.equals(template.optJSONObject(i).optString("id"))) {
                slot = template.optJSONObject(i);
            }
        }
        if (slot == null) {
            return Reply.failed("The selected time slot is invalid.");
        }
        if (holder(c.store, session.optString("id"), date, slotId) != null) {
            return Reply.failed("The selected time slot has been taken. Please choose another time.");
        }
        for (JSONObject a : c.store.findAll("appointment_applications", "property_unit_id", unitId)) {
            if ("confirmed".equals(a.optString("status"))) {
                return Reply.failed("You may only have one appointment per unit.");
            }
        }
        JSONObject row = new JSONObject();
        String id = c.store.nextId("appointment_applications", "id");
        Store.put(row, "id", id);
        Store.put(row, "appointment_id", session.optString("id"));
        Store.put(row, "property_id", session.optString("property_id"));
        Store.put(row, "property_unit_id", unitId);
        Store.put(row, "user_id", c.user().optString("id"));
        Store.put(row, "staff_id", session.optString("staff_id"));
        Store.put(row, "application_date", date);
        Store.put(row, "timeslot_id", slotId);
        Store.put(row, "timeslot_start", slot.optString("start"));
        Store.put(row, "timeslot_end", slot.optString("end"));
        Store.put(row, "status", "confirmed");
        Store.put(row, "application_code", String.format(Locale.US, "APT-%05d", Integer.parseInt(id)));
        Store.put(row, "created_at", Store.now());
        c.store.insert("appointment_applications", row);
        JSONObject data = new JSONObject();
        Store.put(data, "id", id);
        Store.put(data, "application_code", row.optString("application_code"));
        return Reply.success(data).message("Make appointment success.");
    }

    /**
     * {api_token, property_id, property_unit_id, appointment_id, appointment_application_id} →
     * the user's confirmed application becomes cancelled (its slot is free again).
     */
    static Reply cancalAppointmentApplication(Call c) {
        JSONObject a = c.store.find("appointment_applications", "id", c.str("appointment_application_id").trim());
        if (a == null || !a.optString("user_id").equals(c.user().optString("id"))
                || !a.optString("property_unit_id").equals(c.str("property_unit_id").trim())) {
            return Reply.failed("The appointment could not be found.");
        }
        if (!"confirmed".equals(a.optString("status"))) {
            return Reply.failed("The appointment is already " + a.optString("status") + ".");
        }
        Store.put(a, "status", "cancelled");
        Store.put(a, "cancelled_at", Store.now());
        return Reply.success(new JSONObject()).message("The appointment has been cancelled.");
    }

    /** The confirmed application holding a session's slot on a date, or null. */
    static JSONObject holder(Store s, String sessionId, String date, String slotId) {
        for (JSONObject a : s.findAll("appointment_applications", "appointment_id", sessionId)) {
            if (date.equals(a.optString("application_date")) && slotId.equals(a.optString("timeslot_id"))
                    && "confirmed".equals(a.optString("status"))) {
                return a;
            }
        }
        return null;
    }

    /** Every date from start to end ("yyyy-MM-dd"), both included. */
    static List<String> dates(String start, String end) {
        List<String> out = new ArrayList<>();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Calendar day = Calendar.getInstance();
            day.setTime(f.parse(start));
            Calendar last = Calendar.getInstance();
            last.setTime(f.parse(end));
            while (!day.after(last) && out.size() < 366) {
                out.add(f.format(day.getTime()));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } catch (ParseException e) {
            return out;
        }
        return out;
    }

    /** "14:30" → "02:30 PM". */
    static String formatTime(String hhmm) {
        try {
            return new SimpleDateFormat("hh:mm a", Locale.US).format(new SimpleDateFormat("HH:mm", Locale.US).parse(hhmm));
        } catch (ParseException e) {
            return hhmm;
        }
    }

    static boolean contains(JSONArray list, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (value.equals(list.optString(i))) {
                return true;
            }
        }
        return false;
    }

    interface RowView {
        JSONObject of(Store s, JSONObject row);
    }

    /**
     * Groups rows by property_id as [{property_id, property_name, <field>: [view...]}], one
     * entry for each property of the user (their units' properties, staff: their groups'),
     * in that order, also when it has no rows.
     */
    static JSONArray byProperty(Store s, JSONObject user, List<JSONObject> rows, String field, RowView view) {
        JSONArray out = new JSONArray();
        for (String pid : s.propertyIds(user)) {
            JSONArray list = new JSONArray();
            for (JSONObject r : rows) {
                if (pid.equals(r.optString("property_id"))) {
                    list.put(view.of(s, r));
                }
            }
            JSONObject p = s.property(pid);
            JSONObject entry = new JSONObject();
            Store.put(entry, "property_id", pid);
            Store.put(entry, "property_name", p == null ? "" : p.optString("name"));
            Store.put(entry, field, list);
            out.put(entry);
        }
        return out;
    }

    // ------------------------------------------------------------------ checklists

    /**
     * {api_token} → Data [{property_id, property_name, vp_checklist_submissions: [submission
     * (see submissionView)]}] per property: a resident's units' submissions, a staff member's
     * properties' submissions.
     */
    static Reply myVpChecklistSubmisson(Call c) {
        boolean staff = c.store.isStaff(c.user());
        List<String> unitIds = new ArrayList<>();
        for (JSONObject a : c.store.assignments(c.user())) {
            unitIds.add(a.optString("property_unit_id"));
        }
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = c.store.table("vp_checklist_submissions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (r != null && (staff || unitIds.contains(r.optString("property_unit_id")))) {
                rows.add(r);
            }
        }
        return Reply.success(byProperty(c.store, c.user(), rows, "vp_checklist_submissions", AppointmentHandlers::submissionView));
    }

    /**
     * One stored submission as the checklist screens read it: checklist_submission_id,
     * checklist_id, checklist_name, checklist_type, checklist_agreement,
     * checklist_submission_status, checklist_submission_details ([{section_id, section_content,
     * items: [{item_id, item_content, item_quantity, item_checkbox}]}]),
     * checklist_submission_meter_records ([{category, reading, datetime}]),
     * checklist_submission_car_park_bays / _access_cards / _key_fobs ([{item_value}]),
     * checklist_submission_remark, checklist_submission_signature_user_name/_datetime/_image,
     * checklist_submission_signature_staff_name/_datetime/_image, staff_name, staff_full_name,
     * property_id, property_unit_id and the unit fields.
     */
    static JSONObject submissionView(Store s, JSONObject r) {
        JSONObject o = new JSONObject();
        JSONObject checklist = s.find("vp_checklists", "id", r.optString("checklist_id"));
        JSONObject staff = s.user(r.optString("staff_id"));
        Store.put(o, "checklist_submission_id", r.optString("id"));
        Store.put(o, "checklist_id", r.optString("checklist_id"));
        Store.put(o, "checklist_name", checklist == null ? "" : checklist.optString("name"));
        Store.put(o, "checklist_type", checklist == null ? "" : checklist.optString("type"));
        Store.put(o, "checklist_agreement", checklist == null ? "" : checklist.optString("agreement"));
        Store.put(o, "checklist_submission_status", r.optString("status"));
        Store.put(o, "checklist_submission_details", Store.copy(r.optJSONArray("details")));
        Store.put(o, "checklist_submission_meter_records", Store.copy(r.optJSONArray("meter_records")));
        Store.put(o, "checklist_submission_car_park_bays", Store.copy(r.optJSONArray("car_park_bays")));
        Store.put(o, "checklist_submission_access_cards", Store.copy(r.optJSONArray("access_cards")));
        Store.put(o, "checklist_submission_key_fobs", Store.copy(r.optJSONArray("key_fobs")));
        Store.put(o, "checklist_submission_remark", r.optString("remark"));
        for (String who : new String[]{"user", "staff"}) {
            Store.put(o, "checklist_submission_signature_" + who + "_name", r.optString("signature_" + who + "_name"));
            Store.put(o, "checklist_submission_signature_" + who + "_datetime", r.optString("signature_" + who + "_datetime"));
            Store.put(o, "checklist_submission_signature_" + who + "_image", r.optString("signature_" + who + "_image"));
        }
        Store.put(o, "staff_name", staff == null ? "" : staff.optString("name"));
        Store.put(o, "staff_full_name", staff == null ? "" : staff.optString("full_name"));
        Store.put(o, "property_id", r.optString("property_id"));
        Store.put(o, "property_unit_id", r.optString("property_unit_id"));
        putUnit(o, s.unit(r.optString("property_unit_id")));
        Store.put(o, "created_at", r.optString("created_at"));
        return o;
    }

    /**
     * {api_token, property_id, property_unit_id, checklist_submission_id} → the submission as a
     * one-page PDF (application/pdf): unit, checklist, every item with its answer, meters,
     * access items, remark and who signed when. Only for the user's units (staff: any).
     */
    static Reply dlVpChecklistSubmission(Call c) {
        JSONObject r = c.store.find("vp_checklist_submissions", "id", c.str("checklist_submission_id").trim());
        boolean staff = c.store.isStaff(c.user());
        if (r == null || (!staff && c.store.assignment(c.user(), r.optString("property_unit_id")) == null)) {
            return Reply.failed("The checklist submission could not be found.");
        }
        JSONObject v = submissionView(c.store, r);
        List<String> lines = new ArrayList<>();
        lines.add(v.optString("checklist_name") + " - " + v.optString("property_unit_number"));
        lines.add("Submission " + v.optString("checklist_submission_id") + ", " + v.optString("checklist_submission_status"));
        JSONArray details = v.optJSONArray("checklist_submission_details");
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONObject section = details.optJSONObject(i);
            lines.add(section.optString("section_content"));
            JSONArray items = section.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.optJSONObject(j);
                lines.add("  " + item.optString("item_content") + " x" + item.optString("item_quantity", "1")
                        + ": " + item.optString("item_checkbox"));
            }
        }
        JSONArray meters = v.optJSONArray("checklist_submission_meter_records");
        for (int i = 0; meters != null && i < meters.length(); i++) {
            JSONObject m = meters.optJSONObject(i);
            lines.add(m.optString("category") + " meter: " + m.optString("reading") + " (" + m.optString("datetime") + ")");
        }
        for (String k : new String[]{"car_park_bays", "access_cards", "key_fobs"}) {
            JSONArray list = v.optJSONArray("checklist_submission_" + k);
            StringBuilder sb = new StringBuilder(k.replace('_', ' ') + ":");
            for (int i = 0; list != null && i < list.length(); i++) {
                sb.append(' ').append(list.optJSONObject(i).optString("item_value"));
            }
            lines.add(sb.toString());
        }
        lines.add("Remark: " + v.optString("checklist_submission_remark"));
        lines.add("Signed by " + v.optString("checklist_submission_signature_user_name") + " on "
                + v.optString("checklist_submission_signature_user_datetime"));
        lines.add("Signed by " + v.optString("checklist_submission_signature_staff_name") + " on "
                + v.optString("checklist_submission_signature_staff_datetime"));
        return Reply.file(pdf(lines), "application/pdf");
    }

    /** A one-page PDF (Helvetica 10pt) with the lines of text. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 40 800 Td 14 TL\n");
        for (String line : lines) {
            String clean = line.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            text.append('(').append(clean).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.size()));
            write(out, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n");
        }
        int start = out.size();
        write(out, xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
    }
}
