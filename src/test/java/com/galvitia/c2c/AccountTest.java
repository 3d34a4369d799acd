/*
 * Drives the login, registration and customer service screens under Robolectric, typing into
 * fields, clicking views and reading the dialogs they show. Each test then checks both the screen
 * and the rows that BackendServer.state() stored. Requests run on real threads, so results are
 * awaited with waitForDialog or waitUntil instead of being read straight after a click. firstList
 * digs a dialog's option list out of its view tree.
 */
package com.galvitia.c2c;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvitia.c2c.Content.Register_Activity;
import com.galvitia.c2c.Customer.CustomerServiceActivity;
import com.galvitia.c2c.Dialog.ForgotPassword;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register an account, contact customer service, the forgot-password dialog. */
public class AccountTest extends AppTestBase {

    @Test
    public void registerThenLogInWithTheNewAccount() throws Exception {
        Activity login = launch();
        click(login, R.id.tv_register);
        Activity register = follow(login);
        assertTrue(register instanceof Register_Activity);

        // Submitting the empty form shows the first validation message. It is dismissed before
        // typing, so the next dialogMessage read reflects the next submit.
        click(register, R.id.btn_Register);
        assertEquals("Username cannot be empty.", dialogMessage());
        latestDialog().dismiss();
        type(register, R.id.et_username, "Nurul");
        type(register, R.id.et_email, "nurul@example.com");
        type(register, R.id.et_password, "secret99");
        // The confirmation differs from the password by one character, so the mismatch check fires
        // and the screen clears the confirmation field.
        type(register, R.id.et_currentPassword, "secret98");
        click(register, R.id.btn_Register);
        assertEquals("Password mismatch", dialogMessage());
        assertEquals("", ((TextView) register.findViewById(R.id.et_currentPassword)).getText().toString());
        latestDialog().dismiss();

        type(register, R.id.et_currentPassword, "secret99");
        click(register, R.id.btn_Register);
        waitForDialog("Account registered successfully. An email will be send to you for account activation.");
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the positive button's handler finish the register screen.
        idle();
        assertTrue(register.isFinishing());
        assertNotNull(BackendServer.state().findUserByEmail("nurul@example.com"));

        // The login screen is still alive beneath the finished register screen, so the new account
        // logs in there with its email.
        type(login, R.id.et_username_sw, "nurul@example.com");
        type(login, R.id.et_password_sw, "secret99");
        click(login, R.id.btn_Login_sw);
        // Login counts as done only once the app keeps "982" under CCP_LOGIN; the account's name
        // is then read from the application.
        waitUntil("login", () -> "982".equals(app.function.getData("CCP_LOGIN")));
        assertEquals("Nurul", app.NAME);
    }

    @Test
    public void contactCustomerServiceChecksFieldsAndSubmits() throws Exception {
        Activity login = launch();
        click(login, R.id.tv_ContactCustomer);
        Activity contact = follow(login);
        assertTrue(contact instanceof CustomerServiceActivity);

        // Validation runs field by field: the name first, then the contact, each shown in its own
        // dialog.
        click(contact, R.id.btn_Submit);
        assertEquals("The name field is required.", dialogMessage());
        latestDialog().dismiss();
        type(contact, R.id.et_Name, "Tan Wei Ming");
        click(contact, R.id.btn_Submit);
        assertEquals("The contact no./ email address field is required.", dialogMessage());
        latestDialog().dismiss();

        // The message is filled here, but the id-number test below submits without one, so a
        // message is not required.
        type(contact, R.id.et_ContactEmail, "012-3456789");
        type(contact, R.id.et_Message, "Cannot log in");
        click(contact, R.id.btn_Submit);
        waitForDialog("Thank you for your submission.");
        // BackendServer.reset runs before each test, so row 0 is the submission just sent.
        JSONObject stored = BackendServer.state().table("contact_submissions").getJSONObject(0);
        assertEquals("Tan Wei Ming", stored.getString("name"));
        assertEquals("012-3456789", stored.getString("contact_no"));
        assertEquals("Cannot log in", stored.getString("message"));
    }

    @Test
    public void customerServiceFromFailedIdLoginSendsTheIdNo() throws Exception {
        // Opening the screen with an id_no extra, as after a failed id login, is expected to store
        // that id as the submission's username.
        Intent intent = new Intent(app, CustomerServiceActivity.class).putExtra("id_no", RESIDENT_ID);
        Activity contact = launch(intent);
        type(contact, R.id.et_Name, "Tan");
        type(contact, R.id.et_ContactEmail, "tan@example.com");
        click(contact, R.id.btn_Submit);
        waitForDialog("Thank you for your submission.");
        assertEquals(RESIDENT_ID, BackendServer.state().table("contact_submissions").getJSONObject(0).getString("username"));
    }

    @Test
    public void forgotPasswordDialogAsksForTheEmail() throws Exception {
        Activity login = launch();
        // The dialog is built directly over the login activity instead of being reached through a
        // click.
        ForgotPassword dialog = new ForgotPassword(login, app);
        dialog.show();
        // Confirming with the email empty sets an error on the field instead of sending a request;
        // cancelling then closes the dialog.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertEquals("Please enter email.", ((TextView) dialog.findViewById(R.id.et_forgotEmail)).getError().toString());
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPhotoFromACameraThatAnswersWithAnIntentIsAttachedAndSent() throws Exception {
        // The capture handler must be registered before the screen starts, or the take-photo
        // choice has no activity to start.
        installCamera();
        Activity login = launch();
        click(login, R.id.tv_ContactCustomer);
        Activity contact = follow(login);
        click(contact, R.id.ll_UploadFile);
        // Clicking through performItemClick with a null view is enough to reach the list's item
        // listener.
        firstList(latestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0); // Take new photo
        idle();
        ShadowActivity.IntentForResult shot = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera app writes the file the screen named and, as many do, answers with an Intent.
        Files.copy(Paths.get("stubs/backend/files/images/layout.png"),
                Paths.get(app.function.getData("TMP_FILEPATH"), app.function.getData("TMP_NAME")), StandardCopyOption.REPLACE_EXISTING);
        // The reply carries an empty Intent, so the screen has to find the photo through the
        // TMP_FILEPATH and TMP_NAME it saved, not through the reply's data.
        shadowOf(contact).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        idle();
        // The attachment label shows the saved file's name, which proves the screen picked up the
        // photo.
        assertEquals(app.function.getData("TMP_NAME"), ((TextView) contact.findViewById(R.id.tv_AttachmentName)).getText().toString());

        type(contact, R.id.et_Name, "Tan Wei Ming");
        type(contact, R.id.et_ContactEmail, "012-3456789");
        click(contact, R.id.btn_Submit);
        waitForDialog("Thank you for your submission.");
        // A non-null attachment column shows that the photo travelled with the submission.
        assertFalse(BackendServer.state().table("contact_submissions").getJSONObject(0).isNull("attachment"));
    }

    /**
     * Depth-first search returning the first ListView found in the tree, or null when there is
     * none; for a view that is not a group, the loop runs zero times.
     */
    private static ListView firstList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = firstList(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
