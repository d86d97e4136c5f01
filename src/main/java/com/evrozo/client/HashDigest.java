package com.evrozo.client;

/**
 * MD5 (RFC 1321) of one byte array, kept in an Md5Context. The context's count is the number of
 * bytes taken in so far and its buffer holds the bytes of the block not yet transformed.
 */
final class HashDigest
{
	/** The sine table of RFC 1321, section 3.4. */
	private static final int[] SINES = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
		0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
		0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
		0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
		0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
		0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
		0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
		0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
		0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};

	/** Rotation amounts, four per round. */
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

	/**
	 * Holds the state after the whole input. digest works on a copy and never changes it.
	 */
	private final Md5Context context = new Md5Context();

	public HashDigest(byte[] data)
	{
		update(this.context, data, 0, data.length);
	}

	/**
	 * Returns the 16-byte digest. The padding is added to a copy of the context, so the digest
	 * may be asked for more than once.
	 */
	public byte[] digest()
	{
		Md5Context last = new Md5Context(this.context);
		// count is in bytes. The length written into the padding is in bits, so 10 bytes give 80.
		long bits = last.count << 3;

		// 0x80, then zeros up to 56 bytes into a block, then the bit length (low byte first)
		int index = (int)(last.count & 63);
		// With 10 bytes taken, index is 10 and padLength is 46: 46 + 8 bytes end the block at 64.
		// With 60 bytes, padLength is 60 and the padding spills into a second block (60 + 68 =
		// 128).
		int padLength = index < 56 ? 56 - index : 120 - index;
		byte[] padding = new byte[padLength + 8];
		padding[0] = (byte)0x80;
		for (int i = 0; i < 8; i++) {
			padding[padLength + i] = (byte)(bits >>> (8 * i));
		}
		update(last, padding, 0, padding.length);

		byte[] result = new byte[16];
		for (int i = 0; i < 16; i++) {
			// Each state word is written low byte first, state[0] first. A word 0x04030201 gives
			// the bytes 01 02 03 04.
			result[i] = (byte)(last.state[i >> 2] >>> (8 * (i & 3)));
		}
		return result;
	}

	private static void update(Md5Context context, byte[] input, int offset, int length)
	{
		// index is the number of bytes already waiting in the buffer. It must be read before count
		// grows.
		int index = (int)(context.count & 63);
		context.count += length;
		int i = 0;
		int partLength = 64 - index;
		// The buffer's remainder is filled and transformed, then whole blocks are taken straight
		// from input. Example: index 10 and length 100 transform one block (54 new bytes) and
		// leave 46 bytes in the buffer at 0.
		if (length >= partLength) {
			System.arraycopy(input, offset, context.buffer, index, partLength);
			transform(context.state, context.buffer, 0);
			for (i = partLength; i + 63 < length; i += 64) {
				transform(context.state, input, offset + i);
			}
			index = 0;
		}
		System.arraycopy(input, offset + i, context.buffer, index, length - i);
	}

	/** One 64-byte block: the four rounds of RFC 1321, section 3.4. */
	private static void transform(int[] state, byte[] block, int offset)
	{
		int[] x = new int[16];
		for (int i = 0; i < 16; i++) {
			int j = offset + 4 * i;
			// The block's words are read little-endian.
			x[i] = (block[j] & 0xff) | ((block[j + 1] & 0xff) << 8)
				| ((block[j + 2] & 0xff) << 16) | ((block[j + 3] & 0xff) << 24);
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
				// The message word order of each round: rounds 2, 3 and 4 step through x by 5, 3
				// and 7.
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			int sum = a + f + SINES[i] + x[g];
			// The round (i >> 4) picks four amounts and i & 3 picks one of them: i = 17 gives
			// SHIFTS[5] = 9.
			int shift = SHIFTS[((i >> 4) << 2) + (i & 3)];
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
