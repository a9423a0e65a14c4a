/*
 * Plain mutable holder: each setter stores its value unchanged and each getter returns it.
 * Defaults are REGULAR style, black text and outline, a white bubble with a black outline, and an
 * outline factor of 1. writeToParcel and CREATOR must list the fields in the same order, with the
 * style stored as its FontModifier ordinal and bubbleMirror as 1 or 0.
 */
package com.ixneren.common.android.textrendering;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What TextRenderer draws: the text and hint, font, colours, outline, alignment, padding and an
 * optional speech bubble. Saved as JSON (Gson) with text images, and passed between screens as a
 * Parcelable.
 */
public class TextSpec implements Parcelable {
  private String text;
  private String hint;
  private String fontName;
  /**
   * writeToParcel calls ordinal() on this, so it must not be null when the spec is parcelled.
   */
  private FontModifier fontModifier = FontModifier.REGULAR;
  private int padding;
  /** 0 left, 1 centre, 2 right. */
  private int textAlign;
  private int textColor = Color.BLACK;
  private int strokeColor = Color.BLACK;
  /** Outline width as a fraction of the font size; 0 for none. */
  private float relativeStrokeWidth;
  /** 0 for no bubble, else a BubbleFactory id. */
  private int bubbleId;
  private int bubbleColor = Color.WHITE;
  private int bubbleStrokeColor = Color.BLACK;
  /** Thickness of the bubble's outline, 1 normal. */
  private float bubbleWidthFactor = 1f;
  private boolean bubbleMirror;

  /**
   * Reads fields in exactly the order writeToParcel writes them; a field added to one side but not
   * the other shifts every later read.
   */
  public static final Parcelable.Creator<TextSpec> CREATOR = new Parcelable.Creator<TextSpec>() {
    @Override
    public TextSpec createFromParcel(Parcel in) {
      TextSpec spec = new TextSpec();
      spec.text = in.readString();
      spec.hint = in.readString();
      spec.fontName = in.readString();
      // Looks the constant up by the ordinal written in writeToParcel, so FontModifier must keep
      // its declaration order between writer and reader.
      spec.fontModifier = FontModifier.values()[in.readInt()];
      spec.padding = in.readInt();
      spec.textAlign = in.readInt();
      spec.textColor = in.readInt();
      spec.strokeColor = in.readInt();
      spec.relativeStrokeWidth = in.readFloat();
      spec.bubbleId = in.readInt();
      spec.bubbleColor = in.readInt();
      spec.bubbleStrokeColor = in.readInt();
      spec.bubbleWidthFactor = in.readFloat();
      // Any nonzero int is true, matching the 1 or 0 written for bubbleMirror.
      spec.bubbleMirror = in.readInt() != 0;
      return spec;
    }

    @Override
    public TextSpec[] newArray(int size) {
      return new TextSpec[size];
    }
  };

  @Override
  public int describeContents() {
    // The parcel holds no file descriptors, so no content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // Parcel strings may be null, so unset text, hint and font name come back as null.
    out.writeString(text);
    out.writeString(hint);
    out.writeString(fontName);
    out.writeInt(fontModifier.ordinal());
    out.writeInt(padding);
    out.writeInt(textAlign);
    out.writeInt(textColor);
    out.writeInt(strokeColor);
    out.writeFloat(relativeStrokeWidth);
    out.writeInt(bubbleId);
    out.writeInt(bubbleColor);
    out.writeInt(bubbleStrokeColor);
    out.writeFloat(bubbleWidthFactor);
    out.writeInt(bubbleMirror ? 1 : 0);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getHint() {
    return hint;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public FontModifier getFontModifier() {
    return fontModifier;
  }

  public void setFontModifier(FontModifier fontModifier) {
    this.fontModifier = fontModifier;
  }

  public int getPadding() {
    return padding;
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }

  public int getTextAlign() {
    return textAlign;
  }

  /**
   * Stored as given; nothing keeps it within 0 to 2.
   */
  public void setTextAlign(int textAlign) {
    this.textAlign = textAlign;
  }

  public int getTextColor() {
    return textColor;
  }

  public void setTextColor(int textColor) {
    this.textColor = textColor;
  }

  public int getStrokeColor() {
    return strokeColor;
  }

  public void setStrokeColor(int strokeColor) {
    this.strokeColor = strokeColor;
  }

  public float getRelativeStrokeWidth() {
    return relativeStrokeWidth;
  }

  public void setRelativeStrokeWidth(float relativeStrokeWidth) {
    this.relativeStrokeWidth = relativeStrokeWidth;
  }

  public int getBubbleId() {
    return bubbleId;
  }

  /**
   * Stored as given; nothing checks that the id is 0 or one of the BubbleFactory ids.
   */
  public void setBubbleId(int bubbleId) {
    this.bubbleId = bubbleId;
  }

  public int getBubbleColor() {
    return bubbleColor;
  }

  public void setBubbleColor(int bubbleColor) {
    this.bubbleColor = bubbleColor;
  }

  public int getBubbleStrokeColor() {
    return bubbleStrokeColor;
  }

  public void setBubbleStrokeColor(int bubbleStrokeColor) {
    this.bubbleStrokeColor = bubbleStrokeColor;
  }

  public float getBubbleWidthFactor() {
    return bubbleWidthFactor;
  }

  public void setBubbleWidthFactor(float bubbleWidthFactor) {
    this.bubbleWidthFactor = bubbleWidthFactor;
  }

  public boolean isBubbleMirror() {
    return bubbleMirror;
  }

  public void setBubbleMirror(boolean bubbleMirror) {
    this.bubbleMirror = bubbleMirror;
  }
}
