package com.Renrivo.android.NTPLibrary;

import com.renrivo.utilities.logger.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * SNTP client (RFC 4330) over UDP: asks the NTP server for its time and keeps the offset of the device
 * clock to it in {@link NTPModel}.
 */
public class NTPManager {

    /**
     * SERVER: the server answered and the model holds its offset; DEVICE: no valid answer, only the
     * device clock is known and the model is left as it was.
     */
    public enum NTPSTATE {SERVER, DEVICE}

    private static final String TAG = NTPManager.class.getName();
    private static final int TIMEOUT_MS = 5000;
    private static final int PACKET_SIZE = 48;
    // seconds from 1900-01-01 (NTP era 0) to 1970-01-01
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    /**
     * One shared client; getTime is synchronized, so queries never overlap and only one writes the
     * model at a time.
     */
    private static NTPManager INSTANCE;

    private String m_host;
    private int m_port = 123;
    private final NTPModel m_model = new NTPModel();

    public static synchronized NTPManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NTPManager();
        }
        return INSTANCE;
    }

    public void setHost(String host) {
        m_host = host;
    }

    public void setPort(int port) {
        m_port = port;
    }

    public NTPModel getModel() {
        return m_model;
    }

    /**
     * Queries the server once (blocking, up to 5 s).
     */
    public synchronized NTPSTATE getTime() {
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive stops after 5 s with a SocketTimeoutException, an IOException, so the caller
            // gets DEVICE.
            socket.setSoTimeout(TIMEOUT_MS);
            // A connected socket only receives datagrams from this host and port.
            socket.connect(InetAddress.getByName(m_host), m_port);
            byte[] request = new byte[PACKET_SIZE];
            request[0] = 0x1B; // leap indicator 0, version 3, mode 3 (client)
            long requestTime = System.currentTimeMillis();
            // The server echoes this as its originate timestamp; the check below drops answers
            // that don't match it.
            writeTimestamp(request, 40, requestTime);
            socket.send(new DatagramPacket(request, PACKET_SIZE));

            byte[] answer = new byte[PACKET_SIZE];
            DatagramPacket response = new DatagramPacket(answer, PACKET_SIZE);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();

            int mode = answer[0] & 0x7;
            int stratum = answer[1] & 0xFF;
            // a server (4) or broadcast (5) answer to this very request; stratum 0 is a kiss-of-death
            if (response.getLength() < PACKET_SIZE || (mode != 4 && mode != 5) || stratum == 0 || stratum > 15
                    || readTimestamp(answer, 24) != readTimestamp(request, 40)) {
                Log.w(TAG, "invalid NTP answer from " + m_host);
                return NTPSTATE.DEVICE;
            }
            long receiveTime = readTimestamp(answer, 32);
            long transmitTime = readTimestamp(answer, 40);
            // Mean of the two clock gaps: sent at 1000, server got it at 1600 and sent at 1610,
            // answer at 1210 gives (600 + 400) / 2 = 500 ms.
            long offsetMs = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            // Whole seconds: 500 ms rounds to 1, 499 ms to 0.
            m_model.setDiff(Math.round(offsetMs / 1000.0));
            return NTPSTATE.SERVER;
        } catch (IOException e) {
            Log.w(TAG, e, "NTP query to " + m_host + ":" + m_port + " failed");
            return NTPSTATE.DEVICE;
        }
    }

    /** NTP timestamp (seconds since 1900, 32-bit fraction) from Unix milliseconds. */
    private static void writeTimestamp(byte[] buffer, int offset, long millis) {
        // The int casts keep the unsigned 32-bit pattern; 500 ms gives fraction 0x80000000.
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) (millis / 1000 + SECONDS_1900_TO_1970))
                .putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }

    /** Unix milliseconds from an NTP timestamp. */
    private static long readTimestamp(byte[] buffer, int offset) {
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, 8);
        // Masked so values past 2^31 read as unsigned.
        long seconds = data.getInt() & 0xFFFFFFFFL;
        long fraction = data.getInt() & 0xFFFFFFFFL;
        return (seconds - SECONDS_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }
}
