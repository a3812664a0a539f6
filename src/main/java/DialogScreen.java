import javax.microedition.lcdui.Graphics;

public final class DialogScreen {

    public static boolean active;

    public static char[] text;

    public static boolean visible;

    public static boolean finished;

    public static int tick;

    public static int scrollPos;

    public static int maxScroll;

    public static int lineCount;

    public static int lastBreak;

    public static int linesPerPage;

    public static int buttonWidth;

    public static int boxWidth;

    public static int boxHeight;

    public static boolean hasMenu;

    // 0: text only, 1: single button, 2: two buttons, 3: three-character entry
    public static int mode;

    public static int highlightColor;

    public static int selectedColor;

    public static boolean centered;

    public static Object textColor;

    public static int optionIndex;

    public static int boxX;

    public static int boxY;

    public static char[] lineBuffer;

    public static char[] nameChars = new char[3];

    public static int cursor;

    public static void show(char[] title, char[] body, int mode) {
        if (mode == 1) {
            Game.setSoftKeyIndices(1);
        } else {
            Game.setSoftKeyIndices(3);
        }
        setup(title, body, mode);
        finished = true;
    }

    public static void setup(char[] title, char[] body, int mode) {
        cursor = 0;
        for (int i = 0; i < nameChars.length; i++) {
            nameChars[i] = '-';
        }
        active = true;
        finished = false;
        lastBreak = 0;
        scrollPos = 0;
        visible = false;
        DialogScreen.text = null;
        int availHeight = Game.screenHeight - 7 * 2 - 20 + 2;
        int offsetY = 0;
        int extraLines = 0;
        if (title != null) extraLines += 2;

        switch (mode) {
            case 0:
                break;
            case 1:
            case 2:
                int btnH = TextRenderer.getBaseline() + 7 * 2 + 2 + 2;
                availHeight -= btnH;
                offsetY -= btnH / 2;
                buttonWidth = TextRenderer.measureText(ResourceManager.getChars(1644102024));
                buttonWidth = Math.max(buttonWidth, TextRenderer.measureText(ResourceManager.getChars(1644102025)));
                buttonWidth = Math.max(buttonWidth, TextRenderer.measureText(ResourceManager.getChars(1644102023)));
                break;
            case 3:
                extraLines += 2;
                break;
        }

        linesPerPage = (availHeight + TextRenderer.getDescent()) / TextRenderer.getHeight() - extraLines;
        visible = true;
        DialogScreen.text = title;
        boxWidth = Game.screenWidth - 8 - 7 * 2 - 8;
        DialogScreen.mode = mode;
        textColor = Resources.white;
        highlightColor = 0x444AC4;
        selectedColor = 0xEC461C;
        centered = false;
        if (Game.gameState == Game.STATE_GAME) {
            textColor = LevelData.textColor;
            highlightColor = selectedColor = LevelData.borderColors[LevelData.getLevelRank()];
            centered = true;
        }
        hasMenu = (mode != 0);
        optionIndex = (mode == 2) ? 1 : 0;
        wrapText(body, boxWidth - 2 - 3);
        maxScroll = Math.max(0, (lineCount - 1) / linesPerPage);
        boxHeight = (Math.min(lineCount, linesPerPage) + extraLines) * TextRenderer.getHeight() - TextRenderer.getDescent();
        boxX = (Game.screenWidth - boxWidth) / 2;
        boxY = (Game.screenHeight - boxHeight) / 2 + offsetY;
        if (MenuController.flagged) {
            MenuController.flagged = false;
        }
    }

    public static void draw(Graphics graphics) {
        int x = boxX;
        int y = boxY;
        int w = boxWidth;
        if (visible) {
            Resources.drawButton(graphics, x - 4 - 7, y - 1 - 7, boxWidth + 8 + 7 * 2, boxHeight + 2 + 7 * 2, centered, tick / 200, highlightColor);
        }
        if (maxScroll > 0) w -= 5;
        if (text != null) {
            TextRenderer.drawText(graphics, textColor, text, Game.screenWidth / 2, y, 17);
            y += TextRenderer.getHeight() * 2;
        }
        drawLines(graphics, x, y, w, hasMenu, textColor, scrollPos * linesPerPage, linesPerPage);

        if (maxScroll > 0) {
            // scroll bar with arrows above and below it
            int barW = 3;
            int pad = 4;
            x += w + 2;
            y += pad;
            int barH = linesPerPage * TextRenderer.getHeight() - TextRenderer.getDescent() - pad * 2;
            int thumbH = barH / (maxScroll + 1);
            int thumbY = barH - thumbH;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x, y + thumbY * scrollPos / maxScroll, barW, thumbH);
            MenuController.drawTriangle(graphics, x + barW / 2, y - 2 - 2, 2, scrollPos > 0 ? 0xFFFFFF : 0xCCCCCC);
            MenuController.drawTriangle(graphics, x + barW / 2, y + barH - 1 + 2 + 2, -2, scrollPos < maxScroll ? 0xFFFFFF : 0xCCCCCC);
        }

        if (mode == 0) return;
        int btnY = boxY + boxHeight;
        switch (mode) {
            case 1:
                btnY += 10;
                Resources.drawButton(
                        graphics,
                        (Game.screenWidth - buttonWidth) / 2 - 4 - 7,
                        btnY,
                        buttonWidth + 8 + 7 * 2,
                        TextRenderer.getBaseline() + 2 + 7 * 2,
                        false,
                        0,
                        highlightColor
                );

                TextRenderer.drawText(graphics, textColor, ResourceManager.getChars(1644102023), Game.screenWidth / 2, btnY + 2 / 2 + 7, 17);

                break;
            case 2:
                int btnW = 2 + 10 * 2 + buttonWidth;
                int btnH = TextRenderer.getBaseline() + 2 + 7 * 2;
                int btnXLeft = (Game.screenWidth - 2) / 2 - btnW;
                int btnXRight = (Game.screenWidth - 2) / 2 + 2;
                btnY += 10;
                Resources.drawButton(graphics, btnXLeft, btnY, btnW, btnH, optionIndex == 0, tick / 200, optionIndex == 0 ? selectedColor : highlightColor);

                Resources.drawButton(graphics, btnXRight, btnY, btnW, btnH, optionIndex == 1, tick / 200, optionIndex == 1 ? selectedColor : highlightColor);

                int textYOffset = 8;
                btnY += textYOffset;
                TextRenderer.drawText(graphics, textColor, ResourceManager.getChars(1644102024), btnXLeft + btnW / 2, btnY, 17);

                TextRenderer.drawText(graphics, textColor, ResourceManager.getChars(1644102025), btnXRight + btnW / 2, btnY, 17);

                break;
            case 3:
                int charW = Resources.maxTextWidth;
                int startX = (Game.screenWidth - charW * 3) / 2;
                for (int i = 0; i < 3; i++) {
                    TextRenderer.drawChar(graphics, textColor, nameChars[i], startX + charW / 2, btnY - TextRenderer.getHeight(), 17);
                    if (cursor == i) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(startX, btnY - TextRenderer.getDescent(), charW, 1);
                    }
                    startX += charW;
                }
                break;
        }
    }

    // Terminates the current line in lineBuffer; near page boundaries a line may be moved to the next page.
    private static int breakLine(int len) {
        int c = lineCount % linesPerPage;
        if (len == 0 || lineBuffer[len - 1] == '\n') {
            switch (c) {
                default:
                    break;
                case 1:
                    if (lineCount > lastBreak && lineCount > 2) {
                        int pos = len - 2;
                        while (lineBuffer[pos] != '\n') {
                            pos--;
                        }

                        if (lineBuffer[pos - 1] != '\n') {
                            do {
                                pos--;
                            } while (lineBuffer[pos - 1] != '\n');
                            for (int j = len; j > pos; j--) {
                                lineBuffer[j] = lineBuffer[j - 1];
                            }

                            lineBuffer[pos] = '\n';
                            len++;
                            lineCount++;
                        }
                    }

                    break;
                case 0:
                    lastBreak = lineCount + 1;
                    return len;
            }
        } else if (lineCount > 2 && c == 0) {
            int pos = len - 2;
            while (lineBuffer[pos] != '\n') {
                pos--;
            }

            if (lineBuffer[pos - 1] != '\n') {
                do {
                    pos--;
                } while (lineBuffer[pos - 1] != '\n');
                if (lineBuffer[pos - 2] == '\n') {
                    for (int j = len; j > pos; j--) {
                        lineBuffer[j] = lineBuffer[j - 1];
                    }

                    lineBuffer[pos] = '\n';
                    len++;
                    lineCount++;
                }
            }
        }

        lineBuffer[len++] = '\n';
        lineCount++;
        return len;
    }

    // Word-wraps text into lineBuffer; a vertical tab marks centered lines and is repeated on wrapped lines.
    private static void wrapText(char[] text, int maxWidth) {
        int i = 0;
        int sum = 0;
        int beg = 0;
        int brk = 0;
        int max = StringUtil.charsLength(text);
        int end = 0;
        lineCount = 0;
        boolean center = false;

        while (i < max) {
            char ch = text[i];
            switch (ch) {
                case '\n':
                    center = false;
                    sum = 0;
                    System.arraycopy(text, beg, lineBuffer, end, i - beg);
                    end = breakLine(end + (i - beg));
                    brk = beg = i + 1;
                    break;
                case '\u000B':
                    center = true;
                case '\f':
                case ' ':
                case '@':
                    brk = i;
                default:
                    sum += TextRenderer.charWidth(ch);
                    if (sum > maxWidth) {
                        if (beg == brk) {
                            System.arraycopy(text, beg, lineBuffer, end, i - beg);
                            end = breakLine(end + (i - beg));
                            if (center) lineBuffer[end++] = '\u000B';
                            brk = i;
                            sum = TextRenderer.charWidth(ch);
                        } else {
                            System.arraycopy(text, beg, lineBuffer, end, brk - beg);
                            end = breakLine(end + (brk - beg));
                            if (center) lineBuffer[end++] = '\u000B';
                            if (text[brk] == ' ') brk++;
                            sum = TextRenderer.textWidth(text, brk, i + 1 - brk);
                        }

                        beg = brk;
                    }
                    break;
            }

            i++;
        }

        System.arraycopy(text, beg, lineBuffer, end, max - beg);
        end = breakLine(end + (max - beg));
        end = breakLine(end);

        while (end > 0 && lineBuffer[end - 1] == '\n') {
            end--;
            lineCount--;
        }

        lineCount++;
        lineBuffer[end] = 0;
    }

    private static void drawLines(Graphics graphics, int x, int y, int width, boolean center, Object color, int start, int lines) {
        int from = 0;
        int cnt = 0;
        int height = TextRenderer.getHeight();
        int len = StringUtil.charsLength(lineBuffer);
        while (cnt < len && len > from) {
            cnt = StringUtil.indexOfChar(lineBuffer, '\n', from);
            if (cnt == -1) cnt = len;

            if (start > 0) {
                start--;
                from = cnt + 1;
            } else {
                if (lines <= 0) break;
                lines--;
                switch (lineBuffer[from]) {
                    case '\f':
                        TextRenderer.drawCharsAt(graphics, color, lineBuffer, from + 1, cnt - from - 1, x + width, y, 24);
                        break;
                    case '\u000B':
                        TextRenderer.drawCharsAt(graphics, color, lineBuffer, from + 1, cnt - from - 1, x + width / 2, y, 17);
                        break;
                    default:
                        // a form feed inside the line splits it; the rest is drawn right-aligned on the same row
                        boolean split = false;
                        int u = StringUtil.indexOfChar(lineBuffer, '\f', from);
                        if (u != -1 && u < cnt) {
                            cnt = u;
                            split = true;
                        }

                        int v = 0;
                        int w = 20;
                        if (center) {
                            v = width / 2;
                            w = 17;
                        }

                        TextRenderer.drawCharsAt(graphics, color, lineBuffer, from, cnt - from, x + v, y, w);
                        if (split) {
                            cnt--;
                            y -= height;
                            lines++;
                        }
                }

                y += height;
                from = cnt + 1;
            }
        }
    }

    private static void cycleChar(int delta) {
        int i = 0;
        char c = nameChars[cursor];
        char[] chars = ResourceManager.getChars(1644102018);

        for (int j = 0; j < chars.length; j++) {
            if (chars[j] == c) {
                i = j;
                break;
            }
        }

        i = (i + delta + chars.length) % chars.length;
        nameChars[cursor] = chars[i];
    }

    public static void handleInput(int delta) {
        boolean next = false;
        tick += delta;

        if ((Game.keyFlags & 256) != 0 && scrollPos > 0) {
            scrollPos--;
        }

        if ((Game.keyFlags & 128) != 0 && scrollPos < maxScroll) {
            scrollPos++;
        }

        switch (mode) {
            case 0:
            default:
                break;
            case 1:
                break;
            case 2:
                if ((Game.keyFlags & 0x60) != 0) {
                    optionIndex = 1 - optionIndex;
                }

                if (finished && (Game.keyFlags & 0x2200000) != 0) {
                    optionIndex = 1;
                }

                break;
            case 3:
                if ((Game.keyFlags & 0x40) != 0) {
                    cursor = (cursor + 3 - 1) % 3;
                }

                if ((Game.keyFlags & 0x20) != 0) {
                    cursor = (cursor + 1) % 3;
                }

                if ((Game.keyFlags & 256) != 0) {
                    cycleChar(1);
                }

                if ((Game.keyFlags & 128) != 0) {
                    cycleChar(-1);
                }

                if ((Game.keyFlags & 0x400010) != 0 && cursor < 2) {
                    cursor++;
                    next = true;
                }

                if ((Game.keyFlags & 0x2200000) != 0 && cursor > 0) {
                    cursor--;
                    next = true;
                }

                break;
        }

        if (mode == 1) {
            if (!next && finished && (Game.keyFlags & 0x400010) != 0) {
                LevelData.needsRedraw = true;
                active = false;
                textColor = null;
                Game.setSoftKeyIndices(4);
            }
        } else if (!next && finished && ((Game.keyFlags & 0x400010) != 0 || (Game.keyFlags & 0x2200000) != 0)) {
            LevelData.needsRedraw = true;
            active = false;
            textColor = null;
            Game.setSoftKeyIndices(4);
        }
    }

    static {
        allocateBuffer();
    }

    private static void allocateBuffer() {
        lineBuffer = new char[1201];
    }
}
