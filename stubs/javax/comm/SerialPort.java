/*
 * Stand-in for javax.comm.SerialPort of the Java Communications API, which no registry serves.
 * It has only the members this program calls and hands the work on to a jSerialComm port.
 */
package javax.comm;

import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
	// jSerialComm's NO_PARITY; its ONE_STOP_BIT is 1 as here, so the parameters pass unchanged.
	public static final int PARITY_NONE = 0;

	private com.fazecast.jSerialComm.SerialPort port;

	SerialPort(com.fazecast.jSerialComm.SerialPort port)
	{
		this.port = port;
	}

	public InputStream getInputStream()
	{
		return port.getInputStream();
	}

	public OutputStream getOutputStream()
	{
		return port.getOutputStream();
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
	{
		port.setComPortParameters(baudrate, dataBits, stopBits, parity);
	}

	// No event listener can be added through this stand-in, so there is nobody to notify.
	public void notifyOnDataAvailable(boolean enable)
	{
	}

	public void close()
	{
		port.closePort();
	}
}
