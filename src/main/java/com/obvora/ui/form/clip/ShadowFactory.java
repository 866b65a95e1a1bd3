/*
 * Produces row-major ARGB arrays of a single color for drawRGB. Corner pixels get lower alpha so
 * the filled rectangle looks rounded: createShadow fades up to 3 pixels along each edge from every
 * corner, createGlow up to 2.
 */
package com.obvora.ui.form.clip;

public class ShadowFactory {

   /**
    * Builds a filled ARGB bitmap whose corners are faded out so that it
    * looks rounded.
    */
   public static int[] createShadow(int width, int height, int color) {
      int colorAlpha = color >> 24 & 0xFF;
      int colorRgb = color & 0xFFFFFF;
      // Corner offsets of 3 need a width and height of at least 4, or an index falls outside the
      // array.
      int[] bitmap = new int[width * height];

      int pixelIndex;
      for (pixelIndex = 0; pixelIndex < bitmap.length; ++pixelIndex) {
         bitmap[pixelIndex] = color;
      }

      // the outermost corner pixels are fully transparent
      fillCorners(0, 0, width, height, bitmap, 0);
      // Each fade level scales the color's alpha: alpha 128 gives 33*128/255 = 16 here, and
      // 240*128/255 = 120 three pixels in.
      int blendedColor = colorRgb | 33 * colorAlpha / 255 << 24;
      fillCorners(1, 0, width, height, bitmap, blendedColor);
      fillCorners(0, 1, width, height, bitmap, blendedColor);
      blendedColor = colorRgb | 168 * colorAlpha / 255 << 24;
      fillCorners(2, 0, width, height, bitmap, blendedColor);
      fillCorners(0, 2, width, height, bitmap, blendedColor);
      blendedColor = colorRgb | 240 * colorAlpha / 255 << 24;
      fillCorners(3, 0, width, height, bitmap, blendedColor);
      fillCorners(0, 3, width, height, bitmap, blendedColor);
      blendedColor = colorRgb | 235 * colorAlpha / 255 << 24;
      // The diagonal pixel one step in from each corner keeps 235/255 of the alpha.
      fillCorners(1, 1, width, height, bitmap, blendedColor);
      return bitmap;
   }

   /**
    * Unlike createShadow, the corner pixel keeps 26/255 of the color's alpha instead of turning
    * fully transparent.
    */
   public static int[] createGlow(int width, int height, int color) {
      int colorAlpha = color >> 24 & 0xFF;
      int colorRgb = color & 0xFFFFFF;
      int[] bitmapData = new int[width * height];

      for (int i = 0; i < bitmapData.length; ++i) {
         bitmapData[i] = color;
      }

      int blendedColor = colorRgb | 26 * colorAlpha / 255 << 24;
      fillCorners(0, 0, width, height, bitmapData, blendedColor);
      blendedColor = colorRgb | 135 * colorAlpha / 255 << 24;
      fillCorners(1, 0, width, height, bitmapData, blendedColor);
      fillCorners(0, 1, width, height, bitmapData, blendedColor);
      blendedColor = colorRgb | 235 * colorAlpha / 255 << 24;
      fillCorners(2, 0, width, height, bitmapData, blendedColor);
      fillCorners(0, 2, width, height, bitmapData, blendedColor);
      return bitmapData;
   }

   // Sets the pixel at (dx, dy) mirrored into all four corners.
   private static void fillCorners(int dx, int dy, int width, int height,
                                   int[] bitmapData, int color) {
      // Example with width 10, height 4, dx 1 and dy 0: indexes 1, 8, 31 and 38 are set.
      int nLeftPos = dx;
      int nTopPos = dy * width;
      int nRightPos = width - dx - 1;
      int nBottomPos = (height - dy - 1) * width;
      bitmapData[nRightPos + nBottomPos] = color;
      bitmapData[nLeftPos + nBottomPos] = color;
      bitmapData[nRightPos + nTopPos] = color;
      bitmapData[nLeftPos + nTopPos] = color;
   }
}
