/*
 * Computes an MD5 digest of one byte array. The constructor feeds the bytes to update, which
 * gathers them in the context's 64-byte buffer and runs transform on each full block, folding it
 * into the four-word state. digest pads a context built from the current one with 0x80, zeros and
 * the bit length, then reads the state out lowest byte first. It puts the saved context back
 * before returning, and encode renders any bytes as hex.
 */
package com.drarivia.gpsxs;

/**
 * MD5 message digest (RFC 1321) over an Md5Context, for the login hash.
 */
public final class Hash {

	private Md5Context context = new Md5Context();

	/** Hashes the given bytes. */
	public Hash(byte[] data) {
		update(data, data.length);
	}

	private void update(byte[] data, int length) {
		// Bytes already waiting in the buffer are the count modulo 64; for example, 70 bytes seen
		// leaves 6.
		int index = (int) (context.count & 63);
		context.count += length;
		for (int i = 0; i < length; i++) {
			context.buffer[index++] = data[i];
			if (index == 64) {
				transform(context.state, context.buffer);
				index = 0;
			}
		}
	}

	/**
	 * Returns the 16-byte digest; the hashed state itself is kept.
	 */
	public byte[] digest() {
		Md5Context saved = context;
		context = new Md5Context(saved);
		long bits = context.count << 3;
		int index = (int) (context.count & 63);
		// Pads to 56 modulo 64, leaving room for the 8-byte length. "abc" has index 3 and gets 53
		// bytes, 64 in all. A 62-byte text gets 58 bytes, 128 in all, so two blocks.
		int padLength = (index < 56) ? (56 - index) : (120 - index);
		byte[] padding = new byte[padLength + 8];
		padding[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++) {
			padding[padLength + i] = (byte) (bits >>> (8 * i));
		}
		update(padding, padding.length);
		byte[] digest = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Byte i comes from word i/4, lowest byte first.
			digest[i] = (byte) (context.state[i >> 2] >>> (8 * (i & 3)));
		}
		context = saved;
		return digest;
	}

	/**
	 * Returns the bytes as lowercase hexadecimal text.
	 */
	public static String encode(byte[] bytes) {
		String digits = "0123456789abcdef";
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps the high nibble right for negative bytes: 0xd4 shifts to -3, which
			// masks to 13, giving 'd'.
			text.append(digits.charAt((bytes[i] >> 4) & 15));
			text.append(digits.charAt(bytes[i] & 15));
		}
		return text.toString();
	}

	private static final int[] SHIFTS = {
			7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
	};

	private static int[] sines = null;

	/** Runs the four rounds of MD5 over one 64-byte block. */
	private static void transform(int[] state, byte[] block) {
		if (sines == null) {
			int[] table = new int[64];
			for (int i = 0; i < 64; i++) {
				table[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
			}
			sines = table;
		}
		int[] x = new int[16];
		for (int i = 0; i < 16; i++) {
			x[i] = (block[i * 4] & 0xff) | ((block[i * 4 + 1] & 0xff) << 8)
					| ((block[i * 4 + 2] & 0xff) << 16)
					| ((block[i * 4 + 3] & 0xff) << 24);
		}
		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		for (int i = 0; i < 64; i++) {
			int f;
			int g;
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (b & d) | (c & ~d);
				// This picks the message word for each step of round two; step 17 uses (86 & 15) =
				// 6.
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			// There are four rotation amounts per round. Step 17 is round 1, position 1, so it
			// uses SHIFTS[5] = 9.
			int shift = SHIFTS[((i >> 4) << 2) + (i & 3)];
			int sum = a + f + sines[i] + x[g];
			a = d;
			d = c;
			c = b;
			b = b + ((sum << shift) | (sum >>> (32 - shift)));
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
	}
}
