import java.io.DataInputStream;

/**
 * 曲谱数据：头部信息和每个音符的 5 个整数字段。
 */
public final class NoteChart {

    public int leadIn;

    public int length;

    /** 音符总数 */
    public short noteCount;

    /** 每个音符 5 个字段。 */
    private int[] noteData;

    /**
     * 从指定流中读取数据并初始化变量。
     *
     * @param r - 提供所需数据的流
     *
     * @throws Exception 读取失败
     */
    public final void load(final DataInputStream r) throws Exception {
        // 跳过三个字符串
        r.readUTF();
        r.readUTF();
        r.readUTF();
        leadIn = r.readInt();
        length  = r.readInt();
        // The header fields must be read in this order. A negative count makes the array
        // allocation below throw.
        noteCount = r.readShort();

        // 每个音符 5 个整数
        noteData = new int[noteCount * 5];
        // Reads noteCount × 5 ints, e.g. 100 notes read 500 ints.
        for (int i = 0; i < noteData.length; i++) {
            noteData[i] = r.readInt();
        }
    }

    /**
     * @param index - 从 0 开始的音符索引
     *
     * @return 音符的第 0 个字段
     */
    public final int getNoteColumn(final int index) {
        // Field k of note i is at i * 5 + k; note 3, field 2 is element 17.
        return noteData[index * 5 + 0];
    }

    /**
     * @param index - 从 0 开始的音符索引
     *
     * @return 音符的第 1 个字段
     */
    public final int getNoteLane(final int index) {
        return noteData[index * 5 + 1];
    }

    /**
     * @param index - 从 0 开始的音符索引
     *
     * @return 音符的第 2 个字段
     */
    public final int getNoteHitTime(final int index) {
        return noteData[index * 5 + 2];
    }

    /**
     * @param index - 从 0 开始的音符索引
     *
     * @return 音符的第 3 个字段
     */
    public final int getNoteEndTime(final int index) {
        return noteData[index * 5 + 3];
    }

    /**
     * @param index - 从 0 开始的音符索引
     * @return 音符的第 4 个字段
     */
    public final int getNoteLeadTime(final int index) {
        return noteData[index * 5 + 4];
    }

    /**
     * @param index - 音符索引
     *
     * @return 第 3 个字段比第 2 个字段大 150 以上时为 {@code true}
     */
    public final boolean isHold(final int index) {
        // With field 2 at 1000, a field 3 of 1151 gives true and 1150 gives false.
        return noteData[index * 5 + 2]
            + 150 < noteData[index * 5 + 3];
    }

    /**
     * 重置所有数据。
     */
    public final void clear() {
        leadIn = 0;
        length = 0;

        noteCount = 0;
        // After clear, note getters throw until load runs again.
        noteData = null;
    }
}
