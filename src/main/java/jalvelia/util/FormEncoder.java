/*
 * Turns a string or raw bytes into a percent-escaped ASCII string: encodeString converts the text
 * to bytes in the named charset and passes them to encodeBytes. Letters, digits and the characters
 * - _ / * are kept as they are, and every other byte becomes a percent sign followed by two
 * uppercase hex digits.
 */
package jalvelia.util;

import java.io.UnsupportedEncodingException;

public final class FormEncoder
{

	private static final String revisionTag = "$Id: FormEncoder.java,v 1.1.1.1 2000/08/13 01:01:58 devuser Exp $";

	private static final boolean debugEnabled = false;

	private FormEncoder()
	{
	}
	
	public static String encodeString(final String str,
	  final String encodingName) throws UnsupportedEncodingException
	{
		// Throws UnsupportedEncodingException when the charset name is not known to the platform.
		final byte bytes[] = str.getBytes(encodingName);

		return encodeBytes(bytes);
	}

	public static String encodeBytes(final byte[] bytes) 
	{
		final StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < bytes.length; i++) {
			byte octet = bytes[i];
			if (!needsEscape(octet)) {
				if (octet == 0x20)
					octet = 0x2b;
				buffer.append((char)octet);
			} else {
				buffer.append('%');
				// Masking after the shift keeps negative bytes in range: byte 0xC3 is -61, -61>>4
				// is -4, and -4&0xf is 12, so the output is "C3".
				buffer.append("0123456789ABCDEF".charAt((octet>>4)&0xf));
				buffer.append("0123456789ABCDEF".charAt(octet&0x0f));
			}
		}
		return buffer.toString();	
	}

	private static boolean needsEscape(final byte b)
	{
		if (b >= (byte)'A' && b <= (byte)'Z')
			return false;
		if (b >= (byte)'a' && b <= (byte)'z')
			return false;
		if (b >= (byte)'0' && b <= (byte)'9')
			return false;
		if (b == (byte)'-')
			return false;
		if (b == (byte)'_')
			return false;
		if (b == (byte)'/')
			return false;
		if (b == (byte)'*')
			return false;
		return true;
	}

}
