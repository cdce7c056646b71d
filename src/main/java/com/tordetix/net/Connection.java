/*
 * Owns one socket: open connects and starts a reader thread that reads length-prefixed frames and
 * queues each one as a Packet. send always writes to whatever Connection NetTask.connection holds,
 * not to a chosen instance.
 */
package com.tordetix.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.connection.Connector;
import javax.connection.StreamConnection;

/**
 * The game's socket, kept in NetTask.connection. Each frame is an int length followed by the
 * packet bytes (type first); every frame read is queued on MessageQueue as a Packet.
 */
public final class Connection implements Runnable {
    // when set, the type of every frame sent or read is printed
    public static boolean logPackets = false;
    private String url;
    private StreamConnection stream;
    private DataInputStream in;
    private DataOutputStream out;

    /** The url is "host:port", with or without "socket://" in front. */
    public Connection(String url) {
        this.url = url.startsWith("socket:") ? url : "socket://" + url;
    }

    public final void open() throws IOException {
        this.stream = (StreamConnection) Connector.open(this.url);
        this.in = this.stream.openDataInputStream();
        this.out = this.stream.openDataOutputStream();
        // Both streams must be open before the reader thread starts, because run reads this.in at
        // once.
        new Thread(this).start();
    }

    public final void close() throws IOException {
        this.stream.close();
    }

    /** Finishes the packet and writes it to NetTask.connection; failures are printed only. */
    public static void send(Packet packet) {
        Connection conn = NetTask.connection;
        // finish must run first, because the frame length is taken from the finished data array.
        packet.finish();
        try {
            // Locking on the connection keeps the length and bytes of one frame together when
            // several threads send at once.
            synchronized (conn) {
                conn.out.writeInt(packet.data.length);
                conn.out.write(packet.data);
                conn.out.flush();
            }
            if (logPackets) {
                System.out.println("packet sent: " + packet.type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads frames until the socket closes. */
    @Override
    public final void run() {
        // Any IOException, including end of stream from readInt, ends the loop and the thread
        // without any message.
        try {
            while (true) {
                // A negative length throws NegativeArraySizeException, which the IOException catch
                // does not handle.
                byte[] frame = new byte[this.in.readInt()];
                this.in.readFully(frame);
                Packet packet = new Packet(frame);
                if (logPackets) {
                    System.out.println("packet read: " + packet.type);
                }
                MessageQueue.enqueue(packet);
            }
        } catch (IOException e) {
        }
    }
}
