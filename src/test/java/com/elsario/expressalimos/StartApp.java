package com.elsario.expressalimos;

import org.junit.Test;

/**
 * The app's start: the backend stand-in, then MainActivity under Robolectric; prints the screen
 * that shows. A number and userpin given as -Dnumber=... -Duserpin=... are stored first.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        String number = System.getProperty("number"), userpin = System.getProperty("userpin");
        if (number != null && userpin != null) storeLogin(number, userpin);
        launch();
        System.out.println("Screen: " + activity.currentFragment.getClass().getSimpleName());
    }
}
