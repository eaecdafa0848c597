/*
 * Keeps the focused text field usable while the soft keyboard is up by watching focus changes,
 * layout passes and keyboard inset animation on one window, and folding them into a single posted
 * update. That update either lifts the field's enclosing panel above the keyboard with a
 * translation, or opens a floating composer docked just above the keyboard that mirrors its text
 * and selection back into the original field. The two static maps share state with other classes:
 * how far each panel was lifted, and which fields a composer is currently editing. When the
 * content view detaches, the panel is put back, the composer is closed and the listeners are
 * removed.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.WeakHashMap;

final class PcKeyboardWindows implements ViewTreeObserver.OnGlobalFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Upward offset that move applied to each panel, in the panel's own units; the weak keys let a
     * dropped view be collected even if restorePanel never ran for it.
     */
    private static final WeakHashMap<View, Float> OFFSETS = new WeakHashMap<>();
    /**
     * Entries exist only between openComposer and closeComposer and point from the mirrored field
     * to the instance that owns its composer.
     */
    private static final WeakHashMap<EditText,PcKeyboardWindows> EDITORS =
            new WeakHashMap<>();
    private final View decor;
    private final FrameLayout host;
    /**
     * Scratch buffers shared by every method; coordinates holds only the result of the latest
     * getLocationOnScreen call.
     */
    private final Rect visibleFrame = new Rect();
    private final int[] coordinates = new int[2];
    private FrameLayout composer;
    private PcIntroEditText input;
    private EditText source;
    /**
     * queued marks a pending post, updating is true only inside openComposer, and accepting tells
     * closeComposer that the close came from the done path, so a standalone field is not
     * cancelled.
     */
    private boolean queued, updating, accepting;
    private View shifted;
    /**
     * shift is the translation this class added to shifted, and appliedTranslation is the panel's
     * translationY right after it was added, so a later outside change to the translation can be
     * detected.
     */
    private float shift, appliedTranslation;

    static float offset(View view) { return OFFSETS.getOrDefault(view, 0f); }
    /**
     * While a composer is open, focus sits on the composer's input, so the map entry keeps the
     * source counted as being edited.
     */
    static boolean isEditing(EditText source) {
        return source.hasFocus() || EDITORS.containsKey(source);
    }
    /**
     * True only while openComposer is moving focus from the source into the composer, so a caller
     * can tell that focus loss apart from a real one.
     */
    static boolean transferring(EditText source) {
        PcKeyboardWindows windows = EDITORS.get(source);
        return windows != null && windows.updating;
    }

    private PcKeyboardWindows(Window window) {
        decor = window.getDecorView();
        host = decor.findViewById(android.R.id.content);
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener(this);
        decor.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // onProgress fires on every frame of the keyboard slide, so the panel or composer follows
        // the keyboard; the insets are passed on unchanged.
        ViewCompat.setWindowInsetsAnimationCallback(host, new WindowInsetsAnimationCompat.Callback(
                WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override public WindowInsetsCompat onProgress(WindowInsetsCompat in,
                    List<WindowInsetsAnimationCompat> animations) {
                schedule();
                return in;
            }
            @Override public void onEnd(WindowInsetsAnimationCompat animation) { schedule(); }
        });
        host.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            // The translation is undone first, while shifted and shift still describe it; closing
            // the composer then copies its last text back before the references are dropped.
            @Override public void onViewDetachedFromWindow(View v) {
                restorePanel();
                closeComposer();
                ViewTreeObserver observer = decor.getViewTreeObserver();
                observer.removeOnGlobalLayoutListener(PcKeyboardWindows.this);
                observer.removeOnGlobalFocusChangeListener(PcKeyboardWindows.this);
            }
        });
    }

    static PcKeyboardWindows attach(Window window) { return new PcKeyboardWindows(window); }

    @Override public void onGlobalFocusChanged(View oldFocus, View newFocus) { schedule(); }
    @Override public void onGlobalLayout() { schedule(); }

    /**
     * Any number of events before the post runs produce one update; queued is cleared before
     * update so a layout that update itself causes can schedule again.
     */
    void schedule() {
        if (queued) return;
        queued = true;
        decor.post(() -> {
            queued = false;
            update();
        });
    }

    /**
     * Rounds to whole pixels, for example 6dp at density 2.75 gives 16.5, which becomes 17.
     */
    private int px(float dp) {
        return Math.round(dp * decor.getResources().getDisplayMetrics().density);
    }

    /**
     * Multiplies the scaleY of every ancestor but not of the view itself, so ancestors scaled 0.5
     * and 2 give 1; the 0.01 floor keeps the divisions by this value finite.
     */
    private static float parentScale(View view) {
        float scale = 1f;
        for (ViewParent parent = view.getParent(); parent instanceof View;
                parent = view.getParent()) {
            view = (View)parent;
            scale *= view.getScaleY();
        }
        return Math.max(0.01f, scale);
    }

    /**
     * Returns null when the field sits inside a PcChatInputView, which makes update leave it
     * alone. Otherwise it returns the nearest board-backed group, ScrollView or report form.
     * Failing that, it uses the outermost FrameLayout that is more than 12dp shorter than the host
     * and more than 12dp taller than the field, and finally the field's parent or the host.
     */
    private View panelFor(EditText source) {
        View view = source; ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View candidate = (View)parent;
            if (view instanceof PcChatInputView)
                return null;
            view = candidate; parent = view.getParent();
        }
        View compactBoard = null;
        view = source;
        while (view != host && view != decor) {
            if ((view instanceof ViewGroup
                    && view.getBackground() instanceof PcThinBoard.BoardBackground)
                    || view instanceof ScrollView
                    || view instanceof PcPlayerReportForm) return view;
            if (view instanceof FrameLayout
                    && view.getHeight() < host.getHeight() - px(12f)
                    && view.getHeight() > source.getHeight() + px(12f))
                compactBoard = view;
            parent = view.getParent();
            if (!(parent instanceof View)) break;
            view = (View)parent;
        }
        if (compactBoard != null) return compactBoard;
        return source.getParent() instanceof ViewGroup
                ? (ViewGroup)source.getParent() : host;
    }

    /**
     * Returns false when lifting the panel would push its top more than a pixel above any ancestor
     * below the host; update then uses the composer instead.
     */
    private boolean move(View panel, int visibleTop, int visibleBottom) {
        if (shifted != panel) restorePanel();
        panel.getLocationOnScreen(coordinates);
        // If something else changed the translation since it was applied, the recorded shift no
        // longer describes the panel, so it is dropped and the current position is treated as the
        // base.
        if (shifted == panel
                && Math.abs(panel.getTranslationY() - appliedTranslation) >= 0.5f) {
            shift = 0f;
            OFFSETS.remove(panel);
        }
        float scale = parentScale(panel);
        // shift is in the panel's local units, so it is scaled to screen pixels and removed to get
        // the panel's untranslated top.
        float screenTop = coordinates[1] - shift * scale;
        float screenBottom = screenTop + panel.getHeight() * panel.getScaleY() * scale;
        // The screen offset is divided by the ancestor scale because a translation is applied in
        // the parent's unscaled units.
        float move = PcKeyboardLayout.panelOffset(
                visibleTop, visibleBottom, screenTop, screenBottom) / scale;
        if (move < 0f) {
            float movedTop = screenTop + move * scale; View parent = panel;
            while (parent.getParent() instanceof View) {
                parent = (View)parent.getParent(); if (parent == host) break;
                parent.getLocationOnScreen(coordinates);
                if (movedTop < coordinates[1] - 1) return false;
            }
        }
        // Changes under half a pixel are ignored, so steady keyboard frames do not jitter the
        // panel.
        if (Math.abs(move - shift) < 0.5f) return true;
        // Only the difference is added, so translation set by other code is kept; with shift -40
        // and move -60, translationY drops by 20.
        panel.setTranslationY(panel.getTranslationY() + move - shift);
        shifted = panel; shift = move;
        appliedTranslation = panel.getTranslationY();
        OFFSETS.put(panel, move); return true;
    }

    /**
     * The shift is subtracted only while translationY still equals what move set; if other code
     * moved the panel since, its translation is left alone. The state is always cleared.
     */
    private void restorePanel() {
        if (shifted != null) {
            if (Math.abs(shifted.getTranslationY() - appliedTranslation) < 0.5f)
                shifted.setTranslationY(shifted.getTranslationY() - shift);
            OFFSETS.remove(shifted);
        }
        shifted = null; shift = 0f;
    }

    private void update() {
        // updating blocks updates while openComposer is still wiring the composer, and a host with
        // no height has not been laid out yet.
        if (updating || host == null || host.getHeight() <= 0) return;
        WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(decor);
        if (windowInsets == null) return;
        View view = decor.findFocus();
        if (!windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
            restorePanel(); closeComposer(); return;
        }
        Insets safe = windowInsets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
        decor.getLocationOnScreen(coordinates);
        // Screen y of the keyboard's top edge; a decor at y 0 that is 2400 tall, with a 900
        // keyboard inset, gives 1500.
        int inputTop = coordinates[1] + decor.getHeight()
                - windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        decor.getWindowVisibleDisplayFrame(visibleFrame);
        // The visible frame bottom is used only when it lies below the decor top, and then only if
        // it is higher than the keyboard edge.
        int visibleBottom = visibleFrame.bottom > coordinates[1]
                ? Math.min(inputTop, visibleFrame.bottom) : inputTop;
        // Usable band: 6dp below the status bar or cutout, down to 6dp above the keyboard.
        int visibleTop = coordinates[1] + safe.top + px(6f), bottom = visibleBottom - px(6f);
        // An open composer is only repositioned while focus is still on its input and the source
        // is still shown, attached and enabled; otherwise it is closed and the focused view is
        // checked again below.
        if (composer != null) {
            if (view != input || !source.isShown()
                    || !source.isAttachedToWindow() || !source.isEnabled()) closeComposer();
            else { placeComposer(visibleTop, bottom, safe.left, safe.right); return; }
        }
        if (!(view instanceof EditText) || !((EditText)view).isShown()
                || !((EditText)view).isEnabled()) { restorePanel(); return; }
        EditText source = (EditText)view;
        View panel = panelFor(source);
        if (panel == null) { restorePanel(); return; }
        // Height in screen pixels, comparable with the visible band.
        float panelHeight = panel.getHeight() * panel.getScaleY() * parentScale(panel);
        // Multi-line fields stay in place when their panel can be moved above the keyboard;
        // everything else is edited in a floating composer.
        if ((source.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0
                || (source instanceof PcIntroEditText
                && ((PcIntroEditText)source).usesSeparateKeyboardEditor())
                || !PcKeyboardLayout.panelFits(visibleTop, bottom, panelHeight)
                || !move(panel, visibleTop, bottom)) {
            // With less than 38dp of room no composer opens and the field stays where it is; the
            // panel is restored before opening so it returns to its place under the composer.
            int visibleHeight = bottom - visibleTop;
            if (visibleHeight >= px(38f)) {
                restorePanel();
                openComposer(source); placeComposer(visibleTop, bottom, safe.left, safe.right);
            }
            return;
        }
    }

    /**
     * The try/finally keeps updating true only while the composer is built and focus moves into
     * it, which is what transferring reports.
     */
    private void openComposer(EditText source) {
        updating = true;
        try {
            this.source = source;
            EDITORS.put(source, this);
            composer = new FrameLayout(host.getContext());
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF151410);
            background.setStroke(px(1f), 0xFF977B4F);
            background.setCornerRadius(px(4f));
            composer.setBackground(background);
            composer.setElevation(px(24f));
            composer.setClickable(true);
            // Added at 1 by 1 pixel; placeComposer sets the real size and position right after.
            host.addView(composer, new FrameLayout.LayoutParams(1, 1));
            input = new PcIntroEditText(host.getContext());
            boolean multiline = (source.getInputType()
                    & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
            input.setSingleLine(!multiline);
            // Input type, transformation, filters and IME options are copied, so masking, length
            // limits and the action key behave like the source.
            input.setInputType(source.getInputType());
            input.setTransformationMethod(source.getTransformationMethod());
            input.setFilters(source.getFilters());
            input.setTypeface(source.getTypeface()); input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
            input.setTextColor(0xFFF4E8CE); input.setHintTextColor(0xFFB6A991);
            input.setHint(source.getHint());
            input.setContentDescription(source.getContentDescription());
            // Autofill and state saving are off, so the temporary copy is never filled or restored
            // on its own.
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            input.setSaveEnabled(false);
            input.setBackgroundColor(0xFF080808);
            input.setPadding(px(8f), px(3f), px(8f), px(3f));
            input.setImeOptions(source.getImeOptions());
            if (source instanceof PcIntroEditText
                    && ((PcIntroEditText)source).isCouponCode())
                input.useCouponCode();
            input.setText(source.getText().toString());
            // Selection is clamped to the copied length, so a source with no selection (-1) starts
            // at 0.
            int start = Math.max(0, Math.min(source.getSelectionStart(), input.length()));
            int end = Math.max(0, Math.min(source.getSelectionEnd(), input.length()));
            input.setSelection(start, end);
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) { syncToSource(); }
            });
            input.setOnEditorActionListener((view, actionId, event) -> {
                // In a multi-line composer a plain action returns false, leaving the key to the
                // input; any other action ends editing.
                if (actionId == EditorInfo.IME_ACTION_NONE && multiline) return false;
                // Captured first because finishEditing clears this.source; the action is then
                // passed to the source, except for standalone fields, which get acceptStandalone
                // instead.
                EditText target = this.source;
                boolean standalone = target instanceof PcIntroEditText
                        && ((PcIntroEditText)target).isStandalone();
                finishEditing();
                if (!standalone && target != null && target.isAttachedToWindow()
                        && target.isShown())
                    target.onEditorAction(actionId);
                return true;
            });
            FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The 49dp right margin leaves room for the 46dp done button at the end.
            inputParams.setMargins(px(6f), px(5f), px(49f), px(5f));
            composer.addView(input, inputParams);
            Button done = new Button(host.getContext());
            done.setText("\u2713"); done.setTextColor(0xFFECD391); done.setTextSize(20f);
            done.setContentDescription(host.getContext().getString(android.R.string.ok));
            done.setBackgroundColor(0);
            done.setPadding(0, 0, 0, 0);
            done.setOnClickListener(view -> finishEditing());
            composer.addView(done, new FrameLayout.LayoutParams(
                    px(46f), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            input.requestFocus();
            keyboard().showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } finally { updating = false; }
    }

    /**
     * Height is 92dp for multi-line and 46dp otherwise, capped to the free band and never below 1.
     * Width is at most 520dp, 16dp narrower than the space between insets, and centered. topMargin
     * is measured from the host's screen top, so the composer's bottom sits on the band's bottom;
     * at density 2 with the host at 0 and bottom 1488, a single-line composer gets h 92 and
     * topMargin 1396.
     */
    private void placeComposer(int visibleTop, int bottom, int insetLeft, int insetRight) {
        if (composer == null) return;
        host.getLocationOnScreen(coordinates);
        boolean multiline = (source.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        int h = Math.max(1, Math.min(px(multiline ? 92f : 46f), bottom - visibleTop));
        int availableWidth = host.getWidth() - insetLeft - insetRight;
        int width = Math.max(1, Math.min(availableWidth - px(16f), px(520f)));
        int left = insetLeft + (availableWidth - width) / 2;
        int topMargin = bottom - coordinates[1] - h;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)composer.getLayoutParams();
        // Skipping unchanged params avoids a layout that would fire onGlobalLayout and schedule
        // yet another update.
        if (params.width == width && params.height == h && params.leftMargin == left
                && params.topMargin == topMargin) return;
        params.width = width; params.height = h; params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = left; params.topMargin = topMargin;
        composer.setLayoutParams(params);
    }

    private void syncToSource() {
        if (source == null || input == null || !source.isAttachedToWindow()
                || !source.isShown()) return;
        Editable text = source.getText();
        String value = input.getText().toString();
        // Replacing in place keeps the source's own Editable, and writing only on a difference
        // avoids waking its watchers needlessly.
        if (!value.contentEquals(text)) text.replace(0, text.length(), value);
        source.setSelection(Math.max(0, Math.min(input.getSelectionStart(), text.length())),
                Math.max(0, Math.min(input.getSelectionEnd(), text.length())));
    }

    /**
     * x and y are in window coordinates, and the check fails whenever the composer is not visible.
     */
    boolean containsEditor(float x, float y) {
        return composer != null && composer.getGlobalVisibleRect(visibleFrame)
                && visibleFrame.contains((int)x, (int)y);
    }

    private InputMethodManager keyboard() {
        return (InputMethodManager)host.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void finishEditing() {
        // accepting stays true while the composer closes, so closeComposer does not cancel a
        // standalone field that acceptStandalone accepts next.
        EditText finished = source; accepting = true;
        try {
            if (input != null) keyboard().hideSoftInputFromWindow(input.getWindowToken(), 0);
            closeComposer();
        } finally { accepting = false; }
        if (finished instanceof PcIntroEditText && ((PcIntroEditText)finished).isStandalone())
            ((PcIntroEditText)finished).acceptStandalone();
    }

    private void closeComposer() {
        if (composer == null) return;
        syncToSource();
        FrameLayout removed = composer;
        EditText finished = source;
        // Fields are cleared before the view is removed, so focus and layout callbacks caused by
        // the removal see no open composer.
        composer = null;
        source = null;
        input = null;
        EDITORS.remove(finished);
        host.removeView(removed);
        // The field is told only if it is still shown; a close that did not come from
        // finishEditing cancels a standalone field.
        if (finished instanceof PcIntroEditText && finished.isShown()) {
            ((PcIntroEditText)finished).floatingEditingFinished();
            if (!accepting && ((PcIntroEditText)finished).isStandalone())
                ((PcIntroEditText)finished).cancelStandalone();
        }
    }
}
