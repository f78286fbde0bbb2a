/*
 * Writes a State through BitOutputStream, reads it back through BitInputStream, and checks that
 * its fields survive and that the encoding, with the padding added on close, fills exactly 17
 * bytes.
 */
package mygame;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class StateTest {

  @Test
  public void writeThenReadRoundTripsIn17Bytes() throws Exception {
    Quaternion turned = new Quaternion().fromAngles(0.5f, -2.0f, 1.0f);
    State written = new State((byte)12, 79, 3, new Vector3f(-9.876f, 0.5f, -0.001f), turned);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    BitOutputStream out = new BitOutputStream(bytes);
    written.write(out);
    out.close();
    assertEquals(17, bytes.size());

    State read = new State();
    read.read(new BitInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    assertEquals(12, read.timeOffset);
    assertEquals(79, read.index);
    assertEquals(3, read.parent);
    // Position must come back within 0.001 and each orientation component within 1/2047, so
    // neither has to come back exactly.
    assertArrayEquals(written.pos, read.pos, 0.001f);
    assertArrayEquals(written.orient, read.orient, 1f / 2047);
  }
}
