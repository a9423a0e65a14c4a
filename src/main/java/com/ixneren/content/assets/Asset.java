/*
 * Holds one media asset's id, type, URI and attributes, built either through the public
 * constructor or by parsing a JSON string in fromJson. fromJson reads "id", "type", the nested
 * "assetUri" object's "uri" and the "attributes" object, storing each attribute value in its
 * string form in a MultiTypeMap. getTags later reads the "tags" entry back from that map.
 */
package com.ixneren.content.assets;

import com.ixneren.common.MultiTypeMap;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.MessageLogger;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.media.model.AssetUri;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * A concrete media asset to be used. 
 */
public class Asset {
  private static final String TAG = Asset.class.getSimpleName();
  public static final String ATTRIBUTE_NATURAL_WIDTH = "naturalWidth";
  public static final String ATTRIBUTE_MONOCHROME = "monochrome";
  
  private String id;
  private String type;
  private AssetUri assetUri;
  private MultiTypeMap attributes;
  
  /**
   * Leaves every field null; fromJson uses it and then fills the fields one at a time.
   */
  Asset() {
  }
  
  public Asset(String id, String type, AssetUri assetUri, MultiTypeMap attributes) {
    super();
    this.id = id;
    this.type = type;
    this.assetUri = assetUri;
    this.attributes = attributes;
  }

  /**
   * Returns null instead of throwing when the text is not valid JSON or a required key is missing,
   * after reporting the raw JSON and the exception, so callers must check for null.
   */
  public static Asset fromJson(String jsonStr) {
    Asset asset = new Asset();
    
    try {
      JSONObject jsonObject = new JSONObject(jsonStr);
      asset.id = jsonObject.getString("id");
      // Expects a nested object, e.g. {"assetUri":{"uri":"..."}}, whose "uri" string
      // AssetUri.fromString parses.
      asset.assetUri = AssetUri.fromString(jsonObject.getJSONObject("assetUri").getString("uri"));
      asset.type = jsonObject.getString("type");
      JSONObject attr = jsonObject.getJSONObject("attributes");
      
      MultiTypeMap multiTypeMap = new MultiTypeMap();
      Iterator<String> iter = attr.keys();
      while (iter.hasNext()) {
        String key = iter.next();
        // String.valueOf stores every value as text, so the JSON number 512 becomes "512", true
        // becomes "true", and a nested object becomes its JSON text.
        String value = String.valueOf(attr.get(key));
        multiTypeMap.put(key, value);
      }
      
      asset.attributes = multiTypeMap;
      return asset;
      
    } catch (Throwable t) {
      MessageLogger logger = ReporterHolder.getReporter();
      logger.logMessage("json: " + jsonStr);
      logger.logException(t);
      Logger2.error(TAG, "Error parsing asset: " + t.getMessage());
    }
    
    return null;
  }
  
  public AssetUri getAssetUri() {
    return assetUri;
  }
  
  public MultiTypeMap getAttributes() {
    return attributes;
  }
  
  public String getId() {
    return id;
  }
  
  public String[] getTags() {
    return attributes.getStringArray("tags");
  }
  
  public String getType() {
    return type;
  }
  public void setAssetUri(AssetUri assetUri) {
    this.assetUri = assetUri;
  }
  
  public void setAttributes(MultiTypeMap attributes) {
    this.attributes = attributes;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  public void setType(String type) {
    this.type = type;
  }
  
  @Override
  public String toString() {
    return String.format("Asset [id=%s, type=%s, assetUri=%s, attributes=%s]", id, type, assetUri,
        attributes);
  }
}
