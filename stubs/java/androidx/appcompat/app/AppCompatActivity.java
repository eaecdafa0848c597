/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity: only the members this project calls,
 * handing on to the platform's android.app.Activity. Back presses go through the
 * OnBackPressedDispatcher, which falls back to Activity.onBackPressed when no callback takes them.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.activity.OnBackPressedDispatcher;

public class AppCompatActivity extends Activity {
    private final OnBackPressedDispatcher backDispatcher =
            new OnBackPressedDispatcher(() -> super.onBackPressed());

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override public void onBackPressed() {
        backDispatcher.onBackPressed();
    }
}
