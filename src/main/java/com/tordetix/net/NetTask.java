/*
 * Runs one blocking network job, picked by mode: an HTTP request, opening the shared Connection,
 * or sending a text message. status starts at 1, becomes 2 on success and 0 on any Throwable. When
 * run ends, a non-silent listener receives 1 or 0 as its resume value. The static connection is
 * shared by all tasks; send writes packets through it and closeConnection tears it down.
 */
package com.tordetix.net;

import com.tordetix.script.ScriptInterpreter;
import com.tordetix.util.ByteReader;
import com.tordetix.util.KeyValueStore;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.connection.Connector;
import javax.connection.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class NetTask implements Runnable {
    public int status;
    private String url;
    private int mode;
    private boolean silent;
    public byte[] requestBody;
    public byte[] response;
    public KeyValueStore headers;
    public ScriptInterpreter listener;
    public static Connection connection = null;

    public NetTask(String url, int mode, ScriptInterpreter listener, boolean silent) {
        this.url = url;
        this.mode = mode;
        this.listener = listener;
        this.silent = silent;
        this.status = 1;
    }
    /**
     * Returns the packet's requestId, which is -1 unless the packet was built with one; the id is
     * returned even when nothing was sent.
     */
    public static int send(Packet packet) {
        if(connection != null) {
            Connection.send( packet);
        } else {
            System.out.println("==============warning: connection is null. request not sent");
        }
        return packet.requestId;
    }
    public static void release() { closeConnection(); }
    public static void closeConnection() {
        if(connection != null) {
            try {
                // connection is cleared before close, so it already reads null even if close
                // throws.
                Connection conn = connection;
                connection = null;
                conn.close();
                Thread.sleep(1);
            } catch(Exception e) {}
        }
        System.gc();
    }
    @Override
    public final void run() {
        boolean success = false;
        boolean viaProxy = false;
        try {
            if(mode == 0) {
                HttpConnection conn = null;
                // Loops until a 2xx response or an error. Each 302 restarts with the Location URL,
                // and the number of redirects has no limit.
                do {
                  conn = null;
                  try {
                        // A leading 'p' marks a request routed through the proxy; it is stripped
                        // before opening.
                        viaProxy = url.startsWith("p");
                        if(viaProxy) {
                            conn = Packet.openConnection(url.substring(1), true);
                        } else {
                            conn = Packet.openConnection(url, false);
                        }

                        if(requestBody != null) {
                            conn.setRequestMethod("POST");
                        } else {
                            conn.setRequestMethod("GET");
                        }
                        if(headers != null) {
                            Object[] keys = headers.keys();
                            for(int i = 0; i < keys.length; i++) {
                                String key = (String)keys[i];
                                String value = (String)headers.get(key);
                                conn.setRequestProperty(key, value);
                            }
                        }
                        if(requestBody != null) {
                            OutputStream out = conn.openOutputStream();
                            out.write(requestBody);
                            out.close();
                        }
                        int rc = conn.getResponseCode();
                        if(rc >= 200 && rc < 300) {
                            DataInputStream inputStream = conn.openDataInputStream();
                            response = ByteReader.readAll(inputStream);
                            inputStream.close();
                            break;
                        }
                        // Any non-2xx status other than 302 ends the job as a failure.
                        if(rc != 302) {
                            throw new IOException();
                        }
                        // follow the redirect, keeping the proxy marker
                        String location = conn.getHeaderField("Location");
                        url = viaProxy ? "p" + location : location;
                    } finally {
                        // The connection is closed on every pass, whether it succeeded, redirected
                        // or threw.
                        if(conn != null) {
                            try {
                                conn.close();
                            } catch(IOException e) {}
                        }
                    }
                } while(true);
            } else if(mode == 1) {
                // Opened once. connection is assigned only after open succeeds, so a failed open
                // leaves it null.
                if(connection == null) {
                    Connection opened = new Connection(url);
                    opened.open();
                    connection = opened;
                }
            } else if(mode == 2) {
                // url carries the number and the message, split at the first newline; without a
                // newline, substring throws and the task fails.
                int i = url.indexOf('\n');
                String phone = url.substring(0,i);
                String message = url.substring(i + 1);
                MessageConnection conn = (MessageConnection)
                        Connector.open("sms://" + phone);
                TextMessage msg =
                        (TextMessage)conn.newMessage("text");
                msg.setPayloadText(message);
                conn.send(msg);
            }
            // Any other mode value also reaches here and counts as success with nothing done.
            success = true;
            status = 2;
        } catch(Throwable t) {
            success = false;
            status = 0;
        }
        if(listener != null && !silent) {
            listener.setResumeValue(success ? 1 : 0);
        }

    }
}
