/*
 * Paints the board canvas and its widgets into off-screen images and reads pixels and private
 * fields back to check them. resize changes the emulated display and tells the running MIDlet
 * about the new size. paint calls the canvas's non-public paint method directly, so a test can
 * look at the result without waiting for the display. The tests cover the board's position on a
 * wider screen, a canvas left without a widget, and the scrolling, refilling and repainting of an
 * ItemList.
 */
package com.obvora.chess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import com.obvora.ui.base.WidgetCanvas;
import com.obvora.ui.form.ItemList;
import com.obvora.ui.form.TextInputItem;
import com.obvora.ui.form.TextItem;

/** The board and the widgets it is built of, as the screen changes under them. */
public class ScreenTest {

    private static void resize(int w, int h) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Phone.idle();
    }

    private static Image paint(WidgetCanvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // paint is not public, so it is found with getDeclaredMethod and opened with setAccessible
        // before it is invoked with the image's Graphics.
        java.lang.reflect.Method paint = WidgetCanvas.class.getDeclaredMethod("paint", new Class[] {Graphics.class});
        paint.setAccessible(true);
        paint.invoke(canvas, new Object[] {image.getGraphics()});
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the mask drops alpha and a pixel can be compared with values such
        // as 0x008000.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void boardMovesWithAWiderScreen() throws Exception {
        ChessController c = Phone.board(1);
        Phone.key(Phone.LEFT_SOFT);
        // The pixel at x 2 on the 240-wide screen gives the background; after widening to 260, x 8
        // and x 250 must still show it, so the board has left both edges free.
        int background = pixel(paint(c.canvas), 2, 150);
        try {
            resize(260, 320);
            Image screen = paint(c.canvas);
            assertEquals("left of the moved board", background, pixel(screen, 8, 150));
            assertEquals("right of the moved board", background, pixel(screen, 250, 150));
        } finally {
            // The display goes back to 240 by 320 even when an assertion fails, so later tests see
            // the size this one started with.
            resize(240, 320);
        }
    }

    @Test
    public void canvasWithoutAWidgetPaints() throws Exception {
        ChessController c = Phone.start();
        WidgetCanvas canvas = new WidgetCanvas(c.uiContext);
        paint(canvas);
        ItemList list = new ItemList(canvas, c.uiContext, 1, false);
        list.addItem(new TextItem(list, "row", c.uiContext.font));
        canvas.setCurrentWidget(list);
        // Clearing the widget must also drop the focused widget and the left command, and painting
        // afterwards must not fail.
        canvas.setCurrentWidget(null);
        assertNull(Phone.get(canvas, "focusedWidget"));
        assertNull(Phone.get(canvas, "leftCommand"));
        paint(canvas);
    }

    @Test
    public void listsShowTheirChanges() throws Exception {
        ChessController c = Phone.start();
        ItemList list = new ItemList(c.canvas, c.uiContext, 1, false);
        list.setBackgroundColor(0xff008000);
        for (int i = 0; i < 10; i++) {
            list.addItem(new TextItem(list, "row " + i, c.uiContext.font));
        }
        list.setRowHeight(list.getMaxItemHeight());
        // Ten rows of the largest item height cannot all fit in 60 pixels, so five DOWN presses
        // have to scroll.
        list.setBounds(0, 0, 200, 60);
        Image image = Image.createImage(240, 320);
        for (int i = 0; i < 5; i++) {
            list.onKeyPressed(Phone.DOWN);
            list.onKeyReleased(Phone.DOWN);
        }
        assertTrue(((Integer) Phone.get(list, "topIndex")).intValue() > 0);
        list.clear();
        list.addItem(new TextItem(list, "only row", c.uiContext.font));
        assertEquals("a refilled list shows its first row", 0, ((Integer) Phone.get(list, "topIndex")).intValue());
        list.setCacheItems(true);
        list.paintContent(image.getGraphics());

        list.setBuffered(true);
        list.paintContent(image.getGraphics());
        list.addItem(new TextItem(list, "new row", c.uiContext.font));
        list.onKeyPressed(Phone.LEFT);
        list.onKeyReleased(Phone.LEFT);
        // In buffered mode a row added after the last paint keeps the list dirty, and the LEFT
        // press must not clear that.
        assertEquals("the new row still waits for its paint", Boolean.TRUE, Phone.get(list, "dirty"));

        list.paintContent(image.getGraphics());
        list.setBackgroundColor(0x80000000);
        list.paintContent(image.getGraphics());
        // The half-transparent black replaces the green at 150, 55, a point inside the 200 by 60
        // bounds.
        assertTrue("the list takes its new colour", pixel(image, 150, 55) != 0x008000);
    }

    @Test
    public void textInputWithTheValueOnTheRight() throws Exception {
        ChessController c = Phone.start();
        TextInputItem item = new TextInputItem(new ItemList(c.canvas, c.uiContext, 2, true), 0, "User", "bob", 20, true);
        // With the last constructor argument true, the value "bob" comes first in values and the
        // label second.
        assertEquals("bob", item.values[0]);
        assertEquals("User", item.values[1]);
    }
}
