/*
 * Tests check that BarChart turns added values into vertical lines of its "bars" geometry once its
 * logical state is updated, reusing columns after the width is filled, and that LineMesh replaces
 * or appends lines by index, laying out two vertices of three floats per line.
 */
package mygame;

import com.jme3.asset.DesktopAssetManager;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.VertexBuffer;

import java.nio.FloatBuffer;

import org.junit.Test;

import static org.junit.Assert.*;

public class BarChartTest {

  @Test
  public void valuesAreDrawnOnUpdateAndWrapAfterWidth() {
    // The chart is three columns wide, so the fourth value added below has to land in a column
    // already used.
    BarChart chart = new BarChart(new DesktopAssetManager(true), 3, 10, 2);
    Geometry bars = (Geometry)chart.getChild("bars");
    chart.addValue(4);
    chart.addValue(5);
    chart.addValue(6);
    chart.updateLogicalState(0.1f);
    FloatBuffer pb = bars.getMesh().getFloatBuffer(VertexBuffer.Type.Position);
    // Three lines of two vertices with x, y and z each make 18 floats, so line i starts at float i
    // * 6 and its top y sits at i * 6 + 4.
    assertEquals(3 * 6, pb.limit());
    for( int i = 0; i < 3; i++ ) {
      // Each line runs from (column, 0) up to (column, value)
      assertEquals(i, pb.get(i * 6), 0);
      assertEquals(0, pb.get(i * 6 + 1), 0);
      assertEquals(i, pb.get(i * 6 + 3), 0);
      assertEquals(4 + i, pb.get(i * 6 + 4), 0);
    }

    chart.addValue(7);
    chart.updateLogicalState(0.1f);
    pb = bars.getMesh().getFloatBuffer(VertexBuffer.Type.Position);
    assertEquals(3 * 6, pb.limit());
    // The value 7 has replaced the first column's top, while the second column still holds 5.
    assertEquals(7, pb.get(4), 0);
    assertEquals(5, pb.get(10), 0);
  }

  @Test
  public void setLineAppendsAtTheSizeAndThrowsPastIt() {
    LineMesh mesh = new LineMesh();
    mesh.setLine(0, Vector3f.ZERO, Vector3f.UNIT_X);
    mesh.setLine(1, Vector3f.ZERO, Vector3f.UNIT_Y);
    mesh.setLine(0, Vector3f.ZERO, Vector3f.UNIT_Z);
    mesh.updateGeometry();
    FloatBuffer pb = mesh.getFloatBuffer(VertexBuffer.Type.Position);
    assertEquals(12, pb.limit());
    assertEquals(1, pb.get(5), 0);
    assertEquals(1, pb.get(10), 0);
    try {
      // Index 3 lies past the two lines held, so it must throw.
      mesh.setLine(3, Vector3f.ZERO, Vector3f.UNIT_X);
      fail();
    } catch( IndexOutOfBoundsException e ) {
    }
  }
}
