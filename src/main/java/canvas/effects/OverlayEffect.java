package canvas.effects;

/**
 * Base class of the colour overlays drawn over a transition (outlines, lines, shapes), as opposed
 * to the Alpha8Effect masks that cut the clip.
 */
public abstract class OverlayEffect extends ArgbEffect {
}
