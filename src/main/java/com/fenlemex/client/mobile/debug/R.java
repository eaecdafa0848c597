/*
 * The resource ids of the debug build's package, of which PcStorageView reads one. aapt numbers the
 * anim type 0x01 in package 0x7f, so its first entry, abc_fade_in, is 0x7f010000.
 */
package com.fenlemex.client.mobile.debug;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}
        public static int abc_fade_in = 2130771968;
    }
}
