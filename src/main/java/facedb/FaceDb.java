package facedb;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.media.model.ImageAreaOfInterest2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The faces found in the device's images: image path to its face rectangles (relative to the
 * image size; an empty list means scanned, no faces). Kept as a JSON file in external storage, so
 * that a scan is done once per image.
 */
public class FaceDb {
  private static final String TAG = "FaceDb";
  private static final FaceDb instance = new FaceDb();

  private Map<String, List<ImageAreaOfInterest2>> faces = new HashMap<>();
  private boolean loaded;

  public static FaceDb getInstance() {
    return instance;
  }

  private static File getFile() {
    return new File(new File(Environment.getExternalStorageDirectory(), ".ixneren"), "facedb.json");
  }

  /**
   * Reads the saved database once. False when its folder can't be made (no external storage).
   */
  public synchronized boolean initialize() {
    if (loaded) {
      return true;
    }
    File file = getFile();
    File dir = file.getParentFile();
    if (!dir.isDirectory() && !dir.mkdirs()) {
      return false;
    }
    if (file.exists()) {
      try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
        Type type = new TypeToken<Map<String, List<ImageAreaOfInterest2>>>() { }.getType();
        Map<String, List<ImageAreaOfInterest2>> saved = new Gson().fromJson(in, type);
        if (saved != null) {
          faces = saved;
        }
      } catch (Exception e) {
        // A broken file is dropped: the images are scanned again.
        Logger2.warn(TAG, "can't read face db: " + e);
      }
    }
    loaded = true;
    return true;
  }

  public synchronized boolean isLoaded() {
    return loaded;
  }

  public void load(Context context) {
    initialize();
  }

  /** True or false once the image was scanned, null before. */
  public synchronized Boolean hasFaces(String path) {
    List<ImageAreaOfInterest2> rects = faces.get(path);
    return rects == null ? null : !rects.isEmpty();
  }

  public synchronized void setFaces(String path, List<ImageAreaOfInterest2> rects) {
    faces.put(path, rects);
  }

  public synchronized void save() throws IOException {
    File file = getFile();
    file.getParentFile().mkdirs();
    File temp = new File(file.getPath() + ".tmp");
    try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
      new Gson().toJson(faces, out);
    }
    if (!temp.renameTo(file)) {
      throw new IOException("can't write " + file);
    }
  }
}
