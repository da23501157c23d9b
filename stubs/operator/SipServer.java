/* Stand-in for the operator's SIP server (registrar, call and SMS gateway, sign-up, rates), on a loopback UDP port. */
package operator;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class SipServer extends Thread {
	public final List<String> received = Collections.synchronizedList(new ArrayList<>());
	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
	private final String domain = InetAddress.getLoopbackAddress().getHostAddress();
	private final String currency;
	private final double rate;
	private final Random random = new Random();
	private final Map<String, Double> balances = new ConcurrentHashMap<>();
	private final Map<String, String> pins = new ConcurrentHashMap<>();
	private final Map<String, SocketAddress> bindings = new ConcurrentHashMap<>();
	private final Map<String, Long> ringing = new ConcurrentHashMap<>();

	public SipServer(String currency, double rate) throws IOException {
		this.currency = currency;
		this.rate = rate;
		socket.setSoTimeout(50);
		setDaemon(true);
		start();
	}

	public int port() {
		return socket.getLocalPort();
	}

	public void addAccount(String number, double balance) {
		balances.put(number, balance);
	}

	public void call(String from, String user, boolean video) {
		request("INVITE", from, user, bindings.get(user), sdp(video));
	}

	public void text(String from, String user, String text) {
		request("MESSAGE", from, user, bindings.get(user), text);
	}

	public void close() {
		socket.close();
	}

	@Override
	public void run() {
		byte[] buffer = new byte[65535];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), packet.getSocketAddress());
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				return;
			}
			for (String invite : ringing.keySet())
				if (ringing.get(invite) <= System.currentTimeMillis() && ringing.remove(invite) != null)
					reply(invite, bindings.get(user(header(invite, "From"))), "200 OK", sdp(invite.contains("m=video")));
		}
	}

	private void handle(String message, SocketAddress from) {
		received.add(message);
		String[] first = message.substring(0, message.indexOf("\r\n")).split(" ");
		String user = user(header(message, "From")), callId = header(message, "Call-ID");
		String[] words = message.substring(message.indexOf("\r\n\r\n") + 4).trim().split(" ");
		Double balance = balances.get(user);
		if (first[0].equals("SIP/2.0")) {
			if (first[1].equals("200") && header(message, "CSeq").endsWith("INVITE"))
				send("ACK sip:" + user(header(message, "To")) + "@" + domain + " SIP/2.0\r\n" + copy(message, "Via|From|To|Call-ID")
						+ "CSeq: 1 ACK\r\n", "", from);
		} else if (first[0].equals("ACK")) {
			return;
		} else if (balance == null && (first[0].equals("REGISTER") || !first[1].contains("@") && words[0].equals("rate"))) {
			reply(message, from, "404 Not Found", "");
		} else if (first[0].equals("REGISTER")) {
			// Unlike an RFC 3261 registrar, the binding is the packet's source address; the
			// Contact header and any nonzero Expires value are ignored.
			if (header(message, "Expires").equals("0"))
				bindings.remove(user);
			else
				bindings.put(user, from);
			reply(message, from, "200 OK\r\nX-Balance: " + String.format(Locale.ROOT, "%.2f", balance) + " " + currency, "");
		} else if ((balance == null || balance <= 0) && (first[0].equals("INVITE") || first[1].contains("@") && header(message, "Content-Type").equals("text/plain"))) {
			reply(message, from, "402 Payment Required", "");
		} else if (first[0].equals("INVITE")) {
			reply(message, from, "180 Ringing", "");
			ringing.put(message, System.currentTimeMillis() + 1000);
		} else if (first[1].contains("@")) {
			// RFC 3261 has a cancelled INVITE end with 487 Request Terminated; this stub only
			// drops the pending INVITE and answers the CANCEL with 200 OK.
			for (String invite : ringing.keySet())
				if (first[0].equals("CANCEL") && header(invite, "Call-ID").equals(callId))
					ringing.remove(invite);
			reply(message, from, "200 OK", "");
		} else if (words[0].equals("signup") || words[0].equals("voicecall")) {
			String pin = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
			pins.put(user, pin);
			reply(message, from, "200 OK", "");
			if (words[0].equals("signup"))
				request("MESSAGE", "operator", user, from, pin);
			else
				request("INVITE", pin, user, from, sdp(false));
		} else if (words[0].equals("pinverification") && words.length > 1 && words[1].equals(pins.get(user))) {
			pins.remove(user);
			balances.putIfAbsent(user, 0.0);
			reply(message, from, "200 OK", "verified");
		} else if (words[0].equals("rate")) {
			reply(message, from, "200 OK", String.format(Locale.ROOT, "%.2f %s/min, %d min", rate, currency, (long) (balance / rate)));
		} else {
			reply(message, from, "403 Forbidden", "");
		}
	}

	private void request(String method, String from, String user, SocketAddress to, String body) {
		String id = Long.toHexString(random.nextLong());
		send(method + " sip:" + user + "@" + domain + " SIP/2.0\r\nVia: SIP/2.0/UDP " + domain + ":" + port() + ";branch=z9hG4bK" + id
				+ "\r\nFrom: <sip:" + from + "@" + domain + ">;tag=" + id + "\r\nTo: <sip:" + user + "@" + domain + ">\r\nCall-ID: " + id
				+ "\r\nCSeq: 1 " + method + "\r\n", body, to);
	}

	private void reply(String request, SocketAddress to, String status, String body) {
		send("SIP/2.0 " + status + "\r\n" + copy(request, "Via|From|To|Call-ID|CSeq"), body, to);
	}

	private void send(String head, String body, SocketAddress to) {
		byte[] data = (head + (body.isEmpty() ? "" : body.startsWith("v=0") ? "Content-Type: application/sdp\r\n" : "Content-Type: text/plain\r\n") + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body)
				.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length, to));
		} catch (IOException e) {
			if (!socket.isClosed())
				e.printStackTrace();
		}
	}

	private String sdp(boolean video) {
		return "v=0\r\nc=IN IP4 " + domain + "\r\nm=audio 5000 RTP/AVP 0\r\n" + (video ? "m=video 5002 RTP/AVP 96\r\n" : "");
	}

	private static String copy(String message, String names) {
		StringBuilder lines = new StringBuilder();
		for (String line : message.substring(0, message.indexOf("\r\n\r\n")).split("\r\n"))
			if (line.matches("(?i)(" + names + "):.*"))
				lines.append(line).append("\r\n");
		return lines.toString();
	}

	private static String header(String message, String name) {
		return copy(message, name).replaceFirst("^[^:]*:", "").trim();
	}

	private static String user(String address) {
		return address.substring(address.indexOf("sip:") + 4, address.indexOf('@'));
	}
}
