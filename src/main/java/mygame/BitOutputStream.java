package mygame;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values of any bit count to a stream, most significant bit first, packed into bytes in
 * order.
 */
public class BitOutputStream {

  private OutputStream out;
  // Bits written but not yet sent, in the low bits
  private int pending = 0;
  private int pendingCount = 0;

  public BitOutputStream( OutputStream out ) {
    this.out = out;
  }

  /**
   * Writes the low count bits of value, up to 32.
   */
  public void writeBits( int value, int count ) throws IOException {
    for( int i = count - 1; i >= 0; i-- ) {
      // Only the low count bits are looked at, so value need not be masked first.
      pending = (pending << 1) | ((value >>> i) & 1);
      pendingCount++;
      // A full byte goes out at once, so at most seven bits wait here between calls.
      if( pendingCount == 8 ) {
        out.write(pending);
        pending = 0;
        pendingCount = 0;
      }
    }
  }

  /**
   * Writes the last partial byte, padded with zero bits, and closes the stream under it.
   */
  public void close() throws IOException {
    if( pendingCount > 0 ) {
      // Zero bits fill out the byte, which sends it. For example, 3 pending bits get 5 zeros.
      writeBits(0, 8 - pendingCount);
    }
    out.close();
  }
}
