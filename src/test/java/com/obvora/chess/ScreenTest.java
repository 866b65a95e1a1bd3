package com.obvora.chess;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

import com.obvora.ui.base.WidgetCanvas;

/** The board and the widgets it is built of, as the screen changes under them. */
public class ScreenTest {

    private static void resize(int w, int h) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        Phone.idle();
    }

    private static Image paint(WidgetCanvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        java.lang.reflect.Method paint = WidgetCanvas.class.getDeclaredMethod("paint", new Class[] {Graphics.class});
        paint.setAccessible(true);
        paint.invoke(canvas, new Object[] {image.getGraphics()});
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void boardMovesWithAWiderScreen() throws Exception {
        ChessController c = Phone.board(1);
        Phone.key(Phone.LEFT_SOFT);
        int background = pixel(paint(c.canvas), 2, 150);
        try {
            resize(260, 320);
            Image screen = paint(c.canvas);
            assertEquals("left of the moved board", background, pixel(screen, 8, 150));
            assertEquals("right of the moved board", background, pixel(screen, 250, 150));
        } finally {
            resize(240, 320);
        }
    }
}
