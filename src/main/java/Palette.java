public final class Palette
{
	// Writes the palette into the PNG at offset 41, where wrapWithOverlay puts an overlay.
	public static void apply(byte[] png, byte[] palette)
	{
		System.arraycopy(palette, 0, png, 41, palette.length);
	}
}
