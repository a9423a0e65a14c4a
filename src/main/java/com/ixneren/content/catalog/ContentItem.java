/*
 * Describes one catalog entry: its id, its type kept as the raw string value, asset and icon URIs,
 * owning pack id, linked packs, attributes and a hidden flag. The nested ContentItemType enum
 * pairs each type with its string form. getType turns the stored string back into a constant
 * through a lookup table built once when the enum loads, falling back to UNKNOWN and reporting an
 * exception when the string is missing or not recognized. getStickerType chooses a type from a
 * Sticker's runtime class.
 */
package com.ixneren.content.catalog;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AnimatedSticker;
import com.ixneren.common.android.media.model.AssetUri;
import com.ixneren.common.android.media.model.FacePartSticker;
import com.ixneren.common.android.media.model.Sticker;

import java.util.HashMap;
import java.util.Map;

/**
 * A content item entry in the {@link Catalog}. 
 */
public class ContentItem {
  private String id;
  private String type;
  private AssetUri assetUri;
  private AssetUri iconUri;
  private String description;
  private String contentPackId;
  private String[] linkedPacks;
  private MultiTypeMap attributes;
  private boolean hidden = false;
  
  /**
   * Field initializers still run here, so an item built this way and then filled field by field
   * without a "hidden" value stays visible.
   */
  public ContentItem() {
  }

  public ContentItem(String id, ContentItemType type, AssetUri assetUri, AssetUri iconUri, String contentPackId, MultiTypeMap attributes) {
    this(id, type, assetUri, iconUri, contentPackId, attributes, false);
  }
  
  public ContentItem(String id, ContentItemType type, AssetUri assetUri,
      AssetUri iconUri, String contentPackId, MultiTypeMap attributes, boolean hidden) {
    this.id = id;
    // Stores the enum's string value, e.g. FACE_PART becomes "faceparts", so constructed items and
    // items filled from JSON hold the same form; type must not be null.
    this.type = type.getValue();
    this.assetUri = assetUri;
    this.iconUri = iconUri;
    this.attributes = attributes;
    this.contentPackId = contentPackId;
    this.hidden = hidden;
  }
  
  /**
   * FacePartSticker is tested before AnimatedSticker, and any other Sticker, including null, falls
   * through to STICKER.
   */
  public static ContentItemType getStickerType(Sticker s) {
    if (s instanceof FacePartSticker) {
      return ContentItemType.FACE_PART;
    } else if (s instanceof AnimatedSticker) {
      return ContentItemType.ANIMATED_STICKER;
    } else {
      return ContentItemType.STICKER;
    }
  }
  
  public AssetUri getAssetUri() {
    return assetUri;
  }
  
  /**
   * Returns the attributes associated with this content item, creating an empty map if none
   * were set.
   *  
   * @return the attributes of this item
   */
  public MultiTypeMap getAttributes() {
    // Creating the map lazily means callers always get a non-null map, and entries they put into
    // it persist on this item.
    if (attributes == null) {
      attributes = new MultiTypeMap();
    }
    return attributes;
  }
  
  /**
   * @return id of the {@link ContentPack} that owns this item
   */
  public String getContentPackId() {
    return contentPackId;
  }
  
  public String getDescription() {
    return description;
  }
  
  public AssetUri getIconUri() {
    return iconUri;
  }
  
  public String getId() {
    return id;
  }
  
  public String[] getLinkedPacks() {
    return linkedPacks;
  }
  
  /**
   * Parses the stored string on every call: "sounds" gives SOUND, "sound" gives UNKNOWN with a
   * reported exception, and null gives UNKNOWN with a different report. The string "UNKNOWN" maps
   * to UNKNOWN without any report.
   */
  public ContentItemType getType() {
    ContentItemType type = ContentItemType.UNKNOWN;
    
    if (this.type != null) {
      ContentItemType t = ContentItemType.fromString(this.type);
      if (t != null) {
        type = t;
      } else {
        ReporterHolder.getReporter().logException(
            new IllegalArgumentException("Bad type [" + this.type +"] for content item " + id));
      }
    } else {
      ReporterHolder.getReporter().logException(
          new IllegalArgumentException("No type for content item " + id));
    }
    
    return type;
  }
  
  /**
   * @return whether this item is hidden or not
   */
  public boolean isHidden() {
    return hidden;
  }
  
  /**
   * Sets the associated content pack id
   * @param contentPackId
   */
  public void setContentPackId(String contentPackId) {
    this.contentPackId = contentPackId;
  }
  
  @Override
  public String toString() {
    return String.format(
        "ContentItem [id=%s, type=%s, assetUri=%s, iconUri=%s, description=%s, "
            + "contentPackId=%s, attributes=%s, hidden=%b]",
        id, type, assetUri, iconUri, description, contentPackId, attributes, hidden);
  }
  
  public static enum ContentItemType {
    STICKER("stickers"),
    ANIMATED_STICKER("animated_stickers"),
    FACE_PART("faceparts"),
    SOUND("sounds"),
    FRAME("frames"),
    FONT("fonts"),
    TEXTURE("textures"),
    PHOTO("photos"),
    VIDEO("videos"),
    UNKNOWN("UNKNOWN");
    
    /**
     * Maps each value string to its constant and is filled by the static block once all constants
     * exist. Lookups are exact and case-sensitive.
     */
    private static Map TYPES_BY_NAME;
    static {
      ContentItemType[] values = ContentItemType.values();
      TYPES_BY_NAME = new HashMap(values.length);
      for (ContentItemType v: values) {
        TYPES_BY_NAME.put(v.value, v);      
      }
    }
    
    private String value;
    
    ContentItemType(String value) {
      this.value = value;
    }
    
    /**
     * Returns null for an unrecognized string or for null, leaving the fallback to callers such as
     * getType.
     */
    public static ContentItemType fromString(String value) {
      return (ContentItemType) TYPES_BY_NAME.get(value);
    }
    
    /**
     * @return the value associated with the type value
     */
    public String getValue() {
      return value;
    }
  }
}
