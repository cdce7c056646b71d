/*
 * Exposes a blocking TCP socket through the StreamConnection interface. The two-argument
 * constructor resolves the host and connects at once, throwing IOException on failure. Each stream
 * method hands out the socket's own stream, wrapped in a Data stream where the interface asks for
 * one.
 */
package com.tordetix.droid.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.connection.StreamConnection;

public final class SocketConnection
        implements StreamConnection {
    protected Socket socket;

    /**
     * Leaves socket null, and the other members all dereference it.
     */
    public SocketConnection() {
    }

    public SocketConnection(String host, int port)
            throws IOException {
        this.socket = new Socket(InetAddress.getByName(host), port);
    }

    @Override
    public final void close()
            throws IOException {
        // Closing the socket also closes every stream opened from it.
        this.socket.close();
    }

    @Override
    public final DataInputStream openDataInputStream()
            throws IOException {
        return new DataInputStream(this.socket.getInputStream());
    }

    @Override
    public final OutputStream openOutputStream()
            throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public final DataOutputStream openDataOutputStream()
            throws IOException {
        // A new wrapper is made on each call, and all wrappers share the socket's single output
        // stream.
        return new DataOutputStream(this.socket.getOutputStream());
    }
}
