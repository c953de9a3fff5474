/*
 * Runs as a home-screen activity: when it is the default home app it starts the main app's launch
 * intent after a short delay, and otherwise it shows a status screen with install, launcher-setup
 * and open buttons. Each launch writes a timestamp to private shared preferences, and coming back
 * within the failure window counts as a failed start. After three counted failures a suppression
 * flag stops auto-launch until the open button clears it. A main-looper handler removes a stale
 * timestamp after 15 s so later returns are not counted. onCreate and onNewIntent judge the last
 * attempt and then try to launch, while onResume does one of the two.
 */
package com.cyrilia.launcher;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LauncherActivity extends Activity {
    private static final String TAG = "JMDLauncher";
    private static final String MAIN_PACKAGE = "com.cyrilia.tv";

    private static final String PREFS = "launcher_state";
    private static final String KEY_PENDING_LAUNCH_AT = "pending_launch_at";
    private static final String KEY_FAILURE_COUNT = "failure_count";
    private static final String KEY_AUTO_SUPPRESSED = "auto_suppressed";

    /**
     * A timestamp older than this is removed by clearPendingRunnable. Because this is longer than
     * FAILURE_WINDOW_MS, a return 10 s after a launch still finds the timestamp but does not count
     * it as a failure.
     */
    private static final long PENDING_CLEAR_MS = 15_000L;
    private static final long FAILURE_WINDOW_MS = 8_000L;
    /**
     * Counts failures since the last clearSuppressionState, across any number of windows: 1, 2,
     * then at 3 the suppression flag is written in the same edit as the count.
     */
    private static final int MAX_FAILURES = 3;

    /**
     * Bound to the main looper, so posted runnables run on the UI thread between lifecycle
     * callbacks and can touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Does not check the timestamp's age; it relies on being posted with PENDING_CLEAR_MS delay,
     * and every writer removes earlier posts first, so only the latest schedule fires.
     */
    private final Runnable clearPendingRunnable = new Runnable() {
        @Override
        public void run() {
            SharedPreferences sp = prefs();
            long pendingAt = sp.getLong(KEY_PENDING_LAUNCH_AT, 0);
            if (pendingAt > 0) {
                sp.edit().remove(KEY_PENDING_LAUNCH_AT).apply();
            }
        }
    };

    private TextView statusText;
    private Button installMainButton;
    private Button setupLauncherButton;
    private Button openMainButton;
    private MainAppInstaller mainAppInstaller;
    private View rootView;
    /**
     * While true, Back moves the task behind others instead of finishing this activity.
     */
    private boolean rescueMode;
    /**
     * Set when a launch is scheduled or started by hand, and cleared when this app is not the
     * default home; a cleared flag also cancels a scheduled launch at run time.
     */
    private boolean autoLaunchRequested;
    /**
     * True only between scheduling an auto-launch and its 300 ms runnable running.
     */
    private boolean autoLaunchPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the listener and normalizePreviousAttempt, because both write to
        // statusText and the buttons that buildContent creates.
        setContentView(buildContent());
        // The installer reports a status message, button text and an enabled flag; both the
        // install and setup buttons are disabled together while it is busy, and focus returns to
        // install once enabled.
        mainAppInstaller = new MainAppInstaller(this, new MainAppInstaller.Listener() {
            @Override
            public void onInstallerState(String message, String buttonText, boolean enabled) {
                statusText.setText(message);
                installMainButton.setText(buttonText);
                installMainButton.setEnabled(enabled);
                setupLauncherButton.setEnabled(enabled);
                if (enabled) {
                    installMainButton.requestFocus();
                }
            }
        });
        // Judging the previous attempt first lets a third failure set the suppression flag before
        // maybeAutoLaunch reads it.
        normalizePreviousAttempt();
        maybeAutoLaunch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest home intent delivered to this single instance.
        setIntent(intent);
        normalizePreviousAttempt();
        maybeAutoLaunch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the installer's onResume returns true, the launch logic is skipped for this resume.
        if (mainAppInstaller != null && mainAppInstaller.onResume()) {
            return;
        }
        // A launch still waiting out its 300 ms keeps status_starting on screen.
        if (autoLaunchPending) {
            return;
        }
        // Once a launch has been requested, resumes judge that launch and refresh the screen, so
        // a crash back to here is counted but does not relaunch in a loop.
        if (autoLaunchRequested) {
            normalizePreviousAttempt();
        } else {
            maybeAutoLaunch();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a scheduled timestamp clear so it cannot run against a destroyed activity.
        handler.removeCallbacks(clearPendingRunnable);
        if (mainAppInstaller != null) {
            mainAppInstaller.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (rescueMode) {
            moveTaskToBack(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds the whole screen in code and fills rootView, statusText and the three button fields
     * that every later UI method reads. All buttons start visible; updateUiFromPrefs or
     * enterRescueMode decides which stay shown.
     */
    private View buildContent() {
        FrameLayout root = new FrameLayout(this);
        rootView = root;
        // A focusable root gives focusDefaultAction a target when no button is visible.
        root.setFocusable(true);
        root.setFocusableInTouchMode(true);
        root.setBackgroundColor(Color.parseColor("#0B0E14"));

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(40), dp(48), dp(40), dp(40));
        FrameLayout.LayoutParams contentLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        contentLp.leftMargin = dp(24);
        contentLp.rightMargin = dp(24);
        root.addView(content, contentLp);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(dp(108), dp(108));
        content.addView(icon, iconLp);

        TextView title = new TextView(this);
        title.setText(R.string.launcher_title);
        title.setTextColor(Color.WHITE);
        title.setTextSize(28);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = dp(20);
        content.addView(title, titleLp);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.launcher_subtitle);
        subtitle.setTextColor(Color.parseColor("#94A3B8"));
        subtitle.setTextSize(18);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setLineSpacing(dp(2), 1.0f);
        LinearLayout.LayoutParams subtitleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleLp.topMargin = dp(10);
        content.addView(subtitle, subtitleLp);

        statusText = new TextView(this);
        statusText.setText(R.string.status_ready);
        statusText.setTextColor(Color.parseColor("#00F0FF"));
        statusText.setTextSize(17);
        statusText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statusLp.topMargin = dp(18);
        content.addView(statusText, statusLp);

        LinearLayout actionColumn = new LinearLayout(this);
        actionColumn.setOrientation(LinearLayout.VERTICAL);
        actionColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        actionLp.topMargin = dp(28);
        content.addView(actionColumn, actionLp);

        installMainButton = makeButton(getString(R.string.button_install_main));
        installMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "install main clicked");
                mainAppInstaller.start();
            }
        });
        actionColumn.addView(installMainButton, makeButtonParams());

        setupLauncherButton = makeButton(getString(R.string.button_set_launcher));
        setupLauncherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "setup launcher clicked");
                Intent intent = new Intent(LauncherActivity.this, LauncherSettingsActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout.LayoutParams setupButtonLp = makeButtonParams();
        setupButtonLp.topMargin = dp(12);
        actionColumn.addView(setupLauncherButton, setupButtonLp);

        openMainButton = makeButton(getString(R.string.button_open_main));
        openMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "open main clicked");
                // Passing true resets the failure count and suppression, so a manual open always
                // tries again even after auto-launch was suppressed.
                startMainApp(true);
            }
        });
        LinearLayout.LayoutParams openButtonLp = makeButtonParams();
        openButtonLp.topMargin = dp(12);
        actionColumn.addView(openMainButton, openButtonLp);

        return root;
    }

    /**
     * Shared style for all three buttons; focusable in touch mode so they can hold focus from a
     * remote or keyboard, with the state background showing which one has it.
     */
    private Button makeButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#00F0FF"));
        button.setTextSize(17);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setPadding(dp(26), dp(14), dp(26), dp(14));
        button.setMinHeight(dp(56));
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
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A StateListDrawable uses the first state set that matches, so pressed wins over focused, and
     * the empty set added last catches every other state.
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

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_selected}, focused);
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * Decides whether the last launch failed, refreshes the screen and reschedules the timestamp
     * clear. Example: launched at t with two failures stored, back at t+5000, so 5000 <= 8000
     * gives failures 3 and suppression is set. Back at t+9000 instead: not counted, the timestamp
     * stays, and the clear is reposted 15 s from now.
     */
    private void normalizePreviousAttempt() {
        SharedPreferences sp = prefs();
        long pendingAt = sp.getLong(KEY_PENDING_LAUNCH_AT, 0);
        // Coming back here shortly after a launch counts as a failed start of the main app.
        if (pendingAt > 0 && System.currentTimeMillis() - pendingAt <= FAILURE_WINDOW_MS) {
            int failures = sp.getInt(KEY_FAILURE_COUNT, 0) + 1;
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(KEY_PENDING_LAUNCH_AT);
            editor.putInt(KEY_FAILURE_COUNT, failures);
            if (failures >= MAX_FAILURES) {
                editor.putBoolean(KEY_AUTO_SUPPRESSED, true);
            }
            editor.apply();
        }
        // apply updates the in-memory preferences at once, so this read already sees the new count
        // and flag.
        updateUiFromPrefs();
        // A timestamp that survives here belongs to a return outside the window; it is cleared
        // later, not judged again now.
        if (sp.getLong(KEY_PENDING_LAUNCH_AT, 0) > 0) {
            handler.removeCallbacks(clearPendingRunnable);
            handler.postDelayed(clearPendingRunnable, PENDING_CLEAR_MS);
        }
    }

    /**
     * Checks in order: main app missing gives rescue mode; not default home shows setup status
     * without launching; suppressed gives rescue mode; otherwise a launch is scheduled. The delay
     * leaves status_starting on screen and lets a later call cancel it.
     */
    private void maybeAutoLaunch() {
        if (!isMainAppInstalled()) {
            enterRescueMode(getString(R.string.status_missing));
            return;
        }
        if (!isDefaultHome()) {
            // Clearing this makes the next onResume call maybeAutoLaunch again, so becoming the
            // default home later can still start the main app.
            autoLaunchRequested = false;
            updateUiFromPrefs();
            return;
        }
        if (prefs().getBoolean(KEY_AUTO_SUPPRESSED, false)) {
            enterRescueMode(getString(R.string.status_suppressed));
            return;
        }
        if (!isMainAppInstalled()) {
            enterRescueMode(getString(R.string.status_missing));
            return;
        }
        autoLaunchRequested = true;
        autoLaunchPending = true;
        statusText.setText(R.string.status_starting);
        // The runnable rechecks autoLaunchRequested, so a launch scheduled before this app stopped
        // being the default home does not fire.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoLaunchPending = false;
                if (!autoLaunchRequested) {
                    return;
                }
                launchMainApp();
            }
        }, 300);
    }

    /**
     * Resolves the default home activity. When several home apps match and none is chosen, the
     * result is the system chooser, whose package is not this one, so this returns false.
     */
    private boolean isDefaultHome() {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(
                homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo != null
                && resolveInfo.activityInfo != null
                && getPackageName().equals(resolveInfo.activityInfo.packageName);
    }

    /**
     * The timestamp is written before startActivity so that a crash back to this screen is judged
     * against it, and the clear is rescheduled for this new launch.
     */
    private void launchMainApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(MAIN_PACKAGE);
        if (intent == null) {
            enterRescueMode(getString(R.string.status_missing));
            return;
        }

        SharedPreferences.Editor editor = prefs().edit();
        editor.putLong(KEY_PENDING_LAUNCH_AT, System.currentTimeMillis());
        editor.apply();
        handler.removeCallbacks(clearPendingRunnable);
        handler.postDelayed(clearPendingRunnable, PENDING_CLEAR_MS);

        // Any exception from starting the main app shows the missing status and rescue mode.
        try {
            startActivity(intent);
        } catch (Exception e) {
            enterRescueMode(getString(R.string.status_missing));
        }
    }

    /**
     * Unlike maybeAutoLaunch, this ignores whether this app is the default home and launches at
     * once without the 300 ms delay.
     */
    private void startMainApp(boolean clearSuppression) {
        if (clearSuppression) {
            clearSuppressionState();
        }
        if (!isMainAppInstalled()) {
            enterRescueMode(getString(R.string.status_missing));
            return;
        }
        autoLaunchRequested = true;
        launchMainApp();
    }

    /**
     * Resets the failure counter, lifts suppression and drops any pending timestamp, so the next
     * return is not judged as a failure.
     */
    private void clearSuppressionState() {
        prefs().edit()
                .putInt(KEY_FAILURE_COUNT, 0)
                .putBoolean(KEY_AUTO_SUPPRESSED, false)
                .remove(KEY_PENDING_LAUNCH_AT)
                .apply();
        handler.removeCallbacks(clearPendingRunnable);
        updateUiFromPrefs();
    }

    /**
     * Only changes the screen; the stored count and flag are untouched, so the next
     * updateUiFromPrefs may show a different state.
     */
    private void enterRescueMode(String message) {
        rescueMode = true;
        statusText.setText(message);
        updateInstallButtonVisibility();
        setupLauncherButton.setVisibility(View.VISIBLE);
        openMainButton.setVisibility(isMainAppInstalled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks one screen state by priority: main app missing, then not default home, then
     * suppressed, then ready. Only the missing state resets the install button's text and enabled
     * state, undoing what the installer listener set.
     */
    private void updateUiFromPrefs() {
        SharedPreferences sp = prefs();
        boolean defaultHome = isDefaultHome();
        boolean installed = isMainAppInstalled();
        boolean suppressed = sp.getBoolean(KEY_AUTO_SUPPRESSED, false);

        if (!installed) {
            rescueMode = true;
            statusText.setText(R.string.status_missing);
            installMainButton.setText(R.string.button_install_main);
            installMainButton.setEnabled(true);
            setupLauncherButton.setVisibility(View.VISIBLE);
            openMainButton.setVisibility(View.GONE);
        } else if (!defaultHome) {
            rescueMode = false;
            statusText.setText(R.string.status_setup_launcher);
            setupLauncherButton.setVisibility(View.VISIBLE);
            openMainButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        } else if (suppressed) {
            rescueMode = true;
            statusText.setText(R.string.status_suppressed);
            setupLauncherButton.setVisibility(View.VISIBLE);
            openMainButton.setVisibility(installed ? View.VISIBLE : View.GONE);
        } else if (installed) {
            rescueMode = false;
            statusText.setText(R.string.status_ready);
            setupLauncherButton.setVisibility(View.VISIBLE);
            openMainButton.setVisibility(View.VISIBLE);
        } else {
            rescueMode = true;
            statusText.setText(R.string.status_missing);
            setupLauncherButton.setVisibility(View.VISIBLE);
            openMainButton.setVisibility(View.GONE);
        }

        updateInstallButtonVisibility();
        focusDefaultAction();
    }

    private boolean isMainAppInstalled() {
        return getPackageManager().getLaunchIntentForPackage(MAIN_PACKAGE) != null;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Focuses the first visible button among install, setup and open, else the root. The request
     * is posted so it runs after the visibility changes just made are laid out.
     */
    private void focusDefaultAction() {
        if (rootView == null) return;
        final View target = installMainButton.getVisibility() == View.VISIBLE
                ? installMainButton
                : (setupLauncherButton.getVisibility() == View.VISIBLE
                        ? setupLauncherButton
                        : (openMainButton.getVisibility() == View.VISIBLE ? openMainButton : rootView));
        rootView.post(new Runnable() {
            @Override
            public void run() {
                target.requestFocus();
            }
        });
    }

    private void updateInstallButtonVisibility() {
        boolean needsInstall = !isMainAppInstalled();
        installMainButton.setVisibility(needsInstall ? View.VISIBLE : View.GONE);

        ViewGroup.LayoutParams params = setupLauncherButton.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            // The 12 dp gap is kept only while the install button sits above setup; without it
            // setup would start with an empty gap at the top.
            lp.topMargin = needsInstall ? dp(12) : 0;
            setupLauncherButton.setLayoutParams(lp);
        }
    }

    /**
     * Converts dp to pixels with the display density, rounding: at density 2.0 dp(12) is 24 px,
     * and at 1.5 dp(1) rounds 1.5 up to 2 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
