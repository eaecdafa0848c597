/*
 * Shows a workshop panel that is scaled to the screen and can be dragged, and fills it from a
 * fixed-length int snapshot that update() polls from native code; the panel is rebuilt whenever
 * the session or revision in that snapshot changes. Slot taps, inventory taps or drops, OK, back
 * and walking away all become action codes sent through nativeAction. Every action except close
 * goes through ready(), which blocks it while a confirmation is open or within 350 ms of the last
 * accepted action. The picking flag swaps the panel for an item-choice list, confirming marks an
 * open host question, and questionSerial makes stale question callbacks do nothing. Deferred
 * callbacks capture epoch, session and revision and compare them again before acting, so a click
 * on a list built for an older snapshot is ignored.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

final class PcNpcWorkshopView extends FrameLayout {
    private final Typeface font;

    private final PcThinBoard board;

    private final PcItemIcons icons;

    private final PcButtonSkin skin;

    private final PcPanelDrag drag = new PcPanelDrag();

    private final PcCraftView.Host host;

    private int epoch = -1;
    private int session = -1;
    private int revision = -1;
    private int kind;
    private int type;
    private int[] state;
    /**
     * Session the player closed; snapshots that still report this session as open keep the view
     * hidden until the epoch changes.
     */
    private int dismissed = -1;
    /**
     * Slot whose chooser list is open; a revision rebuilds that chooser instead of the main panel
     * while picking is set.
     */
    private int pickingSlot;
    /**
     * Uptime in milliseconds before which ready() refuses new actions.
     */
    private long nextAction;
    private boolean picking;
    private boolean confirming;
    /**
     * Bumped whenever a pending question must become stale; ask() captures the value and its
     * callbacks act only if it is unchanged.
     */
    private int questionSerial;
    /**
     * The first position reported after opening becomes the anchor (startX, startY) for the range
     * check in playerPosition.
     */
    private boolean rangeReady;
    private int startX;
    private int startY;
    /**
     * Scale applied to the panel around its top-left corner; hitScreen, inspect and dropInventory
     * convert between screen and panel units with it.
     */
    private float scale = 1f;
    private FrameLayout panel;

    PcNpcWorkshopView(Context context, Typeface font, PcThinBoard board, PcCraftView.Host host) {
        super(context);
        this.host = host;
        this.font = font;
        this.board = board;
        icons = new PcItemIcons(context.getAssets());
        skin = PcButtonSkin.load(context.getAssets(), "pc/ui/intro-controls/",
                "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
        setVisibility(GONE);
    }

    private String t(String key) {
        return PcGameLocale.current().text(key);
    }

    /**
     * Kinds 0 and 1 pick one of two titles by whether type is 0; any other kind picks one of
     * three: type 0, type 1, or anything else.
     */
    private String title() {
        String key;
        if (kind == 0) {
            key = type == 0 ? "CHANGE_LOOK_TITLE" : "CHANGE_LOOK_TITLE2";
        } else if (kind == 1) {
            key = type == 0 ? "ACCE_COMBINE" : "ACCE_ABSORB";
        } else {
            key = type == 0 ? "AURA_TITLE_ABSORB" : type == 1
                    ? "AURA_TITLE_GROWTH" : "AURA_TITLE_EVOLUTION";
        }
        return t(key);
    }

    // Snapshot layout: [0] epoch, [1] open flag, [2] session, [3] revision, [4] kind, [5] type.
    void update() {
        int[] snapshot = nativeSnapshot();
        // A snapshot of any other length is ignored entirely and the current panel stays as it is.
        if (snapshot == null || snapshot.length != 196)
            return;
        // A new epoch forgets the dismissed session and tears down whatever is shown, so no view
        // survives across epochs.
        if (epoch != snapshot[0]) {
            epoch = snapshot[0];
            dismissed = -1;
            dismiss();
        }
        // Hidden when the open flag is 0 or when the snapshot still reports the session the player
        // just closed.
        if (snapshot[1] == 0
                || snapshot[2] == dismissed) {
            dismiss();
            return;
        }
        boolean changed = session != snapshot[2];
        boolean revised = revision != snapshot[3];
        // A question raised for the old session or revision is cancelled before state is replaced,
        // so its accept callback can no longer fire.
        if ((changed || revised) && confirming) {
            questionSerial++;
            confirming = false;
            host.dismissQuestion();
        }
        state = snapshot;
        session = snapshot[2];
        kind = snapshot[4];
        type = snapshot[5];
        revision = snapshot[3];
        PcItemDecorations.workshop(snapshot);
        // A new session resets every per-session flag; nextAction 0 lets the first action through
        // at once, and rangeReady false re-anchors the distance check.
        if (changed) {
            rangeReady = false;
            confirming = false;
            picking = false;
            nextAction = 0L;
            rebuild();
            bringToFront();
            host.opened();
        } else if (revised) {
            questionSerial++;
            confirming = false;
            // While a chooser is open, the revision refreshes that chooser rather than dropping
            // the player back to the main panel.
            if (!picking) {
                rebuild();
            } else {
                pick(pickingSlot);
            }
        }
    }

    private void dismiss() {
        // Returns early when nothing is open, so repeated closed snapshots do not call the host
        // every update.
        if (panel == null && session < 0 && !confirming && !picking)
            return;
        questionSerial++;
        if (confirming) {
            confirming = false;
            host.dismissQuestion();
        }
        host.dismissTooltip();
        PcItemDecorations.workshop(null);
        removeAllViews();
        panel = null;
        state = null;
        // Resetting revision and session to -1 makes the next open snapshot count as both changed
        // and revised.
        revision = -1;
        session = -1;
        rangeReady = false;
        confirming = false;
        picking = false;
        setVisibility(GONE);
    }

    void release() {
        dismiss();
        icons.release();
        if (skin != null)
            skin.release();
    }

    /**
     * Returns true when the view consumed back: it leaves a chooser first, swallows back while a
     * question is open, and otherwise asks native code to close.
     */
    boolean back() {
        if (getVisibility() != VISIBLE)
            return false;
        if (picking) {
            picking = false;
            rebuild();
            return true;
        }
        if (confirming)
            return true;
        send(0, 0, null);
        return true;
    }

    // Closes the workshop once the player has moved too far from where it was opened.
    void playerPosition(int[] position) {
        if (getVisibility() != VISIBLE || position == null || position.length < 3
                || position[0] == 0)
            return;
        if (!rangeReady) {
            startX = position[1];
            startY = position[2];
            rangeReady = true;
        } else if (Math.abs((long) position[1] - startX) > 1000L
                || Math.abs((long) position[2] - startY) > 1000L) {
            // Invalidates any pending question callback before sending close.
            questionSerial++;
            if (confirming) {
                confirming = false;
                host.dismissQuestion();
            }
            send(0, 0, null);
        }
    }

    boolean hitScreen(float x, float y) {
        if (panel == null || getVisibility() != VISIBLE)
            return false;
        int[] point = new int[2];
        panel.getLocationOnScreen(point);
        // The panel is scaled around its top-left corner, so its on-screen extent is its layout
        // size times scale; a 205-wide panel at scale 2 covers 410 pixels from its left edge.
        return x >= point[0] && y >= point[1]
                && x < point[0] + panel.getWidth() * scale
                && y < point[1] + panel.getHeight() * scale;
    }

    private boolean ready() {
        // All three must hold: an open snapshot, no open question, and the cooldown from the last
        // accepted action elapsed.
        return state != null && !confirming && SystemClock.uptimeMillis() >= nextAction;
    }

    /**
     * Looks the item up again by words[2] and words[3] and returns the fresh copy only if words 1
     * to 57 all still match; otherwise null, so an item that changed since the list was built is
     * rejected.
     */
    private PcItemDetail refreshItem(PcItemDetail item) {
        PcItemDetail fresh = host.detail(item.words[2], item.words[3]);
        if (fresh == null)
            return null;
        for (int word = 1; word < PcItemDetail.WORDS; word++)
            if (fresh.words[word] != item.words[word])
                return null;
        return fresh;
    }

    // Action codes: 0 close, 1 register item, 2 remove item, 3 accept.
    private void send(int action, int slot, PcItemDetail item) {
        // Close (action 0) skips the ready() gate so it always goes through while a snapshot is
        // held; every other action needs ready().
        if (state == null || action != 0 && !ready())
            return;
        if (item != null) {
            item = refreshItem(item);
            if (item == null) {
                host.notice(t("COMMUNITY_CANT_ACTION_TIMER"));
                return;
            }
        }
        // Only registration checks the slot rules; removal and accept are sent as they are.
        if (action == 1 && !allowed(slot, item))
            return;
        host.dismissTooltip();
        // Epoch and session travel with every action; without an item the window is 65535 and the
        // slot and word 0 are 0.
        if (nativeAction(epoch, session, action, slot,
                item == null ? 65535 : item.words[2],
                item == null ? 0 : item.words[3],
                item == null ? 0 : item.words[0])) {
            // On success a 350 ms cooldown starts. Close records the session in dismissed so
            // snapshots that still show it open stay hidden.
            nextAction = SystemClock.uptimeMillis() + 350L;
            if (action == 0) {
                dismissed = session;
                dismiss();
            } else if (picking) {
                picking = false;
                rebuild();
            }
        } else {
            host.notice(t("COMMUNITY_CANT_ACTION_TIMER"));
        }
    }

    private Button button(String text, Runnable action) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setTypeface(font);
        button.setText(text);
        button.setTextColor(0xffeee6d5);
        PcTextSizes.set(button, 0, 10f, 0);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        if (skin != null)
            skin.apply(getResources(), button);
        button.setOnClickListener(view -> {
            // Clicks are dropped while a host question is open.
            if (!confirming)
                action.run();
        });
        return button;
    }

    /**
     * Places a view at an absolute offset in panel units; panel must already exist.
     */
    private void put(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(width, height);
        layout.leftMargin = x;
        layout.topMargin = y;
        panel.addView(view, layout);
    }

    private TextView label(String text) {
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTypeface(font);
        label.setTextColor(0xffeee6d5);
        PcTextSizes.set(label, 0, 10f, 0);
        label.setGravity(Gravity.CENTER);
        return label;
    }

    private void text(String value, int x, int y, int width, int height) {
        put(label(value), x, y, width, height);
    }

    private void inspect(PcItemDetail item, View anchor) {
        if (item == null)
            return;
        int[] point = new int[2];
        anchor.getLocationOnScreen(point);
        // The tooltip is anchored at the anchor's right edge, using its width multiplied by scale.
        host.inspect(item, point[0] + anchor.getWidth() * scale, point[1]);
    }

    private void rebuild() {
        if (state == null)
            return;
        host.dismissTooltip();
        removeAllViews();
        // Aura growth or evolution (kind 2, type above 0) uses 248 by 294, combine (kind 1, type
        // 0) uses 215 by 270, and all others use 205 by 270.
        int width = kind == 2 && type > 0 ? 248 : kind == 1 && type == 0 ? 215 : 205;
        int height = kind == 2 && type > 0 ? 294 : 270;
        panel = new PcWorkshopFrame(getContext(), font, title());
        panel.setClickable(true);
        if (board != null)
            panel.setBackground(board.create(getResources(), width, height));
        addView(panel, new FrameLayout.LayoutParams(width, height));
        // The close button runs back(), so it behaves exactly like the hardware back key.
        Button close = button("", this::back);
        PcWorkshopFrame.close(getContext(), close);
        put(close, width - 26, 10, 15, 15);

        if (kind == 0) {
            ImageView help = new ImageView(getContext());
            help.setImageBitmap(PcUiTextures.load(getContext().getAssets(),
                    "pc/ui/intro-controls/q_mark_01.tga"));
            help.setContentDescription(t("CHANGE_TOOLTIP_TITLE"));
            help.setOnClickListener(view -> {
                StringBuilder lines = new StringBuilder();
                // Type 0 joins six tooltip lines and other types join five, each key ending in its
                // line number.
                for (int line = 1; line <= (type == 0 ? 6 : 5); line++)
                    lines.append(line > 1 ? "\n" : "")
                            .append(t((type == 0 ? "CHANGE_TOOLTIP_LINE" : "CHANGE_TOOLTIP2_LINE") + line));
                int[] point = new int[2];
                help.getLocationOnScreen(point);
                host.service(t("CHANGE_TOOLTIP_TITLE"), lines.toString(), point[0], point[1] + 18 * scale);
            });
            put(help, 155, 8, 16, 16);
        }

        String name = kind == 0 ? "changelook"
                : kind == 2 && type > 0 ? "aura-growth"
                : kind == 1 && type == 0 ? "combine" : "absorb";
        // Aura growth has no picture of its own; it crops a 220 by 220 region from the top-left of
        // a shared texture, whose strip at y 224 later serves as the progress bar.
        Bitmap image = kind == 2 && type > 0 ? null
                : PcUiTextures.load(getContext().getAssets(), "pc/ui/npc-workshop/" + name + ".png");
        if (kind == 2 && type > 0) {
            Bitmap auraFrame = PcUiTextures.load(getContext().getAssets(),
                    "pc/ui/npc-workshop/aura_levelup_window.dds");
            if (auraFrame != null)
                image = Bitmap.createBitmap(auraFrame, 0, 0, 220, 220);
        }
        if (image != null) {
            ImageView art = new ImageView(getContext());
            art.setImageBitmap(image);
            art.setScaleType(ImageView.ScaleType.FIT_XY);
            put(art, kind == 2 && type > 0 ? 13 : 9, 35, image.getWidth(), image.getHeight());
        }

        int[][] slots = PcNpcWorkshopModel.boxes(kind, type);
        for (int slot = 0; slot < slots.length; slot++) {
            // Copy of the loop index so the click lambda captures a fixed value.
            int index = slot;
            int[] box = slots[slot];
            FrameLayout cell = new FrameLayout(getContext());
            PcItemDetail item = PcNpcWorkshopModel.detail(state, slot);
            cell.setContentDescription(item != null ? host.name(item.words[3])
                    : t(slot == 0 ? "ACCE_MAIN" : slot == 1 ? "ACCE_SERVE" : "ACCE_RESULT"));
            Bitmap icon = item == null ? null : icons.find(item.words[3]);
            if (icon != null) {
                ImageView iconView = new ImageView(getContext());
                iconView.setImageBitmap(icon);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The icon is 32 wide and never taller than its slot box.
                cell.addView(iconView, new FrameLayout.LayoutParams(32, Math.min(box[3], icon.getHeight()),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                // When words[9] is above 0, a mark is overlaid 20 units to the right; disabling
                // clipping lets it draw past the cell edge.
                if (item.words[9] > 0) {
                    Bitmap convert = PcUiTextures.load(getContext().getAssets(),
                            "pc/icon/item/ingame_convert_mark.tga");
                    if (convert != null) {
                        ImageView mark = new ImageView(getContext());
                        mark.setImageBitmap(convert);
                        FrameLayout.LayoutParams markLayout = new FrameLayout.LayoutParams(32, 32);
                        markLayout.leftMargin = 20;
                        cell.setClipChildren(false);
                        cell.addView(mark, markLayout);
                    }
                }
            }
            // Aura growth shows a right-aligned count when words[4] is above 1.
            if (item != null && kind == 2 && type > 0
                    && item.words[4] > 1) {
                TextView count = label(Integer.toString(item.words[4]));
                count.setGravity(Gravity.RIGHT);
                FrameLayout.LayoutParams countLayout = new FrameLayout.LayoutParams(31, 13);
                countLayout.topMargin = 19;
                cell.addView(count, countLayout);
            }
            // For kind 0 every slot opens the chooser; for other kinds only slots 0 and 1 do, and
            // later slots just show their tooltip.
            cell.setOnClickListener(kind == 0 || slot < 2 ? view -> {
                if (ready())
                    pick(index);
            } : view -> inspect(item, cell));
            cell.setOnLongClickListener(view -> {
                inspect(item, cell);
                // Returning false for an empty cell leaves the long click unconsumed.
                return item != null;
            });
            cell.setOnHoverListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                    inspect(item, cell);
                else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
                    host.dismissTooltip();
                return item != null;
            });
            put(cell, box[0], box[1], box[2], box[3]);
        }

        if (kind == 0) {
            // The cost is 0 when state[11] is above 0; otherwise it is 50,000,000 for type 0 and
            // 30,000,000 for other types. "%,d" with Locale.ROOT prints 50,000,000.
            long cost = state[11] > 0 ? 0L
                    : type == 0 ? 50_000_000L : 30_000_000L;
            text(format("CHANGE_LOOK_COST", String.format(Locale.ROOT, "%,d", cost)), 8, 204, width - 16, 24);
        }
        if (kind == 1 && type == 0) {
            text(t("ACCE_MAIN"), 49, 78, 116, 14);
            text(t("ACCE_SERVE"), 49, 133, 116, 14);
            text(t("ACCE_RESULT"), 49, 190, 116, 14);
            // The cost comes from the prototype of state[7], replaced by the prototype of state[9]
            // when that one's refinedVnum is 0.
            PcItemProto.Entry absorb = host.proto(state[7]);
            PcItemProto.Entry protoServe = host.proto(state[9]);
            if (protoServe != null && protoServe.refinedVnum == 0)
                absorb = protoServe;
            if (absorb != null)
                text(format("ACCE_ABSORB_COST", absorb.shopBuyPrice), 8, 204, width - 16, 24);
        }
        if (kind == 2 && type > 0) {
            growthText();
            Bitmap bar = PcUiTextures.load(getContext().getAssets(),
                    "pc/ui/npc-workshop/aura_levelup_window.dds");
            if (bar != null) {
                ImageView progress = new ImageView(getContext());
                progress.setImageBitmap(Bitmap.createBitmap(bar, 0, 224, 192, 5));
                put(progress, 27, 176, 192, 5);
            }
        }

        Button ok = button(t("OK"), this::confirm);
        put(ok, kind == 2 && type > 0 ? 36 : 40, height - 35,
                kind == 2 && type > 0 ? 88 : 61, 21);
        Button cancel = button(t("CANCEL"), this::back);
        put(cancel, kind == 2 && type > 0 ? 124 : 114, height - 35,
                kind == 2 && type > 0 ? 88 : 61, 21);
        // Made visible before layoutPanel so the scale is computed against the view's current
        // size.
        setVisibility(VISIBLE);
        layoutPanel();
    }

    private String format(String key, Object... values) {
        String text = t(key);
        try {
            // A translation whose pattern does not match the arguments makes String.format throw;
            // the raw text is shown instead.
            return String.format(Locale.ROOT, text, values);
        } catch (Exception ignored) {
            return text;
        }
    }

    private void growthText() {
        text(t("AURA_MAIN"), 29, 45, 100, 16);
        text(t("AURA_SUB"), 121, 45, 100, 16);
        // Without an item in slot 0 only the two headings are drawn.
        if (state[7] == 0)
            return;
        int mainLevel = state[190];
        int mainExp = state[191];
        // The second level and exp are read from 192 and 193 for type 1, and from 194 and 195 for
        // other types.
        int subLevel = state[type == 1 ? 192 : 194];
        int subExp = state[type == 1 ? 193 : 195];
        int[] next = PcNpcWorkshopModel.aura(mainLevel);
        if (next == null)
            return;
        // Type 1 shows the current main level and, once slot 1 is filled, the next level; other
        // types show the next level, success chance, resource item and price. Levels are also
        // shown divided by ten, so 25 appears as 2.5.
        String[] lines = type == 1 ? new String[]{
                t("AURA_TOOLTIP_NOW"),
                format("AURA_TOOLTIP_LEVEL", mainLevel, step(mainLevel), mainLevel / 10D),
                format("AURA_TOOLTIP_EXP", mainExp),
                state[9] > 0 ? t("AURA_TOOLTIP_NEXT") : "",
                state[9] > 0
                        ? format("AURA_TOOLTIP_LEVEL", subLevel, step(subLevel), subLevel / 10D) : "",
                state[9] > 0
                        ? format("AURA_TOOLTIP_EXP", subExp) : ""
        } : new String[]{
                t("AURA_TOOLTIP_NEXT"),
                format("AURA_TOOLTIP_LEVEL", subLevel, step(subLevel), subLevel / 10D),
                format("REFINE_SUCCESS_PROBALITY", next[6]),
                t("AURA_TOOLTIP_RESOURCE"),
                format("AURA_TOOLTIP_RESOURCE_ITEM", host.name(next[3]), next[4]),
                format("AURA_TOOLTIP_NEED_YANG", String.format(Locale.ROOT, "%,d", next[5]))
        };
        // Both arrays hold exactly six entries, so lines[line] and y[line] stay in step.
        int[] y = {122, 140, 158, 190, 208, 226};
        for (int line = 0; line < 6; line++)
            text(lines[line], 16, y[line], 216, 16);
    }

    /**
     * Returns the 1-based index of the first AURA row whose inclusive range from column 0 to
     * column 1 holds the level, or 0 when no row does.
     */
    private int step(int level) {
        for (int step = 0; step < PcNpcWorkshopModel.AURA.length; step++)
            if (level >= PcNpcWorkshopModel.AURA[step][0]
                    && level <= PcNpcWorkshopModel.AURA[step][1])
                return step + 1;
        return 0;
    }

    private boolean allowed(int slot, PcItemDetail item) {
        // Passes the prototype of the candidate item and of the slot 0 item (state[7]) so the
        // model can compare them.
        return PcNpcWorkshopModel.allowed(state, slot, item,
                item == null ? null : host.proto(item.words[3]),
                state == null ? null : host.proto(state[7]));
    }

    /**
     * Replaces the main panel with a 300 by 330 chooser; setting picking makes update() refresh
     * this list on revisions.
     */
    private void pick(int slot) {
        pickingSlot = slot;
        picking = true;
        host.dismissTooltip();
        removeAllViews();
        panel = new PcWorkshopFrame(getContext(), font, title());
        panel.setClickable(true);
        if (board != null)
            panel.setBackground(board.create(getResources(), 300, 330));
        addView(panel, new FrameLayout.LayoutParams(300, 330));
        Button close = button("", () -> {
            picking = false;
            rebuild();
        });
        PcWorkshopFrame.close(getContext(), close);
        put(close, 274, 10, 15, 15);
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        put(scroll, 10, 34, 280, 280);
        // Captured so that rows built now do nothing once the snapshot has moved on.
        int epochValue = epoch, sessionValue = session, revisionValue = revision;
        // Slot items sit at state[7 + slot * 2]; a filled slot offers only a removal row (action
        // 2).
        if (state[7 + slot * 2] > 0) {
            Button current = button("− " + host.name(state[7 + slot * 2]), () -> {
                if (epoch == epochValue && session == sessionValue && revision == revisionValue)
                    send(2, slot, null);
            });
            list.addView(current, new LinearLayout.LayoutParams(-1, 36));
            layoutPanel();
            return;
        }
        int[] inventory = host.inventory();
        if (PcInventoryState.valid(inventory))
            for (int cell = 0; cell < inventory[2]; cell++) {
                int base = cell * PcInventoryState.ITEM_WORDS;
                if (inventory[base + 3] != 1
                        || inventory[base + 4] >= PcInventoryState.STORAGE_CELLS)
                    continue;
                PcItemDetail item = host.detail(inventory[base + 4],
                        inventory[base + 5]);
                if (!allowed(slot, item))
                    continue;
                Button row = button(host.name(item.words[3]), () -> {
                    if (epoch == epochValue && session == sessionValue && revision == revisionValue)
                        checkIn(slot, item);
                });
                list.addView(row, new LinearLayout.LayoutParams(-1, 36));
            }
        layoutPanel();
    }

    private void ask(String title, String message, Runnable accepted) {
        if (!ready())
            return;
        int epochValue = epoch, sessionValue = session, revisionValue = revision;
        // The pre-increment gives this question a serial that any later bump makes stale.
        int serial = ++questionSerial;
        confirming = true;
        host.question(title, message, () -> {
            // A stale accept does nothing; a current one closes the question, then runs the action
            // only if epoch, session and revision are unchanged.
            if (serial != questionSerial)
                return;
            questionSerial++;
            confirming = false;
            if (epoch == epochValue && session == sessionValue && revision == revisionValue)
                accepted.run();
        }, () -> {
            // A decline resets confirming only if it belongs to the current question, so an older
            // dialog cannot clear a newer one's state.
            if (serial == questionSerial) {
                questionSerial++;
                confirming = false;
            }
        });
    }

    private void checkIn(int slot, PcItemDetail item) {
        if (!ready() || !allowed(slot, item))
            return;
        // Slot 1 in aura absorb (kind 2, type 0) and in kind 1 type 1 needs a confirmation before
        // registering; other slots register directly.
        if (slot == 1 && (kind == 2 && type == 0 || kind == 1 && type == 1))
            ask(t(kind == 2 ? "AURA_NOTICE_DEL_ABSORDITEM" : "ACCE_DEL_ABSORDITEM"), "",
                    () -> send(1, slot, item));
        else
            send(1, slot, item);
    }

    /**
     * Returns true whenever the open workshop consumed the tap, even when the cooldown swallowed
     * it silently. The item goes to the first slot that accepts it: slots 0 to 2 for kind 0, slots
     * 0 and 1 otherwise.
     */
    boolean selectInventory(int cell, int vnum) {
        if (state == null || getVisibility() != VISIBLE)
            return false;
        if (!ready())
            return true;
        PcItemDetail item = host.detail(cell, vnum);
        for (int slot = 0; slot < (kind == 0 ? 3 : 2); slot++) {
            if (allowed(slot, item)) {
                checkIn(slot, item);
                return true;
            }
        }
        host.notice(t(kind == 0 ? "CHANGE_LOOK_DO_NOT_REGISTER_ITEM"
                : kind == 1 ? "ACCE_POSSIBLE_ACCEITEM" : "AURA_IMPOSSIBLE_REFINEITEM"));
        return true;
    }

    boolean dropInventory(int cell, int vnum, float x, float y) {
        if (!hitScreen(x, y))
            return false;
        if (!ready() || picking)
            return true;
        int[] point = new int[2];
        panel.getLocationOnScreen(point);
        // Converts screen coordinates to unscaled panel coordinates; with the panel at x 100 and
        // scale 2, a drop at x 300 maps to x 100. A negative slot means the drop missed every
        // slot, and the drop is still consumed.
        int slot = PcNpcWorkshopModel.slotAt(kind, type, (x - point[0]) / scale,
                (y - point[1]) / scale);
        if (slot >= 0) {
            PcItemDetail item = host.detail(cell, vnum);
            if (allowed(slot, item))
                checkIn(slot, item);
            else
                host.notice(t(kind == 0 ? "CHANGE_LOOK_DO_NOT_REGISTER_ITEM"
                        : kind == 1 ? "ACCE_POSSIBLE_ACCEITEM" : "AURA_IMPOSSIBLE_REFINEITEM"));
        }
        return true;
    }

    private void confirm() {
        if (!ready())
            return;
        // Both slot 0 (state[7]) and slot 1 (state[9]) must hold items before accept.
        if (state[7] == 0 || state[9] == 0) {
            host.notice(t(kind == 0 ? "CHANGE_LOOK_INSERT_ITEM"
                    : kind == 1 ? "ACCE_INITEM" : "AURA_ITEM_NEED_REGISTER"));
            return;
        }
        // Aura accepts at once; the other kinds ask for confirmation first.
        if (kind == 2) {
            send(3, 0, null);
            return;
        }
        ask(t(kind == 0 ? "CHANGE_LOOK_CHANGE_ITEM"
                : type == 0 ? "ACCE_DEL_SERVEITEM" : "ACCE_DEL_ABSORDITEM"),
                kind == 0 ? t("CHANGE_LOOK_DEL_ITEM") : "",
                () -> send(3, 0, null));
    }

    private void layoutPanel() {
        if (panel == null)
            return;
        int width = panel.getLayoutParams().width, height = panel.getLayoutParams().height;
        // Measuring and laying out explicitly gives the panel its fixed size before scaling and
        // placement, whatever the parent has done so far.
        panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        panel.layout(0, 0, width, height);
        // The scale is the smaller of 1.4 times the HUD scale and the factor that fits the view,
        // with a floor of 0.01 so a view that has no size yet cannot reach 0. In a 1000 by 600
        // view with HUD scale 1, a 205 by 270 panel gets min(1.4, 2.22), which is 1.4.
        scale = Math.max(0.01f, Math.min(MobileHudLayout.scale(getWidth(), getHeight()) * 1.4f,
                Math.min((float) getWidth() / width, (float) getHeight() / height)));
        // The pivot is the top-left corner, so the scaled panel grows from its placed origin,
        // which is what hitScreen and dropInventory expect.
        panel.setPivotX(0);
        panel.setPivotY(0);
        panel.setScaleX(scale);
        panel.setScaleY(scale);
        drag.bind(panel);
        // Binding the drag helper to the new panel and centering it uses the scaled size.
        drag.place(panel, (getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutPanel();
    }

    /**
     * update() ignores results that are null or not 196 ints long.
     */
    private static native int[] nativeSnapshot();

    /**
     * Returns whether native code accepted the action; send() shows a notice when it did not.
     */
    private static native boolean nativeAction(int epoch, int session, int action, int slot,
                                               int inventoryWindow, int inventorySlot, int vnum);
}
