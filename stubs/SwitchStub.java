/*
 * Stand-in for the switch and its STUN server, which can't be had here: a small UDP server on
 * 127.0.0.1 that answers registration, STUN and SMS requests from what they carry, and keeps every
 * request it received for tests to read. Runs alone as: java stubs/SwitchStub.java PORT
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SwitchStub extends Thread {
	/** A request: its message (1 SMS, 2 registration, 3 STUN, 4 probe) and its fields by id. */
	public record Request(int message, Map<Integer, String> fields) {
	}

	public final DatagramSocket socket;
	public final List<Request> received = new CopyOnWriteArrayList<>();

	public SwitchStub(int port) throws SocketException {
		this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public static void main(String[] args) throws SocketException {
		new SwitchStub(Integer.parseInt(args[0])).run();
	}

	public int port() {
		return this.socket.getLocalPort();
	}

	@Override
	public void run() {
		byte[] data = new byte[1400];
		while (!this.socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				this.socket.receive(packet);
				if (packet.getLength() < 4 || data[1] != 1) {
					continue;
				}
				// bytes past the stored length are padding
				int end = Math.min(packet.getLength(), 4 + ((data[2] & 255) << 8 | data[3] & 255));
				Map<Integer, String> fields = new TreeMap<>();
				for (int i = 4, length; i + 4 <= end; i += 4 + length) {
					length = (data[i + 2] & 255) << 8 | data[i + 3] & 255;
					fields.put((int) data[i + 1], new String(data, i + 4, Math.min(length, end - i - 4), StandardCharsets.UTF_8));
				}
				Request request = new Request(data[0], fields);
				this.received.add(request);
				System.out.println("received " + request);
				int id = 0;
				String value = "";
				if (request.message() == 1) {
					System.out.println("SMS to " + fields.get(2) + " from " + fields.get(3));
				} else if (request.message() == 2 && fields.containsKey(9)) {
					id = 9;
					value = "1";
				} else if (request.message() == 3) {
					id = 8;
					value = "127.0.0.1:" + port();
				} else if (request.message() != 2) {
					continue;
				}
				// the answer: the request's message, 2, and the field if there is one
				byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
				ByteBuffer answer = ByteBuffer.allocate(8 + bytes.length).put(data[0]).put((byte) 2)
						.putShort((short) (id == 0 ? 0 : 4 + bytes.length));
				if (id != 0) {
					answer.put((byte) 1).put((byte) id).putShort((short) bytes.length).put(bytes);
				}
				this.socket.send(new DatagramPacket(answer.array(), answer.position(), packet.getSocketAddress()));
			} catch (IOException e) {
				System.out.println(e);
			}
		}
	}
}
