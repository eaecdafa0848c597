/*
 * Stand-in for the game's guild mark server, the one at the MARKADDR_DICT address of serverinfo,
 * which PcGuildMarks fetches marks from and uploads them to. It listens on 127.0.0.1 and serves
 * one connection at a time: a hello (0xff and 12 bytes) answered with 9 bytes, a check (0x2c)
 * answered with 0xfe, then 0xfd 2, after which both sides send their frames through the stand-in
 * engine's 8-byte block cipher (crypt), padded with zeros that the readers skip between frames. A
 * client asking for marks (104) gets the index (0x66: each guild id with its cell), then for each
 * atlas it asks for (101 and the atlas number) the 64x48 blocks of that atlas that hold marks
 * (0x64), each deflated (block inflates them for the engine). An upload is kept: a small mark
 * (102: guild id and 16x12 pixels) is served from then on, a new guild taking the next cell; a
 * symbol (112: length, guild id and a 64x128 PNG) is only stored. Its own marks are solid 16x12
 * marks of guilds 1 to 32, one colour each. crypt and block are the engine's side, used by the
 * PcGuildMarks shadow.
 */
package com.fenlemex.client.mobile.engine;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public final class GuildMarkServer implements Runnable {
    private static final byte[] KEY = {0x5a, 0x13, (byte) 0xc7, 0x2e, (byte) 0x91, 0x48, 0x3b, (byte) 0xe6};
    private static GuildMarkServer running;
    private final ServerSocket socket;
    /** Guild id to its cell: atlas cell / 1280, 32 cells of 16x12 per row. */
    private final Map<Integer, Integer> cells = new LinkedHashMap<>();
    private final Map<Integer, int[]> marks = new HashMap<>();
    private final Map<Integer, byte[]> symbols = new HashMap<>();

    private GuildMarkServer(int port) throws IOException {
        socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        for (int guild = 1; guild <= 32; guild++) {
            int[] mark = new int[192];
            Arrays.fill(mark, Color.HSBtoRGB(guild * 0.382f % 1f, 0.8f, 0.9f));
            put(guild, mark);
        }
    }

    /** Starts the server on port (0: a free one) in place of any running one; answers its port. */
    public static synchronized int start(int port) {
        try {
            if (running != null) running.socket.close();
            running = new GuildMarkServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread thread = new Thread(running, "Guild mark server");
        thread.setDaemon(true);
        thread.start();
        return running.socket.getLocalPort();
    }

    @Override public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(15_000);
                serve(new DataInputStream(new BufferedInputStream(client.getInputStream())), client.getOutputStream());
            } catch (IOException | RuntimeException ended) {
                // A closed server ends the loop; a client gone or wrong mid-exchange ends its turn.
            }
        }
    }

    private void serve(DataInputStream raw, OutputStream output) throws IOException {
        byte[] hello = new byte[13];
        hello[0] = (byte) 0xff;
        output.write(hello);
        byte[] answer = new byte[9];
        raw.readFully(answer);
        if (answer[0] != 100) throw new IOException("hello " + answer[0]);
        output.write(0x2c);
        if (raw.readUnsignedByte() != 0xfe) throw new IOException("check");
        output.write(new byte[] {(byte) 0xfd, 2});
        DataInputStream input = new DataInputStream(new Decrypting(raw));
        int request = type(input);
        if (request == 102) {
            ByteBuffer upload = read(input, 772);
            int guild = upload.getInt();
            int[] mark = new int[192];
            upload.asIntBuffer().get(mark);
            put(guild, mark);
        } else if (request == 112) {
            int size = read(input, 2).getShort() & 0xffff;
            ByteBuffer upload = read(input, size - 3);
            symbols.put(upload.getInt(), Arrays.copyOfRange(upload.array(), 4, size - 3));
        } else if (request == 104) {
            ByteBuffer index = buffer(7 + cells.size() * 4).put((byte) 0x66).putInt(7 + cells.size() * 4)
                    .putShort((short) cells.size());
            cells.forEach((guild, cell) -> index.putShort((short) (int) guild).putShort((short) (int) cell));
            send(output, index);
            // Atlas after atlas until the client has all it wanted and hangs up.
            while (type(input) == 101) send(output, atlas(input.readUnsignedByte()));
        }
    }

    private void put(int guild, int[] mark) {
        cells.putIfAbsent(guild, cells.size());
        marks.put(guild, mark);
    }

    /** The 0x64 frame of one 512x480 atlas: its 64x48 blocks, 8 per row, that hold a mark. */
    private ByteBuffer atlas(int atlas) throws IOException {
        int[] image = new int[512 * 480];
        cells.forEach((guild, cell) -> {
            if (cell / 1280 != atlas) return;
            int left = cell % 1280 % 32 * 16, top = cell % 1280 / 32 * 12;
            for (int y = 0; y < 12; y++) System.arraycopy(marks.get(guild), y * 16, image, (top + y) * 512 + left, 16);
        });
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int count = 0;
        for (int slot = 0; slot < 80; slot++) {
            ByteBuffer pixels = buffer(3072 * 4);
            boolean used = false;
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 64; x++) {
                    int pixel = image[(slot / 8 * 48 + y) * 512 + slot % 8 * 64 + x];
                    used |= pixel != 0;
                    pixels.putInt(pixel);
                }
            }
            if (!used) continue;
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(packed)) {
                deflater.write(pixels.array());
            }
            blocks.write(slot);
            blocks.write(buffer(4).putInt(packed.size()).array());
            packed.writeTo(blocks);
            count++;
        }
        return buffer(10 + blocks.size()).put((byte) 0x64).putInt(10 + blocks.size()).put((byte) atlas).putInt(count)
                .put(blocks.toByteArray());
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer read(DataInputStream input, int size) throws IOException {
        ByteBuffer frame = buffer(size);
        input.readFully(frame.array());
        return frame;
    }

    /** The next frame's type, past the zeros that padded the one before. */
    private static int type(DataInputStream input) throws IOException {
        int type;
        do type = input.readUnsignedByte(); while (type == 0);
        return type;
    }

    private static void send(OutputStream output, ByteBuffer frame) throws IOException {
        output.write(crypt(frame.array(), true));
        output.flush();
    }

    /**
     * The stand-in engine's 8-byte block cipher: each byte of a block moves three places and is
     * XORed with a fixed key; data is padded with zeros to whole blocks.
     */
    static byte[] crypt(byte[] data, boolean encrypt) {
        byte[] result = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        for (int start = 0; start < result.length; start += 8) {
            byte[] block = Arrays.copyOfRange(result, start, start + 8);
            for (int i = 0; i < 8; i++) {
                if (encrypt) result[start + i] = (byte) (block[(i + 3) % 8] ^ KEY[i]);
                else result[start + (i + 3) % 8] = (byte) (block[i] ^ KEY[i]);
            }
        }
        return result;
    }

    /** The stand-in engine's block decoder: 64x48 deflated pixels, low byte first; null if not whole. */
    static int[] block(byte[] compressed) {
        ByteBuffer pixels = buffer(3072 * 4);
        try (DataInputStream input = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(compressed)))) {
            input.readFully(pixels.array());
        } catch (IOException broken) {
            return null;
        }
        int[] block = new int[3072];
        pixels.asIntBuffer().get(block);
        return block;
    }

    /** The client's frames after the switch: each 8 bytes read go through the cipher. */
    private static final class Decrypting extends InputStream {
        private final DataInputStream raw;
        private byte[] block = new byte[0];
        private int offset;

        Decrypting(DataInputStream raw) { this.raw = raw; }

        @Override public int read() throws IOException {
            if (offset == block.length) {
                byte[] read = new byte[8];
                raw.readFully(read);
                block = crypt(read, false);
                offset = 0;
            }
            return block[offset++] & 255;
        }
    }
}
