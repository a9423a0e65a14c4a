package com.ixneren.common.android.textrendering;

import android.graphics.Color;

/**
 * What TextRenderer draws: the text and hint, font, colours, outline, alignment, padding and an
 * optional speech bubble. Saved as JSON (Gson) with text images.
 */
public class TextSpec {
  private String text;
  private String hint;
  private String fontName;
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
