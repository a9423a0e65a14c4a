package app.resources;

/**
 * Android resource ID.
 */
public abstract class StringResIds {
	public static final int STRING_ID = 0x7f0901ea;
}
