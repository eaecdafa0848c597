/*
 * Checks guild marks against a mark server run on a local socket. The first pass polls
 * PcGuildMarks until the marks of guilds 5 and 6 are cached, then checks that each is one opaque
 * colour and that the two colours differ. The second pass uploads a 16 by 12 red PNG for guild 5.
 * It then polls until a bitmap other than the one cached before appears, and checks that every
 * pixel of it is red.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.fenlemex.client.mobile.engine.GuildMarkServer;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Guild marks fetched from the mark server stand-in over a socket, and one uploaded to it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class GuildMarksTest {
    @Test
    public void marksAreFetchedAndAnUploadedOneIsServed() throws Exception {
        // The value GuildMarkServer.start(0) returns is passed to configure with the loopback
        // address.
        PcGuildMarks.INSTANCE.configure("127.0.0.1", GuildMarkServer.start(0));
        int[] five = pixels(mark(5, null)), six = pixels(mark(6, null));
        assertEquals("solid mark", 1, IntStream.of(five).distinct().count());
        assertEquals("solid mark", 1, IntStream.of(six).distinct().count());
        // Shifting right by 24 without sign leaves the alpha byte; 0xff means fully opaque.
        assertEquals("opaque", 0xff, five[0] >>> 24);
        assertNotEquals("own colours", five[0], six[0]);

        Bitmap red = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffc02020);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        CompletableFuture<Boolean> sent = new CompletableFuture<>();
        // The old bitmap is kept so that mark() waits for the new one instead of returning the
        // cached mark.
        Bitmap before = PcGuildMarks.INSTANCE.get(5);
        PcGuildMarks.INSTANCE.upload(PcGuildUpload.packet(png.toByteArray(), false, 5), () -> true, sent::complete);
        // sent completes with the boolean passed to the callback; get waits at most 20 seconds.
        assertTrue("uploaded", sent.get(20, TimeUnit.SECONDS));
        assertTrue("served", IntStream.of(pixels(mark(5, before))).allMatch(pixel -> pixel == 0xffc02020));
    }

    /** Asks for the guild's mark (each get may start a fetch) until one other than before is cached. */
    private static Bitmap mark(int guild, Bitmap before) throws InterruptedException {
        // 400 tries of 50 ms each wait about 20 seconds in all; each get may start a fetch.
        for (int i = 0; i < 400; i++) {
            Bitmap mark = PcGuildMarks.INSTANCE.get(guild);
            if (mark != null && mark != before) return mark;
            Thread.sleep(50);
        }
        fail("no mark of guild " + guild);
        // fail throws, so this return never runs.
        return null;
    }

    private static int[] pixels(Bitmap mark) {
        // 16 × 12 gives 192 pixels; getPixels throws if the mark is smaller than that.
        int[] pixels = new int[16 * 12];
        mark.getPixels(pixels, 0, 16, 0, 0, 16, 12);
        return pixels;
    }
}
