/*
 * Runs a quest dialog overlay and a quest shortcut button from binary quest packets passed to
 * update. update sorts the packets: a changed epoch wipes all state, list packets go to
 * PcQuestState, and dialog packets wait in pending. showPending then runs them one at a time. A
 * dialog script is parsed into commands that advance walks through, appending text, adding
 * buttons, images and input boxes, and pausing through posted callbacks. Replies go out through
 * Host.reply, after which closeDialog hides the board and the next queued packet starts. The mode,
 * epoch, replySent and deadline fields decide which reply a button or back sends and whether any
 * further reply is accepted.
 */
package com.fenlemex.client.mobile;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-screen overlay that stacks, bottom to top, the fade curtain, the shortcut column and the
 * modal dialog layer. The order of the addView calls in the constructor sets that stacking.
 */
final class PcQuestView extends FrameLayout {
    /**
     * Callbacks into the owner. reply returns whether the reply was accepted; only a true result
     * marks the dialog answered and closes it.
     */
    interface Host {
        boolean reply(int epoch, int action, int value, int extra, byte[] text);
        void changed();
        void questListChanged();
        int[] inventory();
        boolean selectable(int vnum);
        PcAttachTooltipDocument itemTooltip(int vnum, int windowType, int cell);
        void command(PcQuestScript.Command command);
        void openQuestList(int selection);
    }

    private final Typeface font;
    private final PcThinBoard skin;
    private final PcThinBoard selectSkin;
    private final Host host;
    private final PcButtonSkin selectButtons;
    private final PcButtonSkin confirmButtons;
    private final PcItemIcons icons;
    private final PcQuestState state = new PcQuestState();
    /**
     * Insertion-ordered cache keyed by normalized asset path. bitmap() caps it at 64 entries by
     * evicting the oldest insertion, and it also stores null results.
     */
    private final Map<String, Bitmap> bitmapCache = new LinkedHashMap<>();
    /**
     * Quest-button entries keyed by their idx, filled by QUESTBUTTON and emptied by
     * QUESTBUTTON_CLOSE. refreshLetters turns any entry without a matching state record into a
     * legacy record.
     */
    private final LinkedHashMap<Integer, Letter> letterState = new LinkedHashMap<>();
    /**
     * QUESTBUTTON entries taken from the unformatted script text. background() prefers them over
     * entries built from the locale-formatted arguments.
     */
    private final Map<Integer, Letter> rawLetters = new HashMap<>();
    /**
     * Dialog packets waiting for the modal to be free. update caps the queue at 128 entries and
     * drops any packet beyond that.
     */
    private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
    private final Curtain curtain;
    private final PcQuestPanel questPanel;
    private final LinearLayout letters;
    private final ScrollView letterScroll;
    private final FrameLayout modal;
    private final FrameLayout board;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final TextView text;
    private final TextView timer;
    /**
     * Views added for the current page directly to content or board. resetPage removes each one
     * from both parents.
     */
    private final ArrayList<View> pageImages = new ArrayList<>();
    /**
     * Text of the current page built up by append, with one color span for each appended run.
     */
    private final SpannableStringBuilder prose = new SpannableStringBuilder();
    private PcQuestLocale locale;
    /**
     * Starts at -1 so the first enabled update always loads a locale.
     */
    private int localeRevision = -1;
    private boolean enabled;
    private int epoch;
    /**
     * Reply context set by commands: 1 question, 2 next, 3 done, 4 confirm wait, 5 and 6 text
     * input, 7 item select, 8 confirm packet. 0 means nothing is awaiting an answer.
     */
    private int mode;
    private int skinType;
    private int answerCount;
    /**
     * Absolute SystemClock.elapsedRealtime value in milliseconds after which replies are refused.
     * 0 means no timeout.
     */
    private long deadline;
    /**
     * Set after the host accepts a reply so that every later send for the same dialog is ignored.
     */
    private boolean replySent;
    /**
     * Set by WAIT. advance does nothing until closeDialog clears it.
     */
    private boolean waiting;
    /**
     * Index of the next command for advance to run.
     */
    private int position;
    /**
     * Character offset reached inside the current LETTER value while typing is slowed by DELAY.
     */
    private int letterOffset;
    private int confirmPid;
    /**
     * Milliseconds between typed characters. 0 prints each LETTER value in a single step.
     */
    private int delay;
    private int color = 0xffffffff;
    private int requestedWidth = 700;
    private int requestedHeight = 390;
    private Bitmap parchment;
    private int hudLeft;
    private int hudTop;
    /**
     * Placeholder that onMeasure replaces with the measured scale, which then resizes the shortcut
     * buttons.
     */
    private float hudScale = 0.01f;
    private final ArrayList<Button> choices = new ArrayList<>();
    private int choicePage;
    private int choicePageSize;
    private boolean centered;
    private List<PcQuestScript.Command> commands = Collections.emptyList();
    private final ArrayList<Button> answers = new ArrayList<>();
    private EditText input;
    private Button choicePrevious;
    private Button choiceNext;
    private ItemPreviewRow itemPreviewRow;
    /**
     * Single Runnable instance so that removeCallbacks(step) cancels any scheduled typing, sleep
     * or fade continuation.
     */
    private final Runnable step = this::advance;
    /**
     * Repeats every 250 ms while enabled. It stops by itself once disabled, and update also
     * removes it whenever the enabled state flips.
     */
    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            if (!enabled) {
                return;
            }
            // Remaining seconds round up. For example, 1500 ms left gives (1500 + 999) / 1000 = 2,
            // and the value is clamped at 0 once the time has passed.
            if (deadline > 0) {
                long left = deadline - SystemClock.elapsedRealtime();
                timer.setText(PcQuestLocale.substitute(label("UI_LEFT_TIME"),
                        new String[]{Long.toString(Math.max(0, (left + 999) / 1000))}));
                // An expired timeout closes the dialog without replying and moves on to the next
                // queued packet.
                if (left <= 0) {
                    closeDialog();
                    showPending();
                }
            }
            postDelayed(this, 250);
        }
    };

    /**
     * Loads the button skins and item icons and builds the view tree. The questPanel callback
     * sends a confirm reply (action 1) and marks the record confirmed only when the host accepts
     * it.
     */
    PcQuestView(Context context, Typeface font, PcThinBoard skin, PcThinBoard selectSkin, Host host) {
        super(context);
        this.font = font;
        this.skin = skin;
        this.selectSkin = selectSkin;
        this.host = host;
        selectButtons = PcButtonSkin.load(context.getAssets(), "pc/ui/intro-controls/",
                "large_button_01.sub", "large_button_02.sub", "large_button_03.sub");
        confirmButtons = PcButtonSkin.load(context.getAssets(), "pc/ui/intro-controls/",
                "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
        icons = new PcItemIcons(context.getAssets());
        // For a non-legacy record the high bit of the index is set before sending, so index 5 is
        // sent as 0x80000005 while a legacy index 5 is sent unchanged. A confirmed legacy entry is
        // also dropped from letterState.
        questPanel = new PcQuestPanel(state, font, this::bitmap, record -> {
            if (enabled && !blocksGame() && host.reply(epoch, 1,
                    record.legacy ? record.index : (record.index | 0x80000000), 0, null)) {
                record.confirmed = true;
                if (record.legacy) {
                    letterState.remove(record.index);
                }
                refreshLetters();
                this.host.questListChanged();
            }
        });
        setVisibility(GONE);
        setClipChildren(false);
        setClickable(false);
        curtain = new Curtain(context);
        // Added first so it draws beneath the shortcut column and the dialog.
        addView(curtain, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        letters = new LinearLayout(context);
        letters.setOrientation(LinearLayout.VERTICAL);
        letterScroll = new ScrollView(context);
        letterScroll.setFillViewport(false);
        letterScroll.setVerticalScrollBarEnabled(false);
        letterScroll.addView(letters, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(letterScroll, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));
        // While the dialog blocks the game, touches that reach the backdrop are consumed here
        // instead of passing through to the game.
        modal = new FrameLayout(context) {
            @Override
            public boolean onTouchEvent(MotionEvent event) { return blocksGame(); }
        };
        modal.setVisibility(GONE);
        addView(modal, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        board = new FrameLayout(context);
        board.setClickable(true);
        // These size and gravity values are replaced by resizeBoard as soon as the view has a
        // size.
        modal.addView(board, new FrameLayout.LayoutParams(700, 300, Gravity.CENTER));
        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        board.addView(scroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(20, 20, 20, 20);
        scroll.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // text holds the growing prose and timer shows the confirm countdown. Both stay in content
        // across pages while the other page views are added and removed around them.
        text = line();
        text.setGravity(Gravity.LEFT);
        content.addView(text, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        timer = line();
        timer.setVisibility(GONE);
        content.addView(timer);
    }

    /**
     * Builds a text view in the overlay font with light grey text and a fixed line pitch.
     */
    private TextView line() {
        TextView view = new TextView(getContext());
        view.setTypeface(font);
        view.setTextColor(0xffdddddd);
        PcTextSizes.set(view, Gravity.NO_GRAVITY, 12, 8);
        view.setIncludeFontPadding(false);
        // Extra spacing equals 16 minus the font's natural spacing, so lines sit 16 px apart for
        // any font. A font spacing of 14 adds 2.
        view.setLineSpacing(16 - view.getPaint().getFontSpacing(), 1);
        view.setTextDirection(TEXT_DIRECTION_FIRST_STRONG);
        return view;
    }

    private String label(String key) {
        // Without a loaded locale the raw key is shown.
        return locale == null ? key : locale.label(key);
    }

    private String translated(String text) {
        // After locale lookup, the [ENTER] marker becomes a real newline.
        return locale == null ? text : locale.literal(text).replace("[ENTER]", "\n");
    }

    PcQuestPanel questPanel() {
        return questPanel;
    }

    boolean blocksGame() {
        // True only while enabled and the modal dialog is showing. Touch, key and list-opening
        // paths all check it.
        return enabled && modal.getVisibility() == VISIBLE;
    }

    boolean cinematic() {
        // Any skin other than 0 counts as cinematic, except the confirm packet layout (mode 8).
        return blocksGame() && skinType != 0 && mode != 8;
    }

    boolean hitScreen(float x, float y) {
        // The shortcut column counts as a hit only while it is visible and the point falls inside
        // it.
        return enabled && (blocksGame() || inside(letterScroll, x, y));
    }

    /**
     * Compares the point with the view's on-screen position, stretching the width and height by
     * the view's own scale factors.
     */
    private static boolean inside(View view, float x, float y) {
        if (view.getVisibility() != VISIBLE) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return x >= location[0] && y >= location[1] &&
                x < location[0] + view.getWidth() * view.getScaleX() &&
                y < location[1] + view.getHeight() * view.getScaleY();
    }

    /**
     * Call order matters: packets are applied first, then the enabled flag, then a locale reload,
     * and only then are queued dialogs shown.
     */
    void update(boolean quest, byte[][] packets) {
        if (packets != null) {
            for (byte[] packet : packets) if (packet != null && packet.length != 0) try {
                // A five-byte type 0 packet carries the epoch word at offset 1. A different epoch
                // wipes all quest and dialog state before it is adopted.
                if (packet[0] == 0 && packet.length == 5) {
                    int newEpoch = PcQuestScript.word(packet, 1);
                    if (epoch != newEpoch) {
                        clear();
                        epoch = newEpoch;
                    }
                } else if ((packet[0] & 0xff) == 0x51) {
                    state.receive(packet, SystemClock.elapsedRealtime());
                    refreshLetters();
                    host.questListChanged();
                } else if ((packet[0] & 0xff) == 0x2d || (packet[0] & 0xff) == 0x2e) {
                    if (pending.size() >= 128) {
                        throw new IllegalArgumentException("Quest queue full");
                    }
                    pending.add(packet);
                }
            } catch (IllegalArgumentException error) {
                Log.e("PcQuest", "Quest packet rejected", error);
            }
        }
        if (enabled != quest) {
            enabled = quest;
            setVisibility(quest ? VISIBLE : GONE);
            // Removing the clock first keeps a single 250 ms loop running after repeated toggles.
            removeCallbacks(clock);
            if (quest) {
                clock.run();
                refreshLetters();
            } else {
                closeDialog();
                curtain.reset();
                host.changed();
            }
        }
        if (!enabled) return;
        // Reloads the locale whenever the game's locale revision changes. A failed load returns
        // before showPending, so queued dialogs wait until a later update succeeds.
        if (localeRevision != PcGameLocale.revision()) try {
            locale = new PcQuestLocale(name -> PcAssets.open(getContext().getAssets(), name),
                    PcGameLocale.language());
            localeRevision = PcGameLocale.revision();
            questPanel.locale(locale);
            refreshLetters();
            host.questListChanged();
        } catch (IOException error) {
            Log.e("PcQuest", "Quest locale unavailable", error);
            return;
        }
        showPending();
    }

    /**
     * Resets everything tied to the old epoch. refreshLetters last rebuilds the now empty shortcut
     * column and tells the host the list changed.
     */
    private void clear() {
        pending.clear();
        state.clear();
        letterState.clear();
        rawLetters.clear();
        letters.removeAllViews();
        questPanel.clear();
        closeDialog();
        curtain.reset();
        refreshLetters();
    }

    /**
     * First pulls every 0x2d packet whose skin byte is 0 out of the queue, whatever its position,
     * and runs it at once without a dialog. Only then, if no dialog is open, is the oldest
     * remaining packet shown.
     */
    private void showPending() {
        if (!enabled || locale == null) return;

        Iterator<byte[]> immediate = pending.iterator();
        while (immediate.hasNext()) {
            byte[] packet = immediate.next();
            if ((packet[0] & 0xff) == 0x2d && packet.length >= 6 && packet[3] == 0) {
                immediate.remove();
                skinless(packet);
            }
        }
        if (modal.getVisibility() == VISIBLE || pending.isEmpty()) return;
        byte[] packet = pending.remove();
        if ((packet[0] & 0xff) == 0x2e) confirm(packet);
        else start(packet);
    }

    /**
     * Runs a dialog-less script. Only background commands, DONE and LETTER are accepted; anything
     * else is logged and skipped.
     */
    private void skinless(byte[] packet) {
        captureLetters(PcQuestScript.wireText(packet, 6, packet.length - 6));
        try {
            for (PcQuestScript.Command command : PcQuestScript.parse(
                    locale.format(PcQuestScript.wireText(packet, 6, packet.length - 6)))) {
                if (background(command) || command.name.equals("DONE") || command.name.equals("LETTER")) continue;
                Log.w("PcQuest", "Unsupported skinless command: " + command.name);
            }
        } catch (IllegalArgumentException error) {
            Log.e("PcQuest", "Invalid quest script", error);
        }
    }

    /**
     * Handles commands that need no dialog and returns true for them. Those are quest buttons, map
     * signals, camera commands, ignored message-position commands and END_CONFIRM_WAIT, which
     * closes the dialog only in confirm-wait mode.
     */
    private boolean background(PcQuestScript.Command command) {
        switch (command.name) {
            case "QUESTBUTTON":
                // The entry captured from the unformatted text wins when one exists for this idx.
                // Otherwise the formatted arguments are used.
                letterState.put(command.number("idx"), rawLetters.getOrDefault(command.number("idx"),
                        new Letter(command.number("idx"), command.arg("name"),
                                command.arg("icon_name"), command.arg("icon_type"))));
                refreshLetters();
                return true;
            case "QUESTBUTTON_CLOSE":
                letterState.remove(command.number("idx"));
                refreshLetters();
                return true;
            case "ADDMAPSIGNAL":
            case "CLEARMAPSIGNAL":
            case "SETCMAPPOS":
                host.command(command);
                return true;
            case "SETMSGPOS":
            case "ADJMSGPOS":
                return true;
            case "RESTORE_CAMERA":
            case "SET_CAMERA":
            case "BLEND_CAMERA":
                host.command(command);
                return true;
            case "END_CONFIRM_WAIT":
                if (mode == 4) closeDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * The half-word at offset 1 must equal the packet length, so truncated or padded packets are
     * ignored. All per-dialog state is reset before parsing, and a parse failure leaves the modal
     * hidden.
     */
    private void start(byte[] packet) {
        if (packet.length < 6 || PcQuestScript.half(packet, 1) != packet.length) return;
        skinType = packet[3] & 0xff;
        parchment = null;
        requestedWidth = 700;
        requestedHeight = 390;
        resetPage();
        mode = 0;
        deadline = 0;
        replySent = false;
        position = 0;
        letterOffset = 0;
        delay = 0;
        waiting = false;
        captureLetters(PcQuestScript.wireText(packet, 6, packet.length - 6));
        try {
            commands = PcQuestScript.parse(locale.format(PcQuestScript.wireText(packet, 6,
                    packet.length - 6)));
        } catch (IllegalArgumentException error) {
            Log.e("PcQuest", "Invalid quest script", error);
            return;
        }
        // The modal becomes visible before advance runs because advance returns at once while the
        // modal is hidden.
        modal.setVisibility(VISIBLE);
        bringToFront();
        resizeBoard();
        host.changed();
        advance();
        // Set after advance because advance can change mode, which cinematic depends on. Cinematic
        // dialogs hide the shortcut column.
        letterScroll.setAlpha(cinematic() ? 0 : 1);
    }

    /**
     * Scans the unformatted script for QUESTBUTTON commands only. A parse failure is logged and
     * whatever was captured before it is kept.
     */
    private void captureLetters(String document) {
        try {
            for (PcQuestScript.Command command : PcQuestScript.parse(document)) {
                if (command.name.equals("QUESTBUTTON")) {
                    rawLetters.put(command.number("idx"), new Letter(command.number("idx"),
                            command.arg("name"), command.arg("icon_name"), command.arg("icon_type")));
                }
            }
        } catch (IllegalArgumentException error) {
            Log.w("PcQuest", "Malformed raw quest event", error);
        }
    }

    /**
     * Called when the current line reaches its limit. linePrinted is the character count since the
     * last newline. It breaks at the last space or tab on that line, or appends a hard newline,
     * and returns the new line's length.
     */
    private int wrapLastWord(int linePrinted) {
        int lineStart = prose.length() - linePrinted;
        int wordBreak = -1;
        for (int i = prose.length() - 1; i >= lineStart; i--) {
            if (prose.charAt(i) == ' ' || prose.charAt(i) == '\t') { wordBreak = i; break; }
        }
        // Example: the line "hello world" at its limit has its space 5 characters in, which
        // becomes a newline, and 11 - 5 - 1 = 5 characters (world) carry over. A space in the
        // first position of the line is not used as a break.
        if (wordBreak > lineStart) {
            prose.replace(wordBreak, wordBreak + 1, "\n");
            return prose.length() - wordBreak - 1;
        }
        prose.append('\n');
        return 0;
    }

    /**
     * Appends text with line wrapping and the current color. The line count continues from the
     * text already printed, so wrapping stays correct across several calls on one line.
     */
    private void append(String rawText) {
        int colorStart = prose.length();
        int linePrinted = 0;
        for (int i = prose.length() - 1; i >= 0 && prose.charAt(i) != '\n'; i--) linePrinted++;
        // Characters per line: 36 for skin 3, 40 when the game language is ae, 50 otherwise.
        int lineLimit = skinType == 3 ? 36 :
                "ae".equals(PcGameLocale.language()) ? 40 : 50;
        int offset = 0;
        while (offset < rawText.length()) {
            // A complete |Iemoji/ … |i token is rendered as one decorated image and counts as a
            // single character. An unterminated token is printed as plain text.
            if (rawText.startsWith("|Iemoji/", offset)) {
                int close = rawText.indexOf("|i", offset + 8);
                if (close >= 0) {
                    prose.append(new PcChatDecoration(getContext()).decorate(
                            rawText.substring(offset, close + 2),
                            "", text.getTextSize(), Color.WHITE, null));
                    offset = close + 2;
                    if (++linePrinted >= lineLimit) linePrinted = wrapLastWord(linePrinted);
                    continue;
                }
            }
            // Steps by code point so that surrogate pairs are never split across a wrap.
            int codePoint = rawText.codePointAt(offset);
            offset += Character.charCount(codePoint);
            prose.append(new String(Character.toChars(codePoint)));
            if (codePoint == '\n') linePrinted = 0;
            else if (++linePrinted >= lineLimit) linePrinted = wrapLastWord(linePrinted);
        }
        // One span covers everything appended in this call, so later color changes do not recolor
        // earlier text.
        prose.setSpan(new ForegroundColorSpan(color), colorStart, prose.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(prose);
    }

    /**
     * Runs commands until one needs to wait. Every exit that pauses either posts step or depends
     * on a button, closeDialog or the WAIT flag to resume.
     */
    private void advance() {
        if (!enabled || modal.getVisibility() != VISIBLE || waiting) return;
        // At most 4096 commands run per call. If commands remain after that, the code at the end
        // posts step to continue on a later frame.
        for (int guard = 0; position < commands.size() && guard++ < 4096;) {
            PcQuestScript.Command command = commands.get(position);
            // With a delay active, each tick types one code point, or one whole emoji token, then
            // reposts itself at no less than 16 ms. When the value is used up, the position moves
            // past it.
            if (command.name.equals("LETTER") && delay > 0) {
                String literal = translated(command.arg("value"));
                if (letterOffset < literal.length()) {
                    int nextOffset = letterOffset + Character.charCount(literal.codePointAt(letterOffset));
                    if (literal.startsWith("|Iemoji/", letterOffset)) {
                        int close = literal.indexOf("|i", letterOffset + 8);
                        if (close >= 0) {
                            nextOffset = close + 2;
                        }
                    }
                    append(literal.substring(letterOffset, nextOffset));
                    letterOffset = nextOffset;
                    postDelayed(step, Math.max(16, delay));
                    return;
                }
                letterOffset = 0;
                position++;
                continue;
            }
            // The position moves on before handling, so paused commands resume at the next one.
            position++;
            // Only consecutive tooltip inserts share one preview row; any other command starts a
            // fresh row next time.
            if (!command.name.equals("INSERT_IMAGE_SHOW_ITEM_TOOLTIP")) itemPreviewRow = null;
            if (background(command)) continue;
            switch (command.name) {
                case "TOPIMAGE":
                case "IMAGE":
                case "LEFTIMAGE":
                case "BGIMAGE":
                case "TITLE_IMAGE":
                    image(command);
                    break;
                case "LETTER":
                    append(translated(command.arg("value")));
                    break;
                case "ITEM":
                    append(locale.name("IN", command.number("value")));
                    break;
                case "MOB":
                    append(locale.name("MN", command.number("value")));
                    break;
                case "NEXT":
                    mode = 2;
                    // The NEXT reply is action 0 with value 0xfe, the same reply back() sends
                    // outside question and input modes.
                    button(label("UI_NEXT"), () -> send(0, 0xfe, 0, null));
                    break;
                case "ENTER":
                    append("\n");
                    break;
                case "CLEAR_TEXT":
                case "CLEAR":
                    resetPage();
                    break;
                case "WINDOW_SIZE":
                    // Sizes are clamped to 280..1200 by 150..1000, so a width of 2000 becomes
                    // 1200.
                    requestedWidth = Math.max(280, Math.min(1200, command.number("width")));
                    requestedHeight = Math.max(150, Math.min(1000, command.number("height")));
                    resizeBoard();
                    break;
                case "QUESTION":
                    question(command);
                    break;
                case "INPUT":
                    input(false);
                    break;
                case "INSERT_IMAGE":
                case "INSERT_IMAGE_SHOW_ITEM_TOOLTIP":
                case "INSERT_ITEM_TOOLTIP_BY_CELL":
                    insertImage(command);
                    break;
                case "SELECT_ITEM":
                    selectItem();
                    break;
                case "DUNGEON_RESULT":
                    dungeon(command);
                    break;
                case "DELAY":
                    // Per-character delay is clamped to 0..2000 ms.
                    delay = Math.max(0, Math.min(2000, command.number("value")));
                    break;
                case "/DELAY":
                    delay = 0;
                    break;
                case "COLOR":
                case "COLOR256":
                    // COLOR components are fractions scaled to 0..255, while COLOR256 components
                    // are used as given. For example, COLOR r=0.5 gives round(127.5) = 128.
                    float scale = command.name.equals("COLOR") ? 255f : 1f;
                    color = Color.rgb(clamp(command.decimal("r") * scale),
                            clamp(command.decimal("g") * scale), clamp(command.decimal("b") * scale));
                    break;
                case "/COLOR":
                case "/COLOR256":
                    color = 0xffffffff;
                    break;
                case "TEXT_HORIZONTAL_ALIGN_CENTER":
                    centered = true;
                    text.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
                case "WHITE_IN":
                case "FADE_IN":
                case "WHITE_OUT":
                case "FADE_OUT": {
                    // Waits for the fade's own duration before running the next command.
                    long duration = curtain.fade(command.name, command.decimal("speed"));
                    postDelayed(step, duration);
                    return;
                }
                case "CONFIRM_WAIT":
                    mode = 4;
                    // The timeout is in seconds and is converted to a millisecond deadline, which
                    // the clock counts down on the timer line.
                    deadline = SystemClock.elapsedRealtime() + Math.max(0, command.number("timeout")) * 1000L;
                    timer.setVisibility(VISIBLE);
                    button(label("UI_CANCEL"), () -> send(0, 0xfe, 0, null));
                    break;
                case "SLEEP":
                    // Pauses for 0..60000 ms.
                    postDelayed(step, Math.max(0, Math.min(60000, command.number("value"))));
                    return;
                case "WAIT":
                    waiting = true;
                    return;
                case "DONE":
                    mode = 3;
                    // Skin 5 dialogs close on DONE without an OK button.
                    if (skinType == 5) {
                        closeDialog();
                        showPending();
                        return;
                    }
                    button(label("UI_OK"), () -> {
                        closeDialog();
                        showPending();
                    });
                    break;
                case "RUN_CINEMA":
                    // cinema posts step itself, including when loading fails.
                    cinema(command.arg("value"));
                    return;
                default:
                    Log.w("PcQuest", "Unknown PC quest event: " + command.name);
                    break;
            }
        }
        // When the script ends with nothing awaiting input (mode 0) it closes itself, except for
        // skin 5, which stays open.
        if (position < commands.size()) post(step);
        else if (mode == 0 && skinType != 5) {
            closeDialog();
            showPending();
        }
    }

    /**
     * Rounds to the nearest integer and clamps to a color channel's 0..255 range.
     */
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Clears the page for new content. Cancelling step also stops any scheduled typing, sleep or
     * fade continuation from the previous content.
     */
    private void resetPage() {
        itemPreviewRow = null;
        removeCallbacks(step);
        prose.clear();
        text.setText("");
        color = 0xffffffff;
        content.setPadding(20, 20, 20, 20);
        text.setVisibility(VISIBLE);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        timer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        choices.clear();
        choicePrevious = choiceNext = null;
        choicePage = 0;
        text.setGravity(Gravity.LEFT);
        centered = false;
        // Page views may live in content or in board, so each one is removed from both parents.
        for (View image : pageImages) {
            content.removeView(image);
            board.removeView(image);
        }
        pageImages.clear();
        for (Button answer : answers) content.removeView(answer);
        answers.clear();
        if (input != null) content.removeView(input);
        input = null;
        timer.setVisibility(GONE);
        scroll.scrollTo(0, 0);
    }

    /**
     * Adds an answer button to content and records it in answers, which key() uses for Enter.
     * Callers that want the button somewhere else remove it from content and reparent it.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(getContext());
        button.setText(translated(label));
        button.setTypeface(font);
        PcTextSizes.set(button, Gravity.NO_GRAVITY, 12, 8);
        button.setTextColor(skinType == 3 ? Color.BLACK : Color.WHITE);
        button.setAllCaps(false);
        button.setPadding(4, 0, 4, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setStateListAnimator(null);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(skinType == 3 ? 0x50404040 : 0x40aaaacc));
        states.addState(new int[]{android.R.attr.state_focused},
                new ColorDrawable(skinType == 3 ? 0x50606060 : 0x40ddddff));
        states.addState(new int[0], new ColorDrawable(skinType == 3 ? 0x50000000 : 0x40999999));
        button.setBackground(states);
        // The width is capped at 280 and also kept 40 px narrower than the board. A 184-wide board
        // gives 144.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                Math.min(280, requestedWidth - 40), 26);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = 6;
        content.addView(button, params);
        answers.add(button);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Each answer replies with action 0 and its position among the arguments. answerCount also
     * feeds back(), which picks the last answer.
     */
    private void question(PcQuestScript.Command command) {
        answerCount = command.args.size();
        mode = 1;
        choicePage = 0;
        if (skinType == 3) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            pageImages.add(row);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(224, 32);
            // Offsets the content padding so the row starts 16 px from the board edge. The default
            // padding of 20 gives -4.
            rowParams.leftMargin = 16 - content.getPaddingLeft();
            content.addView(row, rowParams);
            int index = 0;
            for (String value : command.args.values()) {
                int answer = index++;
                Button option = button(value, () -> send(0, answer, 0, null));
                content.removeView(option);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(106, 26);
                params.rightMargin = 6;
                row.addView(option, params);
            }
            return;
        }

        // The page size depends on how many lines of prose are already on screen.
        int lines = 1;
        for (int i = 0; i < prose.length(); i++) if (prose.charAt(i) == '\n') lines++;
        choicePageSize = PcQuestLayout.pageSize(lines);
        int index = 0;
        for (String value : command.args.values()) {
            int answer = index++;
            Button option = button(value, () -> send(0, answer, 0, null));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    Math.min(560, requestedWidth - 140), 26);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.topMargin = 6;
            option.setLayoutParams(params);
            choices.add(option);
        }
        if (PcQuestLayout.pageCount(answerCount, choicePageSize) > 1) {
            choicePrevious = button(label("UI_PREVPAGE"), () -> {
                choicePage--;
                refreshChoicePage();
            });
            choiceNext = button(label("UI_NEXTPAGE"), () -> {
                choicePage++;
                refreshChoicePage();
            });
            content.removeView(choicePrevious);
            content.removeView(choiceNext);
            FrameLayout controls = new FrameLayout(getContext());
            pageImages.add(controls);
            LinearLayout.LayoutParams controlsParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 26);
            // A negative top margin of the row's own height lifts the arrow row up beside the
            // previous row. The -10 side margins reach into the content padding.
            controlsParams.topMargin = -26;
            controlsParams.leftMargin = controlsParams.rightMargin = -10;
            content.addView(controls, controlsParams);
            controls.addView(choicePrevious, new FrameLayout.LayoutParams(52, 26,
                    Gravity.LEFT));
            controls.addView(choiceNext, new FrameLayout.LayoutParams(52, 26,
                    Gravity.RIGHT));
        }
        refreshChoicePage();
    }

    /**
     * Clamps the page and shows only that page's answers. With a page size of 3, answer 4 gives 4
     * / 3 = 1 and is shown only on page 1.
     */
    private void refreshChoicePage() {
        int pages = PcQuestLayout.pageCount(answerCount, choicePageSize);
        choicePage = Math.max(0, Math.min(pages - 1, choicePage));
        for (int i = 0; i < choices.size(); i++) {
            choices.get(i).setVisibility(i / choicePageSize == choicePage ? VISIBLE : GONE);
        }
        if (choicePrevious != null) choicePrevious.setVisibility(choicePage > 0 ? VISIBLE : GONE);
        if (choiceNext != null) choiceNext.setVisibility(choicePage + 1 < pages ?
                VISIBLE : GONE);
        scroll.scrollTo(0, 0);
    }

    /**
     * Adds a text box and OK button. Enter on the keyboard and OK share one submit path, and an
     * input that cannot be encoded shows an error instead of sending.
     */
    private void input(boolean name) {
        mode = name ? 6 : 5;
        input = new PcIntroEditText(getContext());
        input.setTypeface(font);
        input.setTextColor(Color.WHITE);
        PcTextSizes.set(input, Gravity.NO_GRAVITY, 12, 8);
        input.setSingleLine(!name);
        input.setPadding(3, 2, 3, 2);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setBackground(new Drawable() {
            private final Paint p = new Paint();
            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                p.setColor(Color.BLACK); canvas.drawRect(bounds, p);
                p.setStrokeWidth(1); p.setColor(0xff333333);
                canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, p);
                canvas.drawLine(bounds.left, bounds.top, bounds.left, bounds.bottom, p);
                p.setColor(0xffb3b3b3);
                canvas.drawLine(bounds.left, bounds.bottom - 1, bounds.right, bounds.bottom - 1, p);
                canvas.drawLine(bounds.right - 1, bounds.top, bounds.right - 1, bounds.bottom, p);
            }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter filter) { }
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        });
        // The typed length is limited to 30 characters for the short form, while the encoded limit
        // below is 64.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(name ? 128 : 30)});
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                name ? 340 : 200, name ? 54 : 24);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = 15;
        content.addView(input, params);
        Runnable submit = () -> {
            // A null encoding marks rejected text. It is never sent, and the field shows the
            // localized error.
            byte[] encoded = PcQuestScript.input(input.getText().toString(), name ? 128 : 64);
            if (encoded == null) input.setError(label("CREATE_ERROR_INSULT_NAME"));
            else send(name ? 5 : 2, 0, 0, encoded);
        };
        button(label("UI_OK"), submit);
        input.setOnEditorActionListener((view, action, event) -> {
            submit.run();
            return true;
        });
        input.requestFocus();
        // Posted so the keyboard is requested after the field is attached. The null check covers a
        // page reset in between.
        input.post(() -> {
            if (input != null) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Sends at most one accepted reply per dialog. A reply after the deadline just closes the
     * dialog, and a reply the host refuses leaves the dialog open for another try.
     */
    private void send(int action, int value, int extra, byte[] text) {
        if (replySent || !enabled) return;
        if (deadline > 0 && SystemClock.elapsedRealtime() >= deadline) {
            closeDialog();
            showPending();
            return;
        }
        if (host.reply(epoch, action, value, extra, text)) {
            replySent = true;
            closeDialog();
            showPending();
        }
    }

    /**
     * Maps back to the reply for the current mode. Input submits the current text, item select
     * cancels with -1, confirm sends 0 (cancel), a question picks its last answer (3 answers gives
     * 2), and anything else sends 0xfe. It returns true whenever the dialog is visible, even if
     * nothing is sent.
     */
    boolean back() {
        if (modal.getVisibility() != VISIBLE) return false;
        if (mode == 5 || mode == 6) {
            byte[] name = PcQuestScript.input(input == null ? "" : input.getText().toString(),
                    mode == 6 ? 128 : 64);
            if (name != null) send(mode == 6 ? 5 : 2, 0, 0, name);
        } else if (mode == 7) send(4, -1, 0, null);
        else if (mode == 8) send(3, 0, confirmPid, null);
        else send(0, mode == 1 ? Math.max(0, answerCount - 1) : 0xfe, 0, null);
        return true;
    }
    /**
     * While the dialog blocks, every key is consumed unless a text box exists. Enter presses the
     * first visible answer once per physical press, because repeats are ignored.
     */
    boolean key(KeyEvent event) {
        if (!blocksGame()) return false;
        if (input != null) return false;

        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 &&
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
                event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
            for (Button answer : answers) {
                if (answer.getVisibility() == VISIBLE) {
                    answer.performClick();
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Hides the dialog without clearing its page. The next start or confirm resets the page. Map
     * signals are always cleared and the cinematic bars retract.
     */
    private void closeDialog() {
        removeCallbacks(step);
        waiting = false;
        deadline = 0;
        mode = 0;
        if (input != null) ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(input.getWindowToken(), 0);
        modal.setVisibility(GONE);
        letterScroll.setAlpha(1);
        curtain.conversation(false, 1f);
        host.command(new PcQuestScript.Command("CLEARMAPSIGNAL", new LinkedHashMap<>()));
        host.changed();
    }

    /**
     * Refreshes the shortcut only when the computed scale actually changes, which avoids
     * rebuilding the buttons on every measure pass.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        float scale = PcResponsiveLayout.shortcutScale(MeasureSpec.getSize(widthSpec),
                MeasureSpec.getSize(heightSpec), getResources().getDisplayMetrics().density);
        if (Float.compare(hudScale, scale) != 0) {
            hudScale = scale;
            refreshLetters();
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        resizeBoard();
    }

    /**
     * Scales the board to fit the view. The unscaled size is capped both by the requested size and
     * by the free space divided by the scale. For example, an 800 px wide view at scale 1.2 with
     * width 700 requested gives min(700, (800-32)/1.2 = 640) = 640.
     */
    private void resizeBoard() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (viewWidth <= 0 || viewHeight <= 0) return;
        float scale = PcQuestLayout.scale(viewWidth, viewHeight, requestedWidth, requestedHeight);
        int scaledWidth = Math.min(requestedWidth,
                Math.round((viewWidth - 32f) / scale));
        int scaledHeight = Math.min(requestedHeight,
                Math.round((viewHeight - 48f) / scale));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth,
                scaledHeight, skinType == 5 ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.CENTER);
        board.setScaleX(scale);
        board.setScaleY(scale);
        // Skin 5 is pinned to the bottom and scales from its bottom edge. Other skins scale about
        // their center.
        if (skinType == 5) {
            params.bottomMargin = Math.round(44 * scale);
            board.setPivotX(scaledWidth / 2f);
            board.setPivotY(scaledHeight);
        } else {
            board.setPivotX(scaledWidth / 2f);
            board.setPivotY(scaledHeight / 2f);
        }
        board.setLayoutParams(params);

        // Item select uses the selection skin, skin 5 has no frame, and skin 3 with a BGIMAGE uses
        // the parchment bitmap at its own density.
        PcThinBoard boardSkin = mode == 7 ? selectSkin : skin;
        boolean parchment = skinType == 3 && this.parchment != null;
        if (parchment) {
            BitmapDrawable paper = new BitmapDrawable(getResources(), this.parchment);
            paper.setTargetDensity(this.parchment.getDensity());
            paper.setGravity(Gravity.TOP | Gravity.LEFT);
            board.setBackground(paper);
        } else {
            board.setBackground(skinType == 5 || boardSkin == null ? null :
                    boardSkin.create(getResources(), scaledWidth, scaledHeight));
        }
        // The parchment is shifted left by at most 190 scaled px, and never so far that less than
        // 8 px remains at the left edge.
        board.setTranslationX(parchment ? -Math.min(190f * scale,
                Math.max(0f, (viewWidth - scaledWidth * scale) / 2f - 8f)) : 0f);
        if (modal.getVisibility() == VISIBLE) {
            // The bar height is 72 times the screen size relative to 1280x800. A 1920x1080 screen
            // gives min(1.5, 1.35) × 72 ≈ 97 px.
            curtain.conversation(skinType != 0 && mode != 8,
                    Math.min(viewWidth / 1280f, viewHeight / 800f));
        }
    }

    /**
     * Shows a fixed-layout yes/no prompt from a packet of exactly 138 bytes. It holds text from
     * offset 1 (129 bytes), a timeout in seconds at 130 and an id at 134. No script runs, and OK
     * or Cancel reply action 3 with value 1 or 0 and the id.
     */
    private void confirm(byte[] packet) {
        if (packet.length != 138) return;
        skinType = 1;
        requestedWidth = 280;
        requestedHeight = 105;
        resetPage();
        mode = 8;
        replySent = false;
        confirmPid = PcQuestScript.word(packet, 134);
        deadline = SystemClock.elapsedRealtime() + Math.max(0, PcQuestScript.word(packet, 130)) * 1000L;
        content.setPadding(0, 25, 0, 0);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(1);
        text.setText(translated(PcQuestScript.wireText(packet, 1, 129)));
        text.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 16));
        timer.setGravity(Gravity.CENTER);
        timer.setVisibility(VISIBLE);
        LinearLayout.LayoutParams timerParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 16);
        timerParams.topMargin = 9;
        timer.setLayoutParams(timerParams);
        Button ok = button(label("UI_OK"), () -> send(3, 1, confirmPid, null));
        Button cancel = button(label("UI_CANCEL"), () -> send(3, 0, confirmPid, null));
        content.removeView(ok);
        content.removeView(cancel);
        pageImages.add(ok);
        pageImages.add(cancel);
        if (confirmButtons != null) {
            confirmButtons.apply(getResources(), ok);
            confirmButtons.apply(getResources(), cancel);
        }
        // The buttons are placed directly on the board at fixed offsets and tracked in pageImages
        // so the next resetPage removes them.
        FrameLayout.LayoutParams okParams = new FrameLayout.LayoutParams(61, 21);
        okParams.leftMargin = 100; okParams.topMargin = 68;
        board.addView(ok, okParams);
        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(61, 21);
        cancelParams.leftMargin = 180; cancelParams.topMargin = 68;
        board.addView(cancel, cancelParams);
        modal.setVisibility(VISIBLE);
        bringToFront();
        resizeBoard();
        host.changed();
    }

    /**
     * Shows a 5-column grid of eligible inventory items. Each record is 10 ints starting at offset
     * 3, with the window at +3, cell at +4, vnum at +5 and count at +6. Only window 1 items with a
     * positive count that the host allows are kept, up to 55 of them.
     */
    private void selectItem() {
        mode = 7;
        final int[] data = host.inventory();
        ArrayList<int[]> items = new ArrayList<>();
        if (PcInventoryState.valid(data)) for (int i = 0; i < data[2]; i++) {
            int offset = i * PcInventoryState.ITEM_WORDS;
            if (data[offset + 3] == 1 && data[offset + 6] > 0 &&
                    host.selectable(data[offset + 5]) && items.size() < 55) {
                items.add(new int[]{data[offset + 4], data[offset + 5], data[offset + 6]});
            }
        }
        // There are at least 3 rows. 12 items give (12 + 4) / 5 = 3 rows, 16 give 4. The board
        // height is 32 px per row plus 76.
        int rows = Math.max(3, (items.size() + 4) / 5);
        requestedWidth = 184;
        requestedHeight = 32 * rows + 76;
        text.setVisibility(GONE);
        content.setPadding(12, 34, 12, 40);
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(5);
        grid.setRowCount(rows);
        pageImages.add(grid);
        Bitmap slot = loadBitmap("pc/ui/character/public/slot_base.sub");
        for (int i = 0; i < rows * 5; i++) {
            FrameLayout cell = new FrameLayout(getContext());
            if (slot != null) cell.setBackground(new BitmapDrawable(getResources(), slot));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 5), GridLayout.spec(i % 5));
            params.width = params.height = 32;
            grid.addView(cell, params);
            if (i < items.size()) {
                int[] item = items.get(i);
                Bitmap icon = icons.find(item[1]);
                ImageView view = new ImageView(getContext());
                view.setImageBitmap(icon);
                cell.addView(view, new FrameLayout.LayoutParams(32, 32));
                cell.setContentDescription(locale.name("IN", item[1]));
                cell.setClickable(true);
                // Rechecks at tap time that the item is still selectable and still in that cell
                // before replying with action 4 and its cell.
                cell.setOnClickListener(v -> {
                    if (host.selectable(item[1]) && PcInventoryState.itemOffset(host.inventory(),
                            1, item[0], item[1]) >= 0) send(4, item[0], 0, null);
                });
                if (item[2] > 1) {
                    TextView count = line();
                    PcTextSizes.set(count, Gravity.NO_GRAVITY, 9, 8);
                    count.setText(Integer.toString(item[2]));
                    count.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                    cell.addView(count, new FrameLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            }
        }
        content.addView(grid, new LinearLayout.LayoutParams(160, rows * 32));

        Bitmap left = loadBitmap("pc/ui/inventory/titlebar_left.tga");
        Bitmap middle = loadBitmap("pc/ui/inventory/titlebar_center.tga");
        Bitmap right = loadBitmap("pc/ui/inventory/titlebar_right.tga");
        View title = new View(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setTypeface(font); paint.setColor(Color.WHITE);
                PcTitleBar.draw(canvas, paint, left, middle, right, 0, 0, getWidth());
                paint.setTextAlign(Paint.Align.CENTER);
                PcTextSizes.paint(paint, 10, Gravity.NO_GRAVITY);
                paint.setColor(0xfff0dfc0);
                canvas.drawText(label("SELECT_METIN_STONE_TITLE"),
                        getWidth() / 2f - 6, 15, paint);
            }
        };
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(169, 23);
        titleParams.leftMargin = 8; titleParams.topMargin = 7;
        board.addView(title, titleParams);
        pageImages.add(title);
        ImageButton close = new ImageButton(getContext());
        close.setPadding(0, 0, 0, 0);
        close.setBackgroundColor(0);
        close.setImageBitmap(loadBitmap("pc/ui/taskbar/close_button_01.sub"));
        close.setContentDescription(label("UI_CLOSE"));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(18, 18,
                Gravity.RIGHT | Gravity.TOP);
        closeParams.rightMargin = 11; closeParams.topMargin = 10;
        board.addView(close, closeParams);
        pageImages.add(close);
        // Both the corner close and the bottom button reply with action 4 and value -1, the same
        // as back() in this mode.
        close.setOnClickListener(v -> send(4, -1, 0, null));

        Button closeButton = button(label("CLOSE"), () -> send(4, -1, 0, null));
        content.removeView(closeButton);
        pageImages.add(closeButton);
        if (selectButtons != null) selectButtons.apply(getResources(), closeButton);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(120, 26,
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        buttonParams.bottomMargin = 8;
        board.addView(closeButton, buttonParams);
        resizeBoard();
    }

    /**
     * Resolves a script image path and caches the result. Missing assets are cached as null, so a
     * failed load is not retried until it is evicted.
     */
    private Bitmap bitmap(String path) {
        String asset = PcQuestScript.imagePath(path);
        if (asset == null) return null;
        if (bitmapCache.containsKey(asset)) return bitmapCache.get(asset);
        Bitmap bitmap = loadBitmap(asset);
        if (bitmapCache.size() >= 64) bitmapCache.remove(bitmapCache.keySet().iterator().next());
        bitmapCache.put(asset, bitmap);
        return bitmap;
    }

    /**
     * A .sub asset describes a region of an atlas. The atlas is looked for beside the .sub, then
     * under pc/quest/ui/, then under pc/ui/character/, and a region outside the sheet yields null
     * instead of an exception.
     */
    private Bitmap loadBitmap(String asset) {
        if (asset.endsWith(".sub")) {
            PcUiSubImage metadata = PcUiSubImage.load(getContext().getAssets(), asset);
            if (metadata == null) return null;
            Bitmap sheet = PcUiTextures.load(getContext().getAssets(), asset.substring(0,
                    asset.lastIndexOf('/') + 1) + metadata.atlasName.toLowerCase(Locale.ROOT));
            if (sheet == null) sheet = PcUiTextures.load(getContext().getAssets(),
                    "pc/quest/ui/" + metadata.atlasName.toLowerCase(Locale.ROOT));
            if (sheet == null) sheet = PcUiTextures.load(getContext().getAssets(),
                    "pc/ui/character/" + metadata.atlasName.toLowerCase(Locale.ROOT));
            if (sheet == null || metadata.source.right > sheet.getWidth() ||
                    metadata.source.bottom > sheet.getHeight()) return null;
            return Bitmap.createBitmap(sheet, metadata.source.left, metadata.source.top,
                    metadata.source.width(), metadata.source.height());
        }
        return PcUiTextures.load(getContext().getAssets(), asset);
    }

    /**
     * IMAGE is placed absolutely at x,y beneath the other board children. BGIMAGE becomes the
     * parchment on skin 3 and the board background otherwise. Other kinds go at the top of
     * content, at most 180 px high.
     */
    private void image(PcQuestScript.Command command) {
        Bitmap bitmap = bitmap(command.arg("src"));
        if (bitmap == null) return;
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        pageImages.add(view);
        if (command.name.equals("IMAGE")) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bitmap.getWidth(),
                    bitmap.getHeight());
            params.leftMargin = command.number("x");
            params.topMargin = command.number("y");
            board.addView(view, 0, params);
            return;
        }
        if (command.name.equals("BGIMAGE") && skinType == 3) {
            // The parchment fixes the board at 256x333 and pushes text 120 px down below the
            // artwork.
            parchment = bitmap; requestedWidth = 256; requestedHeight = 333;
            content.setPadding(20, 120, 20, 8); resizeBoard(); return;
        }
        if (command.name.equals("BGIMAGE")) {
            board.setBackground(new BitmapDrawable(getResources(), bitmap));
            return;
        }
        content.addView(view, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                Math.min(180, bitmap.getHeight())));
        if (command.name.equals("TITLE_IMAGE")) {
            // The title fades in over 500 ms, holds for 1000 ms and fades out, but keeps its place
            // in the layout while invisible.
            view.setAlpha(0);
            view.animate().alpha(1).setDuration(500).withEndAction(() ->
                    view.animate().alpha(0).setStartDelay(1000).setDuration(500)).start();
        }
    }

    /**
     * Row of equal-width cells for up to three item previews, centered by half-weight spacers.
     * With two cells the weights sum to 3, so each cell takes a third of the width. lastIndex
     * records the last slot filled, so a repeated or lower slot starts a new row.
     */
    private final class ItemPreviewRow extends LinearLayout {
        final LinearLayout[] cells;
        final int total;
        int lastIndex = -1;

        ItemPreviewRow(int count) {
            super(PcQuestView.this.getContext());
            total = count;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.TOP);
            cells = new LinearLayout[count];
            addView(new View(getContext()), new LinearLayout.LayoutParams(0,
                    1, 0.5f));
            for (int i = 0; i < count; i++) {
                LinearLayout cell = new LinearLayout(getContext());
                cell.setOrientation(VERTICAL);
                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                cells[i] = cell;
                addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,
                        1));
            }
            addView(new View(getContext()), new LinearLayout.LayoutParams(0,
                    1, 0.5f));
        }
    }

    /**
     * Adds an item picture with its name, plus an optional description, and lets a tap open the
     * item tooltip. vnum falls back to idx. The cell variant takes the vnum from the inventory
     * entry at the given window and cell, and the last match wins.
     */
    private void insertImage(PcQuestScript.Command command) {
        int vnum = command.number("vnum");
        if (vnum == 0) vnum = command.number("idx");
        if (command.name.equals("INSERT_ITEM_TOOLTIP_BY_CELL")) {
            int[] data = host.inventory();
            if (PcInventoryState.valid(data)) for (int i = 0; i < data[2]; i++) {
                int offset = i * PcInventoryState.ITEM_WORDS;
                if (data[offset + 3] == command.number("window_type") &&
                        data[offset + 4] == command.number("cell")) vnum = data[offset + 5];
            }
        }
        int slot = command.number("index");
        int count = command.number("total");
        // Inline previews need total between 1 and 3 and an index inside that total. Anything else
        // falls back to a stacked 64 px image with its title in the prose.
        boolean inlinePreview = command.name.equals("INSERT_IMAGE_SHOW_ITEM_TOOLTIP") &&
                count >= 1 && count <= 3 && slot >= 0 && slot < count;
        LinearLayout previewCell = null;
        if (inlinePreview) {
            if (itemPreviewRow == null || itemPreviewRow.total != count ||
                    slot <= itemPreviewRow.lastIndex) {
                itemPreviewRow = new ItemPreviewRow(count);
                pageImages.add(itemPreviewRow);
                content.addView(itemPreviewRow, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            itemPreviewRow.lastIndex = slot;
            previewCell = itemPreviewRow.cells[slot];
        }
        Bitmap bitmap = command.arg("image_name").isEmpty() ? icons.find(vnum) :
                bitmap(command.arg("image_name"));
        // In a preview row the image view is added even without a bitmap, so every cell keeps its
        // slot.
        if (bitmap != null || inlinePreview) {
            ImageView view = new ImageView(getContext());
            view.setImageBitmap(bitmap);
            view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (inlinePreview) previewCell.addView(view,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 96));
            else {
                pageImages.add(view);
                content.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 64));
            }
            int tooltipVnum = vnum;
            int window = command.number("window_type");
            int cell = command.number("cell");
            // Each tap adds another embedded tooltip under the content. Tapping a tooltip removes
            // it.
            view.setOnClickListener(v -> {
                PcAttachTooltipDocument document = host.itemTooltip(tooltipVnum, window, cell);
                if (document == null) return;
                PcItemTooltipView tooltip = new PcItemTooltipView(getContext(), skin, font);
                tooltip.showEmbedded(document, 1.3f);
                content.addView(tooltip, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                pageImages.add(tooltip);
                tooltip.setOnClickListener(closeTap -> {
                    content.removeView(tooltip);
                    pageImages.remove(tooltip);
                });
            });
        }
        // An empty title falls back to the localized item name for the vnum.
        String title = command.arg("title").isEmpty() ? locale.name("IN", vnum) :
                command.arg("title");
        if (inlinePreview) {
            TextView view = new TextView(getContext());
            view.setText(translated(title));
            view.setTypeface(font);
            PcTextSizes.set(view, Gravity.NO_GRAVITY, 12, 8);
            view.setTextColor(Color.WHITE);
            view.setGravity(Gravity.CENTER);
            view.setPadding(4, 4, 4, 0);
            previewCell.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        else append("\n" + title);
        // Slashes in the description become line breaks.
        if (!command.arg("desc").isEmpty()) append("\n" + command.arg("desc").replace('/', '\n'));
    }

    /**
     * Reads a script asset of at most 65536 bytes and splices its commands in at the current
     * position, so they run next. On any read or parse failure the script continues unchanged, and
     * step is always posted.
     */
    private void cinema(String path) {
        String asset = PcQuestScript.imagePath(path);
        if (asset == null) {
            post(step);
            return;
        }
        try (InputStream input = PcAssets.open(getContext().getAssets(), asset)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) > 0;) {
                output.write(chunk, 0, read);
                if (output.size() > 65536) throw new IOException("Cinema limit");
            }
            ArrayList<PcQuestScript.Command> loaded = new ArrayList<>(commands.subList(0, position));
            loaded.addAll(PcQuestScript.parse(locale.format(new String(output.toByteArray(),
                    PcQuestScript.WIRE))));
            loaded.addAll(commands.subList(position, commands.size()));
            commands = loaded;
        } catch (IOException | IllegalArgumentException error) {
            Log.w("PcQuest", "PC cinema unavailable: " + path, error);
        }
        post(step);
    }

    /**
     * Prints one line per non-empty field, labelled by key, so killstone_count uses
     * DUNGEON_RESULT_KILLSTONE_COUNT.
     */
    private void dungeon(PcQuestScript.Command command) {
        append("\n");
        String[] fields = {"killstone_count", "killmob_count", "find_hidden",
                "hidden_total", "use_potion", "is_revived", "killallmob",
                "total_time", "bonus_exp"};
        for (String field : fields) if (!command.arg(field).isEmpty()) {
            append("\n" + label("DUNGEON_RESULT_" + field.toUpperCase(Locale.ROOT)) +
                    ": " + command.arg(field));
        }
    }

    /**
     * Rebuilds the shortcut from scratch. Letters without a matching state record become legacy
     * records of type 6 with any leading * removed from the title. A single button showing the
     * active count appears only while enabled and at least one quest is active.
     */
    private void refreshLetters() {
        letters.removeAllViews();
        ArrayList<PcQuestState.Record> legacy = new ArrayList<>();
        for (Letter letter : letterState.values()) {
            if (state.records.containsKey(letter.index)) continue;
            PcQuestState.Record record = new PcQuestState.Record(letter.index);
            record.type = 6; record.legacy = true;
            record.title = translated(letter.name);
            if (record.title.startsWith("*")) record.title = record.title.substring(1);
            legacy.add(record);
        }
        questPanel.legacy(legacy);
        int active = state.activeCount(letterState.keySet());
        if (enabled && active > 0) {
            // Falls back to a second icon when the first cannot be loaded. Both lookups go through
            // the shared bitmap cache.
            Bitmap icon = bitmap("d:/ykor work/ui/game/quest/scroll_close_red.tga");
            if (icon == null) icon = bitmap("icon/item/scroll_close.tga");
            letterButton(Integer.toString(active), icon, this::openList);
        }
        layoutLetters();
        host.questListChanged();
    }

    /**
     * Every dimension scales with hudScale from a 76x48 base, with a 32 px icon and 14 px text.
     */
    private void letterButton(String label, Bitmap icon, Runnable action) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setTypeface(font);
        button.setText(label);
        float scale = letterScale();
        PcTextSizes.set(button, Gravity.NO_GRAVITY, 14 * scale, 8);
        button.setTextColor(Color.WHITE);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setCompoundDrawablePadding(Math.round(6 * scale));
        button.setBackgroundColor(0);
        button.setPadding(0, 0, Math.round(8 * scale), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        if (icon != null) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
            int size = Math.round(32 * scale);
            drawable.setBounds(0, 0, size, size);
            button.setCompoundDrawablesRelative(drawable, null, null, null);
        }
        int height = Math.round(48 * scale);
        button.setContentDescription(label("QUEST_UI_TEXT_MAIN") + ": " + label);
        letters.addView(button, new LinearLayout.LayoutParams(
                Math.round(76 * scale), height));
        button.setOnClickListener(v -> action.run());
        layoutLetters();
    }

    private float letterScale() {
        return hudScale;
    }

    /**
     * The scroll area is sized to exactly one button at the HUD anchor and is hidden whenever it
     * has no buttons.
     */
    private void layoutLetters() {
        float scale = letterScale();
        int height = Math.round(48 * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(76 * scale), height,
                Gravity.LEFT | Gravity.TOP);
        params.leftMargin = hudLeft;
        params.topMargin = hudTop;
        letterScroll.setLayoutParams(params);
        letterScroll.setVisibility(letters.getChildCount() == 0 ? GONE : VISIBLE);
    }

    void setHudAnchor(int left, int top) {
        // Skips relayout when the anchor has not moved.
        if (hudLeft == left && hudTop == top) return;
        hudLeft = left;
        hudTop = top;
        layoutLetters();
    }

    int hudBottom() {
        // Adds the column height only while it is visible, so callers can stack beneath it.
        return hudTop + (letterScroll.getVisibility() == VISIBLE ?
                letterScroll.getLayoutParams().height : 0);
    }

    boolean hasQuestShortcut() {
        return letters.getChildCount() > 0;
    }

    void openList() {
        openList(-1);
    }

    /**
     * Opens the host quest list only while enabled, with no dialog blocking and a locale loaded.
     * The public overload passes -1.
     */
    private void openList(int questIndex) {
        if (enabled && !blocksGame() && locale != null) host.openQuestList(questIndex);
    }

    void preview(int select) {
    }

    /**
     * Quest-button data taken from QUESTBUTTON arguments. Only index and name are read in this
     * view.
     */
    private static final class Letter {
        final int index;
        final String name;
        final String icon;
        final String type;

        Letter(int index, String name, String icon, String type) {
            this.index = index;
            this.name = name;
            this.icon = icon;
            this.type = type;
        }
    }

    /**
     * Draws the letterbox bars and a full-screen black or white fade. Both animations read and
     * write the view's own fields, and onDraw paints the fade over the bars.
     */
    private static final class Curtain extends View {
        final Paint paint = new Paint();
        int shade = Color.BLACK;
        float opacity;
        float bars, barTarget;
        ValueAnimator animator, barAnimator;

        Curtain(Context context) {
            super(context);
            setClickable(false);
        }

        /**
         * Duration is 1000 / (speed × 60) ms, with the divisor floored at 0.01 and the result
         * capped at 10 s. Speed 0.05 gives 333 ms. The fade starts from the current opacity, so an
         * interrupted fade continues without a jump.
         */
        long fade(String kind, float speed) {
            shade = kind.startsWith("WHITE") ? Color.WHITE : Color.BLACK;
            boolean fadeOut = kind.endsWith("OUT");
            long duration = Math.min(10_000, (long) (1000f / Math.max(0.01f, speed * 60f)));
            if (animator != null) animator.cancel();
            animator = ValueAnimator.ofFloat(opacity, fadeOut ? 1f : 0f);
            animator.setDuration(duration);
            animator.addUpdateListener(value -> {
                opacity = (Float) value.getAnimatedValue();
                invalidate();
            });
            animator.start();
            return duration;
        }

        /**
         * Does nothing when the target is unchanged, so repeated resizeBoard calls do not restart
         * a running bar animation.
         */
        void conversation(boolean conversation, float dialogScale) {
            float target = conversation ? dialogScale * 72f : 0f;
            if (target == barTarget) return;
            barTarget = target;
            if (barAnimator != null) barAnimator.cancel();
            barAnimator = ValueAnimator.ofFloat(bars, target);
            barAnimator.setDuration(360);
            barAnimator.setInterpolator(new LinearInterpolator());
            barAnimator.addUpdateListener(value -> {
                bars = (Float) value.getAnimatedValue();
                invalidate();
            });
            barAnimator.start();
        }

        /**
         * Stops both animations and clears the screen at once, with no animation.
         */
        void reset() {
            if (animator != null) animator.cancel();
            if (barAnimator != null) barAnimator.cancel();
            opacity = 0f;
            barTarget = 0f;
            bars = 0f;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bars > 0f) {
                paint.setColor(Color.BLACK);
                canvas.drawRect(0, 0, getWidth(), bars, paint);
                canvas.drawRect(0, getHeight() - bars, getWidth(), getHeight(), paint);
            }
            // The fade is drawn last, so a full fade also covers the bars.
            if (opacity <= 0) return;
            paint.setColor(shade);
            paint.setAlpha(Math.round(opacity * 255));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }
}
