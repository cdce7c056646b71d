/*
 * Sends one HTTP POST through Connector to a local ServerSocket. NetTaskTest.serve answers it with
 * a fixed response and records the requests it receives. The test then checks both what the client
 * read and what the server saw.
 */
package javax.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.net.MidpRunner;
import com.tordetix.net.NetTaskTest;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class ConnectorTest {
	@Test
	public void httpRequestSendsMethodHeadersAndBodyAndReadsTheResponse() throws Exception {
		// Port 0 lets the system pick a free port, which getLocalPort() reads back for the URL.
		// The socket listens on loopback only.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// Content-Length 5 matches the five bytes of hello, which readFully below reads exactly.
		Vector requests = NetTaskTest.serve(server, new String[] {
				"HTTP/1.1 201 Created\r\nX-Answer: 42\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello" });

		HttpConnection conn = (HttpConnection) Connector.open("http://127.0.0.1:" + server.getLocalPort() + "/x");
		conn.setRequestMethod("POST");
		conn.setRequestProperty("X-Key", "v1");
		OutputStream out = conn.openOutputStream();
		out.write("body!".getBytes("UTF-8"));
		out.close();
		assertEquals(201, conn.getResponseCode());
		assertEquals("42", conn.getHeaderField("X-Answer"));
		DataInputStream in = conn.openDataInputStream();
		byte[] body = new byte[5];
		in.readFully(body);
		assertEquals("hello", new String(body, "UTF-8"));
		conn.close();
		server.close();

		String seen = (String) requests.elementAt(0);
		// The recorded request is compared using \n line ends, with the body after the last one.
		assertTrue(seen, seen.startsWith("POST /x HTTP/1.1\n"));
		assertTrue(seen, seen.contains("X-Key: v1\n"));
		assertTrue(seen, seen.endsWith("\nbody!"));
	}
}
