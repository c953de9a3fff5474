/*
 * Helpers shared by the activity tests. The application and its strings come from Robolectric's
 * RuntimeEnvironment, and the main app is added to or removed from Robolectric's package manager.
 * View lookups walk the window's decor view depth-first, collecting every TextView (buttons
 * included). A button is then matched by its exact label, and the status line by its position just
 * before a nested layout. Lookups return null instead of throwing, and shown treats null as not
 * shown, so an absent button reads as hidden.
 */
package com.cyrilia.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the tests read off a screen, and the other apps they set up in the package manager. */
final class Screen {
    static final String MAIN_PACKAGE = "com.cyrilia.tv";
    /**
     * The same component is used to install and to remove the main app, so removal undoes exactly
     * what installMainApp added.
     */
    private static final ComponentName MAIN_ACTIVITY = new ComponentName(MAIN_PACKAGE, MAIN_PACKAGE + ".MainActivity");

    private Screen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(int resId) {
        return app().getString(resId);
    }

    /** The intent Android sends to the home activity on boot or on a home press. */
    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** Installs com.cyrilia.tv with a MAIN/LAUNCHER activity, so it has a launch intent. */
    static void installMainApp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_PACKAGE;
        // Installing the package alone gives it no activities; the next lines add one and give it
        // the MAIN/LAUNCHER filter.
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(MAIN_ACTIVITY);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(MAIN_ACTIVITY, filter);
    }

    /** The last activity started and not yet read, or null. */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static void removeMainApp() {
        // Both the activity and the package go, so a launch-intent lookup for MAIN_PACKAGE finds
        // nothing.
        shadowOf(app().getPackageManager()).removeActivity(MAIN_ACTIVITY);
        shadowOf(app().getPackageManager()).removePackage(MAIN_PACKAGE);
    }

    /** The status line: the text view, not a button, that sits right above the buttons. */
    static String status(Activity activity) {
        // The first match in depth-first order wins, so any earlier text view that is followed by
        // a layout would be taken for the status line.
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (!(view instanceof Button) && isStatus(view)) {
                return view.getText().toString();
            }
        }
        return null;
    }

    static Button button(Activity activity, int resId) {
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // The match is on the current label, so a button whose text has changed is no longer
            // found by its old label.
            if (view instanceof Button && view.getText().toString().equals(text(resId))) {
                return (Button) view;
            }
        }
        return null;
    }

    static boolean shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private static boolean isStatus(TextView view) {
        // The cast holds for any view below the decor view, since a TextView is never the root
        // here.
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        // The last child of a group is never taken for the status line.
        return index + 1 < parent.getChildCount() && parent.getChildAt(index + 1) instanceof ViewGroup;
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // A TextView is collected without looking inside it; only ViewGroups are descended into.
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
