/*
 * Shows an in-game system menu as an overlay that holds one scaled child panel at a time. The
 * panel can be the main menu, the system, game or graphics options, the text size editor, help,
 * the channel list, the player report form or the loot filter page. Each option change is written
 * to the "world_graphics" SharedPreferences and pushed at once to the native setters or the
 * Listener, and the constructor replays the stored values at startup. rebuild() picks the page
 * from the options, gameOptions, graphicsOptions and fontOptions flags, and a touch refresh gate
 * holds back rebuilds asked for during a touch until the gesture ends. Loot filter bytes are kept
 * per profile as Base64 and handed to native code by syncLootFilter each time a new nonzero token
 * appears.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.IntConsumer;

import org.json.JSONException;

/** In-game system menu with its option, help, channel and text size pages. */
final class PcSystemMenu extends FrameLayout {
    /**
     * Callbacks the menu uses to reach the game. click runs before every button action, and
     * visibilityChanged follows open, close and page swaps. The defaults of reportOwner and
     * reportSend return 0 and false, and an owner of 0 makes the loot filter save callback do
     * nothing.
     */
    interface Listener {
        void click();
        void visibilityChanged();
        void command(String command);
        default void channels() { }
        default void escape() { }
        default int reportOwner() { return 0; }
        default boolean reportSend(String body) { return false; }
        void graphics(boolean fog, int shadowTarget, int shadowQuality);
        void camera(int mode);
        void chooseMusic();
        void radioShare(boolean enable);
        void platformLabels(boolean enable);
        String musicName();
        void audioChanged();
        void unavailable(String title);
        default void growthPet() { }
        default void itemShop() { }
    }
    /**
     * Receives the index of the pressed button in a row built by choices().
     */
    interface Choice { void selected(int index); }
    /**
     * The native setters take values read straight from prefs; the constructor calls each once so
     * native state starts out matching the stored options, and the option pages call them again on
     * every change.
     */
    private static native void nativeFastPickup(boolean enable);
    private static native void nativeSalesText(boolean enable);
    private static native void nativeNameOptions(boolean always);
    private static native void nativeShopDistance(int distance);
    private static native void nativeDamageOptions(boolean show, boolean multiple, boolean modern);
    private static native void nativeWeatherOptions(boolean night, boolean snow, boolean texture);
    /**
     * syncLootFilter treats a token of 0 as no session to receive the filter and a new nonzero
     * token as needing the saved bytes; a true result from nativeSubmitLootFilter records that
     * token as served.
     */
    private static native int nativeLootFilterToken();
    private static native boolean nativeSubmitLootFilter(int token, byte[] state);

    /**
     * Drawable used as the whole background of each bold CheckBox in the text size editor. It
     * draws a rounded frame and a 12 px check square on the left, picks its colours from the
     * checked state, and lets the pressed state start the gradient at its bottom colour.
     */
    private static final class BoldToggleBackground extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * draw() reads checked and pressed from getState(), so every state change must trigger a
         * redraw; returning true tells the view that the drawable changed.
         */
        @Override protected boolean onStateChange(int[] s) {
            invalidateSelf();
            return true;
        }

        @Override public void draw(Canvas c) {
            int[] s = getState();
            boolean on = false, press = false;
            // Scans the state set for checked and pressed; when neither is present both stay false
            // and the unchecked, unpressed look is drawn.
            for (int v : s) { on |= v == android.R.attr.state_checked; press |= v == android.R.attr.state_pressed; }
            Rect b = getBounds();
            float w = b.width(), h = b.height();
            c.save();
            c.translate(b.left, b.top);
            int top = on ? 0xFF57452B : 0xFF33332F;
            int bottom = on ? 0xFF30281C : 0xFF191B1B;
            p.setStyle(Paint.Style.FILL);
            // When pressed, the gradient starts and ends at the bottom colour, so the fill becomes
            // flat.
            p.setShader(new LinearGradient(0, 0, 0, h, press ? bottom : top, bottom, Shader.TileMode.CLAMP));
            // The half-pixel inset keeps the 1 px stroke inside the bounds.
            c.drawRoundRect(.5f, .5f, w - .5f, h - .5f, 3, 3, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(on ? 0xFFC6A15C : 0xFF747065);
            c.drawRoundRect(.5f, .5f, w - .5f, h - .5f, 3, 3, p);
            // Centres the 12-unit check square vertically: for a height of 24, y is 6 and the
            // square spans 6 to 18 across x 7 to 19, which the CheckBox's left padding of 25 keeps
            // clear of the text.
            float y = (h - 12) / 2f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF151816);
            c.drawRoundRect(7, y, 19, y + 12, 2, 2, p);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(on ? 0xFFD4B46E : 0xFF777568);
            c.drawRoundRect(7, y, 19, y + 12, 2, 2, p);
            // The tick is drawn only when checked, reusing the stroke style with a wider width and
            // round caps and joins.
            if (on) {
                p.setStrokeWidth(1.8f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                Path m = new Path();
                m.moveTo(9.5f, y + 6); m.lineTo(12f, y + 8.5f); m.lineTo(16.5f, y + 3.5f);
                c.drawPath(m, p);
            }
            c.restore();
        }

        /**
         * Alpha and colour filters are ignored, and TRANSLUCENT is reported because the rounded
         * corners leave pixels uncovered.
         */
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        @Override public boolean isStateful() { return true; }
    }

    /**
     * thin is the main menu background and board backs the option, help and channel pages.
     * channelBoard backs the channel list and falls back to thin when it failed to load.
     */
    private final Typeface font; private final PcThinBoard thin, board, channelBoard; private final Listener listener;
    private final SharedPreferences prefs; private final PcButtonSkin large, small, tiny, medium, closeSkin;
    /**
     * panel is the single page on show; position(), hitScreen() and every add helper work on it.
     * The flags choose which page rebuild() builds.
     */
    private FrameLayout panel; private boolean options, gameOptions, graphicsOptions, fontOptions;
    /**
     * rebuild() asks this gate first. A rebuild refused during a touch is retried by flushRefresh,
     * which dispatchTouchEvent posts after the gesture ends and which only rebuilds while the menu
     * is still open.
     */
    private final PcTouchRefreshGate refreshGate = new PcTouchRefreshGate();
    private final Runnable flushRefresh = () -> {
        if (refreshGate.ready() && isOpen()) rebuild();
    };
    /**
     * Unsaved edits of the text size editor, one entry for each of the 10 categories. They are
     * copied from PcTextSizePolicy when the editor opens and written back only on save.
     */
    private int[] fontDraft; private boolean[] fontBoldDraft;
    /**
     * lootToken is the last token that was submitted successfully, with 0 meaning none. lootSaved
     * holds the filter bytes for lootProfile, and lootPage is non-null while the loot page is
     * open, which blocks rebuild().
     */
    private int lootToken; private byte[] lootSaved; private String lootProfile = ""; private PcLootFilterPage lootPage;
    private PcAfkController afk;
    /**
     * fontX and fontY hold the text size window's position across rebuilds; fontPositioned becomes
     * true after a drag, so position() keeps that spot instead of centring the window.
     */
    private final PcWindowDragGesture fontDrag = new PcWindowDragGesture();
    private float fontX, fontY; private boolean fontPositioned;

    /**
     * On a profile change while networked, any open loot page is closed, the token is forgotten
     * and the bytes are loaded from key "loot_filter.<profile>". The defaults remain unless
     * decoding yields exactly 92 bytes, and invalid Base64 is swallowed, which also leaves the
     * defaults.
     */
    void syncLootFilter(String profile, boolean network) {
        if (network && !lootProfile.equals(profile)) {
            if (lootPage != null) close();
            lootProfile = profile; lootToken = 0; lootSaved = PcLootFilterPage.defaults();
            String stored = prefs.getString("loot_filter." + profile, "");
            try { byte[] bytes = Base64.decode(stored, Base64.NO_WRAP); if (bytes.length == 92) lootSaved = bytes; }
            catch (IllegalArgumentException ignored) { }
        }
        // Going offline forgets the token so the next connection resubmits the filter, and closes
        // any open loot page.
        if (!network) { lootToken = 0; if (lootPage != null) close(); return; }
        // Nothing is submitted until a profile is known.
        if (lootProfile.isEmpty()) return;
        int token = nativeLootFilterToken();
        // Submits only for a token that has not yet been served, and a failed submit leaves
        // lootToken unchanged so the next call retries. Example: with lootToken 5 and token 7 the
        // bytes are sent; on success lootToken becomes 7 and later calls with 7 skip the submit.
        if (token != 0 && token != lootToken && nativeSubmitLootFilter(token, lootSaved)) lootToken = token;
        // A zero token clears the record, so a later nonzero token, even one equal to the old
        // value, is submitted again.
        if (token == 0) lootToken = 0;
        if (lootPage != null) lootPage.updateStatus(token != 0);
    }

    /**
     * Closes at once unless the loot page is open; the page first gets to dismiss a prompt it is
     * showing, and only otherwise is it asked to discard its edits.
     */
    void requestClose() {
        if (lootPage == null) close();
        else if (!lootPage.dismissPrompt()) lootPage.requestDiscard();
    }

    /**
     * The profile is captured so that a save only applies if the profile has not changed while the
     * page was open and reportOwner is nonzero. A save persists the bytes as Base64, zeroes the
     * token so syncLootFilter submits them again, and closes the menu.
     */
    private void openLootFilter() {
        if (lootProfile.isEmpty()) return;
        String profile = lootProfile;
        try {
            lootPage = new PcLootFilterPage(getContext(), font, board, small, medium, lootSaved, saved -> {
                if (lootProfile.equals(profile) && listener.reportOwner() != 0) {
                    lootSaved = saved;
                    prefs.edit().putString("loot_filter." + profile, Base64.encodeToString(saved, Base64.NO_WRAP)).apply();
                    lootToken = 0;
                    syncLootFilter(profile, true);
                    close();
                }
            }, this::close);
        } catch (IOException | JSONException e) {
            Log.w("PcSystemMenu", "Loot filter assets unavailable", e);
            listener.unavailable(text("LOOTING_SYSTEM_TITLE", "Loot Filter"));
            return;
        }
        // The loot page becomes the panel at a fixed 316 by 492 layout size, which position() then
        // scales and centres.
        removeAllViews();
        PcLootFilterPage page = lootPage;
        panel = page;
        page.updateStatus(nativeLootFilterToken() != 0);
        addView(lootPage, new LayoutParams(316, 492));
        position();
    }

    void setAfkController(PcAfkController controller) { afk = controller; }

    /**
     * modern_damage and multi_damage are seeded true only when absent, because applyDamage reads
     * them with a default of false. The menu starts hidden and not clickable, and every stored
     * option is replayed to native code and the listener.
     */
    PcSystemMenu(Context context, Typeface font, PcThinBoard thin, PcThinBoard board, Listener listener) {
        super(context); this.font=font; this.thin=thin; this.board=board; this.listener=listener; channelBoard = PcThinBoard.loadOriginalCircle(context.getAssets(), "pc/ui/myshop/");
        prefs = context.getSharedPreferences("world_graphics", Context.MODE_PRIVATE);
        if (!prefs.contains("modern_damage")) prefs.edit().putBoolean("modern_damage", true).apply();
        if (!prefs.contains("multi_damage")) prefs.edit().putBoolean("multi_damage", true).apply();
        large = skin("xlarge_button"); small = skin("small_button");
        medium = skin("middle_button"); tiny = skin("small_thin_button");
        closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/", "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        setClickable(false); setVisibility(GONE); applyGraphics();
        nativeSalesText(prefs.getBoolean("sales_text", true));
        nativeFastPickup(prefs.getBoolean("fast_pickup", true));
        nativeNameOptions(prefs.getBoolean("always_names", true));
        // The default of 10_000 matches the first preset of the private shop distance row.
        nativeShopDistance(prefs.getInt("shop_distance", 10_000));
        listener.camera(prefs.getInt("camera", 0)); applyDamage(); applyWeather();
        listener.platformLabels(prefs.getBoolean("platform_labels", true));
    }
    /**
     * Loads the three state images "<name>_01/_02/_03.sub" from the system UI assets.
     */
    private PcButtonSkin skin(String name) {
        return PcButtonSkin.load(getContext().getAssets(), "pc/ui/system/", name+"_01.sub", name+"_02.sub", name+"_03.sub");
    }

    /**
     * Uses the fallback when there is no catalog or when the lookup is null, empty or equal to the
     * key itself. Example: text("UI_CLOSE","Close") with no locale yields the key "UI_CLOSE",
     * which equals the key, so "Close" is returned.
     */
    private String text(String key, String fallback) {
        PcLocaleCatalog locale = PcGameLocale.current();
        String value = locale == null ? key : locale.text(key);
        return value == null || value.isEmpty() || value.equals(key) ? fallback : value;
    }

    /**
     * Opening always returns to the main menu page; gameOptions is left as it was but only matters
     * once options is set again.
     */
    void open() { graphicsOptions=false; fontOptions=false; options=false; rebuild(); setVisibility(VISIBLE); bringToFront(); listener.visibilityChanged(); }
    /**
     * Dropping the lootPage reference lets rebuild() work again. The pending flush is cancelled
     * and the gate reset so a stale deferred rebuild cannot run, and the panel stays attached
     * until the next page replaces it.
     */
    void close() {
        if (lootPage != null) { lootPage.clearFocus(); lootPage = null; }
        fontDrag.end(); setVisibility(GONE); removeCallbacks(flushRefresh); refreshGate.reset(); listener.visibilityChanged();
    }

    /**
     * Brackets each gesture with begin and end on the gate, and the finally block ends it even if
     * a child handler throws. When the gate is ready, one flushRefresh is posted (any earlier one
     * is removed first) so the deferred rebuild runs after dispatch rather than while the
     * requesting button is still handling its event.
     */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        int action = event.getActionMasked();
        if (action == android.view.MotionEvent.ACTION_DOWN) refreshGate.begin();
        try { return super.dispatchTouchEvent(event); }
        finally {
            if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                refreshGate.end();
                if (refreshGate.ready()) { removeCallbacks(flushRefresh); post(flushRefresh); }
            }
        }
    }

    /**
     * Clears any pending flush and the gate so nothing runs against a detached view.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(flushRefresh); refreshGate.reset(); super.onDetachedFromWindow();
    }
    boolean isOpen() { return getVisibility() == VISIBLE; }
    /**
     * Returns false when the menu is closed or has no panel. Because the pivot is at 0,0, the
     * scaled panel extends right and down from its on-screen location by width and height times
     * the scale.
     */
    boolean hitScreen(float x, float y) {
        if (!isOpen() || panel == null) return false;
        int[] location = new int[2]; panel.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + panel.getWidth() * panel.getScaleX()
            && y >= location[1] && y < location[1] + panel.getHeight() * panel.getScaleY();
    }
    /**
     * Clamps the shadow target to 0 to 3 and the quality to 0 to 2 before they reach the listener;
     * for example a stored target of 5 is sent as 3.
     */
    private void applyGraphics() { listener.graphics(prefs.getBoolean("fog", true),
        Math.max(0, Math.min(3, prefs.getInt("shadow_target", 3))), Math.max(0, Math.min(2, prefs.getInt("shadow_quality", 1)))); }
    /**
     * The defaults here are false, but the constructor has already seeded both damage keys true.
     */
    private void applyDamage() { nativeDamageOptions(prefs.getBoolean("show_damage", true),
        prefs.getBoolean("multi_damage", false), prefs.getBoolean("modern_damage", false)); }
    private void applyWeather() { nativeWeatherOptions(prefs.getBoolean("night", true),
        prefs.getBoolean("snow", true), prefs.getBoolean("snow_texture", true)); }
    /**
     * Returns early while the gate refuses or the loot page is open, and the text size editor
     * builds its own panel. The sizes are 200 by 420 for the main menu, 305 by 220 for system
     * options, 305 by 391 for game options and 305 by 275 for graphics.
     */
    private void rebuild() {
        if (!refreshGate.request() || lootPage != null) return;
        if (fontOptions) { buildFontOptions(); return; }
        FrameLayout previous = panel;
        removeAllViews();
        int w=options?305:200, h=options?(graphicsOptions?275:(gameOptions?391:220)):420;
        panel=new FrameLayout(getContext()); panel.setClickable(true);
        PcThinBoard pieces = options ? board : thin;
        if (pieces != null) panel.setBackground(pieces.create(getResources(),w,h));
        addView(panel,new LayoutParams(w,h));
        if (options) buildOptions(); else buildMenu();
        position();
        // When a rebuild keeps the same size, as toggling an option does, the previous position is
        // reused and clamped on screen, so a dragged window does not jump back to the centre.
        if (isOpen() && previous != null && previous.getLayoutParams().width == w
                && previous.getLayoutParams().height == h) {
            panel.setX(PcWindowPlacement.clamp(previous.getX(), getWidth(), w * panel.getScaleX()));
            panel.setY(PcWindowPlacement.clamp(previous.getY(), getHeight(), h * panel.getScaleY()));
        }
    }
    @Override protected void onSizeChanged(int w,int h,int ow,int oh){position();}
    /**
     * The scale is the fit with a 12 px margin on each side, capped at 3 and at height/430, then
     * adjusted by comfortable(). Example: a 1080 by 2000 view and a 200 by 420 panel give 5.28 and
     * about 4.70, so 3, and 2000/430 is about 4.65, so 3 goes to comfortable(). The pivot of 0,0
     * makes setX and setY the scaled top-left corner.
     */
    private void position() { if(panel==null||getWidth()==0||getHeight()==0)return;
        int w=panel.getLayoutParams().width,h=panel.getLayoutParams().height;
        float s=Math.min(3f,Math.min((getWidth()-24f)/w,(getHeight()-24f)/h));
        s = PcResponsiveLayout.comfortable(getWidth(), getHeight(), w, h, Math.min(s, getHeight() / 430f), 12f);
        panel.setPivotX(0); panel.setPivotY(0); panel.setScaleX(s); panel.setScaleY(s);
        float x = (getWidth() - w*s) * .5f, y = (getHeight() - h*s) * .5f;
        if (fontOptions && fontPositioned) { x = PcWindowPlacement.clamp(fontX, getWidth(), w*s); y = PcWindowPlacement.clamp(fontY, getHeight(), h*s); }
        // The text size editor records every computed position so that later rebuilds of it resume
        // at the same spot.
        if (fontOptions) { fontX = x; fontY = y; }
        panel.setX(x); panel.setY(y);
    }

    /**
     * Rows sit 30 units apart on 180-wide large buttons, with the version label in the gap at 43.
     * Commands close the menu before the listener runs them, and the two option entries set the
     * flags and rebuild in place.
     */
    private void buildMenu() {
        menu("SYSTEM_HELP","Yardım",17,this::showHelp); label("Ver. 1.0.0",0,43,200,20,Gravity.CENTER);
        menu("SYSTEM_MALL","Nesne Market",67,() -> { close(); listener.itemShop(); });
        menu("SYSTEMOPTION_TITLE","Sistem Seçenekleri",97,()->{options=true;gameOptions=false;rebuild();});
        menu("GAMEOPTION_TITLE","Oyun Seçenekleri",127,()->{options=true;gameOptions=true;rebuild();});
        menu("SYSTEM_CANNOT_CONTROL_AND_ESCAPTE","Serbest bırak",157,()->{close();listener.escape();});
        menu("SYSTEM_CHANGE","Karakter Değişikliği",187,()->command("/phase_select"));
        menu("SYSTEM_MOVE_CHANNEL","Kanal değiştir",217,listener::channels);
        menu("SYSTEM_LOGOUT","Çıkış",247,()->command("/logout"));
        menu("SYSTEM_EXIT","Oyun Sonu",287,()->command("/quit"));
        menu("MOBILE_NOTIFICATIONS","Bildirimler",317,()->PcNotificationPermission.settings(getContext()));
        button(PcPlayerReportForm.text(getContext(), "title"), large, 10, 347, 180, 23, this::showPlayerReport);
        menu("UI_CANCEL","İptal",377,this::close);
    }

    /**
     * Swaps in the 520 by 400 report form. Its host forwards owner and send to the listener and
     * reads the reply from the native result, turning null into an empty string. Clearing options
     * makes a later rebuild return to the main menu.
     */
    private void showPlayerReport() {
        removeAllViews();
        options = false;
        panel = new PcPlayerReportForm(getContext(), font, board, new PcPlayerReportForm.Host() {
            @Override public int owner() { return listener.reportOwner(); }
            @Override public String reply() { String value = MainActivity.nativePlayerReportResult(); return value == null ? "" : value; }
            @Override public boolean send(String body) { return listener.reportSend(body); }
        }, this::close);
        addView(panel, new LayoutParams(520, 400));
        position();
    }

    private void unavailable(String title){listener.unavailable(title);}
    /**
     * Builds the help page directly instead of through rebuild() and opens the menu itself. Help
     * text comes from MOBILE_HELP_<key> with an empty fallback, so a missing key shows an empty
     * block.
     */
    void showHelp() {
        removeAllViews(); options=false; panel=new FrameLayout(getContext()); panel.setClickable(true);
        panel.setBackground(board.create(getResources(),380,330)); addView(panel,new LayoutParams(380,330));
        Bitmap left=PcUiTextures.load(getContext().getAssets(),"pc/ui/inventory/titlebar_left.tga");
        Bitmap mid=PcUiTextures.load(getContext().getAssets(),"pc/ui/inventory/titlebar_center.tga");
        Bitmap right=PcUiTextures.load(getContext().getAssets(),"pc/ui/inventory/titlebar_right.tga");
        View help = new View(getContext()) { @Override protected void onDraw(Canvas c) { PcTitleBar.draw(c,new Paint(Paint.FILTER_BITMAP_FLAG),left,mid,right,0,0,364); } };
        panel.addView(help, at(364,23,8,7)); label(text("SYSTEM_HELP","Help"),25,7,328,21,Gravity.CENTER);
        button("",closeSkin,PcTitleBar.closeX(380),10,15,15,this::close).setContentDescription(text("UI_CLOSE","Close"));
        ScrollView scroll = new ScrollView(getContext()); scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true); scroll.setScrollbarFadingEnabled(false);
        LinearLayout content = new LinearLayout(getContext()); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(4,4,8,4);
        for (String key : new String[]{"MOVE","CAMERA","COMBAT","ITEMS","WINDOWS"}) {
            TextView block = new TextView(getContext()); block.setTypeface(font);
            block.setText(text("MOBILE_HELP_"+key, "")); block.setTextColor(0xffeeeecc);
            PcTextSizes.set(block, 0, 12, 7); block.setLineSpacing(3,1); block.setPadding(4,8,4,12);
            content.addView(block, new LinearLayout.LayoutParams(-1, -2));
        }
        scroll.addView(content); panel.addView(scroll,at(348,244,16,35));
        button(text("UI_CLOSE","Close"),medium,145,292,90,23,this::close);
        panel.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) {
                // The title bar bitmaps are loaded on each call and recycled once the panel leaves
                // the window, as when the next page calls removeAllViews().
                for (Bitmap part : new Bitmap[]{left,mid,right}) if (part != null && !part.isRecycled()) part.recycle();
            }
        });
        setVisibility(VISIBLE); bringToFront(); position(); listener.visibilityChanged();
    }

    /**
     * The list height is 28 per channel plus 8, at least 13, and the panel adds 75 for the title
     * and buttons; 4 channels give 120 and 195. Only channels with a load of 1 to 3 can be picked,
     * and load 4 is shown red, 3 yellow and any other green.
     */
    void showChannels(String[] names, int[] loads, int current, IntConsumer selected) {
        removeAllViews();
        panel = new FrameLayout(getContext()); panel.setClickable(true);
        int listHeight = Math.max(13, names.length * 28 + 8), h = listHeight + 75;
        panel.setBackground(board.create(getResources(), 190, h));
        addView(panel, new LayoutParams(190, h));
        Bitmap leftPart = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_left.tga");
        Bitmap midPart = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_center.tga");
        Bitmap rightPart = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_right.tga");
        View title = new View(getContext()) { @Override protected void onDraw(Canvas c) { PcTitleBar.draw(c, new Paint(Paint.FILTER_BITMAP_FLAG), leftPart, midPart, rightPart, 0, 0, 177); } };
        panel.addView(title, at(177, 23, 6, 7));
        label(text("MOVE_CHANNEL_TITLE", "Kanal değiştir"), 6, 7, 161, 23, Gravity.CENTER);
        button("", closeSkin, PcTitleBar.closeX(190), 9, closeSkin.width(), closeSkin.height(), this::close);
        View meter = new View(getContext()); meter.setBackground((channelBoard == null ? thin : channelBoard).create(getResources(), 164, listHeight));
        panel.addView(meter, at(164, listHeight, 13, 36));
        PcButtonSkin option = PcButtonSkin.load(getContext().getAssets(), "pc/ui/myshop/", "select_btn_01.sub", "select_btn_02.sub", "select_btn_03.sub");
        // The title bitmaps and the option skin are released only when this panel is detached.
        panel.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) { }
            @Override public void onViewDetachedFromWindow(View view) {
                for (Bitmap part : new Bitmap[]{leftPart, midPart, rightPart}) if (part != null && !part.isRecycled()) part.recycle();
                if (option != null) option.release();
            }
        });
        // choice is a one-element array so the button lambdas can change the selection; it starts
        // at the current channel.
        int[] choice = {current}; Button[] buttons = new Button[names.length];
        Button join = button(text("MOVE_CHANNEL_SELECT", "Seç"), medium, 13, 36 + listHeight + 6, 61, 21, () -> {
            // Join acts only on a channel other than the current one, and it closes the menu
            // before reporting the pick.
            if (choice[0] >= 0 && choice[0] != current) { close(); selected.accept(choice[0]); }
        });
        // Join stays disabled until a different channel is tapped.
        join.setEnabled(false);
        for (int i = 0; i < names.length; i++) {
            final int index=i;
            buttons[index] = button(names[index], option, 21, 42 + index * 28, 148, 23, () -> {
                choice[0] = index;
                // The tapped button becomes selected and disabled, and the others are re-enabled
                // only when their load is between 1 and 3.
                for (int j = 0; j < buttons.length; j++) { buttons[j].setSelected(j == index); buttons[j].setEnabled(j != index && loads[j] > 0 && loads[j] < 4); }
                join.setEnabled(index != current);
            });
            buttons[index].setSelected(index == current);
            buttons[index].setEnabled(index != current && loads[index] > 0 && loads[index] < 4);
            buttons[index].setTextColor(loads[index] == 4 ? 0xffff0000 : loads[index] == 3 ? 0xffffff00 : 0xff00ff00);
        }
        button(text("MOVE_CHANNEL_CANCEL", "İptal"), medium, 117, 36 + listHeight + 6, 61, 21, this::close);
        setVisibility(VISIBLE); bringToFront(); position(); listener.visibilityChanged();
    }
    /**
     * Closes first so the menu is hidden before the listener runs the command.
     */
    private void command(String c){close();listener.command(c);}
    private void menu(String key,String fallback,int y,Runnable action){button(text(key,fallback),large,10,y,180,23,action);}

    /**
     * Adds the title bar, a draggable title and a close button shared by the system, game and
     * graphics pages, then fills the body for the page the flags select.
     */
    private void buildOptions() {
        View heading = new View(getContext()) {
            final Bitmap left = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_left.tga");
            final Bitmap mid = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_center.tga");
            final Bitmap right = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_right.tga");
            final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
            @Override protected void onDraw(Canvas c) { PcTitleBar.draw(c, p, left, mid, right, 0, 0, getWidth()); }
        };
        panel.addView(heading, at(289, 23, 8, 7));
        TextView titleLabel = label(graphicsOptions ? PcTextSizes.text(getContext(), "graphics") :
            text(gameOptions ? "GAMEOPTION_TITLE" : "SYSTEMOPTION_TITLE", gameOptions ? "Oyun Seçenekleri" : "Sistem Seçenekleri"),
            12, 7, 260, 21, Gravity.CENTER);
        // Dragging is clamped so the scaled panel stays inside this view. An ACTION_UP that moved
        // less than 8 px on both axes counts as a click, and every event is consumed.
        titleLabel.setOnTouchListener(new OnTouchListener() {
            float downX, downY, startX, startY;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    downX = e.getRawX(); downY = e.getRawY(); startX = panel.getX(); startY = panel.getY(); return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float scaledW = panel.getWidth() * panel.getScaleX(), scaledH = panel.getHeight() * panel.getScaleY();
                    panel.setX(Math.max(0, Math.min(getWidth() - scaledW, startX + e.getRawX() - downX)));
                    panel.setY(Math.max(0, Math.min(getHeight() - scaledH, startY + e.getRawY() - downY)));
                }
                if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(e.getRawX() - downX) < 8f
                        && Math.abs(e.getRawY() - downY) < 8f) v.performClick();
                return true;
            }
        });
        button("",closeSkin,PcTitleBar.closeX(305),10,15,15,this::close).setContentDescription(text("UI_CLOSE","Kapat"));
        // The graphics page shares this header and then builds its own body.
        if (graphicsOptions) { buildGraphicsOptions(); return; }
        // The text size editor is reachable only from the system options page.
        if (!gameOptions) {
            button(PcTextSizes.text(getContext(), "title"), large, 73, 39, 160, 23, this::openTextSizes)
                .setContentDescription(PcTextSizes.text(getContext(), "title"));
        }
        // The game options branch ends with a return, so the audio controls below appear only on
        // the system page. The monster info toggles flip their pref and rebuild to redraw the
        // selected state.
        if(gameOptions){ label(text("OPTION_ALWAYS_SHOW_NAME","Name"),25,43,105,20,Gravity.CENTER_VERTICAL);
            choices(new String[]{text("OPTION_ALWAYS_SHOW_NAME_ON","Always"),text("OPTION_ALWAYS_SHOW_NAME_OFF","Limited")},135,43,60,prefs.getBoolean("always_names",true)?0:1,index->{prefs.edit().putBoolean("always_names",index==0).apply();nativeNameOptions(index==0);});
            label(text("OPTION_MOB_INFO","Monster info"),25,70,105,20,Gravity.CENTER_VERTICAL);
            button(text("OPTION_MOB_INFO_LEVEL","Level"),small,135,70,60,20,()->{prefs.edit().putBoolean("mob_level",!prefs.getBoolean("mob_level",true)).apply();rebuild();}).setSelected(prefs.getBoolean("mob_level",true));
            button(text("OPTION_MOB_INFO_AGGR","Aggressive"),small,198,70,60,20,()->{prefs.edit().putBoolean("mob_aggressive",!prefs.getBoolean("mob_aggressive",true)).apply();rebuild();}).setSelected(prefs.getBoolean("mob_aggressive",true));
        optionPair("OPTION_EFFECT","Important information",97,"show_damage",true,"OPTION_ON","OPTION_OFF",this::applyDamage);
        optionPair("OPTION_DAMAGE_MODE","Damage mode",124,"multi_damage",true,"OPTION_DAMAGE_MODE_MULTI","OPTION_DAMAGE_MODE_SINGLE",this::applyDamage);
        optionPair("OPTION_DAMAGE_INFO","Damage info",151,"modern_damage",true,"OPTION_DAMAGE_INFO_MODERN","OPTION_DAMAGE_INFO_CLASSIC",this::applyDamage);
        optionPair("OPTION_SALESTEXT","Shop name",178,"sales_text",true,"OPTION_SALESTEXT_VIEW_ON","OPTION_SALESTEXT_VIEW_OFF",()->nativeSalesText(prefs.getBoolean("sales_text",true)));
        // The preset nearest to the stored distance is highlighted, and ties keep the earlier
        // preset. Example: 4000 differs from the presets by 6000, 1000, 1500, 3000 and 3700, so
        // index 1 (5_000) is shown. Picking a preset sends it to native code and then stores it.
        label(text("GRAPHICONOFF_PRIVATE_SHOP_LEVEL","Private shops"),25,205,105,20,Gravity.CENTER_VERTICAL); int[] distances=new int[]{10_000,5_000,2_500,1_000,300}; int savedDistance=prefs.getInt("shop_distance",10_000); int bestDistance=0; for(int i=1;i<distances.length;i++) if(Math.abs(savedDistance-distances[i])<Math.abs(savedDistance-distances[bestDistance])) bestDistance=i; choices(new String[]{"1","2","3","4","5"},135,205,23,bestDistance,index->{nativeShopDistance(distances[index]);prefs.edit().putInt("shop_distance",distances[index]).apply();});
        optionPair("OPTION_FAST_PICKUP","Quick pickup",232,"fast_pickup",true,"OPTION_ON","OPTION_OFF",()->nativeFastPickup(prefs.getBoolean("fast_pickup",true)));
        label(text("OPTION_LOOTING_SETTING","Loot"),25,262,105,20,Gravity.CENTER_VERTICAL);
        button(text("OPTION_SETTING","Open"),medium,135,262,90,20,this::openLootFilter);
        label(text("LEFT_SEAT","AFK"),25,288,105,20,Gravity.CENTER_VERTICAL).setTooltipText(text("LEFT_SEAT_WAIT_TIME_TOOLTIP",""));
        // Each AFK change passes the new index together with the other setting's current index to
        // configure(). With no controller the dropdowns show 0 and 3 and stay disabled, as they
        // also do without a profile.
        PcOptionDropDown wait = dropdown(new String[]{text("LEFT_SEAT_10_MIN","10 min."),text("LEFT_SEAT_30_MIN","30 min."),text("LEFT_SEAT_90_MIN","90 min.")},135,288,130,afk==null?0:afk.waitIndex(),index->{if(afk!=null)afk.configure(index,afk.logoutIndex());});
        label(text("LEFT_SEAT_LOGOUT","Log out"),25,315,105,20,Gravity.CENTER_VERTICAL).setTooltipText(text("LEFT_SEAT_LOGOUT_WAIT_TIME_TOOLTIP",""));
        PcOptionDropDown logout = dropdown(new String[]{text("LEFT_SEAT_30_MIN","30 min."),text("LEFT_SEAT_60_MIN","60 min."),text("LEFT_SEAT_120_MIN","120 min."),text("LEFT_SEAT_180_MIN","180 min."),text("LEFT_SEAT_OFF","OFF")},135,315,130,afk==null?3:afk.logoutIndex(),index->{if(afk!=null)afk.configure(afk.waitIndex(),index);});
        wait.setEnabled(afk != null && afk.hasProfile()); logout.setEnabled(afk != null && afk.hasProfile());
        label(text("OPTION_NUMERIC_GAUGE","Numeric gauge"),25,342,105,20,Gravity.CENTER_VERTICAL);
        // numeric_gauge is stored as the dropdown index 0 to 3, with 3 as the default, and the
        // listener is notified through visibilityChanged.
        dropdown(new String[]{text("OPTION_OFF","Off"),"HP","SP","HP-SP"},135,342,130,prefs.getInt("numeric_gauge",3),index->{prefs.edit().putInt("numeric_gauge",index).apply();listener.visibilityChanged();}); return; }
        // The system page shows the graphics entry, the two volume sliders, the music change
        // button and the current music name.
        button(PcTextSizes.text(getContext(), "graphics"),large,73,69,160,23,()->{graphicsOptions=true;rebuild();}); label(text("OPTION_SOUND","Efektler"),25,110,85,20,Gravity.CENTER_VERTICAL);
        audioSlider(110,110,"effect_volume",1f); label(text("OPTION_MUSIC","Müzik"),25,136,85,20,Gravity.CENTER_VERTICAL);
        audioSlider(110,136,"music_volume",1f); button(text("OPTION_MUSIC_CHANGE","Değiştir"),medium,20,162,60,20,listener::chooseMusic);
        label(listener.musicName(),100,164,180,20,Gravity.CENTER_VERTICAL);
    }

    /**
     * Every change is stored and then applied at once. The weather rows sit at 93, 118 and 143,
     * and each row's key captures its own pref.
     */
    private void buildGraphicsOptions() {
        label(text("OPTION_CAMERA_DISTANCE","Kamera"),25,43,83,20,Gravity.CENTER_VERTICAL);
        choices(new String[]{text("OPTION_CAMERA_DISTANCE_SHORT","Kısa Mesafe"),text("OPTION_CAMERA_DISTANCE_LONG","Uzak Mesafe")},110,43,69,prefs.getInt("camera",0),mode->{prefs.edit().putInt("camera",mode).apply();listener.camera(mode);});
        label(text("OPTION_FOG","Sis"),25,68,83,20,Gravity.CENTER_VERTICAL);
        choices(new String[]{text("OPTION_FOG_ON","Açık"),text("OPTION_FOG_OFF","Kapalı")},110,68,49,prefs.getBoolean("fog",true)?0:1,index->{prefs.edit().putBoolean("fog",index==0).apply();applyGraphics();});
        String[] weather=new String[]{text("OPTION_NIGHT_MODE","Gece"),text("OPTION_SNOW_MODE","Kar Yağışı"),text("OPTION_SNOW_TEXTURE_MODE","Kar")}; String[] weatherKey=new String[]{"night","snow","snow_texture"};
        for(int i=0;i<weather.length;i++){final String key=weatherKey[i];label(weather[i],25,93+i*25,83,20,Gravity.CENTER_VERTICAL);choices(new String[]{text("OPTION_ON","Açık"),text("OPTION_OFF","Kapalı")},110,93+i*25,49,prefs.getBoolean(key,true)?0:1,index->{prefs.edit().putBoolean(key,index==0).apply();applyWeather();});}
        label(text("OPTION_SHADOW_TARGET","Hedefin gölgesi"),25,177,105,20,Gravity.CENTER_VERTICAL);
        // The shadow target buttons 0 to 3 match the range applyGraphics clamps to, and each one
        // gets its tooltip text as its content description.
        Button[] shadowButtons=choices(new String[]{"1","2","3","4"},135,177,23,prefs.getInt("shadow_target",3),index->{prefs.edit().putInt("shadow_target",index).apply();applyGraphics();});
        String[] shadowTip=new String[]{text("OPTION_SHADOW_TARGET_NONE_TOOLTIP","Kapalı"),text("OPTION_SHADOW_TARGET_GROUND_TOOLTIP","Yalnız zemin"),text("OPTION_SHADOW_TARGET_GROUND_AND_SOLO_TOOLTIP","Zemin ve kendi karakterin"),text("OPTION_SHADOW_TARGET_ALL_TOOLTIP","Zemin ve tüm karakterler")};
        for(int i=0;i<shadowButtons.length;i++) shadowButtons[i].setContentDescription(shadowTip[i]);
        label(text("OPTION_SHADOW_QUALITY","Gölge kalitesi"),25,206,105,20,Gravity.CENTER_VERTICAL);
        choices(new String[]{text("OPTION_SHADOW_QUALITY_BAD","Düşük"),text("OPTION_SHADOW_QUALITY_AVERAGE","Orta"),text("OPTION_SHADOW_QUALITY_GOOD","Yüksek")},110,206,53,prefs.getInt("shadow_quality",1),index->{prefs.edit().putInt("shadow_quality",index).apply();applyGraphics();});
        label(MobileDisplaySettings.text(getContext(), "display_quality"), 25, 235, 105, 20, Gravity.CENTER_VERTICAL)
                .setAutoSizeTextTypeUniformWithConfiguration(7, 11, 1, TypedValue.COMPLEX_UNIT_PX);
        dropdown(MobileDisplaySettings.qualities(getContext()), 135, 235, 130,
                MobileDisplaySettings.quality(getContext()), index -> MobileDisplaySettings.setQuality(getContext(), index));
    }
    /**
     * Copies the current policy into drafts and clears fontPositioned so the editor opens centred.
     */
    private void openTextSizes() {
        fontDraft = PcTextSizePolicy.values();
        fontBoldDraft = PcTextSizePolicy.boldValues();
        fontPositioned = false; fontOptions = true; rebuild();
    }
    /**
     * Builds the 530 by 450 editor. Each dropdown lists sizes -1 to MAXIMUM[category], so a draft
     * equals the dropdown index minus 1.
     */
    private void buildFontOptions() {
        fontDrag.end();
        removeAllViews(); panel = new FrameLayout(getContext()) { @Override protected void onDraw(Canvas canvas) { } };
        panel.setWillNotDraw(false); panel.setClickable(true);
        panel.setBackground(board.create(getResources(), 530, 450));
        addView(panel, new LayoutParams(530, 450));
        View heading = new View(getContext()) {
            final Bitmap left = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_left.tga");
            final Bitmap mid = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_center.tga");
            final Bitmap right = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_right.tga");
            @Override protected void onDraw(Canvas c) { PcTitleBar.draw(c, new Paint(Paint.FILTER_BITMAP_FLAG), left, mid, right, 0, 0, getWidth()); }
            @Override protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                for (Bitmap part : new Bitmap[]{left, mid, right}) if (part != null && !part.isRecycled()) part.recycle();
            }
        };
        panel.addView(heading, at(516, 23, 7, 7));
        // The title drags the editor through fontDrag, with limits of the parent size minus the
        // scaled panel size. When move() reports a new position it is saved as fontX and fontY
        // with fontPositioned set, so rebuilds keep it.
        label(PcTextSizes.text(getContext(), "title"), 20, 8, 470, 20, Gravity.CENTER).setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: fontDrag.begin(e.getRawX(), e.getRawY(), panel.getX(), panel.getY()); break;
                case MotionEvent.ACTION_MOVE:
                    if (fontDrag.move(e.getRawX(), e.getRawY(), getWidth() - panel.getWidth() * panel.getScaleX(),
                            getHeight() - panel.getHeight() * panel.getScaleY())) {
                        fontX = fontDrag.x; fontY = fontDrag.y; fontPositioned = true;
                        panel.setX(fontX); panel.setY(fontY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: fontDrag.end(); break;
                default: break;
            }
            return true;
        });
        // Closing the editor returns to the system options page and discards the drafts.
        button("", closeSkin, PcTitleBar.closeX(530), 10, 15, 15, () -> { fontOptions = false; rebuild(); });
        label(PcTextSizes.text(getContext(), "help"), 20, 35, 490, 20, Gravity.CENTER);
        TextView preview = label(PcTextSizes.text(getContext(), "preview"), 20, 337, 490, 28, Gravity.CENTER);
        PcTextSizes.set(preview, 0, 12, -1);
        for (int i = 0; i < 10; i++) {
            final int category = i;
            label(PcTextSizes.category(getContext(), i), 22, 66 + i * 26, 234, 20, Gravity.CENTER_VERTICAL);
            String[] choices = new String[PcTextSizePolicy.MAXIMUM[category] + 2];
            for (int choice = 0; choice < choices.length; choice++) choices[choice] = PcTextSizes.choice(getContext(), choice - 1);
            // The preview size is 12 plus the draft. Example: a draft of 0 is dropdown index 1 and
            // size 12; picking index 3 stores draft 2 and shows size 14.
            dropdown(choices, 260, 66 + i * 26, 145, fontDraft[category] + 1, value -> {
                fontDraft[category] = value - 1;
                PcTextSizes.set(preview, 0, value + 11, -1);
                preview.setTypeface(font, fontBoldDraft[category] ? Typeface.BOLD : Typeface.NORMAL);
            });
            CheckBox bold = new CheckBox(getContext());
            bold.setText(PcTextSizes.text(getContext(), "bold")); bold.setTypeface(font);
            bold.setTextColor(0xffdddddd);
            bold.setPadding(0, 0, 0, 0); bold.setMinHeight(0); bold.setMinimumHeight(0);
            bold.setButtonDrawable(null); bold.setButtonTintList(null);
            bold.setPadding(25, 0, 5, 0); bold.setGravity(Gravity.CENTER_VERTICAL);
            bold.setSingleLine(true); bold.setAutoSizeTextTypeUniformWithConfiguration(
                7, 11, 1, TypedValue.COMPLEX_UNIT_PX);
            bold.setBackground(new BoldToggleBackground());
            bold.setTextColor(new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_checked}, new int[0]},
                new int[]{0xffffe3a3, 0xffdedbd0}));
            // Each 94 by 24 checkbox sits at x 423 on its category row, one unit above the label.
            bold.setChecked(fontBoldDraft[category]); panel.addView(bold, at(94, 24, 423, i * 26 + 65));
            bold.setOnCheckedChangeListener((view, checked) -> {
                fontBoldDraft[category] = checked;
                // Uses the same 12-plus-draft size as the dropdown so the preview matches the
                // category being toggled.
                PcTextSizes.set(preview, 0, fontDraft[category] + 12, -1);
                preview.setTypeface(font, checked ? Typeface.BOLD : Typeface.NORMAL);
            });
        }
        label(PcTextSizes.text(getContext(), "local"), 20, 375, 490, 24, Gravity.CENTER);
        // Reset zeroes every draft, which is dropdown index 1, size 12 and not bold, and rebuilds
        // the editor; nothing is stored until Save.
        button(PcTextSizes.text(getContext(), "reset"), large, 23, 411, 108, 23, () -> {
            fontDraft = new int[10];
            fontBoldDraft = new boolean[10]; rebuild();
        });
        // A failed save shows an error in the preview and keeps the editor open. On success the
        // editor closes, the listener is notified and the root is invalidated so other views
        // redraw with the new sizes.
        button(PcTextSizes.text(getContext(), "save"), large, 210, 411, 108, 23, () -> {
            if (!PcTextSizes.save(getContext(), fontDraft, fontBoldDraft)) {
                preview.setText(PcTextSizes.text(getContext(), "error")); return;
            }
            fontOptions = false; rebuild(); listener.visibilityChanged(); getRootView().invalidate();
        });
        button(PcTextSizes.text(getContext(), "cancel"), large, 397, 411, 108, 23, () -> { fontOptions = false; rebuild(); });
        // Runs after every control has been added so the editor itself ignores the sizes being
        // edited; the preview is then set back to 12.
        fixedFontControls(panel); PcTextSizes.set(preview, 0, 12, -1);
        position(); requestLayout();
    }
    /* Keeps the text size editor's own controls at a fixed size. */
    private void fixedFontControls(View root) {
        // Dropdowns get category -1 and every TextView, which includes buttons and checkboxes,
        // gets size 11, recursing through all groups.
        if (root instanceof PcOptionDropDown) ((PcOptionDropDown) root).setFontCategory(-1);
        if (root instanceof TextView) PcTextSizes.set((TextView) root, 0, 11, -1);
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) fixedFontControls(group.getChildAt(i));
    }
    /**
     * Adds a 20-high dropdown to the current panel.
     */
    private PcOptionDropDown dropdown(String[] items, int x, int y, int w,int selected,IntConsumer receiver) {
        PcOptionDropDown spinner = new PcOptionDropDown(getContext(), font, items, selected, receiver);
        panel.addView(spinner, at(w, 20, x, y));
        return spinner;
    }
    /**
     * Index 0 means true. The pref is written before change runs, so the apply methods read the
     * new value.
     */
    private void optionPair(String key,String fallback,int y,String pref,boolean def,String onKey,String offKey,Runnable change){label(text(key,fallback),25,y,105,20,Gravity.CENTER_VERTICAL);choices(new String[]{text(onKey,"On"),text(offKey,"Off")},135,y,60,prefs.getBoolean(pref,def)?0:1,index->{prefs.edit().putBoolean(pref,index==0).apply();change.run();});}
    private void audioSlider(int x, int y, String pref, float def) {
        // The value 0 to 1 is stored as a float. The cursor is drawn at value times 122, and a
        // touch maps by (x - 26.5) / 122, clamped; x = 87.5 gives 0.5. Only music volume notifies
        // audioChanged, and ACTION_UP calls performClick.
        View slider=new View(getContext()){final PcButtonSkin s=PcButtonSkin.load(getContext().getAssets(),"pc/ui/system/","sliderbar.sub","sliderbar.sub","sliderbar.sub"),cursor=PcButtonSkin.load(getContext().getAssets(),"pc/ui/system/","sliderbar_cursor.sub","sliderbar_cursor.sub","sliderbar_cursor.sub");float value=prefs.getFloat(pref,def);@Override protected void onDraw(Canvas c){if(s!=null)s.draw(c,0,5,false);if(cursor!=null)cursor.draw(c,Math.round(value*122),5,false);}@Override public boolean onTouchEvent(android.view.MotionEvent e){int action=e.getActionMasked();if(action==android.view.MotionEvent.ACTION_DOWN||action==android.view.MotionEvent.ACTION_MOVE||action==android.view.MotionEvent.ACTION_UP){value=Math.max(0f,Math.min(1f,(e.getX()-26.5f)/122f));prefs.edit().putFloat(pref,value).apply();if(pref.equals("music_volume"))listener.audioChanged();invalidate();if(action==android.view.MotionEvent.ACTION_UP)performClick();}return true;}@Override public boolean performClick(){super.performClick();return true;}};
        slider.setContentDescription(text(pref.equals("music_volume")?"OPTION_MUSIC":"OPTION_SOUND",pref.equals("music_volume")?"Müzik":"Efektler")); panel.addView(slider,at(180,23,x,y));
    }
    /**
     * Rebuilds only while the system page is showing, so the music name label picks up the new
     * name.
     */
    void refreshAudioLabel(){if(isOpen()&&options&&!gameOptions)rebuild();}
    /**
     * Buttons are placed width + 3 apart, and widths under 30 use the tiny skin. The highlighted
     * index is clamped into range, so a stored shadow_target of 7 with 4 items highlights the last
     * one. A click moves the highlight before calling choice.
     */
    private Button[] choices(String[] items,int x,int y,int width,int selected,Choice choice){
        Button[] buttons=new Button[items.length];
        for(int i=0;i<items.length;i++){String item=items[i];PcButtonSkin skin=width<30?tiny:small;int index=i;Button button=button(item,skin,x+i*(width+3),y,width,20,()->{for(int j=0;j<buttons.length;j++)buttons[j].setSelected(j==index);choice.selected(index);});button.setSelected(i==Math.max(0,Math.min(items.length-1,selected)));buttons[i]=button;}
        return buttons;
    }
    /**
     * Adds a button to the current panel. listener.click runs before the action, system click
     * sounds are off, and the text auto-sizes from 7 to 11 px on one line.
     */
    private Button button(String text,PcButtonSkin skin,int x,int y,int w,int h,Runnable click){
        Button b=new Button(getContext());b.setText(text);b.setTypeface(font);PcTextSizes.set(b,0,11,0);b.setTextColor(0xffdddddd);b.setAllCaps(false);b.setIncludeFontPadding(false);b.setStateListAnimator(null);b.setMaxLines(1);b.setAutoSizeTextTypeUniformWithConfiguration(7,11,1,TypedValue.COMPLEX_UNIT_PX);if(skin!=null)skin.apply(getResources(),b);b.setSoundEffectsEnabled(false);b.setOnClickListener(v->{listener.click();click.run();});panel.addView(b,at(w,h,x,y));return b;
    }
    private TextView label(String value,int x,int y,int w,int h,int gravity){TextView t=new TextView(getContext());t.setText(value);t.setTypeface(font);PcTextSizes.set(t,0,11,0);t.setTextColor(0xffdddddd);t.setIncludeFontPadding(false);t.setGravity(gravity);panel.addView(t,at(w,h,x,y));return t;}
    /**
     * Places a child absolutely inside the FrameLayout panel through its left and top margins.
     */
    private static LayoutParams at(int w,int h,int x,int y){LayoutParams p=new LayoutParams(w,h);p.leftMargin=x;p.topMargin=y;return p;}
}
