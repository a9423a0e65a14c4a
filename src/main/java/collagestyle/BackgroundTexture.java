package collagestyle;

/**
 * A background pattern drawn from a tiled drawable.
 */
public class BackgroundTexture implements BackgroundPattern {
  private final String name;
  private final int drawableId;
  private final float darkening;

  /**
   * @param darkening how much the texture is darkened, 0 for none.
   */
  public BackgroundTexture(String name, int drawableId, float darkening) {
    this.name = name;
    this.drawableId = drawableId;
    this.darkening = darkening;
  }

  public String getName() {
    return name;
  }

  public int getDrawableId() {
    return drawableId;
  }

  public float getDarkening() {
    return darkening;
  }

  @Override
  public String getPatternId() {
    return name;
  }
}
