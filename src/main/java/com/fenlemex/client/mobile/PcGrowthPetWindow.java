/*
 * Builds a pet window as a FrameLayout from a JSON layout model. load reads layout.json from the
 * assets, keeps its skillNames table in a static field and returns the model. The constructor then
 * walks the model's nodes and creates absolutely positioned widgets. Each widget is registered
 * under its node name and its page string, so callers later fill text, icons, skill images and
 * progress bars by name, and switch pages with page. The title bar draws from titleArt, which
 * stays empty until loadTitleArt fills it.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pet window built from the bundled layout JSON. */
final class PcGrowthPetWindow extends FrameLayout {
    private static final String ROOT = "pc/ui/growth_pet/";
    private static final Pattern LOCALE = Pattern.compile("@locale:([A-Z0-9_]+)");
    /**
     * Shared by every instance and assigned only by load. It stays null until a load succeeds, and
     * a failed load leaves any earlier value in place.
     */
    private static JSONObject skillNames;

    private final Typeface font;
    private final Function<String, String> translate;
    /**
     * Slot widgets are keyed as name:index. A repeated name replaces the map entry, but the
     * earlier view stays in the layout.
     */
    private final Map<String, View> widgets = new HashMap<>();
    /**
     * An empty page string marks a view that page keeps visible on every page.
     */
    private final Map<View, String> pages = new HashMap<>();
    /**
     * Holds the left, center and right pieces, in that order.
     */
    private final Bitmap[] titleArt = new Bitmap[3];
    final int width;
    final int height;

    /**
     * Looks up the current language's object and then the id as a string key. Returns null if load
     * never succeeded, the language is absent or the id has no entry.
     */
    static String skillName(int id) {
        JSONObject language = skillNames == null ? null : skillNames.optJSONObject(PcGameLocale.language());
        return language == null ? null : language.optString(Integer.toString(id), null);
    }

    /**
     * Width and height default to 0 when the model lacks them. Nodes are added in array order, so
     * later nodes draw above earlier ones, and a model without a nodes array throws here.
     */
    PcGrowthPetWindow(Context c, Typeface font, PcThinBoard board, JSONObject m, Function<String, String> translate) {
        super(c);
        this.font = font;
        this.translate = translate;
        width = m.optInt("width");
        height = m.optInt("height");
        setClickable(true);
        for (int i = 0, l = m.optJSONArray("nodes").length(); i < l; i++) add(m.optJSONArray("nodes").optJSONObject(i), board);
    }

    /**
     * Reads the whole asset in 4096-byte chunks and decodes it as UTF-8. It returns null on any
     * I/O or JSON failure, so callers must check before constructing a window.
     */
    static JSONObject load(AssetManager assets) {
        try (InputStream in = PcAssets.open(assets, ROOT + "layout.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            JSONObject model = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            skillNames = model.optJSONObject("skillNames");
            return model;
        } catch (IOException | JSONException e) {
            Log.e("GrowthPet", "PC pet window assets unavailable", e);
            return null;
        }
    }

    /**
     * Cases that break fall through to the final put with the node's page. Cases that return
     * either place their own views or, for unknown types, add nothing.
     */
    private void add(JSONObject n, PcThinBoard board) {
        String name = n.optString("name"), type = n.optString("type");
        int x = n.optInt("x"), y = n.optInt("y"), w = n.optInt("width"), h = n.optInt("height");
        View view; int gravity = Gravity.NO_GRAVITY;
        switch (type) {
            case "board":
                // A board node sets the background for the whole window instead of adding a child,
                // so its own coordinates are ignored.
                if (board != null) setBackground(board.create(getResources(), width, height));
                return;
            case "titlebar":
                view = new View(getContext()) {
                    @Override protected void onDraw(Canvas c) {
                        PcTitleBar.draw(c, new Paint(Paint.FILTER_BITMAP_FLAG), titleArt[0], titleArt[1], titleArt[2], 0f, 0f, getWidth());
                    }
                };
                // The height is fixed at 23 whatever the node says, and the empty page keeps the
                // bar on every page.
                put(name, view, x, y, w, 23, ""); return;
            case "button", "toggle_button":
                Button b = new Button(getContext()); view = b; style(b, n); b.setAllCaps(false); b.setPadding(0, 0, 0, 0); b.setMinimumWidth(0); b.setMinimumHeight(0);
                Bitmap normal = bitmap(n.optString("default_image"));
                // Without a default image the button gets no background, but it is still added.
                if (normal == null) { b.setBackground(null); break; }
                StateListDrawable states = new StateListDrawable();
                Bitmap down = bitmap(n.optString("down_image")), disabled = bitmap(n.optString("disable_image"));
                // StateListDrawable uses the first matching entry, so disabled art wins over
                // pressed art, and the empty state set must come last as the fallback.
                if (disabled != null) states.addState(new int[] {-android.R.attr.state_enabled}, drawable(disabled));
                if (down != null) states.addState(new int[] {android.R.attr.state_pressed}, drawable(down));
                states.addState(new int[0], drawable(normal)); b.setBackground(states); break;
            case "image", "expanded_image", "ani_image":
                ImageView image = new ImageView(getContext()); view = image; image.setScaleType(ImageView.ScaleType.FIT_XY);
                JSONArray frames = n.optJSONArray("frames");
                // Animated images show only their first frame.
                image.setImageBitmap(bitmap(frames == null ? n.optString("image") : frames.optString(0))); break;
            case "slot", "grid_table":
                JSONArray slots = n.optJSONArray("slot");
                if (slots == null) return;
                Bitmap slotArt = bitmap(n.optString("image"));
                for (int i = 0; i < slots.length(); i++) {
                    // Slot offsets are relative to the node, and the size defaults to 32 by 32.
                    // For example, slot index 4 with x 40 in a node named Bag at x 10 lands at 50
                    // under the key Bag:4.
                    JSONObject s = slots.optJSONObject(i); int slot = s.optInt("index"), size = s.optInt("width", 32);
                    ImageView v = new ImageView(getContext()); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    if (slotArt != null) v.setBackground(drawable(slotArt));
                    put(name + ":" + slot, v, x + s.optInt("x"), y + s.optInt("y"), size, s.optInt("height", 32), n.optString("page"));
                }
                return;
            case "text":
                TextView text = new TextView(getContext()); view = text; style(text, n); boolean center = "center".equals(n.optString("text_horizontal_align")) || "center".equals(n.optString("all_align"));
                // Text boxes default to 166 by 16. Centered text treats x as its center, so x 100
                // with width 166 gives a left edge of 100 - 83 = 17.
                gravity = center ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL; w = w > 0 ? w : 166; h = h > 0 ? h : 16; if (center) x -= w / 2;
                // A TitleName with negative x is centered in the window after the shift: a window
                // width of 300 and w 166 give (300 - 166) / 2 = 67. all_align center also treats y
                // as the vertical center.
                if ("TitleName".equals(name) && x < 0) x = (width - w) / 2; text.setGravity(gravity); if ("center".equals(n.optString("all_align"))) y -= h / 2; break;
            case "editline":
                EditText edit = new PcIntroEditText(getContext());
                view = edit; style(edit, n); edit.setBackground(null); edit.setPadding(0, 0, 0, 0); edit.setSingleLine(true);
                // The length limit defaults to 12 characters.
                edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(n.optInt("input_limit", 12))}); edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); break;
            default: return;
        }
        put(name, view, x, y, w, h, n.optString("page"));
    }

    /**
     * The art comes from the inventory folder, not ROOT.
     */
    void loadTitleArt() {
        String[] n = {"left", "center", "right"};
        for (int i = 0; i < 3; i++) titleArt[i] = PcUiTextures.load(getContext().getAssets(), "pc/ui/inventory/titlebar_" + n[i] + ".tga");
    }

    /**
     * Each call adds another view. Calling it twice leaves both on screen, and PanelTitle then
     * refers only to the newest. The title is inset 25 px on each side.
     */
    void setTitle(String value) {
        TextView title = new TextView(getContext());
        title.setText(value); title.setTypeface(font); PcTextSizes.set(title, android.util.TypedValue.COMPLEX_UNIT_PX, 12f, 0); title.setTextColor(0xFFECD391);
        title.setGravity(Gravity.CENTER); title.setIncludeFontPadding(false); put("PanelTitle", title, 25, 8, width - 50, 20, "");
    }

    /**
     * An empty path yields null instead of loading ROOT itself, so missing image keys simply give
     * no picture.
     */
    private Bitmap bitmap(String path) { return path.isEmpty() ? null : PcUiTextures.load(getContext().getAssets(), ROOT + path); }
    private BitmapDrawable drawable(Bitmap b) { return new BitmapDrawable(getResources(), b); }

    private void style(TextView t, JSONObject n) {
        // The color is parsed as a long so that ARGB values above the int range are accepted; the
        // cast keeps the bits. The default is opaque white.
        PcTextSizes.set(t, android.util.TypedValue.COMPLEX_UNIT_PX, 12f, 0); t.setTextColor((int)n.optLong("color", 0xFFFFFFFFL)); t.setTypeface(font);
        t.setIncludeFontPadding(false); String raw = n.optString("text"); Matcher m = LOCALE.matcher(raw);
        // quoteReplacement keeps any $ or \ in a translation literal, and text without
        // placeholders is copied unchanged.
        StringBuffer out = new StringBuffer(); while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(translate.apply(m.group(1)))); m.appendTail(out); t.setText(out);
    }

    void put(String name, View view, int x, int y, int w, int h, String page) {
        // Position is set through top-left margins, so x and y are absolute offsets inside the
        // window.
        LayoutParams p = new LayoutParams(w, h, Gravity.TOP | Gravity.LEFT); p.leftMargin = x; p.topMargin = y; addView(view, p); widgets.put(name, view); pages.put(view, page);
    }

    void page(String current, int tab) {
        // A view is shown if its page is empty or matches current, and hidden otherwise.
        for (var e : pages.entrySet()) e.getKey().setVisibility(e.getValue().isEmpty() || e.getValue().equals(current) ? VISIBLE : GONE);
        // Then only Tab_0{tab} stays visible among Tab_01 to Tab_03, so a tab outside 1 to 3 hides
        // all three.
        for (int i = 1; i <= 3; i++) { View v = widgets.get("Tab_0" + i); if (v != null) v.setVisibility(i == tab ? VISIBLE : GONE); }
    }

    /**
     * Unknown names and widgets that are not TextViews are ignored.
     */
    void setText(String name, String value) { Object v = widgets.get(name); if (v instanceof TextView t) t.setText(value); }
    void icon(String name, Bitmap b) { Object v = widgets.get(name); if (v instanceof ImageView i) i.setImageBitmap(b); }
    void skill(String name, String file) {
        // The tag remembers the last file so the same image is not reloaded. file must not be
        // null, and an empty file clears the image.
        Object v = widgets.get(name); if (!(v instanceof ImageView i) || file.equals(i.getTag())) return;
        i.setTag(file); i.setImageBitmap(bitmap(file));
    }

    void progress(String name, double pct) {
        View bar = widgets.get(name); if (bar == null) return;
        // pct is clamped to 0..1 and applied to the layout width, not the measured width. For
        // example, width 120 and pct 0.25 show 30 px.
        int width = Math.round(bar.getLayoutParams().width * (float)Math.max(0, Math.min(pct, 1)));
        bar.setClipBounds(new Rect(0, 0, width, bar.getLayoutParams().height));
    }

    View widget(String name) {
        return widgets.get(name);
    }

    /**
     * Replaces any earlier listener, and unknown names are ignored.
     */
    void action(String name, Runnable run) { View v = widgets.get(name); if (v != null) v.setOnClickListener(x -> run.run()); }
}
