/*
 * Drives Bootloader_GUI through its buttons and text fields and checks the history text, progress
 * bar and button states that each run leaves. Each test gets a fresh window from open(), built on
 * a Bootloader for COM1 at 115200. The javax.comm.ports property lists both pty paths as ports.
 * close() disposes the window and stops any socat process the test started. Runs end on their own
 * schedule, so the tests poll in bounded loops of 50 ms sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The window's jobs under an X display, with the device stand-in started as in Bootloader_mainTest.
public class Bootloader_GUITest
{
	Process socat;
	Bootloader_GUI gui;

	@Before
	public void open() throws Exception
	{
		// CommPortIdentifier.getPortIdentifiers reads this property and lists these paths after
		// any ports jSerialComm finds.
		System.setProperty("javax.comm.ports", Bootloader_mainTest.PORT+":"+Bootloader_mainTest.SILENT_PORT);
		System.setIn(new ByteArrayInputStream(new byte[0]));
		gui = new Bootloader_GUI(new Bootloader("COM1", 115200));
		gui.setVisible(true);
	}

	@After
	public void close()
	{
		gui.dispose();
		// socat stays null in tests that start none, such as listsPortAndOpensFiles.
		if (socat != null) socat.destroy();
	}

	// Presses Flash on the port and waits until the run enables it again.
	String flash(String port) throws Exception
	{
		gui.comPortChoice.select(port);
		SwingUtilities.invokeAndWait(gui.btnFlash::doClick);
		// This polls at most 200 times 50 ms, about 10 s. If the run never ends, the history is
		// returned as it stands and the caller's assertion fails on its text.
		for (int i=0; i<200 && !gui.btnFlash.isEnabled(); i++) Thread.sleep(50);
		return gui.history.getText();
	}

	@Test
	public void listsPortAndOpensFiles() throws Exception
	{
		File file = Bootloader_mainTest.hexfile(0, 16, -1);

		gui.comPortChoice.select(Bootloader_mainTest.PORT);
		assertEquals(Bootloader_mainTest.PORT, gui.comPortChoice.getSelectedItem());
		for (int b=0; b<2; b++)
		{
			JFileChooser previous = gui.fileChooser;
			// The click is only queued, so the loop below waits for a chooser other than the
			// previous one to be showing.
			SwingUtilities.invokeLater(new AbstractButton[] {gui.btnOpenFlashFile, gui.btnOpenEepromFile}[b]::doClick);
			for (int i=0; i<100 && (gui.fileChooser == previous || !gui.fileChooser.isShowing()); i++) Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {gui.fileChooser.setSelectedFile(file); gui.fileChooser.approveSelection();});
			JTextField field = new JTextField[] {gui.txtFlashFile, gui.txtEepromFile}[b];
			for (int i=0; i<100 && field.getText().isEmpty(); i++) Thread.sleep(50);
			assertEquals(file.toString(), field.getText());
		}
	}

	@Test
	public void flashesAndVerifies() throws Exception
	{
		socat = Bootloader_mainTest.socat(Bootloader_mainTest.PORT, true);
		gui.txtFlashFile.setText(Bootloader_mainTest.hexfile(0, 1200, -1).toString());
		gui.txtEepromFile.setText(Bootloader_mainTest.hexfile(16, 40, -1).toString());

		assertEquals("Port: "+Bootloader_mainTest.PORT+" Baudrate: 115200 ... Connected! \nSignature: 2003719 Device: ATMega8\n"
			+"Programming Flash ... Done! \nCRC Pass\nProgramming EEProm ... Done!\nCRC Pass\nFinished programming in Ns\n",
			flash(Bootloader_mainTest.PORT).replaceAll("in [0-9.]+s", "in Ns"));
		// The EEPROM file starts at address 16 and holds 40 bytes, so the bar ends on its last
		// address, 16+40-1 = 55.
		assertEquals(16, gui.flashProgressBar.getMinimum());
		assertEquals(55, gui.flashProgressBar.getValue());

		// With verify checked and no EEPROM file, only the flash is verified.
		gui.chkVertify.setSelected(true);
		gui.txtEepromFile.setText("");
		gui.history.setText("");
		assertTrue(flash(Bootloader_mainTest.PORT).contains("Vertifying Flash ... Done! \nCRC Pass\n"));
		gui.txtFlashFile.setText(Bootloader_mainTest.hexfile(0, 1200, 700).toString());
		gui.history.setText("");
		// Byte 700 differs, and the device checks at each 512-byte block end, so the error is told
		// at 1023, the end of block 512 to 1023.
		assertTrue(flash(Bootloader_mainTest.PORT).contains("Vertifying Flash ... Fehler bei Adresse: 1023\n"));
	}

	@Test
	public void saysNoInputFile() throws Exception
	{
		socat = Bootloader_mainTest.socat(Bootloader_mainTest.PORT, true);

		assertTrue(flash(Bootloader_mainTest.PORT).contains("No input file Selected!\n"));
	}

	@Test
	public void endsRunOnPortThatCannotBeOpened() throws Exception
	{
		// With the link deleted the port cannot be opened, yet the run must still print its finish
		// line and enable Flash again.
		new File(Bootloader_mainTest.PORT).delete();

		assertTrue(flash(Bootloader_mainTest.PORT).endsWith("s\n"));
		assertTrue(gui.btnFlash.isEnabled());
	}

	@Test
	public void abortsHandshake() throws Exception
	{
		// Nobody answers on this pty, so the handshake waits until Abort is pressed.
		socat = Bootloader_mainTest.socat(Bootloader_mainTest.SILENT_PORT, false);
		gui.comPortChoice.select(Bootloader_mainTest.SILENT_PORT);
		SwingUtilities.invokeAndWait(gui.btnFlash::doClick);
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(gui.btnAbort::doClick);

		assertTrue(gui.btnFlash.isEnabled());
		for (int i=0; i<100 && !gui.history.getText().endsWith("\n"); i++) Thread.sleep(50);
		// Either outcome is accepted, since the run may already be finishing when Abort lands.
		assertTrue(gui.history.getText(), gui.history.getText().matches("(?s)Port: .* \\.\\.\\. (Aborted! \n\n|Finished programming in [0-9]\\.[0-9]+s\n)"));
	}
}
