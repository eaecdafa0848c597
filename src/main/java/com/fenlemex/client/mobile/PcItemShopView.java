/*
 * Runs an in-game item shop as one panel built in code on a FrameLayout, fed entirely by a native
 * layer. update() polls nativeContext() at most every 250 ms. It compares the epoch and revision
 * counters with its own copies, pulls any changed catalog, buy-result or history packets through
 * nativePacket(), parses them into PcItemShopState, and rebuilds or refreshes the views. User
 * actions go out through nativeAction(): read the catalog, read history, or buy. Purchases and
 * payment links first pass through Host.confirm, and confirmSerial makes any confirmation stale
 * once the view changes, closes or reloads. Opening is asynchronous: open() only sends the catalog
 * request, and the panel becomes visible when that catalog's revision arrives, or closes with a
 * timeout notice after 15 seconds.
 */
package com.fenlemex.client.mobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PcItemShopView extends FrameLayout {
   private final Typeface font;
   private final PcItemProto proto;
   private final Host host;
   /**
    * Theme-indexed bitmaps, button skins and localized texts; every label, image and skin in the
    * panel is looked up here with the current theme as the index.
    */
   final PcItemShopArt art;
   private final PcItemIcons icons;
   private FrameLayout panel;
   private FrameLayout categoryRows;
   private FrameLayout itemRows;
   private ScrollView categoryScroll;
   private ScrollView itemScroll;
   private EditText searchEdit;
   private EditText couponEdit;
   private TextView balanceLabel;
   private TextView status;
   /**
    * Current search text; kept across rebuilds so the search box can be refilled after all views
    * are recreated.
    */
   private String search = "";
   /**
    * Active page: "home", "hot", "offer", "category", "content", "payment" or "history";
    * renderItems chooses its layout and product filter from this string.
    */
   private String view = "home";
   /**
    * Selected top-level category id, or -1 when none; used only while view is "category".
    */
   private int category = -1;
   /**
    * Selected subcategory id; -1 means every subcategory of the selected category is shown.
    */
   private int subcategory = -1;
   /**
    * Grid columns, kept between 1 and 4 from native context slot 11; card width and compact layout
    * are derived from it.
    */
   private int columns = 4;
   private PcItemShopState.Content selectedContent;
   /**
    * Native session epoch; -1 until the first context is read, so the first poll always takes the
    * reset branch in updateNow.
    */
   private int epoch = -1;
   private int theme;
   /**
    * Revision counters start at -1 so the first context with any revision fetches that packet.
    */
   private int catalogRevision = -1;
   private int historyRevision = -1;
   private int buyRevision = -1;
   private int sendRevision = -1;
   private int localeRevision = -1;
   private PcItemShopState catalog;
   private PcItemShopState history;
   /**
    * Last server clock value in seconds, with clockAt holding the uptime in milliseconds when it
    * changed; now() extrapolates from the pair.
    */
   private long clock;
   private long clockAt;
   /**
    * Coin balance; -1 means unknown, which shows an ellipsis and makes allowed() refuse every
    * purchase.
    */
   private long balance = -1L;
   /**
    * Id of the purchase request still in flight, 0 when none; set locally right after sending and
    * then overwritten from native context slot 7 on each poll.
    */
   private long pending;
   /**
    * Id of the last purchase sent; buy results are matched against it so only the user's own
    * request raises a notice.
    */
   private long lastRequest;
   /**
    * Uptime of the last catalog read and the last history read, used by request() to space
    * same-kind requests at least 600 ms apart.
    */
   private long lastReadRequest;
   private long lastHistoryRequest;
   private long pendingSince;
   /**
    * Bumped whenever a pending confirmation must stop applying (close, page switch, catalog
    * reload, epoch change); confirm callbacks compare against their captured copy.
    */
   private long confirmSerial;
   /**
    * Uptime of the last coupon submission; a new submit inside 3 seconds is ignored.
    */
   private long couponSubmitAt;
   /**
    * Earliest uptime at which update() polls native context again.
    */
   private long pollAt;
   private boolean game;
   /**
    * True from a successful read or history request until a matching packet arrives; blocks
    * purchases and selects the loading status text.
    */
   private boolean loading;
   private boolean opening;
   private long openingDeadline;
   /**
    * Set when a rebuild was due while the coupon field was being edited; the next poll rebuilds
    * even if nothing else changed.
    */
   private boolean deferredRebuild;
   /**
    * Panel origin and raw pointer position captured on drag start; move events add the pointer
    * delta to the origin.
    */
   private float dragX;
   private float dragY;
   private float dragRawX;
   private float dragRawY;
   private boolean dragging;
   /**
    * Current panel scale from position(); also used by hitScreen to size the touch area.
    */
   private float scale = 1.0F;
   /**
    * Dragged panel position in parent pixels; a negative value means the panel is centered on that
    * axis.
    */
   private float savedX = -1.0F;
   private float savedY = -1.0F;
   /**
    * Chosen quantity per product id; entries survive re-renders and are clamped to the product
    * maximum when each card is built.
    */
   private final Map<Integer, Integer> quantities = new HashMap<>();
   /**
    * Buy buttons of the rendered cards, each tagged with its Product, so refreshButtons can change
    * enabled states without a re-render.
    */
   private final List<Button> buyButtons = new ArrayList<>();
   /**
    * Parallel lists: the timer label at an index shows the remaining time of the product at the
    * same index; both are cleared together in renderItems.
    */
   private final List<TextView> timers = new ArrayList<>();
   private final List<PcItemShopState.Product> timedProducts = new ArrayList<>();
   /**
    * Debounced search render; posted 150 ms after each keystroke and removed on close so no render
    * runs on a hidden panel.
    */
   private final Runnable searchApply = () -> {
      if (this.isOpen()) {
         this.renderItems();
      }
   };

   PcItemShopView(Context context, Typeface font, PcItemProto proto, Host host) throws IOException {
      super(context);
      this.font = font;
      this.proto = proto;
      this.host = host;
      this.art = new PcItemShopArt(context.getAssets());
      this.icons = new PcItemIcons(context.getAssets());
      // Both themes (0 and 1) need the background and buy skin; if any is missing the view is
      // never built and the caller gets an IOException.
      if (this.art.image(0, "bg.tga") == null
         || this.art.image(1, "bg.tga") == null
         || this.art.skin(0, "buy") == null
         || this.art.skin(1, "buy") == null) {
         throw new IOException("Incomplete original PC ItemShop artwork");
      } else {
         this.setClipChildren(false);
         // Starts gone; it only becomes visible once a catalog arrives after
         // open().
         this.setVisibility(View.GONE);
      }
   }

   boolean isOpen() {
      // Visible and built; panel is null until the first rebuild, so a view made visible
      // without content does not count as open.
      return this.getVisibility() == View.VISIBLE && this.panel != null;
   }

   float uiScale() {
      return this.scale;
   }

   void toggle() {
      // Pressing again while the catalog request is still outstanding cancels the opening instead
      // of sending a second request.
      if (!this.isOpen() && !this.opening) {
         this.open();
      } else {
         this.close();
      }
   }

   void open() {
      // Polls first so the game flag and epoch are current before deciding whether a shop request
      // can be made.
      this.updateNow();
      if (!this.game) {
         this.host.notice(this.translate("ITEMSHOP_NOTICE_LOGIN_REQUIRED"));
      } else {
         this.opening = true;
         // updateNow closes with a timeout notice if no catalog revision arrives within 15000 ms
         // of uptime.
         this.openingDeadline = SystemClock.uptimeMillis() + 15000L;
         // Kind 0 requests the catalog; the panel is shown later by updateNow when the catalog
         // packet arrives.
         this.request(0);
      }
   }

   boolean isOpening() {
      return this.opening;
   }

   void close() {
      this.opening = false;
      // Invalidates any confirmation dialog still on screen, so confirming it after closing does
      // nothing.
      this.confirmSerial++;
      // Only hides the panel; the built views stay in place until the next rebuild or release.
      this.setVisibility(View.GONE);
      this.host.hideTooltip();
      this.removeCallbacks(this.searchApply);
   }

   private long now() {
      // With a known server clock, adds whole elapsed seconds since it was observed: clock 1000
      // seen at uptime 50000 ms gives 1003 at uptime 53500 ms. Before any server clock it uses
      // device wall time in seconds.
      return this.clock > 0L ? this.clock + (SystemClock.uptimeMillis() - this.clockAt) / 1000L : System.currentTimeMillis() / 1000L;
   }

   private static String clean(String text) {
      // Strips inline markup: a "|c" colour code with 8 hex digits, the "|r" reset, and any
      // "|E...|e" span. For example "|cffff0000Red|r" becomes "Red".
      return text.replaceAll("\\|c[0-9a-fA-F]{8}|\\|r|\\|E[^|]*\\|e", "");
   }

   private String translate(String key) {
      return clean(this.art.text(key));
   }

   private String translateFormat(String key, String... args) {
      // Fills the placeholders of the translated pattern with args through
      // PcQuestLocale.substitute.
      return PcQuestLocale.substitute(this.translate(key), args);
   }

   private String categoryName(String name) {
      String normalized = name.trim().toLowerCase(new Locale("tr"));
      switch(normalized) {
         case "g\u00fc\u00e7lendirme":
            return this.translate("CATEGORY_8_SUB_0_NAME");
         case "s\u00fcre ve geli\u015fim":
            return this.translate("ITEMSHOP_CATEGORY_DURATION_PROGRESS");
         case "geli\u015ftirme":
            return this.translate("CATEGORY_8_SUB_1_NAME");
         case "evlilik":
            return this.translate("CATEGORY_6_SUB_2_NAME");
         case "kost\u00fcm etkinli\u011fi":
            return this.translate("CATEGORY_0_SUB_0_NAME");
         case "yelpaze":
            return this.translate("CATEGORY_1_SUB_4_NAME");
         case "\u00fcretim":
            return this.translate("CATEGORY_8_NAME");
         case "han\u00e7er":
            return this.translate("CATEGORY_1_SUB_2_NAME");
         case "iki el":
            return this.translate("CATEGORY_1_SUB_1_NAME");
         case "kalkan":
            return this.translate("CATEGORY_3_SUB_1_NAME");
         case "yard\u0131mc\u0131 nesneler":
            return this.translate("ITEMSHOP_CATEGORY_AUXILIARY");
         case "kost\u00fcm":
            return this.translate("CATEGORY_4_NAME");
         case "y\u00fckseltme malzemeleri":
            return this.translate("ITEMSHOP_CATEGORY_UPGRADE");
         case "zindan":
            return this.translate("CATEGORY_6_SUB_1_NAME");
         case "t\u0131ls\u0131m":
            return this.translate("CATEGORY_3_SUB_7_NAME");
         case "kost\u00fcm ve g\u00f6r\u00fcn\u00fcm":
            return this.translate("ITEMSHOP_CATEGORY_COSTUME_APPEARANCE");
         case "bilezik":
            return this.translate("CATEGORY_3_SUB_3_NAME");
         case "pet":
            return this.translate("CATEGORY_5_SUB_0_NAME");
         case "sa\u00e7":
            return this.translate("CATEGORY_4_SUB_2_NAME");
         case "yay":
            return this.translate("CATEGORY_1_SUB_5_NAME");
         case "\u00e7an":
            return this.translate("CATEGORY_1_SUB_3_NAME");
         case "kask":
            return this.translate("CATEGORY_3_SUB_0_NAME");
         case "k\u00fcpe":
            return this.translate("CATEGORY_3_SUB_2_NAME");
         case "s\u00fcre":
            return this.translate("CATEGORY_7_SUB_0_NAME");
         case "z\u0131rh":
            return this.translate("CATEGORY_2_NAME");
         case "\u00f6zel":
            return this.translate("CATEGORY_0_SUB_2_NAME");
         case "binek":
            return this.translate("CATEGORY_5_SUB_1_NAME");
         case "di\u011fer":
            return this.translate("CATEGORY_6_SUB_0_NAME");
         case "kemer":
            return this.translate("CATEGORY_3_SUB_6_NAME");
         case "kolye":
            return this.translate("CATEGORY_3_SUB_4_NAME");
         case "ku\u015fak":
            return this.translate("CATEGORY_4_SUB_3_NAME");
         case "k\u0131l\u0131\u00e7":
            return this.translate("CATEGORY_1_SUB_0_NAME");
         case "silah":
            return this.translate("CATEGORY_1_NAME");
         case "simya":
            return this.translate("CATEGORY_7_NAME");
         case "ayakkab\u0131":
            return this.translate("CATEGORY_3_SUB_5_NAME");
         case "di\u011fer nesneler":
            return this.translate("CATEGORY_6_NAME");
         case "\u015faman":
            return this.translate("CATEGORY_2_SUB_3_NAME");
         case "ar\u0131nd\u0131rma":
            return this.translate("CATEGORY_7_SUB_1_NAME");
         case "pet ve binekler":
            return this.translate("ITEMSHOP_CATEGORY_PETS_MOUNTS");
         case "y\u00fckseltme":
            return this.translate("CATEGORY_9_NAME");
         case "aksesuar":
            return this.translate("CATEGORY_3_NAME");
         case "z\u0131rhlar":
            return this.translate("ITEMSHOP_CATEGORY_ARMORS");
         case "pet ve binek":
            return this.translate("CATEGORY_5_NAME");
         case "sava\u015f bileti":
            return this.translate("CATEGORY_0_SUB_1_NAME");
         case "\u00f6zel paketler":
            return this.translate("CATEGORY_10_NAME");
         case "sava\u015f\u00e7\u0131":
            return this.translate("CATEGORY_2_SUB_0_NAME");
         case "inciler":
            return this.translate("ITEMSHOP_CATEGORY_PEARLS");
         case "\u00f6zel nesneler":
            return this.translate("CATEGORY_0_NAME");
         // Names not listed come back unchanged, without trimming or lowercasing.
         default:
            return name;
      }
   }

   private String money(long amount) {
      return PcMoneyFormat.format(amount);
   }

   // Two-letter language code packed into the low bytes of an int.
   private int language() {
      String code = PcGameLocale.language();
      // For example "tr" packs as 't' (0x74) plus 'r' (0x72) shifted left 8, giving 0x7274 =
      // 29300; any code not exactly two characters long sends 0.
      return code.length() == 2 ? code.charAt(0) & 255 | (code.charAt(1) & 255) << 8 : 0;
   }

   private void request(int kind) {
      // Kind 0 reads the catalog and kind 2 reads purchase history, each with its own throttle
      // timestamp.
      long now = SystemClock.uptimeMillis();
      long previous = kind == 0 ? this.lastReadRequest : this.lastHistoryRequest;
      // Too soon after the last same-kind request: retry after 650 ms, which is past the 600 ms
      // window. The retry is dropped if the epoch changed, the game ended, or the shop is neither
      // open nor opening.
      if (now - previous < 600L) {
         final int requestEpoch = this.epoch;
         this.postDelayed(() -> {
            if (this.game && this.epoch == requestEpoch && (this.isOpen() || this.opening)) {
               this.request(kind);
            }
         }, 650L);
      } else if (nativeAction(this.epoch, kind, this.catalogRevision, 0, 0, 0L, this.language())) {
         if (kind == 0) {
            this.lastReadRequest = now;
         } else {
            this.lastHistoryRequest = now;
         }

         this.loading = true;
         this.setStatus(this.translate("ITEMSHOP_LOADING"));
      } else if (kind == 0 && this.opening) {
         this.close();
         this.host.notice(this.translate("ITEMSHOP_NOTICE_SEND_FAILED"));
      }
   }

   void update() {
      // Limits full polls to one per 250 ms however often update() is called.
      if (SystemClock.uptimeMillis() >= this.pollAt) {
         this.pollAt = SystemClock.uptimeMillis() + 250L;
         this.updateNow();
      }
   }

   // Native context: 0 epoch, 1 in game, 2 catalog revision, 3 history revision, 4 buy revision,
   // 5 balance, 6 server clock, 7 pending request, 8 send result, 9 send revision, 11 columns.
   private void updateNow() {
      long[] context = nativeContext();
      // A null or wrongly sized context is ignored, so every field keeps its last value until a
      // valid context arrives.
      if (context != null && context.length == 12) {
         boolean rebuildNeeded = false;
         // A new epoch means a new native session: everything tied to the old one is dropped, and
         // revisions go back to -1 so the next packets of the new session are fetched.
         if (this.epoch != (int)context[0]) {
            this.epoch = (int)context[0];
            ++this.confirmSerial;
            this.close();
            this.releaseData();
            this.sendRevision = -1;
            this.buyRevision = -1;
            this.historyRevision = -1;
            this.catalogRevision = -1;
            this.quantities.clear();
            this.subcategory = -1;
            this.category = -1;
            this.view = "home";
            this.selectedContent = null;
            this.search = "";
            this.clockAt = 0L;
            this.clock = 0L;
            this.pendingSince = 0L;
            this.lastRequest = 0L;
            this.pending = 0L;
            this.loading = false;
         }

         this.game = context[1] != 0L;
         // Leaving the game closes the shop; nothing else is read until the flag is set again.
         if (!this.game) {
            this.close();
         } else {
            this.balance = context[5];
            this.pending = context[7];
            long serverClock = context[6];
            // clockAt only moves when the server value changes, so now() keeps counting from the
            // last change even while the native value stays the same.
            if (serverClock > 0L && this.clock != serverClock) {
               this.clock = serverClock;
               this.clockAt = SystemClock.uptimeMillis();
            }

            if (this.opening && SystemClock.uptimeMillis() >= this.openingDeadline) {
               this.close();
               this.host.notice(this.translate("ITEMSHOP_STATUS_TIMEOUT"));
            }

            // Clamps the native column count into 1..4; for example 6 becomes 4 and 0 becomes 1.
            int columnCount = Math.max(1, Math.min(4, (int)context[11]));
            if (this.columns != columnCount) {
               this.columns = columnCount;
               rebuildNeeded = true;
            }

            if (this.catalogRevision != (int)context[2]) {
               byte[] packet = nativePacket(this.epoch, 0, (int)context[2]);
               // A null packet leaves catalogRevision unchanged, so the same revision is tried
               // again on the next poll.
               if (packet != null) {
                  PcItemShopState state = PcItemShopState.parse(packet);
                  this.catalogRevision = (int)context[2];
                  ++this.confirmSerial;
                  this.loading = false;
                  this.applyCatalog(state);
                  rebuildNeeded = true;
                  if (this.opening) {
                     this.opening = false;
                     // A failed or unparsable catalog ends the opening without showing the panel;
                     // applyCatalog has already posted the notice.
                     if (state == null || state.result != 0) {
                        rebuildNeeded = true;
                     } else {
                        // The first good catalog after open() makes the panel visible, puts it
                        // above siblings and builds it at once, so no second rebuild is queued.
                        this.setVisibility(View.VISIBLE);
                        this.bringToFront();
                        this.rebuild();
                        rebuildNeeded = false;
                     }
                  }
               }
            }

            if (this.historyRevision != (int)context[3]) {
               byte[] packet = nativePacket(this.epoch, 2, (int)context[3]);
               if (packet != null) {
                  PcItemShopState state = PcItemShopState.parse(packet);
                  this.historyRevision = (int)context[3];
                  this.loading = false;
                  // The previous history state is released before being replaced.
                  if (this.history != null) {
                     this.history.release();
                  }

                  this.history = state;
                  // A theme change coming from the history packet changes every skin, so the whole
                  // panel is rebuilt.
                  rebuildNeeded |= state != null && this.theme != state.theme;
                  if (state != null) {
                     this.theme = state.theme;
                  }

                  // History packets only need a visible rebuild while the history page is shown.
                  rebuildNeeded |= this.view.equals("history");
                  if (state == null || state.result != 0) {
                     this.host.notice(this.translate("ITEMSHOP_NOTICE_HISTORY_FAILED"));
                  }
               }
            }

            if (this.buyRevision != (int)context[4]) {
               // Walks the buy revisions not yet seen, but at most the last 16. From buyRevision 3
               // to context 30 it reads 15..30; on the first pass (-1) it starts at the current
               // revision minus 15, and never below 0.
               for(int revision = Math.max(this.buyRevision + 1, (int)context[4] - 15); revision <= (int)context[4]; ++revision) {
                  byte[] packet = nativePacket(this.epoch, 1, revision);
                  if (packet != null) {
                     PcItemShopState state = PcItemShopState.parse(packet);
                     if (state != null) {
                        this.theme = state.theme;
                        rebuildNeeded = true;
                        // Only the result of this client's own last request is announced; a
                        // success then reloads the catalog for fresh prices, stock and balance.
                        if (state.request == this.lastRequest && this.lastRequest != 0L) {
                           this.host.notice(this.result(state.result));
                           if (state.result == 0) {
                              this.request(0);
                           }
                        }

                        // Results 1 and 2 turn off the catalog's purchase flag, and allowed() then
                        // disables every buy button until a new catalog arrives.
                        if (state.result == 1 || state.result == 2) {
                           if (this.catalog != null) {
                              this.catalog.purchase = false;
                           }
                        }
                     }
                  }
               }

               // Set only after the loop, so a packet missing inside the window is not retried.
               this.buyRevision = (int)context[4];
            }

            if (this.sendRevision != (int)context[9]) {
               this.sendRevision = (int)context[9];
               // A send result of -1 in slot 8 marks a failed send; it is reported once per change
               // of send revision in slot 9.
               if (context[8] == -1L) {
                  if (this.opening) {
                     this.close();
                  }

                  this.host.notice(this.translate("ITEMSHOP_NOTICE_SEND_FAILED"));
                  rebuildNeeded = true;
               }
            }

            // A language change needs a full rebuild because every label text is translated when
            // it is created.
            if (this.localeRevision != PcGameLocale.revision()) {
               this.localeRevision = PcGameLocale.revision();
               rebuildNeeded = true;
            }

            // Counters and state above are kept current even while closed, but no views are
            // touched.
            if (!this.isOpen()) {
               return;
            }

            // Without a structural change, only the live parts are updated in place: balance,
            // button states and countdowns.
            if (!rebuildNeeded && !this.deferredRebuild) {
               if (this.balanceLabel != null) {
                  this.balanceLabel.setText(this.balance < 0L ? "\u2026" : this.money(this.balance));
               }

               this.refreshButtons();

               for(int index = 0; index < this.timers.size(); ++index) {
                  this.timers.get(index).setText(this.remaining(this.timedProducts.get(index)));
               }

               // A purchase waiting more than 20 seconds shows a timeout status, but pending stays
               // set until native context clears it.
               if (this.pending != 0L && this.pendingSince != 0L && SystemClock.uptimeMillis() - this.pendingSince > 20000L) {
                  this.setStatus(this.translate("ITEMSHOP_STATUS_TIMEOUT"));
               }
            } else {
               // Do not rebuild while the coupon field is being edited.
               if (this.couponEdit != null && PcKeyboardWindows.isEditing(this.couponEdit)) {
                  // The flag keeps the rebuild pending, so it runs on a later poll once editing
                  // has stopped even if nothing else changes.
                  this.deferredRebuild = true;
                  return;
               }

               this.deferredRebuild = false;
               this.rebuild();
            }
         }
      }
   }

   private void applyCatalog(PcItemShopState catalog) {
      // Remembers the open banner by key so the same banner stays selected after the catalog is
      // reloaded.
      long selectedKey = this.selectedContent == null ? 0L : this.selectedContent.key;
      if (this.catalog != null) {
         this.catalog.release();
      }

      this.catalog = catalog;
      this.selectedContent = null;
      if (catalog != null && selectedKey != 0L) {
         for(PcItemShopState.Content content : catalog.contents) {
            // Only banner entries (kind 1) can be restored; if the key is gone the content page
            // falls back to home below.
            if (content.key == selectedKey && content.kind == 1) {
               this.selectedContent = content;
            }
         }
      }

      if (this.view.equals("content") && this.selectedContent == null) {
         this.view = "home";
      }

      // A null catalog means the packet could not be parsed; a parsed catalog with a nonzero
      // result is reported with that result's text.
      if (catalog == null) {
         this.host.notice(this.translate("ITEMSHOP_NOTICE_CATALOG_INVALID"));
      } else {
         this.theme = catalog.theme;
         if (catalog.result != 0) {
            this.host.notice(this.result(catalog.result));
         }
      }
   }

   private String result(int code) {
      // Codes 0..11 have their own text; any other code, including negative ones, maps to the
      // unknown-result key.
      return this.translate(code >= 0 && code <= 11 ? "ITEMSHOP_RESULT_" + code : "ITEMSHOP_RESULT_UNKNOWN");
   }

   private static FrameLayout.LayoutParams layoutParamsAt(int width, int height, int left, int top) {
      // Sizes are clamped to at least 1 pixel, so the negative MATCH_PARENT and WRAP_CONTENT
      // constants cannot be passed through here.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, width), Math.max(1, height));
      params.leftMargin = left;
      params.topMargin = top;
      return params;
   }

   private void put(FrameLayout parent, View child, int width, int height, int left, int top) {
      parent.addView(child, layoutParamsAt(width, height, left, top));
   }

   private TextView label(String text, int size, int color) {
      TextView label = new TextView(this.getContext());
      label.setTypeface(this.font);
      // Font size goes through PcTextSizes so all labels share one sizing rule.
      PcTextSizes.set(label, TypedValue.COMPLEX_UNIT_PX, (float)size, 0);
      label.setTextColor(color);
      label.setPadding(0, 0, 0, 0);
      label.setIncludeFontPadding(false);
      // Markup is stripped before display.
      label.setGravity(Gravity.CENTER_VERTICAL);
      label.setText(clean(text));
      return label;
   }

   private ImageView image(FrameLayout parent, Bitmap bitmap, int left, int top, int width, int height) {
      // A missing bitmap adds nothing and returns null, so callers that attach listeners must
      // check the result.
      if (bitmap == null) {
         return null;
      } else {
         ImageView imageView = new ImageView(this.getContext());
         imageView.setImageBitmap(bitmap);
         imageView.setScaleType(ImageView.ScaleType.FIT_XY);
         this.put(parent, imageView, width, height, left, top);
         return imageView;
      }
   }

   private Button button(FrameLayout parent, String text, String skinName, int left, int top, int width, int height, Runnable action) {
      Button button = new Button(this.getContext());
      button.setTypeface(this.font);
      PcTextSizes.set(button, TypedValue.COMPLEX_UNIT_PX, 13.0F, 0);
      // Only the buy skin in theme 1 uses the dark text colour; every other button gets white
      // text.
      button.setTextColor(this.theme == 1 && skinName.equals("buy") ? 0xFF401705 : Color.WHITE);
      button.setText(clean(text));
      button.setAllCaps(false);
      button.setPadding(0, 0, 0, 0);
      button.setMinWidth(0);
      button.setMinimumWidth(0);
      button.setMinHeight(0);
      button.setMinimumHeight(0);
      // Platform animation, elevation and background are cleared so the skin's images are the only
      // visible decoration; without a skin the button is transparent.
      button.setStateListAnimator(null);
      button.setElevation(0.0F);
      button.setTranslationZ(0.0F);
      button.setBackgroundColor(Color.TRANSPARENT);
      PcButtonSkin skin = this.art.skin(this.theme, skinName);
      if (skin != null) {
         skin.apply(this.getResources(), button);
      }

      button.setOnClickListener((clicked) -> {
         action.run();
      });
      this.put(parent, button, width, height, left, top);
      return button;
   }

   private void inlineIcon(Button button, String imageName) {
      Bitmap bitmap = this.art.image(this.theme, imageName);
      if (bitmap != null) {
         // Two leading spaces: the first is replaced by the icon below, and the second leaves a
         // gap before the label.
         SpannableString text = new SpannableString("  " + button.getText());
         BitmapDrawable drawable = new BitmapDrawable(this.getResources(), bitmap);
         drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
         // The icon covers only the first character.
         text.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         button.setText(text);
      }
   }

   /**
    * Creates a scroll area and returns its inner row container, in which children are placed at
    * absolute offsets; the scroll view itself is kept in categoryScroll or itemScroll.
    */
   private FrameLayout scroll(FrameLayout parent, int left, int top, int width, int height, boolean categories) {
      ScrollView scrollView = new ScrollView(this.getContext());
      scrollView.setFillViewport(false);
      scrollView.setVerticalScrollBarEnabled(true);
      FrameLayout rows = new FrameLayout(this.getContext());
      scrollView.addView(rows, new FrameLayout.LayoutParams(width, height));
      this.put(parent, scrollView, width, height, left, top);
      if (categories) {
         this.categoryScroll = scrollView;
      } else {
         this.itemScroll = scrollView;
      }

      return rows;
   }

   private void rowsHeight(FrameLayout rows, int height) {
      ViewGroup.LayoutParams params = rows.getLayoutParams();
      // Never shorter than the 440 px viewport, so short lists still fill the scroll area.
      params.height = Math.max(440, height);
      rows.setLayoutParams(params);
   }

   private void rebuild() {
      // Builds only while visible; the whole child tree is thrown away and recreated at the fixed
      // 981 x 528 design size, which position() then scales.
      if (this.isOpen() || this.getVisibility() == View.VISIBLE) {
         this.host.hideTooltip();
         this.removeAllViews();
         this.panel = new FrameLayout(this.getContext());
         this.panel.setClickable(true);
         this.panel.setBackground(new BitmapDrawable(this.getResources(), this.art.image(this.theme, "bg.tga")));
         this.addView(this.panel, new FrameLayout.LayoutParams(981, 528));
         View dragBar = new View(this.getContext());
         // The top 60 px strip is the drag handle; buttons added later sit above it and receive
         // their own touches.
         this.put(this.panel, dragBar, 981, 60, 0, 0);
         dragBar.setOnTouchListener((touched, event) -> {
            switch(event.getActionMasked()) {
               // Down records the raw pointer position and the panel origin; move
               // offsets that origin by the pointer delta; up, cancel and everything else
               // end the drag.
               case MotionEvent.ACTION_DOWN:
                  this.dragging = true;
                  this.dragRawX = event.getRawX();
                  this.dragRawY = event.getRawY();
                  this.dragX = this.panel.getX();
                  this.dragY = this.panel.getY();
                  return true;
               case MotionEvent.ACTION_UP:
               default:
                  this.dragging = false;
                  return true;
               case MotionEvent.ACTION_MOVE:
                  if (this.dragging) {
                     // The new position is stored in savedX and savedY so it survives rebuilds;
                     // position() clamps it on screen.
                     this.savedX = this.dragX + event.getRawX() - this.dragRawX;
                     this.savedY = this.dragY + event.getRawY() - this.dragRawY;
                     this.position();
                     return true;
                  } else {
                     return true;
                  }
            }
         });
         this.button(this.panel, "", "close", 949, 5, 27, 24, this::close).setContentDescription(this.translate("UI_CLOSE"));
         this.button(this.panel, "", "button1", 15, 12, 98, 36, () -> {
            this.select("home");
         }).setContentDescription("Ana sayfa");
         this.image(this.panel, this.art.image(this.theme, "home_icon.tga"), 50, 17, 28, 26);
         this.inlineIcon(this.button(this.panel, this.translate("ITEMSHOP_HOTITEMS").trim(), "button2", 120, 12, 98, 36, () -> {
            this.select("hot");
         }), "hot_icon.tga");
         this.inlineIcon(this.button(this.panel, this.translate("ITEMSHOP_OFFERS").trim(), "button2", 225, 12, 98, 36, () -> {
            this.select("offer");
         }), "offer_icon.tga");
         this.button(this.panel, this.translate("ITEMSHOP_PURCHASES"), "button2", 330, 12, 98, 36, () -> {
            // The history page also requests a fresh history; the page shows a waiting status
            // until the packet comes.
            this.select("history");
            this.request(2);
         });
         this.image(this.panel, this.art.image(this.theme, "search_box_compact.tga"), 435, 13, 279, 36);
         this.searchEdit = new PcIntroEditText(this.getContext());
         this.searchEdit.setTypeface(this.font);
         PcTextSizes.set(this.searchEdit, TypedValue.COMPLEX_UNIT_PX, 14.0F, 0);
         this.searchEdit.setTextColor(Color.WHITE);
         this.searchEdit.setHintTextColor(0xFFAAAAAA);
         this.searchEdit.setHint(this.translate("ITEMSHOP_ITEMSEARCH_DEFAULT_TEXT"));
         this.searchEdit.setSingleLine(true);
         this.searchEdit.setPadding(0, 0, 0, 0);
         this.searchEdit.setBackgroundColor(Color.TRANSPARENT);
         this.searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
         // Restores the previous search before the listener is attached, so refilling the box does
         // not trigger another render.
         this.searchEdit.setText(this.search);
         this.put(this.panel, this.searchEdit, 247, 26, 451, 18);
         this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
               PcItemShopView.this.search = text.toString();
               PcItemShopView.this.removeCallbacks(PcItemShopView.this.searchApply);
               // Each keystroke restarts a 150 ms delay, so fast typing renders once after typing
               // pauses.
               PcItemShopView.this.postDelayed(PcItemShopView.this.searchApply, 150L);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
         });
         this.image(this.panel, this.art.image(this.theme, "coin.tga"), 721, 20, 22, 22);
         // Balance stays an ellipsis while it is unknown (negative).
         this.balanceLabel = this.label(this.balance < 0L ? "\u2026" : this.money(this.balance), 14, Color.WHITE);
         this.put(this.panel, this.balanceLabel, 93, 28, 750, 15);
         this.button(this.panel, "", "button_ep", 844, 12, 98, 36, () -> {
            this.select("payment");
         }).setContentDescription(this.translate("ITEMSHOP_BUY_COIN"));
         this.image(this.panel, this.art.image(this.theme, "coin.tga"), 852, 20, 22, 22);
         TextView buyCoinLabel = this.label(this.translate("ITEMSHOP_BUY_COIN"), 16, this.theme == 1 ? 0xFFFFEFAD : Color.WHITE);
         buyCoinLabel.setGravity(Gravity.CENTER);
         buyCoinLabel.setMaxLines(1);
         // Shrinks the label text from 16 down to 9 in steps of 1 so the translation fits on one
         // line.
         buyCoinLabel.setAutoSizeTextTypeUniformWithConfiguration(9, 16, 1, TypedValue.COMPLEX_UNIT_PX);
         this.put(this.panel, buyCoinLabel, 62, 34, 875, 13);
         this.categoryRows = this.scroll(this.panel, 10, 76, 173, 440, true);
         this.itemRows = this.scroll(this.panel, 200, 76, 764, 440, false);
         this.status = this.label("", 12, this.theme == 1 ? 0xFF7B2115 : 0xFFFFCE75);
         this.put(this.panel, this.status, 715, 20, 205, 506);
         // Categories must render before items because renderItems reads the category scroll view
         // created here.
         this.renderCategories();
         this.renderItems();
         this.position();
      }
   }

   private void select(String view) {
      // Switching pages invalidates any open confirmation and clears the search and selected
      // banner.
      ++this.confirmSerial;
      this.view = view;
      this.search = "";
      this.selectedContent = null;
      if (this.searchEdit != null) {
         // Clearing the box also fires its listener, which schedules one more debounced render of
         // the same page.
         this.searchEdit.setText("");
      }

      this.renderCategories();
      this.renderItems();
      if (this.itemScroll != null) {
         this.itemScroll.scrollTo(0, 0);
      }
   }

   private void renderCategories() {
      if (this.categoryRows != null) {
         this.categoryRows.removeAllViews();
         List<PcItemShopState.Category> categories = this.catalog == null ? Collections.emptyList() : this.catalog.categories;
         // A catalog without categories gets 11 placeholders, ids 0 to 10, named from the
         // CATEGORY_<id>_NAME texts.
         if (categories.isEmpty() && this.catalog != null) {
            categories = new ArrayList<>();

            for(int id = 0; id <= 10; ++id) {
               PcItemShopState.Category fallback = new PcItemShopState.Category();
               fallback.id = id;
               fallback.name = this.translate("CATEGORY_" + id + "_NAME");
               categories.add(fallback);
            }
         }

         int rowY = 0;

         for(PcItemShopState.Category topCategory : categories) {
            // Top-level rows are those with parent -1; each is 55 px tall and placed every 57 px,
            // leaving a 2 px gap.
            if (topCategory.parent == -1) {
               int categoryId = topCategory.id;
               FrameLayout row = new FrameLayout(this.getContext());
               boolean selected = this.view.equals("category") && this.category == categoryId;
               this.image(row, this.art.image(this.theme, selected ? "category_selected.tga" : "category_no_selected.tga"), 0, 0, 150, 55);
               TextView nameLabel = this.label(this.categoryName(topCategory.name), 14, selected && this.theme == 1 ? 0xFF4C2007 : 0xFFEEC580);
               nameLabel.setGravity(Gravity.CENTER);
               this.put(row, nameLabel, 144, 48, 3, 3);
               // Choosing a category switches to the category page, resets subcategory and search,
               // and redraws both lists so the highlight and the subcategory rows follow.
               row.setOnClickListener((clicked) -> {
                  this.view = "category";
                  this.category = categoryId;
                  this.subcategory = -1;
                  this.search = "";
                  this.selectedContent = null;
                  this.searchEdit.setText("");
                  this.renderCategories();
                  this.renderItems();
               });
               this.put(this.categoryRows, row, 150, 55, 0, rowY);
               rowY += 57;
               // Subcategories are listed only under the selected top category, as 25 px rows
               // every 27 px.
               if (selected) {
                  for(PcItemShopState.Category child : categories) {
                     if (child.parent == categoryId) {
                        final int subcategoryId = child.id;
                        TextView subLabel = this.label(this.categoryName(child.name), 12, 0xFFEED6AA);
                        subLabel.setGravity(Gravity.CENTER);
                        Bitmap background = this.art.image(this.theme, "submenu_selected.tga");
                        if (background != null) {
                           subLabel.setBackground(new BitmapDrawable(this.getResources(), background));
                        }

                        this.put(this.categoryRows, subLabel, 150, 25, 0, rowY);
                        subLabel.setOnClickListener((clicked) -> {
                           // Picking a subcategory only filters the items; the category list is
                           // not redrawn.
                           this.subcategory = subcategoryId;
                           this.renderItems();
                        });
                        rowY += 27;
                     }
                  }
               }
            }
         }

         this.rowsHeight(this.categoryRows, rowY);
         // The category list is hidden on the history page, which uses the full
         // panel width.
         this.categoryScroll.setVisibility(this.view.equals("history") ? View.GONE : View.VISIBLE);
      }
   }

   private boolean allowed() {
      // Buying needs all of: in game, a valid enabled catalog with purchasing on, a known balance,
      // no purchase in flight, and no read in progress.
      return this.game && this.catalog != null && this.catalog.result == 0 && this.catalog.enabled && this.catalog.purchase && this.balance >= 0L && this.pending == 0L && !this.loading;
   }

   private void refreshButtons() {
      for(Button button : this.buyButtons) {
         PcItemShopState.Product product = (PcItemShopState.Product)button.getTag();
         // Cost is computed for the chosen quantity, defaulting to 1 for products never adjusted.
         long cost = product.cost(this.quantities.getOrDefault(product.id, 1));
         // A product with vnum 0 is a service package and can be bought only while the catalog has
         // a matching service entry; negative costs and costs above the balance also disable the
         // button.
         boolean enabled = this.allowed() && product.active(this.now()) && cost >= 0L && cost <= this.balance && (product.vnum != 0 || this.catalog.service(Integer.toUnsignedLong(product.id)) != null);
         button.setEnabled(enabled);
      }
   }

   private String name(PcItemShopState.Product product) {
      PcItemShopState.Content service = this.catalog.service(Integer.toUnsignedLong(product.id));
      // Service packages (vnum 0) take their name from the catalog's service entry; item products
      // use the Host's name for the vnum.
      if (product.vnum == 0) {
         return service == null ? this.translate("ITEMSHOP_SERVICE_PACKAGE") : service.title;
      } else {
         return this.host.name(product.vnum);
      }
   }

   private String duration(PcItemShopState.Product product) {
      if (product.duration == 0L) {
         return "";
      } else {
         String amount;
         // Uses the largest whole unit and drops the rest: 90000 s gives 1 day, 5400 s gives 1
         // hour, 59 s stays in seconds.
         if (product.duration >= 86400L) {
            amount = this.translateFormat("ITEMSHOP_DURATION_DAYS", Long.toString(product.duration / 86400L));
         } else if (product.duration >= 3600L) {
            amount = this.translateFormat("ITEMSHOP_DURATION_HOURS", Long.toString(product.duration / 3600L));
         } else if (product.duration >= 60L) {
            amount = this.translateFormat("ITEMSHOP_DURATION_MINUTES", Long.toString(product.duration / 60L));
         } else {
            amount = this.translateFormat("ITEMSHOP_DURATION_SECONDS", Long.toString(product.duration));
         }

         // Mode 2 is labelled as usage time and every other mode as real time.
         return this.translateFormat("ITEMSHOP_ITEM_DURATION", amount) + this.translate(product.mode == 2 ? "ITEMSHOP_DURATION_USAGE" : "ITEMSHOP_DURATION_REAL");
      }
   }

   private String remaining(PcItemShopState.Product product) {
      long left = product.end - this.now();
      // Splits the remaining seconds into days, hours and minutes: 90061 s gives 1 day, 25 % 24 =
      // 1 hour, 1501 % 60 = 1 minute. Zero or negative time shows the expired text.
      return left <= 0L ? this.translate("ITEMSHOP_EXPIRED") : this.translateFormat("ITEMSHOP_REMAINING", Long.toString(left / 86400L), Long.toString(left / 3600L % 24L), Long.toString(left / 60L % 60L));
   }

   private void setStatus(String text) {
      if (this.status != null) {
         this.status.setText(text);
      }
   }

   private void renderItems() {
      if (this.itemRows != null) {
         // Every item view is recreated, so the coupon field reference and the button and timer
         // lists are cleared first.
         this.couponEdit = null;
         this.host.hideTooltip();
         this.itemRows.removeAllViews();
         this.buyButtons.clear();
         this.timers.clear();
         this.timedProducts.clear();
         FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams)this.itemScroll.getLayoutParams();
         // Restores the normal list geometry, because renderHistory widens the same scroll view.
         scrollParams.leftMargin = 200;
         scrollParams.width = 764;
         this.itemScroll.setLayoutParams(scrollParams);
         this.categoryScroll.setVisibility(this.view.equals("history") ? View.GONE : View.VISIBLE);
         scrollParams.topMargin = 76;
         this.itemRows.getLayoutParams().width = 764;
         this.itemRows.requestLayout();
         if (this.view.equals("history")) {
            this.renderHistory();
         } else if (this.catalog != null && this.catalog.result == 0) {
            if (this.view.equals("payment")) {
               int rowY = 0;

               for(PcItemShopState.Content content : this.catalog.contents) {
                  // Kind 2 entries are payment methods; each gets a title and description row 125
                  // px tall, placed every 132 px.
                  if (content.kind == 2) {
                     FrameLayout row = new FrameLayout(this.getContext());
                     TextView titleLabel = this.label(content.title, 18, 0xFFEFC77F);
                     this.put(row, titleLabel, 720, 30, 8, 8);
                     this.put(row, this.label(content.description, 14, Color.WHITE), 720, 76, 8, 42);
                     this.put(this.itemRows, row, 750, 125, 0, rowY);
                     rowY += 132;
                     // Methods with target 1 get a coupon entry row below their description.
                     if (content.target == 1) {
                        FrameLayout couponRow = new FrameLayout(this.getContext());
                        this.put(couponRow, this.label(this.translate("ITEMSHOP_COUPON_TITLE"), 16, 0xFFEFC77F), 702, 28, 24, 6);
                        final PcIntroEditText couponInput = new PcIntroEditText(this.getContext());
                        this.couponEdit = couponInput;
                        couponInput.setSingleLine(true);
                        couponInput.useSeparateKeyboardEditor();
                        couponInput.useCouponCode();
                        // The real input is invisible (transparent text, hint and cursor); the
                        // label added below shows its text and forwards taps to it.
                        couponInput.setTextColor(Color.TRANSPARENT);
                        couponInput.setCursorVisible(false);
                        couponInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16.0F);
                        couponInput.setHintTextColor(Color.TRANSPARENT);
                        couponInput.setHint("K2-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
                        // Stops the keyboard from suggesting words for codes.
                        couponInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        // 42 characters fit the hint's format: the 2-character prefix plus 8
                        // groups of 4 is 34, plus 8 dashes.
                        couponInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(42)});
                        couponInput.setBackgroundColor(0xFF15273A);
                        this.put(couponRow, couponInput, 702, 34, 24, 36);
                        // The input itself is invisible; this label shows its text or hint.
                        final TextView couponDisplay = this.label(couponInput.getHint().toString(), 14, 0xFFA0AAB5);
                        couponDisplay.setSingleLine(true);
                        couponDisplay.setEllipsize(TextUtils.TruncateAt.END);
                        couponDisplay.setPadding(10, 0, 10, 0);
                        couponDisplay.setGravity(Gravity.CENTER_VERTICAL);
                        couponDisplay.setBackgroundColor(0xFF15273A);
                        couponDisplay.setHorizontallyScrolling(false);
                        this.put(couponRow, couponDisplay, 702, 34, 24, 36);
                        couponDisplay.setOnClickListener((clicked) -> {
                           couponInput.requestFocus();
                           ((InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                 .showSoftInput(couponInput, InputMethodManager.SHOW_IMPLICIT);
                        });
                        couponInput.addTextChangedListener(new TextWatcher() {
                           @Override
                           public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                           }

                           @Override
                           public void onTextChanged(CharSequence text, int start, int before, int count) {
                              // An empty field shows the grey hint again; any text is shown in
                              // white.
                              couponDisplay.setText(text.length() == 0 ? couponInput.getHint() : text);
                              couponDisplay.setTextColor(text.length() == 0 ? 0xFFA0AAB5 : Color.WHITE);
                              couponDisplay.scrollTo(0, 0);
                           }

                           @Override
                           public void afterTextChanged(Editable editable) {
                           }
                        });
                        this.button(couponRow, this.translate("ITEMSHOP_COUPON_REDEEM"), "buy", 566, 82, 160, 30, () -> {
                           // Normalizes the input to uppercase with dashes and spaces removed; a
                           // 34-character result starting with K2 loses that prefix, leaving 32
                           // characters.
                           String code = couponInput.getText()
                                           .toString()
                                           .toUpperCase(Locale.ROOT)
                                           .replace("-", "")
                                           .replace(" ", "");
                           if (code.length() == 34 && code.startsWith("K2")) {
                              code = code.substring(2);
                           }

                           long now = SystemClock.uptimeMillis();
                           // The 3 second throttle is checked after normalization and applies to
                           // both valid and invalid submissions.
                           if (now - this.couponSubmitAt < 3000L) {
                              return;
                           }

                           // A code must be exactly 32 characters from this alphabet, which leaves
                           // out I, O, 0 and 1.
                           if (code.matches("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{32}")) {
                              if (MainActivity.submitCoupon(code)) {
                                 this.couponSubmitAt = now;
                                 // After a successful hand-off the field is emptied and the
                                 // keyboard hidden; the 3 second timer starts only on success.
                                 couponInput.setText("");
                                 couponInput.clearFocus();
                                 ((InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                                       .hideSoftInputFromWindow(couponInput.getWindowToken(), 0);
                              } else {
                                 this.host.notice(this.translate("ITEMSHOP_NOTICE_SEND_FAILED"));
                              }
                           } else if (MainActivity.submitCoupon("")) {
                              this.couponSubmitAt = now;
                           } else {
                              this.host.notice(this.translate("ITEMSHOP_NOTICE_SEND_FAILED"));
                           }
                        });
                        this.put(this.itemRows, couponRow, 750, 122, 0, rowY);
                        rowY += 132;
                     }

                     // A method with a URL gets a button that goes through payment(), which checks
                     // the URL and asks for confirmation.
                     if (!content.url.isEmpty()) {
                        FrameLayout websiteRow = new FrameLayout(this.getContext());
                        this.button(websiteRow, this.translate("ITEMSHOP_COUPON_WEBSITE"), "buy", 8, 6, 250, 32, () -> {
                           this.payment(content);
                        });
                        this.put(this.itemRows, websiteRow, 750, 50, 0, rowY);
                        rowY += 56;
                     }
                  }
               }

               for(PcItemShopState.Content content : this.catalog.contents) {
                  // Kind 0 entries are clickable payment offers with an image, and they also open
                  // their URL through payment().
                  if (content.kind == 0) {
                     FrameLayout row = new FrameLayout(this.getContext());
                     this.image(row, PcItemShopState.image(content), 8, 8, 230, 90);
                     this.put(row, this.label(content.title, 15, 0xFFEFC77F), 460, 25, 252, 8);
                     this.put(row, this.label(content.description, 12, Color.WHITE), 460, 70, 252, 35);
                     row.setOnClickListener((clicked) -> {
                        this.payment(content);
                     });
                     this.put(this.itemRows, row, 750, 125, 0, rowY);
                     rowY += 132;
                  }
               }

               this.rowsHeight(this.itemRows, rowY);
               // An empty payment page shows the no-payment status.
               this.setStatus(rowY == 0 ? this.translate("ITEMSHOP_STATUS_NO_PAYMENT") : "");
            } else {
               int top = 0;
               // The home page with no search starts with the kind 1 banners; tapping one opens
               // its content page.
               if (this.view.equals("home") && this.search.isEmpty()) {
                  for(PcItemShopState.Content content : this.catalog.contents) {
                     if (content.kind == 1) {
                        ImageView banner = this.image(this.itemRows, PcItemShopState.image(content), 0, top, 750, 115);
                        if (banner != null) {
                           banner.setOnClickListener((clicked) -> {
                              this.selectedContent = content;
                              this.view = "content";
                              this.renderItems();
                           });
                        }

                        top += 132;
                     }
                  }
               }

               // The content page starts with the banner's title and description above its
               // products.
               if (this.selectedContent != null && this.view.equals("content")) {
                  TextView contentLabel = this.label(this.selectedContent.title + "\n" + this.selectedContent.description, 14, 0xFFEDC47A);
                  this.put(this.itemRows, contentLabel, 750, 120, 0, top);
                  top += 132;
               }

               List<PcItemShopState.Product> shown = new ArrayList<>();
               boolean anyFlagged = false;

               for(PcItemShopState.Product product : this.catalog.products) {
                  // Flag bits 1, 2 and 4 are the hot, new and offer marks; the home page lists
                  // only marked products when at least one product has a mark.
                  if ((product.flags & 7) != 0) {
                     anyFlagged = true;
                  }
               }

               // Lowercases with the game language's rules so a search matches names with
               // locale-specific letters.
               String query = this.search.toLowerCase(Locale.forLanguageTag(PcGameLocale.language()));

               for(PcItemShopState.Product product : this.catalog.products) {
                  boolean include;
                  // A non-empty search ignores the page filter and matches product names across
                  // the whole catalog.
                  if (!query.isEmpty()) {
                     include = this.name(product).toLowerCase(Locale.forLanguageTag(PcGameLocale.language())).contains(query);
                  } else if (this.view.equals("hot")) {
                     include = (product.flags & 1) != 0;
                  } else if (this.view.equals("offer")) {
                     include = (product.flags & 4) != 0;
                  } else if (this.view.equals("category")) {
                     include = product.category == this.category && (this.subcategory < 0 || product.sub == this.subcategory);
                  } else if (this.view.equals("content") && this.selectedContent != null) {
                     include = this.contentIncludes(this.selectedContent, product);
                  } else {
                     include = !anyFlagged || (product.flags & 7) != 0;
                  }

                  if (include) {
                     shown.add(product);
                  }
               }

               // Category pages without a search keep catalog order; every other list is sorted by
               // hot first, then most sold, offers, soonest end, new, most recently added, and
               // finally unsigned id.
               if (!this.view.equals("category") || !query.isEmpty()) {
                  shown.sort(
                     Comparator.comparingInt((PcItemShopState.Product product) -> (product.flags & 1) != 0 ? 0 : 1)
                        .thenComparing((first, second) -> Long.compare(second.sold, first.sold))
                        .thenComparingInt(product -> (product.flags & 4) != 0 ? 0 : 1)
                        .thenComparingLong(product -> product.end <= this.now() ? Integer.MAX_VALUE : product.end)
                        .thenComparingInt(product -> (product.flags & 2) != 0 ? 0 : 1)
                        .thenComparing((first, second) -> Long.compare(second.added, first.added))
                        .thenComparing((first, second) -> Integer.compareUnsigned(first.id, second.id))
                  );
               }

               // With 4 columns cards are 750 / 4 = 187 px wide, and offset (750 - 748) / 2 = 1
               // centers the grid; 3 columns or fewer give 250 px cards.
               int cardWidth = Math.min(250, 750 / this.columns);
               int offsetX = (750 - this.columns * cardWidth) / 2;
               int index = 0;
               for(PcItemShopState.Product product : shown) {
                  this.card(product, offsetX + index % this.columns * cardWidth, top + index / this.columns * 132);
                  ++index;
               }

               // Row count is rounded up: 5 products in 4 columns give (5 + 3) / 4 = 2 rows, so
               // 264 px below the banners.
               this.rowsHeight(this.itemRows, top + (index + this.columns - 1) / this.columns * 132);
               String statusText = "";
               // Loading wins over an empty list, and an empty list wins over a waiting purchase.
               if (this.loading) {
                  statusText = this.translate("ITEMSHOP_LOADING");
               } else if (shown.isEmpty()) {
                  statusText = this.translate("ITEMSHOP_STATUS_EMPTY");
               } else if (this.pending != 0L) {
                  statusText = this.translate("ITEMSHOP_STATUS_WAITING");
               }

               this.setStatus(statusText);
               // Buttons are created enabled, so their states are set here from allowed() and the
               // balance.
               this.refreshButtons();
            }
         } else {
            // Without a valid catalog, only the status line explains why the list is empty.
            this.setStatus(this.loading ? this.translate("ITEMSHOP_LOADING") : this.translate("ITEMSHOP_STATUS_CATALOG_FAILED"));
         }
      }
   }

   private boolean contentIncludes(PcItemShopState.Content content, PcItemShopState.Product product) {
      // Target 1 matches products by category, and a negative sub matches every subcategory; other
      // targets list product ids explicitly.
      if (content.target == 1) {
         return product.category == content.category && (content.sub < 0 || content.sub == product.sub);
      } else {
         for(int id : content.products) {
            if (id == product.id) {
               return true;
            }
         }

         return false;
      }
   }

   private static boolean cardControlAt(ViewGroup group, float x, float y) {
      // Checks children from topmost to bottom, in the card's own coordinates, for a visible
      // button or clickable view under the point.
      for(int index = group.getChildCount() - 1; index >= 0; --index) {
         View child = group.getChildAt(index);
         if (child.getVisibility() == View.VISIBLE && (child instanceof Button || child.isClickable()) && x >= (float)child.getLeft() && x < (float)child.getRight() && y >= (float)child.getTop() && y < (float)child.getBottom()) {
            return true;
         }
      }

      return false;
   }

   private void card(PcItemShopState.Product product, int x, int y) {
      int cardWidth = Math.min(250, 750 / this.columns);
      // Compact layout applies whenever cards are narrower than 250 px, in practice with 4
      // columns.
      final boolean compact = cardWidth < 250;
      FrameLayout cardView = new FrameLayout(this.getContext()) {
         private boolean controlGesture;

         @Override
         public boolean dispatchTouchEvent(MotionEvent event) {
            boolean onControl = PcItemShopView.cardControlAt(this, event.getX(), event.getY());
            // Down decides whether the whole gesture counts as a control press; later
            // events of that gesture keep the answer.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
               this.controlGesture = onControl;
            }

            if (onControl || this.controlGesture) {
               PcItemShopView.this.host.dismissControlTooltip();
            }

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
               if (onControl) {
                  PcItemShopView.this.host.dismissControlTooltip();
               } else if (product.vnum != 0) {
                  PcItemShopView.this.host.inspect(product.vnum, event.getRawX(), event.getRawY(), PcItemShopView.this.duration(product));
               } else {
                  PcItemShopState.Content service = PcItemShopView.this.catalog.service(Integer.toUnsignedLong(product.id));
                  if (service != null) {
                     PcItemShopView.this.host.inspectService(service.title, service.description, event.getRawX(), event.getRawY());
                  }
               }
            }

            // Up, cancel or a second pointer hides the tooltip; the event is always
            // passed on, so buttons on the card still get their clicks.
            if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
               PcItemShopView.this.host.hideTooltip();
            }

            return super.dispatchTouchEvent(event);
         }
      };
      cardView.setClickable(true);
      this.image(cardView, this.art.image(this.theme, "item_box.tga"), 0, 0, cardWidth, 128);
      // Clamps the remembered quantity to the product maximum and writes it back, so a stored
      // value above a new maximum shrinks.
      int quantity = Math.min(this.quantities.getOrDefault(product.id, 1), product.maximum(this.proto));
      this.quantities.put(product.id, quantity);
      int textX = compact ? 71 : (this.theme == 1 ? 98 : 95);
      TextView nameLabel = this.label(this.name(product), this.theme == 1 ? 14 : 13, this.theme == 1 ? 0xFF542100 : 0xFFF7BD48);
      nameLabel.setMaxLines(1);
      nameLabel.setEllipsize(TextUtils.TruncateAt.END);
      int textWidth = cardWidth - textX - 5;
      this.put(cardView, nameLabel, textWidth, 20, textX, 13);
      int slotX = compact ? 26 : (this.theme == 1 ? 40 : 44);
      int cell;
      int iconHeight;
      if (product.vnum != 0) {
         PcItemProto.Entry entry = this.proto == null ? null : this.proto.get(product.vnum);
         // Item height in slots comes from the proto entry's size, limited to 1..3; 1 is used when
         // the proto or entry is missing.
         int rows = Math.max(1, Math.min(3, entry == null ? 1 : entry.size));
         // Cell size is the truncated lesser of 32 and the column height per row, times 1.2. Full
         // layout: 1 row gives 38 and 3 rows give 74/3 to 24, then 28.8 rounds to 29. Compact with
         // 2 rows: 22 gives 26.
         cell = Math.max(1, Math.round((int)Math.min(32.0, (compact ? 44.0 : 74.0) / rows) * 1.2F));
         final int height = rows * cell;
         // Centers the narrower stack inside the 38 px slot column, for example (38 - 29) / 2 = 4
         // px further right.
         slotX = (compact ? 26 : (this.theme == 1 ? 40 : 44)) + (38 - cell) / 2;

         for(int row = 0; row < rows; ++row) {
            this.image(cardView, this.art.image(this.theme, "item_slot_full.tga"), slotX, 30 + row * cell, cell, cell);
         }

         final int drawCell = cell;
         View icon = new View(this.getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
               Bitmap bitmap = PcItemShopView.this.icons.find(product.vnum);
               if (bitmap != null) {
                  // The icon is fetched when drawn and stretched over the whole stack with bitmap
                  // filtering; nothing is drawn until icons can supply the bitmap.
                  canvas.drawBitmap(bitmap, null, new Rect(0, 0, drawCell, height), new Paint(Paint.FILTER_BITMAP_FLAG));
               }
            }
         };
         iconHeight = height;
         this.put(cardView, icon, cell, iconHeight, slotX, 30);
      } else {
         PcItemShopState.Content service = this.catalog.service(Integer.toUnsignedLong(product.id));
         if (service != null) {
            this.image(cardView, this.art.image(this.theme, "item_slot_full.tga"), slotX, 30, 38, 38);
            this.image(cardView, PcItemShopState.image(service), slotX, 30, 38, 38);
         }

         // Service packages always use one 38 px slot.
         cell = 38;
         iconHeight = 38;
      }

      long total = product.count * (long)quantity;
      // Counts above 1 show the total, product count times quantity, as "Nx" in a small
      // right-aligned label.
      if (total > 1L) {
         TextView countLabel = this.label(total + "x", 11, 0xFFFFD133);
         countLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
         countLabel.setShadowLayer(1.5F, 0.0F, 0.0F, Color.BLACK);
         countLabel.setPadding(0, 0, 2, 0);
         countLabel.setSingleLine(true);
         countLabel.setAutoSizeTextTypeUniformWithConfiguration(7, 11, 1, TypedValue.COMPLEX_UNIT_PX);
         // The count label's top sits at the icon height plus 16; a single 38 px slot spans
         // 30..68, so the label at 54..68 overlaps its lower part.
         iconHeight += 16;
         this.put(cardView, countLabel, cell, 14, slotX, iconHeight);
      }

      // Free products show the free text; discounted ones show the undiscounted total and
      // percentage on one line and the payable cost below.
      TextView priceLabel = this.label(
         product.price == 0L ? this.translate("ITEMSHOP_FREE") : (product.discount == 0 ? "" : this.money(product.price * (long)quantity) + " EP (%" + product.discount + ")\n") + this.money(product.cost(quantity)) + " EP",
         13,
         this.theme == 1 ? 0xFF542100 : Color.WHITE
      );
      this.put(cardView, priceLabel, textWidth, 34, textX, 35);
      if (product.price > 0L && product.discount > 0) {
         // The strike-through is no wider than the measured undiscounted text and never wider than
         // 135 px, and it sits on the first price line.
         priceLabel.setTextColor(this.theme == 1 ? 0xFF9A2115 : 0xFFFF7B7B);
         // Strike-through line over the original price.
         this.image(
            cardView,
            this.art.image(this.theme, "line.tga"),
            textX,
            44,
            Math.min(135, (int)priceLabel.getPaint().measureText(this.money(product.price * (long)quantity) + " EP")),
            2
         );
      }

      // Products with an end time get a countdown label that updateNow refreshes in place through
      // the parallel timer lists.
      if (product.end != 0L) {
         TextView timerLabel = this.label(this.remaining(product), 11, this.theme == 1 ? 0xFF86190F : 0xFFFF7B7B);
         timerLabel.setSingleLine(true);
         timerLabel.setEllipsize(TextUtils.TruncateAt.END);
         this.put(cardView, timerLabel, textWidth, 17, textX, 65);
         this.timers.add(timerLabel);
         this.timedProducts.add(product);
      }

      int maximum = product.maximum(this.proto);
      if (maximum > 1) {
         int counterX = compact ? 8 : (this.theme == 1 ? 98 : 92);
         int counterHeight = 27;
         int counterY = compact ? 79 : (this.theme == 1 ? 88 : 82);
         Bitmap leftArrow = this.art.image(this.theme, "count_left.tga");
         Bitmap rightArrow = this.art.image(this.theme, "count_right.tga");
         Bitmap counterBack = this.art.image(this.theme, "count_back.tga");
         // Without arrow art the counter falls back to 16 x 17 px arrows; the value box between
         // them is 36 px wide.
         int arrowWidth = leftArrow == null ? 16 : leftArrow.getWidth();
         int arrowHeight = leftArrow == null ? 17 : leftArrow.getHeight();
         int backHeight = counterBack == null ? arrowHeight : counterBack.getHeight();
         counterY += (counterHeight - arrowHeight) / 2;
         final ImageView minus = this.image(cardView, leftArrow, counterX, counterY, arrowWidth, arrowHeight);
         int plusX = counterX + arrowWidth + 36;
         final ImageView plus = this.image(cardView, rightArrow, plusX, counterY, rightArrow == null ? arrowWidth : rightArrow.getWidth(), rightArrow == null ? arrowHeight : rightArrow.getHeight());
         this.image(cardView, counterBack, counterX + arrowWidth, counterY, 36, backHeight);
         TextView quantityLabel = this.label(Integer.toString(quantity), 14, Color.WHITE);
         quantityLabel.setGravity(Gravity.CENTER);
         this.put(cardView, quantityLabel, 36, backHeight, counterX + arrowWidth, counterY);
         if (minus != null) {
            minus.setOnClickListener((clicked) -> {
               if (this.pending == 0L) {
                  // Uses the quantity captured when the card was built, then re-renders so price
                  // and count follow; changes are ignored while a purchase is pending.
                  this.quantities.put(product.id, Math.max(1, quantity - 1));
                  this.renderItems();
               }
            });
         }

         if (plus != null) {
            plus.setOnClickListener((clicked) -> {
               if (this.pending == 0L) {
                  this.quantities.put(product.id, Math.min(maximum, quantity + 1));
                  this.renderItems();
               }
            });
         }
      }

      // Only one badge is shown: new beats offer (flag 4 or a positive discount), which beats hot;
      // Turkish uses the "_tr" variant of the image.
      String badge = (product.flags & 2) != 0 ? "new" : ((product.flags & 4) == 0 && product.discount <= 0 ? ((product.flags & 1) == 0 ? "" : "hot") : "offer");
      if (!badge.isEmpty()) {
         Bitmap badgeImage = this.art.image(this.theme, badge + (PcGameLocale.language().equals("tr") ? "_tr" : "") + ".tga");
         if (badgeImage != null) {
            this.image(cardView, badgeImage, 0, 0, badgeImage.getWidth(), badgeImage.getHeight());
         }
      }

      Button buyButton = this.button(
         cardView,
         this.translate("ITEMSHOP_BUY"),
         "buy",
         compact ? cardWidth - 76 : (this.theme == 1 ? 174 : 168),
         compact ? 79 : (this.theme == 1 ? 88 : 82),
         70,
         27,
         () -> this.begin(product)
      );
      PcButtonSkin skin = this.art.skin(this.theme, "buy");
      if (skin != null) {
         // Re-applies the buy skin with the disabled image so a button disabled by refreshButtons
         // looks disabled.
         skin.apply(this.getResources(), buyButton, this.art.image(this.theme, "button_buy_disabled.tga"));
      }

      // refreshButtons reads the product back from this tag.
      buyButton.setTag(product);
      this.buyButtons.add(buyButton);
      this.put(this.itemRows, cardView, cardWidth, 128, x, y);
   }

   private void begin(PcItemShopState.Product product) {
      this.host.dismissControlTooltip();
      // Checks once before asking and again in the callback, because anything can change while the
      // dialog is open.
      if (this.allowed() && product.active(this.now())) {
         final int quantity = this.quantities.getOrDefault(product.id, 1);
         final int revision = this.catalogRevision;
         final int requestEpoch = this.epoch;
         final long cost = product.cost(quantity);
         // Captured state lets the callback detect a close, page switch, session change, catalog
         // reload or price change since the dialog opened.
         final long serial = ++this.confirmSerial;
         if (cost >= 0L && cost <= this.balance) {
            // The purchase text's "%s" becomes the product name plus the total count when it is
            // above 1, and the duration follows in parentheses.
            String message = this.translate("ITEMSHOP_BUY_TEXT").replace("%s", this.name(product) + (product.count * quantity > 1 ? " " + product.count * quantity + "x" : ""));
            String durationText = this.duration(product);
            if (!durationText.isEmpty()) {
               message = message + " (" + durationText + ")";
            }

            this.host
               .confirm(
                  message,
                  product.price == 0L ? this.translate("ITEMSHOP_FREE") : this.money(cost) + " EP",
                  () -> {
                     if (serial == this.confirmSerial
                        && this.isOpen()
                        && requestEpoch == this.epoch
                        && revision == this.catalogRevision
                        && this.allowed()
                        && product.active(this.now())
                        && product.cost(quantity) == cost) {
                        // Request ids rise strictly: wall-clock milliseconds normally, but the
                        // last id plus one if the clock is behind it.
                        long requestId = Math.max(this.lastRequest + 1L, System.currentTimeMillis());
                        // This one request id is never sent.
                        if (requestId == 1128354868L) {
                           ++requestId;
                        }

                        this.lastRequest = requestId;
                        if (nativeAction(this.epoch, 1, revision, product.id, quantity, requestId, 0)) {
                           // Pending is set at once, without waiting for native context, so
                           // allowed() disables all buy buttons straight away.
                           this.pending = requestId;
                           this.pendingSince = SystemClock.uptimeMillis();
                           this.refreshButtons();
                           this.setStatus(this.translate("ITEMSHOP_STATUS_WAITING"));
                        } else {
                           this.host.notice(this.translate("ITEMSHOP_NOTICE_SEND_FAILED"));
                        }
                     }
                  },
                  () -> ++this.confirmSerial
               );
         }
      }
   }

   private void renderHistory() {
      // History uses the full width: categories hidden and the list widened to 947 px from 16 px
      // in.
      this.categoryScroll.setVisibility(View.GONE);
      FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams)this.itemScroll.getLayoutParams();
      scrollParams.leftMargin = 16;
      scrollParams.topMargin = 75;
      scrollParams.width = 947;
      this.itemScroll.setLayoutParams(scrollParams);
      this.itemRows.getLayoutParams().width = 947;
      this.itemRows.requestLayout();
      this.historyRow(new String[]{this.translate("PURCHASES_DATE"), this.translate("PURCHASES_ACCOUNTID"), this.translate("PURCHASES_IP"), this.translate("PURCHASES_ITEMBOUGHT"), this.translate("PURCHASES_PRICE")}, 0, true);
      int rowY = 36;
      if (this.history != null && this.history.result == 0) {
         List<PcItemShopState.History> entries = new ArrayList<>(this.history.history);
         // Newest entries first, by entry time.
         entries.sort((first, second) -> Long.compare(second.time, first.time));

         for(PcItemShopState.History entry : entries) {
            PcItemShopState.Content service = this.history.service(entry.order);
            // Service packages (vnum 0) are named from the history packet's own service list,
            // looked up by order.
            String itemName = entry.vnum == 0
               ? (service == null ? this.translate("ITEMSHOP_SERVICE_PACKAGE") : service.title)
               : this.host.name(entry.vnum);
            this.historyRow(
               new String[]{
                  entry.date,
                  entry.player,
                  this.translate(entry.status == 1 ? "ITEMSHOP_DELIVERING" : "ITEMSHOP_DELIVERED"),
                  itemName + (entry.count > 1 ? " " + entry.count + "x" : ""),
                  this.money(entry.price) + " EP"
               },
               rowY,
               false
            );
            // Rows are 36 px apart, with the header at 0.
            rowY += 36;
         }
      }

      this.rowsHeight(this.itemRows, rowY);
      String statusText = "";
      if (this.loading) {
         statusText = this.translate("ITEMSHOP_LOADING");
      } else if (this.history == null) {
         statusText = this.translate("ITEMSHOP_STATUS_HISTORY_WAITING");
      }

      this.setStatus(statusText);
   }

   private void historyRow(String[] cells, int top, boolean header) {
      FrameLayout row = new FrameLayout(this.getContext());
      int rowHeight = this.theme == 1 ? 32 : 28;
      // Theme 0 draws no header background; data rows always get one.
      if (!header || this.theme == 1) {
         this.image(row, this.art.image(this.theme, header ? "purch_header.tga" : "purch_img.tga"), 0, 0, 927, rowHeight);
      }

      // Each of the five columns is centered on a fixed x: for example column 3 is 240 px wide
      // centered at 600, so it starts at 480.
      int[] centers = new int[]{75, 260, 400, 600, 800};
      int[] widths = new int[]{148, 180, 150, 240, 180};

      for(int column = 0; column < 5; ++column) {
         TextView cell = this.label(
            cells[column], this.theme == 1 ? 14 : 13, this.theme == 1 && !header ? 0xFF421708 : (header ? 0xFFF4D88F : (column == 3 ? 0xFFF7BD48 : Color.WHITE))
         );
         cell.setGravity(Gravity.CENTER);
         cell.setMaxLines(1);
         cell.setEllipsize(TextUtils.TruncateAt.END);
         this.put(row, cell, widths[column], rowHeight, centers[column] - widths[column] / 2, 0);
      }

      this.put(this.itemRows, row, 927, rowHeight, 0, top);
   }

   private void payment(final PcItemShopState.Content content) {
      String url = content.url;
      final Uri uri = Uri.parse(url);
      // Only http or https URLs with a host, no user info, and no spaces or control characters
      // (code 32 or below, or 127) are opened.
      if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
         || uri.getHost() == null
         || uri.getUserInfo() != null
         || url.chars().anyMatch(ch -> ch <= 32 || ch == 127)) {
         this.host.notice(this.translate("ITEMSHOP_NOTICE_BAD_PAYMENT"));
      } else {
         final long serial = ++this.confirmSerial;
         final int requestEpoch = this.epoch;
         final int revision = this.catalogRevision;
         // The dialog shows the host so the user sees where the browser will go; the callback
         // rechecks the serial, session, catalog revision and open state.
         this.host.confirm(content.title, uri.getHost(), () -> {
            if (serial == this.confirmSerial && requestEpoch == this.epoch && revision == this.catalogRevision && this.isOpen() && this.game) {
               try {
                  // Any installed handler for the view intent may open it; without one a notice is
                  // shown.
                  this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
               } catch (ActivityNotFoundException e) {
                  this.host.notice(this.translate("ITEMSHOP_NOTICE_BROWSER_FAILED"));
               }
            }
         }, () -> ++this.confirmSerial);
      }
   }

   private void position() {
      if (this.panel != null && this.getWidth() != 0) {
         // Scale is the smaller of the HUD scale and a fit with a 10 px margin per side: for 1000
         // x 600 the fit is min(980/981, 580/528), about 0.999.
         this.scale = Math.min(
            MobileHudLayout.scale(this.getWidth(), this.getHeight()),
            Math.min((float)(this.getWidth() - 20) / 981.0F, (float)(this.getHeight() - 20) / 528.0F)
         );
         // Pivot at the top-left so the setX and setY values below are the scaled panel's top-left
         // corner.
         this.panel.setPivotX(0.0F);
         this.panel.setPivotY(0.0F);
         this.panel.setScaleX(this.scale);
         this.panel.setScaleY(this.scale);
         // Centers when no position was saved, then keeps the scaled panel inside the view; if it
         // is larger than the view it is pinned at 0.
         this.panel.setX(Math.max(0.0F, Math.min(this.savedX < 0.0F ? ((float)this.getWidth() - this.scale * 981.0F) / 2.0F : this.savedX, (float)this.getWidth() - this.scale * 981.0F)));
         this.panel.setY(Math.max(0.0F, Math.min(this.savedY < 0.0F ? ((float)this.getHeight() - this.scale * 528.0F) / 2.0F : this.savedY, (float)this.getHeight() - this.scale * 528.0F)));
      }
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // Window resizes recompute scale and clamp the saved position again.
      this.position();
   }

   boolean hitScreen(float x, float y) {
      if (!this.isOpen()) {
         return false;
      } else {
         int[] location = new int[2];
         // Uses the scaled design size at the panel's screen location, so the hit area follows
         // drags and scaling.
         this.panel.getLocationOnScreen(location);
         return x >= (float)location[0]
            && y >= (float)location[1]
            && x < (float)location[0] + 981.0F * this.scale
            && y < (float)location[1] + 528.0F * this.scale;
      }
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // A down touch outside the panel returns false, so the touch goes to what lies
      // beneath; gestures that start inside are delivered as usual.
      return event.getActionMasked() == MotionEvent.ACTION_DOWN && !this.hitScreen(event.getRawX(), event.getRawY()) ? false : super.dispatchTouchEvent(event);
   }

   private void releaseData() {
      if (this.catalog != null) {
         this.catalog.release();
      }

      if (this.history != null) {
         this.history.release();
      }

      this.history = null;
      this.catalog = null;
   }

   /**
    * Closes, drops all views and frees catalog, history, icons and art; the view cannot be
    * reopened after this.
    */
   void release() {
      this.close();
      this.removeAllViews();
      this.releaseData();
      this.icons.release();
      this.art.release();
   }

   /**
    * Returns the 12-slot context described above updateNow, or something that updateNow ignores.
    */
   private static native long[] nativeContext();

   /**
    * Kind 0 returns the catalog packet, 1 a buy result and 2 the history, each for the given epoch
    * and revision; null when not available.
    */
   private static native byte[] nativePacket(int epoch, int kind, int revision);

   /**
    * Kind 0 requests the catalog, 1 a purchase and 2 the history; returns whether the request was
    * handed off.
    */
   private static native boolean nativeAction(int epoch, int kind, int revision, int productId, int quantity, long requestId, int language);

   /**
    * Callbacks into the surrounding UI for notices, item names, tooltips and confirmation dialogs.
    */
   interface Host {
      void notice(String message);

      String name(int vnum);

      void inspect(int vnum, float x, float y, String duration);

      void hideTooltip();

      /**
       * onConfirm runs when the user accepts and onCancel when the user declines; this view bumps
       * confirmSerial on cancel.
       */
      void confirm(String message, String detail, Runnable onConfirm, Runnable onCancel);

      default void inspectService(String title, String description, float x, float y) {}

      /**
       * Without its own override, dismissing control tooltips hides all tooltips.
       */
      default void dismissControlTooltip() {
         hideTooltip();
      }
   }
}
