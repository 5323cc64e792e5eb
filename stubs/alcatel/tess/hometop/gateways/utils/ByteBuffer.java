/*
 * Stand-in: the host platform's growable byte buffer (not com.logica.smpp.util.ByteBuffer).
 */
package alcatel.tess.hometop.gateways.utils;

import java.io.ByteArrayOutputStream;

public class ByteBuffer {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void append(byte b) {
		bytes.write(b);
	}

	/** The appended bytes in order; bigEndian changes nothing for single bytes. */
	public byte[] toByteArray(boolean bigEndian) {
		return bytes.toByteArray();
	}
}
