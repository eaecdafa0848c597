/*
 * A plain TCP connection to a game-side server, as PcGuildMarks uses it for the guild mark
 * exchange. The constructor connects at once with a connect timeout and sets a read timeout, so a
 * silent peer ends a blocked read with an exception instead of holding the worker thread.
 * TCP_NODELAY is on because the exchange sends short frames and waits for each answer. Any frame
 * encryption belongs to the caller. close may be called from another thread to stop a blocked
 * read, more than once, and never throws.
 */
package com.fenlemex.client.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class SecureGameSocket implements AutoCloseable {
    private static final int CONNECT_TIMEOUT_MS = 8_000, READ_TIMEOUT_MS = 15_000;
    private final Socket socket = new Socket();
    private final InputStream input;
    private final OutputStream output;

    /**
     * An empty host or a port outside 1 to 65535 fails like a refused connection. On any failure
     * the half-made socket is closed before the exception leaves.
     */
    SecureGameSocket(String host, int port) throws IOException {
        if (host == null || host.isEmpty() || port <= 0 || port > 65535) {
            throw new IOException("Invalid game server " + host + ":" + port);
        }
        try {
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException | RuntimeException failure) {
            close();
            throw failure;
        }
    }

    InputStream input() { return input; }

    OutputStream output() { return output; }

    @Override public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Nothing is left to release once close has failed.
        }
    }
}
