/*
 * Draws the in-game community window (friend, guild and config tabs), one-peer whisper windows, a
 * dock of pending conversations and modal popups, all built from asset bitmaps and button skins
 * loaded up front. update() is polled: it reads gameplay values from the host and voice state from
 * PcVoiceChat, pulls a binary snapshot from native code, parses it into PcCommunityState and
 * refreshes whatever is on screen. User actions go out through nativeAction tagged with the
 * current epoch, and a snapshot carrying a new epoch wipes all per-session conversation state.
 * Every rebuild discards the view tree and recreates it, so fields such as panel, popup,
 * messageInput and conversationScroll only point into the current tree and are nulled whenever it
 * is torn down. A PcTouchRefreshGate holds rebuilds back while a finger is down and replays them
 * through the flush runnable when the gesture ends.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IllegalFormatException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class PcCommunityView extends FrameLayout {
    /**
     * Sends one community action to native code together with the epoch of the last parsed
     * snapshot. Every caller treats a false return as refusal and shows the
     * COMMUNITY_CANT_ACTION_TIMER notice or keeps its dialog open.
     */
    private static native boolean nativeAction(int epoch, int action, int target, byte[] text);
    /**
     * Returns the encoded community snapshot for the given epoch and revision; update() skips all
     * parsing when this returns null.
     */
    private static native byte[] nativeSnapshot(int epoch, int revision);

    /**
     * Localization keys for the three bottom tabs, indexed by mainTab, where 0 is friends, 1 is
     * guild and 2 is the config page built by buildConfig.
     */
    private static final String[] TABS = {
            "COMMUNITY_MAIN_TAB_FRIEND", "COMMUNITY_MAIN_TAB_GUILD", "COMMUNITY_MAIN_TAB_CONFIG"
    };
    /**
     * Gives package callers the same native snapshot without touching this view's own revision,
     * epoch or state.
     */
    static byte[] notificationSnapshot(int epoch, int revision) {
        return nativeSnapshot(epoch, revision);
    }

    /**
     * The index of each entry is the bit position in state.blockMode that its checkbox flips, so
     * "whisper" at index 3 maps to 0x8; the names also pick the privacy_ icons loaded in the
     * constructor.
     */
    private static final String[] CONFIG_BLOCKS = {
            "trade", "party", "guild", "whisper", "friend", "request", "voice"
    };
    /**
     * Values sent with the "/pkmode" command; PVP_NAMES at the same index supplies the
     * OPTION_PVPMODE_ label suffix. No button sends 3, and the config refresh shows a pkMode of 3
     * as 0.
     */
    private static final int[] PVP_MODES = {0, 1, 2, 4};
    private static final String[] PVP_NAMES = {"PEACE", "REVENGE", "FREE", "GUILD"};

    private final Typeface font;
    /**
     * board backs the community window and titled popups, thin backs whisper windows and the
     * location popup; both produce a background drawable for a requested size.
     */
    private final PcThinBoard board;
    private final PcThinBoard thin;
    private final PcVoiceChat voice;
    private final Host host;
    /**
     * Bitmaps keyed by asset name or by a prefix such as privacy_, border_, title_ or profile_;
     * all of them are recycled in release().
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, PcButtonSkin> skins = new HashMap<>();
    private final PcListScrollArt whisperScrollArt;
    private final PcButtonSkin buttonSkin;
    private final PcButtonSkin closeSkin;
    /**
     * While a touch is in progress gate.request() returns false, so rebuild() and updateLetters()
     * skip their work; dispatchTouchEvent posts flush when the gesture ends.
     */
    private final PcTouchRefreshGate gate = new PcTouchRefreshGate();
    /**
     * Replays the work skipped during a touch: a full rebuild when something is open, then a dock
     * refresh.
     */
    private final Runnable flush = () -> { if (gate.ready()) { if (isOpen()) rebuild(); updateLetters(); } };

    /**
     * revision and epoch are echoed back to nativeSnapshot; revision stays -1 until the first
     * snapshot parses. locale starts at -1 so the first update records the current PcGameLocale
     * revision.
     */
    private int revision = -1;
    private int locale = -1;
    /**
     * The last parsed snapshot; it stays null until one parses, and rebuild() only builds page
     * content when it is non-null.
     */
    private PcCommunityState state;
    private FrameLayout panel;
    private FrameLayout popup;
    private FrameLayout voiceChoices;
    private ScrollView comboDropdown;
    private ScrollView letterDock;
    /**
     * open with an empty peer means the community window is shown; a non-empty peer means a
     * whisper window for that name. isOpen() also counts a popup.
     */
    private boolean open;
    private int mainTab;
    /**
     * Sub-tab of the friend page, holding the group number passed to state.group: 0 members, 3
     * blocked, 5 requests.
     */
    private int group;
    /**
     * Name of the highlighted list row; empty means none, and every tab switch clears it.
     */
    private String selected = "";
    private String peer = "";

    /**
     * Callbacks into the surrounding screen. gameplay() may return null; when present, index 0 is
     * the value whose change resets pkMode, index 1 is the current pk mode, and index 2 must be at
     * least 15 before a pk mode button sends its command.
     */
    interface Host {
        void changed();
        void notice(String message);
        default void command(String command) {
        }
        void inspect(PcItemDetail detail, float x, float y);
        default String format(String text) {
            return text;
        }
        default int[] gameplay() {
            return null;
        }
        default void visibility(String key, boolean enabled) {
        }
    }

    /**
     * One conversation line: text already carries the speaker prefix, type selects formatting (5
     * is drawn bold), and country is passed on to chatDecoration.
     */
    private static final class WhisperLine {
        final String text;
        final int type;
        final String country;

        WhisperLine(String text, int type, String country) {
            this.text = text;
            this.type = type;
            this.country = country;
        }
    }

    /**
     * guildOpen may stay null, in which case the guild info button does nothing; the remove hooks
     * default to refusing and ignoring until setGuildRemove supplies real ones.
     */
    private Runnable guildOpen;
    private Predicate<String> guildCanRemove = name -> false;
    private Consumer<String> guildRemove = name -> { };

    void setGuildOpen(Runnable guildOpen) {
        this.guildOpen = guildOpen;
    }

    void setGuildRemove(Predicate<String> canRemove, Consumer<String> remove) {
        guildCanRemove = canRemove;
        guildRemove = remove;
    }

    /**
     * On an already built config page only the per-control refresh closures run, so the scroll
     * position and the views survive; every other page is rebuilt from scratch.
     */
    private void refreshCurrentPage() {
        if (mainTab == 2 && peer.isEmpty() && configScroll != null) {
            for (Runnable refresh : configRefresh) refresh.run();
        } else {
            rebuild();
        }
    }

    /**
     * Falls back to the key itself when no translation exists, so callers can compare the result
     * with the key to detect a missing entry, as update() does for voice notices.
     */
    static String t(String key) {
        String localized = PcGameLocale.current().text(key);
        return localized.isEmpty() ? key : localized;
    }

    /**
     * Whisper history per peer in first-seen order, capped at 100 lines each by append().
     */
    private final Map<String, ArrayList<WhisperLine>> conversations = new LinkedHashMap<>();
    /**
     * letters are the peers shown in the dock, unread is the subset whose mail icon blinks, and
     * gmPeers are peers that sent a type 5 message, drawn with the GM mail skin and an orange
     * label.
     */
    private final LinkedHashSet<String> letters = new LinkedHashSet<>();
    private final LinkedHashSet<String> unread = new LinkedHashSet<>();
    private final LinkedHashSet<String> gmPeers = new LinkedHashSet<>();
    private final List<View> unreadLetters = new ArrayList<>();
    /**
     * Concatenation of the three sets at the last dock build; updateLetters skips rebuilding while
     * it is unchanged and the dock exists.
     */
    private String dockSignature = "";
    /**
     * Unsent input per peer, stored whenever a whisper window is torn down or switched and
     * restored when that peer's window is built again.
     */
    private final Map<String, String> drafts = new HashMap<>();
    /**
     * Revisions of messages already appended, so a message repeated in later snapshots is added
     * only once; update() trims it past 256 entries.
     */
    private final Set<Integer> received = new HashSet<>();
    private int epoch;
    /**
     * Panel position in parent pixels with the keyboard offset removed; -1 means centre the panel
     * on the next position().
     */
    private float savedX = -1f;
    private float savedY = -1f;
    /**
     * Last whisper window size, shared by all peers; the resize handle keeps it at least 300 by
     * 170.
     */
    private int whisperWidth = 300;
    private int whisperHeight = 200;
    /**
     * Unscaled size of the current panel; bounds checks multiply it by the panel's scale.
     */
    private int panelW;
    private int panelH;
    private int popupW = 270;
    private int popupH = 175;
    private TextView conversationText;
    private ScrollView conversationScroll;
    private ScrollView memberScroll;
    private View requestTwinkle;
    private EditText messageInput;
    /**
     * True after a config change was accepted but before a snapshot reports it, so a stale
     * state.config cannot overwrite configDraft meanwhile.
     */
    private boolean configDirty;
    private int configDraft;
    private final ArrayList<Runnable> configRefresh = new ArrayList<>();
    private ScrollView configScroll;
    /**
     * Scroll offset of the config page, restored after every rebuild.
     */
    private int configOffset;
    /**
     * -1 means unknown, so the first observed mode is stored without a notice.
     */
    private int pkMode = -1;
    private int pkOwner;
    /**
     * noticeRevision of the last voice notice already handled, so each notice is shown once.
     */
    private int lastVoiceNotice;

    /**
     * Loads every bitmap and skin eagerly and throws IOException when a descriptor, atlas or skin
     * is missing, so a view that exists is fully skinned; it starts hidden.
     */
    PcCommunityView(Context context, Typeface font, PcThinBoard board, PcThinBoard thin,
                    PcVoiceChat voice, Host host) throws IOException {
        super(context);
        this.font = font;
        this.board = board;
        this.thin = thin;
        this.voice = voice;
        this.host = host;
        whisperScrollArt = new PcListScrollArt(context.getAssets());
        buttonSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/system/",
                "large_button_01.sub", "large_button_02.sub", "large_button_03.sub");
        closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        String[] graphics = {
                "community_info_bar_player", "community_info_bar_default",
                "community_info_bar_mouse_over", "community_friend_member",
                "community_friend_block", "community_friend_request",
                "community_lower_tab_friend", "community_request_button_twinkle",
                "community_state_green", "community_state_red",
                "community_state_deep_red", "community_state_blue",
                "community_state_yellow", "community_icon_wishlist_default",
                "community_icon_x_default", "community_icon_request_accept_default",
                "community_icon_friend_invite_default", "community_icon_block_default",
                "community_info_bar_family_default", "community_lower_tab_guild",
                "community_lower_tab_config", "community_guild_member",
                "community_icon_level", "community_icon_position_default",
                "community_config_main_title", "community_config_sub_title",
                "check_box", "uncheck_box", "Parameter_Slot_05",
                "sliderbar", "sliderbar_cursor",
                "community_drop_list_top", "community_drop_list_middle",
                "community_drop_list_bottom", "community_drop_mouse_over"
        };
        // Each .sub descriptor names an atlas and a source rectangle, and that rectangle is copied
        // out into its own bitmap.
        for (String name : graphics) {
            PcUiSubImage sub = PcUiSubImage.load(context.getAssets(), "pc/ui/community/" + name + ".sub");
            if (sub == null) throw new IOException("PC community descriptor missing: " + name);
            Bitmap atlas = PcUiTextures.loadAtlas(context.getAssets(), "pc/ui/community/", sub.atlasName);
            if (atlas == null) throw new IOException("PC community atlas missing: " + name + " -> " + sub.atlasName);
            Bitmap image = Bitmap.createBitmap(atlas, sub.source.left, sub.source.top,
                    sub.source.width(), sub.source.height());
            images.put(name, image);
            // createBitmap can hand back the atlas itself when the rectangle covers all of it, so
            // the atlas is recycled only when a separate copy was made.
            if (image != atlas) {
                atlas.recycle();
            }
        }
        String[] icons = {
                "community_drop_button", "community_icon_my_message",
                "community_icon_wishlist", "community_icon_party_invite",
                "community_icon_friend_invite", "community_icon_block",
                "community_icon_whisper", "community_icon_delete",
                "community_icon_request_accept"
        };
        // Each icon gets default, mouse-over and click states; icon() strips a "_default" suffix
        // to reach these keys.
        for (String icon : icons) {
            skins.put(icon, PcButtonSkin.load(context.getAssets(), "pc/ui/community/",
                    icon + "_default.sub", icon + "_mouse_over.sub", icon + "_click.sub"));
        }
        // The family and position icons reuse the default image for the pressed state, and the x
        // icon reuses its mouse-over image.
        skins.put("community_icon_family", PcButtonSkin.load(context.getAssets(), "pc/ui/community/",
                "community_icon_family_default.sub", "community_icon_family_mouse_over.sub",
                "community_icon_family_default.sub"));
        skins.put("community_button", PcButtonSkin.load(context.getAssets(), "pc/ui/community/",
                "community_button_default.sub", "community_button_mouse_over.sub",
                "community_button_click.sub"));
        skins.put("community_icon_position", PcButtonSkin.load(context.getAssets(), "pc/ui/community/",
                "community_icon_position_default.sub", "community_icon_position_mouse_over.sub",
                "community_icon_position_default.sub"));
        skins.put("community_icon_x", PcButtonSkin.load(context.getAssets(), "pc/ui/community/",
                "community_icon_x_default.sub", "community_icon_x_mouse_over.sub",
                "community_icon_x_mouse_over.sub"));
        for (String button : new String[]{"small_button", "middle_button", "small_thin_button",
                "xlarge_thin_button", "minimize_button", "messenger_add_friend", "messenger_block"}) {
            skins.put(button, PcButtonSkin.load(context.getAssets(), "pc/ui/community/",
                    button + "_01.sub", button + "_02.sub", button + "_03.sub"));
        }
        // Dock mail buttons in normal and GM variants, using the second image for both hover and
        // pressed.
        for (String mail : new String[]{"normal", "gm"}) {
            skins.put("mail_" + mail, PcButtonSkin.loadImages(context.getAssets(), "pc/ui/community/",
                    "btn_" + mail + "_mail_01.tga", "btn_" + mail + "_mail_02.tga",
                    "btn_" + mail + "_mail_02.tga"));
        }
        images.put("gm_mark", PcUiTextures.load(context.getAssets(), "pc/ui/community/gm.tga"));
        chatDecoration = new PcChatDecoration(context);
        for (String flag : new String[]{"country", "radio", "device"}) {
            images.put("profile_" + flag, PcUiTextures.load(context.getAssets(),
                    "pc/ui/community/community_profile_" + flag + ".tga"));
        }
        for (String voiceIcon : new String[]{"community_icon_voice_call", "community_voice_mic_muted",
                "community_voice_mic_on", "community_voice_speaker", "community_voice_speaker_muted",
                "community_voice_speaker_global_muted"}) {
            skins.put(voiceIcon, PcButtonSkin.loadImages(context.getAssets(), "pc/ui/community/",
                    voiceIcon + "_default.tga", voiceIcon + "_over.tga", voiceIcon + "_down.tga"));
        }
        skins.put("community_voice_speaker_speaking", PcButtonSkin.loadImages(context.getAssets(),
                "pc/ui/community/", "community_voice_speaker_speaking.tga",
                "community_voice_speaker_over.tga", "community_voice_speaker_down.tga"));
        skins.put("voice_settings", PcButtonSkin.loadImages(context.getAssets(), "pc/ui/community/",
                "btn_option01_default.tga", "btn_option01_over.tga", "btn_option01_down.tga"));
        for (String privacy : new String[]{"trade", "party", "guild", "whisper", "friend", "request", "voice"}) {
            images.put("privacy_" + privacy, PcUiTextures.load(context.getAssets(), "pc/ui/community/community_privacy_" + privacy + ".tga"));
        }
        for (String border : new String[]{"left_top", "right_top", "left_bottom", "right_bottom", "left", "right", "top", "bottom", "center"}) {
            images.put("border_" + border, PcUiTextures.load(context.getAssets(), "pc/ui/community/border_a_" + border + ".tga"));
        }
        // Every skin must load; the plain textures added with PcUiTextures.load are not checked
        // here, and image() skips a missing bitmap.
        for (Map.Entry<String, PcButtonSkin> entry : skins.entrySet()) {
            if (entry.getValue() == null) throw new IOException("Missing PC skin: " + entry.getKey());
        }
        for (String title : new String[]{"left", "center", "right"}) {
            images.put("title_" + title, PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_" + title + ".tga"));
        }
        // The large button skin, close skin and board are used by every window, so any of them
        // missing aborts construction.
        if (buttonSkin == null || closeSkin == null || this.board == null)
            throw new IOException("PC community frame missing");
        setVisibility(GONE);
    }

    /**
     * True while the community window, a whisper window or any popup is shown; isCommunityOpen
     * excludes whisper windows.
     */
    boolean isOpen() {
        return open || !peer.isEmpty() || popup != null;
    }

    boolean isCommunityOpen() {
        return peer.isEmpty() && (open || popup != null);
    }

    /**
     * True while an EditText in this tree holds focus; back() and dismissKeyboardOutside use it to
     * close the keyboard before anything else.
     */
    boolean editing() {
        return findFocus() instanceof EditText;
    }

    /**
     * Polled entry point. It handles the pk mode notice, voice notices, the community snapshot, a
     * locale change, request and unread blinking and voice invites, in that order.
     */
    void update() {
        int[] gameplay = host.gameplay();
        if (gameplay != null && gameplay.length >= 2) {
            int mode = gameplay[1];
            // A new value in gameplay[0] resets pkMode to -1 so the next mode is adopted silently
            // rather than announced.
            if (pkOwner != gameplay[0]) {
                pkOwner = gameplay[0];
                pkMode = -1;
            }
            if (pkMode != mode) {
                // Announces only a change from a known mode while gameplay[0] is non-zero. keys
                // has five entries, so a change from 0 to 2 shows PVP_MODE_KILL and mode 3 shows
                // PVP_MODE_PROTECT; a mode outside 0..4 is stored without a notice.
                if (pkMode >= 0 && pkOwner != 0) {
                    String[] keys = {
                            "PVP_MODE_NORMAL", "PVP_MODE_REVENGE", "PVP_MODE_KILL",
                            "PVP_MODE_PROTECT", "PVP_MODE_GUILD"
                    };
                    if (mode >= 0 && mode < keys.length) notice(t(keys[mode]));
                }
                pkMode = mode;
                // The config page shows the pk mode buttons, so it refreshes when the mode
                // changes.
                if (isOpen() && peer.isEmpty() && mainTab == 2) refreshCurrentPage();
            }
        }
        boolean voiceChanged = voice.update();
        PcVoiceChat.State voiceState = voice.state();
        // A connected voice session ends the optimistic pending channel label shown by
        // buildVoiceBar.
        if (voiceState.connected()) voicePendingMode = -1;
        if (lastVoiceNotice != voiceState.noticeRevision) {
            lastVoiceNotice = voiceState.noticeRevision;
            if (!voiceState.notice.isEmpty()) {
                // The notice code becomes the key VOICE_CHAT_<notice>; when t() returns the key
                // unchanged no translation exists and nothing is shown.
                String key = "VOICE_CHAT_" + voiceState.notice;
                String noticeText = voiceState.notice.equals("CHAT_PENALTY_MUTED")
                        ? PcVoiceChat.nativeChatPenaltyMessage(PcGameLocale.language())
                        : t(key);
                if (!noticeText.equals(key)) {
                    if (!voiceState.noticeArg.isEmpty()) {
                        try {
                            // noticeArg fills the translated format string under Locale.ROOT; a
                            // string that does not fit the argument is shown as is.
                            noticeText = String.format(Locale.ROOT, noticeText, voiceState.noticeArg);
                        } catch (IllegalFormatException ignored) {
                            // A malformed format string leaves the notice unformatted.
                        }
                    }
                    notice(noticeText);
                }
            }
        }
        // Redraws the input level meter on each poll so it follows voice.state().meter.
        if (voiceMeter != null) voiceMeter.invalidate();
        byte[] snapshot = nativeSnapshot(epoch, revision);
        if (snapshot != null) {
            try {
                PcCommunityState next = PcCommunityState.parse(snapshot);
                // A new epoch means a new session: windows close and histories, drafts, the dedup
                // set, the dock, the selection and the tab are dropped. close() runs first because
                // it saves a draft and docks the open peer, which the clears then discard.
                if (epoch != next.epoch) {
                    close();
                    conversations.clear();
                    drafts.clear();
                    received.clear();
                    letters.clear();
                    unread.clear();
                    gmPeers.clear();
                    updateLetters();
                    selected = "";
                    mainTab = 0;
                    configDirty = false;
                }
                // Group 5 holds friend requests. A request missing from the previous state, or any
                // request when there is no previous state of this epoch, raises one notice; the
                // title prefix is added only when the translated message does not already start
                // with it.
                for (PcCommunityState.Member request : next.group(5)) {
                    if (state == null || state.epoch != next.epoch
                            || state.find(request.name, 5) == null) {
                        String message = String.format(Locale.ROOT,
                                t("COMMUNITY_REQUEST_FRIEND"), request.name);
                        String prefix = "[" + t("COMMUNITY_MAIN_TITLE") + "] ";
                        notice(message.startsWith(prefix) ? message : prefix + message);
                    }
                }
                // The snapshot is adopted only after parsing succeeds; on a RuntimeException the
                // old state and revision remain, so the next poll asks with the old revision
                // again.
                state = next;
                epoch = state.epoch;
                revision = state.revision;
                // A pending config change settles once the snapshot reports exactly the sent
                // draft; until then the local draft wins over state.config.
                if (configDirty && configDraft == state.config) configDirty = false;
                if (!configDirty) configDraft = state.config;
                // Outside the game everything closes and the dock empties; returning here also
                // skips the locale check, the blinking and invite handling for this poll.
                if (!state.game) {
                    close();
                    letters.clear();
                    unread.clear();
                    updateLetters();
                    return;
                }
                // When the draft lacks bit 0x4000000, the bit is set and sent with action 9, and
                // configDirty records whether native code accepted it.
                if ((configDraft & 0x4000000) == 0) {
                    configDraft |= 0x4000000;
                    configDirty = action(9, configDraft, "");
                }
                // Each message is appended once per revision. Types 1 to 3 are replaced by
                // localized failure lines, types 0 and 5 get a "peer : " prefix, and other types
                // show their text unchanged; for example a type 2 message becomes
                // CANNOT_WHISPER_DEST_REFUSE filled with the peer's name.
                for (PcCommunityState.Message incoming : next.messages) {
                    if (received.add(incoming.revision)) {
                        String text = incoming.formatted ? host.format(incoming.text) : incoming.text;
                        if (incoming.type == 1) text = String.format(Locale.ROOT,
                                t("CANNOT_WHISPER_NOT_LOGON"), incoming.peer);
                        else if (incoming.type == 2) text = String.format(Locale.ROOT,
                                t("CANNOT_WHISPER_DEST_REFUSE"), incoming.peer);
                        else if (incoming.type == 3) text = t("CANNOT_WHISPER_SELF_REFUSE");
                        if (incoming.type == 5) gmPeers.add(incoming.peer);
                        append(incoming.peer, (incoming.type == 0 || incoming.type == 5
                                ? incoming.peer + " : " : "") + text, incoming.type, incoming.country);
                        // A message for a peer whose window is not open goes to the dock and is
                        // marked unread.
                        if (!incoming.peer.equals(peer)) {
                            letters.add(incoming.peer);
                            unread.add(incoming.peer);
                        }
                    }
                }
                updateLetters();
                // Past 256 entries the set is reset to the revisions in this snapshot, which still
                // blocks those from being added again while older ones are forgotten.
                if (received.size() > 256) {
                    received.clear();
                    for (PcCommunityState.Message message : next.messages) received.add(message.revision);
                }
                if (isOpen()) {
                    // An open whisper window only refreshes its text, keeping the input and
                    // scroll; any other page goes through refreshCurrentPage.
                    if (!peer.isEmpty() && conversationText != null) refreshConversation();
                    else refreshCurrentPage();
                }
            } catch (RuntimeException exception) {
                Log.e("Korhan2Mobile", "Invalid community snapshot", exception);
            }
        }
        // A locale change rebuilds the open page so every label is translated again.
        if (locale != PcGameLocale.revision()) {
            locale = PcGameLocale.revision();
            if (isOpen()) rebuild();
        }
        if (voiceChanged && isOpen() && peer.isEmpty()) refreshCurrentPage();
        if (requestTwinkle != null) {
            // uptimeMillis / 500 % 2 flips every half second: 1250 ms gives 2, even, visible; 1700
            // ms gives 3, odd, hidden.
            requestTwinkle.setVisibility(SystemClock.uptimeMillis() / 500 % 2 == 0
                    ? VISIBLE : INVISIBLE);
        }
        for (View unreadLetter : unreadLetters) {
            unreadLetter.setAlpha(SystemClock.uptimeMillis() / 500 % 2 == 0 ? 1f : 0.45f);
        }
        // An empty invite clears displayedInvite and closes a showing invite popup. A new invite
        // opens only when no other popup is up and the game is running; displayedInvite stops the
        // same invite from reopening after it is dismissed.
        if (voiceState.invite.isEmpty()) {
            displayedInvite = "";
            if (!popupInvite.isEmpty()) dismissPopup();
        } else if (popup == null && !voiceState.invite.equals(displayedInvite)
                && state != null && state.game) {
            displayedInvite = voiceState.invite;
            showVoiceInvite(voiceState.invite);
        }
    }

    /**
     * Minimizes an open whisper window to the dock or closes the community window; opening clears
     * the saved position so the panel starts centred.
     */
    void toggle() {
        if (isOpen()) {
            if (!peer.isEmpty()) minimizeWhisper();
            else close();
            return;
        }
        open = true;
        peer = "";
        savedX = -1f;
        savedY = -1f;
        rebuild();
    }

    /**
     * Ignores empty names and the player's own name. The previous peer's draft is saved and the
     * peer goes to the dock, while the new peer is marked read and leaves the dock.
     */
    void whisper(String name) {
        if (state == null || !state.game || name == null || name.isEmpty()
                || name.equals(state.self)) return;
        saveDraft();
        hideKeyboard();
        if (!peer.isEmpty() && !peer.equals(name)) letters.add(peer);
        // Nulling the input before peer changes keeps rebuild's saveDraft from storing the old
        // window's text under the new peer.
        messageInput = null;
        conversationText = null;
        peer = name;
        unread.remove(peer);
        letters.remove(peer);
        open = true;
        rebuild();
        updateLetters();
    }

    /**
     * Group 0 holds friends and group 3 blocked players in the snapshot.
     */
    boolean friend(String name) {
        return state != null && state.find(name, 0) != null;
    }

    /**
     * A sender who is already blocked counts as success without sending; otherwise action 4 is
     * sent by name.
     */
    boolean blockMailSender(String name) {
        return blocked(name) || action(4, 0, name);
    }

    /**
     * Friend names for mail, skipping empty entries and the player's own name; the list is empty
     * before the first snapshot.
     */
    List<String> mailFriends() {
        List<String> names = new ArrayList<>();
        if (state != null) for (PcCommunityState.Member member : state.group(0)) {
            if (!member.name.isEmpty() && !member.name.equals(state.self)) names.add(member.name);
        }
        return names;
    }

    boolean blocked(String name) {
        return state != null && state.find(name, 3) != null;
    }

    /**
     * Voice is available only in game and when bit 0x800 of state.features is set, the same bit
     * that shows the voice bar and call buttons.
     */
    boolean voiceEnabled() {
        return state != null && state.game
                && (state.features & 0x800) != 0;
    }

    void requestVoiceCall(String name) {
        if (voiceEnabled()) callVoice(name);
    }

    boolean addFriend(int pid) {
        return action(0, pid, "");
    }

    /**
     * Switches block state: an already blocked name sends action 5 by name, the same action as the
     * block list's delete button, otherwise action 3 goes out by pid.
     */
    boolean block(int pid, String name) {
        return blocked(name) ? action(5, 0, name)
                : action(3, pid, "");
    }

    /**
     * The byte limit for the encoded text depends on the action: 280 for 20, 50 for 7 (the status
     * message) and 24 otherwise. A null encoding and a native refusal give the same notice and a
     * false result, which confirm and input dialogs use to stay open.
     */
    private boolean action(int action, int target, String text) {
        byte[] encoded = PcCommunityState.encode(text, action == 20 ? 280 : action == 7 ? 50 : 24);
        if (encoded == null || !nativeAction(epoch, action, target, encoded)) {
            notice(t("COMMUNITY_CANT_ACTION_TIMER"));
            return false;
        }
        return true;
    }

    /**
     * Lines added without a country are tagged with the player's own country.
     */
    private void append(String peer, String text, int type) {
        append(peer, text, type, state == null ? "" : state.selfCountry);
    }

    private void append(String peer, String text, int type, String country) {
        ArrayList<WhisperLine> lines = conversations.computeIfAbsent(peer, ignored -> new ArrayList<>());
        // Keeps at most 100 lines, so the 101st line evicts the oldest.
        if (lines.size() >= 100) lines.remove(0);
        lines.add(new WhisperLine(text, type, country));
    }

    /**
     * Records an outgoing whisper reported by a caller, prefixed with the player's name; the peer
     * goes to the dock unless its window is open.
     */
    void sentWhisper(String peer, String text) {
        append(peer, (state == null ? "" : state.self) + " : " + text, 0);
        if (!peer.equals(this.peer)) letters.add(peer);
        refreshConversation();
        updateLetters();
    }

    /**
     * Rebuilds the dock only when the letter, unread or GM sets changed, and never during a touch;
     * the old scroll offset is reapplied after layout.
     */
    private void updateLetters() {
        if (!gate.request()) return;
        String signature = letters.toString() + unread.toString() + gmPeers.toString();
        if (letterDock != null && signature.equals(dockSignature)) return;
        dockSignature = signature;
        int scrollY = letterDock == null ? 0 : letterDock.getScrollY();
        if (letterDock != null) removeView(letterDock);
        letterDock = null;
        unreadLetters.clear();
        // With no letters, or outside the game, the dock stays removed and the whole view hides
        // unless a window is open.
        if (letters.isEmpty() || state == null || !state.game) {
            setVisibility(isOpen() || letterDock != null ? VISIBLE : GONE);
            return;
        }
        letterDock = new ScrollView(getContext());
        letterDock.setFillViewport(false);
        letterDock.setBackgroundColor(0x55000000);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        letterDock.addView(column);
        for (String sender : letters) {
            FrameLayout row = new FrameLayout(getContext());
            column.addView(row, new LinearLayout.LayoutParams(136, 36));
            // GM senders get the GM mail skin and an orange label.
            PcButtonSkin mail = skins.get(gmPeers.contains(sender) ? "mail_gm" : "mail_normal");
            Button button = button(row, "", 1, 2, mail.width(), mail.height(),
                    () -> whisper(sender));
            mail.apply(getResources(), button);
            button.setContentDescription(sender);
            TextView label = label(row, sender, 39, 2, 95, 32,
                    gmPeers.contains(sender) ? 0xffffa200 : 0xffffffff);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setOnClickListener(view -> whisper(sender));
            if (unread.contains(sender)) unreadLetters.add(button);
        }
        // Index 0 keeps the dock under the panel and popups. It is 136 wide and shows at most
        // three 36 px rows, so five letters give a 108 px high dock that scrolls.
        addView(letterDock, 0, at(136, Math.min(3, letters.size()) * 36, 0, 0));
        ScrollView dock = letterDock;
        dock.post(() -> dock.scrollTo(0, scrollY));
        positionLetters();
        setVisibility(VISIBLE);
    }

    private void positionLetters() {
        if (letterDock == null) return;
        // Scale is min(2.2, min(width / 650, height / 480)) times 1.1, so a 1300 by 960 view gives
        // min(2.2, 2) times 1.1, which is 2.2; the dock sits 8 scaled pixels from the left edge
        // and 36 percent down.
        float scale = Math.min(2.2f, Math.min(getWidth() / 650f, getHeight() / 480f)) * 1.1f;
        letterDock.setPivotX(0f);
        letterDock.setPivotY(0f);
        letterDock.setScaleX(scale);
        letterDock.setScaleY(scale);
        letterDock.setX(8f * scale);
        letterDock.setY(getHeight() * 0.36f);
    }

    /**
     * Keeps the conversation and moves the peer to the dock; closeWindow erases it instead.
     */
    private void minimizeWhisper() {
        if (!peer.isEmpty()) letters.add(peer);
        close();
    }

    /**
     * The peer is captured before close() clears it; close() docks that peer, and the removals
     * below undo that together with the history and draft.
     */
    private void closeWindow() {
        String closing = peer;
        close();
        if (!closing.isEmpty()) {
            conversations.remove(closing);
            drafts.remove(closing);
            letters.remove(closing);
            unread.remove(closing);
        }
        updateLetters();
    }

    private void saveDraft() {
        if (messageInput != null && !peer.isEmpty()) {
            drafts.put(peer, messageInput.getText().toString());
        }
    }

    /**
     * Stops push-to-talk, saves the draft, docks the open peer and drops every reference into the
     * view tree before removing all children, the dock included. A pending flush is cancelled and
     * the gate reset, then updateLetters recreates the dock from letters.
     */
    void close() {
        if (voice != null) voice.talk(2, false);
        saveDraft();
        if (!peer.isEmpty()) letters.add(peer);
        hideKeyboard();
        open = false;
        peer = "";
        messageInput = null;
        conversationText = null;
        conversationScroll = null;
        memberScroll = null;
        voiceChoices = null;
        voiceMeter = null;
        voiceSettings = null;
        comboDropdown = null;
        popupInvite = "";
        removeCallbacks(flush);
        gate.reset();
        removeAllViews();
        letterDock = null;
        popup = null;
        panel = null;
        popupShield = null;
        updateLetters();
        host.changed();
    }

    /**
     * Undoes the topmost layer: popup first, then the keyboard, then a whisper window is
     * minimized, and finally the community window closes. It returns false only when nothing is
     * open, leaving the key to the caller.
     */
    boolean back() {
        if (!isOpen()) return false;
        if (popup != null) {
            closePopup();
        } else if (editing()) {
            hideKeyboard();
            host.changed();
        } else if (!peer.isEmpty()) {
            minimizeWhisper();
        } else {
            close();
        }
        return true;
    }

    /**
     * A touch outside every window while typing hides the keyboard and is consumed; with a popup
     * showing the touch is not handled here.
     */
    boolean dismissKeyboardOutside(float rawX, float rawY) {
        if (popup != null || !editing() || hitScreen(rawX, rawY)) return false;
        hideKeyboard();
        host.changed();
        return true;
    }

    private void hideKeyboard() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getWindowToken(), 0);
        View focused = findFocus();
        if (focused != null) focused.clearFocus();
    }

    /**
     * All layout here uses absolute unscaled coordinates set through margins; the panel and popup
     * are scaled as a whole in position().
     */
    private static LayoutParams at(int width, int height, int x, int y) {
        LayoutParams params = new LayoutParams(width, height);
        params.leftMargin = x;
        params.topMargin = y;
        return params;
    }

    private TextView label(FrameLayout parent, String text, int x, int y, int width, int height, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTypeface(font);
        PcTextSizes.set(view, Typeface.NORMAL, 11f, Typeface.NORMAL);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        parent.addView(view, at(width, height, x, y));
        return view;
    }

    /**
     * Every button starts with the large button skin and removed press animation; callers replace
     * the background with another skin or a transparent colour.
     */
    private Button button(FrameLayout parent, String text, int x, int y, int width, int height,
                          Runnable action) {
        Button button = new Button(getContext());
        button.setStateListAnimator(null);
        button.setElevation(0f);
        button.setAllCaps(false);
        buttonSkin.apply(getResources(), button);
        button.setText(text);
        button.setTypeface(font);
        button.setTextColor(0xffeee6d5);
        PcTextSizes.set(button, Typeface.NORMAL, 10f, Typeface.NORMAL);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0);
        button.setMinHeight(0);
        parent.addView(button, at(width, height, x, y));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * A missing bitmap is skipped, and the view takes the bitmap's own size.
     */
    private void image(FrameLayout parent, String name, int x, int y) {
        Bitmap bitmap = images.get(name);
        if (bitmap == null) return;
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(bitmap);
        parent.addView(view, at(bitmap.getWidth(), bitmap.getHeight(), x, y));
    }

    private Button icon(FrameLayout parent, String name, String description, int x, int y,
                        Runnable action) {
        // Strips the eight-character "_default" so an image name also finds its skin, for example
        // "community_icon_position_default" becomes "community_icon_position"; an unknown name
        // throws.
        if (name.endsWith("_default")) name = name.substring(0, name.length() - 8);
        PcButtonSkin skin = skins.get(name);
        if (skin == null) throw new IllegalArgumentException("Unknown PC icon: " + name);
        Button button = button(parent, "", x, y, skin.width(), skin.height(), action);
        skin.apply(getResources(), button);
        button.setContentDescription(description);
        return button;
    }

    private Button skinned(FrameLayout parent, String name, String text, int x, int y,
                           Runnable action) {
        PcButtonSkin skin = skins.get(name);
        Button button = button(parent, text, x, y, skin.width(), skin.height(), action);
        skin.apply(getResources(), button);
        return button;
    }

    private void stretch(FrameLayout parent, String name, int x, int y, int width, int height) {
        ImageView view = new ImageView(getContext());
        view.setImageBitmap(images.get(name));
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        parent.addView(view, at(width, height, x, y));
    }

    /**
     * Repeats the bitmap in both directions to fill the given area.
     */
    private void tile(FrameLayout parent, String name, int x, int y, int width, int height) {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), images.get(name));
        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        View view = new View(getContext());
        view.setBackground(drawable);
        parent.addView(view, at(width, height, x, y));
    }

    /**
     * Nine-part border with 16 px corners: a 280 by 76 outline gets a 248 by 44 centre at (16,
     * 16), tiled edges between the corners, and corners added last so they draw on top.
     */
    private void outline(FrameLayout parent, int x, int y, int width, int height) {
        FrameLayout frame = new FrameLayout(getContext());
        parent.addView(frame, at(width, height, x, y));
        tile(frame, "border_center", 16, 16, width - 32, height - 32);
        tile(frame, "border_top", 16, 0, width - 32, 16);
        tile(frame, "border_bottom", 16, height - 16, width - 32, 16);
        tile(frame, "border_left", 0, 16, 16, height - 32);
        tile(frame, "border_right", width - 16, 16, 16, height - 32);
        image(frame, "border_left_top", 0, 0);
        image(frame, "border_right_top", width - 16, 0);
        image(frame, "border_left_bottom", 0, height - 16);
        image(frame, "border_right_bottom", width - 16, height - 16);
    }

    /**
     * Recreates the whole panel. It does nothing when nothing is open, while a popup or dropdown
     * is up (their dismissal rebuilds) or during a touch, where flush replays it later.
     */
    private void rebuild() {
        if (!open && peer.isEmpty()) return;
        if (popup != null) return;
        if (voiceChoices != null) return;
        if (!gate.request()) return;
        // The conversation counts as pinned when its scroll is unknown or within 20 px of the
        // bottom: text 500 high, scrolled 300, viewport 185 leaves 15, so it stays pinned and
        // buildWhisper's scroll to the end wins.
        int scroll = conversationText != null && conversationScroll != null
                ? conversationScroll.getScrollY() : -1;
        boolean conversationPinned = scroll < 0 || conversationText.getHeight()
                - scroll - conversationScroll.getHeight() < 20;
        // The draft has to be saved before messageInput is dropped below.
        saveDraft();
        messageInput = null;
        conversationText = null;
        conversationScroll = null;
        requestTwinkle = null;
        int memberScrollY = memberScroll == null ? 0 : memberScroll.getScrollY();
        memberScroll = null;
        configScroll = null;
        configRefresh.clear();
        // The old position is stored without the keyboard offset so position() can apply the
        // current offset again.
        if (panel != null) {
            savedX = panel.getX();
            savedY = panel.getY() - PcKeyboardWindows.offset(panel);
            removeView(panel);
        }
        panel = new FrameLayout(getContext());
        // The community window is always 302 by 424; a whisper window uses the remembered size.
        panelW = peer.isEmpty() ? 302 : whisperWidth;
        panelH = peer.isEmpty() ? 424 : whisperHeight;
        panel.setBackground((peer.isEmpty() ? board : thin).create(getResources(), panelW, panelH));
        panel.setClickable(true);
        addView(panel, at(panelW, panelH, 0, 0));
        // One drag listener serves the title, a top strip and, for whisper windows, the whole
        // panel; whisperSurfaceDrag lets dispatchTouchEvent send touches that miss any control to
        // it.
        View.OnTouchListener dragListener = windowDrag();
        whisperSurfaceDrag = peer.isEmpty() ? null : dragListener;
        whisperSurfaceDragging = false;
        if (!peer.isEmpty()) {
            View drag = new View(getContext());
            drag.setTag("whisper_drag");
            panel.addView(drag, at(panelW - 16, 35, 8, 0));
            drag.setOnTouchListener(dragListener);
            panel.setOnTouchListener(dragListener);
        }
        if (peer.isEmpty()) drawTitle(panel, panelW);
        else image(panel, "Parameter_Slot_05", 10, 10);
        TextView title = label(panel, peer.isEmpty() ? t("COMMUNITY_MAIN_TITLE") : peer,
                peer.isEmpty() ? 8 : 13, peer.isEmpty() ? 7 : 13,
                peer.isEmpty() ? panelW - 15 : 125, peer.isEmpty() ? 23 : 14,
                peer.isEmpty() ? 0xffffdf95 : 0xffffffff);
        title.setGravity(peer.isEmpty() ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        title.setOnTouchListener(dragListener);
        // Both window kinds close through closeWindow, which only erases history when a peer is
        // open; the community button uses PcTitleBar's position and 15 px size, the whisper one
        // the skin's size at the right edge.
        Button close = button(panel, "", peer.isEmpty() ? PcTitleBar.closeX(panelW) : panelW - 25,
                peer.isEmpty() ? 10 : 12, peer.isEmpty() ? 15 : closeSkin.width(),
                peer.isEmpty() ? 15 : closeSkin.height(),
                this::closeWindow);
        close.setTag("whisper_close");
        closeSkin.apply(getResources(), close);
        close.setContentDescription(t("UI_CLOSE"));
        if (state != null) {
            if (peer.isEmpty()) buildCommunity();
            else buildWhisper();
        }
        // Scroll is restored only when the reader had scrolled up; member and config lists always
        // get their offset back after layout.
        ScrollView conversation = conversationScroll;
        if (conversation != null && !conversationPinned) {
            conversation.post(() -> conversation.scrollTo(0, scroll));
        }
        ScrollView members = memberScroll;
        if (members != null) members.post(() -> members.scrollTo(0, memberScrollY));
        ScrollView config = configScroll;
        if (config != null) {
            int offset = configOffset;
            config.post(() -> config.scrollTo(0, offset));
        }
        setVisibility(VISIBLE);
        position();
        host.changed();
    }

    /**
     * Each window gets its own drag gesture. DOWN starts it at the panel's position and stops
     * parents from intercepting; moves are limited by the view size minus the scaled panel size;
     * UP or CANCEL saves the position. Without an active gesture, non-DOWN events are passed on.
     */
    private View.OnTouchListener windowDrag() {
        return new View.OnTouchListener() {
            private final PcWindowDragGesture gesture = new PcWindowDragGesture();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    gesture.begin(event.getRawX(), event.getRawY(), panel.getX(), panel.getY());
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                if (!gesture.active()) {
                    return false;
                }
                if (action == MotionEvent.ACTION_MOVE) {
                    if (gesture.move(event.getRawX(), event.getRawY(),
                            getWidth() - panelW * panel.getScaleX(),
                            getHeight() - panelH * panel.getScaleY())) {
                        panel.setX(gesture.x);
                        panel.setY(gesture.y);
                        clamp();
                    }
                }
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    gesture.end();
                    savedX = panel.getX();
                    savedY = panel.getY() - PcKeyboardWindows.offset(panel);
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        };
    }

    /**
     * The friend tab adds the family box, the voice bar when bit 0x800 is set, and three sub-tabs
     * at y 168; the guild tab moves the icon row up to y 75 and gives the member list more height.
     */
    private void buildCommunity() {
        if (mainTab == 2) {
            buildConfig();
        } else {
            if (mainTab == 0) {
                outline(panel, 11, 34, 280, 76);
                buildFamily();
                if ((state.features & 0x800) != 0) buildVoiceBar();
            }
            image(panel, "community_info_bar_player", 11, 35);
            image(panel, presenceImage(state.connection), 21, 47);
            // The drop button opens the presence dropdown and carries the current presence as its
            // description.
            icon(panel, "community_drop_button", presenceLabel(state.connection),
                    37, 44, this::choosePresence);
            label(panel, state.guild.isEmpty() ? t("COMMUNITY_NO_GUILD") : state.guild,
                    57, 43, 108, 17, 0xffeeeeee).setGravity(Gravity.CENTER);
            label(panel, state.self, 166, 43, 102, 17, 0xffeeeeee).setGravity(Gravity.CENTER);
            icon(panel, "community_icon_my_message", t("COMMUNITY_MOUSE_OVER_IN_STATUS_MESSAGE_BUTTON"),
                    270, 43, () -> input(t("COMMUNITY_MOUSE_OVER_IN_STATUS_MESSAGE_BUTTON"),
                    state.status, 50, text -> action(text.isEmpty() ? 8 : 7, 0, text)));
            int tabY = mainTab == 0 ? 168 : 75;
            image(panel, mainTab == 1 ? "community_guild_member"
                    : group == 3 ? "community_friend_block"
                    : group == 5 ? "community_friend_request"
                    : "community_friend_member", 10, tabY);
            if (mainTab == 0) {
                // Transparent hit areas over the tab image: tab 0 selects group 0, tab 1 group 3,
                // tab 2 group 5.
                for (int tab = 0; tab < 3; tab++) {
                    int selectedTab = tab;
                    Button tabButton = button(panel, "", 13 + tab * 45, tabY, 46, 30, () -> {
                        group = selectedTab == 0 ? 0
                                : selectedTab == 1 ? 3
                                : 5;
                        selected = "";
                        rebuild();
                    });
                    tabButton.setBackgroundColor(0);
                    tabButton.setContentDescription(t(tab == 0 ? "COMMUNITY_MESSENGER_SUB_TAB_FRIEND"
                            : tab == 1 ? "COMMUNITY_MESSENGER_SUB_TAB_BLOCK"
                            : "COMMUNITY_MESSENGER_SUB_TAB_REQUEST"));
                }
            }
            // The twinkle shows while requests wait and the request sub-tab is not shown; update()
            // blinks the stored view.
            if (mainTab == 0 && group != 5
                    && !state.group(5).isEmpty()) {
                image(panel, "community_request_button_twinkle", 104, tabY + 1);
                requestTwinkle = panel.getChildAt(panel.getChildCount() - 1);
            }
            icon(panel, "community_icon_friend_invite", t("MESSENGER_ADD_FRIEND"), 160,
                    tabY, () -> input(t("MESSENGER_ADD_FRIEND"), "", 23,
                    name -> action(1, 0, name.trim())));
            icon(panel, "community_icon_block", t("MESSENGER_BLOCK_FRIEND"), 190, tabY,
                    () -> input(t("MESSENGER_BLOCK_FRIEND"), "", 23,
                    name -> action(4, 0, name.trim())));
            icon(panel, "community_icon_whisper", t("COMMUNITY_MESSENGER_WHISPER"), 220,
                    tabY, this::openSelectedWhisper);
            // On the guild tab deletion goes straight to guildRemove with no confirmation. On the
            // friend tab a confirm dialog sends action 11 for requests, 5 for blocks or 2 for
            // friends. The button is enabled only with a selection and, on the guild tab, when
            // guildCanRemove accepts it.
            icon(panel, "community_icon_delete", t("COMMUNITY_DELETE"), 250, tabY, () -> {
                if (selected.isEmpty()) {
                    return;
                }
                String confirmed = selected;
                if (mainTab == 1) {
                    guildRemove.accept(confirmed);
                    return;
                }
                int deletionAction = group == 5 ? 11
                        : group == 3 ? 5 : 2;
                confirm(confirmed, t(group == 3
                        ? "COMMUNITY_MESSENGER_BLOCK_DELETE" : "MESSENGER_DO_YOU_DELETE"),
                        () -> action(deletionAction, 0, confirmed));
            }).setEnabled(!selected.isEmpty() && (mainTab == 0 || guildCanRemove.test(selected)));
            // The friend list spans y 195 to 394 and the guild list y 107 to 359.
            buildMembers(mainTab == 1 ? 1 : group,
                    mainTab == 1 ? 107 : 195, mainTab == 1 ? 252 : 199);
            if (mainTab == 1 && state.guild.isEmpty()) {
                label(panel, t("COMMUNITY_HAS_NO_GUILD"), 22, 145, 250, 40, 0xffdfc79f);
            }
            if (mainTab == 1 && !state.guild.isEmpty()) {
                skinned(panel, "community_button", t("COMMUNITY_GUILD_INFO"), 175, 367, () -> {
                    if (guildOpen != null) guildOpen.run();
                });
            }
        }
        image(panel, mainTab == 0 ? "community_lower_tab_friend"
                : mainTab == 1 ? "community_lower_tab_guild" : "community_lower_tab_config", 0, 396);
        // Switching to the config tab reloads the draft from the snapshot unless a change is still
        // pending.
        for (int tab = 0; tab < TABS.length; tab++) {
            int selectedTab = tab;
            Button lowerTab = button(panel, "", 10 + tab * 95, 400, 95, 24, () -> {
                mainTab = selectedTab;
                selected = "";
                if (selectedTab == 2 && !configDirty) configDraft = state.config;
                rebuild();
            });
            lowerTab.setBackgroundColor(0);
            lowerTab.setContentDescription(t(TABS[tab]));
        }
    }

    /**
     * Opens the selected row's whisper, or asks for a name when nothing is selected.
     */
    private void openSelectedWhisper() {
        if (!selected.isEmpty()) {
            whisper(selected);
        } else {
            input(t("WHISPER_NAME"), "", 24, name -> {
                whisper(name.trim());
                return true;
            });
        }
    }

    /**
     * Only the first member of group 4 is shown; offline members use presence 4.
     */
    private void buildFamily() {
        image(panel, "community_info_bar_family_default", 15, 72);
        List<PcCommunityState.Member> family = state.group(4);
        if (family.isEmpty()) return;
        PcCommunityState.Member member = family.get(0);
        image(panel, presenceImage(member.online ? member.connection : 4), 22, 84);
        label(panel, member.name, 40, 80, 155, 17, 0xffdddddd);
        icon(panel, "community_icon_position", t("COMMUNITY_CONFIG_LOCATION_INFO_SHOW"),
                198, 76, () -> showMember(member));
        icon(panel, "community_icon_party_invite", t("COMMUNITY_PARTY_INVITE"), 228, 76,
                () -> action(13, 0, member.name));
        icon(panel, "community_icon_family", member.name, 258, 76, () -> whisper(member.name));
    }

    /**
     * Rows skip the player's own name and are 36 px high. A transparent button over the row
     * background selects it, and a long press opens a whisper.
     */
    private void buildMembers(int selectedGroup, int rootY, int height) {
        outline(panel, 11, rootY, 265, height);
        ScrollView list = new ScrollView(getContext());
        memberScroll = list;
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        list.addView(column);
        panel.addView(list, at(266, height - 6, 11, rootY + 3));
        for (PcCommunityState.Member member : state.group(selectedGroup)) {
            if (member.name.equals(state.self)) continue;
            FrameLayout row = new FrameLayout(getContext());
            column.addView(row, new LinearLayout.LayoutParams(266, 36));
            image(row, member.name.equals(selected) ? "community_info_bar_mouse_over"
                    : "community_info_bar_default", 3, 0);
            Button rowButton = button(row, "", 3, 0, 258, 34, () -> {
                selected = member.name;
                rebuild();
            });
            rowButton.setBackgroundColor(0);
            rowButton.setContentDescription(member.name + ", "
                    + presenceLabel(member.online ? member.connection : 4));
            rowButton.setOnLongClickListener(ignored -> {
                whisper(member.name);
                return true;
            });
            image(row, presenceImage(member.online ? member.connection
                    : 4), 10, 12);
            // With voice on, the action icons shift 30 px left to make room for the call button.
            // The name width is actionRight minus 77 when a level is shown, else minus 31, so 143
            // with a level leaves 66 px.
            boolean canCall = (state.features & 0x800) != 0;
            int actionRight = canCall ? 143 : 173;
            TextView name = label(row, member.name, 28, 9, actionRight - (member.level > 0 ? 77 : 31), 17,
                    member.online ? 0xffeeeeee : 0xffb0b0b0);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            if (member.level > 0) {
                String levelText = (member.conqueror ? "Şm " : "Lv ") + member.level;
                TextView level = label(row, levelText, actionRight - 46, 8, 43, 20, 0xff89b88d);
                level.setSingleLine(true);
                level.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
                // When the text size is above 9 px, auto-size lets the level shrink down to 9 px
                // to fit its 43 px cell.
                int levelTextSize = (int) Math.ceil(level.getTextSize());
                if (levelTextSize > 9) level.setAutoSizeTextTypeUniformWithConfiguration(9, levelTextSize, 1, 0);
                level.setContentDescription(levelText);
            }
            // Request rows accept with action 11 and target 1, and reject with target 0.
            if (selectedGroup == 5) {
                icon(row, "community_icon_request_accept", t("COMMUNITY_ACCEPT"), 203, 4,
                        () -> action(11, 1, member.name));
                icon(row, "community_icon_x", t("COMMUNITY_DELETE"), 233, 4,
                        () -> action(11, 0, member.name));
            } else if (selectedGroup == 3) {
                icon(row, "community_icon_x", t("COMMUNITY_MESSENGER_BLOCK_DELETE"), 203, 4,
                        () -> confirm(member.name, t("COMMUNITY_MESSENGER_BLOCK_DELETE"),
                                () -> action(5, 0, member.name)));
            } else {
                // Location needs the member online with a known channel or map.
                icon(row, "community_icon_position", t("COMMUNITY_CONFIG_LOCATION_INFO_SHOW"),
                        actionRight, 4, () -> showMember(member))
                        .setEnabled(member.online && (member.channel > 0 || member.map != 0));
                // Favorite sends action 10 with the pid and "1" or "0" to flip the current flag;
                // it is disabled without a pid.
                Button favorite = icon(row, "community_icon_wishlist", t("COMMUNITY_FAVORITE_BUTTON"),
                        actionRight + 30, 4, () -> action(10, member.pid, member.favorite ? "0" : "1"));
                favorite.setSelected(member.favorite);
                favorite.setEnabled(member.pid != 0);
                icon(row, "community_icon_party_invite", t("COMMUNITY_PARTY_INVITE"),
                        actionRight + 60, 4, () -> action(13, 0, member.name))
                        .setEnabled(member.online);
                if (canCall) {
                    // The icon reflects the participant: none shows a call button, forced or
                    // blocked shows global mute, then muted, speaking or plain speaker. A tap
                    // toggles mute with action 22, and a long press opens the volume popup or
                    // starts a call.
                    PcVoiceChat.Participant speaker = voice.state().participant(member.pid);
                    int micX = actionRight + 90;
                    Button speakerButton = icon(row, speaker == null ? "community_icon_voice_call"
                                    : speaker.forced || speaker.blocked
                                    ? "community_voice_speaker_global_muted" : speaker.muted
                                    ? "community_voice_speaker_muted"
                                    : speaker.speaking ? "community_voice_speaker_speaking"
                                    : "community_voice_speaker",
                            t("VOICE_CHAT_PRIVATE_CALL_TOOLTIP"), micX, 4, () -> {
                        if (speaker == null) callVoice(member.name);
                        else voice.action(22, member.pid, speaker.muted ? "0" : "1");
                    });
                    speakerButton.setEnabled(member.online);
                    speakerButton.setOnLongClickListener(ignored -> {
                        if (speaker != null) showParticipantVolume(member); else callVoice(member.name);
                        return true;
                    });
                }
            }
        }
    }

    /**
     * Builds a tap-to-dismiss popup directly instead of through showPopup. Width is the widest
     * line plus 32, at least 160, and height is 22 plus 17 per line, so two lines give 56.
     */
    private void showMember(PcCommunityState.Member member) {
        if (!member.online) return;
        String location = PcCommunityLocation.describe(member.channel, member.map,
                key -> PcGameLocale.current().text(key));
        Paint paint = new Paint();
        paint.setTypeface(font);
        PcTextSizes.paint(paint, 11f, Typeface.NORMAL);
        String[] lines = location.split("\n");
        int width = 160;
        for (String line : lines) width = Math.max(width, (int) Math.ceil(paint.measureText(line)) + 32);
        hideKeyboard();
        if (popup != null) removeView(popup);
        popupInvite = "";
        popupW = width;
        popupH = 22 + lines.length * 17;
        popup = new FrameLayout(getContext());
        popup.setBackground(thin.create(getResources(), popupW, popupH));
        popup.setClickable(true);
        for (int index = 0; index < lines.length; index++) {
            label(popup, lines[index], 10, 11 + index * 17, popupW - 20, 17, 0xffffffff)
                    .setGravity(Gravity.CENTER);
        }
        popup.setOnClickListener(view -> dismissPopup());
        addView(popup, at(popupW, popupH, 0, 0));
        setVisibility(VISIBLE);
        position();
        host.changed();
    }

    /**
     * voiceMeter, voiceSettings and popupShield belong to the current popup and are nulled with
     * it. voicePendingMode and voicePendingUntil drive the optimistic channel label.
     * displayedInvite is the last invite shown, popupInvite the one the open popup answers.
     */
    private View voiceMeter;
    private View.OnTouchListener whisperSurfaceDrag;
    private boolean whisperSurfaceDragging;
    private PcVoiceChat.Settings voiceSettings;
    private long voicePendingUntil;
    private int voicePendingMode = -1;
    private String displayedInvite = "";
    private String popupInvite = "";
    private View popupShield;
    private PcChatDecoration chatDecoration;

    /**
     * voiceState is read once per build and captured by the listeners below, so a tap acts on the
     * state shown rather than a newer one.
     */
    private void buildVoiceBar() {
        PcVoiceChat.State voiceState = voice.state();
        outline(panel, 11, 108, 280, 56);
        label(panel, t("VOICE_CHAT_CHANNEL_LABEL"), 19, 118, 115, 18, 0xffd8c9a5);
        String[] modeKeys = {"VOICE_CHAT_MODE_CLOSED", "VOICE_CHAT_MODE_PLAYER",
                "VOICE_CHAT_MODE_PARTY", "VOICE_CHAT_MODE_GUILD"};
        int visibleMode = voiceState.mode();
        // While voice still reports mode 0, a requested mode is shown until voicePendingUntil
        // passes.
        if (visibleMode == 0 && voicePendingMode >= 0
                && SystemClock.uptimeMillis() < voicePendingUntil) {
            visibleMode = voicePendingMode;
        }
        Button channel = button(panel, t(modeKeys[visibleMode]), 133, 115, 100, 22, this::chooseVoiceMode);
        channel.setBackgroundColor(0xff151510);
        icon(panel, "community_drop_button", t("VOICE_CHAT_CHANNEL_LABEL"),
                234, 118, this::chooseVoiceMode);
        // Push-to-talk flips with action 11 and is saved only when the action is accepted.
        check(20, 143, voiceState.ptt, () -> {
            if (voice.action(11, voiceState.ptt ? 0 : 1, "")) {
                voice.savePushToTalk(!voiceState.ptt);
            }
        });
        // The label works as a hold-to-talk button: DOWN starts talking only with push-to-talk on
        // and a connection; UP or CANCEL always stops; otherwise false lets the touch through.
        label(panel, t("VOICE_CHAT_PUSH_TO_TALK"), 40, 141, 110, 18,
                voiceState.connected() && !voiceState.forcedMute ? 0xffd8c9a5 : 0xff777777)
                .setOnTouchListener((view, event) -> {
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        voice.talk(2, false);
                        return true;
                    }
                    if (voiceState.ptt && voiceState.connected()) {
                        if (action == MotionEvent.ACTION_DOWN) voice.talk(2, true);
                        return true;
                    }
                    return false;
                });
        // Tapping sends action 10 with 1 when neither mute flag is set and 0 otherwise; the icon
        // is enabled only while connected.
        icon(panel, voiceState.connected() && !voiceState.manualMute && !voiceState.forcedMute
                        ? "community_voice_mic_on" : "community_voice_mic_muted",
                t("VOICE_CHAT_MIC_MUTE"),
                259, 114, () -> voice.action(10, !voiceState.manualMute && !voiceState.forcedMute ? 1 : 0, ""))
                .setEnabled(voiceState.connected());
        label(panel, t("VOICE_CHAT_SETTINGS_TITLE") + ":", 157, 141, 96, 18, 0xffd8c9a5)
                .setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        icon(panel, "voice_settings", t("VOICE_CHAT_SETTINGS_TITLE"), 262, 142,
                () -> openVoiceSettings(null));
    }

    /**
     * A second tap closes the open dropdown. Mode 0 sends command 0, mode 1 asks for a player name
     * to call, and modes 2 and 3 send commands 1 or 2 after microphone access and show the pending
     * mode for 15 s.
     */
    private void chooseVoiceMode() {
        if (voiceChoices != null) {
            panel.removeView(voiceChoices);
            voiceChoices = null;
            return;
        }
        String[] names = {"VOICE_CHAT_MODE_CLOSED", "VOICE_CHAT_MODE_PLAYER",
                "VOICE_CHAT_MODE_PARTY", "VOICE_CHAT_MODE_GUILD"};
        String[] colors = {"community_state_red", "community_state_green",
                "community_state_blue", "community_state_yellow"};
        dropdown(83, 137, names, colors, true, mode -> {
            if (mode == 0) {
                voice.command(0, "");
                voicePendingMode = -1;
            } else if (mode == 1) {
                input(t("VOICE_CHAT_PRIVATE_CALL_TITLE"), "", 24, text -> {
                    callVoice(text.trim());
                    return true;
                });
            } else {
                voice.withMicrophone(() -> {
                    if (voice.command(mode == 2 ? 1 : 2, "")) {
                        voicePendingMode = mode;
                        voicePendingUntil = SystemClock.uptimeMillis() + 15000L;
                        rebuild();
                    }
                });
            }
        });
    }

    /**
     * Shares voiceChoices with the presence dropdown, and while it is set rebuild() returns early.
     * A row tap removes the dropdown before running the action and rebuilding; dispatchTouchEvent
     * closes it on any tap outside. Rows are 16 px with top, middle and bottom art.
     */
    private void dropdown(int x, int y, String[] labels, String[] icons, boolean centered,
                          IntConsumer action) {
        FrameLayout choices = new FrameLayout(getContext());
        voiceChoices = choices;
        choices.setElevation(32f);
        choices.setClickable(true);
        panel.addView(choices, at(170, labels.length * 16, x, y));
        for (int index = 0; index < labels.length; index++) {
            String row = index == 0 ? "community_drop_list_top"
                    : index == labels.length - 1 ? "community_drop_list_bottom"
                    : "community_drop_list_middle";
            image(choices, row, 0, index * 16);
            int mode = index;
            button(choices, "", 0, index * 16, 170, 16, () -> {
                panel.removeView(choices);
                voiceChoices = null;
                action.accept(mode);
                rebuild();
            }).setBackgroundColor(0);
            image(choices, icons[index], 8, index * 16 + 2);
            TextView text = label(choices, t(labels[index]), 24, index * 16 + 2,
                    142, 12, 0xffcfcfcf);
            PcTextSizes.set(text, Typeface.NORMAL, 10f, Typeface.NORMAL);
            if (centered) text.setGravity(Gravity.CENTER);
        }
        choices.bringToFront();
    }

    /**
     * A call shows the pending player mode for 35 s; a refused command is reported as an invalid
     * name.
     */
    private void callVoice(String player) {
        voice.withMicrophone(() -> {
            if (voice.command(3, player)) {
                voicePendingMode = 1;
                voicePendingUntil = SystemClock.uptimeMillis() + 35000L;
                rebuild();
            } else {
                notice(t("VOICE_CHAT_INVALID_PLAYER_NAME"));
            }
        });
    }

    /**
     * popupInvite is set after showPopup, which clears it, so closing with the X or back declines
     * the invite. Accept dismisses first and then joins after microphone access.
     */
    private void showVoiceInvite(String invitedBy) {
        showPopup(t("VOICE_CHAT_PRIVATE_CALL_TITLE"), 360, 135);
        popupInvite = invitedBy;
        label(popup, String.format(Locale.ROOT, t("VOICE_CHAT_PRIVATE_INVITE_DIALOG"),
                invitedBy), 18, 38, 324, 42, 0xffeee6d5).setGravity(Gravity.CENTER);
        skinned(popup, "middle_button", t("VOICE_CHAT_ACCEPT"), 78, 95, () -> {
            dismissPopup();
            voice.withMicrophone(() -> voice.command(4, invitedBy));
        });
        skinned(popup, "middle_button", t("VOICE_CHAT_DECLINE"), 184, 95, () -> {
            voice.command(5, invitedBy);
            dismissPopup();
        });
    }

    /**
     * Does nothing when the member has left voice; the slider sends action 23 with the pid and the
     * new volume.
     */
    private void showParticipantVolume(PcCommunityState.Member member) {
        PcVoiceChat.Participant participant = voice.state().participant(member.pid);
        if (participant == null) return;
        showPopup(member.name);
        slider(popup, 35, 65, participant.volume, 100, volume ->
                voice.action(23, member.pid, Integer.toString(volume)));
        skinned(popup, "middle_button", t("UI_CLOSE"), 90, 130, this::dismissPopup);
    }

    /**
     * A touch maps to round(max * (x - cursor/2) / (track - cursor)) clamped to 0..max: track 200,
     * cursor 20, max 100 and x 100 give 50. The callback fires on DOWN, MOVE and UP alike, and
     * CANCEL is consumed without a change.
     */
    private void slider(FrameLayout parent, int x, int y, int initial, int max,
                        IntConsumer changed) {
        Bitmap track = images.get("sliderbar");
        Bitmap cursor = images.get("sliderbar_cursor");
        parent.addView(new View(getContext()) {
            private int value = initial;
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawBitmap(track, 0f, (getHeight() - track.getHeight()) / 2f, paint);
                float baseX = (track.getWidth() - cursor.getWidth()) * value / (float) max;
                canvas.drawBitmap(cursor, baseX, (getHeight() - cursor.getHeight()) / 2f, paint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP) {
                    value = Math.max(0,
                            Math.min(max, Math.round(max * (event.getX() - cursor.getWidth() / 2f)
                                    / (track.getWidth() - cursor.getWidth()))));
                    changed.accept(value);
                    invalidate();
                    return true;
                }
                return action == MotionEvent.ACTION_CANCEL;
            }
        }, at(track.getWidth(), 24, x, y - 8));
    }

    /**
     * The box shows selected.get(); a tap opens a list below it, 22 px per row and at most 140
     * high, so three items give 66. comboDropdown keeps one list open across all combos, and after
     * a choice the box re-reads its text from the supplier.
     */
    private void combo(FrameLayout parent, int x, int y, int width, Supplier<String> selected,
                       Supplier<List<String>> options, IntConsumer change) {
        Button box = button(parent, selected.get(), x, y, width, 20, () -> { });
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(0xff11110e);
        frame.setStroke(1, 0xff696454);
        box.setBackground(frame);
        box.setOnClickListener(view -> {
            if (comboDropdown != null) {
                FrameLayout previous = (FrameLayout) comboDropdown.getParent();
                if (previous != null) previous.removeView(comboDropdown);
                comboDropdown = null;
            }
            List<String> items = options.get();
            ScrollView list = new ScrollView(getContext());
            comboDropdown = list;
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(LinearLayout.VERTICAL);
            list.addView(column);
            parent.addView(list, at(width, Math.min(140, items.size() * 22), x, y + 20));
            list.setBackgroundColor(0xff161611);
            for (int index = 0; index < items.size(); index++) {
                FrameLayout row = new FrameLayout(getContext());
                column.addView(row, new LinearLayout.LayoutParams(width, 22));
                int selectedIndex = index;
                button(row, items.get(index), 0, 0, width, 22, () -> {
                    change.accept(selectedIndex);
                    box.setText(selected.get());
                    parent.removeView(list);
                    comboDropdown = null;
                }).setBackgroundColor(0);
            }
        });
    }

    /**
     * The supplier is read again after changed runs, so it has to reflect the new value for the
     * box image to update.
     */
    private void settingsCheck(String label, int x, int y, BooleanSupplier enabled, Consumer<Boolean> changed) {
        ImageView box = new ImageView(getContext());
        box.setImageBitmap(images.get(enabled.getAsBoolean() ? "check_box" : "uncheck_box"));
        popup.addView(box, at(14, 14, x, y));
        TextView text = label(popup, t(label), x + 21, y - 1, 420 - x, 18, 0xffcfcfcf);
        View.OnClickListener toggle = ignored -> {
            changed.accept(!enabled.getAsBoolean());
            box.setImageBitmap(images.get(enabled.getAsBoolean() ? "check_box" : "uncheck_box"));
        };
        box.setOnClickListener(toggle);
        text.setOnClickListener(toggle);
    }

    /**
     * Changes apply live through voice.action on a working copy; Save persists it with voice.save.
     * Reset previews default settings and reopens this popup with them. The final action 21
     * requests the device list, as the Refresh button does.
     */
    private void openVoiceSettings(PcVoiceChat.Settings working) {
        showPopup(t("VOICE_CHAT_SETTINGS_TITLE"), 470, 470);
        PcVoiceChat.Settings edit = working == null ? new PcVoiceChat.Settings(voice.state()) : working;
        voiceSettings = edit;
        label(popup, t("VOICE_CHAT_INPUT_DEVICE"), 18, 38, 178, 18, 0xffd8c9a5);
        label(popup, t("VOICE_CHAT_OUTPUT_DEVICE"), 18, 70, 178, 18, 0xffd8c9a5);
        List<PcVoiceChat.Device> inputs = new ArrayList<>(), outputs = new ArrayList<>();
        // Index 0 is the system default with an empty id; later indexes are one past the list
        // captured when the dropdown opened, so index 2 picks inputs.get(1).
        combo(popup, 202, 35, 250, () -> deviceName(voice.state().inputs, edit.input), () -> {
            inputs.clear();
            inputs.addAll(voice.state().inputs);
            return deviceNames(inputs);
        }, index -> {
            edit.input = index == 0 ? "" : inputs.get(index - 1).id;
            voice.action(19, 0, edit.input);
        });
        combo(popup, 202, 67, 250, () -> deviceName(voice.state().outputs, edit.output), () -> {
            outputs.clear();
            outputs.addAll(voice.state().outputs);
            return deviceNames(outputs);
        }, index -> {
            edit.output = index == 0 ? "" : outputs.get(index - 1).id;
            voice.action(20, 0, edit.output);
        });
        label(popup, t("VOICE_CHAT_INPUT_LEVEL"), 18, 105, 220, 18, 0xffd8c9a5);
        // The green bar covers meter/100 of the width and is redrawn from update().
        voiceMeter = new View(getContext()) {
            private final Paint p = new Paint();

            @Override
            protected void onDraw(Canvas canvas) {
                p.setColor(0xff151510);
                canvas.drawRect(0, 0, getWidth(), getHeight(), p);
                p.setColor(0xff69b86d);
                canvas.drawRect(0, 0, getWidth() * voice.state().meter / 100f, getHeight(), p);
            }
        };
        popup.addView(voiceMeter, at(190, 12, 250, 106));
        TextView sendLabel = label(popup, t("VOICE_CHAT_SEND_VOLUME") + ": " + edit.send + "%",
                18, 139, 235, 18, 0xffd8c9a5);
        slider(popup, 255, 143, edit.send, 100, value -> {
            edit.send = value;
            voice.action(13, value, "");
            sendLabel.setText(String.format(Locale.ROOT, "%s: %d%%", t("VOICE_CHAT_SEND_VOLUME"), value));
        });
        TextView receiveLabel = label(popup, t("VOICE_CHAT_RECEIVE_VOLUME") + ": " + edit.receive + "%",
                18, 172, 235, 18, 0xffd8c9a5);
        slider(popup, 255, 176, edit.receive, 100, value -> {
            edit.receive = value;
            voice.action(14, value, "");
            receiveLabel.setText(String.format(Locale.ROOT, "%s: %d%%",
                    t("VOICE_CHAT_RECEIVE_VOLUME"), value));
        });
        settingsCheck("VOICE_CHAT_ECHO_CANCELLATION", 20, 211, () -> edit.echo,
                value -> { edit.echo = value; voice.action(16, value ? 1 : 0, ""); });
        settingsCheck("VOICE_CHAT_NOISE_SUPPRESSION", 20, 237, () -> edit.noise,
                value -> { edit.noise = value; voice.action(17, value ? 1 : 0, ""); });
        settingsCheck("VOICE_CHAT_AUTO_GAIN", 20, 263, () -> edit.agc,
                value -> { edit.agc = value; voice.action(18, value ? 1 : 0, ""); });
        label(popup, t("VOICE_CHAT_NOISE_GATE"), 18, 299, 260, 18, 0xffd8c9a5);
        String[] gates = {"VOICE_CHAT_GATE_OFF", "VOICE_CHAT_GATE_LOW",
                "VOICE_CHAT_GATE_MEDIUM", "VOICE_CHAT_GATE_HIGH"};
        combo(popup, 280, 296, 172, () -> t(gates[edit.gate]), () -> {
            List<String> out = new ArrayList<>();
            for (String gate : gates) out.add(t(gate));
            return out;
        }, value -> {
            edit.gate = value;
            voice.action(15, value, "");
        });
        settingsCheck("VOICE_CHAT_DUCK_AUDIO", 20, 329, () -> edit.duck, value -> {
            edit.duck = value; voice.action(25, value ? 1 : 0, "");
        });
        // Ducking uses a 0 to 50 slider with percent labels written before the number.
        TextView duckLabel = label(popup, "%" + edit.duckPercent, 418, 329, 35, 18, 0xffe8d9b5);
        label(popup, "%0", 225, 355, 25, 18, 0xffa99d82);
        label(popup, "%50", 440, 355, 28, 18, 0xffa99d82);
        slider(popup, 250, 358, edit.duckPercent, 50, value -> {
            edit.duckPercent = value; voice.action(24, value, "");
            duckLabel.setText(String.format(Locale.ROOT, "%%%d", value));
        });
        label(popup, t("VOICE_CHAT_PLAYER_VOLUME_HINT"), 18, 387, 434, 18, 0xffa99d82);
        label(popup, t("VOICE_CHAT_PRIVATE_VOLUME_HINT"), 18, 404, 434, 18, 0xffa99d82);
        skinned(popup, "middle_button", t("VOICE_CHAT_REFRESH_DEVICES"), 102, 433,
                () -> voice.action(21, 0, ""));
        skinned(popup, "middle_button", t("VOICE_CHAT_RESET"), 203, 433, () -> {
            PcVoiceChat.Settings reset = new PcVoiceChat.Settings();
            voice.preview(reset);
            openVoiceSettings(reset);
        });
        skinned(popup, "middle_button", t("VOICE_CHAT_SAVE"), 304, 433,
                () -> notice(t(voice.save(edit) ? "VOICE_CHAT_SETTINGS_SAVED"
                        : "VOICE_CHAT_SETTINGS_SAVE_FAILED")));
        voice.action(21, 0, "");
    }

    /**
     * An unknown or empty id shows the system default label.
     */
    private String deviceName(List<PcVoiceChat.Device> devices, String id) {
        for (PcVoiceChat.Device device : devices) if (device.id.equals(id)) return device.name;
        return t("VOICE_CHAT_SYSTEM_DEFAULT");
    }

    private List<String> deviceNames(List<PcVoiceChat.Device> devices) {
        List<String> names = new ArrayList<>();
        names.add(t("VOICE_CHAT_SYSTEM_DEFAULT"));
        for (PcVoiceChat.Device device : devices) names.add(device.name);
        return names;
    }

    /**
     * panel is swapped to the scrolling content so helpers such as label, image, button and
     * liveCheck add into the page; it is restored at the end, and an early exit would leave later
     * views in the wrong parent. Every control adds a refresh closure to configRefresh.
     */
    private void buildConfig() {
        outline(panel, 11, 31, 280, 355);
        FrameLayout page = panel;
        ScrollView configScrollValue = new ScrollView(getContext());
        configScroll = configScrollValue;
        // Only the current scroll view records offsets; views from earlier builds are ignored.
        configScrollValue.setOnScrollChangeListener((v, x, y, oldX, oldY) -> { if (v == configScroll) configOffset = y; });
        FrameLayout content = new FrameLayout(getContext());
        configScrollValue.addView(content, new FrameLayout.LayoutParams(278, 475));
        page.addView(configScrollValue, at(278, 350, 12, 33));
        panel = content;
        image(panel, "community_config_main_title", 15, 7);
        label(panel, t("COMMUNITY_PROFILE_HEADING"), 15, 7, 258, 25, 0xffeeeeee)
                .setGravity(Gravity.CENTER);
        String[] iconNames = {"community_icon_level", "community_icon_position_default"};
        String[] labels = {"COMMUNITY_SHOW_LEVEL", "COMMUNITY_SHOW_LOCATION"};
        for (int row = 0; row < 2; row++) {
            // Bit 27 of the draft belongs to the level row and bit 28 to the location row.
            final int bit = 1 << (27 + row);
            int y = 40 + row * 28;
            stretch(panel, iconNames[row], 18, y, 22, 22);
            label(panel, t(labels[row]), 47, y, 196, 22, 0xffeee6d5);
            liveCheck(251, y + 4, () -> (configDraft & bit) != 0, () -> toggleConfig(bit));
        }
        SharedPreferences localPrefs = getContext().getSharedPreferences("world_graphics", Context.MODE_PRIVATE);
        String[] localKeys = {"country_labels", "radio_share", "platform_labels"};
        String[] localText = {"OPTION_ALWAYS_SHOW_COUNTRY", "OPTION_RADIO_SHARING", "OPTION_DEVICE_PLATFORM"};
        String[] localIcons = {"profile_country", "profile_radio", "profile_device"};
        for (int row = 0; row < localKeys.length; row++) {
            String key = localKeys[row];
            // These settings live only on the device in the "world_graphics" preferences; country
            // labels default off and the other two on, and the host is told so the change shows at
            // once.
            boolean defaultValue = row != 0;
            int y = 96 + row * 28;
            stretch(panel, localIcons[row], 18, y, 22, 22);
            label(panel, t(localText[row]), 47, y, 196, 22, 0xffeee6d5);
            liveCheck(251, y + 4, () -> localPrefs.getBoolean(key, defaultValue), () -> {
                boolean value = !localPrefs.getBoolean(key, defaultValue);
                localPrefs.edit().putBoolean(key, value).apply();
                host.visibility(key, value);
                refreshCurrentPage();
            });
        }
        image(panel, "community_config_main_title", 15, 187);
        label(panel, t("COMMUNITY_CONFIG_MAIN_BLOCK") + ":", 15, 187, 258, 25, 0xffeeeeee)
                .setGravity(Gravity.CENTER);
        String[] names = {"OPTION_BLOCK_EXCHANGE", "OPTION_BLOCK_PARTY", "OPTION_BLOCK_GUILD",
                "OPTION_BLOCK_WHISPER", "OPTION_BLOCK_FRIEND", "OPTION_BLOCK_PARTY_REQUEST",
                "VOICE_CHAT_TITLE"};
        // Three columns 86 px apart and 43 px rows: index 4 sits at x 102, y 266. A tap sends
        // action 12 with that bit of blockMode flipped, and the box changes only when a snapshot
        // reports the new mode.
        for (int index = 0; index < CONFIG_BLOCKS.length; index++) {
            final int flag = 1 << index;
            int x = 16 + (index % 3) * 86, y = 223 + (index / 3) * 43;
            stretch(panel, "privacy_" + CONFIG_BLOCKS[index], x, y, 24, 24);
            label(panel, t(names[index]), x + 25, y - 2, 43, 30, 0xffd8c9a5);
            liveCheck(x + 68, y + 6, () -> (state.blockMode & flag) != 0,
                    () -> action(12, state.blockMode ^ flag, ""));
        }
        image(panel, "community_config_main_title", 15, 351);
        label(panel, t("COMMUNITY_PVP_MODES"), 15, 351, 258, 25, 0xffeeeeee)
                .setGravity(Gravity.CENTER);
        for (int mode = 0; mode < PVP_MODES.length; mode++) {
            final int target = PVP_MODES[mode];
            Button button = button(panel, t("OPTION_PVPMODE_" + PVP_NAMES[mode]),
                    15 + mode % 2 * 128, 383 + mode / 2 * 29, buttonSkin.width(), buttonSkin.height(), () -> {
                int[] gameplay = host.gameplay();
                if (gameplay == null || gameplay.length < 3) return;
                if (gameplay[2] < 15) {
                    notice(t("OPTION_PVPMODE_PROTECT").replace("%d", "15"));
                    return;
                }
                if (target == PVP_MODES[3] && state.guild.isEmpty()) {
                    notice(t("OPTION_PVPMODE_CANNOT_SET_GUILD_MODE"));
                    return;
                }
                host.command("/pkmode " + target);
            });
            button.setSingleLine(true);
            int textSize = (int) Math.ceil(button.getTextSize());
            if (textSize > 8) button.setAutoSizeTextTypeUniformWithConfiguration(8, textSize, 1, 0);
            Runnable refresh = () -> {
                // An unknown mode or mode 3 highlights the button for 0.
                int active = pkMode < 0 || pkMode == 3 ? 0 : pkMode;
                button.setSelected(active == target);
            };
            configRefresh.add(refresh);
            refresh.run();
        }
        panel = page;
    }

    private void toggleConfig(int bit) {
        // XOR flips the chosen bit and 0x4000000 is always kept: a draft of 0x4000000 with bit 27
        // becomes 0xC000000. The draft changes only when the send is accepted.
        int value = configDraft ^ bit | 0x4000000;
        if (action(9, value, "")) {
            configDraft = value;
            configDirty = true;
        }
        refreshCurrentPage();
    }

    /**
     * The hit area is 4 px larger than the box on every side, and the image follows the supplier
     * on each config refresh.
     */
    private void liveCheck(int x, int y, BooleanSupplier enabled, Runnable toggle) {
        Bitmap boxImage = images.get("check_box");
        Button button = button(panel, "", x - 4, y - 4, boxImage.getWidth() + 8, boxImage.getHeight() + 8, toggle);
        button.setBackgroundColor(0);
        ImageView box = new ImageView(getContext());
        panel.addView(box, at(boxImage.getWidth(), boxImage.getHeight(), x, y));
        Runnable refresh = () -> box.setImageBitmap(images.get(enabled.getAsBoolean()
                ? "check_box" : "uncheck_box"));
        configRefresh.add(refresh);
        refresh.run();
    }

    /**
     * Static box whose image changes only when the panel is rebuilt.
     */
    private void check(int x, int y, boolean checked, Runnable toggle) {
        Bitmap boxImage = images.get(checked ? "check_box" : "uncheck_box");
        Button button = button(panel, "", x - 4, y - 4, boxImage.getWidth() + 8, boxImage.getHeight() + 8, toggle);
        button.setBackgroundColor(0);
        image(panel, checked ? "check_box" : "uncheck_box", x, y);
    }

    /**
     * Layout is computed from panelW and panelH, and the views resizeWhisper moves are tagged so
     * it can find them.
     */
    private void buildWhisper() {
        Bitmap gmMark = images.get("gm_mark");
        if (gmMark != null) {
            // The GM mark is shown at 20 percent of its bitmap size and only for GM peers.
            stretch(panel, "gm_mark", 206, 6, Math.round(gmMark.getWidth() * 0.2f),
                    Math.round(gmMark.getHeight() * 0.2f));
            View gmMarker = panel.getChildAt(panel.getChildCount() - 1);
            gmMarker.setTag("whisper_gm");
            gmMarker.setVisibility(gmPeers.contains(peer) ? VISIBLE : GONE);
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.setVerticalScrollBarEnabled(false);
        TextView view = new TextView(getContext());
        view.setTypeface(font);
        PcTextSizes.set(view, Typeface.NORMAL, 11f, 5);
        view.setTextColor(0xffeee6d5);
        // Short conversations stay anchored to the bottom of the scroll area.
        scroll.setFillViewport(true);
        view.setGravity(Gravity.BOTTOM);
        view.setIncludeFontPadding(false);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(conversation());
        scroll.addView(view);
        panel.addView(scroll, at(panelW - 45, panelH - 100, 20, 35));
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        conversationText = view;
        conversationScroll = scroll;
        // Custom scrollbar drawn by whisperScrollArt over a range of text height minus viewport.
        // DOWN and MOVE scroll to the offset it returns; UP and CANCEL are passed to it and only
        // redraw.
        View bar = new View(getContext()) {
            private int maximum() {
                return Math.max(0, view.getHeight() - scroll.getHeight());
            }

            @Override
            protected void onDraw(Canvas canvas) {
                whisperScrollArt.draw(canvas, 4, 0, getHeight(),
                        scroll.getScrollY(), maximum());
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
                    if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                        return false;
                    }
                    whisperScrollArt.touch(action, event.getY(), getHeight(),
                            maximum(), scroll.getScrollY(), 22);
                    invalidate();
                    return true;
                }
                int next = whisperScrollArt.touch(action, event.getY(), getHeight(),
                        maximum(), scroll.getScrollY(), 22);
                scroll.scrollTo(0, next);
                invalidate();
                return true;
            }
        };
        bar.setTag("whisper_scrollbar");
        whisperScrollBar = bar;
        bar.setContentDescription(t("WHISPER_NAME"));
        panel.addView(bar, at(25, panelH - 100, panelW - 29, 35));
        // The bar redraws whenever the text scrolls or changes size.
        scroll.setOnScrollChangeListener((scrolledView, x, y, oldX, oldY) ->
                bar.invalidate());
        view.addOnLayoutChangeListener((changedView, left, top, right, bottom, oldLeft,
                oldTop, oldRight, oldBottom) -> bar.invalidate());
        View controls = new View(getContext());
        controls.setTag("whisper_editbar");
        controls.setBackgroundColor(0x77000000);
        panel.addView(controls, at(panelW - 18, 50, 10, panelH - 60));
        messageInput = new PcIntroEditText(getContext());
        messageInput.setTypeface(font);
        messageInput.setTextColor(0xffffffff);
        PcTextSizes.set(messageInput, Typeface.NORMAL, 11f, 5);
        messageInput.setSingleLine(false);
        messageInput.setMaxLines(3);
        messageInput.setGravity(Gravity.TOP);
        messageInput.setPadding(0, 0, 0, 0);
        messageInput.setBackgroundColor(0);
        messageInput.setText(drafts.getOrDefault(peer, ""));
        panel.addView(messageInput, at(panelW - 90, 40, 15, panelH - 55));
        messageInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(Math.min(230, (panelW - 90) / 6 * 3 - 6))});
        messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
        messageInput.setOnEditorActionListener((ignored, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEND) { sendWhisper(); return true; }
            return false;
        });
        skinned(panel, "xlarge_thin_button", t("WHISPER_SEND"), panelW - 70, panelH - 50,
                this::sendWhisper).setTag("whisper_send");
        Button minimize = skinned(panel, "minimize_button", "", panelW - 42, 12, this::minimizeWhisper);
        minimize.setTag("whisper_minimize");
        minimize.setContentDescription(t("MINIMIZE"));
        // Add friend is disabled for an existing friend; block asks for confirmation and is
        // disabled once blocked.
        Button add = skinned(panel, "messenger_add_friend", "", 145, 12, () -> action(1, 0, peer));
        add.setContentDescription(t("MESSENGER_ADD_FRIEND"));
        add.setEnabled(!friend(peer));
        Button block = skinned(panel, "messenger_block", "", 170, 12, () -> {
            String target = peer;
            confirm(target, t("MESSENGER_BLOCK_FRIEND"), () -> action(
                    4, 0, target));
        });
        block.setContentDescription(t("MESSENGER_BLOCK_FRIEND"));
        block.setEnabled(!blocked(peer));
        TextView resize = label(panel, "\u25E2", panelW - 20, panelH - 20, 20, 20, 0xffb6a887);
        resize.setTag("whisper_resize");
        // Drag distance is divided by the panel scale so sizes stay unscaled: at scale 2, dragging
        // 100 px right from 300 gives 350. Sizes are clamped to at least 300 by 170 and at most
        // the view size divided by the scale.
        resize.setOnTouchListener(new View.OnTouchListener() {
            float x, y; int w, h;
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = event.getRawX(); y = event.getRawY(); w = panelW; h = panelH;
                    return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                        || event.getActionMasked() == MotionEvent.ACTION_UP) {
                    float scale = panel.getScaleX();
                    resizeWhisper(Math.max(300, Math.min(
                                    (int) (getWidth() / scale),
                                    w + Math.round((event.getRawX() - x) / scale))),
                            Math.max(170, Math.min(
                                    (int) (getHeight() / scale),
                                    h + Math.round((event.getRawY() - y) / scale))));
                }
                return true;
            }
        });
    }

    private View whisperScrollBar;

    /**
     * Expects a child with the tag to exist in the current panel.
     */
    private void moveWhisperPart(String tag, int x, int y) {
        View part = panel.findViewWithTag(tag);
        LayoutParams params = (LayoutParams) part.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        part.setLayoutParams(params);
    }

    /**
     * Updates the current and remembered size, regenerates the background and relays out the
     * tagged views with the same formulas as buildWhisper, so the two must stay in step; clamp()
     * keeps the panel on screen.
     */
    private void resizeWhisper(int width, int height) {
        if (width == panelW && height == panelH) return;
        panelW = width;
        whisperWidth = width;
        panelH = height;
        whisperHeight = height;
        panel.setLayoutParams(at(width, height, 0, 0));
        panel.setBackground(thin.create(getResources(), width, height));
        panel.findViewWithTag("whisper_drag").setLayoutParams(at(width - 16, 35, 8, 0));
        conversationScroll.setLayoutParams(at(width - 45, height - 100, 20, 35));
        messageInput.setLayoutParams(at(width - 90, 40, 15, height - 55));
        whisperScrollBar.setLayoutParams(at(25, height - 100, width - 29, 35));
        messageInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(Math.min(230, (width - 90) / 6 * 3 - 6))});
        panel.findViewWithTag("whisper_editbar").setLayoutParams(at(width - 18, 50, 10, height - 60));
        moveWhisperPart("whisper_send", width - 70, height - 50);
        moveWhisperPart("whisper_close", width - 25, 12);
        moveWhisperPart("whisper_minimize", width - 42, 12);
        moveWhisperPart("whisper_resize", width - 20, height - 20);
        clamp();
    }

    /**
     * Blank input is ignored. The packet is the encoded name, one zero byte (new Java arrays are
     * zero-filled) and the body: a 5-byte name and 10-byte body give 16 bytes with the zero at
     * index 5. The local echo is added only after native code accepts.
     */
    private void sendWhisper() {
        if (messageInput == null) return;
        String text = messageInput.getText().toString();
        if (text.trim().isEmpty()) return;
        byte[] target = PcCommunityState.encode(peer, 24);
        byte[] body = PcCommunityState.encode(text, 254);
        if (target == null || body == null) {
            notice(t("COMMUNITY_INVALID_NAME"));
            return;
        }
        byte[] packed = new byte[target.length + 1 + body.length];
        System.arraycopy(target, 0, packed, 0, target.length);
        System.arraycopy(body, 0, packed, target.length + 1, body.length);
        if (!nativeAction(epoch, 20, 0, packed)) {
            notice(t("COMMUNITY_CANT_ACTION_TIMER"));
            return;
        }
        append(peer, state.self + " : " + text, 0);
        messageInput.setText("");
        drafts.put(peer, "");
        refreshConversation();
    }

    /**
     * Lines of the open peer, joined with newlines and decorated with each line's country.
     */
    private CharSequence conversation() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (WhisperLine line : conversations.getOrDefault(peer, new ArrayList<>())) {
            if (builder.length() > 0) builder.append('\n');
            builder.append(chatDecoration.decorate(whisperText(line.text, line.type),
                    line.country, 11f, line.type, null));
        }
        return builder;
    }

    /**
     * Each markup run gets its colour, and GM lines are bold. Runs with a link become clickable
     * and open item details at the text view's screen position; updateDrawState keeps the run
     * colour and drops the underline.
     */
    private CharSequence whisperText(String text, int type) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        for (PcWhisperMarkup.Run run : PcWhisperMarkup.parse(text, type)) {
            int start = builder.length();
            builder.append(run.text);
            int end = builder.length();
            builder.setSpan(new ForegroundColorSpan(run.color), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // GM whispers are shown in bold.
            if (type == 5) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (!run.link.isEmpty()) {
                builder.setSpan(new ClickableSpan() {
                    @Override public void onClick(View view) {
                        PcItemDetail detail = PcWhisperMarkup.item(run.link);
                        if (detail != null) {
                            int[] location = new int[2];
                            view.getLocationOnScreen(location);
                            host.inspect(detail, location[0], location[1]);
                        }
                    }

                    @Override public void updateDrawState(TextPaint paint) {
                        paint.setColor(run.color);
                        paint.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Follows new text only when the reader was within 20 px of the bottom, and refreshes the GM
     * mark since the peer may have become a GM sender.
     */
    private void refreshConversation() {
        if (conversationText == null || peer.isEmpty()) return;
        View gmFlag = panel.findViewWithTag("whisper_gm");
        if (gmFlag != null) gmFlag.setVisibility(gmPeers.contains(peer) ? VISIBLE : GONE);
        ScrollView scroll = conversationScroll;
        boolean shouldFollow = scroll == null || conversationText.getHeight()
                - scroll.getScrollY() - scroll.getHeight() < 20;
        conversationText.setText(conversation());
        // Follow new messages only while the reader is already near the end.
        if (scroll != null && shouldFollow) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Popup listing every peer with history; choosing one closes the popup and opens that whisper.
     */
    private void showConversations() {
        showPopup(t("WHISPER_NAME"));
        ScrollView scroll = new ScrollView(getContext());
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        popup.addView(scroll, at(240, 105, 15, 35));
        for (String sender : conversations.keySet()) {
            FrameLayout row = new FrameLayout(getContext());
            list.addView(row, new LinearLayout.LayoutParams(240, 27));
            button(row, sender, 0, 0, 240, 26, () -> { dismissPopup(); whisper(sender); });
        }
        button(popup, t("UI_CLOSE"), 75, 143, 120, 25, this::dismissPopup);
    }

    /**
     * Returns true when the text was accepted and the dialog should close.
     */
    private interface Submit {
        boolean send(String text);
    }

    /**
     * The field is 10 plus 6 px per allowed character and the dialog at least 210 wide: a maximum
     * of 24 gives a 154 px field in a 254 px dialog. The keyboard is requested after layout, once
     * the editor has focus.
     */
    private void input(String title, String value, int maximum, Submit submit) {
        int fieldWidth = 10 + maximum * 6;
        int dialogWidth = Math.max(110 + maximum * 6, 210);
        showPopup(title, dialogWidth, 90);
        View field = new View(getContext());
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xff000000);
        box.setStroke(1, 0xff696454);
        field.setBackground(box);
        popup.addView(field, at(fieldWidth, 18, (dialogWidth - fieldWidth) / 2, 34));
        EditText editor = new PcIntroEditText(getContext());
        editor.setSingleLine(true);
        editor.setTypeface(font);
        editor.setTextColor(0xffffffff);
        PcTextSizes.set(editor, Typeface.NORMAL, 11f, Typeface.NORMAL);
        editor.setPadding(0, 0, 0, 0);
        editor.setBackgroundColor(0);
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        editor.setText(value);
        popup.addView(editor, at(fieldWidth + 4, 18, (dialogWidth - fieldWidth) / 2 + 3, 34));
        Runnable accept = () -> {
            if (submit.send(editor.getText().toString())) dismissPopup();
        };
        int buttonWidth = skins.get("middle_button").width();
        skinned(popup, "middle_button", t("ACCEPT"), dialogWidth / 2 - buttonWidth - 5,
                61, accept);
        skinned(popup, "middle_button", t("CANCEL"), dialogWidth / 2 + 5, 61, this::dismissPopup);
        editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_DONE);
        editor.setOnEditorActionListener((ignored, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { accept.run(); return true; }
            return false;
        });
        editor.requestFocus();
        editor.setSelection(editor.length());
        editor.post(() -> ((InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT));
        host.changed();
    }

    /**
     * The popup stays open when the action reports failure.
     */
    private void confirm(String title, String message, BooleanSupplier action) {
        showPopup(t("COMMUNITY_MAIN_TITLE"), 270, 125);
        label(popup, title + "\n" + message, 15, 35, 240, 45, 0xffeeeeee)
                .setGravity(Gravity.CENTER);
        skinned(popup, "middle_button", t("ACCEPT"), 35, 91, () -> {
            if (action.getAsBoolean()) dismissPopup();
        });
        skinned(popup, "middle_button", t("CANCEL"), 145, 91, this::dismissPopup);
    }

    /**
     * Connect sends action 6 with 0 and disconnect with 4, the same indexes presenceImage maps to
     * green and red.
     */
    private void choosePresence() {
        if (voiceChoices != null) {
            panel.removeView(voiceChoices);
            voiceChoices = null;
            return;
        }
        dropdown(19, 63, new String[]{"COMMUNITY_CONNECT", "COMMUNITY_DISCONNECT"},
                new String[]{"community_state_green", "community_state_red"}, false,
                index -> action(6, index == 0 ? 0 : 4, ""));
    }

    /**
     * The connection value is clamped to 0..4, so 7 shows red and -1 green.
     */
    private static String presenceImage(int connection) {
        return new String[]{"community_state_green", "community_state_deep_red",
                "community_state_blue", "community_state_yellow", "community_state_red"}
                [Math.max(0, Math.min(4, connection))];
    }

    private static String presenceLabel(int connection) {
        return t(new String[]{"COMMUNITY_CONNECT", "COMMUNITY_LEFT_SEAT",
                "COMMUNITY_AUTO_HUNT", "COMMUNITY_SHOP_OPEN", "COMMUNITY_DISCONNECT"}
                [Math.max(0, Math.min(4, connection))]);
    }

    private void showPopup(String title) {
        showPopup(title, 270, 175);
    }

    private void drawTitle(FrameLayout target, int width) {
        View titleBar = new View(getContext()) {
            private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

            @Override protected void onDraw(Canvas canvas) {
                PcTitleBar.draw(canvas, paint, images.get("title_left"),
                        images.get("title_center"), images.get("title_right"),
                        0f, 0f, getWidth());
            }
        };
        target.addView(titleBar, at(width - 15, 23, 8, 7));
    }

    /**
     * One popup at a time: it closes open dropdowns, stops talking and clears popupInvite, so
     * callers set popupInvite afterwards. The title drags the popup within the view, but the next
     * position() centres it again.
     */
    private void showPopup(String title, int width, int height) {
        hideKeyboard();
        if (voiceChoices != null) { panel.removeView(voiceChoices); voiceChoices = null; }
        voice.clearTalk();
        popupInvite = "";
        comboDropdown = null;
        if (popup != null) removeView(popup);
        if (popupShield != null) removeView(popupShield);
        popupShield = null;
        popupW = width;
        popupH = height;
        voiceMeter = null;
        popup = new FrameLayout(getContext());
        popup.setClickable(true);
        popup.setBackground(board.create(getResources(), width, height));
        drawTitle(popup, width);
        TextView text = label(popup, title, 8, 7, width - 15, 23, 0xffdfc79f);
        text.setGravity(Gravity.CENTER);
        text.setOnTouchListener(new View.OnTouchListener() {
            float x, y;
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    x = event.getRawX(); y = event.getRawY(); return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    popup.setX(Math.max(0, Math.min(getWidth() - popupW * popup.getScaleX(),
                            popup.getX() + event.getRawX() - x)));
                    popup.setY(Math.max(0, Math.min(getHeight() - popupH * popup.getScaleY(),
                            popup.getY() + event.getRawY() - y)));
                    x = event.getRawX(); y = event.getRawY();
                }
                return true;
            }
        });
        Button close = button(popup, "", PcTitleBar.closeX(width), 10,
                closeSkin.width(), closeSkin.height(), this::closePopup);
        closeSkin.apply(getResources(), close);
        addView(popup, at(width, height, 0, 0));
        setVisibility(VISIBLE);
        position();
        host.changed();
    }

    /**
     * Closing with the X or back declines a pending voice invite; dismissPopup alone does not.
     */
    private void closePopup() {
        if (!popupInvite.isEmpty()) voice.command(5, popupInvite);
        dismissPopup();
    }

    private void dismissPopup() {
        hideKeyboard();
        if (popup != null) removeView(popup);
        if (popupShield != null) removeView(popupShield);
        // Drops every reference into the popup, including the meter and settings copy, so update()
        // stops touching removed views.
        popup = null; popupShield = null; voiceMeter = null; voiceSettings = null; comboDropdown = null; popupInvite = "";
        // Rebuild the page that was hidden behind the popup.
        rebuild(); updateLetters(); host.changed();
    }

    private void notice(String text) {
        host.notice(text);
    }

    /**
     * Keeps the scaled panel inside the view and stores the result as the saved position without
     * the keyboard offset.
     */
    private void clamp() {
        if (panel == null) return;
        float scale = panel.getScaleX();
        panel.setX(Math.max(0, Math.min(panel.getX(), getWidth() - panelW * scale)));
        panel.setY(Math.max(0, Math.min(panel.getY(), getHeight() - panelH * scale)));
        savedX = panel.getX();
        savedY = panel.getY() - PcKeyboardWindows.offset(panel);
    }

    private void position() {
        // Skipped before the first layout; onSizeChanged runs it once a size is known.
        if (getWidth() == 0) return;
        positionLetters();
        if (panel != null) {
            // The panel's scale comes from PcResponsiveLayout.comfortable and the popup's from
            // PcResponsiveLayout.fit, each based on the HUD scale; the popup is always centred.
            float scale = PcResponsiveLayout.comfortable(getWidth(), getHeight(),
                    panelW, panelH, MobileHudLayout.scale(getWidth(), getHeight()), 8f);
            panel.setPivotX(0f);
            panel.setPivotY(0f);
            panel.setScaleX(scale);
            panel.setScaleY(scale);
            panel.setX(savedX < 0 ? (getWidth() - panelW * scale) / 2f : savedX);
            panel.setY((savedY < 0 ? (getHeight() - panelH * scale) / 2f : savedY)
                    + PcKeyboardWindows.offset(panel));
            clamp();
        }
        if (popup != null) {
            float scale = PcResponsiveLayout.fit(getWidth(), getHeight(), popupW, popupH,
                    MobileHudLayout.scale(getWidth(), getHeight()), 15f);
            popup.setPivotX(0f);
            popup.setPivotY(0f);
            popup.setScaleX(scale);
            popup.setScaleY(scale);
            popup.setX((getWidth() - popupW * scale) / 2f);
            popup.setY((getHeight() - popupH * scale) / 2f);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        position();
    }

    /**
     * Compares raw screen coordinates with the view's visible screen rectangle.
     */
    private boolean inside(View view, float rawX, float rawY) {
        if (view == null || !view.isShown()) return false;
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect) && rect.contains((int) rawX, (int) rawY);
    }

    /**
     * The text sits in a scaled panel, so the screen offset is divided by the panel scale before
     * asking the layout which character is under the touch; a ClickableSpan there means a link.
     */
    private boolean clickableWhisperLink(float rawX, float rawY) {
        if (conversationText == null || !(conversationText.getText() instanceof Spanned)
                || !inside(conversationText, rawX, rawY)) return false;
        int[] screen = new int[2];
        conversationText.getLocationOnScreen(screen);
        float scale = Math.max(0.1f, panel.getScaleX());
        int x = Math.round((rawX - screen[0]) / scale)
                - conversationText.getTotalPaddingLeft() + conversationText.getScrollX();
        int y = Math.round((rawY - screen[1]) / scale)
                - conversationText.getTotalPaddingTop() + conversationText.getScrollY();
        Layout layout = conversationText.getLayout();
        if (layout == null || x < 0 || y < 0 || y >= layout.getHeight()) return false;
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        return ((Spanned) conversationText.getText()).getSpans(
                offset, offset, ClickableSpan.class).length > 0;
    }

    /**
     * A touch counts as a control when it lands on the input, a link, any button or EditText, the
     * resize handle or the scrollbar; topmost children are checked first.
     */
    private boolean whisperControlAt(float rawX, float rawY) {
        if (messageInput != null && inside(messageInput, rawX, rawY)) return true;
        if (clickableWhisperLink(rawX, rawY)) return true;
        for (int index = panel == null ? 0 : panel.getChildCount() - 1; index >= 0; index--) {
            View child = panel.getChildAt(index);
            if (!inside(child, rawX, rawY)) continue;
            Object tag = child.getTag();
            if (child instanceof Button || child instanceof EditText
                    || "whisper_resize".equals(tag) || "whisper_scrollbar".equals(tag)) {
                return true;
            }
        }
        return false;
    }

    boolean hitScreen(float rawX, float rawY) {
        return isShown() && (inside(popup, rawX, rawY) || inside(panel, rawX, rawY)
                || inside(letterDock, rawX, rawY));
    }

    /**
     * DOWN outside an open dropdown closes it, and DOWN outside every window returns false so the
     * touch reaches the game. Whether a whisper window is being dragged is decided on DOWN and
     * holds until UP or CANCEL; the gate spans the gesture and flush is posted when it ends.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && voiceChoices != null) {
            int[] dropdownOrigin = new int[2];
            voiceChoices.getLocationOnScreen(dropdownOrigin);
            float scale = panel.getScaleX();
            if (event.getRawX() < dropdownOrigin[0] || event.getRawY() < dropdownOrigin[1]
                    || event.getRawX() >= dropdownOrigin[0] + voiceChoices.getWidth() * scale
                    || event.getRawY() >= dropdownOrigin[1] + voiceChoices.getHeight() * scale) {
                panel.removeView(voiceChoices);
                voiceChoices = null;
            }
        }
        if (action == MotionEvent.ACTION_DOWN && !hitScreen(event.getRawX(), event.getRawY())) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            gate.begin();
            whisperSurfaceDragging = popup == null && !peer.isEmpty()
                    && inside(panel, event.getRawX(), event.getRawY())
                    && !whisperControlAt(event.getRawX(), event.getRawY())
                    && whisperSurfaceDrag != null;
            if (whisperSurfaceDragging) {
                return whisperSurfaceDrag.onTouch(panel, event);
            }
        }
        try {
            if (whisperSurfaceDragging && whisperSurfaceDrag != null) {
                return whisperSurfaceDrag.onTouch(panel, event);
            }
            return super.dispatchTouchEvent(event);
        } finally {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                whisperSurfaceDragging = false;
                gate.end();
                if (gate.ready()) {
                    removeCallbacks(flush);
                    post(flush);
                }
            }
        }
    }

    /**
     * Cancels a pending flush so it cannot run against a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(flush);
        gate.reset();
        super.onDetachedFromWindow();
    }

    /**
     * Closes everything and frees all bitmaps and skins; the view cannot be shown again
     * afterwards.
     */
    void release() {
        close();
        for (Bitmap image : images.values()) if (image != null && !image.isRecycled()) image.recycle();
        images.clear();
        for (PcButtonSkin skin : skins.values()) if (skin != null) skin.release();
        skins.clear();
        buttonSkin.release();
        closeSkin.release();
        whisperScrollArt.release();
    }
}
