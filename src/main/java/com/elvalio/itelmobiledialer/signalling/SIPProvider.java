/*
 * Minimal SIP user agent over one connected socket. start opens the socket; process then registers
 * for an hour and loops, passing each datagram to handle until running drops. Every outgoing
 * message goes through request or reply into send. Registration, balance and call state are static
 * so that other classes can read them, while callId, callUri, callTo and invite describe the
 * single current call. Status text goes to the service's handler as message 14, and incoming texts
 * as message 13 in the form "sender: body".
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.media.AudioRouteManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.zeegoldvoipcom.zeegoldvoip95045.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** The account's SIP user agent, over UDP to the "server" setting. */
public final class SIPProvider {
	/**
	 * Static, so the values survive a provider being replaced; shutdown clears registered.
	 */
	public static volatile boolean registered;
	public static volatile String balance = "";
	public static volatile String currency = "";
	public static volatile CallState callState = CallState.IDLE;

	public volatile boolean interruptedByGsm;
	/**
	 * 0 for audio only, 1 when the incoming INVITE body offers video.
	 */
	public volatile int incomingCallType;
	public final AudioRouteManager audioRouter;
	public final CallController callController;

	final DialerService service;
	final Random random = new Random();
	/**
	 * Both values are fixed for the life of a provider: every REGISTER reuses one Call-ID, and
	 * every From header carries the same tag.
	 */
	final String tag = id();
	final String registrationId = id();
	DatagramSocket socket;
	String user, domain, contact;
	volatile boolean running;
	volatile boolean paused;
	/**
	 * Every request shares cseq, so it keeps rising across dialogs. expires keeps the last
	 * REGISTER value, so that a 200 reply can tell registering apart from unregistering.
	 */
	int cseq, expires;
	/**
	 * invite holds the raw incoming INVITE until the call ends; it is null for outgoing calls.
	 */
	volatile String callId, callUri, callTo, invite;

	public SIPProvider(final DialerService service) {
		this.service = service;
		this.audioRouter = new AudioRouteManager(service);
		this.callController = new CallController(this, service);
	}

	public final void start() {
		try {
			// Expects "host:port". A value without a port makes server[1] throw; the catch logs it
			// and running stays false.
			final String[] server = service.preferences.getString("server", "").split(":");
			domain = server[0];
			user = service.preferences.getString("username", "");
			socket = new DatagramSocket();
			// After connect, send can use packets that carry no address, and receive only accepts
			// datagrams from the server.
			socket.connect(new InetSocketAddress(domain, Integer.parseInt(server[1])));
			// After connect, the local address is the interface used to reach the server; it goes
			// into the Via, Contact and SDP lines.
			contact = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
			// Set only when every step above succeeded.
			running = true;
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void process() {
		// A local copy: if start has since replaced this.socket, a receive failure on the old
		// socket exits without clearing running for the new one.
		final DatagramSocket socket = this.socket;
		sendRegistration(3600);
		// 65535 bytes fits any UDP payload. The buffer can be reused because each packet is
		// decoded to a String before the next receive.
		final byte[] buffer = new byte[65535];
		while (running) {
			final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				// When shutdown closes the socket, a blocked receive throws; that is how the loop
				// stops.
				socket.receive(packet);
			} catch (final IOException e) {
				if (socket == this.socket)
					running = false;
				return;
			}
			handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
		}
	}

	public final void shutdown(final boolean now) {
		// A normal shutdown first unregisters with Expires 0; passing now=true skips that step.
		if (!now)
			sendRegistration(0);
		running = false;
		registered = false;
		if (socket != null)
			socket.close();
	}

	public final boolean isRunning() {
		return running;
	}

	public final void performBackgroundWork() {
		sendRegistration(3600);
	}

	public final void sendRegistration(final int expires) {
		// Stored before sending, so the reply is judged against this value.
		this.expires = expires;
		request("REGISTER", "sip:" + domain, "<sip:" + user + "@" + domain + ">", registrationId, "Expires: " + expires + "\r\n", "");
	}

	public final void pauseRegistration() {
		paused = true;
		// The 200 reply to this Expires 0 REGISTER then sets registered to false.
		sendRegistration(0);
	}

	public final boolean isRegistrationPaused() {
		return paused;
	}

	public final void resumeRegistration() {
		paused = false;
		sendRegistration(3600);
	}

	public final void call(final String number, final int type) {
		// Clearing invite marks the call as outgoing, which steers cleanup to CANCEL or BYE rather
		// than a 486 reply.
		invite = null;
		callId = id();
		callUri = "sip:" + number + "@" + domain;
		callTo = "<" + callUri + ">";
		callState = CallState.CALLING;
		request("INVITE", callUri, callTo, callId, "Content-Type: application/sdp\r\n", sdp(type));
	}

	public final void accept() {
		// Only answers an incoming INVITE that is still ringing; in any other state it does
		// nothing.
		if (invite != null && callState == CallState.RINGING) {
			reply(invite, "200 OK", "Content-Type: application/sdp\r\n", sdp(incomingCallType));
			callState = CallState._200_OK;
		}
	}

	public final void cleanup() {
		// Picks how to end the call: BYE once the call is established (incoming or outgoing), 486
		// Busy Here for an unanswered incoming INVITE, CANCEL for an outgoing call not yet
		// answered, and nothing when idle. end then resets local state in every case.
		if (callState == CallState._200_OK)
			request("BYE", callUri, callTo, callId, "", "");
		else if (invite != null)
			reply(invite, "486 Busy Here", "", "");
		else if (callState != CallState.IDLE)
			request("CANCEL", callUri, callTo, callId, "", "");
		end();
	}

	public final void sendSms(final String number, final String text) {
		message("sip:" + number + "@" + domain, "text/plain", text);
	}

	public final void sendText(final String number) {
		// Sends an isComposing "active" indication, not the text itself.
		message("sip:" + number + "@" + domain, "application/im-iscomposing+xml",
				"<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state></isComposing>");
	}

	public final void sendMessage(final ByteArray text) {
		// Addressed to the domain itself rather than to a user.
		message("sip:" + domain, "text/plain", text.toString());
	}

	public final void subscribe(final String number, final int expires) {
		final String uri = "sip:" + number + "@" + domain;
		// Each SUBSCRIBE gets a new Call-ID; Expires 0 ends the subscription.
		request("SUBSCRIBE", uri, "<" + uri + ">", id(), "Event: presence\r\nExpires: " + expires + "\r\n", "");
	}

	void handle(final String message) {
		// The datagram must contain a CRLF; without one, indexOf returns -1 and substring throws.
		final String first = message.substring(0, message.indexOf("\r\n"));
		if (first.startsWith("SIP/2.0 ")) {
			// In "SIP/2.0 404 Not Found", characters 8 to 11 give the code 404, and the reason
			// starts at index 12.
			final int code = Integer.parseInt(first.substring(8, 11));
			// A CSeq of "5 INVITE" loses its number, leaving the method that this reply answers.
			final String reason = first.substring(12), method = header(message, "CSeq").replaceAll("^\\d+ ", "");
			// Provisional replies below 200 are ignored for REGISTER.
			if (method.equals("REGISTER") && code >= 200) {
				// A 200 reply to an Expires 0 REGISTER leaves registered false and reports no
				// status.
				registered = code == 200 && expires > 0;
				if (registered) {
					// An X-Balance of "5.00 USD" gives balance 5.00 and currency USD; with no such
					// header, balance becomes empty.
					final String[] amount = header(message, "X-Balance").split(" ");
					balance = amount[0];
					currency = amount.length > 1 ? amount[1] : "";
					status(service.getString(R.string.registered));
				} else if (code != 200)
					status(reason);
			} else if (method.equals("INVITE")) {
				if (code == 180)
					callState = CallState.RINGING;
				else if (code == 200) {
					// The To header of the 200 carries the callee's tag, which the ACK, INFO and
					// BYE in this dialog need.
					callTo = header(message, "To");
					request("ACK", callUri, callTo, callId, "", "");
					callState = CallState._200_OK;
				} else if (code >= 300)
					end();
				// The reason phrase of every INVITE reply is shown, for example Payment Required
				// for a 402.
				status(reason);
			} else if (method.equals("MESSAGE") && code >= 200)
				status(body(message).length() > 0 ? body(message) : reason);
		} else if (first.startsWith("INVITE ")) {
			// The raw INVITE is kept for the later 180, 200 or 486 replies, and its From header
			// becomes callTo.
			invite = message;
			callId = header(message, "Call-ID");
			callTo = header(message, "From");
			callUri = "sip:" + user(callTo) + "@" + domain;
			// Any video m-line in the offer marks the call as video.
			incomingCallType = body(message).contains("m=video") ? 1 : 0;
			callState = CallState.RINGING;
			reply(message, "180 Ringing", "", "");
			status(user(callTo) + " calling");
		} else if (!first.startsWith("ACK ")) {
			reply(message, "200 OK", "", "");
			// A BYE with a different Call-ID is still answered, but it leaves the current call
			// alone.
			if (first.startsWith("BYE ") && header(message, "Call-ID").equals(callId))
				end();
			else if (first.startsWith("MESSAGE ") && header(message, "Content-Type").startsWith("text/plain"))
				service.handler.obtainMessage(13, user(header(message, "From")) + ": " + body(message)).sendToTarget();
		}
	}

	/**
	 * Each request gets a fresh Via branch, the fixed From tag and the next CSeq. headers must
	 * already end in CRLF; send adds Content-Length.
	 */
	void request(final String method, final String uri, final String to, final String callId, final String headers, final String body) {
		send(method + " " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + contact + ";branch=z9hG4bK" + id()
				+ "\r\nFrom: <sip:" + user + "@" + domain + ">;tag=" + tag + "\r\nTo: " + to + "\r\nCall-ID: " + callId
				+ "\r\nCSeq: " + (++cseq) + " " + method + "\r\nContact: <sip:" + user + "@" + contact + ">\r\n" + headers, body);
	}

	/**
	 * Copies Via, From, To, Call-ID and CSeq from the request being answered.
	 */
	private void reply(final String request, final String status, final String headers, final String body) {
		send("SIP/2.0 " + status + "\r\nVia: " + header(request, "Via") + "\r\nFrom: " + header(request, "From")
				+ "\r\nTo: " + header(request, "To") + "\r\nCall-ID: " + header(request, "Call-ID")
				+ "\r\nCSeq: " + header(request, "CSeq") + "\r\n" + headers, body);
	}

	/**
	 * Synchronized, so callers on different threads send one at a time. Content-Length counts
	 * UTF-8 bytes rather than characters: the body "hé" gives 3.
	 */
	private synchronized void send(final String head, final String body) {
		final byte[] content = body.getBytes(StandardCharsets.UTF_8);
		final byte[] data = (head + "Content-Length: " + content.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length));
		} catch (final Exception e) {
			// Send failures are only logged; the caller is not told.
			e.printStackTrace();
		}
	}

	private void message(final String uri, final String type, final String body) {
		request("MESSAGE", uri, "<" + uri + ">", id(), "Content-Type: " + type + "\r\n", body);
	}

	/**
	 * Resets local state only and sends no SIP; it also turns the speaker and mute off.
	 */
	private void end() {
		invite = null;
		callState = CallState.IDLE;
		audioRouter.stopSpeaker();
		callController.unmute();
	}

	private void status(final String text) {
		// Passed to the service's handler, so the status is dealt with there rather than on the
		// receive loop.
		service.handler.obtainMessage(14, text).sendToTarget();
	}

	private String sdp(final int type) {
		// Offers audio with RTP payload type 0 on port 4000 and, for type 1, adds video with
		// payload type 96 on port 4002.
		return "v=0\r\nc=IN IP4 " + socket.getLocalAddress().getHostAddress() + "\r\nm=audio 4000 RTP/AVP 0\r\n"
				+ (type == 1 ? "m=video 4002 RTP/AVP 96\r\n" : "");
	}

	private String id() {
		// A random 64-bit value written in hex, at most 16 digits, used for tags, branches and
		// Call-IDs.
		return Long.toHexString(random.nextLong());
	}

	/**
	 * Searches only the header section, stopping at the blank line before the body. The name and
	 * its colon match case-insensitively, so "Call-ID" finds "call-id: x" and returns "x". Returns
	 * "" when the header is absent.
	 */
	static String header(final String message, final String name) {
		for (final String line : message.split("\r\n")) {
			if (line.isEmpty())
				break;
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		}
		return "";
	}

	static String body(final String message) {
		// Everything after the first blank line; a message without a body gives "".
		return message.substring(message.indexOf("\r\n\r\n") + 4);
	}

	static String user(final String address) {
		// "<sip:123@host>;tag=a" gives 123; the address must contain both "sip:" and '@'.
		return address.substring(address.indexOf("sip:") + 4, address.indexOf('@'));
	}
}
