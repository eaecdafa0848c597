/*
 * Keeps the three blessing timers in static arrays shared by all callers and renders them. update
 * takes six ints, remaining seconds in the first three and totals in the last three, both indexed
 * by kind(); any other length zeroes both. remaining, description and draw all map a vnum through
 * kind, so unknown vnums give 0, an empty string or no drawing.
 */
package com.fenlemex.client.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Locale;

/** Remaining and total cooldown timers of the three blessing item kinds. */
final class PcBlessingCooldowns {

    /**
     * Replaced as whole arrays by update, never changed in place.
     */
    private static int[] seconds = new int[3];
    private static int[] total = new int[3];

    static void update(int[] values) {
        if (values == null || values.length != 6) {
            seconds = new int[3];
            total = new int[3];
            return;
        }
        seconds = Arrays.copyOfRange(values, 0, 3);
        total = Arrays.copyOfRange(values, 3, 6);
    }

    /** Changes whenever any of the timer values change. */
    static int visualRevision() { return Arrays.hashCode(seconds) * 31 + Arrays.hashCode(total); }

    static int remaining(int vnum) {
        int slot = kind(vnum);
        return slot < 0 ? 0 : seconds[slot];
    }

    static String time(int remaining) {
        // Under a minute shows bare seconds, otherwise m:ss, e.g. 125 gives "2:05"; Locale.ROOT
        // keeps the digits ASCII.
        if (remaining < 60) return Integer.toString(remaining);
        return remaining / 60 + ":" + String.format(java.util.Locale.ROOT, "%02d", remaining % 60);
    }

    /** Returns the localized recast interval text, or empty when no timer applies. */
    static String description(int vnum) {
        int slot = kind(vnum);
        if (slot < 0 || total[slot] <= 0) return "";
        String template;
        switch (PcGameLocale.language()) {
            case "ae": template = "يمكن استخدامه مرة واحدة كل %d دقيقة."; break;
            case "cz": template = "Lze použít jednou za %d minut."; break;
            case "de": template = "Kann einmal alle %d Minuten verwendet werden."; break;
            case "es": template = "Se puede usar una vez cada %d minutos."; break;
            case "fr": template = "Utilisable une fois toutes les %d minutes."; break;
            case "gr": template = "Μπορεί να χρησιμοποιηθεί μία φορά κάθε %d λεπτά."; break;
            case "hu": template = "%d percenként egyszer használható."; break;
            case "it": template = "Utilizzabile una volta ogni %d minuti."; break;
            case "pl": template = "Można użyć raz na %d minut."; break;
            case "pt": template = "Pode ser usado uma vez a cada %d minutos."; break;
            case "ro": template = "Poate fi folosit o dată la %d minute."; break;
            case "tr": template = "Her %d dakikada 1 kez kullanılabilir."; break;
            default: template = "Can be used once every %d minutes."; break;
        }
        // Rounds the total up to whole minutes: 60 s gives 1, 61 s gives 2.
        return template.replace("%d", Integer.toString((total[slot] + 59) / 60));
    }

    /** Appends the cooldown description, if any, to the given text on a new line. */
    static String describe(String base, int vnum) {
        String cooldown = description(vnum);
        if (cooldown.isEmpty()) return base;
        // The newline is added only when there is base text to separate.
        return base + (base.isEmpty() ? "" : "\n") + cooldown;
    }

    /**
     * Dims the icon area with a translucent square or circle and centres the countdown, then
     * restores the shared paint's colour, alignment and size.
     */
    static void draw(Canvas canvas, Paint paint, int vnum, float x, float y,
                     float size, boolean circle, float scale) {
        int left = remaining(vnum);
        if (left <= 0) return;
        int oldColor = paint.getColor();
        Paint.Align oldAlign = paint.getTextAlign();
        float oldSize = paint.getTextSize();
        paint.setColor(0xaa000000);
        if (circle) canvas.drawCircle(x + size / 2f, y + size / 2f, size / 2f, paint);
        else canvas.drawRect(x, y, x + size, y + size, paint);
        paint.setColor(0xffffd980);
        paint.setTextAlign(Paint.Align.CENTER);
        PcTextSizes.paint(paint, 10f, 0, scale);
        // Shifting the baseline by −(ascent + descent) / 2 centres the glyphs vertically, since
        // ascent is negative.
        canvas.drawText(time(left), x + size / 2f,
                y + size / 2f - (paint.ascent() + paint.descent()) / 2f, paint);
        paint.setColor(oldColor);
        paint.setTextAlign(oldAlign);
        paint.setTextSize(oldSize);
    }

    /**
     * Two vnums map to each kind 0, 1 and 2; everything else gives -1.
     */
    static int kind(int vnum) { return vnum == 71018 || vnum == 39011 ? 0
            : vnum == 71019 || vnum == 39012 ? 1
            : vnum == 71020 || vnum == 39013 ? 2 : -1; }
}
