/*
 * Runs the app as a start command. With start.email set, it first signs that user in using
 * start.password. It then launches the home screen, follows the first screen that starts if there
 * is one, and prints that screen's class name and the text it shows.
 */
package com.alvirio.android;

import android.app.Activity;
import android.content.Intent;

import com.alvirio.android.app.VingHomeActivity;

import org.junit.Test;

/**
 * The start command (see README): with the backend stand-in running and ApiWorker pointed at it,
 * launches the launcher activity, follows the screens the app opens and prints where it lands.
 * -Dstart.email and -Dstart.password sign a seeded user in first.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        if (System.getProperty("start.email") != null) {
            signIn(System.getProperty("start.email"), System.getProperty("start.password"));
        }
        Activity screen = launch(VingHomeActivity.class);
        Intent next = nextStarted();
        // When nextStarted() gives null, the home screen itself is printed.
        if (next != null) {
            screen = follow(next);
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        System.out.print(shownText(screen.getWindow().getDecorView()));
    }
}
