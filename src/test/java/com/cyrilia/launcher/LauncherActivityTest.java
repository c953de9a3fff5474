/*
 * Robolectric tests of LauncherActivity acting as the home screen, using Screen's view and
 * package-manager helpers. boot builds the activity from the home intent and runs it to resumed.
 * advance moves the paused main looper's clock forward and runs whatever was posted within that
 * span, which is how the delayed auto-launch and the return-timing windows are reached. Each test
 * reads the status line, the visible buttons and what was started; nextStarted consumes each start
 * it returns, so a later null means nothing new was started. bounce repeats launch-and-return
 * cycles to build up quick returns.
 */
package com.cyrilia.launcher;

import static com.cyrilia.launcher.Screen.button;
import static com.cyrilia.launcher.Screen.homeIntent;
import static com.cyrilia.launcher.Screen.installMainApp;
import static com.cyrilia.launcher.Screen.nextStarted;
import static com.cyrilia.launcher.Screen.shown;
import static com.cyrilia.launcher.Screen.status;
import static com.cyrilia.launcher.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    private static ActivityController<LauncherActivity> boot() {
        // setup() runs create, start, post-create, resume and visible, so the views are laid out
        // when get() returns.
        return Robolectric.buildActivity(LauncherActivity.class, homeIntent()).setup();
    }

    private static void advance(int millis) {
        // idleFor runs only tasks due within the given span; 300 ms is enough for the auto-launch
        // delay these tests rely on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startScreenOffersInstallWhenMainAppIsMissing() {
        LauncherActivity activity = boot().get();

        assertEquals(text(R.string.status_missing), status(activity));
        assertTrue(shown(button(activity, R.string.button_install_main)));
        assertTrue(shown(button(activity, R.string.button_set_launcher)));
        assertFalse(shown(button(activity, R.string.button_open_main)));
        // The icon is found by position, as the first child of the set-launcher button's
        // grandparent, so any change to that nesting breaks this cast.
        ImageView icon = (ImageView) ((android.view.ViewGroup) button(activity, R.string.button_set_launcher)
                .getParent().getParent()).getChildAt(0);
        assertNotNull(icon.getDrawable());
    }

    @Test
    public void anotherDefaultHomeGetsSetupPromptAndNoAutoLaunch() throws Exception {
        installMainApp();
        // A second default home with filter priority 1 is registered; with it present the activity
        // must ask for launcher setup and start nothing, even after the 300 ms delay.
        ComponentName otherHome = new ComponentName("com.other.home", "com.other.home.Home");
        shadowOf(Screen.app().getPackageManager()).addActivityIfNotPresent(otherHome);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.setPriority(1);
        shadowOf(Screen.app().getPackageManager()).addIntentFilterForActivity(otherHome, filter);

        LauncherActivity activity = boot().get();
        advance(300);

        assertEquals(text(R.string.status_setup_launcher), status(activity));
        assertTrue(shown(button(activity, R.string.button_open_main)));
        assertNull(nextStarted());
    }

    @Test
    public void autoLaunchStartsMainAppAfterShortDelay() throws Exception {
        installMainApp();
        LauncherActivity activity = boot().get();

        // The status says starting at once, but the launch waits until 300 ms of looper time have
        // passed.
        assertEquals(text(R.string.status_starting), status(activity));
        assertNull(nextStarted());
        advance(300);
        assertEquals(Screen.MAIN_PACKAGE, nextStarted().getComponent().getPackageName());
    }

    /**
     * Launches, then comes back home after returnAfterMillis, as many times as asked. With crash,
     * the main app dies: Android brings home back with no new intent, and the home press that
     * starts the next launch comes 20 s later.
     */
    private static void bounce(ActivityController<LauncherActivity> home, int times, int returnAfterMillis, boolean crash) {
        for (int i = 0; i < times; i++) {
            // This lets the pending auto-launch fire; reading nextStarted consumes that start, so
            // each cycle checks only its own launch.
            advance(300);
            assertEquals(Screen.MAIN_PACKAGE, nextStarted().getComponent().getPackageName());
            advance(returnAfterMillis);
            if (crash) {
                // Home comes forward through lifecycle calls alone and 20 s pass before the home
                // press, so the failure must be counted at the resume, not at the later new
                // intent.
                home.pause().stop().restart().start().resume();
                advance(20_000);
            }
            // The home press that schedules the next auto-launch.
            home.newIntent(homeIntent());
        }
    }

    @Test
    public void thirdQuickReturnSuppressesAutoLaunch() throws Exception {
        installMainApp();
        ActivityController<LauncherActivity> home = boot();

        // Three returns, each 5 s after its launch, count as three quick failures.
        bounce(home, 3, 5_000, false);

        LauncherActivity activity = home.get();
        assertEquals(text(R.string.status_suppressed), status(activity));
        assertTrue(shown(button(activity, R.string.button_open_main)));
        advance(1_000);
        assertNull(nextStarted());
        // While suppressed, back does not finish the home activity; in
        // returnAfterFailureWindowCountsNoFailure it does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void crashRightAfterLaunchCountsWhenHomeIsOnlyResumed() throws Exception {
        installMainApp();
        ActivityController<LauncherActivity> home = boot();

        bounce(home, 3, 1_000, true);

        assertEquals(text(R.string.status_suppressed), status(home.get()));
    }

    @Test
    public void returnAfterFailureWindowCountsNoFailure() throws Exception {
        installMainApp();
        ActivityController<LauncherActivity> home = boot();

        // The 9 s return falls outside the failure window and the two 5 s returns fall inside it,
        // so fewer quick returns count than the three that suppress.
        bounce(home, 1, 9_000, false);
        bounce(home, 2, 5_000, false);

        assertEquals(text(R.string.status_starting), status(home.get()));
        advance(300);
        assertNotNull(nextStarted());
        home.get().onBackPressed();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void openMainButtonClearsSuppressionAndLaunches() throws Exception {
        installMainApp();
        ActivityController<LauncherActivity> home = boot();
        bounce(home, 3, 1_000, false);

        // From the suppressed state the click launches at once, with no delay to wait for, and
        // sets the status to ready.
        button(home.get(), R.string.button_open_main).performClick();

        assertEquals(Screen.MAIN_PACKAGE, nextStarted().getComponent().getPackageName());
        assertEquals(text(R.string.status_ready), status(home.get()));
        // With the app removed, the same button starts nothing and the status goes back to
        // missing.
        Screen.removeMainApp();
        button(home.get(), R.string.button_open_main).performClick();
        assertEquals(text(R.string.status_missing), status(home.get()));
        assertNull(nextStarted());
    }

    @Test
    public void setLauncherButtonOpensLauncherSettings() {
        LauncherActivity activity = boot().get();

        button(activity, R.string.button_set_launcher).performClick();

        assertEquals(LauncherSettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
