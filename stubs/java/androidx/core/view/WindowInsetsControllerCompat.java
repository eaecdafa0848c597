/*
 * Stand-in for androidx.core.view.WindowInsetsControllerCompat: only the members this project
 * calls, handing on to the platform's android.view.WindowInsetsController.
 */
package androidx.core.view;

import android.view.WindowInsetsController;

public final class WindowInsetsControllerCompat {
    private final WindowInsetsController controller;

    WindowInsetsControllerCompat(WindowInsetsController controller) {
        this.controller = controller;
    }

    /** types is a WindowInsetsCompat.Type mask, which is the platform's WindowInsets.Type mask. */
    public void hide(int types) {
        if (controller != null) controller.hide(types);
    }
}
