/*
 * Shows either the loading view or the rename input dialog over a dark full-screen layout, chosen
 * by the mode intent extra, and reports the outcome in a text view. Escape and back both go to the
 * cancel handler, and Enter goes to the accept handler, so each path can be exercised on a device
 * without a server.
 */
package com.fenlemex.client.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Device fixture for the PC input-dialog and loading-dialog classes. */
public final class PcIntroDialogProbeActivity extends AppCompatActivity {
    private TextView result;
    private PcInputDialog dialog;
    private PcLoadingView loading;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(0xFF202020);
        setContentView(content);
        result = new TextView(this); result.setText("UI fixture \u2014 no network"); content.addView(result);
        try {
            // Both native libraries are loaded before PcAssets or any intro class is used. Any
            // failure in this block, including a missing library, asset or font, aborts creation
            // with IllegalStateException.
            System.loadLibrary("EOSSDK"); System.loadLibrary("fenlemex-mobile");
            PcAssets.initialize(this);
            PcIntroLocale locale = PcIntroLocale.load(getAssets());
            Typeface type = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
            if ("loading".equals(getIntent().getStringExtra("mode"))) {
                loading = new PcLoadingView(this, type, locale);
                content.addView(loading, new FrameLayout.LayoutParams(-1, -1));
                // Missing extras default to image 0 and map 0; a progress of -1 and no error are
                // passed to update as they are.
                loading.open(getIntent().getIntExtra("image", 0),
                        getIntent().getIntExtra("map", 0));
                loading.update(getIntent().getIntExtra("progress", -1),
                        getIntent().getBooleanExtra("error", false), -1);
            } else {
                // Any mode other than loading, including no extra at all, shows the rename dialog.
                dialog = new PcInputDialog(this, type, locale,
                        PcInputDialog.Mode.RENAME, this::accept, this::cancel);
                content.addView(dialog, new FrameLayout.LayoutParams(-1, -1));
                dialog.open(locale);
            }
        } catch (Exception error) { throw new IllegalStateException("PC dialog fixture unavailable", error); }
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { PcIntroDialogProbeActivity.this.cancel(); }
        });
    }

    private void accept() {
        // With empty input, or in loading mode where there is no dialog, accept does nothing and
        // the dialog stays open.
        if (dialog == null || dialog.input.length() == 0) return;
        // Only the byte count of the encoded name is shown; a null result means encodeName
        // rejected the text.
        byte[] encoded = PcCreateCharacter.encodeName(dialog.input.getText().toString());
        if (encoded == null) { result.setText("fixture invalid encoding"); return; }
        result.setText("fixture accepted bytes=" + encoded.length);
        dialog.close();
    }

    private void cancel() {
        if (dialog != null) dialog.close();
        // In loading mode only the view is hidden and the activity stays open.
        if (loading != null) loading.setVisibility(View.GONE);
        result.setText("fixture cancelled");
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (key != KeyEvent.KEYCODE_ESCAPE && key != KeyEvent.KEYCODE_ENTER
                && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return super.dispatchKeyEvent(event);
        // Every Escape or Enter event is consumed, but only the first key-down acts, so a held
        // Enter or its key-up cannot accept twice.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (key == KeyEvent.KEYCODE_ESCAPE) cancel(); else accept();
        }
        return true;
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Applied on every focus gain, so the system bars are hidden again whenever the window
        // regains focus.
        if (focused) { WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .hide(WindowInsetsCompat.Type.systemBars()); }
    }
}
