/*
 * Computes how far to shift a panel, whose top includes chrome, within the free band from top to
 * bottom.
 */
package com.fenlemex.client.mobile;

/**
 * Returns 0 when the panel without its chrome does not fit. For example, top 100, bottom 500,
 * chrome 20 and height 300 give max(80, 0) = 80.
 */
final class PcKeyboardLayout{private PcKeyboardLayout(){}static float panelOffset(float top,float bottom,float chrome,float height){if(!panelFits(top,bottom,height-chrome))return 0;return Math.max(top-chrome,Math.min(0,bottom-height));}static boolean panelFits(float top,float bottom,float scaledHeight){return scaledHeight>0&&bottom>top&&scaledHeight<=bottom-top;}}
