package geometry;

/**
 * The photo editor tools' name for {@link Interpolation}.
 */
public abstract class MathUtil extends Interpolation {
}
