/*
 * Stand-in for the device: an AVR microcontroller running the serial bootloader that Bootloader
 * talks to. It plays the bootloader's side on standard input and output, so that socat can put it
 * behind a virtual serial port:
 *   socat pty,raw,echo=0,link=/tmp/ttyAVR EXEC:"java -cp target/bootloader.jar BootloaderDevice"
 * It answers as an ATmega8 and keeps 64 KiB of flash and of EEPROM, erased to FF, while it runs.
 */
import java.io.IOException;
import java.util.Arrays;

public class BootloaderDevice
{
	static final String HANDSHAKE = "\u00f8\u00f0\u00e0\u00c0\u00fc";

	// flash, then EEPROM
	static int[][] memory = new int[2][65536];
	static int crc;

	public static void main(String[] args) throws IOException
	{
		StringBuilder line = new StringBuilder();
		boolean session = false;
		int selected = 0;
		int b;

		for (int[] m : memory) Arrays.fill(m, 0xff);

		while (true)
		{
			b = receive();
			if (b != '\r') {line.append((char)b); continue;}
			String command = line.toString();
			line.setLength(0);

			if (command.equals(HANDSHAKE)) {session = true; crc = 0; reply("a");}
			// Until the next handshake, commands are ignored.
			else if (!session) continue;
			else if (command.equals("RES")) session = false;
			else if (command.equals("CRC")) {reply(Integer.toHexString(crc).toUpperCase()+"a"); crc = 0;}
			else if (command.equals("RSI")) reply("1E9307a");
			else if (command.equals("DM8")) {selected = 0; reply("a");}
			else if (command.equals("DEM8")) {selected = 1; reply("a");}
			else if (command.startsWith("PRO") || command.startsWith("VER"))
			{
				boolean verify = command.startsWith("VER");
				boolean differs = false;
				int addr = Integer.parseInt(command.substring(3));

				while (true)
				{
					// A5 00 stands for the data byte A5, and A5 FF ends the data.
					b = receive();
					if (b == 0xa5 && receive() == 0xff) {reply(differs ? "f" : "a"); break;}
					if (verify) differs |= memory[selected][addr] != b;
					else memory[selected][addr] = b;
					if ((addr++ & 511) == 511)
					{
						if (differs) {reply("f"); break;}
						reply("c");
					}
				}
			}
		}
	}

	// Every byte received after the handshake counts for the CRC, the same CRC-16 as the host's.
	private static int receive() throws IOException
	{
		int b = System.in.read();

		if (b < 0) System.exit(0);
		crc ^= b;
		for (int i=8; i>0; i--) crc = (crc >> 1) ^ ((crc & 1)>0 ? 0xa001 : 0);
		return b;
	}

	private static void reply(String text)
	{
		System.out.print(text);
		System.out.flush();
	}
}
