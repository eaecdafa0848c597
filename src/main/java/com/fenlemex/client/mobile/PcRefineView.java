/*
 * Shows a floating refine-confirmation window built from an 84-int native snapshot. update() polls
 * nativeSnapshot and passes it to apply(), which validates it, reports result and status changes,
 * settles any pending repeat request through the Host, then hides or shows the window. rebuild()
 * recreates every child view, but only when the snapshot's epoch, revision or GM flag changes. OK
 * and cancel go through send(), which either hands a repeat request to the Host when keep-open is
 * ticked or calls nativeAction with the epoch and revision the window was built for. The window's
 * position is kept in lastX/lastY across rebuilds and is scaled and clamped by layoutWindow().
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

final class PcRefineView extends FrameLayout {
    /**
     * Callbacks the window needs from its owner for names, tooltips, prompts and notices; the
     * default methods leave the repeat path off, so canRepeat() is false unless a Host overrides
     * repeatEnabled().
     */
    interface Host {
        String name(int item);

        default boolean repeatEnabled() {
            return false;
        }

        default String response(int requestId) {
            return null;
        }

        default boolean repeat(int requestId, int slot, int mode) {
            return false;
        }

        default void dismissQuestion() {
        }

        PcAttachTooltipDocument tooltip(PcItemDetail item);

        void question(String title, String body, Runnable yes);

        void result(int message);

        void notice(String text);
    }

    private static native int[] nativeSnapshot();

    /**
     * The epoch and revision tie the answer to the snapshot the window was showing.
     */
    private static native boolean nativeAction(int epoch, int revision, boolean yes);

    private static native boolean nativeDrop(int epoch, int hash, int tab, int slot, int category, float vx, float vy);

    private static native int nativeDropResult();

    private static native boolean nativeGive(int epoch, int bag, int hash, int count, int tab, int slot);

    private final PcThinBoard board;
    private final PcThinBoard thin;
    private final Typeface font;
    private final PcItemIcons icons;
    private final PcButtonSkin buttons;
    private final PcButtonSkin closeSkin;
    private final Bitmap checkBox;
    private final Bitmap checkMark;
    private final PcWindowDragGesture drag = new PcWindowDragGesture();

    private int[] state;
    private FrameLayout window;
    private Runnable groundDrop;
    private final Bitmap[] titleArt = new Bitmap[3];
    /**
     * Epoch and revision of the snapshot the current views were built from; -1 forces a rebuild on
     * the first valid snapshot.
     */
    private int epoch = -1;
    private int revision = -1;
    /**
     * Tracked separately from epoch/revision so result codes are reported once per revision
     * change, even when no rebuild happens.
     */
    private int resultEpoch = -1;
    private int resultRevision;
    /**
     * Blocks further sends until a native status arrives, the 1500 ms timer fires, a rebuild
     * happens or a repeat request settles.
     */
    private boolean pending;
    private int status;
    /**
     * Non-zero while a repeat request given to the Host is unanswered; repeatExpires is its uptime
     * deadline.
     */
    private int repeatRequest;
    private long repeatExpires;
    private float scale = 1f;
    private int width = 250;
    private int height = 250;
    private float lastX;
    private float lastY;
    /**
     * False until layoutWindow() first places the window at its default spot; after that
     * lastX/lastY carry the position.
     */
    private boolean positioned;
    private boolean gmShown;
    private final Host host;
    private PcItemTooltipView resultTooltip;

    /**
     * Reads the mode at state[4], so it needs a snapshot already applied; modes 0–3 and 5–7 allow
     * repeating, 4 and anything else do not.
     */
    boolean canRepeat() {
        int mode = state[4];
        return host.repeatEnabled() && (mode >= 0 && mode <= 3 || mode >= 5 && mode <= 7);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("refine", Context.MODE_PRIVATE);
    }

PcRefineView(Context context, Typeface font, PcThinBoard board, PcThinBoard thin, Host host) {
    super(context);
    this.host = host;
    this.font = font;
    this.board = board;
    this.thin = thin;
    icons = new PcItemIcons(context.getAssets());
    buttons = PcButtonSkin.load(context.getAssets(), "pc/ui/intro-controls/",
            "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
    closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
            "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
    for (int index = 0; index < 3; index++) {
        titleArt[index] = PcUiTextures.load(context.getAssets(),
                "pc/ui/inventory/titlebar_"
                        + new String[]{"left", "center", "right"}[index] + ".tga");
    }
    checkBox = PcUiTextures.load(context.getAssets(), "pc/ui/target-info/quest_checkbox.tga");
    checkMark = PcUiTextures.load(context.getAssets(), "pc/ui/target-info/quest_checked.tga");
    setClickable(false);
    setClipChildren(false);
    setVisibility(GONE);
}

/**
 * Exactly 84 ints are required because rebuild reads material rows at 74 + 2*i and 75 + 2*i for i
 * below state[8]; with state[8] at its maximum of 5 the last read is index 83. state[7] is shown
 * as a percentage and state[6] as the cost.
 */
static boolean valid(int[] value) {
    return value != null && value.length == 84
            && value[8] >= 0 && value[8] <= 5
            && value[7] >= 0 && value[7] <= 100 && value[6] >= 0;
}

/**
 * After applying the snapshot, a waiting ground drop is polled: 0 keeps waiting, 1 runs the
 * callback, 3 shows the cooldown notice, and any other non-zero code drops the callback silently.
 */
void update() {
    apply(nativeSnapshot());
    if (groundDrop != null) {
        int result = nativeDropResult();
        if (result != 0) {
            Runnable drop = groundDrop;
            groundDrop = null;
            if (result == 1) {
                drop.run();
            } else if (result == 3) {
                host.notice(translate("COMMUNITY_CANT_ACTION_TIMER"));
            }
        }
    }
}

/**
 * Returns true while an earlier drop is still unresolved, so the caller treats the gesture as
 * handled; returns false when the item is null, the snapshot is invalid or native refuses. The
 * callback only runs later, from update().
 */
boolean drop(PcItemDetail item, int category, float x, float y, Runnable run) {
    if (groundDrop != null) {
        return true;
    }
    int[] current = nativeSnapshot();
    if (item == null || !valid(current) || !nativeDrop(current[0], item.words[2], item.words[3], item.words[0],
            category, x, y)) {
        return false;
    }
    groundDrop = run;
    return true;
}

void apply(int[] next) {
    if (!valid(next)) {
        return;
    }
    state = next;
    // A new epoch only records the result revision, so a result left over from an earlier epoch is
    // never reported; within one epoch a changed revision with a non-zero code in state[14] goes
    // to host.result.
    if (resultEpoch != next[0]) {
        resultEpoch = next[0];
        resultRevision = next[13];
    } else if (resultRevision != next[13]) {
        resultRevision = next[13];
        if (next[14] != 0) {
            host.result(next[14]);
        }
    }
    // A non-zero status is taken when a send is waiting or the value differs from the last one;
    // negative values show the cooldown notice.
    if (next[11] != 0 && (pending || next[11] != status)) {
        status = next[11];
        pending = false;
        if (status < 0) {
            host.notice(translate("COMMUNITY_CANT_ACTION_TIMER"));
        }
    }
    // Waits for a Host response or the 4 s deadline. Only a trimmed response of exactly "r 1 0"
    // keeps the window; anything else, timeout included, cancels natively if the refine is still
    // open and hides the view.
    if (repeatRequest != 0) {
        String response = host.response(repeatRequest);
        if (response != null || SystemClock.uptimeMillis() >= repeatExpires) {
            repeatRequest = 0;
            pending = false;
            if (response == null || !"r 1 0".equals(response.trim())) {
                if (next[2] != 0) {
                    nativeAction(next[0], next[1], false);
                }
                setVisibility(GONE);
                return;
            }
        }
    }
    // state[2] == 0 means no refine is open, so any warning question is dismissed along with the
    // window.
    if (next[2] == 0) {
        host.dismissQuestion();
        setVisibility(GONE);
        return;
    }
    setVisibility(VISIBLE);
    // Views are rebuilt only when the snapshot identity or GM flag changes; scaling and position
    // are reapplied on every apply.
    if (epoch != next[0] || revision != next[1] || gmShown != (next[15] != 0)) {
        epoch = next[0];
        revision = next[1];
        pending = false;
        rebuild();
    }
    layoutWindow();
}

private String translate(String key) {
    return PcGameLocale.current().text(key);
}

/**
 * If the localized template has %d or %s, both are replaced by the value and %% is unescaped;
 * otherwise the first standalone 0 is replaced. For example, "Cost 0" with 500 becomes "Cost 500".
 */
private String number(String key, int value) {
    String template = translate(key);
    if (template.contains("%d") || template.contains("%s")) {
        return template.replace("%d", Integer.toString(value))
                .replace("%s", Integer.toString(value)).replace("%%", "%");
    }
    return template.replaceFirst("\\b0\\b", Integer.toString(value));
}

private void rebuild() {
    host.dismissQuestion();
    // Saves the current position before the old window is removed, so a rebuild does not jump back
    // to the default spot.
    if (window != null && positioned) {
        lastX = window.getX();
        lastY = window.getY();
    }
    gmShown = state[15] != 0;
    // The previous tooltip is released before removeAllViews detaches it.
    if (resultTooltip != null) {
        resultTooltip.release();
    }
    removeAllViews();
    window = new FrameLayout(getContext());
    window.setClickable(true);

    // The item is parsed from snapshot indices 16 to 73 (58 ints) together with state[3] and
    // state[5].
    PcItemDetail item = PcItemDetail.parse(Arrays.copyOfRange(state, 16, 74), 1,
            state[3], state[5]);
    int[] sockets = item.sockets();
    // Socket entries equal to 28960 are rewritten to 1 in the array passed to withSockets for the
    // preview.
    for (int index = 0; index < sockets.length; index++) {
        if (sockets[index] == 28960) {
            sockets[index] = 1;
        }
    }
    PcItemDetail preview = item.withSockets(sockets);
    PcAttachTooltipDocument tip = PcAttachTooltipDocument.refinePreview(
            host.tooltip(preview), state[5], gmShown);
    // The tooltip band is at least 96 px tall, and the width falls back to 250 with no tooltip.
    // Height adds 46 for the title area, 34 per material row, 61 for cost and buttons, 15 for the
    // GM line and 24 for keep-open. For example, a 200x150 tooltip with 2 rows and neither extra
    // gives 260 x 325.
    int tooltipHeight = Math.max(96, tip == null ? 96 : tip.height);
    width = 60 + (tip == null ? 190 : tip.width);
    height = 46 + tooltipHeight + state[8] * 34 + 61 + (gmShown ? 15 : 0)
            + (canRepeat() ? 24 : 0);
    if (board != null) {
        window.setBackground(board.create(getResources(), width, height));
    }
    addView(window, new FrameLayout.LayoutParams(width, height));

    put(new View(getContext()) {
        @Override
        protected void onDraw(Canvas canvas) {
            PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG),
                    titleArt[0], titleArt[1], titleArt[2], 0, 0, width - 16);
        }
    }, width - 16, 23, 8, 8);
    TextView title = text(translate("REFINE_TTILE"), 11);
    title.setGravity(Gravity.CENTER);
    put(title, width - 42, 23, 13, 8);
    // Dragging the title bar moves the window, clamped to the parent minus its scaled size; any
    // action other than DOWN or MOVE ends the drag. lastX/lastY are updated so later layouts keep
    // the spot.
    title.setOnTouchListener((view, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            drag.begin(event.getRawX(), event.getRawY(), window.getX(), window.getY());
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (drag.move(event.getRawX(), event.getRawY(),
                    getWidth() - width * scale, getHeight() - height * scale)) {
                window.setX(drag.x);
                window.setY(drag.y);
                lastX = drag.x;
                lastY = drag.y;
            }
            return true;
        }
        drag.end();
        return true;
    });
    // The close button and Cancel both send a "no" answer through send(false).
    Button close = button("", () -> send(false));
    if (closeSkin != null) {
        closeSkin.apply(getResources(), close);
    }
    close.setContentDescription(translate("UI_CLOSE"));
    put(close, closeSkin == null ? 16 : closeSkin.width(),
            closeSkin == null ? 16 : closeSkin.height(),
            PcTitleBar.closeX(width), 10);
    // Icon height is capped at 96, or 32 with no icon; the slot background is tiled every 32 px
    // down that height, and the icon is centred vertically in the tooltip band that starts at 38.
    Bitmap base = icons.find(state[5]);
    int iconHeight = base == null ? 32 : Math.min(96, base.getHeight());
    PcUiSubImage slotSource = PcUiSubImage.load(getContext().getAssets(),
            "pc/ui/inventory/slot_base.sub");
    Bitmap slotAtlas = slotSource == null ? null : PcUiTextures.loadAtlas(getContext().getAssets(),
            "pc/ui/taskbar/", slotSource.atlasName);
    View icon = new View(getContext()) {
        @Override
        protected void onDraw(Canvas canvas) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            if (slotAtlas != null) {
                for (int top = 0; top < iconHeight; top += 32) {
                    canvas.drawBitmap(slotAtlas, slotSource.source,
                            new Rect(0, top, 32, top + 32), paint);
                }
            }
            if (base != null) {
                canvas.drawBitmap(base, 0, 0, paint);
            }
        }
    };
    // The slot atlas is loaded on every rebuild and recycled when this icon detaches, for example
    // at the next rebuild's removeAllViews.
    icon.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
        @Override public void onViewAttachedToWindow(View view) {}

        @Override
        public void onViewDetachedFromWindow(View view) {
            if (slotAtlas != null && !slotAtlas.isRecycled()) {
                slotAtlas.recycle();
            }
        }
    });
    put(icon, 32, iconHeight, 15, 38 + (tooltipHeight - iconHeight) / 2);
    if (tip != null) {
        resultTooltip = new PcItemTooltipView(getContext(), thin, font);
        resultTooltip.showEmbedded(tip, 1, true);
        put(resultTooltip, tip.width, tip.height, 50, 38);
    }

    // Material rows start below the tooltip band at 34 px steps; counts are printed as unsigned.
    int y = 46 + tooltipHeight;
    for (int index = 0; index < state[8]; index++) {
        int itemId = state[74 + index * 2];
        int count = state[75 + index * 2];
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(icons.find(itemId));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        put(view, 32, 32, 15, y);
        TextView name = text(host.name(itemId) + " \u00d7 "
                + Integer.toUnsignedString(count), 10);
        if (thin != null) {
            name.setBackground(thin.create(getResources(), width - 60, 24));
        }
        put(name, width - 60, 24, 50, y + 4);
        y += 34;
    }
    // The checkbox reads the "keep_open" preference each time it draws, and a click flips it. The
    // preference lives in the "refine" preferences file, so the setting carries over to later
    // refines.
    if (canRepeat()) {
        String text = translate("REFINE_KEEP_OPEN");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setTypeface(font);
        PcTextSizes.paint(paint, 10f, Typeface.NORMAL);
        paint.setColor(0xffeee6d5);
        int boxWidth = checkBox == null ? 16 : checkBox.getWidth();
        int keepWidth = boxWidth + (int) Math.ceil(paint.measureText(text));
        View keep = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (checkBox != null) {
                    canvas.drawBitmap(checkBox, 0, 0, paint);
                }
                if (checkMark != null && prefs().getBoolean("keep_open", false)) {
                    canvas.drawBitmap(checkMark, 0, -4, paint);
                }
                canvas.drawText(text, 17f, -paint.ascent() - 2f, paint);
            }
        };
        keep.setClipToOutline(false);
        keep.setContentDescription(text);
        keep.setSelected(prefs().getBoolean("keep_open", false));
        put(keep, keepWidth, 20, (width - keepWidth - 7) / 2, y + 3);
        keep.setOnClickListener(view -> {
            boolean next = !prefs().getBoolean("keep_open", false);
            prefs().edit().putBoolean("keep_open", next).apply();
            view.setSelected(next);
            view.invalidate();
        });
    }
    // Odds are shown only with the GM flag; odds and cost are placed relative to the bottom so
    // they stay above the buttons.
    if (gmShown) {
        TextView odds = text(number("REFINE_SUCCESS_PROBALITY", state[7]), 10);
        odds.setGravity(Gravity.CENTER);
        put(odds, width - 20, 16, 10, height - 70);
    }
    TextView cost = text(number("REFINE_COST", state[6]), 10);
    cost.setGravity(Gravity.CENTER);
    put(cost, width - 20, 16, 10, height - 54);
    Button ok = button(translate("OK"), this::confirm);
    put(ok, 61, 21, width / 2 - 65, height - 35);
    Button cancel = button(translate("CANCEL"), () -> send(false));
    put(cancel, 61, 21, width / 2 + 4, height - 35);
}

/**
 * The epoch and revision are captured so that a "yes" deferred behind the warning dialog is sent
 * only if the same snapshot is still shown and visible. The warning text is picked by mode: 2, 3
 * or any other.
 */
private void confirm() {
    if (state == null || pending) {
        return;
    }
    int confirmedEpoch = epoch;
    int confirmedRevision = revision;
    Runnable send = () -> {
        if (epoch == confirmedEpoch && revision == confirmedRevision
                && getVisibility() == VISIBLE) {
            send(true);
        }
    };
    if (!needsWarning(state[7], state[4])) {
        send.run();
        return;
    }
    host.question(translate(state[4] == 2 ? "REFINE_DOWN_GRADE_WARNING"
            : state[4] == 3 ? "REFINE_DESTROY_WARNING_WITH_BONUS_PERCENT_1"
            : "REFINE_DESTROY_WARNING"), translate("REFINE_WARNING2"), send);
}

/**
 * Ignored while a send is pending, a repeat is unanswered, or no refine is open. If the Host
 * declines the repeat, the plain nativeAction path is used; an accepted native send clears pending
 * by itself after 1500 ms.
 */
private void send(boolean yes) {
    if (pending || repeatRequest != 0 || state == null || state[2] == 0) {
        return;
    }
    int mode = state[4];
    if (yes && canRepeat() && prefs().getBoolean("keep_open", false)) {
        int request = PcItemWorkshopView.nextRequest();
        if (host.repeat(request, state[3], mode)) {
            repeatRequest = request;
            repeatExpires = SystemClock.uptimeMillis() + 4000;
            pending = true;
            return;
        }
    }
    pending = nativeAction(epoch, revision, yes);
    if (pending) {
        postDelayed(() -> pending = false, 1500);
    }
}

/**
 * Consumes the back press by cancelling only while the window is visible.
 */
boolean back() {
    if (getVisibility() != VISIBLE) {
        return false;
    }
    send(false);
    return true;
}

/**
 * Uses the current snapshot's epoch; returns false on an invalid snapshot. The item must be
 * non-null.
 */
boolean give(int category, PcItemDetail item, int count) {
    int[] current = nativeSnapshot();
    return valid(current) && nativeGive(current[0], category, item.words[2],
            count, item.words[3], item.words[0]);
}

private TextView text(String value, int size) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTypeface(font);
    PcTextSizes.set(view, Typeface.NORMAL, size, 0);
    view.setTextColor(0xffeee6d5);
    view.setIncludeFontPadding(false);
    view.setGravity(Gravity.CENTER_VERTICAL);
    return view;
};
private Button button(String text, Runnable action) {
    Button button = new Button(getContext());
    button.setText(text);
    button.setTypeface(font);
    button.setAllCaps(false);
    PcTextSizes.set(button, Typeface.NORMAL, 10f, 0);
    button.setTextColor(0xffeee6d5);
    button.setPadding(0, 0, 0, 0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    if (buttons != null) {
        buttons.apply(getResources(), button);
    }
    button.setOnClickListener(view -> action.run());
    return button;
};
/**
 * Margins are in unscaled window units, since the whole window is scaled as one. Only valid after
 * rebuild has created the window.
 */
private void put(View child, int childWidth, int childHeight, int x, int y) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(childWidth, childHeight);
    params.leftMargin = x;
    params.topMargin = y;
    window.addView(child, params);
}

/**
 * Warns below 100% success except in modes 5, 7, 8 and 9; for example, mode 2 at 80% warns, while
 * any mode at 100% does not.
 */
static boolean needsWarning(int success, int mode) {
    return success < 100 && mode != 5 && mode != 7 && mode != 8 && mode != 9;
}

/**
 * Scale is the smaller of the HUD scale and the factor that fits the whole window, with the pivot
 * at the top-left so the margins stay meaningful. The first placement is (width + 183) scaled px
 * from the right edge: a 1000 px parent, width 260 and scale 1 give x = 557.
 */
private void layoutWindow() {
    if (window == null || getWidth() == 0 || getHeight() == 0) {
        return;
    }
    float fit = Math.min((float) getWidth() / width, (float) getHeight() / height);
    scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()), fit);
    window.setPivotX(0);
    window.setPivotY(0);
    window.setScaleX(scale);
    window.setScaleY(scale);
    if (!positioned) {
        lastX = getWidth() - (width + 183) * scale;
        lastY = 50 * scale;
        positioned = true;
    }
    window.setX(lastX);
    window.setY(lastY);
    window.setX(Math.max(0, Math.min(window.getX(),
            getWidth() - width * scale)));
    window.setY(Math.max(0, Math.min(window.getY(),
            getHeight() - height * scale)));
    lastX = window.getX();
    lastY = window.getY();
};
@Override
protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    layoutWindow();
}
/**
 * Screen coordinates are converted to this view's local coordinates and tested against the scaled
 * window bounds.
 */
boolean hitScreen(float x, float y) {
    if (getVisibility() != VISIBLE || window == null) {
        return false;
    }
    int[] location = new int[2];
    getLocationOnScreen(location);
    x -= location[0];
    y -= location[1];
    return x >= window.getX() && x < window.getX() + width * scale
            && y >= window.getY() && y < window.getY() + height * scale;
}
/**
 * Recycles the bitmaps and skins this view owns; the view should not be drawn or rebuilt
 * afterwards.
 */
void release() {
    if (resultTooltip != null) {
        resultTooltip.release();
    }
    icons.release();
    for (Bitmap bitmap : titleArt) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
    if (checkBox != null) {
        checkBox.recycle();
    }
    if (checkMark != null) {
        checkMark.recycle();
    }
    if (buttons != null) {
        buttons.release();
    }
    if (closeSkin != null) {
        closeSkin.release();
    }
};
}
