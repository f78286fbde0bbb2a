package mygame;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.util.ArrayDeque;

/**
 * Keeps the newest frames of one mob: time, position and orientation.
 */
public class TimeBuffer {

  private int size;
  private ArrayDeque<Frame> frames = new ArrayDeque<>();

  public TimeBuffer( int size ) {
    this.size = size;
  }

  /**
   * Drops the oldest frame once size frames are held.
   */
  public void addFrame( long time, Vector3f pos, Quaternion orient ) {
    // Checked before adding, so never more than size frames are held. With size 0, removeFirst
    // throws NoSuchElementException on the empty deque.
    if( frames.size() == size ) {
      frames.removeFirst();
    }
    // pos and orient are kept as given, not copied.
    frames.addLast(new Frame(time, pos, orient));
  }

  private class Frame {
    long time;
    Vector3f pos;
    Quaternion orient;

    public Frame( long time, Vector3f pos, Quaternion orient ) {
      this.time = time;
      this.pos = pos;
      this.orient = orient;
    }
  }
}
