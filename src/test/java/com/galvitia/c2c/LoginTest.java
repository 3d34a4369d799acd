/*
 * Robolectric tests that drive the login screen against the backend whose records
 * BackendServer.state() exposes: they type into fields, click buttons, then check dialogs, started
 * intents, values kept through app.function and the backend's own state. logIn only fills the form
 * and taps login, so each test then waits for the reply with waitForMain or waitForDialog. Tests
 * that need special server data write it into the backend state before launching, because the
 * screen reads it from the first reply it gets.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galvitia.c2c.Customer.CustomerServiceActivity;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, update prompt, forgot password, logout. */
public class LoginTest extends AppTestBase {

    /**
     * Returns the same activity so a call can wrap launch() directly. It does not wait for the
     * server, so every caller waits for the outcome itself.
     */
    private Activity logIn(Activity login, String id, String password) {
        type(login, R.id.et_username_sw, id);
        type(login, R.id.et_password_sw, password);
        click(login, R.id.btn_Login_sw);
        return login;
    }

    private void waitForMain(Activity login) throws InterruptedException {
        waitUntil("MainActivity", () -> {
            // peekNextStartedActivity leaves the intent queued, so a later follow(login) can still
            // take it. getNextStartedActivity would remove it.
            Intent next = shadowOf(login).peekNextStartedActivity();
            // The null check covers the polls that run before the login reply has started
            // anything.
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void launchShowsIdLoginAndSavedSessionGoesStraightHome() throws Exception {
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals(View.VISIBLE, login.findViewById(R.id.btn_Login_sw).getVisibility());
        assertEquals("ID No", ((android.widget.TextView) login.findViewById(R.id.et_username_sw)).getHint().toString());

        // Back on the login screen asks for confirmation instead of closing at once.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Are you sure you want to quit?", dialogMessage());

        // With this login marker already stored, a fresh launch skips the form: the screen
        // finishes itself and starts MainActivity.
        app.function.updateData("CCP_LOGIN", "982");
        Activity again = launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginWithIdNoLandsOnMainActivity() throws Exception {
        Activity login = logIn(launch(), RESIDENT_ID, RESIDENT_PASSWORD);
        waitForMain(login);
        // A successful login stores the same marker the previous test seeded. The returned token
        // also resolves on the server to the user with the typed ID.
        assertEquals("982", app.function.getData("CCP_LOGIN"));
        assertEquals(RESIDENT_ID, BackendServer.state().userForToken(app.TOKEN).getString("id_no_value"));
        assertEquals("Tan Wei Ming", app.NAME);
        // The side menu is kept as JSON whose "Data" array has one entry per property, in the
        // server's order. Each entry carries its own "sidemenu" object of feature keys.
        org.json.JSONArray menu = new JSONObject(app.function.getData("SIDEMENU")).getJSONArray("Data");
        assertEquals(2, menu.length());
        assertEquals("Sky Meridian Residences", menu.getJSONObject(0).getString("name"));
        assertEquals("Cove Harbour Suites", menu.getJSONObject(1).getString("name"));
        assertTrue(menu.getJSONObject(0).getJSONObject("sidemenu").has("ANNC_MGMT"));
        // CURRENT_PROPERTY is a JSON array whose first element is the unit the session starts on.
        assertEquals("1", new org.json.JSONArray(app.function.getData("CURRENT_PROPERTY")).getJSONObject(0).getString("property_id"));
        Activity main = follow(login);
        assertTrue(main instanceof MainActivity);
    }

    @Test
    public void residentLogsInAfterARefusedStaffLogin() throws Exception {
        Activity staff = logIn(launch(), "880808-14-1234", "Agent789"); // a Handover Agent
        // The staff account is refused only after the server replies, so the dialog is awaited
        // rather than read at once.
        waitForDialog("Unable to perform login.");
        assertFalse(staff.isFinishing()); // the screen stays until the alert is read
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(staff.isFinishing());
        // The staff attempt leaves LINK on an admin API path. The resident login below must switch
        // it back, or later requests would go to the wrong API.
        assertTrue(app.LINK.contains("admin_api"));

        Activity login = logIn(launch(), RESIDENT_ID, RESIDENT_PASSWORD);
        waitForMain(login);
        assertFalse(app.LINK.contains("admin_api"));
        assertEquals("Sky Meridian Residences", new JSONObject(app.function.getData("SIDEMENU"))
                .getJSONArray("Data").getJSONObject(0).getString("name"));
        assertEquals("1", BackendServer.state().userForToken(app.TOKEN).getString("id"));
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // Both checks run locally, ID before password. No request is made and no screen is
        // started.
        Activity login = logIn(launch(), "", "");
        assertEquals("The id no field is required.", dialogMessage());
        latestDialog().dismiss();
        logIn(login, RESIDENT_ID, "");
        assertEquals("The password field is required.", dialogMessage());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void wrongPasswordOffersCustomerService() throws Exception {
        Activity login = logIn(launch(), RESIDENT_ID, "wrong");
        waitForDialog("Invalid ID No or password. Would you like to contact customer service?");
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the offer opens customer service with the typed ID as "id_no". No session
        // marker is stored.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CustomerServiceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RESIDENT_ID, next.getStringExtra("id_no"));
        assertEquals("", app.function.getData("CCP_LOGIN"));
    }

    @Test
    public void criticalVersionInAnyReplyBlocksWithUpdateNow() throws Exception {
        // Even a refused login reply carries the app versions, so a critical version blocks the
        // screen before the credentials matter.
        BackendServer.state().object("app").put("last_critical_app_update_version", "9.0.0");
        logIn(launch(), RESIDENT_ID, "wrong");
        waitUntil("update dialog", () -> getString(R.string.critical).equals(dialogMessage()));
        // The blocking dialog must not be showing and cancelable at the same time.
        assertFalse(latestDialog().isShowing() && isCancelable());
        assertEquals("9.0.0", new JSONObject(app.function.getData("FORCEUPDATE")).getString("last_critical_app_update_version"));
    }

    @Test
    public void optionalUpdateIsOfferedOnceADay() throws Exception {
        // The login here is only a way to get a server reply carrying the newer optional version.
        // Its own result is irrelevant.
        BackendServer.state().object("app").put("last_app_update_version", "9.0.0");
        logIn(launch(), RESIDENT_ID, "wrong");
        waitForDialog("Invalid ID No or password. Would you like to contact customer service?");

        // The next launch reads the stored version and offers the update. After it is dismissed, a
        // third launch on the same day shows no dialog.
        launch();
        assertEquals(getString(R.string.optional), dialogMessage());
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(latestDialog().isShowing());

        launch();
        assertNull(dialogMessage());
    }

    @Test
    public void forgotPasswordChecksEmailThenSendsRecovery() throws Exception {
        Activity login = launch();
        // The forgot-password link reveals the recovery panel. Its email check runs locally for
        // empty and malformed input before the valid address reaches password_resets.
        click(login, R.id.tv_forgotPassword);
        assertEquals(View.VISIBLE, login.findViewById(R.id.rl_Forgot).getVisibility());
        click(login, R.id.btn_Submit);
        assertEquals("The email field is required.", dialogMessage());
        latestDialog().dismiss();
        type(login, R.id.et_Email, "not-an-email");
        click(login, R.id.btn_Submit);
        assertEquals("The email must be a valid email address.", dialogMessage());
        latestDialog().dismiss();
        type(login, R.id.et_Email, "tan.weiming@example.com");
        click(login, R.id.btn_Submit);
        waitForDialog("Request has been sent.\nPlease check your email for recovery process.");
        assertEquals("tan.weiming@example.com", BackendServer.state().table("password_resets").getJSONObject(0).getString("email"));
    }

    @Test
    public void processLogoutEndsTheSessionOnTheServer() throws Exception {
        Activity login = logIn(launch(), RESIDENT_ID, RESIDENT_PASSWORD);
        waitForMain(login);
        // The token is saved before logout because app.TOKEN is blanked afterwards.
        String token = app.TOKEN;
        Activity main = follow(login);

        // processLogout finishes the home screen and starts an intent flagged DATA=LOGOUT. The
        // server session is only ended once that intent is launched, which the two waits then
        // observe.
        app.processLogout(null, main);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("LOGOUT", next.getStringExtra("DATA"));
        launch(next);
        waitUntil("server logout", () -> BackendServer.state().userForToken(token) == null);
        waitUntil("token cleared", () -> app.TOKEN.equals(""));
        assertEquals("", app.function.getData("CCP_LOGIN"));
    }

    @Test
    public void hiddenServerSwitchNeedsThePassword() throws Exception {
        Activity login = launch();
        // A long press on the version label asks for a password. A wrong one leaves CURRENT_LINK
        // empty; the right one opens a list of three server addresses.
        login.findViewById(R.id.tv_Version).performLongClick();
        MaterialDialog password = (MaterialDialog) latestDialog();
        password.getInputEditText().setText("wrong");
        password.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("", app.function.getData("CURRENT_LINK"));

        login.findViewById(R.id.tv_Version).performLongClick();
        password = (MaterialDialog) latestDialog();
        password.getInputEditText().setText("qaz123");
        password.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        MaterialDialog servers = (MaterialDialog) latestDialog();
        assertEquals(3, servers.getItems().size());
        assertTrue(servers.getTitleView().getText().toString().contains("Choose a uri to switch"));
    }

    private String getString(int id) {
        return app.getString(id);
    }

    /**
     * Reads cancelability from the Robolectric shadow, since the dialog exposes no getter for it.
     */
    private boolean isCancelable() {
        return shadowOf(latestDialog()).isCancelable();
    }
}
