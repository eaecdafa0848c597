/*
 * Shows a two-sided trade window over the game screen and turns taps, drags and typed amounts into
 * numbered actions for native code. Each update() pulls an int snapshot from native code and
 * parses it into a PcExchangeState. apply() then redraws only when the epoch, session or revision
 * words change. The local player is side 1 and the other party side 0. Every action goes through
 * send(), which stamps it with the current epoch, session and revision and blocks repeats until a
 * newer revision arrives or 1.5 seconds pass. Host supplies tooltips, item heights, notices and
 * inventory access, and release() frees the loaded bitmaps.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

final class PcExchangeView extends FrameLayout {
  /**
   * Unscaled window size in pixels; layoutWindow multiplies it by scale for centring and clamping.
   */
  private static final int WIDTH = 290, HEIGHT = 189;

  /**
   * Callbacks into the surrounding HUD; height(vnum) gives how many 32-pixel rows an item fills,
   * used both for cell fitting and for tall-item hit tests.
   */
  interface Host {
    void inspect(PcItemDetail item, float x, float y);

    void hideTooltip();

    void inventory();

    int height(int vnum);

    void notice(String text);

    /** Receives the native inventory restriction words after each update. */
    default void restrictions(int[] cells) {}
  }

  private final Host host;
  private final PcThinBoard board;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Typeface font;
  private final PcItemIcons icons;
  private final Bitmap slot;
  private final Bitmap moneySlot, yangIcon, wonIcon, acceptOff, acceptOn, middle;
  private final Bitmap[] titleArt = new Bitmap[3];
  private final FrameLayout window;
  /**
   * Index 0 is the other party's offer and index 1 the local player's; only index 1 takes drops,
   * hover highlights and money edits.
   */
  private final OfferGrid[] grids = new OfferGrid[2];
  /**
   * Indexed as [side][kind], with kind 0 for yang and kind 1 for won.
   */
  private final TextView[][] money = new TextView[2][2];
  private final ImageView[] lights = new ImageView[2];
  private final TextView title;
  private final Button accept;
  private final PcWindowDragGesture drag = new PcWindowDragGesture();
  /**
   * Latest parsed snapshot; null until the first update, and read by OfferGrid for drawing and
   * touches.
   */
  private PcExchangeState state;
  /**
   * Last epoch, session and revision shown, last error revision reported, and the revision a sent
   * action is still waiting on; -1 means none, so the first snapshot always counts as new.
   */
  private int shownEpoch = -1, shownSession = -1, shownRevision = -1, errorRevision = -1, pendingRevision = -1;
  /**
   * Current window scale, used to turn screen coordinates back into unscaled grid coordinates.
   */
  private float scale = 1f;
  /**
   * Drop-preview state for the local grid: the cell under the finger, the item height in rows, and
   * whether the drop would be accepted.
   */
  private int hoverCell = -1, hoverHeight = 1;
  private boolean hoverAllowed;
  private EditText amount;
  private FrameLayout amountPanel;
  /**
   * False until layoutWindow centres the window once per session; later layouts only clamp the
   * dragged position.
   */
  private boolean positioned;

  PcExchangeView(Context context, Typeface font, PcThinBoard board, Host host) {
    super(context);
    this.board = board;
    this.host = host;
    this.font = font;
    paint.setTypeface(font);
    icons = new PcItemIcons(context.getAssets());
    setClipChildren(false);
    setClickable(false);
    // Hidden until apply sees an open exchange.
    setVisibility(GONE);
    slot = crop("pc/ui/inventory/slot_base.sub");
    moneySlot = crop("pc/ui/pickitem/parameter_slot_02.sub");
    yangIcon = crop("pc/ui/inventory/money_icon.sub");
    wonIcon = crop("pc/ui/inventory/cheque_icon.sub");
    acceptOff = atlasPart(464, 295, 484, 315);
    acceptOn = atlasPart(484, 295, 504, 315);
    middle = atlasPart(0, 340, 4, 469);
    titleArt[0] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_left.tga");
    titleArt[1] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_center.tga");
    titleArt[2] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_right.tga");

    window = new FrameLayout(context);
    window.setClickable(true);
    if (board != null)
      window.setBackground(board.create(getResources(), WIDTH, HEIGHT));
    addView(window, new LayoutParams(WIDTH, HEIGHT));
    // Draws the title bar art across the top 276 unscaled pixels.
    View titleBar = new View(context) {
      @Override
      protected void onDraw(Canvas canvas) {
        PcTitleBar.draw(canvas, paint, titleArt[0], titleArt[1], titleArt[2], 0, 0, 276);
      }
    };
    place(window, titleBar, 276, 23, 8, 8);
    ImageView filler = new ImageView(context);
    filler.setImageBitmap(middle);
    filler.setScaleType(ImageView.ScaleType.FIT_XY);
    place(window, filler, 4, 150, 142, 31);

    title = text("", 11);
    title.setGravity(Gravity.CENTER);
    place(window, title, 238, 23, 22, 8);
    // Dragging the title moves the window, bounded so its scaled size stays inside this view; any
    // action other than down or move ends the drag.
    title.setOnTouchListener((v, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        drag.begin(event.getRawX(), event.getRawY(), window.getX(), window.getY());
      } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        if (drag.move(event.getRawX(), event.getRawY(),
            getWidth() - WIDTH * scale, getHeight() - HEIGHT * scale)) {
          window.setX(drag.x);
          window.setY(drag.y);
        }
      } else {
        drag.end();
      }
      return true;
    });
    Button close = button("", this::cancel);
    PcButtonSkin closeSkin = PcButtonSkin.load(context.getAssets(), "pc/ui/inventory/",
        "close_button_01.sub", "close_button_02.sub", "close_button_03.sub", "pc/ui/taskbar/");
    if (closeSkin != null) closeSkin.apply(getResources(), close); else close.setText("×");
    close.setContentDescription(translate("UI_CLOSE"));
    place(window, close, 15, 16, 266, 11);

    // Side 0 sits at x 10 and side 1 at x 150; each side gets a grid, a yang row at y 157, a won
    // row at y 135 and an accept light.
    for (int side = 0; side < 2; side++) {
      int x = side == 0 ? 10 : 150, y = 33;
      grids[side] = new OfferGrid(context, side);
      place(window, grids[side], 128, 96, x, y);
      for (int kind = 0; kind < 2; kind++) {
        // 3 and 4 are the action codes editMoney later sends for yang and won.
        int moneyAction = kind == 0 ? 3 : 4;
        int rowY = kind == 0 ? 157 : 135;
        Bitmap icon = kind == 0 ? yangIcon : wonIcon;
        // Without the icon asset, a plain text label takes its place.
        if (icon != null) {
          ImageView label = new ImageView(context);
          label.setImageBitmap(icon);
          label.setScaleType(ImageView.ScaleType.CENTER);
          place(window, label, 16, 17, x, rowY);
          PcCurrencyHint.bind(label, kind == 0
              ? "CHEQUE_SYSTEM_UNIT_YANG" : "CHEQUE_SYSTEM_UNIT_WON");
        } else {
          place(window, text(kind == 0 ? "Yang" : "Won", 9), 20, 17, x, rowY);
        }
        money[side][kind] = text("0", 10);
        money[side][kind].setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (moneySlot != null)
          money[side][kind].setBackground(new BitmapDrawable(getResources(), moneySlot));
        money[side][kind].setPadding(2, 0, 3, 0);
        place(window, money[side][kind], 61, 18, x + 20, rowY);
        // Only the local side's amounts can be tapped to edit.
        if (side == 1) money[side][kind].setOnClickListener(v -> editMoney(moneyAction));
      }
      lights[side] = new ImageView(context);
      lights[side].setImageBitmap(acceptOff);
      place(window, lights[side], 20, 20, x + 100, 135);
    }
    accept = button(translate("EXCHANGE_ACCEPT"), this::acceptExchange);
    PcButtonSkin acceptSkin =
        PcButtonSkin.load(context.getAssets(), "pc/ui/system/", "small_button_01.sub", "small_button_02.sub", "small_button_03.sub");
    if (acceptSkin != null) acceptSkin.apply(getResources(), accept);
    place(window, accept, 43, 21, 240, 157);
  }

  private String translate(String token) {
    return PcGameLocale.current().text(token);
  }

  private void acceptExchange() {
    // Sends action 5 with no arguments; the button stays disabled until a new revision or the send
    // timeout re-enables it.
    if (send(5, 0, 0, 0, 0, 0, 0))
      accept.setEnabled(false);
  }

  private Bitmap atlasPart(int left, int top, int right, int bottom) {
    // Reloads the whole atlas on each call and recycles it after copying the region, so only the
    // cropped part stays in memory.
    Bitmap atlas = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/windows.dds");
    if (atlas == null) return null;
    try {
      return Bitmap.createBitmap(atlas, left, top, right - left, bottom - top);
    } finally {
      atlas.recycle();
    }
  }

  /**
   * Cuts a sub-image out of its atlas, looking first in the sub file's own directory and then in
   * pc/ui/taskbar/; returns null when either file is missing.
   */
  private Bitmap crop(String logicalPath) {
    PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(), logicalPath);
    if (sub == null) return null;
    // For pc/ui/inventory/slot_base.sub this yields pc/ui/inventory/.
    String directory = logicalPath.substring(0, logicalPath.lastIndexOf('/') + 1);
    Bitmap atlas = PcUiTextures.loadAtlas(getContext().getAssets(), directory, sub.atlasName);
    if (atlas == null) atlas = PcUiTextures.loadAtlas(getContext().getAssets(), "pc/ui/taskbar/", sub.atlasName);
    if (atlas == null) return null;
    Bitmap part;
    try {
      part = Bitmap.createBitmap(atlas, sub.source.left, sub.source.top,
          sub.source.width(), sub.source.height());
    } catch (Throwable e) {
      atlas.recycle();
      throw e;
    }
    // createBitmap may hand back the atlas itself when the region covers it whole.
    if (part != atlas) atlas.recycle();
    return part;
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTypeface(font);
    PcTextSizes.set(view, 0, size, 0);
    view.setTextColor(0xffeee6d5);
    view.setGravity(Gravity.CENTER_VERTICAL);
    view.setIncludeFontPadding(false);
    return view;
  }

  private Button button(String value, Runnable run) {
    Button view = new Button(getContext());
    view.setText(value);
    view.setTypeface(font);
    view.setAllCaps(false);
    PcTextSizes.set(view, 0, 10.0F, 0);
    view.setTextColor(0xffeee6d5);
    view.setPadding(0, 0, 0, 0);
    view.setMinWidth(0);
    view.setMinimumWidth(0);
    view.setMinHeight(0);
    view.setMinimumHeight(0);
    PcButtonSkin skin = PcButtonSkin.load(getContext().getAssets(), "pc/ui/intro-controls/", "middle_button_01.sub", "middle_button_02.sub", "middle_button_03.sub");
    if (skin != null) skin.apply(getResources(), view);
    view.setOnClickListener(v -> run.run());
    return view;
  }

  /**
   * Positions the child by margins in unscaled window pixels; the parent's scale applies
   * afterwards.
   */
  private void place(FrameLayout parent, android.view.View child, int width, int height, int x, int y) {
    LayoutParams params = new LayoutParams(width, height);
    params.leftMargin = x;
    params.topMargin = y;
    parent.addView(child, params);
  }

  /**
   * Null-safe check that guards every action.
   */
  boolean active() { return state != null && state.open(); }

  /**
   * Asks native code to open a trade only when the snapshot parses and shows none open; the target
   * goes in the fifth argument with action 0.
   */
  void start(int target) {
    PcExchangeState initial = PcExchangeState.parse(nativeSnapshot());
    if (initial != null && !initial.open())
      nativeAction(initial.words[0], 0, 0, 0, target, 0, 0, 0, 0, 0);
  }

  /**
   * Returns false without sending when no exchange is active, or, for any action but 6, when the
   * local side has accepted or an earlier action is still waiting on this same revision.
   */
  private boolean send(int action, int moneyAmount, int sourceWindow, int sourceCell, int destinationCell,
      int inventoryRevision, int vnum) {
    if (!active() || action != 6 && (state.accepted(1) || pendingRevision == state.words[2])) return false;
    boolean sent = nativeAction(state.words[0], state.words[1], state.words[2], action,
        moneyAmount, sourceWindow, sourceCell, destinationCell, inventoryRevision, vnum);
    // Action 6 (cancel) never sets pendingRevision, so it can be repeated and is not blocked by
    // acceptance.
    if (sent && action != 6) {
      // Records the revision being waited on; apply clears it when a new revision arrives, which
      // lets the next action through.
      int waitingFor = pendingRevision = state.words[2];
      // Re-enable accepting if no newer revision arrived in time.
      postDelayed(() -> {
        // Resets only if nothing newer was sent or received in the meantime; a later send replaces
        // pendingRevision and its own timer takes over.
        if (pendingRevision == waitingFor) {
          pendingRevision = -1;
          accept.setEnabled(active() && !state.accepted(1));
        }
      }, 1500);
    }
    return sent;
  }

  /**
   * Adds an item to the first free local cell that fits its height; each refusal shows a notice
   * instead of failing silently.
   */
  void offer(PcItemDetail item) {
    if (!active() || state.accepted(1) || item == null) return;
    // Refuses items whose words[1] is 2, whose words[7] is nonzero, or whose words[6] has bit 13
    // set.
    if (item.words[1] == 2 || item.words[7] != 0 || (item.words[6] & (1 << 13)) != 0) {
      host.notice(translate("EXCHANGE_CANNOT_GIVE"));
      return;
    }
    int cell = state.freeCell(host.height(item.words[3]), host::height);
    if (cell < 0) { host.notice(translate("SHOP_INVENTORY_FULL")); return; }
    // Sends action 1 with item words[1] and words[2], then the chosen cell, then words[0] and
    // words[3] in the last two slots.
    if (!send(1, 0, item.words[1],
        item.words[2], cell, item.words[0], item.words[3]))
      host.notice(translate("EXCHANGE_CANNOT_GIVE"));
  }

  /**
   * Stricter than offer's check: words[1] must be 1 or 5, plus the same words[7] and bit-13 rules;
   * used for drag-and-drop.
   */
  static boolean transferable(PcItemDetail item) {
    return item != null && (item.words[1] == 1 || item.words[1] == 5) && item.words[7] == 0 && (item.words[6] & (1 << 13)) == 0;
  }

  /**
   * Maps a screen point into the local grid's 4-by-3 cells of 32 pixels, undoing the window scale.
   * For example, an unscaled point at x 70, y 40 gives row 1, column 2, cell 6. Anything outside
   * 128 by 96 gives -1.
   */
  private int destination(float rawX, float rawY) {
    int[] origin = new int[2];
    grids[1].getLocationOnScreen(origin);
    float x = (rawX - origin[0]) / scale;
    float y = (rawY - origin[1]) / scale;
    if (x < 0 || y < 0 || x >= 128 || y >= 96) return -1;
    return (int) (y / 32) * 4 + (int) (x / 32);
  }

  /**
   * Called while an inventory item is dragged; recomputes the highlight and redraws only the local
   * grid.
   */
  void hoverInventory(PcItemDetail item, float rawX, float rawY) {
    hoverCell = active() ? destination(rawX, rawY) : -1;
    hoverHeight = item == null ? 1 : host.height(item.words[3]);
    hoverAllowed = active() && !state.accepted(1) && transferable(item)
        && state.fits(hoverCell, hoverHeight, host::height);
    grids[1].invalidate();
  }

  void clearDragHover() {
    hoverCell = -1;
    grids[1].invalidate();
  }

  /**
   * Returns true whenever the drop lands on the window or amount panel, even if it is refused, so
   * the caller treats the drop as consumed; false lets it fall through.
   */
  boolean dropInventory(PcItemDetail item, float rawX, float rawY) {
    if (!active() || !hitScreen(rawX, rawY)) return false;
    int toCell = destination(rawX, rawY);
    // Clears the highlight before the outcome is known, so it never lingers after release.
    clearDragHover();
    if (transferable(item) && !state.accepted(1)
        && state.fits(toCell, host.height(item == null ? 0 : item.words[3]), host::height)) {
      if (!send(1, 0, item.words[1],
          item.words[2], toCell, item.words[0], item.words[3]))
        host.notice(translate("EXCHANGE_CANNOT_GIVE"));
    } else {
      host.notice(translate("EXCHANGE_CANNOT_GIVE"));
    }
    return true;
  }

  /**
   * Closes any amount entry and tooltip first, then sends action 6; the window itself hides only
   * when a later snapshot reports the exchange closed.
   */
  void cancel() {
    if (active()) {
      closeAmount();
      host.hideTooltip();
      send(6, 0, 0, 0, 0, 0, 0);
    }
  }

  /**
   * A back press closes the amount panel first, then the trade; returns false only when neither is
   * open.
   */
  boolean back() {
    if (amountPanel != null) { closeAmount(); return true; }
    if (active()) {
      cancel();
      return true;
    }
    return false;
  }

  /**
   * Snapshots that fail to parse are ignored, keeping the previous state; the opponent name is
   * fetched only while the exchange is open.
   */
  void update() {
    PcExchangeState snapshot = PcExchangeState.parse(nativeSnapshot());
    if (snapshot == null) return;
    apply(snapshot, snapshot.open() ? nativeName() : "");
    host.restrictions(nativeInventoryBlocked());
  }

  void apply(PcExchangeState snapshot, String opponent) {
    // A change in either word 0 or word 1 means a different exchange, so per-session tracking is
    // reset.
    boolean newSession = shownEpoch != snapshot.words[0] || shownSession != snapshot.words[1];
    state = snapshot;
    if (newSession) {
      shownEpoch = state.words[0];
      shownSession = state.words[1];
      shownRevision = -1;
      pendingRevision = -1;
      errorRevision = -1;
      closeAmount();
      host.hideTooltip();
      positioned = false;
    }
    // Word 5 changes whenever native code records an error; the notice shows once per change, and
    // only when word 6 is 8 or more.
    if (errorRevision != state.words[5]) {
      errorRevision = state.words[5];
      if (state.words[6] >= 8) host.notice(translate("EXCHANGE_CANT_EDIT_MONEY"));
    }
    // Closing hides the window and, if it was showing, also closes any amount panel and tooltip.
    if (!active()) {
      if (getVisibility() == VISIBLE) {
        closeAmount();
        host.hideTooltip();
      }
      setVisibility(GONE);
      return;
    }
    setVisibility(VISIBLE);
    layoutWindow();
    // Labels, amounts, lights and grids refresh only when the revision word changes.
    if (shownRevision != state.words[2]) {
      shownRevision = state.words[2];
      pendingRevision = -1;
      // Once the local side has accepted, the button stays disabled and shows as selected.
      accept.setEnabled(!state.accepted(1));
      accept.setSelected(state.accepted(1));
      accept.setText(translate("EXCHANGE_ACCEPT"));
      String exchangeTitle = translate("EXCHANGE_TITLE");
      // With the template %s (%d) and word 4 equal to 30, the result is the opponent's name
      // followed by (30).
      if (exchangeTitle.contains("%")) {
        // Format placeholders: opponent name, then level.
        exchangeTitle = exchangeTitle.replace("%s", opponent).replace("%d", Integer.toString(state.words[4]));
      } else {
        exchangeTitle = opponent + " (" + state.words[4] + ") — " + exchangeTitle;
      }
      // Any result without a parenthesis falls back to name, level and the exchange button text.
      if (!exchangeTitle.contains("(")) {
        exchangeTitle = opponent + " (" + state.words[4] + ") — "
            + translate("TARGET_BUTTON_EXCHANGE");
      }
      title.setText(exchangeTitle);
      for (int side = 0; side < 2; side++) {
        // Amounts are read as unsigned: side 0 uses words 9 and 10, side 1 words 12 and 13.
        money[side][0].setText(PcMoneyFormat.format(Integer.toUnsignedLong(
            state.words[side == 0 ? 9 : 12])));
        money[side][1].setText(PcMoneyFormat.format(Integer.toUnsignedLong(
            state.words[side == 0 ? 10 : 13])));
        lights[side].setImageBitmap(state.accepted(side) ? acceptOn : acceptOff);
        grids[side].invalidate();
      }
      host.hideTooltip();
    }
  }

  /**
   * Skipped until the view has a width. The scale is the smaller of the HUD scale and the largest
   * scale that fits 290 by 189; for example, a 580 by 756 view fits at most 2.0.
   */
  private void layoutWindow() {
    int screenWidth = getWidth();
    if (screenWidth == 0) return;
    float target = Math.min(
        MobileHudLayout.scale(screenWidth, getHeight()),
        Math.min(screenWidth / (float) WIDTH, getHeight() / (float) HEIGHT));
    scale = target;
    window.setPivotX(0);
    window.setPivotY(0);
    window.setScaleX(target);
    window.setScaleY(target);
    // Centres once per session; the clamps below then keep a dragged window inside the view after
    // any resize.
    if (!positioned) {
      window.setX(Math.max(0f, (screenWidth - WIDTH * scale) / 2f));
      window.setY(Math.max(0f, (getHeight() - HEIGHT * scale) / 2f));
      positioned = true;
    }
    window.setX(Math.max(0f, Math.min(window.getX(), getWidth() - WIDTH * scale)));
    window.setY(Math.max(0f, Math.min(window.getY(), getHeight() - HEIGHT * scale)));
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldw, int oldh) {
    super.onSizeChanged(width, height, oldw, oldh);
    // Rescales and reclamps whenever the view size changes.
    layoutWindow();
  }

  /**
   * Opens a centred numeric entry for action kind 3 (yang) or 4 (won). It is refused while an
   * entry is already open, after local acceptance, or once the local amount of that kind is
   * nonzero.
   */
  private void editMoney(int kind) {
    if (!active() || state.accepted(1) || amountPanel != null) return;
    int own = state.words[kind == 3 ? 12 : 13];
    if (own != 0) {
      host.notice(translate("EXCHANGE_CANT_EDIT_MONEY"));
      return;
    }
    // Captured so a confirm that arrives after the exchange changed is dropped.
    int expectedEpoch = state.words[0], expectedSession = state.words[1];
    // Upper limit comes from word 7 for yang or word 8 for won.
    int maximum = state.words[kind == 3 ? 7 : 8];
    amountPanel = new FrameLayout(getContext());
    if (board != null) amountPanel.setBackground(board.create(getResources(), 180, 90));
    TextView label = text(translate("EXCHANGE_MONEY") + " — " + (kind == 3 ? "Yang" : "Won"), 10);
    label.setGravity(Gravity.CENTER);
    place(amountPanel, label, 170, 20, 5, 8);
    amount = new PcIntroEditText(getContext());
    amount.setSingleLine(true);
    amount.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    amount.setTextColor(0xffffffff);
    amount.setTypeface(font);
    PcTextSizes.set(amount, 0, 11.0F, 0);
    amount.setPadding(3, 0, 3, 0);
    amount.setBackgroundColor(0xff111111);
    amount.setText("0");
    place(amountPanel, amount, 152, 19, 14, 32);
    Runnable confirm = () -> {
      int value;
      try {
        // Empty, non-numeric or out-of-int input leaves the panel open with no message.
        value = Integer.parseInt(amount.getText().toString());
      } catch (NumberFormatException ex) {
        return;
      }
      // Values outside 0 to maximum are also ignored with the panel left open; for example, with
      // maximum 500, typing 600 does nothing.
      if (value < 0 || value > maximum) return;
      closeAmount();
      if (!active() || state.words[0] != expectedEpoch || state.words[1] != expectedSession)
        return;
      // Sends the kind as the action and the amount as the second argument; send may still refuse
      // it.
      send(kind, value, 0, 0, 0, 0, 0);
    };
    place(amountPanel, button(translate("OK"), confirm), 61, 21, 19, 60);
    place(amountPanel, button(translate("CANCEL"), this::closeAmount), 61, 21, 100, 60);
    LayoutParams params = new LayoutParams(180, 90, Gravity.CENTER);
    addView(amountPanel, params);
    // Matches the window scale; the panel is centred in this view rather than in the window.
    amountPanel.setScaleX(scale);
    amountPanel.setScaleY(scale);
    amount.selectAll();
    amount.requestFocus();
    // Any editor action, including Enter, confirms.
    amount.setOnEditorActionListener((view, actionId, event) -> {
      confirm.run();
      return true;
    });
    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager != null) manager.showSoftInput(amount, InputMethodManager.SHOW_IMPLICIT);
  }

  /**
   * Hides the keyboard before removing the panel, while amount still has a window token.
   */
  private void closeAmount() {
    if (amountPanel == null) return;
    InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (manager != null && amount != null) manager.hideSoftInputFromWindow(amount.getWindowToken(), 0);
    removeView(amountPanel);
    amountPanel = null;
    amount = null;
  }

  /**
   * Only the visible window or amount panel counts; dispatchTouchEvent uses this to let other
   * touches pass through.
   */
  boolean hitScreen(float rawX, float rawY) {
    return getVisibility() == VISIBLE && (hit(window, rawX, rawY) || hit(amountPanel, rawX, rawY));
  }

  /**
   * getLocationOnScreen already includes the view's scaling, so the size is scaled to match.
   */
  private boolean hit(android.view.View child, float rawX, float rawY) {
    if (child == null) return false;
    int[] original = new int[2];
    child.getLocationOnScreen(original);
    return rawX >= original[0] && rawX < original[0] + child.getWidth() * child.getScaleX()
        && rawY >= original[1] && rawY < original[1] + child.getHeight() * child.getScaleY();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Touches outside the window and amount panel pass through to views below.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !hitScreen(event.getRawX(), event.getRawY()))
      return false;
    return super.dispatchTouchEvent(event);
  }

  /**
   * Recycles the icon cache and every loaded bitmap; drawing them afterwards would fail, so the
   * view must not draw again.
   */
  void release() {
    icons.release();
    for (Bitmap part : new Bitmap[]{slot, moneySlot, yangIcon, wonIcon, acceptOff, acceptOn, middle, titleArt[0], titleArt[1], titleArt[2]}) {
      if (part != null && !part.isRecycled()) part.recycle();
    }
  }

  /**
   * Draws one side's 4-by-3 offer grid in unscaled pixels and turns taps and long presses into
   * item inspection.
   */
  private final class OfferGrid extends View {
    private final int side;
    private int touchCell = -1;
    private boolean inspecting;
    /**
     * Posted 350 ms after touch-down; if it fires, the touch counts as a long press.
     */
    private final Runnable hold = this::inspectHeld;

    OfferGrid(Context context, int side) {
      super(context);
      this.side = side;
    }

    /**
     * Shows the held item's tooltip near the grid's upper middle, at unscaled point 64, 40, and
     * marks the gesture so release does not inspect again.
     */
    private void inspectHeld() {
      if (state != null && touchCell >= 0) {
        PcItemDetail item = state.item(side, touchCell);
        if (item != null) {
          inspecting = true;
          int[] origin = new int[2];
          getLocationOnScreen(origin);
          host.inspect(item, origin[0] + 64 * scale, origin[1] + 40 * scale);
        }
      }
    }

    @Override
    protected void onDraw(Canvas canvas) {
      for (int index = 0; index < 12; index++) {
        if (slot != null) canvas.drawBitmap(slot, (index % 4) * 32, (index / 4) * 32, paint);
      }
      if (state != null) {
        // Drop preview: white when allowed, red when not, spanning the item's height but cut off
        // at the grid's bottom. For example, cell 9 with height 2 runs from y 64 to 96 instead of
        // 128.
        if (side == 1 && hoverCell >= 0) {
          paint.setColor(hoverAllowed ? 0x88ffffff : 0x99ff2424);
          canvas.drawRect((hoverCell % 4) * 32, (hoverCell / 4) * 32,
              (hoverCell % 4) * 32 + 32, Math.min(96, hoverCell / 4 * 32 + hoverHeight * 32), paint);
          paint.setColor(0xffffffff);
        }
        for (int index = 0; index < 12; index++) {
          PcItemDetail item = state.item(side, index);
          if (item == null) continue;
          Bitmap icon = icons.find(item.words[3]);
          if (icon != null) canvas.drawBitmap(icon, (index % 4) * 32, (index / 4) * 32, paint);
          // Stack counts appear only above one, right-aligned in the cell's bottom-right corner.
          if (item.words[4] > 1) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(0xffffffff);
            PcTextSizes.paint(paint, 10.0F, 0);
            canvas.drawText(Integer.toString(item.words[4]), (index % 4) * 32 + 31, (index / 4) * 32 + 31, paint);
          }
        }
      }
    }

    /**
     * Returns the cell under a local point, or -1 outside the grid.
     */
    private int cell(float x, float y) {
      if (x < 0 || x >= 128 || y < 0 || y >= 96) return -1;
      int index = (int) y / 32 * 4 + (int) x / 32;
      // Map a touch on the lower part of a tall item back to its top cell.
      if (state != null) for (int cell = 0; cell < 12; cell++)
        if (state.vnum(side, cell) != 0 && cell % 4 == index % 4 && index >= cell && (index - cell) / 4 < host.height(state.vnum(side, cell))) return cell;
      return index;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        touchCell = cell(event.getX(), event.getY());
        inspecting = false;
        postDelayed(hold, 350);
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        // Sliding onto another cell cancels both the long press and the tap.
        if (cell(event.getX(), event.getY()) != touchCell) {
          removeCallbacks(hold);
          touchCell = -1;
        }
        return true;
      }
      removeCallbacks(hold);
      // A short tap on an item inspects it at the finger; a tap on an empty local cell opens the
      // inventory.
      if (event.getActionMasked() == MotionEvent.ACTION_UP && touchCell >= 0 && !inspecting) {
        PcItemDetail item = state == null ? null : state.item(side, touchCell);
        if (item != null) {
          host.inspect(item, event.getRawX(), event.getRawY());
        } else if (side == 1) {
          host.inventory();
        }
        performClick();
      }
      // Hides the tooltip on cancel, or on release after a long press, so a held inspection lasts
      // only while pressed.
      if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || inspecting)
        host.hideTooltip();
      touchCell = -1;
      return true;
    }

    @Override
    public boolean performClick() {
      super.performClick();
      return true;
    }
  }

  /**
   * Returns the raw words that PcExchangeState.parse reads.
   */
  private static native int[] nativeSnapshot();

  /**
   * Takes the epoch, session and revision that guard an action, then the action code and six
   * arguments; callers treat the result as whether the action went out.
   */
  private static native boolean nativeAction(int epoch, int session, int revision,
      int action, int targetType, int targetIndex, int item, int word7, int word8, int word9);

  private static native String nativeName();

  /**
   * update() hands the result to Host.restrictions after every snapshot.
   */
  private static native int[] nativeInventoryBlocked();
}
