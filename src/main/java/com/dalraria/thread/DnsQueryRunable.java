package com.dalraria.thread;

import com.dalraria.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * Sends one DNS A query for host to server on UDP port 53. A well-formed answer to that query with
 * at least one record counts the latch down; anything else, including a timeout, leaves it.
 */
public class DnsQueryRunable implements Runnable {
    private static final int DNS_PORT = 53;
    private static final int TIMEOUT = 3000;
    private final String host;
    private final String server;
    private final CountDownLatch latch;

    public DnsQueryRunable(String host, String server, CountDownLatch latch) {
        this.host = host;
        this.server = server;
        this.latch = latch;
    }

    public void run() {
        if (server == null || server.trim().isEmpty()) {
            return;
        }
        DatagramSocket socket = null;
        try {
            int id = new Random().nextInt(0xFFFF);
            byte[] query = buildQuery(id, host);
            socket = new DatagramSocket();
            socket.setSoTimeout(TIMEOUT);
            InetAddress address = InetAddress.getByName(server.trim());
            socket.send(new DatagramPacket(query, query.length, address, DNS_PORT));
            byte[] buf = new byte[512];
            DatagramPacket response = new DatagramPacket(buf, buf.length);
            socket.receive(response);
            if (isAnswer(buf, response.getLength(), id)) {
                latch.countDown();
            }
        } catch (Exception e) {
            LogUtil.d("DNS query " + host + "@" + server + ": " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static byte[] buildQuery(int id, String host) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: id, flags with recursion desired, one question.
        out.write(id >> 8);
        out.write(id & 0xFF);
        out.write(0x01);
        out.write(0x00);
        out.write(0);
        out.write(1);
        for (int i = 0; i < 6; i++) {
            out.write(0);
        }
        for (String label : host.split("\\.")) {
            byte[] bytes = label.getBytes();
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        // QTYPE A, QCLASS IN
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(1);
        return out.toByteArray();
    }

    /**
     * Same id, response bit set, RCODE 0 and an answer count above zero.
     */
    private static boolean isAnswer(byte[] buf, int length, int id) {
        if (length < 12) {
            return false;
        }
        int respId = ((buf[0] & 0xFF) << 8) | (buf[1] & 0xFF);
        boolean isResponse = (buf[2] & 0x80) != 0;
        int rcode = buf[3] & 0x0F;
        int answers = ((buf[6] & 0xFF) << 8) | (buf[7] & 0xFF);
        return respId == id && isResponse && rcode == 0 && answers > 0;
    }
}
