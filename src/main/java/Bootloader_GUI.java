/*
 * Builds a fixed-position Swing window that collects the port, baud rate, verify choice and flash
 * and EEPROM file paths, and drives a shared Bootloader from a worker thread. Flash copies the
 * chosen port and baud rate into the Bootloader, disables itself and starts bootloaderFlashThread.
 * That thread connects, reads the signature, programs or verifies flash, programs EEPROM, logs
 * each outcome to the history area and disconnects. Abort calls the Bootloader's interrupt, which
 * ends a pending handshake or signature wait and closes the port, then re-enables Flash.
 */
import java.awt.Choice;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class Bootloader_GUI extends JFrame implements ActionListener
{
	Container contentPane;
	JScrollPane historyScrollPane;
	JTextArea history;
	JButton btnOpenFlashFile;
	JButton btnOpenEepromFile;
	JButton btnFlash;
	JButton btnRead;
	JButton btnAbort;
	JCheckBox chkVertify;
	JLabel lblFlashFile;
	JLabel lblEepromFile;
	JLabel lblBaudrate;
	JLabel lblVertify;
	JLabel lblComPort;
	JTextField txtFlashFile;
	JTextField txtEepromFile;
	Choice baudrateChoice;
	Choice comPortChoice;
	JProgressBar flashProgressBar;
	JFileChooser fileChooser;
	/**
	 * Shared with the worker thread; the port and baud rate are set on it just before each run.
	 */
	Bootloader bootloader;
	
	public Bootloader_GUI(Bootloader bootloader)
	{
		super("Bootloader Flash Utility");
		
		setSize(400,300);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLocationByPlatform(true);
		
		this.bootloader = bootloader;
		
		contentPane = getContentPane();
		
		// Null layout: each component is placed only by the setBounds calls below.
		contentPane.setLayout(null);
		
		history = new JTextArea();
		history.setAutoscrolls(true);
		history.setEditable(false);
		
		historyScrollPane = new JScrollPane();
		// getWidth() is 400 after setSize, so the log is 393 pixels wide, starting at y 170.
		historyScrollPane.setBounds(0, 170, getWidth() - 7, 85);
		historyScrollPane.setViewportView(history);
		
		lblBaudrate = new JLabel("Baudrate:");
		lblBaudrate.setBounds(0, 0, 100, 20);
		
		lblComPort = new JLabel("Comport:");
		lblComPort.setBounds(200, 0, 100, 20);
		
		lblVertify = new JLabel("Vertify:");
		lblVertify.setBounds(0, 20, 100, 20);
		
		lblFlashFile = new JLabel("Flash File:");
		lblFlashFile.setBounds(0, 40, 100, 20);
		
		lblEepromFile = new JLabel("EEProm FIle:");
		lblEepromFile.setBounds(0, 60, 100, 20);

		chkVertify = new JCheckBox("",false);
		chkVertify.setBounds(100, 20, 20 , 20);
		
		txtFlashFile = new JTextField();
		txtFlashFile.setBounds(100, 40, 200, 20);
		
		txtEepromFile = new JTextField();
		txtEepromFile.setBounds(100, 60, 200, 20);
		
		baudrateChoice = new Choice();
		baudrateChoice.setBounds(100, 0, 70, 20);
		baudrateChoice.add("1200");
		baudrateChoice.add("2400");
		baudrateChoice.add("4800");
		baudrateChoice.add("9600");
		baudrateChoice.add("14400");
		baudrateChoice.add("19200");
		baudrateChoice.add("28800");
		baudrateChoice.add("38400");
		baudrateChoice.add("56000");
		baudrateChoice.add("57600");
		baudrateChoice.add("115200");
		baudrateChoice.select("115200");
		
		comPortChoice = new Choice();
		comPortChoice.setBounds(300, 0, 70, 20);
		// Only ports that javax.comm reports as serial are listed.
		Enumeration commports = CommPortIdentifier.getPortIdentifiers();
		while (commports.hasMoreElements()){
			CommPortIdentifier element;
			if ((element = (CommPortIdentifier)commports.nextElement()).getPortType()==CommPortIdentifier.PORT_SERIAL) comPortChoice.add(element.getName());
		}

		
         btnOpenFlashFile = new JButton("Open");
		btnOpenFlashFile.setBounds(300, 40, 100, 20);
		btnOpenFlashFile.addActionListener(this);
		
         btnOpenEepromFile = new JButton("Open");
		btnOpenEepromFile.addActionListener(this);
		btnOpenEepromFile.setBounds(300, 60, 100, 20);
		
		btnFlash = new JButton("Flash");
		btnFlash.addActionListener(this);
		btnFlash.setBounds(100, 90, 100, 30);
		
		btnRead = new JButton("Read");
		btnRead.addActionListener(this);
		btnRead.setBounds(100, 130, 100, 30);
		
		btnAbort = new JButton("Abort");
		btnAbort.setBounds(220, 90, 100, 30);
		btnAbort.addActionListener(this);
		
		flashProgressBar = new JProgressBar(0, 100);
		// y is 300-45 = 255, right below the log, which ends at 170+85.
		flashProgressBar.setBounds(0, getHeight()-45, 392, 10);
		
		contentPane.add(lblFlashFile);
		contentPane.add(lblEepromFile);
		contentPane.add(lblBaudrate);
		contentPane.add(lblComPort);
		contentPane.add(lblVertify);
		contentPane.add(chkVertify);
		contentPane.add(txtFlashFile);
		contentPane.add(txtEepromFile);
		contentPane.add(baudrateChoice);
		contentPane.add(comPortChoice);
		contentPane.add(btnOpenFlashFile);
		contentPane.add(btnOpenEepromFile);
		contentPane.add(btnFlash);
		contentPane.add(btnRead);
		contentPane.add(btnAbort);
		contentPane.add(flashProgressBar);
		contentPane.add(historyScrollPane);
				
		}
		
	public void actionPerformed(ActionEvent e)
	{
		
		Object source = e.getSource();

		if (source == btnOpenFlashFile)
			{
			
			fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			// Cancelling keeps the path already in the field.
			if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			txtFlashFile.setText(fileChooser.getSelectedFile().toString());
			
			} else if (source == btnOpenEepromFile)
				{

			fileChooser = new JFileChooser();
			fileChooser.setMultiSelectionEnabled(false);
			fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			txtEepromFile.setText(fileChooser.getSelectedFile().toString());
			
			} else if (source == btnFlash)
				{
					// The items are the numeric strings added in the constructor, so parseInt gets
					// a number.
					bootloader.setBaudrate(Integer.parseInt(baudrateChoice.getSelectedItem()));
					bootloader.setComport(comPortChoice.getSelectedItem());

					// Stays disabled while a run owns the port; the worker or Abort re-enables it.
					btnFlash.setEnabled(false);
					Thread thread = new bootloaderFlashThread();
					thread.start();
				} else if (source == btnAbort)
					{
						// interrupt sets the flag that the worker's connect and read_sig loops
						// check, then closes the port.
						bootloader.interrupt();
						btnFlash.setEnabled(true);
					}
	}

	/**
	 * Runs the serial session on its own thread, so the button handler returns at once.
	 */
	class bootloaderFlashThread extends Thread {

		public void run()
		{
			long start = System.currentTimeMillis();
			long end   = 0;

			try
			{
				String flashFileName   = txtFlashFile.getText();
				String eepromFileName  = txtEepromFile.getText(); 
				
				history.append("Port: "+comPortChoice.getSelectedItem()+" Baudrate: "+baudrateChoice.getSelectedItem()+" ... ");
				// This return skips the disconnect, timing and re-enabling below. When Abort
				// caused it, that handler has already closed the port and re-enabled Flash.
				if (!bootloader.connect()) {history.append("Aborted! \n\n");return;}
				history.append("Connected! \n");
				// Timing restarts here, so the reported duration leaves out the handshake.
				start=System.currentTimeMillis();

				history.append("Signature: "+bootloader.read_sig()+"\n");

				// A missing or empty path skips flash; the verify box chooses between verifying
				// and programming.
				if (new File(flashFileName) .exists()){
					int returncode;

					if (chkVertify.isSelected()) history.append("Vertifying Flash ... ");
					else history.append("Programming Flash ... ");
					returncode = bootloader.program(new File(flashFileName), chkVertify.isSelected(), false, flashProgressBar);
					// Codes follow Bootloader.program. Only 0 leads to the CRC comparison, where a
					// mismatch and a timeout are both logged as a CRC error.
					if      (returncode == -1) history.append("Unerwartetes Dateiende - Datei defekt\n");
					else if (returncode == -2) history.append("Keine Hex-Datei oder Datei defekt\n");
					else if (returncode == -3) history.append("Keine Antwort\n");
					else if (returncode == -4) history.append("Fehler bei Adresse: "+ bootloader.errAddr+"\n");
					else if (returncode ==  0) if (bootloader.read_crc() == 0) history.append("Done! \nCRC Pass\n");
                              else history.append("CRC error\nFailed!\n");
				} 

				// EEPROM is only programmed, never verified, and shares the flash progress bar.
				if (new File(eepromFileName).exists()){
					int returncode;

					history.append("Programming EEProm ... ");
					returncode = bootloader.program(new File(eepromFileName), false, true, flashProgressBar);
					if      (returncode == -1) history.append("Unerwartetes Dateiende - Datei defekt\n");
					else if (returncode == -2) history.append("Keine Hex-Datei oder Datei defekt\n");
					else if (returncode == -3) history.append("Keine Antwort\n");
					else if (returncode == -4) history.append("Fehler bei Adresse: "+ bootloader.errAddr+"\n");
					else if (returncode ==  0) if (bootloader.read_crc() == 0) history.append("Done!\nCRC Pass\n");

								else history.append("CRC error\nFailed!\n");
				}

				if (!new File(flashFileName).exists() && !new File(eepromFileName).exists())history.append("No input file Selected!\n");

			}catch (Exception e) {e.printStackTrace();}
			try {bootloader.disconnect();} catch (IOException e1) {}

			end=System.currentTimeMillis();
			history.append("Finished programming in "+((end-start)/1000.0)+"s");
			history.append("\n");
			btnFlash.setEnabled(true);
		}
	}
	

}
