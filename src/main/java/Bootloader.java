/*
 * Drives a device bootloader over a javax.comm serial port. connect repeats a byte handshake until
 * the device answers 'a', read_sig asks for the chip signature, program streams an Intel HEX image
 * parsed by readhex, and read_crc compares a CRC reported by the device with one kept here. Every
 * outgoing byte passes through senden, which writes it and folds it into the shared crc field, so
 * the CRC covers commands as well as data sent since connect or the previous read_crc. Replies are
 * read one byte at a time by empfang and assembled into hex values by read_value. connect must
 * succeed before any other exchange, because it sets up the streams.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.swing.JProgressBar;

public class Bootloader
{
	/**
	 * Appended by sendstring after each command and after each handshake attempt.
	 */
	public static final char KEY_ENTER    = '\r';
	
	
	/**
	 * The replies that end a value in read_value.
	 */
	public static final char COMMAND_CONTINUE = 'c';
	public static final char COMMAND_FAIL     = 'f';
	/**
	 * Also the acknowledgement that connect waits for after each handshake.
	 */
	public static final char COMMAND_DONE     = 'a';

	public static final int TIMEOUTSTART = 2;
	/**
	 * Milliseconds, since empfang measures its timeout with System.currentTimeMillis; every
	 * read_value call here uses it.
	 */
	public static final int TIMEOUT      = 500;
	public static final int TIMEOUTP     = 10000;
	
	private boolean isInterrupted = false;
	
	/**
	 * Address at which program last returned -4; callers read it after that return code.
	 */
	public int errAddr=0;
	
	/**
	 * Running CRC-16 of the bytes sent; reset to 0 when connect succeeds and inside read_crc.
	 */
	int crc;
	/**
	 * Handshake bytes that connect sends, followed by a carriage return, on each retry.
	 */
	char[] Passwd = {0xf8,0xf0,0xe0,0xc0,0xfc};

	int baudrate;
	String comPort;
	CommPortIdentifier cpi;
	SerialPort serialPort;
	InputStream in;
	OutputStream out;

	public Bootloader(String comPort, int baudrate)
	{
		this.baudrate = baudrate;
		this.comPort = comPort;
	}

	/**
	 * The CRC command is sent first, so the snapshot taken afterwards includes its four bytes.
	 * Replies are read until one carries digits ended by 'a': the method returns 0 if that value
	 * equals the snapshot and -2 if not. It returns -1 on a timeout or an unexpected byte. Replies
	 * of 'c', a bare 'a' or 'f' are skipped.
	 */
	public int read_crc() throws IOException
	{
		int sentCrc;
		long[] val = new long[1];

		sendstring("CRC".toCharArray());
		sentCrc = crc;
		crc = 0;
		
		while(true)
			{
			switch(read_value(TIMEOUT, val))
				{
				case 1:  if (val[0]==sentCrc) return 0; else return -2;
				case -1: return -1;
				case 2:  continue;
				default: continue;
				}
			}
	}

	// CRC-16 with the reflected polynomial 0xA001 over every byte sent
	private void get_crc(char ch)
	{
		int i;

		crc ^= ch;
		for (i=8 ;i>0;i--) crc = (crc >> 1) ^ ((crc & 1)>0 ? 0xa001 : 0);
	}

	/**
	 * Returns readhex's -1 or -2 unchanged, -3 when the memory-select command gets no bare 'a', -4
	 * (with errAddr set) when a block or the end marker is not acknowledged, and 0 on success. The
	 * start address is sent in decimal after VER or PRO, then each byte from firstaddr to
	 * lastaddr-1 is streamed; addresses that no record filled go out as 0.
	 */
	public int program(File file, boolean vertify, boolean eeprom, JProgressBar progress) throws IOException
	{
		char[] data = new char[65536];
		long[] val = new long[1];
		int[] firstaddr = new int[1];
		int[] lastaddr = new int[1];
		int addr = 0;
		int returncode;

		char d;
		
		returncode=readhex(file,data,firstaddr,lastaddr);

		if (returncode != 0)
		{

			if (returncode==-1) System.out.println("Unerwartetes Dateiende - Datei defekt\n");
			else if (returncode==-2) System.out.println("Keine Hex-Datei oder Datei defekt\n");

			return returncode;
		}

		if (eeprom){
			sendstring("DEM8".toCharArray());
		} else {
			sendstring("DM8".toCharArray());
		}

		if (read_value(TIMEOUT, val)!=0){
			System.out.println("Keine Antwort");
			return -3;
		}

		if (vertify){
			System.out.print("Vertifying ");
			sendstring(("VER"+firstaddr[0]).toCharArray());
		} else {
			System.out.print("Programming ");
			sendstring(("PRO"+firstaddr[0]).toCharArray());
		}
		if (eeprom){
			System.out.println("EEProm");
		} else {
			System.out.println("Flash");
		}

		if (progress != null){
			progress.setMinimum(firstaddr[0]);
			// lastaddr-1 is the last address sent; records covering 0 to 0x1FF give a bar range of
			// 0 to 511.
			progress.setMaximum(lastaddr[0]-1);
		}

		for(addr=firstaddr[0];; addr++) 

		{
			if (progress != null) progress.setValue(addr);
			
			d = data[addr];

			senden(d);
			// 0xA5 is the escape byte, so a data byte of 0xA5 is followed by 0
			if(d == 0xa5) {
				d = 0;
				senden(d);
			}

			// Prints about 33 marks over the range, e.g. one every 100 addresses for 3300 bytes.
			// Under 33 bytes the divisor is 0, the ArithmeticException is swallowed and no marks
			// appear.
			try { if(addr % ((lastaddr[0]-firstaddr[0])/33) == 0) System.out.print('#'); } catch(Exception ee) {}

			// At absolute addresses that end a 512-byte block (511, 1023, ...) the device must
			// answer 'c' (read_value returns 2) before more data is sent.
			if((addr & 511) == 511) 
				{
				returncode = read_value(TIMEOUT, val);
				if (returncode != 2)
					{
					System.out.println("\nError at address: "+addr);
					errAddr=addr;
					return -4;
					}
				}  

			// After the last byte, the escape byte followed by 0xFF marks the end, and the device
			// must answer with a bare 'a'.
			if(addr == lastaddr[0]-1) {
				senden((char)0xa5);
				senden((char)0xff);

				if (read_value(TIMEOUT, val)!=0){
					System.out.println("\nError at address: "+addr);
					errAddr=addr;
					return -4;
				} else {
					System.out.println("\nDone !");
					return 0;
				}
			}
		}
	}

	public void setBaudrate(int baudrate)
	{
		this.baudrate = baudrate;
	}

	public void setComport(String comPort)
	{
		this.comPort = comPort;
	}
	
	/**
	 * Sets the flag polled by connect and read_sig and waits 20 ms; wait needs the monitor, which
	 * synchronized provides. It then resets the device and closes the port through disconnect.
	 */
	public synchronized void interrupt()
	{
		isInterrupted = true;
		try
		{
			this.wait(20);
		} catch (InterruptedException e) {}
		try {
			disconnect();
		} catch (IOException e) {}
	}
	
	public int read()
	{

		return 0;
	}
	
	/**
	 * Returns false, with the port left open, when interrupt() was called or console input is
	 * pending; otherwise it retries until one handshake gets 'a' within 100 ms.
	 */
	public boolean connect() throws Exception
	{

		isInterrupted = false;
		
		cpi = CommPortIdentifier.getPortIdentifier(comPort);
		serialPort = (SerialPort) cpi.open("Bootloader Flash Utility", 2000);
		in = serialPort.getInputStream();
		out = serialPort.getOutputStream();
		serialPort.setSerialPortParams(baudrate, 8, 1, SerialPort.PARITY_NONE);
	     serialPort.notifyOnDataAvailable(true);

		System.out.print("Port: "+comPort+" at "+baudrate+" Baud: ");

		while(true) 
			{
			if(System.in.available() != 0 || isInterrupted) 
				{
				System.out.print("Aborted\n\n");
				return false;
				}
	
			sendstring(Passwd); 
			if(empfang(100) == COMMAND_DONE) 
				{
				System.out.print("Connected\n");
				// Drops the handshake bytes from the CRC that read_crc later checks.
				crc = 0;
				// Discards replies to earlier handshake repeats, so they are not taken as answers
				// to the next command.
				in.skip(in.available());
				break;
				}
			}
		return true;
	}
	
	public void disconnect() throws IOException
	{

		if (serialPort == null) return;
		sendstring("RES".toCharArray());
		serialPort.close();

	}

	public void helptext()
	{
		System.out.print(
			"/?\t\t Get this help message\n"+
			"/Bnnnn\t\t Define baud rate\n" +
			"/Cn\t\t Define serial port n = 1..4\n" +
			"/PFname,Ename\t Perform Program\n" +
			"/VFname,Ename\t Perform Verify\n" +
			"/D\t\t Debug Mode\n" +
			"Press Enter ! \n");
	}

	/**
	 * Read timeouts do not resend the command; the loop keeps reading until a reply with digits
	 * ends in 'a' or interrupt() sets the flag. The value is reported in decimal, and the device
	 * name stays empty for unlisted signatures.
	 */
	public String read_sig() throws IOException
	{
		long[] signature = new long[1];
		String dev = "";

		sendstring("RSI".toCharArray());
		do {} while (read_value(TIMEOUT, signature) != 1 && !isInterrupted);

		if (signature[0] != 0)
		{
			if      (signature[0] == 0x1e9307) dev = "ATMega8";
			else if (signature[0] == 0x1e9403) dev = "ATMega16";
			else if (signature[0] == 0x1e9404) dev = "ATMega162";
			else if (signature[0] == 0x1e9501) dev = "ATMega323";
			System.out.print("Signature: "+signature[0]+" Device: "+dev+"\n");
		}

		return signature[0]+" Device: "+dev;

	}

	/**
	 * Accumulates uppercase hex digits until a terminator arrives. 'a' stores the value and
	 * returns 1 if any digit came, else 0. 'f' stores it and returns -3 or -2 on the same rule.
	 * 'c' returns 2 and leaves val untouched. A timeout or any other byte, lowercase hex included,
	 * returns -1. The reply 1E9307a sets val to 0x1E9307 and returns 1.
	 */
	private int read_value(int timeout, long[] val) throws IOException
	{
		int ch;
		long newval = 0;
		int hasDigits = 0;

		while(true) 
			{
			ch = empfang(timeout);
			switch(ch) 
				{
				// shift '0'..'9' so that they follow the same formula as 'A'..'F'
				case '0': case '1': case '2': case '3': case '4': 
				case '5': case '6': case '7': case '8': case '9':
				// '7' (55) becomes 62, and 62-65+10 = 7; with no break, the case falls into that
				// formula.
				ch += 7;
				case 'A': case 'B': case 'C':
				case 'D': case 'E': case 'F':

				newval=newval*16+ch-'A'+10;
				hasDigits = 1;
				break;

				case COMMAND_DONE:

				val[0]=newval; return hasDigits;

				case COMMAND_FAIL:

				val[0]=newval; return -2-hasDigits;

				case COMMAND_CONTINUE:

				return 2;

				default:

				return -1;
				}
			}
	}

	/**
	 * Busy-polls the stream until a byte arrives or timeout milliseconds pass; returns the byte as
	 * 0..255, or -1 on timeout.
	 */
	private int empfang(int timeout) throws IOException
	{
		long start = System.currentTimeMillis();

		do {
			if (in.available() > 0) {
				return in.read();
			}
		} while ( (System.currentTimeMillis() - start) < timeout);

		return -1;
	}

	private void sendstring(char[] text) throws IOException
	{
		int i;

		for(i=0; i<text.length; i++) 
		{
			senden(text[i]);
		}
		senden(KEY_ENTER);
	}

	private void senden(char c) throws IOException
	{
			
		// OutputStream.write keeps only the low 8 bits of the char.
		out.write(c);
		get_crc(c);
	}


	/**
	 * Parses Intel HEX lines into data at each record's address. firstaddr comes from the first
	 * data record in the file and lastaddr from the end of the latest one, so both follow file
	 * order. Returns 0 at an end-of-file record (type 1), -1 if the file ends first, and -2 for a
	 * line without a leading ':'; other record types are skipped.
	 */
	public int readhex(File file, char[] data, int[] firstaddr, int[] lastaddr) throws IOException
	{
		FileInputStream fis = new FileInputStream(file);

		char[] hexline = new char[524];
		char[] dataline = new char[512];
		int temp=0;
		int found=0;
		int datalength=0;
		int datalinenr=0;
		int addr=0;
		int rtype=0;
		int y=0;
		int checksum=0;
		int dataPos=0;
		int fieldPos=0;
		long bytesread=0;
		String number="";
		int linePos=0;
		int i=0;
	
	
		while (true)
		{
	hexline = new char[524];
	linePos=0;
	found=0;
			do
			{
				temp=fis.read();
				bytesread++;
			
				// A final line without a newline is still parsed; end of file with nothing read
				// means no end record was seen.
				if (temp=='\n' || (temp == -1 && linePos > 0)) found=1;
				else if (temp == -1) {fis.close(); return -1;}
				else
				{
					hexline[linePos]=(char)temp;
					linePos++;
				}
			}
			while (found!=1);
	
			{
				if (hexline[0]!=':') {fis.close(); return -2;} else fieldPos=1;
	
				// Fixed field widths: length 2 digits, address 4, type 2, data 2 per byte,
				// checksum 2; e.g. :10010000 gives 16 bytes at 0x0100 of type 0.
				number=""; for (i=fieldPos; i<fieldPos+2; i++) number=number+hexline[i]; fieldPos=i;
				datalength=hex2int(number.toCharArray());
	
				number=""; for (i=fieldPos; i<fieldPos+4; i++) number=number+hexline[i]; fieldPos=i;
				addr=hex2int(number.toCharArray());
	
				number=""; for (i=fieldPos; i<fieldPos+2; i++) number=number+hexline[i]; fieldPos=i;
				rtype=hex2int(number.toCharArray());
	
				number=""; for (i=fieldPos, y=0; i<fieldPos+(datalength*2); i++, y++) dataline[y]=hexline[i]; fieldPos=i;
	
				number=""; for (i=fieldPos; i<fieldPos+2; i++) number=number+hexline[i]; fieldPos=i;
				checksum=hex2int(number.toCharArray());

				dataPos=0;
				if (rtype==0)
				{
					for(y=0; y<datalength*2; y=y+2)
					{
						if (datalinenr==0) firstaddr[0]=addr;
						datalinenr++;
	
						number=""; number=number+dataline[y]; number=number+dataline[y+1];
						data[addr+dataPos]=(char)hex2int(number.toCharArray());
						dataPos++;
						lastaddr[0]=addr+datalength;
					}
				}
				else if (rtype==1) {fis.close(); return 0;}
			}
		}
	}

	/**
	 * Adds each digit times 16 to the power of its position from the right, e.g. "1F" gives 15 +
	 * 1*16 = 31. Any character outside 0-9 and A-F makes it return -1.
	 */
	private int hex2int(char[] c)
	{
		int weight;
		int value = 0;

		for (int i = c.length - 1, power = 0; i >= 0; i--, power++)
			{
			weight = (int) Math.pow(16, power);

			if (c[i] >= '0' && c[i] <= '9') value += (c[i] - '0')        * weight;
			else
				if (c[i] >= 'A' && c[i] <= 'F') value += (c[i] - 'A' + 10) * weight;
				else return -1;
			}
		return value;
	}

}
