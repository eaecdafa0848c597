/*
 * Pulls actor label rows from native code, turns them into nameplate bitmaps (name line, guild
 * line and mark, radio, AFK, shop sign, speech bubble, flag and platform badges, target gauge) and
 * pushes their ARGB pixels back through nativeRaster, keyed by actor vid and a slot kind. onDraw
 * drives everything each frame: refreshLabels rebuilds the label cache when the native revision or
 * a local setting changes, the gauge is polled, then each label's shop slot and composite are
 * uploaded when stale. The published and shopPublished flags on each Label are the dirty markers
 * that settings changes clear and publish sets. The paint, the transferPixels buffer and the
 * caches are shared by all raster helpers, so they run on the drawing thread in sequence. The view
 * itself draws nothing; it only keeps redrawing while shown.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** World nameplates rasterized here and handed to native code. */
final class PcNameplatesView extends View {
    /**
     * Per-actor cache. The text, colour and flag fields are compared against each new row to
     * decide whether to re-raster. The composedTail and composedRadioFrame fields record what the
     * last upload contained, so onDraw can detect a new speech tail or radio frame.
     */
    private static final class Label {
        String level; String title; String name; String guild; Bitmap bitmap;
        int titleColor; int color; boolean aggressive; boolean published;
        boolean afk; Bitmap afkBitmap; PcChatTails.Tail composedTail; int composedRadioFrame = -1;
        String radio = ""; Bitmap radioBitmap;
        String shop = ""; int shopType; Bitmap shopBitmap; boolean shopPublished;
        int voiceMode; String country = ""; int clientPlatform; int nameWidth;
    }
    /**
     * One bitmap placed at an offset from the actor anchor at (0,0); publish unions the tiles'
     * bounds to size the composite.
     */
    private static final class Tile {
        final Bitmap bitmap; final int x; final int y;
        Tile(Bitmap bitmap, int x, int y) { this.bitmap = bitmap; this.x = x; this.y = y; }
    }
    /**
     * The argument is the last revision received, or -1 after a local change. The first element of
     * the result is parsed as the new revision and the rest are tab-separated rows; null or empty
     * means nothing to apply.
     */
    private static native String[] nativeLabels(int revision);
    /**
     * The kind selects the slot: 0 is the composite nameplate, 1 the shop sign and 3 the speech
     * bubble. Zero size with null pixels clears that slot. The origin is the bitmap's top-left
     * offset from the actor anchor.
     */
    static native void nativeRaster(long vid, int width, int height, float originX, float originY,
            int kind, int[] pixels);
    /**
     * onDraw accepts only three-element results, reading the first element as an unsigned vid.
     */
    private static native int[] nativePlayerGauge();

    private final PcPlayerGaugeState playerGauge = new PcPlayerGaugeState();
    /**
     * Left slot, center slot, right slot and red fill; if any is missing, onDraw draws plain
     * rectangles instead.
     */
    private final Bitmap[] gaugeParts = new Bitmap[4];
    /**
     * Created lazily at 100x8, then erased and redrawn in place on each gauge change.
     */
    private Bitmap gaugeBitmap;
    private long nextGaugePoll;

    /**
     * The -1 sentinels make the first refresh treat every setting as changed. optionMask never
     * equals a real 0..3 mask, so the first call always sets mobLevel and mobAggressive.
     */
    private int revision = -1, localeRevision = -1, markRevision = -1, optionMask = -1, fontRevision = -1;
    /**
     * Uptime in ms of the next nativeLabels call. It is zeroed whenever a setting changes so the
     * next frame polls at once.
     */
    private long nextMetadataPoll;
    private boolean mobLevel = true, mobAggressive = true, countryVisible;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint();
    private final LongSparseArray<Label> labels = new LongSparseArray<>();
    private final PcChatTails tails = new PcChatTails();
    private final PcNameFont pcNameFont;
    /**
     * drawingSpeech is true only inside rasterSpeech. It makes rasterLabel skip pcNameFont and use
     * the speech size step for spacing.
     */
    private PcShopTitleRenderer shopRenderer; private PcRadioCatalog radioCatalog; private boolean drawingSpeech;
    private final Bitmap radioIcon; private final Bitmap[] radioNotes = new Bitmap[3];
    private final Bitmap[] voiceIcons = new Bitmap[4]; private final Bitmap[] platformIcons = new Bitmap[4];
    /**
     * Grows to the largest width*height uploaded and never shrinks. Both publish and the shop
     * upload in onDraw reuse it.
     */
    private int[] transferPixels = new int[0]; private boolean platformVisible = true;
    /**
     * Caches by emoji name, including null for missing assets, so a failed load is not retried.
     */
    private final Map<String, Bitmap> speechIcons = new HashMap<>();
    private final Map<String, Bitmap> countryIcons = new HashMap<>();

    /** Loads and caches the scaled server flag for a two-letter code; null when unavailable. */
    private Bitmap countryIcon(String code) {
        // Only two lowercase letters pass. "en" maps to the "uk" asset, and the mapped code is the
        // cache key.
        if (!code.matches("[a-z]{2}")) return null;
        if (code.equals("en")) code = "uk";
        // containsKey rather than get, so a cached null for a missing flag returns without
        // reloading.
        if (countryIcons.containsKey(code)) return countryIcons.get(code);
        Bitmap result = null;
        PcUiSubImage marker = PcUiSubImage.load(getContext().getAssets(),
                "pc/ui/target-info/server_flag_" + code + ".sub");
        if (marker != null) {
            Bitmap atlas = PcUiTextures.loadAtlas(getContext().getAssets(),
                    "pc/ui/target-info/", marker.atlasName);
            if (atlas != null) {
                Bitmap crop = Bitmap.createBitmap(atlas, marker.source.left, marker.source.top,
                        marker.source.width(), marker.source.height());
                // Scales to 80%, rounded, at least 1 pixel; for example a 20x14 crop becomes 16x11
                // (11.2 rounds to 11).
                int width = Math.max(1, Math.round(crop.getWidth() * 0.80f));
                int height = Math.max(1, Math.round(crop.getHeight() * 0.80f));
                result = Bitmap.createScaledBitmap(crop, width, height, true);
            }
        }
        countryIcons.put(code, result);
        return result;
    }
    /** Shows or hides client-platform badges and republishes every label. */
    void setPlatformVisible(boolean visible) {
        // Skipping an unchanged value avoids republishing every label.
        if (platformVisible == visible) return;
        platformVisible = visible;
        // Clearing published makes onDraw call publish for every label on the next frame, adding
        // or dropping the badge tile.
        for (int i = 0; i < labels.size(); i++) labels.valueAt(i).published = false;
        invalidate();
    }

    /**
     * Draws a 13x11 badge in code: four blue squares for 1, a green rounded shape with two lines
     * and white dots for 2, and a light grey shape for any other value. The constructor uses it
     * only for 1 and 2.
     */
    private static Bitmap platformIcon(int platform) {
        Bitmap result = Bitmap.createBitmap(13, 11, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (platform == 1) {
            paint.setColor(0xFF46A8F2);
            canvas.drawRect(1, 1, 6, 5, paint); canvas.drawRect(7, 1, 12, 5, paint);
            canvas.drawRect(1, 6, 6, 10, paint); canvas.drawRect(7, 6, 12, 10, paint);
            return result;
        }
        if (platform == 2) {
            paint.setColor(0xFFA4C639);
            canvas.drawRoundRect(1, 3, 12, 10, 2, 2, paint);
            paint.setStrokeWidth(1); canvas.drawLine(3, 3, 1, 0, paint); canvas.drawLine(10, 3, 12, 0, paint);
            paint.setColor(Color.WHITE); canvas.drawCircle(4, 5, .8f, paint); canvas.drawCircle(9, 5, .8f, paint);
            return result;
        }
        paint.setColor(0xFFE8E8E8); canvas.drawCircle(6, 6, 4, paint); canvas.drawCircle(9, 5, 3, paint);
        // CLEAR punches a transparent circle into the grey already drawn. The xfermode is reset
        // afterwards so the rotated oval paints normally.
        paint.setColor(Color.TRANSPARENT); paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle(11, 4, 2, paint); paint.setXfermode(null); paint.setColor(0xFFE8E8E8);
        canvas.rotate(-25, 8, 2); canvas.drawOval(7, 0, 10, 3, paint);
        return result;
    }

    /**
     * If the shop renderer or radio catalog fails to load, it stays null: signs for types other
     * than 255 become null, and radio text stays empty.
     */
    PcNameplatesView(Context context, Typeface font) {
        super(context);
        if (font != null) paint.setTypeface(font);
        paint.setTextSize(11f); pcNameFont = PcNameFont.load(context.getAssets());
        String[] parts = {"gauge_slot_left.tga", "gauge_slot_center.tga",
                "gauge_slot_right.tga", "gauge_red.tga"};
        for (int i = 0; i < 4; i++) gaugeParts[i] = PcUiTextures.load(context.getAssets(),
                "pc/ui/target/" + parts[i]);
        try { shopRenderer = new PcShopTitleRenderer(context, pcNameFont, font); }
        catch (IOException error) { Log.w("Korhan2Mobile", "Original PC shop titles unavailable", error); }
        try { radioCatalog = PcRadioCatalog.load(context.getAssets()); }
        catch (IOException error) { Log.w("Korhan2Mobile", "Radio text-tail catalog missing", error); }
        radioIcon = PcUiTextures.load(context.getAssets(), "pc/ui/radio/radio_listening.tga");
        for (int i = 0; i < 3; i++) radioNotes[i] = PcUiTextures.load(context.getAssets(),
                "pc/ui/radio/radio_notes_" + (i + 1) + ".tga");
        // Index 0 of voiceIcons and platformIcons stays null, so mode 0 and platform 0 add no tile
        // in publish.
        voiceIcons[1] = PcUiTextures.load(context.getAssets(), "pc/ui/game/windows/name_voice_player.tga");
        voiceIcons[2] = PcUiTextures.load(context.getAssets(), "pc/ui/game/windows/name_voice_party.tga");
        voiceIcons[3] = PcUiTextures.load(context.getAssets(), "pc/ui/game/windows/name_voice_guild.tga");
        platformIcons[1] = platformIcon(1);
        platformIcons[2] = platformIcon(2);
        platformIcons[3] = PcUiTextures.load(context.getAssets(),
                "pc/ui/game/windows/client_platform_ios.png");
        // Not interactive and hidden from accessibility.
        setClickable(false); setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // A GONE view is not drawn, so no polling or uploads happen until it is made visible.
        setVisibility(GONE);
    }

    void chatEpoch(int value) { tails.setEpoch(value); }

    void chat(PcChatFeed.Line line, String text) {
        // Tails are stamped with uptime, the same clock onDraw passes to tails.get.
        tails.accept(line, text, SystemClock.uptimeMillis()); invalidate();
    }
    void clearChat() { tails.clear(); }

    /**
     * Local settings are checked every call; the native poll and the row rebuild run at most every
     * 150 ms.
     */
    private void refreshLabels(long now) {
        // A text-size change forces the next poll to re-rasterize every actor at the new paint
        // size.
        if (fontRevision != PcTextSizePolicy.revision()) {
            fontRevision = PcTextSizePolicy.revision(); revision = -1; nextMetadataPoll = 0;
            for (int i = 0; i < labels.size(); i++) labels.valueAt(i).published = false;
            markRevision = -1; PcTextSizes.paint(paint, 11f, 1);
        }
        // Toggling country flags only republishes, because the flag is added as a tile in publish,
        // not baked into the label bitmap.
        boolean countries = getContext().getSharedPreferences("world_graphics", 0)
                .getBoolean("country_labels", false);
        if (countryVisible != countries) {
            countryVisible = countries;
            for (int i = 0; i < labels.size(); i++) labels.valueAt(i).published = false;
        }
        // marksChanged also forces every row in this poll to re-raster, since guild mark bitmaps
        // may differ.
        boolean marksChanged = markRevision != PcGuildMarks.INSTANCE.revision();
        if (marksChanged) { markRevision = PcGuildMarks.INSTANCE.revision(); revision = -1; nextMetadataPoll = 0; }
        SharedPreferences graphics = getContext()
                .getSharedPreferences("world_graphics", 0);
        // Bit 1 is mob_level and bit 2 is mob_aggressive; both on gives 3.
        int options = (graphics.getBoolean("mob_level", true) ? 1 : 0)
                | (graphics.getBoolean("mob_aggressive", true) ? 2 : 0);
        if (options != optionMask) {
            optionMask = options; mobLevel = (options & 1) != 0; mobAggressive = (options & 2) != 0;
            revision = -1; nextMetadataPoll = 0;
        }
        if (localeRevision != PcGameLocale.revision()) {
            localeRevision = PcGameLocale.revision(); revision = -1; nextMetadataPoll = 0;
        }
        if (now < nextMetadataPoll) return;
        nextMetadataPoll = now + 150L;
        String[] lines = nativeLabels(revision);
        if (lines == null || lines.length == 0) return;
        revision = Integer.parseInt(lines[0]);
        // The cache is rebuilt from this row set. Unchanged actors keep their old Label with its
        // bitmaps and flags; actors absent from the rows are cleared below.
        LongSparseArray<Label> previous = labels.clone(); labels.clear();
        for (int index = 1; index < lines.length; index++) {
            // A limit of -1 keeps trailing empty fields, so column indexes stay stable when the
            // last values are blank.
            String[] field = lines[index].split("\t", -1);
            // Rows carry 15 to 19 tab-separated fields.
            if (field.length < 15 || field.length > 19) continue;
            // Columns used: 0 vid, 1 level, 2 usage, 3 raw name, 4 guild, 5 passed to actorName
            // and color, 6 alignment, 7 radio id, 8 aggression bits, 9 shop, 10 shop type, 11
            // voice, 12 guild grade, 13 platform, 14 colour flag, then optional 15 mark id, 16
            // country, 17 colour, 18 AFK.
            Label label = new Label();
            int usage = Integer.parseInt(field[2]);
            // Usage 6 always shows the level; other usages show it only when mob_level is on.
            label.level = usage == 6 || mobLevel ? PcNameplateStyle.level(usage, Integer.parseInt(field[1])) : "";
            PcLocaleCatalog locale = PcGameLocale.current();
            label.name = locale.actorName(usage, Integer.parseInt(field[5]), field[3]);
            label.guild = field[4];
            int guildGrade = Integer.parseInt(field[12]);
            label.clientPlatform = Integer.parseInt(field[13]);
            // Country and AFK apply only to usage 6 and only when the row is long enough to carry
            // them.
            label.country = field.length > 16 && usage == 6 ? field[16] : "";
            label.afk = field.length >= 19 && usage == 6 && "1".equals(field[18]);
            // Guild leader grades prefix the guild name.
            if (!label.guild.isEmpty()
                    && (guildGrade == 3 || guildGrade == 2)) {
                // Grade 3 uses the GRADE0 prefix text and grade 2 the GRADE1 text.
                label.guild = locale.text(guildGrade == 3 ? "GUILD_LEADER_GRADE0" : "GUILD_LEADER_GRADE1") + label.guild;
            }
            label.shop = field[9]; label.shopType = Integer.parseInt(field[10]);
            label.voiceMode = PcNameplateStyle.voiceMode(Integer.parseInt(field[11]));
            // Shop type 255 replaces the name with the formatted owner string, filling either
            // placeholder style with the raw name. It also hides the level; later steps force
            // yellow and the boxed sign.
            if (label.shopType == 255) {
                label.name = locale.text("IKASHOP_SHOP_OWNER_NAME_FORMAT")
                        .replace("{}", field[3]).replace("%s", field[3]);
                label.level = "";
            }
            // A row whose resolved name is empty is dropped. If the actor existed before, the
            // removal loop below treats it as gone.
            if (label.name.isEmpty()) continue;
            int alignment = Integer.parseInt(field[6]);
            label.title = usage == 6 ? locale.alignmentTitle(alignment) : "";
            if (!label.title.isEmpty()) label.title += " ";
            label.titleColor = PcLocaleCatalog.alignmentColor(alignment);
            label.color = PcNameplateStyle.color(usage, Integer.parseInt(field[5]));
            // Colour precedence, later wins: style colour, the column 14 flag, the column 17
            // value, then yellow for shop type 255. Column 17 is parsed as a long and cast, so
            // unsigned ARGB values such as 4294901760 fit.
            if (usage == 6 && "1".equals(field[14])) label.color = 0xFF80C0FF;
            if (usage == 6 && field.length >= 18) label.color = (int) Long.parseLong(field[17]);
            if (label.shopType == 255) label.color = 0xFFFFFF00;
            label.aggressive = mobAggressive
                    && PcNameplateStyle.aggressive(Long.parseLong(field[8]));
            // The name-line width places the voice, platform and flag tiles in publish. It uses
            // the same font choice as rasterLabel: pcNameFont when it supports the text, otherwise
            // the paint.
            String measured = label.level + label.title + label.name;
            label.nameWidth = pcNameFont != null && pcNameFont.supports(measured)
                    ? pcNameFont.width(measured) : (int)Math.ceil(paint.measureText(measured));
            if (usage == 6 && radioCatalog != null)
                label.radio = radioCatalog.listening(Integer.parseInt(field[7]));
            long id = Long.parseLong(field[0]);
            Label old = previous.get(id);
            // Any visible difference, or a guild-mark change, gives a fresh Label with published
            // and shopPublished false, so both slots are re-uploaded. Otherwise the old Label and
            // its upload state carry over.
            if (marksChanged || old == null || !old.level.equals(label.level)
                    || !old.title.equals(label.title) || !old.name.equals(label.name)
                    || !old.guild.equals(label.guild) || !old.radio.equals(label.radio)
                    || old.color != label.color || old.afk != label.afk
                    || !old.shop.equals(label.shop) || old.shopType != label.shopType
                    || old.voiceMode != label.voiceMode
                    || old.clientPlatform != label.clientPlatform
                    || !old.country.equals(label.country) || old.nameWidth != label.nameWidth
                    || old.titleColor != label.titleColor || old.aggressive != label.aggressive) {
                label.bitmap = rasterLabel(label.level, label.title, label.name, label.guild,
                        label.titleColor, label.color, label.aggressive);
                // A mark is added only when column 15 exists and the guild is non-empty.
                // withGuildMark returns the label unchanged when the mark is null.
                if (field.length >= 16 && !label.guild.isEmpty())
                    label.bitmap = withGuildMark(label.bitmap, label.guild,
                            PcGuildMarks.INSTANCE.get(Integer.parseInt(field[15])));
                if (!label.radio.isEmpty()) label.radioBitmap = rasterLabel("", "", label.radio, "", 0xFFFFFFFF, 0xFFF4C64C, false);
                if (label.afk) label.afkBitmap = rasterLabel("", "", "[AFK]", "", 0xFFFFFFFF, 0xFFFFFF00, false);
                if (!label.shop.isEmpty()) {
                    // A null shop bitmap is later uploaded as a cleared slot 1.
                    label.shopBitmap = label.shopType == 255
                            ? rasterIkarusSign(label.shop)
                            : (shopRenderer == null ? null : shopRenderer.raster(label.shop, label.shopType));
                }
                labels.put(id, label);
            } else {
                labels.put(id, old);
            }
        }
        // Actors present before but missing now lose their chat tail and all three native slots.
        for (int index = 0; index < previous.size(); index++) {
            long removed = previous.keyAt(index);
            if (labels.get(removed) == null) {
                // Clear the native rasters of actors that are gone.
                tails.remove(removed);
                nativeRaster(removed, 0, 0, 0, 0, 0, null);
                nativeRaster(removed, 0, 0, 0, 0, 1, null);
                nativeRaster(removed, 0, 0, 0, 0, 3, null);
            }
        }
    }

    /**
     * Draws the text in black at four one-pixel offsets, then in the fill colour on top, giving a
     * one-pixel outline. It leaves the shared paint set to the fill colour.
     */
    private void outlined(Canvas canvas, String value, float x, float y, int color) {
        paint.setColor(0xff000000); canvas.drawText(value, x-1, y, paint);
        canvas.drawText(value, x+1, y, paint); canvas.drawText(value, x, y-1, paint);
        canvas.drawText(value, x, y+1, paint); paint.setColor(color);
        canvas.drawText(value, x, y, paint);
    }

    /** Composes a speech bubble raster from text runs and chat emoji icons. */
    private Bitmap rasterSpeech(String value) {
        float previous = paint.getTextSize();
        drawingSpeech = true;
        PcTextSizes.paint(paint, 11f, 4);
        List<PcChatEmoji.Run> runs = PcChatEmoji.runs(PcChatEmoji.filter(value));
        ArrayList<Bitmap> items = new ArrayList<>(); ArrayList<Integer> advances = new ArrayList<>();
        ArrayList<Boolean> textRuns = new ArrayList<>(); int widthSum = 6; int height = 15;
        for (PcChatEmoji.Run run : runs) {
            boolean text = run.image.isEmpty();
            // Emoji bitmaps come from the cache and are kept; only the per-run text bitmaps are
            // recycled after drawing.
            if (!text && !speechIcons.containsKey(run.image)) speechIcons.put(run.image,
                    PcUiTextures.load(getContext().getAssets(),
                            "pc/ui/chat-emoji/" + run.image + ".png"));
            Bitmap item = text ? rasterLabel("", "", run.text, "", 0xffffffff, 0xffffffff, false)
                    : speechIcons.get(run.image);
            if (item == null) continue;
            int advance = text ? Math.max(0, item.getWidth()-6) : item.getWidth();
            items.add(item); advances.add(advance); textRuns.add(text);
            height = Math.max(height, item.getHeight()); widthSum += advance;
        }
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.min(2048, widthSum)), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result); int x = 3;
        for (int i = 0; i < items.size(); i++) {
            Bitmap item = items.get(i); canvas.drawBitmap(item, x - (textRuns.get(i) ? 3 : 0), height-item.getHeight(), bitmapPaint);
            x += advances.get(i); if (textRuns.get(i)) item.recycle();
        }
        PcTextSizes.paint(paint, previous - PcTextSizePolicy.step(1), 1); drawingSpeech = false;
        return result;
    }
    /** Draws a shop name on a translucent boxed sign. */
    private Bitmap rasterIkarusSign(String value) {
        Bitmap label = rasterLabel("", "", value, "", 0xffffffff, 0xff7ae75d, false);
        Bitmap result = Bitmap.createBitmap(label.getWidth()+16, label.getHeight()+6,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result); paint.setColor(0x73000000);
        canvas.drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
        paint.setColor(0xd9000000); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1);
        canvas.drawRect(.5f, .5f, result.getWidth()-.5f, result.getHeight()-.5f, paint);
        paint.setStyle(Paint.Style.FILL); canvas.drawBitmap(label, 8, 3, bitmapPaint);
        label.recycle(); return result;
    }
    /**
     * Prefers pcNameFont outside speech and falls back to paint text if it returns null. Width is
     * the larger of the name line and the guild, plus 6, capped at 2048. The star width is counted
     * on both sides, so centering the body leaves room for the trailing star.
     */
    private Bitmap rasterLabel(String level, String title, String name, String guild,
            int titleColor, int color, boolean aggressive) {
        if (pcNameFont != null && !drawingSpeech) {
            Bitmap original = pcNameFont.label(level, title, name, guild, titleColor, color,
                    aggressive);
            if (original != null) return original;
        }
        float body = paint.measureText(level + title + name);
        float prefix = aggressive ? paint.measureText("*") + 1 : 0;
        float measuredWidth = Math.max(body + prefix * 2, paint.measureText(guild)) + 6f;
        int width = Math.min(2048, (int)Math.ceil(measuredWidth));
        int guildSpace = Math.max(0, PcTextSizePolicy.step(drawingSpeech
                ? 4 : 1));
        // With no guild and a guildSpace of 0, height is 1+14=15 with the name baseline at 13.
        // With a guild, height is 16+14=30, the name baseline is 28, and the guild is drawn at
        // baseline 13.
        Bitmap result = Bitmap.createBitmap(width, (guild.isEmpty()?1:guildSpace+16)+14+guildSpace,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        float start = (width - body) / 2f;
        float base = (guild.isEmpty() ? 1 : guildSpace + 16) + 12f;
        // The level is always drawn in fixed green; each run starts where the previous measured
        // run ended.
        outlined(canvas, level, start, base, 0xff98ff33); start += paint.measureText(level);
        outlined(canvas, title, start, base, titleColor); start += paint.measureText(title);
        outlined(canvas, name, start, base, color); start += paint.measureText(name);
        if (aggressive) outlined(canvas, "*", start + 1f, base, color);
        if (!guild.isEmpty()) outlined(canvas, guild, (width - paint.measureText(guild)) / 2f,
                13f, 0xffefd3ff);
        return result;
    }

    /** Draws the guild mark to the left of the guild line. */
    private Bitmap withGuildMark(Bitmap label, String guild, Bitmap mark) {
        if (label == null || mark == null) return label;
        int guildWidth = pcNameFont != null && pcNameFont.supports(guild)
                ? pcNameFont.width(guild) : (int) Math.ceil(paint.measureText(guild));
        int width = Math.max(label.getWidth(), guildWidth + 30);
        Bitmap result = Bitmap.createBitmap(width, label.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Rows below 15 stay centered; the top rows shift 12 pixels right to make room for the mark.
        int labelX = (width - label.getWidth()) / 2;
        canvas.save(); canvas.clipRect(0, 15, width, label.getHeight());
        canvas.drawBitmap(label, labelX, 0, bitmapPaint); canvas.restore();
        canvas.save(); canvas.clipRect(0, 0, width, 15);
        canvas.drawBitmap(label, labelX + 12, 0, bitmapPaint); canvas.restore();
        canvas.drawBitmap(mark, (width - guildWidth - 24) / 2f, 1f, bitmapPaint);
        label.recycle(); return result;
    }

    /** Uploads or clears one actor's composite label and speech raster. */
    private void publish(long vid, Label label, PcChatTails.Tail tail, int radioFrame) {
        ArrayList<Tile> tiles = new ArrayList<>(5);
        // Shop type 255 uses a fixed baseline of 31; otherwise the layout lowers it when a speech
        // tail is present.
        int baseline = label.shopType == 255 ? 31 : (int)PcTextTailLayout.nameBaseline(0, tail != null, 1f);
        tiles.add(new Tile(label.bitmap, -label.bitmap.getWidth()/2,
                baseline-(label.bitmap.getHeight()-2)));
        Bitmap voice = voiceIcons[label.voiceMode];
        // voiceMode indexes the four-slot array directly; slot 0 is null, so no tile is added.
        if (voice != null) tiles.add(new Tile(voice, label.nameWidth/2 + 9, baseline - 13));
        Bitmap platform = platformVisible && label.clientPlatform > 0
                && label.clientPlatform < platformIcons.length
                ? platformIcons[label.clientPlatform] : null;
        if (platform != null) tiles.add(new Tile(platform,
                -label.nameWidth/2 - platform.getWidth() - 3, baseline - 12));
        Bitmap flag = countryVisible ? countryIcon(label.country) : null;
        // With a name 60 wide and a 13 px badge, the badge sits at x=-46; a 16 px flag then sits
        // at -30-16-16-3=-65, 3 px gaps apart.
        if (flag != null) tiles.add(new Tile(flag,
                -label.nameWidth/2 - (platform==null ? 0 : platform.getWidth()+3)
                - flag.getWidth() - 3, baseline - 12));
        if (label.afkBitmap != null) tiles.add(new Tile(label.afkBitmap,
                -label.afkBitmap.getWidth()/2, baseline + 2));
        if (vid == playerGauge.vid && playerGauge.visible && gaugeBitmap != null)
            tiles.add(new Tile(gaugeBitmap, -50, (tail == null ? 0 : 17)+5));
        Bitmap speech = tail == null ? null : rasterSpeech(tail.text);
        if (speech != null) tiles.add(new Tile(speech,
                -speech.getWidth()/2, -(speech.getHeight()-2)));
        if (label.radioBitmap != null) {
            // The radio row sits 17 px above the baseline, or 32 with a guild line. radioFrame is
            // 0..2 here, because radioBitmap exists only for non-empty radio text and onDraw uses
            // -1 only when it is empty.
            int y = baseline - (label.guild.isEmpty() ? 17 : 32), textWidth = label.radioBitmap.getWidth()-6;
            int blockWidth = (radioIcon == null ? 0 : radioIcon.getWidth()) + (radioIcon == null ? 0 : 3)
                    + textWidth + 28;
            int x = -blockWidth/2;
            if (radioIcon != null) tiles.add(new Tile(radioIcon, x, y - 13));
            x += (radioIcon == null ? 0 : radioIcon.getWidth() + 3);
            tiles.add(new Tile(label.radioBitmap, x - 3, y - 13));
            if (radioNotes[radioFrame] != null)
                tiles.add(new Tile(radioNotes[radioFrame], x + textWidth + 2, y - 13));
        }
        // Bounds start at zero, so the anchor is always inside the composite, and left and top are
        // never positive.
        int left = 0; int top = 0; int right = 0; int bottom = 0;
        for (Tile item : tiles) {
            left = Math.min(left, item.x); top = Math.min(top, item.y);
            right = Math.max(right, item.x + item.bitmap.getWidth());
            bottom = Math.max(bottom, item.y + item.bitmap.getHeight());
        }
        int width = right-left; int height = bottom-top;
        // A composite that is empty or larger than 2048x128 clears slot 0 instead of uploading.
        if (width > 0 && width <= 2048 && height > 0 && height <= 128) {
            Bitmap composite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(composite);
            for (Tile item : tiles) canvas.drawBitmap(item.bitmap, item.x-left, item.y-top, bitmapPaint);
            int pixels = width * height;
            if (transferPixels.length < pixels) transferPixels = new int[pixels];
            composite.getPixels(transferPixels, 0, width, 0, 0, width, height);
            nativeRaster(vid, width, height, left, top, 0, transferPixels);
            composite.recycle();
        } else nativeRaster(vid, 0, 0, 0, 0, 0, null);
        // The speech bubble uses the same offset as its tile, so both slots line up.
        if (speech != null) {
            int pixels = speech.getWidth()*speech.getHeight();
            if (transferPixels.length < pixels) transferPixels = new int[pixels];
            speech.getPixels(transferPixels, 0, speech.getWidth(), 0, 0,
                    speech.getWidth(), speech.getHeight());
            nativeRaster(vid, speech.getWidth(), speech.getHeight(), -speech.getWidth()/2f,
                    -(speech.getHeight()-2), 3, transferPixels);
            speech.recycle();
        } else nativeRaster(vid, 0, 0, 0, 0, 3, null);
        label.published = true; label.composedTail = tail; label.composedRadioFrame = radioFrame;
    }
    /**
     * Each frame refreshes labels, polls the gauge every 100 ms, then uploads any shop slot or
     * composite that is stale.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); long now = SystemClock.uptimeMillis();
        refreshLabels(now);
        if (now >= nextGaugePoll) {
            nextGaugePoll = now + 100L;
            int[] state = nativePlayerGauge(); long selected = playerGauge.vid;
            if (state != null && state.length == 3
                    && playerGauge.update(Integer.toUnsignedLong(state[0]), state[1], state[2])) {
                Label oldTarget = labels.get(selected); if (oldTarget != null) oldTarget.published = false;
                Label newTarget = labels.get(playerGauge.vid); if (newTarget != null) newTarget.published = false;
                if (gaugeBitmap == null) gaugeBitmap = Bitmap.createBitmap(100, 8, Bitmap.Config.ARGB_8888);
                gaugeBitmap.eraseColor(Color.TRANSPARENT);
                Canvas gaugeCanvas = new Canvas(gaugeBitmap);
                // Fallback: a border, a dark interior, and a red fill starting at x=12 and as wide
                // as the gauge's pixel count.
                if (gaugeParts[0] == null || gaugeParts[1] == null || gaugeParts[2] == null
                        || gaugeParts[3] == null) {
                    paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFA18D67);
                    gaugeCanvas.drawRect(0,0,100,7,paint); paint.setColor(0xFF181311);
                    gaugeCanvas.drawRect(1,1,99,6,paint); paint.setColor(0xFFC52C36);
                    gaugeCanvas.drawRect(12,1,12+playerGauge.pixels,6,paint);
                } else {
                    // Caps go at 0 and 84, and 16 px center tiles fill 16..84 under a clip. Red
                    // tiles start at 12 and are clipped to the fill; 30 pixels draws tiles at 12
                    // and 28, clipped at 42.
                    gaugeCanvas.drawBitmap(gaugeParts[0], 0, 0, bitmapPaint);
                    gaugeCanvas.drawBitmap(gaugeParts[2], 84, 0, bitmapPaint);
                    gaugeCanvas.save(); gaugeCanvas.clipRect(16, 0, 84, 8);
                    for (int x = 16; x < 84; x += 16) gaugeCanvas.drawBitmap(
                            gaugeParts[1], x, 0, bitmapPaint);
                    gaugeCanvas.restore(); gaugeCanvas.save();
                    gaugeCanvas.clipRect(12, 0, 12 + playerGauge.pixels, 8);
                    for (int x = 12; x < 12 + playerGauge.pixels; x += 16)
                        gaugeCanvas.drawBitmap(gaugeParts[3], x, 0, bitmapPaint);
                    gaugeCanvas.restore();
                }
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            long vid = labels.keyAt(i); Label label = labels.valueAt(i);
            // Slot 1 is uploaded once per Label object, so only a re-rastered label re-sends its
            // sign. Type 255 signs hang from 3 px above the anchor; others are centered on it.
            if (!label.shopPublished) {
                if (label.shopBitmap == null) nativeRaster(vid, 0, 0, 0f, 0f, 1, null);
                else {
                    int width = label.shopBitmap.getWidth(), height = label.shopBitmap.getHeight();
                    int count = width*height;
                    if (transferPixels.length < count) transferPixels = new int[count];
                    label.shopBitmap.getPixels(transferPixels, 0, width, 0, 0, width, height);
                    nativeRaster(vid, width, height, -width/2f,
                            label.shopType==255 ? -3f : -height/2f, 1, transferPixels);
                }
                label.shopPublished = true;
            }
            // Tails are compared by reference, so a new or expired tail triggers a republish.
            PcChatTails.Tail active = tails.get(vid, now);
            // The frame cycles 0, 1, 2 once per second, so radio listeners republish every second;
            // -1 means no radio.
            int radioFrame = label.radio.isEmpty() ? -1 : (int)((now / 1000L) % 3L);
            if (!label.published || label.composedTail != active || label.composedRadioFrame != radioFrame)
                publish(vid, label, active, radioFrame);
        }
        // Reposting every animation frame while shown is what keeps polling and uploads running.
        if (isShown()) postInvalidateOnAnimation();
    }
}
