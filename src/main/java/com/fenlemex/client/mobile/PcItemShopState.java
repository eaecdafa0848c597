/*
 * Decodes a little-endian binary item-shop reply into products, categories, order history and
 * optional content and service entries, and rejects the whole payload if any field is out of
 * range. parse reads a fixed 28-byte header. Then, depending on kind and request, it reads a
 * category block, fixed-size product or history records, and up to two length-prefixed footers.
 * Each footer goes through footer, which checks entry images with imageValid. Any RuntimeException
 * or leftover byte makes parse return null. image decodes bitmaps lazily and caches them on each
 * Content, and release frees them.
 */
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Parsed and validated item shop payload. */
final class PcItemShopState {
    static final long CAT4 = 0x43415434L;
    static final long CAT5 = 0x43415435L;
    static final class Product {
        int id, category, sub, vnum, count, flags, mode;
        long price, duration, start, end, added, sold;
        int week, month, discount;
        /**
         * Returns the discounted total, or -1 when the quantity, stack size, price or discount is
         * out of range. For example, price 1000, quantity 3 and discount 25 give 1000*3*75/100 =
         * 2250. count 50 with quantity 5 gives 250 units, which is over 200, so the result is -1.
         * Items with vnum 0 may only be bought singly.
         */
        long cost(int quantity) {
            if (quantity < 1 || quantity > 20 || price < 0 || price > Integer.MAX_VALUE || count < 1
                    || (long) count * quantity > 200 || discount < 0 || discount >= 100 || (vnum == 0 && quantity != 1)) return -1;
            long total = price * quantity * (100 - discount) / 100;
            // A nonzero price that rounds down to nothing is refused: price 1 with discount 99
            // gives 1*1*1/100 = 0, so the result is -1.
            return (price != 0 && total < 1) || total > Integer.MAX_VALUE ? -1 : total;
        }
        /** Returns 1 when stackable discovery is incomplete or unavailable. */
        int maximum(PcItemProto proto) {
            PcItemProto.Entry entry = proto == null ? null : proto.get(vnum);
            return vnum != 0 && entry != null && entry.flags.contains("STACKABLE")
                    ? Math.max(1, Math.min(20, 200 / count)) : 1;
        }
        /**
         * A zero start or end leaves that side open; end itself is exclusive.
         */
        boolean active(long now) {
            return (start == 0 || now >= start) && (end == 0 || now < end);
        }
    }
    /**
     * Top-level categories keep parent -1; subcategories carry their parent's id.
     */
    static final class Category { int id, parent = -1; String name; }
    static final class History {
        long order, price;
        long time;
        int vnum, count, status;
        String player, date;
    }
    /**
     * seconds is set only for service entries, and sub stays -1 unless the entry's flag byte is
     * nonzero.
     */
    static final class Content {
        long key, seconds[];
        int kind, target, category, sub = -1, products[];
        String title, description, url, sha;
        byte image[];
        Bitmap bitmap;
    }
    /**
     * kind picks the record layout: 0 means products, 2 means history, and 1 allows no records.
     * theme is forced to 0 or 1.
     */
    int kind, result, theme;
    boolean enabled, purchase;
    long balance, request;
    final List<Product> products = new ArrayList<>();
    final List<Category> categories = new ArrayList<>();
    final List<History> history = new ArrayList<>();
    final List<Content> contents = new ArrayList<>(), services = new ArrayList<>();

    /**
     * Unsigned reads widen the value so that a high bit never turns negative.
     */
    static int u8(ByteBuffer b) { return b.get() & 0xff; }
    static int u16(ByteBuffer b) { return b.getShort() & 0xffff; }
    static long u32(ByteBuffer b) { return Integer.toUnsignedLong(b.getInt()); }
    /**
     * Always consumes the full width and requires a NUL inside it; for example, width 25 holding
     * "abc" and a zero returns "abc" and advances 25 bytes. Strict UTF-8 decoding is tried first,
     * and on malformed bytes the windows-1254 charset is used instead.
     */
    static String string(ByteBuffer b, int width) {
        byte raw[] = new byte[width];
        b.get(raw);
        int len = 0;
        while (len < width && raw[len] != 0) len++;
        if (len == width) throw new IllegalArgumentException("Unterminated text");
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(raw, 0, len)).toString();
        } catch (CharacterCodingException ignored) {
            return new String(raw, 0, len, Charset.forName("windows-1254"));
        }
    }

    static PcItemShopState parse(byte data[]) {
        // 28 bytes is the exact header size; anything over 2 MiB is refused before it is read.
        if (data == null || data.length < 28 || data.length > 2 * 1024 * 1024) return null;
        try {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            PcItemShopState r = new PcItemShopState();
            // The first byte must be 93, and the declared total length must equal the array
            // length.
            if (u8(b) != 93 || u32(b) != data.length) return null;
            r.kind = u8(b); r.result = u8(b); r.enabled = u8(b) != 0; r.purchase = u8(b) != 0;
            r.theme = u8(b) == 1 ? 1 : 0;
            int count = u16(b); r.balance = b.getLong(); r.request = b.getLong();
            // Caps the record count at 512 products, 200 history rows, or 0 for kind 1.
            if (r.kind > 2 || r.result > 11 || count > (r.kind == 0 ? 512 : r.kind == 2 ? 200 : 0)) return null;
            // offset is where the header and records alone would end. A kind 0 reply with 10
            // products gives 28+10*55 = 578. Only bytes beyond that enable the category block and
            // footers.
            int offset = 28 + count * (r.kind == 0 ? 55 : 74);
            boolean services = r.kind != 1 && (r.request == CAT4 || r.request == CAT5) && data.length > offset;
            boolean contents = r.kind == 0
                    && (r.request == CAT4 || r.request == CAT5
                    || r.request == 0x43415432L || r.request == 0x43415433L) && data.length > offset;
            // The category block holds cc top-level entries followed by sc subcategories, each
            // with a 321-byte name field.
            if (contents) {
                int cc = u16(b), sc = u16(b);
                if (cc > 256 || sc > 1024) return null;
                // seen holds top-level ids. all holds parent*256+id, so the same sub id may repeat
                // under different parents; for example, parent 3 with id 7 is stored as 775.
                Set<Integer> seen = new HashSet<>(), all = new HashSet<>();
                for (int i = 0; i < cc; i++) {
                    Category c = new Category(); c.id = u8(b); c.name = string(b, 321);
                    if (!seen.add(c.id)) return null; r.categories.add(c);
                }
                for (int i = 0; i < sc; i++) {
                    Category c = new Category(); c.parent = u8(b); c.id = u8(b); c.name = string(b, 321);
                    if (!seen.contains(c.parent) || !all.add(c.parent * 256 + c.id)) return null;
                    r.categories.add(c);
                }
            }
            Set<Integer> ids = new HashSet<>();
            if (r.kind == 0) for (int i = 0; i < count; i++) {
                Product p = new Product(); p.id = b.getInt(); p.category = b.getInt();
                p.sub = b.getInt(); p.vnum = b.getInt(); p.count = b.getInt();
                p.price = b.getLong(); p.start = u32(b); p.end = u32(b); p.added = u32(b); p.sold = u32(b);
                p.duration = u32(b); p.week = u16(b); p.month = u16(b); p.discount = u8(b);
                p.flags = u8(b); p.mode = u8(b);
                // Product ids must be nonzero and unique, the discount under 100, the duration at
                // most 315,360,000 seconds, and category and sub within 0..255.
                if (p.id == 0 || !ids.add(p.id) || p.price < 0 || p.price > Integer.MAX_VALUE
                        || p.count < 1 || p.count > 200 || p.discount >= 100 || p.duration > 315_360_000
                        || p.mode > 2 || p.category < 0 || p.category > 255 || p.sub < 0 || p.sub > 255) return null;
                r.products.add(p);
            }
            if (r.kind == 2) for (int i = 0; i < count; i++) {
                History h = new History(); h.order = b.getLong(); h.time = u32(b);
                h.vnum = b.getInt(); h.count = b.getInt(); h.price = b.getLong();
                h.player = string(b, 25); h.date = string(b, 20); h.status = u8(b);
                if (h.order == 0 || h.price < 0) return null;
                r.history.add(h);
            }
            // Content footers come before service footers. The content footer is read for request
            // 0x43415433L, or whenever services are also expected; other content requests stop
            // after the categories.
            if (contents && (r.request == 0x43415433L || services)) footer(b, r.contents, false);
            if (services) footer(b, r.services, true);
            // Trailing bytes fail the parse, so the computed layout must consume the buffer
            // exactly.
            return b.hasRemaining() ? null : r;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reads a footer prefixed with its length through a slice limited to that length. The outer
     * buffer is advanced past the footer at once, so the next section starts right after it. Every
     * entry and the count must fit inside the declared length, with no bytes left over.
     */
    private static void footer(ByteBuffer data, List<Content> out, boolean service) {
        int length = data.getInt();
        // Footer limits are 480 KiB for services and 448 KiB for content.
        if (length < 2 || length > (service ? 480 : 448) * 1024 || length > data.remaining()) {
            throw new IllegalArgumentException("Footer length");
        }
        ByteBuffer body = data.slice().order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) body).limit(length);
        ((Buffer) data).position(data.position() + length);
        int count = u16(body);
        // A footer may hold at most 50 service entries or 7 content entries.
        if (count > (service ? 50 : 7)) throw new IllegalArgumentException("Footer count");
        Set<Long> keys = new HashSet<>();
        for (int index = 0; index < count; index++) {
            Content content = new Content();
            int products;
            // Service entries have a 64-bit key and three durations, each at most 365*86,400 =
            // 31,536,000 seconds, and never carry product ids.
            if (service) {
                content.key = body.getLong();
                content.kind = u8(body);
                content.seconds = new long[]{u32(body), u32(body), u32(body)};
                for (long item : content.seconds) if (item > 365 * 86_400) {
                    throw new IllegalArgumentException("Service duration");
                }
                products = 0;
            } else {
                content.key = u32(body);
                content.kind = u8(body);
                content.target = u8(body);
                content.category = u8(body);
                int sub = u8(body);
                // The sub byte is kept only when the flag byte after it is nonzero.
                if (u8(body) != 0) content.sub = sub;
                products = u16(body);
                if (content.kind > 2 || content.target > 1 || products > 512) {
                    throw new IllegalArgumentException("Content");
                }
            }
            int imageSize = body.getInt();
            content.title = string(body, 321);
            content.description = string(body, 721);
            content.url = service ? "" : string(body, 1025);
            content.sha = string(body, 65);
            // Keys must be nonzero and unique, and service entries need kind 1 or 2 with a title.
            // A content entry of kind 2 must have no image, no products and that exact key; every
            // other entry needs at least 4 image bytes. The image may not exceed 8 KiB for
            // services or 64 KiB for content, and the image plus 4 bytes per product id must fit
            // in what remains.
            if (content.key == 0 || !keys.add(content.key)
                    || service && (content.kind < 1 || content.kind > 2 || content.title.isEmpty())
                    || (!service && content.kind == 2 ? imageSize != 0 || products != 0
                    || content.key != 0x45504350L : imageSize < 4)
                    || imageSize > (service ? 8 * 1024 : 64 * 1024)
                    || (long) imageSize + products * 4L > body.remaining()) {
                throw new IllegalArgumentException("Image size");
            }
            content.image = new byte[imageSize];
            body.get(content.image);
            content.products = new int[products];
            for (int product = 0; product < products; product++) content.products[product] = body.getInt();
            // Content entries of kind 2 carry no image, so their sha must be empty; all other
            // entries, including service kind 2, must pass imageValid.
            if ((content.kind == 2 && content.seconds == null)
                    ? !content.sha.isEmpty() : !imageValid(content)) {
                throw new IllegalArgumentException("Invalid market image");
            }
            out.add(content);
        }
        if (body.hasRemaining()) throw new IllegalArgumentException("Footer trailing data");
    }

    /**
     * Compares the image's lowercase hex SHA-256 with sha, ignoring case, then decodes only the
     * bounds. Width and height must be positive and each at most 4096, with an area of at most
     * 4,194,304 pixels: 4096x1024 passes, but 4096x2048 fails.
     */
    private static boolean imageValid(Content content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.image);
            StringBuilder text = new StringBuilder();
            for (byte value : digest) text.append(String.format(Locale.ROOT, "%02x", value & 255));
            if (!text.toString().equalsIgnoreCase(content.sha)) return false;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(content.image, 0, content.image.length, options);
            return options.outWidth > 0 && options.outHeight > 0
                    && options.outWidth <= 4096 && options.outHeight <= 4096
                    && (long) options.outWidth * options.outHeight <= 4_194_304;
        } catch (NoSuchAlgorithmException ignored) {
            return false;
        }
    }

    /**
     * Returns the cached bitmap if there is one. Otherwise it doubles inSampleSize until the
     * longer side divided by it is at most 1024 for content or 64 for services. A 3000-pixel side
     * checks 3000, then 1500, then 750, so it is decoded at a sample size of 4.
     */
    static Bitmap image(Content content) {
        if (content.bitmap != null) return content.bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(content.image, 0, content.image.length, options);
        int limit = content.seconds == null ? 1024 : 64;
        for (options.inSampleSize = 1; Math.max(options.outWidth, options.outHeight)
                / options.inSampleSize > limit; options.inSampleSize *= 2) {
            // Keep the preview bounded before allocating its bitmap.
        }
        options.inJustDecodeBounds = false;
        content.bitmap = BitmapFactory.decodeByteArray(
                content.image, 0, content.image.length, options);
        return content.bitmap;
    }

    /**
     * Linear search by key; returns null when no service matches.
     */
    Content service(long identifier) {
        for (Content service : services) if (service.key == identifier) return service;
        return null;
    }

    /**
     * Recycles and clears the cached bitmaps; a later image call decodes them again from the
     * stored bytes.
     */
    void release() {
        for (List<Content> list : Arrays.asList(contents, services)) {
            for (Content content : list) if (content.bitmap != null) {
                content.bitmap.recycle();
                content.bitmap = null;
            }
        }
    }
}
