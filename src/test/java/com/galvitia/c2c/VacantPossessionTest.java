/*
 * Tests the vacant-possession staff screens and the case page's access-item screens against
 * BackendServer under Robolectric, checking what the screens show and what the server stores.
 * staffHome logs in through the login screen, accepts its refusal and then starts VP_MainActivity
 * itself; caseKey reaches the access items from MainActivity for residents and managers. Helpers
 * draw signatures with synthetic touches, pick spinner and checklist entries by calling their
 * listeners, cut the network through the ConnectivityManager shadow and shift the default time
 * zone. Many tests first change the server's tables or its unit and picklist rows, then check the
 * rows sent to vp_checklist_submissions, cases or case_access_item_transactions. The default zone
 * is restored after every test.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galvitia.c2c.Appointment.ChecklistMainActivity;
import com.galvitia.c2c.VacantPossession.AccessItemActivity;
import com.galvitia.c2c.VacantPossession.AccessItemDetailActivity;
import com.galvitia.c2c.VacantPossession.CreateCheckListActivity;
import com.galvitia.c2c.VacantPossession.MakeTransactionActivity;
import com.galvitia.c2c.VacantPossession.PropertyUnitActivity;
import com.galvitia.c2c.VacantPossession.SurveyMainActivity;
import com.galvitia.c2c.VacantPossession.UnitDetailActivity;
import com.galvitia.c2c.VacantPossession.VP_ContentActivity;
import com.galvitia.c2c.VacantPossession.VP_CreateDefecsActivity;
import com.galvitia.c2c.VacantPossession.VP_MainActivity;
import com.galvitia.c2c.VacantPossession.VP_SubmitActivity;

import org.json.JSONObject;
import org.junit.Test;


import backend.BackendServer;

import static com.galvitia.c2c.AppointmentTest.press;
import static com.galvitia.c2c.AppointmentTest.row;
import static com.galvitia.c2c.AppointmentTest.rows;
import static com.galvitia.c2c.AppointmentTest.tapRow;
import static com.galvitia.c2c.AppointmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vacant-possession staff screens. The login screen turns the handover staff
 * away ("Unable to perform login."); the host then starts VP_MainActivity for that session.
 */
public class VacantPossessionTest extends AppTestBase {

    /** Logs the handover agent in through MASTER_LOGIN and starts the VP home screen. */
    private VP_MainActivity staffHome() throws Exception {
        // These staff credentials are refused by this login screen with a dialog. Dismissing it
        // leaves app.LINK on the staff API, which is checked before VP_MainActivity is started
        // directly.
        Activity login = launch();
        type(login, R.id.et_username_sw, "880808-14-1234");
        type(login, R.id.et_password_sw, "Agent789");
        click(login, R.id.btn_Login_sw);
        waitForDialog("Unable to perform login.");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.LINK.contains("admin_api"));
        VP_MainActivity home = (VP_MainActivity) launch(new Intent(app, VP_MainActivity.class));
        // Waits for both an appointment row and stored LOOKUP data before any test step uses the
        // screen.
        waitUntil("VP appointments", () -> rows(home, R.id.list_VP) > 0 && !app.function.getData("LOOKUP").isEmpty());
        return home;
    }

    /** Opens a row of the staff side menu. */
    private Activity menu(VP_MainActivity home, int rowId) throws Exception {
        // The side menu must be open before its row can be clicked; follow then returns the screen
        // the row started.
        click(home, R.id.img_Menu);
        click(home, rowId);
        return follow(home);
    }

    @Test
    public void staffHomeListsTheirAppointmentsAndBlocksCancelledOnes() throws Exception {
        VP_MainActivity home = staffHome();
        // One upcoming appointment, for A-10-01 with status New.
        assertEquals(1, rows(home, R.id.list_VP));
        View upcoming = row(home, R.id.list_VP, 0);
        assertEquals("A-10-01", text(upcoming, R.id.tv_unit));
        assertEquals("New", text(upcoming, R.id.tv_status));

        // The history tab also has one row; tapping it only shows the cancelled notice.
        click(home, R.id.tv_History);
        assertEquals(1, rows(home, R.id.list_VP));
        tapRow(home, R.id.list_VP, 0);
        assertEquals("No changes can be made once cancelled.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // Nothing finished offline waits to be sent.
        click(home, R.id.tv_sync);
        assertEquals("All Submitted", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        click(home, R.id.img_Menu);
        assertTrue(app.menu.isMenuShowing());
        // Sign-out asks for confirmation and names the staff member.
        click(home, R.id.rl_Signout);
        assertEquals("Confirmed your action ?\n( Name : Aisyah Rahman )", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE); // "Cancel"

        // onKeyDown is called directly with a Back key-down event, so the activity's own key
        // handling shows the quit prompt.
        home.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("Are you sure you want to quit?", dialogMessage());
    }

    @Test
    public void runAnAppointmentTickTheChecklistSignAndSubmit() throws Exception {
        VP_MainActivity home = staffHome();
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity content = (VP_ContentActivity) follow(home);
        assertEquals("A-10-01", ((TextView) content.findViewById(R.id.tv_unit)).getText().toString());
        // Typing the reading alone stores it, under the appointment key plus
        // -checklist-elect_reading, with no save step in between.
        type(content, R.id.et_elect_reading, "00210");
        String key = "2-1-11-101";
        assertEquals("00210", app.function.getData(key + "-checklist-elect_reading"));

        click(content, R.id.tv_Checklist);
        ExpandableListView items = content.findViewById(R.id.elv_listview);
        assertEquals(2, items.getExpandableListAdapter().getGroupCount());
        // A new checklist starts with every item ticked yes; two taps leave one unanswered.
        clickChild(items, 0, 1);
        clickChild(items, 0, 1);
        // Next is pressed from the Defects tab. With one item unanswered it stops at the check-all
        // message.
        click(content, R.id.tv_Defects);
        click(content, R.id.btn_next);
        assertEquals("Please check all items before proceeding to sign off checklist", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Taps cycle an item unanswered → yes → no → unanswered. This item went yes → no →
        // unanswered above, and these two taps take it on to yes and then no.
        clickChild(items, 0, 1);
        clickChild(items, 0, 1);

        // A defect found during the inspection.
        click(content, R.id.tv_Defects);
        click(content, R.id.img_add);
        VP_CreateDefecsActivity defect = (VP_CreateDefecsActivity) follow(content);
        // Position 1 is picked in the order area, location, type, each after the screen has
        // reacted to the one before.
        pick(defect, R.id.s_area, 1);
        pick(defect, R.id.s_location, 1);
        pick(defect, R.id.s_type, 1);
        type(defect, R.id.et_description, "Scratch on the main door");
        click(defect, R.id.btn_done);
        // Done closes the defect screen once the defect is kept, so the wait is on isFinishing.
        waitUntil("defect kept", defect::isFinishing);
        // The appointment lists its defects when it is opened again.
        content.finish();
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity again = (VP_ContentActivity) follow(home);
        click(again, R.id.tv_Defects);
        assertEquals(1, rows(again, R.id.lv_defects_listview));
        // The row shows the picked area, location and type joined by >.
        assertTrue(text(row(again, R.id.lv_defects_listview, 0), R.id.tv_name).contains("Living Room > Wall > Crack"));
        click(again, R.id.btn_next);
        VP_SubmitActivity submit = (VP_SubmitActivity) follow(again);

        // Submit checks the terms box first, then the signatures.
        click(submit, R.id.btn_Submit);
        assertEquals("Please read and agree Terms & Conditions", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ((android.widget.CheckBox) submit.findViewById(R.id.cb_checkbox)).setChecked(true);
        click(submit, R.id.btn_Submit);
        assertEquals("Signature is missing", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // Both signature boxes, rl_s and rl_s1, must be signed.
        sign(submit, R.id.rl_s);
        sign(submit, R.id.rl_s1);
        click(submit, R.id.btn_Submit);
        // Two rows: the submission already on the server and this one, which gets id 2.
        waitUntil("submitted", () -> BackendServer.state().table("vp_checklist_submissions").length() == 2);
        JSONObject sent = BackendServer.state().find("vp_checklist_submissions", "id", "2");
        assertEquals("101", sent.getString("property_unit_id"));
        // Group 0 item 1 ended at no after four taps from its pre-ticked yes, and is sent as no.
        assertEquals("no", sent.getJSONArray("details").getJSONObject(0).getJSONArray("items").getJSONObject(1).getString("item_checkbox"));
        // The reading typed at the start goes out with the checklist.
        assertEquals("00210", sent.getJSONArray("meter_records").getJSONObject(0).getString("reading"));
        // Then the defects go to a case for the owner's unit.
        waitForDialog("Kindly submit your unit key(s) to our management office for us to proceed with rectification works if you have not done so. Thank you.");
        // The newest case for unit 101 is the last one findAll returns. The defect's description
        // becomes the case defect's remark.
        JSONObject kase = BackendServer.state().findAll("cases", "property_unit_id", "101").get(
                BackendServer.state().findAll("cases", "property_unit_id", "101").size() - 1);
        assertEquals("open", kase.getString("status"));
        assertEquals(1, BackendServer.state().findAll("case_defects", "case_id", kase.getString("id")).size());
        assertEquals("Scratch on the main door", BackendServer.state().findAll("case_defects", "case_id", kase.getString("id")).get(0).getString("remark"));
        // OK on the key notice closes the sign-off screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(submit.isFinishing());
    }

    /** Picks an entry of a spinner as a user does (the screen reacts to the selection). */
    private void pick(Activity screen, int spinnerId, int position) {
        android.widget.Spinner spinner = screen.findViewById(spinnerId);
        // setSelection does not notify the listener there and then, so the listener is also called
        // directly, with the position passed as the id too. Idling then runs what the reaction
        // posted.
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        idle();
    }

    /** Taps an item of the expanded checklist. */
    private void clickChild(ExpandableListView items, int group, int child) throws Exception {
        // ExpandableListView keeps its child-click listener in a private field with no getter, so
        // reflection fetches it. A different field name on the platform would make this throw
        // NoSuchFieldException.
        java.lang.reflect.Field listener = ExpandableListView.class.getDeclaredField("mOnChildClickListener");
        listener.setAccessible(true);
        // A fresh child view, built with no convertView, is passed as the tapped row, with 0 as
        // its id.
        View row = items.getExpandableListAdapter().getChildView(group, child, false, null, items);
        ((ExpandableListView.OnChildClickListener) listener.get(items)).onChildClick(items, row, group, child, 0);
        idle();
    }

    /** Opens the signature pad of a signature box, draws on it and takes the signature. */
    static void sign(Activity screen, int boxId) {
        // Clicking the box opens the signature pad.
        click(screen, boxId);
        View pad = screen.findViewById(R.id.signature_pad);
        // The pad is given a 400×200 size, so the stroke below from (50,50) through (150,120) to
        // (250,80) lies inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long t = android.os.SystemClock.uptimeMillis();
        // Down, move and up 20 ms apart form one continuous stroke.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 150, 120, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 250, 80, 0));
        // Done takes the drawn signature into the box.
        click(screen, R.id.btn_Done);
    }

    /** Opens the upcoming appointment and signs its checklist off as pre-ticked, up to Submit. */
    private VP_SubmitActivity signedOff(VP_MainActivity home) throws Exception {
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity content = (VP_ContentActivity) follow(home);
        // Next is reached from the Defects tab, with every checklist item left as pre-ticked.
        click(content, R.id.tv_Defects);
        return signOff(content);
    }

    /** Goes on from a checklist to its sign-off, confirmed and signed by both sides. */
    private VP_SubmitActivity signOff(Activity checklist) throws Exception {
        // The terms box is ticked and both boxes signed, but Submit is left to the caller.
        click(checklist, R.id.btn_next);
        VP_SubmitActivity submit = (VP_SubmitActivity) follow(checklist);
        ((android.widget.CheckBox) submit.findViewById(R.id.cb_checkbox)).setChecked(true);
        sign(submit, R.id.rl_s);
        sign(submit, R.id.rl_s1);
        return submit;
    }

    @Test
    public void submitTheChecklistWithItsPreTickedAnswers() throws Exception {
        VP_MainActivity home = staffHome();
        click(signedOff(home), R.id.btn_Submit);
        waitUntil("submitted", () -> BackendServer.state().table("vp_checklist_submissions").length() == 2);
        JSONObject sent = BackendServer.state().find("vp_checklist_submissions", "id", "2");
        // Group 1 item 1 was never tapped, so it keeps its pre-ticked yes.
        assertEquals("yes", sent.getJSONArray("details").getJSONObject(1).getJSONArray("items").getJSONObject(1).getString("item_checkbox"));
    }

    /** Signs off A-10-01 (reading 03310) and a second appointment, for A-10-02, while offline. */
    private VP_MainActivity twoOfflineSignOffs() throws Exception {
        // A copy of appointment 2 with id 3 for unit 102 adds a second upcoming row. It is copied
        // through its JSON text, so appointment 2 is left as it was.
        BackendServer.state().insert("appointment_applications", new JSONObject(BackendServer.state()
                .find("appointment_applications", "id", "2").toString()).put("id", "3").put("property_unit_id", "102").put("application_date", "2030-01-09"));
        VP_MainActivity home = staffHome();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current NetworkInfo is kept and null set as active, so the app sees no connection
        // until the info is put back below.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int i = 0; i < 2; i++) {
            // The first pass opens A-10-01 and types 03310; the second opens A-10-02 and leaves
            // the reading empty.
            tapRow(home, R.id.list_VP, i);
            VP_ContentActivity content = (VP_ContentActivity) follow(home);
            type(content, R.id.et_elect_reading, i == 0 ? "03310" : "");
            click(content, R.id.tv_Defects);
            VP_SubmitActivity submit = signOff(content);
            click(submit, R.id.btn_Submit);
            // Offline, Submit closes the screen at once; the sign-off stays on the device for a
            // later sync.
            assertTrue(submit.isFinishing());
        }
        shadowOf(cm).setActiveNetworkInfo(online);
        return home;
    }

    @Test
    public void signOffsMadeOfflineAreAllSentBySync() throws Exception {
        VP_MainActivity home = twoOfflineSignOffs();
        // Sync sends both queued sign-offs and ends with the Done dialog.
        click(home, R.id.tv_sync);
        waitForDialog("Done");
        // Both are sent, each as its unit's inspection checklist with the reading typed for it.
        JSONObject first = BackendServer.state().find("vp_checklist_submissions", "id", "2");
        // Ids 2 and 3 follow the submission already stored, in the order the sign-offs were made.
        JSONObject second = BackendServer.state().find("vp_checklist_submissions", "id", "3");
        assertEquals("101", first.getString("property_unit_id"));
        assertEquals("1", first.getString("checklist_id"));
        assertEquals("03310", first.getJSONArray("meter_records").getJSONObject(0).getString("reading"));
        assertEquals("102", second.getString("property_unit_id"));
        assertEquals("1", second.getString("checklist_id"));
    }

    @Test
    public void syncTappedAgainAfterARefusedSignOffSendsEachUnitOnce() throws Exception {
        VP_MainActivity home = twoOfflineSignOffs();
        // unit() gives the server's own row, so changing its layout id makes the server refuse
        // unit 102's checklist during the first sync.
        JSONObject unit = BackendServer.state().unit("102");
        unit.put("property_unit_layout_id", "12");
        click(home, R.id.tv_sync);
        waitForDialog("The selected checklist is invalid for this unit.");
        press(DialogInterface.BUTTON_POSITIVE);
        // Restoring layout 11 lets the second sync through.
        unit.put("property_unit_layout_id", "11");
        click(home, R.id.tv_sync);
        waitForDialog("Done");
        // A-10-01: the seeded submission and this sign-off; A-10-02: this sign-off alone.
        assertEquals(2, BackendServer.state().findAll("vp_checklist_submissions", "property_unit_id", "101").size());
        assertEquals(1, BackendServer.state().findAll("vp_checklist_submissions", "property_unit_id", "102").size());
    }

    @Test
    public void anAppointmentSubmittedMeanwhileIsBlockedBackOnTheHome() throws Exception {
        VP_MainActivity home = staffHome();
        // A submission for checklist 1 is added on the server only, copied from row 1 through its
        // text.
        BackendServer.state().insert("vp_checklist_submissions", new JSONObject(BackendServer.state()
                .find("vp_checklist_submissions", "id", "1").toString()).put("id", "2").put("checklist_id", "1"));
        // Resuming the home through the instrumentation makes it fetch the submissions again, as
        // coming back to it would.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // The wait needs both the refreshed stored data, naming submission 2, and the loading
        // overlay gone, so the tap below meets the new state.
        waitUntil("submissions fetched again", () -> app.function.getData("MY_VP_CHECKLIST_SUBMISSON").contains("\"checklist_submission_id\":\"2\"")
                && home.findViewById(R.id.rl_Loading).getVisibility() == View.GONE);
        tapRow(home, R.id.list_VP, 0);
        // The same row that opened before now reports it has been submitted.
        assertEquals("No changes can be made once submitted.", dialogMessage());
    }

    @Test
    public void listUnitsOpenOneAndStartAnAdHocChecklist() throws Exception {
        VP_MainActivity home = staffHome();
        PropertyUnitActivity units = (PropertyUnitActivity) menu(home, R.id.rl_porperty_unit);
        // Two units are listed; the second is A-10-02.
        waitUntil("units", () -> rows(units, R.id.list_property_uniy) == 2);
        assertEquals("A-10-02", text(row(units, R.id.list_property_uniy, 1), R.id.tv_Name));
        tapRow(units, R.id.list_property_uniy, 0);
        UnitDetailActivity unit = (UnitDetailActivity) follow(units);
        // The first unit's detail shows its owner.
        assertEquals("Tan Wei Ming", ((TextView) unit.findViewById(R.id.tv_owner)).getText().toString());

        // Submit opens a type chooser, and OK with no type chosen is refused.
        click(unit, R.id.btn_Submit);
        click(unit, R.id.tv_ok);
        assertEquals("Please select checklist type to proceed", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        click(unit, R.id.btn_Submit);
        click(unit, R.id.et_checklist_type);
        // Choice 1 is the handover checklist, whose name is then shown in the field.
        pickChoice(1);
        assertEquals("Handover Checklist", ((TextView) unit.findViewById(R.id.et_checklist_type)).getText().toString());
        click(unit, R.id.tv_ok);
        CreateCheckListActivity checklist = (CreateCheckListActivity) follow(unit);
        // That checklist type shows no meter reading section.
        assertEquals(View.GONE, checklist.findViewById(R.id.lr_Meter_Reading).getVisibility());
        // Ad-hoc checklist items start unanswered, so Next is refused straight away.
        click(checklist, R.id.btn_next);
        assertEquals("Please check all items before proceeding to sign off checklist", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);

        // One tap ticks an item yes, two no.
        ExpandableListView items = checklist.findViewById(R.id.elv_listview);
        // Group 0: item 0 gets one tap, so yes, and item 1 two taps, so no. Group 1: one tap each,
        // so both yes.
        clickChild(items, 0, 0);
        clickChild(items, 0, 1);
        clickChild(items, 0, 1);
        clickChild(items, 1, 0);
        clickChild(items, 1, 1);
        // signOff ticks the terms box and signs, and the submit screen it returns is submitted
        // here.
        click(signOff(checklist), R.id.btn_Submit);
        waitUntil("submitted", () -> BackendServer.state().table("vp_checklist_submissions").length() == 2);
        JSONObject sent = BackendServer.state().find("vp_checklist_submissions", "id", "2");
        // checklist_id 2 is the checklist chosen on the unit screen.
        assertEquals("2", sent.getString("checklist_id"));
        assertEquals("1", sent.getString("user_id"));
        JSONObject first = sent.getJSONArray("details").getJSONObject(0);
        assertEquals("yes", first.getJSONArray("items").getJSONObject(0).getString("item_checkbox"));
        assertEquals("no", first.getJSONArray("items").getJSONObject(1).getString("item_checkbox"));
    }

    /** Picks an item of the single-choice dialog shown last. */
    private void pickChoice(int position) {
        // Works with both AppCompat and platform AlertDialogs, which each expose getListView on
        // their own type.
        android.app.Dialog dialog = latestDialog();
        android.widget.ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
        // performItemClick with a freshly built row view runs the list's item listener for that
        // position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
        // Some choosers close on the click and others wait for OK, so the positive button is
        // pressed only while the dialog is still open.
        if (dialog.isShowing()) {
            press(DialogInterface.BUTTON_POSITIVE);
        }
    }

    @Test
    public void staffCreateAChecklistFromTheChecklistList() throws Exception {
        VP_MainActivity home = staffHome();
        ChecklistMainActivity list = (ChecklistMainActivity) menu(home, R.id.rl_checklist);
        // Staff see the create button on the checklist list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_Submit).getVisibility());
        click(list, R.id.btn_Submit);
        // OK with no unit chosen is refused before any checklist type is asked for.
        click(list, R.id.tv_ok);
        assertEquals("Please select unit to proceed", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        click(list, R.id.btn_Submit);
        click(list, R.id.et_unit);
        // Unit choice 1, then checklist type choice 0.
        pickChoice(1);
        click(list, R.id.et_checklist_type);
        pickChoice(0);
        click(list, R.id.tv_ok);
        CreateCheckListActivity checklist = (CreateCheckListActivity) follow(list);
        // Type 0, unlike the handover type, shows the meter reading section.
        assertEquals(View.VISIBLE, checklist.findViewById(R.id.lr_Meter_Reading).getVisibility());
        // Signed off and submitted for the unit picked from the lookup.
        ExpandableListView items = checklist.findViewById(R.id.elv_listview);
        // One tap per item, so all four are yes.
        clickChild(items, 0, 0);
        clickChild(items, 0, 1);
        clickChild(items, 1, 0);
        clickChild(items, 1, 1);
        VP_SubmitActivity submit = signOff(checklist);
        click(submit, R.id.btn_Submit);
        waitUntil("submitted", () -> BackendServer.state().table("vp_checklist_submissions").length() == 2);
        // Unit choice 1 corresponds to unit 102 in the lookup.
        assertEquals("102", BackendServer.state().find("vp_checklist_submissions", "id", "2").getString("property_unit_id"));
        // The wait closes and the sign-off and the list give way to the VP home.
        waitForDialog("Submit");
        // All three screens close, the checklist list included.
        assertTrue(submit.isFinishing() && checklist.isFinishing() && list.isFinishing());
    }

    @Test
    public void staffListAndSearchTheSubmittedChecklistsFromTheMenu() throws Exception {
        VP_MainActivity home = staffHome();
        ChecklistMainActivity list = (ChecklistMainActivity) menu(home, R.id.rl_checklist);
        // One submitted checklist, listed by its unit.
        waitUntil("submitted checklists", () -> rows(list, R.id.list_checklist) == 1);
        assertEquals("A-10-01", text(row(list, R.id.list_checklist, 0), R.id.tv_Staff));
        // Searching for the other unit filters the row out; getCount reads the adapter's filtered
        // count at once.
        type(list, R.id.et_search, "A-10-02");
        assertEquals(0, ((android.widget.ListView) list.findViewById(R.id.list_checklist)).getCount());
    }

    @Test
    public void rateAUnitInTheSurvey() throws Exception {
        VP_MainActivity home = staffHome();
        SurveyMainActivity survey = (SurveyMainActivity) menu(home, R.id.rl_survey);
        // One unit is waiting for its survey.
        waitUntil("pending surveys", () -> rows(survey, R.id.list_survey) == 1);
        assertEquals("A-10-02", text(row(survey, R.id.list_survey, 0), R.id.tv_unit));

        click(survey, R.id.btn_add);
        // Submitting a new rating without a unit is refused.
        click(survey, R.id.tv_submit);
        assertEquals("Unit cannot be empty.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        ((android.widget.Spinner) survey.findViewById(R.id.spiner_unit)).setSelection(2);
        // The eighth rating icon gives a rate of 8, stored as 8.0.
        click(survey, R.id.img_rate8);
        type(survey, R.id.et_remarks, "Happy with the keys.");
        click(survey, R.id.tv_submit);
        // Waits for the pending survey row on the server to turn submitted.
        waitUntil("rated", () -> "submitted".equals(BackendServer.state().find("simple_survey_submissions", "id", "1").optString("status")));
        JSONObject rated = BackendServer.state().find("simple_survey_submissions", "id", "1");
        assertEquals("8.0", rated.getString("submitted_rate"));
        assertEquals("Happy with the keys.", rated.getString("remark"));
        // The pending list empties, and the submitted tab then shows two rows.
        waitUntil("pending list empty", () -> rows(survey, R.id.list_survey) == 0);
        click(survey, R.id.tv_submitted);
        assertEquals(2, rows(survey, R.id.list_survey));
    }

    /** Opens the case page from the side menu and taps its key icon. */
    private Activity caseKey(MainActivity main, String waitFor) throws Exception {
        click(main, R.id.img_Menu);
        // The case row must be visible in this session's side menu.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_case).getVisibility());
        click(main, R.id.rl_case);
        idle();
        assertTrue(shown(main) instanceof com.galvitia.c2c.Fragment.CasaFragment);
        // A stored value of two characters or fewer, such as an empty JSON array, does not count
        // as loaded.
        waitUntil("case page data", () -> app.function.getData(waitFor).length() > 2);
        click(main, R.id.img_key);
        // Which screen the key icon starts depends on the session: residents get the unit's
        // access-item detail, managers the list of units.
        return follow(main);
    }

    @Test
    public void residentSeesTheAccessItemsOfTheUnitFromTheCasePage() throws Exception {
        MainActivity main = home();
        AccessItemDetailActivity detail = (AccessItemDetailActivity) caseKey(main, "MY_CASE_ACCESS_ITEM");
        // Two items and one transaction for the resident's unit.
        assertEquals(2, rows(detail, R.id.list_submitted));
        assertEquals("Main Door Key", text(row(detail, R.id.list_submitted, 0), R.id.tv_name));
        assertEquals(1, rows(detail, R.id.list_transaction));
        // Residents see, staff record.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_Submit).getVisibility());
        tapRow(detail, R.id.list_transaction, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sv_detail).getVisibility());
        assertEquals("Name: Aisyah binti Rahman", ((TextView) detail.findViewById(R.id.tv_name1)).getText().toString());
    }

    /** The zone the JVM had: a test that moves the local time puts it back. */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    @org.junit.After
    public void restoreZone() {
        java.util.TimeZone.setDefault(zone);
    }

    /** Makes the local time 14:30 now, by the zone (the screens read the time with new Date()). */
    private static void afternoon() {
        // The gap from the current UTC time of day to 14:30 is taken modulo a day, and adding day
        // first keeps the % operand positive. For example, at 10:00 UTC: (52,200,000 − 36,000,000
        // + 86,400,000) % 86,400,000 = 16,200,000 ms, which is +4:30.
        long day = 86400000L, offset = ((14 * 60 + 30) * 60000L - java.time.Instant.now().toEpochMilli() % day + day) % day;
        // Gaps over half a day are moved back a day to stay within ±12 h: at 20:00 UTC the gap is
        // 66,600,000 ms, which becomes −19,800,000, that is −5:30. Local time reads 14:30:00 at
        // the moment of the call, so signing must finish within that minute.
        java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "afternoon"));
    }

    @Test
    public void recordAnAccessItemHandoverWithTwoSignaturesInTheAfternoon() throws Exception {
        // The property manager's key icon lists the units holding access items.
        MainActivity main = home("820202-10-2222", "Manager555");
        // For the manager, the key icon leads to the units holding access items; SIDEMENU is the
        // stored value awaited first.
        AccessItemActivity units = (AccessItemActivity) caseKey(main, "SIDEMENU");
        waitUntil("units with access items", () -> rows(units, R.id.list_property_uniy) == 1);
        assertEquals("A-10-01", text(row(units, R.id.list_property_uniy, 0), R.id.tv_Name));
        tapRow(units, R.id.list_property_uniy, 0);
        AccessItemDetailActivity detail = (AccessItemDetailActivity) follow(units);
        assertEquals(2, rows(detail, R.id.list_submitted));
        assertEquals(1, rows(detail, R.id.list_transaction));

        click(detail, R.id.btn_Submit);
        MakeTransactionActivity make = (MakeTransactionActivity) follow(detail);
        // The ll_T3 tab shows the items the office holds.
        click(make, R.id.ll_T3);
        // Both items the office holds are pre-selected, and their boxes show it.
        assertTrue(((android.widget.CheckBox) row(make, R.id.list_submitted, 0).findViewById(R.id.cb_Check)).isChecked());
        assertTrue(((android.widget.CheckBox) row(make, R.id.list_submitted, 1).findViewById(R.id.cb_Check)).isChecked());
        // Submit with empty names puts an error on the submitter's name field instead of showing a
        // dialog.
        click(make, R.id.btn_Submit);
        // The item rows have a tv_name too: the name fields are the ones beside the signature boxes.
        TextView submitter = ((View) make.findViewById(R.id.rl_s).getParent()).findViewById(R.id.tv_name);
        TextView receiver = ((View) make.findViewById(R.id.rl_s1).getParent()).findViewById(R.id.tv_name1);
        assertEquals("Cannot be empty", submitter.getError().toString());
        submitter.setText("Aisyah binti Rahman");
        receiver.setText("Lee Contractor");
        click(make, R.id.btn_Submit);
        // With the names set, the missing signatures are caught next.
        assertEquals("Please make sure signature id signed. ", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        // The zone is shifted just before signing, so the signing time reads 14:30.
        afternoon();
        sign(make, R.id.rl_s);
        sign(make, R.id.rl_s1);
        click(make, R.id.btn_Submit);
        // Two rows: the transaction already stored and this one with id 2.
        waitUntil("transaction recorded", () -> BackendServer.state().table("case_access_item_transactions").length() == 2);
        JSONObject tx = BackendServer.state().find("case_access_item_transactions", "id", "2");
        assertEquals("handover_submit", tx.getString("type"));
        assertEquals("Lee Contractor", tx.getString("signature_receive_name"));
        // Signed at 14:30, sent in 24-hour form.
        assertTrue(tx.getString("signature_submit_datetime"), tx.getString("signature_submit_datetime").contains(" 14:30:"));
        // Once the handover is recorded, item 1's possessor becomes handler.
        assertEquals("handler", BackendServer.state().find("case_access_items", "id", "1").getString("possessor"));
    }

    @Test
    public void searchTheUnitsHoldingAccessItems() throws Exception {
        AccessItemActivity units = (AccessItemActivity) caseKey(home("820202-10-2222", "Manager555"), "SIDEMENU");
        waitUntil("units with access items", () -> rows(units, R.id.list_property_uniy) == 1);
        // A-10-02 holds no access items, so the search leaves no rows.
        type(units, R.id.et_search, "A-10-02");
        assertEquals(0, rows(units, R.id.list_property_uniy));
    }

    @Test
    public void staffRefreshTheAccessItemsOfAUnit() throws Exception {
        AccessItemActivity units = (AccessItemActivity) caseKey(home("820202-10-2222", "Manager555"), "SIDEMENU");
        waitUntil("units with access items", () -> rows(units, R.id.list_property_uniy) == 1);
        tapRow(units, R.id.list_property_uniy, 0);
        AccessItemDetailActivity detail = (AccessItemDetailActivity) follow(units);
        // Meanwhile the office lends the items to a contractor.
        BackendServer.state().insert("case_access_item_transactions", new JSONObject(BackendServer.state()
                .find("case_access_item_transactions", "id", "1").toString()).put("id", "2").put("type", "handover_submit"));
        // SwipeRefreshLayout keeps its refresh listener in a private field, so reflection fetches
        // it and calls it as a pull would.
        java.lang.reflect.Field pull = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(detail.findViewById(R.id.swipeView))).onRefresh();
        // The refreshed list shows both transactions.
        waitUntil("refreshed", () -> rows(detail, R.id.list_transaction) == 2);
    }

    @Test
    public void aTransactionWithoutTheSubmittersSignatureImageOpensItsDetails() throws Exception {
        // remove edits the server's stored row, so the transaction arrives without a submitter
        // signature image.
        BackendServer.state().find("case_access_item_transactions", "id", "1").remove("signature_submit_image");
        MainActivity main = home();
        AccessItemDetailActivity detail = (AccessItemDetailActivity) caseKey(main, "MY_CASE_ACCESS_ITEM");
        tapRow(detail, R.id.list_transaction, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.sv_detail).getVisibility());
        assertEquals("Name: Aisyah binti Rahman", ((TextView) detail.findViewById(R.id.tv_name1)).getText().toString());
    }

    @Test
    public void syncSendsTheQueuedSignOffsThoughTheListIsRebuiltMeanwhile() throws Exception {
        VP_MainActivity home = twoOfflineSignOffs();
        click(home, R.id.tv_sync);
        // The history tab replaces the rows shown before the sign-offs have all gone.
        click(home, R.id.tv_History);
        waitForDialog("Done");
        // Each unit gets its sign-off once although the rows were rebuilt mid-sync: two for 101
        // counting the stored one, one for 102.
        assertEquals(2, BackendServer.state().findAll("vp_checklist_submissions", "property_unit_id", "101").size());
        assertEquals(1, BackendServer.state().findAll("vp_checklist_submissions", "property_unit_id", "102").size());
    }

    @Test
    public void anAdHocChecklistOfATypeNotSetUpForTheLayoutOpensEmpty() throws Exception {
        org.json.JSONArray checklists = BackendServer.state().table("vp_checklists");
        // Walking from the end keeps a removal from shifting entries not yet checked. Walking
        // forward, two handover entries side by side would leave the second one unchecked.
        for (int i = checklists.length() - 1; i >= 0; i--) {
            if ("HND_OVR_CHKLST".equals(checklists.getJSONObject(i).getString("type"))) {
                checklists.remove(i);
            }
        }
        VP_MainActivity home = staffHome();
        PropertyUnitActivity units = (PropertyUnitActivity) menu(home, R.id.rl_porperty_unit);
        waitUntil("units", () -> rows(units, R.id.list_property_uniy) == 2);
        tapRow(units, R.id.list_property_uniy, 0);
        UnitDetailActivity unit = (UnitDetailActivity) follow(units);
        click(unit, R.id.btn_Submit);
        click(unit, R.id.et_checklist_type);
        // Choice 1 is still the handover type, which now has no checklist.
        pickChoice(1);
        click(unit, R.id.tv_ok);
        CreateCheckListActivity checklist = (CreateCheckListActivity) follow(unit);
        // The screen opens with an empty name and no groups instead of failing.
        assertEquals("", ((TextView) checklist.findViewById(R.id.tv_checklist_name)).getText().toString());
        assertEquals(0, ((ExpandableListView) checklist.findViewById(R.id.elv_listview)).getExpandableListAdapter().getGroupCount());
        // Signed off, it cannot be sent without a checklist: the wait ends with an alert.
        click(signOff(checklist), R.id.btn_Submit);
        // The dialog shown right after Submit is the wait. It must close, and another dialog with
        // a message must take its place.
        android.app.Dialog wait = latestDialog();
        waitUntil("the wait ends", () -> !wait.isShowing() && dialogMessage() != null);
    }

    /** Opens the add-defect screen of the upcoming appointment. */
    private VP_CreateDefecsActivity newDefect() throws Exception {
        VP_MainActivity home = staffHome();
        // The defect screen is opened from the Defects tab of the first appointment.
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity content = (VP_ContentActivity) follow(home);
        click(content, R.id.tv_Defects);
        click(content, R.id.img_add);
        return (VP_CreateDefecsActivity) follow(content);
    }

    @Test
    public void aNewDefectOpensWhenTheLayoutHasNoAreaOfItsCategory() throws Exception {
        // Layout 11's area list is edited in place on the server, giving every area the type
        // complain.
        org.json.JSONArray areas = BackendServer.state().find("defect_picklists", "property_unit_layout_id", "11")
                .getJSONObject("defect_selection_picklist").getJSONArray("area");
        for (int i = 0; i < areas.length(); i++) {
            areas.getJSONObject(i).put("type", "complain");
        }
        VP_CreateDefecsActivity defect = newDefect();
        // Only one entry is left in the area spinner, and Done then reports the area as empty.
        assertEquals(1, ((android.widget.Spinner) defect.findViewById(R.id.s_area)).getCount());
        click(defect, R.id.btn_done);
        assertEquals("Area cannot be empty", dialogMessage());
    }

    @Test
    public void aDefectDoneWithoutTheCreateRightIsRefused() throws Exception {
        // The staff right for defect items is cut to read only for property 1.
        BackendServer.state().property("1").getJSONObject("staff_sidemenu").put("DEFT_ITM_MGMT", new org.json.JSONArray().put("read"));
        VP_CreateDefecsActivity defect = newDefect();
        pick(defect, R.id.s_area, 1);
        pick(defect, R.id.s_location, 1);
        pick(defect, R.id.s_type, 1);
        type(defect, R.id.et_description, "Scratch on the main door");
        click(defect, R.id.btn_done);
        // The refusal uses R.string.block. The screen stays open and nothing is stored under the
        // appointment's defects key.
        waitForDialog(app.getString(R.string.block));
        assertTrue(!defect.isFinishing());
        assertEquals("", app.function.getData("2-1-11-101-defects"));
    }

    /** Opens the transaction screen of A-10-01 as its property manager does, from the unit's access items. */
    private org.robolectric.android.controller.ActivityController<MakeTransactionActivity> makeTransaction() throws Exception {
        AccessItemActivity units = (AccessItemActivity) caseKey(home("820202-10-2222", "Manager555"), "SIDEMENU");
        waitUntil("units with access items", () -> rows(units, R.id.list_property_uniy) == 1);
        tapRow(units, R.id.list_property_uniy, 0);
        Activity detail = follow(units);
        click(detail, R.id.btn_Submit);
        // Instead of following the started intent, the test builds MakeTransactionActivity from it
        // with its own controller, so callers can pause and resume it.
        org.robolectric.android.controller.ActivityController<MakeTransactionActivity> make = org.robolectric.Robolectric
                .buildActivity(MakeTransactionActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        idle();
        return make;
    }

    /** Names and signs both sides of a transaction, then submits it. */
    private static void signAndSubmit(MakeTransactionActivity make) {
        ((TextView) ((View) make.findViewById(R.id.rl_s).getParent()).findViewById(R.id.tv_name)).setText("Aisyah binti Rahman");
        ((TextView) ((View) make.findViewById(R.id.rl_s1).getParent()).findViewById(R.id.tv_name1)).setText("Lee Contractor");
        sign(make, R.id.rl_s);
        sign(make, R.id.rl_s1);
        // No dialog is answered here; each caller checks the outcome itself.
        click(make, R.id.btn_Submit);
    }

    @Test
    public void newItemsAreSentAsTypedAfterOneIsDeleted() throws Exception {
        MakeTransactionActivity make = makeTransaction().get();
        // Another tab and back: only the new items show.
        click(make, R.id.ll_T3);
        click(make, R.id.ll_T1);
        assertEquals(View.GONE, make.findViewById(R.id.ll_type2).getVisibility());
        // Two adds make three item rows, one being there already, as the loop below needs.
        click(make, R.id.btn_add);
        click(make, R.id.btn_add);
        idle();
        android.widget.ListView list = make.findViewById(R.id.list_item);
        // The rows get codes K1, K2 and K3, and deleting row 0 removes K1.
        for (int i = 0; i < 3; i++) {
            ((TextView) list.getChildAt(i).findViewById(R.id.et_code)).setText("K" + (i + 1));
        }
        list.getChildAt(0).findViewById(R.id.img_del).performClick();
        idle();
        signAndSubmit(make);
        waitUntil("transaction recorded", () -> BackendServer.state().table("case_access_item_transactions").length() == 2);
        org.json.JSONArray items = BackendServer.state().find("case_access_item_transactions", "id", "2").getJSONArray("items");
        // The remaining items are sent in list order, K2 then K3, each with the code typed into
        // it.
        assertEquals("K2", items.getJSONObject(0).getString("code"));
        assertEquals("K3", items.getJSONObject(1).getString("code"));
    }

    @Test
    public void aSignOffSavedOfflineIsSentLaterWithItsSigningTimes() throws Exception {
        VP_MainActivity home = staffHome();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // Offline, the signed-off checklist is saved instead of sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(signedOff(home), R.id.btn_Submit);
        shadowOf(cm).setActiveNetworkInfo(online);
        // Reopened: the saved signatures and times stand, and Submit sends them.
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity content = (VP_ContentActivity) follow(home);
        click(content, R.id.tv_Defects);
        // Next, then Submit on the sign-off screen with nothing signed again: the saved signatures
        // and times are used.
        click(content, R.id.btn_next);
        click(follow(content), R.id.btn_Submit);
        waitUntil("submitted", () -> BackendServer.state().table("vp_checklist_submissions").length() == 2);
        String signed = BackendServer.state().find("vp_checklist_submissions", "id", "2").getString("signature_user_datetime");
        // The signing time is sent as a four-digit year, two-digit month and day, then 24-hour
        // hours, minutes and seconds.
        assertTrue(signed, signed.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void aTransactionForAUnitWhoseItemsAreAllGoneEndsTheWait() throws Exception {
        org.json.JSONArray items = BackendServer.state().table("case_access_items");
        // Removing index 0 until the table is empty clears the live table, so the unit has no
        // access items.
        while (items.length() > 0) {
            items.remove(0);
        }
        MakeTransactionActivity make = makeTransaction().get();
        signAndSubmit(make);
        android.app.Dialog wait = latestDialog();
        waitUntil("the wait ends", () -> !wait.isShowing() && dialogMessage() != null);
    }

    @Test
    public void aSignOffTheServerRefusesEndsTheWait() throws Exception {
        VP_MainActivity home = staffHome();
        VP_SubmitActivity submit = signedOff(home);
        // Unit 101 is moved to layout 12 after sign-off, so the server refuses the checklist.
        BackendServer.state().unit("101").put("property_unit_layout_id", "12");
        click(submit, R.id.btn_Submit);
        // wait is the progress dialog Submit shows, and it must be closed once the refusal
        // appears.
        android.app.Dialog wait = latestDialog();
        waitForDialog("The selected checklist is invalid for this unit.");
        assertTrue(!wait.isShowing());
    }

    @Test
    public void aTransactionSentAsTheScreenWasLeftIsDoneOnReturn() throws Exception {
        org.robolectric.android.controller.ActivityController<MakeTransactionActivity> make = makeTransaction();
        click(make.get(), R.id.ll_T3);
        signAndSubmit(make.get());
        // Paused while the request is on its way; the server records it during the pause.
        make.pause();
        waitUntil("transaction recorded", () -> BackendServer.state().table("case_access_item_transactions").length() == 2);
        // On resume the screen picks up the finished request and closes.
        make.resume();
        waitUntil("the screen closes", make.get()::isFinishing);
    }

    @Test
    public void aDefectCaseTheServerRefusesEndsTheWait() throws Exception {
        VP_MainActivity home = staffHome();
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity content = (VP_ContentActivity) follow(home);
        click(content, R.id.tv_Defects);
        click(content, R.id.img_add);
        VP_CreateDefecsActivity defect = (VP_CreateDefecsActivity) follow(content);
        pick(defect, R.id.s_area, 1);
        pick(defect, R.id.s_location, 1);
        pick(defect, R.id.s_type, 1);
        type(defect, R.id.et_description, "Scratch on the main door");
        click(defect, R.id.btn_done);
        waitUntil("defect kept", defect::isFinishing);
        // Removing case_categories after the defect was kept makes the later case step fail on the
        // server with an invalid category.
        BackendServer.state().object("lookup").remove("case_categories");
        VP_SubmitActivity submit = signOff(content);
        click(submit, R.id.btn_Submit);
        android.app.Dialog wait = latestDialog();
        waitForDialog("The selected category is invalid.");
        assertTrue(!wait.isShowing());
    }

    @Test
    public void aSignOffThatCannotBeSentOrIsLeftWaitingStopsPolling() throws Exception {
        VP_MainActivity home = staffHome();
        tapRow(home, R.id.list_VP, 0);
        VP_ContentActivity content = (VP_ContentActivity) follow(home);
        click(content, R.id.tv_Defects);
        click(content, R.id.btn_next);
        // The submit screen is built with its own controller so it can be destroyed below.
        org.robolectric.android.controller.ActivityController<VP_SubmitActivity> submit = org.robolectric.Robolectric.buildActivity(
                VP_SubmitActivity.class, shadowOf(content).getNextStartedActivity()).setup();
        ((android.widget.CheckBox) submit.get().findViewById(R.id.cb_checkbox)).setChecked(true);
        sign(submit.get(), R.id.rl_s);
        sign(submit.get(), R.id.rl_s1);
        String link = app.LINK;
        // Appending missing/ to the link makes the requests fail, which leads to the connection
        // error.
        app.LINK = link + "missing/";
        click(submit.get(), R.id.btn_Submit);
        waitForDialog(app.getString(R.string.CONNECTION_ERROR1));
        // The poller must have stopped once the error shows.
        assertTrue(!polling(submit.get()));
        press(DialogInterface.BUTTON_POSITIVE);
        // The link is put back so that the next Submit can reach the server.
        app.LINK = link;
        // Closed while its request is still on its way.
        click(submit.get(), R.id.btn_Submit);
        // Destroyed right after Submit, before the reply comes; the poller must not keep running
        // for the closed screen.
        submit.pause().stop().destroy();
        assertTrue(!polling(submit.get()));
    }

    /** Whether the screen's once-a-second poller is still scheduled, after two seconds more. */
    private static boolean polling(VP_SubmitActivity submit) throws Exception {
        // Two more seconds of looper time give a poller that is still rescheduling itself two more
        // rounds, so it would still show as scheduled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // handler and NetworkUpdate are private fields read through reflection, and
        // Handler.hasCallbacks needs API 29 or later.
        java.lang.reflect.Field handler = VP_SubmitActivity.class.getDeclaredField("handler");
        java.lang.reflect.Field update = VP_SubmitActivity.class.getDeclaredField("NetworkUpdate");
        handler.setAccessible(true);
        update.setAccessible(true);
        return ((android.os.Handler) handler.get(submit)).hasCallbacks((Runnable) update.get(submit));
    }
}
