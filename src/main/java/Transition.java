/*
 * Runs the splash sequence as a state machine advanced by update and drawn by render. State 0
 * slides and bounces a narrow strip of the splash image in, 1 steps through wider strips on a 250
 * ms repeating timer, 2 shows the full image for 800 ms, 3 wipes it to black over 1000 ms, and 4
 * means finished. A key press jumps to the wipe, or ends it. initFrames must run after the splash
 * image is loaded.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition {
   public static int originX;
   public static int originY;

   public static int panelWidth;
   public static int panelHeight;

   public static int elapsed;
   public static int startX;
   public static int startY;

   public static Sprite[] frames;
   public static Sprite currentFrame;
   public static int state;

   public static boolean isFinished() {
      return state == 4;
   }

   public static void initFrames() {
      int height = Resources.splashImage.height;
      frames = new Sprite[3];
      frames[0] = new Sprite(Resources.splashImage, 0, 0, 36, height);
      frames[1] = new Sprite(Resources.splashImage, 0, 0, 48, height);
      frames[2] = Resources.splashImage;

      state = 0;
      elapsed = 0;
      // Shift binds after addition, so this is half the sum; for a 240 screen and a 200-wide image
      // it is 220, and startX is 20.
      panelWidth = Game.screenWidth + Resources.splashImage.width >> 1;
      panelHeight = (Game.screenHeight - height) / 2;
      startX = (Game.screenWidth - Resources.splashImage.width) / 2;
      startY = panelHeight;
   }

   public static void update(int delta) {
      boolean keyPressed = Game.keyFlags != 0;
      originX = startX;
      originY = startY;

      switch (state) {
      case 0:
         elapsed += Math.min(delta, 200);
         if (keyPressed) {
            enterState(3);
         } else if (elapsed > 1500) {
            enterState(1);
         } else {
            // offset runs from -250 to 249 every 500 ms, so originY falls from panelHeight to 0
            // and back, while originX moves from the right screen edge to screenWidth -
            // panelWidth, which equals startX up to rounding.
            int offset = elapsed % 500 - 250;
            originY = panelHeight * (offset * offset) / 62500;
            originX = Game.screenWidth - panelWidth + panelWidth * (1500 - elapsed) / 1500;
            currentFrame = frames[0];
         }
         break;
      case 1:
         if (keyPressed) {
            enterState(3);
         } else {
            if (TimerBank.tick(1, delta)) {
               elapsed++;
            }
            if (elapsed < frames.length) {
               currentFrame = frames[elapsed];
            } else {
               enterState(2);
            }
         }
         break;
      case 2:
         if (keyPressed || TimerBank.tick(1, delta)) {
            enterState(3);
         }
         break;
      case 3:
         if (keyPressed || TimerBank.tick(1, delta)) {
            Settings.stop();
            state = 4;
         } else {
            elapsed += delta;
         }
         break;
      }
   }

   public static void render(Graphics graphics) {
      ScreenFill.fillScreen(graphics, 0);
      switch (state) {
      case 0:
      case 1:
      case 2:
         if (currentFrame != null) {
            currentFrame.draw(graphics, originX, originY);
            ScreenFill.resetClip(graphics);
         }
         break;
      case 3:
         Resources.splashImage.drawAnchored(graphics, startX, startY, 0);
         // Lines per band grow with time; for height 120 at elapsed 750 this is 13, which fills
         // each 12-pixel band, drawn in the colour 0 left by fillScreen.
         int lines = Resources.splashImage.height * elapsed * 4 / 1000 / 10 / 3 + 1;

         for (int row = 0; row < 10; row++) {
            int rowWidth = Resources.splashImage.width;
            int rowY = originY + Resources.splashImage.height * row / 10;
            for (int line = 0; line < lines; line++) {
               graphics.drawLine(originX, rowY + line, originX + rowWidth, rowY + line);
            }
         }
         break;
      }
   }

   private static void enterState(int newState) {
      state = newState;
      switch (newState) {
      case 1:
         elapsed = 0;
         originX = startX;
         originY = startY;
         TimerBank.startRepeating(1, 250);
         break;
      case 2:
         currentFrame = Resources.splashImage;
         TimerBank.start(1, 800);
         break;
      case 3:
         elapsed = 0;
         TimerBank.start(1, 1000);
      }
   }
}
