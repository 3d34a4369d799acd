/*
 * Exercises the appointment and handover-checklist screens end to end. Each test seeds or edits
 * rows in BackendServer.state(), logs the resident in through the launcher and reaches a screen
 * through a dashboard banner, the side menu or a property card. It then asserts both on the views
 * and on the stored rows. The static helpers rows, row, text, tapRow and press read and drive
 * ListViews and alert dialogs. Requests complete on worker threads, so every wait after a network
 * action uses waitUntil or waitForDialog. Offline cases clear the ConnectivityManager's active
 * network, and one test points the app's LINK at a local socket that cuts a download short.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galvitia.c2c.Appointment.AppointmentActivity;
import com.galvitia.c2c.Appointment.AppointmentMainActivity;
import com.galvitia.c2c.Appointment.ChecklistDetailsActivity;
import com.galvitia.c2c.Appointment.ChecklistMainActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The resident's handover appointments and handover checklists. */
public class AppointmentTest extends AppTestBase {

    /** Logs the resident in and taps the appointment banner of the dashboard (unit A-10-01). */
    private AppointmentMainActivity openAppointments() throws Exception {
        // The banner is marked forever with empty period dates, and its type APPT_MGMT is what the
        // test expects to open the appointments list when it is tapped.
        JSONObject banner = new JSONObject().put("id", "90").put("title", "Book your handover").put("seq", "90")
                .put("isForever", "1").put("period_start", "").put("period_end", "").put("by_type", "property")
                .put("by_type_id", "1").put("for_type", "all").put("for_property_ids", new org.json.JSONArray())
                .put("palm_img", BackendServer.state().baseUrl() + "/files/images/banner_url.png")
                .put("type", "APPT_MGMT").put("value", "");
        // It is inserted before logging in so that the dashboard's banner request returns it.
        BackendServer.state().insert("banners", banner);
        MainActivity main = home();
        // The carousel can only be tapped once the banners the app keeps under BANNER include the
        // APPT_MGMT entry.
        waitUntil("banners", () -> app.function.getData("BANNER").contains("APPT_MGMT"));
        // The carousel's first child is its ViewPager, and instantiateItem returns the view of
        // page 0 so that it can be clicked directly.
        ViewPager pager = (ViewPager) ((android.view.ViewGroup) main.findViewById(R.id.img_carousel)).getChildAt(0);
        ((View) pager.getAdapter().instantiateItem(pager, 0)).performClick();
        AppointmentMainActivity screen = (AppointmentMainActivity) follow(main);
        waitUntil("appointments", () -> rows(screen, R.id.list_appointment) > 0);
        return screen;
    }

    /**
     * A list with no adapter yet counts as empty, so waits can poll before the first reply
     * arrives.
     */
    static int rows(Activity screen, int listId) {
        ListAdapter adapter = ((ListView) screen.findViewById(listId)).getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so this works
     * even though the ListView was never measured.
     */
    static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void tapRow(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // The position doubles as the row id; the screens' item click listeners are what this call
        // drives.
        list.performItemClick(row(screen, listId, position), position, position);
    }

    /** Taps a button of the dialog shown last (the app shows both kinds of alert dialog). */
    static void press(int button) {
        // The app shows both the AndroidX and the framework AlertDialog, and casting to the wrong
        // one would throw, hence the instanceof check.
        android.app.Dialog dialog = latestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Idling runs the button's handler before the test reads the next state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<JSONObject> applications(String unitId) {
        // Returns every application of a unit in stored order; the booking test relies on the new
        // one being the third.
        return BackendServer.state().findAll("appointment_applications", "property_unit_id", unitId);
    }

    @Test
    public void listsTheUnitsAppointmentsUpcomingAndHistory() throws Exception {
        AppointmentMainActivity screen = openAppointments();
        // The seeded unit has one confirmed upcoming application and one cancelled one in history.
        assertEquals(1, rows(screen, R.id.list_appointment));
        View upcoming = row(screen, R.id.list_appointment, 0);
        // The slot cell joins the formatted date and the start time with a newline.
        assertEquals("08 Jan 2030\n10:00", text(upcoming, R.id.tv_timeSlot));
        assertEquals("Confirmed", text(upcoming, R.id.tv_status));

        // History reuses the same ListView with the other set of rows.
        click(screen, R.id.tv_History);
        assertEquals(1, rows(screen, R.id.list_appointment));
        assertEquals("Cancelled", text(row(screen, R.id.list_appointment, 0), R.id.tv_status));
    }

    @Test
    public void detailsShowTheSessionUnitAndContactsAndAddToCalendar() throws Exception {
        AppointmentMainActivity screen = openAppointments();
        // Tapping a row swaps the list for the details panel inside the same activity.
        tapRow(screen, R.id.list_appointment, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sv_details).getVisibility());
        assertEquals("A-10-01", ((TextView) screen.findViewById(R.id.tv_unit)).getText().toString());
        assertEquals("APT-00002", ((TextView) screen.findViewById(R.id.tv_reference_no)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_appointment)).getText().toString()
                .startsWith("Vacant Possession Handover - Block A"));
        assertTrue(((TextView) screen.findViewById(R.id.tv_contact)).getText().toString().contains("aisyah.agent@example.com"));
        // Unit info lists the unit's buyers; the seeded unit has two.
        click(screen, R.id.tv_Unit_info);
        assertEquals(2, rows(screen, R.id.list_buyer));

        // btn_next adds the appointment to the calendar, titled with the session name followed by
        // the unit in parentheses.
        click(screen, R.id.btn_next);
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Vacant Possession Handover - Block A(A-10-01)", calendar.getStringExtra(android.provider.CalendarContract.Events.TITLE));

        // Back from the details returns to the list panel instead of closing the activity.
        screen.onBackPressed();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_appointment).getVisibility());
    }

    @Test
    public void cancelThenBookAFreeSlotAndSeeItUnderUpcoming() throws Exception {
        AppointmentMainActivity screen = openAppointments();
        // The unit already has a confirmed appointment: a second one is refused.
        click(screen, R.id.btn_make_appointment);
        // The refusal is read at once, without waiting on a request, so the one-per-unit rule is
        // enforced on the screen itself.
        assertEquals("You may only have one appointment per unit. Please cancel your current appointment to make a new appointment.",
                dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        tapRow(screen, R.id.list_appointment, 0);
        click(screen, R.id.btn_Cancel_booking);
        // Cancelling asks for confirmation first; the success dialog only appears after the
        // request returns.
        assertEquals(app.getString(R.string.cancel_booking), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(app.getString(R.string.cancel_booking_success));
        // Application 2 is the one shown in the upcoming row.
        assertEquals("cancelled", BackendServer.state().find("appointment_applications", "id", "2").getString("status"));
        // Dismissing the success dialog brings the list back, where the same single row now reads
        // Cancelled.
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("list shows it cancelled", () -> screen.findViewById(R.id.rl_appointment).getVisibility() == View.VISIBLE
                && rows(screen, R.id.list_appointment) == 1
                && text(row(screen, R.id.list_appointment, 0), R.id.tv_status).equals("Cancelled"));

        click(screen, R.id.btn_make_appointment);
        // Exactly one session is open for booking on the unit's property.
        waitUntil("sessions", () -> rows(screen, R.id.list_make_appointment) == 1);
        assertEquals("Vacant Possession Handover - Block A", text(row(screen, R.id.list_make_appointment, 0), R.id.tv_name));
        tapRow(screen, R.id.list_make_appointment, 0);
        // The booking screen starts only after the session's reply arrives, so it is awaited
        // instead of followed at once.
        waitUntil("booking screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        AppointmentActivity booking = (AppointmentActivity) follow(screen);

        // No time picked yet.
        click(booking, R.id.btn_Book);
        // Booking is validated in order: the date first, then the time.
        assertEquals("Date is empty.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // The month is zero-based as in DatePickerDialog, so 0 is January and the field shows
        // 2030-01-08.
        pickDate(booking, 2030, 0, 8);
        assertEquals("2030-01-08", ((TextView) booking.findViewById(R.id.tv_Date)).getText().toString());
        RecyclerView slots = booking.findViewById(R.id.recyclerTime);
        // 10:00 is held by the cancelled application no more: all three slots are free.
        waitUntil("slots", () -> slots.getAdapter() != null && slots.getAdapter().getItemCount() == 3);
        // A date alone is not enough: booking still asks for a time.
        click(booking, R.id.btn_Book);
        assertEquals("Please choose your time", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Slot index 1 is the 11:00 start, as the stored application confirms below.
        tapSlot(slots, 1);
        click(booking, R.id.btn_Book);
        // Book moves to step two, the terms, inside the same screen.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.rl_Step2).getVisibility());
        click(booking, R.id.btn_Confirm);
        // Confirming before ticking the terms box shows the terms reminder instead of booking.
        assertTrue(dialogMessage().startsWith("Please read the terms and conditions carefully"));
        press(DialogInterface.BUTTON_POSITIVE);
        ((android.widget.CheckBox) booking.findViewById(R.id.cb_Tnc)).setChecked(true);
        click(booking, R.id.btn_Confirm);
        waitForDialog("Make appointment success.");
        // Index 2 holds the new application, because the unit already had two before it.
        JSONObject booked = applications("101").get(2);
        assertEquals("confirmed", booked.getString("status"));
        assertEquals("2030-01-08", booked.getString("application_date"));
        assertEquals("11:00", booked.getString("timeslot_start"));
        press(DialogInterface.BUTTON_POSITIVE);
        // OK on the success dialog finishes the booking screen.
        assertTrue(booking.isFinishing());

        // Back on the list (it comes to the front again): the new appointment is under Upcoming.
        screen.onBackPressed();
        // The list activity is resumed by hand so that it reloads; without this call its rows
        // would stay as they were before booking.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        waitUntil("new appointment listed", () -> rows(screen, R.id.list_appointment) == 2);
        // The cancelled appointment keeps row 0 and the new booking follows it as row 1.
        assertEquals("08 Jan 2030\n11:00", text(row(screen, R.id.list_appointment, 1), R.id.tv_timeSlot));
        assertEquals("Confirmed", text(row(screen, R.id.list_appointment, 1), R.id.tv_status));
    }

    @Test
    public void aclAndConnectionGuardMakingAndCancelling() throws Exception {
        // Property 1 lets this resident neither see sessions nor cancel; the unit's appointment is
        // already cancelled, so making one is not refused for being the second.
        JSONObject menu = BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu");
        // Dropping APPT_MGMT and leaving APPT_APP_MGMT with only "read" takes away the rights the
        // screen checks before listing sessions and before cancelling.
        menu.remove("APPT_MGMT");
        menu.put("APPT_APP_MGMT", new org.json.JSONArray().put("read"));
        BackendServer.state().find("appointment_applications", "id", "2").put("status", "cancelled");
        AppointmentMainActivity screen = openAppointments();

        click(screen, R.id.btn_make_appointment);
        // Without the right, the button shows the block message and the list panel stays in view.
        assertEquals(app.getString(R.string.block), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_appointment).getVisibility());

        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network, the connection message replaces the block message, so making an
        // appointment checks the connection first.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(screen, R.id.btn_make_appointment);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // The network is still off here, yet cancelling shows the block message, so for cancelling
        // the rights are checked before the connection.
        tapRow(screen, R.id.list_appointment, 0);
        click(screen, R.id.btn_Cancel_booking);
        assertEquals(app.getString(R.string.block), dialogMessage());
    }

    /** Opens the handover checklists of the current unit from the side menu. */
    private ChecklistMainActivity openChecklists() throws Exception {
        MainActivity main = home();
        // The checklist entry sits in the side menu, which the menu icon opens.
        click(main, R.id.img_Menu);
        click(main, R.id.rl_checklist);
        ChecklistMainActivity screen = (ChecklistMainActivity) follow(main);
        waitUntil("checklists", () -> rows(screen, R.id.list_checklist) > 0);
        return screen;
    }

    @Test
    public void residentListsTheUnitsSubmittedChecklistsAndOpensOne() throws Exception {
        ChecklistMainActivity screen = openChecklists();
        // The seeded unit has one submitted checklist, and its title is shown in the row's
        // time-slot text view.
        assertEquals(1, rows(screen, R.id.list_checklist));
        View submitted = row(screen, R.id.list_checklist, 0);
        assertEquals("Handover Checklist", text(submitted, R.id.tv_timeSlot));
        // Residents cannot create checklists.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_Submit).getVisibility());

        // Tapping the row opens the details of that submission as a separate activity.
        tapRow(screen, R.id.list_checklist, 0);
        ChecklistDetailsActivity details = (ChecklistDetailsActivity) follow(screen);
        assertEquals("A-10-01", ((TextView) details.findViewById(R.id.tv_unit)).getText().toString());
        assertEquals("One ceiling light to be replaced.", ((TextView) details.findViewById(R.id.tv_remark)).getText().toString());
        assertEquals("B1-101", ((TextView) details.findViewById(R.id.tv_car_park)).getText().toString());
        android.widget.ExpandableListView items = details.findViewById(R.id.elv_listview);
        // The submission has two checklist groups, and group 1 is the kitchen.
        assertEquals(2, items.getExpandableListAdapter().getGroupCount());
        assertEquals("Kitchen", ((TextView) items.getExpandableListAdapter().getGroupView(1, true, null, items)
                .findViewById(R.id.tv_Check)).getText().toString());
    }

    @Test
    public void aChecklistNotificationOpensThatChecklist() throws Exception {
        // Copies submission 1 under id 2 with a different remark, so the notification has to open
        // this one and not the first.
        BackendServer.state().insert("vp_checklist_submissions", new JSONObject(BackendServer.state()
                .find("vp_checklist_submissions", "id", "1").toString()).put("id", "2").put("remark", "Second visit"));
        // The controller is kept so that the home activity can be paused and resumed later.
        org.robolectric.android.controller.ActivityController<MainActivity> mainC = homeController();
        // The kept visitor list holds a visitor whose id is that of the notified checklist.
        app.function.updateData("MY_VISITOR", "{\"Data\":[{\"id\":\"2\",\"property_unit_id\":\"101\"}]}");
        // These fields make the app look as though it was opened from a checklist notification for
        // id 2; MainActivity acts on them when it resumes.
        app.bln_fromBanner = true;
        app.str_fromBanner_value = "2";
        app.notification_start = "VP_CHKLST_SUB_MGMT";
        // Pausing and resuming makes MainActivity read the pending notification and start the
        // checklist list.
        mainC.pause().resume();
        ChecklistMainActivity screen = (ChecklistMainActivity) follow(mainC.get());
        waitUntil("checklist opens", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // The checklist list then opens the details of submission 2, passing along its remark.
        assertEquals("2", open.getStringExtra("checklist_submission_id"));
        assertEquals("Second visit", open.getStringExtra("REMARK"));
    }

    @Test
    public void downloadsTheChecklistPdfBuiltFromTheSubmission() throws Exception {
        ChecklistMainActivity screen = openChecklists();
        tapRow(screen, R.id.list_checklist, 0);
        ChecklistDetailsActivity details = (ChecklistDetailsActivity) follow(screen);

        // Offline: the app says so and downloads nothing.
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that the same one can be restored after the offline
        // check.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(details, R.id.btn_dl);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(cm).setActiveNetworkInfo(online);

        // Back online, the PDF is built from the submission, saved in the external files folder
        // and opened by an intent that names it.
        click(details, R.id.btn_dl);
        waitUntil("pdf opened", () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent open = shadowOf(details).getNextStartedActivity();
        assertEquals("HandoverChecklist_1.pdf", open.getStringExtra("File"));
        java.io.File pdf = new java.io.File(details.getExternalFilesDir(null), "HandoverChecklist_1.pdf");
        // ISO-8859-1 maps every byte to one char, so the PDF bytes can be searched as text.
        String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("Handover Checklist - A-10-01"));
        assertTrue(text.contains("Ceiling lights x4: no"));
    }

    @Test
    public void aChecklistPdfCutShortIsDownloadedAgainOnTheNextTap() throws Exception {
        ChecklistMainActivity screen = openChecklists();
        tapRow(screen, R.id.list_checklist, 0);
        ChecklistDetailsActivity details = (ChecklistDetailsActivity) follow(screen);
        // LINK is saved so that the finally block can point the app back at the backend.
        String link = app.LINK;
        // The connection drops after the first bytes of the PDF.
        try (java.net.ServerSocket dropping = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (java.net.Socket s = dropping.accept()) {
                    java.io.InputStream in = s.getInputStream();
                    String head = "";
                    // Reads the request head byte by byte up to the blank line, then drains any
                    // body by its Content-Length, so the reply is sent only after the whole
                    // request.
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) in.read();
                    }
                    java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                    in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
                    // The reply promises 5000 bytes but sends only the PDF header line.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n%PDF-1.4\n".getBytes());
                    // The pause gives the client time to receive the partial body before the
                    // connection closes.
                    Thread.sleep(500);
                    s.setSoLinger(true, 0); // closed with a reset, as a dropped connection ends
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            server.start();
            // From here on the screen's download goes to this socket.
            app.LINK = "http://127.0.0.1:" + dropping.getLocalPort() + "/";
            click(details, R.id.btn_dl);
            // The join is bounded so that a download that never connects cannot hang the test.
            server.join(5000);
            View loading = details.findViewById(R.id.rl_Loading);
            // The loading panel hides once the cut-short download ends.
            waitUntil("download ends", () -> loading.getVisibility() == View.GONE);
        } finally {
            app.LINK = link;
        }
        // No viewer was opened for the partial file.
        assertEquals(null, shadowOf(details).peekNextStartedActivity());

        // A second tap fetches the file again instead of reusing the truncated one, and the full
        // PDF carries the checklist title.
        click(details, R.id.btn_dl);
        waitUntil("pdf opened", () -> shadowOf(details).peekNextStartedActivity() != null);
        java.io.File pdf = new java.io.File(details.getExternalFilesDir(null), "HandoverChecklist_1.pdf");
        String text = new String(java.nio.file.Files.readAllBytes(pdf.toPath()), java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("Handover Checklist - A-10-01"));
    }

    /** Opens the date picker from the date field and picks the day, as a user does. */
    private void pickDate(AppointmentActivity booking, int year, int month, int day) {
        // After the date is picked, the time field is clicked, as a user would do next.
        click(booking, R.id.tv_Date);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(booking, R.id.tv_Time);
        idle();
    }

    private void tapSlot(RecyclerView slots, int position) {
        // The RecyclerView sits in no laid-out window, so it is measured and laid out by hand to
        // create view holders and give the cards their bounds.
        slots.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        slots.layout(0, 0, 480, 800);
        View card = slots.findViewHolderForAdapterPosition(position).itemView;
        // A down and an up at the card's centre, 50 ms apart, form a tap delivered through the
        // RecyclerView's own touch dispatch.
        long t = android.os.SystemClock.uptimeMillis();
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        slots.dispatchTouchEvent(down);
        slots.dispatchTouchEvent(up);
        idle();
    }

    @Test
    public void aSessionTappedWithoutTheRightToBookSaysSo() throws Exception {
        // Property 1 lets this resident see sessions but not book one; the unit's appointment is
        // already cancelled, so making one is not refused for being the second.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu")
                .put("APPT_APP_MGMT", new org.json.JSONArray().put("read").put("delete"));
        // With application 2 cancelled, the one-per-unit refusal does not stop the session list
        // from opening.
        BackendServer.state().find("appointment_applications", "id", "2").put("status", "cancelled");
        AppointmentMainActivity screen = openAppointments();
        click(screen, R.id.btn_make_appointment);
        waitUntil("sessions", () -> rows(screen, R.id.list_make_appointment) == 1);
        // With read and delete but no right to book, tapping the session shows the block message
        // and no booking screen starts.
        tapRow(screen, R.id.list_make_appointment, 0);
        waitForDialog(app.getString(R.string.block));
        assertEquals(null, shadowOf(screen).peekNextStartedActivity());
    }

    @Test
    public void checklistsOfAUnitInTheOwnersSecondPropertyAreListed() throws Exception {
        // The resident owns B-05-02 too (Cove Harbour Suites, listed after Sky Meridian), and it
        // has a submitted checklist.
        BackendServer.state().find("users", "id", "1").getJSONArray("units").getJSONObject(1).put("occupant_role", "owner");
        // Copies checklist 1 onto unit 202 of property 2, so that unit has a submission of its
        // own.
        BackendServer.state().insert("vp_checklist_submissions", new JSONObject(BackendServer.state()
                .find("vp_checklist_submissions", "id", "1").toString()).put("id", "2").put("property_id", "2").put("property_unit_id", "202"));
        MainActivity main = home();
        // My Property shows the unit cards in the home screen's fragment; four cards appear once
        // the owned units load.
        click(main, R.id.ll_my_property);
        idle();
        RecyclerView units = shown(main).getView().findViewById(R.id.recycleMyProperty);
        waitUntil("units", () -> units.getAdapter() != null && units.getAdapter().getItemCount() == 4);
        // The 2000-pixel height is enough to lay out all four cards as children, so the loop can
        // find B-05-02 among them.
        units.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        units.layout(0, 0, 480, 2000);
        View card = null;
        // Cards are matched by their unit number because their order follows the order of the
        // properties.
        for (int i = 0; i < units.getChildCount(); i++) {
            if ("B-05-02".equals(text(units.getChildAt(i), R.id.tv_UnitNo))) {
                card = units.getChildAt(i);
            }
        }
        card.findViewById(R.id.btn_checklist).performClick();
        ChecklistMainActivity screen = (ChecklistMainActivity) follow(main);
        // The checklist list shows only the chosen unit's submission.
        waitUntil("the unit's checklist", () -> rows(screen, R.id.list_checklist) == 1);
        assertEquals("Handover Checklist", text(row(screen, R.id.list_checklist, 0), R.id.tv_timeSlot));
    }
}
