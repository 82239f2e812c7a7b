/*
 * Entry point that reads dash options, creates one Bootloader, and either opens the GUI with it or
 * runs a console session. Each option is a dash, a one-letter key (case ignored) and its value
 * joined directly, e.g. -b9600 or -pmain.hex,data.hex; arguments without a dash are ignored. The
 * console session connects, reads the signature, programs or verifies flash, programs EEPROM, and
 * checks the CRC after each transfer that succeeds.
 */
import java.io.File;
import java.util.StringTokenizer;

public class Bootloader_main
{

	public static void main(String[] args)
	{

		boolean showGUI = false;
		boolean printHelp = false;
		String FlashFileName  = "";
		String EepromFileName = "";
		boolean programFlag=false;
		boolean verifyFlag=false;
		boolean readFlag=false;
		// Used when no -c or -b option is given.
		String comPort = "COM1";
		int baudrate = 115200;
		
		Bootloader bootloader = null;
		
		for (int i=0; i<args.length; i++)
		{
			if (args[i].charAt(0)=='-')
			{
				// Strips the dash, then splits the key letter from the value: -cCOM3 gives key 'c'
				// and value COM3.
				args[i]=args[i].substring(1,args[i].length());

				char keyChar = Character.toLowerCase( args[i].charAt(0) );
				String arg = args[i].substring(1,args[i].length());
				
				if (keyChar == 'g') {
					showGUI = true;
				} else if (keyChar == 'b') {
					baudrate = Integer.parseInt(arg);						
				} else if (keyChar == 'c') {
					comPort = arg;
				} else if (keyChar == 'p') {
					programFlag = true;
					// The first comma-separated name is the flash file and the second the EEPROM
					// file; a later p, v or r option overwrites both.
					StringTokenizer stringTok = new StringTokenizer(arg,",");
					if (stringTok.hasMoreTokens()) FlashFileName  = stringTok.nextToken();
					if (stringTok.hasMoreTokens()) EepromFileName = stringTok.nextToken();
				} else if (keyChar == 'v') {
					verifyFlag = true;
					StringTokenizer stringTok = new StringTokenizer(arg,",");
					if (stringTok.hasMoreTokens()) FlashFileName  = stringTok.nextToken();
					if (stringTok.hasMoreTokens()) EepromFileName = stringTok.nextToken();
				} else if (keyChar == 'r'){
					readFlag = true;
					StringTokenizer stringTok = new StringTokenizer(arg,",");
					if (stringTok.hasMoreTokens()) FlashFileName  = stringTok.nextToken();
					if (stringTok.hasMoreTokens()) EepromFileName = stringTok.nextToken();
				} else if (keyChar == '?') {
					printHelp = true;
				}
				
			}
		}

		bootloader = new Bootloader(comPort, baudrate);
		if (showGUI) 
		{
			Bootloader_GUI gui = new Bootloader_GUI(bootloader);
			gui.setVisible(true);
		}
		else 
		{
			// Help is printed, but the session still goes on.
			if (printHelp) bootloader.helptext();
			try
			{

				// Pending console input ends the handshake, and connect then returns false.
				if (bootloader.connect())
				{
					bootloader.read_sig();
					File flashFile = new File(FlashFileName);
					// Flash is verified whenever -v was given, even together with -p; EEPROM needs
					// -p and is never verified.
					if (flashFile.exists() && (programFlag || verifyFlag)){
						// A non-zero code skips the CRC check; program has already printed its own
						// message.
						if (bootloader.program(flashFile, verifyFlag, false, null) == 0)
						if (bootloader.read_crc() == 0) System.out.println("Done!\nCRC Pass\n");
						else System.out.println("CRC error\nFailed!\n");
					}
					File eepromFile = new File(EepromFileName);
					if (eepromFile.exists() && programFlag){
						if (bootloader.program(eepromFile, false, true, null) == 0)
						if (bootloader.read_crc() == 0) System.out.println("Done!\nCRC Pass\n");
						else System.out.println("CRC error\nFailed!\n");
					}
					System.out.println();
				}
			} catch (Exception e) {e.printStackTrace();}
			// This also runs when connect returned false or an exception was thrown. The port was
			// already opened before the handshake loop, so this closes it.
			finally {try {bootloader.disconnect();} catch (Exception e) {e.printStackTrace();}}
		}
	}
}
