/*
 * Launches the app, waits for MainActivity, and then starts one probe activity after another on
 * the same Device, each by an explicit intent built in probe(). Each probe is checked by what it
 * leaves behind: the screen text, a view it shows, the current activity, or a log line under its
 * tag. The calls run in order on shared state, so the engine answer set before the potion probe is
 * in place when that probe starts.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The probe activities, each started by its explicit intent once the launcher has set the content root. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class ProbesTest {
    @Test
    public void probesShowTheirViewsAndPassTheirChecks() throws Exception {
        Device device = Device.launch();
        // The probes are started only once MainActivity has appeared, with 15000 as the wait limit
        // given to await.
        device.await(MainActivity.class, 15000);
        assertTrue(device.start(probe("PcChatInputProbeActivity", "")).step(100).screen().startsWith("PASS PcChatInput"));
        assertTrue(device.start(probe("PcRenderCacheProbeActivity", "")).step(100).screen().startsWith("PASS PcRenderCache"));
        // This probe reports through the log, not the screen, so the check after it reads
        // ShadowLog under the ProportionalProbe tag after 1000 of stepping.
        device.start(probe("PcProportionalProbeActivity", "kind=1")).step(1000);
        assertTrue(ShadowLog.getLogsForTag("ProportionalProbe").stream().anyMatch(log -> log.msg.equals("PASS transformed view dispatch cancel_button")));
        // The item shop shows the catalog that the extra carries: 71020's 10 % off 900 EP.
        assertTrue(device.start(probe("PcItemShopProbeActivity", "catalog=@stubs/content/probes/itemshop-catalog.bin")).step(100).screen().contains("810 EP"));
        // The answer is set before the notification probe starts, so the panel it builds reads
        // this state.
        EngineAnswers.set("PcAutoPotionView.nativeState", new int[] {1, 0, 0, 0, 0, 0, 0});
        assertTrue(((View) device.start(probe("PcPotionNotificationProbeActivity", "")).view("panel")).isShown());
        assertTrue(device.start(probe("PcGuildProbeActivity", "")).step(100).screen().contains("Lonca adı | MOKOKO"));
        device.start(probe("PcTouchFeedbackProbeActivity", "")).step(4000);
        assertTrue(ShadowLog.getLogsForTag("PcTouchFeedbackProbe").stream().anyMatch(log -> log.msg.startsWith("PASS touch feedback")));
        device.start(probe("PcProportionalProbeActivity", "kind=3")).step(100);
        // With kind=3 the proportional probe ends up showing PcSplitInventoryProbeActivity, and
        // the screen text becomes the failure message.
        assertTrue(device.screen(), device.activity() instanceof PcSplitInventoryProbeActivity);
    }

    private static Intent probe(String name, String extras) throws Exception {
        // The extras string is passed to Device.extras, so "kind=1" becomes an extra named kind;
        // the empty string is used for probes that take no extras.
        return new Intent().setClassName("com.fenlemex.client.mobile", "com.fenlemex.client.mobile." + name).putExtras(Device.extras(extras));
    }
}
