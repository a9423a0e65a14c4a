/*
 * Builds test images and serves them through a fake media store for Robolectric tests. photo
 * paints a plain background and then either a face from drawFace or a horizontal band, and
 * writeJpeg and addPhoto put images on disk. MediaProvider keeps image, video and audio rows in an
 * in-memory SQLite database filled by its add methods, and answers the app's queries and file
 * opens from those rows. install must run first: it mounts external storage, runs native bitmap
 * decoding once on the calling thread, and registers the provider under the authority media.
 */
package com.ixneren.photopicker;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test media: photos drawn with or without a face, and a MediaStore provider over them.
 */
public final class TestMedia {

  /**
   * Holds only static helpers and a nested provider, so it is never instantiated.
   */
  private TestMedia() {
  }

  /** A cartoon face that OpenCV's frontal-face cascade finds: centre (cx, cy), width w. */
  public static void drawFace(Canvas canvas, float cx, float cy, float w) {
    // Shapes are drawn back to front, each over the last: hair, skin, brows, eye whites, pupils,
    // nose and mouth. The face is 1.3 times as tall as it is wide, so with w = 100 the height is
    // 130 and the skin oval runs from cy - 65 to cy + 65.
    float h = w * 1.3f;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(Color.rgb(60, 40, 30));
    // The hair oval is wider (1.12 w) and reaches higher (0.62 h above the centre, 80.6 when h =
    // 130) than the skin oval. Once the skin oval covers it, only a rim above and beside the face
    // stays visible.
    canvas.drawOval(new RectF(cx - w * 0.56f, cy - h * 0.62f, cx + w * 0.56f, cy + h * 0.08f), p);
    p.setColor(Color.rgb(225, 190, 160));
    canvas.drawOval(new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2), p);
    p.setColor(Color.rgb(60, 40, 30));
    // Stroke width only affects the two brow lines; the ovals are filled because the paint keeps
    // its default fill style.
    p.setStrokeWidth(w * 0.05f);
    canvas.drawLine(cx - w * 0.34f, cy - h * 0.16f, cx - w * 0.1f, cy - h * 0.18f, p);
    canvas.drawLine(cx + w * 0.34f, cy - h * 0.16f, cx + w * 0.1f, cy - h * 0.18f, p);
    p.setColor(Color.WHITE);
    // Eye whites sit just above the centre, between cy - 0.11 h and cy - 0.03 h, and the darker
    // pupils drawn next fill the middle of each one.
    canvas.drawOval(new RectF(cx - w * 0.33f, cy - h * 0.11f, cx - w * 0.11f, cy - h * 0.03f), p);
    canvas.drawOval(new RectF(cx + w * 0.11f, cy - h * 0.11f, cx + w * 0.33f, cy - h * 0.03f), p);
    p.setColor(Color.rgb(40, 30, 20));
    canvas.drawOval(new RectF(cx - w * 0.26f, cy - h * 0.11f, cx - w * 0.17f, cy - h * 0.03f), p);
    canvas.drawOval(new RectF(cx + w * 0.17f, cy - h * 0.11f, cx + w * 0.26f, cy - h * 0.03f), p);
    p.setColor(Color.rgb(190, 150, 120));
    canvas.drawOval(new RectF(cx - w * 0.07f, cy + h * 0.05f, cx + w * 0.07f, cy + h * 0.13f), p);
    p.setColor(Color.rgb(150, 60, 60));
    canvas.drawOval(new RectF(cx - w * 0.18f, cy + h * 0.2f, cx + w * 0.18f, cy + h * 0.27f), p);
  }

  /** A w x h photo: a face of width faceWidth in the middle, or (faceWidth 0) coloured stripes. */
  public static Bitmap photo(int w, int h, float faceWidth) {
    // A new ARGB_8888 bitmap is transparent until drawColor fills it, so every pixel ends up
    // opaque.
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(90, 110, 130));
    if (faceWidth > 0) {
      drawFace(canvas, w / 2f, h / 2f, faceWidth);
    } else {
      Paint p = new Paint();
      p.setColor(Color.rgb(200, 180, 60));
      // Without a face, the band covers the middle third of the height, for example rows 100 to
      // 200 of a 300-pixel-high photo. This gives the image content but no face.
      canvas.drawRect(0, h / 3f, w, h * 2 / 3f, p);
    }
    return bitmap;
  }

  public static File writeJpeg(File file, Bitmap bitmap) throws IOException {
    // Parent folders are created first because FileOutputStream fails on a missing directory. The
    // file is returned so the caller can write it and use it in one expression.
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /** Shown and on the screen (the pager keeps its neighbour pages beside it, off the screen). */
  public static boolean onScreen(View view) {
    // A page laid out beside the screen still passes isShown, which only checks that the view and
    // its ancestors are visible. getGlobalVisibleRect must also report part of the view inside the
    // window.
    return view.isShown() && view.getGlobalVisibleRect(new Rect());
  }

  /**
   * The MediaStore's images, videos and sounds (content://media/external/{images,video,audio}/media),
   * as rows in SQLite, so that the app's queries run as written; a row's file is served as its content.
   */
  public static class MediaProvider extends ContentProvider {
    /**
     * Created in onCreate, with one table per media kind.
     */
    private SQLiteDatabase db;
    /**
     * One counter serves all three tables, so every id is distinct across images, video and audio.
     */
    private long nextId = 1;

    /** Also mounts external storage, as on a device with its media. */
    public static MediaProvider install() {
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Robolectric's native graphics must start on the main thread, before the app's decoders.
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A 4 by 4 striped image is encoded and decoded once here, and the result is discarded.
      photo(4, 4, 0).compress(Bitmap.CompressFormat.PNG, 100, png);
      BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
      return Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
      // A null path gives an in-memory database that lives only as long as this provider instance.
      db = SQLiteDatabase.create(null);
      // The three tables share one schema, so the same query text works against any of them.
      // Columns a kind does not use stay null.
      for (String table : new String[] {"images", "video", "audio"}) {
        db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, bucket_display_name TEXT,"
            + " orientation INTEGER DEFAULT 0, datetaken INTEGER, mime_type TEXT, longitude REAL, latitude REAL,"
            + " duration INTEGER, title TEXT, is_music INTEGER)");
      }
      return true;
    }

    public long addImage(File file, String bucket, long dateTaken) {
      return add("images", file, bucket, dateTaken, "image/jpeg");
    }

    public long addVideo(File file, String bucket, long dateTaken) {
      return add("video", file, bucket, dateTaken, "video/mp4");
    }

    public long addAudio(File file, String bucket, long dateTaken) {
      return addAudio(file, bucket, dateTaken, "audio/mp4", 0);
    }

    /** A sound of the type and length (ms), listed as music under its file name without the extension. */
    public long addAudio(File file, String bucket, long dateTaken, String mime, long durationMs) {
      long id = add("audio", file, bucket, dateTaken, mime);
      ContentValues values = new ContentValues();
      // Strips only the last extension: song.m4a gives song, a.b.mp3 gives a.b, and a name without
      // a dot is kept whole.
      values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
      values.put("is_music", 1);
      values.put("duration", durationMs);
      // Updates the row that add created, so the common columns are set in one place.
      db.update("audio", values, "_id=?", new String[] {String.valueOf(id)});
      return id;
    }

    /** A small PNG photo, written to the public folder dir and added to bucket. */
    public long addPhoto(String dir, String name, String bucket, long dateTaken) throws IOException {
      File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
        // A new bitmap is all transparent, so the file is a blank 16 by 12 PNG.
        Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      return add("images", file, bucket, dateTaken, "image/png");
    }

    private long add(String table, File file, String bucket, long dateTaken, String mime) {
      ContentValues values = new ContentValues();
      // The id is set explicitly. Because _id is INTEGER PRIMARY KEY it becomes the row id, which
      // insert returns (or -1 if the insert fails).
      values.put("_id", nextId++);
      values.put("_data", file.getPath());
      values.put("_display_name", file.getName());
      values.put("bucket_display_name", bucket);
      values.put("datetaken", dateTaken);
      values.put("mime_type", mime);
      return db.insert(table, null, values);
    }

    private static String table(Uri uri) {
      String table = uri.getPathSegments().get(1);
      return table.equals("video") || table.equals("audio") ? table : "images";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String where = selection;
      // More than three segments means an id follows, as in external/images/media/5. The query is
      // then narrowed to that row in place of the caller's selection.
      if (uri.getPathSegments().size() > 3) {
        where = "_id=" + Long.parseLong(uri.getLastPathSegment());
      }
      return db.query(table(uri), projection, where, selectionArgs, null, null, sortOrder);
    }

    /** The query with arguments, as the photoshoot scan asks: sorted by a column, limited. */
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
      // The args must carry sort columns, since String.join throws on a null array. Columns
      // [datetaken] with the descending direction give datetaken DESC; any other direction sorts
      // ascending.
      String sort = String.join(", ", args.getStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS))
          + (args.getInt(ContentResolver.QUERY_ARG_SORT_DIRECTION) == ContentResolver.QUERY_SORT_DIRECTION_DESCENDING ? " DESC" : "");
      // The limit is read as an int and passed as text. A missing limit reads as 0, so callers set
      // QUERY_ARG_LIMIT.
      return db.query(table(uri), projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
          args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null, sort,
          String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)));
    }

    @Override
    public String getType(Uri uri) {
      String table = table(uri);
      // The type depends only on the table, not on the row's stored mime_type, so a PNG photo
      // still reports image/jpeg.
      return table.equals("audio") ? "audio/mp4" : table.equals("video") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Looks the row up through query, so the URI must end in an id to pick one file.
      try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
        if (!c.moveToFirst()) {
          throw new FileNotFoundException(uri.toString());
        }
        // Opens the file named in _data read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
      }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Rows are added only through the add methods; writes through a resolver throw.
      throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      throw new UnsupportedOperationException();
    }
  }
}
