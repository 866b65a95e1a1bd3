/*
 * Presents four promotion choices, queen, rook, bishop and knight, as image-and-label rows cut
 * from the pieces sprite sheet in the current player's color. getColumns turns the selected row
 * into a piece kind code, and key action 8 fires the promote command through the controller.
 */
package com.obvora.chess;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ImageTextItem;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.Rect;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class PromotionMenu extends ItemList {

  public static Command promoteCommand;

  private final ChessController controller;

  public PromotionMenu(WidgetCanvas canvas, ChessController controller) {
    super(canvas, controller.uiContext, 2, true);

    this.controller = controller;

    LocalizedStrings ls = theme.strings;
    promoteCommand = new Command(ls.promote(), Command.OK, 1);

    setTitle("Promote to...");

    Image img = this.controller.screen.getPiecesImage();
    Rect r = new Rect(0, 0, 25, 25);
    // Each sprite is 25 by 25 pixels; black pieces sit one row below white, so the region moves
    // down 25.
    if (controller.gameState.getCurrentPlayer().side == PieceCodes.SIDE_BLACK) {
      r.y += 25;
    }

    ImageTextItem item = new ImageTextItem(this, 1);
    // Sprite x offsets: queen 100, rook 75, bishop 50, knight 25; the row order here must match
    // the mapping in getColumns.
    r.x = 100;
    item.setImageRegion(img, r);
    item.labels[0] = ls.queen();
    addItem(item);

    item = new ImageTextItem(this, 1);
    r.x = 75;
    item.setImageRegion(img, r);
    item.labels[0] = ls.rook();
    addItem(item);

    item = new ImageTextItem(this, 1);
    r.x = 50;
    item.setImageRegion(img, r);
    item.labels[0] = ls.bishop();
    addItem(item);

    item = new ImageTextItem(this, 1);
    r.x = 25;
    item.setImageRegion(img, r);
    item.labels[0] = ls.knight();
    addItem(item);

    addCommand(promoteCommand);
  }

  /**
   * Rows 0 to 3 map to 5, 4, 3, 2, which equal PieceCodes.KIND_QUEEN, KIND_ROOK, KIND_BISHOP and
   * KIND_KNIGHT; any other index falls back to 5.
   */
  public byte getColumns() {
    int c = 5;
    switch (selectedIndex) {
      case 0: c = 5; break;
      case 1: c = 4; break;
      case 2: c = 3; break;
      case 3: c = 2; break;
    }
    return (byte) c;
  }

  protected void handleKeyAction(KeyRepeatTask ev) {
    if (ev.action == 8) {
      controller.commandAction(promoteCommand, canvas);
      ev.consumed = true;
      ev.repeatable = false;
    } else {
      super.handleKeyAction(ev);
    }
  }

}
