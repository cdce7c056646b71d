/*
 * Adapts java.net.HttpURLConnection to the javax.connection.HttpConnection interface. The
 * constructor opens the connection with 60-second timeouts, output enabled and redirects not
 * followed. The connected flag records that the request is committed, and getHeaderField,
 * getResponseCode and either stream opener all set it. After that, setRequestProperty refuses new
 * headers. close disconnects and nulls the connection, and from then on every method except close
 * throws IOException.
 */
package com.tordetix.droid.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpConnection
        implements javax.connection.HttpConnection {
    /**
     * This is null after close.
     */
    protected HttpURLConnection connection;
    protected boolean connected = false;

    public HttpConnection(String url)
            throws IOException {
        // new URL throws MalformedURLException, an IOException, for a bad address before any
        // connection is opened.
        this(new URL(url));
        System.out.println(" AndroidURLConnection:");
    }

    private HttpConnection(URL url)
            throws IOException {
        this.connection = ((HttpURLConnection) url.openConnection());
        // Both timeouts are 60 000 ms, so a stall longer than a minute fails with
        // SocketTimeoutException.
        this.connection.setConnectTimeout(60000);
        this.connection.setReadTimeout(60000);
        // Output is enabled up front, so a body can be written whatever method is set later.
        this.connection.setDoOutput(true);
        // A redirect is returned to the caller, which follows it itself (NetTask keeps the body).
        this.connection.setInstanceFollowRedirects(false);
    }

    /** Returns a response header, connecting first if needed. */
    @Override
    public final String getHeaderField(String name)
            throws IOException {
        if (this.connection == null)
            throw new IOException();
        // Once connected, request headers are refused; setRequestProperty checks the same flag.
        if (!this.connected) {
            this.connection.connect();
            this.connected = true;
        }
        // Example: after a 302 response, getHeaderField("Location") returns the redirect target,
        // because redirects are not followed.
        return this.connection.getHeaderField(name);
    }

    @Override
    public final void close() {
        // A second call finds null and does nothing.
        if (this.connection != null) {
            if ((this.connection instanceof HttpURLConnection))
                this.connection.disconnect();
            this.connection = null;
        }
    }

    /** Sets a request header; only allowed before connecting. */
    @Override
    public final void setRequestProperty(String key, String value)
            throws IOException {
        if (this.connection == null)
            throw new IOException();
        if (this.connected)
            throw new IOException();
        this.connection.setRequestProperty(key, value);
    }

    @Override
    public final DataInputStream openDataInputStream()
            throws IOException {
        if (this.connection == null)
            throw new IOException();
        // The flag is set before getInputStream, so headers are refused even if that call throws.
        // HttpURLConnection throws here for status codes of 400 and above.
        this.connected = true;
        return new DataInputStream(this.connection.getInputStream());
    }

    /** Sets the request method. */
    @Override
    public final void setRequestMethod(String method)
            throws IOException {
        if (this.connection == null)
            throw new IOException();
        // POST turns output on again, though the constructor already did. The underlying call
        // throws ProtocolException for an unknown method or once the connection is made.
        if (method.equals("POST"))
            this.connection.setDoOutput(true);
        if ((this.connection instanceof HttpURLConnection))
            this.connection.setRequestMethod(method);
    }

    @Override
    public final OutputStream openOutputStream()
            throws IOException {
        if (this.connection == null)
            throw new IOException();
        // As with the input side, opening the body marks the request as committed.
        this.connected = true;
        return this.connection.getOutputStream();
    }

    @Override
    public final DataOutputStream openDataOutputStream()
            throws IOException {
        // Uses openOutputStream(), so it also marks the connection as started.
        return new DataOutputStream(openOutputStream());
    }

    /** Returns the HTTP response code, connecting first if needed. */
    @Override
    public final int getResponseCode()
            throws IOException {
        if (this.connection == null) {
            System.out.println("AndroidURLConnection Excetion");
            throw new IOException();
        }
        // HttpURLConnection ignores connect() once a stream has opened the connection, so this
        // path is harmless after a stream call.
        if (!this.connected) {
            System.out.println("AndroidURLConnection Connect Socket");
            this.connection.connect();
            this.connected = true;
        }
        if ((this.connection instanceof HttpURLConnection)) {
            System.out.println("AndroidURLConnection Return Code");
            return this.connection.getResponseCode();
        }
        System.out.println("AndroidURLConnection Return -1");
        return -1;
    }
}
