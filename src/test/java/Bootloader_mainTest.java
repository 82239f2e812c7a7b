import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.comm.CommPortIdentifier;

import org.junit.After;
import org.junit.Test;

// The command line's jobs, each against the device stand-in behind a virtual port made by socat.
public class Bootloader_mainTest
{
	static final String PORT = new File("target/ttyAVR").getAbsolutePath();
	static final String SILENT_PORT = new File("target/ttySilent").getAbsolutePath();

	Process socat;

	/**
	 * Starts socat with a pty linked at port; its other end is the device stand-in, or with
	 * device false a second pty that nobody answers on.
	 */
	static Process socat(String port, boolean device) throws Exception
	{
		new File(port).delete();
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link="+port, device
			? "EXEC:"+System.getProperty("java.home")+"/bin/java -cp target/classes BootloaderDevice"
			: "pty,raw,echo=0").start();
		for (int i=0; i<100 && !new File(port).exists(); i++) Thread.sleep(50);
		return socat;
	}

	static File tempfile(String text) throws Exception
	{
		File file = File.createTempFile("bootloader", ".hex");

		file.deleteOnExit();
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * An Intel HEX file of records of 16 bytes holding i*7 at address i, except that the byte at
	 * address changed is one more.
	 */
	static File hexfile(int firstaddr, int length, int changed) throws Exception
	{
		StringBuilder text = new StringBuilder();

		for (int addr = firstaddr; addr < firstaddr + length; addr += 16)
		{
			int count = Math.min(16, firstaddr + length - addr);
			int sum = count + (addr >> 8) + addr;

			text.append(String.format(":%02X%04X00", count, addr));
			for (int i = addr; i < addr + count; i++)
			{
				int b = (i * 7 + (i == changed ? 1 : 0)) & 255;
				text.append(String.format("%02X", b));
				sum += b;
			}
			text.append(String.format("%02X\n", -sum & 255));
		}
		return tempfile(text+":00000001FF\n");
	}

	static String run(InputStream console, String... args)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		System.setIn(console);
		System.setOut(new PrintStream(bytes, true));
		try
		{
			Bootloader_main.main(args);
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	static String run(String... args)
	{
		return run(new ByteArrayInputStream(new byte[0]), args);
	}

	@After
	public void stop()
	{
		socat.destroy();
	}

	@Test
	public void programsFlashAndEeprom() throws Exception
	{
		socat = socat(PORT, true);
		String out = run("-c"+PORT, "-b115200", "-p"+hexfile(0, 1200, -1)+","+hexfile(16, 40, -1));

		assertTrue(out, out.matches("(?s)Port: .* Connected\nSignature: 2003719 Device: ATMega8\n"
			+"Programming Flash\n#+\nDone !\nDone!\nCRC Pass\n\nProgramming EEProm\n#+\nDone !\nDone!\nCRC Pass\n\n\n"));
	}

	@Test
	public void verifiesFlash() throws Exception
	{
		socat = socat(PORT, true);
		File flash = hexfile(0, 1200, -1);
		File longer = hexfile(0, 1216, -1);
		run("-c"+PORT, "-p"+longer);
		run("-c"+PORT, "-p"+flash);

		assertTrue(run("-c"+PORT, "-v"+flash).matches("(?s).*Vertifying Flash\n#+\nDone !\nDone!\nCRC Pass\n.*"));
		// Programming wrote nothing past the file's last byte, and neither -r nor -v writes.
		for (String option : new String[] {"-r", "-v"})
			assertFalse(run("-c"+PORT, option+hexfile(0, 1216, 1210)+","+flash).contains("Programming"));
		assertTrue(run("-c"+PORT, "-v"+longer).contains("CRC Pass"));
		// A difference in the first block is told at its end, one in the last block at the end mark.
		for (int changed : new int[] {100, 1100})
		{
			String out = run("-c"+PORT, "-v"+hexfile(0, 1200, changed));
			assertTrue(out, out.contains("Error at address: "+(changed < 512 ? 511 : 1199)));
			assertFalse(out, out.contains("Done!") || out.contains("CRC Pass"));
		}
	}

	@Test
	public void skipsMissingAndDefectiveFiles() throws Exception
	{
		socat = socat(PORT, true);
		File defective = tempfile("no hex\n");

		assertEquals("Port: "+PORT+" at 115200 Baud: Connected\nSignature: 2003719 Device: ATMega8\n\n",
			run("-c"+PORT, "-p/no/such/file.hex"));
		assertTrue(run("-c"+PORT, "-p"+defective).contains("Keine Hex-Datei oder Datei defekt\n"));
	}

	@Test
	public void printsHelpAndAbortsOnConsoleInput() throws Exception
	{
		socat = socat(SILENT_PORT, false);
		PipedOutputStream console = new PipedOutputStream();
		InputStream in = new PipedInputStream(console);
		new Thread(() -> {try {Thread.sleep(500); console.write('\n');} catch (Exception e) {}}).start();

		String out = run(in, "-c"+SILENT_PORT, "-?");
		assertTrue(out, out.startsWith("/?\t\t Get this help message\n"));
		assertTrue(out, out.endsWith("Baud: Aborted\n\n"));
		// The port was closed: it opens again.
		CommPortIdentifier.getPortIdentifier(SILENT_PORT).open("test", 0).close();
	}
}
