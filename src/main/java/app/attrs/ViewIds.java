package app.attrs;

/**
 * View ID constants, each named after its hexadecimal ID.
 */
public abstract class ViewIds {

    /**
     * Each value equals the hexadecimal in its name: 0x7F090196 is 2131296662.
     */
    public static final int VIEW_7F090196 = 2131296662;
    public static final int VIEW_7F0903EF = 2131297263;
    public static final int VIEW_7F09048D = 2131297421;
}
