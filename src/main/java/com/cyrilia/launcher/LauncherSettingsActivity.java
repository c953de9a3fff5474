/*
 * Builds in code a single settings screen that reports whether the app under MAIN_PACKAGE is
 * installed and whether this app's own package is the default home screen. It also offers buttons
 * to open home settings, open the system home, or launch that app. onCreate builds the views and
 * stores the status text and buttons in fields before the first refresh. onResume refreshes again,
 * so returning from system settings updates the text. Each button calls an intent helper that
 * falls back or reports failure by log and toast.
 */
package com.cyrilia.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LauncherSettingsActivity extends Activity {
    private static final String TAG = "JMDLauncher";
    /**
     * The package's launch intent decides both the installed status and what the third button
     * starts.
     */
    private static final String MAIN_PACKAGE = "com.cyrilia.tv";

    /**
     * These views are created by buildContent and read by updateState and focusDefaultAction, so
     * buildContent must run before either; until then they are null.
     */
    private TextView stateText;
    private Button setLauncherButton;
    private Button openHomeButton;
    private Button openMainButton;
    /**
     * Holds the root frame once built; focusDefaultAction checks it for null before posting focus
     * work.
     */
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildContent());
        updateState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads install and default-home state whenever the screen returns, for example after
        // the user comes back from the settings page opened by the first button.
        updateState();
    }

    /**
     * Lays out a centred vertical panel inside a dark full-screen frame: icon, title, subtitle,
     * status text, then a column of three buttons. Every size passes through dp, so it scales with
     * screen density.
     */
    private View buildContent() {
        FrameLayout root = new FrameLayout(this);
        rootView = root;
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setBackgroundColor(Color.parseColor("#0B0E14"));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(40), dp(48), dp(40), dp(40));

        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        // Side margins keep the MATCH_PARENT panel 24dp in from each screen edge.
        panelParams.leftMargin = dp(24);
        panelParams.rightMargin = dp(24);
        root.addView(panel, panelParams);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(108), dp(108));
        panel.addView(icon, iconParams);

        TextView title = new TextView(this);
        title.setText(R.string.launcher_settings_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(20);
        panel.addView(title, titleParams);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.launcher_settings_subtitle);
        subtitle.setTextColor(Color.parseColor("#94A3B8"));
        subtitle.setTextSize(18);
        subtitle.setGravity(Gravity.CENTER);
        // Adds dp(2) pixels of extra space to each line on top of the normal 1.0 multiplier.
        subtitle.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(10);
        panel.addView(subtitle, subtitleParams);

        stateText = new TextView(this);
        stateText.setTextColor(Color.parseColor("#00F0FF"));
        stateText.setTextSize(17);
        stateText.setGravity(Gravity.CENTER);
        // The status text spans three lines, so it gets more room: dp(4) extra pixels plus 1.15
        // times normal spacing.
        stateText.setLineSpacing(dp(4), 1.15f);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        stateParams.topMargin = dp(18);
        panel.addView(stateText, stateParams);

        LinearLayout buttonColumn = new LinearLayout(this);
        buttonColumn.setOrientation(LinearLayout.VERTICAL);
        buttonColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams buttonColumnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonColumnParams.topMargin = dp(28);
        panel.addView(buttonColumn, buttonColumnParams);

        setLauncherButton = makeButton(getString(R.string.button_set_launcher));
        setLauncherButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptOpenHomeSettings();
            }
        });
        buttonColumn.addView(setLauncherButton, makeButtonParams());

        openHomeButton = makeButton(getString(R.string.button_open_system_home));
        openHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSystemHome();
            }
        });
        LinearLayout.LayoutParams homeParams = makeButtonParams();
        // The first button has no top margin; each of the next two is separated by a 12dp gap.
        homeParams.topMargin = dp(12);
        buttonColumn.addView(openHomeButton, homeParams);

        openMainButton = makeButton(getString(R.string.button_open_main));
        openMainButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openMainApp();
            }
        });
        LinearLayout.LayoutParams mainParams = makeButtonParams();
        mainParams.topMargin = dp(12);
        buttonColumn.addView(openMainButton, mainParams);

        return root;
    }

    /**
     * Gives every button the same text style and its own newly built state-list background, so no
     * two buttons hold the same drawable instance.
     */
    private Button makeButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#00F0FF"));
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(dp(28), dp(14), dp(28), dp(14));
        button.setMinHeight(dp(56));
        // A zero minimum width with WRAP_CONTENT lets each button size to its text plus 28dp side
        // padding, with up to two lines of text allowed.
        button.setMinWidth(0);
        button.setMaxLines(2);
        button.setSingleLine(false);
        button.setGravity(Gravity.CENTER);
        button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setClickable(true);
        button.setBackground(createButtonBackground());
        return button;
    }

    private LinearLayout.LayoutParams makeButtonParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * StateListDrawable uses the first entry whose states all match. Pressed must therefore
     * precede focused, and the empty-state normal entry, which matches anything, must come last. A
     * button that is both pressed and focused shows the pressed look; focused and selected share
     * one look with a 2dp light stroke.
     */
    private StateListDrawable createButtonBackground() {
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor("#121824"));
        normal.setCornerRadius(dp(16));
        normal.setStroke(dp(1), Color.parseColor("#00F0FF"));

        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.parseColor("#1B2A3D"));
        focused.setCornerRadius(dp(16));
        focused.setStroke(dp(2), Color.parseColor("#F8FAFC"));

        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(Color.parseColor("#183147"));
        pressed.setCornerRadius(dp(16));
        pressed.setStroke(dp(2), Color.parseColor("#00F0FF"));

        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
        selector.addState(new int[] { android.R.attr.state_focused }, focused);
        selector.addState(new int[] { android.R.attr.state_selected }, focused);
        selector.addState(new int[] {}, normal);
        return selector;
    }

    /**
     * Picks one headline from two checks. Not installed gives status_missing whatever the home
     * state; installed and default gives status_ready; installed but not default gives
     * status_setup_launcher. Two fixed-text lines follow with the install state and current
     * default home, making three lines in all.
     */
    private void updateState() {
        boolean installed = isMainAppInstalled();
        boolean defaultHome = isDefaultHome();
        StringBuilder status = new StringBuilder();
        if (!installed) {
            status.append(getString(R.string.status_missing)).append('\n');
        } else if (defaultHome) {
            status.append(getString(R.string.status_ready)).append('\n');
        } else {
            status.append(getString(R.string.status_setup_launcher)).append('\n');
        }
        status.append(installed ? "节目单APP：已安装" : "节目单APP：未安装").append('\n');
        status.append("当前默认桌面：").append(defaultHome ? "节目单启动器" : "系统桌面");
        stateText.setText(status.toString());

        setLauncherButton.setEnabled(true);
        openHomeButton.setEnabled(true);
        // When the app has no launch intent, the open-main button is removed from layout with
        // GONE, not just disabled.
        openMainButton.setEnabled(installed);
        openMainButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        // Runs last so focus is chosen after button visibility is final.
        focusDefaultAction();
    }

    /**
     * Treats the app as installed only when the package manager returns a launch intent for it. An
     * installed package with no launcher entry therefore reads as missing.
     */
    private boolean isMainAppInstalled() {
        return getPackageManager().getLaunchIntentForPackage(MAIN_PACKAGE) != null;
    }

    /**
     * Resolves a HOME intent with MATCH_DEFAULT_ONLY to find the activity the system would start
     * by default. The result is true only when that activity belongs to this app's package, and
     * false when nothing resolves.
     */
    private boolean isDefaultHome() {
        Intent probe = new Intent(Intent.ACTION_MAIN);
        probe.addCategory(Intent.CATEGORY_HOME);
        probe.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo info = getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Tries three targets in order: the home-app settings page, then the general settings page. If
     * both fail, it opens the system home screen and toasts that no launcher settings were found.
     */
    private void attemptOpenHomeSettings() {
        Log.i(TAG, "launcher settings clicked");
        try {
            Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i(TAG, "ACTION_HOME_SETTINGS opened");
            // Returning on success keeps the general settings page from also being opened.
            return;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "ACTION_HOME_SETTINGS not found", e);
        } catch (Exception e) {
            Log.w(TAG, "ACTION_HOME_SETTINGS failed", e);
        }

        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.i(TAG, "ACTION_SETTINGS opened");
        } catch (Exception e) {
            Log.w(TAG, "ACTION_SETTINGS failed, trying HOME intent", e);
            // openSystemHome shows its own toast, so this path shows two toasts one after the
            // other.
            openSystemHome();
            showToast(R.string.status_no_launcher_settings);
        }
    }

    /**
     * Starts whatever handles a plain HOME intent. On success it toasts status_system_home_ready;
     * on any exception it logs and toasts status_open_home_settings_failed instead.
     */
    private void openSystemHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            showToast(R.string.status_system_home_ready);
        } catch (Exception e) {
            Log.e(TAG, "failed to open system home", e);
            showToast(R.string.status_open_home_settings_failed);
        }
    }

    private void openMainApp() {
        // Fetches the launch intent again instead of relying on the last updateState, since the
        // package may have been removed since then. A null result only toasts status_missing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(MAIN_PACKAGE);
        if (launch == null) {
            showToast(R.string.status_missing);
            return;
        }
        try {
            startActivity(launch);
        } catch (Exception e) {
            Log.e(TAG, "failed to open main app", e);
            showToast(R.string.status_open_main_failed);
        }
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Focuses the first visible button in order: set-launcher, then open-main, then open-home.
     * updateState never hides setLauncherButton, so that is the button chosen.
     */
    private void focusDefaultAction() {
        if (rootView == null) {
            return;
        }
        final View target = setLauncherButton.getVisibility() == View.VISIBLE ? setLauncherButton
                : (openMainButton.getVisibility() == View.VISIBLE ? openMainButton : openHomeButton);
        // Posting defers requestFocus to the root's message queue, so it runs after the views set
        // up in onCreate are attached rather than during construction.
        rootView.post(new Runnable() {
            public void run() {
                target.requestFocus();
            }
        });
    }

    /**
     * Converts dp to pixels by screen density, rounding to the nearest integer. With density 1.5,
     * dp(1) is 1.5 rounded to 2 and dp(108) is 162; with density 2.0, dp(16) is 32.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
