/*
 * Keeps a cache of small guild-mark bitmaps fetched from a configured server, and can also send a
 * mark payload to that server. get hands out whatever is cached. When no fetch is running and the
 * retry time has passed, get also queues a fetch of every wanted guild on the single worker
 * thread. fetch answers the framed handshake, reads the mark index, pulls each needed atlas block
 * by block through nativeBlock and cuts out the marks. Shared fields are guarded by this object's
 * lock, and the epoch counter lets configure and stop invalidate work already running, whose
 * results are then dropped.
 */
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class PcGuildMarks {
    static final PcGuildMarks INSTANCE = new PcGuildMarks();

    /**
     * Fetches and uploads share this one thread, so they never overlap and run in submission
     * order; the daemon flag keeps the thread from holding the process open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "PC guild marks");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guild id to its decoded 16x12 mark; written only by a fetch whose session is still current,
     * and emptied by configure.
     */
    private final Map<Integer, Bitmap> marks = new HashMap<>();
    /**
     * Every guild id asked for through get since the last configure; fetch works from a copy, and
     * its finally step compares that copy against this set to decide whether to retry at once.
     */
    private final Set<Integer> wanted = new HashSet<>();
    /**
     * The connection a worker is currently using, published here so configure and stop can close
     * it from another thread.
     */
    private volatile SecureGameSocket socket;
    private String host = "";
    private int port;
    /**
     * Session counter: each worker captures it at start and gives up, or discards its results,
     * once configure or stop has moved it on.
     */
    private int epoch;
    /**
     * Bumped whenever the cache may have changed, so comparing two revision() values tells a
     * caller to redraw.
     */
    private int revision;
    /**
     * Uptime in milliseconds before which get will not start another fetch; 0 lets the next get
     * start one.
     */
    private long next;
    /**
     * True from the moment get queues a fetch until that fetch's finally step, so at most one
     * fetch is pending.
     */
    private boolean busy;

    /**
     * Once encrypted mode is on, outgoing frames also pass through nativeCrypt; a null result
     * aborts the connection.
     */
    private static void send(OutputStream output, MarkInput input, byte[] clear) throws IOException {
        byte[] data = input.encrypted ? nativeCrypt(clear, true) : clear;
        if (data == null) throw new IOException("PC mark encryption failed");
        output.write(data);
        output.flush();
    }

    /**
     * A new host or port invalidates everything: the open connection is closed, the epoch moves so
     * running workers stop, and cache, wanted set and retry time are reset. The same pair again is
     * a no-op.
     */
    synchronized void configure(String host, int port) {
        if (this.host.equals(host) && this.port == port) return;
        closeSocket();
        this.host = host;
        this.port = port;
        epoch++;
        this.revision++;
        next = 0L;
        wanted.clear();
        marks.clear();
    }

    synchronized int revision() { return revision; }

    /**
     * Returns the cached mark or null without blocking; ids of zero or below are ignored, and
     * nothing is fetched until configure has set a non-empty host and a positive port.
     */
    synchronized Bitmap get(int guild) {
        if (guild <= 0) return null;
        // A guild not seen before clears the retry delay, so it is fetched on this very call
        // unless a fetch is already busy.
        if (wanted.add(guild)) next = 0L;
        if (!busy && !host.isEmpty() && port > 0
                && SystemClock.uptimeMillis() >= next) {
            busy = true;
            int session = epoch;
            String server = host;
            int serverPort = port;
            // The worker gets its own copy, so guilds added later stay out of this request and
            // trigger an immediate retry afterwards.
            Set<Integer> snapshot = new HashSet<>(wanted);
            worker.execute(() -> fetch(server, serverPort, session, snapshot));
        }
        return marks.get(guild);
    }

    /**
     * Called with the lock held; the field is cleared before close so this path never closes the
     * same connection twice.
     */
    private void closeSocket() {
        SecureGameSocket current = socket;
        socket = null;
        if (current != null) current.close();
    }

    /**
     * Moves the epoch so a running fetch or upload stops at its next check, and closes its
     * connection; host and cache are kept, so a later get can fetch again.
     */
    synchronized void stop() {
        epoch++;
        closeSocket();
    }

    /**
     * Queues a send of the caller's clear payload. identity is asked under this lock on the worker
     * thread, before the connection is published and again right before the payload goes out.
     * finished always receives whether it was sent, on the worker thread.
     */
    void upload(byte[] clear, BooleanSupplier identity,
                Consumer<Boolean> finished) {
        int session;
        int serverPort;
        String server;
        synchronized (this) {
            session = epoch;
            serverPort = port;
            server = host;
        }
        worker.execute(() -> {
            boolean uploaded = false;
            try (SecureGameSocket connection = new SecureGameSocket(server, serverPort)) {
                synchronized (PcGuildMarks.this) {
                    // A stale session, an empty host or a refused identity aborts before the
                    // connection is published in socket; the catch below only logs it.
                    if (session != epoch || server.isEmpty()
                            || !identity.getAsBoolean()) {
                        throw new IOException("Guild upload session expired");
                    }
                    socket = connection;
                }
                MarkInput input = new MarkInput(new BufferedInputStream(
                        connection.input()));
                OutputStream output = connection.output();
                // At most 64 frames are read; if the peer never switches to encrypted mode, the
                // loop ends with uploaded still false.
                for (int i = 0; i < 64 && !uploaded; i++) {
                    int packet = byteAt(input);
                    if (packet == 0) continue;
                    if (packet == 0xff) {
                        bytes(input, 12);
                        send(output, input, new byte[]{
                                100, 0, 0, 0, 0, 0, 0, 0, 0});
                    } else if (packet == 0x2c) {
                        send(output, input, new byte[]{-2});
                    } else if (packet == 0xfd) {
                        // Only a following byte of 2 switches to encrypted mode and releases the
                        // payload; other values are read and ignored.
                        if (byteAt(input) == 2) {
                            input.encrypted = true;
                            // Identity is checked again because it may have changed during the
                            // handshake; clearing next lets the next get refetch marks straight
                            // away.
                            synchronized (PcGuildMarks.this) {
                                if (session != epoch
                                        || !identity.getAsBoolean()) {
                                    throw new IOException(
                                            "Guild upload permission changed");
                                }
                                send(output, input, clear);
                                next = 0L;
                                uploaded = true;
                            }
                        }
                    } else {
                        throw new IOException(
                                "Unexpected guild upload phase " + packet);
                    }
                }
            } catch (IOException | RuntimeException failure) {
                Log.w("Korhan2Guild", "PC mark upload: " + failure.getMessage());
            } finally {
                synchronized (PcGuildMarks.this) {
                    socket = null;
                }
                // Runs after the connection is closed and socket cleared, whether the upload
                // succeeded, failed or threw.
                finished.accept(uploaded);
            }
        });
    }

    /**
     * Little-endian: Java evaluates the left operand first, so bytes 0x34 then 0x12 give 0x1234.
     */
    private static int u16(InputStream input) throws IOException {
        return byteAt(input) | (byteAt(input) << 8);
    }

    /**
     * A top byte of 0x80 or more yields a negative int, which the size checks reject.
     */
    private static int u32(InputStream input) throws IOException {
        return u16(input) | (u16(input) << 16);
    }

    /**
     * End of stream surfaces as EOFException, so a peer closing mid-frame aborts the whole
     * exchange.
     */
    private static int byteAt(InputStream input) throws IOException {
        int value = input.read();
        if (value < 0) throw new EOFException();
        return value;
    }

    /**
     * Caps any frame or block at 1 MiB and rejects a negative length before allocating; readFully
     * waits for every byte or throws at end of stream.
     */
    private static byte[] bytes(InputStream input, int size) throws IOException {
        if (size < 0 || size > (1 << 20)) throw new IOException("Mark frame too large");
        byte[] result = new byte[size];
        new DataInputStream(input).readFully(result);
        return result;
    }

    /**
     * Runs on the worker thread. It connects, answers handshake frames and maps requested guilds
     * to cells from the index frame. It then requests each needed atlas in turn and crops the
     * marks once the last arrives.
     */
    private void fetch(String server, int serverPort, int session, Set<Integer> request) {
        Map<Integer, Integer> positions = new HashMap<>();
        Map<Integer, Bitmap> loaded = new HashMap<>();
        try (SecureGameSocket connection = new SecureGameSocket(server, serverPort)) {
            synchronized (this) {
                if (session != epoch) return;
                socket = connection;
            }
            MarkInput input = new MarkInput(new BufferedInputStream(connection.input()));
            OutputStream output = connection.output();
            TreeSet<Integer> pending = new TreeSet<>();
            Map<Integer, int[]> atlases = new HashMap<>();
            int current = -1;
            boolean key = false;
            // At most 512 frames are handled, and the epoch is checked before each one, so stop or
            // configure ends the loop between frames.
            for (int i = 0; i < 512; i++) {
                synchronized (this) {
                    if (session != epoch) return;
                }
                int packet = byteAt(input);
                if (packet == 0) continue;
                if (packet == 0xff) {
                    bytes(input, 12);
                    send(output, input, new byte[]{
                            100, 0, 0, 0, 0, 0, 0, 0, 0});
                } else if (packet == 0xfd) {
                    // The switch to encrypted mode and its one-byte reply happen only once per
                    // connection.
                    if (byteAt(input) == 2 && !key) {
                        input.encrypted = true;
                        send(output, input, new byte[]{104});
                        key = true;
                    }
                } else if (packet == 0x2c) {
                    send(output, input, new byte[]{-2});
                } else if (packet == 0x66) {
                    // The size counts the whole frame including its type byte: 1 + 4 + 2 header
                    // bytes plus 4 per entry, so three entries give 19.
                    int size = u32(input);
                    int count = u16(input);
                    if (size != 7 + count * 4) throw new IOException("Invalid mark index");
                    // Each atlas holds 1280 mark cells
                    for (int item = 0; item < count; item++) {
                        int guild = u16(input);
                        int position = u16(input);
                        // Entries for unrequested guilds are read and skipped; pending collects
                        // atlas numbers, for example cell 2600 lies in atlas 2.
                        if (request.contains(guild)) {
                            positions.put(guild, position);
                            pending.add(position / 1280);
                        }
                    }
                    if (pending.size() > 16) throw new IOException("Too many mark atlases");
                    if (!pending.isEmpty()) {
                        // TreeSet yields atlases in ascending order; the request carries the atlas
                        // number in its second byte. An index listing no requested guild ends the
                        // loop.
                        current = pending.pollFirst();
                        byte[] start = new byte[322];
                        start[0] = 101;
                        start[1] = (byte) current;
                        send(output, input, start);
                    } else {
                        break;
                    }
                } else if (packet == 0x64) {
                    // This size also counts the type byte and the 9-byte header, so size - 10
                    // bytes of block data follow.
                    int size = u32(input);
                    int atlas = byteAt(input);
                    int blocks = u32(input);
                    // Only the atlas just requested is accepted, with at most 80 blocks, the full
                    // 8 by 10 grid.
                    if (size < 10 || size > (1 << 20) || blocks < 0
                            || blocks > 80 || atlas != current) {
                        throw new IOException("Invalid mark block header");
                    }
                    ByteArrayInputStream payload = new ByteArrayInputStream(
                            bytes(input, size - 10));
                    // A 512x480 atlas assembled from 64x48 blocks, 8 per row
                    int[] image = new int[512 * 480];
                    for (int item = 0; item < blocks; item++) {
                        int slot = byteAt(payload);
                        int compressed = u32(payload);
                        // Each entry is a slot byte, a u32 length and that many compressed bytes,
                        // which must expand to exactly 64 times 48 pixels.
                        if (slot >= 80 || compressed < 1 || compressed > 16_384) {
                            throw new IOException("Invalid mark block");
                        }
                        int[] block = nativeBlock(bytes(payload, compressed));
                        if (block == null || block.length != 3072) {
                            throw new IOException("Invalid LZO block");
                        }
                        // Slot 19 is column 3, row 2: left 192, top 96, copied one 64-pixel row at
                        // a time; slots never sent stay zero.
                        int left = (slot % 8) * 64;
                        int top = (slot / 8) * 48;
                        for (int y = 0; y < 48; y++) {
                            System.arraycopy(block, y * 64, image,
                                    (top + y) * 512 + left, 64);
                        }
                    }
                    // The declared frame size must match the block entries exactly.
                    if (payload.available() != 0) throw new IOException("Trailing mark bytes");
                    atlases.put(atlas, image);
                    if (!pending.isEmpty()) {
                        current = pending.pollFirst();
                        byte[] start = new byte[322];
                        start[0] = 101;
                        start[1] = (byte) current;
                        send(output, input, start);
                    } else {
                        // Cut each 16x12 mark out of its atlas, 32 cells per row
                        for (Map.Entry<Integer, Integer> entry : positions.entrySet()) {
                            // Cell 2600 is atlas 2, local cell 40: column 8, row 1, so the crop
                            // starts at x 128, y 12.
                            int local = entry.getValue() % 1280;
                            int left = (local % 32) * 16;
                            int top = (local / 32) * 12;
                            int[] source = atlases.get(entry.getValue() / 1280);
                            // A guild whose atlas never arrived gets no bitmap.
                            if (source == null) continue;
                            int[] crop = new int[16 * 12];
                            for (int y = 0; y < 12; y++) {
                                System.arraycopy(source, (top + y) * 512 + left,
                                        crop, y * 16, 16);
                            }
                            loaded.put(entry.getKey(), Bitmap.createBitmap(
                                    crop, 16, 12, Bitmap.Config.ARGB_8888));
                        }
                        break;
                    }
                } else {
                    throw new IOException("Unsupported mark frame " + packet);
                }
            }
            synchronized (this) {
                if (session == epoch) {
                    // Reached after a break or after 512 frames. Requested guilds are removed
                    // first, so any the server no longer lists lose their old mark.
                    for (int guild : request) marks.remove(guild);
                    marks.putAll(loaded);
                    revision++;
                }
            }
        } catch (IOException | RuntimeException failure) {
            Log.w("Korhan2Guild", "PC mark download: " + failure.getMessage());
        } finally {
            synchronized (this) {
                if (session == epoch) {
                    busy = false;
                    // If this request covered every wanted guild, the next fetch waits a minute,
                    // even after a failure; otherwise guilds added meanwhile are fetched on the
                    // next get.
                    next = request.containsAll(wanted)
                            ? SystemClock.uptimeMillis() + 60_000L : 0L;
                    socket = null;
                } else {
                    // A stale worker only frees busy; configure or stop has already closed its
                    // connection.
                    busy = false;
                }
            }
        }
    }

    private static native byte[] nativeCrypt(byte[] data, boolean encrypt);
    private static native int[] nativeBlock(byte[] compressed);

    /**
     * Wraps the socket stream so reading can switch to decryption mid-stream; send reads the same
     * flag to encrypt replies.
     */
    private static final class MarkInput extends InputStream {
        final InputStream raw;
        byte[] decoded = new byte[0];
        int offset;
        boolean encrypted;
        MarkInput(InputStream raw) { this.raw = raw; }
        @Override public int read() throws IOException {
            if (!encrypted) return raw.read();
            // Encrypted data is decoded in 8-byte blocks
            if (offset == decoded.length) {
                // Each 8 raw bytes must decrypt to exactly 8 bytes, and end of stream inside a
                // block ends the exchange.
                decoded = nativeCrypt(bytes(raw, 8), false);
                offset = 0;
                if (decoded == null || decoded.length != 8) {
                    throw new IOException("PC mark decryption failed");
                }
            }
            return decoded[offset++] & 255;
        }
    }
}
