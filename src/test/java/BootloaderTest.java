import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The Intel HEX rules that every job rests on.
public class BootloaderTest
{
	int readhex(String text, char[] data, int[] firstaddr, int[] lastaddr) throws Exception
	{
		return new Bootloader("", 0).readhex(Bootloader_mainTest.tempfile(text), data, firstaddr, lastaddr);
	}

	@Test
	public void readhex() throws Exception
	{
		char[] data = new char[65536];
		int[] firstaddr = new int[1];
		int[] lastaddr = new int[1];

		assertEquals(0, readhex(":020010000102EB\n:03002000A5FF41F8\n:00000001FF\n", data, firstaddr, lastaddr));
		assertEquals(0x10, firstaddr[0]);
		assertEquals(0x23, lastaddr[0]);
		assertEquals("\u0001\u0002", new String(data, 0x10, 2));
		assertEquals("\u00a5\u00ff\u0041", new String(data, 0x20, 3));

		assertEquals(-2, readhex("020010000102EB\n", data, firstaddr, lastaddr));
		assertEquals(-1, readhex(":020010000102EB\n", data, firstaddr, lastaddr));
	}
}
