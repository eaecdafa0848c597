/*
 * Shows a modal panel for one of three native-driven requests: picking one of two attribute sets
 * (kind 1), refining an element (kind 2), or typing a guild name (kind 3). The caller either polls
 * update() or passes an int snapshot to apply(). A new epoch resets all tracking, a new request
 * revision opens the panel through rebuild(), and a new result revision posts a notice. User
 * choices go through send() to the Wire tagged with epoch, kind and revision, and stay pending
 * until the snapshot echoes that kind and revision with a nonzero outcome. layoutPanel() scales
 * the panel and places it inside the visible area.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;

/** Refine, attribute and guild-name choice panel driven by revisioned native snapshots. */
final class PcProgressionView extends FrameLayout {
    /**
     * Game-side lookups the panel needs: item names by id, current gold for the refine cost check,
     * text for an affect kind/value pair, and a channel for one-line notices.
     */
    interface Host {
        String name(int id);

        long gold();

        String affect(int kind, int value);

        void notice(String text);
    }

    /** Bridge to the native side; the four-argument constructor uses the native wrappers below. */
    interface Wire {
        /**
         * Returns the current snapshot; apply() ignores any result that fails valid().
         */
        int[] snapshot();

        /**
         * Returns whether the request was taken; true makes the panel wait for the outcome echoed
         * in a later snapshot.
         */
        boolean action(int epoch, int kind, int revision, int action, byte[] text);
    }

    private static native int[] nativeSnapshot();

    private static native boolean nativeAction(
            int epoch, int kind, int revision, int action, byte[] text);

    /**
     * A snapshot must hold exactly 48 ints with the refine mode at index 13 in 0..2, because
     * rebuild() reads indexes up to 47 and picks titles and costs from that mode.
     */
    static boolean valid(int[] s) {
        return s != null && s.length == 48 && s[13] >= 0 && s[13] <= 2;
    }

    private final PcButtonSkin closeSkin;
    /**
     * Left, center and right title-bar bitmaps drawn on the guild panel and recycled in release().
     */
    private final Bitmap[] titles = new Bitmap[3];
    private final PcWindowDragGesture guildDrag = new PcWindowDragGesture();
    /**
     * Dragged top-left of the guild panel in this view's coordinates; -1 means it has not been
     * dragged, so layoutPanel() centers it.
     */
    private float guildX = -1f;
    private float guildY = -1f;
    private final Typeface font;
    private final PcThinBoard board;
    private final Host host;
    private final Wire wire;
    /**
     * epoch starts at -1 so the first valid snapshot always counts as a new epoch; kind 0 means no
     * panel is open; revision is the request being answered; resultRevision is the last refine
     * result already announced; choice -1 means nothing is selected yet.
     */
    private int epoch = -1, kind, revision, resultRevision, choice = -1;
    /**
     * Last request revision opened per kind, indexed 1..3 with index 0 unused, so a request that
     * was already opened and dismissed does not open again.
     */
    private final int[] seen = new int[4];
    private int[] state;
    private LinearLayout panel;
    private EditText name;
    private Button accept;
    /**
     * True between a send the Wire accepted and the snapshot outcome for it; accept() and send()
     * do nothing while it is set.
     */
    private boolean pending;
    /**
     * Scale last computed by layoutPanel(), shared with the drag bounds and hitScreen().
     */
    private float scale = 1f;

    PcProgressionView(Context context, Typeface font, PcThinBoard board, Host host) {
        this(context, font, board, host, new Wire() {
            public int[] snapshot() { return nativeSnapshot(); }

            public boolean action(int e, int k, int r, int a, byte[] t) {
                return nativeAction(e, k, r, a, t);
            }
        });
    }

    PcProgressionView(Context context, Typeface font, PcThinBoard board, Host host, Wire wire) {
        super(context);
        this.host = host;
        this.font = font;
        this.board = board;
        this.wire = wire;
        skin = PcButtonSkin.load(
                context.getAssets(),
                "pc/ui/intro-controls/",
                "middle_button_01.sub",
                "middle_button_02.sub",
                "middle_button_03.sub");
        closeSkin = PcButtonSkin.load(
                context.getAssets(),
                "pc/ui/inventory/",
                "close_button_01.sub",
                "close_button_02.sub",
                "close_button_03.sub");
        for (int i = 0; i < 3; i++) {
            titles[i] = PcUiTextures.load(
                    context.getAssets(),
                    "pc/ui/inventory/titlebar_"
                            + new String[] {"left", "center", "right"}[i]
                            + ".tga");
        }
        // Keeps the guild panel fitted when the visible frame changes, for example when the soft
        // keyboard opens and the usable height shrinks.
        getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> {
                    if (kind == 3) layoutPanel();
                });
        // Hidden and not clickable until a request arrives, so touches pass to the views below.
        setVisibility(GONE);
        setClickable(false);
    }

    void update() {
        apply(wire.snapshot());
    }

    /**
     * Order matters: epoch reset first, then the active flag, the refine result notice, the
     * pending outcome, and only then the search for a new request.
     */
    void apply(int[] s) {
        if (!valid(s)) return;
        // A new epoch forgets every opened revision and takes the current result revision as
        // already seen, so an older result shows no notice.
        if (epoch != s[0]) {
            epoch = s[0];
            Arrays.fill(seen, 0);
            resultRevision = s[5];
            dismiss();
            pending = false;
        }
        state = s;
        // Index 1 being zero means no request is active, so any open panel closes.
        if (s[1] == 0) {
            dismiss();
            return;
        }
        // Index 5 counts refine results and index 6 tells success from failure; each change gives
        // exactly one notice.
        if (s[5] != resultRevision) {
            String key = s[6] != 0
                    ? "REFINE_ELEMENT_UPGRADE_SUCCESS_TEXT"
                    : "REFINE_ELEMENT_UPGRADE_FAIL_TEXT";
            resultRevision = s[5];
            host.notice(t(key));
        }
        // Indexes 7 and 8 name the kind and revision the outcome at index 9 belongs to, so an
        // outcome for an older request is ignored. Zero means no outcome yet, positive closes the
        // panel, and negative enables OK again and shows the timer notice.
        if (pending && s[7] == kind && s[8] == revision) {
            if (s[9] != 0) {
                pending = false;
                if (s[9] > 0) dismiss();
                else {
                    if (accept != null) accept.setEnabled(true);
                    host.notice(t("COMMUNITY_CANT_ACTION_TIMER"));
                }
            }
        }
        // New requests are taken only while no panel is open. Kind 1 wins over 2 and 2 over 3 when
        // several wait, and each revision opens once: state[3] = 7 with seen[2] = 0 opens kind 2
        // at revision 7.
        if (kind == 0) {
            // Request revisions for kinds 1..3 sit at state[2..4].
            for (int k = 1; k <= 3; k++)
                if (s[k + 1] != 0 && s[k + 1] != seen[k]) {
                    kind = k;
                    revision = s[k + 1];
                    seen[k] = revision;
                    choice = -1;
                    rebuild();
                    return;
                }
        }
    }

    private String t(String key) {
        return PcGameLocale.current().text(key);
    }

    /**
     * Builds a skinned button with all minimum sizes cleared, so the layout params used below set
     * its size; a click runs the given action.
     */
    private Button button(String text, Runnable action) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setTypeface(font);
        b.setAllCaps(false);
        b.setTextColor(0xffeee6d5);
        PcTextSizes.set(b, 0, 12f, 0);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(2, 0, 2, 0);
        b.setGravity(Gravity.CENTER);
        if (skin != null) skin.apply(getResources(), b);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Clears the old views and the pending flag, then builds the panel for kind from the stored
     * snapshot. Guild names use their own layout, and the other kinds get a 420-wide vertical
     * panel with a title, a body and an action row.
     */
    private void rebuild() {
        removeAllViews();
        name = null;
        accept = null;
        pending = false;
        if (kind == 3) {
            rebuildGuild();
            return;
        }
        panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(12, 12, 12, 12);
        panel.setClickable(true);
        if (board != null) panel.setBackground(board.create(getResources(), 420, 360));
        addView(panel, new LayoutParams(420, LayoutParams.WRAP_CONTENT));
        String title =
                kind == 1
                        ? t("SELECT_ATTR_TITLE")
                        : kind == 3
                                ? t("GUILD_NAME")
                                : state[13] == 2
                                        ? t("REFINE_ELEMENT_CHANGE_TITLE")
                                        : state[13] == 1
                                                ? t("REFINE_ELEMENT_DOWNGRADE_TITLE")
                                                : t("REFINE_ELEMENT_UPGRADE_TITLE");
        panel.addView(
                label(title, 16),
                new LinearLayout.LayoutParams(-1, 32));
        // Attribute choice uses two columns, current and changed, and each column has seven affect
        // rows read as kind/value pairs.
        if (kind == 1) {
            panel.addView(label(host.name(state[12]), 14));
            LinearLayout choices = new LinearLayout(getContext());
            for (int i = 0; i < 2; i++) {
                final int selected = i;
                LinearLayout column = new LinearLayout(getContext());
                column.setOrientation(LinearLayout.VERTICAL);
                column.addView(
                        button(t(i == 0 ? "SELECT_ATTR_CURRENT" : "SELECT_ATTR_CHANGED"), () -> {
                            choice = selected;
                            // accept is assigned after the columns are built and before any tap
                            // can happen, so it is set when this runs.
                            accept.setEnabled(true);
                            accept.setText(t("OK") + " — "
                                    + t(selected == 0 ? "SELECT_ATTR_CURRENT" : "SELECT_ATTR_CHANGED"));
                        }),
                        new LinearLayout.LayoutParams(-1, 34));
                for (int a = 0; a < 7; a++) {
                    // Column 0 reads indexes 20..33 and column 1 reads 34..47; for column 1, row 6
                    // gives 20 + 14 + 12 = 46 with its value at 47, the last index of a 48-long
                    // snapshot.
                    int row = 20 + i * 14 + a * 2;
                    String value =
                            state[row] == 0 ? "" : host.affect(state[row], state[row + 1]);
                    column.addView(
                            label(value, 11),
                            new LinearLayout.LayoutParams(-1, 28));
                }
                choices.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
            }
            panel.addView(choices);
        } else if (kind == 2) {
            panel.addView(label(host.name(state[19]), 14));
            panel.addView(label(
                    t("REFINE_ELEMENT_CHANGE_COST_TITLE") + ": "
                            + (state[13] == 0 ? "3.000.000" : "10.000.000") + " Yang",
                    13));
            // Only mode 2 asks which element to change to; the other modes have nothing to choose,
            // so choice becomes 1 and OK starts enabled.
            if (state[13] == 2) {
                RadioGroup group = new RadioGroup(getContext());
                String[] elements = {
                    "ELECT", "FIRE", "ICE", "WIND", "EARTH", "DARK",
                };
                for (int i = 0; i < elements.length; i++) {
                    RadioButton b = new RadioButton(getContext());
                    // Ids 99..104 follow the array order and are sent as the action value, so
                    // reordering the elements changes what is sent.
                    b.setId(99 + i);
                    b.setText(t("REFINE_ELEMENT_CHANGE_" + elements[i]));
                    b.setTextColor(0xffeee6d5);
                    b.setTypeface(font);
                    PcTextSizes.set(b, 0, 13f, 0);
                    group.addView(b, new RadioGroup.LayoutParams(-1, 32));
                }
                group.setOnCheckedChangeListener(
                        (g, id) -> {
                            choice = id;
                            if (accept != null) accept.setEnabled(true);
                        });
                panel.addView(group);
            } else {
                choice = 1;
            }
        } else {
            name = new PcIntroEditText(getContext());
            name.setSingleLine(true);
            name.setTextColor(0xffeee6d5);
            PcTextSizes.set(name, 0, 16f, 0);
            name.setTypeface(font);
            name.setFilters(
                    new InputFilter[] {
                        new InputFilter.LengthFilter(12)
                    });
            name.setInputType(InputType.TYPE_CLASS_TEXT);
            panel.addView(name, new LinearLayout.LayoutParams(-1, 44));
        }
        LinearLayout actions = new LinearLayout(getContext());
        accept = button(t("OK"), this::accept);
        // OK starts disabled for attribute choice and element change until a tap sets a choice.
        accept.setEnabled(kind == 3 || choice >= 0);
        actions.addView(accept, new LinearLayout.LayoutParams(0, 36, 1));
        // Attribute choice gets no cancel button, and back() refuses to close it as well.
        if (kind != 1)
            actions.addView(
                    button(t("CANCEL"), this::back),
                    new LinearLayout.LayoutParams(0, 36, 1));
        panel.addView(actions);
        setVisibility(VISIBLE);
        bringToFront();
        // Layout waits for a posted pass so the panel is measured against this view's current
        // size.
        post(this::layoutPanel);
    }

    /**
     * Adds a view at a fixed pixel size and offset inside the guild panel's absolute layout.
     */
    private static void put(FrameLayout root, View view, int w, int h, int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        root.addView(view, params);
    }

    /**
     * Builds the guild-name panel: a fixed 170x90 board with an absolutely placed title bar, close
     * button, text field and two buttons. The title label also serves as the drag handle.
     */
    private void rebuildGuild() {
        // Each new guild request starts centered again instead of where the last one was dragged.
        guildX = -1f;
        guildY = -1f;
        panel = new LinearLayout(getContext());
        panel.setClickable(true);
        if (board != null) panel.setBackground(board.create(getResources(), 170, 90));
        FrameLayout root = new FrameLayout(getContext());
        panel.addView(root, new LinearLayout.LayoutParams(170, 90));
        addView(panel, new LayoutParams(170, 90));

        put(root, new View(getContext()) {
            @Override protected void onDraw(Canvas canvas) {
                PcTitleBar.draw(canvas, new Paint(Paint.FILTER_BITMAP_FLAG), titles[0], titles[1], titles[2], 0, 0, 154);
            }
        }, 154, 23, 8, 7);
        TextView title = label(t("GUILD_NAME"), 12);
        title.setPadding(0, 0, 0, 0);
        put(root, title, 106, 16, 32, 12);
        // Dragging uses raw screen coordinates and keeps the top-left within the room left for the
        // scaled 170x90 panel; each accepted move stores the position and lays the panel out
        // again.
        title.setOnTouchListener((view, event) -> {
            if (panel == null) return false;
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                guildDrag.begin(event.getRawX(), event.getRawY(), panel.getX(), panel.getY());
            } else if (action == MotionEvent.ACTION_MOVE
                    && guildDrag.move(event.getRawX(), event.getRawY(), getWidth() - 170f * scale, getHeight() - 90f * scale)) {
                guildX = guildDrag.x;
                guildY = guildDrag.y;
                layoutPanel();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                guildDrag.end();
            }
            // Every event is consumed so that later moves and the final up or cancel keep coming
            // to this listener.
            return true;
        });

        Button close = button("", this::back);
        if (closeSkin != null) closeSkin.apply(getResources(), close);
        close.setContentDescription(t("UI_CLOSE"));
        put(root, close, 15, 15, 144, 10);

        View fieldFrame = new View(getContext());
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xff000000);
        frame.setStroke(1, 0xff77736c);
        fieldFrame.setBackground(frame);
        put(root, fieldFrame, 90, 18, 40, 34);
        name = new PcIntroEditText(getContext());
        name.setSingleLine(true);
        name.setTypeface(font);
        name.setTextColor(0xffffffff);
        PcTextSizes.set(name, 0, 10f, 0);
        name.setPadding(0, 0, 0, 0);
        name.setBackgroundColor(Color.TRANSPARENT);
        name.setIncludeFontPadding(false);
        name.setInputType(InputType.TYPE_CLASS_TEXT);
        name.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
        name.setContentDescription(t("GUILD_NAME"));
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        put(root, name, 84, 14, 43, 37);

        accept = button(t("OK"), this::accept);
        PcTextSizes.set(accept, 0, 10f, 0);
        put(root, accept, 61, 21, 19, 58);
        Button cancel = button(t("CANCEL"), this::back);
        PcTextSizes.set(cancel, 0, 10f, 0);
        put(root, cancel, 61, 21, 90, 58);

        name.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                accept();
                return true;
            }
            return false;
        });
        setVisibility(VISIBLE);
        bringToFront();
        post(this::layoutPanel);
        name.requestFocus();
        // The keyboard is requested only after the field is attached, and the check skips it if
        // the panel was dismissed or replaced before the post ran.
        name.post(() -> {
            if (name != null && kind == 3 && name.isAttachedToWindow()) {
                InputMethodManager input = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                input.showSoftInput(name, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Guild names are trimmed and passed to PcCommunityState.encode with a limit of 12; a null or
     * empty result only shows a notice. Refine checks gold against the mode's cost first: mode 0
     * needs 3,000,000, and modes 1 and 2 need 10,000,000. Otherwise the current choice is sent
     * with no text.
     */
    private void accept() {
        if (pending) return;
        if (kind == 3) {
            byte[] bytes = PcCommunityState.encode(name.getText().toString().trim(), 12);
            if (bytes == null || bytes.length == 0) {
                host.notice(t("GUILD_NAME"));
                return;
            }
            send(0, bytes);
            return;
        }
        if (kind == 2 && host.gold() < (state[13] == 0 ? 3000000 : 10000000)) {
            host.notice(t("REFINE_ELEMENT_NOT_ENOUGHT_YANG"));
            return;
        }
        if (choice >= 0) send(choice, null);
    }

    /**
     * apply() expects the outcome echoed with this same kind and revision. OK stays disabled until
     * then, and a refused send leaves pending false and shows the timer notice.
     */
    private void send(int action, byte[] bytes) {
        if (pending) return;
        pending = wire.action(epoch, kind, revision, action, bytes);
        if (pending) accept.setEnabled(false);
        else host.notice(t("COMMUNITY_CANT_ACTION_TIMER"));
    }

    /** Returns whether this panel consumed the back action. */
    boolean back() {
        // Kind 1 cannot be left without a choice. Kind 2 cancels through the Wire with action 0
        // and closes when the outcome arrives. Kind 3 closes locally and sends nothing.
        if (kind == 0) return false;
        if (kind == 1) {
            host.notice(t("SELECT_ATTR_NOT_SELECT"));
            return true;
        }
        if (kind == 2) send(0, null);
        else dismiss();
        return true;
    }

    /**
     * Hides the keyboard before the field is dropped, then returns to kind 0 so apply() can take
     * the next request.
     */
    private void dismiss() {
        if (name != null && name.hasFocus()) {
            InputMethodManager input = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(name.getWindowToken(), 0);
            name.clearFocus();
        }
        kind = 0;
        pending = false;
        setVisibility(GONE);
        removeAllViews();
        panel = null;
        name = null;
    }

    /**
     * Scales the panel to the smallest of the HUD scale, the width fit and the fit into the height
     * above the keyboard, then centers it or keeps the dragged guild position within bounds.
     * Example: an 800x480 view whose visible frame ends 300 px below its top, with a 420x360
     * refine panel and HUD scale 1, gives scale min(1, 1.90, 0.83) ≈ 0.83, x = (800 − 350) / 2 =
     * 225 and y = 0.
     */
    private void layoutPanel() {
        if (panel == null || getWidth() == 0 || getHeight() == 0) return;
        int baseWidth = kind == 3 ? 170 : 420;
        panel.measure(
                MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Height comes from measuring at the unscaled width, because view scaling does not change
        // layout size.
        int baseHeight = panel.getMeasuredHeight();
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        // The usable height is this view's height cut off at the bottom of the visible window
        // frame, and never less than 1.
        int viewportHeight = Math.max(1,
                Math.min(getHeight(), visible.bottom - origin[1]));
        float hudScale = MobileHudLayout.scale(getWidth(), getHeight());
        scale = Math.min(hudScale,
                Math.min((float) getWidth() / baseWidth, (float) viewportHeight / Math.max(1, baseHeight)));
        // Pivot at the top-left so that setX and setY place the corner of the scaled panel
        // directly.
        panel.setPivotX(0f);
        panel.setPivotY(0f);
        panel.setScaleX(scale);
        panel.setScaleY(scale);
        panel.setX(Math.max(0f, Math.min(
                kind == 3 && guildX >= 0f ? guildX : (getWidth() - baseWidth * scale) * .5f,
                getWidth() - baseWidth * scale)));
        panel.setY(Math.max(0f, Math.min(
                kind == 3 && guildY >= 0f ? guildY : (viewportHeight - baseHeight * scale) * .5f,
                viewportHeight - baseHeight * scale)));
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        post(this::layoutPanel);
    }


    /**
     * Tests a screen point against the scaled panel in this view's coordinates, so a caller can
     * tell whether a touch belongs to the open panel.
     */
    boolean hitScreen(float x, float y) {
        if (kind == 0 || panel == null) return false;
        int[] o = new int[2];
        getLocationOnScreen(o);
        float lx = x - o[0], ly = y - o[1];
        return lx >= panel.getX() && lx < panel.getX() + (kind == 3 ? 170 : 420) * scale
                && ly >= panel.getY()
                && ly < panel.getY() + panel.getHeight() * scale;
    }

    /**
     * Closes any panel, releases both skins and recycles the title bitmaps that the guild title
     * bar draws.
     */
    void release() {
        dismiss();
        if (skin != null) skin.release();
        if (closeSkin != null) closeSkin.release();
        for (Bitmap b : titles) if (b != null) b.recycle();
    }
    private final PcButtonSkin skin;

    private TextView label(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTypeface(font);
        view.setTextColor(0xffeee6d5);
        PcTextSizes.set(view, 0, size, 0);
        view.setGravity(Gravity.CENTER);
        view.setPadding(6, 3, 6, 3);
        return view;
    }

}
