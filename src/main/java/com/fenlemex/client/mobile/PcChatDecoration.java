/*
 * Builds the displayed form of a chat line: an optional empire badge, an optional country flag,
 * inline emoji images, run colours and a tappable sender name that passes the name to a whisper
 * callback. decorate strips the empire marker, expands markup runs and adds the click span. It
 * then prefixes the flag, and withEmpire finally prefixes the badge, so a fully decorated line
 * reads badge, flag, text. Loaded bitmaps are cached per instance, null results included, so a
 * missing asset is looked up only once.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Optional local PC-chat presentation decorations. */
final class PcChatDecoration {
    private final Context context;
    /**
     * Holds country flags keyed by two-letter code and empire badges keyed "empire_N"; the two key
     * shapes never collide.
     */
    private final Map<String,Bitmap> flags = new HashMap<>();
    private final Map<String,Bitmap> emojis = new HashMap<>();

    PcChatDecoration(Context context) { this.context = context; }

    CharSequence decorate(CharSequence text, String country, float size, int type, Consumer<String> whisper) {
        int empire = 0;
        // Type 17 lines may start with an "[N]" empire marker.
        if (type == PcChatTypes.GLOBAL && text.length() >= 3
                && text.charAt(0) == '[' && text.charAt(2) == ']'
                && text.charAt(1) >= '1' && text.charAt(1) <= '3') {
            // "[2]Ali: hi" gives empire 2 and continues with "Ali: hi"; a digit outside 1 to 3
            // leaves the text untouched.
            empire = text.charAt(1) - '0';
            text = text.subSequence(3, text.length());
        }
        // Only plain strings are parsed for markup; text that already carries spans is kept as is.
        if (text instanceof String) {
            SpannableStringBuilder built = new SpannableStringBuilder();
            for (PcWhisperMarkup.Run run : PcWhisperMarkup.parse(text.toString(), 0)) {
                int start = built.length();
                if (run.image.isEmpty()) built.append(run.text);
                else {
                    if (!emojis.containsKey(run.image)) emojis.put(run.image, PcUiTextures.load(context.getAssets(), "pc/ui/chat-emoji/" + run.image + ".png"));
                    Bitmap bitmap = emojis.get(run.image);
                    if (bitmap != null) {
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                        // Emoji art is scaled relative to a text size of 13, so size 26 draws it
                        // at twice its pixel size, and each side is at least 1.
                        float imageScale = size / 13f;
                        drawable.setBounds(0, 0, Math.max(1, Math.round(bitmap.getWidth() * imageScale)), Math.max(1, Math.round(bitmap.getHeight() * imageScale)));
                        // The object replacement character is the placeholder the ImageSpan draws
                        // over; a run whose image did not load adds nothing.
                        built.append('\uFFFC');
                        built.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), start, built.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // A colour of -1 means no colour, and runs that added nothing get no span.
                if (run.color != -1 && built.length() > start) {
                    built.setSpan(new ForegroundColorSpan(run.color), start, built.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            text = built;
        }
        SpannableStringBuilder target = new SpannableStringBuilder(text);
        if (whisper != null && (type == PcChatTypes.TALK || type == PcChatTypes.PARTY || type == PcChatTypes.GUILD || type == PcChatTypes.SHOUT || type == PcChatTypes.GLOBAL)) {
            String source = text.toString();
            // The spaced separator is preferred, and the colon must be past index 0 so an empty
            // sender is never linked.
            int colon = source.indexOf(" : ");
            if (colon < 0) colon = source.indexOf(": ");
            if (colon > 0) {
                String sender = source.substring(0, colon).trim();
                // The name is the last space-separated word of the sender, so "[GM] Ali : hi"
                // links "Ali" at offset 5.
                int start = sender.lastIndexOf(' ') + 1;
                String name = sender.substring(start);
                if (name.matches("[\\p{L}\\p{N}_]{2,24}")) {
                    target.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View ignored) { whisper.accept(name); }

                        @Override
                        public void updateDrawState(TextPaint paint) { paint.setUnderlineText(false); }
                    }, start, start + name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // Flags are shown only when the country_labels preference is on and the code is exactly
        // two lowercase letters; otherwise only the badge may be added.
        if (!context.getSharedPreferences("world_graphics", Context.MODE_PRIVATE)
                .getBoolean("country_labels", false) || country == null
                || !country.matches("[a-z]{2}")) return withEmpire(target, empire, size);
        if (country.equals("en")) country = "uk";
        if (!flags.containsKey(country)) {
            PcUiSubImage subImage = PcUiSubImage.load(context.getAssets(), "pc/ui/target-info/server_flag_" + country + ".sub");
            Bitmap atlas = subImage == null ? null : PcUiTextures.loadAtlas(context.getAssets(), "pc/ui/target-info/", subImage.atlasName);
            Bitmap cropped = atlas == null ? null : Bitmap.createBitmap(atlas, subImage.source.left, subImage.source.top, subImage.source.width(), subImage.source.height());
            // createBitmap can return the atlas itself when the crop covers all of it, so the
            // atlas is recycled only when a separate copy was made; when atlas is null, cropped is
            // null too and nothing is recycled.
            if (cropped != atlas) atlas.recycle();
            flags.put(country, cropped);
        }
        Bitmap bitmap = flags.get(country);
        if (bitmap == null) return withEmpire(target, empire, size);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        int height = Math.max(1, Math.round(size));
        // Height follows the text size and width keeps the aspect ratio, so size 14 with a 22x15
        // bitmap gives 21x14.
        drawable.setBounds(0, 0, Math.round(height * bitmap.getWidth() / (float) bitmap.getHeight()), height);
        // Two spaces are inserted and the image covers only the first, which leaves the second as
        // a gap; existing spans, including the whisper link, shift with the insertion.
        target.insert(0, "  ");
        target.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return withEmpire(target, empire, size);
    }

    private CharSequence withEmpire(SpannableStringBuilder target, int empire, float size) {
        // Tier 0 means no marker was found.
        if (empire < 1 || empire > 3) return target;
        String key = "empire_" + empire;
        if (!flags.containsKey(key)) flags.put(key, PcUiTextures.load(context.getAssets(), "pc/ui/chat-emoji/" + key + ".png"));
        Bitmap bitmap = flags.get(key);
        if (bitmap != null) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
            float imageScale = size / 13f;
            drawable.setBounds(0, 0, Math.max(1, Math.round(bitmap.getWidth() * imageScale)), Math.max(1, Math.round(bitmap.getHeight() * imageScale)));
            // Inserting at 0 after the flag puts the badge ahead of it.
            target.insert(0, "  ");
            target.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return target;
    }
}
