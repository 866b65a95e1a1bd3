/*
 * Paints a full-screen solid background with the splash logo centered on it.
 */
package com.obvora.chess;

import com.obvora.ui.base.Widget;
import com.obvora.ui.base.WidgetCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Widget {

  private final Image logo;

  public SplashCanvas(WidgetCanvas canvas, Image splash) {
    super(canvas);
    logo = splash;
  }

  public void paintContent(Graphics g) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    int x = w/2;
    // In portrait the soft key bar height is left out, centering the logo in the area above it;
    // landscape uses the full height.
    int y = (h - (w>h ? 0 : WidgetCanvas.softKeyHeight))/2;

    g.setColor(0xFF008000);
    g.fillRect(0, 0, w, h);

    g.drawImage(logo, x, y, Graphics.HCENTER | Graphics.VCENTER);
  }

}
