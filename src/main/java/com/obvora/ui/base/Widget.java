/*
 * Base class for screens that a WidgetCanvas paints and drives. Subclasses implement paintContent
 * and may override the empty key, size and show/hide hooks, which the canvas calls. The canvas
 * reads the left and right commands and the listener to run its soft keys, and paints the optional
 * title in a top strip.
 */
package com.obvora.ui.base;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   public final WidgetCanvas canvas;
   protected Command leftCommand;
   protected Command rightCommand;
   protected boolean visible;
   protected String title = null;
   protected CommandListener commandListener;

   public Widget(WidgetCanvas canvas) {
      this.canvas = canvas;
   }

   public void onShow() {
   }

   public void onHide() {
   }

   public void setVisible(boolean visible) {
      this.visible = visible;
   }

   public int getWidth() {
      return this.canvas.getWidth();
   }

   /**
    * Example: with content height 320, softKeyHeight 14 and a title in bottom layout, this returns
    * 306.
    */
   public int getAvailableHeight() {
      return this.title != null && this.canvas.layoutMode == WidgetCanvas.LAYOUT_BOTTOM ? this.canvas
             .getContentHeight() - WidgetCanvas.softKeyHeight
             : this.canvas.getContentHeight();
   }

   public void requestRepaint() {
      this.canvas.repaint();
   }

   public abstract void paintContent(Graphics graphics);

   /**
    * MIDP types SCREEN, BACK and CANCEL (1 to 3) fill the right slot and OK (4) fills the left.
    * Other types are ignored, and a newer command replaces the older one in its slot. The canvas
    * only shows the change after its updateSoftKeys runs.
    */
   public void addCommand(Command c) {
      switch (c.getCommandType()) {
      case 1:
      case 2:
      case 3:
         this.rightCommand = c;
         break;
      case 4:
         this.leftCommand = c;
      }

   }

   public void removeCommand(Command c) {
      if (c == this.leftCommand) {
         this.leftCommand = null;
      }

      if (c == this.rightCommand) {
         this.rightCommand = null;
      }

   }

   public void setCommandListener(CommandListener cl) {
      this.commandListener = cl;
   }

   public void onKeyPressed(int keyCode) {
   }

   public void onKeyReleased(int keyCode) {
   }

   public void onSizeChanged(int width, int height) {
   }

   public void setTitle(String t) {
      this.title = t;
   }

   public String getTitle() {
      return this.title;
   }
}
