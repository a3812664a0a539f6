/*
 * Draws and measures text with one shared Font whose height and baseline are adjusted by setFont,
 * which must run before any other call, since the font and metrics come only from it. Every draw
 * goes through drawCharsAt, which adds the vertical baseOffset and takes the color as an Integer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    private static Font font;

    private static int height;

    private static int baseline;

    private static int baseOffset;

    public static char[] singleChar = new char[1];

    public static boolean lowerCase = false;

    public static void setFont(Font font, int baseOffset) {
        TextRenderer.font = font;
        TextRenderer.baseOffset = baseOffset;
        // Height shrinks by 2 and baseline grows by 2, so a font of height 16 and baseline 12
        // gives height 14, baseline 14 and descent 0.
        height = font.getHeight() - 2;
        baseline = font.getBaselinePosition() + 2;
    }

    public static int getHeight() {
        return height;
    }

    public static int getBaseline() {
        return baseline;
    }

    public static int getDescent() {
        return height - baseline;
    }

    public static int charWidth(char c) {
        // With lowerCase set, widths are those of the lowercase form.
        if (lowerCase) c = Character.toLowerCase(c);
        return font.charWidth(c);
    }

    public static int textWidth(char[] text, int start, int length) {
        int width = 0;
        int end = start + length;
        for (int i = start; i < end; i++) {
            char c;
            // Stops early at a terminator.
            if ((c = text[i]) == '\0') break;
            width += charWidth(c);
        }

        return width;
    }

    public static int measureText(char[] text) {
        return textWidth(text, 0, text.length);
    }

    public static void drawChar(Graphics g, Object color, char c, int x, int y, int anchor) {
        // Reuses the shared singleChar array.
        singleChar[0] = c;
        drawCharsAt(g, color, singleChar, 0, 1, x, y, anchor);
    }

    public static void drawText(Graphics g, Object color, char[] text, int x, int y, int anchor) {
        drawCharsAt(g, color, text, 0, StringUtil.charsLength(text), x, y, anchor);
    }

    public static void drawString(Graphics g, Object color, String s, int x, int y, int anchor) {
        drawCharsAt(g, color, s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    public static void drawCharsAt(Graphics g, Object color, char[] text, int offset, int length, int x, int y, int anchor) {
        y += baseOffset;
        g.setFont(font);
        // A color that is not an Integer throws ClassCastException.
        g.setColor(((Integer) color).intValue());
        g.drawChars(text, offset, length, x, y, anchor);
    }
}
