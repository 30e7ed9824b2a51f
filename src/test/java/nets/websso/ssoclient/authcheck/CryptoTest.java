/*
 * Checks Crypto on its own, with no server or configuration. Triple DES and DES strings must
 * round-trip and throw CryptException for a wrong key. Triple DES streams must round-trip, SHA-1
 * and MD5 must match the standard values for 'abc', and main must print a DES round trip.
 */
package nets.websso.ssoclient.authcheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CryptoTest
{
	private final Crypto crypto = new Crypto();

	@Test
	public void tripleDesStringRoundTripAndWrongKey() throws Exception
	{
		String enc = crypto.tdesEncryptString("site-key-0123456789abcdef", "20261212083000|alice|127.0.0.1|20261212083000");
		// The ciphertext is expected as lowercase hex only, so it fits in a cookie value.
		assertTrue(enc.matches("[0-9a-f]+"));
		assertEquals("20261212083000|alice|127.0.0.1|20261212083000", crypto.tdesDecryptString("site-key-0123456789abcdef", enc));
		try
		{
			// Decrypting with another key must throw rather than return garbled text.
			crypto.tdesDecryptString("another-key-0123456789ab", enc);
			throw new AssertionError("a wrong key decrypted");
		}
		catch (CryptException expected) {}
	}

	@Test
	public void tripleDesFileRoundTrip() throws Exception
	{
		// 5000 bytes cycle through every byte value and span many 8-byte cipher blocks.
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		ByteArrayOutputStream enc = new ByteArrayOutputStream();
		crypto.tdesEncryptFile("file-key", new ByteArrayInputStream(data), enc);
		ByteArrayOutputStream dec = new ByteArrayOutputStream();
		crypto.tdesDecryptFile("file-key", new ByteArrayInputStream(enc.toByteArray()), dec);
		assertArrayEquals(data, dec.toByteArray());
	}

	@Test
	public void desStringRoundTripAndWrongKey() throws Exception
	{
		String enc = crypto.desEncryptString("deskey01", "plain text");
		assertEquals("plain text", crypto.desDecryptString("deskey01", enc));
		try
		{
			crypto.desDecryptString("otherkey", enc);
			throw new AssertionError("a wrong key decrypted");
		}
		catch (CryptException expected) {}
	}

	@Test
	public void digestsMatchStandardValues() throws Exception
	{
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", crypto.sha1HashString("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", crypto.MD5("abc"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// sha1HashFile writes the raw 20-byte digest rather than hex, so its first and last bytes
		// match the first and last hex pairs above.
		crypto.sha1HashFile(new ByteArrayInputStream("abc".getBytes("UTF-8")), out);
		assertEquals(20, out.size());
		assertEquals((byte) 0xa9, out.toByteArray()[0]);
		assertEquals((byte) 0x9d, out.toByteArray()[19]);
	}

	@Test
	public void mainPrintsDesRoundTrip() throws Exception
	{
		// System.out is swapped for a buffer and restored in finally, so later tests still print
		// normally.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			Crypto.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").split("\\r?\\n");
		// The second printed line holds the decrypted value.
		assertEquals("Value : nightowl is very good man. ^^;", lines[1]);
	}
}
