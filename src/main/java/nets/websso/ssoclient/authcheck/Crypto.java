/*
 * Encrypts and decrypts strings and streams with Triple DES or DES in CBC mode with PKCS5 padding,
 * and hashes data with SHA-1 and MD5. Each encrypt or decrypt call rebuilds both the key and the
 * IV from the same key string, so decryption needs exactly the key string used to encrypt. String
 * results travel as lowercase hex made by GetHexFromByte and are parsed back by GetHexArray. The
 * string helpers below support that parsing. The only fields are constants, so calls don't depend
 * on one another.
 */
package nets.websso.ssoclient.authcheck;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * <p>Title: AuthCheck</p>
 * <p>Description: 보안담당을 위하여 기본적으로 지원되어야 할 암호화 루틴 클래스(추가정도에 따라 조정가능) 입니다. </p>
 */
public class Crypto {
	/**
	 * Both transformations use CBC with PKCS5 padding, which adds 1 to 8 bytes. Ciphertext is
	 * therefore the next multiple of 8 above the plaintext length: 30 bytes become 32, and 16
	 * become 24.
	 */
	final String CIPHER_TRANS = "DESede/CBC/PKCS5Padding";
	final String KEY_GEN_TRANS = "DESede";
	final String DES_CIPHER_TRANS = "DES/CBC/PKCS5Padding";
	final String DES_KEY_GEN_TRANS = "DES";
	/**
	 * Chunk size for the stream reads in the file methods and in SHA-1 stream hashing.
	 */
	final int BUFSIZE = 2048;
	/**
	 * Used for key strings, plaintext and decrypted text; MD5 is the exception and encodes with
	 * UTF-8.
	 */
	final String CHAR_SET = "EUC-KR";

	// 비밀키를 생성하는 메소드이다. 현재는 랜덤으로 생성하지만 사용자 정의 value로서 생성하도록 수정해야 한다.
	private SecretKey generateKey() throws NoSuchAlgorithmException {
		// Produces a fresh random key on each call that is unrelated to any key string, so the
		// string-keyed methods below can't reproduce it.
		KeyGenerator keygen = KeyGenerator.getInstance(this.KEY_GEN_TRANS);
		// 비밀키를 생성한다.
		return keygen.generateKey();
	}

	// 비밀키를 생성하는 메소드이다. 현재는 랜덤으로 생성하지만 사용자 정의 value로서 생성하도록 수정해야 한다.
	private SecretKey generateDESKey() throws NoSuchAlgorithmException {
		KeyGenerator keygen = KeyGenerator.getInstance(this.DES_KEY_GEN_TRANS);
		// 비밀키를 생성한다.
		return keygen.generateKey();
	}

	// 사용자가 생성한 Key Value 기반으로 키를 생성한다.
	private SecretKey getKey(String sValue) throws InvalidKeyException,
			InvalidKeySpecException,
	  NoSuchAlgorithmException,
	  UnsupportedEncodingException {
		// The key is always exactly 24 bytes, the length that DESedeKeySpec reads.
		byte[] rawkey = new byte[24];
		byte[] bTemp = null;
		// The branch tests the char count, but the copy uses the EUC-KR byte count. A short string
		// is followed by ASCII spaces; for example, "nightowl" gives 8 bytes and then 16 spaces.
		// If multibyte chars push the byte count to 24 or more, the first loop stops at 24 and the
		// padding loop doesn't run.
		if (sValue.length() < 24) {
			bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < bTemp.length && i < 24; i++)
				rawkey[i] = bTemp[i];
			for (int i = bTemp.length; i < 24; i++)
				rawkey[i] = ' ';
			// Overwrites the temporary key bytes so they don't stay in this array after use.
			Arrays.fill(bTemp, (byte) 0x0);
		}
		else {
			// With 24 or more chars there are at least 24 bytes, so copying the first 24 can't run
			// past the end; any further bytes are ignored.
			bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < 24; i++)
				rawkey[i] = bTemp[i];
			Arrays.fill(bTemp, (byte) 0x0);
		}
		DESedeKeySpec keyspec = new DESedeKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(this.
				KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		// Wipes the raw bytes once the key object has been built from them.
		Arrays.fill(rawkey, (byte) 0x0);
		return key;
	}

	// 사용자가 생성한 Key Value 기반으로 키를 생성한다.
	private SecretKey getDESKey(String sValue) throws InvalidKeyException,
			InvalidKeySpecException,
	  NoSuchAlgorithmException,
	  UnsupportedEncodingException {
		// Uses the same scheme as getKey, but with the 8 bytes that DESKeySpec reads. "nightowl"
		// fills the key exactly with no padding.
		byte[] rawkey = new byte[8];
		byte[] bTemp = null;
		if (sValue.length() < 8) {
			bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < bTemp.length && i < 8; i++)
				rawkey[i] = bTemp[i];
			for (int i = bTemp.length; i < 8; i++)
				rawkey[i] = ' ';
			Arrays.fill(bTemp, (byte) 0x0);
		}
		else {
			bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < 8; i++)
				rawkey[i] = bTemp[i];
			Arrays.fill(bTemp, (byte) 0x0);
		}
		DESKeySpec keyspec = new DESKeySpec(rawkey);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(this.
				DES_KEY_GEN_TRANS);
		SecretKey key = keyfactory.generateSecret(keyspec);
		Arrays.fill(rawkey, (byte) 0x0);
		return key;
	}

	// Key 문자열로부터 IV 값을 얻어내는 Method
	private byte[] getIV(String sValue) throws UnsupportedEncodingException {
		// The IV uses the same copy-and-pad rule as the keys. It equals the DES key bytes and the
		// first 8 Triple DES key bytes, and a given key string always yields the same IV.
		byte[] iv = new byte[8];
		byte[] bTemp = null;
		if (sValue.length() < 8) {
			bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < bTemp.length && i < 8; i++)
				iv[i] = bTemp[i];
			for (int i = bTemp.length; i < 8; i++)
				iv[i] = ' ';
			Arrays.fill(bTemp, (byte) 0x0);
		}
		else {
			bTemp = sValue.getBytes(CHAR_SET);
			for (int i = 0; i < 8; i++)
				iv[i] = bTemp[i];
			Arrays.fill(bTemp, (byte) 0x0);
		}
		return iv;
	}

	/***************************************************************************
	TripleDES 알고리즘으로 파일을 암호화한다.
		@param sKey			암호화 Key
		@param in			암호화할 원본 Stream
		@param out			암호화된 Stream
	***************************************************************************/
	public void tdesEncryptFile(String sKey, InputStream in, OutputStream out)
			throws BadPaddingException,
			IllegalBlockSizeException,
			InvalidKeySpecException,
			InvalidKeyException,
			IOException,
			NoSuchAlgorithmException,
			InvalidAlgorithmParameterException,
			NoSuchProviderException,
			NoSuchPaddingException

	{
		// Key and IV come only from sKey, so tdesDecryptFile must be given the same string.
		SecretKey key = getKey(sKey);
		IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
		Cipher cipher = Cipher.getInstance(this.CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

		DataOutputStream outstream = new DataOutputStream(out);
		byte[] b = new byte[BUFSIZE];
		int nNum = 0;
		// update may return an empty array while it holds a partial block. doFinal emits the last
		// block plus padding, so it must run after every read.
		while ( (nNum = in.read(b)) != -1) {
			outstream.write(cipher.update(b, 0, nNum));
		}
		outstream.write(cipher.doFinal());
		// Closing the DataOutputStream also closes the caller's out stream, so nothing more can be
		// written to it afterwards.
		outstream.close();
		Arrays.fill(b, (byte) 0x0);
	}

	/***************************************************************************
	TripleDES 알고리즘으로 문자열을 암호화한다.
	  @param sKey				암호화 Key
	  @param in				암호화할 문자열
	  @return				 암호화된 문자열을 hex값으로 치환한 문자열
	***************************************************************************/
	public String tdesEncryptString(String sKey, String in) throws BadPaddingException,
			IllegalBlockSizeException,
			UnsupportedEncodingException,
			InvalidKeyException,
			InvalidKeySpecException,
			NoSuchAlgorithmException,
			NoSuchProviderException,
			NoSuchPaddingException,
			InvalidAlgorithmParameterException {
		SecretKey key = getKey(sKey);
		IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
		Cipher cipher = Cipher.getInstance(this.CIPHER_TRANS);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// The plaintext is encoded as EUC-KR, and tdesDecryptString decodes with the same charset
		// to get the text back.
		byte[] b = in.getBytes(CHAR_SET);
		byte[] c = cipher.doFinal(b);
		// Each cipher byte becomes two lowercase hex digits with no separators. For example, 30
		// plaintext bytes pad to 32 cipher bytes and give 64 hex chars.
		String out = GetHexFromByte(c);
		Arrays.fill(c, (byte) 0x0);
		Arrays.fill(b, (byte) 0x0);
		return out;
	}

	/***************************************************************************
	TripleDES 알고리즘으로 파일을 복호화한다.
		@param sKey			복호화 Key
		@param in				복호화할 원본 Stream
		@param out			복호화된 Stream
	***************************************************************************/
	public void tdesDecryptFile(String sKey, InputStream in, OutputStream out) throws BadPaddingException,
			IllegalBlockSizeException,
			InvalidKeySpecException,
			InvalidAlgorithmParameterException,
			InvalidKeyException,
			NoSuchProviderException,
			IOException,
			NoSuchAlgorithmException,
			NoSuchPaddingException {

		SecretKey key = getKey(sKey);
		IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
		Cipher cipher = Cipher.getInstance(this.CIPHER_TRANS);
		cipher.init(Cipher.DECRYPT_MODE, key, iv);

		byte[] b = new byte[BUFSIZE];
		int nNum = 0;
		// Decryption streams the same way. doFinal removes the padding and typically throws
		// BadPaddingException when the key differs or the last block is damaged.
		while ( (nNum = in.read(b)) != -1) {
			out.write(cipher.update(b, 0, nNum));
		}
		out.write(cipher.doFinal());
		// Unlike tdesEncryptFile, this only flushes out and leaves it open, so the caller still
		// has to close it.
		out.flush();
	}

	/***************************************************************************
	TripleDES 알고리즘으로 문자열을 복호화한다.
	  @param sKey			 복호화 Key
	  @param in				복호화할 문자열
	  @return				 복호화된 문자열
	***************************************************************************/
	public String tdesDecryptString(String sKey, String in) throws CryptException {
		String out = null;
		try {
			SecretKey key = getKey(sKey);
			IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
			Cipher cipher = Cipher.getInstance(this.CIPHER_TRANS);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);

			// Expects hex such as tdesEncryptString produces; GetHexArray turns it back into
			// cipher bytes.
			byte[] b = GetHexArray(in);
			byte[] c = cipher.doFinal(b);
			out = new String(c, CHAR_SET);
			Arrays.fill(c, (byte) 0x0);
			Arrays.fill(b, (byte) 0x0);
		}
		catch (Exception e) {
			// Any failure, including bad hex or a wrong key, reaches the caller as a
			// CryptException holding the cause's toString text rather than the cause itself.
			throw new CryptException(e.toString());
		}
		return out;
	}

	/***************************************************************************
	DES 알고리즘으로 문자열을 암호화한다.
	  @param sKey				암호화 Key
	  @param in				암호화할 문자열
	  @return				 암호화된 문자열을 hex값으로 치환한 문자열
	***************************************************************************/
	public String desEncryptString(String sKey, String in) throws CryptException {
		String out = null;
		try {
			// Single DES takes an 8-byte key from getDESKey and the same IV from getIV; the output
			// is lowercase hex, as in tdesEncryptString.
			SecretKey key = getDESKey(sKey);
			IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
			Cipher cipher = Cipher.getInstance(this.DES_CIPHER_TRANS);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] b = in.getBytes(CHAR_SET);
			byte[] c = cipher.doFinal(b);
			out = GetHexFromByte(c);
			Arrays.fill(c, (byte) 0x0);
			Arrays.fill(b, (byte) 0x0);
		}
		catch (Exception e) {
			throw new CryptException(e.toString());
		}
		return out;
	}

	/***************************************************************************
	 DES 알고리즘으로 문자열을 복호화한다.
	   @param sKey			복호화 Key
	   @param in				복호화할 문자열
	   @return				 복호화된 문자열
	 ***************************************************************************/
	public String desDecryptString(String sKey, String in) throws CryptException {
		String out = null;
		try {
			SecretKey key = getDESKey(sKey);
			IvParameterSpec iv = new IvParameterSpec(this.getIV(sKey));
			Cipher cipher = Cipher.getInstance(this.DES_CIPHER_TRANS);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);

			// Mirrors desEncryptString in reverse: hex to bytes, DES decryption, then EUC-KR
			// decoding.
			byte[] b = GetHexArray(in);
			byte[] c = cipher.doFinal(b);
			out = new String(c, CHAR_SET);
			Arrays.fill(c, (byte) 0x0);
			Arrays.fill(b, (byte) 0x0);
		}
		catch (Exception e) {
			throw new CryptException(e.toString());
		}
		return out;
	}

	/***************************************************************************
	 SHA-1 알고리즘으로 Stream을 해쉬한다.
	   @param in			 해쉬할 Stream
	   @param out			해쉬된 Stream
	 ***************************************************************************/
	public void sha1HashFile(InputStream in, OutputStream out) throws CryptException {
	  try
	  {
			// "SHA" is the standard JCA name for SHA-1. The whole stream is digested in chunks,
			// and the raw 20-byte digest (not hex) is written to out, which is flushed but left
			// open.
			MessageDigest md = MessageDigest.getInstance("SHA");

			byte[] b = new byte[BUFSIZE];
			int nNum = 0;
			while ( (nNum = in.read(b)) != -1) {
				md.update(b, 0, nNum);
			}
			out.write(md.digest());
			out.flush();
	  }catch (Exception e)
	  {
	  	throw new CryptException(e.toString());
	  }
	}

	/***************************************************************************
	 SHA-1 알고리즘으로 문자열을 해쉬한다.
	   @param in				해쉬할 문자열
	   @return				 해쉬된 문자열을 hex값으로 치환한 문자열
	 ***************************************************************************/
	public String sha1HashString(String in) throws
			NoSuchAlgorithmException,
	  UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA");
		// Returns 40 lowercase hex chars for the 20-byte SHA-1 digest of the EUC-KR bytes.
		byte[] b = md.digest(in.getBytes(CHAR_SET));
		String out = GetHexFromByte(b);
		Arrays.fill(b, (byte) 0x0);
		return out;
	}

	// Hex Type String -> Byte Array
	private byte[] GetHexArray(String sOrg) {
		byte[] bArray = null;
		// Uppercases the input and turns both spaces and "%2B" into '+'. A '+'-separated hex list
		// still splits correctly after its '+' signs became spaces or %2B.
		String temp = ReplaceAll(sOrg.toUpperCase().replace(' ', '+'), "%2B", "+");
		// Separator mode applies only when a '+' appears after the first char, and each token then
		// becomes one byte. For example, "0A+FF" gives 0x0A and 0xFF.
		if (temp.indexOf("+") > 0) {
			String[] sArray = Util.split(temp, "+");
			bArray = new byte[sArray.length];
			for (int i = 0; i < sArray.length; i++)
				bArray[i] = GetByteFromHex(sArray[i]);
			return bArray;
		}
		else {
			// Otherwise the original string is read two chars at a time; for example, "0aff" gives
			// 0x0A and 0xFF. An odd final char is left out by the integer division.
			int len = sOrg.length() / 2;
			bArray = new byte[len];
			for (int i = 0; i < len; i++)
				bArray[i] = GetByteFromHex(sOrg.substring(i * 2, i * 2 + 2));
			return bArray;
		}
	}

	// String에서 찾는 String과 일치하는 위치 알아낸다.
	private static int IndexOf(String str, String strSub, int nFrom) {
		// A null str, or a null strSub that makes indexOf throw, both give -1.
		if (str == null)
			return -1;
		try {
			return str.indexOf(strSub, nFrom);
		}
		catch (NullPointerException e) {
			return -1;
		}
	}

	private int IndexOf(String str, String strSub) {
		return IndexOf(str, strSub, 0);
	}

	// String을 빈자열에서 자름.
	public static String Substring(String str, int nBeginIndex, int nEndIndex) {
		if (str == null)
			return null;

		try {
			// Out-of-range or reversed indices give null instead of an exception.
			return str.substring(nBeginIndex, nEndIndex);
		}
		catch (StringIndexOutOfBoundsException e) {
			return null;
		}
		catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public static String Substring(String str, int nBeginIndex) {
		if (str == null)
			return null;

		return Substring(str, nBeginIndex, str.length());
	}

	/**
	 * Returns the text between the first strBegin and the last strEnd; for example, ("[ab]", "[",
	 * "]") gives "ab". Returns null if a marker is missing or the range is invalid.
	 */
	public static String Substring(String str, String strBegin, String strEnd) {
		if (str == null || strBegin == null)
			return null;

		int nIndex;
		if ( (nIndex = str.indexOf(strBegin)) == -1)
			return null;

		int nLastIndex;
		if ( (nLastIndex = str.lastIndexOf(strEnd)) == -1)
			return null;

		return Substring(str, nIndex + strBegin.length(), nLastIndex);
	}

	// 해당 위치에 있는 String을 다른 String으로 원본 String을 변경함.
	private String ReplaceData(String str, int nOffset, int nLength, String
														 strReplacement) {
		if (str == null)
			return null;

		// Rebuilds the string from the part before nOffset, the replacement, and the part after
		// the nLength replaced chars.
		return new StringBuffer().append(Substring(str, 0, nOffset)).append(
				strReplacement).append(Substring(str,
																				 nOffset + nLength,
																				 str.length())).toString();
	}

	// String에서 찾는 String과 일치하는 부분을 다른 Str로 치환함.
	private String ReplaceAll(String str, String strRegEx, String
														strReplacement) {
		if (str == null || strRegEx == null || strReplacement == null)
			return null;

		int nOffset;
		// Matching is literal through indexOf. The next search starts just past the inserted
		// replacement, so text inside the replacement is never matched again. For example, "A%2BB"
		// with "%2B" becomes "A+B".
		for (int i = 0; i < str.length(); i = nOffset + strReplacement.length()) {
			if ( (nOffset = IndexOf(str, strRegEx, i)) == -1)
				return str;
			if ( (str = ReplaceData(str,
															nOffset,
															strRegEx.length(),
															strReplacement)) == null)
				return null;
		}
		return str;
	}

	// Byte Array -> Hex Type String
	private String GetHexFromByte(byte[] bBytes) {
		// The capacity is only a starting size; each byte adds exactly two chars.
		StringBuffer sb = new StringBuffer(bBytes.length * 3);
		for (int i = 0; i < bBytes.length; i++) {
			String sTemp = null;
			// Negative bytes are shifted by 256 to their unsigned value, so -1 becomes 255,
			// written "ff". A single digit gets a leading zero, so 10 becomes "0a".
			if (bBytes[i] < 0)
				sTemp = Integer.toHexString(256 + bBytes[i]).toLowerCase();
			else
				sTemp = Integer.toHexString(bBytes[i]).toLowerCase();

			if (sTemp.length() < 2)
				sb.append("0").append(sTemp);
			else
				sb.append(sTemp);
		}
		return sb.toString();
	}

	// Hex String -> Byte (두 자리를 넘는 입력은 0)
	private byte GetByteFromHex(String sHex) {
		char[] cTemp = sHex.toUpperCase().toCharArray();
		byte bTemp = 0x00;
		for (int k = 0; k < cTemp.length; k++) {
			// The first digit is multiplied by 16 and the second added, with the sum wrapping in
			// the byte cast. For "FF", 240 is stored as -16, and adding 15 gives -1, which is
			// 0xFF. A lone digit is read as the high half, so "A" gives 0xA0.
			switch (k) {
				case 0:
					if (cTemp[k] >= 'A')
						bTemp += (cTemp[k] - 'A' + 10) * 16;
					else
						bTemp += (cTemp[k] - '0') * 16;
					break;

				case 1:
					if (cTemp[k] >= 'A')
						bTemp += (cTemp[k] - 'A' + 10);
					else
						bTemp += (cTemp[k] - '0');
					break;

				default:
					bTemp = 0x00;
					break;
			}
		}
		return bTemp;
	}

	// MD5알고리즘으로 해쉬하는 Method
	public String MD5(String in) throws NoSuchAlgorithmException {
		byte[] result = null;
		MessageDigest md = MessageDigest.getInstance("MD5");
		try {
			// Uses UTF-8 rather than CHAR_SET, so for Korean text the digest differs from one over
			// EUC-KR bytes. The 16-byte digest becomes 32 hex chars.
			md.update(in.getBytes("UTF8"));//한글처리
			result = md.digest();
		}
		catch (Exception e) {
		}
		return GetHexFromByte(result);
	}

	// 테스트하기 위한 Method
	public static void main(String[] args) {
		try {
			Crypto crypto = new Crypto();
			// "nightowl" is 8 chars, so it fills the DES key and IV exactly. The 30-byte message
			// pads to 32 bytes, prints as 64 hex chars, then decrypts back to the original text.
			String sKey = "nightowl";
			String sEnc = crypto.desEncryptString(sKey, "nightowl is very good man. ^^;");
			System.out.println("Value : " + sEnc);
			System.out.println("Value : " + crypto.desDecryptString(sKey, sEnc));
		}
		catch (Exception ex) {
			System.out.println(ex.toString());
		}
	}
}
