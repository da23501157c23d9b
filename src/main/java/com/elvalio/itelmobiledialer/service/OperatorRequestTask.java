/*
 * Runnable that sends one operator request as a text message on a new OutgoingMessageThread. For
 * "pinverification", the "pin" preference read at run time is appended after a space, giving for
 * example "pinverification 1234".
 */
package com.elvalio.itelmobiledialer.service;

final class OperatorRequestTask implements Runnable {
	final DialerService service;
	final String request;

	OperatorRequestTask(final DialerService service, final String request) {
		this.service = service;
		this.request = request;
	}

	@Override
	public final void run() {
		final String message = request.equals("pinverification") ? request + " " + service.preferences.getString("pin", "") : request;
		new OutgoingMessageThread(service, message).start();
	}
}
