/*
 * Shows a modal dialog that lets the user send, postpone or discard a diagnostic report, and
 * installs a crash hook that records a short stack summary. begin wraps the process-wide
 * uncaught-exception handler once. manual picks a report from SecureBootstrap's pending list, or
 * asks for a manual one, and passes its id to show. show builds the whole dialog in code and keeps
 * it and its activity in static fields, so isShowing and close can act on it; it runs the
 * submission on a background thread and applies the result on the UI thread. Every visible string
 * goes through text.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClientReports {
    /**
     * Guards begin so the handler chain is wrapped at most once per process; nothing resets it.
     */
    private static boolean installed = false;
    /**
     * Weak, so this static field does not keep the dialog's activity alive. It starts empty, so
     * isShowing and close do nothing before the first show.
     */
    private static WeakReference<Activity> owner = new WeakReference<Activity>(null);
    /**
     * The dialog most recently built by show; the dismiss listener clears it only while it is
     * still that same dialog.
     */
    private static Dialog current;

    /**
     * Looks up key in the language stored under "language" in the "pc_locale" preferences,
     * defaulting to "tr", and uses the "en" table when that language is absent. Any exception,
     * such as bad JSON, a missing "en" table or a key missing from the chosen table, returns key
     * itself, so callers always get a string. The asset is parsed again on every call.
     */
    static String text(Activity host, String key) {
        try {
            JSONObject all = new JSONObject(PatchDownloadService.asset(host, "launcher-languages.json"));
            String code = host.getSharedPreferences("pc_locale", Context.MODE_PRIVATE).getString("language", "tr");
            JSONObject lang = all.optJSONObject(code);
            if (lang == null) {
                lang = all.getJSONObject("en");
            }
            return lang.getString(key);
        } catch (Exception ignored) {
            return key;
        }
    }

    static void begin() {
        if (installed) {
            return;
        }
        installed = true;
        SecureBootstrap.diagnosticsBegin(SecureBootstrap.state);
        // Captured before the replacement so the crash can still be passed on to whatever handler
        // was installed earlier.
        Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
        // Records a short stack summary of the crash before handing it to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Recorded before the summary is built, so the fault is noted even if summarizing
            // throws.
            SecureBootstrap.diagnosticsFault();
            try {
                StringBuilder summary = new StringBuilder(throwable.getClass().getName());
                int count = 0;
                for (StackTraceElement element : throwable.getStackTrace()) {
                    // Keeps at most 12 frames, because the pre-increment breaks on the 13th. A
                    // 40-frame trace yields the class name plus 12 frame lines.
                    if (++count > 12) {
                        break;
                    }
                    summary.append("\n").append(element.getClassName())
                            .append(".").append(element.getMethodName())
                            .append(":").append(element.getLineNumber());
                }
                SecureBootstrap.diagnosticsNote(summary.toString());
            } catch (Throwable ignored) {
            }
            // When no earlier handler existed, nothing further is done with the throwable here.
            if (fallback != null) {
                fallback.uncaughtException(thread, throwable);
            }
        });
    }

    /**
     * True only when host opened the current dialog and that dialog is still on screen; a cleared
     * weak reference yields null, which never equals a live host.
     */
    static boolean isShowing(Activity host) {
        return owner.get() == host && current != null && current.isShowing();
    }

    /**
     * Ignores calls from any other activity; dismissing fires the dismiss listener, which clears
     * current and owner and runs the finished callback.
     */
    static void close(Activity host) {
        if (owner.get() != host || current == null) {
            return;
        }
        current.dismiss();
    }

    /**
     * Does nothing if a dialog is already up for host. Prefers the first pending report marked
     * can_send; only when none is sendable does it request a manual report, whose own can_send
     * flag decides whether Send is enabled. Any parse or lookup error leaves the dialog unshown,
     * with no message.
     */
    static void manual(Activity host) {
        if (isShowing(host)) {
            return;
        }
        try {
            JSONObject pending = new JSONObject(SecureBootstrap.diagnosticsPending(SecureBootstrap.state));
            JSONArray rows = pending.getJSONArray("data");
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                if (row.optBoolean("can_send")) {
                    // Empty callback, because manual has nothing to do after the dialog closes.
                    show(host, row.getString("id"), true, () -> {
                    });
                    return;
                }
            }
            JSONObject manual = new JSONObject(SecureBootstrap.diagnosticsManual(SecureBootstrap.state)).getJSONObject("data");
            show(host, manual.getString("id"), manual.optBoolean("can_send"), () -> {
            });
        } catch (Exception ignored) {
        }
    }

    private static void keyboard(Activity host, EditText input) {
        input.clearFocus();
        InputMethodManager manager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    private static TextView label(Activity host, String value, int color, int size) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        return view;
    }

    /**
     * Builds and shows the dialog for report id, and enables Send only when canSend holds;
     * otherwise the status line shows the unavailable message. finished runs immediately if host
     * is finishing or destroyed, and otherwise from the dismiss listener.
     */
    private static void show(Activity host, String id, boolean canSend, Runnable finished) {
        if (host.isFinishing() || host.isDestroyed()) {
            finished.run();
            return;
        }
        Dialog dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set before the dialog is shown so isShowing and close see it at once; this replaces any
        // earlier current and owner.
        current = dialog;
        owner = new WeakReference<Activity>(host);
        int gap = PatcherStyle.dp(host, 18.0F);
        FrameLayout root = new FrameLayout(host);
        root.setPadding(gap, gap, gap, gap);
        ScrollView scroll = new ScrollView(host);
        scroll.setBackground(PatcherStyle.surface(host, false));
        scroll.setFillViewport(false);
        // The card is 560 dp wide or the screen width minus both outer gaps, whichever is smaller.
        // For example, a 1080 px screen at 3x density gives min(1680, 1080 - 108) = 972 px.
        int maximum = Math.min(PatcherStyle.dp(host, 560.0F),
                host.getResources().getDisplayMetrics().widthPixels - gap * 2);
        root.addView(scroll, new FrameLayout.LayoutParams(maximum, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(gap, gap, gap, gap);
        scroll.addView(box);
        LinearLayout header = new LinearLayout(host);
        header.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(header);
        TextView title = label(host, text(host, "report_title"), 0xFFD1AC65, 20);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(host);
        close.setText("×");
        close.setContentDescription(text(host, "report_later"));
        PatcherStyle.button(close, false);
        header.addView(close, new LinearLayout.LayoutParams(PatcherStyle.dp(host, 44.0F), PatcherStyle.dp(host, 44.0F)));
        TextView message = label(host, text(host, "report_message"), 0xFFF2E6CB, 14);
        message.setPadding(0, gap, 0, gap);
        box.addView(message);
        EditText input = new PcIntroEditText(host);
        input.setSingleLine(true);
        input.setTextColor(0xFFF2E6CB);
        input.setHintTextColor(0xFFB8B1A2);
        input.setTextSize(14);
        input.setHint(text(host, "report_description"));
        input.setPadding(gap, 0, gap, 0);
        input.setBackground(PatcherStyle.surface(host, false));
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // Caps the description at 150 code points, truncating pasted text to what still fits.
        input.setFilters(new InputFilter[]{(source, start, end, destination, destinationStart, destinationEnd) -> {
            // Room left is 150 minus the code points that stay outside the replaced range. With
            // 148 code points present and a 5-code-point paste at the end, remaining is 2, so only
            // the first 2 code points are inserted. With 150 already present, remaining is 0 and
            // the insert becomes empty.
            int remaining = 150 - Character.codePointCount(destination, 0, destination.length())
                    + Character.codePointCount(destination, destinationStart, destinationEnd);
            if (Character.codePointCount(source, start, end) <= remaining) {
                return null;
            }
            if (remaining <= 0) {
                return "";
            }
            // Cutting with offsetByCodePoints keeps surrogate pairs whole, so a character outside
            // the basic plane is never split.
            return source.subSequence(start, Character.offsetByCodePoints(source, start, remaining));
        }});
        box.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PatcherStyle.dp(host, 52.0F)));
        // Starts at zero for the empty field; the watcher below keeps it in step and counts code
        // points just as the filter does.
        TextView counter = label(host, "0 / 150", 0xFFB8B1A2, 12);
        counter.setGravity(Gravity.END);
        counter.setPadding(0, 6, 0, 6);
        box.addView(counter);
        // Empty when sending is possible; a failed submission later writes its message into this
        // same line.
        TextView status = label(host, canSend ? "" : text(host, "report_unavailable"), 0xFFD1AC65, 13);
        box.addView(status);
        ProgressBar spinner = new ProgressBar(host);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFD1AC65));
        spinner.setVisibility(View.GONE);
        box.addView(spinner, new LinearLayout.LayoutParams(PatcherStyle.dp(host, 28.0F), PatcherStyle.dp(host, 28.0F)));
        LinearLayout buttons = new LinearLayout(host);
        buttons.setPadding(0, gap, 0, 0);
        box.addView(buttons);
        Button later = new Button(host);
        later.setText(text(host, "report_later"));
        Button send = new Button(host);
        send.setText(text(host, "report_send"));
        Button[] actions = new Button[]{later, send};
        for (int index = 0; index < actions.length; index++) {
            Button button = actions[index];
            // Only Send gets the primary style.
            PatcherStyle.button(button, button == send);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, PatcherStyle.dp(host, 48.0F), 1);
            if (button == later) {
                lp.rightMargin = PatcherStyle.dp(host, 10.0F);
            }
            buttons.addView(button, lp);
        }
        Button discard = new Button(host);
        discard.setText(text(host, "report_discard"));
        PatcherStyle.button(discard, false);
        discard.setTextColor(0xFFB8B1A2);
        LinearLayout.LayoutParams discardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PatcherStyle.dp(host, 44.0F));
        discardParams.topMargin = PatcherStyle.dp(host, 10.0F);
        box.addView(discard, discardParams);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                counter.setText(Character.codePointCount(sequence, 0, sequence.length()) + " / 150");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        input.setOnEditorActionListener((view, action, event) -> {
            keyboard(host, input);
            return true;
        });
        // Tapping the outer padding or the message hides the keyboard.
        root.setOnClickListener(view -> keyboard(host, input));
        message.setOnClickListener(view -> keyboard(host, input));
        close.setOnClickListener(view -> dialog.dismiss());
        later.setOnClickListener(view -> dialog.dismiss());
        discard.setOnClickListener(view -> {
            // The report is discarded before the dialog closes, so finished runs after the
            // discard.
            SecureBootstrap.diagnosticsDiscard(SecureBootstrap.state, id);
            dialog.dismiss();
        });
        send.setEnabled(canSend);
        send.setAlpha(canSend ? 1 : .45f);
        // Captures the text, then disables every control and makes the dialog uncancelable. While
        // the submission runs, the report can't be closed, discarded or sent a second time.
        send.setOnClickListener(view -> {
            String summary = input.getText().toString();
            keyboard(host, input);
            dialog.setCancelable(false);
            input.setEnabled(false);
            spinner.setVisibility(View.VISIBLE);
            status.setText("");
            Button[] controls = new Button[]{send, later, discard, close};
            for (Button control : controls) {
                control.setEnabled(false);
                control.setAlpha(.45f);
            }
            // Submission runs off the UI thread. A reply without a true "ok", an unparseable reply
            // or an exception all count as failure.
            new Thread(() -> {
                boolean ok = false;
                try {
                    ok = new JSONObject(SecureBootstrap.diagnosticsSubmit(SecureBootstrap.config,
                            SecureBootstrap.state, id, summary)).optBoolean("ok");
                } catch (Exception ignored) {
                }
                final boolean accepted = ok;
                // Views may only be touched on the UI thread. If the activity was destroyed or the
                // dialog is already gone, the outcome is dropped. On failure, every control is
                // restored so the user can retry or leave.
                host.runOnUiThread(() -> {
                    if (host.isDestroyed() || !dialog.isShowing()) {
                        return;
                    }
                    if (accepted) {
                        Toast.makeText(host, text(host, "report_sent"), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        return;
                    }
                    status.setText(text(host, "report_failed"));
                    spinner.setVisibility(View.GONE);
                    dialog.setCancelable(true);
                    input.setEnabled(true);
                    Button[] recovered = new Button[]{send, later, discard, close};
                    for (Button control : recovered) {
                        control.setEnabled(true);
                        control.setAlpha(1);
                    }
                });
            }, "k2-user-report").start();
        });
        dialog.setContentView(root);
        // Clears the shared state only if no newer dialog has taken over, but runs finished in
        // every case.
        dialog.setOnDismissListener(ignored -> {
            if (current == dialog) {
                current = null;
                owner.clear();
            }
            finished.run();
        });
        Window window = dialog.getWindow();
        // A transparent window background leaves only the styled scroll card visible over the
        // dimmed screen.
        window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.65f);
        // The keyboard starts hidden; below API 30 the window resizes when it appears.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // On API 30 and above the window draws behind the system bars. The insets listener
        // therefore adds bar and cutout sizes to the outer gap, and the window no longer resizes
        // for the keyboard.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                android.graphics.Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(value.left + gap, value.top + gap, value.right + gap, value.bottom + gap);
                return insets;
            });
        } else {
            //noinspection deprecation
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        dialog.show();
        // Makes the window fill the screen so root can center the card and pad it for insets;
        // requestApplyInsets then runs the insets listener on API 30 and above.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        PcKeyboardWindows.attach(window);
        root.requestApplyInsets();
    }

}
