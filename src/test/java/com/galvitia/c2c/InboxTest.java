/*
 * Robolectric tests drive the inbox and announcement screens against an in-process backend, then
 * read its tables (inbox_messages, inbox_details, read_states, properties) to check what the app
 * sent. Each test starts at the home screen and opens a list through its tile. It taps rows with
 * synthetic touch events and follows whichever activity the tap started. Asynchronous loading is
 * awaited with waitUntil, and timed refreshes are triggered by advancing the main looper's clock
 * with idleFor. The helpers at the end lay out lists so row views exist, pick items in dialogs,
 * and hand camera or gallery results back to the screen.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galvitia.c2c.Content.AnnouncementActivity;
import com.galvitia.c2c.Content.Eform_Content_Activity;
import com.galvitia.c2c.Content.InboxActivity;
import com.galvitia.c2c.Fragment.Inbox_Fragment;
import com.galvitia.c2c.Inbox.New_inbox_activity;
import com.galvitia.c2c.api.ViewImage_Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The unit's inbox, composing a message, reading, replying to and deleting a thread;
 * the property's announcements and reading one.
 */
public class InboxTest extends AppTestBase {

    /**
     * Row 0 carries the unread circle while row 1 has it INVISIBLE rather than GONE, so a read row
     * keeps the circle's space. Opening thread 1 must record the read on the server before the
     * thread screen is checked.
     */
    @Test
    public void inboxListsTheUnitsThreadsAndOpeningOneMarksItRead() throws Exception {
        MainActivity main = home();
        RecyclerView list = openInbox(main);
        assertEquals(3, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Renovation guidelines", text(first, R.id.tv_Subject));
        assertEquals(View.VISIBLE, first.findViewById(R.id.tv_Circle).getVisibility());
        assertEquals("Access card renewal", text(row(list, 1), R.id.tv_Subject));
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.tv_Circle).getVisibility());

        tap(list, 0);
        // The check runs on the JSON text of read_by, so the reader's id must be stored as the
        // quoted string "1"; a numeric 1 would not match.
        waitUntil("read on the server", () -> thread("1").optJSONArray("read_by").toString().contains("\"1\""));
        Activity inbox = follow(main);
        assertTrue(inbox instanceof InboxActivity);
        assertEquals("Renovation guidelines", text(inbox, R.id.tv_Subject));
        assertEquals("Priority : Medium", text(inbox, R.id.tv_Priority));
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.rl_Text).getVisibility());
        // post() builds the row straight from the adapter, so the row does not have to be on
        // screen for the check.
        View post = post(inbox, 0);
        assertEquals("Management Office", text(post, R.id.tv_Name));
        assertTrue(text(post, R.id.tv_Content).startsWith("Dear resident"));
        assertEquals(View.VISIBLE, post.findViewById(R.id.img_Photo).getVisibility());

        post.findViewById(R.id.img_Photo).performClick();
        Intent image = shadowOf(inbox).getNextStartedActivity();
        assertEquals(ViewImage_Activity.class.getName(), image.getComponent().getClassName());
        // The viewer gets the backend base URL joined with the attachment path, so the screen
        // always receives an absolute URL.
        assertEquals(BackendServer.state().baseUrl() + "/files/images/layout.png", image.getStringExtra("IMAGE"));

        // The open thread is fetched again every minute: a new post from the office shows up.
        JSONObject reply = new JSONObject().put("id", "90").put("message_id", "1").put("user_id", "")
                .put("name", "Management Office").put("message", "Works may start on Monday.")
                .put("attachments", new JSONArray()).put("updated_at", "2026-12-12 11:00:00");
        // The post is written straight into the server state, bypassing the app, so only the
        // thread's own periodic refetch can bring it onto the screen.
        BackendServer.state().insert("inbox_details", reply);
        // Advancing 61 seconds, one past a minute, guarantees the one-minute refresh timer has
        // fired at least once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ListView posts = inbox.findViewById(R.id.list_Inbox);
        waitUntil("new post", () -> posts.getAdapter().getCount() == 2);
        // After the refresh the new post sits at position 0, so the thread lists its latest post
        // first.
        assertEquals("Works may start on Monday.", text(post(inbox, 0), R.id.tv_Content));
    }

    /**
     * A pause and resume must not cancel the one-minute refresh; if resuming failed to reschedule
     * it, the second post would never appear.
     */
    @Test
    public void threadKeepsRefreshingAfterItWasPaused() throws Exception {
        MainActivity main = home();
        tap(openInbox(main), 0);
        // The thread screen is built from the intent the home screen started, instead of being
        // followed, so the test holds its controller and can pause and resume it.
        ActivityController<InboxActivity> thread = Robolectric.buildActivity(InboxActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ListView posts = thread.get().findViewById(R.id.list_Inbox);
        waitUntil("thread", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == 1);
        thread.pause().resume(); // e.g. the photo viewer was opened and closed
        // Adds a second post to thread 1 under id 90, built from the fields of its existing post.
        BackendServer.state().insert("inbox_details", Store.copy(BackendServer.state().find("inbox_details", "message_id", "1")).put("id", "90"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitUntil("new post", () -> posts.getAdapter().getCount() == 2);
    }

    /**
     * The recipient pickers are filled in order: tv_To chooses the office, tv_To2 offers two
     * units, category index 1 is Maintenance and priority index 2 is High. A send with the subject
     * empty is refused before anything reaches the server.
     */
    @Test
    public void composeToManagementWithPhotoShowsInTheInbox() throws Exception {
        // The controller is kept so the home screen can later be paused and resumed, and that is
        // what makes the inbox list reload.
        ActivityController<MainActivity> home = homeController();
        MainActivity main = home.get();
        RecyclerView list = openInbox(main);
        click(main, R.id.btn_NewInbox);
        Activity compose = follow(main);
        assertTrue(compose instanceof New_inbox_activity);
        // The INBOX data and the From field are both filled asynchronously, and the pickers need
        // both, hence the combined wait.
        waitUntil("recipients", () -> !app.function.getData("INBOX").isEmpty() && text(compose, R.id.tv_From).length() > 0);
        assertEquals("Sky Meridian Residences , A-10-01", text(compose, R.id.tv_From));

        click(compose, R.id.tv_To);
        pick(0);
        assertEquals("Management Office", text(compose, R.id.tv_To));
        click(compose, R.id.tv_To2);
        assertEquals(2, ((MaterialDialog) latestDialog()).getItems().size());
        pick(0);
        assertEquals("A-10-01 (Sky Meridian Residences)", text(compose, R.id.tv_To2));
        click(compose, R.id.tv_Category);
        assertEquals("Maintenance", ((MaterialDialog) latestDialog()).getItems().get(1).toString());
        // Index 1 is Maintenance, which later reaches the server as category_id "2", so a
        // category's id is not its list position.
        pick(1);
        click(compose, R.id.tv_Priority);
        pick(2);
        assertEquals("High", text(compose, R.id.tv_Priority));
        type(compose, R.id.et_Message, "The corridor light outside my unit is broken.");

        // Subject left empty: the app's alert, nothing sent.
        click(compose, R.id.btn_Send);
        // This alert must be dismissed before the next latestDialog lookup, or that lookup would
        // keep finding it.
        assertEquals("Subject empty", dialogMessage());
        latestDialog().dismiss();
        type(compose, R.id.et_Subject, "Broken corridor light");
        // Attaching one photo before sending is why the first post carries exactly one attachment
        // and the backend records exactly one upload.
        takePhoto(compose);
        click(compose, R.id.btn_Send);
        waitForDialog("Message sent.");

        JSONObject sent = BackendServer.state().find("inbox_messages", "subject", "Broken corridor light");
        // The unit chosen in tv_To2 is sent as receiver_property_unit_id.
        assertEquals("101", sent.getString("receiver_property_unit_id"));
        assertEquals("2", sent.getString("category_id"));
        assertEquals("High", sent.getString("priority"));
        JSONObject first = BackendServer.state().find("inbox_details", "message_id", sent.getString("id"));
        assertEquals("The corridor light outside my unit is broken.", first.getString("message"));
        assertEquals(1, first.getJSONArray("attachments").length());
        assertEquals(1, BackendServer.state().uploads().size());

        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(compose.isFinishing());
        home.pause().resume();
        waitUntil("new thread listed", () -> list.getAdapter().getItemCount() == 4);
        assertEquals("Broken corridor light", text(row(list, 0), R.id.tv_Subject));
    }

    /**
     * Row 2's thread has an e-form link in its first post. Clicking the post's content text opens
     * that e-form's submission screen and stores the user's e-forms under MY_EFORM.
     */
    @Test
    public void eformLinkInAThreadOpensTheSubmission() throws Exception {
        MainActivity main = home();
        RecyclerView list = openInbox(main);
        assertEquals("Renovation application approved", text(row(list, 2), R.id.tv_Subject));
        tap(list, 2);
        Activity inbox = follow(main);
        post(inbox, 0).findViewById(R.id.tv_Content).performClick();
        // The e-form screen is started only after a fetch completes, so the test waits for a
        // started intent before following it.
        waitUntil("e-form opened", () -> shadowOf(inbox).peekNextStartedActivity() != null);
        Activity eform = follow(inbox);
        assertTrue(eform instanceof Eform_Content_Activity);
        assertEquals("Renovation Application", text(eform, R.id.tv_Title));
        assertFalse(app.function.getData("MY_EFORM").isEmpty());
    }

    /**
     * A reply appears as the newest post, under the sender's name, and empties the input box; the
     * server then holds two posts for thread 1. With no network, the same action shows the
     * connection alert and sends nothing. A thread that does not accept replies hides the reply
     * bar entirely (GONE).
     */
    @Test
    public void replyJoinsTheThreadButNotOfflineNorWhereRepliesAreClosed() throws Exception {
        MainActivity main = home();
        RecyclerView list = openInbox(main);
        tap(list, 0);
        Activity inbox = follow(main);
        type(inbox, R.id.et_Message, "Noted, thank you.");
        click(inbox, R.id.btn_Reply);
        waitUntil("reply shown", () -> ((ListView) inbox.findViewById(R.id.list_Inbox)).getAdapter().getCount() == 2);
        assertEquals("Noted, thank you.", text(post(inbox, 0), R.id.tv_Content));
        assertEquals("Tan Wei Ming", text(post(inbox, 0), R.id.tv_Name));
        assertEquals("", text(inbox, R.id.et_Message));
        assertEquals(2, BackendServer.state().findAll("inbox_details", "message_id", "1").size());

        // A null active network makes the app see no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(inbox, R.id.et_Message, "Are you there?");
        click(inbox, R.id.btn_Reply);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        assertEquals(2, BackendServer.state().findAll("inbox_details", "message_id", "1").size());

        // A thread that allows no replies has no reply bar.
        tap(list, 1);
        Activity closed = follow(main);
        assertEquals("Access card renewal", text(closed, R.id.tv_Subject));
        assertEquals(View.GONE, closed.findViewById(R.id.rl_Text).getVisibility());
    }

    /**
     * Thread 2 (row 1) is deleted after a confirmation. Both its message row and its posts leave
     * the server. Once home is resumed, the list drops from three rows to two and the first thread
     * moves to row 0.
     */
    @Test
    public void deleteAsksThenRemovesTheThread() throws Exception {
        ActivityController<MainActivity> home = homeController();
        MainActivity main = home.get();
        RecyclerView list = openInbox(main);
        tap(list, 1);
        Activity inbox = follow(main);
        click(inbox, R.id.img_Delete);
        assertEquals(app.getString(R.string.delete_inbox), dialogMessage());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success alert only appears after the server call returns, so the server checks below
        // come after this wait.
        waitForDialog(app.getString(R.string.delete_inbox_success));
        assertNull(BackendServer.state().find("inbox_messages", "id", "2"));
        assertNull(BackendServer.state().find("inbox_details", "message_id", "2"));
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(inbox.isFinishing());
        home.pause().resume();
        waitUntil("thread gone from the list", () -> list.getAdapter().getItemCount() == 2);
        assertEquals("Renovation guidelines", text(row(list, 0), R.id.tv_Subject));
    }

    /**
     * With MSGS_MGMT set to read only, composing and deleting both show the block alert, and a
     * reply sends nothing to the server.
     */
    @Test
    public void readOnlyAclBlocksDeleteAndReply() throws Exception {
        // The property's rights are changed on the server before the home screen loads, so the app
        // picks up the read-only entry from its first fetch.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu")
                .put("MSGS_MGMT", new JSONArray().put("read"));
        MainActivity main = home();
        RecyclerView list = openInbox(main);
        click(main, R.id.btn_NewInbox);
        assertEquals(app.getString(R.string.block), dialogMessage());
        latestDialog().dismiss();
        tap(list, 0);
        Activity inbox = follow(main);
        click(inbox, R.id.img_Delete);
        assertEquals(app.getString(R.string.block), dialogMessage());
        latestDialog().dismiss();

        type(inbox, R.id.et_Message, "Hello");
        click(inbox, R.id.btn_Reply);
        // A blocked reply shows no dialog to wait on, so the test sleeps and then idles to let any
        // stray request land before checking that thread 1 still has one post.
        Thread.sleep(300);
        idle();
        assertEquals(1, BackendServer.state().findAll("inbox_details", "message_id", "1").size());
        assertNotNull(BackendServer.state().find("inbox_messages", "id", "1"));
    }

    // ------------------------------------------------------------------ announcements

    @Test
    public void announcementsListThePropertysCurrentOnesAndReadingOneMarksItRead() throws Exception {
        // Announcement 3 is the newest and starts unread; reading it writes one read_states row
        // for module ANNC_MGMT and user "1". Back on the home screen after a resume, its card
        // turns white while the next card keeps the unread colour.
        ActivityController<MainActivity> home = homeController();
        MainActivity main = home.get();
        click(main, R.id.ll_announcements);
        idle();
        RecyclerView list = shown(main).getView().findViewById(R.id.recyclerAnnoucement);
        waitUntil("announcements", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getChildCount() > 0);
        // Property 1's announcements, latest first; the expired one is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Fire drill", text(row(list, 0), R.id.tv_Title));
        assertEquals("Water supply interruption", text(row(list, 1), R.id.tv_Title));
        // Row state is read from the card's background colour, not from a text marker.
        int unread = app.getColor(R.color.unread);
        assertEquals(unread, card(list, 0));

        tap(list, 0);
        Activity read = follow(main);
        assertTrue(read instanceof AnnouncementActivity);
        assertEquals("Fire drill", text(read, R.id.tv_Subject));
        assertEquals("by Management Office , 14 Dec 2026", text(read, R.id.tv_By));
        // The wait is for exactly one row, so a read that was recorded twice would also fail here.
        waitUntil("read on the server", () -> BackendServer.state().findAll("read_states", "item_id", "3").size() == 1);
        JSONObject state = BackendServer.state().find("read_states", "item_id", "3");
        assertEquals("ANNC_MGMT", state.getString("module"));
        assertEquals("1", state.getString("user_id"));

        // The colours only change once the list reloads, which the resume of the home screen
        // triggers.
        read.finish();
        home.pause().resume();
        idle();
        assertEquals(app.getColor(R.color.white), card(list, 0));
        assertEquals(unread, card(list, 1));
    }

    /**
     * Three application fields stand in for a tapped notification. The value "1" is the
     * announcement id and ANNC_MGMT is the module. On resume the home screen opens that
     * announcement, clears bln_fromBanner so it will not open again, and records the read.
     */
    @Test
    public void notificationOpensItsAnnouncement() throws Exception {
        ActivityController<MainActivity> home = homeController();
        // What the notification screen leaves for the home screen when an announcement is tapped.
        app.bln_fromBanner = true;
        app.str_fromBanner_value = "1";
        app.notification_start = "ANNC_MGMT";
        // The flags are only acted on in the resume path, so setting them and then pausing and
        // resuming is what triggers the launch.
        home.pause().resume();
        waitUntil("announcement opened", () -> shadowOf(home.get()).peekNextStartedActivity() != null);
        Activity read = follow(home.get());
        assertTrue(read instanceof AnnouncementActivity);
        assertEquals("Water supply interruption", text(read, R.id.tv_Subject));
        assertEquals("by Management Office , 10 Dec 2026", text(read, R.id.tv_By));
        assertFalse(app.bln_fromBanner);
        waitUntil("read on the server", () -> BackendServer.state().find("read_states", "item_id", "1") != null);
    }

    // ------------------------------------------------------------------ helpers

    /** The home tile opens the inbox; returns its list once the first page is shown. */
    private RecyclerView openInbox(MainActivity main) throws Exception {
        click(main, R.id.ll_inbox);
        idle();
        assertTrue(shown(main) instanceof Inbox_Fragment);
        RecyclerView list = shown(main).getView().findViewById(R.id.recyclerInbox);
        waitUntil("inbox rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && list.getChildCount() > 0);
        // All rows fit on the screen: the list asks for the next page half a second later and
        // learns that it has them all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View more = shown(main).getView().findViewById(R.id.rl_Endless);
        // rl_Endless is the footer shown while more rows load; once it is hidden, later row counts
        // are final.
        waitUntil("end of the list", () -> more.getVisibility() != View.VISIBLE);
        return list;
    }

    /**
     * The list is measured and laid out at 480 by 2000 px before each lookup, so view holders
     * exist for every row that fits. A position outside that height has no holder, and the lookup
     * then ends in a NullPointerException.
     */
    private View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on a row, as RecyclerItemClickListener reads it. */
    private void tap(RecyclerView list, int position) {
        // Waiting out the double-tap interval first keeps two taps in one test from being read as
        // a single double tap.
        letDoubleTapTimePass();
        View row = row(list, position);
        // The row's centre is used so the touch falls inside it. DOWN and UP share one down time
        // and are 10 ms apart, which makes a short press rather than a long one.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /**
     * The adapter marks a row as unread or read through this colour, so callers compare it with
     * R.color.unread or white.
     */
    private int card(RecyclerView list, int position) {
        return ((CardView) row(list, position).findViewById(R.id.cardview_booking)).getCardBackgroundColor().getDefaultColor();
    }

    /** A post row of the thread screen. */
    private View post(Activity inbox, int position) {
        ListView posts = inbox.findViewById(R.id.list_Inbox);
        // A null convertView makes the adapter inflate a new row on each call, so the returned
        // view is not the one on screen. Its click listeners are still the adapter's own.
        return posts.getAdapter().getView(position, null, posts);
    }

    /**
     * Calls the dialog's selection callback directly, as a tap on the item would, then dismisses
     * the dialog so the next latestDialog finds the next one.
     */
    private static void pick(int index) {
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        dialog.onItemSelected(dialog, new View(dialog.getContext()), index, dialog.getItems().get(index), false);
        dialog.dismiss();
    }

    /** Take Photo: the camera writes its picture where the app asked, then reports back. */
    private void takePhoto(Activity compose) throws Exception {
        installCamera();
        click(compose, R.id.img_Attach);
        AlertDialog sheet = (AlertDialog) latestDialog();
        // Item 0 of the attach sheet is Take Photo.
        sheet.getListView().performItemClick(null, 0, 0);
        idle();
        Intent capture = shadowOf(compose).getNextStartedActivityForResult().intent;
        // Skips any other activities started for a result until the image capture intent shows up;
        // if none was started, the lookup returns null and the loop fails.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction())) {
            capture = shadowOf(compose).getNextStartedActivityForResult().intent;
        }
        // The app stores where it expects the camera file under TMP_FILEPATH and TMP_NAME. A 40 by
        // 30 PNG written there stands for the photo.
        File picture = new File(app.function.getData("TMP_FILEPATH"), app.function.getData("TMP_NAME"));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(compose).receiveResult(capture, Activity.RESULT_OK, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        idle();
    }

    /**
     * Reads the thread's inbox_messages row straight from the server state, so a check sees what
     * the app has sent so far.
     */
    private static JSONObject thread(String id) {
        return BackendServer.state().find("inbox_messages", "id", id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * One gallery picture goes with a reply to thread 1 and a second goes with a new message. Each
     * send uploads once, so the server ends with two uploads.
     */
    @Test
    public void aPhotoChosenFromTheLibraryGoesWithTheReplyAndTheNewMessage() throws Exception {
        MainActivity main = home();
        RecyclerView list = openInbox(main);
        tap(list, 0);
        Activity inbox = follow(main);
        chooseFromLibrary(inbox, R.id.img_Camera);
        click(inbox, R.id.btn_Reply);
        waitUntil("reply shown", () -> ((ListView) inbox.findViewById(R.id.list_Inbox)).getAdapter().getCount() == 2);
        java.util.List<JSONObject> posts = BackendServer.state().findAll("inbox_details", "message_id", "1");
        assertEquals(2, posts.size());
        // The attachment count is read from the post at index 1 of the server's list.
        assertEquals(1, posts.get(1).getJSONArray("attachments").length());

        click(main, R.id.btn_NewInbox);
        Activity compose = follow(main);
        waitUntil("recipients", () -> !app.function.getData("INBOX").isEmpty() && text(compose, R.id.tv_From).length() > 0);
        click(compose, R.id.tv_To);
        pick(0);
        click(compose, R.id.tv_To2);
        pick(0);
        click(compose, R.id.tv_Category);
        pick(1);
        click(compose, R.id.tv_Priority);
        pick(2);
        type(compose, R.id.et_Subject, "Cracked window");
        type(compose, R.id.et_Message, "The bedroom window is cracked.");
        // Because the gallery hands back only a content uri, the new message's attachment can only
        // come from reading that uri.
        chooseFromLibrary(compose, R.id.img_Attach);
        click(compose, R.id.btn_Send);
        waitForDialog("Message sent.");
        JSONObject sent = BackendServer.state().find("inbox_messages", "subject", "Cracked window");
        assertEquals(1, BackendServer.state().find("inbox_details", "message_id", sent.getString("id"))
                .getJSONArray("attachments").length());
        assertEquals(2, BackendServer.state().uploads().size());
    }

    /** Choose from Library: the gallery hands back a picture's content uri, which has no file path. */
    private void chooseFromLibrary(Activity screen, int button) throws Exception {
        // The uri is fake and has no file behind it, so the app can only get the picture through
        // the content resolver stream registered below.
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/7");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture,
                () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        click(screen, button);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The result carries only the content uri as its data.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
    }
}
