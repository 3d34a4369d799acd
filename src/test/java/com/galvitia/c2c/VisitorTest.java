/*
 * Robolectric tests for the visitor screens: the Upcoming, History and Pending lists, registering
 * new or favourite visitors, managing favourites, and the QR passes. Each test can seed records
 * into the in-process backend's tables through BackendServer.state(). It then opens Home, drives
 * the real views and dialogs, and checks both the screen text and the backend rows the app
 * changed. Requests go out on AsyncTask's serial executor, so settle() waits for them and
 * animate() advances the main looper past delayed work. rights() and offline()/online() change the
 * stored access list and the active network mid-test, so that blocked and no-connection paths can
 * be reached on a screen that is already open.
 */
package com.galvitia.c2c;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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
import androidx.viewpager.widget.ViewPager;

import com.flyco.dialog.widget.ActionSheetDialog;
import com.galvitia.c2c.Favourite_visitor.AddFavouriteActivity;
import com.galvitia.c2c.Favourite_visitor.FavouriteActivity;
import com.galvitia.c2c.Favourite_visitor.FromFavouriteActivity;
import com.galvitia.c2c.Fragment.Visitor_Fragment;
import com.galvitia.c2c.View_QR.QR_Activity;
import com.galvitia.c2c.View_QR.ViewQR_Activity;
import com.galvitia.c2c.Visitor_Registration.Add_Visitor_Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The visitor list, registering visitors, favourite visitors, the QR passes. */
public class VisitorTest extends AppTestBase {

    // ------------------------------------------------------------------ helpers

    /**
     * Waits until the requests sent so far have been answered: the app's requests run one after
     * the other (AsyncTask's serial executor), so a task queued now finishes after them.
     */
    @SuppressWarnings("deprecation")
    private void settle() throws Exception {
        // A one-element array, because the anonymous task must set the flag from a callback and a
        // captured local has to be effectively final.
        final boolean[] done = {false};
        // This no-op task joins the same serial queue as the app's requests, so its onPostExecute
        // runs only after every task queued before it has run.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        // idle() runs after the flag is set so the main thread handles whatever the answered
        // requests posted, such as adapter updates or dialogs.
        waitUntil("requests answered", () -> done[0]);
        idle();
    }

    /** Home → the Visitors tile; the Upcoming tab has loaded. */
    private Visitor_Fragment openVisitors(MainActivity main) throws Exception {
        // Settling first lets Home's own start-up requests finish before the tile is tapped. The
        // second settle waits for the Upcoming tab's list request, so the returned fragment
        // already holds its first page.
        settle();
        click(main, R.id.ll_visitors);
        idle();
        settle();
        // The cast fails loudly if the tile put any other fragment on screen.
        return (Visitor_Fragment) shown(main);
    }

    private static RecyclerView recycler(Visitor_Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycleVisitor);
    }

    /**
     * Returns 0 while no adapter is set, so waitUntil conditions can poll before the first
     * response arrives.
     */
    private static int cards(Visitor_Fragment fragment) {
        RecyclerView.Adapter<?> adapter = recycler(fragment).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The card at position as the list binds it. */
    private View card(Visitor_Fragment fragment, int position) {
        // Robolectric does not lay views out by itself, so without this measure and layout no
        // holder is bound and findViewHolderForAdapterPosition returns null. The 4000-pixel height
        // binds every card of a first page, which in the paging tests reaches the list's end and
        // asks for the next page.
        RecyclerView rv = recycler(fragment);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        // The message names the position, so a failure shows which card was never bound.
        assertNotNull("card " + position, holder);
        return holder.itemView;
    }

    /**
     * Reads the text of a child view of a card or row; the cast throws if the id is not a
     * TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a tab of the visitor list and waits for its page. */
    private void tab(Visitor_Fragment fragment, int id) throws Exception {
        // Settling after the tap waits for the request that the newly shown tab sends for its
        // list.
        fragment.getView().findViewById(id).performClick();
        settle();
    }

    /** btn_Register, then the action sheet's item. */
    private void register(Visitor_Fragment fragment, int item) {
        // The tests use the sheet items by position: 0 opens Add_Visitor_Activity, 1 opens
        // FromFavouriteActivity and 2 opens FavouriteActivity.
        fragment.getView().findViewById(R.id.btn_Register).performClick();
        Dialog sheet = latestDialog();
        assertTrue(sheet instanceof ActionSheetDialog);
        // The sheet's list is found by searching its decor view for the first ListView.
        ListView items = find(sheet.getWindow().getDecorView(), ListView.class);
        // A fresh row view is built for the click, and its position is passed as both position and
        // id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        idle();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, the root
     * included, or null when none matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The caller chooses the button: on some of the app's confirm dialogs "Yes" is the negative
     * button, and on others it is the positive one.
     */
    private void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
        idle();
    }

    /** Picks an item of the list dialog shown last (e.g. the transport types). */
    private void pickItem(String item) {
        // Matches the item's toString() exactly against the label, taps the first match, and fails
        // the test if no item has that label.
        ListView items = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    /** The row at position of a screen's ListView, as laid out (getView sets the screen's fields). */
    private static View row(Activity activity, int listId, int position) {
        // Builds a new row view with no convertView. Tests also call it only for the side effect
        // of the adapter's getView setting fields on the screen.
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Adding to DAY_OF_MONTH rolls over into the next month or year, so a run on the last day of a
     * month still gets a valid date.
     */
    private static Calendar tomorrow() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    /** Taps the arrival date and time fields of the footer row and picks tomorrow at 10:30. */
    private void pickArrival(View footer) {
        // The date is picked before the time. In this app choosing a different date clears any
        // time already picked, as the last starred-visitor test checks.
        Calendar day = tomorrow();
        footer.findViewById(R.id.et_timeArrival).performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        footer.findViewById(R.id.et_timeArrival_time).performClick();
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String tomorrowAt(String time) {
        // Builds the backend's timestamp form: tomorrowAt("10:30:00") gives tomorrow as
        // yyyy-MM-dd, a space, then 10:30:00, which is how expected_time_arrival is stored.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow().getTime()) + " " + time;
    }

    private static List<JSONObject> registrations(String unit) {
        // Every registration of the unit. The tests read the last element as the one just
        // submitted.
        return BackendServer.state().findAll("visitor_registrations", "property_unit_id", unit);
    }

    /** A registration by the resident for tomorrow, as the app would have made it. */
    private static JSONObject upcomingRegistration() throws Exception {
        // One visitor with a car, unstarred ("fav" 0) and with pass code VP9-1, which the QR tests
        // look for in the image URL.
        JSONObject vehicle = new JSONObject().put("name", "Raj Kumar").put("nric", "850505-05-5555")
                .put("phone", "0112223333").put("type", "Car").put("plate", "PJK 777").put("email", "raj@example.com")
                .put("fav", "0").put("transport_remark", "").put("status", "registered").put("pass_code", "VP9-1")
                .put("arrival_datetime", "").put("departure_datetime", "");
        // Id 9 on unit 101 for user 1, Approved, arriving tomorrow at 09:00, which puts it under
        // Upcoming. Callers change fields of the returned object, such as the id, the time or the
        // visitors, instead of building a new record.
        JSONObject v = new JSONObject().put("id", "9").put("property_id", "1").put("property_unit_id", "101")
                .put("user_id", "1").put("status", "Approved").put("expected_time_arrival", tomorrowAt("09:00:00"))
                .put("remarks", "Aircon service").put("created_at", "2026-12-16 10:00:00")
                .put("vehicles", new JSONArray().put(vehicle));
        // The returned object is what the tests change afterwards. They rely on those changes
        // showing up in the backend's table.
        return BackendServer.state().insert("visitor_registrations", v);
    }

    /** Sets the rights of a module for property 1 in the access list stored at login. */
    private void rights(String module, String... actions) throws Exception {
        // SIDEMENU holds the access list saved at login. Only the entry whose id is "1" is edited,
        // so when no such entry exists nothing changes.
        JSONObject menu = new JSONObject(app.function.getData("SIDEMENU"));
        JSONArray data = menu.getJSONArray("Data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getString("id").equals("1")) {
                // Replaces the module's whole action list rather than adding to it.
                // rights("VISIT_MGMT", "read") therefore removes create, update and delete.
                data.getJSONObject(i).getJSONObject("sidemenu").put(module, new JSONArray(actions));
            }
        }
        // Writing the list back is what makes the next tapped action see the new rights, even on a
        // screen that is already open.
        app.function.updateData("SIDEMENU", menu.toString());
    }

    /** Takes the device offline; returns the network to give back to online(). */
    private NetworkInfo offline() {
        // Saves the active network before clearing it, because online() must restore that same
        // object to undo the change.
        ConnectivityManager cm = (ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return network;
    }

    private void online(NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);
    }

    /**
     * The exact message the app shows when it finds no active network.
     */
    private static final String NO_CONNECTION = "Internet connection unavailable.\nPlease try again later.";

    // ------------------------------------------------------------------ visitor list

    @Test
    public void visitorListShowsUpcomingAndHistoryAndOpensAPass() throws Exception {
        // Seeded before Home opens, so the first Upcoming load already includes it.
        upcomingRegistration();
        MainActivity main = home();
        Visitor_Fragment fragment = openVisitors(main);
        assertEquals("Visitor Registration", MainActivity.tv_Title.getText().toString());
        // The card list fills only once the response has been handled, so the test polls for it.
        waitUntil("upcoming card", () -> cards(fragment) == 1);
        View upcoming = card(fragment, 0);
        assertEquals("A-10-01", text(upcoming, R.id.tv_Unit));
        assertEquals("Approved", text(upcoming, R.id.tv_Status));
        assertEquals("1 visitor(s)", text(upcoming, R.id.tv_NumberVisitor));
        assertEquals("Raj Kumar", text(upcoming, R.id.tv_VisitorName));
        assertEquals("Tan Wei Ming", text(upcoming, R.id.tv_Registered_By));
        assertEquals("Aircon service", text(upcoming, R.id.tv_Remarks));

        // The History tab shows a past registration that the backend holds from the start, not one
        // seeded by this test.
        tab(fragment, R.id.tv_History);
        waitUntil("history card", () -> cards(fragment) == 1);
        View past = card(fragment, 0);
        assertEquals("Lee Chong Wei", text(past, R.id.tv_VisitorName));
        // Upper-casing makes the comparison independent of how the locale cases the month
        // abbreviation.
        assertEquals("01 DEC 2026, 06:00 PM", text(past, R.id.tv_ExceptedArrival).toUpperCase(Locale.US));

        // Tapping a card's top area opens its pass and passes the registration id along with
        // is_creator.
        past.findViewById(R.id.top_layout).performClick();
        Intent pass = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewQR_Activity.class.getName(), pass.getComponent().getClassName());
        assertEquals("1", pass.getStringExtra("id"));
        assertTrue(pass.getBooleanExtra("is_creator", false));
        // Read ids are stored wrapped in plus signs, so "+1+" matches id 1 and cannot match an id
        // such as 11.
        assertTrue(app.function.getData("Readed_MY_VISITOR").contains("+1+"));
    }

    @Test
    public void aTwoVisitorCardKeepsNoNameFromACancelledOneAfterTheReload() throws Exception {
        // Two registrations: id 9 at 09:00 with one visitor, and id 10 at 10:00 with two visitors.
        // After id 9 is cancelled, id 10 becomes the first Upcoming card.
        upcomingRegistration();
        withSecondVisitor(upcomingRegistration()).put("id", "10").put("expected_time_arrival", tomorrowAt("10:00:00"));
        ActivityController<MainActivity> controller = homeController();
        ViewQR_Activity pass = openFirstPass(controller.get());
        assertEquals("Raj Kumar", text(pass, R.id.tv_Name));
        // MainActivity is paused while the pass is on top, as it would be in a real back stack.
        // Resuming it later is what reloads the list.
        controller.pause();
        click(pass, R.id.img_Delete);
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        waitForDialog("Request cancelled.");
        press(DialogInterface.BUTTON_POSITIVE);
        controller.resume();
        settle();
        Visitor_Fragment fragment = (Visitor_Fragment) shown(controller.get());
        assertEquals("2 visitor(s)", text(card(fragment, 0), R.id.tv_NumberVisitor));
        // A card with more than one visitor shows no name. A card reusing the view of the
        // cancelled single-visitor card must not keep that card's name.
        assertEquals("", text(card(fragment, 0), R.id.tv_VisitorName));
    }

    @Test
    public void upcomingListPagesInTheNextRegistrationsOnScroll() throws Exception {
        // Twelve registrations, ids 20 to 31, arriving hourly from 08:00 to 19:00. That is more
        // than one page of app.int_limit cards.
        for (int i = 0; i < 12; i++) {
            upcomingRegistration().put("id", String.valueOf(20 + i))
                    .put("expected_time_arrival", tomorrowAt(String.format(Locale.US, "%02d:00:00", 8 + i)));
        }
        MainActivity main = home();
        Visitor_Fragment fragment = openVisitors(main);
        assertEquals(app.int_limit, cards(fragment));
        // Binding the cards, then running the scroll handling and the request, is what asks for
        // the second page.
        card(fragment, 0);
        animate();
        settle();
        waitUntil("next page", () -> cards(fragment) == 12);
        // The cached Upcoming list for unit 101 now holds all twelve in time order: index 11 is 8
        // + 11 = 19, so it is tomorrow at 19:00.
        assertEquals(tomorrowAt("19:00:00"), new JSONArray(app.function.getData("MY_VISITOR_UPCOMING_101"))
                .getJSONObject(11).getString("expected_time_arrival"));
    }

    @Test
    public void visitorNotificationOpensThatPass() throws Exception {
        // A first Home screen is created and fully torn down, so the notification's intent starts
        // a fresh MainActivity.
        homeController().pause().stop().destroy();
        Intent open = new Intent(app, MainActivity.class);
        // NOTI_DATA carries the registration id and the "visitor" protocol. These make
        // MainActivity show the visitor list and open that pass.
        open.putExtra("NOTI_DATA", new JSONObject().put("id", "1").put("protocol", "visitor").toString());
        MainActivity main = (MainActivity) launch(open);
        waitUntil("pass opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertTrue(shown(main) instanceof Visitor_Fragment);
        Intent pass = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewQR_Activity.class.getName(), pass.getComponent().getClassName());
        assertTrue(pass.getStringExtra("vehicles").contains("Lee Chong Wei"));
        // The banner value is expected to be cleared once the notification has been handled.
        assertEquals("", app.str_fromBanner_value);
    }

    // ------------------------------------------------------------------ pending ad hoc visitors

    @Test
    public void pendingTabApprovesAnAdHocVisitor() throws Exception {
        MainActivity main = home();
        Visitor_Fragment fragment = openVisitors(main);
        // The backend starts with one pending ad hoc visitor whose registration_id is 8001.
        tab(fragment, R.id.tv_Pending);
        waitUntil("pending card", () -> cards(fragment) == 1);
        View pending = card(fragment, 0);
        assertEquals("Ahmad bin Ali", text(pending, R.id.tv_VisitorName));
        assertTrue(text(pending, R.id.tv_Content).startsWith("Ahmad bin Ali has arrived on 17 Dec 2026"));

        pending.findViewById(R.id.btn_Approve).performClick();
        assertEquals("Are you sure you want to approve?", dialogMessage());
        // On this confirm dialog "Yes" is the negative button.
        press(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        waitForDialog("The visitor has been approved.");
        assertEquals("Approved", BackendServer.state().find("adhoc_visitors", "registration_id", "8001")
                .getString("application_status"));
        // After the approval the Pending list reloads empty and shows its no-data text.
        waitUntil("pending list emptied", () -> cards(fragment) == 0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.tv_nodata).getVisibility());
    }

    @Test
    public void pendingCardShowsANoonArrivalAsPM() throws Exception {
        // Moves the arrival to 12:20 to check that a noon hour is shown as 12:20 PM.
        BackendServer.state().find("adhoc_visitors", "registration_id", "8001").put("arrival_datetime", "2026-12-17 12:20:00");
        Visitor_Fragment fragment = openVisitors(home());
        tab(fragment, R.id.tv_Pending);
        waitUntil("pending card", () -> cards(fragment) == 1);
        assertEquals("17 DEC 2026, 12:20 PM", text(card(fragment, 0), R.id.tv_ExceptedArrival).toUpperCase(Locale.US));
    }

    @Test
    public void approvingNeedsTheUpdateRightAndAConnection() throws Exception {
        MainActivity main = home();
        Visitor_Fragment fragment = openVisitors(main);
        tab(fragment, R.id.tv_Pending);
        waitUntil("pending card", () -> cards(fragment) == 1);
        // Without "update" the reject button is blocked before any confirmation appears.
        rights("VISIT_MGMT", "read", "create");
        card(fragment, 0).findViewById(R.id.btn_Reject).performClick();
        assertEquals(app.getString(R.string.block), dialogMessage());

        rights("VISIT_MGMT", "read", "update");
        // With the right restored but no network, the confirmation still appears. The connection
        // is checked only after "Yes", and the backend row stays Pending.
        offline();
        card(fragment, 0).findViewById(R.id.btn_Reject).performClick();
        assertEquals("Are you sure you want to reject?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        assertEquals(NO_CONNECTION, dialogMessage());
        assertEquals("Pending", BackendServer.state().find("adhoc_visitors", "registration_id", "8001")
                .getString("application_status"));
    }

    // ------------------------------------------------------------------ register new visitors

    /** Fills and saves the visitor form of Add_Visitor_Activity / FromFavouriteActivity. */
    private void fillVisitor(Activity screen, String name, String id, String type, String plate) {
        // The phone number is always the same. The transport type is chosen from the list dialog,
        // and types without a plate, such as Nil, get no plate typed.
        type(screen, R.id.et_Name, name);
        type(screen, R.id.et_IC, id);
        type(screen, R.id.et_Phone, "0191112222");
        click(screen, R.id.et_Type);
        pickItem(type);
        if (plate != null) {
            type(screen, R.id.et_Plate, plate);
        }
        click(screen, R.id.btn_Save);
        // Saving runs the form's zoom animation, so time is advanced before the next step.
        animate();
    }

    /** Lets the form's zoom animations run to their end. */
    private void animate() {
        // Advancing the main looper by one second runs every delayed task and animation frame due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void registerTwoVisitorsForTomorrowAndSeeThemUnderUpcoming() throws Exception {
        ActivityController<MainActivity> controller = homeController();
        MainActivity main = controller.get();
        Visitor_Fragment fragment = openVisitors(main);
        assertEquals(0, cards(fragment));
        register(fragment, 0);
        Activity add = follow(main);
        // Home is paused while the form is on top, so resuming it later reloads Upcoming.
        controller.pause();
        assertTrue(add instanceof Add_Visitor_Activity);
        assertEquals("Sky Meridian Residences , A-10-01", text(row(add, R.id.list_level_data, 0), R.id.tv_UNIT));

        // Rows are: 0 the unit, 1 the add-visitor row, then one row per visitor, then the footer
        // with the arrival fields.
        row(add, R.id.list_level_data, 1).findViewById(R.id.btn_add_visitor).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.rl_Details).getVisibility());
        click(add, R.id.btn_Save);
        assertEquals("Name cannot be empty.", dialogMessage());
        // The ID number is left empty on purpose. The form stays open after the error, so the next
        // steps fill only the ID, star the visitor and save.
        fillVisitor(add, "Aaron Tan", "", "Car", "WXA 1111");
        assertEquals("ID number cannot be empty.", dialogMessage());
        type(add, R.id.et_IC, "880101-01-1111");
        click(add, R.id.img_Favourite);
        click(add, R.id.btn_Save);
        animate();
        row(add, R.id.list_level_data, 1).findViewById(R.id.btn_add_visitor).performClick();
        fillVisitor(add, "Bella Lim", "990202-02-2222", "Nil", null);
        assertEquals(View.GONE, add.findViewById(R.id.et_Plate).getVisibility());
        // Five rows: the unit, the add row, two visitors and the footer.
        assertEquals(5, ((ListView) add.findViewById(R.id.list_level_data)).getAdapter().getCount());

        // Rebuilding the unit row lets its getView set the screen's unit fields, which the send
        // step reads.
        row(add, R.id.list_level_data, 0);
        View footer = row(add, R.id.list_level_data, 4);
        click(add, R.id.btn_Send);
        assertEquals("Expected Arrival cannot be empty.", dialogMessage());
        ((TextView) footer.findViewById(R.id.et_remarks)).setText("Birthday party");
        pickArrival(footer);
        NetworkInfo network = offline();
        click(add, R.id.btn_Send);
        assertEquals(NO_CONNECTION, dialogMessage());
        online(network);
        click(add, R.id.btn_Send);
        // The success message lists the names of all the visitors, joined by commas.
        waitForDialog("Your visitor record for Aaron Tan,Bella Lim has been submitted successfully.");

        List<JSONObject> saved = registrations("101");
        JSONObject visit = saved.get(saved.size() - 1);
        assertEquals(tomorrowAt("10:30:00"), visit.getString("expected_time_arrival"));
        assertEquals("Birthday party", visit.getString("remarks"));
        JSONArray vehicles = visit.getJSONArray("vehicles");
        assertEquals(2, vehicles.length());
        assertEquals("WXA 1111", vehicles.getJSONObject(0).getString("plate"));
        // A visitor with no plate, like the Nil one here, is stored with "-".
        assertEquals("-", vehicles.getJSONObject(1).getString("plate"));
        // the starred visitor is kept as a favourite
        assertEquals("Aaron Tan", BackendServer.state().find("favourite_visitors", "id_number", "880101-01-1111")
                .getString("nickname"));

        // Dismissing the success dialog finishes the form.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        controller.resume();
        // After resuming, the reloaded list has one card for the registration with both visitors.
        waitUntil("upcoming cards", () -> cards(fragment) == 1);
        assertEquals("2 visitor(s)", text(card(fragment, 0), R.id.tv_NumberVisitor));
    }

    @Test
    public void registeringChecksTheVisitorsTheHandoverAndTheRight() throws Exception {
        MainActivity main = home();
        Visitor_Fragment fragment = openVisitors(main);
        register(fragment, 0);
        Activity add = follow(main);
        // Rebuilding the unit row first lets the send check reach the empty-visitor case.
        row(add, R.id.list_level_data, 0);
        click(add, R.id.btn_Send);
        assertEquals("Visitor cannot be empty.", dialogMessage());
        add.finish();

        JSONArray current = new JSONArray(app.function.getData("CURRENT_PROPERTY"));
        // With hasHandover set to "0" the unit counts as not handed over. Registering is then
        // refused with a dialog, and no screen is started.
        current.getJSONObject(0).put("hasHandover", "0");
        app.function.updateData("CURRENT_PROPERTY", current.toString());
        register(fragment, 1);
        assertEquals("Unable to perform this function as Unit has not been handed over yet.", dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        // With only "read", tapping Register is blocked before the action sheet opens.
        rights("VISIT_MGMT", "read");
        fragment.getView().findViewById(R.id.btn_Register).performClick();
        assertEquals(app.getString(R.string.block), dialogMessage());
    }

    // ------------------------------------------------------------------ register from favourites

    @Test
    public void registerFromFavouritesSendsTheTickedAndTheNewVisitors() throws Exception {
        MainActivity main = home();
        Visitor_Fragment fragment = openVisitors(main);
        register(fragment, 1);
        Activity from = follow(main);
        assertTrue(from instanceof FromFavouriteActivity);
        // The list of favourites is loaded by a request after the screen opens.
        settle();
        // unit, select-all, the resident's two favourites (not another user's), footer
        assertEquals(5, ((ListView) from.findViewById(R.id.list_level_data)).getAdapter().getCount());
        assertEquals("Sky Meridian Residences , A-10-01", text(row(from, R.id.list_level_data, 0), R.id.tv_UNIT));
        // The first favourite's row, shown under the select-all row.
        View mum = row(from, R.id.list_level_data, 2);
        assertEquals("Mum", text(mum, R.id.tv_Nickname));
        click(from, R.id.btn_Send);
        assertEquals("Visitor cannot be empty.", dialogMessage());

        ((CheckBox) mum.findViewById(R.id.cb_Thick)).setChecked(true);
        click(from, R.id.btn_add);
        fillVisitor(from, "Chris Ng", "770707-07-7777", "Van", "VAN 1");
        // The footer moves to index 5 because the new visitor's row is added at index 4.
        View footer = row(from, R.id.list_level_data, 5);
        click(from, R.id.btn_Send);
        assertEquals("Expected Arrival cannot be empty.", dialogMessage());
        pickArrival(footer);
        click(from, R.id.btn_Send);
        settle();
        System.err.println("DBG " + dialogMessage() + " " + text(footer, R.id.et_timeArrival) + "|" + text(footer, R.id.et_timeArrival_time));
        // The favourite's visitor comes first, then the newly added one.
        waitForDialog("Your visitor record for Wong Mei Fong,Chris Ng has been submitted successfully.");
        List<JSONObject> saved = registrations("101");
        JSONArray vehicles = saved.get(saved.size() - 1).getJSONArray("vehicles");
        assertEquals(2, vehicles.length());
        // The favourite's plate comes from the stored favourite record.
        assertEquals("WKL 8888", vehicles.getJSONObject(0).getString("plate"));
        assertEquals("Chris Ng", vehicles.getJSONObject(1).getString("name"));
        assertEquals(tomorrowAt("10:30:00"), saved.get(saved.size() - 1).getString("expected_time_arrival"));
    }

    // ------------------------------------------------------------------ favourites

    private ActivityController<FavouriteActivity> openFavourites(MainActivity main) throws Exception {
        Visitor_Fragment fragment = openVisitors(main);
        register(fragment, 2);
        // Item 2 only fires an intent. The screen is built from that intent through its own
        // controller, and setup() takes it through create, start and resume.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FavouriteActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<FavouriteActivity> favourites = Robolectric.buildActivity(FavouriteActivity.class, next).setup();
        // Waits for the favourites list request.
        settle();
        return favourites;
    }

    private static int favCount(Activity favourites) {
        return ((ListView) favourites.findViewById(R.id.lv_Fav)).getAdapter().getCount();
    }

    @Test
    public void favouritesListMineAndDeleteOne() throws Exception {
        MainActivity main = home();
        FavouriteActivity favourites = openFavourites(main).get();
        // The resident's two favourites; favourites of other users are not listed.
        assertEquals(2, favCount(favourites));
        View mum = row(favourites, R.id.lv_Fav, 0);
        assertEquals("Mum", text(mum, R.id.tv_Nick));
        assertEquals("Car", text(mum, R.id.tv_Type));
        assertEquals("WKL 8888", text(mum, R.id.tv_Plate));

        // With every right but "delete", the delete icon is blocked.
        rights("FAV_VISIT_MGMT", "read", "create", "update");
        row(favourites, R.id.lv_Fav, 1).findViewById(R.id.img_Delete).performClick();
        assertEquals(app.getString(R.string.block), dialogMessage());

        rights("FAV_VISIT_MGMT", "read", "delete");
        row(favourites, R.id.lv_Fav, 1).findViewById(R.id.img_Delete).performClick();
        assertEquals("Confirm to delete ?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        // The second settle covers any request sent in answer to the delete, such as reloading the
        // list.
        settle();
        settle();
        assertNull(BackendServer.state().find("favourite_visitors", "id", "2"));
        assertEquals(1, favCount(favourites));
    }

    @Test
    public void addAFavouriteChecksItsFieldsThenShowsIt() throws Exception {
        MainActivity main = home();
        ActivityController<FavouriteActivity> controller = openFavourites(main);
        FavouriteActivity favourites = controller.get();
        click(favourites, R.id.btn_Add);
        // Pausing the list screen means resuming it later reloads the list.
        controller.pause();
        Activity add = follow(favourites);
        assertTrue(add instanceof AddFavouriteActivity);
        click(add, R.id.btn_Submit);
        // Field checks show up as errors on the fields themselves, not in a dialog.
        assertEquals("Nickname cannot be empty.", ((TextView) add.findViewById(R.id.et_Nickname)).getError().toString());
        type(add, R.id.et_Nickname, "Plumber");
        type(add, R.id.et_Name, "Ravi Shankar");
        type(add, R.id.et_IDNumber, "810101-01-8888");
        type(add, R.id.et_Phone, "0134445555");
        click(add, R.id.btn_Submit);
        assertEquals("Transport cannot be empty.", ((TextView) add.findViewById(R.id.et_Transport)).getError().toString());
        click(add, R.id.et_Transport);
        pickItem("Nil");
        // Choosing Nil hides the plate field, and the saved record gets "-" as its plate.
        assertEquals(View.GONE, add.findViewById(R.id.et_Plate).getVisibility());
        type(add, R.id.et_Email, "ravi@");
        click(add, R.id.btn_Submit);
        assertEquals("Invalid email address.", ((TextView) add.findViewById(R.id.et_Email)).getError().toString());
        type(add, R.id.et_Email, "ravi@example.com");
        // Only "create" lets a new favourite through. An access list with "update" alone is
        // blocked.
        rights("FAV_VISIT_MGMT", "read", "update");
        click(add, R.id.btn_Submit);
        assertEquals(app.getString(R.string.block), dialogMessage());
        rights("FAV_VISIT_MGMT", "read", "create");
        click(add, R.id.btn_Submit);
        waitForDialog("Add successfully");
        JSONObject saved = BackendServer.state().find("favourite_visitors", "nickname", "Plumber");
        assertEquals("-", saved.getString("plate_number"));
        // The new favourite belongs to the logged-in user, id 1.
        assertEquals("1", saved.getString("user_id"));

        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        controller.resume();
        settle();
        // Back on the list after the reload, the new favourite makes three.
        assertEquals(3, favCount(favourites));
    }

    @Test
    public void editAFavouriteNeedsTheUpdateRight() throws Exception {
        MainActivity main = home();
        FavouriteActivity favourites = openFavourites(main).get();
        // Tapping a favourite's data area opens it for editing, with its stored values filled in.
        row(favourites, R.id.lv_Fav, 0).findViewById(R.id.ll_Data).performClick();
        Activity edit = follow(favourites);
        assertEquals("Mum", text(edit, R.id.et_Nickname));
        assertEquals("WKL 8888", text(edit, R.id.et_Plate));
        type(edit, R.id.et_Plate, "WKL 9999");
        type(edit, R.id.et_Tremark, "Drop-off only");

        // Editing needs "update". "create" alone is blocked, and the network is checked only after
        // the right.
        rights("FAV_VISIT_MGMT", "read", "create");
        click(edit, R.id.btn_Submit);
        assertEquals(app.getString(R.string.block), dialogMessage());
        rights("FAV_VISIT_MGMT", "read", "update");
        NetworkInfo network = offline();
        click(edit, R.id.btn_Submit);
        assertEquals(NO_CONNECTION, dialogMessage());
        online(network);
        click(edit, R.id.btn_Submit);
        waitForDialog("Success.");
        JSONObject saved = BackendServer.state().find("favourite_visitors", "id", "1");
        assertEquals("WKL 9999", saved.getString("plate_number"));
        assertEquals("Drop-off only", saved.getString("transport_remark"));
    }

    // ------------------------------------------------------------------ QR passes

    /** Visitors → History → the seeded past registration's pass. */
    private ViewQR_Activity openPastPass(MainActivity main) throws Exception {
        // Card 0 under History is the past registration the backend starts with.
        Visitor_Fragment fragment = openVisitors(main);
        tab(fragment, R.id.tv_History);
        card(fragment, 0).findViewById(R.id.top_layout).performClick();
        return (ViewQR_Activity) follow(main);
    }

    @Test
    public void passShowsTheVisitorDialsAndZoomsTheCode() throws Exception {
        MainActivity main = home();
        ViewQR_Activity pass = openPastPass(main);
        assertEquals("Lee Chong Wei", text(pass, R.id.tv_Name));
        assertEquals("820303-08-1111", text(pass, R.id.tv_IDNumber));
        assertEquals("Car", text(pass, R.id.tv_Transport));
        assertEquals("VBN 2345", text(pass, R.id.tv_Plate));
        assertEquals("departed", text(pass, R.id.tv_Status));
        // Arrival and departure show the time first, then a two-digit year.
        assertEquals("06:05 PM, 01 DEC 26", text(pass, R.id.tv_arrival_time).toUpperCase(Locale.US));
        assertEquals("09:30 PM, 01 DEC 26", text(pass, R.id.tv_depature_time).toUpperCase(Locale.US));
        // a visitor who has come cannot be cancelled
        assertEquals(View.INVISIBLE, pass.findViewById(R.id.img_Delete).getVisibility());
        // One page in the pager for each visitor on the registration.
        assertEquals(1, ((ViewPager) pass.findViewById(R.id.viewPager_QR)).getAdapter().getCount());

        click(pass, R.id.tv_Phone);
        Intent dial = shadowOf(pass).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone field starts the dialer rather than placing the call.
        assertEquals("tel:0161234567", dial.getData().toString());

        // A tap on the code starts the zoomed QR screen, with the visitor's name and the image URL
        // as extras.
        Intent zoom = tapCode(pass);
        assertEquals(QR_Activity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("Lee Chong Wei", zoom.getStringExtra("NAME"));
        assertTrue(zoom.getStringExtra("IMAGE").startsWith(BackendServer.state().baseUrl() + "/files/images/qrcode.png"));
        Activity qr = launch(zoom);
        assertEquals("Lee Chong Wei", text(qr, R.id.tv_showName));
        click(qr, R.id.img_x);
        // The close icon finishes the zoomed screen.
        assertTrue(qr.isFinishing());
    }

    /** A finger tap on the pass's code; returns what it started. */
    private Intent tapCode(ViewQR_Activity pass) {
        // A down and an up 50 ms later at the same point count as a tap. The pager handles this,
        // rather than a performClick on the view.
        View pager = pass.findViewById(R.id.viewPager_QR);
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Running the looper lets any tap handling that was posted or delayed start its activity
        // before the intent is read.
        animate();
        return shadowOf(pass).getNextStartedActivity();
    }

    /** Visitors → Upcoming → the pass of a registration for tomorrow. */
    private ViewQR_Activity openUpcomingPass(MainActivity main) throws Exception {
        upcomingRegistration();
        return openFirstPass(main);
    }

    /** Visitors → Upcoming → the first card's pass. */
    private ViewQR_Activity openFirstPass(MainActivity main) throws Exception {
        Visitor_Fragment fragment = openVisitors(main);
        card(fragment, 0).findViewById(R.id.top_layout).performClick();
        return (ViewQR_Activity) follow(main);
    }

    /** A second visitor, Siti Aminah with pass VP9-2, on the registration. */
    private static JSONObject withSecondVisitor(JSONObject visit) throws Exception {
        JSONArray vehicles = visit.getJSONArray("vehicles");
        // Copying the first visitor through toString() gives a separate object, so the new name
        // and pass code leave the first visitor unchanged.
        vehicles.put(new JSONObject(vehicles.getJSONObject(0).toString()).put("name", "Siti Aminah").put("pass_code", "VP9-2"));
        return visit;
    }

    @Test
    public void twoVisitorPassFirstPageZoomsItsOwnCode() throws Exception {
        withSecondVisitor(upcomingRegistration());
        ViewQR_Activity pass = openFirstPass(home());
        // Two visitors give two pager pages.
        assertEquals(2, ((ViewPager) pass.findViewById(R.id.viewPager_QR)).getAdapter().getCount());
        // The first page's code is the first visitor's pass, VP9-1, not the second's.
        assertEquals(BackendServer.state().baseUrl() + "/files/images/qrcode.png?pass=VP9-1", tapCode(pass).getStringExtra("IMAGE"));
    }

    @Test
    public void shareAPassSurvivesAGarbageCollectionDuringTheLoad() throws Exception {
        // a code of its own: not in Picasso's memory cache from another test's share
        upcomingRegistration().getJSONArray("vehicles").getJSONObject(0).put("pass_code", "VP9-GC");
        // The share starts an image load, and the garbage collections run while it is still in
        // progress.
        ViewQR_Activity pass = openFirstPass(home());
        click(pass, R.id.img_sendQR);
        for (int i = 0; i < 3; i++) {
            System.gc();
        }
        // The share sheet must still appear, which means the load's callback was still reachable
        // after the collections.
        waitUntil("share sheet", () -> shadowOf(pass).peekNextStartedActivity() != null);
    }

    @Test
    public void cancelAPassNeedsTheDeleteRightAndAConnection() throws Exception {
        ActivityController<MainActivity> controller = homeController();
        MainActivity main = controller.get();
        ViewQR_Activity pass = openUpcomingPass(main);
        controller.pause();
        // The cancel icon shows for a registration that is still upcoming.
        assertEquals(View.VISIBLE, pass.findViewById(R.id.img_Delete).getVisibility());
        rights("VISIT_MGMT", "read", "create");
        click(pass, R.id.img_Delete);
        assertEquals(app.getString(R.string.block), dialogMessage());

        rights("VISIT_MGMT", "read", "delete");
        NetworkInfo network = offline();
        click(pass, R.id.img_Delete);
        // On this confirm dialog "Yes" is the positive button. The network is checked after it.
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        assertEquals(NO_CONNECTION, dialogMessage());
        online(network);
        click(pass, R.id.img_Delete);
        // The exact confirmation text, including its double space.
        assertEquals("Confirm to  cancel?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        waitForDialog("Request cancelled.");
        JSONObject visit = BackendServer.state().find("visitor_registrations", "id", "9");
        assertEquals("Cancelled", visit.getString("status"));
        // Cancelling marks both the registration and its visitor as cancelled.
        assertEquals("cancelled", visit.getJSONArray("vehicles").getJSONObject(0).getString("status"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(pass.isFinishing());
        // back on the list, the cancelled registration has left Upcoming
        controller.resume();
        settle();
        Visitor_Fragment fragment = (Visitor_Fragment) shown(main);
        // The cancelled registration leaves Upcoming, so no card remains there.
        assertEquals(0, cards(fragment));
        tab(fragment, R.id.tv_History);
        // History now holds the past registration the backend starts with and the cancelled one,
        // with the cancelled one first.
        assertEquals(2, cards(fragment));
        assertEquals("Cancelled", text(card(fragment, 0), R.id.tv_Status));
    }

    @Test
    public void shareAPassAsAnImage() throws Exception {
        MainActivity main = home();
        ViewQR_Activity pass = openUpcomingPass(main);
        // Without storage permission, sharing stops at a message dialog.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(pass, R.id.img_sendQR);
        assertEquals("Storage permission is needed to share QR code.", dialogMessage());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(pass, R.id.img_sendQR);
        waitUntil("share sheet", () -> shadowOf(pass).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(pass).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent. Its text names the first visitor, its subject names
        // the unit, and the image is attached as a stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hi Raj Kumar, Here is your visitor pass. Kindly present this to security upon your arrival .",
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Sky Meridian Residences , A-10-01 Visitor Pass for "));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
    // ------------------------------------------------------------------ paging, offline deletes and starred visitors

    @Test
    public void aFailedNextPageLetsTheListPageAgain() throws Exception {
        for (int i = 0; i < 12; i++) {
            upcomingRegistration().put("id", String.valueOf(20 + i))
                    .put("expected_time_arrival", tomorrowAt(String.format(Locale.US, "%02d:00:00", 8 + i)));
        }
        Visitor_Fragment fragment = openVisitors(home());
        assertEquals(app.int_limit, cards(fragment));
        // the unit is gone from the server while the next page is asked for
        JSONObject unit = BackendServer.state().unit("101");
        unit.put("property_unit_id", "gone");
        card(fragment, 0);
        animate();
        settle();
        assertEquals("The selected property unit id is invalid.", dialogMessage());
        // After the failure the loading row at the end of the list is hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.rl_Endless).getVisibility());
        unit.put("property_unit_id", "101");
        // scrolling to the end again asks for the page once more
        RecyclerView rv = recycler(fragment);
        // This time the list is laid out short, at 300 pixels, and scrolled far past its end, so
        // the scroll itself has to ask for the page again.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 300);
        rv.scrollBy(0, 100000);
        animate();
        settle();
        // Only a list that has left its loading state after the failure can fetch the page again.
        waitUntil("next page", () -> cards(fragment) == 12);
    }

    @Test
    public void deletingAFavouriteOfflineLeavesTheListUsable() throws Exception {
        FavouriteActivity favourites = openFavourites(home()).get();
        rights("FAV_VISIT_MGMT", "read", "delete");
        NetworkInfo network = offline();
        row(favourites, R.id.lv_Fav, 1).findViewById(R.id.img_Delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        assertEquals(NO_CONNECTION, dialogMessage());
        // After the no-connection message the loading overlay is hidden, so the list can be used
        // again.
        assertEquals(View.GONE, favourites.findViewById(R.id.rl_Loading).getVisibility());
        online(network);
        row(favourites, R.id.lv_Fav, 1).findViewById(R.id.img_Delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // "Yes"
        settle();
        // Two settles, as in the online delete: one for the delete and one for what it sends next.
        settle();
        assertNull(BackendServer.state().find("favourite_visitors", "id", "2"));
    }

    @Test
    public void editingAStarredVisitorKeepsTheStarAndANewDateDropsTheOldTime() throws Exception {
        MainActivity main = home();
        register(openVisitors(main), 0);
        Activity add = follow(main);
        row(add, R.id.list_level_data, 0);
        row(add, R.id.list_level_data, 1).findViewById(R.id.btn_add_visitor).performClick();
        type(add, R.id.et_Name, "Dina Yusof");
        type(add, R.id.et_IC, "900303-03-3333");
        click(add, R.id.img_Favourite);
        click(add, R.id.btn_Save);
        animate();
        // One visitor, so the rows are the unit, the add row, the visitor and the footer at index
        // 3.
        View footer = row(add, R.id.list_level_data, 3);
        pickArrival(footer);
        // another day: the time picked for the first one is cleared
        Calendar later = tomorrow();
        // The day after tomorrow. Picking this date clears the 10:30 picked for tomorrow.
        later.add(Calendar.DAY_OF_MONTH, 1);
        footer.findViewById(R.id.et_timeArrival).performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // open the starred visitor and save it unchanged
        row(add, R.id.list_level_data, 2).findViewById(R.id.ll_Data).performClick();
        animate();
        click(add, R.id.btn_Save);
        animate();
        // The rebuilt footer row still shows no time.
        assertEquals("", text(row(add, R.id.list_level_data, 3), R.id.et_timeArrival_time));
        click(add, R.id.btn_Send);
        waitForDialog("Your visitor record for Dina Yusof has been submitted successfully.");
        List<JSONObject> saved = registrations("101");
        // no time picked for the new day: not the old 10:30
        String arrival = saved.get(saved.size() - 1).getString("expected_time_arrival");
        // The stored arrival uses the later date and not the cleared 10:30 time.
        assertTrue(arrival, arrival.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(later.getTime()))
                && !arrival.endsWith(" 10:30:00"));
        // The star survived the edit, so the visitor was saved as a favourite.
        assertNotNull(BackendServer.state().find("favourite_visitors", "id_number", "900303-03-3333"));
    }

    @Test
    public void aStarredVisitorAddedAmongFavouritesStaysStarredWhenEdited() throws Exception {
        MainActivity main = home();
        register(openVisitors(main), 1);
        Activity from = follow(main);
        settle();
        row(from, R.id.list_level_data, 0);
        click(from, R.id.btn_add);
        type(from, R.id.et_Name, "Eddie Goh");
        type(from, R.id.et_IC, "800404-04-4444");
        click(from, R.id.img_Favourite);
        click(from, R.id.btn_Save);
        animate();
        // the new row, under the two favourites, shows the star; opened and saved unchanged it keeps it
        row(from, R.id.list_level_data, 4).findViewById(R.id.ll_Data).performClick();
        animate();
        click(from, R.id.btn_Save);
        animate();
        pickArrival(row(from, R.id.list_level_data, 5));
        click(from, R.id.btn_Send);
        waitForDialog("Your visitor record for Eddie Goh has been submitted successfully.");
        List<JSONObject> saved = registrations("101");
        // The submitted visitor keeps "fav" set to "1" after being opened and saved again.
        assertEquals("1", saved.get(saved.size() - 1).getJSONArray("vehicles").getJSONObject(0).getString("fav"));
    }
}
