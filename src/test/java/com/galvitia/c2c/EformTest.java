/*
 * Walks the e-form and digital-form screens from the side menu under Robolectric. The tests list a
 * unit's submissions, pick a template, fill each field type, attach a photo, sign, submit, and
 * reopen a submission to change and resubmit it. Many tests first change BackendServer.state()
 * tables to set up locks, rights, extra units or field types, then read the stored record back to
 * check what was sent. row and text build list rows through the adapter, while pickRadio,
 * pickDate, takePhoto and sign drive the dialog, camera result or pad that a field opens. E-form
 * answers sit under value.item_value, read by answer, whereas digital-form answers sit in value
 * directly.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvitia.c2c.Content.Digital_Activity;
import com.galvitia.c2c.Content.Digital_Content_Activity;
import com.galvitia.c2c.Content.Digital_Create_Activity;
import com.galvitia.c2c.Content.Digital_Form_Activity;
import com.galvitia.c2c.Content.Eform_Activity;
import com.galvitia.c2c.Content.Eform_Content_Activity;
import com.galvitia.c2c.Content.Eform_Create_Activity;
import com.galvitia.c2c.Content.Eform_Form_Activity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** E-forms and digital forms: list, pick, fill and submit, view and resubmit. */
public class EformTest extends AppTestBase {

    @Test
    public void eformListShowsTheUnitsSubmissionsAndOpensOne() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        assertTrue(list instanceof Eform_Activity);
        ListView rows = list.findViewById(R.id.listDigital);
        // Row 0 is a header naming the property and unit, and row 1 is the one submission, so the
        // count is 2.
        waitUntil("submissions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("Sky Meridian Residences(A-10-01)", text(row(rows, 0), R.id.header));
        View first = row(rows, 1);
        assertEquals("Renovation Application", text(first, R.id.tv_Name));
        assertEquals("Approved", text(first, R.id.tv_Status));

        // Position 1 is passed, which skips the header and opens the submission.
        rows.performItemClick(first, 1, 1);
        Activity content = follow(list);
        assertTrue(content instanceof Eform_Content_Activity);
        // What was sent, read-only: the form is locked.
        ListView fields = content.findViewById(R.id.list_Content);
        assertEquals("Ah Seng Renovation", text(row(fields, 3), R.id.et_Text));
        assertEquals("Replace kitchen cabinets", text(row(fields, 4), R.id.et_Textarea));
        assertEquals("Minor", text(row(fields, 6), R.id.et_Radio));
        assertEquals("5/12/2026", text(row(fields, 7), R.id.et_DateTime));
        assertEquals("2026-12-02 10:00:00", text(row(fields, 9), R.id.tv_sign_date));
        assertEquals(View.GONE, content.findViewById(R.id.btn_Submit).getVisibility());

        // A banner names the submission: the list opens it by itself.
        Activity fromBanner = launch(new Intent(app, Eform_Activity.class).putExtra("ID", "1"));
        waitUntil("submission opened", () -> shadowOf(fromBanner).peekNextStartedActivity() != null);
        Intent opened = shadowOf(fromBanner).getNextStartedActivity();
        assertEquals(Eform_Content_Activity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("id"));
    }

    @Test
    public void pickAnEformFillEveryFieldSignAndSubmit() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("submissions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        click(list, R.id.btn_Form);
        Activity create = follow(list);
        assertTrue(create instanceof Eform_Create_Activity);
        ListView forms = create.findViewById(R.id.list_Digital);
        waitUntil("forms", () -> forms.getAdapter() != null && forms.getAdapter().getCount() > 0);
        // The owner sees the forms for all, published ones only.
        assertEquals(1, forms.getAdapter().getCount());
        assertEquals("Renovation Application", text(row(forms, 0), R.id.tv_Name));
        row(forms, 0).findViewById(R.id.rl_Content).performClick();
        Activity form = follow(create);
        assertTrue(form instanceof Eform_Form_Activity);
        ListView fields = form.findViewById(R.id.list_Static);
        // Required fields left empty: the first is named.
        click(form, R.id.btn_Submit);
        // Validation stops at the first empty required field and names it in the dialog.
        assertEquals("Contractor name field is empty.", dialogMessage());
        latestDialog().dismiss();

        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("Kim Renovation");
        ((TextView) row(fields, 4).findViewById(R.id.et_Textarea)).setText("Retile the bathroom");
        ((CheckBox) row(fields, 5).findViewById(R.id.cb_Check)).setChecked(true);
        pickRadio(row(fields, 6), 1);
        pickDate(row(fields, 7));
        // btn_File opens an action sheet, and takePhoto picks its first item.
        row(fields, 8).findViewById(R.id.btn_File).performClick();
        takePhoto(form);
        row(fields, 9).findViewById(R.id.rl_SignaturePad).performClick();
        sign(form);
        click(form, R.id.btn_Submit);
        waitForDialog("Success");
        // The new submission is stored with id 2, after the seeded id 1.
        JSONObject sent = BackendServer.state().find("eform_submissions", "id", "2");
        assertTrue(answer(sent.getJSONArray("configuration"), 8).contains("/uploads/"));
        // Two uploads are expected: the photo from field 8 and the signature image from field 9.
        assertEquals(2, BackendServer.state().uploads().size());
        JSONArray answers = sent.getJSONArray("configuration");
        // Entries 1 and 2 were never typed in this test, so their answers come from what the form
        // showed already filled in.
        assertEquals("Tan Wei Ming", answer(answers, 1));
        assertEquals("900101-14-5555", answer(answers, 2));
        assertEquals("Kim Renovation", answer(answers, 3));
        assertEquals("Retile the bathroom", answer(answers, 4));
        // The checked box is sent as "1". The radio choice at position 1 is sent as a JSON array
        // text holding its label.
        assertEquals("1", answer(answers, 5));
        assertEquals("[\"Major\"]", answer(answers, 6));
        assertEquals("28/12/2026", answer(answers, 7));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getJSONObject("item_value").getString("img").contains("/uploads/"));
        // The submission is tied to the current unit, 101, the same id that a later test clears
        // from the digital applications.
        assertEquals("101", sent.getString("property_unit_id"));

        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        // Back on the form list it closes, and the submissions list shows the new one.
        resume(create);
        assertTrue(create.isFinishing());
        resume(list);
        waitUntil("new submission listed", () -> rows.getAdapter().getCount() == 3);
        assertEquals("Renovation Application", text(row(rows, 1), R.id.tv_Name));
        assertEquals("Submitted", text(row(rows, 1), R.id.tv_Status));
    }

    /** From the side menu: the seeded submission opened. */
    private Activity openSubmittedEform() throws Exception {
        // Row 1 is clicked because row 0 is the header. The seeded submission is the only other
        // row.
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("submissions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.performItemClick(row(rows, 1), 1, 1);
        Activity content = follow(list);
        return content;
    }

    @Test
    public void editASubmittedEformAndResubmit() throws Exception {
        // The seeded submission, unlocked by the management office.
        BackendServer.state().find("eform_submissions", "id", "1").put("form_locked", "0");
        Activity content = openSubmittedEform();
        assertEquals(View.VISIBLE, content.findViewById(R.id.btn_Submit).getVisibility());
        ListView fields = content.findViewById(R.id.list_Content);

        // A required answer cleared: the app's alert, nothing sent.
        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("");
        click(content, R.id.btn_Submit);
        assertEquals("Please fill in all the required field(s).", dialogMessage());
        latestDialog().dismiss();

        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("Bina Jaya Contractors");
        click(content, R.id.btn_Submit);
        waitForDialog("Success");
        JSONArray answers = BackendServer.state().find("eform_submissions", "id", "1").getJSONArray("configuration");
        assertEquals("Bina Jaya Contractors", answer(answers, 3));
        // The answers left untouched are sent back unchanged: the description, the radio, the
        // signature URL and entry 10.
        assertEquals("Replace kitchen cabinets", answer(answers, 4));
        assertEquals("[\"Minor\"]", answer(answers, 6));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getJSONObject("item_value").getString("img").endsWith("layout.png"));
        assertEquals("Approved with conditions", answer(answers, 10));
    }

    @Test
    public void pickADigitalFormFillEveryFieldSignAndSubmit() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Digital);
        Activity list = follow(main);
        assertTrue(list instanceof Digital_Activity);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("applications", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("Sky Meridian Residences(A-10-01)", text(row(rows, 0), R.id.header));
        // Row 1 of the digital list is the seeded application, shown with its form number.
        assertEquals("Form number : DF-00001", text(row(rows, 1), R.id.tv_Number));

        click(list, R.id.btn_Form);
        Activity create = follow(list);
        assertTrue(create instanceof Digital_Create_Activity);
        ListView forms = create.findViewById(R.id.list_Digital);
        waitUntil("forms", () -> forms.getAdapter() != null && forms.getAdapter().getCount() > 0);
        // Property 1's forms only.
        assertEquals(1, forms.getAdapter().getCount());
        assertEquals("Renovation Deposit Refund", text(row(forms, 0), R.id.tv_Name));
        row(forms, 0).findViewById(R.id.rl_Content).performClick();
        Activity form = follow(create);
        assertTrue(form instanceof Digital_Form_Activity);
        ListView fields = form.findViewById(R.id.list_Static);
        // Row 1 already shows a name before any typing, and that name is sent as entry 1.
        assertEquals("Tan Wei Ming", text(row(fields, 1), R.id.et_Text));

        click(form, R.id.btn_Submit);
        // The first empty required field here is the contact number. The dialog text differs in
        // case from the e-form's message.
        assertEquals("Contact number Field is empty.", dialogMessage());
        latestDialog().dismiss();
        ((TextView) row(fields, 2).findViewById(R.id.et_Text)).setText("0198887777");
        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("Kim Renovation");
        ((TextView) row(fields, 4).findViewById(R.id.et_Textarea)).setText("Retile the bathroom");
        ((CheckBox) row(fields, 5).findViewById(R.id.cb_Check)).setChecked(true);
        pickRadio(row(fields, 6), 1);
        pickDate(row(fields, 7));
        row(fields, 9).findViewById(R.id.rl_SignaturePad).performClick();
        sign(form);
        click(form, R.id.btn_Submit);
        // The app goes to the background until the reply is in.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        waitUntil("sent", () -> BackendServer.state().find("digital_form_applications", "id", "2") != null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        waitForDialog("Success");

        JSONArray answers = BackendServer.state().find("digital_form_applications", "id", "2").getJSONArray("configuration");
        // Digital answers are plain strings in value, except the radio, which is an array, and the
        // signature, which is an object holding img.
        assertEquals("Tan Wei Ming", answers.getJSONObject(1).getString("value"));
        assertEquals("0198887777", answers.getJSONObject(2).getString("value"));
        assertEquals("Kim Renovation", answers.getJSONObject(3).getString("value"));
        assertEquals("Retile the bathroom", answers.getJSONObject(4).getString("value"));
        assertEquals("1", answers.getJSONObject(5).getString("value"));
        assertEquals("[\"Major\"]", answers.getJSONObject(6).get("value").toString());
        assertEquals("28/12/2026", answers.getJSONObject(7).getString("value"));
        // Field 8 was never given a photo in this test, so it goes out as an empty string.
        assertEquals("", answers.getJSONObject(8).getString("value"));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getString("img").contains("/uploads/"));

        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        resume(list);
        waitUntil("new application listed", () -> rows.getAdapter().getCount() == 3);
    }

    @Test
    public void eachPhotoAndTheSignatureGoToTheirOwnFieldsWithAnImageFieldFirst() throws Exception {
        // A photo field near the top; nothing required.
        JSONArray config = BackendServer.state().find("digital_forms", "id", "1").getJSONArray("configuration");
        // Entry 2 becomes an image field, so a photo field comes before the signature in the list.
        config.getJSONObject(2).put("type", "image").put("question", "Contact photo");
        // Every entry is made optional so that submit succeeds with only the two photos and the
        // signature.
        for (int i = 0; i < config.length(); i++) {
            config.getJSONObject(i).put("required", "No");
        }
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Digital);
        Activity list = follow(main);
        click(list, R.id.btn_Form);
        Activity create = follow(list);
        ListView forms = create.findViewById(R.id.list_Digital);
        waitUntil("forms", () -> forms.getAdapter() != null && forms.getAdapter().getCount() > 0);
        row(forms, 0).findViewById(R.id.rl_Content).performClick();
        Activity form = follow(create);
        ListView fields = form.findViewById(R.id.list_Static);
        // The photo for field 2 is taken first, then the signature, then the photo for field 8.
        // Each result must land on the field that asked for it, not on the last one opened.
        row(fields, 2).findViewById(R.id.btn_File).performClick();
        takePhoto(form);
        row(fields, 9).findViewById(R.id.rl_SignaturePad).performClick();
        sign(form);
        row(fields, 8).findViewById(R.id.btn_File).performClick();
        takePhoto(form);
        click(form, R.id.btn_Submit);
        waitForDialog("Success");

        JSONArray answers = BackendServer.state().find("digital_form_applications", "id", "2").getJSONArray("configuration");
        // Three uploads are expected: two photos and one signature.
        assertEquals(3, BackendServer.state().uploads().size());
        assertTrue(answers.getJSONObject(2).getString("value").contains("/uploads/"));
        assertTrue(answers.getJSONObject(8).getString("value").contains("/uploads/"));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getString("img").contains("/uploads/"));
    }

    /** From the side menu: the seeded application (submitted) opened. */
    private Activity openSubmittedDigitalForm() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Digital);
        Activity list = follow(main);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("applications", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.performItemClick(row(rows, 1), 1, 1);
        Activity content = follow(list);
        return content;
    }

    @Test
    public void editASubmittedDigitalFormAndResubmit() throws Exception {
        Activity content = openSubmittedDigitalForm();
        assertTrue(content instanceof Digital_Content_Activity);
        ListView fields = content.findViewById(R.id.list_Content);
        assertEquals("Ah Seng Renovation", text(row(fields, 3), R.id.et_Text));

        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("");
        click(content, R.id.btn_Submit);
        // The digital content screen's empty-field message names no field.
        assertEquals("Field is empty.", dialogMessage());
        latestDialog().dismiss();

        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("Bina Jaya Contractors");
        pickRadio(row(fields, 6), 1);
        click(content, R.id.btn_Submit);
        // The seeded photo answer (a URL) goes back as it is.
        waitForDialog("Success");
        JSONArray answers = BackendServer.state().find("digital_form_applications", "id", "1").getJSONArray("configuration");
        assertEquals("Bina Jaya Contractors", answers.getJSONObject(3).getString("value"));
        assertEquals("[\"Major\"]", answers.getJSONObject(6).get("value").toString());
        assertEquals("Replace kitchen cabinets", answers.getJSONObject(4).getString("value"));
        // The seeded signature is already a URL, so it is sent again as it stands rather than
        // uploaded anew.
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getString("img").endsWith("layout.png"));
        assertEquals("Approved with conditions", answers.getJSONObject(10).getString("value"));
    }

    /**
     * et_Radio opens an AlertDialog list, and the item click at position choice selects that
     * option. Position 1 gives "Major" in the tests above.
     */
    private void pickRadio(View field, int choice) {
        field.findViewById(R.id.et_Radio).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, choice, choice);
        idle();
    }

    private void pickDate(View field) {
        field.findViewById(R.id.et_DateTime).performClick();
        DatePickerDialog date = (DatePickerDialog) latestDialog();
        // DatePicker months are zero-based, so month 11 here is 12 in the answer the tests expect.
        date.updateDate(2026, 11, 28);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eformSubmitRightsAreChecked() throws Exception {
        // Templates may be read but no submission created or changed.
        JSONObject menu = BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu");
        // The read right alone allows templates to be read but not submissions to be changed. The
        // unlocked submission means the right is the only thing stopping submit.
        menu.put("EFORM_SUB_MGMT", new JSONArray().put("read"));
        BackendServer.state().find("eform_submissions", "id", "1").put("form_locked", "0");
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("submissions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.performItemClick(row(rows, 1), 1, 1);
        Activity content = follow(list);
        click(content, R.id.btn_Submit);
        // Both submitting an existing submission and opening a template show the R.string.block
        // message.
        assertEquals(app.getString(R.string.block), dialogMessage());
        latestDialog().dismiss();

        click(list, R.id.btn_Form);
        Activity create = follow(list);
        ListView forms = create.findViewById(R.id.list_Digital);
        waitUntil("forms", () -> forms.getAdapter() != null && forms.getAdapter().getCount() > 0);
        row(forms, 0).findViewById(R.id.rl_Content).performClick();
        assertEquals(app.getString(R.string.block), dialogMessage());
    }

    @Test
    public void templatesNeedTheirRightAndSubmittingOfflineIsRefused() throws Exception {
        // Without EFORM_CONF_MGMT, the template button on the e-form list is refused with the
        // block message.
        BackendServer.state().find("properties", "id", "1").getJSONObject("sidemenu").remove("EFORM_CONF_MGMT");
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity eforms = follow(main);
        click(eforms, R.id.btn_Form);
        assertEquals(app.getString(R.string.block), dialogMessage());
        latestDialog().dismiss();

        click(main, R.id.img_Menu);
        click(main, R.id.rl_Digital);
        Activity list = follow(main);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("applications", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.performItemClick(row(rows, 1), 1, 1);
        Activity content = follow(list);
        ((TextView) row(content.findViewById(R.id.list_Content), 3).findViewById(R.id.et_Text)).setText("Offline Contractor");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(content, R.id.btn_Submit);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        // Offline, submit shows the no-connection dialog, and the stored answer keeps its old
        // value.
        assertEquals("Ah Seng Renovation", BackendServer.state().find("digital_form_applications", "id", "1")
                .getJSONArray("configuration").getJSONObject(3).getString("value"));
    }

    /** Take new photo in the action sheet: the camera writes its picture where the app asked. */
    private void takePhoto(Activity form) throws Exception {
        installCamera();
        ListView sheet = find(latestDialog().getWindow().getDecorView(), ListView.class);
        sheet.performItemClick(sheet.getAdapter().getView(0, null, sheet), 0, 0);
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        // Skips any other start-for-result intents queued ahead of the image capture request.
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction())) {
            capture = shadowOf(form).getNextStartedActivityForResult();
        }
        // The file is written where the app stored TMP_FILEPATH and TMP_NAME, with a 40x30 PNG
        // standing for the camera's picture.
        File picture = new File(app.function.getData("TMP_FILEPATH"), app.function.getData("TMP_NAME"));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK for the capture request to the form, as the camera would on return.
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        idle();
    }

    /**
     * Returns the first view of the given type in a depth-first walk that includes root, or null
     * if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a stroke on the signature pad, then Done. */
    private void sign(Activity form) {
        View pad = form.findViewById(R.id.signature_pad);
        // The pad is measured and laid out at exactly 400x200, so it has a size and every touch
        // point below falls inside it.
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long t = android.os.SystemClock.uptimeMillis();
        // One stroke is drawn: down at (20,20), two moves, and up at (300,150), all from the same
        // down time.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, 220, 120, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 300, 150, 0));
        click(form, R.id.btn_Done);
        idle();
    }


    private void resume(Activity activity) {
        // Pause then resume runs the activity's resume handling, which the tests use to make a
        // list reload or a form close. idle then drains the work it posts.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** The answer kept for entry i of an e-form submission. */
    private static String answer(JSONArray answers, int i) throws Exception {
        // get(...).toString() returns arrays as JSON text, such as ["Major"], and strings as they
        // are.
        return answers.getJSONObject(i).getJSONObject("value").get("item_value").toString();
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh view for that position, whether or
        // not it is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void digitalFormListOpensOnlyTheNamedApplicationAndOnlyOnce() throws Exception {
        home();
        // An id that the unit's list lacks opens nothing.
        Activity unknown = launch(new Intent(app, Digital_Activity.class).putExtra("ID", "99"));
        ListView unknownRows = unknown.findViewById(R.id.listDigital);
        waitUntil("applications", () -> unknownRows.getAdapter() != null && unknownRows.getAdapter().getCount() == 2);
        assertNull(shadowOf(unknown).peekNextStartedActivity());

        Activity list = launch(new Intent(app, Digital_Activity.class).putExtra("ID", "1"));
        waitUntil("application opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals("1", shadowOf(list).getNextStartedActivity().getStringExtra("id"));
        // A refresh lists a new application and opens nothing again.
        JSONObject second = new JSONObject(BackendServer.state().find("digital_form_applications", "id", "1").toString());
        second.put("id", "3").put("form_number", "DF-00003").put("created_at", "2026-12-07 09:00:00");
        BackendServer.state().insert("digital_form_applications", second);
        ListView rows = list.findViewById(R.id.listDigital);
        pull(list.findViewById(R.id.swipeView));
        waitUntil("refreshed", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
        assertNull(shadowOf(list).peekNextStartedActivity());

        // The unit's applications gone: the list empties.
        JSONArray applications = BackendServer.state().table("digital_form_applications");
        // The loop walks backwards so that remove(i) does not shift rows that are still unvisited.
        for (int i = applications.length() - 1; i >= 0; i--) {
            if (applications.getJSONObject(i).getString("property_unit_id").equals("101")) {
                applications.remove(i);
            }
        }
        pull(list.findViewById(R.id.swipeView));
        // An empty list may have no adapter at all, so either a null adapter or a zero count
        // passes.
        waitUntil("emptied", () -> rows.getAdapter() == null || rows.getAdapter().getCount() == 0);
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    @Test
    public void replaceThePhotoAndSignASubmittedDigitalFormAgain() throws Exception {
        Activity content = openSubmittedDigitalForm();
        ListView fields = content.findViewById(R.id.list_Content);
        row(fields, 8).findViewById(R.id.btn_File).performClick();
        takePhoto(content);
        row(fields, 9).findViewById(R.id.rl_SignaturePad).performClick();
        sign(content);
        // The new signature shows the time it was made.
        String signed = text(row(fields, 9), R.id.tv_sign_date);
        // The sign date is replaced with the time of the new signature, so it is non-empty and
        // differs from the seeded text.
        assertTrue(signed, signed.length() > 0 && !signed.equals("2026-12-02 10:00:00"));

        click(content, R.id.btn_Submit);
        waitForDialog("Success");
        // Each picture is kept for its own entry.
        JSONArray answers = BackendServer.state().find("digital_form_applications", "id", "1").getJSONArray("configuration");
        // Only the new photo and the new signature are uploaded, two files in all.
        assertEquals(2, BackendServer.state().uploads().size());
        assertTrue(answers.getJSONObject(8).getString("value").contains("/uploads/"));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getString("img").contains("/uploads/"));
        assertEquals("Approved with conditions", answers.getJSONObject(10).getString("value"));
    }

    @Test
    public void aChineseContractorNameGoesWholeWithANewPhotoAndSignature() throws Exception {
        Activity content = openSubmittedDigitalForm();
        ListView fields = content.findViewById(R.id.list_Content);
        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("陈氏装修");
        row(fields, 8).findViewById(R.id.btn_File).performClick();
        takePhoto(content);
        row(fields, 9).findViewById(R.id.rl_SignaturePad).performClick();
        sign(content);
        click(content, R.id.btn_Submit);
        waitForDialog("Success");
        JSONArray answers = BackendServer.state().find("digital_form_applications", "id", "1").getJSONArray("configuration");
        // The non-ASCII contractor name must reach the backend with every character intact.
        assertEquals("陈氏装修", answers.getJSONObject(3).getString("value"));
    }

    @Test
    public void aUnitWithoutSubmissionsSaysSoAndAFormGoesToThePickedUnitAfterTheAppWasAway() throws Exception {
        // No submissions for the current unit; a second unit of the same property; the tenants'
        // form open to all.
        BackendServer.state().table("eform_submissions").remove(0);
        // A second unit, 102, is added to the user as owner, so the form can be sent to a unit
        // other than the current one.
        BackendServer.state().find("users", "id", "1").getJSONArray("units").put(new JSONObject()
                .put("property_unit_id", "102").put("occupant_role", "owner").put("tenant_property_id", "5003"));
        BackendServer.state().find("eform_configs", "id", "2").put("access_type", "all");
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        // With no submissions, the no-data label shows and a refresh button is offered.
        waitUntil("no-data label", () -> list.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_Refresh).getVisibility());

        click(list, R.id.btn_Form);
        Activity create = follow(list);
        ListView forms = create.findViewById(R.id.list_Digital);
        // The form made open to all now joins the list, giving two templates.
        waitUntil("forms", () -> forms.getAdapter() != null && forms.getAdapter().getCount() == 2);
        assertEquals("Tenant Move-in Form", text(row(forms, 1), R.id.tv_Name));
        row(forms, 1).findViewById(R.id.rl_Content).performClick();
        Activity form = follow(create);
        // The test waits until the app has stored MY_PROPERTY before opening the unit picker.
        waitUntil("units", () -> !app.function.getData("MY_PROPERTY").equals(""));
        idle();
        click(form, R.id.tv_Unit);
        com.afollestad.materialdialogs.MaterialDialog units = (com.afollestad.materialdialogs.MaterialDialog) latestDialog();
        int pick = 0;
        // The unit is found by scanning the picker's items for the text that starts with A-10-02.
        while (!units.getItems().get(pick).toString().startsWith("A-10-02")) {
            pick++;
        }
        // The dialog's item-selected callback is called directly, as a tap on that item would do,
        // and the dialog is then dismissed.
        units.onItemSelected(units, new View(units.getContext()), pick, units.getItems().get(pick), false);
        units.dismiss();
        idle();
        assertEquals("A-10-02 (Sky Meridian Residences)", text(form.getWindow().getDecorView(), R.id.tv_Unit));
        ListView fields = form.findViewById(R.id.list_Static);
        ((TextView) row(fields, 2).findViewById(R.id.et_Text)).setText("Kim Movers");
        click(form, R.id.btn_Submit);
        // The app goes to the background until the reply is in.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(form);
        // The submission is found by unit 102, which shows that the picked unit, not the current
        // one, was sent.
        waitUntil("sent", () -> BackendServer.state().find("eform_submissions", "property_unit_id", "102") != null);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(form);
        waitForDialog("Success");
        JSONObject sent = BackendServer.state().find("eform_submissions", "property_unit_id", "102");
        assertEquals("2", sent.getString("form_id"));
        assertEquals("Kim Movers", answer(sent.getJSONArray("configuration"), 2));
    }

    @Test
    public void aSubmittedEformWithUnansweredFieldsIsCompletedAndResubmitted() throws Exception {
        // An office-only field ahead of the resident's, not filled in yet, and a question the
        // resident has not answered yet.
        JSONObject submission = BackendServer.state().find("eform_submissions", "id", "1");
        submission.put("form_locked", "0");
        JSONArray config = submission.getJSONArray("configuration");
        // JSONArray.put(0, ...) replaces entry 0 with an official-only text field, which is not
        // answered yet.
        config.put(0, new JSONObject().put("type", "text").put("rules", "official").put("question", "Office reference")
                .put("required", "No").put("choices", new JSONArray()).put("seq", 1).put("value", "[]"));
        // Entry 4, the description, is reset to an empty answer.
        config.getJSONObject(4).put("value", "[]");
        Activity content = openSubmittedEform();
        ListView fields = content.findViewById(R.id.list_Content);
        // The contractor now shows at row 2, so the list has one row fewer ahead of it than the
        // configuration has entries.
        assertEquals("Ah Seng Renovation", text(row(fields, 2), R.id.et_Text));

        ((TextView) row(fields, 3).findViewById(R.id.et_Textarea)).setText("Retile the bathroom");
        click(content, R.id.btn_Submit);
        waitForDialog("Success");
        JSONArray answers = BackendServer.state().find("eform_submissions", "id", "1").getJSONArray("configuration");
        // The answers the resident kept go back unchanged next to the newly filled description.
        assertEquals("Ah Seng Renovation", answer(answers, 3));
        assertEquals("Retile the bathroom", answer(answers, 4));
        assertEquals("[\"Minor\"]", answer(answers, 6));
    }
}
