/*
 * Runs a script module end to end over a real loopback socket. The script opens the connection,
 * and the test's server accepts it. The script then sends a packet, which the test reads back and
 * checks. A reply written by the test reaches the script's packet function through MessageQueue.
 * Connecting and receiving happen off the calling thread, so the test polls with short sleeps.
 * tearDown resets the shared static state (the connection, the pending queue and the resource
 * cache) so nothing carries into another test.
 */
package com.tordetix.script;

import static org.junit.Assert.assertEquals;

import com.tordetix.game.loop.GameThread;
import com.tordetix.net.MessageQueue;
import com.tordetix.net.MidpRunner;
import com.tordetix.net.NetTask;
import com.tordetix.net.Packet;
import com.tordetix.util.LzwEncoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.game.app.Display;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MidpRunner.class)
public class NetworkImportTest {
    private ServerSocket server;

    /**
     * f2 (packet function) stores the current packet's first int in global 0 and marks it done;
     * connect(address) opens the socket (69) and yields (13081) until the task reports into
     * global 0; send(value) builds packet 1024 (2048), writes the value (2056) and sends it
     * (2083); get returns global 0.
     */
    static byte[] module() throws Exception {
        return Etf.module(new String[0], new String[] { "connect", "send", "get" }, 1,
                ScriptEngineTest.RETURN, ScriptEngineTest.RETURN,
                Etf.code(39, 0x08, 0x24, 0, 1, 28, 0, 0, 0, 0,
                        27, 0, 0, 0, 0, 39, 0x08, 0x30, 1, 1, 62, 0, 0, 0, 0,
                        27, 0, 0, 0, 0, 53, 1, 39, 0x08, 0x25, 2, 0, 37),
                ScriptEngineTest.RETURN, ScriptEngineTest.RETURN, ScriptEngineTest.RETURN,
                ScriptEngineTest.RETURN,
                Etf.code(27, 0, 0, 0, 0, 39, 0, 0x45, 1, 0, 39, 0x33, 0x19, 0, 1, 62, 0, 0, 0, 0, 37),
                Etf.code(52, 0x04, 0x00, 53, 0, 39, 0x08, 0x00, 2, 1, 28, 0, 0, 0, 1,
                        27, 0, 0, 0, 1, 27, 0, 0, 0, 0, 39, 0x08, 0x08, 2, 0,
                        27, 0, 0, 0, 1, 39, 0x08, 0x23, 1, 0, 37),
                Etf.code(61, 0, 0, 0, 0, 38));
    }

    @After
    public void tearDown() throws Exception {
        // Closes the static connection so no socket stays open into the next test that uses
        // NetTask.
        NetTask.closeConnection();
        // Drops packets still queued, so they cannot be dispatched into a later test's script.
        MessageQueue.pending.removeAllElements();
        ResourceCache.releaseAll();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void packetSentByTheScriptIsAnsweredInItsPacketFunction() throws Exception {
        Display.context = RuntimeEnvironment.getApplication();
        // Constructed for its effect on the game's shared state; the test keeps no reference to
        // it.
        new ScriptEngineTest.Controller();
        ResourceCache.releaseAll();
        // -1 is the state ScriptEngineTest expects once queued data has been loaded, so the load
        // below starts from that state.
        ResourceCache.loadState = -1;
        // The module is stored LZW-compressed as "net.etf", the file that load("net", ...) then
        // reads from the asset loader.
        GameThread.assetLoader.saveResource("net.etf", 1, LzwEncoder.compressBytes(module()));
        MovieInstance movie = ResourceCache.entryById(ResourceCache.load("net", (byte) 1));
        // Port 0 picks a free port, which the script learns through the address string; backlog 1
        // is enough for the script's single connection.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));

        // the address is the script's input
        movie.callScript("connect", new Object[] { "127.0.0.1:" + server.getLocalPort() });
        // Blocks until the script's connect has reached this server.
        Socket peer = server.accept();
        // Up to 500 tries 10 ms apart, about 5 s in all; each update lets the cache resume the
        // yielded connect, and get returns 1 once the task has reported into global 0.
        for (int i = 0; i < 500 && movie.callScript("get", null) != 1; i++) {
            Thread.sleep(10);
            ResourceCache.update();
        }
        assertEquals(1, movie.callScript("get", null));

        movie.callScript("send", new Object[] { Integer.valueOf(41) });
        DataInputStream in = new DataInputStream(peer.getInputStream());
        // Each frame is a 4-byte big-endian length followed by that many packet bytes; the reply
        // below is written in the same form.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        Packet sent = new Packet(frame);
        assertEquals(1024, sent.type);
        assertEquals(41, sent.readInt());

        Packet reply = new Packet(600);
        reply.writeInt(42);
        // finish() fills reply.data, which is then sent length-prefixed.
        reply.finish();
        DataOutputStream out = new DataOutputStream(peer.getOutputStream());
        out.writeInt(reply.data.length);
        out.write(reply.data);
        out.flush();
        // Waits for the reader to queue the reply; dispatchAll then runs it on this thread, so the
        // packet function has stored 42 before get reads it.
        for (int i = 0; i < 500 && MessageQueue.pending.isEmpty(); i++) {
            Thread.sleep(10);
        }
        MessageQueue.dispatchAll();
        assertEquals(42, movie.callScript("get", null));
        peer.close();
    }
}
