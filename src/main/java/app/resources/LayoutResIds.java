package app.resources;

/**
 * Android resource ID.
 */
public abstract class LayoutResIds {
	public static final int LAYOUT_ID = 0x7f0403cd;
}
