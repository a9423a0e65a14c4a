/*
 * Parses an image manifest from a JSON object, reading its type string and its files value as
 * text, which Gson turns into a String array. Malformed input is reported with its full text
 * before the JSONException is rethrown.
 */
package com.ixneren.photopicker;

import com.google.gson.Gson;
import com.ixneren.common.android.ReporterHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageManifest {
	
	private String type;
	private String files[];
	
	public static ImageManifest parse(String json) throws JSONException {
		ImageManifest result = new ImageManifest();
		
		try {
			JSONObject jo = new JSONObject(json);
			result.type = jo.getString("type");
			result.files = (new Gson()).fromJson(jo.getString("files"), String[].class);
		} catch (JSONException jsonException) {
			ReporterHolder.getReporter().reportMessage("json: " + json);
			throw jsonException;
		}
		return result;
	}

	public String[] getFiles() {
		return files;
	}

}
