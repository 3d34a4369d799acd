/*
 * Tests the SkyChat, SkyProperties and SkyRewards screens inside MainActivity under Robolectric,
 * checking both what the fragments show and the rows BackendServer stores. Each test starts at
 * home() and moves through the screens by clicks and taps. It uses waitUntil or waitForDialog for
 * anything that lands after a network reply. Tests that need unusual data change
 * BackendServer.state() tables before home(); others drop the session token or repoint app.LINK
 * part-way through so that one request fails. The helpers tap and tapCard first advance the main
 * looper past the screens' one-second repeat guard, and rewards and familyMembers replay the
 * shared navigation, returning only once the data has been bound.
 */
package com.galvitia.c2c;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitia.c2c.SkyChat.SkyChat_Activity;
import com.galvitia.c2c.SkyProperties.SkyPropertiesActivity;
import com.galvitia.c2c.SkyRewards.Fragment_SubmittedReferralsDetails;
import com.galvitia.c2c.SkyRewards.Fragment_SubmittedReferralsList;
import com.galvitia.c2c.SkyRewards.PDFViewerFragment;
import com.galvitia.c2c.SkyRewards.ReferralFragment;
import com.galvitia.c2c.SkyRewards.SkyRewardsActivity;
import com.galvitia.c2c.Webview.Webview_Activity;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SkyChat, SkyProperties, SkyRewards with its programmes, referrals and family members. */
public class SkyRewardsTest extends AppTestBase {

    /**
     * Looks the id up in the fragment's own view tree. getView() is null before the fragment has
     * built its view and after it is destroyed, so a call at those times throws
     * NullPointerException.
     */
    private static View view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    /** SkyRewards drops a tap that comes within a second of the last one. */
    private static void tap(View view) {
        // Idling the main looper for 1100 ms moves Robolectric's clock past the one-second window,
        // so the click below is never dropped as a repeat, even straight after another tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        view.performClick();
    }

    private static void ok() {
        // The latest dialog may be a platform AlertDialog or an AppCompat one, and each needs its
        // own cast to reach getButton. Clicking the positive button runs its listener and
        // dismisses the dialog.
        if (latestDialog() instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void skyChatCallsAfterTheChargesWarningAndSkyPropertiesOpenTheirLinks() throws Exception {
        MainActivity main = home();
        click(main, R.id.ll_SkyChat);
        idle();
        Fragment chat = shown(main);
        assertTrue(chat instanceof SkyChat_Activity);
        ListView contacts = (ListView) view(chat, R.id.lv_SkyChat);
        // The adapter may still be null while the list loads, so the wait checks it before
        // counting; the test expects exactly two contacts.
        waitUntil("contacts", () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        shadowOf(contacts).performItemClick(0);
        // Tapping the first contact asks for confirmation first, naming the number and warning
        // about charges. The expected text keeps its trailing space, so the message must keep it
        // too.
        assertEquals("Confirm to call 0321234567?\nThis may incur charges. ", dialogMessage());
        latestDialog().dismiss();

        // SkyProperties is reached from the dashboard, so the side menu's Dashboard row brings
        // that back before the tile is clicked.
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Dashboard);
        idle();
        click(main, R.id.ll_SkyProperties);
        idle();
        Fragment projects = shown(main);
        assertTrue(projects instanceof SkyPropertiesActivity);
        ListView list = (ListView) view(projects, R.id.lv_SkyProperties);
        waitUntil("upcoming projects", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Tapping a project starts Webview_Activity rather than showing a fragment.
        // getNextStartedActivity also takes the intent off the shadow's queue, so a later call
        // sees only newer starts.
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Webview_Activity.class.getName(), page.getComponent().getClassName());
        // The link is compared against the backend's base URL plus the page path, so the check
        // holds whatever base URL the backend runs on.
        assertEquals(BackendServer.state().baseUrl() + "/pages/about.html", page.getStringExtra("LINK"));
        // The Completed tab is checked without any wait, so its single row must be in place as
        // soon as the click returns.
        view(projects, R.id.tv_Completed).performClick();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void loyaltyPageShowsTheAccountAndAReferralIsSubmittedAndListed() throws Exception {
        MainActivity main = home();
        click(main, R.id.ll_SkyRewards);
        idle();
        Fragment rewards = shown(main);
        assertTrue(rewards instanceof SkyRewardsActivity);
        // Waiting on the title prefix shows that the programme data has been loaded and bound, not
        // only that the fragment is on screen.
        waitUntil("programme", () -> ((TextView) view(rewards, R.id.tv_MainTitle)).getText().toString().startsWith("Welcome to SkyRewards"));

        tap(view(rewards, R.id.rl_LoyaltyProgram));
        assertEquals(View.VISIBLE, view(rewards, R.id.rl_LoyaltyContentOverhaul).getVisibility());
        // The accumulated total is shown with the RM prefix, thousands separators and two
        // decimals.
        assertEquals("RM 1,230,000.00", ((TextView) view(rewards, R.id.tv_TotalAccumulatedOverhaul)).getText().toString());
        assertEquals(2, ((ListView) view(rewards, R.id.lv_NormalLoyaltyList)).getAdapter().getCount());
        // Back is handled inside the fragment: it closes the loyalty section and shows the
        // SkyRewards main page again instead of leaving SkyRewards.
        main.onBackPressed();
        assertEquals(View.VISIBLE, view(rewards, R.id.rl_MainPage).getVisibility());

        tap(view(rewards, R.id.rl_BuyerProgram));
        assertEquals(View.VISIBLE, view(rewards, R.id.rl_BuyerContent).getVisibility());
        ListView buyer = (ListView) view(rewards, R.id.lv_BuyerList);
        assertEquals(2, buyer.getAdapter().getCount());
        // getView with a null convertView builds a fresh row for project 0 outside the list, so
        // the row's Submit Referral button can be clicked without laying the list out.
        View project = buyer.getAdapter().getView(0, null, buyer);
        assertEquals("Sky Vista Residences", ((TextView) project.findViewById(R.id.tv_PropertyName)).getText().toString());
        project.findViewById(R.id.btn_SubmitReferral).performClick();
        idle();
        Fragment form = shown(main);
        assertTrue(form instanceof ReferralFragment);
        // Submitting the empty form stops at the first check, the referral name.
        view(form, R.id.btn_SubmitReferral).performClick();
        assertEquals("Please fill in the name.", dialogMessage());
        latestDialog().dismiss();
        ((TextView) view(form, R.id.et_ReferralName)).setText("Ooi Bee Lian");
        ((TextView) view(form, R.id.et_ReferralContact)).setText("0135551234");
        view(form, R.id.btn_SubmitReferral).performClick();
        // waitForDialog covers the network round trip that ends in the thank-you message.
        waitForDialog("Thank you for your referral.");
        // The referral must reach the server with property_id 31. optString gives the value as
        // text whichever JSON type it was stored as.
        assertEquals("31", BackendServer.state().find("skyrewards_referrals", "name", "Ooi Bee Lian").optString("property_id"));
        // Confirming the thank-you dialog moves on to the submitted-referrals list.
        ok();
        idle();
        Fragment submitted = shown(main);
        assertTrue(submitted instanceof Fragment_SubmittedReferralsList);
        RecyclerView referrals = (RecyclerView) view(submitted, R.id.recycler_SubmittedReferral);
        // Once loaded, the list is expected to hold two referrals, the new one included.
        waitUntil("referrals", () -> referrals.getAdapter() != null && referrals.getAdapter().getItemCount() == 2);
    }

    @Test
    public void aReferralSubmittedAfterTheSessionIsDroppedLogsOutAfterOk() throws Exception {
        MainActivity main = home();
        Fragment rewards = rewards(main);
        tap(view(rewards, R.id.rl_BuyerProgram));
        ListView buyer = (ListView) view(rewards, R.id.lv_BuyerList);
        buyer.getAdapter().getView(0, null, buyer).findViewById(R.id.btn_SubmitReferral).performClick();
        idle();
        Fragment form = shown(main);
        ((TextView) view(form, R.id.et_ReferralName)).setText("Ooi Bee Lian");
        ((TextView) view(form, R.id.et_ReferralContact)).setText("0135551234");
        // Dropping the token on the server makes the next request carry a session the server no
        // longer accepts, while the app still holds app.TOKEN.
        BackendServer.state().dropToken(app.TOKEN);
        view(form, R.id.btn_SubmitReferral).performClick();
        waitForDialog("Invalid_Token");
        // The saved login is already empty while the error dialog is showing, before OK is
        // pressed.
        assertEquals("", app.function.getData("CCP_LOGIN"));
        // OK then starts LoginActivity with DATA set to LOGOUT and finishes MainActivity, so Back
        // cannot lead to the signed-out screen.
        ok();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOGOUT", next.getStringExtra("DATA"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void familyMemberFormChecksItsFieldsAndTheListShowsTheMembers() throws Exception {
        MainActivity main = home();
        Fragment rewards = rewards(main);
        tap(view(rewards, R.id.rl_LoyaltyProgram));
        tap(view(rewards, R.id.btn_FamilyMembers));
        assertEquals(View.VISIBLE, view(rewards, R.id.rl_FamilyMembersList).getVisibility());
        RecyclerView members = (RecyclerView) view(rewards, R.id.Recycler_FamilyMembers);
        // The list starts with one member.
        waitUntil("members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == 1);

        tap(view(rewards, R.id.btn_AddFamilyMembers));
        assertEquals(View.VISIBLE, view(rewards, R.id.rl_AddNewFamilyMembers).getVisibility());
        ((TextView) view(rewards, R.id.et_Name)).setText("Tan Xiao Ming");
        // With only the name filled in, submit stops at the IC number, the next field the form
        // checks.
        tap(view(rewards, R.id.btn_SubmitAddFamilyMember));
        assertEquals("Please fill in the ic number.", dialogMessage());
        latestDialog().dismiss();
        ((TextView) view(rewards, R.id.et_ICNo)).setText("150505-14-1111");
        ((TextView) view(rewards, R.id.et_ContactNo)).setText("0123334444");
        ((TextView) view(rewards, R.id.et_Email)).setText("xiaoming@example.com");
        // et_Radio opens a single-choice dialog. Item 1 is Child, and choosing it writes that
        // label back into the field.
        tap(view(rewards, R.id.et_Radio));
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(1);
        assertEquals("Child", ((TextView) view(rewards, R.id.et_Radio)).getText().toString());
        tap(view(rewards, R.id.img_Checkbox));

        // The ID document: a PDF picked from the device.
        File pdf = new File(app.getCacheDir(), "ic.pdf");
        // The file holds only a PDF header line. The test checks the name shown and the uploaded
        // link, not the file's content.
        Files.write(pdf.toPath(), "%PDF-1.4 ic".getBytes(StandardCharsets.US_ASCII));
        tap(view(rewards, R.id.btn_UploadFiles));
        // The upload choices sit in a ListView somewhere in the dialog's decor view, so findList
        // walks the tree to reach it. Entry 2 leads to a file picker.
        shadowOf(findList(latestDialog().getWindow().getDecorView())).performItemClick(2);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // receiveResult hands the file's Uri to the activity's result callback as a picker would.
        // The field then shows the file name taken from that Uri.
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertEquals("ic.pdf", ((TextView) view(rewards, R.id.et_Document)).getText().toString());

        tap(view(rewards, R.id.btn_SubmitAddFamilyMember));
        // The same RecyclerView from before the add is polled; its count reaching two shows it was
        // refreshed with the new member.
        waitUntil("member added", () -> members.getAdapter().getItemCount() == 2);
        JSONObject added = BackendServer.state().find("skyrewards_family_members", "name", "Tan Xiao Ming");
        assertEquals("Child", added.optString("relationship"));
        // The stored document is a link under the backend's /uploads/ path, so the file itself was
        // sent with the form, not only its name.
        assertTrue(added.optString("document").startsWith(BackendServer.state().baseUrl() + "/uploads/"));
    }

    /** Opens SkyRewards' family members list (loyalty page → btn_FamilyMembers) once it holds n members. */
    /** Opens SkyRewards from the home screen and waits for its programme. */
    private Fragment rewards(MainActivity main) throws Exception {
        // Unlike the first referral test, this waits only for a non-empty title, a looser check
        // than its startsWith.
        click(main, R.id.ll_SkyRewards);
        idle();
        Fragment rewards = shown(main);
        waitUntil("programme", () -> ((TextView) view(rewards, R.id.tv_MainTitle)).getText().length() > 0);
        return rewards;
    }

    /**
     * Requires n laid-out children as well as n adapter items, because tapCard picks rows with
     * getChildAt, which sees only attached rows.
     */
    private RecyclerView familyMembers(MainActivity main, int n) throws Exception {
        Fragment rewards = rewards(main);
        tap(view(rewards, R.id.rl_LoyaltyProgram));
        tap(view(rewards, R.id.btn_FamilyMembers));
        RecyclerView members = (RecyclerView) view(rewards, R.id.Recycler_FamilyMembers);
        waitUntil("members", () -> members.getAdapter() != null && members.getAdapter().getItemCount() == n && members.getChildCount() == n);
        return members;
    }

    private static void tapCard(RecyclerView list, int position) {
        // A RecyclerView has no performItemClick, so the tap is made of raw touch events.
        // getChildAt counts attached children, so position matches the adapter position only while
        // the list is scrolled to the top.
        View card = list.getChildAt(position);
        // Same 1100 ms wait as tap, past the one-second repeat guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The point is 5 px inside the card's top-left corner, in the list's own coordinates,
        // which is where dispatchTouchEvent on the list expects it.
        float x = card.getLeft() + 5;
        float y = card.getTop() + 5;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a plain tap, well under the long-press
        // delay.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String text(Fragment fragment, int id) {
        // Throws ClassCastException if the id belongs to a view that is not a TextView.
        return ((TextView) view(fragment, id)).getText().toString();
    }

    @Test
    public void familyMemberDetailsShowTheMemberAndAnImageDocumentOpensTheImageViewer() throws Exception {
        MainActivity main = home();
        RecyclerView members = familyMembers(main, 1);
        Fragment rewards = shown(main);
        // Row 0 is the only member in the list.
        tapCard(members, 0);
        assertEquals(View.VISIBLE, view(rewards, R.id.rl_FamilyMembersDetails).getVisibility());
        assertEquals(View.GONE, view(rewards, R.id.rl_FamilyMembersList).getVisibility());
        // tv_Title is a static field of MainActivity, so the title is read from the class rather
        // than from the instance.
        assertEquals("Family Members Details", MainActivity.tv_Title.getText().toString());
        assertEquals("Wong Siew Lan", text(rewards, R.id.tv_FMFamilyMemberName));
        assertEquals("910202-14-6666", text(rewards, R.id.tv_FMICNo));
        assertEquals("0129876543", text(rewards, R.id.tv_FMContactNo));
        assertEquals("wong.siewlan@example.com", text(rewards, R.id.tv_FMEmail));
        assertEquals("Spouse", text(rewards, R.id.tv_FMRelationship));

        // The member's document is an image, which opens ViewImage_Activity with its URL in the
        // IMAGE extra.
        tap(view(rewards, R.id.tv_FMDocument));
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(com.galvitia.c2c.api.ViewImage_Activity.class.getName(), image.getComponent().getClassName());
        assertEquals(BackendServer.state().baseUrl() + "/files/images/layout.png", image.getStringExtra("IMAGE"));
    }

    @Test
    public void aPdfDocumentOpensThePdfViewerWhichHandsTheDownloadToTheView() throws Exception {
        // The member is copied through its JSON text, so the puts below change only the copy and
        // leave the row with id 1 as it was.
        JSONObject member = new JSONObject(BackendServer.state().find("skyrewards_family_members", "id", "1").toString());
        member.put("id", "2").put("name", "Wong Mei Ling").put("relationship", "Child")
                .put("document", BackendServer.state().baseUrl() + "/files/docs/house_rules.pdf");
        // Inserted before home(), so the first load of the list already includes it.
        BackendServer.state().insert("skyrewards_family_members", member);
        MainActivity main = home();
        RecyclerView members = familyMembers(main, 2);
        Fragment rewards = shown(main);
        // The inserted member is listed first, so row 0 is the copy and not the member with id 1.
        tapCard(members, 0);
        assertEquals("Wong Mei Ling", text(rewards, R.id.tv_FMFamilyMemberName));

        // A PDF document opens PDFViewerFragment inside MainActivity instead of starting an
        // activity.
        tap(view(rewards, R.id.tv_FMDocument));
        idle();
        Fragment pdf = shown(main);
        assertTrue(pdf instanceof PDFViewerFragment);
        assertEquals("PDF Viewer", MainActivity.tv_Title.getText().toString());
        // rl_Loading goes away once the download ends. The viewer showing with the error text
        // hidden means the file reached the view.
        waitUntil("pdf fetched", () -> view(pdf, R.id.rl_Loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(pdf, R.id.PDFViewer).getVisibility());
        assertEquals(View.GONE, view(pdf, R.id.tv_Error).getVisibility());
    }

    @Test
    public void aSubmittedReferralsCardOpensItsDetailsAndTheSignatureOpensTheImageViewer() throws Exception {
        MainActivity main = home();
        Fragment rewards = rewards(main);
        tap(view(rewards, R.id.btn_SubmittedReferrals));
        idle();
        Fragment submitted = shown(main);
        assertTrue(submitted instanceof Fragment_SubmittedReferralsList);
        RecyclerView referrals = (RecyclerView) view(submitted, R.id.recycler_SubmittedReferral);
        // This wait is on childCount rather than item count, since tapCard needs the row attached.
        waitUntil("referrals", () -> referrals.getAdapter() != null && referrals.getChildCount() == 1);
        tapCard(referrals, 0);
        idle();
        Fragment details = shown(main);
        assertTrue(details instanceof Fragment_SubmittedReferralsDetails);
        assertEquals("Submitted Referral Details", MainActivity.tv_Title.getText().toString());
        assertEquals("Chong Kah Wai", text(details, R.id.tv_SRReferralName));
        assertEquals("0187776666", text(details, R.id.tv_SRContactNo));
        assertEquals("Sky Vista Residences", text(details, R.id.tv_SRReferredProject));
        // The submitted time is shown as day, short month and year, then 12-hour time with a dot
        // between hours and minutes.
        assertEquals("20 Oct 2026 02.30 PM", text(details, R.id.tv_SRDateSubmitted));

        // Clicking the signature image opens ViewImage_Activity with the signature's URL.
        view(details, R.id.img_Sign).performClick();
        Intent image = shadowOf(main).getNextStartedActivity();
        assertEquals(com.galvitia.c2c.api.ViewImage_Activity.class.getName(), image.getComponent().getClassName());
        assertEquals(BackendServer.state().baseUrl() + "/files/images/layout.png", image.getStringExtra("IMAGE"));
    }

    @Test
    public void aRefusedSubmittedReferralsRequestEndsItsLoading() throws Exception {
        MainActivity main = home();
        Fragment rewards = rewards(main);
        // The token is dropped after SkyRewards has loaded, so only the submitted-referrals
        // request is refused.
        BackendServer.state().dropToken(app.TOKEN);
        tap(view(rewards, R.id.btn_SubmittedReferrals));
        waitForDialog("Invalid_Token");
        // The loading overlay must be hidden even though the request failed, so the screen does
        // not stay covered once the error dialog shows.
        assertEquals(View.GONE, view(shown(main), R.id.rl_Loading).getVisibility());
    }

    @Test
    public void submittedReferralsLeftBeforeTheirRequestFailsDoNotCrash() throws Exception {
        MainActivity main = home();
        Fragment rewards = rewards(main);
        // The current link is kept so the finally block can restore it whatever the outcome.
        String link = app.LINK;
        // A server that takes the request and never answers it, until it goes away.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            app.LINK = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            tap(view(rewards, R.id.btn_SubmittedReferrals));
            idle();
            Fragment submitted = shown(main);
            assertTrue(submitted instanceof Fragment_SubmittedReferralsList);
            View loading = view(submitted, R.id.rl_Loading);
            // Back removes the fragment while its request is still pending.
            main.onBackPressed();
            idle();
            // isAdded being false shows the fragment is detached before the failure arrives.
            assertTrue(!submitted.isAdded());
            // Closing the socket ends the pending request, so its failure reaches a fragment that
            // is no longer attached.
            silent.close();
            // loading was captured while the fragment was attached, so it can still be checked
            // afterwards. Its hiding shows the failure handling ran without a crash.
            waitUntil("the request fails", () -> loading.getVisibility() == View.GONE);
        } finally {
            app.LINK = link;
        }
    }

    private static ListView findList(View v) {
        // Depth-first in child order: returns the first ListView met, the root itself included, or
        // null when there is none. A null would make the caller's shadowOf fail.
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A member the server sends with an empty ID number, date and status is listed with the others. */
    @Test
    public void aFamilyMemberWithEmptyFieldsIsListed() throws Exception {
        // Copied through its text so the member with id 1 keeps its values. The copy has an empty
        // ID number, created date and status.
        JSONObject member = new JSONObject(BackendServer.state().find("skyrewards_family_members", "id", "1").toString());
        member.put("id", "2").put("name", "Wong Mei Ling").put("id_no", "").put("created_at", "").put("status", "");
        BackendServer.state().insert("skyrewards_family_members", member);
        MainActivity main = home();
        RecyclerView members = familyMembers(main, 2);
        // The inserted member is row 0 and the seeded one row 1, whose IC number is still shown
        // despite the empty fields beside it.
        assertEquals("Wong Mei Ling", ((TextView) members.getChildAt(0).findViewById(R.id.tv_Name)).getText().toString());
        assertEquals("910202-14-6666", ((TextView) members.getChildAt(1).findViewById(R.id.tv_ICNumber)).getText().toString());
    }

    /** A photo taken for the ID document is attached even when the camera app returns an Intent, and is sent. */
    @Test
    public void aPhotoTakenForTheDocumentIsAttachedAndSent() throws Exception {
        installCamera();
        MainActivity main = home();
        RecyclerView members = familyMembers(main, 1);
        Fragment rewards = shown(main);
        tap(view(rewards, R.id.btn_AddFamilyMembers));
        ((TextView) view(rewards, R.id.et_Name)).setText("Tan Xiao Ming");
        ((TextView) view(rewards, R.id.et_ICNo)).setText("150505-14-1111");
        ((TextView) view(rewards, R.id.et_ContactNo)).setText("0123334444");
        ((TextView) view(rewards, R.id.et_Email)).setText("xiaoming@example.com");
        tap(view(rewards, R.id.et_Radio));
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(1);
        tap(view(rewards, R.id.img_Checkbox));

        tap(view(rewards, R.id.btn_UploadFiles));
        // Entry 0 of the upload dialog is the camera; it starts an ACTION_IMAGE_CAPTURE request
        // for a result.
        shadowOf(findList(latestDialog().getWindow().getDecorView())).performItemClick(0);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // By now the app has stored the photo's file name under TMP_NAME and its folder under
        // TMP_FILEPATH. The test writes an image there, as a camera app would.
        String name = app.function.getData("TMP_NAME");
        // The source path is relative, so it resolves against the working directory the tests run
        // in. REPLACE_EXISTING lets the copy overwrite a file the app may have created already.
        Files.copy(new File("stubs/backend/files/images/layout.png").toPath(),
                new File(app.function.getData("TMP_FILEPATH"), name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The result Intent is empty, with no data Uri, so the name shown next can only come from
        // the stored TMP_NAME.
        shadowOf(main).receiveResult(shot, android.app.Activity.RESULT_OK, new Intent());
        assertEquals(name, ((TextView) view(rewards, R.id.et_Document)).getText().toString());

        tap(view(rewards, R.id.btn_SubmitAddFamilyMember));
        waitUntil("member added", () -> members.getAdapter().getItemCount() == 2);
        JSONObject added = BackendServer.state().find("skyrewards_family_members", "name", "Tan Xiao Ming");
        assertTrue(added.optString("document").startsWith(BackendServer.state().baseUrl() + "/uploads/"));
    }
}
