package com.galvitia.c2c;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvitia.c2c.Content.Eform_Activity;
import com.galvitia.c2c.Content.Eform_Content_Activity;
import com.galvitia.c2c.Content.Eform_Create_Activity;
import com.galvitia.c2c.Content.Eform_Form_Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J92–J99: e-forms and digital forms: list, pick, fill and submit, view and resubmit. */
public class EformTest extends AppTestBase {

    @Test
    public void eformListShowsTheUnitsSubmissionsAndOpensOne() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        assertTrue(list instanceof Eform_Activity);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("submissions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        assertEquals("Sky Meridian Residences(A-10-01)", text(row(rows, 0), R.id.header));
        View first = row(rows, 1);
        assertEquals("Renovation Application", text(first, R.id.tv_Name));
        assertEquals("Approved", text(first, R.id.tv_Status));

        rows.performItemClick(first, 1, 1);
        Activity content = follow(list);
        assertTrue(content instanceof Eform_Content_Activity);
        ListView fields = content.findViewById(R.id.list_Content);
        System.out.println("FIELDS " + fields.getAdapter().getCount());
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            View f = row(fields, i);
            System.out.println("F" + i + " " + dump(f));
        }
        System.out.println("SUBMIT " + content.findViewById(R.id.btn_Submit).getVisibility());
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
        assertEquals("Contractor name field is empty.", dialogMessage());
        latestDialog().dismiss();

        ((TextView) row(fields, 3).findViewById(R.id.et_Text)).setText("Kim Renovation");
        ((TextView) row(fields, 4).findViewById(R.id.et_Textarea)).setText("Retile the bathroom");
        ((android.widget.CheckBox) row(fields, 5).findViewById(R.id.cb_Check)).setChecked(true);
        row(fields, 6).findViewById(R.id.et_Radio).performClick();
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        row(fields, 7).findViewById(R.id.et_DateTime).performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) latestDialog();
        date.updateDate(2026, 11, 28);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        row(fields, 9).findViewById(R.id.rl_SignaturePad).performClick();
        sign(form);
        click(form, R.id.btn_Submit);
        waitForDialog("Success");
        JSONObject sent = BackendServer.state().find("eform_submissions", "id", "2");
        JSONArray answers = sent.getJSONArray("configuration");
        assertEquals("Tan Wei Ming", answer(answers, 1));
        assertEquals("900101-14-5555", answer(answers, 2));
        assertEquals("Kim Renovation", answer(answers, 3));
        assertEquals("Retile the bathroom", answer(answers, 4));
        assertEquals("1", answer(answers, 5));
        assertEquals("[\"Major\"]", answer(answers, 6));
        assertEquals("28/12/2026", answer(answers, 7));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getJSONObject("item_value").getString("img").contains("/uploads/"));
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

    @Test
    public void editASubmittedEformAndResubmit() throws Exception {
        // The seeded submission, unlocked by the management office.
        BackendServer.state().find("eform_submissions", "id", "1").put("form_locked", "0");
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_efrom);
        Activity list = follow(main);
        ListView rows = list.findViewById(R.id.listDigital);
        waitUntil("submissions", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        rows.performItemClick(row(rows, 1), 1, 1);
        Activity content = follow(list);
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
        assertEquals("Replace kitchen cabinets", answer(answers, 4));
        assertEquals("[\"Minor\"]", answer(answers, 6));
        assertTrue(answers.getJSONObject(9).getJSONObject("value").getJSONObject("item_value").getString("img").endsWith("layout.png"));
        assertEquals("Approved with conditions", answer(answers, 10));
    }

    /** Draws a stroke on the signature pad, then Done. */
    private void sign(Activity form) {
        View pad = form.findViewById(R.id.signature_pad);
        pad.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pad.layout(0, 0, 400, 200);
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_MOVE, 220, 120, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, 300, 150, 0));
        click(form, R.id.btn_Done);
        idle();
    }

    private static String dump(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append(v.getResources().getResourceEntryName(v.getId())).append("=").append(((TextView) v).getText()).append("; ");
        }
        if (v instanceof android.view.ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private void resume(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        idle();
    }

    /** The answer kept for entry i of an e-form submission. */
    private static String answer(JSONArray answers, int i) throws Exception {
        return answers.getJSONObject(i).getJSONObject("value").get("item_value").toString();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
