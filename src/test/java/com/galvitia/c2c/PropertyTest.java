/*
 * Robolectric tests for a resident's units, cases started from a unit, tenants, the profile, the
 * current-unit picker and password change, checked against the records in BackendServer.state().
 * openUnit and openProfile walk the same taps a user makes from home and return the next screen.
 * stopSpinners cancels a self-restarting progress animation, both when a profile screen is created
 * and after every test. Without it, looper idling would never end, and the animation would outlive
 * the test because the main thread is shared across tests. Some tests change backend records
 * first, such as a unit's handover flag, because the screens read them when they load.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvitia.c2c.Case.CaseDetailActivity;
import com.galvitia.c2c.Case.CreateCaseActivity;
import com.galvitia.c2c.Gallery.GalleryActivity;
import com.galvitia.c2c.Menu_Fragment.MyProperty_Fragement;
import com.galvitia.c2c.My_Property.MyPropertyDetailActivity;
import com.galvitia.c2c.Tenant.Add_Tenant_Activity;
import com.galvitia.c2c.Tenant.Tenant_Activity;
import com.galvitia.c2c.User.PasswordActivity;
import com.galvitia.c2c.User.UserDetail_Activity;
import com.jpardogo.android.googleprogressbar.library.NexusRotationCrossDrawable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My units, adding and removing them, tenants, profile, current unit, password. */
public class PropertyTest extends AppTestBase {

    /**
     * Opens the profile from the side-menu header. Its spinner animation restarts itself whenever
     * it ends, so a looper run to idle would never end: it is stopped once the screen is created.
     */
    private Activity openProfile(MainActivity main) throws Exception {
        // The callback runs after every activity creation from now on, so the profile screen and
        // anything it starts lose their spinner before the test idles the looper.
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostCreated(Activity activity, android.os.Bundle state) {
                stopSpinners();
            }

            @Override public void onActivityCreated(Activity activity, android.os.Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        // The header inside the opened side menu starts the profile screen.
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Header);
        Activity profile = follow(main);
        assertTrue(profile instanceof UserDetail_Activity);
        return profile;
    }

    /** The main thread outlives the test: no spinner is left running for later tests. */
    @After
    public void stopSpinners() {
        try {
            // AnimationHandler keeps its running animators in a private list, so it is read by
            // reflection.
            java.lang.reflect.Field callbacks = android.animation.AnimationHandler.class.getDeclaredField("mAnimationCallbacks");
            callbacks.setAccessible(true);
            // Iterating a copy keeps the loop independent of the changes cancel makes to the
            // handler's list. Null entries fail instanceof and are skipped.
            for (Object callback : new java.util.ArrayList<>((java.util.List<?>) callbacks.get(android.animation.AnimationHandler.getInstance()))) {
                // Only rotation animators of NexusRotationCrossDrawable are touched, so other
                // animations keep running.
                if (callback instanceof android.animation.ObjectAnimator
                        && ((android.animation.ObjectAnimator) callback).getTarget() instanceof NexusRotationCrossDrawable) {
                    ((android.animation.ObjectAnimator) callback).removeAllListeners();
                    ((android.animation.ObjectAnimator) callback).cancel();
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing field or access failure aborts the test instead of leaving a spinner
            // running silently.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject user(String id) {
        return BackendServer.state().user(id);
    }

    private static boolean hasUnit(String userId, String unitId) {
        // A non-null assignment means the user holds that unit in the backend.
        return BackendServer.state().assignment(user(userId), unitId) != null;
    }

    private static void ok() {
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View row(RecyclerView list, int i) {
        // RecyclerView creates its child views only during layout. A 480 by 2000 measure and
        // layout makes the first cards exist, so the child index equals the adapter position while
        // nothing is scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(i);
    }

    /** Opens unit A-10-01 from the My Property tile, as its card does. */
    private Activity openUnit(MainActivity main) throws Exception {
        click(main, R.id.ll_my_property);
        idle();
        assertTrue(shown(main) instanceof MyProperty_Fragement);
        // The four items are two property headers, each with one unit card.
        RecyclerView units = shown(main).getView().findViewById(R.id.recycleMyProperty);
        // One header and one unit card per property.
        waitUntil("units", () -> units.getAdapter() != null && units.getAdapter().getItemCount() == 4);
        View card = null;
        // Cards are searched by unit number because headers and cards share the child indices.
        for (int i = 0; i < 4 && card == null; i++) {
            View row = row(units, i);
            if ("A-10-01".equals(((TextView) row.findViewById(R.id.tv_UnitNo)).getText().toString())) {
                card = row;
            }
        }
        assertEquals("SKY-A1001", ((TextView) card.findViewById(R.id.tv_UnitCode)).getText().toString());
        // The text area of the card, not the whole card, starts the unit detail screen.
        card.findViewById(R.id.ll_text).performClick();
        Activity unit = follow(main);
        return unit;
    }

    @Test
    public void myUnitsAreListedAndOneOpensWithItsOwnersAndAddsACase() throws Exception {
        MainActivity main = home();
        Activity unit = openUnit(main);
        assertTrue(unit instanceof MyPropertyDetailActivity);
        assertEquals("A-10-01", ((TextView) unit.findViewById(R.id.tv_Title)).getText().toString());
        assertEquals("Sky Meridian Residences", ((TextView) unit.findViewById(R.id.tv_project_name)).getText().toString());
        assertEquals("Type A", ((TextView) unit.findViewById(R.id.tv_layout_type)).getText().toString());

        // tv_2 switches to the owners tab, where the unit lists two buyers.
        click(unit, R.id.tv_2);
        assertEquals(View.VISIBLE, unit.findViewById(R.id.ll_Owner_detail).getVisibility());
        assertEquals(2, ((ListView) unit.findViewById(R.id.list_buyer)).getAdapter().getCount());

        // Back on the first tab, the layout image opens the gallery, and btn_add starts a case for
        // unit 101.
        click(unit, R.id.tv_1);
        click(unit, R.id.img_layout);
        assertEquals(GalleryActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());
        click(unit, R.id.btn_add);
        Intent createCase = shadowOf(unit).getNextStartedActivity();
        assertEquals(CreateCaseActivity.class.getName(), createCase.getComponent().getClassName());
        assertEquals("101", createCase.getStringExtra("CURRENT_UNIT_ID"));
    }

    @Test
    public void unitNotHandedOverAddsNoCase() throws Exception {
        // With hasHandover "0", btn_add shows an alert and starts nothing.
        BackendServer.state().unit("101").put("hasHandover", "0");
        Activity unit = openUnit(home());
        click(unit, R.id.btn_add);
        assertEquals("Unable to perform this function as Unit has not been handed over yet.", dialogMessage());
        assertNull(shadowOf(unit).getNextStartedActivity());
    }

    /** A case left as a draft is offered again from the unit: resume opens it, discard starts afresh. */
    @Test
    public void unitDraftCaseIsResumedOrDiscarded() throws Exception {
        Activity unit = openUnit(home());
        click(unit, R.id.btn_add);
        Activity create = follow(unit);
        // The case form needs the case types in LOOKUP before a type can be chosen.
        waitUntil("case types", () -> !app.function.getData("LOOKUP").isEmpty());
        click(create, R.id.ll_T1);
        idle();
        type(create, R.id.et_name, "Door jams");
        // Choosing a type and a name then confirming goes on to CaseDetailActivity, which leaves a
        // draft for unit 101.
        click(create, R.id.tv_ok);
        assertEquals(CaseDetailActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());

        click(unit, R.id.btn_add);
        // With a draft present, btn_add shows the resume or discard popup instead of starting a
        // new case.
        assertEquals(View.VISIBLE, unit.findViewById(R.id.rl_popup).getVisibility());
        // Resume reopens the draft for the same unit and hides the popup.
        click(unit, R.id.btn_resume);
        Intent resumed = shadowOf(unit).getNextStartedActivity();
        assertEquals(CaseDetailActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals("101", resumed.getStringExtra("CURRENT_UNIT_ID"));
        assertEquals(View.GONE, unit.findViewById(R.id.rl_popup).getVisibility());

        click(unit, R.id.btn_add);
        // Discard starts a fresh case form. The next btn_add then shows no popup, so the draft is
        // gone.
        click(unit, R.id.btn_discard);
        assertEquals(CreateCaseActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());
        click(unit, R.id.btn_add);
        assertEquals(View.GONE, unit.findViewById(R.id.rl_popup).getVisibility());
        assertEquals(CreateCaseActivity.class.getName(), shadowOf(unit).getNextStartedActivity().getComponent().getClassName());
    }

    /** Adding a unit and removing an ownership are offered by the COMMUDESK app only. */
    @Test
    public void commudeskAddsAUnitByCodeAndRemovesItsOwnership() throws Exception {
        // Unit 102 is marked not handed over so the detail screen later refuses cases for it.
        BackendServer.state().unit("102").put("hasHandover", "0");
        MainActivity main = home();
        // APP is changed after home is up, so only the fragment opened next sees this app type and
        // shows the add button.
        app.APP = "COMMUDESK";
        click(main, R.id.ll_my_property);
        idle();
        View add = shown(main).getView().findViewById(R.id.btn_AddProperty);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        Activity form = follow(main);
        click(form, R.id.btn_Save);
        // An empty code is rejected on the field itself, before any request.
        assertEquals("Unit code cannot be empty.", ((TextView) form.findViewById(R.id.et_unitCode)).getError().toString());
        type(form, R.id.et_unitCode, "SKY-A1002");
        type(form, R.id.et_unitNumber, "A-10-03");
        click(form, R.id.btn_Save);
        // A code and number that do not match a unit are refused by the server, and the loading
        // overlay is hidden again.
        waitForDialog("The unit code and unit number do not match any unit.");
        latestDialog().dismiss();
        assertEquals(View.GONE, form.findViewById(R.id.rl_Loading).getVisibility());
        type(form, R.id.et_unitNumber, "A-10-02");
        click(form, R.id.btn_Save);
        // The matching pair assigns unit 102 to user 1 on the server.
        waitForDialog("Property Added.");
        assertTrue(hasUnit("1", "102"));
        JSONObject added = BackendServer.state().assignment(user("1"), "102");

        Intent intent = new Intent(app, MyPropertyDetailActivity.class);
        // The reloaded list, as the unit's row hands it on.
        org.json.JSONArray mine = new JSONObject(app.function.getData("MY_PROPERTY")).getJSONArray("Data");
        JSONObject unitData = mine.getJSONObject(mine.length() - 1);
        assertEquals("102", unitData.getString("property_unit_id"));
        Activity unit = launch(intent.putExtra("DATA", unitData.toString()));
        // A-10-01, the current unit, is handed over; the unit shown is not.
        click(unit, R.id.btn_add);
        assertEquals("Unable to perform this function as Unit has not been handed over yet.", dialogMessage());
        latestDialog().dismiss();
        // On the owners tab, btn_add offers deletion of this unit's ownership, naming the unit
        // number.
        click(unit, R.id.tv_2);
        click(unit, R.id.btn_add);
        assertEquals("Confirm to delete ? (A-10-02)", dialogMessage());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil("removed", () -> !hasUnit("1", "102"));
        // The detail screen's data carries the same tenant_property_id as the backend assignment
        // just removed.
        assertEquals(added.optString("tenant_property_id"), unitData.getString("tenant_property_id"));
        waitForDialog("Message Deleted.");
        // The current unit stays 101 after another unit is removed.
        assertEquals("101", app.getMyUnitID());
    }

    @Test
    public void ownerInvitesATenantByEmailAndDeletesThem() throws Exception {
        MainActivity main = home();
        click(main, R.id.img_Menu);
        click(main, R.id.rl_Tenant);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A controller is kept so the tenant list can be paused and resumed later, which reloads
        // it.
        ActivityController<Tenant_Activity> tenants = Robolectric.buildActivity(Tenant_Activity.class, intent).setup();
        Activity list = tenants.get();
        // The empty list counts as loaded only once MY_TENANT is stored and the loading overlay is
        // gone.
        waitUntil("empty tenant list", () -> !app.function.getData("MY_TENANT").isEmpty()
                && list.findViewById(R.id.rl_Loading).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycleTenant)).getAdapter().getItemCount());

        click(list, R.id.btn_AddTenant);
        Activity add = follow(list);
        assertTrue(add instanceof Add_Tenant_Activity);
        // The invite form names the current unit's property and unit number.
        assertEquals("Sky Meridian Residences\nA-10-01", ((TextView) add.findViewById(R.id.tv_UNIT)).getText().toString());
        click(add, R.id.btn_Send);
        // The email is checked locally, first for presence, then for format.
        assertEquals("Please enter email.", ((TextView) add.findViewById(R.id.et_Email)).getError().toString());
        type(add, R.id.et_Email, "lim.meiling");
        click(add, R.id.btn_Send);
        assertEquals("Invalid email address.", ((TextView) add.findViewById(R.id.et_Email)).getError().toString());
        type(add, R.id.et_Email, "lim.meiling@example.com");
        click(add, R.id.btn_Send);
        waitForDialog(app.getString(R.string.add_Resident));
        // The invite assigns user 2 to unit 101; accepting the success alert closes the form.
        assertTrue(hasUnit("2", "101"));
        ok();
        idle();
        assertTrue(add.isFinishing());

        // Pausing and resuming refetches the tenants, now one row.
        tenants.pause().resume();
        RecyclerView recycler = list.findViewById(R.id.recycleTenant);
        waitUntil("tenant listed", () -> recycler.getAdapter().getItemCount() == 1);
        View card = row(recycler, 0);
        assertEquals("Lim Mei Ling", ((TextView) card.findViewById(R.id.tv_Name)).getText().toString());
        assertEquals("lim.meiling@example.com", ((TextView) card.findViewById(R.id.tv_Email)).getText().toString());

        // The row's delete icon asks for confirmation, then removes the assignment and the row.
        card.findViewById(R.id.img_Delete).performClick();
        assertEquals(app.getString(R.string.delete_Resident), dialogMessage());
        ok();
        waitForDialog(app.getString(R.string.delete_Resident_success));
        assertTrue(!hasUnit("2", "101"));
        waitUntil("tenant gone", () -> recycler.getAdapter().getItemCount() == 0);
    }

    @Test
    public void profileNameIsSaved() throws Exception {
        MainActivity main = home();
        Activity profile = openProfile(main);
        assertEquals("Tan Wei Ming", ((TextView) profile.findViewById(R.id.et_Name)).getText().toString());
        assertEquals("tan.weiming@example.com", ((TextView) profile.findViewById(R.id.et_Email)).getText().toString());

        // An empty name is refused on the field without contacting the server.
        type(profile, R.id.et_Name, "");
        click(profile, R.id.btn_Save);
        assertEquals("Name cannot be empty.", ((TextView) profile.findViewById(R.id.et_Name)).getError().toString());

        type(profile, R.id.et_Name, "Tan WM");
        click(profile, R.id.btn_Save);
        // The saved profile is shown again with a new spinner that never stops on its own, so the
        // server's copy is awaited without running the screen's looper.
        for (int i = 0; i < 1500 && !"Tan WM".equals(user("1").optString("name")); i++) {
            Thread.sleep(10);
        }
        assertEquals("Tan WM", user("1").optString("name"));
    }

    /** The photo taken through the camera app is sent with the next save and stored as the user's photo. */
    @Test
    public void profilePhotoIsTakenAndUploaded() throws Exception {
        MainActivity main = home();
        Activity profile = openProfile(main);
        // A camera app is installed so the Take Photo choice can start ACTION_IMAGE_CAPTURE.
        installCamera();
        click(profile, R.id.img_User);
        ListView items = ((AlertDialog) latestDialog()).getListView();
        assertEquals("Take Photo", String.valueOf(items.getAdapter().getItem(1)));
        // Position 1 of the chooser is Take Photo, as asserted just above.
        items.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult shot = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // A fixture image is copied to the path the screen chose for the capture before the result
        // is delivered.
        Files.copy(Paths.get("stubs/backend/files/images/layout.png"),
                Paths.get(app.function.getData("TMP_FILEPATH"), app.function.getData("TMP_NAME")), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(profile).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Taking the photo alone uploads nothing; the save button sends it.
        assertEquals("", user("1").optString("photo"));
        click(profile, R.id.btn_Save);
        for (int i = 0; i < 1500 && user("1").optString("photo").isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(user("1").optString("photo").length() > 0);
        // Saving with a new photo leaves the name unchanged.
        assertEquals("Tan Wei Ming", user("1").optString("name"));
    }

    /** Email is shown read-only; an offline save alerts and sends nothing. */
    @Test
    public void profileSaveOfflineAlertsAndKeepsTheName() throws Exception {
        MainActivity main = home();
        Activity profile = openProfile(main);
        // The email field cannot take focus, so it cannot be edited.
        assertTrue(!profile.findViewById(R.id.et_Email).isFocusable());
        type(profile, R.id.et_Name, "Tan WM");
        ConnectivityManager net = app.getSystemService(ConnectivityManager.class);
        // A null active network makes the app treat the device as offline.
        shadowOf(net).setActiveNetworkInfo(null);
        click(profile, R.id.btn_Save);
        assertEquals("Internet connection unavailable.\nPlease try again later.", dialogMessage());
        // The server copy still has the old name, so nothing was sent.
        assertEquals("Tan Wei Ming", user("1").optString("name"));
    }

    @Test
    public void switchingTheCurrentUnitChangesIt() throws Exception {
        MainActivity main = home();
        Activity profile = openProfile(main);
        // The picker lists the user's two units once loaded.
        waitUntil("units", () -> ((ListView) profile.findViewById(R.id.list_unit)).getAdapter() != null
                && ((ListView) profile.findViewById(R.id.list_unit)).getAdapter().getCount() == 2);
        // The field shows the unit number, then a comma, then the project name.
        assertEquals("A-10-01,Sky Meridian Residences", ((TextView) profile.findViewById(R.id.et_Unit)).getText().toString());
        click(profile, R.id.et_Unit);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rl_unit_picker).getVisibility());
        ListView units = profile.findViewById(R.id.list_unit);
        int cove = 0;
        // The index of the B-05-02 row is found by its text, since order is not assumed.
        while (!((TextView) units.getAdapter().getView(cove, null, units).findViewById(R.id.tv_unit)).getText().toString().contains("B-05-02")) {
            cove++;
        }
        shadowOf(units).performItemClick(cove);
        // The switch is written on a worker thread: the unit first, then the role.
        waitUntil("switched", () -> app.function.getData("CURRENT_PROPERTY").contains("\"property_unit_id\":\"202\"")
                && "tenant".equals(app.occupant_role));
    }

    @Test
    public void passwordChangeNeedsTheRulesThenOnlyTheNewOneLogsIn() throws Exception {
        MainActivity main = home();
        Activity profile = openProfile(main);
        click(profile, R.id.btn_ChangePassword);
        Activity password = follow(profile);
        assertTrue(password instanceof PasswordActivity);

        click(password, R.id.btn_Save);
        // Current password is checked first. A new password of three characters then fails the
        // length rule.
        assertEquals("Current password cannot be empty.", ((TextView) password.findViewById(R.id.et_currentPassword)).getError().toString());
        type(password, R.id.et_currentPassword, RESIDENT_PASSWORD);
        type(password, R.id.et_newPassword, "Ab1");
        type(password, R.id.et_confirmPassword, "Ab1");
        click(password, R.id.btn_Save);
        assertEquals("Password must contain 6 characters.", ((TextView) password.findViewById(R.id.et_newPassword)).getError().toString());

        type(password, R.id.et_newPassword, "NewPass99");
        type(password, R.id.et_confirmPassword, "NewPass99");
        click(password, R.id.btn_Save);
        // A valid change is stored on the server and ends the session, returning to LoginActivity.
        waitForDialog("Please re-login using your new password.");
        assertEquals("NewPass99", user("1").optString("password"));
        ok();
        idle();
        Activity login = follow(password);
        assertTrue(login instanceof LoginActivity);

        type(login, R.id.et_username_sw, RESIDENT_ID);
        type(login, R.id.et_password_sw, RESIDENT_PASSWORD);
        click(login, R.id.btn_Login_sw);
        // The old password is now refused and no screen starts, while the new one logs in.
        waitUntil("refused", () -> dialogMessage() != null);
        assertNull(shadowOf(login).peekNextStartedActivity());
        latestDialog().dismiss();
        assertNotNull(home(RESIDENT_ID, "NewPass99"));
    }

    /** An emptied full name is refused online too, as offline. */
    @Test
    public void profileFullNameCannotBeSavedEmpty() throws Exception {
        MainActivity main = home();
        Activity profile = openProfile(main);
        // et_full_Name is a separate field from et_Name, with its own empty-name check.
        assertEquals("Tan Wei Ming", ((TextView) profile.findViewById(R.id.et_full_Name)).getText().toString());
        type(profile, R.id.et_full_Name, "");
        click(profile, R.id.btn_Save);
        assertEquals("Name cannot be empty.", String.valueOf(((TextView) profile.findViewById(R.id.et_full_Name)).getError()));
    }
}
