/*
 * Returns the top-left position of a named character-select element, scaling a layout made for an
 * 800x600 screen to the given size; unknown names keep the passed x and y.
 */
package com.fenlemex.client.mobile;

final class PcCharacterSelectGeometry {
    private PcCharacterSelectGeometry() {}

    static int[] position(String name, int width, int height, int x, int y) {
        // Integer scaling of the board origin truncates: at 1600x1200, left is 50 and top is 312,
        // and most elements sit at fixed pixel offsets from it.
        int left = width * 25 / 800;
        int top = height * 156 / 600;
        // Every name_ element shares one spot above the board.
        if (name.startsWith("name_")) return new int[]{left + 18, top - 84};
        if (name.equals("KorhanLogo")) return new int[]{width - 230, 12};
        switch (name) {
            case "character_discriptionboard": return new int[]{width - left - 202, top - 25};
            case "character_board": return new int[]{left, top};
            case "select_thinboard_page": return new int[]{left, top + 362};
            case "select_thinboard2": return new int[]{left, top + 308};
            case "Shadow": return new int[]{(int)(width / 2 - width * 192.0 / 800.0),
                    (int)(height - height * 70 / 600.0 - height * 176.0 / 600.0 / 2.0)};
            case "start_button": return new int[]{width / 2 - 107, (int)(height - height * 70 / 600.0)};
            case "exit_button": return new int[]{width / 2 + 32, (int)(height - height * 70 / 600.0)};
            case "desc_phase": return new int[]{0, top - 129};
            default: return new int[]{x, y};
        }
    }
}
