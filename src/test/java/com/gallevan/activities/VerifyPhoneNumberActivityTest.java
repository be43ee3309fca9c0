/*
 * Exercises VerifyPhoneNumberActivity against the test backend: the number is sent, a code step
 * appears, the code is checked, and a dialog reports the outcome. One test reaches the screen
 * through ProfileActivity's edit-phone actions and enters the real code read from the
 * VerificationCodes records. It then checks that the new number lands on both the profile and the
 * stored username. The other tests open the screen directly with openForUser and check refusals
 * and failures. sendCode and checkCode must run in that order, since the code field only matters
 * once the code step is visible.
 */
package com.gallevan.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallevan.R;
import com.gallevan.testutil.AppTestCase;
import com.gallevan.testutil.Backend;
import com.gallevan.testutil.Dialogs;
import com.gallevan.testutil.Wait;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone verified by its SMS code and changed, from the profile. */
public class VerifyPhoneNumberActivityTest extends AppTestCase {

    private ParseUser user;
    /**
     * Yields a ten-digit number starting with 56. nextInt(89999999) gives 0 to 89999998, so the
     * suffix runs from 10000000 to 99999998; for example, 0 gives 5610000000.
     */
    private final String newPhone = "56" + (10000000 + new Random().nextInt(89999999));

    @Before
    public void setUp() throws Exception {
        // JUnit creates a new instance per test, so each test has its own user and its own
        // newPhone.
        user = Backend.newUser("Persona");
    }

    /** Types the number and asks for the code; waits for the code step. */
    private static void sendCode(VerifyPhoneNumberActivity verify, String phone) {
        ((EditText) verify.findViewById(R.id.editTextPhone)).setText(phone);
        verify.findViewById(R.id.verifyNumberButton).performClick();
        Wait.until("the code step", () -> verify.findViewById(R.id.lineaInfoVerifyCode).getVisibility() == View.VISIBLE);
    }

    /** The screen opened with the user's number and id. */
    private VerifyPhoneNumberActivity openForUser() {
        // The user's current username is passed as phoneNumber and the object id as userId.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyPhoneNumberActivity.class)
                .putExtra("phoneNumber", user.getUsername()).putExtra("userId", user.getObjectId());
        return Robolectric.buildActivity(VerifyPhoneNumberActivity.class, intent).setup().get();
    }

    /**
     * Types the code and presses verify without waiting; callers wait for the resulting dialog
     * themselves.
     */
    private static void checkCode(VerifyPhoneNumberActivity verify, String code) {
        ((EditText) verify.findViewById(R.id.editTextCode)).setText(code);
        verify.findViewById(R.id.verifyCodeButton).performClick();
    }

    @Test
    public void theVerifiedNewPhoneShowsOnTheProfile() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", user.getObjectId());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        TextView phone = (TextView) profile.findViewById(R.id.textViewPhone);
        Wait.until("the user's phone", () -> phone.getText().toString().equals(user.getUsername()));
        // Two clicks are needed: editPhoneActionTextView first, then textViewEditPhone, which
        // starts the verify screen.
        profile.findViewById(R.id.editPhoneActionTextView).performClick();
        profile.findViewById(R.id.textViewEditPhone).performClick();
        Intent verifyIntent = shadowOf(profile).getNextStartedActivity();
        VerifyPhoneNumberActivity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class, verifyIntent).setup().get();

        sendCode(verify, newPhone);
        // The code the backend stored for newPhone is read back so the test can enter it without
        // receiving an SMS.
        String code = Backend.find("VerificationCodes", new JSONObject().put("phone", newPhone)).getJSONObject(0).getString("code");
        checkCode(verify, code);
        Wait.until("the verified message", () -> Dialogs.text(R.id.textViewMessage).equals(verify.getString(R.string.verifyphone_phone_verified_correctly)));
        Dialogs.click(R.id.btnPositiveAction);
        assertTrue(verify.isFinishing());
        // Passing the verify screen's result back is what updates textViewPhone. The stored
        // username is also checked, so the change is proven on the backend and not just on screen.
        shadowOf(profile).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());

        assertEquals(newPhone, phone.getText().toString());
        assertEquals(newPhone, Backend.find("_User", new JSONObject().put("objectId", user.getObjectId()))
                .getJSONObject(0).getString("username"));
    }

    @Test
    public void aShortNumberAndAWrongCodeAreRefusedOnTheScreen() throws Exception {
        VerifyPhoneNumberActivity verify = openForUser();
        ((EditText) verify.findViewById(R.id.editTextPhone)).setText("55123");
        verify.findViewById(R.id.verifyNumberButton).performClick();
        // The dialog is read straight after the click with no wait, so this refusal must be
        // decided on the screen before any backend round trip.
        assertEquals(verify.getString(R.string.verifyphone_phone_number_to_short), Dialogs.text(R.id.textViewMessage));
        Dialogs.click(R.id.btnPositiveAction);
        // Dismissing the message leaves the screen open for another try.
        assertFalse(verify.isFinishing());

        sendCode(verify, newPhone);
        // A fixed code that is expected not to match the one issued for newPhone.
        checkCode(verify, "0000");
        Wait.until("the wrong-code message", () -> Dialogs.text(R.id.textViewMessage).equals(verify.getString(R.string.verifyphone_code_not_match)));
        Dialogs.click(R.id.btnPositiveAction);
        assertFalse(verify.isFinishing());
    }

    @Test
    public void aRefusedNumberAndAFailedCheckEndTheSpinnerWithAMessage() throws Exception {
        VerifyPhoneNumberActivity verify = openForUser();
        ((EditText) verify.findViewById(R.id.editTextPhone)).setText("55123abcde");
        verify.findViewById(R.id.verifyNumberButton).performClick();
        // Unlike the short number, this refusal comes after an asynchronous round trip, hence the
        // wait.
        Wait.until("the refused-number message", () -> Dialogs.text(R.id.textViewMessage).equals(verify.getString(R.string.verifyphone_an_error_not_valid_phone_number)));
        // Any ProgressDialog still showing once the message is up fails the test, so the spinner
        // must be dismissed with the error.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog && shown.isShowing()) fail("the spinner stays over the message");
        }
        Dialogs.click(R.id.btnPositiveAction);

        sendCode(verify, newPhone);
        // The session ends elsewhere: the check fails with a plain-text error.
        String session = Backend.find("_Session", new JSONObject().put("sessionToken", user.getSessionToken())).getJSONObject(0).getString("objectId");
        Backend.request("DELETE", "/sessions/" + session, null);
        checkCode(verify, "0000");
        // The failed check must map to verifyphone_an_error_has_occurred, not to the code-mismatch
        // message.
        Wait.until("the failed-check message", () -> Dialogs.text(R.id.textViewMessage).equals(verify.getString(R.string.verifyphone_an_error_has_occurred)));
    }
}
