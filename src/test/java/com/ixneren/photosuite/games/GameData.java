package com.ixneren.photosuite.games;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * What the game tests share: the files they serve from the local stand-in server, and waiting for
 * the games' background downloads.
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

  /** The first view of the given type under root, or null. */
  public static <T extends View> T find(View root, Class<T> type) {
    if (type.isInstance(root)) {
      return type.cast(root);
    }
    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
