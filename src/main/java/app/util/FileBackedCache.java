/*
 * Keeps a map in memory that can be written to and read back from a file with Java object
 * serialization. put, get and remove only touch the map, and nothing reaches disk until save
 * writes the whole map. load replaces the map with the file's contents and sets the loaded flag,
 * and every method except isLoaded synchronizes on the instance.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileBackedCache {
  private String path;
  private AtomicBoolean loaded = new AtomicBoolean(false);

  private Map map = new HashMap();

  public FileBackedCache(final String path) {
    this.path = path;
  }

  public synchronized boolean exists() {
    return path != null && new File(path).exists();
  }

  public synchronized Object get(Object key) {
    return map.get(key);
  }

  public boolean isLoaded() {
    return loaded.get();
  }

  /**
   * Any failure, such as a missing file or content that is not a HashMap, lands in the catch. The
   * catch passes the path to FileUtils.deleteFile and returns false without setting the loaded
   * flag.
   */
  public synchronized boolean load() {
    try {
      final FileInputStream fis = new FileInputStream(path);
      try {
        final ObjectInputStream ois = new ObjectInputStream(fis);
        map = (HashMap) ois.readObject();
        ois.close();
      } finally {
        fis.close();
      }
      loaded.set(true);
      return true;
    } catch (Throwable e) {
      FileUtils.deleteFile(path);
      return false;
    }
  }

  public synchronized void put(Object key, Object obj) {
    map.put(key, obj);
  }

  public synchronized Object remove(Object key) {
    return map.remove(key);
  }

  /**
   * Every stored key and value must be serializable, or writeObject throws an IOException out of
   * this method.
   */
  public synchronized void save() throws IOException {
    final FileOutputStream fos = new FileOutputStream(path);
    try {
      final ObjectOutputStream oos = new ObjectOutputStream(fos);
      oos.writeObject(map);
      oos.close();
    } finally {
      fos.close();
    }
  }
}
