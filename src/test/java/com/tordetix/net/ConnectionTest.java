/*
 * Checks a NetTask socket connection in mode 1 against a loopback server. Each frame goes both
 * ways as an int length followed by the packet bytes. A request sent with NetTask.send must arrive
 * with its type and int intact. A reply written by the server must show up parsed in
 * MessageQueue.pending. Closing the connection must end the peer's stream.
 */
package com.tordetix.net;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class ConnectionTest {
	@Test
	public void socketCarriesPacketsBothWays() throws Exception {
		// The queue is static, so leftovers from other tests are cleared first.
		MessageQueue.pending.removeAllElements();
		// Port 0 takes a free port, and the backlog holds the client's connection until accept.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		NetTask open = new NetTask("127.0.0.1:" + server.getLocalPort(), 1, null, false);
		open.run();
		// Status 2 means the socket opened.
		assertEquals(2, open.status);
		Socket peer = server.accept();
		DataInputStream in = new DataInputStream(peer.getInputStream());
		DataOutputStream out = new DataOutputStream(peer.getOutputStream());

		Packet request = new Packet(1025);
		request.writeInt(77);
		NetTask.send(request);
		// The int read first is the frame length.
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		Packet sent = new Packet(frame);
		assertEquals(1025, sent.type);
		assertEquals(77, sent.readInt());

		Packet reply = new Packet(600);
		reply.writeString("ok");
		// finish must run before the data is read for sending.
		reply.finish();
		out.writeInt(reply.data.length);
		out.write(reply.data);
		out.flush();
		// The reply is read on another thread, so this polls for up to about five seconds.
		for (int i = 0; i < 500 && MessageQueue.pending.isEmpty(); i++)
			Thread.sleep(10);
		Packet received = (Packet) MessageQueue.pending.elementAt(0);
		assertEquals(600, received.type);
		assertEquals("ok", received.readString());

		NetTask.closeConnection();
		// -1 is end of stream, showing the client side was closed.
		assertEquals(-1, in.read());
		peer.close();
		server.close();
	}
}
