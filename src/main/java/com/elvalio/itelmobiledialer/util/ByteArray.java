/*
 * Holds text as UTF-8 bytes; length counts bytes, so "é" has length 2, and toString decodes the
 * bytes back.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;

public final class ByteArray {
	private final byte[] bytes;
	public final int length;

	public ByteArray(final String text) {
		this.bytes = text.getBytes(StandardCharsets.UTF_8);
		this.length = bytes.length;
	}

	@Override
	public final String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
