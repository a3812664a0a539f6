/*
 * Wraps an MIDP image, either a whole decoded image or a rectangle of another sprite's image
 * sharing the same Image, with a draw offset and transform. Whole, untransformed sprites draw with
 * drawImage; regions or transformed ones use drawRegion from srcX, srcY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   public Image image;
   private boolean isRegion = false;
   public int srcX;
   public int srcY;
   public int width;
   public int height;
   public int offsetX;
   public int offsetY;
   public int transform;

   public Sprite(byte[] data) {
      image = Image.createImage(data, 0, data.length);
      width = image.getWidth();
      height = image.getHeight();
      isRegion = false;
   }

   /**
    * Offset and transform start at zero here; they are not copied from the source.
    */
   public Sprite(Sprite source, int srcX, int srcY, int width, int height) {
      this.width = width;
      this.height = height;
      image = source.image;
      this.srcX = srcX;
      this.srcY = srcY;
      isRegion = true;
   }

   public final void draw(Graphics graphics, int x, int y) {
      drawAnchored(graphics, x, y, 20);
   }

   public final void drawAnchored(Graphics graphics, int x, int y, int anchor) {
      int drawX = x + offsetX;
      int drawY = y + offsetY;
      if (!isRegion && transform == 0) {
         graphics.drawImage(image, drawX, drawY, anchor);
      } else {
         graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, anchor);
      }
   }

   /**
    * Uses the caller's rectangle instead of srcX, srcY, width and height, but still applies the
    * offset and transform.
    */
   public final void drawRegion(Graphics graphics, int regionX, int regionY, int regionWidth, int regionHeight, int x, int y, int anchor) {
      int drawX = x + offsetX;
      int drawY = y + offsetY;
      graphics.drawRegion(image, regionX, regionY, regionWidth, regionHeight, transform, drawX, drawY, anchor);
   }
}
