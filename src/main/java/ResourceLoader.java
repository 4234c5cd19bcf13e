/*
 * Loads packaged resources and images, reads entries from indexed binary files, and stores one
 * byte-array record per RMS store; two small numeric helpers are included as well.
 * openIndexedStream reads an offset table into static state, which getEntryLength reads later and
 * closeStream clears. Only one indexed stream can be in use at a time, and calls must go open,
 * then length queries, then close. The image and record methods swallow failures and return null
 * or do nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {
  
  /**
   * The first 16 bytes are placed before the stored data and the last 12 after it, so n stored
   * bytes become an n + 28 byte image buffer.
   */
  public final static byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  
  public static Image loadPngData(String filename) {
    DataInputStream input = openResource("/" + filename);
    Image image = null;
    try {
      // read the length of the png data
      int length = input.readInt();
      // construct full png file in memory
      byte[] data = new byte[length + 28];
      System.arraycopy(pngHeader, 0, data, 0, 16);
      for (int i = 0; i < length; ++i) {
        data[i + 16] = input.readByte();
      }
      System.arraycopy(pngHeader, 16, data, 16 + length, 12);
      // load it as an image
      image = Image.createImage(data, 0, data.length);
      input.close();
    }
    catch (Exception e) {
    }
    // Null when the resource is missing, too short or not decodable.
    return image;
  }
  
  public static Image loadImage(String filename) 
	{
    try 
		{
	// Resource paths are taken from the jar root, so a leading slash is added when missing.
	if(filename.indexOf("/")!=0)
		filename = "/"+filename;
	System.out.println("path =="+filename);
      return Image.createImage(filename);
    } 
		
		catch (Exception e) 
		{
			e.printStackTrace();
      return null;
    }
  }
  
  /**
   * In single-file mode, index selects an entry of name.bin; otherwise index picks the file
   * name<index>.bin and its first entry is read.
   */
  public static DataInputStream openIndexedStream(String filename, int index, boolean singleFile) throws IOException {
    // open the file
    if (singleFile) {
      filename = "/" + filename + ".bin";
    }
    else {
      filename = "/" + filename + String.valueOf(index) + ".bin";
      index = 0;
    }
    DataInputStream input = openResource(filename);
    // read index info
    entryCount = input.readShort();
    indexTable = new byte[entryCount * 4];
    for (int i = 0; i < entryCount * 4; ++i) {
      indexTable[i] = input.readByte();
    }
    // skip to the required entry
    int offset = 0;
    // Entry index starts where entry index-1 ends: with ends {10, 25, 40}, index 1 skips 10 bytes.
    if (index > 0) offset = readBigEndianInt(indexTable, (index - 1) * 4);
    if (offset > 0) input.skipBytes(offset);
    
    return input;
  }
  
  public static int getEntryLength(int index, boolean singleFile) {
    if (!singleFile) index = 0;
    int offset = 0;
    if (index > 0) offset = readBigEndianInt(indexTable, (index - 1) * 4);
    // With the same table, index 1 gives 25 - 10 = 15 bytes; this only works between
    // openIndexedStream and closeStream.
    return readBigEndianInt(indexTable, index * 4) - offset;
  }
  
  public static void closeStream(DataInputStream s) throws Exception {
    s.close();
    indexTable = null;
  }
  
  private static int entryCount = 0;
  private static byte[] indexTable;
  
  private static DataInputStream openResource(String filename) {
    return new DataInputStream(ResourceLoader.class.getResourceAsStream(filename));
  }

  
  private static int readBigEndianInt(byte[] bytes, int offset) {
    int result = 0;
    for (int i = 0; i < 4; ++i) {
      result <<= 8;
      // Adding 0x100 back for negative bytes turns each signed byte into its unsigned value, so
      // {0, 0, 1, -1} gives 511.
      result += bytes[offset];
      if (bytes[offset] < 0) result += 0x100;
      ++offset;
    }
    return result;
  }
  
  public static void saveRecord(String recordStore, byte[] record) {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(recordStore, true);
      // The store keeps a single record with ID 1; an empty one is added first so setRecord has a
      // target.
      if (rs.getNumRecords() < 1) rs.addRecord(null, 0, 0);
      rs.setRecord(1, record, 0, record.length);
    }
    catch (Exception e) {
    }
    finally {
      try {
        if (rs != null) rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
  }
  
  public static byte[] loadRecord(String recordStore) {
    RecordStore rs = null;
    try {
      // Passing false means a missing store is not created, so the open throws and null is
      // returned.
      rs = RecordStore.openRecordStore(recordStore, false);
      if (rs == null || rs.getNumRecords() < 1) return null;
      return rs.getRecord(1);
    }
    catch (Exception e) {
      return null;
    }
    finally {
      try {
        if (rs != null) rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
  }
  
  public static int moveTowards(int value, int target, int increment_fraction, int min_increment, int max_increment) {
    if (value == target || increment_fraction < 2) return value;
    // Steps a fraction of the remaining distance, clamped between the min and max sizes. From 0 to
    // 100 with fraction 4, min 1 and max 10, the step of 25 is cut to 10. From 98 the step of 0 is
    // raised to 1.
    int increment = ((target - value) / increment_fraction);
    if (Math.abs(increment) < min_increment) increment = target > value ? min_increment : -min_increment; else
    if (Math.abs(increment) > max_increment) increment = target > value ? max_increment : -max_increment;
    int newValue = value + increment;
    // Lands on the target instead of overshooting: from 0 to 3 with fraction 2 and min 5, the step
    // of 5 would reach 5, so the result snaps to 3.
    if (Math.abs(increment) > 0 && Math.abs(newValue - target) < Math.abs(increment)) newValue = target;
    return newValue;
    
  }
  
  public static boolean isPointInRect(int px, int py, int rect_x, int rect_y, int width, int height) {
    // Both edges are inclusive, so the rectangle covers width + 1 columns and height + 1 rows.
    if (px >= rect_x && px <= rect_x + width && py >= rect_y && py <= rect_y + height) return true;
    return false;
  }
  
  
}
