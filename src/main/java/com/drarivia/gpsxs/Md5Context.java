package com.drarivia.gpsxs;

/**
 *
 * <p>A class to model the state of the MD5 computation.
 *
 */
final class Md5Context {

	/** Buffer for the data which forms the next block. */
	byte buffer[];

	/** Number of bytes processed so far. */
	long count;

	/** State of the practical computation. */
	int state[];

	/** Constructor. */
	public Md5Context() {
		// A 64-byte block buffer and the standard MD5 initial chaining values.
		this.buffer = new byte[64];
		this.count = 0;
		this.state = new int[4];
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}


	/**
	 *
	 * <p>Create a private clone of the specified context.</p>
	 *
	 */
	public Md5Context(
			Md5Context that) {

		// Copies into fresh arrays, so the clone and the source share no buffers.
		this();
		int i;
		for (i = 0; i < this.buffer.length; i++) {
			this.buffer[i] = that.buffer[i];
		}
		for (i = 0; i < this.state.length; i++) {
			this.state[i] = that.state[i];
		}
		this.count = that.count;
	}
}
