import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An AnimationData contains bitmaps with their cutting regions, sprites and animation sequences.
 * 
 * 游戏动画数据。里面的每一个精灵由若干精灵块构成，动画数据里面还保存有序列，每个序列由若干帧组成。
 */
public final class AnimationData {
   /**
    * Bitmaps of current animation.
    * 
    * <p>当前动画数据用到的位图集合。
    */
   public Image[] images;

   /**
    * Frame rectangles structure. rects[i] is the i-th image rectangles.
    * 
    * <p>裁切参数矩阵，rects[i]为第i幅图像的裁切矩阵参数。 每一幅图像裁切矩阵的参数如下： <br/>
    * x &nbsp;y &nbsp; width &nbsp;height
    */
   public short[][] frameRects;

   /**
    * Frame data of every sequence, two values per frame.
    * 
    * <p>每个序列的帧数据，每帧两个值，第一个为帧编号。
    */
   public short[][] frameData;

   /**
    * Frame counts in all animation sequences.
    * 
    * <p>当前动画数据包含的各个序列的帧的个数。
    */
   public byte[] frameCounts;

   /**
    * Sequence params, seven bytes per sequence.
    * 
    * <p>序列相关的参数，每个序列 7 个字节。
    */
   public byte[] frameParams;

   /**
    * Sprites data.
    * 
    * <p>精灵数据的列表。
    */
   public short[][] spriteParts;

   /**
    * Sprite flags.
    * 
    * <p>精灵段中控制相关参数，相邻的四个为一组(精灵数量*4)。
    */
   public byte[] spriteFlags;

   /**
    * Offset of every animation sprite.
    */
   public short[] spriteOrigins;

   /**
    * Anchors of every animation sprite.
    */
   public byte[] spriteAnchors;

   /**
    * Bounds of every sequence: x, y, width, height.
    * 
    * <p>每个序列的边框，依次为 X、Y、宽和高。
    */
   public short[] frameBounds;

   /**
    * Animation data loading method.
    * <p>
    * No animation reuse task. If there are same bitmaps needed to read, the method will load them again.
    * 
    * <p>
    * When read, the raw data is separated into several parts which will be stored in corresponding variables. Picture
    * files will be read first, then information block.
    * 
    * <p>
    * 动画数据读取函数。
    * <p>
    * 此处没有动画共享、动画复用功能。如果需要读取相同的图片的动画数据，则两个动画数据都需要读入。
    * 
    * <p>
    * 动画的载入顺序：先读入图片组件及其裁切矩阵，再读入精灵组件。每个精灵首先读入一个字节表明精灵块的数目，然后顺序读入每个精灵块的分量。最后读入序列组件。
    */
   public final void load(DataInputStream stream) throws Exception {

      // Step 1 - 读取并载入图片.
      // Step 2 - 读取图片裁切矩阵.
      // Step 3 - 读取精灵和精灵块
      // Step 4 - 读取帧序列和帧边界

      // Step 1, Step 2
      byte imageCount = stream.readByte();
      this.images = new Image[imageCount];
      this.frameRects = new short[imageCount][];
      for (int i = 0; i < imageCount; ++i) {
         String imageFileName = stream.readUTF();
         this.images[i] = ResourceLoader.loadImage("/" + imageFileName);

         // 读取裁切矩阵
         short size = stream.readShort();
         // Four shorts per rectangle (x, y, width, height), so 3 rectangles take 12 entries.
         this.frameRects[i] = new short[size * 4];
         for (int j = 0; j < size; ++j) {
            this.frameRects[i][j * 4 + 0] = stream.readShort();
            this.frameRects[i][j * 4 + 1] = stream.readShort();
            this.frameRects[i][j * 4 + 2] = stream.readShort();
            this.frameRects[i][j * 4 + 3] = stream.readShort();
         }
      }

      // Step 3
      // 读精灵
      short spriteNum = stream.readShort();
      // 精灵段编辑参数分配
      this.spriteFlags = new byte[spriteNum * 4];
      this.spriteOrigins = new short[spriteNum * 4];
      this.spriteAnchors = new byte[spriteNum * 4];
      this.spriteParts = new short[spriteNum][];
      for (int sNum = 0; sNum < spriteNum; ++sNum) {
         // 获取精灵块数目
         byte spartCount = stream.readByte();
         // Five shorts per part: image index, rectangle index, transform, X offset, Y offset. A
         // sprite with 2 parts holds 10 shorts.
         this.spriteParts[sNum] = new short[spartCount * 5];
         // 根据精灵块数目载入精灵块信息
         for (int sParNum = 0; sParNum < spartCount * 5; ++sParNum) {
            this.spriteParts[sNum][sParNum] = stream.readShort();
            // 每个精灵块有5个数据，依次是 图片编号、裁切矩阵编号、变换、X偏移、Y偏移
         }
         // 精灵块相关代码读取
         for (int k = 0; k < 4; k++) {
            // After its parts, each sprite reads 4 flag bytes, 4 origin shorts and 4 anchor bytes,
            // in that order. The reads must follow the file layout exactly.
            this.spriteFlags[(sNum << 2) + k] = stream.readByte();
         }
         for (int k = 0; k < 4; k++) {
            this.spriteOrigins[(sNum << 2) + k] = stream.readShort();
         }
         for (int k = 0; k < 4; k++) {
            this.spriteAnchors[(sNum << 2) + k] = stream.readByte();
         }
      }

      // Step 4
      // 获取帧序列数
      short rowsCount = stream.readShort();
      this.frameCounts = new byte[rowsCount];
      this.frameData = new short[rowsCount][];
      this.frameParams = new byte[rowsCount * 7];
      this.frameBounds = new short[rowsCount * 4];
      // 遍历帧序列，读单个帧序列的数据.
      for (int rowNum = 0; rowNum < rowsCount; ++rowNum) {
         // 获取该序列的帧数
         byte partCount = stream.readByte();
         // Two shorts per frame; the first is the frame id read by getFrameId.
         int curOffset = partCount * 2;
         this.frameCounts[rowNum] = partCount;
         this.frameData[rowNum] = new short[curOffset];

         int currentRowParam = rowNum * 7;
         // 读帧序列数据
         for (int partNum = 0; partNum < curOffset; ++partNum) {
            this.frameData[rowNum][partNum] = stream.readShort();
         }
         // 读序列参数，共 7 个字节。
         for (int partNum = 0; partNum < 7; ++partNum) {
            this.frameParams[currentRowParam + partNum] = stream.readByte();
         }

         int curBounds = rowNum * 4;
         for (int partNum = 0; partNum < 4; ++partNum) {
            this.frameBounds[curBounds + partNum] = stream.readShort();
         }
      }
   }

   public final int getFrameId(int row, int frame) {
      // check range
      if (row < 0 || row >= frameCounts.length) {
         return -1;
      }
      // check range
      if (frame < 0 || frame >= frameCounts[row]) {
         return -1;
      }

      // frame << 1 picks the first short of the pair, and & 0xffff reads it unsigned, giving 0 to
      // 65535.
      return frameData[row][frame << 1] & 0xffff;
   }

   /**
    * 得到帧左上角X坐标。
    */
   public final int getFrameX(int frameid) {
      // Bounds are kept per sequence, four shorts each, so sequence 2 starts at index 8.
      if (frameid < 0 || frameid >= frameCounts.length) {
         return -1;
      }
      return frameBounds[(frameid << 2)];
   }

   /**
    * 得到帧左上角Y坐标。
    */
   public final int getFrameY(int frameid) {
      if (frameid < 0 || frameid >= frameCounts.length) {
         return -1;
      }
      return frameBounds[(frameid << 2) + 1];
   }

   /**
    * 得到帧的宽度。
    */
   public final int getFrameWidth(int frameid) {
      if (frameid < 0 || frameid >= frameCounts.length) {
         return -1;
      }
      return frameBounds[(frameid << 2) + 2];
   }

   /**
    * 得到帧的高度。
    */
   public final int getFrameHeight(int frameid) {
      if (frameid < 0 || frameid >= frameCounts.length) {
         return -1;
      }
      return frameBounds[(frameid << 2) + 3];
   }

   /**
    * <b>brief about how a sprite is drawn pieces.</b> <br/>
    * <br/>
    * <b>关于图片区域绘制流程：</b> <br/>
    * 精灵记录了精灵块集合信息，用于记录实际精灵使用到的图片区域位置。绘制的顺序应当是 精灵，精灵块，位图，图片区域。
    */
   public final void drawSprite(Graphics g, int x, int y, boolean trans_x, boolean trans_y, int spriteIndex, boolean anch) {
      // 根据精灵编号绘制精灵

      // 精灵块数组
      short[] spartData = this.spriteParts[spriteIndex];
      for (int i = 0; i < spartData.length; i += 5) {
         // 图绘制，先取得该块的数据
         int spart_img_idx = spartData[i] & 0xffff;
         // An image index stored as 0xffff marks an empty part, which is skipped.
         if (spart_img_idx == 0xffff) {
            continue;
         }
         int spart_rec_idx = (spartData[i + 1] & 0xffff) << 2;
         int trans = spartData[i + 2] & 0xff;
         // 图片区域矩阵获得图片数据
         int draw_x = this.frameRects[spart_img_idx][spart_rec_idx] & 0xffff;
         int draw_y = this.frameRects[spart_img_idx][spart_rec_idx + 1] & 0xffff;
         int draw_w = this.frameRects[spart_img_idx][spart_rec_idx + 2] & 0xffff;
         int draw_h = this.frameRects[spart_img_idx][spart_rec_idx + 3] & 0xffff;

         int draw_loc_x = x;
         int draw_loc_y = y;

         // 如果翻转x,y通过transform来赋值
         if (trans_x) {
            // Mirroring toggles transform bit 1 for X and bit 2 for Y. With the transpose bit (4)
            // set, drawn width and height swap, so the mirrored position subtracts the height. For
            // example, x 100 with offset 10 and width 20 draws at 100 - (10 + 20) = 70.
            trans = trans ^ 1;
            draw_loc_x = x - (spartData[i + 3] + (isTransposed(trans) ? draw_h : draw_w));
         } else {
            draw_loc_x += spartData[i + 3];
         }
         if (trans_y) {
            trans = trans ^ 2;
            draw_loc_y = y - (spartData[i + 4] + (isTransposed(trans) ? draw_w : draw_h));
         } else {
            draw_loc_y += spartData[i + 4];
         }

         GraphicsUtil.drawImageRegionAligned(draw_loc_x, draw_loc_y, draw_w, draw_h, draw_x, draw_y,
               this.images[spart_img_idx], g, trans, Graphics.TOP | Graphics.LEFT, anch);
      }
   }

   private static boolean isTransposed(int transform) {
      return ((transform & 4) != 0);

   }

   /**
    * After release the object cannot draw again; the owner must drop it and load a new one.
    */
   public final void release() {
      for (int i = 0; i < images.length; ++i) {
         images[i] = null;
      }
      images = null;
      frameRects = null;
      frameData = null;
      frameCounts = null;
      frameParams = null;
      spriteParts = null;
      spriteFlags = null;
      spriteOrigins = null;
      spriteAnchors = null;
   }
}
