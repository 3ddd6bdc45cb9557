/*
 * Brings the Harness up, launches the intro screen and prints the text it shows. down runs in
 * finally, so everything the Harness started is stopped even when starting the screen fails.
 */
package com.teltatra.incheonjavataxi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: both stand-ins up, the app started at its launcher activity
 * (ActivityIntro) under Robolectric, and what its screen shows printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Harness h = new Harness().up();
        try {
            System.out.println("----- screen -----");
            System.out.print(Harness.screenText(h.startIntro()));
            System.out.println("------------------");
        } finally {
            h.down();
        }
    }
}
