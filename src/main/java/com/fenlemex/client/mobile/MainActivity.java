/*
 * The game activity, started by the launcher once patching is done. The native engine draws the
 * world and runs the session; this activity holds the views of the intro and the game on one root
 * layout. onCreate loads the content pack and the game locale, builds the login card (account,
 * password, server line, saved accounts), the server board, the three character screens of
 * PcCharacterSelectView, their input dialogs and the loading screen, and starts one frame tick.
 * Each tick reads the engine's network state into PcIntroFlow, shows the screen of its phase and
 * feeds the views of that phase. Login answers and network states are shown in one status line at
 * the top, which also carries game notices. PcSessionService runs while the engine holds a session.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds three groups of state: static flags that PcSessionService reads through the static methods
 * below, the intro's screens and choices, and the HUD's views and windows. The HUD fields stay
 * null until the first GAME phase runs buildHud, so code that can run before that (onResume,
 * onPause, onDestroy, onNewIntent, onBackPressed) checks voice, worldSounds, audio, notifications
 * or hud for null first.
 */
public final class MainActivity extends Activity {
    static {
        // Loaded in this order when the class is first initialised, before any native method below
        // can be called. A library that fails to load throws UnsatisfiedLinkError here, so the
        // activity cannot start.
        System.loadLibrary("EOSSDK");
        System.loadLibrary("fenlemex-mobile");
    }

    static native void nativeSetMobileDisplay(int quality, int reserved);
    /**
     * selectTick treats a value of 0 or more as a visible character preview and a negative value
     * as none. The value also decides whether PcCreateCharacter's motion timer runs or is reset.
     */
    static native int nativeGetIntroReady();
    static native void nativeRotateIntroPreview(int preview, int delta);
    /**
     * Read only in stateChanged when a session ends, and handed to PcSessionService.endSession
     * with it.
     */
    static native int nativeGetBackgroundConnectionStatus();
    /**
     * Word 0 is the feature mask that PcServerFeatures.enabled tests. creation uses it for the
     * wolfman race, eventsTick for the battle pass and the character window for its own features.
     * Every caller guards against null and against an empty array before reading word 0.
     */
    static native int[] nativeGetServerFeatureState();
    static native String nativePlayerReportResult();
    /** Hands a normalised item-shop coupon code (or "" for a refused one) to the server. */
    static native boolean submitCoupon(String code);
    /** The serverinfo.py text of the content pack: the servers, their channels and auth hosts. */
    static native String nativeGetServerInfo();
    /** Starts a login: the auth server, then the chosen channel's game server. */
    static native void nativeLogin(String authHost, int authPort, String gameHost, int gamePort,
            String account, byte[] password);
    /** 0 idle, 1..4 connecting and logging in, 5 character select, 6..8 entering, 9 in game,
     *  10 and up a failed login whose code nativeGetLoginFailure gives. */
    static native int nativeGetNetworkState();
    /**
     * Read only when the network state falls outside 0..9. failure() turns the code into a text:
     * null or empty means a faulted connection, an unlisted code means a rejected login.
     */
    static native String nativeGetLoginFailure();
    /**
     * Sent from the exit buttons of the select and empire screens and from back on a character
     * screen. The screen then changes on a later tick, once flow.observe sees the network state
     * the engine reports afterwards.
     */
    static native void nativeLogout();
    /** The account's empire 1..3, or 0 before one is chosen. */
    static native int nativeGetEmpire();
    /**
     * Called from the empire screen's select button with 1..3. That button then reads the slots
     * and shows the select screen at once, without waiting for a network state change.
     */
    static native void nativeSelectEmpire(int empire);
    /** The account's five slots as a JSON array of {"name", "guild", "codes"}, an empty name for a
     *  free slot. codes holds at least 15 ints: [0] race, [1] str, [2] hth, [3] dex, [4] int,
     *  [5] level, [6] play minutes, [11..14] sungma stats. */
    static native String nativeGetCharacters();
    /** The select phase's answers, at least 11 ints as PcRenameCharacter reads them: [3] the last
     *  answer (1 created, 2 name refused, 3 deleted, 4 delete refused, 5 renamed, 6 rename error),
     *  [4] its slot, [5] its failure code, [7] its revision, [10] a rename is required. */
    static native int[] nativeGetSelectState();
    /**
     * Takes the raw account slot, so start() turns the shown index into a slot through order
     * first.
     */
    static native void nativeSelectCharacter(int slot);
    /**
     * slot is the first free raw account slot. race comes from PcCreateCharacter.RACES, looked up
     * by the current job and that job's gender.
     */
    static native void nativeCreateCharacter(int slot, byte[] name, int race, int shape);
    /**
     * Receives the delete code that PcDeleteCharacter.encodeCode produced. deleteCharacter wipes
     * the typed chars before this call.
     */
    static native void nativeDeleteCharacter(int slot, byte[] code);
    /**
     * slot is the raw account slot behind the shown selection, the same one that renaming.begin
     * was given.
     */
    static native void nativeRenameCharacter(int slot, byte[] name);
    /**
     * Polled every tick while the flow shows the loading screen, and passed straight to
     * PcLoadingView.update.
     */
    static native int nativeGetLoadingProgress();
    /**
     * Receives the name already encoded by requestNotificationPortrait. That method skips the call
     * when encoding gives null.
     */
    static native void nativeRequestPortrait(byte[] name);

    // The game's feeds and commands, polled and sent by the HUD once the world is loaded.

    /** The HUD words, 85 ints: [0] revision, [1] shown, [3]/[4] exp, [5..10] hp/sp/st current and
     *  maximum, [12] old quickbar slots present, [13..76] 32 old slots of {type, id}. */
    static native int[] nativeGetHudState();
    /** The character's point table, at least 134 ints: [35]/[36] hp/sp recovery, [128]/[129]
     *  energy and its end, [130..132] affect flag words, [133] combo. */
    static native int[] nativeGetPoints();
    /** The affect rows as PcAffectShowerState reads them: 1, revision, count, then 10 ints a row. */
    static native int[] nativeGetAffectRows();
    /** The inventory and its highlights as PcUiInventorySnapshot and PcUiHighlightSnapshot read
     *  them (epoch, revision, money, count, records), and the quickbar's item references. */
    static native int[] nativeReadInventory(int revision, int epoch);
    /**
     * Read through highlightSnapshot with the same revision and epoch scheme as
     * nativeReadInventory. The result goes to the main inventory view only.
     */
    static native int[] nativeReadHighlights(int revision, int epoch);
    /**
     * Fetched only when the quickbar reports that it needs references for the inventory snapshot
     * of this frame.
     */
    static native long[] nativeGetItemReferences();
    /**
     * Handed to PcPlayerSkills.update once per HUD frame, before the affects are refreshed from
     * the points.
     */
    static native int[] nativeGetSkillState();
    /** Remaining and total seconds of the three blessings. */
    static native int[] nativeGetBlessingCooldowns();
    /** The chat lines since the last call, in PcChatFeed's format. */
    static native byte[] nativeGetChatDelta();
    /**
     * Whispers from the business window are sent here as type 0, with "name text" encoded to at
     * most 512 bytes.
     */
    static native boolean nativeSendChat(int type, byte[] text);
    /** The target as PcTargetBoardView reads it (17 ints), its name, and dropping it. */
    static native int[] nativeGetTargetState();
    /**
     * Read together with nativeGetTargetState on every HUD frame for the target board.
     */
    static native String nativeGetTargetName();
    /**
     * Bound to the target board's close action when the board is built.
     */
    static native void nativeClearTarget();
    /** The area map's state as PcAtlasView reads it. */
    static native int[] nativeGetMinimapState();
    /**
     * Forwarded from the world controls' listener without change. The values are whatever
     * MobileWorldControlsView computes from the touch.
     */
    static native void nativeControls(float moveX, float moveY, int attack);
    /**
     * Forwarded from the world controls' listener as yaw, pitch and zoom.
     */
    static native void nativeCamera(float yaw, float pitch, float zoom);
    /**
     * Called with a skill id: from the quickbar, and from the character window through
     * PcPlayerSkills.id of a slot.
     */
    static native void nativeUseSkill(int id);
    /** Uses the item in a window's cell: 1 the inventory, 2 the equipment (taking it off). */
    static native void nativeUseItem(int window, int cell, int vnum);
    // The item windows: an item's 58-word detail (PcItemDetail), moves between windows and cells,
    // an item used on another, drop, destroy and sell, sorting, the money bar's gem words, and
    // the inventory's extension: its [mode, stage, maximum], an unlock request and its result
    // (PcInventoryExtensionNotice's words).
    static native int[] nativeGetItemDetail(int window, int cell);
    /**
     * Window numbers as used in this class: 1 is the inventory, 2 the equipment. Equipping from
     * the inventory moves a count of 1; the belt host passes on whatever windows it names.
     */
    static native void nativeMoveItem(int fromWindow, int fromCell, int toWindow, int toCell, int count);
    /**
     * Both cells are main inventory cells. It is reached only after itemOnItem allowed the pair
     * and any confirmation dialog was accepted.
     */
    static native void nativeUseItemOn(int sourceCell, int targetCell);
    /**
     * Reached only through the drop dialog's drop action, with the count the dialog was opened
     * with.
     */
    static native void nativeDropItem(int window, int cell, int count);
    /**
     * Reached only through the drop dialog's destroy action.
     */
    static native void nativeDestroyItem(int window, int cell);
    /**
     * Reached only from sellToShop's confirmation, with the whole stack counted in the inventory
     * snapshot.
     */
    static native void nativeSellItem(int window, int cell, int count);
    /** Sorts the inventory, or one extra category; answers PcInventorySortLocale's result code. */
    static native int nativeSortInventory(boolean extra, int category);
    /**
     * Readers here check that length > 4 first. cube.gaya wants words 0 and 1 both equal to 1.
     * cube.gem reads word 3 and mailMoney word 4, each only when word 2 is 1.
     */
    static native int[] nativeGetGayaState();
    /**
     * Fetched once for each of the two inventory views on every item frame.
     */
    static native int[] nativeGetExtensionState();
    /**
     * Sent with the index of the locked slot that was tapped; itemsTick then watches for the
     * answer through `extending`.
     */
    static native void nativeExtendInventory(int index);
    /**
     * Polled on every item frame. PcInventoryExtensionNotice.poll decides whether the words hold a
     * result for the request that `extending` marks.
     */
    static native int[] nativeGetExtensionResult();
    /**
     * Takes a wire value: the emoticon drawer passes its own, and the quickbar converts an emotion
     * id through PcEmotionShortcut.overheadWire.
     */
    static native boolean nativeSendEmoticon(int wire);
    /**
     * Quickbar ride button.
     */
    static native void nativeRide();
    /** The ride words as PcRidePolicy reads them: [0] riding, [1] a mount out, [4..] the mounts
     *  that may be ridden. */
    static native int[] nativeGetRideState();
    /**
     * Quickbar fishing button.
     */
    static native void nativeFishing();
    /**
     * Quickbar pickup button.
     */
    static native void nativePickup();
    // The character window, quests and the system menu.
    /** The character's vid, name and guild, as the report form and the character window show them. */
    static native String[] nativeGetPlayerIdentity();
    /** The six bonus totals of the character window's details panel. */
    static native int[] nativeGetBonusTotals();
    /** A slash command as the chat would send it (/stat ht, /logout...). */
    static native boolean nativeSendCommand(String command);
    /**
     * Used by the character window's emotion list and by the target board's emotion permission.
     */
    static native void nativeEmotion(int emotion);
    /**
     * Takes the skill slot itself, not the skill id, unlike nativeUseSkill.
     */
    static native void nativeUpgradeSkill(int slot);
    /** The quest packets since the last call (PcQuestView.update), and a reply to the open quest. */
    static native byte[][] nativeGetQuestPackets();
    /**
     * Forwarded from the quest host without change; the quest view supplies the epoch it read the
     * packets under.
     */
    static native boolean nativeQuestReply(int epoch, int action, int value, int extra, byte[] text);
    /**
     * Forwarded from the system menu's graphics options.
     */
    static native void nativeSetGraphics(boolean fog, int shadowTarget, int shadowQuality);
    /**
     * Forwarded from the system menu's camera option.
     */
    static native void nativeSetCameraMode(int mode);
    /** The channels of the server for the channel list: names and loads, and the one in use. */
    static native String[] nativeGetChannelNames();
    /**
     * The channel list opens only when both names and loads come back non-null.
     */
    static native int[] nativeGetChannelLoads();
    /**
     * Passed to the channel list as the channel in use.
     */
    static native int nativeGetChannel();
    /**
     * Bound as the channel list's choice callback.
     */
    static native void nativeChangeChannel(int index);
    /**
     * Forwarded from the system menu's report form.
     */
    static native boolean nativePlayerReport(String report);
    /** The NPC shop's table as PcShopState reads it: revision, 1, -, four tabs, count, then
     *  {cell, vnum, count, price} per offer. */
    static native int[] nativeGetShopTable();
    /** Shows where a shop found by the business search stands: its entity on a map at x, y. */
    static native void nativeFindShop(int entity, int map, int x, int y);
    /** True while the character is dead and may restart, here or in town. */
    static native boolean nativeIsDead();
    /** The text reply to an /item_workshop command by its request id, null until it came. */
    static native String nativeItemWorkshopResponse(int request);
    /**
     * false restarts in place and true in town, matching the restart panel's two actions.
     */
    static native void nativeRestart(boolean town);
    // Events and seasonal windows.
    /** The engine's reply to a command sent with a request number (/event_calendar, /easter,
     *  /summer), or null while none came. */
    static native String nativeCalendarResponse(int request);
    /** The latest reply to a /fish_puzzle command, or null. */
    static native String nativePuzzleResponse();
    /** The fishing panel's words as PcFishingView.update reads them (at least 10). */
    static native int[] nativeGetFishingState();
    /** The fishing panel's answer: state 1 a tap's result, 2 closed; with the panel's revision. */
    static native boolean nativeFishingAction(int state, int value, int revision);

    /** The status of each network state 0..9. */
    private static final int[] STATUS = {R.string.login_idle, R.string.login_connecting_auth,
            R.string.login_authenticating, R.string.login_connecting_game, R.string.login_game_login,
            R.string.login_selecting_character, R.string.login_character_ready,
            R.string.login_entering_game, R.string.login_loading, R.string.login_in_game};
    /** The engine's login failure codes and their texts; an unknown code is a rejected login and
     *  no code a failed connection. */
    private static final String[] FAILURES = {"ALREADY", "BLOCK", "COUNTRY", "EXHAUST", "FULL",
            "INVALPWD", "NOID", "NOTAVAIL", "REQUEST", "SHUTDOWN", "WRONGPWD"};
    /**
     * Parallel to FAILURES by index: "WRONGPWD" at index 10 maps to login_wrong_password at index
     * 10. The two arrays must keep the same length and order.
     */
    private static final int[] FAILURE_TEXTS = {R.string.login_already, R.string.login_blocked,
            R.string.login_country_error, R.string.login_exhausted, R.string.login_full,
            R.string.login_invalid_password, R.string.login_no_id, R.string.login_not_available,
            R.string.login_request_rejected, R.string.login_server_closed, R.string.login_wrong_password};
    /**
     * The create screen's button names. The index of each is the job that genders and
     * PcCreateCharacter.RACES are indexed by, and wireCharacterScreens binds all five.
     */
    private static final String[] JOBS = {"WARRIOR", "ASSASSIN", "SURA", "SHAMAN", "WOLFMAN"};

    /** The running game activity, which the session service pumps while it is in the background. */
    private static MainActivity running;
    /**
     * True while the network state is a session, 1..9. It is written only in stateChanged and read
     * by the session service through hasLiveSession. volatile makes every read see the latest
     * write.
     */
    private static volatile boolean live;
    /**
     * Set in onPause to the value of live and cleared in onResume. It therefore stays false while
     * paused without a session.
     */
    private static volatile boolean backgrounded;

    /**
     * Turns each frame's network state and serverMode into a phase. The select screen also asks it
     * to lock and unlock a character start.
     */
    private final PcIntroFlow flow = new PcIntroFlow();
    /**
     * Tracks a pending character creation by the select-state revision, and times the return to
     * the select screen.
     */
    private final PcCreateCharacter creating = new PcCreateCharacter();
    /**
     * Tracks a pending rename and reports its result as 1 (renamed) or 2 (failed).
     */
    private final PcRenameCharacter renaming = new PcRenameCharacter();
    /**
     * Names by raw account slot, "" for a free slot. readSlots fills them.
     */
    private final String[] names = {"", "", "", "", ""};
    /**
     * Each raw slot's codes array. Arrays are empty until readSlots, and occupied() needs at least
     * 15 entries before any index is read.
     */
    private final int[][] slots = new int[5][0];
    /**
     * The gender chosen for each job, 0 or 1. It is reset to 0 for all jobs when the create screen
     * opens.
     */
    private final int[] genders = new int[5];
    /**
     * One label per vault slot, built in loginForm and rewritten by refreshSaved.
     */
    private final TextView[] savedSlots = new TextView[SavedAccountVault.SLOT_COUNT];
    /**
     * Bound to the main looper, so the frame tick and all it calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The frame tick, every 16 ms while the activity is resumed. */
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            // If tick throws, the repost below does not happen and the ticking stops.
            tick();
            handler.postDelayed(this, 16);
        }
    };
    private FrameLayout root;
    private TextView status;
    private View login;
    private View servers;
    private View screen;
    private EditText account;
    private EditText password;
    private TextView serverLine;
    private LinearLayout serverList;
    private LinearLayout channelList;
    private PcIntroLocale locale;
    private PcIntroSounds sounds;
    private SavedAccountVault vault;
    private PcCharacterSelectView selectView;
    private PcCharacterSelectView createView;
    private PcCharacterSelectView empireView;
    private PcInputDialog deleteDialog;
    private PcInputDialog createDialog;
    private PcInputDialog renameDialog;
    private PcLoadingView loading;
    private List<PcServerInfo.Server> serverTable = List.of();
    private PcServerInfo.Server server;
    private PcServerInfo.Channel channel;
    private int[] channelStates;
    /**
     * The phase whose screen is shown. It starts null, so the first tick's phase differs and
     * enter() runs.
     */
    private PcIntroFlow.Phase shownPhase;
    /**
     * The player's wish to see the server board. The server button sets it, and accept or back
     * clears it; flow.observe receives it on every tick.
     */
    private boolean serverMode;
    /**
     * Set while a delete answer is awaited; selectTick clears it when the select-state revision
     * moves past `revision`.
     */
    private boolean deleting;
    /**
     * Starts at -1, so the first tick runs stateChanged for any state of 0 or more.
     */
    private int networkState = -1;
    /**
     * The select-state revision recorded when a delete was sent.
     */
    private int revision;
    /** Account slots in the order the select screen shows them, and the index shown selected. */
    private int[] order = {0, 1, 2, 3, 4};
    /**
     * An index into order, or -1 when nothing is selected. It also picks the profile key and the
     * device activity character when the HUD opens.
     */
    private int shown = -1;
    /**
     * Index into JOBS for the create screen. It is reset to 0 when the create screen opens.
     */
    private int job;
    /**
     * The shape chosen on the create screen, 0 or 1, shared by all jobs.
     */
    private int shape;
    /**
     * Empire 1..3 shown or chosen on the empire screen. It also holds the engine's 0 after enter()
     * reads it for an account without an empire.
     */
    private int empire = 1;
    /**
     * Set only when authorization accepts a login. It names the account on the select screen and
     * is the "account" half of the HUD's "account:slot" profile keys.
     */
    private String accountName = "";

    // The in-game HUD, built when the world is first entered.
    private final PcChatFeed chatFeed = new PcChatFeed();
    private final PcUiInventorySnapshot inventorySnapshot = new PcUiInventorySnapshot();
    private final PcUiHighlightSnapshot highlightSnapshot = new PcUiHighlightSnapshot();
    private FrameLayout hud;
    private Typeface font;
    private PcItemProto proto;
    private PcPlayerSkills skills;
    private PcVoiceChat voice;
    private PcChatLocale chatLocale;
    private MobileWorldControlsView controls;
    private MobileQuickbarView quickbar;
    private PcEmoticonView emoticons;
    private PcTaskbarView taskbar;
    private PcMobileMenuView menu;
    private PcHudCaptionView caption;
    private PcChatInfoView chatInfo;
    private PcChatLogView chatLog;
    private PcChatInputView chatInput;
    private PcNoticeView notices;
    private PcNameplatesView nameplates;
    private PcTargetBoardView targetBoard;
    private PcTargetInfoView targetInfo;
    private PcSkillAffectView affects;
    private PcMinimapView minimap;
    private FrameLayout atlasFrame;
    private PcAtlasView atlas;
    private PcLootPartyView party;
    private PcRestartPanel restart;
    /**
     * Written by layoutHud and read by cards, captions, the belt and the atlas. It stays 1 until
     * the HUD is first laid out.
     */
    private float hudScale = 1f;
    /**
     * The point table of the latest HUD frame, or null when the engine gave none.
     */
    private int[] points;
    // The item windows, on their own stage in the HUD.
    private final PcInventoryExtensionNotice extensionNotice = new PcInventoryExtensionNotice();
    private FrameLayout itemStage;
    private PcInventoryView inventory;
    private PcInventoryView extraInventory;
    private PcEquipmentView equipment;
    private PcBeltInventory belt;
    private PcInventorySidebar sidebar;
    private PcMoneyBarView money;
    private MobileItemCard card;
    private PcItemTooltipView tooltip;
    private PcAttachedItemView attached;
    private PcItemUseDialog useDialog;
    private PcPickItemDialog pickDialog;
    private PcDropDialog dropDialog;
    private PcAttachMetinDialog attachDialog;
    private PcAttachMetinPolicy attachPolicy;
    private PcDetachPolicy detachPolicy;
    private PcRefinePolicy refinePolicy;
    private PcTooltipLocale tooltipLocale;
    /**
     * The inventory snapshot of the latest item frame. Every window host that asks for the
     * inventory gets this same array, and it is null before the first frame.
     */
    private int[] inventoryState;
    /**
     * Set when a locked inventory slot is tapped and cleared when the extension notice reports a
     * result for it.
     */
    private boolean extending;
    // The character window, quests, the system menu, audio and notifications.
    private PcPlayerWindow playerWindow;
    private PcQuestView questView;
    private PcQuestionDialog2 question;
    /** Which window's question is open ("shop", "zodiac", "upgrade"); a window takes back only its own. */
    private String asker;
    /**
     * Opened from the HUD menu's settings action; back asks it to close rather than closing it
     * directly.
     */
    private PcSystemMenu systemMenu;
    private PcAfkController afk;
    private PcGameAudio audio;
    private PcMusicListView musicList;
    private PcRadioView radio;
    private FrameLayout musicHost;
    private FrameLayout radioHost;
    private PcWorldSounds worldSounds;
    private PcGameNotifications notifications;
    private final PcWhisperNotificationGate whisperGate = new PcWhisperNotificationGate();
    // Trade and shops.
    private PcItemSizes itemSizes;
    private PcAffectText applyText;
    private PcCommunityView community;
    private PcGuildView guild;
    private PcAuxiliaryUi guildLand;
    private PcDuelView duel;
    /** The guild mark or symbol that waits for its picked image: symbol, epoch, guild id. */
    private int[] markUpload;
    /**
     * The request code of the image picker. onActivityResult matches it before it uploads a mark.
     */
    private static final int PICK_GUILD_MARK = 7;
    private PcExchangeView exchange;
    private PcShopView shop;
    private PcStorageView storage;
    private PcMailbox mailbox;
    private PcLuckyBox luckyBox;
    private PcItemShopView itemShop;
    private PcIkarusBusinessView business;
    /**
     * The HUD's mark for unread GM mail. It is hidden until the mailbox calls setGmMailVisible.
     */
    private TextView gmMail;
    // Events and seasonal windows.
    private PcEventWindow events;
    private TextView eventMark;
    private PcBattlePassView battlePass;
    private PcZodiacView zodiac;
    private PcFishingView fishing;
    private PcGrowthPetView growthPet;
    private PcDeviceActivityView deviceActivity;

    private PcDragonSoulView dragonSoul;
    private PcCubeView cube;
    private PcCraftView craft;
    private PcNpcWorkshopView npcWorkshop;
    private PcItemWorkshopView itemWorkshop;
    private PcRefineView refine;
    private PcProgressionView progression;
    private PcAutoHuntView autoHunt;
    private PcAutoPotionView autoPotion;

    /**
     * Read by the session service to tell whether a session is still held.
     */
    static boolean hasLiveSession() { return live; }

    /**
     * Read by the session service; it is true only after onPause during a live session.
     */
    static boolean isSessionBackgrounded() { return backgrounded; }

    /** The frame tick stops in the background, so the session service ticks the engine instead. */
    static void pumpBackgroundNotifications() {
        // Copies the static field into a local, so the null check and the tick use the same
        // activity even if onDestroy clears the field in between.
        MainActivity activity = running;
        // Ticks only while backgrounded. In the foreground the frame runnable already ticks, and
        // ticking here as well would run two ticks per frame.
        if (activity != null && backgrounded) activity.tick();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Published first, so the session service can pump this instance as soon as a session
        // exists.
        running = this;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The root hosts every intro screen and, later, the HUD; views added later draw above
        // earlier ones.
        setContentView(root);
        PcKeyboardWindows.attach(getWindow());
        PcGameActivityResume.attach(this);
        MobileDisplaySettings.apply(this);
        // Created before loginForm and refreshSaved, which read saved slots from it.
        vault = new SavedAccountVault(this);
        // Any failure while loading intro content is rethrown as IllegalStateException, so the
        // activity never runs with half-built character screens.
        try {
            PcAssets.initialize(this);
            PcGameLocale.initialize(this);
            sounds = new PcIntroSounds(this);
            Typeface font = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
            locale = PcIntroLocale.load(getAssets());
            selectView = new PcCharacterSelectView(this, locale, font, 0);
            createView = new PcCharacterSelectView(this, locale, font, 1);
            empireView = new PcCharacterSelectView(this, locale, font, 2);
            loading = new PcLoadingView(this, font, locale);
            // Each dialog closes itself on cancel. The lambda reads the field only when it runs,
            // and by then the field is assigned.
            deleteDialog = new PcInputDialog(this, font, locale, PcInputDialog.Mode.DELETE, this::deleteCharacter, () -> deleteDialog.close());
            createDialog = new PcInputDialog(this, font, locale, PcInputDialog.Mode.CREATE, this::createCharacter, () -> createDialog.close());
            renameDialog = new PcInputDialog(this, font, locale, PcInputDialog.Mode.RENAME, this::renameCharacter, () -> renameDialog.close());
        } catch (Exception error) {
            throw new IllegalStateException("PC intro content unavailable", error);
        }
        // card() adds each form hidden to the root; show() makes one visible.
        login = card(loginForm());
        servers = card(serverBoard());
        // The three character screens have a fixed 960 by 600 size and start hidden.
        // PcIntroViewport places them whenever the root's layout changes.
        for (View view : new View[] {selectView, createView, empireView}) {
            view.setVisibility(View.GONE);
            root.addView(view, new FrameLayout.LayoutParams(960, 600));
        }
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            PcIntroViewport.place(selectView, root);
            PcIntroViewport.place(createView, root);
            PcIntroViewport.place(empireView, root);
        });
        // The loading screen and the three input dialogs fill the root and are added after the
        // character screens, so they draw above them.
        for (View view : new View[] {loading, deleteDialog, createDialog, renameDialog}) root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // The status line is added after every intro view, so it draws on top. buildHud later
        // inserts the HUD just below it.
        status = new TextView(this);
        status.setTextColor(0xFFF2E6CB);
        status.setBackground(PatcherStyle.surface(this, false));
        status.setPadding(PatcherStyle.dp(this, 10), PatcherStyle.dp(this, 4), PatcherStyle.dp(this, 10), PatcherStyle.dp(this, 4));
        root.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Must run after the three character screens exist, since it looks up their buttons by
        // name.
        wireCharacterScreens();
        // Needs the saved-slot labels, which loginForm created above.
        refreshSaved();
        // A null text is parsed as empty. An unreadable one leaves serverTable as the empty list
        // and shows "not available".
        String info = nativeGetServerInfo();
        try {
            serverTable = PcServerInfo.parse(info == null ? "" : info).servers;
        } catch (IOException unreadable) {
            status.setText(R.string.login_not_available);
        }
        // One button per server; with an empty table the server board stays without buttons and no
        // server is chosen.
        for (PcServerInfo.Server each : serverTable) button(serverList, each.name, v -> chooseServer(each));
        // Choosing the first server also starts its channel query, so a channel can be picked
        // before the player touches the board.
        if (!serverTable.isEmpty()) chooseServer(serverTable.get(0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before anything else, so pumpBackgroundNotifications stops ticking once the
        // frame runnable takes over.
        backgrounded = false;
        SecureBootstrap.foreground(true);
        sounds.setActive(true);
        if (voice != null) voice.setActive(true);
        if (worldSounds != null) worldSounds.setActive(true);
        // On return to a live session, the background notice is removed and the service is started
        // as a plain service (false), no longer in the foreground.
        if (live) {
            PcSessionService.clearNotice(this);
            startService(PcSessionService.intent(this, false));
        }
        // Starts the frame tick; onPause removes it again.
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        // Stopped first, so no frame runs while the activity pauses.
        handler.removeCallbacks(frame);
        sounds.setActive(false);
        if (voice != null) voice.setActive(false);
        if (worldSounds != null) worldSounds.setActive(false);
        if (controls != null) controls.release();
        // Only a live session counts as backgrounded, so the session service pumps ticks only when
        // there is a session to keep.
        backgrounded = live;
        SecureBootstrap.foreground(false);
        // A live session keeps running in a foreground service (true) while the activity is
        // paused.
        if (live) startForegroundService(PcSessionService.intent(this, true));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detached first, before the references this activity held are released.
        PcGameActivityResume.detach(this);
        // Cleared only when it still points here, so a newer instance that already set itself
        // stays reachable.
        if (running == this) running = null;
        // The intro sounds exist from onCreate on. The HUD's audio objects are released only when
        // buildHud made them.
        sounds.release();
        if (voice != null) voice.release();
        if (audio != null) audio.release();
        if (worldSounds != null) worldSounds.release();
        super.onDestroy();
    }

    /** A tapped game notification brings the game forward; the notices it answered are cleared. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent, so later getIntent calls see the notification's extras and not
        // the launch intent.
        setIntent(intent);
        // Only an intent that carries the notification event extra clears the notices, and only
        // once the HUD has built the notifications.
        if (intent.hasExtra(PcGameNotifications.EVENT) && notifications != null) notifications.clear();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Voice chat is the only part here that asks for runtime permissions, and it exists only
        // after buildHud.
        if (voice != null) voice.permissionResult(request, results);
    }

    @Override
    public void onBackPressed() {
        // In the game, the HUD's windows take back first; hudBack returns false when none was
        // open, and back then goes down the intro chain.
        if (flow.phase() == PcIntroFlow.Phase.GAME && hud != null && hudBack()) return;
        // show(screen) closes every input dialog and keeps the screen under it. Otherwise create
        // goes back to select, character screens log out, and the server board with a chosen
        // channel returns to login. Only the login screen passes back to the system; in the other
        // cases it does nothing.
        if (deleteDialog.isShown() || createDialog.isShown() || renameDialog.isShown()) show(screen);
        else if (screen == createView) show(selectView);
        else if (flow.showsCharacter()) nativeLogout();
        else if (flow.phase() == PcIntroFlow.Phase.SERVER && channel != null) serverMode = false;
        else if (flow.phase() == PcIntroFlow.Phase.LOGIN) super.onBackPressed();
    }

    /** A short message from a game window, shown in the status line. */
    void gameNotice(String message) {
        // Shares the status line with the login states. The next state change or notice overwrites
        // the message.
        status.setText(message);
    }

    /** Asks the engine for the race of a name that a notification wants a portrait for. */
    void requestNotificationPortrait(String name) {
        // A name that cannot be encoded gives null, and no portrait is asked for.
        byte[] encoded = PcCommunityState.encode(name, 24);
        if (encoded != null) nativeRequestPortrait(encoded);
    }

    private void tick() {
        // Content that the engine finds changed stops the intro with the launcher's message.
        if (SecureBootstrap.integrityFailed()) {
            // The return skips every step below, so the flow, the character screens and the HUD
            // stop updating while the frames keep firing.
            status.setText(SecureBootstrap.integrityMessage(this));
            return;
        }
        // The engine's state for this frame. The flow observes it before any comparison, so
        // phase() already reflects it below.
        int state = nativeGetNetworkState();
        flow.observe(state, serverMode);
        // Runs only on a change, so the status text, the sounds and the service start or stop once
        // per transition.
        if (state != networkState) stateChanged(state);
        // A new phase swaps the shown screen once; the steps after it then feed that phase's views
        // in the same frame.
        if (flow.phase() != shownPhase) enter(flow.phase());
        // While a character screen shows, the preview and the answers to create, rename and delete
        // are followed on every frame.
        if (flow.showsCharacter()) selectTick();
        if (flow.showsLoading()) loading.update(nativeGetLoadingProgress(), false, -1);
        // The HUD is fed only in the GAME phase, so every window's tick below depends on buildHud
        // having run in enter().
        if (flow.phase() == PcIntroFlow.Phase.GAME) hudTick();
    }

    private void stateChanged(int state) {
        // Any value outside 0..9 counts as failed. For example 12 is a failed login, and its code
        // is read from nativeGetLoginFailure.
        boolean failed = state < 0 || state >= STATUS.length;
        status.setText(failed ? failure(nativeGetLoginFailure()) : getString(STATUS[state]));
        // A failure plays the failure sound. Reaching 5 from below plays the success sound: 4 to 5
        // plays it, 6 to 5 (back from entering) does not.
        if (failed || state == 5 && networkState < 5) sounds.play(!failed);
        // States 1..9 are a session. 0 and any failed value are not.
        boolean session = state > 0 && !failed;
        // Starting a session starts the service as a plain service (false); onPause moves it to
        // the foreground if the player leaves.
        if (session && !live) startService(PcSessionService.intent(this, false));
        // Ending a session hands the engine's background connection status to the service, which
        // decides how to end.
        if (!session && live) PcSessionService.endSession(this, nativeGetBackgroundConnectionStatus());
        // Written after the checks above, which compare against the previous value of live and of
        // networkState.
        live = session;
        networkState = state;
    }

    private String failure(String code) {
        // indexOf also gives -1 for a null code; the null and empty cases are checked before the
        // index is used.
        int index = Arrays.asList(FAILURES).indexOf(code);
        return getString(code == null || code.isEmpty() ? R.string.login_faulted
                : index < 0 ? R.string.login_rejected : FAILURE_TEXTS[index]);
    }

    private void enter(PcIntroFlow.Phase phase) {
        // enter() runs only on a phase change, so a shown GAME phase here means the game is being
        // left; the HUD is closed before another screen appears.
        if (shownPhase == PcIntroFlow.Phase.GAME) closeHud();
        shownPhase = phase;
        switch (phase) {
            case SERVER -> show(servers);
            case LOGIN -> show(login);
            case SELECT, DIRECT_CONNECT -> {
                // Back at select with the selection still locked, the start was refused.
                if (phase == PcIntroFlow.Phase.SELECT && flow.selectionLocked()) flow.cancelSelection();
                else if (screen == selectView || screen == createView || screen == empireView) return;
                // The engine's empire is read on each entry to select. 0 sends the player to the
                // empire screen first.
                empire = nativeGetEmpire();
                // An account with an empire goes straight to its slots on the select screen.
                if (empire != 0) { readSlots(); show(selectView); return; }
                // The choice starts at empire 1, both in the field and on the screen.
                empireView.empireChoice(empire = 1);
                show(empireView);
            }
            // The loading view is opened before it is shown, so it starts fresh for each load.
            case LOADING -> { loading.open(); show(loading); }
            // show(null) hides every intro screen and closes the input dialogs; the HUD is then
            // built on first use and shown.
            case GAME -> { show(null); openHud(); }
        }
    }

    /** Shows one screen of the intro, or none in the game, and closes any input dialog. */
    private void show(View target) {
        // The loading view is in this list but the input dialogs are not; those are closed just
        // below instead.
        for (View view : new View[] {login, servers, selectView, createView, empireView, loading}) {
            view.setVisibility(view == target ? View.VISIBLE : View.GONE);
        }
        deleteDialog.close();
        createDialog.close();
        renameDialog.close();
        // Remembered so onBackPressed and enter() know which character screen is up. It is null in
        // the game.
        screen = target;
    }

    // The login card and the server board.

    private View loginForm() {
        LinearLayout form = column();
        // Account text stays a plain String; the password is read only as chars through
        // typedPassword.
        account = field(form, R.string.account_label, R.string.account_hint, InputType.TYPE_CLASS_TEXT);
        password = field(form, R.string.password_label, R.string.password_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout line = row(form);
        serverLine = text(line, "");
        // Only sets the wish; flow.observe gets it on the next tick and the server board appears
        // through enter().
        button(line, getString(R.string.server_choose_action), v -> serverMode = true);
        LinearLayout actions = row(form);
        button(actions, getString(R.string.login_connect_action), v -> login());
        // Ends the whole application, not only this activity.
        button(actions, getString(R.string.login_exit_action), v -> PcApplicationExit.terminate(this, "login exit"));
        text(form, getString(R.string.saved_accounts_title));
        text(form, getString(R.string.saved_accounts_advice)).setTextSize(11);
        for (int i = 0; i < savedSlots.length; i++) {
            // The loop index is copied, so each row's lambdas keep their own slot.
            int slot = i;
            LinearLayout row = row(form);
            savedSlots[i] = text(row, "");
            button(row, getString(R.string.saved_account_save), v -> saveAccount(slot));
            button(row, getString(R.string.saved_account_login), v -> savedLogin(slot));
            // The labels are re-read from the vault after the delete, so the row shows "empty"
            // straight away.
            button(row, getString(R.string.saved_account_delete), v -> { vault.delete(slot); refreshSaved(); });
        }
        return form;
    }

    private View serverBoard() {
        LinearLayout board = column();
        text(board, getString(R.string.server_select_title));
        serverList = row(board);
        channelList = row(board);
        button(board, getString(R.string.server_accept_action), v -> {
            // Leaving the board needs a channel; with none chosen, the status line says so and the
            // board stays.
            if (channel == null) status.setText(R.string.channel_choose_required);
            else serverMode = false;
        });
        return board;
    }

    /** Lists the server's channels and asks their states off the main thread; the first open one
     *  is taken until the player picks another. */
    private void chooseServer(PcServerInfo.Server chosen) {
        // The chosen server is stored first; the channel query below compares against it to drop
        // stale answers.
        server = chosen;
        // Guild marks are fetched from and uploaded to the chosen server's mark host.
        PcGuildMarks.INSTANCE.configure(chosen.markHost, chosen.markPort);
        // A new server forgets the old channel and its states, so no channel of the old server can
        // be used for login.
        channel = null;
        channelStates = null;
        // Gives the server's index in the table to highlight; indexOf gives -1 for a server not in
        // the table, and then no button is highlighted.
        highlight(serverList, serverTable.indexOf(chosen));
        channelList.removeAllViews();
        for (int i = 0; i < chosen.channels.size(); i++) {
            int index = i;
            button(channelList, chosen.channels.get(i).name, v -> chooseChannel(index));
        }
        // Shows the server with an empty channel until one is chosen.
        showServer();
        // The channel query runs off the main thread, and its answer comes back through
        // runOnUiThread.
        new Thread(() -> {
            int[] states;
            try {
                states = PcChannelStatus.query(chosen);
            } catch (IOException unavailable) {
                // An unreachable status service counts every channel as closed (state 0), so none
                // is picked automatically.
                states = new int[chosen.channels.size()];
            }
            int[] answer = states;
            runOnUiThread(() -> {
                // A player who picked server B before server A's answer arrived has server == B,
                // and A's states are ignored.
                if (server != chosen) return;
                channelStates = answer;
                // Takes the first open channel (state 1 or 3). chooseChannel sets channel, which
                // ends the loop. Nothing is picked if the player already chose one.
                for (int i = 0; i < answer.length && channel == null; i++) if (answer[i] == 1 || answer[i] == 3) chooseChannel(i);
            });
        }).start();
    }

    /** States 1 and 3 are open; 0 is a closed channel and 4 a full one. */
    private void chooseChannel(int index) {
        // Before the states arrive, channelStates is null and every pick reads as closed.
        int state = channelStates == null ? 0 : channelStates[index];
        // A closed or full channel only shows its reason; the previous choice stays in place.
        if (state == 0 || state == 4) {
            status.setText(state == 0 ? R.string.channel_closed : R.string.channel_full);
            return;
        }
        // Indexes the current server's channels by the same position as the button that was
        // tapped.
        channel = server.channels.get(index);
        highlight(channelList, index);
        showServer();
    }

    private void showServer() {
        // The format takes the server's name and the channel's name, or "" when no channel is
        // chosen yet.
        serverLine.setText(getString(R.string.selected_server_format, server.name, channel == null ? "" : channel.name));
    }

    private void login() {
        // A login without a channel stops before the password is read.
        if (channel == null) { status.setText(R.string.channel_choose_required); return; }
        String name = account.getText().toString();
        // Read as chars so the typed password never becomes a String; the array is wiped once the
        // bytes are copied.
        char[] typed = typedPassword();
        // A checked password is printable ASCII, so each char is one byte.
        byte[] secret = new byte[fieldsValid(name, typed) ? typed.length : 0];
        for (int i = 0; i < secret.length; i++) secret[i] = (byte) typed[i];
        // The chars are wiped on every path, valid or not, before the method can return.
        Arrays.fill(typed, '\0');
        // An invalid form yields a zero-length array; fieldsValid has already put its reason in
        // the status line.
        if (secret.length == 0) return;
        // The server and channel are captured here, so a different pick made while authorization
        // runs cannot change where this login goes.
        PcServerInfo.Server auth = server;
        PcServerInfo.Channel game = channel;
        new Thread(() -> {
            // Authorization runs on a background thread before the engine is asked to log in.
            int result = SecureBootstrap.authorize(name, secret);
            // A ban message is asked for only when the result is neither accepted nor a wrong
            // password.
            byte[] ban = result == SecureBootstrap.AUTH_ACCEPTED || result == SecureBootstrap.AUTH_WRONG_PASSWORD
                    ? null : SecureBootstrap.authorizationBanMessage(name);
            runOnUiThread(() -> {
                if (result == SecureBootstrap.AUTH_ACCEPTED) {
                    accountName = name;
                    // accountName is set only on acceptance, and the engine gets the same bytes
                    // that were authorized.
                    nativeLogin(auth.authHost, auth.authPort, game.host, game.tcp, name, secret);
                } else {
                    if (result == SecureBootstrap.AUTH_WRONG_PASSWORD) status.setText(R.string.login_wrong_password);
                    else if (ban != null && ban.length > 0) status.setText(new String(ban, StandardCharsets.UTF_8));
                    else status.setText(R.string.login_rejected);
                    // Every refusal plays the failure sound after its text is shown.
                    sounds.play(false);
                }
                // The secret bytes are wiped after either answer, once nativeLogin has been called
                // with them.
                Arrays.fill(secret, (byte) 0);
            });
        }).start();
    }

    /** Both fields are needed; an account of up to 30 and a password of up to 16 printable ASCII
     *  characters, as the vault and the login packet hold them. */
    private boolean fieldsValid(String name, char[] typed) {
        // Fails with "credentials required" when either field is empty, otherwise with "invalid
        // fields" when a character or the length is out of range.
        if (name.isEmpty() || typed.length == 0) status.setText(R.string.login_credentials_required);
        else if (!printable(name, 30) || !printable(CharBuffer.wrap(typed), 16)) status.setText(R.string.login_invalid_fields);
        else return true;
        return false;
    }

    private static boolean printable(CharSequence text, int max) {
        // Rejects any char below 0x21 or above 0x7E, so a space (0x20) fails: "my name" is
        // refused.
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) < 0x21 || text.charAt(i) > 0x7e) return false;
        // Length is checked after the characters: a 31-character account of valid characters still
        // fails against 30.
        return text.length() <= max;
    }

    private char[] typedPassword() {
        Editable typed = password.getText();
        // Copies the Editable's chars into a new array without making a String, so the caller can
        // wipe the copy with Arrays.fill.
        char[] chars = new char[typed.length()];
        typed.getChars(0, chars.length, chars, 0);
        return chars;
    }

    private void saveAccount(int slot) {
        String name = account.getText().toString();
        char[] typed = typedPassword();
        // The vault is asked only after the fields pass; a vault refusal gets its own message.
        if (fieldsValid(name, typed) && !vault.save(slot, name, typed)) status.setText(R.string.saved_account_invalid);
        // Wiped whether or not the save ran.
        Arrays.fill(typed, '\0');
        // Labels are redrawn even after a refused save, so they match the vault's contents.
        refreshSaved();
    }

    private void savedLogin(int slot) {
        // The entry is AutoCloseable. try-with-resources closes it when the block ends, on the
        // early return too, before login() runs.
        try (SavedAccountVault.Entry entry = vault.load(slot)) {
            // A missing or unreadable slot shows "invalid" and does not log in.
            if (entry == null) { status.setText(R.string.saved_account_invalid); return; }
            account.setText(entry.account);
            // Fills the password field from the entry's chars without building a String.
            password.setText(entry.password, 0, entry.password.length);
        }
        // Logs in from the filled fields, so the saved account passes the same checks and the same
        // channel requirement as a typed one.
        login();
    }

    private void refreshSaved() {
        for (int slot = 0; slot < savedSlots.length; slot++) {
            try (SavedAccountVault.Entry entry = vault.load(slot)) {
                // A filled slot shows its 1-based number and account, for example slot 0 as "1".
                savedSlots[slot].setText(entry == null ? getString(R.string.saved_account_slot_empty)
                        : getString(R.string.saved_account_slot_named, slot + 1, entry.account));
            }
        }
    }

    // The character screens.

    private void wireCharacterScreens() {
        for (int i = 0; i < 5; i++) {
            int index = i;
            // The slot button and the face both choose the shown position i, which choose() turns
            // into a raw slot through order.
            selectView.button("CharacterSlot_" + i).setOnClickListener(v -> choose(index));
            selectView.onFaceClick(i, v -> choose(index));
            // A job button sets the job and redraws the preview with that job's stored gender.
            createView.button(JOBS[i]).setOnClickListener(v -> { job = index; creation(); });
        }
        for (int i = 0; i < 2; i++) {
            int value = i;
            // The gender is stored for the current job only; the other jobs keep theirs.
            createView.button("gender_button_0" + (i + 1)).setOnClickListener(v -> { genders[job] = value; creation(); });
            // The shape is one value for all jobs.
            createView.button("shape_button_0" + (i + 1)).setOnClickListener(v -> { shape = value; creation(); });
        }
        selectView.button("start_button").setOnClickListener(v -> start());
        selectView.button("start_button").setContentDescription(getString(R.string.character_start));
        selectView.button("exit_button").setOnClickListener(v -> nativeLogout());
        selectView.button("exit_button").setContentDescription(getString(R.string.character_exit));
        // Opening the create screen resets the job, the shape and every job's gender to 0, so it
        // starts from the first job.
        selectView.button("create_button").setOnClickListener(v -> {
            job = 0;
            shape = 0;
            Arrays.fill(genders, 0);
            creation();
            show(createView);
        });
        selectView.button("delete_button").setOnClickListener(v -> deleteDialog.open(locale));
        createView.button("create_button").setOnClickListener(v -> createDialog.open(locale));
        createView.button("cancel_button").setOnClickListener(v -> show(selectView));
        // Steps down with wrap: 1 to 3, 3 to 2, 2 to 1, since (1+1)%3+1 = 3 and (3+1)%3+1 = 2.
        empireView.button("left_button").setOnClickListener(v -> empireView.empireChoice(empire = (empire + 1) % 3 + 1));
        // Steps up with wrap: 1 to 2, 2 to 3, 3 to 1, since 3%3+1 = 1.
        empireView.button("right_button").setOnClickListener(v -> empireView.empireChoice(empire = empire % 3 + 1));
        empireView.button("select_button").setOnClickListener(v -> {
            // The slots are read and shown right after, so the select screen appears without
            // waiting for a network change.
            nativeSelectEmpire(empire);
            readSlots();
            show(selectView);
        });
        // Same as the select screen's exit: logs out and lets the flow leave the character
        // screens.
        empireView.button("exit_button").setOnClickListener(v -> nativeLogout());
    }

    /** Reads the five slots and shows them in PcCharacterRoster's order, the first one selected. */
    private void readSlots() {
        String text = nativeGetCharacters();
        JSONArray characters;
        try {
            // No text is read as an empty array, which leaves all five slots free.
            characters = new JSONArray(text == null ? "[]" : text);
        } catch (JSONException unreadable) {
            // Unreadable JSON also leaves all slots free rather than failing the screen.
            characters = new JSONArray();
        }
        boolean[] occupied = new boolean[5];
        long[] levels = new long[5];
        for (int slot = 0; slot < 5; slot++) {
            // optJSONObject gives null for a missing index, for example when the engine sends
            // fewer than five entries.
            JSONObject character = characters.optJSONObject(slot);
            JSONArray codes = character == null ? null : character.optJSONArray("codes");
            names[slot] = character == null ? "" : character.optString("name");
            // A slot without codes gets an empty array, which occupied() treats as free.
            slots[slot] = new int[codes == null ? 0 : codes.length()];
            for (int i = 0; i < slots[slot].length; i++) slots[slot][i] = codes.optInt(i);
            occupied[slot] = occupied(slot);
            // Level is codes[5]. A free slot gets level 0 for ordering.
            levels[slot] = occupied[slot] ? slots[slot][5] : 0;
        }
        // order maps a shown position to a raw slot: order[i] is the slot shown at position i.
        order = PcCharacterRoster.displayOrder(occupied, levels);
        // Re-enabled here because start() disables the controls while a character start is
        // pending.
        selectView.controlsEnabled(true);
        for (int i = 0; i < 5; i++) {
            int slot = order[i];
            // Passes name, level (codes[5]), race (codes[0]), guild and play minutes (codes[6]).
            // An occupied slot always has a non-null object, since occupied() needs its codes.
            if (occupied[slot]) selectView.setSlot(i, names[slot], slots[slot][5], slots[slot][0],
                    characters.optJSONObject(slot).optString("guild"), slots[slot][6]);
            else selectView.setSlot(i, "", 0, 0, "", 0);
        }
        // Empty slots come last, so a free one exists when the last shown slot is empty.
        selectView.button("create_button").setEnabled(!occupied[order[4]]);
        // Shows the account name that the last accepted authorization set.
        selectView.account(accountName);
        selectView.empire(empire);
        // Selects shown position 0 when it holds a character; otherwise nothing is selected and
        // delete stays disabled.
        choose(occupied[order[0]] ? 0 : -1);
    }

    private void choose(int index) {
        // A shown index maps through order. For example index 2 with order {3,0,1,4,2} checks raw
        // slot 1; a free slot or -1 leaves no selection.
        shown = index >= 0 && occupied(order[index]) ? index : -1;
        // Delete is enabled only while a character is selected.
        selectView.button("delete_button").setEnabled(shown >= 0);
        if (shown < 0) return;
        selectView.selected(shown, slots[order[shown]]);
        // The sound follows the selected character's race, codes[0].
        sounds.selection(slots[order[shown]][0]);
    }

    private boolean occupied(int slot) {
        // 15 codes are needed because the select screen and its readers index up to codes[14].
        return !names[slot].isEmpty() && slots[slot].length >= 15;
    }

    private void creation() {
        int[] features = nativeGetServerFeatureState();
        // The create screen is told whether the wolfman race is enabled; a missing or empty
        // feature array counts as disabled.
        createView.creation(job, genders, shape, features != null && features.length > 0
                && PcServerFeatures.enabled(features[0], PcServerFeatures.WOLFMAN));
        // The preview sound follows the race that the job and its gender map to.
        sounds.selection(PcCreateCharacter.RACES[job][genders[job]]);
    }

    /** A character that must be renamed gets the rename dialog instead of starting. */
    private void start() {
        // With no character selected, the start button does nothing.
        if (shown < 0) return;
        // A required rename is read from select-state word 10 and opens the rename dialog instead
        // of starting.
        if (PcRenameCharacter.required(selectState())) { renameDialog.open(locale); return; }
        // beginSelection refuses a second start while one is pending, so double taps send one
        // request.
        if (!flow.beginSelection()) return;
        // The controls stay disabled until readSlots re-enables them, which happens on the way
        // back to select.
        selectView.controlsEnabled(false);
        nativeSelectCharacter(order[shown]);
    }

    private void createCharacter() {
        // A name that PcCreateCharacter cannot encode gives null and shows the wrong-string
        // notice; the dialog stays open.
        byte[] name = PcCreateCharacter.encodeName(createDialog.input.getText().toString());
        if (name == null) { notice("CREATE_ERROR_WRONG_STRING"); return; }
        // Looks for the first free raw slot, not the first free shown position. Slots {0,1} taken
        // gives slot 2.
        int slot = 0;
        while (slot < 5 && occupied(slot)) slot++;
        // A full account or a creation still waiting returns silently, and the dialog stays open.
        if (slot == 5 || creating.pending()) return;
        createDialog.close();
        // The current revision is recorded so creating.observe can tell when the engine's answer
        // arrives.
        creating.begin(selectState()[7]);
        nativeCreateCharacter(slot, name, PcCreateCharacter.RACES[job][genders[job]], shape);
    }

    private void renameCharacter() {
        byte[] name = PcCreateCharacter.encodeName(renameDialog.input.getText().toString());
        // A name that cannot be encoded shows the strange-name notice; the dialog stays open.
        if (name == null) { notice("SELECT_CHANGE_FAILURE_STRANGE_NAME"); return; }
        // renaming.begin can refuse, for example while a rename waits; the dialog then stays open
        // and nothing is sent.
        if (!renaming.begin(order[shown], selectState())) return;
        renameDialog.close();
        nativeRenameCharacter(order[shown], name);
    }

    private void deleteCharacter() {
        Editable typed = deleteDialog.input.getText();
        // The code is copied into a char array, not a String, so it can be wiped after encoding.
        char[] chars = new char[typed.length()];
        typed.getChars(0, chars.length, chars, 0);
        // encodeCode gives null for a code it cannot use.
        byte[] code = PcDeleteCharacter.encodeCode(chars);
        Arrays.fill(chars, '\0');
        // The dialog closes before the checks, so a refused code does not leave it open.
        deleteDialog.close();
        // An unusable code or no selection shows failure text 2 and sends nothing.
        if (code == null || shown < 0) { notice(PcDeleteCharacter.failureKey(2)); return; }
        // The revision before the request is recorded; selectTick waits for word 7 to move away
        // from it.
        revision = selectState()[7];
        deleting = true;
        nativeDeleteCharacter(order[shown], code);
    }

    /** Follows the preview and the answers to create, rename and delete requests. */
    private void selectTick() {
        // A value of 0 or more means the preview is shown.
        int preview = nativeGetIntroReady();
        long now = SystemClock.uptimeMillis();
        selectView.nativePreviewVisible(preview >= 0);
        // The creation motion timer starts once the preview is ready and is reset whenever it is
        // not.
        if (preview >= 0) creating.motionReady(now);
        else creating.invalidateMotion();
        int[] state = selectState();
        // observe returns true for a failed creation answer; its code in word 5 becomes the
        // failure text.
        if (creating.observe(state[7], state[3])) notice(PcCreateCharacter.failureKey(state[5]));
        // After a finished creation the slots are re-read and the select screen shown once
        // mayReturn allows it.
        if (creating.mayReturn(now)) {
            creating.reset();
            readSlots();
            show(selectView);
        }
        int renamed = renaming.observe(state);
        // 1 is a finished rename and re-reads the slots; 2 is a failure and shows its text when
        // one exists.
        if (renamed == 1) readSlots();
        else if (renamed == 2 && renaming.failureKey() != null) notice(renaming.failureKey());
        // Any move of the revision away from the one recorded ends the wait. An answer of 3 is a
        // delete and re-reads the slots; any other shows the failure from word 5.
        if (deleting && state[7] != revision) {
            deleting = false;
            if (state[3] == 3) readSlots();
            else notice(PcDeleteCharacter.failureKey(state[5]));
        }
    }

    private int[] selectState() {
        int[] state = nativeGetSelectState();
        // A null or short array is replaced by 11 zeros, so callers can index up to word 10
        // without checks.
        return state != null && state.length >= 11 ? state : new int[11];
    }

    private void notice(String key) {
        // The key itself is shown when the locale has no text for it.
        status.setText(locale.text(key, key));
    }

    // The in-game HUD.

    /** Builds the HUD once, on the root under the status line, and shows it. */
    private void openHud() {
        // The HUD is built on the first game entry and reused on later entries; closeHud only
        // hides it.
        if (hud == null) buildHud();
        hud.setVisibility(View.VISIBLE);
        controls.setVisibility(View.VISIBLE);
        quickbar.setVisibility(View.VISIBLE);
        emoticons.setVisibility(View.VISIBLE);
        menu.setVisibility(View.VISIBLE);
        // The taskbar is shown only when its PC art is present.
        if (taskbar.hasPcAssets()) taskbar.setVisibility(View.VISIBLE);
        nameplates.setVisibility(View.VISIBLE);
        for (View view : new View[] {chatInfo, chatInput, notices}) setGameVisible(view, true);
        // The profile key is "account:slot", for example "demo:3" when the selected shown position
        // maps to raw slot 3. With no selection, slot 0 is used.
        quickbar.setProfile(accountName + ":" + (shown < 0 ? 0 : order[shown]));
        // The device activity view gets the selected character's race (codes[0], or 0 without
        // codes) and name.
        if (shown >= 0) deviceActivity.setCharacter(slots[order[shown]].length > 0 ? slots[order[shown]][0] : 0, names[order[shown]]);
        autoHunt.setProfile(accountName + ":" + (shown < 0 ? 0 : order[shown]));
        autoPotion.setProfile(accountName + ":" + (shown < 0 ? 0 : order[shown]));
    }

    private void closeHud() {
        // Leaving the game before the HUD was built has nothing to hide.
        if (hud == null) return;
        for (View view : new View[] {chatInfo, chatInput, notices}) setGameVisible(view, false);
        // Controls are released on leaving the game, as they are in onPause.
        controls.release();
        chatInfo.clear();
        // Chat lines over heads are cleared, so they do not come back with the next character.
        nameplates.clearChat();
        hud.setVisibility(View.GONE);
    }

    private static void setGameVisible(View view, boolean visible) {
        // A view that is neither chat view is cast to PcNoticeView, so only the three views listed
        // by the callers may be passed.
        if (view instanceof PcChatInfoView) ((PcChatInfoView) view).setGameVisible(visible);
        else if (view instanceof PcChatInputView) ((PcChatInputView) view).setGameVisible(visible);
        else ((PcNoticeView) view).setGameVisible(visible);
    }

    private void buildHud() {
        try {
            // The HUD's font is loaded again into the field; onCreate kept its copy in a local.
            font = PcAssets.font(getAssets(), "pc/ui/intro-controls/tahoma.ttf");
            // try-with-resources closes each asset stream after its table is loaded.
            try (java.io.InputStream stream = PcAssets.open(getAssets(), "pc/locale/tr/item_proto.txt")) {
                proto = PcItemProto.load(stream);
            }
            PcSkillText skillText;
            try (java.io.InputStream stream = PcAssets.open(getAssets(), "pc/locale/tr/skilldesc.txt")) {
                skillText = PcSkillText.load(stream);
            }
            skills = new PcPlayerSkills(getAssets());
            voice = new PcVoiceChat(this);
            voice.setActive(true);
            chatLocale = new PcChatLocale(this);
            PcThinBoard thin = PcThinBoard.load(getAssets(), "pc/ui/intro-controls/");
            PcThinBoard board = PcThinBoard.load(getAssets(), "pc/ui/intro-controls/", "board");
            hud = new FrameLayout(this);
            // Inserted at the status line's index, which puts the HUD below the status line so the
            // line still draws on top.
            root.addView(hud, root.indexOfChild(status), new FrameLayout.LayoutParams(-1, -1));
            nameplates = new PcNameplatesView(this, font);
            controls = new MobileWorldControlsView(this, font, worldListener());
            quickbar = new MobileQuickbarView(this, font, quickbarListener());
            emoticons = new PcEmoticonView(this, font, MainActivity::nativeSendEmoticon);
            taskbar = new PcTaskbarView(this);
            menu = new PcMobileMenuView(this, font);
            chatInfo = new PcChatInfoView(this, font);
            chatInput = new PcChatInputView(this, font, chatLocale);
            notices = new PcNoticeView(this, font);
            // The atlas field is assigned on the next line; the lambda reads it only when the
            // minimap is tapped.
            minimap = new PcMinimapView(this, () -> atlas.toggle(), () -> {}, () -> {});
            atlas = new PcAtlasView(this);
            atlasFrame = new FrameLayout(this);
            targetBoard = new PcTargetBoardView(this, thin, font, MainActivity::nativeClearTarget);
            targetInfo = new PcTargetInfoView(this, font, thin, board, targetHost());
            affects = new PcSkillAffectView(this, skills, font, thin);
            party = new PcLootPartyView(this, font, proto, skillText, thin, voice, this::gameNotice);
            restart = new PcRestartPanel(this, font, board, () -> nativeRestart(false), () -> nativeRestart(true));
            chatLog = new PcChatLogView(this, font, chatLocale, chatLogListener());
            caption = new PcHudCaptionView(this, font);
            // Order matters. buildItems makes useDialog, which buildCharacter's AFK controller
            // needs. buildCharacter makes question and notifications, which the trade and social
            // windows use. buildTrade makes community and exchange, which buildSocial and the item
            // workshop read.
            buildItems(thin, board);
            buildCharacter(thin, board);
            buildTrade(thin, board);
            buildSocial(thin, board);
            buildEvents(thin, board);
            buildUpgrades(thin, board);
        } catch (IOException error) {
            throw new IllegalStateException("PC game content unavailable", error);
        }
        // Views added later draw above and take touches first.
        hud.addView(nameplates, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(chatInfo, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(notices, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(affects, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(minimap, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(party, new FrameLayout.LayoutParams(-1, -1));
        // The target board wraps its content; layoutHud later places it at the top centre.
        hud.addView(targetBoard, new FrameLayout.LayoutParams(-2, -2));
        hud.addView(quickbar, new FrameLayout.LayoutParams(-1, -1));
        // The taskbar and the menu are given design sizes and scaled in layoutHud.
        hud.addView(taskbar, new FrameLayout.LayoutParams(MobileHudLayout.STATUS_WIDTH, PcTaskbarView.HEIGHT_PX));
        hud.addView(menu, new FrameLayout.LayoutParams(MobileHudLayout.MENU_WIDTH, MobileHudLayout.MENU_HEIGHT));
        hud.addView(emoticons, new FrameLayout.LayoutParams(-1, -1));
        hud.addView(chatInput, new FrameLayout.LayoutParams(-2, -2));
        hud.addView(targetInfo, new FrameLayout.LayoutParams(-1, -1));
        // The atlas keeps its logical size inside a frame that layoutHud scales.
        atlasFrame.addView(atlas, new FrameLayout.LayoutParams(atlas.logicalWidth(), atlas.logicalHeight()));
        hud.addView(atlasFrame, new FrameLayout.LayoutParams(atlas.logicalWidth(), atlas.logicalHeight()));
        // The restart panel stays hidden until hudTick sees the character dead.
        restart.setVisibility(View.GONE);
        hud.addView(restart);
        hud.addView(chatLog, new FrameLayout.LayoutParams(-1, -1));
        // The windows fill the HUD in this order. The question, the item dialogs and the attached
        // item come last among them, so they draw over any window.
        for (View view : new View[] {playerWindow, questView, musicHost, radioHost, community, guild, guildLand, duel, exchange, shop, storage, business, itemShop,
                dragonSoul, cube, craft, npcWorkshop, itemWorkshop, refine, progression, autoHunt, autoPotion,
                systemMenu, zodiac, growthPet, battlePass, deviceActivity, events, fishing, itemStage, belt, tooltip, card,
                attachDialog, useDialog, pickDialog, dropDialog, question, attached}) {
            hud.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        // The GM mail mark sits at the top right, 120 dp down.
        FrameLayout.LayoutParams mark = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        mark.topMargin = PatcherStyle.dp(this, 120);
        mark.rightMargin = PatcherStyle.dp(this, 8);
        hud.addView(gmMail, mark);
        // The event mark sits at the top, 128 dp from the right edge.
        FrameLayout.LayoutParams alarm = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        alarm.topMargin = PatcherStyle.dp(this, 8);
        alarm.rightMargin = PatcherStyle.dp(this, 128);
        hud.addView(eventMark, alarm);
        // The caption is added last, so it draws above every HUD view.
        hud.addView(caption, new FrameLayout.LayoutParams(-1, -1));
        // A pivot of 0,0 scales these views from their top left, so setX and setY in layoutHud
        // place that corner.
        for (View scaled : new View[] {taskbar, menu, atlasFrame}) {
            scaled.setPivotX(0);
            scaled.setPivotY(0);
        }
        quickbar.setSkills(skills);
        quickbar.setEmotionIcons(emoticons::shortcutIcon);
        // The quickbar reports its button geometry to the world controls, which use it for their
        // own touch areas.
        quickbar.setGeometryListener(controls::setButtonGeometry);
        emoticons.setDragHost(emoticonDrag());
        taskbar.setMobileStatusOnly();
        taskbar.setExpTouchListener(new PcTaskbarView.ExpTouchListener() {
            @Override public void show(float x, float y, String text) { caption.show(x, y, text, hudScale); }
            @Override public void hide() { caption.hide(); }
        });
        menu.setCaptionListener(new PcMobileMenuView.CaptionListener() {
            @Override public void show(float x, float top, String label) { caption.show(x, top, label, hudScale); }
            @Override public void hide() { caption.hide(); }
        });
        // Submitting the chat input sends each packet it produces as a chat line of its type.
        chatInput.setOnSubmit(() -> chatInput.submitTo(packet -> nativeSendChat(packet.type, packet.text)));
        // The chat history learns when input is open, so it can show itself for editing.
        chatInput.setOnStateChanged(() -> chatInfo.setEditing(chatInput.isOpen()));
        chatInput.setOnOpenLog(() -> chatLog.open(chatInfo.history()));
        targetBoard.setTargetInfo(targetInfo::toggle);
        targetBoard.setPartyInvite(party::inviteTarget);
        // The atlas re-centres whenever its logical size changes.
        atlas.setSizeChanged(this::placeAtlas);
        menu.setAction(PcMobileMenuView.Action.INVENTORY, this::toggleInventory);
        // The menu's button state is set from the window after the toggle, so the two stay in
        // step.
        menu.setAction(PcMobileMenuView.Action.CHARACTER, () -> {
            if (playerWindow.isOpen()) playerWindow.close(); else playerWindow.open();
            menu.setWindowOpen(PcMobileMenuView.Action.CHARACTER, playerWindow.isOpen());
        });
        menu.setAction(PcMobileMenuView.Action.SETTINGS, systemMenu::open);
        menu.setAction(PcMobileMenuView.Action.COMMUNITY, community::toggle);
        menu.setAction(PcMobileMenuView.Action.BATTLE_PASS, battlePass::toggle);
        menu.setAction(PcMobileMenuView.Action.AUTO_HUNT, autoHunt::toggle);
        menu.setAction(PcMobileMenuView.Action.RADIO, () -> {
            radio.toggle();
            menu.setWindowOpen(PcMobileMenuView.Action.RADIO, radio.isOpen());
        });
        // Relaid out only when the HUD's size changes; a move alone does not redo the layout.
        hud.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) layoutHud(r - l, b - t);
        });
    }

    // The item windows: inventory, extra inventory, equipment, belt and money bar, the item card,
    // tooltip and the dialogs of use, split, drop and stone attach.

    private void buildItems(PcThinBoard thin, PcThinBoard board) throws IOException {
        PcButtonSkin buttons = PcButtonSkin.load(getAssets(), "pc/ui/intro-controls/", "middle_button_01.sub",
                "middle_button_02.sub", "middle_button_03.sub");
        // The stone attach rules come from a table in the common locale assets.
        try (java.io.InputStream stream = PcAssets.open(getAssets(), "pc/locale/common/item_attach.tsv")) {
            attachPolicy = new PcAttachMetinPolicy(stream);
        }
        detachPolicy = new PcDetachPolicy(getAssets());
        refinePolicy = new PcRefinePolicy(getAssets());
        // Both tooltip texts open in one try and close together.
        try (java.io.InputStream item = PcAssets.open(getAssets(), "pc/locale/tr/tooltip_item.txt");
             java.io.InputStream ui = PcAssets.open(getAssets(), "pc/locale/tr/tooltip_ui.txt")) {
            tooltipLocale = PcTooltipLocale.load(item, ui);
        }
        // The item windows get their own stage, whose panels PcInventoryCompanionLayout places as
        // a group.
        itemStage = new FrameLayout(this);
        inventory = new PcInventoryView(this, font);
        extraInventory = new PcInventoryView(this, font, true);
        equipment = new PcEquipmentView(this, font);
        // The sidebar's two buttons toggle the equipment and the extra inventory, each remembered
        // by PcSplitInventory.
        sidebar = new PcInventorySidebar(this, () -> togglePanel(equipment), () -> togglePanel(extraInventory));
        money = new PcMoneyBarView(this, board, font);
        stagePanel(inventory, PcInventoryView.WIDTH_PX, PcInventoryView.HEIGHT_PX);
        stagePanel(extraInventory, PcInventoryView.WIDTH_PX, 414);
        stagePanel(equipment, PcEquipmentView.WIDTH_PX, PcEquipmentView.HEIGHT_PX);
        stagePanel(sidebar, PcInventorySidebar.WIDTH, PcInventorySidebar.HEIGHT);
        // The money bar goes into the inventory's host one inventory height down, so it moves and
        // scales with the inventory.
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(PcInventoryView.WIDTH_PX, PcMoneyBarView.HEIGHT_PX);
        below.topMargin = PcInventoryView.HEIGHT_PX;
        ((FrameLayout) inventory.getParent()).addView(money, below);
        belt = new PcBeltInventory(this, font, beltHost());
        card = new MobileItemCard(this, font, board, thin, buttons);
        tooltip = new PcItemTooltipView(this, thin, font);
        attached = new PcAttachedItemView(this, font);
        useDialog = new PcItemUseDialog(this, font, board, buttons);
        pickDialog = new PcPickItemDialog(this, font, board, buttons);
        dropDialog = new PcDropDialog(this, font, board, thin);
        attachDialog = new PcAttachMetinDialog(this, font, board, thin, buttons, tooltipLocale);
        // The flag tells the listener which inventory view is dragging, for draggedVnum and
        // itemVnumAt.
        inventory.setOnItemUse(inventoryListener(false));
        extraInventory.setOnItemUse(inventoryListener(true));
        inventory.setOnItemAction(this::itemCard);
        extraInventory.setOnItemAction(this::itemCard);
        inventory.setOnClose(this::toggleInventory);
        extraInventory.setOnClose(() -> togglePanel(extraInventory));
        equipment.setOnItemUse(equipmentListener());
        equipment.setOnItemAction(this::equipmentCard);
        equipment.setOnClose(() -> togglePanel(equipment));
        // A new equipment page can change its size, so the item windows are placed again.
        equipment.setOnPageChanged(this::placeItems);
    }

    private void stagePanel(View panel, int width, int height) {
        // Each panel gets its own host, scaled from its top left by the companion layout.
        FrameLayout host = new FrameLayout(this);
        itemStage.addView(host, new FrameLayout.LayoutParams(width, height));
        host.addView(panel, new FrameLayout.LayoutParams(width, height));
        host.setPivotX(0);
        host.setPivotY(0);
        // Panels start hidden; toggleInventory and togglePanel show them.
        panel.setVisibility(View.GONE);
    }

    /** The inventory opens and closes from the HUD's menu, with the panels it was last shown with. */
    private void toggleInventory() {
        // Opens when the inventory is not visible, closes when it is.
        boolean open = inventory.getVisibility() != View.VISIBLE;
        inventory.setVisibility(open ? View.VISIBLE : View.GONE);
        money.setVisibility(open ? View.VISIBLE : View.GONE);
        sidebar.setVisibility(open ? View.VISIBLE : View.GONE);
        // The equipment and the extra inventory open with the inventory only if PcSplitInventory
        // remembers them as shown with it.
        equipment.setVisibility(open && PcSplitInventory.together(this, "equipment") ? View.VISIBLE : View.GONE);
        extraInventory.setVisibility(open && PcSplitInventory.together(this, "extra") ? View.VISIBLE : View.GONE);
        // Closing the inventory also closes its card, tooltip and attached item.
        if (!open) closeItemPopups();
        menu.setInventoryOpen(open);
        placeItems();
    }

    private void togglePanel(View panel) {
        boolean open = panel.getVisibility() != View.VISIBLE;
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
        // Remembers the choice, so the next inventory opening shows the same panels.
        PcSplitInventory.together(this, panel == equipment ? "equipment" : "extra", open);
        placeItems();
    }

    private void placeItems() {
        // Nothing is placed before the item stage exists or before the HUD has a width.
        if (itemStage == null || hud.getWidth() == 0) return;
        PcInventoryCompanionLayout.apply(itemStage, inventory, sidebar, equipment, extraInventory, money,
                hud.getWidth(), hud.getHeight(), 0, 0,
                MobileHudLayout.touchScale(hud.getWidth(), hud.getHeight(), getResources().getDisplayMetrics().density));
    }

    private void closeItemPopups() {
        card.close();
        tooltip.hide();
        attached.hide();
        // -1 clears the card highlight in both views.
        inventory.setCardSelection(-1);
        equipment.setCardSelection(-1);
    }

    /** One frame of the item windows: the engine's inventory into every view that shows it. */
    private void itemsTick(int[] state) {
        inventoryState = state;
        for (PcInventoryView view : new PcInventoryView[] {inventory, extraInventory}) {
            // Both inventory views get the same snapshot; the extension state is fetched for each
            // one.
            view.setInventoryState(state);
            view.setExtensionState(nativeGetExtensionState());
        }
        // Highlights are read through their own snapshot and shown in the main inventory only.
        inventory.setHighlights(highlightSnapshot.read(MainActivity::nativeReadHighlights));
        equipment.setInventoryState(state);
        money.setMoneyState(state, nativeGetGayaState());
        // The belt is told whether the inventory is shown, so it can place itself beside it.
        belt.update(inventory.isShown(), equipment, state, hudScale);
        // The ride button's state combines the engine's ride words with the mount costume worn in
        // this snapshot.
        quickbar.setRideState(PcRidePolicy.state(nativeGetRideState(), wornMount(state), null));
        PcInventoryExtensionNotice.Result result = extensionNotice.poll(extending, nativeGetExtensionResult());
        if (result != null) {
            extending = false;
            // kind 2 is a finished extension, anything else a need; "%d" becomes the required
            // count, for example 3.
            gameNotice(PcGameLocale.current().text(result.kind == 2 ? "INVENTORY_EXTEND_DONE" : "INVENTORY_EXTEND_NEED")
                    .replace("%d", Integer.toString(result.required)));
        }
    }

    private boolean itemsBack() {
        // The item dialogs close first, then the card, and last the inventory itself.
        if (useDialog.isShown()) { useDialog.close(); return true; }
        if (pickDialog.isShown()) { pickDialog.close(); return true; }
        if (dropDialog.isShown()) { dropDialog.close(); return true; }
        if (attachDialog.isShown()) { attachDialog.close(); return true; }
        if (card.isShown()) { closeItemPopups(); return true; }
        if (inventory.isShown()) { toggleInventory(); return true; }
        return false;
    }

    private boolean itemsAt(float x, float y) {
        // An open use, split or attach dialog claims every touch, so the world gets none while it
        // is up.
        return card.hitScreen(x, y) || dropDialog.hitScreen(x, y) || belt.hitScreen(x, y)
                || useDialog.isShown() || pickDialog.isShown() || attachDialog.isShown()
                || inside(inventory, x, y) || inside(extraInventory, x, y) || inside(equipment, x, y)
                || inside(sidebar, x, y) || inside(money, x, y);
    }

    /** The mount costume worn in the equipment, if any. */
    private PcItemProto.Entry wornMount(int[] state) {
        // An invalid snapshot has no records to search.
        if (!PcInventoryState.valid(state)) return null;
        // Records start at word 3 and are ITEM_WORDS long; each begins with window, cell and vnum,
        // as count() reads them.
        for (int i = 3; i < state.length; i += PcInventoryState.ITEM_WORDS) {
            // Only records in window 2 (equipment) are looked up in the item table.
            PcItemProto.Entry entry = state[i] == 2 ? proto.get(state[i + 2]) : null;
            if (entry != null && "COSTUME_MOUNT".equals(entry.subType)) return entry;
        }
        return null;
    }

    /** The engine's detail record of an item, null when it has none for that cell. */
    private PcItemDetail detail(int window, int cell, int vnum) {
        // Gives null when the engine has no detail for the cell; the window, cell and vnum are
        // passed on to the parse.
        return PcItemDetail.parse(nativeGetItemDetail(window, cell), window, cell, vnum);
    }

    private PcAttachTooltipDocument document(int window, int cell, int vnum) {
        PcItemDetail item = detail(window, cell, vnum);
        // No detail means no tooltip, and the callers then open nothing.
        return item == null ? null : PcAttachTooltipDocument.item(item, proto, tooltipLocale);
    }

    private int count(int window, int cell) {
        // Copied into a local, so the whole search reads one snapshot.
        int[] state = inventoryState;
        if (!PcInventoryState.valid(state)) return 0;
        for (int i = 3; i < state.length; i += PcInventoryState.ITEM_WORDS) {
            // A matching record with vnum 0 is an empty cell and counts 0; otherwise its fourth
            // word is the count.
            if (state[i] == window && state[i + 1] == cell) return state[i + 2] == 0 ? 0 : state[i + 3];
        }
        return 0;
    }

    /** A tapped inventory item opens its card: use, move, split and close. */
    private void itemCard(int cell, int vnum, float x, float y) {
        // An open crafting panel or NPC workshop takes the tapped item.
        if (craft.selectInventory(cell, vnum) || npcWorkshop.selectInventory(cell, vnum)) return;
        // An item without a detail record opens no card.
        PcAttachTooltipDocument item = document(1, cell, vnum);
        if (item == null) return;
        int stack = count(1, cell);
        inventory.setCardSelection(cell);
        // The card gets use, attach to the cursor by count, split (only for a stack above 1) and
        // dismiss, which clears the selection.
        card.open(item, vnum, stack, PcGameLocale.current().text("MOBILE_USE"),
                () -> { closeItemPopups(); useItem(cell, vnum); },
                () -> { card.close(); inventory.attachSelectedCount(cell, stack); },
                stack > 1 ? () -> { card.close(); split(cell, stack); } : null,
                () -> inventory.setCardSelection(-1), x, y, hudScale);
    }

    private void equipmentCard(int cell, int vnum, float x, float y) {
        // Equipment items open the card with a count of 1 and no split action.
        PcAttachTooltipDocument item = document(2, cell, vnum);
        if (item == null) return;
        equipment.setCardSelection(cell);
        // The card's action unequips through nativeUseItem on window 2.
        card.open(item, vnum, 1, PcGameLocale.current().text("MOBILE_UNEQUIP"),
                () -> { closeItemPopups(); nativeUseItem(2, cell, vnum); }, null, null,
                () -> equipment.setCardSelection(-1), x, y, hudScale);
    }

    private void split(int cell, int stack) {
        // The picked count is attached to the cursor from the cell, as a drag of part of the
        // stack.
        pickDialog.openMobile(stack, hudScale, picked -> inventory.attachSelectedCount(cell, picked));
    }

    /** Items that the policy names ask before they are used. */
    private void useItem(int cell, int vnum) {
        // The business window and the growth pet may each claim the item first; the item is used
        // only if neither does.
        if (business.useInventoryItem(cell, vnum) || growthPet.selectFeedItem(cell, vnum)) return;
        // Items that PcItemUsePolicy names open the confirmation; the rest are used at once.
        if (PcItemUsePolicy.requiresConfirmation(vnum)) useDialog.open(() -> nativeUseItem(1, cell, vnum));
        else nativeUseItem(1, cell, vnum);
    }

    private void inspect(int window, int cell, int vnum, float x, float y) {
        PcAttachTooltipDocument item = document(window, cell, vnum);
        // No detail, no tooltip.
        if (item != null) tooltip.show(item, x, y);
    }

    /** Asks before an item dropped out of its window leaves the inventory: drop or destroy. */
    private void dropItem(int window, int cell, int vnum, int count) {
        PcItemProto.Entry entry = proto.get(vnum);
        // An item missing from the table shows an empty name. The two actions passed are drop and
        // destroy.
        dropDialog.openActions(entry == null ? "" : entry.name, vnum, count, count, 1 | 2,
                () -> nativeDropItem(window, cell, count), () -> nativeDestroyItem(window, cell), null);
        // Cancelling the dialog does nothing more.
        dropDialog.setCancelAction(() -> {});
    }

    /** Where a dragged inventory item lands outside the inventory: equipment, belt, quickbar or the ground. */
    private void droppedOutside(int cell, int vnum, int count, float x, float y) {
        // Windows that take items from the inventory come first: trade, storage, business.
        PcItemDetail item = detail(1, cell, vnum);
        // Windows that take inventory items are asked in order; the first that accepts the drop
        // ends the search.
        if (item != null && (exchange.dropInventory(item, x, y) || business.dropInventory(item, x, y))) return;
        if (item != null && (dragonSoul.dropItem(item, x, y) || cube.dropItem(item, x, y))) return;
        if (craft.dropInventory(cell, vnum, x, y) || npcWorkshop.dropInventory(cell, vnum, x, y)) return;
        // Storage gets the detail's first word, or 0 when there is no detail.
        if (storage.dropInventory(item == null ? 0 : item.words[0], cell, vnum, count, x, y)) return;
        // An equipment slot is looked for only while equipment is shown.
        int slot = equipment.isShown() ? equipment.slotAtScreen(x, y) : -1;
        if (slot >= 0) {
            // A slot refused by PcEquipmentDropPolicy still ends the drop, so nothing is moved and
            // the item is not dropped on the ground.
            if (PcEquipmentDropPolicy.accepts(proto.get(vnum), slot)) nativeMoveItem(1, cell, 2, slot, 1);
            return;
        }
        if (belt.dropInventory(cell, vnum, count, x, y)) return;
        int quick = quickbar.dropSlot(x, y);
        // A quickbar slot binds the item by vnum; anywhere else asks to drop or destroy it.
        if (quick >= 0) quickbar.bindItem(vnum, quick);
        else dropItem(1, cell, vnum, count);
    }

    private PcInventoryView.ItemUseListener inventoryListener(boolean extra) {
        return new PcInventoryView.ItemUseListener() {
            @Override public void onItemUseRequested(int cell, int vnum) { useItem(cell, vnum); }
            @Override public void onItemDragPosition(android.graphics.Bitmap icon, int count, float x, float y) {
                attached.show(icon, count, x, y);
                // Looks at whichever of the two inventory views the drag came from.
                int vnum = (extra ? extraInventory : inventory).draggedVnum();
                if (equipment.isShown()) equipment.setDragHoverAtScreen(x, y, proto.get(vnum));
                belt.externalDrag(vnum, x, y);
                quickbar.hoverSkill(x, y);
                storage.hoverInventory(vnum, x, y);
            }
            @Override public void onItemDragEnded() {
                attached.hide();
                // Every hover state a drag can set is cleared, whichever window it was over.
                equipment.clearDragHover();
                belt.clearDrag();
                quickbar.clearDrop();
                storage.clearHover();
                exchange.clearDragHover();
                business.clearDragHover();
            }
            @Override public void onItemDroppedOutside(int cell, int vnum, int count, float x, float y) { droppedOutside(cell, vnum, count, x, y); }
            @Override public void onItemMoveRequested(int from, int to, int vnum, int count) {
                // A target vnum of 0 is an empty cell, which is a plain move.
                int target = (extra ? extraInventory : inventory).itemVnumAt(to);
                // null from itemOnItem is a move, true a use on the target, false a refusal.
                // Dropping one stack on another of the same vnum gives null and so a move.
                Boolean use = target == 0 ? null : itemOnItem(from, vnum, to, target);
                if (use == null) nativeMoveItem(1, from, 1, to, count);
                else if (use) useItemOnItem(from, vnum, to, target);
                else refuseItemOnItem(vnum, target);
            }
            @Override public void onItemSplitRequested(int cell, int vnum, int count) { split(cell, count); }
            @Override public void onItemInspectRequested(int cell, int vnum, float x, float y) { inspect(1, cell, vnum, x, y); }
            @Override public void onItemInspectMoved(float x, float y) { tooltip.move(x, y); }
            @Override public void onItemInspectDismissed() { tooltip.hide(); }
            @Override public Boolean onItemHoverUseEligible(int sourceCell, int sourceVnum, int targetCell, int targetVnum) {
                return itemOnItem(sourceCell, sourceVnum, targetCell, targetVnum);
            }
            @Override public void onSortRequested(boolean extraSort, int category) {
                // The engine's result code is shown as PcInventorySortLocale's text.
                gameNotice(PcInventorySortLocale.result(nativeSortInventory(extraSort, category)));
            }
            @Override public void onLockedSlot(int index) {
                // The request is marked, so itemsTick shows the result when
                // PcInventoryExtensionNotice reports one.
                extending = true;
                nativeExtendInventory(index);
            }
            @Override public boolean onShopItemSelected(int cell, int vnum) { return sellToShop(cell, vnum); }
            @Override public int itemCategory(int vnum) {
                PcItemProto.Entry entry = proto.get(vnum);
                // -1 for an item missing from the table, otherwise PcSplitInventory's category for
                // its vnum and type.
                return entry == null ? -1 : PcSplitInventory.classify(vnum, entry.type);
            }
        };
    }

    private PcEquipmentView.ItemUseListener equipmentListener() {
        return new PcEquipmentView.ItemUseListener() {
            @Override public void onItemUseRequested(int cell, int vnum) { nativeUseItem(2, cell, vnum); }
            @Override public void onItemInspectRequested(int cell, int vnum, float x, float y) { inspect(2, cell, vnum, x, y); }
            @Override public void onItemInspectMoved(float x, float y) { tooltip.move(x, y); }
            @Override public void onItemInspectDismissed() { tooltip.hide(); }
            @Override public void onItemDragPosition(android.graphics.Bitmap icon, int count, float x, float y) { attached.show(icon, count, x, y); }
            @Override public void onItemDroppedOutside(int cell, int vnum, int count, float x, float y) {
                // A drop on a shown inventory cell moves the item there; otherwise it asks to drop
                // or destroy.
                int target = inventory.isShown() ? inventory.cellAtScreen(x, y) : -1;
                if (target >= 0) nativeMoveItem(2, cell, 1, target, count);
                else dropItem(2, cell, vnum, count);
            }
            @Override public void onItemDragEnded() { attached.hide(); }
        };
    }

    private PcBeltInventory.Host beltHost() {
        return new PcBeltInventory.Host() {
            @Override public PcItemProto.Entry proto(int vnum) { return proto.get(vnum); }
            @Override public int inventoryCell(float x, float y) { return inventory.isShown() ? inventory.cellAtScreen(x, y) : -1; }
            @Override public void move(int fromWindow, int fromCell, int toWindow, int toCell, int vnum, int count) {
                nativeMoveItem(fromWindow, fromCell, toWindow, toCell, count);
            }
            // Window 6 is the belt's window for detail lookups.
            @Override public void inspect(int cell, int vnum, float x, float y) { MainActivity.this.inspect(6, cell, vnum, x, y); }
            @Override public void preview(int cell, int vnum, float x, float y) { MainActivity.this.inspect(6, cell, vnum, x, y); }
            @Override public void dismissPreview() { tooltip.hide(); }
            @Override public void attachment(android.graphics.Bitmap icon, int count, int vnum, float x, float y) {
                attached.show(icon, count, x, y);
                // The inventory shows the belt item's hover as an outside drag.
                inventory.externalDrag(vnum, x, y);
            }
            @Override public void clearAttachment() {
                attached.hide();
                inventory.clearExternalDrag();
            }
        };
    }

    // The character window, quests, the system menu, music and radio.

    private void buildCharacter(PcThinBoard thin, PcThinBoard board) throws IOException {
        PcButtonSkin buttons = PcButtonSkin.load(getAssets(), "pc/ui/intro-controls/", "middle_button_01.sub",
                "middle_button_02.sub", "middle_button_03.sub");
        // One question dialog serves the character, trade, social, event and upgrade windows;
        // askedBy tracks which window opened it.
        question = new PcQuestionDialog2(this, font, board, buttons);
        playerWindow = new PcPlayerWindow(this, font, thin, skills, proto, playerListener());
        questView = new PcQuestView(this, font, thin, board, questHost());
        // The quest list lives inside the character window.
        playerWindow.setQuestPanel(questView.questPanel());
        systemMenu = new PcSystemMenu(this, font, thin, board, systemListener());
        // The AFK controller reuses the item use dialog, which buildItems has created by now.
        afk = new PcAfkController(this, useDialog, this::gameNotice);
        systemMenu.setAfkController(afk);
        audio = new PcGameAudio(this, new PcGameAudio.Listener() {
            @Override public void changed() {
                // radio is assigned further down this method; the listener reads the field only
                // when audio reports a change.
                radio.refresh();
                systemMenu.refreshAudioLabel();
            }
            @Override public boolean command(String text) { return nativeSendCommand(text); }
            @Override public void click() { sounds.click(); }
            @Override public void focus(boolean granted) {}
        });
        musicList = new PcMusicListView(this, font, thin, audio);
        radio = new PcRadioView(this, font, thin, audio, () -> menu.setWindowOpen(PcMobileMenuView.Action.RADIO, radio.isOpen()));
        // The music list and the radio sit in hosts of fixed size that layoutHud scales and
        // centres.
        musicHost = new FrameLayout(this);
        musicHost.addView(musicList, new FrameLayout.LayoutParams(PcMusicListView.WIDTH, PcMusicListView.HEIGHT));
        radioHost = new FrameLayout(this);
        radioHost.addView(radio, new FrameLayout.LayoutParams(PcRadioView.WIDTH, PcRadioView.HEIGHT));
        worldSounds = new PcWorldSounds(this);
        worldSounds.setActive(true);
        // Used by whisperNotice and duel invitations, and cleared from onNewIntent.
        notifications = new PcGameNotifications(this);
    }

    /** One frame of the character window, quests, menu, audio and notices. */
    private void characterTick(int[] points) {
        String[] identity = nativeGetPlayerIdentity();
        // Three entries are needed: [0] the vid, [1] the name, [2] the guild; otherwise name and
        // guild are empty.
        boolean named = identity != null && identity.length >= 3;
        playerWindow.setState(points, named ? identity[1] : "", named ? identity[2] : "");
        playerWindow.setExtendedPoints(points);
        int[] features = nativeGetServerFeatureState();
        // A missing feature array gives a mask of 0.
        playerWindow.setServerFeatures(features != null && features.length > 0 ? features[0] : 0);
        playerWindow.setBonusState(points, nativeGetBonusTotals());
        playerWindow.refreshIfChanged();
        questView.update(true, nativeGetQuestPackets());
        // The loot filter syncs with the account once the network state is 9, in game.
        systemMenu.syncLootFilter(accountName, networkState == 9);
        afk.setProfile(accountName);
        afk.update(true);
        // Audio learns the network state and whether the activity is in the foreground.
        audio.update(networkState, !backgrounded);
        // One ducking factor from voice chat lowers the world sounds and the music alike.
        float duck = voice.duckFactor();
        worldSounds.setVoiceDuck(duck);
        audio.setVoiceDuck(duck);
        PcBatteryGuidance.offerOnce(this);
        notificationsTick();
    }

    /** Game events and whispers become Android notifications while the game is in the background. */
    private void notificationsTick() {
        // Asks for the community changes since the epoch and revision the whisper gate last saw.
        byte[] snapshot = PcCommunityView.notificationSnapshot(whisperGate.epoch, whisperGate.revision);
        PcCommunityState community = snapshot == null ? null : PcCommunityState.parse(snapshot);
        // Notifications update even without a community snapshot; only the whisper loop below
        // needs one.
        notifications.update(live, backgrounded, community, voice.notificationState());
        if (community == null) return;
        // The gate returns the whispers to notify, given whether the game is backgrounded.
        for (PcCommunityState.Message message : whisperGate.accept(community, backgrounded)) whisperNotice(message);
    }

    /** A whisper's notification: the sender's portrait, name and line; tapping it opens the game. */
    private void whisperNotice(PcCommunityState.Message message) {
        // CLEAR_TOP with SINGLE_TOP brings a running instance forward through onNewIntent. The
        // data URI differs per whisper revision, so each whisper gets its own PendingIntent, since
        // Intent.filterEquals compares the data.
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_VIEW)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(PcGameNotifications.EVENT, "whisper").putExtra("fenlemex_whisper_epoch", whisperGate.epoch)
                .putExtra("fenlemex_whisper_peer", message.peer)
                .setData(android.net.Uri.parse("fenlemex://event/" + whisperGate.epoch + "/whisper/" + message.revision));
        android.app.Notification.Builder builder = new android.app.Notification.Builder(this, "game_events")
                .setSmallIcon(R.drawable.korhan_notification)
                .setContentTitle(PcGameNotifications.plain(message.peer))
                .setContentText(PcGameNotifications.plain(message.text))
                .setContentIntent(android.app.PendingIntent.getActivity(this, 0, open,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setCategory(android.app.Notification.CATEGORY_MESSAGE);
        // The portrait is null until the engine has answered a portrait request; the notification
        // then has no large icon.
        android.graphics.Bitmap face = notifications.portrait(message.peer);
        if (face != null) builder.setLargeIcon(face);
        try {
            // The tag is "whisper:" plus the peer, so a newer whisper from the same peer replaces
            // the older notification.
            getSystemService(android.app.NotificationManager.class).notify("whisper:" + message.peer, 123, builder.build());
        } catch (SecurityException denied) {
            // Without the notification permission the whisper waits in the game.
        }
    }

    private boolean characterAt(float x, float y) {
        // An open quest that blocks the game claims every point.
        return playerWindow.hitScreen(x, y) || questView.hitScreen(x, y) || questView.blocksGame()
                || systemMenu.hitScreen(x, y) || musicList.hitScreen(x, y) || radio.hitScreen(x, y)
                || question.hitScreen(x, y);
    }

    private PcPlayerWindow.Listener playerListener() {
        return new PcPlayerWindow.Listener() {
            @Override public void action(int kind, int slot, int value) {
                // 1 uses the skill in the slot, 2 drops it on quickbar slot value, 3 upgrades it.
                if (kind == 1) nativeUseSkill(skills.id(slot));
                else if (kind == 2) quickbar.bindSkill(skills.id(slot), value);
                else if (kind == 3) nativeUpgradeSkill(slot);
            }
            @Override public void command(String text) { nativeSendCommand(text); }
            @Override public void emotion(int id) { nativeEmotion(id); }
            @Override public void bindEmotion(int id, int slot) { quickbar.bindEmotion(id, slot); }
            // Keeps the menu's character button in step with the window.
            @Override public void changed() { menu.setWindowOpen(PcMobileMenuView.Action.CHARACTER, playerWindow.isOpen()); }
            @Override public void cancelDrag() { attached.hide(); quickbar.clearDrop(); }
            @Override public void hover(float x, float y) { quickbar.hoverSkill(x, y); }
            @Override public int drop(float x, float y) { return quickbar.dropSlot(x, y); }
            // A dragged skill shows its icon with count 0.
            @Override public void dragSkill(int slot, android.graphics.Bitmap icon, float x, float y) { attached.show(icon, 0, x, y); }
        };
    }

    private PcQuestView.Host questHost() {
        return new PcQuestView.Host() {
            @Override public boolean reply(int epoch, int action, int value, int extra, byte[] text) {
                return nativeQuestReply(epoch, action, value, extra, text);
            }
            // Quest view changes need nothing more here.
            @Override public void changed() {}
            @Override public void questListChanged() { playerWindow.refreshQuest(); }
            @Override public int[] inventory() { return inventoryState; }
            // Only items in the item table can be picked in a quest.
            @Override public boolean selectable(int vnum) { return proto.get(vnum) != null; }
            @Override public PcAttachTooltipDocument itemTooltip(int vnum, int window, int cell) { return document(window, cell, vnum); }
            // Quest script commands go to the area map.
            @Override public void command(PcQuestScript.Command command) { atlas.questCommand(command); }
            @Override public void openQuestList(int index) {
                playerWindow.open();
                playerWindow.openQuest(index);
            }
        };
    }

    private PcSystemMenu.Listener systemListener() {
        return new PcSystemMenu.Listener() {
            @Override public void click() { sounds.click(); }
            @Override public void visibilityChanged() { menu.setWindowOpen(PcMobileMenuView.Action.SETTINGS, systemMenu.isOpen()); }
            @Override public void command(String text) { nativeSendCommand(text); }
            @Override public void channels() {
                String[] names = nativeGetChannelNames();
                int[] loads = nativeGetChannelLoads();
                // The channel list opens only when both arrays arrived; it reports a pick straight
                // to the engine.
                if (names != null && loads != null) systemMenu.showChannels(names, loads, nativeGetChannel(), MainActivity::nativeChangeChannel);
            }
            @Override public int reportOwner() {
                String[] identity = nativeGetPlayerIdentity();
                // The vid is parsed from the identity's first entry as decimal text; with no
                // identity the owner is 0.
                return identity == null || identity.length == 0 ? 0 : Integer.parseInt(identity[0]);
            }
            @Override public boolean reportSend(String report) { return nativePlayerReport(report); }
            @Override public void graphics(boolean fog, int shadowTarget, int shadowQuality) { nativeSetGraphics(fog, shadowTarget, shadowQuality); }
            @Override public void camera(int mode) { nativeSetCameraMode(mode); }
            @Override public void chooseMusic() {
                audio.beginSelection();
                musicList.open();
            }
            @Override public void radioShare(boolean shared) { audio.share(shared); }
            @Override public void platformLabels(boolean shown) { nameplates.setPlatformVisible(shown); }
            @Override public String musicName() { return audio.fieldMusic(); }
            @Override public void audioChanged() { audio.volumeChanged(); }
            @Override public void unavailable(String title) { gameNotice(title); }
        };
    }

    // Trade and shops: the trade window, NPC shop, storage, mail, lucky box, item shop and the
    // business window, with the community window that the mail's friends and blocks come from.

    private void buildTrade(PcThinBoard thin, PcThinBoard board) throws IOException {
        itemSizes = new PcItemSizes(getAssets());
        try (java.io.InputStream stream = PcAssets.open(getAssets(), "pc/locale/common/tooltip_apply.tsv")) {
            applyText = PcAffectText.load(stream);
        }
        community = new PcCommunityView(this, font, board, thin, voice, new PcCommunityView.Host() {
            @Override public void changed() {}
            @Override public void notice(String message) { gameNotice(message); }
            @Override public void command(String command) { nativeSendCommand(command); }
            // Trade, storage and mail items come as details and use inspectDetail for the tooltip.
            @Override public void inspect(PcItemDetail item, float x, float y) { inspectDetail(item, x, y); }
            @Override public String format(String text) { return chatLocale.formatServer(text); }
        });
        exchange = new PcExchangeView(this, font, board, new PcExchangeView.Host() {
            @Override public void inspect(PcItemDetail item, float x, float y) { inspectDetail(item, x, y); }
            @Override public void hideTooltip() { tooltip.hide(); }
            // Opening a trade also opens the inventory if it is closed.
            @Override public void inventory() { if (!inventory.isShown()) toggleInventory(); }
            @Override public int height(int vnum) { return itemSizes.height(vnum); }
            @Override public void notice(String text) { gameNotice(text); }
            // The trade's restricted classes are marked in the inventory view.
            @Override public void restrictions(int[] classes) { inventory.setExchangeRestrictions(classes); }
        });
        // The target board starts trades through the exchange window.
        targetBoard.setTrade(exchange::start);
        shop = new PcShopView(this, font);
        shop.setActions(shopActions());
        shop.setOnItemInspect(new PcShopView.ItemInspectListener() {
            // Window 3 is the NPC shop's window for detail lookups.
            @Override public void onItemInspectRequested(int cell, int vnum, float x, float y) { inspect(3, cell, vnum, x, y); }
            @Override public void onItemInspectMoved(float x, float y) { tooltip.move(x, y); }
            @Override public void onItemInspectDismissed() { tooltip.hide(); }
        });
        storage = new PcStorageView(this, font, board, new PcStorageView.Host() {
            @Override public int inventoryCell(float x, float y) { return inventory.isShown() ? inventory.cellAtScreen(x, y) : -1; }
            @Override public void inspect(PcItemDetail item, float x, float y) { inspectDetail(item, x, y); }
            @Override public int height(int vnum) { return itemSizes.height(vnum); }
            @Override public void opened() { if (!inventory.isShown()) toggleInventory(); }
            @Override public void dismiss() { tooltip.hide(); }
            @Override public boolean command(String text) { return nativeSendCommand(text); }
            @Override public void message(String text) { gameNotice(text); }
        });
        mailbox = new PcMailbox(this);
        luckyBox = new PcLuckyBox(this);
        itemShop = new PcItemShopView(this, font, proto, new PcItemShopView.Host() {
            @Override public void notice(String message) { gameNotice(message); }
            @Override public String name(int vnum) { PcItemProto.Entry entry = proto.get(vnum); return entry == null ? "" : entry.name; }
            @Override public void inspect(int vnum, float x, float y, String duration) {
                tooltip.show(PcAttachTooltipDocument.shopService(name(vnum), duration), x, y);
            }
            @Override public void hideTooltip() { tooltip.hide(); }
            @Override public void confirm(String message, String detail, Runnable accept, Runnable cancel) {
                // Item shop confirmations use the item shop's own UI scale.
                question.openItemShop(message, detail, itemShop.uiScale(), accept, cancel);
            }
        });
        // The taskbar's coin toggles the item shop and is drawn with the item shop's art.
        taskbar.setOnItemShopClick(itemShop::toggle, itemShop.art);
        equipment.setOnItemShop(itemShop::toggle);
        business = new PcIkarusBusinessView(this, font, businessHost());
        equipment.setOnMarket(business::toggle);
        // The GM mail mark is hidden at start; the mailbox shows it through setGmMailVisible.
        gmMail = new TextView(this);
        gmMail.setText(PcGameLocale.current().text("MAILBOX_GM_MAIL"));
        gmMail.setTextColor(0xFFFFE4A5);
        gmMail.setBackground(PatcherStyle.surface(this, true));
        gmMail.setVisibility(View.GONE);
        int pad = PatcherStyle.dp(this, 6);
        // The vertical padding is half the horizontal: 6 dp sides give 3 dp top and bottom.
        gmMail.setPadding(pad, pad / 2, pad, pad / 2);
    }

    /** One frame of the trade and shop windows. */
    private void tradeTick() {
        community.update();
        exchange.update();
        shop.update(nativeGetShopTable());
        // Storage gets the character's position before its update, so the update can close it at a
        // distance.
        storage.playerPosition(playerPosition());
        storage.update();
        mailbox.update(true);
        luckyBox.update(true);
        itemShop.update();
        business.update();
    }

    private boolean tradeBack() {
        // Windows are asked in this order, and the first that takes back stops the rest.
        return exchange.back() || storage.back() || community.back() || closeIfOpen(itemShop) || businessBack();
    }

    private boolean closeIfOpen(PcItemShopView view) {
        if (!view.isOpen()) return false;
        view.close();
        return true;
    }

    private boolean businessBack() {
        if (!business.isShown()) return false;
        // A shown business window takes back whatever its own back does.
        business.back();
        return true;
    }

    private boolean tradeAt(float x, float y) {
        return exchange.hitScreen(x, y) || storage.hitScreen(x, y) || community.hitScreen(x, y) || itemShop.hitScreen(x, y)
                || inside(shop, x, y) || inside(business, x, y) || inside(gmMail, x, y);
    }

    // Events and seasonal windows: the event list with its calendar and mini-games, the battle
    // pass, the zodiac dungeon's HUD, fishing, the growth pet and the device activity dashboard.

    private void buildEvents(PcThinBoard thin, PcThinBoard board) throws IOException {
        events = new PcEventWindow(this, font, board, thin, new PcEventWindow.Host() {
            // Yang is given unsigned, as yang() computes it.
            @Override public long gold() { return yang(); }
            @Override public int count(int item) { return inventoryCount(item); }
            @Override public void notice(String message) { gameNotice(message); }
            @Override public void inspect(int item, float x, float y) { inspectVnum(item, x, y); }
            @Override public String itemName(int item) { PcItemProto.Entry entry = proto.get(item); return entry == null ? "" : entry.name; }
            @Override public void yutSound() { sounds.yutThrow(); }
            @Override public boolean calendarCommand(String command) { return nativeSendCommand(command); }
            @Override public String calendarResponse(int request) { return nativeCalendarResponse(request); }
            @Override public String puzzleResponse() { return nativePuzzleResponse(); }
        });
        eventMark = new TextView(this);
        eventMark.setText(PcGameLocale.current().text("EVENT_ALARM_TITLE"));
        eventMark.setTextColor(0xFFFFE4A5);
        eventMark.setBackground(PatcherStyle.surface(this, true));
        int pad = PatcherStyle.dp(this, 6);
        eventMark.setPadding(pad, pad / 2, pad, pad / 2);
        // The event mark opens and closes the event window.
        eventMark.setOnClickListener(view -> events.toggle());
        battlePass = new PcBattlePassView(this, font, board, new PcBattlePassView.Host() {
            @Override public void notice(String text) { gameNotice(text); }
            // An unknown mob gives "".
            @Override public String mob(int vnum) { return PcGameLocale.current().mobName(vnum, ""); }
            @Override public String item(int vnum) { PcItemProto.Entry entry = proto.get(vnum); return entry == null ? "" : entry.name; }
            @Override public int itemHeight(int vnum) { return itemSizes.height(vnum); }
            @Override public void question(String title, String text, Runnable yes, Runnable no) { question.openDecision(title, text, yes, no); }
            @Override public int[] inventory() { return inventoryState; }
            @Override public void inventoryOpen() { if (!inventory.isShown()) toggleInventory(); }
            @Override public void click() { sounds.click(); }
            @Override public void inspect(int vnum, float x, float y) { inspectVnum(vnum, x, y); }
        });
        zodiac = new PcZodiacView(this, font, board, new PcZodiacView.Host() {
            @Override public boolean command(String value) { return nativeSendCommand(value); }
            @Override public void notice(String value) { gameNotice(value); }
            @Override public void question(String text, Runnable confirm) {
                question.open(text, "", confirm);
                // Marks the question as the zodiac's, so only the zodiac can take it back.
                askedBy("zodiac");
            }
            @Override public void dismissQuestion() { takeBack("zodiac"); }
            @Override public String item(int id) { PcItemProto.Entry entry = proto.get(id); return entry == null ? "" : entry.name; }
        });
        fishing = new PcFishingView(this, font, thin, new PcFishingView.Host() {
            @Override public boolean send(int state, int value, int associated) { return nativeFishingAction(state, value, associated); }
            @Override public void notice(String text) { gameNotice(text); }
            @Override public void changed() {}
        });
        growthPet = new PcGrowthPetView(this, font, board, new PcGrowthPetView.Host() {
            @Override public void notice(String text) { gameNotice(text); }
            @Override public void refreshInventory() { inventory.invalidate(); }
            @Override public void inventory() { if (!inventory.isShown()) toggleInventory(); }
            @Override public String name(int vnum) { PcItemProto.Entry entry = proto.get(vnum); return entry == null ? "" : entry.name; }
            @Override public boolean feedType(int type, int vnum) {
                // Time is fed with pet food, item experience with weapons, armour and pet experience food.
                PcItemProto.Entry entry = proto.get(vnum);
                if (entry == null) return false;
                // Type 0 feeds time; any other type feeds item experience.
                if (type == 0) return "PET_FEEDSTUFF".equals(entry.subType) || "PET_PRIMIUM_FEEDSTUFF".equals(entry.subType);
                return "ITEM_WEAPON".equals(entry.type) || "ITEM_ARMOR".equals(entry.type) || "PET_EXPFOOD".equals(entry.subType);
            }
        });
        // Empty texts are not shown as notices.
        deviceActivity = new PcDeviceActivityView(this, font, board, null, text -> { if (!text.isEmpty()) gameNotice(text); });
        // The affect view gets the device activity view through this call.
        affects.setDeviceActivity(deviceActivity);
    }

    /** One frame of the event windows. */
    private void eventsTick() {
        float[] pose = new float[4];
        // placed is false when the engine has no pose; the position is then [0, 0, 0].
        boolean placed = PcMinimapView.nativeReadPose(pose);
        events.playerPosition(new int[] {placed ? 1 : 0, Math.round(pose[0]), Math.round(pose[1])});
        events.update();
        int[] features = nativeGetServerFeatureState();
        // A missing feature array disables the battle pass in the window and the menu.
        boolean pass = features != null && features.length > 0 && PcServerFeatures.enabled(features[0], PcServerFeatures.BATTLE_PASS);
        battlePass.setFeatureEnabled(pass);
        menu.setBattlePassEnabled(pass);
        battlePass.update();
        menu.setWindowOpen(PcMobileMenuView.Action.BATTLE_PASS, battlePass.isShown());
        zodiac.update();
        // Fishing and device activity are told whether the network state is 9, in game.
        fishing.update(networkState == 9, nativeGetFishingState());
        growthPet.update();
        deviceActivity.update(networkState == 9);
    }

    private boolean eventsBack() {
        return fishing.back() || events.back() || battlePass.back() || zodiac.back() || growthPet.back();
    }

    private boolean eventsAt(float x, float y) {
        // A fishing panel that blocks the game claims every point.
        return fishing.blocksGame() || events.hitScreen(x, y) || battlePass.hitScreen(x, y) || zodiac.hitScreen(x, y)
                || growthPet.hitScreen(x, y) || deviceActivity.hitScreen(x, y) || inside(eventMark, x, y);
    }

    /** How many of an item the inventory holds. */
    private int inventoryCount(int vnum) {
        int count = 0;
        if (PcInventoryState.valid(inventoryState)) {
            // i + 3 < length makes sure the count word exists. Only window 1 records are counted,
            // so vnum 27001 in two stacks of 10 and 5 gives 15.
            for (int i = 3; i + 3 < inventoryState.length; i += PcInventoryState.ITEM_WORDS) {
                if (inventoryState[i] == 1 && inventoryState[i + 2] == vnum) count += inventoryState[i + 3];
            }
        }
        return count;
    }

    /** An item known only by its vnum shown in the tooltip; vnum 0 hides it. */
    private void inspectVnum(int vnum, float x, float y) {
        // vnum 0 hides the tooltip.
        if (vnum == 0) { tooltip.hide(); return; }
        int[] words = new int[PcItemDetail.WORDS];
        // Words 3 and 4 are the vnum and count slots, the same words that card.open is given from
        // item.words elsewhere; the rest stay 0.
        words[3] = vnum;
        words[4] = 1;
        PcAttachTooltipDocument document = mailTooltip(PcItemDetail.parse(words, 0, 0, vnum));
        if (document != null) tooltip.show(document, x, y);
    }

    /** An item of another window (trade, storage, mail) shown in the tooltip. */
    private void inspectDetail(PcItemDetail item, float x, float y) {
        // A null item or a document that cannot be built shows no tooltip.
        PcAttachTooltipDocument document = item == null ? null : PcAttachTooltipDocument.item(item, proto, tooltipLocale);
        if (document != null) tooltip.show(document, x, y);
    }

    // Community, guild, guild land and duel: the community window from the menu, the target
    // board's social actions, the guild window with its marks, land and buildings, and duels.

    private void buildSocial(PcThinBoard thin, PcThinBoard board) throws IOException {
        guildLand = new PcAuxiliaryUi(this, font, board, thin, new PcAuxiliaryUi.Listener() {
            @Override public void changed() {}
            @Override public boolean command(String value) { return nativeSendCommand(value); }
            @Override public PcItemDetail detail(int window, int slot, int vnum) { return MainActivity.this.detail(window, slot, vnum); }
            // Guild land inspects need nothing here.
            @Override public void inspect(int window, int slot, int vnum) {}
            @Override public int[] inventory() { return inventoryState; }
            @Override public void inventoryVisible() { if (!inventory.isShown()) toggleInventory(); }
            @Override public PcItemProto.Entry proto(int vnum) { return proto.get(vnum); }
        });
        guild = new PcGuildView(this, font, board, thin, new PcGuildView.Host() {
            @Override public void invite(String text, Runnable yes, Runnable no) { question.openDecision(text, "", yes, no); }
            @Override public void notice(String text) { gameNotice(text); }
            @Override public void question(String text, String title, Runnable yes) { question.open(text, title, yes); }
            // The guild view's own input dialog serves its host's input requests.
            @Override public void input(String title, String value, int max, java.util.function.Predicate<String> ok) { guild.input(title, value, max, ok); }
            @Override public void land() { guildLand.openGuild(); }
            @Override public void build() { guildLand.openGuildConstruction(); }
            @Override public int[] landState() { return guildLand.landSnapshot(); }
            @Override public void requestLand() { nativeSendCommand("/guild_land_info"); }
            @Override public android.graphics.Bitmap skillIcon(int vnum) { return skills.icon(vnum, 0); }
            @Override public String skillName(int vnum) { return skills.name(vnum); }
            @Override public List<String> skillDescription(int vnum, int level) { return skills.guildDescription(vnum, level); }
            @Override public void image(boolean symbol, int epoch, int id) {
                // Remembers whether it is a symbol, plus the epoch and guild id, for the picker's
                // answer.
                markUpload = new int[] {symbol ? 1 : 0, epoch, id};
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_GUILD_MARK);
            }
        });
        duel = new PcDuelView(this, font, () -> {});
        duel.setMessageListener(this::gameNotice);
        // Duel invitations become notifications through the object that buildCharacter made.
        duel.setInvitationListener(notifications::duel);
        community.setGuildOpen(guild::open);
        community.setGuildRemove(guild::canRemove, guild::removeMember);
        targetBoard.setCommunity(community);
        targetBoard.setGuild(guild);
        // The target board starts duels through the duel view.
        targetBoard.setDuel(duel::choose);
        targetBoard.setSelfCommand(MainActivity::nativeSendCommand);
        targetBoard.setEmotionAllow(MainActivity::nativeEmotion);
    }

    /** The picked image goes up as the guild's mark (16x12) or symbol (64x128). */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        int[] pending = markUpload;
        // The pending upload is cleared before any check, so every answer to this activity,
        // whichever request it is for, ends the wait.
        markUpload = null;
        if (request != PICK_GUILD_MARK || pending == null || result != RESULT_OK || data == null || data.getData() == null) return;
        byte[] packet;
        try (java.io.InputStream stream = getContentResolver().openInputStream(data.getData())) {
            // A null stream passes null bytes to the packet builder.
            packet = PcGuildUpload.packet(stream == null ? null : stream.readAllBytes(), pending[0] == 1, pending[2]);
        } catch (IOException error) {
            // The exception's message is used as a locale key; a null message becomes the text
            // "null".
            gameNotice(PcGameLocale.current().text(String.valueOf(error.getMessage())));
            return;
        }
        String[] identity = nativeGetPlayerIdentity();
        // The vid is the identity's first entry parsed as decimal, or 0 without one.
        int vid = identity == null || identity.length == 0 ? 0 : Integer.parseInt(identity[0]);
        // The upload asks the guild view whether it may go for that epoch and vid; the result
        // comes back on a worker thread and is shown on the UI thread.
        PcGuildMarks.INSTANCE.upload(packet, () -> PcGuildView.nativeCanUpload(pending[1], vid, pending[0] == 1),
                sent -> runOnUiThread(() -> gameNotice(PcGameLocale.current().text(sent ? "GUILD_MARK_UPLOADED" : "GUILD_MARK_UPLOAD_FAILED"))));
    }

    /** One frame of the guild, its land and the duels. */
    private void socialTick() {
        guild.update();
        guildLand.update();
        duel.update(true);
    }

    private boolean socialBack() {
        // Windows are asked in order, and guild land is closed last.
        return guild.back() || duel.back() || closeGuildLand();
    }

    private boolean closeGuildLand() {
        if (!guildLand.isOpen()) return false;
        guildLand.close();
        return true;
    }

    private boolean socialAt(float x, float y) {
        return guild.hitScreen(x, y) || guildLand.hitScreen(x, y) || duel.hitScreen(x, y);
    }

    // What the mailbox and the lucky box ask of the game.

    /** The tooltip of an item in a post or a lucky box. */
    PcAttachTooltipDocument mailTooltip(PcItemDetail item) {
        // A null item gives no document.
        return item == null ? null : PcAttachTooltipDocument.item(item, proto, tooltipLocale);
    }

    /** Shows or hides the HUD's mark of an unread post from a GM. */
    void setGmMailVisible(boolean visible) {
        gmMail.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void blockMailSender(String name) {
        community.blockMailSender(name);
    }

    List<String> mailFriends() {
        return community.mailFriends();
    }

    /** The most money a post may carry: the character's yang and won. */
    int[] mailMoney() {
        int[] gaya = nativeGetGayaState();
        // Yang is the snapshot's word 1 as a signed int; won is gaya word 4 when word 2 is 1, else
        // 0.
        return new int[] {PcInventoryState.valid(inventoryState) ? inventoryState[1] : 0,
                gaya != null && gaya.length > 4 && gaya[2] == 1 ? gaya[4] : 0};
    }

    /** The inventory's items, as details, for attaching one to a post. */
    List<PcItemDetail> mailInventory() {
        List<PcItemDetail> items = new java.util.ArrayList<>();
        int[] state = inventoryState;
        // An invalid snapshot gives an empty list.
        if (!PcInventoryState.valid(state)) return items;
        for (int i = 3; i < state.length; i += PcInventoryState.ITEM_WORDS) {
            // Only window 1 records are taken, and each needs a detail from the engine; records
            // without one are skipped.
            PcItemDetail item = state[i] == 1 ? detail(1, state[i + 1], state[i + 2]) : null;
            if (item != null) items.add(item);
        }
        return items;
    }

    private PcShopView.Actions shopActions() {
        return new PcShopView.Actions() {
            @Override public void message(String text) { gameNotice(text); }
            // Starting to sell opens the inventory if it is closed.
            @Override public void sell(int epoch) { if (!inventory.isShown()) toggleInventory(); }
            @Override public String name(int vnum) { PcItemProto.Entry entry = proto.get(vnum); return entry == null ? "" : entry.name; }
            @Override public int height(int vnum) { return itemSizes.height(vnum); }
            @Override public boolean inventoryAt(float x, float y) { return inventory.cellAtScreen(x, y) >= 0; }
            @Override public void confirm(String text, String trigger, Runnable accept) { askForShop(text, trigger, accept); }
            @Override public void opened() { if (!inventory.isShown()) toggleInventory(); }
            @Override public void attachment(android.graphics.Bitmap icon, int count, float x, float y) { attached.show(icon, count, x, y); }
            @Override public void clearAttachment() { attached.hide(); }
            // Only the shop's own question is taken back.
            @Override public void cancelConfirmation() { takeBack("shop"); }
        };
    }

    /** The shop's questions; a closed shop takes back only its own, not another window's. */
    private void askForShop(String text, String trigger, Runnable accept) {
        question.open(text, trigger, accept);
        // The question is marked as the shop's right after it opens.
        askedBy("shop");
    }

    private void askedBy(String window) {
        asker = window;
        // Dismissing the question clears the owner, so a later takeBack from the same window finds
        // nothing to close.
        question.onDismiss(() -> asker = null);
    }

    private void takeBack(String window) {
        // A shop question is open and the zodiac calls takeBack("zodiac"): the owner "shop" does
        // not match, so the question stays.
        if (window.equals(asker)) question.close();
    }

    /** An inventory item tapped while the shop sells: asks, then sells the stack. */
    private boolean sellToShop(int cell, int vnum) {
        // Returns false when the shop is not selling, so the inventory tap falls through to the
        // item card.
        if (!shop.isShown() || shop.shoppingMode() != PcShopView.SELL) return false;
        int stack = count(1, cell);
        PcItemProto.Entry entry = proto.get(vnum);
        // The price line is the sell price times the stack, for example 50 times 3 as 150 Yang; an
        // unknown item shows no name or price.
        askForShop(entry == null ? "" : entry.name,
                entry == null ? "" : PcMoneyFormat.format(entry.shopSellPrice * stack) + " Yang", () -> nativeSellItem(1, cell, stack));
        return true;
    }

    private PcIkarusBusinessView.Host businessHost() {
        return new PcIkarusBusinessView.Host() {
            // The name is the identity's second entry, or "" when there are fewer than two.
            @Override public String characterName() { String[] identity = nativeGetPlayerIdentity(); return identity == null || identity.length < 2 ? "" : identity[1]; }
            @Override public void raise() { business.bringToFront(); }
            // Uses go through useItem, so its own hooks and the confirmation policy apply.
            @Override public boolean use(int cell, int vnum) { useItem(cell, vnum); return true; }
            @Override public void move(float dx, float dy) {
                // The window moves by the drag delta in screen pixels.
                business.setX(business.getX() + dx);
                business.setY(business.getY() + dy);
            }
            @Override public void changed() {}
            @Override public int[] inventory() { return inventoryState; }
            @Override public List<String> itemNames() { return PcGameLocale.current().itemSearchNames(); }
            @Override public String searchWireName(String name) { return PcGameLocale.current().itemSearchWireName(name); }
            @Override public java.util.Map<Integer, String> attributes() { return applyText.searchNames(tooltipLocale); }
            @Override public PcItemDetail inventoryItem(int window, int cell, int vnum) { return detail(window, cell, vnum); }
            @Override public String itemName(int vnum) { PcItemProto.Entry entry = proto.get(vnum); return entry == null ? "" : entry.name; }
            @Override public long gold() { return yang(); }
            @Override public int height(int vnum) { return itemSizes.height(vnum); }
            @Override public void select(PcItemDetail item, long yang, int won, String sale, List<String> labels, List<Runnable> actions,
                    Runnable dismissed, float x, float y) {
                PcAttachTooltipDocument document = mailTooltip(item);
                if (document == null) return;
                // The card gets the tooltip with the sale price, the item's vnum and count from
                // words 3 and 4, and the business window's own labels and actions.
                card.openMarket(PcAttachTooltipDocument.withShopPrice(document, sale), item.words[3], item.words[4], labels, actions, dismissed, x, y, hudScale);
            }
            @Override public void inspect(PcItemDetail item, String price, float x, float y) {
                PcAttachTooltipDocument document = mailTooltip(item);
                if (document != null) tooltip.show(PcAttachTooltipDocument.withShopPrice(document, price), x, y);
            }
            @Override public void dismissSelection() { card.close(); }
            @Override public void dismissInspect() { tooltip.hide(); }
            @Override public void find(int entity, int map, int x, int y) { nativeFindShop(entity, map, x, y); }
            @Override public void whisper(String name) { community.whisper(name); }
            // A whisper is sent as chat type 0 with "name text" encoded to at most 512 bytes.
            @Override public void sentWhisper(String name, String text) { nativeSendChat(0, PcCommunityState.encode(name + " " + text, 512)); }
        };
    }

    // Upgrades and crafting: the dragon soul, the cube, the crafting panels and the NPC workshop,
    // the item workshop, refine and progression choices, auto hunt and auto potion.

    private void buildUpgrades(PcThinBoard thin, PcThinBoard board) throws IOException {
        dragonSoul = new PcDragonSoulView(this, font, thin, new PcDragonSoulView.Host() {
            @Override public PcItemProto.Entry proto(int vnum) { return proto.get(vnum); }
            @Override public int[] inventory() { return inventoryState; }
            @Override public PcItemDetail item(int window, int cell, int vnum) { return detail(window, cell, vnum); }
            @Override public long gold() { return yang(); }
            @Override public void ghost(android.graphics.Bitmap icon, int quantity, float x, float y) { attached.show(icon, quantity, x, y); }
            @Override public void endDrag() { attached.hide(); }
            @Override public void notice(String message) { gameNotice(message); }
            @Override public boolean command(String command) { return nativeSendCommand(command); }
            // Dragon soul questions use the market form of the question dialog.
            @Override public void question(String text, String answer, Runnable confirmed) { question.openMarket(text, answer, confirmed); }
            @Override public void inspect(PcItemDetail item, float x, float y) { inspectDetail(item, x, y); }
            @Override public void dismiss() { card.close(); tooltip.hide(); }
            @Override public void select(PcItemDetail item, String label, Runnable action, Runnable canceled, float x, float y) {
                // The card's action closes the card before it runs the window's action.
                card.open(PcAttachTooltipDocument.item(item, proto, tooltipLocale), item.words[3], item.words[4], label,
                        () -> { card.close(); action.run(); }, null, null, canceled, x, y, hudScale);
            }
            // The bag beside the refine panel holds the souls; the inventory stays as it was.
            @Override public void opened() { tooltip.hide(); }
        });
        equipment.setOnDragonSoul(dragonSoul::toggle);
        affects.setAlchemyShortcut(dragonSoul::shortcut);
        cube = new PcCubeView(this, font, board, new PcCubeView.Host() {
            // Every cube category is allowed.
            @Override public boolean category(String category) { return true; }
            @Override public String name(int vnum) { return itemName(vnum); }
            @Override public PcItemProto.Entry proto(int vnum) { return proto.get(vnum); }
            // The cube gets the inventory items as details, built the same way as for a post.
            @Override public List<PcItemDetail> inventory() { return mailInventory(); }
            @Override public void inspect(int vnum, int set, float x, float y) { tooltip.show(PcAttachTooltipDocument.shopService(itemName(vnum), ""), x, y); }
            // Gaya counts as usable when the array has more than 4 words and words 0 and 1 are
            // both 1.
            @Override public boolean gaya() { int[] gaya = nativeGetGayaState(); return gaya != null && gaya.length > 4 && gaya[0] == 1 && gaya[1] == 1; }
            @Override public int gem() { int[] gaya = nativeGetGayaState(); return gaya != null && gaya.length > 4 && gaya[2] == 1 ? gaya[3] : 0; }
            @Override public long gold() { return yang(); }
            @Override public void notice(String text) { gameNotice(text); }
            @Override public void question(String title, String body, Runnable accept) { question.openMarket(title, body, accept); }
            @Override public void opened() { if (!inventory.isShown()) toggleInventory(); }
            @Override public void dismiss() { tooltip.hide(); }
        });
        // The crafting panels and the NPC workshop call detail with an inventory item's cell and
        // vnum, and hand on the two numbers their inventory taps and drops are given: the
        // inventory's cell and vnum.
        PcCraftView.Host crafting = new PcCraftView.Host() {
            @Override public int[] inventory() { return inventoryState; }
            @Override public PcItemDetail detail(int cell, int vnum) { return MainActivity.this.detail(1, cell, vnum); }
            @Override public PcItemProto.Entry proto(int vnum) { return proto.get(vnum); }
            @Override public String name(int vnum) { return itemName(vnum); }
            @Override public void inspect(PcItemDetail item, float x, float y) { inspectDetail(item, x, y); }
            @Override public void dismissTooltip() { tooltip.hide(); }
            @Override public void dismissQuestion() { takeBack("upgrade"); }
            @Override public void notice(String message) { gameNotice(message); }
            @Override public void question(String title, String message, Runnable accept, Runnable cancel) {
                question.openCraftDecision(title, message, accept, cancel);
                askedBy("upgrade");
            }
            @Override public void opened() { if (!inventory.isShown()) toggleInventory(); }
        };
        craft = new PcCraftView(this, font, board, crafting);
        npcWorkshop = new PcNpcWorkshopView(this, font, board, crafting);
        // The item workshop, too, names its items by inventory cell and vnum, in that order.
        itemWorkshop = new PcItemWorkshopView(this, font, board, thin, new PcItemWorkshopView.Host() {
            // The item workshop is blocked while a trade window is shown.
            @Override public boolean blocked() { return exchange.isShown(); }
            @Override public boolean canEnchant(int sourceCell, int sourceVnum, int targetCell, int targetVnum) {
                // Only an explicit true counts; a null (no rule) and a refusal both give false.
                return Boolean.TRUE.equals(itemOnItem(sourceCell, sourceVnum, targetCell, targetVnum));
            }
            @Override public PcItemDetail detail(int cell, int vnum) { return MainActivity.this.detail(1, cell, vnum); }
            @Override public int size(int vnum) { return itemSizes.height(vnum); }
            @Override public String name(int vnum) { return itemName(vnum); }
            @Override public PcAttachTooltipDocument tooltip(PcItemDetail item) { return PcAttachTooltipDocument.item(item, proto, tooltipLocale); }
            // The inventory highlights the workshop's source and target cells.
            @Override public void selection(int source, int target) { inventory.setWorkshopSelection(source, target); }
            @Override public boolean command(String text) { return nativeSendCommand(text); }
            @Override public String response(int request) { return nativeItemWorkshopResponse(request); }
        });
        refine = new PcRefineView(this, font, board, thin, new PcRefineView.Host() {
            @Override public String name(int vnum) { return itemName(vnum); }
            @Override public PcAttachTooltipDocument tooltip(PcItemDetail item) { return PcAttachTooltipDocument.item(item, proto, tooltipLocale); }
            // Refine questions are marked as "upgrade", shared with the crafting panels.
            @Override public void question(String title, String body, Runnable yes) { question.openRefine(title, body, yes); askedBy("upgrade"); }
            @Override public void result(int message) {
                // Message 1 is success; any other value shows failure.
                question.openRefineResult(PcGameLocale.current().text(message == 1 ? "REFINE_SUCCESS" : "REFINE_FAILURE"));
            }
            @Override public void notice(String text) { gameNotice(text); }
            @Override public void dismissQuestion() { takeBack("upgrade"); }
        });
        progression = new PcProgressionView(this, font, board, new PcProgressionView.Host() {
            @Override public String name(int vnum) { return itemName(vnum); }
            @Override public long gold() { return yang(); }
            @Override public String affect(int kind, int value) { return applyText.formatId(kind, value, tooltipLocale); }
            @Override public void notice(String text) { gameNotice(text); }
        });
        autoHunt = new PcAutoHuntView(this, font, board, skills, new PcAutoHuntView.Host() {
            @Override public int[] inventory() { return inventoryState; }
            @Override public void drag(android.graphics.Bitmap image, float x, float y) { attached.show(image, 0, x, y); }
            @Override public void endDrag() { attached.hide(); }
            @Override public void changed() { menu.setWindowOpen(PcMobileMenuView.Action.AUTO_HUNT, autoHunt.isShown()); }
            @Override public void message(String message) { gameNotice(message); }
            @Override public PcItemProto.Entry proto(int vnum) { return proto.get(vnum); }
            @Override public String itemName(int vnum) { return MainActivity.this.itemName(vnum); }
        });
        autoPotion = new PcAutoPotionView(this, font, board, new PcAutoPotionView.Host() {
            @Override public void changed() {}
            @Override public String itemName(int vnum) { return MainActivity.this.itemName(vnum); }
            @Override public int[] inventory() { return inventoryState; }
        });
        // The HP and SP gauges open the auto potion's thresholds; the item shop's coin and the EXP
        // gauge keep their own touches.
        taskbar.setOnTouchListener((view, event) -> {
            // Only a down touch outside the item shop coin and the EXP gauge toggles the auto
            // potion; false leaves other touches to the taskbar itself.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN || taskbar.hitItemShop(event.getX(), event.getY())
                    || taskbar.hitExperience(event.getX(), event.getY())) return false;
            autoPotion.toggle();
            return true;
        });
    }

    /** One frame of the upgrade and crafting windows. */
    private void upgradesTick() {
        // The position is read once and shared by every window below.
        int[] position = playerPosition();
        dragonSoul.update();
        dragonSoul.playerPosition(position);
        cube.update();
        // The cube is told word 0 of a valid snapshot.
        if (PcInventoryState.valid(inventoryState)) cube.inventoryChanged(inventoryState[0]);
        cube.playerPosition(position);
        craft.update();
        craft.playerPosition(position);
        npcWorkshop.update();
        npcWorkshop.playerPosition(position);
        itemWorkshop.update(true);
        refine.update();
        progression.update();
        autoHunt.update(true);
        autoPotion.update(true);
    }

    private boolean upgradesBack() {
        // Windows are asked in order, and the auto potion is closed last.
        return dragonSoul.back() || cube.back() || craft.back() || npcWorkshop.back() || itemWorkshop.back()
                || refine.back() || progression.back() || autoHunt.back() || closeIfOpen(autoPotion);
    }

    private boolean closeIfOpen(PcAutoPotionView view) {
        if (!view.isShown()) return false;
        view.close();
        return true;
    }

    private boolean upgradesAt(float x, float y) {
        return dragonSoul.hitScreen(x, y) || cube.hitScreen(x, y) || craft.hitScreen(x, y) || npcWorkshop.hitScreen(x, y)
                || itemWorkshop.hitScreen(x, y) || refine.hitScreen(x, y) || progression.hitScreen(x, y)
                || autoHunt.hitScreen(x, y) || autoPotion.hitScreen(x, y);
    }

    /** Where the character stands, as the windows that close at a distance take it: placed, x, y. */
    private int[] playerPosition() {
        float[] pose = new float[4];
        boolean placed = PcMinimapView.nativeReadPose(pose);
        // x and y are the pose's first two floats, rounded; placed is 1 when the engine gave a
        // pose.
        return new int[] {placed ? 1 : 0, Math.round(pose[0]), Math.round(pose[1])};
    }

    private long yang() {
        // Word 1 read unsigned: -1 in the snapshot gives 4294967295 yang.
        return PcInventoryState.valid(inventoryState) ? Integer.toUnsignedLong(inventoryState[1]) : 0L;
    }

    private String itemName(int vnum) {
        PcItemProto.Entry entry = proto.get(vnum);
        // An unknown item gives "".
        return entry == null ? "" : entry.name;
    }

    /** Places every HUD part for a root of width by height, on the 960 by 540 design grid. */
    private void layoutHud(int width, int height) {
        // The scale is stored in hudScale too, for the views that read it later.
        float scale = hudScale = MobileHudLayout.scale(width, height);
        controls.configure(0, 0, width, height, scale);
        quickbar.configure(0, 0, width, height, scale);
        taskbar.setScaleX(scale);
        taskbar.setScaleY(scale);
        // The taskbar sits at the bottom: its scaled height above the bottom edge.
        taskbar.setY(height - PcTaskbarView.HEIGHT_PX * scale);
        menu.setScaleX(scale);
        menu.setScaleY(scale);
        menu.setX(MobileHudLayout.menuX(scale));
        menu.setY(MobileHudLayout.menuY(height, scale));
        // The emoticon drawer is anchored right of the status area, 8 design units in and 38 up
        // from the bottom.
        emoticons.anchor((MobileHudLayout.STATUS_WIDTH + 8) * scale, height - 38 * scale, scale);
        // Chat runs from 90 design units right of the status area to 270 units short of the right
        // edge.
        PcChatLayout chat = new PcChatLayout(width, height, 0, 0, 0, 0, scale,
                (MobileHudLayout.STATUS_WIDTH + 90) * scale, width - 270 * scale, false);
        chatInfo.setChatBounds(chat.left, chat.historyTop, chat.width, chat.historyHeight, chat.scale);
        // The input's height comes from its own configure, at the chat's width and scale.
        int inputHeight = chatInput.configure(chat.width, chat.scale);
        FrameLayout.LayoutParams input = new FrameLayout.LayoutParams(chat.width, inputHeight);
        input.leftMargin = chat.left;
        input.topMargin = chat.inputTop;
        chatInput.setLayoutParams(input);
        // Notices start 60 design units from the top.
        notices.bounds(0, Math.round(60 * scale), width, scale);
        party.setHudAnchor(Math.round(MobileHudLayout.EDGE * scale), Math.round(60 * scale));
        // The duel's invitation strip stands at the left, under the party and the whisper dock.
        duel.anchorNotices(MobileHudLayout.EDGE * scale, height / 2f, scale);
        // The restart panel starts a third of the way down.
        restart.configure(width, height, 0, Math.round(height / 3f));
        attached.setUiScale(scale);
        tooltip.setUiScale(scale);
        placeItems();
        FrameLayout.LayoutParams board = (FrameLayout.LayoutParams) targetBoard.getLayoutParams();
        // Top centre, whatever gravity the board had before.
        board.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Below the status line, which stays at the top centre in the game.
        board.topMargin = Math.round(48 * scale);
        targetBoard.setLayoutParams(board);
        // The atlas is centred again for the new size and scale.
        placeAtlas();
        questView.setHudAnchor(Math.round(MobileHudLayout.EDGE * scale), Math.round(150 * scale));
        placeScaled(musicHost, PcMusicListView.WIDTH, PcMusicListView.HEIGHT, width, height, scale);
        placeScaled(radioHost, PcRadioView.WIDTH, PcRadioView.HEIGHT, width, height, scale);
    }

    /** A fixed-size panel in a host scaled like the HUD, centred on the screen. */
    private static void placeScaled(FrameLayout host, int width, int height, int screenWidth, int screenHeight, float scale) {
        host.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        host.setPivotX(0);
        host.setPivotY(0);
        host.setScaleX(scale);
        host.setScaleY(scale);
        // Centred on the screen at its scaled size: a 400 wide panel at scale 1.5 on a 1920 screen
        // sits at x = (1920 - 600) / 2 = 660.
        host.setX((screenWidth - width * scale) / 2f);
        host.setY((screenHeight - height * scale) / 2f);
    }

    /** The area map keeps its logical size in a frame scaled like the HUD, centred. */
    private void placeAtlas() {
        int width = atlas.logicalWidth(), height = atlas.logicalHeight();
        atlas.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        atlasFrame.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        // The frame scales from its top left, since buildHud set its pivot to 0, so the X and Y
        // below place that corner.
        atlasFrame.setScaleX(hudScale);
        atlasFrame.setScaleY(hudScale);
        atlasFrame.setX((hud.getWidth() - width * hudScale) / 2f);
        atlasFrame.setY((hud.getHeight() - height * hudScale) / 2f);
    }

    /** One frame of the game: the engine's snapshots into the HUD's views. */
    private void hudTick() {
        int[] state = nativeGetHudState();
        // The inventory is read through its snapshot, which passes revision and epoch to the
        // engine.
        int[] inventory = inventorySnapshot.read(MainActivity::nativeReadInventory);
        // Stored in the field and passed to the skills, taskbar, affects and character window this
        // frame.
        points = nativeGetPoints();
        skills.update(nativeGetSkillState());
        skills.updateAffects(points);
        PcBlessingCooldowns.update(nativeGetBlessingCooldowns());
        // Item references are fetched only when the quickbar says it needs them for this snapshot.
        if (quickbar.needsItemReferences(inventory)) quickbar.setItemReferences(nativeGetItemReferences());
        quickbar.setState(state, inventory);
        // A null HUD state leaves the taskbar as it was.
        if (state != null) taskbar.setHudState(state);
        taskbar.setInventoryState(inventory);
        taskbar.setRecoveryPoints(points);
        // Energy is shown when the point table has word 129 and it is not 0.
        taskbar.setEnergy(points != null && points.length > 129 && points[129] != 0, points);
        affects.update(points, nativeGetAffectRows(), points != null);
        // itemsTick stores the snapshot in inventoryState first, so every later section reads this
        // frame's inventory.
        itemsTick(inventory);
        characterTick(points);
        tradeTick();
        socialTick();
        eventsTick();
        upgradesTick();
        // The chat delta is consumed once per frame; its lines are handed out below with the
        // feed's epoch.
        List<PcChatFeed.Line> lines = chatFeed.consume(nativeGetChatDelta());
        notices.epoch(chatFeed.epoch());
        nameplates.chatEpoch(chatFeed.epoch());
        for (PcChatFeed.Line line : lines) chatLine(line);
        targetBoard.update(nativeGetTargetState(), nativeGetTargetName());
        targetInfo.update(true);
        minimap.update();
        atlas.setState(nativeGetMinimapState(), minimap.mapName());
        party.update();
        boolean dead = nativeIsDead();
        // The panel changes only when death state and visibility disagree, and its labels are set
        // again at each change.
        if (dead != (restart.getVisibility() == View.VISIBLE)) {
            restart.here.setText(PcGameLocale.current().text("RESTART_HERE"));
            restart.town.setText(PcGameLocale.current().text("RESTART_TOWN"));
            restart.setVisibility(dead ? View.VISIBLE : View.GONE);
        }
    }

    /** A chat line goes to the history, the log, the notices and over the speaker's head. */
    private void chatLine(PcChatFeed.Line line) {
        // Formatted lines go through the system formatter; others are shown as sent.
        String content = line.formatted ? chatLocale.formatSystem(line.text) : line.text;
        if (line.historyVisible()) {
            chatInfo.showChat(line.type, content, line.country);
            chatLog.append(new PcChatFeed.Line(line.type, content, line.country));
        }
        if (line.noticeVisible()) notices.show(line, content);
        if (line.overheadVisible()) nameplates.chat(line, content);
        // Chat types 12 and 13 also go to the zodiac view, with the feed's epoch.
        if (line.type == 12 || line.type == 13) zodiac.mission(chatFeed.epoch(), line.type, content);
    }

    /** True where a HUD control owns the point, so the world controls leave that touch alone. */
    private boolean hudAt(float x, float y) {
        // Any shown HUD part that owns the point keeps the touch from the world, including the
        // windows of each section.
        return quickbar.dropSlot(x, y) >= 0 || emoticons.hitScreen(x, y) || chatInfo.hitScreen(x, y)
                || affects.hitScreen(x, y) || party.hitScreen(x, y) || targetInfo.hitScreen(x, y)
                || minimap.hitScreen(x, y) || inside(taskbar, x, y) || inside(menu, x, y)
                || inside(chatInput, x, y) || inside(targetBoard, x, y) || inside(restart, x, y)
                || inside(atlasFrame, x, y) || chatLog.isOpen() || itemsAt(x, y) || characterAt(x, y) || tradeAt(x, y)
                || socialAt(x, y) || eventsAt(x, y) || upgradesAt(x, y);
    }

    private static boolean inside(View view, float x, float y) {
        // A hidden view owns no point.
        if (!view.isShown()) return false;
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The extent uses the view's scale, which is correct for views scaled about a 0,0 pivot:
        // at (100, 50), 200 wide at scale 1.5, x must lie in [100, 400).
        return x >= at[0] && y >= at[1] && x < at[0] + view.getWidth() * view.getScaleX()
                && y < at[1] + view.getHeight() * view.getScaleY();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In the game every touch goes through the world controls, which hand the HUD's own back.
        if (hud != null && hud.isShown()) return controls.routeTouch(event);
        // Outside the game, touches go to the views as usual.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The quest view takes keys before the chat input; either one taking a key ends it.
        if (hud != null && hud.isShown() && (questView.key(event) || chatInput.handleKeyEvent(event))) return true;
        return super.dispatchKeyEvent(event);
    }

    /** Back closes the topmost HUD window; true when one took it. */
    private boolean hudBack() {
        // Back closes the topmost window in this order, and the first that takes it ends the
        // search.
        if (chatLog.isOpen()) { chatLog.close(); return true; }
        // An open question is rejected, as if answered no.
        if (question.isShown()) { question.reject(); return true; }
        if (eventsBack()) return true;
        if (tradeBack() || socialBack() || upgradesBack()) return true;
        if (systemMenu.isOpen()) { systemMenu.requestClose(); return true; }
        if (questView.back() || radio.back()) return true;
        // Closing the music list also cancels the audio's pending selection.
        if (musicList.isShown()) { musicList.close(); audio.cancelSelection(); return true; }
        if (playerWindow.isOpen()) { playerWindow.close(); return true; }
        if (itemsBack()) return true;
        if (chatInput.isOpen()) { chatInput.close(); return true; }
        if (atlas.getVisibility() == View.VISIBLE) { atlas.toggle(); return true; }
        // Target info, party and emoticons are asked last.
        return targetInfo.back() || party.back() || emoticons.back();
    }

    private MobileWorldControlsView.Listener worldListener() {
        return new MobileWorldControlsView.Listener() {
            @Override public boolean uiAt(float x, float y) { return hudAt(x, y); }
            // Calls Activity's own dispatch, so a touch handed back reaches the HUD's views and
            // does not loop through routeTouch.
            @Override public boolean forwardTouch(MotionEvent event) { return MainActivity.super.dispatchTouchEvent(event); }
            @Override public void controls(float moveX, float moveY, int attack) { nativeControls(moveX, moveY, attack); }
            @Override public void camera(float yaw, float pitch, float zoom) { nativeCamera(yaw, pitch, zoom); }
            @Override public boolean worldReady() { return flow.phase() == PcIntroFlow.Phase.GAME; }
            // Attack needs the game phase and a living character.
            @Override public boolean attackReady() { return worldReady() && !nativeIsDead(); }
            @Override public void attackUnavailable() { gameNotice(chatLocale.text(PcCombatMessages.key(1))); }
        };
    }

    private MobileQuickbarView.Listener quickbarListener() {
        return new MobileQuickbarView.Listener() {
            @Override public void skill(int id) { nativeUseSkill(id); }
            @Override public void item(int cell, int vnum) { nativeUseItem(1, cell, vnum); }
            @Override public boolean canBindItem(int vnum) { return proto.get(vnum) != null; }
            // The quickbar's emotion id is turned into the emoticon wire value.
            @Override public void emotion(int id) { nativeSendEmoticon(PcEmotionShortcut.overheadWire(id)); }
            @Override public void talk(boolean pressed) { voice.talk(0, pressed); }
            @Override public void ride() { nativeRide(); }
            @Override public void fishing() { nativeFishing(); }
            @Override public void pickup() { nativePickup(); }
            @Override public void unsupported() { gameNotice(chatLocale.text("QUICKBAR_UNSUPPORTED")); }
        };
    }

    /** An emoticon dragged out of the drawer binds to the quickbar slot it is dropped on. */
    private PcEmoticonView.DragHost emoticonDrag() {
        return new PcEmoticonView.DragHost() {
            @Override public String begin() { return quickbar.dropContext(); }
            // A drag stays valid only while the quickbar's drop context matches the one taken at
            // its start.
            @Override public boolean current(String context) { return context != null && context.equals(quickbar.dropContext()); }
            @Override public void move(android.graphics.Bitmap icon, float x, float y) { quickbar.hoverSkill(x, y); }
            @Override public void drop(int emotion, float x, float y, String context) {
                int slot = quickbar.dropSlot(x, y);
                // A drop outside any quickbar slot binds nothing.
                if (slot >= 0) quickbar.bindEmotion(emotion, slot);
            }
            @Override public void end() { quickbar.clearDrop(); }
        };
    }

    private PcChatLogView.Listener chatLogListener() {
        return new PcChatLogView.Listener() {
            @Override public void filterChanged(int mask) { chatInfo.setEnabledTypes(mask); }
            @Override public void closed() {}
            // Composing closes the log and opens the chat input.
            @Override public void compose() { chatLog.close(); chatInput.open(); }
        };
    }

    private PcTargetInfoView.Host targetHost() {
        return new PcTargetInfoView.Host() {
            @Override public void dismiss() {}
            // An unknown item counts one cell high.
            @Override public int height(int vnum) { PcItemProto.Entry entry = proto.get(vnum); return entry == null ? 1 : entry.size; }
            @Override public void inspect(int vnum, float x, float y) {
                PcItemProto.Entry entry = proto.get(vnum);
                if (entry != null) caption.show(x, y, entry.name, hudScale);
            }
        };
    }

    /** Whether dropping one inventory item on another is a use of the first on the second: null when
     *  it is none (empty or same cell, a stack of the same item, or no rule takes the source), else
     *  the answer of the first rule that takes the source. Rules by vnum come first, then the classic
     *  kinds with their tables, then the use subtypes, and last the engine's applicable flag. Every
     *  rule gets the target's detail, whatever its parameter is called, and 1 (the inventory window)
     *  for its window or tab. */
    private Boolean itemOnItem(int sourceCell, int sourceVnum, int targetCell, int targetVnum) {
        // No use: same cell, an empty side, or the same vnum. A scroll dropped on its own stack
        // gives null, and the caller moves it.
        if (sourceCell < 0 || targetCell < 0 || sourceCell == targetCell || sourceVnum == 0 || targetVnum == 0
                || sourceVnum == targetVnum) return null;
        PcItemProto.Entry source = proto.get(sourceVnum), target = proto.get(targetVnum);
        // An unknown source item takes no rule, so the drop is a plain move.
        if (source == null) return null;
        // Rules named by the source's vnum. The converter's hover asks for stones only; the drop
        // checks gold and the gem limit too.
        if (sourceVnum == PcGemConverterPolicy.CONVERTER)
            return PcGemConverterPolicy.check(inventoryState, nativeGetGayaState(), source, sourceCell, targetCell, false)
                    == PcGemConverterPolicy.READY;
        if (PcClearUsePolicy.kind(source) != PcClearUsePolicy.NONE)
            return PcClearUsePolicy.canUse(source, target, detail(1, targetCell, targetVnum), 1);
        if (PcAuraSetClearPolicy.kind(source) != PcAuraSetClearPolicy.NONE)
            return PcAuraSetClearPolicy.canHover(source, target, detail(1, targetCell, targetVnum), 1);
        if (PcSealUsePolicy.handles(source)) return PcSealUsePolicy.canUse(source, target, detail(1, targetCell, targetVnum));
        // The classic kinds, in their order, each decided by its table where it has one.
        int kind = PcClassicUseHoverPolicy.kind(source);
        // A refine scroll is found by its classic kind or by the refine table, and the table then
        // decides.
        if (kind == PcClassicUseHoverPolicy.REFINE || refinePolicy.isRefineScroll(sourceVnum))
            return refinePolicy.canRefine(sourceVnum, targetVnum, 1);
        // A stone may be used when previewSockets finds the sockets it would fill.
        if (kind == PcClassicUseHoverPolicy.METIN || attachPolicy.isMetin(sourceVnum))
            return attachPolicy.previewSockets(inventoryState, sourceCell, sourceVnum, 1, targetCell, targetVnum) != null;
        if (kind == PcClassicUseHoverPolicy.DETACH || detachPolicy.isDetachScroll(sourceVnum))
            return detachPolicy.canDetach(inventoryState, sourceCell, sourceVnum, 1, targetCell, targetVnum);
        if (kind == PcClassicUseHoverPolicy.KEY) return PcClassicUseHoverPolicy.canUnlock(source, target);
        // Use items known by their subtype.
        if (PcDirectUseHoverPolicy.handles(source))
            return PcDirectUseHoverPolicy.canUse(source, target, detail(1, targetCell, targetVnum));
        if (PcSpecialUseHoverPolicy.handles(source))
            return PcSpecialUseHoverPolicy.canUse(source, target, detail(1, targetCell, targetVnum));
        // Last, an item that the engine flags as applicable to any other item.
        PcItemDetail item = detail(1, sourceCell, sourceVnum);
        if (PcApplicableUsePolicy.isApplicable(item))
            return PcApplicableUsePolicy.canUse(item, detail(1, targetCell, targetVnum));
        // No rule took the source, so the drop is a move.
        return null;
    }

    /** A drop that itemOnItem accepted. A stone asks first, with the item before and after; the aura
     *  clear and the gem converter check their stricter drop rule; the items that the use policy
     *  names ask as they do when used alone; the rest go straight to the engine. */
    private void useItemOnItem(int sourceCell, int sourceVnum, int targetCell, int targetVnum) {
        // The source's table entry decides which route below the drop takes.
        PcItemProto.Entry source = proto.get(sourceVnum);
        // An enchant is chosen in the item workshop.
        if (PcItemWorkshopView.reroll(source)) {
            // The workshop gets both cells and vnums and decides the enchant there.
            itemWorkshop.open(sourceCell, sourceVnum, targetCell, targetVnum);
            return;
        }
        if (attachPolicy.isMetin(sourceVnum)) {
            PcItemDetail item = detail(1, targetCell, targetVnum);
            PcItemDetail after = item == null ? null : item.withSockets(
                    attachPolicy.previewSockets(inventoryState, sourceCell, sourceVnum, 1, targetCell, targetVnum));
            // Without a preview after the stone, the drop is refused.
            if (after == null) { refuseItemOnItem(sourceVnum, targetVnum); return; }
            // A stone is never attached unasked: when the dialog can't open, the drop does nothing.
            attachDialog.open(PcAttachTooltipDocument.item(item, proto, tooltipLocale),
                    PcAttachTooltipDocument.item(after, proto, tooltipLocale), sourceVnum,
                    () -> nativeUseItemOn(sourceCell, targetCell));
            return;
        }
        // Only aura-kind sources are checked again by the drop rule; every other kind is allowed
        // here.
        boolean allowed = PcAuraSetClearPolicy.kind(source) != PcAuraSetClearPolicy.AURA
                || PcAuraSetClearPolicy.canDrop(source, proto.get(targetVnum), detail(1, targetCell, targetVnum), 1);
        // The converter's drop check passes true, which adds the gold and gem-limit checks that
        // its hover skipped.
        if (sourceVnum == PcGemConverterPolicy.CONVERTER)
            allowed = PcGemConverterPolicy.check(inventoryState, nativeGetGayaState(), source, sourceCell, targetCell, true)
                    == PcGemConverterPolicy.READY;
        if (!allowed) refuseItemOnItem(sourceVnum, targetVnum);
        else if (PcItemUsePolicy.requiresConfirmation(sourceVnum)) useDialog.open(() -> nativeUseItemOn(sourceCell, targetCell));
        else nativeUseItemOn(sourceCell, targetCell);
    }

    /** A use of one item on another that its rule refuses: the item actions' refusal line. */
    private void refuseItemOnItem(int sourceVnum, int targetVnum) {
        // Every refusal shows the same "protected" line, whatever the two items.
        gameNotice(PcItemActionLocale.text("protected"));
    }

    // Plain widgets in the launcher's look.

    private View card(View content) {
        ScrollView card = new ScrollView(this);
        card.setBackground(PatcherStyle.surface(this, false));
        card.setVisibility(View.GONE);
        card.addView(content);
        // Cards are 460 dp wide and full height, 40 dp from the top and 8 dp from the bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PatcherStyle.dp(this, 460), -1, Gravity.CENTER_HORIZONTAL);
        params.topMargin = PatcherStyle.dp(this, 40);
        params.bottomMargin = PatcherStyle.dp(this, 8);
        root.addView(card, params);
        return card;
    }

    private LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = PatcherStyle.dp(this, 12);
        column.setPadding(pad, pad, pad, pad);
        return column;
    }

    private LinearLayout row(ViewGroup parent) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The row is added to its parent here, so callers fill it after it is placed.
        parent.addView(row);
        return row;
    }

    private TextView text(ViewGroup parent, String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextColor(0xFFF2E6CB);
        boolean inRow = ((LinearLayout) parent).getOrientation() == LinearLayout.HORIZONTAL;
        // In a horizontal row the text takes width 0 and weight 1, so it fills the space the
        // buttons leave; in a column it spans the width.
        parent.addView(text, new LinearLayout.LayoutParams(inRow ? 0 : -1, -2, inRow ? 1f : 0f));
        return text;
    }

    private EditText field(ViewGroup parent, int label, int hint, int type) {
        text(parent, getString(label));
        // The label is added first, so it sits above the field.
        PcIntroEditText field = new PcIntroEditText(this, R.style.PcLoginEditLine);
        field.setHint(hint);
        field.setInputType(type);
        parent.addView(field);
        return field;
    }

    private void button(ViewGroup parent, String label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        PatcherStyle.button(button, false);
        // Every button plays the click before its own action.
        button.setOnClickListener(v -> { sounds.click(); click.onClick(v); });
        parent.addView(button);
    }

    private static void highlight(LinearLayout list, int index) {
        // Only the button at index is highlighted; -1 clears them all.
        for (int i = 0; i < list.getChildCount(); i++) PatcherStyle.button((Button) list.getChildAt(i), i == index);
    }
}
