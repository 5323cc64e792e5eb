/*
 * Stand-in for javax.comm.SerialPort (Java Communications API): an open serial port.
 * Its bytes go over a TCP socket; a reader thread fires DATA_AVAILABLE while unread bytes are waiting.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.TooManyListenersException;

public class SerialPort {
	public static final int DATABITS_5 = 5;
	public static final int DATABITS_6 = 6;
	public static final int DATABITS_7 = 7;
	public static final int DATABITS_8 = 8;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;

	private final CommPortIdentifier id;
	private final Socket socket;
	private SerialPortEventListener listener;
	private volatile boolean notifyData;
	private volatile boolean closed;

	SerialPort(CommPortIdentifier id, String host, int port) throws IOException {
		this.id = id;
		socket = new Socket(host, port);
		socket.setTcpNoDelay(true);
		Thread reader = new Thread(this::watch, "SerialPort " + id.getName());
		reader.setDaemon(true);
		reader.start();
	}

	/*
	 * Polls the socket: while bytes are waiting and notification is on, the listener gets DATA_AVAILABLE.
	 * The listener runs on this thread and may block on a partial line; the socket keeps buffering meanwhile.
	 */
	private void watch() {
		try {
			InputStream in = socket.getInputStream();
			while (!closed) {
				SerialPortEventListener l = listener;
				if (notifyData && l != null && in.available() > 0) {
					l.serialEvent(new SerialPortEvent(this, SerialPortEvent.DATA_AVAILABLE));
				} else {
					Thread.sleep(20);
				}
			}
		} catch (IOException | InterruptedException e) {
			// port closed
		}
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public void addEventListener(SerialPortEventListener l) throws TooManyListenersException {
		if (listener != null) {
			throw new TooManyListenersException();
		}
		listener = l;
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
	}

	/** Baud rate, data bits, stop bits and parity have no meaning on a TCP link: accepted and ignored. */
	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
	}

	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
			// already gone
		}
		id.release();
	}
}
