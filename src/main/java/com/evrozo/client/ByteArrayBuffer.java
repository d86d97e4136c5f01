/*
 * An in-memory OutputStream that grows as needed: bytes are appended at count inside buf, and buf
 * is replaced by a larger copy when it is full. Results come back as a trimmed copy, the raw array
 * or a string, and reset or release empty it. Writes, reset and the two array getters are
 * synchronized; size, toString and release are not.
 */
package com.evrozo.client;

import java.io.OutputStream;

public final class ByteArrayBuffer extends OutputStream
{
  private byte[] buf;
  private int count;

  public ByteArrayBuffer(int initialSize)
  {
    if (initialSize < 0)
      throw new IllegalArgumentException("Negative initial size: " + 
        initialSize);
    this.buf = new byte[initialSize];
  }

  public final synchronized void write(int value)
  {
    int newCount;
    if ((newCount = this.count + 1) > this.buf.length)
    {
      // Doubles the array, or grows to exactly the needed count when doubling falls short. With an
      // initial size of 0, 0 << 1 is 0, so the first write makes an array of length 1.
      byte[] newBuf = new byte[Math.max(this.buf.length << 1, newCount)];
      System.arraycopy(this.buf, 0, newBuf, 0, this.count);
      this.buf = newBuf;
    }
    this.buf[this.count] = ((byte)value);
    this.count = newCount;
  }

  public final synchronized void write(byte[] data, int offset, int length)
  {
    // The offset + length < 0 test catches an int overflow of the sum.
    if ((offset < 0) || (offset > data.length) || (length < 0) || 
      (offset + length > data.length) || (offset + length < 0))
    {
      throw new IndexOutOfBoundsException();
    }
    if (length == 0)
      return;
    int newCount;
    // Bulk writes grow by exact need plus spare instead of doubling, so many small bulk writes
    // copy the array often.
    if ((newCount = this.count + length) > this.buf.length)
    {
      // Grows to the needed size plus a spare 100 bytes
      byte[] newBuf = new byte[newCount + 100];
      System.arraycopy(this.buf, 0, newBuf, 0, this.count);
      this.buf = newBuf;
    }
    System.arraycopy(data, offset, this.buf, this.count, length);
    this.count = newCount;
  }

  /**
   * Keeps the array and its capacity; only count goes back to zero, so old bytes stay in buf until
   * they are overwritten.
   */
  public final synchronized void reset()
  {
    this.count = 0;
  }

  public final synchronized byte[] toByteArray()
  {
    byte[] copy = new byte[this.count];
    System.arraycopy(this.buf, 0, copy, 0, this.count);
    return copy;
  }

  /**
   * Returns the live array, which can be longer than size(); only its first size() bytes are data,
   * and a later growth leaves the caller holding the old array.
   */
  public final synchronized byte[] getBuffer() {
    return this.buf;
  }

  public final int size()
  {
    return this.count;
  }

  public final String toString()
  {
    // Decodes the bytes with the platform default encoding.
    return new String(this.buf, 0, this.count);
  }

  public final void close()
  {
  }

  /**
   * After this every method except size and close reads a null buf, so the buffer must not be used
   * again.
   */
  public final void release() {
    this.buf = null;
  }
}
