/*
 * Draws a chess board widget for a MIDP canvas. A full-screen back buffer holds the board image,
 * hint marks, cursor and pieces, and is redrawn only when marked dirty; the slide of a replayed
 * move, the held piece, and the names and clocks are painted over it on every frame. Game state is
 * read under a shared lock, but painting only tries that lock and otherwise reuses values cached
 * on the last frame that held it. AnimationTask moves slidePosition on its own thread, a chain of
 * BlinkTask timer tasks toggles blinkOn every 400 ms, and animateMove slides the held piece on the
 * caller's thread. Squares map to screen pixels through the perspective flip and the fixed offsets
 * of the board image, and 320-pixel-wide screens use a side-panel layout.
 */
package com.obvora.chess;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvora.ui.util.Lock;
import com.obvora.ui.base.Widget;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.BitmapFont;
import com.obvora.ui.form.IconSize;
import com.obvora.ui.form.Point;
import com.obvora.ui.form.UiContext;
import com.obvora.ui.form.clip.ClipSaver;

public class ChessBoard extends Widget {
   /**
    * Width and height of the board image in pixels. Layout code uses the literal 232, and the
    * splash is centred at its half, 116.
    */
   public final static int boardSize = 232;
   public final static int boardPixels = 232;
   /**
    * Side of one square and of one cell in the piece sprite sheets. Drawing code uses the literal
    * 25.
    */
   public final static int squareSize = 25;
   /**
    * The cursor sprite is one pixel larger than a square on each side, so it is clipped to 27 x 27
    * starting one pixel up and left of the square.
    */
   private final static int cursorSize = 27;
   /**
    * Offset of the top-left square inside the board image. toScreenPosition adds these as the
    * literals 21 and 11.
    */
   public final static int marginLeft = 21;
   public final static int marginTop = 11;
   public final static int sideWhite = 0, sideBlack = 1;
   /**
    * MIDP setColor ignores the top byte, so the colour painted is 0x008000.
    */
   public final static int boardBackgroundColor = 0xff008000;
   /**
    * Shared with the game logic. It guards game state and the position points that the painter
    * reads.
    */
   private final Lock gameLock;
   private int boardX, boardY;
   private final Game game;
   private final UiContext gameContext;
   private final Settings settings;
   /**
    * Cursor square in board coordinates, set by selectSquare. getCursor hands out this same
    * object.
    */
   private final Point selectionPoint;
   // Animation positions are kept in thousandths of a pixel.
   private final Point movePosition;
   /**
    * Screen position of the replayed move, written by highlightMove and AnimationTask and read by
    * drawHighlight.
    */
   private final Point slidePosition;
   private ValueListener listener;
   private Image boardImage;
   private Image splashImage;
   private Image piecesImage;
   private Image markImage;
   private Image cursorImage;
   private Image piecesSmallImage;
   private Image backBuffer;
   private Graphics bufferGraphics;
   /**
    * Latest BlinkTask. A task that no longer finds itself here stops rescheduling. It is guarded
    * by this object's monitor.
    */
   private TimerTask pendingTask;
   /**
    * Running replay task, set and cleared under this object's monitor. drawHighlight draws the
    * slide only while this is non-null.
    */
   private ChessBoard.AnimationTask animTask;
   private int pieceSet;
   /**
    * 0 puts white at the bottom and 1 puts black there. It is also the side index whose name and
    * clock drawInfo places at the bottom.
    */
   private int perspective;
   private boolean animating;
   /**
    * When true, the next paint that holds the lock redraws the back buffer from game state.
    */
   private boolean dirty;
   /**
    * True while animateMove is stepping. During that time drawMovingPiece takes the position from
    * movePosition instead of the cursor square.
    */
   private boolean moving;
   /**
    * Toggled by BlinkTask. When on and not sliding, the held piece is drawn from the small sprite
    * sheet.
    */
   private boolean blinkOn;
   private boolean hideHints;
   private boolean hidden;
   private final MoveStack moveList;
   private int layoutMode;
   /**
    * This field and those through highlightMove keep what the last locked paint computed, so
    * frames painted without the lock redraw the same overlay.
    */
   private boolean movingPieceVisible;
   private final Point movingPosition;
   private byte movingPiece;
   private Point hintPosition;
   private boolean cursorVisible;
   private boolean highlightActive;
   private final Point highlightPosition;
   private final MoveRecord highlightMove;

   public ChessBoard(WidgetCanvas canvas, Game game, UiContext gameContext, Settings settings, Image splashImage, Lock gameLock) {
      super(canvas);
      this.game = game;
      this.gameContext = gameContext;
      this.settings = settings;
      this.splashImage = splashImage;
      this.gameLock = gameLock;
      int w = canvas.getWidth();
      int h = canvas.getHeight();
      // On a 320-wide screen the board sits 2 pixels from the left edge, leaving 86 pixels on the
      // right for names and clocks. On a 240-wide screen boardX is (240 - 232) / 2 = 4.
      if (w == 320) {
         this.layoutMode = 1;
         this.boardX = 2;
         this.boardY = (h - 232) / 2;
      } else {
         this.layoutMode = 0;
         this.boardX = (w - 232) / 2;
         // The soft-key strip is subtracted so the board is centred in the space above it.
         this.boardY = (h - 232 - WidgetCanvas.softKeyHeight) / 2;
      }

      // The buffer covers the whole canvas. paintContent copies it at (0, 0) before drawing the
      // overlays.
      this.backBuffer = Image.createImage(w, h);
      this.bufferGraphics = this.backBuffer.getGraphics();

      try {
         this.boardImage = Image.createImage("/img/board_w.png");
         this.piecesImage = Image.createImage("/img/pieces.png");
         this.markImage = Image.createImage("/img/mark.png");
         this.cursorImage = Image.createImage("/img/cursor.png");
         this.piecesSmallImage = Image.createImage("/img/piecest.png");
      } catch (Exception e) {
         ;
      }

      Graphics g = this.bufferGraphics;
      w = this.backBuffer.getWidth();
      h = this.backBuffer.getHeight();
      g.setColor(boardBackgroundColor);
      g.fillRect(0, 0, w, h);
      // Makes the first locked paint draw the board and pieces into the buffer.
      this.dirty = true;
      this.moveList = new MoveStack(28);
      this.pieceSet = 0;
      this.perspective = 0;
      this.animating = false;
      this.hideHints = false;
      this.hidden = false;
      this.moving = false;
      this.movePosition = new Point(0, 0);
      this.selectionPoint = new Point(0, 0);
      this.pendingTask = null;
      this.animTask = null;
      this.slidePosition = new Point(0, 0);
      this.movingPosition = new Point(0, 0);
      this.hintPosition = null;
      this.highlightPosition = new Point(0, 0);
      this.highlightMove = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
   }

   /**
    * The back buffer is rebuilt when the layout mode flips or the screen size changes. Any running
    * slide is stopped there, because its screen coordinates are no longer valid.
    */
   public void onSizeChanged(int w, int h) {
      int oldLayout = this.layoutMode;
      // The arguments are replaced by the canvas's own size.
      w = this.canvas.getWidth();
      h = this.canvas.getHeight();
      if (w == 320) {
         this.layoutMode = 1;
         this.boardX = 2;
         this.boardY = (h - 232) / 2;
      } else {
         this.layoutMode = 0;
         this.boardX = (w - 232) / 2;
         this.boardY = (h - 232 - WidgetCanvas.softKeyHeight) / 2;
      }

      // If neither the layout nor the size changed, the current buffer and any running slide are
      // kept.
      if (this.layoutMode != oldLayout || w != this.backBuffer.getWidth() || h != this.backBuffer.getHeight()) {
         this.backBuffer = Image.createImage(w, h);
         this.bufferGraphics = this.backBuffer.getGraphics();
         Graphics g = this.bufferGraphics;
         w = this.backBuffer.getWidth();
         h = this.backBuffer.getHeight();
         g.setColor(boardBackgroundColor);
         g.fillRect(0, 0, w, h);
         g.drawImage(this.boardImage, this.boardX, this.boardY, 0);
         // The slide is stopped without waiting for its current pass to end.
         this.stopAnimation(false);
         this.dirty = true;
         // In the side-panel layout with widget slots 0 and 1 both empty, a game whose state is
         // not 0 gets a 2000 ms canvas timeout. Every other case opens the menu instead.
         if (this.layoutMode != 0 && this.canvas.getWidgetAt(0) == null && this.canvas.getWidgetAt(1) == null) {
            this.gameLock.acquireRead();

            try {
               if (this.game.getState() != 0) {
                  this.canvas.scheduleTimeout(2000);
               }
            } finally {
               this.gameLock.release();
            }
         } else {
            this.canvas.setMenuOpen(true);
         }

      }
   }

   public void setListener(ValueListener l) {
      this.listener = l;
   }

   public void onKeyPressed(int key) {
      // Keys are passed to the listener as an index. With no listener set, they are dropped.
      ValueListener l = this.listener;
      if (l != null) {
         l.setIndex(key);
      }

   }

   public int getLayoutMode() {
      return this.layoutMode;
   }

   public void setPieceSet(int pieceSet) {
      // Asking for the current set again loads nothing. Set 0 uses the default sheets and any
      // other value uses the "_1" sheets. The buffer is not marked dirty here, so pieces already
      // drawn in it change only after refresh.
      if (this.pieceSet != pieceSet) {
         this.pieceSet = pieceSet;
         if (this.pieceSet == 0) {
            try {
               this.piecesImage = Image.createImage("/img/pieces.png");
               this.piecesSmallImage = Image.createImage("/img/piecest.png");
            } catch (Exception e) {
               ;
            }
         } else {
            try {
               this.piecesImage = Image.createImage("/img/pieces_1.png");
               this.piecesSmallImage = Image.createImage("/img/piecest_1.png");
            } catch (Exception e) {
               ;
            }
         }

      }
   }

   public Image getPiecesImage() {
      return this.piecesImage;
   }

   public void refresh() {
      // dirty is set under the game lock because paintContent checks and clears it only while
      // holding that lock.
      this.gameLock.acquireWrite();

      try {
         this.dirty = true;
      } finally {
         this.gameLock.release();
      }

      this.requestRepaint();
   }

   public String formatPlayerTime(int side) {
      return formatTime(this.game.getTime(side));
   }

   public static String formatTime(int time) {
      // For example, 125 seconds gives "02:05". Minutes are not wrapped into hours, so 3725 gives
      // "62:05".
      int min = time / 60;
      String minStr = (min < 10 ? "0" : "") + min;
      int sec = time % 60;
      String secStr = (sec < 10 ? "0" : "") + sec;
      return minStr + ":" + secStr;
   }

   public void setSide(int newPerspective) {
      // Only a real change of side reloads the image. Dropping the old reference and calling
      // System.gc first lets the old image be reclaimed before the other one is loaded.
      if (this.perspective != newPerspective) {
         this.boardImage = null;
         System.gc();

         try {
            if (newPerspective == 0) {
               this.boardImage = Image.createImage("/img/board_w.png");
            } else {
               this.boardImage = Image.createImage("/img/board_b.png");
            }
         } catch (Exception e) {
            ;
         }
      }

      this.perspective = newPerspective;
   }

   public int getPerspective() {
      return this.perspective;
   }

   public void selectSquare(int x, int y) {
      this.gameLock.acquireWrite();

      try {
         // State 1 fills moveList with the moves from the new square, which drawHints then marks,
         // and falls through to record the selection. States 2, 13 and 14 only record it. All
         // other states leave it unchanged. The finally releases the lock on every return.
         switch(this.game.getState()) {
         case 0:
            return;
         case 1:
            this.game.generateMovesFrom(x, y, this.moveList, true);
         case 2:
         case 13:
         case 14:
            this.selectionPoint.x = x;
            this.selectionPoint.y = y;
            return;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         default:
         }
      } finally {
         this.gameLock.release();
      }

   }

   public Point getCursor() {
      this.gameLock.acquireRead();

      Point position;
      try {
         // The live selectionPoint is returned, not a copy, so the caller sees later cursor moves.
         position = this.selectionPoint;
      } finally {
         this.gameLock.release();
      }

      return position;
   }

   public void setMoveHidden(boolean hide) {
      // Read by paintContent: in state 1 it hides both the hint marks and the cursor, and in state
      // 2 it hides nothing.
      this.hideHints = hide;
   }

   public void setHidden(boolean hidden) {
      // Suppresses the hint marks and the ghost of the held piece on its origin square.
      this.hidden = hidden;
   }

   public boolean isAnimating() {
      return this.animating;
   }

   /**
    * Slides the held piece across frames at 33 ms each, on the calling thread. Only states 2 and
    * 14 animate; any other state returns at once with animating false.
    */
   public void animateMove(int x1, int y1, int x2, int y2) {
      // Set before the state check so isAnimating reports true from the start. It is cleared on
      // the early return and again at the end.
      this.animating = true;
      Point from = null;
      Point to = null;
      IconSize step = null;
      int frames = 10;
      int delay = 33;
      this.gameLock.acquireRead();

      try {
         switch(this.game.getState()) {
         case 2:
         case 14:
            step = new IconSize(0, 0);
            from = this.toScreenPosition(x1, y1);
            to = this.toScreenPosition(x2, y2);
            // Positions are scaled by 1000 so each step keeps a fraction. For example, a
            // three-square move of 75 pixels gives 7500 per frame, and ten frames add exactly
            // 75000.
            step.width = 1000 * (to.x - from.x) / frames;
            step.height = 1000 * (to.y - from.y) / frames;
            this.movePosition.x = 1000 * from.x;
            this.movePosition.y = 1000 * from.y;
            break;
         default:
            this.animating = false;
            return;
         }
      } finally {
         this.gameLock.release();
      }

      // Deadlines are counted from this start time, adding 33 ms per frame. A late frame therefore
      // shortens the next sleep instead of pushing all later frames back, and when already behind
      // the thread only yields.
      long dt = System.currentTimeMillis();

      for(int i = 0; i < frames; ++i) {
         this.gameLock.acquireWrite();

         try {
            this.movePosition.x += step.width;
            this.movePosition.y += step.height;
            this.moving = true;
         } finally {
            this.gameLock.release();
         }

         this.requestRepaint();
         dt += (long)delay;
         long delta = dt - System.currentTimeMillis();

         try {
            if (delta > 0L) {
               Thread.sleep(delta);
            } else {
               Thread.yield();
            }
         } catch (InterruptedException e) {
            ;
         }
      }

      this.gameLock.acquireWrite();

      try {
         // Moving the cursor to the target square leaves the held piece resting there once moving
         // is cleared.
         this.selectSquare(x2, y2);
         this.moving = false;
      } finally {
         this.gameLock.release();
      }

      this.animating = false;
   }

   public void paintContent(Graphics g) {
      // tryLock keeps painting from waiting on the game logic. Without the lock the buffer is left
      // as it is and the overlays reuse cached values.
      boolean gameStateLocked = this.gameLock.tryLock();

      try {
         int gameState = this.game.getState();
         Graphics bg;
         if (gameStateLocked && this.dirty) {
            this.dirty = false;
            bg = this.bufferGraphics;
            bg.drawImage(this.boardImage, this.boardX, this.boardY, 0);
            // Hints and the cursor are shown only while player value 0 is to move in state 1 or 2.
            // State 2 always shows hints. State 1 shows hints and the cursor unless hideHints is
            // set.
            if ((gameState == 1 || gameState == 2) && this.game.getCurrentPlayer().value == 0) {
               if (!this.hideHints || gameState == 2) {
                  this.drawHints(bg);
               }

               if (!this.hideHints && gameState == 1) {
                  this.drawCursor(bg);
               }
            }

            // Empty squares are skipped because the board image drawn above already covers them.
            for(int x = 0; x < 8; ++x) {
               for(int y = 0; y < 8; ++y) {
                  byte piece = this.game.getBoard().get(x, y);
                  if (!PieceCodes.isKindNone(piece)) {
                     this.drawPiece(bg, piece, x, y);
                  }
               }
            }
         }

         // Anchor 20 is TOP | LEFT. The overlays follow in order: the replayed slide, the held
         // piece, then the names and clocks.
         g.drawImage(this.backBuffer, 0, 0, 20);
         this.drawHighlight(g, gameStateLocked);
         this.drawMovingPiece(g, gameStateLocked);
         this.drawInfo(g, gameStateLocked);
         if (gameState == 0) {
            // Splash centred over the middle of the board
            int x = this.boardX + 116;
            int y = this.boardY + 116;
            g.drawImage(this.splashImage, x, y, 3);
         }
      } finally {
         if (gameStateLocked) {
            this.gameLock.release();
         }

      }

   }

   private void drawHints(Graphics g) {
      if (!this.hidden) {
         int gameState = this.game.getState();
         MoveRecord move = new MoveRecord(0, 0, 0, 0, 0, 0, 0);
         MoveStack list;
         // In state 1 the marks come from the square chosen in selectSquare. Otherwise the game's
         // legal-move list is used.
         if (this.game.getState() == 1) {
            list = this.moveList;
         } else {
            list = this.game.getLegalMoves();
         }

         int count = list.getCount();

         for(int i = 0; i < count; ++i) {
            list.getAt(i, move);
            // In state 1 the cursor's own square gets no mark. State 2 marks every destination.
            if (gameState == 2 || move.toX != this.selectionPoint.x || move.toY != this.selectionPoint.y) {
               Point screenPos = this.toScreenPosition(move.toX, move.toY);
               g.drawImage(this.markImage, screenPos.x, screenPos.y, 0);
            }
         }

      }
   }

   private void drawCursor(Graphics g) {
      Point screenPos = this.toScreenPosition(this.selectionPoint.x, this.selectionPoint.y);
      ClipSaver save = new ClipSaver(g);
      g.clipRect(screenPos.x - 1, screenPos.y - 1, 27, 27);
      g.drawImage(this.cursorImage, screenPos.x - 1, screenPos.y - 1, 0);
      save.restoreClip();
   }

   private void drawMovingPiece(Graphics g, boolean gameStateLocked) {
      if (gameStateLocked) {
         int gameState = this.game.getState();
         // Only states 2 and 14 carry a held piece. Other states clear the cached flag so frames
         // painted without the lock draw nothing.
         if (gameState != 2 && gameState != 14) {
            this.movingPieceVisible = false;
            return;
         }

         this.movingPiece = this.game.getHeldPiece();
         this.hintPosition = null;
         // In state 2 with hidden off, a small copy of the piece marks the square it was taken
         // from whenever the cursor has left that square. State 14 never shows it.
         if (this.game.getState() != 14 && !this.hidden) {
            Point pos = this.game.getSelectedSquare();
            if (pos.x != this.selectionPoint.x || pos.y != this.selectionPoint.y) {
               this.hintPosition = new Point(pos.x, pos.y);
            }
         }

         if (this.moving) {
            // Back to whole pixels; for example, 103500 becomes 103.
            this.movingPosition.x = this.movePosition.x / 1000;
            this.movingPosition.y = this.movePosition.y / 1000;
         } else {
            Point pos = this.toScreenPosition(this.selectionPoint.x, this.selectionPoint.y);
            this.movingPosition.x = pos.x;
            this.movingPosition.y = pos.y;
         }

         // Blinking alternates the sprite sheets: the small sheet while blinkOn is set, the full
         // sheet otherwise. There is no blinking during a slide.
         this.cursorVisible = this.blinkOn && !this.moving;
         this.movingPieceVisible = true;
      }

      if (this.movingPieceVisible) {
         byte piece = this.movingPiece;
         // Sheets have one 25-pixel column per kind, starting at kind 1, and one row per side. The
         // whole sheet is drawn shifted by the cell's origin under a 25 x 25 clip so only that
         // cell shows. For example, kind 3 of side 1 gives srcX 50 and srcY 25.
         int srcX = (PieceCodes.getKind(piece) - 1) * 25;
         int srcY = PieceCodes.getSide(piece) * 25;
         Point v;
         if (this.hintPosition != null) {
            v = this.toScreenPosition(this.hintPosition.x, this.hintPosition.y);
            // The small copy is skipped when it would land under the held piece.
            if (v.x != this.movingPosition.x || v.y != this.movingPosition.y) {
               this.drawSmallPiece(g, piece, v.x, v.y);
            }
         }

         v = this.movingPosition;
         if (this.cursorVisible) {
            this.drawSmallPiece(g, piece, v.x, v.y);
         } else {
            ClipSaver save = new ClipSaver(g);
            g.clipRect(v.x, v.y, 25, 25);
            g.drawImage(this.piecesImage, v.x - srcX, v.y - srcY, 0);
            save.restoreClip();
         }
      }

   }

   private void drawHighlight(Graphics g, boolean gameStateLocked) {
      if (gameStateLocked) {
         // The task's move and the slide position are copied into the cached fields so frames
         // painted without the lock repeat them. With no task there is no overlay.
         ChessBoard.AnimationTask task = this.animTask;
         if (task == null) {
            this.highlightActive = false;
            return;
         }

         MoveRecord move = task.move;
         this.highlightMove.piece = move.piece;
         this.highlightMove.fromX = move.fromX;
         this.highlightMove.fromY = move.fromY;
         this.highlightMove.toX = move.toX;
         this.highlightMove.toY = move.toY;
         this.highlightPosition.x = this.slidePosition.x / 1000;
         this.highlightPosition.y = this.slidePosition.y / 1000;
         this.highlightActive = true;
      }

      if (this.highlightActive) {
         byte piece = this.highlightMove.piece;
         int fromX = this.highlightPosition.x;
         int fromY = this.highlightPosition.y;
         Point v = this.toScreenPosition(this.highlightMove.toX, this.highlightMove.toY);
         // Once the slide reaches the target's screen position nothing extra is drawn, and the
         // buffer's own piece shows.
         if (fromX != v.x || fromY != v.y) {
            // First the target square is repainted from the board image, hiding what the buffer
            // drew there. Then the small sprite is drawn at the slide position, and the piece now
            // on the target square is drawn back into that cell. restoreClip runs before each
            // clipRect so each clip starts from the caller's clip.
            ClipSaver save = new ClipSaver(g);
            g.clipRect(v.x, v.y, 25, 25);
            g.drawImage(this.boardImage, this.boardX, this.boardY, 0);
            save.restoreClip();
            this.drawSmallPiece(g, piece, fromX, fromY);
            byte p = this.game.getBoard().get(this.highlightMove.toX, this.highlightMove.toY);
            int srcX = (PieceCodes.getKind(p) - 1) * 25;
            int srcY = PieceCodes.getSide(p) * 25;
            g.clipRect(v.x, v.y, 25, 25);
            g.drawImage(this.piecesImage, v.x - srcX, v.y - srcY, 0);
            save.restoreClip();
         }
      }

   }

   private void drawPiece(Graphics g, byte piece, int x, int y) {
      // Takes board coordinates and draws from the full sheet. drawSmallPiece below takes raw
      // screen pixels and uses the small sheet.
      Point pos = this.toScreenPosition(x, y);
      int srcX = (PieceCodes.getKind(piece) - 1) * 25;
      int srcY = PieceCodes.getSide(piece) * 25;
      ClipSaver save = new ClipSaver(g);
      g.clipRect(pos.x, pos.y, 25, 25);
      g.drawImage(this.piecesImage, pos.x - srcX, pos.y - srcY, 0);
      save.restoreClip();
   }

   private void drawSmallPiece(Graphics g, byte piece, int x, int y) {
      int srcX = (PieceCodes.getKind(piece) - 1) * 25;
      int srcY = PieceCodes.getSide(piece) * 25;
      ClipSaver save = new ClipSaver(g);
      g.clipRect(x, y, 25, 25);
      g.drawImage(this.piecesSmallImage, x - srcX, y - srcY, 0);
      save.restoreClip();
   }

   private void drawInfo(Graphics g, boolean gameStateLocked) {
      BitmapFont font = this.gameContext.smallFont;
      font.setPalette(this.gameContext.whitePalette);
      int side;
      String time;
      int timeWidth;
      int nameWidth;
      int x;
      int y;
      if (this.layoutMode == 0) {
         // Layout 0 puts the viewer's side below the board and the opponent (perspective ^ 1)
         // above it. Clocks are right-aligned 2 pixels inside the board's right edge, and names
         // start 2 pixels in.
         side = this.boardX + 232 - 2;
         y = this.boardY + 232 + 5;
         time = formatTime(this.game.getTime(this.perspective));
         timeWidth = font.stringWidth(time);
         // Names get 222 pixels minus the bottom clock's width, and the top row reuses that limit.
         // For example, a 30-pixel clock leaves 192 pixels.
         nameWidth = 222 - timeWidth;
         font.drawString(g, time, side - timeWidth, y);
         x = this.boardX + 2;
         time = truncateText(this.game.getPlayer(this.perspective).name, nameWidth, font);
         font.drawString(g, time, x, y);
         side = this.boardX + 232 - 2;
         y = this.boardY - 2 - font.getHeight();
         time = formatTime(this.game.getTime(this.perspective ^ 1));
         timeWidth = font.stringWidth(time);
         font.drawString(g, time, side - timeWidth, y);
         x = this.boardX + 2;
         time = truncateText(this.game.getPlayer(this.perspective ^ 1).name, nameWidth, font);
         font.drawString(g, time, x, y);
      } else {
         // Layout 1 stacks each name over its clock in the panel 3 pixels right of the board. The
         // opponent is at the top, and the viewer's pair ends 2 pixels below the board's bottom
         // edge. Names are limited to the width left of the panel's start.
         side = this.boardX + 232 + 3;
         y = this.boardY + 232 + 2 - 2 * font.getHeight();
         time = truncateText(this.game.getPlayer(this.perspective).name, this.getWidth() - side, font);
         font.drawString(g, time, side, y);
         y += font.getHeight();
         time = formatTime(this.game.getTime(this.perspective));
         font.drawString(g, time, side, y);
         side = this.boardX + 232 + 3;
         y = this.boardY + 1;
         time = truncateText(this.game.getPlayer(this.perspective ^ 1).name, this.getWidth() - side, font);
         font.drawString(g, time, side, y);
         y += font.getHeight();
         time = formatTime(this.game.getTime(this.perspective ^ 1));
         font.drawString(g, time, side, y);
      }

   }

   private static String truncateText(String s, int w, BitmapFont f) {
      String result = s;
      // The first cut keeps length - 3 characters plus "...", and each further pass drops one more
      // character. For example, a 10-character name that is too wide first becomes 7 characters
      // plus "...". Strings that already fit are returned unchanged.
      int l = s.length() - 2;
      while (f.stringWidth(result) - w > 0) {
         --l;
         result = s.substring(0, l) + "...";
      }

      return result;
   }

   public void onHide() {
      // setListener must have been called before the widget is hidden or shown.
      this.listener.setEnabled(false);
   }

   public void onShow() {
      this.listener.setEnabled(true);
   }

   private Point toScreenPosition(int x, int y) {
      // toBoardPosition returns a new Point, which is overwritten in place. For example, with
      // boardX 4 and perspective 0, column 3 gives 4 + 21 + 75 = 100.
      Point result = this.toBoardPosition(x, y);
      result.x = this.boardX + 21 + 25 * result.x;
      result.y = this.boardY + 11 + 25 * result.y;
      return result;
   }

   // Mirrors both coordinates when the board is seen from black's side.
   public Point toBoardPosition(int x, int y) {
      // For example, perspective 1 maps (0, 2) to (7, 5). With perspective 0 the offset is 0 and
      // squares 0..7 stay as they are.
      int perspectiveMul = 7 * this.perspective;
      return new Point(Math.abs(x - perspectiveMul), Math.abs(y - perspectiveMul));
   }

   public Point toViewSquare(int x, int y) {
      // The same mapping works in both directions, because mirroring twice gives back the original
      // square.
      return this.toBoardPosition(x, y);
   }

   /**
    * Starts the slide of a move that has already been made. With waitFirst the slide runs once
    * from (fromX, fromY) to (toX, toY). Without it, the slide replays up to three
    * times after a pause. Returns null when animation is off in the settings, so callers must
    * handle a null thread.
    */
   public Thread highlightMove(MoveRecord move, boolean waitFirst) {
      Thread result = null;
      if (this.settings.animate) {
         Point from;
         // A single slide starts at the origin. A replay starts at the target, so the piece is
         // seen on its new square during the task's first 2 s pause.
         if (waitFirst) {
            from = this.toScreenPosition(move.fromX, move.fromY);
         } else {
            from = this.toScreenPosition(move.toX, move.toY);
         }

         this.gameLock.acquireWrite();

         try {
            // The start position is set before the task exists, so the first paint that sees the
            // task draws a valid position.
            this.slidePosition.x = 1000 * from.x;
            this.slidePosition.y = 1000 * from.y;
         } finally {
            this.gameLock.release();
         }

         // This monitor pairs with stopAnimation and with the cleanup at the end of run, so
         // animTask is swapped as one step.
         synchronized(this) {
            this.animTask = new ChessBoard.AnimationTask(move, waitFirst);
            result = new Thread(this.animTask);
            result.start();
         }
      }

      return result;
   }

   public void stopAnimation(boolean waitFinish) {
      ChessBoard.AnimationTask temp;
      synchronized(this) {
         // The task is read under the monitor but stopped outside it, because stop may sleep until
         // a pass ends and run needs the monitor to clear animTask.
         temp = this.animTask;
      }

      if (temp != null) {
         temp.stop(waitFinish);
      }

      synchronized(this) {
         // Cleared only if no newer task has replaced it in the meantime.
         if (this.animTask == temp) {
            this.animTask = null;
         }

      }
   }

   public void clearPendingTask() {
      synchronized(this) {
         // With no pending task, the scheduled BlinkTask cancels itself on its next run, and the
         // held piece is drawn from the full sheet.
         this.pendingTask = null;
         this.blinkOn = false;
      }
   }

   public void resetBlink() {
      this.gameLock.acquireRead();

      try {
         // Blinking starts only in state 2 while player value 0 is to move. It starts with blinkOn
         // off, and the first toggle comes after 400 ms.
         if (this.game.getState() != 2 || this.game.getCurrentPlayer().value != 0) {
            return;
         }
      } finally {
         this.gameLock.release();
      }

      ChessBoard.BlinkTask task;
      synchronized(this) {
         task = new ChessBoard.BlinkTask(this);
         this.pendingTask = task;
         this.blinkOn = false;
      }

      this.gameContext.timer.schedule(task, 400L);
   }

   private class AnimationTask implements Runnable {
      private int stepCount = 10;
      private static final int frameDelay = 33;
      private Point fromPosition;
      private Point toPosition;
      private IconSize step;
      private boolean running;
      private boolean waitFirst;
      /**
       * Passes left in replay mode. stop(true) sets it to zero so no new pass begins.
       */
      private int remainingLoops = 3;
      public final MoveRecord move;
      /**
       * True during a pass. It is volatile because stop polls it from another thread.
       */
      private volatile boolean stepping = false;

      public AnimationTask(MoveRecord move, boolean waitFirst) {
         this.move = move;
         this.waitFirst = waitFirst;
         this.fromPosition = ChessBoard.this.toScreenPosition(move.fromX, move.fromY);
         this.toPosition = ChessBoard.this.toScreenPosition(move.toX, move.toY);
         this.step = new IconSize(0, 0);
         // For example, a one-square move to the right at perspective 0 spans 25 pixels, giving a
         // step of 2500.
         this.step.width = 1000 * (this.toPosition.x - this.fromPosition.x) / this.stepCount;
         this.step.height = 1000 * (this.toPosition.y - this.fromPosition.y) / this.stepCount;
         this.running = true;
      }

      public void stop(boolean waitFinish) {
         // With waitFinish, the current pass is allowed to finish, checked every 33 ms. Clearing
         // running then ends the loop. Without waitFinish, running is cleared at once and the
         // frame loop ends at its next check.
         if (waitFinish) {
            this.remainingLoops = 0;

            while(this.stepping) {
               try {
                  Thread.sleep(33L);
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         this.running = false;
      }

      public void run() {
         int delay = 33;

         try {
            // Replay mode waits 2 s first and uses 66 ms frames, twice as slow as the 33 ms frames
            // of a single slide.
            if (!this.waitFirst) {
               Thread.sleep(2000L);
               delay = 66;
            }

            while (this.running && this.remainingLoops > 0) {
               this.stepping = true;
               ChessBoard.this.gameLock.acquireWrite();

               try {
                  // Each pass restarts from the origin. In replay mode the piece is held there for
                  // 200 ms before moving.
                  ChessBoard.this.slidePosition.x = 1000 * this.fromPosition.x;
                  ChessBoard.this.slidePosition.y = 1000 * this.fromPosition.y;
               } finally {
                  ChessBoard.this.gameLock.release();
               }

               ChessBoard.this.requestRepaint();
               if (!this.waitFirst) {
                  Thread.sleep(200L);
               }

               long dt = System.currentTimeMillis();

               for(int i = 0; i < this.stepCount && this.running; ++i) {
                  ChessBoard.this.gameLock.acquireWrite();

                  try {
                     ChessBoard.this.slidePosition.x += this.step.width;
                     ChessBoard.this.slidePosition.y += this.step.height;
                     // The last frame snaps to the exact target, so the end position does not
                     // depend on how the step was rounded.
                     if (i == this.stepCount - 1) {
                        ChessBoard.this.slidePosition.x = 1000 * this.toPosition.x;
                        ChessBoard.this.slidePosition.y = 1000 * this.toPosition.y;
                     }
                  } finally {
                     ChessBoard.this.gameLock.release();
                  }

                  ChessBoard.this.requestRepaint();
                  dt += (long)delay;
                  long delta = dt - System.currentTimeMillis();
                  if (delta > 0L) {
                     Thread.sleep(delta);
                  } else {
                     Thread.yield();
                  }
               }

               this.stepping = false;
               // A single slide makes one pass. A replay counts down from three passes with 2 s
               // between them, taking about 2000 + 3 × (200 + 660) + 2 × 2000 = 8580 ms.
               if (this.waitFirst || --this.remainingLoops <= 0) {
                  break;
               }

               Thread.sleep(2000L);
            }
         } catch (InterruptedException e) {
            // An interrupt ends the slide early, but the cleanup below still runs.
            ;
         }

         synchronized(ChessBoard.this) {
            // Clears animTask only if it still points at this task, so a replacement started by
            // highlightMove stays in place.
            if (ChessBoard.this.animTask == this) {
               ChessBoard.this.animTask = null;
            }

         }
      }
   }

   private static class BlinkTask extends TimerTask {
      private final ChessBoard board;

      private BlinkTask(ChessBoard board) {
         this.board = board;
      }

      public void run() {
         int gameState;
         this.board.gameLock.acquireRead();

         try {
            // State is read under the game lock. The pending-task check below uses the board's
            // monitor, the same one used by resetBlink and clearPendingTask.
            gameState = this.board.game.getState();
         } finally {
            this.board.gameLock.release();
         }

         BlinkTask task;
         synchronized(this.board) {
            // The task stops when it is no longer the pending task or the state has left 1 and 2.
            if (this.board.pendingTask != this || gameState != 1 && gameState != 2) {
               this.cancel();
               return;
            }

            // A fresh task is scheduled each time because a java.util.Timer task cannot be
            // scheduled again.
            task = new BlinkTask(this.board);
            this.board.pendingTask = task;
            this.board.blinkOn = !this.board.blinkOn;
         }

         // Both blink phases last 400 ms.
         int delay = 400;
         if (!this.board.blinkOn) {
            delay = 400;
         }

         this.board.gameContext.timer.schedule(task, delay);
         this.board.requestRepaint();
      }
   }
}
