/*
 * Loads the saved text-size steps and bold flags once, passes them to PcTextSizePolicy and to
 * native code, and keeps each registered TextView and Paint in weak maps with its base size,
 * category and scale. save writes new values, updates the policy and native side, then refreshes
 * every tracked view and paint and invalidates the tracked custom drawers. Labels for the settings
 * come from a JSON asset, chosen by the stored language.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stored text-size categories, applied to tracked views and paints. */
final class PcTextSizes {
    private static final WeakHashMap<TextView, Record> views = new WeakHashMap<>();
    private static final WeakHashMap<Paint, PaintRecord> paints = new WeakHashMap<>();
    private static final WeakHashMap<View, Boolean> drawings = new WeakHashMap<>();
    /**
     * A static flag, so preferences are read at most once per process; later changes reach the
     * policy only through save.
     */
    private static boolean loaded;
    private static JSONObject catalog;

    private static final class Record {
        int unit;
        float base;
        int category;
        float scale;
        Typeface original;
        Typeface applied;
    }

    private static final class PaintRecord {
        float base;
        int category;
        float scale = 1f;
        Typeface original;
        Typeface applied;
        boolean originalFake;
        boolean appliedFake;
    }

    static void init(Context context) {
        if (loaded) return;
        loaded = true;
        SharedPreferences preferences = context.getSharedPreferences(
                "text_sizes", Context.MODE_PRIVATE);
        int version = preferences.getInt("version", 0);
        int[] stored = new int[PcTextSizePolicy.MAXIMUM.length];
        boolean[] storedBold = new boolean[stored.length];
        // Any other stored version leaves all steps at 0. Version 1 has no bold keys, so bold
        // stays false.
        if (version == 1 || version == 2) {
            for (int i = 0; i < stored.length; ++i) {
                stored[i] = preferences.getInt("category_" + i, 0);
                if (version == 2) {
                    storedBold[i] = preferences.getBoolean("bold_" + i, false);
                }
            }
        }
        PcTextSizePolicy.apply(stored, storedBold);
        // The native side receives the policy's clamped values, not the raw stored ones.
        applyNative(PcTextSizePolicy.values(), PcTextSizePolicy.boldValues());
    }

    private static void applyNative(int[] stored, boolean[] storedBold) {
        int[] boldFlags = new int[stored.length];
        for (int i = 0; i < boldFlags.length; ++i) {
            boldFlags[i] = storedBold[i] ? 1 : 0;
        }
        nativeApply(stored, boldFlags);
    }

    private static Typeface face(Typeface original, int category) {
        if (!PcTextSizePolicy.bold(category)) return original;
        // A null original is treated as NORMAL; BOLD is added to whatever style the original
        // already had.
        int style = (original == null ? Typeface.NORMAL : original.getStyle()) | Typeface.BOLD;
        return Typeface.create(original, style);
    }

    private static void refresh(TextView view, Record record) {
        Typeface current = view.getTypeface();
        // If the view's typeface is no longer the one applied last time, something else set it, so
        // it becomes the new original that is restored when bold is turned off.
        if (record.applied != current) record.original = current;
        record.applied = face(record.original, record.category);
        if (current != record.applied) view.setTypeface(record.applied);
        // The step is scaled but the base is not. For example, base 12, step -1 and scale 2 give
        // max(12, 10) = 12.
        view.setTextSize(record.unit,
                Math.max(record.scale * 6f,
                        record.base + PcTextSizePolicy.step(record.category) * record.scale));
    }

    static void set(TextView view, int unit, float basePoints, int category) {
        set(view, unit, basePoints, category, 1f);
    }

    static void set(TextView view, int unit, float basePoints, int category, float scale) {
        init(view.getContext());
        Record record = views.get(view);
        if (record == null) {
            record = new Record();
            // The original typeface is captured only on first registration; calling set again
            // changes size, category and scale but keeps it.
            record.original = view.getTypeface();
        }
        record.unit = unit;
        record.base = basePoints;
        record.category = category;
        record.scale = scale;
        views.put(view, record);
        refresh(view, record);
    }

    private static void refresh(Paint paint, PaintRecord record) {
        Typeface current = paint.getTypeface();
        if (record.applied != current) record.original = current;
        // A fake-bold flag that differs from the last applied one was changed from outside and is
        // adopted; the category's bold setting changes only the typeface, never this flag.
        if (paint.isFakeBoldText() != record.appliedFake) {
            record.originalFake = paint.isFakeBoldText();
        }
        record.applied = face(record.original, record.category);
        if (current != record.applied) paint.setTypeface(record.applied);
        record.appliedFake = record.originalFake;
        paint.setFakeBoldText(record.appliedFake);
        // The floor of 6 applies before scaling: base 4, step 0 and scale 2 give 6 × 2 = 12.
        paint.setTextSize(
                PcTextSizePolicy.size(record.category, record.base) * record.scale);
    }

    static void paint(Paint target, float basePixels, int category) {
        paint(target, basePixels, category, 1f);
    }

    /**
     * Takes no Context and so never calls init; until something else loads the sizes, every step
     * reads as 0.
     */
    static void paint(Paint target, float basePixels, int category, float scale) {
        PaintRecord record = paints.get(target);
        if (record == null) {
            record = new PaintRecord();
            record.original = target.getTypeface();
            record.originalFake = target.isFakeBoldText();
            record.appliedFake = record.originalFake;
        }
        record.base = basePixels;
        record.category = category;
        record.scale = scale;
        paints.put(target, record);
        refresh(target, record);
    }

    /** Registers a custom drawer that is invalidated when new sizes are saved. */
    static void trackDrawing(View view) {
        init(view.getContext());
        drawings.put(view, Boolean.TRUE);
    }

    /** Persists the sizes, then applies them to the tracked views and paints. */
    static boolean save(Context context, int[] requested) {
        return save(context, requested, PcTextSizePolicy.boldValues());
    }

    static boolean save(Context context, int[] requested, boolean[] requestedBold) {
        init(context);
        // A wrong length returns false before anything is written or applied.
        if (requested == null || requested.length != PcTextSizePolicy.MAXIMUM.length
                || requestedBold == null || requestedBold.length != PcTextSizePolicy.MAXIMUM.length) {
            return false;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "text_sizes", Context.MODE_PRIVATE)
                .edit().putInt("version", 2);
        int[] next = requested.clone();
        boolean[] nextBold = requestedBold.clone();
        for (int i = 0; i < PcTextSizePolicy.MAXIMUM.length; ++i) {
            next[i] = PcTextSizePolicy.clamp(i, next[i]);
            editor.putInt("category_" + i, next[i])
                    .putBoolean("bold_" + i, nextBold[i]);
        }
        // The write is synchronous, and the in-memory and native values change only after it
        // succeeds.
        if (!editor.commit()) return false;
        PcTextSizePolicy.apply(next, nextBold);
        applyNative(next, nextBold);
        // Iterates over copies because the weak maps can drop collected keys while the loop runs.
        for (Map.Entry<Paint, PaintRecord> entry : new ArrayList<>(paints.entrySet())) {
            if (entry.getKey() != null) refresh(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<TextView, Record> entry : new ArrayList<>(views.entrySet())) {
            if (entry.getKey() != null) {
                refresh(entry.getKey(), entry.getValue());
                // The new size can change the view's measured dimensions, so the view needs a
                // layout pass as well as a redraw.
                entry.getKey().requestLayout();
                entry.getKey().invalidate();
            }
        }
        for (View view : new ArrayList<>(drawings.keySet())) {
            if (view != null) view.invalidate();
        }
        return true;
    }

    static JSONObject words(Context context) {
        try {
            // The parsed catalog is cached, but the language is read again on each call, so a
            // change of language takes effect at once.
            if (catalog == null) {
                try (InputStream input = context.getAssets()
                        .open("text-size-locales.json")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                    catalog = new JSONObject(output.toString("UTF-8"));
                }
            }
            String code = context.getSharedPreferences("pc_locale", Context.MODE_PRIVATE)
                    .getString("language", "tr");
            JSONObject language = catalog.optJSONObject(code);
            // An unknown language falls back to "en". A missing asset, bad JSON or a missing "en"
            // entry all end in the IllegalStateException.
            if (language == null) language = catalog.getJSONObject("en");
            return language;
        } catch (Exception e) {
            throw new IllegalStateException("Missing text size catalog", e);
        }
    }

    static String text(Context context, String key) {
        // A missing key returns the key itself.
        return words(context).optString(key, key);
    }

    static String category(Context context, int index) {
        JSONArray names = words(context).optJSONArray("categories");
        // An index beyond the array gives an empty string.
        return names.optString(index);
    }

    static String choice(Context context, int delta) {
        if (delta == 0) return text(context, "default");
        // For example, 2 gives "+2 pt" and -1 gives "-1 pt".
        return String.format(Locale.ROOT, "%+d pt", delta);
    }

    private static native void nativeApply(int[] stored, int[] storedBold);
}
