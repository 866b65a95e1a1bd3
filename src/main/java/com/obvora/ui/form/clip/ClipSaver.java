package com.obvora.ui.form.clip;

import com.obvora.ui.form.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * Remembers one clip rectangle and the Graphics it came from so a later restoreClip can undo
 * clipRect narrowing on that same Graphics.
 */
public class ClipSaver {
   private Rect savedClip = new Rect(0, 0, 0, 0);
   private Graphics graphics;

   public ClipSaver(Graphics graphics0) {
      this.saveClip(graphics0);
   }

   public void saveClip(Graphics graphics0) {
      this.graphics = graphics0;
      this.savedClip.x = graphics0.getClipX();
      this.savedClip.y = graphics0.getClipY();
      this.savedClip.width = graphics0.getClipWidth();
      this.savedClip.height = graphics0.getClipHeight();
   }

   public void restoreClip() {
      this.graphics.setClip(this.savedClip.x, this.savedClip.y,
                            this.savedClip.width, this.savedClip.height);
   }

}
