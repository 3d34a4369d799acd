/*
 * Robolectric tests that drive the eResident and event album screens against the in-process
 * BackendServer state, asserting both what the screens show and what the backend rows hold
 * afterwards. Robolectric only records an Intent when a screen starts another, so the helpers read
 * that Intent from the shadow and build the next activity from it. Other helpers flatten list rows
 * into "a|b|c" strings and look up backend rows of unit 101 by email. Several tests edit
 * BackendServer.state() directly, before opening a screen or between steps. After such an edit
 * they pause and resume the list so it shows the new data.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galvitia.c2c.Content.Community_ReadMore_Activity;
import com.galvitia.c2c.EventAlbum.eventalbumContentActivity;
import com.galvitia.c2c.EventAlbum.eventlbumActivity;
import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.eResident.eResidentActivity;
import com.galvitia.c2c.eResident.eResidentContentActivity;
import com.galvitia.c2c.eResident.eResidentUpdateContentActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The eResident list, add, edit, remove; event albums, an album, read more, the gallery. */
public class ResidentAlbumTest extends AppTestBase {

    /** Opens the side menu row and starts the screen it asks for; home goes to the background. */
    private ActivityController<? extends Activity> fromMenu(ActivityController<MainActivity> main, int row) throws Exception {
        // The menu icon is clicked before the row, so the row is clicked while the side menu is
        // open.
        click(main.get(), R.id.img_Menu);
        click(main.get(), row);
        // getNextStartedActivity removes the Intent from the shadow's queue, so a later call on
        // the same screen only sees screens started after this one.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertNotNull(next);
        main.pause();
        return start(next);
    }

    private ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The Intent names its target only by class name, so the class is resolved by reflection;
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the new activity through create, start and resume, with the Intent passed
        // in, so the screen reads its extras as it would on a device.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** The visible texts of each row of an adapter, joined by "|". */
    private static List<String> rows(Adapter adapter, ViewGroup parent) {
        // getView is called with a null convertView, so each row gets a fresh view and no recycled
        // view can leak another row's text; role header rows come out as a single text such as
        // "Joint".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(texts(adapter.getView(i, null, parent)));
        }
        return out;
    }

    private static String texts(View v) {
        // Both GONE and INVISIBLE views count as empty, and a hidden parent hides all of its
        // children's texts.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons and EditTexts are TextViews too, so their labels and typed values are included.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = texts(((ViewGroup) v).getChildAt(i));
                // Empty children are skipped so no separators are doubled: children "A", "" and
                // "B" give "A|B", not "A||B".
                if (!t.isEmpty()) {
                    sb.append(sb.length() == 0 ? "" : "|").append(t);
                }
            }
        }
        return sb.toString();
    }

    /** Picks an entry of the single-choice dialog that the field opens. */
    private static void choose(Activity screen, int field, String label) {
        click(screen, field);
        // The cast assumes the field opens an androidx AlertDialog; a platform dialog here would
        // throw ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Labels are matched by the exact, case-sensitive toString of each adapter item.
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                // The row is clicked with a null view, and its position is used as the id as well.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A label that is not offered fails the test, rather than leaving the field unset and
        // letting a later assertion fail for a less clear reason.
        throw new AssertionError("no choice " + label);
    }

    private ListView residentList(Activity list) throws InterruptedException {
        ListView view = list.findViewById(R.id.listview);
        // The wait ends only once an adapter is set and holds at least one row, so callers never
        // read the list before it is filled.
        waitUntil("eResident list", () -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
        return view;
    }

    private static JSONObject occupant(String email) {
        // Only unit 101's rows are searched, matched by the email typed on the form; null means no
        // such row exists, which the remove and offline tests rely on.
        for (JSONObject o : BackendServer.state().findAll("occupant_units", "property_unit_id", "101")) {
            if (email.equals(o.optString("email_input"))) {
                return o;
            }
        }
        return null;
    }

    @Test
    public void eResidentListShowsTheUnitsOccupantsByRole() throws Exception {
        Activity list = fromMenu(homeController(), R.id.rl_eResident).get();
        assertTrue(list instanceof eResidentActivity);
        assertEquals("Sky Meridian Residences , A-10-01", ((TextView) list.findViewById(R.id.tv_unitName)).getText().toString());
        ListView view = residentList(list);
        // Each role header comes before its members, and each member row reads status|name|email.
        assertEquals(List.of("Joint", "Enabled|Wong Siew Lan|wong.siewlan@example.com",
                "Resident", "Pending|Tan Jia Hui|tan.jiahui@example.com"), rows(view.getAdapter(), view));
        // The no-data label stays hidden once rows are shown.
        assertEquals(View.GONE, list.findViewById(R.id.tv_nodata).getVisibility());
    }

    /** From the eResident list: the add form filled for a tenant, all but the tenancy dates. */
    private Activity tenantForm(Activity list) throws Exception {
        // The list must be loaded before the add button is used.
        residentList(list);

        click(list, R.id.btn_add);
        Activity add = start(shadowOf(list).getNextStartedActivity()).get();
        assertTrue(add instanceof eResidentContentActivity);
        // Submitting a blank form shows the type check's message first.
        click(add, R.id.btn_add);
        assertEquals("Please select type.", dialogMessage());
        // Choosing Tenant shows the tenant section, which holds the tenancy dates.
        choose(add, R.id.et_type, "Tenant");
        assertEquals(View.VISIBLE, add.findViewById(R.id.ll_tenant).getVisibility());
        type(add, R.id.et_email, "lee.tenant@example.com");
        ((android.widget.CheckBox) add.findViewById(R.id.cb_checkbox)).setChecked(true);
        click(add, R.id.btn_add);
        assertEquals("Full Name can not be empty.", dialogMessage());
        type(add, R.id.et_name, "Lee Chong Wei");
        choose(add, R.id.et_salution, "Mr.");
        choose(add, R.id.et_id_type, "NRIC");
        // Ten digits without dashes fail the format check; the dashed form of six, two and four
        // digits below passes it.
        type(add, R.id.et_id_no, "8812121234");
        click(add, R.id.btn_add);
        assertEquals("Please ensure that ID No format is valid.", dialogMessage());
        type(add, R.id.et_id_no, "881212-14-1234");
        // The dates are left empty so each caller decides how the tenancy dates are set.
        choose(add, R.id.et_contact1_type, "Mobile");
        type(add, R.id.et_contact1, "0167778888");
        return add;
    }

    @Test
    public void addTenantThenEditDisableAndRemoveIt() throws Exception {
        ActivityController<? extends Activity> listController = fromMenu(homeController(), R.id.rl_eResident);
        Activity list = listController.get();
        Activity add = tenantForm(list);
        // Tenancy: the start picked, the end follows one year later.
        click(add, R.id.et_dateStart);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar start = java.util.Calendar.getInstance();
        // The start is ten days after today, and the picker is set to that year, month and day.
        start.add(java.util.Calendar.DATE, 10);
        picker.updateDate(start.get(java.util.Calendar.YEAR), start.get(java.util.Calendar.MONTH), start.get(java.util.Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The expected strings use the yyyy-MM-dd pattern with an English locale, which is the
        // form the row's date fields are compared against below.
        String from = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(start.getTime());
        // start is moved forward a year in place, so "to" is the same day and month in the next
        // year: the end date the form is expected to fill in by itself.
        start.add(java.util.Calendar.YEAR, 1);
        String to = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH).format(start.getTime());
        click(add, R.id.btn_add);
        // The add screen finishing means the submit went through; only then is the success dialog
        // read.
        waitUntil("added", () -> add.isFinishing());
        assertEquals("eResident is created.", dialogMessage());

        JSONObject row = occupant("lee.tenant@example.com");
        assertEquals("tenant", row.getString("role"));
        assertEquals("pending", row.getString("status"));
        assertEquals("881212-14-1234", row.getString("id_no_value"));
        // The backend stores each tenancy date with a midnight time appended.
        assertEquals(from + " 00:00:00", row.getString("tenancy_start_date"));
        assertEquals(to + " 00:00:00", row.getString("tenancy_end_date"));

        // The tenant accepts the invitation; back on the list it shows under its role.
        row.put("status", "enabled");
        // Pausing and resuming the list makes it show the changed status; the wait below checks
        // for the new row.
        listController.pause().resume();
        ListView view = (ListView) list.findViewById(R.id.listview);
        waitUntil("tenant listed", () -> rows(view.getAdapter(), view).contains("Enabled|Lee Chong Wei|lee.tenant@example.com"));
        int position = rows(view.getAdapter(), view).indexOf("Enabled|Lee Chong Wei|lee.tenant@example.com");
        // The header row just above the tenant's row must be its role, because headers come before
        // their members in the adapter's positions.
        assertEquals("Tenant", rows(view.getAdapter(), view).get(position - 1));

        // Edit: rename and disable.
        view.performItemClick(null, position, position);
        Activity edit = start(shadowOf(list).getNextStartedActivity()).get();
        assertTrue(edit instanceof eResidentUpdateContentActivity);
        assertEquals("Lee Chong Wei", ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
        // The edit screen opens read-only; the first press of the button turns on editing and
        // relabels it Submit.
        assertFalse(edit.findViewById(R.id.et_name).isEnabled());
        click(edit, R.id.btn_add);
        assertEquals("Submit", ((TextView) edit.findViewById(R.id.btn_add)).getText().toString());
        type(edit, R.id.et_name, "Lee Chong Wei Jr");
        // This link sets the status to disabled, which the backend row shows after the update.
        click(edit, R.id.tv_disable);
        ((android.widget.CheckBox) edit.findViewById(R.id.cb_checkbox)).setChecked(true);
        click(edit, R.id.btn_add);
        waitUntil("updated", () -> edit.isFinishing());
        assertEquals("eResident is updated.", dialogMessage());
        row = occupant("lee.tenant@example.com");
        assertEquals("disabled", row.getString("status"));
        assertEquals("Lee Chong Wei Jr", row.getString("full_name"));
        // Editing keeps the start date that was saved when the tenant was added.
        assertEquals(from + " 00:00:00", row.getString("tenancy_start_date"));

        // Remove, confirmed.
        listController.pause().resume();
        waitUntil("renamed", () -> rows(view.getAdapter(), view).contains("Disabled|Lee Chong Wei Jr|lee.tenant@example.com"));
        position = rows(view.getAdapter(), view).indexOf("Disabled|Lee Chong Wei Jr|lee.tenant@example.com");
        view.performItemClick(null, position, position);
        Activity remove = start(shadowOf(list).getNextStartedActivity()).get();
        click(remove, R.id.img_del);
        assertEquals("Confirm to remove eResident?", dialogMessage());
        ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("removed", () -> remove.isFinishing());
        assertEquals("eResident is removed.", dialogMessage());
        assertNull(occupant("lee.tenant@example.com"));
        listController.pause().resume();
        // The whole row list is checked as one string, so any row that still holds the name fails
        // the wait.
        waitUntil("gone", () -> !rows(view.getAdapter(), view).toString().contains("Lee Chong Wei"));
    }

    @Test
    public void eResidentActionsTheAclDeniesShowTheBlockAlert() throws Exception {
        // Property 1's side menu permissions are cut to read only before the screen opens, so the
        // screen loads them in this form.
        JSONObject menu = BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu");
        menu.put("OCCP_MGMT", new org.json.JSONArray("[\"read\"]"));
        menu.put("FACT_MGMT", new org.json.JSONArray("[\"read\"]"));
        Activity list = fromMenu(homeController(), R.id.rl_eResident).get();
        ListView view = residentList(list);
        click(list, R.id.btn_add);
        assertEquals(app.getString(R.string.block), dialogMessage());
        // A blocked add shows the alert and starts no screen.
        assertNull(shadowOf(list).getNextStartedActivity());

        // Position 1 is the first member row, under the header at position 0.
        view.performItemClick(null, 1, 1);
        Activity edit = start(shadowOf(list).getNextStartedActivity()).get();
        click(edit, R.id.btn_add);
        assertEquals(app.getString(R.string.block), dialogMessage());
        // The label stays Edit, so the screen never went into edit mode.
        assertEquals("Edit", ((TextView) edit.findViewById(R.id.btn_add)).getText().toString());
        click(edit, R.id.img_del);
        assertEquals(app.getString(R.string.block), dialogMessage());
        // The seeded row is still there with its id unchanged, so the blocked delete wrote
        // nothing.
        assertEquals("7101", occupant("wong.siewlan@example.com").getString("occupant_unit_id"));
    }

    @Test
    public void addingWhileOfflineShowsTheConnectionAlert() throws Exception {
        Activity list = fromMenu(homeController(), R.id.rl_eResident).get();
        residentList(list);
        click(list, R.id.btn_add);
        Activity add = start(shadowOf(list).getNextStartedActivity()).get();
        // The Resident type asks for a relation rather than tenancy dates.
        choose(add, R.id.et_type, "Resident");
        type(add, R.id.et_email, "offline@example.com");
        ((android.widget.CheckBox) add.findViewById(R.id.cb_checkbox)).setChecked(true);
        choose(add, R.id.et_relation, "Parent");
        type(add, R.id.et_name, "Offline Person");
        choose(add, R.id.et_id_type, "Passport");
        type(add, R.id.et_id_no, "A1234567");
        // With no active network, ConnectivityManager reports no connection; the form is otherwise
        // complete, so only this check stops the submit.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(add, R.id.btn_add);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        // No row was written for the offline submit.
        assertNull(occupant("offline@example.com"));
    }

    /** The album grid from the side menu: the property's albums, newest first; search narrows them. */
    private eventlbumActivity albums() throws Exception {
        // The community row of the side menu opens the album grid.
        eventlbumActivity albums = (eventlbumActivity) fromMenu(homeController(), R.id.rl_Community).get();
        RecyclerView grid = albums.findViewById(R.id.recycleDocument);
        // The wait is for exactly two cards, the number of albums this property has in the seed.
        waitUntil("albums", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        return albums;
    }

    private static List<String> cards(RecyclerView grid) {
        // A RecyclerView creates no child views until it is measured and laid out; a 4000 pixel
        // tall layout gives room for every card of these short lists, so child i is card i.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each card is read as name|date.
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString()
                    + "|" + ((TextView) grid.getChildAt(i).findViewById(R.id.tv_date)).getText().toString());
        }
        return out;
    }

    @Test
    public void albumsOfThePropertyAreListedAndSearched() throws Exception {
        eventlbumActivity albums = albums();
        RecyclerView grid = albums.findViewById(R.id.recycleDocument);
        // Newest first: album 2 was added after album 1.
        assertEquals(List.of("Swimming Pool Reopening|14 Nov 2026", "Year-End Community Dinner|05 Dec 2026"), cards(grid));

        // The lowercase query matches a title with a capital P, so the search does not depend on
        // case.
        type(albums, R.id.et_search, "pool");
        waitUntil("search", () -> grid.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Swimming Pool Reopening|14 Nov 2026"), cards(grid));
        // Clearing the search shows both albums again.
        type(albums, R.id.et_search, "");
        waitUntil("all again", () -> grid.getAdapter().getItemCount() == 2);
    }

    @Test
    public void albumOpensItsPhotosReadMoreAndTheGallery() throws Exception {
        eventlbumActivity albums = albums();
        RecyclerView grid = albums.findViewById(R.id.recycleDocument);
        // cards() is called here only to lay the grid out, so getChildAt finds the cards.
        cards(grid);
        // Child 1 is the second card, the older album; its Intent carries album id "1".
        tap(grid, grid.getChildAt(1));
        Intent open = shadowOf(albums).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("album_id"));
        Activity album = start(open).get();
        assertTrue(album instanceof eventalbumContentActivity);
        assertEquals("Year-End Community Dinner", ((TextView) album.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("05 Dec 2026", ((TextView) album.findViewById(R.id.tv_date)).getText().toString());
        RecyclerView photos = album.findViewById(R.id.recycleDocument);
        // This album has three photos in the seed.
        waitUntil("photos", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 3);

        // The read-more label opens a screen with the album's full title and description.
        click(album, R.id.tv_ReadMore_Label);
        Activity more = start(shadowOf(album).getNextStartedActivity()).get();
        assertTrue(more instanceof Community_ReadMore_Activity);
        assertEquals("Year-End Community Dinner", ((TextView) more.findViewById(R.id.tv_CommunityTitle)).getText().toString());
        assertTrue(((TextView) more.findViewById(R.id.tv_CommunityDescription)).getText().toString().startsWith("Residents of all our properties"));

        // The photo grid is laid out so its children exist before one is tapped.
        photos.measure(0, 0);
        photos.layout(0, 0, 480, 4000);
        tap(photos, photos.getChildAt(1));
        Intent galleryIntent = shadowOf(album).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
        Activity gallery = start(galleryIntent).get();
        ViewPager pager = gallery.findViewById(R.id.viewPager_Gallery);
        assertEquals(3, pager.getAdapter().getCount());
        // The gallery opens on the tapped photo's index, and the counter is 1-based, so index 1
        // reads "2 of 3".
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 3", ((TextView) gallery.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("Buffet at the clubhouse", ((TextView) gallery.findViewById(R.id.tv_description)).getText().toString());
        // Moving the pager updates the counter and the description to the new page.
        pager.setCurrentItem(2);
        assertEquals("3 of 3", ((TextView) gallery.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("Lucky draw winners", ((TextView) gallery.findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void aPulledAlbumPagesToItsLastPhotoAgain() throws Exception {
        org.json.JSONArray images = BackendServer.state().find("event_albums", "id", "1").getJSONArray("event_images");
        // Image 0 is copied 29 times, with ids "14" to "132", so the album holds 32 photos.
        for (int i = 4; i <= 32; i++) images.put(new JSONObject(images.getJSONObject(0).toString()).put("id", "1" + i));
        eventlbumActivity albums = albums();
        RecyclerView grid = albums.findViewById(R.id.recycleDocument);
        cards(grid);
        tap(grid, grid.getChildAt(1));
        Activity album = start(shadowOf(albums).getNextStartedActivity()).get();
        RecyclerView photos = album.findViewById(R.id.recycleDocument);
        // Each round checks the same paging; the second round checks that a pull goes back to the
        // first page and that reaching the end loads the rest again.
        for (int round = 0; round < 2; round++) {
            // Pages of 24: the first, then the other 8 once the grid's end is on screen.
            waitUntil("first page", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 24);
            // Laying out the grid puts its end on screen, which is what loads the second page.
            photos.measure(0, 0);
            photos.layout(0, 0, 480, 4000);
            waitUntil("second page", () -> photos.getAdapter().getItemCount() == 32);
            // The pull is done on the swipe view that wraps the photo grid.
            pull(album.findViewById(R.id.swipeView));
        }
    }

    @Test
    public void homeBannerOpensItsAlbum() throws Exception {
        // The album banner of the seed is for the other property; here it is for all.
        BackendServer.state().find("banners", "id", "6").put("for_type", "all");
        ActivityController<MainActivity> main = homeController();
        // The wait ends once the stored BANNER data includes the banners.
        waitUntil("banners", () -> app.function.getData("BANNER").contains("banners"));
        // The carousel's first child is its ViewPager.
        ViewPager banners = (ViewPager) ((ViewGroup) main.get().findViewById(R.id.img_carousel)).getChildAt(0);
        int album = -1;
        for (int i = 0; i < banners.getAdapter().getCount(); i++) {
            // instantiateItem builds each banner page without scrolling to it, so every page can
            // be clicked in turn.
            View page = (View) banners.getAdapter().instantiateItem(banners, i);
            page.performClick();
            Intent next = shadowOf(main.get()).getNextStartedActivity();
            // Only a banner that starts the album list counts; Intents that other banners start
            // are removed from the queue and ignored.
            if (next != null && eventlbumActivity.class.getName().equals(next.getComponent().getClassName())) {
                main.pause();
                Activity list = start(next).get();
                // The album list opened from the banner starts the album screen by itself, with no
                // tap; peek waits for that Intent without removing it.
                waitUntil("album opened", () -> shadowOf(list).peekNextStartedActivity() != null);
                Intent open = shadowOf(list).getNextStartedActivity();
                assertEquals(eventalbumContentActivity.class.getName(), open.getComponent().getClassName());
                Activity albumScreen = start(open).get();
                assertEquals("Year-End Community Dinner", ((TextView) albumScreen.findViewById(R.id.tv_title)).getText().toString());
                RecyclerView photos = albumScreen.findViewById(R.id.recycleDocument);
                waitUntil("photos", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 3);
                album = i;
                break;
            }
        }
        // The test fails if no banner led to an album.
        assertTrue("no album banner", album >= 0);
    }

    /** A tap on a child of a RecyclerView, as AppDelegate.RecyclerItemClickListener detects it. */
    private static void tap(RecyclerView grid, View child) {
        // The point is five pixels inside the child's top left corner; the child's left and top
        // are relative to the grid, as the grid's touch events need.
        float x = child.getLeft() + 5;
        float y = child.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a short tap.
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tenancyDatesCancelledOnThePickerAreNotSent() throws Exception {
        Activity add = tenantForm(fromMenu(homeController(), R.id.rl_eResident).get());
        click(add, R.id.et_dateStart);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The first picker is accepted at its current date.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker is opened again and cancelled; the checks below show that the cancel leaves
        // the end date empty and sends no tenancy dates.
        click(add, R.id.et_dateStart);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", ((TextView) add.findViewById(R.id.et_dateEnd)).getText().toString());
        click(add, R.id.btn_add);
        waitUntil("added", () -> add.isFinishing());
        JSONObject row = occupant("lee.tenant@example.com");
        // optString gives "" both for a missing key and for an empty value, so either form passes.
        assertEquals("", row.optString("tenancy_start_date"));
        assertEquals("", row.optString("tenancy_end_date"));
    }
}
