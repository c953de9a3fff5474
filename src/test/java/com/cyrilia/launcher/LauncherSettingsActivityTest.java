/*
 * Robolectric tests of LauncherSettingsActivity. open builds a fresh activity and runs it to
 * resumed each time it is called, so a test that changes the installed apps opens the screen again
 * before reading it. Each test clicks one button found by its label, then checks the intent
 * consumed from nextStarted and, where the screen reports the outcome by toast rather than status
 * line, the latest toast text.
 */
package com.cyrilia.launcher;

import static com.cyrilia.launcher.Screen.button;
import static com.cyrilia.launcher.Screen.installMainApp;
import static com.cyrilia.launcher.Screen.nextStarted;
import static com.cyrilia.launcher.Screen.shown;
import static com.cyrilia.launcher.Screen.status;
import static com.cyrilia.launcher.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherSettingsActivityTest {

    private static LauncherSettingsActivity open() {
        return Robolectric.buildActivity(LauncherSettingsActivity.class).setup().get();
    }

    @Test
    public void showsStateLinesAndOpenMainOnlyWhenInstalled() throws Exception {
        LauncherSettingsActivity activity = open();
        // The status view holds three lines: the status string and two fixed lines. Only the
        // second of these differs between the missing and installed cases, while the third stays
        // the same.
        assertEquals(text(R.string.status_missing) + "\n节目单APP：未安装\n当前默认桌面：节目单启动器", status(activity));
        assertFalse(shown(button(activity, R.string.button_open_main)));

        installMainApp();
        // A new activity is built so that the screen is laid out with the app present; the first
        // one is not re-read.
        activity = open();
        assertEquals(text(R.string.status_ready) + "\n节目单APP：已安装\n当前默认桌面：节目单启动器", status(activity));
        assertTrue(shown(button(activity, R.string.button_open_main)));
    }

    @Test
    public void setLauncherButtonOpensHomeSettings() {
        button(open(), R.string.button_set_launcher).performClick();

        // Settings.ACTION_HOME_SETTINGS is the system screen for choosing the default home.
        assertEquals(Settings.ACTION_HOME_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void setLauncherButtonFallsBackToSystemHomeWithoutSettings() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing registered resolves, so the home-settings start fails and the button must
        // take its fallback.
        shadowOf(Screen.app()).checkActivities(true);

        button(open(), R.string.button_set_launcher).performClick();

        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        // The fallback is signalled by toast, not by the status line.
        assertEquals(text(R.string.status_no_launcher_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openSystemHomeButtonStartsHome() {
        button(open(), R.string.button_open_system_home).performClick();

        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(text(R.string.status_system_home_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openMainButtonLaunchesMainAppOrSaysItIsMissing() throws Exception {
        installMainApp();
        LauncherSettingsActivity activity = open();

        button(activity, R.string.button_open_main).performClick();
        assertEquals(Screen.MAIN_PACKAGE, nextStarted().getComponent().getPackageName());

        // The same activity instance is reused, so the click looks up the app at click time and
        // finds it gone.
        Screen.removeMainApp();
        button(activity, R.string.button_open_main).performClick();
        assertNull(nextStarted());
        // Here the missing app is reported by toast, whereas LauncherActivity shows it in its
        // status line.
        assertEquals(text(R.string.status_missing), ShadowToast.getTextOfLatestToast());
    }
}
