/*
 * Checks that the splash screen hands over to MainActivity, which has three pages, and that
 * without a login both the parcels tab and the user tab send the user to registration.
 */
package com.garsatro.kusan.shankupersonal;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;

public class LaunchTest extends ScreenTestBase {

    @Test
    public void splashOpensMainWithThreeTabsAndParcelsAsksForLogin() throws Exception {
        LaunchActivity launch = start(LaunchActivity.class);
        // A one-element array lets the lambda store the class name it found.
        final Object[] next = new Object[1];
        // getNextStartedActivity consumes the intent, so the value is kept here rather than read a
        // second time.
        waitFor(() -> (next[0] = nextStarted(launch)) != null);
        assertEquals(MainActivity.class.getName(), next[0]);

        // Started from a fresh intent, not from the one the splash screen sent.
        MainActivity main = start(MainActivity.class);
        assertEquals(3, ((ViewPager) main.findViewById(R.id.main_viewpager)).getAdapter().getCount());
        tap(main, R.id.main_msg_tab_ll);
        assertEquals("com.garsatro.kusan.shankupersonal.login.RegisteActivity", nextStarted(main));
        tap(main, R.id.main_user_tab_ll);
        assertEquals("com.garsatro.kusan.shankupersonal.login.RegisteActivity", nextStarted(main));
    }
}
