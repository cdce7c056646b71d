/*
 * Holds one socket to the push server and starts a reader thread on each connect that decodes
 * incoming messages for the agent. connect stores the socket and its buffered output under the
 * object lock, and close sets both to null under that lock. The reader checks whether its own
 * socket is still current, which tells a dropped link apart from a deliberate close.
 */
package com.brarivia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The agent's TCP link to the push server. A reader thread decodes each APNSMessage and hands it
 * to the agent; send may be called from any thread, close also before connect, twice, or from the
 * reader thread itself.
 */
public class APNSConnection {
	private String _host;
	private int _port;
	private APNSAgent _agent;
	private Socket _socket;
	private DataOutputStream _out;

	public APNSConnection(String host, int port) {
		_host = host;
		_port = port;
	}

	public void setAgent(APNSAgent agent) {
		_agent = agent;
	}

	public void connect() throws Exception {
		// Opened before the lock is taken, so a slow connect never blocks send or close on other
		// threads.
		final Socket socket = new Socket(_host, _port);
		synchronized (this) {
			_socket = socket;
			_out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}
		new Thread("apns-reader") {
			@Override
			public void run() {
				read(socket);
			}
		}.start();
		// The reader is already running here, so a message can reach the agent before onConnected
		// returns.
		_agent.onConnected();
	}

	private void read(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				_agent.onRecvMessage(APNSMessage.read(in));
			}
		} catch (IOException e) {
			// end of stream, a failed read, or close()
		}
		boolean dropped;
		synchronized (this) {
			// close() sets _socket to null and a later connect() replaces it, so a reader left
			// over from either stays silent.
			dropped = _socket == socket;
		}
		// only a link that was not closed on purpose is reported
		if (dropped) {
			// Closing first makes isConnected false before the agent hears of the drop.
			close();
			_agent.onDisconnect();
		}
	}

	public synchronized boolean isConnected() {
		return _socket != null;
	}

	public synchronized void send(APNSMessage msg) {
		if (_out == null) {
			return;
		}
		try {
			msg.write(_out);
			_out.flush();
		} catch (IOException e) {
			// A failed send is only reported to the agent; the link stays open.
			_agent.err(e);
		}
	}

	public void close() {
		Socket socket;
		synchronized (this) {
			// The fields are cleared under the lock so the reader's check sees the close. The
			// socket is closed outside the lock, which makes a blocked read fail and ends the
			// reader.
			socket = _socket;
			_socket = null;
			_out = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
