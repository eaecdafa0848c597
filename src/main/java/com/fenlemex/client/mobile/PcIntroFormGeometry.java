/*
 * Computes pixel positions of intro window elements by class name for a given screen size, scaling
 * from an 800×600 reference. Layout 1 places the create-character form and passes other names to
 * PcCharacterSelectGeometry. Other layouts use the fixed switch, and unknown names keep their
 * legacy coordinates.
 */
package com.fenlemex.client.mobile;

/** Deterministic PC wndClass coordinate figures, isolated from Android view hierarchy. */
final class PcIntroFormGeometry {
    private PcIntroFormGeometry() { }

    static int[] position(int layout, String wndClass, int width, int height,
            int legacyX, int legacyY) {
        // Integer division truncates, so width 1280 gives an anchor of 40 and height 720 gives a
        // top of 187.
        int anchor = 25 * width / 800;
        int top = 156 * height / 600;
        // A null wndClass throws NullPointerException here.
        if (wndClass.equals("KorhanLogo")) {
            // Layout 2 places the logo below the centre; every other layout pins it near the
            // top-right corner.
            return layout == 2 ? new int[]{width / 2 - 167, height / 2 + 200}
                    : new int[]{width - 230, 12};
        }
        if (wndClass.equals("BackGround")) return new int[]{0, 0};
        if (layout == 1) {
            if (wndClass.equals("character_discriptionboard")) {
                return new int[]{width - anchor - 202, top};
            }
            if (wndClass.equals("desc_phase")) return new int[]{0, top - 129};
            // At height 720 this gives y = 720 - 84 - 31 = 605, which is 31 pixels above the
            // create and cancel buttons.
            if (wndClass.equals("textAlpha")) return new int[]{width / 2 - 153,
                    (int) (height - height * 70 / 600.0 - 31.0)};
            if (wndClass.equals("create_button")) return new int[]{width / 2 - 107,
                    (int) (height - height * 70 / 600.0)};
            if (wndClass.equals("cancel_button")) return new int[]{width / 2 + 32,
                    (int) (height - height * 70 / 600.0)};
            return PcCharacterSelectGeometry.position(wndClass, width, height, legacyX, legacyY);
        }
        switch (wndClass) {
            case "left_button": return new int[]{width / 2 - 220, height / 2 + 155};
            case "right_button": return new int[]{width / 2 - 90, height / 2 + 155};
            case "select_button": return new int[]{width - 201 - anchor, height / 2 + 171};
            case "exit_button": return new int[]{width - 71 - anchor, height / 2 + 171};
            case "empire_board": return new int[]{width - 201 - anchor, height / 2 - 170};
            case "Atlas": return new int[]{width / 2 - 340, height / 2 - 210};
            case "Title": return new int[]{width / 2 - 367, height / 2 - 254};
            case "desc_phase": return new int[]{0, top - 129};
            default: return new int[]{legacyX, legacyY};
        }
    }
}
