package mygame;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads back what BitOutputStream writes: values of any bit count, most significant bit first.
 */
public class BitInputStream {

  private InputStream in;
  private int current = 0;
  // Bits of current not yet read
  private int remaining = 0;

  public BitInputStream( InputStream in ) {
    this.in = in;
  }

  /**
   * Returns the next count bits in the low bits of an int, the rest zero.
   */
  public int readBits( int count ) throws IOException {
    int result = 0;
    for( int i = 0; i < count; i++ ) {
      // A byte is fetched only when one is needed, so readBits(0) reads nothing and returns 0.
      if( remaining == 0 ) {
        current = in.read();
        if( current < 0 ) {
          throw new EOFException();
        }
        remaining = 8;
      }
      remaining--;
      // Takes bits from the top of the byte down, matching the order BitOutputStream packs them.
      result = (result << 1) | ((current >> remaining) & 1);
    }
    return result;
  }
}
