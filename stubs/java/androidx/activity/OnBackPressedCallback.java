/*
 * Stand-in for androidx.activity.OnBackPressedCallback: only the members this project calls. A
 * callback is handed to OnBackPressedDispatcher.addCallback, which runs handleOnBackPressed for
 * Back while the callback was created enabled.
 */
package androidx.activity;

public abstract class OnBackPressedCallback {
    /** Read by the dispatcher; there is no setter because no caller changes it. */
    final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();
}
