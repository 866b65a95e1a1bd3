/*
 * Snapshots a Graphics clip rectangle and later puts it back, so painting code can narrow the clip
 * with clipRect and then undo it. The saved rectangle is kept, so restoreClip can be called more
 * than once.
 */
package com.obvora.ui.form.clip;

import com.obvora.ui.form.Rect;

import javax.microedition.lcdui.Graphics;

public class ClipSaver {
   private Rect savedClip = new Rect(0, 0, 0, 0);
   private Graphics graphics;

   public ClipSaver(Graphics graphics) {
      this.saveClip(graphics);
   }

   public void saveClip(Graphics graphics) {
      this.graphics = graphics;
      this.savedClip.x = graphics.getClipX();
      this.savedClip.y = graphics.getClipY();
      this.savedClip.width = graphics.getClipWidth();
      this.savedClip.height = graphics.getClipHeight();
   }

   public void restoreClip() {
      this.graphics.setClip(this.savedClip.x, this.savedClip.y,
                            this.savedClip.width, this.savedClip.height);
   }

}
