/*
 * Runs an overlay that hosts three tool windows backed by native code: shop decoration (pick a
 * model, then a title), a private shop stock builder, and guild land objects (list, build new,
 * move or delete). update() polls nativeState(), resets everything when the epoch changes, and
 * keeps the latest array in state, which every builder method reads. rebuild() throws away the
 * whole panel and recreates it for the current mode through decoration(), builder(), guild() or
 * construction(); preview() then tells native code what to draw. Popups borrow the panel field
 * while adding their children, and rebuild refuses to run while one is open, so dismissPopup
 * rebuilds afterwards. Results go out through nativeRequest or slash commands sent via
 * listener.command.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PcAuxiliaryUi extends FrameLayout {
 /**
  * Callbacks into the host. In the arrays returned by inventory(), index 1 is compared against
  * building prices, index 2 is the record count, and records of ten ints start at index 3: window,
  * slot, vnum, then count.
  */
 interface Listener {
 void changed();
 boolean command(String value);
 PcItemDetail detail(int window, int slot, int vnum);
 void inspect(int window, int slot, int vnum);
 int[] inventory();
 void inventoryVisible();
 PcItemProto.Entry proto(int vnum);
 }
 /**
  * Validates popup input; only a true result lets the OK button dismiss the popup, so false keeps
  * the dialog open for another try.
  */
 interface Accept {
 boolean accept(String value);
 }

 private static final boolean LEGACY_PLAYER_MARKET_ENABLED = false;
 private final Typeface font;
 private final PcThinBoard boardSkin;
 private final PcThinBoard thin;
 private final PcThinBoard circle;
 private final Listener listener;
 private final PcButtonSkin middle;
 private final PcButtonSkin large;
 private final PcButtonSkin select;
 private final PcButtonSkin closeSkin;
 private final PcButtonSkin tabSkin;
 private final PcButtonSkin sliderTrack;
 private final PcButtonSkin sliderCursor;
 private final Bitmap[] titleSkin = new Bitmap[3];
 private final PcUiSubImage slot;
 private final Bitmap atlas;
 /**
  * Bitmaps owned by the current panel, such as rendered titles; they are recycled on every rebuild
  * and on close.
  */
 private final ArrayList<Bitmap> temporary = new ArrayList<>();
 private final Map<Integer, String> itemNames = new HashMap<>();
 /**
  * Per-vnum {yang, won} pairs from earlier sales, used as defaults in the price dialogs; cleared
  * when the epoch changes.
  */
 private final Map<Integer, int[]> rememberedPrices = new HashMap<>();
 private final PcItemIcons icons;
 private final PcShopTitleRenderer titleRenderer;
 /**
  * Holds back rebuilds during a touch gesture; flushRefresh runs the deferred rebuild once the
  * gate reports ready and something is still open.
  */
 private final PcTouchRefreshGate refreshGate = new PcTouchRefreshGate();
 private final Runnable flushRefresh = () -> {
  if(refreshGate.ready() && isOpen()) rebuild();
 };
 private PcAuxiliaryCatalog catalog;
 /**
  * -1 never matches PcGameLocale.revision(), so the constructor's first load is taken as current,
  * and a failed reload leaves it stale so that update() tries again.
  */
 private int localeRevision = -1;
 /**
  * 0 closed, 1 decoration model list, 2 decoration title list, 3 private shop builder, 4 guild
  * object list, 5 new guild construction, 6 editing an existing guild object.
  */
 private int mode;
 private int modelIndex;
 private int titleIndex;
 private int decoRevision;
 private int builderRevision;
 /**
  * Last value seen in state[7]; a change schedules a land info refresh one second later through
  * refreshAt (0 means nothing is scheduled).
  */
 private int seenAction;
 private long refreshAt;
 /**
  * Value of state[0] that the open windows belong to; every native call carries it, and delayed
  * callbacks compare it before acting.
  */
 private int epoch;
 /**
  * panel is the main window, popup the modal on top of it; label() and button() always add into
  * panel, which popup builders swap in temporarily.
  */
 private FrameLayout panel, popup;
 private PcAuxiliaryCatalog.Building building;
 private int category, objectId;
 private boolean pendingConstruction;
 /**
  * Latest nativeState array: 25 header ints followed by state[18] object rows of six ints each.
  */
 private int[] state;
 /**
  * Windows-1254 bytes of the shop sign produced by encodeSign; nativeRequest operation 3 needs it
  * to be non-null.
  */
 private byte[] sign;
 private int page;
 private String signText = "";
 private final PcGuildPlacement placement = new PcGuildPlacement();
 private final PcPrivateShopStock stock = new PcPrivateShopStock();
 /**
  * Text preloaded into the next numeric input dialog; input() consumes it and resets it to "0".
  */
 private String inputDefault = "0";
 /**
  * Land revision (state[6]) last seen in mode 4, so the guild list is rebuilt only when native
  * data changes.
  */
 private int oldLandRevision = -1;

 PcAuxiliaryUi(Context context, Typeface font, PcThinBoard board, PcThinBoard thin, Listener listener) throws IOException {
  super(context);
  this.font = font;
  boardSkin = board;
  this.thin = thin;
  this.listener = listener;
  // Every skin and texture is loaded up front; a null from any loader makes the constructor throw
  // instead of failing later while drawing.
  circle = PcThinBoard.loadOriginalCircle(context.getAssets(), "pc/ui/myshop/");
  middle = PcButtonSkin.load(context.getAssets(), "pc/ui/system/", "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
  large = PcButtonSkin.load(context.getAssets(), "pc/ui/system/", "large_button_01.sub", "large_button_02.sub", "large_button_03.sub");
  select = PcButtonSkin.load(context.getAssets(), "pc/ui/myshop/", "select_btn_01.sub", "select_btn_02.sub", "select_btn_03.sub");
  closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/", "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
  tabSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/myshop/", "tab_button_small_01.sub", "tab_button_small_02.sub", "tab_button_small_03.sub");
  sliderTrack = PcButtonSkin.load(context.getAssets(), "pc/ui/system/", "sliderbar.sub", "sliderbar.sub", "sliderbar.sub");
  sliderCursor = PcButtonSkin.load(context.getAssets(), "pc/ui/system/", "sliderbar_cursor.sub", "sliderbar_cursor.sub", "sliderbar_cursor.sub");
  String[] names = {"left", "center", "right"};
  for(int index = 0; index < 3; ++index)
   titleSkin[index] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_" + names[index] + ".tga");
  slot = PcUiSubImage.load(context.getAssets(), "pc/ui/inventory/slot_base.sub");
  atlas = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/Public.dds");
  icons = new PcItemIcons(context.getAssets());
  titleRenderer = new PcShopTitleRenderer(context, PcNameFont.load(context.getAssets()), font);
  // Checks all resources together after loading, so one IOException covers any missing asset.
  if(boardSkin == null || thin == null || circle == null || middle == null || large == null ||
   select == null || closeSkin == null || tabSkin == null || sliderTrack == null || sliderCursor == null ||
   titleSkin[0] == null || titleSkin[1] == null || titleSkin[2] == null || slot == null || atlas == null || !icons.ready())
   throw new IOException("Original PC auxiliary UI resources missing");
  // Loads catalog and item names before the view is hidden; if this throws, construction fails as
  // a whole.
  reloadCatalog();
  setVisibility(GONE);
  setClickable(false);
 }
 private void reloadCatalog() throws IOException {
  // Builds the catalog and the name table for the active language; a failure leaves the previous
  // itemNames and localeRevision untouched.
  catalog = PcAuxiliaryCatalog.load(name ->
   PcAssets.open(getContext().getAssets(), name), PcGameLocale.language());
  Map<Integer, String> names = new HashMap<>();
  // Each line of the TSV is "number<TAB>name", for example "27001\tPotion" maps 27001 to "Potion";
  // everything after the first tab is kept, including further tabs.
  try(BufferedReader reader = new BufferedReader(new InputStreamReader(
   PcAssets.open(getContext().getAssets(), "pc/locale/" + PcGameLocale.language() + "/chat_item_names_utf8.tsv"),
   StandardCharsets.UTF_8))) {
   String line;
   while((line = reader.readLine()) != null) {
    int tab = line.indexOf('\t');
    // A line with no tab or an empty number field (tab at index 0) rejects the whole file.
    if(tab <= 0) throw new IOException("Invalid localized shop item name");
    try {names.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1));}
    catch(NumberFormatException error) {throw new IOException("Invalid shop item number", error);}
   }
  }
  // Names are parsed into a separate map first and copied only after the whole file succeeds, so a
  // bad line cannot leave a half-filled table.
  itemNames.clear();
  itemNames.putAll(names);
  localeRevision = PcGameLocale.revision();
 }
 private String text(String key) {
  // An empty translation shows the raw key instead of a blank label.
  String value = PcGameLocale.current().text(key);
  return value.isEmpty() ? key : value;
 }

 void update() {
  // Polls native state and must be called regularly; shape checks come first because every other
  // method indexes state without bounds checks.
  int[] next = nativeState();
  if(next == null || next.length < 25) return;
  int count = next[18];
  // The length must match the row count exactly: with state[18] = 2, only an array of 25 + 2 * 6 =
  // 37 ints is accepted.
  if(count < 0 || next.length != 25 + count * 6) return;
  // A new epoch, or native state going inactive while something is open, closes all windows and
  // clears per-epoch caches before the new array is stored.
  if(next[0] != epoch || next[1] == 0 && isOpen()) {
   close();
   rememberedPrices.clear();
   seenAction = builderRevision = decoRevision = 0;
   epoch = next[0];
  }
  state = next;
  // With state[1] = 0 the array is kept (landSnapshot can still report it) but no further
  // processing happens.
  if(next[1] == 0) return;
  if(localeRevision != PcGameLocale.revision()) {
   try {
    reloadCatalog();
    // Open windows are rebuilt so their texts and catalog names switch to the new language.
    if(mode > 0) rebuild();
   } catch(IOException error) {
    close();
    Log.e("Korhan2Mobile", "E2 locale", error);
   }
  }
  decoRevision = next[2];
  builderRevision = next[3];
  // Each new action counter pushes the land info request one second into the future, so a burst of
  // changes produces a single command.
  if(next[7] != seenAction) {
   seenAction = next[7];
   refreshAt = SystemClock.uptimeMillis() + 1000;
  }
  if(refreshAt != 0 && SystemClock.uptimeMillis() >= refreshAt) {
   refreshAt = 0;
   listener.command("/guild_land_info");
  }
  // The guild list is rebuilt only when the land revision changes; a construction request waiting
  // on fresh land data moves to mode 5 once the player is confirmed as guild member (state[8]) and
  // master (state[17]), starting at the position in state[19] and state[20].
  if(mode == 4 && oldLandRevision != next[6]) {
   oldLandRevision = next[6];
   if(pendingConstruction && next[8] == 1 && next[17] == 1) {
    pendingConstruction = false;
    mode = 5;
    category = 0;
    placement.select(next[19], next[20], 0);
   }
   rebuild();
  }
  // Construction and edit modes require guild master rights on every poll; losing them closes the
  // window at once.
  if(mode >= 5 && (next[8] != 1 || next[17] != 1)) {
   close();
   return;
  }
  // While dragging a placement, the position is updated from native code each poll without mapping
  // (false).
  if(placement.positioning) placement.updatePosition(nativePlacement(epoch, false));
  // Drops builder entries whose inventory item is no longer sellable or whose stack count
  // (words[4]) changed, and rebuilds only if something was removed.
  if(mode == 3 && stock.items.values().removeIf(item -> {
   PcItemDetail detail = listener.detail(item.window, item.cell, item.vnum);
   return !sellable(detail) || detail.words[4] != item.count;
  })) rebuild();
 }

 /**
  * Rejects text that encodeSign cannot encode; otherwise starts a fresh builder on page 0 with an
  * empty stock and shows the inventory.
  */
 private boolean applySign(String value) {
  byte[] encoded = encodeSign(value);
  if(encoded == null) return false;
  sign = encoded;
  signText = value;
  stock.items.clear();
  page = 0;
  mode = 3;
  rebuild();
  listener.inventoryVisible();
  return true;
 }

 /**
  * Only the builder mode reserves items; in every other mode this is false.
  */
 boolean ownsItem(int window, int slot) {return mode == 3 && stock.owns(window, slot);}

 /**
  * Cells of window 1 currently listed in the stock, so the inventory can mark them; an empty set
  * outside mode 3.
  */
 Set<Integer> reservedInventoryCells() {
  Set<Integer> cells = new HashSet<>();
  if(mode != 3) return cells;
  for(PcPrivateShopStock.Item item : stock.items.values()) if(item.window == 1) cells.add(item.cell);
  return cells;
 }
 /**
  * Construction and edit modes, and any popup, take input away from the game.
  */
 boolean blocksGame() {return mode == 5 || mode == 6 || popup != null;}
 boolean isOpen() {return mode != 0 || popup != null;}
 boolean isGuildOpen() {return mode >= 4;}
 /**
  * A copy, so callers cannot change the array that the builders read.
  */
 int[] landSnapshot() {return state == null ? null : state.clone();}
 /**
  * Opens the guild list but remembers the current land revision and flags a pending construction,
  * so update() switches to mode 5 when the requested land info arrives with a new revision.
  */
 void openGuildConstruction() {
  if(state == null || state[1] == 0) return;
  close();
  oldLandRevision = state[6];
  mode = 4;
  pendingConstruction = true;
  listener.command("/guild_land_info");
  rebuild();
 }
 boolean hitScreen(float x, float y) {return popup != null || hit(panel, x, y);}
 /**
  * Tests against the on-screen rectangle scaled by the view's scale; this is right only because
  * position() pivots panels at their top-left corner.
  */
 private static boolean hit(View view, float x, float y) {
  if(view == null || view.getVisibility() != VISIBLE) return false;
  int[] point = new int[2];
  view.getLocationOnScreen(point);
  return x >= point[0] && y >= point[1] &&
   x < point[0] + view.getWidth() * view.getScaleX() && y < point[1] + view.getHeight() * view.getScaleY();
 }

 /**
  * Does nothing until native state is active; the land info command asks for fresh rows while the
  * list is shown.
  */
 void openGuild() {
  if(state == null || state[1] == 0) return;
  close();
  mode = 4;
  listener.command("/guild_land_info");
  rebuild();
 }

 /**
  * Returns everything to the closed state; it is safe to call repeatedly and is used for both
  * cancel and success.
  */
 void close() {
  removeCallbacks(flushRefresh);
  refreshGate.reset();
  // Decoration modes send operation 0 with the decoration revision when leaving; the other modes
  // send no request.
  if(mode == 1 || mode == 2) nativeRequest(epoch, 0, decoRevision, 0, 0, null, null);
  // Race 0 with eleven zeros is the same call that preview() makes when nothing should be
  // rendered.
  nativePreview(epoch, 0, false, false, new float[11]);
  mode = 0;
  placement.select(0, 0, 0);
  pendingConstruction = false;
  building = null;
  objectId = 0;
  stock.items.clear();
  sign = null;
  // removeAllViews also removes any popup, so popup is cleared here and a later dismissPopup only
  // hides the overlay.
  removeAllViews();
  popup = null;
  panel = null;
  setVisibility(GONE);
  hideKeyboard();
  releaseTemporary();
  // Tells the host that visibility or blocking may have changed.
  listener.changed();
 }
 void release() {
  // close() first, so no view still shows the bitmaps recycled below.
  close();
  middle.release(); large.release(); select.release(); closeSkin.release(); tabSkin.release();
  sliderTrack.release(); sliderCursor.release(); icons.release(); titleRenderer.release(); itemNames.clear();
  for(Bitmap bitmap : titleSkin) if(!bitmap.isRecycled()) bitmap.recycle();
  if(!atlas.isRecycled()) atlas.recycle();
 }
 private void releaseTemporary() {
  for(Bitmap bitmap : temporary) if(!bitmap.isRecycled()) bitmap.recycle();
  temporary.clear();
 }
 private void hideKeyboard() {
  InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
  if(input != null) input.hideSoftInputFromWindow(getWindowToken(), 0);
  clearFocus();
 }
 private static FrameLayout.LayoutParams at(int w, int h, int x, int y) {
  FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(w, h);
  p.leftMargin = x; p.topMargin = y; return p;
 }
 /**
  * Opens the refresh gate's gesture on down and closes it on up or cancel; the finally block keeps
  * begin and end paired even if dispatch throws.
  */
 @Override public boolean dispatchTouchEvent(MotionEvent event) {
  int action = event.getActionMasked();
  if(action == MotionEvent.ACTION_DOWN) refreshGate.begin();
  try {return super.dispatchTouchEvent(event);}
  finally {
   if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
    refreshGate.end();
    if(refreshGate.ready()) {
     // Any queued flush is removed before posting, so at most one deferred rebuild is pending.
     removeCallbacks(flushRefresh);
     post(flushRefresh);
    }
   }
  }
 }
 /**
  * Drops a pending flush so that rebuild cannot run on a detached view.
  */
 @Override protected void onDetachedFromWindow() {
  removeCallbacks(flushRefresh);
  refreshGate.reset();
  super.onDetachedFromWindow();
 }
 /**
  * Rebuilds from scratch because every child captures mode-dependent values; it is skipped while a
  * popup is open or while the refresh gate is holding a gesture.
  */
 private void rebuild() {
  if(popup != null || !refreshGate.request()) return;
  FrameLayout previous = panel;
  removeAllViews(); releaseTemporary();
  panel = new FrameLayout(getContext());
  // Panel sizes in unscaled layout units: 402x320 for decoration, 184x380 for the builder, 525x240
  // for guild windows, and a 300x42 bar while positioning.
  int w = mode == 1 || mode == 2 ? 402 : mode == 3 ? 184 : 525;
  int h = mode == 1 || mode == 2 ? 320 : mode == 3 ? 380 : 240;
  if(placement.positioning) {w = 300; h = 42;}
  Drawable background = boardSkin.create(getResources(), w, h);
  final int finalW = w, finalH = h;
  final View backdrop = new View(getContext()) {
   @Override protected void onDraw(Canvas canvas) {
    int saved = canvas.save();
    // In mode 1 the board leaves a hole at 195..385 x 62..272 so the native model preview drawn
    // behind the UI shows through; preview() passes the same rectangle.
    if(mode == 1) canvas.clipOutRect(195, 62, 385, 272);
    background.setBounds(0, 0, finalW, finalH); background.draw(canvas);
    canvas.restoreToCount(saved);
   }
  };
  panel.addView(backdrop, at(finalW, finalH, 0, 0));
  panel.setClickable(true); addView(panel, new FrameLayout.LayoutParams(w, h)); setVisibility(VISIBLE);
  if(placement.positioning) {
   button(text("UI_OK"), 10, 10, 100, 23, () -> {
    // Confirming maps the final position (true); a null result means the placement is gone and the
    // window closes.
    int[] result = nativePlacement(epoch, true);
    if(result == null) {close(); return;}
    placement.updatePosition(result);
    // A spot outside the guild land keeps positioning active and shows a notice instead of
    // settling.
    if(!insideLand()) {preview(); notice(text("GUILD_BUILDING_POSITION")); return;}
    placement.settle();
    rebuild();
   });
   button(text("UI_CANCEL"), 160, 10, 100, 23, () -> {
    // Cancel still calls nativePlacement with mapping so native code leaves positioning mode, but
    // its result is ignored.
    nativePlacement(epoch, true);
    placement.cancelPositioning();
    rebuild();
   });
  } else {
   final Paint titlePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
   View title = new View(getContext()) {@Override protected void onDraw(Canvas canvas) {
    PcTitleBar.draw(canvas, titlePaint, titleSkin[0], titleSkin[1], titleSkin[2], 0, 0, getWidth());
   }};
   panel.addView(title, at(w - 16, 23, 8, 8));
   label(text(mode == 1 ? "MYSHOP_DECO_SELECT_MODEL" : mode == 2 ? "MYSHOP_DECO_SELECT_TITLE" :
    mode == 3 ? "PRIVATE_SHOP_TITLE" : "GUILD_BUILDING_TITLE"), 8, 8, w - 36, 20, Gravity.CENTER)
    .setOnTouchListener(new View.OnTouchListener() {
    private float x, y, px, py;
    @Override public boolean onTouch(View view, MotionEvent event) {
     // The title bar drags the panel: it stores the raw touch point and the panel origin on down,
     // then moves by the raw delta clamped to the overlay.
     if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {x = event.getRawX(); y = event.getRawY(); px = panel.getX(); py = panel.getY(); return true;}
     if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      panel.setX(PcWindowPlacement.clamp(px + event.getRawX() - x, getWidth(), panel.getWidth() * panel.getScaleX()));
      // preview() is called after each move so the native model follows the hole in the moved
      // panel.
      panel.setY(PcWindowPlacement.clamp(py + event.getRawY() - y, getHeight(), panel.getHeight() * panel.getScaleY())); preview(); return true;
     }
     if(event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
     return true;
    }
   });
   button("", w - 29, 9, 18, 18, closeSkin, this::close).setContentDescription(text("UI_CLOSE"));
   if(mode == 1 || mode == 2) decoration();
   else if(mode == 3) builder();
   else if(mode == 4) guild();
   else construction();
  }
  // position() re-centres and rescales first; the block below then restores the old position when
  // the size is unchanged, so rebuilding does not make a dragged window jump.
  position();
  // Keep the previous position when the panel size did not change.
  if(previous != null && previous.getLayoutParams().width == w && previous.getLayoutParams().height == h) {
   panel.setX(PcWindowPlacement.clamp(previous.getX(), getWidth(), w * panel.getScaleX()));
   panel.setY(PcWindowPlacement.clamp(previous.getY(), getHeight(), h * panel.getScaleY()));
  }
  // Guild modes preview at once; decoration modes wait a frame because they need the panel's
  // on-screen location after layout.
  if(mode >= 4) preview(); else post(this::preview);
  listener.changed();
 }
 @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {position(); post(this::preview);}
 /**
  * Fits the panel into the overlay with a 12-unit margin, capped at 3x and at height/430. On a
  * 1080x720 overlay with a 525x240 panel: min(1056/525=2.01, 696/240=2.9) = 2.01, then min(2.01,
  * 1.67) = 1.67, giving x of about 100 and y of about 159.
  */
 private void position() {
  if(panel == null || getWidth() == 0) return;
  float scale = Math.min(3.0f, Math.min((getWidth() - 24f) / panel.getLayoutParams().width,
   (getHeight() - 24f) / panel.getLayoutParams().height));
  scale = Math.min(scale, getHeight() / 430f); panel.setPivotX(0); panel.setPivotY(0); panel.setScaleX(scale); panel.setScaleY(scale);
  panel.setX((getWidth() - panel.getLayoutParams().width * scale) / 2f);
  // During positioning the bar sits 20 px above the bottom edge so the ground near the centre
  // stays visible.
  panel.setY(placement.positioning ? getHeight() - panel.getLayoutParams().height * scale - 20f :
   (getHeight() - panel.getLayoutParams().height * scale) / 2f);
 }
 private TextView label(String value, int x, int y, int w, int h, int gravity) {
  TextView view = new TextView(getContext()); view.setText(value); view.setTypeface(font);
  PcTextSizes.set(view, Typeface.NORMAL, 12f, 0); view.setTextColor(0xffecd391); view.setGravity(gravity);
  panel.addView(view, at(w, h, x, y)); return view;
 }
 private Button button(String value, int x, int y, int w, int h, Runnable action) {
  return button(value, x, y, w, h, middle, action);
 }
 private Button button(String value, int x, int y, int w, int h, PcButtonSkin skin, Runnable action) {
  Button button = new Button(getContext()); button.setText(value); button.setAllCaps(false); button.setTypeface(font);
  PcTextSizes.set(button, Typeface.NORMAL, 12f, 0); button.setTextColor(0xffecd391); button.setPadding(0, 0, 0, 0);
  button.setMinimumHeight(0); button.setMinimumWidth(0); skin.apply(getResources(), button);
  button.setOnClickListener(view -> action.run()); panel.addView(button, at(w, h, x, y)); return button;
 }
 /**
  * Lists shop models in mode 1 (count from the catalog) or the six titles in mode 2, where index 0
  * is the default title; selecting an entry rebuilds to move the highlight and the preview.
  */
 private void decoration() {
  View listBackground = new View(getContext()); listBackground.setBackground(circle.create(getResources(), 174, 269));
  panel.addView(listBackground, at(174, 269, 13, 36));
  final Drawable skin = circle.create(getResources(), 196, 269);
  View preview = new View(getContext()) {@Override protected void onDraw(Canvas canvas) {
   int saved = canvas.save();
   // This frame sits at 192,36, so its hole at 3..193 x 26..236 covers the same panel area
   // 195..385 x 62..272 as the backdrop's hole.
   if(mode == 1) canvas.clipOutRect(3, 26, 193, 236);
   skin.setBounds(0, 0, 196, 269); skin.draw(canvas); canvas.restoreToCount(saved);
  }};
  panel.addView(preview, at(196, 269, 192, 36));
  int total = mode == 1 ? catalog.shops.size() : 6;
  for(int i = 0; i < total; ++i) {
   String title = mode == 1 ? catalog.name("shop", i) : i == 0 ? text("MYSHOP_DECO_DEFAULT") : catalog.name("title", i);
   final int index = i;
   button(title, 20, 42 + i * 26, 148, 23, select, () -> {
    // modelIndex and titleIndex outlive closing, so reopening resumes the last choice until Next
    // or Prev resets the other index.
    if(mode == 1) modelIndex = index; else titleIndex = index; rebuild();
   }).setSelected((mode == 1 ? modelIndex : titleIndex) == i);
  }
  String name = mode == 1 ? catalog.name("shop", modelIndex) :
   titleIndex == 0 ? text("MYSHOP_DECO_DEFAULT") : catalog.name("title", titleIndex);
  label(name, 195, 39, 190, 20, Gravity.CENTER);
  if(mode == 1) button(text("MYSHOP_DECO_NEXT"), 293, 278, 88, 23, large, () -> {
   mode = 2; titleIndex = 0; rebuild();
  });
  else {
   button(text("MYSHOP_DECO_PREV"), 199, 278, 88, 23, large, () -> {mode = 1; modelIndex = 0; rebuild();});
   button(text("MYSHOP_DECO_OK"), 293, 278, 88, 23, large, () -> {
    // Sends operation 2 with the title index and the catalog value of the chosen model; the window
    // closes only if native code accepts.
    if(nativeRequest(epoch, 2, decoRevision, titleIndex, catalog.shops.get(modelIndex), null, null)) close();
   });
   // The rendered title bitmap is registered in temporary so the next rebuild or close recycles
   // it.
   Bitmap title = titleRenderer.raster(text("MYSHOP_DECO_DEFAULT"), titleIndex);
   if(title != null) {
    temporary.add(title);
    ImageView view = new ImageView(getContext());
    view.setImageBitmap(title); view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    panel.addView(view, at(190, 80, 195, 115));
   }
  }
 }
 /**
  * Sends the native renderer what to draw for the current mode; it needs state and panel, so calls
  * made before the first rebuild are ignored.
  */
 private void preview() {
  if(state == null || panel == null) return;
  if(mode == 1) {
   int[] panelPosition = new int[2], rootPosition = new int[2];
   panel.getLocationOnScreen(panelPosition); getLocationOnScreen(rootPosition); float scale = panel.getScaleX();
   // The model viewport is the panel hole converted to overlay pixels: panel offset plus 195,62
   // scaled, with size 190x210 scaled; at scale 2 and panel offset 100,50 that is 490,174 with
   // size 380x420.
   nativePreview(epoch, catalog.shops.get(modelIndex), false, false, new float[]{0, 0, 0, 0, 0, 0, 1,
    panelPosition[0] - rootPosition[0] + 195 * scale, panelPosition[1] - rootPosition[1] + 62 * scale, 190 * scale, 210 * scale});
  } else if((mode == 5 || mode == 6) && building != null && catalog.canRender(building))
   nativePreview(epoch, building.race, true, placement.positioning, new float[]{placement.x, placement.y, 0, 0, 0,
    placement.rotation, 0.55f, 0, 0, 0, 0});
  else nativePreview(epoch, 0, mode == 5 || mode == 6, false, new float[11]);
 }
 private void builder() {
  label(signText, 12, 35, 160, 21, Gravity.CENTER);
  // One tab button per stock page; each page shows 40 cells.
  for(int tab = 0; tab < stock.tabs; ++tab) {
   int finalTab = tab;
   button(tab == 0 ? "I" : "II", 60 + tab * 33, 323, 32, 21, tabSkin, () -> {page = finalTab; rebuild();})
    .setSelected(page == tab);
  }
  View grid = new View(getContext()) {
   final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
   @Override protected void onDraw(Canvas canvas) {
    // Draws a 5x8 grid of 32 px slots; item display indices run across pages, so index 47 is on
    // page 1 at column 47%5 = 2, row 47%40/5 = 1, drawn at 64,32.
    for(int i = 0; i < 40; ++i) canvas.drawBitmap(atlas, slot.source, new Rect(i % 5 * 32, i / 5 * 32,
     i % 5 * 32 + 32, i / 5 * 32 + 32), paint);
    for(PcPrivateShopStock.Item item : stock.items.values()) if(item.display / 40 == page) {
     Bitmap icon = icons.find(item.vnum);
     if(icon != null) canvas.drawBitmap(icon, item.display % 5 * 32, item.display % 40 / 5 * 32, paint);
     if(item.count > 1) {
      PcTextSizes.paint(paint, 11f, Typeface.NORMAL);
      paint.setColor(0xffffffff);
      canvas.drawText(Integer.toString(item.count), item.display % 5 * 32 + 2, item.display % 40 / 5 * 32 + 31, paint);
     }
    }
   }
   @Override public boolean onTouchEvent(MotionEvent event) {
    if(event.getActionMasked() == MotionEvent.ACTION_UP) {
     // Maps a tap back to a display index: x 70, y 40 on page 1 gives 70/32 + 40/32*5 + 40 = 2 + 5
     // + 40 = 47.
     int index = (int) event.getX() / 32 + (int) event.getY() / 32 * 5 + page * 40;
     PcPrivateShopStock.Item removed = stock.at(index);
     // Tapping a filled cell removes that listing; tapping an empty one opens the inventory
     // chooser for that cell.
     if(removed != null) {
      stock.items.remove(removed.display);
      rebuild();
     } else selectInventory(index);
     performClick(); }
    return true;
   }
   @Override public boolean performClick() {super.performClick(); return true;}
  };
  panel.addView(grid, at(160, 256, 12, 60));
  button(text("UI_OK"), 21, 347, 60, 23, () -> {
   // Submits only with a sign and at least one item, using operation 3, the builder revision, and
   // the wire form of the stock; closes on success.
   if(sign != null && !stock.items.isEmpty() && nativeRequest(epoch, 3, builderRevision, 0, 0, sign, stock.wire())) close();
  });
  button(text("UI_CANCEL"), 104, 347, 60, 23, this::close);
 }
 /**
  * Handles an item dragged from the inventory onto the grid; screen coordinates are unscaled and
  * then offset by the grid's 12,60 origin. With the panel at 100,50, scale 2 and a drop at
  * 200,250: x = 50-12 = 38, y = 100-60 = 40, so cell 0 + 1*5 + 1 = 6.
  */
 boolean dropItem(int window, int slot, int vnum, float rawX, float rawY) {
  if(mode != 3 || popup != null || panel == null) return false;
  int[] position = new int[2]; panel.getLocationOnScreen(position); float scale = panel.getScaleX();
  int x = (int)((rawX - position[0]) / scale) - 12;
  int y = (int)((rawY - position[1]) / scale) - 60;
  if(x < 0 || y < 0 || x >= 160 || y >= 256) return false;
  priceItem(window, slot, vnum, page * 40 + y / 32 * 5 + x / 32); return true;
 }

 /**
  * Builds the chooser into a new popup by pointing panel at it while label() and button() run,
  * then restores panel.
  */
 private void selectInventory(int display) {
  FrameLayout previous = panel;
  panel = popup = new FrameLayout(getContext());
  popup.setBackground(boardSkin.create(getResources(), 320, 330));
  addView(popup, new FrameLayout.LayoutParams(320, 330, Gravity.CENTER));
  label(text("PRIVATE_SHOP_TITLE"), 10, 8, 300, 20, Gravity.CENTER);
  ScrollView scroll = new ScrollView(getContext());
  LinearLayout layout = new LinearLayout(getContext()); layout.setOrientation(LinearLayout.VERTICAL);
  int[] inventory = listener.inventory();
  if(inventory != null && inventory.length >= 3)
   for(int index = 0; index < inventory[2]; ++index) {
    int base = 3 + index * PcInventoryState.ITEM_WORDS;
    // Stops at a record that would run past the array end, so a count larger than the data is
    // harmless.
    if(base + PcInventoryState.ITEM_WORDS - 1 >= inventory.length) break;
    int window = inventory[base], slot = inventory[base + 1], vnum = inventory[base + 2];
    PcItemDetail detail = listener.detail(window, slot, vnum);
    if(!sellable(detail)) continue;
    Button entry = new Button(getContext());
    PcItemProto.Entry proto = listener.proto(vnum);
    // The localized item name wins; otherwise the proto name is used, and the vnum digits if
    // neither exists.
    String name = itemNames.getOrDefault(vnum, proto == null ? Integer.toString(vnum) : proto.name);
    entry.setText(PcTooltipLocale.fromResolver(key -> PcGameLocale.current().text(key))
     .setItemName(name, detail.words[10]));
    entry.setAllCaps(false); entry.setTypeface(font); PcTextSizes.set(entry, Typeface.NORMAL, 12f, 0); entry.setTextColor(0xffecd391);
    select.apply(getResources(), entry);
    // The popup is dismissed first because input() refuses to open while a popup exists.
    entry.setOnClickListener(view -> {dismissPopup(); priceItem(window, slot, vnum, display);});
    layout.addView(entry, new LinearLayout.LayoutParams(280, 32));
   }
  scroll.addView(layout); panel.addView(scroll, at(300, 258, 10, 34));
  button(text("UI_CANCEL"), 110, 298, 100, 23, this::dismissPopup);
  panel = previous;
  scalePopup();
  listener.changed();
 }
 /**
  * An item is listable only if words[1] is 1 or 5, type 1 also needs words[2] below 180, words[8]
  * is 0, and no bit of 0x12000 is set in words[6]; null details are never listable.
  */
 private static boolean sellable(PcItemDetail detail) {return detail != null && (detail.words[1] == 1 || detail.words[1] == 5) &&
  (detail.words[1] != 1 || detail.words[2] < 180) && detail.words[8] == 0 && (detail.words[6] & 0x12000) == 0;}
 private void priceItem(int window, int slot, int vnum, int display) {
  PcItemDetail detail = listener.detail(window, slot, vnum);
  if(!sellable(detail)) return;
  // Default prices come from the remembered pair, else from native slots 1 and 2, else 0,0.
  int[] existing = nativePrices(epoch, vnum); int[] fallback = rememberedPrices.getOrDefault(vnum,
   existing == null ? new int[]{0, 0} : new int[]{existing[1], existing[2]});
  // When the cheque catalog flag is on and state[4] is not 1, the dialogs start at "0" instead of
  // the remembered price.
  boolean seal = catalog.cheque && (state[4] != 1); inputDefault = seal ? "0" : Integer.toUnsignedString(fallback[0]);
  input(text("PRIVATE_SHOP_INPUT_PRICE_DIALOG_TITLE"), 10, true, value -> {
   try {
    long yangLong = Long.parseLong(value);
    // Yang is parsed as a long so values above the int range are rejected rather than wrapping.
    if(yangLong < 0 || yangLong > Integer.MAX_VALUE) return false;
    int yang = (int)yangLong;
    if(catalog.cheque) {
     // The won dialog is posted because the yang popup is still open until this accept returns
     // true; the posted step gives up if the epoch, the builder revision or the mode changed in
     // the meantime.
     final int openEpoch = epoch, openBuilder = builderRevision; post(() -> {
      if(epoch != openEpoch || builderRevision != openBuilder || mode != 3) return;
      inputDefault = seal ? "0" : Integer.toUnsignedString(fallback[1]);
      input(text("CHEQUE_SYSTEM_UNIT_WON"), 10, true, won -> {
       try {return addSale(window, slot, vnum, display, yang, Integer.parseInt(won));}
       catch(NumberFormatException error) {return false;}
      });
     }); return true;
    }
    return addSale(window, slot, vnum, display, yang, 0);
   } catch(NumberFormatException ignored) {return false;}
  });
 }
 /**
  * Rechecks sellability because the item may have changed while the dialogs were open; the proto
  * supplies the item size and stock.put decides whether the cell can take it.
  */
 private boolean addSale(int window, int slot, int vnum, int display, int yang, int won) {
  PcItemDetail detail = listener.detail(window, slot, vnum);
  if(!sellable(detail)) return false;
  PcItemProto.Entry entry = listener.proto(vnum);
  if(entry == null) return false;
  if(!stock.put(new PcPrivateShopStock.Item(window, slot, vnum, detail.words[4],
   display, entry.size, yang, won))) return false;
  int[] prices = nativePrices(epoch, vnum);
  // Prices are remembered only when native slot 0 reports 1 for this vnum.
  if(prices != null && prices[0] == 1) rememberedPrices.put(vnum, new int[]{yang, won});
  // Posted so that the rebuild runs after the calling popup has been dismissed.
  post(this::rebuild);
  return true;
 }
 private void guild() {
  // Only a guild master (state[17] on top of guild membership in state[8]) may open objects or
  // start construction; others see a read-only list.
  boolean guild = state[8] == 1, guildMaster = guild && state[17] == 1;
  // Land coordinates are shown divided by 100, so 123456 displays as 1234.
  label(guild ? "#" + state[9] + "  (" + state[11] / 100 + ", " + state[12] / 100 + ")" :
   text("GUILD_BUILDING_REFRESH"), 18, 38, 340, 20, Gravity.LEFT);
  ScrollView scroll = new ScrollView(getContext()); LinearLayout layout = new LinearLayout(getContext());
  layout.setOrientation(LinearLayout.VERTICAL);
  for(int row = 0; row < state[18]; ++row) {
   // Each row is six ints from index 25: id, race, x, y, rotation, and one value this list does
   // not read.
   int base = 25 + row * 6, id = state[base], race = state[base + 1];
   int x = state[base + 2], y = state[base + 3], rotation = state[base + 4];
   Button object = new Button(getContext());
   object.setText(catalog.name("guild", race) + "  #" + id);
   object.setAllCaps(false); object.setTypeface(font); PcTextSizes.set(object, Typeface.NORMAL, 12f, 0);
   object.setTextColor(0xffecd391); select.apply(getResources(), object);
   object.setOnClickListener(view -> { if(!guildMaster) return;
    PcAuxiliaryCatalog.Building construction = catalog.building(race);
    building = construction;
    // building is set before the check, so an unknown or unrenderable race still clears an earlier
    // choice before the notice appears.
    if(construction == null || !catalog.canRender(construction)) {notice(text("GUILD_BUILDING_FIX_NEED_BUILDING")); return;}
    objectId = id; placement.select(x, y, rotation); mode = 6; rebuild();
   });
   layout.addView(object, new LinearLayout.LayoutParams(355, 27));
  }
  scroll.addView(layout); panel.addView(scroll, at(365, 143, 18, 66));
  button(text("GUILD_BUILDING_CATEGORY_TITLE"), 391, 65, 116, 25, () -> {
   if(!guildMaster) return;
   // A new construction starts with no building chosen, category 0, and the position from
   // state[19] and state[20].
   building = null; objectId = 0; category = 0; mode = 5; placement.select(state[19], state[20], 0); rebuild();
  }).setEnabled(guildMaster);
  button(text("GUILD_BUILDING_REFRESH"), 391, 100, 116, 25, () -> listener.command("/guild_land_info"));
 }
 private void construction() {
  // Loss of guild master rights closes the window instead of drawing it.
  if(state[8] != 1 || state[17] != 1) {close(); return;}
  if(mode == 5) {
   // names holds the catalog type string for each category button; titles holds their locale keys,
   // in the same order.
   String[] names = {"HEADQUARTER", "FACILITY", "OBJECT"}, titles = {"GUILD_HEADQUARTER", "GUILD_FACILITY", "GUILD_OBJECT"};
   for(int value = 0; value < 3; ++value) { final int finalCategory = value;
    button(text(titles[value]), 14 + value * 75, 34, 72, 23, () -> {category = finalCategory; building = null; rebuild();});
   }
   ScrollView scroll = new ScrollView(getContext()); LinearLayout layout = new LinearLayout(getContext());
   layout.setOrientation(LinearLayout.VERTICAL);
   for(PcAuxiliaryCatalog.Building value : catalog.buildings)
    if(!value.show || !value.type.equals(names[category])) continue;
    else {
     Button object = new Button(getContext());
     object.setText(catalog.name("guild", value.race)); object.setAllCaps(false); object.setTypeface(font);
     object.setTextColor(0xffecd391); PcTextSizes.set(object, Typeface.NORMAL, 12f, 0); select.apply(getResources(), object);
     object.setOnClickListener(view -> {if(!catalog.canRender(value)) {notice(catalog.name("guild", value.race) + ": " + catalog.name("error", 1)); return;}
      // Choosing a building keeps the current position and resets the rotation to 0.
      building = value; placement.select(placement.x, placement.y, 0); rebuild();});
     layout.addView(object, new LinearLayout.LayoutParams(220, 27));
    }
   scroll.addView(layout); panel.addView(scroll, at(229, 160, 14, 66));
  } else label(catalog.name("guild", building.race), 16, 42, 230, 35, Gravity.CENTER);
  if(building != null) { label(catalog.name("guild", building.race), 256, 36, 250, 20, Gravity.CENTER);
   if(mode == 5) { label(text("GUILD_BUILDING_PRICE") + ": " + building.price, 260, 62, 240, 20, Gravity.LEFT);
    TextView materialLabel = label(text("GUILD_BUILDING_STONE") + " " + building.stone + " / " +
     text("GUILD_BUILDING_LOG") + " " + building.log + " / " + text("GUILD_BUILDING_PLY") + " " + building.plywood, 260, 87, 250, 35, Gravity.LEFT);
    // Materials that fall short are shown in red, but the OK button checks again before sending.
    if(!materials()) materialLabel.setTextColor(0xffff6666);
   }
   TextView z = label("Z: " + placement.rotation + "°", 256, 162, 250, 24, Gravity.CENTER);
   // The slider range is 360 for edits and the building's rotZ for new construction; a range of 0
   // disables it.
   slider(text("GUILD_BUILDING_DIRECTION") + " Z", 125, mode == 6 ? 360 : building.rotZ, placement.rotation, value -> {
    placement.rotation = value; z.setText("Z: " + value + "°"); preview();
   });
   button(text("GUILD_BUILDING_POSITION"), 256, 205, 116, 23, () -> {
    placement.beginPositioning(); preview(); rebuild();
   });
   button(text(mode == 6 ? "GUILD_BUILDING_FIX" : "UI_OK"), 386, 205, 116, 23, () -> {
    if(!insideLand()) {notice(text("GUILD_BUILDING_POSITION")); return;}
    if(mode == 5 && !materials()) {notice(text("GUILD_NOT_ENOUGH_MATERIAL")); return;}
    if(mode == 5) {
     // New buildings go out as "/build c race x y 0 0 rotation" and close once the command is
     // sent.
     if(listener.command("/build c " + building.race + " " + placement.x + " " + placement.y + " 0 0 " + placement.rotation)) close();
    } else if(!placement.changed()) close();
    else confirm(text("GUILD_BUILDING_FIX_CHANGE"), () -> {
     if(listener.command("/guild_land_move " + objectId + " " + placement.x + " " + placement.y + " " + placement.rotation))
      close();
    });
   });
   if(mode == 6) {
    // Races 14100, 14110 and 14120 offer model switching instead of deletion.
    boolean model = building.race == 14100 || building.race == 14110 || building.race == 14120;
    button(text(model ? "GUILD_BUILDING_CHANGE" : "GUILD_BUILDING_CHANGE_DELETE"), 16, 160, 205, 23, () -> {
     if(model) selectHouseModel(); else confirm(text("GUILD_BUILDING_FIX_DELETE"), () -> {
      if(listener.command("/guild_land_delete " + objectId)) close();
     });
    });
   }
  }
 }
 /**
  * Lists the three house models as a popup; the building's current race is disabled, and choosing
  * another asks for confirmation before sending "/guild_land_model".
  */
 private void selectHouseModel() {
  if(popup != null || building == null) return;
  FrameLayout previous = panel;
  panel = popup = new FrameLayout(getContext());
  popup.setBackground(boardSkin.create(getResources(), 300, 180)); addView(panel, new FrameLayout.LayoutParams(300, 180, Gravity.CENTER));
  label(text("GUILD_BUILDING_CHANGE"), 10, 8, 280, 22, Gravity.CENTER);
  for(int index = 0; index < 3; ++index) {
   final int race = 14100 + index * 10;
   button(catalog.name("guild", race), 25, 38 + index * 30, 250, 25, select, () -> {
    // Dismissed before confirm() because confirm refuses to open while a popup exists.
    dismissPopup();
    confirm(text("GUILD_BUILDING_FIX_CHANGE") + " " + catalog.name("guild", race), () -> {
     if(listener.command("/guild_land_model " + objectId + " " + race)) close();
    });
   }).setEnabled(race != building.race);
  }
  button(text("UI_CANCEL"), 100, 141, 100, 23, this::dismissPopup);
  panel = previous; scalePopup(); listener.changed();
 }
 private void slider(String value, int y, int max, int initial, Rotation target) {
  label(value, 256, y, 60, 22, Gravity.LEFT);
  View slider = new View(getContext()) {
   float progress = PcGuildPlacement.sliderPosition(initial);
   @Override protected void onDraw(Canvas canvas) {
    canvas.save(); canvas.translate(0, (getHeight() - sliderTrack.height()) * 0.5f);
    sliderTrack.draw(canvas, 0, 0, false); canvas.restore();
    sliderCursor.draw(canvas, Math.round(progress * (getWidth() - sliderCursor.width())),
     (getHeight() - sliderCursor.height()) / 2, false);
   }
   @Override public boolean onTouchEvent(MotionEvent event) {
    if(max == 0) return true;
     if(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_MOVE ||
      event.getActionMasked() == MotionEvent.ACTION_UP) {
     // Every down, move and up sets the position straight from the touch point and converts it to
     // an angle for the callback.
     progress = PcGuildPlacement.sliderTouch(event.getX(), getWidth(), sliderCursor.width());
     int turn = PcGuildPlacement.sliderAngle(progress);
     int angle = PcGuildPlacement.normalize(Math.max(-max, Math.min(max, turn > 180 ? turn - 360 : turn)));
     progress = PcGuildPlacement.sliderPosition(angle);
     target.set(angle); invalidate();
     if(event.getActionMasked() == MotionEvent.ACTION_UP) performClick();
    } return true;
   }
   @Override public boolean performClick() {super.performClick(); return true;}
  };
  slider.setContentDescription(value); slider.setEnabled(max > 0);
  panel.addView(slider, at(sliderTrack.width(), 32, 320, y - 5));
 }
 interface Rotation {void set(int value);}
 /**
  * Needs guild membership, then checks the placement against the land bounds in state[11..14].
  */
 private boolean insideLand() {return state[8] == 1 && placement.inside(state[11], state[12], state[13], state[14]);}
 /**
  * Checks money (inventory[1]) against the price, then sums stone, log and plywood, counted by
  * vnums 90010, 90011 and 90012, across window 1 records only; long sums keep large stacks from
  * overflowing.
  */
 private boolean materials() {
  int[] inventory = listener.inventory();
  if(inventory == null || inventory.length < 3 || building == null || inventory[1] < building.price) return false;
  long stone = 0, log = 0, plywood = 0;
  for(int index = 0; index < inventory[2]; ++index) { int base = 3 + index * PcInventoryState.ITEM_WORDS;
   if(base + PcInventoryState.ITEM_WORDS - 1 >= inventory.length) break; if(inventory[base] != 1) continue;
   if(inventory[base + 2] == 90010) stone += inventory[base + 3];
   if(inventory[base + 2] == 90011) log += inventory[base + 3];
   if(inventory[base + 2] == 90012) plywood += inventory[base + 3];
  }
  return stone >= building.stone && log >= building.log && plywood >= building.plywood;
 }

 /**
  * Opens a single text field popup; the call is ignored while another popup is open, so callers
  * that chain dialogs must wait until the first is dismissed.
  */
 private void input(String title, int max, boolean number, Accept accept) {
  if(popup != null) return;
  setVisibility(VISIBLE);
  FrameLayout previous = panel;
  panel = popup = new FrameLayout(getContext());
  popup.setBackground(boardSkin.create(getResources(), 280, 110));
  addView(panel, new FrameLayout.LayoutParams(280, 110, Gravity.CENTER));
  label(title, 10, 8, 260, 22, Gravity.CENTER);
  EditText editor = new PcIntroEditText(getContext());
  editor.setSingleLine(true); editor.setTypeface(font); editor.setTextColor(0xffecd391);
  PcTextSizes.set(editor, Typeface.NORMAL, 14f, 0);
  editor.setPadding(4, 0, 4, 0);
  editor.setBackground(thin.create(getResources(), 250, 28));
  editor.setInputType(number ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
  editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
  if(number) {
   // The default is selected so typing replaces it, and it is reset so the next dialog does not
   // reuse it.
   editor.setText(inputDefault); editor.selectAll(); inputDefault = "0";
  }
  panel.addView(editor, at(250, 28, 15, 37));
  button(text("UI_OK"), 35, 77, 90, 23, () -> {
   if(accept.accept(editor.getText().toString())) dismissPopup();
  });
  button(text("UI_CANCEL"), 155, 77, 90, 23, this::dismissPopup);
  panel = previous; scalePopup(); listener.changed();
  editor.requestFocus();
  // The keyboard request is posted after layout and skipped if the epoch changed or this popup was
  // replaced.
  FrameLayout expected = popup; int openEpoch = epoch;
  post(() -> {
   if(epoch != openEpoch || popup != expected) return;
   InputMethodManager input = (InputMethodManager) getContext()
    .getSystemService(Context.INPUT_METHOD_SERVICE);
   if(input != null) input.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
  });
 }

 private void confirm(String value, Runnable action) {
  if(popup != null) return;
  setVisibility(VISIBLE);
  FrameLayout previous = panel;
  panel = popup = new FrameLayout(getContext());
  popup.setBackground(boardSkin.create(getResources(), 320, 105));
  addView(panel, new FrameLayout.LayoutParams(320, 105, Gravity.CENTER));
  label(value, 10, 12, 300, 48, Gravity.CENTER);
  // The action runs before dismissing; if it closes the window, popup is already null and
  // dismissPopup only hides the overlay.
  button(text("UI_OK"), 45, 73, 90, 23, () -> {action.run(); dismissPopup();});
  button(text("UI_CANCEL"), 185, 73, 90, 23, this::dismissPopup);
  panel = previous; scalePopup(); listener.changed();
 }

 private void notice(String value) {PcGameNotice.show(getContext(), value);}
 private void scalePopup() {
  if(popup == null) return;
  // Popups scale against a 340x430 reference, capped at 3x: a 1080x720 overlay gives min(3.18,
  // 1.67) = 1.67.
  float scale = Math.min(3f, Math.min(getWidth() / 340f, getHeight() / 430f));
  popup.setScaleX(scale); popup.setScaleY(scale);
 }
 private void dismissPopup() {
  if(popup != null) {removeView(popup); popup = null; hideKeyboard();}
  // rebuild() refuses while a popup exists, so the main panel is refreshed only now that the popup
  // is gone; with mode 0 the overlay is hidden.
  if(mode == 0) setVisibility(GONE); else rebuild(); listener.changed();
 }
 /**
  * Returns null for empty input, an embedded NUL, characters that windows-1254 cannot encode, or
  * more than 32 encoded bytes; that charset uses one byte per character, so 33 characters are
  * rejected.
  */
 static byte[] encodeSign(String value) {
  if(value == null || value.isEmpty() || value.indexOf('\0') >= 0) return null;
  try {
   ByteBuffer encoded = Charset.forName("windows-1254").newEncoder()
    .onMalformedInput(CodingErrorAction.REPORT)
    .onUnmappableCharacter(CodingErrorAction.REPORT)
    .encode(CharBuffer.wrap(value));
   if(encoded.remaining() > 32) return null;
   byte[] bytes = new byte[encoded.remaining()];
   encoded.get(bytes); return bytes;
  } catch(CharacterCodingException ignored) {return null;}
 }
 private static native int[] nativeState();
 private static native boolean nativeRequest(int epoch, int operation, int revision,
  int value, int value2, byte[] sign, int[] fields);
 private static native boolean nativeGuildCommand(int epoch, int category, int object, int value, byte[] sign);
 private static native int[] nativePrices(int epoch, int vnum);
 private static native int[] nativePlacement(int epoch, boolean map);
 private static native boolean nativePreview(int epoch, int race, boolean guild, boolean align, float[] placement);
}
