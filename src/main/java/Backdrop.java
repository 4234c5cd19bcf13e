import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 创建和绘制半透明的纯色背景瓦片及矩形。
 */
public final class Backdrop {

    /** 32x32 的半透明纯色瓦片。 */
    private static Image[] images;

    /** 矩形数量 */
    private static int rectCount;

    /** 每个矩形 6 个字段：x, y, 宽, 高, 颜色, 是否填充 */
    private static int[] rectData = new int[30];

    /**
     * 创建背景瓦片图像。
     */
    public static void loadImages() {
        // drawTiled accepts only indexes 0 to 3, matching these tiles.
        images = new Image[4];

        // 15 percent opacity becomes alpha 38 (15 * 255 / 100, truncated).
        images[0] = createSolidImage(0x0084FF, 15, 32, 32);
        images[1] = createSolidImage(0xE4FF00, 15, 32, 32);
        images[2] = createSolidImage(0xF000FF, 15, 32, 32);
        // 60 percent becomes alpha 153.
        images[3] = createSolidImage(0x000000, 60, 32, 32);
    }

    /**
     * 将指定图像作为平铺背景进行绘制。
     * @param g - 抽象图形缓冲区
     * @param index - 瓦片图像索引
     * @param x - 绘图左上 X 坐标
     * @param y - 绘图左上 Y 坐标
     * @param width - 区域宽度
     * @param height - 区域高度
     */
    public static void drawTiled(final Graphics g,
        final int index, final int x, final int y,
        final int width, final int height) {

        // 只绘制已生成的图像
        if (index >= 0 && index < images.length) {
            // 水平方向的瓦片数
            final int tileInit = width / 32;
            // Partial tiles round up: a width of 100 gives 4 tiles covering 128 px, so the last
            // tile spills past the region.
            final int tilesH = (width
                % 32 == 0 ? tileInit : tileInit + 1);

            // 垂直方向的瓦片数
            final int tilesV = (height / 32)
                + (height % 32 == 0 ? 0 : 1);

            int bgy = y;
            for (int i = 0; i < tilesV; i++) {
                int bgx = x;
                for (int j = 0; j < tilesH; j++) {
                    // 以左上为锚点绘制瓦片
                    GraphicsUtil.drawAlignedImage(images[index],
                        g, bgx, bgy, Graphics.TOP | Graphics.LEFT);
                    bgx += 32;
                }
                bgy += 32;
            }
        }
    }

    /**
     * 生成指定颜色和透明度的纯色图像。
     * @param color = RGB 颜色
     * @param alpha  = 不透明度百分比(0-100)
     * @param w = 宽
     * @param h = 高
     *
     * @return 纯色 ARGB 图像
     */
    private static Image createSolidImage(final int color,
            final int alpha, final int w, final int h) {
        final int[] rgb = new int[w * h];
        // 高 8 位为 Alpha，低 24 位为颜色
        final int fillColor = (alpha * 0xFF / 100 << 0x18
            & (~(0xFFFFFF)) | (color & 0xFFFFFF));
        // Multiplication binds before <<, so alpha 15 gives 38 << 24. OR-ed with 0x0084FF, that
        // makes 0x260084FF.
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = fillColor;
        }

        // The last argument makes createRGBImage keep the alpha byte instead of treating pixels as
        // opaque.
        return Image.createRGBImage(rgb, w, h, true);
    }

    /**
     * 绘制轮廓或填充指定的矩形。
     *
     * @param g - 抽象图形缓冲区
     */
    public static void drawRects(final Graphics g) {
        GraphicsUtil.resetClip(g);

        // rectData holds 30 ints, room for 5 rectangles of 6 fields.
        for (int i = 0; i < rectCount; i++) {
            final int x = rectData[i * 6 + 0];
            final int y = rectData[i * 6 + 1];
            final int w = rectData[i * 6 + 2];
            final int h = rectData[i * 6 + 3];
            final int color = rectData[i * 6 + 4];
            // Only the value 1 means filled; anything else draws an outline.
            final boolean fill = (rectData[i * 6
                + 5] == 1);

            g.setColor(color);

            // 填充或只画轮廓
            if (fill) {
                g.fillRect(x, y, w, h);
            } else {
                // drawRect covers width + 1 pixels, so w - 1 makes the outline span the same w × h
                // area as fillRect. With w 10, both are 10 px wide.
                g.drawRect(x, y, w - 1, h - 1);
            }
        }
    }

}
