/*
 * Zips a folder with a subfolder and non-ASCII text, unzips it, and checks the contents, a pinned
 * MD5, that a file already at the target is kept, and deletion of the folder. Also checks that
 * unzipping an entry whose name leads out of the target folder throws IOException and writes
 * nothing outside it, and that FileBackedCache survives save and load while an unreadable cache
 * file is refused and deleted.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void zippedFolderUnzipsToTheSameFiles() throws Exception {
    String src = tmp.newFolder("src").getPath();
    new File(src, "sub").mkdirs();
    // "älpha" checks that non-ASCII text survives writing, zipping, unzipping and reading.
    FileUtils.writeStringToFile(FileUtils.joinPaths(src, "a.txt"), "älpha");
    // The leading slash on the second part must still give src/sub/b.txt, as the later read from
    // dest/sub/b.txt shows.
    FileUtils.writeStringToFile(FileUtils.joinPaths(src, "/sub/b.txt"), "beta");
    String zip = new File(tmp.getRoot(), "pack.zip").getPath();

    // Source given with a trailing slash; the entries still unzip as a.txt and sub/b.txt directly
    // under dest.
    FileUtils.zipPaths(zip, src + "/");
    String dest = FileUtils.concatPath(tmp.getRoot().getPath(), "dest");
    FileUtils.unzipFile(zip, dest, false);

    assertEquals("älpha", FileUtils.readTextFile(dest + "/a.txt"));
    assertEquals("beta", FileUtils.readTextFile(dest + "/sub/b.txt"));
    assertTrue(FileUtils.pathExists(dest + "/sub"));
    // MD5 of the unzipped file, pinned as an uppercase hex string.
    assertEquals("987BCAB01B929EB2C07877B224215C92", FileUtils.getFileMd5(dest + "/sub/b.txt"));

    FileUtils.writeStringToFile(dest + "/a.txt", "kept");
    // With the same false flag, the second unzip leaves the changed a.txt as it is.
    FileUtils.unzipFile(zip, dest, false);
    assertEquals("kept", FileUtils.readTextFile(dest + "/a.txt"));
    assertTrue(FileUtils.deleteDirectoryByPath(dest));
    assertFalse(FileUtils.exists(dest));
  }

  @Test
  public void entryLeavingTheTargetFolderIsRefused() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(bytes)) {
      // The entry's name climbs one level above the target folder.
      out.putNextEntry(new ZipEntry("../evil.txt"));
      out.write(1);
    }
    String dest = tmp.newFolder("dest").getPath();
    try {
      FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest, true);
      // fail() throws an AssertionError, which the IOException catch does not catch, so a missing
      // exception fails the test.
      fail();
    } catch (IOException e) {
      // Nothing may be written to the folder above dest, where the entry's name points.
      assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }
  }

  @Test
  public void cacheFileSurvivesReloadAndCorruptFileIsDropped() throws Exception {
    String path = new File(tmp.getRoot(), "info.cache").getPath();
    FileBackedCache cache = new FileBackedCache(path);
    cache.put("clip.mp4", 1500L);
    cache.save();

    FileBackedCache reloaded = new FileBackedCache(path);
    assertTrue(reloaded.load());
    // Compared as Objects, so the reloaded value must be a Long equal to 1500.
    assertEquals(1500L, reloaded.get("clip.mp4"));

    FileUtils.writeStringToFile(path, "not a map");
    // An unreadable cache file makes load return false and is deleted.
    assertFalse(new FileBackedCache(path).load());
    assertFalse(FileUtils.exists(path));
  }
}
