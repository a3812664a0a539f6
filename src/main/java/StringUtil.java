/**
 * Builds '\0'-terminated char text in the shared 1201-char buffer, with writePos as the append
 * cursor, and offers helpers for terminated char arrays and String formatting. Callers reset,
 * append pieces, then read buffer up to its terminator; every append rewrites the terminator just
 * past the new end, and the next append overwrites it.
 */
public final class StringUtil {

    public static char[] buffer;

    public static char[] digitBuffer = new char[12];

    public static int writePos;

    /**
     * Only moves the cursor; old contents stay until overwritten.
     */
    public static void reset() {
        writePos = 0;
    }

    public static void appendChar(char c) {
        buffer[writePos++] = c;
        buffer[writePos] = '\0';
    }

    public static void appendResource(int id) {
        appendChars(ResourceManager.getChars(id));
    }

    /**
     * Copies only up to str's terminator.
     */
    private static void appendChars(char[] str) {
        int len = charsLength(str);
        System.arraycopy(str, 0, buffer, writePos, len);
        writePos += len;
        buffer[writePos] = '\0';
    }

    public static void appendString(String str) {
        for (int i = 0; i < str.length(); i++) {
            buffer[writePos++] = str.charAt(i);
        }
        buffer[writePos] = '\0';
    }

    public static void appendInt(int value) {
        appendChars(intToChars(value));
    }

    // Writes the decimal digits into the shared digitBuffer, terminated by '\0'.
    public static char[] intToChars(int value) {
        int offset = 0;
        if (value < 0) {
            value = -value;
            digitBuffer[offset++] = '-';
        }

        int n = value;
        int digits = 0;

        // The do-while counts at least one digit, so 0 becomes "0"; for -42, offset is 1, digits
        // is 2 and the buffer holds '-', '4', '2', '\0'.
        do {
            n /= 10;
            digits++;
        } while (n > 0);

        digitBuffer[offset + digits] = '\0';

        while (digits-- > 0) {
            digitBuffer[offset + digits] = (char) (48 + value % 10);
            value /= 10;
        }

        // The same array is returned on every call, so its text is replaced by the next call.
        return digitBuffer;
    }

    public static int charsLength(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\0') return i;
        }

        return chars.length;
    }

    public static int indexOfChar(char[] chars, char c, int start) {
        for (int i = start; i < chars.length; i++) {
            char current = chars[i];
            if (current == c) return i;
            // Stops at the terminator, so a match after '\0' is not found.
            if (current == '\0') return -1;
        }

        return -1;
    }

    // Reads two chars of the string as one 32-bit value.
    public static int readIntAt(String blob, int index) {
        // The char at 2*index gives the high 16 bits and the next char the low 16; index 1 reads
        // chars 2 and 3.
        return blob.charAt(index << 1) << 16 | blob.charAt((index << 1) + 1);
    }

    public static String concat(String str, int value) {
        return new StringBuffer().append(str).append(value).toString();
    }

    public static boolean parseBool(String str) {
        // Case-insensitive; null gives false.
        return str != null && str.toLowerCase().equals("true");
    }

    public static String formatArgs(String format, String[] args) {
        for (int i = 0; i < args.length; i++) {
            format = replaceAll(format, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }

        // Placeholders %0s, %1s and onward are replaced in order; any %s left becomes "s".
        return replaceAll(format, "%s", "s");
    }

    public static String replaceAll(String source, String pattern, String replacement) {
        int index;
        // Each pass searches the updated string from its start.
        while ((index = source.indexOf(pattern)) != -1) {
            source = new StringBuffer().append(source.substring(0, index)).append(replacement).append(source.substring(index + pattern.length())).toString();
        }

        return source;
    }

    static {
        allocateBuffer();
    }

    private static void allocateBuffer() {
        buffer = new char[1201];
    }
}
