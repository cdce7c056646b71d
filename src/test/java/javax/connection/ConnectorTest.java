package javax.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tordetix.net.MidpRunner;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class ConnectorTest {
	@Test
	public void httpRequestSendsMethodHeadersAndBodyAndReadsTheResponse() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		final StringBuilder request = new StringBuilder();
		Thread serverThread = new Thread() {
			@Override
			public void run() {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					int length = 0;
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						request.append(line).append('\n');
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					}
					char[] body = new char[length];
					for (int n = 0; n < length;)
						n += in.read(body, n, length - n);
					request.append(body);
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 201 Created\r\nX-Answer: 42\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes("UTF-8"));
					out.flush();
				} catch (Exception e) {
					request.append("server failed: ").append(e);
				}
			}
		};
		serverThread.start();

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
		serverThread.join(5000);
		server.close();

		String seen = request.toString();
		assertTrue(seen, seen.startsWith("POST /x HTTP/1.1\n"));
		assertTrue(seen, seen.contains("X-Key: v1\n"));
		assertTrue(seen, seen.endsWith("\nbody!"));
	}
}
