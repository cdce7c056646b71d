// Stand-in for the game server, an outside service the client's com.tordetix.net classes talk to.
// It takes both of the client's ways on one port: the game socket (NetTask mode 1, net.Connection),
// frames of a 4-byte length then the packet bytes (a 2-byte type, then its fields, big-endian,
// strings as writeUTF); and HTTP GET/POST (NetTask mode 0, Packet.openConnection).
//
//   java stubs/GameServer.java PORT [FILE]
//
// It listens on 127.0.0.1:PORT (0 picks a free port) and prints "listening PORT". Each packet a
// client sends is printed as "recv TYPE FIELD...": the client's own packets field by field (100
// resource request, 102 ping, 133 map flags, 162 script value, 1025 position), a script's packets
// as "x:" and their bytes in hex. Each HTTP request is printed with its headers and body.
// COMMANDs, given as lines of FILE (run at start; "send" lines go to each client as it connects)
// or on standard input ("send" goes to every client connected then), are:
//   send TYPE FIELD...  a packet; FIELDs: i:INT h:SHORT b:BYTE z:0|1 s:TEXT (no spaces)
//                       f:PATH (the file's bytes, an int length first), e.g.
//                       send 101 s:icon.pip i:3 f:icon.pip   (resource icon.pip, version 3)
//                       send 610 h:1 i:5 s: i:2 f:5.map      (one map file: map 5, version 2)
//   http PATH FILE      HTTP requests for PATH get 200 and the bytes of FILE
//   moved PATH URL      HTTP requests for PATH get 302 to URL
// Other paths get 404.
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	static final List<DataOutputStream> clients = new CopyOnWriteArrayList<>();
	static final List<String> onConnect = new ArrayList<>();
	static final Map<String, String[]> routes = new ConcurrentHashMap<>();
	// field layouts of the packets the client's own code builds (PacketSender, MapSync, XYMIDlet)
	static final Map<Integer, String> layouts = Map.of(100, "ss", 102, "i", 133, "i", 162, "iii", 1025, "ihhbh");

	public static void main(String[] args) throws Exception {
		if (args.length > 1) {
			for (String line : Files.readAllLines(Paths.get(args[1]))) {
				if (line.startsWith("send ")) {
					onConnect.add(line);
				} else if (!line.isBlank()) {
					command(null, line);
				}
			}
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("listening " + server.getLocalPort());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				System.out.println("stopped: " + e);
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = console.readLine(); line != null; line = console.readLine()) {
			if (line.startsWith("send ")) {
				for (DataOutputStream out : clients) {
					command(out, line);
				}
			} else {
				command(null, line);
			}
		}
		System.exit(0);
	}

	static void serve(Socket socket) {
		DataOutputStream out = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(socket.getOutputStream());
			// a frame starts with a length's high byte, an HTTP request with a capital letter
			in.mark(1);
			int first = in.read();
			in.reset();
			if (first >= 'A' && first <= 'Z') {
				http(in, out);
				socket.close();
				return;
			}
			clients.add(out);
			System.out.println("connected " + socket.getInetAddress().getHostAddress());
			for (String line : onConnect) {
				command(out, line);
			}
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				System.out.println("recv " + describe(frame));
			}
		} catch (IOException e) {
			System.out.println("disconnected");
		} finally {
			clients.remove(out);
		}
	}

	static String describe(byte[] frame) {
		int type = (frame[0] & 0xff) << 8 | frame[1] & 0xff;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
		StringBuilder text = new StringBuilder().append(type);
		String layout = layouts.get(type);
		if (layout != null) {
			try {
				for (char c : layout.toCharArray()) {
					text.append(' ').append(c).append(':');
					text.append(c == 's' ? in.readUTF() : c == 'i' ? in.readInt() : c == 'h' ? in.readShort() : in.readByte());
				}
				return text.toString();
			} catch (IOException e) {
				text.setLength(0);
				text.append(type);
			}
		}
		text.append(" x:");
		for (int i = 2; i < frame.length; i++) {
			text.append(String.format("%02x", frame[i]));
		}
		return text.toString();
	}

	static void http(DataInputStream in, OutputStream out) throws IOException {
		String request = line(in);
		System.out.println("http " + request);
		int length = 0;
		for (String header = line(in); !header.isEmpty(); header = line(in)) {
			System.out.println("  " + header);
			if (header.toLowerCase().startsWith("content-length:")) {
				length = Integer.parseInt(header.substring(15).trim());
			}
		}
		byte[] body = new byte[length];
		in.readFully(body);
		if (length > 0) {
			System.out.println("  body " + new String(body, "UTF-8"));
		}
		String[] route = routes.get(request.split(" ")[1]);
		byte[] content = new byte[0];
		String head;
		if (route == null) {
			head = "HTTP/1.1 404 Not Found\r\n";
		} else if (route[0].equals("moved")) {
			head = "HTTP/1.1 302 Found\r\nLocation: " + route[1] + "\r\n";
		} else {
			head = "HTTP/1.1 200 OK\r\n";
			content = Files.readAllBytes(Paths.get(route[1]));
		}
		System.out.println("  answer " + head.substring(9, 12));
		out.write((head + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(content);
		out.flush();
	}

	static String line(DataInputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b != '\n'; b = in.read()) {
			if (b < 0) {
				throw new IOException("end of request");
			}
			if (b != '\r') {
				bytes.write(b);
			}
		}
		return bytes.toString("UTF-8");
	}

	static void command(DataOutputStream out, String line) {
		String[] words = line.trim().split(" ");
		try {
			if (words[0].equals("send") && words.length > 1) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream packet = new DataOutputStream(bytes);
				packet.writeShort(Integer.parseInt(words[1]));
				for (int i = 2; i < words.length; i++) {
					String value = words[i].substring(2);
					switch (words[i].charAt(0)) {
					case 'i': packet.writeInt(Integer.parseInt(value)); break;
					case 'h': packet.writeShort(Integer.parseInt(value)); break;
					case 'b': packet.writeByte(Integer.parseInt(value)); break;
					case 'z': packet.writeBoolean(value.equals("1")); break;
					case 's': packet.writeUTF(value); break;
					case 'f':
						byte[] data = Files.readAllBytes(Paths.get(value));
						packet.writeInt(data.length);
						packet.write(data);
						break;
					default: throw new IOException("unknown field " + words[i]);
					}
				}
				if (out != null) {
					synchronized (out) {
						out.writeInt(bytes.size());
						bytes.writeTo(out);
						out.flush();
					}
					System.out.println("sent " + words[1]);
				}
			} else if ((words[0].equals("http") || words[0].equals("moved")) && words.length == 3) {
				routes.put(words[1], new String[] { words[0], words[2] });
			} else {
				System.out.println("commands: send TYPE FIELD..., http PATH FILE, moved PATH URL");
			}
		} catch (Exception e) {
			System.out.println("failed: " + line + ": " + e);
		}
	}
}
