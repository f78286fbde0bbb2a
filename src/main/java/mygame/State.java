package mygame;

import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

import java.io.IOException;

/**
 * One mob state packed into 8 + 16 + 16 + 3*16 + 4*12 = 136 bits.
 */
public class State {

  /**
   * Positions are stored in thousandths, so a signed 16-bit value covers about -32.768 to 32.767.
   */
  private static final float POS_TO_INT = 1000.0f;      
  private static final float INT_TO_POS = 0.001f;      
  /**
   * 2047 maps a component of 1.0 to the largest positive 12-bit signed value.
   */
  private static final float Q_SCALE = (1<<11)-1;  

  // Milliseconds offset from the base time
  public byte timeOffset;
  
  // The unique identifier of the state
  public int index;
  
  // The index of the parent entity
  public int parent;
  
  // A relative x, y, z position
  public float[] pos = new float[3];
  
  // A quaternion
  public float[] orient = new float[4];
        
  public State() {           
  }
 
  public State( byte time, int index, int parent, Vector3f pos, Quaternion orient ) {
    this.timeOffset = time;
    this.index = index;
    this.parent = parent; 
    this.pos[0] = pos.x;
    this.pos[1] = pos.y;
    this.pos[2] = pos.z;
    this.orient[0] = orient.getX();
    this.orient[1] = orient.getY();
    this.orient[2] = orient.getZ();
    this.orient[3] = orient.getW();            
  }
  
  public Quaternion getOrient() {
    return new Quaternion(orient[0], orient[1], orient[2], orient[3]);
  }
  
  private int posToInt( float f ) {
    return Math.round(f * POS_TO_INT);
  }
  
  private float intToPos( int i ) {
    return i * INT_TO_POS;
  }
  
  private int qToInt( float f ) {
    int i = Math.round(f * Q_SCALE);    
    // Keeps the low 12 bits of the two's-complement value; -1.0 gives -2047, stored as 0x801.
    return i & 0xfff;
  }

  private float intToQ( int i ) {
    int j = i & 0xfff;
    int s;
    // Sign-extends the 12-bit value: when bit 11 is set, the upper bits are filled with ones.
    if( (0x800 & j) == 0 ) {
      s = j & 0x7ff;
    } else {
      s = j | 0xfffff800;
    }
    return s / Q_SCALE;
  }
    
  public void write( BitOutputStream out ) throws IOException {
    out.writeBits(timeOffset, 8);
    out.writeBits(index, 16);
    out.writeBits(parent, 16);
    
    // Pos is easy... but we need to scale things to ints    
    out.writeBits(posToInt(pos[0]), 16);
    out.writeBits(posToInt(pos[1]), 16);
    out.writeBits(posToInt(pos[2]), 16);

    // Q is going to require a bit more effort since we don't need full precision
    // We can store each quaternion component in 12 bits
    out.writeBits(qToInt(orient[0]), 12);    
    out.writeBits(qToInt(orient[1]), 12);    
    out.writeBits(qToInt(orient[2]), 12);    
    out.writeBits(qToInt(orient[3]), 12);    
  }
        
  public void read( BitInputStream in ) throws IOException {
    // Very similar to above
    timeOffset = (byte)in.readBits(8);
    // The cast sign-extends, so index and parent read back in the range -32768 to 32767.
    index = (short)in.readBits(16);
    parent = (short)in.readBits(16);
    
    // The short cast restores negative positions before scaling back.
    pos[0] = intToPos((short)in.readBits(16));
    pos[1] = intToPos((short)in.readBits(16));
    pos[2] = intToPos((short)in.readBits(16));

    orient[0] = intToQ(in.readBits(12));       
    orient[1] = intToQ(in.readBits(12));      
    orient[2] = intToQ(in.readBits(12));      
    orient[3] = intToQ(in.readBits(12));      
  }
}
