/*
 * Stand-in for androidx.core.graphics.Insets: only the members this project calls, handing on
 * the values of the platform's android.graphics.Insets.
 */
package androidx.core.graphics;

public final class Insets {
    public static final Insets NONE = new Insets(0, 0, 0, 0);

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    private Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /** Used by WindowInsetsCompat to wrap what the platform reports. */
    public static Insets toCompatInsets(android.graphics.Insets insets) {
        if (insets.left == 0 && insets.top == 0 && insets.right == 0 && insets.bottom == 0) return NONE;
        return new Insets(insets.left, insets.top, insets.right, insets.bottom);
    }

    @Override public boolean equals(Object other) {
        return other instanceof Insets insets && insets.left == left && insets.top == top
                && insets.right == right && insets.bottom == bottom;
    }

    @Override public int hashCode() {
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }

    @Override public String toString() {
        return "Insets{left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "}";
    }
}
