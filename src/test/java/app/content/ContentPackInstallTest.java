/*
 * Each test starts a stub pack server on a temporary folder and sets up the pack registry again
 * with the server's base URL, the packs folder and a callback that appends each installed pack id
 * to `installed`. The catalog test only reads the catalog that ships with the app. The install
 * tests write an archive named after the pack id into the server folder, call the installer, and
 * then check its result, its installed flag, the callback list, the progress reports and the files
 * on disk. The server is started before each test and stopped after it, so no server state carries
 * over.
 */
package app.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.content.catalog.CatalogProvider;
import com.ixneren.content.catalog.ContentPack;
import com.ixneren.content.catalog.PackFixtures;
import com.ixneren.stubserver.StubServer;

import app.util.BitmapCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pack catalog that ships with the app, and installing a pack: its archive is downloaded from
 * the pack server, checked and unpacked into the packs folder, and its items become available.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPackInstallTest {
  /**
   * Root folder the stub server serves; a test writes "<id>.czip" here before it installs pack
   * "<id>".
   */
  @Rule public TemporaryFolder serverFolder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();
  private StubServer server;
  /**
   * Filled by the install callback given to the registry; the tests expect it to hold exactly the
   * ids that installed successfully.
   */
  private final List<String> installed = new ArrayList<>();

  @Before
  public void startServer() throws Exception {
    server = StubServer.start(serverFolder.getRoot(), 0);
    // As at start-up, with the pack server's address as the pack base URL.
    ContentPackRegistry.getInstance().init(context, server.getBaseUrl(), AppStoragePaths.getPacksDir(context),
        installed::add);
  }

  @After
  public void stopServer() {
    // Stopped after every test, so the next test starts its own server and sets up the registry
    // again.
    server.stop();
  }

  @Test
  public void theShippedCatalogListsItsPacks() {
    // "hearts" comes from the shipped catalog, not from the server, so this test needs no archive.
    ContentPack hearts = CatalogProvider.getInstance(context).getCatalog().getPackById("hearts");
    assertNotNull(hearts);
    assertEquals("Hearts", hearts.getDescription(context));
    assertEquals(2, hearts.getItems().size());
    assertTrue(CatalogProvider.getInstance(context).getCatalog().getPackById("party").isLocked());
  }

  @Test
  public void installsAPackFromTheServerIntoThePacksFolder() throws Exception {
    // The two payloads differ only in their last byte, so a swapped or mixed-up file fails the
    // byte comparison below.
    byte[] red = {(byte) 0x89, 'P', 'N', 'G', 1};
    byte[] pink = {(byte) 0x89, 'P', 'N', 'G', 2};
    // A LinkedHashMap keeps the two entries in insertion order when the fixture builds the
    // archive.
    Map<String, byte[]> files = new LinkedHashMap<>();
    files.put("stickers/heart_red.png", red);
    files.put("stickers/heart_pink.png", pink);
    Files.write(new File(serverFolder.getRoot(), "hearts.czip").toPath(), PackFixtures.czip(files));

    ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();
    List<Object> progress = new ArrayList<>();
    // install returns true on success, and the callback receives each progress value as an Object.
    assertTrue(installer.install(context, "hearts", new BitmapCallback() {
      @Override
      public void onResult(Object percent) {
        progress.add(percent);
      }
    }));

    assertTrue(installer.isInstalled("hearts"));
    assertEquals(List.of("hearts"), installed);
    // The last report is compared with a boxed Integer 100, so it must be an Integer equal to 100;
    // a Long or Float of the same value would not match.
    assertEquals(100, progress.get(progress.size() - 1));
    // Each entry lands at the pack file path for its relative name inside the archive, with its
    // bytes unchanged.
    assertArrayEquals(red, Files.readAllBytes(new File(AppStoragePaths.getPackFile(context, "stickers/heart_red.png")).toPath()));
    assertArrayEquals(pink, Files.readAllBytes(new File(AppStoragePaths.getPackFile(context, "stickers/heart_pink.png")).toPath()));
    // Once installed, the sticker can be found by its bare name, without folder or extension.
    assertNotNull(ContentRepository.getInstance(context).getSticker("heart_red"));
  }

  @Test
  public void aDamagedArchiveIsNotInstalled() throws Exception {
    byte[] archive = PackFixtures.czip(Map.of("stickers/party_hat.png", new byte[] {1, 2, 3}));
    // XOR-ing one byte thirty from the end alters the archive after packing, so the installer's
    // check has to reject it.
    archive[archive.length - 30] ^= 0x55;
    Files.write(new File(serverFolder.getRoot(), "party.czip").toPath(), archive);

    ContentPackInstaller installer = ContentPackRegistry.getInstance().getInstaller();
    // A null progress callback is accepted, and the damaged archive makes install return false.
    assertFalse(installer.install(context, "party", null));
    assertFalse(installer.isInstalled("party"));
    assertTrue(installed.isEmpty());
    // Nothing from the damaged archive is left in the packs folder.
    assertFalse(new File(AppStoragePaths.getPackFile(context, "stickers/party_hat.png")).exists());
  }
}
