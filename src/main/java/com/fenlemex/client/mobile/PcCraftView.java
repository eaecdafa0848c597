/*
 * Shows a crafting panel in one of three modes (kind 0, 1 or 2), driven by polling a snapshot
 * through update() and answering with requests through Wire.action. update() opens a mode when
 * that mode's revision in the snapshot changes, applies the result of the last pending request,
 * and re-checks chosen items when the inventory revision moves. Items reach slots through
 * dropInventory, selectInventory or the pick list, each filtered by allowed(), and rebuild()
 * redraws the layout for the current mode. confirm() asks the host a question, and on accept
 * send(2) submits the slots. While pendingAction or confirming is set, buttons, cells and drops do
 * nothing until the snapshot reports a result or the dialog is answered.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

final class PcCraftView extends FrameLayout {
    /**
     * Callbacks into the surrounding screen for inventory and item lookups, tooltips, dialogs and
     * notices. The default methods let a host skip the tooltip, dialog and open hooks; service
     * falls back to notice and uses only the message.
     */
    interface Host {
        int[] inventory();
        PcItemDetail detail(int cell, int vnum);
        PcItemProto.Entry proto(int vnum);
        String name(int vnum);
        default void inspect(PcItemDetail detail, float x, float y) { }
        default void dismissTooltip() { }
        default void dismissQuestion() { }
        void notice(String message);
        void question(String title, String message, Runnable accept, Runnable cancel);
        default void service(String title, String message, float x, float y) { notice(message); }
        default void opened() { }
    }

    /**
     * Boundary to the native side. The three-argument constructor binds it to nativeSnapshot and
     * nativeAction, and the other constructor accepts any implementation. action returning false
     * means the request was not taken, which send reports as a notice.
     */
    interface Wire {
        int[] snapshot();
        boolean action(int[] state);
    }

    private final Host host;
    private final Typeface font;
    private final PcThinBoard board;
    private final Wire wire;
    private final PcItemIcons icons;
    private final PcButtonSkin skin;
    /**
     * Chosen items by slot. Kind 0 uses 0 to 2, with the preview drawn in box 3 but never stored;
     * kind 1 uses all ten; kind 2 uses 0 for the registered item and 1 for the support item.
     */
    private final PcItemDetail[] slots = new PcItemDetail[10];
    /**
     * Last revision acted on for each kind, so the same revision does not reopen a panel after it
     * closes; cleared only when the epoch changes.
     */
    private final int[] seen = new int[3];
    /**
     * Starts at -1 so the first snapshot always counts as a new epoch.
     */
    private int epoch = -1;
    /**
     * -1 while closed, otherwise the open mode, 0 to 2.
     */
    private int kind = -1;
    private int revision;
    /**
     * Action code of the request sent but not yet answered, or -1 when none is pending.
     */
    private int pendingAction = -1;
    private boolean confirming;
    /**
     * Increased by each dialog answer and by dismiss, so callbacks from an older confirm dialog
     * find a different serial and do nothing.
     */
    private int confirmationSerial;
    /**
     * Word 0 of the inventory array the slots were last checked against; allowed() rejects any
     * item whose word 0 differs.
     */
    private int inventoryRevision;
    private int[] inventory;
    /**
     * Kind 1 cell the user last tapped, which selectInventory fills first; -1 means the first
     * empty cell is used.
     */
    private int bookTarget = -1;
    /**
     * stepper keeps this between 1 and 10; supportCount stays between 0 and the smaller of 5 and
     * word 4 of the support item.
     */
    private int materialCount = 1;
    private int supportCount;
    private ViewGroup panel;
    private ScrollView scroll;
    private LinearLayout content;
    private final PcPanelDrag drag = new PcPanelDrag();
    /**
     * Scale that layoutPanel applies to the panel; dropInventory, inspect and hitScreen use it to
     * move between screen and panel units.
     */
    private float scale = 1f;
    private int startX;
    private int startY;
    /**
     * Whether playerPosition has recorded a start point; cleared by dismiss.
     */
    private boolean rangeReady;

    PcCraftView(Context context, Typeface font, PcThinBoard board, Host host) {
        this(context, font, board, host, new Wire() {
            @Override public int[] snapshot() { return nativeSnapshot(); }
            @Override public boolean action(int[] state) { return nativeAction(state); }
        });
    }

    PcCraftView(Context context, Typeface font, PcThinBoard board, Host host, Wire wire) {
        super(context);
        this.host = host;
        this.font = font;
        this.board = board;
        this.wire = wire;
        this.icons = new PcItemIcons(context.getAssets());
        skin = PcButtonSkin.load(context.getAssets(), "pc/ui/intro-controls/",
                "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
        // Hidden until update opens a mode. The container itself takes no clicks, so only the
        // panel inside it handles touches.
        setVisibility(GONE);
        setClickable(false);
    }

    private String text(String key) { return PcGameLocale.current().text(key); }

    void update() {
        // snapshot: epoch, open flag, three per-kind revisions, then kind, revision, action and result of the last request
        int[] state = wire.snapshot();
        // A snapshot of any other length is ignored and changes no state.
        if (state == null || state.length != 9) return;
        // A new epoch forgets every seen revision and closes the panel, so a revision number that
        // repeats in the new epoch opens its mode again.
        if (epoch != state[0]) {
            epoch = state[0];
            Arrays.fill(seen, 0);
            dismiss();
        }
        // An open flag of 0 closes any panel on every poll.
        if (state[1] == 0) { dismiss(); return; }
        // A result counts only while it matches the pending kind, revision and action and is
        // non-zero. A negative result shows a notice and keeps the panel open, except that a
        // failed open request (action 1) closes it. A positive result closes the panel for back
        // (0) and submit (2) and keeps it open for action 1.
        if (kind >= 0 && pendingAction >= 0 && state[5] == kind && state[6] == revision
                && state[7] == pendingAction && state[8] != 0) {
            int action = pendingAction;
            int result = state[8];
            pendingAction = -1;
            if (result < 0) {
                host.notice(text("COMMUNITY_CANT_ACTION_TIMER"));
                if (action == 1) dismiss();
            } else if (action != 1) {
                dismiss();
                return;
            }
        }
        // When closed, the lowest kind whose revision is non-zero and not yet seen opens. Other
        // changed kinds stay unseen and open on later polls once this panel has closed.
        if (kind < 0) {
            for (int i = 0; i < 3; i++) {
                int value = state[i + 2];
                if (value != 0 && value != seen[i]) {
                    kind = i;
                    revision = value;
                    seen[i] = value;
                    inventory = host.inventory();
                    // With an invalid inventory the revision is recorded as 0, and items must then
                    // match that in word 0 to pass allowed().
                    inventoryRevision = PcInventoryState.valid(inventory) ? inventory[0] : 0;
                    Arrays.fill(slots, null);
                    bookTarget = -1;
                    materialCount = 1;
                    supportCount = 0;
                    rebuild();
                    bringToFront();
                    host.opened();
                    // Kinds 1 and 2 report the opening with action 1. Kind 0 sends nothing until
                    // OK or a close.
                    if (kind != 0) send(1);
                    break;
                }
            }
        }
        // Inventory changes are taken in only while idle. During a request or dialog the old
        // revision is kept, and send(2) checks it again itself.
        if (kind >= 0 && pendingAction < 0 && !confirming) {
            int[] current = host.inventory();
            if (PcInventoryState.valid(current) && current[0] != inventoryRevision) {
                inventory = current;
                inventoryRevision = current[0];
                // The selection survives only if every chosen item is unchanged; otherwise all
                // slots are emptied and the support count is reset.
                if (!refreshSelection()) {
                    Arrays.fill(slots, null);
                    supportCount = 0;
                    rebuild();
                }
            }
        }
    }

    /**
     * Fetches each chosen item again through host.detail using its words 2 and 3. It returns false
     * at the first missing item, revision mismatch or difference in words 1 to 57. Slots are
     * replaced only when all items pass, so on false they are left as they were and the caller
     * decides whether to clear them.
     */
    private boolean refreshSelection() {
        PcItemDetail[] refreshed = new PcItemDetail[slots.length];
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) continue;
            refreshed[i] = host.detail(slots[i].words[2], slots[i].words[3]);
            if (refreshed[i] == null || refreshed[i].words[0] != inventoryRevision) return false;
            for (int word = 1; word < PcItemDetail.WORDS; word++) {
                if (refreshed[i].words[word] != slots[i].words[word]) return false;
            }
        }
        System.arraycopy(refreshed, 0, slots, 0, slots.length);
        return true;
    }

    private TextView label(String value) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTypeface(font);
        text.setTextColor(0xffeee6d5);
        PcTextSizes.set(text, 0, 13f, Typeface.NORMAL);
        text.setGravity(Gravity.CENTER);
        text.setPadding(4, 5, 4, 5);
        return text;
    }

    /**
     * The click guard makes every button do nothing while a request is pending or the confirm
     * dialog is open.
     */
    private Button button(String value, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTypeface(font);
        button.setAllCaps(false);
        button.setTextColor(0xffeee6d5);
        PcTextSizes.set(button, 0, 12f, Typeface.NORMAL);
        button.setPadding(2, 0, 2, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        if (skin != null) skin.apply(getResources(), button);
        button.setOnClickListener(ignored -> {
            if (pendingAction >= 0 || confirming) return;
            action.run();
        });
        return button;
    }

    /**
     * Kind 1 numbers its cells from 1; kind 2 names the registration and support slots; kind 0
     * labels slot 0 as material, slot 1 as main and slot 2 as combination material.
     */
    private String slotTitle(int index) {
        if (kind == 1) return Integer.toString(index + 1);
        if (kind == 2) return text(index == 0 ? "ATTR_67_REGIST_SLOT_TITLE" : "ATTR_67_SUPPORT_SLOT_TITLE");
        return index == 0 ? text("ATTR_67_MATERIAL_SLOT_TITLE")
                : text(index == 1 ? "COMB_MAIN" : "COMB_MATERIAL");
    }

    private void rebuild() {
        // Kind 0 and 1 selections are passed on for item decoration. Kind 2 passes an empty array,
        // so none of its items are marked.
        PcItemDecorations.craft(kind == 0 || kind == 1 ? slots : new PcItemDetail[0], kind == 1);
        host.dismissTooltip();
        if (kind == 0) combination();
        else if (kind == 1) books();
        else buildList();
    }

    /**
     * Vertical list panel, 420 by 460: title, a scroll list of slot buttons plus mode extras, then
     * OK and Cancel. Kind 2 always uses it, and pick switches kinds 0 and 1 to it because only
     * this layout has the content list.
     */
    private void buildList() {
        removeAllViews();
        panel = new LinearLayout(getContext());
        panel.setPadding(12, 12, 12, 12);
        ((LinearLayout) panel).setOrientation(LinearLayout.VERTICAL);
        panel.setClickable(true);
        if (board != null) panel.setBackground(board.create(getResources(), 420, 460));
        addView(panel, new FrameLayout.LayoutParams(420, 460));
        panel.addView(label(kind == 0 ? combinationTitle()
                : text(kind == 1 ? "COMB_SKILLBOOK_TILE" : "ATTR_67_ADD_TITLE")),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 32));
        scroll = new ScrollView(getContext());
        content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));
        // One row per slot the mode uses: 3, 10 or 2.
        int rows = kind == 0 ? 3 : kind == 1 ? 10 : 2;
        for (int i = 0; i < rows; i++) {
            int slot = i;
            PcItemDetail item = slots[i];
            final String title = item == null ? "—" : host.name(item.words[3]);
            content.addView(button(slotTitle(i) + ": " + title, () -> pick(slot)),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 34));
        }
        if (kind == 1) content.addView(label(text("COMB_COST").replace("%s", "1.000.000 Yang")));
        if (kind == 2) {
            PcItemProto.Entry registration = slots[0] == null ? null
                    : host.proto(slots[0].words[3]);
            content.addView(label(text("ATTR_67_MATERIAL_SLOT_TITLE") + ": "
                    + (registration == null ? "—" : host.name(registration.attr67Material))));
            stepper(true);
            stepper(false);
            // The support item's proto values[1] feeds the success estimate below.
            int support = slots[1] == null ? 0 : host.proto(slots[1].words[3]).values[1];
            // Two percent per material, plus support value × supportCount × materialCount / 50.
            // For example, 3 materials with a support value of 10 and supportCount 2 give 6 + 60 /
            // 50 = 7.2. The product is computed in int before the float division.
            float total = 2f * materialCount + support * supportCount * materialCount / 50f;
            // Locale.ROOT keeps a dot as the decimal mark. The "%.1f" placeholder is replaced as
            // plain text and "%%" is reduced to "%".
            content.addView(label(text("ATTR_6TH_7TH_TOTAL_SUCCESS_PERCENT")
                    .replace("%.1f", String.format(Locale.ROOT, "%.1f", total))
                    .replace("%%", "%")));
            content.addView(label(text("ATTR_6TH_7TH_DESC4")));
        }
        LinearLayout buttons = new LinearLayout(getContext());
        buttons.addView(button(text("OK"), this::confirm),
                new LinearLayout.LayoutParams(0, 36, 1f));
        buttons.addView(button(text("CANCEL"), this::back),
                new LinearLayout.LayoutParams(0, 36, 1f));
        panel.addView(buttons);
        setVisibility(VISIBLE);
        layoutPanel();
    }

    /**
     * Places a view at a fixed x, y inside the panel through FrameLayout margins. It serves the
     * fixed layouts built by books and combination.
     */
    private void put(View view, int x, int y, int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        panel.addView(view, params);
    }

    /**
     * Fixed 192 by 154 frame with ten 32-pixel cells in a 5 by 2 grid starting at (16, 34).
     * dropInventory relies on the same width and grid to find the target cell.
     */
    private void books() {
        removeAllViews();
        panel = new PcWorkshopFrame(getContext(), font, text("COMB_SKILLBOOK_TILE"));
        panel.setClickable(true);
        if (board != null) panel.setBackground(board.create(getResources(), 192, 154));
        addView(panel, new FrameLayout.LayoutParams(192, 154));
        Button close = button("", this::back);
        PcWorkshopFrame.close(getContext(), close);
        put(close, 166, 10, 15, 15);
        PcUiSubImage source = PcUiSubImage.load(getContext().getAssets(),
                "pc/ui/character/public/slot_base.sub");
        // The atlas is loaded only when the sub-image description exists. The slot face is cut
        // from its source rectangle; without it, cells get a plain dark fill.
        Bitmap atlas = source == null ? null : PcUiTextures.load(getContext().getAssets(),
                "pc/ui/taskbar/public.dds");
        Bitmap slotFace = atlas == null ? null : Bitmap.createBitmap(atlas,
                source.source.left, source.source.top, source.source.width(), source.source.height());
        for (int i = 0; i < 10; i++) {
            int slot = i;
            FrameLayout cell = new FrameLayout(getContext());
            if (slotFace != null) cell.setBackground(new BitmapDrawable(getResources(), slotFace));
            else cell.setBackgroundColor(0xff090909);
            Bitmap icon = slots[i] == null ? null : icons.find(slots[i].words[3]);
            if (icon != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(icon);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(image, new FrameLayout.LayoutParams(32, 32));
            }
            cell.setContentDescription(slots[i] == null ? Integer.toString(i + 1)
                    : host.name(slots[i].words[3]));
            // Tapping a filled cell empties it and makes it the target for the next selection.
            // Tapping an empty cell only sets the target and notifies the host through opened.
            cell.setOnClickListener(ignored -> {
                if (pendingAction >= 0 || confirming) return;
                if (slots[slot] != null) {
                    slots[slot] = null;
                    bookTarget = slot;
                    rebuild();
                } else {
                    bookTarget = slot;
                    host.opened();
                }
            });
            cell.setOnLongClickListener(ignored -> {
                if (slots[slot] == null) return false;
                inspect(slots[slot], cell);
                return true;
            });
            // Five cells per row. For example, cell 7 is column 2, row 1, placed at (80, 66).
            put(cell, 16 + 32 * (i % 5), 34 + 32 * (i / 5), 32, 32);
        }
        TextView cost = label(text("COMB_COST").replace("%s", "1.000.000"));
        PcTextSizes.set(cost, 0, 10f, Typeface.NORMAL);
        cost.setPadding(0, 0, 0, 0);
        put(cost, 4, 103, 184, 17);
        Button ok = button(text("OK"), this::confirm);
        Button cancel = button(text("CANCEL"), this::back);
        PcTextSizes.set(ok, 0, 10f, Typeface.NORMAL);
        PcTextSizes.set(cancel, 0, 10f, Typeface.NORMAL);
        put(ok, 31, 124, 61, 21);
        put(cancel, 101, 124, 61, 21);
        setVisibility(VISIBLE);
        layoutPanel();
    }

    /**
     * Returns false when the point is not over a visible kind 0 or 1 panel, so the caller can
     * handle the drop elsewhere. Any drop inside the panel returns true, even when it is rejected.
     */
    boolean dropInventory(int cell, int vnum, float x, float y) {
        if ((kind != 0 && kind != 1) || !isShown() || panel == null) return false;
        int[] point = new int[2];
        panel.getLocationOnScreen(point);
        // Subtracts the panel's screen origin and divides by scale to get unscaled panel
        // coordinates.
        float lx = (x - point[0]) / scale;
        float ly = (y - point[1]) / scale;
        if (lx < 0f || ly < 0f || lx >= panel.getWidth() || ly >= panel.getHeight()) return false;
        if (pendingAction >= 0 || confirming) return true;
        int target;
        if (kind == 0) {
            // The width check makes sure the fixed combination frame is showing rather than the
            // 420-wide pick list, because slotAt uses the frame's geometry.
            if (panel.getWidth() != 205) return true;
            target = PcCombinationModel.slotAt(lx, ly, slots[0] != null);
            if (target < 0) return true;
        } else {
            if (panel.getWidth() != 192 || lx < 16f || lx >= 176f || ly < 34f || ly >= 98f) {
                return true;
            }
            // Row is (ly - 34) / 32 and column is (lx - 16) / 32. For example, lx 90 and ly 70
            // give row 1, column 2, so cell 7.
            target = (int) (1f * (ly - 34f)) / 32 * 5 + (int) (1f * (lx - 16f)) / 32;
        }
        int[] current = host.inventory();
        if (!PcInventoryState.valid(current)) return true;
        inventory = current;
        inventoryRevision = inventory[0];
        // If any chosen item changed, the drop is dropped silently and the slots stay as they
        // were.
        if (!refreshSelection()) return true;
        PcItemDetail item = host.detail(cell, vnum);
        PcItemProto.Entry proto = host.proto(vnum);
        if (kind == 1 && slots[target] != null) return true;
        if (allowed(target, item, proto)) {
            bookTarget = -1;
            slots[target] = item;
            // A new main item in kind 0 empties both material slots, because their rules depend on
            // slot 0.
            if (kind == 0 && target == 0) {
                slots[1] = null; slots[2] = null;
            }
            rebuild();
            bringToFront();
        }
        return true;
    }

    /**
     * Tap-to-select for kind 1. It fills bookTarget if that cell is still empty, otherwise the
     * first empty cell; with all ten filled, nothing happens. Like dropInventory, it returns false
     * only when it does not apply.
     */
    boolean selectInventory(int cell, int vnum) {
        if (kind != 1 || !isShown()) return false;
        if (pendingAction >= 0 || confirming) return true;
        int[] current = host.inventory();
        if (!PcInventoryState.valid(current)) return true;
        inventory = current;
        inventoryRevision = inventory[0];
        // Unlike dropInventory, a changed selection here is cleared and redrawn.
        if (!refreshSelection()) { Arrays.fill(slots, null); rebuild(); return true; }
        int target = bookTarget >= 0 && slots[bookTarget] == null ? bookTarget : -1;
        if (target < 0) for (int i = 0; i < 10; i++) if (slots[i] == null) { target = i; break; }
        PcItemDetail item = host.detail(cell, vnum);
        PcItemProto.Entry proto = host.proto(vnum);
        if (target < 0 || !allowed(target, item, proto)) return true;
        slots[target] = item;
        bookTarget = -1;
        rebuild();
        return true;
    }

    private String combinationTitle() {
        if (slots[0] == null) return text("COMB_TITLE");
        return host.name(slots[0].words[3]);
    }

    /**
     * True when slot 0 holds the accessory move medium. That choice switches the material rules in
     * allowed, the preview and the dialog wording.
     */
    private boolean sash() {
        PcItemProto.Entry main = slots[0] == null ? null : host.proto(slots[0].words[3]);
        return main != null && "MEDIUM_MOVE_ACCE_ATTR".equals(main.subType);
    }

    private void inspect(PcItemDetail item, View view) {
        if (item == null) return;
        int[] point = new int[2];
        view.getLocationOnScreen(point);
        // Anchors the tooltip at the view's right edge in screen coordinates. The width is scaled
        // because the whole panel is scaled.
        host.inspect(item, point[0] + view.getWidth() * scale, point[1]);
    }

    /**
     * Fixed 205 by 380 frame. Until slot 0 is filled, only its cell shows, with a slot face cut
     * from the taskbar atlas. After that, the backdrop image, three input cells and the preview
     * cell are drawn at PcCombinationModel.BOXES.
     */
    private void combination() {
        removeAllViews();
        panel = new PcWorkshopFrame(getContext(), font, combinationTitle());
        panel.setClickable(true);
        if (board != null) panel.setBackground(board.create(getResources(), 205, 380));
        addView(panel, new FrameLayout.LayoutParams(205, 380));
        Button close = button("", this::back);
        PcWorkshopFrame.close(getContext(), close);
        put(close, 179, 10, 15, 15);
        boolean filled = slots[0] != null;
        if (filled) {
            Bitmap image = PcUiTextures.load(getContext().getAssets(), "pc/ui/npc-workshop/combination.png");
            if (image != null) {
                ImageView picture = new ImageView(getContext());
                picture.setImageBitmap(image);
                picture.setScaleType(ImageView.ScaleType.FIT_XY);
                put(picture, 8, 30, image.getWidth(), image.getHeight());
            }
        }
        // The preview is recomputed from the current slots on every rebuild.
        PcItemDetail result = PcCombinationModel.preview(slots, filled && sash());
        for (int i = 0; i < (filled ? 4 : 1); i++) {
            int slot = i;
            int[] box = PcCombinationModel.BOXES[i];
            PcItemDetail item = i == 3 ? result : slots[i];
            FrameLayout cell = new FrameLayout(getContext());
            cell.setContentDescription(item == null
                    ? (i < 3 ? slotTitle(i) : text("ACCE_RESULT"))
                    : host.name(item.words[3]));
            if (!filled) {
                Bitmap icon = PcUiTextures.load(getContext().getAssets(), "pc/ui/taskbar/public.dds");
                if (icon != null) cell.setBackground(new BitmapDrawable(getResources(),
                        Bitmap.createBitmap(icon, 0, 348, 32, 32)));
            }
            Bitmap icon = item == null ? null : icons.find(item.words[3]);
            if (icon != null) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(icon);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(image, new FrameLayout.LayoutParams(31, Math.min(box[3], icon.getHeight()),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL));
            }
            // Input cells open the pick list on tap and show a tooltip on long press; the preview
            // cell only shows its tooltip. The long press is consumed only when the cell holds an
            // item.
            if (i < 3) {
                cell.setOnClickListener(ignored -> { if (pendingAction < 0 && !confirming) pick(slot); });
                cell.setOnLongClickListener(ignored -> {
                    if (pendingAction < 0 && !confirming) inspect(item, cell);
                    return item != null;
                });
            } else {
                cell.setOnClickListener(ignored -> {
                    if (pendingAction < 0 && !confirming) inspect(item, cell);
                });
            }
            // Hover events from pointer devices show and hide the same tooltip.
            cell.setOnHoverListener((ignored, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) inspect(item, cell);
                else if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) host.dismissTooltip();
                return item != null;
            });
            put(cell, box[0], box[1], box[2], box[3]);
        }
        if (filled) {
            TextView appearance = label(text("COMB_APPEARANCE"));
            TextView attribute = label(text("COMB_ATTRIBUTE"));
            PcTextSizes.set(appearance, 0, 10f, Typeface.NORMAL);
            PcTextSizes.set(attribute, 0, 10f, Typeface.NORMAL);
            appearance.setPadding(0, 0, 0, 0);
            attribute.setPadding(0, 0, 0, 0);
            put(appearance, 7, 195, 90, 20);
            put(attribute, 107, 195, 90, 20);
        }
        put(button(text("OK"), this::confirm), 40, 345, 61, 21);
        put(button(text("CANCEL"), this::back), 114, 345, 61, 21);
        setVisibility(VISIBLE);
        layoutPanel();
    }

    /**
     * Adds a minus and plus row for the material or support count. With no support item, plus
     * leaves the support count unchanged. Every change rebuilds the whole list so the success
     * percentage follows.
     */
    private void stepper(boolean material) {
        LinearLayout row = new LinearLayout(getContext());
        row.addView(button("−", () -> {
            if (material) materialCount = Math.max(1, materialCount - 1);
            else supportCount = Math.max(0, supportCount - 1);
            rebuild();
        }), new LinearLayout.LayoutParams(60, 32));
        row.addView(label(text(material ? "ATTR_67_MATERIAL_SLOT_TITLE"
                : "ATTR_67_SUPPORT_SLOT_TITLE") + ": " + (material ? materialCount : supportCount)),
                new LinearLayout.LayoutParams(0, 32, 1f));
        row.addView(button("+", () -> {
            if (material) materialCount = Math.min(10, materialCount + 1);
            else if (slots[1] != null) supportCount = Math.min(
                    Math.min(5, slots[1].words[4]), supportCount + 1);
            rebuild();
        }), new LinearLayout.LayoutParams(60, 32));
        content.addView(row);
    }

    /**
     * Replaces the list content with a Cancel button, an optional remove button for the current
     * item, and one button per eligible inventory entry.
     */
    private void pick(int index) {
        if (kind == 0 || kind == 1) {
            host.dismissTooltip();
            buildList();
        }
        content.removeAllViews();
        content.addView(button(text("CANCEL"), this::rebuild));
        if (slots[index] != null) {
            content.addView(button("− " + host.name(slots[index].words[3]), () -> {
                slots[index] = null;
                // Removing slot 0 empties every slot in kinds 0 and 2, since the other slots
                // depend on it; kind 1 cells are independent.
                if (index == 0 && kind != 1) Arrays.fill(slots, null);
                if (kind == 2 && index <= 1) supportCount = 0;
                rebuild();
            }));
        }
        if (!PcInventoryState.valid(inventory)) return;
        // Captured so that a button from an older list does nothing once the panel has been
        // reopened or switched.
        int epochValue = epoch;
        int revisionValue = revision;
        int kindValue = kind;
        // inventory entries are 10 words each, starting at word 3
        for (int i = 0; i < inventory[2]; i++) {
            // Entries are listed only when their first word is 1 and their second word is below
            // 855. The second and third words are then passed to host.detail, and the third to
            // host.proto.
            if (inventory[i * PcInventoryState.ITEM_WORDS + 3] != 1 || inventory[i * PcInventoryState.ITEM_WORDS + 4] >= PcInventoryState.STORAGE_CELLS) continue;
            PcItemDetail item = host.detail(inventory[i * PcInventoryState.ITEM_WORDS + 4], inventory[i * PcInventoryState.ITEM_WORDS + 5]);
            PcItemProto.Entry proto = host.proto(inventory[i * PcInventoryState.ITEM_WORDS + 5]);
            if (!allowed(index, item, proto)) continue;
            content.addView(button(host.name(item.words[3]) + " × " + item.words[4], () -> {
                if (epoch != epochValue || revision != revisionValue || kind != kindValue) return;
                int[] current = host.inventory();
                if (!PcInventoryState.valid(current)) return;
                inventory = current;
                inventoryRevision = inventory[0];
                if (!refreshSelection()) return;
                PcItemDetail refreshed = host.detail(item.words[2], item.words[3]);
                if (refreshed == null) return;
                // The item must still be identical to the one listed, apart from word 0.
                for (int word = 1; word < PcItemDetail.WORDS; word++) {
                    if (refreshed.words[word] != item.words[word]) return;
                }
                if (!allowed(index, refreshed, proto)) return;
                slots[index] = refreshed;
                if (index == 0 && kind == 0) {
                    slots[1] = null; slots[2] = null;
                }
                // Choosing a support item starts the support count at 1.
                if (kind == 2 && index == 1) supportCount = 1;
                rebuild();
            }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 36));
        }
    }

    /**
     * Counts the non-zero entries among seven attribute entries at words 17, 20, … 35.
     */
    private int attrs(PcItemDetail item) {
        int count = 0;
        for (int i = 0; i < 7; i++) if (item.words[PcItemDetail.ATTR_START + i * 3] != 0) count++;
        return count;
    }

    /**
     * Value of the first APPLY_ACCEDRAIN_RATE apply entry, or 0 when the proto has none.
     */
    private static int drainGrade(PcItemProto.Entry item) {
        for (int i = 0; i < item.applyTypes.length; i++) {
            if ("APPLY_ACCEDRAIN_RATE".equals(item.applyTypes[i])) return item.applyValues[i];
        }
        return 0;
    }

    /**
     * Rules checked in order. The item must exist, match inventoryRevision in word 0 and have word
     * 7 equal to 0, and must not sit in another slot. Then kind 1 takes skill books. Kind 2 takes
     * a support vnum in slot 1, or in slot 0 a weapon or armor with a material and 5 or 6
     * attributes. Kind 0 takes a move medium in slot 0 and costume pieces in slots 1 and 2.
     */
    private boolean allowed(int slot, PcItemDetail item, PcItemProto.Entry proto) {
        if (item == null || proto == null || item.words[0] != inventoryRevision || item.words[7] != 0) return false;
        for (int i = 0; i < slots.length; i++) {
            // Duplicates are found by word 2 alone.
            if (i != slot && slots[i] != null && slots[i].words[2] == item.words[2]) return false;
        }
        if (kind == 1) return "ITEM_SKILLBOOK".equals(proto.type);
        if (kind == 2) {
            if (slot == 1) return proto.vnum >= 72064 && proto.vnum <= 72067;
            return ("ITEM_WEAPON".equals(proto.type) || "ITEM_ARMOR".equals(proto.type))
                    && proto.attr67Material > 0 && attrs(item) >= 5 && attrs(item) < 7;
        }
        if (slot == 0) return "ITEM_MEDIUM".equals(proto.type)
                && ("MEDIUM_MOVE_COSTUME_ATTR".equals(proto.subType)
                || "MEDIUM_MOVE_ACCE_ATTR".equals(proto.subType));
        // With the accessory medium, both pieces must be accessories, slot 1 needs no attributes,
        // and slot 2 needs attributes or a non-zero word 11. Otherwise, accessories, auras and
        // mounts are refused, and the piece needs at least one attribute.
        if (slots[0] == null || !"ITEM_COSTUME".equals(proto.type)) return false;
        PcItemProto.Entry main = host.proto(slots[0].words[3]);
        if ("MEDIUM_MOVE_ACCE_ATTR".equals(main.subType)) {
            if (!"COSTUME_ACCE".equals(proto.subType)) return false;
            if (slot == 1 && attrs(item) > 0) return false;
            if (slot == 2 && attrs(item) == 0 && item.words[PcItemDetail.SOCKET_START] == 0) return false;
        } else if ("COSTUME_ACCE".equals(proto.subType) || "COSTUME_AURA".equals(proto.subType)
                || "COSTUME_MOUNT".equals(proto.subType) || attrs(item) == 0) return false;
        int peer = slot == 1 ? 2 : 1;
        // An accessory pair must also match in word 12 and in drain grade.
        if (slots[peer] != null && "MEDIUM_MOVE_ACCE_ATTR".equals(main.subType)) {
            PcItemProto.Entry other = host.proto(slots[peer].words[3]);
            if (item.words[12] != slots[peer].words[12]
                    || drainGrade(proto) != drainGrade(other)) return false;
        }
        // The two material pieces must share a subtype whenever both are present.
        return slots[peer] == null || proto.subType.equals(host.proto(slots[peer].words[3]).subType);
    }

    /**
     * Checks that the required slots are filled, then the Yang in inventory word 1 for kind 1 and
     * the material stock for kind 2, and only then opens the dialog.
     */
    private void confirm() {
        if (kind < 0 || pendingAction >= 0 || confirming) return;
        int required = kind == 0 ? 3 : kind == 1 ? 10 : 1;
        for (int i = 0; i < required; i++) if (slots[i] == null) {
            host.notice(text(kind == 1 ? "COMB_NOT_FULL_BOOK" : "COMB_NOT_ALL_SLOT_APPEND_ITEM"));
            return;
        }
        if (kind == 2 && supportCount > 0 && slots[1] == null) return;
        if (kind == 1 && inventory[1] < 1000000) {
            host.notice(text("REFINE_ELEMENT_NOT_ENOUGHT_YANG"));
            return;
        }
        if (kind == 2) {
            int material = host.proto(slots[0].words[3]).attr67Material;
            int need = materialCount;
            int have = 0;
            // Adds word 3 of every matching entry. For example, with 3 needed and two stacks of 2,
            // have is 4 and the check passes.
            for (int i = 3; i < inventory.length; i += PcInventoryState.ITEM_WORDS) {
                if (inventory[i] == 1 && inventory[i + 1] < PcInventoryState.STORAGE_CELLS && inventory[i + 2] == material) have += inventory[i + 3];
            }
            if (have < need) {
                host.notice(text("ATTR_67_MATERIAL_SLOT_TITLE") + ": " + have + " / " + need);
                return;
            }
        }
        int epochValue = epoch;
        int revisionValue = revision;
        int kindValue = kind;
        // The serial ties this dialog's two callbacks to this confirm alone.
        int serial = ++confirmationSerial;
        confirming = true;
        boolean acce = kind == 0 && sash();
        host.question(kind == 1
                        ? text("COMB_COST").replace("%s", "10 × " + text("COMB_SKILLBOOK_TILE") + " + 1.000.000 Yang")
                        : text(kind == 2 ? "ATTR_6TH_7TH_ADD_QUESTION1" : acce
                        ? "COMB_ACCE_WILL_REMOVE_MATERIAL" : "COMB_WILL_REMOVE_MATERIAL"),
                text(kind == 2 ? "ATTR_6TH_7TH_ADD_QUESTION2"
                        : acce ? "COMB_ACCE_IS_CONTINUE_PROCESS" : "COMB_IS_CONTINUE_PROCESS"),
                () -> {
                    // Accept runs once: the serial moves on, so a repeat call or a later dismiss
                    // makes it do nothing. It sends only if the epoch, kind and revision are still
                    // those of the confirm.
                    if (confirmationSerial != serial) return;
                    confirmationSerial++;
                    confirming = false;
                    if (epoch == epochValue && kind == kindValue && revision == revisionValue) {
                        send(2);
                    }
                }, () -> {
                    if (confirmationSerial != serial) return;
                    confirmationSerial++;
                    confirming = false;
                });
    }

    /**
     * Action 0 closes, 1 reports the opening and 2 submits; only one request is pending at a time.
     */
    private void send(int action) {
        if (kind < 0 || pendingAction >= 0) return;
        if (action == 2) {
            int[] current = host.inventory();
            if (!PcInventoryState.valid(current)) return;
            inventory = current;
            inventoryRevision = inventory[0];
            // A submit checks the inventory again. If a chosen item changed, it shows a notice and
            // empties the slots instead of sending.
            if (!refreshSelection()) { host.notice(text("COMMUNITY_CANT_ACTION_TIMER")); Arrays.fill(slots, null); rebuild(); return; }
        }
        // Number of cell and vnum pairs: 3 for kind 0, 10 for kind 1, and 1 or 2 for kind 2
        // depending on the support count.
        int confirmed = action == 2 ? (kind == 0 ? 3 : kind == 1 ? 10
                : supportCount > 0 ? 2 : 1) : 0;
        // header of 8 words followed by a cell/vnum pair per submitted slot
        int[] state = new int[8 + confirmed * 2];
        state[0] = epoch;
        state[1] = revision;
        state[2] = kind;
        state[3] = action;
        state[4] = inventoryRevision;
        state[5] = materialCount;
        state[6] = supportCount;
        state[7] = kind == 2 && slots[0] != null ? host.proto(slots[0].words[3]).attr67Material : 0;
        for (int i = 0; i < confirmed; i++) {
            // A missing slot stops the request without sending or any notice.
            if (slots[i] == null) return;
            state[8 + i * 2] = slots[i].words[2];
            state[9 + i * 2] = slots[i].words[3];
        }
        // pendingAction is set only when the wire accepts the request; update clears it when the
        // result arrives.
        if (wire.action(state)) pendingAction = action;
        else host.notice(text("COMMUNITY_CANT_ACTION_TIMER"));
    }

    /**
     * Returns false while closed so the caller can handle back itself. Otherwise it sends a close
     * request, and the panel closes only when update sees the result.
     */
    boolean back() {
        if (kind < 0) return false;
        send(0);
        return true;
    }

    /**
     * Does nothing when already closed. Otherwise it clears decorations, invalidates open dialog
     * callbacks, resets the selection and hides the view; seen is kept, so the same revision does
     * not reopen.
     */
    private void dismiss() {
        if (kind < 0 && panel == null && !confirming) return;
        PcItemDecorations.craft(new PcItemDetail[0]);
        confirmationSerial++;
        host.dismissTooltip();
        kind = -1;
        pendingAction = -1;
        confirming = false;
        rangeReady = false;
        Arrays.fill(slots, null);
        removeAllViews();
        panel = null;
        setVisibility(GONE);
    }

    private static native int[] nativeSnapshot();
    private static native boolean nativeAction(int[] state);

    /**
     * The first sample after opening with a non-zero value[0] becomes the start point. Moving more
     * than 1000 on either axis then sends a close request. The long cast keeps the subtraction
     * from overflowing.
     */
    void playerPosition(int[] value) {
        if (kind < 0 || value == null || value.length < 3) return;
        if (value[0] == 0) return;
        if (!rangeReady) { rangeReady = true; startX = value[1]; startY = value[2]; return; }
        if (Math.abs((long) value[1] - startX) > 1000L
                || Math.abs((long) value[2] - startY) > 1000L) {
            confirming = false;
            send(0);
        }
    }

    /**
     * Lays the panel out at its fixed size, then scales it about its top-left corner by the
     * smaller of 1.4 × the HUD scale and the fit-to-view ratio, and centres it through drag. For
     * example, a 1000 by 600 view, HUD scale 1 and a 205 by 380 panel give scale 1.4, placed at
     * (356.5, 34). The method does nothing while the view has no size, and onSizeChanged runs it
     * again.
     */
    private void layoutPanel() {
        if (panel == null || getWidth() == 0 || getHeight() == 0) return;
        float width = panel.getLayoutParams().width;
        float height = panel.getLayoutParams().height;
        panel.measure(MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
        panel.layout(0, 0, (int) width, (int) height);
        scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()) * 1.4f,
                Math.min(getWidth() / width, getHeight() / height));
        panel.setPivotX(0f);
        panel.setPivotY(0f);
        panel.setScaleX(scale);
        panel.setScaleY(scale);
        drag.bind(panel);
        drag.place(panel, (getWidth() - width * scale) / 2f, (getHeight() - height * scale) / 2f);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutPanel();
    }

    /**
     * Tests a screen point against the panel's scaled bounds. The layout size times scale gives
     * the visible size, because scaling is about the top-left pivot.
     */
    boolean hitScreen(float screenX, float screenY) {
        if (kind < 0 || panel == null) return false;
        int[] point = new int[2];
        getLocationOnScreen(point);
        float x = screenX - point[0];
        float y = screenY - point[1];
        return x >= panel.getX() && x < panel.getX() + panel.getLayoutParams().width * scale
                && y >= panel.getY() && y < panel.getY() + panel.getLayoutParams().height * scale;
    }

    /**
     * Closes the panel, then frees the button skin.
     */
    void release() {
        dismiss();
        if (skin != null) skin.release();
    }
}
