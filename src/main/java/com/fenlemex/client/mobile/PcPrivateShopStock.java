/*
 * Tracks the items a shop owner has placed on the display grid and checks every placement before
 * accepting it. Each 40-cell tab is five columns by eight rows, and an item of height h covers its
 * display cell plus the h-1 cells below it, each five further on. put() validates and moves items,
 * at() and owns() look them up, and wire() flattens them in display order.
 */
package com.fenlemex.client.mobile;

import java.util.TreeMap;

/** Özel dükkânın sahibine görünen stok durumu. */
final class PcPrivateShopStock
{
  static final class Item
  {
    final int window;
    final int cell;
    final int vnum;
    final int count;
    final int display;
    final int height;
    final int price;
    final int cheque;

    Item(int window, int cell, int vnum, int count, int display, int height,
        int price, int cheque)
    {
      this.window = window;
      this.cell = cell;
      this.vnum = vnum;
      this.count = count;
      this.display = display;
      this.height = height;
      this.price = price;
      this.cheque = cheque;
    }
  }

  /**
   * Keyed by the item's top display cell; TreeMap order gives wire() ascending display order.
   */
  final TreeMap<Integer, Item> items = new TreeMap<>();
  /**
   * Number of 40-cell tabs; display positions must stay below tabs * 40.
   */
  int tabs = 1;

  boolean put(Item value)
  {
    // Rejects bad sources, values and prices, and any item that runs past the last row. Display 37
    // sits in row 7 of rows 0 to 7, so height 1 fits but height 2 gives 9 and is refused.
    if ((value.window != 1 && value.window != 5) || value.cell < 0
        || value.window == 1 && value.cell >= PcInventoryState.STORAGE_CELLS || value.vnum <= 0 || value.count <= 0
        || value.price < 0 || value.cheque < 0 || value.price == 0 && value.cheque == 0
        || value.height < 1 || value.height > 3 || value.display < 0
        || value.display >= tabs * 40 || value.display % 40 / 5 + value.height > 8)
      return false;
    for (Item entry : items.values())
    {
      // The placement from the same source is skipped, since that item is being moved.
      if (entry.window == value.window && entry.cell == value.cell)
        continue;
      for (int existing = 0; existing < entry.height; existing++)
        for (int incoming = 0; incoming < value.height; incoming++)
          if (entry.display + existing * 5 == value.display + incoming * 5)
            return false;
    }
    // The old placement of the same source is removed before the new key is put.
    items.values().removeIf((entry) -> entry.window == value.window && entry.cell == value.cell);
    items.put(value.display, value);
    return true;
  }

  Item at(int display)
  {
    // Finds the item covering a cell, not only one that starts there; returns null for an empty
    // cell.
    for (Item value : items.values())
      for (int row = 0; row < value.height; row++)
        if (value.display + row * 5 == display)
          return value;
    return null;
  }

  boolean owns(int window, int cell)
  {
    for (Item value : items.values())
      if (value.window == window && value.cell == cell)
        return true;
    return false;
  }

  int[] wire()
  {
    // Eight ints per item: window, cell, vnum, count, display, price, cheque and a trailing 0.
    // Empty stock gives an empty array.
    int[] packet = new int[items.size() * 8];
    int offset = 0;
    for (Item value : items.values())
      for (int field : new int[] {value.window, value.cell, value.vnum, value.count,
          value.display, value.price, value.cheque, 0})
        packet[offset++] = field;
    return packet;
  }
}
