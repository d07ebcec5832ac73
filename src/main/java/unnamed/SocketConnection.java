package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.InflaterInputStream;

/**
 * A communication transport over a TCP/IP socket.
 */
public final class SocketConnection extends Transport {
	private String host;
	private int port;

	private OutputStream output;
	private InputStream input;
	private Socket socket;

	/**
	 * Create a new socket connection over default hostname and default port.
	 */
	public SocketConnection() {
		// Default port 2379.
		this(Config.getConfig("defaultHost"), 2379);
	}

	/**
	 * Create a new socket connection over the given host and port.
	 * @param host	The hostname to connect to.
	 * @param port	The port to connect to.
	 */
	public SocketConnection(String host, int port) {
		String hostOverride = Config.getConfig("overrideHost");
		// Any non-null overrideHost setting replaces the host argument with defaultHost; the
		// setting's own value is not used.
		if (hostOverride != null) host = Config.getConfig("defaultHost");
		this.host = host;
		this.port = port;
	}

	/**
	 * The internal name for this transport.
	 * @return The internal name.
	 */
	public final String connect() {
		return connect((byte) 4);
	}

	/**
	 * Perform initial handshake over this socket.
	 * @param params	The handshake bytes; a first byte of 4 turns on
	 * 					compression of the input
	 * @return null on success; an error message otherwise
	 */
	public final String connect(byte[] params) {
		// Synchronized with reset so connecting and closing never interleave on the socket fields.
		synchronized (this) {
			try {
				socket = new Socket(host, port);
				socket.setKeepAlive(false);
				// A timeout of 0 makes reads block indefinitely.
				socket.setSoTimeout(0);
				performHandshake(socket, params);
				return null;
			} catch (UnknownHostException e) {
				return Messages.formatObject(
						249, host);
			} catch (ConnectException e) {
				return Messages.formatObject(
						262, host);
			} catch (NoRouteToHostException e) {
				return Messages.formatObject(
						252, host);
			} catch (IOException e) {
				// Only this branch closes the socket. The unknown-host, refused and no-route cases
				// return a message without resetting.
				String msg = e.getMessage();
				Object[] args = new Object[2];
				args[0] = msg != null ? msg : e.toString();
				args[1] = host;
				reset();
				return Messages.formatArgs(237,args);
			}
		}
	}

	/**
	 * Sends the handshake and waits for the server's reply; called from connect.
	 * @param socket	The socket to perform the handshake over.
	 */
	public final void performHandshake(Socket socket, byte[] params)
		throws IOException
	{
		output = socket.getOutputStream();
		output.write(params);
		output.flush();
		input = socket.getInputStream();
		int transportCode;
		// Bytes before the first 3 are discarded; end of stream before it throws EOFException.
		while ((transportCode = input.read()) != 3) {
			if (transportCode == -1) throw new EOFException();
		}				
		// Only input is inflated, and only after the 3 marker, so the marker itself is read
		// uncompressed. Output is never compressed.
		if (params[0] == 4) {
			input = new InflaterInputStream(input);
		}
	}

	/**
	 * Reset this transport.  Any active streams will be closed.
	 */
	public final void reset() {
		// Afterwards openInput and openOutput return null until connect succeeds again.
		synchronized (this) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					System.err.println(
							"Exception " + e + " while closing.");
				}
				// Fields are cleared even if close threw.
				socket = null;
				input = null;
				output = null;
			}
		}
	}

	/**
	 * Get the input stream to read from the server.
	 * @return The input stream.
	 */
	public final InputStream openInput() {
		return input;
	}

	/**
	 * Get the output stream used to command the server.
	 * @return The output stream.
	 */
	public final OutputStream openOutput() {
		return output;
	}

	/**
	 * Make a copy of this transport.
	 * @return A copy with the same host and port.
	 * @see Transport
	 */
	public final Transport copy() {
		// Only host and port are set here.
		SocketConnection st = (SocketConnection) super.copy();
		st.host = host;
		st.port = port;
		return st;
	}
}
