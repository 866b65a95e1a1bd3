package com.obvora.chess;

import com.obvora.chess.strings.LocalizedStrings;
import com.obvora.ui.form.TextMenu;
import com.obvora.ui.form.BitmapFont;
import com.obvora.ui.form.IconSize;
import com.obvora.ui.form.Item;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.UiContext;
import com.obvora.ui.form.clip.ClipSaver;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpinnerItem extends Item implements CommandListener {

  public static Command selectCommand;

  private static Image arrowImage = null;

  private final IconSize arrowSize = new IconSize(9, 15);
  public final String label;
  public final int minValue, maxValue;
  public int value;
  private boolean selected;

  private String pattern;

  public SpinnerItem(ItemList parent, String label, int minValue, int maxValue, String pattern) {
    super(parent);
    this.label = label;
    this.minValue = minValue;
    this.maxValue = maxValue;
    value = this.minValue;
    this.pattern = pattern;
    selected = false;
    if (arrowImage == null) {
      try {
        arrowImage = Image.createImage("/img/arrows.png");
      } catch (Exception e) {
        // arrow image could not be loaded
      }
    }

    LocalizedStrings ls = parent.theme.strings;
    selectCommand = new Command(ls.close(), Command.OK, 1);
  }

  public void setSelected(boolean b) {
    selected = b;
  }

  public int getContentWidth() {
    return getColumnWidth(0) + getColumnWidth(1);
  }

  public int getColumnWidth(int columnIndex) {
    int result = 0;
    UiContext c = menu.theme;
    switch (columnIndex) {
      case 0:
        result = c.font.stringWidth(label) + 2*c.padding;
        break;
      case 1:
        if (pattern != null) {
          result = Math.max(
              c.font.stringWidth(replaceFirst(pattern, "\u0001", String.valueOf(minValue))),
              c.font.stringWidth(replaceFirst(pattern, "\u0001", String.valueOf(maxValue))));
        } else {
          result = Math.max(
              c.font.stringWidth(String.valueOf(minValue)),
              c.font.stringWidth(String.valueOf(maxValue)));
        }
        result += 4*c.padding + 2*arrowSize.width;
        break;
    }
    return result;
  }

  public void paintItem(Graphics g, int x, int y, int w, int h, int[] columnWidths, boolean highlight) {
    UiContext c = menu.theme;
    BitmapFont f = c.font;
    if (highlight) {
      f.setPalette(c.focusPalette);
    } else if (focused) {
      f.setPalette(c.focusPalette);
    } else {
      f.setPalette(c.dimPalette);
    }
    int txtx = x + c.padding;
    int txty = y + (h - f.getHeight())/2;
    f.drawString(g, label, txtx, txty);
    txtx += columnWidths[0];
    String txt = String.valueOf(value);
    if (pattern != null) {
      txt = replaceFirst(pattern, "\u0001", txt);
    }
    f.drawString(g, txt, txtx + arrowSize.width + c.padding, txty);
    if (highlight || selected) {
      int ax, ay = txty + (f.getHeight() - arrowSize.height)/2;
      ClipSaver clip = new ClipSaver(g);
      ax = txtx;
      g.clipRect(ax, ay, arrowSize.width, arrowSize.height);
      g.drawImage(arrowImage, ax, ay, 0);
      clip.restoreClip();
      clip.saveClip(g);
      ax = txtx + (columnWidths[1] - 2*c.padding - arrowSize.width);
      g.clipRect(ax, ay, arrowSize.width, arrowSize.height);
      g.drawImage(arrowImage, ax - arrowSize.width, ay, 0);
      clip.restoreClip();
    }
  }

  public void onEvent(ItemList.KeyRepeatTask ev) {
    switch (ev.action) {
      case 2:
      case 5:
      case 8: {
        ev.repeatable = false;
        ev.consumed = true;
        UiContext c = menu.theme;
        String[] s = TextMenu.wrapText(c.strings.computerLevelText(), c.font, menu.getWidth() - 20);
        DebouncedMenu m = new DebouncedMenu(menu.canvas, c, this);
        m.addCommand(selectCommand);
        m.setText(s);
        m.setTitle(menu.theme.strings.options());
        m.showAt(selectCommand, 0L, 0, 0);
      }
    }
  }

  public void commandAction(Command c, Displayable d) {
    menu.canvas.setTopWidget(menu);
  }

  public static String replaceFirst(String src, String oldStr, String newStr) {
    int i = src.indexOf(oldStr);
    if (i < 0) {
      return src;
    }
    return new StringBuffer()
      .append(src.substring(0, i))
      .append(newStr)
      .append(src.substring(i + oldStr.length()))
      .toString();
  }

}
