/*
 * Loads, holds and frees the shared images, font metrics and text tables, caches per-level
 * animation data, queues one sound at a time, and draws headers, titles and framed buttons. Each
 * loader follows one pattern: ids go to ResourceManager.request, loadRequested runs, images are
 * fetched through LevelLoader, then finishLoading and System.gc close the batch. Menu images and
 * in-game animation data are held in turn: ensureMenuLoaded fills the menu set when loaded is
 * false, and ensureLoaded drops it before laying out the level.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Resources {
   /**
    * Rotated by colorIndex in drawButton for selected buttons; the unselected literals there equal
    * entries 0 and 1 of this table.
    */
   public static final int[] borderColors = new int[]{4475588, 837132, 16055812};

   public static final int[] spriteIds = new int[]{
      1661141413, 1661141414, 1661141415, 1661141416, 1661141417,
      1661141418, 1661141419, 1661141420, 1661141421, 1661141422,
      1661141423, 1661141424, 1661141425, 1661141426, 1661141427,
      1661141428, 1661141429, 1661141430, 1661141431, 1661141432,
      1661141433, 1661141434, 1661141435, 1661141436, 1661141437,
      1661141438, 1661141439, 1661141440, 1661141441, 1661141442,
      1661141443, 1661141444, 1661141445, 1661141446, 1661141447,
      1661141448, 1661141449, 1661141450, 1661141451, 1661141452,
      1661141453, 1661141454, 1661141455, 1661141456, 1661141457,
      1661141458, 1661141459, 1661141460, 1661141461, 1661141462,
      1661141463, 1661141464, 1661141465, 1661141466, 1661141467,
      1661141468, 1661141469, 1661141470, 1661141471, 1661141472,
      1661141473, 1661141474, 1661141475, 1661141476, 1661141477,
      1661141478, 1661141479, 1661141480, 1661141481, 1661141482,
      1661141483
   };
   public static final int[] worldImageIds = new int[]{
      570753524, 570753525, 570753526, 570753527, 570753528
   };

   /**
    * True while the menu images are held; set by loadMenuAssets, cleared by unloadMenuAssets, and
    * checked by ensureMenuLoaded.
    */
   public static boolean loaded;
   public static boolean initialized;
   public static boolean releaseDue;
   public static int pendingSound;
   /**
    * -1 means no level has been selected, and ensureLoaded then skips animation loading.
    */
   public static int level = -1;
   public static int stage;

   /**
    * Widest glyph of the loaded character table, and below it of the digits 0 to 9, both measured
    * in loadAssets.
    */
   public static int maxTextWidth;
   public static int maxDigitWidth;

   public static Object white;

   public static Object[] textColors = new Object[5];

   public static Sprite softKeyImage;
   public static Sprite splashImage;
   public static Sprite introImage;
   public static Sprite titleImage;
   public static Sprite headerImage;
   public static Sprite downArrow;
   public static Sprite upArrow;
   public static Sprite worldLockImage;
   public static Sprite lockImage;
   public static Sprite completedImage;
   public static Sprite[] worldImages;

   public static void loadAssets() {
      worldImages = new Sprite[5];
      ResourceManager.open(StringUtil.concat("", Game.language));

      ResourceManager.request(622002586);
      ResourceManager.request(622002668);
      ResourceManager.request(0);
      ResourceManager.loadRequested();
      softKeyImage = LevelLoader.loadImage(587465199);
      downArrow = LevelLoader.loadImage(570687985);
      upArrow = LevelLoader.loadImage(570687984);
      // Font 0,0,8 is the system face, plain style, small size; it has to be set before the width
      // loops below measure characters.
      TextRenderer.setFont(Font.getFont(0, 0, 8), 0);
      white = textColors[0] = new Integer(16777215);

      for (int colorIndex = 1; colorIndex < 5; colorIndex++) {
         textColors[colorIndex] = textColors[0];
      }

      char[] chars = ResourceManager.getChars(1644102018);
      for (int charIndex = 0; charIndex < chars.length; charIndex++) {
         maxTextWidth = Math.max(maxTextWidth, TextRenderer.charWidth(chars[charIndex]));
      }

      for (int digitIndex = 0; digitIndex < 10; digitIndex++) {
         maxDigitWidth = Math.max(maxDigitWidth, TextRenderer.charWidth((char)(48 + digitIndex)));
      }

      ResourceManager.finishLoading();
      if (Game.upsellType != Game.upsellTypeNone) {
         Game.upsellChars = ResourceManager.getChars(570360066);
      }

      if (Game.upsellType == Game.upsellTypeBasic) {
         ResourceManager.getChars(570360068);
      }

      System.gc();
   }

   private static void loadSharedAssets() {
      ResourceManager.request(622002587);
      ResourceManager.request(622002590);
   }

   public static void loadGameAssets() {
      loadSharedAssets();
      ResourceManager.loadRequested();
      loadIntroImages();
      ResourceManager.finishLoading();
      System.gc();
   }

   private static void loadIntroImages() {
      splashImage = LevelLoader.loadImage(570491293);
      introImage = LevelLoader.loadImage(570491292);
      loadTitleImage();
   }

   public static void unloadGameAssets() {
      splashImage = null;
      introImage = null;
      titleImage = null;
      System.gc();
   }

   private static void loadTitleImage() {
      titleImage = LevelLoader.loadImage(570556831);
   }

   private static void unloadMenuAssets() {
      loaded = false;
      headerImage = null;
      lockImage = null;
      completedImage = null;
      worldLockImage = null;

      for (int worldIndex = 0; worldIndex < 5; worldIndex++) {
         worldImages[worldIndex] = null;
      }

      System.gc();
   }

   public static void ensureMenuLoaded() {
      if (!loaded) {
         prepareMenu();
         ResourceManager.loadRequested();
         loadMenuAssets();
         ResourceManager.finishLoading();
         System.gc();
      }
   }

   public static void prepareMenu() {
      ResourceManager.request(622002668);
      ResourceManager.request(622002590);
      ResourceManager.request(622002585);
      ResourceManager.request(622002674);
   }

   /**
    * Sets loaded before fetching and requests no ids itself; ensureMenuLoaded calls prepareMenu
    * and loadRequested ahead of it.
    */
   public static void loadMenuAssets() {
      loaded = true;
      headerImage = LevelLoader.loadPair(570556831, 604111264);
      lockImage = LevelLoader.loadImage(570687981);
      completedImage = LevelLoader.loadImage(570687982);
      worldLockImage = LevelLoader.loadImage(570753523);

      for (int worldIndex = 0; worldIndex < 5; worldIndex++) {
         worldImages[worldIndex] = LevelLoader.loadImage(worldImageIds[worldIndex]);
      }
   }

   /**
    * Runs only while initialized is false: drops menu images, loads the selected level's
    * animations, then lays out the screen; if loading throws, the flag stays false and the next
    * call retries.
    */
   public static boolean ensureLoaded() throws IOException {
      if (!initialized) {
         unloadMenuAssets();
         if (level != -1) {
            loadAnimations();
         }

         LevelData.layoutScreen();
         System.gc();
         initialized = true;
      }

      return initialized;
   }

   /**
    * Loads the shared set, levels 5 and level, then two cell blocks; for level 2, stage 3 these
    * are cells (2, 3) and (5, 13), since the second index is level * 5 + stage.
    */
   private static void loadAnimations() throws IOException {
      LevelLoader.loadAll();
      LevelLoader.loadLevel(5);
      LevelLoader.loadLevel(level);
      LevelLoader.loadCells(level, stage);
      LevelLoader.loadCells(5, level * 5 + stage);
   }

   /**
    * Reloads only when the level or stage differs from the cached pair, so repeated calls with the
    * same values do no loading.
    */
   public static void selectAnimations(int newLevel, int newStage) throws IOException {
      if (newLevel != level || newStage != stage) {
         if (newLevel != level) {
            level = newLevel;
         }

         stage = newStage;
         loadAnimations();
      }
   }

   public static void drawHeader(Graphics graphics) {
      headerImage.drawAnchored(graphics, Game.screenWidth / 2, 0, 17);
   }

   public static void drawTitle(Graphics graphics) {
      titleImage.drawAnchored(graphics, Game.screenWidth / 2, Game.screenHeight / 2, 3);
   }

   /**
    * Zero is ignored, and a later id replaces one not yet played, so only the last queued sound
    * plays.
    */
   public static void queueSound(int soundId) {
      if (soundId != 0) {
         pendingSound = soundId;
      }
   }

   /**
    * On the first call releaseDue becomes true and the cache is kept; on the next, every cached
    * player is released first and the flag resets, so the cache is emptied before every second
    * sound.
    */
   public static void playQueuedSound() {
      if (pendingSound != 0) {
         if (releaseDue) {
            Settings.releaseAll();
            releaseDue = false;
         } else {
            releaseDue = true;
         }

         Settings.preload(pendingSound);
         Settings.play(pendingSound, 1);
         pendingSound = 0;
      }
   }

   public static void stopSound() {
      pendingSound = 0;
      Settings.stop();
   }

   /**
    * Draws seven nested one-pixel outlines, each inset one pixel more. When selected, colours
    * rotate by colorIndex: for 1, outlines 0-1 use borderColors[1], 2-3 borderColors[2], 4-5
    * borderColors[0]; outline 6 is always black.
    */
   public static void drawButton(Graphics graphics, int x, int y, int width, int height, boolean selected, int colorIndex, int fillColor) {
      int part = 0;
      // colorIndex -1 draws only the black innermost outline and keeps borderColors from being
      // indexed with -1.
      if (colorIndex == -1) {
         part = 6;
      }

      for (; part < 7; part++) {
         switch (part) {
         case 0:
         case 1:
            graphics.setColor(selected ? borderColors[colorIndex % 3] : 4475588);
            break;
         case 2:
         case 3:
            graphics.setColor(selected ? borderColors[(colorIndex + 1) % 3] : 837132);
            break;
         case 4:
         case 5:
            graphics.setColor(selected ? borderColors[(colorIndex + 2) % 3] : 4475588);
            break;
         case 6:
            graphics.setColor(0);
         }

         // drawRect covers width+1 pixels; for width 40, outline 3 starts at x+3 with width 33 and
         // ends at x+36.
         graphics.drawRect(x + part, y + part, width - 1 - part * 2, height - 1 - part * 2);
      }

      if (fillColor != -1) {
         graphics.setColor(fillColor);
         // The fill starts just inside outline 6, at inset 7 on each side, hence width - 14.
         graphics.fillRect(x + 7, y + 7, width - 14, height - 14);
      }
   }

}
