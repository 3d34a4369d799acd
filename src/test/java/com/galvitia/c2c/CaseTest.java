/*
 * Drives the resident and staff case screens through Robolectric against a backend whose Store the
 * tests read and edit directly, both to seed data and to check what the app sent. Screens are
 * reached as a user reaches them: the side menu opens the case list fragment, and each later
 * activity is built from the intent the previous screen recorded. The next helper takes that
 * intent and fails if a different activity was started. Other helpers pick spinner items, fill
 * defects, take photos, draw signatures and swipe rows, while waitUntil polls for asynchronous
 * loads. Pausing and resuming a kept controller makes a screen reload, and several tests switch
 * connectivity or the app-wide load flags to steer which path a screen takes.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvitia.c2c.Case.AcceptanceDetaillActivity;
import com.galvitia.c2c.Case.CaseApprovalActivity;
import com.galvitia.c2c.Case.CaseDetailActivity;
import com.galvitia.c2c.Case.CaseViewActivity;
import com.galvitia.c2c.Case.CreateCaseActivity;
import com.galvitia.c2c.Fragment.CasaFragment;
import com.galvitia.c2c.VacantPossession.VP_CreateDefecsActivity;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** The case list, creating and submitting a defect case, acceptance and messages. */
public class CaseTest extends AppTestBase {

    /** Opens Cases from the side menu; the access items of the unit count as fetched already. */
    private CasaFragment cases(MainActivity main) throws Exception {
        // Stored before the menu tap that creates the fragment, so the value is already in place
        // when the fragment starts.
        app.function.updateData("MY_CASE_ACCESS_ITEM", "[]");
        click(main, R.id.rl_case);
        idle();
        // shown returns the fragment now displayed, and the cast fails the test if the menu opened
        // a different fragment.
        CasaFragment f = (CasaFragment) shown(main);
        View root = f.getView();
        // The adapter is set asynchronously. Waiting for at least one row means the first page has
        // arrived, so callers can tap rows at once. A unit with no cases would make this wait run
        // out.
        waitUntil("case list", () -> ((ListView) root.findViewById(R.id.list_case)).getAdapter() != null
                && ((ListView) root.findViewById(R.id.list_case)).getAdapter().getCount() > 0);
        return f;
    }

    /** Starts the activity that from asked for last, keeping its controller for the life cycle. */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        // getNextStartedActivity removes the recorded intent, so a second call for the same start
        // finds nothing. That is why the tests use peekNextStartedActivity when they only need to
        // know that a start happened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // Comparing the target class makes a screen that started something unexpected fail here
        // rather than at a later, less clear step.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent keeps its extras. setup takes the screen through
        // create, start and resume, so the returned controller can later pause and resume it to
        // force a reload.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    /** Picks an item of a spinner once its list (which may still be loading) holds it. */
    private void pick(Spinner spinner, String name) throws InterruptedException {
        // position is called both in the wait and for the selection, because the list can still
        // grow between the two calls. waitUntil gives up if the item never appears.
        waitUntil(name + " in the spinner", () -> position(spinner, name) >= 0);
        // The selection listener runs on the main looper. Running idle lets it finish before the
        // caller picks the next spinner.
        spinner.setSelection(position(spinner, name));
        idle();
    }

    /**
     * Returns the first position whose item's string form equals name, or -1 when none does,
     * including for an empty spinner. String.valueOf turns a null item into "null" rather than
     * throwing.
     */
    private static int position(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** Fills one defect in the defect screen and saves it. */
    private void addDefect(VP_CreateDefecsActivity d, String area, String location, String defect, String text) throws InterruptedException {
        // The spinners are picked in order, each only after the one before it has been set, and
        // pick waits for each item to appear in its list.
        pick(d.findViewById(R.id.s_area), area);
        pick(d.findViewById(R.id.s_location), location);
        pick(d.findViewById(R.id.s_type), defect);
        type(d, R.id.et_description, text);
        // The save is not awaited here. Callers wait for the defect screen to finish to know the
        // defect was kept.
        click(d, R.id.btn_done);
    }

    /** Picks an item of the action sheet shown last. */
    private static void sheet(String item) {
        // The sheet's list is the first ListView found in a depth-first walk of the latest
        // dialog's window.
        ListView items = first(latestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // A null view is passed because only the position matters to the sheet's click
                // listener. Position and id are both the index.
                items.performItemClick(null, i, i);
                return;
            }
        }
        // An item missing from the sheet fails the test here instead of letting a later step time
        // out.
        throw new AssertionError(item + " not in the action sheet");
    }

    /**
     * Depth-first search that returns v itself if it has the type, otherwise the first match among
     * its children in order, or null. For a view that is not a ViewGroup, the loop condition stops
     * at once.
     */
    private static <V extends View> V first(View v, Class<V> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Takes a photo for the first photo slot: the camera app writes the file the screen named. */
    private void takePhoto(VP_CreateDefecsActivity d) throws Exception {
        // The camera is registered before the tap, so a handler for the capture intent exists by
        // the time the sheet item is chosen.
        installCamera();
        click(d, R.id.img_File);
        sheet("Take new photo");
        idle();
        // The screen started the camera for a result, and this recorded intent is needed to hand
        // the result back.
        ShadowActivity.IntentForResult shot = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // Stands in for the camera app: the screen saved a directory and file name under
        // TMP_FILEPATH and TMP_NAME before starting the capture. Writing an image there is what
        // the screen reads back. REPLACE_EXISTING lets a file already at that path be overwritten.
        Files.copy(Paths.get("stubs/backend/files/images/layout.png"),
                Paths.get(app.function.getData("TMP_FILEPATH"), app.function.getData("TMP_NAME")), StandardCopyOption.REPLACE_EXISTING);
        // The result carries no data, so the screen has to find the image through the path it
        // stored.
        shadowOf(d).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        // A drawable in the photo slot shows the written image was loaded into the screen.
        assertNotNull(((ImageView) d.findViewById(R.id.img_File)).getDrawable());
    }

    /**
     * The whole resident path: the form refuses an empty subject, and the detail screen adds two
     * defects, the first after an empty-area refusal and the second with a photo. An offline
     * Submit is refused and leaves the case a draft. An online Submit opens the case on the server
     * with both defects and one attachment.
     */
    @Test
    public void createDefectCaseWithTwoDefectsAndSubmitIt() throws Exception {
        ActivityController<MainActivity> mainC = homeController();
        MainActivity main = mainC.get();
        CasaFragment f = cases(main);
        f.getView().findViewById(R.id.btn_add).performClick();
        // peek leaves the intent in place for next to take once the start has happened.
        waitUntil("create case", () -> shadowOf(main).peekNextStartedActivity() != null);
        CreateCaseActivity create = next(main, CreateCaseActivity.class).get();
        // ll_T1 chooses the category that the server later records as defect_rectification.
        click(create, R.id.ll_T1);
        idle();
        click(create, R.id.tv_ok);
        // With no subject, OK shows this validation message and no screen is started.
        assertEquals("Please enter subject matter.", dialogMessage());
        type(create, R.id.et_name, "Leaks after handover");
        click(create, R.id.tv_ok);
        ActivityController<CaseDetailActivity> detailC = next(create, CaseDetailActivity.class);
        CaseDetailActivity detail = detailC.get();
        assertEquals("Leaks after handover", ((TextView) detail.findViewById(R.id.tv_subject)).getText().toString());

        click(detail, R.id.img_add);
        VP_CreateDefecsActivity d1 = next(detail, VP_CreateDefecsActivity.class).get();
        click(d1, R.id.btn_done);
        // Done with no area chosen is refused before anything is saved.
        assertEquals("Area cannot be empty", dialogMessage());
        addDefect(d1, "Kitchen", "Sink", "Leaking pipe", "Drips all day");
        // The defect screen finishes once the defect is kept. Until then the detail screen's list
        // does not include it.
        waitUntil("first defect saved", d1::isFinishing);
        // Pausing and resuming makes the detail screen reload its defects, as returning from the
        // defect screen would.
        detailC.pause().resume();
        click(detail, R.id.img_add);
        VP_CreateDefecsActivity d2 = next(detail, VP_CreateDefecsActivity.class).get();
        takePhoto(d2);
        addDefect(d2, "Living Room", "Wall", "Crack", "Crack above the door");
        waitUntil("second defect saved", d2::isFinishing);
        detailC.pause().resume();
        idle();
        // The counter shows the number of defects over 20, so two saved defects read 2/20.
        assertEquals("2/20", ((TextView) detail.findViewById(R.id.tv_Defect_Item_count)).getText().toString());

        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = net.getActiveNetworkInfo();
        // A null active network makes the app see no connection. The original info is saved first
        // so it can be put back.
        shadowOf(net).setActiveNetworkInfo(null);
        click(detail, R.id.btn_Submit);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        // The case already exists on the server as a draft before Submit, and the refused attempt
        // leaves it a draft.
        assertEquals("draft", BackendServer.state().find("cases", "subject", "Leaks after handover").getString("status"));
        shadowOf(net).setActiveNetworkInfo(online);
        click(detail, R.id.btn_Submit);
        waitUntil("case submitted", detail::isFinishing);
        JSONObject kase = BackendServer.state().find("cases", "subject", "Leaks after handover");
        // After a successful Submit the server holds the case as open.
        assertEquals("open", kase.getString("status"));
        assertEquals("defect_rectification", kase.getString("category"));
        List<JSONObject> defects = BackendServer.state().findAll("case_defects", "case_id", kase.getString("id"));
        assertEquals(2, defects.size());
        assertEquals("Drips all day", defects.get(0).getString("remark"));
        // The third entry of defect_type carries the name chosen in the third spinner.
        assertEquals("Leaking pipe", defects.get(0).getJSONArray("defect_type").getJSONObject(2).getString("name"));
        // The defects come back in the order they were added: the first had no photo and the
        // second had one.
        assertEquals(0, defects.get(0).getJSONArray("attachments").length());
        assertEquals(1, defects.get(1).getJSONArray("attachments").length());

        // Back on the list, the new case is under Pending.
        mainC.pause().resume();
        // tv_2 switches the list to the Pending tab after the resume has made the fragment reload.
        f.getView().findViewById(R.id.tv_2).performClick();
        ListView list = f.getView().findViewById(R.id.list_case);
        // Pending is expected to hold three cases, with the new one in row 0.
        waitUntil("pending list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Leaks after handover", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_subject)).getText().toString());
    }

    /** Starts a defect case with that subject from the case list and adds one defect to it. */
    private ActivityController<CaseDetailActivity> caseWithOneDefect(MainActivity main, String subject) throws Exception {
        View list = cases(main).getView();
        for (int i = 0; i < 3; i++) { // the list's own follow-up loads end first: each clears a kept draft
            // Each round finishes the pending requests and then runs a second of looper time, so
            // delayed work started by one load can run and start the next.
            finishRequests();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        list.findViewById(R.id.btn_add).performClick();
        // The form is started asynchronously, so this waits until a start has been recorded.
        waitUntil("create case", () -> shadowOf(main).peekNextStartedActivity() != null);
        CreateCaseActivity create = next(main, CreateCaseActivity.class).get();
        // The same category as in the full path, giving a defect case.
        click(create, R.id.ll_T1);
        idle();
        type(create, R.id.et_name, subject);
        click(create, R.id.tv_ok);
        ActivityController<CaseDetailActivity> detailC = next(create, CaseDetailActivity.class);
        click(detailC.get(), R.id.img_add);
        VP_CreateDefecsActivity d = next(detailC.get(), VP_CreateDefecsActivity.class).get();
        addDefect(d, "Kitchen", "Sink", "Leaking pipe", "Drips all day");
        waitUntil("defect saved", d::isFinishing);
        // Resuming reloads the detail screen, so the returned controller shows the saved defect.
        detailC.pause().resume();
        idle();
        return detailC;
    }

    /**
     * Until Submit, the defect is held only by the app. A forced reload of the details on return
     * must neither open the case nor send its defect, and a later Submit must do both.
     */
    @Test
    public void aReloadOnReturnDoesNotSubmitTheCaseBeforeSubmitIsTapped() throws Exception {
        ActivityController<CaseDetailActivity> detailC = caseWithOneDefect(home(), "Sink leaks");
        // Another unit was picked and this one again: every screen loads afresh on return.
        app.load_Case_details = true;
        // With load_Case_details set, the resume reloads the case from the server.
        detailC.pause().resume();
        for (int i = 0; i < 3; i++) {
            finishRequests();
            // The short sleep gives requests answered off the main thread time to reply before the
            // looper is drained again.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        JSONObject kase = BackendServer.state().find("cases", "subject", "Sink leaks");
        assertEquals("draft", kase.getString("status"));
        // No defect row exists on the server yet: the reload has sent nothing.
        assertTrue(BackendServer.state().findAll("case_defects", "case_id", kase.getString("id")).isEmpty());

        click(detailC.get(), R.id.btn_Submit);
        waitUntil("case submitted", detailC.get()::isFinishing);
        assertEquals("open", BackendServer.state().find("cases", "id", kase.getString("id")).getString("status"));
        // Submit then sends the one defect and opens the case.
        assertEquals(1, BackendServer.state().findAll("case_defects", "case_id", kase.getString("id")).size());
    }

    /**
     * The kept defect is damaged before Submit. The submit must end with the loading cover gone
     * and a dialog shown, and the case must still be a draft on the server.
     */
    @Test
    public void aDefectThatCannotBeSentLeavesTheScreenUsable() throws Exception {
        ActivityController<CaseDetailActivity> detailC = caseWithOneDefect(home(), "Sink leaks");
        // The kept defect has lost its description.
        JSONArray kept = new JSONArray(app.function.getData("101-defects"));
        kept.getJSONArray(0).getJSONObject(3).remove("description");
        app.function.updateData("101-defects", kept.toString());
        // Resuming makes the screen read the edited local copy before Submit.
        detailC.pause().resume();
        click(detailC.get(), R.id.btn_Submit);
        View loading = detailC.get().findViewById(R.id.rl_Loading);
        // The cover going away shows that the failed submit ended and left the screen usable.
        waitUntil("loading ends", () -> loading.getVisibility() == View.GONE);
        assertNotNull(dialogMessage());
        assertEquals("draft", BackendServer.state().find("cases", "subject", "Sink leaks").getString("status"));
    }

    /**
     * With load_Case_details false, the case reaches the server only at Submit. After its one
     * defect is deleted, Submit is refused for having no defects and the case stays a draft.
     */
    @Test
    public void aCaseWhoseOnlyDefectWasDeletedIsSentForSubmission() throws Exception {
        MainActivity main = home();
        // A case was opened earlier in this session: this one is created on the server at Submit.
        app.load_Case_details = false;
        ActivityController<CaseDetailActivity> detailC = caseWithOneDefect(main, "Sink leaks");
        CaseDetailActivity detail = detailC.get();
        ListView defects = detail.findViewById(R.id.list_defect);
        // Tapping the row opens the defect in the defect screen, which offers delete.
        defects.performItemClick(defects.getAdapter().getView(0, null, defects), 0, 0);
        VP_CreateDefecsActivity item = next(detail, VP_CreateDefecsActivity.class).get();
        click(item, R.id.img_del);
        // Confirms the delete prompt.
        yes();
        waitUntil("defect deleted", item::isFinishing);
        detailC.pause().resume();
        idle();
        // The counter drops to zero over 20 after the reload.
        assertEquals("0/20", ((TextView) detail.findViewById(R.id.tv_Defect_Item_count)).getText().toString());

        click(detail, R.id.btn_Submit);
        // The refusal is awaited as a dialog with this message before the server is checked.
        waitForDialog("No defects added.\nPlease add defect(s) in order to submit a case.");
        assertEquals("draft", BackendServer.state().find("cases", "subject", "Sink leaks").getString("status"));
    }

    /** Opens a row of the case list (newest first) as a tap does. */
    private ActivityController<CaseViewActivity> openCase(MainActivity main, CasaFragment f, int row) throws Exception {
        ListView list = f.getView().findViewById(R.id.list_case);
        // The row's view is passed as a tap would pass it, with position and id both equal to the
        // row.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return next(main, CaseViewActivity.class);
    }

    /** The row view of the defect list for a position. */
    private static View defectRow(CaseViewActivity view, int position) {
        // getView with no view to reuse builds a fresh row. Its buttons act on that row's data.
        ListView list = view.findViewById(R.id.list_defect);
        return list.getAdapter().getView(position, null, list);
    }

    /** Opens the signature pad from a signature box, draws a stroke and keeps it. */
    private void sign(CaseApprovalActivity approval, int box) {
        // The box opens the pad. idle lets the pad appear before it is touched.
        click(approval, box);
        idle();
        View pad = approval.findViewById(R.id.signature_pad);
        // One stroke from down, through a move, to up. Every event shares the down time and the
        // events are 50 ms apart, so the pad records a drawn line.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 80, 0));
        // Done keeps the drawing as the signature of the box that opened the pad.
        click(approval, R.id.btn_Done);
        idle();
    }

    /**
     * Row 1 of the seeded list is case 1 with two defects. Next with every defect left accepted
     * leads to approval, which refuses a missing signature. Signing closes the case and stores an
     * acceptance record with the staff name and an uploaded owner signature. The acceptance
     * history then lists that record, and its detail screen shows both defects.
     */
    @Test
    public void ownerAcceptsAllDefectsSignsOffAndSeesTheHistory() throws Exception {
        ActivityController<MainActivity> mainC = homeController();
        MainActivity main = mainC.get();
        CasaFragment f = cases(main);
        CaseViewActivity view = openCase(main, f, 1).get();
        assertEquals("Kitchen and living room defects", ((TextView) view.findViewById(R.id.tv_subject)).getText().toString());
        assertEquals("2/20", ((TextView) view.findViewById(R.id.tv_Defect_Item_count)).getText().toString());

        click(view, R.id.btn_next);
        CaseApprovalActivity approval = next(view, CaseApprovalActivity.class).get();
        // The approval screen shows the owner name from the seeded data.
        assertEquals("Tan Wei Ming", ((TextView) approval.findViewById(R.id.tv_name1)).getText().toString());
        click(approval, R.id.btn_Submit);
        assertEquals("Signature cant be empty", dialogMessage());
        // rl_s1 is the owner box and rl_s is the staff box. The staff name is typed between the
        // two signatures.
        sign(approval, R.id.rl_s1);
        type(approval, R.id.et_name, "Aisyah");
        sign(approval, R.id.rl_s);
        type(approval, R.id.et_remark, "All fixed");
        click(approval, R.id.btn_Submit);
        waitUntil("case accepted", approval::isFinishing);
        // Acceptance also finishes the case screen that started the approval.
        assertTrue(view.isFinishing());
        assertEquals("closed", BackendServer.state().find("cases", "id", "1").getString("status"));
        JSONObject record = BackendServer.state().find("case_acceptances", "case_id", "1");
        assertEquals("accept", record.getString("acceptance_status"));
        assertEquals("Aisyah", record.getString("signature_staff_name"));
        // The owner's signature is stored on the server as a URL under its uploads path.
        assertTrue(record.getString("signature_user_image").startsWith(BackendServer.state().baseUrl() + "/uploads/"));

        // The case again: its acceptance history lists the sign-off, a row opens its details.
        CaseViewActivity again = openCase(main, f, 1).get();
        // tv_2 switches the case screen to its acceptance history.
        click(again, R.id.tv_2);
        ListView history = again.findViewById(R.id.list_acceptance);
        waitUntil("history", () -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
        AcceptanceDetaillActivity detail = next(again, AcceptanceDetaillActivity.class).get();
        // The reference shown is the code the server gave the acceptance record.
        assertEquals(record.getString("code"), ((TextView) detail.findViewById(R.id.tv_reference)).getText().toString());
        assertEquals("Aisyah", ((TextView) detail.findViewById(R.id.tv_name1)).getText().toString());
        assertEquals(2, ((ListView) detail.findViewById(R.id.list_defect)).getAdapter().getCount());
    }

    /**
     * A sign-off stored at 12:20 must read 12:20PM. In 12-hour time, noon falls in PM.
     */
    @Test
    public void acceptanceHistoryShowsANoonSignOffAsPM() throws Exception {
        // Seeded before the app starts, so the history tab loads it with case 1.
        BackendServer.state().insert("case_acceptances", new JSONObject().put("id", "1").put("case_id", "1")
                .put("code", "AT00001").put("acceptance_status", "accept").put("created_at", "2026-12-10 12:20:00"));
        MainActivity main = home();
        CaseViewActivity view = openCase(main, cases(main), 1).get();
        click(view, R.id.tv_2);
        ListView history = view.findViewById(R.id.list_acceptance);
        waitUntil("history", () -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        assertEquals("10 Dec 2026, 12:20PM", ((TextView) history.getAdapter().getView(0, null, history)
                .findViewById(R.id.tv_date)).getText().toString());
    }

    /**
     * Rejecting a defect without a remark is refused. With the remark, Next sends the case back as
     * rejected_by_owner, keeps the remark on that defect, and marks the untouched defect as
     * accepted.
     */
    @Test
    public void rejectingADefectNeedsARemarkThenRejectsTheCase() throws Exception {
        MainActivity main = home();
        CaseViewActivity view = openCase(main, cases(main), 1).get();
        // The same row view receives both the reject tap and the remark text.
        View row = defectRow(view, 0);
        row.findViewById(R.id.btn_reject).performClick();
        click(view, R.id.btn_next);
        // Next is refused while a rejected defect has no remark.
        assertEquals("Please enter remark for reject item.", dialogMessage());
        ((TextView) row.findViewById(R.id.et_messeage)).setText("Still cracked");
        click(view, R.id.btn_next);
        waitUntil("case rejected", view::isFinishing);
        assertEquals("rejected_by_owner", BackendServer.state().find("cases", "id", "1").getString("status"));
        // Defect 1 is row 0, so the remark lands on it, and defect 2, which was not rejected,
        // counts as accepted.
        assertEquals("Still cracked", BackendServer.state().find("case_defects", "id", "1").getString("defect_remark"));
        assertEquals("accept", BackendServer.state().find("case_defects", "id", "2").getString("defect_acceptance_status"));
    }

    /** A draft case of the resident's unit 101 (newest, so first in the list) with one draft defect. */
    private static void insertDraft() throws Exception {
        // Case 1 and its first defect are used as templates, so the draft carries every field the
        // list and the screens read. Only ids, number, subject, status and reported_at change.
        Store s = BackendServer.state();
        JSONObject kase = Store.copy(s.find("cases", "id", "1"));
        kase.put("id", "3").put("case_number", "CS00003").put("subject", "Draft in progress")
                .put("status", "draft").put("reported_at", "");
        s.insert("cases", kase);
        JSONObject defect = Store.copy(s.find("case_defects", "id", "1"));
        // case_id ties the draft defect to the new case 3.
        defect.put("id", "4").put("case_id", "3").put("status", "draft");
        s.insert("case_defects", defect);
    }

    /**
     * A dialog shown in this test with that message (the list's follow-up requests may put
     * another dialog over it).
     */
    private static Dialog shownDialog(String message) {
        // Searches every dialog shown during the test, not only the latest, by the text of its
        // standard message view. Dialogs without that view are skipped. contentEquals compares
        // against any CharSequence, including styled text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (m != null && message.contentEquals(m.getText())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Taps the negative button of the latest alert dialog. In the prompts these tests answer, that
     * is the button after which the item is deleted.
     */
    private static void yes() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /**
     * A seeded draft opens from row 0. Adding a defect saves it on the server at once. Editing the
     * draft defect changes its remark and keeps its type, and deleting removes it. Next then opens
     * the case.
     */
    @Test
    public void draftCaseGetsADefectLosesOneAndIsSubmitted() throws Exception {
        insertDraft();
        MainActivity main = home();
        ActivityController<CaseViewActivity> viewC = openCase(main, cases(main), 0);
        CaseViewActivity view = viewC.get();
        assertEquals("1/20", ((TextView) view.findViewById(R.id.tv_Defect_Item_count)).getText().toString());

        click(view, R.id.img_add);
        VP_CreateDefecsActivity add = next(view, VP_CreateDefecsActivity.class).get();
        addDefect(add, "Kitchen", "Sink", "Leaking pipe", "Tap leaks");
        waitUntil("defect added", add::isFinishing);
        // Because the draft already exists on the server, the new defect is sent as soon as it is
        // saved.
        assertEquals(2, BackendServer.state().findAll("case_defects", "case_id", "3").size());
        viewC.pause().resume();
        TextView count = view.findViewById(R.id.tv_Defect_Item_count);
        // The counter changes only after the reload on resume, so it is polled.
        waitUntil("two defects", () -> "2/20".equals(count.getText().toString()));

        // Row 0 is the seeded draft defect, and rl_defect opens it for editing.
        defectRow(view, 0).findViewById(R.id.rl_defect).performClick();
        VP_CreateDefecsActivity edit = next(view, VP_CreateDefecsActivity.class).get();
        // The edit screen starts filled with the kept description.
        assertEquals("Hairline crack beside the window", ((TextView) edit.findViewById(R.id.et_description)).getText().toString());
        type(edit, R.id.et_description, "The crack is wider now");
        click(edit, R.id.btn_done);
        waitUntil("defect edited", edit::isFinishing);
        JSONObject edited = BackendServer.state().find("case_defects", "id", "4");
        assertEquals("The crack is wider now", edited.getString("remark"));
        // The type is untouched by the edit and stays Crack.
        assertEquals("Crack", edited.getJSONArray("defect_type").getJSONObject(2).getString("name"));

        defectRow(view, 0).findViewById(R.id.rl_defect).performClick();
        VP_CreateDefecsActivity item = next(view, VP_CreateDefecsActivity.class).get();
        click(item, R.id.img_del);
        // Delete asks for confirmation before anything is removed.
        assertEquals("Are you sure you want to delete this Defect item?", dialogMessage());
        yes();
        waitUntil("defect deleted", item::isFinishing);
        // Once confirmed, the draft defect is gone from the server.
        assertNull(BackendServer.state().find("case_defects", "id", "4"));
        viewC.pause().resume();
        waitUntil("one defect", () -> "1/20".equals(count.getText().toString()));

        click(view, R.id.btn_next);
        // Polled on the server's status, since the screen reports the submit at its own pace.
        waitUntil("case submitted", () -> "open".equals(BackendServer.state().find("cases", "id", "3").optString("status")));
    }

    /** Swipes a row away, scrolled to the top of the list first so that it is on screen. */
    private void swipe(DynamicListView list, int row) {
        // The list's animation library keeps running animations in static lists across tests,
        // while each test starts with an empty main looper: left-overs of an earlier test would
        // keep it from scheduling frames for this swipe.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // The selection scrolls the row into view. idle lets the list lay out before dismiss looks
        // for the row.
        list.setSelection(row);
        idle();
        // dismiss starts the swipe-out animation, and idle runs its frames so that the list's
        // dismiss callback fires.
        list.dismiss(row);
        idle();

    }

    /**
     * The draft and two submitted cases are listed. A swipe on submitted row 1 is refused with a
     * dialog. A swipe on draft row 0 asks for confirmation and deletes it on the server while case
     * 2 remains.
     */
    @Test
    public void swipingDeletesADraftButNotASubmittedCase() throws Exception {
        insertDraft();
        MainActivity main = home();
        CasaFragment f = cases(main);
        DynamicListView list = f.getView().findViewById(R.id.list_case);
        // The page's own reload, a second after it opens, starts paging again from the top: a next
        // page answered after it empties the list until the reload's first page is back.
        View loading = f.getView().findViewById(R.id.rl_Loading);
        waitUntil("three cases after the page's own reload", () -> !app.load_Case_listing
                && loading.getVisibility() == View.GONE && list.getAdapter().getCount() == 3);
        // Row 1 is a submitted case, which must not be deleted.
        swipe(list, 1);
        waitUntil("refused", () -> shownDialog("Submitted cases cannot be delete.") != null);
        // Dismissed before the next swipe so the refusal does not stay over the list.
        shownDialog("Submitted cases cannot be delete.").dismiss();
        swipe(list, 0);
        waitUntil("confirm", () -> shownDialog("Are you sure you want to delete this case?") != null);
        ((AlertDialog) shownDialog("Are you sure you want to delete this case?")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The server delete is awaited before the success dialog is looked for.
        waitUntil("draft deleted", () -> BackendServer.state().find("cases", "id", "3") == null);
        waitUntil("success shown", () -> shownDialog("Success") != null);
        assertNull(BackendServer.state().find("cases", "id", "3"));
        assertNotNull(BackendServer.state().find("cases", "id", "2"));
    }

    /**
     * With a draft present, add shows a popup instead of the form. Discarding and confirming
     * deletes the draft and its defects on the server, and the list reloads to two cases.
     */
    @Test
    public void discardingTheDraftInProgressDeletesIt() throws Exception {
        insertDraft();
        MainActivity main = home();
        CasaFragment f = cases(main);
        waitUntil("page's own reload", () -> !app.load_Case_listing);
        f.getView().findViewById(R.id.btn_add).performClick();
        // The visible popup shows the fragment found the draft in progress.
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.rl_popup).getVisibility());
        f.getView().findViewById(R.id.btn_discard).performClick();
        assertEquals("Are you sure you want to delete new case in progress?", dialogMessage());
        yes();
        waitUntil("draft deleted", () -> BackendServer.state().find("cases", "id", "3") == null);
        assertTrue(BackendServer.state().findAll("case_defects", "case_id", "3").isEmpty());
        TextView total = f.getView().findViewById(R.id.tv_total);
        // TOTAL drops to two once the list reloads after the delete.
        waitUntil("list reloaded", () -> "TOTAL: 2".equals(total.getText().toString()));
        assertEquals(2, ((ListView) f.getView().findViewById(R.id.list_case)).getAdapter().getCount());
    }

    /**
     * A refresh on return whose first page arrives late must still list each case once.
     */
    @Test
    public void comingBackWhileTheFirstPageLoadsListsEachCaseOnce() throws Exception {
        ActivityController<MainActivity> mainC = homeController();
        ListView list = cases(mainC.get()).getView().findViewById(R.id.list_case);
        for (int i = 0; i < 3; i++) { // the page's own follow-up loads end first
            finishRequests();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // A slow server: the first page of the refresh on return comes after the list could scroll on.
        synchronized (BackendServer.state()) {
            mainC.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Once the block is left, the pending requests are finished and the looper is drained, so
        // the list holds its final rows.
        finishRequests();
        idle();
        // Exactly the two seeded cases must be listed, with none repeated.
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * For a draft in the complaint category, the area spinner of a new defect must offer Lobby.
     * pick fails if it never appears.
     */
    @Test
    public void aComplaintDraftOffersTheCommonAreas() throws Exception {
        insertDraft();
        BackendServer.state().find("cases", "id", "3").put("category", "defect_complain");
        MainActivity main = home();
        CaseViewActivity view = openCase(main, cases(main), 0).get();
        click(view, R.id.img_add);
        pick(next(view, VP_CreateDefecsActivity.class).get().findViewById(R.id.s_area), "Lobby");
    }

    /**
     * Signing in as a property manager shows Cases and Checklist in the side menu and hides
     * Visitor and Announcement.
     */
    @Test
    public void thePropertyManagersMenuShowsTheModulesOfTheirProperty() throws Exception {
        MainActivity main = home("820202-10-2222", "Manager555");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_case).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_checklist).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_Visitor).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_Announcement).getVisibility());
    }

    @Test
    public void thePropertyManagersCasePageOffersNoAdd() throws Exception {
        MainActivity main = home("820202-10-2222", "Manager555");
        click(main, R.id.rl_case);
        idle();
        // The add button is INVISIBLE rather than GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, shown(main).getView().findViewById(R.id.btn_add).getVisibility());
    }

    /**
     * Staff open case 2 through an intent built as a row builds it. A message sent from the
     * internal trail is listed there.
     */
    @Test
    public void staffSeeTheMessageTheySentInTheInternalTrail() throws Exception {
        home("820202-10-2222", "Manager555");
        // No screen opens a case for staff (the case rows need a current unit): started as a row starts it.
        CaseViewActivity view = (CaseViewActivity) launch(new Intent(app, CaseViewActivity.class)
                .putExtra("CASE_ID", "2").putExtra("STATUS", "open").putExtra("Type", "defect_complain").putExtra("DATA", "[]")
                .putExtra("PDATA", "{\"property_id\": \"1\", \"property_unit_id\": \"101\"}"));
        // tv_4 is the internal trail tab.
        click(view, R.id.tv_4);
        type(view, R.id.et_message, "Lift parts ordered");
        click(view, R.id.tv_send);
        ListView trail = view.findViewById(R.id.list_Communication);
        // The sent message becomes the trail's single row.
        waitUntil("message listed", () -> trail.getAdapter() != null && trail.getAdapter().getCount() == 1);
    }

    /**
     * A case notification for the resident's receiver is added and tapped on the bell screen. The
     * bell closes, the main screen switches to the case list and starts the notified case, and the
     * list still loads.
     */
    @Test
    public void aCaseNotificationOpensTheCase() throws Exception {
        // An existing notification is used as the template so every field is present. Then
        // receiver, module, item, title and time are set.
        JSONObject n = Store.copy(BackendServer.state().find("notifications", "notification_receiver_id", "9001"));
        n.put("notification_receiver_id", "9100").put("notification_module_code", "CASE_MGMT")
                .put("notification_item_id", "2").put("notification_title", "Your case was updated")
                .put("received_at", Store.now());
        BackendServer.state().insert("notifications", n);
        app.function.updateData("MY_CASE_ACCESS_ITEM", "[]");
        ActivityController<MainActivity> mainC = homeController();
        MainActivity main = mainC.get();
        click(main, R.id.img_Notification);
        // The bell's intent is taken and launched on its own, with main paused as it would be
        // behind another screen.
        Intent bell = shadowOf(main).getNextStartedActivity();
        mainC.pause();
        Activity screen = launch(bell);
        ListView rows = screen.findViewById(R.id.list_notific);
        waitUntil("notifications", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // The search narrows the rows to the new notification, so row 0 is that notification.
        type(screen, R.id.et_search, "case was updated");
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        waitUntil("bell closes", screen::isFinishing);
        // Resuming main lets it act on the tapped notification.
        mainC.resume();
        idle();
        assertTrue(shown(main) instanceof CasaFragment);
        // The case screen is started asynchronously after the switch.
        waitUntil("case opens", () -> shadowOf(main).peekNextStartedActivity() != null);
        CaseViewActivity view = next(main, CaseViewActivity.class).get();
        assertEquals("Noisy lift in block A", ((TextView) view.findViewById(R.id.tv_subject)).getText().toString());
        ListView list = shown(main).getView().findViewById(R.id.list_case);
        waitUntil("list loads", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    /**
     * With only read access to cases in property 1, the list's tabs show totals and an empty
     * state, and add is blocked with the block message. The case screen hides the internal trail
     * and points messages to the Inbox.
     */
    @Test
    public void caseListTabsTheAddCheckAndTheDisabledMessages() throws Exception {
        // Cases may be read but not created in property 1.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu").put("CASE_MGMT", new JSONArray().put("read"));
        MainActivity main = home();
        View root = cases(main).getView();
        ListView list = root.findViewById(R.id.list_case);
        TextView total = root.findViewById(R.id.tv_total);
        assertEquals("TOTAL: 2", total.getText().toString());
        // tv_3 is the Closed tab, which has no cases here, so the no-data view shows.
        root.findViewById(R.id.tv_3).performClick();
        waitUntil("closed tab", () -> "TOTAL: 0".equals(total.getText().toString()));
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_nodata).getVisibility());
        root.findViewById(R.id.tv_2).performClick();
        waitUntil("pending tab", () -> "TOTAL: 2".equals(total.getText().toString()) && list.getAdapter().getCount() == 2);

        root.findViewById(R.id.btn_add).performClick();
        // Add reads the edited side-menu rights and shows the block message instead of starting
        // the form.
        assertEquals(main.getString(R.string.block), dialogMessage());

        // This build keeps case messages in the Inbox; the staff-only internal trail is hidden.
        CaseViewActivity view = openCase(main, (CasaFragment) shown(main), 0).get();
        assertEquals("Noisy lift in block A", ((TextView) view.findViewById(R.id.tv_subject)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.tv_4).getVisibility());
        click(view, R.id.tv_3);
        assertEquals("This feature is disabled. Kindly use the Inbox for communication.", dialogMessage());
    }

    /**
     * A pad closed without a stroke counts as empty. An empty owner signature is refused, while
     * the staff signature may stay empty and is sent as an empty string. An approval paused while
     * the server answers still finishes once resumed.
     */
    @Test
    public void blankSignaturesAreNotSentAndAReplyThatCameWhileAwayEndsTheApproval() throws Exception {
        MainActivity main = home();
        CaseViewActivity view = openCase(main, cases(main), 1).get();
        click(view, R.id.btn_next);
        ActivityController<CaseApprovalActivity> approvalC = next(view, CaseApprovalActivity.class);
        CaseApprovalActivity approval = approvalC.get();
        // The owner's pad opened and closed with Done, nothing drawn: still no signature.
        click(approval, R.id.rl_s1);
        idle();
        click(approval, R.id.btn_Done);
        idle();
        click(approval, R.id.btn_Submit);
        assertEquals("Signature cant be empty", dialogMessage());
        // Dismissed so the later steps do not run under the refusal dialog.
        latestDialog().dismiss();
        // The same for the staff pad, which may stay empty.
        click(approval, R.id.rl_s);
        idle();
        click(approval, R.id.btn_Done);
        idle();
        // Only the owner is signed, so the staff box stays blank.
        sign(approval, R.id.rl_s1);
        click(approval, R.id.btn_Submit);
        // The owner leaves the app before the server answers and comes back after it has.
        approvalC.pause();
        // The server's answer arrives while the screen is paused.
        waitUntil("accepted on the server", () -> BackendServer.state().find("case_acceptances", "case_id", "1") != null);
        approvalC.resume();
        // On resume, the screen acts on the reply it got while away and finishes.
        waitUntil("approval closes", approval::isFinishing);
        assertEquals("closed", BackendServer.state().find("cases", "id", "1").getString("status"));
        // The blank staff pad is stored on the server as an empty image value.
        assertEquals("", BackendServer.state().find("case_acceptances", "case_id", "1").getString("signature_staff_image"));
    }

    /**
     * Offline and with no stored categories, tapping a category before any have loaded must leave
     * the category picker showing.
     */
    @Test
    public void aCategoryTappedBeforeTheCategoriesHaveComeLeavesThePickerOpen() throws Exception {
        MainActivity main = home();
        cases(main).getView().findViewById(R.id.btn_add).performClick();
        waitUntil("create case", () -> shadowOf(main).peekNextStartedActivity() != null);
        // The categories are not kept yet and the phone is offline as the form opens.
        app.function.updateData("LOOKUP", "");
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // Built only now, so the form starts offline and without categories.
        CreateCaseActivity create = next(main, CreateCaseActivity.class).get();
        click(create, R.id.ll_T1);
        click(create, R.id.ll_T2);
        idle();
        // The picker is still visible after both category taps.
        assertEquals(View.VISIBLE, create.findViewById(R.id.rl_Category).getVisibility());
        // Puts back the network info saved before going offline.
        shadowOf(net).setActiveNetworkInfo(online);
    }
}
