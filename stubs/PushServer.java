// Stand-in for the push-notification server, an outside service the app's push agent
// (com.brarivia.APNSAgent) talks to. It speaks the port's framing of com.brarivia.APNSMessage:
// cmd, flag, block count (unsigned byte), then per block an unsigned 16-bit length and UTF-8 bytes
// (0xFFFF = null block).
//
//   java stubs/PushServer.java PORT [COMMAND...]
//
// It listens on 127.0.0.1:PORT (0 picks a free port) and prints "listening PORT". Each client is
// asked to join (cmd 1); its register reply is printed as "join CHANNEL DEVICEID", a pong as
// "pong", an ack as "ack". COMMANDs, given as arguments (sent to each client once it has joined)
// or as lines on standard input (sent to every client connected then), are:
//   ping              cmd 2
//   notify TEXT       cmd 3 with TEXT
//   redirect IPV4     cmd 15 with IPV4
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
	static final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening " + server.getLocalPort());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, args)).start();
				}
			} catch (IOException e) {
				System.out.println("stopped: " + e);
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			for (DataOutputStream out : clients) {
				command(out, line);
			}
		}
		System.exit(0);
	}

	static void serve(Socket socket, String[] args) {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(socket.getOutputStream());
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			clients.add(out);
			System.out.println("connected " + socket.getInetAddress().getHostAddress());
			send(out, 1);
			while (true) {
				int cmd = in.readByte();
				in.readByte();
				String[] blocks = new String[in.readUnsignedByte()];
				for (int i = 0; i < blocks.length; i++) {
					int length = in.readUnsignedShort();
					if (length != 0xFFFF) {
						byte[] text = new byte[length];
						in.readFully(text);
						blocks[i] = new String(text, "UTF-8");
					}
				}
				if (cmd == -15) {
					System.out.println("join " + (blocks.length > 0 ? blocks[0] : null) + " " + (blocks.length > 1 ? blocks[1] : null));
					for (int i = 1; i < args.length; i++) {
						command(out, args[i]);
					}
				} else if (cmd == -14) {
					System.out.println("pong");
				} else if (cmd == -13) {
					System.out.println("ack");
				} else {
					System.out.println("unknown " + cmd);
				}
			}
		} catch (IOException e) {
			System.out.println("disconnected");
		} finally {
			clients.remove(out);
		}
	}

	static void command(DataOutputStream out, String line) {
		try {
			if (line.equals("ping")) {
				send(out, 2);
			} else if (line.startsWith("notify ")) {
				send(out, 3, line.substring(7));
			} else if (line.startsWith("redirect ")) {
				send(out, 15, line.substring(9));
			} else {
				System.out.println("commands: ping, notify TEXT, redirect IPV4");
			}
		} catch (IOException e) {
			System.out.println("send failed: " + e);
		}
	}

	static void send(DataOutputStream out, int cmd, String... blocks) throws IOException {
		synchronized (out) {
			out.writeByte(cmd);
			out.writeByte(0);
			out.writeByte(blocks.length);
			for (String block : blocks) {
				byte[] text = block.getBytes("UTF-8");
				out.writeShort(text.length);
				out.write(text);
			}
			out.flush();
		}
	}
}
