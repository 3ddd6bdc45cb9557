/*
 * Checks under Robolectric that starting ActivityIntro ends with a resumed FragmentLogin in
 * R.id.container, with a Harness brought up before the test and taken down after it.
 */
package com.teltatra.incheonjavataxi;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.teltatra.incheonjavataxi.fra.FragmentLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private final Harness h = new Harness();

    @Before
    public void setUp() throws Exception {
        h.up();
    }

    @After
    public void tearDown() {
        h.down();
    }

    @Test
    public void introLeadsToLoginScreen() {
        ActivityIntro intro = Robolectric.buildActivity(ActivityIntro.class).setup().get();
        // The login screen may arrive after setup returns, so the check is polled for up to 5000
        // ms; isResumed also rejects a fragment that is only added.
        assertTrue(Harness.waitFor(() -> {
            Fragment f = intro.getSupportFragmentManager().findFragmentById(R.id.container);
            return f instanceof FragmentLogin && f.isResumed();
        }, 5000));
    }
}
