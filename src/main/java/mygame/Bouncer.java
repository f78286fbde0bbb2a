/*
 * Owns a fixed set of mobs and a TimeBuffer for each one, paired by array index. When run
 * repeatedly, it advances every mob by the real time elapsed since the previous run. It then
 * records each mob's position and 12-bit-quantized orientation into that mob's buffer.
 */
package mygame;

import com.jme3.math.Quaternion;

public class Bouncer implements Runnable {

  private Mob[] mobs;  
  private TimeBuffer[] buffers;
  private long lastTime = 0;
        
  public Bouncer( int count ) {
    this.mobs = new Mob[count];
    this.buffers = new TimeBuffer[count];
    for( int i = 0; i < mobs.length; i++ ) {
      mobs[i] = new Mob();
      buffers[i] = new TimeBuffer(15);
    }
  }

  public Mob[] getMobs() {
    return mobs;
  }
  
  public TimeBuffer[] getTimeBuffers() {
    return buffers;
  }
        
  public void update( float tpf ) {              
    // Update our mobs
    for( Mob m : mobs ) {
      m.update(tpf);
    }
  }
  
  // Round-trips a value through the 12-bit signed quaternion encoding
  private float quantize( float x ) {
    float scale = (1<<11)-1;
    int i = Math.round(x * scale);    
    // Keeps the low 12 bits, then sign-extends from bit 11. Example: x=-0.5 gives
    // i=round(-1023.5)=-1023, j=0xC01, bit 11 is set so s=-1023, and the result is about -0.49976.
    int j = i & 0xfff;
    int s;
    if( (0x800 & j) == 0 ) {
      s = j & 0x7ff;
    } else {
      s = j | 0xfffff800;
    }
    return s / scale;
  }

  public void run() {
    long time = System.nanoTime();
    // The first call only records the start time, so no step is taken with a delta measured from
    // zero.
    if( lastTime == 0 ) {
      lastTime = time;
      return;
    }
    long delta = time - lastTime;
    lastTime = time;
    float tpf = (float)(delta / 1000000000.0);
    update(tpf);

    for( int i = 0; i < buffers.length; i++ ) {
      Quaternion q = mobs[i].orient;
      // Applies the same rounding and sign extension as State's 12-bit quaternion write and read.
      q = new Quaternion( quantize(q.getX()), quantize(q.getY()), quantize(q.getZ()), quantize(q.getW()) );
      // The position is cloned because Mob.update changes its pos vector in place.
      buffers[i].addFrame(time, mobs[i].pos.clone(), q );
    }    
  }                
}
