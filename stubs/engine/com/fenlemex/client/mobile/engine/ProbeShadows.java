/*
 * Stand-in for the native libraries that the probe activities load themselves
 * (System.loadLibrary("EOSSDK"), "fenlemex-mobile"): they have no native methods of their own, so
 * NativeShadows does not name them. An empty shadow each makes Robolectric instrument the class, so
 * its System.loadLibrary calls do nothing, as for the classes with natives.
 */
package com.fenlemex.client.mobile.engine;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class ProbeShadows {
    private ProbeShadows() {}

    @Implements(className = "com.fenlemex.client.mobile.PcChatInputProbeActivity", isInAndroidSdk = false)
    public static class PcChatInputProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcGuildProbeActivity", isInAndroidSdk = false)
    public static class PcGuildProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcIntroDialogProbeActivity", isInAndroidSdk = false)
    public static class PcIntroDialogProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcItemShopProbeActivity", isInAndroidSdk = false)
    public static class PcItemShopProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcNpcShopProbeActivity", isInAndroidSdk = false)
    public static class PcNpcShopProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcPotionNotificationProbeActivity", isInAndroidSdk = false)
    public static class PcPotionNotificationProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcProportionalProbeActivity", isInAndroidSdk = false)
    public static class PcProportionalProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcRenderCacheProbeActivity", isInAndroidSdk = false)
    public static class PcRenderCacheProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcSplitInventoryProbeActivity", isInAndroidSdk = false)
    public static class PcSplitInventoryProbeActivity extends ShadowActivity {}

    @Implements(className = "com.fenlemex.client.mobile.PcTouchFeedbackProbeActivity", isInAndroidSdk = false)
    public static class PcTouchFeedbackProbeActivity extends ShadowActivity {}
}
