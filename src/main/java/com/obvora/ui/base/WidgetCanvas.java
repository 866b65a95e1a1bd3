/*
 * Full-screen canvas that hosts one current widget and two overlay slots, paints them under a
 * title strip and a soft key bar, and routes keys. The focused widget is the lowest-index filled
 * overlay, or else the current widget; it gets key events, and its commands feed the soft keys
 * through updateSoftKeys. Widget swaps take the write lock, and onShow/onHide run after the lock
 * is released and only while the canvas is shown. The first soft key press only reveals the bar;
 * after 2 s a timer slides it off one pixel every 30 ms.
 */
package com.obvora.ui.base;

import com.obvora.ui.util.Lock;
import com.obvora.ui.form.BitmapFont;
import com.obvora.ui.form.UiContext;
import com.obvora.ui.form.clip.ClipSaver;
import com.obvora.ui.form.clip.ShadowFactory;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class WidgetCanvas extends Canvas {
   /**
    * Overlay slots 0 and 1. Slot 0 is painted last, so it is on top, and it also wins focus.
    */
   public static final int OVERLAY_COUNT = 2;
   public static final int PLATFORM_SONY = 0;
   public static final int PLATFORM_NOKIA = 1;
   public static final int PLATFORM_OTHER = 2;
   /**
    * Soft key codes for each platform. All three pairs share -6 and -7, and KEY_CLEAR is mapped
    * only on the Sony path.
    */
   public static final int KEY_LEFT_SOFT = -6;
   public static final int KEY_RIGHT_SOFT = -7;
   public static final int KEY_CLEAR = -11;
   public static final int KEY_LEFT_SOFT_NOKIA = -6;
   public static final int KEY_RIGHT_SOFT_NOKIA = -7;
   public static final int KEY_LEFT_SOFT_ALT = -6;
   public static final int KEY_RIGHT_SOFT_ALT = -7;
   public static final int LAYOUT_BOTTOM = 0;
   public static final int LAYOUT_SPLIT = 1;
   private static final int TIMEOUT_PERIOD_MS = 30;
   /**
    * Shared by every canvas and widget for strip heights. Each new canvas resets it to the font
    * height plus 2.
    */
   public static int softKeyHeight;
   private volatile Widget currentWidget;
   private volatile Widget[] overlayWidgets;
   private volatile Widget focusedWidget;
   private boolean menuOpen;
   private Command leftCommand;
   private Command rightCommand;
   /**
    * Only the task held here acts. Replacing or clearing it makes older tasks cancel themselves on
    * their next tick.
    */
   private volatile TimeoutTask pendingTimeout;
   private int slideOffset;
   public int platform;
   public int layoutMode;
   private int lastWidth;
   private int lastHeight;
   /**
    * Translucent bar background, built on demand by setMenuOpen and dropped on resize. It stays
    * null when the display has two or fewer alpha levels.
    */
   private int[] shadowPixels;
   private UiContext context;
   private Lock lock;

   public WidgetCanvas(UiContext context) {
      this.context = context;
      this.lock = new Lock(10);
      this.setFullScreenMode(true);
      this.overlayWidgets = new Widget[OVERLAY_COUNT];
      this.menuOpen = false;
      this.lastWidth = 0;
      this.lastHeight = 0;
      this.pendingTimeout = null;
      this.slideOffset = 0;
      String platformName;
      // The microedition.platform property picks the platform, which decides which key codes act
      // as soft keys.
      if ((platformName = System.getProperty("microedition.platform")) != null && platformName.indexOf("SonyEricsson") != -1) {
         this.platform = PLATFORM_SONY;
      } else if ((platformName = System.getProperty("microedition.platform")) != null && platformName.indexOf("Nokia") != -1) {
         this.platform = PLATFORM_NOKIA;
      } else {
         this.platform = PLATFORM_OTHER;
      }

      this.layoutMode = LAYOUT_BOTTOM;
      softKeyHeight = this.context.font.getHeight() + 2;
   }

   /**
    * Replaces the base widget and clears both overlay slots, so focus returns to the new widget.
    * The new widget gets its size and visibility while the lock is held.
    */
   public void setCurrentWidget(Widget widget) {
      this.lock.acquireWrite();
      Widget[] oldOverlays = null;
      Widget oldWidget = null;

      try {
         oldWidget = this.currentWidget;
         // Setting the same widget again returns early. The finally still releases the lock, but
         // no callbacks or soft key refresh happen.
         if (oldWidget == widget) {
            return;
         }

         oldOverlays = new Widget[OVERLAY_COUNT];

         int overlayIndex;
         for (overlayIndex = 0; overlayIndex < OVERLAY_COUNT; ++overlayIndex) {
            oldOverlays[overlayIndex] = this.overlayWidgets[overlayIndex];
            this.overlayWidgets[overlayIndex] = null;
         }

         this.currentWidget = widget;
         this.focusedWidget = widget;
         if (widget != null) {
            widget.onSizeChanged(this.getWidth(), this.getHeight());
            widget.setVisible(true);
         }
      } finally {
         this.lock.release();
      }

      // Old overlays are hidden first, then the old base widget, and then the new one is shown.
      // Nothing is called while the canvas is hidden; showNotify covers that later.
      if (this.isShown()) {
         for (int i = 0; i < OVERLAY_COUNT; ++i) {
            if (oldOverlays[i] != null) {
               oldOverlays[i].onHide();
            }
         }

         if (oldWidget != null) {
            oldWidget.onHide();
         }

         if (widget != null) {
            widget.onShow();
         }
      }

      this.updateSoftKeys();
   }

   public void setTopWidget(Widget widget) {
      this.setWidgetAt(widget, 1);
   }

   /**
    * Puts the widget in overlay slot 0 or 1, or clears the slot with null, then recomputes focus.
    * Example: with slots [null, A], setting B at 0 gives focus to B and hides both A and the base
    * widget.
    */
   public void setWidgetAt(Widget widget, int index) {
      Widget oldWidget = null;
      this.lock.acquireWrite();

      try {
         oldWidget = this.overlayWidgets[index];
         if (oldWidget == widget) {
            return;
         }

         this.overlayWidgets[index] = widget;
         Widget focusedWidget = null;

         int slot;
         for (slot = 0; slot < OVERLAY_COUNT; ++slot) {
            if (this.overlayWidgets[slot] != null) {
               focusedWidget = this.overlayWidgets[slot];
               break;
            }
         }

         this.focusedWidget = focusedWidget != null ? focusedWidget
                              : this.currentWidget;
         // With no current widget set there is none to show or hide.
         if (this.currentWidget != null) {
            this.currentWidget.setVisible(focusedWidget == null);
         }
         if (focusedWidget != null) {
            // overlays stacked above the focused one lose their visibility
            for (slot = OVERLAY_COUNT - 1; this.overlayWidgets[slot] != this.focusedWidget; --slot) {
               if (this.overlayWidgets[slot] != null) {
                  this.overlayWidgets[slot].setVisible(false);
               }
            }

            this.focusedWidget.setVisible(true);
         }
      } finally {
         this.lock.release();
      }

      // Only the replaced slot gets onHide/onShow. The other widgets only had their visibility
      // flag changed.
      if (this.isShown()) {
         if (oldWidget != null) {
            oldWidget.onHide();
         }

         if (widget != null) {
            widget.onShow();
         }
      }

      this.updateSoftKeys();
   }

   public Widget getTopWidget() {
      return this.overlayWidgets[1];
   }

   public Widget getWidgetAt(int i) {
      return this.overlayWidgets[i];
   }

   /**
    * Copies the focused widget's commands. A widget that changes its commands needs this called
    * again before the bar shows them.
    */
   public void updateSoftKeys() {
      this.lock.acquireWrite();

      try {
         Widget focusedWidget = this.focusedWidget;
         if (focusedWidget == null) {
            this.leftCommand = null;
            this.rightCommand = null;
         } else {
            this.leftCommand = focusedWidget.leftCommand;
            this.rightCommand = focusedWidget.rightCommand;
         }
      } finally {
         this.lock.release();
      }

      this.repaint();
   }

   /**
    * Example with height 320 and softKeyHeight 14: 320 with the bar closed, 306 open in bottom
    * layout, 292 open in split layout.
    */
   public int getContentHeight() {
      return (this.menuOpen ? this.getHeight() - softKeyHeight
             : this.getHeight())
             - (this.menuOpen && this.layoutMode == LAYOUT_SPLIT ? softKeyHeight : 0);
   }

   /**
    * Runs sizeChanged first whenever the size differs from the last one handled, so widgets get
    * onSizeChanged before they paint.
    */
   protected final void paint(Graphics graphics) {
      Widget currentWidget = this.currentWidget;
      int canvasWidth = this.getWidth();
      int canvasHeight = this.getHeight();
      if (canvasWidth != this.lastWidth || canvasHeight != this.lastHeight) {
         this.sizeChanged(canvasWidth, canvasHeight);
      }

      if (currentWidget != null) {
         currentWidget.paintContent(graphics);
      }

      // Slot 1 is drawn before slot 0, so slot 0 ends up on top.
      for (int i = OVERLAY_COUNT - 1; i >= 0; --i) {
         Widget overlayWidget = this.overlayWidgets[i];
         if (overlayWidget != null) {
            overlayWidget.paintContent(graphics);
         }
      }

      // The title strip is softKeyHeight tall, with the shadow inset one pixel and the title
      // centered 3 pixels down. The clip is restored afterwards.
      if (this.focusedWidget != null && this.focusedWidget.getTitle() != null) {
         ClipSaver titleClip = new ClipSaver(graphics);
         graphics.clipRect(0, 0, canvasWidth, softKeyHeight);
         if (this.shadowPixels != null) {
            // Scan length canvasWidth - 2 matches the bitmap width that setMenuOpen builds.
            graphics.drawRGB(this.shadowPixels, 0, canvasWidth - 2, 1, 1,
                              canvasWidth - 2, softKeyHeight - 1, true);
         }
         BitmapFont selectedFont = this.context.font;
         selectedFont.setPalette(this.context.focusPalette);
         String title = this.focusedWidget.getTitle();
         selectedFont.drawString(graphics,
                                 title,
                                 (canvasWidth - selectedFont.stringWidth(title)) / 2,
                                 3);
         titleClip.restoreClip();
      }

      // The bar is drawn only while open and when at least one command exists. Example: height
      // 320, softKeyHeight 14 and slideOffset 5 give barY 311 and a 9-pixel clip, so the bar sinks
      // out of view.
      if (this.menuOpen && (this.leftCommand != null || this.rightCommand != null)) {
         int textX = 1;
         int barY = canvasHeight - softKeyHeight + this.slideOffset;
         ClipSaver clipSaver = new ClipSaver(graphics);
         // In split layout without a title, the top strip holds the bar's second half, and its
         // background moves up by slideOffset.
         if (this.focusedWidget.getTitle() == null && this.layoutMode == LAYOUT_SPLIT) {
            graphics.clipRect(0, 0, canvasWidth, softKeyHeight);
            if (this.shadowPixels != null) {
               graphics.drawRGB(this.shadowPixels, 0, canvasWidth - 2, 1, 1
                                 - this.slideOffset, canvasWidth - 2, softKeyHeight
                                                                  - 1, true);
            }
            clipSaver.restoreClip();
         }

         graphics.clipRect(0, barY, canvasWidth, softKeyHeight
                            - this.slideOffset);
         if (this.shadowPixels != null) {
            graphics.drawRGB(this.shadowPixels, 0, canvasWidth - 2, textX, barY, canvasWidth
                              - 2, softKeyHeight - 1, true);
         }
         textX += 3;
         barY += 2;
         BitmapFont bFont = this.context.font;
         bFont.setPalette(this.context.focusPalette);
         if (this.layoutMode == LAYOUT_BOTTOM) {
            if (this.leftCommand != null) {
               bFont.drawString(graphics,
                                this.leftCommand.getLabel(),
                                textX,
                                barY);
            }

            if (this.rightCommand != null) {
               // The label is right-aligned at x = width - 6 - label width; width 240 and a
               // 30-pixel label give 204.
               bFont.drawString(graphics,
                                this.rightCommand.getLabel(), canvasWidth - textX
                                - 2 - bFont.stringWidth(this.rightCommand
                                .getLabel()), barY);
            }
         } else {
            // split layout: left command at the bottom right, right command at the top
            if (this.leftCommand != null) {
               bFont.drawString(graphics,
                                this.leftCommand.getLabel(), canvasWidth - textX - 2
                                - bFont.stringWidth(this.leftCommand.getLabel()), barY);
            }

            // The full saved clip comes back first, because clipRect only intersects and the
            // bottom clip would hide the top strip. The right label then moves up with
            // slideOffset.
            clipSaver.restoreClip();
            graphics.clipRect(0, 0, canvasWidth, softKeyHeight);
            if (this.rightCommand != null) {
               bFont.drawString(graphics, this.rightCommand.getLabel(), canvasWidth
                                          - textX - 2 - bFont.stringWidth(this.rightCommand.getLabel()), 3 - this.slideOffset);
            }
         }

         clipSaver.restoreClip();
      }

   }

   /**
    * The base widget is shown first, then slots 1 and 0; hideNotify hides them in the opposite
    * order.
    */
   protected final void showNotify() {
      Widget currentWidget = this.currentWidget;
      if (currentWidget != null) {
         currentWidget.onShow();
      }

      for (int i = 1; i >= 0; --i) {
         Widget overlayWidget = this.overlayWidgets[i];
         if (overlayWidget != null) {
            overlayWidget.onShow();
         }
      }

   }

   protected final void hideNotify() {
      Widget oldWidget = this.currentWidget;

      int i;
      Widget overlayWidget;
      for (i = 0; i < OVERLAY_COUNT; ++i) {
         overlayWidget = this.overlayWidgets[i];
         if (overlayWidget != null) {
            overlayWidget.onHide();
         }
      }

      if (oldWidget != null) {
         oldWidget.onHide();
      }
   }

   /**
    * Without a command listener, every key goes to the focused widget. Otherwise soft keys are
    * handled here: a press while the bar is hidden only opens it and starts the 2 s slide-out. A
    * press while it is open fires that side's command and stops the slide, so the bar stays open.
    */
   protected final void keyPressed(int keyCode) {
      Widget focusedWidget = this.focusedWidget;
      if (focusedWidget != null) {
         CommandListener commandListener = focusedWidget.commandListener;
         if (commandListener == null) {
            focusedWidget.onKeyPressed(keyCode);
         } else {
            // map the platform's soft keys to the left/right commands
            Command c = null;
            boolean handled = false;
            switch (this.platform) {
            case PLATFORM_SONY:
               switch (keyCode) {
               case KEY_CLEAR:
               case KEY_RIGHT_SOFT:
                  c = this.rightCommand;
                  handled = true;
                  break;
               case KEY_LEFT_SOFT:
                  c = this.leftCommand;
                  handled = true;
                  break;
               }
               break;
            case PLATFORM_NOKIA:
               switch (keyCode) {
               case KEY_RIGHT_SOFT_NOKIA:
                  c = this.rightCommand;
                  handled = true;
                  break;
               case KEY_LEFT_SOFT_NOKIA:
                  c = this.leftCommand;
                  handled = true;
                  break;
               }
               break;
            case PLATFORM_OTHER:
               switch (keyCode) {
               case KEY_RIGHT_SOFT_ALT:
               case KEY_POUND:
                  c = this.rightCommand;
                  handled = true;
                  break;
               case KEY_LEFT_SOFT_ALT:
               case KEY_STAR:
                  c = this.leftCommand;
                  handled = true;
               }
            }

            if (handled) {
               // Soft keys are swallowed, not passed to the widget, when neither command is set.
               if (this.leftCommand == null && this.rightCommand == null) {
                  return;
               }

               if (this.menuOpen) {
                  // While the bar is open, a soft key whose side has no command does nothing.
                  if (c == null) {
                     return;
                  }

                  this.pendingTimeout = null;
                  this.slideOffset = 0;
                  commandListener.commandAction(c, this);
               } else {
                  // first press only reveals the soft key bar
                  this.setMenuOpen(true);
                  this.scheduleTimeout(2000);
               }
            } else {
               focusedWidget.onKeyPressed(keyCode);
            }

         }
      }
   }

   /**
    * Releases always reach the focused widget, even for soft key presses that keyPressed consumed.
    */
   protected final void keyReleased(int keyCode) {
      Widget focusedWidget = this.focusedWidget;
      if (focusedWidget != null) {
         focusedWidget.onKeyReleased(keyCode);
      }
   }

   /**
    * Number keys 2, 4, 5, 6 and 8 act as directions on every platform; other keys use the platform
    * mapping.
    */
   public int getGameAction(int keyCode) {
      switch (keyCode) {
      case KEY_NUM2:
         return UP;
      case KEY_NUM4:
         return LEFT;
      case KEY_NUM5:
         return FIRE;
      case KEY_NUM6:
         return RIGHT;
      case KEY_NUM8:
         return DOWN;
      default:
         return super.getGameAction(keyCode);
      }
   }

   /**
    * Builds the bar background on first use, sized to the canvas width minus 2. Clearing
    * pendingTimeout stops any running slide, which restarts from offset 0.
    */
   public void setMenuOpen(boolean open) {
      if (this.shadowPixels == null && Display.getDisplay(this.context.midlet)
            .numAlphaLevels() > 2) {
         // translucent black background for the soft key bar
         int alpha = this.context.menuAlpha;
         int rgb = 0;
         // With rgb 0 the color is translucent black; a menuAlpha of 0x80 gives 0x80000000.
         int color = alpha << 24 | rgb & 0xFFFFFF;
         this.shadowPixels = ShadowFactory.createShadow(this.getWidth() - 2, softKeyHeight - 1, color);
      }

      this.menuOpen = open;
      this.pendingTimeout = null;
      this.slideOffset = 0;
      this.repaint();
   }

   /**
    * The first tick comes after the delay, then one every 30 ms. Example: softKeyHeight 14 and a
    * 2000 ms delay close the bar on the 14th tick, at 2390 ms.
    */
   public void scheduleTimeout(int delay) {
      this.pendingTimeout = new TimeoutTask(this);
      this.context.timer.schedule(this.pendingTimeout, delay, TIMEOUT_PERIOD_MS);
   }

   // Slides the soft key bar out one pixel per tick and closes it at the end.
   protected void onTimeout(TimeoutTask timeoutTask) {
      // Closing clears pendingTimeout, so the task cancels itself on its next run.
      ++this.slideOffset;
      if (this.slideOffset >= softKeyHeight) {
         this.slideOffset = 0;
         this.pendingTimeout = null;
         this.menuOpen = false;
      }

      this.repaint();
   }

   /**
    * Acts only when the size differs and the canvas is shown. The shadow is dropped so setMenuOpen
    * rebuilds it at the new width, and a pending slide-out restarts with the full bar and a new 2
    * s delay. layoutMode is set last, so widgets still see the old layout during onSizeChanged.
    */
   protected void sizeChanged(int width, int height) {
      if ((width != this.lastWidth || height != this.lastHeight) && this.isShown()) {
         Widget currentWidget = this.currentWidget;
         if (currentWidget != null) {
            currentWidget.onSizeChanged(width, height);
         }

         for (int i = 1; i >= 0; --i) {
            Widget overlayWidget = this.overlayWidgets[i];
            if (overlayWidget != null) {
               overlayWidget.onSizeChanged(width, height);
            }
         }

         this.shadowPixels = null;
         if (this.pendingTimeout != null) {
            this.setMenuOpen(true);
            this.scheduleTimeout(2000);
         } else {
            this.setMenuOpen(this.menuOpen);
         }

         if (width > height && this.context.rightSoftkey == 1) {
            this.layoutMode = LAYOUT_SPLIT;
         } else {
            this.layoutMode = LAYOUT_BOTTOM;
         }

         this.lastWidth = width;
         this.lastHeight = height;
      }
   }

   /**
    * Timer task that drives the slide. It moves the bar only while it is its owner's
    * pendingTimeout; otherwise it cancels itself.
    */
   public static class TimeoutTask extends TimerTask {
      private final WidgetCanvas owner;

      public TimeoutTask(WidgetCanvas owner) {
         this.owner = owner;
      }

      public void run() {
         if (this != this.owner.pendingTimeout) {
            this.cancel();
         } else {
            this.owner.onTimeout(this);
         }

      }
   }
}
