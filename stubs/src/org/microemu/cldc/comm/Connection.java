/*
 * Stand-in for the phone's serial port (the comm: scheme of javax.microedition.io.Connector),
 * which MicroEmulator does not serve. "comm:COM0;baudrate=4800" opens for reading the device
 * or file named by the system property comm.COM0: an NMEA file, a FIFO or a pty stands in for
 * the GPS on the cable. The baud rate is not used.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, StreamConnection {

	private String path;
	private InputStream input;

	public javax.microedition.io.Connection open(String name) throws IOException {
		String port = name.substring(name.indexOf(':') + 1);
		if (port.indexOf(';') != -1) {
			port = port.substring(0, port.indexOf(';'));
		}
		path = System.getProperty("comm." + port);
		if (path == null) {
			throw new ConnectionNotFoundException("no device set for port " + port);
		}
		return this;
	}

	public InputStream openInputStream() throws IOException {
		input = new FileInputStream(path);
		return input;
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		throw new IOException("the GPS port is read only");
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		if (input != null) {
			input.close();
		}
	}
}
