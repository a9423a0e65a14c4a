package com.ixneren.photosuite.games;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.ixneren.common.android.AppInfo;

import levels.RemoteRepository;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What the game tests share: the files they serve from the local stand-in server, waiting for
 * the games' background downloads, and the apps that their results are shared to.
 */
public final class GameData {
  private GameData() {
  }

  public static void writeImage(File file, int width, int height, int rgb) throws IOException {
    file.getParentFile().mkdirs();
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ImageIO.write(image, "png", file);
  }

  public static void writeText(File file, String text) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** Runs the main looper's due work until done holds, for at most 10 s. */
  public static void runUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("timed out", done.getAsBoolean());
  }

  /** The repositories are process singletons; each test starts with a new one. */
  public static void resetInstance(Class<?> singleton) throws ReflectiveOperationException {
    Field instance = singleton.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** Whether the repository singleton has been made (without making it) and has its levels. */
  public static boolean hasLoaded(Class<? extends RemoteRepository> singleton) {
    try {
      Field instance = singleton.getDeclaredField("instance");
      instance.setAccessible(true);
      RemoteRepository repository = (RemoteRepository) instance.get(null);
      return repository != null && repository.hasLevels();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** WhatsApp on the device: the app that the result screens offer to share to. */
  public static void installWhatsApp(Context context) {
    PackageInfo whatsapp = new PackageInfo();
    whatsapp.packageName = "com.whatsapp";
    whatsapp.applicationInfo = new ApplicationInfo();
    whatsapp.applicationInfo.packageName = "com.whatsapp";
    whatsapp.applicationInfo.nonLocalizedLabel = "WhatsApp";
    shadowOf(context.getPackageManager()).installPackage(whatsapp);
  }

  /** A mail app that takes the shared image, for the share sheet to list. */
  public static void addMailApp(Context context, Uri image) {
    ArrayList<Uri> uris = new ArrayList<>();
    uris.add(image);
    ResolveInfo mail = new ResolveInfo();
    mail.activityInfo = new ActivityInfo();
    mail.activityInfo.packageName = "org.example.mail";
    mail.activityInfo.name = "org.example.mail.Share";
    mail.activityInfo.applicationInfo = new ApplicationInfo();
    mail.activityInfo.applicationInfo.packageName = "org.example.mail";
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(
        AppInfo.createPhotoShareIntent(context, uris, ""), mail);
  }
}
