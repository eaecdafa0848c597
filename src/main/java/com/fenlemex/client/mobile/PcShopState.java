/*
 * Validates and holds the int word table describing an opened shop's item slots, and provides
 * static helpers for shop error keys, offer comparison and NPC sell prices. parse is the only path
 * that checks the table; the constructor copies whatever it is given without checking.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Validated item table of an opened PC shop. */
final class PcShopState {
    final int[] words;
    PcShopState(int[] words) { this.words = Arrays.copyOf(words, words.length); }

    static PcShopState parse(int[] words) {
        // The table needs five header words: word 1 must be 1, word 3 is the tab count (1 to 4),
        // and word 4 is the item count, at most 40 per tab. Then come exactly four words per item.
        // For example, 2 tabs and 3 items gives 80 slots and a required length of 17.
        if (words == null || words.length < 5 || words[1] != 1 || words[3] < 1 || words[3] > 4 || words[4] < 0
                || words[4] > words[3] * 40 || words.length != 5 + words[4] * 4) return null;
        boolean[] slots = new boolean[words[3] * 40];
        for (int i = 0; i < words[4]; i++) {
            int slot = words[5 + i * 4];
            // A slot must lie inside the tab range and appear only once. An item's second and
            // third words must both be positive.
            if (slot < 0 || slot >= slots.length || slots[slot] || words[6 + i * 4] <= 0 || words[7 + i * 4] <= 0) return null;
            slots[slot] = true;
        }
        return new PcShopState(words);
    }
    int tabs() { return words[3]; }
    /**
     * Linear scan over the items; returns 0 when no item occupies the position.
     */
    int vnum(int position) { for (int i = 0; i < words[4]; i++) if (words[5 + i * 4] == position) return words[6 + i * 4]; return 0; }

    static String errorKey(int error) {
        String[] keys = {"", "", "", "", "", "", "NOT_ENOUGH_MONEY", "SOLDOUT", "INVENTORY_FULL", "INVALID_POS",
                "", "", "NOT_ENOUGH_MONEY_EX", "NOT_ENOUGH_BP", "EXCEED_LIMIT_TODAY", "",
                "NOT_ENOUGH_10TH_COIN", "LIMITED_PURCHASE_OVER", "LIMITED_DATA_LOADING", "", "", "",
                "NOT_ENOUGH_MEDAL_OF_HONOR", "NOT_ENOUGH_GUILD_LEVEL", "NOT_ENOUGH_BNW", "NOT_ENOUGH_ITEM"};
        // Code 13 maps to this key instead of the table entry at index 13.
        if (error == 13) return "SHOP_NOT_ENOUGH_BATTLE_POINT";
        // Blank entries and codes outside the table give the empty string.
        return error < 0 || error >= keys.length || keys[error].isEmpty() ? "" : "SHOP_" + keys[error];
    }

    static boolean sameOffer(int[] ordered, int[] open) {
        return ordered != null && open != null && ordered.length == 8 && java.util.Arrays.equals(ordered, open);
    }

    /** Price an NPC pays for the given items; 0 for out-of-range input. */
    static long npcSellingPrice(long itemYang, int itemCount, boolean reference) {
        if (itemYang < 0 || itemYang > 4294967295L || itemCount <= 0 || itemCount > 65535) return 0;
        return reference ? (itemYang == 0 ? 0 : itemCount / itemYang / 5) : (itemYang * itemCount) / 5;
    }
}
