/*
 * An EditText for intro forms that keeps the soft keyboard inline, never fullscreen or in
 * extract-UI mode. Owners can attach callbacks for standalone accept and cancel, for keyboard
 * back, and for the end of a floating edit; each runs only if it is set. Coupon mode adds a
 * watcher that passes every edit through PcCouponCode, reverts text that does not fit and moves
 * the caret to match.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

final class PcIntroEditText extends EditText {
    private boolean separateKeyboardEditor;
    private Runnable floatingFinish;
    private Runnable keyboardBack;
    private Runnable standaloneAccept, standaloneCancel;
    private boolean couponCode, formattingCoupon;

    void standalone(View hidden, CharSequence hint, Runnable accept, Runnable cancel) {
        // The given view stays in the layout but becomes invisible; standalone use also marks the
        // field as needing the separate keyboard editor.
        hidden.setAlpha(0f); setHint(hint);
        standaloneAccept = accept; standaloneCancel = cancel; useSeparateKeyboardEditor();
    }
    /**
     * Standalone status depends only on whether the accept callback is set.
     */
    boolean isStandalone() { return standaloneAccept != null; }
    void acceptStandalone() { if (standaloneAccept != null) standaloneAccept.run(); }
    void cancelStandalone() { if (standaloneCancel != null) standaloneCancel.run(); }
    boolean isCouponCode() { return couponCode; }
    void useCouponCode() {
        couponCode = true; setHorizontallyScrolling(false);
        addTextChangedListener(new TextWatcher() {
            private String before = "";
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                // The pre-edit text is recorded only for user edits, not for the replace made by
                // the watcher itself.
                if (!formattingCoupon) before = value.toString(); }
            @Override public void onTextChanged(CharSequence value, int start, int removed, int added) { }
            @Override public void afterTextChanged(Editable value) {
                if (formattingCoupon) return;
                String text = value.toString();
                String typed = PcCouponCode.deletion(before, text);
                // If PcCouponCode rejects the typed text, the field reverts to the text it had
                // before the edit.
                String formatted = PcCouponCode.fits(typed) ? PcCouponCode.format(typed) : before;
                // Returning when the text is already formatted ends the cycle without another
                // replace.
                if (text.equals(formatted)) return;
                // The caret is mapped into typed coordinates by subtracting how much longer the
                // raw text is than typed, clamped at 0, and then placed within the formatted text.
                int caret = PcCouponCode.caret(typed, Math.max(0,
                        getSelectionStart() - (text.length() - typed.length())), formatted);
                // The flag stops the watcher from reacting to its own replace and setSelection,
                // which would otherwise recurse.
                formattingCoupon = true; value.replace(0, value.length(), formatted);
                setSelection(caret); formattingCoupon = false;
            }
        });
    }

    PcIntroEditText(Context context, int styleRes) {
        super(context, null, 0, styleRes);
        // Passing the current options back through the override sets the no-extract and
        // no-fullscreen flags from construction onward.
        setImeOptions(getImeOptions());
    }

    PcIntroEditText(Context context) { super(context); setImeOptions(getImeOptions()); }

    // The IME must never switch to fullscreen or extract-UI editing.
    @Override public void setImeOptions(int imeOptions) {
        super.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // The flags are OR-ed into outAttrs again after super fills it, since the IME reads its
        // options from there.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        return connection;
    }

    void onKeyboardBack(Runnable action) { keyboardBack = action; }

    void useSeparateKeyboardEditor() { separateKeyboardEditor = true; }
    boolean usesSeparateKeyboardEditor() { return separateKeyboardEditor; }

    void onFloatingEditFinished(Runnable action) { floatingFinish = action; }

    void floatingEditingFinished() { if (floatingFinish != null) floatingFinish.run(); }

    @Override public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back released while the keyboard is up goes to the registered handler first.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP
                && !event.isCanceled() && keyboardBack != null) {
            // Returning true skips super.onKeyPreIme; canceled releases, and fields with no
            // handler set, fall through to it.
            keyboardBack.run(); return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
