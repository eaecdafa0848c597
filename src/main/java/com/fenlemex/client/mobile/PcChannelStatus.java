/*
 * Fetches the state number of each game channel, either as JSON through
 * SecureBootstrap.channelStates or by parsing a binary status packet from a stream. Results come
 * back in arrays lined up with the caller's channel or port order, and any malformed reply becomes
 * an IOException.
 */
package com.fenlemex.client.mobile;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final class PcChannelStatus {
    private PcChannelStatus() {}

    static int[] query(PcServerInfo.Server server) throws IOException {
        // Channels are grouped by host in first-seen order, one query per host, and each reply is
        // mapped back to channel positions by matching TCP port.
        int[] result = new int[server.channels.size()];
        Set<String> hosts = new LinkedHashSet<>();
        for (PcServerInfo.Channel channel : server.channels) hosts.add(channel.host);
        for (String host : hosts) {
            int[] ports = server.channels.stream().filter(channel -> channel.host.equals(host))
                    .mapToInt(channel -> channel.tcp).toArray();
            int[] hostStates = query(host, ports);
            for (int i = 0; i < result.length; i++) if (server.channels.get(i).host.equals(host)) {
                for (int port = 0; port < ports.length; port++) {
                    if (server.channels.get(i).tcp == ports[port]) result[i] = hostStates[port];
                }
            }
        }
        return result;
    }

    static int[] query(String host, int[] ports) throws IOException {
        // Ports join into a comma list, so {13000, 13002} gives "13000,13002".
        StringBuilder query = new StringBuilder();
        for (int port : ports) {
            if (query.length() > 0) query.append(',');
            query.append(port);
        }
        try {
            JSONObject channels = new JSONObject(SecureBootstrap.channelStates(query.toString()))
                    .getJSONObject("data").getJSONObject("channel_states");
            int[] result = new int[ports.length];
            for (int i = 0; i < ports.length; i++) {
                // Every requested port must appear as an integer state of 0, 1, 3 or 4, otherwise
                // the whole query fails.
                Object value = channels.opt(Integer.toString(ports[i]));
                if (!(value instanceof Integer)) throw new IOException("Incomplete channel status");
                int state = (Integer) value;
                if (state != 0 && state != 1 && state != 3 && state != 4) throw new IOException("Invalid channel status");
                result[i] = state;
            }
            return result;
        } catch (JSONException unreadableStatus) {
            throw new IOException("Channel status unavailable", unreadableStatus);
        }
    }

    static int[] read(DataInputStream input, int[] ports) throws IOException {
        int length = input.readUnsignedByte();
        // Up to two prefix bytes are skipped before the header: 0xfd is followed by 1 more byte,
        // 0xff by 12.
        for (int prefix = 0; prefix < 2 && (length == 0xfd || length == 0xff); prefix++) {
            byte[] skip = new byte[length == 0xfd ? 1 : 12];
            input.readFully(skip);
            length = input.readUnsignedByte();
        }
        if (length != 210) throw new IOException("Invalid channel status header");
        // The count and each port are little-endian while DataInputStream reads big-endian, hence
        // reverseBytes here and the manual byte join below.
        int count = Integer.reverseBytes(input.readInt());
        if (count < 0 || count > 64) throw new IOException("Invalid channel count");
        int[] result = new int[ports.length];
        for (int i = 0; i < count; i++) {
            int port = input.readUnsignedByte() | input.readUnsignedByte() << 8;
            int state = input.readUnsignedByte();
            if (state > 4) throw new IOException("Invalid channel state");
            // Entries for unrequested ports are ignored, requested ports that never appear stay 0,
            // and a repeated port keeps its last state.
            for (int j = 0; j < ports.length; j++) if (ports[j] == port) result[j] = state;
        }
        return result;
    }
}
