package com.tordetix.droid.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.connection.h;

public final class SocketConnection
        implements h {
    protected Socket socket;

    public SocketConnection() {
    }

    /**
     * Resolves the host and connects here. The no-argument constructor leaves socket unset, so the
     * stream methods need this one.
     */
    public SocketConnection(String paramString, int paramInt)
            throws IOException {
        this.socket = new Socket(InetAddress.getByName(paramString), paramInt);
    }

    @Override
    public final void a()
            throws IOException {
        this.socket.close();
    }

    /**
     * Each call wraps the same socket stream in a new wrapper; closing a socket stream closes the
     * socket.
     */
    @Override
    public final DataInputStream b()
            throws IOException {
        return new DataInputStream(this.socket.getInputStream());
    }

    @Override
    public final OutputStream c()
            throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public final DataOutputStream d()
            throws IOException {
        return new DataOutputStream(this.socket.getOutputStream());
    }
}
