/*
 * Converts between byte arrays and text in the standard Base64 alphabet with '=' padding. encode
 * packs each three bytes into 24 bits and emits four 6-bit symbols, then pads a trailing one or
 * two bytes. decode reads groups of four symbols through decodeChar and writes up to three bytes
 * per group into a growing buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class Base64 {

	/** returns an encoded string from an array of bytes */
	public static String encode(byte[] bytes) {
		int nbin = bytes.length;
		// Rounds up, so 4 bytes give 2 groups and 8 output characters.
		int noct = (nbin + 2) / 3; /* (!) integer division */
		char buf[] = new char[4 * noct];
		int i, o;

		for (i = 0, o = 0; i + 3 <= nbin; i += 3, o += 4) {
			int bits;

			bits = ((bytes[i + 0] & 0xFF) << 16)
					| ((bytes[i + 1] & 0xFF) << 8) | (bytes[i + 2] & 0xFF);

			buf[o + 0] = ALPHABET[(bits >> 18) & 0x3F];
			buf[o + 1] = ALPHABET[(bits >> 12) & 0x3F];
			buf[o + 2] = ALPHABET[(bits >> 6) & 0x3F];
			buf[o + 3] = ALPHABET[(bits) & 0x3F];

		}
		// After the loop 0, 1 or 2 bytes remain; with none left, neither branch runs and no
		// padding is added.
		if (i == nbin - 2) {
			/* 2 octets remaining */
			int bits = ((bytes[i + 0] & 0xFF) << 16)
					| ((bytes[i + 1] & 0xFF) << 8);

			buf[o + 0] = ALPHABET[(bits >> 18) & 0x3F];
			buf[o + 1] = ALPHABET[(bits >> 12) & 0x3F];
			buf[o + 2] = ALPHABET[(bits >> 6) & 0x3F];
			buf[o + 3] = '=';

		} else if (i == nbin - 1) {
			/* 1 octet remaining */
			int bits = (bytes[i + 0] & 0xFF) << 16;

			buf[o + 0] = ALPHABET[(bits >> 18) & 0x3F];
			buf[o + 1] = ALPHABET[(bits >> 12) & 0x3F];

			buf[o + 2] = '=';
			buf[o + 3] = '=';
		}
		return new String(buf);

	}

	static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	/**
	 * decode a 6 bit symbol from base64 encoding.
	 */
	static int decodeChar(char x) {

		if (x >= 'A' && x <= 'Z') {
			return x - 'A';
		} else if (x >= 'a' && x <= 'z') {
			return x - 'a' + 26;
		} else if (x >= '0' && x <= '9') {
			return x - '0' + 26 + 26;
		}
		switch (x) {
		case '+': return 62;
		case '/': return 63;
		// Padding decodes as zero bits, so it adds nothing to the group value.
		case '=': return 0;
		default:
		}
		throw new RuntimeException("unexpected code: " + x);
	}

	/**
	 * Decodes the given Base64 encoded String to an array of bytes.
	 * 
	 */
	public static byte[] decode(String s) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		{

			int i = 0;
			int len = s.length();

			while (true) {
				// Whitespace and control characters are skipped only between groups of four, not
				// inside one.
				while (i < len && s.charAt(i) <= ' ') {
					i++;
				}
				if (i == len) {
					break;
				}
				int tri = (decodeChar(s.charAt(i)) << 18)
						+ (decodeChar(s.charAt(i + 1)) << 12)
						+ (decodeChar(s.charAt(i + 2)) << 6)
						+ (decodeChar(s.charAt(i + 3)));

				baos.write((tri >> 16) & 255);
				// A '=' in the third place means the group held one byte, and a '=' in the fourth
				// place means it held two.
				if (s.charAt(i + 2) == '=') {
					break;
				}
				baos.write((tri >> 8) & 255);
				if (s.charAt(i + 3) == '=') {
					break;
				}
				baos.write((tri) & 255);

				i += 4;
			}

		}
		return baos.toByteArray();
	}
}
