import javax.microedition.lcdui.Graphics;

/**
 * One note on screen: its column, whether it is a hold segment, its position, its hit time and
 * the index of its entry in RhythmGame's note data.
 */
public final class Note {
    public int column;
    public int hold;
    public int x;
    public int y;
    public int hitTime;
    public int dataIndex;

    /**
     * Draws the column's frame of image 5 (three frames side by side) centred on (x, y).
     */
    public final void draw(Graphics g) {
        int w = DisplayMetrics.getImageWidth(5) / 3;
        int h = DisplayMetrics.getImageHeight(5);
        // Image 5 holds three frames side by side, so column must be 0, 1 or 2; a 90-pixel-wide
        // image gives 30-pixel frames.
        GraphicsUtil.drawImageRegion(x, y, w, h, column * w, 0, DisplayMetrics.getImage(5), g, 0,
            Graphics.HCENTER | Graphics.VCENTER);
    }
}
