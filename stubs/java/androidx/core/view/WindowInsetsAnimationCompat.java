/*
 * Stand-in for androidx.core.view.WindowInsetsAnimationCompat: only the members this project
 * calls, handing on to the platform's android.view.WindowInsetsAnimation and
 * WindowInsetsAnimation.Callback (installed by ViewCompat.setWindowInsetsAnimationCallback).
 */
package androidx.core.view;

import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike the library's class, this stub exposes none of an animation's fraction, interpolated
 * fraction, duration, alpha or type mask, and its Callback gets only onProgress and onEnd, never
 * onPrepare or onStart.
 */
public final class WindowInsetsAnimationCompat {
    private final WindowInsetsAnimation animation;

    WindowInsetsAnimationCompat(WindowInsetsAnimation animation) {
        this.animation = animation;
    }

    public abstract static class Callback {
        public static final int DISPATCH_MODE_CONTINUE_ON_SUBTREE =
                WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE;

        final int dispatchMode;

        public Callback(int dispatchMode) {
            this.dispatchMode = dispatchMode;
        }

        public abstract WindowInsetsCompat onProgress(WindowInsetsCompat insets,
                List<WindowInsetsAnimationCompat> runningAnimations);

        public void onEnd(WindowInsetsAnimationCompat animation) {}
    }

    /**
     * Platform callback that forwards to a compat one; each running platform animation keeps one
     * wrapper from its first progress frame until onEnd.
     */
    static final class PlatformCallback extends WindowInsetsAnimation.Callback {
        private final Callback compat;
        private final Map<WindowInsetsAnimation, WindowInsetsAnimationCompat> running =
                new IdentityHashMap<>();

        PlatformCallback(Callback compat) {
            super(compat.dispatchMode);
            this.compat = compat;
        }

        private WindowInsetsAnimationCompat wrap(WindowInsetsAnimation animation) {
            return running.computeIfAbsent(animation, WindowInsetsAnimationCompat::new);
        }

        @Override public WindowInsets onProgress(WindowInsets insets,
                List<WindowInsetsAnimation> animations) {
            List<WindowInsetsAnimationCompat> wrapped = new ArrayList<>(animations.size());
            for (WindowInsetsAnimation animation : animations) wrapped.add(wrap(animation));
            return compat.onProgress(new WindowInsetsCompat(insets),
                    Collections.unmodifiableList(wrapped)).toWindowInsets();
        }

        @Override public void onEnd(WindowInsetsAnimation animation) {
            WindowInsetsAnimationCompat wrapped = running.remove(animation);
            compat.onEnd(wrapped != null ? wrapped : new WindowInsetsAnimationCompat(animation));
        }
    }
}
