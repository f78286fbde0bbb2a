package mygame;

import com.jme3.app.SimpleApplication;
import com.jme3.system.AppSettings;

/**
 * Shows one BarChart, with its low band, filling, scrolling and wrapping as values are added.
 */
public class BarChartExample extends SimpleApplication {

  private BarChart chart;
  private float time = 0;

  public static void main( String[] args ) {
    AppSettings settings = new AppSettings(true);
    // Runs where there is no sound device too
    settings.setAudioRenderer(null);
    BarChartExample app = new BarChartExample();
    app.setSettings(settings);
    app.setShowSettings(false);
    app.start();
  }

  @Override
  public void simpleInitApp() {
    // As BarChartTest shows for the second argument, 300 columns are filled before values wrap
    // back to the first.
    chart = new BarChart(assetManager, 300, 100, 30);
    chart.setLocalTranslation(40, 300, 0);
    guiNode.attachChild(chart);
  }

  @Override
  public void simpleUpdate( float tpf ) {
    time += tpf;
    // 50 ± 40 plus up to 10 of noise keeps values between 10 and 100. The sine repeats about every
    // 2.1 seconds.
    chart.addValue(50 + 40 * Math.sin(time * 3) + Math.random() * 10);
  }
}
