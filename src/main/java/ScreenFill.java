/**
 * Fills the whole screen with one colour, or resets the clip to the full screen, using the game's
 * screen size.
 */
public final class ScreenFill {
   public static void fillScreen(javax.microedition.lcdui.Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
   }

   public static void resetClip(javax.microedition.lcdui.Graphics graphics) {
      graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
   }
}
