package com.galvitia.c2c;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitia.c2c.Case.CaseDetailActivity;
import com.galvitia.c2c.Case.CreateCaseActivity;
import com.galvitia.c2c.Fragment.CasaFragment;
import com.galvitia.c2c.VacantPossession.VP_CreateDefecsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

/** J42–J58: the case list, creating and submitting a defect case, acceptance and messages. */
public class CaseTest extends AppTestBase {

    /** Opens Cases from the side menu; the access items of the unit count as fetched already. */
    private CasaFragment cases(MainActivity main) throws Exception {
        app.function.updateData("MY_CASE_ACCESS_ITEM", "[]");
        click(main, R.id.rl_case);
        idle();
        CasaFragment f = (CasaFragment) shown(main);
        View root = f.getView();
        waitUntil("case list", () -> ((ListView) root.findViewById(R.id.list_case)).getAdapter() != null
                && ((ListView) root.findViewById(R.id.list_case)).getAdapter().getCount() > 0);
        return f;
    }

    /** Starts the activity that from asked for last, keeping its controller for the life cycle. */
    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        idle();
        return c;
    }

    private static void pick(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not in the spinner");
    }

    /** Fills one defect in the defect screen and saves it. */
    private void addDefect(VP_CreateDefecsActivity d, String area, String location, String defect, String text) {
        pick(d.findViewById(R.id.s_area), area);
        pick(d.findViewById(R.id.s_location), location);
        pick(d.findViewById(R.id.s_type), defect);
        type(d, R.id.et_description, text);
        click(d, R.id.btn_done);
    }

    /** Picks an item of the action sheet shown last. */
    private static void sheet(String item) {
        ListView items = first(latestDialog().getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(item + " not in the action sheet");
    }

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
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        click(d, R.id.img_File);
        sheet("Take new photo");
        idle();
        ShadowActivity.IntentForResult shot = shadowOf(d).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Files.copy(Paths.get("stubs/backend/files/images/layout.png"),
                Paths.get(app.function.getData("TMP_FILEPATH"), app.function.getData("TMP_NAME")), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(d).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(((ImageView) d.findViewById(R.id.img_File)).getDrawable());
    }

    @Test
    public void createDefectCaseWithTwoDefectsAndSubmitIt() throws Exception {
        ActivityController<MainActivity> mainC = homeController();
        MainActivity main = mainC.get();
        CasaFragment f = cases(main);
        f.getView().findViewById(R.id.btn_add).performClick();
        waitUntil("create case", () -> shadowOf(main).peekNextStartedActivity() != null);
        CreateCaseActivity create = next(main, CreateCaseActivity.class).get();
        click(create, R.id.ll_T1);
        idle();
        click(create, R.id.tv_ok);
        assertEquals("Please enter subject matter.", dialogMessage());
        type(create, R.id.et_name, "Leaks after handover");
        click(create, R.id.tv_ok);
        ActivityController<CaseDetailActivity> detailC = next(create, CaseDetailActivity.class);
        CaseDetailActivity detail = detailC.get();
        assertEquals("Leaks after handover", ((TextView) detail.findViewById(R.id.tv_subject)).getText().toString());

        click(detail, R.id.img_add);
        VP_CreateDefecsActivity d1 = next(detail, VP_CreateDefecsActivity.class).get();
        click(d1, R.id.btn_done);
        assertEquals("Area cannot be empty", dialogMessage());
        addDefect(d1, "Kitchen", "Sink", "Leaking pipe", "Drips all day");
        waitUntil("first defect saved", d1::isFinishing);
        detailC.pause().resume();
        click(detail, R.id.img_add);
        VP_CreateDefecsActivity d2 = next(detail, VP_CreateDefecsActivity.class).get();
        takePhoto(d2);
        addDefect(d2, "Living Room", "Wall", "Crack", "Crack above the door");
        waitUntil("second defect saved", d2::isFinishing);
        detailC.pause().resume();
        idle();
        assertEquals("2/20", ((TextView) detail.findViewById(R.id.tv_Defect_Item_count)).getText().toString());

        click(detail, R.id.btn_Submit);
        waitUntil("case submitted", detail::isFinishing);
        JSONObject kase = BackendServer.state().find("cases", "subject", "Leaks after handover");
        assertEquals("open", kase.getString("status"));
        assertEquals("defect_rectification", kase.getString("category"));
        List<JSONObject> defects = BackendServer.state().findAll("case_defects", "case_id", kase.getString("id"));
        assertEquals(2, defects.size());
        assertEquals("Drips all day", defects.get(0).getString("remark"));
        assertEquals("Leaking pipe", defects.get(0).getJSONArray("defect_type").getJSONObject(2).getString("name"));
        assertEquals(0, defects.get(0).getJSONArray("attachments").length());
        assertEquals(1, defects.get(1).getJSONArray("attachments").length());

        // Back on the list, the new case is under Pending.
        mainC.pause().resume();
        f.getView().findViewById(R.id.tv_2).performClick();
        ListView list = f.getView().findViewById(R.id.list_case);
        waitUntil("pending list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("Leaks after handover", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_subject)).getText().toString());
    }

    @Test
    public void caseListShowsTheUnitsCasesByTab() throws Exception {
        MainActivity main = home();
        CasaFragment f = cases(main);
        View root = f.getView();
        ListView list = root.findViewById(R.id.list_case);
        assertEquals("TOTAL: 2", ((TextView) root.findViewById(R.id.tv_total)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
    }
}
