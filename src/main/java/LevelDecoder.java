/**
 * Decodes a run-length level stream into a 676-cell grid and answers row and cell-kind questions.
 * decode fills cellFlags with a control code per cell (-1 for empty, -2 for the second cell of
 * each placed entry) and cellValues with an optional payload, and sets the isSpecial and palette
 * header fields; lastRow then scans that grid. rowOf, rowStart and countEmptyBefore work on
 * 14-cell rows, with kindOf classifying cells through Resources.spriteIds rather than the decoded
 * grid.
 */
public final class LevelDecoder {

    public static byte[] cellFlags = new byte[676];

    public static short[] cellValues = new short[676];

    public static boolean isSpecial;

    public static int palette;

    /**
     * Cells 1 to 14 give row 0 and cell 15 gives row 1; cell 0 also gives row 0, since -1/14
     * truncates to 0.
     */
    public static int rowOf(int cell) {
        return (cell - 1) / 14;
    }

    public static int rowStart(int row) {
        if (row == 0) return 0;
        return row * 14 + 1;
    }

    /**
     * Counts cells of kind 0 from cell down to just above its row start, so the row's first cell
     * is never tested; for cell 17, row 1 starts at 15, so cells 17 and 16 are checked.
     */
    public static int countEmptyBefore(int cell) {
        int start = rowStart(rowOf(cell));
        int emptyCount = 0;

        while (cell > start) {
            if (kindOf(cell) == 0) emptyCount++;
            cell--;
        }

        return emptyCount;
    }

    /**
     * Returns 1 to 4 for the listed sprite ids and 0 for any other id or for a cell beyond the
     * spriteIds array.
     */
    public static int kindOf(int cell) {
        int kind = 0;
        if (cell < Resources.spriteIds.length) {
            switch (Resources.spriteIds[cell]) {
                default:
                    if (Resources.spriteIds[cell] == 1661141475) kind = 1;
                    else if (Resources.spriteIds[cell] == 1661141481) kind = 2;
                    else if (Resources.spriteIds[cell] == 1661141482) kind = 3;
                    else if (Resources.spriteIds[cell] == 1661141483) kind = 4;
                    break;
                case 1661141415:
                case 1661141420:
                case 1661141433:
                case 1661141447:
                case 1661141461:
                    kind = 1;
                    break;
                case 1661141425:
                case 1661141439:
                case 1661141453:
                case 1661141467:
                    kind = 2;
                    break;
                case 1661141426:
                case 1661141440:
                case 1661141454:
                case 1661141468:
                    kind = 3;
                    break;
                case 1661141427:
                case 1661141441:
                case 1661141455:
                case 1661141469:
                    kind = 4;
            }
        }

        return kind;
    }

    public static void decode(byte[] data) {
        for (int i = 0; i < 676; i++) {
            cellFlags[i] = -1;
            cellValues[i] = 0;
        }

        int cell = 0;
        int ctrl = -1;

        byte flags;
        // Bit 0 of the first byte sets isSpecial and bits 1 to 3 give a palette from 0 to 7.
        isSpecial = ((flags = data[0]) & 1) != 0;
        palette = flags >> 1 & 7;
        // cell data starts after the two header bytes and data[1] four-byte entries
        int pos = 2 + data[1] * 4;
        while (cell < 676) {
            int runCount = 1;
            int runKey;
            // Keys below 31 select control code ctrl for one cell; 31 to 56 skip 1 to 26 cells, so
            // 33 skips 3; 57 to 64 emit nothing but keep ctrl; 65 and up repeat the current ctrl
            // key-64 times.
            if ((runKey = data[pos++] & 255) < 31) {
                ctrl = runKey;
            } else if (runKey < 57) {
                ctrl = -1;
                runCount = runKey - 31 + 1;
            } else if (runKey < 65) {
                runCount = 0;
            } else {
                runCount = runKey - 65 + 1;
            }

            // Skipped cells keep the -1 written by the reset loop.
            if (ctrl == -1) {
                cell += runCount;
                continue;
            }

            for (int j = 0; j < runCount; j++) {
                int value = 0;

                // some cell types carry a one- or two-byte value
                switch (ctrl) {
                    // Falls through, so 13 and 22 read a high byte then a low byte, big-endian,
                    // while 21, 24 and 30 read only the low byte.
                    case 13:
                    case 22:
                        value = (data[pos++] & 255) << 8;
                    case 21:
                    case 24:
                    case 30:
                        value |= data[pos++] & 255;
                        break;
                }

                cellValues[cell] = (short) value;
                cellFlags[cell++] = (byte) ctrl;
                // Each entry takes two cells, so a repeat run of 3 advances cell by 6.
                cellFlags[cell++] = -2;
            }
        }
    }

    public static int lastRow() {
        for (int i = 675; i >= 0; i--) {
            if (cellFlags[i] != -1) {
                // Rows here are 26 cells wide, not the 14 used by rowOf; -1 is returned when every
                // cell is empty.
                return i / 26;
            }
        }

        return -1;
    }
}
