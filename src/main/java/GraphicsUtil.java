/*
 * Static helpers for MIDP drawing that place text, images, image regions and digit strips by an
 * anchor code, then draw with TOP|LEFT. Each anchor switch uses the same integer cases: 3, 5 and 9
 * centre vertically; 33, 36 and 40 move up by the full height; 3, 17 and 33 centre horizontally;
 * 9, 24 and 40 move left by the full width. Any other code, including TOP|LEFT (20), leaves the
 * point unchanged. Region drawing clips to the target rectangle, draws, and then either restores
 * the clip saved in static fields or resets it to the full screen, so these helpers are not meant
 * to run on two threads at once.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class providing common graphics operations for Midlet drawing.
 */
public final class GraphicsUtil {

    /**
     * Clip size for the current region draw, equal to width/height but swapped for the rotating
     * transform codes 4 to 7.
     */
    private static int regionWidth;
    private static int regionHeight;
    /**
     * Clip saved by setClipWithinCurrent and put back by restoreClip; the two calls must be
     * paired, and a nested call would overwrite the saved values.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;

    /**
     * Draw a string with the specified anchor alignment
     *
     * @param str    string to draw
     * @param g      graphics context
     * @param x      x coordinate
     * @param y      y coordinate
     * @param color  text color
     * @param anchor Anchor alignment constant
     */
    public static void drawAlignedString(String str, Graphics g, int x, int y, int color, int anchor) {
        // For example, "Hi" measuring 20 pixels with a 12-pixel font at (50, 30) and anchor 3 is
        // drawn with its top-left corner at (40, 24).
        switch (anchor) {
            case 3:
                x -= DisplayMetrics.textWidth(str) / 2;
                y -= DisplayMetrics.getFontHeight() / 2;
                break;
            case 5:
                y -= DisplayMetrics.getFontHeight() / 2;
                break;
            case 9:
                x -= DisplayMetrics.textWidth(str);
                y -= DisplayMetrics.getFontHeight() / 2;
                break;
            case 17:
                x -= DisplayMetrics.textWidth(str) / 2;
                break;
            case 24:
                x -= DisplayMetrics.textWidth(str);
                break;
            case 33:
                x -= DisplayMetrics.textWidth(str) / 2;
                y -= DisplayMetrics.getFontHeight();
                break;
            case 36:
                y -= DisplayMetrics.getFontHeight();
                break;
            case 40:
                x -= DisplayMetrics.textWidth(str);
                y -= DisplayMetrics.getFontHeight();
                break;
            default:
                break;
        }
        // Font and colour are set on the shared Graphics object and stay in effect for later
        // drawing by the caller.
        g.setFont(DisplayMetrics.getFont());
        g.setColor(color);
        g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns only the horizontal shift that drawAlignedString would apply, zero or negative; code
     * 36 has no case because its shift is zero anyway.
     */
    public static int getStringAnchorOffsetX(String str, int anchor) {
        int offset = 0;
        switch (anchor) {
            case 3:
                offset -= DisplayMetrics.textWidth(str) / 2;
                break;
            case 5:
                break;
            case 9:
                offset -= DisplayMetrics.textWidth(str);
                break;
            case 17:
                offset -= DisplayMetrics.textWidth(str) / 2;
                break;
            case 24:
                offset -= DisplayMetrics.textWidth(str);
                break;
            case 33:
                offset -= DisplayMetrics.textWidth(str) / 2;
                break;
            case 40:
                offset -= DisplayMetrics.textWidth(str);
                break;
            default:
                break;
        }
        return offset;
    }

    /**
     * Returns the vertical shift for the text font, for example -6 for codes 3, 5 and 9 with a
     * 12-pixel font.
     */
    public static int getAnchorOffsetY(int anchor) {
        int offset = 0;
        switch (anchor) {
            case 3:
            case 5:
            case 9:
                offset -= DisplayMetrics.getFontHeight() / 2;
                break;
            case 33:
            case 36:
            case 40:
                offset -= DisplayMetrics.getFontHeight();
                break;
            default:
                break;
        }
        return offset;
    }

    public static void drawAlignedImage(Image img, Graphics g, int x, int y, int anchor) {
        switch (anchor) {
            case 3:
                x -= img.getWidth() / 2;
                y -= img.getHeight() / 2;
                break;
            case 5:
                y -= img.getHeight() / 2;
                break;
            case 9:
                x -= img.getWidth();
                y -= img.getHeight() / 2;
                break;
            case 17:
                x -= img.getWidth() / 2;
                break;
            case 24:
                x -= img.getWidth();
                break;
            case 33:
                x -= img.getWidth() / 2;
                y -= img.getHeight();
                break;
            case 36:
                y -= img.getHeight();
                break;
            case 40:
                x -= img.getWidth();
                y -= img.getHeight();
                break;
            default:
                break;
        }
        // The clip is reset to the full screen first, so any clip the caller set does not limit
        // this image.
        resetClip(g);
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Anchor TOP|LEFT matches no case in the anchor switch, so the rectangle is not shifted.
     */
    public static void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image img, Graphics g, int transform) {
        drawImageRegion(x, y, width, height, srcX, srcY, img, g, transform, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImageRegion(int x, int y, int width, int height, int srcX, int srcY, Image img, Graphics g, int transform, int anchor) {
        drawImageRegionAligned(x, y, width, height, srcX, srcY, img, g, transform, anchor, false);
    }

    /**
     * width and height are the source region size before any transform, and the anchor is applied
     * using that size even for transforms that swap it.
     */
    public static void drawImageRegionAligned(int x, int y, int width, int height, int srcX, int srcY, Image img, Graphics g, int transform,
                                       int anchor, boolean useCenterClip) {
        switch (anchor) {
            case 3:
                x -= width / 2;
                y -= height / 2;
                break;
            case 5:
                y -= height / 2;
                break;
            case 9:
                x -= width;
                y -= height / 2;
                break;
            case 17:
                x -= width / 2;
                break;
            case 24:
                x -= width;
                break;
            case 33:
                x -= width / 2;
                y -= height;
                break;
            case 36:
                y -= height;
                break;
            case 40:
                x -= width;
                y -= height;
                break;
            default:
                break;
        }
        drawClippedRegion(x, y, width, height, srcX, srcY, img, g, transform, useCenterClip);
    }

    private static void drawClippedRegion(int x, int y, int width, int height, int srcX, int srcY, Image img, Graphics g, int transform, boolean useCenterClip) {
        // A zero width or height still passes this check and goes on to set a clip and draw.
        if (width < 0 || height < 0) {
            return;
        }
        int transformValue;
        regionWidth = width;
        regionHeight = height;
        // Map the transform code to a drawRegion transform; rotated codes swap the clip size
        switch (transform) {
            case 0:
                transformValue = 0;
                break;
            case 1:
                transformValue = 2;
                break;
            case 2:
                transformValue = 1;
                break;
            case 3:
                transformValue = 3;
                break;
            case 4:
                regionWidth = height;
                regionHeight = width;
                transformValue = 5;
                break;
            case 5:
                regionWidth = height;
                regionHeight = width;
                transformValue = 4;
                break;
            case 6:
                regionWidth = height;
                regionHeight = width;
                transformValue = 7;
                break;
            // Any code outside 0 to 7 draws the region untransformed with unswapped clip size.
            default:
                transformValue = 0;
                break;
            case 7:
                regionWidth = height;
                regionHeight = width;
                transformValue = 6;
                break;
        }
        // With useCenterClip the new clip is intersected with the one already set; otherwise the
        // region clip replaces it.
        if (useCenterClip) {
            setClipWithinCurrent(g, x, y, regionWidth, regionHeight);
        } else {
            g.setClip(x, y, regionWidth, regionHeight);
        }
        if (transformValue == 0) {
            // The whole image is drawn shifted by the source offset, and the clip leaves only the
            // requested region visible, so no drawRegion call is needed for the untransformed
            // case.
            g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, srcX, srcY, width, height, transformValue, x, y, Graphics.TOP | Graphics.LEFT);
        }
        if (useCenterClip) {
            restoreClip(g);
        } else {
            // The clip ends at the full screen, not at whatever clip the caller had before this
            // call.
            g.setClip(0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
        }
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, DisplayMetrics.getScreenWidth(), DisplayMetrics.getScreenHeight());
    }

    /**
     * Trims the requested rectangle to the current clip and saves that clip. For example, with
     * clip (0, 0, 100, 100), x = -10 and width = 30 give x = 0 and width = 20, and y = 90 with
     * height = 20 gives height = 10.
     */
    private static void setClipWithinCurrent(Graphics g, int x, int y, int width, int height) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        if (x < savedClipX) {
            width -= savedClipX - x;
            x = savedClipX;
        }
        // A rectangle lying wholly outside the clip ends up with zero or negative width or height,
        // which is passed to setClip as is.
        if (x + width > savedClipX + savedClipWidth) {
            width = savedClipX + savedClipWidth - x;
        }
        if (y < savedClipY) {
            height -= savedClipY - y;
            y = savedClipY;
        }
        if (y + height > savedClipY + savedClipHeight) {
            height = savedClipY + savedClipHeight - y;
        }
        g.setClip(x, y, width, height);
    }

    /**
     * Puts back the clip saved by the most recent setClipWithinCurrent call.
     */
    private static void restoreClip(Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void fillRoundRectColor(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight, int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public static void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Draws the decimal digits of value from a strip image holding ten equal-width glyphs, placed
     * left to right in digit order.
     */
    public static void drawDigits(Graphics g, Image digitsImg, int value, int x, int y, int digitGap, int anchor) {
        // Any remainder of the strip width that does not divide by ten is ignored.
        int digitWidth = digitsImg.getWidth() / 10;
        String str = String.valueOf(value);
        // The gap is counted only between digits. For example, 123 with 8-pixel glyphs and a gap
        // of 2 gives 10 * 3 - 2 = 28, so anchor 3 shifts x left by 14.
        int totalWidth = (digitWidth + digitGap) * str.length() - digitGap;
        int digitHeight = digitsImg.getHeight();
        switch (anchor) {
            case 3:
                x -= totalWidth / 2;
                y -= digitHeight / 2;
                break;
            case 5:
                y -= digitHeight / 2;
                break;
            case 9:
                x -= totalWidth;
                y -= digitHeight / 2;
                break;
            case 17:
                x -= totalWidth / 2;
                break;
            case 24:
                x -= totalWidth;
                break;
            case 33:
                x -= totalWidth / 2;
                y -= digitHeight;
                break;
            case 36:
                y -= digitHeight;
                break;
            case 40:
                x -= totalWidth;
                y -= digitHeight;
                break;
            default:
                break;
        }
        for (int i = 0; i < str.length(); i++) {
            // Each character's digit value times the glyph width selects its glyph column, and
            // drawing through the transform-0 path clips to that single glyph and then resets the
            // clip to the full screen.
            drawImageRegion(x, y, digitWidth, digitHeight, (str.charAt(i) - '0') * digitWidth, 0, digitsImg, g, 0);
            x += digitWidth + digitGap;
        }
    }
}
