/*
 * Moves the name baseline up by 17 × densityScale when a suffix follows, and otherwise leaves it
 * unchanged.
 */
package com.fenlemex.client.mobile;

final class PcTextTailLayout {
    private PcTextTailLayout() { }

    static float nameBaseline(float layoutBaseline, boolean hasSuffix,
                              float densityScale) {
        return layoutBaseline - (hasSuffix ? 17f * densityScale : 0f);
    }
}
