/*
 * Each test drives one of the login screen's requests against BackendStandIn's user map. It then
 * checks the result: either a saved login followed by the map screen, or a CustomAlert message.
 * Users are registered before launch when a test needs the server to know them.
 */
package com.elsario.expressalimos;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elsario.expressalimos.fragments.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LoginRequestsTest extends AppTest {

    /**
     * The typed digits 6901234567 with the screen's default prefix 30 in front. This full form is
     * what the app saves and what the backend's users are keyed by.
     */
    private static final String NUMBER = "306901234567";

    /**
     * et_alert is the name field on this screen.
     */
    private void type(String name, String number, String email) {
        ((EditText) view(R.id.et_alert)).setText(name);
        ((EditText) view(R.id.editText2)).setText(number);
        ((EditText) view(R.id.editText3)).setText(email);
    }

    /** Signs up and waits for the pin dialog. */
    private Dialog signUp(String number) throws InterruptedException {
        launch();
        type("Maria Papadopoulou", number, "maria@example.com");
        view(R.id.btAccept).performClick();
        // The pin dialog is the CustomAlert whose input field is showing. The latest dialog can
        // still be the licence, which has no etAlert, so the lookup is checked for null first.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etAlert) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.etAlert).isShown());
        return ShadowDialog.getLatestDialog();
    }

    private static void typePin(Dialog pinDialog, String pin) {
        ((EditText) pinDialog.findViewById(R.id.etAlert)).setText(pin);
        // btLeft submits the typed pin.
        pinDialog.findViewById(R.id.btLeft).performClick();
    }

    private void waitForMapWithLogin(String pin) throws InterruptedException {
        waitFor(() -> activity.currentFragment instanceof MapFragment);
        assertEquals(NUMBER, activity.dataStorage.getData("number"));
        assertEquals(pin, activity.dataStorage.getData("userpin"));
    }

    @Test
    public void signUpWithTheSmsPinSavesTheLoginAndShowsTheMap() throws Exception {
        Dialog pinDialog = signUp("6901234567");
        // The backend created this user during sign-up, so its pin is read back here to type the
        // one the user would receive.
        typePin(pinDialog, BackendStandIn.users.get(NUMBER).pin);
        waitForMapWithLogin(BackendStandIn.users.get(NUMBER).pin);
    }

    @Test
    public void signUpWithAWrongPinShowsItsMessage() throws Exception {
        // 99999 differs from the pin the backend generated.
        typePin(signUp("6901234567"), "99999");
        waitForAlert(R.string.signup2_wrong_pin);
    }

    @Test
    public void signUpRepliesShowTheirMessages() throws Exception {
        // Three attempts against one registered user, each with its own message: the same number
        // and email, then a different email for that number, then a number written with a dash.
        registeredUser(NUMBER, "maria@example.com", "1234");
        launch();
        type("Maria Papadopoulou", "6901234567", "maria@example.com");
        view(R.id.btAccept).performClick();
        waitForAlert(R.string.signup_already_registered);

        ((EditText) view(R.id.editText3)).setText("other@example.com");
        view(R.id.btAccept).performClick();
        waitForAlert(R.string.signup_used_cell);

        ((EditText) view(R.id.editText2)).setText("690-1234567");
        view(R.id.btAccept).performClick();
        waitForAlert(R.string.signup_invalid_data);
    }

    @Test
    public void signInSavesTheServersPinAndShowsTheMap() throws Exception {
        registeredUser(NUMBER, "maria@example.com", "4321");
        launch();
        // The name stays empty because sign-in needs only the number and the email.
        type("", "6901234567", "maria@example.com");
        view(R.id.btEisodos).performClick();
        // The saved pin is the one the server holds, 4321; no pin is typed on this path.
        waitForMapWithLogin("4321");
    }

    @Test
    public void forgottenEmailOfARegisteredNumberRelabelsTheLink() throws Exception {
        registeredUser(NUMBER, "maria@example.com", "4321");
        launch();
        ((EditText) view(R.id.editText2)).setText("6901234567");
        TextView link = view(R.id.forgotEmail);
        link.performClick();
        waitFor(() -> activity.getString(R.string.send_sms).equals(link.getText().toString()));
        // The link is also disabled, so it cannot be used again from this state.
        assertFalse(link.isEnabled());
    }

    @Test
    public void anUnknownUserGetsTheSignInAndForgottenEmailMessages() throws Exception {
        // No user is registered, so both requests get their rejection messages.
        launch();
        type("", "6901234567", "maria@example.com");
        view(R.id.btEisodos).performClick();
        waitForAlert(R.string.signin_wrong_data);
        view(R.id.forgotEmail).performClick();
        waitForAlert(R.string.forgot_email_wrong_number);
    }
}
