/*
 * Stand-in for androidx.activity.OnBackPressedDispatcher: only the members this project calls,
 * handing on to the platform's Activity.getOnBackInvokedDispatcher and Activity.onBackPressed.
 * Back reaches onBackPressed either through the platform callback registered in addCallback (when
 * the app opts into OnBackInvokedCallback) or through AppCompatActivity.onBackPressed (legacy
 * KEYCODE_BACK handling); the platform uses only one of the two paths, so a press runs once.
 */
package androidx.activity;

import android.app.Activity;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final Runnable fallback;
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    /** fallback runs when no enabled callback takes the press, normally Activity.onBackPressed. */
    public OnBackPressedDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    /**
     * The owner's lifetime bounds the dispatcher's, so callbacks are simply kept; an enabled one is
     * also registered with the owner's platform dispatcher so predictive Back reaches it.
     */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
        if (callback.enabled && owner != null) {
            owner.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }

    /** The most recently added enabled callback handles the press; otherwise the fallback runs. */
    public void onBackPressed() {
        for (int index = callbacks.size() - 1; index >= 0; index--) {
            OnBackPressedCallback callback = callbacks.get(index);
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return;
            }
        }
        if (fallback != null) fallback.run();
    }
}
