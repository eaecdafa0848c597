/*
 * Drives a native mailbox UI from a flat string snapshot polled through nativeState. update
 * compares header revisions to decide when to rebuild the nine-row inbox page, when to report the
 * latest server result as a game notice, and when to refresh the open post. User actions go back
 * through nativeAction and nativeWrite, tagged with the main and session ids from the last
 * snapshot. Each one sets a pending flag that blocks further requests until a new result revision
 * arrives or five seconds pass. Reading, composing, money entry, item picking, confirmations and
 * tooltips are separate PcServerPanel dialogs held in fields, each replaced or dismissed through
 * its close method so only one of each is open. Layouts use fixed pixel coordinates, which postX
 * mirrors for right-to-left languages.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Native mailbox: inbox list, post reader and compose panel. */
final class PcMailbox {
    /**
     * Snapshot layout is ten header words, then one fourteen-word record per post. Header words
     * used here: 0 main, 1 session, 2 revision, 3 open flag, 4 result revision, 5 to 7 result
     * kind, code and value, 8 unread count, 9 unread GM flag. Record words, counted from the
     * record start: 0 post id, 1 title, 3 expiry in epoch seconds, 4 has-items flag, 5 greyed
     * flag, 6 detail-loaded flag, 7 sender, 8 body, 9 and 10 the two currency amounts, 11 and 12
     * item vnum and count, 13 GM flag.
     */
    private static final int STRIDE = 14, HEADER_WORDS = 10;
    /**
     * Base pixel sizes of the reader and compose panels and of the inbox; POST_WIDTH is also the
     * mirror width used by postX.
     */
    private static final int POST_WIDTH = 274, POST_HEIGHT = 316, INBOX_WIDTH = 316;
    private static final String PUBLIC_ART = "pc/ui/intro-controls/", MAIL_ART = "pc/ui/mailbox/", INVENTORY_ART = "pc/ui/inventory/";

    private final MainActivity activity;
    private final Map<String, PcButtonSkin> buttonArt = new HashMap<>();
    private final Map<String, PcImageSkin> art = new HashMap<>();
    /**
     * Last accepted snapshot; renderRows, find and showDetail index into it, and update replaces
     * it only together with revision.
     */
    private String[] state;
    private PcServerPanel panel, detail, compose, picker, confirmation, money, tooltip;
    private Bitmap inboxInset;
    private FrameLayout rows;
    private ScrollView friends;
    private EditText recipient, subject, message;
    private TextView wonText, yangText;
    private PcItemIcons icons;
    private PcItemDetail attachment;
    /**
     * revision is the snapshot revision last rendered, with -1 forcing a rebuild. resultRevision
     * is the last result counter seen, with -1 meaning the next one is only recorded, not
     * reported. detailRevision is the revision the open reader was built from. selected is the
     * post id whose reader is open or requested, -1 for none.
     */
    private int main, session, revision = -1, resultRevision = -1, selected = -1, detailRevision = -1;
    /**
     * page is the zero-based inbox page of nine rows. language caches PcGameLocale.revision() so a
     * language switch forces a re-render. won and yang are the amounts chosen for the letter being
     * composed. unreadOwner records which main id unreadCount and unreadGm belong to.
     */
    private int page, language = -1, won, yang, unreadOwner, unreadCount;
    /**
     * closing is set after native code accepted a close request and suppresses rebuilding until
     * the snapshot reports closed. pending blocks new requests while one awaits a result. checking
     * marks that the awaited result is a recipient-name check.
     */
    private boolean closing, pending, checking, unreadGm;
    private long pendingSince;
    /**
     * checkedName is the recipient confirmed by the last successful check and is required by send;
     * checkingName is the name submitted with the check still in flight.
     */
    private String checkedName = "", checkingName = "";
    /**
     * The cast requires the host to be MainActivity; any other Activity throws ClassCastException
     * here.
     */
    PcMailbox(Activity activity) { this.activity = (MainActivity) activity; }

    private String translate(String key) { return PcServerPanel.t(key); }
    /**
     * Malformed numbers in the snapshot or in user input read as 0 instead of throwing, so one bad
     * word never aborts update.
     */
    private int parseIntOrZero(String value) {
        try { return Integer.parseInt(value); }
        catch (NumberFormatException e) { return 0; }
    }
    /**
     * Substitutes the values into the translated template and shows the result as a game notice.
     */
    private void notice(String key, String... values) { activity.gameNotice(PcQuestLocale.substitute(translate(key), values)); }
    /**
     * computeIfAbsent stores nothing when the loader returns null, so a missing asset is tried
     * again on every call, while loaded skins stay cached for the life of this object.
     */
    private PcImageSkin art(String root, String name) {
        return art.computeIfAbsent(root + name, cacheKey -> PcImageSkin.load(activity.getAssets(), root, name));
    }

    /**
     * Adds a fixed image at its natural size, and adds nothing when the asset is missing.
     */
    private void image(PcServerPanel owner, String root, String name, int left, int top) {
        PcImageSkin skin = art(root, name);
        if (skin != null) owner.put(skin.createView(activity), skin.width(), skin.height(), left, top);
    }
    /**
     * The cache key is the root plus the normal-state name only, so two calls sharing that name
     * but naming different hover or down images both get the first skin.
     */
    private PcButtonSkin buttons(String root, String normal, String hover, String down) {
        return buttonArt.computeIfAbsent(root + normal, cacheKey -> PcButtonSkin.load(activity.getAssets(), root, normal, hover, down));
    }

    /**
     * Falls back to a 24x19 text button showing the fallback glyph when the skin cannot be loaded;
     * the content description is set in both cases.
     */
    private Button iconButton(PcServerPanel owner, String root, String normal, String hover, String down,
                              int left, int top, String description, String fallback, Runnable action) {
        PcButtonSkin skin = buttons(root, normal, hover, down);
        Button button = owner.button(skin == null ? fallback : "", skin == null ? 24 : skin.width(),
                skin == null ? 19 : skin.height(), left, top, skin, action);
        button.setContentDescription(description);
        return button;
    }

    /**
     * An 88x21 text button on the shared large-button art; auto-size lets long translations shrink
     * from 10 to 7 pixels.
     */
    private Button largeButton(PcServerPanel owner, String text, int left, int top, Runnable action) {
        Button button = owner.button(text, 88, 21, left, top,
                buttons(PUBLIC_ART, "large_button_01.sub", "large_button_02.sub", "large_button_03.sub"), action);
        PcTextSizes.set(button, Typeface.NORMAL, 10F, Typeface.NORMAL);
        button.setAutoSizeTextTypeUniformWithConfiguration(7, 10, 1, TypedValue.COMPLEX_UNIT_PX);
        return button;
    }

    /**
     * Right-to-left layout is keyed only to the "ae" language code.
     */
    private boolean rtl() { return "ae".equals(PcGameLocale.language()); }
    /**
     * Mirrors an x coordinate inside a post-sized panel. For left 96 and width 115, RTL gives 274
     * - 96 - 115 = 63, so the element keeps the same distance from the opposite edge.
     */
    private int postX(int left, int width) { return rtl() ? POST_WIDTH - left - width : left; }
    private TextView postLabel(PcServerPanel owner, String value, int width, int height, int left, int top, int gravity) {
        TextView label = owner.label(value, width, height, postX(left, width), top);
        label.setGravity(gravity);
        return label;
    }

    /**
     * Called repeatedly with whether the mailbox should be open; it is the only place snapshot
     * data enters this class.
     */
    void update(boolean open) {
        String[] next = open ? nativeState() : null;
        // No snapshot, or a truncated header, means no mailbox. The GM mail indicator is hidden,
        // every dialog is torn down without telling native code, and unread tracking is forgotten.
        if (next == null || next.length < HEADER_WORDS) {
            activity.setGmMailVisible(false);
            close(false); closing = false; revision = -1; unreadCount = 0; unreadOwner = 0; unreadGm = false; return;
        }
        int nextMain = parseIntOrZero(next[0]);
        activity.setGmMailVisible(nextMain != 0 && next[9].equals("1"));
        // Unread state belongs to one main id; switching to another resets it to zero, so that
        // character's unread mail is announced afresh.
        if (nextMain != unreadOwner) { unreadOwner = nextMain; unreadCount = 0; unreadGm = false; }
        if (nextMain != 0) {
            int count = parseIntOrZero(next[8]);
            boolean gm = next[9].equals("1");
            // Only an increase is announced: going from 2 to 3 unread posts shows the notice,
            // going from 3 to 2 does not.
            if (count > unreadCount) notice("MAILBOX_POST_NOT_CONFIRM_INFO_1", Integer.toString(count));
            if (gm && !unreadGm) notice("MAILBOX_POST_GM_ARRIVE");
            unreadCount = count; unreadGm = gm;
        }
        // The unread tracking above runs even while the mailbox is closed; only the dialogs depend
        // on the open flag.
        if (!next[3].equals("1")) {
            close(false);
            closing = false;
            revision = -1;
            return;
        }
        nextMain = parseIntOrZero(next[0]); int nextSession = parseIntOrZero(next[1]), nextRevision = parseIntOrZero(next[2]);
        // A different main or session invalidates everything shown, including the selection and
        // the page, so it is all closed and rebuilt from scratch.
        if (main != nextMain || session != nextSession) { close(false); closing = false; revision = -1; selected = -1; page = 0; }
        main = nextMain; session = nextSession;
        // After native code accepted a close request, snapshots are ignored until it reports the
        // mailbox closed or the ids change.
        if (closing) return;
        // Timeout: a request with no answer for over five seconds of uptime stops blocking new
        // actions. uptimeMillis is monotonic, so wall-clock changes do not affect it.
        if (pending && SystemClock.uptimeMillis() - pendingSince > 5_000) { pending = false; checking = false; }
        // Nothing is redrawn while both the snapshot revision and the language revision are
        // unchanged, so the result fields are only examined after a revision change.
        if (revision == nextRevision && language == PcGameLocale.revision()) return;
        state = next; revision = nextRevision; language = PcGameLocale.revision();
        // The inbox panel is created lazily on the first open snapshot and reused until close sets
        // it to null.
        if (panel == null) create();
        renderRows();
        int nextResult = parseIntOrZero(next[4]);
        // A changed result counter means a new answer to an earlier request. On the first snapshot
        // after opening, resultRevision is -1, so an older result is recorded without being
        // announced.
        if (resultRevision >= 0 && nextResult != resultRevision) {
            pending = false;
            int kind = parseIntOrZero(next[5]), code = parseIntOrZero(next[6]), value = parseIntOrZero(next[7]);
            // Kind 1 answers a name check and is only honoured while one is outstanding. Code 1
            // accepts the name, and the field turns green only if it still holds that exact name.
            if (kind == 1 && checking) {
                checking = false; checkedName = code == 1 ? checkingName : "";
                if (code == 1 && recipient != null && recipient.getText().toString().equals(checkedName))
                    recipient.setTextColor(0xFF70DF70); else notice(writeError(code));
            } else if (kind == 2) {
                // Kind 2 answers a real send; success closes the compose panel, which also resets
                // the attachment and money.
                if (code == 1) { notice("MAILBOX_POST_WRITE_OK"); closeCompose(); } else notice(writeError(code));
            } else if (kind == 5) {
                // For kind 5 the reason is in the value word; values without a case, including
                // success, show nothing.
                switch (value) {
                    case 2 -> notice("MAILBOX_POST_ALL_GET_ITEMS_FAIL_EMPTY");
                    case 3 -> notice("MAILBOX_POST_GET_ITEMS_NOT_ENOUGHT_INVENTORY");
                    case 4 -> notice("MAILBOX_POST_GET_ITEMS_YANG_OVERFLOW");
                    case 5 -> notice("MAILBOX_POST_GET_ITEMS_WON_OVERFLOW");
                    case 7 -> notice("MAILBOX_FAIL_USE_TIME_LIMIT");
                }
            } else if (kind == 6 && value == 2) notice("MAILBOX_POST_DELETE_FAIL_EXIST_ITEMS");
            else if (kind == 7 && code == 2) notice("MAILBOX_POST_ALL_DELETE_FAIL_EMPTY");
            else if (kind == 8) {
                if (code == 2) notice("MAILBOX_POST_ALL_GET_ITEMS_FAIL_EMPTY");
                else if (code == 5) notice("MAILBOX_FAIL_USE_TIME_LIMIT");
            }
        }
        resultRevision = nextResult;
        // Keeps the reader in step with the snapshot. A selected post that vanished closes the
        // reader, and one whose detail flag is set gets its reader rebuilt once per revision. This
        // is how a reader opens after the row click's request is answered.
        if (selected >= 0) {
            int index = find(selected);
            if (index < 0) closeDetail();
            else if (next[index + 6].equals("1") && detailRevision != nextRevision) showDetail(index);
        }
    }

    /**
     * Builds the inbox panel; its close callback goes through close(true) so native code is told
     * the user closed it.
     */
    private void create() {
        if (icons == null) icons = new PcItemIcons(activity.getAssets());
        panel = new PcServerPanel(activity, INBOX_WIDTH, 434, translate("MAILBOX_TITLE"), () -> close(true));
        // The bordered inset bitmap is built once and kept across reopenings.
        if (inboxInset == null) inboxInset = makeInboxInset();
        if (inboxInset != null) {
            View inset = new View(activity);
            inset.setBackground(new BitmapDrawable(activity.getResources(), inboxInset));
            panel.put(inset, 295, 361, 10, 32);
        }
        // In RTL the arrow artwork and positions are swapped, so the previous-page arrow points
        // the way the text reads.
        String previous = rtl() ? "next_btn_" : "prev_btn_", next = rtl() ? "prev_btn_" : "next_btn_";
        iconButton(panel, "pc/ui/target-info/", previous + "01.sub", previous + "02.sub", previous + "01.sub",
                rtl() ? 50 : 246, 373, translate("PREV"), "◀", () -> { if (page > 0) { page--; renderRows(); } });
        iconButton(panel, "pc/ui/target-info/", next + "01.sub", next + "02.sub", next + "01.sub",
                rtl() ? 21 : 275, 373, translate("NEXT"), "▶", () -> {
                    // Advances only if posts remain past the current page. With 20 posts, pages 0
                    // and 1 can advance (9 < 20, 18 < 20) but page 2 cannot (27 >= 20).
                    if ((page + 1) * 9 < (state.length - HEADER_WORDS) / STRIDE) { page++; renderRows(); }
                });
        rows = new FrameLayout(activity);
        panel.put(rows, 285, 330, 15, 37);
        // Inbox-level actions pass post id 0, and kinds 1 and 2 make ask attach the confirmation
        // to the inbox panel.
        largeButton(panel, translate("MAILBOX_POST_ALL_DELETE_BUTTON"), rtl() ? 215 : 13, 395,
                () -> ask(translate("MAILBOX_POST_ALL_DELETE_QUESTION1") + "\n" + translate("MAILBOX_POST_ALL_DELETE_QUESTION2"), 1, 0));
        largeButton(panel, translate("MAILBOX_POST_ALL_RECEIVE"), rtl() ? 127 : 101, 395,
                () -> ask(translate("MAILBOX_POST_ALL_GET_ITEMS_QUESTION"), 2, 0));
        iconButton(panel, MAIL_ART, "post_write_button_default.sub", "post_write_button_over.sub", "post_write_button_down.sub",
                rtl() ? 18 : 245, 397, translate("MAILBOX_POST_WRITE_BUTTON_TEXT"), "+", this::write);
        panel.show();
    }

    /**
     * Builds a 295x361 nine-slice frame from 16-pixel corners, edges and a centre, each tiled from
     * its texture rather than stretched.
     */
    private Bitmap makeInboxInset() {
        Bitmap output = Bitmap.createBitmap(295, 361, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        String[] names = { "left_top", "right_top", "left_bottom", "right_bottom", "top", "bottom", "left", "right", "center" };
        Rect[] destinations = {
                new Rect(0, 0, 16, 16), new Rect(279, 0, 295, 16), new Rect(0, 345, 16, 361), new Rect(279, 345, 295, 361),
                new Rect(16, 0, 279, 16), new Rect(16, 345, 279, 361), new Rect(0, 16, 16, 345), new Rect(279, 16, 295, 345),
                new Rect(16, 16, 279, 345)
        };
        for (int i = 0; i < names.length; i++) {
            Bitmap texture = PcUiTextures.load(activity.getAssets(), "pc/ui/cube/border_a_" + names[i] + ".tga");
            // A missing piece leaves that part transparent instead of failing the whole inset.
            if (texture == null) continue;
            Rect target = destinations[i];
            // Clipping to the target cuts off the last tile where the area is not a multiple of
            // the texture size; restoreToCount drops the clip before the next piece.
            int saved = canvas.save(); canvas.clipRect(target);
            for (int y = target.top; y < target.bottom; y += texture.getHeight())
                for (int x = target.left; x < target.right; x += texture.getWidth())
                    canvas.drawBitmap(texture, null, new Rect(x, y, x + texture.getWidth(), y + texture.getHeight()), null);
            // Each texture is recycled right after drawing, since only the composed bitmap is
            // kept.
            canvas.restoreToCount(saved); texture.recycle();
        }
        return output;
    }

    /**
     * Redraws the current page as nine fixed 37-pixel slots. Slots past the last post stay as
     * disabled buttons with the empty icon, so the grid keeps its shape.
     */
    private void renderRows() {
        if (rows == null || state == null) return;
        rows.removeAllViews();
        int count = (state.length - HEADER_WORDS) / STRIDE;
        // Clamps the page when posts disappeared: with 10 posts the last page is (10 - 1) / 9 = 1,
        // and with no posts it stays 0.
        page = Math.min(page, Math.max(0, (count - 1) / 9));
        PcButtonSkin selectable = buttons(MAIL_ART, "post_default.sub", "post_over.sub", "post_select.sub");
        for (int index = 0; index < 9; index++) {
            // offset is the record start minus HEADER_WORDS, so record word k sits at offset
            // + HEADER_WORDS + k. A record counts as present only if all fourteen of its words fit.
            int offset = (page * 9 + index) * STRIDE;
            boolean present = offset + HEADER_WORDS + STRIDE <= state.length;
            int postId = present ? parseIntOrZero(state[offset + HEADER_WORDS]) : -1;
            Button button = new Button(activity); button.setStateListAnimator(null);
            if (selectable != null) selectable.apply(activity.getResources(), button);
            button.setSelected(postId >= 0 && postId == selected); button.setEnabled(present);
            put(rows, button, 285, 34, 0, index * 37);
            // Icon priority is the GM flag first, then the has-items flag, otherwise a plain
            // letter.
            PcImageSkin icon = art(MAIL_ART, !present ? "mailbox_icon_empty.sub"
                    : state[offset + HEADER_WORDS + 13].equals("1") ? "mailbox_icon_gm.sub"
                    : state[offset + HEADER_WORDS + 4].equals("1") ? "mailbox_icon_item.sub" : "mailbox_icon_post.sub");
            if (icon != null) put(rows, icon.createView(activity), 30, 30, rtl() ? 253 : 2, index * 37 + 2);
            if (present) {
                // Rows with the greyed flag set use a darker text colour.
                int gray = state[offset + HEADER_WORDS + 5].equals("1") ? 0xFF777777 : 0xFFC7C7C7;
                TextView title = rowText(state[offset + HEADER_WORDS + 1], gray, rtl() ? Gravity.RIGHT : Gravity.LEFT);
                title.setEllipsize(TextUtils.TruncateAt.END);
                rows.addView(title, frame(180, 34, rtl() ? 65 : 40, index * 37));
                // Expiry is in epoch seconds; the same value feeds the countdown text and the
                // long-press date.
                long expiresAt = Long.parseLong(state[offset + HEADER_WORDS + 3]);
                rows.addView(rowText(remaining(expiresAt), gray, Gravity.CENTER), frame(65, 34, rtl() ? 0 : 220, index * 37));
                button.setContentDescription(state[offset + HEADER_WORDS + 1]);
                // Selecting a row first closes any compose panel or reader (closeDetail also
                // clears selected), then asks native code for that post with action 5. If the
                // post's detail is already loaded, the reader opens at once; otherwise update
                // opens it when a later snapshot sets the flag.
                button.setOnClickListener(view -> {
                    closeCompose(); closeDetail(); selected = postId;
                    if (nativeAction(main, session, 5, postId)) {
                        int detailIndex = find(postId); if (detailIndex >= 0 && state[detailIndex + 6].equals("1")) showDetail(detailIndex);
                    }
                    // Re-renders so the clicked row shows as selected.
                    renderRows();
                });
                // A long press shows the absolute expiry in the device locale and time zone.
                button.setOnLongClickListener(view -> {
                    String date = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                            .format(new Date(expiresAt * 1_000L));
                    Toast.makeText(activity, date, Toast.LENGTH_SHORT).show(); return true;
                });
            }
        }
    }

    /**
     * Row labels use the inbox panel's font, so they can only be built after create.
     */
    private TextView rowText(String value, int color, int gravity) {
        TextView label = new TextView(activity); label.setTypeface(panel.font); label.setTextColor(color); label.setText(value);
        PcTextSizes.set(label, Typeface.NORMAL, 11F, Typeface.NORMAL); label.setIncludeFontPadding(false); label.setSingleLine(true);
        label.setGravity(gravity | Gravity.CENTER_VERTICAL); return label;
    }
    /**
     * Absolute positioning: every child sits at top-left margins inside its FrameLayout.
     */
    private void put(FrameLayout owner, View child, int width, int height, int left, int top) { owner.addView(child, frame(width, height, left, top)); }
    private FrameLayout.LayoutParams frame(int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = left; params.topMargin = top; return params;
    }
    /**
     * Whole hours left, never negative. 50 hours ahead gives 50 / 24 = 2, shown as "02" plus the
     * day word, and 5 hours gives "05" plus the hour word. Days are capped at 99, and the brackets
     * are left off in RTL.
     */
    private String remaining(long expiresAt) {
        long hours = Math.max(0, expiresAt - System.currentTimeMillis() / 1_000L) / 3_600;
        String value = hours >= 24 ? String.format(Locale.ROOT, "%02d", Math.min(99, hours / 24)) + translate("DAY")
                : String.format(Locale.ROOT, "%02d", hours) + translate("HOUR");
        return rtl() ? value : "[" + value + "]";
    }

    /** Returns the offset of the post's record in the state array, or -1. */
    private int find(int postId) {
        // Scans whole records from the end of the header and returns the first one with that id; a
        // trailing partial record is never matched.
        if (state == null) return -1;
        for (int offset = HEADER_WORDS; offset + STRIDE <= state.length; offset += STRIDE)
            if (parseIntOrZero(state[offset]) == postId) return offset;
        return -1;
    }

    /**
     * The post paper background is mirrored horizontally in RTL; if the asset is missing, the
     * panel simply has no background.
     */
    private void postBackground(PcServerPanel postPanel) {
        PcImageSkin background = art(MAIL_ART, "post_bg.sub");
        if (background == null) return;
        ImageView image = background.createView(activity); if (rtl()) image.setScaleX(-1F);
        postPanel.put(image, background.width(), background.height(), postX(10, background.width()), 32);
    }

    /**
     * Builds the reader for the record at offset, as returned by find; any previous reader is
     * dismissed first so only one exists.
     */
    private void showDetail(int offset) {
        if (detail != null) detail.dismiss();
        // Records which revision this reader shows, so update does not rebuild it again until the
        // revision changes.
        detailRevision = revision;
        // Captured so the item, delete and receive actions stay bound to this post even if
        // selected changes later.
        int currentPost = selected;
        detail = new PcServerPanel(activity, POST_WIDTH, POST_HEIGHT, translate("MAILBOX_POST_READ_MAIN_TITLE"), this::closeDetail);
        postBackground(detail);
        String sender = state[offset + 7];
        int align = (rtl() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL;
        postLabel(detail, translate("MAILBOX_POST_READ_FROM"), 74, 16, 14, 35, Gravity.CENTER);
        postLabel(detail, sender, 115, 16, 96, 35, align).setSingleLine(true);
        // The block button asks for confirmation over the reader, with the sender put into the
        // template's %s, then asks the activity to block that sender.
        iconButton(detail, MAIL_ART, "post_block_button_default.sub", "post_block_button_over.sub", "post_block_button_down.sub",
                postX(226, 34), 34, translate("MESSENGER_BLOCK_FRIEND"), "×", () -> confirm(detail, POST_WIDTH,
                        translate("MAILBOX_POST_READ_BLOCK").replace("%s", sender), () -> activity.blockMailSender(sender)));
        postLabel(detail, translate("MAILBOX_POST_READ_TITLE"), 74, 16, 14, 56, Gravity.CENTER);
        TextView title = postLabel(detail, state[offset + 1], 160, 16, 96, 56, align); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        ScrollView scroll = new ScrollView(activity); TextView messageLabel = new TextView(activity);
        messageLabel.setText(state[offset + 8]); messageLabel.setTextColor(0xFFDDDDCC);
        messageLabel.setIncludeFontPadding(false); PcTextSizes.set(messageLabel, Typeface.NORMAL, 12F, Typeface.NORMAL); messageLabel.setTypeface(detail.font);
        scroll.addView(messageLabel); detail.put(scroll, 235, 94, postX(18, 235), 82);
        // Without the has-items flag, money and item show as zero and empty whatever the record
        // holds, and the receive button is disabled.
        boolean hasItems = state[offset + 4].equals("1");
        // The top row shows word 10 and the bottom row word 9, matching the compose panel, where
        // the top row is won and the bottom row yang.
        currencyLabel(detail, hasItems ? parseIntOrZero(state[offset + 10]) : 0, true);
        currencyLabel(detail, hasItems ? parseIntOrZero(state[offset + 9]) : 0, false);
        int vnum = hasItems ? parseIntOrZero(state[offset + 11]) : 0;
        int count = hasItems ? parseIntOrZero(state[offset + 12]) : 0;
        View icon = itemSlot(detail, vnum, count, 61, 180, 96);
        // Tapping a shown item fetches its full detail natively for this post and opens a tooltip;
        // a null detail or tooltip document shows nothing.
        if (vnum > 0) icon.setOnClickListener(view -> inspect(
                PcItemDetail.parse(nativeDetail(main, session, currentPost), 1, currentPost, vnum)));
        // Delete and receive use kinds 3 and 4 with this post's id, so their confirmation opens
        // over the reader.
        largeButton(detail, translate("MAILBOX_POST_READ_DELETE"), postX(48, 88), 282, () -> ask(
                translate("MAILBOX_POST_DELETE_QUESTION"), 3, currentPost));
        Button get = largeButton(detail, translate("MAILBOX_POST_READ_RECV"), postX(136, 88), 282, () -> ask(
                translate("MAILBOX_POST_GET_ITEMS_QUESTION"), 4, currentPost));
        get.setEnabled(hasItems);
        detail.showBeside(panel);
    }

    /**
     * The amount is right-aligned, or left-aligned in RTL, so it hugs the inner edge; compose
     * keeps the returned labels to update them later.
     */
    private TextView currencyLabel(PcServerPanel owner, int amount, boolean topRow) {
        TextView label = postLabel(owner, format(amount), 85, 16, 170, topRow ? 181 : 199,
                (rtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        label.setSingleLine(true); return label;
    }
    /**
     * Uses the game language's digit grouping. The game's "ae" and "cz" codes are first mapped to
     * the standard tags "ar" and "cs" so Locale recognises them.
     */
    private String format(int amount) {
        String language = PcGameLocale.language();
        if (language.equals("ae")) language = "ar";
        else if (language.equals("cz")) language = "cs";
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag(language)).format(amount);
    }

    /**
     * A 32-pixel-wide custom-drawn slot. For the compose panel it always draws the current
     * attachment, so invalidate() is enough to show a new pick; for any other owner it draws the
     * fixed vnum and count.
     */
    private View itemSlot(PcServerPanel owner, int vnum, int count, int left, int top, int height) {
        View view = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            @Override
            protected void onDraw(Canvas canvas) {
                int shownVnum = owner == compose && attachment != null ? attachment.words[3] : vnum;
                int shownCount = owner == compose && attachment != null ? attachment.words[4] : count;
                Bitmap bitmap = shownVnum > 0 ? icons.find(shownVnum) : null;
                // An empty compose slot shows a "+" hint; other owners leave an empty slot blank.
                if (bitmap == null && owner == compose) { paint.setTypeface(owner.font); paint.setTextAlign(Paint.Align.CENTER);
                    PcTextSizes.paint(paint, 14F, Typeface.NORMAL); paint.setColor(0xFFE9DFCA); canvas.drawText("+", 16, 21, paint); }
                if (bitmap == null) return;
                // The icon is scaled into a box 32 pixels wide and no taller than the slot, so an
                // icon taller than the slot is squeezed to fit.
                int drawn = Math.min(height, bitmap.getHeight());
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, 32, drawn), paint);
                // Counts above 1 are printed as unsigned text at the bottom right with a one-pixel
                // shadow, which is cleared again afterwards.
                if (shownCount > 1) { paint.setTypeface(owner.font); PcTextSizes.paint(paint, 10F, Typeface.NORMAL);
                    paint.setTextAlign(Paint.Align.RIGHT); paint.setColor(0xFFFFFFFF); paint.setShadowLayer(1, 1, 1, 0xFF000000);
                    canvas.drawText(Integer.toUnsignedString(shownCount), 31, drawn - 2, paint); paint.clearShadowLayer(); }
            }
        };
        owner.put(view, 32, height, postX(left, 32), top); return view;
    }

    /**
     * Replaces any open tooltip with a cancelable panel padded 10 pixels around the document;
     * tapping the tooltip closes it.
     */
    private void inspect(PcItemDetail item) { if (item == null) return; PcAttachTooltipDocument document = activity.mailTooltip(item); if (document == null) return;
        if (tooltip != null) tooltip.dismiss();
        tooltip = new PcServerPanel(activity, document.width + 20, document.height + 20, "", null); tooltip.setCancelable(true);
        PcItemTooltipView view = new PcItemTooltipView(activity, tooltip.skin, tooltip.font); view.showEmbedded(document, 1F, true);
        tooltip.put(view, document.width, document.height, 10, 10); PcServerPanel owner = tooltip; view.setOnClickListener(clicked -> owner.dismiss());
        // Clears the field only if it still refers to this tooltip, so dismissing an older tooltip
        // cannot null a newer one.
        tooltip.setOnDismissListener(finished -> { if (tooltip == owner) tooltip = null; });
        tooltip.show(); }

    /**
     * Ignored while a request is pending. The ids captured here are compared again on acceptance,
     * so a confirmation left open across a character or session change sends nothing.
     */
    private void ask(String message, int kind, int postId) {
        if (pending) return; int expectedMain = main, expectedSession = session;
        confirm(kind <= 2 ? panel : detail, kind <= 2 ? INBOX_WIDTH : POST_WIDTH, message, () -> {
            // pending is set only when native code accepted the request; it is cleared by the next
            // result revision, the five-second timeout or close.
            if (expectedMain == main && expectedSession == session && nativeAction(expectedMain, expectedSession, kind, postId)) {
                pending = true; pendingSince = SystemClock.uptimeMillis();
            }
        });
    }

    /**
     * Allows one confirmation at a time, sized to the owner's width; a message with a line break
     * gets a taller text area and lower buttons.
     */
    private void confirm(PcServerPanel owner, int width, String message, Runnable accept) {
        if (owner == null) return; if (confirmation != null) confirmation.dismiss();
        confirmation = new PcServerPanel(activity, width, 105, "", null);
        PcServerPanel owned = confirmation; owned.setOnDismissListener(done -> { if (confirmation == owned) confirmation = null; });
        owned.setCancelable(true); boolean multiline = message.contains("\n");
        TextView text = owned.label(message, width - 24, multiline ? 47 : 36, 12, multiline ? 14 : 18); text.setGravity(Gravity.CENTER);
        int buttonTop = multiline ? 68 : 63;
        // The two 61-pixel buttons sit around the centre: for width 274 they start at 67 and 147.
        owned.button(translate("YES"), 61, width / 2 - 70, buttonTop, () -> { owned.dismiss(); accept.run(); });
        owned.button(translate("NO"), 61, width / 2 + 10, buttonTop, owned::dismiss); owned.show();
    }

    /**
     * Fields taller than 40 pixels become multi-line text, and numeric fields take digits only.
     * maxLength caps typed characters, separately from the byte limits applied in enqueue.
     */
    private EditText input(PcServerPanel owner, int left, int top, int width, int height, int maxLength, boolean numeric) {
        EditText field = new PcIntroEditText(activity);
        boolean multiline = height >= 40;
        field.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setSingleLine(!multiline); field.setTextColor(0xFFEEEECC); PcTextSizes.set(field, Typeface.NORMAL, 12F, Typeface.NORMAL); field.setTypeface(owner.font);
        field.setIncludeFontPadding(false); field.setGravity((rtl() ? Gravity.RIGHT : Gravity.LEFT) | (multiline ? Gravity.TOP : Gravity.CENTER_VERTICAL));
        field.setPadding(2, 0, 2, 0); field.setBackgroundColor(Color.TRANSPARENT);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) }); owner.put(field, width, height, left, top); return field;
    }
    /**
     * Runs the callback on every text change; the before and after hooks do nothing.
     */
    private void watch(EditText field, Runnable changed) { field.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) { changed.run(); }
        public void afterTextChanged(Editable s) {} }); }

    /**
     * Opens a fresh compose panel, discarding any reader and any earlier draft.
     */
    private void write() {
        closeDetail(); closeCompose(); renderRows();
        compose = new PcServerPanel(activity, POST_WIDTH, POST_HEIGHT, translate("MAILBOX_POST_SEND_TITLE"), this::closeCompose);
        // Keeps the keyboard hidden on open and resizes the window when it appears; focusing the
        // board keeps the first field from taking focus right away.
        compose.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        compose.board.setFocusableInTouchMode(true);
        compose.board.requestFocus();
        postBackground(compose);
        postLabel(compose, translate("MAILBOX_POST_WRITE_TO"), 74, 16, 14, 35, Gravity.CENTER);
        // Length caps are 24 characters for the name, 25 for the subject and 100 for the body, the
        // same numbers enqueue passes to encode.
        recipient = input(compose, postX(96, 110), 34, 110, 17, 24, false);
        postLabel(compose, translate("MAILBOX_POST_WRITE_TITLE"), 74, 16, 14, 56, Gravity.CENTER);
        subject = input(compose, postX(96, 160), 55, 160, 17, 25, false);
        message = input(compose, postX(18, 235), 82, 235, 78, 100, false);
        TextView count = postLabel(compose, "", 112, 16, 142, 160, (rtl() ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        // Live counter for the body; 7 characters shows "  7 / 100".
        watch(message, () -> count.setText(String.format(Locale.ROOT, "%3d / 100", message.length())));
        count.setText("  0 / 100");
        // Any edit to the recipient drops the previous name check and restores the normal colour,
        // so send demands a new check.
        watch(recipient, () -> { checkedName = ""; recipient.setTextColor(0xFFEEEECC); });
        // The confirm button sends a check-only request for the typed recipient.
        iconButton(compose, MAIL_ART, "post_write_confirm_default.sub", "post_write_confirm_over.sub", "post_write_confirm_down.sub",
                postX(226, 34), 34, translate("MAILBOX_POST_WRITE_CONFIRM_TEXT"), "✓", this::checkName);
        iconButton(compose, MAIL_ART, "friend_select_arrow_button_default.sub", "friend_select_arrow_button_over.sub", "friend_select_arrow_button_down.sub",
                postX(208, 16), 36, translate("COMMUNITY_MESSENGER_SUB_TAB_FRIEND"), "▾", this::toggleFriends);
        wonText = currencyLabel(compose, 0, true); yangText = currencyLabel(compose, 0, false);
        // An invisible tap area over both currency rows opens the money dialog.
        View moneyTarget = new View(activity); compose.put(moneyTarget, 118, 39, postX(138, 118), 179);
        moneyTarget.setContentDescription(translate("MAILBOX_POST_WRITE_SEND_MONEY_TITLE")); moneyTarget.setOnClickListener(view -> editMoney());
        View attachmentSlot = itemSlot(compose, 0, 0, 61, 180, 96); attachmentSlot.setContentDescription(translate("INVENTORY_TITLE"));
        attachmentSlot.setOnClickListener(view -> pickAttachment(attachmentSlot));
        // A long press clears the attachment. It returns false when there is nothing to clear, so
        // the press is not consumed.
        attachmentSlot.setOnLongClickListener(view -> { if (attachment == null) return false; attachment = null; attachmentSlot.invalidate(); return true; });
        largeButton(compose, translate("MAILBOX_POST_WRITE_SEND_TEXT"), postX(48, 88), 282, this::send);
        largeButton(compose, translate("MAILBOX_POST_WRITE_CLOSE_TEXT"), postX(136, 88), 282, this::closeCompose);
        compose.showBeside(panel);
    }

    /**
     * Toggles the friend list, so a second tap removes it. Nothing opens when the activity reports
     * no friends.
     */
    private void toggleFriends() { if (friends != null) { compose.board.removeView(friends); friends = null; return; }
        List<String> names = activity.mailFriends(); if (names.isEmpty()) return; friends = new ScrollView(activity);
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); friends.addView(list);
        for (int index = 0; index < names.size(); index++) { String name = names.get(index);
            // Row art depends on position: a lone friend uses the single piece, otherwise top,
            // middle and bottom pieces form one box.
            PcImageSkin background = art(MAIL_ART, "friend_list_pattern_" + (names.size() == 1 ? "only" : index == 0 ? "top" :
                    index == names.size() - 1 ? "bottom" : "middle") + ".sub"); FrameLayout row = new FrameLayout(activity);
            int rowHeight = background == null ? 16 : background.height();
            list.addView(row, new LinearLayout.LayoutParams(133, rowHeight));
            if (background != null) put(row, background.createView(activity), 133, rowHeight, 0, 0);
            // Choosing a friend fills the recipient, which also clears any earlier check through
            // the watcher, and then closes the list.
            put(row, rowText(name, 0xFFDDDDCC, rtl() ? Gravity.RIGHT : Gravity.LEFT), 116, rowHeight, 8, 0); row.setOnClickListener(view -> { recipient.setText(name); toggleFriends(); }); }
        // The list height is 16 pixels per name plus 2, capped at 112: three friends give 50, and
        // ten or more give 112 and scroll.
        compose.put(friends, 133, Math.min(112, names.size() * 16 + 2), postX(92, 133), 52); }
    /**
     * Opens at most one money dialog. The activity's limits are capped at 9,998,999 yang and 99
     * won, matching the 7-digit and 2-digit fields.
     */
    private void editMoney() { if (money != null) return; int[] limits = activity.mailMoney(); int maxYang = Math.min(9_998_999, limits[0]); int maxWon = Math.min(99, limits[1]);
        money = new PcServerPanel(activity, 210, 112, translate("MAILBOX_POST_WRITE_SEND_MONEY_TITLE"), this::closeMoney);
        money.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        image(money, INVENTORY_ART, "cheque_icon.sub", 13, 36); image(money, INVENTORY_ART, "money_icon.sub", 13, 58);
        image(money, "pc/ui/target-info/", "parameter_slot_02.sub", 35, 34); image(money, "pc/ui/target-info/", "parameter_slot_02.sub", 35, 56);
        EditText wonInput = input(money, 38, 34, 56, 18, 2, true); EditText yangInput = input(money, 38, 56, 56, 18, 7, true);
        wonInput.setText(Integer.toString(won)); yangInput.setText(Integer.toString(yang));
        money.label("/ " + format(maxWon), 105, 18, 98, 34); money.label("/ " + format(maxYang), 105, 18, 98, 56);
        // Entries are clamped into range on OK: typing 9999999 with a limit of 5,000,000 stores
        // 5,000,000, and an unparsable field stores 0. The amounts persist until the compose panel
        // closes.
        Runnable accept = () -> { won = Math.min(maxWon, Math.max(0, parseIntOrZero(wonInput.getText().toString())));
            yang = Math.min(maxYang, Math.max(0, parseIntOrZero(yangInput.getText().toString()))); wonText.setText(format(won));
            yangText.setText(format(yang)); closeMoney(); };
        // Cancel closes the dialog and keeps the previous amounts.
        money.button(translate("OK"), 61, 39, 80, accept); money.button(translate("CANCEL"), 61, 110, 80, this::closeMoney); money.show(); }
    private void closeMoney() { if (money != null) money.dismiss(); money = null; }

    /**
     * Shared by the name check and send, with check selecting a check-only request. It returns
     * whether native code queued the request and sets pending when it did.
     */
    private boolean enqueue(boolean check) {
        // Each text is encoded with its byte limit. A null encoding is rejected as a wrong
        // message, and an empty recipient is rejected before anything is sent.
        if (compose == null || pending) return false; byte[] recipientBytes = PcCommunityState.encode(recipient.getText().toString(), 24);
        byte[] subjectBytes = PcCommunityState.encode(subject.getText().toString(), 25), text = PcCommunityState.encode(message.getText().toString(), 100);
        if (recipientBytes == null || recipientBytes.length == 0) { notice("MAILBOX_POST_WRITE_NAME_EMPTY"); return false; }
        if (subjectBytes == null || text == null) { notice("MAILBOX_POST_WRITE_WRONG_MESSAGE"); return false; } PcItemDetail item = attachment;
        // Without an attachment, a zero-filled array and slot kind 0xFFFF are sent. Otherwise word
        // 2 supplies the slot, word 0 the flags, word 3 the vnum and word 4 the count.
        int[] fields = item == null ? new int[PcItemDetail.WORDS] : item.words;
        boolean queued = nativeWrite(main, session, check, recipientBytes, subjectBytes, text, yang, won, item == null ? 0xFFFF : fields[2],
                fields[0], fields[3], fields[4]);
        // Any refused request is reported with the wrong-item message, whatever the cause.
        if (queued) { pending = true; pendingSince = SystemClock.uptimeMillis(); } else notice("MAILBOX_POST_WRITE_WRONG_ITEM");
        return queued; }
    /**
     * checking mirrors whether the request was queued, so a refused check does not wait for an
     * answer.
     */
    private void checkName() { checkingName = recipient.getText().toString(); checking = enqueue(true); }
    /**
     * Sending needs a recipient that passed the last check and still matches the field, plus a
     * non-empty subject; the body may be empty.
     */
    private void send() {
        if (!recipient.getText().toString().equals(checkedName) || checkedName.isEmpty()) { notice("MAILBOX_POST_WRITE_NAME_CHECK"); return; }
        if (subject.getText().length() == 0) { notice("MAILBOX_POST_WRITE_SEND_FAIL_EMPTY_TITLE"); return; }
        int expectedMain = main, expectedSession = session;
        // The confirmation shows the checked name for %s and the literal 1000 for %d; on
        // acceptance the ids are re-checked the same way ask does.
        confirm(compose, POST_WIDTH, translate("MAILBOX_POST_WRITE_QUESTION1").replace("%s", checkedName) + "\n"
                + translate("MAILBOX_POST_WRITE_QUESTION2").replace("%d", "1000"),
                () -> { if (expectedMain == main && expectedSession == session) enqueue(false); });
    }

    /**
     * The inventory picker has a backdrop grid of 45 slots (5 columns by 9 rows of 32 pixels) and
     * a stock layer that the four page buttons refill.
     */
    private void pickAttachment(View target) { closePicker(); picker = new PcServerPanel(activity, 180, 350, translate("INVENTORY_TITLE"), this::closePicker);
        List<PcItemDetail> inventory = activity.mailInventory(); FrameLayout pages = new FrameLayout(activity);
        picker.put(pages, 160, 288, 10, 54); PcImageSkin slot = art(INVENTORY_ART, "slot_base.sub");
        for (int index = 0; index < 45; index++) if (slot != null) put(pages, slot.createView(activity), 32, 32, index % 5 * 32, index / 5 * 32);
        FrameLayout stock = new FrameLayout(activity); put(pages, stock, 160, 288, 0, 0); String[] labels = { "I", "II", "III", "IV" };
        for (int page = 0; page < labels.length; page++) { int pageIndex = page; picker.button(labels[page], 40, page * 40 + 10, 32,
                () -> attachmentPage(stock, inventory, pageIndex, target)); }
        attachmentPage(stock, inventory, 0, target); picker.show(); }
    /**
     * Shows only items whose slot word falls on this page: slot 50 on page 1 becomes local slot 5,
     * which is row 1, column 0.
     */
    private void attachmentPage(FrameLayout container, List<PcItemDetail> inventory, int page, View target) {
        container.removeAllViews(); for (PcItemDetail item : inventory) { int slot = item.words[2] - page * 45;
            // itemSlot adds its view to the picker board, so the view is removed there and placed
            // in the page container instead.
            if (slot < 0 || slot >= 45) continue; View icon = itemSlot(picker, item.words[3], item.words[4], 0, 0, 96); picker.board.removeView(icon);
            // Icon height is limited by the rows left below the slot and by the bitmap; in the
            // last row, row 8, only 32 pixels remain.
            int row = slot / 5; int height = Math.min((9 - row) * 32, 96); Bitmap bitmap = icons.find(item.words[3]); if (bitmap != null) height = Math.min(height, bitmap.getHeight());
            put(container, icon, 32, height, slot % 5 * 32, row * 32); icon.setContentDescription(PcGameLocale.current().itemName(item.words[3], Integer.toString(item.words[3])));
            // Picking stores the item as the attachment, redraws the compose slot and closes the
            // picker.
            icon.setOnClickListener(view -> { attachment = item; target.invalidate(); closePicker(); }); } }
    private void closePicker() { if (picker != null) picker.dismiss(); picker = null; }

    /**
     * Maps a name-check or send failure code to its message key; unknown codes give the generic
     * failure.
     */
    private String writeError(int code) { return switch (code) {
        case 5 -> "MAILBOX_POST_WRITE_CONFIRM_FULL_MAILBOX";
        case 6 -> "MAILBOX_POST_WRITE_WRONG_TITLE";
        case 7, 8 -> "MAILBOX_POST_WRITE_MONEY_NOT_ENOUGHT";
        case 9 -> "MAILBOX_POST_WRITE_WRONG_MESSAGE";
        case 10 -> "MAILBOX_POST_WRITE_WRONG_ITEM";
        case 11 -> "MAILBOX_POST_WRITE_LEVEL_LIMIT";
        case 12 -> "MAILBOX_FAIL_USE_TIME_LIMIT";
        default -> "MAILBOX_POST_WRITE_CONFIRM_FAIL"; }; }

    /**
     * Closes the reader and its tooltip, clears the selection and redraws the rows so no row stays
     * highlighted.
     */
    private void closeDetail() { if (tooltip != null) tooltip.dismiss(); tooltip = null; if (detail != null) detail.dismiss(); detail = null; selected = -1; detailRevision = -1; renderRows(); }
    /**
     * Discards the whole draft, including the picker, money dialog, checked name, attachment and
     * amounts. recipient becomes null, which update tests before colouring it.
     */
    private void closeCompose() { closePicker(); closeMoney(); if (compose != null) compose.dismiss(); compose = null; friends = null; recipient = null; checkedName = ""; checking = false;
        attachment = null; won = 0; yang = 0; }
    /**
     * With notifyNative, tells native code to close (action 0) and sets closing to whether it
     * accepted; update uses close(false) when the snapshot itself says the mailbox is gone.
     */
    void close(boolean notifyNative) { if (notifyNative && panel != null) closing = nativeAction(main, session, 0, 0);
        // Clearing rows first makes the renderRows call inside closeDetail do nothing, and
        // resetting resultRevision makes the next opening ignore any earlier result.
        if (confirmation != null) confirmation.dismiss(); confirmation = null; rows = null; closeDetail(); closeCompose(); if (panel != null) panel.dismiss(); panel = null; resultRevision = -1; pending = false; }

    /**
     * Supplies the flat snapshot in the layout described above STRIDE; update treats a null or
     * short array as no mailbox.
     */
    static native String[] nativeState();
    /**
     * Action codes used here are 0 close, 1 delete all, 2 receive all, 3 delete one, 4 receive one
     * and 5 open a post; callers treat the return as whether the request was accepted.
     */
    static native boolean nativeAction(int main, int session, int action, int postId);
    static native boolean nativeWrite(int main, int session, boolean checkOnly, byte[] name, byte[] subject, byte[] text,
                                      int yang, int won, int slotKind, int slotFlags, int vnum, int count);
    /**
     * Supplies the detail words for a post's attached item, which inspect hands to
     * PcItemDetail.parse.
     */
    static native int[] nativeDetail(int main, int session, int postId);
}
