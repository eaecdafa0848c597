/*
 * Builds a chat entry bar in code and switches it between a closed state, which shows a read-only
 * copy of the draft, and an open state, where the edit field takes focus and the soft keyboard is
 * requested. Every text change recolors a leading channel prefix and mirrors the draft into the
 * copy, and the mode button cycles three parallel arrays to rewrite that prefix. Enter, the IME
 * send action and the send button all run the registered submit callback, and submitTo then opens
 * the bar, closes it or sends a packet. configure lays everything out from the host width and
 * scale, and updateEditorMode calls it again whenever open changes after a width is known.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The PC chat entry bar: mode cycling, draft text, send, log, recall and close buttons. */
final class PcChatInputView extends FrameLayout {
    /**
     * Parallel to LABEL_KEYS and PREFIXES, all indexed by modeIndex; only its length is read here,
     * and that length sets how far nextMode cycles.
     */
    private static final int[] MODES = {0, 3, 4, 6, 17};
    private static final String[] LABEL_KEYS = {
            "CHAT_NORMAL", "CHAT_PARTY", "CHAT_GUILD", "CHAT_SHOUT", "CHAT_GLOBAL"};
    /**
     * Text that resetText and nextMode put in front of the draft for the selected mode; the same
     * three leading characters are recognized when a prefix is stripped or colored.
     */
    private static final String[] PREFIXES = {"", "#", "%", "!", "!!"};

    private final PcChatLocale locale;
    private final FrameLayout editBar;

    private final ModeButton modeButton;
    private final View inputOutline;
    private final EditText input;
    private final TextView dockedDraft;
    private final Button send;
    private final TextView sendTip;
    private final Button log;
    private final Button recall;
    private final Button closeButton;
    private final PcChatRecall sentHistory = new PcChatRecall();
    /**
     * Starts at 0, which is the entry with an empty prefix.
     */
    private int modeIndex;

    private boolean open;
    private boolean gameVisible;
    private boolean foreignKeyboardVisible;
    /**
     * True only while submitKeepingKeyboard runs the callback, so submitTo can tell a button or
     * IME send from a key submit.
     */
    private boolean touchSubmit;
    /**
     * Last arguments that configure laid out with; a width of 0 means configure has never run, so
     * updateEditorMode skips the relayout.
     */
    private int configuredWidth;
    private float configuredScale;
    private boolean configuredOpen;
    private Runnable submit;
    private Runnable stateChanged;
    private Runnable openLog;

    /**
     * A true result means the packet went out; only then is the draft added to history and reset.
     */
    interface PacketSender {
        boolean send(PcChatComposer.Packet packet);
    }

    PcChatInputView(Context context, Typeface typeface, PcChatLocale locale) {
        super(context);
        this.locale = locale;
        setLayoutDirection(LAYOUT_DIRECTION_LTR);
        setFocusable(false);
        setClipChildren(false);
        setBackgroundColor(0x80000000);

        editBar = new FrameLayout(context);
        editBar.setClipChildren(false);
        // Placeholder geometry; configure replaces these params on every element once it is
        // called.
        addView(editBar, at(600, 25, 0, 0));

        modeButton = new ModeButton(context, typeface);
        modeButton.setText(textFor(LABEL_KEYS[0]));
        modeButton.setBackground(new PcOutline(40, 17, true));
        modeButton.setOnClickListener(v -> nextMode());
        editBar.addView(modeButton, at(41, 18, 7, 2));

        inputOutline = new View(context);
        inputOutline.setBackground(new PcOutline(464, 17, false));
        inputOutline.setOnClickListener(v -> open());
        editBar.addView(inputOutline, at(465, 18, 53, 2));

        input = new PcIntroEditText(context);
        input.setTextColor(0xFFFFFFFF);
        PcTextSizes.set(input, 0, 13, 2);
        input.setTypeface(typeface);
        input.setSingleLine(true);
        input.setPadding(0, 0, 0, 0);
        input.setIncludeFontPadding(false);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Deletions (empty source) always pass. For an insertion, the policy sees the text before
        // the replaced range, then the new characters with the rest after them. A rejection returns
        // the replaced range itself, which undoes the edit: replacing "b" in "abc" with "x" checks
        // ("a", "xc"), and a refusal keeps "abc".
        input.setFilters(new InputFilter[]{(src, start, end, dst, dstart, dend) -> {
            if (start == end) return null;
            String next = src.subSequence(start, end).toString() + dst.subSequence(dend, dst.length());
            if (PcChatInputPolicy.acceptsInsertion(dst.subSequence(0, dstart).toString(), next)) return null;
            return dst.subSequence(dstart, dend);
        }});
        input.setBackground(null);
        dockedDraft = new TextView(context);
        dockedDraft.setTypeface(typeface);
        dockedDraft.setTextColor(0xFFFFFFFF);
        dockedDraft.setSingleLine(true);
        dockedDraft.setIncludeFontPadding(false);
        dockedDraft.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        dockedDraft.setOnClickListener(v -> open());
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable editable) {
                // Old prefix spans are removed first so colors don't pile up or linger after the
                // prefix is deleted.
                ForegroundColorSpan[] old = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
                for (ForegroundColorSpan span : old) editable.removeSpan(span);
                if (editable.length() > 0 && "#%!".indexOf(editable.charAt(0)) >= 0) {
                    // Yellow covers two characters for "!!hi" and one for "#hi" or "!hi".
                    editable.setSpan(new ForegroundColorSpan(0xFFFFFF00), 0,
                            editable.toString().startsWith("!!") ? 2 : 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // A SpannedString copy is taken so the closed-state label keeps the same colored
                // draft without holding the live Editable.
                dockedDraft.setText(new SpannedString(editable));
            }
        });
        input.setOnEditorActionListener((textView, actionId, event) -> {
            // Only the IME's own send action (without a key event) submits here.
            if (event == null && actionId == EditorInfo.IME_ACTION_SEND) {
                submitKeepingKeyboard();
                return true;
            }
            // Returning false leaves every other action, including key-driven Enter, to default
            // handling.
            return false;
        });
        // The field and its read-only copy occupy the same rectangle; updateEditorMode shows only
        // one of them at a time.
        editBar.addView(input, at(457, 13, 57, 5));
        editBar.addView(dockedDraft, at(457, 13, 57, 5));

        send = new Button(context);
        PcButtonSkin sendSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "Send_Chat_Button_01.sub", "Send_Chat_Button_02.sub", "Send_Chat_Button_03.sub");
        send.setText("");
        send.setStateListAnimator(null);
        send.setFocusable(false);
        send.setContentDescription(textFor("CHAT_SEND_CHAT"));
        // Without the skin assets the button falls back to a plain arrow label.
        if (sendSkin != null) sendSkin.apply(getResources(), send); else send.setText("→");
        send.setOnClickListener(v -> submitKeepingKeyboard());
        editBar.addView(send, at(20, 18, 525, 2));

        sendTip = new TextView(context);
        sendTip.setText(textFor("CHAT_SEND_CHAT"));
        sendTip.setTypeface(typeface);
        PcTextSizes.set(sendTip, 0, 10, 2);
        sendTip.setTextColor(0xFFFFFFFF);
        sendTip.setShadowLayer(1, 0, 0, 0xFF000000);
        sendTip.setGravity(Gravity.CENTER);
        sendTip.setIncludeFontPadding(false);
        sendTip.setVisibility(GONE);
        editBar.addView(sendTip, at(160, 14, 455, -17));
        // Any hover event other than exit shows the tip; returning false leaves hover handling to
        // the button.
        send.setOnHoverListener((view, event) -> {
            sendTip.setVisibility(event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
                    ? GONE : VISIBLE);
            return false;
        });

        log = new Button(context);
        PcButtonSkin logSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "Open_Chat_Log_Button_01.sub", "Open_Chat_Log_Button_02.sub", "Open_Chat_Log_Button_03.sub");
        log.setText(logSkin == null ? "L" : "");
        log.setTextColor(0xFFFFDF9C);
        PcTextSizes.set(log, 0, 13, 2);
        log.setStateListAnimator(null);
        log.setFocusable(false);
        log.setContentDescription(textFor("CHAT_LOG"));
        if (logSkin != null) logSkin.apply(getResources(), log);
        log.setOnClickListener(v -> { if (openLog != null) openLog.run(); });
        editBar.addView(log, at(22, 20, 572, 1));

        recall = new Button(context);
        recall.setText("\u2191");
        recall.setTextColor(0xFFFFDF9C);
        recall.setPadding(0, 0, 0, 0);
        recall.setMinWidth(0);
        recall.setMinimumWidth(0);
        recall.setFocusable(false);
        PcButtonSkin recallSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "xsmall_button_01.sub", "xsmall_button_02.sub", "xsmall_button_03.sub");
        if (recallSkin != null) recallSkin.apply(getResources(), recall);
        recall.setStateListAnimator(null);
        recall.setText("\u2191");
        recall.setOnClickListener(v -> recallLast());
        editBar.addView(recall, at(22, 20, 548, 1));

        closeButton = new Button(context);
        PcButtonSkin closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        closeButton.setText(closeSkin == null ? "×" : "");
        if (closeSkin != null) closeSkin.apply(getResources(), closeButton);
        closeButton.setStateListAnimator(null);
        closeButton.setFocusable(false);
        closeButton.setContentDescription(textFor("UI_CLOSE"));
        closeButton.setOnClickListener(v -> close());
        editBar.addView(closeButton, at(24, 24, 574, 2));

        // With open false this hides the field and close button and shows the docked draft; no
        // relayout happens yet because configuredWidth is still 0.
        updateEditorMode();
        // Hidden until the game is shown.
        setVisibility(GONE);
    }

    /**
     * Recall history is cleared only on a visible-to-hidden change, not on repeated hide calls.
     * The bar is shown only when the game is visible and no foreign keyboard is up.
     */
    void setGameVisible(boolean visible) {
        if (gameVisible && !visible) {
            // Leaving the game drops the recall history.
            sentHistory.clear();
        }
        gameVisible = visible;
        setVisibility(gameVisible && !foreignKeyboardVisible ? VISIBLE : GONE);
    }

    /**
     * The open state is not consulted, so an open bar is hidden while a foreign keyboard is
     * visible.
     */
    void setForeignKeyboardVisible(boolean visible) {
        foreignKeyboardVisible = visible;
        setVisibility(gameVisible && !visible ? VISIBLE : GONE);
    }

    /**
     * When closed the field also loses focusability, so it can't take focus or receive typing
     * until open() sets it back.
     */
    private void updateEditorMode() {
        input.setVisibility(open ? VISIBLE : INVISIBLE);
        input.setFocusableInTouchMode(open);
        input.setFocusable(open);
        dockedDraft.setVisibility(open ? GONE : VISIBLE);
        closeButton.setVisibility(open ? VISIBLE : GONE);
        // Open adds a slot for the close button, so the layout must be rebuilt whenever this state
        // changes.
        if (configuredWidth > 0) configure(configuredWidth, configuredScale);
    }

    /**
     * Returns the bar height, 36 units scaled. Buttons are packed from the right edge. Example:
     * width 640, scale 1 gives gap 5, button 28, mode 64, height 36; open puts rightEdge at 640 -
     * 33*4 - 5 = 503, the field outline at x 74 width 429, and send, recall, log and close at x
     * 508, 541, 574 and 607. Closed uses three slots, so rightEdge is 536.
     */
    int configure(int outerWidth, float scale) {
        int outerHeight = Math.round(36 * scale);
        // open is part of the cache key because it changes how many button slots are reserved.
        if (configuredWidth == outerWidth && configuredScale == scale && configuredOpen == open) {
            return outerHeight;
        }
        configuredWidth = outerWidth;
        configuredScale = scale;
        configuredOpen = open;
        // The gap never drops below 2 pixels at small scales.
        int gap = Math.max(2, Math.round(5 * scale));
        int button = Math.round(28 * scale);
        int mode = Math.round(64 * scale);
        int rightEdge = outerWidth - (button + gap) * (open ? 4 : 3) - gap;
        int editLeft = gap * 2 + mode;
        editBar.setLayoutParams(at(outerWidth, outerHeight, 0, 0));
        // Every child is inset by gap at the top and is gap shorter than the bar, so its bottom
        // meets the bar's bottom.
        modeButton.setLayoutParams(at(mode, outerHeight - gap, gap, gap));
        // The mode button draws its own text, so its Paint is resized directly instead of through
        // a TextView.
        PcTextSizes.paint(modeButton.textPaint, 12 * scale, 0);
        inputOutline.setLayoutParams(at(Math.max(1, rightEdge - editLeft), outerHeight - gap, editLeft, gap));
        // The editable field is indented one gap on each side inside its outline.
        input.setLayoutParams(at(Math.max(1, rightEdge - editLeft - gap * 2), outerHeight - gap,
                editLeft + gap, gap));
        PcTextSizes.set(input, 0, 14 * scale, 2);
        dockedDraft.setLayoutParams(at(Math.max(1, rightEdge - editLeft - gap * 2), outerHeight - gap,
                editLeft + gap, gap));
        PcTextSizes.set(dockedDraft, 0, 14 * scale, 2);
        send.setLayoutParams(at(button, outerHeight - gap, rightEdge + gap, gap));
        recall.setLayoutParams(at(button, outerHeight - gap, rightEdge + button + gap * 2, gap));
        PcTextSizes.set(recall, 0, 20 * scale, 2);
        log.setLayoutParams(at(button, outerHeight - gap, rightEdge + button * 2 + gap * 3, gap));
        closeButton.setLayoutParams(at(button, outerHeight - gap, rightEdge + button * 3 + gap * 4, gap));
        // The tip sits above the bar (negative top) near its right end; clipChildren is off on
        // both layouts, so it can draw outside their bounds. At width 640 and scale 1 it is 140 by
        // 18 at x 460, y -20.
        sendTip.setLayoutParams(at(Math.round(140 * scale), Math.round(18 * scale),
                Math.max(0, outerWidth - Math.round(180 * scale)), -Math.round(20 * scale)));
        PcTextSizes.set(sendTip, 0, 12 * scale, 2);
        return outerHeight;
    }

    private String textFor(String key) {
        return locale.text(key);
    }

    /**
     * Children of a FrameLayout are placed absolutely, using margins as x and y offsets.
     */
    private static FrameLayout.LayoutParams at(int w, int h, int x, int y) {
        LayoutParams p = new LayoutParams(w, h);
        p.leftMargin = x;
        p.topMargin = y;
        return p;
    }

    void setOnSubmit(Runnable action) {
        submit = action;
    }

    void setOnStateChanged(Runnable action) {
        stateChanged = action;
    }

    void setOnOpenLog(Runnable action) {
        openLog = action;
    }

    boolean isOpen() {
        return open;
    }

    boolean ownsKeyboard() {
        // Requires focus as well as the open state, since the bar can be open while focus sits
        // elsewhere.
        return open && input.hasFocus();
    }

    String text() {
        return input.getText().toString();
    }

    /**
     * Replaces the whole draft and puts the caret at its end; when PcChatRecall returns null the
     * draft is left unchanged.
     */
    void recallLast() {
        String previous = sentHistory.previous();
        if (previous == null) return;
        input.setText(previous);
        input.setSelection(input.length());
    }

    /**
     * The prefix is stripped only to test for an empty message: "!!  " gives a blank body, so a
     * closed bar opens instead of sending. An open bar passes the full draft, prefix included, to
     * the policy and composer.
     */
    void submitTo(PacketSender sender) {
        String draft = text();
        String body = !draft.isEmpty() && "#%!".indexOf(draft.charAt(0)) >= 0
                ? draft.substring(draft.startsWith("!!") ? 2 : 1) : draft;
        // A closed bar without message text opens instead of submitting.
        if (!open && body.trim().isEmpty()) {
            open();
            return;
        }
        if (PcChatInputPolicy.closesOnReturn(draft)) {
            // Only a key submit dismisses the bar; the send button leaves it as it is.
            if (!touchSubmit) {
                clearDraft();
                close();
            }
        } else {
            PcChatComposer.Packet packet = PcChatComposer.prepare(draft);
            // A null packet or a failed send keeps the draft so it can be retried.
            if (packet != null && sender.send(packet)) {
                // Only a line that was actually sent joins the recall history.
                sentHistory.add(draft);
                resetText();
            }
        }
    }

    /**
     * Returns whether the event was consumed. A closed bar consumes only Enter (to open itself),
     * so Escape, Back and Tab pass through until the bar is open.
     */
    boolean handleKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        boolean submitKey = key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        boolean closeKey = key == KeyEvent.KEYCODE_ESCAPE || key == KeyEvent.KEYCODE_BACK;
        // While open, Tab is consumed without any action.
        if (!submitKey && !(open && (closeKey || key == KeyEvent.KEYCODE_TAB))) return false;
        // Only the first ACTION_DOWN acts; key-up and auto-repeat events are still consumed, so
        // holding Enter doesn't send repeatedly.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            if (closeKey) close();
            else if (submitKey) {
                if (open) submit(); else open();
            }
        }
        return true;
    }

    /**
     * Discards the draft and leaves only the current mode's prefix, with the caret after it.
     */
    private void resetText() {
        input.setText(PREFIXES[modeIndex]);
        input.setSelection(input.length());
    }

    /**
     * When already open, this only asks for the keyboard again.
     */
    void open() {
        if (open) {
            showKeyboard();
            return;
        }
        open = true;
        // updateEditorMode must run before requestFocus, because a view that isn't focusable can't
        // take focus.
        updateEditorMode();
        setVisibility(VISIBLE);
        bringToFront();
        if (stateChanged != null) stateChanged.run();
        // An empty field is seeded with the mode prefix; an existing draft is kept.
        if (input.length() == 0) resetText();
        input.requestFocus();
        showKeyboard();
    }

    private void showKeyboard() {
        // The keyboard is requested on the next frame, and only if the bar is still open and focused.
        input.requestFocus();
        // post defers the request to a later pass of the UI thread, after focus has settled; the
        // check inside handles a bar that was closed in the meantime.
        post(() -> {
            if (open && input.hasFocus()) {
                InputMethodManager manager = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (manager != null) {
                    manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
    }

    /**
     * Does nothing if already closed. The keyboard is hidden before focus is cleared, while the
     * field's window token is still in hand.
     */
    void close() {
        if (!open) return;
        open = false;
        InputMethodManager manager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
        updateEditorMode();
        // Visibility here follows gameVisible alone and does not consult foreignKeyboardVisible.
        setVisibility(gameVisible ? VISIBLE : GONE);
        if (stateChanged != null) stateChanged.run();
    }

    /**
     * Swaps the current prefix for the next mode's, wrapping from the last mode to the first.
     * Example: mode 0 with "hi" becomes "#hi", and the last mode's "!!hi" wraps to "hi". If the
     * policy refuses the new text as a whole, the mode and draft stay as they are.
     */
    void nextMode() {
        String text = text();
        String body = !text.isEmpty() && "#%!".indexOf(text.charAt(0)) >= 0
                ? text.substring(text.startsWith("!!") ? 2 : 1) : text;
        int next = (modeIndex + 1) % MODES.length;
        String newText = PREFIXES[next] + body;
        if (!PcChatInputPolicy.acceptsInsertion("", newText)) return;
        modeIndex = next;
        modeButton.setText(textFor(LABEL_KEYS[next]));
        input.setText(newText);
        input.setSelection(input.length());
    }

    void clearDraft() {
        input.getText().clear();
    }

    private void submit() {
        if (submit != null) {
            submit.run();
        }
    }

    /**
     * finally resets the flag even if the callback throws, so a later key submit is not mistaken
     * for a touch one. The keyboard is requested again only if the submit left the bar open.
     */
    private void submitKeepingKeyboard() {
        touchSubmit = true;
        try {
            submit();
        } finally {
            touchSubmit = false;
        }
        if (open) showKeyboard();
    }

    /**
     * Draws its label directly, centered both ways. The baseline is moved by half of ascent plus
     * descent: with ascent -12 and descent 4, it sits 4 pixels below the center.
     */
    private static final class ModeButton extends View {
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String text = "";

        ModeButton(Context context, Typeface typeface) {
            super(context);
            textPaint.setColor(0xFFFFFFFF);
            PcTextSizes.paint(textPaint, 12, 0);
            textPaint.setTypeface(typeface);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setText(String value) {
            text = value;
            // The label also becomes the accessibility description, and invalidate forces a redraw
            // with the new text.
            setContentDescription(value);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f
                    - (metrics.ascent + metrics.descent) / 2f, textPaint);
        }
    }

    /**
     * Draws a white one-pixel outline with clipped corners. Interactive instances are stateful:
     * hover thickens the outline, and press also fills it with translucent white.
     */
    private static final class PcOutline extends Drawable {
        private final Paint paint = new Paint();
        private final boolean interactive;

        PcOutline(int w, int h, boolean interactive) {
            this.interactive = interactive;
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(1);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public boolean isStateful() {
            return interactive;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }

        @Override
        public void draw(Canvas canvas) {
            // One pixel is taken off the width and height so the right and bottom lines stay
            // inside the bounds; the half-pixel translate puts one-pixel lines on pixel centers.
            int w = Math.max(0, getBounds().width() - 1);
            int h = Math.max(0, getBounds().height() - 1);
            boolean pressed = false;
            boolean hovered = false;
            for (int state : getState()) {
                pressed |= state == android.R.attr.state_pressed;
                hovered |= state == android.R.attr.state_hovered;
            }
            canvas.save();
            canvas.translate(getBounds().left + 0.5f, getBounds().top + 0.5f);
            paint.setColor(0xFFFFFFFF);
            outline(canvas, 0, 0, w, h);
            if (interactive && (pressed || hovered)) {
                // Two shifted copies thicken the outline: one moved right and narrowed by 2
                // doubles the side edges, and one moved down and shortened by 2 doubles the top
                // and bottom.
                outline(canvas, 1, 0, w - 2, h);
                outline(canvas, 0, 1, w, h - 2);
                if (pressed) {
                    paint.setColor(0x4DFFFFFF);
                    canvas.drawRect(1, 1, w - 1, h - 1, paint);
                }
            }
            canvas.restore();
        }

        /**
         * Each straight edge stops 2 pixels short of the corners, and short diagonal lines join
         * the edges to form the clipped corners.
         */
        private void outline(Canvas canvas, int x, int y, int w, int h) {
            canvas.drawLine(x + 2, y, x + w - 1, y, paint);
            canvas.drawLine(x + 2, y + h, x + w - 1, y + h, paint);
            canvas.drawLine(x, y + 2, x, y + h - 2, paint);
            canvas.drawLine(x + w, y + 2, x + w, y + h - 2, paint);
            canvas.drawLine(x, y + 2, x + 2, y, paint);
            canvas.drawLine(x, y + h - 2, x + 2, y + h, paint);
            canvas.drawLine(x + w - 2, y, x + w, y + 2, paint);
            canvas.drawLine(x + w - 2, y + h, x + w, y + h - 2, paint);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
