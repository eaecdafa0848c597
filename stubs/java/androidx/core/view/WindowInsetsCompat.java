/*
 * Stand-in for androidx.core.view.WindowInsetsCompat: only the members this project calls,
 * handing on to the platform's android.view.WindowInsets and WindowInsets.Type, so type masks are
 * the platform's own values.
 */
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    public boolean isVisible(int typeMask) {
        return insets.isVisible(typeMask);
    }

    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    /** The platform rejects ime() here, as the library does. */
    public Insets getInsetsIgnoringVisibility(int typeMask) {
        return Insets.toCompatInsets(insets.getInsetsIgnoringVisibility(typeMask));
    }

    public static final class Type {
        public static int ime() {
            return WindowInsets.Type.ime();
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }

        private Type() {}
    }
}
