/*
 * Robolectric tests for the notification bell, the notification list, push handling and a few
 * screens that MainActivity starts, all checked against the records in BackendServer.state().
 * openBell taps the bell on a paused home screen and launches the list, so the test can later
 * resume home as if returning from it. tansNotifications and unread count unread records straight
 * from the backend, which lets tests compare the badge and list with the server before and after
 * each action. Pushes are simulated by broadcasting the receive intent to the app, and pushes that
 * open the app by launching MainActivity with the push extras.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.galvitia.c2c.Fragment.AboutFragment;
import com.galvitia.c2c.Fragment.Announcement_Fragment;
import com.galvitia.c2c.notification.Notification_MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bell, the notification list (search, open, mark all read), the ad hoc visitor push and its
 * banner; the screens only the host starts (AboutFragment, MainActivity_sw,
 * SocialActivity).
 */
public class NotificationTest extends AppTestBase {

    /** Taps the bell and starts the notification screen; home goes to the background. */
    private Notification_MainActivity openBell(ActivityController<MainActivity> main) throws Exception {
        // The bell must start Notification_MainActivity, and that intent is launched by hand
        // because Robolectric does not start it.
        click(main.get(), R.id.img_Notification);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Notification_MainActivity.class.getName(), next.getComponent().getClassName());
        // Home is paused here so a test can resume it later, as when the user comes back from the
        // list.
        main.pause();
        Notification_MainActivity screen = (Notification_MainActivity) launch(next);
        // The list fills asynchronously; twenty rows is a floor the seeded data reaches.
        waitUntil("notification list", () -> rowCount(screen) >= 20);
        return screen;
    }

    private static ListView list(Activity screen) {
        return screen.findViewById(R.id.list_notific);
    }

    private static int rowCount(Activity screen) {
        ListAdapter adapter = list(screen).getAdapter();
        // Before the first reply the list has no adapter, which counts as zero rows.
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The row at position as the list draws it. */
    private static View row(Activity screen, int position) {
        // Passing null as convertView builds a fresh row each time, so a row can be read without
        // the ListView having been laid out.
        return list(screen).getAdapter().getView(position, null, list(screen));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rowCount(screen); i++) {
            // tv_1 holds the title of each row.
            titles.add(text(row(screen, i), R.id.tv_1));
        }
        return titles;
    }

    /** Tan's notifications in the backend, of unit 101 or ("") of every unit. */
    private static List<JSONObject> tansNotifications(String unitId) {
        List<JSONObject> out = new ArrayList<>();
        // Only records whose user_id is "1" are collected.
        for (JSONObject n : BackendServer.state().findAll("notifications", "user_id", "1")) {
            // An empty unitId matches every unit.
            if (unitId.isEmpty() || unitId.equals(n.optString("property_unit_id"))) {
                out.add(n);
            }
        }
        return out;
    }

    private static int unread(List<JSONObject> list) {
        int unread = 0;
        for (JSONObject n : list) {
            // optString returns "" for a missing key, so a record with no read_at also counts as
            // unread.
            if (n.optString("read_at").isEmpty()) {
                unread++;
            }
        }
        return unread;
    }

    private static Fragment shown(MainActivity main) {
        // Returns whichever fragment currently fills MainActivity's fragment container.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragmentNew);
    }

    /**
     * Taps a button of the latest androidx AlertDialog, such as BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private static void press(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
    }

    // ------------------------------------------------------------------ the bell and the notification list

    @Test
    public void bellListsTheUnitsNotificationsSearchesAndOpensAnAnnouncement() throws Exception {
        // The unread count is read before the list opens, because opening it marks the unit read
        // on the server.
        int unread = unread(tansNotifications("101"));
        ActivityController<MainActivity> main = homeController();
        TextView badge = main.get().findViewById(R.id.tv_Badge);
        waitUntil("badge", () -> badge.getVisibility() == View.VISIBLE);
        assertEquals(String.valueOf(unread), badge.getText().toString());

        Notification_MainActivity screen = openBell(main);
        assertEquals("opening the list marks the unit read", 0, unread(tansNotifications("101")));
        // Unit 202 keeps its one unread record: opening the list marks only the current unit.
        assertEquals(1, unread(tansNotifications("202")));
        assertEquals("Ad hoc visitor waiting", text(row(screen, 0), R.id.tv_1));
        assertEquals("By: Guardhouse", text(row(screen, 0), R.id.tv_3));
        assertTrue(titles(screen).contains("Water supply interruption"));

        // The search ignores case. It matches titles and, as the next check shows, the sender
        // shown in tv_3.
        type(screen, R.id.et_search, "WATER");
        assertEquals(List.of("Water supply interruption"), titles(screen));
        type(screen, R.id.et_search, "aisyah");
        assertFalse(titles(screen).isEmpty());
        for (int i = 0; i < rowCount(screen); i++) {
            assertEquals("By: Aisyah binti Rahman", text(row(screen, i), R.id.tv_3));
        }
        // Clearing the search brings the full list back.
        type(screen, R.id.et_search, "");
        assertTrue(rowCount(screen) >= 20);

        type(screen, R.id.et_search, "water");
        // Opening a row marks that record read on the server and closes the list. Home then shows
        // the announcement once it is resumed.
        list(screen).performItemClick(row(screen, 0), 0, 0);
        waitUntil("screen closes", screen::isFinishing);
        assertFalse(BackendServer.state().find("notifications", "notification_receiver_id", "9001")
                .optString("read_at").isEmpty());

        main.resume();
        idle();
        assertTrue(shown(main.get()) instanceof Announcement_Fragment);
        assertEquals("Announcement", MainActivity.tv_Title.getText().toString());
        waitUntil("badge cleared", () -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void aPushRefreshesTheBellOnScreen() throws Exception {
        int unread = unread(tansNotifications("101"));
        ActivityController<MainActivity> main = homeController();
        TextView badge = main.get().findViewById(R.id.tv_Badge);
        waitUntil("badge", () -> String.valueOf(unread).equals(badge.getText().toString()));

        // Round-tripping through a string gives an independent copy, so changing it leaves the
        // stored record untouched.
        JSONObject fresh = new JSONObject(BackendServer.state()
                .find("notifications", "notification_receiver_id", "9001").toString());
        fresh.put("notification_receiver_id", "9100");
        // A new receiver id and an empty read_at make the copy one more unread notification.
        fresh.put("read_at", "");
        BackendServer.state().insert("notifications", fresh);
        // The action is the push receive action, so the broadcast reaches the app's push receiver.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("protocol", "Announcement");
        push.putExtra("badge_count", "1");
        app.sendBroadcast(push);
        // The bell refetches and shows one more than before, while APP_BADGE_COUNT takes the
        // push's badge_count.
        waitUntil("bell follows the push", () -> String.valueOf(unread + 1).equals(badge.getText().toString()));
        assertEquals("1", app.function.getData("APP_BADGE_COUNT"));
    }

    // ------------------------------------------------------------------ mark all read

    @Test
    public void markAllReadClearsEveryUnitOnTheServerAndInTheList() throws Exception {
        ActivityController<MainActivity> main = homeController();
        Notification_MainActivity screen = openBell(main);
        // Unit 202 still has an unread record, so mark all must reach beyond the current unit.
        assertEquals(1, unread(tansNotifications("202")));
        JSONObject fresh = new JSONObject(BackendServer.state()
                .find("notifications", "notification_receiver_id", "9009").toString());
        fresh.put("notification_receiver_id", "9100");
        fresh.put("notification_title", "Parcel arrived");
        // received_at set to now makes this the newest record, which the reload check below
        // expects in row 0.
        fresh.put("received_at", Store.now());
        BackendServer.state().insert("notifications", fresh);

        click(screen, R.id.btn_Clear);
        assertEquals("This will mark all notifications as read in all units.\nConfirm?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        idle();
        // Row 0 showing the inserted title proves the list was fetched again after the
        // confirmation, not just repainted.
        waitUntil("list reloaded", () -> rowCount(screen) > 0 && "Parcel arrived".equals(text(row(screen, 0), R.id.tv_1)));

        // With the empty filter, zero unread means user 1 has nothing unread in any unit.
        assertEquals(0, unread(tansNotifications("")));
        // Record 9005 keeps an empty read_at. Since the line above counts zero unread for user 1,
        // this record is not among user 1's.
        assertTrue(BackendServer.state().find("notifications", "notification_receiver_id", "9005")
                .optString("read_at").isEmpty());
        // Every row is repainted with the white background used for read items.
        int white = screen.getResources().getColor(R.color.white);
        for (int i = 0; i < rowCount(screen); i++) {
            View layout = row(screen, i).findViewById(R.id.ll_layout);
            assertEquals(white, ((ColorDrawable) layout.getBackground()).getColor());
        }
        assertEquals("0", app.function.getData("bell_badgeCount"));
        screen.finish();
        main.resume();
        idle();
        // Returning home after mark all hides the bell badge.
        assertEquals(View.GONE, main.get().findViewById(R.id.tv_Badge).getVisibility());
    }

    // ------------------------------------------------------------------ the ad hoc visitor push

    @Test
    public void adHocVisitorPushShowsBannerAndApprovingReachesTheServer() throws Exception {
        ActivityController<MainActivity> main = homeController();
        // The visitor banner starts hidden and only a push with this protocol shows it.
        assertEquals(View.GONE, main.get().findViewById(R.id.rl_Notification_Visitor).getVisibility());

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("protocol", "ad hoc visitor");
        push.putExtra("body", "Ahmad bin Ali is waiting at the guardhouse.");
        push.putExtra("id", "8001");
        push.putExtra("badge_count", "3");
        // The body becomes the banner text, and "id" names the adhoc_visitors registration to
        // answer.
        app.sendBroadcast(push); // to the manifest's receiver, BroadcastManager
        idle();

        assertEquals(View.VISIBLE, main.get().findViewById(R.id.rl_Notification_Visitor).getVisibility());
        assertEquals("Ahmad bin Ali is waiting at the guardhouse.",
                ((TextView) main.get().findViewById(R.id.tv_Content)).getText().toString());

        click(main.get(), R.id.btn_Approve);
        assertEquals("Are you sure you want to approve?", dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        waitForDialog("The visitor has been approved.");
        // Approval writes the status and approver id "1", the logged-in user, into the visitor
        // record, then hides the banner.
        JSONObject visitor = BackendServer.state().find("adhoc_visitors", "registration_id", "8001");
        assertEquals("Approved", visitor.getString("application_status"));
        assertEquals("1", visitor.getString("approved_by"));
        assertEquals(View.GONE, main.get().findViewById(R.id.rl_Notification_Visitor).getVisibility());
    }

    @Test
    public void adHocPushThatOpensTheAppShowsBannerAndRejects() throws Exception {
        ActivityController<MainActivity> first = homeController();
        // The first home screen is destroyed so the next launch behaves as if a notification
        // opened the app.
        first.pause().stop().destroy();

        Intent open = new Intent(app, MainActivity.class);
        // NOTI_DATA carries the push as a JSON string, with the protocol spelled without spaces.
        // ADHOC carries the banner text.
        open.putExtra("NOTI_DATA", new JSONObject().put("id", "8001").put("protocol", "adhocvisitor").toString());
        open.putExtra("ADHOC", "Ahmad bin Ali is waiting at the guardhouse.");
        MainActivity main = (MainActivity) launch(open);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_Notification_Visitor).getVisibility());
        assertEquals("Ahmad bin Ali is waiting at the guardhouse.",
                ((TextView) main.findViewById(R.id.tv_Content)).getText().toString());

        click(main, R.id.btn_Reject);
        assertEquals("Are you sure you want to reject?", dialogMessage());
        press(DialogInterface.BUTTON_NEGATIVE); // "Yes"
        waitForDialog("The visitor has been rejected.");
        // Rejecting writes "Rejected" to the same registration.
        assertEquals("Rejected", BackendServer.state().find("adhoc_visitors", "registration_id", "8001")
                .getString("application_status"));
        assertEquals(View.GONE, main.findViewById(R.id.rl_Notification_Visitor).getVisibility());
    }

    // ------------------------------------------------------------------ the screens only the host starts

    @Test
    public void aboutFragmentFetchesTheConfigAndLoadsTheAboutPage() throws Exception {
        MainActivity main = home();
        // Clearing the stored config forces the fragment to fetch it before it knows which page to
        // load.
        app.function.updateData("APP_CONFIG", "");
        String aboutUrl = BackendServer.baseUrl() + "/pages/about.html";

        AboutFragment about = new AboutFragment();
        // commitNow runs the transaction synchronously, so the fragment's view exists on the next
        // line.
        MainActivity.fragmentManager.beginTransaction().replace(R.id.fragmentNew, about).commitNow();
        WebView web = about.getView().findViewById(R.id.webview);
        waitUntil("about page", () -> aboutUrl.equals(shadowOf(web).getLastLoadedUrl()));
        // The fetched config is stored, and its about_url is the page the WebView loaded.
        assertEquals(aboutUrl, new JSONObject(app.function.getData("APP_CONFIG"))
                .getJSONObject("app_config").getString("about_url"));
        assertEquals(View.GONE, about.getView().findViewById(R.id.rl_TopBar).getVisibility());
        assertTrue(shown(main) instanceof AboutFragment);
    }

    @Test
    public void mainActivitySwShowsTheCurrentPropertyImages() throws Exception {
        homeController();
        JSONObject current = new JSONArray(app.function.getData("CURRENT_PROPERTY")).getJSONObject(0);
        // The seeded current unit has an http image URL, which MainActivity_sw needs to show its
        // picture.
        assertTrue(current.getString("property_image").startsWith("http"));

        Activity sw = Robolectric.buildActivity(MainActivity_sw.class).setup().get();
        assertEquals(View.VISIBLE, sw.findViewById(R.id.rl_Image).getVisibility());
        assertEquals(View.VISIBLE, sw.findViewById(R.id.img_Galvitia).getVisibility());
        // The downloaded property_logo, not the galvitia_logo fallback a unit without one gets.
        android.widget.ImageView logo = sw.findViewById(R.id.img_Galvitia2);
        // A created-from resource id of -1 means the bitmap was not inflated from a resource, so
        // it is the downloaded logo.
        waitUntil("logo", () -> logo.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && shadowOf(logo.getDrawable()).getCreatedFromResId() == -1);
        // A blank property_logo makes the screen fall back to the bundled logo resource.
        app.function.updateData("CURRENT_PROPERTY", new JSONArray().put(current.put("property_logo", "")).toString());
        Activity noLogo = Robolectric.buildActivity(MainActivity_sw.class).setup().get();
        assertEquals(R.drawable.galvitia_logo, shadowOf(((android.widget.ImageView)
                noLogo.findViewById(R.id.img_Galvitia2)).getDrawable()).getCreatedFromResId());

        // With no current unit at all, the image block is hidden.
        app.function.updateData("CURRENT_PROPERTY", "");
        Activity none = Robolectric.buildActivity(MainActivity_sw.class).setup().get();
        assertEquals(View.GONE, none.findViewById(R.id.rl_Image).getVisibility());
    }

    @Test
    public void socialActivityTabsSwitchBetweenTheTwoPages() throws Exception {
        Activity social = Robolectric.buildActivity(SocialActivity.class).setup().get();
        WebView facebook = social.findViewById(R.id.webview);
        WebView instagram = social.findViewById(R.id.webview2);
        // Each WebView loads the URL stored in htAppInfo under its key when the screen opens.
        assertEquals(app.function.htAppInfo.get("PuteriCove_Facebook"), shadowOf(facebook).getLastLoadedUrl());
        assertEquals(app.function.htAppInfo.get("PuteriCove_Instagram"), shadowOf(instagram).getLastLoadedUrl());

        // Each tab shows its own WebView and hides the other; img_Back finishes the screen.
        click(social, R.id.tv_2);
        assertEquals(View.VISIBLE, instagram.getVisibility());
        assertEquals(View.GONE, facebook.getVisibility());
        click(social, R.id.tv_1);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        assertEquals(View.GONE, instagram.getVisibility());

        click(social, R.id.img_Back);
        assertTrue(social.isFinishing());
    }
}
