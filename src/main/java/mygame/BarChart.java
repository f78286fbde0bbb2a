/*
 * Draws a live bar chart as a scene node, stacking four quads or meshes: a grey border, a
 * background, an optional darker band at the bottom, and a line mesh for the bars. Each layer has
 * its own unshaded material. addValue only queues a value, so it can be called from any thread.
 * Each logical update then moves the queued values into LineMesh slots, wrapping at width, and
 * rebuilds the mesh only when something arrived.
 */
package mygame;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BarChart extends Node {

  private AssetManager assets;
  private ColorRGBA border = new ColorRGBA(0.5f, 0.5f, 0.5f, 0.5f);
  private ColorRGBA background = new ColorRGBA(0, 0.2f, 0.2f, 0.5f);
  private ColorRGBA low = new ColorRGBA(0.2f, 0, 0, 0.5f);
  private ColorRGBA bars = ColorRGBA.Blue;
  private float width;
  private float height;
  private float mid;
  private LineMesh barMesh;
  private Geometry borderGeom;
  private Geometry bgGeom;
  private Geometry lowGeom;
  private Geometry barGeom;
  /**
   * Next bar slot to write, from 0 up to width and then back to 0, giving one vertical line per
   * horizontal unit.
   */
  private int countIndex = 0;
  /**
   * Lock-free queue that lets producer threads hand values to the update thread;
   * updateLogicalState empties it.
   */
  private ConcurrentLinkedQueue<Double> counts = new ConcurrentLinkedQueue<>();
  
  public BarChart( AssetManager assets, float width, float height, float mid ) {
    this.width = width;
    this.height = height;
    this.assets = assets;
 
    // The border is 4 units larger than the chart in each dimension, and the inner layers sit at
    // offset 2, so it shows as a 2-unit frame on every side.
    Quad quad = new Quad(width + 4, height + 4);
    Geometry geom = new Geometry("border", quad);
    this.borderGeom = geom;    
    Material mat = new Material( assets, "Common/MatDefs/Misc/Unshaded.j3md" );
    mat.setColor("Color", border);
    geom.setMaterial(mat );    
    attachChild(geom);    
 
    quad = new Quad(width, height);
    geom = new Geometry("background", quad);
    this.bgGeom = geom;
    mat = new Material( assets, "Common/MatDefs/Misc/Unshaded.j3md" );
    mat.setColor("Color", background);
    geom.setMaterial(mat);
    geom.setLocalTranslation(2, 2, 0);
    attachChild(geom);

    // The low band is built only for a positive mid; otherwise lowGeom stays null.
    if( mid > 0 ) {    
      quad = new Quad(width, mid);
      geom = new Geometry("low", quad);
      this.lowGeom = geom;
      mat = new Material( assets, "Common/MatDefs/Misc/Unshaded.j3md" );
      mat.setColor("Color", low);
      geom.setMaterial(mat);
      geom.setLocalTranslation(2, 2, 0);
      attachChild(geom);    
    }

    barMesh = new LineMesh();
    geom = new Geometry("bars", barMesh);
    this.barGeom = geom;
    mat = new Material( assets, "Common/MatDefs/Misc/Unshaded.j3md" );
    mat.setColor("Color", bars);
    geom.setMaterial(mat);
    // The bars sit one unit further right than the background, so the bar in slot 0 is drawn at
    // x=3.
    geom.setLocalTranslation(3, 2, 0);
    attachChild(geom);    
  }
  
  public void addValue( double d ) {
    counts.add(d);
  }
  
  @Override
  public void updateLogicalState(float tpf) {
    // Get all of the values submitted since the last render
    int added = 0;
    Double d = null;
    // Each value becomes a vertical line from y=0 up to the value at x=countIndex. While the chart
    // is filling, the slot equals the mesh's line count, so setLine appends; after a wrap it
    // overwrites.
    while( (d = counts.poll()) != null ) {
      added++;
      
      barMesh.setLine(countIndex, new Vector3f(countIndex, 0, 0), new Vector3f(countIndex, (float)d.doubleValue(), 0));
      countIndex++;
      // Example with width 100: the 100th value goes to slot 99, then countIndex becomes 100 and
      // resets, so the 101st value replaces the bar in slot 0.
      if( countIndex >= width ) {
        countIndex = 0;
      }
    }
    // Frames with no new values skip the buffer rebuild.
    if( added > 0 ) {
      barMesh.updateGeometry();      
    }    
    super.updateLogicalState(tpf);
  }
}
