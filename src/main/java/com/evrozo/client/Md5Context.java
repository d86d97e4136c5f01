/*
 * Holds a running digest state, made of four state words, a processed-byte count and a 64-byte
 * block buffer. The copy constructor duplicates another context so work can go on from a snapshot.
 */
package com.evrozo.client;

final class Md5Context
{
	int[] state;

	long count = 0L;

	byte[] buffer = new byte[64];

	public Md5Context()
	{
		this.state = new int[4];

		// Fixed starting words of the state; the copy constructor then overwrites them with the
		// other context's words.
		this.state[0] = 1732584193;
		this.state[1] = -271733879;
		this.state[2] = -1732584194;
		this.state[3] = 271733878;
	}

	public Md5Context(Md5Context other)
	{
		this();
		for (int i = 0; i < this.buffer.length; i++) {
			this.buffer[i] = other.buffer[i];
		}
		for (int i = 0; i < this.state.length; i++) {
			this.state[i] = other.state[i];
		}
		this.count = other.count;
	}
}
