/*
 * Renders an in-game battle pass window for three season tabs (normal, premium, event) and turns
 * taps on it into native actions. The outer frame layout polls a Wire snapshot in update(), parses
 * it into a PcBattlePassModel, tracks a server clock and a session epoch, and opens or closes
 * itself as the snapshot dictates. The inner Pane draws everything in fixed 555x345 design units,
 * scaled to the screen, and rebuilds a list of Hit rectangles on every draw that touch handling
 * then searches. Tab, per-tab selection, scroll and rank page, the ticket cell and the epoch are
 * shared state between the two classes. A Host supplies localized names, inventory contents,
 * notices and item inspection.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hidden until a snapshot opens it or toggle() succeeds; every season lookup indexes by tab - 1,
 * so tab must stay in 1..3.
 */
final class PcBattlePassView extends FrameLayout {
	/**
	 * Bridge to the game: snapshot() returns tab-separated rows, and action() and ticket() report
	 * whether a request was accepted; every call carries the current epoch.
	 */
	interface Wire {
		String[] snapshot();
		boolean action(int epoch, int action);
		default boolean ticket(int epoch, int cell, int revision) { return false; }
	}

	/**
	 * Callbacks into the game UI; the defaults make the view work without question dialogs,
	 * inventory or inspection, since a null inventory is passed to PcInventoryState.valid before
	 * any use.
	 */
	interface Host {
		void notice(String text);
		String mob(int vnum);
		String item(int vnum);
		default int itemHeight(int vnum) { return 1; }
		default void question(String title, String text, Runnable yes, Runnable no) { no.run(); }
		default int[] inventory() { return null; }
		default void inventoryOpen() { }
		default void click() { }
		default void inspect(int vnum, float x, float y) { }
	}

	/**
	 * A tappable rectangle in design units; item is a vnum above zero for reward icons, which
	 * inspect on press and skip host.click() on release.
	 */
	private final class Hit {
		final String id; final RectF rect; final Runnable click; final int item;
		Hit(String id, float x, float y, float w, float h, Runnable click, int item) {
			this.id = id; rect = new RectF(x, y, x + w, y + h); this.click = click; this.item = item;
		}
		Hit(String id, float x, float y, float w, float h, Runnable click) {
			this(id, x, y, w, h, click, 0);
		}
	}

	/**
	 * Design size of the panel; all drawing, hit rectangles and touch coordinates use these units
	 * before scaling.
	 */
	static final int WIDTH = 555, HEIGHT = 345;
	private final Typeface font;
	private final PcThinBoard board;
	private final Host host;
	private final Wire wire;
	private PcBattlePassModel model = new PcBattlePassModel();
	/**
	 * epoch -1 means no session has been seen yet, and locale -1 forces the first update to count
	 * as changed; ticketCell -1 means no ticket is selected.
	 */
	private int epoch = -1, revision = -1, tab = 1, subpage, locale = -1, ticketCell = -1, openRevision, ticketRevision;
	/**
	 * Selected mission index per tab; -1 means the tab has no missions.
	 */
	private final int[] selected = { -1, -1, -1 };
	/**
	 * Current rank page per tab, kept within 1..5 by page().
	 */
	private final int[] rankPages = { 1, 1, 1 };
	/**
	 * Mission list scroll position per tab as a fraction from 0 to 1 of the scrollable height.
	 */
	private final float[] scroll = { 0f, 0f, 0f };
	private boolean ranking, rankRequested, positioned, featureEnabled = true, sessionReady, inspecting;
	private float scale = 1f;
	/**
	 * serverSeconds is the last server time in seconds and serverMillis the elapsedRealtime when
	 * it arrived; boundary is the nearest future season start or end, or 0 when none.
	 */
	private long rankRefreshAt, serverSeconds, serverMillis, lastSecond = -1, boundary;
	private Pane panel;

	PcBattlePassView(Context context, Typeface font, PcThinBoard board, Host host, Wire wire) {
		super(context);
		this.font = font;
		this.board = board;
		this.host = host;
		this.wire = wire;
		// Stays hidden until showPanel() runs, so no touches reach it before a session is ready.
		setVisibility(GONE);
		setClickable(false);
	}

	/**
	 * Default wiring sends every Wire call to the static native methods declared at the bottom of
	 * the class.
	 */
	PcBattlePassView(Context context, Typeface font, PcThinBoard board, Host host) {
		this(context, font, board, host, new Wire() {
			@Override public String[] snapshot() { return nativeSnapshot(); }
			@Override public boolean action(int epoch, int action) { return nativeAction(epoch, action); }
			@Override public boolean ticket(int epoch, int cell, int revision) { return nativeTicket(epoch, cell, revision); }
		});
	}

	/**
	 * Disabling drops the session and any chosen ticket and hides the view; re-enabling only takes
	 * effect on the next update(), which recomputes sessionReady.
	 */
	void setFeatureEnabled(boolean enabled) {
		if (featureEnabled == enabled) return;
		featureEnabled = enabled;
		if (!enabled) {
			sessionReady = false;
			ticketCell = -1;
			close();
		}
	}

	static long number(String value) {
		return PcBattlePassModel.n(value);
	}

	private String t(String token) {
		return clean(PcGameLocale.current().text(token));
	}

	/**
	 * Strips inline markup: a |c code followed by eight hex digits, |H|h and |h link markers, and
	 * |r resets, so measured widths match the visible text.
	 */
	private static String clean(String value) {
		return value.replaceAll("\\|c[0-9a-fA-F]{8}", "").replace("|H|h", "").replace("|h", "").replace("|r", "");
	}

	/**
	 * Every %d becomes %s so that callers can pass numbers already formatted by amount(); if the
	 * localized pattern does not fit the arguments, the unformatted pattern is returned. Example:
	 * "Kill %d" with "1.000" gives "Kill 1.000".
	 */
	private String fmt(String token, Object... values) {
		String pattern = t(token).replace("%d", "%s");
		try { pattern = String.format(Locale.US, pattern, values); } catch (IllegalFormatException ignored) { }
		return pattern;
	}

	/**
	 * Extrapolates server time with the monotonic clock, so device clock changes do not move it;
	 * e.g. serverSeconds 1000 received 2500 ms ago gives 1002. Falls back to device time until a T
	 * row arrives.
	 */
	private long now() {
		return serverSeconds > 0 ? serverSeconds + (SystemClock.elapsedRealtime() - serverMillis) / 1_000 : System.currentTimeMillis() / 1_000;
	}

	private PcBattlePassModel.Season season() { return model.seasons[tab - 1]; }
	/**
	 * The premium tab additionally needs an active premium pass; when this is false onDraw shows
	 * the info board instead of missions.
	 */
	private boolean contentAvailable() { return season().active(now()) && (tab != 2 || model.premiumActive(now())); }

	/**
	 * Reads the snapshot, rebuilds the model only when a header value or the premium row changed,
	 * resets everything on a new epoch, and then updates the clock, ticket, open state and season
	 * boundary before redrawing.
	 */
	void update() {
		String[] values = wire.snapshot();
		if (values == null || values.length == 0) return;
		// Header fields 1-4: epoch, ready flag, revision, open revision
		String[] head = values[0].split("\t", -1);
		if (head.length != 5) return;
		int nextEpoch = (int) number(head[1]), nextRevision = (int) number(head[3]), nextOpen = (int) number(head[4]);
		// The premium and time rows are looked for only in rows 1 to 3; a missing row leaves the
		// value at 0.
		long premium = 0; for (int i = 1; i < Math.min(4, values.length); i++) if (values[i].startsWith("P\t")) premium = number(values[i].substring(2));
		boolean premiumChanged = premium != model.premium;
		// Reuses the current model when nothing changed, which avoids reparsing on every poll; a
		// null parse result leaves all state untouched.
		PcBattlePassModel snapshot = nextEpoch == epoch && nextRevision == revision && nextOpen == openRevision && !premiumChanged ? model : PcBattlePassModel.parse(values);
		if (snapshot == null) return;
		// The ready flag is written even on a reused model because it is not part of the change
		// check.
		snapshot.ready = number(head[2]) != 0;
		long timeSnapshot = 0; for (int i = 1; i < Math.min(4, values.length); i++) if (values[i].startsWith("T\t")) timeSnapshot = number(values[i].substring(2));
		// A new epoch is a new session: the window closes and tab, selections, scroll, rank pages,
		// ticket, clock and boundary return to their defaults before anything else is applied.
		if (epoch != snapshot.epoch) {
			close();
			epoch = snapshot.epoch; revision = -1; openRevision = 0; tab = 1; subpage = 0; ranking = false; rankRequested = false;
			Arrays.fill(selected, -1); Arrays.fill(scroll, 0f); Arrays.fill(rankPages, 1); ticketCell = -1; serverSeconds = 0; rankRefreshAt = 0; boundary = 0;
		}
		sessionReady = snapshot.ready && featureEnabled;
		// Without a ready session the model and open revision are still stored, so a later ready
		// snapshot with the same open revision does not reopen the window.
		if (!sessionReady) { model = snapshot; openRevision = snapshot.open; close(); return; }
		// Re-anchors the clock only when a new server time arrives; re-anchoring on the same value
		// would make now() jump back.
		if (timeSnapshot > 0 && timeSnapshot != serverSeconds) { serverSeconds = timeSnapshot; serverMillis = SystemClock.elapsedRealtime(); }
		// A locale change counts as a change so that translated text is redrawn even with the same
		// model.
		boolean changed = revision != snapshot.revision || locale != PcGameLocale.revision() || premiumChanged;
		// validateTicket() runs after the model is replaced because it checks season() and
		// premiumActive() on the new data.
		model = snapshot; revision = snapshot.revision; locale = PcGameLocale.revision(); validateTicket();
		// A changed nonzero open revision opens the window; a change to 0 only records it and
		// never closes it.
		if (openRevision != snapshot.open) { openRevision = snapshot.open; if (snapshot.open != 0) showPanel(); }
		long currentTime = now();
		// Once the boundary has passed while visible, action 1 is sent; if it is refused the old
		// boundary is kept, so the request is retried on the next update.
		boolean requestClose = isShown() && boundary > 0 && currentTime >= boundary && !wire.action(epoch, 1);
		if (!requestClose) {
			// Next season start or end still ahead of the current time
			boundary = 0;
			// Takes the earliest start or end still in the future across all seasons; e.g. one
			// season starting at 500 and another ending at 300 give a boundary of 300.
			for (PcBattlePassModel.Season season : model.seasons) { long value = season.start > currentTime ? season.start : season.end > currentTime ? season.end : 0; if (value > 0 && (boundary == 0 || value < boundary)) boundary = value; }
		}
		// Redraws at most once per server second unless the model or locale changed, which keeps
		// countdowns current without drawing on every poll.
		if (isShown() && (changed || currentTime != lastSecond)) { lastSecond = currentTime; ensureSelection(); panel.invalidate(); }
	}

	/**
	 * Refreshes the snapshot first so that a new epoch or a lost ready flag is seen before the
	 * open request.
	 */
	void toggle() {
		if (getVisibility() == VISIBLE) { close(); return; }
		update();
		// Shows the window only if the native side accepts action 1 for the current epoch.
		if (epoch >= 0 && sessionReady && wire.action(epoch, 1)) showPanel();
	}

	private void showPanel() {
		if (!sessionReady) return;
		// The Pane is created on first show and reused; its bitmaps are freed only by release().
		if (panel == null) addView(panel = new Pane(getContext()), new LayoutParams(WIDTH, HEIGHT));
		setVisibility(VISIBLE); bringToFront(); layoutPanel(); ensureSelection(); panel.invalidate();
	}

	/**
	 * Ends any item inspection and pending touch state so nothing stays pressed after hiding.
	 */
	private void close() { hideInspect(); setVisibility(GONE); if (panel != null) panel.cancelTouch(); }
	private void hideInspect() { if (inspecting) { host.inspect(0, 0f, 0f); inspecting = false; } }
	/**
	 * Returns true only when it actually closed a visible window, letting the caller consume the
	 * back press.
	 */
	boolean back() { if (getVisibility() != VISIBLE) return false; close(); return true; }

	/**
	 * A ticket chosen on the premium tab does not carry over to another tab.
	 */
	private void chooseTab(int nextTab) {
		tab = nextTab; ticketCell = -1; ensureSelection(); panel.invalidate();
	}

	/**
	 * Keeps the current selection if its mission still exists, otherwise picks the first mission
	 * in list order.
	 */
	private void ensureSelection() {
		if (season().missions.isEmpty()) { selected[tab - 1] = -1; return; }
		for (PcBattlePassModel.Mission mission : season().missions) if (mission.index == selected[tab - 1]) return;
		selected[tab - 1] = season().missions.get(0).index;
	}

	private PcBattlePassModel.Mission mission() {
		for (PcBattlePassModel.Mission mission : season().missions) if (mission.index == selected[tab - 1]) return mission;
		return null;
	}

	private String group() { return tab == 1 ? "normal/" : tab == 2 ? "premium/" : "event/"; }

	private String typeKey() { return tab == 1 ? "NORMAL" : tab == 2 ? "PREMIUM" : "EVENT"; }

	/**
	 * Groups thousands with dots, e.g. 1234567 becomes "1.234.567".
	 */
	private static String amount(long value) {
		return String.format(Locale.US, "%,d", value).replace(',', '.');
	}

	private String duration(long seconds) { return duration(seconds, false); }

	/**
	 * Under a minute it prints seconds with two decimals when asked or for language "ae", e.g.
	 * "45.00 " plus the SECOND text, else "0" plus MINUTE. Otherwise 90061 seconds gives 1 day, 1
	 * hour, 1 minute and 1 second; the seconds are appended only when the flag is set, and zero
	 * parts are left out.
	 */
	private String duration(long seconds, boolean withSeconds) {
		long value = Math.max(0, seconds);
		if (value < 60) return withSeconds || PcGameLocale.language().equals("ae") ? String.format(Locale.US, "%.2f %s", (double) value, t("SECOND")) : "0" + t("MINUTE");
		StringBuilder out = new StringBuilder();
		long days = value / 86_400, hours = value / 3_600 % 24, minutes = value / 60 % 60, remain = value % 60;
		if (days > 0) out.append(days).append(t("DAY")).append(' ');
		if (hours > 0) out.append(hours).append(t("HOUR")).append(' ');
		if (minutes > 0) out.append(minutes).append(t("MINUTE"));
		return remain > 0 && withSeconds ? out + Long.toString(remain) + t("SECOND") : out.toString();
	}

	/**
	 * Formats epoch seconds in the device's default time zone and locale.
	 */
	private static String date(long epoch) { return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(epoch * 1_000L)); }

	/**
	 * With no condition a generic label is chosen by type range; otherwise mob, item, map, guild
	 * war, dungeon or minigame names are looked up, and other types fall back to the raw condition
	 * number.
	 */
	private String target(PcBattlePassModel.Mission mission) {
		if (mission.condition == 0) return t("EXTENDET_BATTLE_PASS_NONE_COND_TITLE_" + (mission.type == 1 ? "MOB" : mission.type <= 10 ? "ITEM" : mission.type <= 13 ? "FISH" : mission.type == 21 ? "DUNGEON" : "MINIGAME"));
		if (mission.type == 1 || mission.type == 3 || mission.type == 14) return host.mob(mission.condition);
		if (mission.type >= 5 && mission.type <= 13) return host.item(mission.condition);
		if (mission.type == 15) return t("EXTENDET_BATTLE_PASS_MAP_NAME_BY_IDX_" + mission.condition);
		if (mission.type == 16) return t("EXTENDET_BATTLE_PASS_GUILDWAR_TYPE_NAME_" + mission.condition);
		if (mission.type == 21) return t("EXTENDET_BATTLE_PASS_DUNGEON_NAME_" + mission.condition);
		if (mission.type == 22) return t("EXTENDET_BATTLE_PASS_MINIGAME_NAME_" + mission.condition);
		return Integer.toString(mission.condition);
	}

	/**
	 * Types 3, 4, 16, 17 and 19 use the label alone; types 2, 14, 15, 18 and 20 insert the
	 * formatted total, and the rest insert the target name. Type 10 picks between two labels by
	 * the condition range 50601 to 50619.
	 */
	private String title(PcBattlePassModel.Mission mission) {
		int type = mission.type;
		String prefix = "EXTENDET_BATTLE_PASS_TYPENAME_" + (type == 10 ? mission.condition >= 50601 && mission.condition <= 50619 ? "10_2" : "10_1" : type);
		if (type == 3 || type == 4 || type == 16 || type == 17 || type == 19) return t(prefix);
		return fmt(prefix, type == 2 || type == 14 || type == 15 || type == 18 || type == 20 ? amount(mission.total) : target(mission));
	}

	private String condition(PcBattlePassModel.Mission mission) {
		if (mission.condition == 0) return "";
		// Chooses the info key by type; types without a key, and missions without a condition,
		// show an empty line.
		String key = mission.type == 1 || mission.type == 3 || mission.type == 14 ? "MONSTER" : mission.type == 2 || mission.type == 4 ? "MINLEVEL" : mission.type <= 10 ? (mission.type == 10 && mission.condition >= 50601 && mission.condition <= 50619 ? "ORE" : "ITEM") : mission.type <= 13 ? "FISH" : mission.type == 15 ? "MAPNAME" : mission.type == 16 ? "GUILDWARTYPE" : mission.type == 20 ? "PET_MINTYPE" : mission.type == 21 ? "DUNGEON" : mission.type == 22 ? "MINIGAME" : "";
		return key.isEmpty() ? "" : fmt("EXTENDET_BATTLE_PASS_MISSION_INFORMATION_" + key, target(mission));
	}

	private String description(PcBattlePassModel.Mission mission) {
		String prefix = "EXTENDET_BATTLE_PASS_TYPENAME_" + (mission.type == 10 ? mission.condition >= 50601 && mission.condition <= 50619 ? "10_2" : "10_1" : mission.type);
		// Missions without a condition use _DESC_2 except types 17, 18 and 19, which always use
		// _DESC_1.
		String key = prefix + (mission.condition == 0 && mission.type != 17 && mission.type != 18 && mission.type != 19 ? "_DESC_2" : "_DESC_1");
		// Argument order differs by case: only the total without a condition, target first for
		// type 21, total first otherwise.
		return mission.condition == 0 ? fmt(key, amount(mission.total)) : mission.type == 21 ? fmt(key, target(mission), amount(mission.total)) : fmt(key, amount(mission.total), target(mission));
	}

	private void clearRanks() { for (List<PcBattlePassModel.Rank> value : model.ranks) value.clear(); }

	/**
	 * Toggles the rank view; the list is requested only on the first open after a reset and
	 * cleared only if the request is accepted, which also starts a 10 second refresh cooldown.
	 */
	private void rank() {
		ranking = !ranking;
		if (ranking && !rankRequested && wire.action(epoch, 2)) {
			clearRanks(); rankRequested = true; rankRefreshAt = SystemClock.elapsedRealtime() + 10_000;
		}
		panel.invalidate();
	}

	/**
	 * During the cooldown it reports the seconds left rounded up, e.g. 3500 ms left shows 4; an
	 * accepted refresh clears the list and waits 11 seconds.
	 */
	private void refreshRanks() {
		long wait = rankRefreshAt - SystemClock.elapsedRealtime();
		if (wait > 0) { host.notice(fmt("EXTENDET_BATTLE_PASS_RANKLIST_WAIT_TO_REFRESH", (int) (wait / 1_000 + 1))); return; }
		if (wire.action(epoch, 2)) { clearRanks(); rankRefreshAt = SystemClock.elapsedRealtime() + 11_000; panel.invalidate(); host.notice(t("EXTENDET_BATTLE_PASS_RANKLIST_REFRESH")); }
	}

	/**
	 * Sends action tab + 9, so 10, 11 or 12 for the three tabs, and only while the tab's content
	 * is available.
	 */
	private void claim() { if (contentAvailable()) wire.action(epoch, tab + 9); }

	// Inventory records are 10 ints long and start at index 3; index 0 holds the inventory revision
	private void validateTicket() {
		// Nothing to check when no ticket is chosen.
		if (ticketCell < 0) return;
		boolean found = false;
		int[] inventory = host.inventory();
		if (PcInventoryState.valid(inventory)) {
			// A record matches when its first field is 1, its cell is the chosen one, its vnum is
			// 93100 and its count is above zero; the inventory revision is saved so the native
			// ticket call can refer to that inventory state.
			for (int index = 3; index < inventory.length; index += 10) {
				if (inventory[index] == 1 && inventory[index + 1] == ticketCell && inventory[index + 2] == 93100 && inventory[index + 3] > 0) { found = true; ticketRevision = inventory[0]; }
			}
		}
		// The choice is also dropped when the season ended, the user left the premium tab or
		// premium is already active.
		if (!found || !season().active(now()) || tab != 2 || model.premiumActive(now())) ticketCell = -1;
	}

	/**
	 * Only vnum 93100 is accepted; any other item shows a notice, and an item not found at that
	 * cell is ignored silently.
	 */
	private void selectTicket(int cell, int item) {
		if (item != 93100) { host.notice(t("EXTENDET_BATTLE_PASS_ITS_NOT_BATTLEPASS_ITEM")); return; }
		int[] inventory = host.inventory();
		if (!PcInventoryState.valid(inventory)) return;
		for (int index = 3; index < inventory.length; index += 10) if (inventory[index] == 1 && inventory[index + 1] == cell && inventory[index + 2] == item && inventory[index + 3] > 0) { ticketCell = cell; ticketRevision = inventory[0]; panel.invalidate(); return; }
	}

	/**
	 * Rechecks the inventory first so a ticket moved or used since selection is not sent; the
	 * selection is cleared only when the native side accepts it.
	 */
	private void activatePremium() {
		validateTicket();
		if (!sessionReady || !featureEnabled || ticketCell < 0) return;
		if (wire.ticket(epoch, ticketCell, ticketRevision)) { ticketCell = -1; panel.invalidate(); }
		else host.notice(t("COMMUNITY_CANT_ACTION_TIMER"));
	}

	/**
	 * Accepts a drop only on the premium tab of an active season without premium, and only inside
	 * the ticket slot area; a drop there returns true even when selectTicket() rejects the item.
	 */
	boolean dropInventory(int cell, int vnum, float rawX, float rawY) {
		if (!hitScreen(rawX, rawY) || tab != 2 || !season().active(now()) || model.premiumActive(now())) return false;
		float[] point = local(rawX, rawY);
		if (!new RectF(250f, 195f, 304f, 250f).contains(point[0], point[1])) return false;
		selectTicket(cell, vnum); return true;
	}

	/**
	 * Converts raw screen coordinates into panel design units by removing this view's screen
	 * offset and the panel translation, then dividing by the scale.
	 */
	private float[] local(float rawX, float rawY) {
		int[] location = new int[2]; getLocationOnScreen(location);
		return new float[] { (rawX - location[0] - panel.getX()) / scale, (rawY - location[1] - panel.getY()) / scale };
	}

	/**
	 * Scale is the smaller of the HUD scale and the factor that fits the whole panel; scaling
	 * pivots at the top-left so setX and setY remain the panel's visible corner.
	 */
	private void layoutPanel() {
		if (panel == null || getWidth() == 0 || getHeight() == 0) return;
		scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()), Math.min(getWidth() / (float) WIDTH, getHeight() / (float) HEIGHT));
		panel.setPivotX(0f); panel.setPivotY(0f); panel.setScaleX(scale); panel.setScaleY(scale);
		// Centers only once per size change; later layouts keep the position the user dragged to.
		if (!positioned) { panel.setX((getWidth() - WIDTH * scale) / 2f); panel.setY((getHeight() - HEIGHT * scale) / 2f); positioned = true; }
		clamp();
	}

	/**
	 * Keeps the scaled panel inside this view; if the panel is wider than the view, the max with 0
	 * pins it to the left or top edge.
	 */
	private void clamp() {
		panel.setX(Math.max(0f, Math.min(getWidth() - WIDTH * scale, panel.getX())));
		panel.setY(Math.max(0f, Math.min(getHeight() - HEIGHT * scale, panel.getY())));
	}

	/**
	 * A resize re-centers the panel because the old position may no longer fit.
	 */
	@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); positioned = false; layoutPanel(); }
	/**
	 * Hidden windows report no hit, so drops and taps pass to whatever is below.
	 */
	boolean hitScreen(float rawX, float rawY) { if (getVisibility() != VISIBLE || panel == null) return false; float[] point = local(rawX, rawY); return point[0] >= 0 && point[1] >= 0 && point[0] < WIDTH && point[1] < HEIGHT; }
	void release() { if (panel != null) panel.release(); }
	private static native String[] nativeSnapshot();
	private static native boolean nativeAction(int epoch, int action);
	private static native boolean nativeTicket(int epoch, int cell, int revision);

	/**
	 * Draws the panel in design units and handles touch, hover and wheel input against the Hit
	 * list built during the last draw.
	 */
	final class Pane extends View {
		/**
		 * Bitmap cache by asset name, including null results, so a missing asset is looked up
		 * once.
		 */
		private final HashMap<String, Bitmap> images = new HashMap<>();
		/**
		 * Frame drawables cached per source and size, because creating them is done only once per
		 * key.
		 */
		private final HashMap<String, Drawable> frames = new HashMap<>();
		private final ArrayList<Hit> hits = new ArrayList<>();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final PcItemIcons icons;
		private final PcThinBoard circle;
		private final PcButtonSkin closeSkin;
		private Bitmap emptyReward;
		private Hit pressed;
		private boolean dragging, moved, scrolling, closeHovered;
		/**
		 * Touch start values: down point in design units, raw screen point, panel position and
		 * scroll fraction at the moment of ACTION_DOWN.
		 */
		private float downX, downY, rawX, rawY, startX, startY, startScroll;

		Pane(Context context) {
			super(context); setClickable(true); setLayerType(LAYER_TYPE_SOFTWARE, null); paint.setTypeface(font); icons = new PcItemIcons(context.getAssets());
			circle = PcThinBoard.loadOriginalCircle(context.getAssets(), "pc/ui/myshop/");
			emptyReward = loadEmptyReward(context);
			closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/inventory/", "close_button_01.sub",
					"close_button_02.sub", "close_button_03.sub", "pc/ui/taskbar/");
		}

		/**
		 * Looks up the empty reward slot image through the events JSON, crops it from its atlas
		 * and frees the atlas; any read or parse failure leaves the slot image null and empty
		 * slots are not drawn.
		 */
		private Bitmap loadEmptyReward(Context context) {
			try (InputStream input = PcAssets.open(context.getAssets(), "pc/ui/events/assets.json")) {
				JSONObject root = new JSONObject(new String(PcJavaCompat.readFully(input), StandardCharsets.UTF_8));
				PcUiSubImage image = PcUiSubImage.load(context.getAssets(), "pc/ui/events/"
						+ root.getString("d:/ykor work/ui/pet/skill_button/skill_enable_button.sub"));
				if (image == null) return null;
				Bitmap atlas = PcUiTextures.loadAtlas(context.getAssets(), "pc/ui/events/", image.atlasName);
				if (atlas == null) return null;
				Bitmap crop = Bitmap.createBitmap(atlas, image.source.left, image.source.top,
						image.source.width(), image.source.height());
				// createBitmap may return the atlas itself when the crop covers it fully, so a
				// copy is made before the atlas is recycled.
				if (crop == atlas) crop = atlas.copy(Bitmap.Config.ARGB_8888, false);
				atlas.recycle(); return crop;
			} catch (IOException | JSONException | IllegalArgumentException ignored) { return null; }
		}

		Bitmap image(String name) { if (!images.containsKey(name)) images.put(name, PcUiTextures.load(getContext().getAssets(), "pc/ui/battlepass/" + name + ".png")); return images.get(name); }
		void bitmap(Canvas canvas, String name, float x, float y) { Bitmap value = image(name); paint.setAlpha(255); if (value != null) canvas.drawBitmap(value, x, y, paint); }
		void bitmap(Canvas canvas, String name, RectF rect) { Bitmap value = image(name); paint.setAlpha(255); if (value != null) canvas.drawBitmap(value, null, rect, paint); }

		/**
		 * The key combines the source flag and size so both board styles can be cached at the same
		 * dimensions.
		 */
		void frame(Canvas canvas, int x, int y, int width, int height, boolean original) {
			String key = original + ":" + width + ":" + height; Drawable value = frames.get(key);
			if (value == null) { PcThinBoard source = original ? board : circle; if (source == null) return; value = source.create(getResources(), width, height); frames.put(key, value); }
			canvas.save(); canvas.translate(x, y); value.setBounds(0, 0, width, height); value.draw(canvas); canvas.restore();
		}

		/**
		 * y is the top of the text and the baseline is placed at y + size; text wider than
		 * maxWidth is cut to fit and ends with an ellipsis.
		 */
		void text(Canvas canvas, String value, float x, float y, float size, int color, boolean centered, float maxWidth) {
			value = clean(value); PcTextSizes.paint(paint, size, Typeface.NORMAL); paint.setColor(color); paint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT); paint.setShadowLayer(1f, 0f, 1f, 0xff000000);
			if (maxWidth > 0 && paint.measureText(value) > maxWidth) { String ellipsis = "\u2026"; value = value.substring(0, paint.breakText(value, true, Math.max(0, maxWidth - paint.measureText(ellipsis)), null)) + ellipsis; }
			canvas.drawText(value, x, y + size, paint); paint.clearShadowLayer();
		}
		void text(Canvas canvas, String value, float x, float y) { text(canvas, value, x, y, 10f, Color.WHITE, false, 0); }
		void hit(String id, float x, float y, float w, float h, Runnable click) { hits.add(new Hit(id, x, y, w, h, click, 0)); }
		/**
		 * Shows the _down image while this id is pressed; without the _normal or _down image
		 * nothing is drawn and no hit is added.
		 */
		void button(Canvas canvas, String id, String base, float x, float y, String label, Runnable click) {
			String suffix = pressed != null && pressed.id.equals(id) ? "_down" : "_normal"; Bitmap value = image(base + suffix); if (value == null) return;
			bitmap(canvas, base + suffix, x, y); hit(id, x, y, value.getWidth(), value.getHeight(), click); if (!label.isEmpty()) text(canvas, label, x + value.getWidth() / 2f, y + 4f, 10f, Color.WHITE, true, value.getWidth() - 6);
		}

		/**
		 * The fill image is clipped horizontally to the progress fraction, clamped to 0..1, and
		 * drawn 8 by 2 units inside the background; at zero only the background shows.
		 */
		void gauge(Canvas canvas, float x, float y, boolean large, double value, String color) {
			String prefix = "gauges/" + (large ? "large_" : "small_"); bitmap(canvas, prefix + "background", x, y); Bitmap fill = image(prefix + color); if (fill == null) return;
			float progress = (float) Math.max(0, Math.min(1, value));
			if (progress <= 0) return;
			int clip = canvas.save(); canvas.clipRect(x + 8, y + 2, x + 8 + fill.getWidth() * progress, y + 2 + fill.getHeight());
			bitmap(canvas, prefix + color, x + 8, y + 2); canvas.restoreToCount(clip);
		}

		/**
		 * The hit area is one 32-unit cell per item height from the host, so tall items can be
		 * inspected along their whole height.
		 */
		void reward(Canvas canvas, PcBattlePassModel.Reward reward, float x, float y, String id) {
			Bitmap icon = icons.find(reward.vnum); if (icon != null) canvas.drawBitmap(icon, x, y, paint);
			if (reward.count > 1) text(canvas, Integer.toString(reward.count), x + 29, y + 22, 9f, Color.WHITE, true, 29f);
			// Mission rewards only get a hit area inside the visible list
			Hit click = new Hit(id, x, y, 32f, Math.max(1, host.itemHeight(reward.vnum)) * 32f, () -> { }, reward.vnum); if (!id.startsWith("mr") || click.rect.intersect(22f, 76f, 312f, 325f)) hits.add(click);
		}

		/**
		 * The hit list is rebuilt on every draw in drawing order; find() searches from the end, so
		 * later drawn elements win where rectangles overlap.
		 */
		@Override protected void onDraw(Canvas canvas) {
			super.onDraw(canvas); hits.clear(); frame(canvas, 0, 0, WIDTH, HEIGHT, true);
			Bitmap left = base("titlebar_left.tga"), center = base("titlebar_center.tga"), right = base("titlebar_right.tga");
			PcTitleBar.draw(canvas, paint, left, center, right, 8, 7, 540f); text(canvas, t("EXTENDET_BATTLE_PASS_TITLE"), WIDTH / 2f, 10f, 11f, Color.WHITE, true, 485f); hit("close", 524f, 8f, 25f, 23f, () -> close());
			if (closeSkin != null) closeSkin.draw(canvas, PcTitleBar.closeX(WIDTH), 10,
					pressed != null && pressed.id.equals("close") && !moved, closeHovered);
			bitmap(canvas, "tab_" + (tab == 1 ? "normal" : tab == 2 ? "premium" : "event"), 10f, 31f);
			// Tab hit areas are 142 units apart and are added before the content, so content hits
			// drawn later take precedence.
			for (int index = 1; index <= 3; index++) { final int value = index; hit("tab" + index, 15f + (index - 1) * 142, 36f, 134f, 25f, () -> chooseTab(value)); }
			border(canvas);
			// Without content only the info board is drawn, so no mission, rank or sub-tab hits
			// exist.
			if (!contentAvailable()) { inactive(canvas); return; }
			if (ranking) rankPanel(canvas); else missionPanel(canvas);
			// Returning to the mission sub-tab also leaves the rank view; the general sub-tab
			// keeps it.
			bitmap(canvas, "tab_sub_" + (subpage == 0 ? "mission" : "general"), 355f, 72f); hit("mission-tab", 361f, 75f, 70f, 21f, () -> { subpage = 0; ranking = false; invalidate(); }); hit("general-tab", 437f, 75f, 70f, 21f, () -> { subpage = 1; invalidate(); });
			frame(canvas, 330, 96, 207, 231, false); bitmap(canvas, group() + "mission_info_background", 333f, 99f); if (subpage == 0) details(canvas); else general(canvas);
		}

		/**
		 * Title bar parts come from the inventory asset folder under a separate cache key prefix,
		 * so they cannot collide with battle pass names.
		 */
		private Bitmap base(String name) { String key = "base/" + name; if (!images.containsKey(key)) images.put(key, PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/" + name)); return images.get(key); }
		/**
		 * The shader is translated to the rectangle's corner so tiling starts at its edge; it is
		 * removed afterwards because the paint is shared by all drawing.
		 */
		private void tile(Canvas canvas, String name, RectF rect) { Bitmap value = image(name); if (value == null) return; BitmapShader shader = new BitmapShader(value, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); Matrix matrix = new Matrix(); matrix.setTranslate(rect.left, rect.top); shader.setLocalMatrix(matrix); paint.setAlpha(255); paint.setShader(shader); canvas.drawRect(rect, paint); paint.setShader(null); }
		private void border(Canvas canvas) {
			tile(canvas, "border_a_center", new RectF(26f, 78f, 529f, 319f)); tile(canvas, "border_a_top", new RectF(26f, 62f, 529f, 78f)); tile(canvas, "border_a_bottom", new RectF(26f, 319f, 529f, 335f));
			tile(canvas, "border_a_left", new RectF(10f, 78f, 26f, 319f)); tile(canvas, "border_a_right", new RectF(529f, 78f, 545f, 319f)); bitmap(canvas, "border_a_left_top", 10f, 62f); bitmap(canvas, "border_a_right_top", 529f, 62f); bitmap(canvas, "border_a_left_bottom", 10f, 319f); bitmap(canvas, "border_a_right_bottom", 529f, 319f);
			// Premium and event tabs get a one-unit colored outline; the style is reset to fill
			// for later drawing.
			if (tab > 1) { paint.setColor(tab == 2 ? 0xffd49800 : 0xffa32a94); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1f); canvas.drawRect(11f, 63f, 543f, 333f, paint); paint.setStyle(Paint.Style.FILL); }
		}

		private void inactive(Canvas canvas) {
			paint.setColor(tab == 1 ? 0x90191919 : tab == 2 ? 0x70d49800 : 0x70a32a94); canvas.drawRect(13f, 65f, 542f, 332f, paint);
			frame(canvas, 124, 108, 307, 180, false); bitmap(canvas, group() + "ranklist_titlebar", 127f, 111f); text(canvas, "Info-Board", WIDTH / 2f, 112f, 11f, Color.WHITE, true, 290f);
			// This branch means the season runs but premium is not active, since
			// contentAvailable() was false; it offers the ticket slot and activation button.
			if (tab == 2 && season().active(now())) {
				paint.setColor(0xff321d00); canvas.drawRect(127f, 133f, 428f, 285f, paint); paint.setColor(0xff512f00); canvas.drawRect(127f, 138f, 428f, 175f, paint); text(canvas, t("EXTENDET_BATTLE_PASS_TICKET_CURRENT_SEASON"), WIDTH / 2f, 139f, 11f, Color.WHITE, true, 291f); text(canvas, date(season().start) + " - " + date(season().end), WIDTH / 2f, 156f, 10f, Color.WHITE, true, 291f); text(canvas, t("EXTENDET_BATTLE_PASS_TICKET_ACTIVATE_PREMIUM"), WIDTH / 2f, 184f, 11f, Color.WHITE, true, 291f); bitmap(canvas, "premium/slot_input_ticket", 254f, 204f);
				if (ticketCell >= 0) { Bitmap icon = icons.find(93100); if (icon != null) canvas.drawBitmap(icon, 261f, 211f, paint); button(canvas, "activate", "premium/button_activate_ticket", 203f, 253f, t("EXTENDET_BATTLE_PASS_TICKET_ACTIVATE_PREMIUM"), PcBattlePassView.this::activatePremium); }
				// Tapping a filled slot clears the choice, tapping an empty one asks the host to
				// open the inventory so an item can be dropped in.
				hit("ticket", 254f, 204f, 46f, 46f, () -> { if (ticketCell >= 0) { ticketCell = -1; invalidate(); } else host.inventoryOpen(); });
			} else {
				if (tab > 1) { paint.setColor(tab == 2 ? 0xff321d00 : 0xff2a0026); canvas.drawRect(127f, 133f, 428f, 285f, paint); }
				// A season counts as planned when it has an id and its start is still ahead; the
				// text then moves up to make room for a countdown line.
				boolean planned = season().id > 0 && season().start > now(); String info = t("EXTENDET_BATTLE_PASS_" + (planned ? "PLANNED_NEXT_" : "NO_PLANNED_") + typeKey() + "_BATTLEPASS"); wrap(canvas, info, 135f, planned ? 179f : 194f, 285f, 13, 3, 11f, true); if (planned) wrap(canvas, fmt("EXTENDET_BATTLE_PASS_TIME_TO_NEXT_" + typeKey() + "_BATTLEPASS", duration(season().start - now(), true)), 135f, 219f, 285f, 13, 3, 10f, true);
			}
		}

		private void missionPanel(Canvas canvas) {
			// Rows are 47 units tall and the view shows 249, so e.g. 8 missions give a maximum
			// offset of 8 * 47 - 249 = 127 and the scroll fraction maps onto 0..127.
			frame(canvas, 305, 72, 20, 255, false); frame(canvas, 18, 72, 298, 255, false); List<PcBattlePassModel.Mission> missions = season().missions; float max = Math.max(0, missions.size() * 47 - 249), offset = scroll[tab - 1] * max;
			int clip = canvas.save(); canvas.clipRect(22, 76, 312, 325);
			// Rows fully outside the clip are skipped, and each row's hit rectangle is cut to the
			// visible band so a half-hidden row cannot be tapped outside the list. Up to three
			// rewards are drawn per row, and slots without a reward show the empty image if it
			// loaded.
			for (int index = 0; index < missions.size(); index++) { PcBattlePassModel.Mission mission = missions.get(index); float y = 76f + index * 47 - offset; if (y + 44 < 76 || y >= 325) continue; bitmap(canvas, group() + "mission_item_" + (selected[tab - 1] == mission.index ? "active" : "normal"), 22f, y); text(canvas, title(mission), 75f, y + 6, 10f, Color.WHITE, false, 128f); gauge(canvas, 69f, y + 28, false, mission.total > 0 ? (double) mission.progress / mission.total : 0, mission.complete() ? "green" : mission.progress > mission.total / 2 ? "yellow" : "blue"); Hit click = new Hit("mission" + mission.index, 22f, Math.max(76f, y), 290f, Math.min(y + 44, 325f) - Math.max(y, 76f), () -> { selected[tab - 1] = mission.index; invalidate(); }); hits.add(click); for (int reward = 0; reward < 3; reward++) if (reward < mission.rewards.size() && mission.rewards.get(reward).vnum > 0) reward(canvas, mission.rewards.get(reward), 208f + reward * 32f, y + 6f, "mr" + mission.index + ":" + reward); else if (emptyReward != null) { paint.setAlpha(255); canvas.drawBitmap(emptyReward, null, new RectF(208f + reward * 32f, y + 6f, 240f + reward * 32f, y + 38f), paint); } }
			// The thumb moves through 249 minus its own height, and the full track becomes a hit
			// area so presses on it are handled by scrolling.
			canvas.restoreToCount(clip); if (max > 0) { Bitmap bar = image(group() + "scrollbar"); if (bar != null) bitmap(canvas, group() + "scrollbar", 317f, 74f + scroll[tab - 1] * (249 - bar.getHeight())); hit("scroll", 308f, 74f, 17f, 249f, () -> { }); }
		}

		private void details(Canvas canvas) {
			// Nothing is drawn when the tab has no selected mission.
			PcBattlePassModel.Mission mission = mission(); if (mission == null) return; text(canvas, title(mission), 433.5f, 102f, 11f, Color.WHITE, true, 195f);
			section(canvas, "EXTENDET_BATTLE_PASS_MISSION_STATUS", 121); text(canvas, t(mission.complete() ? "EXTENDET_BATTLE_PASS_MISSION_STATUS_FINISH" : "EXTENDET_BATTLE_PASS_MISSION_STATUS_IN_PROGRESS"), 338f, 141f, 10f, mission.complete() ? 0xff82ff7d : 0xfffeff7d, false, 190f);
			// The percent uses the progress over the total and shows 0 for a zero total instead of
			// dividing by it.
			section(canvas, "EXTENDET_BATTLE_PASS_MISSION_INFO", 164); text(canvas, condition(mission), 338f, 184f, 10f, Color.WHITE, false, 190f); bitmap(canvas, "info_bar_normal", 333f, 200f); text(canvas, fmt("EXTENDET_BATTLE_PASS_MISSION_INFORMATION_COUNT", amount(mission.progress), amount(mission.total)), 338f, 202f, 10f, Color.WHITE, false, 190f); text(canvas, fmt("EXTENDET_BATTLE_PASS_MISSION_INFORMATION_PERCENT", mission.total == 0 ? 0.0 : mission.progress * 100.0 / mission.total), 338f, 220f, 10f, Color.WHITE, false, 190f);
			section(canvas, "EXTENDET_BATTLE_PASS_DESCRIPTION", 242); wrap(canvas, description(mission), 337f, 264f, 192f, 14, 4, 10f, false);
		}
		private void section(Canvas canvas, String key, int y) { bitmap(canvas, "info_bar_title", 333f, y); text(canvas, t(key), 338f, y, 11f, 0xfffee3ae, false, 191f); }

		private void general(Canvas canvas) {
			text(canvas, season().name, 433.5f, 102f, 11f, Color.WHITE, true, 195f); bitmap(canvas, "info_bar_time", 333f, 121f);
			text(canvas, t("EXTENDET_BATTLE_PASS_SEASON_DATE_FROM"), 371f, 125f, 10f, Color.WHITE, false, 30f); text(canvas, date(season().start), 400f, 125f, 10f, Color.WHITE, false, 130f);
			text(canvas, t("EXTENDET_BATTLE_PASS_SEASON_DATE_TO"), 371f, 141f, 10f, Color.WHITE, false, 30f); text(canvas, date(season().end), 400f, 141f, 10f, Color.WHITE, false, 130f);
			text(canvas, fmt("EXTENDET_BATTLE_PASS_SEASON_REST_TIME", duration(season().end - now(), true)), 433f, 161f, 10f, Color.WHITE, true, 192f);
			// The season fraction is elapsed time over length, with the length at least 1; the
			// gauge shows the remaining share, red from 90 percent elapsed, green up to 70 percent
			// and yellow between.
			double seasonProgress = (double) (now() - season().start) / Math.max(1, season().end - season().start); gauge(canvas, 335f, 179f, true, 1 - seasonProgress, seasonProgress >= .9 ? "red" : seasonProgress <= .7 ? "green" : "yellow");
			// Completed count over mission count, at least 1, so an empty season shows an empty
			// bar.
			text(canvas, fmt("EXTENDET_BATTLE_PASS_SEASON_CURRENT_MISSIONS", model.completed(tab), season().missions.size()), 433f, 202f, 10f, Color.WHITE, true, 192f); text(canvas, t("EXTENDET_BATTLE_PASS_SEASON_PROGRESS"), 433f, 219f, 10f, Color.WHITE, true, 192f); gauge(canvas, 335f, 236f, true, model.completed(tab) / (double) Math.max(1, season().missions.size()), "red");
			button(canvas, "ranking", group() + "button_ranklist", 338f, 256f, "", PcBattlePassView.this::rank);
			button(canvas, "claim", group() + "button_recive_reward", 338f, 291f, "", PcBattlePassView.this::claim);
			// Final rewards fill a 2-row grid of 6 cells; tall items start on an even cell
			bitmap(canvas, group() + "reward_slots", 433f, 254f); int cell = 0;
			for (PcBattlePassModel.Reward reward : season().rewards) {
				int height = Math.min(2, Math.max(1, host.itemHeight(reward.vnum)));
				// A tall item must start at the top of a column, so it skips an odd cell. Example:
				// heights 1, 2, 1 land at cell 0, then cells 2 and 3, then cell 4; anything that
				// would pass cell 6 stops the loop.
				if (height > 1 && (cell & 1) != 0) cell++;
				if (cell + height > 6) break;
				int column = cell / 2, row = cell % 2; reward(canvas, reward, 433f + column * 32f, 254f + row * 32f, "final" + cell); cell += height;
			}
		}

		private void rankPanel(Canvas canvas) {
			// Eight rows per page starting from (page - 1) * 8; a short list leaves the rest of
			// the page empty.
			frame(canvas, 18, 72, 307, 255, false); bitmap(canvas, group() + "ranklist_titlebar", 21f, 75f); bitmap(canvas, "ranklist/icon_rank", 27f, 76f); bitmap(canvas, "ranklist/icon_name", 114f, 78f); bitmap(canvas, "ranklist/icon_time", 242f, 77f); List<PcBattlePassModel.Rank> values = model.ranks[tab - 1]; int first = (rankPages[tab - 1] - 1) * 8;
			// The duration column shows each entry's end minus start.
			for (int row = 0; row < 8; row++) { int index = first + row; if (index >= values.size()) break; PcBattlePassModel.Rank rank = values.get(index); float y = 99f + row * 25; bitmap(canvas, group() + "ranklist_item", 21f, y); text(canvas, Integer.toString(index + 1), 42f, y + 4, 10f, Color.WHITE, true, 35f); text(canvas, rank.name, 128f, y + 4, 10f, Color.WHITE, true, 120f); text(canvas, duration(rank.end - rank.start), 257f, y + 4, 10f, Color.WHITE, true, 110f); }
			button(canvas, "first", "ranklist/button_first", 43f, 302f, "", () -> page(1)); button(canvas, "prev", "ranklist/button_prev", 66f, 302f, "", () -> page(rankPages[tab - 1] - 1));
			for (int index = 1; index <= 5; index++) { final int value = index; bitmap(canvas, "ranklist/button_page_" + (rankPages[tab - 1] == index ? "down" : "normal"), 88f + (index - 1) * 33, 300f); text(canvas, Integer.toString(index), 104f + (index - 1) * 33, 304f, 10f, Color.WHITE, true, 25f); hit("page" + index, 88f + (index - 1) * 33, 300f, 32f, 22f, () -> page(value)); }
			button(canvas, "next", "ranklist/button_next", 265f, 302f, "", () -> page(rankPages[tab - 1] + 1)); button(canvas, "last", "ranklist/button_last", 285f, 302f, "", () -> page(5)); button(canvas, "refresh", "ranklist/button_refresh", 305f, 307f, "", PcBattlePassView.this::refreshRanks);
		}
		/**
		 * Page numbers are kept between 1 and 5, so at most 40 entries are reachable.
		 */
		private void page(int page) { rankPages[tab - 1] = Math.max(1, Math.min(5, page)); invalidate(); }

		private void wrap(Canvas canvas, String value, float x, float y, float width, int spacing, int maxLines, float size, boolean centered) {
			// Line break markers become spaces before measuring, so wrapping is done only by
			// width.
			value = clean(value).replace("[ENTER]", " "); PcTextSizes.paint(paint, size, Typeface.NORMAL); int line = 0;
			// Cuts at the last space before the width limit, or mid-word when the line has no
			// space, then trims the rest; stops after maxLines or when not even one character
			// fits.
			while (!value.isEmpty() && line < maxLines) { int count = paint.breakText(value, true, width, null); if (count == 0) break; int cut = count < value.length() ? value.lastIndexOf(' ', count) : count; if (cut <= 0) cut = count; text(canvas, value.substring(0, cut), centered ? x + width / 2f : x, y + line * spacing, size, Color.WHITE, centered, width); value = value.substring(cut).trim(); line++; }
		}

		/**
		 * Searches newest first so the element drawn last on top wins.
		 */
		Hit find(float x, float y) { for (int index = hits.size() - 1; index >= 0; index--) if (hits.get(index).rect.contains(x, y)) return hits.get(index); return null; }

		/**
		 * Resets all gesture state and ends inspection, used when the window closes or the gesture
		 * is cancelled.
		 */
		void cancelTouch() { pressed = null; closeHovered = false; dragging = false; scrolling = false; hideInspect(); }

		/**
		 * Only the close button reacts to hover; the redraw happens only when its state flips.
		 */
		@Override public boolean onHoverEvent(MotionEvent event) {
			Hit hit = event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT
					? null : find(event.getX(), event.getY());
			boolean hover = hit != null && hit.id.equals("close");
			if (closeHovered != hover) { closeHovered = hover; invalidate(); }
			return hover || super.onHoverEvent(event);
		}

		@Override public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					// A press in the top 31 units, outside the close button, drags the window; a
					// press in the mission list area scrolls it, but only when missions are shown.
					downX = x; downY = y; rawX = event.getRawX(); rawY = event.getRawY(); startX = getX(); startY = getY(); moved = false; pressed = find(x, y); dragging = y < 31 && (pressed == null || !pressed.id.equals("close")); scrolling = contentAvailable() && !ranking && x >= 18 && x < 325 && y >= 72 && y < 327; startScroll = scroll[tab - 1];
					// Pressing the scrollbar jumps the thumb under the finger and resets the start
					// values so the following movement is relative to that point.
					if (pressed != null && pressed.id.equals("scroll")) { scrollTo(y); startScroll = scroll[tab - 1]; downY = y; }
					// Pressing a reward icon starts inspection at the raw screen point; it ends on
					// move, release or cancel.
					if (pressed != null && pressed.item > 0) { inspecting = true; host.inspect(pressed.item, event.getRawX(), event.getRawY()); }
					invalidate(); return true;
				case MotionEvent.ACTION_MOVE:
					// The distance is multiplied by the scale because touch slop is in screen
					// pixels while x and y are design units.
					if (Math.hypot((x - downX) * scale, (y - downY) * scale) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
						moved = true;
					// Dragging uses raw coordinates because the view itself moves, which would
					// shift its local coordinates under the finger.
					if (dragging) { setX(startX + event.getRawX() - rawX); setY(startY + event.getRawY() - rawY); clamp(); }
					else if (scrolling && moved) { hideInspect(); if (pressed != null && pressed.id.equals("scroll")) scrollTo(y); else scroll[tab - 1] = Math.max(0, Math.min(1, startScroll - (y - downY) / Math.max(1, season().missions.size() * 47 - 249))); }
					invalidate(); return true;
				case MotionEvent.ACTION_UP:
					Hit clicked = pressed; pressed = null; hideInspect();
					// A tap fires only if there was no movement or drag and the finger was
					// released still inside the same rectangle; item hits skip the click sound.
					if (!moved && !dragging && clicked != null && clicked.rect.contains(x, y)) { if (clicked.item == 0) host.click(); clicked.click.run(); performClick(); }
					dragging = false; scrolling = false; invalidate(); return true;
				case MotionEvent.ACTION_CANCEL: cancelTouch(); invalidate(); return true;
				default: return true;
			}
		}

		private void scrollTo(float y) {
			// Falls back to a 35-unit thumb height when the scrollbar image is missing.
			Bitmap bar = image(group() + "scrollbar"); float height = bar != null ? bar.getHeight() : 35f;
			// Centers the thumb on the finger; e.g. with a 35-unit thumb, y 91.5 maps to 0 and y
			// 305.5 maps to 1.
			scroll[tab - 1] = Math.max(0f, Math.min(1f, (y - 74f - height / 2f) / (249f - height)));
		}

		@Override public boolean onGenericMotionEvent(MotionEvent event) {
			// Each unit of the wheel axis moves the list by a tenth of its range, clamped to 0..1.
			if (contentAvailable() && !ranking && event.getActionMasked() == MotionEvent.ACTION_SCROLL) { scroll[tab - 1] = Math.max(0, Math.min(1, scroll[tab - 1] - event.getAxisValue(MotionEvent.AXIS_VSCROLL) * .1f)); invalidate(); return true; }
			return super.onGenericMotionEvent(event);
		}
		@Override public boolean performClick() { super.performClick(); return true; }
		/**
		 * Frees every bitmap this pane owns and empties the caches; the pane must not draw
		 * afterwards, because cached names would now be missing.
		 */
		void release() { if (emptyReward != null && !emptyReward.isRecycled()) emptyReward.recycle(); icons.release(); if (closeSkin != null) closeSkin.release(); for (Bitmap value : images.values()) if (value != null && !value.isRecycled()) value.recycle(); images.clear(); frames.clear(); }
	}
}
