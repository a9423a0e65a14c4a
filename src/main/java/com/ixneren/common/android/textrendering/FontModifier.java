/*
 * Names the four bold and italic combinations; getFontModifier returns the constant whose flags
 * equal both arguments.
 */
package com.ixneren.common.android.textrendering;

/**
 * Style of a font within its family.
 */
public enum FontModifier {
  /**
   * TextSpec parcels the ordinal, so reordering or inserting constants changes what saved parcels
   * read back as.
   */
  REGULAR(false, false),
  BOLD(true, false),
  ITALIC(false, true),
  BOLD_ITALIC(true, true);

  private final boolean bold;
  private final boolean italic;

  FontModifier(boolean bold, boolean italic) {
    this.bold = bold;
    this.italic = italic;
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public static FontModifier getFontModifier(boolean bold, boolean italic) {
    for (FontModifier m : values()) {
      if (m.bold == bold && m.italic == italic) {
        return m;
      }
    }
    return REGULAR;
  }
}
