/*
 * Subclasses set up backend users and stored login data, then call launch. They drive views
 * through view and wait on asynchronous replies with waitFor. BackendStandIn starts once per test
 * class, and its user map is cleared before each test, so no user carries over from one test to
 * the next.
 */
package com.elsario.expressalimos;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs MainActivity under Robolectric beside the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        BackendStandIn.start();
    }

    @Before
    public void forgetUsers() {
        BackendStandIn.users.clear();
    }

    /**
     * Keyed by number, so registering a number a second time replaces the earlier user.
     */
    protected static BackendStandIn.User registeredUser(String number, String email, String pin) {
        BackendStandIn.User user = new BackendStandIn.User();
        user.email = email;
        user.pin = pin;
        user.registered = true;
        BackendStandIn.users.put(number, user);
        return user;
    }

    protected static void storeLogin(String number, String userpin) {
        // Writes to the same "data" preferences MainActivity reads in onCreate, so it must run
        // before launch to make the app start on the map.
        DataStorage dataStorage = new DataStorage(RuntimeEnvironment.getApplication());
        dataStorage.saveData("number", number);
        dataStorage.saveData("userpin", userpin);
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs pending main-thread work, such as the committed fragment transaction, so that
        // currentFragment's view exists when tests look it up.
        shadowOf(getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        // Searches only the shown fragment's view; views inside dialogs are found through
        // ShadowDialog instead.
        return activity.currentFragment.getView().findViewById(id);
    }

    /** Idles the main looper until the condition holds, while replies come from the server. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s, before the assertion fails. The sleep gives the
        // AsyncTask's worker thread time to finish, and idle then delivers its onPostExecute.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The message of the latest CustomAlert, or null. */
    protected static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog without tvAlert, such as the licence, also gives null.
        TextView tvAlert = dialog == null ? null : dialog.findViewById(R.id.tvAlert);
        return tvAlert == null ? null : tvAlert.getText().toString();
    }

    protected void waitForAlert(int message) throws InterruptedException {
        String expected = activity.getString(message);
        waitFor(() -> expected.equals(alertText()));
    }
}
