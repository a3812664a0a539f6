public final class LevelLoader {

    private static Sprite wrapData(byte[] data) {
        return new Sprite(data);
    }

    // Temporarily copies overlay into base at offset 41, builds the resource, then restores base.
    private static Sprite wrapWithOverlay(byte[] base, byte[] overlay) {
        // Base must be at least 41 plus overlay.length bytes long, or the copies throw.
        int headerLen = 41;
        int cleanLen = overlay.length;
        byte[] backup = new byte[cleanLen];
        System.arraycopy(base, headerLen, backup, 0, cleanLen);
        System.arraycopy(overlay, 0, base, headerLen, cleanLen);
        // Base is restored straight after this call, so whatever Sprite needs from the
        // overlaid bytes has to be taken during construction.
        Sprite result = wrapData(base);
        System.arraycopy(backup, 0, base, headerLen, cleanLen);
        return result;
    }

    public static Sprite loadLevel(int index) {
        // Entries of this type hold a pair of indices, base then overlay, read as consecutive
        // 32-bit values.
        if (ResourceManager.getType(index) == 100663296) {
            int subIdx = ResourceManager.getIndex(index);
            byte[] base = ResourceManager.getBytes(StringUtil.readIntAt("\0\0", subIdx));
            byte[] overlay = ResourceManager.getBytes(StringUtil.readIntAt("\0\0", subIdx + 1));
            return wrapWithOverlay(base, overlay);
        }
        return wrapData(ResourceManager.getBytes(index));
    }

    public static Sprite loadPair(int baseIdx, int overlayIdx) {
        return wrapWithOverlay(ResourceManager.getBytes(baseIdx), ResourceManager.getBytes(overlayIdx));
    }
}
