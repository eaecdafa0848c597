/*
 * Stand-in for androidx.core.view.WindowCompat: only the members this project calls, handing on
 * to the platform's Window.setDecorFitsSystemWindows and Window.getInsetsController.
 */
package androidx.core.view;

import android.view.View;
import android.view.Window;

public final class WindowCompat {
    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }

    /** view is accepted for the library's signature; the window's own controller is used. */
    public static WindowInsetsControllerCompat getInsetsController(Window window, View view) {
        return new WindowInsetsControllerCompat(window.getInsetsController());
    }

    private WindowCompat() {}
}
