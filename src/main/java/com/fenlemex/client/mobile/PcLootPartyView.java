/*
 * Pulls loot and party snapshots from native code, rasters a label bitmap for each ground item and
 * hands it to the nameplate renderer, and keeps a scaled party roster, its fold-out menu and a
 * single popup (a party invitation or one member's details) over the game view. update() drives
 * everything: it polls nativeSnapshot with the last revision, reparses the state, then refreshes
 * ground labels, the roster, speaker skins and invitations in that order. Every user choice goes
 * back through action(), which sends the current snapshot's epoch with the op. A touch gate shared
 * by dispatchTouchEvent, update and the volume timer holds roster rebuilds back while a gesture
 * runs, and layoutChildren places the roster and popup from the HUD anchor with one shared scale.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Ground loot labels and the party roster HUD. */
final class PcLootPartyView extends FrameLayout {
    /**
     * Roster width in unscaled pixels; row drawing, clip rectangles, the gauge width and the menu
     * all use it.
     */
    private static final int ROSTER_WIDTH = 106;
    private static final int ROW_HEIGHT = 38;
    /**
     * Only decides whether the member list shows a scrollbar; the list height itself comes from
     * PcLootHudLayout.partyHeight.
     */
    private static final int MAX_VISIBLE_MEMBERS = 3;

    private final Typeface font;
    private final PcItemProto proto;
    private final PcSkillText skills;
    private final PcThinBoard board;
    private final PcButtonSkin buttons;
    private final PcNameFont nameFont;
    private final PcVoiceChat voice;
    private final Consumer<String> notice;
    private final PcThinBoard menuBoard;
    private final PcButtonSkin middleButtons;
    /**
     * Caches cropped party art by name, including null for art that failed to load, so a missing
     * asset is looked up only once.
     */
    private final Map<String, Bitmap> art = new HashMap<>();
    /**
     * Button skins by asset name, covering party icons and speaker states; null results are cached
     * as well.
     */
    private final Map<String, PcButtonSkin> partySkins = new HashMap<>();
    /**
     * Last snapshot that parsed; null until the first one, and kept as it was when a later
     * snapshot fails to parse.
     */
    private PcLootPartyState state;
    /**
     * Handed back to nativeSnapshot on each poll; a null reply is taken to mean there is nothing
     * new.
     */
    private int revision = -1;
    /**
     * Starts at -1 so the first update counts as a locale change and forces every ground label to
     * be rastered.
     */
    private int localeRevision = -1;
    /**
     * Maps item vid to the signature of the label last sent for it; ground() compares against this
     * to skip unchanged items.
     */
    private final Map<Integer, String> labels = new HashMap<>();
    private LinearLayout roster;
    private ScrollView memberScroll;
    private FrameLayout popup;
    private int seenInvite;
    private int seenEpoch;
    /**
     * Nonzero only while the invitation popup is shown; zero means either no popup or a member
     * popup.
     */
    private int invitePopupRevision;
    /**
     * Pid of the member whose popup is open, or 0 for none.
     */
    private int selectedPid;
    private MemberDetails memberDetails;
    /**
     * Shared by layoutChildren, the hit tests and the member popup's height limit; it is
     * recomputed only in layoutChildren.
     */
    private float scale = 1f;
    private int hudLeft;
    private int hudTop;
    private boolean menuOpen;
    /**
     * Empty forces the next update to rebuild the roster.
     */
    private String rosterKey = "";
    private int voiceRevision = -1;
    /**
     * Row views by pid, rebuilt with the roster; layoutChildren reads them to place the member
     * popup next to its row.
     */
    private final Map<Integer, View> memberRows = new HashMap<>();
    private final Map<Integer, Button> speakerButtons = new HashMap<>();
    private final PcTouchRefreshGate rosterGate = new PcTouchRefreshGate();
    /**
     * Gauge textures by name, with null cached for missing files.
     */
    private final Map<String, Bitmap> gaugeArt = new HashMap<>();

    PcLootPartyView(Context c, Typeface f, PcItemProto p, PcSkillText s, PcThinBoard b, PcVoiceChat v,
                    Consumer<String> notice) {
        super(c);
        font = f;
        proto = p;
        skills = s;
        board = b;
        buttons = PcButtonSkin.load(c.getAssets(), "pc/ui/intro-controls/", "large_button_01.sub",
                "large_button_02.sub", "large_button_03.sub");
        nameFont = PcNameFont.load(c.getAssets());
        voice = v;
        this.notice = notice;
        menuBoard = PcThinBoard.load(c.getAssets(), "pc/ui/intro-controls/");
        middleButtons = PcButtonSkin.load(c.getAssets(), "pc/ui/intro-controls/", "middle_button_01.sub",
                "middle_button_02.sub", "middle_button_03.sub");
        // Children are scaled about their top-left corner and may draw beyond this view's bounds,
        // so clipping is turned off; the view stays hidden until a snapshot reports game state.
        setClickable(false);
        setClipChildren(false);
        setVisibility(GONE);
    }

    void inviteTarget(int vid) {
        // Does nothing before the first snapshot.
        if (state == null) return;
        PcLootPartyState.Member self = state.selfMember();
        for (PcLootPartyState.Member member : state.members) {
            if (member.vid != vid) continue;
            if (self != null) {
                // For a target who is already a member, op 2 goes out with the self pid when that
                // member has role 1, or with the member's pid when self has role 1; in any other
                // case nothing is sent.
                if (member.role == 1) action(2, self.pid, 0);
                else if (self.role == 1) action(2, member.pid, 0);
            }
            return;
        }
        // A vid that matches no member is sent as op 0.
        action(0, vid, 0);
    }

    // Keeps only the text after the first colon of a tooltip.
    private String voiceDescription(String key) {
        String text = translate(key);
        int colon = text.indexOf(':');
        // For example a tooltip "Mute: Silence[ENTER]member" becomes "Silence member"; text
        // without a colon is kept whole.
        if (colon >= 0) text = text.substring(colon + 1);
        return text.trim().replace("[ENTER]", " ");
    }

    private String translate(String key) {
        return PcGameLocale.current().text(key);
    }

    private TextView text(String value, int sp, int color) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTypeface(font);
        PcTextSizes.set(text, 0, sp, 0);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(getContext());
        // Zeroed minimums let skinned buttons shrink to small boxes such as the 16 by 16 speaker;
        // without a loaded skin the platform background stays.
        button.setAllCaps(false);
        button.setText(value);
        button.setTypeface(font);
        PcTextSizes.set(button, 0, 11f, 0);
        button.setTextColor(0xFFF4E4B5);
        button.setPadding(3, 0, 3, 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        if (buttons != null) buttons.apply(getResources(), button);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    private void action(int op, int target, int value) {
        // Ops are dropped silently until a snapshot exists; the epoch always comes from the
        // current state.
        if (state != null) nativeAction(state.epoch, op, target, value);
    }

    private Bitmap art(String name) {
        // containsKey rather than a null check, so cached failures are not reloaded.
        if (art.containsKey(name)) return art.get(name);
        PcUiSubImage desc = PcUiSubImage.load(getContext().getAssets(), "pc/ui/party/" + name + ".sub");
        Bitmap full = desc == null ? null
                : PcUiTextures.loadAtlas(getContext().getAssets(), "pc/ui/party/", desc.atlasName);
        Bitmap result = null;
        if (full != null) {
            try {
                result = Bitmap.createBitmap(full, desc.source.left, desc.source.top,
                        desc.source.width(), desc.source.height());
                // Bitmap.createBitmap can return the source bitmap itself when the rectangle
                // covers the whole atlas; clearing full then keeps the finally block from
                // recycling the result.
                if (result == full) full = null;
            } catch (IllegalArgumentException
                     error) {
                // The source rectangle lies outside the atlas; the art stays missing.
                result = null;
            } finally {
                // The atlas is freed after cropping, so every call for a new name loads the atlas
                // again.
                if (full != null) full.recycle();
            }
        }
        art.put(name, result);
        return result;
    }

    private Button icon(String name, String description, Runnable action) {
        Button button = button("", action);
        button.setContentDescription(description);
        // Each icon name loads its three-state skin once; when loading fails the button falls back
        // to showing the description as text.
        if (!partySkins.containsKey(name)) {
            partySkins.put(name, PcButtonSkin.load(getContext().getAssets(), "pc/ui/party/", name + "_01.sub",
                    name + "_02.sub", name + "_03.sub"));
        }
        PcButtonSkin skin = partySkins.get(name);
        if (skin != null) skin.apply(getResources(), button);
        else button.setText(description);
        return button;
    }

    private String groundName(PcLootPartyState.Item item) {
        PcItemProto.Entry entry = proto == null ? null : proto.get(item.vnum);
        // Without a proto entry the fallback name is the vnum as an unsigned decimal string.
        String name = PcGameLocale.current().itemName(item.vnum, entry == null ? Integer.toUnsignedString(item.vnum) : entry.name);
        if (entry != null && "ITEM_DS".equals(entry.type)) {
            // For ITEM_DS the name of the vnum rounded down to a multiple of 100 is used, with the
            // name found so far as fallback; for example 110045 looks up 110000.
            name = PcGameLocale.current().itemName(item.vnum / 100 * 100, name);
        }
        // Set decoration is applied before any prefix, so a monster or skill name always comes
        // first.
        name = PcTooltipLocale.fromResolver(key -> PcGameLocale.current().text(key)).setItemName(name, item.set);
        if (entry != null && "ITEM_POLYMORPH".equals(entry.type)) {
            // Polymorph items take a monster name from the socket; an empty name leaves the plain
            // item name.
            String monster = PcGameLocale.current().actorName(0, item.socket, "");
            if (!monster.isEmpty()) return monster + " " + name;
        } else if ((item.vnum == 50_300 || item.vnum == 70_037) && skills != null) {
            // These items keep a skill index in their socket.
            String skill = skills.name(item.socket);
            if (skill != null) return skill + " " + name;
        }
        return name;
    }

    private Bitmap line(String value, int color) {
        // The bitmap name font is used only when it can draw every character of the value and
        // returns a bitmap; otherwise the line is drawn with the view's typeface.
        if (nameFont != null && nameFont.supports(value)) {
            Bitmap rendered = nameFont.plainText(value, color);
            if (rendered != null) return rendered;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font);
        PcTextSizes.paint(paint, 12f, 0);
        // Width is the measured text rounded up and kept between 4 and 2044 pixels; the height is
        // a fixed 14 with the baseline at 11.
        int width = Math.min(2044, Math.max(4, (int) Math.ceil(paint.measureText(value))));
        Bitmap bitmap = Bitmap.createBitmap(width, 14, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(color);
        canvas.drawText(value, 0, 11, paint);
        return bitmap;
    }

    private void ground(boolean force) {
        Map<Integer, String> next = new HashMap<>();
        for (PcLootPartyState.Item item : state.items) {
            String base = groundName(item);
            // state.self is part of the signature, so a change of self alone re-rasters every
            // label even when the item is unchanged.
            String signature = base + "\t" + item.owner + "\t" + item.enchanted + "\t" + state.self;
            next.put(item.vid, signature);
            // force, set on a locale or epoch change, redraws labels whose signature still
            // matches.
            if (!force && signature.equals(labels.get(item.vid))) continue;
            Bitmap name = line(base, PcLootPartyState.itemColor(item));
            Bitmap owner = item.owner.isEmpty() ? null : line(item.owner + "'s", state.ownerColor(item));
            Bitmap bitmap = composeGroundLabel(name, owner);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The label is anchored half its width to the left so it centers on the item, and 2
            // pixels up; the pixel array is a copy, so every bitmap can be recycled right after.
            PcNameplatesView.nativeRaster(Integer.toUnsignedLong(item.vid), bitmap.getWidth(), bitmap.getHeight(),
                    -bitmap.getWidth() / 2f, -2f, 2, pixels);
            bitmap.recycle();
            name.recycle();
            if (owner != null) owner.recycle();
        }
        // Clear the labels of items that are gone.
        for (int vid : labels.keySet()) {
            if (!next.containsKey(vid)) {
                // A zero-sized raster with no pixels is sent for vids that vanished from the
                // snapshot.
                PcNameplatesView.nativeRaster(Integer.toUnsignedLong(vid), 0, 0, 0f, 0f,
                        2, null);
            }
        }
        // The map is replaced, not merged, so removed vids are never cleared twice.
        labels.clear();
        labels.putAll(next);
    }

    /**
     * The frame is filled first from PcLootHudLayout, then the optional owner line goes at y 2 and
     * the name at y 17, or at y 2 when there is no owner; both lines are centered, so a 60 pixel
     * name on a 100 pixel label starts at x 20.
     */
    static Bitmap composeGroundLabel(Bitmap name, Bitmap owner) {
        int groundWidth = PcLootHudLayout.groundWidth(name.getWidth(), owner == null ? 0 : owner.getWidth());
        int groundHeight = PcLootHudLayout.groundHeight(name.getHeight(), owner == null ? 0 : owner.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(groundWidth, groundHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(PcLootHudLayout.groundFrame(groundWidth, groundHeight),
                0, groundWidth, 0, 0, groundWidth, groundHeight);
        Canvas canvas = new Canvas(bitmap);
        if (owner != null) {
            canvas.drawBitmap(owner, (groundWidth - owner.getWidth()) / 2f, 2f, null);
        }
        float nameTop = (owner == null ? 0 : 15) + 2f;
        canvas.drawBitmap(name, (groundWidth - name.getWidth()) / 2f, nameTop, null);
        return bitmap;
    }

    /**
     * Called by the host loop and, after touches, by a post from dispatchTouchEvent; the order of
     * steps below matters because later ones read the state and flags set by earlier ones.
     */
    void update() {
        byte[] snapshot = nativeSnapshot(revision);
        boolean localeChanged = localeRevision != PcGameLocale.revision();
        boolean voiceChanged = voice != null && voiceRevision != voice.state().revision;
        // Returns early only when nothing changed and no deferred roster work is waiting behind
        // the touch gate.
        if (snapshot == null && !localeChanged && !voiceChanged && !rosterGate.ready()) return;
        // The voice revision is recorded before parsing, so a bad snapshot does not cause the
        // voice change to be handled again.
        if (voiceChanged) voiceRevision = voice.state().revision;
        if (snapshot != null) {
            try {
                state = PcLootPartyState.parse(snapshot);
                revision = state.revision;
            } catch (RuntimeException error) {
                // The revision stays unchanged on failure, so the next poll asks for the same data
                // again.
                Log.w("Korhan2Mobile", "Invalid loot/party snapshot", error);
                return;
            }
        }
        if (state == null) return;
        if (localeChanged) {
            localeRevision = PcGameLocale.revision();
            // Clearing rosterKey forces a rebuild; the key also starts with the locale.
            rosterKey = "";
        }
        boolean boundaryChanged = state.epoch != seenEpoch;
        // A new epoch drops everything tied to the old party: invite tracking, any popup, the open
        // menu and the roster, and it forces every ground label to be redrawn.
        if (boundaryChanged) {
            seenEpoch = state.epoch;
            seenInvite = 0;
            closePopup();
            menuOpen = false;
            rosterKey = "";
        }
        // Labels are kept in step even when the HUD is hidden.
        ground(localeChanged || boundaryChanged);
        setVisibility(state.game ? VISIBLE : GONE);
        if (!state.game) {
            closePopup();
            return;
        }

        // The key covers every input the roster draws: heal readiness for the menu icon, member
        // fields for the rows, and whether a speaker button is needed.
        StringBuilder key = new StringBuilder();
        key.append(localeRevision).append('/').append(state.distribution).append('/')
                .append(state.leadership).append('/')
                .append(state.healReady);
        for (PcLootPartyState.Member member : state.members) {
            key.append('/').append(member.pid).append(member.name).append(member.hp)
                    .append(member.linked).append(member.role).append(member.map)
                    .append(member.channel).append(Arrays.toString(member.affects))
                    .append('/')
                    .append(partyVoiceParticipant(member.pid) != null);
        }
        boolean rosterUnchanged = key.toString().equals(rosterKey);
        // The roster is rebuilt only for a visible change, and only when the touch gate allows it.
        if ((!rosterUnchanged || memberDetails != null || rosterGate.ready()) && rosterGate.request()) {
            if (!rosterUnchanged) {
                rosterKey = key.toString();
                rebuildRoster();
            }
            if (memberDetails != null) memberDetails.refresh();
        }
        // Speaker skins change in place, because the roster key only tracks whether a participant
        // exists, not how it is speaking or muted.
        if (voiceChanged) {
            for (Map.Entry<Integer, Button> entry : speakerButtons.entrySet()) {
                PcVoiceChat.Participant participant = partyVoiceParticipant(entry.getKey());
                if (participant != null) updateSpeakerSkin(entry.getValue(), participant);
            }
        }
        // Each invite revision is handled once; an epoch change resets seenInvite to 0, so a
        // revision repeated in a new epoch is shown again.
        if (state.inviteRevision != seenInvite) {
            seenInvite = state.inviteRevision;
            if (state.inviter != 0) invite();
        }
    }

    private void rebuildRoster() {
        memberRows.clear();
        speakerButtons.clear();
        // The scroll position is saved before the old list is dropped and restored after the new
        // one has been laid out.
        int scrollY = memberScroll == null ? 0 : memberScroll.getScrollY();
        memberScroll = null;
        if (roster != null) removeView(roster);
        roster = new LinearLayout(getContext());
        roster.setOrientation(LinearLayout.VERTICAL);
        // With no members, roster keeps a new layout that is never attached, so hit() ignores it;
        // the menu is folded and a member popup closed, but an invitation stays.
        if (state.members.isEmpty()) {
            menuOpen = false;
            if (selectedPid != 0) closePopup();
            return;
        }
        ScrollView members = new ScrollView(getContext());
        memberScroll = members;
        members.setFillViewport(false);
        // The popup follows its row while the list scrolls.
        members.setOnScrollChangeListener((view, left, top, oldLeft, oldTop) -> layoutChildren());
        members.setVerticalScrollBarEnabled(state.members.size() > MAX_VISIBLE_MEMBERS);
        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        members.addView(rows);
        for (PcLootPartyState.Member member : state.members) {
            PcVoiceChat.Participant voiceParticipant = partyVoiceParticipant(member.pid);
            // The speaker button sits right after the name, within the row.
            Paint namePaint = new Paint();
            namePaint.setTypeface(font);
            PcTextSizes.paint(namePaint, 11f, 0);
            // Name text width plus 27, kept between 27 and 90; a 40 pixel name gives 67 and an 80
            // pixel name gives 90, which is also where the speaker button starts.
            int nameWidth = Math.max(27, Math.min(ROSTER_WIDTH - 16,
                    (int) Math.ceil(namePaint.measureText(member.name)) + 27));
            FrameLayout row = new FrameLayout(getContext());
            // member and voiceParticipant are captured when the row is built, so the drawing only
            // changes on a rebuild; that is why the roster key includes them.
            View slot = new View(getContext()) {
                private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                @Override protected void onDraw(Canvas canvas) {
                    String[] roles = {"normal", "leader", "attacker", "tanker", "buffer", "skill_master",
                            "berserker", "defender"};
                    // Roles outside 0 to 7 are clamped to the nearest end of the table.
                    Bitmap background = art("party_state_" + roles[Math.max(0, Math.min(7, member.role))] + "_01");
                    if (background != null) canvas.drawBitmap(background, 0, 0, paint);
                    paint.setColor(0x99000000);
                    canvas.drawRect(22, 0, ROSTER_WIDTH, 17, paint);
                    paint.setTypeface(font);
                    PcTextSizes.paint(paint, 11f, 0);
                    paint.setColor(member.online() ? 0xFFC2C2C2 : 0xFF808080);
                    String displayName = member.name.isEmpty()
                            ? translate("PARTY_MEMBER_OFFLINE") : member.name;
                    // With a speaker button the name is clipped short of it; otherwise it can run
                    // to the roster's right edge.
                    int nameRight = voiceParticipant == null ? ROSTER_WIDTH : nameWidth - 2;
                    canvas.save();
                    canvas.clipRect(25, 0, nameRight, 17);
                    canvas.drawText(displayName, 25, 13, paint);
                    canvas.restore();
                    if (member.online()) drawGauge(canvas, 22, 17, ROSTER_WIDTH - 22, member.hp, paint);
                    else if (member.map == 0) {
                        PcTextSizes.paint(paint, 10f, 0);
                        canvas.drawText(translate("PARTY_MEMBER_OFFLINE"), 22, 29, paint);
                    }
                    String[] affect = {"experience", "attackgrade", "defencegrade", "bufferbonus",
                            "skillmasterbonus", "timebonus", "regenbonus"};
                    // The x positions do not follow array order: index 5 sits at 46, between
                    // indexes 1 and 2.
                    int[] affectX = {22, 34, 58, 70, 82, 46, 94};
                    for (int index = 0; index < 7; index++) {
                        // Affect icons are drawn only for linked members and nonzero entries.
                        if (!member.linked || member.affects[index] == 0) continue;
                        Bitmap image = art("party_affect_" + affect[index]);
                        if (image != null) canvas.drawBitmap(image, affectX[index], 24, paint);
                    }
                }
            };
            slot.setContentDescription(member.name);
            slot.setOnClickListener(ignored -> openMember(member.pid));
            row.addView(slot, new FrameLayout.LayoutParams(ROSTER_WIDTH, ROW_HEIGHT));
            if (voiceParticipant != null) {
                // Tap and long press both open the member popup; updateSpeakerSkin keeps the
                // current skin name in the tag.
                Button speaker = button("", () -> openMember(member.pid));
                updateSpeakerSkin(speaker, voiceParticipant);
                speaker.setContentDescription(member.name + ": " + translate("VOICE_CHAT_SETTINGS_TITLE"));
                speaker.setOnLongClickListener(ignored -> {
                    openMember(member.pid);
                    return true;
                });
                FrameLayout.LayoutParams speakerParams =
                        new FrameLayout.LayoutParams(16, 16);
                speakerParams.leftMargin = nameWidth;
                speakerParams.topMargin = 1;
                row.addView(speaker, speakerParams);
                speakerButtons.put(member.pid, speaker);
            }
            rows.addView(row, new LinearLayout.LayoutParams(ROSTER_WIDTH, ROW_HEIGHT));
            memberRows.put(member.pid, row);
        }
        roster.addView(members, new LinearLayout.LayoutParams(ROSTER_WIDTH,
                PcLootHudLayout.partyHeight(state.members.size())));
        // The icon reflects menuOpen at build time, which is why menu() rebuilds the roster.
        roster.addView(icon(menuOpen ? "party_menu_close" : "party_menu_open",
                translate("CHAT_PARTY"), this::menu), new LinearLayout.LayoutParams(ROSTER_WIDTH, 20));
        if (menuOpen) {
            roster.addView(partyMenu(), new LinearLayout.LayoutParams(ROSTER_WIDTH, 140));
        }
        // Any size change of the roster moves the popup again.
        roster.addOnLayoutChangeListener((view, x0, y0, x1, y1, ox0, oy0, ox1, oy1) -> layoutChildren());
        addView(roster, new LayoutParams(ROSTER_WIDTH, LayoutParams.WRAP_CONTENT));
        // The new roster is added last and so draws above the popup; bringing the popup forward
        // keeps it on top.
        if (popup != null) popup.bringToFront();
        // The saved scroll is applied after a layout pass, and a second layoutChildren runs once
        // the rows have real positions.
        members.post(() -> members.scrollTo(0, scrollY));
        roster.post(this::layoutChildren);
        layoutChildren();
    }

    private Bitmap gauge(String name) {
        // containsKey rather than a null check, so missing textures are cached as null.
        if (!gaugeArt.containsKey(name)) {
            gaugeArt.put(name, PcUiTextures.load(getContext().getAssets(), "pc/ui/target/gauge_" + name + ".tga"));
        }
        return gaugeArt.get(name);
    }

    private void drawGauge(Canvas canvas, int x, int y, int width, int hp, Paint paint) {
        Bitmap left = gauge("slot_left");
        Bitmap center = gauge("slot_center");
        Bitmap right = gauge("slot_right");
        Bitmap bar = gauge("red");
        // Nothing is drawn unless all four textures loaded.
        if (left == null || center == null || right == null || bar == null) return;
        canvas.drawBitmap(left, x, y, paint);
        // Caps are 16 pixels wide; center tiles repeat every 16 pixels and are clipped between the
        // caps, 7 pixels tall.
        canvas.drawBitmap(right, x + width - 16, y, paint);
        canvas.save();
        canvas.clipRect(x + 16, y, x + width - 16, y + 7);
        for (int cellX = 16; cellX < width - 16; cellX += 16) canvas.drawBitmap(center, x + cellX, y, paint);
        canvas.restore();
        // hp is clamped to 0..100 and scales width minus 24; for the roster's 84 pixel gauge, hp
        // 50 gives round(60 * 0.5) = 30, so red tiles fill x+12 to x+42.
        int fill = Math.round((width - 24) * Math.max(0, Math.min(100, hp)) / 100f);
        canvas.save();
        canvas.clipRect(x + 12, y, x + 12 + fill, y + 7);
        for (int cellX = 12; cellX < fill + 12; cellX += 16) canvas.drawBitmap(bar, x + cellX, y, paint);
        canvas.restore();
    }

    /**
     * Zeroing selectedPid and invitePopupRevision is how openMember and layoutChildren learn there
     * is no popup; seenInvite is left alone, so a closed invitation is not shown again.
     */
    private void closePopup() {
        if (popup != null) removeView(popup);
        popup = null;
        memberDetails = null;
        selectedPid = 0;
        invitePopupRevision = 0;
    }

    private void place(FrameLayout parent, View child, int width, int height, int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        parent.addView(child, params);
    }

    private void invite() {
        // Any member popup is replaced; recording the revision marks the popup as the invitation.
        closePopup();
        int inviter = state.inviter;
        int inviteRevision = invitePopupRevision = state.inviteRevision;
        popup = new FrameLayout(getContext());
        popup.setClickable(true);
        if (board != null) popup.setBackground(board.create(getResources(), 280, 105));
        boolean requester = state.inviteRequest;
        TextView question = text(state.inviterName + translate(requester
                ? "PARTY_DO_YOU_ACCEPT" : "PARTY_DO_YOU_JOIN"), 11, 0xFFDDDDDD);
        question.setGravity(Gravity.CENTER);
        place(popup, question, 260, 28, 10, 11);
        TextView timer = text("", 11, 0xFFDDDDDD);
        timer.setGravity(Gravity.CENTER);
        place(popup, timer, 260, 20, 10, 40);
        Button approve = button(translate("YES"), () -> {
            // Both answers go to the inviter as op 8 for a request or op 1 otherwise, with value 1
            // for yes and 0 for no.
            action(requester ? 8 : 1, inviter, 1);
            closePopup();
        });
        Button reject = button(translate("NO"), () -> {
            action(requester ? 8 : 1, inviter, 0);
            closePopup();
        });
        if (middleButtons != null) {
            middleButtons.apply(getResources(), approve);
            middleButtons.apply(getResources(), reject);
        }
        place(popup, approve, 61, 21, 69, 68);
        place(popup, reject, 61, 21, 150, 68);
        // The popup is 280 by 105; layoutChildren centers invitations assuming that 105 height.
        addView(popup, new FrameLayout.LayoutParams(280, 105));
        layoutChildren();
        // The invitation is declined automatically after ten seconds.
        long end = SystemClock.uptimeMillis() + 10_000L;
        // Runs at once and then every 200 ms; it stops once the popup is closed or replaced,
        // because the revision captured here no longer matches.
        new Runnable() {
            @Override public void run() {
                if (invitePopupRevision != inviteRevision || popup == null) return;
                long remaining = Math.max(0L, end - SystemClock.uptimeMillis());
                // Whole seconds are shown, so 9700 ms left reads as 9.
                timer.setText(translate("UI_LEFT_TIME").replace("%d", Long.toString(remaining / 1000L)));
                // Under half a second left it sends the same decline as NO and shows a timeout
                // notice.
                if (remaining < 500L) {
                    action(requester ? 8 : 1, inviter, 0);
                    closePopup();
                    if (notice != null) notice.accept(translate("PARTY_ANSWER_TIMEOVER"));
                } else postDelayed(this, 200L);
            }
        }.run();
    }

    private void menu() {
        menuOpen = !menuOpen;
        // The rebuild is posted, so it runs after the current click handling rather than inside
        // it.
        post(this::rebuildRoster);
    }

    private FrameLayout partyMenu() {
        FrameLayout frame = new FrameLayout(getContext());
        frame.setClickable(true);
        if (menuBoard != null) frame.setBackground(menuBoard.create(getResources(), ROSTER_WIDTH, 140));
        PcLootPartyState.Member self = state.selfMember();
        // The menu is an empty board when self is not a member.
        if (self != null) {
            // Heal is offered only to role 1 with heal ready; the exit or disband icon moves from
            // x 37 to x 58 to make room.
            boolean canHeal = self.role == 1 && state.healReady;
            if (canHeal) {
                place(frame, icon("party_skill_heal", translate("PARTY_HEAL_ALL_MEMBER"), () -> action(4, 0, 1)),
                        32, 32, 16, 15);
            }
            // Leave and disband both send op 2 with self's pid; only the icon and text depend on
            // the role.
            place(frame, icon(self.role == 1 ? "party_disband" : "party_exit",
                    translate(self.role == 1 ? "PARTY_BREAK_UP" : "PARTY_LEAVE"), () -> action(2, self.pid, 0)),
                    32, 32, canHeal ? 58 : 37, 15);
            TextView label = text(translate("PARTY_EXP_DISTRIBUTION_MODE"), 11, 0xFFDDDDDD);
            label.setGravity(Gravity.CENTER);
            place(frame, label, 106, 20, 0, 60);
            for (int mode = 0; mode < 2; mode++) {
                int selected = mode;
                Button button = button(translate(mode == 0 ? "PARTY_EXP_DISTRIBUTION_MODE_LEVEL"
                                : "PARTY_EXP_DISTRIBUTION_MODE_PARITY"),
                        () -> {
                            // Anyone sees both modes, but only role 1 sends op 5; self is the
                            // member captured when the menu was built.
                            if (self.role == 1)
                                action(5, 0, selected);
                        });
                // The active mode is shown selected and pressed; a rebuild follows a change
                // because distribution is in the roster key.
                button.setSelected(state.distribution == mode);
                button.setPressed(state.distribution == mode);
                place(frame, button, 88, 21, 9, 85 + mode * 25);
            }
        }
        return frame;
    }

    private PcLootPartyState.Member findMember(int pid) {
        if (state == null) return null;
        for (PcLootPartyState.Member member : state.members) if (member.pid == pid) return member;
        return null;
    }

    private boolean inPartyVoice() {
        // Mode 2 is taken as party voice; any other mode or a dropped connection gives no speaker
        // controls.
        return voice != null && voice.state().connected() && voice.state().mode() == 2;
    }

    // The voice participant for another member while in party voice, else null.
    private PcVoiceChat.Participant partyVoiceParticipant(int pid) {
        PcLootPartyState.Member self = state.selfMember();
        // Also null when self is not in the member list.
        if (!inPartyVoice() || self == null || self.pid == pid) return null;
        return voice.state().participant(pid);
    }

    private static String speakerSkin(PcVoiceChat.Participant participant) {
        // Forced or blocked outranks muted, which outranks speaking.
        if (participant.forced || participant.blocked) return "community_voice_speaker_global_muted";
        if (participant.muted) return "community_voice_speaker_muted";
        if (participant.speaking) return "community_voice_speaker_speaking";
        return "community_voice_speaker";
    }

    private void updateSpeakerSkin(Button button, PcVoiceChat.Participant participant) {
        String desired = speakerSkin(participant);
        // The tag holds the applied skin name, so repeated updates with the same state skip
        // reloading.
        if (desired.equals(button.getTag())) return;
        button.setTag(desired);
        // The speaking skin reuses the plain speaker's over and down images.
        String assetClass = desired.endsWith("_speaking") ? "community_voice_speaker" : desired;
        if (!partySkins.containsKey(desired)) {
            partySkins.put(desired, PcButtonSkin.loadImages(getContext().getAssets(), "pc/ui/community/",
                    desired.endsWith("_speaking") ? desired + ".tga"
                            : assetClass + "_default.tga",
                    assetClass + "_over.tga",
                    assetClass + "_down.tga"));
        }
        PcButtonSkin skin = partySkins.get(desired);
        if (skin != null) skin.apply(getResources(), button);
    }

    private void openMember(int pid) {
        // Ignored while an invitation is shown or when the pid is no longer in the party.
        if (invitePopupRevision != 0 || findMember(pid) == null) return;
        PcLootPartyState.Member self = state.selfMember();
        // Op 7 goes out unless party voice is active and the tap is on another member; in party
        // voice other members only get the popup.
        if (!inPartyVoice() || self != null && self.pid == pid) action(7, pid, 0);
        // Tapping the open member again refreshes rather than recreating it.
        if (selectedPid == pid && memberDetails != null) {
            memberDetails.refresh();
            return;
        }
        closePopup();
        selectedPid = pid;
        popup = new FrameLayout(getContext());
        popup.setClickable(true);
        popup.setBackgroundColor(0x88000000);
        // Rebuild the board background whenever the popup changes size.
        popup.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (menuBoard != null && (right - left != oldRight - oldLeft
                    || bottom - top != oldBottom - oldTop)) {
                view.setBackground(menuBoard.create(getResources(), right - left, bottom - top));
            }
            // Every layout repositions the popup, so its vertical clamp sees the new height.
            layoutChildren();
        });
        memberDetails = new MemberDetails(pid);
        popup.addView(memberDetails.content, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Member popups are 224 wide and as tall as their content.
        addView(popup, new FrameLayout.LayoutParams(
                224, LayoutParams.WRAP_CONTENT));
        memberDetails.refresh();
        layoutChildren();
    }

    private static void updateText(TextView view, String value) {
        // Skipping equal text avoids a needless relayout on every refresh.
        if (!TextUtils.equals(view.getText(), value)) view.setText(value);
    }

    /**
     * Widgets and voice bookkeeping for one member popup; delayed callbacks check memberDetails ==
     * this so an old instance does nothing after closePopup.
     */
    private final class MemberDetails {
        final int pid;
        final LinearLayout content = new LinearLayout(getContext());
        final LinearLayout details = new LinearLayout(getContext());
        final LinearLayout voiceControls = new LinearLayout(getContext());
        final TextView title = text("", 11, 0xFFFFE6BA);
        final TextView location = text("", 11, 0xFFC2C2C2);
        final TextView volumeLabel = text("", 11, 0xFFF4E4B5);
        final SeekBar volume = new SeekBar(getContext());
        final Button mute;
        final Button moderate;
        /**
         * Empty forces the action list to be built on the first refresh.
         */
        String detailsKey = "";
        /**
         * voiceEpoch and room record the voice state seen at the last refresh; currentParticipant
         * refuses to act once they differ.
         */
        int voiceEpoch;
        String room = "";
        /**
         * Volume sent but not yet confirmed, or -1 for none; while set, refresh does not move the
         * slider.
         */
        int pendingVolume = -1;
        /**
         * Increases with each request so only the newest timeout can clear the pending volume.
         */
        int volumeRequest;
        boolean dragging;

        MemberDetails(int pid) {
            this.pid = pid;
            content.setPadding(10, 6, 10, 8);
            content.setOrientation(LinearLayout.VERTICAL);
            LinearLayout heading = new LinearLayout(getContext());
            heading.addView(title, new LinearLayout.LayoutParams(0, 24, 1));
            heading.addView(button("\u00d7", PcLootPartyView.this::closePopup),
                    new LinearLayout.LayoutParams(24, 24));
            content.addView(heading);
            // Limits the body to the view's unscaled height minus the heading.
            ScrollView scroll = new ScrollView(getContext()) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    // The view height is divided by scale to get popup units; at 540 pixels and
                    // scale 1.1 that is 490, leaving 452 for the body, and a limit of 0 or less
                    // leaves the spec untouched.
                    int unscaledHeight = (int) (PcLootPartyView.this.getHeight() / scale);
                    int limit = unscaledHeight - 38;
                    if (limit > 0) {
                        int mode = MeasureSpec.getMode(heightSpec);
                        if (mode != MeasureSpec.UNSPECIFIED)
                            limit = Math.min(limit, MeasureSpec.getSize(heightSpec));
                        heightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
                    }
                    super.onMeasure(widthSpec, heightSpec);
                }
            };
            content.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout body = new LinearLayout(getContext());
            body.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(body);
            body.addView(location);

            voiceControls.setOrientation(LinearLayout.VERTICAL);
            voiceControls.setPadding(0, 6, 0, 6);
            body.addView(voiceControls);

            voiceControls.addView(volumeLabel);
            volume.setMax(100);
            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // The label tracks every change, but during a drag nothing is sent until the
                    // finger lifts; taps and key presses send at once.
                    showVolume(progress);
                    if (fromUser && !dragging) submitVolume();
                }

                @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }

                @Override public void onStopTrackingTouch(SeekBar bar) {
                    dragging = false;
                    submitVolume();
                }
            });
            voiceControls.addView(volume, new LinearLayout.LayoutParams(-1, 28));

            mute = voiceButton(() -> {
                PcVoiceChat.Participant current = currentParticipant();
                // Forced or blocked participants cannot be muted locally; the toggle sends "0" to
                // unmute and "1" to mute.
                if (current == null || current.forced || current.blocked) return;
                voice.action(22, pid, current.muted ? "0" : "1");
            });
            moderate = voiceButton(() -> {
                PcLootPartyState.Member self = state.selfMember();
                // Only role 1 sends op 9, and only while a voice participant is current.
                if (currentParticipant() != null && self != null && self.role == 1) {
                    action(9, pid, 0);
                }
            });

            details.setOrientation(LinearLayout.VERTICAL);
            body.addView(details);
        }

        private Button voiceButton(Runnable action) {
            Button button = button("", action);
            button.setPadding(5, 4, 5, 4);
            button.setMinimumHeight(24);
            // Buttons are appended in creation order, so mute sits above moderate.
            voiceControls.addView(button);
            return button;
        }

        // The participant only while this popup is current and the voice room is unchanged.
        private PcVoiceChat.Participant currentParticipant() {
            if (PcLootPartyView.this.memberDetails != this || findMember(pid) == null
                    || !inPartyVoice()) return null;
            PcVoiceChat.State voiceState = voice.state();
            if (voiceState.epoch != voiceEpoch || !voiceState.room.equals(room)) return null;
            return partyVoiceParticipant(pid);
        }

        private void showVolume(int value) {
            updateText(volumeLabel, translate("VOICE_CHAT_PARTICIPANT_VOLUME")
                    .replace("%d", Integer.toString(value))
                    .replace("%%", "%"));
        }

        private void submitVolume() {
            PcVoiceChat.Participant current = currentParticipant();
            if (current == null) return;
            int requested = volume.getProgress();
            // Nothing is sent when the value equals the pending one or, with none pending, the
            // participant's reported volume.
            if (requested == pendingVolume || pendingVolume < 0 && requested == current.volume) return;
            // When voice refuses the action the slider snaps back to the pending or reported
            // volume.
            if (!voice.action(23, pid, Integer.toString(requested))) {
                volume.setProgress(pendingVolume < 0 ? current.volume : pendingVolume);
                return;
            }
            pendingVolume = requested;
            int request = ++volumeRequest;
            // A request without an answer expires after 1.2 seconds.
            volume.postDelayed(() -> {
                if (PcLootPartyView.this.memberDetails != this || request != volumeRequest
                        || pendingVolume < 0) return;
                pendingVolume = -1;
                if (!dragging && rosterGate.request()) refresh();
            }, 1200L);
        }

        void refresh() {
            PcLootPartyState.Member member = findMember(pid);
            if (member == null) {
                // The popup closes itself once its member leaves the party.
                closePopup();
                return;
            }
            updateText(title, member.name);
            updateText(location, member.map == 0 ? translate("PARTY_MEMBER_OFFLINE")
                    : PcCommunityLocation.describe(member.channel, member.map,
                    key -> translate(key)));
            PcLootPartyState.Member self = state.selfMember();
            // Moderation needs role 1 and a member other than self.
            boolean canModerate = self != null && self.role == 1 && self.pid != pid;
            PcVoiceChat.Participant voiceParticipant = PcLootPartyView.this.partyVoiceParticipant(pid);
            voiceControls.setVisibility(voiceParticipant == null ? GONE : VISIBLE);
            if (voiceParticipant == null) {
                room = "";
                pendingVolume = -1;
            } else {
                PcVoiceChat.State voiceState = voice.state();
                // A change of voice epoch or room drops any pending volume.
                if (voiceEpoch != voiceState.epoch || !room.equals(voiceState.room)) {
                    pendingVolume = -1;
                }
                voiceEpoch = voiceState.epoch;
                room = voiceState.room;
                // A report matching the pending value confirms it.
                if (pendingVolume == voiceParticipant.volume) pendingVolume = -1;
                // The slider is not moved under the finger or while a request is open.
                if (!dragging && pendingVolume < 0) volume.setProgress(voiceParticipant.volume);
                showVolume(volume.getProgress());
                updateText(mute, voiceDescription("VOICE_CHAT_GUILD_LOCAL_MUTE_TOOLTIP"));
                mute.setEnabled(!voiceParticipant.blocked && !voiceParticipant.forced);
                mute.setSelected(voiceParticipant.muted);
                updateText(moderate, voiceDescription("VOICE_CHAT_GUILD_GLOBAL_MUTE_TOOLTIP"));
                moderate.setVisibility(canModerate ? VISIBLE : GONE);
                moderate.setSelected(voiceParticipant.forced);
            }

            // The action buttons are rebuilt only when their inputs change.
            String next = localeRevision + "/" + canModerate + "/" + state.leadership + "/" + member.role
                    + "/" + Arrays.toString(member.affects);
            // The key leaves out name and hp, which never change the buttons.
            if (next.equals(detailsKey)) return;
            detailsKey = next;
            details.removeAllViews();
            addMemberActions(details, member, canModerate);
        }
    }

    /**
     * Lists nonzero party bonuses, then, for a leader, role buttons and an exclude button; every
     * button closes the popup after sending its op.
     */
    private void addMemberActions(LinearLayout parent, PcLootPartyState.Member member, boolean leader) {
        int pid = member.pid;
        String[] affectKeys = {"PARTY_BONUS_EXP", "PARTY_BONUS_ATTACKER", "PARTY_BONUS_TANKER",
                "PARTY_BONUS_BUFFER", "PARTY_BONUS_SKILL_MASTER", "PARTY_BONUS_BERSERKER",
                "PARTY_BONUS_DEFENDER"};
        // affects must hold at least seven entries, one per key.
        for (int index = 0; index < affectKeys.length; index++) {
            if (member.affects[index] != 0)
                parent.addView(text(translate(affectKeys[index]).replace("%d", Integer.toString(member.affects[index]))
                        .replace("%%", "%"), 11, 0xFFC2C2C2));
        }
        if (!leader) return;
        // This local array hides the ground label map field of the same name; indexes 0 and 1 are
        // never used.
        String[] labels = {"", "", "PARTY_SET_ATTACKER", "PARTY_SET_TANKER", "PARTY_SET_BUFFER",
                "PARTY_SET_SKILL_MASTER", "PARTY_SET_BERSERKER", "PARTY_SET_DEFENDER"};
        // Choosing the member's current role resets it to normal.
        int[] roles = {2, 6, 3, 4, 5, 7};
        for (int role : roles) {
            // Roles above the party's leadership level are not offered.
            if (state.leadership < PcLootPartyState.roleLevel(role)) continue;
            boolean clear = member.role == role;
            String label = clear ? "PARTY_SET_NORMAL" : labels[role];
            // Setting and clearing both send the role; op 6 clears the member's current role and
            // op 3 sets a new one.
            int op = clear ? 6 : 3;
            parent.addView(button(translate(label), () -> {
                action(op, pid, role);
                closePopup();
            }));
        }
        // Exclude uses op 2 with the member's pid, the same op self uses to leave.
        parent.addView(button(translate("TARGET_BUTTON_EXCLUDE"), () -> {
            action(2, pid, 0);
            closePopup();
        }));
    }


    void setHudAnchor(int left, int top) {
        // Repeated anchors cause no relayout.
        if (hudLeft == left && hudTop == top) return;
        hudLeft = left;
        hudTop = top;
        layoutChildren();
    }

    private void layoutChildren() {
        // The smaller of width/960 and height/540, capped at 2 then times 1.1, with a floor of
        // 0.01; 1920x1080 gives 2.2, 1280x720 about 1.47, and a size of zero gives 0.01.
        scale = Math.max(0.01f, Math.min(2.0f,
                        Math.min(getWidth() / 960f, getHeight() / 540f)) * 1.1f);
        if (roster != null) {
            // Pivot at the origin keeps the top-left fixed at the anchor and grows the roster
            // right and down.
            roster.setPivotX(0f);
            roster.setPivotY(0f);
            roster.setScaleX(scale);
            roster.setScaleY(scale);
            roster.setX(hudLeft);
            roster.setY(hudTop);
        }
        if (popup != null) {
            popup.setPivotX(0f);
            popup.setPivotY(0f);
            popup.setScaleX(scale);
            popup.setScaleY(scale);
            // The popup's layout width, 280 for the invitation or 224 for a member popup; it is
            // used for both kinds.
            int popupWidth = popup.getLayoutParams().width;
            // The invitation is centered; a member popup sits beside its row.
            float targetX = (getWidth() - popupWidth * scale) / 2f;
            float targetY = (getHeight() - 105f * scale) / 2f;
            if (invitePopupRevision == 0) {
                View row = memberRows.get(selectedPid);
                // A member missing from the rebuilt roster closes its popup; a row not measured
                // yet is left for the next layout pass.
                if (row == null) {
                    if (selectedPid != 0) closePopup();
                    return;
                }
                if (row.getHeight() == 0) return;
                // 111 units right of the anchor leaves a 5 unit gap past the 106 wide roster; the
                // top follows the row minus the list's scroll.
                targetX = hudLeft + 111f * scale;
                targetY = hudTop + (row.getTop()
                        - (memberScroll == null ? 0 : memberScroll.getScrollY())) * scale;
            }
            // Clamped so the scaled popup stays fully on screen, even if that means overlapping
            // the roster.
            float x = Math.max(0f, Math.min(targetX,
                    getWidth() - popupWidth * scale));
            float y = Math.max(0f, Math.min(targetY,
                    getHeight() - popup.getHeight() * scale));
            popup.setX(x);
            popup.setY(y);
        }
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Touches outside the roster and popup are left to the views below.
            if (!hitScreen(event.getRawX(), event.getRawY())) return false;
            // Marks a gesture on the HUD so roster rebuilds wait until it ends.
            rosterGate.begin();
        }
        boolean handled = super.dispatchTouchEvent(event);
        // An unhandled down gets no further events, so the gate is closed then as well as on up or
        // cancel; a posted update then applies any deferred work.
        if ((action == MotionEvent.ACTION_DOWN && !handled)
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            rosterGate.end();
            if (rosterGate.ready()) post(this::update);
        }
        return handled;
    }

    @Override protected void onDetachedFromWindow() {
        // A gesture cut off by detaching would otherwise leave the gate held.
        rosterGate.reset();
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        layoutChildren();
    }

    /**
     * Takes raw screen coordinates; a detached or hidden roster or popup never counts as a hit.
     */
    boolean hitScreen(float x, float y) {
        return hit(roster, x, y) || hit(popup, x, y);
    }

    private boolean hit(View view, float x, float y) {
        if (view == null || view.getParent() == null || !isShown()) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // getWidth and getHeight are unscaled, so they are multiplied by scale to match the scaled
        // box drawn from its top-left.
        return x >= location[0] && x < location[0] + view.getWidth() * scale
                && y >= location[1] && y < location[1] + view.getHeight() * scale;
    }

    boolean back() {
        if (popup != null) {
            // Back on an invitation declines it exactly like NO; on a member popup it only closes.
            if (invitePopupRevision != 0) action(state.inviteRequest ? 8 : 1, state.inviter, 0);
            closePopup();
            return true;
        }
        // With no popup, an open menu is folded; false lets the caller handle back itself.
        if (menuOpen) {
            menu();
            return true;
        }
        return false;
    }

    /**
     * Returns a serialized state newer than the given revision, or null when there is none to
     * apply.
     */
    private static native byte[] nativeSnapshot(int revision);

    /**
     * The boolean result is ignored by action().
     */
    private static native boolean nativeAction(int epoch, int op, int vid, int value);
}
