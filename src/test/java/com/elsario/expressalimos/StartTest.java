/*
 * Robolectric tests of the start-up screen: with nothing stored, the login fragment shows along
 * with a dialog holding an accept button; with a stored login, the map fragment shows and stays
 * visible after recreation.
 */
package com.elsario.expressalimos;

import com.elsario.expressalimos.fragments.LoginFragment;
import com.elsario.expressalimos.fragments.MapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    @Test
    public void nothingStoredShowsTheLoginScreenWithTheLicence() {
        launch();
        assertTrue(activity.currentFragment instanceof LoginFragment);
        assertTrue(activity.currentFragment.isVisible());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btAccept));
    }

    @Test
    public void storedLoginShowsTheMapScreen() {
        storeLogin("306900000001", "1234");
        launch();
        assertTrue(activity.currentFragment instanceof MapFragment);
        assertTrue(activity.currentFragment.isVisible());
        // recreate() replaces the activity, so the check goes through controller.get() instead of
        // the old activity field.
        controller.recreate();
        assertTrue(controller.get().currentFragment.isVisible());
    }
}
