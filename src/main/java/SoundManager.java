/*
 * Keeps one MIDI player per sound index in a static array, with at most one index marked as
 * playing and one as paused. loadData builds and realizes a player from bytes and replaces any
 * player already at that index. play stops everything, rewinds and starts a sound. pauseAll stops
 * the playing sound and remembers its index so that update can seek to a given time and restart
 * it. releaseData clears the playing and paused markers before it closes a player, so later stop
 * or resume calls never reach a closed player.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 声音管理：每个声音编号一个 MIDI 播放器，负责播放、停止、暂停和继续。
 */
public final class SoundManager {

   /**
    * 声音开关。
    */
   public static boolean enabled = true;

   /**
    * 各声音编号的播放器，没有载入时为 <code>null</code>。
    */
   private static Player[] players = new Player[10];

   /**
    * 正在播放的声音编号，-1 表示没有。
    */
   private static int playing = -1;

   /**
    * 被 pauseAll 暂停的声音编号，-1 表示没有。
    */
   private static int paused = -1;

   public static void setEnabled(boolean on) {
      enabled = on;
      // 关闭声音时停止正在播放的声音
      if (!on) {
         stopAll();
      }
   }

   public static boolean isEnabled() {
      return enabled;
   }

   /**
    * 由 MIDI 数据创建并实现播放器。
    */
   public static void loadData(int index, byte[] data) throws Exception {
      // Releasing first closes any earlier player at this index and clears the playing or paused
      // marker if it points here, so a reload leaves nothing stale behind.
      releaseData(index);
      Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
      player.realize();
      players[index] = player;
   }

   public static boolean needsLoad(int index) {
      return players[index] == null;
   }

   public static void releaseData(int index) {
      if (players[index] == null) {
         return;
      }
      if (playing == index) {
         playing = -1;
      }
      if (paused == index) {
         paused = -1;
      }
      players[index].close();
      players[index] = null;
   }

   /**
    * 从头播放指定声音，loops 为 -1 时无限循环。声音关闭时什么也不做。
    */
   public static void play(int index, int loops) throws Exception {
      if (!enabled) {
         return;
      }
      // Only one sound runs at a time, and stopAll also clears paused, so a resume pending from
      // pauseAll is dropped. The index must already have been loaded with loadData.
      stopAll();
      Player player = players[index];
      player.setLoopCount(loops);
      // Rewinding means play always starts from the beginning, even on a player that was stopped
      // partway through.
      player.setMediaTime(0);
      player.start();
      playing = index;
   }

   public static void stopAll() {
      stopPlaying();
      // stopPlaying leaves paused alone, and pauseAll depends on that, so stopAll has to clear it
      // separately.
      paused = -1;
   }

   /**
    * 停止正在播放的声音，保留其播放位置，等待 update 继续。
    */
   public static void pauseAll() {
      int index = playing;
      stopPlaying();
      // When nothing is playing, paused keeps its earlier value and is not overwritten with -1.
      if (index != -1) {
         paused = index;
      }
   }

   /**
    * 从指定的毫秒数处继续播放被 pauseAll 暂停的声音。
    */
   public static void update(long millis) {
      if (paused == -1 || !enabled) {
         return;
      }
      try {
         // Player media time is in microseconds, so 2500 ms becomes 2,500,000.
         players[paused].setMediaTime(millis * 1000L);
         players[paused].start();
         playing = paused;
      } catch (Exception e) {
         DebugLog.logMessage("SoundManager.update has error: " + e);
      }
      // Cleared even after a failed seek or start, so the next update does not retry the failed
      // resume.
      paused = -1;
   }

   private static void stopPlaying() {
      if (playing == -1) {
         return;
      }
      try {
         // A failing stop is logged and not thrown, and playing is reset either way.
         players[playing].stop();
      } catch (Exception e) {
         DebugLog.logMessage("SoundManager.stop has error: " + e);
      }
      playing = -1;
   }
}
