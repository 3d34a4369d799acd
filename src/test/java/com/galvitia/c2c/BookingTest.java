/*
 * Robolectric tests drive the facility-booking screens from the home screen, with an in-process
 * backend whose rows the tests seed, alter and read back through BackendServer.state(). The
 * helpers do each navigation step and act on real views. They lay out RecyclerViews so that rows
 * exist, send synthetic touch events, search the calendar's view tree for a DayView and press
 * dialog buttons. Each test then checks view texts, the JSON cached in app.function, app flags
 * such as bln_Booking, and the rows the backend holds. The expected counts and names (three
 * facility groups, two BBQ Pit locations, booking ids) come from the backend's seeded data.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitia.c2c.Content.BookingActivity;
import com.galvitia.c2c.Content.FacilityActivity;
import com.galvitia.c2c.Fragment.MyBooking_Fragment;
import com.galvitia.c2c.Menu_Fragment.Facilites_Fragment;
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity;
import com.galvitia.c2c.MyBooking.Add_MyBooking_Activity2;
import com.galvitia.c2c.notification.Notification_MainActivity;
import com.stacktips.view.DayView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facility bookings list, picking a facility, booking on the calendar, viewing and cancelling. */
public class BookingTest extends AppTestBase {

    /**
     * Gives the local date daysFromToday away from now as yyyy-MM-dd. Calendar.add rolls over
     * month ends, so day(1) on a month's last day gives the first of the next month. Locale.US
     * keeps the digits ASCII whatever the default locale is.
     */
    private static String day(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** Home → Facility tile: the bookings list, its upcoming page loaded. */
    private MyBooking_Fragment bookings(MainActivity main) throws Exception {
        click(main, R.id.ll_facility);
        idle();
        MyBooking_Fragment fragment = (MyBooking_Fragment) shown(main);
        // The loading overlay going GONE is taken as the sign that the upcoming page has loaded.
        // Rows read before this could still be empty.
        waitUntil("upcoming bookings", () -> fragment.getView().findViewById(R.id.rl_Loading).getVisibility() == View.GONE);
        return fragment;
    }

    /**
     * Measures the list at 480 px wide and at most 4000 px high, then lays it out at its measured
     * height, so that the layout manager binds and attaches rows. Without this, getChildCount and
     * findViewByPosition could find nothing. Rows that fall below 4000 px are not attached, so
     * later helpers don't see them.
     */
    private static RecyclerView recycler(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    /** The texts of a view of each row the recycler shows. */
    private static List<String> rowTexts(RecyclerView list, int id) {
        // Goes over the attached children in display order, not over every adapter position. A
        // child without a TextView of this id fails with an exception.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** A finger on a recycler row: a tap, or held for a long press. */
    private void touch(RecyclerView list, int position, boolean hold) {
        // Returns null for a row that isn't laid out. The assertion turns that into a clear
        // failure naming the position.
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, row);
        // Takes the row's centre in the list's own coordinates, since the row's left and top are
        // relative to its parent, the list.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        // Every event of one gesture shares this down time, which is how the framework groups them
        // into a single gesture.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) {
            // Moves the main looper's clock on one second with the finger still down, so a pending
            // long-press timeout gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Ends the held gesture with CANCEL instead of UP, so a tap isn't also delivered after
            // the long press.
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
        } else {
            // An UP stamped 50 ms after the down is well short of a long press, so the row gets a
            // plain tap.
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    /** Taps the calendar's day for date (yyyy-MM-dd), moving on a month when it is not shown. */
    private void pickDay(Activity booking, String date) {
        View calendar = booking.findViewById(R.id.calendar_view);
        // Searches the month shown. On a miss it taps the header's last child as the forward
        // control and searches once more. So only dates in the shown month or the next one can be
        // picked, and day(3) near a month end relies on the second pass.
        for (int tries = 0; tries < 2; tries++) {
            DayView dayView = findDay(calendar, date);
            if (dayView != null) {
                dayView.performClick();
                idle();
                return;
            }
            // The calendar's first child is taken as its header row.
            ViewGroup header = (ViewGroup) ((ViewGroup) calendar).getChildAt(0);
            header.getChildAt(header.getChildCount() - 1).performClick();
        }
        // Reached after two misses. The forward control has then been tapped twice, with no search
        // after the second tap.
        throw new AssertionError("no day " + date);
    }

    /**
     * Depth-first search that returns the first match in child order. A cell counts only when it
     * has a date, is enabled and formats to the same yyyy-MM-dd. A disabled cell for that date is
     * skipped, and then null comes back.
     */
    private static DayView findDay(View view, String date) {
        if (view instanceof DayView) {
            DayView d = (DayView) view;
            boolean same = d.getDate() != null && d.isEnabled()
                    && new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d.getDate()).equals(date);
            return same ? d : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DayView d = findDay(((ViewGroup) view).getChildAt(i), date);
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Fails with an exception if the id isn't in the activity or isn't a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The screens build their dialogs with either the androidx or the framework AlertDialog, so
     * both types are handled. Any other dialog type fails the cast. The button constant is one of
     * DialogInterface's BUTTON_POSITIVE, NEGATIVE or NEUTRAL.
     */
    private void press(int button) {
        Dialog dialog = latestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    /** From the bookings list: Book now → the facility groups of the property. */
    private Add_MyBooking_Activity2 pickFacility(MyBooking_Fragment fragment, MainActivity main) throws Exception {
        fragment.getView().findViewById(R.id.btn_Booknow).performClick();
        Add_MyBooking_Activity2 pick = (Add_MyBooking_Activity2) follow(main);
        ListView groups = pick.findViewById(R.id.lv_Facility_grouping);
        // Waits for exactly three groups, the number the backend's data gives this property.
        waitUntil("facility groups", () -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3);
        return pick;
    }

    /** From the bookings list: Book now → the facility groups → BBQ Pit → BBQ Pit 1 → its booking screen. */
    private BookingActivity bookBbqPit1(MyBooking_Fragment fragment, MainActivity main) throws Exception {
        Add_MyBooking_Activity2 pick = pickFacility(fragment, main);
        ListView groups = pick.findViewById(R.id.lv_Facility_grouping);
        // Builds a fresh row view from the adapter, not one on screen. The row's labels still show
        // what the adapter binds for position 0.
        View bbq = groups.getAdapter().getView(0, null, groups);
        assertEquals("BBQ Pit", ((TextView) bbq.findViewById(R.id.tv_Title)).getText().toString());
        assertEquals("2 Locations", ((TextView) bbq.findViewById(R.id.tv_Time)).getText().toString());
        // performItemClick hands the built row, position 0 and id 0 to the list's item-click
        // listener, the same as a tap would.
        groups.performItemClick(bbq, 0, 0);
        ListView facilities = pick.findViewById(R.id.lv_Facility);
        assertEquals(View.VISIBLE, facilities.getVisibility());
        assertEquals("BBQ Pit", text(pick, R.id.tv_Title));
        assertEquals(2, facilities.getAdapter().getCount());
        facilities.performItemClick(facilities.getAdapter().getView(0, null, facilities), 0, 0);
        // The facility click starts the booking screen asynchronously. Peeking leaves the started
        // intent queued for follow to pick up.
        waitUntil("booking screen", () -> shadowOf(pick).peekNextStartedActivity() != null);
        BookingActivity booking = (BookingActivity) follow(pick);
        // The unit label getting filled is the point from which the booking screen's data is
        // treated as loaded.
        waitUntil("unit", () -> text(booking, R.id.tv_Unit1).equals("Sky Meridian Residences , A-10-01"));
        return booking;
    }

    // ------------------------------------------------------------------ bookings list, picking a facility, booking

    @Test
    public void bookTwoSlotsOfAFacilityAndSeeTheBookingUnderUpcoming() throws Exception {
        // Keeps the controller, not only the activity, so that the test can pause and resume it
        // later to trigger a reload.
        ActivityController<MainActivity> main = homeController();
        MyBooking_Fragment fragment = bookings(main.get());
        assertEquals("Facility Booking", MainActivity.tv_Title.getText().toString());
        // Opens the History tab, waits until the cached history JSON holds the seeded past
        // booking, and finds it among the laid-out rows.
        fragment.getView().findViewById(R.id.tv_History).performClick();
        waitUntil("history", () -> app.function.getData("MY_BOOKING_HISTORY_101").contains("FB000002"));
        assertTrue(rowTexts(recycler(fragment.getView(), R.id.recyclerRoom), R.id.tv_BookingID).contains("FB000002"));
        // Goes back to Upcoming, so that the reload after booking is checked on the upcoming list.
        fragment.getView().findViewById(R.id.tv_Upcoming).performClick();

        BookingActivity booking = bookBbqPit1(fragment, main.get());
        assertEquals("BBQ Pit 1", text(booking, R.id.tv_Name));
        assertEquals("* Operating Hours : 10:00 AM - 10:00 PM", text(booking, R.id.tv_Operating));
        String date = day(1);
        pickDay(booking, date);
        assertEquals(date, text(booking, R.id.tv_Date));
        RecyclerView slots = recycler(booking.findViewById(android.R.id.content), R.id.recyclerTime);
        // The number of free slots offered for tomorrow before booking. The second visit expects
        // two fewer.
        int free = slots.getAdapter().getItemCount();
        List<String> offered = rowTexts(slots, R.id.tv_TimeContent);
        assertEquals("10:00 - 11:00", offered.get(0));
        // A tap on the first slot and a long press on the second each select a slot, so both ways
        // are covered. Book then lists the two in time order, with 11:00 - 12:00 second.
        touch(slots, 0, false);
        touch(slots, 1, true);
        click(booking, R.id.btn_Book);
        ListView chosen = booking.findViewById(R.id.list_Time);
        assertEquals(2, chosen.getAdapter().getCount());
        assertEquals("11:00 - 12:00", ((TextView) chosen.getAdapter().getView(1, null, chosen)
                .findViewById(R.id.tv_Time)).getText().toString());

        // The first Confirm with the terms box unticked must only show the terms reminder, which
        // is dismissed before ticking the box.
        click(booking, R.id.btn_Confirm);
        assertEquals("Please read the terms and conditions carefully, then tick the checkbox to agree in order to proceed.\nThank you.",
                dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ((CheckBox) booking.findViewById(R.id.cb_Tnc)).setChecked(true);
        click(booking, R.id.btn_Confirm);
        waitUntil("booked", booking::isFinishing);
        assertEquals("Booking success.", ShadowToast.getTextOfLatestToast());
        // The new booking gets id 3, after the two seeded ones. book_from is the start of its
        // earliest slot, and timeslot 1 holds the 11:00 start.
        JSONObject made = BackendServer.state().find("bookings", "id", "3");
        assertEquals("Approved", made.getString("status"));
        assertEquals(date + " 10:00:00", made.getString("book_from"));
        assertEquals(date + " 11:00:00", made.getJSONArray("timeslots").getJSONObject(1).getString("time_start"));

        // Back on the list, the new booking is under Upcoming.
        main.pause().resume();
        // Pausing and resuming the home activity makes the list reload. The wait is on the cached
        // upcoming JSON before the rows are read.
        waitUntil("reloaded list", () -> app.function.getData("MY_BOOKING_UPCOMING_101").contains("FB000003"));
        assertTrue(rowTexts(recycler(fragment.getView(), R.id.recyclerRoom), R.id.tv_BookingID).contains("FB000003"));
        // After a booking made here the flag stays false, while cancelling sets it true.
        assertFalse(app.bln_Booking);

        // The same day no longer offers the two slots booked.
        BookingActivity again = bookBbqPit1(fragment, main.get());
        pickDay(again, date);
        slots = recycler(again.findViewById(android.R.id.content), R.id.recyclerTime);
        // The two booked hours are gone from the offered slots, so the count drops by two.
        assertEquals(free - 2, slots.getAdapter().getItemCount());
        DayView cell = findDay(again.findViewById(R.id.calendar_view), date);
        // Polls because the cell's colour is applied after the booking data loads.
        waitUntil("day coloured", () -> cell.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) cell.getBackground()).getColor() == Color.parseColor("#98CB00"));
        // With 10:00 and 11:00 taken, the first slot now offered is the one that was third before.
        assertEquals(offered.get(2), rowTexts(slots, R.id.tv_TimeContent).get(0));
    }

    /**
     * Group 1 carries operating hours and has info and map panels. Group 2 needs no booking, so it
     * only shows a dialog and starts nothing.
     */
    @Test
    public void facilityPickerShowsInfoAndLocationAndSaysWhenNoBookingIsNeeded() throws Exception {
        MainActivity main = home();
        Add_MyBooking_Activity2 pick = pickFacility(bookings(main), main);
        ListView groups = pick.findViewById(R.id.lv_Facility_grouping);
        View room = groups.getAdapter().getView(1, null, groups);
        assertEquals("Operating hours : 09:00 - 21:00", ((TextView) room.findViewById(R.id.tv_Time)).getText().toString());
        room.findViewById(R.id.img_Info).performClick();
        assertEquals(View.VISIBLE, pick.findViewById(R.id.rl_Content).getVisibility());
        assertEquals("Function Room", text(pick, R.id.tv_Info_Title));
        click(pick, R.id.img_Close);
        assertEquals(View.GONE, pick.findViewById(R.id.rl_Content).getVisibility());
        room.findViewById(R.id.img_map).performClick();
        assertEquals(View.VISIBLE, pick.findViewById(R.id.rl_map).getVisibility());
        assertEquals("Function Room", text(pick, R.id.tv_Title));
        click(pick, R.id.rl_backBtn);
        assertEquals(View.GONE, pick.findViewById(R.id.rl_map).getVisibility());

        groups.performItemClick(groups.getAdapter().getView(2, null, groups), 2, 2);
        assertEquals("No booking is required for this facility.\nClick 'i' for more info.", dialogMessage());
        // Null means that the no-booking group started no activity.
        assertEquals(null, shadowOf(pick).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ viewing and cancelling a booking

    /** A booking of Tan's of BBQ Pit 2 in two days; home → Facility tile → its row → the detail screen. */
    private FacilityActivity openUpcomingBooking(JSONObject b) throws Exception {
        // Books BBQ Pit 2 for two days ahead, on one 15:00-16:00 slot, for the user and unit the
        // home screen uses. The caller's object is filled and inserted, and the caller later reads
        // its status, relying on the backend changing this same object.
        String date = day(2);
        b.put("id", "9").put("booking_id", "FB000009").put("facility_id", "2").put("property_unit_id", "101")
                .put("user_id", "1").put("status", "Approved").put("book_from", date + " 15:00:00")
                .put("created_at", "2026-12-16 09:30:00").put("updated_at", "2026-12-16 09:30:00")
                .put("timeslots", new JSONArray().put(new JSONObject().put("time_start", date + " 15:00:00")
                        .put("time_end", date + " 16:00:00").put("status", "Approved")));
        BackendServer.state().insert("bookings", b);
        MainActivity main = home();
        MyBooking_Fragment fragment = bookings(main);
        RecyclerView list = recycler(fragment.getView(), R.id.recyclerRoom);
        // indexOf gives -1 if the new booking's row isn't among the laid-out rows, and the
        // assertion then fails.
        int row = rowTexts(list, R.id.tv_BookingID).indexOf("FB000009");
        assertTrue(row >= 0);
        touch(list, row, false);
        return (FacilityActivity) follow(main);
    }

    @Test
    public void openAnUpcomingBookingAndCancelIt() throws Exception {
        JSONObject b = new JSONObject();
        FacilityActivity detail = openUpcomingBooking(b);
        assertEquals("BBQ Pit 2", text(detail, R.id.tv_Name));
        assertEquals("Tan Wei Ming", text(detail, R.id.tv_BookingBy));
        // Uppercased so that the check doesn't depend on the AM/PM case the date formatter uses.
        assertEquals("16 DEC 2026 , 09:30 AM", text(detail, R.id.tv_Date).toUpperCase(Locale.US));
        ListView slots = detail.findViewById(R.id.list_Time);
        // The slot row is taken from adapter position 1 of the detail's time list.
        View slot = slots.getAdapter().getView(1, null, slots);
        assertEquals("03:00 PM - 04:00 PM", ((TextView) slot.findViewById(R.id.tv_TimeSlot)).getText().toString().toUpperCase(Locale.US));
        assertEquals("Approved", ((TextView) slot.findViewById(R.id.tv_Status)).getText().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_Cancel).getVisibility());

        click(detail, R.id.btn_Cancel);
        assertEquals(app.getString(R.string.cancel_facility), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The success dialog appears only after the cancel request returns, hence the wait instead
        // of a direct read.
        waitForDialog(app.getString(R.string.cancel_facility_success));
        assertEquals("Cancelled", b.getString("status"));
        // Dismissing the success dialog closes the detail screen and leaves bln_Booking set.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertTrue(app.bln_Booking);
    }

    // ------------------------------------------------------------------ booking notifications

    /** Taps the bell, then the notification found by search, and returns home. */
    private ActivityController<MainActivity> openNotification(String search) throws Exception {
        ActivityController<MainActivity> main = homeController();
        click(main.get(), R.id.img_Notification);
        // Pauses home before following the bell screen, as leaving the activity would. It is
        // resumed only after the bell screen finishes.
        main.pause();
        Notification_MainActivity bell = (Notification_MainActivity) follow(main.get());
        ListView rows = bell.findViewById(R.id.list_notific);
        // Waits for at least twenty notifications before filtering, so the search runs over the
        // loaded list.
        waitUntil("notifications", () -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 20);
        type(bell, R.id.et_search, search);
        // Clicks whatever row comes first after the search filter. The search text therefore has
        // to single out the wanted notification.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        waitUntil("bell closes", bell::isFinishing);
        main.resume();
        idle();
        return main;
    }

    @Test
    public void notificationOfABookingOpensIt() throws Exception {
        ActivityController<MainActivity> main = openNotification("booking confirmed");
        assertTrue(shown(main.get()) instanceof MyBooking_Fragment);
        // Home shows the bookings fragment and then starts the detail screen. The intent carries
        // the facility name, the booking id and its slots as a JSON array of three.
        waitUntil("booking opened", () -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FacilityActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("BBQ Pit 1", open.getStringExtra("NAME"));
        assertEquals("FB000001", open.getStringExtra("BOOKING"));
        assertEquals(3, new JSONArray(open.getStringExtra("TIME")).length());
        assertTrue(app.Refresh_Booking);
    }

    @Test
    public void notificationOfAFacilityOpenForBookingOpensItsBookingScreen() throws Exception {
        ActivityController<MainActivity> main = openNotification("open for booking");
        // The notification opens the flat facility list, which in turn starts BBQ Pit 2's booking
        // screen by itself.
        Add_MyBooking_Activity pick = (Add_MyBooking_Activity) follow(main.get());
        waitUntil("facility opened", () -> shadowOf(pick).peekNextStartedActivity() != null);
        Intent open = shadowOf(pick).getNextStartedActivity();
        assertEquals(BookingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("BBQ Pit 2", open.getStringExtra("NAME"));
        assertFalse(app.bln_fromBanner);

        // The flat list of the property's facilities: one that needs no booking says so.
        ListView facilities = pick.findViewById(R.id.lv_Facility);
        // The flat list holds four facilities. The one at position 3 needs no booking, so it shows
        // the dialog instead of a booking screen.
        assertEquals(4, facilities.getAdapter().getCount());
        facilities.performItemClick(facilities.getAdapter().getView(3, null, facilities), 3, 3);
        idle();
        assertEquals("No booking is required for this facility.\nClick 'i' for more info.", dialogMessage());
    }

    // ------------------------------------------------------------------ the facilities list and booking rules

    @Test
    public void facilitiesFragmentFetchesTheFacilities() throws Exception {
        MainActivity main = home();
        // commitNow swaps the fragment in at once, so its fetch starts before the wait.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentNew, new Facilites_Fragment()).commitNow();
        waitUntil("facilities", () -> app.function.getData("FACILITY").contains("BBQ Pit 1"));
        JSONArray data = new JSONObject(app.function.getData("FACILITY")).getJSONArray("Data");
        // Each facility row in the backend table comes back in the cached Data array.
        assertEquals(BackendServer.state().table("facilities").length(), data.length());
    }

    // ------------------------------------------------------------------ checks

    @Test
    public void bookNowNeedsAHandedOverUnitAndTheBookingRight() throws Exception {
        // Takes the booking right out of the property's side menu in the backend, so Book now is
        // refused and starts nothing.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu").remove("BOOK_MGMT");
        MainActivity main = home();
        MyBooking_Fragment fragment = bookings(main);
        fragment.getView().findViewById(R.id.btn_Booknow).performClick();
        assertEquals("Access denied. You currently do not have access to this feature. Please contact Management if you have any enquiries.",
                dialogMessage());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Marks the cached current property as not handed over, while the booking right is still
        // missing. With both failing, the handover message is the one expected.
        JSONArray current = new JSONArray(app.function.getData("CURRENT_PROPERTY"));
        current.getJSONObject(0).put("hasHandover", "0");
        app.function.updateData("CURRENT_PROPERTY", current.toString());
        fragment.getView().findViewById(R.id.btn_Booknow).performClick();
        assertEquals("Unable to perform this function as Unit has not been handed over yet.", dialogMessage());
    }

    @Test
    public void bookingNeedsADateATimeAFreeSlotAndAConnection() throws Exception {
        MainActivity main = home();
        BookingActivity booking = bookBbqPit1(bookings(main), main);
        // Book with no date picked is refused first, and with a date but no slot it is refused
        // next.
        click(booking, R.id.btn_Book);
        assertEquals("Date is empty.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        String date = day(3);
        pickDay(booking, date);
        click(booking, R.id.btn_Book);
        assertEquals("Please choose your time.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        RecyclerView slots = recycler(booking.findViewById(android.R.id.content), R.id.recyclerTime);
        // Slot 2 is 12:00 - 13:00, the slot the conflicting booking below takes.
        touch(slots, 2, false);
        click(booking, R.id.btn_Book);
        ((CheckBox) booking.findViewById(R.id.cb_Tnc)).setChecked(true);
        // Clears the active network so that Confirm fails its connection check. The saved info is
        // put back afterwards so the next Confirm can reach the backend.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(booking, R.id.btn_Confirm);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        shadowOf(cm).setActiveNetworkInfo(online);

        // Someone else takes the slot meanwhile: the server refuses it and the screen starts over.
        JSONObject other = new JSONObject("{\"id\":\"8\",\"booking_id\":\"FB000008\",\"facility_id\":\"1\",\"property_unit_id\":\"102\","
                + "\"user_id\":\"2\",\"status\":\"Approved\",\"book_from\":\"" + date + " 12:00:00\",\"timeslots\":[{\"time_start\":\""
                + date + " 12:00:00\",\"time_end\":\"" + date + " 13:00:00\",\"status\":\"Approved\"}]}");
        // Another unit's approved booking of facility 1 on the same date and hour, inserted
        // straight into the backend after the slot was chosen.
        BackendServer.state().insert("bookings", other);
        click(booking, R.id.btn_Confirm);
        waitForDialog("The time slot 12:00 - 13:00 is no longer available.");
        press(DialogInterface.BUTTON_POSITIVE);
        // After the refusal, the screen finishes and starts a fresh BookingActivity, and the
        // backend still holds only three bookings.
        assertTrue(booking.isFinishing());
        assertEquals(BookingActivity.class.getName(), shadowOf(booking).getNextStartedActivity().getComponent().getClassName());
        assertEquals("the two seeded and the other's", 3, BackendServer.state().table("bookings").length());
    }

    @Test
    public void cancellingNeedsTheDeleteRight() throws Exception {
        // Leaves read and create but no delete right, so Cancel shows the block message and the
        // booking stays Approved.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu").put("BOOK_MGMT", new JSONArray("[\"read\",\"create\"]"));
        JSONObject b = new JSONObject();
        Activity detail = openUpcomingBooking(b);
        click(detail, R.id.btn_Cancel);
        assertEquals(app.getString(R.string.block), dialogMessage());
        assertEquals("Approved", b.getString("status"));
    }
}
