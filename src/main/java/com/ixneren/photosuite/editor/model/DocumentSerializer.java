/*
 * serialize and deserialize use the same six keys, so a key renamed in one must be renamed in the
 * other; frameId is the only key that may be absent.
 */
package com.ixneren.photosuite.editor.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes a Document as the JSON text of its "def2" file.
 */
public abstract class DocumentSerializer {

  public static String serialize(Document document) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("editedImagePath", document.getEditedImagePath());
    // putOpt skips a null frame id, so the key is left out rather than written as null.
    json.putOpt("frameId", document.getFrameId());
    json.put("backgroundX", document.getBackgroundX());
    json.put("backgroundY", document.getBackgroundY());
    json.put("backgroundScale", document.getBackgroundScale());
    json.put("toolSize", document.getToolSize());
    return json.toString();
  }

  /**
   * Throws JSONException for text that is not a whole document.
   */
  public static Document deserialize(String text) throws JSONException {
    JSONObject json = new JSONObject(text);
    Document document = new Document(json.getString("editedImagePath"));
    // A missing frameId reads back as null, matching what serialize leaves out.
    document.setFrameId(json.optString("frameId", null));
    // getDouble throws when a key is missing or not a number; the cast narrows each value back to
    // the float it was stored from.
    document.setBackgroundTransform((float) json.getDouble("backgroundX"),
        (float) json.getDouble("backgroundY"), (float) json.getDouble("backgroundScale"));
    document.setToolSize(json.getInt("toolSize"));
    return document;
  }
}
