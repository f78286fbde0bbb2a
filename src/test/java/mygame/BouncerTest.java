/*
 * Tests check that Bouncer moves its mobs once run has been called twice, and that a Mob turns
 * back only when it is outside the wall and heading further out.
 */
package mygame;

import org.junit.Test;

import static org.junit.Assert.*;

public class BouncerTest {

  @Test
  public void runMovesMobsAfterItsFirstCall() throws Exception {
    Bouncer bouncer = new Bouncer(3);
    bouncer.run();
    Thread.sleep(20);
    bouncer.run();
    for( Mob m : bouncer.getMobs() ) {
      assertNotEquals(0, m.pos.length(), 0);
    }
  }

  @Test
  public void mobTurnsBackOnlyWhenMovingOutPastTheWall() {
    Mob out = new Mob();
    out.pos.set(Mob.boxWidth + 0.1f, 0, 0);
    out.dir.set(1, 0, 0);
    out.update(0.01f);
    assertTrue(out.dir.x < 0);

    // This mob is outside the opposite wall but heading inward, so its direction must stay the
    // same.
    Mob in = new Mob();
    in.pos.set(-Mob.boxWidth - 0.1f, 0, 0);
    in.dir.set(1, 0, 0);
    in.update(0.01f);
    assertTrue(in.dir.x > 0);
  }
}
