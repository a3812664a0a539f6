/*
 * Plays sounds through MMAPI players and drives vibration, each switchable by a flag. Players are
 * built from ResourceManager streams with a MIME type chosen from the resource type, and preload
 * keeps them in a cache keyed by sound id; playback uses the cached player or builds a fresh one.
 * One player is current at a time: starting a sound stops and deallocates the previous one, and
 * releaseAll closes every cached player and drops the cache.
 */
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Settings {
   public static boolean soundEnabled = true;
   public static boolean vibrationEnabled = true;

   private static Player currentPlayer = null;

   private static Hashtable playerCache = null;

   /**
    * Builds at most one cached player per id; the resource is released after the attempt whether
    * or not a player was created.
    */
   public static void preload(int soundId) {
      if (soundId == 0) {
         return;
      }

      if (playerCache == null) {
         playerCache = new Hashtable();
      }

      Integer key = new Integer(soundId);
      Object cached = playerCache.get(key);
      if (cached == null) {
         Player player = createPlayer(soundId);
         if (player != null) {
            playerCache.put(key, player);
         }
         ResourceManager.release(soundId);
      }
   }

   /**
    * Resource types other than the two checked are treated as WAV; any failure opening the stream
    * or creating the player returns null.
    */
   private static Player createPlayer(int soundId) {
      Player player = null;
      String mime;
      int type;
      if ((type = ResourceManager.getType(soundId)) == 184549376) {
         mime = "audio/midi";
      } else if (type == 167772160) {
         mime = "audio/mpeg";
      } else {
         mime = "audio/x-wav";
      }

      try {
         InputStream stream = ResourceManager.openStream(soundId);
         player = Manager.createPlayer(stream, mime);
      } catch (Exception exception) {
      }

      return player;
   }

   public static void play(int soundId, int repeatCount) {
      if (soundEnabled && soundId != 0) {
         playWithLoops(soundId, repeatCount);
      }
   }

   private static void playWithLoops(int soundId, int loops) {
      if (!soundEnabled || soundId == 0) {
         return;
      }

      stop();
      Player player = null;
      if (playerCache != null) {
         Integer key = new Integer(soundId);
         player = (Player)playerCache.get(key);
      }

      if (player == null) {
         player = createPlayer(soundId);
      }

      currentPlayer = player;
      try {
         // A count of 1 keeps the player's default single play; 0 becomes -1, which MMAPI treats
         // as endless looping.
         if (loops != 1) {
            if (loops == 0) {
               loops = -1;
            }

            player.setLoopCount(loops);
         }

         // A null player from a failed creation throws here and is swallowed with other errors, so
         // failures are silent.
         player.start();
      } catch (Exception exception) {
      }
   }

   public static void stop() {
      Player player;
      if ((player = currentPlayer) != null) {
         try {
            player.stop();
            player.deallocate();
         } catch (Exception exception) {
         }

         currentPlayer = null;
      }
   }

   public static void vibrate(int durationMs) {
      if (vibrationEnabled) {
         Game.display.vibrate(durationMs);
      }
   }

   public static void stopVibration() {
      // Display.vibrate(0) cancels any running vibration and ignores vibrationEnabled.
      Game.display.vibrate(0);
   }

   public static void releaseAll() {
      if (playerCache != null) {
         Enumeration enumeration = playerCache.keys();

         while (enumeration.hasMoreElements()) {
            Integer key = (Integer)enumeration.nextElement();
            release(key);
         }

         playerCache = null;
      }

      currentPlayer = null;
   }

   private static void release(int soundId) {
      if (soundId == 0) {
         return;
      }

      if (playerCache != null) {
         Integer key = new Integer(soundId);
         Player player;
         if ((player = (Player)playerCache.remove(key)) != null) {
            player.close();
         }
      }
   }

   public static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
   }
}
