/*
 * Checks NetTask's HTTP, socket and SMS modes. serve stands in for an HTTP server on a loopback
 * socket: it answers each connection in turn with the next canned response and records the request
 * line, the headers and the body. The HTTP tests check a POST that follows a redirect, keeping its
 * headers and body, and a 404 that fails the task. The other two check that a socket that will not
 * open is not kept, and that the SMS mode splits number and text.
 */
package com.tordetix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import com.tordetix.util.HashtableMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(MidpRunner.class)
public class NetTaskTest {
	/** Answers each connection with the next of the given responses and records the requests. */
	public static Vector serve(final ServerSocket server, final String[] responses) {
		// Filled from the server thread while the test runs; each request is added before its
		// response is written, so it is present by the time the task has read that response.
		final Vector requests = new Vector();
		new Thread() {
			@Override
			public void run() {
				try {
					for (String response : responses) {
						try (Socket socket = server.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
							StringBuilder request = new StringBuilder();
							int length = 0;
							// readLine drops the CRLF, so recorded lines end in '\n'; the blank
							// line ends the headers.
							for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
								request.append(line).append('\n');
								if (line.toLowerCase().startsWith("content-length:"))
									length = Integer.parseInt(line.substring(15).trim());
							}
							char[] body = new char[length];
							// read may return fewer chars than asked, so the body is read until
							// all of them have arrived.
							for (int n = 0; n < length;)
								n += in.read(body, n, length - n);
							// The body follows the last header line directly, so a recorded POST
							// ends in "\nq=1".
							requests.addElement(request.append(body).toString());
							socket.getOutputStream().write(response.getBytes("UTF-8"));
						}
					}
				} catch (Exception e) {
					// A failure is recorded as a request, so the size and content checks fail
					// instead of the test hanging.
					requests.addElement("server failed: " + e);
				}
			}
		}.start();
		return requests;
	}

	@Test
	public void postFollowsRedirectAndReadsTheBody() throws Exception {
		// A backlog of 2 covers the redirect's second connection.
		ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
		String base = "http://127.0.0.1:" + server.getLocalPort();
		Vector requests = serve(server, new String[] {
				"HTTP/1.1 302 Found\r\nLocation: " + base + "/b\r\nContent-Length: 0\r\nConnection: close\r\n\r\n",
				"HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello" });
		// "p" marks the proxy route; the request still goes to the URL's own host
		NetTask task = new NetTask("p" + base + "/a", 0, null, false);
		task.requestBody = "q=1".getBytes("UTF-8");
		task.headers = new HashtableMap();
		task.headers.put("X-Key", "v1");
		task.run();
		server.close();

		// Status 2 is success, and the response is the body of the final 200.
		assertEquals(2, task.status);
		assertEquals("hello", new String(task.response, "UTF-8"));
		assertEquals(2, requests.size());
		String first = (String) requests.elementAt(0), second = (String) requests.elementAt(1);
		// The first request must carry the method, path, custom header and body; the second shows
		// the redirect was followed as a POST with the same body.
		assertTrue(first, first.startsWith("POST /a HTTP/1.1\n") && first.contains("X-Key: v1\n") && first.endsWith("\nq=1"));
		assertTrue(second, second.startsWith("POST /b HTTP/1.1\n") && second.endsWith("\nq=1"));
	}

	@Test
	public void errorStatusFailsTheTask() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		serve(server, new String[] { "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n" });
		NetTask task = new NetTask("http://127.0.0.1:" + server.getLocalPort() + "/x", 0, null, false);
		task.run();
		server.close();
		// Status 0 marks failure.
		assertEquals(0, task.status);
	}

	@Test
	public void socketThatFailsToOpenIsNotKept() throws Exception {
		// Opening and closing a server socket gives a port that refuses connections.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = closed.getLocalPort();
		closed.close();
		// The connection is static, so one from an earlier test is closed first.
		NetTask.closeConnection();
		NetTask task = new NetTask("127.0.0.1:" + port, 1, null, false);
		task.run();
		assertEquals(0, task.status);
		assertNull(NetTask.connection);
	}

	@Test
	public void smsModeSendsTheTextToTheNumber() {
		// Mode 2 takes the number and the text from the two lines of the target string.
		NetTask task = new NetTask("5550123\nhi there", 2, null, false);
		task.run();
		assertEquals(2, task.status);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550123", sent.getDestinationAddress());
		assertEquals("hi there", sent.getText());
	}
}
