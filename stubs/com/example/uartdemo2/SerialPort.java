/*
 * Stand-in for the handheld maker's serial-port library (native code on the device), which no
 * registry serves. It opens a tty on this machine: the path from the system property
 * serialport.device, else /dev/ttyS<port>, set raw at the given baud rate.
 */
package com.example.uartdemo2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

	private FileInputStream in;
	private FileOutputStream out;

	public SerialPort(int port, int baudrate, int flags) throws IOException {
		String path = System.getProperty("serialport.device", "/dev/ttyS" + port);
		// Raw, no echo, and reads that return at once with what is waiting (-1 when nothing is).
		Process stty = new ProcessBuilder("stty", "-F", path, String.valueOf(baudrate), "raw",
				"-echo", "min", "0", "time", "0").redirectErrorStream(true).start();
		try {
			if (stty.waitFor() != 0)
				throw new IOException("cannot set " + path + ": "
						+ new String(stty.getInputStream().readAllBytes()).trim());
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		in = new FileInputStream(path);
		out = new FileOutputStream(path);
	}

	/** Switches the module's power on the handheld; here there is nothing to switch. */
	public void psam_poweron() {
	}

	public void psam_poweroff() {
	}

	public InputStream getInputStream() {
		return in;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public void close(int port) {
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
