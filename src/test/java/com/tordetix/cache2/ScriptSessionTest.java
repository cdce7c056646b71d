/*
 * Checks that a script session's write to a global is sent to the server as a mirror packet. A
 * loopback ServerSocket stands in for the server, NetTask.connection is pointed at it, and the
 * test reads the first length-prefixed frame the client sends.
 */
package com.tordetix.cache2;

import static org.junit.Assert.assertEquals;

import com.tordetix.game.loop.GameController;
import com.tordetix.net.Connection;
import com.tordetix.net.MidpRunner;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;
import com.tordetix.script.Etf;
import com.tordetix.script.ScriptInterpreter2;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class ScriptSessionTest {

    @After
    public void tearDown() {
        // Session and connection state are static, so both are cleared after the test.
        ScriptSession.reset();
        NetTask.closeConnection();
    }

    @Test
    public void globalWriteOfSessionScriptSendsMirrorPacket() throws Exception {
        new GameController() {
            @Override
            public ScriptInterpreter2 wrap(Object owner) {
                return new ScriptInterpreter2(owner);
            }
        };
        // Port 0 gives any free port, and the backlog of 1 is enough for the single client.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        NetTask.connection = new Connection("127.0.0.1:" + server.getLocalPort());
        // The client connects before accept is called; accept then returns that connection.
        NetTask.connection.open();
        Socket peer = server.accept();
        // Makes a missing packet fail the test after 10 s instead of hanging it.
        peer.setSoTimeout(10000);
        // f0 writes 9 into global 3.
        byte[] code = Etf.module(new String[0], new String[0], 4,
                Etf.code(51, 0, 0, 0, 9, 62, 0, 0, 0, 3, 37));
        // Session 5. Creating it runs f0, whose write to global 3 is what gets mirrored.
        ScriptSession.create(5, 1, null, null, code);
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // Each frame is preceded by its length as a big-endian int.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        Packet packet = new Packet(frame);
        // The payload is type 0xa2 followed by the session id, the global's index and the new
        // value.
        assertEquals(0xa2, packet.type);
        assertEquals(5, packet.readInt());
        assertEquals(3, packet.readInt());
        assertEquals(9, packet.readInt());
        peer.close();
        server.close();
    }
}
