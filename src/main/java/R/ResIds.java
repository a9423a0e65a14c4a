/*
 * Holds a single integer resource identifier, fixed once by the static initializer below.
 */
package R;

public abstract class ResIds {

    public static final int resId;

    static {
        resId = 2131297416;
    }
}
