/*
 * Stand-in for an NTP server (not a real one): answers SNTP client requests (RFC 4330) over UDP on 127.0.0.1
 * as a stratum-1 server whose clock is this machine's clock plus the offset in seconds it was started with.
 *
 * Start: java stubs/servers/NtpServer.java <port> [offsetSeconds]
 */
package stubs.servers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class NtpServer {

    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? Long.parseLong(args[1]) : 0);
        System.out.println("NtpServer on 127.0.0.1:" + args[0]);
    }

    /** Serves until the returned socket is closed. */
    public static DatagramSocket start(int port, long offsetSeconds) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    byte[] in = new byte[48];
                    DatagramPacket request = new DatagramPacket(in, in.length);
                    socket.receive(request);
                    long received = System.currentTimeMillis() + offsetSeconds * 1000;
                    if (request.getLength() < 48 || (in[0] & 0x7) != 3) {
                        continue; // not a client request
                    }
                    byte[] out = new byte[48];
                    out[0] = (byte) ((in[0] & 0x38) | 4); // leap indicator 0, the client's version, mode 4 (server)
                    out[1] = 1;                           // stratum 1: a reference clock of its own
                    out[2] = in[2];                       // poll interval as asked
                    out[3] = (byte) -10;                  // precision about 1 ms
                    System.arraycopy("LOCL".getBytes(StandardCharsets.US_ASCII), 0, out, 12, 4);
                    // The reference time equals the receive time here; under RFC 4330 it is when
                    // the server's clock was last set or corrected.
                    timestamp(out, 16, received);         // reference time
                    System.arraycopy(in, 40, out, 24, 8); // originate time: the client's transmit time
                    timestamp(out, 32, received);         // receive time
                    timestamp(out, 40, System.currentTimeMillis() + offsetSeconds * 1000); // transmit time
                    socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "NtpServer");
        thread.start();
        return socket;
    }

    private static void timestamp(byte[] packet, int at, long millis) {
        ByteBuffer.wrap(packet, at, 8).putInt((int) (millis / 1000 + SECONDS_1900_TO_1970))
                .putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }
}
