package central;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the dispatch server (the "central"), not the real one: a small TCP server on
 * 127.0.0.1 that speaks the app's frames (see LthProtocol's header and shared/PROTOCOL.md) and
 * answers from its own state: the users it is given, the taxi points it is given, the cars that
 * logged in and where they are registered. Every frame a car sends is printed. Lines typed on
 * standard input send what an operator would send (see the README).
 *
 * Start: java stubs/central/CentralStandIn.java PORT [user=USER:PASS ...] [point=N:LAT:LON ...]
 *        [config=LOCTYPE:MAXDIST:MAXTIME:MAXDEREG:SCALE:WHENTOLOC] (default 1:500:5:150:1:1)
 */
public class CentralStandIn {

	/** A car is "near" a point within this many meters. */
	static final double NEAR_METERS = 300;

	/** The configuration the start sends after a login when its command line gives no config=. */
	static final String DEFAULT_CONFIG = "1 500 5 150 1 1";

	static class Car {
		int number;
		long rtId;
		OutputStream out;
		boolean logged;
		int status = 255;
		int point;
		double lat, lon;
	}

	private final PrintStream log;
	private final Map<Long, String> users = new HashMap<>();
	private final Map<Integer, double[]> points = new HashMap<>();
	private final Map<Integer, Car> cars = new HashMap<>();
	private ServerSocket server;
	/** Configuration (38) sent to each car right after its login: LOCTYPE MAXDIST MAXTIME MAXDEREG SCALE [WHENTOLOC]; none when null. */
	String config;

	public CentralStandIn(PrintStream log) {
		this.log = log;
	}

	public void addUser(long user, String pass) {
		users.put(user, pass);
	}

	public void addPoint(int number, double lat, double lon) {
		points.put(number, new double[] { lat, lon });
	}

	/** Listens on 127.0.0.1 (port 0: a free one); returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					print("link opened from " + socket.getRemoteSocketAddress());
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		print("central listening on 127.0.0.1:" + server.getLocalPort());
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
		synchronized (this) {
			for (Car car : cars.values())
				if (car.out != null)
					car.out.close();
		}
	}

	private void print(String line) {
		synchronized (log) {
			log.println(line);
			log.flush();
		}
	}

	/* ************************** Frames ************************** */

	public static byte[] frame(long rtId, int command, byte[] payload) {
		byte[] frame = new byte[payload.length + 9];
		frame[0] = 0x7E;
		for (int i = 0; i < 4; i++)
			frame[1 + i] = (byte) (rtId >> (24 - 8 * i));
		frame[5] = (byte) command;
		frame[6] = (byte) (payload.length >> 8);
		frame[7] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		int sum = 0;
		for (int i = 1; i < frame.length - 1; i++)
			sum ^= frame[i] & 0xFF;
		frame[frame.length - 1] = (byte) sum;
		return frame;
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				int b = in.read();
				if (b < 0)
					return;
				if (b != 0x7E)
					continue;
				byte[] head = in.readNBytes(7);
				if (head.length < 7)
					return;
				int length = ((head[5] & 0xFF) << 8) + (head[6] & 0xFF);
				byte[] payload = in.readNBytes(length);
				int check = in.read();
				if (payload.length < length || check < 0)
					return;
				int sum = 0;
				for (byte h : head)
					sum ^= h & 0xFF;
				for (byte p : payload)
					sum ^= p & 0xFF;
				long rtId = new Reader(head, 0).u4();
				if (sum != check) {
					print("bad checksum from car " + (rtId & 0xFFFF) + ", frame dropped");
					continue;
				}
				handle(rtId, head[4] & 0xFF, payload, out);
			}
		} catch (IOException e) {
			print("link closed: " + e.getMessage());
		}
	}

	/** Reads a payload as LthProtocol writes it. */
	static class Reader {
		final byte[] data;
		int at;

		Reader(byte[] data, int at) {
			this.data = data;
			this.at = at;
		}

		int u1() {
			return data[at++] & 0xFF;
		}

		int u2() {
			return (u1() << 8) + u1();
		}

		long u4() {
			return ((long) u2() << 16) + u2();
		}

		String text() {
			int start = at;
			while (data[at] != 0)
				at++;
			return new String(data, start, at++ - start, StandardCharsets.UTF_8);
		}

		/** Latitude: little-endian magnitude with the south flag in the top bit. */
		double lat() {
			long v = Long.reverseBytes(u4() << 32) & 0xFFFFFFFFL;
			double degrees = (v & 0x7FFFFFFFL) * 90.0 / 2147483648.0;
			return (v & 0x80000000L) != 0 ? -degrees : degrees;
		}

		/** Longitude: little-endian signed value. */
		double lon() {
			int v = Integer.reverseBytes((int) u4());
			return v * 180.0 / 2147483648.0;
		}
	}

	private synchronized void handle(long rtId, int command, byte[] payload, OutputStream out) throws IOException {
		int number = (int) (rtId & 0xFFFF);
		Car car = cars.get(number);
		if (car == null) {
			car = new Car();
			car.number = number;
			cars.put(number, car);
		}
		car.rtId = rtId;
		car.out = out;
		Reader r = new Reader(payload, 0);
		String who = "car " + number + " -> central: ";
		switch (command) {
		case 49: {
			long user = r.u4();
			long pass = r.u4();
			where(car, r);
			String app = r.text().trim();
			String known = users.get(user);
			if (known != null && known.equals(String.valueOf(pass))) {
				car.logged = true;
				print(who + "LOGIN user " + user + " accepted (" + app + ")");
				ack(car, 49);
				if (config != null)
					print(command("config " + number + " " + config) + " (configuration " + config + ")");
			} else {
				print(who + "LOGIN user " + user + " refused");
				send(car, 255, new byte[0]);
				send(car, 50, (known == null ? "USUARIO DESCONHECIDO" : "SENHA INVALIDA").getBytes(StandardCharsets.UTF_8));
			}
			break;
		}
		case 80:
			where(car, r);
			car.logged = false;
			car.point = 0;
			print(who + "LOGOUT");
			ack(car, 80);
			break;
		case 1: {
			int logged = r.u1();
			car.status = r.u1();
			int runStatus = r.u1();
			long run = r.u4();
			int point = r.u2();
			where(car, r);
			long user = r.u4();
			print(who + "STATUS REPORT logged " + logged + " status " + car.status + " run " + run + " run status "
					+ runStatus + " point " + point + " user " + user + " at " + position(car));
			break;
		}
		case 2:
			where(car, r);
			print(who + "LOCATION " + position(car));
			break;
		case 3:
			where(car, r);
			print(who + "PANIC at " + position(car));
			break;
		case 17:
			where(car, r);
			print(who + "REPEAT STATUS at " + position(car));
			break;
		case 5:
			print(who + "RUN ACK run " + r.u4());
			ack(car, 5);
			break;
		case 6:
			print(who + "RUN NACK run " + r.u4());
			ack(car, 6);
			break;
		case 11:
			print(who + "PICK-UP (AC) run " + r.u4());
			ack(car, 11);
			break;
		case 12: {
			long run = r.u4();
			where(car, r);
			String voucher = r.u1() == 1 ? " km " + r.u4() + " to " + r.u4() + " voucher " + r.u4() + " value " + r.u4()
					+ " obs " + r.u4() : "";
			print(who + "END OF RUN (AE) run " + run + voucher);
			ack(car, 12);
			break;
		}
		case 36: {
			long run = r.u4();
			String text = r.text();
			print(who + "MESSAGE run " + run + " \"" + text + "\" add data " + r.u4());
			ack(car, 36);
			break;
		}
		case 96:
			print(who + "CODED MESSAGE run " + r.u4() + " code " + r.u4() + " add data " + r.u4());
			ack(car, 96);
			break;
		case 97:
			print(who + "CLIENT MESSAGE run " + r.u4() + " \"" + r.text() + "\"");
			ack(car, 97);
			break;
		case 98:
			print(who + "CLIENT MESSAGE ACK id " + r.u4());
			break;
		case 9:
			print(who + "QUIT POINT " + car.point + " reason " + r.u1());
			car.point = 0;
			ack(car, 9);
			break;
		case 24:
			car.point = r.u2();
			print(who + "POINT CHOICE " + car.point);
			ack(car, 24);
			break;
		case 30:
			print(who + "RUN ABORT run " + r.u4());
			send(car, 127, new byte[] { 30, 1, 0, 0 });
			break;
		case 31:
			print(who + "RUN ABORT ACK run " + r.u4());
			break;
		case 13: {
			where(car, r);
			List<Integer> near = new ArrayList<>();
			for (Map.Entry<Integer, double[]> p : points.entrySet())
				if (meters(car.lat, car.lon, p.getValue()[0], p.getValue()[1]) <= NEAR_METERS)
					near.add(p.getKey());
			print(who + "CAD POINT REQUEST at " + position(car) + ", points near: " + near);
			if (near.isEmpty()) {
				send(car, 255, new byte[0]);
			} else if (near.size() == 1) {
				car.point = near.get(0);
				send(car, 20, new byte[] { (byte) (car.point >> 8), (byte) car.point });
			} else {
				ByteArrayOutputStream list = new ByteArrayOutputStream();
				for (int p : near.subList(0, Math.min(5, near.size()))) {
					list.write(p >> 8);
					list.write(p);
				}
				send(car, 10, list.toByteArray());
			}
			break;
		}
		case 21: {
			int point = r.u2();
			int count = 0;
			for (Car other : cars.values())
				if (other.point == point)
					count++;
			print(who + "CARS ON POINT " + point + ": " + count);
			send(car, 21, new byte[] { (byte) (count >> 8), (byte) count });
			break;
		}
		case 14:
			print(who + "REQUEST PENDENCY " + r.u2());
			break;
		case 68:
			print(who + "CANT ACCEPT run " + r.u4() + " reason " + r.u1());
			send(car, 68, new byte[0]);
			break;
		case 175:
			print(who + "MESSAGE ACK id " + r.u4());
			send(car, 175, new byte[0]);
			break;
		default:
			print(who + "command " + command + ", " + payload.length + " bytes");
		}
	}

	private static void where(Car car, Reader r) {
		car.lat = r.lat();
		car.lon = r.lon();
	}

	private static String position(Car car) {
		return String.format(java.util.Locale.US, "%.5f,%.5f", car.lat, car.lon);
	}

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private void ack(Car car, int command) throws IOException {
		send(car, 127, new byte[] { (byte) command });
	}

	private synchronized void send(Car car, int command, byte[] payload) throws IOException {
		writeRaw(car.number, frame(car.rtId, command, payload));
	}

	/** Writes bytes as they are to a car's link (tests use it to split or join frames). */
	public synchronized void writeRaw(int number, byte[] bytes) throws IOException {
		Car car = cars.get(number);
		if (car == null || car.out == null)
			throw new IOException("car " + number + " is not connected");
		car.out.write(bytes);
		car.out.flush();
	}

	/* ************************** Operator ************************** */

	/** Carries out one operator line (see the README); returns what it did. */
	public synchronized String command(String line) throws IOException {
		String[] w = line.trim().split("\\s+", 3);
		if (w.length < 2)
			return "usage: COMMAND CAR [ARGS]";
		int number = Integer.parseInt(w[1]);
		Car car = cars.get(number);
		if (car == null)
			return "car " + number + " has not connected";
		String rest = w.length > 2 ? w[2] : "";
		String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		int command;
		switch (w[0]) {
		case "run": {
			// run CAR NUMBER TYPE PAYMENT CLIENT|ADDRESS|INFO
			String[] r = rest.split("\\s+", 4);
			put(p, Long.parseLong(r[0]), 4);
			p.write(new byte[5]);
			p.write(String.format("%-7.7s|%-9.9s|", r[1], r[2]).getBytes(StandardCharsets.UTF_8));
			String[] fields = r[3].split("\\|", -1);
			for (int i = 0; i < 3; i++)
				p.write(((i < fields.length ? fields[i] : "") + "|").getBytes(StandardCharsets.UTF_8));
			command = 4;
			break;
		}
		case "abort":
			// abort CAR RUN [STATUS [POINT]]
			put(p, Long.parseLong(a[0]), 4);
			put(p, a.length > 1 ? Integer.parseInt(a[1]) : 1, 1);
			put(p, a.length > 2 ? Integer.parseInt(a[2]) : 0, 2);
			command = 30;
			break;
		case "question":
		case "message":
		case "client": {
			// question|message|client CAR ID TEXT
			String[] m = rest.split("\\s+", 2);
			put(p, Long.parseLong(m[0]), 4);
			p.write((m.length > 1 ? m[1] : "").getBytes(StandardCharsets.UTF_8));
			command = w[0].equals("question") ? 170 : w[0].equals("message") ? 186 : 97;
			break;
		}
		case "pend":
			// pend CAR [NAME|NAME|...]
			p.write((rest.isEmpty() || rest.endsWith("|") ? rest : rest + "|").getBytes(StandardCharsets.UTF_8));
			command = 42;
			break;
		case "config":
			// config CAR LOCTYPE MAXDIST MAXTIME MAXDEREG SCALE [WHENTOLOC]
			put(p, Integer.parseInt(a[0]), 1);
			put(p, Integer.parseInt(a[1]), 2);
			for (int i = 2; i < a.length; i++)
				put(p, Integer.parseInt(a[i]), 1);
			command = 38;
			break;
		case "mustsend":
			command = a[0].equals("on") ? 46 : 48;
			break;
		case "credentials":
			// credentials CAR USER PASS CARID
			put(p, Long.parseLong(a[0]), 4);
			put(p, Long.parseLong(a[1]), 4);
			put(p, Integer.parseInt(a[2]), 2);
			command = 99;
			break;
		case "clear":
			command = 100;
			break;
		case "stop":
			command = 102;
			break;
		case "outdated":
			command = 103;
			break;
		default:
			return "unknown command " + w[0];
		}
		send(car, command, p.toByteArray());
		return "central -> car " + number + ": command " + command;
	}

	private static void put(ByteArrayOutputStream p, long value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--)
			p.write((int) (value >> (8 * i)));
	}

	public static void main(String[] args) throws IOException {
		CentralStandIn central = new CentralStandIn(System.out);
		central.config = DEFAULT_CONFIG;
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			String[] v = kv[1].split(":");
			if (kv[0].equals("user"))
				central.addUser(Long.parseLong(v[0]), v[1]);
			else if (kv[0].equals("point"))
				central.addPoint(Integer.parseInt(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
			else if (kv[0].equals("config"))
				central.config = String.join(" ", v);
		}
		central.start(Integer.parseInt(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.isBlank())
				continue;
			try {
				central.print(central.command(line));
			} catch (Exception e) {
				central.print("error: " + e);
			}
		}
		// No more operator input (stdin closed): keep serving the cars.
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			central.close();
		}
	}
}
