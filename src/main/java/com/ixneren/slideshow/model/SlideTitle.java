package com.ixneren.slideshow.model;

import com.ixneren.common.android.textrendering.FontModifier;

import java.util.Objects;

/**
 * The title of a slide: its text, the name of its title style (an app.textanimation effect), a
 * colour and a font. Saved with Gson; the field names are the JSON keys.
 */
public class SlideTitle {

    private String text;
    private String styleId;
    /** 0 means the style's default colour. */
    private int color;
    private String fontName;
    private FontModifier fontModifier;

    public SlideTitle(String text, String styleId) {
        this.text = text;
        this.styleId = styleId;
    }

    public String getText() {
        return text;
    }

    /**
     * The name of the title style, as SlideEffect.getName() gives it.
     */
    public String getStyleId() {
        return styleId;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public FontModifier getFontModifier() {
        return fontModifier;
    }

    public void setFont(String fontName, FontModifier fontModifier) {
        this.fontName = fontName;
        this.fontModifier = fontModifier;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SlideTitle)) {
            return false;
        }
        SlideTitle other = (SlideTitle) obj;
        return color == other.color && Objects.equals(text, other.text)
                && Objects.equals(styleId, other.styleId) && Objects.equals(fontName, other.fontName)
                && fontModifier == other.fontModifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, styleId, color, fontName, fontModifier);
    }
}
