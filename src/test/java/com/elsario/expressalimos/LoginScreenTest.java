/*
 * Tests of the login screen on its own: which controls the field contents enable, the country
 * picker, the help image, and the licence dialog shown at launch. Only the end of the country test
 * sends a request to the backend.
 */
package com.elsario.expressalimos;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginScreenTest extends AppTest {

    /**
     * The buttons count as on when enabled, and the forgot-email link when visible.
     */
    private void assertButtons(boolean signUp, boolean signIn, boolean forgotEmail) {
        assertEquals(signUp, view(R.id.btAccept).isEnabled());
        assertEquals(signIn, view(R.id.btEisodos).isEnabled());
        assertEquals(forgotEmail, view(R.id.forgotEmail).getVisibility() == View.VISIBLE);
    }

    @Test
    public void fieldRulesEnableTheButtonsAndTheForgotEmailLink() {
        launch();
        EditText name = view(R.id.et_alert), number = view(R.id.editText2), mail = view(R.id.editText3);
        assertButtons(false, false, false);
        name.setText("Maria Papadopoulou");
        assertButtons(false, false, false);
        // With a leading plus sign, all three stay off.
        number.setText("+306901234567");
        assertButtons(false, false, false);
        // Bare digits turn on only the forgot-email link.
        number.setText("6901234567");
        assertButtons(false, false, true);
        mail.setText("maria@example");
        assertButtons(false, false, true);
        mail.setText("maria@example.com");
        assertButtons(true, true, true);
        // The sign-up text colour follows its state: 0xffffffff when enabled here, 0xffc2c2c2 once
        // disabled below.
        assertEquals(0xffffffff, ((Button) view(R.id.btAccept)).getCurrentTextColor());
        // Clearing the name turns off only sign-up; sign-in needs just the number and the email.
        name.setText("");
        assertButtons(false, true, true);
        assertEquals(0xffc2c2c2, ((Button) view(R.id.btAccept)).getCurrentTextColor());
        // This number, with a space and fewer digits, fails the number rule and turns all three
        // off again.
        number.setText("69 0123");
        assertButtons(false, false, false);
    }

    @Test
    public void aPickedCountryGivesItsFlagAndCodeToTheNextRequest() throws Exception {
        // Registered under 357 followed by the typed digits, so sign-in can only succeed if the
        // picked prefix is sent.
        registeredUser("3576901234567", "maria@example.com", "4321");
        launch();
        view(R.id.btCountries).performClick();
        // Item 1 of the country list; the next two assertions show it is the entry with code 357
        // and flag_cy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("+357", ((TextView) view(R.id.tvPrefix)).getText().toString());
        assertEquals(R.drawable.flag_cy, shadowOf(((ImageButton) view(R.id.btCountries)).getDrawable()).getCreatedFromResId());

        ((EditText) view(R.id.editText2)).setText("6901234567");
        ((EditText) view(R.id.editText3)).setText("maria@example.com");
        view(R.id.btEisodos).performClick();
        // The saved number carries the picked prefix instead of the default one.
        waitFor(() -> "3576901234567".equals(activity.dataStorage.getData("number")));
    }

    @Test
    public void helpShowsTheLanguagesImageUntilTouched() {
        launch();
        ImageView help = view(R.id.ivHelp);
        view(R.id.btHelp).performClick();
        assertEquals(View.VISIBLE, help.getVisibility());
        // The English image, matching the language of the test environment's default locale.
        assertEquals(R.drawable.help_en, shadowOf(help.getDrawable()).getCreatedFromResId());
        // A single ACTION_DOWN at (1,1) is enough to hide the image.
        help.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void acceptClosesTheLicence() {
        launch();
        // Right after launch the licence is the latest dialog.
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        licence.findViewById(R.id.btAccept).performClick();
        assertFalse(licence.isShowing());
    }
}
