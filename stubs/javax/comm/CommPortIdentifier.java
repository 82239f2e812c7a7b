/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API, which no registry
 * serves. It has only the members this program calls and hands the port on to jSerialComm.
 */
package javax.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier
{
	public static final int PORT_SERIAL = 1;

	private String name;

	/**
	 * The name is a device path such as /dev/ttyUSB0, or a link to one.
	 */
	private CommPortIdentifier(String name)
	{
		this.name = name;
	}

	public static CommPortIdentifier getPortIdentifier(String name)
	{
		return new CommPortIdentifier(name);
	}

	/**
	 * The serial ports jSerialComm finds, then the paths named in the system property
	 * javax.comm.ports, separated by ':', so that a virtual port can be listed too.
	 */
	public static Enumeration<CommPortIdentifier> getPortIdentifiers()
	{
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();

		for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
			ports.add(new CommPortIdentifier(port.getSystemPortPath()));
		for (String path : System.getProperty("javax.comm.ports", "").split(":"))
			if (!path.isEmpty()) ports.add(new CommPortIdentifier(path));
		return ports.elements();
	}

	public int getPortType()
	{
		return PORT_SERIAL;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The owner name and the timeout are not used: jSerialComm opens the port at once or fails.
	 */
	public SerialPort open(String owner, int timeout) throws IOException
	{
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);

		if (!port.openPort()) throw new IOException("Port "+name+" cannot be opened");
		return new SerialPort(port);
	}
}
