/*
 * Stand-in for androidx.core.view.ViewCompat: only the members this project calls, handing on to
 * the platform's View.getRootWindowInsets and View.setWindowInsetsAnimationCallback.
 */
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {
    /** Null while the view is detached or the platform has no insets for it yet. */
    public static WindowInsetsCompat getRootWindowInsets(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new WindowInsetsCompat(insets);
    }

    /** A null callback removes the one installed before. */
    public static void setWindowInsetsAnimationCallback(View view,
            WindowInsetsAnimationCompat.Callback callback) {
        view.setWindowInsetsAnimationCallback(callback == null
                ? null : new WindowInsetsAnimationCompat.PlatformCallback(callback));
    }

    private ViewCompat() {}
}
