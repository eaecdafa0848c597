/*
 * Checks that a proposed NPC sale is valid and then fixes its quantity, price and whether the sale
 * needs confirmation. create rejects invalid input by returning null. matches lets a caller later
 * confirm that the item and epoch are unchanged before sending the sale.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** An item sale to an NPC with the chosen quantity and price. */
final class PcShopSale {
    final PcItemDetail item; final int epoch, count; final long price; final boolean confirm;

    private PcShopSale(PcItemDetail item, int epoch, int count, long price,
                       boolean disabled, boolean transmutation) {
        this.item = item; this.epoch = epoch; this.count = count;
        // The stored price is the result of PcShopState.npcSellingPrice, while the raw unit price
        // is what the confirmation threshold below tests.
        this.price = PcShopState.npcSellingPrice(price, count, disabled);
        boolean prompt = price > 5_000L;
        for (int socket : item.sockets()) prompt |= socket != 0;
        // Confirmation is skipped only for a transmutation sale whose raw price is at most 5000
        // and whose sockets are all zero; every other sale requires it.
        this.confirm = !(transmutation && !prompt);
    }

    static PcShopSale create(PcItemDetail item, int epoch, int count, long price,
                             boolean disabled, boolean transmutation) {
        // Count must be 1..65535 and no more than words[4], and price must fit an unsigned 32-bit
        // value. The word fields must pass the listed checks, with words[1] equal to 1 or 5 and
        // words[2] limited to the range that value allows.
        if (item == null || count < 1 || count > 65_535 || count > item.words[4]
                || price < 0 || price > 0xFFFF_FFFFL || item.words[7] != 0
                || (item.words[6] & 0x100) != 0
                || !(item.words[1] == 1 && item.words[2] >= 0 && item.words[2] < 180
                || item.words[1] == 5 && item.words[2] >= 0 && item.words[2] <= 0xFFFF)) {
            return null;
        }
        return new PcShopSale(item, epoch, count, price, disabled, transmutation);
    }

    /**
     * Compares every word except index 0, so a difference only in words[0] still counts as a
     * match, while a changed epoch never does.
     */
    boolean matches(int currentEpoch, PcItemDetail current) {
        return epoch == currentEpoch && current != null && Arrays.equals(
                Arrays.copyOfRange(item.words, 1, item.words.length),
                Arrays.copyOfRange(current.words, 1, current.words.length));
    }
}
