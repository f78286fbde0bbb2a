/*
 * Builds a lines-mode jME mesh from a list of endpoint pairs kept in memory. Adding or replacing a
 * line only changes that list. Nothing reaches the vertex buffers until updateGeometry writes
 * every line's endpoints and a sequential index list. The constructor installs a one-line
 * placeholder so the mesh has valid buffers before the first update.
 */
package mygame;

import com.jme3.math.Vector3f;
import com.jme3.scene.Mesh;
import com.jme3.scene.VertexBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 *  A lines-mode mesh builder.
 */
public class LineMesh extends Mesh {

  /**
   * List order sets vertex order: line k uses vertices 2k and 2k+1.
   */
  private List<Line> lines = new ArrayList<>();

  public LineMesh() {
    setMode(Mesh.Mode.Lines);
    setupBuffers();
  }

  public void addLine(Vector3f v1, Vector3f v2) {
    lines.add(new Line(v1, v2));
  }
 
  /**
   * Replaces the line at index, or appends when index equals the current size. Larger indexes
   * throw, so lines must be filled in order from 0; negative indexes also throw, from List.set.
   */
  public void setLine(int index, Vector3f v1, Vector3f v2) {
    if( index == lines.size() ) {
      addLine(v1, v2);
      return;
    }
    if( index > lines.size() ) {
      throw new IndexOutOfBoundsException("index:" + index);
    }  
    lines.set(index, new Line(v1, v2));    
  }  
  
  protected void setupBuffers() {

    setBuffer(VertexBuffer.Type.Position, 3, new float[]{0, 0, 0, 0, 0, 0});    
    setBuffer(VertexBuffer.Type.Index, 2, new short[]{0, 1});
  }
  
  public void updateGeometry() {
    int vertCount = lines.size() * 2;

    // Go ahead and get the buffers
    VertexBuffer verts = getBuffer(VertexBuffer.Type.Position);
    FloatBuffer pb = (FloatBuffer)verts.getData();
    VertexBuffer indexes = getBuffer(VertexBuffer.Type.Index);
    ShortBuffer ib = (ShortBuffer)indexes.getData();

    // Buffers are reallocated only when the line count changes; otherwise the old ones are
    // rewritten. Sizes are 3 floats of 4 bytes per vertex for positions and 2 bytes per index.
    // Example: 10 lines = 20 vertices = 240 and 40 bytes.
    if( verts.getNumElements() != vertCount ) {
      // Size changed, so allocate new buffers
      pb = ByteBuffer.allocateDirect(vertCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
      ib = ByteBuffer.allocateDirect(vertCount * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    }
    pb.clear();
    ib.clear();

    // Rebuild the data             
    updatePositions( pb );
    // Indexes are simply 0 to vertCount-1, because each consecutive vertex pair already forms one
    // line.
    for( int i = 0; i < vertCount; i++ ) {
      ib.put( (short)i );
    }
    verts.updateData(pb);
    indexes.updateData(ib);
    // Recomputes the bounding volume so that culling matches the new lines.
    updateBound();
  }
  
  protected void updatePositions( FloatBuffer fb ) {
  
    for( Line l : lines ) {
      fb.put(l.v1.x);
      fb.put(l.v1.y);
      fb.put(l.v1.z);
      
      fb.put(l.v2.x);
      fb.put(l.v2.y);
      fb.put(l.v2.z);
    }
  }
  
  private class Line {
    Vector3f v1;
    Vector3f v2;
   
    public Line( Vector3f v1, Vector3f v2 ) {
      this.v1 = v1;
      this.v2 = v2;
    }
  }
}
