package com.ixneren.content.catalog;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test data for content packs: packs added to the app's catalog, pack archives as the pack server
 * serves them.
 */
public final class PackFixtures {
  private static final AtomicInteger count = new AtomicInteger();

  private PackFixtures() {
  }

  /** A pack id no other test uses (the catalog and pack state live as long as the test JVM). */
  public static String uniqueId(String prefix) {
    return prefix + "_" + count.incrementAndGet();
  }

  /** One catalog pack with one sticker, as JSON; extra holds more fields, e.g. "\"isLocked\":true,". */
  public static String pack(String id, String description, String extra) {
    return "{" + extra + "\"id\":\"" + id + "\",\"description\":\"" + description + "\","
        + "\"iconUri\":{\"uri\":\"res://pack_icon_party\"},\"tag\":\"stickers\",\"items\":["
        + "{\"id\":\"" + id + "_sticker\",\"type\":\"stickers\",\"contentPackId\":\"" + id + "\","
        + "\"assetUri\":{\"uri\":\"ext://" + id + ".png\"},\"iconUri\":{\"uri\":\"ext://" + id + ".png\"}}]}";
  }

  /** Adds packs (JSON objects as made by pack) to the app's catalog. */
  public static void addToCatalog(Context context, String... packs) throws IOException {
    Catalog extra = Catalog.fromJson("{\"contentPacks\":[" + String.join(",", packs) + "]}");
    CatalogProvider.getInstance(context).getCatalog().addAll(extra.getAllContentPacks());
  }

  /** A pack archive (.czip): the hex MD5 of the zip, then the zip of the entries (path to bytes). */
  public static byte[] czip(Map<String, byte[]> entries) throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        out.putNextEntry(new ZipEntry(entry.getKey()));
        out.write(entry.getValue());
        out.closeEntry();
      }
    }
    byte[] md5 = MessageDigest.getInstance("MD5").digest(zip.toByteArray());
    ByteArrayOutputStream czip = new ByteArrayOutputStream();
    czip.write(String.format("%032x", new BigInteger(1, md5)).getBytes("US-ASCII"));
    czip.write(zip.toByteArray());
    return czip.toByteArray();
  }

  /** Runs the main looper until done, for at most 10 s of real time (background work goes on). */
  public static void runUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(20);
    }
  }
}
