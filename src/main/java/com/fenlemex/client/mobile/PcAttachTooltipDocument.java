/*
 * An item tooltip laid out for drawing: centred text lines, each with its y offset, colour and
 * text-size category, socket rows with their own y offset, and the whole width and height, all in
 * unscaled tooltip units. PcItemTooltipView, MobileItemCard and PcAttachMetinDialog draw it as
 * it stands. Every string is non-null. item builds an item's tooltip from its detail words, its
 * proto entry and the tooltip locale: the name as title, then the type line, limits, proto
 * applies, element, own attributes, stone sockets and description. shopService builds the card of
 * an NPC-shop service, withShopPrice and refinePreview return copies with a price line or GM line
 * appended. The layout follows the readers: a line's text baseline is 10 below its y, a socket's
 * frame starts one unit above its y and its texts sit 12, 30, 48, ... below it at x 50.
 */
package com.fenlemex.client.mobile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PcAttachTooltipDocument {
    static final class Line {
        final String text;
        final int y;
        final int color;
        final int category;

        Line(String text, int y, int color, int category) {
            this.text = text;
            this.y = y;
            this.color = color;
            this.category = category;
        }
    }

    static final class Socket {
        final boolean gold;
        final int y;
        final int vnum;
        final String name;
        final String affect;
        final String affect2;
        final String affect3;
        final String leftTime;

        Socket(boolean gold, int y, int vnum, String name, String affect, String affect2, String affect3, String leftTime) {
            this.gold = gold;
            this.y = y;
            this.vnum = vnum;
            this.name = name;
            this.affect = affect;
            this.affect2 = affect2;
            this.affect3 = affect3;
            this.leftTime = leftTime;
        }
    }

    final List<Line> lines = new ArrayList<>();
    final List<Socket> sockets = new ArrayList<>();
    int width;
    int height;

    /**
     * The narrowest document is PcTooltipDescription's default box, which is also the smallest
     * width PcAttachDialogGeometry accepts; 600 is the widest it accepts.
     */
    private static final int MIN_WIDTH = PcTooltipDescription.DEFAULT_WIDTH;
    private static final int MAX_WIDTH = 600;
    /**
     * The first line sits 8 below the top. The title takes 17 units, the amount the embedded
     * readers cut off with it (first line y + 17); every later line takes 15. Groups are parted
     * by 5 and the last row is followed by 6.
     */
    private static final int TOP = 8;
    private static final int TITLE_STEP = 17;
    private static final int LINE_STEP = 15;
    private static final int GROUP_GAP = 5;
    private static final int BOTTOM = 6;
    /** Free space left and right of the widest centred line. */
    private static final int SIDE = 12;
    /**
     * Socket texts start at x 50 (frame at x 9, icon at x 10). A row is at least 36 high, the
     * 34-unit frame from y - 1 plus a small gap; its texts have their baselines 12 (name), 30
     * (first affect) and then 18 apart, and the row ends 6 below the last baseline.
     */
    private static final int SOCKET_TEXT_X = 50;
    private static final int SOCKET_MIN_STEP = 36;
    private static final int SOCKET_NAME_BASELINE = 12;
    private static final int SOCKET_AFFECT_BASELINE = 30;
    private static final int SOCKET_TEXT_STEP = 18;
    private static final int SOCKET_DESCENT = 6;
    /**
     * Text-size categories handed to PcTextSizes: 6 is the item category (MobileItemCard's name
     * and count, and PcItemTooltipView's socket rows), 7 the description category whose step
     * PcTooltipDescription wraps by.
     */
    private static final int ITEM_TEXT = 6;
    private static final int DESCRIPTION_TEXT = 7;
    /** Average glyph advance as a share of the text size, for sizing the width. */
    private static final float ADVANCE = 0.55f;

    private static final int TITLE_COLOR = 0xfff2e7c1;
    /** Items that carry their own attributes get the gold tooltip title. */
    private static final int BONUS_TITLE_COLOR = 0xffffd77a;
    /** Dragon-soul grades NORMAL, BRILLIANT, RARE, ANCIENT and LEGENDARY. */
    private static final int[] DS_GRADE_COLORS = {0xfff2e7c1, 0xff7fc8ff, 0xffc89bff, 0xffffa64d, 0xffff6b5b};
    private static final int TEXT_COLOR = 0xffe7e2d4;
    /** The affect green the readers use for socket affects. */
    private static final int APPLY_COLOR = 0xff8ab98e;
    private static final int ATTRIBUTE_COLOR = 0xff98fb98;
    private static final int NEGATIVE_COLOR = 0xffff6f61;
    private static final int DESCRIPTION_COLOR = 0xffc2c2c2;
    private static final int PRICE_COLOR = 0xffffe1a0;
    private static final int GM_COLOR = 0xff9a9a9a;

    private static final String APPLY_TABLE = "pc/locale/common/tooltip_apply.tsv";
    /** Loaded on first use and kept once it loads; a failed load is tried again next time. */
    private static PcAffectText affectText;

    static PcAttachTooltipDocument shopService(String name, String statLine) {
        Builder builder = new Builder(MIN_WIDTH);
        builder.title(name, TITLE_COLOR);
        builder.line(statLine, APPLY_COLOR, ITEM_TEXT);
        return builder.finish();
    }

    /**
     * The price comes as PcShopView.itemPrice gives it (amount and unit, empty without an offer);
     * an empty price gives a plain copy. A catalog TOOLTIP_BUYPRICE template labels it.
     */
    static PcAttachTooltipDocument withShopPrice(PcAttachTooltipDocument document, String price) {
        if (document == null) return null;
        Builder builder = Builder.from(document);
        if (price != null && !price.isEmpty()) {
            builder.group();
            builder.line(priceText(price), PRICE_COLOR, ITEM_TEXT);
        }
        return builder.finish();
    }

    /**
     * base is the host's tooltip of the refine result (sockets already cleaned by PcRefineView),
     * so the preview is a copy of it; a GM also sees the vnum. Null without a base.
     */
    static PcAttachTooltipDocument refinePreview(PcAttachTooltipDocument base, int vnum, boolean gm) {
        if (base == null) return null;
        Builder builder = Builder.from(base);
        if (gm && vnum > 0) {
            builder.group();
            builder.line("Vnum " + vnum, GM_COLOR, ITEM_TEXT);
        }
        return builder.finish();
    }

    /**
     * The tooltip of one item record. A null detail gives null; a missing proto entry or locale
     * only leaves out what they would supply.
     */
    static PcAttachTooltipDocument item(PcItemDetail detail, PcItemProto proto, PcTooltipLocale locale) {
        if (detail == null) return null;
        int vnum = detail.words[3];
        PcItemProto.Entry entry = proto == null ? null : proto.get(vnum);
        PcLocaleCatalog catalog = PcGameLocale.current();
        String description = catalog == null ? "" : catalog.itemDescription(vnum, "");
        Builder builder = new Builder(PcTooltipDescription.width(description));
        builder.title(itemName(detail, entry, catalog, locale), titleColor(detail, entry));
        builder.line(catalog == null ? "" : catalog.itemSummary(vnum, ""), TEXT_COLOR, ITEM_TEXT);
        if (entry != null) {
            for (int i = 0; i < entry.limitTypes.length; i++) {
                String type = entry.limitTypes[i];
                if (type.isEmpty() || "LIMIT_NONE".equals(type) || entry.limitValues[i] <= 0) continue;
                builder.line(format(locale, "TOOLTIP_ITEM_" + type, entry.limitValues[i]), TEXT_COLOR, ITEM_TEXT);
            }
            builder.group();
            for (String text : applies(entry, locale)) builder.line(text, APPLY_COLOR, ITEM_TEXT);
        }
        PcRefineElement element = PcRefineElement.from(detail);
        if (element != null && element.active() && locale != null) {
            builder.line(element.title(locale), element.color, ITEM_TEXT);
            PcAffectText texts = affectText();
            if (texts != null) builder.line(element.affect(texts, locale), element.color, ITEM_TEXT);
        }
        builder.group();
        attributes(builder, detail, PcItemDetail.ATTR_START, 7, locale);
        attributes(builder, detail, PcItemDetail.RANDOM_ATTR_START, 4, locale);
        builder.group();
        sockets(builder, detail, entry, proto, catalog, locale);
        builder.group();
        for (String text : PcTooltipDescription.lines(description)) {
            builder.line(text, DESCRIPTION_COLOR, DESCRIPTION_TEXT);
        }
        return builder.finish();
    }

    /**
     * The localized name (the proto name, refine suffix included, as fallback), with the set
     * prefix of word 10, and the monster of a polymorph or the skill of a skill book in front.
     */
    private static String itemName(PcItemDetail detail, PcItemProto.Entry entry,
                                   PcLocaleCatalog catalog, PcTooltipLocale locale) {
        int vnum = detail.words[3];
        String name = entry == null ? Integer.toUnsignedString(vnum) : entry.name;
        if (catalog == null) return name;
        name = catalog.itemName(vnum, name);
        if (entry != null && "ITEM_DS".equals(entry.type)) name = catalog.itemName(vnum / 100 * 100, name);
        if (locale != null) name = locale.setItemName(name, detail.words[10]);
        int socket = detail.words[PcItemDetail.SOCKET_START];
        if (entry != null && "ITEM_POLYMORPH".equals(entry.type)) {
            String monster = catalog.actorName(0, socket, "");
            if (!monster.isEmpty()) return monster + " " + name;
        } else if (vnum == 50_300 || vnum == 70_037) {
            String skill = catalog.skillName(socket, "");
            if (!skill.isEmpty()) return skill + " " + name;
        }
        return name;
    }

    /** Dragon souls by grade, other items gold once they carry their own attributes. */
    private static int titleColor(PcItemDetail detail, PcItemProto.Entry entry) {
        if (entry != null && "ITEM_DS".equals(entry.type)) {
            int grade = PcItemGrade.value(entry);
            if (grade >= 0) return DS_GRADE_COLORS[Math.min(grade, DS_GRADE_COLORS.length - 1)];
        }
        for (int i = 0; i < 7; i++) {
            if (detail.words[PcItemDetail.ATTR_START + i * 3] != 0) return BONUS_TITLE_COLOR;
        }
        return TITLE_COLOR;
    }

    /** The entry's non-zero applies as text, skipping those the locale cannot name. */
    private static List<String> applies(PcItemProto.Entry entry, PcTooltipLocale locale) {
        if (entry == null || locale == null) return Collections.emptyList();
        List<String> result = new ArrayList<>(4);
        PcAffectText texts = affectText();
        for (int i = 0; i < entry.applyTypes.length; i++) {
            String type = entry.applyTypes[i];
            int value = entry.applyValues[i];
            if (type.isEmpty() || "APPLY_NONE".equals(type) || value == 0) continue;
            String text = texts == null ? null : texts.formatName(type, value, locale);
            if (text == null) text = locale.format("TOOLTIP_" + type, value);
            if (text != null && !text.isEmpty()) result.add(text);
        }
        return result;
    }

    /** Attribute entries are three words apart: apply id, then value. */
    private static void attributes(Builder builder, PcItemDetail detail, int start, int count,
                                   PcTooltipLocale locale) {
        PcAffectText texts = affectText();
        if (texts == null || locale == null) return;
        for (int i = 0; i < count; i++) {
            int type = detail.words[start + i * 3];
            int value = detail.words[start + i * 3 + 1];
            if (type <= 0 || value == 0) continue;
            String text = texts.formatId(type, value, locale);
            // Templates carry their own plus sign ("+%d"), so a negative value would read "+-7".
            builder.line(text == null ? null : text.replace("+-", "-"),
                    value < 0 ? NEGATIVE_COLOR : ATTRIBUTE_COLOR, ITEM_TEXT);
        }
    }

    /**
     * Stone rows of weapons and armour, picked by PcMetinSocketRows, or by PcGloveSocketRows for
     * gloves; a stone is an ITEM_METIN proto entry. An empty socket is named TOOLTIP_SOCKET_EMPTY
     * and a socket holding 2 gets the gold frame.
     */
    private static void sockets(Builder builder, PcItemDetail detail, PcItemProto.Entry entry,
                                PcItemProto proto, PcLocaleCatalog catalog, PcTooltipLocale locale) {
        if (entry == null || !"ITEM_WEAPON".equals(entry.type) && !"ITEM_ARMOR".equals(entry.type)) return;
        int[] values = detail.sockets();
        String empty = locale == null ? null : locale.get("TOOLTIP_SOCKET_EMPTY");
        boolean glove = "ARMOR_GLOVE".equals(entry.subType) || entry.wearFlags.contains("WEAR_GLOVE");
        if (glove) {
            for (PcGloveSocketRows.Row row : PcGloveSocketRows.fromSockets(values, vnum -> isStone(proto, vnum))) {
                List<String> affects = new ArrayList<>(3);
                PcAffectText texts = affectText();
                if (row.affectType > 0 && texts != null && locale != null) {
                    String text = texts.formatId(row.affectType, row.affectValue, locale);
                    if (text != null) affects.add(text);
                }
                if (affects.isEmpty() && row.stoneVnum > 0) affects = applies(proto.get(row.stoneVnum), locale);
                builder.socket(values[row.socketIndex] == 2, row.stoneVnum,
                        stoneName(row.stoneVnum, proto, catalog, empty), affects);
            }
            return;
        }
        for (PcMetinSocketRows.Row row : PcMetinSocketRows.fromSockets(values, vnum -> isStone(proto, vnum))) {
            List<String> affects = row.stoneVnum > 0 ? applies(proto.get(row.stoneVnum), locale)
                    : Collections.emptyList();
            builder.socket(row.gold, row.stoneVnum, stoneName(row.stoneVnum, proto, catalog, empty), affects);
        }
    }

    private static boolean isStone(PcItemProto proto, int vnum) {
        PcItemProto.Entry stone = proto.get(vnum);
        return stone != null && "ITEM_METIN".equals(stone.type);
    }

    private static String stoneName(int vnum, PcItemProto proto, PcLocaleCatalog catalog, String empty) {
        if (vnum <= 0) return empty;
        PcItemProto.Entry stone = proto.get(vnum);
        String name = stone == null ? Integer.toUnsignedString(vnum) : stone.name;
        return catalog == null ? name : catalog.itemName(vnum, name);
    }

    private static String format(PcTooltipLocale locale, String key, int value) {
        return locale == null ? null : locale.format(key, value);
    }

    private static String priceText(String price) {
        PcLocaleCatalog catalog = PcGameLocale.current();
        String template = catalog == null ? "" : catalog.text("TOOLTIP_BUYPRICE");
        if (template.isEmpty()) return price;
        return template.contains("%s") ? PcShopText.format(template, price) : template + " " + price;
    }

    /**
     * The apply-id table is pack content; PcAssets reads "pc/" paths without the AssetManager, and
     * MainActivity initializes it before any tooltip is built.
     */
    private static synchronized PcAffectText affectText() {
        if (affectText == null) {
            try {
                affectText = PcAffectText.load(PcAssets.open(null, APPLY_TABLE));
            } catch (IOException ignored) {
                return null;
            }
        }
        return affectText;
    }

    /** Lays lines and socket rows out from the top, tracking the width their texts need. */
    private static final class Builder {
        private final PcAttachTooltipDocument document = new PcAttachTooltipDocument();
        private int y = TOP;
        private int width;
        private int height;
        /** A requested group gap is only added before the next row, and never right after the title. */
        private boolean gap;
        private boolean body;

        Builder(int width) {
            this.width = width;
        }

        /** Continues below the rows of an existing document, keeping its width and height. */
        static Builder from(PcAttachTooltipDocument source) {
            Builder builder = new Builder(source.width);
            builder.height = source.height;
            builder.document.lines.addAll(source.lines);
            builder.document.sockets.addAll(source.sockets);
            int bottom = TOP;
            for (Line line : source.lines) bottom = Math.max(bottom, line.y + LINE_STEP);
            for (Socket socket : source.sockets) bottom = Math.max(bottom, socket.y + socketStep(socket));
            builder.y = bottom;
            builder.body = !source.lines.isEmpty() || !source.sockets.isEmpty();
            return builder;
        }

        void title(String text, int color) {
            String value = clean(text);
            document.lines.add(new Line(value, y, color, ITEM_TEXT));
            fitCentered(value, ITEM_TEXT);
            y += TITLE_STEP;
        }

        /** Empty or null texts add nothing. */
        void line(String text, int color, int category) {
            String value = clean(text);
            if (value.isEmpty()) return;
            open();
            document.lines.add(new Line(value, y, color, category));
            fitCentered(value, category);
            y += LINE_STEP;
        }

        /** Up to three affects; the frame starts one unit above the row, so the row starts one lower. */
        void socket(boolean gold, int vnum, String name, List<String> affects) {
            open();
            y += 1;
            String[] texts = {"", "", ""};
            for (int i = 0; i < texts.length && i < affects.size(); i++) texts[i] = clean(affects.get(i));
            Socket socket = new Socket(gold, y, vnum, clean(name), texts[0], texts[1], texts[2], "");
            document.sockets.add(socket);
            fitSocket(socket.name);
            for (String text : texts) fitSocket(text);
            y += socketStep(socket);
        }

        void group() {
            gap = true;
        }

        private void open() {
            if (gap && body) y += GROUP_GAP;
            gap = false;
            body = true;
        }

        PcAttachTooltipDocument finish() {
            document.width = Math.max(MIN_WIDTH, Math.min(MAX_WIDTH, width));
            document.height = Math.max(height, y + BOTTOM);
            return document;
        }

        private void fitCentered(String text, int category) {
            width = Math.max(width, advance(text, category) + SIDE * 2);
        }

        private void fitSocket(String text) {
            width = Math.max(width, SOCKET_TEXT_X + advance(text, ITEM_TEXT) + SIDE);
        }
    }

    /** Mirrors the readers: the second affect row is fixed at 48, later rows follow what was drawn. */
    private static int socketStep(Socket socket) {
        int baseline = socket.affect.isEmpty() ? SOCKET_NAME_BASELINE : SOCKET_AFFECT_BASELINE;
        int next = SOCKET_AFFECT_BASELINE + SOCKET_TEXT_STEP;
        if (!socket.affect2.isEmpty()) { baseline = next; next += SOCKET_TEXT_STEP; }
        if (!socket.affect3.isEmpty()) { baseline = next; next += SOCKET_TEXT_STEP; }
        if (!socket.leftTime.isEmpty()) baseline = next;
        return Math.max(SOCKET_MIN_STEP, baseline + SOCKET_DESCENT);
    }

    private static int advance(String text, int category) {
        return (int) Math.ceil(text.length() * ADVANCE * PcTextSizePolicy.size(category, 10f));
    }

    /** Canvas.drawText draws one line, so breaks become spaces; null becomes empty. */
    private static String clean(String text) {
        return text == null ? "" : text.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ').trim();
    }
}
