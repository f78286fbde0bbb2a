/*
 * Models a point that drifts at a constant random velocity inside a cube of half-width boxWidth,
 * reflecting off its walls. It also spins about three axes at random rates. Each update advances
 * both by tpf seconds and rebuilds orient from the angles.
 */
package mygame;

import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;

// Just some bouncing mob
public class Mob {
  public static int boxWidth = 10;
  public static int speed = 4; 
  
  Vector3f pos = new Vector3f();
  Vector3f dir = new Vector3f(0, 0, 0);
  float[] angles = new float[3];
  float[] rotations = new float[3];
  Quaternion orient = new Quaternion();
  
  public Mob() {    
    // Each velocity component is uniform in [-speed, speed), e.g. [-4, 4) by default.
    dir.x = (float)Math.random() * speed * 2 - speed;    
    dir.y = (float)Math.random() * speed * 2 - speed;    
    dir.z = (float)Math.random() * speed * 2 - speed;
    // Spin rates are in [0, 1) radians per second.
    rotations[0] = (float)Math.random();
    rotations[1] = (float)Math.random();
    rotations[2] = (float)Math.random();    
  }

  public void update( float tpf ) {
    for( int i = 0; i < 3; i++ ) {
      angles[i] += rotations[i] * tpf;
      if( angles[i] < 0 ) {
        angles[i] += FastMath.TWO_PI;
      }
      if( angles[i] > FastMath.TWO_PI ) {
        angles[i] -= FastMath.TWO_PI;
      }      
    }
    orient.fromAngles(angles);
    
    // Now update our position and check for bounces            
    pos.addLocal(dir.x * tpf, dir.y * tpf, dir.z * tpf);
    // An axis reverses only while moving outward past a wall, so a mob that overshoots is not
    // flipped back and forth on later frames.
    if( pos.x <= -boxWidth && dir.x < 0 || pos.x >= boxWidth && dir.x > 0 ) {
      dir.x *= -1;
    }
    if( pos.y <= -boxWidth && dir.y < 0 || pos.y >= boxWidth && dir.y > 0 ) {
      dir.y *= -1;
    }
    if( pos.z <= -boxWidth && dir.z < 0 || pos.z >= boxWidth && dir.z > 0 ) {
      dir.z *= -1;
    }
  }
}
